/*
 * Small replacement for the content-audit server, which can't be had here. POST /audit/query
 * with the form fields app_id, id and type is answered with
 * {"status":0,"message":"success","data":{"status":S}}, where S is the value of type.id in the
 * list file (a properties file), and reject when the list has none. It listens on 127.0.0.1.
 * Alone: java tv.pelbevex.auditserver.AuditServer <port> <list file>
 */
package tv.pelbevex.auditserver;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

public class AuditServer {

	/** Starts the server on the loopback port given, or on a free one for 0. */
	public static HttpServer start(int port, final File list) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/audit/query", exchange -> {
			byte[] reply;
			int code = 200;
			if (!"POST".equals(exchange.getRequestMethod())) {
				code = 405;
				reply = new byte[0];
			} else {
				Map<String, String> form = new HashMap<String, String>();
				String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
				for (String pair : body.split("&")) {
					String[] kv = pair.split("=", 2);
					form.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
				}
				Properties statuses = new Properties();
				try (InputStream in = new FileInputStream(list)) {
					statuses.load(in);
				}
				String status = statuses.getProperty(form.get("type") + "." + form.get("id"), "reject");
				reply = ("{\"status\":0,\"message\":\"success\",\"data\":{\"status\":\""
						+ status.replace("\\", "\\\\").replace("\"", "\\\"") + "\"}}")
						.getBytes(StandardCharsets.UTF_8);
			}
			exchange.getResponseHeaders().set("Content-Type", "application/json");
			exchange.sendResponseHeaders(code, reply.length == 0 ? -1 : reply.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(reply);
			}
		});
		server.start();
		return server;
	}

	public static void main(String[] args) throws IOException {
		HttpServer server = start(Integer.parseInt(args[0]), new File(args[1]));
		System.out.println("audit server on http://127.0.0.1:" + server.getAddress().getPort());
	}
}
