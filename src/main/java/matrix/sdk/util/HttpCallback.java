/*
 * Receiver of an HTTP answer; ApacheHttpClient calls either the onResponse overload chosen by
 * isReturnByte or onError.
 */
package matrix.sdk.util;

import java.util.List;

import matrix.sdk.message.HistoryMessage;

public interface HttpCallback {
	public void onResponse(String result);
	public void onResponse(byte[] result);
	public void onResponseHistory(List<HistoryMessage> historyMessage);
	public void onError(Exception e);
}
