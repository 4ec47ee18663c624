/*
 * Holds one static, unbounded queue of notices that SDK handlers fill for the application layer;
 * closeNotifyCenter discards whatever is still pending.
 */
package matrix.sdk.message;

import java.util.concurrent.LinkedBlockingQueue;

public class NotifyCenter{	
	/** 与应用层交互的消息通路 */
	public static LinkedBlockingQueue<WeimiNotice> clientNotifyChannel 
		= new LinkedBlockingQueue<WeimiNotice>();	
	
	public static void closeNotifyCenter() {
		clientNotifyChannel.clear();
	}
}
