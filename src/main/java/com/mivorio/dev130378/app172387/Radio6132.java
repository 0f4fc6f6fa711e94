/*
 * Runs a radio screen that lists a playlist in a RecyclerView and controls playback through a
 * bound AudioService, while a bound AudioCacheService tracks downloaded copies of tracks. Taps and
 * menu choices become startService intents built from the service's own action strings, and local
 * broadcasts from the player report state, position, title and errors back to the controls. The
 * playlist is either built at once from resource arrays or loaded, expanded and saved by
 * Radio6132_PlaylistManager, whose results also arrive as broadcasts. onStart binds both services
 * and registers the receivers, and onStop saves, unbinds and unregisters them. The playlist,
 * audioService and cacheService fields are the state shared by all of these paths.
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
import android.content.res.Resources;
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
 * Audio streaming activity
 */
public class Radio6132 extends MivorioActivity implements View.OnClickListener,
        AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {

    /**
     * One helper shared by every instance, because the field is static; isParentReachable passes
     * it this activity and ACTIVITY_ID.
     */
    private static MivorioActivity.ParentChecker activityHelper = new MivorioActivity.ParentChecker();

    // Constants
    private static final String ACTIVITY_ID = "material";

    /**
     * Used as the builder path both when the playlist is built straight from resources in onCreate
     * and when expandPlaylist seeds the manager.
     */
    private static final String PLAYLIST_KEY = "Radio6132/radio_playlist_172387_130378_6132";
    /**
     * File name sent with every load, save and expand request to the playlist manager, and with
     * the load PendingIntent attached to download-then-play requests.
     */
    private static final String PLAYLIST_FILENAME = "Radio6132_playlist.json";
    /**
     * Key for the current track index, written by savePlaybackState into the activity's own
     * preferences together with the list scroll position.
     */
    private static final String CURRENT_TRACK_KEY = "currentTrack";
    private static final String PLAYER_STATE_KEY = "playerState";

    /**
     * These three values serve as context menu group ids, as the permission request codes for
     * WRITE_EXTERNAL_STORAGE and as pendingRequestCode, so one number carries the sound type
     * through every step of the flow.
     */
    private static final int SET_RINGTONE_REQUEST_CODE = 1;
    private static final int SET_NOTIFICATION_REQUEST_CODE = 2;
    private static final int SET_ALARM_REQUEST_CODE = 3;
    /**
     * Request code for the system write-settings screen; onActivityResult matches it to resume the
     * pending sound request.
     */
    private static final int WRITE_SETTINGS_REQUEST_CODE = 50;

    private static boolean defaultFlag = true;

    /**
     * Ids for the managed dialogs built in onCreateDialog and filled in onPrepareDialog; they are
     * a separate id space from the menu groups, so the overlap with value 2 does not clash.
     */
    private static final int TRACK_INFO_DIALOG = 2;
    private static final int GETTING_TRACK_INFO_DIALOG = 3;

    /**
     * Keys in the playback preferences file, holding the name() of a ShuffleMode or RepeatMode;
     * readers pass them to valueOf.
     */
    private static final String PLAYLIST_MODE_KEY = "PLAYLIST_MODE";
    private static final String REPEAT_MODE_KEY = "REPEAT_MODE";

    /**
     * Content view of the track info dialog; onPrepareDialog fills it and onSaveInstanceState
     * reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * Scroll offset of the info dialog, saved across recreation and applied by a posted scrollTo
     * after the dialog text is set.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings are the dialog's content; they are saved in onSaveInstanceState and
     * restored in onCreate, so the dialog can be rebuilt after recreation without fetching again.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched; a non-null value means a lookup is in progress, and it is
     * saved as a parcelable so onCreate knows to treat the dialog as restoring.
     */
    AudioItem pendingItem;
    /**
     * Fetch task in progress; it is cancelled by onDestroy and by cancelling the progress dialog,
     * and showTrackInfo clears it when results arrive.
     */
    TrackInfoTask infoTask;
    /**
     * Last stream address whose lookup failed; volatile, so a write made on another thread is seen
     * by the main thread reading it in isNewBadUrl.
     */
    volatile String lastBadUrl;

    @Override
    protected String getActivityTypeForAnalytics() {
        // Constant type label reported to the analytics base class.
        String type = "Radio";
        return type;
    }

    private static String getAnalyticsEventName() {
        // Builds the lowercase event name, giving "radio_event".
        return ("Radio".toLowerCase() + "_event");
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        // The activity title string resource doubles as the analytics title.
        String name = getString(R.string.Radio6132_activity_title);
        return name;
    }

    /**
     * Turns a RingtoneManager type into the user-facing name used in error toasts; for example
     * TYPE_ALARM gives the alarm_sound string, while any other value throws
     * IllegalArgumentException, so callers pass only the three types that setAsSound receives.
     */
    private String getSoundTypeName(int type) {
        int resource;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                resource = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resource = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resource = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(resource);
    }

    // Local state
    private android.support.v4.content.LocalBroadcastManager broadcastManager;
    /**
     * Each receiver is non-null only while registered, between onStart and onStop; the null checks
     * stop double registration.
     */
    private AudioServiceReceiver stateReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * -1 marks "not chosen yet"; onCreate replaces it with the app default color, which is later
     * passed when the app name is used as share text.
     */
    int accentColor = -1;
    /**
     * True while the track info dialog is up; its OK button or cancel clears it, and onCreate uses
     * it to load the playlist with a zero max age.
     */
    boolean showingTrackInfo;
    /**
     * Last title set on the controls, kept even when the view is absent so it survives in the
     * saved instance state.
     */
    private String statusText;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Whether the options menu keeps the refresh item; set when the playlist can be expanded, and
     * saved across recreation.
     */
    private boolean needRefreshAction;
    private MenuItem refreshItem;
    /**
     * Set when the refresh spinner is wanted before the menu exists; onCreateOptionsMenu applies
     * it once refreshItem is found.
     */
    private boolean progressStartPending;
    /**
     * Both service references are filled by the ServiceConnection callbacks; cacheService is
     * cleared in onStop, audioService only in onDestroy.
     */
    private AudioService audioService;
    private AudioCacheService cacheService;
    /**
     * Starting flags are raised before bindService returns a connection, so onStart does not bind
     * twice and onStop still unbinds a binding that has not connected yet.
     */
    private boolean cacheBound;
    private boolean cacheStarting;
    private PendingLoader loader;
    private Playlist playlist;
    /**
     * Group and list position of a sound request held across a permission step; -1 in either means
     * nothing is pending.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    private int controlsColor;
    /**
     * True when the resource track list can be expanded by the playlist manager; it decides
     * between the manager path and building the list directly.
     */
    private boolean playlistExpandable;
    /**
     * Asks bindPlaylistAdapter or the service connection to start track 0 once both the playlist
     * and the service are ready.
     */
    private boolean autoPlayPending;
    private PlayerType playbackSource = PlayerType.STREAM;
    /**
     * One Toast reused by showToast, so a new message replaces the text shown instead of queueing
     * behind it.
     */
    private Toast toast = null;
    private CacheSyncTask cacheTask;
    /**
     * Fallback ARGB colors for the control icons and text until applyToolbarTheme replaces them
     * from the theme or the swatch.
     */
    private int toolbarColor = 0xDFFFFFFF;
    private int toolbarTint = 0xDFFFFFFF;

    // State
    private boolean retainingConfig;

    // Service binding
    private boolean serviceBound = false;
    private boolean serviceStarting = false;

    /**
     * The four allow flags decide which sound and share entries the item context menu offers, and
     * onContextItemSelected checks them again.
     */
    private boolean ringtoneAllowed = true;

    private boolean notificationAllowed = true;

    private boolean alarmAllowed = true;

    private boolean shareAllowed = true;

    /**
     * Controls whether the toolbar share action is shown or removed in onCreateOptionsMenu.
     */
    private boolean shareMenuVisible = true;


    // UI components
    private ImageButton playButton;

    private ImageButton pauseButton;

    private ImageButton stopButton;

    private TextView elapsedView;

    private TextView titleView;

    /**
     * Only the Stopped state handler looks this up; until then the position updates take the
     * branch that sets the time label alone.
     */
    private SeekBar progressBar;

    /**
     * Toggled by the blinker on each tick to alternate the elapsed time between visible and
     * invisible.
     */
    private boolean blinkVisible = false;

    /**
     * Created with the activity on the main thread, so runnables posted from fetch callbacks run
     * there and can touch dialogs.
     */
    private final Handler handler = new Handler();

    /**
     * Looks up the time view on first use and quietly does nothing if the current layout has none.
     */
    private void setTimeLabel(String s) {
        if (elapsedView == null) {
            elapsedView = (TextView)findViewById(R.id.time_current);
        }
        if (elapsedView != null) {
            elapsedView.setText(s);
        }
    }

    /**
     * Records the text before touching the view, so statusText stays right even when the controls
     * lack a title view.
     */
    private void setTrackTitle(String s) {
        statusText = s;
        if (titleView == null) {
            titleView = (TextView)findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(s);
        }
    }

    /**
     * Builds "listening to" share text from a title and whichever of artist, album and year are
     * non-empty, joined by commas inside brackets; a remote item also gets its uri after a space.
     * For example title "Song", artist "A", no album and year "1999" gives "Song (A, 1999)". With
     * no title only the uri is used, and a null item formats an empty description.
     */
    private String describeItem(AudioItem item) {
        String description = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                description = title;
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                if (hasArtist || hasAlbum || hasYear) {
                    description += " (";
                    if (hasArtist) {
                        description += artist;
                        if (hasAlbum) {
                            description += ", " + album;
                        }
                        if (hasYear) {
                            description += ", " + year;
                        }
                    }
                    else if (hasAlbum) {
                        description += album;
                        if (hasYear) {
                            description += ", " + year;
                        }
                    }
                    else if (hasYear) {
                        description += year;
                    }
                    description += ")";
                }
                if (item.isRemote()) {
                    if (description.length() > 0) {
                        description += " ";
                    }
                    description += item.uri;
                }
            }
            else {
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    description = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, description);
    }

    /**
     * Treats the device as a phone unless the telephony service reports PHONE_TYPE_NONE; when the
     * manager is unavailable the answer stays true.
     */
    private boolean hasTelephony() {
        boolean telephony = true;
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            int phoneType = telephonyManager.getPhoneType();
            if (phoneType == TelephonyManager.PHONE_TYPE_NONE) {
                telephony = false;
            }
        }
        return telephony;
    }

    @Override
    public void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Starts a track by index: it moves the list's current index, gives the playlist to the
     * service and sends its play action with the index as an extra. If the service is not yet
     * bound it is bound now; otherwise the controls refresh at once.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        AudioListAdapter audioAdapter = (AudioListAdapter)recyclerView.getAdapter();
        AudioItem item = null;
        if (audioAdapter != null){
            item = audioAdapter.getItem(position);
        }
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent playIntent = new Intent(audioService.getPlayAction(), null, Radio6132.this, audioService.getClass());
            playIntent.putExtra("com.mivorio.dev130378.app172387.extra.TRACK_INDEX", position);
            startService(playIntent);
            // Clearing titleView makes refreshPlaybackUi set the title from the service's
            // now-playing text on its next run.
            titleView = null;
            // serviceStarting is raised before binding so onStart does not bind a second time and
            // onStop unbinds this one.
            if (!serviceBound) {
                serviceStarting = true;
                bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshPlaybackUi();
            }
        }
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position){
        if (this.playlist == null || !this.playlist.isValidIndex(position)) {
            return;
        }
        AudioItem item = this.playlist.getItem(position);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            // Group 6 asks for track info; it is offered only when the list holds an item at this
            // position.
            int contextMenuGroup = 6;
            int trackInfoId = R.string.audio_context_menu_track_info;
            menu.add(contextMenuGroup, position, 0, trackInfoId);
        }
        else{
            int titleId = R.string.audio_context_menu_title;
            menu.setHeaderTitle(titleId);
        }
        int labelId;
        // The ringtone entry also needs telephony, matching the check in setAsSound.
        if (ringtoneAllowed && hasTelephony()) {
            int contextMenuGroup = SET_RINGTONE_REQUEST_CODE;
            labelId = R.string.audio_context_menu_ringtone;
            menu.add(contextMenuGroup, position, 0, labelId);
        }
        if (notificationAllowed) {
            int contextMenuGroup = SET_NOTIFICATION_REQUEST_CODE;
            labelId = R.string.audio_context_menu_notification_sound;
            menu.add(contextMenuGroup, position, 0, labelId);
        }
        if (alarmAllowed) {
            int contextMenuGroup = SET_ALARM_REQUEST_CODE;
            labelId = R.string.audio_context_menu_alarm_sound;
            menu.add(contextMenuGroup, position, 0, labelId);
        }
        if (shareAllowed) {
            // Group 4 shares a description of the track.
            int contextMenuGroup = 4;
            labelId = R.string.audio_context_menu_share;
            menu.add(contextMenuGroup, position, 0, labelId);
        }
    }

    @Override
    protected boolean isParentReachable(){
        String id = ACTIVITY_ID;
        // Passes this activity and its fixed id to the shared helper.
        return activityHelper.isReachable(this, id);
    }

    @Override
    public String[] getParentClassNamesArray(){
        Resources resources = getResources();
        // Class names come from a string array resource.
        return resources.getStringArray(R.array.activity_000_classes);
    }

    /**
     * Checks in order that external storage is mounted, a playlist exists, the index is valid, the
     * item is not a live stream, and, for a ringtone, that the device has telephony; each failure
     * shows a toast and stops. Otherwise it hands the item, the playlist folder and the type to
     * SetRingtoneService, which answers with a broadcast to SetRingtoneReceiver.
     */
    private void setAsSound(int position, int ringtoneType) {
        String state = Environment.getExternalStorageState();
        if (!Environment.MEDIA_MOUNTED.equals(state)) {
            String message = getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            return;
        }
        if (this.playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        AudioItem item = null;
        if (this.playlist.isValidIndex(position)) {
            item = this.playlist.getItem(position);
        }
        if (item == null) {
            Toast.makeText(this,
                    R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }
        if (item.type.isLiveStream()) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
            return;
        }
        if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }
        Context context = this;
        Intent setRingtoneIntent = new Intent(context, SetRingtoneService.class);
        setRingtoneIntent.putExtra("com.mivorio.dev130378.app172387.SetRingtoneService.AUDIO_ITEM", item);
        setRingtoneIntent.putExtra("com.mivorio.dev130378.app172387.SetRingtoneService.AUDIO_FOLDER",
                this.playlist.folder);
        setRingtoneIntent.putExtra("com.mivorio.dev130378.app172387.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
        startService(setRingtoneIntent);
    }

    /**
     * Can be called from a fetch callback off the main thread: it clears the fetch state at once
     * and posts the dialog work to the handler. With stream info the title gains the current song
     * after a blank line, and a status, listeners, peak, max and bitrate block is built one per
     * line; otherwise only the item title and description are shown.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        infoTask = null;
        pendingItem = null;
        if (this.handler != null) {
            Runnable r = new Runnable() {

                @Override
                public void run() {
                    // Removes the progress dialog outright, so the next info request builds a
                    // fresh one instead of reusing it.
                    removeDialog(GETTING_TRACK_INFO_DIALOG);
                    String shoutcast = "";
                    if (info != null && info != ShoutcastInfo.empty()) {
                        String separator = System.getProperty("line.separator");
                        String description;
                        if (info.getSongTitle().length() > 0) {
                            description = item.title + separator + separator + info.getSongTitle();
                        }
                        else {
                            description = item.title;
                        }
                        trackInfoTitle = description;
                        shoutcast = getString(info.online != 0 ?
                                R.string.metadata_status_online : R.string.metadata_status_offline)
                                + separator
                                + getString(R.string.metadata_current_listeners,
                                        info.currentListeners, info.uniqueListeners) + separator
                                + getString(R.string.metadata_peak_listeners,
                                        info.peakListeners) + separator
                                + getString(R.string.metadata_max_listeners,
                                        info.maxListeners) + separator
                                + getString(R.string.metadata_bitrate,
                                        info.bitrate);
                    }
                    else {
                        trackInfoTitle = item.title;
                    }
                    trackInfoShoutcast = shoutcast;
                    // Artist, album and year are cleared here, so onPrepareDialog hides those
                    // sections of the dialog.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // A new dialog starts scrolled to the top; only recreation restores a saved
                    // offset.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG);
                }

            };
            handler.post(r);
        }
    }

    private boolean isNewBadUrl(String url) {
        // A null url counts as not new, so no stream lookup starts; a url equal to the last
        // failure is also skipped and shown with empty info.
        return url != null && !url.equals(lastBadUrl);
    }

    /**
     * Null or empty messages are dropped; the toast is made once with empty text and then reused.
     */
    private void showToast(String message) {
        if (message == null || message.length() == 0) {
            return;
        }
        if (toast == null) {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }
        if (toast != null) {
            toast.setText(message);
            toast.show();
        }
    }

    /**
     * Both buttons share one listener, which tells them apart by which; closing the dialog without
     * a button goes to the cancel listener instead.
     */
    private void showPermissionDialog(String message,
            DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        builder.setMessage(message).setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener).create().show();
    }

    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        int id = view.getId();
        if (id == R.id.play) {
            // Play resumes at the list's current index, or index 0 with no playlist; nothing
            // happens before the service connects.
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                Intent playIntent = new Intent(audioService.getPlayAction(), null, this,
                        audioService.getClass());
                playIntent.putExtra("com.mivorio.dev130378.app172387.extra.TRACK_INDEX",
                        playlist != null ? playlist.getCurrentIndex() : 0);
                playIntent.putExtra("com.mivorio.dev130378.app172387.extra.PLAYER_TYPE", 3);
                startService(playIntent);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
            }
        }
        else if (id == R.id.pause) {
            if (audioService != null) {
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
        }
        else if (id == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
        }
        else if (id == R.id.prev) {
            // When this list is the one playing, the service moves to the previous track;
            // otherwise only the list's own current index moves and the rows are redrawn.
            if (isPlaybackActive()) {
                startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
            }
            else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter<?> audioAdapter =
                        recyclerView.getAdapter();
                if (audioAdapter != null) {
                    audioAdapter.notifyDataSetChanged();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.next) {
            if (isPlaybackActive()) {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
            }
            else if (playlist != null) {
                playlist.advance(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter<?> audioAdapter =
                        recyclerView.getAdapter();
                if (audioAdapter != null) {
                    audioAdapter.notifyDataSetChanged();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.indicator_shuffle) {
            Playlist.ShuffleMode order = getPlaybackOrder();
            // Flips between sequential and shuffle, starting from the saved order or its
            // fallbacks.
            if (order == Playlist.ShuffleMode.SEQUENTIAL) {
                setPlaybackOrder(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            }
            else {
                setPlaybackOrder(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        }
        else if (id == R.id.indicator_repeat) {
            // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, reading the saved mode with
            // OFF as the default; a stored string that is not a RepeatMode name makes valueOf
            // throw.
            Playlist.RepeatMode mode = Playlist.RepeatMode.valueOf(getPlaybackPrefs().getString(REPEAT_MODE_KEY, Playlist.RepeatMode.OFF.name()));
            switch (mode) {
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

    /**
     * Sets the mode on the service and on the local list, stores its name with a synchronous
     * commit so the next read sees it, and shows the message if there is one.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        SharedPreferences prefs = getPlaybackPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(REPEAT_MODE_KEY, mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * A named private preferences file holding the shuffle and repeat modes, separate from the
     * activity's own preferences used for the list position.
     */
    private SharedPreferences getPlaybackPrefs() {
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev130378.app172387.AudioActivity",
                Context.MODE_PRIVATE);
        return prefs;
    }

    /**
     * Sets the order on the local list and on the service's list, which may be the same object,
     * then stores it and shows the message.
     */
    private void setPlaybackOrder(Playlist.ShuffleMode order, String message) {
        if (playlist != null) {
            playlist.shuffleMode = order;
        }
        Playlist audioPlaylist = null;
        if (audioService != null) {
            audioPlaylist = audioService.getPlaylist();
        }
        if (audioPlaylist != null) {
            audioPlaylist.shuffleMode = order;
        }
        SharedPreferences prefs = getPlaybackPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PLAYLIST_MODE_KEY, order.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }

    }

    /**
     * The saved preference wins; without one the order comes from the local list, then from the
     * service, and SEQUENTIAL is the last fallback.
     */
    private Playlist.ShuffleMode getPlaybackOrder() {
        String savedMode = getPlaybackPrefs().getString(PLAYLIST_MODE_KEY, null);
        Playlist.ShuffleMode order = savedMode != null ? Playlist.ShuffleMode.valueOf(savedMode) : null;
        if (order == null) {
            if (playlist != null) {
                order = playlist.shuffleMode;
            }
            else if (audioService != null) {
                order = audioService.getShuffleMode();
            }
            else {
                order = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return order;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The settings screen's result code is not used; canWriteSettings is checked again, and
        // the request resumes only if access is now granted and both pending values are set.
        if (requestCode == WRITE_SETTINGS_REQUEST_CODE) {
            if (!canWriteSettings()) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            } else if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                setRingtoneWithPermission(pendingRequestCode, pendingTrackIndex);
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id holds the list position; an id of -1 is not from the item menu and goes to
        // the base class.
        int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        boolean handled = false;
        switch (groupId) {
            // The three sound groups follow one path: ask for write-settings access first if
            // needed, otherwise go on to the storage permission and setting step.
            case SET_RINGTONE_REQUEST_CODE:
                if (ringtoneAllowed) {
                    if (!canWriteSettings()) {
                        requestWriteSettingsPermission(groupId, position);
                    } else {
                        setRingtoneWithPermission(groupId, position);
                    }
                }
                break;
            case SET_NOTIFICATION_REQUEST_CODE:
                if (notificationAllowed) {
                    if (!canWriteSettings()) {
                        requestWriteSettingsPermission(groupId, position);
                    } else {
                        setRingtoneWithPermission(groupId, position);
                    }
                }
                break;
            case SET_ALARM_REQUEST_CODE:
                if (alarmAllowed) {
                    if (!canWriteSettings()) {
                        requestWriteSettingsPermission(groupId, position);
                    } else {
                        setRingtoneWithPermission(groupId, position);
                    }
                }
                break;
            // Share sends describeItem text through ACTION_SEND; the app name is the fallback when
            // the text is empty.
            case 4:
                if (shareAllowed) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            String toShare = describeItem(audioItem);
                            if (toShare.length() == 0) {
                                toShare = getString(R.string.listening_to,
                                        AppColors.getAppName(Radio6132.this, accentColor));
                            }
                            shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, toShare);
                        } else {
                            Toast.makeText(this,
                                    R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
                                    .show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;
            // Shows the progress dialog; onPrepareDialog then starts the lookup for pendingItem.
            case 6:
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(position);
                    if (audioItem != null) {
                        boolean isLive = audioItem.type.isLiveStream();
                        this.pendingItem = audioItem;
                        this.showDialog(GETTING_TRACK_INFO_DIALOG);
                    }
                }
                break;
            // Downloads a non-live downloadable track and plays it when done: a play intent with
            // index, list id, manager prefix, title and a PendingIntent that reloads the playlist
            // is wrapped in a PendingIntent and handed to the cache service.
            case 11:
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(position);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // Every PendingIntent here gets a fresh request code from RequestCodes.
                        // Android treats PendingIntents with an equal intent and the same request
                        // code as one. With flags 0 the existing one keeps its old extras. A fixed
                        // code would let a second download reuse the first track's index and
                        // title.
                        int requestCode = RequestCodes.next();
                        Playlist audioPlaylist = this.playlist;
                        String title = audioItem.title;
                        Intent intent = new Intent("com.mivorio.dev130378.app172387.audio.action.PLAY", null, this,
                                AudioService.class);
                        intent.putExtra("com.mivorio.dev130378.app172387.extra.TRACK_INDEX", position);
                        intent.putExtra("com.mivorio.dev130378.app172387.extra.PLAYER_TYPE", 3);
                        if (audioPlaylist != null) {
                            intent.putExtra("com.mivorio.dev130378.app172387.extra.PLAYLIST_ID", audioPlaylist.id);
                        }
                        String prefix = Radio6132_PlaylistManager.getActionPrefix();
                        intent.putExtra("com.mivorio.dev130378.app172387.extra.PLAYLIST_MANAGER_PREFIX", prefix);
                        if (title != null && !title.isEmpty()) {
                            intent.putExtra("com.mivorio.dev130378.app172387.extra.TITLE", title);
                        }
                        Intent loadListIntent = Radio6132_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
                        // The reload request gets its own fresh request code, separate from the
                        // play PendingIntent's code.
                        PendingIntent pendingLoadListIntent =
                                PendingIntent.getService(this, RequestCodes.next(),
                                        loadListIntent, 0);
                        intent.putExtra("com.mivorio.dev130378.app172387.extra.PLAYLIST_LOAD_INTENT",
                                pendingLoadListIntent);
                        PendingIntent autoPlayIntent =
                                PendingIntent.getService(this, requestCode, intent, 0);
                        if (autoPlayIntent != null) {
                            // A bound cache service is called directly; otherwise the same
                            // download is sent as a start intent with the same uri, autoplay flag
                            // and PendingIntent.
                            if (cacheService != null) {
                                cacheService.download(audioItem.uri, false, true, autoPlayIntent);
                            }
                            else {
                                intent = new Intent("com.mivorio.dev130378.app172387.AudioCache.action.DOWNLOAD",
                                        null, this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev130378.app172387.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.mivorio.dev130378.app172387.extra.AUTOPLAY", true);
                                intent.putExtra("com.mivorio.dev130378.app172387.extra.AUTOPLAY_INTENT",
                                        autoPlayIntent);
                                startService(intent);
                            }
                            // Only a successful handoff counts as handled for analytics.
                            handled = true;
                        }
                        else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            // Download only, with autoplay off, through the bound service or a start intent.
            case 12:
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(position);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.downloadFile(audioItem.uri);
                        }
                        else {
                            Intent intent = new Intent("com.mivorio.dev130378.app172387.AudioCache.action.DOWNLOAD",
                                    null, this.getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev130378.app172387.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.mivorio.dev130378.app172387.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;
            // Cancelling a download needs the bound cache service; without it the choice does
            // nothing.
            case 13:
                if (this.playlist != null && cacheService != null) {
                    AudioItem audioItem = this.playlist.getItem(position);
                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            // Both groups simply play the track at this position.
            case 14:
            case 15:
                playTrack(position);
                handled = true;
                break;
            case 16:
                if (audioService != null && this.playlist != null) {
                    // Only if this position is in the actual playing playlist
                    if (this.playlist.isSameAs(audioService.getPlaylist()) && this.playlist.isCurrentIndex(position)) {
                        // Pause reaches the service only when this position is the current track
                        // of the list being played.
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            case 17:
                if (audioService != null && this.playlist != null) {
                    // Only if this position is in the actual playing playlist
                    if (this.playlist.isSameAs(audioService.getPlaylist()) && this.playlist.isCurrentIndex(position)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            case 18:
                // Resets the stored progress to 0; if this position is the one playing, playback
                // also stops first. The rows redraw only when a reset was made.
                if (audioService != null && this.playlist != null) {
                    boolean progressReset = false;
                    // Only if this position is in the actual playing playlist
                    if (this.playlist.isSameAs(audioService.getPlaylist()) && this.playlist.isCurrentIndex(position)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.stopPlayback();
                        if (cacheService != null) {
                            cacheService.updateProgress(playlist.getUri(position), 0);
                        }
                        progressReset = true;
                    }
                    else if (cacheService != null) {
                        cacheService.updateProgress(playlist.getUri(position), 0);
                        progressReset = true;
                    }
                    if (progressReset) {
                        RecyclerView.Adapter<?> audioAdapter =
                                recyclerView.getAdapter();
                        if (audioAdapter != null) {
                            audioAdapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case 19:
                // Deletes the cached copy through the bound service, or through a DELETE start
                // intent when not bound.
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(position);
                    if (audioItem != null) {
                        if (cacheService != null) {
                            cacheService.deleteCachedFile(audioItem.uri);
                        }
                        else {
                            Intent intent = new Intent("com.mivorio.dev130378.app172387.AudioCache.action.DELETE",
                                    null, this.getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev130378.app172387.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        }
                    }
                }
                break;
            default:
                // Unknown groups go to the base class; every group handled above returns true even
                // when nothing was done.
                return super.onContextItemSelected(item);
        }
        if (handled) {
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
        }
        return true;
    }

    /**
     * The group goes in pendingRequestCode and the position in pendingTrackIndex, the same layout
     * setRingtoneWithPermission uses. onActivityResult reads them back in that order. Any answer
     * except OK, and a cancel, clears both.
     */
    private void requestWriteSettingsPermission(int type, int index) {
        // Parked first, so either button, a cancel or the later activity result can clear or use
        // them.
        pendingRequestCode = type;
        pendingTrackIndex = index;
        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // Opens the system screen where the user grants this package
                        // write-settings access; the answer returns through onActivityResult with
                        // WRITE_SETTINGS_REQUEST_CODE.
                        Intent settingsIntent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        settingsIntent.setData(Uri.parse("package:com.mivorio.dev130378.app172387"));
                        startActivityForResult(settingsIntent, WRITE_SETTINGS_REQUEST_CODE);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }

        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        };
        showPermissionDialog(message, listener, cancelListener);
    }

    /**
     * Before Android M write-settings access comes at install time, so it counts as granted; from
     * M on Settings.System.canWrite decides.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    /**
     * The group id and list position are parked here so the flow can resume after the settings
     * screen or a permission prompt. pendingTrackIndex holds the list position
     * and pendingRequestCode holds the menu group. Both go back to -1 once the sound is set or the
     * request is refused or cancelled.
     */
    private void setRingtoneWithPermission(int type, int index) {
        pendingRequestCode = type;
        pendingTrackIndex = index;
        // Without storage permission, either a rationale dialog comes first, when the platform
        // says one should be shown, or the system prompt appears at once; both use the group id as
        // request code.
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Radio6132.this,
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

                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                };
                showPermissionDialog(message, listener, cancelListener);
            }
            else{
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        }
        else{
            // With permission granted the sound is set directly; a type outside the three groups
            // does nothing, and the pending values are cleared in every case.
            switch (type) {
                case SET_RINGTONE_REQUEST_CODE:
                    setAsSound(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case SET_NOTIFICATION_REQUEST_CODE:
                    setAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case SET_ALARM_REQUEST_CODE:
                    setAsSound(index, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
            String[] permissions, int[] grantResults) {
        // The request code is the menu group, so it picks the sound type, while the position comes
        // from pendingTrackIndex; a denied or empty result does nothing.
        switch (requestCode) {
            case SET_RINGTONE_REQUEST_CODE:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case SET_NOTIFICATION_REQUEST_CODE:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case SET_ALARM_REQUEST_CODE:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        // Pending values are cleared for every request code, including those passed to the base
        // class.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Shows pause and hides play only when on is true and this list is the service's playlist; for
     * example on=true while another list is playing still shows play.
     */
    private void updatePlayPauseButtons(boolean on) {
        boolean isPlaying = on && this.isPlaybackActive();
        if(playButton == null){
            int buttonId = R.id.play;
            playButton = (ImageButton) this.findViewById(buttonId);
        }
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if(pauseButton == null){
            int buttonId = R.id.pause;
            pauseButton = (ImageButton) this.findViewById(buttonId);
        }
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    // Background processing
    final class CacheSyncTask extends AsyncTask {

        /**
         * Set by the creator before execute; the task reads the activity's service and playlist
         * fields through it.
         */
        Radio6132 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean flagsChanged = false;
            AudioCacheService cacheService = activity.cacheService;
            Playlist playlist = activity.playlist;
            AudioService audioService = activity.audioService;
            if (playlist != null && cacheService != null) {
                // Queued items start downloading only when NetworkState allows it, checked once
                // per run.
                boolean isConnected = NetworkState.isDownloadAllowed();
                if (audioService != null) {
                    boolean isActivePlaylist = playlist.isSameAs(audioService.getPlaylist());
                    // When this list is not the one playing, AudioItem.empty() stands in for the
                    // current item, and the play-state updates below also require
                    // isActivePlaylist.
                    AudioItem current = isActivePlaylist ? audioService.getCurrentItem() : AudioItem.empty();
                    int numTracks = playlist.size();
                    // The cancel check runs for each track, so onStop stops the loop early.
                    for (int i = 0; i < numTracks && !isCancelled(); i++) {
                        AudioItem track = playlist.getItem(i);
                        if (track != null) {
                            String uri = track.uri;
                            boolean isCurrentTrack = track.isSameTrack(current);
                            if (cacheService.isTracked(uri)) {
                                CacheItem item = cacheService.getCacheItem(uri);
                                // A kept item loses its flag when its file is not valid. A
                                // downloaded item becomes kept when the file is valid and is set
                                // back to NONE when it is not. Here a file counts as valid when
                                // the file exists.
                                if (item.pinned) {
                                    boolean hasValidFile = activity.isAudioFileCached(cacheService, item.fileName);
                                    if (!hasValidFile) {
                                        cacheService.setItemFlag(uri, false);
                                        flagsChanged = true;
                                    }
                                }
                                else if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean hasValidFile = activity.isAudioFileCached(cacheService, item.fileName);
                                    if (hasValidFile) {
                                        cacheService.setItemFlag(uri, true);
                                    }
                                    else {
                                        cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    flagsChanged = true;
                                }
                                CacheItem.CacheState currentState = item.state;
                                if (isConnected && currentState == CacheItem.CacheState.QUEUED) {
                                    // Live streams and items that are not downloadable stay
                                    // queued.
                                    if (track.isDownloadable() && !track.type.isLiveStream()) {
                                        cacheService.downloadFile(track.uri);
                                    }
                                }
                                else if (currentState == CacheItem.CacheState.PLAYING
                                        || currentState == CacheItem.CacheState.STREAMING) {
                                    // A record still marked playing or streaming is set to STOPPED
                                    // unless it is the current track of the list the service is
                                    // playing.
                                    if (!isActivePlaylist || !isCurrentTrack) {
                                        cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                        flagsChanged = true;
                                    }
                                }
                            }
                            // The current track takes its state from the service: STREAMING or
                            // PLAYING while playing, PAUSED while paused, and no change otherwise.
                            if (isActivePlaylist && isCurrentTrack) {
                                if (audioService.isPlaying()) {
                                    CacheItem.CacheState playState = audioService.isStreaming()
                                            ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
                                    cacheService.setItemStatus(uri, playState);
                                    flagsChanged = true;
                                }
                                else if (audioService.isPaused()) {
                                    cacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                                    flagsChanged = true;
                                }
                            }
                        }
                    }
                }
                else{
                    // Without the player service only the file checks run, with no downloads or
                    // play states.
                    int numTracks = playlist.size();
                    for (int i = 0; i < numTracks && !isCancelled(); i++) {
                        AudioItem track = playlist.getItem(i);
                        if (track != null) {
                            String uri = track.uri;
                            if (cacheService.isTracked(uri)) {
                                CacheItem item = cacheService.getCacheItem(uri);
                                if (item.pinned) {
                                    boolean hasValidFile = activity.isAudioFileCached(cacheService, item.fileName);
                                    if (!hasValidFile) {
                                        cacheService.setItemFlag(uri, false);
                                        flagsChanged = true;
                                    }
                                }
                                else if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean hasValidFile = activity.isAudioFileCached(cacheService, item.fileName);
                                    if (hasValidFile) {
                                        cacheService.setItemFlag(uri, true);
                                    }
                                    else {
                                        cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    flagsChanged = true;
                                }
                            }
                        }
                    }
                }
            }
            return new Boolean(flagsChanged);
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            // Skips the redraw after cancellation, since onStop cancels the task when the screen
            // goes away.
            if (!isCancelled() && changed) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter<?> audioAdapter =
                            activity.recyclerView.getAdapter();
                    if (audioAdapter != null) {
                        audioAdapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }

    }

    // Startup
    @Override
    protected boolean getHandleCustomWindowColor(){
        // The base class leaves the window color as it is for this screen.
        return false;
    }

    @Override
    protected boolean isToolbarEnabled(){
        return true;
    }

    @Override
    protected boolean isDetailActivity(){
        return false;
    }

    @Override
    protected void setContentView(){
        // Every instance uses the shared audio_main layout; the radio controls are inflated into
        // it later in onCreate.
        int layoutId = R.layout.audio_main;
        setContentView(layoutId);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
        boolean restoringInfo = false;
        int titleId = R.string.Radio6132_activity_title;
        setToolbarTitle(titleId);
        int resId = R.id.music_controls;
        ViewStub stub = (ViewStub) findViewById(resId);
        if (stub != null) {
            resId = R.layout.radio_controls;
            stub.setLayoutResource(resId);
            // NO_ID leaves the inflated controls with the id from their own layout. If inflation
            // yields nothing, the stub is hidden.
            stub.setInflatedId(View.NO_ID);
            // inflate replaces the stub in the view tree, so the controls' ids become reachable
            // through findViewById from here on.
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }
        if(playButton == null){
            int buttonId = R.id.play;
            playButton = (ImageButton) this.findViewById(buttonId);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if(pauseButton == null){
            int buttonId = R.id.pause;
            pauseButton = (ImageButton) this.findViewById(buttonId);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        if(stopButton == null){
            int buttonId = R.id.stop;
            stopButton = (ImageButton) this.findViewById(buttonId);
        }
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }
        int recyclerResId = R.id.recycler;
        recyclerView = (RecyclerView) this.findViewById(recyclerResId);
        // The layout must contain the recycler; its size stays fixed while the adapter changes.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (this.accentColor == -1) {
            this.accentColor = AppColors.getDefaultColor(this);
        }
        // These keys mirror onSaveInstanceState; a saved pendingItem counts as a dialog being
        // restored even if showingTrackInfo was false.
        if (savedInstanceState != null) {
            restoringInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringInfo;
            lastBadUrl = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                restoringInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Restoring the title goes through setTrackTitle so the view and statusText agree.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressStartPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent intent = getIntent();
        if (intent != null) {
            // AutoPlayTrack names a list index to start once the service and playlist are both
            // ready; -1 means none.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
        }
        autoPlayPending = false;
        // When the playlist manager is idle, an expandable list is loaded from its saved file with
        // a max age of 86400000 ms (24 hours), or 0 while the info dialog is open or being
        // restored; otherwise the list is built from resource arrays at once.
        if (!Radio6132_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio6132_track_types,
                    R.array.Radio6132_track_files);
            if (playlistExpandable) {
                this.needRefreshAction = true;
                long maxAge = 86400000L;
                if (showingTrackInfo || restoringInfo) {
                    maxAge = 0;
                }
                loadPlaylist(maxAge);
            }
            else {
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.path = Radio6132.PLAYLIST_KEY;
                Playlist.PlaylistExpander resourceBuilder = builder.fromResources(this,
                        R.array.Radio6132_track_files, R.array.Radio6132_track_titles,
                        R.array.Radio6132_track_descriptions, R.array.Radio6132_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = getPlaybackOrder();
                resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
                resourceBuilder.id = this.getClass().getName();
                // The id is the class name, which later isSameAs checks against the service's
                // playlist.
                playlist = resourceBuilder.build();
                bindPlaylistAdapter();
            }
        }
        else{
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio6132_track_types,
                        R.array.Radio6132_track_files);
                this.needRefreshAction = playlistExpandable;
            }
            if (Radio6132_PlaylistManager.isExpanding(this)) {
                showRefreshItem();
            }
        }

        // Volume keys on this screen adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        LinearLayout adLayout = (LinearLayout) this.findViewById(R.id.contentAdLayout);
        AdLoader.load(this, adLayout);
        WindowManager wd = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display d = wd.getDefaultDisplay();
        if (d != null) {
            rotation = d.getRotation();
        }
        // -1 means "take the color from the theme" until a toolbar swatch arrives.
        applyToolbarTheme(-1);
    }

    private int rotation = -1;

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int swatchTextColor) {
        if (swatchColor != -1) {
            controlsColor = swatchColor;

            int resId = R.id.music_controls;
            LinearLayout controlsLayout = (LinearLayout) this.findViewById(resId);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(controlsColor);
            }
        }

        applyToolbarTheme(swatchTextColor);
    }

    /**
     * With -1 the text color comes from the theme's toolbar style; the tint is then derived from
     * that style. Play, pause and stop icons are recolored with SRC_IN, which paints the color
     * over the icon's shape, and the title and time text get the same color.
     */
    private void applyToolbarTheme(int themeColor) {
        if (themeColor == -1) {
            int themeResourceId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (themeResourceId != 0) {
                toolbarColor = ThemeUtils.getTextColor(ThemeUtils.getThemeStyle(this, themeResourceId));
            }
        } else {
            toolbarColor = themeColor;
        }
        toolbarTint = toolbarColor;
        int themeResourceId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (themeResourceId != 0) {
            toolbarTint = ThemeUtils.getTintColor(ThemeUtils.getThemeStyle(this, themeResourceId), toolbarColor);
        }
        int viewId = R.id.play;
        ImageView button = (ImageView) this.findViewById(viewId);
        if (button != null) {
            button.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        }
        viewId = R.id.pause;
        button = (ImageView) this.findViewById(viewId);
        if (button != null) {
            button.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        }
        viewId = R.id.track_title;
        TextView text = (TextView) this.findViewById(viewId);
        if (text != null) {
            text.setTextColor(toolbarColor);
        }
        viewId = R.id.time_current;
        text = (TextView) this.findViewById(viewId);
        if (text != null) {
            text.setTextColor(toolbarColor);
        }
        viewId = R.id.stop;
        button = (ImageView) this.findViewById(viewId);
        if (button != null) {
            button.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        }
   }

    /**
     * Null or empty names count as not cached; otherwise the cache service's path for the name is
     * checked for an existing file.
     */
    private boolean isAudioFileCached(AudioCacheService cacheService, String uri) {
        boolean exists;
        if (cacheService == null || uri == null || uri.length() == 0) {
            exists = false;
        }
        else {
            String path = cacheService.getCachedPath(uri);
            File file = new File(path);
            exists = file.exists();
        }
        return exists;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only the expandable list is refreshed on return: an EXPANDED status asks for a new
        // expansion, and a SAVED one reloads the file with the 24-hour max age.
        if (playlistExpandable) {
            AdLoader.reset();
            PlaylistStatus status = Radio6132_PlaylistManager.readStatus(this);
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
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onDestroy() {
        // Cancelling with true also interrupts a fetch that is running.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        if (blinker != null) {
            blinker.stop();
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that a configuration change is under way; onPause lowers the flag.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saved on every pause so the list position and track survive the activity being killed.
        savePlaybackState();
        retainingConfig = false;
    }

    /**
     * Stores the first fully visible row, or 0 when none is, together with the playlist's playback
     * state and current index; nothing is written before the layout manager exists.
     * bindPlaylistAdapter reads the row back to restore the scroll.
     */
    private void savePlaybackState() {
        int startItem = 0;
        if (layoutManager != null) {
            startItem = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (startItem == RecyclerView.NO_POSITION) {
                startItem = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", startItem);
                    if (playlist != null) {
                        String stateName = playlist.playbackState.name();
                        editor.putString(PLAYER_STATE_KEY, stateName);
                        int current = playlist.getCurrentIndex();
                        editor.putInt(CURRENT_TRACK_KEY, current);
                    }
                    editor.commit();
                }
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        if (pendingItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadUrl);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll is captured only while the dialog is showing and its scroll view exists;
        // otherwise no offset is written and the restore default of 0 applies.
        if (showingTrackInfo && trackInfoView != null) {
            View sv = trackInfoView.findViewById(R.id.scrollview);
            if (sv != null) {
                trackInfoScrollY = sv.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", progressStartPending);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();
        Intent playIntent = null;

        // The player type preference is read on each start.
        playbackSource = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !serviceStarting) {
            serviceStarting = true;
            playIntent = new Intent("com.mivorio.dev130378.app172387.audio.action.START", null, this,
                    AudioService.class);
            playIntent.putExtra("com.mivorio.dev130378.app172387.extra.PLAYER_TYPE", 3);
            bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound && !cacheStarting) {
            cacheStarting = true;
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        IntentFilter filter;
        if (stateReceiver == null) {
            // The player's state, title, position, track and error broadcasts all go to one
            // receiver.
            filter = new IntentFilter("com.mivorio.dev130378.app172387.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev130378.app172387.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev130378.app172387.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev130378.app172387.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev130378.app172387.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            stateReceiver = new AudioServiceReceiver();
            if (stateReceiver != null) {
                broadcastManager.registerReceiver(stateReceiver, filter);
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
        if (playlistReceiver == null) {
            // Playlist manager results for load, not-loaded, save, expand and error go to
            // PlaylistManagerReceiver.
            filter = new IntentFilter(
                    "com.mivorio.dev130378.app172387.Radio6132.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev130378.app172387.Radio6132.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev130378.app172387.Radio6132.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev130378.app172387.Radio6132.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev130378.app172387.Radio6132.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
        refreshPlaybackUi();
    }

    /**
     * Shows the service's position once a second while it plays and stops rescheduling when
     * playback stops; a position of -1 shows "0:00". It reposts itself on the progress bar when
     * present, otherwise on the time view.
     */
    private Runnable progressUpdater = new Runnable() {

        @Override
        public void run() {
            if (audioService != null) {
                if (progressBar != null) {
                    int position = audioService.getPosition();
                    String text = "0:00";
                    if (position != -1) {
                        progressBar.setProgress(position);
                        text = TimeFormatter.format(position);
                        setTimeLabel(text);
                    }
                    else {
                        progressBar.setProgress(position);
                        setTimeLabel(text);
                    }
                    if (audioService.isPlaying()) {
                        progressBar.postDelayed(this, 1000);
                    }
                }
                else {
                    int position = audioService.getPosition();
                    String text = "0:00";
                    if (position != -1) {
                        text = TimeFormatter.format(position);
                        setTimeLabel(text);
                    }
                    else {
                        setTimeLabel(text);
                    }
                    if (audioService.isPlaying()) {
                        elapsedView.postDelayed(this, 1000);
                    }
                }
            }
        }

    };

    /**
     * Each tick flips the elapsed time between visible and invisible; it does nothing while that
     * view has not been looked up.
     */
    private Blinker blinker = new Blinker(new Runnable() {

        @Override
        public void run() {
            if (Radio6132.this.elapsedView != null) {
                if (blinkVisible) {
                    Radio6132.this.elapsedView.setVisibility(View.VISIBLE);
                }
                else {
                    Radio6132.this.elapsedView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }

    });

    /**
     * Asks the manager to read the saved playlist file if it is not older than maxAge; the answer
     * arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAge){
        Context context = this;
        Intent intent = new Intent("com.mivorio.dev130378.app172387.Radio6132.PlaylistManager.action.LOAD",
                null, context, Radio6132_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev130378.app172387.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.mivorio.dev130378.app172387.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * The list is handed to the manager through its static current playlist before the save
     * request is sent, so the service saves this exact list.
     */
    private void savePlaylistToFile(){
        Context context = this;
        Intent intent = new Intent("com.mivorio.dev130378.app172387.Radio6132.PlaylistManager.action.SAVE",
                null, context, Radio6132_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev130378.app172387.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Radio6132_PlaylistManager.setCurrentPlaylist(this.playlist);
        startService(intent);
    }

    /**
     * Seeds the manager with an empty playlist carrying the same path, modes and id as the
     * resource path in onCreate, then sends the resource array ids to expand from and asks for a
     * save afterwards. The spinner shows until PLAYLIST_EXPANDED or an expansion error arrives.
     */
    private void expandPlaylist(){
        Context context = getApplicationContext();
        Intent intent = new Intent("com.mivorio.dev130378.app172387.Radio6132.PlaylistManager.action.EXPAND",
                null, context, Radio6132_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.path = Radio6132.PLAYLIST_KEY;
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getPlaybackOrder();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.id = this.getClass().getName();
        Radio6132_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.mivorio.dev130378.app172387.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio6132_track_files);
        intent.putExtra("com.mivorio.dev130378.app172387.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio6132_track_titles);
        intent.putExtra("com.mivorio.dev130378.app172387.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio6132_track_descriptions);
        intent.putExtra("com.mivorio.dev130378.app172387.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio6132_track_types);
        intent.putExtra("com.mivorio.dev130378.app172387.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.mivorio.dev130378.app172387.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshItem();
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable) {
            if (!Radio6132_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylistToFile();
            }
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // Unbinding also covers a binding still in progress, so a later connection does not
        // outlive the stopped screen.
        if (serviceBound || serviceStarting) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceStarting = false;
        }
        if (cacheBound || cacheStarting) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheStarting = false;
            cacheService = null;
        }
        if (stateReceiver != null) {
            broadcastManager.unregisterReceiver(stateReceiver);
            stateReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        if (elapsedView != null) {
            elapsedView.removeCallbacks(progressUpdater);
        }
        titleView = null;
        progressBar = null;
        hideRefreshItem();
    }

    /**
     * Acts only when this list is the service's playlist. The title is set only when titleView is
     * null, that is after playTrack or onStop; the pending progress update is removed before one
     * is posted, so two updaters never run at once.
     */
    private void refreshPlaybackUi(){
        if (audioService != null && isPlaybackActive()) {
            if (audioService.isActive()) {
                if (titleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int position = audioService.getPosition();
                String stringValue = "0:00";
                if (position != -1) {
                    stringValue = TimeFormatter.format(position);
                }
                setTimeLabel(stringValue);
                if (audioService.isPlaying()) {
                    if (elapsedView != null) {
                        elapsedView.removeCallbacks(progressUpdater);
                        elapsedView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
            else{
                setTimeLabel("0:00");
            }
            boolean playing = audioService.isPlaying();
            updatePlayPauseButtons(playing);
        }
    }

    /**
     * Creates the adapter on first use or gives the existing one the current playlist, restores
     * the saved scroll row, then handles any pending auto-play once the service is bound.
     */
    private void bindPlaylistAdapter(){
        if (this.recyclerView == null) {
            return;
        }
        RecyclerView.Adapter<?> recyclerAdapter =
                this.recyclerView.getAdapter();
        if (recyclerAdapter == null) {
            AudioListAdapter audioAdapter =
                    new AudioListAdapter(
                            this, this, this, this.playlist, R.layout.audio_list_row_radio6132);
            this.recyclerView.setAdapter(audioAdapter);
        }
        else {
            AudioListAdapter audioAdapter =
                    (AudioListAdapter) recyclerAdapter;
            if (audioAdapter != null) {
                audioAdapter.setPlaylist(this.playlist);
            }
        }
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            final int startItem = prefs.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(startItem);
            }
        }
        // Without a bound service autoPlayTrack stays set, and onServiceConnected plays it later.
        if (playlist != null && audioService != null) {
            boolean sameAs = false;
            boolean noTrack = false;
            boolean isPaused = false;
            // autoPlayTrack is consumed even when nothing plays. It starts only if the service is
            // stopped, or paused on a different playlist, so a paused track of this playlist is
            // not restarted. With no auto-play request the method returns early and leaves
            // autoPlayPending as is.
            if (autoPlayTrack >= 0) {
                sameAs = playlist.isSameAs(audioService.getPlaylist());
                noTrack = audioService.isStopped();
                isPaused = audioService.isPaused() && !sameAs;
                if (noTrack || isPaused) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else if (autoPlayPending) {
                sameAs = playlist.isSameAs(audioService.getPlaylist());
                noTrack = audioService.isStopped();
                isPaused = audioService.isPaused() && !sameAs;
                if (noTrack || isPaused) {
                    playTrack(0);
                }
            }else{
                return;
            }
            autoPlayPending = false;
        }
    }

    private void hideRefreshItem(){
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, null);
        }
        progressStartPending = false;
    }

    private void showRefreshItem(){
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
            progressStartPending = false;
        }
        else {
            progressStartPending = true;
        }
    }

    /**
     * The playing list is this screen's list when the service's playlist is the same playlist as
     * the local one.
     */
    private boolean isPlaybackActive() {
        if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist())) {
            return true;
        }
        return false;
    }

    // Hands the loaded playlist to the service, keeping its current track and state
    private void syncWithService(Playlist calculatedPlaylist) {
        // If the service's list does not match the local one and is not the same playlist either,
        // the method returns without touching the service. Otherwise the current index is worked
        // out again: when the service's index is -1 or points to another item than the one
        // playing, the item is looked up in the new list, first as an item and then by uri.
        if (audioService != null && calculatedPlaylist != null) {
            Playlist audioPlaylist = audioService.getPlaylist();
            if (audioPlaylist != null) {
                Playlist.ensureInitialized();
                if (!audioPlaylist.matches(playlist)) {
                    if (!audioPlaylist.isSameAs(calculatedPlaylist)) {
                        return;
                    }
                    int currentTrack = audioPlaylist.getCurrentIndex();
                    if (currentTrack == -1
                            || !AudioItem.areSame(audioPlaylist.getItem(currentTrack), audioService
                            .getCurrentItem())) {
                        AudioItem audioItem = audioService.getCurrentItem();
                        if (audioItem != null) {
                            currentTrack = calculatedPlaylist.indexOf(audioItem);
                            if (currentTrack == -1) {
                                currentTrack = calculatedPlaylist.indexOfUri(audioItem.uri);
                            }
                        }
                        else {
                            currentTrack = -1;
                        }
                    }
                    if (calculatedPlaylist.isValidIndex(currentTrack)) {
                        calculatedPlaylist.setCurrentIndex(currentTrack);
                    }
                }
                // The new list takes on the service's playback state before it replaces the
                // service's list.
                calculatedPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(calculatedPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Index from the AutoPlayTrack extra; -1 means none, and it is reset after use.
     */
    private int autoPlayTrack = -1;

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.radio_list_options_menu, menu);

        // If settings allows sharing, show it
        if (shareMenuVisible) {
            MenuItem share = menu.findItem(R.id.share);
            if (share != null) {
                share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (share != null) {
                    share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    share.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        if (this.needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            // A spinner requested before the menu existed is shown now that refreshItem is known.
            if (progressStartPending) {
                showRefreshItem();
            }
        }
        else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, true);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Items that set handled return true at once; the shuffle items leave it false and so also
        // reach the base class, whose answer is returned.
        int itemId = item.getItemId();
        boolean handled = false;

        switch (itemId) {
        case R.id.refresh:
            // Saves the scroll position and track before expanding, so bindPlaylistAdapter can
            // restore them from the rebuilt list.
            savePlaybackState();
            expandPlaylist();
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
            handled = true;
            break;
        case R.id.goto_current_track:
            // This screen always answers that there is no current track.
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
            break;
        case R.id.shuffle_mode_off:
            setPlaybackOrder(Playlist.ShuffleMode.SEQUENTIAL, null);
            break;
        case R.id.shuffle_mode_on:
            setPlaybackOrder(Playlist.ShuffleMode.SHUFFLE, null);
            break;
        case R.id.repeat_mode_off:
            if (this.playlist != null) {
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                setRepeatMode(repeatMode, null);
                handled = true;
            }
            break;
        case R.id.repeat_mode_single:
            if (this.playlist != null) {
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ONE_TRACK;
                setRepeatMode(repeatMode, null);
                handled = true;
            }
            break;
        case R.id.repeat_mode_all:
            if (this.playlist != null) {
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                setRepeatMode(repeatMode, null);
                handled = true;
            }
            break;
        case R.id.stop:
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, Radio6132.this, audioService.getClass()));
            }
            handled = true;
            break;
        case R.id.share:
            // Uses the service's now-playing text unless it is the no_track placeholder, adding
            // the uri for a remote item; without an active service it describes the list's current
            // item, and the app name is the last fallback.
            String toShare = "";
            if (audioService != null && audioService.isActive()) {
                String title = audioService.getNowPlayingText();
                if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                    toShare = getString(R.string.listening_to, title);
                }
                AudioItem audioItem = audioService.getCurrentItem();
                if (audioItem != null) {
                    if (audioItem.isRemote()) {
                        if (toShare.length() > 0) {
                            toShare += " ";
                        }
                        toShare += audioItem.uri;
                    }
                }
            } else if (this.playlist != null) {
                int currentTrack = this.playlist.getCurrentIndex();
                if (currentTrack != -1) {
                    AudioItem audioItem = this.playlist.getCurrentItem();
                    toShare = this.describeItem(audioItem);
                }
            }
            if (toShare.length() == 0) {
                toShare = getString(R.string.listening_to,
                        AppColors.getAppName(Radio6132.this, accentColor));
            }
            Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_TEXT, toShare);
            startActivity(shareIntent);
            handled = true;
            break;
        }
        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
            else {
                return false;
            }
        }
        return true;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout adLayout = (LinearLayout) this.findViewById(R.id.contentAdLayout);
        AdLoader.load(this, adLayout);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case TRACK_INFO_DIALOG:
                LayoutInflater li = LayoutInflater.from(this);
                // Inflated without a parent because the alert dialog supplies the container.
                trackInfoView = li.inflate(R.layout.audio_track_info, null);
                int titleId = R.string.track_info_dialog_title;
                android.support.v7.app.AlertDialog.Builder builder =
                        new android.support.v7.app.AlertDialog.Builder(this).setTitle(titleId)
                                .setView(trackInfoView);
                int buttonId = android.R.string.ok;
                DialogInterface.OnClickListener trackInfoListener = new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Both the OK button and a cancel mark the info dialog as closed, so it is
                        // not restored after recreation.
                        showingTrackInfo = false;
                    }

                };
                builder.setPositiveButton(buttonId, trackInfoListener);
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }

                };
                builder.setOnCancelListener(cancelListener);
                dialog = builder.create();
                return dialog;
            case GETTING_TRACK_INFO_DIALOG:
                ProgressDialog progressDialog = new ProgressDialog(this);
                String message = getString(R.string.getting_track_info);
                progressDialog.setMessage(message);
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog cancels the fetch, forgets the pending item and
                // removes the dialog so the next request builds a new one; without a running task
                // nothing is cleared.
                cancelListener = new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(GETTING_TRACK_INFO_DIALOG);
                        }

                    }

                };
                progressDialog.setOnCancelListener(cancelListener);
                dialog = progressDialog;
                return dialog;
            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case TRACK_INFO_DIALOG:
                if (showingTrackInfo && trackInfoView != null) {
                    int viewId = R.id.title_text;
                    TextView text = (TextView) trackInfoView.findViewById(viewId);
                    if (text != null) {
                        // An empty title shows the track_has_no_title text in its place.
                        String title = trackInfoTitle;
                        if (title == null || title.length() == 0) {
                            int resource = R.string.track_has_no_title;
                            title = getString(resource);
                        }
                        text.setText(title);
                    }
                    viewId = R.id.artist_heading;
                    View heading = trackInfoView.findViewById(viewId);
                    viewId = R.id.artist_line;
                    View line = trackInfoView.findViewById(viewId);
                    viewId = R.id.artist_text;
                    text = (TextView) trackInfoView.findViewById(viewId);
                    // Each section below follows one rule: the heading, divider and text are shown
                    // only when the text is non-empty and hidden with GONE otherwise.
                    String artist = trackInfoArtist;
                    if (trackInfoArtist == null || trackInfoArtist.length() == 0) {
                        artist = null;
                    }
                    if (artist != null) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(artist);
                            text.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }
                    viewId = R.id.album_heading;
                    heading = trackInfoView.findViewById(viewId);
                    viewId = R.id.album_line;
                    line = trackInfoView.findViewById(viewId);
                    viewId = R.id.album_text;
                    text = (TextView) trackInfoView.findViewById(viewId);
                    String album = trackInfoAlbum;
                    if (trackInfoAlbum == null || trackInfoAlbum.length() == 0) {
                        album = null;
                    }
                    if (album != null) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(album);
                            text.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }
                    viewId = R.id.year_heading;
                    heading = trackInfoView.findViewById(viewId);
                    viewId = R.id.year_line;
                    line = trackInfoView.findViewById(viewId);
                    viewId = R.id.year_text;
                    text = (TextView) trackInfoView.findViewById(viewId);
                    String year = trackInfoYear;
                    if (trackInfoYear == null || trackInfoYear.length() == 0) {
                        year = null;
                    }
                    if (year != null) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(year);
                            text.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }
                    viewId = R.id.shoutcast_heading;
                    heading = trackInfoView.findViewById(viewId);
                    viewId = R.id.shoutcast_line;
                    line = trackInfoView.findViewById(viewId);
                    viewId = R.id.shoutcast_text;
                    text = (TextView) trackInfoView.findViewById(viewId);
                    String shoutcast = trackInfoShoutcast;
                    if (trackInfoShoutcast == null || trackInfoShoutcast.length() == 0) {
                        shoutcast = null;
                    }
                    if (shoutcast != null) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(shoutcast);
                            text.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }
                    viewId = R.id.description_heading;
                    heading = trackInfoView.findViewById(viewId);
                    viewId = R.id.description_line;
                    line = trackInfoView.findViewById(viewId);
                    viewId = R.id.description_text;
                    text = (TextView) trackInfoView.findViewById(viewId);
                    String description = trackInfoDescription;
                    if (trackInfoDescription == null || trackInfoDescription.length() == 0) {
                        description = null;
                    }
                    if (description != null) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(description);
                            text.setVisibility(View.VISIBLE);
                            final ScrollView sv = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (sv != null) {
                                // Posted so the scroll runs after the new text has been laid out;
                                // scrolling earlier would be limited to the old content height.
                                Runnable r = new Runnable() {

                                    @Override
                                    public void run() {
                                        sv.scrollTo(0, trackInfoScrollY);
                                    }

                                };
                                sv.post(r);
                            }
                        }
                    }
                    else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            case GETTING_TRACK_INFO_DIALOG:
                AudioItem item = pendingItem;
                if (item != null) {
                    boolean isLive = item.type.isLiveStream();
                    if (isLive) {
                        // Live streams are queried with StreamInfoTask unless the url is the last
                        // one that failed, in which case the dialog opens at once with empty
                        // stream info.
                        if (isNewBadUrl(item.uri)) {
                            pendingItem = item;
                            StreamInfoTask.ResultListener callback = new Radio6132_ShoutcastListener(this, item);
                            StreamInfoTask streamTask = new StreamInfoTask(callback);
                            infoTask = streamTask;
                            streamTask.execute(item.uri);
                        }
                        else {
                            ShoutcastInfo info = ShoutcastInfo.empty();
                            showTrackInfo(item, info);
                        }
                    }
                    else {
                        pendingItem = item;
                        TrackInfoCallback callback = new Radio6132_TrackInfoCallback(this, item);
                        // Bundled assets are opened as file descriptors, with a non-empty playlist
                        // folder joined in front; for example folder "audio" and uri "a.mp3" open
                        // "audio/a.mp3". If opening fails the fetch state is cleared and a
                        // runnable is posted instead.
                        if (item.isAsset()) {
                            AudioMetadataTask fileTask = new AudioMetadataTask(callback);
                            infoTask = fileTask;
                            try {
                                String path = item.uri;
                                String folder = playlist != null ? playlist.folder : null;
                                if (folder != null && !"".equals(folder)) {
                                    path = folder + "/" + path;
                                }
                                AssetFileDescriptor fileDescriptor = getAssets().openFd(path);
                                fileTask.execute(fileDescriptor);
                            } catch (IOException e) {
                                e.printStackTrace();
                                infoTask = null;
                                this.pendingItem = null;
                                if (handler != null) {
                                    handler.post(new Radio6132_TrackInfoRunnable(this, item));
                                }
                            }
                        }
                        else {
                            // Anything else is treated as a remote address and read by
                            // RemoteTrackInfoTask.
                            RemoteTrackInfoTask remoteTask = new RemoteTrackInfoTask(callback);
                            infoTask = remoteTask;
                            remoteTask.execute(item.uri);
                        }
                    }
                }
                else {
                    // A show request with no pending item posts the error runnable.
                    if (handler != null) {
                        handler.post(new Radio6132_TrackInfoErrorRunnable(Radio6132.this));
                    }
                }
                break;
        }
    }

    private ServiceConnection playerConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder)service;
            Radio6132.this.audioService = (AudioService) binder.serviceReference.get();
            serviceBound = true;
            refreshPlaybackUi();
            if (audioService != null && isPlaybackActive()) {
                AudioService.PlaybackState state = audioService.getState();
                if (state == AudioService.PlaybackState.Paused) {
                    if (blinker != null) {
                        blinker.stop();
                    }
                }
            }
            if (playlist != null && audioService != null) {
                Playlist audioPlaylist = audioService.getPlaylist();
                if (audioPlaylist == null || audioPlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);

                } else if (playlist.isSameAs(audioPlaylist)) {
                    // Taking the service's object keeps the current index and state the service is
                    // using.
                    playlist = audioPlaylist;

                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);

                    AudioListAdapter audioAdapter =
                            (AudioListAdapter) recyclerView.getAdapter();
                    if (audioAdapter != null) {
                        audioAdapter.setPlaylist(audioPlaylist);
                    }
                }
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
        public void onServiceDisconnected(ComponentName name) {
            // Only the bound flag is cleared; the service reference stays until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder)service;
            cacheService = (AudioCacheService)binder.serviceReference.get();
            cacheBound = true;
            cacheService.switchToFile("audio_cache.dat");
            cacheService.requestLoad("Radio6132_cache.dat");
            cacheTask = new CacheSyncTask();
            cacheTask.activity = Radio6132.this;
            cacheTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            loader = null;
        }

    };

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }

    }

    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlaybackActive()) {
                return;
            }
            if ("com.mivorio.dev130378.app172387.broadcast.STATE_CHANGED".equals(action)) {
                String stateValue = intent.getStringExtra("com.mivorio.dev130378.app172387.extra.STATE");
                // The state travels as an enum name; a value that is not a PlaybackState name
                // makes valueOf throw.
                AudioService.PlaybackState playState = AudioService.PlaybackState.valueOf(stateValue);

                switch (playState) {
                    case Preparing:
                        if (Radio6132.this.audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        // Preparing, Stopped and Playing start the blinker and make sure the time
                        // is visible; only Paused stops it.
                        if (blinker != null && Radio6132.this.elapsedView != null) {
                            blinker.start();
                            Radio6132.this.elapsedView.setVisibility(View.VISIBLE);
                        }
                        if (progressBar != null) {
                            progressBar.setProgress(0);
                        }
                        setTimeLabel("0:00");
                        break;
                    case Stopped:
                        if (progressBar == null) {
                            progressBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if (progressBar != null) {
                            progressBar.setProgress(0);
                        }
                        setTimeLabel("0:00");
                        updatePlayPauseButtons(false);
                        if (blinker != null && Radio6132.this.elapsedView != null) {
                            blinker.start();
                            Radio6132.this.elapsedView.setVisibility(View.VISIBLE);
                        }
                        // On stop the title is blanked unless it already shows the no_track
                        // placeholder.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        if (blinker != null && Radio6132.this.elapsedView != null) {
                            blinker.start();
                            Radio6132.this.elapsedView.setVisibility(View.VISIBLE);
                        }
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            blinker.stop();
                        }
                        break;
                    default:
                        break;
                }
                // Each state change redraws the rows so their state indicators follow.
                RecyclerView.Adapter<?> audioAdapter =
                        recyclerView.getAdapter();
                if (audioAdapter != null) {
                    audioAdapter.notifyDataSetChanged();
                }
            }
            else if ("com.mivorio.dev130378.app172387.broadcast.POSITION_CHANGED".equals(action)) {
                // The time label follows the seek position, and the progress bar only once it has
                // been found.
                if (progressBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev130378.app172387.extra.SEEK_POSITION", 0);
                    progressBar.setProgress(position);
                    String stringValue = TimeFormatter.format(position);
                    setTimeLabel(stringValue);
                }
                else {
                    int position = intent.getIntExtra("com.mivorio.dev130378.app172387.extra.SEEK_POSITION", 0);
                    String stringValue = TimeFormatter.format(position);
                    setTimeLabel(stringValue);
                }
            }
            else if ("com.mivorio.dev130378.app172387.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String title = intent.getStringExtra("com.mivorio.dev130378.app172387.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the no_track placeholder; a non-empty text that arrives while
                // stopped blanks the title instead, unless the placeholder is showing.
                if (title == null || title.length() == 0) {
                    title = getString(R.string.no_track);
                }
                else {
                    if (audioService != null &&
                            audioService.getState() == AudioService.PlaybackState.Stopped &&
                            statusText != null &&
                            !statusText.equals(getString(R.string.no_track))) {
                        title = "";
                    }
                }
                setTrackTitle(title);
            }
            else if ("com.mivorio.dev130378.app172387.broadcast.TRACK_CHANGED".equals(action)) {

            }
            else if ("com.mivorio.dev130378.app172387.broadcast.ERROR".equals(action)) {
                String errorValue = intent.getStringExtra("com.mivorio.dev130378.app172387.extra.ERROR_MESSAGE");
                if (errorValue != null) {
                    setTrackTitle(errorValue);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev130378.app172387.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("com.mivorio.dev130378.app172387.SetRingtoneService.ERROR".equals(action)) {
            }
        }

    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev130378.app172387.Radio6132.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean isNewPlaylist = false;
                // The list counts as new for the service when it has no list or holds the same
                // playlist; it then receives the new object after syncWithService.
                if (audioService != null) {
                    Playlist audioPlaylist = audioService.getPlaylist();
                    if (audioPlaylist == null || audioPlaylist.isSameAs(playlist)) {
                        isNewPlaylist = true;
                    }
                }
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(getPlaybackPrefs().getString(REPEAT_MODE_KEY, Playlist.RepeatMode.OFF.name()));
                Playlist.ShuffleMode shuffleMode = getPlaybackOrder();
                Playlist calculatedPlaylist = Radio6132_PlaylistManager.getCurrentPlaylist();
                if (calculatedPlaylist != null) {
                    playlist = calculatedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncWithService(playlist);
                    bindPlaylistAdapter();
                    // A loaded list is saved back right away; expanded lists are not saved here
                    // because the expand request already asks for a save.
                    savePlaylistToFile();
                    if (isNewPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    refreshPlaybackUi();
                    if (audioService != null && isPlaybackActive()) {
                        AudioService.PlaybackState state = audioService.getState();
                        if (state == AudioService.PlaybackState.Paused) {
                            if (blinker != null) {
                                blinker.stop();
                            }
                        }
                    }
                }
            }
            else if ("com.mivorio.dev130378.app172387.Radio6132.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // No usable saved file, so the list is rebuilt from resources.
                expandPlaylist();
            }
            else if ("com.mivorio.dev130378.app172387.Radio6132.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                boolean isNewPlaylist = false;
                if (audioService != null) {
                    Playlist audioPlaylist = audioService.getPlaylist();
                    if (audioPlaylist == null || audioPlaylist.isSameAs(playlist)) {
                        isNewPlaylist = true;
                    }
                }
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(getPlaybackPrefs().getString(REPEAT_MODE_KEY, Playlist.RepeatMode.OFF.name()));
                Playlist.ShuffleMode shuffleMode = getPlaybackOrder();
                Playlist calculatedPlaylist = Radio6132_PlaylistManager.getCurrentPlaylist();
                if (calculatedPlaylist != null) {
                    playlist = calculatedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncWithService(playlist);
                    bindPlaylistAdapter();
                    if (isNewPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // The spinner is hidden even when the manager returned no playlist.
                hideRefreshItem();
            }
            else if ("com.mivorio.dev130378.app172387.Radio6132.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {

            }
            else if ("com.mivorio.dev130378.app172387.Radio6132.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusValue = intent.getStringExtra("com.mivorio.dev130378.app172387.PlaylistManager.extra.STATUS");
                if (statusValue != null) {
                    // The status travels as an enum name; a value that is not a PlaylistStatus
                    // name makes valueOf throw.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusValue);
                    switch (status) {
                        case ERROR_LOADING:
                        case ERROR_SAVING:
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
