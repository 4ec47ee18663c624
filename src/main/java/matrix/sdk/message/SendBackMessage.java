/*
 * Serializable receipt for a sent message: the local tag it answers, the server-assigned message
 * id, and the server time in sendbacktime, which stays 0 when unset.
 */
package matrix.sdk.message;

import java.io.Serializable;

public class SendBackMessage implements Serializable{
	/**
	 * 序列化ID
	 */
	private static final long serialVersionUID = -140446148438338334L;

	public String withtag;
	
	public String serverMsgId;
	
	public long sendbacktime = 0;
	
	public SendBackMessage () {
		
	}
	
	public SendBackMessage (String withtag, String serverMsgId, long sendbacktime) {
		this.withtag = withtag;
		this.serverMsgId = serverMsgId;
		this.sendbacktime = sendbacktime;
	}
}
