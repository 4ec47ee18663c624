/*
 * Holds public static mutable endpoint hosts, test and dev variants, and version strings that
 * other classes read directly.
 */
package matrix.sdk;

public class WeimiInfo {
	public static String testServerIpShort = "http://test2.api.service.example";
	/**
	 * ShortConnect copies this value into its baseUrl when constructed.
	 */
	public static String serverIpShort = "http://api.platform.example";
	public static String testServerIpLong = "test2.gw.service.example";
	public static String serverIpLong = "gw.platform.example";

	/**
	 * Package-private, unlike the other fields.
	 */
	static int serverPortShort = 80;
	public static String sdkVersionMajor = "1";
	public static String sdkVersionMinor = "1";
	public static String countlyServerURL= "http://analysis.service.example";
	public static String testCountlyServerURL = "http://test.analysis.service.example";
	public static String devServerIpShort = "http://dev.api.service.example";
	public static String devtServerIpLong = "dev.gw.service.example";

	public static String historyServerIp = "http://history2.example";
	public static String testHistoryServerIp = "http://test.history.example";

	public static String pushServerIp = "wpns.service.example";
	public static String testPushServerIp = "test2.wpns.service.example";
}
