/*
 * Runs playlist load, expand and save requests one intent at a time on the IntentService worker
 * thread, and reports each outcome through local broadcasts. Each step also commits a
 * PlaylistStatus name to private shared preferences, so other components can poll progress through
 * readStatus and the is* helpers without binding to the service. Loaded or expanded playlists go
 * into a static field shared by the whole process and are also passed to AudioService. Cancel
 * intents are caught in onStartCommand on the main thread, so they can flag the live loader or
 * expander while onHandleIntent is still busy; onDestroy cancels unfinished work the same way.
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

public class Radio6135_PlaylistManager extends IntentService {

    private static final String PREFIX = "com.mivorio.dev130378.app172387.Radio6135.PlaylistManager.";
    /**
     * Preferences file holding a single "STATUS" key, written only by setStatus and read only by
     * readStatus, so the last status outlives this service instance.
     */
    private static final String PREFERENCES_NAME = "com.mivorio.dev130378.app172387.Radio6135.PlaylistManager";

    private static final String ACTION_LOAD = "com.mivorio.dev130378.app172387.Radio6135.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.mivorio.dev130378.app172387.Radio6135.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.mivorio.dev130378.app172387.Radio6135.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.mivorio.dev130378.app172387.Radio6135.PlaylistManager.action.CANCEL";

    /**
     * Result actions are sent through LocalBroadcastManager, so only receivers in this process get
     * them; every one carries CATEGORY_DEFAULT.
     */
    private static final String BROADCAST_LOADED = "com.mivorio.dev130378.app172387.Radio6135.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_NOT_LOADED = "com.mivorio.dev130378.app172387.Radio6135.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_EXPANDED = "com.mivorio.dev130378.app172387.Radio6135.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_SAVED = "com.mivorio.dev130378.app172387.Radio6135.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = "com.mivorio.dev130378.app172387.Radio6135.PlaylistManager.broadcast.ERROR";

    /**
     * EXTRA_FILENAME is read from requests and echoed back in results, while EXTRA_STATUS and
     * EXTRA_PLAYLIST_ID are only put on outgoing broadcasts.
     */
    private static final String EXTRA_FILENAME = "com.mivorio.dev130378.app172387.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev130378.app172387.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = "com.mivorio.dev130378.app172387.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev130378.app172387.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev130378.app172387.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev130378.app172387.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev130378.app172387.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev130378.app172387.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev130378.app172387.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Static so the playlist outlives each service instance: a successful load sets it, an expand
     * replaces it with the expanded result, expand and save read it, and setCurrentPlaylist lets
     * other code set it directly.
     */
    private static Playlist currentPlaylist;
    /**
     * Volatile because the worker thread writes these while onStartCommand and onDestroy read or
     * change them on the main thread; status mirrors the value last committed to preferences.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set only by a cancel request and never cleared, so it stays true for the rest of this
     * instance.
     */
    private volatile boolean cancelled;

    private LocalBroadcastManager broadcastManager;

    public Radio6135_PlaylistManager() {
        super("Radio6135_PlaylistManager");
    }

    /**
     * A max age of 0 fails the maxAgeMillis > 0L test in loadPlaylist and so turns off the
     * staleness check; the one-day default in onHandleIntent applies only when the extra is
     * absent.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent service = new Intent(ACTION_LOAD, null, context, Radio6135_PlaylistManager.class);
        service.putExtra(EXTRA_FILENAME, filename);
        long maxAge = 0L;
        service.putExtra(EXTRA_MAX_AGE_MILLISECS, maxAge);
        return service;
    }

    /**
     * Returns a playlist only on the FRESH path. Every other outcome returns null and leaves
     * status as STALE, NOT_FOUND or ERROR_LOADING, or still LOADING when the loader reports
     * cancelled or failed without throwing.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                if ( ! loader.isCancelled() && ! loader.hasFailed()) {
                    long age = now - loader.timestamp;
                    // Age is now minus the saved timestamp. With maxAgeMillis 86,400,000 and a
                    // file written 90,000,000 ms before the load started, the result is STALE; a
                    // timestamp in the future gives a negative age, which is also STALE.
                    if (maxAgeMillis > 0L && (age < 0 || age > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                    }
                    else {
                        // The Playlist is built only after the age check passes, so a stale file
                        // is read but never turned into a playlist.
                        playlist = loader.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);

                        /* Tell AudioService about the new playlist */
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            }
            catch (FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException, so it must be caught first;
                // otherwise the IOException handler would make this one unreachable and the code
                // would not compile.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Returns UNKNOWN when no status was ever stored; stored values come from name(), so valueOf
     * maps them back.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            String value = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(value);
        }
        return status;
    }

    public static String getPrefix() {
        return PREFIX;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty filename fails at once with ERROR_SAVING. Otherwise the
     * playlist is wrapped in a new loader and saved, and SAVED is broadcast with the filename, or
     * ERROR_SAVING on IOException.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, /* playlistId= */ null);
            return;
        }

        // SAVING is set before the loader field is replaced, and onDestroy skips cancelling the
        // loader while status is SAVING, so this save keeps running; a cancel intent still reaches
        // it through the loader field.
        setStatus(PlaylistStatus.SAVING);
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader == null) { return; }
        try {
            loader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            Intent broadcast = new Intent();
            broadcast.setAction(BROADCAST_SAVED);
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            broadcast.putExtra(EXTRA_FILENAME, filename);
            broadcastManager.sendBroadcast(broadcast);
        }
        catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, /* playlistId= */ null);
        }
    }

    /**
     * The field is set first and commit writes synchronously, so by the time any following
     * broadcast goes out, readStatus elsewhere already returns the same value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * Reads the status field for EXTRA_STATUS, so callers set the failing status first; a null
     * filename or id is simply left off the intent.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) { intent.putExtra(EXTRA_FILENAME, filename); }
        if (playlistId != null) { intent.putExtra(EXTRA_PLAYLIST_ID, playlistId); }
        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These helpers read the stored value rather than a live instance, so they work from any
     * component; LOADING, EXPANDING or SAVING stays reported until a later setStatus replaces it.
     */
    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus val = readStatus(context);
        return val == PlaylistStatus.LOADING || val == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus val = readStatus(context);
        return val == PlaylistStatus.SAVING || val == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created before any intent is handled, since every branch of onHandleIntent can send a
        // broadcast.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A running or pending loader is marked CANCELLED directly through its state field, unless
        // a save is in progress.
        if (status != PlaylistStatus.SAVING && loader != null) {
            if (loader.isRunning() || loader.isPending()) {
                loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
        }
        if (expander != null) {
            if (expander.isRunning() || expander.isPending()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is recorded before the filename is checked, so even a request without a
                // filename passes through LOADING to ERROR_LOADING.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Falls back to 1000 * 60 * 60 * 24 = 86,400,000 ms only when the extra is
                // missing; createLoadIntent always supplies 0.
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, /* 1 day */ 1000L * 60 * 60 * 24);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, /* playlistId= */ null);
                    return;
                }

                Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                // A cancel may arrive during loading, so the flag and both workers are checked
                // afterwards. This overrides whatever status loadPlaylist set, and the expander
                // check can match one left over from an earlier expand in this instance.
                if (cancelled || (loader != null && loader.isCancelled())
                        || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, /* playlistId= */ null);
                    return;
                }

                // NOT_LOADED carries the status loadPlaylist left behind, so receivers can tell
                // STALE from NOT_FOUND or ERROR_LOADING.
                if (playlist == null) {
                    Intent broadcast = new Intent();
                    broadcast.setAction(BROADCAST_NOT_LOADED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra(EXTRA_STATUS, status.name());
                    broadcast.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(broadcast);
                }
                else if (playlist != null) {
                    Intent broadcast = new Intent();
                    broadcast.setAction(BROADCAST_LOADED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    // The static playlist is replaced before the broadcast, so receivers that call
                    // getCurrentPlaylist get the new one.
                    currentPlaylist = playlist;
                    broadcast.putExtra(EXTRA_FILENAME, filename);
                    broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    broadcastManager.sendBroadcast(broadcast);
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
                // Expansion works on whatever currentPlaylist holds. All four resource-id extras
                // are needed: a missing one leaves 0, for which getStringArray throws
                // Resources.NotFoundException.
                setStatus(PlaylistStatus.EXPANDING);
                String playlistId = null;
                String filename = null;
                Playlist results = null;
                boolean save = false;
                Playlist playlist = currentPlaylist;
                if (playlist != null) {
                    playlistId = playlist.id;
                    int filesRes = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesRes = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsRes = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesRes = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving needs both a filename and the flag. A null filename still passes this
                    // test because "".equals(null) is false, and savePlaylist then reports
                    // ERROR_SAVING.
                    save = ! "".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(/* filename= */ null, playlist.id);
                        return;
                    }
                    else if (playlist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                            if (expander != null) {
                                String[] files = resources.getStringArray(filesRes);
                                String[] titles = resources.getStringArray(titlesRes);
                                String[] descriptions = resources.getStringArray(descriptionsRes);
                                String[] trackTypes = resources.getStringArray(trackTypesRes);
                                expander.description = playlist.description;
                                expander.author = playlist.author;
                                expander.imageUrl = playlist.imageUrl;
                                expander.category = playlist.category;
                                results = expander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                }
                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(/* filename= */ null, /* playlistId= */ null);
                    return;
                }

                // Checked before results, so a cancelled expansion reports CANCELLED_EXPANDING
                // even when build returned nothing.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(/* filename= */ null, playlistId);
                    return;
                }

                if (results == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(/* filename= */ null, playlistId);
                    return;
                }

                setStatus(PlaylistStatus.EXPANDED);
                /* Inform AudioService */
                AudioService.onPlaylistExpanded(playlist);

                if (results != null) {
                    Intent broadcast = new Intent();
                    broadcast.setAction(BROADCAST_EXPANDED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    // Replaced before the broadcast and before saving, so the save below and any
                    // later ACTION_SAVE write the expanded playlist.
                    currentPlaylist = results;
                    broadcast.putExtra(EXTRA_PLAYLIST_ID, results.id);
                    broadcastManager.sendBroadcast(broadcast);
                }

                // The save runs in the same intent, so status goes EXPANDED, SAVING, then SAVED or
                // ERROR_SAVING, and the EXPANDED broadcast comes before the save result.
                if (save) {
                    savePlaylist(results, filename);
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                Playlist playlist = currentPlaylist;
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            }
            else if (ACTION_CANCEL.equals(action)) {
                /* Cancelling is handled in onStartCommand */
            }
        }
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        // Runs on the main thread as soon as the intent arrives, before the intent waits in the
        // queue behind the job it cancels. stopSelf() with no start id stops the service even with
        // intents pending, and super still queues this cancel intent, which onHandleIntent
        // ignores.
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
        return super.onStartCommand(intent, flags, startId);
    }
}
