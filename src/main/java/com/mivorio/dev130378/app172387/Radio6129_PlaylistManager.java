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
 * An {@link IntentService} subclass for handling asynchronous playlist
 * load, expand and save requests on a separate handler thread.
 */
public class Radio6129_PlaylistManager extends IntentService {

    /** The current playlist loaded and/or expanded. */
    private static Playlist currentPlaylist;

    /**
     * Set in onCreate. Every broadcast from this service goes through it, so they stay inside this
     * app's process.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * In-memory copy of the last status. setStatus also stores it in preferences so the static
     * readStatus callers can see it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Volatile because onStartCommand and onDestroy run on the main thread and read it to cancel
     * work running on the worker thread.
     */
    private volatile Playlist.PlaylistLoader loader;

    private volatile Playlist.PlaylistExpander expander;

    /** True if the service has been cancelled. */
    private volatile boolean cancelled;

    /**
     * Creates the service with the name of its worker thread.
     */
    public Radio6129_PlaylistManager() {
        // IntentService handles the queued intents one at a time, in arrival order, on a worker
        // thread with this name.
        super("Radio6129_PlaylistManager");
    }

    /**
     * Creates an intent that loads the playlist in <code>fileName</code> without an age limit.
     */
    static Intent createLoadIntent(Context context, String fileName) {
        Intent intent = new Intent("com.mivorio.dev130378.app172387.Radio6129.PlaylistManager.action.LOAD", null, context, Radio6129_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev130378.app172387.PlaylistManager.extra.FILENAME", fileName);
        // A maximum age of 0 turns the age check off. Without this extra, onHandleIntent falls
        // back to 86400000 ms (24 h).
        intent.putExtra("com.mivorio.dev130378.app172387.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Loads the playlist <code>file</code>. If <code>maxAgeMillis</code> is positive and the
     * stored playlist is older than that (or its age is negative), null is returned instead.
     * Set <code>maxAgeMillis</code> to 0 to ignore the age.
     *
     * @param filename        the file containing the playlist to load.
     * @param maxAgeMillis    the maximum age in milliseconds of the loaded playlist.
     * @return The loaded playlist, or null if it could not be loaded or is too old.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (null != loader) {
            try {
                // The age is measured from before the file is opened, so the time spent opening
                // does not add to it.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long last = loader.timestamp;
                    long age = now - last;
                    // A non-positive maxAgeMillis skips the check. Example: with maxAgeMillis
                    // 3600000 (1 h), a playlist stored 7200000 ms ago is stale. A timestamp later
                    // than now gives a negative age, which also counts as stale.
                    if (0 < maxAgeMillis && (0 > age || maxAgeMillis < age)) {
                        // playlist is out of date
                        setStatus(PlaylistStatus.STALE);
                        // The null return together with STALE makes onHandleIntent broadcast
                        // PLAYLIST_NOT_LOADED carrying STALE.
                        return null;
                    } else {
                        // playlist is up to date.
                        playlist = loader.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told before currentPlaylist is replaced and before the
                        // loaded broadcast goes out.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            }
            catch (FileNotFoundException fnfe) {
                // If the loader was cancelled or failed without throwing, none of these statuses
                // is set and the status stays LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException ie) {
                ie.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Get the current status from the {@link
     * com.mivorio.dev130378.app172387.Radio6129_PlaylistManager }.
     *
     * @param contextWrapper contains the preferences that hold the status.
     * @return The current status or {@link PlaylistStatus#UNKNOWN} if it can't be read.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences pref = contextWrapper.getSharedPreferences("com.mivorio.dev130378.app172387.Radio6129.PlaylistManager", Context.MODE_PRIVATE);
        if ((null != pref) && pref.contains("STATUS")) {
            // The stored string must be a PlaylistStatus constant name, as setStatus writes it,
            // because valueOf throws on any other name.
            status = PlaylistStatus.valueOf(pref.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * @return The prefix used for this class's actions.
     */
    public static String getActionPrefix() {
        return "com.mivorio.dev130378.app172387.Radio6129.PlaylistManager.";
    }

    /**
     * Set the playlist to the <code>playlist</code>. This is for the case when the current
     * playlist is expanded outside of this class.
     *
     * @param playlist        The expanded playlist to set as the current.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        // The field is static, so it outlives this service instance and every caller in the
        // process sees it.
        currentPlaylist = playlist;
    }

    /**
     * Save the <code>playlist</code> to the <code>filename</code>.
     *
     * @param playlist        The playlist to save.
     * @param filename        The file to save the playlist to.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist or a null or empty filename goes straight to ERROR_SAVING and an error
        // broadcast.
        if ((null != playlist) && (null != filename) && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // The loader field now holds the saver. onDestroy leaves it alone while the status is
            // SAVING; a CANCEL still marks it.
            loader = new Playlist.PlaylistLoader(playlist);
            if (null == loader) {
                return;
            }
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent brc = new Intent();
                brc.setAction("com.mivorio.dev130378.app172387.Radio6129.PlaylistManager.broadcast.PLAYLIST_SAVED");
                brc.addCategory(Intent.CATEGORY_DEFAULT);
                brc.putExtra("com.mivorio.dev130378.app172387.PlaylistManager.extra.FILENAME", filename);
                broadcastManager.sendBroadcast(brc);
                // Returning here keeps the error path below for bad arguments and IOException
                // only.
                return;
            }
            catch (IOException ie) {
                ie.printStackTrace();
            }
        }
        // broadcastError reads the status field, so the status must be set before the call.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Set this manager's {@link PlaylistStatus}, saved in the
     * {@link SharedPreferences} under the key "STATUS".
     *
     * @param status The status to use.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences pref = getSharedPreferences("com.mivorio.dev130378.app172387.Radio6129.PlaylistManager", Context.MODE_PRIVATE);
        if (null != pref) {
            SharedPreferences.Editor editor = pref.edit();
            if (null != editor) {
                editor.putString("STATUS", status.name());
                // commit writes synchronously, so a readStatus call right after this sees the new
                // value.
                editor.commit();
            }
        }
    }

    /**
     * Broadcast an error with the current status. The <code>filename</code> and
     * <code>playlistId</code> are included in the broadcast when they are not null.
     *
     * @param filename        if not null, it is included in the broadcast.
     * @param playlistId        if not null, it is included in the broadcast.
     */
    private void broadcastError(String filename, String playlistId) {
        // The status extra comes from the field, so every caller sets the status first.
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev130378.app172387.Radio6129.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Add data to the broadcast
        intent.putExtra("com.mivorio.dev130378.app172387.PlaylistManager.extra.STATUS", status.name());
        if (null != filename) {
            intent.putExtra("com.mivorio.dev130378.app172387.PlaylistManager.extra.FILENAME", filename);
        }
        if (null != playlistId) {
            intent.putExtra("com.mivorio.dev130378.app172387.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Get the current {@link Playlist}.
     *
     * @return The current {@link Playlist}.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Whether or not the manager is expanding a playlist.
     *
     * @param contextWrapper contains the preferences that hold the status.
     * @return true if expanding, else false.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return (PlaylistStatus.EXPANDING == readStatus(contextWrapper));
    }

    /**
     * Determine whether or not this service is loading
     * or expanding a playlist.
     *
     * @param contextWrapper contains the preferences that hold the status.
     * @return true if expanding or loading, else false.
     */
    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        // EXPANDING counts as loading as well.
        return ((PlaylistStatus.LOADING == status) || (PlaylistStatus.EXPANDING == status));
    }

    /**
     * Whether or not the manager is saving a playlist or expanding a playlist.
     *
     * @param contextWrapper contains the preferences that hold the status.
     * @return true if saving or expanding, else false.
     */
    static boolean isSaving(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        // EXPANDING counts as saving because an expand can be followed by a save of the result.
        return ((PlaylistStatus.SAVING == status) || (PlaylistStatus.EXPANDING == status));
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // onCreate runs before any onHandleIntent, so the broadcast manager is always set when
        // broadcasts are sent.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader that is saving is not marked cancelled; only a load or an expansion is stopped
        // here.
        if ((PlaylistStatus.SAVING != status) && (null != loader) &&
                (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
        if ((null != expander) &&
                (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (null != intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev130378.app172387.Radio6129.PlaylistManager.action.LOAD".equals(action)) {
                // LOADING is stored first so isLoading reports true while the file is being read.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra("com.mivorio.dev130378.app172387.PlaylistManager.extra.FILENAME");
                long maxAgeMillis = intent.getLongExtra("com.mivorio.dev130378.app172387.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                if ((null == filename) || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                } else {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                    // Cancellation is checked after the load, so a CANCEL that arrives mid-load is
                    // reported as CANCELLED_LOADING even if reading succeeded.
                    if (cancelled || ((null != loader) && loader.isCancelled()) ||
                            ((null != expander) && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return;
                    }
                    if (null != playlist) {
                        if (null != playlist) {
                            Intent brc = new Intent();
                            brc.setAction("com.mivorio.dev130378.app172387.Radio6129.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            brc.addCategory(Intent.CATEGORY_DEFAULT);
                            // currentPlaylist changes only once the cancellation check has passed.
                            currentPlaylist = playlist;
                            // Add data to the broadcast
                            brc.putExtra("com.mivorio.dev130378.app172387.PlaylistManager.extra.FILENAME", filename);
                            brc.putExtra("com.mivorio.dev130378.app172387.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            broadcastManager.sendBroadcast(brc);
                        }
                        return;
                    } else {
                        Intent brc = new Intent();
                        brc.setAction("com.mivorio.dev130378.app172387.Radio6129.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        brc.addCategory(Intent.CATEGORY_DEFAULT);
                        // Add data to the broadcast
                        brc.putExtra("com.mivorio.dev130378.app172387.PlaylistManager.extra.STATUS", status.name());
                        brc.putExtra("com.mivorio.dev130378.app172387.PlaylistManager.extra.FILENAME", filename);
                        broadcastManager.sendBroadcast(brc);
                        return;
                    }

                }
            } else {
                if ("com.mivorio.dev130378.app172387.Radio6129.PlaylistManager.action.EXPAND".equals(action)) {
                    setStatus(PlaylistStatus.EXPANDING);
                    // Expanding works on currentPlaylist, so a successful LOAD or a
                    // setCurrentPlaylist call must come first.
                    Playlist playlist = currentPlaylist;
                    String playlistId = null;
                    if (null != playlist) {
                        playlistId = playlist.id;
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, null);
                        return;
                    }
                    // A playlist is loaded.
                    int resids_files = intent.getIntExtra("com.mivorio.dev130378.app172387.PlaylistManager.extra.FILES_RES_ID", 0);
                    int resids_titles = intent.getIntExtra("com.mivorio.dev130378.app172387.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int resids_descriptions = intent.getIntExtra("com.mivorio.dev130378.app172387.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int resids_trackTypes = intent.getIntExtra("com.mivorio.dev130378.app172387.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String filename = intent.getStringExtra("com.mivorio.dev130378.app172387.PlaylistManager.extra.FILENAME");
                    // An empty filename turns saving off. A null filename is not excluded here but
                    // is rejected by savePlaylist with ERROR_SAVING.
                    boolean saveAfterExpanding = (("".equals(filename)) ? false : intent.getBooleanExtra("com.mivorio.dev130378.app172387.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
                    Playlist result = null;
                    // Once CANCEL has set the flag, every later expand in this instance reports
                    // cancelled.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    } else {
                        Resources resources = getResources();
                        if (null != resources) {
                            expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                            if (null != expander) {
                                String[] fileArray = resources.getStringArray(resids_files);
                                String[] titleArray = resources.getStringArray(resids_titles);
                                String[] descArray = resources.getStringArray(resids_descriptions);
                                String[] trackTypesArray = resources.getStringArray(resids_trackTypes);
                                // The expanded tracks inherit the base URL and the defaults of the
                                // loaded playlist.
                                expander.baseUrl = playlist.baseUrl;
                                expander.defaultAlbum = playlist.defaultAlbum;
                                expander.defaultArtist = playlist.defaultArtist;
                                expander.defaultArtwork = playlist.defaultArtwork;
                                result = expander.expand(fileArray, titleArray, descArray, trackTypesArray).build();
                            }
                        }
                    }
                    // Cancellation is checked before the result, so a cancel takes precedence over
                    // any result.
                    if ((null != expander) && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (null != result) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the playlist that was expanded, not result.
                        AudioService.onPlaylistExpanded(playlist);
                        if (null != result) {
                            Intent brc = new Intent();
                            brc.setAction("com.mivorio.dev130378.app172387.Radio6129.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            brc.addCategory(Intent.CATEGORY_DEFAULT);
                            // the expanded playlist becomes the current one
                            currentPlaylist = result;
                            // Add data to the broadcast
                            brc.putExtra("com.mivorio.dev130378.app172387.PlaylistManager.extra.PLAYLIST_ID", result.id);
                            broadcastManager.sendBroadcast(brc);
                        }
                        if (saveAfterExpanding) {
                            // The save runs after the expanded broadcast and leaves SAVED or
                            // ERROR_SAVING as the final status.
                            savePlaylist(result, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    return;
                } else {
                    if ("com.mivorio.dev130378.app172387.Radio6129.PlaylistManager.action.SAVE".equals(action)) {
                        setStatus(PlaylistStatus.SAVING);
                        String filename = intent.getStringExtra("com.mivorio.dev130378.app172387.PlaylistManager.extra.FILENAME");
                        // Saves whatever currentPlaylist holds; null ends in ERROR_SAVING.
                        savePlaylist(currentPlaylist, filename);
                        return;
                    } else {
                        if ("com.mivorio.dev130378.app172387.Radio6129.PlaylistManager.action.CANCEL".equals(action)) {
                            // cancelling is handled in onStartCommand
                            return;
                        }
                    }
                }
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (null != intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev130378.app172387.Radio6129.PlaylistManager.action.CANCEL".equals(action)) {
                // This runs on the main thread before the intent is queued, so CANCEL takes effect
                // while the worker is busy.
                cancelled = true;
                if (null != loader) {
                    loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
                if (null != expander) {
                    expander.cancel();
                }
                // Stopping the service leads to onDestroy, which cancels a running expander and a
                // loader that is not saving.
                stopSelf();
            }
        }
        // The intent is still queued, CANCEL included; onHandleIntent ignores CANCEL.
        return super.onStartCommand(intent, flags, startId);
    }
}
