package matrix.sdk.message;

/**
 * isSpan defaults to false; spanId and spanSequenceNo stay unset unless assigned.
 * The last piece of a span has spanSequenceNo -1.
 */
public class AudioMessage extends MYMessage 
{

	public byte[] audioData;
	public boolean isSpan = false;
	public String spanId;
	public int spanSequenceNo;		
}
