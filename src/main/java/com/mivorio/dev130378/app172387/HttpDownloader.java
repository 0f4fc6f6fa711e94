package com.mivorio.dev130378.app172387;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.Map;

/**
 * Downloads a URL to a file over HTTP, reporting progress to a listener that can cancel.
 */
public final class HttpDownloader
{
	public interface ProgressListener
	{
		/** How many bytes between two progress reports. */
		int getProgressInterval();

		void setTotalBytes(long totalBytes);

		/** @return true to cancel the download */
		boolean onProgress(long progressBytes);
	}

	private HttpDownloader()
	{}

	/**
	 * Opens a GET connection accepting the given content types, with any extra request headers.
	 */
	public static HttpURLConnection openConnection(String url, String accept, Map<String, String> headers, int connectTimeoutMillis, int readTimeoutMillis) throws IOException
	{
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		connection.setConnectTimeout(connectTimeoutMillis);
		connection.setReadTimeout(readTimeoutMillis);
		if (accept != null)
		{
			connection.setRequestProperty("Accept", accept);
		}
		if (headers != null)
		{
			for (Map.Entry<String, String> header : headers.entrySet())
			{
				connection.setRequestProperty(header.getKey(), header.getValue());
			}
		}
		return connection;
	}

	/**
	 * True if the response's content type starts with one of the given types.
	 */
	public static boolean hasUnacceptableContentType(HttpURLConnection connection, Collection<String> mimeTypes) throws IOException
	{
		String type = connection.getContentType();
		if (type != null)
		{
			for (String mimeType : mimeTypes)
			{
				if (type.toLowerCase().startsWith(mimeType))
				{
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Writes the response body to the destination. A cancelled download leaves no file.
	 * @return false if the listener cancelled it
	 * @throws IOException on a failed request or write; no file is left
	 */
	public static boolean download(HttpURLConnection connection, File destination, ProgressListener listener) throws IOException
	{
		boolean complete = false;
		try
		{
			int code = connection.getResponseCode();
			if (code / 100 != 2)
			{
				throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
			}
			listener.setTotalBytes(connection.getContentLength());
			try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(destination))
			{
				byte[] buffer = new byte[8192];
				long total = 0;
				long nextReport = 0;
				int n;
				while ((n = in.read(buffer)) > 0)
				{
					out.write(buffer, 0, n);
					total += n;
					if (total >= nextReport)
					{
						if (listener.onProgress(total))
						{
							return false;
						}
						nextReport = total + listener.getProgressInterval();
					}
				}
			}
			complete = true;
			return true;
		}
		finally
		{
			connection.disconnect();
			if (!complete)
			{
				destination.delete();
			}
		}
	}
}
