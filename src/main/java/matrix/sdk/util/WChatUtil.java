package matrix.sdk.util;

public class WChatUtil {
	/** 未同步过的 folder 的 sync key */
	public static final String TAG_SYNC_KEY = "0";

	public static void getUnreadItem() {
	}
}
