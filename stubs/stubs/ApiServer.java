/*
 * Stand-in for the API server's and the history server's HTTP routes: form parameters in, JSON
 * (history: SyncResp bytes) out, on the state in Stubs. The session is the MAuth token. "/i" stands
 * in for the analytics server.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import com.google.protobuf.ByteString;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.math.BigInteger;
import java.net.URLDecoder;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONObject;

import matrix.sdk.protocol.FolderID;
import matrix.sdk.protocol.GroupOperationType;
import matrix.sdk.protocol.MetaMessageType;
import matrix.sdk.protocol.WChatMessage;

public class ApiServer {
	private static final AtomicInteger nextUid = new AtomicInteger(1000);
	private static final AtomicInteger nextGid = new AtomicInteger(100);
	/** uid -> its push entry; uid -> its uploaded contacts */
	private static final Map<String, JSONObject> pushes = new ConcurrentHashMap<String, JSONObject>();
	private static final Map<String, Set<String>> contacts = new ConcurrentHashMap<String, Set<String>>();
	/** the events the analytics route was sent */
	public static final List<JSONObject> events = new CopyOnWriteArrayList<JSONObject>();

	static void start(String host, int port) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress(host, port), 0);
		server.createContext("/", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				int status = 200;
				byte[] data;
				try {
					Object body = route(exchange.getRequestURI().getPath(), params(exchange),
							Stubs.tokens.get(String.valueOf(exchange.getRequestHeaders().getFirst("authorization")).replace("MAuth ", "")));
					data = body instanceof byte[] ? (byte[]) body : body.toString().getBytes("UTF-8");
				} catch (Exception e) {
					status = e instanceof SecurityException ? 403 : e instanceof IllegalStateException ? 404 : 400;
					data = String.valueOf(e.getMessage()).getBytes("UTF-8");
				}
				exchange.sendResponseHeaders(status, data.length);
				OutputStream out = exchange.getResponseBody();
				out.write(data);
				out.close();
			}
		});
		server.start();
	}

	private static Map<String, String> params(HttpExchange exchange) throws IOException {
		String query = exchange.getRequestURI().getRawQuery();
		String form = new String(exchange.getRequestBody().readAllBytes(), "UTF-8");
		Map<String, String> params = new HashMap<String, String>();
		for (String pair : ((query == null ? "" : query) + "&" + form).split("&")) {
			int equals = pair.indexOf('=');
			if (equals > 0)
				params.put(URLDecoder.decode(pair.substring(0, equals), "UTF-8"),
						URLDecoder.decode(pair.substring(equals + 1), "UTF-8"));
		}
		return params;
	}

	private static Object route(String path, Map<String, String> params, String uid) throws Exception {
		if (path.equals("/register"))
			return register(params);
		if (path.equals("/i")) {// the analytics server
			JSONArray sent = new JSONArray(params.get("events"));
			for (int i = 0; i < sent.length(); i++)
				events.add(sent.getJSONObject(i).put("app_key", params.get("app_key")));
			return "{}";
		}
		if (uid == null)
			throw new SecurityException("not logged in");
		String gid = params.get("gid");
		Set<String> members = Stubs.set(Stubs.groups, String.valueOf(gid));
		switch (path) {
		case "/push/show":
			return pushes.containsKey(uid) ? pushes.get(uid) : new JSONObject();
		case "/push/create":
			pushes.put(uid, new JSONObject().put("content", params.get("content")).put("extra", params.get("extra")));
			return pushes.get(uid);
		case "/push/cancel":
			return String.valueOf(pushes.remove(uid) != null);
		case "/black/add":
		case "/black/del":
		case "/black/list":
			Set<String> black = Stubs.set(Stubs.black, uid);
			if (path.endsWith("add"))
				black.add(params.get("uid"));
			else if (path.endsWith("del"))
				black.remove(params.get("uid"));
			return new JSONArray(black);
		case "/group/create":
			gid = String.valueOf(nextGid.incrementAndGet());
			Stubs.set(Stubs.groups, gid).add(uid);
			property(gid, uid, uid, GroupOperationType.create);
			return new JSONObject().put("gid", gid);
		case "/group/add":
		case "/group/del":
			for (String member : params.get("uids").split(",")) {
				boolean add = path.equals("/group/add");
				if (add)
					members.add(member);
				property(gid, uid, member, add ? GroupOperationType.add : GroupOperationType.del);
				if (!add)
					members.remove(member);
			}
			return new JSONArray(members);
		case "/group/exit":
			property(gid, uid, uid, GroupOperationType.exit);
			members.remove(uid);
			return new JSONArray(members);
		case "/group/users":
			return new JSONArray(members);
		case "/group/list":
			JSONArray list = new JSONArray();
			for (Map.Entry<String, Set<String>> group : Stubs.groups.entrySet()) {
				if (group.getValue().contains(uid))
					list.put(group.getKey());
			}
			return list;
		case "/room/enter":
		case "/room/exit":
			Set<String> room = Stubs.set(Stubs.rooms, params.get("roomId"));
			if (path.endsWith("enter"))
				room.add(uid);
			else
				room.remove(uid);
			return new JSONArray(room);
		case "/contact/upload":
			Set<String> mine = Stubs.set(contacts, uid);
			mine.addAll(Arrays.asList(params.get("contacts").split(",")));
			return new JSONObject().put("contactType", params.get("contactType")).put("contacts", new JSONArray(mine));
		case "/password/reset":
			String md5 = String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5")
					.digest(String.valueOf(Stubs.passwords.get(uid)).getBytes("UTF-8"))));
			if (!md5.equalsIgnoreCase(params.get("md5Password")))
				throw new SecurityException("wrong password");
			Stubs.passwords.put(uid, params.get("newPassword"));
			return "{}";
		case "/getHistoryMessage":
			return history(params);
		default:
			throw new IllegalStateException("no route " + path);
		}
	}

	/** A member change, stored in the PROP_TAG folder of each member and of the one changed. */
	private static void property(String gid, String from, String to, GroupOperationType type) {
		Set<String> owners = new HashSet<String>(Stubs.set(Stubs.groups, gid));
		owners.add(to);
		WChatMessage.Meta meta = WChatMessage.Meta.newBuilder().setId("m" + Gateway.nextMsgId.incrementAndGet())
				.setType(ByteString.copyFrom(new byte[] { MetaMessageType.property.get() })).setFrom(from).setTo(to)
				.setTime(System.currentTimeMillis() / 1000).setContent(ByteString.copyFrom(new byte[] { (byte) type.get() })).build();
		for (String owner : owners)
			Gateway.store(owner + "-" + FolderID.PROP_TAG + "-" + gid, meta);
	}

	/** The history server: the folder's last count messages before recordTime (ms), as SyncResp bytes. */
	private static byte[] history(Map<String, String> params) {
		String folderId = params.get("folderId");
		long before = Long.parseLong(params.get("recordTime"));
		List<WChatMessage.Meta> earlier = new ArrayList<WChatMessage.Meta>();
		for (WChatMessage.Meta meta : Gateway.folders.getOrDefault(folderId, new ArrayList<WChatMessage.Meta>())) {
			if (meta.getTime() * 1000 < before)
				earlier.add(meta);
		}
		int count = Integer.parseInt(params.get("count"));
		return WChatMessage.SyncResp.newBuilder().setFolderId(folderId)
				.addAllServerChanges(earlier.subList(Math.max(0, earlier.size() - count), earlier.size())).build().toByteArray();
	}

	/** appId and phoneNumber (or appName) -> the same uid each time, and a new token */
	private static String register(Map<String, String> params) throws Exception {
		String name = params.containsKey("phoneNumber") ? params.get("phoneNumber") : params.get("appName");
		if (params.get("appId") == null || name == null || name.isEmpty())
			throw new IllegalArgumentException("appId and phoneNumber or appName are needed");
		String key = params.get("appId") + "/" + name;
		String uid = Stubs.registered.get(key);
		if (uid == null) {
			Stubs.registered.putIfAbsent(key, "u" + nextUid.incrementAndGet());
			uid = Stubs.registered.get(key);
		}
		return new JSONObject().put("uid", uid).put("token", Stubs.newToken(uid)).toString();
	}
}
