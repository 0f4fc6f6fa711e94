/*
 * Shows a radio playlist in a RecyclerView and drives playback of it through a bound AudioService,
 * with play, pause and stop controls, a running time display, a track info dialog and a context
 * menu for each row. The playlist is built one of two ways. When Playlist.isExpandable is false it
 * is built at once from resource arrays. Otherwise Radio32382_PlaylistManager loads, expands or
 * saves it as a service and reports back by local broadcasts, which PlaylistManagerReceiver
 * handles. The activity and the service exchange playlists through onServiceConnected,
 * syncServicePlaylist and the receivers. AudioServiceReceiver updates the controls only while the
 * activity's playlist is the one the service holds. Services and receivers are bound and
 * registered in onStart and released in onStop; dialog and control state go to the instance
 * Bundle, and scroll position and modes go to SharedPreferences.
 */
package com.mivorio.dev130378.app172387;

import android.Manifest;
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
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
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
 * Implements the adapter's row click and context menu callbacks, so row taps reach onItemClick and
 * long presses reach onCreateItemContextMenu. It is also the click listener for the play, pause
 * and stop buttons wired in onCreate, and onClick handles all three by view id.
 */
public class Radio32382 extends MivorioActivity
        implements AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener, View.OnClickListener {

    // config
    private static final String PLAYLIST_FILENAME = "Radio32382_playlist.json";
    /**
     * Cache data file name that cacheConnection passes to AudioCacheService.requestLoad once the
     * cache service is bound.
     */
    private static final String CACHE_FILENAME = "Radio32382_cache.dat";
    /**
     * Path given to every Playlist.PlaylistExpander built here, both in the direct build in
     * onCreate and in expandPlaylist, so the two routes produce playlists with the same path.
     */
    private static final String PLAYLIST_NAME = "Radio32382/radio_playlist_172387_130378_32382";

    /**
     * Returned as the activity type for analytics, and lowercased by analyticsEvent, so "Radio"
     * becomes "radio_event".
     */
    private static final String ANALYTICS_ACTION = "Radio";
    /**
     * Request code for the system write-settings screen, checked in onActivityResult. It differs
     * from the codes 1, 2 and 3 that setRingtoneWithPermission uses for the storage permission
     * request.
     */
    private static final int REQUEST_MANAGE_WRITE_SETTINGS = 50;

    /**
     * Managed dialog ids. The progress dialog is shown first, and its onPrepareDialog starts the
     * fetch. When the result arrives, showTrackInfo removes the progress dialog and shows the
     * track info dialog.
     */
    private static final int TRACK_INFO_DIALOG = 2;
    private static final int PROGRESS_DIALOG = 3;

    /**
     * Name of the SharedPreferences file that holds the shuffle and repeat modes. It is separate
     * from getPreferences, which holds the scroll position and the current index.
     */
    private static final String AUDIO_PREFS = "com.mivorio.dev130378.app172387.AudioActivity";

    /**
     * Written as the title when playback stops, so a later return to the foreground does not show
     * a stale track name.
     */
    private static final String NO_TRACK = "";

    /**
     * These two keys go into the activity's own preferences in savePlaylistState, while the keys
     * that follow are used only in the instance Bundle.
     */
    private static final String KEY_CURRENT_INDEX = "currentTrack";
    private static final String KEY_SCROLL_TOP = "listIndex";
    /**
     * Holds the parcelable trackInfoItem. When it is present on restore, onCreate treats a track
     * info fetch as in progress when choosing the playlist's maximum age.
     */
    private static final String KEY_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String KEY_LAST_BAD_HTML = "LastBad7Html";
    private static final String KEY_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String KEY_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String KEY_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String KEY_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String KEY_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String KEY_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String KEY_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String KEY_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String KEY_START_PROGRESS = "StartProgressWhenActionReady";
    private static final String KEY_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String KEY_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String KEY_STATUS_TEXT = "StatusText";

    /**
     * Cache file that cacheConnection switches the cache service to before requesting the load of
     * CACHE_FILENAME.
     */
    private static final String AUDIO_CACHE_ID = "audio_cache.dat";

    // keys for listIndex, currentTrack, etc stored in the SharedPreference
    private static final String PLAYER_STATE = "playerState";
    /**
     * Shuffle mode is stored by enum name and read back with valueOf in getPlaylistMode; the
     * repeat mode key is read the same way in PlaylistManagerReceiver.
     */
    private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String PREF_REPEAT_MODE = "REPEAT_MODE";

    private static boolean enabled = true;
    /**
     * Shared by all instances and asked only by isParentReachable, with the argument "material".
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    /**
     * True when Playlist.isExpandable reports that the resource arrays need expanding. It decides
     * whether onCreate loads or builds the playlist, whether onRestart re-reads the manager status
     * and whether onStop saves. It survives rotation through the Bundle.
     */
    private boolean playlistExpandable;

    /**
     * The list the adapter shows. onServiceConnected may replace it with the service's own object
     * when the two are the same list, so both then share one current index and state.
     */
    private Playlist playlist;

    /**
     * These flags gate both the entries added in onCreateItemContextMenu and the matching cases in
     * onContextItemSelected, so turning one off removes the action on both paths.
     */
    private boolean ringtoneAllowed = true;
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    private boolean shareAllowed = true;
    /**
     * Decides in onCreateOptionsMenu whether the share item is pinned to the action bar or removed
     * from the menu.
     */
    private boolean showShareAction = true;

    /**
     * The value -1 marks it as not yet resolved; onCreate fills it from AppColors, and the share
     * text passes it to AppColors.getAppName.
     */
    int defaultAccentColor = -1;

    /**
     * Set only by onToolbarSwatchReady when the swatch colour is not -1, and then painted behind
     * the music controls.
     */
    private int toolbarColor; // background color from the toolbar swatch
    // unset until the theme is resolved
    private int themeColor = 0xDFFFFFFF;
    private int themeAccentColor = 0xDFFFFFFF;

    /**
     * Remembers which ringtone type (1, 2 or 3) and which row were asked for while a permission
     * dialog or the settings screen is open. The value -1 means nothing is pending, and each
     * outcome (grant, denial, cancel, success) resets both values.
     */
    private int pendingRequestCode = -1;
    private int pendingItemIndex = -1;

    /**
     * When true, the first track is played once both the service and the playlist are ready.
     * onCreate starts it false, and onServiceConnected and updateRecyclerView clear it after
     * acting on it.
     */
    private boolean autoPlayPending;
    /**
     * Set true when the framework asks to retain state across a configuration change, and reset
     * false in onPause.
     */
    private boolean retainingConfig;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private AudioService audioService;
    /**
     * Refreshed from PodcastPreferences in every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * serviceStarting is set as soon as a bind is requested, so onStart and playTrack do not bind
     * twice before onServiceConnected sets serviceBound. onStop unbinds when either flag is set,
     * then clears both.
     */
    private boolean serviceBound = false;
    private boolean serviceStarting = false;
    /**
     * Row index from the launching intent's "AutoPlayTrack" extra, where -1 means none. It is used
     * once, by onServiceConnected or updateRecyclerView, whichever first has both a playlist and a
     * service.
     */
    private int autoPlayTrack = -1;
    /**
     * A single Toast is reused by showToast, so a quick series of shuffle or repeat changes
     * replaces the message instead of queuing several.
     */
    private Toast toast = null;

    /**
     * Local broadcasts from the audio service, the ringtone service and the playlist manager are
     * all received through this manager, registered in onStart and unregistered in onStop.
     */
    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    /**
     * Cleared when the cache service disconnects.
     */
    private PendingLoader cacheListener;
    /**
     * A new sync task starts each time the cache service connects. onStop cancels it so that no
     * result reaches a stopped activity.
     */
    private CacheSyncTask cacheTask;

    /**
     * refreshNeeded keeps the refresh item in the options menu. progressPending records that a
     * spinner was asked for before the menu existed, so onCreateOptionsMenu can start it later.
     * Both survive rotation through the Bundle.
     */
    private boolean refreshNeeded;
    private boolean progressPending;
    /**
     * Refresh menu item, or null when the menu is not created yet or refreshNeeded is false.
     * beginRefresh and endRefresh check for null before changing its action view.
     */
    private MenuItem refreshItem;

    /**
     * Flipped on every blinker tick, so the time text alternates between visible and invisible.
     */
    private boolean timeBlinkVisible = false;
    /**
     * Created on the main thread with the activity, so runnables posted from track info callbacks
     * run on the UI thread.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation recorded at the end of onCreate.
     */
    private int lastRotation = -1;

    // controls
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView trackTitleView;
    /**
     * The last text passed to setTrackTitle. It is saved in the Bundle and restored in onCreate,
     * and the Stopped handling compares it with the no_track string.
     */
    private String statusText;

    /**
     * Binding to AudioService; the framework calls both callbacks on the main thread.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(final ComponentName name, final IBinder binder) {
            // Takes the service object from the binder's serviceReference.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;

            // Redraws the controls before the playlists are reconciled. isPlaybackActive is true
            // here only if the service already held the same list.
            refreshPlaybackUi();

            // A service already paused on this playlist should show a steady time, not a blinking
            // one.
            if(audioService != null && isPlaybackActive()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                stopTimeBlink();
            } // end if

            // Reconciles playlists. If the service holds a non-empty list that isSameAs ours, the
            // activity adopts the service's object. If the service holds nothing or an empty list,
            // it is given ours. If it holds a different non-empty list, that list is left alone.
            if(playlist != null && audioService != null) {
                final Playlist servicePlaylist = audioService.getPlaylist();
                if(servicePlaylist != null && servicePlaylist.size() != 0) {
                    // Adopting the service's object keeps one current index and state; the adapter
                    // is pointed at it so the rows reflect the live playback.
                    if(playlist.isSameAs(servicePlaylist)) {
                        // use the playlist the service is already playing
                        playlist = servicePlaylist;
                        // The value 3 is written to playerType each time this activity hands a
                        // playlist to the service. setAutoPlay follows isCacheEnabled, which is
                        // false here.
                        audioService.playerType = 3;
                        audioService.setAutoPlay(isCacheEnabled());

                        final AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                        if(adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        } // end if
                    } // end if
                } else {
                    // The service had no playlist or an empty one, so it takes ours.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(isCacheEnabled());
                } // end else

                // An explicit autoPlayTrack wins over autoPlayPending. The return skips the
                // pending branch, whose flag has already been cleared here.
                if(autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                    return;
                } // end if

                if(autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                } // end if
            } // end if
        } // end onServiceConnected()

        @Override
        public final void onServiceDisconnected(final ComponentName name) {
            serviceBound = false;
        } // end onServiceDisconnected()
    };

    /**
     * Binding to AudioCacheService. Once connected, it selects the cache file, loads the cache
     * data and then runs a CacheSyncTask so the rows reflect the cache state.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(final ComponentName name, final IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheBound = true;
            // switchToFile is called before requestLoad, so the load applies to the selected file;
            // CacheSyncTask is started only after both calls.
            audioCacheService.switchToFile(AUDIO_CACHE_ID);
            audioCacheService.requestLoad(CACHE_FILENAME);
            cacheTask = new CacheSyncTask();
            cacheTask.activity = Radio32382.this;
            cacheTask.execute();
        } // end onServiceConnected()

        @Override
        public final void onServiceDisconnected(final ComponentName name) {
            // onStop clears cacheBound and audioCacheService itself when it unbinds; this callback
            // covers a disconnect the framework reports.
            cacheBound = false;
            cacheListener = null;
        } // end onServiceDisconnected()
    };

    /**
     * The Blinker calls this runnable on each tick, and each call flips the time view between
     * visible and invisible. startTimeBlink and stopTimeBlink control the Blinker.
     */
    private Blinker timeBlinker = new Blinker(new Runnable() {
        @Override
        public void run() {
            if(timeCurrentView != null) {
                final int visibility;
                if(timeBlinkVisible) {
                    visibility = View.VISIBLE;
                } else {
                    visibility = View.INVISIBLE;
                } // end else
                timeCurrentView.setVisibility(visibility);

                timeBlinkVisible = !timeBlinkVisible;
            } // end if
        } // end run()
    });

    /**
     * Polls the service position once a second. It reposts itself only while the service reports
     * playing, so pausing or stopping ends the chain. A position of -1 shows "0:00".
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if(audioService != null) {
                if(seekBar != null) {
                    // With a seek bar the position also moves the bar. The bar is set even for -1,
                    // and the chain is reposted on the seek bar's message queue.
                    final int position = audioService.getPosition();
                    if(position != -1) {
                        seekBar.setProgress(position);
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    } // end else

                    if(audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    } // end if
                    return;
                } // end if

                // Without a seek bar only the time text changes, and the chain is reposted on the
                // time view.
                final int position = audioService.getPosition();
                if(position != -1) {
                    setTimeText(TimeFormatter.format(position));
                } else {
                    setTimeText("0:00");
                } // end else

                if(audioService.isPlaying()) {
                    timeCurrentView.postDelayed(progressUpdater, 1000L);
                } // end if
            } // end if
        } // end run()
    };

    // configuration flags
    private static boolean isMultiTrack() {
        return false;
    } // end isMultiTrack()

    private static boolean hasTimeDisplay() {
        return true;
    } // end hasTimeDisplay()

    private static boolean showsNowPlayingText() {
        return true;
    } // end showsNowPlayingText()

    private static boolean isCacheEnabled() {
        return false;
    } // end isCacheEnabled()

    /**
     * Repeat mode used to choose the next mode in onClick when there is no playlist.
     */
    private static Playlist.RepeatMode getDefaultRepeatMode() {
        return Playlist.RepeatMode.OFF;
    } // end getDefaultRepeatMode()

    /**
     * Builds the event name from ANALYTICS_ACTION, e.g. "Radio" gives "radio_event".
     */
    private static String analyticsEvent() {
        return ANALYTICS_ACTION.toLowerCase() + "_event";
    } // end analyticsEvent()

    @Override
    protected boolean isParentReachable() { return parentChecker.isReachable(this, "material"); }

    @Override
    protected boolean isToolbarEnabled() { return true; }

    @Override
    public String[] getParentClassNamesArray() {
        // Class names read from the activity_000_classes string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    } // end getParentClassNamesArray()

    @Override
    protected boolean isDetailActivity() { return false; }

    /**
     * Returning false tells the base class not to handle a custom window colour here.
     */
    @Override
    protected boolean getHandleCustomWindowColor() {
        // we won't let the base class change it either
        return false;
    } // end getHandleCustomWindowColor()

    public void onBackPressed() {
        super.onBackPressed();
    } // end onBackPressed()

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The order matters here. The control stub is inflated before the buttons are looked up,
        // and the RecyclerView is set up before any code path can call updateRecyclerView. The
        // playlist is then loaded, expanded or built, depending on isExpandable and on whether the
        // playlist manager is busy.
        super.onCreate(savedInstanceState);

        // local broadcasts from the services
        broadcastManager = LocalBroadcastManager.getInstance(this);

        // Sets the toolbar title from the activity's title string resource.
        setToolbarTitle(R.string.Radio32382_activity_title);

        // inflate the radio controls
        final ViewStub stub =
                (ViewStub) findViewById(R.id.music_controls);

        if(stub != null) {
            // Replaces the music_controls stub with the radio_controls layout. With NO_ID as the
            // inflated id, the inflated root keeps the id from its own layout.
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(ViewStub.NO_ID);
            final View view = stub.inflate();
            // If inflation returned nothing, the stub is hidden so it takes no space.
            if(view == null) {
                // hide the stub
                stub.setVisibility(View.GONE);
            } // end if
        } // end if

        // initialize controls to handle clicks
        if(playButton == null) {
            // Each button is looked up only if not already known. The same lazy lookup is repeated
            // in updatePlayPauseButtons, so a button missing from the layout is skipped rather
            // than used.
            playButton = (ImageButton) findViewById(R.id.play);
        } // end if

        if(playButton != null) {
            playButton.setOnClickListener(this);
        } // end if

        if(pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        } // end if

        if(pauseButton != null) {
            pauseButton.setOnClickListener(this);
        } // end if

        if(stopButton == null) {
            stopButton = (ImageButton) findViewById(R.id.stop);
        } // end if

        if(stopButton != null) {
            stopButton.setOnClickListener(this);
        } // end if

        // The recycler view is required; the layout manager is kept in a field for saving and
        // restoring the scroll position.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // ensure defaultAccentColor is set
        if(defaultAccentColor == -1) {
            // Resolves the app's default accent colour only if defaultAccentColor still holds the
            // -1 marker.
            defaultAccentColor = AppColors.getDefaultColor(this);
        } // end if

        boolean gettingTrackInfo;
        // Restores the dialog and control state saved in onSaveInstanceState. A saved
        // trackInfoItem means a fetch was running, so gettingTrackInfo is forced true even when no
        // dialog was showing.
        if(savedInstanceState != null) {
            // check for things we need to remember
            gettingTrackInfo = savedInstanceState.getBoolean(KEY_SHOWING_TRACK_INFO);
            showingTrackInfo = gettingTrackInfo;
            lastBadHtml = savedInstanceState.getString(KEY_LAST_BAD_HTML);
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable(KEY_GETTING_TRACK_INFO);
            if(trackInfoItem != null) {
                gettingTrackInfo = true;
            } // end if
            trackInfoTitle = savedInstanceState.getString(KEY_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(KEY_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(KEY_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(KEY_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(KEY_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(KEY_TRACK_INFO_DESCRIPTION);
            // A missing scroll value defaults to 0, the top of the description.
            trackInfoScrollY = savedInstanceState.getInt(KEY_TRACK_INFO_SCROLL_Y, 0);

            // controls
            statusText = savedInstanceState.getString(KEY_STATUS_TEXT);
            // Puts the restored status text back in the title view and in statusText.
            if(statusText != null) {
                setTrackTitle(statusText);
            } // end if
            // These three flags keep the refresh spinner and the refresh menu item consistent
            // across rotation.
            progressPending = savedInstanceState.getBoolean(KEY_START_PROGRESS);
            refreshNeeded = savedInstanceState.getBoolean(KEY_NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(KEY_IS_EXPANDABLE);
        } else {
            gettingTrackInfo = false;
        } // end else

        // Reads the "AutoPlayTrack" extra, with -1 when it is absent; onServiceConnected or
        // updateRecyclerView later plays that row.
        final Intent intent = getIntent();
        if(intent != null) {
            // check to see if we should auto-play a track
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
        } // end if

        autoPlayPending = false;

        // When the manager is not busy, the playlist is set up fresh. When it is still loading or
        // expanding, for example after a rotation, its broadcast will deliver the playlist
        // instead.
        if(!Radio32382_PlaylistManager.isLoadingOrExpanding(this)) {
            // The track types and track files arrays decide which setup path follows.
            playlistExpandable = Playlist.isExpandable(this,
                            R.array.Radio32382_track_types,
                            R.array.Radio32382_track_files);
            // For an expandable playlist, a saved copy is loaded first. If none is loaded,
            // PlaylistManagerReceiver gets PLAYLIST_NOT_LOADED and expands it.
            if(playlistExpandable) {
                // schedule an expand operation
                refreshNeeded = true;

                // try to load a saved playlist when everything is ready
                final long maxAgeMillis = (!showingTrackInfo && !gettingTrackInfo)
                        ? 86400000L
                        : 0L; // accept any saved playlist

                loadPlaylist(maxAgeMillis);
            } else {
                // if we don't need to get anything, go ahead and initialize everything
                final Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.path = PLAYLIST_NAME;
                final Playlist.PlaylistExpander assetBuilder = builder.fromResources(this,
                        R.array.Radio32382_track_files,
                        R.array.Radio32382_track_titles,
                        R.array.Radio32382_track_descriptions,
                        R.array.Radio32382_track_types);

                assetBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                // Shuffle comes from getPlaylistMode, so a saved preference applies. Repeat always
                // starts OFF here.
                assetBuilder.shuffleMode = getPlaylistMode();
                assetBuilder.repeatMode = Playlist.RepeatMode.OFF;
                // The class name serves as the playlist id, the same id expandPlaylist uses, so
                // playlists built either way carry one id.
                assetBuilder.id = getClass().getName();

                playlist = assetBuilder.build();

                updateRecyclerView();
            } // end else
        } else {

            // A fresh launch found the manager busy, so the expandable flag is recomputed. After
            // rotation the Bundle has already restored it.
            if(savedInstanceState == null) {
                refreshNeeded = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio32382_track_types,
                        R.array.Radio32382_track_files);
            } // end if

            // An expand in progress should show the refresh spinner; beginRefresh defers it to
            // onCreateOptionsMenu if the menu is not there yet.
            if(Radio32382_PlaylistManager.isExpanding(this)) {
                beginRefresh();
            } // end if
        } // end else

        // Hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // Loads the ad into the contentAdLayout container.
        AdLoader.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Records the current display rotation.
        final Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if(defaultDisplay != null) {
            lastRotation = defaultDisplay.getRotation();
        } // end if

        // The -1 argument makes applyThemeColor take the colour from the toolbar theme, because no
        // toolbar swatch has been delivered yet.
        applyThemeColor(-1);
    } // end onCreate()

    /**
     * Asks Radio32382_PlaylistManager to load the saved playlist file, no older than maxAgeMillis.
     * The answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
     */
    private void loadPlaylist(final long maxAgeMillis) {
        // try to load the playlist
        final Intent loader = new Intent("com.mivorio.dev130378.app172387.Radio32382.PlaylistManager.action.LOAD",
                null, this, Radio32382_PlaylistManager.class);

        loader.putExtra("com.mivorio.dev130378.app172387.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        loader.putExtra("com.mivorio.dev130378.app172387.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);

        startService(loader);
    } // end loadPlaylist()

    /**
     * Starts an expand. The manager is given a playlist with this activity's path, id and modes,
     * plus the resource ids of the four track arrays, and is told to save when done.
     * PLAYLIST_EXPANDED then hands the result back through getCurrentPlaylist.
     */
    private void expandPlaylist() {
        final Intent expander = new Intent("com.mivorio.dev130378.app172387.Radio32382.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Radio32382_PlaylistManager.class);

        // This builder does not call fromResources; the resource arrays are passed to the manager
        // as ids in the intent instead.
        final Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.path = PLAYLIST_NAME;
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getPlaylistMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.id = getClass().getName();
        // Sets the manager's static current playlist before the service starts, so the EXPAND
        // action has a playlist to work on.
        Radio32382_PlaylistManager.setCurrentPlaylist(builder.build());

        expander.putExtra("com.mivorio.dev130378.app172387.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio32382_track_files);
        expander.putExtra("com.mivorio.dev130378.app172387.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio32382_track_titles);
        expander.putExtra("com.mivorio.dev130378.app172387.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio32382_track_descriptions);
        expander.putExtra("com.mivorio.dev130378.app172387.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio32382_track_types);
        expander.putExtra("com.mivorio.dev130378.app172387.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        // Asks the manager to save after expanding, so the next onCreate or onRestart can load the
        // saved file instead of expanding again.
        expander.putExtra("com.mivorio.dev130378.app172387.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expander);

        // Shows the refresh spinner until endRefresh is called by PLAYLIST_EXPANDED, by an
        // ERROR_EXPANDING broadcast or by onStop.
        beginRefresh();
    } // end expandPlaylist()

    /**
     * Builds the "listening to" line for sharing. The metadata is joined in the order album,
     * artist, year, and a remote item also gets its uri. For example, title "Song" with album "A"
     * and year "1999" gives "Song (A, 1999)". If the title is empty, only the uri is used. A null
     * item leaves an empty string inside the listening_to text.
     */
    private String getTrackInfoNowPlayingText(final AudioItem item) {
        String result = "";
        if(item != null) {
            String title = item.title;
            if(title != null && title.length() > 0) {
                // do we have any metadata to add?
                final String album = item.album;
                final String artist = item.artist;
                final String year = item.year;
                final boolean addAlbum = (album != null && album.length() > 0);
                final boolean addArtist = (artist != null && artist.length() > 0);
                final boolean addYear = (year != null && year.length() > 0);

                // The parentheses are added only when at least one field is non-empty, so a bare
                // title stays unchanged.
                if(addAlbum || addArtist || addYear) {
                    String text = title + " (";
                    if(addAlbum) {
                        text += album;
                        if(addArtist) {
                            text += ", " + artist;
                        } // end if
                        if(addYear) {
                            text += ", " + year;
                        } // end if
                    } else {
                        if(addArtist) {
                            text += artist;
                            if(addYear) {
                                text += ", " + year;
                            } // end if
                        } else {
                            if(addYear) {
                                text += year;
                            } // end if
                        } // end else
                    } // end else

                    title = text + ")";
                } // end if

                // A remote item has its uri appended after a space, so the shared text carries the
                // stream address.
                if(item.isRemote()) {
                    // include the url
                    result = (title.length() > 0 ? title + " " : title) + item.uri;
                } else {
                    result = title;
                } // end else
            } else {
                // An untitled item falls back to its uri. If that is empty too, the result stays
                // "".
                final String url = item.uri;
                if(url != null && url.length() > 0) {
                    result = item.uri;
                } // end if
            } // end else
        } // end if

        // Every path is wrapped in the listening_to format string, so the method never returns the
        // bare title or uri.
        return getString(R.string.listening_to, result);
    }  // end getTrackInfoNowPlayingText()

    /**
     * Track info dialog state. onSaveInstanceState saves these fields and onCreate restores them,
     * so an open dialog or a running fetch survives rotation.
     */
    boolean showingTrackInfo;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    AudioItem trackInfoItem;
    /**
     * The running metadata fetch, if any. The progress dialog's cancel listener and onDestroy
     * cancel it, and showTrackInfo drops the reference when the result arrives.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Uri of a live stream, recorded by the listener code; declared volatile so a write from
     * another thread is seen by the main thread.
     */
    volatile String lastBadHtml;
    private View trackInfoView;

    /**
     * True only for a non-null url that differs from the last recorded one. A live stream whose
     * uri equals lastBadHtml therefore skips the fetch in onPrepareDialog.
     */
    private boolean isNewBadHtml(final String url) {
        return url != null && !url.equals(lastBadHtml);
    } // end isNewBadHtml()

    /**
     * Receives a finished lookup. The task and item fields are cleared at once, and the dialog
     * work is posted to the main thread handler, since this may be called from another thread. The
     * progress dialog is removed before the track info dialog is shown.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        trackInfoTask = null;
        trackInfoItem = null;
        if(handler != null) {
            handler.post(new Runnable() {
                @Override public void run() {
                    // get rid of the progress dialog
                    removeDialog(PROGRESS_DIALOG);

                    // update the track info dialog items
                    fillTrackInfo(item, info);

                    // have to reset the scroll position first!
                    trackInfoScrollY = 0;
                    // showingTrackInfo must be set before showDialog, because onPrepareDialog
                    // fills nothing while it is false. The scroll value above is reset because
                    // onPrepareDialog restores trackInfoScrollY.
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG);

                    isNewBadHtml(item.uri);
                } // end run()
            });
        } // end if
    } // end showTrackInfo()

    /**
     * Fills the dialog fields for one item. info is compared by reference with
     * ShoutcastInfo.empty(). With real info, the song title follows the item title after a blank
     * line, and a five-line status block fills the shoutcast section. Artist, album and year are
     * always cleared here, so those sections are hidden.
     */
    private void fillTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        final String line;
        if(info != null && info != ShoutcastInfo.empty()) {
            final String newline = System.getProperty("line.separator");
            if(info.getSongTitle().length() > 0) {
                trackInfoTitle = item.title + newline + newline + info.getSongTitle();
            } else {
                trackInfoTitle = item.title;
            } // end else

            // online picks the online or offline wording; each following line inserts listener
            // counts or the bitrate into a format string.
            line =
                    getString(info.online != 0 ? R.string.metadata_status_online :
                            R.string.metadata_status_offline)
                            + newline
                    + getString(R.string.metadata_current_listeners, info.currentListeners,
                            info.uniqueListeners)
                            + newline
                    + getString(R.string.metadata_peak_listeners, info.peakListeners)
                            + newline
                    + getString(R.string.metadata_max_listeners, info.maxListeners)
                            + newline
                    + getString(R.string.metadata_bitrate, info.bitrate)
                    ;
        } else {
            trackInfoTitle = item.title;

            line = "";
        } // end else

        trackInfoShoutcast = line;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    } // end fillTrackInfo()

    /**
     * showDialog calls this the first time an id is shown, and reuses the dialog until
     * removeDialog. That is why the progress dialog is removed after each lookup and built fresh
     * next time. Unknown ids go to the superclass.
     */
    @Override
    protected Dialog onCreateDialog(final int id) {
        final ProgressDialog progress;
        final Dialog result;

        switch(id) {
            case TRACK_INFO_DIALOG:
                // The view is kept in a field so onPrepareDialog can fill it and
                // onSaveInstanceState can read its scroll offset.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                result = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(final DialogInterface dialog, final int button) {
                                        // OK and cancel both clear the flag, so the next saved
                                        // state records the dialog as closed.
                                        showingTrackInfo = false;
                                    } // end onClick()
                                })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(final DialogInterface dialog) {
                                // treat canceling like 'OK'
                                showingTrackInfo = false;
                            } // end onCancel()
                        })
                        .create();

                break;
            case PROGRESS_DIALOG:
                // The progress dialog is indeterminate because the lookup reports no progress.
                progress = new ProgressDialog(this);
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                // allow them to cancel
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(final DialogInterface dialog) {
                        // cancel the task and clear the flag
                        if(trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;

                            // get rid of the progress dialog
                            removeDialog(PROGRESS_DIALOG);
                        } // end if
                    } // end onCancel()
                });
                result = progress;
                break;
            default:
                result = super.onCreateDialog(id);
        } // end switch

        return result;
    } // end onCreateDialog()

    /**
     * The same listener serves both buttons and tells them apart by button id; the cancel listener
     * covers dismissal with the back key.
     */
    private void showConfirmDialog(final String text,
                                   final DialogInterface.OnClickListener listener,
                                   final DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(text)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create().show();
    } // end showConfirmDialog()

    /**
     * Fills the dialog each time it is shown. For the track info dialog it copies the trackInfo
     * fields into the view. For the progress dialog it starts the lookup that fits trackInfoItem:
     * live stream, asset file or remote file.
     */
    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if(id == TRACK_INFO_DIALOG) {
            // Skips the work when the dialog was closed, or when no view has been inflated yet.
            if(!showingTrackInfo || trackInfoView == null) {
                return;
            } // end if

            final TextView title = (TextView) trackInfoView.findViewById(R.id.title_text);
            if(title != null) {
                // An empty or null title shows the track_has_no_title string instead.
                title.setText(trackInfoTitle != null && trackInfoTitle.length() > 0
                        ? trackInfoTitle
                        : getString(R.string.track_has_no_title));
            } // end if

            // artist
            View heading = trackInfoView.findViewById(R.id.artist_heading);
            View line = trackInfoView.findViewById(R.id.artist_line);
            TextView text = (TextView) trackInfoView.findViewById(R.id.artist_text);
            // Each section hides its heading, divider and text together when its value is null or
            // empty, and shows all three otherwise. Album, year, shoutcast and description repeat
            // this pattern.
            if(trackInfoArtist == null || trackInfoArtist.length() == 0) {
                if(heading != null) {
                    heading.setVisibility(View.GONE);
                } // end if
                if(line != null) {
                    line.setVisibility(View.GONE);
                } // end if
                if(text != null) {
                    text.setVisibility(View.GONE);
                } // end if
            } else {
                if(heading != null) {
                    heading.setVisibility(View.VISIBLE);
                } // end if
                if(line != null) {
                    line.setVisibility(View.VISIBLE);
                } // end if
                if(text != null) {
                    text.setText(trackInfoArtist);
                    text.setVisibility(View.VISIBLE);
                } // end if
            } // end else

            // album
            heading = trackInfoView.findViewById(R.id.album_heading);
            line = trackInfoView.findViewById(R.id.album_line);
            text = (TextView) trackInfoView.findViewById(R.id.album_text);
            if(trackInfoAlbum == null || trackInfoAlbum.length() == 0) {
                if(heading != null) {
                    heading.setVisibility(View.GONE);
                } // end if
                if(line != null) {
                    line.setVisibility(View.GONE);
                } // end if
                if(text != null) {
                    text.setVisibility(View.GONE);
                } // end if
            } else {
                if(heading != null) {
                    heading.setVisibility(View.VISIBLE);
                } // end if
                if(line != null) {
                    line.setVisibility(View.VISIBLE);
                } // end if
                if(text != null) {
                    text.setText(trackInfoAlbum);
                    text.setVisibility(View.VISIBLE);
                } // end if
            } // end else

            // year
            heading = trackInfoView.findViewById(R.id.year_heading);
            line = trackInfoView.findViewById(R.id.year_line);
            text = (TextView) trackInfoView.findViewById(R.id.year_text);
            if(trackInfoYear == null || trackInfoYear.length() == 0) {
                if(heading != null) {
                    heading.setVisibility(View.GONE);
                } // end if
                if(line != null) {
                    line.setVisibility(View.GONE);
                } // end if
                if(text != null) {
                    text.setVisibility(View.GONE);
                } // end if
            } else {
                if(heading != null) {
                    heading.setVisibility(View.VISIBLE);
                } // end if
                if(line != null) {
                    line.setVisibility(View.VISIBLE);
                } // end if
                if(text != null) {
                    text.setText(trackInfoYear);
                    text.setVisibility(View.VISIBLE);
                } // end if
            } // end else

            // shoutcast
            heading = trackInfoView.findViewById(R.id.shoutcast_heading);
            line = trackInfoView.findViewById(R.id.shoutcast_line);
            text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
            // Only fillTrackInfo fills this section, with a status block, when a ShoutcastInfo
            // other than the empty one arrives.
            if(trackInfoShoutcast == null || trackInfoShoutcast.length() == 0) {
                if(heading != null) {
                    heading.setVisibility(View.GONE);
                } // end if
                if(line != null) {
                    line.setVisibility(View.GONE);
                } // end if
                if(text != null) {
                    text.setVisibility(View.GONE);
                } // end if
            } else {
                if(heading != null) {
                    heading.setVisibility(View.VISIBLE);
                } // end if
                if(line != null) {
                    line.setVisibility(View.VISIBLE);
                } // end if
                if(text != null) {
                    text.setText(trackInfoShoutcast);
                    text.setVisibility(View.VISIBLE);
                } // end if
            } // end else

            // description
            heading = trackInfoView.findViewById(R.id.description_heading);
            line = trackInfoView.findViewById(R.id.description_line);
            text = (TextView) trackInfoView.findViewById(R.id.description_text);
            if(trackInfoDescription == null || trackInfoDescription.length() == 0) {
                if(heading != null) {
                    heading.setVisibility(View.GONE);
                } // end if
                if(line != null) {
                    line.setVisibility(View.GONE);
                } // end if
                if(text != null) {
                    text.setVisibility(View.GONE);
                } // end if
            } else {
                if(heading != null) {
                    heading.setVisibility(View.VISIBLE);
                } // end if
                if(line != null) {
                    line.setVisibility(View.VISIBLE);
                } // end if
                if(text != null) {
                    text.setText(trackInfoDescription);
                    text.setVisibility(View.VISIBLE);

                    // restore the scroll position
                    final ScrollView scroll = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                    if(scroll != null) {
                        scroll.post(new Runnable() {
                            @Override public void run() {
                                scroll.scrollTo(0,
                                        trackInfoScrollY);
                            } // end run()
                        });
                    } // end if
                } // end if
            } // end else
        } else if(id == PROGRESS_DIALOG) {
            // A null item means nothing was asked for, and the error task is posted at the end.
            final AudioItem item = trackInfoItem;
            if(item != null) {
                // A live stream gets a StreamInfoTask for its uri, unless that uri equals
                // lastBadHtml. In that case the dialog opens at once with empty info.
                if(item.type.isLiveStream()) {
                    if(isNewBadHtml(item.uri)) {
                        trackInfoItem = item;
                        // The outcome is decided in the listener. onResult opens the dialog,
                        // while onError only records lastBadHtml.
                        final StreamInfoTask task = new StreamInfoTask(new TrackInfoResultListener(this, item));
                        trackInfoTask = task;
                        task.execute(item.uri);
                        return;
                    } // end if

                    // show the last thing we know
                    showTrackInfo(item, ShoutcastInfo.empty());
                    return;
                } // end if

                // Files use one shared callback, whether they are assets or remote.
                trackInfoItem = item;
                // Shared by the asset and remote tasks. When no metadata is found, artist, album
                // and year are left empty.
                final TrackInfoCallback listener = new TrackInfoCallbackHandler(this, item);

                // Asset paths are prefixed with the playlist folder when it has one, e.g. folder
                // "radio" and uri "a.mp3" open "radio/a.mp3".
                if(item.isAsset()) {
                    final AudioMetadataTask task = new AudioMetadataTask(listener);
                    trackInfoTask = task;
                    try {
                        String uri = item.uri;
                        final String folder = playlist != null ? playlist.folder : null;
                        if(folder != null && !"".equals(folder)) {
                            uri = folder + "/" + uri;
                        } // end if

                        // openFd throws IOException when the asset cannot be opened. The catch
                        // clears the task state and posts ShowTrackInfoTask, so the dialog still
                        // appears.
                        final AssetFileDescriptor fd = getAssets().openFd(uri);
                        task.execute(fd);
                    } catch(final IOException ex) {
                        ex.printStackTrace();

                        trackInfoTask = null;
                        trackInfoItem = null;

                        if(handler != null) {
                            handler.post(new ShowTrackInfoTask(this, item));
                        } // end if
                    } // end catch
                    return;
                } // end if

                // Anything that is neither live nor an asset is looked up remotely by uri.
                final RemoteTrackInfoTask task = new RemoteTrackInfoTask(listener);
                trackInfoTask = task;
                task.execute(item.uri);
                return;
            } // end if

            // With no item to look up, an error task is posted instead of leaving the progress
            // dialog spinning.
            if(handler != null) {
                // no track info item
                handler.post(new TrackInfoErrorTask(this));
            } // end if
        } // end else
    } // end onPrepareDialog()

    /**
     * Plays the tapped row. Negative positions are ignored before playTrack, which would otherwise
     * set the playlist index to them.
     */
    @Override
    public void onItemClick(final int position) {
        if(position < 0) {
            return;
        } // end if

        playTrack(position);

        analyticsEvent();
        getActivityTitleForAnalytics();
    } // end onItemClick()

    /**
     * Each entry's group id names the action and its item id carries the row position;
     * onContextItemSelected decodes both. The header uses the track title when the item exists.
     * The ringtone entry also requires a phone radio.
     */
    @Override public void onCreateItemContextMenu(final ContextMenu menu, final int position) {
        if(playlist != null && playlist.isValidIndex(position)) {
            final AudioItem item = playlist.getItem(position);
            if(item != null) {
                menu.setHeaderTitle(item.title);
                // Group 6 opens the track info flow; it is offered only when the row has an item.
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);

            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            } // end else

            if(ringtoneAllowed && hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            } // end if
            if(notificationAllowed) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            } // end if
            if(alarmAllowed) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            } // end if
            if(shareAllowed) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            } // end if
        } // end if
    } // end onCreateItemContextMenu()

    /**
     * Applies the shuffle mode to the activity's playlist and, if present, the service's. It then
     * stores the mode's name with commit, which writes synchronously, so getPlaylistMode reads it
     * at once. A toast follows only when there is a non-empty message.
     */
    private void setPlaylistMode(final Playlist.ShuffleMode mode, final String message) {
        if(playlist != null) {
            playlist.shuffleMode = mode;
        } // end if

        final Playlist servicePlaylist;
        if(audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        } // end else
        if(servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
        } // end if

        final SharedPreferences prefs = getAudioPrefs();
        if(prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if(editor != null) {
                editor.putString(PREF_PLAYLIST_MODE, mode.name());
                editor.commit();
            } // end if
        } // end if

        if(message != null && message.length() > 0) {
            showToast(message);
        } // end if
    } // end setPlaylistMode()

    /**
     * Hands a freshly loaded or expanded playlist to the service without losing its place. If the
     * service holds a list that is not the same as the new one, the method returns and leaves the
     * service alone. Otherwise the current track's position is carried over and the state copied
     * before setPlaylist. When the service holds no list, it simply gets the new one.
     */
    private void syncServicePlaylist(final Playlist newPlaylist) {
        if(audioService != null && newPlaylist != null) {
            final Playlist current = audioService.getPlaylist();
            if(current != null) {
                Playlist.ensureInitialized();
                // Both callers set playlist to newPlaylist first, so this asks whether the service
                // already holds a matching list; only a non-matching one needs its position
                // carried over.
                if(!current.matches(playlist)) {
                    if(!current.isSameAs(newPlaylist)) {
                        return;
                    } // end if

                    // carry the current track over to the new playlist
                    int index = current.getCurrentIndex();
                    // The index is trusted only if it still points at the item the service is
                    // playing. Otherwise the playing item is found in the new list, first by item
                    // and then by uri. For example, a track playing at index 3 that now sits at
                    // index 5 sets index 5.
                    if(index == -1 || !AudioItem.areSame(current.getItem(index), audioService.getCurrentItem())) {
                        final AudioItem item = audioService.getCurrentItem();
                        if(item != null) {
                            index = newPlaylist.indexOf(item);
                            if(index == -1) {
                                index = newPlaylist.indexOfUri(item.uri);
                            } // end if
                        } else {
                            index = -1;
                        } // end else
                    } // end if

                    // If the item is not found (-1), the new playlist keeps its own current index.
                    if(newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    } // end if
                } // end if

                // Copies the playback state so the new list shows the same paused or playing state
                // as before.
                newPlaylist.playbackState = audioService.getState();
            } // end if

            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        } // end if
    } // end syncServicePlaylist()

    /**
     * Publishes the playlist through the manager's static slot before starting SAVE, since the
     * intent carries only the file name. Completion arrives as a PLAYLIST_SAVED broadcast.
     */
    private void savePlaylist() {
        final Intent saver = new Intent("com.mivorio.dev130378.app172387.Radio32382.PlaylistManager.action.SAVE",
                null, this, Radio32382_PlaylistManager.class);

        saver.putExtra("com.mivorio.dev130378.app172387.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);

        Radio32382_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saver);
    } // end savePlaylist()

    /**
     * Creates the adapter once and later only swaps its playlist, then scrolls to the position
     * saved by savePlaylistState. Finally it runs a pending auto-play if the service is ready.
     */
    private void updateRecyclerView() {
        if(recyclerView == null) {
            return;
        } // end if

        if(recyclerView.getAdapter() == null) {
            final AudioListAdapter adapter = new AudioListAdapter(this, this,
                    this, playlist, R.layout.audio_list_row_radio32382);
            recyclerView.setAdapter(adapter);
        } else {
            final AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
            if(adapter != null) {
                adapter.setPlaylist(playlist);
            } // end if
        } // end else

        // scroll to the saved position
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if(prefs != null) {
            final int y = prefs.getInt(KEY_SCROLL_TOP, 0);
            if(layoutManager != null) {
                layoutManager.scrollToPosition(y);
            } // end if
        } // end if

        if(playlist != null && audioService != null) {
            // An auto-play starts only when the service is stopped, or paused on a different
            // playlist, so it never interrupts what the user is already hearing. autoPlayTrack is
            // used once either way.
            if(autoPlayTrack >= 0) {
                // check for an auto-play of the selected track
                boolean matches = playlist.isSameAs(audioService.getPlaylist());
                if(audioService.isStopped() || (audioService.isPaused() && !matches)) {
                    playTrack(autoPlayTrack);
                } // end if

                autoPlayTrack = -1;
            } else if(autoPlayPending) {
                boolean matches = playlist.isSameAs(audioService.getPlaylist());
                if(audioService.isStopped() || (audioService.isPaused() && !matches)) {
                    playTrack(0);
                } // end if
            } else {
                // With nothing pending, the return skips the clearing below.
                return;
            } // end else

            // did that one
            autoPlayPending = false;
        } // end if
    } // end updateRecyclerView()

    /**
     * The shuffle mode, in order of priority: the stored preference, then the activity's playlist,
     * then the service's mode, then SEQUENTIAL.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode modeFrom = getAudioPrefs().contains(PREF_PLAYLIST_MODE) ? Playlist.ShuffleMode.valueOf(getAudioPrefs().getString(PREF_PLAYLIST_MODE, null)) : null;
        if(modeFrom == null) {
            if(playlist != null) {
                modeFrom = playlist.shuffleMode;
            } else if(audioService != null) {
                modeFrom = audioService.getShuffleMode();
            } else {
                modeFrom = Playlist.ShuffleMode.SEQUENTIAL;
            } // end else
        } // end if

        return modeFrom;
    } // end getPlaylistMode()

    private SharedPreferences getAudioPrefs() {
        return getSharedPreferences(AUDIO_PREFS, MODE_PRIVATE);
    } // end getAudioPrefs()

    /**
     * Saves the first completely visible row for updateRecyclerView, plus the playlist's playback
     * state name and current index. NO_POSITION, for example an empty list, is stored as 0.
     */
    private void savePlaylistState() {
        if(layoutManager == null) {
            return;
        } // end if

        int pos = layoutManager.findFirstCompletelyVisibleItemPosition();
        if(pos == RecyclerView.NO_POSITION) {
            pos = 0;
        } // end if

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if(prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null) {
                editor.putInt(KEY_SCROLL_TOP, pos);

                if(playlist != null) {
                    editor.putString(PLAYER_STATE, playlist.playbackState.name());
                    editor.putInt(KEY_CURRENT_INDEX, playlist.getCurrentIndex());
                } // end if

                editor.commit();
            } // end if
        } // end if
    } // end savePlaylistState()

    /**
     * True only when the activity's playlist isSameAs the service's. The broadcast receiver, the
     * play and pause buttons and the previous and next handling all depend on it.
     */
    private boolean isPlaybackActive() {
        return audioService != null && playlist != null
                && playlist.isSameAs(audioService.getPlaylist());
    } // end isPlaybackActive()

    /**
     * The time view is made visible at once, so blinking always starts from a shown state.
     */
    private void startTimeBlink() {
        if(timeBlinker != null && timeCurrentView != null) {
            timeBlinker.start();
            // show it now
            timeCurrentView.setVisibility(View.VISIBLE);
        } // end if
    } // end startTimeBlink()

    private void stopTimeBlink() {
        if(timeBlinker != null) {
            timeBlinker.stop();
        } // end if
    } // end stopTimeBlink()

    /**
     * Looks up the seek bar if needed, then sets both the bar and the time text to zero.
     */
    private void resetProgress() {
        if(seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        } // end if
        if(seekBar != null) {
            seekBar.setProgress(0);
        } // end if
        setTimeText("0:00");
    } // end resetProgress()

    private void updatePlayPauseButtons(final boolean playing) {
        // The pause button shows only while playing and while the service holds this playlist.
        // Exactly one of play and pause is visible.
        final boolean showPause = playing && isPlaybackActive();

        if(playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        } // end if
        if(playButton != null) {
            playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
        } // end if

        if(pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        } // end if
        if(pauseButton != null) {
            pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
        } // end if
    } // end updatePlayPauseButtons()

    /**
     * The time view is looked up lazily because onStop and onCreate do not guarantee it is cached.
     */
    private void setTimeText(final String text) {
        if(timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        } // end if
        if(timeCurrentView != null) {
            timeCurrentView.setText(text);
        } // end if
    } // end setTimeText()

    private void setTrackTitle(final String text) {
        // statusText is updated even when no title view exists, so the text still reaches
        // onSaveInstanceState.
        statusText = text;
        if(trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        } // end if
        if(trackTitleView != null) {
            trackTitleView.setText(text);
        } // end if
    } // end setTrackTitle()

    /**
     * Plays one row. It sets the playlist index, takes the item from the adapter, gives the
     * service the playlist and sends a play intent with the index. A null adapter item or a
     * missing service does nothing beyond setting the index.
     */
    private void playTrack(final int index) {
        if(playlist != null) {
            playlist.setCurrentIndex(index);
        } // end if

        final AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        final AudioItem item = adapter != null ? adapter.getItem(index) : null;
        if(item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);

            final Intent play = new Intent(audioService.getPlayAction(),
                    null, this, audioService.getClass());
            play.putExtra("com.mivorio.dev130378.app172387.extra.TRACK_INDEX", index);
            startService(play);

            // Clearing the cached title view makes refreshPlaybackUi write the service's
            // now-playing text, which it does only when this reference is null.
            trackTitleView = null;
            // When the service is not bound yet, it is bound here. onServiceConnected then
            // refreshes the controls, so the return skips the refresh below.
            if(!serviceBound) {
                serviceStarting = true;
                bindService(play, playbackConnection, Context.BIND_AUTO_CREATE);
                return;
            } // end if

            refreshPlaybackUi();
        } // end if
    } // end playTrack()

    /**
     * Handles the control buttons by view id. Play and pause go to the service, shuffle and repeat
     * change modes. Previous and next use the service while it holds this playlist, and otherwise
     * move the local index.
     */
    public void onClick(final View view) {
        if(view == null) {
            return;
        } // end if

        int id = view.getId();

        if(id == R.id.play) {
            if(audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;

                final Intent play = new Intent(audioService.getPlayAction(),
                        null, this, audioService.getClass());

                play.putExtra("com.mivorio.dev130378.app172387.extra.TRACK_INDEX",
                        playlist != null ? playlist.getCurrentIndex() : 0);
                play.putExtra("com.mivorio.dev130378.app172387.extra.PLAYER_TYPE", 3);
                startService(play);

                analyticsEvent();
                getActivityTitleForAnalytics();
            } //end if
        } else if(id == R.id.pause) {
            if(audioService != null) {
                final Intent pause = new Intent(audioService.getPauseAction(),
                        null, this, audioService.getClass());
                startService(pause);

            } // end if
        } else if(id == R.id.stop) {
            if(audioService != null) {
                final Intent stop = new Intent(audioService.getStopAction(),
                        null, this, audioService.getClass());
                startService(stop);

            } // end if
        } else if(id == R.id.prev) {
            // When the service is not playing this playlist, previous only moves the local index
            // and redraws the rows; no audio starts.
            if(isPlaybackActive()) {
                final Intent prev = new Intent(audioService.getPreviousAction(),
                        null, this, audioService.getClass());
                startService(prev);
            } else if(playlist != null) {
                playlist.previous();

                final RecyclerView.Adapter adapter;
                adapter = recyclerView.getAdapter();
                if(adapter != null) {
                    // update last track
                    adapter.notifyDataSetChanged();
                } // end if
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            } // end else
        } else if(id == R.id.next) {
            // Next mirrors previous: the service advances while active, and otherwise the local
            // playlist advances with reason MANUAL.
            if(isPlaybackActive()) {
                final Intent next = new Intent(audioService.getNextAction(),
                        null, this, audioService.getClass());
                startService(next);
            } else if(playlist != null) {
                playlist.advance(Playlist.AdvanceReason.MANUAL);

                final RecyclerView.Adapter adapter;
                adapter = recyclerView.getAdapter();
                if(adapter != null) {
                    // update last track
                    adapter.notifyDataSetChanged();
                } // end if
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            } // end else
        } else if(id == R.id.indicator_shuffle) {
            // Toggles shuffle: SEQUENTIAL becomes SHUFFLE, and any other mode becomes SEQUENTIAL.
            if(getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            } // end else
        } else if(id == R.id.indicator_repeat) {
            // The next repeat mode follows the playlist's current mode, or getDefaultRepeatMode()
            // when there is no playlist.
            switch(playlist != null ? playlist.repeatMode : getDefaultRepeatMode()) {
                // Each press steps the cycle OFF, ONE_TRACK, ALL_TRACKS and back to OFF, and shows
                // a toast naming the new mode.
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF,
                            getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            } // end switch
        } // end else
    } // end onClick()

    /**
     * Applies the repeat mode to the service and the playlist, stores it by name in AUDIO_PREFS
     * (PlaylistManagerReceiver reads it back) and shows a toast when there is a message.
     */
    private void setRepeatMode(final Playlist.RepeatMode mode, final String message) {
        if(audioService != null) {
            audioService.setRepeatMode(mode);
        } // end if

        if(playlist != null) {
            playlist.repeatMode = mode;
        } // end if

        final SharedPreferences prefs = getAudioPrefs();
        if(prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if(editor != null) {
                editor.putString(PREF_REPEAT_MODE, mode.name());
                editor.commit();
            } // end if
        } // end if

        if(message != null && message.length() > 0) {
            showToast(message);
        } // end if
    } // end setRepeatMode()

    /**
     * Empty text shows nothing; otherwise the shared toast's text is replaced and shown again.
     */
    private void showToast(final String text) {
        if(text != null && text.length() > 0) {
            if(toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            } // end if
            if(toast != null) {
                toast.setText(text);
                toast.show();
            } // end if
        } // end if
    } // end showToast()

    /**
     * Colours the controls. The value -1 means the text colour of the toolbar theme is used. If
     * that theme attribute does not resolve (tag 0), themeColor keeps its previous value. The
     * accent colour is derived from the theme's tint and falls back to themeColor. Play, pause and
     * stop are tinted with SRC_IN, and the title and time text get the same colour.
     */
    private void applyThemeColor(final int color) {
        if(color == -1) {
            // take the accent color from the toolbar theme
            final int tag = ThemeUtils.resolveAttr(
                    this,
                    R.attr.toolbar_theme);

            if(tag != 0) {
                themeColor = ThemeUtils.getTextColor(ThemeUtils.getThemeStyle(this, tag));
            } // end if
        } else {
            themeColor = color;
        } // end else
        // The accent starts equal to themeColor, so it still has a value when the theme lookup
        // below fails.
        themeAccentColor = themeColor;
        final int tag = ThemeUtils.resolveAttr(
                this, R.attr.toolbar_theme);

        if(tag != 0) {
            themeAccentColor = ThemeUtils.getTintColor(ThemeUtils.getThemeStyle(this, tag), themeColor);
        } // end if

        // apply to the controls
        final ImageView play = (ImageView) findViewById(R.id.play);
        if(play != null) {
            play.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        } // end if
        final ImageView pause = (ImageView) findViewById(R.id.pause);
        if(pause != null) {
            pause.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        } // end if
        final TextView track = (TextView) findViewById(R.id.track_title);
        if(track != null) {
            track.setTextColor(themeColor);
        } // end if
        final TextView time = (TextView) findViewById(R.id.time_current);
        if(time != null) {
            time.setTextColor(themeColor);
        } // end if
        final ImageView stop = (ImageView) findViewById(R.id.stop);
        if(stop != null) {
            stop.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        } // end if
    } // end applyThemeColor()

    /**
     * Before Android M, writing system settings needs no runtime grant, so this returns true
     * there.
     */
    private boolean canWriteSettings() {
        boolean result = true;
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        } // end if

        return result;
    } // end canWriteSettings()

    /**
     * A missing TelephonyManager counts as having telephony; only a reported PHONE_TYPE_NONE
     * returns false.
     */
    private boolean hasTelephony() {
        final TelephonyManager manager = (TelephonyManager)
                getSystemService(Context.TELEPHONY_SERVICE);
        return (manager == null
                || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    } // end hasTelephony()

    /**
     * Second step of setting a sound, after canWriteSettings. It records the request, then checks
     * the storage permission. If the permission is missing, it either explains first or asks
     * directly, using ringtoneType (1, 2 or 3) as the request code, and onRequestPermissionsResult
     * finishes the job. If granted, it starts the service now and clears the pending values.
     */
    private void setRingtoneWithPermission(final int ringtoneType,
                                           final int itemIndex) {
        pendingRequestCode = ringtoneType;
        pendingItemIndex = itemIndex;

        if(ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if(ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // show a dialog and let them request from there
                final String permissionRequest = getString(R.string.file_save_permission_request);
                showConfirmDialog(permissionRequest,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(final DialogInterface dialogInterface, final int button) {
                                switch(button) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // now request for real
                                        ActivityCompat.requestPermissions(
                                                Radio32382.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        // writing was cancelled
                                        pendingRequestCode = -1;
                                        pendingItemIndex = -1;
                                        break;
                                } // end switch
                            } // end onClick()
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(final DialogInterface dialog) {
                                // writing was cancelled
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                            } // end onCancel()
                        });
            } else {
                // request for real
                ActivityCompat.requestPermissions(
                        this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        ringtoneType);
            } // end else
        } else {
            // already allowed
            switch(ringtoneType) {
                // Codes 1, 2 and 3 map to the ringtone, notification and alarm types, the same
                // mapping as in onRequestPermissionsResult.
                case 1:
                    startSetRingtoneService(itemIndex,
                            RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    startSetRingtoneService(itemIndex,
                            RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    startSetRingtoneService(itemIndex,
                            RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            } // end switch

            pendingRequestCode = -1;
            pendingItemIndex = -1;
        } // end else
    } // end setRingtoneWithPermission()

    /**
     * Explains the need and, on OK, opens the system screen for this package's write-settings
     * grant. onActivityResult re-checks the grant and resumes with the pending type and row.
     */
    private void requestWriteSettings(final int ringtoneType,
                                      final int itemIndex) {
        pendingRequestCode = ringtoneType;
        pendingItemIndex = itemIndex;

        final String permissionRequest = getString(R.string.write_settings_permission_request);
        showConfirmDialog(permissionRequest,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialogInterface, final int button) {
                        switch(button) {
                            case DialogInterface.BUTTON_POSITIVE:
                                final Intent intent = new Intent(
                                        android.provider.Settings
                                                .ACTION_MANAGE_WRITE_SETTINGS);

                                // The package name in the uri must be this app's for the settings
                                // screen to show its toggle.
                                intent.setData(Uri.parse("package:com.mivorio.dev130378.app172387"));
                                startActivityForResult(intent, REQUEST_MANAGE_WRITE_SETTINGS);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // writing was cancelled
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                                break;
                        } // end switch
                    } // end onClick()
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(final DialogInterface dialog) {
                        // writing was cancelled
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                    } // end onCancel()
                });
    } // end requestWriteSettings()

    /**
     * Context menu actions. The item id is the row position and the group id the action. An id of
     * -1 or an unknown group goes to the superclass. Every handled group returns true, even when
     * its checks stop it early.
     */
    public boolean onContextItemSelected(final MenuItem item) {
        final int id = item.getItemId();
        if(id != -1) {
            AudioItem audioItem;

            switch(item.getGroupId()) {
                case 1:
                    if(!ringtoneAllowed) {
                        break;
                    } // end if

                    // Setting a sound needs the write-settings grant first and the storage
                    // permission second; each step resumes the next through the pending fields.
                    if(canWriteSettings()) {
                        setRingtoneWithPermission(1, id);
                    } else {
                        requestWriteSettings(1, id);
                    } // end else
                    break;
                case 2:
                    if(!notificationAllowed) {
                        break;
                    } // end if

                    if(canWriteSettings()) {
                        setRingtoneWithPermission(2, id);
                    } else {
                        requestWriteSettings(2, id);
                    } // end else
                    break;
                case 3:
                    if(!alarmAllowed) {
                        break;
                    } // end if

                    if(canWriteSettings()) {
                        setRingtoneWithPermission(3, id);
                    } else {
                        requestWriteSettings(3, id);
                    } // end else
                    break;
                // Shares the row's listening_to text through the system chooser. A missing
                // playlist or item shows an error toast instead.
                case 4:
                    if(!shareAllowed) {
                        break;
                    } // end if

                    Intent startSender = null;
                    if(playlist != null) {
                        audioItem = playlist.getItem(id);
                        if(audioItem != null) {
                            final String text = getTrackInfoNowPlayingText(audioItem);
                            final String shareText = text.length() == 0
                                    ? getString(R.string.listening_to,
                                            AppColors.getAppName(this, defaultAccentColor))
                                    : text;
                            startSender = new Intent(Intent.ACTION_SEND);
                            startSender.setType("text/plain");
                            startSender.putExtra(Intent.EXTRA_TEXT, shareText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
                                    .show();
                        } // end else
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                                .show();
                    } // end else

                    if(startSender != null) {
                        startActivity(startSender);
                    } // end if
                    break;
                // Downloads the row and plays it when done. A pending play intent carries the
                // playlist id, the manager prefix, the title and a pending load intent, so the
                // service can reload the playlist. Live streams and items that cannot be
                // downloaded are skipped.
                case 11:
                    if(playlist == null) {
                        break;
                    } // end if

                    audioItem = playlist.getItem(id);
                    if(audioItem == null || !audioItem.isDownloadable()
                            || audioItem.type.isLiveStream()) {
                        break;
                    } // end if

                    // Each PendingIntent gets its own code from RequestCodes.next(), so the play
                    // intent and the nested load intent stay distinct.
                    final int autoplayCode = RequestCodes.next();
                    final Playlist autoplayList = playlist;
                    final String trackTitle = audioItem.title;

                    final Intent autoplay = new Intent("com.mivorio.dev130378.app172387.audio.action.PLAY",
                            null, this, AudioService.class);
                    autoplay.putExtra("com.mivorio.dev130378.app172387.extra.TRACK_INDEX", id);
                    autoplay.putExtra("com.mivorio.dev130378.app172387.extra.PLAYER_TYPE", 3);
                    if(autoplayList != null) {
                        autoplay.putExtra("com.mivorio.dev130378.app172387.extra.PLAYLIST_ID",
                                autoplayList.id);
                    } // end if
                    autoplay.putExtra("com.mivorio.dev130378.app172387.extra.PLAYLIST_MANAGER_PREFIX",
                            Radio32382_PlaylistManager.getActionPrefix());
                    if(trackTitle != null && !trackTitle.isEmpty()) {
                        autoplay.putExtra("com.mivorio.dev130378.app172387.extra.TITLE", trackTitle);
                    } // end if

                    // lets the service reload the playlist
                    final Intent loadIntent = Radio32382_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
                    autoplay.putExtra("com.mivorio.dev130378.app172387.extra.PLAYLIST_LOAD_INTENT",
                            PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

                    final PendingIntent pendingIntent = PendingIntent.getService(this, autoplayCode,
                            autoplay, 0);
                    // A bound cache service is called directly; otherwise the same request goes
                    // out as a DOWNLOAD intent with the pending play intent attached.
                    if(pendingIntent != null) {
                        if(audioCacheService != null) {
                            audioCacheService.download(audioItem.uri, false, true, pendingIntent);
                        } else {
                            final Intent downloader = new Intent("com.mivorio.dev130378.app172387.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(),
                                    AudioCacheService.class);

                            downloader.putExtra("com.mivorio.dev130378.app172387.extra.FROM_URI", audioItem.uri);
                            downloader.putExtra("com.mivorio.dev130378.app172387.extra.AUTOPLAY", true);
                            downloader.putExtra("com.mivorio.dev130378.app172387.extra.AUTOPLAY_INTENT",
                                    pendingIntent);

                            startService(downloader);
                        } // end else

                        analyticsEvent();
                        getActivityTitleForAnalytics();
                    } else {
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                Toast.LENGTH_LONG).show();
                    } // end else
                    break;
                // Download only, with AUTOPLAY false when sent by intent. The same downloadable,
                // not-live checks as the previous case apply.
                case 12:
                    if(playlist == null) {
                        break;
                    } // end if

                    audioItem = playlist.getItem(id);
                    if(audioItem == null || !audioItem.isDownloadable()
                            || audioItem.type.isLiveStream()) {
                        break;
                    } // end if

                    if(audioCacheService != null) {
                        audioCacheService.downloadFile(audioItem.uri);
                    } else {
                        final Intent downloader = new Intent("com.mivorio.dev130378.app172387.AudioCache.action.DOWNLOAD",
                                null, getApplicationContext(),
                                AudioCacheService.class);

                        downloader.putExtra("com.mivorio.dev130378.app172387.extra.FROM_URI", audioItem.uri);

                        // only download
                        downloader.putExtra("com.mivorio.dev130378.app172387.extra.AUTOPLAY", false);

                        startService(downloader);
                    } // end else
                    break;
                // Cancelling a download needs the bound cache service; there is no intent
                // fallback.
                case 13:
                    if(playlist == null || audioCacheService == null) {
                        break;
                    } // end if

                    audioItem = playlist.getItem(id);
                    if(audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    } // end if
                    break;
                case 14:
                case 15:
                    playTrack(id);

                    analyticsEvent();
                    getActivityTitleForAnalytics();
                    break;
                // Pauses only when the row is the current item of the list the service holds;
                // otherwise the command is ignored.
                case 16:
                    if(audioService == null || playlist == null) {
                        break;
                    } // end if

                    // playable and in the current playlist?
                    if(playlist.isSameAs(audioService.getPlaylist())
                            && playlist.isCurrentIndex(id)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        startService(new Intent(audioService.getPauseAction(),
                                null, this, audioService.getClass()));
                    } // end if
                    break;
                case 17:
                    if(audioService == null || playlist == null) {
                        break;
                    } // end if

                    // playable and in the current playlist?
                    if(playlist.isSameAs(audioService.getPlaylist())
                            && playlist.isCurrentIndex(id)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        startService(new Intent(audioService.getStopAction(),
                                null, this, audioService.getClass()));
                    } // end if
                    break;
                // Resets a row's saved progress to 0. If the row is the one the service is
                // playing, playback stops first. The rows are redrawn only when something changed.
                case 18:
                    if(audioService == null || playlist == null) {
                        break;
                    } // end if

                    boolean changed = false;

                    if(playlist.isSameAs(audioService.getPlaylist())
                            && playlist.isCurrentIndex(id)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        // reset playback so we can play this position
                        audioService.stopPlayback();
                        if(audioCacheService != null) {
                            audioCacheService.updateProgress(playlist.getUri(id), 0);
                        } // end if

                        changed = true;
                    } else if(audioCacheService != null) {
                        audioCacheService.updateProgress(playlist.getUri(id), 0);

                        changed = true;
                    } // end if

                    if(changed) {
                        final RecyclerView.Adapter adapter;

                        // force a change
                        adapter = recyclerView.getAdapter();
                        if(adapter != null) {
                            adapter.notifyDataSetChanged();
                        } // end if
                    } // end if
                    break;
                // Deletes the row's cached file, directly or by a DELETE intent when the cache
                // service is not bound.
                case 19:
                    if(playlist == null) {
                        break;
                    } // end if

                    audioItem = playlist.getItem(id);
                    if(audioItem == null) {
                        break;
                    } // end if

                    if(audioCacheService != null) {
                        audioCacheService.deleteCachedFile(audioItem.uri);
                    } else {
                        final Intent deleter = new Intent("com.mivorio.dev130378.app172387.AudioCache.action.DELETE",
                                null, getApplicationContext(),
                                AudioCacheService.class);
                        deleter.putExtra("com.mivorio.dev130378.app172387.extra.FROM_URI", audioItem.uri);

                        startService(deleter);
                    } // end else
                    break;
                // Opens track info. Setting trackInfoItem before showDialog matters, because the
                // progress dialog's onPrepareDialog reads it to start the lookup.
                case 6:
                    if(playlist == null) {
                        break;
                    } // end if

                    final AudioItem track = playlist.getItem(id);
                    if(track == null) {
                        break;
                    } // end if

                    trackInfoItem = track;
                    showDialog(PROGRESS_DIALOG);
                    break;
                default:
                    return super.onContextItemSelected(item);
            } // end switch
        } else {
            return super.onContextItemSelected(item);
        } // end else

        return true;
    } // end onContextItemSelected()

    /**
     * The description's scroll offset is read from the live view only while the dialog is shown;
     * otherwise the last stored offset is kept in the field and not written.
     */
    @Override
    public void onSaveInstanceState(final Bundle state) {
        super.onSaveInstanceState(state);

        if(trackInfoItem != null) {
            // A pending item is saved only while a fetch is running; onCreate then treats the
            // fetch as in progress.
            state.putParcelable(KEY_GETTING_TRACK_INFO, trackInfoItem);
        } // end if
        state.putString(KEY_LAST_BAD_HTML, lastBadHtml);
        state.putBoolean(KEY_SHOWING_TRACK_INFO, showingTrackInfo);
        if(showingTrackInfo && trackInfoView != null) {
            final View scroll = trackInfoView.findViewById(R.id.scrollview);
            if(scroll != null) {
                trackInfoScrollY = scroll.getScrollY();
                state.putInt(KEY_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            } // end if
        } // end if
        state.putString(KEY_TRACK_INFO_TITLE, trackInfoTitle);
        state.putString(KEY_TRACK_INFO_ALBUM, trackInfoAlbum);
        state.putString(KEY_TRACK_INFO_ARTIST, trackInfoArtist);
        state.putString(KEY_TRACK_INFO_YEAR, trackInfoYear);
        state.putString(KEY_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        state.putString(KEY_TRACK_INFO_DESCRIPTION, trackInfoDescription);

        // The spinner and refresh flags are saved, so a rotation in the middle of an expand keeps
        // the spinner and the menu item.
        state.putBoolean(KEY_START_PROGRESS, progressPending);
        state.putBoolean(KEY_NEED_REFRESH_ACTION, refreshNeeded);
        state.putBoolean(KEY_IS_EXPANDABLE, playlistExpandable);
        state.putString(KEY_STATUS_TEXT, statusText);
    } // end onSaveInstanceState()

    @Override
    protected void onRestoreInstanceState(final Bundle state) {
        super.onRestoreInstanceState(state);

    } // end onRestoreInstanceState()

    @Override
    protected void onResume() {
        super.onResume();
    } // end onResume()

    /**
     * When coming back to an expandable playlist, the manager's last status is read. EXPANDED runs
     * the expand again, and SAVED reloads the file with the 24-hour limit. Other statuses do
     * nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if(playlistExpandable) {
            AdLoader.reset();
            final PlaylistStatus status = Radio32382_PlaylistManager.readStatus(this);
            if(status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            } // end if
            if(status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            } // end if
        } // end if
    } // end onRestart()

    @Override
    protected void onPause() {
        super.onPause();

        // Saves the scroll position and the current index each time the activity leaves the
        // foreground.
        savePlaylistState();

        retainingConfig = false;
    } // end onPause()

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    } // end onRetainCustomNonConfigurationInstance()

    /**
     * Binds to both services, registers the three receivers and redraws the controls. onStop
     * undoes each of these, so this runs on every return to the foreground.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // start in case we are not still playing when they come back to us
        if(!serviceBound && !serviceStarting) {
            serviceStarting = true;

            // The START action binds without choosing a track; BIND_AUTO_CREATE creates the
            // service if it is not running.
            final Intent playAudioIntent =
                    new Intent("com.mivorio.dev130378.app172387.audio.action.START",
                            null,
                            this,
                            AudioService.class);

            playAudioIntent.putExtra("com.mivorio.dev130378.app172387.extra.PLAYER_TYPE", 3);
            bindService(playAudioIntent, playbackConnection,
                    Context.BIND_AUTO_CREATE);
        } // end if
        if(!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
            // The flag is set right after requesting the bind, not in the callback, so a second
            // onStart cannot bind twice and onStop knows to unbind.
            cacheBound = true;
        } // end if

        // register with local broadcast manager
        if(audioServiceReceiver == null) {
            // The playback broadcasts AudioServiceReceiver handles: state, now-playing text,
            // position, track change and error.
            final IntentFilter playbackFilter = new IntentFilter("com.mivorio.dev130378.app172387.broadcast.STATE_CHANGED");
            playbackFilter.addAction("com.mivorio.dev130378.app172387.broadcast.NOW_PLAYING_TEXT_CHANGED");
            playbackFilter.addAction("com.mivorio.dev130378.app172387.broadcast.POSITION_CHANGED");
            playbackFilter.addAction("com.mivorio.dev130378.app172387.broadcast.TRACK_CHANGED");
            playbackFilter.addAction("com.mivorio.dev130378.app172387.broadcast.ERROR");
            playbackFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();

            if(audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, playbackFilter);
            } // end if
        } // end if

        // register with local broadcast manager
        if(setRingtoneReceiver == null) {
            final IntentFilter setterFilter = new IntentFilter("com.mivorio.dev130378.app172387.SetRingtoneService.RINGTONE_SET");
            setterFilter.addAction("com.mivorio.dev130378.app172387.SetRingtoneService.ERROR");
            setterFilter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();

            if(setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, setterFilter);
            } // end if
        } // end if

        // register with local broadcast manager
        if(playlistManagerReceiver == null) {
            // The manager's result broadcasts for load, not-loaded, save, expand and error.
            final IntentFilter managerFilter = new IntentFilter(
                    "com.mivorio.dev130378.app172387.Radio32382.PlaylistManager.broadcast.PLAYLIST_LOADED");
            managerFilter.addAction("com.mivorio.dev130378.app172387.Radio32382.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            managerFilter.addAction("com.mivorio.dev130378.app172387.Radio32382.PlaylistManager.broadcast.PLAYLIST_SAVED");
            managerFilter.addAction("com.mivorio.dev130378.app172387.Radio32382.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            managerFilter.addAction("com.mivorio.dev130378.app172387.Radio32382.PlaylistManager.broadcast.ERROR");
            managerFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();

            if(playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, managerFilter);
            } // end if
        } // end if

        refreshPlaybackUi();
    } // end onStart()

    /**
     * Redraws the title, the time and the play or pause buttons from the service, but only while
     * it holds this playlist. If it is playing, a single progress polling chain is restarted.
     */
    private void refreshPlaybackUi() {
        // update the display
        if(audioService != null) {
            if(isPlaybackActive()) {
                if(audioService.isActive()) {
                    // The title is written only when the cached view was cleared by onStop or
                    // playTrack, so text set by broadcasts is not overwritten on every refresh.
                    if(trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    } // end if

                    final int position = audioService.getPosition();
                    setTimeText(position != -1
                            ? TimeFormatter.format(position)
                            : "0:00");

                    if(audioService.isPlaying()) {
                        if(timeCurrentView != null) {
                            // Removing first keeps exactly one polling chain running, even when
                            // this method runs several times.
                            timeCurrentView.removeCallbacks(progressUpdater);
                            timeCurrentView.postDelayed(progressUpdater, 1000L);
                        } // end if
                    } // end if
                } else {
                    setTimeText("0:00");
                } // end else

                // enable/disable play and pause
                updatePlayPauseButtons(audioService.isPlaying());
            } // end if
        } // end if
    } // end refreshPlaybackUi()

    /**
     * Releases what onStart acquired. An expandable playlist is saved first, but only if the
     * manager is not already saving or expanding.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if(playlistExpandable && !Radio32382_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        } // end if

        // no point in notifying the UI of changes anymore
        if(cacheTask != null) {
            // Cancelling means onPostExecute is not called, so the sync task does not redraw rows
            // of a stopped activity.
            cacheTask.cancel(true);
            cacheTask = null;
        } // end if

        if(serviceBound || serviceStarting) {
            unbindService(playbackConnection);
            serviceBound = false;
            serviceStarting = false;
        } // end if
        if(cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
            audioCacheService = null;
        } // end if

        // unregister!
        if(audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        } // end if
        if(setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        } // end if
        if(playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        } // end if

        // Clearing the cached title view makes the next refreshPlaybackUi rewrite the title from
        // the service.
        trackTitleView = null;

        if(timeCurrentView != null) {
            timeCurrentView.removeCallbacks(progressUpdater);
        } // end if

        seekBar = null;

        // Stops any refresh spinner and clears progressPending, so it is not restarted from saved
        // state.
        endRefresh();
    } // end onStop()

    @Override
    protected void onDestroy() {
        // Cancels a running metadata fetch, stops blinking and drops the service reference before
        // the activity is destroyed.
        if(trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        } // end if
        stopTimeBlink();
        trackInfoItem = null;

        audioService = null;

        super.onDestroy();
    } // end onDestroy()

    /**
     * If the menu exists, the refresh item gets the spinner view now. Otherwise progressPending is
     * set, and onCreateOptionsMenu calls this again once the item is found.
     */
    private void beginRefresh() {
        if(refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
            progressPending = false;
        } else {
            progressPending = true;
        } // end else
    } // end beginRefresh()

    /**
     * progressPending is cleared even when no menu item exists, so a spinner that was deferred
     * never appears.
     */
    private void endRefresh() {
        if(refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, null);
        } // end if
        progressPending = false;
    } // end endRefresh()

    @Override
    protected String getActivityTypeForAnalytics() {
        return ANALYTICS_ACTION;
    } // end getActivityTypeForAnalytics()

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio32382_activity_title);
    } // end getActivityTitleForAnalytics()

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        switch(requestCode) {
            // The settings screen gives no useful result code, so the grant is checked again. If
            // granted and a request is pending, the storage step continues; otherwise the pending
            // values are cleared.
            case REQUEST_MANAGE_WRITE_SETTINGS:
                if(canWriteSettings()) {
                    // do we have what we need?
                    if(pendingRequestCode != -1 && pendingItemIndex != -1) {
                        setRingtoneWithPermission(pendingRequestCode, pendingItemIndex);
                    } // end if
                } else {
                    // clear it
                    pendingRequestCode = -1;
                    pendingItemIndex = -1;
                } // end else
                break;
        } // end switch

        super.onActivityResult(requestCode, resultCode, data);
    } // end onActivityResult()

    @Override
    public void onRequestPermissionsResult(final int requestCode,
                                           final String permissions[],
                                           final int[] grantResults) {
        // Request codes 1, 2 and 3 are the ringtone types from setRingtoneWithPermission. A denial
        // does nothing, and the pending values are cleared after every outcome, including codes
        // handed to the superclass.
        switch(requestCode) {
            case 1:
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // now we can do it for real
                    startSetRingtoneService(pendingItemIndex,
                            RingtoneManager.TYPE_RINGTONE);
                } // end if
                break;
            case 2:
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // now we can do it for real
                    startSetRingtoneService(pendingItemIndex,
                            RingtoneManager.TYPE_NOTIFICATION);
                } // end if
                break;
            case 3:
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // now we can do it for real
                    startSetRingtoneService(pendingItemIndex,
                            RingtoneManager.TYPE_ALARM);
                } // end if
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        } // end switch

        pendingRequestCode = -1;
        pendingItemIndex = -1;
    } // end onRequestPermissionsResult()

    /**
     * Checks in order: external storage is mounted, a playlist exists, the index is valid, the
     * item is not a live stream, and a phone radio exists when the type is a ringtone. The first
     * failure shows its toast. If all pass, SetRingtoneService gets the item, the playlist folder
     * and the type.
     */
    private void startSetRingtoneService(final int itemIndex, final int type) {
        // check external storage
        if(Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if(playlist != null) {
                final AudioItem selected;
                if(playlist.isValidIndex(itemIndex)) {
                    selected = playlist.getItem(itemIndex);
                } else {
                    selected = null;
                } // end else
                if(selected != null) {
                    // check for live
                    if(selected.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                                getRingtoneTypeName(type)),
                                Toast.LENGTH_LONG).show();
                    } else if(!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                    } else {
                        final Intent setter = new Intent(this, SetRingtoneService.class);
                        setter.putExtra("com.mivorio.dev130378.app172387.SetRingtoneService.AUDIO_ITEM",
                                selected);

                        setter.putExtra("com.mivorio.dev130378.app172387.SetRingtoneService.AUDIO_FOLDER",
                                playlist.folder);

                        setter.putExtra("com.mivorio.dev130378.app172387.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(setter);
                    } // end else
                } else {
                    // cannot get selected item!
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                } // end else
            } else {
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            } // end else
        } else {
            // no external storage!
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                                    getRingtoneTypeName(type)),
                    Toast.LENGTH_LONG).show();
        } // end else
    } // end startSetRingtoneService()

    /**
     * Maps a RingtoneManager type to its display name. Any other value throws
     * IllegalArgumentException; the callers here pass only TYPE_NOTIFICATION, TYPE_RINGTONE and
     * TYPE_ALARM.
     */
    private String getRingtoneTypeName(final int type) {
        final int id;
        switch (type) {
            case RingtoneManager.TYPE_NOTIFICATION:
                id = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_RINGTONE:
                id = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_ALARM:
                id = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        } // end switch

        return getString(id);
    } // end getRingtoneTypeName()

    /**
     * Pins the share item or removes it, depending on showShareAction. The refresh item is kept
     * only while refreshNeeded, and a spinner asked for before the menu existed is started here.
     * The superclass receives the inflater and the flag true.
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        final MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.radio_list_options_menu, menu);

        if(showShareAction) {
            final MenuItem shareItem = menu.findItem(R.id.share);
            if(shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            } // end if
            if(shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            } // end if
        } else {
            menu.removeItem(R.id.share);
        } // end else

        if(refreshNeeded) {
            // refreshItem is stored so beginRefresh and endRefresh can swap its action view later.
            refreshItem = menu.findItem(R.id.refresh);
            if(progressPending) {
                beginRefresh();
            } // end if
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        } // end else

        return super.onCreateOptionsMenu(menuInflater, menu, true);
    } // end onCreateOptionsMenu()

    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    } // end onPrepareOptionsMenu()

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean handled;
        switch(item.getItemId()) {
            case R.id.goto_current_track:
                // Always shows the no_current_track toast and reports the item handled.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                // Saves the scroll and index before expanding, because the new playlist is shown
                // through updateRecyclerView, which restores the saved scroll.
                savePlaylistState();
                expandPlaylist();
                analyticsEvent();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.repeat_mode_all:
                if(playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                } else {
                    handled = false;
                } // end else
                break;
            case R.id.repeat_mode_off:
                if(playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                } else {
                    handled = false;
                } // end else
                break;
            case R.id.repeat_mode_single:
                if(playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                } else {
                    handled = false;
                } // end else
                break;
            case R.id.share:
                // Share text comes from the active service's now-playing text plus a remote item's
                // uri. If the service is inactive, the playlist's current item is used. If all of
                // these are empty, a listening_to line with the app name is used, so the share is
                // never blank.
                String text = "";
                if(audioService != null && audioService.isActive()) {
                    final String title = audioService.getNowPlayingText();
                    if(title != null && title.length() > 0
                            && !title.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, title);
                    } // end if
                    final AudioItem current = audioService.getCurrentItem();
                    if(current != null && current.isRemote()) {
                        if(text.length() > 0) {
                            text = text + " ";
                        } // end if
                        text = text + current.uri;
                    } // end if
                } else if(playlist != null && playlist.getCurrentIndex() != -1) {
                    text = getTrackInfoNowPlayingText(playlist.getCurrentItem());
                } // end else

                final String shareText = text.length() == 0
                        ? getString(R.string.listening_to,
                                AppColors.getAppName(this, defaultAccentColor))
                        : text;
                final Intent sender = new Intent(Intent.ACTION_SEND);
                sender.setType("text/plain");
                sender.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(sender);
                handled = true;
                break;
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.stop:
                if(audioService != null) {
                    startService(new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass()));
                } // end if
                handled = true;
                break;
            default:
                handled = false;
                break;
        } // end switch

        if(!handled) {
            return super.onOptionsItemSelected(item);
        } // end if

        return true;
    } // end onOptionsItemSelected()

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    } // end onDelayedAdLoad()

    /**
     * A colour of -1 means no swatch colour, so only the text colour is applied; otherwise the
     * music controls' background also takes the swatch colour.
     */
    @Override
    protected void onToolbarSwatchReady(final int color, final int textColor) {
        if(color != -1) {
            toolbarColor = color;
            final LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if(controls != null) {
                controls.setBackgroundColor(toolbarColor);
            } // end if
        } // end if

        applyThemeColor(textColor);
    } // end onToolbarSwatchReady()

    @Override
    protected void onUserLeaveHint() {
    } // end onUserLeaveHint()

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    } // end setContentView()

    /**
     * Registered in onStart for the ringtone service's RINGTONE_SET and ERROR broadcasts;
     * onReceive makes no changes for either action.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if(!"com.mivorio.dev130378.app172387.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } // end if
        } // end onReceive()
    } // end SetRingtoneReceiver

    /**
     * Applies the playlist manager's results. A loaded or expanded playlist replaces the
     * activity's, takes the stored modes, and is synced to the service and shown. A missing saved
     * file triggers an expand. An expand error stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            boolean wasViewingNew = false;
            if("com.mivorio.dev130378.app172387.Radio32382.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // was the service playing this playlist?
                if(audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist))) {
                    wasViewingNew = true;
                } // end if

                // Repeat mode comes from AUDIO_PREFS with default "OFF". getPlaylistMode falls
                // back to the old playlist's shuffle mode, because playlist is not yet replaced.
                final Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(getAudioPrefs().getString(PREF_REPEAT_MODE, "OFF"));
                final Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                final Playlist from = Radio32382_PlaylistManager.getCurrentPlaylist();
                if(from != null) {
                    playlist = from;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    updateRecyclerView();
                    // A loaded playlist is saved again right away through savePlaylist.
                    savePlaylist();

                    if(wasViewingNew) {
                        // audioService cannot be null here, because wasViewingNew is true only
                        // when the service was present.
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    } // end if

                    refreshPlaybackUi();

                    // A paused service on this playlist gets a steady time display instead of a
                    // blinking one.
                    if(audioService != null && isPlaybackActive()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        stopTimeBlink();
                    } // end if
                } // end if
            } else if("com.mivorio.dev130378.app172387.Radio32382.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // expand it
                expandPlaylist();
            } else if("com.mivorio.dev130378.app172387.Radio32382.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // was the service playing this playlist?
                if(audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist))) {
                    wasViewingNew = true;
                } // end if

                final Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(getAudioPrefs().getString(PREF_REPEAT_MODE, "OFF"));
                final Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                final Playlist from = Radio32382_PlaylistManager.getCurrentPlaylist();
                if(from != null) {
                    playlist = from;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    updateRecyclerView();

                    if(wasViewingNew) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    } // end if
                } // end if
                // The spinner stops even if the manager had no playlist to hand back.
                endRefresh();

            } else if("com.mivorio.dev130378.app172387.Radio32382.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // nothing to do
            } else if("com.mivorio.dev130378.app172387.Radio32382.PlaylistManager.broadcast.ERROR".equals(action)) {
                final String status = intent.getStringExtra("com.mivorio.dev130378.app172387.PlaylistManager.extra.STATUS");
                if(status != null) {
                    // Only an expand error stops the spinner; load and save errors change nothing
                    // here.
                    final PlaylistStatus psError = PlaylistStatus.valueOf(status);
                    switch(psError) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            endRefresh();
                            break;
                        default:
                            break;
                    } // end switch
                } // end if
            } // end if
        } // end onReceive()
    } // end class PlaylistManagerReceiver

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
        } // end onReceive()
    } // end AudioCacheServiceReceiver

    /**
     * Broadcasts from AudioService are applied only while isPlaybackActive. Updates for some other
     * playlist would otherwise overwrite this activity's controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if(!isPlaybackActive()) {
                // ignore
                return;
            } // end if

            if("com.mivorio.dev130378.app172387.broadcast.STATE_CHANGED".equals(action)) {
                final String status = intent.getStringExtra("com.mivorio.dev130378.app172387.extra.STATE");
                // Each state sets the title, buttons and time display. Preparing and Playing show
                // pause and blink, Stopped resets the time and clears the title, Paused shows play
                // with a steady time.
                switch(AudioService.PlaybackState.valueOf(status)) {
                    case Preparing:
                        if(audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        } // end if

                        // enable/disable play and pause
                        updatePlayPauseButtons(true);

                        // Starts the time blinking while the track is preparing.
                        startTimeBlink();

                        if(seekBar != null) {
                            seekBar.setProgress(0);
                        } // end if
                        setTimeText("0:00");
                        break;
                    case Stopped:
                        // reset the time display
                        resetProgress();

                        // enable/disable play and pause
                        updatePlayPauseButtons(false);

                        startTimeBlink();

                        // reset the "Now Playing" in case we return from background
                        if(statusText != null
                                && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle(NO_TRACK);
                        } // end if
                        break;
                    case Playing:
                        // refresh the progress
                        refreshPlaybackUi();

                        // enable/disable play and pause
                        updatePlayPauseButtons(true);

                        startTimeBlink();
                        break;
                    case Paused:
                        // enable/disable play and pause
                        updatePlayPauseButtons(false);

                        stopTimeBlink();
                        break;
                    default:
                        break;
                } // end switch

                // Every state change redraws all rows, so the row of the current track shows the
                // new state.
                final RecyclerView.Adapter adapter;
                adapter = recyclerView.getAdapter();
                if(adapter != null) {
                    // update last track
                    adapter.notifyDataSetChanged();
                } // end if
            } else if("com.mivorio.dev130378.app172387.broadcast.POSITION_CHANGED".equals(action)) {
                if(seekBar != null) {
                    // The new position goes to the seek bar if there is one, and always to the
                    // time text, with 0 when the extra is missing.
                    final int progress = intent.getIntExtra("com.mivorio.dev130378.app172387.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(progress);
                    setTimeText(TimeFormatter.format(progress));
                } else {
                    final int progress = intent.getIntExtra("com.mivorio.dev130378.app172387.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(progress));
                } // end else
            } else if ("com.mivorio.dev130378.app172387.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.mivorio.dev130378.app172387.extra.NOW_PLAYING_TEXT");

                // An empty text becomes the no_track string. Non-empty text that arrives while the
                // service is stopped and a real title is showing is replaced with NO_TRACK, so a
                // return to the foreground starts blank.
                if(nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else if(audioService != null
                        && audioService.getState() == AudioService.PlaybackState.Stopped
                        && statusText != null
                        && !statusText.equals(getString(R.string.no_track))) {
                    // erase it so when we come back to the foreground, it is reset
                    nowPlayingText = NO_TRACK;
                } // end if

                setTrackTitle(nowPlayingText);
            } else if ("com.mivorio.dev130378.app172387.broadcast.TRACK_CHANGED".equals(action)) {

            } else if ("com.mivorio.dev130378.app172387.broadcast.ERROR".equals(action)) {
                // Service errors are shown in the title line; a missing message changes nothing.
                String error = intent.getStringExtra("com.mivorio.dev130378.app172387.extra.ERROR_MESSAGE");
                if(error != null) {
                    // something is wrong with our service
                    setTrackTitle(error);
                } // end if
            } // end if
        } // end onReceive()
    } // end class AudioServiceReceiver

    /**
     * Reconciles cache records with the files and playback in the background. It clears the kept
     * flag of kept items whose file is missing, and sets it for downloaded items whose file exists
     * or resets them to NONE. It starts queued downloads when allowed, and marks the playing
     * item's state. The adapter is redrawn if anything changed.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio32382 activity;

        @Override protected final Object doInBackground(final Object[] params) {
            // The activity's playlist and services are read once, at the start of the run.
            final Playlist list = activity.playlist;
            boolean changed = false;

            final AudioCacheService cacheService = activity.audioCacheService;
            final AudioService audioService = activity.audioService;
            if(list != null && cacheService != null) {
                // isDownloadAllowed decides whether queued items start downloading.
                final boolean isDownloadAllowed = NetworkState.isDownloadAllowed();

                if(audioService != null) {
                    final boolean playbackListMatches = list.isSameAs(audioService.getPlaylist());
                    // When the service plays another list, items are compared with
                    // AudioItem.empty() instead of its current item.
                    final AudioItem streamItem = playbackListMatches
                            ? audioService.getCurrentItem()
                            : AudioItem.empty();

                    final int size = list.size();
                    // The loop checks isCancelled on each pass, so onStop's cancel ends it early.
                    for(int index = 0; index < size && !isCancelled(); index++) {
                        final AudioItem item = list.getItem(index);
                        if(item != null) {
                            final String url = item.uri;
                            final boolean playing = item.isSameTrack(streamItem);
                            if(cacheService.isTracked(url)) {
                                final CacheItem cacheItem = cacheService.getCacheItem(url);
                                // A kept file stays kept only while the file still exists.
                                // Otherwise the keep flag is cleared. A downloaded but unkept file
                                // is marked kept, or reset to NONE when it cannot be kept.
                                if(cacheItem.pinned) {
                                    if(!isInCache(cacheService, cacheItem.fileName)) {
                                        cacheService.setItemFlag(url, false);
                                        changed = true;
                                    } // end if
                                } else if(cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if(isInCache(cacheService, cacheItem.fileName)) {
                                        cacheService.setItemFlag(url, true);
                                    } else {
                                        cacheService.setItemStatus(url,
                                                CacheItem.CacheState.NONE);
                                    } // end else

                                    changed = true;
                                } // end else

                                final CacheItem.CacheState cacheState = cacheItem.state;
                                // A queued item starts downloading only while downloads are
                                // allowed, and never for live streams or items that cannot be
                                // downloaded.
                                if(isDownloadAllowed && cacheState == CacheItem.CacheState.QUEUED) {
                                    if(item.isDownloadable()
                                            && !item.type.isLiveStream()) {
                                        cacheService.downloadFile(item.uri);
                                    } // end if
                                } else if((cacheState == CacheItem.CacheState.PLAYING
                                        || cacheState == CacheItem.CacheState.STREAMING)
                                        && (!playbackListMatches || !playing)) {
                                    cacheService.setItemStatus(url,
                                            CacheItem.CacheState.STOPPED);

                                    changed = true;
                                } // end if
                            } // end if

                            // The item being played gets STREAMING or PLAYING while sound plays,
                            // or PAUSED when paused. In any other state it is skipped without
                            // counting as a change.
                            if(playbackListMatches && playing) {
                                if(audioService.isPlaying()) {
                                    if(audioService.isStreaming()) {
                                        cacheService.setItemStatus(url,
                                                CacheItem.CacheState.STREAMING);
                                    } else {
                                        cacheService.setItemStatus(url,
                                                CacheItem.CacheState.PLAYING);
                                    } // end else
                                } else {
                                    if(!audioService.isPaused()) {
                                        continue;
                                    } // end if
                                    cacheService.setItemStatus(url,
                                            CacheItem.CacheState.PAUSED);
                                } // end else

                                changed = true;
                            } // end if
                        } // end if
                    } // end for
                } else {
                    // Without an audio service, only the kept and downloaded records are checked
                    // against the files; no playback state is written.
                    final int size = list.size();
                    for(int index = 0; index < size && !isCancelled(); index++) {
                        final AudioItem item = list.getItem(index);
                        if(item != null) {
                            final String url = item.uri;
                            if(cacheService.isTracked(url)) {
                                final CacheItem cacheItem = cacheService.getCacheItem(url);
                                // A kept file that still exists needs no change. A missing one has
                                // its kept flag cleared.
                                if(cacheItem.pinned) {
                                    if(isInCache(cacheService, cacheItem.fileName)) {
                                        continue;
                                    } // end if
                                    cacheService.setItemFlag(url, false);
                                } else {
                                    // Only DOWNLOADED records are checked, getting the kept flag
                                    // or NONE depending on whether the file exists.
                                    if(cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    } // end if
                                    if(isInCache(cacheService, cacheItem.fileName)) {
                                        cacheService.setItemFlag(url, true);
                                    } else {
                                        cacheService.setItemStatus(url,
                                                CacheItem.CacheState.NONE);
                                    } // end else
                                } // end else

                                changed = true;
                            } // end if
                        } // end if
                    } // end for
                } // end else
            } // end if

            // The result is boxed as a Boolean because the raw AsyncTask returns Object;
            // onPostExecute unboxes it.
            return new Boolean(changed);
        } // end doInBackground()

        @Override
        protected final void onCancelled() {
        } // end onCancelled()

        @Override
        protected final void onPostExecute(final Object o) {
            final Boolean changed = (Boolean) o;
            // A cancelled task or an unchanged cache redraws nothing; otherwise all rows are
            // redrawn on the main thread.
            if(!isCancelled() && changed && activity.recyclerView != null) {
                final RecyclerView.Adapter adapter;
                adapter = activity.recyclerView.getAdapter();
                if(adapter != null) {
                    // update last track
                    adapter.notifyDataSetChanged();
                } // end if
            } // end if
        } // end onPostExecute()
    } // end class CacheSyncTask

    /**
     * True only when the service exists, the file name is non-empty and a file exists at the
     * service's cached path for it.
     */
    private static boolean isInCache(final AudioCacheService cacheService,
                                     final String fileName) {
        return cacheService != null
                && fileName != null && fileName.length() > 0
                && new File(cacheService.getCachedPath(fileName)).exists();
    } // end isInCache()
} // end class Radio32382
