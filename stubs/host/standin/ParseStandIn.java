/*
 * Stand-in for the Parse backend and for the internet the app checks for, on this machine: it
 * stores each object that the Parse SDK posts and answers with a new objectId; any other request
 * (the app's internet check) gets a plain 200.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ParseStandIn {
	/** The body of each object posted, as the SDK sent it. */
	public final List<String> objects = new CopyOnWriteArrayList<String>();
	private HttpServer http;

	public ParseStandIn start(int port) throws IOException {
		http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		http.createContext("/1/classes/", e -> {
			objects.add(new String(e.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
			reply(e, 201, "{\"objectId\":\"obj" + objects.size() + "\",\"createdAt\":\"2026-01-01T00:00:00.000Z\"}");
		});
		http.createContext("/", e -> reply(e, 200, "<html><body>online</body></html>"));
		http.start();
		return this;
	}

	public void stop() {
		http.stop(0);
	}

	private static void reply(HttpExchange e, int status, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		e.getResponseHeaders().set("Content-Type", "application/json");
		e.sendResponseHeaders(status, bytes.length);
		OutputStream out = e.getResponseBody();
		out.write(bytes);
		out.close();
	}
}
