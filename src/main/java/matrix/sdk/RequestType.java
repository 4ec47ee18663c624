/*
 * Method passed through to shortConnect; api() always uses POST, and the history lookup uses GET.
 */
package matrix.sdk;

public enum RequestType {
	GET, POST
}
