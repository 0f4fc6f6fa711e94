package com.mivorio.dev130378.app172387.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;

/**
 * Stand-in for the app's outside servers (the RSS feeds, the stations' streams, files and status
 * pages), serving them on this machine at http://localhost:8089/. The app's URL resources point
 * here. Tests and AppStart start it in their own JVM; standalone:
 * java stubs/server/com/mivorio/dev130378/app172387/stubs/StubServer.java
 */
public final class StubServer
{
	public static final int PORT = 8089;
	private static final File ROOT = new File("stubs/server/files");
	private static HttpServer server;

	private StubServer()
	{}

	public static synchronized void start() throws IOException
	{
		if (server != null)
		{
			return;
		}
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), PORT), 0);
		server.createContext("/feeds/", StubServer::serveFile);
		server.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());
		server.start();
	}

	/** Serves a file under stubs/server/files by its path, or 404. */
	private static void serveFile(HttpExchange exchange) throws IOException
	{
		String path = exchange.getRequestURI().getPath();
		File file = new File(ROOT, path);
		if (path.contains("..") || !file.isFile())
		{
			send(exchange, 404, "text/plain", "Not found".getBytes("UTF-8"));
			return;
		}
		String type = path.endsWith(".xml") ? "application/rss+xml; charset=utf-8" : "application/octet-stream";
		send(exchange, 200, type, Files.readAllBytes(file.toPath()));
	}

	private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException
	{
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(code, body.length);
		try (OutputStream out = exchange.getResponseBody())
		{
			out.write(body);
		}
	}

	public static void main(String[] args) throws IOException
	{
		start();
		System.out.println("Stub server on http://localhost:" + PORT + "/");
	}
}
