/*
 * Public-field file message carrying file id, name, total length, piece size, limit, thumbnail
 * bytes, hasReveive and a meta type.
 */
package matrix.sdk.message;

import java.util.List;

import matrix.sdk.protocol.MetaMessageType;

public class FileMessage extends MYMessage {
	public byte[] thumbData;
	public String fileId;
	public int fileLength;
	public String filename;
	public int pieceSize;
	public int limit;
	public List<Integer> hasReveive;
	public MetaMessageType type;
}
