package matrix.sdk.message;

/**
 * isSpan defaults to false; spanId and spanSequenceNo stay unset unless assigned.
 */
public class AudioMessage extends MYMessage 
{

	public byte[] audioData;
	public boolean isSpan = false;
	public String spanId;
	public int spanSequenceNo;		
}
