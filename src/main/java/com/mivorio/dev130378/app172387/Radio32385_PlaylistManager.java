/*
 * Runs playlist loading, expansion and saving on the IntentService worker thread, one queued
 * intent at a time, and reports each outcome through local broadcasts. Each step records a
 * PlaylistStatus both in a volatile field and in private shared preferences, so the static helpers
 * can query progress from any component without a service instance. LOAD fills the static
 * currentPlaylist from a file, EXPAND rebuilds it from four string-array resources and can chain a
 * save, and SAVE writes it back out. CANCEL is intercepted in onStartCommand on the main thread,
 * ahead of the queue, so it can flag and cancel the loader or expander the worker thread is using.
 */
package com.mivorio.dev130378.app172387;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio32385_PlaylistManager extends IntentService {
	
	public static final String ACTION_LOAD = "com.mivorio.dev130378.app172387.Radio32385.PlaylistManager.action.LOAD";
	public static final String ACTION_EXPAND = "com.mivorio.dev130378.app172387.Radio32385.PlaylistManager.action.EXPAND";
	public static final String ACTION_SAVE = "com.mivorio.dev130378.app172387.Radio32385.PlaylistManager.action.SAVE";
	public static final String ACTION_CANCEL = "com.mivorio.dev130378.app172387.Radio32385.PlaylistManager.action.CANCEL";
	
	public static final String EXTRA_FILENAME = "com.mivorio.dev130378.app172387.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_STATUS = "com.mivorio.dev130378.app172387.PlaylistManager.extra.STATUS";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev130378.app172387.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev130378.app172387.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev130378.app172387.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev130378.app172387.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev130378.app172387.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev130378.app172387.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev130378.app172387.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	public static final String BROADCAST_ERROR = "com.mivorio.dev130378.app172387.Radio32385.PlaylistManager.broadcast.ERROR"; 
	public static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev130378.app172387.Radio32385.PlaylistManager.broadcast.PLAYLIST_LOADED"; 
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev130378.app172387.Radio32385.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"; 
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev130378.app172387.Radio32385.PlaylistManager.broadcast.PLAYLIST_EXPANDED"; 
	public static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev130378.app172387.Radio32385.PlaylistManager.broadcast.PLAYLIST_SAVED"; 

	private static final String PLAYLIST_MANAGER_PREF_NAME = "com.mivorio.dev130378.app172387.Radio32385.PlaylistManager";
	private static final String PREF_STATUS = "STATUS";

	/**
	 * Used only when a LOAD intent carries no max-age extra: 86400000 = 24 × 60 × 60 × 1000 ms, so
	 * such a playlist counts as stale after one day.
	 */
	private static final long DEFAULT_MAX_PLAYLIST_AGE_MS = 86400000L;

	private android.support.v4.content.LocalBroadcastManager broadcastManager;
	/**
	 * Static so it outlives each service instance; set by a successful LOAD or EXPAND and by
	 * setCurrentPlaylist, and read by EXPAND and SAVE.
	 */
	private static Playlist currentPlaylist = null;
	/**
	 * These are volatile because onStartCommand and onDestroy run on the main thread while
	 * onHandleIntent writes them on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader playlistLoader = null;
	private volatile Playlist.PlaylistExpander playlistExpander = null;
	/**
	 * Set by CANCEL and never cleared in this class, so it also affects later intents handled by
	 * this instance.
	 */
	private volatile boolean cancelled = false;

	public Radio32385_PlaylistManager() {
		super("Radio32385_PlaylistManager");
	}
	
	/**
	 * A max age of 0 makes loadPlaylist accept a file of any age, overriding the one-day default.
	 */
	static Intent loadIntent(Context c, String filename) {
		Intent result = new Intent(ACTION_LOAD, null, c, Radio32385_PlaylistManager.class);
		result.putExtra(EXTRA_FILENAME, filename);
		result.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return result;
	}

	/**
	 * Returns null when the loader is cancelled or fails, when the file is missing or unreadable,
	 * or when it is stale; only the FRESH path creates a playlist and notifies AudioService. On
	 * the cancel or failure path the status stays as the caller set it, normally LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maximumAge) {
		Playlist result = null;

		playlistLoader = new Playlist.PlaylistLoader();

		if (playlistLoader != null) {
			PlaylistStatus newStatus = null;
			try {
				// The clock is read before loading, so the age compares the saved timestamp with
				// the start of this request.
				long now = System.currentTimeMillis();

				playlistLoader.load(this, filename);

				if (playlistLoader.isCancelled() || playlistLoader.hasFailed()) {
					// Cancelled or failed: nothing to return
				} else {
					long timeLoaded = playlistLoader.timestamp;
					// With maximumAge 86400000 and a timestamp 90000000 ms before now, age exceeds
					// the limit and the result is STALE with no playlist created; a negative age,
					// a timestamp in the future, is STALE too.
					long age = now - timeLoaded;

					// A non-positive maximum age accepts a playlist of any age
					if ((maximumAge > 0) && ((age < 0) || (age > maximumAge))) {
						setStatus(PlaylistStatus.STALE);
					} else {
						result = playlistLoader.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);

						AudioService.onPlaylistLoaded(result);
					}
				}
			} catch (FileNotFoundException e) {
				// FileNotFoundException is a subclass of IOException, so it must be caught first
				// to report NOT_FOUND rather than ERROR_LOADING.
				newStatus = PlaylistStatus.NOT_FOUND;
			} catch (IOException e) {
				e.printStackTrace();
				newStatus = PlaylistStatus.ERROR_LOADING;
			} finally {
				// Status is written here only when an exception chose one; the normal paths set it
				// themselves.
				if (newStatus != null)
					setStatus(newStatus);
			}
		}

		return result;
	}

	/**
	 * Returns UNKNOWN if nothing was stored yet; valueOf expects an enum constant name, which
	 * holds for values written by setStatus through status.name().
	 */
	static PlaylistStatus readStatus(ContextWrapper c) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;

		SharedPreferences prefs = c.getSharedPreferences(PLAYLIST_MANAGER_PREF_NAME, MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains(PREF_STATUS))
				result = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}

	public static String getPrefix() { return PLAYLIST_MANAGER_PREF_NAME + "."; }

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * An invalid argument fails with ERROR_SAVING before any loader is created; otherwise the
	 * playlist is wrapped in a loader whose save writes it out, and PLAYLIST_SAVED is broadcast
	 * with the filename only on success.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if ((playlist == null) || (filename == null) || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		setStatus(PlaylistStatus.SAVING);

		playlistLoader = new Playlist.PlaylistLoader(playlist);

		if (playlistLoader != null) {
			try {
				playlistLoader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);

				Intent intent = new Intent();
				intent.setAction(BROADCAST_PLAYLIST_SAVED);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(intent);
				
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}

	/**
	 * commit writes synchronously, so readStatus elsewhere sees the new value once this returns;
	 * the field copy is what broadcastError and the not-loaded broadcast put in EXTRA_STATUS.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;

		SharedPreferences prefs = getSharedPreferences(PLAYLIST_MANAGER_PREF_NAME, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREF_STATUS, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Sends the current status field, so callers must set the failing status first; filename and
	 * playlist id are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			intent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(intent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * These helpers read the persisted status rather than the field, so any context can call them.
	 */
	static boolean isExpanding(ContextWrapper c) {
		return (readStatus(c) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper c) {
		PlaylistStatus status = readStatus(c);
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}

	static boolean isSavingOrExpanding(ContextWrapper c) {
		PlaylistStatus status = readStatus(c);
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Created before any intent is handled, since every broadcast in this class goes through
		// it.
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// On destroy a pending or running load is marked cancelled unless a save is in progress,
		// which is left to finish; a pending or running expander is cancelled regardless of
		// status.
		if (status != PlaylistStatus.SAVING) // Don't cancel saving
			if ((playlistLoader != null) && (playlistLoader.isPending() || playlistLoader.isRunning()))
				playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;

		if ((playlistExpander != null) && (playlistExpander.isPending() || playlistExpander.isRunning()))
			playlistExpander.cancel();
		
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Falls back to one day only when the extra is absent; loadIntent sets it to 0.
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_PLAYLIST_AGE_MS);

				if ((filename == null) || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					Playlist playlist = loadPlaylist(filename, maxAge);
					// Cancellation overrides whatever status loadPlaylist set and is reported as
					// CANCELLED_LOADING.
					if (cancelled || ((playlistLoader != null) && playlistLoader.isCancelled()) ||
							((playlistExpander != null) && playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist == null) {
						// Carries the status loadPlaylist left, such as STALE, NOT_FOUND or
						// ERROR_LOADING, so receivers can tell why nothing loaded.
						Intent loadIntent = new Intent();
						loadIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						loadIntent.addCategory(Intent.CATEGORY_DEFAULT);
						loadIntent.putExtra(EXTRA_STATUS, status.name());
						loadIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(loadIntent);
					} else if (playlist != null) {
						Intent loadIntent = new Intent();
						loadIntent.setAction(BROADCAST_PLAYLIST_LOADED);
						loadIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The shared playlist is replaced only on a successful load.
						currentPlaylist = playlist;
						loadIntent.putExtra(EXTRA_FILENAME, filename);
						loadIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(loadIntent);
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = currentPlaylist;
				String playlistId = null;
				Playlist expandedPlaylist = null;
				if (playlist != null) {
					playlistId = playlist.id;
					int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// Only the empty string is excluded, so a null filename with the flag set
					// gives true; savePlaylist then reports ERROR_SAVING.
					boolean saveItems = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

					// A CANCEL that arrived before this intent was handled skips expansion
					// entirely.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						expandedPlaylist = null;
						return;
					} else if (playlist != null) {
						Resources resources = getResources();

						if (resources != null) {
							// The expander takes the current playlist's id, title, artist,
							// description, album and artwork, then builds a new playlist from the
							// four parallel string arrays.
							playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.title);

							if (playlistExpander != null) {
								String[] files = resources.getStringArray(filesId);
								String[] titles = resources.getStringArray(titlesId);
								String[] descriptions = resources.getStringArray(descriptionsId);
								String[] trackTypes = resources.getStringArray(trackTypesId);

								playlistExpander.artist = playlist.artist;
								playlistExpander.description = playlist.description;
								playlistExpander.album = playlist.album;
								playlistExpander.artwork = playlist.artwork;

								expandedPlaylist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					// Cancellation is checked before success, so a cancelled expander is reported
					// as CANCELLED_EXPANDING even if it returned a playlist.
					if ((playlistExpander != null) && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						
						AudioService.onPlaylistExpanded(playlist);
												
						if (expandedPlaylist != null) {
							Intent expandIntent = new Intent();
							expandIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							expandIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Replaced before broadcasting, so a receiver calling
							// getCurrentPlaylist gets the expanded playlist.
							currentPlaylist = expandedPlaylist;
							expandIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							broadcastManager.sendBroadcast(expandIntent);
						}
						// The save runs on the same worker thread after the broadcast, moving the
						// status to SAVING then SAVED or ERROR_SAVING.
						if (saveItems) {
							savePlaylist(expandedPlaylist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					// No current playlist to expand, so the error carries no playlist id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// Saves whatever the static current playlist holds; a null one fails inside
				// savePlaylist with ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(currentPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread for every start request before super queues the intent, so a
		// CANCEL can reach the loader or expander while the worker is still inside them.
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;

				if (playlistLoader != null)
					playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				if (playlistExpander != null)
					playlistExpander.cancel();
				
				// Requests the service stop, which leads to onDestroy; the CANCEL intent still
				// goes to super and is queued, and onHandleIntent does nothing for it.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

}
