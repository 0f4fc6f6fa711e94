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
 * Service that loads, expands and saves one playlist at a time on the IntentService worker thread.
 * Each step's status is written to shared preferences so other components can read it through the
 * static getters. The loaded playlist is held in a static field, so it outlives a single service
 * instance.
 */
public class Radio6121_PlaylistManager extends IntentService {
	/**
	 * Volatile because the worker thread writes it and onDestroy reads it on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private static Playlist loadedPlaylist;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set on the main thread by onStartCommand and read by the worker. Nothing in this class
	 * clears it, so it stays set for the rest of this instance.
	 */
	private volatile boolean cancelled;

	/** Broadcast manager used to broadcast status of playlist loading, saving or expanding.
	 */
	private LocalBroadcastManager broadcastManager;

	/**
	 * A string used to prefix action names.
	 * @return The string used to prefix action names.
	 */
	public static String getActionPrefix() {
		return "com.mivorio.dev130378.app172387.Radio6121.PlaylistManager.";
	}

	/**
	 * String prefixed to action names in Intents specifying playlist management actions.
	 */
	public static final String ACTION_PREFIX = "com.mivorio.dev130378.app172387.Radio6121.PlaylistManager.";

	/**
	 * String prefixed to action names in Intents broadcasting playlist management changes.
	 */
	public static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";

	/**
	 * String prefixed to extra names in Intents specifying playlist.
	 */
	public static final String EXTRA_PREFIX = "com.mivorio.dev130378.app172387.PlaylistManager.extra.";

	/**
	 * Extra used to specify a playlist's files resource id in an Intent starting this service with
	 * the {@link #ACTION_EXPAND} action.
	 */
	public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX +
			"FILES_RES_ID";

	/**
	 * Extra used to specify a playlist's title resource id in an Intent starting this service with
	 * the {@link #ACTION_EXPAND} action.
	 */
	public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX +
			"TITLES_RES_ID";

	/**
	 * Extra used to specify a playlist's descriptions resource id in an Intent starting this service
	 * with the {@link #ACTION_EXPAND} action.
	 */
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX +
			"DESCRIPTIONS_RES_ID";

	/**
	 * Extra used to specify a playlist's track type resource id in an Intent starting this service
	 * with the {@link #ACTION_EXPAND} action.
	 */
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX +
			"TRACK_TYPES_RES_ID";

	/**
	 * Extra used to specify whether the playlist is saved after it has been expanded, in an Intent
	 * to start this service with the {@link #ACTION_EXPAND} action.
	 */
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX +
			"SAVE_AFTER_EXPANDING";

	/**
	 * Extra used to specify the name of the file used to load or save a playlist, or to persist
	 * the loaded playlist after it has been expanded in an Intent to start this service with the
	 * {@link #ACTION_EXPAND} action. If an empty name is specified, the expanded playlist will not
	 * be saved, regardless of whether the {@link #EXTRA_SAVE_AFTER_EXPANDING} extra is used.
	 */
	public static final String EXTRA_FILENAME = EXTRA_PREFIX +
			"FILENAME";

	/**
	 * Extra used to specify the age limit in milliseconds of a playlist file. If a playlist file
	 * is older than this extra the file will not be loaded.
	 */
	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX +
			"MAX_AGE_MILLISECS";

	/**
	 * Extra used in Intents broadcast to indicate the status of playlist management.
	 */
	public static final String EXTRA_STATUS = EXTRA_PREFIX +
			"STATUS";

	/**
	 * Extra used in Intents broadcast to include the id of a playlist.
	 */
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX +
			"PLAYLIST_ID";

	/**
	 * Default value of {@link #EXTRA_MAX_AGE_MILLISECS}: the maximum age (in milliseconds) a saved
	 * playlist can be and still be considered valid. This is 1 day in millisecs.
	 */
	public static final long EXTRA_MAX_AGE_MILLISECS_DEFAULT = 1000 * 60 * 60 * 24;

	/**
	 * Action used to instruct the playlist service to load a previously saved playlist. The file
	 * name of the file is specified using {@link #EXTRA_FILENAME}.
	 */
	public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";

	/**
	 * Action used to instruct the playlist service to expand the currently loaded playlist using
	 * a list of resources provided with the action.
	 */
	public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";

	/**
	 * Action used to instruct the playlist service to save the currently loaded playlist. The name
	 * of the file to save the playlist in is specified using {@link #EXTRA_FILENAME}.
	 */
	public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";

	/**
	 * Action used to instruct the playlist service to cancel its current operation.
	 */
	public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	/**
	 * Action used in broadcast Intents sent when a playlist has been expanded. The id of the
	 * playlist can be obtained from {@link #EXTRA_PLAYLIST_ID}.
	 */
	public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX +
			"PLAYLIST_EXPANDED";

	/**
	 * Action used in broadcast Intents sent when a playlist has been loaded. The name
	 * of the playlist can be obtained from {@link #EXTRA_FILENAME}.
	 */
	public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX +
			"PLAYLIST_LOADED";

	/**
	 * Action used in broadcast Intents sent when a playlist or more specifically, when data for the
	 * playlist could not be loaded into a Playlist object. The name of the playlist (file name not
	 * the playlist name) can be obtained from the {@link #EXTRA_FILENAME} extra.
	 */
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX +
			"PLAYLIST_NOT_LOADED";

	/**
	 * Action used in broadcast Intents sent when a playlist has been saved. The name of the
	 * playlist can be obtained from {@link #EXTRA_FILENAME}.
	 */
	public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX +
			"PLAYLIST_SAVED";

	/**
	 * Action used in broadcast Intents sent when there's an error in the playlist management
	 * service.
	 */
	public static final String BROADCAST_ERROR = BROADCAST_PREFIX +
			"ERROR";

	public Radio6121_PlaylistManager() {
		super("Radio6121_PlaylistManager");
	}

	/**
	 * Creates an Intent to trigger loading of a playlist from a file.
	 * @param context The context in which the intent will be used to start a service.
	 * @param fileName The name of the file used to persist a playlist.
	 * @return An Intent suitable for starting the playlist manager service to load a playlist from
	 * file.
	 */
	static Intent createLoadIntent(Context context, String fileName) {
		Intent result = new Intent(ACTION_LOAD, null, context,
				Radio6121_PlaylistManager.class);
		result.putExtra(EXTRA_FILENAME, fileName);
		// A max age of 0 turns off the age check in loadPlaylist, so this intent loads the file
		// whatever its age. Leaving the extra out would apply the one-day default instead.
		result.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return result;
	}

	/**
	 * Loads a playlist from storage and returns it. This method leaves the loader used in
	 * {@link #loader}.
	 * @param fileName The name of the playlist's file.
	 * @param maxAgeMillis The maximum age in milliseconds that a playlist is considered valid. A
	 * playlist older than this value is ignored.
	 * @return A Playlist loaded from storage, or null if a playlist could not be read.
	 */
	private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
		// Returns null when the file is stale, missing, unreadable, cancelled or failed to open.
		// Of these, only a cancelled or failed open leaves the status at LOADING.
		Playlist result = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				long now = System.currentTimeMillis();
				loader.load(this, fileName);
				if (loader.isCancelled() || loader.hasFailed()) {
					return result;
				}
				// The age is measured from a time taken before open. For example, with a limit of
				// 86,400,000 ms, a file 90,000,000 ms old is STALE. A negative age counts as stale
				// whenever a limit is in force.
				long playlistAge = now - loader.timestamp;
				// A maxAgeMillis of zero or less disables the age check.
				if (!(maxAgeMillis <= 0) && (playlistAge < 0 || playlistAge > maxAgeMillis)) {
					// Playlist too old.
					setStatus(PlaylistStatus.STALE);
					result = null;
				} else {
					result = loader.createPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					// AudioService is told about the playlist before onHandleIntent stores it in
					// loadedPlaylist and broadcasts it.
					AudioService.onPlaylistLoaded(result);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
	}

	/**
	 * Reads the status that setStatus persisted, so it works from any component with a
	 * ContextWrapper. Enum.valueOf throws IllegalArgumentException if the stored name is not a
	 * PlaylistStatus constant.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(
				"com.mivorio.dev130378.app172387.Radio6121.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			result = PlaylistStatus.valueOf(prefs.getString("STATUS",
					PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}

	static void setLoadedPlaylist(Playlist playlist) {
		loadedPlaylist = playlist;
	}

	/**
	 * Succeeds only with a non-null playlist and a non-empty file name. A success returns early.
	 * Invalid arguments and an IOException both end in ERROR_SAVING plus an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String fileName) {
		if (playlist != null && fileName != null && !"".equals(fileName)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, fileName);
				setStatus(PlaylistStatus.SAVED);
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
				broadcastManager.sendBroadcast(broadcastIntent);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(fileName, null);
	}

	/**
	 * The field is set first. commit() then writes synchronously, so getStatus callers see the new
	 * value as soon as this returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = getSharedPreferences(
				"com.mivorio.dev130378.app172387.Radio6121.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}

	/**
	 * The broadcast carries the current status, so callers must set the error status before
	 * calling this.
	 */
	private void broadcastError(String fileName, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, this.status.name());
		if (fileName != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}

	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
    	super.onCreate();
    	broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
    	// A loader is marked cancelled only when the status is not SAVING, so a save in progress
    	// is left to finish.
    	if (status != PlaylistStatus.SAVING && loader != null &&
    			(loader.isPending() || loader.isRunning())) {
    		loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
    	}
    	if (expander != null && (expander.isPending() || expander.isRunning())) {
    		expander.cancel();
    	}
    	super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				final Playlist playlist;

				// Set before validation, so isLoadingOrExpanding reports true for the whole
				// request.
				setStatus(PlaylistStatus.LOADING);

				String fileName = intent.getStringExtra(EXTRA_FILENAME);
				// With no extra, the default of 86,400,000 ms (one day) applies.
				long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
						EXTRA_MAX_AGE_MILLISECS_DEFAULT);

				if (fileName == null || "".equals(fileName)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
					return;
				}

				playlist = loadPlaylist(fileName, maxAgeMillis);

				// Any cancel flag discards the result, even when a playlist was read successfully.
				if (cancelled || (loader != null && loader.isCancelled()) ||
						(expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(fileName, null);
					return;
				}

				if (playlist != null) {
					if (playlist != null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// loadedPlaylist is replaced only on success. A stale, missing or
						// unreadable file keeps the previous playlist.
						loadedPlaylist = playlist;
						broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
				} else {
					// Notify user of problems loading the playlist.
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// Carries the status loadPlaylist left, so receivers can tell STALE, NOT_FOUND
					// and ERROR_LOADING apart.
					broadcastIntent.putExtra(EXTRA_STATUS, this.status.name());
					broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
					broadcastManager.sendBroadcast(broadcastIntent);
				}

			} else if (ACTION_EXPAND.equals(action)) {
				Playlist playlist = null;
				setStatus(PlaylistStatus.EXPANDING);
				// A local snapshot, so a concurrent setLoadedPlaylist cannot change the playlist
				// partway through the expansion.
				Playlist tempLoadedPlaylist = loadedPlaylist;
				if (tempLoadedPlaylist != null) {
					final String oldPlaylistId = tempLoadedPlaylist.id;
					// All four ids must name string-array resources. getStringArray throws
					// Resources.NotFoundException for an id such as the default 0.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String fileName = intent.getStringExtra(EXTRA_FILENAME);
					// An empty file name turns off saving. A null name with the flag set still
					// goes to savePlaylist, which reports ERROR_SAVING.
					boolean savePlaylist = !"".equals(fileName) &&
							intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					String[] filesArray = null;
					String[] titlesArray = null;
					String[] descriptionsArray = null;
					String[] trackTypesArray = null;

					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, tempLoadedPlaylist.id);
						return;
					} else if (tempLoadedPlaylist != null) {
						Resources resources = getResources();
						if (resources != null) {
							expander = new Playlist.PlaylistExpander(tempLoadedPlaylist.id,
									tempLoadedPlaylist.title);
							if (expander != null) {
								filesArray = resources.getStringArray(filesResId);
								titlesArray = resources.getStringArray(titlesResId);
								descriptionsArray = resources.getStringArray(descriptionResId);
								trackTypesArray = resources.getStringArray(trackTypesResId);
								// Copies metadata so the expanded playlist keeps the source,
								// details, info and extras of the loaded one.
								expander.source = tempLoadedPlaylist.source;
								expander.details = tempLoadedPlaylist.details;
								expander.info = tempLoadedPlaylist.info;
								expander.extras = tempLoadedPlaylist.extras;
								playlist = expander.expand(filesArray, titlesArray, descriptionsArray,
										trackTypesArray).build();
							}
						}
					}

					// Checked after build(), so a cancel arriving mid-expansion discards the new
					// playlist and keeps the old one loaded.
					if (expander != null && expander.isCancelled()) {
						// The user cancelled expanding the playlist.
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, oldPlaylistId);
						return;
					}
					
					if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService receives the playlist as it was before expansion, before
						// loadedPlaylist is replaced.
						AudioService.onPlaylistExpanded(tempLoadedPlaylist);
						if (playlist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							loadedPlaylist = playlist;
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
						// The save runs after the EXPANDED broadcast, so the status moves
						// EXPANDED, then SAVING, then SAVED or ERROR_SAVING.
						if (savePlaylist) {
							savePlaylist(playlist, fileName);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, oldPlaylistId);
						return;
					}
				} else {
					// Expanding needs a playlist already loaded by ACTION_LOAD.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				String fileName = intent.getStringExtra(EXTRA_FILENAME);
				Playlist playlist = loadedPlaylist;
				// savePlaylist itself reports a null playlist or an empty name as ERROR_SAVING.
				savePlaylist(playlist, fileName);
			} else if (ACTION_CANCEL.equals(action)) {
				// Handled in onStartCommand().
			}
		}
	}

	/**
	 * Handles {@link #ACTION_CANCEL} as soon as it arrives, before it is queued behind the
	 * operation currently being handled.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread while the worker may be busy, so the flags set here are seen by
		// the running load or expansion.
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				// Cancel the current operation - either loading or expanding.
				this.cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		// Calling super still queues the CANCEL intent, which onHandleIntent then ignores.
		return super.onStartCommand(intent, flags, startId);
	}
}
