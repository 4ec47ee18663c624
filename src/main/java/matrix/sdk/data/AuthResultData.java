/*
 * Filled by login; success is true exactly when code is 200.
 */
package matrix.sdk.data;

/**
 * The result of a log-in: code is reAuthWChat's (200 authed, 400 timeout, 401 refused,
 * 402 kicked, 403 not connected).
 */
public class AuthResultData {
	public boolean success;
	public int code;
}
