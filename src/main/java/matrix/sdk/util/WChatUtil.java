/*
 * Queues an Unread request on the long link and restarts sync for each folder that still holds
 * messages to send.
 */
package matrix.sdk.util;

import com.google.protobuf.ByteString;

import matrix.sdk.handler.BasicRespHandler;
import matrix.sdk.message.WChatException;
import matrix.sdk.protocol.Command;

public class WChatUtil {
	/** 未同步过的 folder 的 sync key：服务器从该 folder 上次确认的位置开始 */
	public static final String TAG_SYNC_KEY = "0";

	/**
	 * 向网关要有未读消息的 folder 列表(应答由 BasicRespHandler 处理)，并同步有待发送消息的 folder
	 */
	public static void getUnreadItem() {
		WChatStore wChatStore = WChatStore.getWChatStore();
		try {
			// The deque is unbounded, so put does not block. An interrupt ends the loop with the
			// flag restored, and a WChatException is reported rather than thrown.
			wChatStore.messageQ.put(new MessageEntity(
					WeimiUtil.generateRequestEntity("5", 257, ByteString.EMPTY, Command.Unread)));
			for (String folderId : wChatStore.sendMeta.keySet())
				BasicRespHandler.startSync(folderId);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		} catch (WChatException e) {
			BasicRespHandler.notifyException(e);
		}
	}
}
