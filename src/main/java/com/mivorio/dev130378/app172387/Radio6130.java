/*
 * Shows a list of audio tracks and plays them through a bound AudioService, while a bound
 * AudioCacheService keeps each track's download and cache state in step with the list. The
 * playlist is either built straight from resource arrays in onCreate, or loaded, expanded and
 * saved by the Radio6130_PlaylistManager service, which replies with local broadcasts that
 * PlaylistManagerReceiver handles. onStart binds both services and registers the receivers, and
 * onStop undoes all of it. User actions go out as startService intents, and their effects come
 * back as AudioServiceReceiver broadcasts and through a one-second position ticker. Fields such as
 * requestCode, trackIndex, pendingItem and the track-info strings carry state across permission
 * prompts, background lookups and activity recreation.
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

public class Radio6130
        extends MivorioActivity
        implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {

    private static boolean controlsEnabled = true;
    /**
     * Static, so one instance serves every instance of this activity. isParentReachable asks it
     * whether the parent screen can be reached, passing "material" as the second argument.
     */
    private static MivorioActivity.ParentChecker activityHelper = new MivorioActivity.ParentChecker();
    /**
     * Holds the last toolbar colour other than -1 from onToolbarSwatchReady, which also paints it
     * behind the music controls.
     */
    private int toolbarColor;
    /**
     * The text last passed to setTrackTitle. It is saved and restored with the instance state, and
     * the Stopped and NOW_PLAYING_TEXT_CHANGED branches compare it with the no_track string to
     * decide whether to blank the title.
     */
    private String statusText;
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    /**
     * cacheBindRequested is set just before bindService and cacheBound only when the connection
     * arrives. onStop unbinds if either is set, because a request that is still pending already
     * holds a binding.
     */
    private boolean cacheBound;
    private boolean cacheBindRequested;
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Started by cacheConnection once the cache service is connected. onStop cancels it so the
     * loop stops early and onPostExecute skips the adapter refresh.
     */
    private CacheSyncTask cacheTask;
    /**
     * Inflated once in onCreateDialog for dialog 2. onPrepareDialog fills it, and
     * onSaveInstanceState reads its scroll offset.
     */
    private View infoView;
    /**
     * infoScrollY and the six info strings below fill the track-info dialog. showTrackInfo sets
     * them, onPrepareDialog renders them, and they survive recreation through the saved instance
     * state.
     */
    int infoScrollY;
    String infoTitle;
    String infoAlbum;
    String infoArtist;
    String infoYear;
    String infoShoutcast;
    String infoDescription;
    /**
     * The item whose track info is being fetched. Context group 6 sets it before showDialog(3);
     * showTrackInfo, the cancel listener and onDestroy clear it. While it is non-null it is saved,
     * so a lookup can restart after recreation.
     */
    AudioItem pendingItem;
    TrackInfoTask infoTask;
    /**
     * Volatile, so a write from another thread is seen by the UI thread. isNewBadHtml compares a
     * live stream's uri with it to decide whether to skip the stream-info request.
     */
    volatile String lastBadHtml;
    /**
     * True when the playlist goes through the manager's load, expand and save cycle instead of
     * being built in place. It decides whether onStop saves and whether onRestart reloads.
     */
    private boolean playlistExpandable;
    private boolean autoPlayPending;
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshItem;
    /**
     * Set when the refresh spinner is wanted before the options menu exists. onCreateOptionsMenu
     * then applies it once refreshItem is found.
     */
    private boolean progressPending;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item. It is true only for expandable
     * playlists and is saved across recreation.
     */
    private boolean needRefresh;
    /**
     * True while the track-info dialog is on screen. The dialog's OK and cancel listeners reset
     * it, and onCreate restores it to pick the 0 ms maximum age when loading the playlist.
     */
    boolean showingTrackInfo;
    private Playlist playlist;
    private PendingLoader cacheListener;
    private SeekBar progressBar;
    private TextView currentTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * -1 means not yet chosen. onCreate replaces it with the app's default colour, and the share
     * actions pass it to AppColors.getAppName to build the fallback text.
     */
    int accentColor = -1;
    /**
     * requestCode and trackIndex hold a pending set-as-sound request while permission prompts and
     * the write-settings screen run. requestCode is 1, 2 or 3 for ringtone, notification or alarm,
     * and -1 in both means nothing is pending.
     */
    private int requestCode = -1;
    private int trackIndex = -1;
    private PlayerType playbackMode = PlayerType.STREAM;
    /**
     * One Toast is reused, so a new message replaces the text of the one on screen.
     */
    private Toast toast = null;
    /**
     * ARGB white with alpha 0xDF, which is 223 of 255. applyToolbarColors overwrites it with
     * theme-derived or supplied colours.
     */
    private int toolbarTextColor = 0xDFFFFFFF;
    private int toolbarAccentColor = 0xDFFFFFFF;
    /**
     * serviceBound becomes true in onServiceConnected. bindRequested is set as soon as bindService
     * is called, so onStart does not bind twice while a connection is pending.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * These flags gate which context-menu and options-menu entries appear and which context
     * actions run. All start true and are not changed in this class.
     */
    private boolean showRingtoneOption = true;
    private boolean showNotificationOption = true;
    private boolean showAlarmOption = true;
    private boolean showShareOption = true;
    private boolean showShareAction = true;
    private int displayRotation = -1;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, with -1 meaning none. It is
     * used once, by the service connection or refreshList, and then reset to -1.
     */
    private int autoPlayTrack = -1;

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as RecyclerView's -1 "no position", are ignored so playTrack
        // never receives one.
        if (position < 0) {
            return;
        }
        playTrack(position);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        // Every item added here uses the list position as its id and encodes the action in its
        // group id: 6 track info, 1 ringtone, 2 notification sound, 3 alarm sound, 4 share.
        // onContextItemSelected decodes both.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (showRingtoneOption) {
                // The ringtone entry needs a phone radio, so hasTelephony hides it on devices that
                // report PHONE_TYPE_NONE.
                if (hasTelephony()) {
                    menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
                }
            }
            if (showNotificationOption) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (showAlarmOption) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (showShareOption) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Builds the share text for one item. Title "Song", artist "A", no album and detail "D" give
     * "Song (A, D)". A remote item also gets a space and its uri. An item with no title falls back
     * to its uri alone.
     */
    private String buildNowPlayingText(AudioItem audioItem) {
        String nowPlayingText = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                nowPlayingText = title;
                String artist = audioItem.artist;
                String album = audioItem.album;
                String detail = audioItem.detail;
                boolean haveArtist = artist != null && artist.length() > 0;
                boolean haveAlbum = album != null && album.length() > 0;
                boolean haveDetail = detail != null && detail.length() > 0;
                // The parenthesised part is added only when at least one of artist, album or
                // detail is non-empty. Commas go only between parts that exist, so album and
                // detail alone give "(B, D)".
                if (haveArtist || haveAlbum || haveDetail) {
                    nowPlayingText += " (";
                    if (haveArtist) {
                        nowPlayingText += artist;
                        if (haveAlbum) {
                            nowPlayingText += ", " + album;
                        }
                        if (haveDetail) {
                            nowPlayingText += ", " + detail;
                        }
                    } else if (haveAlbum) {
                        nowPlayingText += album;
                        if (haveDetail) {
                            nowPlayingText += ", " + detail;
                        }
                    } else if (haveDetail) {
                        nowPlayingText += detail;
                    }
                    nowPlayingText += ")";
                }
                if (audioItem.isRemote()) {
                    if (nowPlayingText.length() > 0) {
                        nowPlayingText += " ";
                    }
                    nowPlayingText += audioItem.uri;
                }
            } else {
                String uri = audioItem.uri;
                if (uri != null && uri.length() > 0) {
                    nowPlayingText += audioItem.uri;
                }
            }
        }
        // The text is always wrapped in the listening_to format string, so even a null item yields
        // that string filled with an empty value.
        return getString(R.string.listening_to, nowPlayingText);
    }


    /**
     * Receives the player service from the binder's reference and reconciles which playlist
     * instance the activity and the service share. It then performs any pending auto-play.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;
            // updatePlayerState refreshes the title, the time and the buttons only when this
            // activity's playlist is the one the service holds.
            updatePlayerState();
            if (audioService != null && isPlaylistPlaying()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                // A paused player starts the blinker so the elapsed time flashes until playback
                // resumes or stops.
                if (blinkTimer != null) {
                    blinkTimer.start();
                }
            }
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // If the service already holds a non-empty playlist that isSameAs ours, the
                // activity adopts the service's instance so both share the current index and
                // playback state, and the adapter is rebound to it. A different non-empty service
                // playlist is left as it is.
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
                    // An empty or missing service playlist is replaced with ours, and auto-play is
                    // turned off.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }
                // A requested track takes precedence over autoPlayPending. The return skips the
                // generic start at index 0.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                    return;
                }
                if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The cache service is told which cache file to switch to and asked to load this
            // screen's cache data before CacheSyncTask starts, because the task reads the
            // service's per-item state.
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;
            cacheService.switchToFile("audio_cache.dat");
            cacheService.requestLoad("Radio6130_cache.dat");
            cacheTask = new CacheSyncTask();
            // The task keeps this activity in its field and reads the playlist and both services
            // through it from a background thread.
            cacheTask.activity = Radio6130.this;
            cacheTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            // Dropping cacheBound lets the next onStart bind again.
            cacheBound = false;
            cacheListener = null;
        }
    };

    /**
     * Records the request in fields, because the permission dialog and the system prompt finish
     * asynchronously and onRequestPermissionsResult must find the track again. If storage writing
     * is already granted, the sound is applied at once and the fields are cleared.
     */
    private void applySoundWithPermission(int requestCode, int trackIndex) {
        this.requestCode = requestCode;
        this.trackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // When the platform asks for a rationale, this shows a dialog first. Its OK button
            // starts the system prompt using the stored request code, so the result is routed back
            // through onRequestPermissionsResult's cases 1 to 3.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this
                    , Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Radio6130.this
                                        , new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}
                                        , Radio6130.this.requestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                Radio6130.this.requestCode = -1;
                                Radio6130.this.trackIndex = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Radio6130.this.requestCode = -1;
                        Radio6130.this.trackIndex = -1;
                    }
                };
                showPermissionDialog(message, onClickListener, onCancelListener);
            } else {
                // No rationale is needed, so the system prompt is shown directly with the same
                // request code.
                ActivityCompat.requestPermissions(this
                        , new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        } else {
            // Request codes 1, 2 and 3 map to RingtoneManager's ringtone, notification and alarm
            // types, the same mapping onRequestPermissionsResult uses.
            switch (requestCode) {
                case 1:
                    setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            this.requestCode = -1;
            this.trackIndex = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist and passes maxAgeMs along
     * as the maximum-age extra. The outcome arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
     * broadcast.
     */
    private void loadPlaylist(long maxAgeMs) {
        Intent intent = new Intent("com.mivorio.dev130378.app172387.Radio6130.PlaylistManager.action.LOAD", null, this,
                Radio6130_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev130378.app172387.PlaylistManager.extra.FILENAME", "Radio6130_playlist.json");
        intent.putExtra("com.mivorio.dev130378.app172387.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMs);
        startService(intent);
    }

    /**
     * Completes a track-info lookup. The task and pending references are cleared first, and all
     * dialog work is posted to the handler so it runs on the thread that created the activity.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo shoutcastInfo) {
        infoTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Dismisses progress dialog 3 before showing dialog 2. onPrepareDialog renders
                    // the info fields set here.
                    removeDialog(3);
                    // The check against ShoutcastInfo.empty() is by reference, so only that shared
                    // empty instance counts as "no stream data".
                    if (shoutcastInfo != null && shoutcastInfo != ShoutcastInfo.empty()) {
                        String lineSeparator = System.getProperty("line.separator");
                        String trackText = item.title;
                        // A non-empty stream song title is added under the item title after two
                        // line separators, for example "Station" then a blank line then "Current
                        // Song".
                        if (shoutcastInfo.getSongTitle().length() > 0) {
                            trackText += lineSeparator + lineSeparator + shoutcastInfo.getSongTitle();
                        }
                        infoTitle = trackText;
                        String statusString = getString(shoutcastInfo.online != 0
                                ? R.string.metadata_status_online : R.string.metadata_status_offline);
                        String listenersString = getString(R.string.metadata_current_listeners,
                                shoutcastInfo.currentListeners,
                                shoutcastInfo.uniqueListeners);
                        String peakString = getString(R.string.metadata_peak_listeners,
                                shoutcastInfo.peakListeners);
                        String maxString = getString(R.string.metadata_max_listeners,
                                shoutcastInfo.maxListeners);
                        String bitrateString = getString(R.string.metadata_bitrate,
                                shoutcastInfo.bitrate);
                        infoShoutcast = statusString + lineSeparator
                                + listenersString + lineSeparator
                                + peakString + lineSeparator
                                + maxString + lineSeparator
                                + bitrateString;
                    } else {
                        infoTitle = item.title;
                        infoShoutcast = "";
                    }
                    // This path never has artist, album or year, so clearing them makes
                    // onPrepareDialog hide those sections.
                    infoArtist = "";
                    infoAlbum = "";
                    infoYear = "";
                    infoDescription = item.description;
                    infoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    showToast(item.uri);
                }
            });
        }
    }

    /**
     * Applies the shuffle mode to both the activity's playlist and the service's playlist, then
     * stores its name under PLAYLIST_MODE, where getPlaylistModeDefault reads it back. A null or
     * empty message shows no toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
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
        SharedPreferences prefs = getAudioPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // commit writes synchronously, so a getPlaylistModeDefault call right after this
                // already sees the new value.
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Mirrors setShuffleMode for repeat mode. The service goes through setRepeatMode, and the
     * stored REPEAT_MODE name is read back with Playlist.RepeatMode.valueOf by the click handler
     * and the playlist receiver.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences prefs = getAudioPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void showPermissionDialog(String message, DialogInterface.OnClickListener onClickListener,
            DialogInterface.OnCancelListener onCancelListener) {
        // OK and Cancel share one listener, which tells them apart by the button argument.
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener).create().show();
    }

    /**
     * A null or empty path gives false without touching the file system. Otherwise the cache
     * service maps the path to a file location that must exist on disk.
     */
    private boolean isCachedFile(AudioCacheService cacheService, String path) {
        return cacheService != null && path != null && path.length() > 0
                && new File(cacheService.getCachedPath(path)).exists();
    }

    /**
     * True for any non-null string other than lastBadHtml, so a live stream whose uri equals
     * lastBadHtml skips the stream-info request and shows empty stream data.
     */
    private boolean isNewBadHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Stores the pending request, then explains the need. OK opens the system write-settings
     * screen for this package with request code 50, and onActivityResult resumes the chain from
     * there. Cancel or dismissal clears the pending request.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
        this.requestCode = requestCode;
        this.trackIndex = trackIndex;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.mivorio.dev130378.app172387"));
                        startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        Radio6130.this.requestCode = -1;
                        Radio6130.this.trackIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                Radio6130.this.requestCode = -1;
                Radio6130.this.trackIndex = -1;
            }
        });
    }

    // Brings the service's playlist in line with a freshly loaded one, keeping the current track.
    private void syncPlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.ensureInitialized();
                // When the service's playlist no longer matches the activity's current one, the
                // fresh playlist is only passed on if it isSameAs the service's. Anything else
                // returns without touching the service.
                if (!servicePlaylist.matches(this.playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    // The service's own index is kept only while it still points at the item the
                    // service is playing. Otherwise the playing item is searched for in the new
                    // list, first as an item and then by uri. If neither search finds it, the
                    // index becomes -1.
                    if (index == -1
                            || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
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
                    // An invalid index, such as -1, leaves the new playlist's current position
                    // unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Copying the service state keeps row indicators correct after the swap, for
                // example a paused track still showing as paused.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    private void showToast(String text) {
        // Null or empty text is ignored, so callers can pass optional messages straight through.
        if (text == null || text.length() <= 0) {
            return;
        }
        if (toast == null) {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }
        if (toast != null) {
            toast.setText(text);
            toast.show();
        }
    }

    /**
     * A textColor of -1 means the colour is taken from the toolbar_theme attribute. If that
     * attribute resolves to 0, the previous toolbarTextColor (initially 0xDFFFFFFF) is kept.
     */
    private void applyToolbarColors(int textColor) {
        if (textColor == -1) {
            int toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                textColor = ThemeUtils.getTextColor(ThemeUtils.getThemeStyle(this, toolbarTheme));
                toolbarTextColor = textColor;
            }
        } else {
            toolbarTextColor = textColor;
        }
        // The accent starts equal to the text colour and becomes the theme's tint when a toolbar
        // theme exists.
        toolbarAccentColor = toolbarTextColor;
        int toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            toolbarAccentColor = ThemeUtils.getTintColor(ThemeUtils.getThemeStyle(this, toolbarTheme), toolbarTextColor);
        }
        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            // SRC_IN repaints the whole icon shape in the text colour while keeping its alpha
            // mask, so the controls match the toolbar text.
            playView.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(toolbarTextColor);
        }
        TextView currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null) {
            currentTimeView.setTextColor(toolbarTextColor);
        }
        ImageView stopView = (ImageView) findViewById(R.id.stop);
        if (stopView != null) {
            stopView.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Checks run in this order: external storage mounted, playlist present, index valid, item not
     * a live stream, and telephony for ringtones. The first check that fails shows a long toast
     * and stops. Otherwise SetRingtoneService gets the item, the playlist folder and the
     * RingtoneManager type, and its reply is broadcast as RINGTONE_SET or ERROR.
     */
    private void setAsSound(int index, int soundType) {
        if ("mounted".equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem audioItem;
                if (playlist.isValidIndex(index)) {
                    audioItem = playlist.getItem(index);
                } else {
                    audioItem = null;
                }
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!hasTelephony() && soundType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev130378.app172387.SetRingtoneService.AUDIO_ITEM", audioItem);
                    intent.putExtra("com.mivorio.dev130378.app172387.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.mivorio.dev130378.app172387.SetRingtoneService.RINGTONE_TYPE", soundType);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)),
                Toast.LENGTH_LONG).show();
    }

    /**
     * Maps a RingtoneManager type to its label resource. Any type other than ringtone,
     * notification or alarm throws IllegalArgumentException, so callers must pass one of those
     * three.
     */
    private String getSoundTypeName(int soundType) {
        int resId;
        if (soundType != RingtoneManager.TYPE_ALARM) {
            switch (soundType) {
                case RingtoneManager.TYPE_RINGTONE:
                    resId = R.string.ringtone;
                    break;
                case RingtoneManager.TYPE_NOTIFICATION:
                    resId = R.string.notification_sound;
                    break;
                default:
                    throw new IllegalArgumentException("Invalid type: " + soundType);
            }
        } else {
            resId = R.string.alarm_sound;
        }
        return getString(resId);
    }

    /**
     * Lower-cases "Radio" and appends "_event", giving "radio_event".
     */
    private static String getAnalyticsEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * The OK button of dialog 2 clears showingTrackInfo, so the dialog is not restored after
     * recreation.
     */
    class TrackInfoDialogListener
            implements DialogInterface.OnClickListener {

        TrackInfoDialogListener() {
        }

        @Override
        public final void onClick(DialogInterface dialog, int which) {
            showingTrackInfo = false;
        }
    }

    /**
     * Back or an outside tap on dialog 2 clears the same flag as the OK button.
     */
    class TrackInfoDialogCancelListener
            implements DialogInterface.OnCancelListener {

        TrackInfoDialogCancelListener() {
        }

        @Override
        public final void onCancel(DialogInterface dialog) {
            showingTrackInfo = false;
        }
    }

    /**
     * Cancelling progress dialog 3 aborts the running lookup. It also removes the dialog, so the
     * next showDialog(3) creates a fresh one and onPrepareDialog starts a new lookup.
     */
    class GetTrackInfoCancelListener
            implements DialogInterface.OnCancelListener {

        GetTrackInfoCancelListener() {
        }

        @Override
        public final void onCancel(DialogInterface dialog) {
            if (infoTask != null) {
                infoTask.cancel(true);
                infoTask = null;
                pendingItem = null;
                removeDialog(3);
            }
        }
    }

    // Reconciles the cache service's per-item state with the playlist and the player.
    final class CacheSyncTask extends AsyncTask {
        /**
         * Must be assigned before execute. doInBackground reads the playlist and both services
         * through it.
         */
        Radio6130 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            // Records whether any cache entry changed, so onPostExecute redraws the list only when
            // needed.
            boolean updated = false;
            AudioCacheService cacheService = activity.cacheService;
            Playlist playlist = activity.playlist;
            AudioService audioService = activity.audioService;
            if (playlist != null && cacheService != null) {
                // Cellular decides whether queued downloads are handed back to the downloader.
                boolean scheduleDownloads = NetworkState.isDownloadAllowed();
                if (audioService != null) {
                    // Per-item play states are updated only when this playlist is the one loaded
                    // in the player. Otherwise AudioItem.empty() stands as the playing item, so
                    // isSameTrack still has something to compare against.
                    boolean isPlaylistPlaying = playlist.isSameAs(audioService.getPlaylist());
                    AudioItem playingItem;
                    if (isPlaylistPlaying) {
                        playingItem = audioService.getCurrentItem();
                    } else {
                        playingItem = AudioItem.empty();
                    }
                    int trackCount = playlist.size();
                    for (int i = 0; i < trackCount; i++) {
                        // Checking the flag on each iteration lets onStop's cancel(true) end the
                        // scan between items.
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isPlayingItem = item.isSameTrack(playingItem);
                            // Only entries the cache service already tracks are reconciled.
                            // Untracked tracks are skipped here but can still get a play state
                            // below.
                            if (cacheService.isTracked(uri)) {
                                CacheItem cacheItem = cacheService.getCacheItem(uri);
                                // A pinned entry is unpinned when its
                                // file is gone, whether the path is null, empty or missing on
                                // disk.
                                if (cacheItem.pinned) {
                                    if (!activity.isCachedFile(cacheService, cacheItem.fileName)) {
                                        cacheService.setItemFlag(uri, false);
                                        updated = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (activity.isCachedFile(cacheService, cacheItem.fileName)) {
                                        cacheService.setItemFlag(uri, true);
                                    } else {
                                        cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    updated = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued entries are sent to the downloader only when downloads
                                // are currently allowed, and only for downloadable tracks that are
                                // not live streams.
                                if (scheduleDownloads && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        cacheService.downloadFile(item.uri);
                                    }
                                } else {
                                    // A PLAYING or STREAMING entry that is not the current track
                                    // of this playlist is marked STOPPED, which clears state left
                                    // from an earlier session.
                                    if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                        if (!isPlaylistPlaying || !isPlayingItem) {
                                            cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                            updated = true;
                                        }
                                    }
                                }
                            }
                            // The track the player is on gets its live state: STREAMING or PLAYING
                            // while sound is playing, PAUSED while paused. Any other player state
                            // leaves the entry alone.
                            if (isPlaylistPlaying && isPlayingItem) {
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        cacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        cacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    updated = true;
                                } else if (audioService.isPaused()) {
                                    cacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                                    updated = true;
                                }
                            }
                        }
                    }
                } else {
                    // With no player bound, only the file reconciliation runs, and play states are
                    // left as they are.
                    int trackCount = playlist.size();
                    for (int i = 0; i < trackCount; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (cacheService.isTracked(uri)) {
                                CacheItem cacheItem = cacheService.getCacheItem(uri);
                                if (cacheItem.pinned) {
                                    if (!activity.isCachedFile(cacheService, cacheItem.fileName)) {
                                        cacheService.setItemFlag(uri, false);
                                        updated = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (activity.isCachedFile(cacheService, cacheItem.fileName)) {
                                        cacheService.setItemFlag(uri, true);
                                    } else {
                                        cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    updated = true;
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
            // The adapter is redrawn on the UI thread, and only when the scan finished without
            // cancellation and changed at least one entry.
            Boolean updates = (Boolean) result;
            if (!isCancelled() && updates) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * Handles the playlist manager's replies. LOADED and EXPANDED install the new playlist,
     * NOT_LOADED falls back to expanding from resources, and ERROR with ERROR_EXPANDING hides the
     * refresh spinner.
     */
    public class PlaylistManagerReceiver
            extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev130378.app172387.Radio6130.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist field is replaced: the player counts as playing
                // this screen's list if it has no playlist or holds one that isSameAs the old
                // list.
                boolean playlistPlaying = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                // A stored repeat mode wins, and OFF is the default when none is stored. valueOf
                // throws IllegalArgumentException for a stored name that is not a RepeatMode
                // constant.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(getAudioPrefs().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
                Playlist.ShuffleMode shuffleMode = getPlaylistModeDefault();
                Playlist newPlaylist = Radio6130_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // The order matters. The service is synced first, then the list is redrawn,
                    // the playlist is saved through the manager, and the service is handed the new
                    // instance only if it was playing the old one.
                    syncPlaylist(playlist);
                    refreshList();
                    savePlaylistState();
                    if (playlistPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updatePlayerState();
                    // After a reload, a paused player restarts the blinker, because
                    // updatePlayerState does not start it.
                    if (audioService != null && isPlaylistPlaying()) {
                        AudioService.PlaybackState state = audioService.getState();
                        if (state == AudioService.PlaybackState.Paused) {
                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev130378.app172387.Radio6130.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // No saved playlist could be loaded, so it is rebuilt from the resource arrays.
                // That request saves its result and replies with PLAYLIST_EXPANDED.
                expandPlaylist();
            } else if ("com.mivorio.dev130378.app172387.Radio6130.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                boolean playlistPlaying = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(getAudioPrefs().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
                Playlist.ShuffleMode shuffleMode = getPlaylistModeDefault();
                Playlist newPlaylist = Radio6130_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylist(playlist);
                    refreshList();
                    // No save is started here, because expandPlaylist's request already asks the
                    // manager to save after expanding.
                    if (playlistPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // Reached even when no playlist is available, so the spinner never stays on after
                // an expansion reply.
                hideRefreshAction();
            } else if ("com.mivorio.dev130378.app172387.Radio6130.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {
            } else if ("com.mivorio.dev130378.app172387.Radio6130.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.mivorio.dev130378.app172387.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // valueOf throws IllegalArgumentException for a status name that is not a
                    // PlaylistStatus constant.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_SAVING:
                            break;
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Reflects player broadcasts in the control bar and the list. Every broadcast is ignored
     * unless this activity's playlist is the one the service is playing, so another screen's
     * playback never changes these controls.
     */
    public class AudioServiceReceiver
            extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlaylistPlaying()) {
                return;
            }
            if ("com.mivorio.dev130378.app172387.broadcast.STATE_CHANGED".equals(action)) {
                String asState = intent.getStringExtra("com.mivorio.dev130378.app172387.extra.STATE");
                // The state extra holds a PlaybackState constant's name and is converted back with
                // valueOf.
                switch (AudioService.PlaybackState.valueOf(asState)) {
                    // Preparing shows the upcoming track's title and the pause button, stops any
                    // pause blinking, and resets the progress bar and time to zero.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayButtons(true);
                        if (blinkTimer != null && currentTimeView != null) {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (progressBar != null) {
                            progressBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    case Stopped:
                        // progressBar is nulled in onStop and is not looked up again anywhere
                        // else, so Stopped fetches it again before resetting it.
                        if (progressBar == null) {
                            progressBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (progressBar != null) {
                            progressBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayButtons(false);
                        if (blinkTimer != null && currentTimeView != null) {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        // A stop clears the title unless it already shows the no_track text, so
                        // the text from the stopped track does not linger.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        // Playing re-runs updatePlayerState, which restarts the one-second
                        // position ticker.
                        updatePlayerState();
                        updatePlayButtons(true);
                        if (blinkTimer != null && currentTimeView != null) {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    case Paused:
                        updatePlayButtons(false);
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;
                    default:
                        break;
                }
                // Every state change redraws the list so the row indicators follow the player.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev130378.app172387.broadcast.POSITION_CHANGED".equals(action)) {
                if (progressBar != null) {
                    // The position extra defaults to 0 and is shown through TimeFormatter.format.
                    // The same value moves the seek bar when one is present.
                    int position = intent.getIntExtra("com.mivorio.dev130378.app172387.extra.SEEK_POSITION", 0);
                    progressBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                } else {
                    int position = intent.getIntExtra("com.mivorio.dev130378.app172387.extra.SEEK_POSITION", 0);
                    setCurrentTime(TimeFormatter.format(position));
                }
            } else if ("com.mivorio.dev130378.app172387.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.mivorio.dev130378.app172387.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the no_track string. While stopped, real text is blanked
                // unless the title already shows no_track, matching the Stopped branch above.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                        && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    text = "";
                }
                setTrackTitle(text);
            } else if ("com.mivorio.dev130378.app172387.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev130378.app172387.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.mivorio.dev130378.app172387.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class SetRingtoneReceiver
            extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.mivorio.dev130378.app172387.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
        }
    }

    public class AudioCacheServiceReceiver
            extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * The central gate for UI updates: true only when the service and a playlist exist and the
     * service's playlist isSameAs this one.
     */
    private boolean isPlaylistPlaying() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Before API 23 (Android 6.0) writing system settings needs no runtime grant, so the result is
     * true there.
     */
    private boolean canWriteSettings() {
        boolean hasPermission = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            hasPermission = Settings.System.canWrite(this);
        }
        return hasPermission;
    }

    /**
     * Defaults to true, including when no TelephonyManager is available. Only PHONE_TYPE_NONE, as
     * on a Wi-Fi-only tablet, gives false, which hides and blocks the ringtone option.
     */
    private boolean hasTelephony() {
        boolean result = true;
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (telephonyManager != null && telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
            result = false;
        }
        return result;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio6130_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * The possible parent activities' class names come from the activity_000_classes string array.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return activityHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * audio_main provides the views looked up elsewhere, including the music_controls stub, the
     * recycler, the ad container and the control buttons.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent pendingResult) {
        switch (requestCode) {
            // Request code 50 is the write-settings screen opened by
            // requestWriteSettingsPermission. If permission was granted and a request is still
            // pending, the storage step runs next. Otherwise the pending request is dropped.
            case 50:
                if (canWriteSettings()) {
                    if (this.requestCode != -1 && trackIndex != -1) {
                        applySoundWithPermission(this.requestCode, trackIndex);
                    }
                } else {
                    this.requestCode = -1;
                    trackIndex = -1;
                }
                break;
        }
        // super is called for every request code, including 50.
        super.onActivityResult(requestCode, resultCode, pendingResult);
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
        int id = view.getId();
        // Play hands the service this playlist and starts it at the current index, or 0 when there
        // is no playlist. Pause and stop act only when the service is bound.
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.mivorio.dev130378.app172387.extra.TRACK_INDEX",
                        playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.mivorio.dev130378.app172387.extra.PLAYER_TYPE", 3);
                startService(intent);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.prev) {
            // While this playlist plays, previous and next go to the service. Otherwise only the
            // local selection moves and the list is redrawn, without starting playback.
            if (isPlaylistPlaying()) {
                Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent);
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
            if (isPlaylistPlaying()) {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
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
            // Toggles against the stored or derived mode: SEQUENTIAL becomes SHUFFLE, and any
            // other value becomes SEQUENTIAL.
            Playlist.ShuffleMode shuffleMode = getPlaylistModeDefault();
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, toasting each new state.
            Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(getAudioPrefs().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
            switch (repeatMode) {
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
    public boolean onContextItemSelected(MenuItem menuItem) {
        // The item id is the list position set when the menu was built, and -1 marks an item that
        // belongs to the superclass.
        int position = menuItem.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(menuItem);
        }
        switch (menuItem.getGroupId()) {
            case 1:
                // Sound-setting groups 1 to 3 first make sure system settings can be written, then
                // go on to the storage permission in applySoundWithPermission with the same group
                // number as the request code.
                if (showRingtoneOption) {
                    if (canWriteSettings()) {
                        applySoundWithPermission(1, position);
                    } else {
                        requestWriteSettingsPermission(1, position);
                    }
                }
                break;
            case 2:
                if (showNotificationOption) {
                    if (canWriteSettings()) {
                        applySoundWithPermission(2, position);
                    } else {
                        requestWriteSettingsPermission(2, position);
                    }
                }
                break;
            case 3:
                if (showAlarmOption) {
                    if (canWriteSettings()) {
                        applySoundWithPermission(3, position);
                    } else {
                        requestWriteSettingsPermission(3, position);
                    }
                }
                break;
            case 6:
                // Remembers the item and opens progress dialog 3. onPrepareDialog starts the
                // actual lookup, so it runs again if the dialog is recreated.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        pendingItem = audioItem;
                        showDialog(3);
                    }
                }
                break;
            case 4:
                if (showShareOption) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            String nowPlayingText = buildNowPlayingText(audioItem);
                            // buildNowPlayingText wraps its result in the listening_to string, and
                            // this branch swaps in the app's name when that result is empty.
                            if (nowPlayingText.length() == 0) {
                                String accentName = AppColors.getAppName(this, accentColor);
                                nowPlayingText = getString(R.string.listening_to, accentName);
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            case 11:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    // Group 11 downloads a track and then plays it. Only downloadable tracks that
                    // are not live streams qualify.
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        int requestId = RequestCodes.next();
                        Playlist currentPlaylist = playlist;
                        String autoPlayTitle = audioItem.title;
                        // The PLAY intent carries the track index, player type 3, the playlist id,
                        // the manager's action prefix and the optional title, so the service can
                        // start this track after the download finishes.
                        Intent autoPlayIntent = new Intent("com.mivorio.dev130378.app172387.audio.action.PLAY", null,
                                this, AudioService.class);
                        autoPlayIntent.putExtra("com.mivorio.dev130378.app172387.extra.TRACK_INDEX", position);
                        autoPlayIntent.putExtra("com.mivorio.dev130378.app172387.extra.PLAYER_TYPE", 3);
                        if (currentPlaylist != null) {
                            autoPlayIntent.putExtra("com.mivorio.dev130378.app172387.extra.PLAYLIST_ID",
                                    currentPlaylist.id);
                        }
                        autoPlayIntent.putExtra("com.mivorio.dev130378.app172387.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio6130_PlaylistManager.getActionPrefix());
                        if (autoPlayTitle != null && !autoPlayTitle.isEmpty()) {
                            autoPlayIntent.putExtra("com.mivorio.dev130378.app172387.extra.TITLE", autoPlayTitle);
                        }
                        // A second PendingIntent, which reloads the saved playlist, travels inside
                        // the PLAY intent.
                        Intent loadIntent = Radio6130_PlaylistManager.createLoadIntent(this, "Radio6130_playlist.json");
                        int loadRequestId = RequestCodes.next();
                        // Each PendingIntent gets its own request code from RequestCodes.next().
                        // Two service PendingIntents that differ only in extras would otherwise
                        // resolve to the same PendingIntent, and the track index or load intent of
                        // one download could end up on another.
                        PendingIntent loadPending = PendingIntent.getService(this, loadRequestId, loadIntent, 0);
                        autoPlayIntent.putExtra("com.mivorio.dev130378.app172387.extra.PLAYLIST_LOAD_INTENT",
                                loadPending);
                        PendingIntent autoPlay = PendingIntent.getService(this, requestId, autoPlayIntent, 0);
                        if (autoPlay != null) {
                            // A bound cache service is called directly. Without a binding the same
                            // request goes as a DOWNLOAD intent carrying the uri, the auto-play
                            // flag and the PendingIntent.
                            if (cacheService != null) {
                                cacheService.download(audioItem.uri, false, true, autoPlay);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev130378.app172387.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev130378.app172387.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.mivorio.dev130378.app172387.extra.AUTOPLAY", true);
                                intent.putExtra("com.mivorio.dev130378.app172387.extra.AUTOPLAY_INTENT", autoPlay);
                                startService(intent);
                            }
                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            // A null PendingIntent means nothing was queued, and the user is told
                            // the audio service could not start.
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            case 12:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // Group 12 downloads without auto-play, through the bound service or a
                        // DOWNLOAD intent with AUTOPLAY false.
                        if (cacheService != null) {
                            cacheService.downloadFile(audioItem.uri);
                        } else {
                            Intent intent = new Intent("com.mivorio.dev130378.app172387.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev130378.app172387.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.mivorio.dev130378.app172387.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;
            case 13:
                // Cancelling needs the bound cache service, and nothing happens when it is
                // missing.
                if (playlist != null && cacheService != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            case 14:
            case 15:
                playTrack(position);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;
            case 16:
                // Pause (16) and stop (17) act only on the row that is the current track of the
                // playlist the service is playing.
                if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist())
                        && playlist.isCurrentIndex(position)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            case 17:
                if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist())
                        && playlist.isCurrentIndex(position)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            case 18: {
                // Group 18 resets the saved position to 0. If the row is the playing track,
                // playback is stopped first. The list is redrawn only if something changed.
                if (audioService != null && playlist != null) {
                    boolean redraw = false;
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.stopPlayback();
                        if (cacheService != null) {
                            cacheService.updateProgress(playlist.getUri(position), 0);
                        }
                        redraw = true;
                    } else if (cacheService != null) {
                        cacheService.updateProgress(playlist.getUri(position), 0);
                        redraw = true;
                    }
                    if (redraw) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }
            case 19:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        // Deleting goes to the bound cache service, or as a DELETE intent when
                        // unbound.
                        if (cacheService != null) {
                            cacheService.deleteCachedFile(audioItem.uri);
                        } else {
                            Intent intent = new Intent("com.mivorio.dev130378.app172387.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev130378.app172387.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(menuItem);
        }
        // Every handled group reports the event as consumed, whether or not its action ran.
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio6130_activity_title);

        // The stub is filled with the radio control layout. When nothing is inflated, it is
        // hidden.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }
        // Buttons are fetched lazily and checked for null, because the stub might not provide
        // them.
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
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (accentColor == -1) {
            accentColor = AppColors.getDefaultColor(this);
        }

        // Records whether a track-info lookup is being restored, which forces the playlist to be
        // loaded with a zero maximum age.
        boolean alreadyRestoredTrackInfo = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                alreadyRestoredTrackInfo = true;
            }
            infoTitle = savedInstanceState.getString("TrackInfoTitle");
            infoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            infoArtist = savedInstanceState.getString("TrackInfoArtist");
            infoYear = savedInstanceState.getString("TrackInfoYear");
            infoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            infoDescription = savedInstanceState.getString("TrackInfoDescription");
            infoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Restoring the title through setTrackTitle puts the text back in the view and in
            // statusText together.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            boolean needProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            progressPending = needProgress;
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
        }
        autoPlayPending = false;

        // Skipped while the manager is still loading from an earlier instance. That reply arrives
        // through PlaylistManagerReceiver once onStart registers it.
        if (!(Radio6130_PlaylistManager.isLoading(this))) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio6130_track_types, R.array.Radio6130_track_files);
            if (playlistExpandable) {
                needRefresh = true;
                // With no track info showing or restored, the maximum age is 86400000 ms, which is
                // 24 hours. Otherwise it is 0.
                long maxAgeMs = (!showingTrackInfo && !alreadyRestoredTrackInfo) ? 86400000L : 0L;
                loadPlaylist(maxAgeMs);
            } else {
                // A playlist that is not expandable is built in place from the four resource
                // arrays, with repeat OFF and the class name as id, and shown at once.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Radio6130/radio_playlist_172387_130378_6130";
                expander = expander.fromResources(this
                        , R.array.Radio6130_track_files, R.array.Radio6130_track_titles,
                        R.array.Radio6130_track_descriptions, R.array.Radio6130_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getPlaylistModeDefault();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.id = getClass().getName();
                playlist = expander.build();
                refreshList();
            }
        } else {
            // On a fresh start while the manager is busy, the refresh flags are worked out again,
            // and a running expansion shows the spinner.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio6130_track_types, R.array.Radio6130_track_files);
                needRefresh = playlistExpandable;
            }
            boolean expanding = Radio6130_PlaylistManager.isExpanding(this);
            if (expanding) {
                updateRefreshAction();
            }
        }
        // Volume keys adjust the music stream while this screen is in front.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.load(this, adLayout);

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            // The display's current rotation is recorded.
            displayRotation = display.getRotation();
        }
        // -1 makes applyToolbarColors take the text colour from the toolbar theme until a swatch
        // arrives.
        applyToolbarColors(-1);
    }

    /**
     * Managed dialogs are created once and reused, so their content is set in onPrepareDialog.
     * Dialog 2 shows the track info, and dialog 3 is an indeterminate progress dialog that cancels
     * the lookup when dismissed.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);
                infoView = inflater.inflate(R.layout.audio_track_info, null);
                TrackInfoDialogListener dialogListener = new TrackInfoDialogListener();
                TrackInfoDialogCancelListener cancelListener = new TrackInfoDialogCancelListener();
                return new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(infoView)
                        .setPositiveButton(android.R.string.ok, dialogListener)
                        .setOnCancelListener(cancelListener)
                        .create();
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                DialogInterface.OnCancelListener cl = new GetTrackInfoCancelListener();
                progressDialog.setOnCancelListener(cl);
                return progressDialog;
        }
        return super.onCreateDialog(id);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.radio_list_options_menu, menu);

        // The share item is forced into the toolbar with its icon, or removed when the share
        // action is disabled.
        if (showShareAction) {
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

        // The refresh item is kept only when needRefresh is set. A spinner requested before the
        // menu existed is applied now that refreshItem is known.
        if (needRefresh) {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressPending) {
                updateRefreshAction();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        boolean result = super.onCreateOptionsMenu(menuInflater, menu, true);
        return result;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.load(this, adLayout);
    }

    @Override
    protected void onDestroy() {
        // The running lookup is cancelled and the references are dropped, so a late result finds
        // nothing pending.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean result = false;
        int id = menuItem.getItemId();
        // Refresh saves the scroll position and then expands the playlist from resources again,
        // showing the spinner.
        if (id == R.id.refresh) {
            savePosition();
            expandPlaylist();
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
            result = true;
        } else if (id == R.id.shuffle_mode_off) {
            // The shuffle items leave result false, so the superclass also receives the item after
            // the mode changes.
            Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            setShuffleMode(shuffleMode, null);
        } else if (id == R.id.shuffle_mode_on) {
            Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
            setShuffleMode(shuffleMode, null);
        } else if (id == R.id.repeat_mode_off) {
            if (playlist != null) {
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                setRepeatMode(repeatMode, null);
                result = true;
            }
        } else if (id == R.id.repeat_mode_single) {
            if (playlist != null) {
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ONE_TRACK;
                setRepeatMode(repeatMode, null);
                result = true;
            }
        } else if (id == R.id.repeat_mode_all) {
            if (playlist != null) {
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                setRepeatMode(repeatMode, null);
                result = true;
            }
        } else if (id == R.id.share) {
            String nowPlayingText = "";
            AudioService service = audioService;
            // While the player is active, its now-playing text is used unless it equals no_track,
            // and a remote track's uri is appended. Otherwise the current playlist item is
            // described. The app name is the last fallback.
            if (service != null && service.isActive()) {
                String trackTitle = audioService.getNowPlayingText();
                if (trackTitle != null && trackTitle.length() > 0) {
                    String noTrackString = getString(R.string.no_track);
                    if (!trackTitle.equals(noTrackString)) {
                        nowPlayingText = getString(R.string.listening_to, trackTitle);
                    }
                }
                AudioItem audioItem = audioService.getCurrentItem();
                if (audioItem != null && audioItem.isRemote()) {
                    if (nowPlayingText.length() > 0) {
                        nowPlayingText += " ";
                    }
                    nowPlayingText += audioItem.uri;
                }
            } else if (playlist != null) {
                int currentTrackIndex = playlist.getCurrentIndex();
                if (currentTrackIndex != -1) {
                    AudioItem audioItem = playlist.getCurrentItem();
                    nowPlayingText = buildNowPlayingText(audioItem);
                }
            }
            if (nowPlayingText.length() == 0) {
                String accentName = AppColors.getAppName(this, accentColor);
                nowPlayingText = getString(R.string.listening_to, accentName);
            }
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
            startActivity(intent);
            result = true;
        } else if (id == R.id.goto_current_track) {
            // Always answers with the no_current_track toast.
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            result = true;
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
            result = true;
        }
        // Any item this method did not claim goes to the superclass, whose answer becomes the
        // result.
        if (!result) {
            boolean isSuccess = super.onOptionsItemSelected(menuItem);
            if (isSuccess) {
                result = true;
            }
        }
        return result;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stores the scroll position and the playlist's state so refreshList can restore them.
        savePosition();
        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        TextView textView;
        if (id == 2) {
            // Each section of dialog 2 is shown only when its text is non-empty. Otherwise its
            // heading, divider and text are hidden together, so an empty section leaves no gap.
            if (showingTrackInfo && infoView != null) {
                textView = (TextView) infoView.findViewById(R.id.title_text);
                if (textView != null) {
                    String title = infoTitle;
                    // A missing or empty title falls back to the track_has_no_title string.
                    if (title == null || title.length() <= 0) {
                        title = getString(R.string.track_has_no_title);
                    }
                    textView.setText(title);
                }
                View artistHeading = infoView.findViewById(R.id.artist_heading);
                View artistLine = infoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) infoView.findViewById(R.id.artist_text);
                if (infoArtist != null && infoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(infoArtist);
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
                View albumHeading = infoView.findViewById(R.id.album_heading);
                View albumLine = infoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) infoView.findViewById(R.id.album_text);
                if (infoAlbum != null && infoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(infoAlbum);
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
                View yearHeading = infoView.findViewById(R.id.year_heading);
                View yearLine = infoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) infoView.findViewById(R.id.year_text);
                if (infoYear != null && infoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(infoYear);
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
                View shoutcastHeading = infoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = infoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) infoView.findViewById(R.id.shoutcast_text);
                if (infoShoutcast != null && infoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(infoShoutcast);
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
                View descriptionHeading = infoView.findViewById(R.id.description_heading);
                View descriptionLine = infoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) infoView.findViewById(R.id.description_text);
                if (infoDescription != null && infoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(infoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) infoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Scrolling is posted so it runs after the new text is laid out.
                            // Earlier, the ScrollView could not scroll to the saved offset yet.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, infoScrollY);
                                }
                            });
                        }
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
            }
        } else if (id == 3) {
            // Dialog 3 starts the lookup for pendingItem. Live streams query stream info, assets
            // are read from a file descriptor, and other items are fetched by uri. Each task
            // reports back through a listener that ends in showTrackInfo or an equivalent
            // runnable.
            final AudioItem audioItem = pendingItem;
            if (audioItem != null) {
                boolean isLive = audioItem.type.isLiveStream();
                if (isLive) {
                    // Only a live stream whose uri differs from lastBadHtml is queried. Otherwise
                    // the dialog opens with empty stream data.
                    if (isNewBadHtml(audioItem.uri)) {
                        pendingItem = audioItem;
                        StreamInfoTask.ResultListener shoutcastListener = new Radio6130_ShoutcastListener(this, audioItem);
                        StreamInfoTask shoutcastTask = new StreamInfoTask(shoutcastListener);
                        infoTask = shoutcastTask;
                        shoutcastTask.execute(audioItem.uri);
                    } else {
                        showTrackInfo(audioItem, ShoutcastInfo.empty());
                    }
                } else {
                    pendingItem = audioItem;
                    TrackInfoCallback trackInfoListener = new Radio6130_TrackInfoCallback(this, audioItem);
                    if (audioItem.isAsset()) {
                        AudioMetadataTask assetTask = new AudioMetadataTask(trackInfoListener);
                        infoTask = assetTask;
                        try {
                            String uri = audioItem.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            // Asset paths get the playlist folder as a prefix: folder "radio" and
                            // uri "a.mp3" open "radio/a.mp3". A null or empty folder opens the uri
                            // as is.
                            if (folder != null && !"".equals(folder)) {
                                uri = folder + "/" + uri;
                            }
                            AssetFileDescriptor afd = getAssets().openFd(uri);
                            assetTask.execute(afd);
                        } catch (IOException e) {
                            // If the asset cannot be opened, the lookup is abandoned: the progress
                            // dialog closes and the item's own title and description are shown.
                            e.printStackTrace();
                            infoTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Radio6130_TrackInfoRunnable(this, audioItem));
                            }
                        }
                    } else {
                        RemoteTrackInfoTask remoteTask = new RemoteTrackInfoTask(trackInfoListener);
                        infoTask = remoteTask;
                        remoteTask.execute(audioItem.uri);
                    }
                }
            } else if (handler != null) {
                // With nothing pending, for example after a restore without a saved item, the
                // progress dialog is closed with a toast.
                handler.post(new Radio6130_TrackInfoErrorRunnable(this));
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        boolean result = super.onPrepareOptionsMenu(menu);
        return result;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1:
                // A non-empty result with the first entry granted applies the sound for the stored
                // trackIndex. A refusal does nothing further.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        // The pending request is cleared for every code, including ones passed to the superclass.
        this.requestCode = -1;
        trackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // For expandable playlists, the manager's saved status decides what happens on return:
        // EXPANDED rebuilds from resources, and SAVED reloads the file with a 24-hour maximum age.
        if (playlistExpandable) {
            AdLoader.reset();
            PlaylistStatus status = Radio6130_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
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
        // Marks that a configuration change is retaining state. onPause clears the flag again.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The keys written here match the ones onCreate reads back.
        AudioItem pendingItem = this.pendingItem;
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is captured only while dialog 2 is showing. Otherwise the last stored
        // infoScrollY is kept in the field.
        if (showingTrackInfo && infoView != null) {
            View view = infoView.findViewById(R.id.scrollview);
            if (view != null) {
                infoScrollY = view.getScrollY();
                outState.putInt("TrackInfoScrollY", infoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", infoTitle);
        outState.putString("TrackInfoAlbum", infoAlbum);
        outState.putString("TrackInfoArtist", infoArtist);
        outState.putString("TrackInfoYear", infoYear);
        outState.putString("TrackInfoShoutcast", infoShoutcast);
        outState.putString("TrackInfoDescription", infoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressPending);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds the playlist to the list, creating the adapter the first time and swapping its
     * playlist afterwards.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new AudioListAdapter(this
                    , this, this, playlist, R.layout.audio_list_row_radio6130));
        } else {
            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            // Restores the first visible row stored by savePosition under "listIndex", with 0 when
            // none is stored.
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        // Start a requested track only when the player is idle or busy with another playlist.
        if (playlist != null) {
            if (audioService != null) {
                // autoPlayTrack is consumed even when playback is skipped, so it fires at most
                // once.
                if (autoPlayTrack >= 0) {
                    boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                } else if (autoPlayPending) {
                    boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                        playTrack(0);
                    }
                } else {
                    // With nothing to auto-play, this returns before resetting autoPlayPending,
                    // which is already false.
                    return;
                }
                autoPlayPending = false;
            }
        }
    }

    /**
     * A stored PLAYLIST_MODE name wins. Without one, the mode comes from the activity's playlist,
     * then from the service, and finally defaults to SEQUENTIAL. valueOf throws
     * IllegalArgumentException for a stored name that is not a ShuffleMode constant.
     */
    private Playlist.ShuffleMode getPlaylistModeDefault() {
        String savedMode = getAudioPrefs().getString("PLAYLIST_MODE", null);
        Playlist.ShuffleMode shuffleMode = savedMode != null ? Playlist.ShuffleMode.valueOf(savedMode) : null;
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

    /**
     * The named file holds the shuffle and repeat modes. The list position and player state go to
     * getPreferences, the activity's own file.
     */
    private SharedPreferences getAudioPrefs() {
        return getSharedPreferences("com.mivorio.dev130378.app172387.AudioActivity", Context.MODE_PRIVATE);
    }

    private void savePosition() {
        if (layoutManager == null) {
            return;
        }
        // When no row is fully visible the call returns -1, and 0 is stored in its place.
        int index = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (index == -1) {
            index = 0;
        }
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putInt("listIndex", index);
                if (playlist != null) {
                    // The playback state is stored by its enum name, and the current track as its
                    // index, which can be -1.
                    editor.putString("playerState", playlist.playbackState.name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }

    /**
     * Seeds the manager with an empty playlist that carries this screen's path, modes and id. It
     * then asks the manager to fill it from the four resource arrays and save it to the JSON file,
     * and shows the spinner until a PLAYLIST_EXPANDED or ERROR reply arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev130378.app172387.Radio6130.PlaylistManager.action.EXPAND", null
                , getApplicationContext(), Radio6130_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio6130/radio_playlist_172387_130378_6130";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getPlaylistModeDefault();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.id = getClass().getName();
        Radio6130_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.mivorio.dev130378.app172387.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio6130_track_files);
        intent.putExtra("com.mivorio.dev130378.app172387.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio6130_track_titles);
        intent.putExtra("com.mivorio.dev130378.app172387.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio6130_track_descriptions);
        intent.putExtra("com.mivorio.dev130378.app172387.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio6130_track_types);
        intent.putExtra("com.mivorio.dev130378.app172387.PlaylistManager.extra.FILENAME", "Radio6130_playlist.json");
        intent.putExtra("com.mivorio.dev130378.app172387.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        updateRefreshAction();
    }

    private void updatePlayButtons(boolean isPlaying) {
        boolean playing = false;
        // Pause is shown only when playback is requested and this playlist is the one playing. In
        // every other case the play button is shown.
        if (isPlaying && isPlaylistPlaying()) {
            playing = true;
        }
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Moves the playlist to the index, fetches the item from the adapter, and has the service play
     * it. No item or no service means nothing is sent.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        AudioItem audioItem = null;
        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            audioItem = adapter.getItem(index);
        }
        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev130378.app172387.extra.TRACK_INDEX", index);
            startService(intent);
            // updatePlayerState only refreshes the title while titleView is null, so clearing it
            // here makes the new track's title appear.
            titleView = null;
            // When the service is not yet bound, this binds using the play intent and returns. The
            // connection callback then calls updatePlayerState.
            if (!serviceBound) {
                bindRequested = true;
                this.bindService(intent, playerConnection, BIND_AUTO_CREATE);
                return;
            }
            updatePlayerState();
        }
    }

    /**
     * The playlist is published to the manager's current slot before SAVE starts, so the service
     * saves this instance.
     */
    private void savePlaylistState() {
        Intent intent = new Intent("com.mivorio.dev130378.app172387.Radio6130.PlaylistManager.action.SAVE", null, this,
                Radio6130_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev130378.app172387.PlaylistManager.extra.FILENAME", "Radio6130_playlist.json");
        Radio6130_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void setTrackTitle(String trackTitle) {
        // Stored before the view update, so the text is kept for restore and comparisons even if
        // the view is missing.
        statusText = trackTitle;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(trackTitle);
        }
    }

    private void setCurrentTime(String currentTime) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(currentTime);
        }
    }

    /**
     * Flips on each blinker tick, so the elapsed time alternates between visible and invisible
     * while paused. Every stop path makes the view visible again.
     */
    private boolean blinkVisible = false;

    private Blinker blinkTimer = new Blinker(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                int visibility = View.INVISIBLE;
                if (blinkVisible) {
                    visibility = View.VISIBLE;
                }
                currentTimeView.setVisibility(visibility);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Created on the thread that builds the activity. showTrackInfo and onPrepareDialog post their
     * UI work through it.
     */
    private final Handler handler = new Handler();

    /**
     * Shows the service position each second and reschedules itself only while the player is
     * playing, so it stops by itself on pause or stop. A position of -1 shows "0:00".
     */
    private Runnable progressTicker = new Runnable() {
        @Override
        public final void run() {
            if (audioService == null) {
                return;
            }
            if (progressBar != null) {
                int position = audioService.getPosition();
                if (position != -1) {
                    progressBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                } else {
                    progressBar.setProgress(position);
                    setCurrentTime("0:00");
                }
                if (audioService.isPlaying()) {
                    // The tick is posted on the seek bar when one exists and on the time view
                    // otherwise. onStop removes callbacks from the time view.
                    progressBar.postDelayed(progressTicker, 1000L);
                }
            } else {
                int position = audioService.getPosition();
                if (position != -1) {
                    setCurrentTime(TimeFormatter.format(position));
                } else {
                    setCurrentTime("0:00");
                }
                if (audioService.isPlaying()) {
                    currentTimeView.postDelayed(progressTicker, 1000L);
                }
            }
        }
    };

    private void updatePlayerState() {
        // Runs only while this playlist is playing. An inactive player just shows "0:00" before
        // the buttons are updated.
        if (audioService != null && isPlaylistPlaying()) {
            boolean active = audioService.isActive();
            if (active) {
                if (titleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int position = audioService.getPosition();
                String currentTime = "0:00";
                if (position != -1) {
                    currentTime = TimeFormatter.format(position);
                }
                setCurrentTime(currentTime);
                boolean isPlaying = audioService.isPlaying();
                if (isPlaying && currentTimeView != null) {
                    // Removing the pending tick first keeps a single ticker running, even when
                    // this is called several times in a row.
                    currentTimeView.removeCallbacks(progressTicker);
                    currentTimeView.postDelayed(progressTicker, 1000L);
                }
            } else {
                setCurrentTime("0:00");
            }
            updatePlayButtons(audioService.isPlaying());
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        playbackMode = PodcastPreferences.getPlayerType(this);
        // The player is bound with the START action and player type 3. bindRequested blocks a
        // second bind while the first is still pending.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("com.mivorio.dev130378.app172387.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.mivorio.dev130378.app172387.extra.PLAYER_TYPE", 3);
            bindService(intent, playerConnection, BIND_AUTO_CREATE);
        }
        if (!cacheBound && !cacheBindRequested) {
            cacheBindRequested = true;
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        }
        // Each receiver is registered only when its field is null, so repeated onStart calls never
        // register twice. onStop nulls the fields when it unregisters them.
        if (audioReceiver == null) {
            IntentFilter audioFilter = new IntentFilter("com.mivorio.dev130378.app172387.broadcast.STATE_CHANGED");
            audioFilter.addAction("com.mivorio.dev130378.app172387.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("com.mivorio.dev130378.app172387.broadcast.POSITION_CHANGED");
            audioFilter.addAction("com.mivorio.dev130378.app172387.broadcast.TRACK_CHANGED");
            audioFilter.addAction("com.mivorio.dev130378.app172387.broadcast.ERROR");
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, audioFilter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter(
                    "com.mivorio.dev130378.app172387.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.mivorio.dev130378.app172387.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter(
                    "com.mivorio.dev130378.app172387.Radio6130.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction(
                    "com.mivorio.dev130378.app172387.Radio6130.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction(
                    "com.mivorio.dev130378.app172387.Radio6130.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction(
                    "com.mivorio.dev130378.app172387.Radio6130.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.mivorio.dev130378.app172387.Radio6130.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, playlistFilter);
            }
        }
        // Brings the controls up to date right away when the service was already connected before
        // this start.
        updatePlayerState();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Expandable playlists are saved on leaving, unless the manager is already saving.
        if (playlistExpandable && !Radio6130_PlaylistManager.isSaving(this)) {
            savePlaylistState();
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // Unbinds when a connection exists or was only requested, because a pending bindService
        // already holds a binding.
        if (serviceBound || bindRequested) {
            this.unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (cacheBound || cacheBindRequested) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheBindRequested = false;
            cacheService = null;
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
        // Stops the position ticker and the blinker and leaves the time visible. The cached view
        // references are dropped so they are looked up again after the next start.
        if (currentTimeView != null) {
            currentTimeView.removeCallbacks(progressTicker);
        }
        if (blinkTimer != null) {
            blinkTimer.stop();
            if (currentTimeView != null) {
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
        titleView = null;
        progressBar = null;
        hideRefreshAction();
    }

    // Shows the refresh progress now, or remembers to do so once the menu item exists.
    private void updateRefreshAction() {
        boolean pending;
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
            pending = false;
        } else {
            pending = true;
        }
        progressPending = pending;
    }

    /**
     * Clears the spinner from the refresh item and cancels any spinner that is still pending.
     */
    private void hideRefreshAction() {
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, null);
        }
        progressPending = false;
    }

    @Override
    protected void onToolbarSwatchReady(int newColor, int accentColor) {
        // A newColor of -1 means no swatch colour, and the control bar keeps its background. The
        // accentColor parameter shadows the field and is passed on as the toolbar text colour,
        // where -1 again means the theme colour.
        if (newColor != -1) {
            toolbarColor = newColor;
            LinearLayout controlLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlLayout != null) {
                controlLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColors(accentColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }
}
