/*
 * Shows a radio playlist in a RecyclerView and drives playback through a bound AudioService, plus
 * a bound AudioCacheService that tracks cached copies of tracks. The playlist is either built
 * directly from resource arrays or loaded and expanded by the Radio32381_PlaylistManager service,
 * whose results come back as local broadcasts to PlaylistManagerReceiver. AudioServiceReceiver
 * turns playback broadcasts into updates of the seek bar, elapsed time, track title and play/pause
 * buttons. onStart binds both services and registers the receivers, and onStop undoes both, so
 * every UI update from the services happens between those two calls. Per-track context menu
 * actions cover track info dialogs, caching, sharing and setting a track as ringtone, notification
 * or alarm sound, and shuffle and repeat modes are kept in shared preferences.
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
 * The activity is its own click, item-click and context-menu listener; refreshPlaylistView passes
 * it to AudioListAdapter for all three roles.
 */
public class Radio32381 extends MivorioActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {
    // Receives intents from the audio service.
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Each action is compared with equals against a fixed string, so a null action matches
            // no branch.
            String action = intent.getAction();

            // Broadcasts are dropped unless the service holds this activity's playlist, so
            // playback started from another playlist never touches these controls.
            if (!isPlaylistPlaying())
                return;

            if ("com.mivorio.dev130378.app172387.broadcast.STATE_CHANGED".equals(action)) {
                // The extra must name a PlaybackState constant: Enum.valueOf throws for a null or
                // unknown name.
                String stateName = intent.getStringExtra("com.mivorio.dev130378.app172387.extra.STATE");

                switch (AudioService.PlaybackState.valueOf(stateName)) {
                    default:
                        break;
                    // The blinker can leave the time view invisible mid-cycle, so each non-paused
                    // state stops it and forces the view visible again.
                    case Playing:
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        if (blinker != null && timeCurrentView != null) {
                            blinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        break;
                    case Stopped:
                        // The seek bar reference is dropped in onStop, so it is looked up again
                        // before being reset to zero.
                        if (seekBar == null)
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setTimeCurrentText("0:00");
                        updatePlayPauseButtons(false);
                        if (blinker != null && timeCurrentView != null) {
                            blinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        // The title is blanked unless it already shows the no_track placeholder,
                        // which is left in place.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");
                        break;
                    case Preparing:
                        // While preparing, the title comes from the service's current now-playing
                        // text rather than waiting for a text broadcast.
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());
                        updatePlayPauseButtons(true);
                        if (blinker != null && timeCurrentView != null) {
                            blinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setTimeCurrentText("0:00");
                        break;
                    case Paused:
                        // A paused track shows the play button and a blinking elapsed time.
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                }
                // Every state change redraws all rows so per-row play indicators follow the
                // service; recyclerView is set in onCreate and assumed non-null here.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else if ("com.mivorio.dev130378.app172387.broadcast.POSITION_CHANGED".equals(action)) {
                int seekpos;

                if (seekBar != null) {
                    // The position extra defaults to 0; the seek bar moves only when it is known,
                    // but the time text is updated in both branches.
                    seekpos = intent.getIntExtra("com.mivorio.dev130378.app172387.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekpos);
                    setTimeCurrentText(TimeFormatter.format(seekpos));
                }
                else {
                    seekpos = intent.getIntExtra("com.mivorio.dev130378.app172387.extra.SEEK_POSITION", 0);
                    setTimeCurrentText(TimeFormatter.format(seekpos));
                }
            }
            else if ("com.mivorio.dev130378.app172387.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("com.mivorio.dev130378.app172387.extra.NOW_PLAYING_TEXT");
                // A null or empty text becomes the no_track string. With the service stopped, a
                // non-placeholder title is blanked instead of showing the new text.
                if (nowPlaying == null || nowPlaying.length() == 0)
                    nowPlaying = getString(R.string.no_track);
                else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                    if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                        nowPlaying = "";
                }
                setTrackTitle(nowPlaying);
            }
            else if ("com.mivorio.dev130378.app172387.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if ("com.mivorio.dev130378.app172387.broadcast.ERROR".equals(action)) {
                // A null error message leaves the current title unchanged.
                String message = intent.getStringExtra("com.mivorio.dev130378.app172387.extra.ERROR_MESSAGE");
                if (message != null)
                    setTrackTitle(message);
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev130378.app172387.Radio32381.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist field is replaced, so it compares the service's
                // playlist with the old one: true when the service has none or holds this same
                // playlist.
                boolean startPlaying = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

                // Every loaded or expanded playlist gets the saved repeat mode (OFF if none).
                // Shuffle comes from getPlaylistMode.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(getAppPreferences().getString(PREF_REPEAT_MODE, "OFF"));
                // Shuffle from getPlaylistMode uses the saved preference first, so a reloaded
                // playlist keeps the user's last choice.
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                // The manager hands the result over through its static current-playlist slot,
                // which savePlaylist and expandPlaylist also fill.
                Playlist newPlaylist = Radio32381_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // The service is synced before the adapter is refreshed, so a current-track
                    // index carried over in syncServicePlaylist is visible in the redraw; the
                    // playlist is then saved back through the manager.
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    savePlaylist();
                    if (startPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    refreshPlaybackUi();
                    // A service left paused on this playlist gets its blinking time restored after
                    // the reload.
                    if (audioService != null && isPlaylistPlaying())
                        if (audioService.getState() == AudioService.PlaybackState.Paused)
                            if (blinker != null) {
                                blinker.start();
                            }
                }
            }
            else if ("com.mivorio.dev130378.app172387.Radio32381.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A failed load falls back to rebuilding the playlist from the resource arrays.
                expandPlaylist();
            }
            else if ("com.mivorio.dev130378.app172387.Radio32381.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Handled like PLAYLIST_LOADED, but without a save (expandPlaylist asks the
                // manager to save after expanding) and without refreshing the playback controls.
                boolean startPlaying = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(getAppPreferences().getString(PREF_REPEAT_MODE, "OFF"));
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                Playlist newPlaylist = Radio32381_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    if (startPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // The spinner is cleared even when no playlist came back.
                hideRefreshItem();
            }
            else if ("com.mivorio.dev130378.app172387.Radio32381.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.mivorio.dev130378.app172387.Radio32381.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra must name a PlaylistStatus constant; only ERROR_EXPANDING
                // changes the UI, by clearing the refresh spinner.
                String status = intent.getStringExtra("com.mivorio.dev130378.app172387.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus ps = PlaylistStatus.valueOf(status);
                    switch (ps) {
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

    private static boolean enabled = true;
    /**
     * Shared by all instances; isParentReachable passes it this activity.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    /**
     * Shuffle and repeat modes are stored by enum name in the file from getAppPreferences, while
     * PREF_CURRENT_LIST_INDEX goes to this activity's own getPreferences file.
     */
    private final static String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";
    private final static String PREF_REPEAT_MODE = "REPEAT_MODE";
    private final static String PREF_CURRENT_LIST_INDEX = "listIndex";

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * serviceBound is set once the audio service connects; serviceBinding marks a bindService call
     * that has not yet connected.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * -1 means not yet resolved; onCreate fills in the app's default colour.
     */
    int accentColor = -1;
    private int toolbarColor;
    /**
     * -1 in both means no pending sound request; otherwise they hold the context menu group (1
     * ringtone, 2 notification, 3 alarm) and playlist index across permission dialogs and the
     * system write-settings screen.
     */
    private int pendingRequestCode = -1;
    private int pendingItemIndex = -1;
    private AudioService audioService;
    /**
     * Replaced in onStart with the value from PodcastPreferences.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    private Playlist playlist;
    private PendingLoader loader;
    private AudioCacheService cacheService;
    /**
     * ARGB white at alpha 0xDF until applyThemeColors replaces them with theme colours.
     */
    private int textColor = 0xDFFFFFFF;
    private int secondaryTextColor = 0xDFFFFFFF;
    /**
     * These flags gate both which context menu entries are added and whether the matching handlers
     * act; shareVisible controls the toolbar share item.
     */
    private boolean ringtoneAllowed = true;
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    private boolean shareAllowed = true;
    private boolean shareVisible = true;
    /**
     * Flipped by each blinker tick to alternate the elapsed time between visible and invisible.
     */
    private boolean timeBlinkOn = false;
    private final Handler handler = new Handler();
    private int rotation = -1;
    /**
     * Track index from the launching intent's AutoPlayTrack extra; -1 means none, and it is reset
     * to -1 once a service connection or playlist refresh has consumed it.
     */
    private int autoPlayTrack = -1;

    private Radio32381.CacheSyncTask cacheTask;

    private MenuItem refreshItem;
    /**
     * Set when the refresh spinner is requested before the options menu exists;
     * onCreateOptionsMenu applies it once refreshItem is found.
     */
    private boolean progressPending;
    /**
     * playlistExpandable says the playlist comes from the manager rather than straight from
     * resources; refreshNeeded keeps the refresh menu item.
     */
    private boolean playlistExpandable;
    private boolean refreshNeeded;
    /**
     * Vertical scroll position of the track info description, saved across recreation and restored
     * in onPrepareDialog.
     */
    int trackScrollY;

    /**
     * Contents of the track info dialog, filled by showTrackInfo and read by onPrepareDialog; all
     * are saved in instance state.
     */
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    /**
     * Track whose info is being fetched; non-null while the progress dialog is waiting, and
     * restored from instance state so a recreated activity can fetch again.
     */
    AudioItem pendingTrack;
    /**
     * True while the track info dialog should be on screen; its OK and cancel handlers clear it.
     */
    boolean showingTrackInfo;
    /**
     * When true, the next service connection or playlist refresh starts track 0.
     */
    private boolean playOnConnect;
    private boolean cacheBound;
    private boolean retainingInstance;

    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * Mirrors the text last passed to setTrackTitle, so it can be compared with the placeholder
     * and restored after recreation.
     */
    private String statusText;

    /**
     * Reconciles cache entries for every playlist track with the files on disk and with the
     * player's current state, off the main thread; a changed entry triggers one adapter redraw in
     * onPostExecute.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Must be set before execute; cacheConnection does this right after creating the task.
         */
        Radio32381 activity;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean anythingChanged = false;
            // Fields are read once at the start, so a playlist or service swapped during the run
            // is not seen until the next sync.
            AudioCacheService cache = activity.cacheService;
            Playlist playlist = activity.playlist;
            AudioService player = activity.audioService;

            if (playlist != null && cache != null) {
                // Queued downloads are started only when this reports downloading as allowed.
                boolean online = NetworkState.isDownloadAllowed();

                if (player != null) {
                    // When this playlist is not the one playing, no track can count as current,
                    // and the playing-status branches below are skipped.
                    boolean isCurrentPlaylist = playlist.isSameAs(player.getPlaylist());
                    // AudioItem.empty() is used when this playlist is not the one playing, so
                    // isSameTrack always compares against an item rather than null.
                    AudioItem currentItem = isCurrentPlaylist ? player.getCurrentItem() : AudioItem.empty();
                    int totalTracks = playlist.size();

                    for (int i = 0; i < totalTracks && !isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);
                        if (item == null)
                            continue;
                        String key = item.uri;
                        boolean isCurrentTrack = item.isSameTrack(currentItem);
                        // Untracked URIs skip the file checks, but the current-track status block
                        // below still runs for them.
                        if (cache.isTracked(key)) {
                            CacheItem cacheItem = cache.getCacheItem(key);
                            // A pinned entry whose file is missing or unnamed loses its pin flag.
                            if (cacheItem.pinned) {
                                boolean downloaded =
                                                cache != null &&
                                                cacheItem.fileName != null &&
                                                cacheItem.fileName.length() > 0 &&
                                                new File(cache.getCachedPath(cacheItem.fileName)).exists();
                                if (!downloaded) {
                                    cache.setItemFlag(key, false);
                                    anythingChanged = true;
                                }
                            }
                            else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                // Only keep the downloaded state if the cached file actually exists.
                                boolean downloaded =
                                                cache != null &&
                                                cacheItem.fileName != null &&
                                                cacheItem.fileName.length() > 0 &&
                                                new File(cache.getCachedPath(cacheItem.fileName)).exists();
                                if (downloaded) {
                                    cache.setItemFlag(key, true);
                                }
                                else {
                                    cache.setItemStatus(key, CacheItem.CacheState.NONE);
                                }
                                anythingChanged = true;
                            }

                            CacheItem.CacheState status = cacheItem.state;
                            // Queued entries start downloading only when allowed online,
                            // downloadable, and not live streams.
                            if (online && status == CacheItem.CacheState.QUEUED) {
                                if (item.isDownloadable() && !item.type.isLiveStream()) {
                                    cache.downloadFile(item.uri);
                                }
                            } else if (status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING) {
                                if (!isCurrentPlaylist || !isCurrentTrack) {
                                    cache.setItemStatus(key, CacheItem.CacheState.STOPPED);
                                    anythingChanged = true;
                                }
                            }
                        }
                        // The current track's entry is set from the player: STREAMING or PLAYING
                        // while playing, PAUSED while paused, and left as is otherwise.
                        if (isCurrentPlaylist && isCurrentTrack) {
                            if (player.isPlaying()) {
                                if (player.isStreaming())
                                    cache.setItemStatus(key, CacheItem.CacheState.STREAMING);
                                else
                                    cache.setItemStatus(key, CacheItem.CacheState.PLAYING);
                                anythingChanged = true;
                            }
                            else if (player.isPaused()) {
                                cache.setItemStatus(key, CacheItem.CacheState.PAUSED);
                                anythingChanged = true;
                            }
                        }
                    }
                }
                else {
                    // With no audio service bound, only the file checks run: no queued downloads
                    // and no playing statuses.
                    int totalTracks = playlist.size();

                    for (int i = 0; i < totalTracks && !isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);
                        if (item == null)
                            continue;
                        String key = item.uri;
                        if (cache.isTracked(key)) {
                            CacheItem cacheItem = cache.getCacheItem(key);
                            if (cacheItem.pinned) {
                                boolean dloaded = cache != null &&
                                        cacheItem.fileName != null &&
                                        cacheItem.fileName.length() > 0 &&
                                        new File(cache.getCachedPath(cacheItem.fileName)).exists();
                                if (!dloaded) {
                                    cache.setItemFlag(key, false);
                                    anythingChanged = true;
                                }
                            }
                            else {
                                if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean downloaded = cache != null &&
                                            cacheItem.fileName != null &&
                                            cacheItem.fileName.length() > 0 &&
                                            new File(cache.getCachedPath(cacheItem.fileName)).exists();
                                    if (downloaded) {
                                        cache.setItemFlag(key, true);
                                    } else {
                                        cache.setItemStatus(key, CacheItem.CacheState.NONE);
                                    }
                                    anythingChanged = true;
                                }
                            }
                        }
                    }
                }
            }

            // The flag is boxed because this raw AsyncTask returns Object.
            return new Boolean(anythingChanged);
        }

        @Override
        protected final void onPostExecute(Object result) {
            // Rows are redrawn only when the task ran to completion and changed at least one
            // entry.
            boolean anythingChanged = ((Boolean)result).booleanValue();
            if (!isCancelled() && anythingChanged && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Compared with a track URI by isNewHtml: a live stream whose URI equals it skips the
     * statistics request and opens the dialog without statistics. Saved and restored under
     * LastBad7Html.
     */
    volatile String lastBadHtml; // Accessed from background threads, hence volatile.

    /**
     * The running info fetch; the progress dialog's cancel handler and onDestroy cancel it.
     */
    TrackInfoTask infoTask;

    /**
     * Builds the share or status text for a track. For title "Song", artist "A", no album, year
     * "1999", the body is "Song (A, 1999)"; album only gives "Song (B)". A remote item gets " "
     * and its URI appended. With no title the body is the URI, or empty when that is missing too,
     * and the result is the body in the listening_to format string.
     */
    private String buildNowPlayingText(AudioItem item) {
        String description = "";

        if (item != null) {
            String streamTitle = item.title;

            if (streamTitle != null && streamTitle.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                if (hasArtist || hasAlbum || hasYear) {
                    streamTitle += " (";
                    if (hasArtist) {
                        streamTitle = streamTitle + artist;
                        if (hasAlbum) {
                            streamTitle = streamTitle + ", " + album;
                        }
                        if (hasYear) {
                            streamTitle = streamTitle + ", " + year;
                        }
                    } else {
                        if (hasAlbum) {
                            streamTitle = streamTitle + album;
                            if (hasYear) {
                                streamTitle = streamTitle + ", " + year;
                            }
                        }
                        else if (hasYear) {
                            streamTitle = streamTitle + year;
                        }
                    }
                    streamTitle = streamTitle + ")";
                }

                if (item.isRemote()) {
                    if (streamTitle.length() > 0)
                        streamTitle += " ";
                    streamTitle += item.uri;
                }
            }
            else {
                streamTitle = "";
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    streamTitle = item.uri;
                }
            }

            description = streamTitle;
        }
        return getString(R.string.listening_to, description);
    }

    void showTrackInfo(final AudioItem track, final ShoutcastInfo info) {
        // Fetch state is cleared at once, from whatever thread calls this; the dialog work is
        // posted to the handler, which was created with the activity on the main thread.
        infoTask = null;
        // Track is no longer pending.
        pendingTrack = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    String trackInfo;
                    // If the progress dialog is showing, remove it first.
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    // ShoutcastInfo.empty() means no server statistics. The statistics text is then
                    // empty, and onPrepareDialog hides that section.
                    if (info != null && info != ShoutcastInfo.empty()) {
                        // With statistics, title "Station" and song "Tune" give "Station", two
                        // line separators, then "Tune"; an empty song title leaves the track title
                        // alone.
                        String nl = System.getProperty("line.separator");
                        trackTitle = track.title;
                        if (info.getSongTitle().length() > 0)
                            trackTitle += nl + nl + info.getSongTitle();
                        // A non-zero online field picks the online status string.
                        String trackStatus = getString(info.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
                        trackInfo = trackStatus +
                                nl + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) +
                                nl + getString(R.string.metadata_peak_listeners, info.peakListeners) +
                                nl + getString(R.string.metadata_max_listeners, info.maxListeners) +
                                nl + getString(R.string.metadata_bitrate, info.bitrate);
                    } else {
                        trackTitle = track.title;
                        trackInfo = "";
                    }
                    trackShoutcast = trackInfo;
                    // Artist, year and album are blanked, so onPrepareDialog hides their sections
                    // for this track.
                    trackArtist = "";
                    trackYear = "";
                    trackAlbum = "";
                    trackDescription = track.description;
                    // A new track's description always starts scrolled to the top.
                    trackScrollY = 0;
                    // Show the dialog.
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewHtml(track.uri);
                }
            });
        }
    }

    /**
     * IDs for the managed-dialog calls showDialog, removeDialog, onCreateDialog and
     * onPrepareDialog.
     */
    private final static int DIALOG_TRACK_INFO = 2;
    private final static int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Inflated in onCreateDialog; onPrepareDialog fills it and onSaveInstanceState reads its
     * scroll position.
     */
    private View trackInfoView;

    /**
     * Each tick flips the elapsed time between visible and invisible; when ticks fire is up to
     * Blinker.
     */
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public void run() {
            if (timeCurrentView != null) {
                if (timeBlinkOn)
                    timeCurrentView.setVisibility(View.VISIBLE);
                else
                    timeCurrentView.setVisibility(View.INVISIBLE);
                timeBlinkOn = !timeBlinkOn;
            }
        }
    });

    /**
     * Reads the service position and shows it; -1 means no position, shown as "0:00". While
     * playing it reposts itself after 1000 ms, so one second per tick, and the chain ends at the
     * first tick that finds playback stopped.
     */
    private Runnable progressRunnable = new Runnable() {
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int pos = audioService.getPosition();

                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setTimeCurrentText(TimeFormatter.format(pos));
                    }
                    else {
                        seekBar.setProgress(pos);
                        setTimeCurrentText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // Update the seek bar every second.
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                }
                else {
                    int pos = audioService.getPosition();

                    if (pos != -1) {
                        setTimeCurrentText(TimeFormatter.format(pos));
                    }
                    else {
                        setTimeCurrentText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        timeCurrentView.postDelayed(progressRunnable, 1000);
                    }
                }
            }
        }
    };

    /**
     * Result of the system write-settings screen opened by requestWriteSettings with code 50.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            // The result code is not used; the permission is checked directly, and a pending
            // request resumes with its stored group and index or is dropped.
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingItemIndex != -1)
                    setSoundWithPermission(pendingRequestCode, pendingItemIndex);
            }
            else {
                pendingRequestCode = -1;
                pendingItemIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        if (v == null)
            return;

        switch (v.getId()) {
            // Play hands this playlist to the service first, then starts it at the playlist's
            // current index, or 0 with no playlist.
            case R.id.play:
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.mivorio.dev130378.app172387.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev130378.app172387.extra.PLAYER_TYPE", 3);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
                break;
            case R.id.pause:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            case R.id.prev:
                // With the service on this playlist the service moves tracks; otherwise only the
                // local cursor moves and rows are redrawn, with nothing played.
                if (isPlaylistPlaying()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.next:
                if (isPlaylistPlaying()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.indicator_shuffle: {
                // Toggles between SEQUENTIAL and SHUFFLE and toasts the new state.
                Playlist.ShuffleMode mode = getPlaylistMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL)
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                else
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                break;
            }
            case R.id.indicator_repeat:
                // Cycles the saved repeat mode OFF, ONE_TRACK, ALL_TRACKS, then back to OFF; the
                // mode must be saved by enum name.
                Playlist.RepeatMode rm = Playlist.RepeatMode.valueOf(getAppPreferences().getString(PREF_REPEAT_MODE, "OFF"));
                switch (rm) {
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
                break;
            default:
                break;
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        Intent intent;

        // The menu item id is the playlist index passed to menu.add in onCreateItemContextMenu,
        // and the group id selects the action. An id of -1 is not a track entry.
        int index = item.getItemId();
        if (index == -1) {
            return super.onContextItemSelected(item);
        }

        AudioItem audioItem;

        switch (item.getGroupId()) {
            // Groups 1 to 3 first need write-settings access; without it, requestWriteSettings
            // keeps the group and index and sends the user to the system screen.
            case 1:
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(1, index);
                    } else {
                        requestWriteSettings(1, index);
                    }
                }
                break;
            case 2:
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(2, index);
                    } else {
                        requestWriteSettings(2, index);
                    }
                }
                break;
            case 3:
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(3, index);
                    } else {
                        requestWriteSettings(3, index);
                    }
                }
                break;
            case 4:
                // Shares the track's now-playing text as plain text through the chooser of
                // ACTION_SEND handlers.
                if (shareAllowed) {
                    if (playlist != null) {
                        audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            String subject = buildNowPlayingText(audioItem);
                            if (subject.length() == 0)
                                subject = getString(R.string.listening_to, AppColors.getAppName(this, accentColor));
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, subject);
                        } else {
                            intent = null;
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        intent = null;
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            case 6:    // "Track info"
                if (playlist != null) {
                    audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        // showDialog calls onPrepareDialog, which starts the fetch for
                        // pendingTrack, so it is set first.
                        pendingTrack = audioItem;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;
            case 11:    // "Copy to cache"
                if (playlist != null) {
                    audioItem = playlist.getItem(index);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // Two request codes from RequestCodes.next keep the play and load
                        // PendingIntents distinct, since PendingIntent matching ignores extras.
                        int callId = RequestCodes.next();
                        Playlist currentPlaylist = playlist;
                        String title = audioItem.title;
                        Intent playIntent = new Intent("com.mivorio.dev130378.app172387.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev130378.app172387.extra.TRACK_INDEX", index);
                        playIntent.putExtra("com.mivorio.dev130378.app172387.extra.PLAYER_TYPE", 3);
                        if (currentPlaylist != null)
                            playIntent.putExtra("com.mivorio.dev130378.app172387.extra.PLAYLIST_ID", currentPlaylist.id);
                        playIntent.putExtra("com.mivorio.dev130378.app172387.extra.PLAYLIST_MANAGER_PREFIX", Radio32381_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty())
                            playIntent.putExtra("com.mivorio.dev130378.app172387.extra.TITLE", title);
                        // Lets the service reload this playlist from its JSON file before playing
                        // the downloaded track.
                        Intent loadIntent = Radio32381_PlaylistManager.createLoadIntent(this, "Radio32381_playlist.json");
                        playIntent.putExtra("com.mivorio.dev130378.app172387.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        // The play request must be pending before the download starts.
                        PendingIntent pendingPlay = PendingIntent.getService(this, callId, playIntent, 0);
                        if (pendingPlay != null) {
                            // Bound cache service gets the download directly; otherwise an intent
                            // starts the cache service with the same autoplay request.
                            if (cacheService != null)
                                cacheService.download(audioItem.uri, false, true, pendingPlay);
                            else {
                                intent = new Intent("com.mivorio.dev130378.app172387.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev130378.app172387.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.mivorio.dev130378.app172387.extra.AUTOPLAY", true);
                                intent.putExtra("com.mivorio.dev130378.app172387.extra.AUTOPLAY_INTENT", pendingPlay);
                                startService(intent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            // Returns without falling through to the analytics calls.
                            return true;
                        }
                    }
                }
                break;
            case 12:    // "Download"
                if (playlist != null) {
                    audioItem = playlist.getItem(index);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // Plain download without autoplay, through the bound service when there is
                        // one.
                        if (cacheService != null)
                            cacheService.downloadFile(audioItem.uri);
                        else {
                            intent = new Intent("com.mivorio.dev130378.app172387.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev130378.app172387.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.mivorio.dev130378.app172387.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;
            case 13:    // "Cancel copy to cache"
                if (playlist != null && cacheService != null) {
                    audioItem = playlist.getItem(index);
                    if (audioItem != null)
                        cacheService.cancelDownload(audioItem.uri);
                }
                break;
            case 14:
            case 15:
                // Groups 14 and 15 both play the chosen track.
                playTrack(index);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            case 18:    // "Remove from cache"
                boolean state_changed = false;
                if (audioService != null && playlist != null) {
                    // When the service holds this playlist and the index is its current track,
                    // playback is reset before the entry's progress is cleared. The entry is keyed
                    // by playlist.getUri(index).
                    boolean isCurrentTrack = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
                    if (isCurrentTrack) {
                        // Autoplay is turned off before stopping so the service does not move on
                        // to another track.
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.stopPlayback();
                        if (cacheService != null)
                            cacheService.updateProgress(playlist.getUri(index), 0);
                        state_changed = true;
                    } else {
                        if (cacheService != null) {
                            cacheService.updateProgress(playlist.getUri(index), 0);
                            state_changed = true;
                        }
                    }
                    // Rows are redrawn only when progress was actually cleared or playback
                    // stopped.
                    if (state_changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
                break;
            case 19:    // "Delete from cache"
                if (playlist != null) {
                    audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        // Uses the bound cache service if present, otherwise starts it with a
                        // DELETE intent for the same URI.
                        if (cacheService != null)
                            cacheService.deleteCachedFile(audioItem.uri);
                        else {
                            intent = new Intent("com.mivorio.dev130378.app172387.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev130378.app172387.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        }
                    }
                }
                break;
            case 16:    // "Pause"
                // Pause and Stop act only when the service holds this playlist and the index is
                // its current track.
                if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                    // playerType and autoplay are set on the service before the pause or stop
                    // intent is sent.
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    intent =
                            new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            case 17:    // "Stop"
                if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    intent =
                            new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Every receiver below is registered with this in-process broadcast manager, so only
        // broadcasts from this app reach them.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio32381_activity_title);

        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            // With NO_ID, the inflated root keeps the id from its own layout.
            // onToolbarSwatchReady looks up R.id.music_controls as a LinearLayout, which works
            // only if the inflated root carries that id.
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null)
                stub.setVisibility(View.GONE);
        }

        // Buttons may already be cached, so each is looked up only when still null and gets this
        // activity as click listener.
        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);

        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        if (stopButton == null)
            stopButton = (ImageButton)findViewById(R.id.stop);
        if (stopButton != null)
            stopButton.setOnClickListener(this);

        // recyclerView is used without null checks elsewhere, so the layout must contain
        // R.id.recycler.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (accentColor == -1)
            accentColor = AppColors.getDefaultColor(this);

        boolean trackInfoPending;
        // Restores the track info dialog state, title text and refresh flags saved by
        // onSaveInstanceState under the same keys.
        if (savedInstanceState != null) {
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoPending;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrack = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrack != null) {
                // A fetch in progress during recreation counts as a pending dialog, so the
                // playlist load below passes a max age of 0.
                trackInfoPending = true;
            }
            trackTitle = savedInstanceState.getString("TrackInfoTitle");
            trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackArtist = savedInstanceState.getString("TrackInfoArtist");
            trackYear = savedInstanceState.getString("TrackInfoYear");
            trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackDescription = savedInstanceState.getString("TrackInfoDescription");
            trackScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
                setTrackTitle(statusText);
            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else {
            trackInfoPending = false;
        }

        Intent intent = getIntent();
        if (intent != null) {
            // -1 when the launching intent has no AutoPlayTrack extra.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
        }

        playOnConnect = false;

        // While the manager is already loading or expanding, no new request is made; the result
        // arrives through PlaylistManagerReceiver. Flags are computed only on a fresh start, since
        // a restore already set them.
        if (Radio32381_PlaylistManager.isLoadingOrExpanding(this)) {
            if (savedInstanceState == null)
                refreshNeeded = playlistExpandable = Playlist.isExpandable(this, R.array.Radio32381_track_types, R.array.Radio32381_track_files);
            if (Radio32381_PlaylistManager.isExpanding(this))
                updateRefreshItem();
        }
        else {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio32381_track_types, R.array.Radio32381_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;
                // 86400000 ms is 24 hours; a showing or pending track info dialog makes it 0.
                loadPlaylist(!showingTrackInfo && !trackInfoPending ? 86400000L : 0L);
            }
            else {
                // A non-expandable playlist is built synchronously from the resource arrays, with
                // no manager round trip.
                Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
                playlistExpander.path = "Radio32381/radio_playlist_172387_130378_32381";
                Playlist.PlaylistExpander resourceExpander = playlistExpander.fromResources(this,
                        R.array.Radio32381_track_files, R.array.Radio32381_track_titles,
                        R.array.Radio32381_track_descriptions, R.array.Radio32381_track_types);
                resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceExpander.shuffleMode = getPlaylistMode();
                resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
                resourceExpander.id = getClass().getName();
                playlist = resourceExpander.build();
                refreshPlaylistView();
            }
        }

        // Volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdLoader.load(this, (LinearLayout)(findViewById(R.id.contentAdLayout)));

        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }

        // -1 asks applyThemeColors to take text colours from the toolbar theme.
        applyThemeColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case DIALOG_TRACK_INFO: {
                LayoutInflater li = LayoutInflater.from(this);
                trackInfoView = li.inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.track_info_dialog_title);
                builder.setView(trackInfoView);
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Clearing showingTrackInfo on OK or cancel stops the dialog being shown
                        // again after recreation.
                        showingTrackInfo = false;
                    }
                });
                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                });
                return builder.create();
            }
            case DIALOG_GETTING_TRACK_INFO: {
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling the wait also cancels the fetch and drops the dialog, so the
                        // next request builds a fresh one.
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingTrack = null;

                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                return dialog;
            }
            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        // When shown, the share item always sits on the toolbar with the share icon.
        if (shareVisible) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        // The refresh item is kept only for playlists that can be refreshed; a spinner requested
        // earlier is applied now that the item exists.
        if (refreshNeeded) {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressPending)
                updateRefreshItem();
        }
        else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        // Ads are loaded again into the same content layout once the superclass signals a delayed
        // load.
        super.onDelayedAdLoad();

        AdLoader.load(this, (LinearLayout)(findViewById(R.id.contentAdLayout)));
    }

    @Override
    protected void onDestroy() {
        // Cancels any running info fetch and drops the service reference, so late callbacks find
        // nothing to update.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }

        pendingTrack = null;
        audioService = null;

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean itemHandled = true;

        switch (item.getItemId()) {
            case R.id.refresh:
                // Scroll position and playback state are saved before the playlist is rebuilt.
                savePlaybackState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                break;
            case R.id.share:
                Intent intent;
                String subject = "";
                // With an active service, the subject is its now-playing text unless that is the
                // no_track placeholder, plus the URI of a remote current item.
                if (audioService != null && audioService.isActive()) {
                    String nowPlayingName = audioService.getNowPlayingText();
                    if (nowPlayingName != null && nowPlayingName.length() > 0 && !nowPlayingName.equals(getString(R.string.no_track)))
                        subject = getString(R.string.listening_to, nowPlayingName);
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isRemote()) {
                        if (subject.length() > 0)
                            subject += " ";
                        subject += audioItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    subject = buildNowPlayingText(playlist.getCurrentItem());
                }
                // Falls back to the listening_to string with the app name.
                if (subject.length() == 0)
                    subject = getString(R.string.listening_to, AppColors.getAppName(this, accentColor));
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, subject);
                startActivity(intent);

                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.shuffle_mode_off:
                // The mode is applied here, but itemHandled stays false so the superclass also
                // sees the item.
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                itemHandled = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                itemHandled = false;
                break;
            case R.id.repeat_mode_off:
                // Repeat items are handled here only with a playlist; without one, the superclass
                // gets them.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    itemHandled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    itemHandled = false;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    itemHandled = false;
                }

                break;
            default:
                itemHandled = false;
                break;
        }

        // Unhandled items return whatever the superclass returns.
        if (!itemHandled)
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
            else {
                return false;
            }

        return itemHandled;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saves scroll position and playback state each time the activity leaves the foreground.
        savePlaybackState();
        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        TextView textView;

        switch (id) {
            case DIALOG_TRACK_INFO:
                // Each section (artist, album, year, Shoutcast statistics, description) has a
                // heading, a divider line and a text view, shown when its field is non-empty and
                // hidden otherwise.
                if (showingTrackInfo && trackInfoView != null) {
                    textView = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        // A missing or empty title shows the track_has_no_title string.
                        textView.setText(trackTitle != null && trackTitle.length() > 0 ? trackTitle : getString(R.string.track_has_no_title));
                    }

                    View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLineView = trackInfoView.findViewById(R.id.artist_line);

                    textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    if (trackArtist != null && trackArtist.length() > 0) {
                        if (artistHeadingView != null)
                            artistHeadingView.setVisibility(View.VISIBLE);
                        if (artistLineView != null)
                            artistLineView.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (artistHeadingView != null)
                            artistHeadingView.setVisibility(View.GONE);
                        if (artistLineView != null)
                            artistLineView.setVisibility(View.GONE);
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
                    View albumLineView = trackInfoView.findViewById(R.id.album_line);

                    textView = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if (trackAlbum != null && trackAlbum.length() > 0) {
                        if (albumHeadingView != null)
                            albumHeadingView.setVisibility(View.VISIBLE);
                        if (albumLineView != null)
                            albumLineView.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (albumHeadingView != null)
                            albumHeadingView.setVisibility(View.GONE);
                        if (albumLineView != null)
                            albumLineView.setVisibility(View.GONE);
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
                    View yearLineView = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if (trackYear != null && trackYear.length() > 0) {
                        if (yearHeadingView != null)
                            yearHeadingView.setVisibility(View.VISIBLE);
                        if (yearLineView != null)
                            yearLineView.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (yearHeadingView != null)
                            yearHeadingView.setVisibility(View.GONE);
                        if (yearLineView != null)
                            yearLineView.setVisibility(View.GONE);
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackShoutcast != null && trackShoutcast.length() > 0) {
                        if (shoutcastHeadingView != null)
                            shoutcastHeadingView.setVisibility(View.VISIBLE);
                        if (shoutcastLineView != null)
                            shoutcastLineView.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (shoutcastHeadingView != null)
                            shoutcastHeadingView.setVisibility(View.GONE);
                        if (shoutcastLineView != null)
                            shoutcastLineView.setVisibility(View.GONE);
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if (trackDescription != null && trackDescription.length() > 0) {
                        if (descriptionHeadingView != null)
                            descriptionHeadingView.setVisibility(View.VISIBLE);
                        if (descriptionLineView != null)
                            descriptionLineView.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackDescription);
                            textView.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Scrolling is posted so it runs after the new text is laid out;
                                // scrolling before layout would have no height to scroll into.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else {
                        if (descriptionHeadingView != null)
                            descriptionHeadingView.setVisibility(View.GONE);
                        if (descriptionLineView != null)
                            descriptionLineView.setVisibility(View.GONE);
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            case DIALOG_GETTING_TRACK_INFO:
                // Picks the fetch by track type: live streams query stream statistics, assets read
                // embedded metadata, and other tracks use the remote metadata task.
                final AudioItem track = pendingTrack;
                if (track != null) {
                    if (track.type.isLiveStream()) {
                        // A stream whose URI equals lastBadHtml gets the dialog at once with empty
                        // statistics.
                        if (isNewHtml(track.uri)) {
                            pendingTrack = track;
                            StreamInfoTask.ResultListener listener = new Radio32381_ShoutcastListener(this, track);
                            StreamInfoTask streamTask = new StreamInfoTask(listener);
                            infoTask = streamTask;
                            streamTask.execute(track.uri);
                        }
                        else {
                            showTrackInfo(track, ShoutcastInfo.empty());
                        }
                    }
                    else {
                        pendingTrack = track;
                        TrackInfoCallback listener = new Radio32381_TrackInfoCallback(this, track);
                        if (track.isAsset()) {
                            AudioMetadataTask am = new AudioMetadataTask(listener);
                            infoTask = am;
                            try {
                                String path = track.uri;
                                // The asset path is prefixed with the playlist folder when it has
                                // one, e.g. folder "music" and url "a.mp3" give "music/a.mp3".
                                if (playlist != null && playlist.folder != null && !"".equals(playlist.folder))
                                    path = playlist.folder + "/" + path;
                                // openFd throws IOException for a missing asset and for one stored
                                // compressed. The error path clears the fetch state and reports
                                // through Radio32381_TrackInfoRunnable.
                                am.execute(getAssets().openFd(path));
                            } catch (IOException e) {
                                e.printStackTrace();
                                infoTask = null;
                                pendingTrack = null;
                                if (handler != null)
                                    handler.post(new Radio32381_TrackInfoRunnable(this, track));
                            }
                        } else {
                            RemoteTrackInfoTask task = new RemoteTrackInfoTask(listener);
                            infoTask = task;
                            task.execute(track.uri);
                        }
                    }
                }
                else {
                    // With no pending track, the dialog is answered through Radio32381_TrackInfoErrorRunnable.
                    if (handler != null) {
                        handler.post(new Radio32381_TrackInfoErrorRunnable(this));
                    }
                }
                break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(
            int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending request is cleared whatever the result, so a denial cannot be resumed later.
        pendingRequestCode = -1;
        pendingItemIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only manager-backed playlists reload: EXPANDED status expands again, SAVED loads with a
        // 24-hour max age, and other states do nothing.
        if (playlistExpandable) {
            AdLoader.reset();
            PlaylistStatus status = Radio32381_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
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
        // Marks that the activity is being kept for a configuration change; onPause clears the
        // flag.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outBundle) {
        super.onSaveInstanceState(outBundle);
        // Keys must match the ones onCreate reads back.
        if (pendingTrack != null) {
            outBundle.putParcelable("GettingTrackInfo", pendingTrack);
        }
        outBundle.putString("LastBad7Html", lastBadHtml);
        outBundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                // The live scroll offset is copied into trackScrollY only while the dialog is
                // showing; otherwise no scroll key is written.
                trackScrollY = scrollView.getScrollY();
                outBundle.putInt("TrackInfoScrollY", trackScrollY);
            }
        }
        outBundle.putString("TrackInfoTitle", trackTitle);
        outBundle.putString("TrackInfoAlbum", trackAlbum);
        outBundle.putString("TrackInfoArtist", trackArtist);
        outBundle.putString("TrackInfoYear", trackYear);
        outBundle.putString("TrackInfoShoutcast", trackShoutcast);
        outBundle.putString("TrackInfoDescription", trackDescription);
        outBundle.putBoolean("StartProgressWhenActionReady", progressPending);
        outBundle.putBoolean("NeedRefreshAction", refreshNeeded);
        outBundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outBundle.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // The saved player type is reread on each start.
        playerType = PodcastPreferences.getPlayerType(this);

        // serviceBinding stops a second bindService while the first is still pending. onStop
        // releases the binding and clears both flags, even while the binding is still pending.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.mivorio.dev130378.app172387.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev130378.app172387.extra.PLAYER_TYPE", 3);
            bindService(intent, pconnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            // The flag is set before bindService; cacheConnection sets it again when the service
            // connects.
            cacheBound = true;
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // A receiver is built and registered only when null, so two starts in a row do not
        // register it twice; onStop unregisters and clears each one.
        if (audioReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev130378.app172387.broadcast.STATE_CHANGED");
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
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev130378.app172387.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev130378.app172387.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev130378.app172387.Radio32381.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev130378.app172387.Radio32381.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev130378.app172387.Radio32381.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev130378.app172387.Radio32381.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev130378.app172387.Radio32381.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }

        // Brings the controls up to date, which does nothing until the audio service has
        // connected.
        refreshPlaybackUi();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // The playlist is saved unless the manager is already saving or expanding it.
        if (playlistExpandable && !Radio32381_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // A running cache sync is cancelled before the cache service is unbound.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        if (serviceBound || serviceBinding) {
            unbindService(pconnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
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

        // Stops progress ticks and blinking, and leaves the time visible for the next start.
        if (timeCurrentView != null)
            timeCurrentView.removeCallbacks(progressRunnable);
        if (blinker != null) {
            blinker.stop();
            if (timeCurrentView != null)
                timeCurrentView.setVisibility(View.VISIBLE);
        }

        // Cached views are dropped so the next update looks them up again.
        trackTitleView = null;

        seekBar = null;

        hideRefreshItem();
    }

    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int primaryDarkColor) {
        // -1 means no toolbar colour, leaving the controls background unchanged.
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;

            LinearLayout view = (LinearLayout)findViewById(R.id.music_controls);
            if (view != null)
                view.setBackgroundColor(this.toolbarColor);
        }

        applyThemeColors(primaryDarkColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    private void applyThemeColors(int color) {
        // With -1 the text colour comes from the toolbar theme; if the theme attribute is missing,
        // textColor keeps its previous value.
        if (color == -1) {
            int themeRef = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            int primaryColor;
            if (themeRef != 0) {
                primaryColor = ThemeUtils.getTextColor(ThemeUtils.getThemeStyle(this, themeRef));
                color = primaryColor;
                textColor = color;
            }
        }
        else
            textColor = color;
        // A secondary colour is derived as a tint of the text colour, while the buttons, title and
        // time views all use textColor.
        secondaryTextColor = textColor;
        int secondaryThemeRef = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        int secondaryColor;
        if (secondaryThemeRef != 0) {
            secondaryColor = ThemeUtils.getTintColor(ThemeUtils.getThemeStyle(this, secondaryThemeRef), textColor);
            secondaryTextColor = secondaryColor;
        }

        ImageView playImageView = (ImageView)findViewById(R.id.play);
        if (playImageView != null) {
            playImageView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseImageView = (ImageView)findViewById(R.id.pause);
        if (pauseImageView != null) {
            pauseImageView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitleView = (TextView)findViewById(R.id.track_title);
        if (trackTitleView != null) {
            trackTitleView.setTextColor(textColor);
        }

        TextView currentTimeView = (TextView)findViewById(R.id.time_current);
        if (currentTimeView != null) {
            currentTimeView.setTextColor(textColor);
        }

        ImageView stopImageView = (ImageView)findViewById(R.id.stop);
        if (stopImageView != null) {
            stopImageView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
    }

    private void setSoundWithPermission(int type, int index) {
        // Group and index are stored first so the permission result or dialog can resume or clear
        // them.
        pendingRequestCode = type;
        pendingItemIndex = index;
        // Storage permission is needed before setting a sound; when Android suggests a rationale,
        // the explanation dialog asks before the request.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE")
                != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                // Explain first; the permission is requested once the user confirms.
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which){
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The stored group doubles as the permission request code,
                                        // so onRequestPermissionsResult knows which sound type to
                                        // set.
                                        ActivityCompat.requestPermissions(Radio32381.this,
                                                new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                                                pendingRequestCode);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestCode = -1;
                                        pendingItemIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                            }
                        });
                return;
            }
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                    type);
            return;
        }

        // Group 1 maps to TYPE_RINGTONE, 2 to TYPE_NOTIFICATION and 3 to TYPE_ALARM; other values
        // set nothing.
        switch (type) {
            case 1:
                setAsSound(index, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setAsSound(index, RingtoneManager.TYPE_ALARM);
                break;
        }
        pendingRequestCode = -1;
        pendingItemIndex = -1;
    }

    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastText) {
        // The mode goes on both the activity's playlist and the service's, then is saved by name
        // with a synchronous commit.
        if (playlist != null)
            playlist.shuffleMode = shuffleMode;
        Playlist currentPlaylist;
        if (audioService != null)
            currentPlaylist = audioService.getPlaylist();
        else
            currentPlaylist = null;
        if (currentPlaylist != null)
            currentPlaylist.shuffleMode = shuffleMode;
        SharedPreferences appPreferences = getAppPreferences();
        if (appPreferences != null) {
            SharedPreferences.Editor editor = appPreferences.edit();
            if (editor != null) {
                editor.putString(PREF_PLAYLIST_MODE, shuffleMode.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0)
            showToast(toastText);
    }

    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {
        // Repeat mode goes to the service through its setter and to the local playlist directly,
        // then is saved by name.
        if (audioService != null) audioService.setRepeatMode(repeatMode);
        if (playlist != null) playlist.repeatMode = repeatMode;
        SharedPreferences appPreferences = getAppPreferences();
        if (appPreferences != null) {
            SharedPreferences.Editor editor = appPreferences.edit();
            if (editor != null) {
                editor.putString(PREF_REPEAT_MODE, repeatMode.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0)
            showToast(toastText);
    }

    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener listener,
                                      DialogInterface.OnCancelListener onCancelListener) {

        // Both buttons share one listener, which tells them apart by the which argument.
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(onCancelListener);

        Dialog dialog = builder.create();
        dialog.show();
    }

    /**
     * @return true if the audio service and playlist exist and the playlist
     * matches the one held by the audio service.
     */
    private boolean isPlaylistPlaying() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    private void updatePlayPauseButtons(boolean isPlaying) {
        // Pause is shown only when playing on this activity's playlist; in every other case the
        // play button is shown.
        boolean playing = isPlaying && isPlaylistPlaying();
        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null) {
            if (playing)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }
        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private boolean isNewHtml(String html) {
        // Null is never new; any other value is new unless it equals lastBadHtml.
        return html != null && !html.equals(lastBadHtml);
    }

    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            // One Toast is reused, so a quick second message replaces the first instead of queuing
            // behind it.
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    private void setTrackTitle(String title) {
        // statusText is updated even when no title view is found, so it can still be saved and
        // restored.
        statusText = title;
        if (trackTitleView == null)
            trackTitleView = (TextView)findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(title);
    }

    private void refreshPlaybackUi() {
        // Nothing changes unless the service holds this playlist.
        if (audioService != null && isPlaylistPlaying()) {
            if (audioService.isActive()) {
                // The title is set only when no title view is cached; playTrack clears the cache
                // so a new track's title is shown.
                if (trackTitleView == null)
                    setTrackTitle(audioService.getNowPlayingText());
                int seekpos = audioService.getPosition();
                String time = seekpos == -1 ? "0:00" : TimeFormatter.format(seekpos);
                setTimeCurrentText(time);
                // Removing first keeps a single progress chain running instead of stacking one per
                // call.
                if (audioService.isPlaying() && timeCurrentView != null) {
                    timeCurrentView.removeCallbacks(progressRunnable);
                    timeCurrentView.postDelayed(progressRunnable, 1000);
                }
            }
            else {
                setTimeCurrentText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    private void setTimeCurrentText(String text) {
        if (timeCurrentView == null)
            timeCurrentView = (TextView)findViewById(R.id.time_current);
        if (timeCurrentView != null)
            timeCurrentView.setText(text);
    }

    private void setAsSound(int position, int ringtoneType) {

        // Needs mounted external storage, a valid index and a track that is not a live stream. A
        // ringtone also needs a phone radio; notification and alarm sounds do not.
        boolean isSDPresent = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
        if (isSDPresent) {
            if (playlist == null) {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                return;
            }

            AudioItem audioItem = null;
            if (playlist.isValidIndex(position))
                audioItem = playlist.getItem(position);

            if (audioItem != null) {
                if (audioItem.type.isLiveStream()) {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    return;
                }
                if (isPhone() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
                    Intent intent;
                    // SetRingtoneService gets the item, the playlist folder and the sound type.
                    intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev130378.app172387.SetRingtoneService.AUDIO_ITEM", audioItem);
                    intent.putExtra("com.mivorio.dev130378.app172387.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.mivorio.dev130378.app172387.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                }
                else {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    private String getSoundTypeName(int ringtoneType) {
        int resId;
        switch (ringtoneType) {
            // Only alarm, notification and ringtone types are named; any other type throws
            // IllegalArgumentException.
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
        }
        return getString(resId);
    }

    private void loadPlaylist(long maxAge) {

        Intent intent;
        // The manager loads the named JSON file, given the max age in milliseconds, and answers
        // with PLAYLIST_LOADED, PLAYLIST_NOT_LOADED or ERROR.
        intent = new Intent("com.mivorio.dev130378.app172387.Radio32381.PlaylistManager.action.LOAD", null, this, Radio32381_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev130378.app172387.PlaylistManager.extra.FILENAME", "Radio32381_playlist.json");
        intent.putExtra("com.mivorio.dev130378.app172387.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev130378.app172387.Radio32381.PlaylistManager.action.SAVE", null, this, Radio32381_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev130378.app172387.PlaylistManager.extra.FILENAME", "Radio32381_playlist.json");
        // The manager saves whatever is in its static current-playlist slot, so the slot is filled
        // before the service starts.
        Radio32381_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void requestWriteSettings(int type, int index) {
        // Like setSoundWithPermission, the group and index are kept until the settings screen
        // returns to onActivityResult with code 50.
        pendingRequestCode = type;
        pendingItemIndex = index;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which){
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev130378.app172387"));
                                startActivityForResult(intent, 50);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                    }
                });
    }

    // True unless the device reports no telephony radio.
    private boolean isPhone() {
        TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as a phone; only PHONE_TYPE_NONE makes this false.
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private void expandPlaylist() {

        Intent intent = new Intent("com.mivorio.dev130378.app172387.Radio32381.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio32381_PlaylistManager.class);

        // This expander gets no resource arrays, so the slot holds a playlist with the path, modes
        // and ID; the track arrays go to the service as resource IDs below.
        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);

        playlistExpander.path = "Radio32381/radio_playlist_172387_130378_32381";
        playlistExpander.source = Playlist.PlaylistSource.AUTOMATIC;
        playlistExpander.shuffleMode = getPlaylistMode();
        playlistExpander.repeatMode = Playlist.RepeatMode.OFF;
        playlistExpander.id = getClass().getName();

        Radio32381_PlaylistManager.setCurrentPlaylist(playlistExpander.build());

        intent.putExtra("com.mivorio.dev130378.app172387.PlaylistManager.extra.FILES_RES_ID", R.array.Radio32381_track_files);
        intent.putExtra("com.mivorio.dev130378.app172387.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio32381_track_titles);
        intent.putExtra("com.mivorio.dev130378.app172387.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio32381_track_descriptions);
        intent.putExtra("com.mivorio.dev130378.app172387.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio32381_track_types);

        intent.putExtra("com.mivorio.dev130378.app172387.PlaylistManager.extra.FILENAME", "Radio32381_playlist.json");
        // The manager saves after expanding, which is why the EXPANDED branch of the receiver does
        // not save again.
        intent.putExtra("com.mivorio.dev130378.app172387.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        // Shows the spinner now, or marks it pending until the menu exists.
        updateRefreshItem();
    }

    private void refreshPlaylistView() {
        if (recyclerView == null)
            return;

        if (recyclerView.getAdapter() == null) {
            // The adapter is created on the first call and later reused with the new playlist.
            recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_radio32381));
        }
        else {
            AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }

        SharedPreferences sharedPreferences = getPreferences(MODE_PRIVATE);
        if (sharedPreferences != null) {
            // Scrolls back to the first fully visible row stored by savePlaybackState, or 0 when
            // none was saved.
            int index = sharedPreferences.getInt(PREF_CURRENT_LIST_INDEX, 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(index);
        }

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean isCurrent = playlist.isSameAs(audioService.getPlaylist());
                // && binds tighter than ||, so this plays when the service is stopped, or paused
                // on a different playlist; a service paused on this playlist is left alone.
                if (audioService.isStopped() || audioService.isPaused() && !isCurrent)
                    playTrack(autoPlayTrack);
                autoPlayTrack = -1;
            }
            else {
                // Without a pending autoplay request and without playOnConnect, nothing starts.
                if (!playOnConnect)
                    return;
                boolean isCurrent = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !isCurrent)
                    playTrack(0);
            }
            playOnConnect = false;
        }
    }

    // Hands a newly loaded playlist to the audio service, keeping the current track if it is still present.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // When the service's playlist does not match this one but is the same playlist as the new
        // one, the new copy takes over the current track index. The index is the service's own if
        // its item is the playing one, otherwise the playing item is found in the new list, first
        // by equality and then by URI.
        if (audioService != null && newPlaylist != null) {
            Playlist currentPlaylist = audioService.getPlaylist();
            if (currentPlaylist != null) {
                Playlist.ensureInitialized();
                if (!currentPlaylist.matches(playlist)) {
                    if (!currentPlaylist.isSameAs(newPlaylist))
                        return;
                    int index = currentPlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(currentPlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1)
                                index = newPlaylist.indexOfUri(currentItem.uri);
                        }
                        else {
                            index = -1;
                        }
                    }
                    // An index of -1 or out of range leaves the new playlist's index as built.
                    if (newPlaylist.isValidIndex(index))
                        newPlaylist.setCurrentIndex(index);
                }
                // The new playlist takes over the service's playback state before the service
                // receives it.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    private Playlist.ShuffleMode getPlaylistMode() {
        // The saved preference wins; without it the mode comes from the local playlist, then the
        // service, then SEQUENTIAL. A saved value must be a ShuffleMode name.
        Playlist.ShuffleMode mode = getAppPreferences().contains(PREF_PLAYLIST_MODE) ? Playlist.ShuffleMode.valueOf(getAppPreferences().getString(PREF_PLAYLIST_MODE, null)) : null;
        if (mode == null) {
            if (playlist != null)
                return playlist.shuffleMode;
            if (audioService != null)
                return audioService.getShuffleMode();
            mode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return mode;
    }

    /**
     * Stores the first fully visible row, with NO_POSITION (none fully visible) becoming 0. The
     * playlist's state is stored by name and its index under "currentTrack".
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION)
                index = 0;
            SharedPreferences sharedPreferences = getPreferences(MODE_PRIVATE);
            if (sharedPreferences != null) {
                SharedPreferences.Editor editor = sharedPreferences.edit();
                if (editor != null) {
                    editor.putInt(PREF_CURRENT_LIST_INDEX, index);
                    if (playlist != null) {
                        // playbackState is read without a null check, so it must be set whenever a
                        // playlist exists.
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private SharedPreferences getAppPreferences() {
        return getSharedPreferences("com.mivorio.dev130378.app172387.AudioActivity", MODE_PRIVATE);
    }

    private boolean canWriteSettings() {
        boolean result = true;
        // Before Android M write-settings access needs no runtime check, so this is true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }
        return result;
    }

    private void updateRefreshItem() {
        // Without a menu item yet, the request is kept in progressPending and applied by
        // onCreateOptionsMenu.
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
            progressPending = false;
        }
        else {
            progressPending = true;
        }
    }

    private void hideRefreshItem() {
        if (refreshItem != null)
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, null);
        // Clears the pending flag too, so a spinner requested before the menu existed is not shown
        // later.
        progressPending = false;
    }

    private ServiceConnection pconnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // Sets serviceBound and clears the pending state from onStart, then updates the
            // controls.
            audioService = (AudioService)((ServiceBinder)service).serviceReference.get();
            serviceBound = true;
            refreshPlaybackUi();
            if (audioService != null && isPlaylistPlaying() && audioService.getState() == AudioService.PlaybackState.Paused)
                if (blinker != null) {
                    blinker.start();
                }

            if (playlist != null && audioService != null) {
                Playlist currentPlaylist = audioService.getPlaylist();
                // An empty service playlist counts as none: the service is given this activity's
                // playlist.
                boolean servicePlaylistIsValid = currentPlaylist != null && currentPlaylist.size() != 0;
                if (servicePlaylistIsValid) {
                    // If the service holds the same playlist, use its instance.
                    if (playlist.isSameAs(currentPlaylist)) {
                        // With the same playlist, the activity adopts the service's instance so
                        // both share one current index and state.
                        playlist = currentPlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(currentPlaylist);
                    }
                }
                else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }

                // A pending autoplay track wins over playOnConnect; both flags are cleared once
                // either has started a track.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    playOnConnect = false;
                }
                else if (playOnConnect) {
                    playTrack(0);
                    playOnConnect = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the flag is cleared; audioService keeps its last reference.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            cacheService = (AudioCacheService)((ServiceBinder)service).serviceReference.get();
            cacheBound = true;
            // The cache file is switched before the load request, and the sync task starts only
            // after both calls.
            cacheService.switchToFile("audio_cache.dat");
            cacheService.requestLoad("Radio32381_cache.dat");
            cacheTask = new CacheSyncTask();
            cacheTask.activity = Radio32381.this;
            cacheTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            loader = null;
        }
    };

    private void playTrack(int index) {
        // The index is set on the playlist before the service gets it, so the service starts from
        // that track.
        if (playlist != null)
            playlist.setCurrentIndex(index);
        AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
        // The track comes from the adapter; with no adapter or no item, nothing is sent.
        AudioItem currentTrack = adapter != null ? adapter.getItem(index) : null;
        if (currentTrack != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, Radio32381.this, audioService.getClass());
            intent.putExtra("com.mivorio.dev130378.app172387.extra.TRACK_INDEX", index);
            startService(intent);

            // Clearing the cached title view makes refreshPlaybackUi rewrite the title for the new
            // track.
            trackTitleView = null;
            // If the service is not yet bound, it is bound with the same play intent, and
            // onServiceConnected refreshes the controls instead.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, pconnection, Context.BIND_AUTO_CREATE);
            }
            else
                refreshPlaybackUi();
        }
    }

    @Override
    public final void onItemClick(int index) {
        // Negative indexes, such as a position not matching any row, are ignored.
        if (index < 0)
            return;

        playTrack(index);

        getEventName();
        getActivityTitleForAnalytics();
    }

    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int index) {
        if (playlist == null)
            return;

        if (!playlist.isValidIndex(index)) {
            return;
        }
        AudioItem audioItem = playlist.getItem(index);

        if (audioItem != null) {
            menu.setHeaderTitle(audioItem.title);
            menu.add(6, index, 0, R.string.audio_context_menu_track_info);
        }
        else
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        // The ringtone entry appears only on devices with a phone radio, matching the check in
        // setAsSound.
        if (ringtoneAllowed && isPhone()) {
            menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationAllowed) {
            menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmAllowed) {
            menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareAllowed) {
            menu.add(4, index, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        // Uses the same title string that onCreate puts on the toolbar.
        return getString(R.string.Radio32381_activity_title);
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
    public String[] getParentClassNamesArray() {
        // Candidate parent activity classes come from the activity_000_classes string array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared checker with this activity and the "material" argument.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }
}
