/*
 * An IntentService that loads a playlist from a local file, expands the current playlist from four
 * string-array resources, and saves a playlist back to a file, reporting each outcome as a local
 * broadcast. Request intents are run one at a time on the worker thread by onHandleIntent, while a
 * cancel request is also caught first in onStartCommand on the main thread, which sets a flag and
 * cancels any loader or expander in use. The current playlist lives in a static field shared by
 * every instance: a load or expansion replaces it and a save reads it. Each call to setStatus also
 * writes the status name to private preferences, so static helpers such as readStatus can report
 * progress from any context.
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

public class Radio6132_PlaylistManager extends IntentService {
    /**
     * Request actions handled in onHandleIntent; ACTION_CANCEL is acted on in onStartCommand
     * before it is queued.
     */
    static final String ACTION_LOAD = "com.mivorio.dev130378.app172387.Radio6132.PlaylistManager.action.LOAD";
    static final String ACTION_EXPAND = "com.mivorio.dev130378.app172387.Radio6132.PlaylistManager.action.EXPAND";
    static final String ACTION_SAVE = "com.mivorio.dev130378.app172387.Radio6132.PlaylistManager.action.SAVE";
    static final String ACTION_CANCEL = "com.mivorio.dev130378.app172387.Radio6132.PlaylistManager.action.CANCEL";

    /**
     * Result actions sent through the local broadcast manager; ERROR carries EXTRA_STATUS plus
     * whichever of the file name or playlist id the caller passes.
     */
    static final String ACTION_BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev130378.app172387.Radio6132.PlaylistManager.broadcast.PLAYLIST_LOADED";
    static final String ACTION_BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev130378.app172387.Radio6132.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    static final String ACTION_BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev130378.app172387.Radio6132.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    static final String ACTION_BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev130378.app172387.Radio6132.PlaylistManager.broadcast.PLAYLIST_SAVED";
    static final String ACTION_BROADCAST_ERROR = "com.mivorio.dev130378.app172387.Radio6132.PlaylistManager.broadcast.ERROR";

    /**
     * Extra keys shared by request intents and the result broadcasts.
     */
    static final String EXTRA_FILENAME = "com.mivorio.dev130378.app172387.PlaylistManager.extra.FILENAME";
    static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev130378.app172387.PlaylistManager.extra.MAX_AGE_MILLISECS";
    static final String EXTRA_STATUS = "com.mivorio.dev130378.app172387.PlaylistManager.extra.STATUS";
    static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev130378.app172387.PlaylistManager.extra.PLAYLIST_ID";
    static final String EXTRA_FILES_RES_ID = "com.mivorio.dev130378.app172387.PlaylistManager.extra.FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev130378.app172387.PlaylistManager.extra.TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev130378.app172387.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev130378.app172387.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev130378.app172387.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Preferences file and key holding the name of the last status set by setStatus.
     */
    private static final String PREFS_NAME = "com.mivorio.dev130378.app172387.Radio6132.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";

    private static String actionPrefix = "com.mivorio.dev130378.app172387.Radio6132.PlaylistManager.";
    /**
     * Static so the playlist survives between service instances and can be read by other classes
     * through getCurrentPlaylist.
     */
    private static Playlist currentPlaylist;

    /**
     * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
     * runs on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile boolean cancelled;
    /**
     * Holds the loader during a load and the saver during a save, since savePlaylist reuses this
     * field; onDestroy relies on the status to tell the two apart.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;

    // Local broadcast manager for use within this process
    private android.support.v4.content.LocalBroadcastManager broadcastManager;

    /**
     * Passes a max age of 0, which turns off the staleness check in loadPlaylist; without this
     * extra onHandleIntent falls back to one day.
     */
    static Intent createLoadIntent(Context context, String filename) {
        // Queue a call to loadPlaylist
        Intent intent = new Intent(Radio6132_PlaylistManager.ACTION_LOAD, null, context,
                Radio6132_PlaylistManager.class);
        intent.putExtra(Radio6132_PlaylistManager.EXTRA_FILENAME, filename);
        intent.putExtra(Radio6132_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns the playlist only when loading finishes, was not cancelled or failed, and the file
     * is fresh enough; otherwise returns null with status STALE, NOT_FOUND or ERROR_LOADING, or
     * still LOADING when the loader was cancelled or failed.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
        Playlist localPlaylist = null;

        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        // Published to the field so onStartCommand and onDestroy can mark it cancelled while load
        // runs.
        playlistLoader = loader;

        if (loader != null) {
            try {
                // Captured before loading so the age is measured from when the request started,
                // not from when reading ended.
                long currentTimeMillis = System.currentTimeMillis();

                playlistLoader.load(this, fileName);

                boolean isStopped = loader.isCancelled() || loader.hasFailed();
                if (isStopped) {
                    // Nothing more to do if loading was cancelled or failed
                    return null;
                }

                // Only use local file if not stale (a max age of 0 or less disables the check)
                long age = currentTimeMillis - loader.timestamp;
                // Example: max age 86,400,000 ms and a file timestamp 90,000,000 ms before now
                // gives an age over the limit, so the result is STALE; a timestamp in the future
                // gives a negative age and is also treated as stale.
                if (maxAgeMillis > 0L && (age < 0L || age > maxAgeMillis)) {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }

                localPlaylist = loader.createPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                // Status is set to FRESH before the audio service is told, so anything it reads
                // through readStatus already sees the final state.
                AudioService.onPlaylistLoaded(localPlaylist);
                return localPlaylist;
            } catch (FileNotFoundException x) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException x) {
                x.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return localPlaylist;
    }

    public Radio6132_PlaylistManager() {
        super("Radio6132_PlaylistManager");
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Reads the most recent PlaylistManager status that was persisted to preferences
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        // Falls back to UNKNOWN when nothing was persisted; a stored name must match a
        // PlaylistStatus constant, as valueOf throws otherwise.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences preferences = context.getSharedPreferences(PREFS_NAME,
                Context.MODE_PRIVATE);
        if (preferences != null && preferences.contains(PREF_STATUS)) {
            String s = preferences.getString(PREF_STATUS,
                    PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(s);
        }

        return status;
    }

    /**
     * These checks read the persisted status rather than the instance field, so they work from any
     * context, even when no service instance is running.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = Radio6132_PlaylistManager.readStatus(context);
        boolean isLoadingOrExpanding = (status == PlaylistStatus.LOADING
                || status == PlaylistStatus.EXPANDING);
        return isLoadingOrExpanding;
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = Radio6132_PlaylistManager.readStatus(context);
        boolean isExpanding = (status == PlaylistStatus.EXPANDING);
        return isExpanding;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = Radio6132_PlaylistManager.readStatus(context);
        boolean savingOrExpanding = (status == PlaylistStatus.SAVING
                || status == PlaylistStatus.EXPANDING);
        return savingOrExpanding;
    }

    public static String getActionPrefix() {
        return actionPrefix;
    }



    @Override
    public void onCreate() {
        super.onCreate();

        // Local broadcast manager for use within this process
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // The loader is left alone while SAVING because the field then holds the saver; the
        // expander is cancelled whenever it is running or pending.
        if (status != PlaylistStatus.SAVING) {
            if (playlistLoader != null) {
                // Cancel any loader or expander in progress
                if (playlistLoader.isRunning() || playlistLoader.isPending()) {
                    playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
            }
        }
        if (playlistExpander != null) {
            if (playlistExpander.isRunning() || playlistExpander.isPending()) {
                playlistExpander.cancel();
            }
        }

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            // Handled here because onHandleIntent runs queued intents one by one, so a cancel
            // queued behind a long load or expansion would arrive only after that work finished.
            if (ACTION_CANCEL.equals(action)) {
                // Set cancelled
                this.cancelled = true;

            	// If we're loading a local playlist then cancel that
            	if (playlistLoader != null) {
                    playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            	}

                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }

                // Immediately stop the service
                stopSelf();
            }
        }

        // The cancel intent is still passed on and queued; onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Persisted before any work so isLoadingOrExpanding reports true for the whole
                // load.
                setStatus(PlaylistStatus.LOADING);

                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to one day
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        86400000L);

                // A null or empty file name skips loading and is reported as ERROR_LOADING.
                if (fileName != null && !"".equals(fileName)) {
                    Playlist playlist = loadPlaylist(fileName, maxAgeMillis);

                    // Once set, the cancelled flag stays true for this service instance, so later
                    // loads queued on it also end as CANCELLED_LOADING.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName, null);
                    } else if ((playlistLoader != null && playlistLoader.isCancelled())
                            || (playlistExpander != null && playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            // Broadcast playlist loaded message
                            Intent messageIntent = new Intent();
                            messageIntent.setAction(ACTION_BROADCAST_PLAYLIST_LOADED);
                            messageIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Stored before the broadcast so receivers that call
                            // getCurrentPlaylist see the new playlist.
                            Radio6132_PlaylistManager.setCurrentPlaylist(playlist);
                            messageIntent.putExtra(EXTRA_FILENAME, fileName);
                            messageIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(messageIntent);
                        }
                    } else {
                        // Broadcast playlist NOT loaded message
                        Intent messageIntent = new Intent();
                        messageIntent.setAction(ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
                        messageIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status name lets receivers tell STALE, NOT_FOUND and ERROR_LOADING
                        // apart; it stays LOADING when the loader itself failed.
                        messageIntent.putExtra(EXTRA_STATUS, status.name());
                        messageIntent.putExtra(EXTRA_FILENAME, fileName);
                        broadcastManager.sendBroadcast(messageIntent);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                Playlist currentPlaylist = Radio6132_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    String currentPlaylistId = currentPlaylist.id;
                    // A missing extra yields 0, which names no resource, so getStringArray below
                    // throws for it.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String fileName = intent.getStringExtra(EXTRA_FILENAME);
                    // A null file name passes this test because "".equals(null) is false;
                    // savePlaylist then rejects it and reports ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(fileName) && intent.getBooleanExtra(
                            EXTRA_SAVE_AFTER_EXPANDING, false);
                    Playlist expandedPlaylist = null;
                    // Checked before building the expander so a cancel that arrived earlier skips
                    // the work entirely.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylist.id);
                        return;
                    } else if (currentPlaylist != null) {
                        Resources resources = this.getResources();
                        if (resources != null) {
                            playlistExpander = new Playlist.PlaylistExpander(currentPlaylist.id,
                                    currentPlaylist.title);
                            if (playlistExpander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                // Metadata is copied from the current playlist so the expanded one
                                // keeps its creation and modification times, owner and flags.
                                playlistExpander.createdAt = currentPlaylist.createdAt;
                                playlistExpander.modifiedAt = currentPlaylist.modifiedAt;
                                playlistExpander.ownerId = currentPlaylist.ownerId;
                                playlistExpander.flags = currentPlaylist.flags;

                                expandedPlaylist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // Cancellation is checked before the result, so a cancelled expansion is
                    // reported as cancelled even if it returned a playlist.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        // If expansion was cancelled then broadcast error message and return
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylistId);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(currentPlaylist);

                        if (expandedPlaylist != null) {
                            // Broadcast playlist expanded message
                            Intent messageIntent = new Intent();
                            messageIntent.setAction(ACTION_BROADCAST_PLAYLIST_EXPANDED);
                            messageIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Replaced before the broadcast so receivers read the expanded
                            // playlist.
                            Radio6132_PlaylistManager.setCurrentPlaylist(expandedPlaylist);
                            messageIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            broadcastManager.sendBroadcast(messageIntent);
                        }
                        // Saving runs after the expanded broadcast, so the status moves from
                        // EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, fileName);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, currentPlaylistId);
                    }
                } else {
                    // With no current playlist there is nothing to expand, so the error carries
                    // neither a file name nor an id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                Playlist currentPlaylist = Radio6132_PlaylistManager.getCurrentPlaylist();
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // A null playlist or file name is handled inside savePlaylist, which reports
                // ERROR_SAVING.
                savePlaylist(currentPlaylist, fileName);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand
            }
        }
    }

    /**
     * Success returns early after the SAVED broadcast; every other path, including a null
     * playlist, a null or empty name, or an IOException, falls through to ERROR_SAVING.
     */
    private void savePlaylist(Playlist playlist, String fileName) {
        if (playlist != null && fileName != null && !"".equals(fileName)) {
            this.setStatus(PlaylistStatus.SAVING);

            Playlist.PlaylistLoader saver = new Playlist.PlaylistLoader(playlist);
            // Stored in the loader field so onStartCommand can mark it cancelled; onDestroy leaves
            // it alone because the status is SAVING.
            playlistLoader = saver;

            if (saver != null) {
                try {
                    saver.save(this, fileName);
                    this.setStatus(PlaylistStatus.SAVED);

                    // Broadcast playlist saved message
                    Intent messageIntent = new Intent();
                    messageIntent.setAction(ACTION_BROADCAST_PLAYLIST_SAVED);
                    messageIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    messageIntent.putExtra(EXTRA_FILENAME, fileName);
                    broadcastManager.sendBroadcast(messageIntent);
                    return;
                } catch (IOException x) {
                    x.printStackTrace();
                }
            }
        }

        this.setStatus(PlaylistStatus.ERROR_SAVING);
        this.broadcastError(fileName, null);
    }

    /**
     * commit writes synchronously, so the persisted status is in place before the broadcast that
     * follows each call.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;

        SharedPreferences preferences = this.getSharedPreferences(PREFS_NAME,
                Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(PREF_STATUS, status.name());
                editor.commit();
            }
        }
    }

    /**
     * The broadcast reports the current status field, so callers set the status first, as every
     * call in this class does.
     */
    private void broadcastError(String fileName, String playlistId) {
        // Broadcast error message
        Intent messageIntent = new Intent();
        messageIntent.setAction(ACTION_BROADCAST_ERROR);
        messageIntent.addCategory(Intent.CATEGORY_DEFAULT);
        messageIntent.putExtra(EXTRA_STATUS, status.name());
        if (fileName != null) {
            messageIntent.putExtra(EXTRA_FILENAME, fileName);
        }
        if (playlistId != null) {
            messageIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(messageIntent);
    }
}
