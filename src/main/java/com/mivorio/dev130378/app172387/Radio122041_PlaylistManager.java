/*
 * Runs playlist work on the IntentService worker thread: LOAD reads a playlist file and checks how
 * old it is, EXPAND builds a new playlist from four string-array resources, and SAVE writes the
 * current playlist to a file. The latest playlist sits in a static field that other components
 * read and replace. Progress is kept in a status value that setStatus stores both in memory and in
 * SharedPreferences, so the static query methods can poll it without binding. Each result goes out
 * as a local broadcast. CANCEL is caught in onStartCommand on the main thread so it can flag work
 * already running on the worker.
 */
package com.mivorio.dev130378.app172387;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio122041_PlaylistManager extends IntentService
{
	/**
	 * SharedPreferences file that holds the persisted status, stored under PREF_STATUS as the enum
	 * constant's name.
	 */
	private static final String PREFS_NAME = "com.mivorio.dev130378.app172387.Radio122041.PlaylistManager";
	private static final String PREF_STATUS = "STATUS";

	public static final String ACTION_LOAD = "com.mivorio.dev130378.app172387.Radio122041.PlaylistManager.action.LOAD";
	public static final String ACTION_EXPAND = "com.mivorio.dev130378.app172387.Radio122041.PlaylistManager.action.EXPAND";
	public static final String ACTION_SAVE = "com.mivorio.dev130378.app172387.Radio122041.PlaylistManager.action.SAVE";
	public static final String ACTION_CANCEL = "com.mivorio.dev130378.app172387.Radio122041.PlaylistManager.action.CANCEL";

	public static final String EXTRA_FILENAME = "com.mivorio.dev130378.app172387.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_MAX_AGE = "com.mivorio.dev130378.app172387.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev130378.app172387.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev130378.app172387.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev130378.app172387.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev130378.app172387.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev130378.app172387.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev130378.app172387.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_STATUS = "com.mivorio.dev130378.app172387.PlaylistManager.extra.STATUS";

	public static final String BROADCAST_ERROR = "com.mivorio.dev130378.app172387.Radio122041.PlaylistManager.broadcast.ERROR";
	public static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev130378.app172387.Radio122041.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev130378.app172387.Radio122041.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev130378.app172387.Radio122041.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev130378.app172387.Radio122041.PlaylistManager.broadcast.PLAYLIST_SAVED";

	/**
	 * Static so the playlist outlives each service instance, which IntentService stops once its
	 * queue is empty; the LOAD and EXPAND handlers replace it on success.
	 */
	private static Playlist currentPlaylist = null;

	private LocalBroadcastManager broadcastManager;
	/**
	 * Volatile because the worker thread assigns loader and expander while onStartCommand and
	 * onDestroy read them on the main thread to cancel them.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Last status set by setStatus; broadcasts report its name in EXTRA_STATUS.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set by CANCEL and never cleared in this instance, so any LOAD or EXPAND handled later by the
	 * same instance also ends as cancelled.
	 */
	private volatile boolean cancelled = false;

	/**
	 * Reads the persisted status and returns UNKNOWN when no status has been stored yet; setStatus
	 * writes the value with name(), so valueOf can parse it back.
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper)
	{
		final PlaylistStatus defaultValue = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		return prefs == null || !prefs.contains(PREF_STATUS) ? defaultValue :
			PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
	}

	/**
	 * Based on the persisted status, so any component holding a context can ask without reaching
	 * the service instance.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
	{
		final PlaylistStatus currentStatus = getStatus(contextWrapper);
		return currentStatus == PlaylistStatus.LOADING || currentStatus == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(ContextWrapper contextWrapper)
	{
		return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
	{
		final PlaylistStatus currentStatus = getStatus(contextWrapper);
		return currentStatus == PlaylistStatus.SAVING || currentStatus == PlaylistStatus.EXPANDING;
	}

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	// Common prefix of this service's actions and broadcasts
	public static String getIntentPrefix()
	{
		return "com.mivorio.dev130378.app172387.Radio122041.PlaylistManager.";
	}

	/**
	 * A max age of 0 turns off the age check in loadPlaylist, because that check only runs when
	 * maxAge > 0; the file is accepted however old it is.
	 */
	static Intent createLoadIntent(Context context, String filename)
	{
		final Intent intent = new Intent(ACTION_LOAD, null, context, Radio122041_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE, 0L);
		return intent;
	}

	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}

	/**
	 * IntentService uses this name for its worker thread.
	 */
	public Radio122041_PlaylistManager()
	{
		super("Radio122041_PlaylistManager");
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		// Broadcasts go through LocalBroadcastManager, so only receivers inside this app process
		// get them.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// Stop a load still in progress; a running save is left alone
		if (status != PlaylistStatus.SAVING && loader != null &&
			(loader.isRunning() || loader.isPending()))
		{
			// Cancelling a loader means setting its state field directly; the worker then sees
			// isCancelled() and drops the result.
			loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		}
		if (expander != null && (expander.isRunning() || expander.isPending()))
		{
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// onStartCommand runs on the main thread before the intent is queued, so a CANCEL handled
		// here can reach a loader or expander already busy on the worker thread.
		if (intent != null)
		{
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action))
			{
				// Cancel loading or expanding
				cancelled = true;
				if (loader != null)
				{
					loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
				if (expander != null)
				{
					expander.cancel();
				}
				// stopSelf() with no start id stops the service whatever else is pending;
				// onDestroy then repeats the cancel checks.
				stopSelf();
			}
		}

		// CANCEL is still handed to super, so it is also queued and later reaches onHandleIntent,
		// where it does nothing.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action))
			{
				setStatus(PlaylistStatus.LOADING);

				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Without this extra the limit is one day (86400000 ms); createLoadIntent passes 0
				// to turn the check off.
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE, 86400000L);
				// A null filename gives an error broadcast with no EXTRA_FILENAME, because
				// broadcastError only adds non-null values.
				if (filename == null || "".equals(filename))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else
				{
					final Playlist playlist = loadPlaylist(filename, maxAge);
					// Checked after loading, so a cancel that arrives while load() runs wins over
					// any playlist it returned; expander can still be set by an earlier EXPAND in
					// this instance.
					if (cancelled ||
						(loader != null && loader.isCancelled()) ||
						(expander != null && expander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (playlist != null)
					{
						if (playlist != null)
						{
							final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The shared playlist changes only on success; loadPlaylist has
							// already set the status to FRESH.
							currentPlaylist = playlist;
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
					}
					else
					{
						// The status extra says why loading failed: STALE, NOT_FOUND or
						// ERROR_LOADING. A loader that reports hasFailed() without throwing leaves
						// it at LOADING.
						final Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
				}
			}
			else if (ACTION_EXPAND.equals(action))
			{
				// With these defaults the final save step runs only if expansion produces a
				// playlist.
				Playlist expandedPlaylist = null;
				boolean saveAfterExpanding = false;
				String filename = null;
				setStatus(PlaylistStatus.EXPANDING);
				// Kept in a local so that a later setCurrentPlaylist call does not swap the
				// playlist during expansion.
				final Playlist playlist = currentPlaylist;
				if (playlist == null)
				{
					expandedPlaylist = null;
					filename = null;
					saveAfterExpanding = false;
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
				else
				{
					final String playlistId = playlist.id;
					// The four resource ids default to 0, so the caller must supply all of them
					// for getStringArray to find the arrays.
					int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename still reads the flag; savePlaylist then rejects the null
					// name with ERROR_SAVING.
					if (!"".equals(filename))
					{
						saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					}
					if (cancelled)
					{
						expandedPlaylist = null;
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						// Returning here also skips the save-after-expanding step.
						return;
					}
					else if (playlist != null)
					{
						final Resources resources = getResources();
						if (resources != null)
						{
							// Stored in the field so CANCEL or onDestroy can cancel it during
							// expand(); the new playlist keeps the id and title, and the other
							// metadata is copied below.
							expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
							if (expander == null)
							{
								expandedPlaylist = null;
							}
							else
							{
								String[] files = resources.getStringArray(filesId);
								String[] titles = resources.getStringArray(titlesId);
								String[] descriptions = resources.getStringArray(descriptionsId);
								String[] trackTypes = resources.getStringArray(trackTypesId);
								expander.author = playlist.author;
								expander.description = playlist.description;
								expander.artwork = playlist.artwork;
								expander.copyright = playlist.copyright;
								// build() gives the playlist that replaces currentPlaylist if no
								// cancel arrives.
								expandedPlaylist = expander.expand(files,
									titles, descriptions, trackTypes).build();
							}
						}
						else
						{
							expandedPlaylist = null;
						}
					}
					// A cancel during expand() throws away even a fully built playlist.
					if (expander != null && expander.isCancelled())
					{
						expandedPlaylist = null;
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else
					{
						if (expandedPlaylist != null)
						{
							setStatus(PlaylistStatus.EXPANDED);
							AudioService.onPlaylistExpanded(playlist);
							if (expandedPlaylist != null)
							{
								final Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								currentPlaylist = expandedPlaylist;
								broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
								broadcastManager.sendBroadcast(broadcastIntent);
							}
						}
						else
						{
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);
						}
					}
				}
				// Saving runs in the same worker call, so the status moves EXPANDED, SAVING, then
				// SAVED or ERROR_SAVING.
				if (expandedPlaylist != null && saveAfterExpanding)
				{
					savePlaylist(expandedPlaylist, filename);
				}
			}
			else if (ACTION_SAVE.equals(action))
			{
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever playlist is current; with none loaded or expanded, savePlaylist
				// reports ERROR_SAVING.
				final Playlist playlist = currentPlaylist;
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			}
			else if (ACTION_CANCEL.equals(action))
			{
				// Nothing to do here (we handled this in onStartCommand)
			}
		}
	}

	/**
	 * Returns a playlist only if the loader finishes without cancel or failure and the file is
	 * young enough. Example: with maxAge 86400000 and a timestamp 90000000 ms older than the start
	 * time, the age is over the limit and the status becomes STALE. A timestamp later than the
	 * start time gives a negative age and is also STALE.
	 */
	private Playlist loadPlaylist(String filename, long maxAge)
	{
		Playlist result = null;

		// Assigned to the field before loading so a cancel can reach it during load().
		loader = new Playlist.PlaylistLoader();
		if (loader != null)
		{
			try
			{
				// Taken before load() runs, so the age is measured from when the request started.
				final long currentTime = System.currentTimeMillis();
				loader.load(this, filename);
				if (loader.isCancelled() || loader.hasFailed())
				{
					result = null;
				}
				else
				{
					final long playlistAge = currentTime - loader.timestamp;
					if (maxAge > 0L && (playlistAge < 0L || playlistAge > maxAge))
					{
						result = null;
						setStatus(PlaylistStatus.STALE);
					}
					else
					{
						result = loader.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(result);
					}
				}
			}
			catch (FileNotFoundException ex)
			{
				result = null;
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException ex)
			{
				ex.printStackTrace();
				result = null;
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return result;
	}

	private void savePlaylist(Playlist playlist, String filename)
	{
		if (playlist == null || filename == null || "".equals(filename))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
		else
		{
			setStatus(PlaylistStatus.SAVING);
			// The loader field is reused for saving; onDestroy skips cancelling it while the
			// status is SAVING.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null)
			{
				try
				{
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					final Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(broadcastIntent);
				}
				catch (IOException ex)
				{
					ex.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}

	/**
	 * commit() writes synchronously, so getStatus sees the new value as soon as this returns;
	 * blocking is acceptable on the worker thread.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		final SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null)
		{
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString(PREF_STATUS, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * The status extra comes from the status field, so callers set the error status first; the
	 * filename and playlist id extras are added only when not null.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
		{
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null)
		{
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(broadcastIntent);
	}
}
