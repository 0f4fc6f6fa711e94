/*
 * Shows a radio playlist in a list and drives an audio playback service and a download cache
 * service for it. It also offers per-track context actions: ringtone and alarm sounds, sharing,
 * track info and download control. onCreate either builds the playlist from resource arrays or
 * asks Radio6136_PlaylistManager to load or expand it, and that result returns through
 * PlaylistManagerReceiver. onStart binds both services and registers three local broadcast
 * receivers, and onStop undoes every one of those steps. Playback commands go out as service
 * intents, and state, position, text and error broadcasts come back through AudioServiceReceiver,
 * which reacts only while the service plays this activity's playlist. Once the cache service
 * connects, CacheSyncTask reconciles each item's cache record with files on disk and with the live
 * playback state.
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

/**
 * Implements the click, item-click and context-menu callbacks itself, so the buttons and the
 * AudioListAdapter (built with this instance three times in refreshList) all report back to the
 * one activity.
 */
public class Radio6136 extends MivorioActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener
{
    /**
     * The playlist shown in the list. It is replaced when the manager delivers a loaded or
     * expanded list. When onServiceConnected finds that the service's playlist isSameAs this one,
     * this field takes the service's instance, so both sides then share one object.
     */
    private Playlist playlist;

    /**
     * Registered with the local broadcast manager in onStart and unregistered in onStop, so it
     * only reacts while the activity is started.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            // If our playlist didn't start the audio service, we don't care about the audio service messages
            if (!isPlayingThisPlaylist())
                return;

            // The state extra must be the name of a PlaybackState constant: Enum.valueOf throws
            // IllegalArgumentException for any other string and NullPointerException when the
            // extra is missing.
            if ("com.mivorio.dev130378.app172387.broadcast.STATE_CHANGED".equals(action))
            {
                String sState = intent.getStringExtra("com.mivorio.dev130378.app172387.extra.STATE");
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(sState);

                switch (state)
                {
                    // Stopped rewinds the seek bar and time to 0:00, shows the play button and
                    // ends the pause blink, which leaves the time label visible.
                    case Stopped:
                        resetPosition();
                        updatePlayControls(false);
                        stopBlinking();
                        // Clear an error message left in the status text when the stream stops
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");
                        break;

                    // updatePlayback refreshes title and time and restarts the one-second position
                    // updater before the pause button is shown.
                    case Playing:
                        updatePlayback();
                        updatePlayControls(true);
                        stopBlinking();
                        break;

                    // Paused keeps the play button visible and blinks the time label until a later
                    // state calls stopBlinking.
                    case Paused:
                        updatePlayControls(false);
                        startBlinking();
                        break;

                    // While a track is preparing, the title shows the service's now-playing text,
                    // the position reads zero and the controls already show pause, so the user can
                    // stop a slow start.
                    case Preparing:
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());
                        updatePlayControls(true);
                        stopBlinking();
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setTimeText("0:00");
                        break;

                    default:
                        break;
                }

                // Every state change, including the states the switch ignores, redraws all rows of
                // the list.
                RecyclerView.Adapter currentAdapter = recyclerView.getAdapter();
                if (currentAdapter != null)
                    currentAdapter.notifyDataSetChanged();

            } else if ("com.mivorio.dev130378.app172387.broadcast.POSITION_CHANGED".equals(action))
            {
                // The position extra defaults to 0 when absent. The seek bar is only updated once
                // resetPosition has looked it up, and onStop clears it again; otherwise only the
                // time label changes.
                if (seekBar != null)
                {
                    int position = intent.getIntExtra("com.mivorio.dev130378.app172387.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                } else
                {
                    int position = intent.getIntExtra("com.mivorio.dev130378.app172387.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(position));
                }
            } else if ("com.mivorio.dev130378.app172387.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String text = intent.getStringExtra("com.mivorio.dev130378.app172387.extra.NOW_PLAYING_TEXT");
                // Missing or empty text becomes the no-track string. When the service is Stopped
                // and the label holds anything other than that string, the incoming text is
                // replaced with an empty one.
                if (text == null || text.length() == 0)
                    text = getString(R.string.no_track);
                else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped)
                {
                    // Blank a leftover error message when the stream has stopped
                    if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                        text = "";
                }
                setTrackTitle(text);
            } else if ("com.mivorio.dev130378.app172387.broadcast.TRACK_CHANGED".equals(action))
            {

            } else if ("com.mivorio.dev130378.app172387.broadcast.ERROR".equals(action))
            {
                // The error goes through setTrackTitle, so it is stored in statusText and survives
                // recreation. A later Stopped state or a now-playing change can blank it.
                String errorMessage = intent.getStringExtra("com.mivorio.dev130378.app172387.extra.ERROR_MESSAGE");
                if (errorMessage != null)
                {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Started in cacheConnection each time the cache service connects, and cancelled in onStop.
     * The radio field must be set before execute, because doInBackground reaches the playlist and
     * both services only through it.
     */
    final class CacheSyncTask extends AsyncTask
    {
        Radio6136 radio;

        @Override
        protected final Object doInBackground(Object[] params)
        {
            // The three references are copied once at the start, so a field set to null while the
            // loop runs doesn't affect this pass. Each iteration also checks isCancelled so that
            // onStop's cancel ends the loop early.
            Playlist currentPlaylist = radio.playlist;
            AudioCacheService cacheService = radio.audioCacheService;
            AudioService audioService = radio.audioService;
            boolean changed = false;
            if (currentPlaylist != null && cacheService != null)
            {
                // Queued downloads start only when NetworkState allows downloading at this moment;
                // the flag and state fixes below run either way.
                boolean sync = NetworkState.isDownloadAllowed();

                if (audioService != null)
                {
                    // When the service plays another playlist, playingThis is false, so every
                    // PLAYING or STREAMING record in this list is demoted to STOPPED whatever
                    // isSameTrack returns for the empty item.
                    boolean playingThis = currentPlaylist.isSameAs(audioService.getPlaylist());
                    AudioItem currentAudioPlaying = playingThis ? audioService.getCurrentItem() : AudioItem.empty();

                    int playlistSize = currentPlaylist.size();
                    for (int i = 0; i < playlistSize && !isCancelled(); i++)
                    {
                        AudioItem item = currentPlaylist.getItem(i);
                        if (item == null)
                            continue;

                        String file = item.uri;

                        boolean itemPlayingNow = item.isSameTrack(currentAudioPlaying);

                        // Only tracked items get their records fixed here. The playback-state
                        // block further down sits outside this check and can set a status for the
                        // current item even if it is untracked.
                        if (cacheService.isTracked(file))
                        {
                            CacheItem cacheItem = cacheService.getCacheItem(file);

                            // A cached record stays cached only with its file present; otherwise
                            // the flag is cleared.
                            if (cacheItem.pinned)
                            {
                                if (!radio.cachedFileExists(cacheService, cacheItem.fileName))
                                {
                                    cacheService.setItemFlag(file, false);
                                    changed = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                            {
                                // A finished download becomes cached under the same condition.
                                if (radio.cachedFileExists(cacheService, cacheItem.fileName))
                                {
                                    cacheService.setItemFlag(file, true);
                                } else
                                    // Marked as downloaded, but the file can't be used
                                    cacheService.setItemStatus(file, CacheItem.CacheState.NONE);
                                changed = true;
                            }

                            CacheItem.CacheState existingState = cacheItem.state;

                            // Example: a QUEUED, downloadable, non-live item with downloading
                            // allowed calls downloadFile without setting changed. A STREAMING row
                            // that is not the service's current item becomes STOPPED and sets
                            // changed.
                            if (sync && existingState == CacheItem.CacheState.QUEUED)
                            {
                                if (item.isDownloadable() && !item.type.isLiveStream())
                                    cacheService.downloadFile(item.uri);
                            } else if ((existingState == CacheItem.CacheState.PLAYING || existingState == CacheItem.CacheState.STREAMING)
                                    && (!playingThis || !itemPlayingNow))
                            {
                                // Not the item being played any more, so mark it stopped
                                cacheService.setItemStatus(file, CacheItem.CacheState.STOPPED);
                                changed = true;
                            }
                        }

                        // The current item's record is overwritten with the live playback state on
                        // every pass: STREAMING or PLAYING while playing, and PAUSED while paused.
                        // In any other state the continue skips both the status update and the
                        // changed flag.
                        if (playingThis && itemPlayingNow)
                        {
                            CacheItem.CacheState newCacheState;

                            if (audioService.isPlaying())
                            {
                                // A live stream is marked as streaming instead of playing
                                if (audioService.isStreaming())
                                {
                                    newCacheState = CacheItem.CacheState.STREAMING;
                                } else
                                    newCacheState = CacheItem.CacheState.PLAYING;
                            } else
                            {
                                // Neither playing nor paused, for example stopped or preparing,
                                // leaves the record as the earlier checks left it.
                                if (!audioService.isPaused())
                                    continue;
                                newCacheState = CacheItem.CacheState.PAUSED;
                            }
                            cacheService.setItemStatus(file, newCacheState);
                            changed = true;
                        }
                    }
                } else
                {
                    // Without the audio service only the cached flag and the DOWNLOADED state are
                    // checked, under the same file rule; playback states are left alone.
                    int playlistSize = currentPlaylist.size();
                    // Same loop bounds and cancellation check as the branch above, but only the
                    // flag and DOWNLOADED repairs run.
                    for (int i = 0; i < playlistSize && !isCancelled(); i++)
                    {
                        AudioItem item = currentPlaylist.getItem(i);
                        if (item == null)
                            continue;

                        String file = item.uri;
                        if (cacheService.isTracked(file))
                        {
                            CacheItem cacheItem = cacheService.getCacheItem(file);
                            if (cacheItem.pinned)
                            {
                                if (radio.cachedFileExists(cacheService, cacheItem.fileName))
                                    continue;
                                cacheService.setItemFlag(file, false);
                            } else
                            {
                                if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                                    continue;
                                if (radio.cachedFileExists(cacheService, cacheItem.fileName))
                                    cacheService.setItemFlag(file, true);
                                else
                                    cacheService.setItemStatus(file, CacheItem.CacheState.NONE);
                            }
                            changed = true;
                        }
                    }
                }
            }

            // Boxed because AsyncTask here is raw-typed. onPostExecute unboxes it, and true
            // triggers one full redraw.
            return new Boolean(changed);
        }

        @Override
        protected final void onPostExecute(Object result)
        {
            // Runs on the main thread. A task cancelled by onStop returns without touching the
            // list, and an unchanged pass leaves the adapter alone.
            Boolean changed = (Boolean) result;
            if (!this.isCancelled())
            {
                if (changed)
                {
                    if (radio.recyclerView != null)
                    {
                        RecyclerView.Adapter adapter = radio.recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected final void onCancelled()
        {

        }

    }

    /**
     * Builds share text for one item. It takes the title, then album, artist and year in
     * parentheses separated by commas, then the URI for remote items; an untitled item uses its
     * URI alone. Example: title Song, album Live, no artist, year 1999 and a remote uri u give
     * "Song (Live, 1999) u", which is then formatted into the listening_to string. A null item
     * formats an empty string into it.
     */
    private String getNowPlayingText(AudioItem item)
    {
        String nowPlayingText = "";
        if (item != null)
        {
            String title = item.title;
            if (title != null && title.length() > 0)
            {
                nowPlayingText = title;
                String album = item.album;
                String artist = item.artist;
                String year = item.year;

                boolean showingAlbum = album != null && album.length() > 0;
                boolean showingArtist = artist != null && artist.length() > 0;
                boolean showingYear = year != null && year.length() > 0;

                // At least one of album, artist or year must be non-empty, or no parentheses are
                // added; for example, title Song with only artist Band gives "Song (Band)".
                if (showingAlbum || showingArtist || showingYear)
                {
                    nowPlayingText += " (";
                    if (showingAlbum)
                    {
                        nowPlayingText += album;
                        if (showingArtist)
                        {
                            nowPlayingText += ", " + artist;
                        }
                        if (showingYear)
                            nowPlayingText += ", " + year;
                    } else if (showingArtist)
                    {
                        nowPlayingText += artist;
                        if (showingYear)
                            nowPlayingText += ", " + year;
                    } else if (showingYear)
                        nowPlayingText += year;
                    nowPlayingText += ")";
                }
                // The URI is appended only in the titled branch; an untitled item below falls back
                // to the URI whether or not it is remote.
                if (item.isRemote())
                {
                    if (nowPlayingText.length() > 0)
                    {
                        nowPlayingText += " ";
                    }
                    nowPlayingText += item.uri;
                }
            } else
            {
                String file = item.uri;
                if (file != null && file.length() > 0)
                {
                    nowPlayingText = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, nowPlayingText);
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Radio6136_activity_title);
    }

    /**
     * -1 means not yet chosen. onCreate fills it with AppColors' default, which the share
     * fallbacks pass when looking up the app name.
     */
    int accentColor = -1;
    /**
     * The ringtone type and playlist index waiting across a permission dialog, the settings screen
     * or a permission request; -1 means nothing is pending. Every outcome resets both: a grant, a
     * refusal, a cancelled dialog or a completed set.
     */
    private int pendingRingtoneType = -1;
    private int pendingRingtoneIndex = -1;

    /**
     * Without the storage permission, it either shows an explanation dialog whose OK button
     * requests the permission or requests it at once. The request code is the ringtone type (1, 2
     * or 3), which onRequestPermissionsResult uses to pick the RingtoneManager type. With the
     * permission already granted, it sets the ringtone now and clears the pending pair.
     */
    private void setWithStoragePermission(int ringtoneType, int index)
    {
        pendingRingtoneType = ringtoneType;
        pendingRingtoneIndex = index;

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                switch (which)
                                {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Uses the pending field rather than the argument. Both
                                        // hold the same value unless another request replaced the
                                        // pair while the dialog was open.
                                        ActivityCompat.requestPermissions(Radio6136.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRingtoneType);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRingtoneType = -1;
                                        pendingRingtoneIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                pendingRingtoneType = -1;
                                pendingRingtoneIndex = -1;
                            }
                        });
            } else
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, ringtoneType);
        } else
        {
            // Maps this class's TYPE_ constants to RingtoneManager types. Any other value matches
            // no case, so the call only clears the pending pair.
            switch (ringtoneType)
            {
                case TYPE_RINGTONE:
                    setRingtone(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case TYPE_NOTIFICATION_SOUND:
                    setRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case TYPE_ALARM_SOUND:
                    setRingtone(index, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRingtoneType = -1;
            pendingRingtoneIndex = -1;
        }
    }

    /**
     * Both buttons share one click listener, which tells them apart by its which argument.
     * Dismissing with back or an outside touch goes to the cancel listener instead.
     */
    private void showPermissionDialog(String request, DialogInterface.OnClickListener onClick, DialogInterface.OnCancelListener onCancel)
    {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(request).setPositiveButton(android.R.string.ok, onClick).setNegativeButton(android.R.string.cancel, onClick)
                .setOnCancelListener(onCancel).create().show();
    }

    /**
     * Used when the app may not modify system settings. OK opens the system write-settings screen
     * for this package with request code 50. onActivityResult then checks again and continues with
     * setWithStoragePermission using the pending pair.
     */
    private void setWithWriteSettingsPermission(int ringtoneType, int index)
    {
        pendingRingtoneType = ringtoneType;
        pendingRingtoneIndex = index;

        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                                intent.setData(Uri.parse("package:com.mivorio.dev130378.app172387"));
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRingtoneType = -1;
                                pendingRingtoneIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingRingtoneType = -1;
                        pendingRingtoneIndex = -1;
                    }
                });
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Radio";
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    /**
     * Delegates to the static ParentChecker shared by all instances of this activity.
     */
    @Override
    protected boolean isParentReachable()
    {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    /**
     * A colorPrimary of -1 leaves toolbarColor and the controls background as they were. A
     * textColor of -1 makes applyColors fall back to the toolbar theme's text color.
     */
    @Override
    protected void onToolbarSwatchReady(int colorPrimary, int textColor)
    {
        if (colorPrimary != -1)
        {
            toolbarColor = colorPrimary;

            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null)
                controls.setBackgroundColor(toolbarColor);
        }
        applyColors(textColor);
    }

    private int textColor = 0xDFFFFFFF;
    private int themeColor = 0xDFFFFFFF;
    private int toolbarColor;

    /**
     * Resolves the text color from the argument or, for -1, from the toolbar_theme attribute; with
     * no such theme the field keeps its previous value. themeColor starts equal to that color and
     * is replaced by the theme's tint when the theme resolves. Only the play, pause and stop icons
     * and the title and time labels are tinted, and each one missing from the layout is skipped.
     */
    private void applyColors(int textColor)
    {
        if (textColor == -1)
        {
            int themeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (themeId != 0)
            {
                this.textColor = ThemeUtils.getTextColor(ThemeUtils.getThemeStyle(this, themeId));
            }
        } else
            this.textColor = textColor;

        this.themeColor = this.textColor;
        int themeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (themeId != 0)
        {
            this.themeColor = ThemeUtils.getTintColor(ThemeUtils.getThemeStyle(this, themeId), this.textColor);
        }

        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null)
            play.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null)
            pause.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);

        TextView title = (TextView) findViewById(R.id.track_title);
        if (title != null)
            title.setTextColor(this.textColor);
        TextView position = (TextView) findViewById(R.id.time_current);
        if (position != null)
            position.setTextColor(this.textColor);
        ImageView stop = (ImageView) findViewById(R.id.stop);
        if (stop != null)
            stop.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
    }

    /**
     * Inflates the radio controls, wires the buttons and the list, restores saved state and then
     * chooses how to obtain the playlist. localBroadcast must exist before onStart registers
     * receivers, and recyclerView before refreshList or any receiver touches the adapter.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        localBroadcast = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio6136_activity_title);

        // setInflatedId(View.NO_ID) lets the inflated layout keep its own root id instead of
        // taking the stub's id; if inflation returns null, the stub is hidden.
        ViewStub musicControlStub = (ViewStub) findViewById(R.id.music_controls);
        if (musicControlStub != null)
        {
            musicControlStub.setLayoutResource(R.layout.radio_controls);
            musicControlStub.setInflatedId(View.NO_ID);
            View inflated = musicControlStub.inflate();
            if (inflated == null)
                musicControlStub.setVisibility(View.GONE);
        }

        // Each button is looked up once and reused. A button absent from the inflated controls
        // simply gets no listener.
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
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

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // recyclerView is used without a null check, so the layout must contain R.id.recycler.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Only the initial -1 is replaced, so a color set earlier on this instance is kept.
        if (accentColor == -1)
        {
            accentColor = AppColors.getDefaultColor(this);
        }

        boolean needsList = false;
        // Restores the fields that onSaveInstanceState wrote under the same keys. A pending track
        // info request sets needsList, which later makes the playlist load pass a maximum age of 0
        // instead of one day.
        if (savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadUrl = savedInstanceState.getString("LastBad7Html");
            gettingTrackInfo = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            needsList = gettingTrackInfo != null;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            // Restored status text goes straight to the title label so an error message reappears
            // after rotation.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
                setTrackTitle(statusText);
            showProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needsRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null)
        {
            // -1 means no track was requested. A value of 0 or more is played once the service
            // connects or the list refreshes, and is then reset to -1.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
        }

        // Cleared on each creation, so a first-track request never carries over from an earlier
        // instance.
        playFirstPending = false;

        // When the manager is idle, an expandable playlist is loaded through it and a fixed one is
        // built here from resource arrays. When a job is already running, its broadcast will
        // deliver the list, so only the flags and the refresh spinner are restored.
        if (!Radio6136_PlaylistManager.isLoadingOrExpanding(this))
        {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio6136_track_types,
                    R.array.Radio6136_track_files);

            if (playlistExpandable)
            {
                // The maximum age 60 × 60 × 24 × 1000 equals 86,400,000 ms, one day; with track
                // info showing or pending, 0 is passed instead. The answer arrives as
                // PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which starts expandPlaylist.
                needsRefresh = true;
                // Load the playlist, then expand it
                loadPlaylist(showingTrackInfo || needsList ? 0 : 60L * 60L * 24L * 1000L);
            } else
            {
                // Load the playlist in this activity
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // Uses the same path, source, repeat mode and id as expandPlaylist, so both routes
                // describe the playlist the same way.
                expander.path = "Radio6136/radio_playlist_172387_130378_6136";
                Playlist.PlaylistExpander tracks = expander.fromResources(this, R.array.Radio6136_track_files,
                        R.array.Radio6136_track_titles,
                        R.array.Radio6136_track_descriptions,
                        R.array.Radio6136_track_types);
                tracks.source = Playlist.PlaylistSource.AUTOMATIC;
                tracks.shuffleMode = getShuffleMode();
                tracks.repeatMode = Playlist.RepeatMode.OFF;
                // The class name serves as the playlist id; the download-and-play intent sends it
                // as PLAYLIST_ID.
                tracks.id = getClass().getName();
                playlist = tracks.build();
                refreshList();
            }
        } else
        {
            // playlistExpandable is recomputed only on a fresh start. After recreation it was
            // already restored from the bundle.
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio6136_track_types,
                        R.array.Radio6136_track_files);

                needsRefresh = playlistExpandable;
            }
            // Restores the spinner when an expansion started by an earlier instance is still
            // running.
            if (Radio6136_PlaylistManager.isExpanding(this))
                startRefreshAnimation();
        }

        // The hardware volume keys then adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdLoader.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display d = wm.getDefaultDisplay();
        // The display rotation is recorded once, at creation.
        if (d != null)
            rotation = d.getRotation();

        // -1 makes applyColors use the toolbar theme's text color until onToolbarSwatchReady
        // supplies one.
        applyColors(-1);
    }

    /**
     * Connection to the audio service, bound in onStart and in playTrack. On connect it shares the
     * playlist: a service with no or empty playlist gets this one, and a matching one replaces
     * this activity's instance. It then plays a pending auto-play index, or track 0 if a
     * first-track request is pending.
     */
    private ServiceConnection playerConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder)
        {
            // The service obtained here is null-checked before each use below, while serviceBound
            // is set either way.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();

            serviceBound = true;

            updatePlayback();

            if (audioService != null && isPlayingThisPlaylist())
            {
                AudioService.PlaybackState state = audioService.getState();
                if (state == AudioService.PlaybackState.Paused)
                    startBlinking();
            }

            if (playlist != null)
            {
                if (audioService != null)
                {
                    Playlist p = audioService.getPlaylist();
                    if (p == null || p.size() == 0)
                    {
                        // The service has no playlist, so give it ours
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;

                        audioService.setAutoPlay(false);
                    } else if (playlist.isSameAs(p))
                    {
                        playlist = p;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(p);
                    }

                    // autoPlayTrack wins over playFirstPending. Both are cleared once either
                    // plays, so refreshList won't start the track a second time.
                    if (autoPlayTrack >= 0)
                    {
                        playTrack(autoPlayTrack);
                        autoPlayTrack = -1;
                        playFirstPending = false;
                    } else if (playFirstPending)
                    {
                        playTrack(0);
                        playFirstPending = false;
                    }
                }
            }
        }

        // Clears only serviceBound; audioService keeps its reference until onDestroy.
        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            serviceBound = false;
        }
    };

    /**
     * On connect it selects the cache data file, requests a load of this activity's cache file and
     * starts a new CacheSyncTask pass, which onStop cancels.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder)
        {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheBound = true;
            audioCacheService.switchToFile("audio_cache.dat");
            audioCacheService.requestLoad("Radio6136_cache.dat");
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.radio = Radio6136.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            cacheBound = false;
            // Dropping pendingLoader along with the flag means a later reconnection starts without
            // it.
            pendingLoader = null;
        }
    };

    /**
     * Set in onServiceConnected and cleared in onDestroy. Nearly every use checks it for null,
     * since the binding may not have completed yet.
     */
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    private PendingLoader pendingLoader;
    private CacheSyncTask cacheSyncTask;
    private TextView trackTitle;
    private TextView timeCurrent;
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * True from a bindService call until onStop, so onStart won't bind a second time while a
     * connection is pending. onStop unbinds when either this or serviceBound is set.
     */
    private boolean serviceBinding = false;
    /**
     * The last text passed to setTrackTitle. It is saved across recreation and compared with the
     * no-track string to detect a leftover message.
     */
    private String statusText;

    /**
     * Each run toggles the time label between visible and invisible. The blinker starts on Paused
     * and stops on other states and in onStop, both of which force the label visible again.
     */
    private Blinker blinker = new Blinker(new Runnable()
    {
        @Override
        public final void run()
        {
            if (timeCurrent != null)
            {
                int visibility = blinkVisible ? View.VISIBLE : View.INVISIBLE;
                timeCurrent.setVisibility(visibility);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Shows the service position, using 0:00 when the position is -1, and reposts itself 1000 ms
     * later only while the service is playing, so the chain ends by itself when playback stops.
     * updatePlayback removes pending copies before posting, so normally only one chain runs.
     */
    private Runnable positionUpdater = new Runnable()
    {
        @Override
        public final void run()
        {
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    int pos = audioService.getPosition();
                    if (pos != -1)
                    {
                        seekBar.setProgress(pos);
                        setTimeText(TimeFormatter.format(pos));
                    } else
                    {
                        seekBar.setProgress(pos);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying())
                        seekBar.postDelayed(Radio6136.this.positionUpdater, 1000L);
                } else
                {
                    int pos = audioService.getPosition();
                    if (pos != -1)
                        setTimeText(TimeFormatter.format(pos));
                    else
                        setTimeText("0:00");
                    if (audioService.isPlaying())
                        timeCurrent.postDelayed(Radio6136.this.positionUpdater, 1000L);
                }
            }
        }
    };

    private boolean blinkVisible = false;
    private Toast toast = null;

    private boolean serviceBound = false;
    // Display rotation when the activity was created
    private int rotation = -1;

    /**
     * Volatile because it can be read off the main thread. isNewUrl compares against it, so a live
     * stream whose URL equals it skips the stream info fetch and shows empty Shoutcast info. It is
     * saved under the key LastBad7Html.
     */
    volatile String lastBadUrl;

    /**
     * True when the resource arrays describe a playlist that Radio6136_PlaylistManager must
     * expand. It controls the load-or-build choice in onCreate, saving in onStop and reloading in
     * onRestart.
     */
    private boolean playlistExpandable;
    /**
     * A request to play track 0 once both the service and the list are ready; playerConnection and
     * refreshList consume it.
     */
    private boolean playFirstPending;

    // Set when a configuration instance is retained, cleared by onPause()
    private boolean retainingInstance;

    /**
     * Registered in onStart for the ringtone-set and error broadcasts of SetRingtoneService, and
     * unregistered in onStop.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if (!"com.mivorio.dev130378.app172387.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
        }
    }

    /**
     * Handles results of the LOAD, EXPAND and SAVE requests sent to Radio6136_PlaylistManager.
     * LOADED and EXPANDED both take the manager's current playlist, reapply the stored repeat and
     * shuffle modes, hand it to the service and rebuild the list. Only LOADED saves it again and
     * restores the pause blink, and only EXPANDED stops the refresh spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.mivorio.dev130378.app172387.Radio6136.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Hand the loaded playlist to the service if it has none or already plays this one
                boolean resumePlaying = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

                // The repeat mode comes from preferences and defaults to OFF. The stored string
                // must name a RepeatMode constant, or valueOf throws.
                Playlist.RepeatMode prevRepeatMode = Playlist.RepeatMode.valueOf(getPrefs().getString("REPEAT_MODE", getRepeatModeDefault().name()));
                Playlist.ShuffleMode prevShuffleMode = getShuffleMode();
                Playlist newPlaylist = Radio6136_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null)
                {
                    playlist = newPlaylist;
                    playlist.repeatMode = prevRepeatMode;
                    playlist.shuffleMode = prevShuffleMode;

                    // applyPlaylistToService can set the service playlist already; the
                    // resumePlaying step below then sets the same playlist again, with the same
                    // player type.
                    applyPlaylistToService(playlist);

                    refreshList();
                    // savePlaylist makes this list the manager's current one and starts a SAVE, so
                    // the list with its reapplied modes is written out.
                    savePlaylist();

                    if (resumePlaying)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    updatePlayback();

                    if (audioService != null)
                    {
                        if (isPlayingThisPlaylist())
                        {
                            AudioService.PlaybackState state = audioService.getState();
                            if (state == AudioService.PlaybackState.Paused)
                                startBlinking();
                        }
                    }
                }
            } else if ("com.mivorio.dev130378.app172387.Radio6136.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // Could not load playlist, so we have to expand it
                expandPlaylist();
            } else if ("com.mivorio.dev130378.app172387.Radio6136.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Computed before playlist is replaced, so it compares the service's list with the
                // previous list of this activity.
                boolean resumePlaying = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

                Playlist.RepeatMode prevRepeatMode = Playlist.RepeatMode.valueOf(getPrefs().getString("REPEAT_MODE", getRepeatModeDefault().name()));
                Playlist.ShuffleMode prevShuffleMode = getShuffleMode();
                Playlist newPlaylist = Radio6136_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null)
                {
                    playlist = newPlaylist;
                    playlist.repeatMode = prevRepeatMode;
                    playlist.shuffleMode = prevShuffleMode;

                    applyPlaylistToService(playlist);

                    refreshList();

                    if (resumePlaying)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                // The spinner stops even when the manager returned no playlist.
                stopRefreshAnimation();
            } else if ("com.mivorio.dev130378.app172387.Radio6136.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {

            } else if ("com.mivorio.dev130378.app172387.Radio6136.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // The status string must name a PlaylistStatus constant. Only ERROR_EXPANDING
                // changes the screen, by stopping the spinner that expandPlaylist started.
                String sStatus = intent.getStringExtra("com.mivorio.dev130378.app172387.PlaylistManager.extra.STATUS");
                if (sStatus != null)
                {
                    PlaylistStatus status = PlaylistStatus.valueOf(sStatus);
                    switch (status)
                    {
                        case ERROR_LOADING:

                            break;

                        case ERROR_SAVING:

                            break;

                        case ERROR_EXPANDING:

                            stopRefreshAnimation();
                            break;
                    }
                }
            }
        }
    }

    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    private static boolean retainState = true;
    /**
     * Shared by every instance of this activity; isParentReachable delegates to it.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    private LocalBroadcastManager localBroadcast;

    /**
     * Reuses one Toast, so repeated toggles update the same toast. Null or empty messages, which
     * the options menu passes, show nothing.
     */
    private void showToast(String message)
    {
        if (message != null && message.length() > 0)
        {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Applies the mode to both the activity's and the service's playlist, which may be distinct
     * objects. It then stores the name under PLAYLIST_MODE, which getShuffleMode reads before
     * anything else.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message)
    {
        if (playlist != null)
            playlist.shuffleMode = mode;
        Playlist p = audioService != null ? audioService.getPlaylist() : null;
        if (p != null)
            p.shuffleMode = mode;

        SharedPreferences savedValues = getPrefs();
        if (savedValues != null)
        {
            SharedPreferences.Editor editor = savedValues.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        showToast(message);
    }

    /**
     * Stored under REPEAT_MODE, which the repeat indicator click and both playlist receivers read
     * back.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message)
    {
        if (audioService != null)
            audioService.setRepeatMode(mode);
        if (playlist != null)
            playlist.repeatMode = mode;

        SharedPreferences savedValues = getPrefs();
        if (savedValues != null)
        {
            SharedPreferences.Editor editor = savedValues.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        showToast(message);
    }

    /**
     * statusText changes even when the label can't be found, so the text still survives
     * recreation. The label is looked up lazily because playTrack and onStop clear the cached
     * reference.
     */
    private void setTrackTitle(String title)
    {
        statusText = title;
        if (trackTitle == null)
        {
            trackTitle = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitle != null)
        {
            trackTitle.setText(title);
        }
    }

    /**
     * The time label stays cached once found; the blinker, the updater and stopBlinking all reach
     * it through this field.
     */
    private void setTimeText(String text)
    {
        if (timeCurrent == null)
        {
            timeCurrent = (TextView) findViewById(R.id.time_current);
        }

        if (timeCurrent != null)
        {
            timeCurrent.setText(text);
        }
    }

    /**
     * Accepts only RingtoneManager's TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM. This class's
     * TYPE_ALARM_SOUND (3) is not RingtoneManager.TYPE_ALARM (4), and any unlisted value throws
     * IllegalArgumentException.
     */
    private String getTypeName(int type)
    {
        int res = -1;
        switch (type)
        {
            case RingtoneManager.TYPE_RINGTONE:
                res = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                res = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                res = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return getString(res);
    }

    /**
     * Checks run in order, and each failure shows a long toast and returns: external storage not
     * mounted, no playlist, an invalid index or null item, a live stream, or a ringtone requested
     * on a device without telephony. An item that passes all of them goes to SetRingtoneService
     * with the playlist folder and the RingtoneManager type.
     */
    private void setRingtone(int index, int type)
    {
        if (!"mounted".equals(Environment.getExternalStorageState()))
        {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getTypeName(type)), Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist == null)
        {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
        if (item == null)
        {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }

        if (item.type.isLiveStream())
        {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_live_stream, getTypeName(type)),
                    Toast.LENGTH_LONG)
                    .show();
            return;
        }

        // Only the phone ringtone needs telephony; notification and alarm sounds pass this check
        // on any device.
        if (!isCellularDevice() && type == RingtoneManager.TYPE_RINGTONE)
        {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG)
                    .show();
            return;
        }

        Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
        setRingtoneIntent.putExtra("com.mivorio.dev130378.app172387.SetRingtoneService.AUDIO_ITEM", item);
        setRingtoneIntent.putExtra("com.mivorio.dev130378.app172387.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        setRingtoneIntent.putExtra("com.mivorio.dev130378.app172387.SetRingtoneService.RINGTONE_TYPE", type);
        startService(setRingtoneIntent);
    }

    /**
     * Ringtone kinds chosen from the context menu. They double as permission request codes, and
     * setWithStoragePermission and onRequestPermissionsResult map them to RingtoneManager types.
     */
    private static final int TYPE_RINGTONE = 1;
    private static final int TYPE_NOTIFICATION_SOUND = 2;
    private static final int TYPE_ALARM_SOUND = 3;

    /**
     * Lowercases the activity type and appends _event, which gives radio_event.
     */
    private static String getAnalyticsEvent()
    {
        String eventName = "Radio".toLowerCase() + "_event";

        return eventName;
    }

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    @Override
    public final void onItemClick(int position)
    {
        // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
        if (position < 0)
            return;

        playTrack(position);

        getAnalyticsEvent();
        getActivityTitleForAnalytics();
    }

    /**
     * Moves the playlist index first and then needs an adapter item at that index. Without a bound
     * service nothing plays, although the index has already moved. With one, the service gets the
     * current playlist and a play intent carrying the index. The same intent is used to bind if
     * the service isn't bound yet; otherwise updatePlayback refreshes the controls.
     */
    private void playTrack(int index)
    {
        if (playlist != null)
            playlist.setCurrentIndex(index);

        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        AudioItem startingItem = adapter != null ? adapter.getItem(index) : null;
        if (startingItem != null)
        {
            if (audioService != null)
            {
                // Make sure the service has the most current playlist
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;

                audioService.setAutoPlay(false);

                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.mivorio.dev130378.app172387.extra.TRACK_INDEX", index);
                startService(intent);

                // Clearing the cached label makes updatePlayback fill the title from the service
                // text again.
                trackTitle = null;
                if (!serviceBound)
                {
                    serviceBinding = true;
                    bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                } else
                    updatePlayback();
            }
        }
    }

    /**
     * Creates the adapter on the first call and gives later calls' playlist to the existing one.
     * It then scrolls to the saved row, listIndex (0 by default), and may start auto play. Auto
     * play runs only when the service is stopped, or paused on another playlist, so a track
     * already playing from this list isn't restarted.
     */
    private void refreshList()
    {
        if (recyclerView == null)
            return;

        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter == null)
        {
            adapter = new AudioListAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_radio6136);
            recyclerView.setAdapter(adapter);
        } else
        {
            AudioListAdapter simpleAdapter = (AudioListAdapter) recyclerView.getAdapter();
            if (simpleAdapter != null)
            {
                simpleAdapter.setPlaylist(playlist);
            }
        }

        // listIndex lives in the activity's own preferences, separate from getPrefs, which holds
        // the play modes.
        SharedPreferences savedValues = getPreferences(MODE_PRIVATE);
        if (savedValues != null)
        {
            int pos = savedValues.getInt("listIndex", 0);
            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(pos);
            }
        }

        if (playlist != null && audioService != null)
        {
            if (autoPlayTrack >= 0)
            {
                // If we're playing the same playlist, or we're not playing at all, start playing the item at the specified position
                boolean isPlayingThisPlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isPlayingThisPlaylist))
                {
                    playTrack(autoPlayTrack);
                }
                // The request is consumed even when the service was busy and nothing played.
                autoPlayTrack = -1;
            } else if (playFirstPending)
            {
                // If we're playing the same playlist, or we're not playing at all, start playing the first item
                boolean isPlayingThisPlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isPlayingThisPlaylist))
                {
                    playTrack(0);
                }
            }
            // Cleared only when both the playlist and the service exist; otherwise a pending
            // first-track request waits for a later call.
            playFirstPending = false;
        }
    }

    /**
     * A named preferences file for the shuffle and repeat modes, separate from the per-activity
     * file that saveListState uses.
     */
    private SharedPreferences getPrefs()
    {
        return getSharedPreferences("com.mivorio.dev130378.app172387.AudioActivity", MODE_PRIVATE);
    }

    /**
     * A stored preference wins. Without one, the mode comes from the activity's playlist, then the
     * service, then SEQUENTIAL. A stored name that isn't a ShuffleMode constant makes valueOf
     * throw.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode mode = getPrefs().contains("PLAYLIST_MODE") ? Playlist.ShuffleMode.valueOf(getPrefs().getString("PLAYLIST_MODE", null)) : null;

        if (mode == null)
        {
            if (playlist != null)
                return playlist.shuffleMode;
            if (audioService != null)
                return audioService.getShuffleMode();
            mode = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return mode;
    }

    /**
     * Stores the first fully visible row, or 0 when no row is fully visible (-1), plus the
     * playlist's playback state and current index. Nothing is saved without a layout manager.
     */
    private void saveListState()
    {
        if (layoutManager != null)
        {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1)
                index = 0;
            SharedPreferences savedValues = getPreferences(MODE_PRIVATE);
            if (savedValues != null)
            {
                SharedPreferences.Editor editor = savedValues.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", index);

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

    private int autoPlayTrack = -1;

    /**
     * Request 50 comes from the write-settings dialog. The result code is ignored and
     * canWriteSettings alone decides: if allowed, the storage permission step continues with the
     * pending pair; if not, the pair is cleared. Every request still reaches the base class.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == 50)
        {
            // Returned from the system write settings screen
            if (canWriteSettings())
            {
                // Continue with the storage permission for the pending context menu action
                if (pendingRingtoneType != -1 && pendingRingtoneIndex != -1)
                {
                    setWithStoragePermission(pendingRingtoneType, pendingRingtoneIndex);
                }
            } else
            {
                pendingRingtoneType = -1;
                pendingRingtoneIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * True only when the service and playlist both exist and the service's playlist isSameAs this
     * one. Service broadcasts and prev or next clicks are routed by this check.
     */
    private boolean isPlayingThisPlaylist()
    {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Before API 23 (M) apps have no runtime settings check, so the permission counts as granted;
     * from M on, Settings.System.canWrite decides.
     */
    private boolean canWriteSettings()
    {
        boolean hasWriteSettings = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            hasWriteSettings = Settings.System.canWrite(this);

        return hasWriteSettings;
    }

    /**
     * A device reporting PHONE_TYPE_NONE has no telephony. A missing TelephonyManager counts as
     * cellular.
     */
    private boolean isCellularDevice()
    {
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * The menu item id carries the playlist position, and the group id picks the action. An id of
     * -1 or an unknown group goes to the base class. Every known group returns true, even when its
     * checks stop it early, and only download-and-play and play set logEvent.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        int index = item.getItemId();
        if (index != -1)
        {
            boolean logEvent = false;
            switch (item.getGroupId())
            {
                // Groups 1 to 3 pass through the write-settings screen first when the app can't
                // modify settings, then through the storage permission, and only then reach
                // setRingtone.
                case 1:
                    if (ringtoneAllowed)
                    {
                        if (canWriteSettings())
                        {
                            setWithStoragePermission(TYPE_RINGTONE, index);
                        } else
                        {
                            setWithWriteSettingsPermission(TYPE_RINGTONE, index);
                        }
                    }
                    break;

                case 2:
                    if (notificationAllowed)
                    {
                        if (canWriteSettings())
                        {
                            setWithStoragePermission(TYPE_NOTIFICATION_SOUND, index);
                        } else
                        {
                            setWithWriteSettingsPermission(TYPE_NOTIFICATION_SOUND, index);
                        }
                    }
                    break;

                case 3:
                    if (alarmAllowed)
                    {
                        if (canWriteSettings())
                        {
                            setWithStoragePermission(TYPE_ALARM_SOUND, index);
                        } else
                        {
                            setWithWriteSettingsPermission(TYPE_ALARM_SOUND, index);
                        }
                    }
                    break;

                // The share text comes from getNowPlayingText, and the app-name fallback applies
                // only if that text is empty. A missing item or playlist shows an error toast and
                // shares nothing.
                case 4:
                {
                    if (!shareAllowed)
                        break;

                    String nowPlayingText;
                    if (playlist != null)
                    {
                        AudioItem standardItem = playlist.getItem(index);
                        if (standardItem != null)
                        {
                            nowPlayingText = getNowPlayingText(standardItem);
                            if (nowPlayingText.length() == 0)
                                nowPlayingText = getString(R.string.listening_to, AppColors.getAppName(this, accentColor));
                        } else
                        {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            break;
                        }
                    } else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        break;
                    }
                    Intent shareItem = new Intent(Intent.ACTION_SEND);
                    shareItem.setType("text/plain");
                    shareItem.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                    startActivity(shareItem);
                    break;
                }

                // Records the item and shows progress dialog 3; onPrepareDialog starts the actual
                // fetch for it.
                case 6:
                    // Get track details and display
                    if (playlist != null)
                    {
                        AudioItem standardItem = playlist.getItem(index);
                        if (standardItem != null)
                        {
                            gettingTrackInfo = standardItem;
                            showDialog(3);
                        }
                    }
                    break;

                // Download and play when ready
                case 11:
                {
                    // Builds a play intent for AudioService with the index, player type, playlist
                    // id, manager prefix and title. It attaches a pending service intent that
                    // reloads Radio6136_playlist.json and wraps the result in a PendingIntent,
                    // which is handed to the cache service as the autoplay intent. Two
                    // RequestCodes.next() values give the two PendingIntents separate request
                    // codes.
                    if (playlist == null)
                        break;
                    AudioItem standardItem = playlist.getItem(index);
                    if (standardItem == null)
                        break;
                    // Only downloadable, non-live items are handled; for others the menu action
                    // does nothing but still counts as handled.
                    if (!standardItem.isDownloadable() || standardItem.type.isLiveStream())
                        break;

                    int requestCode = RequestCodes.next();
                    Playlist p = playlist;
                    String name = standardItem.title;
                    Intent intent = new Intent("com.mivorio.dev130378.app172387.audio.action.PLAY", null, this, AudioService.class);
                    intent.putExtra("com.mivorio.dev130378.app172387.extra.TRACK_INDEX", index);
                    intent.putExtra("com.mivorio.dev130378.app172387.extra.PLAYER_TYPE", 3);
                    if (p != null)
                        intent.putExtra("com.mivorio.dev130378.app172387.extra.PLAYLIST_ID", p.id);
                    intent.putExtra("com.mivorio.dev130378.app172387.extra.PLAYLIST_MANAGER_PREFIX", Radio6136_PlaylistManager.getActionPrefix());

                    if (name != null && !name.isEmpty())
                        intent.putExtra("com.mivorio.dev130378.app172387.extra.TITLE", name);

                    Intent loadPlaylist = Radio6136_PlaylistManager.newLoadIntent(this, "Radio6136_playlist.json");
                    intent.putExtra("com.mivorio.dev130378.app172387.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadPlaylist, 0));

                    PendingIntent launch = PendingIntent.getService(this, requestCode, intent, 0);
                    if (launch != null)
                    {
                        // A bound cache service takes the request directly. Otherwise the same
                        // request goes out as a DOWNLOAD intent with AUTOPLAY true and the launch
                        // PendingIntent.
                        if (audioCacheService != null)
                        {
                            audioCacheService.download(standardItem.uri, false, true, launch);
                        } else
                        {
                            // The cache service isn't bound, so start it with the download request
                            Intent downloadIntent = new Intent("com.mivorio.dev130378.app172387.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.mivorio.dev130378.app172387.extra.FROM_URI", standardItem.uri);
                            downloadIntent.putExtra("com.mivorio.dev130378.app172387.extra.AUTOPLAY", true);
                            downloadIntent.putExtra("com.mivorio.dev130378.app172387.extra.AUTOPLAY_INTENT", launch);
                            startService(downloadIntent);
                        }
                        logEvent = true;
                    } else
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    break;
                }

                // Queue download
                case 12:
                {
                    // Same checks as download-and-play, but no play intent, and AUTOPLAY is false
                    // when falling back to an intent.
                    if (playlist == null)
                        break;
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem == null)
                        break;

                    if (!audioItem.isDownloadable() || audioItem.type.isLiveStream())
                        break;

                    if (audioCacheService != null)
                    {
                        audioCacheService.downloadFile(audioItem.uri);
                    } else
                    {
                        // The cache service isn't bound, so start it with the download request
                        Intent downloadIntent = new Intent("com.mivorio.dev130378.app172387.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("com.mivorio.dev130378.app172387.extra.FROM_URI", audioItem.uri);
                        downloadIntent.putExtra("com.mivorio.dev130378.app172387.extra.AUTOPLAY", false);
                        startService(downloadIntent);
                    }
                    break;
                }

                // Dequeue download
                case 13:
                {
                    // Needs the bound cache service; unlike download and delete, there is no
                    // intent fallback here.
                    if (playlist == null || audioCacheService == null)
                        break;
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem == null)
                        break;

                    audioCacheService.cancelDownload(audioItem.uri);
                    break;
                }

                // Play
                case 14:
                // Groups 14 and 15 both play the chosen row through playTrack.
                case 15:
                    playTrack(index);
                    logEvent = true;
                    break;

                // Pause
                case 16:
                    // Acts only when the row is the current index of the playlist that the service
                    // is playing; any other row is ignored.
                    if (audioService != null && playlist != null)
                    {
                        boolean itemPlayingNow = playlist.isSameAs(audioService.getPlaylist())
                                && playlist.isCurrentIndex(index);
                        if (itemPlayingNow)
                        {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            Intent pause = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(pause);
                        }
                    }
                    break;

                // Stop
                case 17:
                    if (audioService != null && playlist != null)
                    {
                        boolean itemPlayingNow = playlist.isSameAs(audioService.getPlaylist())
                                && playlist.isCurrentIndex(index);
                        if (itemPlayingNow)
                        {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            Intent stop = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(stop);
                        }
                    }
                    break;

                // Reset the cached item, stopping it first if it is playing
                case 18:
                    // Progress is set back to 0 whenever the cache service is bound, and the
                    // playing item is stopped first. The list is redrawn only if something changed.
                    if (audioService != null && playlist != null)
                    {
                        boolean updated = false;
                        boolean itemPlayingNow = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
                        if (itemPlayingNow)
                        {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            // Uses stopPlayback on the service object rather than a stop intent,
                            // so the progress reset below follows the stop call.
                            audioService.stopPlayback();
                            if (audioCacheService != null)
                                audioCacheService.updateProgress(playlist.getUri(index), 0);
                            updated = true;
                        } else if (audioCacheService != null)
                        {
                            audioCacheService.updateProgress(playlist.getUri(index), 0);
                            updated = true;
                        }

                        if (updated)
                        {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null)
                            {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;

                // Delete download
                case 19:
                {
                    // Falls back to a DELETE intent to the cache service when it isn't bound.
                    if (playlist == null)
                        break;
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem == null)
                        break;

                    if (audioCacheService != null)
                    {
                        audioCacheService.deleteCachedFile(audioItem.uri);
                    } else
                    {
                        Intent deleteIntent = new Intent("com.mivorio.dev130378.app172387.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                        deleteIntent.putExtra("com.mivorio.dev130378.app172387.extra.FROM_URI", audioItem.uri);
                        startService(deleteIntent);
                    }
                    break;
                }

                default:
                    return super.onContextItemSelected(item);
            }
            if (logEvent)
            {
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
            }
            return true;
        }

        return super.onContextItemSelected(item);

    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int pos)
    {
        // Nothing is added for an invalid position. Entries go into groups 6, 1, 2, 3 and 4 with
        // the row position as the item id, which onContextItemSelected reads back. The ringtone
        // entry also needs a device with telephony.
        if (playlist != null && playlist.isValidIndex(pos))
        {
            AudioItem item = playlist.getItem(pos);
            if (item != null)
            {
                menu.setHeaderTitle(item.title);
                menu.add(6, pos, 0, R.string.audio_context_menu_track_info);
            } else
                menu.setHeaderTitle(R.string.audio_context_menu_title);

            if (ringtoneAllowed && isCellularDevice())
                menu.add(1, pos, 0, R.string.audio_context_menu_ringtone);

            if (notificationAllowed)
                menu.add(2, pos, 0, R.string.audio_context_menu_notification_sound);

            if (alarmAllowed)
                menu.add(3, pos, 0, R.string.audio_context_menu_alarm_sound);

            if (shareAllowed)
                menu.add(4, pos, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Play gives the playlist to the service and starts its current index, or 0 when there is no
     * playlist. Prev and next move the service when it plays this playlist; otherwise they move
     * only the local playlist and redraw the list. Views without a service bound do nothing.
     */
    @Override
    public void onClick(View view)
    {
        if (view == null)
            return;

        int id = view.getId();

        if (id == R.id.play)
        {
            if (audioService != null)
            {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;

                Intent start = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                start.putExtra("com.mivorio.dev130378.app172387.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                start.putExtra("com.mivorio.dev130378.app172387.extra.PLAYER_TYPE", 3);
                startService(start);
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause)
        {
            if (audioService != null)
            {
                Intent pause = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(pause);
            }
        } else if (id == R.id.stop)
        {
            if (audioService != null)
            {
                Intent stop = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(stop);
            }
        } else if (id == R.id.prev)
        {
            if (!isPlayingThisPlaylist())
            {
                if (playlist != null)
                {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            } else
            {
                Intent prev = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(prev);
            }
        } else if (id == R.id.next)
        {
            if (!isPlayingThisPlaylist())
            {
                if (playlist != null)
                {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            } else
            {
                Intent next = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(next);
            }
        } else if (id == R.id.indicator_shuffle)
        {
            // Any mode other than SEQUENTIAL counts as on, so the click switches it to SEQUENTIAL.
            Playlist.ShuffleMode mode = getShuffleMode();
            if (mode == Playlist.ShuffleMode.SEQUENTIAL)
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            else
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        } else if (id == R.id.indicator_repeat)
        {
            // Repeat cycles OFF → ONE_TRACK → ALL_TRACKS → OFF, starting from the stored
            // preference rather than the playlist's field.
            Playlist.RepeatMode mode = Playlist.RepeatMode.valueOf(getPrefs().getString("REPEAT_MODE", getRepeatModeDefault().name()));
            switch (mode)
            {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
            }
        }
    }

    @Override
    protected void onPause()
    {
        super.onPause();

        // Saving the position on every pause lets refreshList scroll back to it later.
        saveListState();
        retainingInstance = false;
    }

    /**
     * Dialog 2 fills the track info view from the trackInfo fields, hiding the heading, divider
     * and text of each empty field. Dialog 3 starts fetching for gettingTrackInfo: StreamInfoTask
     * for live streams whose URL differs from lastBadUrl, AudioMetadataTask for assets and
     * RemoteTrackInfoTask for other items.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dlg)
    {
        super.onPrepareDialog(id, dlg);

        switch (id)
        {
            case 2:
                // Skips filling when the dialog isn't meant to show or onCreateDialog hasn't built
                // its view.
                if (showingTrackInfo && trackInfoView != null)
                {
                    TextView tv;
                    View heading;
                    View line;
                    TextView text;

                    tv = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (tv != null)
                        tv.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ?
                                trackInfoTitle : getString(R.string.track_has_no_title));

                    heading = trackInfoView.findViewById(R.id.artist_heading);
                    line = trackInfoView.findViewById(R.id.artist_line);
                    text = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                    {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (text != null)
                        {
                            text.setText(trackInfoArtist);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else
                    {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (text != null)
                            text.setVisibility(View.GONE);
                    }

                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    text = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                    {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (text != null)
                        {
                            text.setText(trackInfoAlbum);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else
                    {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (text != null)
                            text.setVisibility(View.GONE);
                    }

                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    text = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0)
                    {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (text != null)
                        {
                            text.setText(trackInfoYear);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else
                    {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (text != null)
                            text.setVisibility(View.GONE);
                    }

                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                    {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (text != null)
                        {
                            text.setText(trackInfoShoutcast);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else
                    {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (text != null)
                            text.setVisibility(View.GONE);
                    }

                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    text = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                    {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (text != null)
                        {
                            text.setText(trackInfoDescription);
                            text.setVisibility(View.VISIBLE);

                            // The scroll is posted so it runs after layout, when the restored
                            // trackInfoScrollY offset can be reached.
                            final ScrollView scroll = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scroll != null)
                            {
                                scroll.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        scroll.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else
                    {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (text != null)
                            text.setVisibility(View.GONE);
                    }
                }
                break;

            case 3:
                if (gettingTrackInfo != null)
                {
                    if (gettingTrackInfo.type.isLiveStream())
                    {
                        if (isNewUrl(gettingTrackInfo.uri))
                        {
                            AudioItem item = gettingTrackInfo;
                            gettingTrackInfo = item;

                            TrackLoadListener listener = new TrackLoadListener(this, item);
                            StreamInfoTask task = new StreamInfoTask(listener);
                            trackInfoTask = task;
                            task.execute(item.uri);
                        } else
                        {
                            // A live stream whose URL matches lastBadUrl skips the network and
                            // shows empty Shoutcast info at once.
                            AudioItem item = gettingTrackInfo;
                            showTrackInfo(item, ShoutcastInfo.empty());
                        }
                    } else
                    {
                        AudioItem item = gettingTrackInfo;
                        gettingTrackInfo = item;

                        TrackInfoListener listener = new TrackInfoListener(this, item);
                        boolean local = item.isAsset();
                        if (local)
                        {
                            AudioMetadataTask task = new AudioMetadataTask(listener);
                            trackInfoTask = task;
                            try
                            {
                                String path = item.uri;
                                String folderPath = playlist != null ? playlist.folder : null;
                                // Asset paths are prefixed with the playlist folder when one is
                                // set; for example, folder radio and uri a.mp3 open radio/a.mp3.
                                if (folderPath != null && !"".equals(folderPath))
                                    path = folderPath + "/" + path;
                                AssetFileDescriptor fd = getAssets().openFd(path);
                                task.execute(fd);
                            } catch (IOException ioe)
                            {
                                // An unopenable asset clears the task and the request and posts
                                // PendingTrackRunnable with the item, instead of leaving the
                                // progress dialog waiting.
                                ioe.printStackTrace();
                                trackInfoTask = null;
                                gettingTrackInfo = null;
                                if (handler != null)
                                    handler.post(new PendingTrackRunnable(this, item));
                            }
                        } else
                        {
                            RemoteTrackInfoTask task = new RemoteTrackInfoTask(listener);
                            trackInfoTask = task;
                            task.execute(item.uri);
                        }
                    }
                } else
                {
                    // Without a pending item, the dialog posts TrackInfoErrorRunnable.
                    if (handler != null)
                        handler.post(new TrackInfoErrorRunnable(this));
                }
                break;
        }
    }

    /**
     * Called with the fetched info. It clears the task and request at once, then on the handler
     * removes the progress dialog, fills the info fields and shows dialog 2. Artist, album and
     * year are always blank here, and the Shoutcast block is built only for non-empty info.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo trackInfo)
    {
        trackInfoTask = null;
        gettingTrackInfo = null;

        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    removeDialog(3);

                    String sCustomMetadata = "";
                    if (trackInfo != null && trackInfo != ShoutcastInfo.empty())
                    {
                        String line = System.getProperty("line.separator");
                        // Example: item title Radio X with song Y gives Radio X, two line
                        // separators, then Y; an empty song title leaves only Radio X.
                        if (trackInfo.getSongTitle().length() > 0)
                            trackInfoTitle = item.title + line + line + trackInfo.getSongTitle();
                        else
                            trackInfoTitle = item.title;
                        // An online value of 0 selects the offline text; any other value selects
                        // online.
                        String status = getString((trackInfo.online == 0) ?
                                R.string.metadata_status_offline : R.string.metadata_status_online);
                        sCustomMetadata = status + line;
                        String sCurrentListeners = getString(R.string.metadata_current_listeners,
                                trackInfo.currentListeners, trackInfo.uniqueListeners);
                        sCustomMetadata += sCurrentListeners + line;
                        String sPeakListeners = getString(R.string.metadata_peak_listeners,
                                trackInfo.peakListeners);

                        sCustomMetadata += sPeakListeners + line;
                        String sMaxListeners = getString(R.string.metadata_max_listeners,
                                trackInfo.maxListeners);
                        sCustomMetadata += sMaxListeners + line;
                        String sBitrate = getString(R.string.metadata_bitrate,
                                trackInfo.bitrate);
                        sCustomMetadata += sBitrate;
                    } else
                    {
                        trackInfoTitle = item.title;
                    }

                    trackInfoShoutcast = sCustomMetadata;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;

                    // Resets the scroll so a new info dialog opens at the top.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                }
            });
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        return super.onPrepareOptionsMenu(menu);

    }

    /**
     * Share is pinned to the toolbar with an icon when shareInMenu is set, and removed otherwise.
     * The refresh item is kept only when needsRefresh is set, and its reference lets
     * startRefreshAnimation swap in a progress view. A spinner requested before the menu existed
     * starts now.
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
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else
        {
            menu.removeItem(R.id.share);
        }

        if (needsRefresh)
        {
            refreshItem = menu.findItem(R.id.refresh);

            if (showProgress)
            {
                startRefreshAnimation();
            }
        } else
        {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * The shuffle items never set handled, so they also reach the base class. The repeat items
     * count as handled only when a playlist exists.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;

        switch (item.getItemId())
        {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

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

            case R.id.stop:
                if (audioService != null)
                {
                    Intent stop = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stop);
                }
                handled = true;
                break;

            // Prefers the service's live text while it is active, appending the URI when the
            // current item is remote. Without an active service it uses the playlist's current
            // item, and finally the app name.
            case R.id.share:
            {
                String nowPlayingText = "";
                if (audioService != null && audioService.isActive())
                {
                    String currentPlaying = audioService.getNowPlayingText();
                    if (currentPlaying != null && currentPlaying.length() > 0 &&
                            !currentPlaying.equals(getString(R.string.no_track)))
                    {
                        nowPlayingText = getString(R.string.listening_to, currentPlaying);
                    }
                    AudioItem playing = audioService.getCurrentItem();
                    if (playing != null && playing.isRemote())
                    {
                        if (nowPlayingText.length() > 0)
                            nowPlayingText += " ";
                        nowPlayingText += playing.uri;
                    }
                } else if (playlist != null)
                {
                    if (playlist.getCurrentIndex() != -1)
                    {
                        AudioItem standardItem = playlist.getCurrentItem();
                        nowPlayingText = getNowPlayingText(standardItem);
                    }
                }
                if (nowPlayingText.length() == 0)
                    nowPlayingText = getString(R.string.listening_to, AppColors.getAppName(this, accentColor));

                Intent shareItem = new Intent(Intent.ACTION_SEND);
                shareItem.setType("text/plain");
                shareItem.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                startActivity(shareItem);
                handled = true;
                break;
            }

            case R.id.refresh:
                // The scroll position is saved before expanding so refreshList can restore it when
                // the expanded list arrives.
                saveListState();

                expandPlaylist();

                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                handled = true;
                break;
        }
        if (!handled)
        {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    /**
     * Sets a playlist built with this activity's path, source, modes and id as the manager's
     * current one. It then sends EXPAND with the four resource array ids and asks for a save to
     * Radio6136_playlist.json afterwards. The answer arrives as PLAYLIST_EXPANDED or ERROR, either
     * of which stops the spinner started here.
     */
    private void expandPlaylist()
    {
        Intent expandList = new Intent("com.mivorio.dev130378.app172387.Radio6136.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Radio6136_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio6136/radio_playlist_172387_130378_6136";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.id = getClass().getName();

        Radio6136_PlaylistManager.setCurrentPlaylist(expander.build());
        expandList.putExtra("com.mivorio.dev130378.app172387.PlaylistManager.extra.FILES_RES_ID", R.array.Radio6136_track_files);
        expandList.putExtra("com.mivorio.dev130378.app172387.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio6136_track_titles);
        expandList.putExtra("com.mivorio.dev130378.app172387.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio6136_track_descriptions);
        expandList.putExtra("com.mivorio.dev130378.app172387.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio6136_track_types);
        expandList.putExtra("com.mivorio.dev130378.app172387.PlaylistManager.extra.FILENAME", "Radio6136_playlist.json");
        expandList.putExtra("com.mivorio.dev130378.app172387.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandList);

        startRefreshAnimation();
    }

    /**
     * The manager works on its current playlist, so setCurrentPlaylist must run before
     * startService.
     */
    private void savePlaylist()
    {
        Intent saveList = new Intent("com.mivorio.dev130378.app172387.Radio6136.PlaylistManager.action.SAVE",
                null, this, Radio6136_PlaylistManager.class);
        saveList.putExtra("com.mivorio.dev130378.app172387.PlaylistManager.extra.FILENAME", "Radio6136_playlist.json");
        Radio6136_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveList);
    }

    /**
     * The maximum age travels in milliseconds; callers pass one day (86,400,000) or 0.
     */
    private void loadPlaylist(long maxAge)
    {
        Intent loadList = new Intent("com.mivorio.dev130378.app172387.Radio6136.PlaylistManager.action.LOAD",
                null, this, Radio6136_PlaylistManager.class);
        loadList.putExtra("com.mivorio.dev130378.app172387.PlaylistManager.extra.FILENAME", "Radio6136_playlist.json");
        loadList.putExtra("com.mivorio.dev130378.app172387.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(loadList);
    }

    private MenuItem refreshItem;
    private boolean showProgress;
    private boolean needsRefresh;

    /**
     * Before the menu item exists, only showProgress is set, so onCreateOptionsMenu starts the
     * spinner later. Once it exists, the progress view is shown and showProgress is cleared.
     */
    private void startRefreshAnimation()
    {
        boolean needsStart = true;
        if (refreshItem != null)
        {
            needsStart = false;
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
        }

        showProgress = needsStart;
    }

    /**
     * Both the menu view and the deferred flag are cleared, so a later menu creation won't restart
     * the spinner.
     */
    private void stopRefreshAnimation()
    {
        if (refreshItem != null)
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, null);

        showProgress = false;
    }

    /**
     * A null URL is never new, and neither is one equal to lastBadUrl.
     */
    private boolean isNewUrl(String url)
    {
        return url != null && !url.equals(lastBadUrl);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();

        AdLoader.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);

    }

    /**
     * Content of dialog 2. showTrackInfo fills these fields and onSaveInstanceState keeps them, so
     * the dialog can be rebuilt after recreation.
     */
    boolean showingTrackInfo;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;

    private View trackInfoView;

    /**
     * The scroll offset is read from the live dialog view only while the dialog shows; otherwise
     * no offset is saved, and it restores as 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        if (gettingTrackInfo != null)
            outState.putParcelable("GettingTrackInfo", gettingTrackInfo);
        outState.putString("LastBad7Html", lastBadUrl);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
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
        outState.putBoolean("StartProgressWhenActionReady", showProgress);
        outState.putBoolean("NeedRefreshAction", needsRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Marks that a non-configuration instance is being retained; onPause clears the flag again.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The item whose info is being fetched. It is parcelled across recreation and cleared when the
     * fetch ends or is cancelled.
     */
    AudioItem gettingTrackInfo;
    /**
     * Replaced from PodcastPreferences in every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    TrackInfoTask trackInfoTask;

    private static final Playlist.RepeatMode getRepeatModeDefault()
    {
        return Playlist.RepeatMode.OFF;
    }

    /**
     * Does nothing unless the service plays this playlist. When the service is active, it fills an
     * empty title cache, shows the position and restarts the one-second updater while playing;
     * otherwise it shows 0:00. Play and pause visibility follow isPlaying.
     */
    private void updatePlayback()
    {
        if (audioService != null)
        {
            if (isPlayingThisPlaylist())
            {
                if (audioService.isActive())
                {
                    if (trackTitle == null)
                        setTrackTitle(audioService.getNowPlayingText());

                    int pos = audioService.getPosition();
                    String timeString = pos != -1 ? TimeFormatter.format(pos) : "0:00";
                    setTimeText(timeString);
                    if (audioService.isPlaying() && timeCurrent != null)
                    {
                        // Removing before posting keeps a single updater chain when onStart, a
                        // connection and a state change all call in.
                        timeCurrent.removeCallbacks(positionUpdater);
                        timeCurrent.postDelayed(positionUpdater, 1000L);
                    }
                } else
                    setTimeText("0:00");
                updatePlayControls(audioService.isPlaying());
            }
        }
    }

    private void updatePlayControls(boolean playing)
    {
        // Pause shows only when playing is true and the service plays this playlist; otherwise
        // play shows, so exactly one of the two is visible.
        boolean isShouldBePlaying = playing && isPlayingThisPlaylist();
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
        {
            if (isShouldBePlaying)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
        {
            if (isShouldBePlaying)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * Hands a playlist to the service. When the service's playlist differs from the activity's but
     * isSameAs newPlaylist, the current index is carried over. It keeps the service's index if that still
     * points at the playing item; otherwise it looks up the playing item in newPlaylist, first by item and
     * then by URI. A service playlist that is a different list is left in place and nothing is
     * set. The playback state is copied whenever the service had a playlist.
     */
    private void applyPlaylistToService(Playlist newPlaylist)
    {
        if (audioService != null && newPlaylist != null)
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null)
            {
                Playlist.ensureInitialized();
                if (!servicePlaylist.matches(playlist))
                {
                    if (!servicePlaylist.isSameAs(newPlaylist))
                        return;

                    int current = servicePlaylist.getCurrentIndex();
                    // Example: the service index 3 no longer holds the playing item, which sits at
                    // 5 in newPlaylist, so current becomes 5. If neither lookup by item nor lookup
                    // by URI finds it, current is -1.
                    if (current == -1 || !AudioItem.areSame(servicePlaylist.getItem(current), audioService.getCurrentItem()))
                    {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null)
                        {
                            current = newPlaylist.indexOf(currentItem);
                            if (current == -1)
                            {
                                // Try by URI
                                current = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else
                        {
                            current = -1;
                        }
                    }

                    // Only a valid index is applied; -1 leaves newPlaylist's own index as it was.
                    if (newPlaylist.isValidIndex(current))
                        newPlaylist.setCurrentIndex(current);
                }

                newPlaylist.playbackState = audioService.getState();
            }

            // Reached both when the service had no playlist and when its playlist matched; only
            // the different-list case above returns early.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * A null or empty name counts as missing; otherwise the cache service maps the name to a path,
     * which is checked on disk.
     */
    private boolean cachedFileExists(AudioCacheService service, String path)
    {
        return service != null && path != null && path.length() > 0
                && new File(service.getCachedPath(path)).exists();
    }

    /**
     * Forces the label visible, since the blinker may have stopped while the label was invisible;
     * nothing happens before the label has been found.
     */
    private void stopBlinking()
    {
        if (blinker != null && timeCurrent != null)
        {
            blinker.stop();
            timeCurrent.setVisibility(View.VISIBLE);
        }
    }

    private void startBlinking()
    {
        if (blinker != null)
            blinker.start();
    }

    /**
     * The seek bar is looked up lazily because onStop clears it.
     */
    private void resetPosition()
    {
        if (seekBar == null)
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null)
            seekBar.setProgress(0);
        setTimeText("0:00");
    }

    /**
     * Dialog 2 keeps its inflated view in trackInfoView for onPrepareDialog and
     * onSaveInstanceState, and OK or cancel clears showingTrackInfo so it isn't shown again after
     * rotation. Cancelling dialog 3 stops a running task and removes the dialog, so the next
     * showDialog(3) builds a fresh one.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        switch (id)
        {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                showingTrackInfo = false;
                            }
                        }).create();

            case 3:
            {
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialogInterface)
                    {
                        if (trackInfoTask != null)
                        {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            gettingTrackInfo = null;
                            removeDialog(3);
                        }
                    }
                });
                return dialog;
            }

            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * Codes 1 to 3 are the type constants that setWithStoragePermission used as request codes. A
     * grant calls setRingtone with the pending index and the matching RingtoneManager type. The
     * pending pair is cleared for every code, including codes passed on to the base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
            case TYPE_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setRingtone(pendingRingtoneIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case TYPE_NOTIFICATION_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setRingtone(pendingRingtoneIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case TYPE_ALARM_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setRingtone(pendingRingtoneIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRingtoneType = -1;
        pendingRingtoneIndex = -1;
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();

        // Only for an expandable playlist: an EXPANDED status starts a new expansion, and SAVED
        // reloads with a one-day maximum age; any other status does nothing.
        if (playlistExpandable)
        {
            AdLoader.reset();
            PlaylistStatus status = Radio6136_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED)
                loadPlaylist(60L * 60L * 24L * 1000L);
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    /**
     * Binds the audio service with a START intent unless it is bound or binding, then binds the
     * cache service and registers each of the three local receivers once before refreshing the
     * controls. cacheBound is set as soon as bindService is called, so onStop unbinds even before
     * the connection arrives.
     */
    @Override
    protected void onStart()
    {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBinding)
        {
            serviceBinding = true;
            Intent intent = new Intent("com.mivorio.dev130378.app172387.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.mivorio.dev130378.app172387.extra.PLAYER_TYPE", 3);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound)
        {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
            cacheBound = true;
        }

        if (audioServiceReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev130378.app172387.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev130378.app172387.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev130378.app172387.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev130378.app172387.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev130378.app172387.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                localBroadcast.registerReceiver(audioServiceReceiver, filter);
        }

        if (ringtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev130378.app172387.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev130378.app172387.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                localBroadcast.registerReceiver(ringtoneReceiver, filter);
        }

        if (playlistReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev130378.app172387.Radio6136.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev130378.app172387.Radio6136.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev130378.app172387.Radio6136.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev130378.app172387.Radio6136.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev130378.app172387.Radio6136.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
                localBroadcast.registerReceiver(playlistReceiver, filter);
        }

        updatePlayback();
    }

    /**
     * Undoes onStart. It saves an expandable playlist unless the manager is busy, cancels cache
     * sync, unbinds both services and unregisters the receivers. It then stops the updater and the
     * blinker, and drops the cached views so they are looked up again.
     */
    @Override
    protected void onStop()
    {
        super.onStop();

        if (playlistExpandable && !Radio6136_PlaylistManager.isSavingOrExpanding(this))
            savePlaylist();

        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound || serviceBinding)
        {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheBound)
        {
            unbindService(cacheConnection);
            cacheBound = false;
            audioCacheService = null;
        }

        if (audioServiceReceiver != null)
        {
            localBroadcast.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null)
        {
            localBroadcast.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null)
        {
            localBroadcast.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        if (timeCurrent != null)
            timeCurrent.removeCallbacks(positionUpdater);
        if (blinker != null)
        {
            blinker.stop();
            if (timeCurrent != null)
                timeCurrent.setVisibility(View.VISIBLE);
        }

        trackTitle = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    @Override
    protected void onDestroy()
    {
        // Cancelling with interrupt stops a track info fetch, so it won't call back into this
        // destroyed activity.
        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        gettingTrackInfo = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    /**
     * Switches, all true here, that control which context menu entries appear and whether their
     * handlers act; shareInMenu controls the toolbar share action.
     */
    private boolean ringtoneAllowed = true;
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    private boolean shareAllowed = true;
    private boolean shareInMenu = true;
    /**
     * Created with the activity on the main thread, so runnables posted from track info callbacks
     * update the screen there.
     */
    private final Handler handler = new Handler();
}
