/*
 * Runs playlist loading, expanding and saving on an IntentService worker thread and reports each
 * outcome as a local broadcast. It also stores a status name in shared preferences, which the
 * static helpers read from any ContextWrapper. A load stores its result in the static
 * currentPlaylist. An expand reads that playlist and replaces it with the expanded one, and a save
 * writes whatever currentPlaylist holds. ACTION_CANCEL is handled on the main thread in
 * onStartCommand, which flags cancellation and cancels the loader or expander the worker is using.
 * onCreate must run first, because every broadcast goes through the broadcaster it sets.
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

public class Radio6139_PlaylistManager extends IntentService {
	/**
	 * Action and broadcast names are built from this prefix, and getActionPrefix exposes it to
	 * callers.
	 */
	private static final String ACTION_PREFIX = "com.mivorio.dev130378.app172387.Radio6139.PlaylistManager.";

	public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	/**
	 * A long value; when it is absent onHandleIntent uses one day, and zero or less turns off the
	 * staleness check in loadPlaylist.
	 */
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev130378.app172387.PlaylistManager.extra.MAX_AGE_MILLISECS";

	public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	/**
	 * Resource IDs of four string arrays passed together to the expander; each defaults to 0 when
	 * the extra is absent.
	 */
	public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev130378.app172387.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev130378.app172387.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev130378.app172387.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev130378.app172387.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	/**
	 * Honoured only when the filename extra is not empty; a null filename still passes that test,
	 * and savePlaylist then reports ERROR_SAVING.
	 */
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev130378.app172387.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	public static final String EXTRA_FILENAME = "com.mivorio.dev130378.app172387.PlaylistManager.extra.FILENAME";

	public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	/**
	 * Carries EXTRA_STATUS, the status name at the moment of sending, plus the filename or
	 * playlist id when the caller has one.
	 */
	public static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
	public static final String EXTRA_STATUS = "com.mivorio.dev130378.app172387.PlaylistManager.extra.STATUS";

	public static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev130378.app172387.PlaylistManager.extra.PLAYLIST_ID";

	public static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	
	private static final String SHARED_PREFERENCE_PREFIX = "com.mivorio.dev130378.app172387.Radio6139.PlaylistManager";
    private	static final String STATUS_KEY = "STATUS";		

	/**
	 * Static, so it outlives each service instance; a successful load or expand sets it, and
	 * expand and save read it.
	 */
	private static Playlist currentPlaylist = null;

	/**
	 * In-memory copy of the stored status; broadcastError reads it, so setStatus has to be called
	 * before broadcastError.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Written on the worker thread but cancelled from the main thread in onStartCommand and
	 * onDestroy, hence volatile.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile boolean cancelled;
	
	private LocalBroadcastManager broadcaster;
	
	public Radio6139_PlaylistManager() {
		super("Radio6139_PlaylistManager");
	}
	
	/**
	 * A max age of 0 skips the staleness check, so the file is accepted whatever its timestamp.
	 */
	static Intent createLoadIntent(final Context context, final String filename) {
		Intent intent = new Intent(Radio6139_PlaylistManager.ACTION_LOAD, null,
				context, Radio6139_PlaylistManager.class);
		intent.putExtra(Radio6139_PlaylistManager.EXTRA_FILENAME, filename);
		intent.putExtra(Radio6139_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Returns null on cancel, failure, staleness or I/O error. Only the non-null path sets FRESH
	 * and notifies AudioService; after a cancel or failure the caller's LOADING status is left in
	 * place.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// open() may throw FileNotFoundException
				long currentTime = System.currentTimeMillis();
				loader.load(this, filename);
				if (loader.isCancelled()) {
					// Loading was cancelled
					return playlist;
				}
				if (loader.hasFailed()) {
					// Loading failed
					return playlist;
				}
				
				// With a 24-hour limit, a timestamp 10 hours old passes and one 25 hours old is
				// STALE; a timestamp in the future gives a negative age and is also STALE.
				long age = currentTime - loader.timestamp;
				if (maxAgeMillis > 0) {
					// Check if we consider the playlist stale
					if ((age < 0) || (age > maxAgeMillis)) {
						setStatus(PlaylistStatus.STALE);
						return playlist;
					}
				}
				
				playlist = loader.createPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				AudioService.onPlaylistLoaded(playlist);
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	/**
	 * Reads the persisted status, so it reflects the service even from another component; returns
	 * UNKNOWN when nothing is stored yet.
	 */
	static PlaylistStatus getStatus(final ContextWrapper contextWrapper) {
	    PlaylistStatus status = PlaylistStatus.UNKNOWN;
	    SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences(SHARED_PREFERENCE_PREFIX, MODE_PRIVATE);
	    if (sharedPreferences != null) {
	    	if (sharedPreferences.contains(STATUS_KEY)) {
	    		status = PlaylistStatus.valueOf(sharedPreferences.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
	    	}
	    }
	    return status;
	}
	
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
	
	static void setCurrentPlaylist(final Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Puts the playlist in a new loader stored in the loader field, so onStartCommand can cancel
	 * it; onDestroy skips it while the status is SAVING.
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {
		if ((playlist == null) || (filename == null) || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader != null) {
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);

				// Success is announced only after SAVED is stored, so a receiver that queries
				// getStatus sees SAVED.
				Intent resultIntent = new Intent();
				resultIntent.setAction(BROADCAST_PLAYLIST_SAVED);
				resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
				resultIntent.putExtra(EXTRA_FILENAME, filename);
				broadcaster.sendBroadcast(resultIntent);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}
	
	/**
	 * commit() writes synchronously, so the new status is stored before any broadcast that
	 * follows.
	 */
	private void setStatus(final PlaylistStatus newStatus) {
		status = newStatus;
		SharedPreferences.Editor editor;
		SharedPreferences sharedPreferences = getSharedPreferences(SHARED_PREFERENCE_PREFIX, MODE_PRIVATE);
		if (sharedPreferences != null) {
			editor = sharedPreferences.edit();
			if (editor != null) {
		        editor.putString(STATUS_KEY, newStatus.name());
		        editor.commit();
			}
		}
	}
	
	private void broadcastError(final String filename, final String playlistId) {
	    Intent resultIntent = new Intent();
	    resultIntent.setAction(BROADCAST_ERROR);
	    resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
	    resultIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
		    resultIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
		    resultIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
	    broadcaster.sendBroadcast(resultIntent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static boolean isExpanding(final ContextWrapper contextWrapper) {
		return (getStatus(contextWrapper) == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * Expanding counts as loading here, and isBusy counts saving and expanding; all three helpers
	 * read the stored status.
	 */
	static boolean isLoading(final ContextWrapper contextWrapper) {
    	PlaylistStatus status = getStatus(contextWrapper);
    	return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}
	
	static boolean isBusy(final ContextWrapper contextWrapper) {
    	PlaylistStatus status = getStatus(contextWrapper);
    	return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}
	
    @Override
    public void onCreate() {
		super.onCreate();
        // Every broadcast in this class uses this instance.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }
	
	@Override
    public void onDestroy() {
		// A save in progress is not interrupted, but a running or pending expander is always
		// cancelled.
		if (status != PlaylistStatus.SAVING) {
			if ((loader != null) && (loader.isRunning() || loader.isPending())) {
				loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
		}
		if ((expander != null) && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * The IntentService calls this method from the default worker thread with
	 * the intent that started the service. When this method returns, IntentService
	 * stops the service, as appropriate.
	 */
	@Override
	protected void onHandleIntent(final Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// Stored first so isLoading reports true for the whole load.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Defaults to one day
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				if ((filename == null) || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					Playlist playlist = loadPlaylist(filename, maxAgeMillis);
					// Cancellation is checked after loading, and wins over a null or non-null
					// result, so the receiver gets CANCELLED_LOADING instead of a loaded or
					// not-loaded broadcast.
					if (cancelled || (loader != null && loader.isCancelled())
										|| (expander != null) && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else {
						// The status sent is whatever loadPlaylist left: STALE, NOT_FOUND,
						// ERROR_LOADING, or still LOADING after a cancel or failure inside the
						// loader.
						if (playlist == null) {
						    Intent resultIntent = new Intent();
						    resultIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						    resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
						    resultIntent.putExtra(EXTRA_STATUS, status.name());
							resultIntent.putExtra(EXTRA_FILENAME, filename);
						    broadcaster.sendBroadcast(resultIntent);
						} else {
							if (playlist != null) {
							    Intent resultIntent = new Intent();
							    resultIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							    resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// Set before sending so receivers calling getCurrentPlaylist get
								// the new playlist.
								currentPlaylist = playlist;
							    resultIntent.putExtra(EXTRA_FILENAME, filename);
							    resultIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							    broadcaster.sendBroadcast(resultIntent);
							}
						}
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				boolean shouldSave = false;
				Playlist playlist = null;
				String filename;
				// Snapshot of the playlist to expand; it needs a prior load or setCurrentPlaylist,
				// otherwise the expand ends in ERROR_EXPANDING.
				final Playlist unexpandedPlaylist = currentPlaylist;
				final String unexpandedPlaylistId = ((unexpandedPlaylist == null) ? null : unexpandedPlaylist.id);
				if (unexpandedPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				} else {
			        Resources resources = null;
			        final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			        final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			        final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			        final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			        filename = intent.getStringExtra(EXTRA_FILENAME);
			        shouldSave = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
			        // A cancel that arrived before this point returns before any resources are
			        // read.
			        if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, unexpandedPlaylist.id);
						return;
			        } else {
			        	Playlist masterPlaylist = unexpandedPlaylist;
			        	if (masterPlaylist != null) {
			        		resources = getResources();
			        		if (resources != null) {
					        	// The expander copies its id, title, description, track type and
					        	// source from the master playlist; the four arrays supply the
					        	// tracks.
					        	expander = new Playlist.PlaylistExpander(masterPlaylist.id, masterPlaylist.title);
					    		if (expander != null) {
					    			final String[] files = resources.getStringArray(filesResId);
					    			final String[] titles = resources.getStringArray(titlesResId);
					    			final String[] descriptions = resources.getStringArray(descriptionsResId);
					    			final String[] trackTypes = resources.getStringArray(trackTypesResId);
									expander.title = masterPlaylist.title;
									expander.description = masterPlaylist.description;
									expander.trackType = masterPlaylist.trackType;
									expander.source = masterPlaylist.source;
					    			playlist = expander.expand(files, titles, descriptions, trackTypes).build();
					    		}
			        		}
			        	}
			        }
			        // A cancel during expand() is checked here and reported with the id of the
			        // playlist being expanded.
			        if ((expander != null) && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, unexpandedPlaylistId);
			        } else {
			        	if (playlist != null) {
							setStatus(PlaylistStatus.EXPANDED);
							// AudioService receives the unexpanded playlist, before
							// currentPlaylist is replaced below.
							AudioService.onPlaylistExpanded(unexpandedPlaylist);
							
						    if (playlist != null) {
							    Intent resultIntent = new Intent();
							    resultIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							    resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
								currentPlaylist = playlist;
							    resultIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							    broadcaster.sendBroadcast(resultIntent);
						    }
							// The save comes after the expanded broadcast, so the status goes
							// EXPANDED, then SAVING, then SAVED or ERROR_SAVING.
							if (shouldSave) {
								savePlaylist(playlist, filename);
							}
				        } else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, unexpandedPlaylistId);
				        }
				    }
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever currentPlaylist holds when this intent is handled, which may be
				// the result of a later load or expand.
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand()
			}
		}
	}

	/**
	 * Runs on the main thread before the intent is queued, so a cancel takes effect while the
	 * worker is still busy; the cancel intent is still queued, and onHandleIntent ignores it.
	 */
	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		if (intent != null) {
			final String action = intent.getAction();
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
		return super.onStartCommand(intent, flags, startId);
	}

}
