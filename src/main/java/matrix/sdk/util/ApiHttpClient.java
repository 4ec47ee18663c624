/*
 * Collects a request's method, URL, headers, params and timeout in a RequestBuilder. It then
 * passes the builder to the subclass's execute, with a flag that picks the callback overload.
 */
package matrix.sdk.util;

import java.util.HashMap;
import java.util.Map;

/**
 * HTTP 客户端：RequestBuilder 收集请求，子类在后台线程执行，结果交给 HttpCallback
 */
public abstract class ApiHttpClient {

	public RequestBuilder buildGet(String url) {
		return new RequestBuilder(false, url);
	}

	public RequestBuilder buildPost(String url) {
		return new RequestBuilder(true, url);
	}

	/**
	 * isReturnByte: 应答以 onResponse(byte[]) 交出，否则以 onResponse(String)
	 */
	protected abstract void execute(RequestBuilder request, boolean isReturnByte, HttpCallback callback);

	/**
	 * Inner rather than static, so executeAsync can reach the enclosing client's execute.
	 */
	public class RequestBuilder {
		public final boolean isPost;
		public final String url;
		public Map<String, String> header = new HashMap<String, String>();
		/** 值为 String，或作为文件上传的 byte[] */
		public Map<String, Object> param = new HashMap<String, Object>();
		/** 毫秒，0 为不限 */
		public int timeout;

		RequestBuilder(boolean isPost, String url) {
			this.isPost = isPost;
			this.url = url;
		}

		/**
		 * Merges into the existing entries: null adds nothing, a repeated key takes the later
		 * value, and the builder is returned for chaining.
		 */
		public RequestBuilder withHeader(Map<String, String> header) {
			if (header != null)
				this.header.putAll(header);
			return this;
		}

		public RequestBuilder withParam(Map<String, Object> param) {
			if (param != null)
				this.param.putAll(param);
			return this;
		}

		public RequestBuilder withTimeout(int timeout) {
			this.timeout = timeout;
			return this;
		}

		public void executeAsync(HttpCallback callback) {
			execute(this, false, callback);
		}

		public void executeAsyncWithByteReturn(HttpCallback callback) {
			execute(this, true, callback);
		}
	}
}
