/*
 * Loads, expands and saves playlists on the IntentService worker thread, one intent at a time.
 * Each outcome goes out as a local broadcast, and each status name is saved to private shared
 * preferences so other components can poll progress through the static helpers. A cancel intent is
 * caught in onStartCommand on the main thread, so it can set the volatile flag and stop the active
 * loader or expander while an earlier intent is still being handled. The last loaded or expanded
 * playlist sits in a static field: expand reads it as its source and save writes it out.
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

public class Radio32382_PlaylistManager extends IntentService {
    // Static fields/functions

    private static final String ACTION_PREFIX = "com.mivorio.dev130378.app172387.Radio32382.PlaylistManager.";
    private static final String EXTRA_PREFIX = "com.mivorio.dev130378.app172387.PlaylistManager.";
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    private static final String ERROR_BROADCAST = ACTION_PREFIX + "broadcast.ERROR";
    private static final String PLAYLIST_LOADED_BROADCAST = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String PLAYLIST_NOT_LOADED_BROADCAST = ACTION_PREFIX
            + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String PLAYLIST_EXPANDED_BROADCAST = ACTION_PREFIX
            + "broadcast.PLAYLIST_EXPANDED";
    private static final String PLAYLIST_SAVED_BROADCAST = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    /**
     * Name of the preferences file that holds the persisted status under the key "STATUS", written
     * by setStatus and read by readStatus.
     */
    private static final String SHARED_PREFS_TAG = "com.mivorio.dev130378.app172387.Radio32382.PlaylistManager";
    private static final String STATUS_EXTRA = EXTRA_PREFIX + "extra.STATUS";
    private static final String FILENAME_EXTRA = EXTRA_PREFIX + "extra.FILENAME";
    private static final String PLAYLIST_ID_EXTRA = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    private static final String MAX_AGE_EXTRA = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    private static final String FILES_RES_ID_EXTRA = EXTRA_PREFIX + "extra.FILES_RES_ID";
    private static final String TITLES_RES_ID_EXTRA = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    private static final String DESCRIPTIONS_RES_ID_EXTRA = EXTRA_PREFIX
            + "extra.DESCRIPTIONS_RES_ID";
    private static final String TRACK_TYPES_RES_ID_EXTRA = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    private static final String SAVE_AFTER_EXTRA = EXTRA_PREFIX
            + "extra.SAVE_AFTER_EXPANDING";

    /**
     * Shared by every instance of the service and by callers of the static accessors. It is
     * replaced only after a successful load or expand, before the matching broadcast is sent, so
     * receivers already see the new playlist.
     */
    static private Playlist currentPlaylist = null;

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Reads the persisted status rather than the instance field, so it works from any component
     * with a context and reflects the last value written, even when no service instance exists.
     */
    static boolean isLoadingOrExpanding(ContextWrapper cw) {
        //Return true if a load or expand operation is currently in progress
        PlaylistStatus status = readStatus(cw);
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper cw) {
        //Return true if an expand operation is currently in progress
        PlaylistStatus status = readStatus(cw);
        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper cw) {
        //Return true if a save or expand operation is currently in progress
        PlaylistStatus status = readStatus(cw);
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }

    /**
     * A max age of 0 turns off the staleness check in loadPlaylistFile, which only applies when
     * maxAge > 0, so the saved file is accepted whatever its age. A load intent without this extra
     * gets the 24-hour default instead.
     */
    static Intent createLoadIntent(Context ct, String filename) {

        Intent intent = new Intent(ACTION_LOAD, null, ct, Radio32382_PlaylistManager.class);
        intent.putExtra(FILENAME_EXTRA, filename);
        intent.putExtra(MAX_AGE_EXTRA, (long) 0);
        return intent;
    }

    /**
     * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
     * runs on the worker thread. broadcastError copies this value into its STATUS extra, so
     * setStatus must run first.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile boolean cancelled;
    /**
     * Holds either the loader of a load or the one built around a playlist for a save, which is
     * why onDestroy leaves it alone while status is SAVING.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private LocalBroadcastManager broadcastManager;

    public Radio32382_PlaylistManager() {
        super("Radio32382_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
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
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        if (status != PlaylistStatus.SAVING){ //loader will be non-null if a save is in progress, but it isn't loading the playlist
            if (loader != null) {
                if (loader.isPending() || loader.isRunning()) {
                    loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
            }
        }
        // Only an expander that is still pending or running is cancelled; a finished one is left
        // as it is.
        if (expander != null) {
            if (expander.isPending() || expander.isRunning()) {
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
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(FILENAME_EXTRA);
                // 24 × 60 × 60 × 1000 = 86,400,000 ms, used only when the intent carries no
                // max-age extra.
                long MAX_AGE_MILLISECS_DEFAULT = 24L * 60L * 60L * 1000L; //24 hours
                long maxAge = intent.getLongExtra(MAX_AGE_EXTRA, MAX_AGE_MILLISECS_DEFAULT);
                // A null or empty name ends with ERROR_LOADING and an error broadcast before any
                // loader is created.
                if ((filename == null) || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                Playlist newPlaylist;
                newPlaylist = loadPlaylistFile(filename, maxAge);
                // Any cancel signal wins over a returned playlist. That can come from the flag,
                // the loader, or an expander left in the field by an earlier expand. In that case
                // the loaded playlist is dropped and currentPlaylist is not changed.
                if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else if (newPlaylist != null) {
                    Intent newIntent;
                    if (newPlaylist != null) {
                        newIntent = new Intent();
                        newIntent.setAction(PLAYLIST_LOADED_BROADCAST);
                        newIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = newPlaylist;
                        newIntent.putExtra(FILENAME_EXTRA, filename);
                        newIntent.putExtra(PLAYLIST_ID_EXTRA, newPlaylist.id);
                        broadcastManager.sendBroadcast(newIntent);
                    }
                } else {
                    // The status sent here is whatever loadPlaylistFile left: STALE, NOT_FOUND,
                    // ERROR_LOADING, or still LOADING when the loader reported failure without
                    // throwing.
                    Intent newIntent = new Intent();
                    newIntent.setAction(PLAYLIST_NOT_LOADED_BROADCAST);
                    newIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    newIntent.putExtra(STATUS_EXTRA, status.name());
                    newIntent.putExtra(FILENAME_EXTRA, filename);
                    broadcastManager.sendBroadcast(newIntent);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion always starts from the static playlist. Without one it ends with
                // ERROR_EXPANDING and an error broadcast carrying neither file name nor id.
                Playlist sourcePlaylist = currentPlaylist;
                if (sourcePlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                Playlist targetPlaylist = null;
                final String sourcePlaylistId = sourcePlaylist.id;
                // Each of the four resource ids defaults to 0 when its extra is absent, and all
                // four are passed to getStringArray, so callers need to supply every one of them.
                int filesResId = intent.getIntExtra(FILES_RES_ID_EXTRA, 0);
                int titlesResId = intent.getIntExtra(TITLES_RES_ID_EXTRA, 0);
                int descriptionsResId = intent.getIntExtra(DESCRIPTIONS_RES_ID_EXTRA, 0);
                int trackTypesResId = intent.getIntExtra(TRACK_TYPES_RES_ID_EXTRA, 0);
                String filename = intent.getStringExtra(FILENAME_EXTRA);
                boolean saveAfterExpanding = false;
                // A null name still passes this test, because "".equals(null) is false. If
                // save-after is then requested, savePlaylistFile rejects the null name with
                // ERROR_SAVING after the expansion has already been broadcast.
                if (!"".equals(filename)) { //Only save if there is a file name to save as
                    saveAfterExpanding = intent.getBooleanExtra(SAVE_AFTER_EXTRA, false);
                }
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, sourcePlaylist.id);
                    return;
                } else {
                    if (sourcePlaylist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // The expander is seeded with the source id and title, and the
                            // remaining metadata is copied across before expand, so the built
                            // playlist keeps the source's description, genre, author and image.
                            expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.title);
                            if (expander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                expander.description = sourcePlaylist.description;
                                expander.genre = sourcePlaylist.genre;
                                expander.author = sourcePlaylist.author;
                                expander.imageUrl = sourcePlaylist.imageUrl;
                                targetPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                }
                // Checks the expander created in this call, because a cancel from onStartCommand
                // during expand marks it cancelled even if build still returned a playlist.
                if ((expander != null) && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, sourcePlaylistId);
                } else if (targetPlaylist != null) {
                    // EXPANDED is stored before AudioService is told about the source playlist. A
                    // save that follows overwrites it with SAVING and then SAVED or ERROR_SAVING.
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(sourcePlaylist);
                    Intent newIntent;
                    if (targetPlaylist != null) {
                        newIntent = new Intent();
                        newIntent.setAction(PLAYLIST_EXPANDED_BROADCAST);
                        newIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = targetPlaylist;
                        newIntent.putExtra(PLAYLIST_ID_EXTRA, targetPlaylist.id);
                        broadcastManager.sendBroadcast(newIntent);
                    }
                    if (saveAfterExpanding) {
                        savePlaylistFile(targetPlaylist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, sourcePlaylistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever the static field holds at this moment; a null playlist or file
                // name ends in ERROR_SAVING inside savePlaylistFile.
                Playlist playlist = currentPlaylist;
                String filename = intent.getStringExtra(FILENAME_EXTRA);
                savePlaylistFile(playlist, filename);
            }
        }
    }

    /**
     * Returns null on a stale file, a missing file, an IO error, a cancel or a loader failure, and
     * records the matching status before returning. The caller stores the result as current.
     * Example: maxAge 86,400,000 with a timestamp 25 hours old gives age 90,000,000 > maxAge, so
     * the status becomes STALE.
     */
    private Playlist loadPlaylistFile(String filename, long maxAge) {
        loader = new Playlist.PlaylistLoader();
        Playlist newPlaylist = null;
        if (loader != null) {
            try {
                // Taken before the load, so the file timestamp is compared with the moment loading
                // began, not with when it finished.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed()) { //loader may have been cancelled while loading
                    long age = now - loader.timestamp;
                    // A negative age means the stored timestamp is later than now, for example
                    // after the clock was moved back, and it is treated as stale like an old file.
                    if ((maxAge > 0L)&&((age < 0) || (age > maxAge))) {
                        //Either the playlist was loaded in the future (after a change to the date/time) or the load time is too long ago
                        setStatus(PlaylistStatus.STALE);
                        return null;
                    }
                    //Loaded a new playlist successfully
                    newPlaylist = loader.createPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService hears about the new playlist before onHandleIntent stores it as
                    // current and broadcasts it.
                    AudioService.onPlaylistLoaded(newPlaylist);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return newPlaylist;
    }

    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        // commit writes synchronously, so a readStatus call made right after sees the new value.
        // Blocking is acceptable because every call path runs on the worker thread.
        SharedPreferences preferences = getSharedPreferences(SHARED_PREFS_TAG,
                Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("STATUS", newStatus.name());
                editor.commit();
            }
        }
    }

    private void savePlaylistFile(Playlist playlist, String filename) {
        if ((playlist == null) || (filename == null) || ("".equals(filename))) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // The loader field is overwritten with a saver wrapped around the playlist. That is why
        // onDestroy leaves the loader alone while the status is SAVING.
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader != null) {
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent newIntent = new Intent();
                newIntent.setAction(PLAYLIST_SAVED_BROADCAST);
                newIntent.addCategory(Intent.CATEGORY_DEFAULT);
                newIntent.putExtra(FILENAME_EXTRA, filename);
                broadcastManager.sendBroadcast(newIntent);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    /**
     * The file name and playlist id extras are added only when non-null, so receivers must treat
     * both as optional. The status extra is always present.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent newIntent = new Intent();
        newIntent.setAction(ERROR_BROADCAST);
        newIntent.addCategory(Intent.CATEGORY_DEFAULT);
        newIntent.putExtra(STATUS_EXTRA, status.name());
        if (filename != null) {
            newIntent.putExtra(FILENAME_EXTRA, filename);
        }
        if (playlistId != null) {
            newIntent.putExtra(PLAYLIST_ID_EXTRA, playlistId);
        }
        broadcastManager.sendBroadcast(newIntent);
    }

    /**
     * Returns UNKNOWN when the key has never been written. valueOf throws IllegalArgumentException
     * if the stored text is not the name of a PlaylistStatus constant.
     */
    static PlaylistStatus readStatus(ContextWrapper cw) {
        PlaylistStatus newStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = cw.getSharedPreferences(SHARED_PREFS_TAG,
                Context.MODE_PRIVATE);
        if (preferences != null) {
            if (preferences.contains("STATUS")) {
                newStatus = PlaylistStatus.valueOf(preferences.getString("STATUS",
                        PlaylistStatus.UNKNOWN.name()));
            }
        }
        return newStatus;
    }

    /**
     * Returns the prefix from which every action and broadcast name in this class is built.
     */
    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }
}
