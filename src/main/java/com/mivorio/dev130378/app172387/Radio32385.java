/*
 * Runs a radio station list screen that plays tracks through a bound player service and tracks
 * their cache state through a bound cache service. The playlist comes from one of two places: it
 * is built directly from resource arrays, or the playlist manager service loads or expands it and
 * reports back by local broadcast. In onStart the screen binds both services and registers three
 * receivers, and onStop undoes all of it, so service references and receivers are valid only
 * between those calls. User actions such as play, pause, next, sound setting and download do not
 * change playback here; they send intents to the player or cache service and update the screen
 * when broadcasts return. Shuffle and repeat modes and the list scroll position are kept in shared
 * preferences, and the track info dialog state survives recreation through the saved instance
 * bundle.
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
import java.util.concurrent.TimeUnit;

public class Radio32385 extends MivorioActivity
        implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {
    /**
     * Name of the shared preferences file returned by getPrefs, which holds PLAYLIST_MODE and
     * REPEAT_MODE. The list scroll position goes elsewhere, into the activity-private preferences
     * from getPreferences.
     */
    private static final String PREFS_SETTINGS = "com.mivorio.dev130378.app172387.AudioActivity";
    private static boolean enabled = true;
    /**
     * Static, so every instance of this screen shares one checker; isParentReachable queries it
     * with the "material" key.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    /**
     * Background colour of the control bar, set by onToolbarSwatchReady only when the swatch
     * supplies a value other than -1.
     */
    private int toolbarColor;
    /**
     * Holds the last text passed to setTrackTitle, even when the title view is missing, so it can
     * be saved in the instance bundle and compared against the no_track text by the Stopped and
     * NOW_PLAYING_TEXT_CHANGED handlers.
     */
    private String statusText;
    /**
     * Set from the binder in onServiceConnected and cleared in onDestroy, so it is null before the
     * first connection; most callers check for null before using it.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Set true in onStart straight after bindService, before the connection completes, so a second
     * onStart does not bind again; cleared on disconnect and in onStop.
     */
    private boolean cacheBound;
    /**
     * Null until cacheConnection connects and again after onStop; callers that find it null fall
     * back to sending intents to AudioCacheService instead.
     */
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Reconciliation pass started each time the cache service connects, and cancelled in onStop so
     * it stops walking the playlist once the screen is hidden.
     */
    private CacheSyncTask cacheTask;
    private View trackInfoView;
    /**
     * Vertical scroll offset of the track info dialog, captured in onSaveInstanceState and
     * reapplied by onPrepareDialog after layout.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings are the text shown in dialog 2; onPrepareDialog hides any section
     * whose string is null or empty, and every field is saved and restored across recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info lookup is running or pending; saved as the "GettingTrackInfo" parcelable so
     * onCreate can treat a pending lookup as an active dialog.
     */
    AudioItem trackInfoItem;
    /**
     * Lookup task started by onPrepareDialog for dialog 3; cancelled by that dialog's cancel
     * listener or by onDestroy.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Compared against a stream URI by isNewTrackInfo; when they are equal, the stream lookup is
     * skipped and empty info is shown. Declared volatile so a write made on another thread is seen
     * by the UI thread.
     */
    volatile String lastBadHtml;
    /**
     * True when the resource arrays describe an expandable playlist. In that case the playlist
     * goes through the manager service: it is saved in onStop and reloaded or re-expanded in
     * onRestart.
     */
    private boolean playlistExpandable;
    private boolean autoPlayPending;
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    /**
     * Records that the refresh spinner should appear once the refresh menu item exists;
     * showRefreshItem sets it when the menu is not built yet, and onCreateOptionsMenu acts on it.
     */
    private boolean startProgressPending;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; a removed item leaves
     * refreshMenuItem null, so spinner calls become no-ops.
     */
    private boolean needRefreshAction;
    /**
     * True while the track info dialog is meant to be on screen; set by onTrackInfoLoaded and
     * cleared by the dialog's OK button and cancel listener.
     */
    boolean showingTrackInfo;
    /**
     * The activity's playlist. It may be swapped for the service's own instance when both describe
     * the same list, so that index and state changes are shared.
     */
    private Playlist playlist;
    private PendingLoader cacheLoader;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * -1 means unset; onCreate replaces it with the app's default colour.
     */
    int accentColor = -1;
    /**
     * Pending sound request kept across permission dialogs and the settings screen: 1 ringtone, 2
     * notification, 3 alarm, and -1 for none. The same numbers serve as context menu groups and
     * permission request codes.
     */
    private int permissionType = -1;
    /**
     * Track position for the pending sound request, or -1 for none; always set and cleared
     * together with permissionType.
     */
    private int permissionTrackIndex = -1;
    private PlayerType playerMode = PlayerType.STREAM;
    /**
     * One Toast is created lazily and reused, so a new message replaces the shown text instead of
     * queuing another toast.
     */
    private Toast toast = null;
    /**
     * Starting colour used until applyToolbarColor replaces it with the toolbar theme's text
     * colour or a swatch colour.
     */
    private int toolbarThemeColor = 0xDFFFFFFF;
    private int toolbarColorAlt = 0xDFFFFFFF;
    /**
     * serviceBinding turns true when bindService is called and serviceBound turns true when the
     * connection arrives. onStart binds only when both are false, and onStop unbinds if either is
     * true.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * These flags gate both the creation of the ringtone, notification, alarm and share menu
     * entries and their handling.
     */
    private boolean ringtoneAllowed = true;
    private boolean notificationSoundAllowed = true;
    private boolean alarmSoundAllowed = true;
    private boolean shareAllowed = true;
    private boolean shareMenuVisible = true;
    private boolean blinkOn = false;
    /**
     * Created with the activity on the main thread, so runnables posted here from lookup callbacks
     * run on the UI thread.
     */
    private final Handler handler = new Handler();
    private int lastRotation = -1;
    /**
     * Track position from the launching intent's "AutoPlayTrack" extra, or -1 for none; it is used
     * once, by onServiceConnected or setupPlaylistList, and then reset.
     */
    private int autoPlayTrack = -1;
    /**
     * Connection to the player service, bound from onStart and playTrack; on connect it reconciles
     * the service's playlist with this screen's and performs any pending autoplay.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName name,
                                             IBinder binder)
        {
            // The binder carries a reference to the service, and get() may yield null, which is
            // why the steps below check audioService again.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;
            // The UI refresh runs before the playlist sync; it does nothing unless the service
            // already plays this playlist.
            refreshPlayerUi();
            // If the service is paused on this playlist, the time display starts blinking at once
            // instead of waiting for a state broadcast.
            if ((audioService != null)
                    && isPlayingPlaylist()
                    && (audioService.getState() == AudioService.PlaybackState.Paused))
            {
                if (blinker != null) {
                    blinker.start();
                }
            }
            // Three cases: if the service holds the same non-empty list, this screen adopts the
            // service's instance and rebinds the adapter; if the service has no list or an empty
            // one, it receives this screen's playlist; if it holds a different list, it is left
            // alone.
            if ((playlist != null) && (audioService != null)) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if ((servicePlaylist != null) && (servicePlaylist.size() != 0))
                {
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        // 3 is the same player type value this screen passes as the PLAYER_TYPE
                        // extra in every play intent.
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        AudioListAdapter adapter =
                                (AudioListAdapter) recyclerView
                                        .getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }
                // An explicit track from the launch intent wins over the pending flag, which
                // starts track 0; both are cleared so autoplay happens once.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its old reference until the next
            // connection or onDestroy.
            serviceBound = false;
        }
    };
    /**
     * Connection to the cache service; each connect opens the cache files and starts a fresh
     * CacheSyncTask.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName name,
                                            IBinder binder)
        {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheBound = true;
            // The cache file is switched before the load request is made; the load then uses the
            // list file named in the next call.
            cacheService.switchToFile("audio_cache.dat");
            cacheService.requestLoad("Radio32385_cache.dat");
            // A new task is built per connection because an AsyncTask runs only once; owner must
            // be set before execute, since doInBackground reads the playlist and services through
            // it.
            cacheTask = new CacheSyncTask();
            cacheTask.owner = Radio32385.this;
            cacheTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // The loader reference is dropped together with the binding, so a later connection
            // starts without it.
            cacheLoader = null;
        }
    };
    // Toggles the visibility of the current time while playback is paused.
    private Blinker blinker = new Blinker(new Runnable() {

        @Override
        public final void run() {
            // Each run flips blinkOn after applying it. Starting from false, the first run hides
            // the time, the second shows it, and so on for as long as the blinker runs.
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
    /**
     * Polls the service position every 1000 ms while playing. It reschedules itself only when
     * isPlaying is true, so the chain ends by itself on pause or stop, and it posts on the seek
     * bar when there is one, otherwise on the time view.
     */
    private Runnable progressUpdater = new Runnable() {

        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position =
                            audioService.getPosition();
                    // A position of -1 means the service has none yet, so the text shows 0:00
                    // instead of a formatted time.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(
                                TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    int position = audioService.getPosition();

                    if (position != -1) {
                        setCurrentTimeText(
                                TimeFormatter.format(position));
                    } else {
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        currentTimeView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Builds the "listening to" text for an audio item.
     *
     * @param audioItem the audio item to describe.
     * @return the "listening to" text, with an empty description
     *         if no audio item was supplied.
     */
    private String getPrefix(AudioItem audioItem) {
        String prefix = "";

        if (audioItem != null) {
            String title = audioItem.title;
            String uri = audioItem.uri;

            if ((title != null) && (title.length() > 0)) {
                String album = audioItem.album;
                String artist = audioItem.artist;
                String year = audioItem.year;
                boolean hasAlbum = ((album != null) && (album.length() > 0));
                boolean hasArtist = ((artist != null) && (artist.length() > 0));
                boolean hasYear = ((year != null) && (year.length() > 0));

                // Worked example: title "Song", empty album, artist "Band", year "1999" gives
                // "Song (Band, 1999)"; with album "LP" as well it gives "Song (LP, Band, 1999)";
                // with none of the three it gives just "Song".
                if (hasAlbum || hasArtist || hasYear) {
                    prefix = title + " (";
                    if (hasAlbum) {
                        prefix += album;
                        if (hasArtist) {
                            prefix += ", " + artist;
                        }
                        if (hasYear) {
                            prefix += ", " + year;
                        }
                    } else if (hasArtist) {
                        prefix += artist;
                        if (hasYear) {
                            prefix += ", " + year;
                        }
                    } else if (hasYear) {
                        prefix += year;
                    }
                    prefix += ")";
                } else {
                    prefix = title;
                }
                // For a remote item the URI is appended after a space, e.g. "Song (Band)
                // http-style-uri", so the shared text includes the stream address.
                if (audioItem.isRemote()) {
                    if (prefix.length() > 0) {
                        prefix += " ";
                    }
                    prefix += audioItem.uri;
                }
            } else if ((uri != null) && (uri.length() > 0)) {
                prefix += audioItem.uri;
            }
        }

        return getString(R.string.listening_to, prefix);
    }

    /**
     * The pending type and index are stored first, because the permission result arrives later in
     * onRequestPermissionsResult and must know which sound to set and for which track.
     */
    private void setSoundWithPermission(int type, int index) {
        permissionType = type;
        permissionTrackIndex = index;
        if (ContextCompat.checkSelfPermission(
                this, "android.permission.WRITE_EXTERNAL_STORAGE")
                != PackageManager.PERMISSION_GRANTED)
        {
            // When the platform asks for a rationale, the request is made only after the user
            // accepts the explanation dialog.
            if (android.support.v4.app.ActivityCompat
                    .shouldShowRequestPermissionRationale(
                            this, "android.permission.WRITE_EXTERNAL_STORAGE"))
            {
                showPermissionDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                                int which)
                            {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // permissionType doubles as the request code, so
                                        // onRequestPermissionsResult cases 1 to 3 map back to
                                        // ringtone, notification and alarm.
                                        android.support.v4.app
                                                .ActivityCompat
                                                .requestPermissions(
                                                        Radio32385.this,
                                                        new String[]
                                                                {"android.permission.WRITE_EXTERNAL_STORAGE"},
                                                        permissionType);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        // Declining or dismissing clears the pending request, so a
                                        // later permission result cannot act on a stale track.
                                        permissionType = -1;
                                        permissionTrackIndex = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {

                            @Override
                            public void onCancel(DialogInterface dialog) {
                                permissionType = -1;
                                permissionTrackIndex = -1;
                            }
                        });
            } else {
                // No rationale is needed, so request the permission directly.
                android.support.v4.app.ActivityCompat
                        .requestPermissions(
                                Radio32385.this,
                                new String[]
                                        {"android.permission.WRITE_EXTERNAL_STORAGE"},
                                type);
            }
        } else {
            // Permission is already held, so the sound is set at once. Types outside 1 to 3 set
            // nothing, and the pending values are cleared either way.
            switch (type) {
                case 1:
                    setRingtoneFromTrack(
                            index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtoneFromTrack(
                            index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtoneFromTrack(
                            index, RingtoneManager.TYPE_ALARM);
                    break;
            }
            permissionType = -1;
            permissionTrackIndex = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved JSON list, passing the greatest age the
     * saved file may have. The outcome arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
     * broadcast to PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent =
                new Intent("com.mivorio.dev130378.app172387.Radio32385.PlaylistManager.action.LOAD", null,
                        this, Radio32385_PlaylistManager.class);

        intent.putExtra("com.mivorio.dev130378.app172387.PlaylistManager.extra.FILENAME",
                "Radio32385_playlist.json");
        intent.putExtra("com.mivorio.dev130378.app172387.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMillis);
        startService(intent);
    }

    /**
     * Completion point for every track info lookup. The task references are cleared at once, and
     * the dialog work is posted to the handler so views and dialogs change on the UI thread.
     */
    void onTrackInfoLoaded(final AudioItem item, final ShoutcastInfo info)
    {
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {

                @Override
                public final void run() {
                    removeDialog(3);
                    // ShoutcastInfo.empty() is compared by identity, so only that exact empty
                    // instance counts as no server info.
                    if ((info != null)
                            && (info != ShoutcastInfo.empty()))
                    {
                        String separator = System.getProperty("line.separator");
                        // When the server reports a song, the title gets two line breaks and the
                        // song, e.g. "Radio X", blank line, "Tune"; otherwise it is the item title
                        // alone.
                        trackInfoTitle =
                                ((info.getSongTitle().length() > 0)
                                        ? ((item.title
                                        + separator) + separator)
                                        + info.getSongTitle()
                                        : item.title);

                        // Builds five lines in order: online or offline status, current and unique
                        // listeners, peak, maximum and bitrate, joined by the platform line
                        // separator with none after the last.
                        StringBuilder builder = new StringBuilder();
                        String msg =
                                getString((info.online != 0) ? R.string.
                                        metadata_status_online
                                        : R.string.
                                        metadata_status_offline);

                        builder.append(msg);
                        builder.append(separator);
                        msg = getString(R.string.metadata_current_listeners,
                                info.currentListeners, info.uniqueListeners);
                        builder.append(msg);
                        builder.append(separator);
                        msg = getString(R.string.metadata_peak_listeners,
                                info.peakListeners);
                        builder.append(msg);
                        builder.append(separator);
                        msg = getString(R.string.metadata_max_listeners,
                                info.maxListeners);
                        builder.append(msg);
                        builder.append(separator);
                        msg = getString(R.string.metadata_bitrate,
                                info.bitrate);
                        builder.append(msg);
                        trackInfoShoutcast = builder.toString();
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    // Radio items carry no artist, album or year here, so these are blanked and
                    // onPrepareDialog hides those sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // The scroll offset is reset so a fresh dialog opens at the top.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // showDialog reuses the dialog built once by onCreateDialog and refills it
                    // through onPrepareDialog from the fields set above.
                    showDialog(2);
                    isNewTrackInfo(item.uri);
                }
            });
        }
    }

    /**
     * The mode is written to both this screen's playlist and the service's playlist, since they
     * can be different objects, and then persisted so getPlaylistMode returns it later.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }
        Playlist servicePlaylist = (audioService != null)
                ? audioService.getPlaylist()
                : null;

        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
        }
        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            SharedPreferences.Editor editor =
                    prefs.edit();

            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit writes synchronously, so the mode is stored before this method returns.
                editor.commit();
            }
        }
        // The menu items pass null and change the mode silently; only the shuffle button passes a
        // message to show.
        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * Mirrors setPlaylistMode for repeat: the service is updated through its setter, this screen's
     * playlist directly, and the mode name is saved under REPEAT_MODE.
     */
    private void setRepeatMode(Playlist.RepeatMode mode,
                               String message)
    {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            SharedPreferences.Editor editor =
                    prefs.edit();

            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * One listener serves both buttons and tells them apart by the which argument; the cancel
     * listener covers the back key and taps outside the dialog.
     */
    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener listener,
                                      DialogInterface.OnCancelListener cancelListener)
    {
        android.support.v7.app.AlertDialog.Builder builder =
                new android.support.v7.app
                        .AlertDialog.Builder(this);

        builder.setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create().show();
    }

    /**
     * Pause is shown and play hidden only when playback is active and the service's playlist is
     * this screen's; another playlist playing still shows play here.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean playingPlaylist = isPlaying && isPlayingPlaylist();

        if (playButton == null) {
            playButton =
                    (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setVisibility((playingPlaylist)
                    ? View.GONE
                    : View.VISIBLE);
        }
        if (pauseButton == null) {
            pauseButton =
                    (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility((playingPlaylist)
                    ? View.VISIBLE
                    : View.GONE);
        }
    }

    /**
     * True for a non-null URI that differs from lastBadHtml; while lastBadHtml is null, any
     * non-null URI counts as new.
     */
    private boolean isNewTrackInfo(String html) {
        return ((html != null)
                && !html.equals(lastBadHtml));
    }

    /**
     * Writing system settings cannot be granted through the runtime permission dialog, so after
     * the explanation the user is sent to the system settings screen, which returns through
     * onActivityResult with request code 50.
     */
    private void requestSettingsPermission(int type, int itemIndex)
    {
        permissionType = type;
        permissionTrackIndex = itemIndex;
        showPermissionDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent =
                                        new Intent(
                                                Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                Uri uri =
                                        Uri.parse("package:com.mivorio.dev130378.app172387");
                                intent.setData(uri);
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                permissionType = -1;
                                permissionTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        permissionType = -1;
                        permissionTrackIndex = -1;
                    }
                });
    }

    /**
     * Null or empty messages are ignored, so callers can pass an optional message unchecked.
     */
    private void showToast(String message) {
        if ((message != null) && (message.length() > 0)) {
            if (toast == null) {
                toast = Toast.makeText(this, "",
                        Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * True only when the service exists, this screen has a playlist, and the two playlists are the
     * same list; the receivers and button logic use this to ignore other playlists.
     */
    private boolean isPlayingPlaylist() {
        return ((audioService != null)
                && (playlist != null)
                && playlist.isSameAs(audioService.getPlaylist()));
    }

    /**
     * Checks, in order: storage mounted, playlist present, index valid, item not a live stream,
     * and, for ringtones only, a device with telephony. Any failure shows a toast; success hands
     * the item, its folder and the sound type to SetRingtoneService.
     */
    private void setRingtoneFromTrack(int index, int ringtoneType) {
        String state = Environment.getExternalStorageState();
        String errorMessage;

        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(index)
                        ? playlist.getItem(index)
                        : null;

                if (item != null) {
                    // Live streams have no file to install as a sound, so they are refused with a
                    // message naming the requested sound type.
                    if (item.type.isLiveStream()) {
                        errorMessage =
                                getString(R.string.unable_to_set_live_stream,
                                        getSoundTypeName(ringtoneType));
                        Toast.makeText(this, errorMessage,
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    // Only the ringtone type needs a phone; notification and alarm sounds are
                    // still allowed on devices without telephony.
                    if (!isPhoneCapable()
                            && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent =
                                new Intent(this, SetRingtoneService.class);

                        intent.putExtra("com.mivorio.dev130378.app172387.SetRingtoneService.AUDIO_ITEM",
                                item);
                        intent.putExtra("com.mivorio.dev130378.app172387.SetRingtoneService.AUDIO_FOLDER",
                                playlist.folder);
                        intent.putExtra(
                                "com.mivorio.dev130378.app172387.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            errorMessage = getString(R.string.unable_to_set_no_external_storage,
                    getSoundTypeName(ringtoneType));
            Toast.makeText(this, errorMessage,
                    Toast.LENGTH_LONG).show();
        }
    }

    private void setCurrentTimeText(String timeText) {
        if (currentTimeView == null) {
            currentTimeView =
                    (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeText);
        }
    }

    private void playTrack(int index) {
        if (playlist != null) {
            // The index is set on this screen's playlist before the service receives it, so the
            // service starts from the chosen track.
            playlist.setCurrentIndex(index);
        }
        AudioListAdapter adapter =
                (AudioListAdapter) recyclerView.getAdapter();
        // The item is taken from the adapter, which shows the same playlist; without an adapter or
        // a bound service nothing is played.
        AudioItem item = (adapter != null) ? adapter.getItem(index) : null;

        if ((item != null) && (audioService != null)) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            // Sending the play action through startService keeps the service running after this
            // screen unbinds, instead of tying playback to the binding.
            Intent intent = new Intent(audioService.getPlayAction(), null, this,
                    audioService.getClass());

            intent.putExtra("com.mivorio.dev130378.app172387.extra.TRACK_INDEX", index);
            startService(intent);
            // Dropping the cached title view makes refreshPlayerUi look it up again and write the
            // service's now-playing text into it.
            trackTitleView = null;
            // If no binding exists yet, the play intent doubles as the bind intent, and
            // onServiceConnected then refreshes the UI.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, playerConnection, BIND_AUTO_CREATE);
            } else {
                refreshPlayerUi();
            }
        }
    }

    private void setTrackTitle(String text) {
        // statusText is updated even when the view cannot be found, so the saved state still
        // carries the latest title.
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView =
                    (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    private String getSoundTypeName(int ringtoneType) {
        int stringId;

        // Maps the three RingtoneManager types to their display names; any other value throws
        // IllegalArgumentException, so callers pass only those three constants.
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                stringId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                stringId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                stringId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: "
                        + ringtoneType);
        }

        return getString(stringId);
    }

    private static String getEventName() {
        // Lowercasing "Radio" gives "radio", so the result is "radio_event".
        return "Radio".toLowerCase() + "_event";
    }

    private void expandPlaylist() {
        // Asks the manager service to rebuild the playlist from the resource arrays and save it
        // afterwards. The base playlist is published through the manager's static current playlist
        // before the intent is sent, and the result arrives as PLAYLIST_EXPANDED or an ERROR
        // broadcast.
        Intent intent =
                new Intent("com.mivorio.dev130378.app172387.Radio32385.PlaylistManager.action.EXPAND",
                        null, getApplicationContext(),
                        Radio32385_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

        expander.path = "Radio32385/radio_playlist_172387_130378_32385";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        // Repeat is set to OFF here; the receiver reapplies the saved REPEAT_MODE once the
        // expanded list arrives.
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.id = getClass().getName();
        Radio32385_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.mivorio.dev130378.app172387.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio32385_track_files);
        intent.putExtra("com.mivorio.dev130378.app172387.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio32385_track_titles);
        intent.putExtra("com.mivorio.dev130378.app172387.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio32385_track_descriptions);
        intent.putExtra("com.mivorio.dev130378.app172387.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio32385_track_types);
        intent.putExtra("com.mivorio.dev130378.app172387.PlaylistManager.extra.FILENAME",
                "Radio32385_playlist.json");
        intent.putExtra("com.mivorio.dev130378.app172387.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);
        startService(intent);
        // The spinner keeps running until PLAYLIST_EXPANDED or ERROR_EXPANDING calls
        // hideRefreshItem.
        showRefreshItem();
    }

    private void setupPlaylistList() {
        // Binds the playlist to the list, restores the scroll position, and performs pending
        // autoplay when the service is idle; it returns early without a recycler view.
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            // Create the adapter.
            recyclerView.setAdapter(
                    new AudioListAdapter(this, this, this, playlist,
                            R.layout.audio_list_row_radio32385));
        } else {
            // Update the existing adapter.
            AudioListAdapter adapter =
                    (AudioListAdapter) recyclerView.getAdapter();

            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        //
        // Restore the list position if necessary.
        SharedPreferences sp = getPreferences(MODE_PRIVATE);

        if (sp != null) {
            // The position comes from savePosition's "listIndex" entry, with 0 when nothing has
            // been saved yet.
            int listIndex = sp.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        // Autoplay needs both a playlist and the service; without either, autoPlayTrack and
        // autoPlayPending are kept for onServiceConnected.
        if ((playlist == null) || (audioService == null)) {
            return;
        }

        if (autoPlayTrack >= 0) {
            boolean isSamePlaylist =
                    playlist.isSameAs(audioService.getPlaylist());
            // Autoplay starts only when the service is stopped, or paused on another playlist.
            // While anything is playing, or this playlist is paused, the user's playback is left
            // alone, but the request is still consumed.
            if (audioService.isStopped()
                    || (audioService.isPaused() && !isSamePlaylist))
            {
                playTrack(autoPlayTrack);
            }
            autoPlayTrack = -1;
        } else if (autoPlayPending) {
            boolean isSamePlaylist =
                    playlist.isSameAs(audioService.getPlaylist());
            if (audioService.isStopped()
                    || (audioService.isPaused() && !isSamePlaylist))
            {
                playTrack(0);
            }
        } else {
            // With nothing pending it returns before the flag reset below.
            return;
        }
        autoPlayPending = false;
    }

    private SharedPreferences getPrefs() {
        return getSharedPreferences(PREFS_SETTINGS, MODE_PRIVATE);
    }

    private Playlist.ShuffleMode getPlaylistMode() {
        // The saved preference wins. Otherwise the mode comes from the playlist, then the service,
        // then SEQUENTIAL. Enum valueOf throws IllegalArgumentException if the stored name matches
        // no ShuffleMode.
        Playlist.ShuffleMode mode =
                getPrefs().contains("PLAYLIST_MODE") ? Playlist.ShuffleMode.valueOf(getPrefs().getString("PLAYLIST_MODE", null)) : null;

        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    private void savePosition() {
        if (layoutManager != null) {
            // Uses the first fully visible row; NO_POSITION (-1), as with an empty list, is stored
            // as 0 so restoring scrolls to the top.
            int listIndex =
                    layoutManager.findFirstCompletelyVisibleItemPosition();

            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }

            SharedPreferences sp = getPreferences(MODE_PRIVATE);

            if (sp != null) {
                SharedPreferences.Editor editor = sp.edit();

                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    // The playback state and current index are saved next to the scroll position,
                    // but only when a playlist exists.
                    if (playlist != null) {
                        editor.putString("playerState",
                                playlist.playbackState.name());
                        editor.putInt("currentTrack",
                                playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private boolean canWriteSettings() {
        boolean canWrite = true;

        // Before Android 6.0 (API 23) the settings-write permission is granted at install, so true
        // is returned without a check.
        if (Build.VERSION.SDK_INT
                >= Build.VERSION_CODES.M)
        {
            canWrite =
                    android.provider.Settings.System.canWrite(this);
        }

        return canWrite;
    }

    private boolean isPhoneCapable() {
        TelephonyManager manager =
                (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as capable; only a reported PHONE_TYPE_NONE blocks the
        // ringtone option.
        boolean phoneCapable =
                ((manager == null)
                        || (manager.getPhoneType()
                        != TelephonyManager.PHONE_TYPE_NONE));

        return phoneCapable;
    }

    private void showRefreshItem() {
        boolean startProgress = false;

        // With the menu item present, its action view becomes the progress layout. Without it, the
        // flag records the request so onCreateOptionsMenu can start the spinner later.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat
                    .setActionView(refreshMenuItem, R.layout.refresh_progress);
        } else {
            startProgress = true;
        }
        startProgressPending = startProgress;
    }

    private void refreshPlayerUi() {
        // Does nothing unless the service plays this screen's playlist, so another playlist's
        // progress never appears here.
        if ((audioService != null) && isPlayingPlaylist()) {
            if (audioService.isActive()) {
                // The title is written only when the cached view was dropped (by playTrack or
                // onStop); otherwise the NOW_PLAYING broadcasts keep it current.
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int position =
                        audioService.getPosition();

                setCurrentTimeText((position != -1)
                        ? TimeFormatter.format(position)
                        : "0:00");
                if (audioService.isPlaying()
                        && (currentTimeView != null))
                {
                    // Removing pending callbacks first keeps a single one-second update chain
                    // running, even when this method runs several times.
                    currentTimeView.removeCallbacks(progressUpdater);
                    currentTimeView.postDelayed(progressUpdater, 1000);
                }
            } else {
                setCurrentTimeText("0:00");
            }
            updatePlayPauseButtons(
                    audioService.isPlaying());
        }
    }

    private void savePlaylistFile() {
        // The playlist is published through the manager's static current playlist before the SAVE
        // intent is sent, because the intent carries only the file name.
        Intent intent =
                new Intent("com.mivorio.dev130378.app172387.Radio32385.PlaylistManager.action.SAVE",
                        null, this, Radio32385_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev130378.app172387.PlaylistManager.extra.FILENAME",
                "Radio32385_playlist.json");
        Radio32385_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void hideRefreshItem() {
        // Restores the plain refresh icon and cancels any pending spinner request.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat
                    .setActionView(refreshMenuItem, null);
        }
        startProgressPending = false;
    }

    // Keeps the service's playlist in step with a newly loaded one.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Nothing happens without a service or a new playlist. When the service has no playlist,
        // the new one is handed over without index matching.
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist servicePlaylist =
                    audioService.getPlaylist();

            if (servicePlaylist != null) {
                // ensureInitialized runs before the playlist comparisons below.
                Playlist.ensureInitialized();
                // When the service's list matches this screen's current list, the index transfer
                // is skipped and only the state is copied. When it matches neither the current nor
                // the new list, the service is left untouched.
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    int trackIndex = servicePlaylist.getCurrentIndex();

                    // The service's own index is trusted only when its item is the one the service
                    // is playing. Otherwise the playing item is searched in the new list, first as
                    // an item, then by URI, e.g. a track now at position 4 yields index 4.
                    if ((trackIndex == -1)
                            || !AudioItem.
                            areSame(servicePlaylist.getItem(trackIndex),
                                    audioService.getCurrentItem()))
                    {
                        AudioItem audioItem =
                                audioService.getCurrentItem();

                        if (audioItem
                                != null)
                        {
                            trackIndex = newPlaylist.indexOf(audioItem);
                            if (trackIndex == -1) {
                                trackIndex =
                                        newPlaylist.indexOfUri(
                                                audioItem.uri);
                            }
                        } else {
                            trackIndex = -1;
                        }
                    }
                    // The new list's current index changes only for a valid match, so -1 leaves
                    // its existing index in place.
                    if (newPlaylist.isValidIndex(trackIndex)) {
                        newPlaylist.setCurrentIndex(trackIndex);
                    }
                }
                // The service's playback state is copied so the new list reports the same playing
                // or paused status.
                newPlaylist.playbackState =
                        audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    @Override
    public final void onItemClick(int clickPosition) {
        // Negative positions, such as a click on a row no longer bound, are ignored.
        if (clickPosition < 0) {
            // Invalid position
            return;
        }

        playTrack(clickPosition);
        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int clickPosition) {
        AudioItem audioItem = null;

        // The item id of each entry is the row position, and its group is the action;
        // onContextItemSelected reads both back.
        if ((playlist != null) && playlist.isValidIndex(clickPosition)) {
            audioItem = playlist.getItem(clickPosition);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                // Group 6 opens track info and is offered only for an existing item; a missing
                // item gets a generic header instead.
                menu.add(6, clickPosition, 0,
                        R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.
                        audio_context_menu_title);
            }
            // The ringtone entry appears only on devices with telephony, matching the check in
            // setRingtoneFromTrack.
            if (ringtoneAllowed && isPhoneCapable()) {
                menu.add(1, clickPosition, 0,
                        R.string.audio_context_menu_ringtone);
            }
            if (notificationSoundAllowed) {
                menu.add(2,
                        clickPosition, 0,
                        R.string.audio_context_menu_notification_sound);
            }
            if (alarmSoundAllowed) {
                menu.add(3, clickPosition, 0,
                        R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(4, clickPosition, 0,
                        R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.
                Radio32385_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Reachability is decided by the shared static checker with the "material" key.
        return parentChecker.isReachable(
                this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(
                R.array.activity_000_classes);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent resultData)
    {
        switch (requestCode) {

            case 50:
                // Code 50 is the return from the settings-write screen. The right is checked again
                // because the user may have left without granting it.
                boolean canSetSettings = canWriteSettings();
                if (canSetSettings) {
                    // The retry runs only when both pending values survived;
                    // setSoundWithPermission then checks the storage permission as its second
                    // step.
                    if (permissionType != -1) {
                        if (permissionTrackIndex != -1) {
                            setSoundWithPermission(
                                    permissionType, permissionTrackIndex);
                        }
                    }
                } else {
                    permissionType = -1;
                    permissionTrackIndex = -1;
                }
                break;

            default:
                break;
        }
        // The superclass still receives every result, including code 50.
        super.onActivityResult(requestCode, resultCode,
                resultData);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        // A local copy of the service reference is used for the whole click.
        AudioService controller = audioService;

        if (view != null) {
            int id = view.getId();

            if (id == R.id.play) {
                if (controller != null) {
                    // The play button hands this playlist to the service and resumes at its
                    // current index, or at 0 without a playlist.
                    controller.setPlaylist(playlist);
                    controller.playerType = 3;
                    Intent intent =
                            new Intent(controller.getPlayAction(), null, this,
                                    controller.getClass());

                    intent.putExtra("com.mivorio.dev130378.app172387.extra.TRACK_INDEX",
                            (playlist != null) ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev130378.app172387.extra.PLAYER_TYPE",
                            3);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (controller != null) {
                    Intent intent =
                            new Intent(controller.getPauseAction(), null,
                                    this, controller.getClass());

                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (controller != null) {
                    Intent intent =
                            new Intent(controller.getStopAction(), null,
                                    this, controller.getClass());

                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // While the service plays this playlist, previous and next are forwarded to it.
                // Otherwise only this screen's cursor moves, and the list is redrawn to show the
                // new current row.
                if (isPlayingPlaylist()) {
                    Intent intent =
                            new Intent(controller.getPreviousAction(), null,
                                    this, controller.getClass());

                    startService(intent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter =
                            recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingPlaylist()) {
                    Intent intent =
                            new Intent(controller.getNextAction(), null,
                                    this, controller.getClass());

                    startService(intent);
                } else if (playlist != null) {
                    playlist.advance(
                            Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter =
                            recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                Playlist.ShuffleMode mode =
                        getPlaylistMode();
                // Any mode other than SEQUENTIAL counts as on, so a press switches it back to
                // SEQUENTIAL.
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, back to OFF, starting from the saved
                // name or "OFF" when none is saved; an unknown saved name makes valueOf throw.
                Playlist.RepeatMode mode =
                        Playlist.RepeatMode.valueOf(getPrefs().getString("REPEAT_MODE", "OFF"));

                switch (mode) {

                    case OFF:
                        setRepeatMode(Playlist.RepeatMode
                                        .ONE_TRACK,
                                getString(R.string
                                        .repeating_current_song));
                        break;

                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode
                                        .ALL_TRACKS,
                                getString(R.string
                                        .repeating_all_songs));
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
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id carries the track position set when the menu was built; -1 marks an entry
        // not built by this screen, which goes to the superclass.
        int trackIndex = item.getItemId();
        if (trackIndex == -1) {
            return super.onContextItemSelected(item);
        }

        Intent intent = null;

        switch (item.getGroupId()) {

            case 6:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        audioItem.type.isLiveStream();
                        trackInfoItem = audioItem;
                        // Dialog 3 is the progress dialog; its onPrepareDialog starts the lookup
                        // for trackInfoItem.
                        showDialog(3);
                    }
                }
                break;

            case 1:
                if (ringtoneAllowed) {
                    // Setting a sound takes two permission steps: the settings-write right first,
                    // here or through requestSettingsPermission, then storage inside
                    // setSoundWithPermission.
                    if (canWriteSettings()) {
                        setSoundWithPermission(1, trackIndex);
                    } else {
                        requestSettingsPermission(1, trackIndex);
                    }
                }
                break;

            case 2:
                if (notificationSoundAllowed) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(2, trackIndex);
                    } else {
                        requestSettingsPermission(2, trackIndex);
                    }
                }
                break;

            case 3:
                if (alarmSoundAllowed) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(3, trackIndex);
                    } else {
                        requestSettingsPermission(3, trackIndex);
                    }
                }
                break;

            case 4:
                if (shareAllowed) {
                    String message = "";
                    AudioItem audioItem = null;
                    int stringId;

                    if (playlist != null) {
                        audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            message = getPrefix(audioItem);
                            // If getPrefix yields an empty string, the shared text falls back to
                            // the listening-to phrase with the app name.
                            if (message.length() == 0) {
                                message =
                                        getString(R.string.listening_to,
                                                AppColors.getAppName(this,
                                                        accentColor));
                            }
                            intent =
                                    new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, message);
                        } else {
                            stringId =
                                    R.string.error_could_not_get_selected_item;
                            Toast.makeText(this, stringId,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        stringId = R.string.error_no_playlist;
                        Toast.makeText(this, stringId,
                                Toast.LENGTH_LONG).show();
                    }
                    // The share sheet opens only when an item was found; the error paths show a
                    // toast instead.
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;

            case 19:
                if (playlist != null) {
                    AudioItem audioItem =
                            playlist.getItem(trackIndex);

                    if (audioItem != null) {
                        // A connected cache service deletes the file directly; otherwise a DELETE
                        // intent carries the URI to the cache service.
                        if (cacheService != null) {
                            cacheService.deleteCachedFile(audioItem.uri);
                        } else {
                            intent =
                                    new Intent("com.mivorio.dev130378.app172387.AudioCache.action.DELETE",
                                            null,
                                            getApplicationContext(),
                                            AudioCacheService
                                                    .class);

                            intent.putExtra("com.mivorio.dev130378.app172387.extra.FROM_URI",
                                    audioItem.uri);
                            startService(intent);
                        }
                    }
                }
                break;

            case 13:
                // Cancelling a download needs the bound cache service; without it, nothing is
                // done.
                if ((playlist != null)
                        && (cacheService != null))
                {
                    AudioItem audioItem =
                            playlist.getItem(trackIndex);

                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;

            case 14:
            case 15:
                playTrack(trackIndex);
                getEventName();
                getActivityTitleForAnalytics();
                break;

            case 11:
                if (playlist != null) {
                    AudioItem audioItem =
                            playlist.getItem(trackIndex);

                    // Download-and-play applies only to downloadable items that are not live
                    // streams.
                    if ((audioItem != null)
                            && (audioItem.isDownloadable())
                            && !audioItem.type.isLiveStream())
                    {
                        // Two separate request codes from RequestCodes.next keep the play and load
                        // PendingIntents distinct, since PendingIntents with matching intents and
                        // the same request code would be treated as one.
                        int requestCode = RequestCodes.next();
                        Playlist playList = playlist;
                        String title = audioItem.title;
                        Intent playIntent =
                                new Intent("com.mivorio.dev130378.app172387.audio.action.PLAY",
                                        null, this,
                                        AudioService.class);
                        playIntent.putExtra("com.mivorio.dev130378.app172387.extra.TRACK_INDEX",
                                trackIndex);
                        playIntent.putExtra("com.mivorio.dev130378.app172387.extra.PLAYER_TYPE",
                                3);
                        if (playList != null) {
                            playIntent.putExtra("com.mivorio.dev130378.app172387.extra.PLAYLIST_ID",
                                    playList.id);
                        }
                        // The playlist id, the manager prefix and a PendingIntent that reloads the
                        // JSON list let the player service find this playlist when the download
                        // finishes.
                        playIntent.putExtra(
                                "com.mivorio.dev130378.app172387.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio32385_PlaylistManager.getPrefix());
                        if ((title != null) && !title.isEmpty()) {
                            playIntent.putExtra("com.mivorio.dev130378.app172387.extra.TITLE",
                                    title);
                        }
                        Intent loadIntent =
                                Radio32385_PlaylistManager.loadIntent(this,
                                        "Radio32385_playlist.json");

                        playIntent.putExtra(
                                "com.mivorio.dev130378.app172387.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this,
                                        RequestCodes.next(),
                                        loadIntent, 0));
                        PendingIntent playPendingIntent = PendingIntent.getService(
                                this, requestCode, playIntent, 0);
                        // The play PendingIntent travels with the download request, so playback
                        // starts once the file arrives; it goes directly to a bound cache service,
                        // otherwise by intent with AUTOPLAY set.
                        if (playPendingIntent != null) {
                            if (cacheService != null) {
                                cacheService.download(audioItem.uri, false, true, playPendingIntent);
                            } else {
                                intent = new Intent("com.mivorio.dev130378.app172387.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra(
                                        "com.mivorio.dev130378.app172387.extra.FROM_URI",
                                        audioItem.uri);
                                intent.putExtra(
                                        "com.mivorio.dev130378.app172387.extra.AUTOPLAY",
                                        true);
                                intent.putExtra(
                                        "com.mivorio.dev130378.app172387.extra.AUTOPLAY_INTENT",
                                        playPendingIntent);
                                startService(intent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;

            case 12:
                if (playlist != null) {
                    AudioItem audioItem =
                            playlist.getItem(trackIndex);

                    if ((audioItem != null)
                            && (audioItem.isDownloadable())
                            && !audioItem.type.isLiveStream())
                    {
                        if (cacheService != null) {
                            cacheService.downloadFile(audioItem.uri);
                        } else {
                            intent =
                                    new Intent("com.mivorio.dev130378.app172387.AudioCache.action.DOWNLOAD",
                                            null,
                                            getApplicationContext(),
                                            AudioCacheService
                                                    .class);
                            intent.putExtra("com.mivorio.dev130378.app172387.extra.FROM_URI",
                                    audioItem.uri);
                            intent.putExtra("com.mivorio.dev130378.app172387.extra.AUTOPLAY",
                                    false);
                            startService(intent);
                        }
                    }
                }
                break;

            case 16:
                // Pause and stop act only when the chosen row is the current track of the playlist
                // the service is playing.
                if ((audioService != null)
                        && (playlist != null)
                        && playlist.isSameAs(audioService
                        .getPlaylist()))
                {
                    boolean isCurrent =
                            playlist.isCurrentIndex(trackIndex);

                    if (isCurrent) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        intent =
                                new Intent(audioService.getPauseAction(),
                                        null, this,
                                        audioService.getClass());
                        startService(intent);
                    }
                }
                break;

            case 17:
                if ((audioService != null)
                        && (playlist != null)
                        && playlist.isSameAs(audioService
                        .getPlaylist()))
                {
                    boolean isCurrent =
                            playlist.isCurrentIndex(trackIndex);

                    if (isCurrent) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        intent =
                                new Intent(audioService.getStopAction(),
                                        null, this,
                                        audioService.getClass());
                        startService(intent);
                    }
                }
                break;

            case 18:
                if ((audioService != null)
                        && (playlist != null))
                {
                    boolean changed = false;

                    // Resetting progress stops playback first when the row is the track being
                    // played, then sets its stored progress to 0. For other rows only the progress
                    // is reset, and that needs the cache service.
                    if (playlist.isSameAs(audioService.getPlaylist())
                            && playlist.isCurrentIndex(trackIndex)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.stopPlayback();
                        if (cacheService != null) {
                            cacheService
                                    .updateProgress(
                                            playlist.getUri(trackIndex),
                                            0);
                        }
                        changed = true;
                    } else if (cacheService != null) {
                        cacheService
                                .updateProgress(
                                        playlist.getUri(trackIndex),
                                        0);
                        changed = true;
                    }
                    // The list is redrawn only when something changed.
                    if (changed) {
                        RecyclerView.Adapter adapter =
                                recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }

        // Every handled group reports true; unknown groups returned earlier through the
        // superclass.
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio32385_activity_title);

        // Radio control bar
        ViewStub stub =
                (ViewStub) findViewById(R.id.music_controls);
        // The control bar layout is inflated into the stub; if inflation yields no view, the stub
        // is hidden instead.
        if (stub != null) {
            stub.setLayoutResource(
                    R.layout.radio_controls);
            // NO_ID lets the inflated view keep the id from its own layout.
            stub.setInflatedId(View.NO_ID);
            View v =
                    stub.inflate();

            if (v == null) {
                stub.setVisibility(View.GONE);
            }
        }
        if (playButton == null) {
            playButton =
                    (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton =
                    (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        if (stopButton == null) {
            stopButton =
                    (ImageButton) findViewById(R.id.stop);
        }
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }
        // The list is set up with a fixed size and a vertical LinearLayoutManager; savePosition
        // and setupPlaylistList use this manager.
        recyclerView =
                (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (accentColor == -1) {
            accentColor = AppColors.getDefaultColor(this);
        }
        boolean trackInfoActive;

        // Only a recreated activity restores dialog and menu state; a fresh start leaves
        // trackInfoActive false.
        if (savedInstanceState != null) {
            trackInfoActive =
                    savedInstanceState.getBoolean(
                            "ShowingTrackInfo");
            showingTrackInfo = trackInfoActive;
            lastBadHtml = savedInstanceState.getString(
                    "LastBad7Html");
            trackInfoItem =
                    (AudioItem) savedInstanceState.getParcelable(
                            "GettingTrackInfo");
            // A saved pending lookup item counts as an active dialog, even if the dialog was not
            // yet showing.
            if (trackInfoItem != null) {
                trackInfoActive = true;
            }
            trackInfoTitle = savedInstanceState.getString(
                    "TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString(
                    "TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString(
                    "TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString(
                    "TrackInfoYear");
            trackInfoShoutcast =
                    savedInstanceState.getString(
                            "TrackInfoShoutcast");
            trackInfoDescription =
                    savedInstanceState.getString(
                            "TrackInfoDescription");
            trackInfoScrollY =
                    savedInstanceState.getInt(
                            "TrackInfoScrollY", 0);
            statusText =
                    savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressPending =
                    savedInstanceState.getBoolean(
                            "StartProgressWhenActionReady");
            needRefreshAction =
                    savedInstanceState.getBoolean(
                            "NeedRefreshAction");
            playlistExpandable =
                    savedInstanceState.getBoolean(
                            "PlaylistIsExpandable");
        } else {
            trackInfoActive = false;
        }

        // Load or restore playlist data.
        Intent intent = getIntent();

        if (intent != null) {
            // Autoplay from the launch intent is stored here; it waits for both the playlist and
            // the service.
            autoPlayTrack = intent.
                    getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification",
                    false);
        }
        autoPlayPending = false;
        // A manager already loading or expanding will broadcast its result, so a new load or build
        // starts only when it is idle.
        if (!Radio32385_PlaylistManager.isLoadingOrExpanding(
                this))
        {
            playlistExpandable =
                    Playlist.isExpandable(this,
                            R.array.Radio32385_track_types,
                            R.array.Radio32385_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // The saved list may be up to one day old. When a track info dialog was active or
                // pending, a max age of 0 is passed instead.
                loadPlaylist((!showingTrackInfo && !trackInfoActive)
                        ? TimeUnit.DAYS.toMillis(1)
                        : 0L);
            } else {
                // Without expansion the playlist is built here from the four resource arrays and
                // bound to the list at once.
                Playlist.PlaylistExpander expander =
                        new Playlist.PlaylistExpander(this);

                expander.path =
                        "Radio32385/radio_playlist_172387_130378_32385";
                expander = expander.fromResources(this,
                        R.array.Radio32385_track_files,
                        R.array.Radio32385_track_titles,
                        R.array.Radio32385_track_descriptions,
                        R.array.Radio32385_track_types);
                expander.source =
                        Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getPlaylistMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.id = getClass().getName();
                playlist = expander.build();
                setupPlaylistList();
            }
        } else {
            // While the manager is busy, a fresh start recomputes the expandable and refresh
            // flags; a recreated activity keeps its restored values.
            if (savedInstanceState == null) {
                needRefreshAction =
                        playlistExpandable =
                                Playlist.isExpandable(this,
                                        R.array.Radio32385_track_types,
                                        R.array.Radio32385_track_files);
            }
            if (Radio32385_PlaylistManager.isExpanding(
                    this))
            {
                showRefreshItem();
            }
        }
        // Hardware volume keys control the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdLoader.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display =
                ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).
                        getDefaultDisplay();

        if (display != null) {
            // The display rotation at creation is recorded in lastRotation.
            lastRotation = display.getRotation();
        }
        // -1 makes applyToolbarColor take colours from the toolbar theme until a swatch arrives.
        applyToolbarColor(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch (id) {

            case 2:
                // Dialog 2's view is inflated once and kept in trackInfoView, so onPrepareDialog
                // and onSaveInstanceState can reach its fields.
                trackInfoView =
                        LayoutInflater.from(this).inflate(
                                R.layout.audio_track_info, null);
                android.support.v7.app.AlertDialog.Builder builder =
                        new android.support.v7.app
                                .AlertDialog.Builder(this);

                // Both OK and cancel clear showingTrackInfo, so the dialog is not reopened after
                // recreation.
                builder.setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok,
                                new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(
                                            DialogInterface dialog, int which) {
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

            case 3:
                ProgressDialog progressDialog =
                        new ProgressDialog(this);

                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(
                        new DialogInterface.OnCancelListener() {

                            @Override
                            public void onCancel(DialogInterface dialog) {
                                // Cancelling the progress dialog aborts a running lookup and
                                // removes the dialog, so onTrackInfoLoaded never runs for it.
                                if (trackInfoTask != null) {
                                    trackInfoTask.cancel(true);
                                    trackInfoTask = null;
                                    trackInfoItem = null;
                                    removeDialog(3);
                                }
                            }
                        });
                dialog = progressDialog;
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.radio_list_options_menu, menu);
        // The share item is forced to always appear in the toolbar with the share icon, or removed
        // when sharing is off.
        if (shareMenuVisible) {
            MenuItem item =
                    menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(
                            MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh item is kept only when a refresh action is needed, and a spinner requested
        // earlier is started now that the item exists.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressPending) {
                showRefreshItem();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.load(this,
                (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy() {
        // The lookup is cancelled and references dropped, so no callback reaches a destroyed
        // activity.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int itemId = item.getItemId();
        boolean handled = false;

        switch (itemId) {
            case R.id.goto_current_track:
                handled = true;
                // The current-track item always answers with the no_current_track toast.
                Toast.makeText(this, R.string.no_current_track,
                        Toast.LENGTH_LONG).show();
                break;

            case R.id.shuffle_mode_on:
                // The shuffle items change the mode but leave handled false, so the item also goes
                // to the superclass, whose answer is returned.
                setPlaylistMode(
                        Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                setPlaylistMode(
                        Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.repeat_mode_off:
                // The repeat items act, and count as handled, only when a playlist exists.
                if (playlist != null) {
                    handled = true;
                    setRepeatMode(Playlist.RepeatMode.OFF,
                            null);
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    handled = true;
                    setRepeatMode(Playlist.RepeatMode
                                    .ONE_TRACK,
                            null);
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    handled = true;
                    setRepeatMode(Playlist.RepeatMode
                                    .ALL_TRACKS,
                            null);
                }
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent intent =
                            new Intent(audioService.getStopAction(),
                                    null, this,
                                    audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;

            case R.id.refresh:
                // Refresh saves the scroll position before rebuilding, so setupPlaylistList can
                // restore it when PLAYLIST_EXPANDED arrives.
                savePosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            case R.id.share: {
                String message = "";
                AudioItem audioItem = null;

                // While the service is active, the share text uses its now-playing text, skipping
                // the no_track placeholder, and appends the current item's URI when it is remote.
                if ((audioService != null)
                        && audioService.isActive())
                {
                    String nowPlaying = audioService.getNowPlayingText();
                    if ((nowPlaying != null)
                            && (nowPlaying.length() > 0)
                            && !nowPlaying.equals(
                            getString(R.string.
                                    no_track)))
                    {
                        message =
                                getString(R.string.listening_to,
                                        nowPlaying);
                    }
                    audioItem = audioService.getCurrentItem();
                    if ((audioItem != null)
                            && audioItem.isRemote())
                    {
                        if (message.length() > 0) {
                            message += " ";
                        }
                        message += audioItem.uri;
                    }
                } else if ((playlist != null)
                        && (playlist.getCurrentIndex() != -1)) {
                    // With no active service, the playlist's current item is described by
                    // getPrefix, but only when a current index is set.
                    message = getPrefix(playlist.getCurrentItem());
                }
                // An empty message falls back to the listening-to phrase with the app name, so the
                // share text is never blank.
                if (message.length() == 0) {
                    message =
                            getString(R.string.listening_to,
                                    AppColors.getAppName(this, accentColor));
                }
                Intent intent =
                        new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(intent);
                handled = true;
                break;
            }

            default:
                break;
        }

        if (!handled) {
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

        // Save the current position in the list.
        savePosition();

        // retainingInstance is cleared on every pause and set again by
        // onRetainCustomNonConfigurationInstance.
        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            // Dialog 2 is filled only while showingTrackInfo is set and its view exists; each
            // section's heading, divider and text are shown together or hidden together.
            if (showingTrackInfo
                    && (trackInfoView != null))
            {
                TextView tv = (TextView) trackInfoView.
                        findViewById(R.id.title_text);
                if (tv != null) {
                    tv.setText(((trackInfoTitle != null)
                            && (trackInfoTitle
                            .length() > 0))
                            ? trackInfoTitle
                            : getString(R.string
                            .track_has_no_title));
                }

                View heading = trackInfoView.
                        findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(
                        R.id.artist_line);
                tv =
                        (TextView) trackInfoView.
                                findViewById(R.id.artist_text);
                if ((trackInfoArtist != null)
                        && (trackInfoArtist.length() > 0)) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoArtist);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.
                        findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(
                        R.id.album_line);
                tv =
                        (TextView) trackInfoView.
                                findViewById(R.id.album_text);
                if ((trackInfoAlbum != null)
                        && (trackInfoAlbum.length() > 0)) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoAlbum);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.
                        findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(
                        R.id.year_line);
                tv =
                        (TextView) trackInfoView.
                                findViewById(R.id.year_text);
                if ((trackInfoYear != null)
                        && (trackInfoYear.length() > 0)) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoYear);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.
                        findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(
                        R.id.shoutcast_line);
                tv =
                        (TextView) trackInfoView.
                                findViewById(R.id.shoutcast_text);
                if ((trackInfoShoutcast != null)
                        && (trackInfoShoutcast.length() > 0)) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoShoutcast);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.
                        findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(
                        R.id.description_line);
                tv =
                        (TextView) trackInfoView.
                                findViewById(R.id.description_text);
                if ((trackInfoDescription != null)
                        && (trackInfoDescription.
                        length() > 0)) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoDescription);
                        tv.setVisibility(View.VISIBLE);
                        final ScrollView sv =
                                (ScrollView) trackInfoView
                                        .findViewById(R.id.scrollview);
                        if (sv != null) {
                            // The scroll is posted so it runs after the dialog lays out the new
                            // text; scrolling earlier could be clamped to the old height.
                            sv.post(
                                    new Runnable() {

                                        @Override
                                        public void run() {
                                            sv.scrollTo(0,
                                                    trackInfoScrollY);
                                        }
                                    });
                        }
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            // Dialog 3 is starting: the lookup for trackInfoItem begins here, and
            // onTrackInfoLoaded or a posted runnable finishes it.
            final AudioItem item = trackInfoItem;

            if (item != null) {
                if (item.type.isLiveStream()) {
                    // A stream whose URI equals lastBadHtml is not queried again; the dialog opens
                    // at once with empty server info.
                    if (isNewTrackInfo(item.uri)) {
                        trackInfoItem = item;
                        StreamInfoTask streamTask =
                                new StreamInfoTask(new StreamResultListener(this, item));
                        trackInfoTask = streamTask;
                        streamTask.execute(
                                item.uri);
                    } else {
                        onTrackInfoLoaded(item,
                                ShoutcastInfo.empty());
                    }
                    return;
                }
                // Non-stream items use a metadata callback; assets are read from the app's assets
                // and other items are fetched by URI.
                trackInfoItem = item;
                TrackInfoCallback metadataCallback =
                        new TrackInfoReadyCallback(this, item);

                if (item.isAsset()) {
                    AudioMetadataTask metadataTask =
                            new AudioMetadataTask(
                                    metadataCallback);
                    trackInfoTask = metadataTask;
                    try {
                        String path = item.uri;
                        String directory =
                                (playlist != null) ? playlist.folder : null;

                        // The asset path is made relative to the playlist folder when there is
                        // one, e.g. folder "music" and URI "a.mp3" give "music/a.mp3".
                        if ((directory
                                != null)
                                && !"".equals(directory))
                        {
                            path =
                                    directory
                                            + "/"
                                            + path;
                        }
                        metadataTask.execute(
                                getAssets().openFd(path));
                    } catch (IOException e) {
                        e.printStackTrace();
                        // If the asset cannot be opened the dialog still opens, with the item's
                        // title and description, posted to the handler.
                        trackInfoTask = null;
                        trackInfoItem = null;
                        if (handler != null) {
                            handler.post(
                                    new ShowTrackInfoRunnable(this, item));
                        }
                    }
                } else {
                    RemoteTrackInfoTask remoteTask =
                            new RemoteTrackInfoTask(
                                    metadataCallback);
                    trackInfoTask = remoteTask;
                    remoteTask.execute(
                            item.uri);
                }
            } else if (handler != null) {
                // Without an item there is nothing to look up, so an error runnable is posted
                // instead.
                handler.post(new TrackInfoErrorRunnable(this));
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults)
    {
        switch (requestCode) {
            case 1: {
                // grantResults can be empty when the request is interrupted, so the length is
                // checked before the first result is read.
                if ((grantResults.length > 0)
                        &&
                        (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    setRingtoneFromTrack(
                            permissionTrackIndex,
                            RingtoneManager.TYPE_RINGTONE);
                }
            }
            break;
            case 2:
                if ((grantResults.length > 0)
                        &&
                        (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    setRingtoneFromTrack(
                            permissionTrackIndex,
                            RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if ((grantResults.length > 0)
                        &&
                        (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    setRingtoneFromTrack(
                            permissionTrackIndex,
                            RingtoneManager.TYPE_ALARM);
                }
                break;
            // Request codes other than 1 to 3 go to the superclass, but the pending sound request
            // is cleared below in every case.
            default:
                super.onRequestPermissionsResult(requestCode,
                        permissions, grantResults);
                break;
        }
        permissionType = -1;
        permissionTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists refresh on restart: EXPANDED re-expands from resources, SAVED
        // reloads a file up to one day old, and any other status does nothing.
        if (playlistExpandable) {
            AdLoader.reset();
            PlaylistStatus status =
                    Radio32385_PlaylistManager
                            .readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(TimeUnit.DAYS.toMillis(1));
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedState) {
        super.onRestoreInstanceState(savedState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // The flag marks that the activity is being retained for a configuration change.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The pending item is saved only while a lookup is running; onCreate treats its presence
        // as an active dialog.
        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog only while it is showing; otherwise the
        // last stored value is saved.
        if (showingTrackInfo && (trackInfoView != null)) {
            View sv = trackInfoView.findViewById(R.id.scrollview);
            if (sv != null) {
                trackInfoScrollY = sv.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressPending);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Get the user's current audio player preference.
        playerMode = PodcastPreferences.getPlayerType(this);
        // START with player type 3 binds the player service and creates it if needed;
        // serviceBinding guards against a second bind before the connection arrives.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent =
                    new Intent("com.mivorio.dev130378.app172387.audio.action.START", null, this,
                            AudioService.class);

            intent.putExtra("com.mivorio.dev130378.app172387.extra.PLAYER_TYPE", 3);
            bindService(intent, playerConnection, BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
            // The flag is set before the connection completes, so a quick onStop after this still
            // unbinds.
            cacheBound = true;
        }
        // Each receiver is registered only if absent; onStop unregisters and nulls them, so every
        // start registers a fresh set.
        if (audioServiceReceiver == null) {
            IntentFilter filter =
                    new IntentFilter("com.mivorio.dev130378.app172387.broadcast.STATE_CHANGED");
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
            IntentFilter filter =
                    new IntentFilter("com.mivorio.dev130378.app172387.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev130378.app172387.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter filter =
                    new IntentFilter(
                            "com.mivorio.dev130378.app172387.Radio32385.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev130378.app172387.Radio32385.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev130378.app172387.Radio32385.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev130378.app172387.Radio32385.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev130378.app172387.Radio32385.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(
                        playlistReceiver, filter);
            }
        }
        // On a first start the service is usually not connected yet, so this does nothing until
        // onServiceConnected calls it again.
        refreshPlayerUi();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // An expandable playlist is saved on stop unless the manager is already saving or
        // expanding, which would write the file anyway.
        if (playlistExpandable) {
            if (!Radio32385_PlaylistManager
                    .isSavingOrExpanding(this))
            {
                savePlaylistFile();
            }
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // Unbinding is needed even while a bind is still pending, since bindService was already
        // called.
        if (serviceBound || serviceBinding) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheService = null;
        }
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(
                    audioServiceReceiver);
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
        // The progress chain and blinker stop, and the time is left visible, so the next start
        // does not find it hidden mid-blink.
        if (currentTimeView != null) {
            currentTimeView.removeCallbacks(progressUpdater);
        }
        if (blinker != null) {
            blinker.stop();
            if (currentTimeView != null) {
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
        // Cached views are dropped so the next refresh looks them up again.
        trackTitleView = null;
        seekBar = null;
        hideRefreshItem();
    }

    @Override
    protected void onToolbarSwatchReady(int toolbarColor,
                                        int statusbarColor)
    {
        // -1 means the swatch has no toolbar colour, so the current background is kept.
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;
            LinearLayout controls =
                    (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(this.toolbarColor);
            }
        }
        applyToolbarColor(statusbarColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    private void applyToolbarColor(int statusbarColor)
    {
        // -1 takes the text colour of the toolbar theme; any other value is used directly as the
        // icon and text colour.
        if (statusbarColor == -1) {
            int themeId =
                    ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                this.toolbarThemeColor =
                        ThemeUtils.getTextColor(
                                ThemeUtils.getThemeStyle(this, themeId));
            }
        } else {
            this.toolbarThemeColor = statusbarColor;
        }
        // The alternate colour starts equal to the base and becomes the theme's tint colour over
        // it when a toolbar theme resolves.
        this.toolbarColorAlt = this.toolbarThemeColor;
        int themeId =
                ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            this.toolbarColorAlt =
                    ThemeUtils.getTintColor(
                            ThemeUtils.getThemeStyle(this, themeId),
                            this.toolbarThemeColor);
        }
        // The base colour tints the play, pause and stop icons through SRC_IN and colours the
        // title and time text, so the controls contrast with the bar.
        ImageView img = (ImageView)
                                findViewById(R.id.play);
        if (img != null) {
            img.setColorFilter(this.toolbarThemeColor,
                    PorterDuff.Mode.SRC_IN);
        }
        img = (ImageView) findViewById(R.id.pause);
        if (img != null) {
            img.setColorFilter(this.toolbarThemeColor,
                    PorterDuff.Mode.SRC_IN);
        }
        TextView tv =
                (TextView) findViewById(R.id.track_title);
        if (tv != null) {
            tv.setTextColor(this.toolbarThemeColor);
        }
        tv = (TextView) findViewById(R.id.time_current);
        if (tv != null) {
            tv.setTextColor(this.toolbarThemeColor);
        }
        img = (ImageView) findViewById(R.id.stop);
        if (img != null) {
            img.setColorFilter(this.toolbarThemeColor,
                    PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Background pass that brings each playlist item's cache record in line with the files on disk
     * and with the player's state, starting queued downloads where allowed. It returns whether
     * anything changed, and onPostExecute then redraws the list on the UI thread.
     */
    final class CacheSyncTask extends AsyncTask
    {
        Radio32385 owner;

        @Override
        protected final Object doInBackground(Object[] args)
        {
            // The playlist and both services are read from the owner once, so the whole pass works
            // with the same references.
            Playlist currentPlaylist = owner.playlist;
            AudioCacheService cacheService = owner.cacheService;
            AudioService currentAudioService = owner.audioService;
            boolean update = false;

            if ((currentPlaylist != null)
                    && (cacheService != null))
            {
                // The download rule is read once per pass, so a change during the pass is seen only
                // by the next one.
                boolean allowDownload =
                        NetworkState.isDownloadAllowed();

                if (currentAudioService != null) {
                    // Player-state updates apply only when the service plays this playlist; in
                    // that case the service's current item marks the current track.
                    boolean playlistPlaying =
                            currentPlaylist.isSameAs(currentAudioService
                                    .getPlaylist());
                    AudioItem nowPlayingItem =
                            playlistPlaying
                                    ? currentAudioService.getCurrentItem()
                                    : AudioItem.empty();

                    int numberOfTracks = currentPlaylist.size();
                    // isCancelled is checked on every iteration, so onStop's cancel ends the pass
                    // within one item.
                    for (int index = 0; ((index < numberOfTracks)
                            && !isCancelled())
                                 ; index++)
                    {
                        AudioItem item =
                                currentPlaylist.getItem(index);

                        if (item != null) {
                            String filename = item.uri;
                            boolean currentTrack =
                                    item.isSameTrack(nowPlayingItem);

                            // Only tracks with a cache record are reconciled; the player-state
                            // step below runs for every item.
                            if (cacheService
                                    .isTracked(filename))
                            {
                                CacheItem cacheItem =
                                        cacheService
                                                .getCacheItem(filename);

                                // A record flagged as cached loses the flag when its file is gone.
                                if (cacheItem.pinned) {
                                    // Cached file
                                    boolean stillExists =
                                            (cacheService != null)
                                                    && (cacheItem.fileName
                                                    != null)
                                                    && (cacheItem.fileName
                                                    .length()
                                                    > 0)
                                                    &&
                                                    new File(
                                                            cacheService
                                                                    .getCachedPath(
                                                                            cacheItem.fileName)
                                                    )
                                                            .exists();

                                    if (!stillExists) {
                                        cacheService.setItemFlag(
                                                filename, false);
                                        update = true;
                                    }
                                } else {
                                    // An unpinned DOWNLOADED record is pinned when its file exists
                                    // and reset to NONE when it is gone; either way the list needs
                                    // a redraw.
                                    if (cacheItem
                                            .state
                                            == CacheItem.CacheState
                                            .DOWNLOADED)
                                    {
                                        boolean stillExists = false;

                                        if ((cacheService
                                                != null)
                                                && (cacheItem
                                                .fileName
                                                != null)
                                                && (cacheItem
                                                .fileName
                                                .length()
                                                > 0))
                                        {
                                            File file =
                                                    new File(
                                                            cacheService
                                                                    .getCachedPath(
                                                                            cacheItem.fileName));

                                            stillExists =
                                                    file.
                                                            exists();
                                        }
                                        if (stillExists) {
                                            cacheService.setItemFlag(
                                                    filename, true);
                                        } else {
                                            cacheService.setItemStatus(
                                                    filename,
                                                    CacheItem.CacheState.NONE);
                                        }
                                        update = true;
                                    }
                                }

                                CacheItem.CacheState state =
                                        cacheItem.state;

                                // Queued items start downloading only when the network rule allows
                                // it and the item is downloadable and not a live stream.
                                if (allowDownload
                                        && (state == CacheItem.CacheState.QUEUED))
                                {
                                    if (item.isDownloadable()
                                            && !item.type.isLiveStream())
                                    {
                                        cacheService.downloadFile(
                                                item.uri);
                                    }
                                } else {
                                    // A record still marked PLAYING or STREAMING that is not the
                                    // service's current track on this playlist is set back to
                                    // STOPPED.
                                    if (((state == CacheItem.CacheState.PLAYING)
                                            || (state == CacheItem.CacheState.STREAMING))
                                            && (!playlistPlaying
                                            || !currentTrack))
                                    {
                                        cacheService.setItemStatus(
                                                filename,
                                                CacheItem.CacheState.STOPPED);
                                        update = true;
                                    }
                                }
                            }
                            // The current track's record follows the player: STREAMING or PLAYING
                            // while playing, PAUSED while paused; when stopped, it is left
                            // unchanged.
                            if (playlistPlaying
                                    && currentTrack)
                            {
                                if (currentAudioService.isPlaying()) {
                                    if (currentAudioService
                                            .isStreaming())
                                    {
                                        cacheService.setItemStatus(
                                                filename,
                                                CacheItem.CacheState.STREAMING);
                                    } else {
                                        cacheService.setItemStatus(
                                                filename,
                                                CacheItem.CacheState.PLAYING);
                                    }
                                    update = true;
                                } else if (currentAudioService
                                .isPaused())
                                {
                                    cacheService.setItemStatus(
                                            filename,
                                            CacheItem.CacheState.PAUSED);
                                    update = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a player service there is no playback state, so only the file checks
                    // run.
                    int numberOfTracks = currentPlaylist.size();
                    for (int index = 0; ((index < numberOfTracks)
                            && !isCancelled())
                                 ; index++)
                    {
                        AudioItem item =
                                currentPlaylist.getItem(index);

                        if (item != null) {
                            String filename = item.uri;
                            if (cacheService
                                    .isTracked(filename))
                            {
                                CacheItem cacheItem =
                                        cacheService
                                                .getCacheItem(filename);

                                boolean stillExists =
                                        (cacheService != null)
                                                && (cacheItem.fileName
                                                != null)
                                                && (cacheItem.fileName
                                                .length()
                                                > 0)
                                                &&
                                                new File(
                                                        cacheService
                                                                .getCachedPath(
                                                                        cacheItem.fileName)
                                                )
                                                        .exists();

                                // Unchanged records use continue to skip the update flag; only
                                // pins removed, pins added and resets to NONE mark the pass as
                                // changed.
                                if (cacheItem.pinned) {
                                    // Cached file
                                    if (stillExists) {
                                        continue;
                                    }
                                    cacheService.setItemFlag(
                                            filename, false);
                                } else {
                                    if (cacheItem.state
                                            != CacheItem.CacheState.DOWNLOADED)
                                    {
                                        continue;
                                    }
                                    if (stillExists) {
                                        cacheService.setItemFlag(
                                                filename, true);
                                    } else {
                                        cacheService.setItemStatus(
                                                filename,
                                                CacheItem.CacheState.NONE);
                                    }
                                }
                                update = true;
                            }
                        }
                    }
                }
            }

            // The result is boxed because this raw AsyncTask passes Object to onPostExecute.
            return new Boolean(update);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean update =
                    (Boolean) result;

            // A cancelled pass, an unchanged playlist or a missing list leaves the screen as it
            // is.
            if (!isCancelled() && update
                    && (owner.recyclerView != null))
            {
                RecyclerView.Adapter adapter = owner.recyclerView.
                        getAdapter();

                if ((adapter != null)) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Receives player broadcasts and mirrors them in the control bar, the time and the list.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {

        public AudioServiceReceiver() {
            super();
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // All player broadcasts are ignored unless the service is playing this screen's
            // playlist.
            if (!isPlayingPlaylist()) {
                return;
            }
            if ("com.mivorio.dev130378.app172387.broadcast.STATE_CHANGED"
                    .equals(action)) {
                String stateName = intent.getStringExtra(
                        "com.mivorio.dev130378.app172387.extra.STATE");
                intent.getIntExtra(
                        "com.mivorio.dev130378.app172387.extra.PLAYER_TYPE", 0);

                // stateName must be the name of an AudioService.PlaybackState. valueOf throws on null or
                // unknown names.
                switch (AudioService.PlaybackState.valueOf(stateName)) {

                    // Preparing shows the pause button early, stops any blinking and resets
                    // progress to 0:00.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        if (blinker != null) {
                            if (currentTimeView != null) {
                                blinker.stop();
                                currentTimeView.
                                        setVisibility(View.VISIBLE);
                            }
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;

                    // Playing restarts the one-second progress chain through refreshPlayerUi and
                    // stops blinking.
                    case Playing:
                        refreshPlayerUi();
                        updatePlayPauseButtons(true);
                        if (blinker != null) {
                            if (currentTimeView != null) {
                                blinker.stop();
                                currentTimeView.
                                        setVisibility(View.VISIBLE);
                            }
                        }
                        break;

                    // Paused shows the play button and starts blinking the frozen time.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;

                    // Stopped resets the seek bar, looked up lazily, and the time, and blanks the
                    // title unless it already shows the no_track text.
                    case Stopped:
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
                                currentTimeView.setVisibility(
                                        View.VISIBLE);
                            }
                        }
                        if ((statusText != null)
                                && !statusText.equals(
                                getString(R.string.
                                        no_track)))
                        {
                            setTrackTitle("");
                        }
                        break;

                    default:
                        break;
                }
                // Every state change redraws the list, so row indicators follow playback.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev130378.app172387.broadcast.POSITION_CHANGED"
                               .equals(action)) {
                // The position extra defaults to 0 when absent.
                if (seekBar != null) {
                    int position = intent.getIntExtra(
                            "com.mivorio.dev130378.app172387.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(position);
                    setCurrentTimeText(
                            TimeFormatter.format(position));
                } else {
                    int position = intent.getIntExtra(
                            "com.mivorio.dev130378.app172387.extra.SEEK_POSITION", 0);

                    setCurrentTimeText(
                            TimeFormatter.format(position));
                }
            } else if ("com.mivorio.dev130378.app172387.broadcast.NOW_PLAYING_TEXT_CHANGED"
                               .equals(action)) {

                String nowPlayingText = intent.getStringExtra(
                        "com.mivorio.dev130378.app172387.extra.NOW_PLAYING_TEXT");

                // An empty now-playing text becomes the no_track string.
                if ((nowPlayingText == null) || (nowPlayingText.length() == 0))
                {
                    nowPlayingText =
                            getString(R.string.no_track);
                } else {
                    // After a stop the title stays blank: new text is dropped while the service is
                    // stopped, unless the title already reads no_track.
                    if ((audioService != null)
                            && (audioService.getState()
                            == AudioService.PlaybackState.Stopped)
                            && (statusText != null)
                            && !statusText.equals(
                            getString(R.string.
                                    no_track)))
                    {
                        nowPlayingText = "";
                    }
                }

                setTrackTitle(nowPlayingText);
            } else if (!"com.mivorio.dev130378.app172387.broadcast.TRACK_CHANGED"
                               .equals(action)
                    && "com.mivorio.dev130378.app172387.broadcast.ERROR"
                    .equals(action))
            {
                // TRACK_CHANGED matches none of these branches; ERROR shows its message in the
                // title when one is supplied.
                String errorMessage = intent.getStringExtra(
                        "com.mivorio.dev130378.app172387.extra.ERROR_MESSAGE");

                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {

        public AudioCacheServiceReceiver() {
            super();
        }

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {

        public SetRingtoneReceiver() {
            super();
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // No action is taken for these broadcasts.
            if ("com.mivorio.dev130378.app172387.SetRingtoneService.RINGTONE_SET"
                    .equals(action)) {
            } else if ("com.mivorio.dev130378.app172387.SetRingtoneService.ERROR"
                               .equals(action)) {
            }
        }
    }

    /**
     * Receives playlist manager results and swaps in the loaded or expanded playlist, or
     * re-expands and clears the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {

        public PlaylistManagerReceiver() {
            super();
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev130378.app172387.Radio32385.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                boolean needsPlay = false;

                if (audioService != null) {
                    Playlist servicePlaylist =
                            audioService.getPlaylist();

                    // needsPlay is decided against the old playlist before it is replaced: true
                    // when the service has no list or holds the same list.
                    if ((servicePlaylist ==
                            null)
                            || servicePlaylist.isSameAs(playlist))
                    {
                        needsPlay = true;
                    }
                }

                Playlist.ShuffleMode shuffleMode =
                        getPlaylistMode();
                // The manager hands the result over through its static current playlist, not in
                // the broadcast.
                Playlist loadedPlaylist =
                        Radio32385_PlaylistManager
                                .getCurrentPlaylist();

                if (loadedPlaylist != null) {
                    // A loaded playlist gets the saved repeat mode and the shuffle mode from
                    // getPlaylistMode. It is then synced into the service, shown, and written back
                    // to the JSON file.
                    playlist = loadedPlaylist;
                    playlist.repeatMode = Playlist.RepeatMode.valueOf(getPrefs().getString("REPEAT_MODE", "OFF"));
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    setupPlaylistList();
                    // The loaded list is written back to the JSON file with the modes applied
                    // above.
                    savePlaylistFile();
                    if (needsPlay) {
                        // needsPlay is true only with a service present, so audioService is not
                        // null here.
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    // After the swap, the UI is refreshed, and blinking resumes if the service is
                    // paused on this playlist.
                    refreshPlayerUi();
                    if ((audioService != null)
                            && isPlayingPlaylist()
                            && (audioService.getState() == AudioService.PlaybackState.Paused))
                    {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            } else if ("com.mivorio.dev130378.app172387.Radio32385.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                               .equals(action)) {
                // No usable saved list, so the playlist is rebuilt from resources.
                expandPlaylist();
            } else if ("com.mivorio.dev130378.app172387.Radio32385.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action))
            {
                boolean needsPlay = false;

                if (audioService != null) {
                    Playlist servicePlaylist =
                            audioService.getPlaylist();

                    if ((servicePlaylist ==
                            null)
                            || servicePlaylist.isSameAs(playlist))
                    {
                        needsPlay = true;
                    }
                }

                Playlist.ShuffleMode shuffleMode =
                        getPlaylistMode();
                Playlist expandedPlaylist =
                        Radio32385_PlaylistManager
                                .getCurrentPlaylist();

                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = Playlist.RepeatMode.valueOf(getPrefs().getString("REPEAT_MODE", "OFF"));
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    setupPlaylistList();
                    // Unlike the loaded case, no save is requested here, because expandPlaylist
                    // already asked the manager to save after expanding.
                    if (needsPlay) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                hideRefreshItem();
            } else if (!"com.mivorio.dev130378.app172387.Radio32385.PlaylistManager.broadcast.PLAYLIST_SAVED"
                               .equals(action)
                    && "com.mivorio.dev130378.app172387.Radio32385.PlaylistManager.broadcast.ERROR"
                    .equals(action))
            {
                String statusString = intent.getStringExtra(
                        "com.mivorio.dev130378.app172387.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // The status extra must name a PlaylistStatus, or valueOf throws; only
                    // ERROR_EXPANDING changes the screen, by ending the spinner.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            hideRefreshItem();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }
}
