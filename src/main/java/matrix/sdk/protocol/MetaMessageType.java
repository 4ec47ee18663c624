/*
 * Message kinds keyed by the first byte of a Meta's type field. Codes are stored as bytes, so
 * valueOf compares the raw byte and gives unknown for unlisted ones.
 */
package matrix.sdk.protocol;

public enum MetaMessageType {
	text(1), mixed(2), voice(3), image(4), video(5), file(6), audio(7), property(8), unknown(99);

	private final byte value;

	private MetaMessageType(int value) {
		this.value = (byte) value;
	}

	public byte get() {
		return value;
	}

	public static MetaMessageType valueOf(byte value) {
		for (MetaMessageType t : values())
			if (value == t.value)
				return t;

		return unknown;
	}
}
