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
		try
		{
			server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), PORT), 0);
		}
		catch (java.net.BindException e)
		{
			// already serving on this machine, from another class loader or process
			return;
		}
		server.createContext("/feeds/", StubServer::serveFile);
		server.createContext("/audio/", StubServer::serveAudio);
		server.createContext("/stream/", StubServer::serveStream);
		server.createContext("/7.html", StubServer::serveStatus);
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

	/**
	 * An audio file listed in a files/audio/*.tsv list (path, title, artist, album, year): an ID3
	 * tag with its title, artist, album and year, then a few seconds of silent MP3 frames, sent at
	 * about 160 KB/s.
	 */
	private static void serveAudio(HttpExchange exchange) throws IOException
	{
		String[] track = findTrack(exchange.getRequestURI().getPath().substring("/audio/".length()));
		if (track == null)
		{
			send(exchange, 404, "text/plain", "Not found".getBytes("UTF-8"));
			return;
		}
		java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
		bytes.write(id3(track[1], track[2], track[3], track[4]));
		for (int i = 0; i < 200; i++)
		{
			bytes.write(SILENT_FRAME);
		}
		exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
		exchange.sendResponseHeaders(200, bytes.size());
		try (OutputStream out = exchange.getResponseBody())
		{
			byte[] body = bytes.toByteArray();
			for (int offset = 0; offset < body.length; offset += 8192)
			{
				out.write(body, offset, Math.min(8192, body.length - offset));
				out.flush();
				sleep(50);
			}
		}
	}

	/**
	 * A live stream: the listed tracks' silent frames, one after the other, until the listener
	 * hangs up. The track being sent is the status page's song title.
	 */
	private static void serveStream(HttpExchange exchange) throws IOException
	{
		synchronized (StubServer.class)
		{
			listeners++;
			peakListeners = Math.max(peakListeners, listeners);
			listenerAddresses.add(exchange.getRemoteAddress().getAddress().getHostAddress());
		}
		exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
		exchange.sendResponseHeaders(200, 0);
		try (OutputStream out = exchange.getResponseBody())
		{
			java.util.List<String[]> tracks = readTracks();
			for (int t = 0; !tracks.isEmpty(); t = (t + 1) % tracks.size())
			{
				songTitle = tracks.get(t)[2] + " - " + tracks.get(t)[1];
				for (int i = 0; i < 200; i++)
				{
					out.write(SILENT_FRAME);
					sleep(26);
				}
			}
		}
		catch (IOException e)
		{
			// the listener hung up
		}
		finally
		{
			synchronized (StubServer.class)
			{
				listeners--;
			}
		}
	}

	/**
	 * Shoutcast's status page: current listeners, status, peak, max, unique listeners, bitrate and
	 * song title.
	 */
	private static void serveStatus(HttpExchange exchange) throws IOException
	{
		String status;
		synchronized (StubServer.class)
		{
			status = listeners + ",1," + peakListeners + "," + MAX_LISTENERS + "," + listenerAddresses.size() + ",128," + songTitle;
		}
		send(exchange, 200, "text/html", ("<html><body>" + status + "</body></html>").getBytes("ISO-8859-1"));
	}

	private static java.util.List<String[]> readTracks() throws IOException
	{
		java.util.List<String[]> tracks = new java.util.ArrayList<>();
		File[] lists = new File(ROOT, "audio").listFiles((dir, name) -> name.endsWith(".tsv"));
		java.util.Arrays.sort(lists);
		for (File list : lists)
		{
			for (String line : Files.readAllLines(list.toPath()))
			{
				String[] fields = line.split("\t");
				if (!line.startsWith("#") && fields.length == 5)
				{
					tracks.add(fields);
				}
			}
		}
		return tracks;
	}

	private static String[] findTrack(String path) throws IOException
	{
		for (String[] track : readTracks())
		{
			if (track[0].equals(path))
			{
				return track;
			}
		}
		return null;
	}

	/** An ID3v2.3 tag with the four text frames. */
	private static byte[] id3(String title, String artist, String album, String year) throws IOException
	{
		java.io.ByteArrayOutputStream frames = new java.io.ByteArrayOutputStream();
		String[][] fields = { { "TIT2", title }, { "TPE1", artist }, { "TALB", album }, { "TYER", year } };
		for (String[] field : fields)
		{
			byte[] text = field[1].getBytes("ISO-8859-1");
			frames.write(field[0].getBytes("ISO-8859-1"));
			frames.write(java.nio.ByteBuffer.allocate(4).putInt(text.length + 1).array());
			frames.write(new byte[] { 0, 0, 0 });
			frames.write(text);
		}
		int size = frames.size();
		java.io.ByteArrayOutputStream tag = new java.io.ByteArrayOutputStream();
		tag.write(new byte[] { 'I', 'D', '3', 3, 0, 0, (byte) (size >> 21 & 0x7F), (byte) (size >> 14 & 0x7F), (byte) (size >> 7 & 0x7F), (byte) (size & 0x7F) });
		frames.writeTo(tag);
		return tag.toByteArray();
	}

	/** One MPEG-1 Layer III frame, 128 kbit/s at 44.1 kHz, of silence. */
	private static final byte[] SILENT_FRAME = new byte[417];
	static
	{
		SILENT_FRAME[0] = (byte) 0xFF;
		SILENT_FRAME[1] = (byte) 0xFB;
		SILENT_FRAME[2] = (byte) 0x90;
	}

	private static final int MAX_LISTENERS = 100;
	private static int listeners;
	private static int peakListeners;
	private static final java.util.Set<String> listenerAddresses = new java.util.HashSet<>();
	private static volatile String songTitle = "";

	private static void sleep(long millis)
	{
		try
		{
			Thread.sleep(millis);
		}
		catch (InterruptedException e)
		{
			Thread.currentThread().interrupt();
		}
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
