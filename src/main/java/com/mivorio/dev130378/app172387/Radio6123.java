/*
 * Runs a radio and audio track list screen. It binds to AudioService for playback and to
 * AudioCacheService for download and cache state, and it listens on LocalBroadcastManager for
 * playback and playlist-manager broadcasts. onCreate either builds the playlist from resource
 * arrays or asks Radio6123_PlaylistManager to load or expand it. onStart binds both services and
 * registers the receivers, and onStop saves, unbinds and unregisters them, so the two must stay
 * paired. The playlist, audioService and audioCacheService fields are shared by the click
 * handlers, the receivers, the dialogs and a background cache task. Ringtone, notification and
 * alarm setting passes through pending permission state that survives dialogs and the system
 * settings screen.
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

public class Radio6123
  extends MivorioActivity
  implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener
{
  /**
   * Set in playerConnection.onServiceConnected and cleared in onDestroy. Every caller checks it
   * for null, because clicks and broadcasts can arrive before the bind completes.
   */
  private AudioService audioService;
  private AudioServiceReceiver audioServiceReceiver;
  private PlaylistManagerReceiver playlistReceiver;
  private SetRingtoneReceiver ringtoneReceiver;
  private Playlist playlist;
  /**
   * Cleared when the cache service disconnects.
   */
  private PendingLoader pendingLoad;
  /**
   * Started by startBlinking when this list's playback is paused. It is stopped on prepare, play
   * and stop broadcasts and in onStop.
   */
  private Blinker blinker;
  private SeekBar seekBar;
  private TextView currentTimeView;
  private TextView trackTitleView;
  private ImageButton playButton;
  private ImageButton pauseButton;
  private ImageButton stopButton;
  /**
   * Decides whether onCreateOptionsMenu keeps the refresh item. It is true whenever the playlist
   * is expandable, and it survives recreation through the saved instance state.
   */
  private boolean needRefreshAction;
  private MenuItem refreshItem;
  /**
   * Last toolbar background received from onToolbarSwatchReady. The controls bar is painted with
   * it.
   */
  private int toolbarColor;
  /**
   * Default text colour, used until applyToolbarColor resolves one from the theme or from the
   * swatch callback.
   */
  private int textColor = 0xDFFFFFFF;
  private int dimmedTextColor = 0xDFFFFFFF;
  /**
   * Records a refresh-spinner request made before the options menu existed. onCreateOptionsMenu
   * replays it once refreshItem is known.
   */
  private boolean startProgressWhenReady;
  /**
   * True only between onServiceConnected and onServiceDisconnected or onStop.
   */
  private boolean serviceBound = false;
  /**
   * Set as soon as bindService is called, before any connection arrives. This keeps onStart and
   * playTrack from binding twice while a connection is pending.
   */
  private boolean serviceBindRequested = false;
  /**
   * Receives AudioService through a ServiceBinder. On connect it reconciles the playlists and runs
   * any pending autoplay.
   */
  private ServiceConnection playerConnection;
  /**
   * True while dialog 2 (track info) is meant to be visible. The OK button and cancel clear it.
   * After recreation it forces a playlist load with max age 0.
   */
  boolean showingTrackInfo;
  private View trackInfoView;
  /**
   * Vertical scroll offset of the track info dialog. It is captured in onSaveInstanceState and
   * applied again in onPrepareDialog, and showTrackInfo resets it to 0 for a new track.
   */
  int trackInfoScrollY;
  /**
   * Track whose info is being fetched for dialog 3. Non-null means a fetch is pending. It is saved
   * as "GettingTrackInfo" so a recreated activity can fetch again.
   */
  AudioItem trackInfoItem;
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * Compared by isNewBadHtml with a live stream's uri. A match skips the stream info request and
   * shows empty info instead.
   */
  volatile String lastBadHtml;
  /**
   * Current metadata fetch. It is kept so that cancelling dialog 3 or destroying the activity can
   * cancel it.
   */
  TrackInfoTask trackInfoTask;
  /**
   * Background pass that reconciles cache states with the playlist. It starts on cache connect and
   * is cancelled in onStop.
   */
  private Radio6123.PlaylistCacheTask cacheTask;
  private AudioCacheService audioCacheService;
  private ServiceConnection cacheConnection;
  private boolean cacheBound;
  /**
   * Chooses the path the playlist takes. When true, the list is loaded, expanded and saved through
   * Radio6123_PlaylistManager. When false, it is built once from resource arrays, and onRestart
   * and onStop skip the manager.
   */
  private boolean playlistExpandable;
  /**
   * Each of these flags gates one context menu entry and its branch in onContextItemSelected.
   */
  private boolean ringtoneAllowed = true;
  private boolean notificationAllowed = true;
  private boolean alarmAllowed = true;
  private boolean shareAllowed = true;
  /**
   * When true, the share item is shown as a toolbar action. When false, it is removed from the
   * options menu.
   */
  private boolean shareInMenu = true;
  private LocalBroadcastManager localBroadcastManager;
  /**
   * Asks for track 0 to start once both service and playlist are ready. It is used only when
   * autoPlayTrack is -1 and is cleared once acted on.
   */
  private boolean autoPlayPending;
  /**
   * Display rotation captured at creation. It stays -1 if no display is available.
   */
  private int initialRotationIndex;
  private boolean blinkOn = false;
  private boolean retainedInstance;
  private static boolean enabled = true;
  /**
   * Shared across instances. isParentReachable asks it whether the parent screen can be reached.
   */
  private static MivorioActivity.ParentChecker parentResolver = new MivorioActivity.ParentChecker();
  /**
   * Refreshes the seek bar and time text, then reposts itself every 1000 ms while the service
   * reports playing.
   */
  private Runnable progressUpdater;
  /**
   * Last title passed to setTrackTitle. It is saved in the instance state and shown again in
   * onCreate.
   */
  private String statusText;
  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;
  /**
   * -1 until onCreate picks the default from AppColors. The share fallback text uses it to name
   * the app.
   */
  int themeIndex;
  /**
   * Track index from the launching intent's "AutoPlayTrack" extra. -1 means none, and the index is
   * reset to -1 after one use.
   */
  private int autoPlayTrack;
  /**
   * Pending sound target: 1 ringtone, 2 notification, 3 alarm. It pairs with pendingTrackIndex
   * across permission dialogs, the system request and the settings screen, and -1 in both means
   * nothing is pending.
   */
  private int permissionRequestCode;
  private int pendingTrackIndex;
  private PlayerType streamType;
  private Toast toast;
  /**
   * Handler() binds to the looper of the thread that constructs the activity. Posts from track
   * info callbacks therefore run dialog work there.
   */
  private final Handler uiHandler;
  
  public Radio6123()
  {
    // Initial sentinels. -1 means "no theme chosen", "no pending permission", "no pending track"
    // and "no autoplay".
    lastBadHtml = null;
    
    themeIndex = -1;
    permissionRequestCode = -1;
    pendingTrackIndex = -1;
    
    streamType = PlayerType.STREAM;
    toast = null;
    
    uiHandler = new Handler();
    
    initialRotationIndex = -1;
    autoPlayTrack = -1;
    
    playerConnection = new ServiceConnection()
    {
      @Override
      public final void onServiceConnected(ComponentName name, IBinder service)
      {
        // The binder exposes the service through a reference. Later steps check audioService for
        // null before touching it.
        audioService = ((AudioService)((ServiceBinder)service).serviceReference.get());
        serviceBound = true;
        
        // The UI is refreshed before the playlist checks. It acts only if the service already
        // holds a list that isSameAs this one.
        updatePlaybackUi();
        if ((audioService != null) && 
          (isPlayingThisPlaylist()) && 
          (audioService.getState() == AudioService.PlaybackState.Paused)) {
          startBlinking();
        }
        if ((playlist != null) && (audioService != null))
        {
          // Three cases follow. If the service holds a non-empty list that isSameAs ours, its
          // instance is adopted so both share one current index and state. If it holds nothing,
          // ours is handed over. A different non-empty list is left alone.
          Playlist oldPlaylist = audioService.getPlaylist();
          if ((oldPlaylist != null) && (oldPlaylist.size() != 0))
          {
            if (playlist.isSameAs(oldPlaylist))
            {
              // The local list is replaced by the service's object, not copied. Later index
              // changes on either side are then seen by both.
              playlist = oldPlaylist;
              audioService.playerType = 3;
              audioService.setAutoPlay(false);
              
              // The adapter is repointed at the adopted instance so the rows reflect the service's
              // current track.
              AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
              if (adapter != null) {
                adapter.setPlaylist(oldPlaylist);
              }
            }
          }
          else
          {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
          }
          // An explicit track wins over the generic request. For example, AutoPlayTrack=2 plays
          // index 2 and resets the field to -1, and autoPlayPending alone would play index 0.
          if (autoPlayTrack >= 0)
          {
            playTrack(autoPlayTrack);
            autoPlayTrack = -1;
            autoPlayPending = false;
          }
          else if (autoPlayPending)
          {
            playTrack(0);
            autoPlayPending = false;
          }
        }
      }
      
      @Override
      public final void onServiceDisconnected(ComponentName name)
      {
        serviceBound = false;
      }
    };
    // The cache connection selects the cache file, asks it to load this screen's data, then starts
    // the reconciliation task. The load request follows the file switch so it reads from the
    // selected file.
    cacheConnection = new ServiceConnection()
    {
      @Override
      public final void onServiceConnected(ComponentName name, IBinder service)
      {
        audioCacheService = ((AudioCacheService)((ServiceBinder)service).serviceReference.get());
        
        cacheBound = true;
        
        audioCacheService.switchToFile("audio_cache.dat");
        audioCacheService.requestLoad("Radio6123_cache.dat");
        // activity is assigned before execute because doInBackground reads the playlist and both
        // services through it.
        cacheTask = new PlaylistCacheTask();
        cacheTask.activity = Radio6123.this;
        cacheTask.execute();
      }
      
      @Override
      public final void onServiceDisconnected(ComponentName name)
      {
        // pendingLoad is dropped with the binding so no load waits on a service that is gone.
        cacheBound = false;
        pendingLoad = null;
      }
    };
    // Toggles the time text between VISIBLE and INVISIBLE each tick. INVISIBLE keeps its
    // space, so the controls do not shift while it blinks during pause.
    blinker = new Blinker(new Runnable()
    {
      @Override
      public final void run()
      {
        if (currentTimeView != null)
        {
          if (blinkOn) {
            currentTimeView.setVisibility(View.VISIBLE);
          } else {
            currentTimeView.setVisibility(View.INVISIBLE);
          }
          blinkOn = (!blinkOn);
        }
      }
    });
    // A position of -1 means the service has none. The bar then gets -1 and the text shows "0:00".
    // The repost stops by itself once isPlaying turns false, so pausing ends the chain without
    // removing callbacks.
    progressUpdater = new Runnable()
    {
      @Override
      public final void run()
      {
        if (audioService != null) {
          // The repost goes to whichever view exists. onStop removes callbacks only from
          // currentTimeView.
          if (seekBar != null)
          {
            int position = audioService.getPosition();
            if (position != -1)
            {
              seekBar.setProgress(position);
              setCurrentTimeText(TimeFormatter.format(position));
            }
            else
            {
              seekBar.setProgress(position);
              setCurrentTimeText("0:00");
            }
            if (audioService.isPlaying()) {
              seekBar.postDelayed(progressUpdater, 1000L);
            }
          }
          else
          {
            int position = audioService.getPosition();
            if (position != -1) {
              setCurrentTimeText(TimeFormatter.format(position));
            } else {
              setCurrentTimeText("0:00");
            }
            if (audioService.isPlaying()) {
              currentTimeView.postDelayed(progressUpdater, 1000L);
            }
          }
        }
      }
    };
  }
  
  @Override
  protected String getActivityTitleForAnalytics()
  {
    return getString(R.string.Radio6123_activity_title);
  }
  
  @Override
  protected String getActivityTypeForAnalytics()
  {
    return "Radio";
  }
  
  @Override
  public String[] getParentClassNamesArray()
  {
    return getResources().getStringArray(R.array.activity_000_classes);
  }
  
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    // 50 is the request code used when opening the system write-settings screen. On return, a
    // still-pending target and track resume through setTrackAsSound, and a denial drops them.
    if (requestCode == 50)
    {
      if (canWriteSettings())
      {
        if ((permissionRequestCode != -1) && (pendingTrackIndex != -1)) {
          setTrackAsSound(permissionRequestCode, pendingTrackIndex);
        }
      }
      else
      {
        permissionRequestCode = -1;
        pendingTrackIndex = -1;
      }
    }
    super.onActivityResult(requestCode, resultCode, data);
  }
  
  @Override
  public void onBackPressed()
  {
    super.onBackPressed();
  }
  
  @Override
  public void onClick(View view)
  {
    if (view == null) {
      return;
    }
    // Dispatches on the clicked view's id. Play, pause and stop only act with a bound service.
    int id = view.getId();
    if (id == R.id.play)
    {
      if (audioService != null)
      {
        // The list and player type are set on the bound service first, then the play action is
        // sent through startService. A started service keeps running after this activity unbinds.
        // Without a playlist the index sent is 0.
        audioService.setPlaylist(playlist);
        audioService.playerType = 3;
        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        intent.putExtra("com.mivorio.dev130378.app172387.extra.TRACK_INDEX", 
          playlist != null ? playlist.getCurrentIndex() : 0);
        intent.putExtra("com.mivorio.dev130378.app172387.extra.PLAYER_TYPE", 3);
        startService(intent);
        
        getActivityTitleForAnalytics();
      }
    }
    else if (id == R.id.pause)
    {
      if (audioService != null)
      {
        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
        startService(intent);
      }
    }
    else if (id == R.id.stop)
    {
      if (audioService != null)
      {
        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
        startService(intent);
      }
    }
    else if (id == R.id.prev)
    {
      // When the service holds this list, prev and next go to the service. Otherwise only the
      // local cursor moves and the rows redraw. With no list at all, an error toast is shown.
      if (isPlayingThisPlaylist())
      {
        Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
        startService(intent);
      }
      else if (playlist != null)
      {
        playlist.previous();
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
      else
      {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    }
    else if (id == R.id.next)
    {
      if (isPlayingThisPlaylist())
      {
        Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
        startService(intent);
      }
      else if (playlist != null)
      {
        playlist.advance(Playlist.AdvanceReason.MANUAL);
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
      else
      {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    }
    else if (id == R.id.indicator_shuffle)
    {
      // Toggles between SEQUENTIAL and SHUFFLE. setShuffleMode stores the choice and shows the
      // toast.
      if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
      } else {
        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
      }
    }
    else if (id == R.id.indicator_repeat)
    {
      // Cycles the stored repeat mode OFF, then ONE_TRACK, then ALL_TRACKS, then OFF again, with
      // OFF used when nothing is stored. For example, a stored ONE_TRACK becomes ALL_TRACKS with
      // the "repeating all songs" toast.
      switch (Playlist.RepeatMode.valueOf(getAudioPreferences().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())))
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
      default: 
        break;
      }
    }
  }
  
  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    
    localBroadcastManager = LocalBroadcastManager.getInstance(this);
    
    setToolbarTitle(R.string.Radio6123_activity_title);
    
    // The controls layout lives in a ViewStub. It is inflated once here, before the buttons below
    // are looked up by id.
    ViewStub controlsStub = (ViewStub)findViewById(R.id.music_controls);
    if (controlsStub != null)
    {
      // With setInflatedId(View.NO_ID), the inflated layout keeps its own id. A failed inflate
      // hides the stub (GONE).
      controlsStub.setLayoutResource(R.layout.radio_controls);
      controlsStub.setInflatedId(View.NO_ID);
      View v = controlsStub.inflate();
      if (v == null) {
        controlsStub.setVisibility(View.GONE);
      }
    }
    // Buttons are looked up only if still null and get listeners only if found, so a layout
    // without one of them still works.
    if (playButton == null) {
      playButton = ((ImageButton)findViewById(R.id.play));
    }
    if (playButton != null) {
      playButton.setOnClickListener(this);
    }
    if (pauseButton == null) {
      pauseButton = ((ImageButton)findViewById(R.id.pause));
    }
    if (pauseButton != null) {
      pauseButton.setOnClickListener(this);
    }
    if (stopButton == null) {
      stopButton = ((ImageButton)findViewById(R.id.stop));
    }
    if (stopButton != null) {
      stopButton.setOnClickListener(this);
    }
    // setHasFixedSize tells RecyclerView that content changes do not alter its own size, so
    // adapter updates skip a full relayout.
    recyclerView = ((RecyclerView)findViewById(R.id.recycler));
    recyclerView.setHasFixedSize(true);
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);
    if (themeIndex == -1) {
      themeIndex = AppColors.getDefaultColor(this);
    }
    // savedShowingTrackInfo becomes true when a track info fetch was in flight at save time. The
    // restored trackInfo strings refill dialog 2 after recreation.
    boolean savedShowingTrackInfo = false;
    if (savedInstanceState != null)
    {
      showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      lastBadHtml = savedInstanceState.getString("LastBad7Html");
      trackInfoItem = ((AudioItem)savedInstanceState.getParcelable("GettingTrackInfo"));
      savedShowingTrackInfo = trackInfoItem != null;
      trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
      trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
      trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
      trackInfoYear = savedInstanceState.getString("TrackInfoYear");
      trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
      trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
      // A saved status title is shown at once, before any service connection supplies a new one.
      statusText = savedInstanceState.getString("StatusText");
      if (statusText != null) {
        setTrackTitle(statusText);
      }
      startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
      playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }
    Intent intent = getIntent();
    if (intent != null)
    {
      // Reads the requested autoplay track. -1 when the extra is absent.
      autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
    }
    autoPlayPending = false;
    // The manager is asked only when it is not already busy loading or expanding, which avoids a
    // duplicate request after a configuration change.
    if (!Radio6123_PlaylistManager.isLoadingOrExpanding(this))
    {
      playlistExpandable = Playlist.isExpandable(this, R.array.Radio6123_track_types, R.array.Radio6123_track_files);
      if (playlistExpandable)
      {
        needRefreshAction = true;
        
        // The maximum age is 0 while track info is shown or being fetched, and otherwise 86400000
        // ms, which is 24 × 60 × 60 × 1000, one day.
        long maxAgeMillis = (showingTrackInfo) || (savedShowingTrackInfo) ? 0L : 86400000L;
        loadPlaylist(maxAgeMillis);
      }
      else
      {
        // A list that is not expandable is built directly from the resource arrays. Its path and
        // id must match refreshPlaylist so isSameAs treats both as one list.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio6123/radio_playlist_172387_130378_6123";
        Playlist.PlaylistExpander withFiles = expander.fromResources(this, R.array.Radio6123_track_files, 
          R.array.Radio6123_track_titles, R.array.Radio6123_track_descriptions, R.array.Radio6123_track_types);
        withFiles.source = Playlist.PlaylistSource.AUTOMATIC;
        withFiles.shuffleMode = getShuffleMode();
        withFiles.repeatMode = Playlist.RepeatMode.OFF;
        withFiles.id = getClass().getName();
        // The directly built list is shown at once. updateTrackList also handles any autoplay
        // request.
        playlist = withFiles.build();
        
        updateTrackList();
      }
    }
    else
    {
      // The manager is busy, so the playlist stays null until its broadcast arrives. Expandability
      // is recomputed only on a fresh start, because a restore already brought it back.
      if (savedInstanceState == null) {
        needRefreshAction = (playlistExpandable = Playlist.isExpandable(this, R.array.Radio6123_track_types, R.array.Radio6123_track_files));
      }
      // A running expansion shows the spinner now. If the menu is not built yet,
      // startRefreshAnimation records the request.
      if (Radio6123_PlaylistManager.isExpanding(this)) {
        startRefreshAnimation();
      }
    }
    // The volume keys adjust media volume on this screen.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);
    
    LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
    AdLoader.load(this, adLayout);
    
    // "window" is Context.WINDOW_SERVICE. The rotation is read from the default display.
    WindowManager wm = (WindowManager)getSystemService("window");
    Display display = wm.getDefaultDisplay();
    if (display != null) {
      initialRotationIndex = display.getRotation();
    }
    // -1 asks applyToolbarColor to take the text colour from the toolbar theme.
    applyToolbarColor(-1);
  }
  
  @Override
  protected Dialog onCreateDialog(int id)
  {
    Dialog dialog;
    switch (id)
    {
    // Dialog 2 shows track info. Its view is kept in trackInfoView so onPrepareDialog can fill it
    // and onSaveInstanceState can read its scroll position.
    case 2: 
      LayoutInflater vi = LayoutInflater.from(this);
      trackInfoView = vi.inflate(R.layout.audio_track_info, null);
      
      dialog = new android.support.v7.app.AlertDialog.Builder(this)
        .setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
      {
        @Override
        public final void onClick(DialogInterface dialog, int whichButton)
        {
          showingTrackInfo = false;
        }
      }).setOnCancelListener(new DialogInterface.OnCancelListener()
      {
        @Override
        public final void onCancel(DialogInterface dialog)
        {
          showingTrackInfo = false;
        }
      }).create();
      break;
    // Dialog 3 is the indeterminate wait shown while metadata is fetched. onPrepareDialog starts
    // the fetch.
    case 3: 
      ProgressDialog progressDialog = new ProgressDialog(this);
      progressDialog.setMessage(getString(R.string.getting_track_info));
      progressDialog.setIndeterminate(true);
      progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
      {
        @Override
        public final void onCancel(DialogInterface dialog)
        {
          // Cancelling aborts the fetch, clears the pending item and removes dialog 3. The next
          // showDialog(3) then recreates it and runs onPrepareDialog again.
          if (trackInfoTask != null)
          {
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
    }
    return dialog;
  }
  
  @Override
  public boolean onCreateOptionsMenu(Menu menu)
  {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.radio_list_options_menu, menu);
    MenuItem shareItem;
    // With shareInMenu the share item is forced into the toolbar with its icon. Otherwise it is
    // removed.
    if (shareInMenu)
    {
      shareItem = menu.findItem(R.id.share);
      if (shareItem != null)
      {
        shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        if (shareItem != null)
        {
          shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          shareItem.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    }
    else
    {
      menu.removeItem(R.id.share);
    }
    // The refresh item exists only for expandable lists. A spinner requested before the menu
    // existed is applied now.
    if (needRefreshAction)
    {
      refreshItem = menu.findItem(R.id.refresh);
      if (startProgressWhenReady) {
        startRefreshAnimation();
      }
    }
    else
    {
      refreshItem = null;
      menu.removeItem(R.id.refresh);
    }
    // The three-argument overload of the superclass finishes the menu.
    return super.onCreateOptionsMenu(inflater, menu, true);
  }
  
  @Override
  public void onDelayedAdLoad()
  {
    // After the superclass's delayed ad step, the ad is loaded again into the content ad slot.
    super.onDelayedAdLoad();
    LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
    AdLoader.load(this, adLayout);
  }
  
  @Override
  protected void onDestroy()
  {
    // Pending metadata work is cancelled and the service reference dropped. The service binding
    // itself is released in onStop.
    if (trackInfoTask != null)
    {
      trackInfoTask.cancel(true);
      trackInfoTask = null;
    }
    trackInfoItem = null;
    
    audioService = null;
    super.onDestroy();
  }
  
  @Override
  public final void onItemClick(int position)
  {
    // Negative positions come from rows without a valid index and are ignored.
    if (position < 0) {
      return;
    }
    playTrack(position);
    
    getActivityTitleForAnalytics();
  }
  
  @Override
  public final void onCreateItemContextMenu(ContextMenu menu, int index)
  {
    // The group id encodes the action (6 info, 1 ringtone, 2 notification, 3 alarm, 4 share) and
    // the item id carries the track index. onContextItemSelected decodes both.
    if ((playlist != null) && (playlist.isValidIndex(index)))
    {
      AudioItem item = playlist.getItem(index);
      if (item != null)
      {
        menu.setHeaderTitle(item.title);
        
        menu.add(6, index, 0, R.string.audio_context_menu_track_info);
      }
      else
      {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }
      // The ringtone entry also requires telephony. Notification and alarm do not.
      if ((ringtoneAllowed) && (hasPhoneService())) {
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
  }
  
  @Override
  public boolean onContextItemSelected(MenuItem item)
  {
    int itemId = item.getItemId();
    // An item id of -1 carries no track index, so the superclass handles it.
    if (itemId == -1) {
      return super.onContextItemSelected(item);
    }
    int groupId = item.getGroupId();
    // Info only records the item and opens dialog 3. onPrepareDialog picks the fetch method from
    // the item's type.
    if (groupId == 6)
    {
      if (playlist != null)
      {
        AudioItem ai = playlist.getItem(itemId);
        if (ai != null)
        {
          trackInfoItem = ai;
          showDialog(3);
        }
      }
      return true;
    }
    Intent intent = null;
    switch (groupId)
    {
    // For each sound target, the WRITE_SETTINGS check comes first. Without it,
    // requestWriteSettingsPermission stores the target and track and later resumes through
    // onActivityResult.
    case 1: 
      if (ringtoneAllowed)
      {
        if (canWriteSettings()) {
          setTrackAsSound(1, itemId);
        } else {
          requestWriteSettingsPermission(1, itemId);
        }
        return true;
      }
      break;
    case 2: 
      if (notificationAllowed)
      {
        if (canWriteSettings()) {
          setTrackAsSound(2, itemId);
        } else {
          requestWriteSettingsPermission(2, itemId);
        }
        return true;
      }
      break;
    case 3: 
      if (alarmAllowed)
      {
        if (canWriteSettings()) {
          setTrackAsSound(3, itemId);
        } else {
          requestWriteSettingsPermission(3, itemId);
        }
        return true;
      }
      break;
    // Builds a plain-text SEND intent from formatNowPlaying. An empty result falls back to
    // "listening to" with the app name.
    case 4: 
      if (shareAllowed)
      {
        if (playlist != null)
        {
          AudioItem audioItem = playlist.getItem(itemId);
          if (audioItem != null)
          {
            String text = formatNowPlaying(audioItem);
            if (text.length() == 0) {
              text = getString(R.string.listening_to, AppColors.getAppName(this, themeIndex));
            }
            intent = new Intent("android.intent.action.SEND");
            intent.setType("text/plain");
            intent.putExtra("android.intent.extra.TEXT", text);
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
    // Download-then-play. A play intent for this track and list is wrapped in a PendingIntent and
    // given to the cache service, so playback can start after the download. The playlist-load
    // PendingIntent lets the service reload this list's JSON.
    case 11: 
      if (playlist != null)
      {
        AudioItem ai = playlist.getItem(itemId);
        if ((ai != null) && (ai.isDownloadable()) && (!ai.type.isLiveStream()))
        {
          // Two RequestCodes.next() values are used for the two PendingIntents. PendingIntents
          // that differ only in extras would otherwise match by request code and component, and be
          // reused.
          int requestCode = RequestCodes.next();
          Playlist currentPlaylist = playlist;
          String title = ai.title;
          Intent playIntent = new Intent("com.mivorio.dev130378.app172387.audio.action.PLAY", 
            null, this, AudioService.class);
          playIntent.putExtra("com.mivorio.dev130378.app172387.extra.TRACK_INDEX", itemId);
          playIntent.putExtra("com.mivorio.dev130378.app172387.extra.PLAYER_TYPE", 3);
          if (currentPlaylist != null) {
            playIntent.putExtra("com.mivorio.dev130378.app172387.extra.PLAYLIST_ID", currentPlaylist.id);
          }
          playIntent.putExtra("com.mivorio.dev130378.app172387.extra.PLAYLIST_MANAGER_PREFIX", 
            Radio6123_PlaylistManager.getPrefix());
          if ((title != null) && (!title.isEmpty())) {
            playIntent.putExtra("com.mivorio.dev130378.app172387.extra.TITLE", title);
          }
          Intent loadIntent = Radio6123_PlaylistManager.createLoadIntent(this, "Radio6123_playlist.json");
          playIntent.putExtra("com.mivorio.dev130378.app172387.extra.PLAYLIST_LOAD_INTENT", 
            PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
          PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
          if (autoplayIntent == null)
          {
            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
            return true;
          }
          // A bound cache service is called directly. Otherwise a DOWNLOAD intent with AUTOPLAY
          // true starts the service with the same PendingIntent.
          if (audioCacheService != null)
          {
            audioCacheService.download(ai.uri, false, true, autoplayIntent);
          }
          else
          {
            intent = new Intent("com.mivorio.dev130378.app172387.AudioCache.action.DOWNLOAD", 
              null, getApplicationContext(), AudioCacheService.class);
            intent.putExtra("com.mivorio.dev130378.app172387.extra.FROM_URI", ai.uri);
            intent.putExtra("com.mivorio.dev130378.app172387.extra.AUTOPLAY", true);
            intent.putExtra("com.mivorio.dev130378.app172387.extra.AUTOPLAY_INTENT", autoplayIntent);
            startService(intent);
          }
          getActivityTitleForAnalytics();
          return true;
        }
      }
      break;
    // Download only. Live streams and non-downloadable items are skipped. The unbound path sends
    // AUTOPLAY false.
    case 12: 
      if (playlist != null)
      {
        AudioItem ai = playlist.getItem(itemId);
        if ((ai != null) && (ai.isDownloadable()) && (!ai.type.isLiveStream()))
        {
          if (audioCacheService != null)
          {
            audioCacheService.downloadFile(ai.uri);
            return true;
          }
          intent = new Intent("com.mivorio.dev130378.app172387.AudioCache.action.DOWNLOAD", 
            null, getApplicationContext(), AudioCacheService.class);
          intent.putExtra("com.mivorio.dev130378.app172387.extra.FROM_URI", ai.uri);
          intent.putExtra("com.mivorio.dev130378.app172387.extra.AUTOPLAY", false);
          startService(intent);
          return true;
        }
      }
      break;
    // Cancelling needs a bound cache service. There is no intent fallback here.
    case 13: 
      if ((playlist != null) && (audioCacheService != null))
      {
        AudioItem ai = playlist.getItem(itemId);
        if (ai != null)
        {
          audioCacheService.cancelDownload(ai.uri);
          return true;
        }
      }
      break;
    case 14: 
    case 15: 
      playTrack(itemId);
      getActivityTitleForAnalytics();
      return true;
    // Pause and stop act only when the item is the service's current track of this same list.
    // playerType and autoplay are reset before the action intent.
    case 16: 
      if ((audioService != null) && (playlist != null) && 
        (playlist.isSameAs(audioService.getPlaylist())) && (playlist.isCurrentIndex(itemId)))
      {
        audioService.playerType = 3;
        audioService.setAutoPlay(false);
        
        intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
        startService(intent);
        return true;
      }
      break;
    case 17: 
      if ((audioService != null) && (playlist != null) && 
        (playlist.isSameAs(audioService.getPlaylist())) && (playlist.isCurrentIndex(itemId)))
      {
        audioService.playerType = 3;
        audioService.setAutoPlay(false);
        
        intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
        startService(intent);
        return true;
      }
      break;
    // Resets the saved play position to 0. For the service's current track, playback is also
    // stopped first. For any other track, only the cache progress changes, and only with a bound
    // cache service.
    case 18: 
      if ((audioService != null) && (playlist != null))
      {
        boolean changed = false;
        if ((playlist.isSameAs(audioService.getPlaylist())) && (playlist.isCurrentIndex(itemId)))
        {
          audioService.playerType = 3;
          audioService.setAutoPlay(false);
          audioService.stopPlayback();
          if (audioCacheService != null) {
            audioCacheService.updateProgress(playlist.getUri(itemId), 0);
          }
          changed = true;
        }
        else if (audioCacheService != null)
        {
          audioCacheService.updateProgress(playlist.getUri(itemId), 0);
          changed = true;
        }
        if (changed)
        {
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null)
          {
            adapter.notifyDataSetChanged();
            return true;
          }
        }
      }
      break;
    // Deletes the cached file, either directly or through a DELETE intent when the cache service
    // is not bound.
    case 19: 
      if (playlist != null)
      {
        AudioItem ai = playlist.getItem(itemId);
        if (ai != null)
        {
          if (audioCacheService != null)
          {
            audioCacheService.deleteCachedFile(ai.uri);
            return true;
          }
          intent = new Intent("com.mivorio.dev130378.app172387.AudioCache.action.DELETE", 
            null, getApplicationContext(), AudioCacheService.class);
          intent.putExtra("com.mivorio.dev130378.app172387.extra.FROM_URI", ai.uri);
          startService(intent);
          return true;
        }
      }
      break;
    default: 
      return super.onContextItemSelected(item);
    }
    // Every case that breaks out reaches this line, so a selected item of those groups is reported
    // as handled even when its conditions failed.
    return true;
  }
  
  @Override
  public boolean onOptionsItemSelected(MenuItem item)
  {
    boolean handled;
    switch (item.getItemId())
    {
    // This screen only shows a "no current track" toast for this item.
    case R.id.goto_current_track: 
      Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
      handled = true;
      break;
    case R.id.refresh: 
      // The scroll position and current track are saved before expansion replaces the list.
      savePlaybackState();
      refreshPlaylist();
      
      getActivityTitleForAnalytics();
      handled = true;
      break;
    // The repeat items need a playlist. Without one they pass through to the superclass.
    case R.id.repeat_mode_all: 
      if (playlist != null)
      {
        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
        handled = true;
      }
      else
      {
        handled = false;
      }
      break;
    case R.id.repeat_mode_off: 
      if (playlist != null)
      {
        setRepeatMode(Playlist.RepeatMode.OFF, null);
        handled = true;
      }
      else
      {
        handled = false;
      }
      break;
    case R.id.repeat_mode_single: 
      if (playlist != null)
      {
        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
        handled = true;
      }
      else
      {
        handled = false;
      }
      break;
    case R.id.share: 
    {
      String body = "";
      // Share text comes from the active service's now-playing text, unless that equals the
      // no-track string. For example, "Song A" on a remote item gives listening_to("Song A")
      // followed by a space and the item's uri.
      if ((audioService != null) && (audioService.isActive()))
      {
        String status = audioService.getNowPlayingText();
        if ((status != null) && (status.length() > 0) && (!status.equals(getString(R.string.no_track)))) {
          body = getString(R.string.listening_to, status);
        }
        AudioItem ai = audioService.getCurrentItem();
        if ((ai != null) && (ai.isRemote()))
        {
          if (body.length() > 0) {
            body = body + " ";
          }
          body = body + ai.uri;
        }
      }
      else if ((playlist != null) && (playlist.getCurrentIndex() != -1))
      {
        body = formatNowPlaying(playlist.getCurrentItem());
      }
      String text = body.length() == 0 
        ? getString(R.string.listening_to, AppColors.getAppName(this, themeIndex)) : body;
      Intent intent = new Intent("android.intent.action.SEND");
      intent.setType("text/plain");
      intent.putExtra("android.intent.extra.TEXT", text);
      startActivity(intent);
      handled = true;
      break;
    }
    // The shuffle items leave handled false, so the superclass also sees them after the mode
    // changes.
    case R.id.shuffle_mode_off: 
      setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
      handled = false;
      break;
    case R.id.shuffle_mode_on: 
      setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
      handled = false;
      break;
    case R.id.stop: 
      if (audioService != null)
      {
        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
        startService(intent);
      }
      handled = true;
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
  
  @Override
  public boolean onPrepareOptionsMenu(Menu menu)
  {
    return super.onPrepareOptionsMenu(menu);
  }
  
  @Override
  protected void onPause()
  {
    super.onPause();
    
    // Saving on every pause keeps the scroll position and current track stored for the next
    // onCreate and updateTrackList.
    savePlaybackState();
    
    // Cleared here and set again in onRetainCustomNonConfigurationInstance, so it is true only
    // during a configuration-change teardown.
    retainedInstance = false;
  }
  
  @Override
  protected void onPrepareDialog(int id, Dialog dialog)
  {
    super.onPrepareDialog(id, dialog);
    if (id == 2)
    {
      // Dialog 2 is filled from the trackInfo strings set by fillStreamInfo or by the metadata
      // callbacks. It is only refilled while showingTrackInfo is true.
      if ((showingTrackInfo) && (trackInfoView != null))
      {
        TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
        if (titleText != null)
        {
          String title;
          // A missing or empty title shows the no-title string, so the title line is never blank.
          if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
            title = trackInfoTitle;
          } else {
            title = getString(R.string.track_has_no_title);
          }
          titleText.setText(title);
        }
        View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
        View artistLine = trackInfoView.findViewById(R.id.artist_line);
        TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
        // Each section follows the same rule. A non-empty value shows its heading, rule line and
        // text. Null or empty hides all three (GONE) so no blank section remains.
        if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0))
        {
          if (artistHeading != null) {
            artistHeading.setVisibility(View.VISIBLE);
          }
          if (artistLine != null) {
            artistLine.setVisibility(View.VISIBLE);
          }
          if (artistText != null)
          {
            artistText.setText(trackInfoArtist);
            artistText.setVisibility(View.VISIBLE);
          }
        }
        else
        {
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
        View albumHeading = trackInfoView.findViewById(R.id.album_heading);
        View albumLine = trackInfoView.findViewById(R.id.album_line);
        TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
        if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0))
        {
          if (albumHeading != null) {
            albumHeading.setVisibility(View.VISIBLE);
          }
          if (albumLine != null) {
            albumLine.setVisibility(View.VISIBLE);
          }
          if (albumText != null)
          {
            albumText.setText(trackInfoAlbum);
            albumText.setVisibility(View.VISIBLE);
          }
        }
        else
        {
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
        View yearHeading = trackInfoView.findViewById(R.id.year_heading);
        View yearLine = trackInfoView.findViewById(R.id.year_line);
        TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
        if ((trackInfoYear != null) && (trackInfoYear.length() > 0))
        {
          if (yearHeading != null) {
            yearHeading.setVisibility(View.VISIBLE);
          }
          if (yearLine != null) {
            yearLine.setVisibility(View.VISIBLE);
          }
          if (yearText != null)
          {
            yearText.setText(trackInfoYear);
            yearText.setVisibility(View.VISIBLE);
          }
        }
        else
        {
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
        View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
        View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
        TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
        if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0))
        {
          if (shoutcastHeading != null) {
            shoutcastHeading.setVisibility(View.VISIBLE);
          }
          if (shoutcastLine != null) {
            shoutcastLine.setVisibility(View.VISIBLE);
          }
          if (shoutcastText != null)
          {
            shoutcastText.setText(trackInfoShoutcast);
            shoutcastText.setVisibility(View.VISIBLE);
          }
        }
        else
        {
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
        View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
        View descriptionLine = trackInfoView.findViewById(R.id.description_line);
        TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
        if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0))
        {
          if (descriptionHeading != null) {
            descriptionHeading.setVisibility(View.VISIBLE);
          }
          if (descriptionLine != null) {
            descriptionLine.setVisibility(View.VISIBLE);
          }
          if (descriptionText != null)
          {
            descriptionText.setText(trackInfoDescription);
            descriptionText.setVisibility(View.VISIBLE);
            
            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
              // The scroll is posted so it runs after the dialog lays out its new text. Scrolling
              // before layout has no content height to move within.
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
    }
    else if (id == 3)
    {
      // Dialog 3 starts the fetch matching the item. A live stream gets stream info, an asset gets
      // local metadata, and anything else gets remote metadata. Every branch either records
      // trackInfoTask or posts a runnable that reports the outcome.
      final AudioItem item = trackInfoItem;
      if (item != null)
      {
        if (item.type.isLiveStream())
        {
          // A live stream whose uri equals lastBadHtml skips the network request and shows empty
          // stream info at once.
          if (isNewBadHtml(item.uri))
          {
            trackInfoItem = item;
            StreamInfoTask task = new StreamInfoTask(new Radio6123_ShoutcastListener(this, item));
            trackInfoTask = task;
            task.execute(item.uri);
            return;
          }
          showTrackInfo(item, ShoutcastInfo.empty());
          return;
        }
        trackInfoItem = item;
        TrackInfoCallback listener = new Radio6123_TrackInfoCallback(this, item);
        if (item.isAsset())
        {
          AudioMetadataTask task = new AudioMetadataTask(listener);
          trackInfoTask = task;
          try
          {
            String uri = item.uri;
            String folder = playlist != null ? playlist.folder : null;
            // Asset paths get the playlist folder as a prefix when it is non-empty. For example,
            // folder "music" with uri "a.mp3" opens "music/a.mp3". With no folder, the uri is used
            // as is.
            String path = (folder != null) && (!"".equals(folder)) ? folder + "/" + uri : uri;
            task.execute(getAssets().openFd(path));
            return;
          }
          catch (IOException e)
          {
            // If the asset cannot be opened, the pending state is cleared and the outcome is
            // posted to the UI handler, so dialog 3 is still taken down.
            e.printStackTrace();
            
            trackInfoTask = null;
            trackInfoItem = null;
            if (uiHandler != null) {
              uiHandler.post(new Radio6123_TrackInfoRunnable(this, item));
            }
            return;
          }
        }
        RemoteTrackInfoTask task = new RemoteTrackInfoTask(listener);
        trackInfoTask = task;
        task.execute(item.uri);
        return;
      }
      // Without an item there is nothing to fetch, and an error runnable is posted instead.
      if (uiHandler != null) {
        uiHandler.post(new Radio6123_TrackInfoErrorRunnable(this));
      }
    }
  }
  
  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
  {
    // Request codes 1 to 3 equal the sound targets passed by setTrackAsSound. A grant starts the
    // service for the pending track. The pending pair is cleared after any result.
    switch (requestCode)
    {
    case 1: 
      if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
        startSetRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
      }
      break;
    case 2: 
      if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
        startSetRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
      }
      break;
    case 3: 
      if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
        startSetRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
      }
      break;
    default: 
      super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
    permissionRequestCode = -1;
    pendingTrackIndex = -1;
  }
  
  @Override
  protected void onRestart()
  {
    super.onRestart();
    
    // Only expandable lists refresh on restart. An EXPANDED status re-expands, SAVED reloads with
    // a one-day max age, and any other status does nothing.
    if (playlistExpandable)
    {
      AdLoader.reset();
      
      PlaylistStatus status = Radio6123_PlaylistManager.readStatus(this);
      if (status == PlaylistStatus.EXPANDED) {
        refreshPlaylist();
      } else if (status == PlaylistStatus.SAVED) {
        loadPlaylist(86400000L);
      }
    }
  }
  
  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState)
  {
    super.onRestoreInstanceState(savedInstanceState);
  }
  
  @Override
  protected void onResume()
  {
    super.onResume();
  }
  
  @Override
  public Object onRetainCustomNonConfigurationInstance()
  {
    // Marks that the activity is being kept across a configuration change. onPause clears the
    // flag.
    retainedInstance = true;
    return super.onRetainCustomNonConfigurationInstance();
  }
  
  @Override
  public void onSaveInstanceState(Bundle outState)
  {
    super.onSaveInstanceState(outState);
    // These keys match those read in onCreate. The scroll offset is read from the live view only
    // while the info dialog is showing. Otherwise the earlier value is not written.
    if (trackInfoItem != null) {
      outState.putParcelable("GettingTrackInfo", trackInfoItem);
    }
    outState.putString("LastBad7Html", lastBadHtml);
    
    outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
    if ((showingTrackInfo) && (trackInfoView != null))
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
    
    outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
    outState.putBoolean("NeedRefreshAction", needRefreshAction);
    
    outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
    
    outState.putString("StatusText", statusText);
  }
  
  @Override
  protected void onStart()
  {
    super.onStart();
    
    // The player type preference is read again on each start.
    streamType = PodcastPreferences.getPlayerType(this);
    // serviceBindRequested stops a second bind while the first connection is still pending.
    if ((!serviceBound) && (!serviceBindRequested))
    {
      serviceBindRequested = true;
      // The START action with the player type extra is the bind intent. BIND_AUTO_CREATE creates
      // the service if it is not running.
      Intent intent = new Intent("com.mivorio.dev130378.app172387.audio.action.START", null, this, AudioService.class);
      
      intent.putExtra("com.mivorio.dev130378.app172387.extra.PLAYER_TYPE", 3);
      
      bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
    }
    if (!cacheBound)
    {
      // bindService returns whether the bind was started, so cacheBound is true before the
      // connection arrives.
      cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
    }
    IntentFilter filter;
    // Each receiver is created and registered only when null. onStop unregisters and nulls it, so
    // each start and stop cycle keeps one registration.
    if (audioServiceReceiver == null)
    {
      filter = new IntentFilter("com.mivorio.dev130378.app172387.broadcast.STATE_CHANGED");
      filter.addAction("com.mivorio.dev130378.app172387.broadcast.NOW_PLAYING_TEXT_CHANGED");
      filter.addAction("com.mivorio.dev130378.app172387.broadcast.POSITION_CHANGED");
      filter.addAction("com.mivorio.dev130378.app172387.broadcast.TRACK_CHANGED");
      filter.addAction("com.mivorio.dev130378.app172387.broadcast.ERROR");
      filter.addCategory("android.intent.category.DEFAULT");
      audioServiceReceiver = new AudioServiceReceiver();
      if (audioServiceReceiver != null) {
        localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
      }
    }
    if (ringtoneReceiver == null)
    {
      filter = new IntentFilter("com.mivorio.dev130378.app172387.SetRingtoneService.RINGTONE_SET");
      filter.addAction("com.mivorio.dev130378.app172387.SetRingtoneService.ERROR");
      filter.addCategory("android.intent.category.DEFAULT");
      ringtoneReceiver = new SetRingtoneReceiver();
      if (ringtoneReceiver != null) {
        localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
      }
    }
    if (playlistReceiver == null)
    {
      filter = new IntentFilter("com.mivorio.dev130378.app172387.Radio6123.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction("com.mivorio.dev130378.app172387.Radio6123.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("com.mivorio.dev130378.app172387.Radio6123.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("com.mivorio.dev130378.app172387.Radio6123.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("com.mivorio.dev130378.app172387.Radio6123.PlaylistManager.broadcast.ERROR");
      filter.addCategory("android.intent.category.DEFAULT");
      playlistReceiver = new PlaylistManagerReceiver();
      if (playlistReceiver != null) {
        localBroadcastManager.registerReceiver(playlistReceiver, filter);
      }
    }
    // Refreshes the controls from an already connected service. A fresh bind refreshes again in
    // onServiceConnected.
    updatePlaybackUi();
  }
  
  private void loadPlaylist(long maxAgeMillis)
  {
    // Asks the manager to load the saved JSON file. maxAgeMillis is passed as the
    // MAX_AGE_MILLISECS extra, and the outcome comes back as a PLAYLIST_LOADED or
    // PLAYLIST_NOT_LOADED broadcast.
    Intent intent = new Intent("com.mivorio.dev130378.app172387.Radio6123.PlaylistManager.action.LOAD", null, this, Radio6123_PlaylistManager.class);
    intent.putExtra("com.mivorio.dev130378.app172387.PlaylistManager.extra.FILENAME", "Radio6123_playlist.json");
    intent.putExtra("com.mivorio.dev130378.app172387.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
    startService(intent);
  }
  
  @Override
  protected void onStop()
  {
    super.onStop();
    // Saving is skipped while the manager is already saving or expanding, so two writes of the
    // list do not overlap.
    if ((playlistExpandable) && (!Radio6123_PlaylistManager.isSavingOrExpanding(this))) {
      savePlaylist();
    }
    if (cacheTask != null)
    {
      cacheTask.cancel(true);
      cacheTask = null;
    }
    // The player connection is released whether connected or only requested. Both flags are reset
    // so the next onStart binds again.
    if (serviceBound || serviceBindRequested)
    {
      unbindService(playerConnection);
      serviceBound = false;
      serviceBindRequested = false;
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
    if (ringtoneReceiver != null)
    {
      localBroadcastManager.unregisterReceiver(ringtoneReceiver);
      ringtoneReceiver = null;
    }
    if (playlistReceiver != null)
    {
      localBroadcastManager.unregisterReceiver(playlistReceiver);
      playlistReceiver = null;
    }
    // Blinking and progress updates stop, and the time text is made visible again so it is not
    // left hidden while stopped.
    if (blinker != null) {
      blinker.stop();
    }
    if (currentTimeView != null)
    {
      currentTimeView.removeCallbacks(progressUpdater);
      currentTimeView.setVisibility(View.VISIBLE);
    }
    // The cached title and seek bar views are dropped so later calls look them up again.
    trackTitleView = null;
    seekBar = null;
    stopRefreshAnimation();
  }
  
  @Override
  protected void onToolbarSwatchReady(int background, int textColor)
  {
    // A background of -1 means no swatch, and the current controls colour is kept.
    if (background != -1)
    {
      toolbarColor = background;
      LinearLayout linearLayout = (LinearLayout)findViewById(R.id.music_controls);
      if (linearLayout != null) {
        linearLayout.setBackgroundColor(toolbarColor);
      }
    }
    applyToolbarColor(textColor);
  }
  
  @Override
  protected void onUserLeaveHint() {}
  
  @Override
  protected void setContentView()
  {
    setContentView(R.layout.audio_main);
  }
  
  private void applyToolbarColor(int easyTextColor)
  {
    // -1 asks for the colour of the toolbar theme. A theme resolving to 0 leaves the current
    // textColor. dimmedTextColor is derived from textColor by the same theme, and only textColor
    // is applied to the controls below.
    if (easyTextColor == -1)
    {
      int textThemeStyle = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
      if (textThemeStyle != 0) {
        textColor = ThemeUtils.getTextColor(ThemeUtils.getThemeStyle(this, textThemeStyle));
      }
    }
    else
    {
      textColor = easyTextColor;
    }
    dimmedTextColor = textColor;
    int textThemeStyle = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
    if (textThemeStyle != 0) {
      dimmedTextColor = ThemeUtils.getTintColor(ThemeUtils.getThemeStyle(this, textThemeStyle), textColor);
    }
    ImageView playImage = (ImageView)findViewById(R.id.play);
    if (playImage != null) {
      playImage.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView pauseImage = (ImageView)findViewById(R.id.pause);
    if (pauseImage != null) {
      pauseImage.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
    }
    TextView titleText = (TextView)findViewById(R.id.track_title);
    if (titleText != null) {
      titleText.setTextColor(textColor);
    }
    TextView currentTimeText = (TextView)findViewById(R.id.time_current);
    if (currentTimeText != null) {
      currentTimeText.setTextColor(textColor);
    }
    ImageView stopImage = (ImageView)findViewById(R.id.stop);
    if (stopImage != null) {
      stopImage.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
    }
  }
  
  private void startRefreshAnimation()
  {
    // Without a menu item the request is recorded, and onCreateOptionsMenu calls this again once
    // refreshItem exists.
    if (refreshItem != null)
    {
      android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
      startProgressWhenReady = false;
    }
    else
    {
      startProgressWhenReady = true;
    }
  }
  
  private void stopRefreshAnimation()
  {
    if (refreshItem != null) {
      android.support.v4.view.MenuItemCompat.setActionView(refreshItem, null);
    }
    startProgressWhenReady = false;
  }
  
  private void startBlinking()
  {
    if (blinker != null) {
      blinker.start();
    }
  }
  
  private void stopBlinking()
  {
    if ((blinker != null) && (currentTimeView != null))
    {
      blinker.stop();
      currentTimeView.setVisibility(View.VISIBLE);
    }
  }
  
  /**
   * The seek bar is looked up lazily, since onStop nulls it.
   */
  private void resetProgress()
  {
    if (seekBar == null) {
      seekBar = ((SeekBar)findViewById(R.id.seekbar));
    }
    if (seekBar != null) {
      seekBar.setProgress(0);
    }
    setCurrentTimeText("0:00");
  }
  
  private void savePlaylist()
  {
    // The list is handed to the manager through its static setter before the SAVE intent starts,
    // so the service saves the current instance.
    Intent intent = new Intent("com.mivorio.dev130378.app172387.Radio6123.PlaylistManager.action.SAVE", null, this, Radio6123_PlaylistManager.class);
    intent.putExtra("com.mivorio.dev130378.app172387.PlaylistManager.extra.FILENAME", "Radio6123_playlist.json");
    Radio6123_PlaylistManager.setCurrentPlaylist(playlist);
    startService(intent);
  }
  
  private void refreshPlaylist()
  {
    // The seed list carries the same path, source, modes and id as onCreate's direct build.
    // isSameAs then matches it with lists built either way.
    Intent intent = new Intent("com.mivorio.dev130378.app172387.Radio6123.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio6123_PlaylistManager.class);
    
    Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
    expander.path = "Radio6123/radio_playlist_172387_130378_6123";
    expander.source = Playlist.PlaylistSource.AUTOMATIC;
    expander.shuffleMode = getShuffleMode();
    expander.repeatMode = Playlist.RepeatMode.OFF;
    expander.id = getClass().getName();
    
    Radio6123_PlaylistManager.setCurrentPlaylist(expander.build());
    
    // The manager expands from the four resource arrays named in the extras. SAVE_AFTER_EXPANDING
    // asks it to write the result to the JSON file as well.
    intent.putExtra("com.mivorio.dev130378.app172387.PlaylistManager.extra.FILES_RES_ID", 
      R.array.Radio6123_track_files);
    intent.putExtra("com.mivorio.dev130378.app172387.PlaylistManager.extra.TITLES_RES_ID", 
      R.array.Radio6123_track_titles);
    intent.putExtra("com.mivorio.dev130378.app172387.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 
      R.array.Radio6123_track_descriptions);
    intent.putExtra("com.mivorio.dev130378.app172387.PlaylistManager.extra.TRACK_TYPES_RES_ID", 
      R.array.Radio6123_track_types);
    intent.putExtra("com.mivorio.dev130378.app172387.PlaylistManager.extra.FILENAME", "Radio6123_playlist.json");
    intent.putExtra("com.mivorio.dev130378.app172387.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    
    startService(intent);
    
    // The spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING broadcast stops it.
    startRefreshAnimation();
  }
  
  @Override
  protected boolean getHandleCustomWindowColor()
  {
    return false;
  }
  
  private SharedPreferences getAudioPreferences()
  {
    // A named preferences file shared under one key, holding REPEAT_MODE and PLAYLIST_MODE. It is
    // separate from getPreferences, which stores this activity's scroll position and track.
    SharedPreferences prefs = getSharedPreferences("com.mivorio.dev130378.app172387.AudioActivity", 
      Context.MODE_PRIVATE);
    return prefs;
  }
  
  @Override
  protected boolean isDetailActivity()
  {
    return false;
  }
  
  @Override
  protected boolean isParentReachable()
  {
    return parentResolver.isReachable(this, "material");
  }
  
  @Override
  protected boolean isToolbarEnabled()
  {
    return true;
  }
  
  private static String getEventName()
  {
    // Returns "radio_event".
    String name = "Radio";
    String eventName = name.toLowerCase() + "_event";
    return eventName;
  }
  
  private String formatNowPlaying(AudioItem item)
  {
    // Builds "title (artist, album, year)", keeping only the non-empty parts. For example, title
    // "T", artist "A", empty album and year "1999" give "T (A, 1999)". A remote item appends a
    // space and its uri. With no title, the uri alone is used. The result is always wrapped in the
    // listening_to string.
    String text = "";
    if (item != null)
    {
      String title = item.title;
      if ((title != null) && (title.length() > 0))
      {
        String artist = item.artist;
        String album = item.album;
        String year = item.year;
        
        boolean hasArtist = (artist != null) && (artist.length() > 0);
        boolean hasAlbum = (album != null) && (album.length() > 0);
        boolean hasYear = (year != null) && (year.length() > 0);
        if ((hasArtist) || (hasAlbum) || (hasYear))
        {
          String titleWithDetails = title + " (";
          if (hasArtist)
          {
            titleWithDetails = titleWithDetails + artist;
            if (hasAlbum) {
              titleWithDetails = titleWithDetails + ", " + album;
            }
            if (hasYear) {
              titleWithDetails = titleWithDetails + ", " + year;
            }
          }
          else if (hasAlbum)
          {
            titleWithDetails = titleWithDetails + album;
            if (hasYear) {
              titleWithDetails = titleWithDetails + ", " + year;
            }
          }
          else if (hasYear)
          {
            titleWithDetails = titleWithDetails + year;
          }
          title = titleWithDetails + ")";
        }
        if (item.isRemote()) {
          text = (title.length() > 0 ? title + " " : title) + item.uri;
        } else {
          text = title;
        }
      }
      else
      {
        String url = item.uri;
        if ((url != null) && (url.length() > 0)) {
          text = item.uri;
        }
      }
    }
    return getString(R.string.listening_to, text);
  }
  
  private void updatePlaybackUi()
  {
    // Acts only when the service holds this list. Otherwise the controls keep their state.
    if ((audioService != null) && (isPlayingThisPlaylist()))
    {
      if (audioService.isActive())
      {
        // The title is fetched from the service only when trackTitleView is null. That is the case
        // after onStop or playTrack cleared it.
        if (trackTitleView == null) {
          setTrackTitle(audioService.getNowPlayingText());
        }
        int time = audioService.getPosition();
        setCurrentTimeText(time != -1 ? TimeFormatter.format(time) : "0:00");
        if ((audioService.isPlaying()) && (currentTimeView != null)) {
          // Removing before posting keeps a single progress chain, even when this runs several
          // times in one second.
          currentTimeView.removeCallbacks(progressUpdater);
          currentTimeView.postDelayed(progressUpdater, 1000L);
        }
      }
      else
      {
        setCurrentTimeText("0:00");
      }
      updatePlayButtons(audioService.isPlaying());
    }
  }
  
  private void updatePlayButtons(boolean playing)
  {
    // Play and pause swap visibility. Pause shows only while the service is playing this same
    // list.
    boolean playingThis = (playing) && (isPlayingThisPlaylist());
    if (playButton == null) {
      playButton = ((ImageButton)findViewById(R.id.play));
    }
    if (playButton != null) {
      if (playingThis) {
        playButton.setVisibility(View.GONE);
      } else {
        playButton.setVisibility(View.VISIBLE);
      }
    }
    if (pauseButton == null) {
      pauseButton = ((ImageButton)findViewById(R.id.pause));
    }
    if (pauseButton != null) {
      if (playingThis) {
        pauseButton.setVisibility(View.VISIBLE);
      } else {
        pauseButton.setVisibility(View.GONE);
      }
    }
  }
  
  private boolean isPlayingThisPlaylist()
  {
    if ((audioService != null) && (playlist != null)) {
      // True whenever the service holds a list isSameAs this one, whatever the playback state.
      return playlist.isSameAs(audioService.getPlaylist());
    }
    return false;
  }
  
  private void savePlaybackState()
  {
    if (layoutManager != null)
    {
      // NO_POSITION means no row is fully visible, so it is stored as 0 to keep the restore in
      // range.
      int firstVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
      if (firstVisibleItem == RecyclerView.NO_POSITION) {
        firstVisibleItem = 0;
      }
      // getPreferences(MODE_PRIVATE) is private to this activity. commit() writes synchronously, so
      // the values exist before the next onCreate reads them.
      SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
      if (prefs != null)
      {
        SharedPreferences.Editor edit = prefs.edit();
        if (edit != null)
        {
          edit.putInt("listIndex", firstVisibleItem);
          if (playlist != null)
          {
            // The current track and playback state are stored with the scroll position.
            // updateTrackList reads back only listIndex.
            edit.putString("playerState", playlist.playbackState.name());
            edit.putInt("currentTrack", 
              playlist.getCurrentIndex());
          }
          edit.commit();
        }
      }
    }
  }
  
  private void updateTrackList()
  {
    if (recyclerView == null) {
      return;
    }
    // The adapter is created once. Later calls only hand it the new list, so scroll and row views
    // are kept.
    if (recyclerView.getAdapter() == null)
    {
      AudioListAdapter audioAdapter = new AudioListAdapter(this, this, this, 
        playlist, R.layout.audio_list_row_radio6123);
      recyclerView.setAdapter(audioAdapter);
    }
    else
    {
      AudioListAdapter audioAdapter = (AudioListAdapter)recyclerView.getAdapter();
      if (audioAdapter != null) {
        audioAdapter.setPlaylist(playlist);
      }
    }
    SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
    if (prefs != null)
    {
      int firstVisibleItem = prefs.getInt("listIndex", 0);
      if (layoutManager != null) {
        // Scrolls back to the row saved by savePlaybackState, or to row 0 if none was saved.
        layoutManager.scrollToPosition(firstVisibleItem);
      }
    }
    // Autoplay needs both the list and the service. Otherwise the request waits for
    // onServiceConnected.
    if ((playlist != null) && (audioService != null))
    {
      if (autoPlayTrack >= 0)
      {
        boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
        // Autoplay fires only when the service is in its stopped state, or is paused on another
        // list. A paused session of this same list is not interrupted. The request is cleared
        // either way.
        if ((audioService.isStopped()) || ((audioService.isPaused()) && (!isSamePlaylist))) {
          playTrack(autoPlayTrack);
        }
        autoPlayTrack = -1;
      }
      else
      {
        if (!autoPlayPending) {
          return;
        }
        boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
        if ((audioService.isStopped()) || ((audioService.isPaused()) && (!isSamePlaylist))) {
          playTrack(0);
        }
      }
      autoPlayPending = false;
    }
  }
  
  private Playlist.ShuffleMode getShuffleMode()
  {
    // The stored mode wins. Without one, the local list's mode is used, then the service's, and
    // SEQUENTIAL last.
    String savedMode = getAudioPreferences().getString("PLAYLIST_MODE", null);
    Playlist.ShuffleMode shuffleMode = savedMode != null ? Playlist.ShuffleMode.valueOf(savedMode) : null;
    if (shuffleMode == null)
    {
      if (playlist != null) {
        return playlist.shuffleMode;
      }
      if (audioService != null) {
        return audioService.getShuffleMode();
      }
      shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
    }
    return shuffleMode;
  }
  
  private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message)
  {
    // The mode is set on both the local and the service list, which may be one object after
    // adoption, and then stored. The toast shows only for a non-empty message.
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
    SharedPreferences prefs = getAudioPreferences();
    if (prefs != null)
    {
      SharedPreferences.Editor edit = prefs.edit();
      if (edit != null)
      {
        edit.putString("PLAYLIST_MODE", shuffleMode.name());
        edit.commit();
      }
    }
    if ((message != null) && (message.length() > 0)) {
      showToast(message);
    }
  }
  
  private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
  {
    // Applied to the service and the local list, then stored under REPEAT_MODE. That stored value
    // is read on the next click and when a playlist loads.
    if (audioService != null) {
      audioService.setRepeatMode(repeatMode);
    }
    if (playlist != null) {
      playlist.repeatMode = repeatMode;
    }
    SharedPreferences prefs = getAudioPreferences();
    if (prefs != null)
    {
      SharedPreferences.Editor edit = prefs.edit();
      if (edit != null)
      {
        edit.putString("REPEAT_MODE", repeatMode.name());
        edit.commit();
      }
    }
    if ((message != null) && (message.length() > 0)) {
      showToast(message);
    }
  }
  
  private void setTrackTitle(String title)
  {
    // The text is stored even if the view is missing, so the saved instance state still carries
    // it.
    statusText = title;
    if (trackTitleView == null) {
      trackTitleView = ((TextView)findViewById(R.id.track_title));
    }
    if (trackTitleView != null) {
      trackTitleView.setText(title);
    }
  }
  
  private void setCurrentTimeText(String text)
  {
    // The view is cached after the first lookup. onStop does not clear it, unlike the title and
    // seek bar.
    if (currentTimeView == null) {
      currentTimeView = ((TextView)findViewById(R.id.time_current));
    }
    if (currentTimeView != null) {
      currentTimeView.setText(text);
    }
  }
  
  private void fillStreamInfo(AudioItem item, ShoutcastInfo info)
  {
    String desc;
    // Compared by identity with ShoutcastInfo.empty(), so only a real result builds the
    // description. Artist, album and year are blanked, so onPrepareDialog hides those sections for
    // streams.
    if ((info != null) && (info != ShoutcastInfo.empty()))
    {
      // The song title is appended after a blank line. The description lists online or offline, the current
      // and unique listeners, peak, max and bitrate, one per line.
      String eol = System.getProperty("line.separator");
      if (info.getSongTitle().length() > 0) {
        trackInfoTitle = (item.title + eol + eol + info.getSongTitle());
      } else {
        trackInfoTitle = item.title;
      }
      desc = 
        getString(info.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + 
        eol + 
        getString(R.string.metadata_current_listeners, 
        info.currentListeners, 
        info.uniqueListeners) + eol + 
        getString(R.string.metadata_peak_listeners, info.peakListeners) + eol + 
        getString(R.string.metadata_max_listeners, info.maxListeners) + eol + 
        getString(R.string.metadata_bitrate, info.bitrate);
    }
    else
    {
      trackInfoTitle = item.title;
      desc = "";
    }
    trackInfoShoutcast = desc;
    trackInfoArtist = "";
    trackInfoAlbum = "";
    trackInfoYear = "";
    trackInfoDescription = item.description;
  }
  
  void showTrackInfo(final AudioItem item, final ShoutcastInfo info)
  {
    // The pending fetch state is cleared at once. The dialog swap is posted to uiHandler so this
    // can be called from a fetch callback.
    trackInfoTask = null;
    trackInfoItem = null;
    if (uiHandler != null) {
      uiHandler.post(new Runnable()
      {
        @Override
        public final void run()
        {
          // Dialog 3 is removed before the fields are filled and dialog 2 is shown, so the wait
          // dialog does not stay behind the result.
          removeDialog(3);
          fillStreamInfo(item, info);
          trackInfoScrollY = 0;
          showingTrackInfo = true;
          
          showDialog(2);
        }
      });
    }
  }
  
  private void showToast(String message)
  {
    if ((message != null) && (message.length() > 0))
    {
      // One Toast instance is reused. A new message replaces the text instead of queuing another
      // toast.
      if (toast == null) {
        toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      }
      if (toast != null)
      {
        toast.setText(message);
        toast.show();
      }
    }
  }
  
  private boolean isNewBadHtml(String html)
  {
    // A null uri counts as not new, so it also gets the empty stream info path.
    boolean result = (html != null) && (!html.equals(lastBadHtml));
    return result;
  }
  
  private boolean isCachedFileAvailable(AudioCacheService cacheService, String path)
  {
    // The cache service maps the stored name to a file path, and the file must exist there.
    return (cacheService != null) && (path != null) && (path.length() > 0) && 
      (new File(cacheService.getCachedPath(path)).exists());
  }
  
  private boolean hasPhoneService()
  {
    TelephonyManager phoneManager = (TelephonyManager)getSystemService("phone");
    // "phone" is TELEPHONY_SERVICE. PHONE_TYPE_NONE means no radio. A missing manager counts as
    // having one.
    return (phoneManager == null) || (phoneManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
  }
  
  private void setTrackAsSound(int toWhere, int trackIndex)
  {
    // The target and track are stored first. The rationale dialog and onRequestPermissionsResult
    // read them back. The target doubles as the permission request code.
    permissionRequestCode = toWhere;
    pendingTrackIndex = trackIndex;
    
    int permissionStatus = ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE");
    // Only an ungranted permission leads to the rationale dialog or to the system request.
    if (permissionStatus != PackageManager.PERMISSION_GRANTED) {
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE"))
      {
        String message = getString(R.string.file_save_permission_request);
        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener()
        {
          @Override
          public final void onClick(DialogInterface dialog, int id)
          {
            switch (id)
            {
            case DialogInterface.BUTTON_POSITIVE: 
              ActivityCompat.requestPermissions(Radio6123.this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, permissionRequestCode);
              break;
            case DialogInterface.BUTTON_NEGATIVE: 
              permissionRequestCode = -1;
              pendingTrackIndex = -1;
              break;
            default: 
              permissionRequestCode = -1;
              pendingTrackIndex = -1;
            }
          }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
        {
          @Override
          public final void onCancel(DialogInterface dialog)
          {
            permissionRequestCode = -1;
            pendingTrackIndex = -1;
          }
        };
        showPermissionDialog(message, clickListener, cancelListener);
      }
      else
      {
        ActivityCompat.requestPermissions(this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, toWhere);
      }
    }
    else
    {
      // Maps the menu target to a RingtoneManager type: 1 to TYPE_RINGTONE, 2 to
      // TYPE_NOTIFICATION, 3 to TYPE_ALARM. Any other target starts nothing. The pending state is
      // cleared either way.
      switch (toWhere)
      {
      case 1: 
        startSetRingtoneService(trackIndex, RingtoneManager.TYPE_RINGTONE);
        break;
      case 2: 
        startSetRingtoneService(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
        break;
      case 3: 
        startSetRingtoneService(trackIndex, RingtoneManager.TYPE_ALARM);
      }
      permissionRequestCode = -1;
      pendingTrackIndex = -1;
    }
  }
  
  private void requestWriteSettingsPermission(int toWhere, int trackIndex)
  {
    // The pending pair is stored before the dialog. Accepting opens the system write-settings page
    // for this package with request code 50, which onActivityResult handles.
    permissionRequestCode = toWhere;
    pendingTrackIndex = trackIndex;
    
    String message = getString(R.string.write_settings_permission_request);
    DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener()
    {
      @Override
      public final void onClick(DialogInterface dialog, int id)
      {
        switch (id)
        {
        case DialogInterface.BUTTON_POSITIVE: 
          Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
          
          // The package part must match this app's package name so the settings page opens for it.
          intent.setData(Uri.parse("package:com.mivorio.dev130378.app172387"));
          startActivityForResult(intent, 50);
          break;
        // Both the negative button and any other button drop the pending request, as does
        // cancelling the dialog.
        case DialogInterface.BUTTON_NEGATIVE: 
          permissionRequestCode = -1;
          pendingTrackIndex = -1;
          break;
        default: 
          permissionRequestCode = -1;
          pendingTrackIndex = -1;
        }
      }
    };
    DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
    {
      @Override
      public final void onCancel(DialogInterface dialog)
      {
        permissionRequestCode = -1;
        pendingTrackIndex = -1;
      }
    };
    showPermissionDialog(message, clickListener, cancelListener);
  }
  
  private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener)
  {
    // Both buttons share one listener and are told apart by the which value.
    new android.support.v7.app.AlertDialog.Builder(this).setMessage(message)
      .setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener)
      .setOnCancelListener(cancelListener).create().show();
  }
  
  private boolean canWriteSettings()
  {
    // Before Android M no runtime WRITE_SETTINGS grant exists, so the answer is always true there.
    int sdkVersion = Build.VERSION.SDK_INT;
    boolean result;
    if (sdkVersion >= Build.VERSION_CODES.M)
    {
      result = Settings.System.canWrite(this);
    }
    else
    {
      result = true;
    }
    return result;
  }
  
  private String getSoundTypeName(int ringtoneType)
  {
    String typeString;
    switch (ringtoneType)
    {
    case RingtoneManager.TYPE_RINGTONE: 
      typeString = getString(R.string.ringtone);
      break;
    case RingtoneManager.TYPE_NOTIFICATION: 
      typeString = getString(R.string.notification_sound);
      break;
    case RingtoneManager.TYPE_ALARM: 
      typeString = getString(R.string.alarm_sound);
      break;
    default: 
      // Callers pass only the RingtoneManager types. Anything else is a programming error.
      throw new IllegalArgumentException("Invalid type: " + ringtoneType);
    }
    return typeString;
  }
  
  private void startSetRingtoneService(int trackIndex, int ringtoneType)
  {
    // Checks run in order: storage mounted, playlist present, valid index, not a live stream, then
    // telephony for ringtones only. Each failure shows its own toast and starts no service.
    String storageStatus = Environment.getExternalStorageState();
    if (Environment.MEDIA_MOUNTED.equals(storageStatus))
    {
      if (playlist != null)
      {
        AudioItem item = null;
        if (playlist.isValidIndex(trackIndex)) {
          item = playlist.getItem(trackIndex);
        }
        if (item != null)
        {
          if (!item.type.isLiveStream())
          {
            if ((hasPhoneService()) || (ringtoneType != RingtoneManager.TYPE_RINGTONE))
            {
              Intent intent = new Intent(this, SetRingtoneService.class);
              // The item, the playlist folder and the RingtoneManager type go to
              // SetRingtoneService, which resolves the file.
              intent.putExtra("com.mivorio.dev130378.app172387.SetRingtoneService.AUDIO_ITEM", item);
              
              intent.putExtra("com.mivorio.dev130378.app172387.SetRingtoneService.AUDIO_FOLDER", 
                playlist.folder);
              intent.putExtra("com.mivorio.dev130378.app172387.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
              
              startService(intent);
            }
            else
            {
              Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            }
          }
          else
          {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, 
              getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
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
      Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, 
        getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
    }
  }
  
  private void playTrack(int trackIndex)
  {
    // The list index is set before the service is told to play. The item is fetched from the
    // adapter, so a missing adapter or a missing service starts nothing.
    if (playlist != null) {
      playlist.setCurrentIndex(trackIndex);
    }
    AudioListAdapter audioAdapter = (AudioListAdapter)recyclerView.getAdapter();
    AudioItem track = null;
    if (audioAdapter != null) {
      track = audioAdapter.getItem(trackIndex);
    }
    if ((track != null) && 
      (audioService != null))
    {
      audioService.setPlaylist(playlist);
      audioService.playerType = 3;
      audioService.setAutoPlay(false);
      
      // The play action carries the index. The service already has the list from setPlaylist just
      // above.
      Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
      intent.putExtra("com.mivorio.dev130378.app172387.extra.TRACK_INDEX", trackIndex);
      startService(intent);
      
      // Nulling the title view makes updatePlaybackUi fetch the new now-playing text.
      trackTitleView = null;
      // Without a binding, the play intent itself is used to bind. onServiceConnected then
      // refreshes the UI.
      if (!serviceBound)
      {
        serviceBindRequested = true;
        bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
      }
      else
      {
        updatePlaybackUi();
      }
    }
  }
  
  // Hands a freshly loaded playlist to the service, keeping the current track position.
  private void syncServicePlaylist(Playlist newPlaylist)
  {
    // If the service has no list, the new one is handed over directly.
    if ((audioService != null) && (newPlaylist != null))
    {
      Playlist oldPlaylist = audioService.getPlaylist();
      if (oldPlaylist != null)
      {
        Playlist.ensureInitialized();
        // The index is carried over only when the service list does not match the local list but
        // isSameAs the new one. A list with any other identity is left untouched.
        if (!oldPlaylist.matches(playlist))
        {
          if (!oldPlaylist.isSameAs(newPlaylist)) {
            return;
          }
          int index = oldPlaylist.getCurrentIndex();
          // The old index is kept if it still points at the service's current item. Otherwise the
          // item is searched in the new list, first by item and then by uri. For example, if the
          // old index is 4 but the item now sits at 6, index 6 is used.
          if ((index == -1) || 
            (!AudioItem.areSame(oldPlaylist.getItem(index), audioService.getCurrentItem())))
          {
            AudioItem item = audioService.getCurrentItem();
            if (item != null)
            {
              index = newPlaylist.indexOf(item);
              if (index == -1) {
                index = newPlaylist.indexOfUri(item.uri);
              }
            }
            else
            {
              index = -1;
            }
          }
          // An index that is not found (-1) or out of range leaves the new list's own index.
          if (newPlaylist.isValidIndex(index)) {
            newPlaylist.setCurrentIndex(index);
          }
        }
        // The new list takes the service's playback state before the swap, so rows and controls
        // show the same state.
        newPlaylist.playbackState = audioService.getState();
      }
      audioService.setPlaylist(newPlaylist);
      audioService.playerType = 3;
    }
  }
  
  public class SetRingtoneReceiver
    extends BroadcastReceiver
  {
    public SetRingtoneReceiver() {}
    
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      if (!"com.mivorio.dev130378.app172387.SetRingtoneService.RINGTONE_SET".equals(action)) {
      }
    }
  }
  
  public class PlaylistManagerReceiver
    extends BroadcastReceiver
  {
    public PlaylistManagerReceiver() {}
    
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      if ("com.mivorio.dev130378.app172387.Radio6123.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
      {
        // isSamePlaylist is computed before playlist is replaced, so it compares the service with
        // the previous local list.
        boolean isSamePlaylist = false;
        if ((audioService != null) && (
          (audioService.getPlaylist() == null) || (audioService.getPlaylist().isSameAs(playlist)))) {
          isSamePlaylist = true;
        }
        // A loaded list starts with the saved repeat mode. Shuffle follows getShuffleMode(), not
        // whatever was stored with the list.
        Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(getAudioPreferences().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        Playlist savedPlaylist = Radio6123_PlaylistManager.getCurrentPlaylist();
        if (savedPlaylist != null)
        {
          playlist = savedPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          syncServicePlaylist(playlist);
          updateTrackList();
          // The freshly loaded list is saved back through the manager right after syncing.
          savePlaylist();
          // When the service had no list or held the same one, it is given the new instance
          // directly.
          if (isSamePlaylist)
          {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
          }
          updatePlaybackUi();
          // Blinking resumes if this list is paused, the same rule used on service connect.
          if ((audioService != null) && (isPlayingThisPlaylist()) && 
            (audioService.getState() == AudioService.PlaybackState.Paused)) {
            startBlinking();
          }
        }
      }
      else if ("com.mivorio.dev130378.app172387.Radio6123.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
      {
        // No saved list could be loaded, so it is rebuilt from resources by expansion.
        refreshPlaylist();
      }
      else if ("com.mivorio.dev130378.app172387.Radio6123.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
      {
        // Handled like PLAYLIST_LOADED, except there is no save here. The expansion request
        // already asked the manager to save, and the spinner stops either way.
        boolean isSamePlaylist = false;
        if ((audioService != null) && (
          (audioService.getPlaylist() == null) || (audioService.getPlaylist().isSameAs(playlist)))) {
          isSamePlaylist = true;
        }
        Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(getAudioPreferences().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        Playlist savedPlaylist = Radio6123_PlaylistManager.getCurrentPlaylist();
        if (savedPlaylist != null)
        {
          playlist = savedPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          syncServicePlaylist(playlist);
          updateTrackList();
          if (isSamePlaylist)
          {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
          }
        }
        stopRefreshAnimation();
      }
      else if ((!"com.mivorio.dev130378.app172387.Radio6123.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) && 
        ("com.mivorio.dev130378.app172387.Radio6123.PlaylistManager.broadcast.ERROR".equals(action)))
      {
        // Only ERROR_EXPANDING has a visible effect, stopping the spinner. Save and load errors
        // are ignored.
        String status = intent.getStringExtra("com.mivorio.dev130378.app172387.PlaylistManager.extra.STATUS");
        if (status != null)
        {
          switch (PlaylistStatus.valueOf(status))
          {
          case ERROR_SAVING: 
          case ERROR_LOADING: 
            break;
          case ERROR_EXPANDING: 
            stopRefreshAnimation();
            break;
          default: 
            break;
          }
        }
      }
    }
  }
  
  public class AudioCacheServiceReceiver
    extends BroadcastReceiver
  {
    public AudioCacheServiceReceiver() {}
    
    @Override
    public void onReceive(Context context, Intent intent) {}
  }
  
  public class AudioServiceReceiver
    extends BroadcastReceiver
  {
    public AudioServiceReceiver() {}
    
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      // Playback broadcasts are ignored unless the service holds this list, so another screen's
      // playback never changes these controls.
      if (!isPlayingThisPlaylist()) {
        return;
      }
      if ("com.mivorio.dev130378.app172387.broadcast.STATE_CHANGED".equals(action))
      {
        String state = intent.getStringExtra("com.mivorio.dev130378.app172387.extra.STATE");
        switch (AudioService.PlaybackState.valueOf(state))
        {
        // Preparing shows the new title, shows pause, stops blinking and zeroes the progress.
        case Preparing: 
          if (audioService != null) {
            setTrackTitle(audioService.getNowPlayingText());
          }
          updatePlayButtons(true);
          stopBlinking();
          if (seekBar != null) {
            seekBar.setProgress(0);
          }
          setCurrentTimeText("0:00");
          break;
        case Stopped: 
          resetProgress();
          updatePlayButtons(false);
          stopBlinking();
          // On stop the title is cleared unless it already shows the no-track string.
          if ((statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
            setTrackTitle("");
          }
          break;
        case Playing: 
          updatePlaybackUi();
          updatePlayButtons(true);
          stopBlinking();
          break;
        case Paused: 
          updatePlayButtons(false);
          startBlinking();
          break;
        default: 
          break;
        }
        // Rows are redrawn after any state change so the per-row playing indicators follow.
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
      else if ("com.mivorio.dev130378.app172387.broadcast.POSITION_CHANGED".equals(action))
      {
        if (seekBar != null)
        {
          // A missing SEEK_POSITION extra counts as position 0.
          int position = intent.getIntExtra(
            "com.mivorio.dev130378.app172387.extra.SEEK_POSITION", 
            0);
          seekBar.setProgress(position);
          setCurrentTimeText(TimeFormatter.format(position));
        }
        else
        {
          int position = intent.getIntExtra(
            "com.mivorio.dev130378.app172387.extra.SEEK_POSITION", 
            0);
          setCurrentTimeText(TimeFormatter.format(position));
        }
      }
      else if ("com.mivorio.dev130378.app172387.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
      {
        String text = intent.getStringExtra("com.mivorio.dev130378.app172387.extra.NOW_PLAYING_TEXT");
        // Empty text shows the no-track string. When the service is stopped and the title is
        // something else, the title is blanked instead.
        if ((text == null) || (text.length() == 0))
        {
          text = getString(R.string.no_track);
        }
        else if ((audioService != null) && 
          (audioService.getState() == AudioService.PlaybackState.Stopped) && 
          (statusText != null) && (!statusText.equals(getString(R.string.no_track))))
        {
          text = "";
        }
        setTrackTitle(text);
      }
      else if ((!"com.mivorio.dev130378.app172387.broadcast.TRACK_CHANGED".equals(action)) && 
        ("com.mivorio.dev130378.app172387.broadcast.ERROR".equals(action)))
      {
        // Errors replace the title with the service's message when one is present.
        String text = intent.getStringExtra("com.mivorio.dev130378.app172387.extra.ERROR_MESSAGE");
        if (text != null) {
          setTrackTitle(text);
        }
      }
    }
  }
  
  /**
   * Runs on an AsyncTask worker, so it reads the activity's playlist and services directly. It
   * returns whether any cache item changed, and onPostExecute redraws the rows on the UI thread
   * only in that case.
   */
  final class PlaylistCacheTask
    extends AsyncTask
  {
    Radio6123 activity;
    
    PlaylistCacheTask() {}
    
    @Override
    protected final Object doInBackground(Object[] params)
    {
      Playlist currentPlaylist = activity.playlist;
      boolean itemStatusChanged = false;
      AudioCacheService cache = activity.audioCacheService;
      AudioService audioService = activity.audioService;
      if ((currentPlaylist != null) && (cache != null))
      {
        // Network state is sampled once per run, so every item in one pass is judged against the
        // same online value.
        boolean isOnline = NetworkState.isDownloadAllowed();
        // With a service, items are also reconciled against live playback. Without one, only the
        // keep and downloaded states are checked.
        if (audioService != null)
        {
          boolean isSamePlaylist = currentPlaylist.isSameAs(audioService.getPlaylist());
          // AudioItem.empty() is used as the current item when the service holds another list, so
          // isSameTrack compares against it instead of a real track.
          AudioItem currentItem = isSamePlaylist ? audioService.getCurrentItem() : AudioItem.empty();
          int n = currentPlaylist.size();
          // The loop checks isCancelled on each item, so onStop's cancel ends the pass early.
          for (int i = 0; (i < n) && (!isCancelled()); i++)
          {
            AudioItem item = currentPlaylist.getItem(i);
            if (item != null)
            {
              String key = item.uri;
              boolean isCurrentItem = item.isSameTrack(currentItem);
              if (cache.isTracked(key))
              {
                CacheItem ci = cache.getCacheItem(key);
                // A kept file stays kept only with the cached file still on disk.
                // Otherwise the keep flag is cleared.
                if (ci.pinned)
                {
                  if (!activity.isCachedFileAvailable(cache, ci.fileName))
                  {
                    cache.setItemFlag(key, false);
                    itemStatusChanged = true;
                  }
                }
                else if (ci.state == CacheItem.CacheState.DOWNLOADED)
                {
                  if (activity.isCachedFileAvailable(cache, ci.fileName)) {
                    cache.setItemFlag(key, true);
                  } else {
                    cache.setItemStatus(key, CacheItem.CacheState.NONE);
                  }
                  itemStatusChanged = true;
                }
                CacheItem.CacheState state = ci.state;
                // A queued item starts downloading only when online, and only if it is
                // downloadable and not a live stream.
                if ((isOnline) && (state == CacheItem.CacheState.QUEUED))
                {
                  if ((item.isDownloadable()) && (!item.type.isLiveStream())) {
                    cache.downloadFile(item.uri);
                  }
                }
                else if (((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING)) && 
                  ((!isSamePlaylist) || (!isCurrentItem)))
                {
                  cache.setItemStatus(key, CacheItem.CacheState.STOPPED);
                  itemStatusChanged = true;
                }
              }
              // The current track's state mirrors the service: STREAMING or PLAYING while playing,
              // PAUSED when paused. A stopped service leaves the state as it is.
              if ((isSamePlaylist) && (isCurrentItem))
              {
                CacheItem.CacheState status;
                if (audioService.isPlaying()) {
                  status = audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
                } else if (audioService.isPaused()) {
                  status = CacheItem.CacheState.PAUSED;
                } else {
                  continue;
                }
                cache.setItemStatus(key, status);
                itemStatusChanged = true;
              }
            }
          }
        }
        else
        {
          int n = currentPlaylist.size();
          for (int i = 0; (i < n) && (!isCancelled()); i++)
          {
            AudioItem item = currentPlaylist.getItem(i);
            if (item != null)
            {
              String key = item.uri;
              if (cache.isTracked(key))
              {
                CacheItem ci = cache.getCacheItem(key);
                // Without a service, a kept item whose file is gone loses its keep flag. A
                // DOWNLOADED item is marked kept if its file exists and reset to NONE if not.
                if (ci.pinned)
                {
                  if (activity.isCachedFileAvailable(cache, ci.fileName)) {
                    continue;
                  }
                  cache.setItemFlag(key, false);
                }
                else
                {
                  if (ci.state != CacheItem.CacheState.DOWNLOADED) {
                    continue;
                  }
                  if (activity.isCachedFileAvailable(cache, ci.fileName)) {
                    cache.setItemFlag(key, true);
                  } else {
                    cache.setItemStatus(key, CacheItem.CacheState.NONE);
                  }
                }
                itemStatusChanged = true;
              }
            }
          }
        }
      }
      return new Boolean(itemStatusChanged);
    }
    
    @Override
    protected final void onCancelled() {}
    
    @Override
    protected final void onPostExecute(Object result)
    {
      Boolean changed = (Boolean)result;
      // Cancelled runs and unchanged states skip the redraw. The recyclerView check covers an
      // activity without its list view.
      if ((!isCancelled()) && (changed.booleanValue()) && (activity.recyclerView != null))
      {
        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
    }
  }
}
