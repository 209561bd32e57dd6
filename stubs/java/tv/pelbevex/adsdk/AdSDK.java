/*
 * Stand-in for the ad service's SDK, which no registry serves. It asks no server: getAD hands
 * back the text of the JSON file named by the system property adsdk.response, getLocalAd looks
 * for a cached copy in the folder named by adsdk.cache, and report only logs.
 */
package tv.pelbevex.adsdk;

import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class AdSDK {
	private static final String TAG = "AdSDK";
	private static AdSDK instance;

	public static synchronized AdSDK getInstance() {
		if (instance == null) {
			instance = new AdSDK();
		}
		return instance;
	}

	/** Appends the reply file's text to result; nothing when adsdk.response is unset. */
	public void getAD(String blockTypes, String categoryId, String pageId, String contentId,
			String sourceId, String adParams, StringBuffer result) {
		Log.i(TAG, "getAD: types=" + blockTypes + " categoryId=" + categoryId + " pageId=" + pageId
				+ " contentId=" + contentId + " sourceId=" + sourceId + " params=" + adParams);
		String response = System.getProperty("adsdk.response");
		if (response == null || response.isEmpty()) {
			return;
		}
		try {
			result.append(new String(Files.readAllBytes(new File(response).toPath()), StandardCharsets.UTF_8));
		} catch (IOException e) {
			Log.w(TAG, "getAD: cannot read " + response, e);
		}
	}

	/** 0 with the local path appended when the cache folder holds the URL's last segment, else -1. */
	public int getLocalAd(String url, StringBuffer path) {
		String cache = System.getProperty("adsdk.cache");
		if (cache == null || cache.isEmpty() || url == null) {
			return -1;
		}
		File local = new File(cache, url.substring(url.lastIndexOf('/') + 1));
		if (!local.isFile()) {
			return -1;
		}
		path.append(local.getPath());
		return 0;
	}

	public void report(String adState, String position, String mediaType, String pageId,
			String userId, String adIndex, String extend) {
		Log.i(TAG, "report: state=" + adState + " position=" + position + " mediaType=" + mediaType
				+ " pageId=" + pageId + " userId=" + userId + " index=" + adIndex + " extend=" + extend);
	}
}
