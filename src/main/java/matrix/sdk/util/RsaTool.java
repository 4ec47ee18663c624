/*
 * Encrypts a password with the gateway's RSA public key and returns Base64 text without line
 * breaks; the conference test also uses it to build an OAuth authorization value.
 */
package matrix.sdk.util;

import android.util.Base64;

import java.security.KeyFactory;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;

import matrix.sdk.message.WChatException;

public class RsaTool {
	/** 网关的公钥 (X.509, Base64) */
	private static final String PUBLIC_KEY = "MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQDOIhMIDdxDb2i53PPQY9iol3Edab0n3Yz+WXNAgMoyS054YSZVOmyWeajmyuRSkS+mk/PNc15d5iwEnm0HE8oA2xmiqvAdfeytdFmaapQrAm+bAX+yJcUmoaG8/Gw8ed2e4YSJR1E6rSt0pab1GhVBCbODs2A8zhVLs8+iReb3BQIDAQAB";

	/**
	 * RSA/ECB/PKCS1Padding 加密，结果为 Base64
	 */
	public static String encryptPassword(String text) throws WChatException {
		try {
			Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
			// PKCS#1 v1.5 padding is random, so equal inputs give different outputs. Input longer
			// than the key length minus 11 bytes makes doFinal fail, which is reported as code
			// 604.
			cipher.init(Cipher.ENCRYPT_MODE, KeyFactory.getInstance("RSA").generatePublic(
					new X509EncodedKeySpec(Base64.decode(PUBLIC_KEY, Base64.NO_WRAP))));
			return Base64.encodeToString(cipher.doFinal(text.getBytes("UTF-8")), Base64.NO_WRAP);
		} catch (Exception e) {
			throw new WChatException("encrypt failed", e, 604);
		}
	}
}
