/*
 * Processes a sync response for one folder and decides whether to keep syncing it. handle parses
 * the SyncResp from the packet and, on the first connection, posts a connected notice. It then
 * turns server changes into notices through SyncDecoder and matches client-change receipts against
 * pending send timeouts to post sendback notices. Finally it stores the next sync key and either
 * stops the folder or calls syncContinue. syncContinue builds the next request from that stored
 * key plus up to 20 queued outgoing metas and puts it on messageQ. All state is shared through
 * wChatStore: syncKeys, syncFolder, sendMeta, tagTimeList, noticeFolder and messageQ.
 */
package matrix.sdk.handler;

import com.google.protobuf.InvalidProtocolBufferException;

import java.util.ArrayList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ScheduledFuture;

import matrix.sdk.message.NoticeType;
import matrix.sdk.message.NotifyCenter;
import matrix.sdk.message.SendBackMessage;
import matrix.sdk.message.WChatException;
import matrix.sdk.message.WeimiNotice;
import matrix.sdk.protocol.Command;
import matrix.sdk.protocol.FolderID;
import matrix.sdk.protocol.SyncKey;
import matrix.sdk.protocol.WChatMessage;
import matrix.sdk.protocol.Weimi;
import matrix.sdk.util.DebugConfig;
import matrix.sdk.util.MessageEntity;
import matrix.sdk.util.WChatUtil;
import matrix.sdk.util.WeimiUtil;

class SyncRespHandler extends BasicRespHandler {

	@Override
	public void handle(Weimi.WeimiPacket meyouPacket) {// 同步响应
		WChatMessage.SyncResp resp;
		try {
			// Without a body the folder id is unknown, so every folder is dropped from syncFolder
			// rather than just one.
			if (!meyouPacket.hasContent()) {// 没有返回体内容，错误处理
				wChatStore.syncFolder.clear();
				return;
			}
			resp = WChatMessage.SyncResp
					.parseFrom(meyouPacket.getContent().toByteArray());
		} catch (InvalidProtocolBufferException e) {
			if (DebugConfig.DEBUG) {
				System.out.println("SyncResp处理异常!");
			}
			// A body that fails to parse also yields no folder id, so all sync marks are cleared
			// here too.
			wChatStore.syncFolder.clear();
			return;
		}

		String folderId = resp.getFolderId();// 用于区分不同的房间
		String syncKey = wChatStore.syncKeys.get(folderId);
		// A folder with no stored key starts at TAG_SYNC_KEY; the stop test below never passes
		// while the previous key equals that tag, so a first sync always sends at least one more
		// request.
		if (syncKey == null) {// 上一次同步结果没有缓存，直接拿更新sync key
			syncKey = WChatUtil.TAG_SYNC_KEY;
			wChatStore.syncKeys.put(folderId, syncKey);
		}

		// 消息同步
		List<WChatMessage.Meta> serverList = resp.getServerChangesList();// 从服务器获取的消息列表
		if (DebugConfig.DEBUG) {
			System.out.println("从服务器获取的消息数：" + serverList.size());
		}
		// 如果是第一次登陆，将连接成功信息记录到缓存，通知上层应用
		if (!wChatStore.firstConnected) {
			wChatStore.firstConnected = true;
			WeimiNotice notice = new WeimiNotice(
					NoticeType.connected, "", "");
			NotifyCenter.clientNotifyChannel.add(notice);
		}
		// 将消息交由SyncDecoder转换为通知，并加入clientNotifyChannel
		for (WChatMessage.Meta meta : serverList) {
			WeimiNotice notice = SyncDecoder.process(folderId, meta);
			if (notice != null)
				NotifyCenter.clientNotifyChannel.add(notice);
		}

		// 发送结果返回处理
		if (DebugConfig.DEBUG) {
			System.out.println("从服务器获取的回执消息数："
					+ resp.getClientChangesList().size());
		}
		for (WChatMessage.Meta meta : resp.getClientChangesList()) {
			// Receipts without content are skipped, since the server message id is read from the
			// content bytes.
			if (meta.hasContent()) {						
				String msgId = meta.getId();// 回执消息的序列号赋值成回执标识
				// Only receipts whose id still has a pending timeout task are reported; a repeated
				// receipt for the same id finds nothing and produces no second sendback notice.
				if (wChatStore.tagTimeList.containsKey(msgId)) {
					ScheduledFuture<?> t = wChatStore.tagTimeList.get(msgId);
					// 对应的消息已发送成功，取消超时重发的计划任务
					boolean taskbool = t.cancel(true);
					if (DebugConfig.DEBUG) {
						System.out.println("taskbool:" + taskbool + ":"
								+ t.isCancelled());
					}
					
					wChatStore.tagTimeList.remove(msgId);// 将序列号从计划任务缓存中删除
					msgId = wChatStore.getAndRemoveMsgId(msgId);// 在序列号转换缓存中获取应用层本地ID并删除

					SendBackMessage sendBackMessage = new SendBackMessage();
					sendBackMessage.withtag = msgId;
					// The meta time is scaled by 1000 in long arithmetic, e.g. 1500 becomes
					// 1500000.
					sendBackMessage.sendbacktime = meta.getTime() * 1000L;
					sendBackMessage.serverMsgId = meta.getContent()
							.toStringUtf8();

					WeimiNotice notice = new WeimiNotice(
							NoticeType.sendback, sendBackMessage, msgId);
					// 报告上层消息的服务器端产生时间
					NotifyCenter.clientNotifyChannel.add(notice);
				}
			}
		}

		String nextSyncKey = resp.getNextKey();
		// 更新sync key
		if (DebugConfig.DEBUG) {
			System.out.println("receive sync response:");
		}
		if (DebugConfig.DEBUG) {
			System.out.println("folder:" + folderId);
		}
		if (DebugConfig.DEBUG) {
			System.out.println("synckey:" + syncKey);
		}
		if (DebugConfig.DEBUG) {
			System.out.println("isFullSync:" + resp.getIsFullSync());
		}
		if (DebugConfig.DEBUG) {
			System.out.println("Nextsynckey:" + nextSyncKey);
		}

		// The next key is stored before the stop check, because syncContinue reads the key from
		// syncKeys rather than taking it as an argument.
		wChatStore.syncKeys.put(folderId, nextSyncKey);

		/** 此处如果退出syncContinue循环，则从syncFolder中移除该folder */
		synchronized (wChatStore.syncFolder) {// 与 startSync 互斥，停止时不会漏掉新的标记
		// Stop only when this was not a first sync, the server returned an empty next key, and
		// syncStop finds no pending notice or outgoing queue for the folder; otherwise another
		// request goes out.
		if (!syncKey.equals(WChatUtil.TAG_SYNC_KEY) && SyncKey.isEmpty(nextSyncKey)
				&& syncStop(folderId)) {// 本次同步完成，无消息可拉取，无未发送结果，退出同步

			if (DebugConfig.DEBUG) {
				System.out.println("sync stop! no message no unread for "
						+ folderId);
			}
			wChatStore.syncFolder.remove(folderId);

			return;
		}
		}

		// 继续同步
		try {
			syncContinue(folderId);
		} catch (WChatException e) {
			// An interrupted enqueue ends this folder's sync loop: the exception is reported to
			// the application and the folder's sync mark is removed.
			WeimiNotice notice = new WeimiNotice(NoticeType.exception, e, e.getMessage());
			NotifyCenter.clientNotifyChannel.add(notice);

			wChatStore.syncFolder.remove(folderId);
			return;
		}
	}

	/**
	 * 发送下一次同步请求，并附带客户端待发送的消息（每次最多20条）
	 * */
	static void syncContinue(String folderId) throws WChatException {
		String syncKey = wChatStore.syncKeys.get(folderId);

		WChatMessage.SyncReq.Builder syncreqBuilder = WChatMessage.SyncReq
				.newBuilder().setFolderId(folderId).setIsFullSync(false)
				.setKey(syncKey);

		// Removing the queue takes it out of sendMeta. With 45 queued metas, 20 are sent and 25
		// are put back; the next round sends 20 and puts back 5; the round after sends the last 5
		// and no queue remains.
		Queue<WChatMessage.Meta> sendQueue = wChatStore.sendMeta
				.remove(folderId);
		List<String> msgid = new ArrayList<String>();

		if (sendQueue != null) {
			int sendQueueSize = sendQueue.size();

			if (sendQueueSize > 20) {// 如果客户端发送队列中有很多消息，分批发送20条

				for (int i = 1; i <= 20; i++) {
					WChatMessage.Meta m = sendQueue.poll();
					syncreqBuilder.addClientChanges(m);
					msgid.add(m.getId());
				}
				wChatStore.sendMeta.put(folderId, sendQueue);

			} else {// <=20全部打包发送

				for (WChatMessage.Meta m : sendQueue) {
					syncreqBuilder.addClientChanges(m);
					msgid.add(m.getId());
				}

			}
		}
		
		Command command = Command.Sync;// 默认command
		// A folder id with at least three dash-separated parts whose second part equals
		// FolderID.ROOM_TAG uses the Room command; any other shape stays Sync.
		String[] split = folderId.split("-");

		if (split.length > 2) {
			String stem = split[1];
			if (FolderID.ROOM_TAG.equals(stem)) {
				command = Command.Room;
			}
		}

		byte[] entity = WeimiUtil
				.generateRequestEntity(
						"7",
						257,
						syncreqBuilder.build().toByteString(),
						command);

		// The ids of the metas carried are kept alongside the encoded request bytes.
		MessageEntity messageEntity = new MessageEntity(msgid, entity);

		if (DebugConfig.DEBUG) {
			System.out.println("send sync request continue");
		}
		if (DebugConfig.DEBUG) {
			System.out.println("folder:" + folderId);
		}
		if (DebugConfig.DEBUG) {
			System.out.println("synckey:" + syncKey);
		}
		if (DebugConfig.DEBUG) {
			System.out.println("isFullSync:false");
		}
		if (DebugConfig.DEBUG) {
			System.out
					.println("############################### send sync continue request ###############################");
		}
		try {
			wChatStore.messageQ.put(messageEntity);
		} catch (InterruptedException e) {
			// Interruption while enqueueing becomes WChatException code 608, which handle catches.
			throw new WChatException("send sync request interrupted", e,
					608);
		}
	}

	/**
	 * Returns false, keeping the sync going, when a notice was flagged for the folder (removing
	 * that flag) or when sendMeta still holds any queue for it; otherwise true.
	 */
	private boolean syncStop(String tag) {
		if (wChatStore.noticeFolder.remove(tag)) {// notice也需要拉取消息，阻塞同步
			if (DebugConfig.DEBUG) {
				System.out.println("when the " + tag
						+ " locked, it has notice! continue!");
			}
			return false;
		}

		Queue<WChatMessage.Meta> sendQueue = wChatStore.sendMeta.get(tag);
		if (sendQueue != null && sendQueue.size() >= 0) {// 客户端有消息还未向服务器发送，继续同步
			if (DebugConfig.DEBUG) {
				System.out
						.println("when the " + tag
								+ " locked, the send queue is not empty!");
			}
			return false;
		}
		return true;
	}

}
