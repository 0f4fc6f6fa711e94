/*
 * Lists a radio playlist in a RecyclerView and drives playback by sending action intents to a
 * bound AudioService, which reports back through local broadcasts handled by AudioServiceReceiver.
 * The playlist is either built directly from resource arrays in onCreate or loaded, expanded and
 * saved by the Radio6135_PlaylistManager service; PlaylistManagerReceiver installs each result and
 * hands it to the player through syncWithServicePlaylist. onStart binds AudioService and
 * AudioCacheService and registers the receivers, and onStop undoes all of it. A CacheSyncTask
 * reconciles cache entries with the files on disk once the cache service connects. Track info,
 * ringtone setting, sharing and cache actions start from the options and context menus, and
 * dialogs and permission flows keep their progress in fields and the saved Bundle.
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

/** Activity that lists the radio playlist and controls its playback. */
@SuppressWarnings("unused")
public class Radio6135 extends MivorioActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener,
	AudioListAdapter.ContextMenuListener
{
	/**
	 * Passed to AudioCacheService.requestLoad each time the cache service connects.
	 */
	final static String OFFLINE_PLAYLIST_FILE = "Radio6135_cache.dat";
	/**
	 * File name sent in the FILENAME extra of every load, save and expand request to the playlist
	 * manager, and to createLoadIntent.
	 */
	final static String PLAYLIST_FILE = "Radio6135_playlist.json";
	/**
	 * Dialog ids for showDialog, onCreateDialog and onPrepareDialog: TRACK_INFO_DIALOG shows the
	 * collected fields, and GET_TRACK_INFO_DIALOG is the spinner shown while a background task
	 * fetches them.
	 */
	final static int TRACK_INFO_DIALOG = 2;
	final static int GET_TRACK_INFO_DIALOG = 3;

	/**
	 * Launch intent extra read into autoPlayTrack in onCreate; when absent the default of -1 means
	 * nothing is played automatically.
	 */
	final static String EXTRA_AUTO_PLAY_TRACK = "AutoPlayTrack";

	/**
	 * Bundle keys written in onSaveInstanceState and read back in onCreate, so the track info
	 * dialog and refresh state survive recreation.
	 */
	final static private String TRACK_INFO_TITLE = "TrackInfoTitle";
	final static private String TRACK_INFO_ALBUM = "TrackInfoAlbum";
	final static private String TRACK_INFO_ARTIST = "TrackInfoArtist";
	final static private String TRACK_INFO_YEAR = "TrackInfoYear";
	final static private String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
	final static private String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
	final static private String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
	final static private String SHOWING_TRACK_INFO = "ShowingTrackInfo";
	final static private String GETTING_TRACK_INFO = "GettingTrackInfo";
	final static private String LAST_BAD_HTML = "LastBad7Html";
	final static private String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
	final static private String NEED_REFRESH_ACTION = "NeedRefreshAction";
	final static private String STATUS_TEXT_KEY = "StatusText";
	final static private String START_REFRESH_ANIM = "StartProgressWhenActionReady";
	/**
	 * Unlike the keys above, this one lives in the activity's private SharedPreferences:
	 * savePlaybackState writes the first fully visible row and refreshPlaylistView scrolls back to
	 * it.
	 */
	final static private String PLAYLIST_LIST_POSITION = "listIndex";

	final static private String FROM_NOTIFICATION = "fromNotification";

	private static boolean debug = true;
	/**
	 * Static, so every instance shares one checker; isParentReachable asks it with the key
	 * "material".
	 */
	private static MivorioActivity.ParentChecker reachabilityChecker = new MivorioActivity.ParentChecker();

	private int toolbarColor;
	private String statusText;

	private SetRingtoneReceiver setRingtoneReceiver;

	/**
	 * Created each time cacheConnection connects and cancelled in onStop, so a sync never outlives
	 * a started period.
	 */
	private Radio6135.CacheSyncTask cacheSyncTask;

	/**
	 * Inflated once by onCreateDialog; onPrepareDialog fills it on each show, and
	 * onSaveInstanceState reads its scroll position.
	 */
	private View trackInfoView;
	/**
	 * Set by showTrackInfo and saved in the Bundle so onPrepareDialog can refill the dialog after
	 * recreation; the scroll offset is restored by a posted scrollTo.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;

	/**
	 * Item whose info is being fetched: set before showDialog(GET_TRACK_INFO_DIALOG), read in
	 * onPrepareDialog, and cleared when the task is cancelled, fails to open its asset, or hands
	 * its result to showTrackInfo.
	 */
	AudioItem pendingTrackItem;
	/**
	 * The running info task; cancelled by the progress dialog's cancel listener and by onDestroy.
	 */
	TrackInfoTask loadTask;
	/**
	 * A stream URI equal to this value is not fetched again: isNewHtml returns false and the
	 * dialog shows empty stream info at once. volatile makes a write from any thread visible to
	 * the next read.
	 */
	volatile String lastBadHtml;

	/**
	 * True when the resource arrays say the playlist can be expanded; then the list comes from the
	 * manager service, is saved in onStop and reloaded in onRestart.
	 */
	private boolean playlistExpandable;
	/**
	 * When true, track 0 is played once the service connects or the list refreshes, then the flag
	 * is cleared; onCreate starts it as false.
	 */
	private boolean playFirstOnConnect;
	/**
	 * Set when a configuration change retains the instance and reset in onPause.
	 */
	private boolean configChanging;

	/**
	 * Set when showRefreshProgress runs before the refresh menu item exists; onCreateOptionsMenu
	 * then starts the spinner.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item or removes it.
	 */
	private boolean needRefreshAction;
	/**
	 * True while the track info dialog is meant to be up; both dialog buttons clear it and
	 * onSaveInstanceState saves it.
	 */
	boolean showingTrackInfo;

	/**
	 * The activity's playlist; it can be replaced by the service's own copy in onServiceConnected
	 * or by the manager's result in PlaylistManagerReceiver.
	 */
	private Playlist playlist;

	/**
	 * Dropped when the cache service disconnects.
	 */
	private PendingLoader pendingTask;

	/**
	 * These views are found lazily by the helpers that use them; a null means look again or skip
	 * the update.
	 */
	private SeekBar progressBar;
	private TextView currentTimeView;
	private TextView trackTitleView;

	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;

	/**
	 * -1 marks the color as unset; onCreate replaces it with the app default.
	 */
	int themeColor = -1;
	private PlayerType preferredSource = PlayerType.STREAM;

	/**
	 * Both start as 0xDFFFFFFF and are replaced by applyThemeColor; the override tints the
	 * controls, and accentColor is that override blended with the toolbar theme.
	 */
	private int accentColor = 0xDFFFFFFF;
	private int themeColorOverride = 0xDFFFFFFF;

	private AudioServiceReceiver audioServiceReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;

	private LocalBroadcastManager localBroadcastManager;
	/**
	 * serviceBinding is set before bindService and serviceBound once the connection arrives;
	 * onStart skips binding while either is true, and onStop unbinds when either is true so a bind
	 * still in flight is also released.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	/**
	 * Gate which context menu entries are offered and which selections onContextItemSelected acts
	 * on.
	 */
	private boolean ringtoneAllowed = true;
	private boolean notificationSoundAllowed = true;
	private boolean alarmSoundAllowed = true;
	private boolean shareAllowed = true;
	private boolean shareMenuShown = true;

	/**
	 * Set before bindService in onStart rather than on connection, so onStop unbinds even when the
	 * cache service has not connected yet.
	 */
	@SuppressWarnings("unused")
	private boolean cacheBound;

	/**
	 * Flipped on each blinker tick; while paused the elapsed-time view alternates between visible
	 * and invisible.
	 */
	private boolean blinkState = false;
	/**
	 * Created with the activity, so runnables posted here run on the main thread.
	 */
	private final Handler handler = new Handler();
	/**
	 * Display rotation recorded in onCreate; -1 until then.
	 */
	private int initialRotation = -1;

	/**
	 * Track to start once the service is ready; -1 means none. Each place that plays it sets it
	 * back to -1 so it plays only once.
	 */
	private int autoPlayTrack = -1;

	private ServiceConnection playbackConnection = new ServiceConnection()
	{
		// Runs after bindService succeeds, whether the bind came from onStart or from playTrack.
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder)
		{
			// The binder hands over a reference to the service; the null checks below cover a
			// reference that yields null.
			audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
			serviceBound = true;
			// Updates the controls before the playlists are compared; refreshPlaybackUi acts only
			// when the service already plays this activity's list.
			refreshPlaybackUi();
			// A paused stream restarts the blinking time display, matching the Paused broadcast
			// handling.
			if (audioService != null && isPlayingPlaylist())
			{
				AudioService.PlaybackState state = audioService.getState();
				if (state == AudioService.PlaybackState.Paused)
				{
					if (blinker != null)
						blinker.start();
				}
			}
			// Three cases: an empty service gets this activity's playlist, a service holding the
			// same list lends its copy to the activity, and a service playing some other list is
			// left alone.
			if (playlist != null && audioService != null)
			{
				Playlist currentPlaylist = audioService.getPlaylist();
				if (currentPlaylist == null || currentPlaylist.size() == 0)
				{
					// The service has no playlist yet
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
				}
				else if (playlist.isSameAs(currentPlaylist))
				{
					// The service already has this playlist; use its copy
					playlist = currentPlaylist;
					audioService.playerType = 3;
					audioService.setAutoPlay(false);

					AudioListAdapter adapter = (AudioListAdapter) playlistView.getAdapter();
					if (adapter != null)
						adapter.setPlaylist(currentPlaylist);
				}

				// An explicit auto-play track wins over playFirstOnConnect; both are cleared so a
				// later reconnect does not restart playback.
				if (autoPlayTrack >= 0)
				{
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					playFirstOnConnect = false;
				}
				else
				{
					if (playFirstOnConnect)
					{
						playTrack(0);
						playFirstOnConnect = false;
					}
				}
			}
		}

		@Override
		public final void onServiceDisconnected(ComponentName name)
		{
			// Only the bound flag drops; audioService keeps its last value until onDestroy.
			serviceBound = false;
		}
	};
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		// Chooses the cache data file, asks for the offline playlist, then starts a sync pass over
		// the playlist's entries.
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder)
		{
			audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
			cacheBound = true;
			audioCacheService.switchToFile("audio_cache.dat");
			audioCacheService.requestLoad(OFFLINE_PLAYLIST_FILE);
			cacheSyncTask = new CacheSyncTask();
			// The task reads the playlist and both services through this reference, so it has to
			// be set before execute.
			cacheSyncTask.activity = Radio6135.this;
			cacheSyncTask.execute();
		}

		@Override
		public final void onServiceDisconnected(ComponentName name)
		{
			cacheBound = false;
			pendingTask = null;
		}
	};

	private AudioCacheService audioCacheService;
	private AudioService audioService;
	/**
	 * blinker drives this runnable while paused; every place that stops it also forces the time
	 * view back to VISIBLE so it never stays hidden.
	 */
	private Blinker blinker = new Blinker(new Runnable()
	{
		@Override
		public final void run()
		{
			if (currentTimeView != null)
			{
				currentTimeView.setVisibility(blinkState ? View.VISIBLE : View.INVISIBLE);
				blinkState = !blinkState;
			}
		}
	});

	protected RecyclerView playlistView;
	protected LinearLayoutManager layoutManager;

	private MenuItem refreshItem;

	/**
	 * Shows the player position and reposts itself every 1000 ms while the service is playing, so
	 * updates stop by themselves once playback pauses or stops. The progress bar is the posting
	 * view when present, otherwise the time view.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public final void run()
		{
			if (audioService != null)
			{
				if (progressBar != null)
				{
					int progress = audioService.getPosition();
					// -1 means the service has no position, and the time resets to 0:00.
					if (progress != -1)
					{
						progressBar.setProgress(progress);
						setCurrentTime(TimeFormatter.format(progress));
					}
					else
					{
						progressBar.setProgress(progress);
						setCurrentTime("0:00");
					}

					// Refresh progress again after a short interval
					if (audioService.isPlaying())
						progressBar.postDelayed(progressUpdater, 1000);
				}
				else
				{
					int progress = audioService.getPosition();
					if (progress != -1)
					{
						setCurrentTime(TimeFormatter.format(progress));
					}
					else
					{
						setCurrentTime("0:00");
					}

					// Refresh progress again after a short interval
					if (audioService.isPlaying())
						currentTimeView.postDelayed(progressUpdater, 1000);
				}
			}
		}
	};

	/**
	 * Builds the share text for one item: the title, then any of artist, album and year in
	 * parentheses, then the URI for remote items, all wrapped by the listening_to string. For
	 * example title "Song", album "B", year "2001" and no artist gives "Song (B, 2001)". An item
	 * without a title falls back to its URI alone, and a null item gives an empty title.
	 */
	private String describeTrack(AudioItem current)
	{
		String title = "";
		if (current != null)
		{
			title = current.title;
			if (title != null && title.length() > 0)
			{
				String artist = current.artist;
				String album = current.album;
				String year = current.year;

				boolean haveArtist = artist != null && artist.length() > 0;
				boolean haveAlbum = album != null && album.length() > 0;
				boolean haveYear = year != null && year.length() > 0;

				// The comma placement depends on which fields exist: artist "A" with year "1999"
				// and no album gives " (A, 1999)".
				if (haveArtist || haveAlbum || haveYear)
				{
					title += " (";
					if (haveArtist)
					{
						title += artist;
						if (haveAlbum)
							title += ", " + album;
						if (haveYear)
							title += ", " + year;
					}
					else
					{
						if (haveAlbum)
						{
							title += album;
							if (haveYear)
								title += ", " + year;
						}
						else if (haveYear)
							title += year;
					}

					title += ")";
				}

				// Remote items also carry their stream URI, separated by one space.
				if (current.isRemote())
				{
					if (title.length() > 0)
						title += " ";
					title += current.uri;
				}
			}
			else if (current.uri != null && current.uri.length() > 0)
				title = current.uri;
			else
				title = "";
		}

		return getString(R.string.listening_to, title);
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Radio6135_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Radio";
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	/**
	 * The reachability check is delegated to the shared static checker.
	 */
	@Override
	protected boolean isParentReachable()
	{
		return reachabilityChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	public final void onItemClick(final int listPosition)
	{
		// A negative position, such as a row that is no longer in the adapter, is ignored.
		if (listPosition < 0)
			return;

		playTrack(listPosition);

		getEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Always returns "radio_event", since "Radio" is lowercased and "_event" appended.
	 */
	private static String getEventName()
	{
		String activityType = "Radio";
		return activityType.toLowerCase() + "_event";
	}

	/**
	 * Marks the track current, then if the adapter has an item there and the service is known,
	 * hands the playlist to the service and starts it with a play intent that carries the track
	 * index. Without a bound service it binds and returns, and onServiceConnected refreshes the UI
	 * later. With no item or no service only the playlist index changes.
	 */
	private void playTrack(int listPosition)
	{
		if (playlist != null)
			playlist.setCurrentIndex(listPosition);
		AudioListAdapter adapter;
		AudioItem current = null;
		adapter = (AudioListAdapter) playlistView.getAdapter();
		if (adapter != null)
			current = adapter.getItem(listPosition);
		if (current != null && audioService != null)
		{
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoPlay(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.mivorio.dev130378.app172387.extra.TRACK_INDEX", listPosition);
			startService(intent);

			// Clearing the cached view makes the next refreshPlaybackUi load the now-playing text
			// for the new track.
			trackTitleView = null;

			// Bind the service if we haven't connected yet
			if (!serviceBound)
			{
				serviceBinding = true;
				// Binds with the same play intent, so the service is both started and bound.
				bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
				return;
			}

			refreshPlaybackUi();
		}
	}

	/**
	 * Inflates the controls, wires the buttons and list, restores saved state, then either builds
	 * the playlist at once or asks the manager service for it, with the result arriving later
	 * through PlaylistManagerReceiver.
	 */
	@Override
	public void onCreate(Bundle b)
	{
		super.onCreate(b);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Radio6135_activity_title);

		// The stub is replaced by radio_controls; NO_ID keeps the ids the inflated layout
		// declares, so the button lookups below still find them.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null)
		{
			stub.setLayoutResource(R.layout.radio_controls);
			stub.setInflatedId(View.NO_ID);
			View inflated = stub.inflate();
			if (inflated == null)
				stub.setVisibility(View.GONE);
		}

		// Buttons are looked up after the stub is inflated, and each one gets a listener only if
		// found.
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

		// Set up the RecyclerView that will display the playlist
		playlistView = (RecyclerView) findViewById(R.id.recycler);
		// Fixed size lets the RecyclerView skip relayout of its own bounds when the adapter
		// changes.
		playlistView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		playlistView.setLayoutManager(layoutManager);

		// Set default theme color if necessary
		if (themeColor == -1)
			themeColor = AppColors.getDefaultColor(this);

		// The local flag also turns true when a fetch was pending, while the field keeps only the
		// saved value; the load below uses either one.
		boolean showingTrackInfo = false;
		if (b != null)
		{
			showingTrackInfo = b.getBoolean(SHOWING_TRACK_INFO);
			this.showingTrackInfo = showingTrackInfo;
			lastBadHtml = b.getString(LAST_BAD_HTML);

			// A fetch that was running is restored so onPrepareDialog can start it again.
			pendingTrackItem = (AudioItem) b.getParcelable(GETTING_TRACK_INFO);
			if (pendingTrackItem != null)
				showingTrackInfo = true;

			trackInfoTitle = b.getString(TRACK_INFO_TITLE);
			trackInfoAlbum = b.getString(TRACK_INFO_ALBUM);
			trackInfoArtist = b.getString(TRACK_INFO_ARTIST);
			trackInfoYear = b.getString(TRACK_INFO_YEAR);
			trackInfoShoutcast = b.getString(TRACK_INFO_SHOUTCAST);
			trackInfoDescription = b.getString(TRACK_INFO_DESCRIPTION);
			trackInfoScrollY = b.getInt(TRACK_INFO_SCROLL_Y, 0);

			// Restores the last status line and puts it straight into the title view.
			statusText = b.getString(STATUS_TEXT_KEY);
			if (statusText != null)
				setTrackTitle(statusText);

			startProgressWhenReady = b.getBoolean(START_REFRESH_ANIM);
			needRefreshAction = b.getBoolean(NEED_REFRESH_ACTION);
			playlistExpandable = b.getBoolean(PLAYLIST_IS_EXPANDABLE);
		}

		Intent intent = getIntent();
		if (intent != null)
		{
			// Read on every creation, so a recreated activity reads the launch intent's track
			// again.
			autoPlayTrack = intent.getIntExtra(EXTRA_AUTO_PLAY_TRACK, -1);
		}

		playFirstOnConnect = false;

		// When the manager is idle, an expandable list is loaded from PLAYLIST_FILE and any other
		// list is built here from the resource arrays. When it is busy only the flags are
		// recomputed and the spinner shown, and the list arrives by broadcast.
		if (!Radio6135_PlaylistManager.isLoadingOrExpanding(this))
		{
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio6135_track_types, R.array.Radio6135_track_files);
			if (playlistExpandable)
			{
				needRefreshAction = true;
				// 86400000 ms is 24 hours; while track info is shown or pending the age limit is
				// 0.
				long maxAge = this.showingTrackInfo || showingTrackInfo ? 0 : 86400000L;
				loadPlaylist(maxAge);
			}
			else
			{
				// Builds the fixed playlist straight from the four resource arrays with the stored
				// shuffle mode and repeat turned off.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.path = "Radio6135/radio_playlist_172387_130378_6135";
				Playlist.PlaylistExpander configured = expander.fromResources(this, R.array.Radio6135_track_files,
					R.array.Radio6135_track_titles, R.array.Radio6135_track_descriptions, R.array.Radio6135_track_types);
				configured.source = Playlist.PlaylistSource.AUTOMATIC;
				configured.shuffleMode = getPlaylistMode();
				configured.repeatMode = Playlist.RepeatMode.OFF;
				// The class name is the playlist id, so lists built here and in expandPlaylist
				// carry the same id.
				configured.id = getClass().getName();
				playlist = configured.build();

				refreshPlaylistView();
			}
		}
		else
		{
			// Only a fresh start recomputes the flags; a restore keeps the values read from the
			// Bundle.
			if (b == null)
			{
				playlistExpandable = Playlist.isExpandable(this, R.array.Radio6135_track_types, R.array.Radio6135_track_files);
				needRefreshAction = playlistExpandable;
			}

			// A running expansion shows the spinner now, or defers it to onCreateOptionsMenu if
			// the menu item does not exist yet.
			if (Radio6135_PlaylistManager.isExpanding(this))
				showRefreshProgress();
		}

		// Set up the volume control keys to control music volume
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Volume keys now change the music stream instead of the ringer.
		AdLoader.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		WindowManager window = (WindowManager) getSystemService(WINDOW_SERVICE);
		Display display = window.getDefaultDisplay();
		if (display != null)
		{
			initialRotation = display.getRotation();
		}

		// -1 tints the controls with the toolbar theme's text color.
		applyThemeColor(-1);
	}

	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog;
		switch (id)
		{
			case TRACK_INFO_DIALOG:
			{
				LayoutInflater factory = LayoutInflater.from(this);
				// Kept in a field because onPrepareDialog fills this view each time the dialog is
				// shown.
				trackInfoView = factory.inflate(R.layout.audio_track_info, null);

				// OK and cancel both clear showingTrackInfo so onSaveInstanceState does not bring
				// the dialog back.
				android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this)
				    .setTitle(R.string.track_info_dialog_title)
				    .setView(trackInfoView)
				    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
					{
						@Override
						public final void onClick(DialogInterface dialogInterface, int i)
						{
							showingTrackInfo = false;
						}
					})
				    .setOnCancelListener(new DialogInterface.OnCancelListener()
					{
						@Override
						public final void onCancel(DialogInterface dialog)
						{
							showingTrackInfo = false;
						}
					});
				dialog = builder.create();
				break;
			}

			case GET_TRACK_INFO_DIALOG:
			{
				// Indeterminate spinner; cancelling it stops the fetch.
				ProgressDialog progress = new ProgressDialog(this);
				progress.setMessage(getString(R.string.getting_track_info));
				progress.setIndeterminate(true);

				DialogInterface.OnCancelListener listener;
				listener = new DialogInterface.OnCancelListener()
				{
					@Override
					public final void onCancel(DialogInterface dialog)
					{
						// Only acts when a task exists: it cancels the task, forgets the item and
						// removes the dialog so the next showDialog builds a fresh one.
						if (loadTask != null)
						{
							loadTask.cancel(true);
							loadTask = null;

							pendingTrackItem = null;
							removeDialog(GET_TRACK_INFO_DIALOG);
						}
					}
				};
				progress.setOnCancelListener(listener);
				dialog = progress;
				break;
			}

			default:
				dialog = super.onCreateDialog(id);
				break;
		}

		return dialog;
	}

	/**
	 * Share is forced into the toolbar with its icon when shareMenuShown, otherwise removed. The
	 * refresh item is kept and remembered only when needRefreshAction, so showRefreshProgress can
	 * swap in the spinner, including one deferred by startProgressWhenReady.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);

		if (shareMenuShown)
		{
			MenuItem item = menu.findItem(R.id.share);
			if (item != null)
			{
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				if (item != null)
				{
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
			menu.removeItem(R.id.share);

		if (needRefreshAction)
		{
			refreshItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady)
				showRefreshProgress();
		}
		else
		{
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	/**
	 * Cancels a running fetch and drops the service reference before the framework tears the
	 * activity down.
	 */
	@Override
	protected void onDestroy()
	{
		if (loadTask != null)
		{
			loadTask.cancel(true);
			loadTask = null;
		}
		pendingTrackItem = null;

		audioService = null;

		super.onDestroy();
	}

	/**
	 * Handles share, refresh, stop, shuffle, repeat and go-to-current; anything left unhandled is
	 * passed to the superclass.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = false;
		switch (item.getItemId())
		{
			case R.id.share:
			{
				// Get track description and/or streaming URI
				String trackDescription = "";
				// An active service supplies the now-playing text plus the stream URI for remote
				// items; otherwise the playlist's current item is described, if one is set.
				if (audioService != null && audioService.isActive())
				{
					String text = audioService.getNowPlayingText();
					// The no_track placeholder is not shared as a title.
					if (text != null && text.length() > 0 && !text.equals(getString(R.string.no_track)))
						trackDescription = getString(R.string.listening_to, text);

					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null && currentItem.isRemote())
					{
						if (trackDescription.length() > 0)
							trackDescription += " ";
						trackDescription += currentItem.uri;
					}
				}
				else
				{
					if (playlist != null && playlist.getCurrentIndex() != -1)
						trackDescription = describeTrack(playlist.getCurrentItem());
				}

				// If the track description is empty, describe the app
				if (trackDescription.length() == 0)
				{
					// An empty description falls back to naming the app in the listening_to
					// string.
					trackDescription = getString(R.string.listening_to, AppColors.getAppName(this, themeColor));
				}

				Intent sendIntent = new Intent(Intent.ACTION_SEND);
				sendIntent.setType("text/plain");
				sendIntent.putExtra(Intent.EXTRA_TEXT, trackDescription);
				startActivity(sendIntent);

				handled = true;
				break;
			}

			// The list position and playback state are saved before the expansion replaces the
			// playlist.
			case R.id.refresh:
				savePlaybackState();
				expandPlaylist();

				getEventName();
				getActivityTitleForAnalytics();

				handled = true;
				break;

			case R.id.stop:
				if (audioService != null)
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));

				handled = true;
				break;

			// The shuffle cases leave handled false, so the superclass also sees these items and
			// its result is returned.
			case R.id.shuffle_mode_off:
				setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;

			case R.id.shuffle_mode_on:
				setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;

			// The repeat cases count as handled only when a playlist exists.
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

			// Always shows the no-current-track toast and does nothing else.
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
		}

		if (!handled)
		{
			if (super.onOptionsItemSelected(item))
				return true;
		}

		return handled;
	}

	/**
	 * Saves the list position and playback state each time the activity leaves the foreground.
	 */
	@Override
	protected void onPause()
	{
		super.onPause();

		savePlaybackState();
		configChanging = false;
	}

	/**
	 * TRACK_INFO_DIALOG copies the stored fields into the dialog, where each section's heading,
	 * divider and text are visible only when its field is non-empty. GET_TRACK_INFO_DIALOG starts
	 * the background fetch for pendingTrackItem.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		if (id == TRACK_INFO_DIALOG)
		{
			if (showingTrackInfo && trackInfoView != null)
			{
				TextView text = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (text != null)
				{
					String title;
					// An empty title shows the track_has_no_title string instead.
					if (trackInfoTitle != null && trackInfoTitle.length() > 0)
						title = trackInfoTitle;
					else
						title = getString(R.string.track_has_no_title);
					text.setText(title);
				}

				// Bind the view elements to the data
				View heading = trackInfoView.findViewById(R.id.artist_heading);
				View line = trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0)
				{
					if (heading != null)
						heading.setVisibility(View.VISIBLE);
					if (line != null)
						line.setVisibility(View.VISIBLE);
					if (artistText != null)
					{
						artistText.setText(trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (heading != null)
						heading.setVisibility(View.GONE);
					if (line != null)
						line.setVisibility(View.GONE);
					if (artistText != null)
						artistText.setVisibility(View.GONE);
				}

				heading = trackInfoView.findViewById(R.id.album_heading);
				line = trackInfoView.findViewById(R.id.album_line);
				TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
				{
					if (heading != null)
						heading.setVisibility(View.VISIBLE);
					if (line != null)
						line.setVisibility(View.VISIBLE);
					if (albumText != null)
					{
						albumText.setText(trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (heading != null)
						heading.setVisibility(View.GONE);
					if (line != null)
						line.setVisibility(View.GONE);
					if (albumText != null)
						albumText.setVisibility(View.GONE);
				}

				heading = trackInfoView.findViewById(R.id.year_heading);
				line = trackInfoView.findViewById(R.id.year_line);
				TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0)
				{
					if (heading != null)
						heading.setVisibility(View.VISIBLE);
					if (line != null)
						line.setVisibility(View.VISIBLE);
					if (yearText != null)
					{
						yearText.setText(trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (heading != null)
						heading.setVisibility(View.GONE);
					if (line != null)
						line.setVisibility(View.GONE);
					if (yearText != null)
						yearText.setVisibility(View.GONE);
				}

				heading = trackInfoView.findViewById(R.id.shoutcast_heading);
				line = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView statusText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
				{
					if (heading != null)
						heading.setVisibility(View.VISIBLE);
					if (line != null)
						line.setVisibility(View.VISIBLE);
					if (statusText != null)
					{
						statusText.setText(trackInfoShoutcast);
						statusText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (heading != null)
						heading.setVisibility(View.GONE);
					if (line != null)
						line.setVisibility(View.GONE);
					if (statusText != null)
						statusText.setVisibility(View.GONE);
				}

				heading = trackInfoView.findViewById(R.id.description_heading);
				line = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0)
				{
					if (heading != null)
						heading.setVisibility(View.VISIBLE);
					if (line != null)
						line.setVisibility(View.VISIBLE);
					if (descriptionText != null)
					{
						descriptionText.setText(trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);

						// The scroll is posted so it runs after the dialog lays out the
						// description; scrolling before layout has no content height to move
						// through.
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null)
						{
							scrollView.post(new Runnable()
							{
								@Override
								public final void run()
								{
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				}
				else
				{
					if (heading != null)
						heading.setVisibility(View.GONE);
					if (line != null)
						line.setVisibility(View.GONE);
					if (descriptionText != null)
						descriptionText.setVisibility(View.GONE);
				}
			}
		}
		else if (id == GET_TRACK_INFO_DIALOG)
		{
			// Live streams use StreamInfoTask, asset tracks use AudioMetadataTask on a descriptor
			// opened from the assets, and other tracks use RemoteTrackInfoTask. Each result
			// reaches showTrackInfo through its listener.
			final AudioItem item = pendingTrackItem;
			if (item != null)
			{
				boolean streamInfo = item.type.isLiveStream();
				if (streamInfo)
				{
					// Get the stream info in a background task,
					// unless this URI is the last one that failed.
					String newHtml = item.uri;
					// A URI that matches lastBadHtml skips the network and goes straight to empty
					// stream info.
					if (isNewHtml(newHtml))
					{
						pendingTrackItem = item;
						StreamInfoTask task = new StreamInfoTask(new MetadataListener(this, item));
						loadTask = task;
						task.execute(newHtml);
					}
					else
					{
						showTrackInfo(item, ShoutcastInfo.empty());
					}
				}
				else
				{
					pendingTrackItem = item;

					// Get the metadata in a background task
					TrackInfoCallback listener = new TrackInfoReceiver(this, item);

					// Get metadata for the local track
					if (item.isAsset())
					{
						// loadTask is set before the asset is opened so a failure can clear it.
						AudioMetadataTask task = new AudioMetadataTask(listener);
						loadTask = task;
						try
						{
							String relPath = item.uri;
							String assetFolder = playlist != null ? playlist.folder : null;
							// For example folder "radio" and URI "a.mp3" open "radio/a.mp3"; a
							// null or empty folder opens "a.mp3" as given.
							String path = assetFolder != null && !"".equals(assetFolder) ? assetFolder + "/" + relPath
								: relPath;
							AssetFileDescriptor afd = getAssets().openFd(path);
							task.execute(afd);
						}
						catch (IOException e)
						{
							// When the asset cannot be opened, the state is cleared and a fallback
							// is posted instead of leaving the spinner running.
							e.printStackTrace();

							loadTask = null;
							pendingTrackItem = null;

							if (handler != null)
								handler.post(new TrackInfoFallback(this, item));
						}
					}
					else
					{
						// Track is remote
						RemoteTrackInfoTask task = new RemoteTrackInfoTask(listener);
						loadTask = task;
						task.execute(item.uri);
					}
				}
			}
			else
			{
				// A dialog prepared with no pending item posts a failure toast.
				if (this.handler != null)
					handler.post(new ToastFailureRunnable(this));
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Only expandable playlists react: an EXPANDED status expands again and a SAVED status reloads
	 * the file with a one-day age limit; any other status changes nothing.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();

		if (playlistExpandable)
		{
			AdLoader.reset();
			PlaylistStatus state = Radio6135_PlaylistManager.readStatus(this);
			if (state == PlaylistStatus.EXPANDED)
				expandPlaylist();
			else if (state == PlaylistStatus.SAVED)
			{
				long maxAge = 86400000L;
				loadPlaylist(maxAge);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle b)
	{
		super.onRestoreInstanceState(b);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// Records that this stop is part of a configuration change.
		configChanging = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Saves the pending fetch, the last bad stream URI, the dialog fields and the refresh flags
	 * for onCreate to read back.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		if (pendingTrackItem != null)
			outState.putParcelable(GETTING_TRACK_INFO, pendingTrackItem);
		outState.putString(LAST_BAD_HTML, lastBadHtml);

		outState.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);
		// The scroll offset is read only while the dialog is up; otherwise the key is left out and
		// onCreate falls back to 0.
		if (showingTrackInfo)
		{
			if (trackInfoView != null)
			{
				View view = trackInfoView.findViewById(R.id.scrollview);
				if (view != null)
				{
					trackInfoScrollY = view.getScrollY();
					outState.putInt(TRACK_INFO_SCROLL_Y, trackInfoScrollY);
				}
			}
		}
		outState.putString(TRACK_INFO_TITLE, trackInfoTitle);
		outState.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
		outState.putString(TRACK_INFO_ARTIST, trackInfoArtist);
		outState.putString(TRACK_INFO_YEAR, trackInfoYear);
		outState.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
		outState.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);

		outState.putBoolean(START_REFRESH_ANIM, startProgressWhenReady);
		outState.putBoolean(NEED_REFRESH_ACTION, needRefreshAction);
		outState.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistExpandable);

		outState.putString(STATUS_TEXT_KEY, statusText);
	}

	/**
	 * Binds the player and cache services and registers three local receivers, each only if not
	 * already bound or registered, so a second onStart without onStop adds nothing twice. The UI
	 * is then refreshed from whatever service is known.
	 */
	@Override
	protected void onStart()
	{
		super.onStart();
		// Read from preferences each time the activity starts.
		preferredSource = PodcastPreferences.getPlayerType(this);

		// Start and bind AudioService
		if (!serviceBound && !serviceBinding)
		{
			// We haven't connected yet.
			serviceBinding = true;
			// The START action and player type extra travel with the bind intent.
			Intent playIntent = new Intent("com.mivorio.dev130378.app172387.audio.action.START", null, this,
				AudioService.class);
			playIntent.putExtra("com.mivorio.dev130378.app172387.extra.PLAYER_TYPE", 3);
			bindService(playIntent, playbackConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheBound)
		{
			// Set before bindService, so onStop unbinds even if the connection never completes.
			cacheBound = true;
			bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}

		// Register notification receivers
		if (audioServiceReceiver == null)
		{
			// Listen for broadcasts from AudioService
			IntentFilter audioServiceFilter = new IntentFilter(AudioServiceReceiver.ACTION_STATE_CHANGED);
			// The player's state, text, position, track and error broadcasts all go to one
			// receiver.
			audioServiceFilter.addAction(AudioServiceReceiver.ACTION_NOW_PLAYING_TEXT_CHANGED);
			audioServiceFilter.addAction(AudioServiceReceiver.ACTION_POSITION_CHANGED);
			audioServiceFilter.addAction(AudioServiceReceiver.ACTION_TRACK_CHANGED);
			audioServiceFilter.addAction(AudioServiceReceiver.ACTION_ERROR);
			audioServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
				localBroadcastManager.registerReceiver(audioServiceReceiver, audioServiceFilter);
		}

		// Listen for broadcasts from SetRingtoneService
		if (setRingtoneReceiver == null)
		{
			// Listens for the ringtone service's success and error actions.
			IntentFilter filter = new IntentFilter(SetRingtoneReceiver.ACTION_RINGTONE_SET);
			filter.addAction(SetRingtoneReceiver.ACTION_ERROR);
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null)
				localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
		}

		if (playlistManagerReceiver == null)
		{
			// Carries the manager service's load, not-loaded, save, expand and error results.
			IntentFilter filter = new IntentFilter(PlaylistManagerReceiver.ACTION_PLAYLIST_LOADED);
			filter.addAction(PlaylistManagerReceiver.ACTION_PLAYLIST_NOT_LOADED);
			filter.addAction(PlaylistManagerReceiver.ACTION_PLAYLIST_SAVED);
			filter.addAction(PlaylistManagerReceiver.ACTION_PLAYLIST_EXPANDED);
			filter.addAction(PlaylistManagerReceiver.ACTION_ERROR);
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new Radio6135.PlaylistManagerReceiver();
			if (playlistManagerReceiver != null)
				localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
		}

		refreshPlaybackUi();
	}

	/**
	 * Saves an expandable list unless the manager is already saving or expanding, cancels the sync
	 * task, unbinds both services, unregisters the receivers, then stops the timers and hides the
	 * spinner.
	 */
	@Override
	protected void onStop()
	{
		super.onStop();

		if (playlistExpandable)
		{
			if (!Radio6135_PlaylistManager.isSavingOrExpanding(this))
				savePlaylist();
		}

		if (cacheSyncTask != null)
		{
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// A bind still in progress is also released, so the connection cannot arrive after the
		// activity stopped.
		if (serviceBound || serviceBinding)
		{
			unbindService(playbackConnection);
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
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (setRingtoneReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		if (playlistManagerReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// Removes any pending progress update and stops blinking, leaving the time visible.
		if (currentTimeView != null)
			currentTimeView.removeCallbacks(progressUpdater);
		if (blinker != null)
		{
			blinker.stop();
			if (currentTimeView != null)
				currentTimeView.setVisibility(View.VISIBLE);
		}

		// Clearing these cached views makes the next start look them up again and reload the
		// title.
		trackTitleView = null;
		progressBar = null;

		hideRefreshProgress();
	}

	/**
	 * A toolbar color of -1 leaves the control background as it is; the accent color is always
	 * passed on, where -1 means the theme's text color.
	 */
	@Override
	protected void onToolbarSwatchReady(int toolbarColor, int accentColor)
	{
		if (toolbarColor != -1)
		{
			this.toolbarColor = toolbarColor;
			LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
			if (musicControls != null)
				musicControls.setBackgroundColor(this.toolbarColor);
		}
		applyThemeColor(accentColor);
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	/**
	 * Resolves the control tint: -1 means the text color of the style behind toolbar_theme, or the
	 * previous override if the attribute does not resolve. accentColor is that override blended
	 * through the theme's tint color. The play, pause and stop icons and both texts use the
	 * override, not the blend.
	 */
	private void applyThemeColor(int newColor)
	{
		if (newColor == -1)
		{
			// No color was given; use the toolbar theme's color.
			int colorResId = R.attr.toolbar_theme;
			colorResId = ThemeUtils.resolveAttr(this, colorResId);
			if (colorResId != 0)
			{
				newColor = ThemeUtils.getTextColor(ThemeUtils.getThemeStyle(this, colorResId));

				// Kept so later calls and the blend below start from the same color.
				themeColorOverride = newColor;
			}
		}
		else
		{
			themeColorOverride = newColor;
		}

		accentColor = themeColorOverride;

		{
			// Blend the color with the toolbar theme.
			int colorResId = R.attr.toolbar_theme;
			colorResId = ThemeUtils.resolveAttr(this, colorResId);
			if (colorResId != 0)
			{
				// getTintColor combines the theme style with the override; without a resolved
				// theme accentColor equals the override.
				accentColor = ThemeUtils.getTintColor(ThemeUtils.getThemeStyle(this, colorResId), themeColorOverride);
			}
		}
		ImageView play = (ImageView) findViewById(R.id.play);
		if (play != null)
			play.setColorFilter(themeColorOverride, PorterDuff.Mode.SRC_IN);
		ImageView pause = (ImageView) findViewById(R.id.pause);
		if (pause != null)
			pause.setColorFilter(themeColorOverride, PorterDuff.Mode.SRC_IN);
		TextView track = (TextView) findViewById(R.id.track_title);
		if (track != null)
			track.setTextColor(themeColorOverride);
		TextView time = (TextView) findViewById(R.id.time_current);
		if (time != null)
			time.setTextColor(themeColorOverride);
		ImageView stop = (ImageView) findViewById(R.id.stop);
		if (stop != null)
			stop.setColorFilter(themeColorOverride, PorterDuff.Mode.SRC_IN);
	}

	/**
	 * A stored PLAYLIST_MODE wins; otherwise the activity's playlist, then the service, then
	 * SEQUENTIAL supplies the mode. A stored name that is not a ShuffleMode constant makes valueOf
	 * throw.
	 */
	private Playlist.ShuffleMode getPlaylistMode()
	{
		Playlist.ShuffleMode mode = getAudioPreferences().contains("PLAYLIST_MODE") ? Playlist.ShuffleMode.valueOf(getAudioPreferences().getString("PLAYLIST_MODE", null)) : null;

		if (mode == null)
		{
			if (playlist != null)
				mode = playlist.shuffleMode;
			else if (audioService != null)
				mode = audioService.getShuffleMode();
			else
				mode = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return mode;
	}

	/**
	 * The playlist is handed over through the manager's static setter before startService, so it
	 * is in place when the manager handles the SAVE intent.
	 */
	private void savePlaylist()
	{
		Intent playlistIntent = new Intent("com.mivorio.dev130378.app172387.Radio6135.PlaylistManager.action.SAVE", null,
			this, Radio6135_PlaylistManager.class);
		playlistIntent.putExtra("com.mivorio.dev130378.app172387.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
		Radio6135_PlaylistManager.setCurrentPlaylist(playlist);
		startService(playlistIntent);
	}

	/**
	 * The manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, which
	 * PlaylistManagerReceiver handles; a not-loaded answer leads to an expansion.
	 */
	private void loadPlaylist(long maxAgeMs)
	{
		Intent playlistIntent = new Intent("com.mivorio.dev130378.app172387.Radio6135.PlaylistManager.action.LOAD", null,
			this, Radio6135_PlaylistManager.class);
		playlistIntent.putExtra("com.mivorio.dev130378.app172387.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
		playlistIntent.putExtra("com.mivorio.dev130378.app172387.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMs);
		startService(playlistIntent);
	}

	/**
	 * Seeds the manager with an empty playlist carrying the usual id, path and modes, passes the
	 * four resource array ids and asks it to save after expanding. The spinner runs until
	 * PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
	 */
	private void expandPlaylist()
	{
		Intent playlistIntent;
		// The application context is used for the intent target.
		playlistIntent = new Intent("com.mivorio.dev130378.app172387.Radio6135.PlaylistManager.action.EXPAND", null,
			getApplicationContext(), Radio6135_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.path = "Radio6135/radio_playlist_172387_130378_6135";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getPlaylistMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.id = getClass().getName();
		Radio6135_PlaylistManager.setCurrentPlaylist(expander.build());
		playlistIntent.putExtra("com.mivorio.dev130378.app172387.PlaylistManager.extra.FILES_RES_ID",
			R.array.Radio6135_track_files);
		playlistIntent.putExtra("com.mivorio.dev130378.app172387.PlaylistManager.extra.TITLES_RES_ID",
			R.array.Radio6135_track_titles);
		playlistIntent.putExtra("com.mivorio.dev130378.app172387.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
			R.array.Radio6135_track_descriptions);
		playlistIntent.putExtra("com.mivorio.dev130378.app172387.PlaylistManager.extra.TRACK_TYPES_RES_ID",
			R.array.Radio6135_track_types);
		playlistIntent.putExtra("com.mivorio.dev130378.app172387.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
		playlistIntent.putExtra("com.mivorio.dev130378.app172387.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(playlistIntent);

		showRefreshProgress();
	}

	/**
	 * Creates the adapter on first use and swaps the playlist into it afterwards, scrolls to the
	 * saved row, then applies any auto-play request once a service and playlist are both present.
	 */
	private void refreshPlaylistView()
	{
		if (playlistView == null)
			return;

		if (playlistView.getAdapter() == null)
			playlistView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_radio6135));
		else
		{
			AudioListAdapter adapter = (AudioListAdapter) playlistView.getAdapter();
			if (adapter != null)
				adapter.setPlaylist(playlist);
		}

		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null)
		{
			// 0 is used when no position has been saved.
			int listIndex = prefs.getInt(PLAYLIST_LIST_POSITION, 0);
			if (layoutManager != null)
				layoutManager.scrollToPosition(listIndex);
		}

		if (playlist != null)
		{
			if (audioService != null)
			{
				if (autoPlayTrack >= 0)
				{
					boolean matches = playlist.isSameAs(audioService.getPlaylist());
					// Precedence is isStopped() || (isPaused() && !matches): a stopped service
					// always gets the track, and a paused one only when it holds a different
					// playlist.
					if (audioService.isStopped() || audioService.isPaused() && !matches)
					{
						playTrack(autoPlayTrack);
					}
					// Cleared even when the service was busy, so the request is never applied to a
					// later refresh.
					autoPlayTrack = -1;
				}
				else if (playFirstOnConnect)
				{
					boolean matches = playlist.isSameAs(audioService.getPlaylist());
					if (audioService.isStopped() || audioService.isPaused() && !matches)
					{
						playTrack(0);
					}
				}
				else
				{
					// With no request to apply there is nothing to clear.
					return;
				}

				playFirstOnConnect = false;
			}
		}
	}

	/**
	 * Shuffle and repeat modes live in this named preferences file, separate from the
	 * activity-private file that holds the list position.
	 */
	private SharedPreferences getAudioPreferences()
	{
		return getSharedPreferences("com.mivorio.dev130378.app172387.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * Stores the first fully visible row plus the playlist's playback state name and current
	 * index. commit writes synchronously, so the values are stored before onPause returns.
	 */
	private void savePlaybackState()
	{
		if (layoutManager != null)
		{
			// Save the index of the current visible item
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			// -1 means no row is fully visible, so the top of the list is saved.
			if (listIndex == -1)
				listIndex = 0;

			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null)
			{
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null)
				{
					editor.putInt(PLAYLIST_LIST_POSITION, listIndex);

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

	private boolean isNewHtml(String newHtml)
	{
		return (newHtml != null && !newHtml.equals(lastBadHtml));
	}

	/**
	 * One Toast is reused, so a new message replaces the text of the one on screen instead of
	 * queueing behind it.
	 */
	private void showToast(String notice)
	{
		if (notice != null && notice.length() > 0)
		{
			if (toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if (toast != null)
			{
				toast.setText(notice);
				toast.show();
			}
		}
	}

	private Toast toast = null;

	// Set the playlist mode and optionally show a toast
	private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String message)
	{
		// Sets the mode on both the activity's playlist and the service's, which may be the same
		// object, then stores its name for getPlaylistMode.
		if (this.playlist != null)
			this.playlist.shuffleMode = shuffleMode;
		Playlist playlist;
		if (audioService != null)
			playlist = audioService.getPlaylist();
		else
			playlist = null;
		if (playlist != null)
			playlist.shuffleMode = shuffleMode;

		SharedPreferences prefs = getAudioPreferences();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0)
			showToast(message);
	}

	// Set the playlist repeat mode and optionally show a toast
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
	{
		// The service receives the mode through its setter, the playlist field directly, and the
		// name is stored under REPEAT_MODE for the repeat button and the receivers.
		if (audioService != null)
			audioService.setRepeatMode(repeatMode);
		if (playlist != null)
			playlist.repeatMode = repeatMode;

		SharedPreferences prefs = getAudioPreferences();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0)
			showToast(message);
	}

	/**
	 * True only when the service is known and holds the same playlist; every UI refresh and every
	 * player broadcast is gated on this.
	 */
	private boolean isPlayingPlaylist()
	{
		return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
	}

	/**
	 * statusText is kept even when the view is missing, so onSaveInstanceState still saves it.
	 */
	private void setTrackTitle(String title)
	{
		statusText = title;

		if (trackTitleView == null)
			trackTitleView = (TextView) findViewById(R.id.track_title);
		if (trackTitleView != null)
			trackTitleView.setText(title);
	}

	private void setCurrentTime(String time)
	{
		if (currentTimeView == null)
			currentTimeView = (TextView) findViewById(R.id.time_current);

		if (currentTimeView != null)
			currentTimeView.setText(time);
	}

	private void refreshPlaybackUi()
	{
		// Are we still playing the same playlist?
		if (audioService != null && isPlayingPlaylist())
		{
			// The title is set only when no title view is cached, which playTrack and onStop
			// arrange by clearing it.
			if (audioService.isActive())
			{
				if (trackTitleView == null)
				{
					// We haven't set the track title yet.
					setTrackTitle(audioService.getNowPlayingText());
				}
				int progress = audioService.getPosition();
				if (progress != -1)
				{
					setCurrentTime(TimeFormatter.format(progress));
				}
				else
				{
					setCurrentTime("0:00");
				}

				if (audioService.isPlaying())
				{
					// Reschedule a progress update
					if (currentTimeView != null)
					{
						// Removing first keeps a single pending updater even when this runs
						// repeatedly.
						currentTimeView.removeCallbacks(progressUpdater);
						currentTimeView.postDelayed(progressUpdater, 1000);
					}
				}
			}
			else
			{
				setCurrentTime("0:00");
			}

			// Ensure that the buttons reflect the player state
			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	// Show or hide play and pause buttons
	private void updatePlayPauseButtons(boolean isPlaying)
	{
		// Pause shows only while the service plays this playlist; in every other case the play
		// button shows.
		boolean showPause = isPlaying && isPlayingPlaylist();

		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null)
		{
			if (showPause)
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);
		}

		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null)
		{
			if (showPause)
				pauseButton.setVisibility(View.VISIBLE);
			else
				pauseButton.setVisibility(View.GONE);
		}
	}

	// Align the given playlist with the one the service is playing, then hand it to the service
	private void syncWithServicePlaylist(Playlist newPlaylist)
	{
		// When the service holds a list that differs from this activity's, the new list is handed
		// over only if it is the same playlist as the service's; then the service's current track
		// is looked up in it. The service's state is copied, and the list is given to the service.
		// A service with no list simply receives it.
		if (audioService != null && newPlaylist != null)
		{
			Playlist currentPlaylist = audioService.getPlaylist();
			if (currentPlaylist != null)
			{
				Playlist.ensureInitialized();
				// Callers assign the field before calling, so this compares the service's list
				// with the new one.
				if (!currentPlaylist.matches(playlist))
				{
					if (!currentPlaylist.isSameAs(newPlaylist))
						return;

					// The service's own index is kept when it still points at the playing item;
					// otherwise the playing item is searched for in the new list by item, then by
					// URI. For example an index of 4 that no longer matches, with the item found
					// at 2, becomes 2.
					int currentIndex = currentPlaylist.getCurrentIndex();
					if (currentIndex == -1
						|| !AudioItem.areSame(currentPlaylist.getItem(currentIndex), audioService.getCurrentItem()))
					{
						AudioItem current = audioService.getCurrentItem();
						if (current != null)
						{
							currentIndex = newPlaylist.indexOf(current);
							if (currentIndex == -1)
								currentIndex = newPlaylist.indexOfUri(current.uri);
						}
						else
							currentIndex = -1;
					}
					if (newPlaylist.isValidIndex(currentIndex))
						newPlaylist.setCurrentIndex(currentIndex);
				}
				newPlaylist.playbackState = audioService.getState();
			}

			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	/**
	 * Play, pause and stop go to the service as action intents. Previous and next go through the
	 * service while it plays this list and otherwise just move the local index and redraw. The
	 * shuffle and repeat indicators step through their modes and announce the new one.
	 */
	@Override
	public void onClick(View v)
	{
		if (v != null)
		{
			switch (v.getId())
			{
				case R.id.play:
					if (audioService != null)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;

						final Intent play = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
						// The play intent carries the playlist's current index, or 0 when there is
						// no playlist.
						final int trackToPlay = playlist != null ? playlist.getCurrentIndex() : 0;
						play.putExtra("com.mivorio.dev130378.app172387.extra.TRACK_INDEX", trackToPlay);
						play.putExtra("com.mivorio.dev130378.app172387.extra.PLAYER_TYPE", 3);
						startService(play);

						getEventName();
						getActivityTitleForAnalytics();
					}
					break;

				case R.id.pause:
					if (audioService != null)
					{
						final Intent pause = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(pause);
					}
					break;

				case R.id.prev:
					if (isPlayingPlaylist())
					{
						Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
						startService(intent);
					}
					else if (playlist != null)
					{
						playlist.previous();
						RecyclerView.Adapter adapter = playlistView.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					}
					else
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					break;

				case R.id.next:
					if (isPlayingPlaylist())
					{
						Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
						startService(intent);
					}
					else if (playlist != null)
					{
						playlist.advance(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = playlistView.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					}
					else
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					break;

				case R.id.indicator_shuffle:
				{
					Playlist.ShuffleMode shuffleMode = getPlaylistMode();
					if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
					{
						shuffleMode = Playlist.ShuffleMode.SHUFFLE;
						setPlaylistMode(shuffleMode, getString(R.string.audio_shuffle_is_on));
					}
					else
					{
						shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
						setPlaylistMode(shuffleMode, getString(R.string.audio_shuffle_is_off));
					}
					break;
				}

				case R.id.indicator_repeat:
				{
					// The repeat button cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF,
					// starting from the stored mode, which defaults to OFF.
					Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(getAudioPreferences().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
					switch (repeatMode)
					{
						case OFF:
							repeatMode = Playlist.RepeatMode.ONE_TRACK;
							setRepeatMode(repeatMode, getString(R.string.repeating_current_song));
							break;

						case ONE_TRACK:
							repeatMode = Playlist.RepeatMode.ALL_TRACKS;
							setRepeatMode(repeatMode, getString(R.string.repeating_all_songs));
							break;

						case ALL_TRACKS:
							repeatMode = Playlist.RepeatMode.OFF;
							setRepeatMode(repeatMode, getString(R.string.repeat_is_off));
							break;
					}
					break;
				}

				case R.id.stop:
					if (audioService != null)
						startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
					break;
			}
		}
	}

	/**
	 * The group id of each entry names the action and the item id carries the list position, which
	 * onContextItemSelected reads back. Track info is offered only when the item exists.
	 */
	@Override
	public void onCreateItemContextMenu(ContextMenu contextMenu, final int listPosition)
	{
		if (playlist != null && playlist.isValidIndex(listPosition))
		{
			AudioItem item = playlist.getItem(listPosition);
			if (item != null)
			{
				contextMenu.setHeaderTitle(item.title);
				contextMenu.add(6, listPosition, 0, R.string.audio_context_menu_track_info);
			}
			else
			{
				contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// The ringtone entry needs hasPhoneService; notification and alarm entries depend only
			// on their own flags.
			if (ringtoneAllowed && hasPhoneService())
				contextMenu.add(1, listPosition, 0, R.string.audio_context_menu_ringtone);
			if (notificationSoundAllowed)
				contextMenu.add(2, listPosition, 0, R.string.audio_context_menu_notification_sound);
			if (alarmSoundAllowed)
				contextMenu.add(3, listPosition, 0, R.string.audio_context_menu_alarm_sound);
			if (shareAllowed)
				contextMenu.add(4, listPosition, 0, R.string.audio_context_menu_share);
		}
	}

	/**
	 * The item id is the list position and -1 goes to the superclass. Groups 1 to 3 set a sound
	 * and first route through the system settings permission, 4 shares, 6 fetches info, and 11 to
	 * 19 play, pause, stop, download, reset or delete cached tracks. A known group that breaks out
	 * returns true at the end even when its checks skipped the action.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem menuItem)
	{
		Intent intent;
		int position = menuItem.getItemId();
		if (position != -1)
		{
			switch (menuItem.getGroupId())
			{
				case 1:
					if (ringtoneAllowed)
					{
						// Setting a sound needs system settings access; without it the user is
						// sent to grant it and the request resumes in onActivityResult.
						if (canWriteSettings())
							setRingtoneWithPermission(1, position);
						else
							requestWriteSettingsPermission(1, position);
					}
					break;

				case 2:
					if (notificationSoundAllowed)
					{
						if (canWriteSettings())
							setRingtoneWithPermission(2, position);
						else
							requestWriteSettingsPermission(2, position);
					}
					break;

				case 3:
					if (alarmSoundAllowed)
					{
						if (canWriteSettings())
							setRingtoneWithPermission(3, position);
						else
							requestWriteSettingsPermission(3, position);
					}
					break;

				// Shares the chosen row's description rather than the playing track's.
				case 4:
					if (shareAllowed)
					{
						intent = null;
						// Get track description and/or streaming URI
						if (playlist != null)
						{
							AudioItem current = playlist.getItem(position);
							if (current != null)
							{
								String trackDescription = describeTrack(current);

								// If the track description is empty, describe the app
								if (trackDescription.length() == 0)
								{
									trackDescription = getString(R.string.listening_to, AppColors.getAppName(this, themeColor));
								}

								intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, trackDescription);
							}
							else
							{
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						}
						else
						{
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}

						if (intent != null)
						{
							startActivity(intent);
							return true;
						}
					}
					break;

				// The item is stored first because onPrepareDialog reads it to start the fetch.
				case 6:
					if (playlist != null)
					{
						AudioItem item = playlist.getItem(position);
						if (item != null)
						{
							pendingTrackItem = item;
							showDialog(GET_TRACK_INFO_DIALOG);
						}
					}
					break;

				// Downloads a non-stream track and plays it afterwards through a PendingIntent
				// that targets AudioService with the track index, playlist id, manager prefix and
				// optional title.
				case 11:
				{
					if (playlist != null)
					{
						AudioItem item = playlist.getItem(position);
						if (item != null && item.isDownloadable() && !item.type.isLiveStream())
						{
							// Each PendingIntent gets its own request code, because intents
							// differing only in extras would otherwise resolve to the same
							// PendingIntent.
							final int requestCode = RequestCodes.next();
							PendingIntent playPendingIntent;
							Playlist playlist = this.playlist;
							String title = item.title;
							Intent playIntent = new Intent("com.mivorio.dev130378.app172387.audio.action.PLAY", null, this,
								AudioService.class);
							playIntent.putExtra("com.mivorio.dev130378.app172387.extra.TRACK_INDEX", position);
							playIntent.putExtra("com.mivorio.dev130378.app172387.extra.PLAYER_TYPE", 3);
							if (playlist != null)
								playIntent.putExtra("com.mivorio.dev130378.app172387.extra.PLAYLIST_ID", playlist.id);
							playIntent.putExtra("com.mivorio.dev130378.app172387.extra.PLAYLIST_MANAGER_PREFIX",
								Radio6135_PlaylistManager.getPrefix());
							if (title != null && !title.isEmpty())
								playIntent.putExtra("com.mivorio.dev130378.app172387.extra.TITLE", title);
							// The play intent also carries a PendingIntent for loading
							// PLAYLIST_FILE through the manager.
							Intent loadIntent = Radio6135_PlaylistManager.createLoadIntent(this, PLAYLIST_FILE);
							PendingIntent loadPendingIntent = PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0);
							playIntent.putExtra("com.mivorio.dev130378.app172387.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);
							playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
							if (playPendingIntent != null)
							{
								// A connected cache service downloads directly; otherwise the
								// cache service is started with the same URI and auto-play extras.
								if (audioCacheService != null)
									audioCacheService.download(item.uri, false, true, playPendingIntent);
								else
								{
									Intent cacheIntent = new Intent("com.mivorio.dev130378.app172387.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(), AudioCacheService.class);
									cacheIntent.putExtra("com.mivorio.dev130378.app172387.extra.FROM_URI", item.uri);
									cacheIntent.putExtra("com.mivorio.dev130378.app172387.extra.AUTOPLAY", true);
									cacheIntent.putExtra("com.mivorio.dev130378.app172387.extra.AUTOPLAY_INTENT",
										playPendingIntent);
									startService(cacheIntent);
								}

								getEventName();
								getActivityTitleForAnalytics();
							}
							else
								Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();

							return true;
						}
					}
					break;
				}

				// Downloads without auto-play, again directly or through a started cache service.
				case 12:
				{
					if (playlist != null)
					{
						AudioItem item = playlist.getItem(position);
						if (item != null && item.isDownloadable() && !item.type.isLiveStream())
						{
							if (audioCacheService != null)
							{
								audioCacheService.downloadFile(item.uri);
							}
							else
							{
								Intent cacheIntent = new Intent("com.mivorio.dev130378.app172387.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(), AudioCacheService.class);
								cacheIntent.putExtra("com.mivorio.dev130378.app172387.extra.FROM_URI", item.uri);
								cacheIntent.putExtra("com.mivorio.dev130378.app172387.extra.AUTOPLAY", false);
								startService(cacheIntent);
							}
							return true;
						}
					}
					break;
				}

				// Cancelling needs a connected cache service; without one the group falls to the
				// final return.
				case 13:
				{
					if (playlist != null && audioCacheService != null)
					{
						AudioItem item = playlist.getItem(position);
						if (item != null)
						{
							audioCacheService.cancelDownload(item.uri);
							return true;
						}
					}
					break;
				}

				// Both groups play the chosen row like a tap on it.
				case 14:
				case 15:
				{
					playTrack(position);

					getEventName();
					getActivityTitleForAnalytics();

					return true;
				}

				// Pause is sent only when the chosen row is the current track of the list the
				// service plays.
				case 16:
				{
					if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()))
					{
						if (playlist.isCurrentIndex(position))
						{
							audioService.playerType = 3;
							audioService.setAutoPlay(false);
							Intent pause = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
							startService(pause);
							return true;
						}
					}
					break;
				}

				case 17:
				{
					if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()))
					{
						if (playlist.isCurrentIndex(position))
						{
							audioService.playerType = 3;
							audioService.setAutoPlay(false);
							Intent stop = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
							startService(stop);
							return true;
						}
					}
					break;
				}

				// Resets the stored progress of the row to 0, stopping playback first when it is
				// the service's current track. The list is redrawn when something changed and an
				// adapter exists.
				case 18:
				{
					if (audioService != null && playlist != null)
					{
						boolean updateView = false;
						if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
						{
							audioService.playerType = 3;
							audioService.setAutoPlay(false);
							audioService.stopPlayback();

							if (audioCacheService != null)
							{
								audioCacheService.updateProgress(playlist.getUri(position), 0);
							}

							updateView = true;
						}
						else
						{
							if (audioCacheService != null)
							{
								audioCacheService.updateProgress(playlist.getUri(position), 0);

								updateView = true;
							}
						}

						if (updateView)
						{
							RecyclerView.Adapter adapter = playlistView.getAdapter();
							if (adapter != null)
							{
								adapter.notifyDataSetChanged();
								return true;
							}
						}
					}
					break;
				}

				// Deletes the cached copy through the connected service, or by starting the cache
				// service with the DELETE action.
				case 19:
				{
					if (playlist != null)
					{
						AudioItem item = playlist.getItem(position);
						if (item != null)
						{
							if (audioCacheService != null)
							{
								audioCacheService.deleteCachedFile(item.uri);
								return true;
							}
							else
							{
								Intent cacheIntent = new Intent("com.mivorio.dev130378.app172387.AudioCache.action.DELETE",
									null, getApplicationContext(), AudioCacheService.class);
								cacheIntent.putExtra("com.mivorio.dev130378.app172387.extra.FROM_URI", item.uri);
								startService(cacheIntent);
								return true;
							}
						}
					}
					break;
				}

				default:
					return super.onContextItemSelected(menuItem);
			}
		}
		else
			return super.onContextItemSelected(menuItem);
		return true;
	}

	/**
	 * On API 23 and above the app needs the system's write-settings grant; earlier versions always
	 * allow it.
	 */
	private boolean canWriteSettings()
	{
		final boolean allowed;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
			allowed = Settings.System.canWrite(this);
		else
			allowed = true;
		return allowed;
	}

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		/**
		 * Actions registered for this receiver in onStart.
		 */
		public static final String ACTION_RINGTONE_SET = "com.mivorio.dev130378.app172387.SetRingtoneService.RINGTONE_SET";
		public static final String ACTION_ERROR = "com.mivorio.dev130378.app172387.SetRingtoneService.ERROR";

		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if (!ACTION_RINGTONE_SET.equals(action))
				ACTION_ERROR.equals(action);
		}
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		public static final String ACTION_PLAYLIST_LOADED = "com.mivorio.dev130378.app172387.Radio6135.PlaylistManager.broadcast.PLAYLIST_LOADED";
		public static final String ACTION_PLAYLIST_NOT_LOADED = "com.mivorio.dev130378.app172387.Radio6135.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
		public static final String ACTION_PLAYLIST_SAVED = "com.mivorio.dev130378.app172387.Radio6135.PlaylistManager.broadcast.PLAYLIST_SAVED";
		public static final String ACTION_PLAYLIST_EXPANDED = "com.mivorio.dev130378.app172387.Radio6135.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
		public static final String ACTION_ERROR = "com.mivorio.dev130378.app172387.Radio6135.PlaylistManager.broadcast.ERROR";
		public static final String EXTRA_STATUS = "com.mivorio.dev130378.app172387.PlaylistManager.extra.STATUS";

		/**
		 * LOADED and EXPANDED install the manager's playlist with the stored modes, sync it with
		 * the service and redraw. NOT_LOADED falls back to expanding the resource playlist, and an
		 * ERROR carrying ERROR_EXPANDING only hides the spinner.
		 */
		@Override
		public void onReceive(Context context, Intent intent)
		{
			Playlist.ShuffleMode shuffleMode;
			String action = intent.getAction();
			if (ACTION_PLAYLIST_LOADED.equals(action))
			{
				// A replacement playlist has been loaded
				boolean oldLoaded = false;
				// Decided before the field is replaced, because it compares the service's list
				// with the old playlist; a service with no list also counts.
				if (audioService != null)
				{
					if (audioService.getPlaylist() == null
						|| audioService.getPlaylist().isSameAs(Radio6135.this.playlist))
						oldLoaded = true;
				}

				// Get the modes for the new playlist
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(getAudioPreferences().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
				// getPlaylistMode is read while the old playlist is still assigned, so it is a
				// fallback when no mode is stored.
				shuffleMode = getPlaylistMode();

				Playlist playlist = Radio6135_PlaylistManager.getCurrentPlaylist();
				if (playlist != null)
				{
					Radio6135.this.playlist = playlist;
					// A loaded playlist takes the saved repeat mode and the shuffle mode from
					// getPlaylistMode.
					Radio6135.this.playlist.repeatMode = repeatMode;
					Radio6135.this.playlist.shuffleMode = shuffleMode;
					syncWithServicePlaylist(Radio6135.this.playlist);

					refreshPlaylistView();

					// The loaded list is written back through the manager's SAVE action.
					savePlaylist();

					// If we were playing the old playlist, hand the new one to the service.
					if (oldLoaded)
					{
						// The service was already given this list inside syncWithServicePlaylist
						// when it held one; this covers the remaining old-list cases as well.
						audioService.setPlaylist(Radio6135.this.playlist);
						audioService.playerType = 3;
					}

					refreshPlaybackUi();

					// A paused service resumes the blinking time, as in onServiceConnected.
					if (audioService != null && isPlayingPlaylist())
					{
						AudioService.PlaybackState state = audioService.getState();
						if (state == AudioService.PlaybackState.Paused)
						{
							if (blinker != null)
								blinker.start();
						}
					}
				}
			}
			else if (ACTION_PLAYLIST_NOT_LOADED.equals(action))
			{
				// A replacement playlist could not be fetched.
				// Expand the local playlist.
				expandPlaylist();
			}
			else if (ACTION_PLAYLIST_EXPANDED.equals(action))
			{
				// Same install steps as LOADED, without saving or refreshing the playback UI, and
				// the spinner is hidden even if no playlist came back.
				boolean oldLoaded = false;
				if (audioService != null)
				{
					if (audioService.getPlaylist() == null
						|| audioService.getPlaylist().isSameAs(Radio6135.this.playlist))
						oldLoaded = true;
				}

				// Get the modes for the expanded playlist
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(getAudioPreferences().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
				shuffleMode = getPlaylistMode();
				Playlist playlist = Radio6135_PlaylistManager.getCurrentPlaylist();
				if (playlist != null)
				{
					Radio6135.this.playlist = playlist;
					Radio6135.this.playlist.repeatMode = repeatMode;
					Radio6135.this.playlist.shuffleMode = shuffleMode;
					syncWithServicePlaylist(Radio6135.this.playlist);

					refreshPlaylistView();

					// If we were playing the old playlist, hand the new one to the service.
					if (oldLoaded)
					{
						audioService.setPlaylist(Radio6135.this.playlist);
						audioService.playerType = 3;
					}
				}
				hideRefreshProgress();
			}
			else if (!ACTION_PLAYLIST_SAVED.equals(action) && ACTION_ERROR.equals(action))
			{
				String state = intent.getStringExtra(EXTRA_STATUS);
				if (state != null)
				{
					// The STATUS extra must name a PlaylistStatus constant; valueOf throws for any
					// other string.
					PlaylistStatus status = PlaylistStatus.valueOf(state);
					switch (status)
					{
						case ERROR_SAVING:
						case ERROR_LOADING:
							break;

						case ERROR_EXPANDING:
							hideRefreshProgress();
							break;

						default:
							break;
					}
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
	 * Ignores every broadcast while the service plays some other list. State changes update the
	 * buttons, blinking, time and title, then redraw the list; position changes update the bar and
	 * time; text changes and errors set the title line.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		public static final String ACTION_STATE_CHANGED = "com.mivorio.dev130378.app172387.broadcast.STATE_CHANGED";
		public static final String ACTION_NOW_PLAYING_TEXT_CHANGED = "com.mivorio.dev130378.app172387.broadcast.NOW_PLAYING_TEXT_CHANGED";
		public static final String ACTION_POSITION_CHANGED = "com.mivorio.dev130378.app172387.broadcast.POSITION_CHANGED";
		public static final String ACTION_ERROR = "com.mivorio.dev130378.app172387.broadcast.ERROR";
		public static final String ACTION_TRACK_CHANGED = "com.mivorio.dev130378.app172387.broadcast.TRACK_CHANGED";

		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			boolean sameList;
			sameList = Radio6135.this.isPlayingPlaylist();

			if (!sameList)
				return;

			if (ACTION_STATE_CHANGED.equals(action))
			{
				// The stream started playing, or was paused or stopped
				String stateName = intent.getStringExtra("com.mivorio.dev130378.app172387.extra.STATE");

				// The STATE extra must hold a PlaybackState constant name; valueOf throws for null
				// or an unknown name.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
				switch (state)
				{
					// Playing reloads the UI and stops blinking, leaving the time visible.
					case Playing:
						refreshPlaybackUi();

						updatePlayPauseButtons(true);
						if (blinker != null && currentTimeView != null)
						{
							blinker.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						break;

					// Paused shows play and starts blinking.
					case Paused:
						updatePlayPauseButtons(false);
						if (blinker != null)
							blinker.start();
						break;

					// Preparing shows the next title and the pause button and resets the position
					// to 0:00.
					case Preparing:
						if (audioService != null)
							setTrackTitle(audioService.getNowPlayingText());
						updatePlayPauseButtons(true);
						if (blinker != null && currentTimeView != null)
						{
							blinker.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						if (progressBar != null)
							progressBar.setProgress(0);
						setCurrentTime("0:00");
						break;

					// Stopped resets the position, shows play and stops blinking.
					case Stopped:
						if (progressBar == null)
							progressBar = (SeekBar) findViewById(R.id.seekbar);
						if (progressBar != null)
							progressBar.setProgress(0);
						setCurrentTime("0:00");
						updatePlayPauseButtons(false);
						if (blinker != null && currentTimeView != null)
						{
							blinker.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}

						// A real title is blanked on stop, while a null status or the no_track
						// text is left as it is.
						if (!(statusText == null || statusText.equals(getString(R.string.no_track))))
							setTrackTitle("");
						break;

					default:
						break;
				}
				// Rows are redrawn after any state change so their icons follow the player.
				RecyclerView.Adapter adapter = playlistView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
			else if (ACTION_POSITION_CHANGED.equals(action))
			{
				// The media player's position changed; update the SeekBar
				if (progressBar != null)
				{
					// The position extra defaults to 0 when missing.
					int pos = intent.getIntExtra("com.mivorio.dev130378.app172387.extra.SEEK_POSITION", 0);
					progressBar.setProgress(pos);
					setCurrentTime(TimeFormatter.format(pos));
				}
				else
				{
					int pos = intent.getIntExtra("com.mivorio.dev130378.app172387.extra.SEEK_POSITION", 0);
					setCurrentTime(TimeFormatter.format(pos));
				}
			}
			else if (ACTION_NOW_PLAYING_TEXT_CHANGED.equals(action))
			{
				String text = intent.getStringExtra("com.mivorio.dev130378.app172387.extra.NOW_PLAYING_TEXT");
				// An empty or missing text shows no_track.
				if (text == null || text.length() == 0)
					text = getString(R.string.no_track);
				else
				{
					// While stopped, new text is blanked unless the line already reads no_track,
					// so a stopped player does not show a title.
					if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped)
					{
						if (statusText != null && !statusText.equals(getString(R.string.no_track)))
							text = "";
					}
				}

				setTrackTitle(text);
			}
			else if (!ACTION_TRACK_CHANGED.equals(action) && ACTION_ERROR.equals(action))
			{
				// The service's error message replaces the title; a missing message leaves the
				// title as it is.
				String errorMessage = intent.getStringExtra("com.mivorio.dev130378.app172387.extra.ERROR_MESSAGE");
				if (errorMessage != null)
					setTrackTitle(errorMessage);
			}
		}
	}

	// A background task that keeps the offline cache state of the playlist's
	// tracks in sync with the cached files and the player state.
	final class CacheSyncTask extends AsyncTask
	{
		/**
		 * Set by cacheConnection before execute; the background pass reads the activity's fields
		 * through it.
		 */
		Radio6135 activity;

		/**
		 * Walks every playlist item the cache tracks and fixes its entry: pinned entries whose
		 * file is missing are unpinned, and DOWNLOADED entries are flagged or reset by whether the
		 * file exists. With a service, queued downloads resume when allowed and playing flags move
		 * to the track the service actually plays. The loop checks isCancelled on each item so
		 * onStop can end it early.
		 */
		@Override
		protected final Object doInBackground(Object[] params)
		{
			boolean refresh = false;
			Playlist list = activity.playlist;
			AudioCacheService cache = activity.audioCacheService;
			AudioService audioService = activity.audioService;
			if (list != null && cache != null)
			{
				// Downloads resume only when this allows it.
				boolean canDownload = NetworkState.isDownloadAllowed();
				if (audioService != null)
				{
					final boolean playingSameList = list.isSameAs(audioService.getPlaylist());
					// When the service plays another list, current is an empty item and the
					// playingSameList checks below keep it from matching.
					final AudioItem current = playingSameList ? audioService.getCurrentItem() : AudioItem.empty();
					final int count = list.size();
					for (int i = 0; i < count && !isCancelled(); ++i)
					{
						AudioItem item = list.getItem(i);
						if (item != null)
						{
							final String uri = item.uri;
							final boolean currentTrack = item.isSameTrack(current);
							if (cache.isTracked(uri))
							{
								CacheItem cacheItem = cache.getCacheItem(uri);
								if (cacheItem.pinned)
								{
									// The file is stored for offline playback
									// We can play the file if it is downloaded.
									boolean playable = cache != null && cacheItem.fileName != null
										&& cacheItem.fileName.length() > 0
										&& new File(cache.getCachedPath(cacheItem.fileName)).exists();

									// A pinned entry whose file name is missing, empty, or points
									// at no file loses its offline flag.
									if (!playable)
									{
										// The file can't be played; remove it from offline use
										cache.setItemFlag(uri, false);
										refresh = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
								{
									// We can play the file if it is downloaded.
									boolean playable = cache != null && cacheItem.fileName != null
										&& cacheItem.fileName.length() > 0
										&& new File(cache.getCachedPath(cacheItem.fileName)).exists();

									// A DOWNLOADED entry always marks the list for a refresh: a
									// missing file clears its state to NONE, and a present file
									// sets its offline flag.
									if (!playable)
									{
										// Clear the status of the file, as it's not present offline.
										cache.setItemStatus(uri, CacheItem.CacheState.NONE);
									}
									else
									{
										// Mark the file as present offline.
										cache.setItemFlag(uri, true);
									}
									refresh = true;
								}

								final CacheItem.CacheState state = cacheItem.state;
								// Queued downloads restart only for downloadable, non-stream
								// items.
								if (canDownload && state == CacheItem.CacheState.QUEUED)
								{
									// Resume queued downloads
									if (item.isDownloadable() && !item.type.isLiveStream())
										cache.downloadFile(item.uri);
								}
								else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
								{
									// A PLAYING or STREAMING mark on any track other than the
									// service's current one becomes STOPPED.
									if (!playingSameList || !currentTrack)
									{
										// This track isn't playing, so mark it as stopped.
										cache.setItemStatus(uri, CacheItem.CacheState.STOPPED);
										refresh = true;
									}
								}
							}

							// The current track's entry becomes STREAMING, PLAYING or PAUSED from
							// the service state; a stopped service leaves it untouched and does
							// not count as a change.
							if (playingSameList && currentTrack)
							{
								// Update the play, pause and stop status icons
								if (audioService.isPlaying())
								{
									if (audioService.isStreaming())
										cache.setItemStatus(uri, CacheItem.CacheState.STREAMING);
									else
										cache.setItemStatus(uri, CacheItem.CacheState.PLAYING);
								}
								else if (audioService.isPaused())
									cache.setItemStatus(uri, CacheItem.CacheState.PAUSED);
								else
									continue;

								refresh = true;
							}
						}
					}
				}
				else
				{
					// There's no audio service; just make sure the cache items are accurate.
					final int count = list.size();
					for (int i = 0; i < count && !isCancelled(); ++i)
					{
						AudioItem item = list.getItem(i);
						if (item != null)
						{
							final String uri = item.uri;
							if (cache.isTracked(uri))
							{
								CacheItem cacheItem = cache.getCacheItem(uri);
								if (cacheItem.pinned)
								{
									// The file is stored for offline playback
									// We can play the file if it is downloaded.
									boolean playable = cache != null && cacheItem.fileName != null
										&& cacheItem.fileName.length() > 0
										&& new File(cache.getCachedPath(cacheItem.fileName)).exists();

									if (!playable)
									{
										// The file can't be played; remove it from offline use
										cache.setItemFlag(uri, false);
										refresh = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
								{
									// We can play the file if it is downloaded.
									boolean playable = cache != null && cacheItem.fileName != null
										&& cacheItem.fileName.length() > 0
										&& new File(cache.getCachedPath(cacheItem.fileName)).exists();

									if (!playable)
									{
										// Clear the status of the file, as it's not present offline.
										cache.setItemStatus(uri, CacheItem.CacheState.NONE);
									}
									else
									{
										// Mark the file as present offline.
										cache.setItemFlag(uri, true);
									}
									refresh = true;
								}
							}
						}
					}
				}
			}
			// The result says whether any entry changed and reaches onPostExecute.
			return new Boolean(refresh);
		}

		@Override
		protected final void onCancelled()
		{
		}

		@Override
		protected final void onPostExecute(Object result)
		{
			Boolean refresh = (Boolean) result;

			// A cancelled pass, no change or a missing list view skips the redraw.
			if (!isCancelled() && refresh && activity.playlistView != null)
			{
				RecyclerView.Adapter adapter = activity.playlistView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		}
	}

	// Fill in the track info fields and show the track info dialog
	void showTrackInfo(final AudioItem item, final ShoutcastInfo info)
	{
		// Clears the task state at once, then posts the UI work to the main-thread handler, so
		// fetch callbacks can call this from any thread.
		loadTask = null;
		pendingTrackItem = null;
		if (handler != null)
		{
			final Runnable task = new Runnable()
			{
				@Override
				public final void run()
				{
					removeDialog(GET_TRACK_INFO_DIALOG);

					String shoutcastText;
					// Without stream info the title is the item's own and the stream section stays
					// empty.
					if (info == null || info == ShoutcastInfo.empty())
					{
						trackInfoTitle = item.title;
						shoutcastText = "";
					}
					else
					{
						final String separator = System.getProperty("line.separator");

						// The song title follows the station after a blank line: item "Station"
						// with song "Song" gives "Station", two line separators, "Song".
						if (info.getSongTitle().length() > 0)
							trackInfoTitle = item.title + separator + separator + info.getSongTitle();
						else
							trackInfoTitle = item.title;

						// A nonzero online value picks the online string; listener counts, peak,
						// maximum and bitrate follow on separate lines.
						shoutcastText = getString(info.online != 0 ? R.string.metadata_status_online
							: R.string.metadata_status_offline)
							+ separator
							+ getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners)
							+ separator
							+ getString(R.string.metadata_peak_listeners, info.peakListeners)
							+ separator
							+ getString(R.string.metadata_max_listeners, info.maxListeners)
							+ separator
							+ getString(R.string.metadata_bitrate, info.bitrate);
					}
					// Artist, album and year are cleared, so their sections are hidden, and the
					// description starts scrolled to the top.
					trackInfoShoutcast = shoutcastText;
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";

					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(TRACK_INFO_DIALOG);
				}
			};
			handler.post(task);
		}
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		AdLoader.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	/**
	 * Records the request, then checks storage write permission. If it is missing it asks, either
	 * after a rationale dialog or directly, with the request type as the request code so
	 * onRequestPermissionsResult can map 1, 2 and 3 back to sound types. If it is granted the
	 * sound is set at once and the request cleared.
	 */
	private void setRingtoneWithPermission(int requestType, int listIndex)
	{
		pendingRequestCode = requestType;
		pendingIndex = listIndex;
		if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			// If the user previously denied this permission then show a
			// message explaining why this permission is needed.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				final String message = getString(R.string.file_save_permission_request);
				DialogInterface.OnClickListener rationaleHandler = new DialogInterface.OnClickListener()
				{
					@Override
					public final void onClick(DialogInterface dialog, int which)
					{
						switch (which)
						{
							case DialogInterface.BUTTON_POSITIVE:
								String permissionRequired = Manifest.permission.WRITE_EXTERNAL_STORAGE;
								String[] permissions = new String[]
								{
									permissionRequired
								};
								// pendingRequestCode still holds the request type here, so the
								// result arrives under the same code 1, 2 or 3.
								ActivityCompat.requestPermissions(Radio6135.this, permissions, pendingRequestCode);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingRequestCode = -1;
								pendingIndex = -1;
								break;
						}
					}
				};
				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
				{
					@Override
					public final void onCancel(DialogInterface dialog)
					{
						pendingRequestCode = -1;
						pendingIndex = -1;
					}
				};
				showPermissionDialog(message, rationaleHandler, cancelListener);
			}
			else
			{
				// Otherwise, request the permission. The response will be received
				// in onRequestPermissionsResult().
				final String permissionRequired = Manifest.permission.WRITE_EXTERNAL_STORAGE;
				final String[] permissions = new String[]
				{
					permissionRequired
				};
				ActivityCompat.requestPermissions(this, permissions, requestType);
			}
		}
		else
		{
			// Uses pendingIndex, which was set to listIndex just above.
			switch (requestType)
			{
				case 1:
					setRingtone(pendingIndex, RingtoneManager.TYPE_RINGTONE);
					break;

				case 2:
					setRingtone(pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;

				case 3:
					// Context group 3 is the alarm.
					setRingtone(pendingIndex, RingtoneManager.TYPE_ALARM);
					break;
			}

			pendingRequestCode = -1;
			pendingIndex = -1;
		}
	}

	// Ask the user to allow this app to modify system settings
	private void requestWriteSettingsPermission(int requestType, int listIndex)
	{
		// Records the request, then offers to open the system's write-settings screen for this
		// package; declining or cancelling clears it.
		pendingRequestCode = requestType;
		pendingIndex = listIndex;
		DialogInterface.OnClickListener responseHandler = new DialogInterface.OnClickListener()
		{
			@Override
			public final void onClick(DialogInterface dialog, int which)
			{
				switch (which)
				{
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.mivorio.dev130378.app172387"));
						// Request code 50 is what onActivityResult checks to resume the stored
						// request.
						startActivityForResult(intent, 50);
						break;
					case DialogInterface.BUTTON_NEGATIVE:
					default:
						pendingRequestCode = -1;
						pendingIndex = -1;
						break;
				}
			}
		};
		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
		{
			@Override
			public final void onCancel(DialogInterface dialog)
			{
				pendingRequestCode = -1;
				pendingIndex = -1;
			}
		};
		showPermissionDialog(getString(R.string.write_settings_permission_request), responseHandler, cancelListener);
	}

	/**
	 * -1 in both means no request is waiting; every path that finishes, is refused, or is
	 * cancelled resets them.
	 */
	private int pendingRequestCode = -1;
	private int pendingIndex = -1;

	// Dialog explaining a permission request
	private void showPermissionDialog(String expatiation, DialogInterface.OnClickListener responseHandler,
		DialogInterface.OnCancelListener cancelListener)
	{
		// Both buttons share one handler, which tells them apart by the which argument.
		android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this)
		    .setMessage(expatiation)
		    .setPositiveButton(android.R.string.ok, responseHandler)
		    .setNegativeButton(android.R.string.cancel, responseHandler)
		    .setOnCancelListener(cancelListener);
		builder.create().show();
	}

	/**
	 * Codes 1, 2 and 3 set the ringtone, notification or alarm sound when the first result is a
	 * grant; an empty result array counts as refused. The pending request is cleared whatever the
	 * outcome.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		switch (requestCode)
		{
			case 1:
			{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setRingtone(pendingIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}

			case 2:
			{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setRingtone(pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}

			case 3:
			{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setRingtone(pendingIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			}

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingRequestCode = -1;
		pendingIndex = -1;
	}

	// Set the selected track as ringtone, notification or alarm sound
	private void setRingtone(int listIndex, int ringtoneType)
	{
		// Needs mounted external storage, a valid index and a non-stream item; a ringtone also
		// needs phone service. SetRingtoneService then gets the item, the playlist folder and the
		// sound type, and each failure shows its own toast.
		final String state = Environment.getExternalStorageState();
		if (!Environment.MEDIA_MOUNTED.equals(state))
		{
			Toast.makeText(this,
				getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(ringtoneType)), Toast.LENGTH_LONG)
				.show();
		}
		else
		{
			// Launch the service that sets the sound
			if (playlist != null)
			{
				AudioItem item = null;
				if (playlist.isValidIndex(listIndex))
					item = playlist.getItem(listIndex);

				if (item != null)
				{
					// Live streams cannot become a sound, and the ringtone type is refused when
					// hasPhoneService is false.
					if (item.type.isLiveStream())
					{
						Toast
							.makeText(this,
								getString(R.string.unable_to_set_live_stream, ringtoneTypeName(ringtoneType)),
								Toast.LENGTH_LONG).show();
					}
					else if (!hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
					{
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					}
					else
					{
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.mivorio.dev130378.app172387.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.mivorio.dev130378.app172387.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.mivorio.dev130378.app172387.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
						startService(intent);
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
	}

	private boolean hasPhoneService()
	{
		TelephonyManager manager;
		manager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as having phone service; only PHONE_TYPE_NONE, as on
		// devices without a cellular radio, returns false.
		return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Swaps the refresh item for a progress view; before the menu exists the flag is set so
	 * onCreateOptionsMenu starts it later.
	 */
	private void showRefreshProgress()
	{
		boolean delayedStart = false;
		if (refreshItem != null)
		{
			android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
		}
		else
			delayedStart = true;

		startProgressWhenReady = delayedStart;
	}

	/**
	 * Restores the plain refresh item and drops any deferred start.
	 */
	private void hideRefreshProgress()
	{
		if (refreshItem != null)
			android.support.v4.view.MenuItemCompat.setActionView(refreshItem, null);
		startProgressWhenReady = false;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Returning from the system's "modify system settings" screen
		if (requestCode == 50)
		{
			// The stored request resumes only if access is now granted and a request is still
			// waiting; it then goes on to the storage permission check.
			if (canWriteSettings())
			{
				if (pendingRequestCode != -1 && pendingIndex != -1)
					setRingtoneWithPermission(pendingRequestCode, pendingIndex);
			}
			else
			{
				// Returning without access drops the stored request.
				pendingRequestCode = -1;
				pendingIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	/**
	 * Maps the three RingtoneManager types to their display names; any other value throws
	 * IllegalArgumentException.
	 */
	private String ringtoneTypeName(int ringtoneType)
	{
		final int resId;
		switch (ringtoneType)
		{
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
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return getString(resId);
	}
}
