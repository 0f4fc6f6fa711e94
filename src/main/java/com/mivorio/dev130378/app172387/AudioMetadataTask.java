/*
 * In the background step, the first descriptor's byte range goes to a MediaMetadataRetriever and
 * title, artist, album and year are read from it. onPostExecute then passes the TrackInfo, or null
 * if the retriever rejected the data, to the callback.
 */
package com.mivorio.dev130378.app172387;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of an asset file.
 */
public class AudioMetadataTask extends TrackInfoTask<AssetFileDescriptor, TrackInfo>
{
	private final TrackInfoCallback callback;

	public AudioMetadataTask(TrackInfoCallback callback)
	{
		this.callback = callback;
	}

	@Override
	protected TrackInfo doInBackground(AssetFileDescriptor... files)
	{
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try
		{
			// Offset and length are passed because an asset descriptor can cover only part of a
			// larger file; only files[0] is read.
			retriever.setDataSource(files[0].getFileDescriptor(), files[0].getStartOffset(), files[0].getLength());
			return readTags(retriever);
		}
		catch (RuntimeException e)
		{
			// The callback gets null in this case, so it has to handle a missing result.
			return null;
		}
		finally
		{
			try
			{
				// Runs whether or not reading succeeded, so the retriever is freed on both paths.
				retriever.release();
			}
			catch (IOException e)
			{
				// nothing left to free
			}
		}
	}

	/**
	 * extractMetadata returns null for a tag the file lacks, so any of the four fields can be
	 * null.
	 */
	static TrackInfo readTags(MediaMetadataRetriever retriever)
	{
		TrackInfo info = new TrackInfo();
		info.title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
		info.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
		info.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
		info.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
		return info;
	}

	@Override
	protected void onPostExecute(TrackInfo info)
	{
		callback.onTrackInfo(info);
	}
}
