/*
 * Runs playlist work on a background worker thread: it loads a playlist from a file, expands the
 * loaded playlist from string-array resources, and saves it. It reports each outcome through local
 * broadcasts. Every step records a PlaylistStatus both in a volatile field and in shared
 * preferences, so other components can poll it through readStatus and the is… helpers without
 * binding to the service. The playlist is kept in a static field that persists across service
 * instances, and EXPAND and SAVE act on it, so a LOAD or setLoadedPlaylist call must come first.
 * CANCEL is handled in onStartCommand on the main thread. This lets it reach a load or expand that
 * is already running, because queued intents are handled one at a time.
 */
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

public class Radio32387_PlaylistManager extends IntentService 
{
	public static final String ACTION_PREFIX = "com.mivorio.dev130378.app172387.Radio32387.PlaylistManager.";
	static final String PREF_NAME = "com.mivorio.dev130378.app172387.Radio32387.PlaylistManager";
	/**
	 * Preference key under which the status enum's name() is stored.
	 */
	static final String STATUS = "STATUS";

	public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";			
	public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";		

	public static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";			
	public static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";		

	public static final String EXTRA_STATUS = "com.mivorio.dev130378.app172387.PlaylistManager.extra.STATUS";
	public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev130378.app172387.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_FILENAME = "com.mivorio.dev130378.app172387.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev130378.app172387.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev130378.app172387.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev130378.app172387.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev130378.app172387.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev130378.app172387.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev130378.app172387.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	private LocalBroadcastManager broadcastManager;
	/**
	 * These fields are volatile because onStartCommand and onDestroy read or change them on the
	 * main thread while onHandleIntent runs on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private static Playlist loadedPlaylist;
	/**
	 * Set by a CANCEL intent and checked after a load and before an expand.
	 */
	private volatile boolean cancelled;

	public Radio32387_PlaylistManager() 
	{
		super("Radio32387_PlaylistManager");
	}
	
	/**
	 * A max age of 0 turns off the staleness check, because loadPlaylist compares ages only when
	 * maxAgeMillis > 0. An intent without this extra defaults to one day.
	 */
	static Intent createLoadIntent(final Context context, String filename)
	{
		Intent loadIntent = new Intent(ACTION_LOAD, null, context, Radio32387_PlaylistManager.class);
		loadIntent.putExtra(EXTRA_FILENAME, filename);
		loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return loadIntent;
	}
	
	/**
	 * Returns null when the load is cancelled, fails, is stale, is not found or hits an
	 * IOException, leaving the matching status set. For example, with maxAgeMillis = 86,400,000
	 * (one day) and a file timestamp 90,000,000 ms before now, millis_between exceeds the limit
	 * and the status becomes STALE. A timestamp in the future gives a negative difference, which
	 * also counts as stale.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis)
	{
		Playlist resultPlaylist = null;				
		this.playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null)
		{
			try
			{
				// The current time is taken before loading, so the time spent reading the file
				// does not add to the age.
				long nowMillis = System.currentTimeMillis();
				this.playlistLoader.load(this, filename);
				if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed())
				{
					long millis_between = nowMillis - this.playlistLoader.timestamp;
					if (maxAgeMillis > 0 && (millis_between < 0 || millis_between > maxAgeMillis))
					{
						setStatus(PlaylistStatus.STALE);
					}
					else
					{
						resultPlaylist = playlistLoader.createPlaylist(this);				
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told only after the status is FRESH, so a status read
						// during its callback already shows the load as finished.
						AudioService.onPlaylistLoaded(resultPlaylist);
					}
				}
			}
			catch (FileNotFoundException e) 
			{
				setStatus(PlaylistStatus.NOT_FOUND);
			}						 
			catch (IOException e) 
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		
		}		
		return resultPlaylist;
	}
	
	/**
	 * Returns UNKNOWN when the key has never been written. PlaylistStatus.valueOf throws
	 * IllegalArgumentException if the stored name matches no constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
	    if (sharedPreferences != null)
	    {
	    	if (sharedPreferences.contains(STATUS))
	    	{
	    		String statusName = sharedPreferences.getString(STATUS, PlaylistStatus.UNKNOWN.name());
	    		status = PlaylistStatus.valueOf(statusName);
	    	}
	    }	    
	    return status;
	}
	
	public static String getActionPrefix()
	{
		return ACTION_PREFIX;
	}

	/**
	 * Lets other code supply the playlist that later EXPAND and SAVE intents will use.
	 */
	static void setLoadedPlaylist(Playlist playlist)
	{
		loadedPlaylist = playlist;
	}

	/**
	 * A null playlist, or a null or empty filename, skips to the ERROR_SAVING path. On success the
	 * early return skips that path.
	 */
	private void savePlaylist(Playlist playlist, String filename) 
	{
		if (playlist != null && filename != null && !"".equals(filename)) 
		{
			// SAVING is set before the loader is replaced, so onDestroy sees it and leaves this
			// loader uncancelled while it writes.
			setStatus(PlaylistStatus.SAVING);
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			if (playlistLoader != null)
			{
				try 
				{
					playlistLoader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);							
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(broadcastIntent);
					return;
				}
				catch (IOException e) 
				{
					e.printStackTrace();
				}
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);							
		broadcastError(filename, null);
	}
	
	/**
	 * commit() writes synchronously, so readStatus from another component sees the new value as
	 * soon as this returns. The field copy feeds the status extras in the broadcasts.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		SharedPreferences sharedPreferences = getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
	    if (sharedPreferences != null)
	    {
	        SharedPreferences.Editor preferencesEditor = sharedPreferences.edit();
	        if (preferencesEditor != null)
	        {
		        preferencesEditor.putString(STATUS, status.name());	       
		        preferencesEditor.commit();
	        }
	    }
	}
	
	/**
	 * Sends the current status name so receivers can tell which failure or cancellation happened.
	 * The filename and playlist id are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId)
	{

		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(broadcastIntent);
	}	
				
	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}
	
	/**
	 * These helpers read the persisted status rather than the field, so they work from any context
	 * without a service instance.
	 */
	static boolean isExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
		
	/**
	 * A running loader is cancelled unless a save is in progress, so a save is left to finish. The
	 * expander is cancelled in either case.
	 */
	@Override
	public void onDestroy() 
	{
		if (status != PlaylistStatus.SAVING)
		{
			if (playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning()))
			{
				playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
		}
		if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning()))
		{
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * This runs on the main thread before the intent is queued, so CANCEL flags the loader and
	 * expander even while onHandleIntent is busy with an earlier intent. The CANCEL intent is
	 * still queued by super and reaches onHandleIntent, where it does nothing.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) 
	{
        if (intent != null) 
        {
            final String action = intent.getAction();
            
            if (ACTION_CANCEL.equals(action)) 
            {
            	cancelled = true;
            	if (playlistLoader != null)
            		playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            	if (playlistExpander != null)
            		playlistExpander.cancel();
            	stopSelf();
    		}      
        }
        return super.onStartCommand(intent, flags, startId);
    }    
	
	@Override
	protected void onHandleIntent(Intent intent) 
	{
        if (intent != null) 
        {
            final String action = intent.getAction();
            
            if (ACTION_LOAD.equals(action)) 
            {
            	// LOADING is stored first so isLoadingOrExpanding reports true for the whole load.
            	setStatus(PlaylistStatus.LOADING);
            	String filename = intent.getStringExtra(EXTRA_FILENAME);
            	long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
	            if (filename != null && !"".equals(filename)) 
	            {
	            	Playlist playlist = loadPlaylist(filename, maxAgeMillis);
	            	// Cancellation takes priority over a result, so a playlist that loaded but was
	            	// cancelled is reported as CANCELLED_LOADING and is not stored.
	            	if (cancelled || playlistLoader != null && playlistLoader.isCancelled() ||
	            		playlistExpander != null && playlistExpander.isCancelled())
	            	{
	        			setStatus(PlaylistStatus.CANCELLED_LOADING);
	            		broadcastError(filename, null);
	            	}
	            	else if (playlist != null)
	            	{
	        			if (playlist != null)
	        			{
	    	            	Intent broadcastIntent = new Intent();
	    	            	broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
	    	            	broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	    	            	// The playlist is stored before the broadcast, so receivers can fetch
	    	            	// it through getLoadedPlaylist.
	    	            	loadedPlaylist = playlist;
	    	            	broadcastIntent.putExtra(EXTRA_FILENAME, filename);
	    	            	broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
	    		            broadcastManager.sendBroadcast(broadcastIntent);
	        			}            	
	            	}
	            	else
	            	{
			            // The status extra carries whatever loadPlaylist left, for example STALE,
			            // NOT_FOUND or ERROR_LOADING.
			            Intent broadcastIntent = new Intent();
			            broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
			            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			            broadcastIntent.putExtra(EXTRA_STATUS, status.name());
			            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
			            broadcastManager.sendBroadcast(broadcastIntent);
	            	}
	            }
	            else
	            {
        			// A missing or empty filename is treated as a load error without touching the
        			// loader.
        			setStatus(PlaylistStatus.ERROR_LOADING);
        			broadcastError(filename, null);
	            }
            }
            else if (ACTION_EXPAND.equals(action)) 
            {
    			setStatus(PlaylistStatus.EXPANDING);
            	// EXPAND works on the static playlist from an earlier load. Without one, it goes
            	// to the final else and reports ERROR_EXPANDING with no id.
            	Playlist playlistToExpand = loadedPlaylist;
	            if (playlistToExpand != null)
	            {
	            	String playlistId = playlistToExpand.id;
	        		// Every resource id has to be supplied, because a missing extra defaults to 0
	        		// and getStringArray throws Resources.NotFoundException for it.
	        		int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
	        		int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
	        		int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
	        		int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
	        		String filename = intent.getStringExtra(EXTRA_FILENAME);
					// An empty filename turns saving off. A null filename still passes this check,
					// and savePlaylist then reports ERROR_SAVING.
					boolean savePlaylist = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
		
					Playlist playlist = null;
					// A cancel that arrived before this intent ran stops the work before any
					// resources are read.
					if (cancelled)
	            	{
	        			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	            		broadcastError(null, playlistToExpand.id);
	            		return;
	            	}
					else if (playlistToExpand != null)
					{
						Resources resources = getResources();
		                if (resources != null)
		                {
			                playlistExpander = new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.title);
		                    if (playlistExpander != null)
		                    {
				                String[] files = resources.getStringArray(filesResId);
		                        String[] titles = resources.getStringArray(titlesResId);
		                        String[] descriptions = resources.getStringArray(descriptionsResId);
		                        String[] trackTypes = resources.getStringArray(trackTypesResId);
		                        // The styling is copied from the source playlist so the expanded
		                        // playlist keeps the same look.
		                        playlistExpander.titleStyle = playlistToExpand.titleStyle;
		                        playlistExpander.titleColor = playlistToExpand.titleColor;       
		                        playlistExpander.descriptionColor = playlistToExpand.descriptionColor; 
		                        playlistExpander.trackExClass = playlistToExpand.trackExClass;
		                        playlist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();   
		                    }
		                }
					}
	            	
	            	// The expander may have been cancelled during expand() by CANCEL or onDestroy.
	            	// As with loading, cancellation takes priority over the result.
	            	if (playlistExpander != null && playlistExpander.isCancelled())
					{
	        			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	            		broadcastError(null, playlistId);
					}
	            	else if (playlist != null)
	        		{
	            		setStatus(PlaylistStatus.EXPANDED);
	            		AudioService.onPlaylistExpanded(playlistToExpand);
	        			if (playlist != null)
	        			{
	    	            	Intent broadcastIntent = new Intent();
	    	            	broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
	    	            	broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	    	            	// The expanded playlist replaces the stored one, so a later SAVE
	    	            	// writes the expanded version.
	    	            	loadedPlaylist = playlist;
	    	            	broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
	    		            broadcastManager.sendBroadcast(broadcastIntent);
	        			}
	        			// Saving happens after the expanded broadcast, moving the status from
	        			// EXPANDED through SAVING to SAVED or ERROR_SAVING.
	        			if (savePlaylist)
	        			{
	        				savePlaylist(playlist, filename);
	        			}
	        		}	
	            	else
	            	{
		            	setStatus(PlaylistStatus.ERROR_EXPANDING);
	            		broadcastError(null, playlistId);
	            	}
	            }
	            else
	            {
	            	setStatus(PlaylistStatus.ERROR_EXPANDING);
	            	broadcastError(null, null);
	            }
            }
            else if (ACTION_SAVE.equals(action)) 
            {
            	// With no loaded playlist, or a missing filename, savePlaylist ends in
            	// ERROR_SAVING and an error broadcast.
            	setStatus(PlaylistStatus.SAVING);
            	Playlist playlistToSave = loadedPlaylist;
	            String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlistToSave, filename);
            }
            else if (ACTION_CANCEL.equals(action)) 
            {
            	// cancelling is handled in onStartCommand
    		}      
        }
    }
}
