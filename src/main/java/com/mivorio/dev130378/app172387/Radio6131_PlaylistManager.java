/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports each outcome through local broadcasts. Every step records a status both in a volatile
 * field and in private SharedPreferences, so the static queries can read it from other components
 * without a service instance. The playlist that was loaded or expanded is held in the static
 * currentPlaylist, which EXPAND and SAVE read, so those requests need an earlier LOAD or a call to
 * setCurrentPlaylist. CANCEL is caught in onStartCommand on the main thread and flags the loader
 * and expander that the worker thread may be running.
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

public class Radio6131_PlaylistManager extends IntentService {
	/**
	 * Also used as the prefix that getActionPrefix returns.
	 */
	private final static String PREFS_NAME = "com.mivorio.dev130378.app172387.Radio6131.PlaylistManager";
private final static String STATUS_PREF = "STATUS";
	
	private LocalBroadcastManager broadcastManager;
	
	/**
	 * Volatile because the worker thread writes it and onDestroy reads it on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Static so the playlist outlives this service instance, which stops itself once its queue is
	 * empty.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Written on the worker thread and read by onStartCommand and onDestroy on the main thread to
	 * cancel running work.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set by CANCEL and never cleared, so once it is set every later request to this instance
	 * reports as cancelled; a new instance starts with false.
	 */
	private volatile boolean cancelled;
	
	public Radio6131_PlaylistManager() {
		// Used to name the worker thread, important only for debugging.
		super("Radio6131_PlaylistManager");
	}

	static Intent createLoadIntent(Context context, String playlistFilename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Radio6131_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, playlistFilename);
		// Without this extra, onHandleIntent falls back to one day.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l); // 0 disables the age check
		return intent;
	}
	
	/**
	 * @return the Playlist if loaded otherwise null
	 */
	private Playlist loadPlaylist(String playlistFilename, long maxAgePlaylist) {
		// Returns null when the file is missing, unreadable, stale, cancelled or failed, and
		// leaves the reason in status.
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if(loader != null) {
			PlaylistStatus l_status = PlaylistStatus.UNKNOWN;
			try {						
				// Taken before load() so the time spent loading does not add to the playlist's
				// age.
				long millisecsNow = System.currentTimeMillis();
				loader.load(this, playlistFilename);
				
				if(!loader.isCancelled() && !loader.hasFailed()) {
					// With maxAge 86,400,000 and a save 90,000,000 ms ago the age exceeds the
					// limit, so it is STALE. A negative age, from a timestamp later than now, is
					// also treated as stale.
					long ageMillisecs = millisecsNow - loader.timestamp;
					
					// Check if the saved playlist is stale
					if(maxAgePlaylist > 0 && (ageMillisecs < 0 || ageMillisecs > maxAgePlaylist)) {
						// onHandleIntent then reports this STALE status in the PLAYLIST_NOT_LOADED
						// broadcast.
						setStatus(PlaylistStatus.STALE);
						return null;
					}
					playlist = loader.createPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(playlist);
				}
			}
			catch( FileNotFoundException e ) {				
				// If the loader is cancelled or fails without throwing, l_status stays UNKNOWN and
				// no status is written here, so LOADING set by onHandleIntent remains.
				l_status = PlaylistStatus.NOT_FOUND;
			} 
			catch (IOException e) {
				e.printStackTrace();
				l_status = PlaylistStatus.ERROR_LOADING;
			}
			if(l_status != PlaylistStatus.UNKNOWN) {
				setStatus(l_status);
			}
		}
		return(playlist);
	}
	
	/**
	 * Reads the persisted status, so it reflects the last step of any instance; UNKNOWN when
	 * nothing was ever stored.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;		
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	    if(prefs != null) {
	    	if(prefs.contains(STATUS_PREF)) {
	    		String recoredStatus = prefs.getString(STATUS_PREF, PlaylistStatus.UNKNOWN.name());
	    		status = PlaylistStatus.valueOf(recoredStatus);
	    	}
	    }
		return status;
	}
	
	public static String getActionPrefix() {
		return PREFS_NAME + ".";
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Success ends in SAVED plus a PLAYLIST_SAVED broadcast. A null playlist, a null or empty
	 * filename, or an IOException all end in ERROR_SAVING plus an ERROR broadcast carrying the
	 * filename.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		boolean saved = false;
		if(playlist != null) {
			if(filename != null && !"".equals(filename) ) {
				setStatus(PlaylistStatus.SAVING);	
				loader = new Playlist.PlaylistLoader(playlist);
				if(loader != null) {
					try {
						loader.save(this, filename);
						saved = true;
						setStatus(PlaylistStatus.SAVED);
						
						Intent intentResult = new Intent();				
						intentResult.setAction(ACTION_PLAYLIST_SAVED);
						intentResult.addCategory(Intent.CATEGORY_DEFAULT);
						intentResult.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(intentResult);
					} 
					catch (IOException e) {
						saved = false;
						e.printStackTrace();
					}
				}
			}
		}
		if(!saved) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * Updates the field first, then persists it so the static queries see the same value.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	    if(prefs != null) {
	    	SharedPreferences.Editor editor = prefs.edit();
	    	if(editor != null) {	    		
	    		editor.putString(STATUS_PREF, newStatus.name());
	    		// commit() writes synchronously on the worker thread, so the status is stored
	    		// before the next broadcast goes out.
	    		editor.commit();
	    	}
	    }	
	}
	
	/**
	 * Puts the current status name in the broadcast, so callers set the failure status before
	 * calling this.
	 */
	private void broadcastError(String playlistFileName, String playlistId) {
		Intent intentResult = new Intent();
		intentResult.setAction(ACTION_ERROR);
		intentResult.addCategory(Intent.CATEGORY_DEFAULT);
		intentResult.putExtra(EXTRA_STATUS, status.name());
		if(playlistFileName != null) {
			intentResult.putExtra(EXTRA_FILENAME, playlistFileName);
		}
		if(playlistId != null) {
			intentResult.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intentResult);		
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Like the two checks below, this relies on the persisted status, not on a running instance.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context ) {
		PlaylistStatus cutrrentStatus = getStatus(context);
		return cutrrentStatus == PlaylistStatus.LOADING || cutrrentStatus == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context ) {
		PlaylistStatus cutrrentStatus = getStatus(context);
		return cutrrentStatus == PlaylistStatus.SAVING || cutrrentStatus == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Obtained here because onHandleIntent and the save and error helpers send through it, and
		// onCreate runs before any of them.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// Stop the loading or expanding
		if(status != PlaylistStatus.SAVING) {
			if(loader != null && (loader.isPending() || loader.isRunning())) {
				loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
		}
		if(expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();		
	}

	@Override
	protected void onHandleIntent(Intent intent) {	
		// IntentService delivers queued intents here one at a time, in the order they arrived.
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String playlistFilename = intent.getStringExtra(EXTRA_FILENAME);
				// Defaults to one day (MILLISECS_PER_DAY) when the caller gave no age limit.
				final long maxAgePlaylist = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, MILLISECS_PER_DAY);
				if (playlistFilename != null && !("".equals(playlistFilename))) {
					Playlist playlist = loadPlaylist(playlistFilename, maxAgePlaylist);
					// Cancellation is checked before the result, so a cancelled load reports
					// CANCELLED_LOADING even if a playlist came back.
					if(cancelled || (loader != null && loader.isCancelled()) 
									   || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);	
						broadcastError(playlistFilename, null);
					}
					else if(playlist != null) {
						if(playlist != null) {
							Intent intentResult = new Intent();				
							intentResult.setAction(ACTION_PLAYLIST_LOADED);
							intentResult.addCategory(Intent.CATEGORY_DEFAULT);
							// currentPlaylist is replaced only when a load succeeds.
							currentPlaylist = playlist;
							intentResult.putExtra(EXTRA_FILENAME, playlistFilename);
							intentResult.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(intentResult);
						}
					}
					else {
						Intent intentResult = new Intent();				
						intentResult.setAction(ACTION_PLAYLIST_NOT_LOADED);
						intentResult.addCategory(Intent.CATEGORY_DEFAULT);
						// Here status is STALE, NOT_FOUND, ERROR_LOADING or still LOADING, which
						// tells receivers why nothing was loaded.
						intentResult.putExtra(EXTRA_STATUS, status.name());
						intentResult.putExtra(EXTRA_FILENAME, playlistFilename);
		
						broadcastManager.sendBroadcast(intentResult);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_LOADING);	
					broadcastError(playlistFilename, null);
				}
			} 
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = currentPlaylist;
				if(playlist != null) {
					String expandPlaylistId = playlist.id;
					// The four ids name string-array resources, and each defaults to 0 when
					// absent.
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String playlistFilename = intent.getStringExtra(EXTRA_FILENAME);
					
					boolean saveAfterExpanding = false;
					// Saving follows expansion only when the filename is not empty and the extra
					// is true. A null filename passes this test, and savePlaylist then reports
					// ERROR_SAVING.
					if(!"".equals(playlistFilename) && 	
						intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)) {
						saveAfterExpanding = true;
					}
					Playlist expandedPlaylist = null;		
					// A CANCEL that arrived earlier stops the expansion before any resources are
					// read.
					if(cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);	
						broadcastError(null, playlist.id);
						return;
					}
					else if(playlist != null) {
						Resources res = getResources();
						if(res != null) {
							expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
							
							if(expander != null) {
								// The four arrays are handed to expand() together, along with the
								// metadata copied from the current playlist below.
								String[] files  = res.getStringArray(filesResId);
								String[] titles = res.getStringArray(titlesResId);
								String[] desc   = res.getStringArray(descriptionsResId);
								String[] types  = res.getStringArray(trackTypesResId);
			
								expander.description = playlist.description;
								expander.category = playlist.category;							
								expander.author = playlist.author;	
								expander.image = playlist.image;
								

								// expand() processes the arrays, and build() produces the new
								// playlist returned by the chain.
								expandedPlaylist = expander.expand(files, titles, desc, types).build();
							}
						}				
					}
					// A cancel during expand() takes precedence over any result it produced.
					if(expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, expandPlaylistId);
					}
					else if(expandedPlaylist != null) {					
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(playlist);
						
						if(expandedPlaylist != null) {
							Intent intentResult = new Intent();				
							intentResult.setAction(ACTION_PLAYLIST_EXPANDED);
							intentResult.addCategory(Intent.CATEGORY_DEFAULT);
							// Replacing currentPlaylist means a later SAVE, or the save below,
							// writes the expanded playlist.
							currentPlaylist = expandedPlaylist;
							intentResult.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							broadcastManager.sendBroadcast(intentResult);
						}
						if(saveAfterExpanding) {
							// Runs after the EXPANDED broadcast, moving status on to SAVING and
							// then to SAVED or ERROR_SAVING.
							savePlaylist(expandedPlaylist, playlistFilename);
						}
					}
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);	
						broadcastError(null, expandPlaylistId);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} 
			else if (ACTION_SAVE.equals(action)) {
				// Saves whatever currentPlaylist holds now, and savePlaylist reports an error if
				// that is null.
				setStatus(PlaylistStatus.SAVING);
				final String playlistFilename = intent.getStringExtra(EXTRA_FILENAME);
				Playlist playlist = currentPlaylist;
				savePlaylist(playlist, playlistFilename);
			}
			else if (ACTION_CANCEL.equals(action)) {
				// Handled in onStartCommand
			}
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if(intent != null) {
			if(ACTION_CANCEL.equals(intent.getAction())) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;					
				}
				if(expander != null) {
					expander.cancel();
				}
				// Stops the service; the worker finishes its current step and sees the cancelled
				// flags.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
	/**
	 * 24 × 60 × 60 × 1000 = 86,400,000 ms.
	 */
	private final static long MILLISECS_PER_DAY = 24 * 60 * 60 * 1000;
	
	/**
	 * Keys for the extras on request and result intents; these use the PlaylistManager prefix
	 * without the Radio6131 segment.
	 */
	private static final String EXTRA_STATUS = "com.mivorio.dev130378.app172387.PlaylistManager.extra.STATUS";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev130378.app172387.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILENAME = "com.mivorio.dev130378.app172387.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev130378.app172387.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev130378.app172387.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev130378.app172387.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev130378.app172387.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev130378.app172387.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev130378.app172387.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * Request actions go to this service, and the broadcast actions below go out through the
	 * LocalBroadcastManager.
	 */
	private static final String ACTION_LOAD = "com.mivorio.dev130378.app172387.Radio6131.PlaylistManager.action.LOAD";
	private static final String ACTION_SAVE = "com.mivorio.dev130378.app172387.Radio6131.PlaylistManager.action.SAVE";
	private static final String ACTION_EXPAND = "com.mivorio.dev130378.app172387.Radio6131.PlaylistManager.action.EXPAND";
	private static final String ACTION_CANCEL = "com.mivorio.dev130378.app172387.Radio6131.PlaylistManager.action.CANCEL";
	private static final String ACTION_ERROR = "com.mivorio.dev130378.app172387.Radio6131.PlaylistManager.broadcast.ERROR";
	private static final String ACTION_PLAYLIST_LOADED = "com.mivorio.dev130378.app172387.Radio6131.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String ACTION_PLAYLIST_NOT_LOADED = "com.mivorio.dev130378.app172387.Radio6131.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String ACTION_PLAYLIST_EXPANDED = "com.mivorio.dev130378.app172387.Radio6131.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String ACTION_PLAYLIST_SAVED = "com.mivorio.dev130378.app172387.Radio6131.PlaylistManager.broadcast.PLAYLIST_SAVED";

}
