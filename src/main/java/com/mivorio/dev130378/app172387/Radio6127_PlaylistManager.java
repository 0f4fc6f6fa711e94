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

/** The PlaylistManager is an {@link IntentService} that loads, expands and saves playlists in a background thread and
 * sends local broadcasts when the work finishes or errors occur.
 * <br/> Intents with {@code action} of {@link #ACTION_LOAD} will load a playlist file which has 
 * previously been saved.  Providing a maximum age of 0 will disable the age check, and will 
 * cause the playlist to be loaded regardless of its age.
 * <br/>Intents with {@code action} of {@link #ACTION_EXPAND} will expand the current playlist from the
 * resource arrays named in the extras, and optionally save it afterwards.
 * <br/>Intents with {@code action} of {@link #ACTION_SAVE} will cause the current playlist to be written out
 * to a file.<br/>Loading and saving require a {@code filename} extra.  
 * {@link #ACTION_LOAD} also accepts a maximum age extra (default 24 hours).<br/><br/>
 * Broadcasts have an {@code action} of '{@code com.mivorio.dev130378.app172387.Radio6127.PlaylistManager.broadcast.ERROR}' if an error
 * occurs or an action is cancelled, with a {@code status} extra indicating the failed action.
 * Or '{@code com.mivorio.dev130378.app172387.Radio6127.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED}' will
 * be broadcast if no playlist is found on disk or it is too old, along with the status and the playlist's {@code filename}.
 * Or {@code com.mivorio.dev130378.app172387.Radio6127.PlaylistManager.broadcast.PLAYLIST_LOADED} is
 * broadcast after a playlist is successfully loaded, or 
 * {@code com.mivorio.dev130378.app172387.Radio6127.PlaylistManager.broadcast.PLAYLIST_EXPANDED} after a
 * playlist is successfully expanded; both include a {@code playlistId} extra. 
 * {@code com.mivorio.dev130378.app172387.Radio6127.PlaylistManager.broadcast.PLAYLIST_SAVED} is sent after a
 * playlist is successfully saved to disk, with its {@code filename}.
 * @see Playlist */
public class Radio6127_PlaylistManager extends IntentService {

   /** Base name of this service, used for the status preferences */
   private static final String TAG = "com.mivorio.dev130378.app172387.Radio6127.PlaylistManager";

   /** Prefix for actions and broadcasts of this service */
   private static final String PREFIX       = TAG + ".";

   /** Prefix for the names of extras */
   private static final String EXTRA_PREFIX = "com.mivorio.dev130378.app172387.PlaylistManager.extra.";

   /** Name of the shared preference storage for the playlist manager's status */
   private static final String PREF_NAME   = TAG;
   /** Key to look up the shared preference storing the playlist manager's status */
   private static final String KEY_STATUS  = "STATUS";

   /** Intent action that will load a playlist from disk */
   public static final String ACTION_LOAD  = PREFIX + "action.LOAD";
   /** Intent action that will expand the current playlist */
   public static final String ACTION_EXPAND  = PREFIX + "action.EXPAND";
   /** Intent action that will replace a playlist on disk with the currently-loaded playlist */
   public static final String ACTION_SAVE  = PREFIX + "action.SAVE";
   /** Intent action that will request the running work stop ASAP */
   private static final String ACTION_CANCEL= PREFIX + "action.CANCEL";

   /** Broadcast action sent when a playlist is NOT loaded--no file, or it was too old */
   public static final String ACTION_STATUS_PLAYLIST_NOT_LOADED = 
         PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
   /** Broadcast action sent when a playlist is successfully loaded */
   public static final String ACTION_STATUS_PLAYLIST_LOADED  = 
         PREFIX + "broadcast.PLAYLIST_LOADED";
   /** Broadcast action sent when a playlist is successfully expanded */
   public static final String ACTION_STATUS_PLAYLIST_EXPANDED  = 
         PREFIX + "broadcast.PLAYLIST_EXPANDED";
   /** Broadcast action sent when a playlist is successfully saved to disk */
   public static final String ACTION_STATUS_PLAYLIST_SAVED  = 
         PREFIX + "broadcast.PLAYLIST_SAVED";
   /** Broadcast action sent when an error occurs loading, expanding, or saving a playlist */
   public static final String ACTION_STATUS_ERROR  = PREFIX + "broadcast.ERROR";

   /** Name of the extra for the {@code status} of the playlist manager */
   public static final String EXTRA_STATUS  = EXTRA_PREFIX + "STATUS";
   /** Name of the extra for the ID of a playlist */
   public static final String EXTRA_PLAYLIST_ID  = EXTRA_PREFIX + "PLAYLIST_ID";
   /** Name of the extra for the file of a playlist to load/save */
   public static final String EXTRA_FILENAME  = EXTRA_PREFIX + "FILENAME";
   /** Name of the extra for the maximum age of a playlist to be loaded, in milliseconds */
   public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
   /** Name of the extra for whether to write out the playlist to the {@link #EXTRA_FILENAME} file after expansion */
   public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
   /** Name of the extra for the resource ID of a String array of track files */
   public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
   /** Name of the extra for the resource ID of a String array of track titles */
   public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
   /** Name of the extra for resource ID of a String array of track descriptions */
   public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
   /** Name of the extra for resource ID of a String array of track types */
   public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";

   /** Used to locally broadcast Intents that must not be received by other apps */
   private LocalBroadcastManager broadcaster;

   /** Reference to the current playlist, kept across service instances */
   private static Playlist currentPlaylist;

   /** Used to load or save a playlist, which we will cancel when requested. */
   volatile private Playlist.PlaylistLoader fileTask;
   /** Used to expand a playlist, which we will cancel when requested. */
   volatile private Playlist.PlaylistExpander expandTask;

   /** Set once a cancel request arrives; loading and expanding then report a cancelled status. */
   volatile private boolean cancelled;

   /** Status of the PlaylistManager IntentService, also stored in the shared preferences.
    * @see PlaylistStatus */
   volatile private PlaylistStatus status = PlaylistStatus.UNKNOWN;

   /** Creates a PlaylistManager instance to execute actions on playlists */
   public Radio6127_PlaylistManager() {
      // The name is used for the IntentService worker thread that runs onHandleIntent().
      super("Radio6127_PlaylistManager");
   }

   /** Creates an Intent to load a Playlist from disk
    * @param context host of the Intent service
    * @param filename of the playlist to load (no path)
    * @return to be passed to the Playlist Manager {@link IntentService} */
   static Intent createLoadIntent(final Context context, final String filename) {
      final Intent intent = new Intent(ACTION_LOAD, null, context, Radio6127_PlaylistManager.class);
      intent.putExtra(EXTRA_FILENAME, filename);
      // Without this extra, onHandleIntent() would fall back to a one-day maximum age.
      intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L); //0 disables the age check
      return intent;
   }

   /** Loads a playlist from disk.  Failures and statuses are saved in {@code PREF_NAME}.
    * @see Playlist.PlaylistLoader#readPlaylist(Context)
    * @param filename of the playlist file
    * @param maxAgeMillis maximum age of the file to be still loadable, 0 or less for any age
    * @return the {@link Playlist} read from {@code filename}, or {@code null} */
   private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
      Playlist playlist = null;
      fileTask = new Playlist.PlaylistLoader();
      if (fileTask == null) return null;
      try {
         // The age is measured from before the file is opened, so time spent opening does not
         // count toward it.
         final long start = System.currentTimeMillis();
         fileTask.load(this, filename);
         // Returns null without setting a status, so the caller then reports either a cancellation
         // or a not-loaded broadcast, with the status left as it was.
         if (fileTask.isCancelled() || fileTask.hasFailed()) //quit early
            return playlist;
         // A file written in the future gives a negative age.
         final long age = start - fileTask.timestamp;
         // && binds tighter than ||. Example: with maxAgeMillis 86400000 and a file stamped
         // 3600000 ms before start, the age is 3600000 and the file loads. With a maximum age of 0
         // or less, even a future timestamp loads.
         if (maxAgeMillis <= 0 || age >= 0 && age <= maxAgeMillis) {
            playlist = fileTask.createPlaylist(this);
            // FRESH is stored before AudioService is told, so readers of the status already see
            // the load as done.
            setStatus(PlaylistStatus.FRESH);
            AudioService.onPlaylistLoaded(playlist);
         } else //too old, or its timestamp lies in the future
            setStatus(PlaylistStatus.STALE);
      } catch (final FileNotFoundException e) {
         // A missing file is not treated as an error: the status becomes NOT_FOUND and the caller
         // broadcasts not-loaded rather than ERROR.
         setStatus(PlaylistStatus.NOT_FOUND);
      } catch (final IOException e) {
         e.printStackTrace();
         setStatus(PlaylistStatus.ERROR_LOADING);
      }
      return playlist;
   }

   /** Reads the most recent {@link #status} set by {@link #setStatus(PlaylistStatus)} 
    * from {@code PREF_NAME} in shared preferences.
    * @param context - supplies shared preferences
    * @return the stored {@link PlaylistStatus} (if never {@link #setStatus(PlaylistStatus)}, 
    * {@link PlaylistStatus#UNKNOWN}) */
   static PlaylistStatus readStatus(final ContextWrapper context) {
      final SharedPreferences prefs = context.getSharedPreferences(PREF_NAME, MODE_PRIVATE);
      // The stored string must match a PlaylistStatus constant name, otherwise valueOf throws
      // IllegalArgumentException.
      return (prefs != null && prefs.contains(KEY_STATUS)) 
            ? PlaylistStatus.valueOf(prefs.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()))
                  : PlaylistStatus.UNKNOWN;
   }

   /** Reports the prefix used by the names of Intent actions and broadcast {@code action}s.
    * @return prefix of actions sent to and from the playlist manager. */
   public static String getActionPrefix() {
      return PREFIX;
   }

   /** Allows the current playlist to be set while the Manager is not running.
    * @param playlist to set as the current playlist */
   static void setCurrentPlaylist(final Playlist playlist) {
      currentPlaylist = playlist;
   }

   /** Saves a playlist to disk.
    * @param playlist to save
    * @param filename to save in playlist directory
    * @see Playlist.PlaylistLoader#writePlaylist(Context, String) */
   private void savePlaylist(final Playlist playlist, final String filename) {
      // Null or empty input fails as ERROR_SAVING with an error broadcast. This is also the path
      // when ACTION_SAVE runs with no current playlist.
      if (playlist == null || filename == null || "".equals(filename)) {
         setStatus(PlaylistStatus.ERROR_SAVING);
         broadcastError(filename, null);
         return;
      }
      // SAVING must be set before writing, because onDestroy() leaves the file task alone only
      // while the status is SAVING.
      setStatus(PlaylistStatus.SAVING);
      fileTask = new Playlist.PlaylistLoader(playlist);
      if (fileTask == null) return;
      try {
         fileTask.save(this, filename);
         setStatus(PlaylistStatus.SAVED);
         final Intent intent = new Intent();
         intent.setAction(ACTION_STATUS_PLAYLIST_SAVED);
         intent.addCategory(Intent.CATEGORY_DEFAULT);
         intent.putExtra(EXTRA_FILENAME, filename);
         broadcaster.sendBroadcast(intent);
         // Returning here keeps the error handling below for the IOException path only.
         return; //saved successfully!
      } catch (final IOException e) {
         e.printStackTrace(); 
      }
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
   }

   /** Sets the status of the service while storing it to {@code PREF_NAME}.
    * @param status Current activity.
    * @see PlaylistStatus */
   private void setStatus(final PlaylistStatus status) {
      this.status = status;
      // The status is persisted so the static isExpanding/isLoadingOrExpanding/isSavingOrExpanding
      // helpers can read it from any ContextWrapper without reaching this instance.
      final SharedPreferences prefs = getSharedPreferences(PREF_NAME, MODE_PRIVATE);
      if (prefs != null) {
         final SharedPreferences.Editor editor = prefs.edit();
         if (editor != null) {
            editor.putString(KEY_STATUS, status.name());
            // commit() writes synchronously, so a readStatus() right after returns the new value.
            editor.commit();
         }
      }
   }

   /** Broadcasts an error message when something fails.
    * @param filename playlist filename with the error
    * @param playlistId ID of the playlist with the error */
   private void broadcastError(final String filename, final String playlistId) {
      final Intent intent = new Intent();
      intent.setAction(ACTION_STATUS_ERROR);
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      // Receivers tell which action failed from the status set just before this call.
      intent.putExtra(EXTRA_STATUS, status.name());
      if (filename != null)
         intent.putExtra(EXTRA_FILENAME, filename);
      if (playlistId != null)
         intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
      broadcaster.sendBroadcast(intent);
   }

   /** Fetches the current playlist 
    * @return the current Playlist, or {@code null} if none was loaded or set. */
   static Playlist getCurrentPlaylist() {
      return currentPlaylist;
   }

   /** Returns whether the Manager is currently expanding a playlist
    * @param context - supplies shared preferences
    * @return whether the manager is expanding a playlist right now. */
   static boolean isExpanding(final ContextWrapper context) {
      return readStatus(context) == PlaylistStatus.EXPANDING;
   }

   /** Returns whether the Manager is currently loading or expanding a playlist
    * @param context - supplies shared preferences
    * @return whether the manager is loading or expanding now */
   static boolean isLoadingOrExpanding(final ContextWrapper context) {
      final PlaylistStatus status = readStatus(context);
      return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
   }

   /** Returns whether the Manager is currently saving or expanding a playlist
    * @param context - supplies shared preferences
    * @return whether the manager is saving or expanding right now */
   static boolean isSavingOrExpanding(final ContextWrapper context) {
      final PlaylistStatus status = readStatus(context);
      return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
   }

   @Override
   public void onCreate() {
      super.onCreate();
      broadcaster = LocalBroadcastManager.getInstance(this);
   }

   @Override
   public void onDestroy() {
      //a save in progress is left to finish
      if (status != PlaylistStatus.SAVING && fileTask != null) {
         if (fileTask.isPending() || fileTask.isRunning())
            fileTask.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
      }
      if (expandTask != null && (expandTask.isPending() || expandTask.isRunning()))
         expandTask.cancel();
      super.onDestroy();
   }

   @Override
   protected void onHandleIntent(final Intent intent) {
      if (intent == null)
         return;
      final String action = intent.getAction();
      if (ACTION_LOAD.equals(action)) {
         setStatus(PlaylistStatus.LOADING);
         final String filename = intent.getStringExtra(EXTRA_FILENAME);
         // 86400000 ms = 24 * 60 * 60 * 1000. This applies only when the extra is absent. Sending
         // 0 or less disables the check.
         final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
               86400000L); //one day
         if (filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_LOADING);
            broadcastError(filename, null);
            return; //no file specified
         }
         final Playlist playlist = loadPlaylist(filename, maxAgeMillis);
         // Cancellation wins over the result, so a playlist read before the cancel is neither made
         // current nor announced as loaded.
         if (cancelled || fileTask != null && fileTask.isCancelled()
               || expandTask != null && expandTask.isCancelled()) { //cancelled during loading
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filename, null);
            return;
         }
         // broadcastLoaded() also makes the playlist current.
         if (playlist != null) //successfully loaded
            broadcastLoaded(playlist, filename);
         else //not loaded for some reason
            broadcastNotLoaded(filename);
      } else if (ACTION_EXPAND.equals(action)) {
         setStatus(PlaylistStatus.EXPANDING);
         Playlist playlist = null;
         // A local snapshot, so a concurrent setCurrentPlaylist() cannot swap the source in the
         // middle of an expansion.
         final Playlist originalPlaylist = currentPlaylist;
         if (originalPlaylist != null) {
            final String originalPlaylistId = originalPlaylist.id;
            // All four array IDs must be supplied. 0 is never a valid resource ID, and
            // getStringArray() throws Resources.NotFoundException for it.
            final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            final int descrResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            final int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            final String fname = intent.getStringExtra(EXTRA_FILENAME);
            // A missing filename (null) still passes this test. savePlaylist() then rejects it
            // with ERROR_SAVING after the expanded broadcast has gone out.
            final boolean saveAfterExpanding = !"".equals(fname) && 
                  intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
            // A cancel that arrived before expansion starts skips reading the resources entirely.
            if (cancelled) {
               setStatus(PlaylistStatus.CANCELLED_EXPANDING);
               broadcastError(null, originalPlaylist.id);
               return;
            } else if (originalPlaylist != null) {
               final Resources res = getResources();
               if (res != null) {
                  expandTask = new Playlist.PlaylistExpander(originalPlaylist.id, originalPlaylist.title);
                  if (expandTask != null) {
                     final String[] filenames = res.getStringArray(filesResId);
                     final String[] titles = res.getStringArray(titlesResId);
                     final String[] descriptions = res.getStringArray(descrResId);
                     final String[] trackTypes = res.getStringArray(typesResId);
                     //copy the playlist's attributes to the expander
                     expandTask.author = originalPlaylist.author;
                     expandTask.version = originalPlaylist.version;
                     expandTask.description = originalPlaylist.description;
                     expandTask.artwork = originalPlaylist.artwork;
                     playlist = expandTask.expand(filenames, titles, descriptions, trackTypes)
                           .build();
                  }
               }
            }
            // A cancel during expand() is reported instead of any result, and no save follows.
            if (expandTask != null && expandTask.isCancelled()) {
               setStatus(PlaylistStatus.CANCELLED_EXPANDING);
               broadcastError(null, originalPlaylistId);
               return;
            }
            if (playlist != null) {
               setStatus(PlaylistStatus.EXPANDED);
               // AudioService is given the original playlist, while receivers of the broadcast
               // learn the ID of the expanded one.
               AudioService.onPlaylistExpanded(originalPlaylist);
               // The expanded playlist becomes current before saving, so any save broadcast always
               // follows the EXPANDED broadcast.
               broadcastExpanded(playlist);
               if (saveAfterExpanding)
                  savePlaylist(playlist, fname);
            } else {
               setStatus(PlaylistStatus.ERROR_EXPANDING);
               broadcastError(null, originalPlaylistId);
            }
         } else {
            // Without a current playlist there is nothing to expand, so the error carries no
            // playlist ID.
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, null);
         }
      } else if (ACTION_SAVE.equals(action)) {
         setStatus(PlaylistStatus.SAVING);
         final String filename = intent.getStringExtra(EXTRA_FILENAME);
         savePlaylist(currentPlaylist, filename);
      } else if (ACTION_CANCEL.equals(action)) {
         //cancellation is handled in onStartCommand()
      }         
   }

   /** Dispatches cancellation if {@code intent}'s action is {@link #ACTION_CANCEL}.
    * @see #onDestroy()
    * @see android.app.Service#onStartCommand(android.content.Intent, int, int) */
   @Override
   public int onStartCommand(Intent intent, int flags, int startId) {
      // This runs on the main thread as each start request is delivered, so cancellation can reach
      // a task that the worker thread is still running. The CANCEL intent itself later reaches
      // onHandleIntent() and does nothing there.
      if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
         cancelled = true; //checked by onHandleIntent()
         if (fileTask != null)
            fileTask.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
         if (expandTask != null)
            expandTask.cancel();
         // stopSelf() with no start ID stops the service regardless of later start requests.
         stopSelf();
      }
      // The super call must stay: it queues the intent for onHandleIntent(), and its return value
      // sets the restart behaviour.
      return super.onStartCommand(intent, flags, startId);
   }

   /** Broadcasts a message when the playlist was not loaded.
    * @param fname (filename) of the playlist that was not loaded */
   private void broadcastNotLoaded(final String fname) {
      final Intent intent = new Intent();
      intent.setAction(ACTION_STATUS_PLAYLIST_NOT_LOADED);
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      // The status tells receivers why nothing was loaded: NOT_FOUND, STALE, ERROR_LOADING, or
      // still LOADING if opening failed or was cancelled quietly.
      intent.putExtra(EXTRA_STATUS, status.name());
      intent.putExtra(EXTRA_FILENAME, fname);
      broadcaster.sendBroadcast(intent);
   }

   /** Makes the loaded playlist current and broadcasts a message about it.
    * @param playlist that was loaded
    * @param fname (filename) the playlist was loaded from */
   private void broadcastLoaded(final Playlist playlist, final String fname) {
      final Intent intent = new Intent();
      intent.setAction(ACTION_STATUS_PLAYLIST_LOADED);
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      // Set before sending, so receivers calling getCurrentPlaylist() get the new playlist.
      currentPlaylist = playlist;
      intent.putExtra(EXTRA_FILENAME, fname);
      intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
      broadcaster.sendBroadcast(intent);
   }

   /** Makes the expanded playlist current and broadcasts a message about it.
    * @param playlist that was expanded */
   private void broadcastExpanded(final Playlist playlist) {
      final Intent intent = new Intent();
      intent.setAction(ACTION_STATUS_PLAYLIST_EXPANDED);
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      // Set before sending, so receivers calling getCurrentPlaylist() get the expanded playlist.
      currentPlaylist = playlist;
      intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
      broadcaster.sendBroadcast(intent);
   }
}
