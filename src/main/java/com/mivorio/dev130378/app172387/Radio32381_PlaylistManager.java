/*
 * Runs playlist loading, expansion and saving on the IntentService worker thread, one queued
 * intent at a time. Results and failures go out as local broadcasts. Each step records a
 * PlaylistStatus both in a field and in private SharedPreferences under "STATUS", so the static
 * is…() helpers can read it from any component. The active playlist lives in a static field: a
 * successful load or expansion replaces it, and expand and save read it. A cancel request is
 * handled on the main thread in onStartCommand, which sets volatile flags that the worker checks
 * after its long calls.
 */
package com.mivorio.dev130378.app172387;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.mivorio.dev130378.app172387.Playlist.PlaylistExpander;
import com.mivorio.dev130378.app172387.Playlist.PlaylistLoader;
import com.mivorio.dev130378.app172387.Playlist.PlaylistLoader.LoadState;

import java.io.FileNotFoundException;
import java.io.IOException;

/*
 * Background service that performs the long-running I/O tasks for loading, expanding
 * and saving playlists.
 */

public class Radio32381_PlaylistManager extends IntentService {

	private static final String ACTION_PREFIX = "com.mivorio.dev130378.app172387.Radio32381.PlaylistManager.";
	
    static final String ACTION_LOAD_PLAYLIST
    	= ACTION_PREFIX + "action.LOAD";

    static final String ACTION_EXPAND_PLAYLIST
    	= ACTION_PREFIX + "action.EXPAND";

    static final String ACTION_SAVE_PLAYLIST
    	= ACTION_PREFIX + "action.SAVE";

    static final String ACTION_CANCEL_WORK
    	= ACTION_PREFIX + "action.CANCEL";

	/**
	 * Extras use their own prefix, which is shorter than the one used for actions and broadcasts.
	 */
	private static final String EXTRA_PREFIX = "com.mivorio.dev130378.app172387.PlaylistManager.";

    public static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    public static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    /**
     * A value of zero or less turns off the staleness check. createLoadIntent sends 0, and
     * onHandleIntent uses one day (86400000 ms) when the extra is absent.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";

    /**
     * These four extras name string-array resources that are read during expansion. A missing
     * extra reads as resource id 0.
     */
    public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";

    /**
     * Only applies when the filename is not the empty string.
     */
    public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

    private static final String BROADCAST_PREFIX = "com.mivorio.dev130378.app172387.Radio32381.PlaylistManager.";
    
    static final String BROADCAST_PLAYLIST_LOADED
    	= BROADCAST_PREFIX + "broadcast.PLAYLIST_LOADED";

    static final String BROADCAST_PLAYLIST_NOT_LOADED
    	= BROADCAST_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";

    static final String BROADCAST_PLAYLIST_EXPANDED
    	= BROADCAST_PREFIX + "broadcast.PLAYLIST_EXPANDED";

    static final String BROADCAST_PLAYLIST_SAVED
    	= BROADCAST_PREFIX + "broadcast.PLAYLIST_SAVED";

    static final String BROADCAST_ACTION_ERROR
    	= BROADCAST_PREFIX + "broadcast.ERROR";

	// Serves as a dispatch flag for determining action to take after cancel.
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * A new loader replaces this one for each load and each save. It is volatile so that
     * onStartCommand and onDestroy, on the main thread, see the current one.
     */
    private volatile PlaylistLoader loader;
    private volatile PlaylistExpander expander;
    
    private LocalBroadcastManager broadcaster;
    
    /**
     * Only ever set to true, in onStartCommand, which then calls stopSelf. The worker checks it
     * before expanding and after loading.
     */
    private volatile boolean cancelled;
    
	/**
	 * Static so the playlist outlives each service instance and can be read by callers through
	 * getCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * These checks read the persisted status, not the field, so they work from callers that hold
	 * no reference to a running service.
	 */
	static boolean isExpanding(ContextWrapper contextWrapper) {
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		final PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		final PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

    public Radio32381_PlaylistManager() {
        super("Radio32381_PlaylistManager");
    }

    /**
     * Sends a max age of 0, so a load started from here never ends in STALE.
     */
    static Intent createLoadIntent(Context c, String filename) {
		Intent i = new Intent(ACTION_LOAD_PLAYLIST, null, c, Radio32381_PlaylistManager.class);
		i.putExtra(EXTRA_FILENAME, filename);
		i.putExtra(EXTRA_MAX_AGE_MILLISECS, (long) 0);
		return i;
    }

    /**
     * Pull the playlist into memory by reading the playlist file.
     * A playlist is considered too old if maxAgeMillis is positive and the playlist is older than that.
     * @return the loaded playlist, or null if it is stale, missing, unreadable or the load was stopped
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;

    	loader = new PlaylistLoader();
		if (loader == null) {
			return playlist;
		}

		try {
	    	// The time is taken before loading, so the age is measured from when the request
	    	// started.
	    	final long now = System.currentTimeMillis();
			loader.load(this, filename);
	    	// When the loader was cancelled or failed, the result stays null and the status stays
	    	// LOADING. onHandleIntent then decides what to broadcast.
	    	if (loader.isCancelled() || loader.hasFailed()) {
	    		// cancelled
	    	} else {			
	    		final long age = now - loader.timestamp;
	    		// Example: with a max age of 86400000 and a timestamp two days old, age is
	    		// 172800000, which exceeds the max, so the status becomes STALE and null is
	    		// returned. A timestamp in the future gives a negative age and is also stale.
	    		if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
	 	    		setStatus(PlaylistStatus.STALE);
	    		} else {
	    			playlist = loader.createPlaylist(this);
	 	    		setStatus(PlaylistStatus.FRESH);
	 	    		AudioService.onPlaylistLoaded(playlist);
	    		}
	    	}
		} catch (FileNotFoundException e) {
			playlist = null;
    		setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			playlist = null;
			e.printStackTrace();
    		setStatus(PlaylistStatus.ERROR_LOADING);
		}
		
		return playlist;
    }
    
    private void savePlaylist(Playlist playlist, String filename) {
    	// The status is set before broadcastError because the error broadcast carries
    	// status.name().
    	if (playlist == null || filename == null || "".equals(filename)) {
    		setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
    		return;
    	}
    	
    	setStatus(PlaylistStatus.SAVING);
    	// Because the status is SAVING while this loader runs, onDestroy leaves it alone instead
    	// of cancelling the write.
    	loader = new PlaylistLoader(playlist);
		if (loader == null) {
			return;
		}

    	try {
			loader.save(this, filename);
			
			// Broadcast that a playlist has been saved to the specified file.
			setStatus(PlaylistStatus.SAVED);
			Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_SAVED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra(EXTRA_FILENAME, filename);
			broadcaster.sendBroadcast(intent);
		} catch (IOException e) {
			e.printStackTrace();
        	setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
    }

    /**
     * Sends the current status name, and only the filename and playlist id that are non-null.
     */
    private void broadcastError(String filename, String playlistId) {
		// Broadcast that the requested operation failed.
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ACTION_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(intent);
    }

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

    public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

    /**
     * Returns UNKNOWN when nothing is stored. Enum.valueOf throws IllegalArgumentException if the
     * stored name matches no constant.
     */
    static PlaylistStatus readStatus(ContextWrapper c) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences settings = c.getSharedPreferences(
        		"com.mivorio.dev130378.app172387.Radio32381.PlaylistManager",
				Context.MODE_PRIVATE);
	    if (settings != null && settings.contains("STATUS")) {
	    	String name = settings.getString("STATUS", status.name());
    		status = PlaylistStatus.valueOf(name);
	    }
	    return status;
	}

    /**
     * commit() writes synchronously, so readStatus on another thread sees the new value as soon as
     * this returns.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
		SharedPreferences settings = getSharedPreferences(
        		"com.mivorio.dev130378.app172387.Radio32381.PlaylistManager",
				Context.MODE_PRIVATE);
    	if (settings != null) {
    		SharedPreferences.Editor editor = settings.edit();
    		if (editor != null) {
    	        editor.putString("STATUS", status.name());
    	        editor.commit();
    		}
    	}
    }
    
    @Override
	public void onCreate() {
		super.onCreate();
	    // Get a LocalBroadcastManager to broadcast intents within the app
	    broadcaster = LocalBroadcastManager.getInstance(this);
	}
		
	@Override
    public void onDestroy() {
		// A running save is left to finish. A pending or running load is marked cancelled, and a
		// busy expander is cancelled.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
			loader.state = LoadState.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// Runs on the worker thread, so only one of these actions is ever in progress at a time.
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD_PLAYLIST.equals(action)) {
				// LOADING is stored before the filename check so that isLoadingOrExpanding reports
				// true for the whole request.
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					final Playlist playlist = loadPlaylist(filename, maxAgeMillis);
					// Cancellation is checked first, so a cancel wins even if loadPlaylist
					// returned a playlist.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
			    		setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist == null) {
						// Broadcast that the attempt to load the playlist failed.
						Intent localIntent = new Intent();
						localIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						localIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// This is whatever status loadPlaylist left: STALE, NOT_FOUND,
						// ERROR_LOADING, or still LOADING when the loader failed without an
						// exception.
						localIntent.putExtra(EXTRA_STATUS, status.name());
						localIntent.putExtra(EXTRA_FILENAME, filename);
						broadcaster.sendBroadcast(localIntent);
					} else if (playlist != null) {
						// Broadcast that the playlist is fully loaded. 
						// Also make it the officially active Playlist.
						Intent localIntent = new Intent();
						localIntent.setAction(BROADCAST_PLAYLIST_LOADED);
						localIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The playlist is made current before the broadcast, so receivers that
						// call getCurrentPlaylist see the new one.
						setCurrentPlaylist(playlist);
						localIntent.putExtra(EXTRA_FILENAME, filename);
						localIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcaster.sendBroadcast(localIntent);
					}
				}
			} else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
		    	Playlist expandedList;
		    	setStatus(PlaylistStatus.EXPANDING);
		    	
				// Extract all the info necessary to create a PlaylistExpander
				final Playlist unexpandedList = currentPlaylist;
		    	String playlistId = null;
		    	if (unexpandedList != null) {
		    		playlistId = unexpandedList.id;
		    	}
				final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A null filename still gives true here when the extra is set. savePlaylist then
				// rejects it with ERROR_SAVING.
				final boolean saveAfterExpanding = 
						(!"".equals(filename) && intent.getBooleanExtra(
					EXTRA_SAVE_AFTER_EXPANDING, 
					false));
					
				if (unexpandedList == null) {
		    		setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
					return;
				} else if (cancelled) {
		    		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					expandedList = null;
					return;
				} else {
					expandedList = null;
					Resources res = getResources();
					if (res != null) {
						expander = new PlaylistExpander(unexpandedList.id, unexpandedList.title);
						if (expander != null) {
							String[] rawItemFilenames = res.getStringArray(filesResId);
							String[] rawItemTitles = res.getStringArray(titlesResId);
							String[] rawItemDescriptions = res.getStringArray(descriptionsResId);
							String[] rawItemTypes = res.getStringArray(trackTypesResId);
							// Take the miscellaneous tags from the unexpanded playlist and copy them to the live one
							expander.creator = unexpandedList.creator;
							expander.annotation = unexpandedList.annotation;
							expander.info = unexpandedList.info;
							expander.image = unexpandedList.image;
							// The four resource arrays are passed to expand, and build() turns the
							// expander's state into the new playlist.
							final PlaylistExpander playlistExpander = expander.expand(
									rawItemFilenames, 
									rawItemTitles, 
									rawItemDescriptions, 
									rawItemTypes);
							expandedList = playlistExpander.build();
						}
					}
				}

				// A cancelled expander wins over any list that was built.
				if (expander != null && expander.isCancelled()) {
		    		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				} else if (expandedList != null) {
		    		setStatus(PlaylistStatus.EXPANDED);
					// AudioService receives the list as it was before expansion. The expanded list
					// becomes current below.
					AudioService.onPlaylistExpanded(unexpandedList);
					if (expandedList != null) {
						// Broadcast that the playlist expanded. 
						// Also make it the officially active Playlist.
						Intent localIntent = new Intent();
						localIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
						localIntent.addCategory(Intent.CATEGORY_DEFAULT);
						setCurrentPlaylist(expandedList);
						localIntent.putExtra(EXTRA_PLAYLIST_ID, expandedList.id);
						broadcaster.sendBroadcast(localIntent);
					}
					// The save runs on the same worker thread straight after the broadcast. The
					// status then moves from EXPANDED to SAVING, and on to SAVED or ERROR_SAVING.
					if (saveAfterExpanding) {
						savePlaylist(expandedList, filename);
					}				
				} else {
		    		setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				} 
			} else if (ACTION_SAVE_PLAYLIST.equals(action)) {
		    	// savePlaylist sets SAVING again only after its argument checks pass.
		    	setStatus(PlaylistStatus.SAVING);
		    	final Playlist playlist = currentPlaylist;
		    	final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			} else if (ACTION_CANCEL_WORK.equals(action)) {
			} 
    	}
	}
	
	/**
	 * Runs on the main thread before the intent is queued, so a cancel reaches work that is
	 * already running instead of waiting behind it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// The cancel action needs to be handled here otherwise the intents get queued and
		// cancellation is ineffective.
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL_WORK.equals(action)) {
				// Set flags to cancel work already in progress.
				cancelled = true;
				if (loader != null) {
					loader.state = LoadState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}

				// Shut down the thread servicing the intents.
				stopSelf();
	    	}
		}
		// The cancel intent is still passed to super, so it is queued and later reaches
		// onHandleIntent, where it does nothing.
		return super.onStartCommand(intent, flags, startId);
	}
}
