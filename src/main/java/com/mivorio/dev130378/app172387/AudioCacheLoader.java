package com.mivorio.dev130378.app172387;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads a cache file of the app's own into a map, registers the map under the file's name and
 * reports LOADED, FILE_NOT_FOUND or ERROR, passing on the MERGE_AND_DELETE flag.
 */
public class AudioCacheLoader extends IntentService
{
	private static final String PREFIX = "com.mivorio.dev130378.app172387.";

	public AudioCacheLoader()
	{
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		String fileName = intent.getStringExtra(PREFIX + "extra.FILENAME");
		String result;
		try
		{
			AudioCacheService.registerMap(fileName, AudioCacheMap.readFrom(getFileStreamPath(fileName)));
			result = "LOADED";
		}
		catch (FileNotFoundException e)
		{
			result = "FILE_NOT_FOUND";
		}
		catch (IOException e)
		{
			result = "ERROR";
		}
		Intent report = new Intent(PREFIX + "AudioCacheLoader.broadcast." + result);
		report.addCategory(Intent.CATEGORY_DEFAULT);
		report.putExtra(PREFIX + "extra.FILENAME", fileName);
		report.putExtra(PREFIX + "extra.MERGE_AND_DELETE", intent.getBooleanExtra(PREFIX + "extra.MERGE_AND_DELETE", false));
		LocalBroadcastManager.getInstance(this).sendBroadcast(report);
	}
}
