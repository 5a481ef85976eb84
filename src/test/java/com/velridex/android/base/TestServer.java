/*
 * Starts a JDK HttpServer that sends every path to one handler, and builds addresses pointing at
 * it. Tests start it in setup, derive URLs with host or url, and answer exchanges through reply.
 */
package com.velridex.android.base;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;

/**
 * An HTTP server on 127.0.0.1 with a free port, for the tests.
 */
public class TestServer {

	public static HttpServer start(HttpHandler handler) throws IOException {
		// Port 0 lets the system pick a free port, which host reads back later. A backlog of 0
		// takes the system default.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", handler);
		server.start();
		return server;
	}

	public static String host(HttpServer server) {
		return "127.0.0.1:" + server.getAddress().getPort();
	}

	public static String url(HttpServer server, String path) {
		return "http://" + host(server) + path;
	}

	public static void reply(HttpExchange exchange, int status, byte[] body) throws IOException {
		// For HttpServer, a length of 0 means a chunked body and -1 means no body, so an empty
		// body must map to -1.
		exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		exchange.getResponseBody().write(body);
		// Closing the exchange completes the response, so the client stops waiting for more.
		exchange.close();
	}
}
