package com.mivorio.dev130378.app172387;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Sets a file track as the ringtone, notification sound or alarm sound: the track is copied into
 * the device's matching sounds folder (from its asset, its cached file or its URL), added to the
 * media store and made the default of that type. Reports RINGTONE_SET or ERROR.
 */
public class SetRingtoneService extends IntentService
{
	private static final String PREFIX = "com.mivorio.dev130378.app172387.SetRingtoneService.";

	public SetRingtoneService()
	{
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
		String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
		int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
		String result = "ERROR";
		if (item != null && !item.type.isLiveStream())
		{
			try
			{
				setSound(item, folder, type);
				result = "RINGTONE_SET";
			}
			catch (IOException | RuntimeException e)
			{
				e.printStackTrace();
			}
		}
		Intent report = new Intent(PREFIX + result);
		report.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(this).sendBroadcast(report);
	}

	private void setSound(AudioItem item, String folder, int type) throws IOException
	{
		String directory = type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
				: type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS : Environment.DIRECTORY_RINGTONES;
		File dir = Environment.getExternalStoragePublicDirectory(directory);
		dir.mkdirs();
		File file = new File(dir, Uri.parse(item.uri).getLastPathSegment());
		AudioCacheMap cache = AudioCacheService.findMap("audio_cache.dat");
		File cached = cache != null && cache.isInCache(item.uri) ? new File(cache.getPath(item.uri)) : null;
		if (item.isAsset())
		{
			copy(getAssets().openFd(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri).createInputStream(), file);
		}
		else if (cached != null && cached.exists())
		{
			copy(new FileInputStream(cached), file);
		}
		else
		{
			HttpDownloader.download(HttpDownloader.openConnection(item.uri, "audio/*", null, 30000, 60000), file, new HttpDownloader.ProgressListener()
			{
				@Override
				public int getProgressInterval()
				{
					return Integer.MAX_VALUE;
				}

				@Override
				public void setTotalBytes(long totalBytes)
				{}

				@Override
				public boolean onProgress(long progressBytes)
				{
					return false;
				}
			});
		}
		ContentValues values = new ContentValues();
		values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
		values.put(MediaStore.MediaColumns.TITLE, item.title);
		values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/mpeg");
		values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
		values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
		values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
		Uri uri = getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
		RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
	}

	private static void copy(InputStream source, File file) throws IOException
	{
		try (InputStream in = source; OutputStream out = new FileOutputStream(file))
		{
			byte[] buffer = new byte[8192];
			int n;
			while ((n = in.read(buffer)) > 0)
			{
				out.write(buffer, 0, n);
			}
		}
	}
}
