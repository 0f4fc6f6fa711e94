/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts. onHandleIntent branches on the intent action.
 * Load reads a file through Playlist.PlaylistLoader and applies an age limit. Expand builds a new
 * playlist from four resource string arrays through Playlist.PlaylistExpander and can save it
 * afterwards. Each stage records a PlaylistStatus both in a field and in private
 * SharedPreferences, so the static isLoading, isExpanding and isSaving helpers can read progress
 * from any context. The loaded or expanded playlist lives in a static field that later requests
 * read, and cancel intents are acted on in onStartCommand before they reach the queue.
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

public class Radio6130_PlaylistManager extends IntentService {
	private static final String BROADCAST_ACTION_PREFIX =
		"com.mivorio.dev130378.app172387.Radio6130.PlaylistManager.broadcast.";
	/**
	 * Intent actions, broadcast actions and extras each use their own prefix, so receivers must
	 * match the exact constants below rather than rebuild the strings.
	 */
	private static final String ACTION_PREFIX =
		"com.mivorio.dev130378.app172387.Radio6130.PlaylistManager.action.";
	public static final String EXTRA_PREFIX =
		"com.mivorio.dev130378.app172387.PlaylistManager.extra.";

	private static final String SHARED_PREFS_NAME =
		"com.mivorio.dev130378.app172387.Radio6130.PlaylistManager";

	public static final String ACTION_LOAD = ACTION_PREFIX + "LOAD";
	public static final String ACTION_EXPAND = ACTION_PREFIX + "EXPAND";
	public static final String ACTION_CANCEL = ACTION_PREFIX + "CANCEL";
	public static final String ACTION_SAVE = ACTION_PREFIX + "SAVE";
	public static final String BROADCAST_PLAYLIST_LOADED =
		BROADCAST_ACTION_PREFIX + "PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED =
		BROADCAST_ACTION_PREFIX + "PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED =
		BROADCAST_ACTION_PREFIX + "PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED =
		BROADCAST_ACTION_PREFIX + "PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = BROADCAST_ACTION_PREFIX + "ERROR";

	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

	/**
	 * Used only when a load intent has no max-age extra: 24 * 60 * 60 * 1000 = 86,400,000 ms.
	 */
	private static final long DEFAULT_MAX_AGE_MILLISECS = 24L * 60L * 60L * 1000L; // 1 day

	private static final String STATUS_KEY = "STATUS";

	/**
	 * Volatile because onStartCommand and onDestroy read these fields on the main thread while
	 * onHandleIntent writes them on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager broadcastManager;
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	/**
	 * Set only by a cancel intent and not cleared anywhere in this class, so later load and expand
	 * requests handled by the same instance end as cancelled.
	 */
	private volatile boolean cancelRequested;
	/**
	 * Static so the playlist outlives a service instance; an expand request reads whatever an
	 * earlier load or setCurrentPlaylist stored here.
	 */
	private static Playlist currentPlaylist;

	public Radio6130_PlaylistManager() {
		super("Radio6130_PlaylistManager");
	}

	/**
	 * Create a load intent for this service
	 *
	 * @param filename Name of a file from which to load the
	 * playlist data
	 *
	 * @return Returns the Intent.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Radio6130_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// Zero disables the age check in loadPlaylist, which applies it only when the limit is
		// above 0, so this overrides the one-day default.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L); // no age limit
		return intent;
	}

	/**
	 * Returns null on cancellation, failure, staleness, a missing file or an IOException. A
	 * cancelled or failed loader returns without changing status, which leaves LOADING for the
	 * caller to handle. Example: with a limit of 86,400,000 ms and a file timestamp 90,000,000 ms
	 * before now, the age exceeds the limit, so status becomes STALE and null is returned.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
		PlaylistStatus newStatus;
		Playlist playlist = null;
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null) {
			try {
				// The clock is read before loading, so time spent reading the file does not count
				// toward the playlist's age.
				long now = System.currentTimeMillis();
				playlistLoader.load(this, filename);
				if (playlistLoader.isCancelled() || playlistLoader.hasFailed())
					return playlist;

				// A negative age means the stored timestamp is later than now, which is rejected
				// as STALE together with files that are too old.
				long age = now - playlistLoader.timestamp;
				// Fail if file times wrong or the file is older than maxAgeMillisecs
				if (maxAgeMilliSecs > 0
					&& (age < 0 || age > maxAgeMilliSecs)) {
					setStatus(PlaylistStatus.STALE);
					return null;
				}
				playlist = playlistLoader.createPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				AudioService.onPlaylistLoaded(playlist);
				return playlist;
			} catch (FileNotFoundException e) {
				newStatus = PlaylistStatus.NOT_FOUND;
			} catch (IOException e) {
				e.printStackTrace();
				newStatus = PlaylistStatus.ERROR_LOADING;
			}
			setStatus(newStatus);
		}
		return playlist;
	}

	/**
	 * Read the playlist loading status stored in SharedPreferences
	 *
	 * @return Returns the current playlist loading status
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		// Read status from prefs
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(STATUS_KEY))
			status = PlaylistStatus.valueOf(prefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
		return status;
	}

	/**
	 * Return the action prefix
	 *
	 * @return Returns the action prefix
	 */
	public static String getActionPrefix() {
		return "com.mivorio.dev130378.app172387.Radio6130.PlaylistManager.";
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Wraps the playlist in a loader to write it. Success sets SAVED and broadcasts the filename.
	 * A null playlist, a null or empty filename, or an IOException sets ERROR_SAVING and sends an
	 * error broadcast instead.
	 */
	private void savePlaylist(Playlist playlist, String filename) {

		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		setStatus(PlaylistStatus.SAVING);

		playlistLoader = new Playlist.PlaylistLoader(playlist);
		if (playlistLoader == null)
			return;
		try {
			playlistLoader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_SAVED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra(EXTRA_FILENAME, filename);
			broadcastManager.sendBroadcast(intent);
			return;

		} catch (IOException e) {
			e.printStackTrace();
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * commit() writes synchronously, so a readStatus call made right afterwards sees the new
	 * value; the field copy is what the broadcasts report.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		SharedPreferences prefs = getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor spEditor = prefs.edit();
			if (spEditor != null) {
				spEditor.putString(STATUS_KEY, newStatus.name());
				spEditor.commit();
			}
		}
	}

	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Carries the current status name so receivers can tell which stage failed or was
		// cancelled.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			intent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Get the playlist
	 *
	 * @return Returns the playlist object or null if none has been set.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		// EXPANDING counts as loading here and as saving in isSaving, so a caller checking either
		// one sees an expand as busy.
		return (status == PlaylistStatus.LOADING
			|| status == PlaylistStatus.EXPANDING);
	}

	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING
			|| status == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Cancel playlist loading or expanding on exit except for save
		if (status != PlaylistStatus.SAVING
			&& playlistLoader != null && (playlistLoader.isRunning()
			|| playlistLoader.isPending()))
			playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		if (playlistExpander != null && (playlistExpander.isPending()
			|| playlistExpander.isRunning()))
			playlistExpander.cancel();
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null)
			return;
		String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
			// LOADING is stored before the filename is checked, so a bad request briefly reports
			// LOADING and then ERROR_LOADING.
			setStatus(PlaylistStatus.LOADING);

			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);

			if (filename == null || "".equals(filename) ) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);
			// Cancellation is checked after the load because a cancel can arrive while the file is
			// being read; an expander cancelled by an earlier request also counts.
			if (cancelRequested
				|| ((playlistLoader != null && playlistLoader.isCancelled())
				|| (playlistExpander != null && playlistExpander.isCancelled()))) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}
			if (playlist != null) {
				if (playlist != null) {
					Intent responseIntent = new Intent();
					responseIntent.setAction(BROADCAST_PLAYLIST_LOADED);
					responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// currentPlaylist changes only after a load that succeeded and was not
					// cancelled.
					currentPlaylist = playlist;
					responseIntent.putExtra(EXTRA_FILENAME, filename);
					responseIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					broadcastManager.sendBroadcast(responseIntent);
				}
			} else {
				Intent responseIntent = new Intent();
				responseIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
				responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
				// The status here is whatever loadPlaylist left: STALE, NOT_FOUND, ERROR_LOADING,
				// or LOADING if the loader reported failure without throwing.
				responseIntent.putExtra(EXTRA_STATUS, status.name());
				responseIntent.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(responseIntent);
			}
		} else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);

			// Expanding needs a playlist already stored by a load or by setCurrentPlaylist.
			Playlist playlist = currentPlaylist;
			if (playlist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}

			String playlistId = playlist.id;
			// A missing extra defaults to 0, which is not a valid resource id, so the
			// getStringArray calls below would throw.
			int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			int descsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			String saveFilename = intent.getStringExtra(EXTRA_FILENAME);
			// A null filename passes the empty-string test, so with the flag set the save still
			// runs and then fails with ERROR_SAVING.
			boolean saveAfterExpanding = !"".equals(saveFilename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

			Playlist expandedPlaylist = null;
			if (cancelRequested) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlist.id);
				return;
			} else if (playlist != null) {
				Resources res = getResources();
				if (res != null) {
					playlistExpander = new Playlist.PlaylistExpander(playlist.id,
						playlist.title);
					if (playlistExpander != null) {
						final String[] files = res.getStringArray(filesResId);
						final String[] titles = res.getStringArray(titlesResId);
						final String[] descriptions = res.getStringArray(descsResId);
						final String[] trackTypes = res.getStringArray(typesResId);

						// The expander is built from the id and title only, so the remaining
						// metadata is copied onto it before expanding.
						playlistExpander.description = playlist.description;
						playlistExpander.imageUrl = playlist.imageUrl;
						playlistExpander.author = playlist.author;
						playlistExpander.link = playlist.link;

						expandedPlaylist = playlistExpander.expand(
							files, titles, descriptions, trackTypes).build();
					}
				}
			}

			// Checked after expand returns because a cancel from the main thread can stop it
			// partway.
			if (playlistExpander != null && playlistExpander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
				return;
			}

			if (expandedPlaylist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
				return;
			}
			// If a save follows, this status is overwritten by SAVING and then by SAVED or
			// ERROR_SAVING.
			setStatus(PlaylistStatus.EXPANDED);

			// The audio service is given the playlist that was stored before expansion, while the
			// broadcast below carries the expanded playlist's id.
			AudioService.onPlaylistExpanded(playlist);

			if (expandedPlaylist != null) {
				Intent responseIntent = new Intent();
				responseIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
				responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
				currentPlaylist = expandedPlaylist;
				responseIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
				broadcastManager.sendBroadcast(responseIntent);
			}
			if (saveAfterExpanding)
				savePlaylist(expandedPlaylist, saveFilename);
		} else if (ACTION_SAVE.equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			// Saves whatever playlist is currently stored; if none is stored, savePlaylist reports
			// ERROR_SAVING.
			savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			return;
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// onHandleIntent runs queued intents in order, so a cancel handled only there would wait
		// until the running load or expand finished. Handling it here on the main thread marks the
		// active loader and expander as cancelled right away. The intent is still queued by super,
		// but onHandleIntent has no branch for it.
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelRequested = true;
				if (playlistLoader != null)
					playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				if (playlistExpander != null)
					playlistExpander.cancel();
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
