/*
 * sync must run before getOpenUDID: it reads the stored ID, creates one on first run, and caches
 * it in a static field that Countly reads.
 */
package matrix.sdk.countly;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;

import java.security.SecureRandom;

/**
 * 设备的唯一标识：ANDROID_ID，没有时随机生成；保存在 SharedPreferences 中
 */
public class OpenUDID_manager {
	private static String openUDID;

	public static void sync(Context context) {
		SharedPreferences preferences = context.getSharedPreferences("openudid_prefs", Context.MODE_PRIVATE);
		String udid = preferences.getString("openudid", null);
		if (udid == null) {
			udid = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
			// An ANDROID_ID that is missing or shorter than 15 characters is replaced by a random
			// long in hex, up to 16 digits.
			if (udid == null || udid.length() < 15)
				udid = Long.toHexString(new SecureRandom().nextLong());
			// apply saves asynchronously, but the value is cached right below, so it is usable
			// before the write ends.
			preferences.edit().putString("openudid", udid).apply();
		}
		openUDID = udid;
	}

	public static boolean isInitialized() {
		return openUDID != null;
	}

	public static String getOpenUDID() {
		return openUDID;
	}
}
