/*
 * Runs ApiHttpClient requests with the Apache HTTP client on one new thread per request. send
 * builds either a POST (form or multipart) or a GET with a query string, applies headers and
 * timeouts, and reads the whole body. execute then hands the body to the callback as bytes or as
 * UTF-8 text. Every failure, including a non-200 status, reaches the callback only through
 * onError.
 */
package matrix.sdk.util;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.util.EntityUtils;

public class ApacheHttpClient extends ApiHttpClient {
	private static final Charset UTF8 = Charset.forName("UTF-8");

	@Override
	protected void execute(final RequestBuilder request, final boolean isReturnByte, final HttpCallback callback) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				byte[] body;
				try {
					// Param values that are neither String nor byte[] fail the casts in send with
					// ClassCastException, which also ends up in onError.
					body = send(request);
				} catch (Exception e) {
					callback.onError(e);
					return;
				}
				if (isReturnByte)
					callback.onResponse(body);
				else
					callback.onResponse(new String(body, UTF8));
			}
		}, "wchat-http").start();
	}

	private byte[] send(RequestBuilder request) throws IOException {
		HttpRequestBase method;
		if (request.isPost) {
			HttpPost post = new HttpPost(request.url);
			boolean hasFile = false;
			MultipartEntityBuilder multipart = MultipartEntityBuilder.create();
			List<NameValuePair> form = new ArrayList<NameValuePair>();
			for (Map.Entry<String, Object> e : request.param.entrySet()) {
				// Both encodings are built in one pass, and a single byte[] value switches the
				// whole request to multipart. There, text params become UTF-8 parts and each file
				// part is named after its key.
				if (e.getValue() instanceof byte[]) {
					hasFile = true;
					multipart.addBinaryBody(e.getKey(), (byte[]) e.getValue(), ContentType.DEFAULT_BINARY, e.getKey());
				} else {
					multipart.addTextBody(e.getKey(), (String) e.getValue(), ContentType.create("text/plain", UTF8));
					form.add(new BasicNameValuePair(e.getKey(), (String) e.getValue()));
				}
			}
			post.setEntity(hasFile ? multipart.build() : new UrlEncodedFormEntity(form, UTF8));
			method = post;
		} else {
			StringBuilder url = new StringBuilder(request.url);
			for (Map.Entry<String, Object> e : request.param.entrySet()) {
				// '?' goes only before the first pair: "/a?x=1" with y="b c" becomes
				// "/a?x=1&y=b+c".
				url.append(url.indexOf("?") < 0 ? '?' : '&').append(URLEncoder.encode(e.getKey(), "UTF-8"))
						.append('=').append(URLEncoder.encode((String) e.getValue(), "UTF-8"));
			}
			method = new HttpGet(url.toString());
		}
		for (Map.Entry<String, String> e : request.header.entrySet())
			method.setHeader(e.getKey(), e.getValue());
		// A fresh client is made for each request; the timeout applies to both connecting and
		// reading, and 0 means no limit.
		DefaultHttpClient client = new DefaultHttpClient();
		HttpConnectionParams.setConnectionTimeout(client.getParams(), request.timeout);
		HttpConnectionParams.setSoTimeout(client.getParams(), request.timeout);
		try {
			HttpResponse response = client.execute(method);
			// The body is read before the status check so the error text can include it, and
			// before the finally block shuts the connection manager down.
			byte[] body = EntityUtils.toByteArray(response.getEntity());
			int status = response.getStatusLine().getStatusCode();
			if (status != 200)
				throw new IOException("HTTP " + status + ": " + new String(body, UTF8));
			return body;
		} finally {
			client.getConnectionManager().shutdown();
		}
	}
}
