package com.mivorio.dev130378.app172387;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.mivorio.dev130378.app172387.Playlist.PlaylistExpander;
import com.mivorio.dev130378.app172387.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Background worker for the LOAD, EXPAND, SAVE and CANCEL actions. Requests run one at a time on
 * the IntentService worker thread, and each result goes out as a local broadcast. The status is
 * also written to shared preferences, so the static helpers can read it through any context.
 */
public class Radio6134_PlaylistManager
        extends IntentService {

    /**
     * Action Loads the playlist given by {@link #EXTRA_FILENAME}.
     * If the playlist cannot be read or does not exist this is reported by a broadcast.
     */
    private static final String ACTION_LOAD = "com.mivorio.dev130378.app172387.Radio6134.PlaylistManager.action.LOAD";

    /**
     * Action Expand the current playlist with the string-array resources given by
     * {@link #EXTRA_FILES_RES_ID}, {@link #EXTRA_TITLES_RES_ID},
     * {@link #EXTRA_DESCRIPTIONS_RES_ID} and {@link #EXTRA_TRACK_TYPES_RES_ID}
     * and optionally save it under the filename given by {@link #EXTRA_FILENAME}.
     */
    private static final String ACTION_EXPAND = "com.mivorio.dev130378.app172387.Radio6134.PlaylistManager.action.EXPAND";

    /**
     * Action to save the current playlist
     */
    private static final String ACTION_SAVE = "com.mivorio.dev130378.app172387.Radio6134.PlaylistManager.action.SAVE";

    /**
     * Action to cancel expansion or loading of a playlist.
     * Implemented so far:
     * {@link #ACTION_LOAD}
     * {@link #ACTION_EXPAND}
     */
    private static final String ACTION_CANCEL = "com.mivorio.dev130378.app172387.Radio6134.PlaylistManager.action.CANCEL";

    /**
     * Optional extra parameters - all combined with ACTION_LOAD request:
     * The maximal allowed age (in [ms]) of the currentPlaylist.
     * Defaults to 24h.
     * if the playlist data is older the status will report STALE
     *
     * @see #ACTION_LOAD
     */
    private static final String EXTRA_MAX_AGE_MILLISECS =
            "com.mivorio.dev130378.app172387.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /**
     * Extra parameter of the broadcasts
     * The currentPlaylist id
     */
    private static final String EXTRA_PLAYLIST_ID =
            "com.mivorio.dev130378.app172387.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * Required extra parameter - combined with ACTION_LOAD or ACTION_SAVE
     * the filename to load from or save to.
     */
    private static final String EXTRA_FILENAME =
            "com.mivorio.dev130378.app172387.PlaylistManager.extra.FILENAME";

    /**
     * Required extra parameter - combined with ACTION_EXPAND
     * Contains the resource ID of the audio URIs.
     * Named X_RES_ID to signal it represents the resource ID of a string-array.
     */
    private static final String EXTRA_FILES_RES_ID =
            "com.mivorio.dev130378.app172387.PlaylistManager.extra.FILES_RES_ID";

    /**
     * Required extra parameter - combined with ACTION_EXPAND
     * Contains the  resource ID of the audio titles.
     */
    private static final String EXTRA_TITLES_RES_ID =
            "com.mivorio.dev130378.app172387.PlaylistManager.extra.TITLES_RES_ID";


    /**
     * Extra parameter - combined with ACTION_EXPAND.
     * Contains the resource ID of the audio descriptions.
     */
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.mivorio.dev130378.app172387.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

    /**
     * Extra parameter - combined with ACTION_EXPAND.
     * Contains the resource ID of the types of the audio track items.
     */
    private static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.mivorio.dev130378.app172387.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    /**
     * Optional extra parameter - combined with ACTION_EXPAND
     * Defines whether to save the expanded list of the currentPlaylist after expanding.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.mivorio.dev130378.app172387.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Broadcast when the currentPlaylist was expanded successfully
     */
    private static final String BROADCAST_PLAYLIST_EXPANDED =
            "com.mivorio.dev130378.app172387.Radio6134.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

    /**
     * Broadcast when the currentPlaylist was loaded successfully
     */
    private static final String BROADCAST_PLAYLIST_LOADED =
            "com.mivorio.dev130378.app172387.Radio6134.PlaylistManager.broadcast.PLAYLIST_LOADED";

    /**
     * Broadcast when the currentPlaylist was loading was not successful
     */
    private static final String BROADCAST_PLAYLIST_NOT_LOADED =
            "com.mivorio.dev130378.app172387.Radio6134.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

    /**
     * Broadcast when the currentPlaylist was saved successfully
     */
    private static final String BROADCAST_PLAYLIST_SAVED =
            "com.mivorio.dev130378.app172387.Radio6134.PlaylistManager.broadcast.PLAYLIST_SAVED";

    /**
     * Broadcast when an error occurred
     */
    private static final String BROADCAST_ERROR =
            "com.mivorio.dev130378.app172387.Radio6134.PlaylistManager.broadcast.ERROR";


    /**
     * Extra parameter for
     * {@link #BROADCAST_PLAYLIST_NOT_LOADED}
     * {@link #BROADCAST_ERROR}
     * Contains the status
     */
    private static final String EXTRA_STATUS =
            "com.mivorio.dev130378.app172387.PlaylistManager.extra.STATUS";

    /*
    *  Members
    */
    /**
     * cancelling Flag set by onStartCommand whenever cancel action is issued.
     */
    private volatile boolean cancelled;

    /**
     * instance of the playlist loader class.
     * Set as soon the loader is running.
     * Can be cancelled by the cancel action
     */
    private volatile PlaylistLoader playlistLoader;

    /**
     * instance of the playlist expander class.
     * Set as soon the expander is running.
     * Can be cancelled by the cancel action
     */
    private volatile PlaylistExpander playlistExpander;

    /**
     * reference to the broadcast manager
     * initialized in {@link android.app.IntentService#onCreate()}
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * current status Variable
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;


    /**
     * Static information about the current playlist.
     * Set whenever a playlist is loaded or expanded
     */
    private static Playlist currentPlaylist;



    /*
     *  Elements of a new IntentService
     */

    /**
     * Creates an IntentService
     */
    public Radio6134_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Radio6134_PlaylistManager");
    }


    /**
     * Create an intent which makes the service load the playlist identified
     * by the filename argument.
     * The maximal age is set to 0, so the age of the stored playlist is not checked.
     *
     */
    static Intent createLoadIntent(Context context, String filename) {
        // Explicit component intent. The action string picks the branch in onHandleIntent.
        Intent loadIntent = new Intent(ACTION_LOAD, null, context, Radio6134_PlaylistManager.class);

        loadIntent.putExtra(EXTRA_FILENAME, filename);
        // A maxAge of 0 turns off the age check in loadPlaylist. Without this extra,
        // onHandleIntent uses its 24h default.
        loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return loadIntent;
    }


    /**
     * load playlist data from disk.
     * The parameters define which playlist to load.
     * @param filename       name of the playlist to load
     * @param maxAge        oldest allowed age of the stored playlist, not checked if 0 or less
     * @return null in case of failure or a loaded playlist.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {

        // definitions
        long now;
        long age;
        Playlist playlist = null;

        // Stored in the volatile field before load starts, so onStartCommand and onDestroy can
        // cancel it on the main thread while it runs.
        this.playlistLoader = new PlaylistLoader();

        // check if loader operational
        if (this.playlistLoader == null) {
            return null; // failure
        }

        try {

            // load requested playlist from disk
            now = System.currentTimeMillis();
            // now is taken before the load. Example: timestamp 1,000 and now 5,000 give an age of
            // 4,000 ms.
            this.playlistLoader.load(this, filename);

            // check if successful
            if (this.playlistLoader.isCancelled() || this.playlistLoader.hasFailed()) {
                // Status is not changed here, so it stays whatever the caller set (LOADING from
                // onHandleIntent).
                return null; // failure
            }

            // calculate age
            age = now - this.playlistLoader.timestamp;

            // validate age
            if (maxAge > 0 && ((age < 0) || (age > maxAge))) {
                // Only checked when maxAge > 0. With the 24h default of 86,400,000 ms, an age of
                // 90,000,000 is stale. A negative age (timestamp later than now) is stale too.
                setStatus(PlaylistStatus.STALE);
                return null; // stale playlist failure
            }

            // build the playlist from the loaded data
            playlist = this.playlistLoader.createPlaylist(this);

            // success
            setStatus(PlaylistStatus.FRESH);
            // AudioService is told before onHandleIntent stores currentPlaylist and broadcasts. It
            // is not told on stale, failed or cancelled loads.
            AudioService.onPlaylistLoaded(playlist);
            return playlist;

        } catch (FileNotFoundException e) {
            // catch exception
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            // catch another exception
            e.printStackTrace();
            // This catch must stay after FileNotFoundException, its subclass. Java rejects the
            // reverse order.
            setStatus(PlaylistStatus.ERROR_LOADING);
        }

        return null; // fail on exception
    }


    /**
	 * Reads the status from the shared preferences.
     * @param context
     *         The context to read the status from.
     * @return
     *          The current status if one is stored. Else the UNKNOWN status.
     */
	static	PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs;

        // The file name and the "STATUS" key must match setStatus.
        prefs = context.getSharedPreferences("com.mivorio.dev130378.app172387.Radio6134.PlaylistManager", Context.MODE_PRIVATE);

        if (prefs != null) {
            if (prefs.contains("STATUS")){
                // Enum.valueOf throws IllegalArgumentException for a stored name that is no longer
                // a PlaylistStatus constant.
                result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }

        return result;
    }


    /**
     * get the prefix of the intent actions and broadcasts of this service.
     */
    public static String getActionPrefix() {
        // Matches the ACTION_ and BROADCAST_ strings only. The EXTRA_ keys use a prefix without
        // "Radio6134".
        return "com.mivorio.dev130378.app172387.Radio6134.PlaylistManager.";
    }

    /**
	 * Allows to set the current playlist.
     * @param playlist
     *          Contains the playlist. This method can be used to reset the playlist.
     */
	static void setCurrentPlaylist(Playlist playlist) {
        // Passing null clears it. A later EXPAND then ends with ERROR_EXPANDING.
        currentPlaylist = playlist;
    }

    /**
     * Save currentPlaylist to disk.
     * @param playlist       currentPlaylist object to save
     * @param filename       destination file name
     */
    private void savePlaylist(Playlist playlist, String filename) {

        // definitions
        Intent broadCastIntent;

        // validate parameters
        if ((playlist == null) || (filename == null) || "".equals(filename)) {
            // Null or empty arguments write nothing. They report ERROR_SAVING with the filename,
            // which may be null.
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        // SAVING must be set before the loader field is replaced. onDestroy checks it and skips
        // cancelling a save.
        setStatus(PlaylistStatus.SAVING);

        // start saving playlist
        this.playlistLoader = new PlaylistLoader(playlist);

        try {

            // check if loader operational
            if (this.playlistLoader == null) {
                return;
            }

            this.playlistLoader.save(this, filename);
            // Status is set before the broadcast, so receivers calling readStatus already see
            // SAVED.
            setStatus(PlaylistStatus.SAVED);

            // create the broadcast intent
            broadCastIntent = new Intent();
            broadCastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
            broadCastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            broadCastIntent.putExtra(EXTRA_FILENAME, filename);
            this.broadcastManager.sendBroadcast(broadCastIntent);

        } catch (IOException e) {
            // catch another exception
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }

    }

    /**
     * Set the status to the parameter and store it as well in the shared preferences
     * @param s
     *          Contains the new status. Is as well stored in the class variable
     * @see #status
     */
    private void setStatus(PlaylistStatus s) {

        SharedPreferences prefs;
        SharedPreferences.Editor editor;

        // The field feeds broadcastError. The preferences feed the static readers outside this
        // instance.
        this.status = s;

        // store in preferences as well
        prefs = this.getSharedPreferences("com.mivorio.dev130378.app172387.Radio6134.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", s.name());
                // commit() writes synchronously, so the stored status is current before any
                // broadcast that follows.
                editor.commit();
            }
        }
    }

    /**
     * broadcast the current {@link #status} in message
     * @param filename          related filename (not mandatory)
     * @param playlistUid        related playlist UID (not mandatory)
     */
    private void broadcastError(String filename, String playlistUid) {

        // definitions
        Intent broadCastIntent;

        // notify GUI
        broadCastIntent = new Intent();
        broadCastIntent.setAction(BROADCAST_ERROR);
        broadCastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Uses the field, so callers must call setStatus before broadcastError.
        broadCastIntent.putExtra(EXTRA_STATUS, this.status.name());
        if (filename != null) {
            broadCastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistUid != null) {
            broadCastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistUid);
        }
        this.broadcastManager.sendBroadcast(broadCastIntent);

    }


	static Playlist getCurrentPlaylist(){
        return currentPlaylist;
    }


    /**
	 * Tests if the {@link #ACTION_EXPAND} action is requested/performed.
     * @param context
     *          The context to read the status from.
     */
	static boolean isExpanding(ContextWrapper context) {
        // Reads the persisted status, not the field. A value stays until the next setStatus, even
        // after the service or process has ended.
        return readStatus(context)==PlaylistStatus.EXPANDING;
    }

    /**
	 * Tests if the {@link #ACTION_LOAD} or {@link #ACTION_EXPAND} action is requested/performed.
     * @param context
     *          The context to read the status from.
     */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status= readStatus(context);
        return (status==PlaylistStatus.LOADING)||(status==PlaylistStatus.EXPANDING);
    }

    /**
	 * Tests if the {@link #ACTION_SAVE} or {@link #ACTION_EXPAND} action is requested/performed.
     * @param context
     *          The context to read the status from.
     */
	static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status=readStatus(context);
        return ( status==PlaylistStatus.SAVING)|| (status==PlaylistStatus.EXPANDING);
    }

    /*
	 *  Elements of a new IntentService
	 */

    /**
     * Initialise the local Broadcast manager
     */
    @Override
    public void onCreate() {
        // broadcastManager must exist before any intent reaches onHandleIntent or savePlaylist.
        super.onCreate();


        // create local broadcast manager
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }


    /** Cancels a running load (but not a save) or expansion when the service is destroyed. */
    @Override
    public void onDestroy() {

        // A save in progress is never cancelled on destroy, only a pending or running load.
        if ((status != PlaylistStatus.SAVING) && (this.playlistLoader != null)
                && (this.playlistLoader.isPending() || this.playlistLoader.isRunning())) {
            this.playlistLoader.state = PlaylistLoader.LoadState.CANCELLED;
        }
        if ((this.playlistExpander != null) && (this.playlistExpander.isPending() || this.playlistExpander.isRunning())) {
            this.playlistExpander.cancel();
        }
        super.onDestroy();
    }


    /**
     * Runs on the worker thread, one queued intent at a time, so a cancel can only reach a running
     * task through onStartCommand. Every path sets a status before sending its broadcast.
     */
    @Override
    protected void onHandleIntent(Intent intent) {

        // definitions
        String action;
        Playlist playlist;

        // abort if no valid request
        if (intent == null) {
            return;
        }

        // get the action type
        action = intent.getAction();

        // process request
        if (ACTION_LOAD.equals(action)) {

            // The 24h default is 86,400,000 ms and applies only when the extra is absent.
            setStatus(PlaylistStatus.LOADING);

            // set default age value to 24h
            long interval = 24L * 60L * 60L * 1000L;

            //
            //	Read Parameter bundle
            //
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, interval);

            // Filename is a required parameter
            if ((filename != null) && !"".equals(filename)) {

                // Checked after loadPlaylist. A load that finished just before a cancel is still
                // reported as cancelled and is not stored in currentPlaylist, though AudioService
                // was already told. cancelled is never reset in this instance.
                playlist = loadPlaylist(filename, maxAge);

                // abort if task was cancelled
                if (this.cancelled || this.playlistLoader != null && this.playlistLoader.isCancelled() ||
                        this.playlistExpander != null && this.playlistExpander.isCancelled()) {
                    // change status and inform GUI
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                // check whether call was successful
                if (playlist != null) {

                    // notify GUI
                    if (playlist != null) {
                        // currentPlaylist is replaced before the broadcast, so receivers calling
                        // getCurrentPlaylist get the new playlist.
                        Intent broadCastIntent = new Intent();
                        broadCastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadCastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // store it in static playlist variable
                        currentPlaylist = playlist;
                        broadCastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadCastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        this.broadcastManager.sendBroadcast(broadCastIntent);
                    }
                    return;
                } else {
                    // create the broadcast intent

                    Intent broadCastIntent = new Intent();
                    broadCastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    broadCastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The status carries the reason for the failure, for example STALE or
                    // NOT_FOUND.
                    broadCastIntent.putExtra(EXTRA_STATUS, this.status.name());
                    broadCastIntent.putExtra(EXTRA_FILENAME, filename);
                    this.broadcastManager.sendBroadcast(broadCastIntent);
                    return;
                }
            } else {
                // Missing or empty filename.
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }
        } else if (ACTION_EXPAND.equals(action)) {
            //
            //		Process EXPAND ACTION:
            //
            setStatus(PlaylistStatus.EXPANDING);

            // get the current playlist object to use
            playlist = currentPlaylist;
            // EXPAND needs a playlist already in currentPlaylist. Otherwise it ends with
            // ERROR_EXPANDING and no ids.
            if (playlist != null) {
                final Playlist sourcePlaylist = playlist;
                // Taken before playlist is reassigned, so error broadcasts still name the source
                // playlist.
                final String targetPlaylistUid = playlist.id;
                final boolean storeExpandedPlaylist;
                // Absent extras give 0, which is never a valid resource id. getStringArray then
                // throws Resources.NotFoundException, which is not caught here.
                final int audioFilesResourceId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int audioTitlesResourceId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int audioDescrResourceId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int audioTrackTypesResourceId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                // filename is optional parameter
                final String filename = intent.getStringExtra(EXTRA_FILENAME);

                // check input parameters
                storeExpandedPlaylist = !"".equals(filename)
                        && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                // abort operation if cancelled
                if (this.cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    playlist = null;
                    return;
                } else if (playlist != null) {

                    // obtain working resources instance
                    final Resources resources = this.getResources();
                    if (resources != null) {

                        // create a new object
                        this.playlistExpander = new PlaylistExpander(playlist.id, playlist.title);

                        // check if we got an object
                        if (this.playlistExpander != null) {
                            // load the string arrays from resources
                            final String[] audioFiles = resources.getStringArray(audioFilesResourceId);
                            final String[] audioTitles = resources.getStringArray(audioTitlesResourceId);
                            final String[] audioDescr = resources.getStringArray(audioDescrResourceId);
                            final String[] audioTypes = resources.getStringArray(audioTrackTypesResourceId);

                            // copy the playlist properties to the expander
                            this.playlistExpander.description =
                                    playlist.description;
                            this.playlistExpander.imageUrl =
                                    playlist.imageUrl;
                            this.playlistExpander.author =
                                    playlist.author;
                            this.playlistExpander.link =
                                    playlist.link;

                            // initiate playlist expanding
                            playlist = this.playlistExpander
                                    .expand(audioFiles, audioTitles, audioDescr, audioTypes)
                                    .build();
                        } else {
                            playlist = null;
                        }
                    } else {
                        playlist = null;
                    }
                }

                // abort if expanding was cancelled
                if ((this.playlistExpander != null) && this.playlistExpander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, targetPlaylistUid);
                    return;
                }

                // check whether call was successful
                if (playlist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService gets the source playlist, not the expanded one, before
                    // currentPlaylist is replaced.
                    AudioService.onPlaylistExpanded(sourcePlaylist);


                    // notify GUI
                    if (playlist != null) {

                        // create the broadcast intent
                        Intent broadCastIntent = new Intent();
                        broadCastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadCastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // store it in static playlist variable
                        currentPlaylist = playlist;
                        broadCastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        this.broadcastManager.sendBroadcast(broadCastIntent);
                    }

                    // save the expanded playlist if requested
                    if (storeExpandedPlaylist) {
                        // Runs after the EXPANDED broadcast. Status moves on to SAVING, then SAVED
                        // or ERROR_SAVING, each with its own broadcast.
                        savePlaylist(playlist, filename);
                    }
                    return;

                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, targetPlaylistUid);
                    return;
                }

            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }

        } else if (ACTION_SAVE.equals(action)) {
            //
            //		Process SAVE ACTION:
            //
            // default: save currentPlaylist to disk

            // set status
            setStatus(PlaylistStatus.SAVING);

            //
            //	Read Parameter bundle
            //

            // Filename is a required parameter
            playlist = currentPlaylist;
            // Validation happens in savePlaylist. A null currentPlaylist or filename ends with
            // ERROR_SAVING.
            final String filename = intent.getStringExtra(EXTRA_FILENAME);

            savePlaylist(playlist, filename);
        } else if (ACTION_CANCEL.equals(action)) {

            // blank
            // ... the cancellation is handled in the onStartCommand method
        }
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread as soon as the intent arrives, unlike the queued
        // onHandleIntent, so it can stop a running load or expansion.
        if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {

            // set cancellation flag
            this.cancelled = true;

            // cancel loading
            if (this.playlistLoader != null) {
                this.playlistLoader.state = PlaylistLoader.LoadState.CANCELLED;
            }

            // cancel expanding
            if (this.playlistExpander != null) {
                this.playlistExpander.cancel();
            }

            // stopSelf() without an id ends the service even with intents still queued. Those
            // requests are not handled.
            stopSelf();

        }
        // The cancel intent is still queued. onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }
}
