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
 * The activity is its own row-click listener, row context-menu listener and button click listener;
 * refreshPlaylistAdapter passes `this` to the AudioListAdapter constructor three times for these
 * roles.
 */
public class Radio93553 extends MivorioActivity implements AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener, View.OnClickListener {
    private static boolean enabled = true;
    /**
     * Shared by every instance of this activity. isParentReachable asks it whether the parent can
     * be reached, using the "material" key.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    /**
     * -1 means the color has not been resolved yet. onCreate fills it from
     * AppColors.getDefaultColor, and the share fallbacks pass it to AppColors.getAppName.
     */
    int appColor = -1;

    //----------------------------------------------------------------------------------------------
    // Instance data

    // Saved instance state
    private String statusText;
    /**
     * Vertical scroll offset of the ScrollView in the track info dialog. onSaveInstanceState
     * captures it only while the dialog is showing, onPrepareDialog reapplies it through a post,
     * and showTrackInfo resets it to 0 for each new result.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo* strings hold the content of dialog 2. onPrepareDialog hides a section,
     * together with its heading and divider line, when its string is null or empty. All of them
     * are saved and restored under matching "TrackInfo*" keys.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * True from the moment showTrackInfo opens dialog 2 until the user presses OK or cancels it.
     * If it is true when onCreate runs, the playlist load is requested with a max age of 0 instead
     * of one day.
     */
    boolean showingTrackInfo;
    /**
     * Saved and restored under "LastBad7Html". isDifferentFromLastBad compares stream URLs against it.
     */
    volatile String lastBadHtml;
    /**
     * The track whose details are being fetched. It is set before showDialog(3), read by
     * onPrepareDialog(3) to choose a fetch task, and cleared by showTrackInfo, by cancelling the
     * progress dialog, and by onDestroy. It survives recreation as the parcelable
     * "GettingTrackInfo".
     */
    AudioItem pendingTrack;
    /**
     * Holds whichever fetch task onPrepareDialog(3) started, so that onDestroy or cancelling the
     * progress dialog can cancel it.
     */
    TrackInfoTask pendingTask;
    /**
     * Together with pendingIndex, this remembers a ringtone request across the write-settings
     * screen and the permission prompts. Request code 1 means ringtone, 2 notification sound and 3
     * alarm sound; pendingIndex is the track position. -1 in either field means nothing is
     * pending, and each completion or cancel path resets both fields to -1.
     */
    private int pendingRequestCode = -1;
    private int pendingIndex = -1;
    /**
     * True when the playlist comes from the playlist manager (load or expand) rather than being
     * built directly from resources. It gates the reload in onRestart and the save in onStop, and
     * it is kept in the saved state under "PlaylistIsExpandable".
     */
    private boolean playlistExpandable;

    /**
     * onStart reads this from PodcastPreferences. The service itself is always told player type 3
     * by this class.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private Playlist playlist;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * When true, the first track (index 0) is played once both the playlist and the service are
     * available; refreshPlaylistAdapter and the service connection clear it after acting on it.
     * onCreate resets it to false.
     */
    private boolean autoPlayPending;
    /**
     * Set when the system asks for a non-configuration instance, which happens during a
     * configuration-change recreation, and cleared again in onPause.
     */
    private boolean retainedInstance;

    private AudioService audioService;
    private AudioCacheService cacheService;
    /**
     * Started on each connection to the cache service and cancelled in onStop, so it never runs
     * against an unbound service from a stopped activity.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * serviceBinding is set as soon as bindService is called, and serviceBound once the connection
     * callback arrives. onStart binds only when both flags are false, which prevents a second
     * bind. onStop unbinds when either flag is set, so a bind that is still pending is also
     * released.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * These flags follow the same binding/bound pattern as serviceBound and serviceBinding, here
     * for the cache service.
     */
    private boolean cacheBound;
    private boolean cacheBinding;
    /**
     * All receivers use this local manager, so they see only broadcasts sent inside the app.
     * onCreate creates it before onStart registers anything.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * A non-null receiver field means that receiver is registered. onStart creates and registers
     * each receiver once, and onStop unregisters it and resets the field to null.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * These view fields are looked up lazily with findViewById when they are null. onStop clears
     * trackTitleView and seekBar so that they are fetched again afterwards, and playTrack clears
     * trackTitleView so that syncPlayerUi rewrites the title.
     */
    private TextView trackTitleView;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * These are the colors used before theming; applyToolbarTheme recomputes both fields.
     */
    private int themeColor = 0xDFFFFFFF;
    private int themeColorSecondary = 0xDFFFFFFF;
    private PendingLoader pendingLoader;

    /**
     * Feature switches. onCreateItemContextMenu uses the first four to decide which context menu
     * items appear, and onContextItemSelected checks them again before acting. shareVisible
     * decides whether the options menu keeps its share action.
     */
    private boolean canSetRingtone = true;
    private boolean canSetNotificationSound = true;
    private boolean canSetAlarmSound = true;
    private boolean canShare = true;
    private boolean shareVisible = true;

    /**
     * The refresh action from the options menu. It is null before the menu is created, or when
     * refreshActionNeeded removed the item; showRefreshProgress and hideRefreshProgress do nothing
     * to the menu while it is null.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a request to show refresh progress that was made before the menu item existed. It is
     * saved across recreation, and onCreateOptionsMenu applies it.
     */
    private boolean startProgressWhenReady;
    /**
     * When false, onCreateOptionsMenu removes the refresh item. It is set whenever the playlist is
     * expandable.
     */
    private boolean refreshActionNeeded;

    /**
     * Track index taken from the launching intent's "AutoPlayTrack" extra. -1 means no request.
     * Whichever of refreshPlaylistAdapter or the service connection sees it first with a playlist
     * and a service consumes it and resets it to -1, so the track starts at most once.
     */
    private int autoPlayTrack = -1;
    private boolean blinkOn = false;
    /**
     * Created on the thread that constructs the activity. showTrackInfo posts through it, so fetch
     * callbacks update the dialogs on that thread.
     */
    private final Handler handler = new Handler();
    private View trackInfoView;
    /**
     * Rotation of the default display, recorded once in onCreate.
     */
    private int displayRotation = -1;
    /**
     * Each run of this runnable flips the elapsed-time view between VISIBLE and INVISIBLE. Started
     * on pause to make the time blink, it is stopped on Preparing, Playing, Stopped and in onStop;
     * those paths also force the view back to VISIBLE so it never stays hidden.
     */
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (blinkOn) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkOn = !blinkOn;
            }
        }
    });
    private int toolbarColor;

    //----------------------------------------------------------------------------------------------
    // Callbacks (activity-specific)

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        // Returning false leaves the window color to the superclass defaults.
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onToolbarSwatchReady(int primaryColor, int headerColor) {
        // A white primary color (0xFFFFFFFF, which is -1 as an int) leaves the control bar
        // untouched; any other color tints it. applyToolbarTheme then treats a white header color
        // as "derive it from the theme".
        if (primaryColor != 0xFFFFFFFF) {
            toolbarColor = primaryColor;
            LinearLayout layout = (LinearLayout) findViewById(com.mivorio.dev130378.app172387.R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarTheme(headerColor);
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Class names of the activities that count as parents, read from a string-array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Views are looked up after super.onCreate, which must already have set the layout.
        // Otherwise the unguarded recyclerView call below fails.
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio93553_activity_title);
        // The music_controls stub is filled with the radio_controls layout. If inflation returns
        // null, the stub is hidden so it takes no space.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            // The inflated root keeps the id given in radio_controls instead
            // of taking the stub's id.
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }
        // Each control button is looked up only when its field is still null, and each routes its
        // clicks to onClick.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        if (stopButton == null) {
            stopButton = (ImageButton) findViewById(R.id.stop);
        }
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }
        // The layout must contain R.id.recycler, because the next lines use the view without a
        // null check. The fixed-size flag tells RecyclerView that adapter changes do not alter its
        // own size.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (appColor == -1) {
            appColor = AppColors.getDefaultColor(this);
        }
        // Becomes true when the track info dialog was showing, or a fetch was pending, at the time
        // the state was saved. In that case the playlist load asks for max age 0 rather than
        // 86400000 ms (24 × 60 × 60 × 1000, one day).
        boolean trackInfoPending;
        // Only a recreated activity restores these fields. The keys must match the ones written in
        // onSaveInstanceState.
        if (savedInstanceState != null) {
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoPending;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrack = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrack != null) {
                trackInfoPending = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // The restored title is written straight to the title view, so the text survives a
            // rotation even before the service reconnects.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshActionNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoPending = false;
        }
        // autoPlayTrack is read from the launching intent on every create, including recreations.
        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
        }
        autoPlayPending = false;
        // When the manager is not already loading or expanding, this activity decides how to
        // obtain the playlist; otherwise it waits for the manager's broadcast and only restores
        // the flags and the spinner.
        if (!Radio93553_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio93553_track_types,
                R.array.Radio93553_track_files);
            if (playlistExpandable) {
                refreshActionNeeded = true;
                // Expandable playlists are loaded from the saved JSON file. A fresh start accepts
                // a file up to one day old, while a pending or open track info dialog forces max
                // age 0.
                requestPlaylistLoad(!showingTrackInfo && !trackInfoPending ? 86400000L : 0L);
            } else {
                // A non-expandable playlist is built synchronously from the files, titles,
                // descriptions and types arrays, with repeat turned off and the saved shuffle
                // mode. The adapter therefore exists before onCreate returns.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Radio93553/radio_playlist_172387_130378_93553";
                Playlist.PlaylistExpander loaded = expander.fromResources(this, R.array.Radio93553_track_files,
                    R.array.Radio93553_track_titles,
                    R.array.Radio93553_track_descriptions,
                    R.array.Radio93553_track_types);
                loaded.source = Playlist.PlaylistSource.AUTOMATIC;
                loaded.shuffleMode = getShuffleMode();
                loaded.repeatMode = Playlist.RepeatMode.OFF;
                // The class name serves as the playlist id, and the same id is used in
                // expandPlaylist.
                loaded.id = getClass().getName();
                playlist = loaded.build();
                refreshPlaylistAdapter();
            }
        } else {
            // With no saved state, the flags are derived from the resources again. With saved
            // state, they were already restored from the bundle above.
            if (savedInstanceState == null) {
                refreshActionNeeded = playlistExpandable = Playlist.isExpandable(this, R.array.Radio93553_track_types,
                    R.array.Radio93553_track_files);
            }
            // Shows the spinner only while an expansion is actually running. A plain load shows no
            // progress.
            if (Radio93553_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }
        // Volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdLoader.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display defaultDisplay = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null) {
            displayRotation = defaultDisplay.getRotation();
        }
        // -1 equals 0xFFFFFFFF, so applyToolbarTheme takes its branch that derives the control
        // tint from the toolbar theme's primary color.
        applyToolbarTheme(-1);
    }

    //----------------------------------------------------------------------------------------------
    // Metadata and Cache event handlers

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Receives the audio service's local broadcasts for state, position, now-playing text, track
     * change and error, registered in onStart.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // isPlayingThisPlaylist is also false while the service is unbound or no playlist
            // exists, so every broadcast arriving before the connection completes is dropped here.
            if (!isPlayingThisPlaylist()) {
                // Ignore broadcasts about other playlists.
                return;
            }
            if ("com.mivorio.dev130378.app172387.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.mivorio.dev130378.app172387.extra.STATE");
                // Enum.valueOf throws for a null or unknown state name, so the service must always
                // send the STATE extra with this action.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                    // Preparing shows the now-playing text, shows the pause button, stops any
                    // blinking and resets the seek bar and elapsed time to zero.
                    case Preparing: {
                        AudioService service = audioService;
                        if (service != null) {
                            setTrackTitle(service.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        if (blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setElapsedText("0:00");
                        break;
                    }
                    case Playing: {
                        // syncPlayerUi restarts the one-second progress runnable, since Playing is
                        // the state in which the position advances.
                        syncPlayerUi();
                        updatePlayPauseButtons(true);
                        if (blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    }
                    case Paused: {
                        // While paused, the stream sends no position updates, so the elapsed time
                        // blinks instead.
                        updatePlayPauseButtons(false);
                        if (blinker != null) blinker.start();
                        break;
                    }
                    case Stopped: {
                        // The seek bar is fetched again here because onStop cleared the field.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setElapsedText("0:00");
                        updatePlayPauseButtons(false);
                        if (blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        // When stopping, the title is blanked unless it already shows the no_track
                        // text. For example, "Song A" becomes "", while the no_track text stays as
                        // it is.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    }
                    default:
                        break;
                }
                // Every state change redraws all rows, so a row can show the current track's new
                // state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev130378.app172387.broadcast.POSITION_CHANGED".equals(action)) {
                // The position extra defaults to 0 when it is missing. The seek bar moves only
                // when the bar is known, while the elapsed text is updated in both branches.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev130378.app172387.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setElapsedText(TimeFormatter.format(position));
                } else {
                    int position = intent.getIntExtra("com.mivorio.dev130378.app172387.extra.SEEK_POSITION", 0);
                    setElapsedText(TimeFormatter.format(position));
                }
            } else if ("com.mivorio.dev130378.app172387.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.mivorio.dev130378.app172387.extra.NOW_PLAYING_TEXT");
                // An empty or missing text is shown as the no_track string. A non-empty text that
                // arrives while the service is stopped is blanked instead, unless the title
                // already shows no_track.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else if (audioService != null) {
                    AudioService.PlaybackState state = audioService.getState();
                    if (state == AudioService.PlaybackState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            text = "";
                        }
                    }
                }
                setTrackTitle(text);
            } else if ("com.mivorio.dev130378.app172387.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev130378.app172387.broadcast.ERROR".equals(action)) {
                // A null error message leaves the current title in place.
                String errorMessage = intent.getStringExtra("com.mivorio.dev130378.app172387.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev130378.app172387.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev130378.app172387.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Handles the playlist manager's results: loaded, not loaded, saved, expanded and error.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev130378.app172387.Radio93553.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // This is computed before playlist is replaced, so the comparison uses the old
                // playlist. A service that holds no playlist counts as playing this one.
                boolean isAudioServicePlayingThisPlaylist =
                    (audioService != null &&
                     (audioService.getPlaylist() == null ||
                      audioService.getPlaylist().isSameAs(playlist)));

                // The saved repeat and shuffle modes override whatever modes were stored with the
                // loaded playlist.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode;
                shuffleMode = getShuffleMode();
                // The manager hands the playlist over through a static slot; null means it has
                // nothing to give, and the broadcast is then ignored.
                Playlist loadedPlaylist = Radio93553_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // The service is updated before the adapter, so the service's current track is
                    // carried into the new playlist object first.
                    updateServicePlaylist(playlist);
                    // Create the adapter and add the list to the views
                    refreshPlaylistAdapter();
                    // After a load, the playlist is written back through the manager, together
                    // with the modes just applied.
                    savePlaylist();
                    if (isAudioServicePlayingThisPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    syncPlayerUi();
                    // A paused stream gets no position updates, so blink the elapsed time instead.
                    if (audioService != null) {
                        // As on connection, a paused stream on this playlist starts the blinker,
                        // because no position updates will arrive.
                        if (isPlayingThisPlaylist()) {
                            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                                Blinker b = blinker;
                                if (b != null) {
                                    b.start();
                                }
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev130378.app172387.Radio93553.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // When no saved playlist file qualified, the playlist is expanded from the
                // resources instead.
                expandPlaylist();
            } else if ("com.mivorio.dev130378.app172387.Radio93553.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // This follows the same steps as the loaded case, but without saving, since the
                // expansion was requested with SAVE_AFTER_EXPANDING. The spinner is hidden even
                // when no playlist arrived.
                boolean isAudioServicePlayingThisPlaylist =
                    (audioService != null &&
                     (audioService.getPlaylist() == null ||
                      audioService.getPlaylist().isSameAs(playlist)));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode;
                shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Radio93553_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    updateServicePlaylist(playlist);
                    // Create the adapter and add the list to the views
                    refreshPlaylistAdapter();
                    if (isAudioServicePlayingThisPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                hideRefreshProgress();
            } else if ("com.mivorio.dev130378.app172387.Radio93553.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev130378.app172387.Radio93553.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.mivorio.dev130378.app172387.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // The status name must be one of the PlaylistStatus constants, otherwise
                    // valueOf throws. Only an expansion error stops the spinner.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_SAVING: {
                            break;
                        }
                        case ERROR_LOADING: {
                            break;
                        }
                        case ERROR_EXPANDING: {
                            hideRefreshProgress();
                            break;
                        }
                        default:
                            break;
                    }
                }
            }
        }
    }

    // Hands the newly loaded playlist to the audio service, keeping the service's current track.
    private void updateServicePlaylist(Playlist newPlaylist) {
        // Without a bound service or a new playlist, nothing changes.
        if (audioService != null && newPlaylist != null) {
            Playlist current = audioService.getPlaylist();
            // When the service holds a playlist that does not match the activity's current one,
            // the new playlist is applied only if it is the same playlist as the service's;
            // otherwise the method returns and leaves the service untouched.
            if (current != null) {
                Playlist.ensureInitialized();
                if (!current.matches(playlist)) {
                    if (!current.isSameAs(newPlaylist)) {
                        return;
                    }
                    int index = current.getCurrentIndex();
                    // The service playlist's current index is kept when it still points at the
                    // item the service is playing. Otherwise the playing item is searched in the
                    // new playlist, first as an item and then by URI. For example, if the stored
                    // index is 4 but the playing item sits at position 2 of the new list, indexOf
                    // gives 2. With no playing item, the index becomes -1.
                    if (index == -1 || !AudioItem.areSame(current.getItem(index), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            index = newPlaylist.indexOf(item);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(item.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // Only a valid index moves the cursor, so -1 keeps the new playlist's own
                    // current index.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The playback state is copied from the service whenever it holds a playlist, so
                // rows render the right state.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Returns the saved repeat mode, or Playlist.RepeatMode.OFF when none is saved.
     */
    private Playlist.RepeatMode getRepeatMode() {
        // setRepeatMode stores mode.name() under this key, so the stored value round-trips through
        // valueOf; any other stored text would throw.
        return Playlist.RepeatMode.valueOf(getPlayerPreferences().getString("REPEAT_MODE", "OFF"));
    }

    //----------------------------------------------------------------------------------------------
    // Player UI event handlers

    @Override
    public void onClick(View view) {
        // Clicks are dispatched by view id; a null view is ignored.
        if (view == null) return;
        int id = view.getId();

        // Play hands the activity's playlist to the service, then starts the service with its play
        // action and the current track index. When there is no playlist, the index sent is 0.
        if (id == R.id.play) {
            AudioService s = audioService;
            if (s != null) {
                s.setPlaylist(playlist);
                s.playerType = 3;

                Intent playIntent = new Intent(s.getPlayAction());
                playIntent.setClass(this, s.getClass());
                int trackIndex = (playlist != null) ? playlist.getCurrentIndex() : 0;
                playIntent.putExtra("com.mivorio.dev130378.app172387.extra.TRACK_INDEX", trackIndex);
                playIntent.putExtra("com.mivorio.dev130378.app172387.extra.PLAYER_TYPE", 3);
                startService(playIntent);
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            // Pause and stop are delivered as startService intents carrying the service's own
            // action strings, aimed at its class. Nothing happens while the service is unbound.
            AudioService s = audioService;
            if (s != null) {
                Intent pauseIntent = new Intent(s.getPauseAction());
                pauseIntent.setClass(this, s.getClass());
                startService(pauseIntent);
            }
        } else if (id == R.id.stop) {
            AudioService s = audioService;
            if (s != null) {
                Intent stopIntent = new Intent(s.getStopAction());
                stopIntent.setClass(this, s.getClass());
                startService(stopIntent);
            }
        } else if (id == R.id.prev) {
            // When the service is on this playlist, the service moves to the previous track.
            // Otherwise only the local playlist cursor moves and the list is redrawn. With no
            // playlist at all, a toast explains.
            boolean playingThisPlaylist = isPlayingThisPlaylist();
            if (playingThisPlaylist) {
                Intent prevIntent = new Intent(audioService.getPreviousAction());
                prevIntent.setClass(this, audioService.getClass());
                startService(prevIntent);
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            // Mirrors the previous button. A local advance uses the MANUAL reason, so the playlist
            // can tell it apart from automatic advances.
            boolean playingThisPlaylist = isPlayingThisPlaylist();
            if (playingThisPlaylist) {
                Intent nextIntent = new Intent(audioService.getNextAction());
                nextIntent.setClass(this, audioService.getClass());
                startService(nextIntent);
            } else if (playlist != null) {
                playlist.advance(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            // Shuffle toggles: SEQUENTIAL becomes SHUFFLE, and any other mode becomes SEQUENTIAL.
            Playlist.ShuffleMode shuffleMode;
            shuffleMode = getShuffleMode();
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Repeat cycles OFF → ONE_TRACK → ALL_TRACKS → OFF, and each step shows its own toast.
            Playlist.RepeatMode repeatMode = getRepeatMode();
            switch (repeatMode) {
                case OFF: {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                }
                case ONE_TRACK: {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                }
                case ALL_TRACKS: {
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                }
                default:
                    break;
            }
        }
    }

    /**
     * The mode is written to the activity's playlist, to the service's playlist and to the
     * "PLAYLIST_MODE" preference that getShuffleMode reads first. commit writes synchronously, so
     * a read right after sees the new value.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toast) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }
        Playlist p = null;
        if (audioService != null) {
            p = audioService.getPlaylist();
        }
        if (p != null) {
            p.shuffleMode = mode;
        }
        SharedPreferences.Editor editor;
        SharedPreferences prefs = getPlayerPreferences();
        if (prefs != null) {
            editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        // A null or empty toast text, as passed from the options menu, shows no toast.
        if (toast != null && toast.length() > 0) {
            showToast(toast);
        }
    }

    /**
     * Repeat goes through the service's own setter, then to the activity's playlist and the
     * "REPEAT_MODE" preference read by getRepeatMode.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toast) {
        AudioService s = audioService;
        if (s != null) {
            s.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        SharedPreferences.Editor editor;
        SharedPreferences prefs = getPlayerPreferences();
        if (prefs != null) {
            editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (toast != null && toast.length() > 0) {
            showToast(toast);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    //----------------------------------------------------------------------------------------------
    // Playlist adapter event handlers
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        // Each item's id is the row position and its group id is the action: 6 track info, 1
        // ringtone, 2 notification, 3 alarm, 4 share. onContextItemSelected decodes this pair. An
        // invalid position adds no items at all.
        if (playlist == null) return;
        boolean hasTrackFile = playlist.isValidIndex(position);
        if (!hasTrackFile) {
            return;
        }
        AudioItem track = playlist.getItem(position);
        // A null item still gets the sound and share actions under a generic header; only the
        // track info action needs a real track.
        if (track != null) {
            menu.setHeaderTitle(track.title);
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        // The ringtone action appears only on devices with a phone radio.
        if (canSetRingtone && isPhoneAvailable()) {
            menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
        }
        if (canSetNotificationSound) {
            menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
        }
        if (canSetAlarmSound) {
            menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (canShare) {
            menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    public void onItemClick(int position) {
        // Negative positions, such as a row with no adapter position, are ignored.
        if (position < 0) return;
        playTrack(position);
        getActivityTitleForAnalytics();
    }

    //----------------------------------------------------------------------------------------------
    // Activity callbacks

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(com.mivorio.dev130378.app172387.R.menu.radio_list_options_menu, menu);
        MenuItem share = null;
        // When share is visible, it is forced onto the toolbar as an always-shown action with its
        // own icon. Otherwise the item is removed.
        if (shareVisible) {
            share = menu.findItem(com.mivorio.dev130378.app172387.R.id.share);
            if (share != null) {
                share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (share != null) {
                    share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    share.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(com.mivorio.dev130378.app172387.R.id.share);
        }
        // The refresh item is kept only when needed. A progress request made before the menu
        // existed is applied here.
        if (refreshActionNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        // The result comes from the superclass's three-argument overload.
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handled items return true. Anything left unconsumed, including the two shuffle items
        // that set no flag, is passed on to the superclass.
        boolean consumed = false;
        int itemId = item.getItemId();
        switch (itemId) {
            case com.mivorio.dev130378.app172387.R.id.goto_current_track: {
                // This action only shows the no_current_track toast.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                consumed = true;
                break;
            }
            // The repeat items take effect only when a playlist exists; otherwise they fall
            // through to the superclass.
            case com.mivorio.dev130378.app172387.R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    consumed = true;
                }
                break;
            }
            case com.mivorio.dev130378.app172387.R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    consumed = true;
                }
                break;
            }
            case com.mivorio.dev130378.app172387.R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    consumed = true;
                }
                break;
            }
            case com.mivorio.dev130378.app172387.R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }
            case com.mivorio.dev130378.app172387.R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }
            case com.mivorio.dev130378.app172387.R.id.share: {
                // Share text comes from the active service first: "listening to" plus the
                // now-playing title, followed by the stream URI for remote tracks. For example,
                // title "Song" on a remote item gives the formatted text followed by " " and the
                // URI. With no active service, the current playlist item is used.
                String listening = "";
                AudioService s = audioService;
                if (s != null && s.isActive()) {
                    // Track is playing now
                    String title = s.getNowPlayingText();
                    if (title != null &&
                        title.length() > 0 &&
                        !title.equals(getString(R.string.no_track))) {
                        listening = getString(R.string.listening_to, title);
                    }
                    AudioItem track = s.getCurrentItem();
                    if (track != null) {
                        if (track.isRemote()) {
                            if (listening.length() > 0) {
                                listening += " ";
                            }
                            listening += track.uri;
                        }
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem track = playlist.getCurrentItem();
                    listening = buildListeningText(track);
                }
                // Fall back to the default text.
                if (listening.length() == 0) {
                    listening = getString(R.string.listening_to,
                        AppColors.getAppName(this, appColor));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, listening);
                startActivity(shareIntent);
                consumed = true;
                break;
            }
            case com.mivorio.dev130378.app172387.R.id.refresh: {
                // Before we can refresh it we need to save the current position
                savePlaybackPosition();
                expandPlaylist();

                getActivityTitleForAnalytics();
                consumed = true;
                break;
            }
            case com.mivorio.dev130378.app172387.R.id.stop: {
                // This behaves like the stop button, and the item is consumed even while the
                // service is unbound.
                AudioService s = audioService;
                if (s != null) {
                    Intent stopIntent = new Intent(s.getStopAction());
                    stopIntent.setClass(this, s.getClass());
                    startService(stopIntent);
                }
                consumed = true;
                break;
            }
            default: {
                break;
            }
        }
        if (!consumed) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
            return false;
        }
        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Each pause saves the list scroll position and the playback state.
        savePlaybackPosition();
        retainedInstance = false;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        // The running info fetch is cancelled so that its callback cannot post into a destroyed
        // activity.
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingTrack = null;
        audioService = null;
        super.onDestroy();
    }

    /*-------------------------------------------------------------------------------------------*/
    @Override
    protected void onRestart() {
        super.onRestart();

        // Returning to an expandable playlist checks the manager's saved status. EXPANDED starts a
        // new expansion, SAVED loads the file if it is at most one day old (1000 × 60 × 60 × 24 =
        // 86400000 ms), and any other status does nothing.
        if (playlistExpandable) {
            AdLoader.reset();

            PlaylistStatus status = Radio93553_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                requestPlaylistLoad(1000l * 60 * 60 * 24);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that this teardown is a configuration change; onPause clears the mark.
        retainedInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The keys written here are the same ones onCreate reads.
        super.onSaveInstanceState(outState);

        // The pending track is stored only while a fetch is running. onCreate then treats its
        // presence as a pending info request.
        if (pendingTrack != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrack);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog only while it is showing; otherwise the
        // last stored value is not written.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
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
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", refreshActionNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();

        IntentFilter filter;

        // The player type preference is reread on each start.
        playerType = PodcastPreferences.getPlayerType(this);

        // The bind intent carries the START action and player type 3. BIND_AUTO_CREATE creates the
        // service if it is not running, and the result arrives in audioConnection.
        if ((!serviceBound) && (!serviceBinding)) {
            serviceBinding = true;
            Intent playIntent = new Intent("com.mivorio.dev130378.app172387.audio.action.START");
            playIntent.setClass(this, AudioService.class);
            playIntent.putExtra("com.mivorio.dev130378.app172387.extra.PLAYER_TYPE", 3);
            bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache connection loads this activity's cache file and starts CacheSyncTask.
        if (!cacheBound && !cacheBinding) {
            cacheBinding = true;
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Each filter adds CATEGORY_DEFAULT, and every receiver is registered with the local
        // manager only.
        if (audioServiceReceiver == null) {
            filter = new IntentFilter("com.mivorio.dev130378.app172387.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev130378.app172387.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev130378.app172387.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev130378.app172387.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev130378.app172387.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            filter = new IntentFilter("com.mivorio.dev130378.app172387.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev130378.app172387.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            filter = new IntentFilter("com.mivorio.dev130378.app172387.Radio93553.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev130378.app172387.Radio93553.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev130378.app172387.Radio93553.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev130378.app172387.Radio93553.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev130378.app172387.Radio93553.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // If the service is not bound yet, this does nothing; audioConnection calls syncPlayerUi
        // again once it connects.
        syncPlayerUi();
    }

    /**
     * Refreshes the title, elapsed time and play/pause buttons from the service, but only when it
     * is bound and playing this playlist.
     */
    private void syncPlayerUi() {
        if (audioService != null && isPlayingThisPlaylist()) {
            if (audioService.isActive()) {
                // The title is written only when the view reference was cleared, as after onStop
                // or playTrack, so newer text set by broadcasts is not overwritten.
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int seekPosition = audioService.getPosition();
                // A position of -1 means the position is unknown and is shown as 0:00.
                if (seekPosition != -1) {
                    setElapsedText(TimeFormatter.format(seekPosition));
                } else {
                    setElapsedText("0:00");
                }
                if (audioService.isPlaying() && currentTimeView != null) {
                    // Removing the callback before posting keeps a single one-second chain alive,
                    // however often this method is called.
                    currentTimeView.removeCallbacks(progressRunnable);
                    currentTimeView.postDelayed(progressRunnable, 1000);
                }
            } else {
                setElapsedText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable) {
            // The playlist is saved only when the manager is not already saving or expanding, so a
            // concurrent write to the same file is avoided.
            if (!Radio93553_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinding comes after the save and before the receivers are dropped. Both flags are
        // reset so that the next onStart binds again.
        if (serviceBound || serviceBinding) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheBound || cacheBinding) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheBinding = false;
            // The cache service reference is dropped together with the binding.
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
        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // The progress chain and the blinker stop, and the time view is left visible.
        if (currentTimeView != null) {
            currentTimeView.removeCallbacks(progressRunnable);
        }
        if (blinker != null) {
            blinker.stop();
            if (currentTimeView != null) {
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
        trackTitleView = null;
        seekBar = null;
        // The spinner stops and startProgressWhenReady is cleared, so a stopped activity does not
        // restore it.
        hideRefreshProgress();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    //----------------------------------------------------------------------------------------------
    // Non-lifecycle callbacks

    @Override
    protected void setContentView() {
        // This activity uses the audio_main layout.
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isParentReachable() {
        // The check goes through the shared static checker with the "material" key.
        return parentChecker.isReachable(this, "material");
    }

    // Not a detail activity
    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /*-------------------------------------------------------------------------------------------*/
    // Ad callback handlers

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // The ad is loaded again into the same container that onCreate used.
        AdLoader.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    //----------------------------------------------------------------------------------------------
    // Callbacks (runnables)

    // Updates the elapsed time once a second while the track is playing.
    private Runnable progressRunnable = new Runnable() {
        // Reposts itself every 1000 ms while the service reports it is playing, and stops by
        // simply not reposting. A position of -1 shows 0:00.
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int seekPosition = audioService.getPosition();
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        setElapsedText(TimeFormatter.format(seekPosition));
                    } else {
                        seekBar.setProgress(seekPosition);
                        setElapsedText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                } else {
                    int seekPosition = audioService.getPosition();
                    if (seekPosition != -1) {
                        setElapsedText(TimeFormatter.format(seekPosition));
                    } else {
                        setElapsedText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        currentTimeView.postDelayed(progressRunnable, 1000);
                    }
                }
            }
        }
    };

    //----------------------------------------------------------------------------------------------
    // Private methods

    private static String getEventName() {
        // Produces "radio_event".
        return "Radio".toLowerCase() + "_event";
    }

    private void updatePlayPauseButtons(boolean trackIsPlaying) {
        // The pause button shows only while this playlist is playing; otherwise the play button
        // shows. Exactly one of the two is visible whenever both exist.
        boolean showPause = trackIsPlaying && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton)findViewById(com.mivorio.dev130378.app172387.R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(com.mivorio.dev130378.app172387.R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Builds "title (album, artist, year)" from the parts that are non-empty. For example, title
     * "Song", album "A", no artist and year "1999" give "Song (A, 1999)". Remote tracks append " "
     * and the URI. With no title, the URI alone is used, and the result is always wrapped in the
     * listening_to format.
     */
    private String buildListeningText(AudioItem track) {
        String text = "";

        if (track != null) {
            if (track.title != null && track.title.length() > 0) {
                String t = track.title;
                boolean hasAlbum = track.album != null && track.album.length() > 0;
                boolean hasArtist = track.artist != null && track.artist.length() > 0;
                boolean hasYear = track.year != null && track.year.length() > 0;
                if (hasAlbum || hasArtist || hasYear) {
                    t += " (";
                    if (hasAlbum) {
                        t += track.album;
                        if (hasArtist) {
                            t += ", " + track.artist;
                        }
                        if (hasYear) {
                            t += ", " + track.year;
                        }
                    } else if (hasArtist) {
                        t += track.artist;
                        if (hasYear) {
                            t += ", " + track.year;
                        }
                    } else if (hasYear) {
                        t += track.year;
                    }
                    t += ")";
                }
                if (track.isRemote()) {
                    if (t.length() > 0) {
                        t += " ";
                    }
                    t += track.uri;
                }
                text = t;
            } else if (track.uri != null && track.uri.length() > 0) {
                text = track.uri;
            }
        }
        return getString(R.string.listening_to, text);
    }

    /**
     * The request is recorded in the pending fields first, because the permission dialogs answer
     * asynchronously.
     */
    private void handleRingtoneRequest(int requestCode, int index) {
        pendingRequestCode = requestCode;
        pendingIndex = index;
        // Without storage permission, a rationale dialog or a direct request asks for it. The
        // result returns to onRequestPermissionsResult under the same request code (1, 2 or 3).
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    ActivityCompat.requestPermissions(Radio93553.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                    break;
                                default: {
                                    pendingRequestCode = -1;
                                    pendingIndex = -1;
                                    break;
                                }
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            pendingRequestCode = -1;
                            pendingIndex = -1;
                        }
                    }
                );
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    requestCode);
            }
        } else {
            // Permission granted
            switch (requestCode) {
                case 1: {
                    setRingtone(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case 2: {
                    setRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case 3: {
                    setRingtone(index, RingtoneManager.TYPE_ALARM);
                    break;
                }
                default:
                    break;
            }
            pendingRequestCode = -1;
            pendingIndex = -1;
        }
    }

    /**
     * Asks the manager to load the saved JSON file if it is no older than the given age. The
     * answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void requestPlaylistLoad(long maxPlaylistAgeMilliseconds)
    {
        Intent loadIntent = new Intent("com.mivorio.dev130378.app172387.Radio93553.PlaylistManager.action.LOAD", null, this, Radio93553_PlaylistManager.class);
        loadIntent.putExtra("com.mivorio.dev130378.app172387.PlaylistManager.extra.FILENAME", "Radio93553_playlist.json");
        loadIntent.putExtra("com.mivorio.dev130378.app172387.PlaylistManager.extra.MAX_AGE_MILLISECS", maxPlaylistAgeMilliseconds);
        startService(loadIntent);
    }

    /**
     * The time view is looked up lazily, and nothing happens if the layout lacks it.
     */
    private void setElapsedText(String elapsed) {
        if (currentTimeView == null)
            currentTimeView = (TextView)findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(elapsed);
    }

    /**
     * Moves the playlist cursor and takes the track from the adapter, which must be an
     * AudioListAdapter. With a bound service, it hands over the playlist with autoplay off and
     * starts the track at this index. Without a service or track, only the cursor moves.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        AudioItem track = (adapter != null) ? adapter.getItem(index) : null;
        if (track != null) {
            AudioService s = audioService;
            if (s != null) {
                s.setPlaylist(playlist);
                s.playerType = 3;
                s.setAutoPlay(false);
                Intent playIntent = new Intent(s.getPlayAction(), null, this, s.getClass());
                playIntent.putExtra("com.mivorio.dev130378.app172387.extra.TRACK_INDEX", index);
                startService(playIntent);
                // Clearing the view reference makes the next syncPlayerUi write the new track's
                // title.
                trackTitleView = null;
                // If the connection has not completed yet, the play intent also serves as the bind
                // intent. syncPlayerUi then runs from the connection callback instead of here.
                if (!serviceBound) {
                    serviceBinding = true;
                    bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
                } else {
                    syncPlayerUi();
                }
            }
        }
    }

    private void setTrackTitle(String title) {
        // The text is kept in statusText so it can be saved and restored across recreation.
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * The checks run in order and each failure shows its own toast: external storage must be
     * mounted, a playlist must exist, the index must be valid, the track must not be a live
     * stream, and a ringtone needs a phone radio. Only after all pass is SetRingtoneService
     * started with the item, the playlist folder and the type.
     */
    private void setRingtone(int index, int ringtoneType) {
        String sdState = android.os.Environment.getExternalStorageState();
        if (!Environment.MEDIA_MOUNTED.equals(sdState)) {
            Toast.makeText(this,
                getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(ringtoneType)),
                Toast.LENGTH_LONG).show();
            return;
        }
        if (playlist == null) {
            Toast.makeText(this,
                R.string.error_no_playlist,
                Toast.LENGTH_LONG).show();
            return;
        }
        AudioItem track = null;
        if (playlist.isValidIndex(index)) {
            track = playlist.getItem(index);
        }
        if (track == null) {
            Toast.makeText(this,
                R.string.error_could_not_get_selected_item,
                Toast.LENGTH_LONG).show();
            return;
        }
        if (track.type.isLiveStream()) {
            Toast.makeText(this,
                getString(R.string.unable_to_set_live_stream, ringtoneTypeName(ringtoneType)),
                Toast.LENGTH_LONG).show();
            return;
        }
        if ((!isPhoneAvailable()) &&
            ringtoneType == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this,
                R.string.unable_to_set_ringtone_on_wifi,
                Toast.LENGTH_LONG).show();
            return;
        }
        Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
        setRingtoneIntent.putExtra("com.mivorio.dev130378.app172387.SetRingtoneService.AUDIO_ITEM", track);
        setRingtoneIntent.putExtra("com.mivorio.dev130378.app172387.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        setRingtoneIntent.putExtra("com.mivorio.dev130378.app172387.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
        startService(setRingtoneIntent);
    }

    private String ringtoneTypeName(int ringtoneType) {
        // Only the three types passed by the ringtone flow are accepted; any other value throws
        // IllegalArgumentException.
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE: {
                return getString(R.string.ringtone);
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                return getString(R.string.notification_sound);
            }
            case RingtoneManager.TYPE_ALARM: {
                return getString(R.string.alarm_sound);
            }
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
    }

    private void expandPlaylist() {
        // Ask the playlist manager to expand the playlist
        Playlist.PlaylistExpander expander;
        // The intent is built on the application context.
        Intent expandIntent = new Intent("com.mivorio.dev130378.app172387.Radio93553.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio93553_PlaylistManager.class);
        expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio93553/radio_playlist_172387_130378_93553";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.id = getClass().getName();

        // The static slot is seeded with a fresh playlist built from the same path, id and modes
        // before the service starts. The manager expands it, saves it and then broadcasts
        // PLAYLIST_EXPANDED.
        Radio93553_PlaylistManager.setLoadedPlaylist(
            expander.build());

        expandIntent.putExtra("com.mivorio.dev130378.app172387.PlaylistManager.extra.FILES_RES_ID", R.array.Radio93553_track_files);
        expandIntent.putExtra("com.mivorio.dev130378.app172387.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio93553_track_titles);
        expandIntent.putExtra("com.mivorio.dev130378.app172387.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio93553_track_descriptions);
        expandIntent.putExtra("com.mivorio.dev130378.app172387.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio93553_track_types);
        expandIntent.putExtra("com.mivorio.dev130378.app172387.PlaylistManager.extra.FILENAME", "Radio93553_playlist.json");
        expandIntent.putExtra("com.mivorio.dev130378.app172387.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        // The spinner shows immediately, or later once the menu item exists.
        showRefreshProgress();
    }

    private void savePlaylist() {
        Intent saveIntent = new Intent("com.mivorio.dev130378.app172387.Radio93553.PlaylistManager.action.SAVE", null, this, Radio93553_PlaylistManager.class);
        saveIntent.putExtra("com.mivorio.dev130378.app172387.PlaylistManager.extra.FILENAME", "Radio93553_playlist.json");
        // The static slot must hold this playlist before the save request starts, because the
        // manager saves whatever playlist is in the slot.
        Radio93553_PlaylistManager.setLoadedPlaylist(playlist);
        startService(saveIntent);
    }

    private void refreshPlaylistAdapter() {
        if (recyclerView == null) return;
        // The first call creates the adapter and later calls only swap its playlist.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_radio93553));
        } else {
            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            // listIndex, written by savePlaybackPosition, restores the scroll position and
            // defaults to 0.
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
        if (playlist != null && audioService != null) {
            // A requested track starts only when the service is stopped, or is paused on a
            // different playlist; && binds tighter than ||. For example, autoPlayTrack 2 with the
            // service paused on another playlist plays track 2, while a pause on this playlist
            // does not. The request is cleared either way.
            if (autoPlayTrack >= 0) {
                // Start the requested track unless the service is busy with this playlist.
                boolean playingCorrectPlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !playingCorrectPlaylist) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                // With no pending auto-play, the method returns here, leaving autoPlayPending as
                // it was.
                if (!autoPlayPending) {
                    return;
                }
                boolean playingCorrectPlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !playingCorrectPlaylist) {
                    playTrack(0);
                }
            }
            autoPlayPending = false;
        }
    }

    /**
     * Returns the saved shuffle mode, else the playlist's or the service's, else SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {

        Playlist.ShuffleMode shuffleMode;
        // The stored value must be a ShuffleMode constant name, as written by setShuffleMode, or
        // valueOf throws.
        shuffleMode = getPlayerPreferences().contains("PLAYLIST_MODE") ? Playlist.ShuffleMode.valueOf(getPlayerPreferences().getString("PLAYLIST_MODE", null)) : null;
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    private SharedPreferences getPlayerPreferences() {
        // A named preferences file separate from getPreferences; it holds the repeat and shuffle
        // modes.
        return getSharedPreferences("com.mivorio.dev130378.app172387.AudioActivity", MODE_PRIVATE);
    }

    private void savePlaybackPosition() {
        if (layoutManager != null) {
            // NO_POSITION (-1), when no row is fully visible, is stored as 0. playlist.playbackState
            // must be non-null when a playlist exists.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }
            SharedPreferences.Editor editor;
            // getPreferences(MODE_PRIVATE) is this activity's own file, and refreshPlaylistAdapter
            // reads listIndex back from it.
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * False while the service is unbound, when there is no playlist, or when the service holds a
     * different playlist.
     */
    private boolean isPlayingThisPlaylist() {
        boolean playingThisPlaylist = false;
        if (audioService != null) {
            if (playlist != null && playlist.isSameAs(audioService.getPlaylist())) {
                playingThisPlaylist = true;
            }
        }
        return playingThisPlaylist;
    }

    private boolean isCachedFileExisting(AudioCacheService cacheService, String fileName) {
        // False for a missing service or an empty file name; otherwise it checks whether the file
        // exists at the cache service's path for that name.
        return cacheService != null && fileName != null && fileName.length() > 0
            && new File(cacheService.getCachedPath(fileName)).exists();
    }

    private boolean canWriteSettings() {
        boolean canWriteSettings = true;
        // Before API 23 no runtime write-settings grant exists, so the check passes.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWriteSettings = Settings.System.canWrite(this);
        }
        return canWriteSettings;
    }

    private boolean isPhoneAvailable() {
        // Only an explicit PHONE_TYPE_NONE counts as no phone; a missing TelephonyManager is
        // treated as a phone being present.
        boolean phoneAvailable = true;
        TelephonyManager manager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        if (manager != null) {
            int phoneType = manager.getPhoneType();
            if (phoneType == TelephonyManager.PHONE_TYPE_NONE) {
                phoneAvailable = false;
            }
        }
        return phoneAvailable;
    }

    /**
     * Records the request, then offers the system write-settings screen for this package. The
     * screen returns as request code 50 in onActivityResult, which resumes the ringtone flow.
     */
    private void requestWriteSettings(int requestCode, int index) {
        pendingRequestCode = requestCode;
        pendingIndex = index;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            Intent dialogIntent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            dialogIntent.setData(Uri.parse("package:com.mivorio.dev130378.app172387"));
                            startActivityForResult(dialogIntent, 50);
                            break;
                        default: {
                            pendingRequestCode = -1;
                            pendingIndex = -1;
                            break;
                        }
                    }
                }
            },
            new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    pendingRequestCode = -1;
                    pendingIndex = -1;
                }
            }
        );
    }

    /**
     * A single Toast is reused, so quick repeated taps replace its text rather than queueing
     * several toasts.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    private Toast toast = null;

    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener buttonListener,
                                      DialogInterface.OnCancelListener cancelListener) {
        android.support.v7.app.AlertDialog.Builder builder;
        builder = new android.support.v7.app.AlertDialog.Builder(this);
        // The same listener serves both buttons, so the listener's `which` argument tells OK and
        // Cancel apart.
        builder.setMessage(message)
            .setPositiveButton(android.R.string.ok, buttonListener)
            .setNegativeButton(android.R.string.cancel, buttonListener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
    }

    private boolean isDifferentFromLastBad(String url) {
        // A null URL counts as not different, which means no stream query is made.
        return (url != null) ? !url.equals(lastBadHtml) : false;
    }

    /**
     * Clears the pending fetch at once, then does the dialog work on the handler's thread. This
     * lets fetch callbacks call it from any thread.
     */
    void showTrackInfo(final AudioItem track,
                               final ShoutcastInfo result) {
        pendingTask = null;
        pendingTrack = null;
        if (handler != null) {
            handler.post(
                new Runnable() {
                    @Override
                    public void run() {
                        // The progress dialog is removed rather than dismissed, so it is rebuilt
                        // fresh the next time.
                        removeDialog(3);
                        String metadata;
                        // Only a result that is not the shared empty instance (compared by
                        // reference) gets server details. A non-empty song title is placed under
                        // the track title after a blank line, e.g. "Track" + newline + newline +
                        // "Song".
                        if ((result != null) && (result != ShoutcastInfo.empty())) {
                            String line2;
                            String newline = System.getProperty("line.separator");
                            if (result.getSongTitle().length() > 0) {
                                line2 = track.title + newline + newline + result.getSongTitle();
                            } else {
                                line2 = track.title;
                            }
                            trackInfoTitle = line2;
                            // Any non-zero online value is shown as online and zero as offline.
                            String serverState = getString((result.online != 0)
                                ? R.string.metadata_status_online : R.string.metadata_status_offline);
                            metadata = serverState + newline +
                                getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + newline +
                                getString(R.string.metadata_peak_listeners, result.peakListeners) + newline +
                                getString(R.string.metadata_max_listeners, result.maxListeners) + newline +
                                getString(R.string.metadata_bitrate, result.bitrate);
                        } else {
                            trackInfoTitle = track.title;
                            metadata = "";
                        }
                        // Stream results fill only the Shoutcast section. Artist, album and year
                        // are blanked so that sections left from an earlier track are hidden.
                        trackInfoShoutcast = metadata;
                        trackInfoArtist = "";
                        trackInfoAlbum = "";
                        trackInfoYear = "";
                        trackInfoDescription = track.description;
                        trackInfoScrollY = 0;
                        showingTrackInfo = true;
                        showDialog(2);
                    }
                });
        }
    }

    //----------------------------------------------------------------------------------------------
    // Inner classes

    /**
     * Reconciles the cache entries of the playlist's tracks with the cached files
     * and the player state.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Must be set before execute; the cache connection sets it.
         */
        Radio93553 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean updated = false;
            AudioCacheService cacheService = activity.cacheService;
            Playlist playlist = activity.playlist;
            AudioService audioService = activity.audioService;
            if (playlist != null && cacheService != null) {
                CacheItem.CacheState state;
                boolean downloadAllowed = NetworkState.isDownloadAllowed();
                if (audioService != null) {
                    boolean isPlaylistLoaded = playlist.isSameAs(audioService.getPlaylist());
                    // When the service is on another playlist, the empty item is the comparison
                    // target.
                    AudioItem currentItem = isPlaylistLoaded ? audioService.getCurrentItem() : AudioItem.empty();
                    int trackCount = playlist.size();
                    for (int trackIndex = 0; trackIndex < trackCount && (!isCancelled()); trackIndex++) {
                        AudioItem trackItem = playlist.getItem(trackIndex);
                        if (trackItem != null) {
                            String cacheKey = trackItem.uri;
                            boolean isCurrentItem = trackItem.isSameTrack(currentItem);
                            CacheItem cacheItem;
                            // Only entries the cache service already tracks are reconciled against
                            // the files on disk.
                            if (cacheService.isTracked(cacheKey)) {
                                // Clear the cached flag or status when the cached file is gone.
                                cacheItem = cacheService.getCacheItem(cacheKey);
                                if (cacheItem.pinned) {
                                    if (!activity.isCachedFileExisting(cacheService, cacheItem.fileName)) {
                                        cacheService.setItemFlag(cacheKey, false);
                                        updated = true;
                                    }
                                } else {
                                    state = cacheItem.state;
                                    if (state == CacheItem.CacheState.DOWNLOADED) {
                                        if (activity.isCachedFileExisting(cacheService, cacheItem.fileName)) {
                                            cacheService.setItemFlag(cacheKey, true);
                                        } else {
                                            cacheService.setItemStatus(cacheKey, CacheItem.CacheState.NONE);
                                        }
                                        updated = true;
                                    }
                                }
                                // Restart queued downloads, and stop entries that are no longer playing.
                                state = cacheItem.state;
                                // QUEUED downloads restart only when NetworkState allows
                                // downloads, and only for downloadable tracks that are not live
                                // streams.
                                if (downloadAllowed && state == CacheItem.CacheState.QUEUED) {
                                    if (trackItem.isDownloadable() && !trackItem.type.isLiveStream()) {
                                        cacheService.downloadFile(trackItem.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING ||
                                            state == CacheItem.CacheState.STREAMING)) {
                                    if (!isPlaylistLoaded || !isCurrentItem) {
                                        cacheService.setItemStatus(cacheKey, CacheItem.CacheState.STOPPED);
                                        updated = true;
                                    }
                                }
                            }
                            // The current track's state is written from the service whether or not
                            // the entry was already tracked: STREAMING or PLAYING while playing,
                            // PAUSED while paused.
                            if (isPlaylistLoaded) {
                                if (isCurrentItem) {
                                    if (audioService.isPlaying()) {
                                        if (audioService.isStreaming()) {
                                            cacheService.setItemStatus(cacheKey, CacheItem.CacheState.STREAMING);
                                        } else {
                                            cacheService.setItemStatus(cacheKey, CacheItem.CacheState.PLAYING);
                                        }
                                        updated = true;
                                    } else if (audioService.isPaused()) {
                                        cacheService.setItemStatus(cacheKey, CacheItem.CacheState.PAUSED);
                                        updated = true;
                                    }
                                }
                            }
                        }
                    }
                } else {
                    // Without a service, only the file checks run; no play state is touched.
                    int trackCount = playlist.size();
                    for (int trackIndex = 0; trackIndex < trackCount && (!isCancelled()); trackIndex++) {
                        AudioItem trackItem = playlist.getItem(trackIndex);
                        if (trackItem != null) {
                            CacheItem cacheItem;
                            String cacheKey = trackItem.uri;
                            if (cacheService.isTracked(cacheKey)) {
                                // Clear the cached flag or status when the cached file is gone.
                                cacheItem = cacheService.getCacheItem(cacheKey);
                                if (cacheItem.pinned) {
                                    if (!activity.isCachedFileExisting(cacheService, cacheItem.fileName)) {
                                        cacheService.setItemFlag(cacheKey, false);
                                        updated = true;
                                    }
                                } else {
                                    state = cacheItem.state;
                                    if (state == CacheItem.CacheState.DOWNLOADED) {
                                        if (activity.isCachedFileExisting(cacheService, cacheItem.fileName)) {
                                            cacheService.setItemFlag(cacheKey, true);
                                        } else {
                                            cacheService.setItemStatus(cacheKey, CacheItem.CacheState.NONE);
                                        }
                                        updated = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            return new Boolean(updated);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // Runs on the UI thread and redraws the list only when the task was not cancelled and
            // something changed.
            boolean updated = (Boolean) result;
            if (!isCancelled() && updated) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }



    //----------------------------------------------------------------------------------------------
    // UI

    private void applyToolbarTheme(int defaultColor) {
        // 0xFFFFFFFF (-1) means "derive from the theme": the control color becomes the contrast
        // color of the toolbar theme's primary color. If the theme attribute does not resolve, the
        // previous color is kept. Any other value is used as is.
        if (defaultColor == 0xFFFFFFFF) {
            int activeThemeResId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (activeThemeResId != 0) {
                int primaryColorValue = ThemeUtils.getPrimaryColor(this, activeThemeResId);
                themeColor = ThemeUtils.getContrastColor(primaryColorValue);
            }
        } else {
            themeColor = defaultColor;
        }
        // The secondary color defaults to the main one and is recomputed when a toolbar theme
        // resolves.
        themeColorSecondary = themeColor;
        int activeThemeResId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (activeThemeResId != 0) {
            int primaryColorValue = ThemeUtils.getPrimaryColor(this, activeThemeResId);
            themeColorSecondary = ThemeUtils.getSecondaryColor(primaryColorValue, themeColor);
        }
        // The main color tints the play, pause and stop icons and colors the title and time text.
        ImageView playImageView = (ImageView)findViewById(R.id.play);
        if (playImageView != null) {
            playImageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseImageView = (ImageView)findViewById(R.id.pause);
        if (pauseImageView != null) {
            pauseImageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView)findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(themeColor);
        }
        TextView currentTime = (TextView)findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(themeColor);
        }
        ImageView stop = (ImageView)findViewById(R.id.stop);
        if (stop != null) {
            stop.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
    }

    private void showRefreshProgress() {
        boolean needProgress = true;
        // If the refresh item exists, it shows progress now and nothing is left pending. Otherwise
        // startProgressWhenReady records the request, and onCreateOptionsMenu applies it once the
        // item exists.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            needProgress = false;
        }
        startProgressWhenReady = needProgress;
    }

    private void hideRefreshProgress() {
        // Removing the action view restores the refresh icon and clears any pending request.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        startProgressWhenReady = false;
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch(id) {
            // Track info dialog
            case 2: {
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Radio93553.this);
                builder.setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int whichButton) {
                            // Closing the info dialog by OK or cancel clears the flag, so it does
                            // not reopen after recreation.
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    });
                dialog = builder.create();
                break;
            }
            // Progress dialog while fetching track info
            case 3: {
                dialog = new ProgressDialog(this);
                ((ProgressDialog)dialog).setMessage(getString(R.string.getting_track_info));
                ((ProgressDialog)dialog).setIndeterminate(true);
                ((ProgressDialog)dialog).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingTrack = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            }
            default: {
                dialog = super.onCreateDialog(id);
                break;
            }
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog (int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        if (id == 2) {
            // Each showing refills all five sections from the trackInfo* fields; an empty field
            // hides its heading, divider line and text.
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleView = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    titleView.setText(
                        ((trackInfoTitle != null) && trackInfoTitle.length() > 0)
                            ? trackInfoTitle
                            : getString(R.string.track_has_no_title));
                }
                View heading = trackInfoView.findViewById(R.id.artist_heading), line = trackInfoView.findViewById(R.id.artist_line);
                TextView textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);
                }
                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);
                }
                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);
                }
                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);
                }
                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        // We use a post to restore scrollY to compensate
                        // for the view layout not having updated yet.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);
                }
            }
        } else if (id == 3) {
            // Starting the fetch happens here, each time dialog 3 is shown, based on pendingTrack.
            if (pendingTrack != null) {
                final AudioItem track = pendingTrack;
                if (track.type.isLiveStream()) {
                    // Only query the stream's metadata if it differs from the last one that failed.
                    boolean needUrl = isDifferentFromLastBad(track.uri);
                    // When isDifferentFromLastBad returns false, no network request is made and the dialog
                    // opens with empty stream info.
                    if (needUrl) {
                        pendingTrack = track;
                        StreamInfoTask.ResultListener taskCallback = new Radio93553_ShoutcastListener(this, track);
                        StreamInfoTask task = new StreamInfoTask(taskCallback);
                        pendingTask = task;
                        task.execute(track.uri);
                    } else {
                        showTrackInfo(track, ShoutcastInfo.empty());
                    }
                } else {
                    // A non-stream track gets a file metadata fetch: an asset is read through its
                    // file descriptor, and any other track is fetched remotely.
                    pendingTrack = track;
                    TrackInfoCallback taskCallback = new Radio93553_TrackInfoCallback(this, track);
                    if (track.isAsset()) {
                        AudioMetadataTask task = new AudioMetadataTask(taskCallback);
                        pendingTask = task;
                        try {
                            String fileName = track.uri;
                            String baseFolderName = playlist != null ? playlist.folder : null;
                            // The playlist folder prefixes the asset path when it is non-empty.
                            // For example, folder "audio" and url "a.mp3" give "audio/a.mp3".
                            if (baseFolderName != null && !"".equals(baseFolderName)) {
                                fileName = baseFolderName + "/" + fileName;
                            }
                            task.execute(getAssets().openFd(fileName));
                        } catch (IOException ex) {
                            ex.printStackTrace();
                            pendingTask = null;
                            pendingTrack = null;
                            if (handler != null) {
                                handler.post(new Radio93553_TrackInfoRunnable(this, track));
                            }
                        }
                    } else {
                        RemoteTrackInfoTask task = new RemoteTrackInfoTask(taskCallback);
                        pendingTask = task;
                        task.execute(track.uri);
                    }
                }
            } else {
                // With no pending track, which can happen after recreation once the fetch is gone,
                // Radio93553_TrackInfoErrorRunnable is posted instead of starting a task.
                if (handler != null) {
                    handler.post(new Radio93553_TrackInfoErrorRunnable(this));
                }
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 50 is the return from the write-settings screen. With the grant in place
        // and a pending request, the flow continues to the storage-permission step; otherwise the
        // pending request is dropped.
        switch (requestCode) {
            // Returned from the write settings screen
            case 50: {
                boolean canSet = canWriteSettings();
                if (canSet) {
                    if (pendingRequestCode != -1 && pendingIndex != -1) {
                        handleRingtoneRequest(pendingRequestCode, pendingIndex);
                    }
                } else {
                    pendingRequestCode = -1;
                    pendingIndex = -1;
                }
                break;
            }
            default:
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Codes 1, 2 and 3 match the ringtone, notification and alarm requests and use the stored
        // pendingIndex. The pending fields are cleared after every result, including unknown codes
        // passed to the superclass.
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        pendingRequestCode = -1;
        pendingIndex = -1;
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the track position and the group id is the action, both as set in
        // onCreateItemContextMenu. An id of -1 never maps to a track, so it goes straight to the
        // superclass.
        int trackIndex = item.getItemId();
        if (trackIndex != -1) {
            switch (item.getGroupId()) {
                // ringtone and notifications
                case 1: {
                    if (canSetRingtone) {
                        if (canWriteSettings()) {
                            handleRingtoneRequest(1, trackIndex);
                        } else {
                            requestWriteSettings(1, trackIndex);
                        }
                    }
                    break;
                }
                case 2: {
                    if (canSetNotificationSound) {
                        if (canWriteSettings()) {
                            handleRingtoneRequest(2, trackIndex);
                        } else {
                            requestWriteSettings(2, trackIndex);
                        }
                    }
                    break;
                }
                case 3: {
                    if (canSetAlarmSound) {
                        if (canWriteSettings()) {
                            handleRingtoneRequest(3, trackIndex);
                        } else {
                            requestWriteSettings(3, trackIndex);
                        }
                    }
                    break;
                }
                case 4: {
                    if (canShare) {
                        Intent shareIntent = null;
                        if (playlist != null) {
                            AudioItem currentTrack = playlist.getItem(trackIndex);
                            if (currentTrack != null) {
                                // The track's own share text is used here, not the now-playing
                                // text.
                                String listening = buildListeningText(currentTrack);
                                // Fall back to the default text.
                                if (listening.length() == 0) {
                                    listening = getString(R.string.listening_to,
                                        AppColors.getAppName(this, appColor));
                                }
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, listening);
                            } else {
                                Toast.makeText(this,
                                    R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;
                }
                // Track info
                case 6: {
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(trackIndex);
                        if (track != null) {
                            // Both kinds of track open the same progress dialog.
                            pendingTrack = track;
                            showDialog(3);
                        }
                    }
                    break;
                }
                // Download and play
                case 11: {
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(trackIndex);
                        if (track != null) {
                            if (track.isDownloadable()) {
                                if (!track.type.isLiveStream()) {
                                    // Downloads the track, then plays it: the service's play
                                    // intent, carrying the track index, playlist id, manager
                                    // prefix, optional title and a PendingIntent that reloads the
                                    // playlist, is wrapped as a PendingIntent that runs after the
                                    // download. Each PendingIntent takes its own request code from
                                    // RequestCodes.next().
                                    final int requestCode = RequestCodes.next();
                                    Playlist p = playlist;
                                    String trackTitle = track.title;
                                    Intent playIntent = new Intent("com.mivorio.dev130378.app172387.audio.action.PLAY", null, this, AudioService.class);
                                    playIntent.putExtra("com.mivorio.dev130378.app172387.extra.TRACK_INDEX", trackIndex);
                                    playIntent.putExtra("com.mivorio.dev130378.app172387.extra.PLAYER_TYPE", 3);
                                    if (p != null) {
                                        playIntent.putExtra("com.mivorio.dev130378.app172387.extra.PLAYLIST_ID", p.id);
                                    }
                                    playIntent.putExtra("com.mivorio.dev130378.app172387.extra.PLAYLIST_MANAGER_PREFIX", Radio93553_PlaylistManager.getPrefsPrefix());
                                    if (trackTitle != null && !trackTitle.isEmpty()) {
                                        playIntent.putExtra("com.mivorio.dev130378.app172387.extra.TITLE", trackTitle);
                                    }
                                    Intent loadIntent = Radio93553_PlaylistManager.createLoadIntent(this, "Radio93553_playlist.json");
                                    PendingIntent pendingLoadIntent = PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0);
                                    playIntent.putExtra("com.mivorio.dev130378.app172387.extra.PLAYLIST_LOAD_INTENT", pendingLoadIntent);
                                    PendingIntent pendingIntent;
                                    pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                                    if (pendingIntent != null) {
                                        // With the cache service bound, the download is started
                                        // directly; otherwise a DOWNLOAD intent with autoplay set
                                        // carries the same PendingIntent.
                                        if (cacheService != null) {
                                            cacheService.download(track.uri, false, true, pendingIntent);
                                        } else {
                                            Intent cacheIntent = new Intent("com.mivorio.dev130378.app172387.AudioCache.action.DOWNLOAD",
                                                null, this.getApplicationContext(), AudioCacheService.class);
                                            cacheIntent.putExtra("com.mivorio.dev130378.app172387.extra.FROM_URI", track.uri);
                                            cacheIntent.putExtra("com.mivorio.dev130378.app172387.extra.AUTOPLAY", true);
                                            cacheIntent.putExtra("com.mivorio.dev130378.app172387.extra.AUTOPLAY_INTENT", pendingIntent);
                                            startService(cacheIntent);
                                        }
                                        getActivityTitleForAnalytics();
                                    } else {
                                        Toast.makeText(this,
                                            R.string.error_unable_to_start_audio_service,
                                            Toast.LENGTH_LONG).show();
                                    }
                                }
                            }
                        }
                    }
                    break;
                }
                // Download
                case 12: {
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(trackIndex);
                        if (track != null) {
                            if (track.isDownloadable()) {
                                if (!track.type.isLiveStream()) {
                                    // Plain download without autoplay, either through the bound
                                    // service or through a DOWNLOAD intent with AUTOPLAY false.
                                    if (cacheService != null) {
                                        cacheService.downloadFile(track.uri);
                                    } else {
                                        Intent cacheIntent = new Intent("com.mivorio.dev130378.app172387.AudioCache.action.DOWNLOAD",
                                            null, this.getApplicationContext(), AudioCacheService.class);
                                        cacheIntent.putExtra("com.mivorio.dev130378.app172387.extra.FROM_URI", track.uri);
                                        cacheIntent.putExtra("com.mivorio.dev130378.app172387.extra.AUTOPLAY", false);
                                        startService(cacheIntent);
                                    }
                                }
                            }
                        }
                    }
                    break;
                }
                // Cancel download
                case 13: {
                    if (playlist != null) {
                        if (cacheService != null) {
                            AudioItem track = playlist.getItem(trackIndex);
                            if (track != null) {
                                // Cancelling requires a bound cache service; otherwise nothing
                                // happens.
                                cacheService.cancelDownload(track.uri);
                            }
                        }
                    }
                    break;
                }
                case 14:
                case 15: {
                    // Play the selected track
                    playTrack(trackIndex);

                    getActivityTitleForAnalytics();
                    break;
                }
                case 16:
                case 17: {
                    // Pause or stop the selected track if it is the current one
                    if (audioService != null) {
                        // Pause (16) and stop (17) act only when the chosen row is the current
                        // track of the playlist the service is playing.
                        if (playlist != null &&
                            playlist.isSameAs(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(trackIndex)) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            if (item.getGroupId() == 17) {
                                Intent stopIntent = new Intent(audioService.getStopAction());
                                stopIntent.setClass(this, audioService.getClass());
                                startService(stopIntent);
                            } else {
                                Intent pauseIntent = new Intent(audioService.getPauseAction());
                                pauseIntent.setClass(this, audioService.getClass());
                                startService(pauseIntent);
                            }
                        }
                    }
                    break;
                }
                case 18: {
                    if (audioService != null && playlist != null) {
                        boolean doUpdate = false;
                        // For the current track, playback stops and the saved progress resets to
                        // 0. For any other track, only the progress resets, and only when the
                        // cache service is bound.
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            audioService.stopPlayback();
                            if (cacheService != null) {
                                cacheService.updateProgress(
                                    playlist.getUri(trackIndex), 0);
                            }
                            doUpdate = true;
                        } else {
                            if (cacheService != null) {
                                cacheService.updateProgress(
                                    playlist.getUri(trackIndex), 0);
                                doUpdate = true;
                            }
                        }
                        if (doUpdate) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }
                case 19: {
                    // Delete the cached file
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(trackIndex);
                        if (track != null) {
                            if (cacheService != null) {
                                // The cached file is deleted through the bound service or, when
                                // unbound, through a DELETE intent.
                                cacheService.deleteCachedFile(track.uri);
                            } else {
                                Intent cacheIntent = new Intent(
                                    "com.mivorio.dev130378.app172387.AudioCache.action.DELETE",
                                    null,
                                    this.getApplicationContext(),
                                    AudioCacheService.class);
                                cacheIntent.putExtra(
                                    "com.mivorio.dev130378.app172387.extra.FROM_URI",
                                    track.uri);
                                startService(cacheIntent);
                            }
                        }
                    }
                    break;
                }
                default:
                    // Unknown group ids are passed to the superclass; handled groups return true
                    // below.
                    return super.onContextItemSelected(item);
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        // "Radio" is the activity type reported for analytics.
        return "Radio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio93553_activity_title);
    }

    //----------------------------------------------------------------------------------------------
    // Service connection

    private ServiceConnection audioConnection = new ServiceConnection(){
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder must be a ServiceBinder; its reference supplies the service object.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;
            syncPlayerUi();

            // A paused stream gets no position updates, so blink the elapsed time instead.
            if (audioService != null) {
                if (isPlayingThisPlaylist()) {
                    if (audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null) blinker.start();
                    }
                }
            }

            // A non-empty service playlist that is the same playlist replaces the activity's own
            // object, so both share one cursor and state. A service with an empty or missing
            // playlist gets the activity's playlist instead. A different non-empty playlist is
            // left alone.
            if (playlist != null && audioService != null) {
                Playlist p = audioService.getPlaylist();
                if (p != null && p.size() != 0) {
                    if (playlist.isSameAs(p)) {
                        playlist = p;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(p);
                        }
                    }
                } else {
                    // The service has no playlist yet, so give it ours
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }
                // An intent's auto-play track takes priority over the generic pending auto-play of
                // track 0, and both are cleared after use.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else {
                    if (autoPlayPending) {
                        playTrack(0);
                        autoPlayPending = false;
                    }
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the bound flag drops here; the service reference is kept until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection(){
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;
            // The cache service switches files and loads this activity's cache file before the
            // sync task starts reading its entries.
            cacheService.switchToFile("audio_cache.dat");
            cacheService.requestLoad("Radio93553_cache.dat");
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Radio93553.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // A disconnect clears the bound flag and the pending loader, but leaves cacheService
            // set.
            pendingLoader = null;
        }
    };
}
