/*
 * Stand-in for the API server's HTTP routes: form parameters in, JSON out, on the state in
 * Stubs.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;

public class ApiServer {
	private static final AtomicInteger nextUid = new AtomicInteger(1000);

	static void start(String host, int port) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress(host, port), 0);
		server.createContext("/", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				int status = 200;
				String body;
				try {
					Map<String, String> params = params(exchange);
					String path = exchange.getRequestURI().getPath();
					if (path.equals("/register")) {
						body = register(params);
					} else {
						status = 404;
						body = "{\"error\":\"no route " + path + "\"}";
					}
				} catch (Exception e) {
					status = 400;
					body = JSONObject.quote(String.valueOf(e.getMessage()));
				}
				byte[] data = body.getBytes("UTF-8");
				exchange.sendResponseHeaders(status, data.length);
				OutputStream out = exchange.getResponseBody();
				out.write(data);
				out.close();
			}
		});
		server.start();
	}

	private static Map<String, String> params(HttpExchange exchange) throws IOException {
		String query = exchange.getRequestURI().getRawQuery();
		String form = new String(exchange.getRequestBody().readAllBytes(), "UTF-8");
		Map<String, String> params = new HashMap<String, String>();
		for (String pair : ((query == null ? "" : query) + "&" + form).split("&")) {
			int equals = pair.indexOf('=');
			if (equals > 0)
				params.put(URLDecoder.decode(pair.substring(0, equals), "UTF-8"),
						URLDecoder.decode(pair.substring(equals + 1), "UTF-8"));
		}
		return params;
	}

	/** appId and phoneNumber (or appName) -> the same uid each time, and a new token */
	private static String register(Map<String, String> params) throws Exception {
		String name = params.containsKey("phoneNumber") ? params.get("phoneNumber") : params.get("appName");
		if (params.get("appId") == null || name == null || name.isEmpty())
			throw new IllegalArgumentException("appId and phoneNumber or appName are needed");
		String key = params.get("appId") + "/" + name;
		String uid = Stubs.registered.get(key);
		if (uid == null) {
			Stubs.registered.putIfAbsent(key, "u" + nextUid.incrementAndGet());
			uid = Stubs.registered.get(key);
		}
		return new JSONObject().put("uid", uid).put("token", Stubs.newToken(uid)).toString();
	}
}
