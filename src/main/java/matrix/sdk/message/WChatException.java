/*
 * Checked exception that carries a numeric code with its message: CheckUtil uses 603 for blank
 * arguments and RsaTool uses 604 for encryption failures.
 */
package matrix.sdk.message;

public class WChatException extends Exception {
	private static final long serialVersionUID = 1L;

	private final int code;

	public WChatException(String message, int code) {
		super(message);
		this.code = code;
	}

	public WChatException(String message, Throwable cause, int code) {
		super(message, cause);
		this.code = code;
	}

	public int getCode() {
		return code;
	}
}
