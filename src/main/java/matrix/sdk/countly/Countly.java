package matrix.sdk.countly;

/**
 * 统计：事件和流量发往 setConfig 给出的统计服务器
 */
public class Countly {
	private static final Countly countly = new Countly();

	private String serverURL;
	private String appKey;

	public static Countly sharedInstance() {
		return countly;
	}

	public void setConfig(String serverURL, String appKey) {
		this.serverURL = serverURL;
		this.appKey = appKey;
	}
}
