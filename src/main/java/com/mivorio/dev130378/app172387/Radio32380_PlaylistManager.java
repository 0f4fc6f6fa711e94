/*
 * Runs playlist work (loading from a file, expanding from string-array resources, saving,
 * cancelling) one intent at a time on the IntentService worker thread, and reports each outcome
 * through local broadcasts. onStartCommand intercepts cancel requests on the main thread, while
 * onHandleIntent dispatches the queued LOAD, EXPAND and SAVE actions. The playlist that loading or
 * expanding produces is kept in the static currentPlaylist, so a later intent, even one handled by
 * a new service instance, can expand or save it. Each phase is written to shared preferences
 * through setStatus, so static helpers such as isExpanding can query progress from any
 * ContextWrapper without a service instance.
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
public class Radio32380_PlaylistManager extends IntentService {
    /**
     * Action, broadcast and preference names all build on this prefix; extras use EXTRA_PREFIX
     * instead, so a receiver must read them with these exact constants.
     */
    private static final String PREFIX = "com.mivorio.dev130378.app172387.Radio32380.PlaylistManager.";
    // Extras use a prefix without the "Radio32380" part.
    private static final String EXTRA_PREFIX = "com.mivorio.dev130378.app172387.PlaylistManager.";

    private static final String ACTION_LOAD
            = PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND
            = PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE
            = PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL
            = PREFIX + "action.CANCEL";
    /**
     * These broadcast actions are sent only through LocalBroadcastManager, so only receivers
     * registered in this app's process get them.
     */
    private static final String ACTION_PLAYLIST_LOADED
            = PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_NOT_LOADED
            = PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_PLAYLIST_EXPANDED
            = PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_PLAYLIST_SAVED
            = PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String ACTION_ERROR
            = PREFIX + "broadcast.ERROR";

    private static final String EXTRA_FILENAME
            = EXTRA_PREFIX + "extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS
            = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID
            = EXTRA_PREFIX + "extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID
            = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID
            = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID
            = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_PLAYLIST_ID
            = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING
            = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS
            = EXTRA_PREFIX + "extra.STATUS";

    /**
     * Drops the trailing dot, giving "com.mivorio.dev130378.app172387.Radio32380.PlaylistManager"
     * as the preferences file name.
     */
    private static final String PREFERENCES_NAME = PREFIX.substring(0, PREFIX.length() - 1);
    private static final String PREF_NAME_STATUS = "STATUS";

    /**
     * Static, so it outlives any one service instance and is shared with the static getter and
     * setter; LOAD and EXPAND replace it only on success.
     */
    private static Playlist currentPlaylist;

    private android.support.v4.content.LocalBroadcastManager broadcastManager;
    /**
     * These fields are volatile because onStartCommand and onDestroy write them on the main thread
     * while onHandleIntent reads them on the worker thread.
     */
    private volatile boolean cancelled;
    private volatile Playlist.PlaylistLoader fileLoader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Mirrors the last value written to preferences; broadcastError and the NOT_LOADED broadcast
     * copy its name into EXTRA_STATUS.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Radio32380_PlaylistManager() {
        super("Radio32380_PlaylistManager");
    }

    /**
     * Creates an intent for loading a playlist from storage.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio32380_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 turns off the freshness check in loadPlaylist, so this intent accepts a
        // stored file of any age.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns a playlist only when the loader neither failed nor was cancelled and the file is
     * fresh enough. Otherwise it returns null, with the status left at STALE, NOT_FOUND,
     * ERROR_LOADING, or unchanged if the loader failed or was cancelled without throwing.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        fileLoader = new Playlist.PlaylistLoader();
        if (fileLoader != null) {
            try {
                long now = System.currentTimeMillis();
                fileLoader.load(this, filename);
                if (!fileLoader.isCancelled() && !fileLoader.hasFailed()) {
                    // For example, with a timestamp 1000 ms before now and maxAgeMillis 500,
                    // elapsedTime is 1000, which is over the limit, so the status becomes STALE. A
                    // timestamp in the future gives a negative elapsedTime and is also treated as
                    // STALE.
                    long elapsedTime = now - fileLoader.timestamp;
                    if (maxAgeMillis <= 0
                            // Always do the following if maxAgeMillis > 0
                            // Check that the elapsedTime is non-negative and <= maxAgeMillis
                            || ((elapsedTime >= 0) && (elapsedTime <= maxAgeMillis))) {
                        playlist = fileLoader.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // The audio service is told before the caller broadcasts PLAYLIST_LOADED.
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException ignore) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Reads the playlist status from shared preferences.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFERENCES_NAME,
                Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains(PREF_NAME_STATUS)) {
                String savedStatus = prefs.getString(PREF_NAME_STATUS, PlaylistStatus.UNKNOWN.name());
                status = PlaylistStatus.valueOf(savedStatus);
            }
        }
        return status;
    }

    public static String getPrefix() {return PREFIX;}

    static void setCurrentPlaylist(Playlist newPlaylist) {
        currentPlaylist = newPlaylist;
    }

    /**
     * Saves a playlist to storage.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if ((playlist != null) && (filename != null) && (!"".equals(filename))) {
            setStatus(PlaylistStatus.SAVING);
            fileLoader = new Playlist.PlaylistLoader(playlist);
            if (fileLoader != null) {
                try {
                    fileLoader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    {
                        Intent broadcast = new Intent();
                        broadcast.setAction(ACTION_PLAYLIST_SAVED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcast.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(broadcast);
                    }
                    // Returning here keeps the success path from falling through to the error
                    // status and broadcast below.
                    return;
                } catch (IOException e) {
                    // An IOException falls out of the try, so the failure is reported by the
                    // ERROR_SAVING code after the if block.
                    e.printStackTrace();
                }
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Records the current playlist expanding/caching status.
     */
    private void setStatus(PlaylistStatus newStatus) {
        // The field is updated first, so a broadcast sent right after this call carries the new
        // status. commit writes synchronously, so a following readStatus already sees the new
        // value.
        status = newStatus;
        SharedPreferences prefs = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_NAME_STATUS, newStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * The error broadcast carries the current status field, so callers must call setStatus before
     * this. Each extra is added only when it is non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction(ACTION_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcast.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcast);
    }

    static Playlist getCurrentPlaylist() {return currentPlaylist;}

    static boolean isExpanding(ContextWrapper contextWrapper) {
        // These checks read the persisted status rather than the field, so they work without a
        // running service.
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.LOADING)
                || (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING)
                || (status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set here because every broadcast sent from onHandleIntent uses it.
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        /* Don't cancel saving: ensure that the saving is completed, even though the service
        shuts down.
         */
        if ((status != PlaylistStatus.SAVING)
                && (fileLoader != null) && (fileLoader.isPending() || fileLoader.isRunning())) {
            // Ensure that the file loading task is cancelled:
            fileLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
        if ((expander != null) && (expander.isPending() || expander.isRunning())) {
            // Ensure that the expander task is cancelled:
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // IntentService can pass a null intent, so it is ignored.
        if (intent == null) {
            return;
        }
        final String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Without the extra, a file up to one day old counts as fresh.
            final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                    86400000L);  // one day
            Playlist playlist;
            if ((filename == null) || ("".equals(filename))) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
            } else {
                playlist = loadPlaylist(filename, maxAgeMillis);
                // Cancellation is checked after loading returns. Even if a playlist was produced,
                // a cancel turns the result into CANCELLED_LOADING, and currentPlaylist is not
                // replaced.
                if (cancelled
                        || ((fileLoader != null) && fileLoader.isCancelled())
                        || ((expander != null) && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else {
                    if (playlist != null) {
                        if (playlist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(ACTION_PLAYLIST_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlist;
                            broadcast.putExtra(EXTRA_FILENAME, filename);
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcast);
                        }
                    } else {
                        Intent broadcast = new Intent();
                        broadcast.setAction(ACTION_PLAYLIST_NOT_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // Here the status tells the receiver why nothing loaded, for example STALE
                        // or NOT_FOUND.
                        broadcast.putExtra(EXTRA_STATUS, status.name());
                        broadcast.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(broadcast);
                    }
                }
            }
        } else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            Playlist playlist = null;
            Playlist expandedPlaylist = null;
            String filename = null;  // Only needed to save the playlist after expanding
            String playlistId = null;
            // Expansion works on a snapshot of the current playlist. If none is loaded, every step
            // is skipped and the action ends with ERROR_EXPANDING.
            final Playlist loadedPlaylist = currentPlaylist;
            boolean saveAfterExpanding = false;
            if (loadedPlaylist != null) {
                playlist = loadedPlaylist;
                playlistId = loadedPlaylist.id;
                // Resource IDs of the string arrays holding the track data
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                filename = intent.getStringExtra(EXTRA_FILENAME);
                // A missing filename is not the empty string, so the save flag is still read.
                // savePlaylist then rejects the null name with ERROR_SAVING.
                if (!"".equals(filename)) {
                    saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                }
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, loadedPlaylist.id);
                    return;
                } else if (loadedPlaylist != null) {
                    Resources resources = getResources();
                    if (resources != null) {
                        // The expander gets the loaded playlist's id, title, description, artwork,
                        // author and settings. The tracks come from the four string arrays whose
                        // resource IDs came in the intent.
                        expander = new Playlist.PlaylistExpander(loadedPlaylist.id, loadedPlaylist.title);
                        if (expander != null) {
                            String[] files = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);
                            expander.description = loadedPlaylist.description;
                            expander.artwork = loadedPlaylist.artwork;
                            expander.author = loadedPlaylist.author;
                            expander.settings = loadedPlaylist.settings;
                            expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes)
                                    .build();
                        }
                    }
                }
            }
            // A cancelled expander returns early with CANCELLED_EXPANDING and leaves
            // currentPlaylist as it was.
            if ((loadedPlaylist != null) && (expander != null) && expander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
                // Keep any previously expanded playlist, just return now.
                return;
            } else if (expandedPlaylist != null) {
                setStatus(PlaylistStatus.EXPANDED);
                AudioService.onPlaylistExpanded(playlist);
                if (expandedPlaylist != null) {
                    Intent broadcast = new Intent();
                    broadcast.setAction(ACTION_PLAYLIST_EXPANDED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    // The expanded playlist becomes the current one before the broadcast is sent,
                    // so receivers calling getCurrentPlaylist see it.
                    currentPlaylist = expandedPlaylist;
                    broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                    broadcastManager.sendBroadcast(broadcast);
                }
                // Saving happens after the EXPANDED broadcast, so the status moves on to SAVING
                // and then to SAVED or ERROR_SAVING.
                if (saveAfterExpanding) {
                    savePlaylist(expandedPlaylist, filename);
                }
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
            }
        } else if (ACTION_SAVE.equals(action)) {
            setStatus(PlaylistStatus.SAVING);
            // Saves whatever playlist is current when this queued intent runs, which may be one
            // that an earlier LOAD or EXPAND produced.
            savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
        } else if (ACTION_CANCEL.equals(action)) {
            // Cancelling is handled in onStartCommand.
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Cancel is handled here on the main thread because onHandleIntent would only reach it
        // after the queued work finishes. It flags the loader and expander, then calls stopSelf.
        if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (fileLoader != null) {
                fileLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }
        // The cancel intent is still passed to IntentService, which queues it, and onHandleIntent
        // does nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }
}
