/*
 * Group membership operations as carried in the first content byte of a property message; valueOf
 * returns unknown for any value not listed.
 */
package matrix.sdk.protocol;

public enum GroupOperationType {
	create(1), add(2), del(3), exit(4), unknown(99);

	private final int value;

	private GroupOperationType(int value) {
		this.value = value;
	}

	public int get() {
		return value;
	}

	public static GroupOperationType valueOf(int value) {
		for (GroupOperationType t : values())
			if (value == t.value)
				return t;

		return unknown;
	}
}
