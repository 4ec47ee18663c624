/*
 * isEmpty is true unless the key ends with "+", so "12+" means fetch more and "12." or null means
 * done.
 */
package matrix.sdk.protocol;

/**
 * A sync key is the folder position followed by "+" when the server holds more messages
 * after it, or "." when it holds none.
 */
public class SyncKey {
	public static boolean isEmpty(String key) {
		return key == null || !key.endsWith("+");
	}
}
