/*
 * Keeps one long link. start stops any previous link, connects, and launches a writer that drains
 * the shared messageQ onto the socket and a reader that dispatches each packet by command. The
 * static socket marks the live connection; each thread holds its own socket and quits once that
 * socket is no longer current.
 */
package matrix.sdk.util;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.concurrent.TimeUnit;

import matrix.sdk.handler.BasicRespHandler;
import matrix.sdk.message.NoticeType;
import matrix.sdk.message.NotifyCenter;
import matrix.sdk.message.WeimiNotice;
import matrix.sdk.protocol.Weimi;

/**
 * 长连接：一个 socket，写线程发送 messageQ 中的帧，读线程把每个包交给其 command 的处理器
 */
public class HttpUtil {
	private static volatile Socket socket;
	private static Thread reader;

	public static boolean start(InetSocketAddress address) {
		stop();
		final Socket s = new Socket();
		try {
			s.connect(address, 10000);
		} catch (IOException e) {
			if (DebugConfig.DEBUG) {
				System.out.println("connect " + address + " failed: " + e.getMessage());
			}
			return false;
		}
		Thread r = new Thread(new Runnable() {
			@Override
			public void run() {
				read(s);
			}
		}, "wchat-reader");
		// Published before the writer starts, because the writer loops only while its socket is
		// the current one.
		synchronized (HttpUtil.class) {
			socket = s;
			reader = r;
			WChatStore.getWChatStore().messageQ.clear();// 上一个连接未发出的请求作废
		}
		new Thread(new Runnable() {
			@Override
			public void run() {
				write(s);
			}
		}, "wchat-writer").start();
		r.start();
		return true;
	}

	/**
	 * 关闭连接，并等读线程处理完已收到的包
	 */
	public static void stop() {
		Thread t;
		synchronized (HttpUtil.class) {
			close(socket);
			t = reader;
			reader = null;
		}
		// A thread joining itself would never return, so the wait is skipped when stop runs on the
		// reader.
		if (t != null && t != Thread.currentThread()) {
			try {
				t.join();
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
		ManagerCenter.getInstance().setConnected(false);
	}

	/**
	 * 关闭 s；s 是当前连接时返回 true
	 */
	private static synchronized boolean close(Socket s) {
		if (s == null)
			return false;
		try {
			s.close();
		} catch (IOException e) {
		}
		// A stale s is still closed, but only the current socket is cleared, so just one caller
		// sees true.
		if (s != socket)
			return false;
		socket = null;
		return true;
	}

	private static void write(Socket s) {
		WChatStore wChatStore = WChatStore.getWChatStore();
		try {
			OutputStream out = s.getOutputStream();
			while (s == socket) {
				// The one-second timeout lets the writer notice a replaced socket even when
				// nothing is queued.
				MessageEntity messageEntity = wChatStore.messageQ.poll(1, TimeUnit.SECONDS);
				if (messageEntity == null)
					continue;
				if (s != socket) {// 属于下一个连接
					wChatStore.messageQ.offerFirst(messageEntity);
					break;
				}
				out.write(messageEntity.entity);
				out.flush();
			}
		} catch (Exception e) {
			close(s);
		}
	}

	private static void read(Socket s) {
		try {
			DataInputStream in = new DataInputStream(s.getInputStream());
			while (true) {
				// Frames are a 4-byte big-endian length followed by the packet; end of stream, a
				// bad packet or a handler exception all end the loop.
				byte[] data = new byte[in.readInt()];
				in.readFully(data);
				Weimi.WeimiPacket packet = Weimi.WeimiPacket.parseFrom(data);
				BasicRespHandler.getHandler(packet.getCommand()).handle(packet);
			}
		} catch (Exception e) {
			if (DebugConfig.DEBUG) {
				System.out.println("long link closed: " + e);
			}
		}
		// If stop already closed this socket, close returns false, and neither the interruption
		// notice nor a reconnect follows.
		if (!close(s))
			return;
		ManagerCenter managerCenter = ManagerCenter.getInstance();
		managerCenter.setConnected(false);
		NotifyCenter.clientNotifyChannel.add(new WeimiNotice(NoticeType.networkInterruption, "", ""));
		managerCenter.reConnectLater();
	}
}
