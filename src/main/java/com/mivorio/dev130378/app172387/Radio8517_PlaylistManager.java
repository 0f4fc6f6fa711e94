/*
 * Runs playlist work on the IntentService worker thread: loading a playlist file, expanding the
 * most recently loaded playlist with track data from string-array resources, and saving a playlist
 * to a file. onHandleIntent dispatches each request by its Intent action. It records progress
 * through updateStatus, which keeps the status both in a field and in private SharedPreferences,
 * and it reports the outcome as a local broadcast. The static loadedPlaylist is shared between
 * requests, so EXPAND and SAVE act on whatever the previous LOAD or EXPAND left there. CANCEL is
 * caught in onStartCommand on the main thread and sets flags that the worker checks after each
 * long step.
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

public class Radio8517_PlaylistManager extends IntentService {
	/**
	 * Request actions handled in onHandleIntent; ACTION_CANCEL takes effect in onStartCommand,
	 * before the request is queued.
	 */
	public static final String ACTION_LOAD = "com.mivorio.dev130378.app172387.Radio8517.PlaylistManager.action.LOAD";
	public static final String ACTION_EXPAND = "com.mivorio.dev130378.app172387.Radio8517.PlaylistManager.action.EXPAND";
	public static final String ACTION_SAVE = "com.mivorio.dev130378.app172387.Radio8517.PlaylistManager.action.SAVE";
	public static final String ACTION_CANCEL = "com.mivorio.dev130378.app172387.Radio8517.PlaylistManager.action.CANCEL";

	/**
	 * Result actions are sent through LocalBroadcastManager, so only receivers registered in this
	 * process get them, and each one carries CATEGORY_DEFAULT.
	 */
	public static final String ACTION_BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev130378.app172387.Radio8517.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String ACTION_BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev130378.app172387.Radio8517.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String ACTION_BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev130378.app172387.Radio8517.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String ACTION_BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev130378.app172387.Radio8517.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String ACTION_BROADCAST_ERROR = "com.mivorio.dev130378.app172387.Radio8517.PlaylistManager.broadcast.ERROR";

	public static final String EXTRA_FILENAME = "com.mivorio.dev130378.app172387.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev130378.app172387.PlaylistManager.extra.MAX_AGE_MILLISECS";
	/**
	 * Carries a PlaylistStatus constant's name as a String, so receivers convert it back with
	 * PlaylistStatus.valueOf.
	 */
	public static final String EXTRA_STATUS = "com.mivorio.dev130378.app172387.PlaylistManager.extra.STATUS";
	public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev130378.app172387.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev130378.app172387.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev130378.app172387.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev130378.app172387.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev130378.app172387.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev130378.app172387.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * Assigned in onCreate; every broadcast in this class goes through it, so nothing may
	 * broadcast before onCreate has run.
	 */
	private LocalBroadcastManager broadcastManager;

	/**
	 * Written by the worker thread and read by onDestroy on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Static, so it outlives this service instance between requests; it is replaced only when a
	 * load or an expansion succeeds.
	 */
	private static Playlist loadedPlaylist = null;	// the most recently loaded or expanded playlist
	
	// these are 'volatile' because they may be accessed from different threads
	private volatile boolean cancelled = false;
	private volatile PlaylistLoader playlistLoader;
	private volatile PlaylistExpander playlistExpander;
	
	/**
	 * The shared prefix of the ACTION_ and ACTION_BROADCAST_ strings, so a receiver can match all
	 * of them by prefix; the EXTRA_ keys use a different prefix.
	 */
	public static String getActionPrefix() {
		return "com.mivorio.dev130378.app172387.Radio8517.PlaylistManager.";
	}
		
	public Radio8517_PlaylistManager() {
		super("Radio8517_PlaylistManager");
	}

	/**
	 * Passes a max age of 0, which turns off the age check in loadPlaylist, so the file is
	 * accepted whatever its timestamp; leaving the extra out would instead give the 24-hour
	 * default used in onHandleIntent.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Radio8517_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Returns the created playlist, or null when it is stale, missing, unreadable, cancelled or
	 * failed, and sets STALE, FRESH, NOT_FOUND or ERROR_LOADING accordingly. The loader goes into
	 * the field first so a CANCEL arriving on another thread can reach it mid-load.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
		Playlist playlist = null;

		playlistLoader = new PlaylistLoader();
		if (playlistLoader != null) {
			try {
				// Taken before load so age is measured from when the request started, not from
				// when reading finished.
				long startTime = System.currentTimeMillis();
				playlistLoader.load(this, filename);
				
				// Returns null without changing the status. The caller then checks the cancel
				// flags. A failed loader leaves the status at LOADING.
				if (playlistLoader.isCancelled() || playlistLoader.hasFailed()) {
					// task was cancelled or failed - so return immediately
					return playlist;
				}
				
				// Check age; if expired or invalid, report STALE.
				long timeDiff = startTime - playlistLoader.timestamp;
				// Example: with a max age of 86,400,000 and the loader's timestamp 100,000,000 ms
				// before startTime, timeDiff exceeds the limit and the result is STALE. A
				// timestamp later than startTime gives a negative diff and is also STALE, and a
				// max age of 0 or less skips the check.
				if ((maxAgeMilliSecs > 0) && ((timeDiff < 0) || (timeDiff > maxAgeMilliSecs))) {
					updateStatus(PlaylistStatus.STALE);
					playlist = null;
				}
				else {
					// Load the playlist.
					playlist = playlistLoader.createPlaylist(this);
					updateStatus(PlaylistStatus.FRESH);
					
					// add/update the playlist in AudioService.
					AudioService.onPlaylistLoaded(playlist);
				}
			}
			catch (FileNotFoundException fnf) {
				// Caught before IOException because it is a subclass; a missing file gets its own
				// status instead of ERROR_LOADING.
				updateStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException ioe) {
				ioe.printStackTrace();
				updateStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
	}

	/**
	 * Gives UNKNOWN when nothing has been stored; a stored name that matches no PlaylistStatus
	 * constant makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		SharedPreferences sharedPrefs = contextWrapper.getSharedPreferences("com.mivorio.dev130378.app172387.Radio8517.PlaylistManager", Context.MODE_PRIVATE);
		if (sharedPrefs != null) {
			String statusName = sharedPrefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
			if (sharedPrefs.contains("STATUS"))
				status = PlaylistStatus.valueOf(statusName);
		}
		return status;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * Stops any unfinished load or expansion when the service goes away. A loader in use while the
	 * status is SAVING is left alone so a save in progress can finish writing.
	 */
	@Override
	public void onDestroy() {
		// Cancel the playlist loader, but only if it is not currently saving a playlist.
		if (status != PlaylistStatus.SAVING) {
			if (playlistLoader != null) {
				if (playlistLoader.isPending() || playlistLoader.isRunning()) {
					// Cancels by writing the loader's state field directly; the loader has to
					// check that state for the load to stop early.
					playlistLoader.state = LoadState.CANCELLED;
				};
			};
		};
		
		if (playlistExpander != null) {
			if (playlistExpander.isPending() || playlistExpander.isRunning()) {
				playlistExpander.cancel();
			};
		};
		
		super.onDestroy();
	}

	/**
	 * Runs on the main thread while onHandleIntent may be busy, which is why CANCEL is handled
	 * here and not by queueing. The cancelled flag is never cleared, so every later request on
	 * this instance sees it; the CANCEL intent still reaches onHandleIntent, where it does
	 * nothing.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// If this was called with the CANCEL action then cancel any load/expand task.
		if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (playlistLoader != null) {
				playlistLoader.state = LoadState.CANCELLED;
			};
			if (playlistExpander != null) {
				playlistExpander.cancel();
			};
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// Starting loading.
				updateStatus(PlaylistStatus.LOADING);

				String playlistFilename = intent.getStringExtra(EXTRA_FILENAME);
				// Defaults to 24 hours in milliseconds (86,400,000) when the extra is absent.
				long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, (24 * 60 * 60 * 1000));

				// Abort if filename is null or empty
				if ((playlistFilename == null) || "".equals(playlistFilename)) {
					updateStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(playlistFilename, null);
					return;
				}

				// Load the playlist.
				Playlist playlist = loadPlaylist(playlistFilename, maxAgeMilliSecs);

				// If cancelled, broadcast an error and return.
				if (cancelled || 
					((playlistLoader != null) && playlistLoader.isCancelled()) ||
					((playlistExpander != null) && playlistExpander.isCancelled())) {
					// Checked only after loadPlaylist returns, so a load that finished while a
					// CANCEL came in still ends as CANCELLED_LOADING and its playlist is dropped.
					updateStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(playlistFilename, null);
					return;
				}

				// Either broadcast PLAYLIST_LOADED or PLAYLIST_NOT_LOADED. 
				if (playlist != null) {
					if (playlist != null) {
						// Playlist was loaded, so broadcast PLAYLIST_LOADED.
						Intent loadedIntent = new Intent();
						loadedIntent.setAction(ACTION_BROADCAST_PLAYLIST_LOADED);
						loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Stored before sending so a receiver calling getLoadedPlaylist during the
						// broadcast already sees the new playlist.
						loadedPlaylist = playlist;
						loadedIntent.putExtra(EXTRA_FILENAME, playlistFilename);
						loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(loadedIntent);
					}
				}
				else {
					// Playlist was not loaded - broadcast PLAYLIST_NOT_LOADED.
					Intent notLoadedIntent = new Intent();
					notLoadedIntent.setAction(ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
					notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// The status name tells the receiver why no playlist came back, such as STALE
					// versus NOT_FOUND.
					notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
					notLoadedIntent.putExtra(EXTRA_FILENAME, playlistFilename);
					broadcastManager.sendBroadcast(notLoadedIntent);
				}
				return;
			}
			
			if (ACTION_EXPAND.equals(action)) {
				// start expansion
				updateStatus(PlaylistStatus.EXPANDING);

				Playlist compressedPlaylist = loadedPlaylist;
				if (compressedPlaylist != null) {
					String playlistId = compressedPlaylist.id;
					// Each missing extra leaves its resource id at 0, which is then passed to
					// getStringArray as is.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String saveFilename = intent.getStringExtra(EXTRA_FILENAME);
					boolean save = false;
					// A null filename passes this test, so save can still be true; savePlaylist
					// then rejects the missing name with ERROR_SAVING.
					if (!"".equals(saveFilename)) {
						save = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					}
					// expand and save
					Playlist expandedPlaylist = null;
					if (cancelled) {
						updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
		        		broadcastError(null, compressedPlaylist.id);
						return;
					}
					else {
						if (compressedPlaylist != null) {
							Resources resources = getResources();
							if (resources != null) {
								// Kept in a field so CANCEL or onDestroy can stop the expansion;
								// title, description, info, creator and image are copied from the
								// compressed playlist so the expanded one keeps them.
								playlistExpander = new PlaylistExpander(compressedPlaylist.id, compressedPlaylist.title);
								if (playlistExpander != null) {
									String[] files = resources.getStringArray(filesResId);
									String[] titles = resources.getStringArray(titlesResId);
									String[] descriptions = resources.getStringArray(descriptionsResId);
									String[] trackTypes = resources.getStringArray(trackTypesResId);
									PlaylistExpander expander = playlistExpander;
									expander.description = compressedPlaylist.description;
									expander.info = compressedPlaylist.info;
									expander.creator = compressedPlaylist.creator;
									expander.image = compressedPlaylist.image;
									expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
								}
							}
						}
					}
	
					// Expansion is only interruptible through the expander, so a cancel during
					// expand shows up here after it returns.
					if ((playlistExpander != null) && playlistExpander.isCancelled()) {
						updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
		        		broadcastError(null, playlistId);
						return;
					}
	
					if (expandedPlaylist != null) {
						updateStatus(PlaylistStatus.EXPANDED);
		        		
		        		// AudioService is given the compressed playlist here, while listeners
		        		// receive the expanded playlist's id.
		        		AudioService.onPlaylistExpanded(compressedPlaylist);
		        		
		    			if (expandedPlaylist != null) {
		            		Intent expandedIntent = new Intent();
		            		expandedIntent.setAction(Radio8517_PlaylistManager.ACTION_BROADCAST_PLAYLIST_EXPANDED);
		            		expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
		            		// Replacing the shared playlist makes a later SAVE or EXPAND act on
		            		// the expanded version.
		            		loadedPlaylist = expandedPlaylist;
		            		expandedIntent.putExtra(Radio8517_PlaylistManager.EXTRA_PLAYLIST_ID, expandedPlaylist.id);
		            		broadcastManager.sendBroadcast(expandedIntent);
		    			}

		            	if (save) {
		            		savePlaylist(expandedPlaylist, saveFilename);
		            	}
					}
					else {
						updateStatus(PlaylistStatus.ERROR_EXPANDING);
		        		broadcastError(null, playlistId);
					}
				}
				else {
					updateStatus(PlaylistStatus.ERROR_EXPANDING);
	        		// With no loaded playlist there is no id to report, so the error carries only
	        		// the status.
	        		broadcastError(null, null);
				}
				return;
			}
			
		    if (ACTION_SAVE.equals(action)) {
		    	// start saving
		    	updateStatus(PlaylistStatus.SAVING);
		        // Saves whatever loadedPlaylist holds at this moment, which may be null if nothing
		        // has loaded yet; savePlaylist turns that into ERROR_SAVING.
		        savePlaylist(loadedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
		        return;
		    }
		    
		    if (ACTION_CANCEL.equals(action)) {
		    	// cancelling is handled in onStartCommand
		    }
		}
	}
	
	/**
	 * Refuses a null playlist or a null or empty filename before touching disk. The loader is
	 * stored in the field while the status is SAVING, which is what lets onDestroy leave it
	 * running.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if ((playlist == null) || (filename == null) || "".equals(filename)) {
			updateStatus(PlaylistStatus.ERROR_SAVING);
    		broadcastError(filename, null);
			return;
		}
		updateStatus(PlaylistStatus.SAVING);
		playlistLoader = new PlaylistLoader(playlist);
		if (playlistLoader != null) {
			try {
				playlistLoader.save(this, filename);
				updateStatus(PlaylistStatus.SAVED);
				
        		Intent savedIntent = new Intent();
        		savedIntent.setAction(Radio8517_PlaylistManager.ACTION_BROADCAST_PLAYLIST_SAVED);
        		savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        		savedIntent.putExtra(Radio8517_PlaylistManager.EXTRA_FILENAME, filename);
        		broadcastManager.sendBroadcast(savedIntent);
			}
			catch (IOException ioe) {
				ioe.printStackTrace();
				updateStatus(PlaylistStatus.ERROR_SAVING);
        		broadcastError(filename, null);
				return;
			}
		}
	}

	/**
	 * Updates the field for this instance and commits synchronously, so a readStatus call
	 * elsewhere sees the new value as soon as this returns, even after the service stops.
	 */
	private void updateStatus(PlaylistStatus newStatus) {
	    status = newStatus;
		SharedPreferences sharedPrefs = getSharedPreferences("com.mivorio.dev130378.app172387.Radio8517.PlaylistManager", Context.MODE_PRIVATE);
		if (sharedPrefs != null) {
			SharedPreferences.Editor editor = sharedPrefs.edit();
			if (editor != null) {
				editor.putString("STATUS", newStatus.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * Sends the current status, so each caller sets the error status before calling this; a null
	 * filename or playlistId is left out of the intent.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent errorIntent = new Intent();
		errorIntent.setAction(Radio8517_PlaylistManager.ACTION_BROADCAST_ERROR);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			errorIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(errorIntent);
	}

	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}
	
	static void setLoadedPlaylist(Playlist playlist) {
		loadedPlaylist = playlist;
	}
	
	/**
	 * These helpers read the stored status rather than the field, so any component can query it,
	 * even when this service is not running.
	 */
	static boolean isExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = Radio8517_PlaylistManager.readStatus(contextWrapper);
		return (status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = Radio8517_PlaylistManager.readStatus(contextWrapper);
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}
	
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = Radio8517_PlaylistManager.readStatus(contextWrapper);
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}
}
