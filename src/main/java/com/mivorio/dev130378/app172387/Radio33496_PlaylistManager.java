/*
 * Runs playlist load, expand and save requests one at a time on the worker thread of an
 * IntentService and reports each outcome through local broadcasts. A LOAD reads and age-checks a
 * file, then stores the result as the static current playlist. A later EXPAND builds a larger
 * playlist from that one plus string-array resources, and it can chain a save. A SAVE writes the
 * current playlist to a file. Each step records a PlaylistStatus both in a volatile field and in
 * private shared preferences, so the static helpers can read progress from any component, while a
 * CANCEL is acted on at once in onStartCommand instead of waiting in the queue.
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

/**
 * An {@link IntentService} subclass for handling asynchronous playlist<br>
 * loading, saving and expanding requests. This {@link IntentService}<br>
 * operates out of a single thread, so beware of long processing times
 * since this<br>
 * will block all other operations once started.<br>
 * Helper methods are provided for creating load intents and for checking<br>
 * the last known status of the playlist data, kept in shared preferences.<br>
 */
public class Radio33496_PlaylistManager extends IntentService {

	/**
	 * The current loadable/savable Playlist instance in memory
	 */
	private static Playlist currentPlaylist;

	/**
	 * Obtained in onCreate and used for every result and error broadcast, so no broadcast can be
	 * sent before onCreate has run.
	 */
	private LocalBroadcastManager broadcastManager;

	/**
	 * Volatile because the worker thread replaces it in loadPlaylist and savePlaylist, while
	 * onStartCommand and onDestroy read and cancel it on the main thread.
	 */
	private volatile Playlist.PlaylistLoader loader;

	/**
	 * Created per EXPAND request on the worker thread and cancelled from the main thread, hence
	 * volatile; it keeps the last expander after the request finishes.
	 */
	private volatile Playlist.PlaylistExpander expander;

	/**
	 * In-memory copy of the status that setStatus also persists; broadcastError and the
	 * PLAYLIST_NOT_LOADED broadcast send its name.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Only ever set to true, by a CANCEL in onStartCommand, so every later LOAD or EXPAND handled
	 * by the same service instance is reported as cancelled.
	 */
	private volatile boolean cancelled;

	/**
	 * Returns the text that the action and broadcast names in this class start with; the extra
	 * keys use a different prefix.
	 */
	public static String getPrefix() {
		return "com.mivorio.dev130378.app172387.Radio33496.PlaylistManager.";
	}

	/**
	 * Reads the status last written by setStatus from the shared preferences file, falling back to
	 * UNKNOWN when no status has been stored yet.
	 */
	static PlaylistStatus getStatus(ContextWrapper c) {
		PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;

		SharedPreferences settings = c.getSharedPreferences(
				"com.mivorio.dev130378.app172387.Radio33496.PlaylistManager",
				Context.MODE_PRIVATE);
		if (settings != null && settings.contains("STATUS")) {
			playlistStatus = PlaylistStatus.valueOf(settings.getString(
					"STATUS", PlaylistStatus.UNKNOWN.name()));
		}

		return playlistStatus;
	}

	/**
	 * Answers from the persisted status, not from a running instance, so it works whether or not
	 * the service is alive.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper c) {
		PlaylistStatus status = getStatus(c);
		return status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper c) {
		PlaylistStatus status = getStatus(c);
		return status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(ContextWrapper c) {
		return getStatus(c) == PlaylistStatus.EXPANDING;
	}

	/**
	 * The static playlist is shared by all instances and callers; LOAD, EXPAND and
	 * setCurrentPlaylist replace it, and EXPAND and SAVE read it.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * A max age of 0 turns off the age check in loadPlaylist, so any successfully read file is
	 * accepted; without this extra the default would be one day.
	 */
	static Intent createLoadIntent(Context c, String fileName) {
		Intent loadIntent = new Intent(c, Radio33496_PlaylistManager.class);
		loadIntent.setAction("com.mivorio.dev130378.app172387.Radio33496.PlaylistManager.action.LOAD");
		loadIntent.putExtra("com.mivorio.dev130378.app172387.PlaylistManager.extra.FILENAME", fileName);
		loadIntent.putExtra("com.mivorio.dev130378.app172387.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return loadIntent;
	}

	public Radio33496_PlaylistManager() {
		// The name is given to the worker thread that IntentService uses for onHandleIntent.
		super("Radio33496_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager
				.getInstance(this);
	}

	/**
	 * Runs on the main thread before the intent is queued, so a CANCEL can stop work that the
	 * worker thread is still doing.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if ("com.mivorio.dev130378.app172387.Radio33496.PlaylistManager.action.CANCEL"
					.equals(action)) {
				cancelled = true;

				if (loader != null) {
					// Marking the loader cancelled lets loadPlaylist and onHandleIntent see the
					// cancellation through isCancelled once load returns.
					loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}

				if (expander != null) {
					expander.cancel();
				}

				stopSelf();
			}
		}

		// The CANCEL intent is still queued here, and onHandleIntent then ignores it.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		// Cancel downloading and/or parsing the playlist file, unless
		// saving which we don't want to cancel
		if (status != PlaylistStatus.SAVING) {
			// The loader is also used by savePlaylist, so it is left alone while saving so that a
			// write in progress completes.
			if (loader != null && (loader.isRunning() || loader.isPending())) {
				loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
		}

		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();
			// The LOAD path ends in exactly one broadcast: PLAYLIST_LOADED, PLAYLIST_NOT_LOADED,
			// or ERROR.
			if ("com.mivorio.dev130378.app172387.Radio33496.PlaylistManager.action.LOAD"
					.equals(action)) {
				setStatus(PlaylistStatus.LOADING);

				final String fileName = intent
						.getStringExtra("com.mivorio.dev130378.app172387.PlaylistManager.extra.FILENAME");
				// The default 86400000 ms is one day (24 × 60 × 60 × 1000).
				final long maxAgeMilliSecs = intent
						.getLongExtra(
								"com.mivorio.dev130378.app172387.PlaylistManager.extra.MAX_AGE_MILLISECS",
								86400000L);
				
				if (fileName != null && !"".equals(fileName)) {
					final Playlist playlist = loadPlaylist(fileName,
								maxAgeMilliSecs);

					// Cancellation is checked before the result, so a cancelled request reports
					// CANCELLED_LOADING even if a playlist came back.
					if (cancelled
							|| (loader != null && loader.isCancelled())
							|| (expander != null && expander
									.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);

						broadcastError(fileName, null);
					}
					else if (playlist != null) {
						if (playlist != null) {
							// Send a broadcast indicating a new Playlist has
							// becoming available
							Intent newPlaylistLoaded;
							newPlaylistLoaded = new Intent();
							newPlaylistLoaded
									.setAction("com.mivorio.dev130378.app172387.Radio33496.PlaylistManager.broadcast.PLAYLIST_LOADED");
							newPlaylistLoaded
									.addCategory(Intent.CATEGORY_DEFAULT);
							// Save the loaded playlist into our global
							// var
							Radio33496_PlaylistManager.currentPlaylist = playlist;
							// Send the result so that all components know
							// its now available
							newPlaylistLoaded.putExtra(
									"com.mivorio.dev130378.app172387.PlaylistManager.extra.FILENAME", fileName);
							newPlaylistLoaded.putExtra(
									"com.mivorio.dev130378.app172387.PlaylistManager.extra.PLAYLIST_ID",
									playlist.id);
							broadcastManager.sendBroadcast(newPlaylistLoaded);
						}
					}
					else {
						// The status sent here is whatever loadPlaylist left: STALE, NOT_FOUND or
						// ERROR_LOADING, or still LOADING when the loader failed without throwing.
						final Intent playlistNotLoaded = new Intent();
						playlistNotLoaded
								.setAction("com.mivorio.dev130378.app172387.Radio33496.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						playlistNotLoaded.addCategory(Intent.CATEGORY_DEFAULT);
						playlistNotLoaded.putExtra(
								"com.mivorio.dev130378.app172387.PlaylistManager.extra.STATUS", status.name());
						playlistNotLoaded.putExtra(
								"com.mivorio.dev130378.app172387.PlaylistManager.extra.FILENAME", fileName);
						broadcastManager.sendBroadcast(playlistNotLoaded);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_LOADING);

					broadcastError(fileName, null);
				}
			}
			else if ("com.mivorio.dev130378.app172387.Radio33496.PlaylistManager.action.EXPAND"
					.equals(action)) {
				// EXPAND relies on a playlist that an earlier LOAD or setCurrentPlaylist has
				// placed in the static field.
				setStatus(PlaylistStatus.EXPANDING);

				// Expects the playlist to have been loaded by an earlier
				// request on the queue
				final Playlist localPlaylist = Radio33496_PlaylistManager.currentPlaylist;
				if (localPlaylist != null) {
					String playlistId = localPlaylist.id;

					// A missing resource ID extra comes back as 0, which is passed unchanged to
					// getStringArray below.
					int filesResId = intent.getIntExtra(
							"com.mivorio.dev130378.app172387.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResId = intent.getIntExtra(
							"com.mivorio.dev130378.app172387.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsResId = intent.getIntExtra(
							"com.mivorio.dev130378.app172387.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesResId = intent.getIntExtra(
							"com.mivorio.dev130378.app172387.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					final String fileName = intent
							.getStringExtra("com.mivorio.dev130378.app172387.PlaylistManager.extra.FILENAME");
					// With a null file name, "".equals gives false, so a true extra still requests
					// a save; savePlaylist then rejects the null name and reports ERROR_SAVING.
					final boolean saveAfterExpanding = (!"".equals(fileName) && intent
							.getBooleanExtra(
									"com.mivorio.dev130378.app172387.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
									false));

					Playlist expandedPlaylist;
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						
						broadcastError(null, localPlaylist.id);
						
						expandedPlaylist = null;
						// Returning here skips the result handling below, so the error broadcast
						// above is the only one sent for this request.
						return;
					}
					else if (localPlaylist != null) {
						final Resources resources = getResources();
						if (resources != null) {
							expander = new Playlist.PlaylistExpander(
									localPlaylist.id, localPlaylist.title);
							if (expander != null) {
								final String[] filesWithDuration = resources
										.getStringArray(filesResId);
								final String[] titles = resources
										.getStringArray(titlesResId);
								final String[] descriptions = resources
										.getStringArray(descriptionsResId);
								final String[] trackTypes = resources
										.getStringArray(trackTypesResId);

								expander.description = localPlaylist.description;
								expander.imageUrl = localPlaylist.imageUrl;
								expander.author = localPlaylist.author;
								expander.category = localPlaylist.category;
														
								// The four resource arrays are passed in the same order and are
								// expanded together with the copied metadata into a new playlist.
								expandedPlaylist = expander.expand(filesWithDuration,
										titles, descriptions, trackTypes).build();
							}
							else {
								// Unable to create expander to expand playlist,
								// bonk
								expandedPlaylist = null;
							}
						}
						else {
							// Unable to get resources to expand playlist, bonk
							expandedPlaylist = null;
						}
					}
					else {
						expandedPlaylist = null;
					}

					// As with LOAD, cancellation takes precedence over a built result.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);

						broadcastError(null, playlistId);
					}
					else if (expandedPlaylist != null) {
						// Advance status
						setStatus(PlaylistStatus.EXPANDED);

						// Remove the old Playlist from the Player thread
						AudioService.onPlaylistExpanded(localPlaylist);

						if (expandedPlaylist != null) {
							// Send a broadcast indicating a new Playlist has
							// becoming available
							Intent newPlaylistExpanded;
							newPlaylistExpanded = new Intent();
							newPlaylistExpanded
									.setAction("com.mivorio.dev130378.app172387.Radio33496.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							newPlaylistExpanded
									.addCategory(Intent.CATEGORY_DEFAULT);
							// Save the expanded playlist into our global var
							Radio33496_PlaylistManager.currentPlaylist = expandedPlaylist;
							// Send the result so that all components know its
							// now available
							newPlaylistExpanded.putExtra(
									"com.mivorio.dev130378.app172387.PlaylistManager.extra.PLAYLIST_ID",
									expandedPlaylist.id);
							broadcastManager.sendBroadcast(newPlaylistExpanded);
						}

						// Save the expanded playlist if requested
						if (saveAfterExpanding) {
							// The save runs synchronously on this worker thread after the EXPANDED
							// broadcast, so listeners learn of the expansion first and then get
							// SAVED or ERROR.
							savePlaylist(expandedPlaylist, fileName);
						}
					}
					else {
						// Failed to expand playlist
						setStatus(PlaylistStatus.ERROR_EXPANDING);

						broadcastError(null, playlistId);
					}
				}
				else {
					// Failed to expand playlist
					setStatus(PlaylistStatus.ERROR_EXPANDING);

					broadcastError(null, null);
				}
			}
			else if ("com.mivorio.dev130378.app172387.Radio33496.PlaylistManager.action.SAVE"
					.equals(action)) {
				setStatus(PlaylistStatus.SAVING);

				final Playlist localPlaylist = Radio33496_PlaylistManager.currentPlaylist;
				final String fileName = intent
						.getStringExtra("com.mivorio.dev130378.app172387.PlaylistManager.extra.FILENAME");
				// savePlaylist does its own validation, so a null current playlist or a missing
				// name ends in ERROR_SAVING.
				savePlaylist(localPlaylist, fileName);
			}
			else if ("com.mivorio.dev130378.app172387.Radio33496.PlaylistManager.action.CANCEL"
					.equals(action)) {
				// Cancelling is handled in onStartCommand
			}
		}
	}

	private Playlist loadPlaylist(final String fileName,
			final long maxAgeMilliSecs) {
		Playlist playlist = null;

		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The current time is captured before loading, so the age is measured from when
				// the request started rather than from when the read finished.
				final long now = System.currentTimeMillis();

				// Try to load the named file, and if found parse the contents
				// and return a new Playlist instance
				loader.load(this, fileName);

				// Only parse if we've loaded successfully
				if (!loader.isCancelled()
						&& loader.hasFailed() == false) {
					// Does the file we loaded have a valid creation timestamp?
					final long age = now - loader.timestamp;
					// The && binds tighter than ||, so any file is fresh when the limit is 0 or
					// less. Otherwise the age must lie between 0 and the limit; for example, with
					// a one-day limit a file stamped an hour earlier has age 3600000 and is fresh,
					// while a timestamp in the future gives a negative age and counts as stale.
					if (maxAgeMilliSecs <= 0 || age >= 0
							&& age <= maxAgeMilliSecs) {
						playlist = loader.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						
						// Reset the Player's idea of its Playlist
						AudioService.onPlaylistLoaded(playlist);
					}
					else {
						// Its stale, report that status
						setStatus(PlaylistStatus.STALE);
					}
				}
			}
			catch (FileNotFoundException e) {
				playlist = null;
				// FileNotFoundException is caught before IOException, its superclass, so a missing
				// file gets NOT_FOUND instead of ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) {
				e.printStackTrace();
				playlist = null;
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	/**
	 * The saved flag starts false, so any path that does not reach a successful write ends in
	 * ERROR_SAVING. That covers a null playlist, a null or empty name, or an IOException.
	 */
	private void savePlaylist(Playlist playlist, String outputFileName) {
		boolean saved = false;

		if (playlist != null && outputFileName != null
				&& !"".equals(outputFileName)) {
			// Save the playlist to the file we were given
			setStatus(PlaylistStatus.SAVING);

			// Replaces the shared loader field, which lets onStartCommand and onDestroy act on the
			// loader used for this save.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}

			try {
				loader.save(this, outputFileName);
				saved = true;
				setStatus(PlaylistStatus.SAVED);

				final Intent savedIntent = new Intent();
				savedIntent.setAction("com.mivorio.dev130378.app172387.Radio33496.PlaylistManager.broadcast.PLAYLIST_SAVED");
				savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
				savedIntent.putExtra("com.mivorio.dev130378.app172387.PlaylistManager.extra.FILENAME",
						outputFileName);
				broadcastManager.sendBroadcast(savedIntent);
			}
			catch (IOException e) {
				e.printStackTrace();
				saved = false;
			}
		}

		if (!saved) {
			setStatus(PlaylistStatus.ERROR_SAVING);

			broadcastError(outputFileName, null);
		}
	}

	/**
	 * The status extra is always sent, and the file name and playlist ID are added only when
	 * non-null, so receivers must handle either one being absent.
	 */
	private void broadcastError(String fileName, String playlistId) {
		final Intent statusBroadcastIntent = new Intent();
		statusBroadcastIntent.setAction("com.mivorio.dev130378.app172387.Radio33496.PlaylistManager.broadcast.ERROR");
		statusBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		statusBroadcastIntent.putExtra("com.mivorio.dev130378.app172387.PlaylistManager.extra.STATUS",
				status.name());
		if (fileName != null) {
			statusBroadcastIntent.putExtra("com.mivorio.dev130378.app172387.PlaylistManager.extra.FILENAME",
					fileName);

		}
		if (playlistId != null) {
			statusBroadcastIntent.putExtra("com.mivorio.dev130378.app172387.PlaylistManager.extra.PLAYLIST_ID",
					playlistId);
		}
		broadcastManager.sendBroadcast(statusBroadcastIntent);
	}

	/**
	 * The volatile field serves this instance, and the preferences copy lets the static helpers
	 * read status without a service reference.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;

		// Keep status in a place that can be inspected anytime
		SharedPreferences settings = getSharedPreferences(
				"com.mivorio.dev130378.app172387.Radio33496.PlaylistManager",
				Context.MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString("STATUS", newStatus.name());
				// commit writes synchronously, so a getStatus call made right after setStatus
				// returns sees the new value.
				editor.commit();
			}
		}
	}
}
