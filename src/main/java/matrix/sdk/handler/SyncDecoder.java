/*
 * Turns one synced server message (a Meta from a folder) into an application notice. process reads
 * the conversation kind from the folder id's middle part and the message kind from the first type
 * byte. It then hands the Meta to a builder that fills the shared fields through fill before
 * adding its own payload. Unknown type bytes give null, so callers must expect no notice.
 */
package matrix.sdk.handler;

import com.google.protobuf.InvalidProtocolBufferException;

import java.util.ArrayList;

import matrix.sdk.message.AudioMessage;
import matrix.sdk.message.ConvType;
import matrix.sdk.message.FileMessage;
import matrix.sdk.message.GroupMessage;
import matrix.sdk.message.MYMessage;
import matrix.sdk.message.NoticeType;
import matrix.sdk.message.TextMessage;
import matrix.sdk.message.WeimiNotice;
import matrix.sdk.protocol.FolderID;
import matrix.sdk.protocol.GroupOperationType;
import matrix.sdk.protocol.MetaMessageType;
import matrix.sdk.protocol.WChatMessage;

/**
 * 把服务器的消息转换为应用层的通知
 */
public class SyncDecoder {
	public static WeimiNotice process(String folderId, WChatMessage.Meta meta) {
		// "me-grou-42" splits into three parts with tag "grou"; an id with two parts or fewer
		// defaults to conv. Any tag other than room and conv, including prop, counts as group.
		String[] split = folderId.split("-");
		String tag = split.length > 2 ? split[1] : FolderID.CONV_TAG;
		ConvType convType = FolderID.ROOM_TAG.equals(tag) ? ConvType.room
				: FolderID.CONV_TAG.equals(tag) ? ConvType.single : ConvType.group;
		switch (MetaMessageType.valueOf(meta.getType().byteAt(0))) {
		case text:
			return new WeimiNotice(NoticeType.textmessage, getTextMsg(meta, convType), meta.getId());
		case mixed:
			return new WeimiNotice(NoticeType.mixedtextmessage, getTextMsg(meta, convType), meta.getId());
		case voice:
			return new WeimiNotice(NoticeType.audiomessage, getAudioMsg(meta, convType), meta.getId());
		case image:
		case video:
		case file:
		case audio:
			FileMessage message = getFileMsg(meta, convType);
			// File notices pass the parsed file id as a fourth argument; it keeps its default when
			// the content did not parse.
			return new WeimiNotice(NoticeType.filemessage, message, meta.getId(), message.fileId);
		case property:// 群成员变化：from 操作者，to 被操作的成员，content 为 GroupOperationType
			GroupMessage group = new GroupMessage();
			// The content's first byte widens to int, so 2 gives add and any unlisted value gives
			// unknown; gid is the folder id's third part.
			group.type = GroupOperationType.valueOf(meta.getContent().byteAt(0));
			group.gid = split[2];
			group.uid = meta.getTo();
			group.fromuid = meta.getFrom();
			return new WeimiNotice(NoticeType.groupOperation, group, meta.getId());
		default:
			return null;
		}
	}

	private static <T extends MYMessage> T fill(T message, WChatMessage.Meta meta, ConvType convType) {
		message.msgId = meta.getId();
		message.fromuid = meta.getFrom();
		message.touid = meta.getTo();
		// Meta time is in seconds, so 5 becomes 5000 ms.
		message.time = meta.getTime() * 1000L;
		// Absent padding stays null, which keeps it apart from padding that is present but empty.
		message.padding = meta.hasPadding() ? meta.getPadding().toByteArray() : null;
		message.convType = convType;
		return message;
	}

	public static TextMessage getTextMsg(WChatMessage.Meta meta, ConvType convType) {
		TextMessage message = fill(new TextMessage(), meta, convType);
		message.text = meta.getContent().toStringUtf8();
		return message;
	}

	public static AudioMessage getAudioMsg(WChatMessage.Meta meta, ConvType convType) {
		AudioMessage message = fill(new AudioMessage(), meta, convType);
		message.audioData = meta.getContent().toByteArray();
		// Only spanned voice carries a span id and sequence number; otherwise isSpan keeps its
		// default.
		if (meta.hasSpanId()) {
			message.isSpan = true;
			message.spanId = meta.getSpanId();
			message.spanSequenceNo = meta.getSpanSequenceNo();
		}
		return message;
	}

	public static FileMessage getFileMsg(WChatMessage.Meta meta, ConvType convType) {
		FileMessage message = fill(new FileMessage(), meta, convType);
		try {
			// The content is itself a FilePiece protobuf. If it fails to parse, the stack trace is
			// printed, the file fields keep their defaults and the message is still returned.
			WChatMessage.FilePiece file = WChatMessage.FilePiece.parseFrom(meta.getContent());
			message.fileId = file.getFileId();
			message.filename = file.getFilename();
			message.fileLength = file.getFileLength();
			message.pieceSize = file.getPieceSize();
			message.limit = file.getLimit();
		} catch (InvalidProtocolBufferException e) {
			e.printStackTrace();
		}
		// type records which of image, video, file or audio this was, since all four share
		// NoticeType.filemessage; hasReveive starts as an empty list.
		message.type = MetaMessageType.valueOf(meta.getType().byteAt(0));
		message.hasReveive = new ArrayList<Integer>();
		return message;
	}
}
