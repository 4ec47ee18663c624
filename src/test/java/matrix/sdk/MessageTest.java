/*
 * Checks sending and receiving through the local gateway: text, mixed text, voice whole and in
 * pieces, notices, offline delivery through the unread list, recovery after a dropped link, a size
 * limit, send errors, and a newer log-in elsewhere. Most tests send to the sender's own uid, so
 * one session sees both the message and its receipt.
 */
package matrix.sdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import matrix.sdk.message.AudioMessage;
import matrix.sdk.message.ConvType;
import matrix.sdk.message.NoticeType;
import matrix.sdk.message.SendBackMessage;
import matrix.sdk.message.TextMessage;
import matrix.sdk.message.WChatException;
import matrix.sdk.util.WChatStore;
import stubs.Gateway;
import stubs.Stubs;

@RunWith(RobolectricTestRunner.class)
public class MessageTest extends StubTest {

	@Test
	public void sendTextGivesTheTextAndAReceiptUnderTheAppsId() throws Exception {
		String uid = login("mia");
		assertTrue(api.sendText("app-1", uid, "hello", ConvType.single, new byte[] { 7 }, 10));
		TextMessage text = (TextMessage) await(NoticeType.textmessage).getObject();
		assertEquals("hello", text.text);
		assertEquals(uid, text.fromuid);
		assertEquals(ConvType.single, text.convType);
		// The padding bytes travel with the message and come back unchanged.
		assertArrayEquals(new byte[] { 7 }, text.padding);
		SendBackMessage receipt = (SendBackMessage) await(NoticeType.sendback).getObject();
		assertEquals("app-1", receipt.withtag);
		// The gateway gives the delivered copy an id of "m" plus a counter and the current time in
		// seconds, and returns that same id and time in the receipt.
		assertEquals(text.msgId, receipt.serverMsgId);
		assertEquals(text.time, receipt.sendbacktime);
	}

	@Test
	public void mixedTextAndVoiceArriveAsTheirKinds() throws Exception {
		String uid = login("max");
		api.sendMixedText("m", uid, "<b>hi</b>", ConvType.single, null, 10);
		assertEquals("<b>hi</b>", ((TextMessage) await(NoticeType.mixedtextmessage).getObject()).text);
		api.sendVoice("v", uid, new byte[] { 1, 2, 3 }, ConvType.single, null, 10);
		AudioMessage voice = (AudioMessage) await(NoticeType.audiomessage).getObject();
		assertArrayEquals(new byte[] { 1, 2, 3 }, voice.audioData);
		assertFalse(voice.isSpan);
	}

	@Test
	public void voicePiecesCarryTheirSpanAndTheLastIsMarked() throws Exception {
		String uid = login("mel");
		api.sendVoiceContinue("p1", uid, "voice-9", 1, false, new byte[] { 1 }, ConvType.single, null, 10);
		api.sendVoiceContinue("p2", uid, "voice-9", 2, true, new byte[] { 2 }, ConvType.single, null, 10);
		AudioMessage first = (AudioMessage) await(NoticeType.audiomessage).getObject();
		// Notices are taken in arrival order, and receipts between the two pieces are dropped.
		AudioMessage last = (AudioMessage) await(NoticeType.audiomessage).getObject();
		assertTrue(first.isSpan);
		assertEquals("voice-9", first.spanId);
		assertEquals(1, first.spanSequenceNo);
		// The piece flagged as last arrives numbered -1 instead of the 2 it was sent with.
		assertEquals(-1, last.spanSequenceNo);
		assertArrayEquals(new byte[] { 2 }, last.audioData);
	}

	@Test
	public void noticeMessageReachesTheOtherParty() throws Exception {
		String uid = login("mo");
		// The gateway forwards a notice packet, unanswered, to the user in its "to" field, which
		// here is the sender.
		api.sendNoticeMessage(uid, 30, "typing");
		JSONObject notice = new JSONObject((String) await(NoticeType.notice).getObject());
		assertEquals(uid, notice.getString("from"));
		assertEquals(uid, notice.getString("to"));
		assertEquals("typing", notice.getString("content"));
		assertEquals(30, notice.getInt("duration"));
	}

	@Test
	public void anOfflineUserGetsItsMessagesThroughTheUnreadList() throws Exception {
		login("dave");
		// erin has never logged in, so the gateway stores the message in folder erin-conv-dave and
		// has no link to push it to.
		api.sendText("to-erin", "erin", "while you were out", ConvType.single, null, 10);
		assertNotNull(await(NoticeType.sendback));
		api.logout();
		api.authUser("erin", "pw", false, 5000);
		// Unread is the folder's size minus erin's synced position: 1 - 0 = 1.
		assertEquals(1, new JSONObject((String) await(NoticeType.recvUnreadNum).getObject()).getInt("erin-conv-dave"));
		assertEquals("while you were out", ((TextMessage) await(NoticeType.textmessage).getObject()).text);
		// The gateway records a position only when a sync asks from it, so the mark reaches 1 only
		// through a follow-up sync with key "1."; the "{}" expected below needs that sync to
		// finish first.
		while (!WChatStore.getWChatStore().syncFolder.isEmpty())
			Thread.sleep(50);
		api.logout();
		api.authUser("erin", "pw", false, 5000);
		assertEquals("{}", await(NoticeType.recvUnreadNum).getObject());
	}

	@Test
	public void aDroppedLinkComesBackByItself() throws Exception {
		String uid = login("mac");
		// Only the socket is closed and the network stays up, so the link must come back without a
		// call to active.
		Gateway.drop(uid);
		assertNotNull(await(NoticeType.networkInterruption));
		assertNotNull(await(NoticeType.reconnected));
		api.sendText("after", uid, "still here", ConvType.single, null, 10);
		assertEquals("after", ((SendBackMessage) await(NoticeType.sendback).getObject()).withtag);
	}

	@Test
	public void overLongContentIsRefused() throws Exception {
		String uid = login("mae");
		try {
			// 50 * 1024 + 1 = 51201 bytes; the call itself throws 605.
			api.sendVoice("big", uid, new byte[50 * 1024 + 1], ConvType.single, null, 10);
			fail();
		} catch (WChatException e) {
			assertEquals(605, e.getCode());
		}
	}

	@Test
	public void aMessageWithoutReceiptGivesSendError() throws Exception {
		String uid = login("may");
		ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no network and the link closed, the text below can get no receipt.
		shadowOf(manager).setActiveNetworkInfo(null);
		Gateway.drop(uid);
		assertNotNull(await(NoticeType.networkInterruption));
		api.sendText("lost", uid, "nobody hears", ConvType.single, null, 1);
		assertEquals("lost", await(NoticeType.senderror).getWithtag());
	}

	@Test
	public void aNewerLogInElsewhereKicksTheSessionOnReAuth() throws Exception {
		api.registerApp(context, "app", "13700000009", "2.3", 5000);
		String uid = api.getUID();
		// Registers the same appId and phone number directly over HTTP; the same uid comes back
		// with a fresh token.
		HttpURLConnection other = (HttpURLConnection) new URL("http://" + Stubs.HOST + ":" + Stubs.HTTP_PORT + "/register").openConnection();
		other.setDoOutput(true);
		OutputStream out = other.getOutputStream();
		out.write("appId=app&phoneNumber=13700000009".getBytes("UTF-8"));
		out.close();
		assertEquals(200, other.getResponseCode());
		// On reconnecting, the SDK presents its older MAuth token; the gateway answers
		// handshakeCode 600 for a token that is not the uid's latest, and this must reach the app
		// as a notice of type 2 to that uid.
		Gateway.drop(uid);
		JSONObject kick = new JSONObject((String) await(NoticeType.notice).getObject());
		assertEquals(2, kick.getInt("type"));
		assertEquals(uid, kick.getString("to"));
	}
}
