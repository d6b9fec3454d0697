// Stand-in for the licence server (a service that can't run here): a small HTTP server on the
// loopback address that answers every activation request with a refusal,
// <validateResponse>0</validateResponse>, and keeps the codes it was asked about.
package com.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

public final class LicenceServer {

	public static final String PATH = "/validate";
	private static final byte[] REFUSAL =
			"<?xml version=\"1.0\" encoding=\"UTF-8\"?><validateResponse>0</validateResponse>".getBytes();

	private final HttpServer server;
	private final List<String> codes = new ArrayList<String>();

	private LicenceServer(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext(PATH, new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				String query = exchange.getRequestURI().getRawQuery();
				if (query != null) {
					for (String pair : query.split("&")) {
						if (pair.startsWith("code=")) {
							synchronized (codes) {
								codes.add(URLDecoder.decode(pair.substring(5), "UTF-8"));
							}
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

	/** Starts a server on the loopback address; port 0 takes any free port. */
	public static LicenceServer start(int port) throws IOException {
		return new LicenceServer(port);
	}

	/** The address to give the app as its licence server setting. */
	public String getUrl() {
		return "http://localhost:" + server.getAddress().getPort() + PATH;
	}

	/** The activation codes asked about so far, oldest first. */
	public List<String> getCodes() {
		synchronized (codes) {
			return new ArrayList<String>(codes);
		}
	}

	public void stop() {
		server.stop(0);
	}
}
