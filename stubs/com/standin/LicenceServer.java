// Stand-in for the licence server (a service that can't run here): a small HTTP server on the
// loopback address that answers every activation request with a refusal,
// <validateResponse>0</validateResponse>, and logs each code it refuses.
package com.standin;

import android.util.Log;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;

public final class LicenceServer {

	public static final String TAG = "LicenceServer";
	public static final String PATH = "/validate";
	private static final byte[] REFUSAL =
			"<?xml version=\"1.0\" encoding=\"UTF-8\"?><validateResponse>0</validateResponse>".getBytes();

	private final HttpServer server;

	private LicenceServer(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext(PATH, new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				String query = exchange.getRequestURI().getRawQuery();
				if (query != null) {
					for (String pair : query.split("&")) {
						if (pair.startsWith("code=")) {
							Log.i(TAG, "refused code " + URLDecoder.decode(pair.substring(5), "UTF-8"));
						}
					}
				}
				exchange.getResponseHeaders().set("Content-Type", "text/xml");
				exchange.sendResponseHeaders(200, REFUSAL.length);
				OutputStream out = exchange.getResponseBody();
				out.write(REFUSAL);
				out.close();
			}
		});
		server.start();
	}

	/** Starts a server on the loopback address, on the port of the app's R.string.lic_server_url. */
	public static LicenceServer start(int port) throws IOException {
		return new LicenceServer(port);
	}

	public void stop() {
		server.stop(0);
	}
}
