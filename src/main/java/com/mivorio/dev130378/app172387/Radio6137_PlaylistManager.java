/*
 * Runs playlist jobs as an IntentService: loading a playlist file, expanding the current playlist
 * from string-array resources, saving it to a file, and cancelling whatever job is running.
 * Callers start the service with an action intent, each queued job runs in onHandleIntent, and
 * results go out as local broadcasts that carry the filename, playlist id or status. Each step
 * writes a PlaylistStatus both to a field and to private SharedPreferences, so the static helpers
 * can read progress from any ContextWrapper. The loaded or expanded playlist is kept in a static
 * field that the expand and save actions both read from.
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
 * onHandleIntent runs queued intents one at a time on a worker thread, while onStartCommand and
 * onDestroy run on the main thread, so fields read by both sides are volatile.
 */
public class Radio6137_PlaylistManager extends IntentService {

	/**
	 * This preferences file holds a single key, the name of the latest PlaylistStatus.
	 */
	private static final String SHARED_PREF_NAME = "com.mivorio.dev130378.app172387.Radio6137.PlaylistManager";
	private static final String PREF_STATUS = "STATUS";

	// intent actions

	private static final String ACTION_LOAD_PLAYLIST = getActionPrefix() + "action.LOAD";
	private static final String ACTION_EXPAND_PLAYLIST = getActionPrefix() + "action.EXPAND";
	private static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";
	private static final String ACTION_SAVE_PLAYLIST = getActionPrefix() + "action.SAVE";

	// broadcast events

	public static final String BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
	/**
	 * Every broadcast goes through LocalBroadcastManager, so only receivers in this process get
	 * it, and each one has CATEGORY_DEFAULT.
	 */
	public static final String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";

	// intent extras

	private static final String EXTRA_FILENAME = "com.mivorio.dev130378.app172387.PlaylistManager.extra.FILENAME";
	/**
	 * A value of 0 or less turns off the staleness check in loadPlaylist.
	 */
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev130378.app172387.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = "com.mivorio.dev130378.app172387.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev130378.app172387.PlaylistManager.extra.PLAYLIST_ID";
	/**
	 * These four resource ids name string arrays that are read together and passed to the expander
	 * in the same order.
	 */
	private static final String EXTRA_FILES_RESID = "com.mivorio.dev130378.app172387.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RESID = "com.mivorio.dev130378.app172387.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RESID = "com.mivorio.dev130378.app172387.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RESID = "com.mivorio.dev130378.app172387.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev130378.app172387.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * This is static, so it outlives each service instance; a successful load or expand replaces
     * it, and save and expand read it.
     */
    private static Playlist currentPlaylist;

	private LocalBroadcastManager broadcastManager;

	/**
	 * This is read by onDestroy on the main thread to decide whether the loader may be cancelled.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * This is set only by a CANCEL in onStartCommand and is never reset on this instance.
	 */
	private volatile boolean cancelled;

	/**
	 * These hold the job in progress so that onStartCommand and onDestroy can cancel it from the
	 * main thread.
	 */
	private volatile Playlist.PlaylistLoader fileStore;
	private volatile Playlist.PlaylistExpander playlistBuilder;

	public Radio6137_PlaylistManager() {
        super("Radio6137_PlaylistManager");
    }

	/**
	 * create intent to load playlist file
	 * @param filename filename
	 * @return a new PlaylistManager intent
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD_PLAYLIST, null, context, Radio6137_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// With a max age of 0, a file of any age is accepted, because loadPlaylist only checks
		// staleness when maxAge > 0.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * loads playlist from file
	 * @param filename filename
	 * @return the loaded playlist, or null if not loaded
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		
		Playlist result = null;

		fileStore = new Playlist.PlaylistLoader();
		
		if (null == fileStore) {
			return result;
		}

		try {
			// The time is taken before loading, so expiry is measured from when the load began.
			long now = System.currentTimeMillis();
			fileStore.load(this, filename);
			// On cancel or failure, result stays null and the status stays as the caller set it,
			// LOADING; onHandleIntent then reports it.
			if (fileStore.isCancelled() || fileStore.hasFailed()) {
				// not loaded, so don't do anything
			} else {
				// For example, with maxAge 3600000 and a file timestamp two hours old, expiry is
				// 7200000 and exceeds maxAge, so the status becomes STALE and null is returned; a
				// timestamp in the future gives a negative expiry, which also counts as stale.
				long expiry = now - fileStore.timestamp;
				if (maxAge > 0 && (expiry < 0 || expiry > maxAge)) {
					setStatus(PlaylistStatus.STALE);
				} else {
					// store it
					result = fileStore.createPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					// AudioService hears about the playlist here, before onHandleIntent stores it
					// as currentPlaylist and broadcasts.
					AudioService.onPlaylistLoaded(result);
				}
			}
		} catch (FileNotFoundException e) {
			// FileNotFoundException is a subclass of IOException, so it has to be caught first to
			// get its own NOT_FOUND status.
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		
		return result;
	}
	
	/**
	 * UNKNOWN is returned when no status has ever been saved; a saved string that matches no enum
	 * constant makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPrefs = context.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
		if (sharedPrefs != null) {
			if (sharedPrefs.contains(PREF_STATUS)) {
				status = PlaylistStatus.valueOf(sharedPrefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}

	/**
	 * Static field initializers call this, so it has to stay static and must not depend on any
	 * instance state.
	 */
	public static String getActionPrefix() {
		return "com.mivorio.dev130378.app172387.Radio6137.PlaylistManager.";
	}

	static void setCurrentPlaylist(Playlist playlist) {
        Radio6137_PlaylistManager.currentPlaylist = playlist;
	}
	
	/**
	 * save the given playlist to the given file
	 * @param filename filename
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		// A missing playlist or an empty or null filename fails before any I/O; broadcastError
		// leaves out a null filename.
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);

			// Wrapping the playlist in a loader lets one object both write the file and act as the
			// cancellable fileStore.
			fileStore = new Playlist.PlaylistLoader(playlist);
			if (null == fileStore) {
				return;
			}

			try {
				fileStore.save(this, filename);
				// SAVED is stored before the broadcast, so receivers that call getStatus see the
				// final state.
				setStatus(PlaylistStatus.SAVED);
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(broadcastIntent);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}
	
	/**
	 * commit writes synchronously, so getStatus reflects the new value as soon as this returns;
	 * the disk write happens on the caller's thread.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences sharedPrefs = getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
		if (sharedPrefs != null) {
			SharedPreferences.Editor prefsEditor = sharedPrefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString(PREF_STATUS, status.name());
				prefsEditor.commit();
			}
		}
	}
	
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status sent is whatever the field holds now, so each caller sets the status before
		// calling this.
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	static Playlist getCurrentPlaylist() {
        return currentPlaylist;
	}


	/**
	 * These helpers read the saved status rather than an instance, so they work while the service
	 * is not running.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		final PlaylistStatus playlistStatus = getStatus(context);
		return playlistStatus == PlaylistStatus.LOADING || playlistStatus == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		final PlaylistStatus playlistStatus = getStatus(context);
		return playlistStatus == PlaylistStatus.SAVING || playlistStatus == PlaylistStatus.EXPANDING;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();

		// onCreate runs before any intent is delivered, so the broadcast manager exists before the
		// first send.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// don't attempt to cancel a save - if the file is half-written and there's no backup, aargh!
		if (status != PlaylistStatus.SAVING) {
			if (fileStore != null && (fileStore.isPending() || fileStore.isRunning())) {
				fileStore.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
		}
		// Unlike the loader, the expander is cancelled whatever the status is.
		if (playlistBuilder != null && (playlistBuilder.isPending() || playlistBuilder.isRunning())) {
			playlistBuilder.cancel();
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {

		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD_PLAYLIST.equals(action)) {
				setStatus(PlaylistStatus.LOADING);

				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// default maximum age is one day
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				// A missing filename is reported as ERROR_LOADING without touching the loader.
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}

				Playlist playlist = loadPlaylist(filename, maxAge);

				// check if a cancel has been issued
				if (cancelled || (fileStore != null && fileStore.isCancelled()) || (playlistBuilder != null && playlistBuilder.isCancelled())) {
					// Any of the three cancel signals counts, whether it was the service flag or a
					// cancel seen by the loader or the expander.
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				} else {
					// load
					if (playlist != null) {
						// success - broadcast this intent
						if (playlist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // currentPlaylist is set before the send, so receivers calling
                            // getCurrentPlaylist get the new playlist.
                            Radio6137_PlaylistManager.currentPlaylist = playlist;
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
					} else {
						// not loaded
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The status tells receivers why nothing loaded, for example NOT_FOUND,
						// STALE or ERROR_LOADING.
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
				}
			} else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				// The static field is copied into a local so that a later reassignment cannot
				// change the source partway through the expansion.
				final Playlist sourcePlaylist = currentPlaylist;
				if (sourcePlaylist != null) {
					final String sourcePlaylistId = sourcePlaylist.id;

					// get params
					int filesId = intent.getIntExtra(EXTRA_FILES_RESID, 0);
					int titlesId = intent.getIntExtra(EXTRA_TITLES_RESID, 0);
					int descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RESID, 0);
					int trackTypeIdsId = intent.getIntExtra(EXTRA_TRACK_TYPES_RESID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// Only an empty string turns saving off; a null filename still passes, and
					// savePlaylist then reports ERROR_SAVING.
					boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					Playlist playlist = null;

					// check if a cancel has been issued
					if (cancelled) {
						// Only the service flag is checked before expanding; a cancel of the
						// expander itself is checked afterwards.
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, sourcePlaylist.id);
						return;
					} else {
						// expand
						if (sourcePlaylist == null) {
						} else {
							Resources r = getResources();
							if (r == null) {
							} else {
								// create array of stations
								playlistBuilder = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.title);
								if (null != playlistBuilder) {
									// Each resource id defaults to 0 when its extra is absent.
									String[] trackFiles = r.getStringArray(filesId);
									String[] trackTitles = r.getStringArray(titlesId);
									String[] trackDescriptions = r.getStringArray(descriptionsId);
									String[] trackTypeIdList = r.getStringArray(trackTypeIdsId);
									// Type, image, description and flags come from the source, so
									// the expanded playlist keeps its metadata.
									playlistBuilder.type = sourcePlaylist.type;
									playlistBuilder.imageUrl = sourcePlaylist.imageUrl;
									playlistBuilder.description = sourcePlaylist.description;
									playlistBuilder.flags = sourcePlaylist.flags;
									playlist = playlistBuilder.expand(trackFiles, trackTitles, trackDescriptions, trackTypeIdList)
											.build();
								}
							}
						}
					}

					// check if a cancel has been issued
					if (playlistBuilder != null && playlistBuilder.isCancelled()) {
						// The error broadcast carries the source id, because no expanded playlist
						// is kept in this case.
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, sourcePlaylistId);
					} else {
						// success - broadcast this intent
						if (playlist != null) {
							setStatus(PlaylistStatus.EXPANDED);
							// AudioService receives the source playlist, while currentPlaylist
							// becomes the expanded one just below.
							AudioService.onPlaylistExpanded(sourcePlaylist);
							if (playlist != null) {
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                Radio6137_PlaylistManager.currentPlaylist = playlist;
								broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								broadcastManager.sendBroadcast(broadcastIntent);
							}
							// Saving comes after the expanded broadcast, so the status moves from
							// EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
							if (saveAfterExpanding) {
								savePlaylist(playlist, filename);
							}
						} else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, sourcePlaylistId);
						}
					}
				} else {
					// Expanding needs a playlist that was loaded or set earlier; without one, no
					// playlist id can be reported.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE_PLAYLIST.equals(action)) {
				// The save writes whatever currentPlaylist holds when this job runs, not when the
				// intent was sent.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
			}
		} else {
			// null intent
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();

			// CANCEL is handled here on the main thread so that it takes effect at once instead of
			// waiting behind the running job in the queue.
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (fileStore != null) {
					fileStore.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}

				if (playlistBuilder != null) {
					playlistBuilder.cancel();
				}

				// stopSelf ends the service, which leads to onDestroy and its cancel checks.
				stopSelf();
			}
		}
		// Every intent, CANCEL included, is still passed on, so it is also queued for
		// onHandleIntent, where CANCEL does nothing.
		return super.onStartCommand(intent, flags, startId);
	}

}
