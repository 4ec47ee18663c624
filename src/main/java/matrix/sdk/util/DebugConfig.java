/*
 * Global switch; when it is true, HttpUtil prints connect failures and link closures.
 */
package matrix.sdk.util;

public class DebugConfig {
	public static boolean DEBUG = false;
}
