/*
 * A single process-wide instance turns each recordEvent call into one asynchronous POST, with no
 * batching or retry. It reads device_id from OpenUDID_manager at send time, so
 * OpenUDID_manager.sync should have run first; otherwise the value sent is the string "null".
 */
package matrix.sdk.countly;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import matrix.sdk.message.HistoryMessage;
import matrix.sdk.util.ApacheHttpClient;
import matrix.sdk.util.HttpCallback;

/**
 * 统计：事件和流量发往 setConfig 给出的统计服务器；没有设置时不统计
 */
public class Countly {
	private static final Countly countly = new Countly();

	/**
	 * Both stay null until setConfig; a null serverURL turns recording off.
	 */
	private String serverURL;
	private String appKey;

	public static Countly sharedInstance() {
		return countly;
	}

	public void setConfig(String serverURL, String appKey) {
		this.serverURL = serverURL;
		this.appKey = appKey;
	}

	/**
	 * POST serverURL/i：app_key、device_id、events (一个事件的 JSON 数组)
	 */
	public void recordEvent(String key, Map<String, String> segmentation, int count, double sum) {
		if (serverURL == null)
			return;
		Map<String, Object> params = new HashMap<String, Object>();
		try {
			// For example, recordEvent("imgBytes", null, 1, 2048) sends events as a one-element
			// array holding key imgBytes, count 1 and sum 2048; segmentation is added only when
			// given.
			JSONObject event = new JSONObject().put("key", key).put("count", count).put("sum", sum);
			if (segmentation != null)
				event.put("segmentation", new JSONObject(segmentation));
			params.put("events", new JSONArray().put(event).toString());
		} catch (JSONException e) {
			// A JSON error drops the event silently.
			return;
		}
		params.put("app_key", appKey);
		params.put("device_id", String.valueOf(OpenUDID_manager.getOpenUDID()));
		new ApacheHttpClient().buildPost(serverURL + "/i").withParam(params).executeAsync(new HttpCallback() {
			@Override
			public void onResponse(String result) {
			}

			@Override
			public void onResponse(byte[] result) {
			}

			@Override
			public void onResponseHistory(List<HistoryMessage> historyMessage) {
			}

			@Override
			public void onError(Exception e) {
				// Failures are only printed; the event is lost.
				e.printStackTrace();
			}
		});
	}
}
