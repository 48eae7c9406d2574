// Stand-in for the maker's licence server, which cannot be had. It ALWAYS REFUSES: every request,
// activation or server time alike, is answered "WRONG", so no product key ever activates and no
// server time is given. It listens on 127.0.0.1:8491 (or the port given as the first argument);
// the program finds it through -Dawesync.licenseUrl=http://127.0.0.1:8491/ (see LicenseManager).
package maker;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import com.sun.net.httpserver.HttpServer;

public final class LicenseServerStandIn {

	public static HttpServer start(int port) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", exchange -> {
			byte[] body = "WRONG\n".getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
		return server;
	}

	public static void main(String[] args) throws IOException {
		start(args.length > 0 ? Integer.parseInt(args[0]) : 8491);
	}
}
