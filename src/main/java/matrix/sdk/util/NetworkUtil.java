/*
 * Reads the active Android network and names its kind: WIFI by connection type, otherwise 2G, 3G
 * or 4G by mobile subtype, and UNKNOWN for anything else.
 */
package matrix.sdk.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import matrix.sdk.message.NetworkType;

public class NetworkUtil {
	/**
	 * Returns null for a null context or a missing connectivity service. getActiveNetworkInfo
	 * itself may also return null when no network is up, so check the result before calling
	 * getNetworkTypeName.
	 */
	public static NetworkInfo getNetworkInfo(Context context) {
		if (context == null)
			return null;
		ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		return manager == null ? null : manager.getActiveNetworkInfo();
	}

	public static NetworkType getNetworkTypeName(NetworkInfo networkInfo) {
		// Requires a non-null info; Wi-Fi wins regardless of subtype, so only other types reach
		// the subtype switch.
		if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI)
			return NetworkType.WIFI;
		switch (networkInfo.getSubtype()) {
		case TelephonyManager.NETWORK_TYPE_GPRS:
		case TelephonyManager.NETWORK_TYPE_EDGE:
		case TelephonyManager.NETWORK_TYPE_CDMA:
		case TelephonyManager.NETWORK_TYPE_1xRTT:
		case TelephonyManager.NETWORK_TYPE_IDEN:
			return NetworkType.MOBILE_2G;
		case TelephonyManager.NETWORK_TYPE_UMTS:
		case TelephonyManager.NETWORK_TYPE_EVDO_0:
		case TelephonyManager.NETWORK_TYPE_EVDO_A:
		case TelephonyManager.NETWORK_TYPE_EVDO_B:
		case TelephonyManager.NETWORK_TYPE_HSDPA:
		case TelephonyManager.NETWORK_TYPE_HSUPA:
		case TelephonyManager.NETWORK_TYPE_HSPA:
		case TelephonyManager.NETWORK_TYPE_HSPAP:
		case TelephonyManager.NETWORK_TYPE_EHRPD:
			return NetworkType.MOBILE_3G;
		case TelephonyManager.NETWORK_TYPE_LTE:
			return NetworkType.MOBILE_4G;
		default:
			return NetworkType.UNKNOWN;
		}
	}
}
