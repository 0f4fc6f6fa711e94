/*
 * Runs as an IntentService that loads, expands and saves one shared Playlist, handling queued
 * intents one at a time on its worker thread. Each step records a PlaylistStatus both in a
 * volatile field and in SharedPreferences, so other components can read it through the static
 * helpers without reaching the service. Results go out as local broadcasts: loaded, not loaded,
 * expanded, saved or error. Expanding and saving work on the static currentPlaylist, so a load or
 * setPlaylist must come first. A cancel is acted on in onStartCommand on the main thread, setting
 * flags that the worker checks after a load or expansion returns.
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

public class Radio6120_PlaylistManager extends IntentService {

	/**
	 * Prefix for the Intent actions and broadcasts
	 */
	private static final String ACTION_PREFIX 					= "com.mivorio.dev130378.app172387.Radio6120.PlaylistManager.";

	/**
	 * An Intent action
	 */
	private static final String ACTION_LOAD 					= ACTION_PREFIX + "action.LOAD";

	/**
	 * An Intent action
	 */
	private static final String ACTION_EXPAND 					= ACTION_PREFIX + "action.EXPAND";

	/**
	 * An Intent action
	 */
	private static final String ACTION_CANCEL 					= ACTION_PREFIX + "action.CANCEL";

	/**
	 * An Intent broadcast
	 */
	private static final String ACTION_PLAYLIST_LOADED 			= ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	/**
	 * An Intent broadcast
	 */
	private static final String ACTION_PLAYLIST_NOT_LOADED 	= ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";

	/**
	 * An Intent broadcast
	 */
	private static final String ACTION_PLAYLIST_EXPANDED 		= ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";

	/**
	 * An Intent broadcast
	 */
	private static final String ACTION_ERROR 					= ACTION_PREFIX + "broadcast.ERROR";

	/**
	 * Handled in onHandleIntent by saving currentPlaylist to the EXTRA_FILENAME file.
	 */
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";

	/**
	 * Sent after a successful save, carrying the filename that was written.
	 */
	private static final String ACTION_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";

	/**
	 * Extras use their own prefix, without the Radio6120 segment that ACTION_PREFIX has, so
	 * senders must build keys from these constants.
	 */
	private static final String EXTRA_PREFIX = "com.mivorio.dev130378.app172387.PlaylistManager.extra.";

	static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	/**
	 * Read as a long; when absent, onHandleIntent uses one day, and 0 turns the age check off.
	 */
	static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	/**
	 * These four extras name string-array resources read during expansion; a missing extra reads
	 * as 0.
	 */
	static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	/**
	 * Saving after expansion also needs a filename extra that is not the empty string.
	 */
	static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

	/**
	 * 24 * 60 * 60 * 1000 = 86,400,000 ms, the default max age for loads.
	 */
	private static final long MILLISECS_PER_DAY = 24L * 60L * 60L * 1000L;

	/**
	 * The status is stored by name under this file and key so getStatus can read it from any
	 * context.
	 */
	private static final String PREFS_FILE = "com.mivorio.dev130378.app172387.Radio6120.PlaylistManager";
	private static final String PREFS_STATUS = "STATUS";

	/**
	 * The Playlist loaded by this service
	 */
	private static Playlist currentPlaylist;

	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * runs on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Created in onCreate, which runs before any intent is handled; every broadcast goes through
	 * it.
	 */
	private LocalBroadcastManager broadcaster;

	/**
	 * Replaced on each load and save and kept in a field so a cancel or onDestroy can mark it
	 * cancelled while it runs.
	 */
	private volatile Playlist.PlaylistLoader loader;

	private volatile Playlist.PlaylistExpander expander;

	/**
	 * Nothing in this class clears it, so once a cancel arrives it stays set for the life of this
	 * instance.
	 */
	private volatile boolean cancelled;

	// ========================================================================
	//	Constructor section
	// ========================================================================

	/**
	 * Constructor
	 */
	public Radio6120_PlaylistManager() {
		// Names the worker thread that runs onHandleIntent.
		super("Radio6120_PlaylistManager");
	}

	/**
	 * Creates an Intent that loads a Playlist from the given file.
	 * The max age is 0, so the playlist is always loaded.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Radio6120_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// The cast matters: getLongExtra ignores an int extra and would fall back to the one-day
		// default.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long)0);
		return intent;
	}

	/**
	 * Load a Playlist, unless it is older than the specified max age
	 * @param maxAgeMillisecs 0, for always load, or a non-zero value in milliseconds for maximum age
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		// Stored in the field before loading so a cancel on the main thread can reach it mid-load.
		loader = new Playlist.PlaylistLoader();
		Playlist playlist = null;
		if (loader != null) {
			try {
				// The clock is read before the load, so the age is measured from when loading
				// began.
				long time = System.currentTimeMillis();
				loader.load(this, filename);

				// Return immediately if cancelled or failed
				if (loader.isCancelled() || loader.hasFailed()) return playlist;

				// Example: max age 86,400,000 and a timestamp 100,000,000 ms before time give age
				// 100,000,000, which is over the limit, so the result is STALE and null is
				// returned.
				long age = time - loader.timestamp;

				// A negative age, meaning a timestamp after time, also counts as stale; with a max
				// age of 0 the whole check is skipped.
				if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
					// No playlist is built, so onHandleIntent sends NOT_LOADED carrying STALE.
					setStatus(PlaylistStatus.STALE);
				} else {
					playlist = loader.createPlaylist(this);
					setStatus(PlaylistStatus.FRESH);

					// Let the audio service know that a new Playlist has been loaded
					AudioService.onPlaylistLoaded(playlist);
				}
			} catch (FileNotFoundException e) {
				// A missing file yields NOT_FOUND and a null result instead of an error broadcast.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Returns UNKNOWN when nothing has been stored yet; otherwise the stored name is turned back
	 * into the enum with valueOf.
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains(PREFS_STATUS)) {
				status = PlaylistStatus.valueOf(prefs.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Like the other two helpers, this reads the persisted status, so it reflects the last
	 * setStatus from any instance of the service.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		boolean ret = (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
		return ret;
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		boolean ret = (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
		return ret;
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	/**
	 * Static, so the playlist is shared by all instances and lasts beyond one service lifetime
	 * within the process.
	 */
	static void setPlaylist(Playlist playlist) {
		Radio6120_PlaylistManager.currentPlaylist = playlist;
	}

	static Playlist getPlaylist() {
		return currentPlaylist;
	}

	/**
	 * A null playlist, or a null or empty filename, fails at once with ERROR_SAVING and an error
	 * broadcast that carries the filename when present.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		// The loader field now holds a save loader; onDestroy checks for SAVING status before
		// cancelling it.
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader == null) return;
		try {
			loader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			Intent intent = new Intent();
			intent.setAction(ACTION_PLAYLIST_SAVED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra(EXTRA_FILENAME, filename);
			broadcaster.sendBroadcast(intent);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// LocalBroadcastManager keeps broadcasts inside this app's process.
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// If the service is being destroyed, then stop loader and/or expander processes
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending())) {
			// While the status is SAVING the loader is not cancelled, so a save in progress runs
			// to the end.
			loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		}
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) return;

		String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
			// LOADING is recorded before the filename is checked, so isLoadingOrExpanding reports
			// true from the start.
			setStatus(PlaylistStatus.LOADING);
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// One day is used only when the extra is absent; createLoadIntent always passes 0.
			long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, MILLISECS_PER_DAY);
			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
			// Checked before the null test, so a cancelled load reports CANCELLED_LOADING as an
			// error instead of NOT_LOADED. An expander that is still marked cancelled from earlier
			// work also triggers this.
			if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}
			if (playlist == null) {
				Intent notLoadedIntent = new Intent();
				notLoadedIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
				notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
				// The status here is STALE, NOT_FOUND or ERROR_LOADING, as set by loadPlaylist.
				notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
				notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
				broadcaster.sendBroadcast(notLoadedIntent);
				return;
			}
			if (playlist != null) {
				Intent loadedIntent = new Intent();
				loadedIntent.setAction(ACTION_PLAYLIST_LOADED);
				loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
				// The playlist is stored before the broadcast so receivers calling getPlaylist see
				// the new one.
				currentPlaylist = playlist;
				loadedIntent.putExtra(EXTRA_FILENAME, filename);
				loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
				broadcaster.sendBroadcast(loadedIntent);
			}
			return;
		}

		if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			// Expansion reads the shared playlist, which must already be loaded or set.
			Playlist unexpanded = currentPlaylist;
			if (unexpanded == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			String unexpandedPlaylistId = unexpanded.id;

			// Get the expander parameters from the Intent extras
			int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			String saveFilename = intent.getStringExtra(EXTRA_FILENAME);
			// Example: a null filename passes the empty-string test, so with the flag set
			// savePlaylist runs and reports ERROR_SAVING.
			boolean savePlaylist = (!"".equals(saveFilename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

			// Start expansion
			Playlist expanded = null;
			// A cancel that arrived before expansion starts stops here.
			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, unexpanded.id);
				return;
			} else if (unexpanded != null) {
				Resources r = getResources();
				if (r != null) {
					// Kept in the field so a cancel on the main thread can stop a running
					// expansion.
					expander = new Playlist.PlaylistExpander(unexpanded.id, unexpanded.title);
					if (expander != null) {
						// Each ID must name a string-array resource; getStringArray throws
						// Resources.NotFoundException for an ID that doesn't.
						String[] files = r.getStringArray(filesResId);
						String[] titles = r.getStringArray(titlesResId);
						String[] descriptions = r.getStringArray(descriptionsResId);
						String[] trackTypes = r.getStringArray(trackTypesResId);
						// The unexpanded playlist's metadata is copied to the expander before
						// expand runs.
						expander.description = unexpanded.description;
						expander.album = unexpanded.album;
						expander.artist = unexpanded.artist;
						expander.artwork = unexpanded.artwork;
						expanded = expander.expand(files, titles, descriptions, trackTypes).build();
					}
				}
			}
			// Checked before the result, so a cancelled run reports CANCELLED_EXPANDING even if
			// build returned a playlist.
			if (expander != null && expander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, unexpandedPlaylistId);
				return;
			}
			if (expanded != null) {
				setStatus(PlaylistStatus.EXPANDED);
				// Let the AudioService know about the new expanded playlist
				AudioService.onPlaylistExpanded(unexpanded);
				if (expanded != null) {
					Intent expandedIntent = new Intent();
					expandedIntent.setAction(ACTION_PLAYLIST_EXPANDED);
					expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// The expanded playlist replaces the shared one before the broadcast, so
					// receivers get it from getPlaylist.
					currentPlaylist = expanded;
					expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
					broadcaster.sendBroadcast(expandedIntent);
				}
				// Saving comes after the expanded broadcast, moving the status on to SAVING and
				// then SAVED or ERROR_SAVING.
				if (savePlaylist) savePlaylist(expanded, saveFilename);
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, unexpandedPlaylistId);
			}
			return;
		}

		if (ACTION_SAVE.equals(action)) {
			// savePlaylist sets SAVING again and reports errors itself, including a null
			// currentPlaylist.
			setStatus(PlaylistStatus.SAVING);
			Playlist playlist = currentPlaylist;
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			savePlaylist(playlist, filename);
			return;
		}

		// onStartCommand still passes the cancel intent to super, which queues it, so it arrives
		// here and does nothing.
		if (ACTION_CANCEL.equals(action)) {
			// Cancelling is handled in onStartCommand
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				// This runs on the main thread at once, even while the worker is busy with an
				// earlier intent.
				cancelled = true;
				if (loader != null) loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				if (expander != null) expander.cancel();
				// stopSelf leads to onDestroy, which also cancels a loader or expander that is
				// still running or pending.
				stopSelf();
			}
		}
		// super queues the intent for onHandleIntent on the worker thread.
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * commit writes synchronously, so getStatus in another component sees the new value as soon as
	 * this returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREFS_STATUS, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Every error broadcast carries the current status name; filename and playlist ID are added
	 * only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent errorIntent = new Intent();
		errorIntent.setAction(ACTION_ERROR);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) errorIntent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null) errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcaster.sendBroadcast(errorIntent);
	}
}
