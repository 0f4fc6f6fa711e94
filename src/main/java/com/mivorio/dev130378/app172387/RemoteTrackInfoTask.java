/*
 * Reads a remote file's tags in the background with MediaMetadataRetriever and passes the result
 * to the callback once the background work ends; any runtime failure gives null, which the
 * callback also receives.
 */
package com.mivorio.dev130378.app172387;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags of a remote file.
 */
public class RemoteTrackInfoTask extends TrackInfoTask<String, TrackInfo>
{
	private final TrackInfoCallback callback;

	public RemoteTrackInfoTask(TrackInfoCallback callback)
	{
		this.callback = callback;
	}

	@Override
	protected TrackInfo doInBackground(String... urls)
	{
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try
		{
			// Only the first URL is read, and the empty map sends no extra request headers.
			retriever.setDataSource(urls[0], new HashMap<String, String>());
			return AudioMetadataTask.readTags(retriever);
		}
		catch (RuntimeException e)
		{
			return null;
		}
		finally
		{
			try
			{
				retriever.release();
			}
			catch (IOException e)
			{
				// nothing left to free
			}
		}
	}

	@Override
	protected void onPostExecute(TrackInfo info)
	{
		callback.onTrackInfo(info);
	}
}
