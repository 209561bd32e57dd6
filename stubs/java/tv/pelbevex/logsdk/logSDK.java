/*
 * Small replacement for the log upload service's SDK, which no registry serves: each record is
 * appended, after its upload type, as one line to the file named by the system property
 * logsdk.file, and logged.
 */
package tv.pelbevex.logsdk;

import android.util.Log;

import java.io.FileWriter;
import java.io.IOException;

public class logSDK {
	private static logSDK instance;

	public static synchronized logSDK getInstance() {
		if (instance == null) {
			instance = new logSDK();
		}
		return instance;
	}

	public synchronized void logUpload(int type, String record) {
		Log.i("logSDK", "logUpload: type=" + type + " record=" + record);
		String file = System.getProperty("logsdk.file");
		if (file == null || file.isEmpty()) {
			return;
		}
		try (FileWriter writer = new FileWriter(file, true)) {
			writer.write(type + "\t" + record + "\n");
		} catch (IOException e) {
			Log.w("logSDK", "logUpload: cannot write " + file, e);
		}
	}
}
