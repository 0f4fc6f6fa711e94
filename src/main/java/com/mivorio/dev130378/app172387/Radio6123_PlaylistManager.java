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
 * Runs one intent at a time on a worker thread. Status is also written to shared preferences so
 * other components can read it through readStatus without binding to the service.
 */
public class Radio6123_PlaylistManager extends IntentService {
	/**
	 * These fields are volatile because onStartCommand and onDestroy run on the main thread while
	 * onHandleIntent is still using them on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile boolean cancelRequested;
	/**
	 * This is static, so it is shared across service instances and outlives the one that loaded
	 * it.
	 */
	private static Playlist currentPlaylist;
	private LocalBroadcastManager broadcastManager;

	/**
	 * PREFS_NAME is both the preferences file name and the prefix of every action and broadcast
	 * name.
	 */
	private static final String PREFS_NAME = Radio6123_PlaylistManager.class.getPackage().getName() + ".Radio6123.PlaylistManager";
	private static final String PREFS_STATUS = "STATUS";
	
	private static final String ACTION_LOAD = PREFS_NAME + ".action.LOAD";
	private static final String ACTION_EXPAND = PREFS_NAME + ".action.EXPAND";
	private static final String ACTION_SAVE = PREFS_NAME + ".action.SAVE";
	public static final String ACTION_CANCEL = PREFS_NAME + ".action.CANCEL";
	
	public static String getPrefix() {
		return PREFS_NAME + ".";
	}

	// Extras use a shorter prefix than the actions and broadcasts
	private static final String EXTRA_PREFIX = Radio6123_PlaylistManager.class.getPackage().getName() + ".PlaylistManager.extra.";

	public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	
	public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	
	public static final String BROADCAST_PLAYLIST_LOADED = PREFS_NAME + ".broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = PREFS_NAME + ".broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = PREFS_NAME + ".broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = PREFS_NAME + ".broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = PREFS_NAME + ".broadcast.ERROR";
	
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Radio6123_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 turns off the staleness check in loadPlaylist. When the extra is missing,
		// onHandleIntent defaults to one day instead.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	public Radio6123_PlaylistManager() {
		super("Radio6123_PlaylistManager");
	}
	
	// Called by onHandleIntent when action is ACTION_LOAD
	private Playlist loadPlaylist(String filename, long maxAgeMilliseconds) {
		Playlist playlist = null;
		
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Get the current timestamp so that we can measure how old the playlist is
				long now = System.currentTimeMillis();
				
				// 'Load' the playlist
				loader.load(this, filename);
				
				// If the loading was cancelled or failed
				if (loader.isCancelled() || loader.hasFailed()) {
					// Bail out
					return playlist;
				}
				
				// Check the age of the playlist
				long age = now - loader.timestamp;
				// A negative age means the saved timestamp is later than now, and it counts as
				// stale too. For example, with a max age of 86400000, a playlist saved 25 hours
				// ago has an age of 90000000 and is rejected as STALE.
				if (maxAgeMilliseconds > 0 && (age < 0 || age > maxAgeMilliseconds)) {
					// If the playlist is stale then give up
					setStatus(PlaylistStatus.STALE);
					return null;
				}

				// Commit to this playlist
				playlist = loader.createPlaylist(this);
				
				// Update the status
				setStatus(PlaylistStatus.FRESH);

				// Let the audio service know
				AudioService.onPlaylistLoaded(playlist);

			} catch (FileNotFoundException e) {
				// Update the status
				setStatus(PlaylistStatus.NOT_FOUND);

			} catch (IOException e) {
				// Update the status
				e.printStackTrace();
				// This must come after the FileNotFoundException catch, because that exception is
				// a subclass of IOException.
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
	}
	
	// Load the current status from a shared preference item
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(PREFS_STATUS)) {
			// Status is stored by enum name, so renaming a PlaylistStatus constant makes valueOf
			// throw for a value saved earlier.
			status = PlaylistStatus.valueOf(prefs.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	
	// Save the current status to a shared preference item
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString(PREFS_STATUS, status.name());
				// commit() writes synchronously, so a readStatus from another component straight
				// after this sees the new value.
				prefsEditor.commit();
			}
		}
	}

	// Called by onHandleIntent to save a playlist
	private void savePlaylist(Playlist playlist, String filename) {
		// An empty or null filename is rejected the same way as a missing playlist, and it is
		// reported as ERROR_SAVING.
		if (playlist == null || filename == null || "".equals(filename)) {
			// We don't know what to save or what to call it
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		// Update the status
		setStatus(PlaylistStatus.SAVING);

		// Create a Loader for the playlist
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader == null) {
			return;
		}
		try {
			// Save the playlist
			loader.save(this, filename);
			
			// Update the status
			setStatus(PlaylistStatus.SAVED);
			
			// Broadcast a message to let any listeners know that the playlist was saved
			Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_SAVED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra(EXTRA_FILENAME, filename);
			broadcastManager.sendBroadcast(intent);
			
			// Returning here skips the error report below, so that report is reached only after an
			// IOException.
			return;
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		// Update the status
		setStatus(PlaylistStatus.ERROR_SAVING);		
		// Broadcast a message to let any listeners know that something went wrong
		broadcastError(filename, null);
	}
	
	// Broadcast a message to let any listeners know that something went wrong
	private void broadcastError(String filename, String plid) {
		// Let the listener know that there was an error
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// This sends the current status field, so callers must call setStatus before
		// broadcastError.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (plid != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, plid);
		}
		broadcastManager.sendBroadcast(intent);		
	}

	// Get the current playlist
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	// Set the current playlist
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	// Determine whether the playlist is being expanded
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	// Determine whether the playlist is being loaded / expanded
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	// Determine whether the playlist is being saved / expanded
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// If we're mid-load and we're about to be destroyed
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending())) {
			loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		}
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}

		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// Set the load status
				setStatus(PlaylistStatus.LOADING);
				
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// 86400000 ms is 24 × 60 × 60 × 1000, which is one day.
				final long maxAgeMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				if (filename == null || "".equals(filename)) {
					// We don't know what to load
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					
				} else {
					// Get the playlist
					Playlist playlist = loadPlaylist(filename, maxAgeMilliseconds);
					// Any cancel request wins, even one aimed at an expansion, and even if a
					// playlist was produced.
					if (cancelRequested || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						// Let the listener know that there was an error
						broadcastError(filename, null);
						
					} else if (playlist != null) {
						if (playlist != null) {
							// Push it out using broadcast
							Intent returnIntent = new Intent();
							returnIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							returnIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Remember the current playlist
							currentPlaylist = playlist;
							returnIntent.putExtra(EXTRA_FILENAME, filename);
							returnIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(returnIntent);
						}
					} else {
						Intent returnIntent = new Intent();
						returnIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						returnIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The status tells listeners why nothing loaded, such as STALE, NOT_FOUND
						// or ERROR_LOADING.
						returnIntent.putExtra(EXTRA_STATUS, status.name());
						returnIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(returnIntent);							
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				// Update the status
				setStatus(PlaylistStatus.EXPANDING);
				// Get the current playlist
				Playlist playlist = currentPlaylist;
				// If we have arrived with an empty playlist, then we can do nothing
				if (playlist == null) {
					// Update the status
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					// Tell the world about it
					broadcastError(null, null);
					return;
				} else {
					final String plid = playlist.id;
					final Playlist oldPlaylist = playlist;
					
					// All four ids must be supplied. A missing extra gives 0, which getStringArray
					// rejects with Resources.NotFoundException.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this check, and savePlaylist then reports
					// ERROR_SAVING for it.
					boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					
					playlist = null;
					// Or if we were mid-cancel
					if (cancelRequested) {
						// Let the world know sooner rather than later
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, oldPlaylist.id);
						return;
						
					} else if (oldPlaylist != null) {
						// Get the resources
						Resources resources = getResources();
						if (resources != null) {
							// Create an expander that will expand the current playlist
							expander = new Playlist.PlaylistExpander(oldPlaylist.id, oldPlaylist.title);
							if (expander != null) {
								String files[] = resources.getStringArray(filesResId);
								String titles[] = resources.getStringArray(titlesResId);
								String descriptions[] = resources.getStringArray(descriptionsResId);
								String trackTypes[] = resources.getStringArray(trackTypesResId);
								Playlist.PlaylistExpander playlistExpander = expander;
								// The expanded playlist keeps the old playlist's settings,
								// options, metadata and extras; only tracks are added.
								playlistExpander.settings = oldPlaylist.settings;
								playlistExpander.options = oldPlaylist.options;
								playlistExpander.metadata = oldPlaylist.metadata;
								playlistExpander.extras = oldPlaylist.extras;
								playlist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}

					if (expander != null && expander.isCancelled()) {
						// The expansion was cancelled
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, plid);
						
					} else if (playlist != null) {
						// Update the status
						setStatus(PlaylistStatus.EXPANDED);
						// Notify the audio service
						AudioService.onPlaylistExpanded(oldPlaylist);

						if (playlist != null) {
							// Push it out using broadcast
							Intent returnIntent = new Intent();
							returnIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							returnIntent.addCategory(Intent.CATEGORY_DEFAULT);
							
							// Remember the current playlist
							currentPlaylist = playlist;
							
							returnIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(returnIntent);
						}
						
						// If the save flag has been set
						if (saveAfterExpanding) {
							// Save what we've got
							savePlaylist(playlist, filename);
						}
						
					} else {
						// Update the status
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						// Let the listener know that there was an error
						broadcastError(null, plid);
					}
				}
				
			} else if (ACTION_SAVE.equals(action)) {
				// Update the status
				setStatus(PlaylistStatus.SAVING);
				// Get the playlist to save
				Playlist playlist = currentPlaylist;
				// A null currentPlaylist or filename is handled inside savePlaylist as
				// ERROR_SAVING.
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
				
			} else if (ACTION_CANCEL.equals(action)) {
				// Nothing to do here - cancelling is handled in onStartCommand
			}			
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs on the main thread as soon as the intent arrives, so a cancel can reach work
		// that onHandleIntent is already running. Otherwise it would wait in the queue behind that
		// work.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelRequested = true;
			// Cancel any loading / expanding that is in progress
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			// cancelRequested belongs to this instance only, so a service started later begins
			// uncancelled.
			stopSelf();
		}
		// The cancel intent is still queued, and it does nothing when it reaches onHandleIntent.
		return super.onStartCommand(intent, flags, startId);
	}
}
