/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome as a local broadcast whose action starts with getPrefix(). Every step
 * records a PlaylistStatus both in a volatile field and in private SharedPreferences, so other
 * components can poll progress through getStatus without binding to the service. The last loaded
 * or expanded playlist is kept in a static field shared with callers in the same process; expand
 * and save both work on that playlist. Cancel intents are caught in onStartCommand on the main
 * thread and signalled to the worker through volatile flags.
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
 * An IntentService subclass that loads, expands and saves playlists.
 * Requests are sent using Intents.
 * Upon completion, a local broadcast is sent.
 */
public class Radio6119_PlaylistManager extends IntentService {

	public static String getPrefix() {
		return "com.mivorio.dev130378.app172387.Radio6119.PlaylistManager.";
	}
	private static final String ACTION_LOAD = getPrefix() + "action.LOAD";
	private static final String ACTION_EXPAND = getPrefix() + "action.EXPAND";
	private static final String ACTION_SAVE = getPrefix() + "action.SAVE";
	private static final String ACTION_CANCEL = getPrefix() + "action.CANCEL";
	public static final String EXTRA_FILENAME = "com.mivorio.dev130378.app172387.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev130378.app172387.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev130378.app172387.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev130378.app172387.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev130378.app172387.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev130378.app172387.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev130378.app172387.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev130378.app172387.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_STATUS = "com.mivorio.dev130378.app172387.PlaylistManager.extra.STATUS";

	private static final String PREFS_NAME = "com.mivorio.dev130378.app172387.Radio6119.PlaylistManager";

	/**
	 * Written on the worker thread and read by onStartCommand and onDestroy on the main thread,
	 * hence volatile; savePlaylist replaces it with a loader that wraps the playlist being saved.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Static, so it outlives any one service instance; an expand or save request needs an earlier
	 * load, or setCurrentPlaylist, to have filled it.
	 */
	private static Playlist currentPlaylist = null;
	private android.support.v4.content.LocalBroadcastManager broadcastManager;

	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Once set, it stays set for the life of this service instance, so any later LOAD or EXPAND
	 * handled by the same instance reports as cancelled.
	 */
	private volatile boolean cancelled;

	public Radio6119_PlaylistManager() {
		super("Radio6119_PlaylistManager");
	}

	/**
	 * Reads the persisted status rather than the field, so it works from any context. Returns
	 * UNKNOWN when nothing has been stored yet; Enum.valueOf throws IllegalArgumentException if
	 * the stored text is not a constant name.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			String statusStr = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
			result = PlaylistStatus.valueOf(statusStr);
		}
		return result;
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

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		Radio6119_PlaylistManager.currentPlaylist = playlist;
	}

	/**
	 * Creates an intent that asks this service to load the playlist from the given file.
	 *
	 * @see IntentService
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Radio6119_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 turns off the staleness check in loadPlaylist, so any saved data is
		// accepted whatever its timestamp.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// onStartCommand runs before the intent is queued, so cancellation reaches work already
		// running instead of waiting behind it; the intent is still passed to super and later
		// reaches the empty CANCEL branch.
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
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		// While saving, the loader wraps the playlist being written, so it is not marked
		// cancelled; the expander is cancelled in every state.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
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
			final String actionStr = intent.getAction();
			if (ACTION_LOAD.equals(actionStr)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				PlaylistStatus status;
				// Without the extra, the max age is 60 * 60 * 24 * 1000 = 86,400,000 ms, one day.
				final long maxAgeMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 60 * 60 * 24 * 1000);
				if (filename == null || "".equals(filename)) {
					status = PlaylistStatus.ERROR_LOADING;
					setStatus(status);
					broadcastError(filename, null);
				} else {
					Playlist playlist = loadPlaylist(filename, maxAgeMilliseconds);
					// The expander check also counts a cancelled expander left by an earlier
					// EXPAND in this instance.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						status = PlaylistStatus.CANCELLED_LOADING;
						setStatus(status);
						broadcastError(filename, null);
					} else if (playlist == null) {
						Intent bcastIntent = new Intent();
						bcastIntent.setAction(getPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
						bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Carries whatever loadPlaylist last stored: STALE, NOT_FOUND or
						// ERROR_LOADING, or still LOADING when the loader reported failure without
						// throwing.
						bcastIntent.putExtra(EXTRA_STATUS, this.status.name());
						bcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(bcastIntent);
					} else {
						if (playlist != null) {
							// Broadcast that the playlist was loaded.
							Intent bcastIntent = new Intent();
							bcastIntent.setAction(getPrefix() + "broadcast.PLAYLIST_LOADED");
							bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							bcastIntent.putExtra(EXTRA_FILENAME, filename);
							bcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(bcastIntent);
						}
					}
				}
			} else if (ACTION_EXPAND.equals(actionStr)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = null;
				Playlist old_playlist = currentPlaylist;
				if (old_playlist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				} else {
					String old_playlist_id = old_playlist.id;
					// A missing resource id extra defaults to 0, which Resources.getStringArray
					// cannot resolve; the Resources.NotFoundException it throws is not caught
					// here.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes the empty-string test, so saving is still attempted
					// and savePlaylist then reports ERROR_SAVING.
					final boolean saveAfterwards = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					// Checked before building anything, so a cancel that arrived first skips
					// reading the resources.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, old_playlist.id);
						return;
					} else {
						Resources res = getResources();
						if (res != null) {
							// Start by creating an {@link PlaylistExpander} for the {@link Playlist} in currentPlaylist.
							expander = new Playlist.PlaylistExpander(old_playlist.id, old_playlist.title);
							if (expander != null) {
								// Read the track resources.
								final String[] files = res.getStringArray(filesResId);
								final String[] titles = res.getStringArray(titlesResId);
								final String[] descriptions = res.getStringArray(descriptionsResId);
								final String[] trackTypes = res.getStringArray(trackTypesResId);
								// Set fields in expander.
								expander.description = old_playlist.description;
								expander.category = old_playlist.category;
								expander.author = old_playlist.author;
								expander.artwork = old_playlist.artwork;
								// Build the expanded playlist.
								playlist = expander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, old_playlist_id);
					} else if (playlist == null) {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, old_playlist_id);
					} else {
						// Order matters: status becomes EXPANDED and AudioService gets the old
						// playlist before currentPlaylist is swapped and the broadcast goes out.
						// An optional save afterwards then moves the status on to SAVING and SAVED
						// or ERROR_SAVING.
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(old_playlist);
						if (playlist != null) {
							// Broadcast an EXPAND intent with the expanded version.
							Intent bcastIntent = new Intent();
							bcastIntent.setAction(getPrefix() + "broadcast.PLAYLIST_EXPANDED");
							bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							bcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(bcastIntent);
						}
						if (saveAfterwards) {
							savePlaylist(playlist, filename);
						}
					}
				}
			} else if (ACTION_SAVE.equals(actionStr)) {
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saves whatever is current at the moment the intent is handled; with no current
				// playlist the save reports ERROR_SAVING.
				savePlaylist(currentPlaylist, filename);
			} else if (ACTION_CANCEL.equals(actionStr)) {
				// Cancellation is handled in onStartCommand.
			}
		}
	}

	/**
	 * Returns a playlist only when loading finishes without cancellation or failure and the data
	 * passes the age check. In every other case it returns null and leaves the reason in the
	 * stored status.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliseconds) {
		PlaylistStatus status;
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The time is taken before load, so the age excludes however long reading the file
				// takes.
				long start = System.currentTimeMillis();
				loader.load(this, filename);
				if (loader.isCancelled() || loader.hasFailed()) {
				} else {
					// Check age of the loaded data.
					long age = start - loader.timestamp;
					// Example: maxAge 86,400,000 and data saved 90,000,000 ms before start gives
					// an age over the limit, so the result is STALE and no playlist is built. A
					// timestamp later than start gives a negative age and is STALE too.
					if (maxAgeMilliseconds > 0 && (age < 0 || age > maxAgeMilliseconds)) {
						status = PlaylistStatus.STALE;
						setStatus(status);
					} else {
						// Build the playlist from the loaded data.
						playlist = loader.createPlaylist(this);
						status = PlaylistStatus.FRESH;
						setStatus(status);
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			} catch (FileNotFoundException e) {
				status = PlaylistStatus.NOT_FOUND;
				setStatus(status);
			} catch (IOException e) {
				e.printStackTrace();
				status = PlaylistStatus.ERROR_LOADING;
				setStatus(status);
			}
		}
		return playlist;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		PlaylistStatus status;
		// Null and empty filenames are both refused before any loader is created.
		if (playlist == null || filename == null || "".equals(filename)) {
			status = PlaylistStatus.ERROR_SAVING;
			setStatus(status);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			// Replaces the field so onDestroy, seeing status SAVING, leaves this loader alone.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, filename);
				// Broadcast that the playlist was saved.
				status = PlaylistStatus.SAVED;
				setStatus(status);
				Intent bcastIntent = new Intent();
				bcastIntent.setAction(getPrefix() + "broadcast.PLAYLIST_SAVED");
				bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				bcastIntent.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(bcastIntent);
			} catch (IOException e) {
				e.printStackTrace();
				status = PlaylistStatus.ERROR_SAVING;
				setStatus(status);
				broadcastError(filename, null);
			}
		}
	}

	private void setStatus(PlaylistStatus status) {
		// The field is set first because broadcastError and the not-loaded broadcast read it.
		// commit() writes synchronously, so getStatus sees the new value as soon as this returns.
		this.status = status;
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}

	private void broadcastError(String filename, String playlist_id) {
		Intent bcastIntent = new Intent();
		bcastIntent.setAction(getPrefix() + "broadcast.ERROR");
		bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status comes from the field, so callers must call setStatus before broadcasting. The
		// filename and playlist id extras are added only when non-null.
		bcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			bcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlist_id != null) {
			bcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist_id);
		}
		broadcastManager.sendBroadcast(bcastIntent);
	}
}
