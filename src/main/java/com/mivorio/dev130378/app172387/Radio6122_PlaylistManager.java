/*
 * Runs playlist jobs one at a time on the IntentService worker thread: loading a playlist file,
 * expanding the current playlist from string-array resources, and saving a playlist to a file.
 * Each job records a PlaylistStatus, both in a field and in private SharedPreferences, and ends
 * with a local broadcast. A successful load or expand replaces the static currentPlaylist, which
 * later expand and save jobs read. A CANCEL intent is handled in onStartCommand on the main
 * thread. It sets a volatile flag and cancels the active loader or expander, and the worker checks
 * these after its load or expand returns. broadcaster is set in onCreate, which runs before any
 * intent is handled.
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
 * loader, expander, cancelled and status are volatile because onStartCommand and onDestroy touch
 * them from the main thread while the worker thread uses them.
 */
public class Radio6122_PlaylistManager extends IntentService {

    // Playlist actions
    private static final String ACTION_LOAD = "com.mivorio.dev130378.app172387.Radio6122.PlaylistManager.action.LOAD";
    /**
     * Handled in onStartCommand rather than on the worker, so it can interrupt an intent that is
     * still running.
     */
    private static final String ACTION_CANCEL = "com.mivorio.dev130378.app172387.Radio6122.PlaylistManager.action.CANCEL";
    private static final String ACTION_EXPAND = "com.mivorio.dev130378.app172387.Radio6122.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.mivorio.dev130378.app172387.Radio6122.PlaylistManager.action.SAVE";

    // Extra data for use by playlist actions
    private static final String EXTRA_FILENAME = "com.mivorio.dev130378.app172387.PlaylistManager.extra.FILENAME";
  /**
   * Carries the PlaylistStatus name at the time of sending, in ERROR and PLAYLIST_NOT_LOADED
   * broadcasts.
   */
  private static final String EXTRA_STATUS = "com.mivorio.dev130378.app172387.PlaylistManager.extra.STATUS";
  private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev130378.app172387.PlaylistManager.extra.PLAYLIST_ID";
  /**
   * Resource IDs of the string arrays read during expand; a missing extra reads as 0.
   */
  private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev130378.app172387.PlaylistManager.extra.FILES_RES_ID";
  private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev130378.app172387.PlaylistManager.extra.TITLES_RES_ID";
  private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev130378.app172387.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev130378.app172387.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * Takes effect only when the filename extra is not the empty string.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev130378.app172387.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
  /**
   * Age limit for a loaded file in milliseconds; zero or less accepts a file of any age.
   */
  private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev130378.app172387.PlaylistManager.extra.MAX_AGE_MILLISECS";

    // Broadcast actions
    private static final String PLAYLIST_LOADED = "com.mivorio.dev130378.app172387.Radio6122.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String PLAYLIST_NOT_LOADED = "com.mivorio.dev130378.app172387.Radio6122.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String PLAYLIST_EXPANDED = "com.mivorio.dev130378.app172387.Radio6122.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String PLAYLIST_SAVED = "com.mivorio.dev130378.app172387.Radio6122.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String ERROR = "com.mivorio.dev130378.app172387.Radio6122.PlaylistManager.broadcast.ERROR";

    /**
     * Static so it outlives each service instance between intents; set only after a successful
     * load or expand, and read by expand and save.
     */
    private static Playlist currentPlaylist = null;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set only by a CANCEL intent and never cleared in this class.
     */
    private volatile boolean cancelled;
    private android.support.v4.content.LocalBroadcastManager broadcaster;
    /**
     * In-memory copy of the last value passed to setStatus; broadcasts read this, while other
     * components read the persisted copy through readStatus.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

  static private final String PLAYLIST_MANAGER_PREFS_NAME = "com.mivorio.dev130378.app172387.Radio6122.PlaylistManager";
  static private final String PREFS_KEY_STATUS = "STATUS";

  /**
   * Because the max age is always zero here, the one-day default in onHandleIntent applies only to
   * load intents that omit the extra.
   */
  static Intent createLoadIntent(Context context, String filename) {
    final Intent intent = new Intent(ACTION_LOAD, null, context, Radio6122_PlaylistManager.class);
    intent.putExtra(EXTRA_FILENAME, filename);
      // A max age of zero disables the staleness check.
      final long maxAgeMillisecs = 0L;
    intent.putExtra(EXTRA_MAX_AGE_MILLISECS, maxAgeMillisecs);
      return intent;
    }

    /**
     * Returns a playlist only when loading finished without cancellation or failure and within the
     * age limit. Otherwise it returns null with status set to STALE, NOT_FOUND or ERROR_LOADING,
     * or left at the caller's LOADING on cancel or failure.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs) {
        Playlist playlist = null;
        // Kept in the field, not a local, so onStartCommand and onDestroy can cancel it mid-load.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Captured before loading, so the age is measured from the start of the request.
                long startTimeMillisecs = System.currentTimeMillis();
                loader.load(this, filename);
        if (!loader.isCancelled()) {
          if (!loader.hasFailed()) {
                    // Example: start 10,000 and timestamp 4,000 give an age of 6,000, which is
                    // STALE under a limit of 5,000 and accepted under 0. A negative age fails
                    // whenever a limit is set.
                    long ageMillisecs = startTimeMillisecs - loader.timestamp;
          if (maxAgeMillisecs <= 0L || (ageMillisecs >= 0L && ageMillisecs <= maxAgeMillisecs)) {
            playlist = loader.createPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            // AudioService is told before onHandleIntent updates currentPlaylist and broadcasts
            // PLAYLIST_LOADED.
            AudioService.onPlaylistLoaded(playlist);
          } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
        }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
          e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

  /**
   * Lets other components check progress without binding to the service; returns UNKNOWN when no
   * status has been stored yet.
   */
  static PlaylistStatus readStatus(final ContextWrapper context) {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    SharedPreferences prefs = context.getSharedPreferences(PLAYLIST_MANAGER_PREFS_NAME, Context.MODE_PRIVATE);
    if (prefs != null && prefs.contains(PREFS_KEY_STATUS)) {
      status = PlaylistStatus.valueOf(prefs.getString(PREFS_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
    }
    return status;
  }

  /**
   * Matches the start of every action and broadcast name in this class, but not the extra keys.
   */
  static public String getActionPrefix() {
    return "com.mivorio.dev130378.app172387.Radio6122.PlaylistManager.";
  }

  static void setCurrentPlaylist(Playlist playlist) {
    currentPlaylist = playlist;
  }

  /**
   * A null playlist or a null or empty filename fails at once with ERROR_SAVING. Otherwise status
   * goes SAVING then SAVED with a PLAYLIST_SAVED broadcast, and an IOException falls through to
   * ERROR_SAVING.
   */
  private void savePlaylist(final Playlist playlist, final String filename) {
    if (playlist == null || filename == null || "".equals(filename)) {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
    } else {
      setStatus(PlaylistStatus.SAVING);
            // Reassigning the field lets onDestroy see this loader, and the SAVING status keeps
            // onDestroy from cancelling it.
            loader = new Playlist.PlaylistLoader(playlist);
      if (loader != null) {
        try {
                    loader.save(this, filename);
          setStatus(PlaylistStatus.SAVED);

          final Intent intent = new Intent();
                    intent.setAction(PLAYLIST_SAVED);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra(EXTRA_FILENAME, filename);
                    broadcaster.sendBroadcast(intent);
                    // Returning skips the error path below, which is reached only after an
                    // IOException.
                    return;
        } catch (IOException e) {
          e.printStackTrace();
        }
      } else {
        return;
      }
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
    }
  }

  /**
   * commit writes synchronously on the calling thread, so the stored value matches the field
   * before the next step runs.
   */
  private void setStatus(PlaylistStatus status) {
    this.status = status;
    SharedPreferences prefs = getSharedPreferences(PLAYLIST_MANAGER_PREFS_NAME, MODE_PRIVATE);
    if (prefs != null) {
      SharedPreferences.Editor edit = prefs.edit();
      if (edit != null) {
        edit.putString(PREFS_KEY_STATUS, status.name());
        edit.commit();
      }
    }
  }

  /**
   * Includes the current status so receivers can tell failures apart; filename and playlist ID are
   * added only when non-null.
   */
  private void broadcastError(String filename, String playlistId) {
        final Intent intent = new Intent();
        intent.setAction(ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
          intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
          intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(intent);
    }

  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }

  static boolean isExpanding(ContextWrapper context) {
    return readStatus(context) == PlaylistStatus.EXPANDING;
    }

  /**
   * These helpers see only the persisted status, which stays in preferences after the service
   * stops.
   */
  static boolean isLoadingOrExpanding(ContextWrapper context) {
    PlaylistStatus status = readStatus(context);
    return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
  }

  static boolean isSavingOrExpanding(ContextWrapper context) {
    PlaylistStatus status = readStatus(context);
    return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
  }

    /**
     * The name labels the worker thread that IntentService creates.
     */
    public Radio6122_PlaylistManager() {
        super("Radio6122_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Every broadcast from onHandleIntent goes through this instance.
        broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
  }

  @Override
    public void onDestroy() {
    // A save in progress is left to finish; otherwise a pending or running loader is marked
    // CANCELLED. A pending or running expander is cancelled in every case.
    if (status != PlaylistStatus.SAVING) {
      if (loader != null && (loader.isPending() || loader.isRunning())) {
        loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
        }
    if (expander != null && (expander.isPending() || expander.isRunning())) {
      expander.cancel();
    }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        // Each branch sets a status first, so readStatus reflects the work in progress, and ends
        // with a broadcast.
        if (intent != null) {
          final String action = intent.getAction();
          if (ACTION_LOAD.equals(action)) {
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // The default is 1000 × 60 × 60 × 24 = 86,400,000 ms, one day, used only when the
            // extra is absent.
            long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000L * 60L * 60L * 24L * 1L);
      setStatus(PlaylistStatus.LOADING);
            Playlist loadedPlaylist = null;
            if (filename != null && !"".equals(filename)) {
                loadedPlaylist = loadPlaylist(filename, maxAgeMillisecs);
              // Checked after the load returns, because CANCEL can arrive on the main thread while
              // the worker is inside loadPlaylist; any of the three signals counts.
              if (cancelled
                  || (loader != null && loader.isCancelled())
                  || (expander != null && expander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                    } else {
                              // A null result covers stale, missing, errored and failed loads;
                              // PLAYLIST_NOT_LOADED carries the status so receivers can tell
                              // which.
                              if (loadedPlaylist != null) {
                    if (loadedPlaylist != null) {
                                    final Intent localIntent = new Intent();
                                    localIntent.setAction(PLAYLIST_LOADED);
                                    localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // currentPlaylist is replaced only on success, so an unsuccessful
                                // load keeps the previous playlist.
                                setCurrentPlaylist(loadedPlaylist);
                                    localIntent.putExtra(EXTRA_FILENAME, filename);
                    localIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
                                    broadcaster.sendBroadcast(localIntent);
                                }
                              } else {
                                  final Intent localIntent = new Intent();
                                  localIntent.setAction(PLAYLIST_NOT_LOADED);
                                  localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                localIntent.putExtra(EXTRA_STATUS, status.name());
                                  localIntent.putExtra(EXTRA_FILENAME, filename);
                                  broadcaster.sendBroadcast(localIntent);
                            }
                        }
            } else {
              setStatus(PlaylistStatus.ERROR_LOADING);
              broadcastError(filename, null);
          }
          } else if (ACTION_EXPAND.equals(action)) {
            // With no current playlist, expand fails at once with ERROR_EXPANDING and no playlist
            // ID.
            setStatus(PlaylistStatus.EXPANDING);
            final Playlist sourcePlaylist = getCurrentPlaylist();
            if (sourcePlaylist != null) {
                final String playlistId = sourcePlaylist.id;
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A null filename is not equal to "", so it can still enable saving; savePlaylist
                // then rejects it with ERROR_SAVING.
                final boolean savePlaylist = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
                Playlist playlist;
                // A cancel that arrived before this point ends the job without reading resources.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, sourcePlaylist.id);
                    playlist = null;
                    return;
                } else if (sourcePlaylist != null) {
                  final Resources resources = getResources();
                  if (resources != null) {
                      // Stored in the field so a CANCEL can reach it during expand.
                      expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.title);
                      if (expander != null) {
                        // Carry the source playlist's settings over to the expanded one.
                        expander.shuffle = sourcePlaylist.shuffle;
                        expander.repeat = sourcePlaylist.repeat;
                        expander.currentIndex = sourcePlaylist.currentIndex;
                        expander.currentPosition = sourcePlaylist.currentPosition;
                        // A resource ID of 0 from a missing extra makes getStringArray throw
                        // Resources.NotFoundException.
                        playlist = expander.expand(
                            resources.getStringArray(filesResId),
                            resources.getStringArray(titlesResId),
                            resources.getStringArray(descriptionsResId),
                            resources.getStringArray(trackTypesResId))
                            .build();
                      } else {
                        playlist = null;
                      }
                    } else {
                      playlist = null;
                    }
                } else {
                    playlist = null;
                }
                // Cancellation is checked before the result, so a playlist built despite a late
                // cancel is discarded.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else if (playlist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService receives the source playlist, and does so before
                    // currentPlaylist is replaced with the expanded one.
                    AudioService.onPlaylistExpanded(sourcePlaylist);
                      if (playlist != null) {
                          final Intent localIntent = new Intent();
                          localIntent.setAction(PLAYLIST_EXPANDED);
                          localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        setCurrentPlaylist(playlist);
                  localIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                          broadcaster.sendBroadcast(localIntent);
                      }
                    // The save runs after the EXPANDED broadcast, so the final status becomes
                    // SAVED or ERROR_SAVING.
                    if (savePlaylist) {
                        savePlaylist(playlist, filename);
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
                // Saves whatever currentPlaylist holds; with none, savePlaylist reports
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(getCurrentPlaylist(), filename);
          } else if (ACTION_CANCEL.equals(action)) {
              // By this point, cancelled should have been set true in onStartCommand.
          }
        }
    }

  /**
   * Runs on the main thread when each intent arrives, so CANCEL takes effect while the worker is
   * busy. The CANCEL intent is still passed on and queued, and onHandleIntent does nothing with
   * it.
   */
  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    if (intent != null) {
      final String action = intent.getAction();
      if (ACTION_CANCEL.equals(action)) {
        cancelled = true;
        if (loader != null) {
          // Setting the state field is how this class cancels a loader, matching onDestroy.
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
}
