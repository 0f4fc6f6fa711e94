/*
 * Reads the track, its asset folder and the sound type from extras named with PREFIX, then builds
 * the media store row for the track. On Android Q and later the row is inserted first and the
 * audio is streamed into it; before Q the file is first copied into the public sounds folder and
 * the row points at its path. The new row's URI becomes the default of that type, and a local
 * broadcast reports the outcome in every case.
 */
package com.mivorio.dev130378.app172387;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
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
 * Sets a file track as the ringtone, notification sound or alarm sound: the track (its cached
 * file, its asset or its download) is added to the media store in the device's matching sounds
 * folder and made the default of that type. Reports RINGTONE_SET or ERROR.
 */
public class SetRingtoneService extends IntentService
{
	/**
	 * Extras and the reported actions share this prefix, e.g. PREFIX + "RINGTONE_SET".
	 */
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
		// A missing type extra means ringtone.
		int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
		String result = "ERROR";
		// Live streams and a missing item are not set; they are reported as ERROR.
		if (item != null && !item.type.isLiveStream())
		{
			try
			{
				setSound(item, folder, type);
				result = "RINGTONE_SET";
			}
			catch (IOException | RuntimeException e)
			{
				// Any I/O or runtime failure leaves the result at ERROR; the broadcast below is
				// still sent.
				e.printStackTrace();
			}
		}
		// The action is PREFIX + "RINGTONE_SET" or PREFIX + "ERROR"; LocalBroadcastManager
		// delivers it only to receivers in this process.
		Intent report = new Intent(PREFIX + result);
		report.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(this).sendBroadcast(report);
	}

	private void setSound(AudioItem item, String folder, int type) throws IOException
	{
		// Any type other than alarm or notification, ringtone included, goes to the ringtones
		// folder.
		String directory = type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
				: type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS : Environment.DIRECTORY_RINGTONES;
		String name = Uri.parse(item.uri).getLastPathSegment();
		File track = getTrackFile(item, folder, name);
		ContentValues values = new ContentValues();
		values.put(MediaStore.MediaColumns.TITLE, item.title);
		values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/mpeg");
		// For the three known types exactly one of these flags is true.
		values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
		values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
		values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
		Uri uri;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
		{
			// Media files are added through the media store, which keeps them in its own folders.
			values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
			values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
			// The row is created before its content exists; openOutputStream then fills it through
			// the resolver.
			uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
			try (InputStream in = new FileInputStream(track))
			{
				// copy closes the output stream; the try block closes the input again, which is
				// harmless.
				copy(in, getContentResolver().openOutputStream(uri));
			}
		}
		else
		{
			File dir = Environment.getExternalStoragePublicDirectory(directory);
			// The result of mkdirs is not checked, so a folder that already exists is no problem.
			dir.mkdirs();
			File file = new File(dir, name);
			try (InputStream in = new FileInputStream(track))
			{
				copy(in, new FileOutputStream(file));
			}
			// The row must point at a file that already holds the audio, so the copy comes before
			// the insert.
			values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
			uri = getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
		}
		RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
	}

	/**
	 * The track's audio in a local file: its cached file, or a copy of its asset or its download
	 * in the app's cache folder.
	 */
	private File getTrackFile(AudioItem item, String folder, String name) throws IOException
	{
		// Looks up the cache map by the same file name that the cache tests use for it; the result
		// may be null.
		AudioCacheMap cache = AudioCacheService.findMap("audio_cache.dat");
		// The cached file is used only when the map lists the track and the file is still on disk;
		// otherwise the audio is fetched again.
		if (cache != null && cache.isInCache(item.uri) && new File(cache.getPath(item.uri)).exists())
		{
			return new File(cache.getPath(item.uri));
		}
		// FileOutputStream overwrites an earlier copy with the same name.
		File file = new File(getCacheDir(), name);
		if (item.isAsset())
		{
			// With a folder, e.g. "tracks", and the uri "a.mp3", the asset opened is
			// "tracks/a.mp3"; with a null or empty folder it is "a.mp3".
			try (InputStream in = getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri))
			{
				copy(in, new FileOutputStream(file));
			}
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
		return file;
	}

	/**
	 * Both streams are closed when the copy ends or fails, so callers pass freshly opened streams
	 * and don't use them afterwards.
	 */
	private static void copy(InputStream source, OutputStream target) throws IOException
	{
		try (InputStream in = source; OutputStream out = target)
		{
			byte[] buffer = new byte[8192];
			int n;
			// read returns -1 at the end of the stream, which ends the loop.
			while ((n = in.read(buffer)) > 0)
			{
				out.write(buffer, 0, n);
			}
		}
	}
}
