package matrix.sdk.handler;

import matrix.sdk.message.AudioMessage;
import matrix.sdk.message.ConvType;
import matrix.sdk.message.FileMessage;
import matrix.sdk.message.WeimiNotice;
import matrix.sdk.protocol.WChatMessage;

/**
 * 把服务器的消息转换为应用层的通知
 */
public class SyncDecoder {
	public static WeimiNotice process(String folderId, WChatMessage.Meta meta) {
		throw new UnsupportedOperationException("not yet: messages");
	}

	public static Object getTextMsg(WChatMessage.Meta meta, ConvType convType) {
		throw new UnsupportedOperationException("not yet: messages");
	}

	public static AudioMessage getAudioMsg(WChatMessage.Meta meta, ConvType convType) {
		throw new UnsupportedOperationException("not yet: messages");
	}

	public static FileMessage getFileMsg(WChatMessage.Meta meta, ConvType convType) {
		throw new UnsupportedOperationException("not yet: files");
	}
}
