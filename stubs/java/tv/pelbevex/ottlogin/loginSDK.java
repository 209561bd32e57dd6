/*
 * Stand-in for the sign-in service's SDK, which no registry serves: a server address is the
 * value of the system property ottlogin.<name>, and nothing when that is unset.
 */
package tv.pelbevex.ottlogin;

public class loginSDK {
	private static loginSDK instance;

	public static synchronized loginSDK getInstance() {
		if (instance == null) {
			instance = new loginSDK();
		}
		return instance;
	}

	public void getServerAddress(String name, StringBuffer out) {
		String address = System.getProperty("ottlogin." + name);
		if (address != null) {
			out.append(address);
		}
	}
}
