/*
 * Lazily creates one shared WeimiInstance with double-checked locking over a volatile field.
 */
package matrix.sdk;

import matrix.sdk.util.ManagerCenter;
import matrix.sdk.util.WChatStore;

public class WeimiInstance extends WChatApiImpl{
	
	private static volatile WeimiInstance weimiInstance;
		
	private WeimiInstance () {
	}
	
	public static WeimiInstance getInstance() {
		if(weimiInstance == null) {
			synchronized (WeimiInstance.class) {
				if(weimiInstance == null) {
					weimiInstance = new WeimiInstance();
					// These static fields inherited from WChatApiImpl are set only on first
					// creation, inside the lock.
					managerCenter = ManagerCenter.getInstance();
					wChatStore = WChatStore.getWChatStore();
				}
			} 
		}
		return weimiInstance;
	}	
}
