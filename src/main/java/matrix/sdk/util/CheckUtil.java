/*
 * Rejects null, empty or whitespace-only strings with WChatException code 603, with a message that
 * names the field.
 */
package matrix.sdk.util;

import matrix.sdk.message.WChatException;

public class CheckUtil {
	public static void StringCheck(String value, String name) throws WChatException {
		if (value == null || value.trim().length() == 0)
			throw new WChatException(name + " 不能为空", 603);
	}
}
