/*
 * Runs playlist load, expand and save requests as an IntentService, one intent at a time on a
 * worker thread, and reports each outcome through local broadcasts. onHandleIntent dispatches on
 * the action suffix appended to getActionPrefix(). LOAD goes through loadPlaylist, EXPAND builds a
 * new playlist from string-array resources using the current playlist as template, and SAVE goes
 * through savePlaylist. Each step records a PlaylistStatus with setStatus, which keeps it in a
 * field and also commits it to shared preferences, where readStatus and the static is… helpers
 * read it. EXPAND and SAVE work on the static currentPlaylist, so a successful LOAD or a
 * setCurrentPlaylist call must come first.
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

public class Radio138777_PlaylistManager extends IntentService {

	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * runs on the worker thread; the error and NOT_LOADED broadcasts send its name as the reported
	 * outcome.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Reassigned by each load and save and kept in a field, so cancellation from the main thread
	 * can reach the operation in progress.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set only by a CANCEL intent and never reset here, so it stays true for later intents handled
	 * by this service instance.
	 */
	private volatile boolean cancelled;

	/**
	 * Static so it outlives the service instance; only a successful, uncancelled LOAD or EXPAND
	 * replaces it here.
	 */
	private static Playlist currentPlaylist;
	private android.support.v4.content.LocalBroadcastManager broadcastManager;

	public Radio138777_PlaylistManager() {
		super("Radio138777_PlaylistManager");
	}

	public static String getActionPrefix() {
		return "com.mivorio.dev130378.app172387.Radio138777.PlaylistManager.";
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist currentPlaylist) {
		Radio138777_PlaylistManager.currentPlaylist = currentPlaylist;
	}

	/**
	 * A max age of 0 makes loadPlaylist skip the staleness check for loads started through this
	 * intent.
	 */
	static Intent createLoadIntent(Context context, String sourceFileName) {
		Intent playlistManagerIntent = new Intent(getActionPrefix() + "action.LOAD", null, context, Radio138777_PlaylistManager.class);
		playlistManagerIntent.putExtra("com.mivorio.dev130378.app172387.PlaylistManager.extra.FILENAME", sourceFileName);
		playlistManagerIntent.putExtra("com.mivorio.dev130378.app172387.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return playlistManagerIntent;
	}

	static PlaylistStatus readStatus(ContextWrapper context) {

		// Read the last status stored by the playlist manager service
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = context.getSharedPreferences("com.mivorio.dev130378.app172387.Radio138777.PlaylistManager", Context.MODE_PRIVATE);
		if (null != preferences) {
			if (preferences.contains("STATUS")) {
				String statusValue = preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name());
				// valueOf throws IllegalArgumentException if the stored text names no constant; a
				// missing key leaves the result UNKNOWN.
				status = PlaylistStatus.valueOf(statusValue);
			}
		}
		return status;
	}

	/**
	 * commit writes synchronously, so a readStatus call made after this returns sees the new
	 * value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences preferences = getSharedPreferences("com.mivorio.dev130378.app172387.Radio138777.PlaylistManager", Context.MODE_PRIVATE);
		if (null != preferences) {
			SharedPreferences.Editor editor = preferences.edit();
			if (null != editor) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Returns the playlist, or null when the loader reports cancellation or failure, the data is
	 * too old, or an exception occurs. On a loader-reported cancellation or failure the status is
	 * left as LOADING.
	 */
	private Playlist loadPlaylist(String sourceFileName, long maxAgeMillis) {
		loader = new Playlist.PlaylistLoader();
		Playlist playlist = null;
		if (loader != null) {
			try {
				// Taken before load runs, so the age is measured from when loading began.
				long now = System.currentTimeMillis();
				loader.load(this, sourceFileName);
				if (loader.isCancelled() || loader.hasFailed()) {
					return playlist;
				}
				// For example, now = 100,000,000 and timestamp = 10,000,000 gives 90,000,000
				// ms, over the one-day default, so STALE. A negative age, from a timestamp in the
				// future, is also stale.
				long currentAgeMillis = now - loader.timestamp;
				// A max age of zero or less turns the age check off whatever the timestamp.
				if (maxAgeMillis > 0 && (currentAgeMillis < 0 || currentAgeMillis > maxAgeMillis)) {
					setStatus(PlaylistStatus.STALE);
					return null;
				}
				playlist = loader.createPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				// AudioService is told before onHandleIntent makes the playlist current and
				// broadcasts it.
				AudioService.onPlaylistLoaded(playlist);
				return playlist;
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	private void savePlaylist(Playlist playlist, String destFileName){
		// Nothing to save or no target name is reported as ERROR_SAVING without creating a loader.
		if (playlist == null || destFileName == null || "".equals(destFileName)){
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(destFileName, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		// A loader wrapping the playlist does the writing; onDestroy skips cancelling it while the
		// status is SAVING.
		loader = new Playlist.PlaylistLoader(playlist);
		if(loader != null){
			try{
				loader.save(this, destFileName);
				setStatus(PlaylistStatus.SAVED);
				Intent intent = new Intent();
				intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra("com.mivorio.dev130378.app172387.PlaylistManager.extra.FILENAME", destFileName);
				broadcastManager.sendBroadcast(intent);
			}catch(IOException ioException){
				ioException.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(destFileName, null);
			}
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		//cancel any running playlist operation except while saving
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending())) {
			loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		}
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			// CANCEL is handled here on the main thread because onHandleIntent takes intents one
			// at a time and would only reach it after the running operation ends.
			if ((getActionPrefix() + "action.CANCEL").equals(action)) {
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
		// The intent, CANCEL included, is still passed on and queued for onHandleIntent.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ((getActionPrefix() + "action.LOAD").equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String sourceFileName = intent.getStringExtra("com.mivorio.dev130378.app172387.PlaylistManager.extra.FILENAME");
				// The one-day fallback applies only when the extra is absent.
				long staleMillis = intent.getLongExtra("com.mivorio.dev130378.app172387.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
				if (sourceFileName == null || "".equals(sourceFileName)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(sourceFileName, null);
					return;
				}
				
				Playlist playlist = loadPlaylist(sourceFileName, staleMillis);
				// Cancellation is checked first, so a cancelled load reports CANCELLED_LOADING
				// even if loadPlaylist returned a playlist, which then does not become current.
				if (cancelled || ((loader != null && loader.isCancelled())) || ((expander != null && expander.isCancelled()))) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(sourceFileName, null);
				}
				else
				if (playlist == null) {
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// The status here is what loadPlaylist left: STALE, NOT_FOUND or
					// ERROR_LOADING, or still LOADING when the loader itself reported cancellation
					// or failure.
					broadcastIntent.putExtra("com.mivorio.dev130378.app172387.PlaylistManager.extra.STATUS", status.name());
					broadcastIntent.putExtra("com.mivorio.dev130378.app172387.PlaylistManager.extra.FILENAME", sourceFileName);
					broadcastManager.sendBroadcast(broadcastIntent);
				}
				else {
					if (null != playlist) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = playlist;
						broadcastIntent.putExtra("com.mivorio.dev130378.app172387.PlaylistManager.extra.FILENAME", sourceFileName);
						broadcastIntent.putExtra("com.mivorio.dev130378.app172387.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
				}
			} else
				if ((getActionPrefix() + "action.EXPAND").equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				// Expand the current playlist from the string-array resources given in the intent
				Playlist playlist = null;
				// Copied into locals so the template and the id used in error reports stay the
				// same for the whole expansion.
				Playlist templatePlaylist = currentPlaylist;
				String templatePlaylistId = (templatePlaylist != null)? templatePlaylist.id : null;
				if (templatePlaylist != null){
					// A missing extra gives resource id 0, for which getStringArray throws
					// Resources.NotFoundException; nothing here catches it.
					int filesResId = intent.getIntExtra("com.mivorio.dev130378.app172387.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResId = intent.getIntExtra("com.mivorio.dev130378.app172387.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsResId = intent.getIntExtra("com.mivorio.dev130378.app172387.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesResId = intent.getIntExtra("com.mivorio.dev130378.app172387.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String destFileName = intent.getStringExtra("com.mivorio.dev130378.app172387.PlaylistManager.extra.FILENAME");
					// Saving needs the SAVE_AFTER_EXPANDING flag and a name other than empty text;
					// a null name passes this test and savePlaylist then reports ERROR_SAVING.
					boolean saveResultingPlaylist = !"".equals(destFileName) && intent.getBooleanExtra("com.mivorio.dev130378.app172387.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					if(cancelled){
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, templatePlaylist.id);
						return;
					}
					else
					if (templatePlaylist != null) {
						Resources resources = getResources();
						if(resources != null){
							expander = new Playlist.PlaylistExpander(templatePlaylist.id, templatePlaylist.title);
							if (expander != null) {
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);
								// copy the template's properties to the expander
								expander.title = templatePlaylist.title;
								expander.dataPath = templatePlaylist.dataPath;
								expander.cachePath = templatePlaylist.cachePath;
								expander.lastModified = templatePlaylist.lastModified;
								playlist = expander.expand(files, titles, descriptions, trackTypes)
										.build();
							}
						}
					}
					// A cancel arriving during expansion wins over any playlist that was built.
					if(expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, templatePlaylistId);
					}
					else
					if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService receives the template, not the expanded playlist, before
						// the expanded one replaces currentPlaylist.
						AudioService.onPlaylistExpanded(templatePlaylist);
						if (null != playlist) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							broadcastIntent.putExtra("com.mivorio.dev130378.app172387.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
						if(saveResultingPlaylist) {
							// Runs on the same worker thread right after the EXPANDED broadcast,
							// so the status moves on to SAVING and then SAVED or ERROR_SAVING.
							savePlaylist(playlist, destFileName);
						}
					} 
					else { //playlist is null -> expanding failed
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, templatePlaylistId);
					}
				} 
				else { // templatePlaylist is null -> cannot expand
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, templatePlaylistId);
				}
			} 
			else if ((getActionPrefix() + "action.SAVE").equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				String destFileName = intent.getStringExtra("com.mivorio.dev130378.app172387.PlaylistManager.extra.FILENAME");
				// Saves whatever playlist is current; with none, savePlaylist reports
				// ERROR_SAVING.
				savePlaylist(currentPlaylist, destFileName);
			}				
			else if ((getActionPrefix() + "action.CANCEL").equals(action)) {
				// cancellation is handled in onStartCommand
			}
		}
	}

	/**
	 * Failure paths report through this one ERROR broadcast; the status extra tells the cause
	 * apart. The file name and playlist id are added only when not null, so receivers must allow
	 * either to be absent.
	 */
	private void broadcastError(String fileName, String playlistId){
		Intent intent = new Intent();
		intent.setAction(getActionPrefix() + "broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev130378.app172387.PlaylistManager.extra.STATUS", status.name());
		if(fileName != null){
				intent.putExtra("com.mivorio.dev130378.app172387.PlaylistManager.extra.FILENAME", fileName);
			}
			if(playlistId != null){
				intent.putExtra("com.mivorio.dev130378.app172387.PlaylistManager.extra.PLAYLIST_ID", playlistId);
			}
			broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Determine if the playlist manager status stored for the given @ContextWrapper
	 * says a playlist is currently being expanded.
	 *
	 * @param context is a @ContextWrapper used to read the stored status.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * These read the persisted status, so they reflect the last setStatus call, even after the
	 * service has stopped.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus currentStatus = readStatus(context);
		return currentStatus == PlaylistStatus.LOADING || currentStatus == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus currentStatus = readStatus(context);
		return currentStatus == PlaylistStatus.SAVING || currentStatus == PlaylistStatus.EXPANDING;
	}
}
