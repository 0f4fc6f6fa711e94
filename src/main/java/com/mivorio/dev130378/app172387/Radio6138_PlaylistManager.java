/*
 * Runs playlist load, expand and save requests one at a time on a worker thread, chosen by the
 * intent action, and reports each outcome as a local broadcast carrying the filename, the playlist
 * id or the status name. Every status change goes through setStatus, which keeps it in a field and
 * in shared preferences, so other components can query it through readStatus and the isLoading,
 * isSaving and isExpanding helpers without a running instance. The playlist last loaded or
 * expanded is held in a static field, which save and expand read from. A cancel action is handled
 * in onStartCommand on the main thread, where it flags the service and the active loader or
 * expander while queued work may still be running.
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
 * IntentService that manages loading / expanding / saving the playlist in a background thread.
 */
public class Radio6138_PlaylistManager extends IntentService {

  /**
   * Shared preferences file where setStatus stores the status name under PREF_STATUS, and where
   * readStatus reads it back.
   */
  private static final String PREFS_NAME = "com.mivorio.dev130378.app172387.Radio6138.PlaylistManager";

  /**
   * Actions and broadcasts use this prefix, but extras use EXTRA_PREFIX, which has no "Radio6138."
   * segment, so intents built elsewhere must use these constants rather than composing keys by
   * hand.
   */
  private static final String PREFIX = "com.mivorio.dev130378.app172387.Radio6138.PlaylistManager.";

  private static final String EXTRA_PREFIX = "com.mivorio.dev130378.app172387.PlaylistManager.";

  private static final String PREF_STATUS = "STATUS";

  private static final String ACTION_LOAD = PREFIX + "action.LOAD";

  protected static final String ACTION_SAVE = PREFIX + "action.SAVE";

  private static final String ACTION_CANCEL = PREFIX + "action.CANCEL";

  private static final String ACTION_EXPAND = PREFIX + "action.EXPAND";

  public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";

  protected static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";

  /**
   * Read as a long: when absent, onHandleIntent uses one day, and a value of zero or less turns
   * off the age check in loadPlaylist.
   */
  private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";

  private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";

  private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";

  private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";

  private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";

  private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

  private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";

  /**
   * Sent for every failure or cancellation, with EXTRA_STATUS holding the status name current at
   * that moment.
   */
  protected final static String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";

  protected static final String BROADCAST_PLAYLIST_SAVED = PREFIX + "broadcast.PLAYLIST_SAVED";

  protected static final String BROADCAST_PLAYLIST_LOADED = PREFIX + "broadcast.PLAYLIST_LOADED";

  private static final String BROADCAST_PLAYLIST_NOT_LOADED = PREFIX + "broadcast.PLAYLIST_NOT_LOADED";

  private static final String BROADCAST_PLAYLIST_EXPANDED = PREFIX + "broadcast.PLAYLIST_EXPANDED";

  /**
   * Static, so it outlives a single service instance and is shared with setCurrentPlaylist and
   * getCurrentPlaylist callers; ACTION_SAVE and ACTION_EXPAND read it, and a successful load or
   * expand replaces it.
   */
  private static Playlist currentPlaylist;

  private LocalBroadcastManager broadcastManager;

  /**
   * Written on the main thread in onStartCommand and read on the worker thread in onHandleIntent,
   * hence volatile; nothing resets it, so it stays set for the rest of this instance's life.
   */
  private volatile boolean cancelled;

  /**
   * In-memory copy of the persisted status; the error and not-loaded broadcasts send its name, and
   * onDestroy checks it to let a save finish.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

  /**
   * Holds the most recent loader, whether created for a load or a save, so that cancel and
   * onDestroy can reach it.
   */
  private volatile Playlist.PlaylistLoader loader;

  private volatile Playlist.PlaylistExpander expander;

  public Radio6138_PlaylistManager() {
    // Names the worker thread that runs onHandleIntent.
    super("Radio6138_PlaylistManager");
  }

  /**
   * Builds a load request with max age 0, which loadPlaylist treats as accepting a saved playlist
   * of any age.
   */
  static Intent createLoadIntent(Context context, String filename) {
    Intent serviceIntent = new Intent(ACTION_LOAD, null, context, Radio6138_PlaylistManager.class);
    serviceIntent.putExtra(EXTRA_FILENAME, filename);
    serviceIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long) 0);
    return serviceIntent;
  }

  /**
   * Returns a playlist only when loading finished without cancellation or failure and the data is
   * young enough; otherwise returns null and sets STALE, NOT_FOUND or ERROR_LOADING. A cancelled
   * or failed load changes no status here, so the caller's LOADING remains.
   */
  private Playlist loadPlaylist(String filename, long maxAgeMillis) {
    Playlist playlist = null;
    loader = new Playlist.PlaylistLoader();
    if (loader != null) {
      try {
        // Taken before loading, so age is measured from the start of the request: a timestamp 1000
        // ms before now with a max of 86400000 gives age 1000, which is accepted.
        long now = System.currentTimeMillis();
        loader.load(this, filename);
        if (!loader.isCancelled() && !loader.hasFailed()) {
          long age = now - loader.timestamp;
          // A negative age, meaning the timestamp is later than now, counts as stale unless the
          // age check is turned off.
          if (maxAgeMillis <= 0 || (age >= 0 && age <= maxAgeMillis)) {
            playlist = loader.createPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            // AudioService is notified here, before onHandleIntent sends the loaded broadcast.
            AudioService.onPlaylistLoaded(playlist);
          } else {
            setStatus(PlaylistStatus.STALE);
            playlist = null;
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
   * Returns UNKNOWN when no status is stored; a stored name that is not a PlaylistStatus constant
   * makes valueOf throw IllegalArgumentException.
   */
  static PlaylistStatus readStatus(ContextWrapper context) {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    SharedPreferences preferences = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
    if (preferences != null && preferences.contains(PREF_STATUS)) {
      status = PlaylistStatus.valueOf(preferences.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
    }
    return status;
  }

  public static String getPrefix() {
    return PREFIX;
  }

  static void setCurrentPlaylist(Playlist currentPlaylist) {
    Radio6138_PlaylistManager.currentPlaylist = currentPlaylist;
  }

  /**
   * A null playlist, or a null or empty filename, leads to ERROR_SAVING and an error broadcast.
   * Otherwise a loader wrapping the playlist writes the file, and PLAYLIST_SAVED is sent with the
   * filename. The new loader replaces the field, so a later cancel or onDestroy acts on this save
   * loader.
   */
  private void savePlaylist(Playlist playlist, String filename) {
    if (playlist == null || filename == null || "".equals(filename)) {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
    } else {
      setStatus(PlaylistStatus.SAVING);
      loader = new Playlist.PlaylistLoader(playlist);
      if (loader != null) {
        try {
          loader.save(Radio6138_PlaylistManager.this, filename);
          setStatus(PlaylistStatus.SAVED);
          Intent servicIntent = new Intent();
          servicIntent.setAction(BROADCAST_PLAYLIST_SAVED);
          servicIntent.addCategory(Intent.CATEGORY_DEFAULT);
          servicIntent.putExtra(EXTRA_FILENAME, filename);
          broadcastManager.sendBroadcast(servicIntent);
        } catch (IOException e) {
          e.printStackTrace();
          setStatus(PlaylistStatus.ERROR_SAVING);
          broadcastError(filename, null);
        }
      }
    }
  }

  /**
   * commit blocks until the value is written, unlike apply, so by the time this returns other
   * readers of the preferences see the new status.
   */
  private void setStatus(PlaylistStatus status) {
    this.status = status;
    SharedPreferences preferences = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
    if (preferences != null) {
      SharedPreferences.Editor editor = preferences.edit();
      if (editor != null) {
        editor.putString(PREF_STATUS, status.name());
        editor.commit();
      }
    }
  }

  /**
   * Null arguments are left out of the intent, not put in as null extras.
   */
  private void broadcastError(String filename, String currentPlaylistId) {
    Intent servicIntent = new Intent();
    servicIntent.setAction(BROADCAST_ERROR);
    servicIntent.addCategory(Intent.CATEGORY_DEFAULT);
    servicIntent.putExtra(EXTRA_STATUS, status.name());
    if (filename != null) {
      servicIntent.putExtra(EXTRA_FILENAME, filename);
    }
    if (currentPlaylistId != null) {
      servicIntent.putExtra(EXTRA_PLAYLIST_ID, currentPlaylistId);
    }
    broadcastManager.sendBroadcast(servicIntent);
  }

  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }

  static boolean isExpanding(ContextWrapper context) {
    return readStatus(context) == PlaylistStatus.EXPANDING;
  }

  static boolean isLoading(ContextWrapper context) {
    // EXPANDING counts as loading here and as saving in isSaving, so during an expand both methods
    // return true.
    PlaylistStatus status = readStatus(context);
    return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
  }

  static boolean isSaving(ContextWrapper context) {
    PlaylistStatus status = readStatus(context);
    return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
  }

  @Override
  public void onCreate() {
    super.onCreate();
    broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy() {
    // A save in progress is allowed to finish; a pending or running load is marked cancelled, and
    // a pending or running expansion is cancelled.
    if (status != PlaylistStatus.SAVING) {
      // Could be loading, if so, stop it.
      if (loader != null) {
        if (loader.isPending() || loader.isRunning()) {
          loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
      }
    }
    if (expander != null) {
      // Could be expanding, if so, stop it.
      if (expander.isPending() || expander.isRunning()) {
        expander.cancel();
      }
    }
    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent serviceIntent) {
    if (serviceIntent != null) {
      String action = serviceIntent.getAction();
      if (ACTION_LOAD.equals(action)) {
        // LOADING is persisted before the filename is checked, so observers see it for the whole
        // request.
        setStatus(PlaylistStatus.LOADING);
        String filename = serviceIntent.getStringExtra(EXTRA_FILENAME);
        // Defaults to one day.
        long maxAgeMillis = serviceIntent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
        if (filename == null || "".equals(filename)) {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
        } else {
          Playlist playlist = loadPlaylist(filename, maxAgeMillis);
          // The expander checked here may be left over from an earlier expand in this same
          // instance, and if it was cancelled this load is reported as cancelled too.
          boolean cancel = cancelled
              || ((loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()));
          if (cancel) {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filename, null);
          } else {
            // On success the playlist becomes currentPlaylist and its id is broadcast; a null
            // result, whether stale, not found or a load error, gives PLAYLIST_NOT_LOADED with the
            // status name.
            if (playlist != null) {
              if (playlist != null) {
                Intent servicIntent = new Intent();
                servicIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                servicIntent.addCategory(Intent.CATEGORY_DEFAULT);
                currentPlaylist = playlist;
                servicIntent.putExtra(EXTRA_FILENAME, filename);
                servicIntent.putExtra(EXTRA_PLAYLIST_ID, currentPlaylist.id);
                broadcastManager.sendBroadcast(servicIntent);
              }
            } else {
              Intent servicIntent = new Intent();
              servicIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
              servicIntent.addCategory(Intent.CATEGORY_DEFAULT);
              servicIntent.putExtra(EXTRA_STATUS, status.name());
              servicIntent.putExtra(EXTRA_FILENAME, filename);
              broadcastManager.sendBroadcast(servicIntent);
            }
          }
        }
      } else if (ACTION_EXPAND.equals(action)) {
        setStatus(PlaylistStatus.EXPANDING);

        // Takes a snapshot of the static playlist so that a concurrent setCurrentPlaylist cannot
        // swap it during the expand.
        Playlist playlist = null, interimPlaylist = currentPlaylist;
        if (interimPlaylist == null) {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
        } else {
          String currentPlaylistId = interimPlaylist.id;
          // Each id is 0 when its extra is missing; all four arrays are read below, so every extra
          // must name a string-array resource.
          int filesResId = serviceIntent.getIntExtra(EXTRA_FILES_RES_ID, 0);
          int titlesResId = serviceIntent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
          int descriptionsResId = serviceIntent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
          int trackTypesResId = serviceIntent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
          String filename = serviceIntent.getStringExtra(EXTRA_FILENAME);
          // Saves only when the flag is set and the filename is not empty; a null filename passes
          // this test, so savePlaylist is called and reports ERROR_SAVING.
          boolean saveAfterExpanding = !"".equals(filename)
              && serviceIntent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
          // A cancel that arrived before this point returns without expanding.
          if (cancelled) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, interimPlaylist.id);
            return;
          } else if (interimPlaylist != null) {
            Resources resources = getResources();
            if (resources != null) {
              // The expander copies id, title, artist, album, genre and cover art from the current
              // playlist, then builds a playlist from the four parallel arrays.
              expander = new Playlist.PlaylistExpander(interimPlaylist.id, interimPlaylist.title);
              if (expander != null) {
                String[] filesArray = resources.getStringArray(filesResId);
                String[] titlesArray = resources.getStringArray(titlesResId);
                String[] descriptionsArray = resources.getStringArray(descriptionsResId);
                String[] trackTypesArray = resources.getStringArray(trackTypesResId);
                expander.artist = interimPlaylist.artist;
                expander.album = interimPlaylist.album;
                expander.genre = interimPlaylist.genre;
                expander.coverArt = interimPlaylist.coverArt;
                Playlist expandedPlaylist = expander.expand(filesArray, titlesArray, descriptionsArray,
                    trackTypesArray).build();
                playlist = expandedPlaylist;
              }
            }
          }
          // A cancelled expander takes precedence, even if a playlist was built.
          if (expander != null && expander.isCancelled()) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, currentPlaylistId);
          } else {
            if (playlist != null) {
              setStatus(PlaylistStatus.EXPANDED);
              // AudioService receives the playlist as it was before expansion, before
              // currentPlaylist is replaced.
              AudioService.onPlaylistExpanded(interimPlaylist);
              if (playlist != null) {
                Intent servicIntent = new Intent();
                servicIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                servicIntent.addCategory(Intent.CATEGORY_DEFAULT);
                currentPlaylist = playlist;
                servicIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                broadcastManager.sendBroadcast(servicIntent);
              }
              if (saveAfterExpanding) {
                // Save the expanded playlist when the caller asked for it.
                savePlaylist(playlist, filename);
              }
            } else {
              setStatus(PlaylistStatus.ERROR_EXPANDING);
              broadcastError(null, currentPlaylistId);
            }
          }
        }
      } else if (ACTION_SAVE.equals(action)) {
        // Saves whatever currentPlaylist holds at this moment; when it is null, the result is
        // ERROR_SAVING.
        setStatus(PlaylistStatus.SAVING);
        String filename = serviceIntent.getStringExtra(EXTRA_FILENAME);
        savePlaylist(currentPlaylist, filename);
      } else if (ACTION_CANCEL.equals(action)) {
        // Cancelling is handled in onStartCommand.
      }
    }
  }

  @Override
  public int onStartCommand(Intent serviceIntent, int flags, int startId) {
    if (serviceIntent != null) {
      String action = serviceIntent.getAction();
      // This runs on the main thread while onHandleIntent may be busy, so a load or expansion in
      // progress can see the cancel; stopSelf then ends the service, which triggers onDestroy.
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
    // super still queues the intent, so onHandleIntent later receives the cancel action and does
    // nothing with it.
    return super.onStartCommand(serviceIntent, flags, startId);
  }
}
