/*
 * Loads, expands and saves a Playlist on an IntentService worker thread, choosing the work by the
 * incoming Intent's action, and reports each outcome through LocalBroadcastManager broadcasts.
 * Each step records a PlaylistStatus both in a volatile field and in SharedPreferences, so static
 * helpers such as isLoadingOrExpanding can check progress from any ContextWrapper without a
 * service instance. The loaded or expanded playlist lives in a static field that expand and save
 * read, so a successful load or setCurrentPlaylist must come before them. Cancel intents are
 * handled in onStartCommand on the main thread, which flags the running loader or expander and
 * stops the service.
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

public class Radio32379_PlaylistManager extends IntentService {

	/**
	 * These actions select a branch in onHandleIntent, except ACTION_CANCEL, which takes effect in
	 * onStartCommand.
	 */
	final static String ACTION_LOAD =
			"com.mivorio.dev130378.app172387.Radio32379.PlaylistManager.action.LOAD";
	final static String ACTION_CANCEL =
			"com.mivorio.dev130378.app172387.Radio32379.PlaylistManager.action.CANCEL";
	final static String ACTION_SAVE =
			"com.mivorio.dev130378.app172387.Radio32379.PlaylistManager.action.SAVE";
	final static String ACTION_EXPAND =
			"com.mivorio.dev130378.app172387.Radio32379.PlaylistManager.action.EXPAND";

	/**
	 * The resource-id extras read as 0 when absent, and EXTRA_STATUS carries a PlaylistStatus name
	 * in outgoing broadcasts.
	 */
	final static String EXTRA_FILENAME =
			"com.mivorio.dev130378.app172387.PlaylistManager.extra.FILENAME";
	final static String EXTRA_MAX_AGE_MILLISECS =
			"com.mivorio.dev130378.app172387.PlaylistManager.extra.MAX_AGE_MILLISECS";
	final static String EXTRA_PLAYLIST_ID =
			"com.mivorio.dev130378.app172387.PlaylistManager.extra.PLAYLIST_ID";
	final static String EXTRA_FILES_RES_ID =
			"com.mivorio.dev130378.app172387.PlaylistManager.extra.FILES_RES_ID";
	final static String EXTRA_TITLES_RES_ID =
			"com.mivorio.dev130378.app172387.PlaylistManager.extra.TITLES_RES_ID";
	final static String EXTRA_DESCRIPTIONS_RES_ID =
			"com.mivorio.dev130378.app172387.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	final static String EXTRA_TRACK_TYPES_RES_ID =
			"com.mivorio.dev130378.app172387.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	final static String EXTRA_SAVE_AFTER_EXPANDING =
			"com.mivorio.dev130378.app172387.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	final static String EXTRA_STATUS =
			"com.mivorio.dev130378.app172387.PlaylistManager.extra.STATUS";

	/* Broadcast events */
	final static String PLAYLIST_NOT_LOADED =
			"com.mivorio.dev130378.app172387.Radio32379.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	/**
	 * Sent with CATEGORY_DEFAULT through LocalBroadcastManager, so only receivers registered with
	 * that manager in this process get them.
	 */
	final static String PLAYLIST_LOADED =
			"com.mivorio.dev130378.app172387.Radio32379.PlaylistManager.broadcast.PLAYLIST_LOADED";
	final static String PLAYLIST_EXPANDED =
			"com.mivorio.dev130378.app172387.Radio32379.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	final static String PLAYLIST_SAVED =
			"com.mivorio.dev130378.app172387.Radio32379.PlaylistManager.broadcast.PLAYLIST_SAVED";

	final static String ERROR =
			"com.mivorio.dev130378.app172387.Radio32379.PlaylistManager.broadcast.ERROR";

	/**
	 * Volatile because onStartCommand and onDestroy read and cancel these on the main thread while
	 * onHandleIntent replaces them on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	/**
	 * Mirrors the persisted value; broadcastError reads it for EXTRA_STATUS, so callers set the
	 * status before broadcasting.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set by a cancel intent and never cleared here, so it lasts for the life of this service
	 * instance.
	 */
	private volatile boolean cancelled;
	/**
	 * Static so the playlist outlives the service instance, which an IntentService stops once its
	 * queue is empty.
	 */
	private static Playlist currentPlaylist;
	private LocalBroadcastManager broadcastManager;

	public Radio32379_PlaylistManager() {
		super("Radio32379_PlaylistManager");
	}

	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, unlike the one-day default
	 * used when the extra is missing.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context,
				Radio32379_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// load the file regardless of age
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Returns null when the file is stale, missing, unreadable, or the loader reports cancelled or
	 * failed; in that last case no status is set, so it stays LOADING from onHandleIntent.
	 * Example: with maxAge 86400000 and a file written 90000000 ms ago, fileAge exceeds the limit,
	 * giving STALE; a negative age, from a timestamp after currentTime, is also stale.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader == null)
			return null;
		Playlist playlist = null;
		PlaylistStatus failureStatus;

		try {
			// Taken before load, so time spent reading does not add to the file's age.
			long currentTime = System.currentTimeMillis();
			playlistLoader.load(this, filename);
			if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
				long lastModified = playlistLoader.timestamp;
				long fileAge = currentTime - lastModified;
				if (maxAgeMillisecs > 0 &&
						(fileAge < 0 || fileAge > maxAgeMillisecs)) {
					setStatus(PlaylistStatus.STALE);
					return null;
				}
				playlist = playlistLoader.createPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				AudioService.onPlaylistLoaded(playlist);
			}
			return playlist;
		}
		catch (FileNotFoundException fnfe) {
			failureStatus = PlaylistStatus.NOT_FOUND;
		}
		catch (IOException ioe) {
			ioe.printStackTrace();
			failureStatus = PlaylistStatus.ERROR_LOADING;
		}

		setStatus(failureStatus);
		return playlist;
	}

	/**
	 * Reads the same preferences file and key that setStatus writes; with no stored key it yields
	 * UNKNOWN, and valueOf throws IllegalArgumentException if the stored name matches no constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper cw) {
		SharedPreferences prefs = cw.getSharedPreferences(
				"com.mivorio.dev130378.app172387.Radio32379.PlaylistManager", Context.MODE_PRIVATE);
		String name = PlaylistStatus.UNKNOWN.name();
		if (prefs != null && prefs.contains("STATUS"))
			name = prefs.getString("STATUS", name);
		return PlaylistStatus.valueOf(name);
	}

	public static String getPrefsName() {
		return "com.mivorio.dev130378.app172387.Radio32379.PlaylistManager.";
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * A null playlist or a null or empty filename fails at once with ERROR_SAVING; otherwise the
	 * playlist is wrapped in a loader to use its save routine.
	 */
	private void savePlaylist(Playlist playlist, String filename) {

		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		// While status is SAVING, onDestroy leaves the loader alone so the write can finish.
		setStatus(PlaylistStatus.SAVING);
		playlistLoader = new Playlist.PlaylistLoader(playlist);
		if (playlistLoader == null)
			return;

		try {
			playlistLoader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			Intent intent = new Intent();
			intent.setAction(PLAYLIST_SAVED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra(EXTRA_FILENAME, filename);
			broadcastManager.sendBroadcast(intent);
		}
		catch (IOException ioe) {
			ioe.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * commit writes synchronously, so a readStatus from another component right after this call
	 * sees the new value.
	 */
	private void setStatus(PlaylistStatus p) {
		this.status = p;
		SharedPreferences prefs = getSharedPreferences(
				"com.mivorio.dev130378.app172387.Radio32379.PlaylistManager", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", p.name());
				editor.commit();
			}
		}
	}

	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(ERROR);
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
	 * These query the persisted status rather than the field, so they work without a reference to
	 * the running service.
	 */
	static boolean isExpanding(ContextWrapper cw) {
		return (readStatus(cw) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper cw) {
		PlaylistStatus status = readStatus(cw);
		return (status == PlaylistStatus.LOADING ||
				status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper cw) {
		PlaylistStatus status = readStatus(cw);
		return (status == PlaylistStatus.SAVING ||
				status == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * Cancels a running or pending loader unless a save is under way, and any running or pending
	 * expander.
	 */
	@Override
	public void onDestroy() {
		if (status != PlaylistStatus.SAVING && playlistLoader != null &&
				(playlistLoader.isRunning() || playlistLoader.isPending())) {
			playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		}

		if (playlistExpander != null &&
				(playlistExpander.isRunning() || playlistExpander.isPending())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * Runs on the worker thread, one intent at a time in the order they were queued.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}

		final String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// defaults to one day
			long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
					86400000L);
			// An empty or missing filename fails before any file access, with no filename extra in
			// the error broadcast.
			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}

			Playlist playlist = loadPlaylist(filename, maxAge);
			// Checked after loading because a cancel can arrive through onStartCommand mid-load;
			// playlistExpander may remain from an earlier expand on this instance.
			boolean interrupted = cancelled || (playlistLoader != null && playlistLoader.isCancelled()) ||
					(playlistExpander != null && playlistExpander.isCancelled());
			if (interrupted) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}
			// currentPlaylist is replaced only on a successful load.
			if (playlist != null) {
				if (playlist != null) {
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(PLAYLIST_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					currentPlaylist = playlist;
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					broadcastManager.sendBroadcast(broadcastIntent);
				}
				return;
			}

			// Reached for stale, missing, unreadable or failed loads; EXTRA_STATUS tells them
			// apart, for example STALE.
			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction(PLAYLIST_NOT_LOADED);
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			broadcastIntent.putExtra(EXTRA_STATUS, status.name());
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
			broadcastManager.sendBroadcast(broadcastIntent);
		} else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			// Expansion works on the static playlist, so it fails with ERROR_EXPANDING if nothing
			// has been loaded or set.
			Playlist source = currentPlaylist;
			if (source == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			String playlistId = source.id;
			// Callers must supply all four ids, since getStringArray(0) throws
			// Resources.NotFoundException, which is not caught here.
			int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			int track_types_res_id = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// A null filename still allows saving, because "".equals(null) is false; savePlaylist
			// then reports ERROR_SAVING.
			boolean saveAfterExpanding = !"".equals(filename) &&
					intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

			Playlist playlist = null;
			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, source.id);
				return;
			} else if (source != null) {
				Resources resources = getResources();
				if (resources != null) {
					playlistExpander =
							new Playlist.PlaylistExpander(source.id,
									source.title);
					if (playlistExpander != null) {
						String[] files =
								resources.getStringArray(filesResId);
						String[] titles =
								resources.getStringArray(titlesResId);
						String[] desc =
								resources.getStringArray(descriptionsResId);
						String[] track_types =
								resources.getStringArray(track_types_res_id);
						// The expanded playlist keeps the source's timestamp, media type, URL and
						// extra data.
						playlistExpander.timestamp = source.timestamp;
						playlistExpander.mediaType = source.mediaType;
						playlistExpander.sourceUrl = source.sourceUrl;
						playlistExpander.extra = source.extra;
						playlist = playlistExpander.
								expand(files, titles, desc, track_types).build();
					}
				}
			}
			boolean interrupted = (playlistExpander != null && playlistExpander.isCancelled());

			if (interrupted) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
				return;
			}

			if (playlist != null) {
				setStatus(PlaylistStatus.EXPANDED);
				// AudioService receives the source playlist, before currentPlaylist is replaced by
				// the expanded one.
				AudioService.onPlaylistExpanded(source);
				if (playlist != null) {
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(PLAYLIST_EXPANDED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					currentPlaylist = playlist;
					broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					broadcastManager.sendBroadcast(broadcastIntent);
				}
				// Saving runs after PLAYLIST_EXPANDED is sent, so receivers see EXPANDED and later
				// SAVED or ERROR_SAVING.
				if (saveAfterExpanding) {
					savePlaylist(playlist, filename);
				}
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
			}

		} else if (ACTION_SAVE.equals(action)) {
			// savePlaylist sets SAVING again; a null currentPlaylist ends in ERROR_SAVING.
			setStatus(PlaylistStatus.SAVING);
			savePlaylist(currentPlaylist,
					intent.getStringExtra(EXTRA_FILENAME));
		} else if (ACTION_CANCEL.equals(action)) {
			// cancellation is handled in onStartCommand
		}
	}

	/**
	 * Runs on the main thread before the intent is queued, so a cancel reaches a load or expand
	 * already in progress; the cancel intent still reaches onHandleIntent, which ignores it, and
	 * stopSelf leads to onDestroy cancelling the loader and expander too.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (playlistLoader != null)
				playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			if (playlistExpander != null)
				playlistExpander.cancel();
			this.stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
