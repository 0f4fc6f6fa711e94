/*
 * Runs as a foreground IntentService, so requests are handled one at a time on its worker thread.
 * The map is looked up in AudioCacheService by the FILENAME extra and written over the app-private
 * file of the same name. Every request, whatever its outcome, ends in one local broadcast carrying
 * that FILENAME, so listeners can match the report to their request.
 */
package com.mivorio.dev130378.app172387;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the cache map registered under a file name to that file of the app's own, and reports
 * SAVED, CANCELLED (no map to save) or ERROR.
 */
public class AudioCacheSaver extends IntentService
{
	private static final String PREFIX = "com.mivorio.dev130378.app172387.";

	public AudioCacheSaver()
	{
		super("AudioCacheSaver");
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		// Started in onCreate so that the service stays in the foreground for its whole life; the
		// notification is ongoing and uses the "audio_cache" channel.
		startForeground(R.id.audio_cache_saver_notification, new NotificationCompat.Builder(this, "audio_cache")
				.setSmallIcon(android.R.drawable.stat_sys_download).setOngoing(true).build());
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		String fileName = intent.getStringExtra(PREFIX + "extra.FILENAME");
		AudioCacheMap map = AudioCacheService.findMap(fileName);
		// Stays CANCELLED when no map is registered under the name; nothing is written then, and
		// any existing file is left as it was.
		String result = "CANCELLED";
		if (map != null)
		{
			try
			{
				map.writeTo(getFileStreamPath(fileName));
				result = "SAVED";
			}
			catch (IOException e)
			{
				result = "ERROR";
			}
		}
		Intent report = new Intent(PREFIX + "AudioCacheSaver.broadcast." + result);
		report.addCategory(Intent.CATEGORY_DEFAULT);
		report.putExtra(PREFIX + "extra.FILENAME", fileName);
		LocalBroadcastManager.getInstance(this).sendBroadcast(report);
	}
}
