/*
 * Tests conference, shield and analytics calls with a second device. other opens a raw long link
 * to the stub at port 9090 and logs in with an OAuth header holding the RSA-encrypted user name.
 * read then takes frames off that link, skipping any whose command differs. Conference answers on
 * the SDK side arrive as conferenceResources notices, which conference() parses.
 */
package matrix.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.protobuf.ByteString;

import java.io.DataInputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import matrix.sdk.message.ConvType;
import matrix.sdk.message.NoticeType;
import matrix.sdk.message.NotifyCenter;
import matrix.sdk.message.TextMessage;
import matrix.sdk.protocol.Command;
import matrix.sdk.protocol.MetaMessageType;
import matrix.sdk.protocol.WChatMessage;
import matrix.sdk.protocol.Weimi;
import matrix.sdk.util.ManagerCenter;
import matrix.sdk.util.RsaTool;
import matrix.sdk.util.WeimiUtil;
import stubs.ApiServer;
import stubs.Stubs;

@RunWith(RobolectricTestRunner.class)
public class ConferenceTest extends StubTest {
	/** Another user's device: a long link of its own, logged in with OAuth. */
	private DataInputStream in;
	private OutputStream out;

	private void other(String user) throws Exception {
		Socket socket = new Socket(Stubs.HOST, 9090);
		in = new DataInputStream(socket.getInputStream());
		out = socket.getOutputStream();
		// Uses the same frame format as the SDK's own link; the handshake answer is consumed so
		// later reads start after it.
		out.write(WeimiUtil.generateRequestEntity("3", 257, Weimi.HttpReq.newBuilder().addHeaders(Weimi.Attribute.newBuilder()
				.setName(ByteString.copyFromUtf8("authorization")).setValue(ByteString.copyFromUtf8("OAuth " + RsaTool.encryptPassword(user))))
				.build().toByteString(), Command.Handshake));
		read(Command.Handshake);
	}

	private Weimi.WeimiPacket read(Command command) throws Exception {
		Weimi.WeimiPacket packet;
		// Packets of other commands, such as pushes, are discarded, so the call waits until a
		// matching packet arrives or the stream ends.
		do {
			byte[] data = new byte[in.readInt()];
			in.readFully(data);
			packet = Weimi.WeimiPacket.parseFrom(data);
		} while (packet.getCommand() != command.get());
		return packet;
	}

	private JSONObject conference() throws Exception {
		return new JSONObject((String) await(NoticeType.conferenceResources).getObject());
	}

	@Test
	public void anInvitedUserIsInvitedAndTheInviterGetsTheList() throws Exception {
		login("pam");
		other("quinn");
		api.conferenceRequestRoom("talk");
		String roomId = conference().getString("roomId");
		api.conferenceInviteUsers(Arrays.asList("quinn"), "join us", roomId, "talk");
		// The invitee's device gets the invitation as JSON with cmd 3, the inviter's uid and the
		// extra data.
		JSONObject invitation = new JSONObject(read(Command.Conference).getContent().toStringUtf8());
		assertEquals(3, invitation.getInt("cmd"));
		assertEquals("pam", invitation.getString("from"));
		assertEquals("join us", invitation.getString("extraData"));
		// The inviter's next notice lists both users as room members.
		String users = conference().getJSONArray("users").toString();
		assertTrue(users.contains("\"pam\"") && users.contains("\"quinn\""));
		api.conferenceMute(Arrays.asList("quinn"), "");
		// Muting reaches the invitee's device as cmd 5.
		assertEquals(5, new JSONObject(read(Command.Conference).getContent().toStringUtf8()).getInt("cmd"));
		api.conferenceRoommateList("quinn", "");
		// Two notices are awaited after the list request, and only the second is checked for two
		// users.
		conference();
		assertEquals(2, conference().getJSONArray("users").length());
	}

	@Test
	public void someoneInNoRoomIsRefused() throws Exception {
		login("rex");
		// A kick from a user in no room comes back as a conference notice that holds the refusal
		// codes.
		api.conferenceKick(Arrays.asList("pam"), "");
		JSONObject refusal = conference();
		assertEquals(8, refusal.getInt("cmd"));
		assertEquals(4, refusal.getInt("refused"));
	}

	@Test
	public void aShieldedGroupsMessagesAreCountedNotPushed() throws Exception {
		api.registerApp(context, "app", "13300000001", "2.3", 5000);
		String uid = api.getUID();
		other("sam");
		api.commonInterface("/group/create", "", RequestType.POST, ServerType.weimiPlatform, null, null, "g", 5000);
		String gid = new JSONObject((String) await(NoticeType.weibo).getObject()).getString("gid");
		api.commonInterface("/group/add", "gid=" + gid + "&uids=sam", RequestType.POST, ServerType.weimiPlatform, null, null, "g", 5000);
		await(NoticeType.weibo);
		// The shield list is synced, the group is entered and the other id is removed before the
		// message is sent.
		api.syncShieldMsg(uid, "900");
		api.enterShieldGroup(gid);
		api.exitShieldGroup("900");
		api.conferenceRoommateList(uid, "");// answered after the requests before it
		conference();
		WChatMessage.Meta.Builder meta = WChatMessage.Meta.newBuilder().setId("1").setFrom("sam").setTo(gid)
				.setType(ByteString.copyFrom(new byte[] { MetaMessageType.text.get() })).setContent(ByteString.copyFromUtf8("psst"));
		// The second device syncs the text straight into its own group folder with key "0", the
		// key for a folder never synced.
		out.write(WeimiUtil.generateRequestEntity("7", 257, WChatMessage.SyncReq.newBuilder().setFolderId("sam-grou-" + gid)
				.setKey("0").addClientChanges(meta).build().toByteString(), Command.Sync));
		read(Command.Sync);
		// After the sync answer, the 300 ms pause gives any push time to surface; no textmessage
		// notice means the shielded group was not pushed.
		Thread.sleep(300);
		assertFalse(NotifyCenter.clientNotifyChannel.toString().contains("textmessage"));
		api.logout();
		api.registerApp(context, "app", "13300000001", "2.3", 5000);
		// On re-registration the shield count map reports one message for the group, and the text
		// itself is then delivered as a group message.
		assertEquals("{\"" + gid + "\":1}", await(NoticeType.recvShieldNum).getObject());
		assertEquals(ConvType.group, ((TextMessage) await(NoticeType.textmessage).getObject()).convType);
	}

	@Test
	public void recordedEventsReachTheAnalyticsServer() throws Exception {
		// Analytics is on only for the registration, with its server pointed at the short API
		// stub.
		ManagerCenter.getInstance().CountlyEnable = true;
		WeimiInfo.countlyServerURL = WeimiInfo.serverIpShort;
		api.registerApp(context, "stats", "13400000001", "2.3", 5000);
		ManagerCenter.getInstance().CountlyEnable = false;
		api.recordEvent("open", 1);
		api.recordEvent("pay", 2, 9.5);
		api.recordEvent("tab", Collections.singletonMap("name", "home"), 3);
		api.recordEvent("buy", Collections.singletonMap("item", "pen"), 4, 1.5);
		api.recordOthersBytes(10);
		api.recordImgBytes(20);
		api.recordThirdpartyBytes(30);
		Map<String, JSONObject> events = new HashMap<String, JSONObject>();
		// Each pass collects the stub's events for this app key, keyed by event key, so repeats
		// overwrite. The 50 ms sleep in the loop update bounds the wait at about 5 s.
		for (int i = 0; i < 100 && events.size() < 7; i++, Thread.sleep(50)) {
			for (JSONObject event : ApiServer.events) {
				if (event.getString("app_key").equals("stats"))
					events.put(event.getString("key"), event);
			}
		}
		// Four recordEvent calls plus the three byte counters make seven keys; imgBytes carries
		// its byte count as sum.
		assertEquals(7, events.size());
		assertEquals(9.5, events.get("pay").getDouble("sum"), 0);
		assertEquals("home", events.get("tab").getJSONObject("segmentation").getString("name"));
		assertEquals(4, events.get("buy").getInt("count"));
		assertEquals(20, events.get("imgBytes").getDouble("sum"), 0);
	}
}
