/*
 * Runs a radio playlist screen: it builds or loads a playlist, shows it in a RecyclerView, and
 * drives playback through a bound AudioService, while a bound AudioCacheService tracks cached and
 * downloaded copies of tracks. onCreate either builds the playlist straight from resource arrays
 * or asks Radio6138_PlaylistManager to load a saved one, and the manager's answer comes back as a
 * local broadcast to PlaylistManagerReceiver. onStart binds both services and registers three
 * local receivers; onStop saves, unbinds and unregisters them. When the audio service connects,
 * the activity's playlist and the service's are reconciled before any auto-play index is played,
 * and later playback broadcasts update the title, time label, seek bar and play/pause buttons.
 * Track context menus lead to permission flows for ringtone, notification and alarm sounds, to
 * sharing, to cache downloads and to a track info dialog filled by background tasks.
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
 * Acts as its own click listener for the control buttons and as the list adapter's item-click and
 * context-menu listener, so onClick, onItemClick, onCreateItemContextMenu and
 * onContextItemSelected all receive events from views this activity sets up.
 */
public class Radio6138 extends MivorioActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Set from the binder in audioConnection and cleared only in onDestroy; binding is
     * asynchronous, so most code checks it for null before using it.
     */
    private AudioService audioService;
    /**
     * The playlist shown in the list. It can be replaced by the service's own object on connect,
     * or by the manager's loaded or expanded playlist, so code compares playlists with isSameAs
     * instead of by reference.
     */
    private Playlist playlist;
    private PendingLoader cacheStatus;

    private AudioCacheService audioCacheService;
    /**
     * Set to true in onStart as soon as bindService is called, before the connection arrives, and
     * again on connect; onStop uses it to decide whether to unbind the cache service.
     */
    private boolean cacheBound;

    private SeekBar seekBar;
    private TextView currentTimeView;

    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    private Toast toast = null;

    private int accentColor = 0xDFFFFFFF;
    private int toolbarColor;
    private int secondaryColor = 0xDFFFFFFF;

    /**
     * Turns true only in onServiceConnected and false on disconnect or in onStop.
     */
    private boolean serviceBound = false;
    /**
     * Marks a bindService call whose connection may not have arrived yet, so onStart does not bind
     * twice and onStop still unbinds a pending request.
     */
    private boolean bindRequested = false;
    private boolean canSetRingtone = true;
    private boolean canSetNotificationSound = true;
    private boolean canSetAlarmSound = true;
    private boolean canShare = true;
    private boolean showShareAction = true;

    private static boolean enabled = true;

    /**
     * True when Playlist.isExpandable reports that the resource arrays go through
     * Radio6138_PlaylistManager; it decides whether onStop saves the playlist and whether
     * onRestart reloads or re-expands it.
     */
    private boolean playlistExpandable;
    private boolean retainingInstance;
    /**
     * Records that the refresh spinner was requested before the options menu existed;
     * onCreateOptionsMenu starts it then. It is kept in the instance state so a recreation during
     * expansion keeps the spinner.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps its refresh item; onCreate sets it only for expandable
     * playlists.
     */
    private boolean needRefreshAction;

    /**
     * The refresh menu item whose action view is swapped for the progress layout while an
     * expansion runs; null before the menu is created or when the item is removed.
     */
    private MenuItem refreshItem;

    /**
     * Runtime permission request codes; setTrackMediaWithPermission passes the sound type itself
     * as the request code, so onRequestPermissionsResult can tell from the code alone whether to
     * set a ringtone, notification or alarm sound.
     */
    private static final int REQUEST_PERMISSION_RINGTONE = 1;
    private static final int REQUEST_PERMISSION_NOTIFICATION = 2;
    private static final int REQUEST_PERMISSION_ALARM = 3;
    /**
     * Request code for the system write-settings screen; onActivityResult resumes the pending
     * sound request when the screen returns with the grant present.
     */
    private static final int REQUEST_ADJUST_SYSTEM_SETTINGS = 50;

    /**
     * Dialog ids used with showDialog, removeDialog, onCreateDialog and onPrepareDialog.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * The sound request and track index waiting for a permission answer; -1 in both means nothing
     * is pending, and paths that finish or cancel a request reset both to -1.
     */
    private int pendingRequestType = -1;
    private int pendingTrackIndex = -1;

    private PlayerType sourceMode = PlayerType.STREAM;

    /**
     * Visibility the blink runnable applies on its next tick; it flips after each tick so the time
     * label alternates between shown and hidden.
     */
    private boolean blinkVisible = false;

    private static final String TRACK_INDEX_EXTRA_KEY = "com.mivorio.dev130378.app172387.extra.TRACK_INDEX";

    /**
     * Static, so every instance of this activity shares one checker for isParentReachable.
     */
    private static MivorioActivity.ParentChecker parentResolver = new MivorioActivity.ParentChecker();

    /**
     * Scroll offset of the track info dialog; onSaveInstanceState stores it, onCreate restores it,
     * onPrepareDialog scrolls back to it, and showTrackInfo resets it to 0 for each newly shown
     * dialog.
     */
    int trackInfoScrollY;
    private static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";

    /**
     * Data file the cache service switches to as soon as it connects.
     */
    private static final String CACHE_FILENAME = "audio_cache.dat";
    /**
     * Name under which Radio6138_PlaylistManager loads, saves and expands this playlist; the load,
     * save, expand and download-and-play load intents all carry it.
     */
    private static final String PLAYLIST_FILENAME = "Radio6138_playlist.json";
    /**
     * Assigned as the expander path both when the playlist is built from resources in onCreate and
     * when it is expanded through the manager.
     */
    private static final String PLAYLIST_CACHEKEY = "Radio6138/radio_playlist_172387_130378_6138";

    /**
     * Created with the activity on the main thread; task callbacks post dialog work through it so
     * views are touched only on that thread.
     */
    private final Handler uiHandler = new Handler();
    /**
     * The running cache reconciliation; created on each cache connection and cancelled in onStop.
     */
    private CacheSyncTask cacheTask;

    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The service comes out of the binder's reference; the code below still checks
            // audioService for null before using it.
            ServiceBinder serviceBinder = (ServiceBinder) service;
            audioService = (AudioService) serviceBinder.serviceReference.get();
            serviceBound = true;
            // Now that state and position can be read, the title, time and buttons are brought up
            // to date.
            refreshPlaybackUi();

            // A session paused on this same playlist restarts the blinking time label, which
            // onStop had stopped.
            if (audioService != null && isPlaylistPlaying() && audioService.getState() == AudioService.PlaybackState.Paused) {
                startTimeBlink();
            }

            // If the service already holds a non-empty playlist that isSameAs this one, the
            // activity adopts the service's object so both share one current index and state, and
            // the adapter is pointed at it. A null or empty service playlist is replaced by the
            // activity's. A different non-empty service playlist is left alone.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }

                // An index from the launching intent wins over a pending auto play; both are
                // cleared and the method returns, so neither fires again on a later connect.
                // Example: AUTO_PLAY_TRACK 2 plays track 2 once.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                    return;
                }

                // Otherwise a pending auto play starts from the first track.
                if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag drops; audioService keeps the old reference until onDestroy clears it.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder serviceBinder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) serviceBinder.serviceReference.get();
            cacheBound = true;
            // The cache service is pointed at its data file and asked to load, then CacheSyncTask
            // starts; the task reads the playlist and both services through its activity field,
            // which must be set before execute.
            audioCacheService.switchToFile(CACHE_FILENAME);
            audioCacheService.requestLoad("Radio6138_cache.dat");
            cacheTask = new CacheSyncTask();
            cacheTask.activity = Radio6138.this;
            cacheTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Dropping the flag keeps onStop from calling unbindService for a connection that has
            // already gone.
            cacheBound = false;
            cacheStatus = null;
        }
    };

    // Toggles the current time label while playback is paused.
    private Blinker blinkTimer = new Blinker(new Runnable() {
        @Override
        public final void run() {
            // Nothing happens until the label exists, and the visibility state only flips when it
            // does.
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
     * Polls the service position once a second and stops rescheduling itself when the service is
     * not playing; refreshPlaybackUi restarts it. It posts through the seek bar when one exists,
     * else through the time label.
     */
    private Runnable positionUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int currentPosition = audioService.getPosition();
                    // A position of -1 means the service has none; the label then reads 0:00
                    // instead of a formatted time.
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText(TimeFormatter.format(currentPosition));
                    } else {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(positionUpdater, 1000L);
                    }
                    return;
                }

                // Without a seek bar only the time label is updated.
                int currentPosition = audioService.getPosition();
                if (currentPosition != -1) {
                    setCurrentTimeText(TimeFormatter.format(currentPosition));
                } else {
                    setCurrentTimeText("0:00");
                }

                if (audioService.isPlaying()) {
                    currentTimeView.postDelayed(positionUpdater, 1000L);
                }
            }
        }
    };

    /**
     * Control buttons, looked up lazily by id the first time they are needed.
     */
    private ImageButton pauseButton;
    private ImageButton playButton;
    private ImageButton stopButton;

    /**
     * Colors the play, pause and stop icons and the title and time labels. A color of -1 means
     * derive one: the contrast color of the toolbar theme's primary color when the theme attribute
     * resolves, else the previous accentColor stays. onCreate passes -1; onToolbarSwatchReady
     * passes the swatch color.
     */
    private void applyThemeColors(int color) {
        if (color == -1) {
            int toolbarThemeResId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (toolbarThemeResId != 0) {
                color = ThemeUtils.getContrastColor(ThemeUtils.getPrimaryColor(this, toolbarThemeResId));
                accentColor = color;
            }
        } else {
            accentColor = color;
        }

        // secondaryColor starts as the accent and is replaced by the theme's secondary color
        // whenever the toolbar theme resolves.
        secondaryColor = accentColor;

        int toolbarThemeResId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (toolbarThemeResId != 0) {
            secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getPrimaryColor(this, toolbarThemeResId), accentColor);
        }

        ImageView controlIcon = (ImageView) findViewById(R.id.play);
        if (controlIcon != null) {
            controlIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        controlIcon = (ImageView) findViewById(R.id.pause);
        if (controlIcon != null) {
            controlIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackNameView = (TextView) findViewById(R.id.track_title);
        if (trackNameView != null) {
            trackNameView.setTextColor(accentColor);
        }

        TextView timeTextView = (TextView) findViewById(R.id.time_current);
        if (timeTextView != null) {
            timeTextView.setTextColor(accentColor);
        }

        controlIcon = (ImageView) findViewById(R.id.stop);
        if (controlIcon != null) {
            controlIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Before Android M apps needed no runtime grant to write system settings, so the result is
     * true; from M on Settings.System.canWrite decides.
     */
    private boolean canWriteSettings() {
        boolean result = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }

        return result;
    }

    /**
     * The item whose info is being fetched. It survives recreation through the instance state, and
     * when present it makes onCreate reload the playlist with a max age of 0.
     */
    AudioItem pendingTrackItem;
    /**
     * The running info fetch, cancelled from the progress dialog's cancel listener and from
     * onDestroy.
     */
    TrackInfoTask trackInfoTask;

    private View trackInfoView;
    /**
     * Strings shown by the info dialog; setTrackInfo fills them and onSaveInstanceState keeps them
     * so the dialog can be rebuilt after recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Filled from AppColors in onCreate when still -1; used to name the app in share text when
     * there is no now-playing text.
     */
    int appBrandId = -1;

    /**
     * Instance state keys; each one is put in onSaveInstanceState and read back under the same key
     * in onCreate.
     */
    private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String LAST_HTML = "LastBad7Html";
    private static final String GETTING_TRACK_INFO = "GettingTrackInfo";

    private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
    private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String STATUS_TEXT = "StatusText";
    private static final String PLAYLIST_EXPANDABLE = "PlaylistIsExpandable";
    /**
     * An intent extra, not a bundle key: the index of a track to start once the service is bound.
     */
    private static final String AUTO_PLAY_TRACK = "AutoPlayTrack";

    /**
     * Index read from the launching intent, -1 when absent; the connect handler or
     * refreshPlaylistAdapter clears it once handled.
     */
    private int autoPlayTrack = -1;
    private boolean autoPlayPending;
    private String statusText;
    private int lastRotation = -1;

    /**
     * True while the info dialog is open; cleared by the dialog's OK and cancel, and a saved true
     * makes onCreate reload the playlist with max age 0.
     */
    boolean showingTrackInfo;
    /**
     * Compared by isNewHtml with a live stream's uri; volatile makes a write from any thread
     * visible to the reader.
     */
    volatile String lastHtml;

    /**
     * True when the device reports a phone type, or when no TelephonyManager is available. A
     * device reporting PHONE_TYPE_NONE counts as non-phone, which hides the ringtone menu entry
     * and makes setTrackAsSound refuse ringtones.
     */
    private boolean isPhoneDevice() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return (telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * True only for a non-null value that differs from lastHtml; null always gives false. Example:
     * with lastHtml null, any non-null uri counts as new.
     */
    private boolean isNewHtml(String html) {
        boolean result = false;

        if (html != null) {
            if (!html.equals(lastHtml)) {
                result = true;
            }
        }

        return result;
    }

    /**
     * Stores type and index first because the permission answer arrives later in
     * onRequestPermissionsResult, which reads pendingTrackIndex. If storage permission is held,
     * the sound is set at once and the pending values are cleared. If a rationale is due, a dialog
     * explains first and only OK moves on to the system request.
     */
    private void setTrackMediaWithPermission(int requestType, final int trackIndex) {
        pendingRequestType = requestType;
        pendingTrackIndex = trackIndex;

        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                final DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        switch (i) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The request code is the pending type, so the result handler maps
                                // it back to ringtone, notification or alarm.
                                ActivityCompat.requestPermissions(Radio6138.this, new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRequestType);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // Cancel leaves no request pending, so a later permission result
                                // has no track to act on.
                                pendingRequestType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };

                final DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        pendingRequestType = -1;
                        pendingTrackIndex = -1;
                    }
                };

                showPermissionDialog(getString(R.string.file_save_permission_request), listener, cancelListener);

            } else {
                // No rationale needed: the system request goes out directly with requestType as
                // its code.
                ActivityCompat.requestPermissions(this, new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestType);
            }

        } else {
            // A type other than the three codes sets nothing but still clears the pending state.
            switch (requestType) {
                case REQUEST_PERMISSION_RINGTONE:
                    setTrackAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case REQUEST_PERMISSION_NOTIFICATION:
                    setTrackAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case REQUEST_PERMISSION_ALARM:
                    setTrackAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestType = -1;
            pendingTrackIndex = -1;
        }
    }

    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener buttonListener,
                                      DialogInterface.OnCancelListener cancelListener) {

        // Both buttons share one listener, which tells them apart by the which argument; a back
        // press or outside tap goes to the separate cancel listener.
        new android.support.v7.app.AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, buttonListener)
            .setNegativeButton(android.R.string.cancel, buttonListener)
            .setOnCancelListener(cancelListener)
            .create().show();
    }

    /**
     * Starts Radio6138_PlaylistManager with a LOAD action for this playlist file and the given
     * maximum age in milliseconds. The result comes back as a PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED broadcast to PlaylistManagerReceiver. onCreate passes 0 when track info
     * state must be refreshed; onRestart passes 86400000, which is 24 hours.
     */
    private void loadPlaylist(long maxAge) {
        Intent playlistIntent = new Intent("com.mivorio.dev130378.app172387.Radio6138.PlaylistManager.action.LOAD", null, this, Radio6138_PlaylistManager.class);
        playlistIntent.putExtra("com.mivorio.dev130378.app172387.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        playlistIntent.putExtra("com.mivorio.dev130378.app172387.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(playlistIntent);
    }

    /**
     * Builds the title followed by the album, artist and year that are present in parentheses,
     * adds the uri for remote items, then formats the result with the listening_to string.
     * Example: title A, no album, artist B, year 1999 gives "A (B, 1999)". With no title the text
     * is the uri alone, and a null item is formatted as an empty string.
     */
    private String getNowPlayingText(AudioItem item) {
        String nowPlaying = "";

        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;

                boolean fHaveAlbum = (album != null && album.length() > 0);
                boolean fHaveArtist = (artist != null && artist.length() > 0);
                boolean fHaveYear = (year != null && year.length() > 0);

                // The comma list starts with whichever of album, artist or year comes first, so no
                // leading comma appears.
                if (fHaveAlbum || fHaveArtist || fHaveYear) {
                    nowPlaying = title + " (";
                    if (fHaveAlbum) {
                        nowPlaying += album;
                        if (fHaveArtist) {
                            nowPlaying += ", " + artist;
                        }
                        if (fHaveYear) {
                            nowPlaying += ", " + year;
                        }
                    } else if (fHaveArtist) {
                        nowPlaying += artist;
                        if (fHaveYear)
                            nowPlaying += ", " + year;
                    } else if (fHaveYear) {
                        nowPlaying += year;
                    }

                    nowPlaying += ")";
                } else {
                    nowPlaying = title;
                }

                // Remote items also show their address, after a space when text precedes it.
                if (item.isRemote()) {
                    if (nowPlaying.length() > 0) {
                        nowPlaying += " ";
                    }
                    nowPlaying += item.uri;
                }
            } else {
                String filePath = item.uri;
                if (filePath != null && filePath.length() > 0) {
                    nowPlaying = item.uri;
                }
            }
        }

        nowPlaying = getString(R.string.listening_to, nowPlaying);
        return nowPlaying;
    }

    /**
     * True only when the service exists and holds a playlist that isSameAs this activity's;
     * AudioServiceReceiver ignores every broadcast while this is false.
     */
    private boolean isPlaylistPlaying() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Stores the first fully visible row (0 when no row is fully visible) and, when a playlist
     * exists, its playback state name and current index in this activity's private preferences;
     * refreshPlaylistAdapter reads listIndex back to restore the scroll.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int firstItem = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstItem == RecyclerView.NO_POSITION) {
                firstItem = 0;
            }

            SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
            if (settings != null) {
                SharedPreferences.Editor editor = settings.edit();

                if (editor != null) {
                    editor.putInt("listIndex", firstItem);

                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    // commit writes synchronously, so the values are stored before onPause and the
                    // refresh action continue.
                    editor.commit();
                }
            }
        }
    }

    /**
     * Keeps the text in statusText even when the view is missing, so the Stopped handling, the
     * text-changed handling and onSaveInstanceState see the last title.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Cached title view; onStop and playTrack reset it to null so it is looked up again, and
     * refreshPlaybackUi sets the title from the service only while it is null.
     */
    private TextView trackTitleView;

    private void setCurrentTimeText(String formatted) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(formatted);
        }
    }

    /**
     * Shows pause instead of play only when playing is true and the service plays this activity's
     * playlist. Example: the service playing another playlist leaves play visible even though
     * playing is true.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause = playing && isPlaylistPlaying();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void startTimeBlink() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    private void stopTimeBlink() {
        // Does nothing until the label has been found; when it runs, the label is made visible
        // because the blink may have stopped on a hidden tick.
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Puts the seek bar at 0 and the time at 0:00, looking the bar up first if needed.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }

        if (seekBar != null) {
            seekBar.setProgress(0);
        }

        setCurrentTimeText("0:00");
    }

    /**
     * Does nothing unless the service plays this playlist. When the service is active, the time
     * shows its position (0:00 for -1) and, while playing, positionUpdater is restarted; an
     * inactive service shows 0:00. The buttons follow isPlaying in both cases.
     */
    private void refreshPlaybackUi() {
        if (audioService != null && isPlaylistPlaying()) {
            if (audioService.isActive()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                int currentPosition = audioService.getPosition();
                setCurrentTimeText(currentPosition != -1 ? TimeFormatter.format(currentPosition) : "0:00");

                if (audioService.isPlaying() && currentTimeView != null) {
                    // Removing any queued copy first keeps repeated calls from running parallel
                    // one-second chains.
                    currentTimeView.removeCallbacks(positionUpdater);
                    currentTimeView.postDelayed(positionUpdater, 1000L);
                }
            } else {
                setCurrentTimeText("0:00");
            }

            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Runs off the main thread to bring the cache entry of each playlist track in line with the
     * files on disk and with what the audio service is doing, returning whether anything changed.
     * onPostExecute then redraws the list. Cancellation ends the loops early.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio6138 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = activity.playlist;
            AudioCacheService cacheService = activity.audioCacheService;
            AudioService audioService = activity.audioService;
            boolean needsRefresh = false;

            if (currentPlaylist != null && cacheService != null) {
                // Queued downloads start only when NetworkState allows downloads.
                boolean queueEnabled = NetworkState.isDownloadAllowed();

                if (audioService != null) {
                    boolean fSamePlaylist = currentPlaylist.isSameAs(audioService.getPlaylist());
                    // The service's current item is used only when it plays this playlist;
                    // otherwise each track is compared with AudioItem.empty().
                    AudioItem currentItem = fSamePlaylist ? audioService.getCurrentItem() : AudioItem.empty();

                    int trackCount = currentPlaylist.size();
                    for (int trackIndex = 0; trackIndex < trackCount && !isCancelled(); trackIndex++) {
                        AudioItem item = currentPlaylist.getItem(trackIndex);

                        if (item == null) {
                            continue;
                        }

                        String itemUri = item.uri;
                        boolean isCurrentItem = item.isSameTrack(currentItem);

                        if (cacheService.isTracked(itemUri)) {
                            CacheItem cacheItem = cacheService.getCacheItem(itemUri);
                            // A pinned entry loses its pin when its cached file has gone. A
                            // downloaded entry that is not pinned gets pinned when its file
                            // exists; otherwise it drops back to NONE.
                            if (cacheItem.pinned) {
                                if (!activity.isCachedFileAvailable(cacheService, cacheItem.fileName)) {
                                    cacheService.setItemFlag(itemUri, false);
                                    needsRefresh = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (activity.isCachedFileAvailable(cacheService, cacheItem.fileName)) {
                                    cacheService.setItemFlag(itemUri, true);
                                } else {
                                    cacheService.setItemStatus(itemUri, CacheItem.CacheState.NONE);
                                }
                                needsRefresh = true;
                            }

                            CacheItem.CacheState status = cacheItem.state;
                            // A queued entry starts downloading when downloads are allowed, the
                            // item is downloadable and it is not a live stream.
                            if (queueEnabled && status == CacheItem.CacheState.QUEUED) {
                                if (item.isDownloadable() && !item.type.isLiveStream()) {
                                    cacheService.downloadFile(item.uri);
                                }
                            }
                            else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING) && (!fSamePlaylist || !isCurrentItem)) {
                                // An entry still marked PLAYING or STREAMING for a track the
                                // service is no longer on, or for another playlist, is reset to
                                // STOPPED.
                                cacheService.setItemStatus(itemUri, CacheItem.CacheState.STOPPED);
                                needsRefresh = true;
                            }
                        }

                        // The service's current track gets its live state: STREAMING or PLAYING
                        // while playing, PAUSED while paused; in any other state the track is
                        // skipped without requesting a redraw.
                        if (fSamePlaylist && isCurrentItem) {
                            if (audioService.isPlaying()) {
                                if (audioService.isStreaming()) {
                                    cacheService.setItemStatus(itemUri, CacheItem.CacheState.STREAMING);
                                } else {
                                    cacheService.setItemStatus(itemUri, CacheItem.CacheState.PLAYING);
                                }
                            }
                            else {
                                if (!audioService.isPaused()) {
                                    continue;
                                }
                                cacheService.setItemStatus(itemUri, CacheItem.CacheState.PAUSED);
                            }
                            needsRefresh = true;
                        }
                    }
                } else {
                    // Without the audio service only the pinned and downloaded checks run; play
                    // states are left as they are.
                    int trackCount = currentPlaylist.size();
                    for (int trackIndex = 0; trackIndex < trackCount && !isCancelled(); trackIndex++) {
                        AudioItem item = currentPlaylist.getItem(trackIndex);

                        if (item == null) {
                            continue;
                        }

                        String itemUri = item.uri;
                        if (cacheService.isTracked(itemUri)) {
                            CacheItem cacheItem = cacheService.getCacheItem(itemUri);
                            if (cacheItem.pinned) {
                                if (activity.isCachedFileAvailable(cacheService, cacheItem.fileName)) {
                                    continue;
                                }
                                cacheService.setItemFlag(itemUri, false);
                            }
                            else {
                                if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                    continue;
                                }
                                if (activity.isCachedFileAvailable(cacheService, cacheItem.fileName)) {
                                    cacheService.setItemFlag(itemUri, true);
                                }
                                else {
                                    cacheService.setItemStatus(itemUri, CacheItem.CacheState.NONE);
                                }
                            }
                            // Reached only when a flag or status was changed for a tracked entry.
                            needsRefresh = true;
                        }
                    }
                }
            }

            // Boxed because the untyped AsyncTask hands its result to onPostExecute as an Object.
            return new Boolean(needsRefresh);
        }

        @Override
        protected final void onCancelled() {}

        @Override
        protected final void onPostExecute(Object result) {
            Boolean needsRefresh = (Boolean) result;

            // A cancelled task, such as one cancelled in onStop, gets onCancelled instead, so only
            // a finished task with changes redraws the list.
            if (!isCancelled() && needsRefresh && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        sourceMode = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            // The bind intent carries a START action and the player type extra, and
            // BIND_AUTO_CREATE creates the service if it is not running.
            Intent intent = new Intent("com.mivorio.dev130378.app172387.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev130378.app172387.extra.PLAYER_TYPE", 3);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
            // Marked bound right away, so a second onStart before the connection does not bind
            // again and onStop unbinds even when the connection never arrived.
            cacheBound = true;
        }

        IntentFilter intentFilter;

        // Registration goes through the broadcastManager from onCreate, so onCreate must have run
        // before onStart.
        if (audioReceiver == null) {
            intentFilter = new IntentFilter("com.mivorio.dev130378.app172387.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev130378.app172387.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev130378.app172387.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev130378.app172387.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev130378.app172387.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, intentFilter);
            }
        }

        if (ringtoneReceiver == null) {
            intentFilter = new IntentFilter("com.mivorio.dev130378.app172387.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev130378.app172387.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }

        // The manager's load, save, expand and error replies all come to PlaylistManagerReceiver
        // through this filter.
        if (playlistReceiver == null) {
            intentFilter = new IntentFilter("com.mivorio.dev130378.app172387.Radio6138.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev130378.app172387.Radio6138.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev130378.app172387.Radio6138.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev130378.app172387.Radio6138.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev130378.app172387.Radio6138.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }

        refreshPlaybackUi();
    }

    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable && !Radio6138_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        if (cacheTask != null) {
            // cancel(true) also ends the loops through isCancelled.
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // bindRequested covers a bind whose connection has not arrived; unbinding releases that
        // request too.
        if (serviceBound || bindRequested) {
            unbindService(audioConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
            audioCacheService = null;
        }

        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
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
            currentTimeView.removeCallbacks(positionUpdater);
        }
        if (blinkTimer != null) {
            blinkTimer.stop();
            // Made visible so a blink stopped mid-cycle does not leave the time hidden.
            if (currentTimeView != null) {
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }

        // Views are found again by id after the next start.
        trackTitleView = null;
        seekBar = null;
        stopRefreshSpinner();
    }

    /**
     * Default repeat mode whenever REPEAT_MODE has not been stored.
     */
    private static Playlist.RepeatMode getPlaylistRepeat() {
        return Playlist.RepeatMode.OFF;
    }

    /**
     * Applies the shuffle mode to both the activity's and the service's playlist objects, which
     * may differ, stores it as PLAYLIST_MODE so getPlaylistMode and later playlists pick it up,
     * and shows the message when one is given; menu items pass null for no toast.
     */
    private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }

        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
        }

        SharedPreferences settings = getAudioPreferences();
        if (settings != null) {
            SharedPreferences.Editor editor;

            editor = settings.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Sends the repeat mode to the service and the activity's playlist, stores it as REPEAT_MODE
     * for later playlists and for the repeat button's cycle, and shows the message when one is
     * given.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatType, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatType);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatType;
        }

        SharedPreferences settings = getAudioPreferences();
        if (settings != null) {
            SharedPreferences.Editor editor;

            editor = settings.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatType.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Named preferences file holding REPEAT_MODE and PLAYLIST_MODE, separate from the
     * getPreferences file that keeps the list position and playback state.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("com.mivorio.dev130378.app172387.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Clears the fetch state, then posts the dialog work to uiHandler so it runs on the main
     * thread whichever thread calls: the progress dialog is removed, the strings are filled, the
     * scroll resets to the top and the info dialog is shown.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo shoutcastInfo) {
        trackInfoTask = null;
        pendingTrackItem = null;

        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    setTrackInfo(item, shoutcastInfo);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                }
            });
        }
    }

    /**
     * With stream metadata the title gets the song title after a blank line, and the Shoutcast
     * block lists online status, listeners, peak, maximum and bitrate, one per line. Without it,
     * null or the empty instance, only the title is set and the block is empty. Artist, album and
     * year are always cleared, so onPrepareDialog hides their rows.
     */
    private void setTrackInfo(AudioItem item, ShoutcastInfo shoutcastInfo) {
        String shoutcastText;

        // The empty instance is compared by reference.
        if (shoutcastInfo != null && shoutcastInfo != ShoutcastInfo.empty()) {
            String newline = System.getProperty("line.separator");

            String metadataTitle = shoutcastInfo.getSongTitle();
            if (metadataTitle.length() > 0) {
                trackInfoTitle = item.title + newline + newline + shoutcastInfo.getSongTitle();
            } else {
                trackInfoTitle = item.title;
            }

            String serverStatus;
            // online is an int; any non-zero value counts as online.
            if (shoutcastInfo.online != 0) {
                serverStatus = getString(R.string.metadata_status_online);
            } else {
                serverStatus = getString(R.string.metadata_status_offline);
            }

            shoutcastText = serverStatus + newline
                    + getString(R.string.metadata_current_listeners, shoutcastInfo.currentListeners, shoutcastInfo.uniqueListeners) + newline
                    + getString(R.string.metadata_peak_listeners, shoutcastInfo.peakListeners) + newline
                    + getString(R.string.metadata_max_listeners, shoutcastInfo.maxListeners) + newline
                    + getString(R.string.metadata_bitrate, shoutcastInfo.bitrate);
        } else {
            trackInfoTitle = item.title;
            shoutcastText = "";
        }

        trackInfoShoutcast = shoutcastText;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * True only when the service and a non-empty file name exist and the path the service gives
     * for that name is an existing file.
     */
    private boolean isCachedFileAvailable(AudioCacheService cacheService, String fileName) {
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getCachedPath(fileName)).exists();
    }

    /**
     * Saves the request, then on OK opens the system screen that lets this package modify system
     * settings. onActivityResult continues with setTrackMediaWithPermission when the grant is
     * present; Cancel or back clears the pending request.
     */
    private void requestWriteSettingsPermission(int requestType, final int trackIndex) {
        pendingRequestType = requestType;
        pendingTrackIndex = trackIndex;

        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                switch (i) {
                    case DialogInterface.BUTTON_POSITIVE:
                        {
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            // A package uri opens the settings page for this app directly instead
                            // of the full list.
                            intent.setData(Uri.parse("package:com.mivorio.dev130378.app172387"));
                            startActivityForResult(intent, REQUEST_ADJUST_SYSTEM_SETTINGS);
                        }

                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestType = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        };

        final DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                pendingRequestType = -1;
                pendingTrackIndex = -1;
            }
        };

        showPermissionDialog(getString(R.string.write_settings_permission_request), listener, cancelListener);
    }

    // Keeps the current track of the service when it plays an older copy of the given playlist.
    private void syncWithServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.ensureInitialized();
                // When the service playlist already matches the activity's, no index is remapped.
                // Otherwise the index is carried over only when the service plays a version of the
                // new playlist; any other playlist returns without handing the new one to the
                // service.
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }

                    // The service's index is kept only when its item is the one actually playing;
                    // otherwise the playing item is looked up in the new playlist, first as an
                    // item and then by uri. Example: the playing track moved from index 3 to 5, so
                    // indexOf gives 5.
                    int sourceIndex = servicePlaylist.getCurrentIndex();
                    if (sourceIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(sourceIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            sourceIndex = newPlaylist.indexOf(currentItem);
                            if (sourceIndex == -1) {
                                sourceIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            sourceIndex = -1;
                        }
                    }

                    // An index that was not found, -1, leaves the new playlist's current index as
                    // it was.
                    if (newPlaylist.isValidIndex(sourceIndex)) {
                        newPlaylist.setCurrentIndex(sourceIndex);
                    }
                }

                // Whenever the service has a playlist, the new one takes over its playback state.
                newPlaylist.playbackState = audioService.getState();
            }

            // Reached when the service had no playlist or plays this one, and the service then
            // holds the new object.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Handles the playlist manager's replies. LOADED and EXPANDED adopt the manager's current
     * playlist with the stored repeat and shuffle modes, reconcile it with the service and rebind
     * the adapter; LOADED also saves it and refreshes the playback UI. NOT_LOADED starts an
     * expansion from the resource arrays.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.mivorio.dev130378.app172387.Radio6138.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist is replaced, so it tells whether the service had no
                // playlist or the old one; only then is the service switched to the new object
                // below.
                boolean fSamePlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

                // The stored repeat mode, with OFF from getPlaylistRepeat when nothing is stored.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(getAudioPreferences().getString("REPEAT_MODE", getPlaylistRepeat().name()));
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                Playlist loadedPlaylist = Radio6138_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncWithServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    // Saving right after loading writes the playlist back with the adopted modes.
                    savePlaylist();

                    if (fSamePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    refreshPlaybackUi();
                    // A session paused on the new playlist restarts the blinking time label.
                    if (audioService != null && isPlaylistPlaying() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startTimeBlink();
                    }
                }
                return;
            }

            if ("com.mivorio.dev130378.app172387.Radio6138.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved playlist, so one is expanded; its EXPANDED reply is handled in
                // the branch below.
                expandPlaylist();
                return;
            }

            if ("com.mivorio.dev130378.app172387.Radio6138.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean fSamePlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(getAudioPreferences().getString("REPEAT_MODE", getPlaylistRepeat().name()));
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                Playlist expandedPlaylist = Radio6138_PlaylistManager.getCurrentPlaylist();

                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncWithServicePlaylist(playlist);
                    refreshPlaylistAdapter();

                    if (fSamePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                // The spinner stops whether or not a playlist came back.
                stopRefreshSpinner();
                return;
            }

            if (!"com.mivorio.dev130378.app172387.Radio6138.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev130378.app172387.Radio6138.PlaylistManager.broadcast.ERROR".equals(action)) {
                // An ERROR broadcast names a PlaylistStatus in its STATUS extra; an expansion
                // error stops the spinner.
                String statusValue = intent.getStringExtra("com.mivorio.dev130378.app172387.PlaylistManager.extra.STATUS");
                if (statusValue != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusValue);

                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;

                        case ERROR_EXPANDING:
                            stopRefreshSpinner();
                            return;

                        default:
                            return;
                    }
                }
            }
        }
    }

    /**
     * The playlist reaches the manager through its static holder rather than the intent, and is
     * placed there before the SAVE service is started.
     */
    private void savePlaylist() {
        Intent playlistIntent = new Intent("com.mivorio.dev130378.app172387.Radio6138.PlaylistManager.action.SAVE", null, this, Radio6138_PlaylistManager.class);
        playlistIntent.putExtra("com.mivorio.dev130378.app172387.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);

        Radio6138_PlaylistManager.setCurrentPlaylist(playlist);
        startService(playlistIntent);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio6138_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Parent activity class names come from a string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        // Reachability is decided by the shared static ParentChecker with the "material" key.
        return parentResolver.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    private static String getEventName() {
        // Lowercases the type name and appends _event, giving "radio_event".
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Reuses one Toast so a quick series of messages replaces the text instead of queuing toasts;
     * null or empty messages show nothing.
     */
    private void showToast(String message) {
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
     * Checks in order that external storage is mounted, a playlist exists, the index is valid, the
     * item is not a live stream, and a ringtone is set only on a phone device; any failure shows a
     * long toast and stops. Otherwise SetRingtoneService gets the item, the playlist folder and
     * the type.
     */
    private void setTrackAsSound(int trackIndex, final int ringtoneType) {
        String state = Environment.getExternalStorageState();

        if (!Environment.MEDIA_MOUNTED.equals(state)) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getMediaTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        // An out-of-range index, including the -1 left by a cleared request, gives no item.
        AudioItem selectedItem = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;

        if (selectedItem == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }

        if (selectedItem.type.isLiveStream()) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getMediaTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }

        if (!isPhoneDevice() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }

        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("com.mivorio.dev130378.app172387.SetRingtoneService.AUDIO_ITEM", selectedItem);
        intent.putExtra("com.mivorio.dev130378.app172387.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("com.mivorio.dev130378.app172387.SetRingtoneService.RINGTONE_TYPE", ringtoneType);

        startService(intent);
    }

    /**
     * Maps a RingtoneManager type to its display name; any other type throws
     * IllegalArgumentException, and the callers here pass only the three handled types.
     */
    private String getMediaTypeName(int mediaType) {
        int resourceId;

        switch (mediaType) {
            case RingtoneManager.TYPE_RINGTONE:
                resourceId = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                resourceId = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                resourceId = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + mediaType);
        }

        return getString(resourceId);
    }

    /**
     * Registered in onStart for the ringtone service's RINGTONE_SET and ERROR broadcasts.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if (!"com.mivorio.dev130378.app172387.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Applies audio service broadcasts to the controls, but only while the service plays this
     * activity's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if (!isPlaylistPlaying()) {
                return;
            }

            if ("com.mivorio.dev130378.app172387.broadcast.STATE_CHANGED".equals(action)) {
                String playbackStateName = intent.getStringExtra("com.mivorio.dev130378.app172387.extra.STATE");

                switch (AudioService.PlaybackState.valueOf(playbackStateName)) {
                    // A new track is starting: its text is shown, pause appears, blinking ends and
                    // the seek bar and time go to zero.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);
                        stopTimeBlink();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");
                        break;

                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        stopTimeBlink();

                        // The title is cleared on stop unless it already shows the no_track text.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    case Playing:
                        // refreshPlaybackUi also restarts the one-second position poll.
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        break;

                    case Paused:
                        // The blinking time label marks paused playback.
                        updatePlayPauseButtons(false);
                        startTimeBlink();
                        break;

                    default:
                        break;
                }

                // Each state change redraws the rows so they can show the new state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev130378.app172387.broadcast.POSITION_CHANGED".equals(action)) {
                int newPosition;

                // The position defaults to 0 when the extra is missing.
                if (seekBar != null) {
                    newPosition = intent.getIntExtra("com.mivorio.dev130378.app172387.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(newPosition);
                    setCurrentTimeText(TimeFormatter.format(newPosition));
                } else {
                    newPosition = intent.getIntExtra("com.mivorio.dev130378.app172387.extra.SEEK_POSITION", 0);
                    setCurrentTimeText(TimeFormatter.format(newPosition));
                }
            } else if ("com.mivorio.dev130378.app172387.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.mivorio.dev130378.app172387.extra.NOW_PLAYING_TEXT");

                // Empty text shows no_track. While stopped, non-empty text is blanked unless the
                // title currently reads no_track.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                }

                setTrackTitle(nowPlayingText);
            } else if (!"com.mivorio.dev130378.app172387.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.dev130378.app172387.broadcast.ERROR".equals(action)) {
                // The error message replaces the title; a missing message leaves the title as it
                // is.
                String errorText = intent.getStringExtra("com.mivorio.dev130378.app172387.extra.ERROR_MESSAGE");

                if (errorText != null) {
                    setTrackTitle(errorText);
                }
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must be set here because onStart registers all receivers through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio6138_activity_title);

        ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
        if (musicControls != null) {
            musicControls.setLayoutResource(R.layout.radio_controls);
            // The inflated controls keep the id given in their own layout.
            musicControls.setInflatedId(View.NO_ID);
            if (musicControls.inflate() == null) {
                musicControls.setVisibility(View.GONE);
            }
        }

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

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Fixed size lets the list skip relayout of the RecyclerView itself when rows change.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appBrandId == -1) {
            appBrandId = AppColors.getDefaultColor(this);
        }

        boolean invalidateTrackInfo = false;

        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
            lastHtml = savedInstanceState.getString(LAST_HTML);

            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable(GETTING_TRACK_INFO);
            // A fetch interrupted by recreation makes the playlist reload with max age 0 below.
            invalidateTrackInfo = pendingTrackItem != null;

            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y, 0);

            statusText = savedInstanceState.getString(STATUS_TEXT);
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean(START_PROGRESS_WHEN_ACTION_READY);
            needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_EXPANDABLE);
        }

        Intent intent = getIntent();
        if (intent != null) {
            // -1 when the launching intent names no track to auto play.
            autoPlayTrack = intent.getIntExtra(AUTO_PLAY_TRACK, -1);
        }

        autoPlayPending = false;

        if (!Radio6138_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio6138_track_types, R.array.Radio6138_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;

                // Open or pending track info forces a fresh load (0); otherwise a saved copy up to
                // 86400000 ms, 24 hours, old is accepted.
                long maxAge = (showingTrackInfo || invalidateTrackInfo) ? 0L : 86400000L;
                loadPlaylist(maxAge);
            } else {
                Playlist.PlaylistExpander expander;

                expander = new Playlist.PlaylistExpander(this);
                expander.path = PLAYLIST_CACHEKEY;
                // The expander is filled from the files, titles, descriptions and types arrays.
                expander = expander.fromResources(this, R.array.Radio6138_track_files, R.array.Radio6138_track_titles, R.array.Radio6138_track_descriptions, R.array.Radio6138_track_types);

                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getPlaylistMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                // The class name becomes the playlist id, which the download-and-play intent later
                // sends as PLAYLIST_ID.
                expander.id = getClass().getName();

                playlist = expander.build();

                refreshPlaylistAdapter();
            }
        } else {
            // Without saved state the flags are recomputed; with saved state the restored values
            // stand.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Radio6138_track_types, R.array.Radio6138_track_files);
            }

            // An expansion still running when the activity is recreated gets its spinner back.
            if (Radio6138_PlaylistManager.isExpanding(this)) {
                startRefreshSpinner();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is shown.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdLoader.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        applyThemeColors(-1);
    }

    /**
     * Removing the action view restores the plain refresh icon, and clearing
     * startProgressWhenReady keeps a later menu creation from restarting the spinner.
     */
    private void stopRefreshSpinner() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, null);
        }

        startProgressWhenReady = false;
    }

    // Without a menu item yet, the spinner is started once the options menu is created.
    private void startRefreshSpinner() {
        boolean startLater;

        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
            startLater = false;
        } else {
            startLater = true;
        }

        startProgressWhenReady = startLater;
    }

    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int swatchColor) {
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;

            LinearLayout controlsBar = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsBar != null) {
                controlsBar.setBackgroundColor(this.toolbarColor);
            }
        }

        applyThemeColors(swatchColor);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingTrackItem != null) {
            outState.putParcelable(GETTING_TRACK_INFO, pendingTrackItem);
        }

        outState.putString(LAST_HTML, lastHtml);
        outState.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);

        // The scroll offset is read only from a live dialog view; otherwise no offset is written
        // and onCreate falls back to 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }

        outState.putString(TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);

        outState.putBoolean(START_PROGRESS_WHEN_ACTION_READY, startProgressWhenReady);
        outState.putBoolean(NEED_REFRESH_ACTION, needRefreshAction);
        outState.putBoolean(PLAYLIST_EXPANDABLE, playlistExpandable);
        outState.putString(STATUS_TEXT, statusText);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }

        int viewId = view.getId();

        if (viewId == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                // Action and target class are taken from the bound service instance.
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra(TRACK_INDEX_EXTRA_KEY, (playlist != null) ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.mivorio.dev130378.app172387.extra.PLAYER_TYPE", 3);
                startService(intent);

                getActivityTitleForAnalytics();
            }
        }
        else if (viewId == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        }
        else if (viewId == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        }
        else if (viewId == R.id.prev) {
            if (isPlaylistPlaying()) {
                Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent);
                return;
            }

            if (playlist != null) {
                playlist.previous();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }

            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        else if (viewId == R.id.next) {
            if (isPlaylistPlaying()) {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
                return;
            }

            if (playlist != null) {
                playlist.advance(Playlist.AdvanceReason.MANUAL);

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }

            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        else if (viewId == R.id.indicator_shuffle) {
            // Shuffle toggles between SEQUENTIAL and SHUFFLE based on the stored mode, with a
            // toast for each.
            if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        }
        else if (viewId == R.id.indicator_repeat) {
            // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF. Example: a stored
            // ONE_TRACK becomes ALL_TRACKS with the repeating_all_songs toast.
            switch (Playlist.RepeatMode.valueOf(getAudioPreferences().getString("REPEAT_MODE", getPlaylistRepeat().name()))) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;

                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;

                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;

                default:
                    break;
            }
        }
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions are ignored.
        if (position < 0) {
            return;
        }

        playTrack(position);

        getActivityTitleForAnalytics();
    }

    /**
     * Sets the current index first, then needs both an adapter item at that index and a service
     * reference. The service gets the playlist, auto play off and a play intent with the index. If
     * the service was not yet bound, the same intent is used to bind, and the UI refresh waits for
     * onServiceConnected; otherwise it refreshes now.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        AudioItem item = (adapter != null) ? adapter.getItem(trackIndex) : null;

        if (item == null || audioService == null) {
            return;
        }

        audioService.setPlaylist(playlist);
        audioService.playerType = 3;
        audioService.setAutoPlay(false);
        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        intent.putExtra(TRACK_INDEX_EXTRA_KEY, trackIndex);
        startService(intent);

        // Dropping the cached title view lets refreshPlaybackUi set the title from the service.
        trackTitleView = null;

        if (!serviceBound) {
            bindRequested = true;
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        } else {
            refreshPlaybackUi();
        }
    }

    /**
     * Creates the adapter on first use, otherwise swaps its playlist, then scrolls to the row
     * saved by savePlaybackState. With a service present, an auto-play request may then start a
     * track.
     */
    private void refreshPlaylistAdapter() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_radio6138));
        } else {
            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        SharedPreferences audioPreferences = getPreferences(MODE_PRIVATE);

        if (audioPreferences != null) {
            int listIndex = audioPreferences.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        if (playlist != null && audioService != null) {
            // A track requested through the launching intent takes priority over a pending auto play.
            if (autoPlayTrack >= 0) {
                boolean fSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
                // An automatic start happens only while the service is stopped, or when it is
                // paused on another playlist. autoPlayTrack is cleared whether or not it was
                // played.
                if (audioService.isStopped() || (audioService.isPaused() && !fSamePlaylist))
                    playTrack(autoPlayTrack);
                autoPlayTrack = -1;
            }
            else {
                if (!autoPlayPending) {
                    return;
                }

                boolean fSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !fSamePlaylist))
                    playTrack(0);
            }

            // Reached after the autoPlayTrack branch or when autoPlayPending was set.
            autoPlayPending = false;
        }
    }

    /**
     * The menu item id carries the track index and the group id selects the action. These are the
     * same values onCreateItemContextMenu and the adapter's menu add.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();

        // -1 is not a track index, so the base class handles it.
        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }

        int groupId = item.getGroupId();

        // Group 6 shows the progress dialog; onPrepareDialog then starts the fetch for
        // pendingTrackItem.
        if (groupId == 6) {
            if (playlist != null) {
                AudioItem mediaItem = playlist.getItem(itemId);
                if (mediaItem != null) {
                    pendingTrackItem = mediaItem;
                    showDialog(DIALOG_GETTING_TRACK_INFO);
                }
            }

            return true;
        }

        Intent shareItem = null;

        switch (groupId)
        {
            // Groups 1 to 3 set the track as ringtone, notification or alarm sound: the
            // write-settings grant comes first, then storage permission, then the ringtone
            // service.
            case 1:
                if (canSetRingtone) {
                    if (canWriteSettings()) {
                        setTrackMediaWithPermission(REQUEST_PERMISSION_RINGTONE, itemId);
                    } else {
                        requestWriteSettingsPermission(REQUEST_PERMISSION_RINGTONE, itemId);
                    }

                    return true;
                }
                break;

            case 2:
                if (canSetNotificationSound) {
                    if (canWriteSettings()) {
                        setTrackMediaWithPermission(REQUEST_PERMISSION_NOTIFICATION, itemId);
                    } else {
                        requestWriteSettingsPermission(REQUEST_PERMISSION_NOTIFICATION, itemId);
                    }

                    return true;
                }
                break;

            case 3:
                if (canSetAlarmSound) {
                    if (canWriteSettings()) {
                        setTrackMediaWithPermission(REQUEST_PERMISSION_ALARM, itemId);
                    } else {
                        requestWriteSettingsPermission(REQUEST_PERMISSION_ALARM, itemId);
                    }

                    return true;
                }
                break;

            case 4:
                // Group 4 shares the track's now-playing text as plain text.
                if (canShare) {
                    if (playlist != null) {
                        AudioItem mediaItem = playlist.getItem(itemId);

                        if (mediaItem != null) {
                            String nowPlaying = getNowPlayingText(mediaItem);
                            if (nowPlaying.length() == 0) {
                                nowPlaying = getString(R.string.listening_to, AppColors.getAppName(this, appBrandId));
                            }

                            shareItem = new Intent(Intent.ACTION_SEND);
                            shareItem.setType("text/plain");
                            shareItem.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (shareItem != null) {
                        startActivity(shareItem);
                        return true;
                    }
                }
                break;

            case 11:
                // Group 11 downloads the track and plays it when done: the cache service gets a
                // PendingIntent for the play action carrying the index, player type, playlist id,
                // manager prefix and title, plus a nested PendingIntent that reloads the playlist.
                // Live streams and items that are not downloadable are ignored.
                if (playlist != null) {
                    AudioItem mediaItem = playlist.getItem(itemId);

                    if (mediaItem != null && mediaItem.isDownloadable() && !mediaItem.type.isLiveStream()) {
                        // Each PendingIntent gets its own request code from RequestCodes, so the
                        // play intent and the playlist-load intent do not replace each other.
                        int requestCode = RequestCodes.next();
                        Playlist tempList = playlist;
                        String title = mediaItem.title;

                        Intent playIntent = new Intent("com.mivorio.dev130378.app172387.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra(TRACK_INDEX_EXTRA_KEY, itemId);
                        playIntent.putExtra("com.mivorio.dev130378.app172387.extra.PLAYER_TYPE", 3);
                        if (tempList != null) {
                            playIntent.putExtra("com.mivorio.dev130378.app172387.extra.PLAYLIST_ID", tempList.id);
                        }
                        playIntent.putExtra("com.mivorio.dev130378.app172387.extra.PLAYLIST_MANAGER_PREFIX", Radio6138_PlaylistManager.getPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.mivorio.dev130378.app172387.extra.TITLE", title);
                        }

                        Intent playlistLoadIntent = Radio6138_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
                        playIntent.putExtra("com.mivorio.dev130378.app172387.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), playlistLoadIntent, 0));

                        // Flags 0 adds no extra PendingIntent flags.
                        PendingIntent jumpIntent = PendingIntent.getService(this, requestCode, playIntent, 0);

                        if (jumpIntent == null) {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }

                        // With the cache service bound it is called directly; otherwise the same
                        // request goes out as a DOWNLOAD intent with AUTOPLAY true.
                        if (audioCacheService != null) {
                            audioCacheService.download(mediaItem.uri, false, true, jumpIntent);
                        } else {
                            Intent service = new Intent("com.mivorio.dev130378.app172387.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            service.putExtra("com.mivorio.dev130378.app172387.extra.FROM_URI", mediaItem.uri);
                            service.putExtra("com.mivorio.dev130378.app172387.extra.AUTOPLAY", true);
                            service.putExtra("com.mivorio.dev130378.app172387.extra.AUTOPLAY_INTENT", jumpIntent);
                            startService(service);
                        }

                        getActivityTitleForAnalytics();
                    }
                }

                return true;

            case 12:
                // Group 12 only downloads; sent by intent it carries AUTOPLAY false.
                if (playlist != null) {
                    AudioItem mediaItem = playlist.getItem(itemId);

                    if (mediaItem != null && mediaItem.isDownloadable() && !mediaItem.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.downloadFile(mediaItem.uri);
                        } else {
                            Intent service = new Intent("com.mivorio.dev130378.app172387.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            service.putExtra("com.mivorio.dev130378.app172387.extra.FROM_URI", mediaItem.uri);
                            service.putExtra("com.mivorio.dev130378.app172387.extra.AUTOPLAY", false);
                            startService(service);
                        }
                    }
                }

                return true;

            case 13:
                // Group 13 cancels a download, and only while the cache service is bound.
                if (playlist != null && audioCacheService != null) {
                    AudioItem playableItem = playlist.getItem(itemId);

                    if (playableItem != null) {
                        audioCacheService.cancelDownload(playableItem.uri);
                    }
                }
                return true;

            case 14:
            case 15:
                // Groups 14 and 15 both play the track.
                playTrack(itemId);

                getActivityTitleForAnalytics();
                return true;

            case 16:
                // Group 16 pauses only when the item is the service's current track of this
                // playlist.
                if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
                return true;

            case 17:
                // Group 17 stops under the same condition.
                if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                return true;

            case 18:
                // Group 18 resets the track's saved progress to 0, stopping playback first when it
                // is the current track; the list redraws only when something was reset.
                if (audioService != null && playlist != null) {
                    boolean success = false;

                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.stopPlayback();
                        if (audioCacheService != null) {
                            audioCacheService.updateProgress(playlist.getUri(itemId), 0);
                        }
                        success = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.updateProgress(playlist.getUri(itemId), 0);
                        success = true;
                    }

                    if (success) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                return true;

            case 19:
                // Group 19 deletes the cached file, directly or by a DELETE intent.
                if (playlist != null) {
                    AudioItem mediaItem = playlist.getItem(itemId);

                    if (mediaItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCachedFile(mediaItem.uri);
                        } else {
                            Intent service = new Intent("com.mivorio.dev130378.app172387.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            service.putExtra("com.mivorio.dev130378.app172387.extra.FROM_URI", mediaItem.uri);
                            startService(service);
                        }
                    }
                }
                return true;

            default:
                // Unknown groups above 4 go to the base class; groups 1 to 4 whose option is off
                // reach the final return true.
                if (groupId > 4) {
                    return super.onContextItemSelected(item);
                }
                break;
        }

        return true;
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu contextMenu, int trackIndex) {
        if (playlist == null || !playlist.isValidIndex(trackIndex)) {
            return;
        }

        AudioItem mediaItem = playlist.getItem(trackIndex);

        if (mediaItem != null) {
            contextMenu.setHeaderTitle(mediaItem.title);
            contextMenu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
        } else {
            contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        if (canSetRingtone && isPhoneDevice()) {
            contextMenu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);
        }

        if (canSetNotificationSound) {
            contextMenu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);
        }

        if (canSetAlarmSound) {
            contextMenu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
        }

        if (canShare) {
            contextMenu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_PERMISSION_RINGTONE:
                // An interrupted request returns empty arrays, and then nothing is set.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }

                break;

            case REQUEST_PERMISSION_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }

                break;

            case REQUEST_PERMISSION_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }

                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingRequestType = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_ADJUST_SYSTEM_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingRequestType != -1 && pendingTrackIndex != -1) {
                    setTrackMediaWithPermission(pendingRequestType, pendingTrackIndex);
                }
            } else {
                pendingRequestType = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * A stored PLAYLIST_MODE wins; otherwise the activity playlist's mode, then the service's,
     * then SEQUENTIAL.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode shuffle = getAudioPreferences().contains("PLAYLIST_MODE") ? Playlist.ShuffleMode.valueOf(getAudioPreferences().getString("PLAYLIST_MODE", null)) : null;

        if (shuffle == null) {
            if (playlist != null) {
                return playlist.shuffleMode;
            }
            if (audioService != null) {
                return audioService.getShuffleMode();
            }
            shuffle = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return shuffle;
    }

    /**
     * Places an expander-built playlist with path, source, modes and id in the manager's holder,
     * then asks the manager to expand from the four resource arrays and save afterwards; the
     * EXPANDED reply goes to PlaylistManagerReceiver. The spinner starts now, or once the menu
     * exists.
     */
    private void expandPlaylist() {
        Intent playlistIntent = new Intent("com.mivorio.dev130378.app172387.Radio6138.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio6138_PlaylistManager.class);

        Playlist.PlaylistExpander expander;

        expander = new Playlist.PlaylistExpander(this);
        expander.path = PLAYLIST_CACHEKEY;

        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.id = getClass().getName();

        Radio6138_PlaylistManager.setCurrentPlaylist(expander.build());

        playlistIntent.putExtra("com.mivorio.dev130378.app172387.PlaylistManager.extra.FILES_RES_ID", R.array.Radio6138_track_files);
        playlistIntent.putExtra("com.mivorio.dev130378.app172387.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio6138_track_titles);
        playlistIntent.putExtra("com.mivorio.dev130378.app172387.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio6138_track_descriptions);
        playlistIntent.putExtra("com.mivorio.dev130378.app172387.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio6138_track_types);
        playlistIntent.putExtra("com.mivorio.dev130378.app172387.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        playlistIntent.putExtra("com.mivorio.dev130378.app172387.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(playlistIntent);

        startRefreshSpinner();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflator = getMenuInflater();

        menuInflator.inflate(R.menu.radio_list_options_menu, menu);

        if (showShareAction) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshSpinner();
            }
        }
        else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        // The base overload receives the inflater and a true flag.
        return super.onCreateOptionsMenu(menuInflator, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Reloads the content ad into the same layout onCreate used.
        AdLoader.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // For expandable playlists, a manager status of EXPANDED starts a new expansion and SAVED
        // reloads a copy up to 24 hours old; other statuses do nothing here.
        if (playlistExpandable) {
            AdLoader.reset();

            PlaylistStatus status = Radio6138_PlaylistManager.readStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }

            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Saves the list position and playback state each time the screen leaves the foreground.
        savePlaybackState();

        retainingInstance = false;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the instance is being retained for a configuration change; onPause resets it.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.goto_current_track:
                // The goto-current item only reports that there is no current track.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.refresh:
                // Refresh saves the list position first, then re-expands the playlist from
                // resources.
                savePlaybackState();
                expandPlaylist();

                getActivityTitleForAnalytics();
                handled = true;
                break;

            case R.id.repeat_mode_all:
                // Repeat items need a playlist; without one they fall through to the base class.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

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

            case R.id.share: {
                // Share prefers the service's now-playing text and, for a remote item, its uri;
                // without an active service it uses the playlist's current item; with nothing, the
                // app name formatted with listening_to.
                String nowPlaying = "";

                if (audioService != null && audioService.isActive()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        nowPlaying = getString(R.string.listening_to, title);
                    }

                    AudioItem streamItem = audioService.getCurrentItem();
                    if (streamItem != null && streamItem.isRemote()) {
                        if (nowPlaying.length() > 0) {
                            nowPlaying += " ";
                        }
                        nowPlaying += streamItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    nowPlaying = getNowPlayingText(playlist.getCurrentItem());
                }

                if (nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.listening_to, AppColors.getAppName(this, appBrandId));
                }

                Intent shareItem = new Intent(Intent.ACTION_SEND);
                shareItem.setType("text/plain");
                shareItem.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                startActivity(shareItem);

                handled = true;
                break;
            }

            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.stop:
                // Stop goes to the service by intent and counts as handled even without a service.
                if (audioService != null) {
                    Intent service = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(service);
                }
                handled = true;
                break;

            default:
                break;
        }

        return (handled) ? handled : ((super.onOptionsItemSelected(item)) ? true : false);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onRestoreInstanceState(Bundle outState) {
        super.onRestoreInstanceState(outState);
    }

    @Override
    protected void onDestroy() {
        // Cancels a running info fetch and drops the pending item and service reference before the
        // base class destroys the activity.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        pendingTrackItem = null;
        audioService = null;

        super.onDestroy();
    }

    @Override
    protected void onPrepareDialog(int dialogId, Dialog dialog) {
        super.onPrepareDialog(dialogId, dialog);

        if (dialogId == DIALOG_TRACK_INFO) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    String title = (trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title);
                    titleView.setText(title);
                }

                View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
                View artistLineView = trackInfoView.findViewById(R.id.artist_line);
                TextView artistView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeadingView != null) {
                        artistHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (artistLineView != null) {
                        artistLineView.setVisibility(View.VISIBLE);
                    }
                    if (artistView != null) {
                        artistView.setText(trackInfoArtist);
                        artistView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeadingView != null) {
                        artistHeadingView.setVisibility(View.GONE);
                    }
                    if (artistLineView != null) {
                        artistLineView.setVisibility(View.GONE);
                    }
                    if (artistView != null) {
                        artistView.setVisibility(View.GONE);
                    }
                }

                View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
                View albumLineView = trackInfoView.findViewById(R.id.album_line);
                TextView albumView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeadingView != null) {
                        albumHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (albumLineView != null) {
                        albumLineView.setVisibility(View.VISIBLE);
                    }
                    if (albumView != null) {
                        albumView.setText(trackInfoAlbum);
                        albumView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeadingView != null) {
                        albumHeadingView.setVisibility(View.GONE);
                    }
                    if (albumLineView != null) {
                        albumLineView.setVisibility(View.GONE);
                    }
                    if (albumView != null) {
                        albumView.setVisibility(View.GONE);
                    }
                }

                View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
                View yearLineView = trackInfoView.findViewById(R.id.year_line);
                TextView yearView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeadingView != null) {
                        yearHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (yearLineView != null) {
                        yearLineView.setVisibility(View.VISIBLE);
                    }
                    if (yearView != null) {
                        yearView.setText(trackInfoYear);
                        yearView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeadingView != null) {
                        yearHeadingView.setVisibility(View.GONE);
                    }
                    if (yearLineView != null) {
                        yearLineView.setVisibility(View.GONE);
                    }
                    if (yearView != null) {
                        yearView.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeadingView != null) {
                        shoutcastHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLineView != null) {
                        shoutcastLineView.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastView != null) {
                        shoutcastView.setText(trackInfoShoutcast);
                        shoutcastView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeadingView != null) {
                        shoutcastHeadingView.setVisibility(View.GONE);
                    }
                    if (shoutcastLineView != null) {
                        shoutcastLineView.setVisibility(View.GONE);
                    }
                    if (shoutcastView != null) {
                        shoutcastView.setVisibility(View.GONE);
                    }
                }

                View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeadingView != null) {
                        descriptionHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLineView != null) {
                        descriptionLineView.setVisibility(View.VISIBLE);
                    }
                    if (descriptionView != null) {
                        descriptionView.setText(trackInfoDescription);
                        descriptionView.setVisibility(View.VISIBLE);
                        // The scroll is posted so it runs after the new description has been laid
                        // out, restoring the saved offset.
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
                    if (descriptionHeadingView != null) {
                        descriptionHeadingView.setVisibility(View.GONE);
                    }
                    if (descriptionLineView != null) {
                        descriptionLineView.setVisibility(View.GONE);
                    }
                    if (descriptionView != null) {
                        descriptionView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (dialogId == DIALOG_GETTING_TRACK_INFO) {
            final AudioItem item = pendingTrackItem;

            if (item != null) {
                if (item.type.isLiveStream()) {
                    // A live stream whose uri equals lastHtml skips the fetch and shows the dialog
                    // without stream metadata.
                    if (isNewHtml(item.uri)) {
                        pendingTrackItem = item;

                        StreamInfoTask.ResultListener shoutcastListener = new Radio6138_ShoutcastListener(this, item);

                        StreamInfoTask shoutcastTask = new StreamInfoTask(shoutcastListener);
                        trackInfoTask = shoutcastTask;
                        shoutcastTask.execute(item.uri);
                        return;
                    }

                    showTrackInfo(item, ShoutcastInfo.empty());
                    return;
                }

                pendingTrackItem = item;

                TrackInfoCallback metadataListener = new Radio6138_TrackInfoCallback(this, item);

                if (item.isAsset()) {
                    AudioMetadataTask assetTask = new AudioMetadataTask(metadataListener);
                    trackInfoTask = assetTask;

                    try {
                        String assetName = item.uri;
                        String audioFolder = playlist != null ? playlist.folder : null;
                        // Assets are opened under the playlist folder when one is set. Example:
                        // folder radio and uri a.mp3 give radio/a.mp3.
                        String assetPath = (audioFolder != null && !"".equals(audioFolder)) ? audioFolder + "/" + assetName : assetName;

                        assetTask.execute(getAssets().openFd(assetPath));
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        trackInfoTask = null;
                        pendingTrackItem = null;

                        if (uiHandler != null) {
                            uiHandler.post(new Radio6138_TrackInfoRunnable(this, item));
                        }
                        return;
                    }
                }

                RemoteTrackInfoTask remoteTask = new RemoteTrackInfoTask(metadataListener);
                trackInfoTask = remoteTask;
                remoteTask.execute(item.uri);
                return;
            }

            // With no pending item an error runnable is posted.
            if (uiHandler != null) {
                uiHandler.post(new Radio6138_TrackInfoErrorRunnable(this));
            }
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case DIALOG_TRACK_INFO: {
                LayoutInflater factory = LayoutInflater.from(this);
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);

                return new android.support.v7.app.AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int whichButton) {
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialogInterface) {
                            showingTrackInfo = false;
                        }
                    })
                    .create();
            }

            case DIALOG_GETTING_TRACK_INFO: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling stops the fetch and uses removeDialog, so the next showDialog builds
                // a fresh progress dialog.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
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
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected void setContentView() {
        // Layout that supplies the recycler, controls stub, ad layout and other views this
        // activity looks up by id.
        setContentView(R.layout.audio_main);
    }
}
