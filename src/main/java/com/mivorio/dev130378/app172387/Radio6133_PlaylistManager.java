/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports each outcome as a local broadcast. Each step records its phase through updateStatus,
 * both in a volatile field and in private shared preferences, so other components can query it
 * through the static helpers without binding. A load or expand keeps its result in the static
 * loadedPlaylist, which later expand and save requests read. ACTION_CANCEL is handled in
 * onStartCommand on the calling thread, where it flags the instance and marks the active loader or
 * expander cancelled while the worker is busy.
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

public class Radio6133_PlaylistManager extends IntentService {
	/**
	 * Actions and broadcasts share this prefix, while extras use a different one that lacks the
	 * Radio6133 segment.
	 */
	private static final String ACTION_PREFIX = "com.mivorio.dev130378.app172387.Radio6133.PlaylistManager.";

	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	private static final String PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private static final String PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	private static final String ERROR = ACTION_PREFIX + "broadcast.ERROR";

	private static final String EXTRA_PREFIX = "com.mivorio.dev130378.app172387.PlaylistManager.extra.";
	private static final String FILENAME = EXTRA_PREFIX + "FILENAME";
	private static final String FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	private static final String TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	private static final String DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private static final String TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	private static final String SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	private static final String MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	private static final String STATUS = EXTRA_PREFIX + "STATUS";
	private static final String PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";

	private static final String PREFS_NAME = "com.mivorio.dev130378.app172387.Radio6133.PlaylistManager";
	private static final String PREFS_KEY = "STATUS";

	/**
	 * These are volatile because onDestroy and onStartCommand run on the main thread while
	 * onHandleIntent writes them on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;

	/**
	 * This is static, so the playlist outlives this service instance and is shared with clients
	 * through getLoadedPlaylist and setLoadedPlaylist.
	 */
	static private Playlist loadedPlaylist;
	private LocalBroadcastManager broadcastManager;

	public Radio6133_PlaylistManager() {
		super("Radio6133_PlaylistManager");
	}

	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, whereas a load intent without
	 * this extra gets one day.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Radio6133_PlaylistManager.class);
		intent.putExtra(FILENAME, filename);
		intent.putExtra(MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	// Static helpers that will be called directly by clients of PlaylistManager

	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		// The status comes from the persisted value, so it reflects the last phase the service
		// committed even if the service is no longer running; it is UNKNOWN when nothing has been
		// stored.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains(PREFS_KEY)) {
				status = PlaylistStatus.valueOf(prefs.getString(PREFS_KEY,
						PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}

	/**
	 * Each of these helpers makes its own shared-preferences read through readStatus.
	 */
	static boolean isExpanding(ContextWrapper contextWrapper) {
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	static void setLoadedPlaylist(Playlist playlist) {
		loadedPlaylist = playlist;
	}

	// Playlist methods

	// Loads the playlist stored in the file given by loadPath, unless it is older than maxAgeMillis
	private Playlist loadPlaylist(String loadPath, long maxAgeMillis) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The clock is read before loading, so the time spent reading the file does not
				// count toward the playlist's age.
				long now = System.currentTimeMillis();
				loader.load(this, loadPath);
				// A cancelled or failed load returns null without touching the status, so the
				// status stays LOADING as set by onHandleIntent.
				if (loader.isCancelled() || loader.hasFailed()) {
					return playlist;
				} else {
					long playlistAge = now - loader.timestamp;
					// Only a positive max age is checked, and a timestamp in the future also
					// counts as stale. With the default of 86,400,000 ms, a playlist saved two
					// days earlier has an age of 172,800,000 and is rejected as STALE.
					if (maxAgeMillis > 0 && (playlistAge < 0 || playlistAge > maxAgeMillis)) {
						updateStatus(PlaylistStatus.STALE);
						return null;
					}
					playlist = loader.createPlaylist(this);
					updateStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(playlist);
				}
			} catch (FileNotFoundException e) {
				updateStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				updateStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		// If we got here, something went wrong
		return playlist;
	}

	private void savePlaylist(Playlist playlist, String savePath) {
		// A missing playlist, or a null or empty path, fails before any file work and is reported
		// through the ERROR broadcast.
		if (playlist == null || savePath == null || "".equals(savePath)) {
			updateStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(savePath, null);
		} else {
			updateStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist); // Set PlaylistLoader
															// in save mode
			if (loader != null) {
				try {
					loader.save(this, savePath);
					// SAVED is committed before PLAYLIST_SAVED is sent, so a receiver that calls
					// isSavingOrExpanding sees false.
					updateStatus(PlaylistStatus.SAVED);
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(PLAYLIST_SAVED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(FILENAME, savePath);
					broadcastManager.sendBroadcast(broadcastIntent);
				} catch (IOException e) {
					e.printStackTrace();
					updateStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(savePath, null);
				}
			}
		}
	}

	private void updateStatus(PlaylistStatus status) {
		// The field is set first for onDestroy and broadcastError to read. commit writes
		// synchronously on this worker thread, so readStatus sees the new value as soon as this
		// returns.
		this.status = status;
		// Save value in shared preferences
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREFS_KEY, status.name());
				editor.commit();
			}
		}
	}

	// Send an error broadcast intent
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// This carries the status name set just before the call, so receivers can tell which
		// loading, expanding or saving failure or cancellation caused the broadcast.
		broadcastIntent.putExtra(STATUS, status.name());
		if (filename != null) {
			broadcastIntent.putExtra(FILENAME, filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	// Intentservice methods

	@Override
	public void onCreate() {
		super.onCreate();
		// The broadcast manager must exist before any intent is handled, since every result goes
		// out through it.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// If we are not saving, try to stop the loader that is doing the work.
		if (status != PlaylistStatus.SAVING) {
			// if we are currently reading a file, set a flag to cancel the attempt
			if (loader != null && (loader.isPending() || loader.isRunning())) {
				loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
		}
		// if we are currently expanding the playlist, then cancel it
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// IntentService calls this on its single worker thread, one queued intent at a time, so a
		// new request waits until the previous one returns.
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// LOADING is committed before the filename is validated, so isLoadingOrExpanding
				// is already true while the file is read.
				updateStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(FILENAME);
				// The default is 60*60*24*1000 = 86,400,000 ms, which is one day, and applies when
				// the extra is absent.
				long maxAgeMillis = intent.getLongExtra(MAX_AGE_MILLISECS, 60 * 60 * 24 * 1000);
				if (filename == null || "".equals(filename)) {
					updateStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					Playlist newPlaylist;
					newPlaylist = loadPlaylist(filename, maxAgeMillis);
					// Cancellation is checked before the null result, so a cancelled load reports
					// CANCELLED_LOADING through ERROR rather than PLAYLIST_NOT_LOADED. cancelled
					// is never reset on this instance.
					if (cancelled || ((loader != null) && loader.isCancelled())
							|| ((expander != null) && expander.isCancelled())) {
						updateStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
						return;
					} else if (newPlaylist == null) {
						// This branch is reached for stale, missing or unreadable files, and the
						// STATUS extra says which. The extra holds LOADING when the loader
						// reported failure without an exception.
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra(STATUS, status.name());
						broadcastIntent.putExtra(FILENAME, filename);
						broadcastManager.sendBroadcast(broadcastIntent);
					} else {
						// The playlist looks valid
						if (newPlaylist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(PLAYLIST_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The static playlist is replaced before the broadcast, so receivers
							// that call getLoadedPlaylist get the new one.
							loadedPlaylist = newPlaylist;
							broadcastIntent.putExtra(FILENAME, filename);
							broadcastIntent.putExtra(PLAYLIST_ID, newPlaylist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				// Expansion works on the playlist already held in loadedPlaylist, so a load or a
				// setLoadedPlaylist call must come first.
				updateStatus(PlaylistStatus.EXPANDING);
				Playlist currentPlaylist = getLoadedPlaylist();
				if (currentPlaylist == null) {
					// There is no loaded playlist to expand
					updateStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				String currentId = currentPlaylist.id;
				Playlist expandedPlaylist = null;
				int filesResId = intent.getIntExtra(FILES_RES_ID, 0);
				int titlesResId = intent.getIntExtra(TITLES_RES_ID, 0);
				int descriptionsResId = intent.getIntExtra(DESCRIPTIONS_RES_ID, 0);
				int trackTypesResId = intent.getIntExtra(TRACK_TYPES_RES_ID, 0);
				boolean save;
				String saveFilename = intent.getStringExtra(FILENAME);
				// An empty filename disables saving regardless of SAVE_AFTER_EXPANDING. A null
				// filename with the flag set still reaches savePlaylist, which reports
				// ERROR_SAVING.
				if ("".equals(saveFilename)) {
					save = false;
				} else {
					save = intent.getBooleanExtra(SAVE_AFTER_EXPANDING, false);
				}

				if (cancelled) {
					updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, currentId);
					return;
				} else {
					Resources res = getResources();
					if (res != null) {
						// The expander takes the id and title here and the remaining metadata from
						// the current playlist before the four resource arrays are expanded.
						expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.title);
						if (expander != null) {
							String[] fileList = res.getStringArray(filesResId);
							String[] titleList = res.getStringArray(titlesResId);
							String[] descriptionList = res.getStringArray(descriptionsResId);
							String[] trackTypeList = res.getStringArray(trackTypesResId);
							expander.author = currentPlaylist.author;
							expander.artwork = currentPlaylist.artwork;
							expander.album = currentPlaylist.album;
							expander.genre = currentPlaylist.genre;
							expandedPlaylist = expander.expand(fileList, titleList,
									descriptionList, trackTypeList).build();
						}
					}
				}
				// A cancel that arrives from onStartCommand during expansion takes precedence over
				// any result.
				if ((expander != null) && expander.isCancelled()) {
					updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, currentId);
				} else if (expandedPlaylist == null) {
					updateStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, currentId);
				} else {
					// Got the expanded playlist; save it as well if that was requested
					updateStatus(PlaylistStatus.EXPANDED);
					AudioService.onPlaylistExpanded(currentPlaylist);
					if (expandedPlaylist != null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(PLAYLIST_EXPANDED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// loadedPlaylist becomes the expanded playlist only here, after
						// AudioService has been notified with the previous playlist object.
						loadedPlaylist = expandedPlaylist;
						broadcastIntent.putExtra(PLAYLIST_ID, expandedPlaylist.id);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
					// The save runs after PLAYLIST_EXPANDED is sent, so receivers hear about the
					// expansion first and then get PLAYLIST_SAVED or ERROR.
					if (save) {
						savePlaylist(expandedPlaylist, saveFilename);

					}
				}
			} else if (ACTION_SAVE.equals(action)) {
				// SAVING is committed here and again inside savePlaylist. A null loadedPlaylist or
				// filename ends as ERROR_SAVING.
				updateStatus(PlaylistStatus.SAVING);
				savePlaylist(getLoadedPlaylist(), intent.getStringExtra(FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// cancelled should already be set to true, and the thread will already have
				// been stopped
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs on the calling thread before the intent is queued, so it can reach a load or
		// expand that currently occupies the worker.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			stopSelf();
		}
		// The cancel intent is still queued, which is why its branch in onHandleIntent has nothing
		// to do.
		return super.onStartCommand(intent, flags, startId);
	}
}
