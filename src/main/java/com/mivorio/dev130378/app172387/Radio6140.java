/*
 * Shows a fixed list of radio tracks and streams, and drives a bound playback service and a bound
 * cache service from it. onCreate either asks Radio6140_PlaylistManager to load or expand the
 * playlist, with the answer coming back to PlaylistManagerReceiver, or builds the playlist
 * straight from resource arrays. refreshTrackList hands the playlist to the RecyclerView adapter.
 * Taps go through playTrack, which passes the playlist to AudioService and starts it with a play
 * intent. Playback state returns as local broadcasts to AudioServiceReceiver, which updates the
 * title, time, buttons and blink timer. onStart binds both services and registers three receivers,
 * and onStop undoes each of these in pairs.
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
import android.text.format.DateUtils;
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

public class Radio6140 extends MivorioActivity implements
		View.OnClickListener, AudioListAdapter.ItemClickListener,
		AudioListAdapter.ContextMenuListener {
	/**
	 * Context menu group ids. The ringtone, notification and alarm ids are also stored in
	 * pendingType and used as permission request codes, so onRequestPermissionsResult can switch
	 * on them to pick the ringtone type.
	 */
	private final static int CONTEXT_RINGTONE_MENU_ID = 1;
	private final static int CONTEXT_NOTIFICATION_MENU_ID = 2;
	private final static int CONTEXT_ALARM_MENU_ID = 3;
	private final static int CONTEXT_SHARE_MENU_ID = 4;
	private final static int CONTEXT_TRACK_INFO_MENU_ID = 6;

	/**
	 * Ids for the managed dialogs. Showing DIALOG_GETTING_TRACK_INFO starts the metadata fetch in
	 * onPrepareDialog, and DIALOG_TRACK_INFO displays the result that showTrackInfo stores.
	 */
	private final static int DIALOG_TRACK_INFO = 2;
	private final static int DIALOG_GETTING_TRACK_INFO = 3;

	/**
	 * Request code for the system write-settings screen; onActivityResult checks for it before
	 * resuming a pending ringtone action.
	 */
	private final static int REQUEST_CODE_WRITE_SETTINGS = 50;
	private static boolean enabled = true;
	static private MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
	private int toolbarColor;
	int accentColor = -1;
	/**
	 * pendingType and pendingTrackIndex carry the chosen menu group id and row position across
	 * permission prompts. -1 means nothing is pending; every decline, cancel or completed action
	 * resets both.
	 */
	private int pendingType = -1;
	private int pendingTrackIndex = -1;
	private LocalBroadcastManager localBroadcastManager;
	private PlayerType playbackSource = PlayerType.STREAM;
	/**
	 * Last text passed to setTitleText. It is saved as "StatusText", and the Stopped and
	 * now-playing handlers compare it with R.string.no_track to decide whether to blank the title.
	 */
	private String statusText;
	private Toast toast = null;
	/**
	 * Default colours, used until applyToolbarTheme replaces them from the toolbar theme or from a
	 * palette colour.
	 */
	private int textColor = 0xdfffffff;
	private int tintColor = 0xdfffffff;
	/**
	 * Contents of the track info dialog. showTrackInfo writes them, onPrepareDialog reads them,
	 * and onSaveInstanceState/onCreate carry them across recreation so a reopened dialog shows the
	 * same text and scroll position.
	 */
	int trackInfoScrollY;
	String trackTitle;
	String trackAlbum;
	String trackArtist;
	String trackYear;
	String trackShoutcast;
	String trackDescription;
	/**
	 * True when the resource arrays must be expanded by the playlist manager service. It gates
	 * loadPlaylist in onCreate, the save in onStop and the reload in onRestart.
	 */
	private boolean playlistExpandable;
	/**
	 * When true, the first track is played once the service and the playlist are both available;
	 * refreshTrackList and onServiceConnected clear it after use.
	 */
	private boolean needsAutoPlay;
	private boolean configChanging;
	/**
	 * serviceBinding marks a bind in flight and serviceBound a live connection. onStart binds only
	 * when both are false, and onStop unbinds when either is true, so a bind still pending is
	 * released as well.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	private boolean cacheBound;
	private boolean cacheBinding;
	private boolean ringtoneAllowed = true;
	private boolean notificationAllowed = true;
	private boolean alarmAllowed = true;
	private boolean shareAllowed = true;
	private boolean shareMenuVisible = true;
	private boolean blinkState = false;
	/**
	 * Root of the inflated track info layout, kept so onPrepareDialog can fill it and
	 * onSaveInstanceState can read its scroll position.
	 */
	private View trackInfoView;
	boolean showingTrackInfo;
	/**
	 * Item whose info is being fetched. It is saved as "GettingTrackInfo", so after recreation
	 * onPrepareDialog restarts the fetch for it.
	 */
	AudioItem pendingTrack;
	TrackInfoTask pendingTask;
	/**
	 * Stream URL compared in hasNewBadHtml. A live stream whose URL equals it skips the network
	 * fetch and shows empty stream info. It is volatile, so a write made on another thread is seen
	 * here.
	 */
	volatile String lastBadHtml;
	/**
	 * Created while the activity is constructed, so runnables posted to it run on that thread's
	 * looper, the UI thread.
	 */
	private final Handler handler = new Handler();
	private int rotation = -1;
	private CacheSyncTask cacheSyncTask;
	protected RecyclerView trackList;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshItem;
	/**
	 * Records that the refresh spinner was requested before the menu item existed.
	 * onCreateOptionsMenu starts the spinner once the item has been inflated.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Whether the options menu keeps the refresh item. It is set only for expandable playlists.
	 */
	private boolean needRefreshAction;
	private Playlist playlist;
	private AudioService audioService;
	private AudioCacheService cacheService;
	private PendingLoader cacheServiceRef;
	private AudioServiceReceiver audioReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private TextView titleView;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	private int autoPlayTrack = -1;
	/**
	 * Each tick flips the time view between visible and invisible, so the time blinks. The timer
	 * is started on Paused and stopped on Playing, Stopped, Preparing and in onStop, and each stop
	 * also forces the view visible so it is not left hidden.
	 */
	private Blinker blinkTimer = new Blinker(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility(blinkState ? View.VISIBLE
						: View.INVISIBLE);
				blinkState = !blinkState;
			}
		}
	});
	/**
	 * Polls the service position and reposts itself once a second while the service is playing.
	 * The loop ends by itself as soon as isPlaying is false. A position of -1 shows "0:00".
	 * Without a seek bar, only the time text is updated, and the loop is posted on the time view
	 * instead.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int msecs = audioService.getPosition();
					if (msecs != -1) {
						seekBar.setProgress(msecs);
						setTimeText(TimeFormatter
								.format(msecs));
					} else {
						seekBar.setProgress(msecs);
						setTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(this, 1000);
					}
				} else {
					int msecs = audioService.getPosition();
					if (msecs != -1) {
						setTimeText(TimeFormatter
								.format(msecs));
					} else {
						setTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						currentTimeView.postDelayed(this, 1000);
					}
				}
			}
		}
	};

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Receives the result actions of SetRingtoneService; it is registered in onStart and
	 * unregistered in onStop.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev130378.app172387.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.mivorio.dev130378.app172387.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	/**
	 * Handles the playlist manager's broadcasts. Both LOADED and EXPANDED adopt the playlist the
	 * manager holds in its static slot, apply the saved repeat and shuffle modes, and redraw the
	 * list.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			boolean updateService;
			String action = intent.getAction();
			if ("com.mivorio.dev130378.app172387.Radio6140.PlaylistManager.broadcast.PLAYLIST_LOADED"
					.equals(action)) {
				updateService = false;

				// This test runs before playlist is replaced. The service is switched to the new
				// list only when it has no playlist or is playing this activity's current one, so
				// playback of another screen's list is left alone.
				if (audioService != null
						&& (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist))) {
					updateService = true;
				}

				// Repeat mode is read from the preferences whenever a playlist arrives.
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(getSettingsPrefs().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
				// getPlaylistShuffleMode prefers the saved preference and falls back to the
				// current playlist, then the service, then SEQUENTIAL.
				Playlist.ShuffleMode shuffleMode = getPlaylistShuffleMode();
				// A null result means the manager holds no playlist, and the broadcast then
				// changes nothing.
				Playlist playlistFromFile = Radio6140_PlaylistManager
						.getCurrentPlaylist();
				if (playlistFromFile != null) {
					playlist = playlistFromFile;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					// Carries the service's current index and playback state into the new list
					// before it is shown, so the highlighted row matches what is playing.
					syncWithServicePlaylist(playlist);
					refreshTrackList();
					// Writes the loaded list back through the manager with the modes just applied.
					savePlaylist();
					if (updateService) {
						audioService.setPlaylist(playlist);
						// Every hand-over of this activity's playlist to the service sets
						// playerType to 3. The same value goes out as the PLAYER_TYPE extra in the
						// service intents.
						audioService.playerType = 3;
					}
					refreshPlaybackState();
					// Restarts blinking so a paused state shows at once after the reload, without
					// waiting for a state broadcast.
					if (audioService != null && isServicePlayingPlaylist()) {
						if (audioService.getState() == AudioService.PlaybackState.Paused) {
							if (blinkTimer != null) {
								blinkTimer.start();
							}
						}
					}
				}
			} else if ("com.mivorio.dev130378.app172387.Radio6140.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
					.equals(action)) {
				// No saved playlist could be loaded, so the list is built by expanding the
				// resource arrays instead.
				expandPlaylist();
			} else if ("com.mivorio.dev130378.app172387.Radio6140.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
					.equals(action)) {
				// Same adoption as for LOADED, except that it does not save here, because the
				// expand request asked the manager to save after expanding. It also does not
				// refresh playback state. The spinner is stopped even when no playlist arrived.
				updateService = false;

				if (audioService != null
						&& (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist))) {
					updateService = true;
				}

				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(getSettingsPrefs().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
				Playlist.ShuffleMode shuffleMode = getPlaylistShuffleMode();
				Playlist playlistFromFile = Radio6140_PlaylistManager
						.getCurrentPlaylist();
				if (playlistFromFile != null) {
					playlist = playlistFromFile;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncWithServicePlaylist(playlist);
					refreshTrackList();
					if (updateService) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}
				stopRefreshSpinner();
			} else if ("com.mivorio.dev130378.app172387.Radio6140.PlaylistManager.broadcast.PLAYLIST_SAVED"
					.equals(action)) {
			} else if ("com.mivorio.dev130378.app172387.Radio6140.PlaylistManager.broadcast.ERROR"
					.equals(action)) {
				// The status extra holds a PlaylistStatus name, and valueOf throws for any other
				// string. Only ERROR_EXPANDING acts, by stopping the spinner that expandPlaylist
				// started.
				String statusValue = intent
						.getStringExtra("com.mivorio.dev130378.app172387.PlaylistManager.extra.STATUS");
				if (statusValue != null) {
					PlaylistStatus status = PlaylistStatus
							.valueOf(statusValue);
					switch (status) {
					case ERROR_LOADING:
						break;
					case ERROR_SAVING:
						break;
					case ERROR_EXPANDING:
						stopRefreshSpinner();
						break;
					}
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Updates the controls from the playback service's broadcasts. Every broadcast is ignored
	 * unless the service is playing this activity's playlist, so playback started from another
	 * screen does not change these controls.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!isServicePlayingPlaylist()) {
				return;
			}
			if ("com.mivorio.dev130378.app172387.broadcast.STATE_CHANGED".equals(action)) {
				String stateValue = intent
						.getStringExtra("com.mivorio.dev130378.app172387.extra.STATE");
				// STATE is expected to be a PlaybackState name; valueOf throws for a missing or
				// unknown value.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateValue);
				switch (state) {
				// Stopped resets progress and time, shows the play button and stops blinking. It
				// also blanks the title unless the title already shows the "no track" text.
				case Stopped:
					if (seekBar == null) {
						seekBar = (SeekBar) findViewById(R.id.seekbar);
					}
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setTimeText("0:00");
					updateControlButtons(false);
					if (blinkTimer != null) {
						if (currentTimeView != null) {
							blinkTimer.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
					}
					if (statusText != null
							&& !statusText
									.equals(getString(R.string.no_track))) {
						setTitleText("");
					}
					break;
				case Playing:
					refreshPlaybackState();
					updateControlButtons(true);
					if (blinkTimer != null) {
						if (currentTimeView != null) {
							blinkTimer.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
					}
					break;
				case Paused:
					updateControlButtons(false);
					if (blinkTimer != null) {
						blinkTimer.start();
					}
					break;
				// Preparing shows the new now-playing text and the pause button and resets the
				// time to 0:00 until the first position arrives.
				case Preparing:
					if (audioService != null) {
						setTitleText(audioService.getNowPlayingText());
					}
					updateControlButtons(true);
					if (blinkTimer != null) {
						if (currentTimeView != null) {
							blinkTimer.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
					}
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setTimeText("0:00");
					break;
				}
				// After any state change the whole list is redrawn so the per-row play indicators
				// follow the new state.
				RecyclerView.Adapter adapter = trackList.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.mivorio.dev130378.app172387.broadcast.POSITION_CHANGED"
					.equals(action)) {
				// The position arrives in milliseconds; a missing extra counts as 0 and shows
				// "0:00".
				if (seekBar != null) {
					int msecs = intent
							.getIntExtra(
									"com.mivorio.dev130378.app172387.extra.SEEK_POSITION",
									0);
					seekBar.setProgress(msecs);
					setTimeText(TimeFormatter
							.format(msecs));
				} else {
					int msecs = intent
							.getIntExtra(
									"com.mivorio.dev130378.app172387.extra.SEEK_POSITION",
									0);
					setTimeText(TimeFormatter
							.format(msecs));
				}
			} else if ("com.mivorio.dev130378.app172387.broadcast.NOW_PLAYING_TEXT_CHANGED"
					.equals(action)) {
				// An empty text shows "no track". While stopped, a title other than "no track" is
				// replaced by an empty string. For example, a stopped service sending "Song A"
				// while the title reads "Song A" leaves the title blank.
				String text = intent
						.getStringExtra("com.mivorio.dev130378.app172387.extra.NOW_PLAYING_TEXT");
				if (text == null || text.length() == 0) {
					text = getString(R.string.no_track);
				} else {
					if (audioService != null
							&& audioService.getState() == AudioService.PlaybackState.Stopped) {
						if (statusText != null
								&& !statusText
										.equals(getString(R.string.no_track))) {
							text = "";
						}
					}
				}
				setTitleText(text);
			} else if ("com.mivorio.dev130378.app172387.broadcast.TRACK_CHANGED"
					.equals(action)) {
			} else if ("com.mivorio.dev130378.app172387.broadcast.ERROR".equals(action)) {
				// Error messages replace the title; a broadcast without a message changes nothing.
				String message = intent
						.getStringExtra("com.mivorio.dev130378.app172387.extra.ERROR_MESSAGE");
				if (message != null) {
					setTitleText(message);
				}
			}
		}
	}

	/**
	 * The binder carries a reference to the service, and its get() result may be null, which is
	 * why the later steps check audioService first.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className,
				IBinder serviceBinder) {
			audioService = (AudioService) ((ServiceBinder) serviceBinder).serviceReference.get();
			serviceBound = true;
			refreshPlaybackState();
			if (audioService != null) {
				if (isServicePlayingPlaylist()) {
					if (audioService.getState() == AudioService.PlaybackState.Paused) {
						if (blinkTimer != null) {
							blinkTimer.start();
						}
					}
				}
			}
			// Reconciles the two playlists. If the service holds a non-empty list with the same
			// identity, the activity adopts the service's instance so both share one current
			// index. If the service's list is null or empty, it gets this activity's list. A
			// different non-empty list is left playing.
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					if (playlist.isSameAs(servicePlaylist)) {
						playlist = servicePlaylist;
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						AudioListAdapter adapter = (AudioListAdapter) trackList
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
				// A track index from the launching intent wins over needsAutoPlay. Each is cleared
				// after one use, so reconnecting does not play again.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					needsAutoPlay = false;
				} else if (needsAutoPlay) {
					playTrack(0);
					needsAutoPlay = false;
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName componentName) {
			serviceBound = false;
		}
	};
	/**
	 * On connect it points the cache at its data file, requests the saved cache state, and starts
	 * a CacheSyncTask that reconciles cache entries with the playlist in the background.
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className,
				IBinder serviceBinder) {
			cacheService = (AudioCacheService) ((ServiceBinder) serviceBinder).serviceReference.get();
			cacheBound = true;
			cacheService.switchToFile("audio_cache.dat");
			cacheService.requestLoad("Radio6140_cache.dat");
			cacheSyncTask = new CacheSyncTask();
			cacheSyncTask.activity = Radio6140.this;
			cacheSyncTask.execute();
		}

		@Override
		public void onServiceDisconnected(ComponentName componentName) {
			cacheBound = false;
			// cacheService itself is cleared in onStop, not here.
			cacheServiceRef = null;
		}
	};

	/**
	 * Maps a RingtoneManager type to the label used in error toasts; any other type throws
	 * IllegalArgumentException.
	 */
	private String getRingtoneTypeName(int type) {
		int id;
		switch (type) {
		case RingtoneManager.TYPE_RINGTONE:
			id = R.string.ringtone;
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			id = R.string.notification_sound;
			break;
		case RingtoneManager.TYPE_ALARM:
			id = R.string.alarm_sound;
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + type);
		}
		return getString(id);
	}

	/**
	 * Checks, in order, that external storage is mounted, a playlist exists, the index is valid,
	 * the item is not a live stream and, for TYPE_RINGTONE only, that the device has a phone
	 * radio. It then starts SetRingtoneService with the item, the playlist folder and the type.
	 * Each failed check ends with a toast and no service call.
	 */
	private void setAsRingtone(final int trackIndex, final int type) {
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			Playlist list = playlist;
			AudioItem track = null;
			if (list != null) {
				if (list.isValidIndex(trackIndex)) {
					track = list.getItem(trackIndex);
				}
				if (track != null) {
					if (track.type.isLiveStream()) {
						Toast.makeText(
								this,
								getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)),
								Toast.LENGTH_LONG).show();
					} else {
						// Without a phone radio only the ringtone type is refused; notification
						// and alarm sounds still proceed.
						if (!isPhoneAvailable()) {
							if (type == RingtoneManager.TYPE_RINGTONE) {
								Toast.makeText(
										this,
										R.string.unable_to_set_ringtone_on_wifi,
										Toast.LENGTH_LONG).show();
								return;
							}
						}
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.mivorio.dev130378.app172387.SetRingtoneService.AUDIO_ITEM", track);
						intent.putExtra("com.mivorio.dev130378.app172387.SetRingtoneService.AUDIO_FOLDER", list.folder);
						intent.putExtra("com.mivorio.dev130378.app172387.SetRingtoneService.RINGTONE_TYPE", type);
						startService(intent);
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Stores the pending action first, so the permission callbacks can resume it. Without
	 * WRITE_EXTERNAL_STORAGE it either explains first or requests the permission directly, with
	 * the menu group id as the request code. With the permission it runs the action at once and
	 * clears the pending values.
	 */
	private void setRingtoneWithPermission(int type, int trackIndex) {
		pendingType = type;
		pendingTrackIndex = trackIndex;
		if (ContextCompat.checkSelfPermission(
				this,
				android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(
						getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialogInterface,
									int which) {
								switch (which) {
								case DialogInterface.BUTTON_POSITIVE:
									// The request code is pendingType, a menu group id, so
									// onRequestPermissionsResult maps it back to a ringtone type.
									ActivityCompat.requestPermissions(
											Radio6140.this,
											new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE },
											pendingType);
									break;
								case DialogInterface.BUTTON_NEGATIVE:
									pendingType = -1;
									pendingTrackIndex = -1;
									break;
								default:
									pendingType = -1;
									pendingTrackIndex = -1;
									break;
								}
							}
						}, new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialogInterface) {
								pendingType = -1;
								pendingTrackIndex = -1;
							}
						});
			} else {
				ActivityCompat.requestPermissions(Radio6140.this,
						new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE },
						type);
			}
		} else {
			// Maps the menu group id to a RingtoneManager type; for example CONTEXT_ALARM_MENU_ID
			// gives TYPE_ALARM. Any other value does nothing but still clears the pending values.
			switch (type) {
			case CONTEXT_RINGTONE_MENU_ID:
				setAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
				break;
			case CONTEXT_NOTIFICATION_MENU_ID:
				setAsRingtone(trackIndex,
						RingtoneManager.TYPE_NOTIFICATION);
				break;
			case CONTEXT_ALARM_MENU_ID:
				setAsRingtone(trackIndex,
						RingtoneManager.TYPE_ALARM);
				break;
			}

			pendingType = -1;
			pendingTrackIndex = -1;
		}
	}

	// Copies the position and state of the service's playlist into a newly loaded one.
	private void syncWithServicePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist oldPlaylist = audioService.getPlaylist();
			if (oldPlaylist != null) {
				Playlist.ensureInitialized();
				// If the service's list matches the activity's current playlist, the index copy is
				// skipped and only the state is carried over. Otherwise only a new list with the
				// same identity gets the index; a list with a different identity returns here,
				// leaving the service untouched.
				if (!oldPlaylist.matches(playlist)) {
					if (!oldPlaylist.isSameAs(newPlaylist)) {
						return;
					}
					// Uses the old current index only when it still points at the item the service
					// is playing. Otherwise it searches the new list, first by item and then by
					// URI. For example, if the service plays the item that was at old index 4 and
					// the new list moved it to 2, indexOf returns 2.
					int index = oldPlaylist.getCurrentIndex();
					if (index == -1
							|| !AudioItem.areSame(oldPlaylist.getItem(index),
									audioService.getCurrentItem())) {
						AudioItem track = audioService.getCurrentItem();
						if (track != null) {
							index = newPlaylist.indexOf(track);
							if (index == -1) {
								index = newPlaylist.indexOfUri(track.uri);
							}
						} else {
							index = -1;
						}
					}
					// An index of -1 (no match) keeps the new list's own current index.
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				newPlaylist.playbackState = audioService.getState();
			}
			// Reached when the service had no list or the lists matched; either way the service
			// now holds the new list.
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	/**
	 * Creates the adapter on the first call and swaps the playlist in on later calls. It then
	 * scrolls to the row saved as "listIndex" by saveListState and handles any pending autoplay.
	 * It returns early when the list view does not exist.
	 */
	private void refreshTrackList() {
		if (trackList == null) {
			return;
		}
		if (trackList.getAdapter() == null) {
			trackList.setAdapter(new AudioListAdapter(this,
					Radio6140.this, Radio6140.this, playlist,
					R.layout.audio_list_row_radio6140));
		} else {
			AudioListAdapter adapter = (AudioListAdapter) trackList
					.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			int index = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(index);
			}
		}
		if (playlist != null && audioService != null) {
			// Autoplay happens only when the service is stopped, or paused on a different list; a
			// service that is playing or paused on this list keeps its track. autoPlayTrack is
			// cleared either way.
			if (autoPlayTrack >= 0) {
				boolean isSameList = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped()) {
					playTrack(autoPlayTrack);
				} else if (audioService.isPaused()) {
					if (!isSameList) {
						playTrack(autoPlayTrack);
					}
				}
				autoPlayTrack = -1;
			} else if (needsAutoPlay) {
				boolean isSameList = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped()) {
					playTrack(0);
				} else if (audioService.isPaused()) {
					if (!isSameList) {
						playTrack(0);
					}
				}
			} else {
				return;
			}
			needsAutoPlay = false;
		}
	}

	/**
	 * Sets the current index, then takes the row's item from the adapter and does nothing if there
	 * is none. It then gives the service the playlist and sends a play intent with the row index.
	 * Clearing titleView makes refreshPlaybackState write the title again, since it sets the title
	 * only when titleView is null.
	 */
	private void playTrack(int position) {
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}
		AudioListAdapter adapter = (AudioListAdapter) trackList.getAdapter();
		AudioItem selectedItem = null;
		if (adapter != null) {
			selectedItem = adapter.getItem(position);
		}
		if (selectedItem == null) {
			return;
		}

		if (audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoPlay(false);
			Intent intent = new Intent(audioService.getPlayAction(), null,
					this, audioService.getClass());
			intent.putExtra("com.mivorio.dev130378.app172387.extra.TRACK_INDEX", position);
			startService(intent);
			titleView = null;
			// If not yet bound, it binds with the same play intent, and onServiceConnected then
			// refreshes the screen; otherwise it refreshes at once.
			if (!serviceBound) {
				serviceBinding = true;
				bindService(intent, audioServiceConnection,
						Context.BIND_AUTO_CREATE);
			} else {
				refreshPlaybackState();
			}
		}
	}

	/**
	 * Applies the mode to the service and to the activity's playlist and stores the enum name
	 * under "REPEAT_MODE", where the repeat handlers read it back with valueOf. commit writes
	 * synchronously before the toast.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		SharedPreferences prefs = getSettingsPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE",
						repeatMode.name());
				editor.commit();
			}
		}
		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}

	/**
	 * Sets the mode on both the activity's playlist and the service's playlist, because they can
	 * be different instances. The enum name is stored under "PLAYLIST_MODE", which
	 * getPlaylistShuffleMode reads first.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
		}
		Playlist servicePlaylist = null;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		}
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = mode;
		}
		SharedPreferences prefs = getSettingsPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE",
						mode.name());
				editor.commit();
			}
		}
		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}

	/**
	 * Places a playlist built from the expander into the manager's static slot, then sends an
	 * EXPAND request naming the four resource arrays and the file to save to. The manager answers
	 * with PLAYLIST_EXPANDED or ERROR, and both stop the spinner started here.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.mivorio.dev130378.app172387.Radio6140.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Radio6140_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(
				this);
		expander.path = "Radio6140/radio_playlist_172387_130378_6140";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		Playlist.ShuffleMode playlistShuffle = getPlaylistShuffleMode();
		expander.shuffleMode = playlistShuffle;
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.id = getClass().getName();
		Radio6140_PlaylistManager.setCurrentPlaylist(expander.build());
		intent.putExtra("com.mivorio.dev130378.app172387.PlaylistManager.extra.FILES_RES_ID",
				R.array.Radio6140_track_files);
		intent.putExtra("com.mivorio.dev130378.app172387.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Radio6140_track_titles);
		intent.putExtra("com.mivorio.dev130378.app172387.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Radio6140_track_descriptions);
		intent.putExtra("com.mivorio.dev130378.app172387.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Radio6140_track_types);
		intent.putExtra(
				"com.mivorio.dev130378.app172387.PlaylistManager.extra.FILENAME",
				"Radio6140_playlist.json");
		intent.putExtra(
				"com.mivorio.dev130378.app172387.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		startRefreshSpinner();
	}

	/**
	 * Asks the manager to load the saved JSON playlist with the given maximum age in milliseconds.
	 * The reply is PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter falls back to
	 * expandPlaylist.
	 */
	private void loadPlaylist(long maxAge) {
		Intent intent = new Intent("com.mivorio.dev130378.app172387.Radio6140.PlaylistManager.action.LOAD", null,
				this, Radio6140_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev130378.app172387.PlaylistManager.extra.FILENAME", "Radio6140_playlist.json");
		intent.putExtra("com.mivorio.dev130378.app172387.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

	/**
	 * The gate for all playback UI updates. It is true only when the service is bound and holds a
	 * list with the same identity as this activity's playlist.
	 */
	private boolean isServicePlayingPlaylist() {
		return (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()));
	}

	/**
	 * Pulls the title, time and button state from the service when it is playing this playlist.
	 * While playing, it restarts the progress loop after one second. removeCallbacks runs first so
	 * that repeated calls do not stack several loops.
	 */
	private void refreshPlaybackState() {
		if (audioService != null && isServicePlayingPlaylist()) {
			boolean hasTrack = audioService.isActive();
			if (hasTrack) {
				if (titleView == null) {
					setTitleText(audioService.getNowPlayingText());
				}
				int msecs = audioService.getPosition();
				if (msecs != -1) {
					setTimeText(TimeFormatter
							.format(msecs));
				} else {
					setTimeText("0:00");
				}
				if (audioService.isPlaying()) {
					if (currentTimeView != null) {
						currentTimeView.removeCallbacks(progressUpdater);
						currentTimeView.postDelayed(progressUpdater, 1000);
					}
				}
			} else {
				setTimeText("0:00");
			}
			updateControlButtons(audioService.isPlaying());
		}
	}

	/**
	 * A color of -1 means the toolbar theme's text color is used; any other value is taken as the
	 * text color. A tint is derived from the theme, but only textColor is applied, to the play,
	 * pause and stop icons and to the title and time text.
	 */
	private void applyToolbarTheme(int color) {
		if (color == -1) {
			// Load theme-based text color
			int themeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
			if (themeId != 0) {
				textColor = ThemeUtils.getTextColor(ThemeUtils.getThemeStyle(this, themeId));
			}
		} else {
			textColor = color;
		}
		tintColor = textColor;
		int themeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
		if (themeId != 0) {
			tintColor = ThemeUtils.getTintColor(ThemeUtils.getThemeStyle(this, themeId), textColor);
		}
		ImageView button = (ImageView) findViewById(R.id.play);
		if (button != null) {
			button.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
		}
		button = (ImageView) findViewById(R.id.pause);
		if (button != null) {
			button.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
		}
		TextView field = (TextView) findViewById(R.id.track_title);
		if (field != null) {
			field.setTextColor(textColor);
		}
		field = (TextView) findViewById(R.id.time_current);
		if (field != null) {
			field.setTextColor(textColor);
		}
		button = (ImageView) findViewById(R.id.stop);
		if (button != null) {
			button.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
		}
	}

	// Shows the pause button while this playlist is playing, otherwise the play button.
	private void updateControlButtons(boolean playing) {
		boolean showPause = (playing && isServicePlayingPlaylist());
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * statusText is recorded even when the view is missing, so the value can still be saved and
	 * restored.
	 */
	private void setTitleText(String newText) {
		statusText = newText;
		if (titleView == null) {
			titleView = (TextView) findViewById(R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(newText);
		}
	}

	private void setTimeText(String newText) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(newText);
		}
	}

	/**
	 * refreshItem exists only after onCreateOptionsMenu kept the refresh action. Until then the
	 * request is remembered in startProgressWhenReady and replayed when the menu is built.
	 */
	private void startRefreshSpinner() {
		startProgressWhenReady = true;
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
			startProgressWhenReady = false;
		}
	}

	private void stopRefreshSpinner() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshItem, null);
		}
		startProgressWhenReady = false;
	}

	/**
	 * Settings file shared by the repeat and shuffle handlers, holding "REPEAT_MODE" and
	 * "PLAYLIST_MODE".
	 */
	private SharedPreferences getSettingsPrefs() {
		return getSharedPreferences("com.mivorio.dev130378.app172387.AudioActivity",
				Context.MODE_PRIVATE);
	}

	/**
	 * A stored preference wins; valueOf throws if the stored name is not a ShuffleMode. Without
	 * one, the mode comes from the playlist, then the service, and SEQUENTIAL is the last
	 * fallback.
	 */
	private Playlist.ShuffleMode getPlaylistShuffleMode() {
		Playlist.ShuffleMode result = getSettingsPrefs().contains("PLAYLIST_MODE") ? Playlist.ShuffleMode.valueOf(getSettingsPrefs().getString("PLAYLIST_MODE", null)) : null;
		if (result == null) {
			if (playlist != null) {
				result = playlist.shuffleMode;
			} else if (audioService != null) {
				result = audioService.getShuffleMode();
			} else {
				result = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return result;
	}

	/**
	 * Returns false for a null URL or one equal to lastBadHtml, so only other URLs trigger a
	 * stream info fetch.
	 */
	private boolean hasNewBadHtml(String url) {
		return url != null && !url.equals(lastBadHtml);
	}

	/**
	 * An entry counts as cached only if its file name is non-empty and the file exists at the
	 * cache service's path for it.
	 */
	private boolean isCachedFileAvailable(AudioCacheService cacheService, String fileName) {
		return cacheService != null && fileName != null && fileName.length() > 0
				&& new File(cacheService.getCachedPath(fileName)).exists();
	}

	/**
	 * May be called from a fetch callback, so the dialog work is posted to the UI handler. Pending
	 * values are cleared first, so a later onPrepareDialog or state save does not restart the
	 * fetch. When stream info is present, the song title follows the item title after two line
	 * separators, and the listener, peak, maximum and bitrate lines fill the stream section.
	 */
	void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
		pendingTask = null;
		pendingTrack = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(DIALOG_GETTING_TRACK_INFO);
					String shoutcastString = "";
					// ShoutcastInfo.empty() is compared by reference, so only that exact instance
					// counts as no info.
					if (info != null && info != ShoutcastInfo.empty()) {
						String sep = System.getProperty("line.separator");
						String title = item.title;
						if (info.getSongTitle().length() > 0) {
							title += sep + sep + info.getSongTitle();
						}
						trackTitle = title;
						String online = getString(info.online == 0 ? R.string.metadata_status_offline : R.string.metadata_status_online);
						String currentListeners = getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners);
						String peakListeners = getString(R.string.metadata_peak_listeners, info.peakListeners);
						String maxListeners = getString(R.string.metadata_max_listeners, info.maxListeners);
						String bitrate = getString(R.string.metadata_bitrate, info.bitrate);
						shoutcastString = online +
								sep +
								currentListeners +
								sep +
								peakListeners +
								sep +
								maxListeners +
								sep +
								bitrate;
					} else {
						trackTitle = item.title;
					}
					trackShoutcast = shoutcastString;
					trackArtist = "";
					trackAlbum = "";
					trackYear = "";
					trackDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
				}
			});
		}
	}

	/**
	 * Builds the share text. For example, title "Song", album "A", no artist and year "1999" gives
	 * "Song (A, 1999)". Remote items add a space and their URI, and an untitled item uses its URI
	 * alone. The result is always wrapped in the R.string.listening_to format, even for a null
	 * item.
	 */
	private String buildNowPlayingText(AudioItem item) {
		StringBuilder builder = new StringBuilder();
		if (item != null) {
			String trackName = item.title;
			if (trackName != null && trackName.length() > 0) {
				String albumName = item.album;
				String artistName = item.artist;
				String yearText = item.year;
				boolean hasAlbum = albumName != null && albumName.length() > 0;
				boolean hasArtist = artistName != null
						&& artistName.length() > 0;
				boolean hasYear = yearText != null
						&& yearText.length() > 0;
				builder.append(trackName);
				boolean showDetails = hasAlbum || hasArtist || hasYear;
				if (showDetails) {
					builder.append(" (");
					if (hasAlbum) {
						builder.append(albumName);
						if (hasArtist) {
							builder.append(", ");
							builder.append(artistName);
						}
						if (hasYear) {
							builder.append(", ");
							builder.append(yearText);
						}
					} else if (hasArtist) {
						builder.append(artistName);
						if (hasYear) {
							builder.append(", ");
							builder.append(yearText);
						}
					} else if (hasYear) {
						builder.append(yearText);
					}
					builder.append(")");
				}
				if (item.isRemote()) {
					if (builder.length() > 0) {
						builder.append(" ");
					}
					builder.append(item.uri);
				}
			} else {
				String url = item.uri;
				if (url != null && url.length() > 0) {
					builder.append(item.uri);
				}
			}
		}
		String text = getString(R.string.listening_to, builder.toString());
		return text;
	}

	/**
	 * Reuses one Toast, so a new message replaces the one showing instead of queuing behind it.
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
	 * Saves the first fully visible row, or 0 when none is fully visible, together with the
	 * playlist's playback state and current index. Nothing is saved before the layout manager
	 * exists.
	 */
	private void saveListState() {
		int startIndex = 0;
		if (layoutManager != null) {
			int visibleIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (visibleIndex != RecyclerView.NO_POSITION) {
				startIndex = visibleIndex;
			}
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", startIndex);
					if (playlist != null) {
						editor.putString("playerState",
								playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * The playlist is handed over through the manager's static slot before the SAVE intent,
	 * because the intent carries only the file name.
	 */
	private void savePlaylist() {
		final Intent intent = new Intent("com.mivorio.dev130378.app172387.Radio6140.PlaylistManager.action.SAVE", null,
				this, Radio6140_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev130378.app172387.PlaylistManager.extra.FILENAME","Radio6140_playlist.json");
		Radio6140_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	@Override
	public void onItemClick(int position) {
		if (position < 0) {
			return;
		}
		playTrack(position);
		getActivityTitleForAnalytics();
	}

	/**
	 * Each entry's item id is the row position and its group id is the action, and
	 * onContextItemSelected relies on this. Track info is offered only for a non-null item, and
	 * the ringtone entry also needs a phone radio.
	 */
	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int position) {
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(CONTEXT_TRACK_INFO_MENU_ID, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneAllowed && isPhoneAvailable()) {
				menu.add(CONTEXT_RINGTONE_MENU_ID, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationAllowed) {
				menu.add(CONTEXT_NOTIFICATION_MENU_ID, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmAllowed) {
				menu.add(CONTEXT_ALARM_MENU_ID, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareAllowed) {
				menu.add(CONTEXT_SHARE_MENU_ID, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int position = item.getItemId();
		// Item ids are track positions, as set in onCreateItemContextMenu. -1 goes to the
		// superclass.
		if (position == -1) {
			return super.onContextItemSelected(item);
		} else {
			switch (item.getGroupId()) {
			// The ringtone, notification and alarm entries first need the system write-settings
			// right (granted by default before Android M). Without it, the system screen is opened
			// and onActivityResult resumes. The storage permission is checked next, in
			// setRingtoneWithPermission.
			case CONTEXT_RINGTONE_MENU_ID:
				if (ringtoneAllowed) {
					if (canWriteSettings()) {
						setRingtoneWithPermission(CONTEXT_RINGTONE_MENU_ID, position);
					} else {
						requestWriteSettingsPermission(CONTEXT_RINGTONE_MENU_ID, position);
					}
					return true;
				}
				break;
			case CONTEXT_NOTIFICATION_MENU_ID:
				if (notificationAllowed) {
					if (canWriteSettings()) {
						setRingtoneWithPermission(CONTEXT_NOTIFICATION_MENU_ID, position);
					} else {
						requestWriteSettingsPermission(
								CONTEXT_NOTIFICATION_MENU_ID, position);
					}
					return true;
				}
				break;
			case CONTEXT_ALARM_MENU_ID:
				if (alarmAllowed) {
					if (canWriteSettings()) {
						setRingtoneWithPermission(CONTEXT_ALARM_MENU_ID, position);
					} else {
						requestWriteSettingsPermission(CONTEXT_ALARM_MENU_ID, position);
					}
					return true;
				}
				break;
			case CONTEXT_SHARE_MENU_ID:
				if (shareAllowed) {
					// The share text comes from buildNowPlayingText; if it is empty, the app name
					// is put into the listening_to format instead.
					Intent shareIntent = null;
					if (playlist != null) {
						AudioItem track = playlist.getItem(position);
						if (track != null) {
							String nowPlayingText = buildNowPlayingText(track);
							String shareText = nowPlayingText;
							if (shareText.length() == 0) {
								String placeholder = AppColors.getAppName(this, accentColor);
								shareText = getString(R.string.listening_to, placeholder);
							}
							shareIntent = new Intent(android.content.Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}

					if (shareIntent != null) {
						startActivity(shareIntent);
						return true;
					}
				}
				break;
			// Only records the track and shows the progress dialog; the fetch itself starts in
			// onPrepareDialog.
			case CONTEXT_TRACK_INFO_MENU_ID:
				if (playlist != null) {
					AudioItem track = playlist.getItem(position);
					if (track != null) {
						pendingTrack = track;
						showDialog(DIALOG_GETTING_TRACK_INFO);
					}
				}
				return true;

			case 11:
				// Download the track and play it when the download completes
				if (playlist != null) {
					AudioItem track = playlist.getItem(position);
					if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
						// Each PendingIntent gets a fresh request code. PendingIntents whose
						// intents differ only in extras would otherwise be treated as the same
						// one, and the newer extras would be lost.
						int requestCode = RequestCodes.next();
						Playlist list = playlist;
						String title = track.title;
						Intent playIntent = new Intent("com.mivorio.dev130378.app172387.audio.action.PLAY",
								null, this, AudioService.class);
						playIntent.putExtra("com.mivorio.dev130378.app172387.extra.TRACK_INDEX", position);
						playIntent.putExtra("com.mivorio.dev130378.app172387.extra.PLAYER_TYPE", 3);
						if (list != null) {
							playIntent.putExtra("com.mivorio.dev130378.app172387.extra.PLAYLIST_ID", list.id);
						}
						playIntent.putExtra("com.mivorio.dev130378.app172387.extra.PLAYLIST_MANAGER_PREFIX",
								Radio6140_PlaylistManager.getPrefsName());
						if (title != null && !title.isEmpty()) {
							playIntent.putExtra("com.mivorio.dev130378.app172387.extra.TITLE", title);
						}
						Intent loadIntent = Radio6140_PlaylistManager.createLoadIntent(this,
								"Radio6140_playlist.json");
						playIntent.putExtra("com.mivorio.dev130378.app172387.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
						PendingIntent service = PendingIntent.getService(this, requestCode, playIntent, 0);
						if (service == null) {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service,
									Toast.LENGTH_LONG).show();
							return true;
						}
						if (cacheService != null) {
							cacheService.download(track.uri, false, true, service);
						} else {
							final Intent intent = new Intent("com.mivorio.dev130378.app172387.AudioCache.action.DOWNLOAD", null,
									getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.mivorio.dev130378.app172387.extra.FROM_URI", track.uri);
							intent.putExtra("com.mivorio.dev130378.app172387.extra.AUTOPLAY", true);
							intent.putExtra("com.mivorio.dev130378.app172387.extra.AUTOPLAY_INTENT", service);
							startService(intent);
						}
						getActivityTitleForAnalytics();
						return true;
					}
				}
				break;
			// Download without autoplay; it goes through the bound service when available,
			// otherwise through a DOWNLOAD intent.
			case 12:
				if (playlist != null) {
					AudioItem track = playlist.getItem(position);
					if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
						if (cacheService != null) {
							cacheService.downloadFile(track.uri);
							return true;
						} else {
							final Intent intent = new Intent("com.mivorio.dev130378.app172387.AudioCache.action.DOWNLOAD", null,
									getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.mivorio.dev130378.app172387.extra.FROM_URI", track.uri);
							intent.putExtra("com.mivorio.dev130378.app172387.extra.AUTOPLAY", false);
							startService(intent);
							return true;
						}
					}
				}
				break;
			// Cancelling needs a bound cache service; without one the entry falls through and
			// still returns true.
			case 13:
				if (playlist != null && cacheService != null) {
					AudioItem track = playlist.getItem(position);
					if (track != null) {
						cacheService.cancelDownload(track.uri);
						return true;
					}
				}
				break;
			case 14:
			case 15:
				playTrack(position);
				getActivityTitleForAnalytics();
				return true;

			// Pause and stop act only when the row is the current track of the list the service is
			// playing.
			case 16:
				if (audioService != null) {
					boolean hasTrack = playlist != null
							&& playlist.isSameAs(audioService.getPlaylist())
							&& playlist.isCurrentIndex(position);
					if (hasTrack) {
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						Intent intent = new Intent(audioService.getPauseAction(), null,
								this, audioService.getClass());
						startService(intent);
						return true;
					}
				}
				break;
			case 17:
				if (audioService != null) {
					boolean hasTrack = playlist != null
							&& playlist.isSameAs(audioService.getPlaylist())
							&& playlist.isCurrentIndex(position);
					if (hasTrack) {
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						Intent intent = new Intent(audioService.getStopAction(), null,
								this, audioService.getClass());
						startService(intent);
						return true;
					}
				}
				break;
			// Resets the row's stored progress to 0. If the row is the service's current track,
			// playback is stopped first. The list is redrawn only when something was updated.
			case 18:
				if (audioService != null && playlist != null) {
					boolean hasTrack = playlist != null
							&& playlist.isSameAs(audioService.getPlaylist())
							&& playlist.isCurrentIndex(position);
					boolean updated = false;
					if (hasTrack) {
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						audioService.stopPlayback();
						if (cacheService != null) {
							cacheService.updateProgress(playlist.getUri(position), 0);
						}
						updated = true;
					} else {
						if (cacheService != null) {
							cacheService.updateProgress(playlist.getUri(position), 0);
							updated = true;
						}
					}
					if (updated) {
						RecyclerView.Adapter adapter = trackList.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
							return true;
						}
					}
				}
				break;
			// Deletes the row's cached file, directly through the bound service or through a
			// DELETE intent.
			case 19:
				if (playlist != null) {
					AudioItem track = playlist.getItem(position);
					if (track != null) {
						if (cacheService != null) {
							cacheService.deleteCachedFile(track.uri);
							return true;
						} else {
							final Intent intent = new Intent("com.mivorio.dev130378.app172387.AudioCache.action.DELETE", null,
									getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.mivorio.dev130378.app172387.extra.FROM_URI", track.uri);
							startService(intent);
							return true;
						}
					}
				}
				break;
			default:
				return super.onContextItemSelected(item);
			}
			// Every entry that breaks out of the switch ends here, so the selection counts as
			// handled even when no action ran.
			return true;
		}
	}

	/**
	 * Defaults to true when there is no TelephonyManager; otherwise a phone type of NONE means no
	 * phone radio.
	 */
	private boolean isPhoneAvailable() {
		boolean result = true;
		TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		if (tm != null) {
			result = (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
		}
		return result;
	}

	/**
	 * Background pass that reconciles the cache entries with the playlist and returns a Boolean
	 * telling whether anything changed. onStop cancels it, and the loops check isCancelled on
	 * every item. onPostExecute redraws the list only if something changed and the task was not
	 * cancelled.
	 */
	final class CacheSyncTask extends AsyncTask {
		Radio6140 activity;

		@Override
		protected final Object doInBackground(Object[] params) {
			AudioCacheService cache = activity.cacheService;
			Playlist playlist = activity.playlist;
			AudioService audioService = activity.audioService;
			if (playlist != null) {
				boolean dirty = false;
				if (cache != null) {
					boolean online = NetworkState.isDownloadAllowed();
					if (audioService != null) {
						boolean isSameList = playlist
								.isSameAs(audioService
										.getPlaylist());
						AudioItem activeItem = null;
						// For a list other than the service's, activeItem is an empty item, so no
						// row counts as the active track.
						if (isSameList) {
							activeItem = audioService.getCurrentItem();
						} else {
							activeItem = AudioItem.empty();
						}
						int count = playlist.size();
						for (int i = 0; i < count && !isCancelled(); i++) {
							AudioItem item = playlist
									.getItem(i);
							if (item != null) {
								String url = item.uri;
								boolean isActiveTrack = item
										.isSameTrack(activeItem);
								if (cache
										.isTracked(url)) {
									CacheItem cacheState = cache
											.getCacheItem(url);
									if (cacheState.pinned) {
										// A file counts as available only when it exists on disk.
										// Otherwise the cached flag is dropped.
										if (!activity.isCachedFileAvailable(cache, cacheState.fileName)) {
											cache
													.setItemFlag(
															url,
															false);
											dirty = true;
										}
									} else {
										// An unpinned entry marked DOWNLOADED is pinned if its
										// file exists, or reset to NONE if not; either way the
										// list needs a redraw.
										if (cacheState.state == CacheItem.CacheState.DOWNLOADED) {
											if (activity.isCachedFileAvailable(cache, cacheState.fileName)) {
												cache
														.setItemFlag(
																url,
																true);
											} else {
												cache
														.setItemStatus(
																url,
																CacheItem.CacheState.NONE);
											}
											dirty = true;
										}
									}
									CacheItem.CacheState state = cacheState.state;
									// Queued entries are downloaded only while NetworkState allows
									// downloads, and never for live streams or items that are not
									// downloadable.
									if (online
											&& state == CacheItem.CacheState.QUEUED) {
										if (item.isDownloadable()
												&& !item.type
														.isLiveStream()) {
											cache
													.downloadFile(item.uri);
										}
									} else if ((state == CacheItem.CacheState.PLAYING
											|| state == CacheItem.CacheState.STREAMING)
											&& (!isSameList || !isActiveTrack)) {
										// Entries still marked PLAYING or STREAMING that are no
										// longer the active track become STOPPED.
										cache
												.setItemStatus(
														url,
														CacheItem.CacheState.STOPPED);
										dirty = true;
									}
								}
								// The active row takes its state from the service: STREAMING or
								// PLAYING while playing, PAUSED while paused, and unchanged
								// otherwise.
								CacheItem.CacheState state;
								if (isSameList
										&& isActiveTrack) {
									if (audioService
											.isPlaying()) {
										if (audioService
												.isStreaming()) {
											state = CacheItem.CacheState.STREAMING;
										} else {
											state = CacheItem.CacheState.PLAYING;
										}
									} else if (audioService
											.isPaused()) {
										state = CacheItem.CacheState.PAUSED;
									} else {
										state = null;
									}
									if (state != null) {
										cache
												.setItemStatus(
														url,
														state);
										dirty = true;
									}
								}
							}
						}
					} else {
						// With no playback service, only the pin and file-existence checks run.
						int count = playlist.size();
						for (int i = 0; i < count && !isCancelled(); i++) {
							AudioItem item = playlist
									.getItem(i);
							if (item != null) {
								String url = item.uri;
								if (cache
										.isTracked(url)) {
									CacheItem cacheState = cache
											.getCacheItem(url);
									if (cacheState.pinned) {
										if (!activity.isCachedFileAvailable(cache, cacheState.fileName)) {
											cache
													.setItemFlag(
															url,
															false);
											dirty = true;
										}
									} else {
										if (cacheState.state == CacheItem.CacheState.DOWNLOADED) {
											if (activity.isCachedFileAvailable(cache, cacheState.fileName)) {
												cache
														.setItemFlag(
																url,
																true);
											} else {
												cache
														.setItemStatus(
																url,
																CacheItem.CacheState.NONE);
											}
											dirty = true;
										}
									}
								}
							}
						}
					}
				}
				return new Boolean(dirty);
			} else {
				return new Boolean(false);
			}
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object result) {
			Boolean dirty = (Boolean) result;
			if (!isCancelled() && dirty.booleanValue()) {
				if (activity.trackList != null) {
					RecyclerView.Adapter adapter = activity.trackList.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
	}

	/**
	 * The controls are inflated into the stub first, so the button lookups below can find them.
	 * The list and the saved state come next, then the launching intent's AutoPlayTrack, and
	 * finally the playlist source.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Radio6140_activity_title);
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.radio_controls);
			// The inflated layout keeps its own root id.
			stub.setInflatedId(View.NO_ID);
			View inflated = stub.inflate();
			if (inflated == null) {
				stub.setVisibility(View.GONE);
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
		trackList = (RecyclerView) findViewById(R.id.recycler);
		trackList.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		trackList.setLayoutManager(layoutManager);
		if (accentColor == -1) {
			accentColor = AppColors.getDefaultColor(this);
		}
		boolean restoringTrackInfo;
		if (savedInstanceState != null) {
			restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = restoringTrackInfo;
			// The key must stay identical to the one written in onSaveInstanceState.
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrack = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			// A saved pending track means the fetch dialog was open, so this counts as restoring
			// the track info just like an open info dialog.
			if (pendingTrack != null) {
				restoringTrackInfo = true;
			}
			trackTitle = savedInstanceState.getString("TrackInfoTitle");
			trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackArtist = savedInstanceState.getString("TrackInfoArtist");
			trackYear = savedInstanceState.getString("TrackInfoYear");
			trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTitleText(statusText);
			}
			startProgressWhenReady = savedInstanceState
					.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		} else {
			restoringTrackInfo = false;
		}

		Intent intent = getIntent();
		if (intent != null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
		}
		needsAutoPlay = false;
		// While the manager is already loading or expanding, nothing new is requested, because its
		// broadcast will deliver the playlist. The flags are recomputed only on a fresh start, and
		// the spinner is restarted if an expansion is running.
		if (!Radio6140_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Radio6140_track_types,
					R.array.Radio6140_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// maxAge is one day normally and 0 when a track info dialog is being restored.
				boolean needsRefresh = !showingTrackInfo && !restoringTrackInfo;
				long maxAge = needsRefresh ? DateUtils.DAY_IN_MILLIS : 0;
				loadPlaylist(maxAge);
			} else {
				// A playlist that does not need expanding is built directly from the resource
				// arrays, with no broadcast round trip.
				Playlist.PlaylistExpander pe = new Playlist.PlaylistExpander(this);
				pe.path = "Radio6140/radio_playlist_172387_130378_6140";
				Playlist.PlaylistExpander loaded = pe.fromResources(this, R.array.Radio6140_track_files,
						R.array.Radio6140_track_titles,
						R.array.Radio6140_track_descriptions,
						R.array.Radio6140_track_types);
				loaded.source = Playlist.PlaylistSource.AUTOMATIC;
				Playlist.ShuffleMode playlistShuffle = getPlaylistShuffleMode();
				loaded.shuffleMode = playlistShuffle;
				loaded.repeatMode = Playlist.RepeatMode.OFF;
				loaded.id = getClass().getName();
				playlist = loaded.build();
				refreshTrackList();
			}
		} else {
			if (savedInstanceState == null) {
				playlistExpandable = Playlist
						.isExpandable(this, R.array.Radio6140_track_types,
								R.array.Radio6140_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Radio6140_PlaylistManager.isExpanding(this)) {
				startRefreshSpinner();
			}
		}
		// Makes the hardware volume keys adjust the music stream while this screen is shown.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdLoader.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			rotation = display.getRotation();
		}
		applyToolbarTheme(-1);
	}

	/**
	 * Binds the playback service with a START intent and the player type extra, and binds the
	 * cache service. Each receiver is registered only when its field is null, so repeated onStart
	 * calls do not register it twice.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		playbackSource = PodcastPreferences.getPlayerType(this);
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			Intent intent = new Intent("com.mivorio.dev130378.app172387.audio.action.START", null,
					this, AudioService.class);
			intent.putExtra("com.mivorio.dev130378.app172387.extra.PLAYER_TYPE", 3);
			bindService(intent, audioServiceConnection,
					Context.BIND_AUTO_CREATE);
		}
		if (!cacheBound && !cacheBinding) {
			cacheBinding = true;
			bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
		}
		if (audioReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.mivorio.dev130378.app172387.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev130378.app172387.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev130378.app172387.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev130378.app172387.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev130378.app172387.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				localBroadcastManager.registerReceiver(audioReceiver, filter);
			}
		}
		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.mivorio.dev130378.app172387.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev130378.app172387.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}
		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.mivorio.dev130378.app172387.Radio6140.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev130378.app172387.Radio6140.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev130378.app172387.Radio6140.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev130378.app172387.Radio6140.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev130378.app172387.Radio6140.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				localBroadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}
		// If the service is not connected yet this does nothing, and onServiceConnected refreshes
		// again.
		refreshPlaybackState();
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * The dialog's scroll position is read live from its view, so reopening after recreation
	 * scrolls back to the same place.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (pendingTrack != null) {
			outState.putParcelable("GettingTrackInfo", pendingTrack);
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

	@Override
	protected void onPause() {
		// Saves the list position on every pause, so refreshTrackList can restore it later.
		super.onPause();
		saveListState();
		configChanging = false;
	}

	/**
	 * Saves an expandable playlist unless the manager is already saving or expanding it. It then
	 * cancels the sync task, unbinds, unregisters the receivers and stops the progress loop and
	 * the blinking. Finally it drops the cached title and seek bar views so they are looked up
	 * again.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		if (playlistExpandable
				&& !Radio6140_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		if (serviceBound || serviceBinding) {
			unbindService(audioServiceConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		if (cacheBound || cacheBinding) {
			unbindService(cacheServiceConnection);
			cacheBound = false;
			cacheBinding = false;
			cacheService = null;
		}
		if (audioReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		if (ringtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		if (currentTimeView != null) {
			currentTimeView.removeCallbacks(progressUpdater);
		}
		if (blinkTimer != null) {
			blinkTimer.stop();
			if (currentTimeView != null) {
				currentTimeView.setVisibility(View.VISIBLE);
			}
		}
		titleView = null;
		seekBar = null;
		stopRefreshSpinner();
	}

	@Override
	protected void onRestart() {
		// For expandable playlists, the manager's last status decides the reload: EXPANDED runs
		// the expansion again, and SAVED reloads the file with a one-day maximum age.
		super.onRestart();
		if (playlistExpandable) {
			AdLoader.reset();
			PlaylistStatus status = Radio6140_PlaylistManager
					.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(DateUtils.DAY_IN_MILLIS);
			}
		}
	}

	/**
	 * Cancels a running track info fetch so it does not call back into the destroyed activity.
	 */
	@Override
	protected void onDestroy() {
		if (pendingTask != null) {
			pendingTask.cancel(true);
			pendingTask = null;
		}
		pendingTrack = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		configChanging = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdLoader.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	/**
	 * Play sends the playlist's current index, or 0 without a playlist. Previous and next go
	 * through the service only when it plays this list; otherwise they move the local current
	 * index and redraw the list.
	 */
	@Override
	public void onClick(View view) {
		if (view == null) {
			return;
		}
		int id = view.getId();
		if (id == R.id.play) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;
				Intent intent = new Intent(audioService.getPlayAction(), null,
						this, audioService.getClass());
				int index = 0;
				if (playlist != null) {
					index = playlist.getCurrentIndex();
				}
				intent.putExtra("com.mivorio.dev130378.app172387.extra.TRACK_INDEX", index);
				intent.putExtra("com.mivorio.dev130378.app172387.extra.PLAYER_TYPE", 3);
				startService(intent);
				getActivityTitleForAnalytics();
			}
			return;
		}
		if (id == R.id.pause) {
			if (audioService != null) {
				Intent intent = new Intent(audioService.getPauseAction(), null,
						this, audioService.getClass());
				startService(intent);
			}
			return;
		}
		if (id == R.id.stop) {
			if (audioService != null) {
				Intent intent = new Intent(audioService.getStopAction(), null,
						this, audioService.getClass());
				startService(intent);
			}
			return;
		}
		if (id == R.id.prev) {
			if (isServicePlayingPlaylist()) {
				Intent intent = new Intent(audioService.getPreviousAction(), null,
						this, audioService.getClass());
				startService(intent);
			} else {
				if (playlist != null) {
					playlist.previous();
					final RecyclerView.Adapter adapter = trackList
							.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
				}
			}
			return;
		}
		if (id == R.id.next) {
			if (isServicePlayingPlaylist()) {
				Intent intent = new Intent(audioService.getNextAction(), null,
						this, audioService.getClass());
				startService(intent);
			} else {
				if (playlist != null) {
					playlist.advance(Playlist.AdvanceReason.MANUAL);
					final RecyclerView.Adapter adapter = trackList
							.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			return;
		}
		// Toggles between SEQUENTIAL and SHUFFLE, starting from the effective mode that
		// getPlaylistShuffleMode returns.
		if (id == R.id.indicator_shuffle) {
			Playlist.ShuffleMode shuffleMode = getPlaylistShuffleMode();
			if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			} else {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
			return;
		}
		// Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, starting from the stored
		// preference.
		if (id == R.id.indicator_repeat) {
			Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(getSettingsPrefs().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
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
			}
			return;
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio6140_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Radio";
	}

	/**
	 * Lower-cases the type name, giving "radio_event".
	 */
	private static String buildEventName() {
		return "Radio".toLowerCase() + "_event";
	}

	/**
	 * Stores the pending action, then asks for confirmation before opening the system
	 * write-settings screen for this package. The result returns to onActivityResult under
	 * REQUEST_CODE_WRITE_SETTINGS.
	 */
	private void requestWriteSettingsPermission(int type, int position) {
		pendingType = type;
		pendingTrackIndex = position;
		showConfirmDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface,
							int which) {
                    	switch (which) {
                    	case DialogInterface.BUTTON_POSITIVE:
							Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
							intent.setData(Uri.parse("package:com.mivorio.dev130378.app172387"));
							startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS);
                    		break;
                    	case DialogInterface.BUTTON_NEGATIVE:
                        	pendingType = -1;
                        	pendingTrackIndex = -1;
                    		break;
                    	default:
                        	pendingType = -1;
                        	pendingTrackIndex = -1;
                    		break;
                    	}
                    }
                }, 
				new DialogInterface.OnCancelListener() {
            		@Override
            		public void onCancel(DialogInterface dialogInterface) {
                    	pendingType = -1;
                    	pendingTrackIndex = -1;
                    }
                });
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The result code is ignored; the permission is checked again directly, and the pending
		// action resumes only if it is granted and both pending values are set.
		if (requestCode == REQUEST_CODE_WRITE_SETTINGS) {
	        if (canWriteSettings()) {
	        	if (pendingType != -1 && pendingTrackIndex != -1) {
	        		setRingtoneWithPermission(pendingType, pendingTrackIndex);
	        	}
	        } else {
	            pendingType = -1;
	            pendingTrackIndex = -1;
	        }
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Before Android M, writing system settings needs no runtime grant, so the check passes.
	 */
	private boolean canWriteSettings() {
		boolean result = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			result = Settings.System.canWrite(this);
		}
		return result;
	}

	/**
	 * The request code is the menu group id set in setRingtoneWithPermission. The pending values
	 * are cleared after every result, including codes passed to the superclass.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode,
			String[] permissions, int[] grantResults) {
		switch (requestCode) {
		case CONTEXT_RINGTONE_MENU_ID: {
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
			}
			break;
		}
		case CONTEXT_NOTIFICATION_MENU_ID: {
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		}
		case CONTEXT_ALARM_MENU_ID: {
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
			}
			break;
		}
		default: {
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
		}
		pendingType = -1;
		pendingTrackIndex = -1;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(
				R.array.activity_000_classes);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * Pins the share action to the toolbar when it is visible. The refresh item is kept only when
	 * needRefreshAction is set, and a spinner requested earlier is started now that the item
	 * exists.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);
		if (shareMenuVisible) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem
							.setIcon(R.drawable.ic_share_black_24dp);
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
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	/**
	 * Share uses the service's now-playing text and remote URI when the service is active,
	 * otherwise text built from the playlist's current item, and the app name as the last
	 * fallback. Repeat entries need a playlist. The shuffle entries leave handled false, so the
	 * superclass also receives them.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		switch (item.getItemId()) {
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG)
					.show();
			handled = true;
			break;
		case R.id.refresh:
			saveListState();
			expandPlaylist();
			getActivityTitleForAnalytics();
			handled = true;
			break;
		case R.id.share: {
			String shareText = "";
			if (audioService != null && audioService.isActive()) {
				String title = audioService.getNowPlayingText();
				if (title != null && title.length() > 0) {
					if (!title.equals(getString(R.string.no_track))) {
						shareText = getString(R.string.listening_to, title);
					}
				}
				AudioItem trackItem = audioService.getCurrentItem();
				if (trackItem != null && trackItem.isRemote()) {
					if (shareText.length() > 0) {
						shareText += " ";
					}
					shareText += trackItem.uri;
				}
			} else {
				if (playlist != null && playlist.getCurrentIndex() != -1) {
					AudioItem trackItem = playlist.getCurrentItem();
					shareText = buildNowPlayingText(trackItem);
				}
			}
			if (shareText.length() == 0) {
				String placeholder = AppColors.getAppName(this, accentColor);
				shareText = getString(R.string.listening_to, placeholder);
			}
			Intent intent = new Intent(android.content.Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
			startActivity(intent);
			handled = true;
			break;
		}
		case R.id.stop:
			if (audioService != null) {
				Intent intent = new Intent(audioService.getStopAction(), null,
						this, audioService.getClass());
				startService(intent);
			}
			handled = true;
			break;
		case R.id.repeat_mode_off:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				handled = true;
			}
			break;
		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				handled = true;
			}
			break;
		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				handled = true;
			}
			break;
		case R.id.shuffle_mode_off:
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			break;
		case R.id.shuffle_mode_on:
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			break;
		}
		if (!handled) {
			if (!super.onOptionsItemSelected(item)) {
				return false;
			} else {
				return true;
			}
		} else {
			return true;
		}
	}

	/**
	 * One listener serves both buttons and tells them apart by the which argument; dismissing
	 * without a button calls onCancel.
	 */
	private void showConfirmDialog(final String messageText,
								   DialogInterface.OnClickListener onOk, DialogInterface.OnCancelListener onCancel) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(messageText).setPositiveButton(android.R.string.ok, onOk)
				.setNegativeButton(android.R.string.cancel, onOk)
				.setOnCancelListener(onCancel);
		AlertDialog dialog = builder.create();
		dialog.show();
	}

	/**
	 * Managed dialogs are created once per id and then reused; onPrepareDialog runs before each
	 * showing, and removeDialog forces a fresh creation.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
		case DIALOG_TRACK_INFO: {
			LayoutInflater factory = LayoutInflater.from(this);
			// The view is kept in trackInfoView, since onPrepareDialog fills it and
			// onSaveInstanceState reads its scroll position.
			trackInfoView = factory.inflate(R.layout.audio_track_info, null);
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									showingTrackInfo = false;
								}
							}).setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							showingTrackInfo = false;
						}
					});
			AlertDialog dialog = builder.create();
			return dialog;
		}
		case DIALOG_GETTING_TRACK_INFO: {
			final ProgressDialog dialog = new ProgressDialog(this);
			dialog.setMessage(getString(R.string.getting_track_info));
			dialog.setIndeterminate(true);
			// Cancelling the progress dialog cancels a running fetch and clears the pending track,
			// so showTrackInfo's result no longer arrives for it.
			dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					if (pendingTask != null) {
						pendingTask.cancel(true);
						pendingTask = null;
						pendingTrack = null;
						removeDialog(DIALOG_GETTING_TRACK_INFO);
					}
				}
			});
			return dialog;
		}
		}
		return super.onCreateDialog(id);
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
		case DIALOG_TRACK_INFO: {
			// Each section is hidden when its text is empty. showTrackInfo sets artist, album and
			// year to "", so those sections show only with values restored from saved state. The
			// description scroll is restored in a post, after layout has measured the text.
			if (showingTrackInfo && trackInfoView != null) {
				TextView textView;

				textView = (TextView) trackInfoView
						.findViewById(R.id.title_text);
				if (textView != null) {
					String title = trackTitle;
					if (title == null || title.length() == 0) {
						title = getString(R.string.track_has_no_title);
					}
					textView.setText(title);
				}
				View view;
				textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
				view = trackInfoView.findViewById(R.id.artist_heading);
				View line = trackInfoView.findViewById(R.id.artist_line);
				if (trackArtist != null && trackArtist.length() > 0) {
					if (view != null) {
						view.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackArtist);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (view != null) {
						view.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				textView = (TextView) trackInfoView.findViewById(R.id.album_text);
				view = trackInfoView.findViewById(R.id.album_heading);
				line = trackInfoView.findViewById(R.id.album_line);
				if (trackAlbum != null && trackAlbum.length() > 0) {
					if (view != null) {
						view.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (view != null) {
						view.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				textView = (TextView) trackInfoView.findViewById(R.id.year_text);
				view = trackInfoView.findViewById(R.id.year_heading);
				line = trackInfoView.findViewById(R.id.year_line);
				if (trackYear != null && trackYear.length() > 0) {
					if (view != null) {
						view.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackYear);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (view != null) {
						view.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				view = trackInfoView.findViewById(R.id.shoutcast_heading);
				line = trackInfoView.findViewById(R.id.shoutcast_line);
				if (trackShoutcast != null && trackShoutcast.length() > 0) {
					if (view != null) {
						view.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (view != null) {
						view.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				textView = (TextView) trackInfoView.findViewById(R.id.description_text);
				view = trackInfoView.findViewById(R.id.description_heading);
				line = trackInfoView.findViewById(R.id.description_line);
				if (trackDescription != null && trackDescription.length() > 0) {
					if (view != null) {
						view.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackDescription);
						textView.setVisibility(View.VISIBLE);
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
					if (view != null) {
						view.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
			}
			break;
		}
		case DIALOG_GETTING_TRACK_INFO: {
			// Each showing of the progress dialog starts a fetch. Live streams use a
			// StreamInfoTask unless their URL equals lastBadHtml; assets are read through an asset
			// file descriptor; all other items use a remote metadata task.
			final AudioItem item = pendingTrack;
			if (item != null) {
				TrackInfoCallback cb;
				if (item.type.isLiveStream()) {
					final String url = item.uri;
					boolean isNew = hasNewBadHtml(url);
					if (isNew) {
						pendingTrack = item;
						StreamInfoTask task = new StreamInfoTask(new Radio6140_ShoutcastListener(this, item));
						pendingTask = task;
						task.execute(url);
					} else {
						showTrackInfo(item, ShoutcastInfo.empty());
					}
				} else {
					pendingTrack = item;
					cb = new Radio6140_TrackInfoCallback(this, item);
					if (item.isAsset()) {
						AudioMetadataTask task = new AudioMetadataTask(cb);
						pendingTask = task;
						try {
							String folder = playlist != null ? playlist.folder : null;
							String path = item.uri;
							// Asset paths are prefixed with the playlist folder when it is set;
							// for example folder "music" and uri "a.mp3" give "music/a.mp3".
							if (folder != null && !"".equals(folder)) {
								path = folder + "/" + path;
							}
							// openFd throws IOException for a missing asset or one stored
							// compressed. The catch then shows the item's title and description.
							AssetFileDescriptor afd = getAssets().openFd(path);
							task.execute(afd);
						} catch (IOException e) {
							e.printStackTrace();
							pendingTask = null;
							pendingTrack = null;
							if (handler != null) {
								handler.post(new Radio6140_TrackInfoRunnable(this, item));
							}
						}
					} else {
						RemoteTrackInfoTask task = new RemoteTrackInfoTask(cb);
						pendingTask = task;
						task.execute(item.uri);
					}
				}
			} else {
				// With no pending track, for example after a restore without one, the progress dialog
				// is removed and an error toast is shown.
				if (handler != null) {
					handler.post(new Radio6140_TrackInfoErrorRunnable(this));
				}
			}
			break;
		}
		}
	}

	/**
	 * A background color other than -1 also colors the controls bar. The text color is always
	 * passed on, and -1 there means the theme's color.
	 */
	@Override
	protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
		if (backgroundColor != -1) {
			toolbarColor = backgroundColor;
			LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
			if (layout != null) {
				layout.setBackgroundColor(toolbarColor);
			}
		}
		applyToolbarTheme(textColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}
}
