package portal;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

/**
 * Stand-in for the web portal, which these machines can't reach: on 127.0.0.1 it answers
 * GET /phone.php/Base/showVersion with the current web version as plain text.
 */
public class PortalStub {

	private final HttpServer server;

	private PortalStub(HttpServer server) {
		this.server = server;
	}

	/** Starts serving the given version on the port (0 for a free one). */
	public static PortalStub start(int port, String version) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/phone.php/Base/showVersion", exchange -> {
			byte[] body = version.getBytes(StandardCharsets.UTF_8);
			exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
		return new PortalStub(server);
	}

	/** http://127.0.0.1:PORT, without a trailing slash. */
	public String baseUrl() {
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}
}
