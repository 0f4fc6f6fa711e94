/*
 * Runs playlist load, expand, save and cancel requests as a background IntentService, which
 * handles queued intents one at a time on a worker thread. The working playlist is held in a
 * static field, so it outlives each service instance and is shared with callers through
 * getCurrentPlaylist and setCurrentPlaylist. Each status change is written to SharedPreferences,
 * so the static is... helpers can check progress from any context. Every outcome is reported
 * through local broadcasts. Expanding needs an earlier successful load, and saving with
 * ACTION_SAVE writes whatever playlist is current.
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

public class Radio6126_PlaylistManager extends IntentService {

  /**
   * Every ACTION_ and BROADCAST_ constant begins with the string returned by getActionPrefix.
   */
  public static final String ACTION_LOAD
      = "com.mivorio.dev130378.app172387.Radio6126.PlaylistManager.action.LOAD";
  public static final String ACTION_EXPAND
      = "com.mivorio.dev130378.app172387.Radio6126.PlaylistManager.action.EXPAND";
  public static final String ACTION_SAVE
      = "com.mivorio.dev130378.app172387.Radio6126.PlaylistManager.action.SAVE";
  public static final String ACTION_CANCEL
      = "com.mivorio.dev130378.app172387.Radio6126.PlaylistManager.action.CANCEL";
  /**
   * Extra keys use a different prefix from the actions: it has no Radio6126 segment.
   */
  public static final String EXTRA_FILENAME
      = "com.mivorio.dev130378.app172387.PlaylistManager.extra.FILENAME";
  public static final String EXTRA_PLAYLIST_ID
      = "com.mivorio.dev130378.app172387.PlaylistManager.extra.PLAYLIST_ID";
  public static final String EXTRA_FILES_RES_ID
      = "com.mivorio.dev130378.app172387.PlaylistManager.extra.FILES_RES_ID";
  public static final String EXTRA_TITLES_RES_ID
      = "com.mivorio.dev130378.app172387.PlaylistManager.extra.TITLES_RES_ID";
  public static final String EXTRA_DESCRIPTIONS_RES_ID
      = "com.mivorio.dev130378.app172387.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
  public static final String EXTRA_TRACK_TYPES_RES_ID
      = "com.mivorio.dev130378.app172387.PlaylistManager.extra.TRACK_TYPES_RES_ID";
  public static final String EXTRA_SAVE_AFTER_EXPANDING
      = "com.mivorio.dev130378.app172387.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
  public static final String EXTRA_MAX_AGE_MILLISECS
      = "com.mivorio.dev130378.app172387.PlaylistManager.extra.MAX_AGE_MILLISECS";
  public static final String EXTRA_STATUS
      = "com.mivorio.dev130378.app172387.PlaylistManager.extra.STATUS";

  /**
   * These are sent through LocalBroadcastManager, so only receivers in this process get them.
   */
  public static final String BROADCAST_PLAYLIST_LOADED
      = "com.mivorio.dev130378.app172387.Radio6126.PlaylistManager.broadcast.PLAYLIST_LOADED";
  public static final String BROADCAST_PLAYLIST_NOT_LOADED
      = "com.mivorio.dev130378.app172387.Radio6126.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
  public static final String BROADCAST_PLAYLIST_EXPANDED
      = "com.mivorio.dev130378.app172387.Radio6126.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
  public static final String BROADCAST_PLAYLIST_SAVED
      = "com.mivorio.dev130378.app172387.Radio6126.PlaylistManager.broadcast.PLAYLIST_SAVED";
  public static final String BROADCAST_ERROR
      = "com.mivorio.dev130378.app172387.Radio6126.PlaylistManager.broadcast.ERROR";

  /**
   * These are volatile because the worker thread assigns them while onStartCommand and onDestroy
   * read them on the main thread.
   */
  private volatile Playlist.PlaylistLoader playlistLoader;
  private volatile Playlist.PlaylistExpander playlistExpander;

  /**
   * This is static so a loaded playlist survives when the IntentService stops after its queue
   * empties; EXPAND and SAVE read it on later requests.
   */
  private static Playlist currentPlaylist;
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  /**
   * This is only ever set to true, in onStartCommand, so once cancelled it stays true for the rest
   * of this instance's life.
   */
  private volatile boolean cancelled;
  /**
   * This is set in onCreate, which runs before any intent is handled, so every broadcast path can
   * use it.
   */
  private LocalBroadcastManager localBroadcastManager;

  public Radio6126_PlaylistManager() {
    super("Radio6126_PlaylistManager");
  }

  /**
   * A max age of 0 switches off the staleness check in loadPlaylist, so a file of any age is
   * accepted.
   */
  static Intent createLoadIntent(Context context, String filename) {
    Intent intent = new Intent(ACTION_LOAD, null, context,
        Radio6126_PlaylistManager.class);
    intent.putExtra(EXTRA_FILENAME, filename);
    intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);
    return intent;
  }

  /**
   * Returns a playlist only on the fresh path. Cancellation, failure, staleness, a missing file or
   * an I/O error all return null, with the cause left in status.
   */
  private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
    Playlist playlist = null;
    playlistLoader = new Playlist.PlaylistLoader();
    if (playlistLoader != null) {
      try {
        // The time is taken before load, so age is measured from when the request started, not
        // from when reading finished.
        long currentTime = System.currentTimeMillis();
        playlistLoader.load(this, filename);
        // No status is set here, so it stays LOADING; onHandleIntent then reports either a
        // cancellation or PLAYLIST_NOT_LOADED carrying LOADING.
        if (playlistLoader.isCancelled() || playlistLoader.hasFailed()
        ) {
          // Loading stopped before the playlist was read
          return playlist;
        }
        long playlistAge = currentTime - playlistLoader.timestamp;
        // Example: with max 1000 and a timestamp 500 ms before currentTime, the age is 500 and the
        // playlist is fresh. A timestamp later than currentTime gives a negative age and counts as
        // stale.
        if (maxAgeMillisecs > 0 &&
            (playlistAge < 0 || playlistAge > maxAgeMillisecs)) {
          setStatus(PlaylistStatus.STALE);
          playlist = null;
        } else {
          playlist = playlistLoader.createPlaylist(this);
          setStatus(PlaylistStatus.FRESH);
          // AudioService is told before onHandleIntent stores the playlist in currentPlaylist and
          // broadcasts.
          AudioService.onPlaylistLoaded(playlist);
        }
      } catch (FileNotFoundException e) {
        // FileNotFoundException is a subclass of IOException, so it must be caught first to get
        // the distinct NOT_FOUND status.
        setStatus(PlaylistStatus.NOT_FOUND);
      } catch (IOException e) {
        e.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    return playlist;
  }

  /**
   * Reads the same preferences file and key that setStatus writes, so any component can see the
   * service's last status. It returns UNKNOWN if nothing was ever stored.
   */
  static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    SharedPreferences settings =
        contextWrapper.getSharedPreferences(
            "com.mivorio.dev130378.app172387.Radio6126.PlaylistManager", Context.MODE_PRIVATE);
    if (settings != null && settings.contains("STATUS")) {
      status = PlaylistStatus.valueOf(
          settings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    }
    return status;
  }

  /**
   * Receivers can match on this prefix to pick up all actions and broadcasts at once, but not
   * extras.
   */
  public static String getActionPrefix() {
    return "com.mivorio.dev130378.app172387.Radio6126.PlaylistManager.";
  }

  static void setCurrentPlaylist(Playlist checkingPlaylist) {
    currentPlaylist = checkingPlaylist;
  }

  /**
   * A null playlist or a null or empty filename skips the save and goes straight to ERROR_SAVING
   * with an error broadcast. Success returns early after the SAVED broadcast.
   */
  private void savePlaylist(Playlist playlist, String filename) {

    if (playlist != null && filename != null && !"".equals(filename)) {
      setStatus(PlaylistStatus.SAVING);

      playlistLoader = new Playlist.PlaylistLoader(playlist);
      if (playlistLoader != null) {
        try {
          playlistLoader.save(this, filename);
          setStatus(PlaylistStatus.SAVED);
          Intent broadcastIntent = new Intent();
          broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
          broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
          broadcastIntent.putExtra(EXTRA_FILENAME, filename);
          localBroadcastManager.sendBroadcast(broadcastIntent);
          return;
        } catch (IOException e) {
          e.printStackTrace();
        }
        // fall through broadcasting error
      }
    }
    // This is reached both by rejected input and by an IOException from save.
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(filename, null);
  }

  /**
   * commit() writes synchronously, so a readStatus call made right after this returns already sees
   * the new value.
   */
  private void setStatus(PlaylistStatus status) {
    this.status = status;

    SharedPreferences settings =
        getSharedPreferences(
            "com.mivorio.dev130378.app172387.Radio6126.PlaylistManager", Context.MODE_PRIVATE);
    if (settings != null) {
      SharedPreferences.Editor editor = settings.edit();
      if (editor != null) {
        editor.putString("STATUS", status.name());
        editor.commit();
      }
    }
  }

  /**
   * The status extra is read from the field, so callers must call setStatus before this to report
   * the right cause.
   */
  private void broadcastError(String filename, String playlistId) {
    // Broadcast error to any registered receivers
    Intent broadcastIntent = new Intent();
    broadcastIntent.setAction(Radio6126_PlaylistManager.BROADCAST_ERROR);
    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    broadcastIntent.putExtra(
        Radio6126_PlaylistManager.EXTRA_STATUS, status.name());
    if (filename != null)
      broadcastIntent.putExtra(
          Radio6126_PlaylistManager.EXTRA_FILENAME, filename);
    if (playlistId != null)
      broadcastIntent.putExtra(
          Radio6126_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
    localBroadcastManager.sendBroadcast(broadcastIntent);
  }

  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }

  /**
   * These helpers read only the persisted status, not the in-memory field, so they work without a
   * reference to the service.
   */
  static boolean isExpanding(ContextWrapper contextWrapper) {
    PlaylistStatus status = readStatus(contextWrapper);
    return status == PlaylistStatus.EXPANDING;
  }

  static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
    PlaylistStatus status = readStatus(contextWrapper);
    return status == PlaylistStatus.LOADING ||
        status == PlaylistStatus.EXPANDING;
  }

  static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
    PlaylistStatus status = readStatus(contextWrapper);
    return status == PlaylistStatus.SAVING ||
        status == PlaylistStatus.EXPANDING;
  }

  @Override
  public void onCreate() {
    super.onCreate();
    localBroadcastManager = LocalBroadcastManager.getInstance(this);
  }

  /**
   * While status is SAVING the loader is not marked cancelled, so a save in progress is left
   * alone. The expander is cancelled in every state.
   */
  @Override
  public void onDestroy() {
    if (status != PlaylistStatus.SAVING) {
      if (playlistLoader != null && (playlistLoader.isRunning() ||
          playlistLoader.isPending())) {
        playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
      }
    }
    if (playlistExpander != null && (playlistExpander.isRunning() ||
        playlistExpander.isPending())) {
      playlistExpander.cancel();
    }

    super.onDestroy();
  }

  /**
   * Runs on the IntentService worker thread, so the branches below never overlap with each other,
   * only with onStartCommand and onDestroy on the main thread.
   */
  @Override
  protected void onHandleIntent(Intent intent) {

    if (intent != null) {
      String action = intent.getAction();
      if (ACTION_LOAD.equals(action)) {
        setStatus(PlaylistStatus.LOADING);
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        // When the extra is absent the default is 86400000 ms (24 hours). createLoadIntent always
        // supplies 0 instead.
        long maxAgeMillisecs =
            intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000l);
        // Open the file, load the data - uses static when loaded.
        Playlist playlist = null;
        if (filename == null || "".equals(filename)) {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
        } else {
          playlist = loadPlaylist(filename, maxAgeMillisecs);
          // A cancel may come in while loadPlaylist runs. Even if a playlist was returned, it is
          // dropped and reported as CANCELLED_LOADING.
          if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) ||
              (playlistExpander != null && playlistExpander.isCancelled())
          ) {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filename, null);
          } else {
            if (playlist == null) {
              Intent broadcastIntent = new Intent();
              broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
              broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
              // The status sent here tells receivers why nothing loaded: STALE, NOT_FOUND,
              // ERROR_LOADING or LOADING.
              broadcastIntent.putExtra(EXTRA_STATUS, status.name());
              broadcastIntent.putExtra(EXTRA_FILENAME, filename);
              localBroadcastManager.sendBroadcast(broadcastIntent);
            } else {
              if (playlist != null) {
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // currentPlaylist is replaced only on a successful, uncancelled load; every
                // failure path keeps the previous one.
                currentPlaylist = playlist;
                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                localBroadcastManager.sendBroadcast(broadcastIntent);
              }
            }
          }
        }
      } else if (ACTION_EXPAND.equals(action)) {
        setStatus(PlaylistStatus.EXPANDING);

        // See if we already have loaded a playlist
        Playlist checkingPlaylist = currentPlaylist;
        if (checkingPlaylist == null) {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
          return;
        }
        String playlistId = checkingPlaylist.id;
        Playlist expandedPlaylist = null;

        // All four resource ids must be supplied. 0 is not a valid resource id, and getStringArray
        // would not find it.
        int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
        int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
        int descriptionsResId =
            intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
        int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        // An empty filename forces this to false. A null filename still honours the extra, and
        // savePlaylist then rejects it with ERROR_SAVING.
        boolean saveAfterExpanding =
            "".equals(filename) ? false :
                intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

        if (cancelled) {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, checkingPlaylist.id);
          return;

        } else {
          if (checkingPlaylist != null) {
            Resources res = getResources();

            if (res != null) {
              playlistExpander = new Playlist.PlaylistExpander(
                  checkingPlaylist.id, checkingPlaylist.title);
              if (playlistExpander != null) {
                String[] files = res.getStringArray(filesResId),
                    titles = res.getStringArray(titlesResId),
                    descriptions = res.getStringArray(descriptionsResId),
                    trackTypes = res.getStringArray(trackTypesResId);

                // Playback position and looping are copied so the expanded playlist resumes where
                // the loaded one was.
                playlistExpander.currentTrack = checkingPlaylist.currentTrack;
                playlistExpander.startTrack = checkingPlaylist.startTrack;
                playlistExpander.endTrack = checkingPlaylist.endTrack;
                playlistExpander.looping = checkingPlaylist.looping;
                expandedPlaylist =
                    playlistExpander.expand(files, titles, descriptions, trackTypes)
                        .build();
              }
            }
          }
        }
        // This check follows the expansion, so a cancel that arrives during expand() is reported
        // as CANCELLED_EXPANDING, not EXPANDED.
        if (playlistExpander != null && playlistExpander.isCancelled()) {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, playlistId);
          return;
        }
        if (expandedPlaylist != null) {
          setStatus(PlaylistStatus.EXPANDED);

          // AudioService receives the playlist as it was before expansion; currentPlaylist is
          // switched to the expanded one only afterwards.
          AudioService.onPlaylistExpanded(checkingPlaylist);

          if (expandedPlaylist != null) {
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            currentPlaylist = expandedPlaylist;
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
            localBroadcastManager.sendBroadcast(broadcastIntent);
          }

          // The save runs after the EXPANDED broadcast, so receivers see PLAYLIST_EXPANDED first
          // and then PLAYLIST_SAVED or ERROR.
          if (saveAfterExpanding) {
            savePlaylist(expandedPlaylist, filename);
          }

        } else {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, playlistId);
        }

      } else if (ACTION_SAVE.equals(action)) {
        setStatus(PlaylistStatus.SAVING);
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        // Saves whatever playlist is current. If nothing was loaded, this ends in ERROR_SAVING.
        savePlaylist(currentPlaylist, filename);

      } else if (ACTION_CANCEL.equals(action)) {
        // Cancelling is handled in onStartCommand
      }
    }
  }

  /**
   * This runs on the main thread before the intent is queued, so a cancel takes effect while the
   * worker is still busy with an earlier request. The CANCEL intent is still passed on to super
   * and queued, where onHandleIntent ignores it.
   */
  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    if (intent != null) {
      String action = intent.getAction();
      if (ACTION_CANCEL.equals(action)) {
        cancelled = true;
        if (playlistLoader != null) {
          playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
        if (playlistExpander != null) {
          playlistExpander.cancel();
        }

        // stopSelf() ends the service, which triggers onDestroy and its cancellation of the loader
        // and expander.
        stopSelf();
      }
    }
    return super.onStartCommand(intent, flags, startId);
  }

}
