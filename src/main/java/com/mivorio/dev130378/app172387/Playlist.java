package com.mivorio.dev130378.app172387;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * A station's list of tracks with its current track and its order of play. Built by
 * PlaylistExpander from the station's track arrays, saved and read by PlaylistLoader, and shared
 * with AudioService, which plays it.
 */
public class Playlist extends PlaylistDetails
{
	public enum ShuffleMode
	{
		SEQUENTIAL, SHUFFLE
	}

	public enum RepeatMode
	{
		OFF, ONE_TRACK, ALL_TRACKS
	}

	public enum PlaylistSource
	{
		AUTOMATIC, SAVED
	}

	/**
	 * MANUAL is a user's request for the next track; TRACK_COMPLETED follows the end of a track,
	 * and only then does ONE_TRACK repeat it.
	 */
	public enum AdvanceReason
	{
		MANUAL, TRACK_COMPLETED
	}

	private static Random random;

	/** The owner screen's class name. */
	public String id;
	/** The asset folder of the asset tracks: the part of the title before its last '/'. */
	public String folder;
	public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
	public RepeatMode repeatMode = RepeatMode.OFF;
	public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;

	private final List<AudioItem> items = new ArrayList<AudioItem>();
	private List<Integer> shuffleOrder;

	Playlist()
	{}

	/**
	 * True when the station's resources hold tracks: the playlist is then expanded, saved and
	 * loaded by the station's playlist manager.
	 */
	public static boolean isExpandable(Context context, int trackTypesResId, int trackFilesResId)
	{
		Resources resources = context.getResources();
		String[] files = resources.getStringArray(trackFilesResId);
		return files.length > 0 && resources.getStringArray(trackTypesResId).length == files.length;
	}

	/**
	 * Makes sure the generator for shuffled orders exists before playlists are compared and
	 * handed on.
	 */
	public static synchronized void ensureInitialized()
	{
		if (random == null)
		{
			random = new Random();
		}
	}

	public int size()
	{
		return items.size();
	}

	public AudioItem getItem(int index)
	{
		return isValidIndex(index) ? items.get(index) : null;
	}

	public boolean isValidIndex(int index)
	{
		return index >= 0 && index < items.size();
	}

	public int getCurrentIndex()
	{
		return currentIndex;
	}

	public void setCurrentIndex(int index)
	{
		currentIndex = index;
	}

	/**
	 * True for the track this playlist is on, which is the one the service plays when it plays
	 * this playlist.
	 */
	public boolean isCurrentIndex(int index)
	{
		return isValidIndex(index) && index == currentIndex;
	}

	public AudioItem getCurrentItem()
	{
		return getItem(currentIndex);
	}

	public int indexOf(AudioItem item)
	{
		for (int i = 0; i < items.size(); i++)
		{
			if (AudioItem.areSame(items.get(i), item))
			{
				return i;
			}
		}
		return -1;
	}

	public int indexOfUri(String uri)
	{
		for (int i = 0; i < items.size(); i++)
		{
			if (uri != null && uri.equals(items.get(i).uri))
			{
				return i;
			}
		}
		return -1;
	}

	/**
	 * The URI of the track at index, which is its key in the audio cache; null if out of range.
	 */
	public String getUri(int index)
	{
		AudioItem item = getItem(index);
		return item != null ? item.uri : null;
	}

	/**
	 * The same playlist: the same owner and title, though possibly another instance.
	 */
	public boolean isSameAs(Playlist other)
	{
		return other != null && equal(id, other.id) && equal(title, other.title);
	}

	/**
	 * True only for this very instance.
	 */
	public boolean matches(Object other)
	{
		return this == other;
	}

	private static boolean equal(String a, String b)
	{
		return a == null ? b == null : a.equals(b);
	}

	/**
	 * Moves to the next track in the order of play. ONE_TRACK repeats the current track when it
	 * completes; at the end, ALL_TRACKS starts over and otherwise the playlist stays put.
	 * @return true if there is a track to play
	 */
	public boolean advance(AdvanceReason reason)
	{
		if (items.isEmpty())
		{
			return false;
		}
		if (repeatMode == RepeatMode.ONE_TRACK && reason != AdvanceReason.MANUAL && isValidIndex(currentIndex))
		{
			return true;
		}
		List<Integer> order = getOrder();
		int position = order.indexOf(currentIndex) + 1;
		if (position >= order.size())
		{
			if (repeatMode != RepeatMode.ALL_TRACKS)
			{
				return false;
			}
			if (shuffleMode == ShuffleMode.SHUFFLE)
			{
				shuffleOrder = null;
				order = getOrder();
			}
			position = 0;
		}
		currentIndex = order.get(position);
		return true;
	}

	/**
	 * Moves to the previous track in the order of play; before the first, ALL_TRACKS goes to the
	 * last one and otherwise the playlist stays put.
	 * @return true if the current track changed
	 */
	public boolean previous()
	{
		List<Integer> order = getOrder();
		int position = order.indexOf(currentIndex) - 1;
		if (position < 0)
		{
			if (repeatMode != RepeatMode.ALL_TRACKS || order.isEmpty())
			{
				return false;
			}
			position = order.size() - 1;
		}
		currentIndex = order.get(position);
		return true;
	}

	/**
	 * The order of play: the list's own order, or a shuffled one kept until the list changes size.
	 */
	private List<Integer> getOrder()
	{
		List<Integer> order = new ArrayList<Integer>();
		for (int i = 0; i < items.size(); i++)
		{
			order.add(i);
		}
		if (shuffleMode != ShuffleMode.SHUFFLE)
		{
			return order;
		}
		if (shuffleOrder == null || shuffleOrder.size() != items.size())
		{
			ensureInitialized();
			Collections.shuffle(order, random);
			shuffleOrder = order;
		}
		return shuffleOrder;
	}

	/**
	 * Builds a Playlist from a station's track arrays. Stations give their context, a path
	 * ("folder/name") and their class name as id; a playlist manager gives the id and title of
	 * the playlist it expands.
	 */
	public static class PlaylistExpander extends PlaylistDetails
	{
		public String id;
		public String path;
		public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
		public RepeatMode repeatMode = RepeatMode.OFF;

		private final List<AudioItem> items = new ArrayList<AudioItem>();
		private volatile boolean running;
		private volatile boolean cancelled;

		public PlaylistExpander(Context context)
		{}

		public PlaylistExpander(String id, String title)
		{
			this.id = id;
			this.title = title;
		}

		public PlaylistExpander fromResources(Context context, int filesResId, int titlesResId, int descriptionsResId, int trackTypesResId)
		{
			Resources r = context.getResources();
			return expand(r.getStringArray(filesResId), r.getStringArray(titlesResId), r.getStringArray(descriptionsResId), r.getStringArray(trackTypesResId));
		}

		/**
		 * Adds one track per file; a missing title or description is left empty.
		 */
		public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] trackTypes)
		{
			running = true;
			for (int i = 0; i < files.length && !cancelled; i++)
			{
				items.add(new AudioItem(files[i], i < titles.length ? titles[i] : "", i < descriptions.length ? descriptions[i] : "",
						AudioItem.TrackType.fromName(i < trackTypes.length ? trackTypes[i] : null)));
			}
			running = false;
			return this;
		}

		public Playlist build()
		{
			Playlist playlist = new Playlist();
			playlist.copyDetails(this);
			playlist.id = id;
			if (path != null)
			{
				playlist.title = path;
			}
			playlist.folder = folderOf(playlist.title);
			playlist.shuffleMode = shuffleMode;
			playlist.repeatMode = repeatMode;
			playlist.items.addAll(items);
			return playlist;
		}

		public void cancel()
		{
			cancelled = true;
		}

		public boolean isCancelled()
		{
			return cancelled;
		}

		public boolean isRunning()
		{
			return running;
		}

		/**
		 * An expander holds no queue of work, so nothing is ever waiting.
		 */
		public boolean isPending()
		{
			return false;
		}
	}

	static String folderOf(String title)
	{
		int slash = title != null ? title.lastIndexOf('/') : -1;
		return slash > 0 ? title.substring(0, slash) : "";
	}

	/**
	 * Saves a playlist to, and reads one from, a file in the app's private files.
	 */
	public static class PlaylistLoader
	{
		public enum LoadState
		{
			PENDING, RUNNING, DONE, FAILED, CANCELLED
		}

		public volatile LoadState state = LoadState.PENDING;
		/** The time the opened file was last written, in milliseconds. */
		public long timestamp;

		private Playlist playlist;
		private JSONObject json;

		public PlaylistLoader()
		{}

		public PlaylistLoader(Playlist playlist)
		{
			this.playlist = playlist;
		}

		/**
		 * Reads the file and its time.
		 * @throws FileNotFoundException if there is no such file
		 */
		public void load(Context context, String filename) throws IOException
		{
			state = LoadState.RUNNING;
			File file = context.getFileStreamPath(filename);
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			try (FileInputStream in = new FileInputStream(file))
			{
				byte[] buffer = new byte[8192];
				int n;
				while ((n = in.read(buffer)) > 0 && state != LoadState.CANCELLED)
				{
					bytes.write(buffer, 0, n);
				}
			}
			if (state == LoadState.CANCELLED)
			{
				return;
			}
			timestamp = file.lastModified();
			try
			{
				json = new JSONObject(bytes.toString("UTF-8"));
				state = LoadState.DONE;
			}
			catch (JSONException e)
			{
				state = LoadState.FAILED;
				throw new IOException(e);
			}
		}

		/**
		 * The playlist held by the file that load read.
		 */
		public Playlist createPlaylist(Context context) throws IOException
		{
			try
			{
				Playlist result = new Playlist();
				JSONObject details = json.getJSONObject("details");
				for (Field field : PlaylistDetails.class.getDeclaredFields())
				{
					if (details.has(field.getName()))
					{
						Object value = details.get(field.getName());
						field.set(result, field.getType() == PlaylistSource.class ? PlaylistSource.valueOf((String) value) : value);
					}
				}
				result.id = json.optString("id", null);
				result.folder = json.getString("folder");
				result.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
				result.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
				JSONArray array = json.getJSONArray("items");
				for (int i = 0; i < array.length(); i++)
				{
					JSONObject o = array.getJSONObject(i);
					AudioItem item = new AudioItem(o.getString("uri"), o.getString("title"), o.getString("description"), AudioItem.TrackType.valueOf(o.getString("type")));
					item.album = o.optString("album", null);
					item.artist = o.optString("artist", null);
					item.year = o.optString("year", null);
					item.detail = o.optString("detail", null);
					result.items.add(item);
				}
				return result;
			}
			catch (JSONException | IllegalAccessException | IllegalArgumentException e)
			{
				state = LoadState.FAILED;
				throw new IOException(e);
			}
		}

		public void save(Context context, String filename) throws IOException
		{
			state = LoadState.RUNNING;
			try
			{
				JSONObject details = new JSONObject();
				for (Field field : PlaylistDetails.class.getDeclaredFields())
				{
					Object value = field.get(playlist);
					details.putOpt(field.getName(), value instanceof Enum ? ((Enum<?>) value).name() : value);
				}
				JSONArray array = new JSONArray();
				for (AudioItem item : playlist.items)
				{
					array.put(new JSONObject().put("uri", item.uri).put("title", item.title).put("description", item.description)
							.put("type", item.type.name()).putOpt("album", item.album).putOpt("artist", item.artist)
							.putOpt("year", item.year).putOpt("detail", item.detail));
				}
				JSONObject out = new JSONObject().putOpt("id", playlist.id).put("folder", playlist.folder).put("details", details)
						.put("shuffleMode", playlist.shuffleMode.name()).put("repeatMode", playlist.repeatMode.name()).put("items", array);
				try (FileOutputStream stream = context.openFileOutput(filename, Context.MODE_PRIVATE))
				{
					stream.write(out.toString().getBytes("UTF-8"));
				}
				state = LoadState.DONE;
			}
			catch (JSONException | IllegalAccessException e)
			{
				state = LoadState.FAILED;
				throw new IOException(e);
			}
		}

		public boolean isCancelled()
		{
			return state == LoadState.CANCELLED;
		}

		public boolean hasFailed()
		{
			return state == LoadState.FAILED;
		}

		public boolean isRunning()
		{
			return state == LoadState.RUNNING;
		}

		public boolean isPending()
		{
			return state == LoadState.PENDING;
		}
	}
}
