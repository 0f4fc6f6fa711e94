/*
 * Shows one radio playlist and plays it through a bound AudioService, with an AudioCacheService
 * bound alongside for downloads and cache states. The playlist is either built at once from
 * resource arrays or, when expandable, loaded, expanded and saved by the Radio6139_PlaylistManager
 * service. That service reports back through local broadcasts, which replace the playlist, update
 * the adapter and hand the list to the player. onStart binds both services and registers three
 * receivers, and onStop saves, cancels, unbinds and unregisters them. Each context menu entry
 * carries its action in the group id and the track index in the item id.
 */
package com.mivorio.dev130378.app172387;

import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Acts as the click listener for the playback buttons, the list rows and the row context menus, so
 * onClick, onItemClick and onCreateItemContextMenu receive events from the views and the adapter
 * wired up in onCreate and refreshPlaylistView.
 */
public class Radio6139 extends MivorioActivity implements View.OnClickListener,
        AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {

    // Used for playing music, etc.
    private AudioService audioService;

    // Used for manipulating the cache.
    private AudioCacheService cacheService;
    /**
     * cacheBound becomes true only in cacheConnection.onServiceConnected. cacheStarting is raised
     * just before bindService, so a second onStart before the connection arrives does not bind
     * twice. onStop unbinds when either flag is set and then clears both.
     */
    private boolean cacheBound;
    private boolean cacheStarting;
    /**
     * Cleared when the cache service disconnects; nothing in this class assigns it a non-null
     * value.
     */
    private PendingLoader cacheBinding;

    // Receivers for signals broadcast by the AudioService.
    private AudioServiceReceiver audioServiceReceiver;

    // Receivers for signals broadcast by the SetRingtoneService.
    private SetRingtoneReceiver ringtoneReceiver;

    // Receivers for signals broadcast by the PlaylistManagerService.
    private PlaylistManagerReceiver playlistReceiver;

    private static boolean enabled = true;

    // Used to send local broadcasts to our own receivers.
    private LocalBroadcastManager broadcastManager;

    // Header text.
    private TextView trackTitleView;
    /**
     * Mirrors the text last given to setTrackTitle, even when the title view is missing. It is
     * saved under "StatusText" and reapplied in onCreate, and the receivers compare it with the
     * no_track string to decide whether to blank the title.
     */
    private String statusText;
    /**
     * Started each time the cache service connects and cancelled in onStop, so at most one
     * reconciliation pass runs per bind.
     */
    private PlaylistCacheTask cacheTask;

    // Used for retrieving info on the current track.
    private View trackInfoView;
    /**
     * Vertical scroll offset of the description inside the track info dialog. It is captured in
     * onSaveInstanceState, restored in onCreate (default 0), reset to 0 for each new dialog and
     * applied in onPrepareDialog through a posted scrollTo.
     */
    int trackInfoScrollY;
    /**
     * Text shown by the track info dialog, filled by fillTrackInfo and carried across recreation
     * through the saved-state bundle. An empty or null field hides its section in onPrepareDialog.
     */
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast, trackInfoDescription;
    /**
     * Track whose information is being fetched. Context menu group 6 sets it before showing the
     * progress dialog, and onPrepareDialog reads it to pick a fetcher. It is cleared when the
     * fetch finishes, fails or is cancelled, and saved as a parcelable so a rotation restarts the
     * fetch.
     */
    AudioItem pendingTrack;
    /**
     * The running fetch. The progress dialog's cancel listener and onDestroy call cancel(true) on
     * it, and showTrackInfoDialog drops it once results arrive.
     */
    TrackInfoTask trackInfoTask;
    /**
     * A live stream whose uri equals this value is not queried again; onPrepareDialog goes
     * straight to the dialog with empty stream info. It is saved and restored under the key
     * "LastBad7Html".
     */
    volatile String lastBadHtml;

    // This is true if the original playlist was expandable.
    private boolean playlistExpandable;

    // If this is true, we will automatically start playing a track when the service is created.
    private boolean needsAutoPlay;

    // This is true if the activity is just being restarted after a config change.
    private boolean retainingConfig;

    // The playlist shown by this activity.
    private Playlist playlist;

    // For the recycler view.
    protected RecyclerView playlistView;
    /**
     * Kept so savePlaylistState can read the first fully visible row and refreshPlaylistView can
     * scroll back to it.
     */
    protected LinearLayoutManager layoutManager;

    // Used to bind and unbind from the player service.
    private boolean serviceBound = false;
    /**
     * Raised before each bindService of the player so onStart does not bind again while the
     * connection is still pending. playTrack also raises it when it rebinds.
     */
    private boolean serviceStarting = false;
    /**
     * On connect, the service gets this activity's playlist when it has none, or the activity
     * adopts the service's copy when both describe the same list. A list the service is already
     * playing that differs from this one is left untouched. After that, a requested auto-play
     * runs: the intent's AutoPlayTrack index first, otherwise track 0 when needsAutoPlay is set.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The binder only holds a reference to the service, so audioService can come back
            // null; the checks below guard every use.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;
            // Runs before the playlist is handed over, so the controls reflect the service only
            // when it is already playing this list, as isPlayingCurrentPlaylist requires.
            updatePlaybackUi();
            if (audioService != null && isPlayingCurrentPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }

            // Get the playlist, if there is one, and send it to the service.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // An empty service playlist counts the same as none, so a fresh service always
                // receives this list with auto-play off.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                } else {
                    boolean samePlaylist = playlist.isSameAs(servicePlaylist);
                    if (samePlaylist) {
                        // Adopting the service's instance lets the activity and the player share
                        // one current index and playback state. The adapter is pointed at the same
                        // object so its rows follow the player.
                        playlist = servicePlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        AudioListAdapter adapter = (AudioListAdapter) playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                // -1 means no auto-play was requested. Both flags are cleared after one use so a
                // later reconnect does not start playback again.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    needsAutoPlay = false;
                } else if (needsAutoPlay) {
                    playTrack(0);
                    needsAutoPlay = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            // Only the bound flag is dropped. audioService keeps its reference until onDestroy,
            // which is why later calls still go through isPlayingCurrentPlaylist.
            serviceBound = false;
        }
    };

    // Connection to the audio cache service.
    private ServiceConnection cacheConnection = new ServiceConnection() {
        // Runs once the cache service is bound. It points the service at its cache file, asks it
        // to load this screen's cache data, and then starts PlaylistCacheTask. The task reads
        // activity.cacheService, so it has to start after the field is assigned here.
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;
            cacheService.switchToFile("audio_cache.dat");
            cacheService.requestLoad("Radio6139_cache.dat");
            cacheTask = new PlaylistCacheTask();
            cacheTask.activity = Radio6139.this;
            cacheTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            // Only the flags are reset here; onStop is where cacheService is nulled.
            cacheBound = false;
            cacheBinding = null;
        }
    };

    // Playback controls.
    private TextView currentTimeView;
    /**
     * Looked up lazily by resetProgress and nulled in onStop. While it is null, progressRunnable
     * falls back to updating only the time text.
     */
    private SeekBar progressBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    // Toolbar and tab theme color state.
    int themeColor = -1;
    /**
     * Status color from the toolbar swatch, applied as the background of the controls layout in
     * onToolbarSwatchReady.
     */
    private int toolbarColor;
    /**
     * Icon and text color for the playback controls. applyToolbarColors recomputes it from the
     * theme or from the swatch's tab icon color.
     */
    private int currentColor = 0xDFFFFFFF;
    /**
     * Tinted variant that applyToolbarColors derives from currentColor whenever the toolbar theme
     * attribute resolves.
     */
    private int currentAltColor = 0xDFFFFFFF;

    // The refresh menu item.
    private MenuItem refreshMenuItem;
    /**
     * needRefreshAction decides whether onCreateOptionsMenu keeps the refresh item.
     * progressWhenReady records a refresh animation requested before the menu existed, so the
     * animation starts as soon as the item is found. Both survive recreation through the
     * saved-state bundle.
     */
    private boolean needRefreshAction;
    private boolean progressWhenReady;

    // Sharing.
    private boolean shareAllowed = true;
    /**
     * When true, the share item is forced into the action bar with an icon; when false, it is
     * removed from the menu.
     */
    private boolean shareOptionVisible = true;

    // Ringtone configuration.
    private boolean ringtoneAllowed = true;
    /**
     * Together with ringtoneAllowed these gate which context menu entries appear and whether their
     * selection is acted on.
     */
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    /**
     * A ringtone request waiting on a permission: the type is 1 (ringtone), 2 (notification) or 3
     * (alarm), matching the switch in setRingtoneWithPermission, plus the track index. Both are -1
     * when nothing is pending and are cleared on every refusal, cancel or result.
     */
    private int pendingPermissionType = -1;
    private int pendingTrackIndex = -1;

    // Which player mode to use for streams.
    private PlayerType playerMode = PlayerType.STREAM;

    // This makes it so we don't have to create new toasts all the time.
    private Toast toast = null;

    // Timer display variables.
    private boolean blinkVisible = false;
    /**
     * Each tick flips the time text's visibility. Because blinkVisible starts false, the first
     * tick hides the text and the next one shows it again. startBlinking runs it while playback is
     * paused, and stopBlinking and onStop stop it and leave the text visible.
     */
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public final void run() {
            // The time view is found lazily by setTimeText, so ticks before that lookup do
            // nothing.
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Created on the thread that constructs the activity. Posting to it moves dialog work there,
     * whatever thread reports a track info result.
     */
    private final Handler handler = new Handler();

    // Display rotation when the activity was created.
    private int rotation = -1;

    // If this is set, we will auto-play the requested track when the main service connects.
    private int autoPlayTrack = -1;

    /**
     * Builds the controls and list, restores saved state, and then either starts the playlist
     * itself or, when the playlist manager is already loading, waits for its broadcasts. The order
     * matters: the saved flags must be read before the playlist branch, because they pick the
     * cache age passed to loadPlaylist.
     */
    @Override
    public void onCreate(Bundle savedState) {
        super.onCreate(savedState);

        // GET A LOCAL BROADCAST MANAGER.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        // SET UP THE TOOLBAR.
        setToolbarTitle(R.string.Radio6139_activity_title);

        // CONFIGURE THE MUSIC CONTROLS VIEW STUB.
        final ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        // With the inflated id set to NO_ID, the inflated controls keep the id from their own
        // layout. If inflation yields nothing, the stub is hidden.
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null)
                stub.setVisibility(View.GONE);
        }

        // Get controls from the inflated stub.
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        // Only play, pause and stop are wired here; each click ends up in onClick, which
        // dispatches on the view id.
        if (playButton != null)
            playButton.setOnClickListener(this);
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);
        if (stopButton == null)
            stopButton = (ImageButton) findViewById(R.id.stop);
        if (stopButton != null)
            stopButton.setOnClickListener(this);

        // GET THE RECYCLER VIEW.
        playlistView = (RecyclerView) findViewById(R.id.recycler);
        // The list does not change size because of its content, so RecyclerView can skip relayout
        // of the parent when the adapter changes.
        playlistView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        playlistView.setLayoutManager(layoutManager);

        // GET THE THEME COLOR.
        if (themeColor == -1)
            themeColor = AppColors.getDefaultColor(this);
        // CHECK THE SAVED INSTANCE.
        // Whether track info was being shown or retrieved when the instance was saved.
        boolean doingSomething = false;
        // doingSomething is true when a track info fetch was pending or the info dialog was open
        // at save time. It later chooses a max age of 0 instead of the usual one for loadPlaylist.
        if (savedState != null) {
            showingTrackInfo = savedState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedState.getString("LastBad7Html");
            pendingTrack = (AudioItem) savedState.getParcelable("GettingTrackInfo");
            doingSomething = pendingTrack != null || showingTrackInfo;
            trackInfoTitle = savedState.getString("TrackInfoTitle");
            trackInfoAlbum = savedState.getString("TrackInfoAlbum");
            trackInfoArtist = savedState.getString("TrackInfoArtist");
            trackInfoYear = savedState.getString("TrackInfoYear");
            trackInfoShoutcast = savedState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedState.getString("TrackInfoDescription");
            // Defaults to 0 because onSaveInstanceState writes this key only while the info dialog
            // is showing.
            trackInfoScrollY = savedState.getInt("TrackInfoScrollY", 0);
            statusText = savedState.getString("StatusText");
            if (statusText != null)
                setTrackTitle(statusText);
            // Restored so the refresh animation resumes once the menu is recreated and
            // onCreateOptionsMenu sees the flag.
            progressWhenReady = savedState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedState.getBoolean("PlaylistIsExpandable");
        }

        // CHECK THE INTENT.
        final Intent intent = getIntent();
        // getIntExtra returns -1 when the extra is missing, which is the same "no auto-play" value
        // used everywhere else.
        if (intent != null) {

            // If this is set, we will auto-play this track number.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
        }

        // INITIALIZE THE PLAYLIST IF THE PLAYLIST MANAGER DOESN'T HAVE ONE YET.
        needsAutoPlay = false;

        // If the manager is already loading, another instance started it and its result arrives
        // through PlaylistManagerReceiver; starting a second load here would duplicate the work.
        final boolean needsInit = !Radio6139_PlaylistManager.isLoading(this);
        if (needsInit) {
            // The expandable path loads the saved playlist asynchronously with a max age of
            // 86400000 ms, which is 24 hours, or 0 in the cases named below. The result comes back
            // as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which triggers an expansion.
            playlistExpandable =
                    Playlist.isExpandable(this, R.array.Radio6139_track_types, R.array.Radio6139_track_files);
            if (playlistExpandable) {
                // Set so the options menu keeps its refresh item for an expandable playlist.
                needRefreshAction = true;
                // Ignore the cache age if track info was being shown or retrieved.
                loadPlaylist(!showingTrackInfo && !doingSomething ? 86400000L : 0L);
            } else {
                // A non-expandable playlist is built synchronously from the four parallel resource
                // arrays and shown at once; no manager broadcast is involved.
                final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Radio6139/radio_playlist_172387_130378_6139";
                final Playlist.PlaylistExpander loaded = expander.fromResources(this, R.array.Radio6139_track_files,
                        R.array.Radio6139_track_titles,
                        R.array.Radio6139_track_descriptions,
                        R.array.Radio6139_track_types);
                loaded.source = Playlist.PlaylistSource.AUTOMATIC;
                loaded.shuffleMode = getPlaylistMode();
                loaded.repeatMode = Playlist.RepeatMode.OFF;
                // The class name becomes the playlist id, the same id expandPlaylist gives its
                // expander.
                loaded.id = getClass().getName();
                playlist = loaded.build();
                // Installs the adapter and may start a pending auto-play if the player service is
                // already connected.
                refreshPlaylistView();
            }
        } else {

            // With no saved state, the expandable flag is recomputed from resources. After
            // recreation it comes from the bundle, set in the restore block above.
            if (savedState == null) {
                needRefreshAction = playlistExpandable =
                        Playlist.isExpandable(this, R.array.Radio6139_track_types, R.array.Radio6139_track_files);
            }

            // If the playlist manager is still expanding the playlist, start the refresh animation.
            if (Radio6139_PlaylistManager.isExpanding(this))
                startRefreshAnimation();
        }

        // SET THE VOLUME CONTROL STREAM.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // DISPLAY AN AD IF NEEDED AND REMEMBER THE ROTATION.
        AdLoader.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        // Rotation stays -1 when no default display is returned.
        final Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
            rotation = display.getRotation();

        // APPLY THE TOOLBAR COLORS.
        applyToolbarColors(-1);
    }

    /**
     * Reloads the ad into the same layout that onCreate used.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onStart() {
        // Binding happens here rather than in onCreate, so the services stay alive only while the
        // activity is started; onStop unbinds.
        super.onStart();

        // BIND TO THE AUDIO SERVICE.
        // This will ensure it doesn't get destroyed until we've unbound from it.
        playerMode = PodcastPreferences.getPlayerType(this);
        // serviceStarting blocks a second bind between bindService and onServiceConnected. Both
        // flags are reset in onStop.
        if (!serviceBound && !serviceStarting) {
            // Set before bindService so the guard above holds until onServiceConnected or onStop
            // runs.
            serviceStarting = true;
            // Uses the explicit START action with player type 3. BIND_AUTO_CREATE creates the
            // service if it is not running, and the binding keeps it alive.
            final Intent intent = new Intent("com.mivorio.dev130378.app172387.audio.action.START", null,
                    Radio6139.this, AudioService.class);
            intent.putExtra("com.mivorio.dev130378.app172387.extra.PLAYER_TYPE", 3);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        // Same guard pattern as the player binding, using cacheStarting.
        if (!cacheBound && !cacheStarting) {
            cacheStarting = true;
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // HOOK UP THE AUDIO SERVICE RECEIVER.
        if (audioServiceReceiver == null) {
            // Receivers are created afresh on each start because onStop unregisters them and nulls
            // the fields. They are registered with the LocalBroadcastManager, so only broadcasts
            // sent inside this process arrive.
            final IntentFilter intentFilter = new IntentFilter(
                    "com.mivorio.dev130378.app172387.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev130378.app172387.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev130378.app172387.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev130378.app172387.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev130378.app172387.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        // HOOK UP THE RINGTONE RECEIVER.
        if (ringtoneReceiver == null) {
            // Ringtone service results: success and error actions.
            IntentFilter intentFilter = new IntentFilter(
                    "com.mivorio.dev130378.app172387.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev130378.app172387.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }

        // HOOK UP THE PLAYLIST MANAGER RECEIVER.
        if (playlistReceiver == null) {
            // Manager results: loaded, not loaded, saved, expanded and error.
            // PlaylistManagerReceiver branches on these action strings, so the strings here and
            // there have to stay identical.
            final IntentFilter intentFilter = new IntentFilter(
                    "com.mivorio.dev130378.app172387.Radio6139.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev130378.app172387.Radio6139.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev130378.app172387.Radio6139.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev130378.app172387.Radio6139.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev130378.app172387.Radio6139.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }

        // Refreshes the controls from whatever service reference is held; it does nothing until a
        // service playing this playlist is available.
        updatePlaybackUi();
    }

    @Override
    protected void onStop() {
        // Teardown mirrors onStart: save, cancel the background pass, unbind, unregister, then
        // stop UI timers.
        super.onStop();

        // Saving is skipped while the manager reports busy, so a save is not queued behind or
        // during a load or expansion it is still running.
        if (playlistExpandable && !Radio6139_PlaylistManager.isBusy(this)) {
            savePlaylist();
        }

        // cancel(true) also makes isCancelled() true, which ends the task's per-track loop early
        // and keeps onPostExecute from touching the adapter.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbinds even while the bind is still pending (serviceStarting), so a connection
        // requested in onStart is always released.
        if (serviceBound || serviceStarting) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceStarting = false;
        }
        if (cacheBound || cacheStarting) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheStarting = false;
            // The cache reference is dropped here, but audioService is kept until onDestroy.
            cacheService = null;
        }

        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // Stops the one-second progress updates that updatePlaybackUi posts on the time view.
        if (currentTimeView != null)
            currentTimeView.removeCallbacks(progressRunnable);
        // The time text is made visible again so that a blink stopped mid-cycle does not leave it
        // hidden.
        if (blinker != null) {
            blinker.stop();
            if (currentTimeView != null)
                currentTimeView.setVisibility(View.VISIBLE);
        }
        // Clearing these forces fresh lookups. With trackTitleView null, the next updatePlaybackUi
        // rewrites the title from the service's now-playing text.
        trackTitleView = null;
        progressBar = null;

        stopRefreshAnimation();
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        // Returns false, so the base class does not apply its own window color here.
        return false;
    }

    /**
     * Yields "radio_event": "Radio" lowercased plus "_event".
     */
    private static String getAnalyticsEvent() {
        return "Radio".toLowerCase() + "_event";
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Saves the list position on every pause, so refreshPlaylistView can scroll back after the
     * activity is recreated or the playlist is reloaded.
     */
    @Override
    protected void onPause() {
        super.onPause();

        // SAVE THE PLAYLIST STATE.
        savePlaylistState();

        // The configuration is only retained once onRetainCustomNonConfigurationInstance() is called.
        retainingConfig = false;
    }

    /**
     * Empty override with no super call, so whatever the base class does on a leave hint is
     * skipped for this screen.
     */
    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * For an expandable playlist, coming back from stopped resumes from the stage the manager
     * reports: EXPANDED runs a fresh expansion, and SAVED reloads the saved file with the 24 hour
     * (86400000 ms) max age. Other statuses do nothing here.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        // PLAYLIST EXPANSION.
        if (playlistExpandable) {
            AdLoader.reset();
            final PlaylistStatus status = Radio6139_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    /**
     * A status color of -1 means the swatch has none, so the controls keep their background.
     * tabIconColor is passed on as is, and -1 makes applyToolbarColors fall back to the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int statusColor, int tabIconColor) {
        if (statusColor != -1) {
            toolbarColor = statusColor;
            final LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColors(tabIconColor);
    }

    /**
     * Marks the coming restart as a configuration change; onPause sets the flag back to false.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedState) {
        super.onRestoreInstanceState(savedState);
    }

    /**
     * Keys must match the reads in onCreate, including the odd "LastBad7Html" key; a mismatch
     * silently restores nulls or defaults.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // SAVE INFORMATION ON THE SELECTED TRACK.
        if (pendingTrack != null) {
            // Saved only while a fetch is pending; onCreate treats a restored track as "doing
            // something".
            outState.putParcelable("GettingTrackInfo", pendingTrack);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // Get the saved scrollview position.
        if (showingTrackInfo && trackInfoView != null) {
            // The scroll offset is read from the live dialog view, and only while the dialog is
            // showing.
            final View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        // Both refresh flags are saved so the menu and its animation come back as they were.
        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio6139_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Delegates to the shared static checker with the "material" key.
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * One checker is shared by every instance because the field is static.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The menu resource is inflated each time, and items are then removed or configured from the
     * current flags. This method is also where a refresh animation requested earlier actually
     * starts.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        final MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // SHOW THE SHARE OPTION IF APPROPRIATE.
        if (shareOptionVisible) {
            // Set the action item.
            final MenuItem shareOption = menu.findItem(R.id.share);
            // When shown, the share item is pinned to the action bar with its icon.
            if (shareOption != null) {
                shareOption.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareOption != null) {
                    shareOption.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareOption.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else
            menu.removeItem(R.id.share);

        // SHOW THE REFRESH MENU ITEM IF NECESSARY.
        if (needRefreshAction) {
            // Holding the item lets startRefreshAnimation and stopRefreshAnimation swap its action
            // view later.
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady)
                startRefreshAnimation();
        } else {
            // With the item gone, refreshMenuItem is nulled, so startRefreshAnimation only records
            // progressWhenReady.
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        // Finishes through the base class's three-argument variant.
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * handled records whether this method consumed the item; anything left unhandled goes to the
     * base class. A false from the base makes this method return false too.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean handled = false;
        switch (item.getItemId()) {
            // Always answers with the "no current track" toast, whatever is playing.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            // The repeat items act only when a playlist exists; otherwise handled stays false and
            // the base class sees the item.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            // Both shuffle items change and persist the mode without a toast (null message) and
            // leave handled false, so the base class also receives them.
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            // Stopping goes through startService with the service's own stop action instead of a
            // direct method call.
            case R.id.stop:
                // Stop the music.
                if (audioService != null) {
                    final Intent intent = new Intent(audioService.getStopAction(), null,
                            Radio6139.this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            // Builds the share text in order of preference: the service's now-playing text when it
            // is active, with a remote item's uri appended; otherwise the playlist's current
            // track; otherwise the app name. For example, now-playing "Song" on a remote item with
            // uri u gives listening_to("Song") + " " + u.
            case R.id.share:

                // SHARE WHAT IS PLAYING OR SELECTED.
                String content = "";

                // See what the audio service is playing.
                if (audioService != null && audioService.isActive()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    // Empty text and the no_track placeholder are both treated as having nothing
                    // to share.
                    if (nowPlaying != null && nowPlaying.length() > 0
                            && !nowPlaying.equals(getString(R.string.no_track))) {
                        nowPlaying = getString(R.string.listening_to, nowPlaying);
                        content = nowPlaying;
                    }
                    AudioItem currentItem = audioService.getCurrentItem();

                    // If the current track is a link, append it.
                    if (currentItem != null && currentItem.isRemote()) {
                        // The space is added only when some text already precedes the uri.
                        if (content.length() > 0)
                            content += " ";
                        content += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // Only used when the service is inactive and the playlist has a current index,
                    // that is, not -1.
                    final AudioItem currentItem = playlist.getCurrentItem();
                    content = buildTrackText(currentItem);
                }

                // Falls back to "listening to" plus the app name for the theme color.
                if (content.length() == 0)
                    content = getString(R.string.listening_to, AppColors.getAppName(this, themeColor));

                // Sent as plain text through ACTION_SEND, so any app that accepts text can receive
                // it.
                final Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, content);
                startActivity(shareIntent);
                handled = true;
                break;
            case R.id.refresh:
                // The list position is saved before the expansion so the refreshed list can scroll
                // back to it.
                savePlaylistState();
                expandPlaylist();
                getActivityTitleForAnalytics();
                handled = true;
                break;
        }

        if (!handled) {
            if (!super.onOptionsItemSelected(item))
                return false;
        }
        return true;
    }

    /**
     * Play, pause and stop act only through the service when it is bound. Prev and next use the
     * service when it plays this playlist and otherwise move this playlist's cursor locally. The
     * two indicator ids toggle shuffle and cycle the repeat mode with a toast.
     */
    @Override
    public void onClick(View control) {

        if (control == null)
            return;

        final int id = control.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                // The playlist is handed to the service on every play press, so play always
                // targets this screen's list even if the service held another one.
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                final Intent intent = new Intent(audioService.getPlayAction(), null, this,
                        audioService.getClass());
                // Starts at the playlist's current index, or 0 when there is no playlist.
                intent.putExtra("com.mivorio.dev130378.app172387.extra.TRACK_INDEX",
                        playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.mivorio.dev130378.app172387.extra.PLAYER_TYPE", 3);
                startService(intent);
                getActivityTitleForAnalytics();
            }
            // Pause the track.
        } else if (id == R.id.pause) {
            if (audioService != null) {
                final Intent intent = new Intent(audioService.getPauseAction(), null, this,
                        audioService.getClass());
                startService(intent);
            }
            // Stop the track.
        } else if (id == R.id.stop) {
            if (audioService != null) {
                final Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
            // Move to previous track.
        } else if (id == R.id.prev) {
            // The service is asked to step only when it is playing this list. Otherwise the local
            // cursor moves and the adapter redraws without any audio starting.
            if (isPlayingCurrentPlaylist()) {
                final Intent intent = new Intent(audioService.getPreviousAction(), null,
                        this, audioService.getClass());
                startService(intent);
            } else {
                if (playlist != null) {
                    playlist.previous();
                    final RecyclerView.Adapter adapter = playlistView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            // Move to next track.
        } else if (id == R.id.next) {
            if (isPlayingCurrentPlaylist()) {
                final Intent intent = new Intent(audioService.getNextAction(), null, this,
                        audioService.getClass());
                startService(intent);
            } else {
                if (playlist != null) {
                    // Passes AdvanceReason.MANUAL to the playlist's advance.
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    final RecyclerView.Adapter adapter = playlistView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.indicator_shuffle) {
            // Toggle.
            if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL)
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on));
            else
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off));
        } else if (id == R.id.indicator_repeat) {
            // Cycle to the next setting.
            Playlist.RepeatMode mode = getRepeatMode();
            // Cycles OFF to ONE_TRACK, ONE_TRACK to ALL_TRACKS and ALL_TRACKS back to OFF, with a
            // toast for each new mode.
            switch (mode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
            }
        }
    }

    @Override
    protected void onDestroy() {

        // CANCEL THE PENDING TASK IF NECESSARY.
        // Nobody is going to be around to do anything with it!
        if (trackInfoTask != null) {
            // Cancelling here keeps the task from reporting into an activity that no longer
            // exists.
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrack = null;
        // Only the reference is dropped; unbinding already happened in onStop.
        audioService = null;

        // Base class.
        super.onDestroy();
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as RecyclerView's NO_POSITION of -1, are ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);
        getActivityTitleForAnalytics();
    }

    /**
     * Each added entry uses its group id as the action code (1 ringtone, 2 notification sound, 3
     * alarm sound, 4 share, 6 track info) and the row position as its item id.
     * onContextItemSelected reads both back to act on the right track.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        // Invalid positions produce no entries at all.
        if (playlist != null && playlist.isValidIndex(position)) {
            final AudioItem itemToMenuize = playlist.getItem(position);
            if (itemToMenuize != null) {
                // A null item still gets the generic header and the ringtone and share entries,
                // but no track info entry.
                menu.setHeaderTitle(itemToMenuize.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also requires telephony, as reported by hasPhoneService.
            if (ringtoneAllowed && hasPhoneService())
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            if (notificationAllowed)
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            if (alarmAllowed)
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            if (shareAllowed)
                menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * Dispatches on the group id set when the menu was built and treats the item id as the
     * playlist index. Returning true consumes the selection, and unknown groups go to the base
     * class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {

        // This is the ID for the item that was pressed.
        int pressedId = item.getItemId();
        // Item id -1 carries no track index, so the base class handles it.
        if (pressedId == -1) {
            return super.onContextItemSelected(item);
        }

        // Get the group ID for the selected menu item.
        final int groupId = item.getGroupId();
        boolean logEvent = false;
        switch (groupId) {
            // Stores the track and opens the progress dialog; onPrepareDialog then starts the
            // matching fetcher.
            case 6:
                if (playlist != null) {
                    final AudioItem playItem = playlist.getItem(pressedId);
                    if (playItem != null) {
                        pendingTrack = playItem;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                return true;
            // For groups 1 to 3 the group number becomes the pending permission type. Without
            // WRITE_SETTINGS access the user is first sent to the system settings screen, and
            // onActivityResult retries with the same type and index.
            case 1:
                if (ringtoneAllowed) {
                    if (canWriteSettings())
                        setRingtoneWithPermission(1, pressedId);
                    else
                        requestWriteSettingsPermission(1, pressedId);
                    return true;
                }
                break;
            case 2:
                if (notificationAllowed) {
                    if (canWriteSettings())
                        setRingtoneWithPermission(2, pressedId);
                    else
                        requestWriteSettingsPermission(2, pressedId);
                    return true;
                }
                break;
            case 3:
                if (alarmAllowed) {
                    if (canWriteSettings())
                        setRingtoneWithPermission(3, pressedId);
                    else
                        requestWriteSettingsPermission(3, pressedId);
                    return true;
                }
                break;
            // Shares buildTrackText for the chosen track. A missing item or a missing playlist
            // shows an error toast and falls through to break, so the method still returns true.
            case 4:
                if (shareAllowed) {

                    // Get the selected item and share it.
                    String outText;
                    Intent shareIntent = null;
                    if (playlist != null) {
                        final AudioItem selectedItem = playlist.getItem(pressedId);
                        if (selectedItem != null) {

                            // Make the text to share.
                            outText = buildTrackText(selectedItem);
                            // Falls back to the app name text when the built text is empty.
                            if (outText.length() == 0)
                                outText = getString(R.string.listening_to,
                                        AppColors.getAppName(this, themeColor));

                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, outText);

                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    // Send the share item to the sharing services.
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                        return true;
                    }

                }
                break;
            // Queues a download and hands the cache service a PendingIntent that plays the track
            // in the AudioService when it finishes. Live streams and items that are not
            // downloadable are skipped.
            case 11:
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(pressedId);
                    if (selectedItem != null && selectedItem.isDownloadable()) {

                        // Can't download streaming files.
                        if (!selectedItem.type.isLiveStream()) {
                            // Each PendingIntent gets a new request code from RequestCodes.next().
                            // PendingIntents that differ only in extras would otherwise be treated
                            // as the same one, and the earlier extras would be kept.
                            int autoPlayId = RequestCodes.next();
                            final Playlist currentPlaylist = playlist;
                            final String title = selectedItem.title;
                            // The play intent names the track index, player type 3, the playlist
                            // id, the manager's action prefix and, when set, the title, so
                            // playback can find the right list later.
                            final Intent autoPlayIntent = new Intent(
                                    "com.mivorio.dev130378.app172387.audio.action.PLAY", null, this,
                                    AudioService.class);
                            autoPlayIntent.putExtra("com.mivorio.dev130378.app172387.extra.TRACK_INDEX", pressedId);
                            autoPlayIntent.putExtra("com.mivorio.dev130378.app172387.extra.PLAYER_TYPE", 3);
                            if (currentPlaylist != null) {
                                autoPlayIntent.putExtra("com.mivorio.dev130378.app172387.extra.PLAYLIST_ID",
                                        currentPlaylist.id);
                            }
                            autoPlayIntent.putExtra("com.mivorio.dev130378.app172387.extra.PLAYLIST_MANAGER_PREFIX",
                                    Radio6139_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty()) {
                                autoPlayIntent.putExtra("com.mivorio.dev130378.app172387.extra.TITLE", title);
                            }
                            // The nested load intent lets the receiver reload the saved playlist
                            // file before playing.
                            final Intent loadIntent = Radio6139_PlaylistManager.createLoadIntent(
                                    this, "Radio6139_playlist.json");
                            autoPlayIntent.putExtra("com.mivorio.dev130378.app172387.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, RequestCodes.next(),
                                            loadIntent, 0));
                            final PendingIntent autoPlayPending = PendingIntent.getService(
                                    this, autoPlayId, autoPlayIntent, 0);
                            // Uses the bound cache service directly when available; otherwise it
                            // starts the service with a DOWNLOAD intent carrying the same
                            // auto-play PendingIntent.
                            if (autoPlayPending != null) {
                                if (cacheService != null) {
                                    cacheService.download(selectedItem.uri, false, true,
                                            autoPlayPending);
                                } else {
                                    final Intent cacheIntent = new Intent(
                                            "com.mivorio.dev130378.app172387.AudioCache.action.DOWNLOAD", null,
                                            getApplicationContext(), AudioCacheService.class);
                                    cacheIntent.putExtra(
                                            "com.mivorio.dev130378.app172387.extra.FROM_URI", selectedItem.uri);
                                    cacheIntent.putExtra("com.mivorio.dev130378.app172387.extra.AUTOPLAY", true);
                                    cacheIntent.putExtra("com.mivorio.dev130378.app172387.extra.AUTOPLAY_INTENT",
                                            autoPlayPending);
                                    startService(cacheIntent);
                                }
                            } else {
                                // Without a PendingIntent nothing is queued, and the user is told
                                // the audio service could not be started.
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                                return true;
                            }

                            logEvent = true;
                        }
                    }
                }
                break;
            // Download only, with no auto-play. Again live streams are skipped, and the bound
            // service is preferred over a DOWNLOAD intent with AUTOPLAY set to false.
            case 12:
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(pressedId);
                    if (selectedItem != null && selectedItem.isDownloadable()) {

                        // Streams can't be downloaded.
                        if (!selectedItem.type.isLiveStream()) {

                            // Let the cache service do it.
                            if (cacheService != null) {
                                cacheService.downloadFile(selectedItem.uri);
                                return true;
                            }
                            final Intent intent = new Intent("com.mivorio.dev130378.app172387.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev130378.app172387.extra.FROM_URI",
                                    selectedItem.uri);
                            intent.putExtra("com.mivorio.dev130378.app172387.extra.AUTOPLAY", false);
                            startService(intent);
                            return true;
                        }
                    }
                }
                break;
            // Cancelling needs the bound cache service; without it the selection falls through and
            // is still reported as handled.
            case 13:
                if (playlist != null) {
                    if (cacheService != null) {
                        AudioItem selectedItem = playlist
                                .getItem(pressedId);
                        if (selectedItem != null) {
                            cacheService.cancelDownload(selectedItem.uri);
                            return true;
                        }
                    }
                }
                break;
            // Both groups simply play the track at the item id.
            case 14:
            case 15:
                playTrack(pressedId);
                logEvent = true;
                break;
            // Pause and stop (group 17) act only when the service is playing this playlist and the
            // chosen row is its current track; otherwise nothing is sent.
            case 16:
                if (audioService != null && playlist != null) {
                    final boolean playerWorking = playlist
                            .isSameAs(audioService.getPlaylist());
                    if (playerWorking && playlist.isCurrentIndex(pressedId)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        final Intent intent = new Intent(audioService.getPauseAction(), null, this,
                                audioService.getClass());
                        startService(intent);
                        return true;
                    }
                }
                break;
            case 17:
                if (audioService != null && playlist != null) {
                    final boolean playerWorking = playlist
                            .isSameAs(audioService.getPlaylist());
                    if (playerWorking && playlist.isCurrentIndex(pressedId)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        final Intent intent = new Intent(audioService.getStopAction(), null, this,
                                audioService.getClass());
                        startService(intent);
                        return true;
                    }
                }
                break;
            // Resets the stored progress of the track to 0. If the track is the one playing from
            // this list, playback is stopped first. The adapter redraws only when something
            // changed.
            case 18:
                // Mark as unplayed.
                if (audioService != null && playlist != null) {
                    final boolean playerWorking = playlist
                            .isSameAs(audioService.getPlaylist());
                    boolean dataChanged = false;
                    if (playerWorking && playlist.isCurrentIndex(pressedId)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.stopPlayback();
                        if (cacheService != null) {
                            // Progress is keyed by the track's uri in the cache service.
                            cacheService.updateProgress(playlist.getUri(pressedId), 0);
                        }
                        dataChanged = true;
                    } else if (cacheService != null) {
                        cacheService.updateProgress(playlist.getUri(pressedId), 0);
                        dataChanged = true;
                    }
                    if (dataChanged) {
                        final RecyclerView.Adapter adapter = playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                break;
            // Deletes the cached file through the bound service, or with a DELETE intent when the
            // service is not bound.
            case 19:
                if (playlist != null) {
                    AudioItem selectedItem = playlist
                            .getItem(pressedId);
                    if (selectedItem != null) {
                        if (cacheService != null) {
                            cacheService.deleteCachedFile(selectedItem.uri);
                            return true;
                        }
                        final Intent intent = new Intent("com.mivorio.dev130378.app172387.AudioCache.action.DELETE",
                                null,
                                getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.mivorio.dev130378.app172387.extra.FROM_URI", selectedItem.uri);
                        startService(intent);
                        return true;
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }

        // Only groups that end in break with logEvent set get here; the flag triggers a call to
        // getActivityTitleForAnalytics.
        if (logEvent) {
            getActivityTitleForAnalytics();
        }
        return true;
    }

    /**
     * Managed dialogs are prepared each time they are shown. The info dialog is filled from the
     * trackInfo fields, and the progress dialog starts the fetch that will fill them.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_TRACK_INFORMATION:
                // The view comes from onCreateDialog; without it, or when the flag is off, the
                // dialog is shown unchanged.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView tv = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (tv != null) {
                        // An empty or null title shows the track_has_no_title string instead.
                        tv.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                    }
                    // Each optional section has a heading, a line and a text view, and all three
                    // are shown or hidden together depending on whether the field has text. The
                    // same pattern repeats for album, year, stream info and description.
                    View sep1 = trackInfoView.findViewById(R.id.artist_heading);
                    View sep2 = trackInfoView.findViewById(R.id.artist_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (sep1 != null)
                            sep1.setVisibility(View.VISIBLE);
                        if (sep2 != null)
                            sep2.setVisibility(View.VISIBLE);
                        if (tv != null) {
                            tv.setText(trackInfoArtist);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (sep1 != null)
                            sep1.setVisibility(View.GONE);
                        if (sep2 != null)
                            sep2.setVisibility(View.GONE);
                        if (tv != null)
                            tv.setVisibility(View.GONE);
                    }
                    sep1 = trackInfoView.findViewById(R.id.album_heading);
                    sep2 = trackInfoView.findViewById(R.id.album_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (sep1 != null)
                            sep1.setVisibility(View.VISIBLE);
                        if (sep2 != null)
                            sep2.setVisibility(View.VISIBLE);
                        if (tv != null) {
                            tv.setText(trackInfoAlbum);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (sep1 != null)
                            sep1.setVisibility(View.GONE);
                        if (sep2 != null)
                            sep2.setVisibility(View.GONE);
                        if (tv != null)
                            tv.setVisibility(View.GONE);
                    }
                    sep1 = trackInfoView.findViewById(R.id.year_heading);
                    sep2 = trackInfoView.findViewById(R.id.year_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (sep1 != null)
                            sep1.setVisibility(View.VISIBLE);
                        if (sep2 != null)
                            sep2.setVisibility(View.VISIBLE);
                        if (tv != null) {
                            tv.setText(trackInfoYear);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (sep1 != null)
                            sep1.setVisibility(View.GONE);
                        if (sep2 != null)
                            sep2.setVisibility(View.GONE);
                        if (tv != null)
                            tv.setVisibility(View.GONE);
                    }
                    sep1 = trackInfoView.findViewById(R.id.shoutcast_heading);
                    sep2 = trackInfoView.findViewById(R.id.shoutcast_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (sep1 != null)
                            sep1.setVisibility(View.VISIBLE);
                        if (sep2 != null)
                            sep2.setVisibility(View.VISIBLE);
                        if (tv != null) {
                            tv.setText(trackInfoShoutcast);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (sep1 != null)
                            sep1.setVisibility(View.GONE);
                        if (sep2 != null)
                            sep2.setVisibility(View.GONE);
                        if (tv != null)
                            tv.setVisibility(View.GONE);
                    }
                    sep1 = trackInfoView.findViewById(R.id.description_heading);
                    sep2 = trackInfoView.findViewById(R.id.description_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (sep1 != null)
                            sep1.setVisibility(View.VISIBLE);
                        if (sep2 != null)
                            sep2.setVisibility(View.VISIBLE);
                        if (tv != null) {
                            tv.setText(trackInfoDescription);
                            tv.setVisibility(View.VISIBLE);
                            // The scroll is posted so it runs after the text is laid out;
                            // scrolling before layout would have no content height to scroll into.
                            final ScrollView sv = (ScrollView) trackInfoView
                                    .findViewById(R.id.scrollview);
                            if (sv != null)
                                sv.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        sv.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                        }
                    } else {
                        if (sep1 != null)
                            sep1.setVisibility(View.GONE);
                        if (sep2 != null)
                            sep2.setVisibility(View.GONE);
                        if (tv != null)
                            tv.setVisibility(View.GONE);
                    }
                }
                return;
            // Picks a fetcher by track kind: a stream query for live streams, metadata from the
            // asset file for bundled assets, and a remote fetch by uri for everything else. Each
            // one reports back through showTrackInfoDialog.
            case DIALOG_GETTING_TRACK_INFO: {
                // Track we're getting info for.
                final AudioItem track = this.pendingTrack;
                if (track != null) {
                    // A live stream whose uri equals lastBadHtml skips the query and shows the
                    // dialog with empty stream info.
                    if (track.type.isLiveStream()) {
                        // Only query the stream if it didn't give bad HTML last time.
                        if (isDifferentFromLastBad(track.uri)) {
                            pendingTrack = track;
                            final StreamInfoTask streamTask = new StreamInfoTask(new ShoutcastListener(this, track));
                            trackInfoTask = streamTask;
                            streamTask.execute(track.uri);
                            return;
                        }
                        showTrackInfoDialog(track, ShoutcastInfo.empty());
                        return;
                    }
                    pendingTrack = track;
                    final TrackInfoCallback infoListener = new TrackInfoLoadCallback(this, track);
                    // Assets are read through a file descriptor from the asset manager, so the
                    // path has to include the playlist folder.
                    if (track.isAsset()) {
                        final AudioMetadataTask metadataTask = new AudioMetadataTask(infoListener);
                        trackInfoTask = metadataTask;
                        try {
                            String fileAndFolder = track.uri;
                            // The asset path is the track uri, prefixed by the playlist folder
                            // when one is set. For example, folder "a" and uri "b.mp3" open
                            // "a/b.mp3".
                            String folder = playlist != null ? playlist.folder : null;
                            // An empty folder string is treated the same as no folder.
                            if (folder != null && !"".equals(folder)) {
                                fileAndFolder = folder + "/" + fileAndFolder;
                            }
                            metadataTask.execute(getAssets().openFd(fileAndFolder));
                        } catch (IOException e) {
                            // When the asset cannot be opened, the fetch state is cleared and a
                            // fallback task is posted so the dialog still resolves.
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrack = null;
                            if (handler != null) {
                                handler.post(new TrackInfoFallbackTask(this, track));
                            }
                        }
                        return;
                    }
                    // Any track that is neither a live stream nor an asset is fetched by its uri.
                    final RemoteTrackInfoTask remoteTask = new RemoteTrackInfoTask(infoListener);
                    trackInfoTask = remoteTask;
                    remoteTask.execute(track.uri);
                    return;
                }

                // There is no track to get information about.
                if (handler != null) {
                    // Posted rather than run inline so the error handling happens after this
                    // preparation returns.
                    handler.post(new TrackInfoErrorTask(this));
                }
                return;
            }
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case DIALOG_TRACK_INFORMATION:
                // The inflated view is kept in trackInfoView because onPrepareDialog fills it and
                // onSaveInstanceState reads its scroll position.
                trackInfoView = LayoutInflater.from(this)
                        .inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public final void onClick(DialogInterface dialog, int whichButton) {
                                        // Both OK and cancel clear the flag, so the dialog is not
                                        // reopened after a rotation once it has been dismissed.
                                        showingTrackInfo = false;
                                    }
                                })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
            case DIALOG_GETTING_TRACK_INFO:
                // Indeterminate because the fetchers report no progress, only a final result.
                final ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                // Cancelling stops the task and removes the dialog, so the next
                                // showDialog builds a fresh one. It only acts while a task exists.
                                if (trackInfoTask != null) {
                                    trackInfoTask.cancel(true);
                                    trackInfoTask = null;
                                    pendingTrack = null;
                                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                                }
                            }
                        });
                return progressDialog;
            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * Points the list at the current playlist, scrolls back to the saved row and, if the player
     * service is connected, runs a pending auto-play. It is called after every playlist
     * replacement.
     */
    private void refreshPlaylistView() {

        // BAIL IF THE VIEW ISN'T READY.
        if (playlistView == null)
            return;

        // UPDATE THE ADAPTER'S PLAYLIST OR MAKE A NEW ADAPTER.
        if (playlistView.getAdapter() == null) {

            // The adapter gets this activity as click and context-menu listener along with the row
            // layout.
            playlistView.setAdapter(new AudioListAdapter(this, this, this,
                    playlist, R.layout.audio_list_row_radio6139));
        } else {
            final AudioListAdapter adapter = (AudioListAdapter) playlistView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // RESTORE THE SAVED LIST INDEX.
        final SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            // Reads the row saved by savePlaylistState from the activity's private preferences,
            // defaulting to 0.
            int listIndex = prefs.getInt(STATE_LIST_INDEX, 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(listIndex);
        }

        // START ANY PENDING AUTO-PLAY.
        if (playlist != null && audioService != null) {
            // Only reached when both the playlist and the service exist, so an auto-play request
            // made before the service connects is handled by playerConnection instead.
            if (autoPlayTrack >= 0) {
                // A TRACK IS BEING AUTO-PLAYED IF THIS IS SET.
                final boolean sameList = playlist.isSameAs(audioService.getPlaylist());
                // && binds tighter than ||, so this reads isStopped() || (isPaused() &&
                // !sameList). A service paused on this same list is not restarted, but the request
                // is still cleared.
                if (audioService.isStopped()
                        || audioService.isPaused() && !sameList) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (needsAutoPlay) {
                final boolean sameList = playlist.isSameAs(audioService.getPlaylist());
                // Same rule as above, but it plays the first track.
                if (audioService.isStopped()
                        || audioService.isPaused() && !sameList) {
                    playTrack(0);
                }
            } else {
                // Nothing was pending, so the flag is left as it is.
                return;
            }
            needsAutoPlay = false;
        }
    }

    /**
     * Asks the playlist manager to load the saved JSON file no older than maxAgeMillis. The answer
     * arrives as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which leads to expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMillis) {

        // Ask the playlist manager to load the saved playlist.
        final Intent serviceIntent = new Intent("com.mivorio.dev130378.app172387.Radio6139.PlaylistManager.action.LOAD",
                null, this, Radio6139_PlaylistManager.class);
        serviceIntent.putExtra("com.mivorio.dev130378.app172387.PlaylistManager.extra.FILENAME",
                "Radio6139_playlist.json");
        serviceIntent.putExtra("com.mivorio.dev130378.app172387.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMillis);
        startService(serviceIntent);
    }

    /**
     * Expands the playlist from its resource arrays in the manager service, with saving turned on
     * afterwards. PLAYLIST_EXPANDED, or an ERROR with status ERROR_EXPANDING, stops the refresh
     * animation started here.
     */
    private void expandPlaylist() {

        // Expand the playlist and save it afterwards.
        final Intent serviceIntent = new Intent("com.mivorio.dev130378.app172387.Radio6139.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Radio6139_PlaylistManager.class);
        // The manager's current playlist is seeded with a list carrying this screen's path, modes
        // and id before the service starts. This mirrors the fields onCreate sets for a
        // non-expandable list.
        final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio6139/radio_playlist_172387_130378_6139";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.id = getClass().getName();
        Radio6139_PlaylistManager.setCurrentPlaylist(expander.build());
        // Resource ids are sent instead of the arrays themselves; the manager service resolves
        // them.
        serviceIntent.putExtra("com.mivorio.dev130378.app172387.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio6139_track_files);
        serviceIntent.putExtra("com.mivorio.dev130378.app172387.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio6139_track_titles);
        serviceIntent.putExtra("com.mivorio.dev130378.app172387.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio6139_track_descriptions);
        serviceIntent.putExtra("com.mivorio.dev130378.app172387.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio6139_track_types);
        serviceIntent.putExtra("com.mivorio.dev130378.app172387.PlaylistManager.extra.FILENAME",
                "Radio6139_playlist.json");
        // Asks the manager to save after expanding, which is why the EXPANDED handler does not
        // call savePlaylist.
        serviceIntent.putExtra("com.mivorio.dev130378.app172387.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);
        startService(serviceIntent);
        startRefreshAnimation();
    }

    /**
     * The playlist goes to the manager through Radio6139_PlaylistManager.setCurrentPlaylist, not
     * as an intent extra, and it is set just before the SAVE service starts.
     */
    private void savePlaylist() {
        final Intent archiveIntent = new Intent("com.mivorio.dev130378.app172387.Radio6139.PlaylistManager.action.SAVE",
                null, this, Radio6139_PlaylistManager.class);
        archiveIntent.putExtra("com.mivorio.dev130378.app172387.PlaylistManager.extra.FILENAME",
                "Radio6139_playlist.json");
        Radio6139_PlaylistManager.setCurrentPlaylist(playlist);
        startService(archiveIntent);
    }

    /**
     * A named preferences file that holds the PLAYLIST_MODE and REPEAT_MODE keys; it is separate
     * from the activity preferences that store the list position.
     */
    private SharedPreferences getPrefs() {
        return this.getSharedPreferences("com.mivorio.dev130378.app172387.AudioActivity", Context.MODE_PRIVATE);
    }

    // This just gets and returns the shuffle mode.
    private Playlist.ShuffleMode getPlaylistMode() {

        // A stored mode wins, then the playlist's mode, then the service's, then SEQUENTIAL.
        // Enum.valueOf throws IllegalArgumentException if the stored string is not a ShuffleMode
        // constant name.
        Playlist.ShuffleMode mode = getPrefs().contains("PLAYLIST_MODE") ? Playlist.ShuffleMode.valueOf(getPrefs().getString("PLAYLIST_MODE", null)) : null;
        if (mode != null)
            return mode;

        // Use the playlist.
        else if (playlist != null) {
            return playlist.shuffleMode;
        }

        // Use the service.
        else if (audioService != null) {
            return audioService.getShuffleMode();
        }

        // Otherwise, use default.
        else
            return Playlist.ShuffleMode.SEQUENTIAL;
    }

    private Playlist.RepeatMode getRepeatMode() {
        // Unlike shuffle, repeat is read only from preferences, defaulting to OFF.
        return Playlist.RepeatMode.valueOf(getPrefs().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
    }

    /**
     * Applies the mode to this playlist and to the service's playlist, which can be a different
     * object, then persists it with a synchronous commit. A toast appears only for a non-empty
     * message, so menu callers that pass null get none.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
        }
        final SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Same pattern as setPlaylistMode, except that the service is updated through its own
     * setRepeatMode method rather than through its playlist.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        final SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Key shared by savePlaylistState and refreshPlaylistView in the activity's private
     * preferences.
     */
    private static final String STATE_LIST_INDEX = "listIndex";

    /**
     * Writes the first fully visible row, together with the playlist's playback state name and
     * current index, to the activity's private preferences.
     */
    private void savePlaylistState() {

        // MAKE SURE THE VIEW MANAGER IS THERE.
        if (layoutManager == null)
            return;

        // Get the first completely visible item.
        int savedPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
        // With no fully visible row, such as an empty list, NO_POSITION is replaced by 0.
        if (savedPosition == RecyclerView.NO_POSITION) {
            savedPosition = 0;
        }

        // Use preferences to save state.
        final SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {

                // Save the list position and playback state.
                editor.putInt(STATE_LIST_INDEX, savedPosition);
                // Playback fields are written only when a playlist exists; the list index is
                // written regardless.
                if (playlist != null) {
                    editor.putString("playerState",
                            playlist.playbackState.name());
                    editor.putInt("currentTrack",
                            playlist.getCurrentIndex());
                }

                // Commit.
                editor.commit();
            }
        }
    }

    /**
     * Set by showTrackInfoDialog and cleared by the dialog's OK and cancel listeners. It survives
     * recreation, so the dialog is reopened with the same content.
     */
    boolean showingTrackInfo;

    /**
     * Ids for the managed dialogs used with showDialog and removeDialog.
     */
    private static final int DIALOG_TRACK_INFORMATION = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    // Builds the "listening to" text for a track.
    private String buildTrackText(AudioItem track) {
        // Returns the "listening to" string around the track text. The text is the title with any
        // artist, album and year in parentheses, followed by the uri for remote tracks, or just
        // the uri when there is no title.
        String text = "";
        if (track != null) {
            String title = track.title;
            if (title != null && title.length() > 0) {
                String artist = track.artist;
                String album = track.album;
                String year = track.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // For example, title "T" with artist "A" and year "Y" but no album gives "T (A,
                // Y)". Album "B" alone gives "T (B)", and year "Y" alone gives "T (Y)".
                if (hasArtist || hasAlbum || hasYear) {
                    String details = title + " (";
                    if (hasArtist) {
                        details = details + artist;
                        if (hasAlbum)
                            details = details + ", " + album;
                        if (hasYear)
                            details = details + ", " + year;
                    } else if (!hasAlbum) {
                        if (hasYear)
                            details = details + year;
                    } else {
                        details = details + album;
                        if (hasYear)
                            details = details + ", " + year;
                    }
                    title = details + ")";
                }
                // Remote tracks get a space and their uri appended, giving "T (A, Y) u" for uri u.
                text = track.isRemote() ? (title.length() > 0 ? title + " " : title) + track.uri : title;
            } else {
                // Without a title, the uri stands in, and a null or empty uri leaves the text
                // empty.
                String uri = track.uri;
                if (uri != null && uri.length() > 0) {
                    text = track.uri;
                }
            }
        }
        return getString(R.string.listening_to, text);
    }

    // Fills the track info fields for a stream.
    private void fillTrackInfo(AudioItem track, ShoutcastInfo info) {
        // Fills the dialog fields for a stream: the station title, plus the current song when
        // known, and a block of status, listener, peak, max and bitrate lines. Artist, album and
        // year are emptied so their sections are hidden.
        String shoutcastText;
        // The empty info is recognised by identity with ShoutcastInfo.empty(), so only that shared
        // instance counts as "no info".
        if (info != null && info != ShoutcastInfo.empty()) {
            String separator = System.getProperty("line.separator");
            // With a song title, the result is the track title, a blank line and then the song
            // title; without one, only the track title.
            trackInfoTitle = info.getSongTitle().length() > 0 ?
                    track.title + separator + separator + info.getSongTitle() :
                    track.title;
            shoutcastText =
                    getString(info.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + separator +
                            getString(R.string.metadata_current_listeners,
                                    info.currentListeners, info.uniqueListeners) + separator +
                            getString(R.string.metadata_peak_listeners, info.peakListeners) + separator +
                            getString(R.string.metadata_max_listeners, info.maxListeners) + separator +
                            getString(R.string.metadata_bitrate, info.bitrate);
        } else {
            trackInfoTitle = track.title;
            shoutcastText = "";
        }
        trackInfoShoutcast = shoutcastText;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = track.description;
    }

    /**
     * Called by the fetch callbacks once results are in. The task and track are cleared at once,
     * and the dialog work is posted to the handler so it runs on the thread that created the
     * activity, whichever thread reports.
     */
    void showTrackInfoDialog(final AudioItem track, final ShoutcastInfo info) {

        // WE'RE NOT GETTING THE TRACK INFO ANYMORE.
        trackInfoTask = null;
        pendingTrack = null;
        if (handler != null) {
            // The progress dialog is removed before the info dialog opens, and the scroll is reset
            // so a new track starts at the top.
            handler.post(new Runnable() {
                @Override
                public final void run() {

                    // Dismiss the dialog.
                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    // Generate the text.
                    fillTrackInfo(track, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFORMATION);
                }
            });
        }
    }

    /**
     * Both buttons share clickListener, which tells them apart by its which argument. Cancelling
     * the dialog, for example with back, goes to cancelListener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Shows exactly one of play and pause. Pause appears only when playback is running and the
     * service is playing this playlist, so playback of another list still shows play here.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean isPlaying = playing && isPlayingCurrentPlaylist();
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True only when the cache service, a non-empty file name and the file at the service's cached
     * path all exist.
     */
    private boolean isCachedFileAvailable(AudioCacheService cacheService, String fileName) {
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getCachedPath(fileName)).exists();
    }

    /**
     * A null uri never counts as different, so a null stream uri is not queried.
     */
    private boolean isDifferentFromLastBad(String uri) {
        return uri != null && !uri.equals(lastBadHtml);
    }

    /**
     * Hands newPlaylist to the service while keeping the service's current track selected in it.
     * When the service is playing some other list, one that neither matches the old playlist nor
     * is the same as the new one, the service is left alone.
     */
    private void updateServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.ensureInitialized();
                // If the service's list matches the old playlist, no track search is needed; only
                // the playback state is copied.
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // Keep the service's current track selected in the new playlist.
                    int index = servicePlaylist.getCurrentIndex();
                    // The service's index is trusted only when the item at that index is the
                    // service's current item. Otherwise the current item is looked up in the new
                    // list, first as an item and then by uri.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            index = newPlaylist.indexOf(current);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(current.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index that was not found (-1) leaves the new list's current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list takes the service's playback state so the rows show the right
                // state.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Request code for the system write-settings screen, kept apart from the 1 to 3 codes used for
     * storage permission requests.
     */
    private static final int RINGTONE_SETTINGS_PERMISSION_REQUEST = 50;

    /**
     * Android M and later check Settings.System.canWrite; earlier versions need no runtime grant
     * and always return true.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            return Settings.System.canWrite(this);
        else
            return true;
    }

    /**
     * Stores the pending request and explains why write-settings access is needed. Confirming
     * opens the system screen for this package, whose result arrives in onActivityResult;
     * declining or cancelling clears the pending values.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
        pendingPermissionType = requestCode;
        pendingTrackIndex = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev130378.app172387"));
                                startActivityForResult(intent, RINGTONE_SETTINGS_PERMISSION_REQUEST);
                                break;
                            default:
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * Also needs storage permission. If it is missing, the user may be shown a rationale and then
     * asked, with the ringtone type as request code, so onRequestPermissionsResult finishes the
     * job. If the permission is already granted, the ringtone is set immediately and the pending
     * values are cleared.
     */
    private void setRingtoneWithPermission(int requestCode, int trackIndex) {
        pendingPermissionType = requestCode;
        pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // pendingPermissionType is still the type stored above, so
                                        // the result comes back under code 1, 2 or 3.
                                        ActivityCompat.requestPermissions(Radio6139.this,
                                                new String[]{
                                                        android.Manifest.permission
                                                                .WRITE_EXTERNAL_STORAGE
                                                },
                                                pendingPermissionType);
                                        break;
                                    default:
                                        pendingPermissionType = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{
                                android.Manifest.permission.WRITE_EXTERNAL_STORAGE },
                        requestCode);
            }
        } else {
            // Maps 1, 2 and 3 to the RingtoneManager types for ringtone, notification and alarm.
            switch (requestCode) {
                case 1:
                    setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingPermissionType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Codes 1 to 3 are the ringtone type requests made in setRingtoneWithPermission, and the track
     * comes from pendingTrackIndex. The pending values are cleared afterwards for every code,
     * including those passed to the base class.
     */
    @Override
    public void onRequestPermissionsResult(
            int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
        pendingPermissionType = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        switch (requestCode) {

            // Returning from the write-settings screen retries the whole request when access is
            // now granted and a request is pending. The retry goes through the storage permission
            // check again.
            case RINGTONE_SETTINGS_PERMISSION_REQUEST: {

                // Did the permission come through?
                if (canWriteSettings()) {
                    // Try it again if applicable.
                    if (pendingPermissionType != -1 && pendingTrackIndex != -1)
                        setRingtoneWithPermission(pendingPermissionType, pendingTrackIndex);
                } else {
                    // Do nothing.  They would have to start the action over again.
                    pendingPermissionType = -1;
                    pendingTrackIndex = -1;
                }
            }
        }

        // Finish the request.
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * One Toast is reused, so a new message replaces the text of the one on screen instead of
     * queueing another.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * The view is found on first use and cached; the blinker and the progress updates rely on this
     * lookup.
     */
    private void setTimeText(String text) {
        if (currentTimeView == null)
            currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(text);
    }

    /**
     * -1 means take the color from the toolbar theme; if that theme attribute does not resolve,
     * currentColor stays unchanged. Any other value is used as given. The alternate color is then
     * the theme's tint of currentColor, or currentColor itself without the attribute.
     */
    private void applyToolbarColors(int tabIconColor) {
        // THEME PROVIDED COLORS TOOLBAR.
        if (tabIconColor == -1) {
            int accentThemeResource = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (accentThemeResource != 0) {
                tabIconColor = ThemeUtils.getTextColor(ThemeUtils.getThemeStyle(this, accentThemeResource));
                currentColor = tabIconColor;
            }
        }
        // USER PROVIDED TOOLBAR.
        else
            currentColor = tabIconColor;
        currentAltColor = currentColor;
        int accentThemeResource = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (accentThemeResource != 0) {
            currentAltColor = ThemeUtils.getTintColor(ThemeUtils.getThemeStyle(this, accentThemeResource), currentColor);
        }

        // Controls.
        final ImageView playView = (ImageView) findViewById(R.id.play);
        // SRC_IN replaces each icon's color with currentColor while keeping its shape from the
        // image's alpha.
        if (playView != null)
            playView.setColorFilter(currentColor, PorterDuff.Mode.SRC_IN);
        final ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null)
            pauseView.setColorFilter(currentColor, PorterDuff.Mode.SRC_IN);
        final TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null)
            titleView.setTextColor(currentColor);
        final TextView timeView = (TextView) findViewById(R.id.time_current);
        if (timeView != null)
            timeView.setTextColor(currentColor);
        final ImageView stopView = (ImageView) findViewById(R.id.stop);
        if (stopView != null)
            stopView.setColorFilter(currentColor, PorterDuff.Mode.SRC_IN);
    }

    /**
     * Checks in order: external storage is mounted, a playlist exists, the index is valid, the
     * track is not a live stream, and, for the ringtone type only, the device has telephony. Each
     * failure shows a toast and returns. The request then goes to SetRingtoneService.
     */
    private void setRingtone(int trackIndex, int ringtoneType) {

        // PERFORM A TON OF SANITY/ERROR CHECKING.
        // Make sure external storage is mounted.
        final String status = Environment.getExternalStorageState();
        if (!Environment.MEDIA_MOUNTED.equals(status)) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }

        // See if the playlist is null.
        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        // Now we can finally get the item we're trying to save.
        AudioItem track = null;
        if (playlist.isValidIndex(trackIndex))
            track = playlist.getItem(trackIndex);
        if (track == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }

        // LIVE STREAMS CAN'T BE USED.
        final boolean isShoutcast = track.type.isLiveStream();
        if (isShoutcast) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }

        // RINGTONES NEED A DEVICE WITH TELEPHONY.
        final boolean hasPhone = hasPhoneService();
        if (!hasPhone && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }

        // SEND THE REQUEST TO THE SERVICE.
        final Intent intent = new Intent(this, SetRingtoneService.class);
        // The folder travels with the item so the service can find asset tracks in a playlist
        // folder.
        intent.putExtra("com.mivorio.dev130378.app172387.SetRingtoneService.AUDIO_ITEM", track);
        intent.putExtra("com.mivorio.dev130378.app172387.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("com.mivorio.dev130378.app172387.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
        startService(intent);
    }

    /**
     * Only the three RingtoneManager types are accepted; any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        final int resId;
        switch (ringtoneType) {
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
        }
        return getString(resId);
    }

    /**
     * The text is recorded in statusText even when the title view is missing, so it is saved and
     * restored later.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null)
            trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(title);
    }

    /**
     * Selects the track in the playlist and tells the service to play it. Nothing is sent when the
     * adapter has no item at that index or no service reference is held.
     */
    private void playTrack(int trackIndex) {

        // SET THE NEW CURRENT TRACK ON THE PLAYLIST.
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        // Get the item the user selected.
        final AudioListAdapter adapter = (AudioListAdapter) playlistView.getAdapter();
        // The item is taken from the adapter, not the playlist, so an index the adapter does not
        // know ends the call.
        final AudioItem track = adapter != null ? adapter.getItem(trackIndex) : null;
        if (track != null) {
            if (audioService != null) {
                // The service gets this activity's playlist first so the TRACK_INDEX extra refers
                // to this list.
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setAutoPlay(false);
                final Intent intent = new Intent(audioService.getPlayAction(), null, this,
                        audioService.getClass());
                intent.putExtra("com.mivorio.dev130378.app172387.extra.TRACK_INDEX", trackIndex);
                startService(intent);
                // Clearing the cached title view makes updatePlaybackUi rewrite the header with
                // the new now-playing text.
                trackTitleView = null;
                // If the connection flag is down, the play intent is also used to rebind;
                // otherwise the controls are updated at once.
                if (!serviceBound) {
                    serviceStarting = true;
                    bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updatePlaybackUi();
                }
            }
        }
    }

    /**
     * True only when a service and a playlist exist and the playlist isSameAs the service's. Most
     * UI updates and receiver handling are gated on this.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null && playlist != null
                && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * A missing TelephonyManager counts as having a phone; only PHONE_TYPE_NONE returns false.
     */
    private boolean hasPhoneService() {
        final TelephonyManager phone =
                (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return phone == null || phone.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Puts the progress layout in the refresh item's place. Before the menu exists, it only sets
     * progressWhenReady so onCreateOptionsMenu can start the animation later.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            progressWhenReady = false;
        } else {
            progressWhenReady = true;
        }
    }

    /**
     * Clears the flag as well, so a recreated menu does not start the animation again.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null)
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
        progressWhenReady = false;
    }

    /**
     * Only acts when the time view exists, and leaves it visible.
     */
    private void stopBlinking() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void startBlinking() {
        if (blinker != null) {
            blinker.start();
        }
    }

    /**
     * Puts the seek bar back to 0 and the time text to "0:00", finding the bar first if needed.
     */
    private void resetProgress() {
        if (progressBar == null)
            progressBar = (SeekBar) findViewById(R.id.seekbar);
        if (progressBar != null)
            progressBar.setProgress(0);
        setTimeText("0:00");
    }

    /**
     * Updates the header, time and buttons only when the service is playing this playlist. While
     * it is playing, a one-second refresh is scheduled on the time view.
     */
    private void updatePlaybackUi() {

        // See what the audio service is doing.
        if (audioService != null && isPlayingCurrentPlaylist()) {

            // Get the current time.
            if (audioService.isActive()) {
                // The header is written only when no title view is cached, that is after onStop or
                // playTrack cleared it, so a title from a broadcast is not overwritten on every
                // update.
                if (trackTitleView == null)
                    setTrackTitle(audioService.getNowPlayingText());
                final int audioOffset = audioService.getPosition();
                // -1 means no position, which is shown as "0:00".
                if (audioOffset != -1)
                    setTimeText(TimeFormatter.format(audioOffset));
                else
                    setTimeText("0:00");
                if (audioService.isPlaying()) {
                    if (currentTimeView != null) {
                        currentTimeView.removeCallbacks(progressRunnable);
                        // Any earlier scheduled update is removed first, so only one refresh chain
                        // runs. setTimeText just above has already found currentTimeView.
                        currentTimeView.postDelayed(progressRunnable, 1000);
                    }
                }
            } else {
                setTimeText("0:00");
            }

            // Get the play/pause button state.
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Refreshes the position about once a second while the service reports playing, and
     * reschedules itself on the seek bar when present or on the time view otherwise. It stops
     * rescheduling once playback is not running.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (progressBar != null) {
                    int audioOffset = audioService.getPosition();
                    if (audioOffset != -1) {
                        progressBar.setProgress(audioOffset);
                        setTimeText(TimeFormatter.format(
                                audioOffset));
                    } else {
                        // A position of -1 is passed to the bar as is, while the text shows
                        // "0:00".
                        progressBar.setProgress(audioOffset);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying())
                        progressBar.postDelayed(this, 1000);
                } else {
                    int audioOffset = audioService.getPosition();
                    if (audioOffset != -1) {
                        setTimeText(TimeFormatter.format(
                                audioOffset));
                    } else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying())
                        currentTimeView.postDelayed(this, 1000);
                }
            }
        }
    };

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.mivorio.dev130378.app172387.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
        }
    }

    /**
     * Applies the manager's results. LOADED and EXPANDED replace the playlist, apply the stored
     * repeat and shuffle modes, pass it to the player and refresh the list. NOT_LOADED starts an
     * expansion, and an ERROR with ERROR_EXPANDING stops the refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean updateService = false;
            if ("com.mivorio.dev130378.app172387.Radio6139.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before the playlist is replaced, because isSameAs has to compare against
                // the old list. The service is pushed the new list only if it had none or was on
                // that list.
                if (audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist))) {
                    updateService = true;
                }
                // The stored repeat and shuffle modes override whatever the loaded file carried.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist loaded = Radio6139_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Runs before the conditional push below; it keeps the service's current track
                    // selected when the service accepts the new list.
                    updateServicePlaylist(playlist);
                    refreshPlaylistView();
                    // Saved again so the file on disk carries the modes just applied.
                    savePlaylist();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updatePlaybackUi();
                    // A paused player on this list resumes the blinking time display after the
                    // reload.
                    if (audioService != null && isPlayingCurrentPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
                return;
            }
            // No usable saved file, so the list is rebuilt from resources.
            if ("com.mivorio.dev130378.app172387.Radio6139.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
                return;
            }
            // Same replacement as LOADED, but without savePlaylist, because the expansion was
            // started with save-after-expanding. The animation is stopped even when no playlist
            // came back.
            if ("com.mivorio.dev130378.app172387.Radio6139.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist))) {
                    updateService = true;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist expanded = Radio6139_PlaylistManager.getCurrentPlaylist();
                if (expanded != null) {
                    playlist = expanded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    updateServicePlaylist(playlist);
                    refreshPlaylistView();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                stopRefreshAnimation();
                return;
            }
            // Only ERROR broadcasts read the status extra; of its values, only ERROR_EXPANDING has
            // an effect, which is stopping the refresh animation.
            if (!"com.mivorio.dev130378.app172387.Radio6139.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev130378.app172387.Radio6139.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusExtra = intent.getStringExtra("com.mivorio.dev130378.app172387.PlaylistManager.extra.STATUS");
                if (statusExtra != null) {
                    // PlaylistStatus.valueOf throws if the extra is not a constant name.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusExtra);
                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            return;
                        default:
                            return;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Updates the controls from player broadcasts. Every broadcast is ignored unless the service
     * is playing this screen's playlist, so playback of another list leaves this screen's controls
     * alone.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingCurrentPlaylist()) {
                return;
            }
            // The STATE extra is parsed into a PlaybackState; after handling, the adapter redraws
            // so rows show the new state.
            if ("com.mivorio.dev130378.app172387.broadcast.STATE_CHANGED".equals(action)) {
                String stateExtra = intent.getStringExtra("com.mivorio.dev130378.app172387.extra.STATE");
                switch (AudioService.PlaybackState.valueOf(stateExtra)) {
                    // Preparing shows pause, stops blinking and puts the bar and time back to zero
                    // while the track loads.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (progressBar != null) {
                            progressBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    // Stopped resets progress and shows play. The title is blanked unless it
                    // currently shows the no_track text.
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if (statusText != null
                                && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    // Playing refreshes from the service, which also restarts the one-second
                    // position updates.
                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    // Paused shows play and blinks the time text until playback changes again.
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    default:
                        break;
                }
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            // The seek position defaults to 0 when the extra is missing; the bar is updated only
            // when it has been found.
            if ("com.mivorio.dev130378.app172387.broadcast.POSITION_CHANGED".equals(action)) {
                if (progressBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev130378.app172387.extra.SEEK_POSITION", 0);
                    progressBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                    return;
                }
                int position = intent.getIntExtra("com.mivorio.dev130378.app172387.extra.SEEK_POSITION", 0);
                setTimeText(TimeFormatter.format(position));
                return;
            }
            // Empty text becomes the no_track string. While the player is stopped and the header
            // shows something other than no_track, incoming text is replaced by "".
            if ("com.mivorio.dev130378.app172387.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("com.mivorio.dev130378.app172387.extra.NOW_PLAYING_TEXT");
                if (nowPlaying != null && nowPlaying.length() != 0) {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                            && statusText != null
                            && !statusText.equals(getString(R.string.no_track))) {
                        nowPlaying = "";
                    }
                } else {
                    nowPlaying = getString(R.string.no_track);
                }
                setTrackTitle(nowPlaying);
                return;
            }
            // Only ERROR broadcasts with a message change the header, which then shows that
            // message; other actions reaching this point are ignored.
            if (!"com.mivorio.dev130378.app172387.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.dev130378.app172387.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.mivorio.dev130378.app172387.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    // Brings the cache states of the playlist's tracks in line with the files and the player.
    final class PlaylistCacheTask extends AsyncTask {
        /**
         * Set by cacheConnection before execute, because doInBackground reads the playlist and
         * both services through it.
         */
        Radio6139 activity;

        /**
         * Runs on a background thread and reads the activity's fields as they are at that moment.
         * It returns whether any cache entry changed, so onPostExecute knows to redraw. The loop
         * stops early once the task is cancelled.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = activity.playlist;
            AudioCacheService cache = activity.cacheService;
            AudioService audioService = activity.audioService;
            boolean changed = false;
            if (currentPlaylist != null && cache != null) {
                // Storage and network state are read once per pass, not per track.
                boolean storageAvailable = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
                boolean downloadsAllowed = NetworkState.isDownloadAllowed();
                if (audioService != null) {
                    // The current item is taken only when the service is playing this list;
                    // otherwise AudioItem.empty() stands in for comparisons.
                    boolean sameList = currentPlaylist.isSameAs(audioService.getPlaylist());
                    AudioItem current = sameList ? audioService.getCurrentItem() : AudioItem.empty();
                    int count = currentPlaylist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem track = currentPlaylist.getItem(i);
                        if (track != null) {
                            String uri = track.uri;
                            boolean isCurrent = track.isSameTrack(current);
                            // Only tracks the cache already knows are reconciled; unknown uris are
                            // left as they are.
                            if (cache.isTracked(uri)) {
                                CacheItem cacheItem = cache.getCacheItem(uri);
                                // A flagged item whose file is gone, or whose storage is
                                // unmounted, has its flag cleared.
                                if (cacheItem.pinned) {
                                    if (!(storageAvailable && activity.isCachedFileAvailable(cache, cacheItem.fileName))) {
                                        cache.setItemFlag(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // An unflagged DOWNLOADED item gets flagged if its file is
                                    // there, and otherwise goes back to NONE.
                                    if (storageAvailable && activity.isCachedFileAvailable(cache, cacheItem.fileName)) {
                                        cache.setItemFlag(uri, true);
                                    } else {
                                        cache.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                // The state used below is the one read before the updates above.
                                CacheItem.CacheState state = cacheItem.state;
                                // A QUEUED item starts downloading only when downloads are
                                // allowed, the track is downloadable and it is not a live stream.
                                if (downloadsAllowed && state == CacheItem.CacheState.QUEUED) {
                                    if (track.isDownloadable() && !track.type.isLiveStream()) {
                                        cache.downloadFile(track.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!sameList || !isCurrent)) {
                                    // A playing or streaming state on a track that is not the
                                    // player's current one is set to STOPPED.
                                    cache.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The player's current track gets STREAMING or PLAYING while playing
                            // and PAUSED while paused. In any other player state it is skipped
                            // with continue, and changed is not set.
                            if (sameList && isCurrent) {
                                CacheItem.CacheState playState;
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        playState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        playState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!audioService.isPaused()) {
                                        continue;
                                    }
                                    playState = CacheItem.CacheState.PAUSED;
                                }
                                cache.setItemStatus(uri, playState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a player service, only the flag and download-state reconciliation
                    // runs; play states are not touched.
                    int count = currentPlaylist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem track = currentPlaylist.getItem(i);
                        if (track != null) {
                            String uri = track.uri;
                            if (cache.isTracked(uri)) {
                                CacheItem cacheItem = cache.getCacheItem(uri);
                                if (cacheItem.pinned) {
                                    // Flagged items whose file is still present need no change and
                                    // are skipped.
                                    if (storageAvailable && activity.isCachedFileAvailable(cache, cacheItem.fileName)) {
                                        continue;
                                    }
                                    cache.setItemFlag(uri, false);
                                } else {
                                    // Unflagged items are reconciled only when they are in the
                                    // DOWNLOADED state.
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageAvailable && activity.isCachedFileAvailable(cache, cacheItem.fileName)) {
                                        cache.setItemFlag(uri, true);
                                    } else {
                                        cache.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                // Every path that reaches here changed something.
                                changed = true;
                            }
                        }
                    }
                }
            }
            // The result is boxed because the raw AsyncTask returns Object.
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Runs on the main thread. The list redraws only when entries changed, the task was not
         * cancelled and the list view exists.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && activity.playlistView != null) {
                RecyclerView.Adapter adapter = activity.playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
