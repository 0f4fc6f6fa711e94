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

import com.mivorio.dev130378.app172387.AudioListAdapter.ContextMenuListener;
import com.mivorio.dev130378.app172387.AudioListAdapter.ItemClickListener;
import com.mivorio.dev130378.app172387.AudioService.PlaybackState;
import com.mivorio.dev130378.app172387.CacheItem.CacheState;
import com.mivorio.dev130378.app172387.Playlist.AdvanceReason;
import com.mivorio.dev130378.app172387.Playlist.PlaylistExpander;
import com.mivorio.dev130378.app172387.Playlist.PlaylistSource;
import com.mivorio.dev130378.app172387.Playlist.RepeatMode;
import com.mivorio.dev130378.app172387.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Radio playlist screen. It shows the playlist, controls AudioService through intents, and keeps
 * the playlist in step with Radio6124_PlaylistManager and the cache service.
 */
public class Radio6124 extends MivorioActivity
	implements View.OnClickListener, ItemClickListener, ContextMenuListener {
	/**
	 * The current track title text label.
	 */
	private TextView trackTitleView;
	/**
	 * The player start button.
	 */
	private ImageButton playButton;
	/**
	 * The player pause button.
	 */
	private ImageButton pauseButton;
	/**
	 * The player stop button.
	 */
	private ImageButton stopButton;
	/**
	 * The player progress seekbar.
	 */
	private SeekBar seekBar;
	/**
	 * The playlist.
	 */
	private Playlist playlist;
	/**
	 * The player service.
	 */
	private AudioService audioService;
	/**
	 * The cache service.
	 */
	private AudioCacheService cacheService;
	/**
	 * The recycler list view.
	 */
	protected RecyclerView recyclerView;
	/**
	 * The list view layout manager.
	 */
	protected LinearLayoutManager layoutManager;
	/**
	 * Whether the playlist is expanded by the playlist manager service.
	 */
	private boolean playlistExpandable;
	/**
	 * The current track position label.
	 */
	private TextView currentTimeView;
	/**
	 * The toolbar text color depending on the background color.
	 */
	private int textColor = 0xDFFFFFFF;
	/**
	 * The toolbar image color.
	 */
	private int tintColor = 0xDFFFFFFF;
	/**
	 * True if the service is bound.
	 */
	private boolean serviceBound;
	/**
	 * True once binding to the player service was requested.
	 */
	private boolean bindRequested;
	/**
	 * True if the first track should start playing once the service and playlist are ready.
	 */
	private boolean resumeFromStart;
	/**
	 * The header toolbar color.
	 */
	private int toolbarColor;
	/**
	 * The value used to build the default share text.
	 */
	int defaultColor = -1;
	/**
	 * True if the previous instance of this activity was retained.
	 */
	private boolean instanceRetained;
	/**
	 * The receiver for service broadcasts.
	 */
	private AudioServiceReceiver audioReceiver;
	/**
	 * True if the set as ringtone command is offered.
	 */
	private boolean ringtoneEnabled = true;
	/**
	 * True if the set as notification sound command is offered.
	 */
	private boolean notificationEnabled = true;
	/**
	 * True if the set as alarm sound command is offered.
	 */
	private boolean alarmEnabled = true;
	/**
	 * True if the share context menu command is offered.
	 */
	private boolean shareEnabled = true;
	/**
	 * True if the action bar share menu command should be shown.
	 */
	private boolean shareMenuEnabled = true;
	/**
	 * Used to set the ringtone, notification sound or alarm sound.
	 */
	private SetRingtoneReceiver ringtoneReceiver;
	/**
	 * Blinks the time display while playback is paused.
	 */
	private Blinker blinkHelper = new Blinker(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility(
					blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});
	/**
	 * Used to show user messages.
	 */
	private Toast toast = null;
	/**
	 * True if the refresh menu item needs to be shown.
	 */
	private boolean refreshNeeded;
	/**
	 * The refresh menu item.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * True if showing the track info dialog.
	 */
	boolean showingTrackInfo;
	/**
	 * The generated track info title.
	 */
	String trackInfoTitle;
	/**
	 * The generated track info album.
	 */
	String trackInfoAlbum;
	/**
	 * The generated track info artist.
	 */
	String trackInfoArtist;
	/**
	 * The generated track year.
	 */
	String trackInfoYear;
	/**
	 * The shoutcast text.
	 */
	String trackInfoShoutcast;
	/**
	 * The generated track info description.
	 */
	String trackInfoDescription;
	/**
	 * The item to get the track info of.
	 */
	AudioItem trackInfoItem;
	/**
	 * The task for getting the track info.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * The current track info dialog view, if any.
	 */
	private View trackInfoView;
	/**
	 * The scroll position for the track info dialog.
	 */
	int trackInfoScrollY;
	/**
	 * The last stream location that had no metadata.
	 */
	volatile String lastBadHtml;
	/**
	 * The item to auto play after the list has loaded, or -1.
	 */
	private int autoPlayTrack = -1;
	/**
	 * The playback mode from the podcast preferences.
	 */
	private PlayerType playerMode = PlayerType.STREAM;
	/**
	 * The code of the operation we are asking the user's permission for, or -1.
	 */
	private int pendingPermissionCode = -1;
	/**
	 * The track index of the operation we are asking the user's permission for, or -1.
	 */
	private int pendingPermissionIndex = -1;

	/**
	 * The player status text.
	 */
	private String statusText;
	/**
	 * A receiver for the playlist manager service.
	 */
	private PlaylistManagerReceiver playlistReceiver;
	/**
	 * The broadcast manager.
	 */
	private LocalBroadcastManager broadcastManager;
	/**
	 * The cache status update task.
	 */
	private CacheSyncTask cacheTask;
	/**
	 * The current rotation.
	 */
	private int lastRotation = -1;
	/**
	 * True if the progress indicator has not been started yet.
	 */
	private boolean progressStartPending;

	/**
	 * Cleared when the cache service disconnects.
	 */
	private PendingLoader pendingLoad;

	/**
	 * The handler for running messages on the UI thread.
	 */
	private final Handler handler = new Handler();

	/**
	 * The flag for blinkHelper.
	 */
	private boolean blinkVisible = false;

	/**
	 * Connects to the player service.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName service, IBinder binder) {
			ServiceBinder svcBinder = (ServiceBinder) binder;
			audioService = (AudioService)svcBinder.serviceReference.get();
			serviceBound = true;
			// Runs before the playlist hand-off below, so the controls first reflect whatever the
			// service was already playing.
			syncPlayerState();
			// If this playlist is paused in the service, the time label starts blinking as soon as
			// the connection is up.
			if (audioService != null && isPlaybackActive()) {
				if (audioService.getState() == PlaybackState.Paused) {
					if (blinkHelper != null) {
						blinkHelper.start();
					}
				}
			}

			// The service's playlist is touched only when it is empty or matches this one; a
			// service busy with another list keeps it. On a match this activity adopts the
			// service's instance, and the adapter is re-pointed to it so both sides see the same
			// index and state.
			if (playlist != null && audioService != null) {
				Playlist currentPlaylist = audioService.getPlaylist();
				if (currentPlaylist == null || currentPlaylist.size() == 0) {
					// Current playlist in the service is empty.
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
				} else if (playlist.isSameAs(currentPlaylist)) {
					// Sync changes with service.
					playlist = currentPlaylist;
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
					AudioListAdapter adapter = (AudioListAdapter)
						recyclerView.getAdapter();
					if (adapter != null) {
						adapter.setPlaylist(currentPlaylist);
					}
				}

				// autoPlayTrack takes priority over resumeFromStart. Both are cleared so a later
				// reconnect does not start playback again.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					resumeFromStart = false;
				} else if (resumeFromStart) {
					playTrack(0);
					resumeFromStart = false;
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			serviceBound = false;
		}
	};

	/**
	 * True while the cache service is bound.
	 */
	private boolean cacheBound;

	/**
	 * True once binding to the cache service was requested.
	 */
	private boolean cacheBindRequested;

	/**
	 * Connects to the cache service.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName service, IBinder binder) {
			ServiceBinder svcBinder = (ServiceBinder) binder;
			cacheService = (AudioCacheService)svcBinder.serviceReference.get();
			cacheBound = true;
			// These file names tie the cache service to this screen's cache data; other screens
			// pass their own remote cache name.
			cacheService.switchToFile("audio_cache.dat");
			cacheService.requestLoad("Radio6124_cache.dat");
			cacheTask = new CacheSyncTask();
			cacheTask.activity = Radio6124.this;
			cacheTask.execute();
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			cacheBound = false;
			pendingLoad = null;
		}
	};

	/**
	 * Sets up the activity.
	 *
	 * @param savedInstanceState Saved activity state.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Radio6124_activity_title);
		// The controls layout goes into the stub. If inflation returns nothing, the stub is hidden
		// so it takes no space.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.radio_controls);
			// NO_ID lets the inflated root keep the id from radio_controls instead of taking the
			// stub's id.
			stub.setInflatedId(View.NO_ID);
			if (stub.inflate() == null) {
				stub.setVisibility(View.GONE);
			}

		}
		// Each button is looked up only if not already set, and gets a listener only if the layout
		// has it.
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
		// Row changes do not resize the list, so the RecyclerView can skip re-measuring itself.
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// -1 marks the default color as not yet resolved.
		if (defaultColor == -1) {
			defaultColor = AppColors.getDefaultColor(this);
		}
		boolean getTrackInfo = false;
		if (savedInstanceState != null) {
			// Each key here must match the one written in onSaveInstanceState, spelling included.
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
			// A saved item means a track info request was in flight. The request is then restarted
			// when the progress dialog is prepared again.
			if (trackInfoItem != null) {
				getTrackInfo = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			// The last title is shown at once, before the service reconnects.
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			progressStartPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent intent = getIntent();
		if (intent != null) {
			// -1 means no track. The value is used once, on service connection or on the first
			// adapter refresh, whichever comes first with a service.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
		}
		resumeFromStart = false;
		// While the playlist manager is loading or expanding, no second load is started; its
		// broadcast delivers the result.
		if (!Radio6124_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this,
				R.array.Radio6124_track_types,
				R.array.Radio6124_track_files);
			// A playlist that needs no expansion is built right away from the resource arrays, so
			// the list can show before any service replies.
			if (!playlistExpandable) {
				// Load the playlist from the resources.
				PlaylistExpander expander = new PlaylistExpander(this);
				expander.path = "Radio6124/radio_playlist_172387_130378_6124";
				PlaylistExpander resourceExpander = expander.fromResources(this,
					R.array.Radio6124_track_files,
					R.array.Radio6124_track_titles,
					R.array.Radio6124_track_descriptions,
					R.array.Radio6124_track_types);
				resourceExpander.source = PlaylistSource.AUTOMATIC;
				resourceExpander.shuffleMode = getPlaylistMode();
				resourceExpander.repeatMode = RepeatMode.OFF;
				resourceExpander.id = this.getClass().getName();
				playlist = resourceExpander.build();
				refreshPlaylistAdapter();
			} else {
				// Load the saved playlist in the background.
				refreshNeeded = true;
				// A saved copy at most 1000 × 60 × 60 × 24 = 86,400,000 ms (24 hours) old is
				// requested. The limit is 0 while the track info dialog is showing or pending.
				loadPlaylist(showingTrackInfo || getTrackInfo ? 0 : 1000 * 60 * 60 * 24);
			}
		} else {
			// On a fresh launch the expandable flag is worked out again. On recreation the saved
			// flag from the bundle stands.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this,
					R.array.Radio6124_track_types,
					R.array.Radio6124_track_files);
				refreshNeeded = playlistExpandable;
			}
			// If the menu does not exist yet, updateRefreshMenu only records that the spinner is
			// pending.
			if (Radio6124_PlaylistManager.isExpanding(this)) {
				updateRefreshMenu();
			}
		}
		// Set up the audio stream volume keys.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdLoader.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		Display dm = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (dm != null) {
			lastRotation = dm.getRotation();
		}

		// -1 asks applyToolbarTheme to take the colors from the toolbar theme.
		applyToolbarTheme(-1);
	}

	/**
	 * Sets up the content view.
	 */
	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Refreshes the playlist adapter and scrolls the list to the saved
	 * list position.
	 */
	private void refreshPlaylistAdapter() {
		if (recyclerView == null) {
			return;
		}
		// The adapter is created once; later refreshes only swap its playlist.
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist,
				R.layout.audio_list_row_radio6124));
		} else {
			AudioListAdapter all = (AudioListAdapter) recyclerView.getAdapter();
			if (all != null) {
				all.setPlaylist(playlist);
			}
		}
		// Scroll to the saved list position.
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			// listIndex is written by savePlaybackState to this activity-private file, not the
			// shared one from getPrefs. It is 0 when nothing has been saved.
			int trackPosition = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(trackPosition);
			}
		}

		if (playlist != null && audioService != null) {
			// Auto play starts when the service is stopped. When it is paused, auto play starts
			// only if the service holds another playlist, so a paused session of this list is left
			// to resume. A playing service is not interrupted. The request is cleared in every
			// case.
			if (autoPlayTrack >= 0) {
				boolean playlistIsService = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped()) {
					playTrack(autoPlayTrack);
				} else if (audioService.isPaused()) {
					if (!playlistIsService) {
						playTrack(autoPlayTrack);
					}
				}
				autoPlayTrack = -1;
				resumeFromStart = false;
			} else if (resumeFromStart) {
				boolean playlistIsService = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped()) {
					playTrack(0);
				} else if (audioService.isPaused()) {
					if (!playlistIsService) {
						playTrack(0);
					}
				}
				resumeFromStart = false;
			}
		}
	}

	/**
	 * Plays the track at the given index.
	 *
	 * @param track The track index to play.
	 */
	private void playTrack(int track) {
		if (playlist != null) {
			// The current index moves even if nothing ends up playing.
			playlist.setCurrentIndex(track);
		}
		AudioListAdapter all = (AudioListAdapter)
			recyclerView.getAdapter();
		// Without an adapter or an item at that index, the service is not started.
		AudioItem item = all != null ?
			all.getItem(track) : null;
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoPlay(false);
			Intent serviceIntent = new Intent(
				audioService.getPlayAction(),
				null, this, audioService.getClass());
			serviceIntent.putExtra(
				"com.mivorio.dev130378.app172387.extra.TRACK_INDEX", track);
			startService(serviceIntent);
			// Clearing the view reference makes syncPlayerState read the title from the service
			// again.
			trackTitleView = null;
			// The play intent also serves as the bind intent when the service is not yet bound.
			if (!serviceBound) {
				bindRequested = true;
				bindService(serviceIntent, playerConnection, Context.BIND_AUTO_CREATE);
			} else {
				syncPlayerState();
			}
		}
	}

	/**
	 * Sets up the current player state. This is used when the activity starts and also
	 * when the player service has bound.
	 */
	private void syncPlayerState() {
		// Nothing is updated unless the service is playing this activity's playlist.
		if (audioService != null && isPlaybackActive()) {
			if (audioService.isActive()) {
				// The title is taken from the service only when the view reference was reset, so
				// text set by broadcasts is kept.
				if (trackTitleView == null) {
					setTrackTitle(audioService.getNowPlayingText());
				}
				int position = audioService.getPosition();
				// A position of -1 means there is none, and "0:00" is shown.
				setCurrentTime(
					position != -1 ?
						TimeFormatter.format(position) :
						"0:00");
				final boolean playing = audioService.isPlaying();
				// The progress loop starts one second after a sync, and only while playing.
				if (playing) {
					if (currentTimeView != null) {
						currentTimeView.removeCallbacks(progressUpdater);
						currentTimeView.postDelayed(progressUpdater, 1 * 1000);
					}
				}
			} else {
				setCurrentTime("0:00");
			}
			boolean playing = audioService.isPlaying();
			updatePlayPauseButtons(playing);
		}
	}

	/**
	 * The progress updater code.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTime(
							TimeFormatter.format(position));
					} else {
						seekBar.setProgress(position);
						setCurrentTime("0:00");
					}
					// The updater reposts itself every 1000 ms while the service is playing, and
					// stops after the first tick that finds it not playing.
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1 * 1000);
					}
				} else {
					int position = audioService.getPosition();
					if (position != -1) {
						setCurrentTime(
							TimeFormatter.format(position));
					} else {
						setCurrentTime("0:00");
					}
					if (audioService.isPlaying()) {
						currentTimeView.postDelayed(progressUpdater, 1 * 1000);
					}
				}
			}
		}
	};

	/**
	 * Updates the current track position label.
	 *
	 * @param position The text to show in the track position label.
	 */
	private void setCurrentTime(String position) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(position);
		}
	}

	/**
	 * Updates the track title for the current track.
	 *
	 * @param trackTitle The title of the current track.
	 */
	private void setTrackTitle(String trackTitle) {
		// The text is stored even if the view is missing, so it is saved and shown after
		// recreation.
		statusText = trackTitle;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(trackTitle);
		}
	}

	/**
	 * Uses the given color to change the text and icon colors of the player controls.
	 *
	 * @param themeColor The text and icon color, or -1 to take it from the toolbar theme.
	 */
	private void applyToolbarTheme(int themeColor) {
		// Opaque white is also -1 as an int, so passing it explicitly is read as a request to use
		// the theme. If the theme attribute is missing, textColor keeps its earlier value.
		if (themeColor == -1) {
			int theme = ThemeUtils.resolveAttr(this,
				R.attr.toolbar_theme);
			if (theme != 0) {
				themeColor = ThemeUtils.getPrimaryColor(this, theme);
				themeColor = ThemeUtils.getContrastColor(themeColor);
				textColor = themeColor;
			}
		} else {
			textColor = themeColor;
		}
		tintColor = textColor;
		int theme = ThemeUtils.resolveAttr(this,
			R.attr.toolbar_theme);
		if (theme != 0) {
			tintColor = ThemeUtils.getSecondaryColor(
				ThemeUtils.getPrimaryColor(this, theme),
				textColor);
		}
		ImageView imageView = (ImageView) findViewById(R.id.play);
		if (imageView != null) {
			imageView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.pause);
		if (imageView != null) {
			imageView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
		}
		TextView textView = (TextView) findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(textColor);
		}
		textView = (TextView) findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(textColor);
		}
		imageView = (ImageView) findViewById(R.id.stop);
		if (imageView != null) {
			imageView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
		}
	}

	@Override
	protected void onToolbarSwatchReady(int swatchColor, int swatchTextColor) {
		// -1 means no swatch color, and the background is left unchanged; the text color is still
		// applied.
		if (swatchColor != -1) {
			toolbarColor = swatchColor;
			LinearLayout musicControls = (LinearLayout)
				findViewById(R.id.music_controls);
			if (musicControls != null) {
				musicControls.setBackgroundColor(toolbarColor);
			}
		}
		applyToolbarTheme(swatchTextColor);
	}

	/**
	 * Updates the buttons depending on whether the player is playing.
	 *
	 * @param playing True if the player is playing.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		// The pause button is shown only when the service is playing this activity's playlist.
		playing = playing && isPlaybackActive();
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
	 * Returns true if the player service playlist matches the current one.
	 */
	private boolean isPlaybackActive() {
		// Gate for all player UI updates: the service must hold a playlist matching this one.
		return audioService != null &&
			playlist != null &&
			playlist.isSameAs(audioService.getPlaylist());
	}

	/**
	 * Sets the playlist shuffle mode and stores it in the preferences.
	 *
	 * @param mode The new playlist mode.
	 * @param toastText If non-empty, a text string to show as a toast.
	 */
	private void setShuffleMode(ShuffleMode mode, String toastText) {
		// The local and service playlists may be separate objects, so both are set.
		if (playlist != null) {
			playlist.shuffleMode = mode;
		}
		if (audioService != null) {
			Playlist p = audioService.getPlaylist();
			if (p != null) {
				p.shuffleMode = mode;
			}
		}
		// Modes go in the shared AudioActivity preference file, separate from the list position in
		// getPreferences.
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE",
					mode.name());
				// commit writes synchronously, so the mode is stored before this method returns.
				editor.commit();
			}
		}
		// A null or empty text changes the mode without a toast.
		if (toastText != null && toastText.length() > 0) {
			showToast(toastText);
		}
	}

	/**
	 * Shows a toast message.
	 *
	 * @param toastText The toast text.
	 */
	private void showToast(String toastText) {
		if (toastText != null && toastText.length() > 0) {
			// One Toast is reused, so quick messages replace each other instead of queueing.
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(toastText);
				toast.show();
			}
		}
	}

	/**
	 * Updates the repeat mode after a repeat mode change.
	 *
	 * @param mode The next repeat mode.
	 * @param toastText If non-empty, a text string to show as a toast.
	 */
	private void setRepeatMode(RepeatMode mode, String toastText) {
		// The service is updated first, then the local playlist, then the stored preference.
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
				editor.putString("REPEAT_MODE",
					mode.name());
				editor.commit();
			}
		}

		if (toastText != null && toastText.length() > 0) {
			showToast(toastText);
		}
	}

	/**
	 * Plays the clicked list item.
	 *
	 * @param position The clicked item index.
	 */
	@Override
	public void onItemClick(int position) {
		// Negative positions, such as RecyclerView.NO_POSITION, are ignored.
		if (position < 0) {
			return;
		}
		playTrack(position);
		getActivityTitleForAnalytics();
	}

	@Override
	public void onClick(View v) {
		if (v != null) {
			int id = v.getId();
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					Intent startIntent = new Intent(audioService.getPlayAction(), null,
						this, audioService.getClass());
					// Plays the playlist's current index, or index 0 when there is no playlist.
					int selectedIndex = playlist != null ?
						playlist.getCurrentIndex() : 0;
					startIntent.putExtra("com.mivorio.dev130378.app172387.extra.TRACK_INDEX", selectedIndex);
					startIntent.putExtra("com.mivorio.dev130378.app172387.extra.PLAYER_TYPE", 3);
					startService(startIntent);
					getActivityTitleForAnalytics();
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					Intent pauseIntent = new Intent(audioService.getPauseAction(), null,
						this, audioService.getClass());
					startService(pauseIntent);
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					Intent stopIntent = new Intent(audioService.getStopAction(), null,
						this, audioService.getClass());
					startService(stopIntent);
				}
			} else if (id == R.id.prev) {
				// While the service plays this list, prev and next go to the service. Otherwise
				// only the local selection moves and the list is redrawn.
				if (isPlaybackActive()) {
					Intent prevIntent = new Intent(audioService.getPreviousAction(), null,
						this, audioService.getClass());
					startService(prevIntent);
				} else if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter la = recyclerView.getAdapter();
					if (la != null) {
						la.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.next) {
				if (isPlaybackActive()) {
					Intent nextIntent = new Intent(audioService.getNextAction(), null,
						this, audioService.getClass());
					startService(nextIntent);
				} else if (playlist != null) {
					playlist.advance(AdvanceReason.MANUAL);
					RecyclerView.Adapter la = recyclerView.getAdapter();
					if (la != null) {
						la.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.indicator_shuffle) {
				// Toggle the playlist shuffle mode.
				ShuffleMode shuffleMode = getPlaylistMode();
				// Anything other than SEQUENTIAL switches to sequential.
				if (shuffleMode == ShuffleMode.SEQUENTIAL) {
					setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				// Advance to the next repeat mode.
				RepeatMode repeatMode = RepeatMode.valueOf(getPrefs().getString("REPEAT_MODE", RepeatMode.OFF.name()));
				switch (repeatMode) {
					case ALL_TRACKS:
						setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
					case ONE_TRACK:
						setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;
					default:
						setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;
				}
			}
		}
	}

	/**
	 * Handles context menu selections.
	 *
	 * @param item The selected menu item.
	 * @return True if the command was handled.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// For list entries the item id is the track index. An id of -1 is passed on to the
		// superclass.
		int itemId = item.getItemId();
		if (itemId == -1) {
			return super.onContextItemSelected(item);
		}
		boolean logEvent = false;
		Intent intent;
		String whatIsPlaying;
		switch (item.getGroupId()) {
			case 6:
				if (playlist != null) {
					AudioItem ai = playlist.getItem(itemId);
					if (ai != null) {
						trackInfoItem = ai;
						showDialog(3);
					}
				}
				break;
			case 1:
				// Each sound command needs WRITE_SETTINGS first; the storage permission is checked
				// after it.
				if (ringtoneEnabled) {
					if (canWriteSettings()) {
						setAsSoundWithPermission(1, itemId);
					} else {
						requestWriteSettingsPermission(1, itemId);
					}
				}
				break;
			case 2:
				if (notificationEnabled) {
					if (canWriteSettings()) {
						setAsSoundWithPermission(2, itemId);
					} else {
						requestWriteSettingsPermission(2, itemId);
					}
				}
				break;
			case 3:
				if (alarmEnabled) {
					if (canWriteSettings()) {
						setAsSoundWithPermission(3, itemId);
					} else {
						requestWriteSettingsPermission(3, itemId);
					}
				}
				break;
			case 4:
				if (shareEnabled) {
					intent = null;
					if (playlist != null) {
						AudioItem ai = playlist.getItem(itemId);
						if (ai != null) {
							whatIsPlaying = describeItem(ai);
							// An empty description falls back to the text built from the default
							// color.
							if (whatIsPlaying.length() == 0) {
								whatIsPlaying = getString(R.string.listening_to, AppColors.getAppName(this,
									defaultColor));
							}
							intent = new Intent(android.content.Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, whatIsPlaying);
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
			case 16:
				if (audioService != null && playlist != null) {
					boolean activeTrack = playlist.isSameAs(audioService.getPlaylist());
					// Pause and stop act only when the chosen row is the service's current track
					// in this playlist.
					if (activeTrack && playlist.isCurrentIndex(itemId)) {
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						intent = new Intent(audioService.getPauseAction(), null,
							this, audioService.getClass());
						startService(intent);
					}
				}
				break;
			case 17:
				if (audioService != null && playlist != null) {
					boolean activeTrack = playlist.isSameAs(audioService.getPlaylist());
					if (activeTrack && playlist.isCurrentIndex(itemId)) {
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						intent = new Intent(audioService.getStopAction(), null,
							this, audioService.getClass());
						startService(intent);
					}
				}
				break;
			case 11:
				// Play/stream audio menu item
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(itemId);
					if (audioItem != null) {
						boolean liveStream = audioItem.type.isLiveStream();
						// Only cacheable items that are not live streams are downloaded. Playback
						// starts through the PendingIntent once the download is done.
						if (audioItem.isDownloadable() && !liveStream) {
							// Separate request codes keep the play and load PendingIntents from
							// replacing each other.
							int rc = RequestCodes.next();
							Playlist currentPlaylist = playlist;
							String title = audioItem.title;
							Intent playIntent = new Intent("com.mivorio.dev130378.app172387.audio.action.PLAY",
								null, this, AudioService.class);
							playIntent.putExtra("com.mivorio.dev130378.app172387.extra.TRACK_INDEX", itemId);
							playIntent.putExtra("com.mivorio.dev130378.app172387.extra.PLAYER_TYPE", 3);
							if (currentPlaylist != null) {
								playIntent.putExtra("com.mivorio.dev130378.app172387.extra.PLAYLIST_ID",
									currentPlaylist.id);
							}
							playIntent.putExtra("com.mivorio.dev130378.app172387.extra.PLAYLIST_MANAGER_PREFIX",
								Radio6124_PlaylistManager.getPreferencesName());
							if (title != null && !title.isEmpty()) {
								playIntent.putExtra("com.mivorio.dev130378.app172387.extra.TITLE", title);
							}
							Intent loadIntent = Radio6124_PlaylistManager.createLoadIntent(this,
								"Radio6124_playlist.json");
							playIntent.putExtra("com.mivorio.dev130378.app172387.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
							PendingIntent pendingIntent = PendingIntent.getService(this,
								rc, playIntent, 0);
							if (pendingIntent != null) {
								// Without a bound cache service, the same download goes out as a
								// start intent with autoplay on.
								if (cacheService != null) {
									cacheService.download(audioItem.uri, false, true, pendingIntent);
								} else {
									Intent downloadIntent = new Intent("com.mivorio.dev130378.app172387.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(), AudioCacheService.class);
									downloadIntent.putExtra("com.mivorio.dev130378.app172387.extra.FROM_URI", audioItem.uri);
									downloadIntent.putExtra("com.mivorio.dev130378.app172387.extra.AUTOPLAY", true);
									downloadIntent.putExtra("com.mivorio.dev130378.app172387.extra.AUTOPLAY_INTENT",
										pendingIntent);
									startService(downloadIntent);
								}
								logEvent = true;
							} else {
								Toast.makeText(this,
									R.string.error_unable_to_start_audio_service,
									Toast.LENGTH_LONG).show();
							}
						}
					}
				}
				break;
			case 12:
				// Cache audio menu item
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(itemId);
					if (audioItem != null) {
						boolean liveStream = audioItem.type.isLiveStream();
						if (audioItem.isDownloadable() && !liveStream) {
							if (cacheService != null) {
								cacheService.downloadFile(audioItem.uri);
							} else {
								Intent downloadIntent = new Intent("com.mivorio.dev130378.app172387.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("com.mivorio.dev130378.app172387.extra.FROM_URI", audioItem.uri);
								downloadIntent.putExtra("com.mivorio.dev130378.app172387.extra.AUTOPLAY", false);
								startService(downloadIntent);
							}
						}
					}
				}
				break;
			case 15:
			// Both commands play the chosen track.
			case 14:
				playTrack(itemId);
				logEvent = true;
				break;
			case 19:
				// Context menu Delete item
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(itemId);
					if (audioItem != null) {
						// Without a bound cache service, the delete is sent as an intent instead.
						if (cacheService != null) {
							cacheService.deleteCachedFile(audioItem.uri);
						} else {
							Intent deleteIntent = new Intent("com.mivorio.dev130378.app172387.AudioCache.action.DELETE",
								null, getApplicationContext(), AudioCacheService.class);
							deleteIntent.putExtra("com.mivorio.dev130378.app172387.extra.FROM_URI", audioItem.uri);
							startService(deleteIntent);
						}
					}
				}
				break;
			case 13:
				// Context menu Cancel download menu item
				if (playlist != null && cacheService != null) {
					AudioItem audioItem = playlist.getItem(itemId);
					if (audioItem != null) {
						cacheService.cancelDownload(audioItem.uri);
					}
				}
				break;
			case 18:
				// Context menu Stop command
				if (audioService != null && playlist != null) {
					boolean active = playlist.isSameAs(audioService.getPlaylist());
					boolean nowPlaying = active &&
						playlist.isCurrentIndex(itemId);
					// When the chosen track is playing, playback stops and its stored play
					// position is reset to 0. For other tracks only the position is reset, and
					// only if the cache service is bound.
					boolean changed = false;
					if (nowPlaying) {
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						audioService.stopPlayback();
						if (cacheService != null) {
							cacheService.updateProgress(playlist.getUri(itemId), 0);
						}
						changed = true;
					} else {
						if (cacheService != null) {
							cacheService.updateProgress(playlist.getUri(itemId), 0);
							changed = true;
						}
					}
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
		// Only play commands that started something are counted.
		if (logEvent) {
			getActivityTitleForAnalytics();
		}
		return true;
	}

	/**
	 * Builds the event name for this activity type.
	 *
	 * @return The event name to use.
	 */
	private static String getEventName() {
		// Gives "radio_event".
		return "Radio".toLowerCase() + "_event";
	}

	/**
	 * Shows a dialog asking the user to confirm an action.
	 *
	 * @param message The dialog message.
	 * @param listener Handles the dialog buttons.
	 * @param cancelListener Handles the dialog being cancelled.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
		DialogInterface.OnCancelListener cancelListener) {
		// One listener serves both buttons and tells them apart by the button code. The cancel
		// listener covers dismissal without a button, and all three paths must clear or act on the
		// pending permission state.
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(message)
			.setPositiveButton(android.R.string.ok, listener)
			.setNegativeButton(android.R.string.cancel, listener)
			.setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * Requests permission to write settings.
	 *
	 * @param code The pending permission code.
	 * @param index The operation index to perform after permission is granted.
	 */
	private void requestWriteSettingsPermission(int code, int index) {
		// Stored so the result for request code 50 in onActivityResult can resume the same sound
		// and track.
		pendingPermissionCode = code;
		pendingPermissionIndex = index;

		showConfirmDialog(
			getString(R.string.write_settings_permission_request),
			new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int result) {
					switch (result) {
						// The OK and Cancel buttons share this listener. Only BUTTON_POSITIVE
						// opens the settings screen; any other button drops the pending operation.
						case DialogInterface.BUTTON_POSITIVE:
							Intent intent = new Intent(
								Settings.ACTION_MANAGE_WRITE_SETTINGS);
							// Opens the write-settings page for this app's own package.
							intent.setData(Uri.parse("package:com.mivorio.dev130378.app172387"));
							startActivityForResult(intent, 50);
							break;
						default:
							pendingPermissionCode = -1;
							pendingPermissionIndex = -1;
							break;
					}
				}
			},
			new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					pendingPermissionCode = -1;
					pendingPermissionIndex = -1;
				}
			}
		);
	}

	/**
	 * Returns true if the app can write settings.
	 */
	private boolean canWriteSettings() {
		boolean canWriteSettings = true;
		// Before Android M, WRITE_SETTINGS is granted at install, so true is returned without
		// asking.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			canWriteSettings = Settings.System.canWrite(this);
		}
		return canWriteSettings;
	}

	/**
	 * Requests permission to write files, and sets the selected song as
	 * a ringtone, notification tone or alarm sound once it is granted.
	 *
	 * @param code The pending permission code.
	 * @param index The operation index to perform after permission is granted.
	 */
	private void setAsSoundWithPermission(final int code, final int index) {
		// The pending code and index are kept until the permission outcome arrives.
		// onRequestPermissionsResult then uses them to finish the operation.
		pendingPermissionCode = code;
		pendingPermissionIndex = index;
		String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
		int granted = PackageManager.PERMISSION_GRANTED;
		// Storage permission is checked only after WRITE_SETTINGS was confirmed by the caller or
		// by onActivityResult.
		if (ContextCompat.checkSelfPermission(this, permission) != granted) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
				showConfirmDialog(
					getString(R.string.file_save_permission_request),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int result) {
							switch (result) {
								case DialogInterface.BUTTON_POSITIVE:
									// The request code is the pending code 1, 2 or 3.
									// onRequestPermissionsResult maps it back to a sound type.
									ActivityCompat.requestPermissions(Radio6124.this,
										new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
										pendingPermissionCode);
									break;
								default:
									pendingPermissionCode = -1;
									pendingPermissionIndex = -1;
									break;
							}
						}
					},
					new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							pendingPermissionCode = -1;
							pendingPermissionIndex = -1;
						}
					}
				);
			} else {
				// No explanation is needed, we can request the permission.
				ActivityCompat.requestPermissions(this,
					new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
					code);
			}
		} else {
			// The permission is already approved.
			switch (code) {
				case 1:
					setAsRingtone(index, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setAsRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					// Code 3 (alarm) maps to sound type 4, not 3. getRingtoneTypeName accepts only
					// 1, 2 and 4.
					setAsRingtone(index, RingtoneManager.TYPE_ALARM);
					break;
			}
			// Cleared only on this immediate path. While a request is outstanding, the values must
			// survive until its result arrives.
			pendingPermissionCode = -1;
			pendingPermissionIndex = -1;
		}
	}

	/**
	 * Handles the activity being destroyed.
	 */
	@Override
	protected void onDestroy() {
		// The running track info task is cancelled and may be interrupted; trackInfoItem is
		// dropped so nothing restarts it.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		trackInfoItem = null;
		audioService = null;
		super.onDestroy();
	}

	/**
	 * Handles the result of activities.
	 *
	 * @param requestCode  The request code of the activity that finished.
	 * @param resultCode The result code of the finished activity.
	 * @param data The result data, if any.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			// Request code 50 comes only from requestWriteSettingsPermission.
			case 50:
				if (canWriteSettings()) {
					// The user can come back from the settings screen without granting. The sound
					// is set only when the permission now holds and an operation is still pending.
					if (pendingPermissionCode != -1 && pendingPermissionIndex != -1) {
						// Resume setting the ringtone, alarm sound or notification sound.
						setAsSoundWithPermission(pendingPermissionCode, pendingPermissionIndex);
					}
				} else {
					pendingPermissionCode = -1;
					pendingPermissionIndex = -1;
				}
				break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Handles permission requests.
	 *
	 * @param requestCode  The request code.
	 * @param permissions The permissions that were sought.
	 * @param grantResults The results of asking for permissions.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int grantResults[]) {
		switch (requestCode) {
			case 1:
				// An empty grantResults array means the request was interrupted, and it is treated
				// as a denial.
				if (grantResults.length > 0 &&
					grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(pendingPermissionIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:
				if (grantResults.length > 0 &&
					grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(pendingPermissionIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(pendingPermissionIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		// Pending state is cleared after every result, including codes this activity did not
		// issue.
		pendingPermissionCode = -1;
		pendingPermissionIndex = -1;
	}

	/**
	 * Begins using the selected song for the specified type of sound.
	 *
	 * @param index The song index to use.
	 * @param ringtoneType The type of sound (ringtone, alarm, notification)
	 */
	private void setAsRingtone(int index, int ringtoneType) {
		String status = Environment.getExternalStorageState();
		// External storage must be mounted before any sound can be set.
		if (Environment.MEDIA_MOUNTED.equals(status)) {
			AudioItem item = null;
			if (playlist != null) {
				if (playlist.isValidIndex(index)) {
					item = playlist.getItem(index);
				}
				if (item != null) {
					// Live streams are rejected for all three sound types.
					if (item.type.isLiveStream()) {
						// Live streams can't be set as a ringtone.
						Toast.makeText(this, getString(
							R.string.unable_to_set_live_stream,
							getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
					} else {
						// Check that the device has a phone service.
						if (!hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
							// Only the ringtone type needs a phone. Notification and alarm
							// sounds are allowed on devices without one.
							Toast.makeText(this,
								R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG).show();
						} else {
							Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("com.mivorio.dev130378.app172387.SetRingtoneService.AUDIO_ITEM", item);
							intent.putExtra("com.mivorio.dev130378.app172387.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							intent.putExtra("com.mivorio.dev130378.app172387.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
							startService(intent);
						}
					}
				} else {
					Toast.makeText(this,
						R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this,
				getString(R.string.unable_to_set_no_external_storage,
					getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Returns true if the device has a phone service, allowing a sound to be set as a ringtone.
	 */
	private boolean hasPhoneService() {
		boolean hasPhone = true;
		TelephonyManager tm = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as having a phone. Only an explicit PHONE_TYPE_NONE
		// disables the ringtone.
		if (tm != null && tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
			hasPhone = false;
		}
		return hasPhone;
	}

	/**
	 * Returns the localized name for the specified ringtone sound type.
	 *
	 * @param ringtoneType The sound type constant.
	 */
	private String getRingtoneTypeName(int ringtoneType) {
		int typeResID;
		switch (ringtoneType) {
			case RingtoneManager.TYPE_RINGTONE:
				typeResID = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				typeResID = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				typeResID = R.string.alarm_sound;
				break;
			default:
				// Only the ringtone, notification and alarm types are valid. Any other value
				// throws.
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return getString(typeResID);
	}

	/**
	 * Handles the activity starting.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		playerMode = PodcastPreferences.getPlayerType(this);
		// bindRequested stops a second bind while the first connection is still pending.
		if (!serviceBound && !bindRequested) {
			// Connect to the audio player service then check playback state.
			bindRequested = true;
			Intent audioIntent = new Intent("com.mivorio.dev130378.app172387.audio.action.START",
				null, this, AudioService.class);
			audioIntent.putExtra("com.mivorio.dev130378.app172387.extra.PLAYER_TYPE", 3);
			bindService(audioIntent, playerConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheBound && !cacheBindRequested) {
			cacheBindRequested = true;
			bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}
		// Register listeners for service status updates.
		if (audioReceiver == null) {
			// Each receiver is registered only when null. onStop unregisters and nulls it, so the
			// next onStart registers it again.
			IntentFilter intentFilter = new IntentFilter(
				"com.mivorio.dev130378.app172387.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.mivorio.dev130378.app172387.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.mivorio.dev130378.app172387.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.mivorio.dev130378.app172387.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.mivorio.dev130378.app172387.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				broadcastManager.registerReceiver(
					audioReceiver, intentFilter);
			}
		}

		// Register listeners for ringtone status updates.
		if (ringtoneReceiver == null) {
			IntentFilter intentFilter = new IntentFilter(
				"com.mivorio.dev130378.app172387.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.mivorio.dev130378.app172387.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(
					ringtoneReceiver, intentFilter);
			}
		}

		// Register listeners for playlist manager service status updates.
		if (playlistReceiver == null) {
			IntentFilter intentFilter = new IntentFilter(
				"com.mivorio.dev130378.app172387.Radio6124.PlaylistManager.broadcast.PLAYLIST_LOADED");

			intentFilter.addAction("com.mivorio.dev130378.app172387.Radio6124.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.mivorio.dev130378.app172387.Radio6124.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.mivorio.dev130378.app172387.Radio6124.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.mivorio.dev130378.app172387.Radio6124.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(
					playlistReceiver, intentFilter);
			}
		}
		// This only has an effect when the service connected earlier. Otherwise onServiceConnected
		// does the sync.
		syncPlayerState();
	}

	/**
	 * Handles the activity stopping.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		// The playlist is not saved while the manager is already saving or expanding.
		if (playlistExpandable &&
			!Radio6124_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}
		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}
		// Resetting bindRequested lets the next onStart bind again.
		if (serviceBound || bindRequested) {
			unbindService(playerConnection);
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
		if (blinkHelper != null) {
			blinkHelper.stop();
		}
		if (currentTimeView != null) {
			currentTimeView.removeCallbacks(progressUpdater);
			currentTimeView.setVisibility(View.VISIBLE);
		}
		// Cleared so the views are looked up again after the restart.
		trackTitleView = null;
		seekBar = null;
		hideRefresh();
	}

	/**
	 * Saves instance state.
	 *
	 * @param outState Used to place saved state information.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The item is saved only while a request is pending, and is read back in onCreate.
		if (trackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", trackInfoItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// Scroll offset is saved only while the dialog is showing; otherwise the key is absent and
		// onCreate uses 0.
		if (showingTrackInfo) {
			if (trackInfoView != null) {
				View scrollView = trackInfoView.findViewById(R.id.scrollview);
				if (scrollView != null) {
					trackInfoScrollY = scrollView.getScrollY();
					outState.putInt("TrackInfoScrollY", trackInfoScrollY);
				}
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", progressStartPending);
		outState.putBoolean("NeedRefreshAction", refreshNeeded);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	/**
	 * Restores instance state.
	 *
	 * @param savedInstanceState the state information.
	 */
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Handles resuming the activity, after it was paused or stopped.
	 */
	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * Handles the activity pausing.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		// List position and current track are saved on every pause.
		savePlaybackState();
		instanceRetained = false;
	}

	/**
	 * Marks the instance as retained across a configuration change.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		instanceRetained = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Handles the activity being restarted.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();
		// Restarts reload only expandable playlists. EXPANDED re-expands from resources. SAVED
		// loads with a 24-hour (86,400,000 ms) limit.
		if (playlistExpandable) {
			AdLoader.reset();
			PlaylistStatus status = Radio6124_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				loadPlaylistFromResources();
			} else if (status == PlaylistStatus.SAVED) {
				int maxAge = 1000 * 60 * 60 * 24;
				loadPlaylist(maxAge);
			}
		}
	}

	/**
	 * Initializes the activity options menu.
	 *
	 * @param menu The list activity menu.
	 * @return True if the menu was populated.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);
		if (shareMenuEnabled) {
			MenuItem menuItem = menu.findItem(R.id.share);
			if (menuItem != null) {
				menuItem.setShowAsAction(
					MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (menuItem != null) {
					menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					menuItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		// The refresh item stays only for expandable playlists. A spinner requested before the
		// menu existed is started here.
		if (refreshNeeded) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressStartPending) {
				updateRefreshMenu();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	/**
	 * Reloads the banner ad once delayed ad loading is allowed.
	 */
	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdLoader.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	/**
	 * Handles options menu selections.
	 *
	 * @param item The selected menu item.
	 * @return True if the selected menu item was handled.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = true;
		switch (item.getItemId()) {
			case R.id.stop:
				if (audioService != null) {
					Intent stopIntent = new Intent(audioService.getStopAction(), null,
						this, audioService.getClass());
					startService(stopIntent);
				}
				break;
			case R.id.refresh:
				savePlaybackState();
				loadPlaylistFromResources();
				getActivityTitleForAnalytics();
				break;
			case R.id.share:
				// If a track is playing or selected then create a share
				// intent with its info.
				String whatIsPlaying = "";
				// With a current track in the service, the share text is "listening to" plus its
				// title, unless the title is the no_track text, plus the location when the item is
				// shareable.
				if (audioService != null &&
					audioService.isActive()) {
					String title = audioService.getNowPlayingText();
					if (title != null && title.length() > 0 &&
						!title.equals(getString(R.string.no_track))) {
						whatIsPlaying = getString(
							R.string.listening_to, title);
					}

					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null) {
						if (currentItem.isRemote()) {
							if (whatIsPlaying.length() > 0) {
								whatIsPlaying += " ";
							}
							whatIsPlaying += currentItem.uri;
						}
					}
				} else {
					// Without a service track, the local current item is described instead, when
					// there is one.
					if (playlist != null) {
						int currentTrack = playlist.getCurrentIndex();
						if (currentTrack != -1) {
							whatIsPlaying = describeItem(
								playlist.getCurrentItem());
						}
					}
				}
				// With no text at all, the default color name is used.
				if (whatIsPlaying.length() == 0) {
					whatIsPlaying = getString(R.string.listening_to, AppColors.getAppName(this,
						defaultColor));
				}
				android.content.Intent share =
					new android.content.Intent(android.content.Intent.ACTION_SEND);
				share.setType("text/plain");
				share.putExtra(Intent.EXTRA_TEXT, whatIsPlaying);
				startActivity(share);
				break;
			case R.id.shuffle_mode_on:
				setShuffleMode(ShuffleMode.SHUFFLE, null);
				// The mode is applied and the item is still passed on to the superclass.
				handled = false;
				break;
			case R.id.shuffle_mode_off:
				setShuffleMode(ShuffleMode.SEQUENTIAL, null);
				handled = false;
				break;
			case R.id.repeat_mode_off:
				// Repeat items count as handled only when a playlist exists.
				if (playlist != null) {
					setRepeatMode(RepeatMode.OFF, null);
				} else {
					handled = false;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(RepeatMode.ONE_TRACK, null);
				} else {
					handled = false;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(RepeatMode.ALL_TRACKS, null);
				} else {
					handled = false;
				}
				break;
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track,
					Toast.LENGTH_LONG).show();
				break;
			default:
				handled = false;
				break;
		}
		if (!handled) {
			return super.onOptionsItemSelected(item);
		}
		return true;
	}

	/**
	 * Creates various dialogs.
	 *
	 * @param id The dialog id to create.
	 * @return The new dialog to display.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog result;
		switch (id) {
			case 2:
				// The view is kept for onPrepareDialog and for saving the scroll offset.
				trackInfoView = LayoutInflater.from(this)
					.inflate(R.layout.audio_track_info, null);
				result = new android.support.v7.app.AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// OK and cancel both clear the flag, so the dialog is not reopened
								// after recreation.
								showingTrackInfo = false;
							}
						}
					)
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							showingTrackInfo = false;
						}
					})
					.create();
				break;
			case 3:
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						// Cancel aborts the fetch and removes the dialog, but only while a task is
						// running.
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							trackInfoItem = null;
							removeDialog(3);
						}
					}
				});
				result = progressDialog;
				break;
			default:
				result = super.onCreateDialog(id);
				break;
		}
		return result;
	}

	/**
	 * Handles context menu creation.
	 *
	 * @param menu The menu to populate.
	 * @param id The id of the item the context menu will apply to.
	 */
	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int id) {
		// The item id of each added entry is the track index. onContextItemSelected reads it back
		// with getItemId.
		if (playlist != null && playlist.isValidIndex(id)) {
			AudioItem item = playlist.getItem(id);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				// Group ids choose the command in onContextItemSelected: 6 track info, 1 ringtone,
				// 2 notification, 3 alarm, 4 share.
				menu.add(6, id, 0,
					R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(
					R.string.audio_context_menu_title);
			}
			// The ringtone entry is offered only on devices with a phone.
			if (ringtoneEnabled && hasPhoneService()) {
				menu.add(1, id, 0,
					R.string.audio_context_menu_ringtone);
			}
			if (notificationEnabled) {
				menu.add(2, id, 0,
					R.string.audio_context_menu_notification_sound);
			}
			if (alarmEnabled) {
				menu.add(3, id, 0,
					R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled) {
				menu.add(4, id, 0,
					R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * Returns the share text describing an item.
	 *
	 * @param item The item to describe.
	 * @return The "listening to" text with the item's title and other info.
	 */
	private String describeItem(AudioItem item) {
		// Builds title (album, artist, year) using only the non-empty parts. For example, title
		// "Song", album "A" and year "1999" give "Song (A, 1999)". A shareable item then gets " "
		// and its location appended.
		String whatIsPlaying = "";
		if (item != null) {
			String itemTitle = item.title;
			if (itemTitle != null && !itemTitle.isEmpty()) {
				String album = item.album;
				String artist = item.artist;
				String year = item.year;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				if (hasAlbum || hasArtist || hasYear) {
					itemTitle += " (";
					if (hasAlbum) {
						itemTitle += album;
						if (hasArtist) {
							itemTitle += ", " + artist;
						}
						if (hasYear) {
							itemTitle += ", " + year;
						}
					} else if (hasArtist) {
						itemTitle += artist;
						if (hasYear) {
							itemTitle += ", " + year;
						}
					} else if (hasYear) {
						itemTitle += year;
					}
					itemTitle += ")";
				}
				whatIsPlaying = itemTitle;
				if (item.isRemote()) {
					if (whatIsPlaying.length() > 0) {
						whatIsPlaying += " ";
					}
					whatIsPlaying += item.uri;
				}
			} else {
				// Without a title, the location alone is used.
				String location = item.uri;
				if (location != null && !location.isEmpty()) {
					whatIsPlaying = item.uri;
				}
			}
		}
		// The result always goes through the listening_to format, even when the description is
		// empty.
		String listeningTo = getString(R.string.listening_to,
			whatIsPlaying);
		return listeningTo;
	}

	/**
	 * Clears the pending track info request and shows the track info dialog.
	 *
	 * @param item The item the info is for.
	 * @param info The stream info, if any.
	 */
	void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
		// Cleared before posting so a state save in between does not restart the request.
		trackInfoTask = null;
		trackInfoItem = null;
		if (handler != null) {
			// Callbacks may arrive off the UI thread, so dialog work is posted to the handler
			// created with the activity.
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(3);
					setTrackInfo(item, info);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
				}
			});
		}
	}

	/**
	 * Fills in the track info texts from an item and its stream info.
	 *
	 * @param item The item the info is for.
	 * @param info The stream info, or null.
	 */
	private void setTrackInfo(AudioItem item, ShoutcastInfo info) {
		String shoutcastText;
		// Stream info is compared with the shared empty instance by reference.
		if (info != null && info != ShoutcastInfo.empty()) {
			String lineSeparator = System.getProperty("line.separator");
			// With a song title, the title becomes item title, two line breaks, then the song. For
			// example, "Station", separator, separator, "Song".
			trackInfoTitle = info.getSongTitle().length() > 0 ?
				item.title + lineSeparator + lineSeparator + info.getSongTitle() :
				item.title;
			shoutcastText = new StringBuilder()
				.append(getString(info.online != 0 ?
					R.string.metadata_status_online :
					R.string.metadata_status_offline)).append(lineSeparator)
				.append(getString(R.string.metadata_current_listeners,
					info.currentListeners, info.uniqueListeners)).append(lineSeparator)
				.append(getString(R.string.metadata_peak_listeners,
					info.peakListeners)).append(lineSeparator)
				.append(getString(R.string.metadata_max_listeners,
					info.maxListeners)).append(lineSeparator)
				.append(getString(R.string.metadata_bitrate,
					info.bitrate)).toString();
		} else {
			trackInfoTitle = item.title;
			shoutcastText = "";
		}
		trackInfoShoutcast = shoutcastText;
		// Artist, album and year start empty; the media info callback fills them in after this
		// call.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	/**
	 * Returns true if the location is not the last one found to have no metadata.
	 *
	 * @param location The stream location.
	 */
	private boolean isNewHtml(String location) {
		// A null location counts as not new, so no stream lookup is started for it.
		return location != null && !location.equals(lastBadHtml);
	}

	/**
	 * Returns true if the cached file exists.
	 *
	 * @param cacheService The cache service.
	 * @param fileName The cached file name.
	 */
	private boolean cachedFileExists(AudioCacheService cacheService, String fileName) {
		return cacheService != null && fileName != null && fileName.length() > 0
			&& new File(cacheService.getCachedPath(fileName)).exists();
	}

	/**
	 * Initializes the activity dialog view, if shown.
	 *
	 * @param id The id of the dialog being shown.
	 * @param dialog The dialog to initialize.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
			case 2:
				// Each optional section is hidden together with its heading and divider when its
				// text is empty.
				if (showingTrackInfo && trackInfoView != null) {
					TextView contentsView = (TextView) trackInfoView.findViewById(R.id.title_text);
					if (contentsView != null) {
						if (trackInfoTitle != null && !trackInfoTitle.isEmpty()) {
							contentsView.setText(trackInfoTitle);
						} else {
							contentsView.setText(getString(R.string.track_has_no_title));
						}
					}

					View artistHeaderView = trackInfoView.findViewById(R.id.artist_heading);
					View artistLineView = trackInfoView.findViewById(R.id.artist_line);
					contentsView = (TextView) trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if (artistHeaderView != null) {
							artistHeaderView.setVisibility(View.VISIBLE);
						}
						if (artistLineView != null) {
							artistLineView.setVisibility(View.VISIBLE);
						}
						if (contentsView != null) {
							contentsView.setText(trackInfoArtist);
							contentsView.setVisibility(View.VISIBLE);
						}
					} else {
						if (artistHeaderView != null) {
							artistHeaderView.setVisibility(View.GONE);
						}
						if (artistLineView != null) {
							artistLineView.setVisibility(View.GONE);
						}
						if (contentsView != null) {
							contentsView.setVisibility(View.GONE);
						}
					}

					View albumHeaderView = trackInfoView.findViewById(R.id.album_heading);
					View albumLineView = trackInfoView.findViewById(R.id.album_line);
					contentsView = (TextView) trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if (albumHeaderView != null) {
							albumHeaderView.setVisibility(View.VISIBLE);
						}
						if (albumLineView != null) {
							albumLineView.setVisibility(View.VISIBLE);
						}
						if (contentsView != null) {
							contentsView.setText(trackInfoAlbum);
							contentsView.setVisibility(View.VISIBLE);
						}
					} else {
						if (albumHeaderView != null) {
							albumHeaderView.setVisibility(View.GONE);
						}
						if (albumLineView != null) {
							albumLineView.setVisibility(View.GONE);
						}
						if (contentsView != null) {
							contentsView.setVisibility(View.GONE);
						}
					}

					View yearHeaderView = trackInfoView.findViewById(R.id.year_heading);
					View yearLineView = trackInfoView.findViewById(R.id.year_line);
					contentsView = (TextView) trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						if (yearHeaderView != null) {
							yearHeaderView.setVisibility(View.VISIBLE);
						}
						if (yearLineView != null) {
							yearLineView.setVisibility(View.VISIBLE);
						}
						if (contentsView != null) {
							contentsView.setText(trackInfoYear);
							contentsView.setVisibility(View.VISIBLE);
						}
					} else {
						if (yearHeaderView != null) {
							yearHeaderView.setVisibility(View.GONE);
						}
						if (yearLineView != null) {
							yearLineView.setVisibility(View.GONE);
						}
						if (contentsView != null) {
							contentsView.setVisibility(View.GONE);
						}
					}

					View shoutcastHeaderView = trackInfoView.findViewById(R.id.shoutcast_heading);
					View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
					contentsView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						if (shoutcastHeaderView != null) {
							shoutcastHeaderView.setVisibility(View.VISIBLE);
						}
						if (shoutcastLineView != null) {
							shoutcastLineView.setVisibility(View.VISIBLE);
						}
						if (contentsView != null) {
							contentsView.setText(trackInfoShoutcast);
							contentsView.setVisibility(View.VISIBLE);
						}
					} else {
						if (shoutcastHeaderView != null) {
							shoutcastHeaderView.setVisibility(View.GONE);
						}
						if (shoutcastLineView != null) {
							shoutcastLineView.setVisibility(View.GONE);
						}
						if (contentsView != null) {
							contentsView.setVisibility(View.GONE);
						}
					}

					View descriptionHeaderView = trackInfoView.findViewById(R.id.description_heading);
					View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
					contentsView = (TextView) trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
						if (descriptionHeaderView != null) {
							descriptionHeaderView.setVisibility(View.VISIBLE);
						}
						if (descriptionLineView != null) {
							descriptionLineView.setVisibility(View.VISIBLE);
						}
						if (contentsView != null) {
							contentsView.setText(trackInfoDescription);
							contentsView.setVisibility(View.VISIBLE);
							final ScrollView scrollView = (ScrollView)
								trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null) {
								// Scrolling is posted so it runs after layout, when the text
								// height is known.
								scrollView.post(new Runnable() {
									@Override
									public void run() {
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					} else {
						if (descriptionHeaderView != null) {
							descriptionHeaderView.setVisibility(View.GONE);
						}
						if (descriptionLineView != null) {
							descriptionLineView.setVisibility(View.GONE);
						}
						if (contentsView != null) {
							contentsView.setVisibility(View.GONE);
						}
					}
				}
				break;
			case 3:
				// This runs each time the progress dialog is prepared, including after recreation
				// with a restored item, and starts one fetch.
				final AudioItem item = trackInfoItem;
				if (item != null) {
					boolean isStream = item.type.isLiveStream();
					if (isStream) {
						// A location that earlier gave no metadata is not queried again; the
						// dialog shows with empty stream info.
						if (!isNewHtml(item.uri)) {
							// This location had no metadata before, so assume that none will be found.
							showTrackInfo(item, ShoutcastInfo.empty());
						} else {
							trackInfoItem = item;
							StreamInfoTask streamInfoTask =
								new StreamInfoTask(new Radio6124_ShoutcastListener(this, item));
							// The task is kept so the dialog's cancel and onDestroy can cancel it.
							trackInfoTask = streamInfoTask;
							streamInfoTask.execute(item.uri);
						}
					} else {
						trackInfoItem = item;
						TrackInfoCallback mediaInfoHandler = new Radio6124_TrackInfoCallback(this, item);
						if (item.isAsset()) {
							AudioMetadataTask metadataTask =
								new AudioMetadataTask(mediaInfoHandler);
							trackInfoTask = metadataTask;
							try {
								String mediaPath = item.uri;
								String folder = playlist != null ? playlist.folder : null;
								// Asset paths are prefixed with the playlist folder. For example,
								// folder "music" and location "a.mp3" give "music/a.mp3". An empty
								// folder leaves the location as it is.
								if (folder != null && !"".equals(folder)) {
									mediaPath = folder + "/" + mediaPath;
								}
								AssetFileDescriptor afd = getAssets().openFd(mediaPath);
								metadataTask.execute(afd);
							} catch (IOException e) {
								// If the asset cannot be opened, the info dialog still opens,
								// showing only the item's own fields.
								e.printStackTrace();
								trackInfoTask = null;
								trackInfoItem = null;
								if (handler != null) {
									handler.post(new Radio6124_TrackInfoRunnable(this, item));
								}
							}
						} else {
							RemoteTrackInfoTask remoteTrackInfoTask =
								new RemoteTrackInfoTask(mediaInfoHandler);
							trackInfoTask = remoteTrackInfoTask;
							remoteTrackInfoTask.execute(item.uri);
						}
					}
				} else {
					// There is no item to get the info for.
					if (handler != null) {
						// With nothing to fetch, the progress dialog is removed on the next
						// message rather than while it is still being prepared.
						handler.post(new Radio6124_TrackInfoErrorRunnable(this));
					}
				}
				break;
		}
	}

	/**
	 * Handles display of the options menu.
	 *
	 * @param menu The menu to prepare.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Returns the activity title used for analytics.
	 */
	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio6124_activity_title);
	}

	/**
	 * Returns the activity type used for analytics.
	 */
	@Override
	protected String getActivityTypeForAnalytics() {
		return "Radio";
	}

	/**
	 * Handles creating the list of parent classes for the activity.
	 */
	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	/**
	 * Returns true if the parent activity can be reached.
	 */
	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	/**
	 * Checks whether the parent activity is reachable.
	 */
	private static ParentChecker parentChecker = new ParentChecker();

	/**
	 * Handles back button presses to exit this activity.
	 */
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	/**
	 * True if the toolbar should be enabled and shown.
	 */
	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	/**
	 * Brings the service playlist in line with a newly loaded playlist.
	 *
	 * @param newPlaylist The newly loaded playlist.
	 */
	private void syncWithService(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.ensureInitialized();
				// When the service holds a different playlist object from the one on screen, its
				// current track is carried into the new list only if the two lists match.
				// Otherwise the method returns here, and the service keeps its own playlist
				// untouched.
				if (!servicePlaylist.matches(playlist)) {
					if (!servicePlaylist.isSameAs(newPlaylist)) {
						return;
					}
					int index = servicePlaylist.getCurrentIndex();
					// The service's index is used only while the item at that index is the one the
					// service reports as current. Otherwise the playing item is looked up in the
					// new list, first as an item and then by location. A result of -1 means it is
					// no longer listed.
					if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem playingItem = audioService.getCurrentItem();
						if (playingItem != null) {
							index = newPlaylist.indexOf(playingItem);
							if (index == -1) {
								index = newPlaylist.indexOfUri(playingItem.uri);
							}
						} else {
							index = -1;
						}
					}
					// An index the new list rejects, such as -1, leaves the new list's current
					// index as it was.
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// Copies the service's playback state into the new playlist before the service is
				// handed it.
				newPlaylist.playbackState = audioService.getState();
			}
			// Reached only when the service had no playlist, held this activity's playlist, or
			// held one that matches the new list.
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	/**
	 * Responds to broadcasts from the player. This shows the
	 * current track title and position, and handles changes to the player state.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		/**
		 * Update the receiving activity.
		 *
		 * @param context Context.
		 * @param intent The received intent.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Every broadcast is ignored unless the service plays this activity's playlist.
			if (!isPlaybackActive()) {
				return;
			}
			if ("com.mivorio.dev130378.app172387.broadcast.STATE_CHANGED".equals(action)) {
				final String stateValue = intent.getStringExtra("com.mivorio.dev130378.app172387.extra.STATE");
				// The state extra must name a PlaybackState constant; valueOf throws on anything
				// else, including null.
				PlaybackState state = PlaybackState.valueOf(stateValue);
				switch (state) {
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						if (blinkHelper != null) {
							if (currentTimeView != null) {
								blinkHelper.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						break;
					case Playing:
						syncPlayerState();
						updatePlayPauseButtons(true);
						if (blinkHelper != null) {
							if (currentTimeView != null) {
								blinkHelper.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}
						}
						break;
					case Paused:
						updatePlayPauseButtons(false);
						if (blinkHelper != null) {
							blinkHelper.start();
						}
						break;
					case Stopped:
						// Reset the progress bar.
						if (seekBar == null) {
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						updatePlayPauseButtons(false);
						if (blinkHelper != null) {
							if (currentTimeView != null) {
								blinkHelper.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}
						}
						// On stop, the title is cleared unless it already shows the no_track text.
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					default:
						break;
				}
				// Refresh the adapter so it knows about the changed state of the current track.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				// The adapter is redrawn so rows pick up the changed state of the current track.
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.mivorio.dev130378.app172387.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					final int seekPosition = intent.getIntExtra(
						"com.mivorio.dev130378.app172387.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					setCurrentTime(TimeFormatter.format(seekPosition));
				} else {
					final int seekPosition = intent.getIntExtra(
						"com.mivorio.dev130378.app172387.extra.SEEK_POSITION", 0);
					setCurrentTime(TimeFormatter.format(seekPosition));
				}
			} else if ("com.mivorio.dev130378.app172387.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String text = intent.getStringExtra("com.mivorio.dev130378.app172387.extra.NOW_PLAYING_TEXT");
				// An empty text shows no_track. A text arriving while stopped is blanked unless
				// no_track is already shown.
				if (text == null || text.length() == 0) {
					text = getString(R.string.no_track);
				} else {
					if (audioService != null &&
						audioService.getState() == PlaybackState.Stopped) {
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							text = "";
						}
					}
				}
				setTrackTitle(text);
			} else if ("com.mivorio.dev130378.app172387.broadcast.TRACK_CHANGED".equals(action)) {
				// Nothing to update.
			} else if ("com.mivorio.dev130378.app172387.broadcast.ERROR".equals(action)) {
				String errorMessage = intent.getStringExtra("com.mivorio.dev130378.app172387.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	/**
	 * Receives the broadcasts of the set ringtone service.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {

		/**
		 * Update the receiving activity.
		 *
		 * @param context Context.
		 * @param intent The received intent.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev130378.app172387.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.mivorio.dev130378.app172387.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	/**
	 * Receives the broadcasts of the cache service.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}

	/**
	 * Responds to playlist manager broadcasts.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev130378.app172387.Radio6124.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// get the newly loaded list
				final boolean syncedWithService =
					audioService != null &&
						(audioService.getPlaylist() == null ||
						audioService.getPlaylist().isSameAs(playlist));
				RepeatMode repeatMode = RepeatMode.valueOf(getPrefs().getString("REPEAT_MODE", RepeatMode.OFF.name()));
				ShuffleMode shuffleMode = getPlaylistMode();
				Playlist loadedPlaylist = Radio6124_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					// This replacement must come after syncedWithService is taken, because that
					// flag compares the service with the playlist being replaced.
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncWithService(playlist);
					refreshPlaylistAdapter();
					// The loaded playlist is saved again at once, with the repeat and shuffle
					// modes just applied.
					savePlaylist();
					// When the service was idle or on the old matching list, it is moved onto the
					// new object so both share one instance.
					if (syncedWithService) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					syncPlayerState();
					if (audioService != null && isPlaybackActive()) {
						if (audioService.getState() == PlaybackState.Paused) {
							if (blinkHelper != null) {
								blinkHelper.start();
							}
						}
					}
				}
			} else if ("com.mivorio.dev130378.app172387.Radio6124.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No saved playlist, so expand it again.
				loadPlaylistFromResources();
			} else if ("com.mivorio.dev130378.app172387.Radio6124.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Computed before playlist is replaced below, for the same reason as in the loaded
				// branch.
				final boolean syncedWithService =
					audioService != null &&
						(audioService.getPlaylist() == null ||
						audioService.getPlaylist().isSameAs(playlist));
				RepeatMode repeatMode = RepeatMode.valueOf(getPrefs().getString("REPEAT_MODE", RepeatMode.OFF.name()));
				ShuffleMode shuffleMode = getPlaylistMode();
				Playlist expandedPlaylist = Radio6124_PlaylistManager.getCurrentPlaylist();
				if (expandedPlaylist != null) {
					playlist = expandedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncWithService(playlist);
					refreshPlaylistAdapter();
					if (syncedWithService) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}

				// Hide the spinner in the options menu.
				hideRefresh();
			} else if ("com.mivorio.dev130378.app172387.Radio6124.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				// Ignore this broadcast.
			} else if ("com.mivorio.dev130378.app172387.Radio6124.PlaylistManager.broadcast.ERROR".equals(action)) {
				// The extra must name a PlaylistStatus constant; valueOf throws otherwise. Only an
				// expand error stops the spinner.
				String statusText = intent.getStringExtra("com.mivorio.dev130378.app172387.PlaylistManager.extra.STATUS");
				if (statusText != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(statusText);
					switch (status) {
						case ERROR_LOADING:
							break;
						case ERROR_SAVING:
							break;
						case ERROR_EXPANDING:
							hideRefresh();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	/**
	 * Returns the playlist shuffle mode to use.
	 */
	private ShuffleMode getPlaylistMode() {
		String savedMode = getPrefs().getString("PLAYLIST_MODE", null);
		ShuffleMode mode = savedMode != null ? ShuffleMode.valueOf(savedMode) : null;
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.shuffleMode;
			} else if (audioService != null) {
				mode = audioService.getShuffleMode();
			} else {
				mode = ShuffleMode.SEQUENTIAL;
			}
		}
		return mode;
	}

	/**
	 * Returns a handle to the activity preferences.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences(
			"com.mivorio.dev130378.app172387.AudioActivity",
			MODE_PRIVATE);
	}

	/**
	 * Saves the list position and current track for later restoration.
	 */
	private void savePlaybackState() {
		int trackPosition = 0;
		if (layoutManager != null) {
			// NO_POSITION is stored as 0. Nothing is written when there is no layout manager.
			trackPosition =
				layoutManager.findFirstCompletelyVisibleItemPosition();
			if (trackPosition == RecyclerView.NO_POSITION) {
				trackPosition = 0;
			}
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor trackEditor = prefs.edit();
				if (trackEditor != null) {
					trackEditor.putInt("listIndex", trackPosition);
					if (playlist != null) {
						// Player state and current track are written only when a playlist exists.
						trackEditor.putString("playerState",
							playlist.playbackState.name());
						trackEditor.putInt("currentTrack",
							playlist.getCurrentIndex());
					}
					trackEditor.commit();
				}
			}
		}
	}

	/**
	 * Shows the progress indicator on the refresh menu item, or remembers to
	 * do so once the menu item exists.
	 */
	private void updateRefreshMenu() {
		// With no menu item yet, the pending flag makes onCreateOptionsMenu start the spinner
		// later.
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
			progressStartPending = false;
		} else {
			progressStartPending = true;
		}
	}

	/**
	 * Ensures that the progress indicator is hidden.
	 */
	private void hideRefresh() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
		}
		// The pending flag is cleared even when there is no menu item, so a later menu does not
		// start a spinner.
		progressStartPending = false;
	}

	/**
	 * Saves the playlist in the background.
	 */
	private void savePlaylist() {
		Intent saveIntent = new Intent("com.mivorio.dev130378.app172387.Radio6124.PlaylistManager.action.SAVE",
			null, this, Radio6124_PlaylistManager.class);
		saveIntent.putExtra("com.mivorio.dev130378.app172387.PlaylistManager.extra.FILENAME", "Radio6124_playlist.json");
		// The playlist must be handed to the manager before the save intent starts it.
		Radio6124_PlaylistManager.setCurrentPlaylist(playlist);
		startService(saveIntent);
	}

	/**
	 * Loads the saved playlist in the background.
	 *
	 * @param maxAge The maximum age in milliseconds of the saved playlist.
	 */
	private void loadPlaylist(long maxAge) {
		Intent loadIntent = new Intent("com.mivorio.dev130378.app172387.Radio6124.PlaylistManager.action.LOAD",
			null, this, Radio6124_PlaylistManager.class);
		loadIntent.putExtra("com.mivorio.dev130378.app172387.PlaylistManager.extra.FILENAME",
			"Radio6124_playlist.json");
		// The same file name is used for save, load and expand, so they all address one stored
		// playlist.
		loadIntent.putExtra("com.mivorio.dev130378.app172387.PlaylistManager.extra.MAX_AGE_MILLISECS",
			maxAge);
		startService(loadIntent);
	}

	/**
	 * Expands the playlist from the resources in the background and saves it.
	 */
	private void loadPlaylistFromResources() {
		Intent expandIntent = new Intent(
			"com.mivorio.dev130378.app172387.Radio6124.PlaylistManager.action.EXPAND", null,
			getApplicationContext(), Radio6124_PlaylistManager.class);
		// The seed playlist uses the same path, source, modes and id as the synchronous build in
		// onCreate.
		PlaylistExpander expander = new PlaylistExpander(this);
		expander.path = "Radio6124/radio_playlist_172387_130378_6124";
		expander.source = PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getPlaylistMode();
		expander.repeatMode = RepeatMode.OFF;
		expander.id = this.getClass().getName();
		// The seed is set before the expand intent is sent.
		Radio6124_PlaylistManager.setCurrentPlaylist(expander.build());
		expandIntent.putExtra("com.mivorio.dev130378.app172387.PlaylistManager.extra.FILES_RES_ID",
			R.array.Radio6124_track_files);
		expandIntent.putExtra("com.mivorio.dev130378.app172387.PlaylistManager.extra.TITLES_RES_ID",
			R.array.Radio6124_track_titles);
		expandIntent.putExtra("com.mivorio.dev130378.app172387.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
			R.array.Radio6124_track_descriptions);
		expandIntent.putExtra("com.mivorio.dev130378.app172387.PlaylistManager.extra.TRACK_TYPES_RES_ID",
			R.array.Radio6124_track_types);
		expandIntent.putExtra("com.mivorio.dev130378.app172387.PlaylistManager.extra.FILENAME",
			"Radio6124_playlist.json");
		// The expanded list is saved, so the next onCreate or onRestart can load it.
		expandIntent.putExtra("com.mivorio.dev130378.app172387.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
			true);
		startService(expandIntent);

		// Show the progress indicator in the options menu.
		updateRefreshMenu();
	}

	/**
	 * Brings the cache states of the playlist items in line with the cached files
	 * and the player state.
	 */
	final class CacheSyncTask extends AsyncTask {
		/**
		 * Must be assigned before execute(). doInBackground reads it with no null check, from a
		 * background thread.
		 */
		Radio6124 activity;

		@Override
		protected final Object doInBackground(Object[] params) {
			Playlist currentPlaylist = activity.playlist;
			AudioCacheService cacheService = activity.cacheService;
			AudioService audioService = activity.audioService;
			boolean changed = false;
			if (currentPlaylist != null && cacheService != null) {
				// Storage and network state are sampled once per run, not once per item.
				boolean storageReady = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
				boolean downloadAllowed = NetworkState.isDownloadAllowed();
				if (audioService != null) {
					boolean active = currentPlaylist.isSameAs(audioService.getPlaylist());
					AudioItem currentItem = active ? audioService.getCurrentItem() : AudioItem.empty();
					int count = currentPlaylist.size();
					changed = false;
					// The loop stops early on cancel; whatever changes were made up to that point
					// stay in the cache service.
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem listItem = currentPlaylist.getItem(i);
						if (listItem != null) {
							String location = listItem.uri;
							boolean isCurrent = listItem.isSameTrack(currentItem);
							if (cacheService.isTracked(location)) {
								CacheItem cacheItem = cacheService.getCacheItem(location);
								// A flagged cached item loses the flag when storage is unmounted
								// or its file is gone.
								if (cacheItem.pinned) {
									if (!(storageReady && activity.cachedFileExists(cacheService, cacheItem.fileName))) {
										cacheService.setItemFlag(location, false);
										changed = true;
									}
								} else if (cacheItem.state == CacheState.DOWNLOADED) {
									// DOWNLOADED without the cached flag settles one way or the
									// other: cached if the file is there, otherwise back to NONE.
									if (storageReady && activity.cachedFileExists(cacheService, cacheItem.fileName)) {
										cacheService.setItemFlag(location, true);
									} else {
										cacheService.setItemStatus(location, CacheState.NONE);
									}
									changed = true;
								}
								CacheState state = cacheItem.state;
								// A QUEUED item is queued again only while the network is
								// available and the item is cacheable and not a live stream.
								if (downloadAllowed && state == CacheState.QUEUED) {
									if (listItem.isDownloadable() && !listItem.type.isLiveStream()) {
										cacheService.downloadFile(listItem.uri);
									}
								} else if ((state == CacheState.PLAYING || state == CacheState.STREAMING)
									&& (!active || !isCurrent)) {
									cacheService.setItemStatus(location, CacheState.STOPPED);
									changed = true;
								}
							}
							// The item the service is playing is set to STREAMING, PLAYING or
							// PAUSED. If the service is neither playing nor paused, the item's
							// state is left alone. Any other item still marked PLAYING or
							// STREAMING was reset to STOPPED just above.
							if (active && isCurrent) {
								CacheState newState;
								if (audioService.isPlaying()) {
									if (audioService.isStreaming()) {
										newState = CacheState.STREAMING;
									} else {
										newState = CacheState.PLAYING;
									}
								} else {
									if (!audioService.isPaused()) {
										continue;
									}
									newState = CacheState.PAUSED;
								}
								cacheService.setItemStatus(location, newState);
								changed = true;
							}
						}
					}
				} else {
					// Without the player service, only the file-presence rules run; playback
					// states are not touched.
					int count = currentPlaylist.size();
					changed = false;
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem listItem = currentPlaylist.getItem(i);
						if (listItem != null) {
							String location = listItem.uri;
							if (cacheService.isTracked(location)) {
								CacheItem cacheItem = cacheService.getCacheItem(location);
								if (cacheItem.pinned) {
									if (storageReady && activity.cachedFileExists(cacheService, cacheItem.fileName)) {
										continue;
									}
									cacheService.setItemFlag(location, false);
								} else {
									if (cacheItem.state != CacheState.DOWNLOADED) {
										continue;
									}
									if (storageReady && activity.cachedFileExists(cacheService, cacheItem.fileName)) {
										cacheService.setItemFlag(location, true);
									} else {
										cacheService.setItemStatus(location, CacheState.NONE);
									}
								}
								changed = true;
							}
						}
					}
				}
			}
			return new Boolean(changed);
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object o) {
			Boolean changed = (Boolean) o;
			// The list is redrawn only when something changed and the task was not cancelled.
			if (!isCancelled() && changed && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

}
