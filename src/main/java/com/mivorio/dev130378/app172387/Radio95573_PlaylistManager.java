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

/**
 * Runs each load, expand and save intent one at a time on a worker thread. The last status is
 * written to shared preferences, so the static getters can read it while no instance is running.
 * currentPlaylist is static and outlives any single instance.
 */
public class Radio95573_PlaylistManager extends IntentService {
	/** Status of an attempt to load/expand/cancel a playlist */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/** Current playlist */
	private static Playlist currentPlaylist = null;
	/** Object that loads or saves a playlist file */
	private volatile Playlist.PlaylistLoader playlistLoader = null;
	/** Object that expands a playlist */
	private volatile Playlist.PlaylistExpander playlistExpander = null;
	/** Has loading or expanding been cancelled */
	private volatile boolean cancelled = false;
	/** Local broadcast manager to send status notifications */
	private LocalBroadcastManager broadcaster = null;
	
	/**
	 * Name of the Intent action that causes the PlaylistManager to start
	 * loading playlist data in a background thread.
	 * The name of the playlist file should be included as a String extra
	 * with the name PlaylistManager.extra.FILENAME
	 */
	public static final String ACTION_LOAD =
			getActionPrefix() + "action.LOAD";
	/**
	 * Name of the Intent action that causes the PlaylistManager to start
	 * expanding playlist data in a background thread.
	 * Expects following extras:
	 * PlaylistManager.extra.FILES_RES_ID,
	 * PlaylistManager.extra.TITLES_RES_ID,
	 * PlaylistManager.extra.DESCRIPTIONS_RES_ID,
	 * PlaylistManager.extra.TRACK_TYPES_RES_ID,
	 * PlaylistManager.extra.FILENAME,
	 * and optionally PlaylistManager.extra.SAVE_AFTER_EXPANDING
	 */
	public static final String ACTION_EXPAND =
			getActionPrefix() + "action.EXPAND";
	/**
	 * Name of the Intent action that causes the PlaylistManager to start
	 * saving playlist data in a background thread.
	 * The name of the file to write to
	 * should be included as a String extra with the name
	 * PlaylistManager.extra.FILENAME
	 */
	public static final String ACTION_SAVE =
			getActionPrefix() + "action.SAVE";
	
	/** Name of the Intent action that causes the PlaylistManager to cancel
	 * loading or expanding data and stop itself when done
	 */
	public static final String ACTION_CANCEL =
			getActionPrefix() + "action.CANCEL";
	/** Name of the extra data key for the name of a file to load or save */
	public static final String EXTRA_FILENAME =
			"com.mivorio.dev130378.app172387.PlaylistManager.extra.FILENAME";
	/** Name of the extra data key for the maximum age of a file in milliseconds
	 * (0 for no limit)
	 */
	public static final String EXTRA_MAX_AGE_MILLISECS =
			"com.mivorio.dev130378.app172387.PlaylistManager.extra.MAX_AGE_MILLISECS";
	/** Name of the extra data key indicating whether to save after expanding,
	 * if passed into intent for expand action
	 */
	public static final String EXTRA_SAVE_AFTER_EXPANDING =
			"com.mivorio.dev130378.app172387.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	/** Extra data key for the resource id of an array of files
	 * used when expanding a playlist
	 */
	public static final String EXTRA_FILES_RES_ID =
			"com.mivorio.dev130378.app172387.PlaylistManager.extra.FILES_RES_ID";
	/**
	 * Extra data key for the resource id of an array of titles of files
	 * loaded from resources
	 */
	public static final String EXTRA_TITLES_RES_ID =
			"com.mivorio.dev130378.app172387.PlaylistManager.extra.TITLES_RES_ID";
	/**
	 * Extra data key for the resource id of an array of descriptions of files
	 * loaded from resources
	 */
	public static final String EXTRA_DESCRIPTIONS_RES_ID =
			"com.mivorio.dev130378.app172387.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	/**
	 * Extra data key for the resource id of an array of track types of files
	 * loaded from resources
	 */
	public static final String EXTRA_TRACK_TYPES_RES_ID =
			"com.mivorio.dev130378.app172387.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	/** Extra data key for status of loading or expanding */
	public static final String EXTRA_STATUS =
			"com.mivorio.dev130378.app172387.PlaylistManager.extra.STATUS";
	/** Extra data key for the id of the playlist that has been loaded or expanded */
	public static final String EXTRA_PLAYLIST_ID =
			"com.mivorio.dev130378.app172387.PlaylistManager.extra.PLAYLIST_ID";
	
	/** Name of the broadcast action to notify when a playlist has been loaded */
	public static final String BROADCAST_PLAYLIST_LOADED =
			getActionPrefix() + "broadcast.PLAYLIST_LOADED";
	/** Name of the broadcast action to notify when a playlist was not loaded */
	public static final String BROADCAST_PLAYLIST_NOT_LOADED =
			getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	/** Name of the broadcast action to notify when a playlist has been saved */
	public static final String BROADCAST_PLAYLIST_SAVED =
			getActionPrefix() + "broadcast.PLAYLIST_SAVED";
	/**
	 * Name of the broadcast action to notify when a playlist has been expanded
	 */
	public static final String BROADCAST_PLAYLIST_EXPANDED =
			getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
	/**
	 * Name of the broadcast action to notify when an error has occurred loading, saving, or expanding a playlist
	 */
	public static final String BROADCAST_ERROR =
			getActionPrefix() + "broadcast.ERROR";

	public Radio95573_PlaylistManager() {
		// The name passed to IntentService names its worker thread.
		super("Radio95573_PlaylistManager");
	}
	
	/** Create an intent for loading a playlist file in the background */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(Radio95573_PlaylistManager.ACTION_LOAD, null, context, Radio95573_PlaylistManager.class);
		intent.putExtra(Radio95573_PlaylistManager.EXTRA_FILENAME, filename);
		// A max age of 0 means no age limit, so this overrides the 24-hour default that
		// onHandleIntent uses when the extra is missing.
		intent.putExtra(Radio95573_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/** Load a playlist file if the file is present, and is no more than maxAgeMilliseconds milliseconds old */
	private Playlist loadPlaylist(String filename, long maxAgeMilliseconds) {
		Playlist playlist = null;
		playlistLoader = new Playlist.PlaylistLoader();
		if (null != playlistLoader) {
			try {
				// The current time is taken before load, so the time spent reading does not
				// count toward the file's age.
				long currentTimeMillis = System.currentTimeMillis();
				playlistLoader.load(this, filename);
				// If the loader reports cancellation or an error without throwing, the status is
				// left unchanged (still LOADING) and null is returned.
				if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
					// Example: with a max age of 86,400,000 and a file stamped 90,000,000 ms ago,
					// the file is STALE. A negative age (timestamp in the future) is also stale
					// unless the max age is 0 or less.
					long ageMillis = currentTimeMillis - playlistLoader.timestamp;
					if (maxAgeMilliseconds <= 0 || (ageMillis >= 0 && ageMillis <= maxAgeMilliseconds)) {
						playlist = playlistLoader.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is notified here, but currentPlaylist is replaced later by
						// the caller, and only if the load was not cancelled.
						AudioService.onPlaylistLoaded(playlist);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				}
			} catch (FileNotFoundException e) {
				// FileNotFoundException is a subclass of IOException, so it must be caught first.
				// Otherwise a missing file would be reported as ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);				
			}
		}
		return playlist;
	}
	
	/**
	 * Shared prefix for all action and broadcast names. It is static so the static final
	 * initializers can call it.
	 */
	public static String getActionPrefix() {
		return "com.mivorio.dev130378.app172387." + "Radio95573." + "PlaylistManager.";
	}

	/**
	 * Reads the persisted status, which may have been written by an earlier run of the service.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isExpanding(ContextWrapper context) {
		return (getStatus(context) == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);		
	}

	/** Get the status last recorded in preferences */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		// The file name and the "STATUS" key must match those in setStatus.
		SharedPreferences prefs = context.getSharedPreferences("com.mivorio.dev130378.app172387.Radio95573.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			// valueOf throws IllegalArgumentException if the stored name is not a current
			// constant, so renaming a PlaylistStatus constant breaks reading values already
			// stored.
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist currentPlaylist) {
		Radio95573_PlaylistManager.currentPlaylist = currentPlaylist;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Created in onCreate so it exists before any onHandleIntent call.
		broadcaster = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// While saving, the loader is doing the write, so it is not cancelled and the save is not
		// abandoned.
		if (status != PlaylistStatus.SAVING) {
			// Stop loading when the service is destroyed
			if (null != playlistLoader && (playlistLoader.isPending() || playlistLoader.isRunning())) {
				playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
		}
		// Stop expanding when the service is destroyed
		if (null != playlistExpander && (playlistExpander.isPending() || playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				Playlist playlist = null;
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// When the extra is missing, the default is 24*60*60*1000 = 86,400,000 ms (24
				// hours).
				long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24*60*60*1000);
				if (filename == null || "".equals(filename)) {
					// Abort loading, update status and notify listeners that an error occurred while loading
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					// Cancellation is checked only after loading. A playlist loaded in the
					// meantime is discarded and never becomes current.
					playlist = loadPlaylist(filename, maxAgeMillisecs);

					// Check if cancelled
					if (cancelled ||
							(null != playlistLoader && playlistLoader.isCancelled()) ||
							(null != playlistExpander && playlistExpander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						// Notify listeners that loading has been cancelled
						broadcastError(filename, null);
					} else if (playlist != null) {
						if (playlist != null) {
							// Notify listeners that a playlist has been loaded
							Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// The current playlist is replaced only by a successful, uncancelled
							// load.
							currentPlaylist = playlist;
							broadcast.putExtra(EXTRA_FILENAME, filename);
							broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcaster.sendBroadcast(broadcast);
						}
					} else {
						// Notify listeners that a playlist has not been loaded
						Intent broadcast = new Intent();
						broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// The status tells listeners why nothing was loaded, e.g. STALE or
						// NOT_FOUND.
						broadcast.putExtra(EXTRA_STATUS, status.name());
						broadcast.putExtra(EXTRA_FILENAME, filename);
						broadcaster.sendBroadcast(broadcast);
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				Playlist playlist = null;
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion starts from the current playlist. Without one it ends with
				// ERROR_EXPANDING and no playlist id.
				Playlist oldPlaylist = currentPlaylist;
				// The id is captured now so error broadcasts can name the playlist even after
				// currentPlaylist changes.
				final String oldPlaylistId =
						oldPlaylist != null ?
						oldPlaylist.id : null;
				if (oldPlaylist != null) {
					// All four resource ids must be supplied. 0 is not a valid resource id, and
					// getStringArray throws Resources.NotFoundException for it.
					int staticResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0x0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0x0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0x0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0x0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// Saving needs both the flag and a non-empty name. A null name passes this
					// check, but savePlaylist then reports ERROR_SAVING.
					boolean saveAfterExpanding = !"".equals(filename) &&
							intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					if (cancelled) {
						// Exit immediately, do not expand
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, oldPlaylist.id);
						return;
					} else if (oldPlaylist != null) {
						Resources res = getResources();
						if (res != null) {
							// Expand static playlist data and supply missing parts from current playlist
							playlistExpander = new Playlist.PlaylistExpander(oldPlaylist.id, oldPlaylist.title);
							if (playlistExpander != null) {
								// Load the string arrays to expand from
								String[] staticStreams =
										res.getStringArray(staticResId);
								String[] staticTitles =
										res.getStringArray(titlesResId);
								String[] staticDescriptions =
										res.getStringArray(descriptionsResId);
								String[] staticTrackTypes =
										res.getStringArray(trackTypesResId);
								// Supply missing parts from current playlist
								playlistExpander.description = oldPlaylist.description;
								playlistExpander.author = oldPlaylist.author;
								playlistExpander.imageUrl = oldPlaylist.imageUrl;
								playlistExpander.link = oldPlaylist.link;
								// Expand static data
								playlist = playlistExpander.expand(
										staticStreams,
										staticTitles,
										staticDescriptions,
										staticTrackTypes).build();
							}
						}
					}
					// A cancelled expansion is discarded and returns before any save.
					if (playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, oldPlaylistId);
						return;
					} else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService receives the old playlist before currentPlaylist is
						// replaced below.
						AudioService.onPlaylistExpanded(oldPlaylist);
						if (playlist != null) {
							// Notify listeners that a playlist has been expanded
							Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcaster.sendBroadcast(broadcast);
						}
						// Save the expanded playlist if requested
						if (saveAfterExpanding) {
							// Status moves from EXPANDED to SAVING, then to SAVED or ERROR_SAVING.
							// A failed save does not undo the expansion.
							savePlaylist(playlist, filename);
						}
					} else {
						// Notify listeners that an error occurred while expanding data
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, oldPlaylistId);
					}
				} else {
					// Notify listeners that an error occurred while expanding data
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// Set before saving so onDestroy will not cancel the loader during the write.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(
						currentPlaylist,
						intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand
			}
		}
	}

	/**
	 * commit() writes synchronously, so getStatus sees the new value at once. This runs on the
	 * worker thread, where blocking is acceptable.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		// Record last status in preferences
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev130378.app172387.Radio95573.PlaylistManager", Context.MODE_PRIVATE);
		if (null != prefs) {
			SharedPreferences.Editor editor = prefs.edit();
			if (null != editor) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}

	/**
	 * EXTRA_STATUS comes from the status field, so callers set the status first. Null filename or
	 * id extras are left out.
	 */
	private void broadcastError(String filename, String playlistId) {
		// Notify listeners that an error occurred
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if (null != filename) broadcast.putExtra(EXTRA_FILENAME, filename);
		if (null != playlistId) broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcaster.sendBroadcast(broadcast);
	}

	private void savePlaylist(Playlist playlist, String filename) {
		if (null == playlist || null == filename || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			// playlistLoader now holds the writer for this playlist. onDestroy leaves it alone
			// while the status is SAVING.
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			if (playlistLoader != null) {
				try {
					playlistLoader.save(this, filename);
					// Notify listeners that a playlist has been saved
					setStatus(PlaylistStatus.SAVED);
					Intent broadcast = new Intent();
					broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra(EXTRA_FILENAME, filename);
					broadcaster.sendBroadcast(broadcast);
				} catch (IOException e) {
					e.printStackTrace();
					// Notify listeners that a playlist could not be saved
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}

	/**
	 * Runs on the main thread before the intent is queued, so a cancel reaches work that is
	 * already running. The cancel intent is still queued, and onHandleIntent ignores it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Handle cancel requests immediately instead of queueing them
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (playlistLoader != null) {
					playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				// Stopping the service runs onDestroy, which also cancels a pending or running
				// loader (except while saving) or expander.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

}
