/*
 * Only the SET_DOWNLOADED action changes anything. It takes the map registered under the file
 * name; failing that, it reads the file; failing that, it starts an empty map when the file is
 * missing. It then records the key's track as downloaded at the given path and writes the whole
 * map back to the file. Any other action, and any read or write failure, ends as ERROR.
 */
package com.mivorio.dev130378.app172387;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download in a cache file that is not the current one (SET_DOWNLOADED with
 * AUDIO_CACHE_FILENAME, KEY and PATH), and reports SAVED with the request's extras, or ERROR.
 */
public class AudioCacheUpdater extends IntentService
{
	private static final String PREFIX = "com.mivorio.dev130378.app172387.";

	public AudioCacheUpdater()
	{
		super("AudioCacheUpdater");
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		startForeground(R.id.audio_cache_updater_notification, new NotificationCompat.Builder(this, "audio_cache")
				.setSmallIcon(android.R.drawable.stat_sys_download).setOngoing(true).build());
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		String fileName = intent.getStringExtra(PREFIX + "extra.AUDIO_CACHE_FILENAME");
		String key = intent.getStringExtra(PREFIX + "extra.KEY");
		String path = intent.getStringExtra(PREFIX + "extra.PATH");
		String result = "ERROR";
		if ((PREFIX + "AudioCacheUpdater.action.SET_DOWNLOADED").equals(intent.getAction()))
		{
			File file = getFileStreamPath(fileName);
			try
			{
				// The map held in memory is preferred, so that its unsaved records are part of
				// what gets written; the file is read only when no map is registered.
				AudioCacheMap map = AudioCacheService.findMap(fileName);
				if (map == null)
				{
					try
					{
						map = AudioCacheMap.readFrom(file);
					}
					catch (FileNotFoundException e)
					{
						// A missing file starts a new map instead of failing; any other read
						// failure, such as unparsable JSON, reaches the outer catch and reports
						// ERROR.
						map = new AudioCacheMap(null);
					}
				}
				// setPath keeps only the file name, so the record resolves inside the cache
				// directory. Path and pinned flag are set before setStatus, so a status listener
				// called there already sees them.
				map.setPath(key, path);
				map.setDownloaded(key, true);
				map.setStatus(key, CacheItem.CacheState.DOWNLOADED);
				map.writeTo(file);
				result = "SAVED";
			}
			catch (IOException e)
			{
				// reported as ERROR
			}
		}
		Intent report = new Intent(PREFIX + "AudioCacheUpdater.broadcast." + result);
		report.addCategory(Intent.CATEGORY_DEFAULT);
		// Copies every extra of the request, so receivers get back the file name, key and path
		// they sent.
		report.putExtras(intent);
		LocalBroadcastManager.getInstance(this).sendBroadcast(report);
	}
}
