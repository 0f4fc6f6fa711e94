/*
 * A radio screen that shows one playlist in a RecyclerView and controls playback through a bound
 * AudioService, with a second bound AudioCacheService for downloads and cache status. onStart
 * binds both services and registers three local broadcast receivers, and onStop saves the
 * playlist, cancels the cache sync task and undoes every bind and registration, so each visible
 * period runs exactly one cycle. The playlist is either built directly from resource arrays or,
 * when expandable, loaded or expanded by Radio8518_PlaylistManager and delivered back through
 * PlaylistManagerReceiver, which passes it on to the service. The title, time, seek bar,
 * play/pause buttons and pause blinking are driven by service state and broadcasts, and only while
 * this screen's playlist is the one the service holds. onContextItemSelected dispatches per-track
 * actions by menu group id: track info, sound settings behind write-settings and storage
 * permission checks, sharing, downloads, cache control and playback control.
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

public class Radio8518
    extends MivorioActivity
    implements View .OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener
{
    private static boolean firstLaunch = true;

    /**
     * Static, so every instance of this activity shares one checker; only isParentReachable
     * consults it.
     */
    private static ParentChecker parentChecker = new ParentChecker();

    /**
     * -1 means no theme color yet; onCreate replaces it with AppColors.getDefaultColor, and the
     * share fallback text passes it to AppColors.getAppName.
     */
    int                         themeColor          = -1;

    /**
     * Only updated when onToolbarSwatchReady receives a value other than -1, and then used as the
     * background of the inflated music controls.
     */
    private int                 swatchColor;

    protected RecyclerView      recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * True when the track resource arrays describe a playlist that Radio8518_PlaylistManager must
     * expand; it gates saving in onStop and reloading in onRestart, and survives recreation under
     * "PlaylistIsExpandable".
     */
    private boolean             playlistExpandable;

    /**
     * The list the adapter shows and the one compared with the service's list everywhere. It is
     * null until built or loaded, so each use checks it, and the object is swapped for the
     * service's own instance in onServiceConnected and for the manager's instance on load and
     * expand broadcasts.
     */
    private Playlist            playlist;
    private PendingLoader       pendingLoader;
    /**
     * Together with permissionActionCode, this keeps the menu group (1 ringtone, 2 notification, 3
     * alarm) and the track position alive across the write-settings screen and the storage
     * permission prompt; -1 in both means nothing is pending, and every outcome resets them.
     */
    private int                 permissionRequestCode = -1;
    private int                 permissionActionCode  = -1;

    /**
     * When true the options menu keeps its refresh item; it becomes true whenever the playlist is
     * expandable and is saved as "NeedRefreshAction".
     */
    private boolean             needRefresh;
    /**
     * The refresh item of the current menu, or null when the menu has not been created yet or the
     * item was removed; updateRefreshItem and stopRefreshAnimation put a progress view on it or
     * take it off.
     */
    private MenuItem            refreshItem;
    /**
     * Records that a refresh progress view was asked for while refreshItem was still null;
     * onCreateOptionsMenu applies it once the item exists, and stopRefreshAnimation clears it.
     */
    private boolean             startProgressWhenReady;

    /**
     * Read from PodcastPreferences on each onStart.
     */
    private PlayerType          playerType = PlayerType.STREAM;

    /**
     * One Toast is created lazily and reused, so a new message replaces the text of the previous
     * one instead of creating another toast.
     */
    private Toast               toast = null;

    /**
     * Tint for the play, pause and stop icons and the title and time text; applyToolbarColor
     * overwrites it.
     */
    private int                 toolbarColor = 0xdfffffff;
    /**
     * Derived from toolbarColor in applyToolbarColor through the toolbar theme's tint, or equal to
     * toolbarColor when no toolbar theme resolves.
     */
    private int                 toolbarAccentColor = 0xdfffffff;

    /**
     * Looked up only when a Stopped broadcast arrives and cleared in onStop; progressUpdater and
     * the position broadcast take a different branch depending on whether it is set.
     */
    private SeekBar             seekBar;
    /**
     * Looked up lazily by setTimeText; it is also the target of the blink runnable and the view
     * progressUpdater is posted on when no seek bar is known.
     */
    private TextView            currentTimeView;
    private ImageButton         playButton;
    private ImageButton         pauseButton;
    private ImageButton         stopButton;

    /**
     * serviceBinding is set before bindService so that a second onStart during a pending
     * connection does not bind again; onStop unbinds when either flag is set.
     */
    private boolean             serviceBound = false;
    private boolean             serviceBinding = false;
    /**
     * Set when the activity hands over a non-configuration instance and reset on the next onPause.
     */
    private boolean             retaining;
    /**
     * Same bound/binding pair as for the audio service, but for cacheConnection.
     */
    private boolean             cacheBound;
    private boolean             cacheBinding;
    /**
     * Inflated when dialog 2 is created; onPrepareDialog fills its sections and
     * onSaveInstanceState reads its scroll position.
     */
    private View                infoView;
    /**
     * True while the track info dialog is meant to be open; its OK button and cancel clear it. A
     * restored true value makes onCreate load the playlist with a zero maximum age.
     */
    boolean                     showingTrackInfo;
    /**
     * These four flags gate both the context menu entries in onCreateItemContextMenu and the
     * matching handlers in onContextItemSelected.
     */
    private boolean             ringtoneAllowed = true;
    private boolean             notificationAllowed = true;
    private boolean             alarmAllowed = true;
    private boolean             shareAllowed = true;
    /**
     * When true the share menu item is forced to show as an action with an icon; otherwise
     * onCreateOptionsMenu removes it.
     */
    private boolean             shareInMenu = true;
    /**
     * The blink runnable applies the current value and then flips it, so the first run after false
     * hides the time view.
     */
    private boolean             blinkVisible = false;

    /**
     * Created when the activity is constructed, so it runs posted runnables on the main thread
     * that builds activities; showTrackInfo relies on this for its dialog work.
     */
    private final Handler       handler = new Handler();
    /**
     * Display rotation captured once in onCreate.
     */
    private int                 rotation = -1;
    /**
     * Set by playbackConnection and cleared only in onDestroy; nearly every use checks it for null
     * because the connection arrives asynchronously after onStart.
     */
    private AudioService        audioService;
    /**
     * The track whose info is being fetched. Context group 6 sets it before showDialog(3),
     * onPrepareDialog for dialog 3 reads it, and it is saved as a parcelable so a recreated
     * activity knows a fetch was under way.
     */
    AudioItem                   pendingItem;
    /**
     * The info fields fill the track info dialog; showTrackInfo writes them, they are saved and
     * restored by name, and a null or empty value hides the matching dialog section.
     */
    String                      infoTitle;
    String                      infoArtist;
    String                      infoAlbum;
    String                      infoYear;
    String                      infoShoutcast;
    String                      infoDescription;

    /**
     * Vertical scroll of the info dialog, saved while the dialog shows and reapplied after layout
     * in onPrepareDialog.
     */
    int                         infoScrollY;
    /**
     * The running info fetch; the progress dialog's cancel and onDestroy cancel it, and
     * showTrackInfo drops it when results arrive.
     */
    TrackInfoTask               pendingTask;
    /**
     * Set when cacheConnection connects and nulled in onStop; when it is null the context actions
     * fall back to sending intents to AudioCacheService.
     */
    private AudioCacheService   cacheService;
    /**
     * Started on each cache connection and cancelled in onStop.
     */
    private PlaylistCacheTask   syncTask;

    /** Whether this track should start playing when the playlist is ready */
    private boolean             resumeTrack;

    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, -1 for none. Whichever of
     * onServiceConnected and refreshList first sees both a playlist and a service consumes it and
     * resets it to -1, so it plays at most once.
     */
    private int                 autoPlayIndex = -1;

    /**
     * A live stream whose uri equals this value skips the stream info fetch and shows empty info;
     * it is saved and restored as "LastBad7Html".
     */
    volatile String             lastBadHtml;

    /**
     * Every receiver below is registered here, so only broadcasts sent inside this app's process
     * through LocalBroadcastManager reach them.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Each receiver field is non-null only between its registration in onStart and its
     * unregistration in onStop.
     */
    private PlaylistManagerReceiver playlistReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private AudioServiceReceiver audioReceiver;

    // Text shown in the track title view
    private String statusText;

    /**
     * Cached title view. Setting it to null, as playTrack and onStop do, also makes the next
     * refreshPlaybackUi rewrite the title from the service's now playing text.
     */
    private TextView            trackTitleView;


    /**
     * On connect this takes the service from the binder, refreshes the controls, resumes blinking
     * if paused, and then reconciles playlists: a service with no or an empty list receives this
     * one with autoplay off, while a service already holding an equal list has its instance
     * adopted here so both sides share one index and state. Only then does it honour autoPlayIndex
     * or resumeTrack.
     */
    private ServiceConnection   playbackConnection =
        new ServiceConnection()
        {
            @Override
            public void onServiceConnected(ComponentName className, final IBinder iBinder)
            {
                // The binder is expected to be a ServiceBinder whose serviceReference yields the
                // AudioService; the result is checked for null before use below.
                audioService = (AudioService)((ServiceBinder)iBinder).serviceReference.get();
                serviceBound = true;
                refreshPlaybackUi();

                // A service that is already paused gets the same blinking time display as a Paused
                // broadcast would start.
                if ((audioService != null) &&
                    isPlayingPlaylist() &&
                    (audioService.getState() == AudioService.PlaybackState.Paused) &&
                    (blinkTimer != null))
                {
                    blinkTimer.start();
                }

                if ((playlist != null) && (audioService != null))
                {
                    Playlist servicePlaylist = audioService.getPlaylist();

                    // A service playlist with zero items counts as having none.
                    boolean haveServicePlaylist = (servicePlaylist != null)
                            && (servicePlaylist.size() != 0);
                    if (!haveServicePlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                    }
                    else
                    {
                        // Adopting the service's instance means index changes made by the service
                        // are seen here, and the adapter is pointed at that same object.
                        boolean sameList = playlist.isSameAs(servicePlaylist);
                        if (sameList)
                        {
                            playlist = servicePlaylist;
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);

                            AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
                            if (adapter != null)
                            {
                                adapter.setPlaylist(servicePlaylist);
                            }
                        }
                    }
                    // autoPlayIndex takes precedence over resumeTrack, and both are cleared after
                    // playing. Both wait while playlist is still null, so refreshList can consume
                    // them once a loaded playlist arrives.
                    if (autoPlayIndex >= 0)
                    {
                        playTrack(autoPlayIndex);
                        autoPlayIndex = -1;
                        resumeTrack = false;
                    }
                    else if (resumeTrack)
                    {
                        playTrack(0);
                        resumeTrack = false;
                    }
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName className)
            {
                // Only serviceBound is cleared; audioService keeps its last value until onDestroy.
                serviceBound = false;
            }
        };

    /**
     * On connect this stores the service, points it at "audio_cache.dat", asks it to load this
     * screen's cache file, and starts a PlaylistCacheTask. cacheService must be assigned before
     * the task starts because the task reads activity.cacheService.
     */
    private ServiceConnection   cacheConnection =
        new ServiceConnection()
        {
            @Override
            public void onServiceConnected(ComponentName className, final IBinder iBinder)
            {
                cacheService = (AudioCacheService)((ServiceBinder)iBinder).serviceReference.get();
                cacheBound = true;
                cacheService.switchToFile("audio_cache.dat");
                cacheService.requestLoad("Radio8518_cache.dat");
                syncTask = new PlaylistCacheTask();
                syncTask.activity = Radio8518.this;
                syncTask.execute();
            }

            @Override
            public void onServiceDisconnected(ComponentName className)
            {
                // cacheService itself stays assigned until onStop nulls it.
                cacheBound = false;
                pendingLoader = null;
            }
        };

    /**
     * The runnable toggles the time view between visible and invisible on each run; Blinker
     * decides when and how often it runs. It is started for the Paused state, and every stop
     * elsewhere forces the view back to visible.
     */
    private Blinker blinkTimer =
        new Blinker(
            new Runnable()
            {
                @Override
                public void run()
                {
                    if (currentTimeView != null)
                    {
                        int state = blinkVisible ? View.VISIBLE : View.INVISIBLE;
                        currentTimeView.setVisibility(state);
                        blinkVisible = !blinkVisible;
                    }
                }
            });

    /**
     * Shows the service position as text and on the seek bar, using "0:00" when the position is
     * -1, and reposts itself after 1000 ms only while the service is playing, so the chain ends by
     * itself when playback stops or pauses. It posts on the seek bar when one is known and
     * otherwise on the time view.
     */
    private Runnable progressUpdater =
        new Runnable()
        {
            @Override
            public void run()
            {
                // With no service bound nothing happens and the chain is not reposted.
                if (audioService != null)
                {
                    if (seekBar != null)
                    {
                        int currentPlayPosition = audioService.getPosition();
                        String time;
                        if (currentPlayPosition != -1)
                        {
                            time = TimeFormatter.format(currentPlayPosition);
                            seekBar.setProgress(currentPlayPosition);
                            setTimeText(time);
                        }
                        else
                        {
                            time = "0:00";
                            seekBar.setProgress(currentPlayPosition);
                            setTimeText(time);
                        }
                        // refreshPlaybackUi starts the chain on the time view; once a seek bar is
                        // known, later posts go through the seek bar instead.
                        if (audioService.isPlaying())
                        {
                            seekBar.postDelayed(progressUpdater, 1000);
                        }
                    }
                    else
                    {
                        int currentPlayPosition = audioService.getPosition();
                        String time;
                        if (currentPlayPosition != -1)
                        {
                            time = TimeFormatter.format(currentPlayPosition);
                            setTimeText(time);
                        }
                        else
                        {
                            time = "0:00";
                            setTimeText(time);
                        }
                        if (audioService.isPlaying())
                        {
                            currentTimeView.postDelayed(progressUpdater, 1000);
                        }
                    }
                }
            }
        };

    /**
     * Builds the share text for a track as R.string.listening_to formatted with a track name. The
     * name is the title, then any of artist, album and year that are non-empty in parentheses,
     * then the uri for remote items; an untitled track uses its uri alone. For example title
     * "Song", empty artist, album "Live" and year "1999" give "Song (Live, 1999)".
     */
    private String describeItem(final AudioItem item)
    {
        // Stays empty for a null item or one with neither a title nor a uri; the result is still
        // passed through R.string.listening_to.
        String trackName = "";
        if (item != null)
        {
            String title = item.title;
            if ((title != null) && (title.length() > 0))
            {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = (artist != null) && (artist.length() > 0);
                boolean hasAlbum = (album != null) && (album.length() > 0);
                boolean hasYear = (year != null) && (year.length() > 0);
                // The parenthesised part appears only if at least one of the three is present,
                // with ", " between present parts, e.g. artist "A" and year "1999" give " (A,
                // 1999)".
                if (hasArtist || hasAlbum || hasYear)
                {
                    title += " (";
                    if (hasArtist)
                    {
                        title += artist;
                        if (hasAlbum)
                        {
                            title += ", " + album;
                        }
                        if (hasYear)
                        {
                            title += ", " + year;
                        }
                    }
                    else if (hasAlbum)
                    {
                        title += album;
                        if (hasYear)
                        {
                            title += ", " + year;
                        }
                    }
                    else if (hasYear)
                    {
                        title += year;
                    }
                    title += ")";
                }
                // A remote item gets its uri after one space, e.g. title "News" and uri U give
                // "News U".
                if (item.isRemote())
                {
                    if (title.length() > 0)
                    {
                        title += " ";
                    }
                    title += item.uri;
                }
                trackName = title;
            }
            else
            {
                // An untitled item uses the uri alone, remote or not, so the uri is never added
                // twice.
                String url = item.uri;
                if ((url != null) && (url.length() > 0))
                {
                    trackName = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, trackName);
    }

    /**
     * Routes clicks on the control bar. Play, pause and stop do nothing without a bound service
     * and otherwise send the service its own action through startService. Previous and next go to
     * the service only when this playlist is the one it plays; otherwise they move the local
     * playlist index and redraw the rows, or show a toast when there is no playlist.
     */
    @Override
    public void onClick(View v)
    {
        if (v != null)
        {
            int id = v.getId();
            if (id == R.id.play)
            {
                if (audioService != null)
                {
                    // Play hands this playlist to the service first, so it plays from this list
                    // even if it held another one, starting at the playlist's current index or 0
                    // without a playlist.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent intent =
                            new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int trackNumber = (playlist != null) ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.mivorio.dev130378.app172387.extra.TRACK_INDEX", trackNumber);
                    intent.putExtra("com.mivorio.dev130378.app172387.extra.PLAYER_TYPE", 3);
                    startService(intent);

                    getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause)
            {
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.stop)
            {
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.prev)
            {
                // isPlayingPlaylist is true only with a non-null audioService, so the service
                // calls below are guarded by it.
                if (isPlayingPlaylist())
                {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null)
                {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.next)
            {
                if (isPlayingPlaylist())
                {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null)
                {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.indicator_shuffle)
            {
                // SEQUENTIAL switches to SHUFFLE; any other mode switches back to SEQUENTIAL, each
                // with a toast.
                Playlist.ShuffleMode shuffle = getPlaylistMode();
                if (shuffle == Playlist.ShuffleMode.SEQUENTIAL)
                {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                }
                else
                {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat)
            {
                // The repeat mode is read back from the saved "REPEAT_MODE" preference (OFF by
                // default), not from the playlist, and cycles OFF to ONE_TRACK to ALL_TRACKS to
                // OFF. A stored name that is not a RepeatMode constant makes valueOf throw.
                Playlist.RepeatMode repeat = Playlist.RepeatMode.valueOf(getAudioPreferences().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
                switch (repeat)
                {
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
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Inflates the options menu and then adjusts it: share is forced into the toolbar with an icon
     * or removed according to shareInMenu, and refresh is kept only while needRefresh is true.
     * Final assembly is delegated to the three-argument onCreateOptionsMenu of the base activity.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.radio_list_options_menu, menu);
        if (shareInMenu)
        {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null)
            {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null)
                {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }
        // The kept refresh item is remembered so the progress view can be attached; a progress
        // request deferred before the menu existed is applied right away.
        if (needRefresh)
        {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady)
            {
                updateRefreshItem();
            }
        }
        else
        {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Radio";
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Radio8518_activity_title);
    }

    /**
     * A swatch of -1 leaves the controls' background alone; the accent color always goes on to
     * applyToolbarColor, where -1 means fall back to the toolbar theme.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int accentColor)
    {
        if (swatchColor != -1)
        {
            this.swatchColor = swatchColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null)
            {
                musicControls.setBackgroundColor(this.swatchColor);
            }
        }
        applyToolbarColor(accentColor);
    }

    /**
     * Picks the control tint and applies it. -1 takes the text color of the resolved toolbar
     * theme, keeping the previous toolbarColor when the attribute resolves to 0; any other value
     * is used as given. The accent is then derived from the theme's tint, and the play, pause and
     * stop icons are tinted with SRC_IN, which keeps each icon's shape and replaces its color,
     * while the title and time text get the same color.
     */
    private void applyToolbarColor(int toolbarColor)
    {
        if (toolbarColor == -1)
        {
            int toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0)
            {
                int color = ThemeUtils.getTextColor(ThemeUtils.getThemeStyle(this, toolbarTheme));
                this.toolbarColor = color;
            }
        }
        else
        {
            this.toolbarColor = toolbarColor;
        }

        this.toolbarAccentColor = this.toolbarColor;
        int toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0)
        {
            this.toolbarAccentColor = ThemeUtils.getTintColor(ThemeUtils.getThemeStyle(this, toolbarTheme),
                    this.toolbarColor);
        }

        ImageView playImageView = (ImageView)findViewById(R.id.play);
        if (playImageView != null)
        {
            playImageView.setColorFilter(this.toolbarColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseImageView = (ImageView)findViewById(R.id.pause);
        if (pauseImageView != null)
        {
            pauseImageView.setColorFilter(this.toolbarColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView)findViewById(R.id.track_title);
        if (trackTitle != null)
        {
            trackTitle.setTextColor(this.toolbarColor);
        }
        TextView timeCurrent = (TextView)findViewById(R.id.time_current);
        if (timeCurrent != null)
        {
            timeCurrent.setTextColor(this.toolbarColor);
        }
        ImageView stopImageView = (ImageView)findViewById(R.id.stop);
        if (stopImageView != null)
        {
            stopImageView.setColorFilter(this.toolbarColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Request code 50 is the write-settings screen opened by requestWriteSettingsPermission. The
     * grant is re-checked with canWriteSettings rather than taken from resultCode; when granted
     * and a request is pending, the stored group and position continue into saveWithPermission,
     * otherwise both codes are cleared.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == 50)
        {
            if (canWriteSettings())
            {
                if ((this.permissionRequestCode != -1) && (this.permissionActionCode != -1))
                {
                    saveWithPermission(this.permissionRequestCode, this.permissionActionCode);
                }
            }
            else
            {
                this.permissionRequestCode = -1;
                this.permissionActionCode = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * The item id carries the track position and the group id selects the action, matching the
     * menu.add calls in onCreateItemContextMenu. An id of -1 or an unknown group goes to the base
     * class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        int position = item.getItemId();
        if (position != -1)
        {
            int group = item.getGroupId();
            switch (group)
            {
                // Groups 1, 2 and 3 differ only in the sound type. Without write-settings access
                // the user is asked first and the codes are stored; with it, saveWithPermission
                // goes on to the storage permission check.
                case 1 :
                    if (ringtoneAllowed)
                    {
                        if (canWriteSettings())
                        {
                            saveWithPermission(1, position);
                        }
                        else
                        {
                            requestWriteSettingsPermission(1, position);
                        }
                    }
                    return true;

                case 2:
                    if (notificationAllowed)
                    {
                        if (canWriteSettings())
                        {
                            saveWithPermission(2, position);
                        }
                        else
                        {
                            requestWriteSettingsPermission(2, position);
                        }
                    }
                    return true;

                case 3:
                    if (alarmAllowed)
                    {
                        if (canWriteSettings())
                        {
                            saveWithPermission(3, position);
                        }
                        else
                        {
                            requestWriteSettingsPermission(3, position);
                        }
                    }
                    return true;

                // Shares describeItem's text for the selected track; a missing playlist or item
                // only shows a toast. If the text comes out empty, the app name from AppColors is
                // used instead.
                case 4:
                    if (shareAllowed)
                    {
                        int errorMessageId = 0;
                        Intent shareIntent = null;
                        if (playlist != null)
                        {
                            AudioItem audioItem = playlist.getItem(position);
                            if (audioItem != null)
                            {
                                String listeningTo = describeItem(audioItem);
                                if (listeningTo.length() == 0)
                                {
                                    listeningTo = getString(R.string.listening_to,
                                        AppColors.getAppName(this, themeColor));
                                }
                                // Share the text
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, listeningTo);
                            }
                            else
                            {
                                errorMessageId = R.string.error_could_not_get_selected_item;
                            }
                        }
                        else
                        {
                            errorMessageId = R.string.error_no_playlist;
                        }
                        if (errorMessageId != 0)
                        {
                            Toast.makeText(this, errorMessageId, Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null)
                        {
                            startActivity(shareIntent);
                        }
                    }
                    return true;

                // The item is stored before showDialog(3), because onPrepareDialog for that dialog
                // reads pendingItem to start the fetch.
                case 6:
                    if (playlist != null)
                    {
                        final AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null)
                        {
                            pendingItem = audioItem;
                            showDialog(3);
                        }
                    }
                    return true;

                // Downloads a track and passes a way to play it afterwards. A PLAY intent for
                // AudioService carries the track index, playlist id, manager prefix, optional
                // title and a PendingIntent that reloads "Radio8518_playlist.json", and is itself
                // wrapped in a PendingIntent given to the cache service. Live streams and items
                // that are not downloadable are skipped.
                case 11:
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(position);
                        boolean canDownload = (audioItem != null) && audioItem.isDownloadable() &&
                                !audioItem.type.isLiveStream();
                        if (canDownload)
                        {
                            // A fresh request code for each PendingIntent matters because
                            // PendingIntent matching ignores extras; with flags 0 a repeated
                            // request code would hand back an earlier intent carrying the old
                            // track index.
                            int requestCode = RequestCodes.next();
                            Playlist pl = playlist;
                            String title = audioItem.title;
                            final Intent intent =
                                    new Intent("com.mivorio.dev130378.app172387.audio.action.PLAY", null, this,
                                            AudioService.class);
                            intent.putExtra("com.mivorio.dev130378.app172387.extra.TRACK_INDEX", position);
                            intent.putExtra("com.mivorio.dev130378.app172387.extra.PLAYER_TYPE", 3);
                            if (pl != null)
                            {
                                intent.putExtra("com.mivorio.dev130378.app172387.extra.PLAYLIST_ID", pl.id);
                            }
                            intent.putExtra("com.mivorio.dev130378.app172387.extra.PLAYLIST_MANAGER_PREFIX",
                                    Radio8518_PlaylistManager.getActionPrefix());
                            if ((title != null) && !title.isEmpty())
                            {
                                intent.putExtra("com.mivorio.dev130378.app172387.extra.TITLE", title);
                            }
                            Intent loadIntent = Radio8518_PlaylistManager.createLoadIntent(this,
                                    "Radio8518_playlist.json");
                            PendingIntent loadPending = PendingIntent.getService(this,
                                    RequestCodes.next(), loadIntent, 0);
                            intent.putExtra("com.mivorio.dev130378.app172387.extra.PLAYLIST_LOAD_INTENT",
                                    loadPending);
                            PendingIntent pending = PendingIntent.getService(this, requestCode, intent, 0);
                            // A bound cache service gets the call directly; otherwise a DOWNLOAD
                            // intent with AUTOPLAY true and the same PendingIntent goes through
                            // startService.
                            if (pending != null)
                            {
                                if (cacheService != null)
                                {
                                    cacheService.download(audioItem.uri, false, true, pending);
                                }
                                else
                                {
                                    Intent downloadIntent = new Intent(
                                            "com.mivorio.dev130378.app172387.AudioCache.action.DOWNLOAD", null,
                                            getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.mivorio.dev130378.app172387.extra.FROM_URI",
                                            audioItem.uri);
                                    downloadIntent.putExtra("com.mivorio.dev130378.app172387.extra.AUTOPLAY",
                                            true);
                                    downloadIntent.putExtra(
                                            "com.mivorio.dev130378.app172387.extra.AUTOPLAY_INTENT", pending);
                                    startService(downloadIntent);
                                }
                            }
                            else
                            {
                                Toast.makeText(this,
                                        R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                                return true;
                            }
                            getActivityTitleForAnalytics();
                        }
                    }
                    return true;

                // Same download as group 11 but with no playback afterwards: a bound cache service
                // is called directly, otherwise the intent carries AUTOPLAY false.
                case 12:
                    if (playlist != null)
                    {
                        final AudioItem audioItem = playlist.getItem(position);
                        boolean canDownload = (audioItem != null) && audioItem.isDownloadable() &&
                                !audioItem.type.isLiveStream();
                        if (canDownload)
                        {
                            if (cacheService != null)
                            {
                                cacheService.downloadFile(audioItem.uri);
                                return true;
                            }
                            Intent intent = new Intent("com.mivorio.dev130378.app172387.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev130378.app172387.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.mivorio.dev130378.app172387.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                    return true;

                // Cancelling needs a bound cache service; without one the selection is consumed
                // and nothing happens.
                case 13:
                    if ((playlist != null) && (cacheService != null))
                    {
                        final AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null)
                        {
                            cacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    return true;

                // Both groups simply play the selected track.
                case 14:
                case 15:
                    playTrack(position);
                    getActivityTitleForAnalytics();
                    return true;

                // Pause, like stop in group 17, acts only when the service holds this playlist and
                // the position is its current track; autoplay is switched off before the intent is
                // sent.
                case 16:
                    if ((audioService != null) && (playlist != null))
                    {
                        boolean matchingPlaylist = playlist.isSameAs(audioService.getPlaylist());
                        if (matchingPlaylist && playlist.isCurrentIndex(position))
                        {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            Intent intent =
                                    new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    return true;

                case 17:
                    if ((audioService != null) && (playlist != null))
                    {
                        boolean matchingPlaylist = playlist.isSameAs(audioService.getPlaylist());
                        if (matchingPlaylist && playlist.isCurrentIndex(position))
                        {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            Intent intent =
                                    new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    return true;

                // Resets the saved playback progress of the track to 0. If it is the track now
                // playing, playback is stopped directly first, even with no cache service bound;
                // the rows are redrawn only when something changed.
                case 18:
                    if ((audioService != null) && (playlist != null))
                    {
                        boolean changed = false;
                        boolean matchingPlaylist = playlist.isSameAs(audioService.getPlaylist());
                        if (matchingPlaylist && playlist.isCurrentIndex(position))
                        {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            audioService.stopPlayback();
                            if (cacheService != null)
                            {
                                cacheService.updateProgress(playlist.getUri(position), 0);
                            }
                            changed = true;
                        }
                        else if (cacheService != null)
                        {
                            cacheService.updateProgress(playlist.getUri(position), 0);
                            changed = true;
                        }
                        if (changed)
                        {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null)
                            {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    return true;

                // Deletes the cached file for the track: directly through a bound cache service,
                // otherwise through a DELETE intent.
                case 19:
                    if (playlist != null)
                    {
                        final AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null)
                        {
                            String url = audioItem.uri;
                            if (cacheService != null)
                            {
                                cacheService.deleteCachedFile(url);
                                return true;
                            }
                            Intent intent = new Intent("com.mivorio.dev130378.app172387.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev130378.app172387.extra.FROM_URI", url);
                            startService(intent);
                        }
                    }
                    return true;

                default:
                    return super.onContextItemSelected(item);
            }
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Builds the screen in an order that matters: controls and list views first, then saved state,
     * then the launch intent, and only then the playlist. The restored showingTrackInfo and
     * pendingItem decide the playlist's maximum cache age, and playlistExpandable decides whether
     * the list is loaded through the manager or built on the spot.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Must be set before onStart registers the receivers with it.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        boolean showingInfo = false;

        setToolbarTitle(R.string.Radio8518_activity_title);

        // Until inflated, R.id.music_controls names the ViewStub; afterwards onToolbarSwatchReady
        // finds the inflated LinearLayout by the same id, so the radio_controls layout root has to
        // carry it.
        ViewStub musicControlsStub = (ViewStub)findViewById(R.id.music_controls);
        if (musicControlsStub != null)
        {
            musicControlsStub.setLayoutResource(R.layout.radio_controls);
            // The inflated view keeps the id from its own layout.
            musicControlsStub.setInflatedId(View.NO_ID);
            if (musicControlsStub.inflate() == null)
            {
                musicControlsStub.setVisibility(View.GONE);
            }
        }

        // All three buttons report to onClick, which tells them apart by view id.
        if (playButton == null)
        {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null)
        {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }
        if (stopButton == null)
        {
            stopButton = (ImageButton)findViewById(R.id.stop);
        }
        if (stopButton != null)
        {
            stopButton.setOnClickListener(this);
        }

        // The layout must contain R.id.recycler; its size is declared fixed so item changes do not
        // trigger a full relayout of the list view.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeColor == -1)
        {
            themeColor = AppColors.getDefaultColor(this);
        }
        if (savedInstanceState != null)
        {
            showingInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = showingInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            // A restored pendingItem means a fetch was under way, which counts as showing info and
            // forces a fresh playlist load below.
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null)
            {
                showingInfo = true;
            }

            infoTitle = savedInstanceState.getString("TrackInfoTitle");
            infoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            infoArtist = savedInstanceState.getString("TrackInfoArtist");
            infoYear = savedInstanceState.getString("TrackInfoYear");
            infoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            infoDescription = savedInstanceState.getString("TrackInfoDescription");
            infoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // The restored title is shown at once so it survives a rotation before the service
            // reconnects.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
            {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null)
        {
            // Defaults to -1, meaning no automatic playback.
            autoPlayIndex = intent.getIntExtra("AutoPlayTrack", -1);
        }
        // resumeTrack always starts false here; in the code shown nothing sets it true.
        resumeTrack = false;

        // When the manager is idle, the playlist is loaded or built now; when it is already
        // loading or expanding, its result arrives through PlaylistManagerReceiver after onStart
        // registers it.
        if (!Radio8518_PlaylistManager.isLoadingOrExpanding(this))
        {
            playlistExpandable = Playlist.isExpandable(this,
                R.array.Radio8518_track_types, R.array.Radio8518_track_files);
            if (playlistExpandable)
            {
                needRefresh = true;
                // 24 * 60 * 60 * 1000 = 86,400,000 ms, so a saved playlist up to one day old is
                // reused; 0 forces a fresh one while track info is shown or pending.
                long maxAgeMillis = 24 * 60 * 60 * 1000;
                boolean refresh = showingTrackInfo || showingInfo;
                if (refresh)
                {
                    maxAgeMillis = 0;
                }
                loadPlaylist(maxAgeMillis);
            }
            else
            {
                // A non-expandable playlist is built straight from the four resource arrays, with
                // the stored shuffle mode, repeat OFF and the class name as id; expandPlaylist
                // uses the same path and id.
                final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Radio8518/radio_playlist_172387_130378_8518";
                final Playlist.PlaylistExpander configured = expander.fromResources(this,
                        R.array.Radio8518_track_files,R.array.Radio8518_track_titles,
                        R.array.Radio8518_track_descriptions, R.array.Radio8518_track_types);
                configured.source = Playlist.PlaylistSource.AUTOMATIC;
                Playlist.ShuffleMode shuffle = getPlaylistMode();
                configured.shuffleMode = shuffle;
                configured.repeatMode = Playlist.RepeatMode.OFF;
                configured.id = getClass().getName();
                playlist = configured.build();
                refreshList();
            }
        }
        else
        {
            // With saved state the restored flags stand; only a fresh launch recomputes them.
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio8518_track_types, R.array.Radio8518_track_files);
                needRefresh = playlistExpandable;
            }

            // refreshItem is still null this early, so updateRefreshItem only records the request
            // for onCreateOptionsMenu.
            if (Radio8518_PlaylistManager.isExpanding(this))
            {
                updateRefreshItem();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdLoader.load(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        WindowManager manager = (WindowManager)getSystemService(WINDOW_SERVICE);
        Display display = manager.getDefaultDisplay();
        if (display != null)
        {
            rotation = display.getRotation();
        }

        // -1 makes the control tint come from the toolbar theme until a swatch arrives.
        applyToolbarColor(-1);
    }

    /**
     * Dialog 2 shows track info and clears showingTrackInfo on OK or cancel. Dialog 3 is an
     * indeterminate progress dialog whose cancel cancels the pending fetch and clears it.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        switch (id)
        {
            case 2:
                infoView =
                        LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(infoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                                {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int which)
                                    {
                                        showingTrackInfo = false;
                                    }
                                })
                        .setOnCancelListener(new DialogInterface.OnCancelListener()
                            {
                                @Override
                                public void onCancel(DialogInterface dialog)
                                {
                                    showingTrackInfo = false;
                                }
                            })
                        .create();

            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                // Cancel acts only while a task is pending; removeDialog discards
                                // the dialog so the next showDialog(3) builds a new one.
                                if (pendingTask != null)
                                {
                                    pendingTask.cancel(true);
                                    pendingTask = null;
                                    pendingItem = null;
                                    removeDialog(3);
                                }
                            }
                        });
                return progressDialog;

            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * Cancels any info fetch still running; unbinding already happened in onStop, so dropping
     * audioService here only releases the reference.
     */
    @Override
    protected void onDestroy()
    {
        if (pendingTask != null)
        {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Handles the menu actions; cases that leave handled false, including both shuffle items after
     * they apply their mode, fall through to the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;
        switch (item.getItemId())
        {
            // Repeat items need a playlist and pass no toast text.
            case R.id.repeat_mode_off:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.shuffle_mode_off:
            {
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            }

            case R.id.shuffle_mode_on:
            {
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            }

            // This entry only reports that there is no current track.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.stop:
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;

            // Builds share text from the service's now playing text when the service is active,
            // skipping the no_track placeholder and appending the uri of a remote current item.
            // Otherwise it describes the playlist's current item, and as a last resort it names
            // the app.
            case R.id.share:
            {
                String listeningTo = "";
                if ((audioService != null) && audioService.isActive())
                {
                    String trackName = audioService.getNowPlayingText();
                    if ((trackName != null) && (trackName.length() > 0) &&
                            !trackName.equals(getString(R.string.no_track)))
                    {
                        listeningTo = getString(R.string.listening_to, trackName);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if ((currentItem != null) && currentItem.isRemote())
                    {
                        String streamingFrom;
                        streamingFrom = currentItem.uri;
                        if (listeningTo.length() > 0)
                        {
                            listeningTo += " ";
                        }
                        listeningTo += streamingFrom;
                    }
                }
                else if ((playlist != null) && (playlist.getCurrentIndex() != -1))
                {
                    listeningTo = describeItem(playlist.getCurrentItem());
                }
                if (listeningTo.length() == 0)
                {
                    listeningTo = getString(R.string.listening_to,
                            AppColors.getAppName(this, themeColor));
                }
                // Share the text
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, listeningTo);
                startActivity(shareIntent);

                handled = true;
                break;
            }

            // The scroll position is saved before the playlist is re-expanded, so refreshList can
            // scroll back to it when the expanded list arrives.
            case R.id.refresh:
                savePosition();
                expandPlaylist();

                getActivityTitleForAnalytics();

                handled = true;
                break;

            default:
                break;
        }
        if (!handled)
        {
            return super.onOptionsItemSelected(item);
        }
        return handled;
    }

    /**
     * Every pause stores the list position and the playlist state, so they are saved even if the
     * activity is later killed without onStop.
     */
    @Override
    protected void onPause()
    {
        super.onPause();

        savePosition();

        retaining = false;
    }

    /**
     * Dialog 2 is filled from the info fields each time it is shown, and each section's heading,
     * line and text are hidden together when its value is empty. Dialog 3 starts the right fetch
     * for pendingItem: stream info for live streams, asset metadata for bundled files and remote
     * track info otherwise.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        if (id == 2)
        {
            if (showingTrackInfo)
            {
                if (infoView != null)
                {
                    TextView titleText = (TextView)infoView.findViewById(R.id.title_text);
                    if (titleText != null)
                    {
                        // An empty or missing title shows a placeholder instead of a blank line.
                        String txt = (infoTitle != null) && (infoTitle.length() > 0)
                                ? infoTitle
                                : getString(R.string.track_has_no_title);
                        titleText.setText(txt);
                    }
                    View artistHeading = infoView.findViewById(R.id.artist_heading);
                    View artistLine = infoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView)infoView.findViewById(R.id.artist_text);
                    if ((infoArtist != null) && (infoArtist.length() > 0))
                    {
                        if (artistHeading != null)
                        {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null)
                        {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artistText != null)
                        {
                            artistText.setText(infoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (artistHeading != null)
                        {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null)
                        {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (artistText != null)
                        {
                            artistText.setVisibility(View.GONE);
                        }
                    }
                    View albumHeading = infoView.findViewById(R.id.album_heading);
                    View albumLine = infoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView)infoView.findViewById(R.id.album_text);
                    if ((infoAlbum != null) && (infoAlbum.length() > 0))
                    {
                        if (albumHeading != null)
                        {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null)
                        {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (albumText != null)
                        {
                            albumText.setText(infoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (albumHeading != null)
                        {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null)
                        {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (albumText != null)
                        {
                            albumText.setVisibility(View.GONE);
                        }
                    }
                    View yearHeading = infoView.findViewById(R.id.year_heading);
                    View yearLine = infoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView)infoView.findViewById(R.id.year_text);
                    if ((infoYear != null) && (infoYear.length() > 0))
                    {
                        if (yearHeading != null)
                        {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null)
                        {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (yearText != null)
                        {
                            yearText.setText(infoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (yearHeading != null)
                        {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null)
                        {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (yearText != null)
                        {
                            yearText.setVisibility(View.GONE);
                        }
                    }

                    View shoutcastHeading = infoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = infoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = (TextView)infoView.findViewById(R.id.shoutcast_text);
                    if ((infoShoutcast != null) && (infoShoutcast.length() > 0))
                    {
                        if (shoutcastHeading != null)
                        {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null)
                        {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastText != null)
                        {
                            shoutcastText.setText(infoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (shoutcastHeading != null)
                        {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null)
                        {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (shoutcastText != null)
                        {
                            shoutcastText.setVisibility(View.GONE);
                        }
                    }

                    View descriptionHeading = infoView.findViewById(R.id.description_heading);
                    View descriptionLine = infoView.findViewById(R.id.description_line);
                    TextView descriptionText = (TextView)infoView.findViewById(R.id.description_text);
                    if ((infoDescription != null) && (infoDescription.length() > 0))
                    {
                        if (descriptionHeading != null)
                        {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null)
                        {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (descriptionText != null)
                        {
                            descriptionText.setText(infoDescription);
                            descriptionText.setVisibility(View.VISIBLE);

                            final ScrollView scrollView = (ScrollView)
                                infoView.findViewById(R.id.scrollview);
                            if (scrollView != null)
                            {
                                // Scrolling is posted so it runs after the dialog lays out the new
                                // text; before layout the scroll range is still empty and the
                                // offset would be clamped to 0.
                                scrollView.post(new Runnable()
                                {
                                     @Override
                                     public void run()
                                     {
                                        scrollView.scrollTo(0, infoScrollY);
                                     }
                                });
                            }
                        }
                    }
                    else
                    {
                        if (descriptionHeading != null)
                        {
                            descriptionHeading.setVisibility(View.GONE);
                        }
                        if (descriptionLine != null)
                        {
                            descriptionLine.setVisibility(View.GONE);
                        }
                        if (descriptionText != null)
                        {
                            descriptionText.setVisibility(View.GONE);
                        }
                    }
                }
            }
        }
        else if (id == 3)
        {
            final AudioItem item = pendingItem;
            if (item != null)
            {
                // For a live stream, a uri equal to lastBadHtml skips the network fetch and shows
                // the dialog with empty stream info.
                if (item.type.isLiveStream())
                {
                    if (differsFromLastBad(item.uri))
                    {
                        pendingItem = item;
                        StreamInfoTask streamTask = new StreamInfoTask(new Radio8518_ShoutcastListener(this, item));
                        pendingTask = streamTask;
                        streamTask.execute(item.uri);
                    }
                    else
                    {
                        showTrackInfo(item, ShoutcastInfo.empty());
                    }
                }
                else
                {
                    // For other tracks, the callback is handed either to an asset metadata task or
                    // to a remote one.
                    pendingItem = item;
                    TrackInfoCallback listener = new Radio8518_TrackInfoCallback(this, item);
                    if (item.isAsset())
                    {
                        AudioMetadataTask metadataTask = new AudioMetadataTask(listener);
                        pendingTask = metadataTask;
                        try
                        {
                            String filename = item.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            // Asset names are resolved under the playlist folder, e.g. folder
                            // "radio" and uri "a.mp3" open "radio/a.mp3"; a null or empty folder
                            // opens the uri as given.
                            if ((folder != null) && !"".equals(folder))
                            {
                                filename = folder + "/" + filename;
                            }
                            AssetFileDescriptor fd = getAssets().openFd(filename);
                            metadataTask.execute(fd);
                        }
                        catch (IOException e)
                        {
                            // When the asset cannot be opened, state is cleared and
                            // Radio8518_TrackInfoRunnable is posted for the item instead of a
                            // task.
                            e.printStackTrace();
                            pendingTask = null;
                            pendingItem = null;
                            if (handler != null)
                            {
                                handler.post(new Radio8518_TrackInfoRunnable(this, item));
                            }
                        }
                    }
                    else
                    {
                        RemoteTrackInfoTask remoteTask = new RemoteTrackInfoTask(listener);
                        pendingTask = remoteTask;
                        remoteTask.execute(item.uri);
                    }
                }
            }
            else
            {
                // A null pendingItem, e.g. after cancelling, posts the error runnable instead.
                if (handler != null)
                {
                    handler.post(new Radio8518_TrackInfoErrorRunnable(this));
                }
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    /**
     * Uses the shared static checker with the key "material".
     */
    @Override
    protected boolean isParentReachable()
    {
        return parentChecker.isReachable(this, "material");
    }

    /**
     * Candidate parent activities come from the activity_000_classes string array.
     */
    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    /**
     * For the storage permission, the request code is the menu group from saveWithPermission, so
     * 1, 2 and 3 select the sound type for the stored position. grantResults can be empty when the
     * prompt is interrupted, which counts as denied; the stored codes are cleared in every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
            case 1:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    setRingtone(permissionActionCode, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    setRingtone(permissionActionCode, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    setRingtone(permissionActionCode, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        permissionRequestCode = -1;
        permissionActionCode = -1;
    }

    /**
     * When an expandable playlist returns from being stopped, the manager's status decides what
     * happens: EXPANDED re-expands, SAVED reloads a file up to one day old, and any other status
     * does nothing.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();
        if (playlistExpandable)
        {
            AdLoader.reset();
            PlaylistStatus status = Radio8518_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED)
            {
                long maxAgeMillis = 24 * 60 * 60 * 1000;
                loadPlaylist(maxAgeMillis);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    /**
     * Marks that the activity is being recreated for a configuration change; onPause resets the
     * flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retaining = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the keys that onCreate reads back. The info scroll offset is only captured while the
     * dialog shows; otherwise no offset is written and onCreate falls back to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        if (pendingItem != null)
        {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo)
        {
            if (infoView != null)
            {
                View scrollView = infoView.findViewById(R.id.scrollview);
                if (scrollView != null)
                {
                    infoScrollY = scrollView.getScrollY();
                    outState.putInt("TrackInfoScrollY", infoScrollY);
                }
            }
        }
        outState.putString("TrackInfoTitle", infoTitle);
        outState.putString("TrackInfoAlbum", infoAlbum);
        outState.putString("TrackInfoArtist", infoArtist);
        outState.putString("TrackInfoYear", infoYear);
        outState.putString("TrackInfoShoutcast", infoShoutcast);
        outState.putString("TrackInfoDescription", infoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds the audio and cache services unless already bound or binding, registers the three
     * receivers that onStop removes, and refreshes the controls from any service state that is
     * already known.
     */
    @Override
    protected void onStart()
    {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBinding)
        {
            // The flag is raised before bindService so a repeated onStart does not bind twice
            // while the connection is still pending.
            serviceBinding = true;
            Intent bindIntent = new Intent("com.mivorio.dev130378.app172387.audio.action.START", null, this,
                    AudioService.class);
            bindIntent.putExtra("com.mivorio.dev130378.app172387.extra.PLAYER_TYPE", 3);
            bindService(bindIntent, playbackConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound && !cacheBinding)
        {
            cacheBinding = true;
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is created and registered only when its field is null, i.e. once per start
        // and stop cycle.
        if (audioReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev130378.app172387.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev130378.app172387.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev130378.app172387.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev130378.app172387.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev130378.app172387.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null)
            {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }
        if (ringtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev130378.app172387.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev130378.app172387.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
            {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null)
        {
            IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev130378.app172387.Radio8518.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev130378.app172387.Radio8518.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev130378.app172387.Radio8518.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev130378.app172387.Radio8518.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev130378.app172387.Radio8518.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
            {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // audioService is usually still null on a first start; onServiceConnected repeats this
        // refresh once it arrives.
        refreshPlaybackUi();
    }

    /**
     * Brings the controls in line with the service, but only when this screen's playlist is the
     * one the service holds. An active service gets its title (when the cached title view was
     * dropped) and position shown, and a playing service restarts the progress chain;
     * removeCallbacks first ensures only one chain runs. An inactive service just shows "0:00".
     */
    private void refreshPlaybackUi()
    {
        if ((audioService != null) && isPlayingPlaylist())
        {
            if (audioService.isActive())
            {
                if (trackTitleView == null)
                {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                int currentPlayPosition = audioService.getPosition();
                String time = (currentPlayPosition != -1)
                        ? TimeFormatter.format(currentPlayPosition)
                        : "0:00";
                setTimeText(time);

                if (audioService.isPlaying())
                {
                    if (currentTimeView != null)
                    {
                        currentTimeView.removeCallbacks(progressUpdater);
                        currentTimeView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
            else
            {
                setTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Undoes onStart. An expandable playlist is handed to the manager for saving unless it is
     * already saving or expanding. Then the cache sync is cancelled, both services are unbound,
     * the receivers are removed, the progress chain and blinking are stopped with the time
     * visible, and the cached title and seek bar views are dropped so they are looked up again.
     */
    @Override
    protected void onStop()
    {
        super.onStop();

        if (playlistExpandable)
        {
            if (!Radio8518_PlaylistManager.isSavingOrExpanding(this))
            {
                savePlaylist();
            }
        }

        if (syncTask != null)
        {
            syncTask.cancel(true);
            syncTask = null;
        }

        if (serviceBound || serviceBinding)
        {
            unbindService(playbackConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheBound || cacheBinding)
        {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheBinding = false;
            // Only cacheService is nulled here; audioService keeps its reference until onDestroy.
            cacheService = null;
        }

        if (audioReceiver != null)
        {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null)
        {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null)
        {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        if (currentTimeView != null)
        {
            currentTimeView.removeCallbacks(progressUpdater);
        }
        if (blinkTimer != null)
        {
            blinkTimer.stop();
            if (currentTimeView != null)
            {
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }

        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    /**
     * The audio_main layout must provide the music_controls stub, the recycler and contentAdLayout
     * that onCreate looks up.
     */
    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();

        AdLoader.load(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * Re-expands the playlist through the manager. A playlist with the same path, modes and id as
     * the one onCreate builds, but without the resource arrays, is registered as the manager's
     * current list. The manager then expands from the four arrays and saves to
     * "Radio8518_playlist.json", the result arrives as a PLAYLIST_EXPANDED broadcast, and the
     * refresh item shows progress in the meantime.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("com.mivorio.dev130378.app172387.Radio8518.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio8518_PlaylistManager.class);

        final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio8518/radio_playlist_172387_130378_8518";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        Playlist.ShuffleMode shuffle = getPlaylistMode();
        expander.shuffleMode = shuffle;
        Playlist.RepeatMode repeat = Playlist.RepeatMode.OFF;
        expander.repeatMode = repeat;
        expander.id = getClass().getName();
        Playlist emptyPlaylist = expander.build();

        Radio8518_PlaylistManager.setCurrentPlaylist(emptyPlaylist);

        intent.putExtra("com.mivorio.dev130378.app172387.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio8518_track_files);
        intent.putExtra("com.mivorio.dev130378.app172387.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio8518_track_titles);
        intent.putExtra("com.mivorio.dev130378.app172387.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio8518_track_descriptions);
        intent.putExtra("com.mivorio.dev130378.app172387.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio8518_track_types);
        intent.putExtra("com.mivorio.dev130378.app172387.PlaylistManager.extra.FILENAME", "Radio8518_playlist.json");
        intent.putExtra("com.mivorio.dev130378.app172387.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        updateRefreshItem();
    }

    /**
     * Asks the manager to load "Radio8518_playlist.json" if it is no older than maxAgeMillis; a
     * PLAYLIST_LOADED broadcast delivers it, and PLAYLIST_NOT_LOADED triggers expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMillis)
    {
        Intent intent = new Intent("com.mivorio.dev130378.app172387.Radio8518.PlaylistManager.action.LOAD", null,
                this, Radio8518_PlaylistManager.class);

        intent.putExtra("com.mivorio.dev130378.app172387.PlaylistManager.extra.FILENAME", "Radio8518_playlist.json");
        intent.putExtra("com.mivorio.dev130378.app172387.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * The manager saves whatever is set as its current playlist, so this must be set before the
     * SAVE intent is sent.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent("com.mivorio.dev130378.app172387.Radio8518.PlaylistManager.action.SAVE", null,
                this, Radio8518_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev130378.app172387.PlaylistManager.extra.FILENAME", "Radio8518_playlist.json");

        Radio8518_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Shows the current playlist, creating the adapter on first use and swapping its playlist
     * afterwards, and scrolls to the saved "listIndex" (0 by default). With a service bound it
     * then consumes autoPlayIndex, or resumeTrack for track 0, playing only if the service is
     * stopped or paused on another list, so an already running or paused session of this list is
     * not restarted.
     */
    private void refreshList()
    {
        if (recyclerView == null)
        {
            return;
        }

        boolean hadAdapter = recyclerView.getAdapter() != null;

        if (!hadAdapter)
        {
            AudioListAdapter adapter = new AudioListAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_radio8518);
            recyclerView.setAdapter(adapter);
        }
        else
        {
            AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.setPlaylist(playlist);
            }
        }

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null)
        {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        if ((playlist != null) && (audioService != null))
        {
            if (autoPlayIndex >= 0)
            {
                boolean sameList = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !sameList))
                {
                    playTrack(autoPlayIndex);
                }
                // autoPlayIndex is cleared even when nothing was played, so it is considered only
                // once.
                autoPlayIndex = -1;
            }
            else
            {
                if (!resumeTrack)
                {
                    return;
                }
                boolean sameList = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !sameList))
                {
                    playTrack(0);
                }
            }
            resumeTrack = false;
        }
    }

    /**
     * Negative positions, such as RecyclerView's NO_POSITION of -1, are ignored.
     */
    @Override
    public final void onItemClick(int position)
    {
        if (position < 0)
        {
            return;
        }

        playTrack(position);

        getActivityTitleForAnalytics();
    }

    /**
     * Adds entries for a valid position only. Each entry's id is the position and its group id
     * selects the handler in onContextItemSelected: 6 track info, 1 ringtone, 2 notification, 3
     * alarm, 4 share. The info entry needs a non-null item.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position)
    {
        if ((playlist != null) && playlist.isValidIndex(position))
        {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null)
            {
                menu.setHeaderTitle(audioItem.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs hasPhoneService.
            if (ringtoneAllowed && hasPhoneService())
            {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed)
            {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed)
            {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed)
            {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Stores the first fully visible row (0 when none is), and with a playlist its playback state
     * name and current index, in this activity's own preferences. commit writes synchronously, so
     * the values are on disk when onPause returns.
     */
    private void savePosition()
    {
        if (layoutManager != null)
        {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION)
            {
                listIndex = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null)
                    {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Returns "radio_event".
     */
    private static String getEventName()
    {
        String eventName = "Radio".toLowerCase();
        return eventName + "_" + "event";
    }

    /**
     * Repeat and shuffle modes live in this named preferences file, separate from the per-activity
     * preferences used for the list position.
     */
    private SharedPreferences getAudioPreferences()
    {
        return getSharedPreferences("com.mivorio.dev130378.app172387.AudioActivity", MODE_PRIVATE);
    }

    /**
     * A saved "PLAYLIST_MODE" wins; without one the mode comes from the playlist, then from the
     * service, and finally defaults to SEQUENTIAL. A saved name that is not a ShuffleMode constant
     * makes valueOf throw.
     */
    private Playlist.ShuffleMode getPlaylistMode()
    {
        Playlist.ShuffleMode shuffle = getAudioPreferences().contains("PLAYLIST_MODE") ? Playlist.ShuffleMode.valueOf(getAudioPreferences().getString("PLAYLIST_MODE", null)) : null;
        if (shuffle == null)
        {
            if (playlist != null)
            {
                shuffle = playlist.shuffleMode;
            }
            else if (audioService != null)
            {
                shuffle = audioService.getShuffleMode();
            }
            else
            {
                shuffle = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffle;
    }

    /**
     * The UI work is posted to the handler's thread.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo shoutcastInfo)
    {
        // Clearing the task and item right away, on the caller's thread, means a cancel of the
        // progress dialog no longer finds a task to cancel.
        pendingTask = null;
        pendingItem = null;
        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    removeDialog(3);
                    String separator = System.getProperty("line.separator");
                    // Without stream info the dialog shows only the item title and an empty stream
                    // section, which hides that section.
                    if ((shoutcastInfo == null) || (shoutcastInfo == ShoutcastInfo.empty()))
                    {
                        infoTitle = item.title;
                        infoShoutcast = "";
                    }
                    else
                    {
                        // A non-empty song title goes below the item title after a blank line,
                        // e.g. "Station" and "Tune" give "Station", an empty line, then "Tune".
                        String digest = shoutcastInfo.getSongTitle();
                        infoTitle = (digest.length() > 0)
                                ? item.title + separator + separator + shoutcastInfo.getSongTitle()
                                : item.title;
                        // A nonzero online value is shown as online and zero as offline.
                        String status = shoutcastInfo.online != 0
                                ? getString(R.string.metadata_status_online)
                                : getString(R.string.metadata_status_offline);
                        // The stream section lists status, current and unique listeners, peak,
                        // maximum and bitrate, one per line.
                        infoShoutcast = status + separator +
                                getString(R.string.metadata_current_listeners,
                                        shoutcastInfo.currentListeners, shoutcastInfo.uniqueListeners) + separator +
                                getString(R.string.metadata_peak_listeners, shoutcastInfo.peakListeners) +
                                separator +
                                getString(R.string.metadata_max_listeners, shoutcastInfo.maxListeners) +
                                separator +
                                getString(R.string.metadata_bitrate, shoutcastInfo.bitrate);
                    }
                    // Artist, album and year are blanked so their sections hide; the description
                    // comes from the item and the scroll resets to the top.
                    infoArtist = "";
                    infoAlbum = "";
                    infoYear = "";
                    infoDescription = item.description;
                    infoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(2);

                    differsFromLastBad(item.uri);
                }
            });
        }
    }

    /**
     * True only for a non-null uri that differs from lastBadHtml; while lastBadHtml is null, every
     * non-null uri differs.
     */
    private boolean differsFromLastBad(String fromUri)
    {
        boolean differs = (fromUri != null) &&
                (!fromUri.equals(lastBadHtml));
        return differs;
    }

    /**
     * Stores the pending group and position, then asks for confirmation. OK opens the system
     * screen for granting this app write-settings access with request code 50, which
     * onActivityResult picks up; the negative button and cancel clear the stored codes.
     */
    private void requestWriteSettingsPermission(int requestCode, int actionCode)
    {
        this.permissionRequestCode = requestCode;
        this.permissionActionCode = actionCode;
        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                switch (which)
                {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent settingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        settingsIntent.setData(Uri.parse("package:com.mivorio.dev130378.app172387"));
                        startActivityForResult(settingsIntent, 50);
                        break;

                    default:
                        permissionRequestCode = -1;
                        permissionActionCode = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialog)
            {
                permissionRequestCode = -1;
                permissionActionCode = -1;
            }
        };
        showConfirmDialog(message, listener, cancelListener);
    }

    /**
     * Stores the codes, then checks storage write permission. Without it, either a rationale
     * dialog or the system prompt requests it with the menu group as request code, and the early
     * return keeps the codes for onRequestPermissionsResult. With it, the sound is set at once and
     * the codes are cleared.
     */
    private void saveWithPermission(int requestCode, int actionCode)
    {
        this.permissionRequestCode = requestCode;
        this.permissionActionCode = actionCode;
        int checkSelfPermissionResult =
                ContextCompat.checkSelfPermission(this,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (checkSelfPermissionResult != PackageManager.PERMISSION_GRANTED)
        {
            String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
            boolean showRationale = ActivityCompat
                    .shouldShowRequestPermissionRationale(this, permission);
            if (showRationale)
            {
                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Radio8518.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        permissionRequestCode);
                                break;

                            default:
                                permissionRequestCode = -1;
                                permissionActionCode = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        permissionRequestCode = -1;
                        permissionActionCode = -1;
                    }
                };

                showConfirmDialog(message, listener, cancelListener);
            }
            else
            {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
            return;
        }
        switch (requestCode)
        {
            case 1:
                setRingtone(actionCode, RingtoneManager.TYPE_RINGTONE);
                break;

            case 2:
                setRingtone(actionCode, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case 3:
                setRingtone(actionCode, RingtoneManager.TYPE_ALARM);
                break;

            default:
                break;
        }
        permissionRequestCode = -1;
        permissionActionCode = -1;
    }

    /**
     * Both buttons share one click listener, which tells them apart by the which argument.
     */
    private void showConfirmDialog(final String message,
                                   DialogInterface.OnClickListener clickListener,
                                   DialogInterface.OnCancelListener cancelListener)
    {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Removes the progress view from the refresh item and drops any deferred request.
     */
    private void stopRefreshAnimation()
    {
        if (refreshItem != null)
        {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, null);
        }
        startProgressWhenReady = false;
    }

    /**
     * With a refresh item the progress view is shown now; without one the request is recorded for
     * onCreateOptionsMenu.
     */
    private void updateRefreshItem()
    {
        boolean startLater = true;
        if (refreshItem != null)
        {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
            startLater = false;
        }
        startProgressWhenReady = startLater;
    }

    /**
     * Play and pause are shown one at a time; playing is forced false when the service is not on
     * this playlist, so the play button then shows.
     */
    private void updatePlayPauseButtons(boolean playing)
    {
        playing &= isPlayingPlaylist();
        if (playButton == null)
        {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null)
        {
            int visibility = playing ? View.GONE : View.VISIBLE;
            playButton.setVisibility(visibility);
        }
        if (pauseButton == null)
        {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            int visibility = playing ? View.VISIBLE : View.GONE;
            pauseButton.setVisibility(visibility);
        }
    }

    /**
     * Moves the playlist to trackIndex and, when the adapter has an item there and a service is
     * bound, hands the playlist over and sends PLAY with that index. recyclerView must already
     * exist. Without a service only the index moves.
     */
    private void playTrack(int trackIndex)
    {
        if (playlist != null)
        {
            playlist.setCurrentIndex(trackIndex);
        }
        AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
        AudioItem item = (adapter != null) ? adapter.getItem(trackIndex) : null;
        if (item != null)
        {
            if (audioService != null)
            {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setAutoPlay(false);
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.mivorio.dev130378.app172387.extra.TRACK_INDEX", trackIndex);
                startService(intent);

                // Dropping the title view makes the next refreshPlaybackUi rewrite the title from
                // the service.
                trackTitleView = null;
                // When not yet bound, the same PLAY intent is used to bind, and onServiceConnected
                // refreshes the controls.
                if (!serviceBound)
                {
                    serviceBinding = true;
                    bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
                }
                else
                {
                    refreshPlaybackUi();
                }
            }
        }
    }

    /**
     * True only when a service is bound, a playlist exists and the service's list is the same as
     * this one; broadcast handling and control updates depend on it.
     */
    private boolean isPlayingPlaylist()
    {
        boolean playing = (audioService != null) &&
                (playlist != null) &&
                playlist.isSameAs(audioService.getPlaylist());
        return playing;
    }

    /**
     * Before API 23 there is no separate write-settings grant, so it counts as allowed.
     */
    private boolean canWriteSettings()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    // Applies a freshly loaded playlist to the audio service, keeping its current track
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        // A service with no playlist simply receives the new one. One that already holds this
        // screen's playlist keeps its index handling and only copies its state. One holding a
        // different list is updated only when that list is the same as the new one; otherwise
        // nothing is handed over.
        if ((audioService != null) && (newPlaylist != null))
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null)
            {
                Playlist.ensureInitialized();
                if (!servicePlaylist.matches(playlist))
                {
                    if (!servicePlaylist.isSameAs(newPlaylist))
                    {
                        return;
                    }
                    // The service's current track is located in the new list by item first and by
                    // uri second. For example, a service playing a track at index 4 in its old
                    // list, whose uri sits at index 2 in the new one, moves the new list's current
                    // index to 2.
                    int currentItemIndex = servicePlaylist.getCurrentIndex();
                    if ((currentItemIndex == -1) ||
                            !AudioItem.areSame(servicePlaylist.getItem(currentItemIndex),
                                    audioService.getCurrentItem()))
                    {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null)
                        {
                            currentItemIndex = newPlaylist.indexOf(currentItem);
                            if (currentItemIndex == -1)
                            {
                                currentItemIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        }
                        else
                        {
                            currentItemIndex = -1;
                        }
                    }
                    // An index of -1 or out of range leaves the new list's current index as it
                    // was.
                    if (newPlaylist.isValidIndex(currentItemIndex))
                    {
                        newPlaylist.setCurrentIndex(currentItemIndex);
                    }
                }
                // The new list takes the service's playback state before the service receives it.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Applies the repeat mode to the service and the playlist and saves it as "REPEAT_MODE"; a
     * toast appears only for non-empty text, so the menu items, which pass null, stay silent.
     */
    private void setRepeatMode(Playlist.RepeatMode repeat, String text)
    {
        if (audioService != null)
        {
            audioService.setRepeatMode(repeat);
        }

        if (playlist != null)
        {
            playlist.repeatMode = repeat;
        }

        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", repeat.name());
                editor.commit();
            }
        }

        if ((text != null) && (text.length() > 0))
        {
            showToast(text);
        }
    }

    /**
     * Applies the shuffle mode to both this playlist and the service's playlist object, which may
     * be the same instance, and saves it as "PLAYLIST_MODE".
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String text)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = mode;
        }

        Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        if (servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = mode;
        }
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if ((text != null) && (text.length() > 0))
        {
            showToast(text);
        }
    }

    private void showToast(String text)
    {
        if ((text != null) && (text.length() > 0))
        {
            if (toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null)
            {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Live streams are rejected, and the ringtone type is rejected on devices for which
     * hasPhoneService is false.
     */
    private void setRingtone(int position, int ringtoneType)
    {
        // Every sound setting requires mounted external storage; otherwise a toast names the sound
        // type.
        boolean externalStorage = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
        if (externalStorage)
        {
            if (playlist != null)
            {
                // An invalid position yields null and the "could not get selected item" toast.
                AudioItem item = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
                if (item != null)
                {
                    if (!item.type.isLiveStream())
                    {
                        if (hasPhoneService() || (ringtoneType != RingtoneManager.TYPE_RINGTONE))
                        {
                            // SetRingtoneService receives the item, the playlist folder and the
                            // type; its outcome comes back as a broadcast to SetRingtoneReceiver.
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.mivorio.dev130378.app172387.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.mivorio.dev130378.app172387.SetRingtoneService.AUDIO_FOLDER",
                                    playlist.folder);
                            intent.putExtra("com.mivorio.dev130378.app172387.SetRingtoneService.RINGTONE_TYPE",
                                    ringtoneType);
                            startService(intent);
                        }
                        else
                        {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                    else
                    {
                        Toast.makeText(this,
                                    getString(R.string.unable_to_set_live_stream,
                                            getRingtoneTypeName(ringtoneType)),
                                    Toast.LENGTH_LONG)
                                .show();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG)
                    .show();
        }
    }

    /**
     * Maps the three RingtoneManager types to their display names; callers pass only these three,
     * and any other value throws IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType)
    {
        int nameResId;
        switch (ringtoneType)
        {
            case RingtoneManager.TYPE_ALARM:
                nameResId = R.string.alarm_sound;
                break;

            case RingtoneManager.TYPE_RINGTONE:
                nameResId = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                nameResId = R.string.notification_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(nameResId);
    }

    /**
     * A missing TelephonyManager counts as having phone service; only PHONE_TYPE_NONE, a device
     * without a telephony radio, returns false.
     */
    private boolean hasPhoneService()
    {
        TelephonyManager telephonyManager =
                (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return (telephonyManager == null) ||
                (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Runs on a background thread and reconciles cache entries with the playlist. Pinned entries
     * whose file is gone are unpinned; unpinned DOWNLOADED entries are pinned if the file exists
     * and reset to NONE if not; QUEUED entries are downloaded again when downloads are allowed;
     * PLAYING or STREAMING entries that are not the current track become STOPPED; the current
     * track gets STREAMING, PLAYING or PAUSED from the service. Without a service only the file
     * checks run.
     */
    final class PlaylistCacheTask
        extends AsyncTask<Object, Object, Boolean>
    {
        /**
         * Assigned before execute; the background work reads the activity's fields through it.
         */
        Radio8518   activity;

        @Override
        protected Boolean doInBackground(final Object... params)
        {
            boolean changed = false;
            // The fields are copied into locals once, so onStop nulling cacheService during the
            // run does not affect this pass.
            AudioCacheService cacheService = activity.cacheService;
            Playlist playlist = activity.playlist;
            AudioService audioService = activity.audioService;
            if ((playlist != null) && (cacheService != null))
            {
                boolean downloadAllowed = NetworkState.isDownloadAllowed();
                if (audioService != null)
                {
                    boolean samePlaylist = playlist
                            .isSameAs(audioService.getPlaylist());
                    // When the service plays another list, AudioItem.empty() stands in for the
                    // current item, and the later samePlaylist check keeps every row from being
                    // marked current.
                    AudioItem currentItem = samePlaylist
                            ? audioService.getCurrentItem()
                            : AudioItem.empty();
                    int trackCount = playlist.size();
                    // The cancellation check at the top of each iteration lets the cancel in
                    // onStop end the loop early.
                    for (int i = 0; i < trackCount; i++)
                    {
                        // A cancelled task should exit quickly
                        if (isCancelled())
                        {
                            break;
                        }

                        AudioItem item = playlist.getItem(i);
                        if (item != null)
                        {
                            String url = item.uri;
                            boolean isCurrent = item.isSameTrack(currentItem);
                            if (cacheService.isTracked(url))
                            {
                                CacheItem cacheItem = cacheService.getCacheItem(url);
                                // The pinned flag is cleared when the cached file is gone.
                                if (cacheItem.pinned)
                                {
                                    boolean canPlayFile = (cacheService != null) &&
                                        (cacheItem.fileName != null) &&
                                        (cacheItem.fileName.length() > 0) &&
                                        ((new File(cacheService
                                        .getCachedPath(cacheItem.fileName)))
                                        .exists());
                                    if (!canPlayFile)
                                    {
                                        cacheService.setItemFlag(url, false);
                                        changed = true;
                                    }
                                }
                                else
                                {
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                    {
                                        boolean canPlayFile = (cacheService != null) &&
                                                (cacheItem.fileName != null) &&
                                                (cacheItem.fileName.length() > 0) &&
                                                ((new File(cacheService.getCachedPath(
                                                cacheItem.fileName))).exists());
                                        if (canPlayFile)
                                        {
                                            cacheService.setItemFlag(url, true);
                                        }
                                        else
                                        {
                                            cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                        }
                                        changed = true;
                                    }
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // A QUEUED entry is downloaded only when the network allows it and
                                // the item is a downloadable non-stream.
                                if (downloadAllowed &&
                                    (cacheState == CacheItem.CacheState.QUEUED))
                                {
                                    if (item.isDownloadable() &&
                                        !item.type.isLiveStream())
                                    {
                                        cacheService.downloadFile(item.uri);
                                    }
                                }
                                else if ((cacheState == CacheItem.CacheState.PLAYING) ||
                                         (cacheState == CacheItem.CacheState.STREAMING))
                                {
                                    if (!isCurrent || !samePlaylist)
                                    {
                                        cacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            // Status for the current track is written whether or not it has a
                            // cache entry.
                            if (isCurrent && samePlaylist)
                            {
                                if (audioService.isPlaying())
                                {
                                    if (audioService.isStreaming())
                                    {
                                        cacheService
                                                .setItemStatus(url, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    }
                                    else
                                    {
                                        cacheService
                                                .setItemStatus(url, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                }
                                else if (audioService.isPaused())
                                {
                                    cacheService.setItemStatus(url, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // With no service bound, only the file existence checks run, since no track
                    // can be current.
                    int trackCount = playlist.size();
                    for (int i = 0; i < trackCount; i++)
                    {
                        // A cancelled task should exit quickly
                        if (isCancelled())
                        {
                            break;
                        }

                        AudioItem item = playlist.getItem(i);
                        if (item != null)
                        {
                            String url = item.uri;
                            if (cacheService.isTracked(url))
                            {
                                CacheItem cacheItem = cacheService.getCacheItem(url);
                                if (cacheItem.pinned)
                                {
                                    boolean canPlayFile = (cacheService != null) &&
                                            (cacheItem.fileName != null) &&
                                            (cacheItem.fileName.length() > 0) &&
                                            ((new File(cacheService.getCachedPath(
                                            cacheItem.fileName))).exists());
                                    if (!canPlayFile)
                                    {
                                        cacheService.setItemFlag(url, false);
                                        changed = true;
                                    }
                                }
                                else
                                {
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                    {
                                        boolean canPlayFile = (cacheService != null) &&
                                                (cacheItem.fileName != null) &&
                                                (cacheItem.fileName.length() > 0) &&
                                                ((new File(cacheService.getCachedPath(
                                                cacheItem.fileName))).exists());
                                        if (canPlayFile)
                                        {
                                            cacheService.setItemFlag(url, true);
                                        }
                                        else
                                        {
                                            cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                        }
                                        changed = true;
                                    }
                                }
                            }
                        }

                    }
                }
            }
            return new Boolean(changed);
        }

        @Override
        protected void onCancelled()
        {
        }

        /**
         * Runs on the main thread; the list is redrawn only when the pass changed something and
         * was not cancelled.
         */
        @Override
        protected void onPostExecute(final Boolean changed)
        {
            if (!isCancelled())
            {
                if (changed && (activity.recyclerView != null))
                {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * Updates the controls from AudioService broadcasts, ignoring all of them while the service
     * plays a different playlist. STATE_CHANGED must carry a valid PlaybackState name, since
     * valueOf throws on anything else, including null.
     */
    public class AudioServiceReceiver
        extends BroadcastReceiver
    {

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (!isPlayingPlaylist())
            {
                // Ignore broadcast from a playlist other than this one
            }
            else if ("com.mivorio.dev130378.app172387.broadcast.STATE_CHANGED".equals(action))
            {
                String stateName = intent.getStringExtra("com.mivorio.dev130378.app172387.extra.STATE");

                AudioService.PlaybackState state = AudioService.PlaybackState
                        .valueOf(stateName);
                switch (state)
                {
                    // Preparing shows the new title, the pause button, a steady time display and
                    // zero progress before playback starts.
                    case Preparing:
                        if (audioService != null)
                        {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        if (blinkTimer != null)
                        {
                            if (currentTimeView != null)
                            {
                                blinkTimer.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }
                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;

                    // Stopped is the only place the seek bar is looked up. The title is blanked
                    // unless it is already the no_track placeholder, which stays.
                    case Stopped:
                        if (seekBar == null)
                        {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null)
                        {
                            if (currentTimeView != null)
                            {
                                blinkTimer.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }
                        if ((statusText != null) && !statusText.equals(getString(R.string.no_track)))
                        {
                            setTrackTitle("");
                        }
                        break;

                    // Paused shows the play button and starts blinking the time.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null)
                        {
                            blinkTimer.start();
                        }
                        break;

                    // Playing restarts the progress chain through refreshPlaybackUi and stops
                    // blinking.
                    case Playing:
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        if (blinkTimer != null)
                        {
                            if (currentTimeView != null)
                            {
                                blinkTimer.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }
                        break;

                    default:
                        break;
                }
                // Every state change redraws the rows, since their display can depend on playback
                // state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.mivorio.dev130378.app172387.broadcast.POSITION_CHANGED".equals(action))
            {
                // The position comes from the SEEK_POSITION extra, 0 when absent, and updates the
                // text and, when known, the seek bar.
                if (seekBar != null)
                {
                    int currentPlayPosition = intent.getIntExtra(
                            "com.mivorio.dev130378.app172387.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(currentPlayPosition);

                    String time = TimeFormatter.format(currentPlayPosition);
                    setTimeText(time);
                }
                else
                {
                    int currentPlayPosition = intent.getIntExtra(
                            "com.mivorio.dev130378.app172387.extra.SEEK_POSITION", 0);

                    String time = TimeFormatter.format(currentPlayPosition);
                    setTimeText(time);
                }
            }
            else if ("com.mivorio.dev130378.app172387.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                // Empty text becomes the no_track placeholder. Text arriving while the service is
                // stopped blanks the title unless the current title is already the placeholder,
                // matching the Stopped branch above.
                String text = intent.getStringExtra("com.mivorio.dev130378.app172387.extra.NOW_PLAYING_TEXT");
                if ((text == null) || (text.length() == 0))
                {
                    text = getString(R.string.no_track);
                }
                else if (audioService != null)
                {
                    if (audioService.getState() == AudioService.PlaybackState.Stopped)
                    {
                        if ((statusText != null) && !statusText.equals(getString(R.string.no_track)))
                        {
                            text = "";
                        }
                    }
                }
                setTrackTitle(text);
            }
            else if ("com.mivorio.dev130378.app172387.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            else if ("com.mivorio.dev130378.app172387.broadcast.ERROR".equals(action))
            {
                // Error messages replace the title; a null message leaves it unchanged.
                String text = intent.getStringExtra("com.mivorio.dev130378.app172387.extra.ERROR_MESSAGE");
                if (text != null)
                {
                    setTrackTitle(text);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver
        extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    public class SetRingtoneReceiver
        extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.mivorio.dev130378.app172387.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
            else if ("com.mivorio.dev130378.app172387.SetRingtoneService.ERROR".equals(action))
            {
            }
        }
    }

    /**
     * Handles Radio8518_PlaylistManager results. LOADED and EXPANDED adopt the manager's playlist
     * with the saved modes, sync it into the service and redraw; LOADED also saves it again and
     * refreshes the controls, while EXPANDED stops the refresh animation. NOT_LOADED triggers
     * expansion, and of the ERROR statuses only ERROR_EXPANDING has an effect, stopping the
     * animation.
     */
    public class PlaylistManagerReceiver
        extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.mivorio.dev130378.app172387.Radio8518.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Computed against the old playlist before it is replaced; it stays false without
                // a service, which also guards the service calls below.
                boolean samePlaylist = false;
                if (audioService != null)
                {
                    samePlaylist = (audioService.getPlaylist() == null) ||
                        audioService.getPlaylist().isSameAs(playlist);
                }
                // A loaded playlist always takes the saved repeat and shuffle modes, whatever
                // was stored with it.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(getAudioPreferences().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
                // Both modes come from the saved preferences, falling back as in getPlaylistMode.
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist currentPlaylist = Radio8518_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null)
                {
                    playlist = currentPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Syncing first lets the service keep its current track located in the new
                    // list.
                    syncServicePlaylist(playlist);

                    refreshList();
                    // Saving again writes the loaded list, now carrying the saved modes, back to
                    // the file.
                    savePlaylist();

                    if (samePlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    // After the swap, isPlayingPlaylist compares against the new list, so the
                    // controls and blinking follow it.
                    refreshPlaybackUi();

                    if ((audioService != null) &&
                        isPlayingPlaylist() &&
                        (audioService.getState() == AudioService.PlaybackState.Paused) &&
                        (blinkTimer != null))
                    {
                        blinkTimer.start();
                    }
                }
            }
            else if ("com.mivorio.dev130378.app172387.Radio8518.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action))
            {
                // Nothing usable on disk, so the playlist is rebuilt from resources.
                expandPlaylist();
            }
            else if ("com.mivorio.dev130378.app172387.Radio8518.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action))
            {
                boolean samePlaylist = false;
                if (audioService != null)
                {
                    samePlaylist = (audioService.getPlaylist() == null) ||
                            audioService.getPlaylist().isSameAs(playlist);
                }
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(getAudioPreferences().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist currentPlaylist = Radio8518_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null)
                {
                    playlist = currentPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // No save follows, because expandPlaylist already asked the manager to save
                    // after expanding.
                    syncServicePlaylist(playlist);

                    refreshList();

                    if (samePlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // The animation is stopped even when the manager returns no playlist.
                stopRefreshAnimation();
            }
            else if ("com.mivorio.dev130378.app172387.Radio8518.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action))
            {
            }
            else if ("com.mivorio.dev130378.app172387.Radio8518.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String statusName = intent.getStringExtra(
                        "com.mivorio.dev130378.app172387.PlaylistManager.extra.STATUS");
                if (statusName != null)
                {
                    // The STATUS extra must name a PlaylistStatus constant, since valueOf throws
                    // otherwise.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status)
                    {
                        case ERROR_SAVING:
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

    /**
     * The text is recorded even when the view is missing, so onSaveInstanceState and the Stopped
     * checks still see it; the view is looked up once and cached.
     */
    private void setTrackTitle(String statusText)
    {
        this.statusText = statusText;
        if (trackTitleView == null)
        {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null)
        {
            trackTitleView.setText(statusText);
        }
    }

    /**
     * Looks up the time view on first use and caches it for the blink and progress runnables.
     */
    private void setTimeText(String time)
    {
        if (currentTimeView == null)
        {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null)
        {
            currentTimeView.setText(time);
        }
    }
}
