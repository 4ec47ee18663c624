/*
 * Gives each SDK test the WChatApi instance and a Robolectric context, a login helper that ends in
 * a Basic sign-in, and await, which reads the SDK's notice queue in order until the wanted type
 * turns up.
 */
package matrix.sdk;

import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;

import matrix.sdk.message.NoticeType;
import matrix.sdk.message.NotifyCenter;
import matrix.sdk.message.WeimiNotice;
import stubs.Stubs;

/**
 * Starts the stand-ins, points the SDK at them, and logs out after each test.
 */
public abstract class StubTest {
	protected WChatApi api;
	protected Context context;

	@Before
	public void startStubs() throws Exception {
		Stubs.start();
		// The normal and test addresses both go to the same local HTTP server, so registerApp and
		// testRegisterApp reach it alike.
		WeimiInfo.serverIpShort = WeimiInfo.testServerIpShort = "http://" + Stubs.HOST + ":" + Stubs.HTTP_PORT;
		WeimiInfo.serverIpLong = WeimiInfo.testServerIpLong = Stubs.HOST;
		WeimiInfo.historyServerIp = WeimiInfo.serverIpShort;
		api = WeimiInstance.getInstance();
		context = RuntimeEnvironment.getApplication();
	}

	@After
	public void logout() {
		api.logout();
	}

	/** Sets the SDK up by registering, then logs in as user with the password "pw". */
	protected String login(String user) throws Exception {
		api.registerApp(context, "app", "135" + user, "2.3", 5000);
		// Drops the registered session, so authUser signs in with the name itself as the uid.
		api.logout();
		assertTrue(api.authUser(user, "pw", false, 5000).success);
		return user;
	}

	/** The next notice of this type within 10s, or null. */
	protected static WeimiNotice await(NoticeType type) throws InterruptedException {
		long end = System.currentTimeMillis() + 10000;
		WeimiNotice notice;
		// Waits only for the time left before the deadline; notices of other types are removed
		// from the queue and lost to later calls.
		while ((notice = NotifyCenter.clientNotifyChannel.poll(end - System.currentTimeMillis(), TimeUnit.MILLISECONDS)) != null) {
			if (notice.getNoticeType() == type)
				return notice;
		}
		return null;
	}
}
