/*
 * Runs the SDK end to end under Robolectric. It starts Stubs and aims the short and long server
 * addresses at it. It then registers, logs out, logs in with a user name and password, and logs
 * out again. After each step it prints the result code with the current UID and drains the notices
 * that step queued.
 */
package matrix.sdk.example;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import matrix.sdk.WChatApi;
import matrix.sdk.WeimiInfo;
import matrix.sdk.WeimiInstance;
import matrix.sdk.message.NotifyCenter;
import matrix.sdk.message.WeimiNotice;
import stubs.Stubs;

/**
 * The SDK as an app uses it, against the stand-ins in stubs/: register, log out, log in, log out.
 */
@RunWith(RobolectricTestRunner.class)
public class Example {
	@Test
	public void run() throws Exception {
		Stubs.start();
		// Short requests need a full http base, while the long link takes only the host; both are
		// set before the first API call.
		WeimiInfo.serverIpShort = "http://" + Stubs.HOST + ":" + Stubs.HTTP_PORT;
		WeimiInfo.serverIpLong = Stubs.HOST;
		Context context = RuntimeEnvironment.getApplication();
		WChatApi api = WeimiInstance.getInstance();

		System.out.println("registerApp: " + api.registerApp(context, "example", "13900000000", "1.0", 5000).code
				+ " uid " + api.getUID());
		printNotices();
		// logout clears the token and UID, so the following authUser builds a new session instead
		// of reusing the registered one.
		api.logout();
		System.out.println("authUser: " + api.authUser("alice", "secret", false, 5000).code
				+ " uid " + api.getUID());
		printNotices();
		api.logout();
	}

	/**
	 * Drains notices without blocking: poll returns null once the queue is empty, which ends the
	 * loop.
	 */
	private static void printNotices() {
		WeimiNotice notice;
		while ((notice = NotifyCenter.clientNotifyChannel.poll()) != null)
			System.out.println("  notice " + notice.getNoticeType() + ": " + notice.getObject());
	}
}
