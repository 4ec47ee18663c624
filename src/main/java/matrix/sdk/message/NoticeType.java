/*
 * Kinds of notices placed on NotifyCenter.clientNotifyChannel, each with an integer code that
 * WeimiNotice writes to a Parcel and reads back through valueOf(int). Codes run 1 to 33, with
 * unknown at 99. A new constant needs an unused code, because valueOf returns the first constant
 * whose code matches.
 */
package matrix.sdk.message;

public enum NoticeType {

	conversation(1), 
	/** WChatException */
	exception(2), 
	sendback(3), 
	textmessage(4), 
	filemessage(5), 
	audiomessage(6), 
	sendfile(7), 
	downloadfile(8),
	weibo(9), 
	groupOperation(10), 
	system(11), 
	GMembers(12), 
	contact(13), 
	authLapse(14), 
	mixedtextmessage(15), 
	notice(16), 
	reconnected(17), 
	connecting(18), 
	connected(19), 
	recieving(20), 
	logging(21), 
	networkInterruption(22), 
	sendfinished(23), 
	downloadfileprogress(24), 
	wmediastate(25), 
	misscall(26), 
	networkType(27), 
	historymessage(28),
	conferenceResources(29),
	
	roominvalid(30),
	senderror(31),
	
	recvUnreadNum(32),
	recvShieldNum(33),
	
	unknown(99);

	private final int value;

	private NoticeType(int value) {
		this.value = value;
	}
	
	public int get() {
		return value;
	}
	
	/**
	 * Any code without a matching constant, for example 40, becomes unknown instead of throwing.
	 */
	public static NoticeType valueOf(int value) {
		for (NoticeType t:values())
			if (value == t.value)
				return t;
		
		return unknown;
	}
}
