package com.mivorio.dev130378.app172387;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/*
 * Note: IntentService handles one intent at a time, on a single worker thread.
 */
public class Radio32386_PlaylistManager extends IntentService {

	/**
	 * Static, so it outlives any one service instance and is shared with activities; LOAD and
	 * EXPAND replace it on the worker thread.
	 */
	private static Playlist loadedPlaylist;

	/**
	 * In-memory copy of the value updateStatus also writes to preferences; broadcasts read it for
	 * their STATUS extra.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set from onStartCommand on the main thread and read by the worker; nothing in this class
	 * resets it, so a new instance is needed to clear it.
	 */
	private volatile boolean cancelled;
    /**
     * Volatile because onStartCommand and onDestroy cancel it from the main thread while the
     * worker is using it. It also holds the saving loader.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private LocalBroadcastManager broadcastManager;
    
    private static final String PREFS = "com.mivorio.dev130378.app172387.Radio32386.PlaylistManager"; 
    private static final String PREF_STATUS = "STATUS";
    
    public static String getActionPrefix() {
    	return "com.mivorio.dev130378.app172387.Radio32386.PlaylistManager.";
    }
    
    /**
     * Creates an intent that when started with startService() will
     * call loadPlaylist() on the IntentService worker thread. The
     * intent uses a maximum age of 0, so no age checking is done.
     * @param context to create the intent from
     * @param localFilename file to load the playlist from
     * @return the intent, initialized to load the playlist
     */
    static Intent createLoadIntent(Context context, String localFilename) {
    	Intent intent = new Intent(
    			Action.LOAD,
    			null, context, Radio32386_PlaylistManager.class);
		intent.putExtra(Extra.FILENAME, localFilename);
		// A max age of 0 turns off the check in loadPlaylist, which only applies when the value is
		// above 0. Intents without this extra get one day instead.
		intent.putExtra(Extra.MAX_AGE_MILLISECS, 0L);
    	return intent;
    }
    
	public Radio32386_PlaylistManager() {
		super("Radio32386_PlaylistManager");
	}

	// Action names
	public static class Action {
		public static final String LOAD = "com.mivorio.dev130378.app172387.Radio32386.PlaylistManager.action.LOAD";
		public static final String EXPAND = "com.mivorio.dev130378.app172387.Radio32386.PlaylistManager.action.EXPAND";
		public static final String SAVE = "com.mivorio.dev130378.app172387.Radio32386.PlaylistManager.action.SAVE";
		public static final String CANCEL = "com.mivorio.dev130378.app172387.Radio32386.PlaylistManager.action.CANCEL";
	}

	// Extra names
	public static class Extra {
		public static final String FILENAME = "com.mivorio.dev130378.app172387.PlaylistManager.extra.FILENAME";
		public static final String MAX_AGE_MILLISECS = "com.mivorio.dev130378.app172387.PlaylistManager.extra.MAX_AGE_MILLISECS";
		/** Integer resource ID for string array of track files */
		public static final String FILES_RES_ID = "com.mivorio.dev130378.app172387.PlaylistManager.extra.FILES_RES_ID";
		/** Integer resource ID for string array of track titles */
		public static final String TITLES_RES_ID = "com.mivorio.dev130378.app172387.PlaylistManager.extra.TITLES_RES_ID";
		/** Integer resource ID for string array of track descriptions */
		public static final String DESCRIPTIONS_RES_ID = "com.mivorio.dev130378.app172387.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
		/** Integer resource ID for string array of track types */
		public static final String TRACK_TYPES_RES_ID = "com.mivorio.dev130378.app172387.PlaylistManager.extra.TRACK_TYPES_RES_ID";
		/** ID of the playlist a broadcast refers to */
		public static final String PLAYLIST_ID = "com.mivorio.dev130378.app172387.PlaylistManager.extra.PLAYLIST_ID";
		public static final String STATUS = "com.mivorio.dev130378.app172387.PlaylistManager.extra.STATUS";
		public static final String SAVE_AFTER_EXPANDING = "com.mivorio.dev130378.app172387.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	}

	// Broadcast (output) actions
	public static class Broadcast {
		public static final String PLAYLIST_LOADED = "com.mivorio.dev130378.app172387.Radio32386.PlaylistManager.broadcast.PLAYLIST_LOADED";
		public static final String PLAYLIST_NOT_LOADED = "com.mivorio.dev130378.app172387.Radio32386.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
		public static final String ERROR = "com.mivorio.dev130378.app172387.Radio32386.PlaylistManager.broadcast.ERROR";
		
		public static final String PLAYLIST_EXPANDED = "com.mivorio.dev130378.app172387.Radio32386.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
		public static final String PLAYLIST_SAVED = "com.mivorio.dev130378.app172387.Radio32386.PlaylistManager.broadcast.PLAYLIST_SAVED";
	}

	/**
	 * Return the in-memory playlist last loaded by this class.
     * Static so can be called from activities that haven't
     * start the PlaylistManager service.
	 * @return last playlist
	 */
    static Playlist getLoadedPlaylist() {
    	return loadedPlaylist;
    }
    
    /**
     * Sets the currently-loaded playlist. Call savePlaylist to store it.
     * @param p playlist to keep in memory
     */
    static void setLoadedPlaylist(Playlist p) {
    	loadedPlaylist = p;
    }
    
    /**
     * Reads the persisted status, so callers need not have started or bound the service. Returns
     * UNKNOWN if no status was ever written. valueOf throws if the stored name is not a
     * PlaylistStatus constant.
     */
    static PlaylistStatus getStatus(ContextWrapper c) {
     	PlaylistStatus s = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = c.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(PREF_STATUS))
			s = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		return s;
    }
    
    /**
     * Returns true if the playlist manager service is busy loading or expanding.
     * @return playlist loading or expanding status
     */
    static boolean isLoadingOrExpanding(ContextWrapper c) {
    	PlaylistStatus s = getStatus(c);
    	return s == PlaylistStatus.LOADING || s == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns true if the playlist manager service is busy expanding.
     * @return playlist expanding status
     */
    static boolean isExpanding(ContextWrapper c) {
    	PlaylistStatus s = getStatus(c);
    	return s == PlaylistStatus.EXPANDING;
    }
    
    /**
     * Returns true if the playlist manager service is busy saving or expanding.
     * @return playlist saving or expanding status
     */
    static boolean isSavingOrExpanding(ContextWrapper c) {
    	PlaylistStatus s = getStatus(c);
    	return s == PlaylistStatus.SAVING || s == PlaylistStatus.EXPANDING;
    }
    
    @Override
    public void onCreate() {
    	super.onCreate();
    	broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override 
    public void onDestroy() {
    	// While saving, the loader field holds the saver, so it is left running. The expander is
    	// cancelled either way.
    	if (status != PlaylistStatus.SAVING)
    		if (loader != null && (loader.isPending() || loader.isRunning()))
    			loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
    	if (expander != null && (expander.isPending() || expander.isRunning()))
    		expander.cancel();
    	super.onDestroy();
    }
    
	/**
	 * Called on background thread when an Intent is received.
	 */ 	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null)
			return;
		String action = intent.getAction();
		if (Action.LOAD.equals(action)) {
			updateStatus(PlaylistStatus.LOADING);
			String filename = intent.getStringExtra(Extra.FILENAME);
			long maxAgeMillis = intent.getLongExtra(Extra.MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
			if (filename == null || "".equals(filename)) {
				updateStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			Playlist playlist = loadPlaylist(filename, maxAgeMillis);
			// Catches a loader or expander cancelled directly, without the cancelled flag being
			// set. Either way the result is discarded, even if a playlist was read.
			boolean taskCancelled = !this.cancelled && (loader != null && loader.isCancelled() || expander != null && expander.isCancelled());
			if (this.cancelled || taskCancelled) {
				updateStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}
			if (playlist != null) {
				// Loaded OK, no more processing needed
				if (playlist != null) {
					Intent loaded = new Intent();
					loaded.setAction(Broadcast.PLAYLIST_LOADED);
					loaded.addCategory(Intent.CATEGORY_DEFAULT);
					// Stored before broadcasting so receivers calling getLoadedPlaylist see the
					// new playlist.
					loadedPlaylist = playlist;
					loaded.putExtra(Extra.FILENAME, filename);
					loaded.putExtra(Extra.PLAYLIST_ID, playlist.id);
					broadcastManager.sendBroadcast(loaded);
				}
				return;
			} else {
				Intent notLoaded = new Intent();
				notLoaded.setAction(Broadcast.PLAYLIST_NOT_LOADED);
				notLoaded.addCategory(Intent.CATEGORY_DEFAULT);
				// The status here is STALE, NOT_FOUND or ERROR_LOADING. It is still LOADING if the
				// loader failed in open().
				notLoaded.putExtra(Extra.STATUS, status.name());
				notLoaded.putExtra(Extra.FILENAME, filename);
				broadcastManager.sendBroadcast(notLoaded);
				return;
			}
		} else if (Action.EXPAND.equals(action)) {
			updateStatus(PlaylistStatus.EXPANDING);
			// Expansion works on the in-memory playlist. A LOAD or setLoadedPlaylist must have run
			// earlier in this process.
			Playlist playlist = loadedPlaylist;
			if (playlist == null) {
				updateStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			String loadedId = playlist.id;
			// A missing extra leaves the ID at 0, which getStringArray rejects with
			// Resources.NotFoundException.
			int filesResId = intent.getIntExtra(Extra.FILES_RES_ID, 0);
			int titlesResId = intent.getIntExtra(Extra.TITLES_RES_ID, 0);
			int descriptionsResId = intent.getIntExtra(Extra.DESCRIPTIONS_RES_ID, 0);
			int trackTypesResId = intent.getIntExtra(Extra.TRACK_TYPES_RES_ID, 0);
			String saveAsFilename = intent.getStringExtra(Extra.FILENAME);
			// Saving needs SAVE_AFTER_EXPANDING set. An empty filename turns it off; a null one
			// passes here, and savePlaylist then reports ERROR_SAVING.
			boolean save = !"".equals(saveAsFilename) && intent.getBooleanExtra(Extra.SAVE_AFTER_EXPANDING, false);
			Playlist result = null;
			if (cancelled) {
				updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlist.id);
				return;
			} else if (playlist != null) {
				final Resources r = getResources();
				if (r != null) {
					expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
					if (expander != null) {
						String[] files = r.getStringArray(filesResId);
						String[] titles = r.getStringArray(titlesResId);
						String[] descriptions = r.getStringArray(descriptionsResId);
						String[] trackTypes = r.getStringArray(trackTypesResId);
						expander.description = playlist.description;
						expander.imageUrl = playlist.imageUrl;
						expander.author = playlist.author;
						expander.category = playlist.category;
						result = expander.expand(files, titles, descriptions, trackTypes).build();
					}
				}
			}
			// Expansion could be interrupted even after it has completed. 
			if (expander != null && expander.isCancelled()) {
				updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, loadedId);
				return;
			}
			if (result != null) {
				updateStatus(PlaylistStatus.EXPANDED);
				// Given the playlist it was expanded from; the expanded result becomes
				// loadedPlaylist below.
				AudioService.onPlaylistExpanded(playlist);
				if (result != null) {
					Intent loaded = new Intent();
					loaded.setAction(Broadcast.PLAYLIST_EXPANDED);
					loaded.addCategory(Intent.CATEGORY_DEFAULT);
					loadedPlaylist = result;
					loaded.putExtra(Extra.PLAYLIST_ID, result.id);
					broadcastManager.sendBroadcast(loaded);
				}
				if (save) {
					// Runs after the EXPANDED broadcast, so status then moves on to SAVED or
					// ERROR_SAVING.
					savePlaylist(result, saveAsFilename);
				}
				return;
			} else {
				updateStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, loadedId);
				return;
			}
		} else if (Action.SAVE.equals(action)) {
			updateStatus(PlaylistStatus.SAVING);
			Playlist playlist = loadedPlaylist;
			String saveAsFilename = intent.getStringExtra(Extra.FILENAME);
			// A null playlist or a null or empty filename ends as ERROR_SAVING with an error
			// broadcast.
			savePlaylist(playlist, saveAsFilename);
		} else if (Action.CANCEL.equals(action)) {
			// Handled in onStartCommand()
		}
	}

	/**
	 * Loads the playlist stored in the given file.
	 * @param filename to load from
	 * @param callerMaxAgeMs maximum age of the stored playlist, or 0 for no age check
	 * @return Playlist if successfully loaded, or null
	 */
	private Playlist loadPlaylist(String filename, long callerMaxAgeMs) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null)
		{
			try {
				// Taken before open() so the age is measured from the start of the load.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				// Returns null and leaves status at LOADING; the caller reports this as not loaded
				// or cancelled.
				if (loader.isCancelled() || loader.hasFailed()) {
					// Nothing to read
				} else {
					// Example: with callerMaxAgeMs 86400000 and a file saved 90000000 ms ago, the
					// age exceeds the limit and the result is STALE. A negative age means the
					// saved time is after now, and also counts as stale.
					long ageMillis = now - loader.timestamp;
					if (callerMaxAgeMs > 0 &&
							(ageMillis < 0 || ageMillis > callerMaxAgeMs)) {
						updateStatus(PlaylistStatus.STALE);
						playlist = null;
					} else {
						playlist = loader.createPlaylist(this);
						updateStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			} catch (FileNotFoundException e) {
				playlist = null;
				updateStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				playlist = null;
				updateStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Save a playlist, not as in storing a couple of Preference keys so we
	 * can resume later after the app restarts, but actually as in saving the 
	 * playlist to a file. 
	 * @param playlist to save
	 * @param saveAsFilename to save playlist as
	 */
	private void savePlaylist(Playlist playlist, String saveAsFilename) {
		boolean saveOK = false;
		if (playlist != null && saveAsFilename != null && !"".equals(saveAsFilename)) {
			updateStatus(PlaylistStatus.SAVING);
			// Reusing the loader field lets CANCEL and onDestroy reach the save too; onDestroy
			// skips it while status is SAVING.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, saveAsFilename);
					updateStatus(PlaylistStatus.SAVED);
					Intent saved = new Intent();
					saved.setAction(Broadcast.PLAYLIST_SAVED);
					saved.addCategory(Intent.CATEGORY_DEFAULT);
					saved.putExtra(Extra.FILENAME, saveAsFilename);
					broadcastManager.sendBroadcast(saved);
					saveOK = true;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		// Every failure path ends here: bad input, or an IOException from save.
		if (!saveOK) {
			updateStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(saveAsFilename, null);
		}
	}
	
	private void updateStatus(PlaylistStatus newStatus) {
		// this.status is read by other threads, so it must be volatile
		this.status = newStatus;

		// commit() writes synchronously, so getStatus sees the new value as soon as this returns.
		SharedPreferences prefs = getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		if (prefs != null)  {
			SharedPreferences.Editor edit = prefs.edit();
			if (edit != null) {
				edit.putString(PREF_STATUS, newStatus.name());
				edit.commit();
			}
		}
	}

	private void broadcastError(String filename, String playlistId) {
		Intent error = new Intent();
		error.setAction(Broadcast.ERROR);
		error.addCategory(Intent.CATEGORY_DEFAULT);
		// Carries the current status so receivers can tell which stage failed.
		error.putExtra(Extra.STATUS, status.name());
		if (filename != null)
			error.putExtra(Extra.FILENAME, filename);
		if (playlistId != null)
			error.putExtra(Extra.PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(error);
	}

	/**
     * Cancels loading by the worker thread, if running.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    	// Runs on the main thread before the intent is queued, so CANCEL takes effect while the
    	// worker is still busy with an earlier intent.
    	if (intent != null) {
    		String action = intent.getAction();
    		if (Action.CANCEL.equals(action)) {
    			cancelled = true;
    			if (loader != null)
    				loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
    			if (expander != null) {
    				expander.cancel();
    			}
                // No start ID is passed, so the stop is requested regardless of other pending
                // starts.
                stopSelf();
     		}
    	}
    	// CANCEL is still queued here; onHandleIntent ignores it.
    	return super.onStartCommand(intent, flags, startId);
    }

}
