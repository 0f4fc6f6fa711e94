/*
 * Shows a radio playlist in a RecyclerView and drives a bound AudioService for playback and an
 * AudioCacheService for downloads. The playlist is built straight from resource arrays, or, when
 * the arrays mark it expandable, comes from Radio6126_PlaylistManager. That manager answers LOAD,
 * EXPAND and SAVE service requests with local broadcasts, which PlaylistManagerReceiver turns into
 * adapter and service updates. onStart binds both services and registers three receivers, and
 * onStop saves, unbinds and unregisters them, so code that touches audioService guards against
 * null. AudioServiceReceiver keeps the play, pause, time and title views in step while the service
 * plays this list, and row context menus start ringtone setting, sharing, downloads and a
 * track-info dialog.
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
import android.content.res.AssetFileDescriptor;
import android.graphics.Color;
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
 * The activity is its own button click listener, row click listener and row context-menu listener;
 * setupAdapter passes this three times when it builds the AudioListAdapter.
 */
public class Radio6126 extends MivorioActivity
	implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener
{
    /**
     * Filled from the ServiceBinder in audioConnection.onServiceConnected and cleared in
     * onDestroy; until the connection arrives it is null, which is why most methods test it first.
     */
    private AudioService audioService;
	/**
	 * Shared by every instance and used only by isParentReachable.
	 */
	private static MivorioActivity.ParentChecker helper = new MivorioActivity.ParentChecker();
	/**
	 * The Bound flags are set by the connection callbacks; the Binding flags are set just before
	 * bindService so onStart does not bind a second time while a connection is still pending.
	 * onStop clears both pairs.
	 */
	private boolean serviceBound = false;
	private boolean cacheBound = false;
	private boolean serviceBinding = false;
	private boolean cacheBinding = false;
	/**
	 * When true, setupAdapter and onServiceConnected start track 0 once both a playlist and the
	 * service exist; both clear it after use.
	 */
	private boolean refreshPending;
	/**
	 * Set when a refresh spinner was asked for before the options menu existed, so
	 * onCreateOptionsMenu can replay updateRefreshAction; saved across recreation.
	 */
	private boolean progressPending;
	/**
	 * True when Playlist.isExpandable says the resource arrays need the playlist manager; it gates
	 * the reload in onRestart and the save in onStop.
	 */
	private boolean playlistExpandable;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item; it is saved and restored with
	 * the instance state.
	 */
	private boolean refreshNeeded;
	/**
	 * These four flags gate both the context-menu entries added in onCreateItemContextMenu and the
	 * matching cases in onContextItemSelected.
	 */
	private boolean ringtoneAllowed = true;
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    private boolean shareAllowed = true;
    /**
     * When false, onCreateOptionsMenu removes the share item instead of pinning it to the toolbar.
     */
    private boolean shareMenuVisible = true;
    /**
     * Menu kind (1, 2 or 3) of a ringtone request waiting on a permission answer; -1 means nothing
     * is pending.
     */
    private int pendingPermissionRequest = -1;
   	/**
   	 * Playlist row for that pending request; -1 means nothing is pending. Both values are always
   	 * set and cleared together.
   	 */
   	private int pendingPermissionPosition = -1;
	private LocalBroadcastManager localBroadcastManager;
	private AudioServiceReceiver audioReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private AudioCacheService audioCacheService;
	private PendingLoader cacheHelper;
	private Playlist playlist;
	private MenuItem refreshItem;
	/**
	 * Overwritten from PodcastPreferences on every onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	private TextView currentTimeView;
	private SeekBar seekBar;
	protected LinearLayoutManager layoutManager;
	/**
	 * One Toast reused by showToast, so a new message replaces the shown text instead of queueing
	 * another toast.
	 */
	private Toast toast = null;
	protected RecyclerView recyclerView;
	private View trackInfoView;
	private TextView trackTitleView;
	/**
	 * Built with the no-argument constructor during construction, so it posts to the thread that
	 * created the activity; dialog work from task callbacks goes through it.
	 */
	private final Handler handler = new Handler();
	/**
	 * Track index from the launching intent's "AutoPlayTrack" extra; -1 means none. It is consumed
	 * once, by setupAdapter or onServiceConnected, and then reset to -1.
	 */
	private int autoPlayTrack = -1;
	/**
	 * Display rotation read once in onCreate; -1 if no default display was found.
	 */
	private int rotation = -1;
	/**
	 * True from onRetainCustomNonConfigurationInstance until the next onPause.
	 */
	private boolean retainingInstance;
	private CacheSyncTask cacheTask;
	private int toolbarColor;
	int accentColor = Color.WHITE;
	/**
	 * Both text colours start as white with 0xdf alpha and are replaced by applyToolbarTheme.
	 */
	private int toolbarTextColor = 0xdfffffff;
	private int toolbarTextColorAlt = 0xdfffffff;
	/**
	 * Vertical scroll of the track-info dialog; captured in onSaveInstanceState and reapplied in
	 * onPrepareDialog.
	 */
	int trackInfoScrollY;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	/**
	 * These strings hold the content of dialog 2; showTrackInfoDialog fills them, onPrepareDialog
	 * reads them, and they survive recreation through the saved instance state.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * True while dialog 2 is meant to be up; cleared by its OK and cancel handlers.
	 */
	boolean showingTrackInfo;
	/**
	 * Last text passed to setTrackTitle, saved across recreation and compared with the no_track
	 * string when playback stops.
	 */
	private String statusText;
	/**
	 * Compared with a live stream's uri by isNewTrack; volatile makes a write from another thread
	 * visible to the UI thread.
	 */
	volatile String lastBadHtml;
	/**
	 * Item whose details are being fetched for dialog 3; saved as a Parcelable so a recreated
	 * activity reopens the dialog.
	 */
	AudioItem trackInfoItem;
	TrackInfoTask trackInfoTask;
	/**
	 * Builds share text from an item: the title followed by any non-empty album, artist and year
	 * in parentheses, then the uri for remote items. Example: title "Song", album empty, artist
	 * "Band", year "1999", remote uri "u" gives "Song (Band, 1999) u". With an empty title only
	 * the uri is used. The text is passed as the argument of the listening_to string, so the
	 * result is formatted even for a null item.
	 */
	private String describeItem(AudioItem item){
		String statusText = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				String album = item.album;
				String artist = item.artist;
				String year = item.year;
				boolean showParens = false;
				boolean showAlbum = false;
				boolean showArtist = false;
				boolean showYear = false;
				if (album != null && album.length() > 0) {
					showParens = true;
					showAlbum = true;
				}
				if (artist != null && artist.length() > 0) {
					showParens = true;
					showArtist = true;
				}
				if (year != null && year.length() > 0) {
					showParens = true;
					showYear = true;
				}
				// Album, artist and year are joined with ", " in that order, and the opening
				// parenthesis is written only when at least one of them is present.
				if (showParens) {
					title = title + " (";
					if (showAlbum) {
						title = title + album;
						if (showArtist) {
							title = title + ", " + artist;
						}
						if (showYear) {
							title = title + ", " + year;
						}
					} else if (showArtist) {
						title = title + artist;
							if (showYear) {
								title = title + ", " + year;
							}
					} else if (showYear) {
							title = title + year;
					}
					title = title + ")";
				}
				// For remote items the uri is appended after a space so the shared text carries
				// the stream address.
				if (item.isRemote()) {
					if (title.length() > 0) {
						title = title + " ";
					}
					title = title + item.uri;
				}
				statusText = title;
			}
			else {
				String url = item.uri;
				if (url != null && url.length() > 0) {
					statusText = item.uri;
				}
			}
		}
		return getString(R.string.listening_to, statusText);
	}
    private boolean titleBlinkOn = false;
    // Toggles the visibility of the time display while playback is paused.
    private Blinker titleBlinker = new Blinker(new Runnable() {
        // Each run shows the time view if the flag is set and hides it otherwise, then flips the
        // flag, so successive runs alternate.
        @Override
        public void run() {
            if (currentTimeView != null) {
                int visibility;
                if (titleBlinkOn)
                    visibility = View.VISIBLE;
                else
                    visibility = View.INVISIBLE;
                currentTimeView.setVisibility(visibility);
                titleBlinkOn = !titleBlinkOn;
            }
        }
    });
    /**
     * Named preference file holding PLAYLIST_MODE and REPEAT_MODE; the list position and playback
     * state go to getPreferences instead.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev130378.app172387.AudioActivity", MODE_PRIVATE);
    }
    /**
     * A saved PLAYLIST_MODE wins; without one, the activity's playlist, then the service, and
     * finally SEQUENTIAL supply the mode. A stored name that matches no ShuffleMode constant makes
     * Enum.valueOf throw IllegalArgumentException.
     */
    private Playlist.ShuffleMode getPlaybackShuffleMode(){
        String savedMode = getPrefs().getString("PLAYLIST_MODE", null);
        Playlist.ShuffleMode playlistMode = savedMode != null ? Playlist.ShuffleMode.valueOf(savedMode) : null;
        if (playlistMode == null) {
            if (playlist != null) {
                return playlist.shuffleMode;
            }
            if (audioService != null) {
                return audioService.getShuffleMode();
            }
            playlistMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return playlistMode;
    }
    private void expandPlaylist() {
        // Builds an empty playlist descriptor carrying path, modes and this class's name as id,
        // stores it in the manager's static slot, and then starts EXPAND with the resource array
        // ids. The result comes back as a PLAYLIST_EXPANDED or ERROR broadcast.
        Intent i = new Intent("com.mivorio.dev130378.app172387.Radio6126.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio6126_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio6126/radio_playlist_172387_130378_6126";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getPlaybackShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.id = getClass().getName();
        // Stored before startService, so the descriptor is already in place when the manager
        // handles EXPAND.
        Radio6126_PlaylistManager.setCurrentPlaylist(expander.build());
        i.putExtra("com.mivorio.dev130378.app172387.PlaylistManager.extra.FILES_RES_ID", R.array.Radio6126_track_files);
        i.putExtra("com.mivorio.dev130378.app172387.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio6126_track_titles);
        i.putExtra("com.mivorio.dev130378.app172387.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio6126_track_descriptions);
        i.putExtra("com.mivorio.dev130378.app172387.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio6126_track_types);
        i.putExtra("com.mivorio.dev130378.app172387.PlaylistManager.extra.FILENAME", "Radio6126_playlist.json");
        i.putExtra("com.mivorio.dev130378.app172387.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(i);
        // Shows the refresh spinner, or marks it pending when the menu is not built yet.
        updateRefreshAction();
    }
    private void savePlaybackState() {
        if (layoutManager != null) {
            // findFirstCompletelyVisibleItemPosition returns NO_POSITION when no row is fully
            // visible, for example with an empty list, and that is stored as 0. The value goes to
            // the activity's getPreferences store, not the getPrefs file; setupAdapter reads
            // listIndex back.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            // For example, an empty list reports NO_POSITION (-1) here, and 0 is stored instead.
            if (index == RecyclerView.NO_POSITION)
                index = 0;
            SharedPreferences settings  = getPreferences(MODE_PRIVATE);
            if (settings != null) {
                SharedPreferences.Editor editor = settings.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    // playerState and currentTrack are written only when a playlist exists;
                    // otherwise only listIndex changes.
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    // commit writes synchronously, so the values are on disk before onPause
                    // returns.
                    editor.commit();
                }
            }
        }
    }
    /**
     * Creates the adapter on the first call and afterwards only swaps its playlist, then restores
     * the saved scroll row from listIndex and settles any pending auto-play.
     */
    private void setupAdapter() {
        if (recyclerView == null)
            return;
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_radio6126));
        }
        else {
            AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        SharedPreferences settings = getPreferences(MODE_PRIVATE);
        if (settings != null) {
            int position = settings.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(position);
        }
        // Auto-play takes precedence over refreshPending, and both need the service to be bound.
        if (playlist != null && audioService != null) {
            boolean isAutoPlaying = false;
            if (autoPlayTrack >= 0) {
                isAutoPlaying = true;
                boolean isSameList = playlist.isSameAs(audioService.getPlaylist());
                // Starts the requested track only when the service is stopped, or paused on a
                // different list. Example: autoPlayTrack 2 while the service is paused on this
                // same list plays nothing, yet autoPlayTrack is still reset to -1.
                if (audioService.isStopped() || (audioService.isPaused() && !isSameList))
                    playTrack(autoPlayTrack);
                autoPlayTrack = -1;
            }
            if (!isAutoPlaying && refreshPending) {
                boolean isSameList = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isSameList))
                    playTrack(0);
            }
            // Cleared whenever the playlist and service are both present, whether or not a track
            // was started.
            refreshPending = false;
        }
    }
    /**
     * Exactly one of the play and pause buttons is visible; pause shows only when isPlaying is
     * true and the service is playing this activity's list. The buttons are looked up lazily and
     * cached.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean isPlayingThisList = isPlaying && isPlayingThisPlaylist();
        if (playButton == null)
        	playButton = findViewById(R.id.play);
        if (playButton != null) {
            if (isPlayingThisList)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }
        if (pauseButton == null)
        	pauseButton = findViewById(R.id.pause);
        if (pauseButton != null) {
            if (isPlayingThisList)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }
    /**
     * The time view is looked up once and cached; onStop does not clear it.
     */
    private void setTimeText(String timeText) {
        if (currentTimeView == null)
        	currentTimeView = findViewById(R.id.time_current);
        if (currentTimeView != null)
        	currentTimeView.setText(timeText);
    }
    /**
     * Polls the service position and reschedules itself every 1000 ms only while the service
     * reports playing, so the chain ends on its own after pause or stop. A position of -1 is shown
     * as 0:00. It posts on the seek bar when one is cached and on the time view otherwise.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
		        if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setTimeText(TimeFormatter.format(position));
                    }
                    else {
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000);
                }
                else {
                    int position = audioService.getPosition();
                    if (position != -1)
                        setTimeText(TimeFormatter.format(position));
                    else
                        setTimeText("0:00");
		            if (audioService.isPlaying())
                    	currentTimeView.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };
    /**
     * Checks in order: external storage mounted, a playlist, a valid row, not a live stream, and
     * for ringtones a phone radio. Each failure shows a long toast naming the sound type; success
     * hands the item, the playlist folder and the RingtoneManager type to SetRingtoneService.
     */
    private void setRingtoneOrSound(int position, int type) {
        boolean hasExternalStorage = false;
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state))
            hasExternalStorage = true;
        if (hasExternalStorage) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        String typeName = getRingtoneTypeName(type);
                        String message = getString(R.string.unable_to_set_live_stream, typeName);
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    }
                    else if ( ! isPhoneAvailable() && type == RingtoneManager.TYPE_RINGTONE) {
                        String message = getString(R.string.unable_to_set_ringtone_on_wifi);
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    }
                    else {
                        Intent i = new Intent(this, SetRingtoneService.class);
                        i.putExtra("com.mivorio.dev130378.app172387.SetRingtoneService.AUDIO_ITEM", item);
                        i.putExtra("com.mivorio.dev130378.app172387.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        i.putExtra("com.mivorio.dev130378.app172387.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(i);
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            String typeName = getRingtoneTypeName(type);
            String message = getString(R.string.unable_to_set_no_external_storage, typeName);
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }
    /**
     * Maps the three RingtoneManager types to display strings; any other value throws
     * IllegalArgumentException, so callers pass only those constants.
     */
    private String getRingtoneTypeName(int type) {
        String typeName;
        switch (type) {
        case RingtoneManager.TYPE_RINGTONE:
            typeName = getString(R.string.ringtone);
            break;
        case RingtoneManager.TYPE_NOTIFICATION:
            typeName = getString(R.string.notification_sound);
            break;
        case RingtoneManager.TYPE_ALARM:
            typeName = getString(R.string.alarm_sound);
            break;
        default:
            throw new IllegalArgumentException("Invalid type: " + type);
        }
        return typeName;
    }
    /**
     * Writes the mode to the activity's list, the service's current list and the PLAYLIST_MODE
     * preference, so getPlaybackShuffleMode returns it afterwards. The options-menu paths pass
     * null and change the mode without a toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message)
    {
        if (playlist != null)
            playlist.shuffleMode = shuffleMode;
        Playlist servicePlaylist = null;
        if (audioService != null)
            servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist != null)
            servicePlaylist.shuffleMode = shuffleMode;
        SharedPreferences settings = getPrefs();
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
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
     * The service gets the mode through setRepeatMode, the local list through its field, and the
     * REPEAT_MODE preference keeps it for the next playlist that is loaded or expanded.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
    {
        if (audioService != null)
            audioService.setRepeatMode(repeatMode);
        if (playlist != null)
            playlist.repeatMode = repeatMode;
        SharedPreferences settings = getPrefs();
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }
    /**
     * Empty or null messages are ignored; otherwise the single cached Toast gets the new text and
     * is shown again.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }
    private void startBlinking() {
        if (titleBlinker != null)
            titleBlinker.start();
    }
    /**
     * Restores visibility after stopping, because the blinker may have stopped while the time was
     * hidden. Nothing happens when the time view has not been looked up yet.
     */
    private void stopBlinking() {
        if (titleBlinker != null && currentTimeView != null) {
            titleBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }
    /**
     * Marks the row current in the playlist, hands the playlist to the service and sends its play
     * action with TRACK_INDEX. The item comes from the adapter, so recyclerView must already
     * exist. If the service is not bound, the same intent is used to bind, and onServiceConnected
     * then syncs the UI.
     */
    private void playTrack(int index) {
        if (playlist != null)
            playlist.setCurrentIndex(index);
        AudioItem item = null;
        AudioListAdapter playlistAdapter = (AudioListAdapter)recyclerView.getAdapter();
        if (playlistAdapter != null)
            item = playlistAdapter.getItem(index);
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
        	audioService.setAutoPlay(false);
            Intent i = new Intent(audioService.getPlayAction(), null, Radio6126.this, audioService.getClass());
			i.putExtra("com.mivorio.dev130378.app172387.extra.TRACK_INDEX", index);
			startService(i);
            // Clearing the cached title view makes the next syncPlayerUi fetch the now-playing
            // text again, because it sets the title only when this reference is null.
            trackTitleView = null;
            if (!serviceBound) {
                serviceBinding = true;
                bindService(i, audioConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                syncPlayerUi();
            }
        }
    }

    /**
     * Records the text in statusText before touching the view, so the title is kept for saving
     * even when the view cannot be found.
     */
    private void setTrackTitle(String title) {
		statusText = title;
        if (trackTitleView == null)
            trackTitleView = findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(title);
    }

    /**
     * Asks the manager to load the saved JSON playlist, passing the age limit in milliseconds:
     * onCreate and onRestart pass 24*60*60*1000 = 86,400,000, and onCreate passes 0 when track
     * info is showing. The answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAgeMillis) {
	    Intent load = new Intent("com.mivorio.dev130378.app172387.Radio6126.PlaylistManager.action.LOAD", null, Radio6126.this, Radio6126_PlaylistManager.class);
	    load.putExtra("com.mivorio.dev130378.app172387.PlaylistManager.extra.FILENAME", "Radio6126_playlist.json");
	    load.putExtra("com.mivorio.dev130378.app172387.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
	    startService(load);
	}
    /**
     * Puts the current playlist in the manager's static slot before starting SAVE, so the manager
     * writes this list to the JSON file.
     */
    private void savePlaylist() {
        Intent save = new Intent("com.mivorio.dev130378.app172387.Radio6126.PlaylistManager.action.SAVE", null, this, Radio6126_PlaylistManager.class);
        save.putExtra("com.mivorio.dev130378.app172387.PlaylistManager.extra.FILENAME", "Radio6126_playlist.json");
        Radio6126_PlaylistManager.setCurrentPlaylist(playlist);
        startService(save);
    }
    /**
     * Does nothing unless the service is playing this activity's list. With an active service it
     * refreshes title, time and buttons and restarts the once-a-second updater; removing the
     * callback first keeps only one update chain running.
     */
    private void syncPlayerUi() {
        if (audioService != null && isPlayingThisPlaylist()) {
            if (audioService.isActive()) {
                if (trackTitleView == null)
                    setTrackTitle(audioService.getNowPlayingText());
                int position = audioService.getPosition();
                if (position != -1)
                    setTimeText(TimeFormatter.format(position));
                else
                	setTimeText("0:00");
                boolean playing = audioService.isPlaying();
                if (playing && currentTimeView != null) {
                    currentTimeView.removeCallbacks(progressUpdater);
                    currentTimeView.postDelayed(progressUpdater, 1000);
                }
            } else {
            	setTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }
    /**
     * Runs once per cache-service connection and is cancelled in onStop. doInBackground reads the
     * activity's fields from a background thread, reconciles each tracked cache record with the
     * files on disk and with what the service is playing, and returns whether anything changed;
     * onPostExecute then refreshes the adapter.
     */
    final class CacheSyncTask extends AsyncTask<Object, Object, Boolean> {
        Radio6126 activity;

        @Override
        protected void onCancelled() {
        }

        @Override
        protected Boolean doInBackground(Object... data) {
            boolean changed = false;
            AudioCacheService cacheService = activity.audioCacheService;
            Playlist playlist = activity.playlist;
            AudioService audioService = activity.audioService;
            if (playlist != null && cacheService != null) {
                boolean syncIsOn = NetworkState.isDownloadAllowed();
                if (audioService != null) {
	                boolean isListPlaying = playlist.isSameAs(audioService.getPlaylist());
	                // When another list is playing, an empty item is compared instead, so no row
	                // counts as the playing track.
	                AudioItem item = isListPlaying ? audioService.getCurrentItem() : AudioItem.empty();
	                int count = playlist.size();
	                // isCancelled is checked before each row, so cancelling in onStop stops the
	                // scan between items.
	                for (int i = 0; i < count && !isCancelled(); i++) {
	                    AudioItem checkItem = playlist.getItem(i);
	                    if (checkItem != null) {
	                        String url = checkItem.uri;
	                        boolean isPlayingTrack = checkItem.isSameTrack(item);
	                        if (cacheService.isTracked(url)) {
	                            CacheItem download = cacheService.getCacheItem(url);
	                            // A flagged record loses its flag when its file
	                            // is missing. A DOWNLOADED record is flagged when its file exists
	                            // and reset to NONE otherwise; both count as a change.
	                            if (download.pinned) {
	                                if (cacheService == null || download.fileName == null || download.fileName.length() <= 0 || !new File(cacheService.getCachedPath(download.fileName)).exists()) {
	                                    cacheService.setItemFlag(url, false);
	                                    changed = true;
	                                }
	                            } else if (download.state == CacheItem.CacheState.DOWNLOADED) {
	                                if (cacheService == null || download.fileName == null || download.fileName.length() <= 0 || !new File(cacheService.getCachedPath(download.fileName)).exists()) {
	                                    cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
	                                } else {
	                                    cacheService.setItemFlag(url, true);
	                                }
	                                changed = true;
	                            }
	                            CacheItem.CacheState state = download.state;
	                            // Queued records start downloading only when NetworkState allows
	                            // downloads and the item is downloadable and not a live stream.
	                            if (syncIsOn && state == CacheItem.CacheState.QUEUED) {
	                                if (checkItem.isDownloadable() && !checkItem.type.isLiveStream())
	                                    cacheService.downloadFile(checkItem.uri);
	                            }
	                            else if ((state == CacheItem.CacheState.PLAYING ||
	                                        state == CacheItem.CacheState.STREAMING)) {
	                                // A record still marked PLAYING or STREAMING is set to STOPPED
	                                // unless it is the track this list is playing now, which
	                                // clears a status that no longer holds.
	                                if ( ! isListPlaying || ! isPlayingTrack) {
	                                    cacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
	                                    changed = true;
	                                }
	                            }
	                        }
	                        // The track that is playing gets STREAMING or PLAYING, or PAUSED when
	                        // paused. These writes count as a change on every pass, so the adapter
	                        // redraws even when the status was already correct.
	                        if (isListPlaying && isPlayingTrack) {
	                            if (audioService.isPlaying()) {
	                                if (audioService.isStreaming())
	                                    cacheService.setItemStatus(url, CacheItem.CacheState.STREAMING);
	                                else {
	                                    cacheService.setItemStatus(url, CacheItem.CacheState.PLAYING);
	                                }
	                                changed = true;
	                            }
	                            else if (audioService.isPaused()) {
	                                cacheService.setItemStatus(url, CacheItem.CacheState.PAUSED);
	                                changed = true;
	                            }
	                        }
	                    }
	                }
                } else {
                    // With no audio service, only the file checks for flagged and downloaded
                    // records run; no downloads start and no play states change.
                    int count = playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem checkItem = playlist.getItem(i);
                        if (checkItem != null) {
                            String url = checkItem.uri;
                            if (cacheService.isTracked(url)) {
                                CacheItem download = cacheService.getCacheItem(url);
                                if (download.pinned) {
                                    if (cacheService == null || download.fileName == null || download.fileName.length() <= 0 || !new File(cacheService.getCachedPath(download.fileName)).exists()) {
                                        cacheService.setItemFlag(url, false);
                                        changed = true;
                                    }
                                } else if (download.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheService == null || download.fileName == null || download.fileName.length() <= 0 || !new File(cacheService.getCachedPath(download.fileName)).exists()) {
                                        cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    } else {
                                        cacheService.setItemFlag(url, true);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }
            return changed;
        }
        @Override
        protected void onPostExecute(Boolean changed) {
            // A cancelled task skips the adapter refresh, since the activity may be stopping.
            if (!isCancelled()) {
                if (changed.booleanValue()) {
                    if (activity.recyclerView != null) {
                        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }
    /**
     * Swaps the refresh item's icon for the refresh_progress layout. Without a menu item yet,
     * progressPending is set instead and onCreateOptionsMenu applies it later.
     */
    private void updateRefreshAction() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
            progressPending = false;
        }
        else
            progressPending = true;
    }
    /**
     * Restores the normal refresh icon and clears any spinner still pending.
     */
    private void hideRefreshAction() {
        if (refreshItem != null)
        	android.support.v4.view.MenuItemCompat.setActionView(refreshItem, null);
        progressPending = false;
    }
    /**
     * Runs on the handler's thread, removes the progress dialog 3, fills the dialog 2 fields and
     * shows dialog 2. When station info is present and not ShoutcastInfo.empty() by reference, the
     * song title is added below the item title after a blank line, and status, listener counts and
     * bitrate fill the station section. Example: item "Station", song "Tune" gives "Station", two
     * line separators, then "Tune". Artist, album and year are cleared so those sections stay
     * hidden.
     */
    void showTrackInfoDialog(final AudioItem item, final ShoutcastInfo info) {
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    String lineSeparator = System.getProperty("line.separator");
                    String scStatus = "";
                    if (info != null && info != ShoutcastInfo.empty()) {
                        if (info.getSongTitle().length() > 0)
                            trackInfoTitle = item.title + lineSeparator + lineSeparator + info.getSongTitle();
                        else
                            trackInfoTitle = item.title;
                        scStatus = getString(info.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
                        scStatus += lineSeparator +
                                getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + lineSeparator +
                                getString(R.string.metadata_peak_listeners, info.peakListeners) + lineSeparator +
                                getString(R.string.metadata_max_listeners, info.maxListeners) + lineSeparator +
                                getString(R.string.metadata_bitrate, info.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                    }
                    trackInfoShoutcast = scStatus;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                }
            });
        }
    }
    /**
     * A null url counts as not new, so onPrepareDialog opens the dialog without starting a stream
     * fetch.
     */
    private boolean isNewTrack(String expectedHtml) {
        return expectedHtml != null && !expectedHtml.equals(lastBadHtml);
    }
    private ServiceConnection audioConnection = new ServiceConnection() {
        // Stores the service, syncs the UI and starts blinking if this list is paused. A service
        // with no list or an empty list receives this list. If the service already holds the same
        // list, the activity adopts the service's instance so index and state match what plays. A
        // different non-empty list is left alone. A pending auto-play or refreshPending then
        // starts a track without checking the service state.
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;
            syncPlayerUi();
            if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }
                else {
                    if (playlist.isSameAs(servicePlaylist)) {
                        // From here the activity and the service share one Playlist object, so
                        // later index changes in either are seen by both.
                        playlist = servicePlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    refreshPending = false;
                }
                else if (refreshPending){
                    playTrack(0);
                    refreshPending = false;
                }
            }
        }
        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
	    public void onServiceConnected(ComponentName className, IBinder binder) {
	        // Points the cache service at the audio_cache.dat file, requests the
	        // Radio6126_cache.dat load, then starts a fresh CacheSyncTask that reads this
	        // activity's fields.
	        audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
	        cacheBound = true;
	        audioCacheService.switchToFile("audio_cache.dat");
	        audioCacheService.requestLoad("Radio6126_cache.dat");
	        cacheTask = new CacheSyncTask();
	        cacheTask.activity = Radio6126.this;
	        cacheTask.execute();
	    }
        @Override
	    public void onServiceDisconnected(ComponentName name) {
	        // Only the cache flags and cacheHelper are reset; cacheBinding stays as it was until
	        // onStop.
	        cacheBound = false;
	        cacheHelper = null;
	    }
	};

    /**
     * Handles the manager's broadcasts. LOADED and EXPANDED replace the playlist, apply the saved
     * modes, hand the list to the service and rebind the adapter. NOT_LOADED falls back to
     * expandPlaylist. Among the error statuses only ERROR_EXPANDING has an effect, hiding the
     * spinner. An unknown status name makes PlaylistStatus.valueOf throw.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver{
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev130378.app172387.Radio6126.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist field is replaced, so it compares the service's
                // list with the list shown before this broadcast; a service with no list also
                // counts.
                boolean hasPlayingList = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(getPrefs().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
                Playlist.ShuffleMode shuffleMode = getPlaybackShuffleMode();
                Playlist loaded = Radio6126_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    // Every list that arrives gets the saved repeat mode and shuffle from
                    // getPlaybackShuffleMode, whatever modes it carried.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    applyPlaylistToService(playlist);
                    setupAdapter();
                    // Writes the loaded list back with the applied modes; the EXPANDED branch
                    // skips this because its request already asked the manager to save after
                    // expanding.
                    savePlaylist();
                    if (hasPlayingList) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    syncPlayerUi();
                    if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            }
            else if ("com.mivorio.dev130378.app172387.Radio6126.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            }
            else if ("com.mivorio.dev130378.app172387.Radio6126.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean hasPlayingList = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                // REPEAT_MODE defaults to OFF when never saved, replacing the OFF that
                // expandPlaylist put in the descriptor with the user's saved choice.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(getPrefs().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
                Playlist.ShuffleMode shuffleMode = getPlaybackShuffleMode();
                Playlist expanded = Radio6126_PlaylistManager.getCurrentPlaylist();
                if (expanded != null) {
                    playlist = expanded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    applyPlaylistToService(playlist);
                    setupAdapter();
                    if (hasPlayingList) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // Runs even when no expanded list was returned, so the spinner never stays up
                // after an EXPANDED broadcast.
                hideRefreshAction();
            }
            else if ("com.mivorio.dev130378.app172387.Radio6126.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.mivorio.dev130378.app172387.Radio6126.PlaylistManager.broadcast.ERROR".equals(action)) {
                String value = intent.getStringExtra("com.mivorio.dev130378.app172387.PlaylistManager.extra.STATUS");
                if (value != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(value);
                    switch (status) {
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

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev130378.app172387.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev130378.app172387.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }
    // Hands the playlist to the service, keeping the service's current track when it plays the same list.
    private void applyPlaylistToService(Playlist list) {
        // Nothing happens without a service or a list. A service with no list simply receives this
        // one.
        if (audioService != null && list != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                // Playlist.ensureInitialized runs before the comparisons.
                Playlist.ensureInitialized();
                if (!servicePlaylist.matches(playlist)) {
                    // A service playing a different list keeps it; the method returns without
                    // handing anything over.
                    if (!servicePlaylist.isSameAs(list))
                        return;
                    int index = servicePlaylist.getCurrentIndex();
                    // The service's index is trusted only when its item equals the service's
                    // current item; otherwise the current item is looked up in the new list, first
                    // as an item and then by uri. Example: service index 4 holds another track,
                    // the current item sits at row 7 of the new list, so row 7 becomes current. An
                    // index of -1 leaves the list's current row unchanged.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = list.indexOf(currentItem);
                            if (index == -1)
                                index = list.indexOfUri(currentItem.uri);
                        }
                        else
                            index = -1;
                    }
                    if (list.isValidIndex(index))
                        list.setCurrentIndex(index);
                }
                // The list takes the service's playback state, so list rows show what is really
                // playing.
                list.playbackState = audioService.getState();
            }
            audioService.setPlaylist(list);
            audioService.playerType = 3;
        }
    }
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Every broadcast is ignored unless the service is playing this activity's list, so another
     * list's playback never changes these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingThisPlaylist())
                return;
            if ("com.mivorio.dev130378.app172387.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.mivorio.dev130378.app172387.extra.STATE");
                // Enum.valueOf throws if the STATE extra is missing or unknown.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                // Stopped resets seek bar, time and buttons and stops blinking; the title is
                // blanked unless it already shows the no_track text.
                case Stopped:
                	if (seekBar == null)
                		seekBar = findViewById(R.id.seekbar);
                	if (seekBar != null)
                		seekBar.setProgress(0);
	                setTimeText("0:00");
                    updatePlayPauseButtons(false);
                    stopBlinking();
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle("");
                    }
                    break;
                // Preparing already shows the pause button and the service's now-playing text, and
                // zeroes the time.
                case Preparing:
                    if (audioService != null) {
                        String title = audioService.getNowPlayingText();
                        setTrackTitle(title);
                    }
                    updatePlayPauseButtons(true);
                    stopBlinking();
                	if (seekBar != null)
                		seekBar.setProgress(0);
	                setTimeText("0:00");
                    break;
                case Playing:
                    syncPlayerUi();
                    updatePlayPauseButtons(true);
                    stopBlinking();
                    break;
                case Paused:
                    updatePlayPauseButtons(false);
                    startBlinking();
                    break;
                default:
                    break;
                }
                // Every state change redraws the list so each row's play indicator follows the
                // service.
                RecyclerView.Adapter sviewAdapter = recyclerView.getAdapter();
                if (sviewAdapter != null)
                    sviewAdapter.notifyDataSetChanged();
            }
            else if ("com.mivorio.dev130378.app172387.broadcast.POSITION_CHANGED".equals(action)) {
            	if (seekBar != null) {
	                // A missing SEEK_POSITION extra reads as 0 and shows as the formatted zero
	                // time.
	                int position = intent.getIntExtra("com.mivorio.dev130378.app172387.extra.SEEK_POSITION", 0);
            		seekBar.setProgress(position);
               		setTimeText(TimeFormatter.format(position));
            	}
            	else {
	                int position = intent.getIntExtra("com.mivorio.dev130378.app172387.extra.SEEK_POSITION", 0);
               		setTimeText(TimeFormatter.format(position));
            	}
            }
            else if ("com.mivorio.dev130378.app172387.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)){
                String nowPlaying = intent.getStringExtra("com.mivorio.dev130378.app172387.extra.NOW_PLAYING_TEXT");
                // Empty text becomes no_track. While the service is stopped and a real title is
                // showing, new text blanks the title instead.
                if (nowPlaying == null || nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.no_track);
				}
                else if (audioService != null &&
                        (audioService.getState() == AudioService.PlaybackState.Stopped &&
                                statusText != null && !statusText.equals(getString(R.string.no_track)))) {
                    nowPlaying = "";
                }
                setTrackTitle(nowPlaying);
            }
            else if ("com.mivorio.dev130378.app172387.broadcast.TRACK_CHANGED".equals(action)){
            }
            else if ("com.mivorio.dev130378.app172387.broadcast.ERROR".equals(action)) {
                // Service error messages replace the track title; a null message leaves the title
                // as it is.
                String message = intent.getStringExtra("com.mivorio.dev130378.app172387.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }
    /**
     * Fixed type string for the base class's analytics.
     */
    @Override
    protected String getActivityTypeForAnalytics() {
	    return "Radio";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
	    return getString(R.string.Radio6126_activity_title);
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

	/**
	 * Delegates to the shared ParentChecker with the "material" key.
	 */
	@Override
	protected boolean isParentReachable() {
		return helper.isReachable(this, "material");
	}

	@Override
	protected void onToolbarSwatchReady(int color, int textColor) {
		if (color != Color.WHITE) {
			toolbarColor = color;
			LinearLayout musicContainer = findViewById(R.id.music_controls);
			if (musicContainer != null) {
				musicContainer.setBackgroundColor(toolbarColor);
			}
		}
		applyToolbarTheme(textColor);
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}
	/**
	 * A white text colour is treated as unset and replaced by the contrast colour of the toolbar
	 * theme's primary colour, when that theme attribute resolves. The alternate colour starts
	 * equal to the text colour and is recomputed from the theme. Play, pause and stop icons are
	 * tinted with SRC_IN, and the title and time get the same colour.
	 */
	private void applyToolbarTheme(int textColor) {
		if (textColor == Color.WHITE) {
		    int themeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
		    if (themeId != 0) {
		        int overlayColor = ThemeUtils.getPrimaryColor(this, themeId);
		        textColor = ThemeUtils.getContrastColor(overlayColor);
			    toolbarTextColor = textColor;
		    }
		} else {
			toolbarTextColor = textColor;
		}
		toolbarTextColorAlt = toolbarTextColor;

		int themeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
		if (themeId != 0) {
		    int overlayColor = ThemeUtils.getPrimaryColor(this, themeId);
		    toolbarTextColorAlt = ThemeUtils.getSecondaryColor(overlayColor, toolbarTextColor);
		}

		ImageView playView = findViewById(R.id.play);
		if (playView != null)
			playView.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
		ImageView pauseView = findViewById(R.id.pause);
		if (pauseView != null)
			pauseView.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
		TextView titleView = findViewById(R.id.track_title);
		if (titleView != null)
			titleView.setTextColor(toolbarTextColor);
		TextView timeView = findViewById(R.id.time_current);
		if (timeView != null)
			timeView.setTextColor(toolbarTextColor);
		ImageView stopView = findViewById(R.id.stop);
		if (stopView != null)
			stopView.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 50 comes from requestWriteSettingsPermission. If the system settings screen
        // granted write access and a request is still pending, the flow continues to the storage
        // check; otherwise the pending pair is cleared. super always runs afterwards.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingPermissionRequest != -1 && pendingPermissionPosition != -1){
                    int request = pendingPermissionRequest;
                    int position = pendingPermissionPosition;
                    setRingtoneWithPermission(request, position);
                }
            }
            else {
                pendingPermissionRequest = -1;
                pendingPermissionPosition = -1;
            }
        }
		super.onActivityResult(requestCode, resultCode, data);
	}
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio6126_activity_title);
        ViewStub radioControlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (radioControlsStub != null) {
            radioControlsStub.setLayoutResource(R.layout.radio_controls);
            // With NO_ID the inflated controls keep the ids from their own layout, so the play,
            // pause and stop lookups below find them.
            radioControlsStub.setInflatedId(ViewStub.NO_ID);
            View radioControls = radioControlsStub.inflate();
            if (radioControls == null) {
                radioControlsStub.setVisibility(View.GONE);
            }
        }
        if (playButton == null)
            playButton = findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);
        if (pauseButton == null)
            pauseButton = findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);
        if (stopButton == null)
            stopButton = findViewById(R.id.stop);
        if (stopButton != null)
            stopButton.setOnClickListener(this);

        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // Row changes do not resize the RecyclerView, so it can skip layout passes on adapter
        // updates.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        boolean showTrackInfo = false;
        // accentColor starts as white, so this always loads the default colour on a new instance.
        if (accentColor == Color.WHITE) {
            accentColor = AppColors.getDefaultColor(this);
        }
        if (savedInstanceState != null) {
            showTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = showTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            // A saved trackInfoItem means a fetch was in progress, so the activity counts as
            // showing track info and loads with age 0.
            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
                showTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
		        setTrackTitle(statusText);
            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent i = getIntent();
        if (i != null) {
            int index = i.getIntExtra("AutoPlayTrack", -1);
            autoPlayTrack = index;
        }
        refreshPending = false;
        // When the manager is already loading or expanding, no new request is sent; its broadcast
        // delivers the list.
        if (!Radio6126_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio6126_track_types, R.array.Radio6126_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;
                long loadAge = 24 * 60 * 60 * 1000;
                if (showingTrackInfo || showTrackInfo)
                    loadAge = 0;
                loadPlaylist(loadAge);
            }
            else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Radio6126/radio_playlist_172387_130378_6126";
                Playlist.PlaylistExpander resourceExpander = expander.fromResources(this,
                        R.array.Radio6126_track_files, R.array.Radio6126_track_titles,
                        R.array.Radio6126_track_descriptions, R.array.Radio6126_track_types);
                resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceExpander.shuffleMode = getPlaybackShuffleMode();
                resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
                resourceExpander.id = getClass().getName();
                // This path skips the manager entirely and binds the adapter immediately; no LOAD
                // or EXPAND broadcast follows.
                playlist = resourceExpander.build();
                setupAdapter();
            }
        }
        else {
            // After recreation the flags come from the saved state, so they are recomputed only on
            // a fresh start.
            if (savedInstanceState == null) {
	            playlistExpandable = Playlist.isExpandable(this, R.array.Radio6126_track_types, R.array.Radio6126_track_files);
	            refreshNeeded = playlistExpandable;
            }
            if (Radio6126_PlaylistManager.isExpanding(this))
                updateRefreshAction();
        }
        // Volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdLoader.load(this, (LinearLayout)findViewById(R.id.contentAdLayout));
        WindowManager wm = (WindowManager) this.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null)
            rotation = display.getRotation();
        // White asks applyToolbarTheme for the theme's contrast colour until onToolbarSwatchReady
        // delivers the real one.
        applyToolbarTheme(Color.WHITE);
    }
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
        case 2:
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            return new android.support.v7.app.AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // OK and cancel both clear the flag so a later recreation does not
                            // reopen the dialog.
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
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
                public void onCancel(DialogInterface dialog) {
                    // Cancelling the progress dialog cancels the fetch and removes dialog 3, so
                    // the next request builds it anew and runs onPrepareDialog again.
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
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.load(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }
    @Override
    protected void onDestroy() {
        // The fetch task is cancelled so its callback does not post dialogs for a finished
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
    public boolean onContextItemSelected(MenuItem item) {
        int rowId = item.getItemId();
        if (rowId == -1)
            return super.onContextItemSelected(item);
        int action = item.getGroupId();
        switch (action) {
        case 1:
            // Groups 1 to 3 first need system write-settings access; without it the settings
            // screen is offered and the request resumes in onActivityResult.
            if (ringtoneAllowed) {
                if (canWriteSettings())
                    setRingtoneWithPermission(1, rowId);
                else
                    requestWriteSettingsPermission(1, rowId);
                }
            break;
        case 2:
            if (notificationAllowed) {
                if (canWriteSettings())
                    setRingtoneWithPermission(2, rowId);
                else
                    requestWriteSettingsPermission(2, rowId);
            }
            break;
        case 3:
            if (alarmAllowed) {
                if (canWriteSettings())
                    setRingtoneWithPermission(3, rowId);
                else
                    requestWriteSettingsPermission(3, rowId);
                }
            break;
        case 4: {
            if (!shareAllowed)
                break;
            Intent shareIntent = null;
            if (playlist != null) {
                AudioItem trackItem = playlist.getItem(rowId);
                if (trackItem != null) {
                    // Shares the row's described text as plain text; if it is empty the app name
                    // is used instead.
                    String statusText = describeItem(trackItem);
                    if (statusText.length() == 0)
                        statusText = getString(R.string.listening_to, AppColors.getAppName(this, accentColor));
                    shareIntent = new Intent(Intent.ACTION_SEND);
                    shareIntent.setType("text/plain");
                    shareIntent.putExtra(Intent.EXTRA_TEXT, statusText);
                }
                else
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
            else
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            if (shareIntent != null) {
                startActivity(shareIntent);
            }
            break;
            }
        case 6: {
            if (playlist != null) {
                AudioItem trackItem = playlist.getItem(rowId);
                if (trackItem != null) {
                    // Opening dialog 3 starts the fetch in onPrepareDialog, which reads
                    // trackInfoItem.
                    trackInfoItem = trackItem;
                    showDialog(3);
                }
            }
            break;
            }
        case 11: {
            if (playlist != null) {
                AudioItem trackItem = playlist.getItem(rowId);
                if (trackItem != null && trackItem.isDownloadable() && !trackItem.type.isLiveStream()) {
                    // Two different request codes from RequestCodes.next keep the play and load
                    // PendingIntents distinct, so one does not replace the other.
                    int customResultId = RequestCodes.next();
        	        Playlist currentPlaylist = playlist;
        	        String title = trackItem.title;
                    // The play intent carries the row, player type, playlist id, manager prefix,
                    // title and a PendingIntent that reloads the JSON playlist; it is handed to
                    // the cache service to fire once the download allows playback.
                    Intent playIntent = new Intent("com.mivorio.dev130378.app172387.audio.action.PLAY", null, Radio6126.this, AudioService.class);
                    playIntent.putExtra("com.mivorio.dev130378.app172387.extra.TRACK_INDEX", rowId);
                    playIntent.putExtra("com.mivorio.dev130378.app172387.extra.PLAYER_TYPE", 3);
                    if (currentPlaylist != null)
                        playIntent.putExtra("com.mivorio.dev130378.app172387.extra.PLAYLIST_ID", currentPlaylist.id);
                    playIntent.putExtra("com.mivorio.dev130378.app172387.extra.PLAYLIST_MANAGER_PREFIX", Radio6126_PlaylistManager.getActionPrefix());
    	            if (title != null && ! title.isEmpty())
    	                playIntent.putExtra("com.mivorio.dev130378.app172387.extra.TITLE", title);
    	            Intent loadIntent = Radio6126_PlaylistManager.createLoadIntent(this, "Radio6126_playlist.json");
    	            int loadResultId = RequestCodes.next();
    	            PendingIntent loadPi = PendingIntent.getService(this, loadResultId, loadIntent, 0);
    	            playIntent.putExtra("com.mivorio.dev130378.app172387.extra.PLAYLIST_LOAD_INTENT", loadPi);
                    PendingIntent pi = PendingIntent.getService(this, customResultId, playIntent, 0);
	                if (pi != null) {
	                    if (audioCacheService != null) {
	                        audioCacheService.download(trackItem.uri, false, true, pi);
	                    }
	                    else {
		                    // Without a bound cache service the same download is requested through
		                    // a DOWNLOAD intent carrying the autoplay PendingIntent.
		                    Intent i = new Intent("com.mivorio.dev130378.app172387.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
				            i.putExtra("com.mivorio.dev130378.app172387.extra.FROM_URI", trackItem.uri);
	                        i.putExtra("com.mivorio.dev130378.app172387.extra.AUTOPLAY", true);
	                        i.putExtra("com.mivorio.dev130378.app172387.extra.AUTOPLAY_INTENT", pi);
				            startService(i);
	                    }
                        getActivityTitleForAnalytics();
	                }
	                else {
	                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
	                }
                }
            }
            break;
            }
        case 12:
            if (playlist != null)
            {
                AudioItem trackItem = playlist.getItem(rowId);
                if (trackItem != null && trackItem.isDownloadable() && !trackItem.type.isLiveStream())
                {
                    // Downloads without autoplay, directly or through a DOWNLOAD intent with
                    // AUTOPLAY false.
                    if (audioCacheService != null)
                    {
                        audioCacheService.downloadFile(trackItem.uri);
                    }
                    else
                    {
                        Intent i = new Intent("com.mivorio.dev130378.app172387.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    	i.putExtra("com.mivorio.dev130378.app172387.extra.FROM_URI", trackItem.uri);
	                    i.putExtra("com.mivorio.dev130378.app172387.extra.AUTOPLAY", false);
		                startService(i);
                    }
                }
            }
            break;
        case 13:
            if (playlist != null)
            {
                if (audioCacheService != null)
                {
                	AudioItem trackItem = playlist.getItem(rowId);
                	if (trackItem != null)
           	         	audioCacheService.cancelDownload(trackItem.uri);
                }
            }
            break;
        case 14:
        // Groups 14 and 15 both play the row.
        case 15: {
            playTrack(rowId);
            getActivityTitleForAnalytics();
            break;
            }
        case 16: {
            // Pause and stop apply only when the service holds this list and the row is its
            // current one; otherwise the selection does nothing.
            boolean playThis = audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(rowId);
            if (playThis) {
                audioService.playerType = 3;
                audioService.setAutoPlay(false);
                Intent intent = new Intent(audioService.getPauseAction(), null, Radio6126.this, audioService.getClass());
                startService(intent);
            }
            break;
            }
        case 17: {
            boolean stopThis = audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(rowId);
            if (stopThis) {
                audioService.playerType = 3;
                audioService.setAutoPlay(false);
                Intent intent = new Intent(audioService.getStopAction(), null, Radio6126.this, audioService.getClass());
                startService(intent);
            }
            break;
            }
        case 18: {
            if (audioService !=null && playlist != null) {
                boolean updateCache = false;
                // Resets the row's saved progress to 0. When the row is playing, playback stops
                // first. The list redraws only when a progress value was written.
                if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(rowId)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    audioService.stopPlayback();
                    if (audioCacheService != null) {
                        audioCacheService.updateProgress(playlist.getUri(rowId), 0);
                    }
                    updateCache = true;
                }
                else if (audioCacheService != null) {
                    audioCacheService.updateProgress(playlist.getUri(rowId), 0);
                    updateCache = true;
                }
                if (updateCache) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
	                    adapter.notifyDataSetChanged();
                }
            }
            break;
            }
        case 19: {
            if (playlist != null)
            {
                AudioItem trackItem = playlist.getItem(rowId);
                if (trackItem != null)
               {
                    if (audioCacheService != null)
                    {
                        // Deletes the cached file directly when bound, or through a DELETE intent
                        // otherwise.
                        audioCacheService.deleteCachedFile(trackItem.uri);
                    }
                    else
                    {
                        Intent i = new Intent("com.mivorio.dev130378.app172387.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                        i.putExtra("com.mivorio.dev130378.app172387.extra.FROM_URI", trackItem.uri);
                        startService(i);
                    }
                }
            }
                break;
                }
        default:
            return super.onContextItemSelected(item);
        }
        return true;
    }
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem trackItem = playlist.getItem(position);
            if (trackItem != null) {
                menu.setHeaderTitle(trackItem.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneAllowed && isPhoneAvailable()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }
    @Override
    protected void onPause() {
        super.onPause();
        // Position and playback state are saved on every pause, so setupAdapter can restore the
        // scroll row.
        savePlaybackState();
        retainingInstance = false;
    }
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
            	TextView t = trackInfoView.findViewById(R.id.title_text);
            	if (t != null) {
            		String titleText = trackInfoTitle;
            		// An empty or missing title shows track_has_no_title, so the title row is
            		// never blank.
            		if (titleText == null || titleText.length() == 0)
            			titleText = getString(R.string.track_has_no_title);
            		t.setText(titleText);
            	}
            	View ah = trackInfoView.findViewById(R.id.artist_heading);
            	View al = trackInfoView.findViewById(R.id.artist_line);
            	t = trackInfoView.findViewById(R.id.artist_text);
            	if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
            		if (ah != null)
            			ah.setVisibility(View.VISIBLE);
            		if (al != null)
            			al.setVisibility(View.VISIBLE);
            		if (t != null) {
            			t.setText(trackInfoArtist);
            			t.setVisibility(View.VISIBLE);
            		}
            	}
            	else {
            		if (ah != null)
            			ah.setVisibility(View.GONE);
            		if (al != null)
            			al.setVisibility(View.GONE);
            		if (t != null)
            			t.setVisibility(View.GONE);
            	}
            	View albumHeading = trackInfoView.findViewById(R.id.album_heading);
            	View albumLine = trackInfoView.findViewById(R.id.album_line);
            	t = trackInfoView.findViewById(R.id.album_text);
            	if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
            		if (albumHeading != null)
            			albumHeading.setVisibility(View.VISIBLE);
            		if (albumLine != null)
            			albumLine.setVisibility(View.VISIBLE);
            		if (t != null) {
            			t.setText(trackInfoAlbum);
            			t.setVisibility(View.VISIBLE);
            		}
            	}
            	else {
            		if (albumHeading != null)
            			albumHeading.setVisibility(View.GONE);
            		if (albumLine != null)
            			albumLine.setVisibility(View.GONE);
            		if (t != null)
            			t.setVisibility(View.GONE);
            	}
                View yh = trackInfoView.findViewById(R.id.year_heading);
                View yl = trackInfoView.findViewById(R.id.year_line);
                t = trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yh != null)
                        yh.setVisibility(View.VISIBLE);
                    if (yl != null)
                        yl.setVisibility(View.VISIBLE);
                    if (t != null) {
                        t.setText(trackInfoYear);
                        t.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (yh != null)
                        yh.setVisibility(View.GONE);
                    if (yl != null)
                        yl.setVisibility(View.GONE);
                    if (t != null)
                        t.setVisibility(View.GONE);
                }
                View sh = trackInfoView.findViewById(R.id.shoutcast_heading);
                View sl = trackInfoView.findViewById(R.id.shoutcast_line);
                t = trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (sh != null)
                        sh.setVisibility(View.VISIBLE);
                    if (sl != null)
                        sl.setVisibility(View.VISIBLE);
                    if (t != null) {
                        t.setText(trackInfoShoutcast);
                        t.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (sh != null)
                        sh.setVisibility(View.GONE);
                    if (sl != null)
                        sl.setVisibility(View.GONE);
                    if (t != null)
                        t.setVisibility(View.GONE);
                }
                View dh = trackInfoView.findViewById(R.id.description_heading);
                View dl = trackInfoView.findViewById(R.id.description_line);
                t = trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (dh != null)
                        dh.setVisibility(View.VISIBLE);
                    if (dl != null)
                        dl.setVisibility(View.VISIBLE);
                    if (t != null) {
                        t.setText(trackInfoDescription);
                        t.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // scrollTo is posted so it runs after layout, when the scroll view
                            // knows its content height; called at once it could clamp to 0.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else {
                    if (dh != null)
                        dh.setVisibility(View.GONE);
                    if (dl != null)
                        dl.setVisibility(View.GONE);
                    if (t != null)
                        t.setVisibility(View.GONE);
                }
            }
        }
        else if (id == 3) {
            // Dialog 3 starts a fetch each time it is prepared. Live streams use StreamInfoTask,
            // unless the url equals lastBadHtml; then the dialog opens with no station details.
            // Assets are read through an AssetFileDescriptor, with the folder prefixed when one is
            // set. Everything else goes to RemoteTrackInfoTask. Each path ends in a callback that
            // removes dialog 3.
            final AudioItem trackItem = trackInfoItem;
            if (trackItem != null) {
                if (trackItem.type.isLiveStream()) {
                	String url = trackItem.uri;
                    if (isNewTrack(url)) {
                        // Kept set so onSaveInstanceState still carries the item while the stream
                        // fetch runs.
                        trackInfoItem = trackItem;
                        StreamInfoTask streamTask = new StreamInfoTask(new Radio6126_ShoutcastListener(this, trackItem));
                        trackInfoTask = streamTask;
	                    streamTask.execute(url);
                        return;
                    }
                    showTrackInfoDialog(trackItem, ShoutcastInfo.empty());
                    return;
                }
                trackInfoItem = trackItem;
                TrackInfoCallback callback = new Radio6126_TrackInfoCallback(this, trackItem);
                if (trackItem.isAsset()) {
                    AudioMetadataTask metadataTask = new AudioMetadataTask(callback);
                    trackInfoTask = metadataTask;
                    try {
                        // Asset paths are prefixed with the playlist folder when one is set:
                        // folder "radio" and uri "a.mp3" open "radio/a.mp3".
                        String data = trackItem.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        if (folder != null && !"".equals(folder))
                            data = folder + "/" + data;
                        metadataTask.execute(getAssets().openFd(data));
                    }
                    catch (IOException e) {
                        e.printStackTrace();
                        trackInfoTask = null;
                        trackInfoItem = null;
                        if (handler != null) {
                            handler.post(new Radio6126_TrackInfoRunnable(this, trackItem));
                        }
                    }
                    return;
                }
                RemoteTrackInfoTask loader = new RemoteTrackInfoTask(callback);
                trackInfoTask = loader;
                loader.execute(trackItem.uri);
            }
            else {
                // With no item to describe, Radio6126_TrackInfoErrorRunnable is posted instead.
                if (handler != null)
                    handler.post(new Radio6126_TrackInfoErrorRunnable(this));
            }
        }
    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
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
        } else
            menu.removeItem(R.id.share);
        if(refreshNeeded) {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressPending)
                updateRefreshAction();
        }
        else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, true);
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true,
        processed = false;
        switch (item.getItemId()) {
        case R.id.share:
            {
            	String shareText = "";
            	AudioItem currentItem = null;
                // With an active service the text is the now-playing title (unless it is no_track)
                // plus the uri of a remote item; otherwise the playlist's current row is
                // described. An empty result falls back to the app name.
                if (audioService != null && audioService.isActive()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, title);
                    }
                    currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (shareText.length() > 0)
                            shareText = shareText + " ";
                        shareText = shareText + currentItem.uri;
                    }
                }
                else {
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        currentItem = playlist.getCurrentItem();
                        shareText = describeItem(currentItem);
                    }
                }
                if (shareText.length() == 0)
                    shareText = getString(R.string.listening_to, AppColors.getAppName(this, accentColor));
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(shareIntent);
            }
            break;
        case R.id.shuffle_mode_on: {
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            handled = false;
            break;
            }
        case R.id.shuffle_mode_off: {
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            handled = false;
            break;
            }
        case R.id.repeat_mode_single:
            {
            // Repeat items need a playlist; without one they pass through to the base class.
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
            }
            else
                handled = false;
            break;
            }
        case R.id.repeat_mode_all:
            {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
            }
            else
                handled = false;
            break;
            }
        case R.id.repeat_mode_off:
            {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
            }
            else
                handled = false;
            break;
            }
        case R.id.goto_current_track:
            // Always answers with the no_current_track toast.
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            break;
        case R.id.refresh: {
            // The list position is saved before expanding so it can be restored when the new list
            // binds.
            savePlaybackState();
            expandPlaylist();
            getActivityTitleForAnalytics();
            break;
            }
        case R.id.stop: {
            if (audioService != null) {
                Intent i = new Intent(audioService.getStopAction(), null, Radio6126.this, audioService.getClass());
                startService(i);
            }
        break;
            }
        default:
            handled = false;
            break;
        }
        if (!handled) {
            processed = super.onOptionsItemSelected(item);
            if (processed) {
                return true;
            }
            return false;
        }
        return true;
    }
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
	        AdLoader.reset();
	        PlaylistStatus status = Radio6126_PlaylistManager.readStatus(this);
	        if (status == PlaylistStatus.EXPANDED)
	            expandPlaylist();
	        else if (status == PlaylistStatus.SAVED)
	            loadPlaylist(24 * 60 * 60 * 1000);
        }
    }
    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }
    @Override
    protected void onResume() {
        super.onResume();
    }
    @Override
    public Object onRetainCustomNonConfigurationInstance () {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        {
            if (trackInfoItem != null)
                savedInstanceState.putParcelable("GettingTrackInfo", trackInfoItem);
	        savedInstanceState.putString("LastBad7Html", lastBadHtml);
	        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
	        if (showingTrackInfo && trackInfoView != null) {
	            View scrollView = trackInfoView.findViewById(R.id.scrollview);
	            if (scrollView != null) {
	                trackInfoScrollY = scrollView.getScrollY();
	                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
	            }
	        }
	        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
	        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
	        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
            savedInstanceState.putString("TrackInfoYear", trackInfoYear);
	        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
	        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
            savedInstanceState.putBoolean("StartProgressWhenActionReady", progressPending);
            savedInstanceState.putBoolean("NeedRefreshAction", refreshNeeded);
            savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
            savedInstanceState.putString("StatusText", statusText);
        }
    }
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);
        // The binding flags stop a second bindService while the first connection is still pending.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent followIntent = new Intent("com.mivorio.dev130378.app172387.audio.action.START", null, Radio6126.this, AudioService.class);
            followIntent.putExtra("com.mivorio.dev130378.app172387.extra.PLAYER_TYPE", 3);
            bindService(followIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound && !cacheBinding) {
            cacheBinding = true;
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

	    // Receivers are created only when none is registered, so repeated starts never register
	    // twice; onStop unregisters them and clears the references.
	    if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev130378.app172387.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev130378.app172387.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev130378.app172387.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev130378.app172387.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev130378.app172387.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null)
                localBroadcastManager.registerReceiver(audioReceiver, filter);
        }
	    if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev130378.app172387.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev130378.app172387.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
        }
		if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev130378.app172387.Radio6126.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev130378.app172387.Radio6126.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev130378.app172387.Radio6126.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev130378.app172387.Radio6126.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev130378.app172387.Radio6126.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
		}
        syncPlayerUi();
    }
    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable && ! Radio6126_PlaylistManager.isSavingOrExpanding(this))
        	savePlaylist();
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // Unbinds when bound or binding, and resets both flags so the next onStart binds again.
        if (serviceBound || serviceBinding) {
            // unbindService runs even when only binding is pending, so a connection that never
            // arrived is still released.
            unbindService(audioConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheBound || cacheBinding) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheBinding = false;
            // The cache reference is cleared here, while audioService keeps its value until
            // onDestroy.
            audioCacheService = null;
        }
        if (audioReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver= null;
        }
        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver= null;
        }
        if (playlistReceiver != null) {
        	localBroadcastManager.unregisterReceiver(playlistReceiver);
        	playlistReceiver= null;
        }
        if (currentTimeView != null)
            currentTimeView.removeCallbacks(progressUpdater);
        if (titleBlinker != null) {
            titleBlinker.stop();
            if (currentTimeView != null)
                currentTimeView.setVisibility(View.VISIBLE);
        }
        trackTitleView = null;
        seekBar = null;
        hideRefreshAction();
    }
    @Override
    protected void onUserLeaveHint() {
    }
    @Override
    public void onClick(View v) {
        if (v != null) {
            switch (v.getId()) {
                case R.id.play:
                    if (audioService != null) {
                        // Play hands the activity's list to the service and starts its current
                        // row, or row 0 without a list.
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                        Intent i = new Intent(audioService.getPlayAction(), null, Radio6126.this, audioService.getClass());
                        i.putExtra("com.mivorio.dev130378.app172387.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                        i.putExtra("com.mivorio.dev130378.app172387.extra.PLAYER_TYPE", 3);
                        startService(i);
                        getActivityTitleForAnalytics();
                    }
                    break;
                case R.id.pause:
                    if (audioService != null) {
                        Intent i = new Intent(audioService.getPauseAction(), null, Radio6126.this, audioService.getClass());
                        startService(i);
                    }
                    break;
                case R.id.stop:
                    if (audioService != null) {
                        Intent i = new Intent(audioService.getStopAction(), null, Radio6126.this, audioService.getClass());
                        startService(i);
                    }
                    break;
                case R.id.prev:
                    // While the service plays this list, previous and next go to the service;
                    // otherwise only the local selection moves and the list redraws.
                    if (isPlayingThisPlaylist()) {
                        Intent i = new Intent(audioService.getPreviousAction(), null, Radio6126.this, audioService.getClass());
                        startService(i);
                    } else {
                        if (playlist != null) {
                            playlist.previous();
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null)
                                adapter.notifyDataSetChanged();
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;
                case R.id.next:
                    if (isPlayingThisPlaylist()) {
                        Intent i = new Intent(audioService.getNextAction(), null, Radio6126.this, audioService.getClass());
                        startService(i);
                    } else {
                        if (playlist != null) {
                            playlist.advance(Playlist.AdvanceReason.MANUAL);
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;
                case R.id.indicator_shuffle:
                    // The toast is chosen from the mode before the change: SEQUENTIAL becomes
                    // SHUFFLE with audio_shuffle_is_on, anything else becomes SEQUENTIAL with
                    // audio_shuffle_is_off.
                    Playlist.ShuffleMode nextShuffle = getPlaybackShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? Playlist.ShuffleMode.SHUFFLE : Playlist.ShuffleMode.SEQUENTIAL;
                    String message = getPlaybackShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ?
                                getString(R.string.audio_shuffle_is_on) :
                                getString(R.string.audio_shuffle_is_off);
                    setShuffleMode(nextShuffle, message);
                    break;
                case R.id.indicator_repeat:
                    Playlist.RepeatMode nextRepeat;
                    // Cycles the saved repeat mode OFF to ONE_TRACK to ALL_TRACKS to OFF, toasting
                    // the new setting; unsaved counts as OFF.
                    Playlist.RepeatMode currentRepeat = Playlist.RepeatMode.valueOf(getPrefs().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
                    switch (currentRepeat) {
                        case OFF:
                            nextRepeat = Playlist.RepeatMode.ONE_TRACK;
			                message = getString(R.string.repeating_current_song);
                            setRepeatMode(nextRepeat, message);
                            break;
                        case ONE_TRACK:
                            nextRepeat = Playlist.RepeatMode.ALL_TRACKS;
			                message = getString(R.string.repeating_all_songs);
                            setRepeatMode(nextRepeat, message);
                            break;
                        case ALL_TRACKS:
                            nextRepeat = Playlist.RepeatMode.OFF;
			                message = getString(R.string.repeat_is_off);
                            setRepeatMode(nextRepeat, message);
                            break;
                        default:
                            break;
                    }
                    break;
            }
        }
    }

    private boolean isPlayingThisPlaylist() {
        // False when either side is missing; otherwise Playlist.isSameAs decides whether the
        // service's list is this one.
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    @Override
    public void onItemClick(int position){
        // Negative positions are ignored; any other row plays through playTrack.
        if (position >= 0) {
            playTrack(position);
            getActivityTitleForAnalytics();
        }
    }

	@Override
	public void onRequestPermissionsResult(int requestCode,
			String permissions[], int[] grantResults) {
	    // Request codes here are the menu kinds sent by setRingtoneWithPermission, mapped the same
	    // way: 1 to 1, 2 to 2, 3 to 4. The row position comes from pendingPermissionPosition.
	    switch (requestCode) {
			// A denied or empty grant does nothing; the user is not told.
			case 1:
	            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				    setRingtoneOrSound(pendingPermissionPosition, RingtoneManager.TYPE_RINGTONE);
	            }
	            break;
			case 2:
	            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				    setRingtoneOrSound(pendingPermissionPosition, RingtoneManager.TYPE_NOTIFICATION);
	            }
	            break;
			case 3:
	            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				    setRingtoneOrSound(pendingPermissionPosition, RingtoneManager.TYPE_ALARM);
	            }
	            break;
	        default:
	            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	            break;
	    }
        // The pending pair is cleared after every result, including codes passed to the base
        // class.
        pendingPermissionRequest = -1;
        pendingPermissionPosition = -1;
    }
    /**
     * Before Android 6.0 (API 23, M) writing system settings needs no runtime grant, so it reports
     * true; from then on Settings.System.canWrite decides.
     */
    private boolean canWriteSettings() {
        boolean isOk = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            isOk = Settings.System.canWrite(this);
        }
        return isOk;
    }
    /**
     * Reports a phone unless a TelephonyManager exists and returns PHONE_TYPE_NONE; a missing
     * manager counts as available.
     */
    private boolean isPhoneAvailable() {
        boolean isAvailable = true;
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            int phoneType = telephonyManager.getPhoneType();
            isAvailable = phoneType != TelephonyManager.PHONE_TYPE_NONE;
    	}
        return isAvailable;
    }
    /**
     * pendingPermissionRequest gets the menu kind (1 ringtone, 2 notification, 3 alarm) and
     * pendingPermissionPosition gets the row position. onActivityResult and
     * onRequestPermissionsResult read them back in that order. The menu kind is also the request
     * code for the runtime permission. Example: alarm on row 5 stores 3 and 5, requests with code
     * 3, and a grant ends in setRingtoneOrSound(5, 4).
     */
    private void setRingtoneWithPermission(int ringtneType, int position) {
        pendingPermissionRequest = ringtneType;
        pendingPermissionPosition = position;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            // When the rationale dialog is shown, its OK button requests with the pending kind
            // read at click time; the negative button, any other button and cancel all clear the
            // pending pair.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Radio6126.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingPermissionRequest);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingPermissionRequest = -1;
                                pendingPermissionPosition = -1;
                                break;
                            default:
                                pendingPermissionRequest = -1;
                                pendingPermissionPosition = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        pendingPermissionRequest = -1;
                        pendingPermissionPosition = -1;
                    }
                };
                showConfirmDialog(message, listener, cancelListener);
            } else {
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, ringtneType);
            }
        }
        else {
            // With storage already granted the kind is mapped straight to its RingtoneManager
            // type; kinds other than 1 to 3 do nothing, and the pending pair is cleared either
            // way.
            switch (ringtneType) {
                case 1:
                    setRingtoneOrSound(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtoneOrSound(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtoneOrSound(position, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingPermissionRequest = -1;
            pendingPermissionPosition = -1;
        }
    }
    /**
     * Records the pending pair and asks before opening the system write-settings screen for this
     * app's package with request code 50; onActivityResult continues from there. Declining or
     * cancelling clears the pair.
     */
    private void requestWriteSettingsPermission(int ringtneType, int position) {
        pendingPermissionRequest = ringtneType;
        pendingPermissionPosition = position;
        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev130378.app172387"));
                        startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingPermissionRequest = -1;
                        pendingPermissionPosition = -1;
                        break;
                    default:
                        pendingPermissionRequest = -1;
                        pendingPermissionPosition = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                pendingPermissionRequest = -1;
                pendingPermissionPosition = -1;
            }
        };
        showConfirmDialog(message, listener, cancelListener);
    }
    /**
     * Both buttons share one listener, which tells them apart by the which argument; back or an
     * outside tap goes to cancelListener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, listener)
            .setNegativeButton(android.R.string.cancel, listener)
            .setOnCancelListener(cancelListener);
        builder.create().show();
    }
    /**
     * Lowercases the category and joins it with the suffix by an underscore: "Radio" gives
     * "radio_event".
     */
    private static String buildEventName() {
        String category = "Radio".toLowerCase();
        String suffix = "event";
        String uniqueName = category + "_" + suffix;
        return uniqueName;
    }
}
