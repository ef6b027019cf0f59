/*
 * Stand-in for the ibps-platform-provider back-end service, which can't be had here (not part of the gateway).
 * Run: java stubs/PlatformProviderStub.java PORT
 *   GET /socket/ws/url/local  -> its socket path and route variables (id ws-PORT, uri, healthUri)
 *   GET /actuator/health      -> {"status": "UP"}
 *   anything else             -> a JSON echo of the method, path and headers it received
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class PlatformProviderStub {

	public static void main(String[] args) throws Exception {
		int port = Integer.parseInt(args[0]);
		String base = "http://localhost:" + port;
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			String body;
			if ("/socket/ws/url/local".equals(path)) {
				body = "{\"data\":\"/socket/ws/" + port + "\",\"variables\":{\"id\":\"ws-" + port + "\",\"uri\":\"" + base
						+ "\",\"healthUri\":\"" + base + "/actuator/health\"}}";
			} else if ("/actuator/health".equals(path)) {
				body = "{\"status\":\"UP\"}";
			} else {
				body = "{\"port\":" + port + ",\"method\":" + quote(exchange.getRequestMethod()) + ",\"path\":" + quote(path)
						+ ",\"headers\":" + headers(exchange) + "}";
			}
			byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
			exchange.getResponseHeaders().set("Content-Type", "application/json;charset=UTF-8");
			exchange.sendResponseHeaders(200, bytes.length);
			exchange.getResponseBody().write(bytes);
			exchange.close();
		});
		server.start();
		System.out.println("ibps-platform-provider stand-in listening on " + base);
	}

	private static String headers(HttpExchange exchange) {
		return exchange.getRequestHeaders().entrySet().stream()
				.map((Map.Entry<String, List<String>> e) -> quote(e.getKey()) + ":" + quote(String.join(",", e.getValue())))
				.collect(Collectors.joining(",", "{", "}"));
	}

	private static String quote(String value) {
		return "\"" + value.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
	}
}
