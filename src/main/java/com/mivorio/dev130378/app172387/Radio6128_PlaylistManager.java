/*
 * Runs playlist load, expand and save jobs as an IntentService: each LOAD, EXPAND or SAVE intent
 * is handled in turn on a worker thread, and its outcome is sent as an in-process local broadcast
 * carrying the filename, playlist id or status. Progress is kept as a PlaylistStatus, both in a
 * volatile field and in private shared preferences, so the static getStatus, isLoading, isBusy and
 * isExpanding queries can read it through any Context. A loaded or expanded playlist becomes the
 * static currentPlaylist, which a later EXPAND or SAVE works on, so a LOAD or setCurrentPlaylist
 * has to come first. CANCEL is acted on in onStartCommand, before queuing, by flagging the running
 * loader and expander.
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

public class Radio6128_PlaylistManager extends IntentService {

    /**
     * Prefix of every action this service accepts; getActionPrefix hands it out with a trailing
     * dot so callers can build or match action names.
     */
    private static final String ACTION_PREFIX = "com.mivorio.dev130378.app172387.Radio6128.PlaylistManager"; //$NON-NLS-1$

    // Shared preferences key under which the status is stored
    private static final String STATUS_KEY = "STATUS"; //$NON-NLS-1$

    /**
     * Name of the private preferences file that setStatus writes and the static getStatus reads,
     * so both must use this same constant.
     */
    private static final String PREFS_NAME = "com.mivorio.dev130378.app172387.Radio6128.PlaylistManager"; //$NON-NLS-1$

    /**
     * Extra keys are built from this prefix, not ACTION_PREFIX, so receivers must read extras
     * through these constants rather than rebuilding the strings.
     */
    private static final String EXTRA_PREFIX = "com.mivorio.dev130378.app172387.PlaylistManager"; //$NON-NLS-1$
    private static final String BROADCAST_PREFIX = "com.mivorio.dev130378.app172387.Radio6128.PlaylistManager"; //$NON-NLS-1$

    /**
     * 1000 * 60 * 60 * 24 = 86,400,000 ms, one day; used as the age limit when a LOAD intent
     * carries no EXTRA_MAX_AGE_MILLISECS.
     */
    private static final int MAX_AGE_MILLISECS = 1000 * 60 * 60 * 24;

    private static final String ACTION_LOAD = ACTION_PREFIX + ".action.LOAD"; //$NON-NLS-1$
    private static final String ACTION_EXPAND = ACTION_PREFIX + ".action.EXPAND"; //$NON-NLS-1$
    private static final String ACTION_SAVE = ACTION_PREFIX + ".action.SAVE"; //$NON-NLS-1$
    private static final String ACTION_CANCEL = ACTION_PREFIX + ".action.CANCEL"; //$NON-NLS-1$

    /**
     * Each broadcast goes through LocalBroadcastManager with CATEGORY_DEFAULT, so only receivers
     * registered in this app's process get it.
     */
    private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + ".broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + ".broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + ".broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + ".broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = BROADCAST_PREFIX + ".broadcast.ERROR";

    private static final String EXTRA_STATUS = EXTRA_PREFIX + ".extra.STATUS"; //$NON-NLS-1$
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + ".extra.FILENAME"; //$NON-NLS-1$
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + ".extra.PLAYLIST_ID"; //$NON-NLS-1$
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + ".extra.MAX_AGE_MILLISECS"; //$NON-NLS-1$

    /**
     * Resource ids of string arrays read by EXPAND; an absent extra reads as 0.
     */
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + ".extra.FILES_RES_ID"; //$NON-NLS-1$
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + ".extra.TITLES_RES_ID"; //$NON-NLS-1$
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + ".extra.DESCRIPTIONS_RES_ID"; //$NON-NLS-1$
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + ".extra.TRACK_TYPES_RES_ID"; //$NON-NLS-1$
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + ".extra.SAVE_AFTER_EXPANDING"; //$NON-NLS-1$

    public Radio6128_PlaylistManager() {
        super("Radio6128_PlaylistManager"); //$NON-NLS-1$
    }

    // Call to generate an intent to load a playlist
    static Intent createLoadIntent(Context context, String filename) {
        // The explicit component makes the intent reach this service only.
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio6128_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 turns the staleness check off, because loadPlaylist only compares ages
        // when maxAgeMs is greater than 0.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Volatile because the worker thread writes these while onStartCommand and onDestroy, on the
     * main thread, read or change them.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Set only in onStartCommand and never cleared in this class, so once set it stays set for the
     * life of this service instance.
     */
    private volatile boolean cancelRequested;
    /**
     * Assigned in onCreate; every broadcast in this class relies on it, and onCreate runs before
     * any intent is handled.
     */
    private LocalBroadcastManager localBroadcastManager;

    // Load a playlist file and record the resulting status. The loaded
    // playlist is returned, or null if it could not be loaded.
    private Playlist loadPlaylist(String filename, long maxAgeMs) {
        Playlist playlist = null;
        PlaylistStatus playlistStatus;
        // Kept in the field, not a local, so onStartCommand and onDestroy can mark this loader
        // CANCELLED while load runs.
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader == null) {
            return playlist;
        }
        try {
            long startTimeMs = System.currentTimeMillis();
            playlistLoader.load(this, filename);
            if (!playlistLoader.isCancelled()) {
                if (!playlistLoader.hasFailed()) {
                    // Age of the file's timestamp at the moment loading started; a negative value
                    // means the timestamp lies after the start time.
                    long timeMs = startTimeMs - playlistLoader.timestamp;
                    // Example: with the default limit of 86,400,000 ms and a timestamp 90,000,000
                    // ms before start, timeMs exceeds the limit and the result is STALE; a
                    // timestamp in the future is also STALE.
                    if ((maxAgeMs > 0) && ((timeMs < 0) || (timeMs > maxAgeMs)))
                    {
                        // Playlist file is old
                        playlistStatus = PlaylistStatus.STALE;
                    } else {
                        // On this fresh path AudioService is told before the method returns, so it
                        // learns of the playlist ahead of the LOADED broadcast that onHandleIntent
                        // sends.
                        playlist = playlistLoader.createPlaylist(this);
                        playlistStatus = PlaylistStatus.FRESH;
                        AudioService.onPlaylistLoaded(playlist);
                        return playlist;
                    }
                } else {
                    return playlist;
                }
            } else {
                return playlist;
            }
        } catch (FileNotFoundException e) {
            playlistStatus = PlaylistStatus.NOT_FOUND;
        } catch (java.io.IOException e) {
            e.printStackTrace();
            playlistStatus = PlaylistStatus.ERROR_LOADING;
        }
        // Reached only from the STALE branch and the two catch blocks, so the stored status
        // explains why null is returned.
        setStatus(playlistStatus);
        return playlist;
    }

    // Retrieve the playlist manager status from the shared preferences
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME,
                Context.MODE_PRIVATE);
        if ((prefs != null) && prefs.contains(STATUS_KEY)) {
            // valueOf throws IllegalArgumentException for a string that names no constant; the
            // stored string comes from setStatus, which writes status.name().
            status = PlaylistStatus.valueOf(prefs.getString(STATUS_KEY,
                    PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX + ".";
    }

    // Set the current playlist in playlistManager.
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    // Save a playlist to a file
    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist, or a null or empty filename, skips the write and goes straight to
        // ERROR_SAVING and an error broadcast.
        boolean saveFailed = false;
        if ((playlist == null) || (filename == null) || filename.equals("")) {
            saveFailed = true;
        } else {
            setStatus(PlaylistStatus.SAVING);
            // This loader wraps the playlist to be written, and replaces any loader left from an
            // earlier load.
            playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (playlistLoader == null) {
                return;
            }
            try {
                playlistLoader.save(this, filename);
                // SAVED is stored before the broadcast goes out, so a receiver that calls
                // getStatus sees the finished state.
                setStatus(PlaylistStatus.SAVED);
                final Intent playlistSavedIntent = new Intent();
                playlistSavedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                playlistSavedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                playlistSavedIntent.putExtra(EXTRA_FILENAME, filename);
                localBroadcastManager.sendBroadcast(playlistSavedIntent);
            } catch (java.io.IOException e) {
                e.printStackTrace();
                saveFailed = true;
            }
        }
        if (saveFailed) {
            // setStatus must run before broadcastError, because the error intent takes its
            // EXTRA_STATUS from the status field.
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    // Save the playlist manager status to the shared preferences
    private void setStatus(PlaylistStatus status) {
        // The field is updated first so broadcastError and the NOT_LOADED intent, which read the
        // field, report this value.
        this.status = status;
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME,
                Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(STATUS_KEY, status.name());
                // commit writes synchronously on the worker thread, so a getStatus call made after
                // this returns already sees the new value.
                editor.commit();
            }
        }
    }

    // Broadcast an error message
    private void broadcastError(String filename, String playlistId) {
        final Intent errorIntent = new Intent();
        errorIntent.setAction(BROADCAST_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The reported status is whatever was last set, e.g. ERROR_SAVING or CANCELLED_EXPANDING.
        errorIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            errorIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        localBroadcastManager.sendBroadcast(errorIntent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper context) {
        // Reads the persisted status, so it works from any Context.
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus stat = getStatus(context);
        // LOADING and EXPANDING both count as loading.
        return ((stat == PlaylistStatus.LOADING) || (stat == PlaylistStatus.EXPANDING));
    }

    static boolean isBusy(ContextWrapper context) {
        PlaylistStatus stat = getStatus(context);
        // SAVING and EXPANDING count as busy; LOADING does not.
        return ((stat == PlaylistStatus.SAVING) || (stat == PlaylistStatus.EXPANDING));
    }

    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    // Called prior to Service being shutdown. If a playlist is being read or written, the
    // associated loader or expander is stopped to allow a clean shutdown.
    @Override
    public void onDestroy() {
        // While SAVING the loader is left alone so a save that is under way can finish; otherwise
        // a running or pending loader is marked CANCELLED.
        if (status != PlaylistStatus.SAVING) {
            if (playlistLoader != null
                    && (playlistLoader.isRunning() || playlistLoader.isPending())) {
                // The loader is loading or saving, so stop that loader
                playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
        }
        // The expander is cancelled whatever the status.
        if ((playlistExpander != null)
                && (playlistExpander.isPending() || playlistExpander.isRunning())) {
            // The expander is still working, so stop expanding
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is stored before the filename is checked, so a status query sees the job
                // as started at once.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent
                        .getStringExtra(EXTRA_FILENAME);
                // An intent without this extra gets the one-day default, while createLoadIntent
                // always passes 0 and so gets no age check.
                long maxAgeMilliSecs = intent.getLongExtra(
                        EXTRA_MAX_AGE_MILLISECS, MAX_AGE_MILLISECS);
                Playlist loadedPlaylist;
                if ((filename == null) || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    loadedPlaylist = loadPlaylist(
                            filename, maxAgeMilliSecs);
                    // Cancellation can come from the CANCEL flag, the loader's state or the
                    // expander's state; any one of them turns the result into CANCELLED_LOADING.
                    if (!cancelRequested
                            && ((playlistLoader == null) ||
                                    !playlistLoader.isCancelled()) &&
                            ((playlistExpander == null) ||
                                    !playlistExpander.isCancelled())) {
                        if (loadedPlaylist != null) {
                            final Intent playlistLoadedIntent = new Intent();
                            playlistLoadedIntent
                                    .setAction(BROADCAST_PLAYLIST_LOADED);
                            playlistLoadedIntent
                                    .addCategory(Intent.CATEGORY_DEFAULT);
                            // currentPlaylist is set before the broadcast is sent so a receiver
                            // calling getCurrentPlaylist gets the new playlist.
                            currentPlaylist = loadedPlaylist;
                            playlistLoadedIntent.putExtra(
                                    EXTRA_FILENAME, filename);
                            playlistLoadedIntent.putExtra(EXTRA_PLAYLIST_ID,
                                    loadedPlaylist.id);
                            localBroadcastManager.sendBroadcast(
                                    playlistLoadedIntent);
                        } else {
                            final Intent playlistNotLoadedIntent = new Intent();
                            playlistNotLoadedIntent
                                    .setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            playlistNotLoadedIntent
                                    .addCategory(Intent.CATEGORY_DEFAULT);
                            // The status carries the reason loadPlaylist recorded, for example
                            // STALE or NOT_FOUND.
                            playlistNotLoadedIntent.putExtra(EXTRA_STATUS,
                                    status.name());
                            playlistNotLoadedIntent.putExtra(
                                    EXTRA_FILENAME, filename);
                            localBroadcastManager.sendBroadcast(
                                    playlistNotLoadedIntent);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // EXPAND works on currentPlaylist; with none set it ends in ERROR_EXPANDING with
                // neither filename nor id in the error broadcast.
                setStatus(PlaylistStatus.EXPANDING);
                final Playlist playlist = currentPlaylist;
                if (playlist != null) {
                    final String playlistId = playlist.id;
                    final int filesResID = intent.getIntExtra(
                            EXTRA_FILES_RES_ID, 0);
                    final int titlesResID = intent.getIntExtra(
                            EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResID = intent.getIntExtra(
                            EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResID = intent.getIntExtra(
                            EXTRA_TRACK_TYPES_RES_ID, 0);
                    Playlist expandedPlaylist = null;
                    final String filename = intent.getStringExtra(
                            EXTRA_FILENAME);
                    // Saving needs a non-empty filename and the SAVE_AFTER_EXPANDING extra; a null
                    // filename passes this test, and savePlaylist then reports ERROR_SAVING.
                    final boolean saveAfterExpanding = (!"".equals(
                            filename) && intent.getBooleanExtra(
                            EXTRA_SAVE_AFTER_EXPANDING, false));
                    // A CANCEL already received stops the job here, before any resources are read.
                    if (cancelRequested) {
                        // Playlist expansion cancelled
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else if (playlist != null) {
                        Resources res = getResources();
                        if (res != null) {
                            // Kept in the field so a CANCEL arriving in onStartCommand can call
                            // cancel on it during expand.
                            playlistExpander = new Playlist.PlaylistExpander(
                                    playlist.id,
                                    playlist.title);
                            if (playlistExpander != null) {
                                // All four ids must name string arrays; Resources throws
                                // NotFoundException for an id such as 0 that names no resource.
                                final String[] files = res.getStringArray(
                                        filesResID);
                                final String[] titles = res
                                        .getStringArray(titlesResID);
                                final String[] descriptions = res
                                        .getStringArray(
                                                descriptionsResID);
                                final String[] trackTypes = res
                                        .getStringArray(
                                                trackTypesResID);
                                // Metadata of the loaded playlist is copied so the expanded
                                // playlist keeps the same artist, artwork, album and genre.
                                playlistExpander.artist =
                                        playlist.artist;
                                playlistExpander.artwork =
                                        playlist.artwork;
                                playlistExpander.album =
                                        playlist.album;
                                playlistExpander.genre =
                                        playlist.genre;
                                expandedPlaylist = playlistExpander.expand(files,
                                        titles, descriptions,
                                        trackTypes).build();
                            }
                        }
                    }

                    // An incoming intent to CANCEL could cancel the expansion
                    if ((playlistExpander != null)
                            && playlistExpander.isCancelled()) {
                        // Playlist expansion cancelled
                        setStatus(
                                PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expandedPlaylist != null) {
                        // A cancelled expander wins over a result, so CANCELLED_EXPANDING is
                        // reported even if expand returned a playlist.
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is given the playlist as it was before expansion;
                        // currentPlaylist is only replaced by the expanded one below.
                        AudioService.onPlaylistExpanded(playlist);
                        if (expandedPlaylist != null) {
                            final Intent playlistExpandedIntent = new Intent();
                            playlistExpandedIntent
                                    .setAction(BROADCAST_PLAYLIST_EXPANDED);
                            playlistExpandedIntent
                                    .addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = expandedPlaylist;
                            playlistExpandedIntent.putExtra(
                                    EXTRA_PLAYLIST_ID,
                                    expandedPlaylist.id);
                            localBroadcastManager.sendBroadcast(
                                    playlistExpandedIntent);
                        }

                        // The expanded playlist needs to be saved to a file
                        if (saveAfterExpanding) {
                            // The save runs after the EXPANDED broadcast, so receivers get SAVED
                            // or an ERROR_SAVING broadcast afterwards.
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }

            } else if (ACTION_SAVE.equals(action)) {
                // SAVE writes whatever currentPlaylist holds now, usually the last loaded or
                // expanded playlist.
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent
                        .getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // CANCEL is handled here on the main thread, because onHandleIntent would only see it
            // after the running job finished; the flags let that job notice it while still
            // working.
            if (ACTION_CANCEL.equals(action)) {
                cancelRequested = true;
                if (playlistLoader != null) {
                    playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                // stopSelf leads to onDestroy, which again cancels a loader or expander that is
                // still running or pending.
                stopSelf();
            }
        }
        // super still queues the intent for onHandleIntent, including CANCEL, which has no work
        // left to do there.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Current playlist
     */
    private static Playlist currentPlaylist;
}
