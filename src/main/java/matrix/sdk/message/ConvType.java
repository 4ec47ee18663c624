/*
 * Conversation kinds, each with an integer code; valueOf(int) scans all constants and returns
 * unknown for any unmatched code, such as 7.
 */
package matrix.sdk.message;

public enum ConvType {

	single(1), group(2), sub(3), room(4), unknown(99);

	private final int value;

	private ConvType(int value) {
		this.value = value;
	}
	
	public int get() {
		return value;
	}
	
	public static ConvType valueOf(int value) {
		for (ConvType t:values())
			if (value == t.value)
				return t;
		
		return unknown;
	}
}
