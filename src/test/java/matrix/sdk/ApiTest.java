/*
 * Runs the SDK's HTTP-based calls against stub servers under Robolectric. Each test logs in, calls
 * an API with either a callback or a notice tag, and reads the answer from answers or from a
 * notice. Switching users with logout and login shows what a second party receives, such as a
 * blocked message, a group change or a room message.
 */
package matrix.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import matrix.sdk.message.ConvType;
import matrix.sdk.message.GroupMessage;
import matrix.sdk.message.HistoryMessage;
import matrix.sdk.message.NoticeType;
import matrix.sdk.message.TextMessage;
import matrix.sdk.message.WChatException;
import matrix.sdk.message.WeimiNotice;
import matrix.sdk.protocol.GroupOperationType;
import matrix.sdk.protocol.WChatMessage;
import matrix.sdk.util.HttpCallback;

@RunWith(RobolectricTestRunner.class)
public class ApiTest extends StubTest {
	/** Hands what the HTTP call gives to the test thread. */
	private final LinkedBlockingQueue<Object> answers = new LinkedBlockingQueue<Object>();
	/**
	 * Every answer or error is queued in arrival order; history lists are not collected.
	 */
	private final HttpCallback callback = new HttpCallback() {
		public void onResponse(String result) {
			answers.add(result);
		}

		public void onResponse(byte[] result) {
			answers.add(result);
		}

		public void onResponseHistory(List<HistoryMessage> historyMessage) {
		}

		public void onError(Exception e) {
			answers.add(e);
		}
	};

	private String answer() throws Exception {
		// Waits up to 10 s and gives null on timeout. A queued exception makes the String cast
		// throw ClassCastException, which fails the test.
		return (String) answers.poll(10, TimeUnit.SECONDS);
	}

	@Test
	public void commonInterfaceAnswersAsANoticeOrToTheCallback() throws Exception {
		login("ann");
		// With a tag and no callback, the answer comes back as a notice carrying that tag; the
		// next call passes a callback and gets the body there instead.
		api.commonInterface("/push/create", "content=hi&extra=x", RequestType.POST, ServerType.weimiPlatform, null, null, "tag", 5000);
		WeimiNotice notice = await(NoticeType.weibo);
		assertEquals("tag", notice.getWithtag());
		assertEquals("hi", new JSONObject((String) notice.getObject()).getString("content"));
		api.commonInterface("/push/show", "", RequestType.GET, ServerType.weimiPlatform, null, null, null, callback, 5000);
		assertEquals("x", new JSONObject(answer()).getString("extra"));
		// A bad authorization header yields an exception notice with code 610. An unknown path
		// yields an exception notice that still carries the caller's tag.
		api.commonInterface("/push/show", "", RequestType.GET, ServerType.weimiPlatform, null, null, "bad",
				Collections.singletonMap("authorization", "MAuth none"), 5000);
		assertEquals(610, ((WChatException) await(NoticeType.exception).getObject()).getCode());
		api.commonInterface("/no/such/url", "", RequestType.GET, ServerType.weimiPlatform, null, null, "nowhere", 5000);
		assertEquals("nowhere", await(NoticeType.exception).getWithtag());
	}

	@Test
	public void pushEntryIsShownCreatedAndCancelled() throws Exception {
		login("ben");
		api.shortPushCreate("news", "e", callback, 5000);
		// Answers are drained even when unused, so that the next answer() reads the reply it
		// expects.
		answer();
		api.shortPushShowUser(callback, 5000);
		assertEquals("news", new JSONObject(answer()).getString("content"));
		api.shortPushCancel(callback, 5000);
		answer();
		api.shortPushShowUser(callback, 5000);
		// After cancelling, showing the entry gives an empty JSON object.
		assertEquals("{}", answer());
	}

	@Test
	public void aBlockedSendersMessageDoesNotArrive() throws Exception {
		login("cat");
		api.shortAddBlack("dan", callback, 5000);
		answer();
		api.shortAddBlack("eve", callback, 5000);
		answer();
		api.shortDelBlack("eve", callback, 5000);
		answer();
		api.shortGetBlack(callback, 5000);
		// Adding two users and removing one leaves only the first on the list.
		assertEquals("[\"dan\"]", answer());
		api.logout();
		login("dan");
		// The blocked sender still gets a sendback. On the blocker's next login the unread count
		// is an empty object, so nothing arrived.
		api.sendText("blocked", "cat", "hi", ConvType.single, null, 10);
		await(NoticeType.sendback);
		api.logout();
		login("cat");
		assertEquals("{}", await(NoticeType.recvUnreadNum).getObject());
	}

	@Test
	public void historyGivesTheLastMessagesBeforeATime() throws Exception {
		login("fay");
		api.sendText("1", "fay", "one", ConvType.single, null, 10);
		api.sendText("2", "fay", "two", ConvType.single, null, 10);
		await(NoticeType.sendback);
		await(NoticeType.sendback);
		// A time one second ahead with count 1 returns only the later of the two texts, as raw
		// bytes parsed into a SyncResp.
		api.shortGetHistoryByTime("fay", System.currentTimeMillis() + 1000, 1, ConvType.single, callback, 5000);
		WChatMessage.SyncResp history = WChatMessage.SyncResp.parseFrom((byte[]) answers.poll(10, TimeUnit.SECONDS));
		assertEquals(1, history.getServerChangesCount());
		assertEquals("two", history.getServerChanges(0).getContent().toStringUtf8());
		// Through the generic call, a maximal record time and count 5 return both texts as a
		// history notice list.
		api.commonInterface(WeimiInfo.historyServerIp + "/getHistoryMessage", "folderId=fay-conv-fay&recordTime=" + Long.MAX_VALUE + "&count=5",
				RequestType.GET, ServerType.weimiPlatform, null, null, "h", 5000);
		assertEquals(2, ((List<?>) await(NoticeType.historymessage).getObject()).size());
	}

	@Test
	public void groupMembersGetItsMessagesAndChanges() throws Exception {
		login("gus");
		api.shortGroupCreate(callback, 5000);
		long gid = new JSONObject(answer()).getLong("gid");
		api.shortGroupuserAdd(gid, "hal,ivy", callback, 5000);
		answer();
		api.shortGroupuserDel(gid, "ivy", callback, 5000);
		answer();
		api.shortGroupuserList(gid, callback, 5000);
		// Adding two members and removing one leaves the creator and one member, hence 2.
		assertEquals(2, new JSONArray(answer()).length());
		api.logout();
		login("hal");
		// On login the added member sees the add, with fromuid as the operator, uid as itself and
		// gid as the group id string.
		GroupMessage added = (GroupMessage) await(NoticeType.groupOperation).getObject();
		assertEquals(GroupOperationType.add, added.type);
		assertEquals("gus", added.fromuid);
		assertEquals("hal", added.uid);
		assertEquals(String.valueOf(gid), added.gid);
		api.sendText("g", String.valueOf(gid), "to all", ConvType.group, null, 10);
		await(NoticeType.sendback);
		api.shortGroupList(null, callback, 5000);
		assertEquals("[\"" + gid + "\"]", answer());
		api.shortExitGroup(gid, callback, 5000);
		// Leaving the group answers with the members who remain.
		assertEquals("[\"gus\"]", answer());
		api.logout();
		login("gus");
		// The creator's next login receives the group text typed as a group conversation.
		assertEquals(ConvType.group, ((TextMessage) await(NoticeType.textmessage).getObject()).convType);
	}

	@Test
	public void roomMembersGetItsMessagesUntilTheyLeave() throws Exception {
		login("jay");
		api.enterChatRoom("r1", callback, 5000);
		answer();
		api.logout();
		login("kim");
		api.enterChatRoom("r1", callback, 5000);
		answer();
		api.sendText("r", "r1", "in the room", ConvType.room, null, 10);
		await(NoticeType.sendback);
		api.logout();
		login("jay");
		// The first member, who was logged out during the send, still receives the room text on
		// return.
		assertEquals(ConvType.room, ((TextMessage) await(NoticeType.textmessage).getObject()).convType);
		api.exitChatRoom("r1", callback, 5000);
		assertEquals("[\"kim\"]", answer());
		api.sendText("gone", "r1", "anyone?", ConvType.room, null, 10);
		// Sending after leaving yields a roominvalid notice whose object is the folder id in
		// owner-room-peer form.
		assertEquals("jay-room-r1", await(NoticeType.roominvalid).getObject());
	}

	@Test
	public void uploadedContactsAreKept() throws Exception {
		login("lee");
		api.uploadContact("mo,ned", "phone", 5000);
		// The comma-separated uids come back as the contacts array of the contact notice.
		assertEquals("[\"mo\",\"ned\"]", new JSONObject((String) await(NoticeType.contact).getObject()).getJSONArray("contacts").toString());
	}

	@Test
	public void resetPasswordNeedsTheOldOneAndReplacesIt() throws Exception {
		login("oz");
		try {
			// A wrong old-password hash is refused with 610, and the password stays as it was.
			api.resetPassword("new", "0123456789abcdef0123456789abcdef");
			fail();
		} catch (WChatException e) {
			assertEquals(610, e.getCode());
		}
		api.resetPassword("new", "8f455db12bc0344f63fdd22900915534");// md5 of "pw"
		api.logout();
		// Afterwards the old password is refused with 401 and the new one is accepted.
		assertEquals(401, api.authUser("oz", "pw", false, 5000).code);
		assertTrue(api.authUser("oz", "new", false, 5000).success);
	}
}
