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
 * Runs in a separate thread and handles long-running Playlist operations
 */
public class Radio83347_PlaylistManager extends IntentService {
	//----------------------------------------------------------------------------------------------
	//	Constants
	//----------------------------------------------------------------------------------------------

	// Actions sent to the manager (and filters on received broadcasts)
	private static final String ACTION_PREFIX = "com.mivorio.dev130378.app172387.Radio83347.PlaylistManager.";
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	// Broadcast actions
	public static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX +
			"broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX +
			"broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX +
			"broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX +
			"broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";

	// Extras to be sent with intents or broadcasts
	private static final String EXTRA_PREFIX = "com.mivorio.dev130378.app172387.PlaylistManager.";
	public static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
	public static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
	public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

	/**
	 * The action prefix without its trailing dot, e.g.
	 * "com.mivorio.dev130378.app172387.Radio83347.PlaylistManager".
	 */
	public static final String PLAYLIST_MANAGER_PREFS = ACTION_PREFIX.substring(0,
			ACTION_PREFIX.length() - 1);



	//----------------------------------------------------------------------------------------------
	//	Other Members
	//----------------------------------------------------------------------------------------------
	private LocalBroadcastManager broadcastManager;	// for sending broadcasts
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Static so the playlist outlives this service instance and is shared with callers through
	 * getLoadedPlaylist.
	 */
	private static Playlist loadedPlaylist;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile boolean cancelled;

	//----------------------------------------------------------------------------------------------
	//	Static helper methods
	//----------------------------------------------------------------------------------------------

	/**
	 * Create an intent that causes the manager to load the specified Playlist
	 * @param context Context (usually an Activity) that will send the intent
	 * @param filename Name of the file to load
	 * @return The intent
	 */
	static Intent createLoadIntent(final Context context, final String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Radio83347_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// Zero max age tells loadPlaylist to accept the file whatever its age.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Test whether a playlist is being expanded
	 * @param context Context to get current playlist status from
	 * @return true iff a Playlist is being expanded
	 */
	static boolean isExpanding(final ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * Test whether a playlist is being loaded
	 * @param context Context to get current playlist status from
	 * @return true iff a Playlist is being loaded or expanded
	 */
	static boolean isLoadingOrExpanding(final ContextWrapper context) {
		final PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	/**
	 * Test whether a playlist is being saved
	 * @param context Context to get current playlist status from
	 * @return true iff a Playlist is being saved or expanded
	 */
	static boolean isSavingOrExpanding(final ContextWrapper context) {
		final PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	/**
	 * Get the current status of the Playlist Manager
	 * @param context Context for the query
	 * @return The current status
	 */
	static PlaylistStatus getStatus(final ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		// Status is read from shared preferences rather than the field so other components can
		// query it without an instance of this service.
		SharedPreferences prefs = context.getSharedPreferences(PLAYLIST_MANAGER_PREFS, MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains("STATUS")) {
				// The stored text must be a PlaylistStatus constant name; renaming a constant
				// makes an earlier stored value fail in valueOf.
				status = PlaylistStatus.valueOf(prefs.getString("STATUS",
						PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}

	/**
	 * Set the status of the current playlist
	 * @param status New status
	 */
	private void setStatus(final PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = getSharedPreferences(PLAYLIST_MANAGER_PREFS,
				MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				// commit() writes synchronously, so getStatus sees the new value as soon as this
				// returns.
				editor.commit();
			}
		}
	}

	/**
	 * Get the prefix used in all PlaylistManager actions
	 * @return The prefix
	 */
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
	//----------------------------------------------------------------------------------------------
	//	Public Methods - calls from other application components
	//----------------------------------------------------------------------------------------------

	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}

	static void setLoadedPlaylist(final Playlist playlist) {
		loadedPlaylist = playlist;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// The loader is left alone while saving, since savePlaylist reuses the loader field for
		// the write and cancelling it would cut the save short.
		if (status != PlaylistStatus.SAVING && loader != null &&
				(loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}
	//----------------------------------------------------------------------------------------------
	//	Interface Implementations
	//----------------------------------------------------------------------------------------------

	@Override
	protected void onHandleIntent(final Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				final long maxAgeMillisecs =
						intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				if (filename != null && !"".equals(filename)) {
					final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
					// These flags are set from onStartCommand on the main thread while this runs
					// on the worker thread, hence the volatile fields.
					if (cancelled || (loader != null && loader.isCancelled()) ||
							(expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else {
						// A null playlist keeps the status loadPlaylist left, e.g. STALE,
						// NOT_FOUND or ERROR_LOADING, or still LOADING if the loader failed
						// without an exception; it goes out in EXTRA_STATUS.
						if (playlist != null) {
							if (playlist != null) {
								final Intent broadcast = new Intent();
								broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
								broadcast.addCategory(Intent.CATEGORY_DEFAULT);
								// Assigned before sending so receivers of the broadcast already
								// find it through getLoadedPlaylist.
								loadedPlaylist = playlist;	// available to all calling threads
								broadcast.putExtra(EXTRA_FILENAME, filename);
								broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								broadcastManager.sendBroadcast(broadcast);
							}
						}
						else {
							final Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							broadcast.putExtra(EXTRA_STATUS, status.name());
							broadcast.putExtra(EXTRA_FILENAME, filename);
							broadcastManager.sendBroadcast(broadcast);
						}
					}
				}
				else {
					// Reached for a null or empty filename.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if (ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				// has this playlist already been loaded?
				final Playlist playlist = loadedPlaylist;
				if (playlist != null) {
					// get all details from the loaded playlist
					final String playlistId = playlist.id;
					Playlist newPlaylist = null;
					// Resource ids default to 0; getStringArray throws Resources.NotFoundException
					// for an id that does not exist, so callers must supply all four.
					final int filesResId =
							intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId =
							intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId =
							intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId =
							intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// An empty filename turns saving off; a null one still reaches savePlaylist,
					// which then reports ERROR_SAVING.
					final boolean saveAfterExpanding = !"".equals(filename) &&
							intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					}
					else if (playlist != null) {
						final Resources resources = getResources();
						if (resources != null) {
							// Only id and title go to the constructor; the other metadata is
							// copied below before expanding.
							expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
							if (expander != null) {
								// load the string arrays from Android resources
								final String[] files = resources.getStringArray(filesResId);
								final String[] titles = resources.getStringArray(titlesResId);
								final String[] descriptions = resources.getStringArray(descriptionsResId);
								final String[] trackTypes = resources.getStringArray(trackTypesResId);
								// set up the Expander
								expander.creator = playlist.creator;
								expander.info = playlist.info;
								expander.annotation = playlist.annotation;
								expander.image = playlist.image;
								// run it
								newPlaylist = expander.expand(files, titles, descriptions,
										trackTypes).build();
							}
						}
					}
					// Cancellation wins over a result, so a cancel during expand never replaces
					// the loaded playlist.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if (newPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(playlist);	// update info in service
						if (newPlaylist != null) {
							final Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// Replaced before the broadcast so receivers read the expanded
							// playlist.
							loadedPlaylist = newPlaylist;	// available to all calling threads
							broadcast.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
							broadcastManager.sendBroadcast(broadcast);
						}
						// now save the expanded playlist, if necessary
						if (saveAfterExpanding) {
							// Saving follows the EXPANDED broadcast, so status moves on to SAVING
							// and then SAVED or ERROR_SAVING.
							savePlaylist(newPlaylist, filename);
						}
					}
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
				else {
					// Nothing is loaded to expand, so the error carries neither filename nor
					// playlist id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever playlist is currently loaded; a null one gives ERROR_SAVING.
				final Playlist playlist = loadedPlaylist;
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			}
			else if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand()
			}
		}
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		// Cancel is handled here because onStartCommand runs on the main thread as soon as the
		// intent arrives, while onHandleIntent would only see it after the running load or expand
		// had finished.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			// Stays true for the rest of this service instance.
			cancelled = true;
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			stopSelf();	// stop this service as soon as it's finished
						// NB: onHandleIntent() will not be called on any queued intents
		}
		// The cancel intent is still queued through super; onHandleIntent does nothing with it.
		return super.onStartCommand(intent, flags, startId);
	}

	//----------------------------------------------------------------------------------------------
	//	Non-public Methods
	//----------------------------------------------------------------------------------------------
	// called to load the requested playlist
	// returns the playlist, or null if not successfully loaded
	private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Age is measured from the moment before the load started.
				final long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (!(loader.isCancelled() || loader.hasFailed())) {
					final long fileDate = loader.timestamp;
					final long age = now - fileDate;
					// zero maxAge means any age
					if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
						setStatus(PlaylistStatus.STALE);
					}
					else {
						playlist = loader.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);	// update info in service
					}
				}
			}
			catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	// saves the specified Playlist under the specified name
	private void savePlaylist(final Playlist playlist, final String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Reuses the loader field, which is why onDestroy skips cancelling it during SAVING.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					final Intent broadcast = new Intent();
					broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(broadcast);
				}
				catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
		else {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	// broadcasts an error
	private void broadcastError(final String filename, final String playlistId) {
		final Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// Sends the current status, so callers must set it before calling this.
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcast.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(broadcast);
	}

	public Radio83347_PlaylistManager() {
		// The name is used for the worker thread.
		super(Radio83347_PlaylistManager.class.getSimpleName());
	}


}
