/*
 * Runs playlist load, expand and save requests one at a time on a background worker, and reports
 * each outcome as a local broadcast. Each step records a status in SharedPreferences so other
 * components can read it through the static helpers. A load or setCurrentPlaylist must come first,
 * because expand and save both work on the static currentPlaylist. A successful load or expand
 * replaces that playlist. A cancel request is caught in onStartCommand on the main thread, where
 * it sets volatile flags and loader or expander state that the worker checks between steps.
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
 * IntentService hands each queued intent to onHandleIntent on one worker thread, one at a time,
 * while onStartCommand and onDestroy run on the main thread.
 */
public class Radio6136_PlaylistManager extends IntentService {

    /**
     * Action names and broadcast names are built from this prefix; extras use a separate prefix.
     */
    private final static String ACTION_PREFIX = "com.mivorio.dev130378.app172387.Radio6136.PlaylistManager.";

    private final static String EXTRA_PREFIX = "com.mivorio.dev130378.app172387.PlaylistManager.extra.";

    public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";

    public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";

    public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

    public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";

    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";

    public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";

    public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";

    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";

    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";

    /**
     * A value of zero or less turns off the age check in loadPlaylist; if the extra is absent,
     * ACTION_LOAD uses one day.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";

    public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";

    public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";

    public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    /**
     * Stores only the latest status, so getStatus can report progress without a reference to the
     * running service.
     */
    private static final String PREF_NAME = "com.mivorio.dev130378.app172387.Radio6136.PlaylistManager";

    private static final String PREF_STATUS = "STATUS";

    private static final String BROADAST_PREFIX = ACTION_PREFIX + "broadcast.";

    public static final String PLAYLIST_LOADED_ACTION = BROADAST_PREFIX + "PLAYLIST_LOADED";

    public static final String PLAYLIST_NOT_LOADED_ACTION = BROADAST_PREFIX + "PLAYLIST_NOT_LOADED";

    public static final String PLAYLIST_ERROR_ACTION = BROADAST_PREFIX + "ERROR";

    public static final String PLAYLIST_SAVED_ACTION = BROADAST_PREFIX + "PLAYLIST_SAVED";

    public static final String PLAYLIST_EXPANDED_ACTION = BROADAST_PREFIX + "PLAYLIST_EXPANDED";

    /**
     * Static, so it outlives a single service instance and is shared with callers of
     * getCurrentPlaylist and setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;

    private LocalBroadcastManager bm;

    /**
     * Volatile because the worker thread writes it and onDestroy reads it on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Set only from onStartCommand; nothing here clears it, so once set it stays set for this
     * service instance.
     */
    private volatile boolean cancelled;

    private volatile Playlist.PlaylistLoader playlistLoader;

    private volatile Playlist.PlaylistExpander playlistExpander;

    /**
     * Passes a max age of 0, so a playlist loaded through this intent is accepted however old it
     * is.
     */
    static Intent newLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context,
                Radio6136_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);
        return intent;
    }

    /**
     * Returns null when loading is cancelled or fails, or when the playlist is stale, missing or
     * unreadable. A cancelled or failed loader leaves the status at LOADING, while the other null
     * cases set their own status.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist result = null;
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null) {
            try {
                long now = System.currentTimeMillis();

                // Try to load the playlist summary.
                playlistLoader.load(this, filename);

                // Unless cancelled or failed, check its age.
                if (playlistLoader.isCancelled() || playlistLoader.hasFailed()) {
                    return result;
                }
                long created = playlistLoader.timestamp;
                long age = now - created;
                // For example, with maxAge 86400000 and a playlist created two days ago, age is
                // 172800000, which exceeds the limit, so the result is STALE and null. A negative
                // age, from a timestamp in the future, is treated as stale too.
                if ((maxAgeMillisecs > 0l) &&
                        ((age < 0l) || (age > maxAgeMillisecs))) {
                    // Playlist is stale. Needs refresh.
                    setStatus(PlaylistStatus.STALE);
                } else {
                    // The status becomes FRESH before AudioService is told, so anything that
                    // AudioService triggers reads FRESH.
                    result = playlistLoader.createPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(result);
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException is caught before IOException because it is a subclass;
                // swapping the order would report a missing file as ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return result;
    }

    /**
     * Returns UNKNOWN when nothing has been stored. valueOf throws IllegalArgumentException if the
     * stored text is not a PlaylistStatus constant name.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences settings = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        if (settings != null) {
            if (settings.contains(PREF_STATUS)) {
                status = PlaylistStatus.valueOf(settings.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty filename fails at once with ERROR_SAVING. Otherwise the
     * status moves SAVING to SAVED and the filename is broadcast, or it becomes ERROR_SAVING if
     * the write throws.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if ((playlist == null) || (filename == null) || ("".equals(filename))) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (playlistLoader != null) {
                try {
                    playlistLoader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);

                    Intent intent = new Intent();
                    intent.setAction(PLAYLIST_SAVED_ACTION);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra(EXTRA_FILENAME, filename);
                    bm.sendBroadcast(intent);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    /**
     * commit writes synchronously on the calling thread, so getStatus reflects the new value as
     * soon as this returns.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;

        SharedPreferences settings = getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(PREF_STATUS, newStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * Sends the current status field, so each caller sets the failure status first; every call
     * site here does.
     */
    private void broadcastError(String filename, String id) {
        Intent intent = new Intent();
        intent.setAction(PLAYLIST_ERROR_ACTION);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (id != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, id);
        }
        bm.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * This and the next two helpers read the persisted status, not the volatile field, so they
     * work without a service instance.
     */
    static boolean isExpanding(ContextWrapper context) {
        return PlaylistStatus.EXPANDING == getStatus(context);
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus s = getStatus(context);
        return (PlaylistStatus.LOADING == s) || (PlaylistStatus.EXPANDING == s);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus s = getStatus(context);
        return (PlaylistStatus.SAVING == s) || (PlaylistStatus.EXPANDING == s);
    }

    public Radio6136_PlaylistManager() {
        // IntentService needs this name for its worker thread.
        super("Radio6136_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // onCreate runs before any intent reaches onHandleIntent, so bm is set before any
        // broadcast is sent.
        bm = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A pending or running loader is marked cancelled unless the status is SAVING, so a save
        // in progress is not flagged.
        if ((status != PlaylistStatus.SAVING) &&
                (playlistLoader != null) && (playlistLoader.isPending() || playlistLoader.isRunning())) {
            playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
        if ((playlistExpander != null) && (playlistExpander.isPending() || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to one day.
                long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        86400000L);

                Playlist playlist = null;
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                } else {
                    playlist = loadPlaylist(filename, maxAgeMillisecs);
                }

                // Has loading or expanding been cancelled?
                if (cancelled ||
                        ((playlistLoader != null) && playlistLoader.isCancelled()) ||
                        ((playlistExpander != null) && playlistExpander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else {
                    if (playlist != null) {
                        if (playlist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(PLAYLIST_LOADED_ACTION);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // currentPlaylist changes only on a successful, uncancelled load.
                            currentPlaylist = playlist;
                            broadcast.putExtra(EXTRA_FILENAME, filename);
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            bm.sendBroadcast(broadcast);
                        }
                    } else {
                        Intent broadcast = new Intent();
                        broadcast.setAction(PLAYLIST_NOT_LOADED_ACTION);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status carried here is STALE, NOT_FOUND or ERROR_LOADING, or LOADING
                        // when the loader reported failure without throwing.
                        broadcast.putExtra(EXTRA_STATUS, status.name());
                        broadcast.putExtra(EXTRA_FILENAME, filename);
                        bm.sendBroadcast(broadcast);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist expanded = null;
                // Expansion works on whatever an earlier load or setCurrentPlaylist left here. If
                // nothing is set, it fails at once with ERROR_EXPANDING and no ID.
                Playlist playlist = currentPlaylist;
                String playlistId = null;
                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                } else {
                    playlistId = playlist.id;
                    // Each ID defaults to 0 and is later passed to getStringArray, so a caller
                    // must supply all four as valid string-array resource IDs.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);

                    boolean saveAfterExpanding = false;
                    // Only an empty filename disables saving. A null filename passes this test,
                    // and savePlaylist then reports ERROR_SAVING.
                    if (!"".equals(filename)) {
                        saveAfterExpanding = intent.getBooleanExtra(
                                Radio6136_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING,
                                false);
                    }

                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    } else {
                        Resources resources = null;
                        if (playlist != null) {
                            resources = getResources();
                        }

                        if (resources != null) {
                            // The expander receives the source playlist's ID, title and metadata,
                            // so the expanded playlist keeps the same identity.
                            playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                            if (playlistExpander != null) {
                                // Each array is taken to hold one entry per track, in the same
                                // order across all four.
                                String[] filenames = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                playlistExpander.description = playlist.description;
                                playlistExpander.author = playlist.author;
                                playlistExpander.imageUrl = playlist.imageUrl;
                                playlistExpander.category = playlist.category;

                                expanded = playlistExpander.expand(filenames, titles,
                                        descriptions, trackTypes).build();
                            }
                        }
                    }
                    // Checked after expand returns because cancel() can be called from the main
                    // thread while expansion is running.
                    if ((playlistExpander != null) && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    } else if (expanded != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the playlist as it was before expansion;
                        // currentPlaylist is replaced with the expanded one just below.
                        AudioService.onPlaylistExpanded(playlist);

                        if (expanded != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(PLAYLIST_EXPANDED_ACTION);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = expanded;
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
                            bm.sendBroadcast(broadcast);
                        }

                        // The save runs after the expanded broadcast, so listeners see EXPANDED
                        // first and then SAVED or an error.
                        if (saveAfterExpanding) {
                            savePlaylist(expanded, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Saves currentPlaylist; savePlaylist itself reports ERROR_SAVING if it is null or
                // the filename is missing.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist,
                        intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Nothing further to do here - it's handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread before the intent is queued, so a cancel takes
        // effect while the worker is still busy. stopSelf then ends the service, and IntentService
        // discards any intents still queued.
        if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (playlistLoader != null) {
                playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
            if (playlistExpander != null) {
                playlistExpander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
