/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome to in-process receivers through local broadcasts. onHandleIntent picks
 * a branch by the intent action: LOAD goes through loadPlaylist, EXPAND builds a PlaylistExpander
 * from four resource string arrays and can go on to savePlaylist, and SAVE writes the current
 * playlist. setStatus stores each step's status both in a volatile field and in private shared
 * preferences under STATUS, which the static queries read back from any context. A CANCEL request
 * is handled in onStartCommand on the main thread, where it flags the running loader or expander
 * and stops the service.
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

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Radio32383_PlaylistManager extends IntentService {
    /**
     * Static, so it outlives any one service instance and is shared with callers through the
     * getter and setter; onHandleIntent replaces it only after a successful load or expand.
     */
    private static Playlist currentPlaylist;
    private android.support.v4.content.LocalBroadcastManager broadcastManager;
    /**
     * These fields are volatile because onStartCommand and onDestroy write them on the main thread
     * while onHandleIntent runs on the worker thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private volatile boolean cancelRequested;
    /**
     * Starts as UNKNOWN for each new instance, while the copy in shared preferences keeps the last
     * value written by any instance.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, which applies only when maxAge
     * > 0, so a file of any age is accepted.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent("com.mivorio.dev130378.app172387.Radio32383.PlaylistManager.action.LOAD", null, context,
                Radio32383_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev130378.app172387.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.mivorio.dev130378.app172387.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    public Radio32383_PlaylistManager() {
        super("Radio32383_PlaylistManager");
    }

    public static String getPrefsName() {
        return "com.mivorio.dev130378.app172387.Radio32383.PlaylistManager.";
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist currentPlaylist) {
        Radio32383_PlaylistManager.currentPlaylist = currentPlaylist;
    }

    /**
     * Reads the persisted status, so it reports the last setStatus call even after the service has
     * stopped, and gives UNKNOWN when the key is absent; valueOf throws IllegalArgumentException
     * if the stored text is not an enum constant name.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context
                .getSharedPreferences("com.mivorio.dev130378.app172387.Radio32383.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", status.name()));
        }
        return status;
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.EXPANDING);
    }

    /**
     * Each of these helpers calls getStatus, so each reads preferences afresh rather than the
     * instance field.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every success and error report in this class sends through this manager, and onCreate
        // runs before any intent is handled.
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // cancel loading/expanding; saving can't be cancelled
        if (status != PlaylistStatus.SAVING && loader != null
                && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent falls through and nothing is done.
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.mivorio.dev130378.app172387.Radio32383.PlaylistManager.action.LOAD".equals(action)) {
                // LOADING is stored before the file is read so that isLoadingOrExpanding is true
                // for the whole load.
                setStatus(PlaylistStatus.LOADING);
                final String filename =
                        intent.getStringExtra("com.mivorio.dev130378.app172387.PlaylistManager.extra.FILENAME");
                // Without this extra the limit is 86400000 ms, one day; createLoadIntent always
                // sets 0.
                final long maxAge =
                        intent.getLongExtra("com.mivorio.dev130378.app172387.PlaylistManager.extra.MAX_AGE_MILLISECS",
                                86400000L);
                Playlist loadedPlaylist = null;
                // A missing or empty filename ends the request with ERROR_LOADING; broadcastError
                // adds the filename extra only when it is not null.
                if (filename != null && !"".equals(filename)) {
                    loadedPlaylist = loadPlaylist(filename, maxAge);
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                // Checked after loadPlaylist returns, so a file that loaded completely is still
                // discarded if a cancel arrived meanwhile.
                if (cancelRequested || (loader != null && loader.isCancelled()) ||
                        (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                // When the playlist is null, the status sent is whatever loadPlaylist left: STALE,
                // NOT_FOUND, ERROR_LOADING, or still LOADING when the loader reported failure.
                if (loadedPlaylist != null) {
                    Intent s = new Intent();
                    s.setAction("com.mivorio.dev130378.app172387.Radio32383.PlaylistManager.broadcast.PLAYLIST_LOADED");
                    s.addCategory(Intent.CATEGORY_DEFAULT);
                    // The current playlist is replaced before sending, so a receiver that calls
                    // getCurrentPlaylist sees the new one.
                    currentPlaylist = loadedPlaylist;
                    s.putExtra("com.mivorio.dev130378.app172387.PlaylistManager.extra.FILENAME", filename);
                    s.putExtra("com.mivorio.dev130378.app172387.PlaylistManager.extra.PLAYLIST_ID",
                            loadedPlaylist.id);
                    broadcastManager.sendBroadcast(s);
                } else {
                    Intent s = new Intent();
                    s.setAction("com.mivorio.dev130378.app172387.Radio32383.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                    s.addCategory(Intent.CATEGORY_DEFAULT);
                    s.putExtra("com.mivorio.dev130378.app172387.PlaylistManager.extra.STATUS", status.name());
                    s.putExtra("com.mivorio.dev130378.app172387.PlaylistManager.extra.FILENAME", filename);
                    broadcastManager.sendBroadcast(s);
                }
            } else if ("com.mivorio.dev130378.app172387.Radio32383.PlaylistManager.action.EXPAND".equals(action)) {
                // Expansion works on the current static playlist, and without one it ends at once
                // with ERROR_EXPANDING.
                setStatus(PlaylistStatus.EXPANDING);
                final Playlist playlistToExpand = getCurrentPlaylist();
                String sourcePlaylistId = null;
                if (playlistToExpand != null) {
                    sourcePlaylistId = playlistToExpand.id;
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                // res.getStringArray below is called with all four ids, so callers must supply all
                // four extras; the default 0 names no resource.
                final int filesResId =
                        intent.getIntExtra("com.mivorio.dev130378.app172387.PlaylistManager.extra.FILES_RES_ID", 0);
                final int titlesResId =
                        intent.getIntExtra("com.mivorio.dev130378.app172387.PlaylistManager.extra.TITLES_RES_ID", 0);
                final int descriptionsResId = intent
                        .getIntExtra("com.mivorio.dev130378.app172387.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                final int trackTypesResId = intent
                        .getIntExtra("com.mivorio.dev130378.app172387.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                final String filename =
                        intent.getStringExtra("com.mivorio.dev130378.app172387.PlaylistManager.extra.FILENAME");
                // A null filename passes this test, and with the flag set savePlaylist then
                // rejects it and reports ERROR_SAVING.
                final boolean saveAfterExpanding = !"".equals(filename) && intent
                        .getBooleanExtra("com.mivorio.dev130378.app172387.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                                false);

                Playlist expandedPlaylist = null;
                // A cancel that arrived before expansion started ends the request without building
                // an expander.
                if (cancelRequested) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, sourcePlaylistId);
                    return;
                } else {
                    if (playlistToExpand != null) {
                        Resources res = getResources();
                        if (res != null) {
                            // The expander starts from the source playlist's id and title, and the
                            // lines below copy author, artwork, description and category, so the
                            // built playlist keeps that metadata.
                            expander = new Playlist.PlaylistExpander(
                                    playlistToExpand.id,
                                    playlistToExpand.title);
                            if (expander != null) {
                                final String[] files = res.getStringArray(filesResId);
                                final String[] titles = res.getStringArray(titlesResId);
                                final String[] descriptions =
                                        res.getStringArray(descriptionsResId);
                                final String[] trackTypes =
                                        res.getStringArray(trackTypesResId);
                                expander.author = playlistToExpand.author;
                                expander.artworkUrl = playlistToExpand.artworkUrl;
                                expander.description = playlistToExpand.description;
                                expander.category = playlistToExpand.category;
                                expandedPlaylist = expander
                                        .expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                }

                // expander.cancel() from onStartCommand or onDestroy during expand shows up here,
                // and the result is dropped.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, sourcePlaylistId);
                    return;
                }

                if (expandedPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService is told with the source playlist, before the current playlist
                    // is swapped for the expanded one.
                    AudioService.onPlaylistExpanded(playlistToExpand);
                    if (expandedPlaylist != null) {
                        Intent s = new Intent();
                        s.setAction("com.mivorio.dev130378.app172387.Radio32383.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        s.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = expandedPlaylist;
                        s.putExtra("com.mivorio.dev130378.app172387.PlaylistManager.extra.PLAYLIST_ID",
                                expandedPlaylist.id);
                        broadcastManager.sendBroadcast(s);
                    }
                    // The save runs after the expanded broadcast on the same worker thread, so the
                    // status moves EXPANDED, SAVING, then SAVED or ERROR_SAVING.
                    if (saveAfterExpanding) {
                        savePlaylist(expandedPlaylist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, sourcePlaylistId);
                }
            } else if ("com.mivorio.dev130378.app172387.Radio32383.PlaylistManager.action.SAVE".equals(action)) {
                // If no playlist is current, savePlaylist reports ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                final Playlist playlist = getCurrentPlaylist();
                final String filename =
                        intent.getStringExtra("com.mivorio.dev130378.app172387.PlaylistManager.extra.FILENAME");
                savePlaylist(playlist, filename);
            } else if ("com.mivorio.dev130378.app172387.Radio32383.PlaylistManager.action.CANCEL".equals(action)) {
                // cancellation is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread before the intent is queued, so a cancel reaches
        // a load or expand that is already running; the CANCEL intent is then queued by super and
        // ignored by onHandleIntent.
        if (intent != null
                && "com.mivorio.dev130378.app172387.Radio32383.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            // This flag is never reset, so any later LOAD or EXPAND handled by this instance ends
            // as cancelled.
            cancelRequested = true;

            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }

            if (expander != null) {
                expander.cancel();
            }

            stopSelf();
        }

        return super.onStartCommand(intent, flags, startId);
    }

    private Playlist loadPlaylist(final String filename, final long maxAge) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before reading, so the age runs from the start of the load;
                // for example with timestamp 1000, loadTime 90000000 and maxAge 86400000 the age
                // 89999000 exceeds the limit and the result is STALE.
                long loadTime = System.currentTimeMillis();
                loader.load(this, filename);
                // Returns null without changing status, so a failed load leaves LOADING for
                // onHandleIntent to broadcast.
                if (loader.isCancelled() || loader.hasFailed()) {
                    return null;
                }

                long fileAge = loadTime - loader.timestamp;
                // A negative age, meaning a timestamp later than loadTime, also counts as stale.
                if (maxAge > 0 && (fileAge < 0 || fileAge > maxAge)) {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }
                playlist = loader.createPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                // AudioService learns of the loaded playlist here, before onHandleIntent updates
                // the current playlist and broadcasts.
                AudioService.onPlaylistLoaded(playlist);
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    private void savePlaylist(final Playlist playlist, final String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Reuses the loader field for saving, which is why onDestroy skips cancelling while
            // the status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent s = new Intent();
                s.setAction("com.mivorio.dev130378.app172387.Radio32383.PlaylistManager.broadcast.PLAYLIST_SAVED");
                s.addCategory(Intent.CATEGORY_DEFAULT);
                s.putExtra("com.mivorio.dev130378.app172387.PlaylistManager.extra.FILENAME", filename);
                broadcastManager.sendBroadcast(s);
                // Returning here skips the error path below, which is reached on null or empty
                // input and on any IOException.
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * commit writes synchronously, so a getStatus call after setStatus returns sees the new value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev130378.app172387.Radio32383.PlaylistManager",
                MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    private void broadcastError(String filename, String sourcePlaylistId) {
        Intent s = new Intent();
        s.setAction("com.mivorio.dev130378.app172387.Radio32383.PlaylistManager.broadcast.ERROR");
        s.addCategory(Intent.CATEGORY_DEFAULT);
        // The status field goes out as it stands, so callers call setStatus before broadcastError
        // to report the right reason.
        s.putExtra("com.mivorio.dev130378.app172387.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            s.putExtra("com.mivorio.dev130378.app172387.PlaylistManager.extra.FILENAME", filename);
        }

        if (sourcePlaylistId != null) {
            s.putExtra("com.mivorio.dev130378.app172387.PlaylistManager.extra.PLAYLIST_ID", sourcePlaylistId);
        }
        broadcastManager.sendBroadcast(s);
    }
}
