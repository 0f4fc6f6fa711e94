package com.mivorio.dev130378.app172387;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads the status page (7.html) of the Shoutcast server that a live stream comes from. A page
 * that can't be read (-1) or holds no status (-3) is reported with the stream's URL through
 * onError; the listener then gets the empty info.
 */
public class StreamInfoTask extends TrackInfoTask<String, ShoutcastInfo>
{
	public interface ResultListener
	{
		void onResult(ShoutcastInfo info);

		void onError(String url, int errorCode);
	}

	private final ResultListener listener;
	private String url;
	private int errorCode;

	public StreamInfoTask(ResultListener listener)
	{
		this.listener = listener;
	}

	@Override
	protected ShoutcastInfo doInBackground(String... urls)
	{
		url = urls[0];
		String page;
		try
		{
			URL stream = new URL(url);
			HttpURLConnection connection = (HttpURLConnection) new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html").openConnection();
			connection.setConnectTimeout(15000);
			connection.setReadTimeout(15000);
			// Shoutcast answers only browsers with the HTML page.
			connection.setRequestProperty("User-Agent", "Mozilla/5.0");
			try (InputStream in = connection.getInputStream())
			{
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				byte[] buffer = new byte[4096];
				int n;
				while ((n = in.read(buffer)) > 0)
				{
					bytes.write(buffer, 0, n);
				}
				page = bytes.toString("ISO-8859-1");
			}
			finally
			{
				connection.disconnect();
			}
		}
		catch (IOException | RuntimeException e)
		{
			errorCode = -1;
			return null;
		}
		ShoutcastInfo info = ShoutcastInfo.parse(page);
		if (info == null)
		{
			errorCode = -3;
		}
		return info;
	}

	@Override
	protected void onPostExecute(ShoutcastInfo info)
	{
		if (info == null)
		{
			listener.onError(url, errorCode);
			info = ShoutcastInfo.empty();
		}
		listener.onResult(info);
	}
}
