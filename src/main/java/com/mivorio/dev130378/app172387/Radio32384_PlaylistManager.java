/*
 * Runs playlist work on the IntentService's worker thread: LOAD reads a playlist file, EXPAND
 * builds a fuller playlist from the current one using four string-array resources, and SAVE writes
 * a playlist to a file. Each step records a PlaylistStatus both in a field and in
 * SharedPreferences, so other components can query it through the static isLoading, isSaving,
 * isExpanding and getStoredStatus methods. Results go out as local broadcasts carrying the
 * filename, playlist id or status name. The static currentPlaylist holds the last loaded or
 * expanded playlist, and EXPAND and SAVE act on it, so it must be set before either runs. CANCEL
 * is acted on in onStartCommand on the calling thread, not in the work queue.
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
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */

public class Radio32384_PlaylistManager extends IntentService {
    /**
     * Every action and broadcast name declared below begins with this prefix.
     */
    public static String getActionPrefix() {
        return "com.mivorio.dev130378.app172387.Radio32384.PlaylistManager.";
    }

    private static final String ACTION_LOAD = "com.mivorio.dev130378.app172387.Radio32384.PlaylistManager.action.LOAD",
            ACTION_EXPAND = "com.mivorio.dev130378.app172387.Radio32384.PlaylistManager.action.EXPAND",
            ACTION_SAVE = "com.mivorio.dev130378.app172387.Radio32384.PlaylistManager.action.SAVE",
            ACTION_CANCEL = "com.mivorio.dev130378.app172387.Radio32384.PlaylistManager.action.CANCEL",
            BROADCAST_ERROR = "com.mivorio.dev130378.app172387.Radio32384.PlaylistManager.broadcast.ERROR",
            BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev130378.app172387.Radio32384.PlaylistManager.broadcast.PLAYLIST_LOADED",
            BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev130378.app172387.Radio32384.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED",
            BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev130378.app172387.Radio32384.PlaylistManager.broadcast.PLAYLIST_SAVED",
            BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev130378.app172387.Radio32384.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

    private static final String EXTRA_FILENAME = "com.mivorio.dev130378.app172387.PlaylistManager.extra.FILENAME",
            EXTRA_FILES_RES_ID = "com.mivorio.dev130378.app172387.PlaylistManager.extra.FILES_RES_ID",
            EXTRA_TITLES_RES_ID = "com.mivorio.dev130378.app172387.PlaylistManager.extra.TITLES_RES_ID",
            EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev130378.app172387.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev130378.app172387.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev130378.app172387.PlaylistManager.extra.MAX_AGE_MILLISECS",
            EXTRA_PLAYLIST_ID = "com.mivorio.dev130378.app172387.PlaylistManager.extra.PLAYLIST_ID",
            EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev130378.app172387.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
            EXTRA_STATUS = "com.mivorio.dev130378.app172387.PlaylistManager.extra.STATUS";

    /**
     * Volatile because onStartCommand sets it on the main thread while onHandleIntent reads it on
     * the worker thread.
     */
    private volatile boolean cancelled;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager broadcastManager;
    /**
     * Replaced on every load and save so that onStartCommand and onDestroy can mark the work in
     * progress as cancelled; volatile for the same cross-thread reason as cancelled.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Static, so it is shared by every instance of the service and outlives a single run;
     * getCurrentPlaylist and setCurrentPlaylist expose it.
     */
    private static Playlist currentPlaylist;

    public Radio32384_PlaylistManager() {
        super("Radio32384_PlaylistManager");
    }

    /**
     * Creates an intent that starts this service to perform action LOAD for the
     * given file name.
     *
     * @see IntentService
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio32384_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 turns off the staleness check in loadPlaylist, so a playlist loaded
        // through this intent is accepted however old it is.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static boolean isExpanding(ContextWrapper wrapper) {
        return (getStoredStatus(wrapper) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoading(ContextWrapper wrapper) {
        PlaylistStatus status = getStoredStatus(wrapper);
        // EXPANDING counts as loading here and as saving in isSaving, because an expansion can end
        // by saving its result.
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSaving(ContextWrapper wrapper) {
        PlaylistStatus status = getStoredStatus(wrapper);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    static PlaylistStatus getStoredStatus(ContextWrapper wrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = wrapper.getSharedPreferences(
                "com.mivorio.dev130378.app172387.Radio32384.PlaylistManager",
                Context.MODE_PRIVATE);
        // The stored string goes through PlaylistStatus.valueOf, so it has to be the name of an
        // enum constant; setStatus only ever writes such names.
        if (prefs != null && prefs.contains("STATUS")) {
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Uses commit rather than apply, so the new status is on disk before the worker thread
     * continues and a static status query made straight afterwards sees it.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences(
                "com.mivorio.dev130378.app172387.Radio32384.PlaylistManager",
                Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader that is saving is left alone, so destroying the service does not mark a save in
        // progress as cancelled.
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
                // When the extra is missing, the max age defaults to 86400000 ms, which is 24
                // hours.
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist p = loadPlaylist(filename, maxAge);
                    // Cancellation wins even when a playlist came back: the status becomes
                    // CANCELLED_LOADING, an error is broadcast and currentPlaylist keeps its old
                    // value.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (p != null) {
                        if (p != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // currentPlaylist is replaced only on a successful, uncancelled load,
                            // just before the broadcast, so receivers of PLAYLIST_LOADED can read
                            // it.
                            currentPlaylist = p;
                            broadcast.putExtra(EXTRA_FILENAME, filename);
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, p.id);
                            broadcastManager.sendBroadcast(broadcast);
                        }
                    } else {
                        // A null result without cancellation leaves the status set by loadPlaylist
                        // (STALE, NOT_FOUND, ERROR_LOADING, or still LOADING if the loader
                        // failed), and that name travels in the broadcast.
                        Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcast.putExtra(EXTRA_STATUS, status.name());
                        broadcast.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(broadcast);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist source = currentPlaylist;
                if (source != null) {
                    String sourceId = source.id;
                    // A missing resource id arrives as 0, and that 0 is passed straight to
                    // getStringArray.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this test; savePlaylist then rejects it with
                    // ERROR_SAVING and an error broadcast.
                    final boolean saveAfterExpanding = !("".equals(filename))
                            && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    Playlist playlist;
                    if (cancelled) {
                        playlist = null;
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, source.id);
                        return;
                    } else if (source != null) {
                        Resources res = getResources();
                        if (res != null) {
                            // Assigned to the field before building, so a CANCEL that arrives
                            // during expand() can reach it through onStartCommand.
                            expander = new Playlist.PlaylistExpander(source.id, source.title);
                            if (expander != null) {
                                String[] files = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descResId);
                                String[] trackTypes = res.getStringArray(trackTypesResId);
                                Playlist.PlaylistExpander builder = expander;
                                // The expanded playlist takes its description, source URL, artist
                                // and duration from the source; only the tracks come from the
                                // resource arrays.
                                builder.description = source.description;
                                builder.sourceUrl = source.sourceUrl;
                                builder.artist = source.artist;
                                builder.duration = source.duration;
                                playlist = builder.expand(files, titles, descriptions, trackTypes).build();
                            } else {
                                playlist = null;
                            }
                        } else {
                            playlist = null;
                        }
                    } else {
                        playlist = null;
                    }

                    // This check runs before the result check, so a cancelled expansion reports
                    // CANCELLED_EXPANDING even if build() returned a playlist.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, sourceId);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is told about the source playlist before currentPlaylist is
                        // replaced by the expanded one.
                        AudioService.onPlaylistExpanded(source);

                        if (playlist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlist;
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcast);
                        }
                        if (saveAfterExpanding) {
                            // Saving runs on the same worker thread right after the broadcast, and
                            // the status moves on from EXPANDED to SAVING and then to SAVED or
                            // ERROR_SAVING.
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, sourceId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever currentPlaylist holds when this intent reaches the front of the
                // queue, not when it was sent.
                Playlist source = currentPlaylist;
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(source, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // cancellation is handled in onStartCommand
            }
        }
    }

    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist result = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is read before loading, so the age is measured from the start of the
                // load; for example, with a 24-hour max age a file stamped 25 hours earlier gives
                // 90000000 ms and is marked STALE.
                long now = System.currentTimeMillis();
                loader.load(this, filename);

                if (loader.isCancelled() || loader.hasFailed()) {
                    //wasn't loaded
                    result = null;
                } else {
                    long loaded = now - loader.timestamp;
                    // A negative age, meaning a timestamp later than now, is also treated as
                    // stale, but only when maxAge is positive.
                    if (maxAge > 0 && (loaded < 0 || loaded > maxAge)) {
                        setStatus(PlaylistStatus.STALE);
                        result = null;
                    } else {
                        result = loader.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is notified only for fresh playlists; status STALE returns
                        // null without a notification.
                        AudioService.onPlaylistLoaded(result);
                    }
                }
            } catch (FileNotFoundException e) {
                // Missing files are reported as NOT_FOUND with no stack trace, unlike other I/O
                // errors.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return result;
    }

    private void savePlaylist(Playlist p, String filename) {
        if (p == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // The new loader wraps the playlist being written and replaces any earlier loader, so
            // later cancel requests target this save.
            loader = new Playlist.PlaylistLoader(p);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    Intent broadcast = new Intent();
                    broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(broadcast);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    private void broadcastError(String filename, String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // The current status name is always attached, while the filename and playlist id are
        // attached only when they are not null.
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcast.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcast);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // IntentService runs intents one at a time, so a CANCEL handled in the queue would wait
        // behind the work it is meant to stop; flagging the loader and expander here reaches the
        // running job at once.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }
        // The CANCEL intent is still passed on to the queue, where onHandleIntent takes no action
        // for it.
        return super.onStartCommand(intent, flags, startId);
    }
}
