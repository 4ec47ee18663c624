/*
 * Stand-in for the long-link gateway: frames of a 4-byte length and a WeimiPacket over TCP.
 * It checks the handshake's credentials and answers each request from the state in Stubs.
 */
package stubs;

import com.google.protobuf.ByteString;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import matrix.sdk.message.CmdType;
import matrix.sdk.protocol.Command;
import matrix.sdk.protocol.FolderID;
import matrix.sdk.protocol.WChatMessage;
import matrix.sdk.protocol.Weimi;

public class Gateway {
	/** uid -> its open link */
	static final Map<String, Link> online = new ConcurrentHashMap<String, Link>();
	/** folder id -> its messages, in order */
	static final Map<String, List<WChatMessage.Meta>> folders = new ConcurrentHashMap<String, List<WChatMessage.Meta>>();
	/** folder id -> the position up to which its owner has synced */
	static final Map<String, Integer> marks = new ConcurrentHashMap<String, Integer>();
	/** "<file id>/<index>" -> that piece */
	static final Map<String, WChatMessage.FilePiece> files = new ConcurrentHashMap<String, WChatMessage.FilePiece>();
	/** uid -> shielded group ids; uid -> {group id: messages that came while shielded} */
	static final Map<String, Set<String>> shields = new ConcurrentHashMap<String, Set<String>>();
	static final Map<String, Map<String, Integer>> shielded = new ConcurrentHashMap<String, Map<String, Integer>>();
	/** conference room -> members; uid -> its conference room */
	static final Map<String, Set<String>> conferences = new ConcurrentHashMap<String, Set<String>>();
	static final Map<String, String> inConference = new ConcurrentHashMap<String, String>();
	static final AtomicLong nextMsgId = new AtomicLong();

	static class Link {
		final Socket socket;
		final DataOutputStream out;
		String uid;

		Link(Socket socket) throws IOException {
			this.socket = socket;
			this.out = new DataOutputStream(socket.getOutputStream());
		}

		synchronized void send(Weimi.WeimiPacket packet) throws IOException {
			byte[] data = packet.toByteArray();
			out.writeInt(data.length);
			out.write(data);
			out.flush();
		}
	}

	static void start(String host, int port) throws IOException {
		final ServerSocket server = new ServerSocket();
		server.setReuseAddress(true);
		server.bind(new InetSocketAddress(host, port));
		new Thread(new Runnable() {
			@Override
			public void run() {
				while (true) {
					try {
						final Link link = new Link(server.accept());
						new Thread(new Runnable() {
							@Override
							public void run() {
								serve(link);
							}
						}, "gateway-link").start();
					} catch (IOException e) {
						return;
					}
				}
			}
		}, "gateway").start();
	}

	/** Closes uid's link, as a lost network would. */
	public static void drop(String uid) throws IOException {
		Link link = online.get(uid);
		if (link != null)
			link.socket.close();
	}

	private static void serve(Link link) {
		try {
			DataInputStream in = new DataInputStream(link.socket.getInputStream());
			while (true) {
				byte[] data = new byte[in.readInt()];
				in.readFully(data);
				Weimi.WeimiPacket packet = Weimi.WeimiPacket.parseFrom(data);
				Weimi.WeimiPacket.Builder answer = packet.toBuilder().clearContent();
				switch (Command.valueOf(packet.getCommand())) {
				case Handshake:
					handshake(link, packet, answer);
					break;
				case Sync:
				case Room:
					sync(link.uid, WChatMessage.SyncReq.parseFrom(packet.getContent()), answer);
					break;
				case Unread:
					answer.setCode(200).setContent(ByteString.copyFromUtf8(unread(link.uid).toString()));
					Map<String, Integer> counts = shielded.remove(String.valueOf(link.uid));
					answer.setText(counts == null ? "{}" : new JSONObject(counts).toString());
					break;
				case Shield:
					JSONObject shield = new JSONObject(packet.getContent().toStringUtf8());
					Set<String> mine = Stubs.set(shields, link.uid);
					List<String> gids = Arrays.asList(shield.getString("groups").split(","));
					if (!shield.getString("op").equals("enter"))
						mine.removeAll(shield.getString("op").equals("sync") ? new ArrayList<String>(mine) : gids);
					if (!shield.getString("op").equals("exit"))
						mine.addAll(gids);
					continue;
				case Conference:
					answer.setCode(200).setContent(conference(link.uid, new JSONObject(packet.getContent().toStringUtf8())));
					break;
				case FileUpload:
					WChatMessage.FilePiece piece = WChatMessage.FilePiece.parseFrom(packet.getContent());
					files.put(piece.getFileId() + "/" + piece.getIndex(), piece);
					answer.setCode(200);
					break;
				case FileDownload:
					WChatMessage.FilePiece asked = WChatMessage.FilePiece.parseFrom(packet.getContent());
					WChatMessage.FilePiece found = files.get(asked.getFileId() + "/" + asked.getIndex());
					if (found == null)
						answer.setCode(404);
					else// without an index: the file's details alone
						answer.setCode(200).setContent((asked.hasIndex() ? found : found.toBuilder().clearIndex().clearData().build()).toByteString());
					break;
				case Notice:
					push(new JSONObject(packet.getContent().toStringUtf8()).getString("to"), packet);
					continue;
				default:
					answer.setCode(404);
				}
				link.send(answer.build());
			}
		} catch (Exception e) {
			if (link.uid != null)
				online.remove(link.uid, link);
		}
	}

	private static void push(String uid, Weimi.WeimiPacket packet) {
		Link link = online.get(uid);
		try {
			if (link != null)
				link.send(packet);
		} catch (IOException e) {
			online.remove(uid, link);
		}
	}

	private static List<WChatMessage.Meta> folder(String folderId) {
		folders.putIfAbsent(folderId, new ArrayList<WChatMessage.Meta>());
		return folders.get(folderId);
	}

	/** Stores meta in folderId and tells the folder's owner. */
	static void store(String folderId, WChatMessage.Meta meta) {
		List<WChatMessage.Meta> folder = folder(folderId);
		synchronized (folder) {
			folder.add(meta);
		}
		String[] split = folderId.split("-", 3);
		if (split[1].equals(FolderID.GROU_TAG) && Stubs.set(shields, split[0]).contains(split[2])) {
			shielded.putIfAbsent(split[0], new ConcurrentHashMap<String, Integer>());
			Map<String, Integer> counts = shielded.get(split[0]);
			synchronized (counts) {
				counts.put(split[2], counts.getOrDefault(split[2], 0) + 1);
			}
			return;
		}
		push(split[0], Weimi.WeimiPacket.newBuilder().setCommand(Command.Push.get()).setText(folderId).build());
	}

	/** A conference request (cmd: a CmdType), answered with the room's users or refused. */
	private static ByteString conference(String uid, JSONObject req) throws JSONException {
		int cmd = req.getInt("cmd");
		JSONObject reply = new JSONObject().put("cmd", cmd);
		if (cmd == CmdType.requesRoom) {
			String roomId = "c" + nextMsgId.incrementAndGet();
			Stubs.set(conferences, roomId).add(uid);
			inConference.put(uid, roomId);
			return ByteString.copyFromUtf8(reply.put("roomId", roomId).put("roomName", req.optString("roomName")).toString());
		}
		String roomId = inConference.get(cmd == CmdType.list ? req.optString("uid", uid) : uid);
		if (roomId == null || cmd == CmdType.inviteUsers && !roomId.equals(req.optString("roomId")))
			return ByteString.copyFromUtf8(reply.put("cmd", CmdType.notice).put("refused", cmd).put("reason", "in no such room").toString());
		Set<String> members = Stubs.set(conferences, roomId);
		JSONArray users = req.optJSONArray("users");
		for (int i = 0; users != null && i < users.length(); i++) {
			String user = users.getString(i);
			if (cmd == CmdType.inviteUsers) {
				members.add(user);
				inConference.put(user, roomId);
			} else if (cmd == CmdType.kick) {
				members.remove(user);
				inConference.remove(user, roomId);
			}
			JSONObject push = new JSONObject().put("cmd", cmd == CmdType.inviteUsers ? CmdType.beingInvited : cmd)
					.put("roomId", roomId).put("roomName", req.optString("roomName")).put("from", uid).put("extraData", req.optString("extraData"));
			push(user, Weimi.WeimiPacket.newBuilder().setCommand(Command.Conference.get()).setContent(ByteString.copyFromUtf8(push.toString())).build());
		}
		reply.put("cmd", cmd == CmdType.inviteUsers ? CmdType.list : cmd);
		return ByteString.copyFromUtf8(reply.put("roomId", roomId).put("users", new JSONArray(members)).toString());
	}

	/** Stores meta, sent from folderId, in its recipients' folders. */
	private static void deliver(String folderId, WChatMessage.Meta meta) {
		String[] split = folderId.split("-", 3);
		if (split[1].equals(FolderID.CONV_TAG)) {
			if (!Stubs.set(Stubs.black, split[2]).contains(split[0]))
				store(split[2] + "-" + split[1] + "-" + split[0], meta);
			return;
		}
		for (String member : Stubs.set(split[1].equals(FolderID.ROOM_TAG) ? Stubs.rooms : Stubs.groups, split[2])) {
			if (!member.equals(split[0]))
				store(member + "-" + split[1] + "-" + split[2], meta);
		}
	}

	/**
	 * Stores the client's changes, answering each with a receipt, and sends the folder's
	 * messages from the key's position on, at most 20; the "0" key starts where the owner left off.
	 */
	private static void sync(String uid, WChatMessage.SyncReq req, Weimi.WeimiPacket.Builder answer) {
		String folderId = req.getFolderId();
		if (uid == null || !folderId.startsWith(uid + "-")) {
			answer.setCode(403);
			return;
		}
		String[] split = folderId.split("-", 3);
		if (split[1].equals(FolderID.ROOM_TAG) && !Stubs.set(Stubs.rooms, split[2]).contains(uid)) {
			answer.setCode(404).setText(folderId);
			return;
		}
		WChatMessage.SyncResp.Builder resp = WChatMessage.SyncResp.newBuilder().setFolderId(folderId).setIsFullSync(false);
		for (WChatMessage.Meta meta : req.getClientChangesList()) {
			String msgId = "m" + nextMsgId.incrementAndGet();
			long now = System.currentTimeMillis() / 1000;
			deliver(folderId, meta.toBuilder().setId(msgId).setTime(now).build());
			resp.addClientChanges(WChatMessage.Meta.newBuilder().setId(meta.getId())
					.setContent(ByteString.copyFromUtf8(msgId)).setTime(now));
		}
		int position = req.getKey().equals("0") ? marks.getOrDefault(folderId, 0)
				: Integer.parseInt(req.getKey().substring(0, req.getKey().length() - 1));
		marks.put(folderId, position);
		List<WChatMessage.Meta> folder = folder(folderId);
		synchronized (folder) {
			int end = Math.min(folder.size(), position + 20);
			resp.addAllServerChanges(folder.subList(position, end));
			resp.setNextKey(end + (end < folder.size() ? "+" : "."));
		}
		answer.setCode(200).setContent(resp.build().toByteString());
	}

	/** {folder id: how many of its messages uid has not synced} */
	private static JSONObject unread(String uid) throws JSONException {
		JSONObject unread = new JSONObject();
		for (Map.Entry<String, List<WChatMessage.Meta>> folder : folders.entrySet()) {
			int count = folder.getValue().size() - marks.getOrDefault(folder.getKey(), 0);
			if (folder.getKey().startsWith(uid + "-") && count > 0)
				unread.put(folder.getKey(), count);
		}
		return unread;
	}

	private static void handshake(Link link, Weimi.WeimiPacket packet, Weimi.WeimiPacket.Builder answer) throws Exception {
		String authorization = "";
		for (Weimi.Attribute header : Weimi.HttpReq.parseFrom(packet.getContent()).getHeadersList()) {
			if (header.getName().toStringUtf8().equals("authorization"))
				authorization = header.getValue().toStringUtf8();
		}
		String type = authorization.substring(0, Math.max(authorization.indexOf(' '), 0));
		String credential = authorization.substring(type.length()).trim();
		String uid = null;
		if (type.equals("MAuth")) {
			uid = Stubs.tokens.get(credential);
			if (uid != null && !credential.equals(Stubs.latest.get(uid))) {// a newer log-in replaced it
				answer.setCode(200).setUid(uid).setContent(ByteString.copyFromUtf8(new JSONObject()
						.put("handshakeCode", 600).put("content", "logged in elsewhere").toString()));
				return;
			}
		} else if (type.equals("Basic")) {
			String plain = Stubs.decrypt(credential);
			int colon = plain == null ? -1 : plain.indexOf(':');
			if (colon > 0) {
				String user = plain.substring(0, colon);
				String password = plain.substring(colon + 1);
				String known = Stubs.passwords.putIfAbsent(user, password);
				if (known == null || known.equals(password))
					uid = user;
			}
		} else if (type.equals("OAuth")) {
			// the sign-in service's stand-in: any non-empty token signs in the user it names
			uid = Stubs.decrypt(credential);
			if (uid != null && uid.isEmpty())
				uid = null;
		}
		if (uid == null) {
			answer.setCode(401);
			return;
		}
		link.uid = uid;
		online.put(uid, link);
		answer.setCode(200).setUid(uid).setText(Stubs.newToken(uid));
	}
}
