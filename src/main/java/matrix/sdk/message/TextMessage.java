/*
 * Text message whose text SyncDecoder decodes as UTF-8 from the Meta content.
 */
package matrix.sdk.message;

public class TextMessage extends MYMessage {
	public String text;
}
