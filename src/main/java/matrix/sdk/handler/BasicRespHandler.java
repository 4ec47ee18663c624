/*
 * Maps each long-connection packet's command number to a handler. The subclasses turn packets into
 * folder syncs, client notices or answers for a waiting file request, and the default puts them on
 * syncBlockingQ. startSync is the shared entry for syncing a folder, used by push, unread lists
 * and outgoing messages, and it lets only one sync per folder run at a time.
 */
package matrix.sdk.handler;

import java.util.Iterator;
import java.util.concurrent.BlockingQueue;

import org.json.JSONObject;

import matrix.sdk.message.NoticeType;
import matrix.sdk.message.NotifyCenter;
import matrix.sdk.message.WChatException;
import matrix.sdk.message.WeimiNotice;
import matrix.sdk.protocol.Command;
import matrix.sdk.protocol.Weimi;
import matrix.sdk.util.WChatStore;
import matrix.sdk.util.WChatUtil;

/**
 * 长连接应答的处理器，按 command 选取。基类把应答交给 syncBlockingQ，由阻塞等待的调用方(reAuthWChat)取走
 */
public class BasicRespHandler {
	/**
	 * Taken once at class load and shared by every handler.
	 */
	protected static WChatStore wChatStore = WChatStore.getWChatStore();

	private static final BasicRespHandler basicRespHandler = new BasicRespHandler();
	private static final SyncRespHandler syncRespHandler = new SyncRespHandler();

	/** 推送：text 为有新消息的 folder */
	private static final BasicRespHandler pushRespHandler = new BasicRespHandler() {
		@Override
		public void handle(Weimi.WeimiPacket packet) {
			try {
				// A push carries just the folder ID; a sync failure is reported as a notice rather
				// than thrown out of handle.
				startSync(packet.getText());
			} catch (WChatException e) {
				notifyException(e);
			}
		}
	};

	/** 未读列表：content {folderId: 未读数}，text {屏蔽的群: 消息数} */
	private static final BasicRespHandler unreadRespHandler = new BasicRespHandler() {
		@Override
		public void handle(Weimi.WeimiPacket packet) {
			String unread = packet.getContent().toStringUtf8();
			NotifyCenter.clientNotifyChannel.add(new WeimiNotice(NoticeType.recvUnreadNum, unread, ""));
			NotifyCenter.clientNotifyChannel.add(new WeimiNotice(NoticeType.recvShieldNum, packet.getText(), ""));
			try {
				// Only the folder keys matter here, since the counts already went out in the
				// notice. Any error stops the remaining syncs and is reported as 609.
				Iterator<String> folderIds = new JSONObject(unread).keys();
				while (folderIds.hasNext())
					startSync(folderIds.next());
			} catch (Exception e) {
				notifyException(new WChatException("unread list", e, 609));
			}
		}
	};

	/** 通知消息：content 为 JSON (type, from, content, to, duration) */
	private static final BasicRespHandler noticeRespHandler = new BasicRespHandler() {
		@Override
		public void handle(Weimi.WeimiPacket packet) {
			NotifyCenter.clientNotifyChannel.add(new WeimiNotice(NoticeType.notice, packet.getContent().toStringUtf8(), ""));
		}
	};

	/** 会议的应答和推送：content 为 JSON，cmd 为 CmdType */
	private static final BasicRespHandler conferenceRespHandler = new BasicRespHandler() {
		@Override
		public void handle(Weimi.WeimiPacket packet) {
			NotifyCenter.clientNotifyChannel.add(new WeimiNotice(NoticeType.conferenceResources, packet.getContent().toStringUtf8(), ""));
		}
	};

	/** 文件请求的应答：交给等待该 callbackId 的队列 */
	private static final BasicRespHandler fileRespHandler = new BasicRespHandler() {
		@Override
		public void handle(Weimi.WeimiPacket packet) {
			// Null once fileRequest has given up and removed its queue, so a late reply is
			// dropped; offer never blocks.
			BlockingQueue<Weimi.WeimiPacket> answer = wChatStore.fileQ.get(packet.getCallbackId());
			if (answer != null)
				answer.offer(packet);
		}
	};

	/** 聊天室同步：不在房间中时(非 200)通知 roominvalid，text 为 folder */
	private static final BasicRespHandler roomRespHandler = new BasicRespHandler() {
		@Override
		public void handle(Weimi.WeimiPacket packet) {
			// A 200 reply is handled like a Sync reply. Otherwise the folder leaves syncFolder, so
			// a later startSync for it starts a fresh sync rather than only marking it.
			if (packet.getCode() == 200) {
				syncRespHandler.handle(packet);
				return;
			}
			wChatStore.syncFolder.remove(packet.getText());
			NotifyCenter.clientNotifyChannel.add(new WeimiNotice(NoticeType.roominvalid, packet.getText(), ""));
		}
	};

	public static BasicRespHandler getHandler(int command) {
		switch (Command.valueOf(command)) {
		case Sync:
			return syncRespHandler;
		case Room:
			return roomRespHandler;
		case Push:
			return pushRespHandler;
		case Unread:
			return unreadRespHandler;
		case Notice:
			return noticeRespHandler;
		// Upload and download replies share a handler because both are matched by callbackId.
		case FileUpload:
		case FileDownload:
			return fileRespHandler;
		case Conference:
			return conferenceRespHandler;
		default:
			return basicRespHandler;
		}
	}

	/**
	 * 开始同步 folder。已在同步时只做标记，由进行中的同步(syncStop)接着拉取
	 */
	public static void startSync(String folderId) throws WChatException {
		// The check and the add happen under one lock, so two callers cannot both start a sync for
		// a folder; the second one marks noticeFolder instead.
		synchronized (wChatStore.syncFolder) {
			if (!wChatStore.syncFolder.add(folderId)) {
				wChatStore.noticeFolder.add(folderId);
				return;
			}
		}
		// putIfAbsent keeps an existing sync key, so a folder resumes from its last key;
		// TAG_SYNC_KEY applies only the first time.
		wChatStore.syncKeys.putIfAbsent(folderId, WChatUtil.TAG_SYNC_KEY);
		// syncContinue runs outside the lock.
		SyncRespHandler.syncContinue(folderId);
	}

	public static void notifyException(WChatException e) {
		// The exception travels as the notice object, with its message alongside.
		NotifyCenter.clientNotifyChannel.add(new WeimiNotice(NoticeType.exception, e, e.getMessage()));
	}

	public void handle(Weimi.WeimiPacket packet) {
		// By default the packet is offered to syncBlockingQ without blocking.
		wChatStore.syncBlockingQ.offer(packet);
	}
}
