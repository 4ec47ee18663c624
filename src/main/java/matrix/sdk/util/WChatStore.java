/*
 * Holds the SDK's process-wide runtime state in one eagerly built instance. Everything sits in
 * concurrent collections, so the connection threads and callers share it without extra locking.
 * clear empties most of it and cancels pending timers. The two narrower resets touch only the
 * in-progress sync set and the connected flag.
 */
package matrix.sdk.util;

import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledFuture;

import matrix.sdk.protocol.WChatMessage;
import matrix.sdk.protocol.Weimi;

/**
 * 单例，SDK 的运行时缓存
 */
public class WChatStore {
	private static final WChatStore wChatStore = new WChatStore();

	/** 正在同步的 folder */
	public final Set<String> syncFolder = ConcurrentHashMap.newKeySet();
	public final Map<String, String> syncKeys = new ConcurrentHashMap<String, String>();
	public volatile boolean firstConnected = false;
	/** 计划任务：消息序列号(或重连标识) -> 定时器 */
	public final Map<String, ScheduledFuture<?>> tagTimeList = new ConcurrentHashMap<String, ScheduledFuture<?>>();
	/** 待发送的消息，按 folder */
	public final Map<String, Queue<WChatMessage.Meta>> sendMeta = new ConcurrentHashMap<String, Queue<WChatMessage.Meta>>();
	/** 收到推送、需要再次同步的 folder */
	public final Set<String> noticeFolder = ConcurrentHashMap.newKeySet();
	/** 长连接的发送队列 */
	public final LinkedBlockingDeque<MessageEntity> messageQ = new LinkedBlockingDeque<MessageEntity>();
	/** 阻塞调用等待的应答 */
	public final LinkedBlockingQueue<Weimi.WeimiPacket> syncBlockingQ = new LinkedBlockingQueue<Weimi.WeimiPacket>();
	/** 文件请求的 callbackId -> 等待其应答的队列 */
	public final Map<String, BlockingQueue<Weimi.WeimiPacket>> fileQ = new ConcurrentHashMap<String, BlockingQueue<Weimi.WeimiPacket>>();
	/** 消息序列号 -> 应用层本地ID */
	private final Map<String, String> msgIds = new ConcurrentHashMap<String, String>();

	public static WChatStore getWChatStore() {
		return wChatStore;
	}

	/**
	 * ConcurrentHashMap rejects null, so a null seqId or msgId throws NullPointerException.
	 */
	public void putMsgId(String seqId, String msgId) {
		msgIds.put(seqId, msgId);
	}

	/**
	 * Removes the mapping, so a second lookup for the same seqId gives null.
	 */
	public String getAndRemoveMsgId(String seqId) {
		return msgIds.remove(seqId);
	}

	/**
	 * 断线后：进行中的同步作废(未发出的请求由 HttpUtil.start 丢弃)
	 */
	public void resetCurrentResources() {
		syncFolder.clear();
	}

	/**
	 * 重新认证后：下一次同步应答再通知 connected
	 */
	public void resetConnectionState() {
		firstConnected = false;
	}

	/**
	 * messageQ and fileQ are not touched here; the send queue is emptied by HttpUtil.start
	 * instead.
	 */
	public void clear() {
		resetCurrentResources();
		resetConnectionState();
		syncKeys.clear();
		for (ScheduledFuture<?> timer : tagTimeList.values())
			timer.cancel(false);
		tagTimeList.clear();
		sendMeta.clear();
		noticeFolder.clear();
		syncBlockingQ.clear();
		msgIds.clear();
	}
}
