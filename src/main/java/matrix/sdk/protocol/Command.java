/*
 * Long-link command numbers carried in every packet; valueOf maps a received number back by a
 * linear scan and yields unknown for any unlisted value, such as 0 or 11.
 */
package matrix.sdk.protocol;

public enum Command {
	Handshake(1), Sync(2), Room(3), Push(4), Unread(5), Notice(6), FileUpload(7), FileDownload(8), Conference(9), Shield(10), unknown(99);

	private final int value;

	private Command(int value) {
		this.value = value;
	}

	public int get() {
		return value;
	}

	public static Command valueOf(int value) {
		for (Command t : values())
			if (value == t.value)
				return t;

		return unknown;
	}
}
