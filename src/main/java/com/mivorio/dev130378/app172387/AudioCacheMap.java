package com.mivorio.dev130378.app172387;

import android.net.Uri;
import android.os.Environment;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The audio cache's records, keyed by track URI, with the files in the cache directory. It is
 * saved to and read from a file of the app's own by AudioCacheSaver, AudioCacheLoader and
 * AudioCacheUpdater.
 */
public class AudioCacheMap
{
	public interface DeleteListener
	{
		void onDeleteResult(String key, String path, boolean deleted);
	}

	public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

	DeleteListener deleteListener;
	ItemStatusListener statusListener;

	private final Map<String, CacheItem> items = new ConcurrentHashMap<String, CacheItem>();

	public AudioCacheMap(DeleteListener deleteListener)
	{
		this.deleteListener = deleteListener;
	}

	private CacheItem obtain(String key)
	{
		CacheItem item = items.get(key);
		if (item == null)
		{
			item = new CacheItem();
			items.put(key, item);
		}
		return item;
	}

	public void setStatus(String key, CacheItem.CacheState state)
	{
		CacheItem item = obtain(key);
		if (item.state != state)
		{
			item.state = state;
			if (statusListener != null)
			{
				statusListener.onItemStatusChanged(key, state);
			}
		}
	}

	public CacheItem.CacheState getStatus(String key)
	{
		return getItem(key).state;
	}

	public void setProgress(String key, int amount)
	{
		obtain(key).progress = amount;
	}

	public void setDownloaded(String key, boolean downloaded)
	{
		obtain(key).pinned = downloaded;
	}

	public CacheItem getItem(String key)
	{
		CacheItem item = key != null ? items.get(key) : null;
		return item != null ? item : CacheItem.empty();
	}

	public boolean isTracked(String key)
	{
		return key != null && items.containsKey(key);
	}

	/**
	 * The track's file has been downloaded and is kept.
	 */
	public boolean isInCache(String key)
	{
		return isTracked(key) && items.get(key).pinned;
	}

	/**
	 * The full path of a track's file; a key the map does not track is taken as a file name in the
	 * cache directory.
	 */
	public String getPath(String key)
	{
		String name = isTracked(key) ? items.get(key).fileName : key;
		return name != null && name.length() > 0 ? new File(getCacheDirectory(), name).getAbsolutePath() : "";
	}

	public void setPath(String key, String path)
	{
		obtain(key).fileName = new File(path).getName();
	}

	/**
	 * A path in the cache directory for the track's file, unique to its URI.
	 */
	public String generatePath(String fromUri)
	{
		String name = Uri.parse(fromUri).getLastPathSegment();
		if (name == null || name.length() == 0)
		{
			name = "track";
		}
		return new File(getCacheDirectory(), Integer.toHexString(fromUri.hashCode()) + "_" + name).getAbsolutePath();
	}

	/**
	 * The app's folder in the device's music folder, where saved tracks are kept.
	 */
	public String getCacheDirectory()
	{
		return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC), "com.mivorio.dev130378.app172387").getAbsolutePath();
	}

	/**
	 * Adds the other map's records of tracks that this one does not track.
	 */
	public void merge(AudioCacheMap other)
	{
		for (Map.Entry<String, CacheItem> entry : other.items.entrySet())
		{
			if (!items.containsKey(entry.getKey()))
			{
				items.put(entry.getKey(), entry.getValue());
			}
		}
	}

	void writeTo(File file) throws IOException
	{
		try
		{
			JSONObject json = new JSONObject();
			for (Map.Entry<String, CacheItem> entry : items.entrySet())
			{
				CacheItem item = entry.getValue();
				json.put(entry.getKey(), new JSONObject().put("state", item.state.name()).put("fileName", item.fileName)
						.put("pinned", item.pinned).put("progress", item.progress));
			}
			try (FileOutputStream out = new FileOutputStream(file))
			{
				out.write(json.toString().getBytes("UTF-8"));
			}
		}
		catch (JSONException e)
		{
			throw new IOException(e);
		}
	}

	/**
	 * @throws java.io.FileNotFoundException if there is no such file
	 */
	static AudioCacheMap readFrom(File file) throws IOException
	{
		byte[] bytes = new byte[(int) file.length()];
		try (DataInputStream in = new DataInputStream(new FileInputStream(file)))
		{
			in.readFully(bytes);
		}
		try
		{
			JSONObject json = new JSONObject(new String(bytes, "UTF-8"));
			AudioCacheMap map = new AudioCacheMap(null);
			for (Iterator<String> keys = json.keys(); keys.hasNext(); )
			{
				String key = keys.next();
				JSONObject o = json.getJSONObject(key);
				CacheItem item = new CacheItem();
				item.state = CacheItem.CacheState.valueOf(o.getString("state"));
				item.fileName = o.getString("fileName");
				item.pinned = o.getBoolean("pinned");
				item.progress = o.getInt("progress");
				map.items.put(key, item);
			}
			return map;
		}
		catch (JSONException | IllegalArgumentException e)
		{
			throw new IOException(e);
		}
	}
}
