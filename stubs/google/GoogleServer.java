/*
 * Starts the local stand-ins for Google's servers on 127.0.0.1: the OAuth 2.0 sign-in (SignIn)
 * and the Google Contacts GData feed (ContactsFeed), on one port (8480 by default).
 * Usage: google.GoogleServer <data-dir> [port] [default-account]
 */
package google;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;

public final class GoogleServer {

	public static void main(String[] args) throws Exception {
		File data = new File(args[0]);
		data.mkdirs();
		int port = args.length > 1 ? Integer.parseInt(args[1]) : 8480;
		SignIn signIn = new SignIn(data, args.length > 2 ? args[2] : null);
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/o/oauth2/", signIn);
		server.createContext("/token", signIn);
		server.createContext("/oauth2/", signIn);
		server.createContext("/m8/feeds/", new ContactsFeed(data, signIn));
		server.start();
		System.out.println("Google stand-in listening on 127.0.0.1:" + port + ", data in " + data.getAbsolutePath());
	}
}
