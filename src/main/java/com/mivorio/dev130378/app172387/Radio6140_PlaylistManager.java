/*
 * An IntentService that loads, expands and saves playlists on its worker thread and reports each
 * outcome through local broadcasts. Each step records a PlaylistStatus both in a field and in
 * shared preferences, so other components can query progress through the static readStatus
 * helpers. A load reads a file through Playlist.PlaylistLoader, rejects it if it is too old, and
 * on success makes it the static current playlist. An expand takes that current playlist, rebuilds
 * it from four string-array resources with Playlist.PlaylistExpander and may then save it, and a
 * save writes the current playlist. Expand and save therefore need an earlier load or
 * setCurrentPlaylist. A cancel request is handled on the main thread by flagging the volatile
 * loader and expander, and the worker checks those flags after each step.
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

public class Radio6140_PlaylistManager extends IntentService {
    /**
     * Shared-preferences file holding the single STATUS key, written by setStatus and read by
     * readStatus.
     */
    private static final String PREFS_NAME = "com.mivorio.dev130378.app172387.Radio6140.PlaylistManager";

    private static final String ACTION_LOAD = "com.mivorio.dev130378.app172387.Radio6140.PlaylistManager.action.LOAD";
    private static final String ACTION_SAVE = "com.mivorio.dev130378.app172387.Radio6140.PlaylistManager.action.SAVE";
    private static final String ACTION_EXPAND = "com.mivorio.dev130378.app172387.Radio6140.PlaylistManager.action.EXPAND";
    private static final String ACTION_CANCEL = "com.mivorio.dev130378.app172387.Radio6140.PlaylistManager.action.CANCEL";
    private static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev130378.app172387.Radio6140.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev130378.app172387.Radio6140.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev130378.app172387.Radio6140.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev130378.app172387.Radio6140.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = "com.mivorio.dev130378.app172387.Radio6140.PlaylistManager.broadcast.ERROR";

    /**
     * Public so callers can build request intents and receivers can read result broadcasts;
     * EXTRA_STATUS carries PlaylistStatus.name().
     */
    public  static final String EXTRA_STATUS = "com.mivorio.dev130378.app172387.PlaylistManager.extra.STATUS";
    public  static final String EXTRA_FILENAME = "com.mivorio.dev130378.app172387.PlaylistManager.extra.FILENAME";
    public  static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev130378.app172387.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public  static final String EXTRA_FILES_RES_ID = "com.mivorio.dev130378.app172387.PlaylistManager.extra.FILES_RES_ID";
    public  static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev130378.app172387.PlaylistManager.extra.TITLES_RES_ID";
    public  static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev130378.app172387.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public  static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev130378.app172387.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public  static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev130378.app172387.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public  static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev130378.app172387.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * 24 * 60 * 60 * 1000 = 86,400,000 ms, one day, which fits in int arithmetic; it applies only
     * when a load intent lacks the max-age extra.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS = 24 * 60 * 60 * 1000;

    /**
     * Set on the main thread by onStartCommand and read on the worker thread, hence volatile.
     */
    private volatile boolean cancelled = false;
    /**
     * Holds the loader of the most recent load or save, replaced on each one, so onDestroy and a
     * cancel request can mark it CANCELLED from another thread.
     */
    private volatile Playlist.PlaylistLoader playlistStore;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Mirrors the persisted status; the broadcast helpers copy this field into EXTRA_STATUS.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Static so the playlist outlives the service instance, which stops after its queued work; it
     * is replaced only after a successful load or expand.
     */
    private static Playlist currentPlaylist = null;

    private LocalBroadcastManager broadcaster;

    /**
     * Updates the field first, then persists it; commit writes synchronously, so a readStatus
     * after this returns sees the new value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (null == prefs)
            return;
        SharedPreferences.Editor editor = prefs.edit();
        if (null == editor)
            return;
        editor.putString("STATUS", status.name());
        editor.commit();
    }

    /**
     * Gives UNKNOWN when nothing has been stored yet; valueOf throws IllegalArgumentException if
     * the stored name matches no PlaylistStatus constant.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (null != prefs && prefs.contains("STATUS"))
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));

        return status;
    }

    public static String getPrefsName() {
        return "com.mivorio.dev130378.app172387.Radio6140.PlaylistManager.";
    }

    /**
     * A max age of 0 makes loadPlaylist skip its age check, because that check needs a positive
     * limit, so a file of any age is accepted.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio6140_PlaylistManager.class);
        intent.putExtra(Radio6140_PlaylistManager.EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return intent;
    }

    public Radio6140_PlaylistManager() {
        super("Radio6140_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Obtained before any onHandleIntent runs; every broadcast helper dereferences it.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader is marked cancelled unless the last recorded status is SAVING, so a save that
        // is under way is left to finish.
        if (status != PlaylistStatus.SAVING && playlistStore != null) {
            if (playlistStore.isPending() || playlistStore.isRunning())
                playlistStore.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }

        if (expander != null) {
            boolean running = expander.isPending() || expander.isRunning();
            if (running)
                expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (null != intent) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;

                if (null != playlistStore)
                    playlistStore.state = Playlist.PlaylistLoader.LoadState.CANCELLED;

                if (null != expander)
                    expander.cancel();

                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Playlist playlist = null;

        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
                // A null filename still produces an error broadcast; broadcastError just leaves
                // out the filename extra.
                if (null == filename || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                playlist = loadPlaylist(filename, maxAgeMillisecs);
                // Cancellation is checked before success, so a load cancelled late is reported as
                // CANCELLED_LOADING even if a playlist came back. In that case currentPlaylist is
                // not replaced, because only broadcastPlaylistLoaded sets it.
                if (cancelled || (null != playlistStore && playlistStore.isCancelled()) || (null != expander && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else if (null != playlist) {
                    if (null != playlist)
                        broadcastPlaylistLoaded(filename, playlist);
                } else {
                    // The status sent here was set by loadPlaylist: STALE, NOT_FOUND or
                    // ERROR_LOADING. It stays LOADING when the loader failed without throwing.
                    broadcastPlaylistNotLoaded(filename);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expanding works on whatever the last load or expand left in currentPlaylist.
                playlist = currentPlaylist;
                if (null == playlist) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                // the playlist as it was before expanding
                final Playlist source = playlist;
                String playlistId = playlist.id;
                Resources resources;
                // An absent extra gives resource id 0, and getStringArray(0) throws
                // Resources.NotFoundException.
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saving needs the flag set and a non-empty filename; a null filename passes this
                // test, but savePlaylist then rejects it with ERROR_SAVING.
                boolean save = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    playlist = null;
                    return;
                } else if (null == (resources = getResources())) {
                    playlist = null;
                } else {
                    // Stored in the field, not a local, so a cancel arriving on the main thread
                    // can reach it while expand runs. The source playlist's metadata is copied
                    // onto it before the arrays are expanded.
                    expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                    if (null != expander) {
                        String[] files = resources.getStringArray(filesResId);
                        String[] titles = resources.getStringArray(titlesResId);
                        String[] descriptions = resources.getStringArray(descsResId);
                        String[] trackTypes = resources.getStringArray(trackTypesResId);
                        expander.externalId = playlist.externalId;
                        expander.title = playlist.title;
                        expander.description = playlist.description;
                        expander.trackType = playlist.trackType;
                        playlist = expander
                                .expand(files, titles, descriptions, trackTypes)
                                .build();
                    } else
                        playlist = null;
                }
                // This catches a cancel that arrives while expand is running, after the earlier
                // cancelled check.
                if (null != expander && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);

                    return;
                }
                if (null != playlist) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService receives the source, pre-expansion playlist, and this happens
                    // before broadcastPlaylistExpanded replaces currentPlaylist with the expanded
                    // one.
                    AudioService.onPlaylistExpanded(source);
                    if(null != playlist)
                        broadcastPlaylistExpanded(playlist);
                    // Saving follows the expanded broadcast, so receivers hear about the expansion
                    // before the file is written.
                    if(save)
                        savePlaylist(playlist, filename);
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Saves currentPlaylist; if it is null or the filename is missing, savePlaylist
                // ends in ERROR_SAVING and an error broadcast.
                setStatus(PlaylistStatus.SAVING);
                playlist = currentPlaylist;
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            } else if(ACTION_CANCEL.equals(action)) {

            }
        }
    }

    /**
     * Returns the loaded playlist, or null when the load was cancelled, failed, threw or was too
     * old, leaving the matching status set for the caller's broadcast.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        playlistStore = new Playlist.PlaylistLoader();
        if (null != playlistStore) {
            try {
                // The time is taken before loading, so a slow read does not inflate the file's
                // age.
                long now = System.currentTimeMillis();
                playlistStore.load(this, filename);
                if (!playlistStore.isCancelled() && !playlistStore.hasFailed()) {
                    long age = now - playlistStore.timestamp;
                    // For example, with the default limit of 86,400,000 ms, a file stamped 1,000
                    // ms before now is fresh, one stamped 90,000,000 ms before now is stale, and
                    // any timestamp later than now (negative age) also counts as stale.
                    if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
                        setStatus(PlaylistStatus.STALE);
                        return null;
                    }
                    playlist = playlistStore.createPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService is told about the playlist here, before broadcastPlaylistLoaded
                    // makes it the current playlist.
                    AudioService.onPlaylistLoaded(playlist);
                }
                return playlist;
            } catch (FileNotFoundException e) {
                status = PlaylistStatus.NOT_FOUND;
            } catch (IOException e) {
                e.printStackTrace();
                status = PlaylistStatus.ERROR_LOADING;
            }
            setStatus(status);
        }
        return playlist;
    }

    /**
     * Wraps the playlist in a new loader for writing. Success sets SAVED and sends the saved
     * broadcast; a null playlist, a null or empty filename, or an IOException all fall through to
     * ERROR_SAVING.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (null != playlist && null != filename && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            playlistStore = new Playlist.PlaylistLoader(playlist);
            if (null == playlistStore)
                return;
            try {
                playlistStore.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent intent = new Intent();
                intent.setAction(BROADCAST_PLAYLIST_SAVED);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra(EXTRA_FILENAME, filename);
                broadcaster.sendBroadcast(intent);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * The status extra comes from the field, so callers set the status first, as each call site
     * here does.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (null != filename)
            intent.putExtra(EXTRA_FILENAME, filename);
        if (null != playlistId)
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcaster.sendBroadcast(intent);
    }

    private void broadcastPlaylistExpanded(Playlist playlist) {
        if (null == playlist)
            return;
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The current playlist is replaced before sending, so a receiver calling
        // getCurrentPlaylist sees the expanded playlist.
        setCurrentPlaylist(playlist);
        intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        broadcaster.sendBroadcast(intent);
    }

    private void broadcastPlaylistNotLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status tells receivers why no playlist came back, for example STALE or NOT_FOUND.
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(intent);
    }

    private void broadcastPlaylistLoaded(String filename, Playlist playlist) {
        if (null == playlist)
            return;
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Only a successful, uncancelled load reaches this point and replaces the current
        // playlist.
        setCurrentPlaylist(playlist);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        broadcaster.sendBroadcast(intent);
    }

    static void setCurrentPlaylist(Playlist _currentPlaylist) {
        currentPlaylist = _currentPlaylist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These helpers read the persisted status rather than asking a running service, so they answer
     * from the last value written, even after the service has stopped.
     */
    static boolean isExpanding(ContextWrapper context) {
        return (PlaylistStatus.EXPANDING == readStatus(context));
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }
}
