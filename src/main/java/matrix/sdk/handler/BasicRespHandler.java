package matrix.sdk.handler;

import matrix.sdk.protocol.Command;
import matrix.sdk.protocol.Weimi;
import matrix.sdk.util.WChatStore;

/**
 * 长连接应答的处理器，按 command 选取。基类把应答交给 syncBlockingQ，由阻塞等待的调用方(reAuthWChat)取走
 */
public class BasicRespHandler {
	protected static WChatStore wChatStore = WChatStore.getWChatStore();

	private static final BasicRespHandler basicRespHandler = new BasicRespHandler();
	private static final SyncRespHandler syncRespHandler = new SyncRespHandler();

	public static BasicRespHandler getHandler(int command) {
		switch (Command.valueOf(command)) {
		case Sync:
		case Room:
			return syncRespHandler;
		default:
			return basicRespHandler;
		}
	}

	public void handle(Weimi.WeimiPacket packet) {
		wChatStore.syncBlockingQ.offer(packet);
	}
}
