/*
 * Runs playlist loading, expansion and saving as queued background work, driven by intents whose
 * action names the job, and reports each outcome through local broadcasts. A load reads a stored
 * playlist, checks its age and makes it the current one. An expand builds a larger playlist from
 * the current one plus four string-array resources and can save it afterwards. A save writes the
 * current playlist to a file. Each step records a status in a field and in shared preferences, so
 * static helpers can check progress without a service instance, and a cancel request is acted on
 * in onStartCommand, ahead of the queue.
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
 * Intents are handled one at a time on the IntentService worker thread, while onStartCommand and
 * onDestroy run on the main thread; the volatile fields carry state between the two.
 */
public class Radio8518_PlaylistManager extends IntentService {

	/**
	 * Name of the shared-preferences file and the root of every action and broadcast string;
	 * getActionPrefix returns it with a trailing dot.
	 */
	private static final String PNAME = "com.mivorio.dev130378.app172387.Radio8518.PlaylistManager";
	private static final String ACTION = PNAME + ".action.";
	private static final String BROADCAST = PNAME + ".broadcast.";
	// Extras use a prefix without the "Radio8518" part.
	private static final String EXTRA = "com.mivorio.dev130378.app172387.PlaylistManager.extra.";

	private static final String LOAD = ACTION + "LOAD";
	private static final String SAVE = ACTION + "SAVE";
	private static final String EXPAND = ACTION + "EXPAND";
	private static final String CANCEL = ACTION + "CANCEL";
	private static final String EXTRA_FILENAME = EXTRA + "FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA + "MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = EXTRA + "STATUS";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA + "SAVE_AFTER_EXPANDING";
	private static final String EXTRA_PLAYLIST_ID = EXTRA + "PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = EXTRA + "FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA + "TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA + "TRACK_TYPES_RES_ID";
	
	private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST + "PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST + "PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST + "PLAYLIST_SAVED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST + "PLAYLIST_EXPANDED";
	private static final String BROADCAST_ERROR = BROADCAST + "ERROR";
	
	/**
	 * Key under which setStatus stores the status enum name and getStatus reads it back.
	 */
	private static final String STATUS_PREF = "STATUS";
	
	private static final String SERVICE_NAME = "Radio8518_PlaylistManager";

	/**
	 * Mirror of the persisted status; broadcastError and the not-loaded broadcast send its name,
	 * so it must be set before those are sent.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Kept in fields so onStartCommand and onDestroy can mark the running loader or expander
	 * cancelled from the main thread.
	 */
	private volatile Playlist.PlaylistLoader fileStore;
	private volatile Playlist.PlaylistExpander expander;
	private LocalBroadcastManager broadcaster;
	/**
	 * Set only by a CANCEL request and never cleared, so it stays true for the rest of this
	 * service instance.
	 */
	private volatile boolean cancelled;

	/**
	 * A global reference to the most recently loaded or expanded playlist 
	 * held by this service.
	 */
	private static Playlist currentPlaylist;

	public Radio8518_PlaylistManager() {
		super(SERVICE_NAME);
	}
	
	/**
	 * Builds a LOAD request with a max age of 0, which loadPlaylist treats as accepting a playlist
	 * of any age.
	 */
	static Intent createLoadIntent(Context wrapper, String filename) {
		Intent intent = new Intent(LOAD, null, wrapper, Radio8518_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long) 0);
		return intent;
	}
	
	/**
	 * Returns a playlist only when the loader finished and its timestamp is within the allowed
	 * age. A stale, missing or unreadable file records STALE, NOT_FOUND or ERROR_LOADING and
	 * returns null; a cancelled or failed loader returns null and leaves the status as it was.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliseconds) {
		Playlist playlist = null;
		fileStore = new Playlist.PlaylistLoader();
		if (fileStore != null) {
			try {
				long checkpoint = System.currentTimeMillis();
				fileStore.load(this, filename);
				if (fileStore.isCancelled() || fileStore.hasFailed()) {
					return null;
				} else {
					long delta = checkpoint - fileStore.timestamp;
					// Age is measured from just before loading began. Example: a max age of
					// 86,400,000 and a timestamp two hours earlier give a delta of 7,200,000,
					// which is accepted; a timestamp later than the checkpoint gives a negative
					// delta and counts as stale.
					if (maxAgeMilliseconds <= 0 || (delta >= 0 && delta <= maxAgeMilliseconds)) {
						playlist = fileStore.createPlaylist(this);
						status = PlaylistStatus.FRESH;	
						setStatus(status);								
						AudioService.onPlaylistLoaded(playlist);
					} else {
						status = PlaylistStatus.STALE;
						setStatus(status);								
					}
				}
			} catch (FileNotFoundException e1) {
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
	
	/**
	 * Reads the status persisted by setStatus and returns UNKNOWN when nothing has been stored; a
	 * stored name that matches no constant makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus getStatus(ContextWrapper wrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = wrapper.getSharedPreferences(PNAME, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(STATUS_PREF)) {
			String statusName = prefs.getString(STATUS_PREF, PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(statusName);
		}
		return status;
	}
	
	public static String getActionPrefix() {
		return PNAME + ".";
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Writes the playlist through a new loader and broadcasts PLAYLIST_SAVED on success. A null
	 * playlist, a null or empty filename, or an IOException all end in ERROR_SAVING and an error
	 * broadcast.
	 */
	private void savePlaylist(Playlist expandedPlaylist, String filename) {
		if (expandedPlaylist != null && filename != null && !"".equals(filename)) {
			status = PlaylistStatus.SAVING;
			setStatus(status);								
			fileStore = new Playlist.PlaylistLoader(expandedPlaylist);
			if (fileStore == null) {
				return;
			}
			try {
				fileStore.save(this, filename);
				status = PlaylistStatus.SAVED;
				setStatus(status);								
				Intent i = new Intent();
				i.setAction(BROADCAST_PLAYLIST_SAVED);
				i.addCategory(Intent.CATEGORY_DEFAULT); // TODO Necessary?
				i.putExtra(EXTRA_FILENAME, filename);
				broadcaster.sendBroadcast(i);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		status = PlaylistStatus.ERROR_SAVING;
		setStatus(status);								
		broadcastError(filename, null);
	}

	/**
	 * Updates the field and persists the name with commit, which writes synchronously, so a later
	 * getStatus call from a static helper sees the new value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = getSharedPreferences(PNAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(STATUS_PREF, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Carries the current status name so receivers can tell which step failed; the filename and
	 * playlist id extras are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent i = new Intent();
		i.setAction(BROADCAST_ERROR);
		i.addCategory(Intent.CATEGORY_DEFAULT); // TODO Necessary?
		i.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			i.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(i);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper wrapper) {
		return getStatus(wrapper) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
		PlaylistStatus status = getStatus(wrapper);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper wrapper) {
		PlaylistStatus status = getStatus(wrapper);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {		
		// A loader that is saving is left alone so the file write is not cut off; otherwise a
		// running or pending loader is marked cancelled.
		if (status != PlaylistStatus.SAVING && fileStore != null && (fileStore.isRunning() || fileStore.isPending())) {
			fileStore.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		}
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * Dispatches on the action. LOAD needs a non-empty filename and falls back to one day
	 * (86,400,000 ms) when no max age is given. EXPAND needs a current playlist. SAVE writes the
	 * current playlist, and CANCEL has nothing left to do here.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);								
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				final long maxAgeMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000 * 60 * 60 * 24);
				if (filename == null || "".equals(filename)) {
					status = PlaylistStatus.ERROR_LOADING;
					setStatus(status);								
					broadcastError(filename, null);
					return;
				} else {
					Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMilliseconds);
					// Cancellation is checked before the result, so a playlist that finished
					// loading while a cancel arrived is reported as CANCELLED_LOADING rather than
					// published.
					if (cancelled || ((fileStore != null && fileStore.isCancelled()) || (expander != null && expander.isCancelled()))) {
						status = PlaylistStatus.CANCELLED_LOADING;
						setStatus(status);								
						broadcastError(filename, null);
					} else if (loadedPlaylist != null) {
						if (loadedPlaylist != null) {
							Intent i = new Intent();
							i.setAction(BROADCAST_PLAYLIST_LOADED);
							i.addCategory(Intent.CATEGORY_DEFAULT); // TODO Necessary?
							// The current playlist is replaced only after a successful load, so
							// static callers of getCurrentPlaylist see either the old playlist or
							// the complete new one.
							currentPlaylist = loadedPlaylist;
							i.putExtra(EXTRA_FILENAME, filename);
							i.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
							broadcaster.sendBroadcast(i);
						}
						return;
					} else {
						Intent i = new Intent();
						i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						i.addCategory(Intent.CATEGORY_DEFAULT); // TODO Necessary?
						i.putExtra(EXTRA_STATUS, status.name());
						i.putExtra(EXTRA_FILENAME, filename);
						broadcaster.sendBroadcast(i);
					}
				}
			} else if (EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);								
				final Playlist playlist = currentPlaylist;
				if (playlist == null) {
					status = PlaylistStatus.ERROR_EXPANDING;
					setStatus(status);								
					broadcastError(null, null);
					return;
				} else {
					String originalId = playlist.id;
					// Each of the four resource IDs must name a string array; getStringArray
					// throws Resources.NotFoundException for an ID that matches none, including
					// the default 0.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A missing filename still passes this test when the flag is set, and
					// savePlaylist then rejects it with ERROR_SAVING.
					final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false) ? true : false;
					Playlist expandedPlaylist = null;						
					if (cancelled) {
						status = PlaylistStatus.CANCELLED_EXPANDING;
						setStatus(status);								
						broadcastError(null, playlist.id);
						return;
					} else if (playlist != null) {
						Resources resources = getResources();
						if (resources != null) {
							expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
							if (expander != null) {
								String[] fileNames = resources.getStringArray(filesResId);
								String[] trackTitles = resources.getStringArray(titlesResId);
								String[] trackDescriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypeStrings = resources.getStringArray(typesResId);
								// Descriptive fields are copied from the source playlist so the
								// expanded one keeps them.
								expander.creator = playlist.creator;
								expander.info = playlist.info;
								expander.annotation = playlist.annotation;
								expander.image = playlist.image;
								expandedPlaylist = expander.expand(fileNames, trackTitles, trackDescriptions, trackTypeStrings).build();											
							}
						}						
					}
					if (expander != null && expander.isCancelled()) {
						status = PlaylistStatus.CANCELLED_EXPANDING;
						setStatus(status);								
						broadcastError(null, originalId);
					} else if (expandedPlaylist != null) {
						status = PlaylistStatus.EXPANDED;
						setStatus(status);								
						AudioService.onPlaylistExpanded(playlist);
						if (expandedPlaylist != null) {
							Intent i = new Intent();
							i.setAction(BROADCAST_PLAYLIST_EXPANDED);
							i.addCategory(Intent.CATEGORY_DEFAULT); // TODO Necessary?
							// The expanded playlist replaces the current one, so a SAVE request
							// queued after this one writes the expanded version.
							currentPlaylist = expandedPlaylist;
							i.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							broadcaster.sendBroadcast(i);
						}

						if (saveAfterExpanding) {
							savePlaylist(expandedPlaylist, filename);
						}
						return;
					} else {
						status = PlaylistStatus.ERROR_EXPANDING;
						setStatus(status);								
						broadcastError(null, originalId);
					}
				}

				
			} else if (SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever playlist the last load or expand published; with none,
				// savePlaylist reports ERROR_SAVING.
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			} else if (CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand.
			}
		}
	}
	
	/* (non-Javadoc)
	 * @see android.app.IntentService#onStartCommand(android.content.Intent, int, int)
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// Runs on the main thread as the request arrives, ahead of any queued intent, so a
			// load or expand already in progress sees the flag and the cancelled states.
			if (CANCEL.equals(action)) {
				cancelled = true;
				if (fileStore != null) {
					fileStore.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			} 
		}
		// The CANCEL intent is still passed to the base class, which queues it; onHandleIntent
		// then ignores it.
		return super.onStartCommand(intent, flags, startId);
	}

}
