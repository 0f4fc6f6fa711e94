/*
 * Runs playlist load, expand and save requests one intent at a time on the IntentService worker
 * thread, and reports each outcome as a local broadcast carrying filename, playlist id or status
 * extras. Every status change is stored both in a volatile field and in private shared
 * preferences, so the static helpers can read it from any context. The loaded or expanded playlist
 * is kept in a static field that expand and save read, so these two actions only have a playlist
 * to work on after a successful load or a setCurrentPlaylist call. Cancel intents are acted on in
 * onStartCommand, which sets flags that the worker checks after loading or expanding.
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

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Radio6125_PlaylistManager extends IntentService {

	/**
	 * Shared by the action names and the broadcast names; getActionPrefix exposes it to other
	 * classes.
	 */
	private static final String ACTION_PREFIX =
			"com.mivorio.dev130378.app172387.Radio6125.PlaylistManager.";

	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";

	public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";

	public static final String BROADCAST_ERROR =  BROADCAST_PREFIX + "ERROR";

	/**
	 * Extra keys are shared by request intents and the broadcasts this service sends.
	 */
	public static final String EXTRA_PREFIX = "com.mivorio.dev130378.app172387.PlaylistManager.extra.";

	public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

	/**
	 * Name of the preferences file that holds the status, stored as the enum constant's name under
	 * STATUS_PREF_STATUS.
	 */
	private static final String STATUS_PREFERENCES = "com.mivorio.dev130378.app172387.Radio6125.PlaylistManager";
	private static final String STATUS_PREF_STATUS = "STATUS";

	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * writes this field on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	private volatile Playlist.PlaylistExpander expander;

	private volatile Playlist.PlaylistLoader loader;

	/**
	 * Only ever set, to true, by a cancel intent in onStartCommand; the worker checks it after
	 * loading and before expanding.
	 */
	private volatile boolean cancelled;

	/**
	 * Static so the playlist outlives each service instance and can be read by other classes
	 * through getCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;

	private android.support.v4.content.LocalBroadcastManager localBroadcastManager;

	public Radio6125_PlaylistManager() {
		super("Radio6125_PlaylistManager");
	}

	/**
	 * Max age 0 means loadPlaylist accepts the file at any age, whereas a load intent without this
	 * extra defaults to 86400000 ms (24 hours).
	 */
	static Intent createLoadIntent(Context context, String playlistFileName) {

		Intent intent = new Intent(ACTION_LOAD, null, context,
				com.mivorio.dev130378.app172387.Radio6125_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, playlistFileName);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

		return intent;
	}

	/**
	 * Returns null when loading is cancelled or failed, when the file is stale, missing or
	 * unreadable; only the fresh path builds a playlist and notifies AudioService. After a cancel
	 * or failure the status is left at LOADING.
	 */
	private Playlist loadPlaylist(String playlistFileName, long playlistMaxAgeMillis) {

		Playlist playlist = null;

		loader = new Playlist.PlaylistLoader();

		if (loader == null) {

			return playlist;
		}

		try {

			// Taken before the load so the age is measured from when the request started.
			long timeNow = System.currentTimeMillis();

			loader.load(this, playlistFileName);

			if (loader.isCancelled() || loader.hasFailed()) {

				return playlist;
			}

			// Example: timestamp 1000, now 5000 gives age 4000; with a max of 3000 the playlist is
			// STALE. A negative age, from a timestamp later than now, is also stale unless the max
			// is 0 or less.
			long playlistAge = timeNow - loader.timestamp;

			if (playlistMaxAgeMillis <= 0L ||
				(playlistAge >= 0L && playlistAge <= playlistMaxAgeMillis)) {

				playlist = loader.createPlaylist(this);

				setStatus(PlaylistStatus.FRESH);

				AudioService.onPlaylistLoaded(playlist);
			}
			else {

				setStatus(PlaylistStatus.STALE);
			}
		}
		catch (FileNotFoundException exception) {

			setStatus(PlaylistStatus.NOT_FOUND);
		}
		catch (IOException exception) {

			exception.printStackTrace();

			setStatus(PlaylistStatus.ERROR_LOADING);
		}

		return playlist;
	}

	/**
	 * Returns UNKNOWN when no status has been stored; valueOf throws IllegalArgumentException if
	 * the stored name matches no PlaylistStatus constant.
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {

		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		SharedPreferences preferences = contextWrapper.getSharedPreferences(
				STATUS_PREFERENCES, Context.MODE_PRIVATE);

		if (preferences != null && preferences.contains(STATUS_PREF_STATUS)) {

			String statusName =
					preferences.getString(STATUS_PREF_STATUS,
							PlaylistStatus.UNKNOWN.name());

			status = PlaylistStatus.valueOf(statusName);
		}

		return status;
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {

		return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {

		PlaylistStatus status = getStatus(contextWrapper);

		return (status == PlaylistStatus.LOADING ||
					status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {

		PlaylistStatus status = getStatus(contextWrapper);

		return (status == PlaylistStatus.SAVING ||
					status == PlaylistStatus.EXPANDING);
	}

	public static String getActionPrefix() {

		return ACTION_PREFIX;
	}

	static Playlist getCurrentPlaylist() {

		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {

		currentPlaylist = playlist;
	}

	@Override
	public void onCreate() {

		super.onCreate();

		localBroadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {

		// A loader that is doing a save is left alone so that saving can finish; otherwise a
		// pending or running load is marked cancelled.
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

		if (intent == null) {

			return;
		}

		String action = intent.getAction();

		if (ACTION_LOAD.equals(action)) {

			// Set before the filename is checked so readers of the stored status see the load has
			// begun.
			setStatus(PlaylistStatus.LOADING);

			final String playlistFileName = intent.getStringExtra(EXTRA_FILENAME);

			final long playlistMaxAgeMillis = intent.getLongExtra(
					EXTRA_MAX_AGE_MILLISECS, 86400000L);

			if (playlistFileName == null || "".equals(playlistFileName)) {

				setStatus(PlaylistStatus.ERROR_LOADING);

				broadcastError(playlistFileName, null);

				return;
			}

			Playlist playlist = loadPlaylist(playlistFileName, playlistMaxAgeMillis);

			// Checked after the load returns, so a cancel that arrived mid-load overrides a FRESH
			// result with CANCELLED_LOADING and no playlist is published.
			if (cancelled || (loader != null && loader.isCancelled()) ||
				(expander != null && expander.isCancelled())) {

				setStatus(PlaylistStatus.CANCELLED_LOADING);

				broadcastError(playlistFileName, null);

				return;
			}

			if (playlist != null) {

				if (playlist != null) {

					Intent loadedIntent = new Intent();

					loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
					loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);

					// Stored before the broadcast so receivers can fetch it with
					// getCurrentPlaylist.
					currentPlaylist = playlist;

					loadedIntent.putExtra(EXTRA_FILENAME, playlistFileName);
					loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

					localBroadcastManager.sendBroadcast(loadedIntent);
				}
			}
			else {

				Intent notLoadedIntent = new Intent();

				notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
				notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);

				// Carries the status loadPlaylist left behind, such as STALE, NOT_FOUND or
				// ERROR_LOADING, or still LOADING when the loader reported failure.
				notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
				notLoadedIntent.putExtra(EXTRA_FILENAME, playlistFileName);

				localBroadcastManager.sendBroadcast(notLoadedIntent);
			}
		}
		else if (ACTION_EXPAND.equals(action)) {

			setStatus(PlaylistStatus.EXPANDING);

			Playlist playlist = null;

			// Expansion always starts from the playlist currently held in the static field.
			Playlist loadedPlaylist = getCurrentPlaylist();

			if (loadedPlaylist != null) {

				String playlistId = loadedPlaylist.id;

				// An id of 0 is not a valid resource, so getStringArray would throw
				// Resources.NotFoundException if an expand intent omits these extras.
				final int filesResourceId = intent.getIntExtra(
						EXTRA_FILES_RES_ID, 0);

				final int titlesResourceId = intent.getIntExtra(
						EXTRA_TITLES_RES_ID, 0);

				final int descriptionsResourceId = intent.getIntExtra(
						EXTRA_DESCRIPTIONS_RES_ID, 0);

				final int trackTypesResourceId = intent.getIntExtra(
						EXTRA_TRACK_TYPES_RES_ID, 0);

				final String playlistFileName = intent.getStringExtra(EXTRA_FILENAME);

				// A null filename passes this check; savePlaylist then rejects it and reports
				// ERROR_SAVING.
				boolean saveAfterExpanding = !"".equals(playlistFileName) &&
						intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

				if (cancelled) {

					setStatus(PlaylistStatus.CANCELLED_EXPANDING);

					broadcastError(null, loadedPlaylist.id);

					return;
				}
				else if (loadedPlaylist != null) {

					Resources resources = getResources();

					if (resources != null) {

						expander = new Playlist.PlaylistExpander(
								loadedPlaylist.id, loadedPlaylist.title);

						if (expander != null) {

							String[] files =
									resources.getStringArray(filesResourceId);

							String[] titles =
									resources.getStringArray(titlesResourceId);

							String[] descriptions =
									resources.getStringArray(descriptionsResourceId);

							String[] trackTypes =
									resources.getStringArray(trackTypesResourceId);

							expander.author = loadedPlaylist.author;
							expander.genre = loadedPlaylist.genre;
							expander.album = loadedPlaylist.album;
							expander.imageUrl = loadedPlaylist.imageUrl;

							// Metadata is copied from the loaded playlist before expanding so the
							// built playlist keeps its author, genre, album and image.
							playlist = expander.expand(files, titles,
									descriptions, trackTypes).build();
						}
					}
				}

				// Catches a cancel from onStartCommand or onDestroy that arrived while expand was
				// running.
				if ((expander != null && expander.isCancelled())) {

					setStatus(PlaylistStatus.CANCELLED_EXPANDING);

					broadcastError(null, playlistId);

					return;
				}

				if (playlist != null) {

					setStatus(PlaylistStatus.EXPANDED);

					AudioService.onPlaylistExpanded(loadedPlaylist);

					if (playlist != null) {

						Intent expandedIntent = new Intent();

						expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
						expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);

						currentPlaylist = playlist;

						expandedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

						localBroadcastManager.sendBroadcast(expandedIntent);
					}

					// Reuses the save path, so the status moves from EXPANDED to SAVING and then
					// SAVED or ERROR_SAVING.
					if (saveAfterExpanding) {

						savePlaylist(playlist, playlistFileName);
					}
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

			final String playlistFileName =
					intent.getStringExtra(EXTRA_FILENAME);

			// With no current playlist or no filename, savePlaylist reports ERROR_SAVING.
			savePlaylist(getCurrentPlaylist(), playlistFileName);
		}
		else if (ACTION_CANCEL.equals(action)) {

			// Cancelling is handled in onStartCommand().
		}
	}

	/**
	 * Runs on the main thread when the intent arrives, so a cancel takes effect at once instead of
	 * waiting behind queued intents. stopSelf ends the service, so onDestroy runs and intents
	 * still in the queue are not handled.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		if (intent != null) {

			String action = intent.getAction();

			if (ACTION_CANCEL.equals(action)) {

				cancelled = true;

				if (loader != null) {

					loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}

				if (expander != null) {

					expander.cancel();
				}

				stopSelf();
			}
		}

		// The cancel intent is still passed on and queued, and onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * The do-while(false) is a block that break can leave early; error stays true for a null
	 * playlist, a null or empty filename, or an IOException, and each of these ends in
	 * ERROR_SAVING plus an error broadcast. The shared loader field is replaced by one wrapping
	 * the playlist, which is why onDestroy checks for SAVING before cancelling it.
	 */
	private void savePlaylist(Playlist playlist, String playlistFileName) {

		boolean error;

		do {

			error = true;

			if (playlist == null || playlistFileName == null ||
				"".equals(playlistFileName)) {

				break;
			}

			setStatus(PlaylistStatus.SAVING);

			loader = new Playlist.PlaylistLoader(playlist);

			if (loader == null) {

				return;
			}

			try {

				loader.save(this, playlistFileName);

				error = false;

				setStatus(PlaylistStatus.SAVED);

				Intent savedIntent = new Intent();

				savedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
				savedIntent.addCategory(Intent.CATEGORY_DEFAULT);

				savedIntent.putExtra(EXTRA_FILENAME, playlistFileName);

				localBroadcastManager.sendBroadcast(savedIntent);
			}
			catch (IOException exception) {

				exception.printStackTrace();
			}
		}
		while (false);


		if (error) {

			setStatus(PlaylistStatus.ERROR_SAVING);

			broadcastError(playlistFileName, null);
		}
	}

	/**
	 * commit writes synchronously, so a getStatus call made right after this returns already sees
	 * the new value.
	 */
	private void setStatus(PlaylistStatus status) {

		this.status = status;

		SharedPreferences preferences = getSharedPreferences(
				STATUS_PREFERENCES, Context.MODE_PRIVATE);

		if (preferences != null) {

			SharedPreferences.Editor editor = preferences.edit();

			if (editor != null) {

				editor.putString(STATUS_PREF_STATUS, status.name());

				editor.commit();
			}
		}
	}

	/**
	 * Sends the current status field, so callers set the error status first; filename and id
	 * extras are added only when they are not null.
	 */
	private void broadcastError(String playlistFileName, String playlistId) {

		Intent errorIntent = new Intent();

		errorIntent.setAction(BROADCAST_ERROR);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);

		errorIntent.putExtra(EXTRA_STATUS, status.name());

		if (playlistFileName != null) {

			errorIntent.putExtra(EXTRA_FILENAME, playlistFileName);
		}

		if (playlistId != null) {

			errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}

		localBroadcastManager.sendBroadcast(errorIntent);
	}
}
