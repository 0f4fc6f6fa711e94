/*
 * Screen that lists the tracks of one radio playlist, plays them through a bound AudioService and
 * tracks downloads and cache state through a bound AudioCacheService. onCreate either builds the
 * playlist straight from resource arrays or asks Radio12048_PlaylistManager to load or expand it.
 * The manager's answers arrive as local broadcasts in PlaylistManagerReceiver, which hands the new
 * list to the adapter and the service. onStart binds both services and registers three receivers,
 * and onStop undoes all of that, so service fields are only meaningful between those two calls.
 * Playback status reaches the controls through AudioServiceReceiver and a once-per-second progress
 * runnable, while row context menus lead to track info dialogs, downloads, sharing and a two-step
 * permission flow for ringtone-type sounds.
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
 * Serves as the click listener for the play, pause and stop buttons and as both row listeners of
 * AudioListAdapter, which reports taps through onItemClick and long presses through
 * onCreateItemContextMenu with the row position.
 */
public class Radio12048 extends MivorioActivity
        implements View.OnClickListener,
            AudioListAdapter.ItemClickListener,
            AudioListAdapter.ContextMenuListener {

    /**
     * Static, so every instance of this screen shares one checker; isParentReachable only forwards
     * to it.
     */
    private static MivorioActivity.ParentChecker parentResolver = new MivorioActivity.ParentChecker();

    @Override
    public String[] getParentClassNamesArray() {
        // The class names come from a string-array resource, so changing the parent screens means
        // editing that array rather than this code.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        // Constant type label; onClick, onOptionsItemSelected and the context menu also call
        // getActivityTitleForAnalytics after starting playback or refreshing.
        return "Radio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio12048_activity_title);
    }

    @Override
    protected boolean isDetailActivity() {
        // This override and the three that follow give MivorioActivity fixed answers: not a detail
        // screen, no custom window colour, toolbar on.
        return false;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        // The answer depends only on the shared static checker and the key "material"; no state of
        // this instance is consulted.
        return parentResolver.isReachable(this, "material");
    }

    @Override
    protected void setContentView() {
        // onCreate looks up the recycler, the music_controls stub and contentAdLayout after
        // super.onCreate, and recyclerView is used without a null check, so this layout must
        // contain the recycler view.
        setContentView(R.layout.audio_main);
    }

    /**
     * -1 means not chosen yet; onCreate replaces it with AppColors.getDefaultColor, and the share
     * paths pass it to AppColors.getAppName for the fallback message.
     */
    int themeIndex = -1;

    /**
     * Ringtone request carried across permission dialogs and the system settings screen: type 1, 2
     * or 3 (ringtone, notification, alarm, as mapped in setRingtoneWithPermission) and the row
     * position. -1 in either means nothing pending, and every cancel, refusal or completion path
     * resets both.
     */
    private int pendingRingtoneType = -1;
    private int pendingItemPosition = -1;

    private static boolean enabled = true;

    /**
     * Reloaded from PodcastPreferences on every onStart, before the service is bound.
     */
    private PlayerType playbackMode = PlayerType.STREAM;
    /**
     * Set in onServiceConnected and cleared in onDestroy; onStop unbinds without clearing it,
     * which is why nearly every use is null-checked.
     */
    private AudioService audioService;
    private Playlist playlist;
    /**
     * serviceBound turns true only once the connection callback runs, while serviceBindRequested
     * is set as soon as bindService is called. onStart tests both so it never binds twice, and
     * onStop unbinds when either is set.
     */
    private boolean serviceBound = false;
    private TextView titleView;
    private SeekBar seekBar;
    private TextView timeView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * One Toast reused by showToast, so a new shuffle or repeat message replaces the one on screen
     * instead of queueing behind it.
     */
    private Toast toast = null;
    /**
     * Both start at the same constant and are overwritten by applyThemeColor; themeColor is what
     * the play, pause and stop icons and the title and time text receive.
     */
    private int themeColor = 0xDFFFFFFF;
    private int tintColor = 0xDFFFFFFF;
    /**
     * Holds the last swatch colour that was not -1, applied as the background of the music
     * controls.
     */
    private int toolbarColor;
    /**
     * Feature switches read when the context menu is built and again when an item is chosen; the
     * ringtone entry additionally needs hasTelephony to appear.
     */
    private boolean canSetRingtone = true;
    private boolean cacheBound;
    private boolean canSetNotificationSound = true;
    private boolean canSetAlarmSound = true;
    private boolean canShare = true;
    /**
     * When false, onCreateOptionsMenu removes the share action from the toolbar menu.
     */
    private boolean showShareAction = true;
    private boolean serviceBindRequested = false;
    /**
     * The visibility the next blink step applies; the runnable flips it after each use, so
     * successive runs alternate visible and invisible.
     */
    private boolean blinkVisible = false;
    private final Handler handler = new Handler();
    /**
     * Blinker runs this to flash the elapsed time while playback of this playlist is paused; every
     * path that stops the blinker also forces timeView back to VISIBLE so it is never left hidden.
     */
    private Blinker blinkHelper = new Blinker(new Runnable() {
        @Override
        public void run() {
            if (timeView != null) {
                timeView.setVisibility(blinkVisible ?
                        View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * Display rotation captured once in onCreate.
     */
    private int displayRotation = -1;

    /**
     * Track to start once playlist and service are both available, read from the launching
     * intent's "AutoPlayTrack" extra, -1 for none. Whichever of onServiceConnected or
     * refreshTrackList first has both consumes it, and a specific track always overrides
     * autoPlayFirst.
     */
    private int autoPlayTrack = -1;
    private boolean autoPlayFirst;

    /**
     * Records the request in the pending fields, then proceeds only if external storage may be
     * written. With permission it sets the sound at once; without it, it shows a rationale dialog
     * or requests the permission directly. The request code is the ringtone type itself, which is
     * how onRequestPermissionsResult's cases 1 to 3 know which sound to set.
     */
    private void setRingtoneWithPermission(int ringtoneType, int position) {
        pendingRingtoneType = ringtoneType;
        pendingItemPosition = position;

        String storagePermission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
        // ContextCompat answers granted on versions without runtime permissions, so older devices
        // go straight to the switch below.
        int result = android.support.v4.content.ContextCompat.checkSelfPermission(Radio12048.this, storagePermission);

        if (result != PackageManager.PERMISSION_GRANTED) {
            // True after an earlier refusal; the user then sees an explanation with OK and Cancel
            // before the system prompt is shown again.
            if (ActivityCompat.shouldShowRequestPermissionRationale(Radio12048.this, storagePermission)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Uses the pending field rather than the parameter, but
                                        // the two are equal because it was assigned at the top of
                                        // this method.
                                        ActivityCompat.requestPermissions(Radio12048.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRingtoneType);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        // Negative and any other button share this reset, so a
                                        // later onActivityResult cannot replay an abandoned
                                        // request.
                                        pendingRingtoneType = -1;
                                        pendingItemPosition = -1;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRingtoneType = -1;
                                pendingItemPosition = -1;
                            }
                        });
            } else {
                // No reset here: the pending fields must survive until onRequestPermissionsResult,
                // which uses the position and then clears them.
                ActivityCompat.requestPermissions(Radio12048.this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        ringtoneType);
            }
        } else {
            // Maps the private type codes to RingtoneManager constants, for example type 2 becomes
            // TYPE_NOTIFICATION. Any other value sets nothing, but the pending fields are still
            // cleared below.
            switch (ringtoneType) {
                case 3:
                    setRingtone(pendingItemPosition, RingtoneManager.TYPE_ALARM);
                    break;
                case 2:
                    setRingtone(pendingItemPosition, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 1:
                    setRingtone(pendingItemPosition, RingtoneManager.TYPE_RINGTONE);
                    break;
            }
            pendingRingtoneType = -1;
            pendingItemPosition = -1;
        }
    }

    /**
     * The intent carries only the file name; the playlist itself goes through setCurrentPlaylist, so that
     * call must come before startService.
     */
    private void savePlaylist() {
        // Explicit intent, so only Radio12048_PlaylistManager handles the SAVE action; the same
        // file name is used by loadPlaylist, reloadPlaylist and createLoadIntent.
        Intent intent = new Intent("com.mivorio.dev130378.app172387.Radio12048.PlaylistManager.action.SAVE",
                null,
                Radio12048.this,
                Radio12048_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev130378.app172387.PlaylistManager.extra.FILENAME", "Radio12048_playlist.json");

        Radio12048_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Last text passed to setTrackTitle, kept even when no title view exists; it is saved in
     * instance state and compared with no_track to decide whether a stop should blank the title.
     */
    private String statusText;

    /**
     * Handles the audio service connection: it refreshes the controls, resumes the pause blink,
     * lines up playlists with the service and finally consumes any pending autoplay request.
     */
    private ServiceConnection playConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder exposes the service only through serviceReference, and the result can
            // still be null, so every later step in this callback checks audioService before use.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;

            // Does nothing unless the service is already playing this screen's playlist, so it is
            // harmless when the service is idle or busy with another list.
            updatePlaybackUi();

            if (audioService != null && isPlayingOurPlaylist()) {
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    blinkHelper.start();
                }
            }

            if (playlist != null && audioService != null) {
                // Three outcomes: the service has no list or an empty one and takes this one; it
                // has an equivalent list, which this screen then adopts; or it holds some other
                // list, which is left untouched.
                Playlist servicePlaylist = audioService.getPlaylist();

                if (servicePlaylist == null ||
                        servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                } else {
                    if (playlist.isSameAs(servicePlaylist)) {
                        // Adopting the service's own instance means later index and state changes
                        // made by either side are seen by both, and the adapter is switched to
                        // that same instance to match.
                        playlist = servicePlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }

                // Playback is started here only after the playlist hand-over above, so the track
                // index refers to the list the service now holds.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayFirst = false; //Don't autoplay the first track if specific was chosen
                } else if (autoPlayFirst) {
                    playTrack(0);
                    autoPlayFirst = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the bound flag is cleared; the audioService reference and serviceBindRequested
            // are left as they are.
            serviceBound = false;
        }
    };

    private AudioCacheService audioCacheService;

    private PendingLoader cacheBinding;

    /**
     * Once the cache service is connected, the screen selects its data file, asks it to load this
     * screen's cache file and starts CacheSyncTask. The task reads audioCacheService, playlist and
     * audioService from the activity when it runs, so it must not start before audioCacheService
     * is assigned.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            // Already true from onStart, which sets the flag before binding; assigning it again
            // keeps it true if a disconnect had reset it.
            cacheBound = true;

            audioCacheService.switchToFile("audio_cache.dat");
            audioCacheService.requestLoad("Radio12048_cache.dat");
            cacheTask = new CacheSyncTask();
            cacheTask.activity = Radio12048.this;
            cacheTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheBinding = null;
        }
    };

    /* Helper method for setting alarm/ringtones/notification sounds
    */
    private void setRingtone(int index, int type) {
        // Every path ends in a toast or a service start. External storage must be mounted, the
        // index must hold an item, live streams are refused and TYPE_RINGTONE is refused on
        // devices without telephony. Otherwise SetRingtoneService receives the item, the playlist
        // folder and the type.
        String state = Environment.getExternalStorageState();

        if (Environment.MEDIA_MOUNTED.equals(state)) {
            AudioItem item = null;
            // Stays true only when there was no playlist or no item at the index; each specific
            // refusal clears it after showing its own toast.
            boolean showMessage = true;

            if (playlist != null) {
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(Radio12048.this,
                                getString(R.string.unable_to_set_live_stream, ringtoneTypeName(type)),
                                Toast.LENGTH_LONG).show();
                        showMessage = false;
                    } else  {
                        boolean hasTelephony = hasTelephony();
                        if (!hasTelephony && type == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(Radio12048.this,
                                    R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                            showMessage = false;
                        } else {
                            Intent intent = new Intent(Radio12048.this, SetRingtoneService.class);
                            intent.putExtra("com.mivorio.dev130378.app172387.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.mivorio.dev130378.app172387.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.mivorio.dev130378.app172387.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                            showMessage = false;
                        }
                    }
                }
            }
            // Example: a null playlist yields error_no_playlist, while position 7 in a five-track
            // list fails isValidIndex and yields error_could_not_get_selected_item.
            if (showMessage) {
                if (playlist == null) {
                    Toast.makeText(Radio12048.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(Radio12048.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
        } else {
            Toast.makeText(Radio12048.this,
                    getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Accepts only the three RingtoneManager types and throws IllegalArgumentException for any
     * other, so setRingtone must never be called with a different type.
     */
    private String ringtoneTypeName(int type) {
        int resId;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(resId);
    }

    private boolean hasTelephony() {
        TelephonyManager telManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having telephony, so the ringtone option is only
        // withheld when the phone type is reported as PHONE_TYPE_NONE.
        return (telManager == null ? true :
                telManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 50 is the request code requestWriteSettingsPermission uses for the system settings
        // screen. The result code is ignored and canWriteSettings is checked again, because the
        // user's choice on that screen is not returned in the result.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRingtoneType != -1 && pendingItemPosition != -1) {
                    // Resuming through setRingtoneWithPermission means the storage permission step
                    // still follows if that permission is missing; both pending fields must be set
                    // for the resume to happen.
                    setRingtoneWithPermission(pendingRingtoneType, pendingItemPosition);
                }
            } else {
                pendingRingtoneType = -1;
                pendingItemPosition = -1;
            }
        }
        // Called for every request code, including 50, so the base class sees all results.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults) {
        // Request codes 1, 2 and 3 are the ringtone types passed to requestPermissions. The sound
        // is only set when the first result is granted, and the pending fields are cleared after
        // every code, including those handed to super.
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // pendingItemPosition still holds the row chosen before the permission prompt,
                    // because the request path does not clear it.
                    setRingtone(pendingItemPosition, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case 2: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingItemPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case 3: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingItemPosition, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        pendingRingtoneType = -1;
        pendingItemPosition = -1;
    }

    private boolean canWriteSettings() {
        // Before API 23 there is no write-settings permission to check, so the answer is always
        // true there.
        boolean result = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }
        return result;
    }

    /**
     * Stores the request, then asks the user to open the system screen that grants write-settings
     * access to this package. OK launches it for a result with request code 50; Cancel or
     * dismissing clears the pending request.
     */
    private void requestWriteSettingsPermission(int ringtoneType, int position) {
        pendingRingtoneType = ringtoneType;
        pendingItemPosition = position;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            Intent intent = new Intent (Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:com.mivorio.dev130378.app172387"));
                            startActivityForResult(intent, 50);
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            pendingRingtoneType = -1;
                            pendingItemPosition = -1;
                    }
                }
            },
            new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    pendingRingtoneType = -1;
                    pendingItemPosition = -1;
                }
            });
    }

    /**
     * The same listener receives both buttons and tells them apart by the which argument; the
     * separate cancel listener covers back presses and outside taps, which press no button.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener onCancelListener) {
        // Each call builds and shows a new dialog.
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        builder.setMessage(message)
            .setPositiveButton(android.R.string.ok, listener)
            .setNegativeButton(android.R.string.cancel, listener)
            .setOnCancelListener(onCancelListener);
        android.support.v7.app.AlertDialog alert = builder.create();
        alert.show();
    }

    @Override
    public void onClick(View v) {
        if (v != null) {
            int resId = v.getId();
            if (resId == R.id.play) {
                if (audioService != null) {
                    // The playlist is handed over before the play intent is sent, so the
                    // TRACK_INDEX extra refers to the list the service holds.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;

                    Intent intent = new Intent(audioService.getPlayAction(),
                            null, Radio12048.this,
                            audioService.getClass());
                    // With no playlist, index 0 is sent while the service has just been given a
                    // null playlist.
                    intent.putExtra("com.mivorio.dev130378.app172387.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() :
                                    0);
                    intent.putExtra("com.mivorio.dev130378.app172387.extra.PLAYER_TYPE", 3);

                    startService(intent);
                    analyticsEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (resId == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(),
                            null, Radio12048.this,
                            audioService.getClass());
                    startService(intent);
                }
            } else if (resId == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(),
                            null,
                            Radio12048.this,
                            audioService.getClass());
                    startService(intent);
                }
            } else if (resId == R.id.prev) {
                if (isPlayingOurPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, Radio12048.this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        // Local-only move: the highlighted row changes but nothing is sent to the
                        // service.
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(Radio12048.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (resId == R.id.next) {
                if (isPlayingOurPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, Radio12048.this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(Radio12048.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (resId == R.id.indicator_shuffle) {
                // Toggles between exactly two modes; anything other than SEQUENTIAL, including
                // SHUFFLE, becomes SEQUENTIAL.
                Playlist.ShuffleMode shuffle = getPlaylistMode();
                if (shuffle == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            } else if (resId == R.id.indicator_repeat) {
                // The preference holds an enum name written by setRepeatMode, defaulting to OFF
                // when missing. valueOf throws if the stored text is not one of the constant
                // names.
                Playlist.RepeatMode repeat = Playlist.RepeatMode.valueOf(getPrefs().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));

                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast naming the
                // new mode at each step.
                switch (repeat) {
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
                }
            }
        }
    }

    private static String analyticsEventName() {
        // Example: "Radio" lower-cased gives "radio", so the result is always "radio_event".
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Builds the share text. A title is followed by the non-empty album, artist and detail in
     * parentheses, comma-separated, and a remote item's uri is added after a space. With no title
     * the uri alone is used. The result always comes wrapped in the listening_to string, even for
     * a null item.
     */
    private String describeTrack(AudioItem item) {
        String description = "";

        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String detail = item.detail;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasDetail = detail != null && detail.length() > 0;

                // Example: title "Song", album empty, artist "Band", detail "Live" gives "Song
                // (Band, Live)"; with all three empty the title stays bare with no parentheses.
                if (hasAlbum || hasArtist || hasDetail) {
                    title += " (";

                    if (hasAlbum) {
                        title += album;
                        if (hasArtist) {
                            title += ", " + artist;
                        }
                        if (hasDetail) {
                            title += ", " + detail;
                        }
                    } else if (hasArtist) {
                        title += artist;
                        if (hasDetail) {
                            title += ", " + detail;
                        }
                    } else if (hasDetail) {
                        title += detail;
                    }
                    title += ")";
                }
                description = title;

                // The remote check exists only in the titled branch; an untitled item shows its
                // uri whether or not it is remote.
                if (item.isRemote()) {
                    if (description.length() > 0) {
                        description += " ";
                    }
                    description += item.uri;
                }
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    description = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, description);
    }

    /**
     * The item id is the track position and the group id selects the action. These are the values
     * onCreateItemContextMenu passes to menu.add. An item id of -1 goes straight to super. Cases that break out
     * of the switch still report true.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemIndex = item.getItemId();

        if (itemIndex == -1) {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId()) {
            // Stores the item and shows progress dialog 3; onPrepareDialog then starts the
            // metadata lookup for pendingItem, so this field must be set before showDialog.
            case 6: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemIndex);
                    if (audioItem != null) {
                        pendingItem = audioItem;
                        showDialog(3);
                    }
                }
                return true;
            }

            // Needs the bound cache service; without it, or without an item, control breaks out of
            // the switch and still returns true.
            case 13:
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(itemIndex);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                        return true;
                    }
                }
                break;

            // Download then play: a PendingIntent for the PLAY action with this row's index is
            // handed to the cache service to fire once the file is ready. Live streams and items
            // that are not downloadable are skipped.
            case 11:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemIndex);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // Each PendingIntent gets a fresh request code from RequestCodes.next().
                        // Intents that differ only in extras would otherwise match an earlier
                        // PendingIntent, and flag 0 would hand back that earlier one with its old
                        // track index.
                        int requestCode = RequestCodes.next();

                        String trackTitle = audioItem.title;

                        Intent playIntent = new Intent("com.mivorio.dev130378.app172387.audio.action.PLAY",
                                null, Radio12048.this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev130378.app172387.extra.TRACK_INDEX", itemIndex);
                        playIntent.putExtra("com.mivorio.dev130378.app172387.extra.PLAYER_TYPE", 3);
                        if (playlist != null) {
                            playIntent.putExtra("com.mivorio.dev130378.app172387.extra.PLAYLIST_ID", playlist.id);
                        }
                        playIntent.putExtra("com.mivorio.dev130378.app172387.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio12048_PlaylistManager.getActionPrefix());
                        if (trackTitle != null && !trackTitle.isEmpty()) {
                            playIntent.putExtra("com.mivorio.dev130378.app172387.extra.TITLE", trackTitle);
                        }
                        // The play intent also carries a PendingIntent for loading the saved
                        // playlist file, under PLAYLIST_LOAD_INTENT, alongside the playlist id and
                        // the manager's action prefix.
                        Intent loadIntent = Radio12048_PlaylistManager.createLoadIntent(this, "Radio12048_playlist.json");
                        playIntent.putExtra("com.mivorio.dev130378.app172387.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this,
                                        RequestCodes.next(),
                                        loadIntent,
                                        0));
                        PendingIntent pendingIntent =
                                PendingIntent.getService(this,
                                        requestCode,
                                        playIntent,
                                        0);
                        if (pendingIntent != null) {
                            // When the cache service is not bound, the same request is sent to it
                            // by an explicit DOWNLOAD intent with AUTOPLAY true and the pending
                            // play intent, which starts the service if needed.
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri, false, true, pendingIntent);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev130378.app172387.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev130378.app172387.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.mivorio.dev130378.app172387.extra.AUTOPLAY", true);
                                intent.putExtra("com.mivorio.dev130378.app172387.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(intent);
                            }
                            analyticsEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(Radio12048.this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                        return true;
                    }
                }
                break;

            case 14:
            case 15:
                // Groups 14 and 15 both simply play the row.
                playTrack(itemIndex);
                analyticsEventName();
                getActivityTitleForAnalytics();
                return true;

            case 12:
                // Downloads without autoplay; like group 11, it only accepts items that are
                // downloadable and not live streams.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemIndex);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.downloadFile(audioItem.uri);
                        } else {
                            Intent intent = new Intent("com.mivorio.dev130378.app172387.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev130378.app172387.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.mivorio.dev130378.app172387.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                        return true;
                    }
                }
                break;

            case 19:
                // Deletes the cached copy, either directly through the bound service or by a
                // DELETE intent when it is not bound.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemIndex);
                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCachedFile(audioItem.uri);
                        } else {
                            Intent intent = new Intent("com.mivorio.dev130378.app172387.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev130378.app172387.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        }
                        return true;
                    }
                }
                break;

            case 1:
                // Write-settings access is checked first and storage permission second, inside
                // setRingtoneWithPermission; groups 2 and 3 below follow the same order.
                if (canSetRingtone) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(1, itemIndex);
                    } else {
                        requestWriteSettingsPermission(1, itemIndex);
                    }
                    return true;
                }
                break;

            case 2:
                if (canSetNotificationSound) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(2, itemIndex);
                    } else {
                        requestWriteSettingsPermission(2, itemIndex);
                    }
                    return true;
                }
                break;

            case 3:
                if (canSetAlarmSound) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(3, itemIndex);
                    } else {
                        requestWriteSettingsPermission(3, itemIndex);
                    }
                    return true;
                }
                break;

            case 4:
                // Sharing uses describeTrack for the chosen row, not the track currently playing;
                // a missing playlist or item shows a toast instead of opening the chooser.
                if (canShare) {
                    Intent intent = null;
                    String message = "";
                    int messageResID = -1;

                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemIndex);
                        if (audioItem != null) {
                            message = describeTrack(audioItem);
                            if (message.length() == 0) {
                                message = getString(R.string.listening_to, AppColors.getAppName(Radio12048.this, themeIndex));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, message);
                        } else {
                            messageResID = R.string.error_could_not_get_selected_item;
                        }
                    } else {
                        messageResID = R.string.error_no_playlist;
                    }
                    if (messageResID != -1) {
                        Toast.makeText(Radio12048.this, messageResID, Toast.LENGTH_LONG).show();
                    } else if (intent != null) {
                        startActivity(intent);
                        return true;
                    }
                }
                break;

            case 17:
                // Stop only applies when the row is the current track of the service's playlist
                // and that playlist matches this one; any other row falls through to the final
                // return true with no effect.
                if (audioService != null) {
                    boolean isSampling = playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex);
                    if (isSampling) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getStopAction(), null, Radio12048.this, audioService.getClass());
                        startService(intent);
                        return true;
                    }
                }
                break;

            case 16:
                // Same rule as stop above: pause is sent only for the service's current track in
                // this playlist.
                if (audioService != null) {
                    boolean isSampling = playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex);
                    if (isSampling) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getPauseAction(), null, Radio12048.this, audioService.getClass());
                        startService(intent);
                        return true;
                    }
                }
                break;

            case 18: {
                // For the current track, playback is stopped by a direct call rather than an
                // intent before the row's cache flag is cleared. For any other row only the flag
                // is cleared, and only when the cache service is bound. The list is redrawn in
                // both cases.
                if (playlist != null && audioService != null) {
                    boolean isSampling = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex);

                    if (isSampling) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.stopPlayback();

                        if (audioCacheService != null) {
                            audioCacheService.setItemFlag(playlist.getUri(itemIndex), false);
                        }
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        if (audioCacheService != null) {
                            audioCacheService.setItemFlag(playlist.getUri(itemIndex), false);
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    return true;
                }
                break;
            }

            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Whether the toolbar keeps the refresh action; set from playlistExpandable in onCreate and
     * carried through instance state.
     */
    private boolean needRefresh;

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        if (showShareAction) {
            MenuItem share = menu.findItem(R.id.share);
            if (share != null) {
                share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (share != null) {
                    share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    share.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefresh) {
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshPending) {
                showRefreshSpinner();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * Together these defer the refresh spinner: showRefreshSpinner needs refreshItem, and when the
     * menu has not been built yet it only records the request in refreshPending.
     */
    private boolean refreshPending;
    private MenuItem refreshItem;

    private void showRefreshSpinner() {
        if (refreshItem != null) {
            // Replacing the item's action view with the progress layout turns the refresh icon
            // into a spinner; hideRefreshSpinner puts the icon back by clearing the action view.
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
            refreshPending = false;
        } else {
            refreshPending = true;
        }
    }

    private void hideRefreshSpinner() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, null);
        }
        // Cleared even when there is no menu item, so a hidden spinner is not brought back the
        // next time the menu is built.
        refreshPending = false;
    }

    /**
     * True when the track resources describe a playlist that must be expanded by
     * Radio12048_PlaylistManager; it decides between loading and building in onCreate, saving in
     * onStop and reloading in onRestart.
     */
    private boolean playlistExpandable;

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Ads are loaded into contentAdLayout here and also once in onCreate.
        AdLoader.load(
                this,
                (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int textColor) {
        // -1 means no toolbar colour was found, so the controls keep their current background; a
        // text colour of -1 is resolved from the theme in applyThemeColor.
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(this.toolbarColor);
            }
        }
        applyThemeColor(textColor);
    }

    private void applyThemeColor(int textColor) {
        // With -1 the text colour comes from the toolbar_theme attribute. If that attribute does
        // not resolve, themeColor keeps its previous value.
        if (textColor == -1) {
            int resourceId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (resourceId != 0) {
                textColor = ThemeUtils.getTextColor(ThemeUtils.getThemeStyle(this, resourceId));
                themeColor = textColor;
            }
        } else {
            themeColor = textColor;
        }
        // tintColor starts as a copy of themeColor and is only replaced when the theme attribute
        // resolves.
        tintColor = themeColor;

        int resourceId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (resourceId != 0) {
            tintColor = ThemeUtils.getTintColor(ThemeUtils.getThemeStyle(this, resourceId), themeColor);
        }

        // Each view is looked up every time and skipped when absent, since the controls come from
        // a ViewStub that may not have been inflated.
        ImageView ivPlay = (ImageView) findViewById(R.id.play);
        if (ivPlay != null) {
            ivPlay.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView ivPause = (ImageView) findViewById(R.id.pause);
        if (ivPause != null) {
            ivPause.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView tvTitle = (TextView) findViewById(R.id.track_title);
        if (tvTitle != null) {
            tvTitle.setTextColor(themeColor);
        }
        TextView tvTime = (TextView) findViewById(R.id.time_current);
        if (tvTime != null) {
            tvTime.setTextColor(themeColor);
        }
        ImageView ivStop = (ImageView) findViewById(R.id.stop);
        if (ivStop != null) {
            ivStop.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Scroll position of the description in the track info dialog; captured in onSaveInstanceState
     * and reapplied by a posted scroll in onPrepareDialog.
     */
    int trackInfoScrollY;

    /**
     * Filled by showTrackInfo and by restored instance state; onPrepareDialog hides each heading,
     * divider and value whose string is null or empty.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose information is being fetched, set by the track info menu entry or restored from
     * instance state; it is cleared when the lookup ends, is cancelled or fails, or when the
     * activity is destroyed.
     */
    AudioItem pendingItem;
    /**
     * Whichever lookup task is running, kept so the progress dialog's cancel and onDestroy can
     * cancel it.
     */
    TrackInfoTask metadataTask;

    @Override
    protected Dialog onCreateDialog(int dialogId) {
        switch(dialogId) {
            case 2:
                LayoutInflater inflater = LayoutInflater.from(Radio12048.this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        // OK and cancel both clear the flag, so onPrepareDialog
                                        // and onSaveInstanceState stop treating the dialog as
                                        // open.
                                        showingTrackInfo = false;
                                    }
                                }
                        )
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                    @Override
                                    public void onCancel(DialogInterface dialog) {
                                        showingTrackInfo = false;
                                    }
                                }
                        )
                        .create();
            case 3:
                {
                    ProgressDialog progressDialog = new ProgressDialog(Radio12048.this);
                    progressDialog.setMessage(getString(R.string.getting_track_info));
                    progressDialog.setIndeterminate(true);
                    progressDialog.setOnCancelListener(
                            new DialogInterface.OnCancelListener() {
                                @Override
                                public void onCancel(DialogInterface dialog) {
                                    // Cancelling only cleans up when a task is running.
                                    // removeDialog discards this managed dialog, so the next
                                    // showDialog(3) builds a new one.
                                    if (metadataTask != null) {
                                        metadataTask.cancel(true);
                                        metadataTask = null;
                                        pendingItem = null;
                                        removeDialog(3);
                                    }
                                }
                            }
                    );
                    return progressDialog;
                }
            default:
                return super.onCreateDialog(dialogId);
        }
    }

    /**
     * A live-stream URI equal to this one skips the stream lookup in onPrepareDialog and shows
     * empty stream information; it is kept in instance state under the key LastBad7Html.
     */
    volatile String lastBadHtml;

    @Override
    protected void onDestroy() {
        // The lookup is cancelled and the service reference dropped before super.onDestroy.
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        pendingItem = null;

        audioService = null;

        super.onDestroy();
    }

    @Override
    protected void onPrepareDialog(int dialogId, Dialog dialog) {
        super.onPrepareDialog(dialogId, dialog);

        switch (dialogId) {
            case 2:
                // Only fills the view while the dialog is meant to be open and the view has been
                // inflated by onCreateDialog.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView textView;
                    View label;
                    View line;
                    TextView valueView;

                    textView = (TextView) trackInfoView.findViewById(R.id.title_text);

                    if (textView != null) {
                        // An empty or null title shows the track_has_no_title text; the title row
                        // is never hidden.
                        String title = (trackInfoTitle == null || trackInfoTitle.length() == 0) ?
                                getString(R.string.track_has_no_title) : trackInfoTitle;
                        textView.setText(title);
                    }
                    label = trackInfoView.findViewById(R.id.artist_heading);
                    line = trackInfoView.findViewById(R.id.artist_line);
                    valueView = (TextView) trackInfoView.findViewById(R.id.artist_text);

                    // Each optional section (artist, album, year, stream, description) is made
                    // visible or gone as a whole, together with its heading and divider, based on
                    // one non-empty test.
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (label != null) label.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (valueView != null) {
                            valueView.setText(trackInfoArtist);
                            valueView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (label != null) label.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (valueView != null) valueView.setVisibility(View.GONE);
                    }
                    label = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    valueView = (TextView) trackInfoView.findViewById(R.id.album_text);

                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (label != null) {
                            label.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (valueView != null) {
                            valueView.setText(trackInfoAlbum);
                            valueView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (label != null) {
                            label.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (valueView != null) {
                            valueView.setVisibility(View.GONE);
                        }
                    }
                    label = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    valueView = (TextView) trackInfoView.findViewById(R.id.year_text);

                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (label != null) {
                            label.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (valueView != null) {
                            valueView.setText(trackInfoYear);
                            valueView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (label != null) {
                            label.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (valueView != null) {
                            valueView.setVisibility(View.GONE);
                        }
                    }
                    label = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    valueView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (label != null) {
                            label.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (valueView != null) {
                            valueView.setText(trackInfoShoutcast);
                            valueView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (label != null) {
                            label.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (valueView != null) {
                            valueView.setVisibility(View.GONE);
                        }
                    }
                    label = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    valueView = (TextView) trackInfoView.findViewById(R.id.description_text);

                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (label != null) {
                            label.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (valueView != null) {
                            valueView.setText(trackInfoDescription);
                            valueView.setVisibility(View.VISIBLE);

                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Posted so the scroll runs after the new description text has
                                // been laid out; scrolling before layout would have no content
                                // height to move into.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (label != null) {
                            label.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (valueView != null) {
                            valueView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            case 3:
                // pendingItem can be null when no lookup was requested or state was restored
                // without one; that case posts Radio12048_TrackInfoErrorRunnable instead.
                if (pendingItem != null) {
                    AudioItem item = pendingItem;
                    String uri;

                    if (item.type.isLiveStream()) {
                        uri = item.uri;
                        // A live stream whose URI equals lastBadHtml goes straight to
                        // showTrackInfo with ShoutcastInfo.empty(); any other URI starts a
                        // StreamInfoTask whose Radio12048_ShoutcastListener receives the result.
                        if (isNewHtml(uri)) {
                            pendingItem = item;
                            StreamInfoTask.ResultListener trackCallback = new Radio12048_ShoutcastListener(this, item);
                            StreamInfoTask trackInfoTask = new StreamInfoTask(trackCallback);
                            metadataTask = trackInfoTask;
                            trackInfoTask.execute(item.uri);
                        } else {
                            showTrackInfo(item, ShoutcastInfo.empty());
                        }
                    } else {
                        uri = item.uri;
                        pendingItem = item;
                        TrackInfoCallback trackCallback = new Radio12048_TrackInfoCallback(this, item);
                        // Bundled assets are read through an AssetFileDescriptor. Remote items use
                        // RemoteTrackInfoTask, and both report to the same
                        // Radio12048_TrackInfoCallback.
                        boolean isLocal = item.isAsset();
                        if (isLocal) {
                            AudioMetadataTask trackInfoTask = new AudioMetadataTask(trackCallback);
                            metadataTask = trackInfoTask;
                            try {
                                String assetUri = uri;
                                String folder = playlist != null ? playlist.folder : null;
                                // Example: folder "music" and uri "a.mp3" open "music/a.mp3",
                                // while a null or empty folder opens "a.mp3" as is.
                                if (folder != null && !"".equals(folder)) {
                                    assetUri = folder + '/' + uri;
                                }
                                AssetFileDescriptor assetFileDescriptor = getAssets().openFd(assetUri);
                                trackInfoTask.execute(assetFileDescriptor);
                            } catch (IOException e) {
                                // If the asset cannot be opened, the task is dropped and the
                                // result is posted to Radio12048_TrackInfoRunnable instead of
                                // coming from the task.
                                e.printStackTrace();
                                metadataTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new Radio12048_TrackInfoRunnable(this, item));
                                }
                            }
                        } else {
                            RemoteTrackInfoTask trackInfoTask = new RemoteTrackInfoTask(trackCallback);
                            metadataTask = trackInfoTask;
                            trackInfoTask.execute(uri);
                        }
                    }
                } else {
                    if (handler != null) {
                        handler.post(new Radio12048_TrackInfoErrorRunnable(this));
                    }
                }
                break;
        }
    }

    private boolean isNewHtml(String uri) {
        // A null URI counts as not new, so a live stream without a URI gets the empty-information
        // dialog.
        return (uri != null && !uri.equals(lastBadHtml));
    }

    private void showToast(String message) {
        // Null or empty messages are ignored; the single toast is created on first use with empty
        // text and then only has its text replaced.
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
     * True while dialog 2 should be open; saved across recreation and also makes onCreate pass a
     * zero max age to loadPlaylist.
     */
    boolean showingTrackInfo;
    private View trackInfoView;

    /**
     * Ends a lookup. The task and pending item are cleared at once, then on the handler's thread
     * the progress dialog is removed, the dialog fields are rebuilt from the item and the stream
     * information, and dialog 2 is shown.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        metadataTask = null;
        pendingItem = null;

        if (handler != null) {
            handler.post(
                new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(3);
                        String shoutcast = "";
                        // Compared by identity with ShoutcastInfo.empty(), so only a real result
                        // adds stream lines. Example: a song title "Live Set" makes the dialog
                        // title the item title, a blank line, then "Live Set".
                        if (info != null && info != ShoutcastInfo.empty()) {
                            String newLine = System.getProperty("line.separator");
                            if (info.getSongTitle().length() > 0) {
                                trackInfoTitle = item.title + newLine + newLine + info.getSongTitle();
                            } else {
                                trackInfoTitle = item.title;
                            }
                            // online 0 selects the offline text; any other value selects
                            // online. Listener counts, peak, max and bitrate each follow on their
                            // own line.
                            shoutcast = getString( (info.online == 0 ?
                                    R.string.metadata_status_offline :
                                    R.string.metadata_status_online)) +
                                    newLine + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + newLine +
                                    getString(R.string.metadata_peak_listeners, info.peakListeners) + newLine +
                                    getString(R.string.metadata_max_listeners, info.maxListeners) + newLine +
                                    getString(R.string.metadata_bitrate, info.bitrate)
                            ;
                        } else {
                            trackInfoTitle = item.title;
                        }
                        trackInfoShoutcast = shoutcast;
                        // Artist, album and year are always blanked on this path, so those
                        // sections are hidden; the description comes from the item and the scroll
                        // returns to the top.
                        trackInfoArtist = "";
                        trackInfoAlbum = "";
                        trackInfoYear = "";
                        trackInfoDescription = item.description;
                        trackInfoScrollY = 0;
                        showingTrackInfo = true;
                        showDialog(2);
                        isNewHtml(item.uri);
                    }
                }
            );
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean takenCareOf = false;
        int itemID = item.getItemId();

        if (itemID == R.id.refresh) {
            // The list position and playback state are saved before the playlist is expanded
            // again.
            savePlaybackState();
            reloadPlaylist();
            takenCareOf = true;
            analyticsEventName();
            getActivityTitleForAnalytics();
        } else if (itemID == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(),
                        null,
                        Radio12048.this,
                        audioService.getClass());
                startService(intent);
            }
            takenCareOf = true;
        } else if (itemID == R.id.goto_current_track) {
            // Only shows the no_current_track toast; the list is not scrolled.
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            takenCareOf = true;
        } else if (itemID == R.id.repeat_mode_off) {
            // Repeat items count as handled only when a playlist exists; otherwise they fall
            // through to the superclass.
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                takenCareOf = true;
            }
        } else if (itemID == R.id.repeat_mode_single) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                takenCareOf = true;
            }
        } else if (itemID == R.id.repeat_mode_all) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                takenCareOf = true;
            }
        } else if (itemID == R.id.shuffle_mode_off) {
            // Neither shuffle item sets takenCareOf, so after the mode changes the item is also
            // passed to super.onOptionsItemSelected.
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        } else if (itemID == R.id.shuffle_mode_on) {
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        } else if (itemID == R.id.share) {
            String message = "";
            Intent intent = null;

            // While the service is active, the now-playing text is used unless it is empty or
            // equals no_track, and a remote item's uri is appended. Otherwise the local current
            // track is described. If all of this yields an empty message, the app name is used.
            if (audioService != null && audioService.isActive()) {
                String title = audioService.getNowPlayingText();

                if (title != null && title.length() > 0 &&
                        !title.equals(getString(R.string.no_track))) {
                    message = getString(R.string.listening_to, title);
                }
                AudioItem currentItem = audioService.getCurrentItem();
                if (currentItem != null) {
                    if (currentItem.isRemote()) {
                        if (message.length() > 0) {
                            message += " ";
                        }
                        message += currentItem.uri;
                    }
                }
            } else {
                if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem currentItem = playlist.getCurrentItem();
                    message = describeTrack(currentItem);
                }
            }
            if (message.length() == 0) {
                message = getString(R.string.listening_to, AppColors.getAppName(Radio12048.this, themeIndex));
            }
            intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, message);
            startActivity(intent);
            takenCareOf = true;
        }
        if (!takenCareOf) {
            if (super.onOptionsItemSelected(item)) {
                takenCareOf = true;
            }
        }
        return takenCareOf;
    }

    @Override
    protected void onStart() {
        super.onStart();
        playbackMode = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;

            // The START action and player type 3 go with the bind intent; BIND_AUTO_CREATE creates
            // the service if it is not already running.
            Intent intent = new Intent("com.mivorio.dev130378.app172387.audio.action.START",
                    null, Radio12048.this,
                    AudioService.class);
            intent.putExtra("com.mivorio.dev130378.app172387.extra.PLAYER_TYPE", 3);

            bindService(intent, playConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            // Set before the connection arrives, so a second onStart does not bind again and
            // onStop unbinds even if the callback never ran.
            cacheBound = true;
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is created and registered only when its field is null, and onStop
        // unregisters and nulls it, keeping exactly one registration per start.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev130378.app172387.broadcast.STATE_CHANGED");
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
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev130378.app172387.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev130378.app172387.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev130378.app172387.Radio12048.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev130378.app172387.Radio12048.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev130378.app172387.Radio12048.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev130378.app172387.Radio12048.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev130378.app172387.Radio12048.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
        // Has an effect only if a service reference is already held and that service plays this
        // playlist.
        updatePlaybackUi();
    }

    /**
     * Marks the row as current, then starts playback only if the adapter returns an item at that
     * position and the service is connected. The adapter must therefore hold the same playlist,
     * and recyclerView must exist.
     */
    private void playTrack(final int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();

        AudioItem item = (adapter != null ? adapter.getItem(position) : null);

        if (item != null && audioService != null) {
            // Autoplay is turned off and the playlist handed over before the PLAY intent, so the
            // track index is read against this list.
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(),
                    null,
                    Radio12048.this,
                    audioService.getClass());
            intent.putExtra("com.mivorio.dev130378.app172387.extra.TRACK_INDEX", position);

            startService(intent);

            // Clearing titleView makes updatePlaybackUi fetch the now-playing text again, because
            // it only sets the title while titleView is null.
            titleView = null;

            // If the service is not bound yet, the play intent itself is used to bind, and the UI
            // update waits for onServiceConnected.
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(intent, playConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }

    private void updatePlaybackUi() {
        // Only touches the controls while the service plays this playlist. Position -1 is shown as
        // "0:00", and while playing, pending progress ticks are removed before a new one is
        // scheduled one second later, so only one chain runs.
        if (audioService != null && isPlayingOurPlaylist()) {
            if (audioService.isActive()) {
                if (titleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int time = audioService.getPosition();
                String timeString = time != -1 ?
                        TimeFormatter.format(time) :
                        "0:00";
                setTimeText(timeString);

                if (audioService.isPlaying()) {
                    if (timeView != null) {
                        timeView.removeCallbacks(progressRunnable);
                        timeView.postDelayed(progressRunnable, 1000);
                    }
                }
            } else {
                setTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    private void setTrackTitle(String title) {
        // The text is stored before the view lookup so it survives in statusText even while the
        // controls are not inflated.
        statusText = title;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    private void setTimeText(String time) {
        if (timeView == null) {
            timeView = (TextView) findViewById(R.id.time_current);
        }
        if (timeView != null) {
            timeView.setText(time);
        }
    }

    /**
     * Ticks once a second while the service is playing. Each tick shows the position, moving the
     * seek bar when one is held, and reschedules itself only while playback continues, so the
     * chain ends on pause or stop. seekBar is looked up only on a Stopped broadcast and cleared in
     * onStop, so ticks usually take the second branch.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int progress = audioService.getPosition();
                    String timeString;
                    if (progress != -1) {
                        seekBar.setProgress(progress);
                        timeString = TimeFormatter.format(progress);
                        setTimeText(timeString);
                    } else {
                        seekBar.setProgress(progress);
                        timeString = "0:00";
                        setTimeText(timeString);
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                } else {
                    int progress = audioService.getPosition();
                    String timeString;
                    if (progress != -1) {
                        timeString = TimeFormatter.format(progress);
                        setTimeText(timeString);
                    } else {
                        timeString = "0:00";
                        setTimeText(timeString);
                    }
                    if (audioService.isPlaying()) {
                        timeView.postDelayed(progressRunnable, 1000);
                    }
                }
            }
        }
    };

    /**
     * The playlist passed through setCurrentPlaylist holds only the path, modes and id. The track resource
     * arrays travel as extras for the manager to expand, and saving is requested afterwards. The
     * spinner stops on PLAYLIST_EXPANDED or ERROR_EXPANDING.
     */
    private void reloadPlaylist() {
        Intent intent = new Intent(
                        "com.mivorio.dev130378.app172387.Radio12048.PlaylistManager.action.EXPAND",
                        null,
                        getApplicationContext(),
                        Radio12048_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(Radio12048.this);
        // The path, source, repeat mode and class-name id match the playlist onCreate builds from
        // resources, so an expanded list and a directly built list describe the same playlist.
        expander.path = "Radio12048/radio_playlist_172387_130378_12048";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.id = this.getClass().getName();

        Playlist playlist = expander.build();
        Radio12048_PlaylistManager.setCurrentPlaylist(playlist);
        // Resource ids of the four parallel arrays (files, titles, descriptions, types) travel as
        // extras for the manager to read.
        intent.putExtra("com.mivorio.dev130378.app172387.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio12048_track_files);
        intent.putExtra("com.mivorio.dev130378.app172387.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio12048_track_titles);
        intent.putExtra("com.mivorio.dev130378.app172387.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio12048_track_descriptions);
        intent.putExtra("com.mivorio.dev130378.app172387.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio12048_track_types);
        intent.putExtra("com.mivorio.dev130378.app172387.PlaylistManager.extra.FILENAME",
                "Radio12048_playlist.json");
        intent.putExtra("com.mivorio.dev130378.app172387.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        // If the menu is not built yet this only sets refreshPending, and onCreateOptionsMenu
        // shows the spinner later.
        showRefreshSpinner();
    }

    /**
     * Asks the manager to read the saved playlist file, passing maxAge as MAX_AGE_MILLISECS.
     * PlaylistManagerReceiver handles the answer, and PLAYLIST_NOT_LOADED leads to reloadPlaylist.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent(
            "com.mivorio.dev130378.app172387.Radio12048.PlaylistManager.action.LOAD",
            null,
            Radio12048.this,
            Radio12048_PlaylistManager.class);

        intent.putExtra("com.mivorio.dev130378.app172387.PlaylistManager.extra.FILENAME",
            "Radio12048_playlist.json");
        intent.putExtra("com.mivorio.dev130378.app172387.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);

        startService(intent);
    }

    /**
     * Assigned in onCreate and used afterwards without null checks in several handlers, so it must
     * exist before any callback runs.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Set while the activity is retained for a configuration change and cleared in onPause.
     */
    private boolean retainingInstance;

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio12048_activity_title);

        ViewStub musicControlsView = (ViewStub)findViewById(R.id.music_controls);
        if (musicControlsView != null) {
            musicControlsView.setLayoutResource(R.layout.radio_controls);
            // With NO_ID the inflated root keeps the id from radio_controls instead of taking the
            // stub's id.
            musicControlsView.setInflatedId(View.NO_ID);
            View inflated = musicControlsView.inflate();
            if (inflated == null) {
                musicControlsView.setVisibility(View.GONE);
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
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeIndex == -1) {
            themeIndex = AppColors.getDefaultColor(this);
        }
        boolean hasPendingItem = false;
        // Restores the keys written by onSaveInstanceState; a restored pendingItem marks a lookup
        // that was running when the activity was recreated.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                hasPendingItem = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            refreshPending = savedInstanceState.getBoolean("StartProgressWhenActionReady", false);
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction", false);
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable", false);
        }

        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
        }
        // Only an explicit AutoPlayTrack extra triggers autoplay; starting with the first track is
        // switched off for every launch.
        autoPlayFirst = false;

        // While the manager is already loading, no new load is started. On a fresh launch
        // expandability is recomputed, and the spinner is shown, or deferred until the menu
        // exists.
        if (Radio12048_PlaylistManager.isLoading(this)) {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio12048_track_types,
                        R.array.Radio12048_track_files);
                needRefresh = playlistExpandable;
            }
            if (Radio12048_PlaylistManager.isLoading(this)) {
                showRefreshSpinner();
            }
        } else {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio12048_track_types,
                    R.array.Radio12048_track_files);

            if (playlistExpandable) {
                needRefresh = playlistExpandable;
                // The max age is 86400000 milliseconds (24 hours) normally, and 0 when a track
                // info dialog was open or a lookup was pending.
                long maxAgeMillisecs =
                    !showingTrackInfo && !hasPendingItem ?
                    86400000L : 0L;
                loadPlaylist(maxAgeMillisecs);
            } else {
                // Without expansion, the playlist is built straight from the resource arrays and
                // shown at once, without the manager.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(Radio12048.this);
                expander.path = "Radio12048/radio_playlist_172387_130378_12048";
                expander = expander.fromResources(Radio12048.this,
                        R.array.Radio12048_track_files,
                        R.array.Radio12048_track_titles,
                        R.array.Radio12048_track_descriptions,
                        R.array.Radio12048_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getPlaylistMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.id = this.getClass().getName();
                playlist = expander.build();
                refreshTrackList();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.load(this, layout);

        Display display = ((WindowManager) this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 makes applyThemeColor take the text colour from the theme until onToolbarSwatchReady
        // supplies one.
        applyThemeColor(-1);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Writes the keys onCreate reads back. The dialog scroll is captured only while the dialog
        // is showing, and pendingItem only when it is set.
        super.onSaveInstanceState(outState);
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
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
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", refreshPending);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    private PlaylistManagerReceiver playlistReceiver;

    /**
     * PLAYLIST_LOADED and PLAYLIST_EXPANDED both take the playlist handed over through
     * getCurrentPlaylist. A null result means there is nothing new, and the current list is kept. Repeat
     * comes from the preferences and shuffle from getPlaylistMode on every load.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev130378.app172387.Radio12048.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the local playlist is replaced: true when the service has no
                // playlist or still holds the old local one. In that case the service is given the
                // new list after the swap. This flag is only ever true when audioService is
                // non-null.
                boolean playServiceUpdated = false;

                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    playServiceUpdated = (servicePlaylist == null || servicePlaylist.isSameAs(playlist));
                }
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(getPrefs().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));

                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                Playlist newPlaylist = Radio12048_PlaylistManager.getCurrentPlaylist();

                if (newPlaylist != null) {
                    // syncServicePlaylist reads the playlist field, so it must be assigned here
                    // before the call; only the loaded branch also saves the list back to its
                    // file.
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshTrackList();
                    savePlaylist();
                    if (playServiceUpdated) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updatePlaybackUi();
                    if (audioService != null && isPlayingOurPlaylist()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            blinkHelper.start();
                        }
                    }
                }
            } else if ("com.mivorio.dev130378.app172387.Radio12048.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A missing or unusable saved file is answered by expanding the playlist again
                // from resources.
                reloadPlaylist();
            } else if ("com.mivorio.dev130378.app172387.Radio12048.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean playServiceUpdated = false;

                // Same hand-over as for PLAYLIST_LOADED, without the save, because reloadPlaylist
                // already asked the manager to save after expanding.
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    playServiceUpdated = (servicePlaylist == null || servicePlaylist.isSameAs(playlist));
                }
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(getPrefs().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));

                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                Playlist newPlaylist = Radio12048_PlaylistManager.getCurrentPlaylist();

                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshTrackList();
                    if (playServiceUpdated) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // The spinner is hidden even when getCurrentPlaylist returned null, so a finished
                // expansion never leaves it spinning.
                hideRefreshSpinner();
            } else if ("com.mivorio.dev130378.app172387.Radio12048.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev130378.app172387.Radio12048.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The STATUS extra must be a PlaylistStatus name or valueOf throws. Only
                // ERROR_EXPANDING stops the spinner; loading and saving errors are ignored.
                String statusString = intent.getStringExtra("com.mivorio.dev130378.app172387.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshSpinner();
                            break;
                        case ERROR_LOADING:
                            break;
                        case ERROR_SAVING:
                            break;
                    }
                }
            }
        }
    }

    // Hands the newly loaded playlist to the audio service, keeping the service's current track and state.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // When the service already has a playlist, this returns early if that list neither matches
        // the local playlist nor is the same as the new one. Otherwise the current index is
        // carried over and the new list gets the service's playback state. Both callers assign
        // playlist before calling, so playlist and newPlaylist are the same object here.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.ensureInitialized();
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service's own index is kept when its item is the item the service is
                    // playing; otherwise the new list is searched for that item, first by item and
                    // then by uri. Example: service index 2 holds a different item, and the
                    // playing item is found at 4 in the new list, so index 4 is used.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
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
                    // An index of -1 or out of range leaves the new list's current index
                    // unchanged.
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

    private SetRingtoneReceiver setRingtoneReceiver;

    /**
     * onReceive does nothing with any intent.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Registered in onStart for RINGTONE_SET and ERROR; onReceive only compares the action and
     * acts on neither.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.mivorio.dev130378.app172387.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
        }
    }

    /**
     * Created in onCreate and used by onStart and onStop to register and unregister all three
     * receivers.
     */
    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioServiceReceiver;

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Every broadcast is dropped unless the service is playing this screen's playlist, so
            // events for other screens' lists never touch these controls.
            boolean ourPlaylist = isPlayingOurPlaylist();

            if (!ourPlaylist) {
                return;
            }
            if ("com.mivorio.dev130378.app172387.broadcast.STATE_CHANGED".equals(action)) {
                // The STATE extra must be a PlaybackState name; valueOf throws for any other text,
                // and for a missing extra.
                String playStateString = intent.getStringExtra("com.mivorio.dev130378.app172387.extra.STATE");
                AudioService.PlaybackState playState =
                        AudioService.PlaybackState.valueOf(playStateString);
                switch (playState) {
                    // Preparing: the title is refreshed, the pause button shown, blinking stopped
                    // with the time visible, and progress reset to "0:00".
                    case Preparing : {
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);

                        if (blinkHelper != null) {
                            if (timeView != null) {
                                blinkHelper.stop();
                                timeView.setVisibility(View.VISIBLE);
                            }
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    }

                    case Playing : {
                        // Playing: updatePlaybackUi restarts the one-second progress chain before
                        // the pause button is shown and blinking stopped.
                        updatePlaybackUi();

                        updatePlayPauseButtons(true);

                        if (blinkHelper != null) {
                            if (timeView != null) {
                                blinkHelper.stop();
                                timeView.setVisibility(View.VISIBLE);
                            }
                        }
                        break;
                    }

                    case Paused: {
                        updatePlayPauseButtons(false);
                        if (blinkHelper != null) {
                            blinkHelper.start();
                        }

                        break;
                    }

                    case Stopped:
                        // Stopped is the only place the seek bar is looked up. The title is
                        // blanked unless it already shows no_track.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");

                        updatePlayPauseButtons(false);

                        if (blinkHelper != null) {
                            if (timeView != null) {
                                blinkHelper.stop();
                                timeView.setVisibility(View.VISIBLE);
                            }
                        }

                        if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }

                        break;

                    default:
                        break;
                }
                // Rows are redrawn after every state change so each row's playing or paused mark
                // follows the service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev130378.app172387.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The position defaults to 0 when the extra is missing and is formatted by
                    // TimeFormatter.
                    int seekPosition = intent.getIntExtra("com.mivorio.dev130378.app172387.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    String timeString = TimeFormatter.format(seekPosition);
                    setTimeText(timeString);
                } else {
                    int seekPosition = intent.getIntExtra("com.mivorio.dev130378.app172387.extra.SEEK_POSITION", 0);
                    String timeString = TimeFormatter.format(seekPosition);
                    setTimeText(timeString);
                }
            } else if ("com.mivorio.dev130378.app172387.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String trackTitle = intent.getStringExtra("com.mivorio.dev130378.app172387.extra.NOW_PLAYING_TEXT");
                // An empty title shows no_track. A new title arriving while the service is stopped
                // is blanked, unless the status already shows no_track.
                if (trackTitle == null ||
                        trackTitle.length() == 0) {
                    trackTitle = getString(R.string.no_track);
                } else if (audioService != null &&
                        audioService.getState() ==
                                AudioService.PlaybackState.Stopped &&
                                        statusText != null &&
                        !statusText.equals(getString(R.string.no_track))) {
                    trackTitle = "";
                }
                setTrackTitle(trackTitle);
            } else if ("com.mivorio.dev130378.app172387.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev130378.app172387.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.mivorio.dev130378.app172387.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    // The error message replaces the track title; a missing message leaves the
                    // title as it was.
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    private boolean isPlayingOurPlaylist() {
        // True only when the service is connected, a local playlist exists and the service's
        // playlist is the same as it.
        return (audioService != null &&
            playlist != null &&
            playlist.isSameAs(audioService.getPlaylist()));
    }

    private void updatePlayPauseButtons(boolean isPlaying) {
        // Exactly one of play and pause is visible: pause only while playing this playlist, play
        // in every other case, including another screen's playback.
        boolean showPause = (isPlaying && isPlayingOurPlaylist());

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) playButton.setVisibility(View.GONE);
            else playButton.setVisibility(View.VISIBLE);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) pauseButton.setVisibility(View.VISIBLE);
            else pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * Background pass that reconciles each playlist item's cache record with files on disk and
     * with current playback. It returns whether any record changed, so onPostExecute redraws the
     * list only then. The activity field must be set before execute, and isCancelled is checked
     * before each item so onStop's cancel ends the loop early.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio12048 activity;

        @Override
        protected Object doInBackground(Object[] objects) {
            Boolean shouldUpdate = false;
            AudioCacheService cacheService = activity.audioCacheService;
            Playlist playlist = activity.playlist;
            AudioService audioService = activity.audioService;

            // Runs only with both a playlist and a bound cache service; the fields are read once
            // at start, so later changes in the activity are not seen by this pass.
            if (playlist != null && cacheService != null) {
                boolean autoDownload = NetworkState.isDownloadAllowed();
                if (audioService != null) {
                    boolean isCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());
                    AudioItem audioItem = AudioItem.empty();
                    if (isCurrentPlaylist) {
                        audioItem = audioService.getCurrentItem();
                    }
                    for (int i = 0, n = playlist.size();
                            i < n && !isCancelled();
                            i++) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean atCurrentTrack = item.isSameTrack(audioItem);
                            // A pinned item whose file is gone loses its flag. An unpinned
                            // DOWNLOADED item gets the flag when its file exists, and its status
                            // is reset to NONE when the file does not.
                            if (cacheService.isTracked(uri)) {
                                CacheItem cacheItem = cacheService.getCacheItem(uri);
                                if (cacheItem.pinned) {
                                    boolean fileExists = false;
                                    if (cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                        String path = cacheService.getCachedPath(cacheItem.fileName);
                                        File file = new File(path);
                                        if (file.exists()) {
                                            fileExists = true;
                                        }
                                    }
                                    if (!fileExists) {
                                        cacheService.setItemFlag(uri, false);
                                        shouldUpdate = true;
                                    }
                                } else {
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean fileExists = false;
                                        if (cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                            String path = cacheService.getCachedPath(cacheItem.fileName);
                                            File file = new File(path);
                                            if (file.exists()) {
                                                fileExists = true;
                                            }
                                        }
                                        if (fileExists) {
                                            cacheService.setItemFlag(uri, true);
                                        } else {
                                            cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                        }
                                        shouldUpdate = true;
                                    }
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // QUEUED items start downloading only when NetworkState allows
                                // downloads and the item is downloadable and not a live stream.
                                if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        cacheService.downloadFile(item.uri);
                                    }
                                } else if (state == CacheItem.CacheState.PLAYING ||
                                        state == CacheItem.CacheState.STREAMING) {
                                    // Example: a row marked PLAYING that is not the service's
                                    // current track, or whose playlist is not the service's, is
                                    // set to STOPPED.
                                    if (!isCurrentPlaylist || !atCurrentTrack) {
                                        cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                        shouldUpdate = true;
                                    }
                                }
                            }
                            // The current track's record follows the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused, and unchanged otherwise.
                            if (isCurrentPlaylist && atCurrentTrack) {
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        cacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        cacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    shouldUpdate = true;
                                } else if (audioService.isPaused()) {
                                    cacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                                    shouldUpdate = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a play service only the file checks run; each continue skips an item
                    // whose record did not change, so shouldUpdate is set only after a real
                    // change.
                    for (int i = 0, n = playlist.size();
                         i < n && !isCancelled();
                         i++) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (cacheService.isTracked(uri)) {
                                CacheItem cacheItem = cacheService.getCacheItem(uri);
                                if (cacheItem.pinned) {
                                    boolean fileExists = false;
                                    if (cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                        String path = cacheService.getCachedPath(cacheItem.fileName);
                                        File file = new File(path);
                                        if (file.exists()) {
                                            fileExists = true;
                                        }
                                    }
                                    if (!fileExists) {
                                        cacheService.setItemFlag(uri, false);
                                    } else {
                                        continue;
                                    }
                                } else {
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean fileExists = false;
                                        if (cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                            String path = cacheService.getCachedPath(cacheItem.fileName);
                                            File file = new File(path);
                                            if (file.exists()) {
                                                fileExists = true;
                                            }
                                        }
                                        if (fileExists) {
                                            cacheService.setItemFlag(uri, true);
                                        } else {
                                            cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                        }
                                    } else {
                                        continue;
                                    }
                                }
                                shouldUpdate = true;
                            }
                        }
                    }
                }
            }
            return new Boolean(shouldUpdate);
        }

        @Override
        protected void onCancelled() {

        }

        @Override
        protected void onPostExecute(Object result) {
            Boolean shouldUpdate = (Boolean) result;
            // A cancelled task never redraws, even if it finished its loop before the cancel.
            if (!isCancelled() && shouldUpdate) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    private Radio12048.CacheSyncTask cacheTask;

    @Override
    protected void onStop() {
        super.onStop();
        // An expandable playlist is saved on every stop unless the manager is already saving or
        // expanding.
        if (playlistExpandable) {
            if (!Radio12048_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbinds when either flag is set, covering a bind whose connection never arrived, and
        // resets both so onStart binds again.
        if (serviceBound || serviceBindRequested) {
            unbindService(playConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
            // The cache service reference is dropped here, while audioService is kept until
            // onDestroy.
            audioCacheService = null;
        }
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Pending progress ticks and blinking stop, and the time is left visible.
        if (timeView != null) {
            timeView.removeCallbacks(progressRunnable);
        }
        if (blinkHelper != null) {
            blinkHelper.stop();
            if (timeView != null) timeView.setVisibility(View.VISIBLE);
        }
        // The cached view references are dropped so they are looked up again after restart.
        titleView = null;
        seekBar = null;

        // Also clears refreshPending, so a spinner request does not survive the stop.
        hideRefreshSpinner();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The list position and playback state are written on every pause, not only on stop.
        savePlaybackState();
        retainingInstance = false;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists are refreshed. An EXPANDED status expands again, and SAVED
        // loads the file with a 24-hour max age; any other status does nothing.
        if (playlistExpandable) {
            AdLoader.reset();
            PlaylistStatus status = Radio12048_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                reloadPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    /**
     * The adapter is created once and afterwards only given the new playlist. The list scroll
     * saved by savePlaybackState is restored. A pending autoplay starts only while the service is
     * stopped, or is paused on another playlist. The request is consumed either way.
     */
    private void refreshTrackList() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            // The adapter is built with the activity, the playlist and this screen's row layout,
            // and receives a new playlist on later calls.
            recyclerView.setAdapter(new AudioListAdapter(
                    this,
                    this,
                    this,
                    playlist,
                    R.layout.audio_list_row_radio12048));
        } else {
            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            // Restores the first fully visible row saved by savePlaybackState, defaulting to the
            // top.
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean isOurPlaylist = playlist.isSameAs(audioService.getPlaylist());

                // Autoplay starts only when the service is stopped, or paused on another playlist,
                // so it never interrupts current playback.
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !isOurPlaylist)) {
                    playTrack(autoPlayTrack);
                }

                autoPlayTrack = -1;
            } else {
                if (!autoPlayFirst) {
                    return;
                }
                boolean isOurPlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !isOurPlaylist)) {
                    playTrack(0);
                }
            }
            autoPlayFirst = false;
        }
    }

    @Override
    public void onItemClick(int position) {
        // Negative positions, such as RecyclerView's NO_POSITION of -1, are ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);

        analyticsEventName();
        getActivityTitleForAnalytics();
    }

    private SharedPreferences getPrefs() {
        // A named preferences file holds the shuffle and repeat modes, separate from the
        // activity-private getPreferences file that stores listIndex, playerState and
        // currentTrack.
        String prefsName = "com.mivorio.dev130378.app172387.AudioActivity";

        SharedPreferences prefs = getSharedPreferences(prefsName, MODE_PRIVATE);
        return prefs;
    }

    private Playlist.ShuffleMode getPlaylistMode() {
        // The stored name is read only when the key exists, and valueOf throws if it is not a
        // ShuffleMode name. Without a stored value the local playlist's mode is used, then the
        // service's, then SEQUENTIAL.
        Playlist.ShuffleMode mode = getPrefs().contains("PLAYLIST_MODE") ? Playlist.ShuffleMode.valueOf(getPrefs().getString("PLAYLIST_MODE", null)) : null;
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

    private void savePlaybackState() {
        if (layoutManager != null) {
            // The first fully visible row is saved, or 0 when none is fully visible. commit writes
            // synchronously, so the values are on disk before onPause returns.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (playlist != null) {
                        // The state and current index are saved only when a playlist exists;
                        // listIndex is written either way.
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

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                String displayedName = item.title;

                menu.setHeaderTitle(displayedName);

                // Track info is offered only when the row has an item; otherwise the header falls
                // back to a generic title.
                menu.add(6,
                        position,
                        0,
                        R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry additionally requires telephony, matching the check setRingtone
            // makes before starting the service.
            if (canSetRingtone && hasTelephony()) {
                menu.add(1,
                        position,
                        0,
                        R.string.audio_context_menu_ringtone);
            }
            if (canSetNotificationSound) {
                menu.add(2,
                        position,
                        0,
                        R.string.audio_context_menu_notification_sound);
            }
            if (canSetAlarmSound) {
                menu.add(3,
                        position,
                        0,
                        R.string.audio_context_menu_alarm_sound);
            }
            if (canShare) {
                menu.add(4,
                        position,
                        0,
                        R.string.audio_context_menu_share);
            }
        }
    }

    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        // The mode is written to the local playlist, to the service's playlist when there is one,
        // and to preferences, where getPlaylistMode reads it first. Menu calls pass a null
        // message, so no toast appears.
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
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        // Repeat reaches the service through its setRepeatMode method rather than its playlist,
        // and the stored name is what onClick and PlaylistManagerReceiver read back.
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }
}
