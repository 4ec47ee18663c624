/*
 * Stand-in for the long-link gateway: frames of a 4-byte length and a WeimiPacket over TCP.
 * It checks the handshake's credentials and answers each request from the state in Stubs.
 */
package stubs;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import matrix.sdk.protocol.Command;
import matrix.sdk.protocol.Weimi;

public class Gateway {
	/** uid -> its open link */
	static final Map<String, Link> online = new ConcurrentHashMap<String, Link>();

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
				default:
					answer.setCode(404);
				}
				link.send(answer.build());
			}
		} catch (IOException e) {
			if (link.uid != null)
				online.remove(link.uid, link);
		}
	}

	private static void handshake(Link link, Weimi.WeimiPacket packet, Weimi.WeimiPacket.Builder answer) throws IOException {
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
