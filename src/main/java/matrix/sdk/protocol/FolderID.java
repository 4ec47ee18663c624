/*
 * Builds folder ids from an owner, a conversation kind and a peer; SyncDecoder splits them on '-'
 * and reads the tag back from the middle part.
 */
package matrix.sdk.protocol;

import matrix.sdk.message.ConvType;

/**
 * A folder id is "<owner uid>-<tag>-<peer uid | group id | room id>".
 */
public class FolderID {
	public static final String CONV_TAG = "conv";
	public static final String GROU_TAG = "grou";
	public static final String PROP_TAG = "prop";
	public static final String ROOM_TAG = "room";

	public static String get(String owner, ConvType convType, String peer) {
		// Any ConvType other than group and room gets conv, so ("a", group, "42") gives
		// "a-grou-42".
		String tag = convType == ConvType.group ? GROU_TAG : convType == ConvType.room ? ROOM_TAG : CONV_TAG;
		return owner + "-" + tag + "-" + peer;
	}
}
