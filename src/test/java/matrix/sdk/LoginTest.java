/*
 * Checks how the SDK signs in and out against the local servers: registration by phone number, the
 * test platform's address, refused input, Basic and OAuth credentials, logout, reconnecting once
 * the network returns, and passing a notice through a Parcel. The gateway's handshake keeps the
 * first password it sees for a user, and several tests rely on this.
 */
package matrix.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import matrix.sdk.countly.OpenUDID_manager;
import matrix.sdk.message.NetworkType;
import matrix.sdk.message.NoticeType;
import matrix.sdk.message.NotifyCenter;
import matrix.sdk.message.WChatException;
import matrix.sdk.message.WeimiNotice;
import matrix.sdk.util.ManagerCenter;
import stubs.Gateway;

@RunWith(RobolectricTestRunner.class)
public class LoginTest extends StubTest {

	@Test
	public void registerAppLogsInWithTheUidAndTokenItGets() throws Exception {
		assertTrue(api.registerApp(context, "app", "13800000001", "2.3", 5000).success);
		assertTrue(api.getUID().startsWith("u"));
		assertNotNull(api.getMtoken());
		// The version passed to registerApp ("2.3") comes second, and the OpenUDID third.
		assertEquals("1.0.0-2.3-" + OpenUDID_manager.getOpenUDID() + "-robolectric-android", api.getXWVersionInfo());
	}

	@Test
	public void testRegisterAppUsesTheTestPlatform() throws Exception {
		// Points the normal long-link address at a host that cannot resolve, so the call can only
		// succeed through testServerIpLong, which startStubs aimed at the local gateway.
		WeimiInfo.serverIpLong = "no.such.host.invalid";
		assertTrue(api.testRegisterApp(context, "app", "demo", "2.3", 5000).success);
		assertNotNull(api.getUID());
		assertEquals(NetworkType.MOBILE_2G, api.getNetworkType());
	}

	@Test
	public void nullAppIdIsRefused() {
		try {
			// The refusal is thrown by registerApp itself, with code 603, rather than being sent
			// as a notice.
			api.registerApp(context, null, "13800000002", "2.3", 5000);
			fail();
		} catch (WChatException e) {
			assertEquals(603, e.getCode());
		}
	}

	@Test
	public void authUserSetsThePasswordOnceAndThenChecksIt() throws Exception {
		login("alice");
		assertEquals("alice", api.getUID());
		api.logout();
		// login stored "pw" for alice on her first Basic handshake, and the gateway keeps it with
		// putIfAbsent, so "guess" gets 401 and an authLapse notice.
		assertEquals(401, api.authUser("alice", "guess", false, 5000).code);
		assertNotNull(await(NoticeType.authLapse));
	}

	@Test
	public void oauthUserNeedsANonEmptyToken() throws Exception {
		login("bob");
		api.logout();
		// The gateway decodes the OAuth credential and takes it as the uid: "bob" signs in as bob,
		// while an empty token leaves no uid and gets 401.
		assertTrue(api.OauthUser("bob", "bob", false, 5000).success);
		api.logout();
		assertEquals(401, api.OauthUser("bob", "", false, 5000).code);
	}

	@Test
	public void logoutEndsTheSession() throws Exception {
		api.registerApp(context, "app", "13800000005", "2.3", 5000);
		assertTrue(api.logout());
		assertNull(api.getUID());
		assertNull(api.getMtoken());
		// An empty queue means await in later tests cannot pick up this session's notices.
		assertTrue(NotifyCenter.clientNotifyChannel.isEmpty());
		// carol is new to the gateway, so her first password is stored and she signs in without
		// registerApp.
		assertTrue(api.authUser("carol", "pw", false, 5000).success);
	}

	@Test
	public void activeReconnectsOnceTheNetworkIsBack() throws Exception {
		api.registerApp(context, "app", "13800000006", "2.3", 5000);
		ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo network = manager.getActiveNetworkInfo();
		shadowOf(manager).setActiveNetworkInfo(null);
		Gateway.drop(api.getUID());
		assertNotNull(await(NoticeType.networkInterruption));
		// Leaves time for any reconnect attempt, which must fail while no network is reported.
		Thread.sleep(1500);
		assertFalse(ManagerCenter.getInstance().isConnected());
		shadowOf(manager).setActiveNetworkInfo(network);
		// With the original NetworkInfo back, active must reopen the link.
		api.active();
		assertNotNull(await(NoticeType.reconnected));
		assertTrue(ManagerCenter.getInstance().isConnected());
	}

	@Test
	public void noticeGoesThroughAParcel() {
		Parcel parcel = Parcel.obtain();
		new WeimiNotice(NoticeType.sendback, 42, "tag", "file").writeToParcel(parcel, 0);
		// Rewinds to the start; reading from where writing stopped would find nothing.
		parcel.setDataPosition(0);
		WeimiNotice notice = WeimiNotice.CREATOR.createFromParcel(parcel);
		assertEquals(NoticeType.sendback, notice.getNoticeType());
		// The object crosses the parcel as text, so the Integer 42 comes back as "42".
		assertEquals("42", notice.getObject());
		assertEquals("tag", notice.getWithtag());
		assertEquals("file", notice.getFileId());
	}
}
