/*
 * Maps each server kind to a fixed int code, and valueOf(int) turns a code back into its constant.
 */
package matrix.sdk;

public enum ServerType{
	weimiPlatform(1),
	weimiActivity(2),
	weimiTestPlatform(3),
	weimiDevPlatform(4),
	unknown(99);
	
	private final int value;
	ServerType(int value) { this.value = value; }
	public int get() { return this.value; }
	public static ServerType valueOf(int value) {
		for(ServerType serverType: ServerType.values()) {
			if(value == serverType.value)
				return serverType;
		}
		// Any code that matches no constant gives unknown, never null.
		return ServerType.unknown;
	}
}
