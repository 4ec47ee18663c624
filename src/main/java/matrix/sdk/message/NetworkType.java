/*
 * Network connection kinds with codes 1 to 5 and 99; valueOf(int) scans the values linearly and
 * maps any other code, such as 0, to UNKNOWN.
 */
package matrix.sdk.message;

public enum NetworkType {

	WIFI(1), MOBILE_2G(2), MOBILE_3G(3), MOBILE_4G(4), NONE(5), UNKNOWN(99);

	private final int value;

	private NetworkType(int value) {
		this.value = value;
	}
	
	public int get() {
		return value;
	}
	
	public static NetworkType valueOf(int value) {
		for (NetworkType t:values())
			if (value == t.value)
				return t;
		
		return UNKNOWN;
	}
	
}
