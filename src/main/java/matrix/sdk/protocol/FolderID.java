package matrix.sdk.protocol;

/**
 * A folder id is "<owner uid>-<tag>-<peer uid | group id | room id>".
 */
public class FolderID {
	public static final String CONV_TAG = "conv";
	public static final String GROU_TAG = "grou";
	public static final String PROP_TAG = "prop";
	public static final String ROOM_TAG = "room";
}
