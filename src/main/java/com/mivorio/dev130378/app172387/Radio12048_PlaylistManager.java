/*
 * Runs playlist work on an IntentService worker thread: it loads a playlist file by name, builds
 * an expanded playlist from the current one and four string-array resources, and saves a playlist
 * back to a file. Each step records a PlaylistStatus in a volatile field and in private
 * SharedPreferences, so the static helpers can answer isLoading and similar questions without a
 * service instance. Results go out as local broadcasts that carry a filename, a playlist id or a
 * status name. The loaded or expanded playlist is kept in a static field shared by every instance;
 * ACTION_EXPAND starts from it and ACTION_SAVE writes it. Cancellation arrives through
 * onStartCommand on the main thread and reaches the worker through volatile fields.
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

public class Radio12048_PlaylistManager extends IntentService
{
	private static final String _BROADCAST_PREFIX_ = "com.mivorio.dev130378.app172387.PlaylistManager";
	private static final String _ACTION_PREFIX_ = "com.mivorio.dev130378.app172387.Radio12048.PlaylistManager";

	private static final String ACTION_LOAD = _ACTION_PREFIX_ + ".action.LOAD";
	private static final String ACTION_EXPAND = _ACTION_PREFIX_ + ".action.EXPAND";
	private static final String ACTION_SAVE = _ACTION_PREFIX_ + ".action.SAVE";
	private static final String ACTION_CANCEL = _ACTION_PREFIX_ + ".action.CANCEL";

	/**
	 * The broadcast actions are built on the action prefix, not the broadcast prefix, so a
	 * receiver matching on getActionPrefix() sees all of them.
	 */
	private static final String BROADCAST_PLAYLIST_LOADED = _ACTION_PREFIX_ + ".broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = _ACTION_PREFIX_ + ".broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_SAVED = _ACTION_PREFIX_ + ".broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = _ACTION_PREFIX_ + ".broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_ERROR = _ACTION_PREFIX_ + ".broadcast.ERROR";

	/**
	 * Extra keys use the other prefix, so they never collide with the action and broadcast names.
	 */
	public static final String EXTRA_FILENAME = _BROADCAST_PREFIX_ + ".extra.FILENAME";
	public static final String EXTRA_PLAYLIST_ID = _BROADCAST_PREFIX_ + ".extra.PLAYLIST_ID";
	public static final String EXTRA_MAX_AGE_MILLISECS = _BROADCAST_PREFIX_ + ".extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = _BROADCAST_PREFIX_ + ".extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_FILES_RES_ID = _BROADCAST_PREFIX_ + ".extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = _BROADCAST_PREFIX_ + ".extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = _BROADCAST_PREFIX_ + ".extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = _BROADCAST_PREFIX_ + ".extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_STATUS = _BROADCAST_PREFIX_ + ".extra.STATUS";

	/**
	 * Static, so it outlives the service instance that set it; an expand or save finds a playlist
	 * here only after a successful load, expand or setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist = null;

	/**
	 * Volatile because onStartCommand and onDestroy read and cancel these on the main thread while
	 * onHandleIntent assigns them on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Once set it stays true for the rest of this instance, so every later LOAD or EXPAND that the
	 * instance handles ends as cancelled.
	 */
	private volatile boolean cancelled;
	private android.support.v4.content.LocalBroadcastManager broadcastManager;

	/*
	 * Static methods
	 */

	public static String getActionPrefix()
	{
		// The trailing dot lets callers test a broadcast action with startsWith.
		return _ACTION_PREFIX_ + ".";
	}

	static Intent createLoadIntent(Context context, String m3uName)
	{
		Intent i = new Intent(ACTION_LOAD, null, context, Radio12048_PlaylistManager.class);
		i.putExtra(EXTRA_FILENAME, m3uName);
		// A maxAge of 0 switches off the staleness check in loadPlaylist, so a load started
		// through this intent accepts a file of any age.
		i.putExtra(EXTRA_MAX_AGE_MILLISECS, (long) 0);
		return i;
	}

	static boolean isLoading(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		// EXPANDING also counts as loading here, while SAVING does not.
		if (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING) {
			return true;
		} else {
			return false;
		}
	}

	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		if (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING) {
			return true;
		} else {
			return false;
		}
	}

	static boolean isExpanding(ContextWrapper context)
	{
		if (getStatus(context) == PlaylistStatus.EXPANDING) {
			return true;
		} else {
			return false;
		}
	}

	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		// Reads the persisted value rather than an instance field, so any ContextWrapper can ask;
		// it gives UNKNOWN until a status has been stored, and valueOf throws if the stored name
		// is not a PlaylistStatus constant.
		SharedPreferences sp = context.getSharedPreferences(_ACTION_PREFIX_, MODE_PRIVATE);
		if (sp != null && sp.contains("STATUS")) {
			status = PlaylistStatus.valueOf(sp.getString(
					"STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}

	/*
	 * Instance methods
	 */

	public Radio12048_PlaylistManager() {
		super("Radio12048_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Cancel is handled here on the calling thread because onHandleIntent would only reach it
		// after the current job ends; the intent is still passed to super and queued, but it
		// matches no branch in onHandleIntent.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (loader != null) {
				// Mark the loader as cancelled
				loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy()
	{
		// While SAVING, the loader field holds the loader that savePlaylist is writing with, so it
		// is left running.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Without the extra, files older than 86,400,000 ms (24 hours) are treated as
				// stale.
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				Playlist playlist = loadPlaylist(filename, maxAge);
				// Any of the three cancel signals wins over the result, so even a playlist that
				// loaded gets no LOADED broadcast and is not stored.
				if (cancelled || (loader != null && loader.isCancelled()) ||
					(expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				} else if (playlist != null) {
					if (playlist != null) {
						Intent i = new Intent();
						i.setAction(BROADCAST_PLAYLIST_LOADED);
						i.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = playlist;
						i.putExtra(EXTRA_FILENAME, filename);
						i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(i);
					}
				} else {
					// The status is whatever loadPlaylist set last, such as NOT_FOUND or STALE, so
					// a receiver can tell why nothing was loaded.
					Intent i = new Intent();
					i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					i.addCategory(Intent.CATEGORY_DEFAULT);
					i.putExtra(EXTRA_STATUS, status.name());
					i.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(i);
				}
				return;
			}
			if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// A snapshot of the static field, so this run works on one playlist even if
				// setCurrentPlaylist is called meanwhile; its id is kept for the error broadcasts.
				final Playlist currentPlaylist = Radio12048_PlaylistManager.currentPlaylist;
				if (currentPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				final String playlistId = currentPlaylist.id;
				// Each resource id defaults to 0 when the extra is absent; the four arrays are
				// passed to expand together, in this order.
				final int fileListRes = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titleListRes = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descr_id = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int track_types_id = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// An empty filename turns saving off; a null filename with the flag set still
				// reaches savePlaylist, which ends in ERROR_SAVING.
				final boolean save = "".equals(filename) ? false :
						intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

				Playlist playlist;
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, currentPlaylist.id);
					playlist = null;
					return;
				} else if (currentPlaylist != null) {
					final Resources resources = getResources();
					if (resources != null) {
						expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.title);
						if (expander != null) {
							final String[] urlArray = resources.getStringArray(fileListRes);
							final String[] titleArray = resources.getStringArray(titleListRes);
							final String[] descrArray = resources.getStringArray(descr_id);
							final String[] typesArray = resources.getStringArray(track_types_id);
							// The expander constructor takes only id and title, so the rest of the
							// metadata is copied over before expand runs.
							expander.artist = currentPlaylist.artist;
							expander.genre = currentPlaylist.genre;
							expander.album = currentPlaylist.album;
							expander.imageUrl = currentPlaylist.imageUrl;
							playlist = expander.expand(urlArray, titleArray, descrArray, typesArray).build();
						} else {
							playlist = null;
						}
					} else {
						playlist = null;
					}
				} else {
					playlist = null;
				}
				// Checked before the result, so a playlist built after cancel was requested is
				// dropped.
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}
				if (playlist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService gets the snapshot from before expansion, and only then is the
					// static field replaced by the expanded playlist.
					AudioService.onPlaylistExpanded(currentPlaylist);
					if (playlist != null) {
						Intent i = new Intent();
						i.setAction(BROADCAST_PLAYLIST_EXPANDED);
						i.addCategory(Intent.CATEGORY_DEFAULT);
						Radio12048_PlaylistManager.currentPlaylist = playlist;
						i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(i);
					}
					// Saving runs after the EXPANDED broadcast, so the status then moves on to
					// SAVING and then to SAVED or ERROR_SAVING.
					if (save) {
						savePlaylist(playlist, filename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
				return;
			}
			if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever the static field holds; if it is null, savePlaylist reports
				// ERROR_SAVING.
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			}
		}
	}

	/**
	 * Returns null on cancel, failure, a stale file, a missing file or an IOException, and the
	 * status it sets tells these apart.
	 */
	private Playlist loadPlaylist(String filename, long maxAge)
	{
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// now is read before load, so time spent loading does not count toward the age.
				final long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (loader.isCancelled() || loader.hasFailed()) {
					// Cancelled or failed: nothing is returned
				} else {
					final long age = now - loader.timestamp;
					// Example: with maxAge 86,400,000 and a timestamp 90,000,000 ms before now,
					// age exceeds maxAge and the result is STALE; a negative age, from a timestamp
					// after now, is also stale.
					if (maxAge > 0 && (age < 0 || age > maxAge)) {
						// Discard stale playlists
						playlist = null;
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = loader.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// Only a fresh playlist reaches AudioService; the caller stores it in
						// currentPlaylist afterwards.
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			} catch (FileNotFoundException e) {
				// FileNotFoundException is caught ahead of its superclass IOException, so a
				// missing file reports NOT_FOUND rather than ERROR_LOADING.
				playlist = null;
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				playlist = null;
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * A null playlist, a null or empty filename, or an IOException all end in ERROR_SAVING plus an
	 * error broadcast that carries the filename.
	 */
	private void savePlaylist(final Playlist playlist, final String filename)
	{
		boolean ok = false;
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// This replaces the loader field, which is why onDestroy leaves the loader alone while
			// the status is SAVING.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent i = new Intent();
				i.setAction(BROADCAST_PLAYLIST_SAVED);
				i.addCategory(Intent.CATEGORY_DEFAULT);
				i.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(i);
				ok = true;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		if (!ok) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	private void setStatus(PlaylistStatus status)
	{
		// The field is updated first; commit writes synchronously, so the stored status is current
		// before any broadcast that follows it.
		this.status = status;
		SharedPreferences sp = getSharedPreferences(_ACTION_PREFIX_, MODE_PRIVATE);
		if (sp != null) {
			SharedPreferences.Editor spe = sp.edit();
			if (spe != null) {
				spe.putString("STATUS", status.name());
				spe.commit();
			}
		}
	}

	/**
	 * Sends the current status name, so each caller sets the status before calling; filename and
	 * playlist id are added only when not null.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent i = new Intent();
		i.setAction(BROADCAST_ERROR);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			i.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(i);
	}
}
