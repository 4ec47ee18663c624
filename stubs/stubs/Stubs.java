/*
 * Stand-in for the SDK's servers, which can't be had here: starts the long-link gateway
 * (Gateway, TCP 127.0.0.1:9090) and the HTTP routes (ApiServer, 127.0.0.1:9091) and holds the
 * one in-memory state that they share. Point WeimiInfo's hosts at 127.0.0.1 to use it.
 */
package stubs;

import java.security.KeyFactory;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Base64;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Cipher;

public class Stubs {
	public static final String HOST = "127.0.0.1";
	public static final int HTTP_PORT = 9091;

	/** The private half of the key pair whose public key RsaTool holds. */
	private static final String PRIVATE_KEY = "MIICdwIBADANBgkqhkiG9w0BAQEFAASCAmEwggJdAgEAAoGBAM4iEwgN3ENvaLnc89Bj2KiXcR1pvSfdjP5Zc0CAyjJLTnhhJlU6bJZ5qObK5FKRL6aT881zXl3mLASebQcTygDbGaKq8B197K10WZpqlCsCb5sBf7IlxSahobz8bDx53Z7hhIlHUTqtK3SlpvUaFUEJs4OzYDzOFUuzz6JF5vcFAgMBAAECgYEAoSvPSZrcv/VaIwj5sdR/0MIodWD5vzPhS/ZQwPxyHAT5o/IB8N2vjbAuOdYl09ElOs+v7tHn1O9lN29PvBri84TGFYaT3SVp9ZO3axKfYwQ6cK72NXSyWdR+tR3J8C1fRiXQvymhFDTDxRU1QUcd0XKQL6V7EMah3emlREXG00ECQQDwOkhpb9QXxoLdtImU+4D9EjTfRAxAboUmiWQdCX+4A7rV8rlCs+mDGSUuvJ8+XJNzXvnknipBTn988UmG6d/NAkEA26q79mA0VHVEOqKiQT7o2fFz9JN0M7wswynOBiYMGwfdkKfrZ1eikX8ujn6NJqyntcvW4taLXMCzMoGX2VyMGQJBAJJGywT4xSrdA57Aae4/3uE6jttMcjFhms5GZqGPwSdpjgDs1YYaSxw62XtF+6lbcaWUtZFSBeTSSarouZ7fFhkCQHuS/NKJJGcu4QcrXqPdxBh3IIhCO2ivP287IU+ML9s0/YvXKzKjtiyro4E96CINlvtKhMRvdU7kiOqsxMPesGECQGhynwSPrh944J5KqOJFQmnNVls0blPJbUKnaTAHbrYIjWRmiamo8BBVhlGn8Yb1MeOR0butOXwclSx3KCLWWl8=";

	/** uid -> password, set by the uid's first Basic log-in */
	static final Map<String, String> passwords = new ConcurrentHashMap<String, String>();
	/** token -> uid */
	static final Map<String, String> tokens = new ConcurrentHashMap<String, String>();
	/** uid -> the token of its newest log-in */
	static final Map<String, String> latest = new ConcurrentHashMap<String, String>();
	/** registered phone number or app name -> uid */
	static final Map<String, String> registered = new ConcurrentHashMap<String, String>();
	/** uid -> its black list; group id -> members; room id -> members */
	static final Map<String, Set<String>> black = new ConcurrentHashMap<String, Set<String>>();
	static final Map<String, Set<String>> groups = new ConcurrentHashMap<String, Set<String>>();
	static final Map<String, Set<String>> rooms = new ConcurrentHashMap<String, Set<String>>();

	static Set<String> set(Map<String, Set<String>> map, String key) {
		map.putIfAbsent(key, ConcurrentHashMap.<String>newKeySet());
		return map.get(key);
	}

	private static boolean started;

	public static synchronized void start() throws Exception {
		if (started)
			return;
		Gateway.start(HOST, 9090);
		ApiServer.start(HOST, HTTP_PORT);
		started = true;
	}

	public static void main(String[] args) throws Exception {
		start();
		System.out.println("gateway " + HOST + ":9090, http://" + HOST + ":" + HTTP_PORT);
	}

	static String newToken(String uid) {
		String token = UUID.randomUUID().toString();
		tokens.put(token, uid);
		latest.put(uid, token);
		return token;
	}

	static String decrypt(String base64) {
		try {
			Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
			cipher.init(Cipher.DECRYPT_MODE, KeyFactory.getInstance("RSA").generatePrivate(
					new PKCS8EncodedKeySpec(Base64.getDecoder().decode(PRIVATE_KEY))));
			return new String(cipher.doFinal(Base64.getDecoder().decode(base64)), "UTF-8");
		} catch (Exception e) {
			return null;
		}
	}
}
