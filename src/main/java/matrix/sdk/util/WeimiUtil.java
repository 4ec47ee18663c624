/*
 * Builds long-link frames: a packet with callback id, version, command and content, prefixed by
 * its length as 4 big-endian bytes, which is the form HttpUtil.read expects.
 */
package matrix.sdk.util;

import com.google.protobuf.ByteString;

import java.nio.ByteBuffer;

import matrix.sdk.protocol.Command;
import matrix.sdk.protocol.Weimi;

public class WeimiUtil {
	/**
	 * 组装一帧：4 字节长度 + WeimiPacket
	 */
	public static byte[] generateRequestEntity(String callbackId, int version, ByteString content, Command command) {
		byte[] packet = Weimi.WeimiPacket.newBuilder().setCallbackId(callbackId).setVersion(version)
				.setCommand(command.get()).setContent(content).build().toByteArray();
		// A 300-byte packet gives a 304-byte frame that starts 00 00 01 2C.
		return ByteBuffer.allocate(4 + packet.length).putInt(packet.length).put(packet).array();
	}

	public static byte[] generateRequestEntityHandshake(String callbackId) {
		return generateRequestEntity(callbackId, 257,
				ManagerCenter.getInstance().getHandshakeReq().build().toByteString(), Command.Handshake);
	}
}
