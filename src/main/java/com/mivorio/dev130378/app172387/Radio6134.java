/*
 * Runs a radio playlist screen that lists tracks, drives a bound audio playback service and a
 * bound cache service, and mirrors playback state in its own controls. onCreate either builds the
 * playlist from resource arrays or asks the playlist manager service to load a saved one. The
 * manager replies by local broadcast to PlaylistManagerReceiver, which installs the new list in
 * the adapter and passes it to the audio service. onStart binds both services and registers three
 * receivers, and onStop saves, unbinds and unregisters them. Control taps and row clicks send
 * intents to the audio service, whose broadcasts update buttons, seek bar, title and the blinking
 * time display.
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

public class Radio6134 extends MivorioActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {

    /**
     * Holds -1 until onCreate replaces it with AppColors.getDefaultColor; it is later passed to
     * AppColors.getAppName to build the fallback share text.
     */
    int themeColor = -1;
    private static boolean flagEnabled = true;
    /**
     * One static checker shared by every instance of this screen; isParentReachable asks it
     * whether the "material" parent can be reached from here.
     */
    private static MivorioActivity.ParentChecker navChecker = new MivorioActivity.ParentChecker();

    /**
     * Used as the expander path both when onCreate builds the playlist from resources and when
     * expandPlaylist seeds the playlist manager, so the two paths give playlists with the same
     * path.
     */
    private static final String PLAYLIST_NAME = "Radio6134/radio_playlist_172387_130378_6134";

    private int toolbarColor;

    /**
     * Sound request kept across a permission prompt: 1 ringtone, 2 notification sound, 3 alarm
     * sound, matching the context menu group ids; -1 means nothing is pending.
     */
    private int pendingRequestCode = -1;

    /**
     * Playlist row that the pending sound request applies to; -1 when none. It is always set and
     * cleared together with pendingRequestCode.
     */
    private int pendingTrackIndex = -1;

    // Player type
    private PlayerType playerMode = PlayerType.STREAM;

    /**
     * Last text passed to setTrackTitleText. It is kept even when the title view is missing, saved
     * in instance state, and compared with the no_track string to decide whether a stopped player
     * blanks the title.
     */
    private String statusText;

    /**
     * One Toast reused by showToast, so a new message changes the text of the same toast instead
     * of creating another one.
     */
    private Toast toast = null;
    private int primaryColor = 0xdfffffff;
    @SuppressWarnings("FieldCanBeLocal")
    private int secondaryColor = 0xdfffffff;
    /**
     * Set only once onServiceConnected has run, so it is false during the time between bindService
     * and the connection callback.
     */
    private boolean serviceBound = false;
    /**
     * Set to true by onStart before bindService returns, so here it means a bind was requested;
     * onStop unbinds whenever it is true and then drops cacheService.
     */
    private boolean cacheBound = false;
    /**
     * Stops onStart from binding a second time while a bind is still pending; onStop unbinds when
     * either this or serviceBound is set.
     */
    private boolean serviceBindRequested = false;
    /**
     * On connection, takes the service from the binder's reference, refreshes the controls,
     * restarts the blinker if this playlist is paused, reconciles the two playlists and finally
     * runs any pending autoplay.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder rawBinder) {
            ServiceBinder binder = (ServiceBinder) rawBinder;
            audioService = (AudioService) binder.serviceReference.get();
            serviceBound = true;

            updatePlaybackUi();

            if (audioService != null) {
                if (isPlayingThisPlaylist()) {
                    AudioService.PlaybackState state = audioService.getState();
                    if (state == AudioService.PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            }

            // Reconciliation has three outcomes. If the service holds a non-empty playlist that
            // isSameAs ours, the service's instance replaces ours so both sides share one current
            // index and state, and the adapter is pointed at it. If the service holds a different
            // non-empty playlist, nothing is changed. If it holds none or an empty one, ours is
            // handed over.
            if (playlist != null && audioService != null) {
                Playlist audioServicePlaylist = audioService.getPlaylist();
                if (audioServicePlaylist != null && audioServicePlaylist.size() != 0) {
                    if (playlist.isSameAs(audioServicePlaylist)) {
                        playlist = audioServicePlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        AudioListAdapter audioListAdapter = (AudioListAdapter) recyclerView.getAdapter();
                        if (audioListAdapter != null) {
                            audioListAdapter.setPlaylist(audioServicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }
                // A row index from the launching intent wins over autoPlayFirst. Both are cleared
                // after use so a later reconnection does not start the track again.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayFirst = false;
                } else if (autoPlayFirst) {
                    playTrack(0);
                    autoPlayFirst = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            serviceBound = false;
        }
    };
    /**
     * On connection, points the cache service at its file, asks it to load this screen's cache
     * data, then starts CacheSyncTask. host is set before execute because the background work
     * reads the activity's fields through it.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder rawBinder) {
            ServiceBinder binder = (ServiceBinder) rawBinder;
            cacheService = (AudioCacheService) binder.serviceReference.get();
            cacheBound = true;

            // Load the cache
            cacheService.switchToFile("audio_cache.dat");
            cacheService.requestLoad("Radio6134_cache.dat");
            cacheTask = new CacheSyncTask();
            cacheTask.host = Radio6134.this;
            cacheTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            // Dropped when the cache service goes away so no loader state survives the
            // disconnection.
            queuedState = null;
        }
    };
    /**
     * Either built from resources in onCreate, taken from the playlist manager after a load or
     * expansion, or replaced by the service's instance when the two are the same playlist.
     */
    private Playlist playlist;

    /**
     * The audioService that contains the playlist and controls the playback
     */
    private AudioService audioService;

    private AudioCacheService cacheService;

    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Handles blinking the time display when paused
     */
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public final void run() {
            // Each tick flips the time view between visible and invisible; progressBlinkOn records
            // which state comes next. Whenever the blinker is stopped the code also forces the
            // view back to visible so it is never left hidden.
            if (currentTimeView != null) {
                if (progressBlinkOn) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                progressBlinkOn = !progressBlinkOn;
            }
        }
    });

    private LocalBroadcastManager broadcastManager;
    /**
     * Created while the activity is constructed on the main thread, so runnables posted to it from
     * task callbacks run on the UI thread, where dialogs may be shown and removed.
     */
    private final Handler handler = new Handler();

    private PendingLoader queuedState;

    protected RecyclerView recyclerView;
    /**
     * Filled from the display rotation at the end of onCreate.
     */
    private int lastRotation = -1;

    /**
     * Simple layout manager to control RecyclerView
     */
    protected LinearLayoutManager layoutManager;
    private SeekBar seekBar;
    /**
     * Row index from the launching intent's "AutoPlayTrack" extra; -1 means no autoplay was asked
     * for.
     */
    private int autoPlayTrack = -1;
    private boolean autoPlayFirst;
    /**
     * Set when the framework asks for a retained non-configuration instance and reset on each
     * onPause.
     */
    private boolean retainingInstance;
    private TextView currentTimeView;
    private boolean progressBlinkOn = false;
    private CacheSyncTask cacheTask;
    private TextView trackTitleView;
    private MenuItem refreshItem;

    /**
     * Set when startRefreshAnimation runs before the refresh menu item exists; onCreateOptionsMenu
     * then starts the spinner. It is saved across recreation so a running expansion keeps its
     * spinner.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides in onCreateOptionsMenu whether the refresh item is kept; it is set only when the
     * resource arrays describe an expandable playlist.
     */
    private boolean needRefreshAction;

    // Track info dialog
    private View trackInfoView;
    /**
     * This and the fields below make up the track info dialog's state. They are filled by
     * fillStreamInfo or by the tag loading callbacks, read by onPrepareDialog for dialog 2, and
     * saved in onSaveInstanceState so an open dialog and its scroll offset survive recreation.
     */
    int trackInfoScrollY;
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    AudioItem trackInfoItem;
    TrackInfoTask trackInfoTask;
    /**
     * Declared volatile so a write made on another thread is seen by isNewHtml, which skips a
     * stream fetch when the item's uri equals this value.
     */
    volatile String lastBadHtml;
    /**
     * True while dialog 2 is open; cleared by its OK button and by cancelling it.
     */
    boolean showingTrackInfo;

    // Context menu options
    private boolean ringtoneAllowed = true;
    /**
     * These flags gate both which context menu entries are added and whether the matching handlers
     * in onContextItemSelected act.
     */
    private boolean notificationSoundAllowed = true;
    private boolean alarmSoundAllowed = true;
    private boolean shareAllowed = true;
    /**
     * Decides in onCreateOptionsMenu whether the share action is kept in the toolbar or removed.
     */
    private boolean shareMenuVisible = true;
    /**
     * True when Playlist.isExpandable reports the resource arrays as expandable. It controls
     * saving the playlist in onStop and reloading or re-expanding it in onRestart.
     */
    private boolean playlistExpandable;

    // Playback controls
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio6134_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    /**
     * Produces "radio_event" by lower-casing the activity type and adding a suffix.
     */
    private static String buildEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared checker, passing this activity and the fixed key "material".
        return navChecker.isReachable(this, "material");
    }

    /**
     * True only when the service and our playlist both exist and our playlist isSameAs the
     * service's. Broadcast handling, button state and prev/next routing all depend on this test.
     */
    private boolean isPlayingThisPlaylist() {
        return (audioService != null)
                && (playlist != null)
                && (playlist.isSameAs(audioService.getPlaylist()));
    }

    private void setTrackTitleText(String text) {
        // The text is recorded before the view lookup so it can still be saved and restored when
        // the view is absent. The view is looked up lazily because onStop and playTrack reset the
        // cached reference to null.
        this.statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    private void setCurrentTimeText(String text) {
        // Looked up lazily and cached; unlike the title view, this reference is not reset in
        // onStop, so the blinker and the timer keep using the same view.
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private Playlist.ShuffleMode getPlaylistOrder() {
        // Order of precedence is the saved PLAYLIST_MODE preference, then our playlist's mode,
        // then the service's, then SEQUENTIAL. For example, with no preference, no playlist and a
        // service in SHUFFLE the result is SHUFFLE. The stored value is a constant name written by
        // setShuffleMode, so valueOf reads it back.
        Playlist.ShuffleMode order = getAudioPreferences().contains("PLAYLIST_MODE") ? Playlist.ShuffleMode.valueOf(getAudioPreferences().getString("PLAYLIST_MODE", null)) : null;
        if (order == null) {
            if (playlist != null) {
                order = playlist.shuffleMode;
            } else if (audioService != null) {
                order = audioService.getShuffleMode();
            } else {
                order = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return order;
    }

    private SharedPreferences getAudioPreferences() {
        // Private preferences file that holds the saved PLAYLIST_MODE and REPEAT_MODE used by the
        // shuffle and repeat controls.
        return getSharedPreferences("com.mivorio.dev130378.app172387.AudioActivity", MODE_PRIVATE);
    }

    @Override
    public void onClick(View v) {
        // Dispatches by view id. Play, pause and stop do nothing until the audio service is bound;
        // prev and next fall back to moving the local cursor.
        if (v == null) {
            return;
        }
        int viewId = v.getId();
        if (viewId == R.id.play) {
            if (audioService != null) {

                // Our playlist is handed to the service before the play intent, so the index sent
                // in the intent refers to this list. The index is the playlist's current one, or 0
                // when there is no playlist.
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                Intent startAudioServiceIntent = new Intent(audioService.getPlayAction(), null,
                        this, audioService.getClass());
                int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                startAudioServiceIntent.putExtra("com.mivorio.dev130378.app172387.extra.TRACK_INDEX",
                        trackIndex);
                startAudioServiceIntent.putExtra("com.mivorio.dev130378.app172387.extra.PLAYER_TYPE", 3);
                startService(startAudioServiceIntent);

                buildEventName();
                getActivityTitleForAnalytics();
            }
        } else if (viewId == R.id.pause) {
            if (audioService != null) {
                Intent startAudioServiceIntent = new Intent(audioService.getPauseAction(), null,
                        this, audioService.getClass());
                startService(startAudioServiceIntent);
            }
        } else if (viewId == R.id.stop) {
            if (audioService != null) {
                Intent startAudioServiceIntent = new Intent(audioService.getStopAction(), null,
                        this, audioService.getClass());
                startService(startAudioServiceIntent);
            }
        } else if (viewId == R.id.prev) {
            // When the service is playing this playlist the service moves the track; otherwise
            // only the local cursor moves and the list is redrawn to show the new current row;
            // with no playlist the user gets an error toast.
            if (isPlayingThisPlaylist()) {
                Intent startAudioServiceIntent = new Intent(audioService.getPreviousAction(), null,
                        this, audioService.getClass());
                startService(startAudioServiceIntent);
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView
                        .getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                        .show();
            }
        } else if (viewId == R.id.next) {
            // Same three-way routing as prev; the local advance is tagged MANUAL.
            if (isPlayingThisPlaylist()) {
                Intent startAudioServiceIntent = new Intent(audioService.getNextAction(), null,
                        this, audioService.getClass());
                startService(startAudioServiceIntent);
            } else if (playlist != null) {
                playlist.advance(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView
                        .getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                        .show();
            }
        } else if (viewId == R.id.indicator_shuffle) {
            // Any order other than SEQUENTIAL counts as shuffled, so one tap switches between the
            // two modes and confirms the change with a toast.
            if (getPlaylistOrder() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off));
            }
        } else if (viewId == R.id.indicator_repeat) {
            // Cycles the saved mode OFF to ONE_TRACK to ALL_TRACKS and back to OFF, treating a
            // missing preference as OFF. For example, a stored ONE_TRACK becomes ALL_TRACKS with
            // the repeating_all_songs toast.
            Playlist.RepeatMode mode = Playlist.RepeatMode.valueOf(getAudioPreferences().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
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
                    setRepeatMode(Playlist.RepeatMode.OFF,
                            getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Receives the audio service's local broadcasts for state, position, now-playing text and
     * errors, and applies them to this screen's controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        // Called when we receive an intent from the broadcast sender
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Broadcasts about any other playlist are ignored, so playback started from another
            // screen does not change these controls.
            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("com.mivorio.dev130378.app172387.broadcast.STATE_CHANGED".equals(action)) {
                String stateText = intent
                        .getStringExtra("com.mivorio.dev130378.app172387.extra.STATE");

                AudioService.PlaybackState newPlaybackState = AudioService.PlaybackState.valueOf(stateText);

                // Paused starts the blinking time display. Playing and Preparing stop it and force
                // the time visible. Preparing and Stopped also reset the seek bar and the time to
                // 0:00.
                switch (newPlaybackState) {
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        if (blinker != null) {
                            if (currentTimeView != null) {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }
                        break;
                    case Preparing:
                        if (audioService != null) {
                            String nowPlayingText = audioService
                                    .getNowPlayingText();
                            setTrackTitleText(nowPlayingText);
                        }
                        updatePlayPauseButtons(true);

                        if (blinker != null) {
                            if (currentTimeView != null) {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        // The seek bar is looked up only in this branch, because onStop resets the
                        // cached reference.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            if (currentTimeView != null) {
                                blinker.stop();
                                currentTimeView
                                        .setVisibility(
                                                View.VISIBLE);
                            }
                        }
                        // Blanks the title after a stop unless the title already shows the
                        // no_track text.
                        if (statusText != null) {
                            if (!statusText.equals(getString(R.string.no_track))) {
                                setTrackTitleText("");
                            }
                        }
                        break;
                    default:
                        break;
                }

                // Redrawn after every state change so each row's play indicator follows the
                // service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev130378.app172387.broadcast.POSITION_CHANGED".equals(action)) {
                // The position extra defaults to 0. The time text is updated whether or not the
                // seek bar has been found.
                if (seekBar != null) {
                    int seekPosition = intent
                            .getIntExtra("com.mivorio.dev130378.app172387.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(seekPosition);
                    String formattedTime = TimeFormatter.format(seekPosition);
                    setCurrentTimeText(formattedTime);
                } else {
                    int seekPosition = intent
                            .getIntExtra("com.mivorio.dev130378.app172387.extra.SEEK_POSITION", 0);
                    String formattedTime = TimeFormatter.format(seekPosition);
                    setCurrentTimeText(formattedTime);
                }
            } else if ("com.mivorio.dev130378.app172387.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent
                        .getStringExtra("com.mivorio.dev130378.app172387.extra.NOW_PLAYING_TEXT");

                // A missing or empty text shows no_track. A real text is blanked when the service
                // is stopped and the title is not already no_track; for example a late title
                // arriving after Stopped leaves the title empty.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else {
                    if (audioService != null) {
                        AudioService.PlaybackState state = audioService
                                .getState();
                        if (state == AudioService.PlaybackState.Stopped) {
                            if (statusText != null) {
                                if (!statusText.equals(getString(R.string.no_track))) {
                                    nowPlayingText = "";
                                }
                            }
                        }
                    }
                }

                setTrackTitleText(nowPlayingText);
            } else if ("com.mivorio.dev130378.app172387.broadcast.ERROR".equals(action)) {
                String errorMessage = intent
                        .getStringExtra("com.mivorio.dev130378.app172387.extra.ERROR_MESSAGE");
                // A broadcast without a message leaves the current title unchanged.
                if (errorMessage != null) {
                    setTrackTitleText(errorMessage);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        // Called when we receive an intent from the broadcast sender
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.mivorio.dev130378.app172387.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
        }
    }

    /**
     * Called when the activity is first created. This is where you should do
     * all of your normal static set up: create views, bind data to lists, and
     * so on. This method is passed a Bundle object containing the activity's
     * previous state, if that state was captured. Always followed by onStart().
     *
     * @param savedInstanceState A Bundle object containing the activity's previous state,
     *                           if that state was captured. Otherwise it is null.
     */
    @SuppressWarnings("NullableProblems")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The steps must run in order: controls are inflated before their buttons are looked up,
        // the list view is set up before any playlist reaches the adapter, and saved state is
        // restored before the load decision because it decides the load's max age.
        super.onCreate(savedInstanceState);

        // Manager used to send or broadcast intents to components within our
        // application.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio6134_activity_title);

        // The controls layout is inflated into the stub. setInflatedId(View.NO_ID) keeps the
        // ids inside radio_controls, which the button lookups below depend on.
        ViewStub musicControlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (musicControlsStub != null) {
            musicControlsStub.setLayoutResource(R.layout.radio_controls);
            musicControlsStub.setInflatedId(View.NO_ID);
            View controls = musicControlsStub.inflate();
            if (controls == null) {
                musicControlsStub.setVisibility(View.GONE);
            }
        }

        // The control ids exist only after the stub has been inflated, so these lookups come after
        // inflation.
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

        // RecyclerView-related setup
        recyclerView = (RecyclerView) findViewById(R.id.recycler);

        // Use this setting to improve performance if you know that changes
        // in content do not change the layout size of the RecyclerView
        recyclerView.setHasFixedSize(true);

        // Use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        // Rows are laid out vertically; setupPlaylistView later scrolls this manager to the saved
        // row.
        recyclerView.setLayoutManager(layoutManager);

        if (themeColor == -1) {
            themeColor = AppColors.getDefaultColor(this);
        }

        // Records that a track info lookup was still in flight when the state was saved; together
        // with showingTrackInfo it forces a max age of 0 on the load below.
        boolean haveTrackInfoItem = false;

        autoPlayFirst = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
                haveTrackInfoItem = true;
            }
            trackTitle = savedInstanceState.getString("TrackInfoTitle");
            trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackArtist = savedInstanceState.getString("TrackInfoArtist");
            trackYear = savedInstanceState.getString("TrackInfoYear");
            trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            // The restored text is pushed to the title view straight away instead of waiting for a
            // broadcast.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitleText(statusText);
            }
            startProgressWhenReady = savedInstanceState
                    .getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState
                    .getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState
                    .getBoolean("PlaylistIsExpandable");
        }
        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
        }
        // When the manager still has an earlier load or expansion running, no new request is sent.
        // On a fresh start the flags are still recomputed, and the spinner resumes if an expansion
        // is in progress.
        if (Radio6134_PlaylistManager.isLoadingOrExpanding(this)) {
            if (savedInstanceState == null) {
                boolean hasPlaylistFiles = Playlist.isExpandable(this,
                        R.array.Radio6134_track_types,
                        R.array.Radio6134_track_files);
                playlistExpandable = hasPlaylistFiles;
                needRefreshAction = hasPlaylistFiles;
            }

            if (Radio6134_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        } else {
            // An expandable playlist is requested from the manager and arrives later through
            // PlaylistManagerReceiver; otherwise the playlist is built here from the resource
            // arrays and shown at once.
            boolean hasPlaylistFiles = Playlist.isExpandable(this,
                    R.array.Radio6134_track_types,
                    R.array.Radio6134_track_files);

            playlistExpandable = hasPlaylistFiles;
            if (hasPlaylistFiles) {
                needRefreshAction = true;
                // Maximum age passed with the load request, 86400000, or 0 when track info is open
                // or was being fetched.
                long maxAge = 86400000;

                if (showingTrackInfo || haveTrackInfoItem) {
                    maxAge = 0;
                }

                loadPlaylist(maxAge);
            } else {
                // Builds the playlist from the track file, title, description and type arrays,
                // with the saved shuffle order, repeat OFF and this class's name as the id.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = PLAYLIST_NAME;
                expander = expander.fromResources(this,
                        R.array.Radio6134_track_files,
                        R.array.Radio6134_track_titles,
                        R.array.Radio6134_track_descriptions,
                        R.array.Radio6134_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getPlaylistOrder();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.id = getClass().getName();
                playlist = expander.build();
                setupPlaylistView();
            }
        }

        // The hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdLoader.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Get display rotation
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE))
                .getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // Passing -1 makes applyThemeColor take its colour from the toolbar theme.
        applyThemeColor(-1);
    }

    private void loadPlaylist(long age) {

        // Construct our Intent specifying the Service
        Intent intent = new Intent("com.mivorio.dev130378.app172387.Radio6134.PlaylistManager.action.LOAD", null, this,
                Radio6134_PlaylistManager.class);
        // Add extras to tell the service which file to load and how old it may be
        intent.putExtra("com.mivorio.dev130378.app172387.PlaylistManager.extra.FILENAME",
                "Radio6134_playlist.json");
        intent.putExtra("com.mivorio.dev130378.app172387.PlaylistManager.extra.MAX_AGE_MILLISECS",
                age);

        startService(intent);

    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        AdLoader.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    private void setupPlaylistView() {
        // Creates the adapter on the first call and then only swaps its playlist, then scrolls to
        // the row saved by savePlaybackState, defaulting to 0.
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            // Create new adapter
            RecyclerView.Adapter adapter = new AudioListAdapter(this,
                    this, this, playlist, R.layout.audio_list_row_radio6134);
            recyclerView.setAdapter(adapter);
        } else {
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                AudioListAdapter audioListAdapter = (AudioListAdapter) adapter;
                audioListAdapter.setPlaylist(playlist);
            }
        }

        // Retrieve the saved list position for this activity
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            int listIndex = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        if (playlist == null) {
            return;
        }
        if (audioService == null) {
            return;
        }
        // Autoplay runs only when the service is stopped, or is paused on a different playlist, so
        // a running or paused track of this playlist is not interrupted. autoPlayTrack is cleared
        // even when nothing was played.
        if (autoPlayTrack >= 0) {

            Playlist audioServicePlaylist = audioService.getPlaylist();
            boolean samePlaylist = playlist
                    .isSameAs(audioServicePlaylist);
            if (audioService.isStopped()
                    || (audioService.isPaused() && !samePlaylist)) {
                playTrack(autoPlayTrack);
            }
            autoPlayTrack = -1;
        } else if (autoPlayFirst) {

            Playlist audioServicePlaylist = audioService.getPlaylist();
            boolean samePlaylist = playlist
                    .isSameAs(audioServicePlaylist);
            if (audioService.isStopped()
                    || (audioService.isPaused() && !samePlaylist)) {
                playTrack(0);
            }
        } else {
            // Without a pending autoplay the method returns here and autoPlayFirst is left as it
            // is.
            return;
        }
        autoPlayFirst = false;
    }

    /**
     * Update the playback ui.
     */
    private void updatePlaybackUi() {
        // Acts only when the service is playing this playlist. The title is set only when the
        // cached view reference is null, which happens after onStop or playTrack. A position of -1
        // is shown as 0:00. While playing, any queued timer run is removed before a new one is
        // posted 1000 ms later, so only one runs.
        if (audioService != null) {
            if (isPlayingThisPlaylist()) {
                if (audioService.isActive()) {
                    if (trackTitleView == null) {
                        setTrackTitleText(audioService.getNowPlayingText());
                    }

                    int seekPosition = audioService.getPosition();
                    if (seekPosition != -1) {
                        String formattedTime = TimeFormatter.format(seekPosition);
                        setCurrentTimeText(formattedTime);
                    } else {
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        if (currentTimeView != null) {
                            currentTimeView.removeCallbacks(timeUpdater);
                            currentTimeView.postDelayed(timeUpdater, 1000);
                        }
                    }
                } else {
                    setCurrentTimeText("0:00");
                }

                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    private void updatePlayPauseButtons(boolean playing) {
        // When both views exist exactly one is visible: pause only when playing and the service is
        // on this playlist, play otherwise. For example, playing=true while another playlist plays
        // leaves play visible.
        boolean showOnlyPause = playing && isPlayingThisPlaylist();

        // Ensure buttons are initialized and visible
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showOnlyPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showOnlyPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Refreshes the seek bar and time text, then posts itself again after 1000 ms while the
     * service is playing, so the loop ends by itself once playback stops. A position of -1 is
     * shown as 0:00.
     */
    private Runnable timeUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int seekPosition = audioService.getPosition();
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        String formattedTime =
                                TimeFormatter.format(seekPosition);
                        setCurrentTimeText(formattedTime);
                    } else {
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(timeUpdater, 1000);
                    }
                } else {
                    int seekPosition = audioService.getPosition();
                    if (seekPosition != -1) {
                        String formattedTime =
                                TimeFormatter.format(seekPosition);
                        setCurrentTimeText(formattedTime);
                    } else {
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        currentTimeView.postDelayed(timeUpdater, 1000);
                    }
                }
            }
        }

    };

    private boolean isNewHtml(String html) {
        // False for null and for the uri recorded in lastBadHtml, which makes onPrepareDialog show
        // empty stream info instead of fetching again.
        return (html != null)
                && (!html.equals(lastBadHtml));
    }

    private String describeItem(AudioItem item) {
        // Builds "title (artist, album, year)" using only the parts that are present; for example
        // title Song, no artist, album Hits and year 1999 give "Song (Hits, 1999)". A remote item
        // gets a space and its uri appended. An item without a title falls back to its uri. The
        // result is wrapped in the listening_to string.
        String trackDescription = "";
        if (item != null) {
            String name = item.title;
            if (name != null && name.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    trackDescription = name + " (";
                    if (hasArtist) {
                        trackDescription += artist;
                        if (hasAlbum) {
                            trackDescription += ", " + album;
                        }
                        if (hasYear) {
                            trackDescription += ", " + year;
                        }
                    } else {
                        if (hasAlbum) {
                            trackDescription += album;
                            if (hasYear) {
                                trackDescription += ", " + year;
                            }
                        } else {
                            if (hasYear) {
                                trackDescription += year;
                            }
                        }
                    }
                    trackDescription += ")";
                } else {
                    trackDescription = name;
                }
                if (item.isRemote()) {
                    if (trackDescription.length() > 0) {
                        trackDescription += " ";
                    }
                    trackDescription += item.uri;
                }
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    trackDescription = item.uri;
                }
            }
        }
        trackDescription = getString(R.string.listening_to, trackDescription);
        return trackDescription;
    }

    private boolean canWriteSettings() {
        // Settings.System.canWrite exists from Marshmallow on; earlier versions need no runtime
        // grant, so true is returned.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    private boolean hasPhoneService() {
        // A missing TelephonyManager counts as having phone service; otherwise PHONE_TYPE_NONE
        // means the device cannot take a ringtone.
        TelephonyManager tm = (TelephonyManager) getSystemService(
                Context.TELEPHONY_SERVICE);
        boolean hasService = true;
        if (tm != null) {
            int phoneType = tm.getPhoneType();

            hasService = (phoneType != TelephonyManager.PHONE_TYPE_NONE);
        }
        return hasService;
    }

    /**
     * Fills in the track info fields for a live stream from its shoutcast metadata.
     */
    private void fillStreamInfo(AudioItem item, ShoutcastInfo metadata) {
        // The metadata is compared by identity with ShoutcastInfo.empty(), so only that exact
        // instance counts as having no metadata. A non-empty song title is appended below the item
        // title after two line separators. Artist, album and year are cleared so onPrepareDialog
        // hides those sections.
        String info;
        if (metadata != null && metadata != ShoutcastInfo.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            trackTitle = metadata.getSongTitle().length() > 0
                    ? item.title + lineSeparator + lineSeparator + metadata.getSongTitle()
                    : item.title;
            info = new StringBuilder()
                    .append(getString(metadata.online != 0 ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(lineSeparator)
                    .append(getString(R.string.metadata_current_listeners,
                            metadata.currentListeners,
                            metadata.uniqueListeners)).append(lineSeparator)
                    .append(getString(R.string.metadata_peak_listeners,
                            metadata.peakListeners)).append(lineSeparator)
                    .append(getString(R.string.metadata_max_listeners,
                            metadata.maxListeners)).append(lineSeparator)
                    .append(getString(R.string.metadata_bitrate,
                            metadata.bitrate)).toString();
        } else {
            trackTitle = item.title;
            info = "";
        }
        trackShoutcast = info;
        trackArtist = "";
        trackAlbum = "";
        trackYear = "";
        trackDescription = item.description;
    }

    /**
     * Replaces the progress dialog with the track info dialog for a live stream.
     */
    void showStreamInfo(final AudioItem item, final ShoutcastInfo metadata) {
        // The task and item are cleared at once. The dialog swap is posted to the main-thread
        // handler, so this can be called from a task callback; removing dialog 3 before showing
        // dialog 2 replaces the progress spinner with the filled-in info.
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    fillStreamInfo(item, metadata);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                }
            });
        }
    }

    /**
     * Applies the given text color to the playback controls; -1 picks the
     * color from the toolbar theme.
     */
    private void applyThemeColor(int color) {
        // When the toolbar theme cannot be resolved and -1 is passed, primaryColor keeps its
        // previous value. The colour is applied as a SRC_IN filter on the play, pause and stop
        // images and as text colour on the title and time.
        if (color == -1) {
            int themeResId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                color = ThemeUtils.getTextColor(ThemeUtils.getThemeStyle(this, themeResId));
                primaryColor = color;
            }
        } else {
            primaryColor = color;
        }
        secondaryColor = primaryColor;
        int themeResId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            secondaryColor = ThemeUtils.getTintColor(ThemeUtils.getThemeStyle(this, themeResId),
                    primaryColor);
        }
        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(primaryColor);
        }
        TextView timeView = (TextView) findViewById(R.id.time_current);
        if (timeView != null) {
            timeView.setTextColor(primaryColor);
        }
        ImageView stopView = (ImageView) findViewById(R.id.stop);
        if (stopView != null) {
            stopView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Hands a freshly loaded playlist to the audio service, keeping the
     * current track where the service's playlist matches.
     */
    private void updateServicePlaylist(Playlist newPlaylist) {
        // When the service's playlist does not match the field playlist, the new list is used only
        // if it isSameAs the service's. The current index is then carried over, and the service's
        // playback state is copied onto the new list before it is handed over.
        if (audioService != null && newPlaylist != null) {
            Playlist audioServicePlaylist = audioService.getPlaylist();
            if (audioServicePlaylist != null) {
                Playlist.ensureInitialized();
                if (!audioServicePlaylist.matches(playlist)) {
                    if (!audioServicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service's index is kept only if its item is the one the service is
                    // playing. Otherwise the playing item is looked up in the new list, first as
                    // an item and then by uri. For example, if the item moved from row 2 to row 5,
                    // index becomes 5. Only a valid index is applied.
                    int index = audioServicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(audioServicePlaylist.getItem(index),
                            audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    private static boolean isCachedFileAvailable(AudioCacheService cacheService, String fileName) {
        // False for a missing service or a null or empty file name; otherwise true when the file
        // exists at the cache service's path for that name.
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getCachedPath(fileName)).exists();
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        // Each entry's item id is the row position and its group id names the action;
        // onContextItemSelected decodes both. The ringtone entry also needs phone service on the
        // device.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, Menu.NONE,
                        R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneAllowed && hasPhoneService()) {
                menu.add(1, position, Menu.NONE,
                        R.string.audio_context_menu_ringtone);
            }
            if (notificationSoundAllowed) {
                menu.add(2, position, Menu.NONE,
                        R.string.audio_context_menu_notification_sound);
            }
            if (alarmSoundAllowed) {
                menu.add(3, position, Menu.NONE,
                        R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(4, position, Menu.NONE,
                        R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * onContextItemSelected() is called when the user selects one of the menu items.
     *
     * @param item the selected menu item
     * @return true if processed, false otherwise
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id carries the row position; -1 marks an entry this screen did not create, so
        // it goes to the superclass.
        int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }

        int groupId = item.getGroupId();
        switch (groupId) {
            case 6: {
                // Track info
                if (playlist != null) {
                    // trackInfoItem is set before showDialog(3) because onPrepareDialog reads it
                    // to pick and start the lookup task.
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        trackInfoItem = audioItem;
                        showDialog(3);
                    }
                }
                return true;
            }
            case 1:
                // Ringtone
                if (ringtoneAllowed) {
                    // Write-settings access is checked first; requestSetSound then checks storage
                    // permission, so a sound may need two prompts before it is set.
                    if (canWriteSettings()) {
                        requestSetSound(1, position);
                    } else {
                        requestWriteSettingsPermission(1, position);
                    }
                    return true;
                }
                break;
            case 2:
                // Notification sound
                if (notificationSoundAllowed) {
                    if (canWriteSettings()) {
                        requestSetSound(2, position);
                    } else {
                        requestWriteSettingsPermission(2, position);
                    }
                    return true;
                }
                break;
            case 3:
                // Alarm sound
                if (alarmSoundAllowed) {
                    if (canWriteSettings()) {
                        requestSetSound(3, position);
                    } else {
                        requestWriteSettingsPermission(3, position);
                    }
                    return true;
                }
                break;
            case 4: {
                // Share
                if (shareAllowed) {
                    // The intent stays null when the item or playlist is missing; those cases show
                    // an error toast and fall through to the final return.
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            String trackDescription = describeItem(audioItem);
                            if (trackDescription.length() == 0) {
                                trackDescription = getString(R.string.listening_to,
                                        AppColors.getAppName(this, themeColor));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, trackDescription);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                        return true;
                    }
                }
                break;
            }
            case 11: {
                // Download and play
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    // Only downloadable items that are not live streams qualify. The play intent
                    // carries the row, player type 3, playlist id, manager action prefix and
                    // title, plus a PendingIntent that reloads the playlist file, so the service
                    // can start playback once the download finishes.
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {

                        int requestCode = RequestCodes.next();

                        Playlist playlist = this.playlist;
                        String trackTitle = audioItem.title;
                        Intent playIntent = new Intent("com.mivorio.dev130378.app172387.audio.action.PLAY",
                                null, this, AudioService.class);

                        playIntent.putExtra("com.mivorio.dev130378.app172387.extra.TRACK_INDEX",
                                position);

                        playIntent.putExtra("com.mivorio.dev130378.app172387.extra.PLAYER_TYPE", 3);
                        if (playlist != null) {
                            playIntent.putExtra(
                                    "com.mivorio.dev130378.app172387.extra.PLAYLIST_ID",
                                    playlist.id);
                        }
                        playIntent.putExtra(
                                "com.mivorio.dev130378.app172387.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio6134_PlaylistManager.getActionPrefix());

                        if (trackTitle != null && !trackTitle.isEmpty()) {
                            playIntent.putExtra("com.mivorio.dev130378.app172387.extra.TITLE", trackTitle);
                        }

                        Intent loadIntent = Radio6134_PlaylistManager.createLoadIntent(this,
                                "Radio6134_playlist.json");
                        // Each PendingIntent gets its own RequestCodes value, so the load and play
                        // PendingIntents stay separate instead of replacing each other.
                        PendingIntent pendingIntent = PendingIntent
                                .getService(this, RequestCodes.next(),
                                        loadIntent, 0);
                        playIntent
                                .putExtra(
                                        "com.mivorio.dev130378.app172387.extra.PLAYLIST_LOAD_INTENT",
                                        pendingIntent);

                        PendingIntent autoplayIntent = PendingIntent
                                .getService(this, requestCode,
                                        playIntent, 0);
                        if (autoplayIntent != null) {
                            // A bound cache service receives the PendingIntent directly; otherwise
                            // the same request is sent as a DOWNLOAD intent to AudioCacheService.
                            if (cacheService != null) {
                                cacheService.download(audioItem.uri,
                                        false, true, autoplayIntent);
                            } else {
                                Intent cacheServiceIntent = new Intent(
                                        "com.mivorio.dev130378.app172387.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);

                                cacheServiceIntent
                                        .putExtra(
                                                "com.mivorio.dev130378.app172387.extra.FROM_URI",
                                                audioItem.uri);
                                cacheServiceIntent
                                        .putExtra(
                                                "com.mivorio.dev130378.app172387.extra.AUTOPLAY",
                                                true);
                                cacheServiceIntent
                                        .putExtra(
                                                "com.mivorio.dev130378.app172387.extra.AUTOPLAY_INTENT",
                                                autoplayIntent);
                                startService(cacheServiceIntent);
                            }
                        } else {
                            Toast.makeText(
                                    this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                            return true;
                        }

                        buildEventName();
                        getActivityTitleForAnalytics();
                        return true;
                    }
                }
                break;
            }
            case 12: {
                // Download
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // Download only, with autoplay off; as above, the bound service is
                        // preferred over a start intent.
                        if (cacheService != null) {
                            cacheService.downloadFile(audioItem.uri);
                            return true;
                        }
                        Intent cacheServiceIntent = new Intent(
                                "com.mivorio.dev130378.app172387.AudioCache.action.DOWNLOAD", null,
                                getApplicationContext(), AudioCacheService.class);

                        cacheServiceIntent
                                .putExtra(
                                        "com.mivorio.dev130378.app172387.extra.FROM_URI",
                                        audioItem.uri);
                        cacheServiceIntent
                                .putExtra(
                                        "com.mivorio.dev130378.app172387.extra.AUTOPLAY",
                                        false);
                        startService(cacheServiceIntent);
                        return true;
                    }
                }
                break;
            }
            case 13: {
                // Cancelling is done only through a bound cache service; without one the entry is
                // not handled here.
                if (playlist != null && cacheService != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.uri);
                        return true;
                    }
                }
                break;
            }
            case 14:
            case 15:
                // Play
                playTrack(position);
                // Both group ids start the chosen row, in the same way as a row click.
                buildEventName();
                getActivityTitleForAnalytics();
                return true;
            case 16:
                // Pause
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist())
                        && playlist.isCurrentIndex(position)) {
                    // Pause and stop act only when the row is the current track of the playlist
                    // the service is playing, so they cannot stop another screen's playback.
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    Intent startAudioServiceIntent = new Intent(audioService.getPauseAction(), null,
                            this, audioService.getClass());
                    startService(startAudioServiceIntent);
                    return true;
                }
                break;
            case 17:
                // Stop
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist())
                        && playlist.isCurrentIndex(position)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    Intent startAudioServiceIntent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(startAudioServiceIntent);
                    return true;
                }
                break;
            case 18: {
                if (audioService != null && playlist != null) {
                    boolean notify = false;
                    // For the current track, playback is stopped and its saved progress reset to
                    // 0. For any other row only the progress is reset, and only when the cache
                    // service is bound. The list is redrawn in either case.
                    if (playlist.isSameAs(audioService.getPlaylist())
                            && playlist.isCurrentIndex(position)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.stopPlayback();
                        if (cacheService != null) {
                            cacheService.updateProgress(playlist.getUri(position), 0);
                        }
                        notify = true;
                    } else if (cacheService != null) {
                        cacheService.updateProgress(playlist.getUri(position), 0);
                        notify = true;
                    }
                    if (notify) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                break;
            }
            case 19: {
                // Delete the cached file
                if (playlist != null) {
                    // Deletion goes through the bound cache service, or otherwise through a DELETE
                    // intent carrying the item's uri.
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        if (cacheService != null) {
                            cacheService.deleteCachedFile(audioItem.uri);
                            return true;
                        }
                        Intent cacheServiceIntent = new Intent(
                                "com.mivorio.dev130378.app172387.AudioCache.action.DELETE", null,
                                getApplicationContext(), AudioCacheService.class);
                        cacheServiceIntent
                                .putExtra(
                                        "com.mivorio.dev130378.app172387.extra.FROM_URI",
                                        audioItem.uri);
                        startService(cacheServiceIntent);
                        return true;
                    }
                }
                break;
            }
            default:
                return super.onContextItemSelected(item);
        }
        // Cases that break out of the switch also end here and still report the item as handled.
        return true;
    }

    private void savePlaybackState() {
        if (layoutManager == null) {
            return;
        }
        // Retrieve the list position
        int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();

        // Default to start of index if index cannot be found
        if (listIndex == -1) {
            // findFirstCompletelyVisibleItemPosition gives -1 when no row is fully visible, for
            // example in an empty list, so the start of the list is saved instead.
            listIndex = 0;
        }

        // Save current state in the preferences of this activity
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        // Saves the list row used by setupPlaylistView, plus the playlist's playback state name
        // and current index. commit writes synchronously before onPause returns.
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putInt("listIndex", listIndex);

                if (playlist != null) {
                    editor.putString("playerState", playlist.playbackState.name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }

    private void savePlaylist() {
        // Construct our Intent specifying the Service
        Intent intent = new Intent("com.mivorio.dev130378.app172387.Radio6134.PlaylistManager.action.SAVE", null, this,
                Radio6134_PlaylistManager.class);

        // Add extras to tell the service where to save the playlist
        intent.putExtra("com.mivorio.dev130378.app172387.PlaylistManager.extra.FILENAME",
                "Radio6134_playlist.json");

        Radio6134_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
    }

    @Override
    protected void onPause() {
        // The list position and track are saved on every pause, before the screen can be stopped
        // or destroyed.
        super.onPause();

        savePlaybackState();

        retainingInstance = false;
    }

    @Override
    protected void onDestroy() {
        // Clean up
        if (trackInfoTask != null) {
            // A running lookup is cancelled so its result cannot arrive after the activity is
            // gone; the service reference is dropped with it.
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;

        audioService = null;

        super.onDestroy();
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Dialog 2 is the track info view; its inflated view is kept in trackInfoView so
        // onPrepareDialog can fill it and onSaveInstanceState can read its scroll offset. Dialog 3
        // is the indeterminate progress shown while a lookup runs.
        switch (id) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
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
            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Cancelling the spinner cancels the lookup, and removeDialog makes the
                        // next showDialog(3) build a fresh dialog.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return progressDialog;
            }
            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            // Each of the artist, album, year, stream and description sections is shown with its
            // heading and separator line only when its text is non-empty, otherwise all three are
            // hidden. A missing title shows the track_has_no_title string.
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    titleText.setText(trackTitle != null && trackTitle.length() > 0 ? trackTitle
                            : getString(R.string.track_has_no_title));
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackArtist != null && trackArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackAlbum != null && trackAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackYear != null && trackYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackShoutcast != null && trackShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackDescription != null && trackDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Restore the scroll position once the dialog is laid out
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                        return;
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
                return;
            }
        } else if (id == 3) {
            // The lookup depends on the item type. A live stream uses StreamInfoTask unless its
            // uri was recorded as bad, in which case empty stream info is shown at once. An asset
            // is read from the app's assets. Anything else goes to RemoteTrackInfoTask with its
            // uri.
            final AudioItem item = trackInfoItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    if (isNewHtml(item.uri)) {
                        trackInfoItem = item;
                        StreamInfoTask shoutcastTask = new StreamInfoTask(new ShoutcastResultListener(this, item));
                        trackInfoTask = shoutcastTask;
                        shoutcastTask.execute(item.uri);
                        return;
                    }
                    showStreamInfo(item, ShoutcastInfo.empty());
                    return;
                }
                trackInfoItem = item;
                TrackInfoCallback tagListener = new TrackInfoLoadedCallback(this, item);
                if (item.isAsset()) {
                    AudioMetadataTask assetTask = new AudioMetadataTask(tagListener);
                    trackInfoTask = assetTask;
                    try {
                        String uri = item.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        // An empty or missing folder means the uri is used as the asset path;
                        // otherwise, for example, folder music and uri a.mp3 give music/a.mp3.
                        String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                        assetTask.execute(getAssets().openFd(path));
                        return;
                    } catch (IOException e) {
                        // When the asset cannot be opened, the lookup state is cleared and
                        // ClearTrackInfoRunnable is posted for this item to the main thread.
                        e.printStackTrace();
                        trackInfoTask = null;
                        trackInfoItem = null;
                        if (handler != null) {
                            handler.post(new ClearTrackInfoRunnable(this, item));
                        }
                        return;
                    }
                }
                RemoteTrackInfoTask remoteTask = new RemoteTrackInfoTask(tagListener);
                trackInfoTask = remoteTask;
                remoteTask.execute(item.uri);
                return;
            }
            if (handler != null) {
                // Without an item there is nothing to look up, so the error runnable is posted
                // instead.
                handler.post(new TrackInfoErrorRunnable(this));
            }
        }
    }

    /**
     * Inflates the options menu and configures the share and refresh items.
     *
     * @param menu The options menu in which you place your items.
     * @return true for the menu to be displayed
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Inflate the currently selected menu XML resource.
        MenuInflater inflater = getMenuInflater();
        // The share action is pinned to the toolbar when it is enabled. The refresh item is kept
        // only when needRefreshAction is set; it is captured in refreshItem so the spinner can
        // attach to it, and a start requested earlier is carried out now.
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (shareMenuVisible) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        // Repeat items need a playlist to count as handled. The shuffle items change the mode but
        // leave handled false, so their result comes from the superclass.
        int itemId = menuItem.getItemId();
        boolean handled = false;

        if (itemId == R.id.goto_current_track) {
            Toast.makeText(this, R.string.no_current_track,
                    Toast.LENGTH_LONG).show();
            handled = true;
        } else if (itemId == R.id.repeat_mode_all) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                handled = true;
            }
        } else if (itemId == R.id.repeat_mode_single) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                handled = true;
            }
        } else if (itemId == R.id.repeat_mode_off) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                handled = true;
            }
        } else if (itemId == R.id.shuffle_mode_on) {
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        } else if (itemId == R.id.shuffle_mode_off) {
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        } else if (itemId == R.id.share) {
            String trackTitle = "";
            // An active service supplies its now-playing text, ignoring the no_track placeholder,
            // and a remote item adds its uri. Otherwise the playlist's current item is described.
            // When both give nothing, the app name is shared.
            if (audioService != null && audioService.isActive()) {
                String nowPlayingText = audioService.getNowPlayingText();
                if (nowPlayingText != null && nowPlayingText.length() > 0 &&
                        !nowPlayingText.equals(getString(R.string.no_track))) {
                    trackTitle = getString(R.string.listening_to, nowPlayingText);
                }
                AudioItem audioItem = audioService.getCurrentItem();
                if (audioItem != null) {
                    if (audioItem.isRemote()) {
                        if (trackTitle.length() > 0) {
                            trackTitle += " ";
                        }
                        trackTitle += audioItem.uri;
                    }
                }
            } else {
                if (playlist != null) {
                    int index = playlist.getCurrentIndex();
                    if (index != -1) {
                        AudioItem audioItem = playlist.getCurrentItem();
                        trackTitle = describeItem(audioItem);
                    }
                }
            }
            if (trackTitle.length() == 0) {
                trackTitle = getString(R.string.listening_to, AppColors.getAppName(this, themeColor));
            }
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, trackTitle);
            startActivity(intent);
            handled = true;
        } else if (itemId == R.id.stop) {
            if (audioService != null) {
                Intent startAudioServiceIntent = new Intent(audioService.getStopAction(), null,
                        this, audioService.getClass());
                startService(startAudioServiceIntent);
            }
            handled = true;
        } else if (itemId == R.id.refresh) {
            // The list position is saved before the playlist is rebuilt.
            savePlaybackState();
            expandPlaylist();
            buildEventName();
            getActivityTitleForAnalytics();
            handled = true;
        }

        if (!handled) {
            if (super.onOptionsItemSelected(menuItem)) {
                return true;
            }
        } else {
            return true;
        }
        return false;
    }

    private void expandPlaylist() {
        // Construct our Intent specifying the Service
        Intent intent = new Intent("com.mivorio.dev130378.app172387.Radio6134.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio6134_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = PLAYLIST_NAME;
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getPlaylistOrder();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.id = getClass().getName();
        Radio6134_PlaylistManager.setCurrentPlaylist(expander.build());
        // Add extras to tell the service where to get the tracks and where to
        // save the playlist
        intent.putExtra("com.mivorio.dev130378.app172387.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio6134_track_files);
        intent.putExtra("com.mivorio.dev130378.app172387.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio6134_track_titles);
        intent.putExtra("com.mivorio.dev130378.app172387.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio6134_track_descriptions);
        intent.putExtra("com.mivorio.dev130378.app172387.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio6134_track_types);
        intent.putExtra("com.mivorio.dev130378.app172387.PlaylistManager.extra.FILENAME",
                "Radio6134_playlist.json");
        intent.putExtra("com.mivorio.dev130378.app172387.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);

        startService(intent);

        startRefreshAnimation();
    }

    /**
     * Called when the activity is becoming visible to the user.
     */
    @Override
    protected void onStart() {
        // The player mode is reread from PodcastPreferences on each start.
        super.onStart();

        playerMode = PodcastPreferences.getPlayerType(this);
        // The START intent binds with player type 3. The flag is set before binding so a second
        // onStart cannot bind twice before the connection arrives.
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            Intent startIntent = new Intent(
                    "com.mivorio.dev130378.app172387.audio.action.START", null, this,
                    AudioService.class);
            startIntent
                    .putExtra(
                            "com.mivorio.dev130378.app172387.extra.PLAYER_TYPE",
                            3);
            bindService(startIntent, audioConnection,
                    Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            cacheBound = true;
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is created and registered only when its field is null, and onStop
        // unregisters it and resets the field, so every start registers exactly once.
        if (audioServiceReceiver == null) {
            IntentFilter filter =
                    new IntentFilter(
                            "com.mivorio.dev130378.app172387.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev130378.app172387.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev130378.app172387.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev130378.app172387.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev130378.app172387.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver,
                        filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev130378.app172387.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev130378.app172387.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        // Listen for playlist manager broadcasts
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev130378.app172387.Radio6134.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev130378.app172387.Radio6134.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev130378.app172387.Radio6134.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev130378.app172387.Radio6134.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev130378.app172387.Radio6134.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // This may do nothing before the service connects; onServiceConnected calls it again once
        // the service is available.
        updatePlaybackUi();
    }

    /**
     * Called when the activity resumes from a paused state.
     */
    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The keys must match the reads in onCreate. The scroll offset is read from the live
        // dialog view only while the dialog is shown; otherwise the last stored value is not
        // written.
        super.onSaveInstanceState(outState);
        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackTitle);
        outState.putString("TrackInfoAlbum", trackAlbum);
        outState.putString("TrackInfoArtist", trackArtist);
        outState.putString("TrackInfoYear", trackYear);
        outState.putString("TrackInfoShoutcast", trackShoutcast);
        outState.putString("TrackInfoDescription", trackDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Called when the activity no longer visible to the user, because another
     * activity has been resumed and is covering this one.
     */
    @Override
    protected void onStop() {
        // Saves an expandable playlist unless the manager is already saving or expanding. It then
        // cancels the cache sync, unbinds both services and unregisters all three receivers, stops
        // the timer and blinker with the time left visible, and resets the cached views that the
        // lookups refind.
        super.onStop();

        // Save playlist
        if (playlistExpandable && !Radio6134_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // Clean up
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        if (serviceBound || serviceBindRequested) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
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

        if (currentTimeView != null) {
            currentTimeView.removeCallbacks(timeUpdater);
        }
        if (blinker != null) {
            blinker.stop();
            if (currentTimeView != null) {
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }

        trackTitleView = null;

        seekBar = null;

        stopRefreshAnimation();
    }

    @Override
    protected void onUserLeaveHint() {

    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int bodyTextColor) {

        // A swatch of -1 leaves the control background as it is; the body text colour is applied
        // in either case, and -1 there falls back to the toolbar theme.
        if (swatchColor != -1) {
            toolbarColor = swatchColor;

            // Apply color to controls
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColor(bodyTextColor);
    }

    @Override
    @SuppressWarnings("deprecation")
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        // The mode is written to our playlist, to the service's playlist and to preferences, so
        // getPlaylistOrder returns it from then on. A toast appears only for a non-empty message;
        // the menu passes null.
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }

        Playlist audioServicePlaylist = null;
        if (audioService != null) {
            audioServicePlaylist = audioService.getPlaylist();
        }
        if (audioServicePlaylist != null) {
            audioServicePlaylist.shuffleMode = shuffleMode;
        }

        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        // Like setShuffleMode, but the service takes the mode through its own setter and the
        // preference key is REPEAT_MODE.
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void showToast(String message) {
        // Empty or null messages are ignored, so callers may pass null to mean no toast.
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Handles the playlist manager's replies for load, not-loaded, saved, expanded and error,
     * which come from loadPlaylist, expandPlaylist and savePlaylist.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        // Called when we receive an intent from the broadcast sender
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if ("com.mivorio.dev130378.app172387.Radio6134.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {

                // Worked out before the field is replaced, against the old playlist; a service
                // without a playlist counts as using ours. It can be true only when audioService
                // is non-null, which is why the later setPlaylist call needs no null check.
                boolean wasAudioServicePlaylistBeingUsed = false;
                if (audioService != null) {
                    Playlist audioServicePlaylist = audioService.getPlaylist();
                    wasAudioServicePlaylistBeingUsed = (audioServicePlaylist == null)
                            || audioServicePlaylist.isSameAs(playlist);
                }

                // A loaded playlist takes the saved repeat mode, defaulting to OFF, and the order
                // from getPlaylistOrder.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(getAudioPreferences().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
                Playlist.ShuffleMode order = getPlaylistOrder();

                Playlist newPlaylist = Radio6134_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;

                    // A loaded playlist takes the saved repeat mode and its shuffle order from
                    // getPlaylistOrder. Any repeat or shuffle stored in the file is
                    // overwritten here.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = order;

                    updateServicePlaylist(playlist);

                    setupPlaylistView();

                    // The freshly loaded list is saved back at once through the manager.
                    savePlaylist();

                    if (wasAudioServicePlaylistBeingUsed) {
                        // Update audioService with new playlist
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    updatePlaybackUi();

                    // Blink
                    if (audioService != null) {
                        if (isPlayingThisPlaylist()) {
                            AudioService.PlaybackState state = audioService.getState();
                            if (state == AudioService.PlaybackState.Paused) {
                                if (blinker != null) {
                                    blinker.start();
                                }
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev130378.app172387.Radio6134.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // No saved playlist could be loaded, so it is rebuilt from the resource arrays.
                expandPlaylist();
            } else if ("com.mivorio.dev130378.app172387.Radio6134.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {

                boolean wasAudioServicePlaylistBeingUsed = false;

                if (audioService != null) {
                    Playlist audioServicePlaylist = audioService.getPlaylist();
                    wasAudioServicePlaylistBeingUsed = (audioServicePlaylist == null)
                            || audioServicePlaylist.isSameAs(playlist);
                }

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(getAudioPreferences().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
                Playlist.ShuffleMode order = getPlaylistOrder();

                Playlist newPlaylist = Radio6134_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;

                    // Same steps as a load, except that the playlist is not saved here, because
                    // the expansion was requested with save-after-expanding.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = order;

                    updateServicePlaylist(playlist);

                    setupPlaylistView();

                    if (wasAudioServicePlaylistBeingUsed) {
                        // Update audioService with new playlist
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                // The spinner stops even when the manager had no playlist to hand over.
                stopRefreshAnimation();
            } else if ("com.mivorio.dev130378.app172387.Radio6134.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {
                // Nothing to do once the playlist is saved
            } else if ("com.mivorio.dev130378.app172387.Radio6134.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                String statusString = intent.getStringExtra("com.mivorio.dev130378.app172387.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // Only an expansion error needs a reaction here, stopping the spinner that
                    // expandPlaylist started.
                    PlaylistStatus status = PlaylistStatus
                            .valueOf(statusString);

                    switch (status) {

                        case ERROR_SAVING:
                            break;

                        case ERROR_LOADING:
                            break;

                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    private void playTrack(int position) {
        // The index is set before the adapter lookup so the list marks the chosen row. A missing
        // item or an unbound service ends the call silently, leaving the index moved.
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        AudioListAdapter audioListAdapter = (AudioListAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        if (audioListAdapter != null) {
            item = audioListAdapter.getItem(position);
        }
        if (item == null) {
            return;
        }

        if (audioService == null) {
            return;
        }

        audioService.setPlaylist(playlist);
        audioService.playerType = 3;
        audioService.setAutoPlay(false);

        // Start playback of the selected track
        Intent startAudioServiceIntent = new Intent(audioService.getPlayAction(), null,
                this, audioService.getClass());
        // Resetting the cached title view makes updatePlaybackUi fetch the new now-playing text
        // instead of keeping the old one.
        startAudioServiceIntent.putExtra("com.mivorio.dev130378.app172387.extra.TRACK_INDEX",
                position);

        startService(startAudioServiceIntent);

        // Clear control display
        trackTitleView = null;

        // Bind to main audioService service
        if (!serviceBound) {
            // When not bound yet, the same play intent is used to bind; onServiceConnected then
            // refreshes the controls.
            serviceBindRequested = true;
            bindService(startAudioServiceIntent, audioConnection,
                    Context.BIND_AUTO_CREATE);
        } else {
            updatePlaybackUi();
        }
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions, which the adapter may report for a row no longer in the list, are
        // ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);

        // Log event
        buildEventName();
        getActivityTitleForAnalytics();
    }

    private void requestSetSound(int requestCode, int trackIndex) {
        // The request is stored first because the answer arrives later through the permission
        // callback or the rationale dialog. The request code is reused as the permission request
        // code, so onRequestPermissionsResult maps 1, 2 and 3 back to the sound type. Declining
        // the rationale or cancelling it clears the pending request.
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        // Request the storage permission if it has not been granted
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Explain to the user why storage access is needed
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Radio6134.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        }
                );

            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // We have permission; call method
            switch (requestCode) {
                // With permission already granted the sound is set at once and the pending request
                // cleared; an unknown code does nothing.
                default:
                    break;
                case 1:
                    setTrackAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setTrackAsSound(trackIndex,
                            RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setTrackAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Shows a confirmation dialog with OK and Cancel buttons.
     *
     * @param question       The question to display
     * @param clickListener  The listener for button clicks
     * @param cancelListener The listener for listening for cancels
     */
    private void showConfirmDialog(String question,
                                   DialogInterface.OnClickListener clickListener,
                                   DialogInterface.OnCancelListener cancelListener) {

        // Both buttons share one click listener, which tells them apart by the which argument.
        android.support.v7.app.AlertDialog.Builder confirmPermissionDialogBuilder = new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(question)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener);

        confirmPermissionDialogBuilder
                .create().show();
    }

    private void requestWriteSettingsPermission(final int requestCode, int trackIndex) {
        // Opens the system write-settings screen for this package with request code 50.
        // onActivityResult checks again and, if access was granted, continues with requestSetSound
        // using the stored request.
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev130378.app172387"));
                                startActivityForResult(intent, 50);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                }
        );
    }

    @Override
    @SuppressWarnings("NullableProblems")
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            default:
                break;
            case 50:
                // Returning from the write settings screen
                if (canWriteSettings()) {
                    // A granted return resumes the stored request; a refusal drops it.
                    if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                        requestSetSound(pendingRequestCode, pendingTrackIndex);
                    }
                } else {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
                break;
        }
        // The superclass still receives every result, including code 50.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                // The sound is set from pendingTrackIndex, because the permission callback carries
                // only the request code.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending request is cleared after every answer, granted or not.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Set the given track as either the ringtone, the notification sound, or the alarm sound
     *
     * @param index The index of the track to use
     * @param type  The sound type
     */
    private void setTrackAsSound(int index, int type) {
        // Checks run in order: external storage mounted, a playlist, a valid row, not a live
        // stream, and for ringtones a phone service. Each failure shows its own toast. On success
        // SetRingtoneService receives the item, the playlist folder and the RingtoneManager type.
        boolean externalStorageMounted = Environment.MEDIA_MOUNTED
                .equals(Environment.getExternalStorageState());
        if (!externalStorageMounted) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getSoundTypeLabel(type)), Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        AudioItem item = null;
        if (playlist.isValidIndex(index)) {
            item = playlist.getItem(index);
        }
        if (item == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }
        if (item.type.isLiveStream()) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                    getSoundTypeLabel(type)), Toast.LENGTH_LONG).show();
            return;
        }

        if (!hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }
        Intent setRingToneServiceIntent = new Intent(this, SetRingtoneService.class);
        setRingToneServiceIntent.putExtra("com.mivorio.dev130378.app172387.SetRingtoneService.AUDIO_ITEM",
                item);
        setRingToneServiceIntent.putExtra("com.mivorio.dev130378.app172387.SetRingtoneService.AUDIO_FOLDER",
                playlist.folder);
        setRingToneServiceIntent.putExtra("com.mivorio.dev130378.app172387.SetRingtoneService.RINGTONE_TYPE",
                type);
        startService(setRingToneServiceIntent);
    }

    private String getSoundTypeLabel(int type) {
        // Throws for any type other than the three RingtoneManager constants; setTrackAsSound only
        // passes those three.
        switch (type) {
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
        }
    }

    private void startRefreshAnimation() {
        // With no refresh menu item yet, the start is remembered and carried out by
        // onCreateOptionsMenu.
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    private void stopRefreshAnimation() {
        // The pending start is cleared even when there is no menu item, so a later menu creation
        // does not restart the spinner.
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, null);
        }
        startProgressWhenReady = false;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // The manager's saved status decides how an expandable playlist is refreshed on return:
        // EXPANDED rebuilds it, SAVED reloads it with the same max age as onCreate, and any other
        // status does nothing.
        if (playlistExpandable) {
            AdLoader.reset();
            PlaylistStatus status = Radio6134_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                long maxAge = 86400000;
                loadPlaylist(maxAge);
            }
        }
    }

    /**
     * Reconciles the cache service's entries for each row with the files on disk and with what the
     * audio service is playing. It runs in the background, reading the activity's fields through
     * host, and returns whether any entry changed so onPostExecute can redraw the list.
     */
    final class CacheSyncTask extends AsyncTask<Boolean, Void, Boolean> {
        Radio6134 host;

        @Override
        protected final Boolean doInBackground(Boolean... params) {
            boolean changed = false;
            // The fields are read once into locals, so the loop works with one consistent set of
            // references even if the activity changes them later.
            AudioCacheService cacheService = host.cacheService;
            Playlist playlist = host.playlist;
            AudioService audioService = host.audioService;
            if (playlist != null && cacheService != null) {
                boolean allowDownload = NetworkState.isDownloadAllowed();
                if (audioService != null) {
                    boolean isPlaying = playlist.isSameAs(audioService
                            .getPlaylist());
                    AudioItem currentItem = null;
                    if (isPlaying) {
                        currentItem = audioService.getCurrentItem();
                    } else {
                        // When another playlist is playing, the empty item stands in for the
                        // current item so isSameTrack still has something to compare against.
                        currentItem = AudioItem.empty();
                    }
                    int count = playlist.size();
                    for (int i = 0; i < count; i++) {
                        // Checked before every row, so cancelling from onStop ends the loop at the
                        // next row.
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrentItem = item.isSameTrack(currentItem);
                            if (cacheService.isTracked(uri)) {
                                CacheItem cacheItem = cacheService.getCacheItem(uri);
                                // An entry flagged cached whose file is gone loses its flag. A
                                // DOWNLOADED entry without the flag gains it if the file exists,
                                // otherwise it drops back to NONE.
                                if (cacheItem.pinned) {
                                    // For example, a pinned entry whose file was deleted is
                                    // unpinned, and an unpinned DOWNLOADED entry becomes pinned
                                    // when its file exists and falls back to NONE when it does
                                    // not.
                                    boolean isCached = isCachedFileAvailable(cacheService, cacheItem.fileName);
                                    if (!isCached) {
                                        cacheService.setItemFlag(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean isCached = isCachedFileAvailable(cacheService, cacheItem.fileName);
                                    if (isCached) {
                                        cacheService.setItemFlag(uri, true);
                                    } else {
                                        cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued rows are downloaded only when NetworkState allows it and
                                // the item is downloadable and not a live stream. Rows marked
                                // PLAYING or STREAMING are set to STOPPED unless they are the
                                // service's current item on this playlist.
                                if (allowDownload
                                        && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        cacheService.downloadFile(item.uri);
                                    }
                                } else if (state == CacheItem.CacheState.PLAYING
                                        || state == CacheItem.CacheState.STREAMING) {
                                    if (!isPlaying || !isCurrentItem) {
                                        cacheService.setItemStatus(uri,
                                                CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            // The current item's entry is set to STREAMING or PLAYING from the
                            // service's state, or to PAUSED; a stopped service leaves the entry as
                            // it is.
                            if (isPlaying && isCurrentItem) {
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        cacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        cacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                } else if (audioService.isPaused()) {
                                    cacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without an audio service only the file checks run; no playback states are
                    // changed.
                    int count = playlist.size();
                    for (int i = 0; i < count; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (cacheService.isTracked(uri)) {
                                CacheItem cacheItem = cacheService.getCacheItem(uri);
                                if (cacheItem.pinned) {
                                    boolean isCached = isCachedFileAvailable(cacheService, cacheItem.fileName);
                                    if (!isCached) {
                                        cacheService.setItemFlag(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean isCached = isCachedFileAvailable(cacheService, cacheItem.fileName);
                                    if (isCached) {
                                        cacheService.setItemFlag(uri, true);
                                    } else {
                                        cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Boolean result) {
            // The list is redrawn only for a task that was not cancelled and that changed
            // something.
            if (!isCancelled() && result && host.recyclerView != null) {
                RecyclerView.Adapter adapter = host.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

}
