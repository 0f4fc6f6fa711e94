/*
 * Loads, expands and saves playlists on the IntentService worker thread, reports each outcome
 * through local broadcasts, and persists a PlaylistStatus in shared preferences so other
 * components can query it through the static helpers. A load reads a file through
 * Playlist.PlaylistLoader, checks its age and publishes the result into the static loadedPlaylist.
 * An expand builds a new playlist from string-array resources plus that loaded playlist's
 * metadata, and a save writes loadedPlaylist to a file, so both need an earlier successful load or
 * a call to setLoadedPlaylist. Cancel intents are caught in onStartCommand on the main thread,
 * which sets flags the worker checks.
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

public class Radio93553_PlaylistManager extends IntentService {

	/**
	 * Actions handled in onHandleIntent; ACTION_CANCEL takes effect in onStartCommand instead,
	 * before the intent reaches the queue.
	 */
	public static final String ACTION_LOAD = "com.mivorio.dev130378.app172387.Radio93553.PlaylistManager.action.LOAD";
	public static final String ACTION_EXPAND = "com.mivorio.dev130378.app172387.Radio93553.PlaylistManager.action.EXPAND";
	public static final String ACTION_SAVE = "com.mivorio.dev130378.app172387.Radio93553.PlaylistManager.action.SAVE";
	public static final String ACTION_CANCEL = "com.mivorio.dev130378.app172387.Radio93553.PlaylistManager.action.CANCEL";

	public static final String EXTRA_FILENAME = "com.mivorio.dev130378.app172387.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev130378.app172387.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev130378.app172387.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev130378.app172387.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev130378.app172387.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev130378.app172387.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev130378.app172387.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev130378.app172387.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_STATUS = "com.mivorio.dev130378.app172387.PlaylistManager.extra.STATUS";

	/**
	 * Sent through LocalBroadcastManager, so only receivers registered in this app's process get
	 * them.
	 */
	public static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev130378.app172387.Radio93553.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev130378.app172387.Radio93553.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev130378.app172387.Radio93553.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev130378.app172387.Radio93553.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = "com.mivorio.dev130378.app172387.Radio93553.PlaylistManager.broadcast.ERROR";

	/**
	 * Serves as the preferences file name and, with a trailing dot, as the prefix returned by
	 * getPrefsPrefix.
	 */
	private static final String PREF_NAME = "com.mivorio.dev130378.app172387.Radio93553.PlaylistManager";
	private static final String PREF_KEY_STATUS = "STATUS";

	/**
	 * Static so the playlist outlives a single service instance; the IntentService may stop
	 * between a load and a later expand or save.
	 */
	private static Playlist loadedPlaylist;

	private LocalBroadcastManager broadcastManager;
	/**
	 * Volatile because onStartCommand and onDestroy touch these on the main thread while
	 * onHandleIntent uses them on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile boolean cancelled;
	/**
	 * In-memory copy of the persisted status, read when building NOT_LOADED and error broadcasts.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public Radio93553_PlaylistManager() {
		super("Radio93553_PlaylistManager");
	}

	/**
	 * Builds an intent that loads the given playlist file without an age limit.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Radio93553_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// Zero switches off the age check in loadPlaylist, which only applies when maxAgeMillisecs
		// is above zero.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);
		return intent;
	}

		/**
		 * Returns null when the load is cancelled or fails, when the file is stale, missing or
		 * unreadable; a cancel or a loader-reported failure leaves the status unchanged, while the
		 * other cases set STALE, NOT_FOUND or ERROR_LOADING.
		 */
		private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist playlist = null;
		// Stored in the field before loading starts so a cancel arriving in onStartCommand can
		// mark this loader cancelled mid-load.
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				long ts = System.currentTimeMillis();
				loader.load(Radio93553_PlaylistManager.this, filename);
				if (loader.isCancelled() || loader.hasFailed()) return null;
				long ageMillisecs = ts - loader.timestamp;
				// With maxAgeMillisecs 3600000 and a file stamped 7200000 ms before now, age
				// 7200000 exceeds the limit and the playlist is STALE; a negative age, meaning a
				// timestamp in the future, counts as stale too.
				if (maxAgeMillisecs > 0 && (ageMillisecs < 0 || ageMillisecs > maxAgeMillisecs)) {
					setStatus(PlaylistStatus.STALE);
				}
				else {
					playlist = loader.createPlaylist(Radio93553_PlaylistManager.this);
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(playlist);
				}
			}
			catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch(IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Returns UNKNOWN when nothing has been stored yet; a stored string is turned back into the
	 * enum by name.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(PREF_KEY_STATUS)) {
			status = PlaylistStatus.valueOf(prefs.getString(PREF_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// The loader is left alone while saving because savePlaylist reuses the same field for the
		// save.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isPending() || loader.isRunning())) loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning() )) expander.cancel();
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Defaults to 86400000 ms, one day, when the caller omits the extra;
				// createLoadIntent passes 0 to disable the check.
				final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				if (filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

					// Cancellation wins over a result, so a playlist loaded just before a cancel
					// is discarded and reported as CANCELLED_LOADING.
					if (cancelled || loader != null && loader.isCancelled() || expander != null && expander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (playlist != null){
						if (playlist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Published before the broadcast so receivers can fetch it with
							// getLoadedPlaylist.
							loadedPlaylist = playlist;							
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
					}
					else {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The status tells receivers why, for example STALE, NOT_FOUND or
						// ERROR_LOADING, or still LOADING when the loader reported a failure.
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// A missing loaded playlist ends in ERROR_EXPANDING with neither filename nor id
				// in the error broadcast.
				Playlist playlist = loadedPlaylist;
				if (playlist != null) {
					String playlistId = playlist.id;
					int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// An empty filename turns off saving; a missing filename is left for
					// savePlaylist to reject.
					boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					Playlist expandedPlaylist = null;
					// Set by an earlier cancel on this instance; checked before any resources are
					// read.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					}
					else {
						if (playlist != null) {
							Resources resources = getResources();
							if (resources != null) {
								expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
								if (expander != null) {
									String[] files = resources.getStringArray(filesId);
									String[] titles = resources.getStringArray(titlesId);
									String[] descriptions = resources.getStringArray(descriptionsId);
									String[] trackTypes = resources.getStringArray(trackTypesId);
									// Carries the loaded playlist's metadata over, so the expanded
									// playlist keeps its description, type, url and flags.
									expander.description = playlist.description;
									expander.type = playlist.type;
									expander.url = playlist.url;
									expander.flags = playlist.flags;
									expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
								}
							}
						}
					}
					// Checked again after expand, since a cancel may have arrived while it ran.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(playlist);
						if (expandedPlaylist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Replaces the loaded playlist so a later ACTION_SAVE writes the
							// expanded version.
							loadedPlaylist = expandedPlaylist;							
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
						// Runs synchronously on the same worker thread, so any SAVED or save-error
						// broadcast follows the EXPANDED one.
						if (saveAfterExpanding)	savePlaylist(expandedPlaylist, filename);
					}
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever loadedPlaylist holds at this moment; a null playlist or filename
				// ends in ERROR_SAVING.
				savePlaylist(loadedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			}
			else if (ACTION_CANCEL.equals(action)) {
				// cancellation is handled in onStartCommand
			}
		}
	}

	/**
	 * Runs on the main thread as soon as an intent arrives, unlike onHandleIntent, which is why
	 * cancellation is done here; the cancel intent is still passed on and later reaches the empty
	 * branch.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				// Stays true for this instance's lifetime, so any load or expand still queued here
				// reports as cancelled.
				cancelled = true;
				if (loader != null) loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				if (expander != null) expander.cancel();
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Wraps the playlist in a new loader for writing; success broadcasts SAVED and returns early,
	 * while bad input or an IOException falls through to ERROR_SAVING.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(Radio93553_PlaylistManager.this, filename);
				setStatus(PlaylistStatus.SAVED);

				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(broadcastIntent);
				return;
			}
			catch (IOException e) {
				e.printStackTrace();
		    }
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Writes memory and preferences together; commit is synchronous, so readStatus in another
	 * component sees the new value once this returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREF_KEY_STATUS, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Includes the current status, so callers set the status first to tell receivers which stage
	 * failed.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null) broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

    /**
     * Gives the preferences file name followed by a dot, for callers that build names from it.
     */
    public static String getPrefsPrefix() {
        return PREF_NAME + ".";
    }

    /**
     * Lets other classes supply the playlist that expand and save work on without a load through
     * this service.
     */
    static void setLoadedPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    /**
     * These helpers read the persisted status rather than a live instance, so they work when no
     * service is running and reflect the last status written.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }
}
