/*
 * Runs playlist load, expand and save requests one at a time on a background worker thread, chosen
 * by the intent action, and reports each outcome to in-app broadcast receivers. Each step records
 * a PlaylistStatus both in a volatile field and in private shared preferences, so other components
 * can check progress through readStatus and the isExpanding-style helpers without binding to the
 * service. Loading stores its result in the static currentPlaylist, expanding replaces it with the
 * expanded copy, and saving writes whichever playlist is current, so expand and save requests end
 * in an error status until a load has set that field. A cancel intent is acted on in
 * onStartCommand rather than waiting in the queue: it flags the service, the running loader and
 * the expander, then stops the service.
 */
package com.mivorio.dev130378.app172387;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Radio6124_PlaylistManager extends IntentService {
    /**
     * Action strings select the branch taken in onHandleIntent; CANCEL is also checked in
     * onStartCommand, before the request reaches the worker queue.
     */
    private static final String ACTION_LOAD = "com.mivorio.dev130378.app172387.Radio6124.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.mivorio.dev130378.app172387.Radio6124.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.mivorio.dev130378.app172387.Radio6124.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.mivorio.dev130378.app172387.Radio6124.PlaylistManager.action.CANCEL";
    /**
     * Name of the private preference file that holds the single STATUS key, written by setStatus
     * and read back by readStatus.
     */
    private static final String PREFERENCES_NAME = "com.mivorio.dev130378.app172387.Radio6124.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";
    /**
     * When a load intent lacks this extra, onHandleIntent falls back to DEFAULT_MAX_AGE_MILLISECS,
     * one day; createLoadIntent instead passes 0, which turns the staleness check off.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev130378.app172387.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev130378.app172387.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILENAME = "com.mivorio.dev130378.app172387.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_STATUS = "com.mivorio.dev130378.app172387.PlaylistManager.extra.STATUS";
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev130378.app172387.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev130378.app172387.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev130378.app172387.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev130378.app172387.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev130378.app172387.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * All broadcasts go through LocalBroadcastManager, so only receivers registered inside this
     * app process get them.
     */
    private static final String BROADCAST_ERROR = "com.mivorio.dev130378.app172387.Radio6124.PlaylistManager.broadcast.ERROR";
    private static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev130378.app172387.Radio6124.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev130378.app172387.Radio6124.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev130378.app172387.Radio6124.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev130378.app172387.Radio6124.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final long DEFAULT_MAX_AGE_MILLISECS = DateUtils.DAY_IN_MILLIS;

    /**
     * These fields are written on the worker thread in onHandleIntent and read or changed from
     * onStartCommand and onDestroy on the main thread; volatile makes each write visible across
     * those threads.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private volatile boolean cancelled;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager broadcastManager;
    /**
     * Static, so the loaded playlist outlives each service instance and is seen by the static
     * accessors used by other components.
     */
    private static Playlist currentPlaylist;


    /**
     * A max age of 0 makes loadPlaylist accept the file whatever its timestamp.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio6124_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Loads the playlist of tracks from a file.
     *
     * @param filename   the playlist file
     * @param maxAge     number of milliseconds after which the file is considered stale.  If the file
     *                   is older than maxAge (or its age is negative), it is considered stale.  A value
     *                   of 0 means the file is always considered fresh.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before loading, so the time spent reading the file does not
                // add to the computed age.
                long currentTime = System.currentTimeMillis();
                loader.load(this, filename);
                // A failed or cancelled load sets no status here and returns null; onHandleIntent
                // then decides how to report it from the loader and cancel flags.
                if ((!loader.hasFailed()) && (!loader.isCancelled())) {
                    // Example: with maxAge 86,400,000 (one day) and a file stamped 30 hours ago,
                    // age is 108,000,000, which exceeds maxAge, so the status becomes STALE and
                    // null is returned; a negative age, a timestamp in the future, is treated as
                    // stale too.
                    long age = currentTime - loader.timestamp;
                    if ((maxAge > 0) && ((age < 0) || (age > maxAge))) {
                        // If the file is older than maxAge, than it is considered STALE.
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        /*
                         * Build a Playlist instance out of the loader.
                         */
                        playlist = loader.createPlaylist(this);
                        // FRESH is stored before AudioService is told, so anything it does in
                        // response already reads the new status.
                        setStatus(PlaylistStatus.FRESH);

                        // Notify the AudioService that the playlist has been loaded.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException is caught before IOException because it is a subclass;
                // NOT_FOUND lets receivers tell a missing file from a read error, and it reaches
                // them in the PLAYLIST_NOT_LOADED broadcast.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Returns UNKNOWN when no status has been stored yet; valueOf throws IllegalArgumentException
     * if the stored string is not a PlaylistStatus constant name.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if ((prefs != null) && (prefs.contains(PREF_STATUS))) {
            String statusName = prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(statusName);
        }
        return status;
    }

    /**
     * Differs from PREFERENCES_NAME by the trailing dot, so it is not the name of the status
     * preference file itself.
     */
    public static String getPreferencesName() {
        return PREFERENCES_NAME + ".";
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist, a null or empty filename and an IOException all end in ERROR_SAVING plus an
     * error broadcast; only a completed save sets SAVED and sends PLAYLIST_SAVED with the
     * filename.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        boolean success = false;

        if ((playlist != null) && (filename != null) && (!"".equals(filename))) {
            setStatus(PlaylistStatus.SAVING);

            // Replacing the loader field lets onDestroy see this loader, but onDestroy leaves it
            // alone while the status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);

                    // Broadcast that the playlist has been saved.
                    Intent intent = new Intent();
                    intent.setAction(BROADCAST_PLAYLIST_SAVED);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(intent);

                    success = true;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        if (!success) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            // The error broadcast carries ERROR_SAVING because setStatus ran just before it.
            broadcastError(filename, null);
        }
    }

    /**
     * commit writes synchronously, so once this returns, a readStatus from another component sees
     * the new value; every caller runs on the worker thread, so the blocking write stays off the
     * main thread.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;

        SharedPreferences prefs = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_STATUS, status.name());
                editor.commit();
            }
        }
    }

    /**
     * The STATUS extra is whatever setStatus last stored, so callers set the status first;
     * filename and playlist id are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        // Broadcast an error.
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Reads the persisted status rather than the field, so it works from any component without a
     * service instance and reports the last status written.
     */
    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }






    /**
     * The name is given to IntentService for its worker thread.
     */
    public Radio6124_PlaylistManager() {
        super("Radio6124_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // onCreate runs before any intent is handled, so broadcastManager is set by the time
        // onHandleIntent sends anything.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * An ongoing save is not cancelled, so the file write can finish; loads and expansions still
     * running or pending are cancelled.
     */
    @Override
    public void onDestroy() {
        if (status != PlaylistStatus.SAVING) {
            if ((loader != null) && (loader.isRunning() || loader.isPending())) {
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
                // LOADING is stored first so isLoadingOrExpanding reports true for the whole load.
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);

                boolean success = false;

                if ((filename != null) && (!"".equals(filename))) {
                    Playlist playlist = loadPlaylist(filename, maxAge);

                    // Cancellation is tested before the result, so a cancelled request is reported
                    // as CANCELLED_LOADING even if a playlist came back.
                    if (cancelled || (loader != null && loader.hasFailed()) || (expander != null && expander.isCancelled())) {
                        /*
                         * Return with a CANCELLED_LOADING status if one of the following:
                         * 1. cancel() flag was set on this Service.
                         * 2. The loader set its flag to indicate it had failed.
                         * 3. The expander set its flag to indicate it was cancelled.
                         */
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return;
                    } else if (playlist != null) {
                        /*
                         * A playlist successfully loaded and parsed.
                         * Broadcast that the playlist has been loaded.
                         */
                        if (playlist != null) {
                            // Broadcast that the playlist has been loaded.
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // currentPlaylist is set before the broadcast so a receiver calling
                            // getCurrentPlaylist gets the new playlist.
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                        return;
                    } else {
                        /*
                         * The playlist was not loaded.
                         * Broadcast that the playlist has not been loaded.
                         */
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status tells receivers why nothing loaded, for example STALE,
                        // NOT_FOUND or ERROR_LOADING set inside loadPlaylist.
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(broadcastIntent);
                        return;
                    }
                }
                // Reached only when the filename is null or empty, because every branch above
                // returns.
                if (!success) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Copied into a local so a setCurrentPlaylist call from another thread cannot
                // change the source during expansion.
                Playlist source = currentPlaylist;
                if (source != null) {
                    String playlistId = source.id;

                    // Each resource id defaults to 0 when the extra is absent; getStringArray with
                    // an id that does not exist throws Resources.NotFoundException, which is not
                    // caught here.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty filename turns saving off; a null filename keeps the extra's value
                    // and is then rejected inside savePlaylist.
                    final boolean saveAfterExpanding = ("".equals(filename) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

                    Playlist playlist = null;
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, source.id);
                        return;
                    } else if (source != null) {
                        // Expand the playlist.
                        Resources res = getResources();
                        if (res != null) {
                            String[] files = null;
                            String[] titles = null;
                            String[] descriptions = null;
                            String[] trackTypes = null;
                            // The expander starts from the source id and title, and the remaining
                            // metadata is copied onto it so the built playlist keeps the source's
                            // subtitle, description, genre and flags.
                            expander = new Playlist.PlaylistExpander(source.id, source.title);
                            if (expander != null) {
                                files = res.getStringArray(filesResId);
                                titles = res.getStringArray(titlesResId);
                                descriptions = res.getStringArray(descriptionsResId);
                                trackTypes = res.getStringArray(trackTypesResId);

                                expander.subtitle = source.subtitle;
                                expander.description = source.description;
                                expander.genre = source.genre;
                                expander.flags = source.flags;
                                playlist = expander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // A cancel during expansion takes priority over a built playlist, as in the
                    // load branch.
                    if ((expander != null) && (expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);

                        // Notify the AudioService that the playlist has been expanded.
                        AudioService.onPlaylistExpanded(source);

                        if (playlist != null) {
                            // Broadcast that the playlist has been expanded.
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Set before broadcasting so receivers see the expanded playlist
                            // through getCurrentPlaylist.
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }

                        if (saveAfterExpanding) {
                            /*
                             * Now that the playlist has been expanded,
                             * save the changes to disk. (n.b., doing it all on a Background Thread.)
                             */
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        /*
                         * A playlist did not expand correctly.
                         */
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // No playlist has been loaded, so there is nothing to expand and no playlist
                    // id to report.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Saves whatever currentPlaylist holds; savePlaylist reports an error when it is
                // null.
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                /*
                 * Nothing to do here; cancelling is handled in onStartCommand.
                 */
            }
        }
    }

    /**
     * Runs on the main thread as each start request arrives, so a cancel can reach a loader or
     * expander that the worker thread is still running.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // stopSelf leads to onDestroy; a later start creates a new instance whose
                // cancelled flag starts out false again.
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
        // The superclass call still queues the cancel intent, and onHandleIntent does nothing with
        // it.
        return super.onStartCommand(intent, flags, startId);
    }
}
