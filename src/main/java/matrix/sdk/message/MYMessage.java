/*
 * Base fields shared by AudioMessage and FileMessage: ids, sender, receiver, time, padding and
 * conversation kind.
 */
package matrix.sdk.message;

public class MYMessage {
	public String msgId;	
	public String fromuid;
	public String touid;
	public long time;
	public byte[] padding;		
	public ConvType convType;	
}
