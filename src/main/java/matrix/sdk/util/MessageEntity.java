/*
 * A frame that HttpUtil's writer sends as-is, plus the ids of the messages inside it; msgid is
 * null when the entity is built from bytes alone.
 */
package matrix.sdk.util;

import java.util.List;

/**
 * One whole frame for the long link, with the ids of the messages it carries.
 */
public class MessageEntity {
	public List<String> msgid;
	public byte[] entity;

	public MessageEntity(byte[] entity) {
		this(null, entity);
	}

	public MessageEntity(List<String> msgid, byte[] entity) {
		this.msgid = msgid;
		this.entity = entity;
	}
}
