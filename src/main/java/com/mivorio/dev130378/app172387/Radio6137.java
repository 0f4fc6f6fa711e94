/*
 * Drives a radio screen that shows a playlist in a RecyclerView and controls playback in
 * AudioService. Play, pause, stop, next, previous and per-track context actions reach the service
 * as start intents, while a binding is used to read its state and playlist. onStart binds
 * AudioService and AudioCacheService and registers three local broadcast receivers; onStop saves
 * the playlist, cancels the cache sync task, unbinds both services and unregisters the receivers,
 * so these two methods must stay paired. Loading and expanding the playlist run in
 * Radio6137_PlaylistManager, and its broadcasts replace the playlist field, push it to the service
 * and refresh the adapter. The track info dialogs, the ringtone permission round trips and
 * CacheSyncTask share pending fields such as pendingTrackItem, pendingRequestCode and
 * pendingTrackIndex.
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

public class Radio6137 extends MivorioActivity implements View.OnClickListener,
      AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {

   /**
    * Context menu group ids. onCreateItemContextMenu adds each entry with one of these as its
    * group and the track index as its item id. onContextItemSelected switches on the group and
    * reads the track from the item id.
    */
   private static final int MENU_SET_RINGTONE = 1;
   private static final int MENU_SET_NOTIFICATION = 2;
   private static final int MENU_SET_ALARM = 3;
   private static final int MENU_SHARE = 4;
   private static final int MENU_MORE_INFO = 6;
   private static final int MENU_DOWNLOAD_AND_PLAY_NOW = 11;
   private static final int MENU_ALWAYS_DOWNLOAD = 12;
   private static final int MENU_CANCEL_DOWNLOAD = 13;
   private static final int MENU_PLAY = 14;
   private static final int MENU_PLAY_NOW = 15;
   private static final int MENU_PLAY_OR_PAUSE = 16;
   private static final int MENU_STOP_OR_RESTART = 17;
   private static final int MENU_RESTART = 18;
   private static final int MENU_REMOVE_FROM_CACHE = 19;

   /**
    * Codes 1 to 3 serve two purposes. They are the storage permission request codes, and they are
    * the values setRingtoneWithPermission and onRequestPermissionsResult map to ringtone,
    * notification and alarm. REQUEST_CODE_WRITE_SETTINGS tags the system settings screen, so
    * onActivityResult can resume a pending request.
    */
   private static final int REQUEST_CODE_RINGTONE = 1;
   private static final int REQUEST_CODE_NOTIFICATION = 2;
   private static final int REQUEST_CODE_ALARM = 3;
   private static final int REQUEST_CODE_WRITE_SETTINGS = 50;

   private static boolean supportsTransitions = true;
   /**
    * Shared by every instance; isParentReachable queries it with the key "material".
    */
   private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

   private int toolbarColor;
   /**
    * The last text passed to setTrackTitle. It is saved in the instance state. The stopped-state
    * handling compares it with the no_track string to decide whether a real title is showing and
    * must be blanked.
    */
   String statusText;
   private AudioService audioService;
   private AudioServiceReceiver audioServiceReceiver;
   /**
    * Set to true in onStart as soon as the bind is requested, not only once the connection
    * arrives. onStop relies on it to decide whether to unbind.
    */
   private boolean cacheBound;
   private AudioCacheService audioCacheService;
   private SetRingtoneReceiver setRingtoneReceiver;
   private PlaylistManagerReceiver playlistManagerReceiver;
   private LocalBroadcastManager localBroadcastManager;
   private CacheSyncTask cacheSyncTask;
   private View trackInfoView;
   /**
    * The contents of the track info dialog (id 2). setTrackInfo fills them, and they round-trip
    * through the instance state bundle so the dialog can be rebuilt after recreation.
    * trackInfoScrollY holds the scroll offset of the description.
    */
   int trackInfoScrollY;
   String trackInfoTitle;
   String trackInfoAlbum;
   String trackInfoArtist;
   String trackInfoYear;
   String trackInfoShoutcast;
   String trackInfoDescription;
   /**
    * The track whose info is being fetched; it is non-null while the progress dialog (id 3) is up.
    * It is saved as the GettingTrackInfo parcelable, so onCreate can tell that a fetch was in
    * flight.
    */
   AudioItem pendingTrackItem;
   /**
    * The running info fetch task. It is kept so that cancelling the progress dialog, or destroying
    * the activity, can cancel it.
    */
   TrackInfoTask pendingTrackInfoLoader;
   /**
    * A stream URI for which onPrepareDialog starts no info fetch, compared through
    * isNotLastBadHtml. It is saved and restored under the key LastBad7Html.
    */
   volatile String lastBadHtml;
   /**
    * True when the track resources describe a playlist that Radio6137_PlaylistManager must expand.
    * It controls loading in onCreate, the reload in onRestart and saving in onStop.
    */
   private boolean playlistExpandable;
   /**
    * Requests that track 0 start once both the service and the playlist are available. Whichever
    * of onServiceConnected or refreshPlaylistAdapter acts on it also clears it.
    */
   private boolean autoPlayPending;
   /**
    * Set when the activity hands over a non-configuration instance and cleared again in onPause.
    */
   private boolean configChanging;
   protected RecyclerView recyclerView;
   protected LinearLayoutManager layoutManager;
   /**
    * The refresh menu item while it is part of the menu. It is null before onCreateOptionsMenu
    * runs, and also when the refresh item is removed. In that case showRefreshAction only records
    * the request in startProgressWhenReady.
    */
   private MenuItem refreshItem;
   private boolean startProgressWhenReady;
   /**
    * Whether the options menu keeps its refresh item. It becomes true only for an expandable
    * playlist and is saved across recreation.
    */
   private boolean needRefreshAction;
   /**
    * True while dialog 2 is meant to be visible. The OK and cancel listeners clear it, and
    * onSaveInstanceState reads it to capture the scroll offset.
    */
   boolean showingTrackInfo;
   private Playlist playlist;
   private PendingLoader progressHelper;
   private SeekBar seekBar;
   private TextView timeCurrentView;
   private TextView trackTitleView;
   private ImageButton playButton;
   private ImageButton pauseButton;
   private ImageButton stopButton;
   /**
    * -1 means the colour has not been resolved yet, so onCreate asks AppColors only once. The
    * value is later passed to AppColors.getAppName for the fallback share text.
    */
   int defaultColor = -1;
   /**
    * -1 means no ringtone request is waiting. pendingRequestCode and pendingTrackIndex are set
    * together before a permission prompt and reset together once the prompt ends.
    */
   private int pendingRequestCode = -1;
   private int pendingTrackIndex = -1;
   private PlayerType playbackMode = PlayerType.STREAM;
   /**
    * A single Toast reused by showToast, so repeated messages update one toast instead of creating
    * a new one each time.
    */
   private Toast toast = null;
   private int themeColor = 0xDFFFFFFF;
   private int accentColor = 0xDFFFFFFF;
   /**
    * serviceBound becomes true only in onServiceConnected. bindRequested is set as soon as
    * bindService is called, so neither onStart nor playTrack binds a second time while a
    * connection is pending.
    */
   private boolean serviceBound = false;
   private boolean bindRequested = false;
   private boolean ringtoneAllowed = true;
   private boolean notificationAllowed = true;
   private boolean alarmAllowed = true;
   private boolean shareAllowed = true;
   private boolean showShareAction = true;
   private boolean blinkVisible = false;
   private final Handler handler = new Handler();
   /**
    * The display rotation recorded in onCreate; it stays -1 if there is no default display.
    */
   private int screenRotation = -1;
   /**
    * The track index from the AutoPlayTrack intent extra, or -1. It is consumed, meaning played
    * and reset to -1, by whichever of onServiceConnected or refreshPlaylistAdapter first finds
    * both the playlist and the service present.
    */
   private int autoPlayTrack = -1;

   /**
    * The connection to AudioService. The binder is a ServiceBinder, and the service object is
    * taken from its serviceReference.
    */
   private ServiceConnection playbackConnection = new ServiceConnection() {
      @Override
      public final void onServiceConnected(ComponentName className, IBinder service) {
         audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
         serviceBound = true;
         // The transport controls are refreshed first, so the title, time and buttons match the
         // service state as soon as it is known.
         refreshPlayerUi();
         // If the service is paused on this playlist, the blinking time label is stopped.
         if (audioService != null && isPlayingThisPlaylist()
               && audioService.getState() == AudioService.PlaybackState.Paused) {
            stopBlinker();
         }
         // The two playlists are reconciled here. If the service holds a non-empty playlist that
         // isSameAs this one, the activity adopts the service's object and gives it to the
         // adapter, so both sides share one current index and state. If the service holds none, or
         // an empty one, it receives this activity's playlist. A different non-empty service
         // playlist is left untouched.
         if (playlist != null && audioService != null) {
            Playlist l = audioService.getPlaylist();
            if (l != null && l.size() != 0) {
               if (playlist.isSameAs(l)) {
                  // Use the service's copy of the playlist
                  playlist = l;
                  audioService.playerType = 3;
                  audioService.setAutoPlay(false);
                  AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                  if (adapter != null) {
                     adapter.setPlaylist(l);
                  }
               }
            } else {
               audioService.setPlaylist(playlist);
               audioService.playerType = 3;
               audioService.setAutoPlay(false);
            }
            // A track from the starting intent takes precedence over autoPlayPending. Both flags
            // are cleared and the method returns, so only one track is started.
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
      public final void onServiceDisconnected(ComponentName className) {
         // Only the flag is reset here; audioService keeps its last value until onDestroy clears
         // it.
         serviceBound = false;
      }
   };

   /**
    * The connection to AudioCacheService. On connect it points the service at audio_cache.dat,
    * asks it to load Radio6137_cache.dat, and then runs a CacheSyncTask once to reconcile cache
    * records with this playlist. onStop cancels that task.
    */
   private ServiceConnection cacheConnection = new ServiceConnection() {
      @Override
      public final void onServiceConnected(ComponentName className, IBinder service) {
         audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
         cacheBound = true;
         audioCacheService.switchToFile("audio_cache.dat");
         audioCacheService.requestLoad("Radio6137_cache.dat");
         cacheSyncTask = new CacheSyncTask();
         cacheSyncTask.execute();
      }

      @Override
      public final void onServiceDisconnected(ComponentName className) {
         // Clearing the flag lets the next onStart bind again.
         cacheBound = false;
         progressHelper = null;
      }
   };

   /**
    * Each run flips the time label between visible and invisible; Blinker decides when run is
    * called. Nothing happens until timeCurrentView has been looked up, because startBlinker and
    * setTimeText are what assign it.
    */
   private Blinker blinker = new Blinker(new Runnable() {
      @Override
      public final void run() {
         if (Radio6137.this.timeCurrentView != null) {
            Radio6137.this.timeCurrentView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
            blinkVisible = !blinkVisible;
         }
      }
   });

   /**
    * Polls the service position while it plays. With a seek bar, it updates the bar and the time
    * text and re-posts itself on the seek bar. Without one, it updates only the text and re-posts
    * on timeCurrentView. A position of -1 shows 0:00. It stops re-posting as soon as the service
    * is no longer playing.
    */
   private Runnable progressRunnable = new Runnable() {
      @Override
      public final void run() {
         if (audioService != null) {
            if (seekBar != null) {
               int progress = audioService.getPosition();
               if (progress != -1) {
                  seekBar.setProgress(progress);
                  setTimeText(TimeFormatter.format(progress));
               } else {
                  seekBar.setProgress(progress);
                  setTimeText("0:00");
               }
               if (audioService.isPlaying()) {
                  seekBar.postDelayed(this, 1000L);
               }
               return;
            }
            int progress = audioService.getPosition();
            if (progress != -1) {
               setTimeText(TimeFormatter.format(progress));
            } else {
               setTimeText("0:00");
            }
            if (audioService.isPlaying()) {
               timeCurrentView.postDelayed(this, 1000L);
            }
         }
      }
   };

   @Override
   protected void setContentView() {
      setContentView(R.layout.audio_main);
   }

   @Override
   protected boolean isParentReachable() {
      return parentChecker.isReachable(this, "material");
   }

   @Override
   public String[] getParentClassNamesArray() {
      return getResources().getStringArray(R.array.activity_000_classes);
   }

   @Override
   protected boolean isToolbarEnabled() {
      return true;
   }

   @Override
   protected String getActivityTitleForAnalytics() {
      return getString(R.string.Radio6137_activity_title);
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
   protected boolean isDetailActivity() {
      return false;
   }

   /**
    * A background of -1 means no swatch colour, so the controls keep their layout background. The
    * text colour is applied either way, and applyToolbarColors reads -1 as "take the colour from
    * the toolbar theme".
    */
   @Override
   protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
      if (backgroundColor != -1) {
         // Use the toolbar background for the transport controls
         toolbarColor = backgroundColor;
         LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
         if (controls != null) {
            controls.setBackgroundColor(toolbarColor);
         }
      }

      applyToolbarColors(textColor);
   }

   /**
    * Writes the mode to three places so they stay in step: this playlist, the service's playlist
    * (which may be a different object), and PLAYLIST_MODE in the playback preferences, which
    * getPlaylistMode reads first. commit writes synchronously. A null or empty message shows no
    * toast; the options menu passes null.
    */
   private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage) {
      if (this.playlist != null)
         this.playlist.shuffleMode = mode;
      Playlist l = this.audioService != null ? this.audioService.getPlaylist() : null;
      if (l != null)
         l.shuffleMode = mode;
      SharedPreferences prefs = getPlaybackPreferences();
      if (prefs != null) {
         SharedPreferences.Editor editor = prefs.edit();
         if (editor != null) {
            editor.putString("PLAYLIST_MODE", mode.name());
            editor.commit();
         }
      }
      if (toastMessage != null && toastMessage.length() > 0) {
         this.showToast(toastMessage);
      }
   }

   /**
    * Works like setShuffleMode, except the service is updated through setRepeatMode rather than
    * through its playlist. The REPEAT_MODE value stored here is what the repeat indicator and the
    * playlist broadcasts read back.
    */
   private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
      if (this.audioService != null)
         this.audioService.setRepeatMode(mode);
      if (this.playlist != null)
         this.playlist.repeatMode = mode;
      SharedPreferences prefs = getPlaybackPreferences();
      if (prefs != null) {
         SharedPreferences.Editor editor = prefs.edit();
         if (editor != null) {
            editor.putString("REPEAT_MODE", mode.name());
            editor.commit();
         }
      }
      if (toastMessage != null && toastMessage.length() > 0) {
         this.showToast(toastMessage);
      }
   }

   @Override
   public Object onRetainCustomNonConfigurationInstance() {
      // Marks that the instance is being recreated for a configuration change; onPause clears the
      // flag.
      this.configChanging = true;
      return super.onRetainCustomNonConfigurationInstance();
   }

   @Override
   public void onDelayedAdLoad() {
      super.onDelayedAdLoad();
      // Loads the ad again into the contentAdLayout container that onCreate filled.
      AdLoader.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));
   }

   /**
    * Returns false for a null URI and for the URI held in lastBadHtml. If lastBadHtml is null,
    * every non-null URI passes.
    */
   private boolean isNotLastBadHtml(String s) {
      return s != null && !s.equals(lastBadHtml);
   }

   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);

      // The receivers registered in onStart go through this manager, so only broadcasts sent
      // within this app's process reach them.
      localBroadcastManager = LocalBroadcastManager.getInstance(this);

      setToolbarTitle(R.string.Radio6137_activity_title);

      // An inflated id of NO_ID leaves the inflated root with the id declared in radio_controls.
      ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
      // The stub carries the music_controls id, which onToolbarSwatchReady later looks up as a
      // LinearLayout. Inflating with NO_ID keeps the id declared inside radio_controls.
      if (controlsStub != null) {
         controlsStub.setLayoutResource(R.layout.radio_controls);
         controlsStub.setInflatedId(View.NO_ID);
         if (controlsStub.inflate() == null) {
            controlsStub.setVisibility(View.GONE);
         }
      }

      // Each button is looked up only if its field is still null and is given this activity as
      // click listener. updatePlayPauseButtons uses the same lazy lookup.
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

      // The recycler view must exist in audio_main; it is used without a null check here and in
      // several handlers.
      recyclerView = (RecyclerView) findViewById(R.id.recycler);
      recyclerView.setHasFixedSize(true);
      layoutManager = new LinearLayoutManager(this);
      recyclerView.setLayoutManager(layoutManager);

      if (defaultColor == -1)
         defaultColor = AppColors.getDefaultColor(this);

      boolean startRequested = false;
      if (savedInstanceState != null) {
         // Restores the state that onSaveInstanceState wrote. Every key must match that method
         // exactly, including the key LastBad7Html.
         showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
         // startRequested records whether a track info dialog was showing or being fetched before
         // recreation. It decides which maximum age loadPlaylist receives.
         startRequested = showingTrackInfo;
         lastBadHtml = savedInstanceState.getString("LastBad7Html");
         pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
         if (pendingTrackItem != null) {
            startRequested = true;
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
            // The saved status text is shown at once, so the title is not blank before the service
            // reconnects after rotation.
            setTrackTitle(statusText);
         }
         startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
         needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
         playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
      }

      Intent startingIntent = getIntent();
      if (startingIntent != null) {
         // The value is -1 when the extra is absent. A value of 0 or more is played once the
         // service and the playlist are both ready.
         autoPlayTrack = startingIntent.getIntExtra("AutoPlayTrack", -1);
      }
      autoPlayPending = false;

      // If the manager is neither loading nor expanding, the playlist is either loaded from saved
      // JSON (expandable case) or built directly from the string-array resources. While a load or
      // expansion is still running nothing is started here: PlaylistManagerReceiver picks up the
      // result, and the spinner is requested if an expansion is underway.
      if (!Radio6137_PlaylistManager.isLoadingOrExpanding(this)) {
         this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio6137_track_types, R.array.Radio6137_track_files);
         if (playlistExpandable) {
            needRefreshAction = true;
            // A normal start passes 86400000 ms, which is one day, as the maximum age. A restart
            // with a track info dialog showing or pending passes 0 instead.
            loadPlaylist(!showingTrackInfo && !startRequested ? 86400000L : 0L);
         } else {
            // A non-expandable playlist is built synchronously from four parallel resource arrays:
            // files, titles, descriptions and types. Shuffle comes from getPlaylistMode, repeat
            // starts OFF, and the class name is stored as the playlist id.
            Playlist.PlaylistExpander exp = new Playlist.PlaylistExpander(this);
            exp.path = "Radio6137/radio_playlist_172387_130378_6137";
            Playlist.PlaylistExpander loaded = exp.fromResources(this,
               R.array.Radio6137_track_files,
               R.array.Radio6137_track_titles,
               R.array.Radio6137_track_descriptions,
               R.array.Radio6137_track_types
            );
            loaded.source = Playlist.PlaylistSource.AUTOMATIC;
            loaded.shuffleMode = this.getPlaylistMode();
            loaded.repeatMode = Playlist.RepeatMode.OFF;
            loaded.id = this.getClass().getName();
            this.playlist = loaded.build();

            refreshPlaylistAdapter();
         }
      } else {
         // This runs only on a fresh start; after recreation the restored PlaylistIsExpandable
         // value is kept.
         if (savedInstanceState == null) {
            this.playlistExpandable = Playlist.isExpandable(this,
               R.array.Radio6137_track_types,
               R.array.Radio6137_track_files);
            needRefreshAction = playlistExpandable;
         }
         if (Radio6137_PlaylistManager.isExpanding(this)) {
            showRefreshAction();
         }
      }

      // The hardware volume keys adjust the music stream while this screen is in front.
      setVolumeControlStream(AudioManager.STREAM_MUSIC);

      AdLoader.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));

      // Save the current screen orientation
      Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
      if (display != null) {
         screenRotation = display.getRotation();
      }

      // -1 makes applyToolbarColors take the text colour from the toolbar theme until a swatch
      // arrives.
      applyToolbarColors(-1);
   }

   /**
    * themeColor comes from the argument, or, for -1, from the toolbar_theme attribute; it is left
    * unchanged if that attribute is missing. accentColor is then the theme's tint of that colour.
    * The play, pause and stop icons are tinted with SRC_IN so only their shapes take the colour,
    * and the title and time text use it directly.
    */
   private void applyToolbarColors(int textColor) {
      if (textColor == -1) {
         int themeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
         if (themeId != 0) {
            themeColor = ThemeUtils.getTextColor(ThemeUtils.getThemeStyle(this, themeId));
         }
      } else {
         themeColor = textColor;
      }
      accentColor = themeColor;
      int themeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
      if (themeId != 0) {
         accentColor = ThemeUtils.getTintColor(ThemeUtils.getThemeStyle(this, themeId), themeColor);
      }

      ImageView playIv = (ImageView) findViewById(R.id.play);
      if (playIv != null) {
         playIv.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
      }

      ImageView pauseIv = (ImageView) findViewById(R.id.pause);
      if (pauseIv != null) {
         pauseIv.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
      }

      TextView title = (TextView) findViewById(R.id.track_title);
      if (title != null) {
         title.setTextColor(themeColor);
      }

      TextView timeCurrent = (TextView) findViewById(R.id.time_current);
      if (timeCurrent != null) {
         timeCurrent.setTextColor(themeColor);
      }

      ImageView stopIv = (ImageView) findViewById(R.id.stop);
      if (stopIv != null) {
         stopIv.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
      }
   }

   /**
    * Checks, in order, that external storage is mounted, that a playlist exists, that the index is
    * valid, that the track is not a live stream, and that phone service exists for TYPE_RINGTONE.
    * Each failure shows a long toast and stops. On success, SetRingtoneService receives the item,
    * the playlist folder and the RingtoneManager type. getRingtoneTypeLabel throws for any other
    * type.
    */
   private void setAsRingtone(int id, int type) {
      String externalStorageState = Environment.getExternalStorageState();
      if (Environment.MEDIA_MOUNTED.equals(externalStorageState)) {
         if (playlist != null) {
            AudioItem item = playlist.isValidIndex(id) ? playlist.getItem(id) : null;
            if (item != null) {
               if (item.type.isLiveStream()) {
                  Toast.makeText(this,
                     getString(R.string.unable_to_set_live_stream, getRingtoneTypeLabel(type)),
                     Toast.LENGTH_LONG).show();
                  return;
               }

               // A ringtone cannot be set on a device without phone service
               if (!hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE) {
                  Toast.makeText(this,
                     R.string.unable_to_set_ringtone_on_wifi,
                     Toast.LENGTH_LONG).show();
                  return;
               }

               Intent svc = new Intent(this, SetRingtoneService.class);
               svc.putExtra("com.mivorio.dev130378.app172387.SetRingtoneService.AUDIO_ITEM", item);
               svc.putExtra("com.mivorio.dev130378.app172387.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
               svc.putExtra("com.mivorio.dev130378.app172387.SetRingtoneService.RINGTONE_TYPE", type);
               startService(svc);
            } else {
               Toast.makeText(this,
                  R.string.error_could_not_get_selected_item,
                  Toast.LENGTH_LONG).show();
            }
         } else {
            Toast.makeText(this,
               R.string.error_no_playlist,
               Toast.LENGTH_LONG).show();
         }
      } else {
         Toast.makeText(this,
            getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeLabel(type)),
            Toast.LENGTH_LONG).show();
      }
   }

   /**
    * Sets the playlist's current index first, then looks up the item through the adapter. If the
    * adapter has no item or the service is not connected, only the index changes. Otherwise the
    * playlist goes to the service and a play intent carrying TRACK_INDEX is sent through
    * startService, so the service is started as well as bound.
    */
   private void playTrack(int id) {
      if (this.playlist != null)
         this.playlist.setCurrentIndex(id);
      AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
      AudioItem item = adapter != null ? adapter.getItem(id) : null;
      if (item != null && audioService != null) {
         audioService.setPlaylist(playlist);
         this.audioService.playerType = 3;
         this.audioService.setAutoPlay(false);
         Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
         intent.putExtra("com.mivorio.dev130378.app172387.extra.TRACK_INDEX", id);
         startService(intent);

         // Clearing the cached title view makes refreshPlayerUi fetch and set the now-playing text
         // again.
         trackTitleView = null;
         // If the service is not bound yet, it is bound with the same play intent and the method
         // returns; the UI refresh then happens in onServiceConnected.
         if (!this.serviceBound) {
            bindRequested = true;
            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
            return;
         }
         refreshPlayerUi();
      }
   }

   @Override
   public final void onItemClick(int index) {
      // Negative indexes from the adapter are ignored.
      if (index < 0)
         return;

      playTrack(index);
      getEventName();
      getActivityTitleForAnalytics();
   }

   /**
    * Stores the first fully visible row, or 0 when no row is fully visible, so
    * refreshPlaylistAdapter can scroll back to it. It also stores the playlist's playback state
    * name and current index. These go to the activity's own preferences, not to the playback
    * preferences that hold shuffle and repeat.
    */
   private void savePlaybackPosition() {
      if (layoutManager != null) {
         int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
         if (listIndex == RecyclerView.NO_POSITION) {
            listIndex = 0;
         }

         SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
         if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
               editor.putInt("listIndex", listIndex);
               Playlist pl = this.playlist;
               if (pl != null) {
                  editor.putString("playerState", pl.playbackState.name());
                  editor.putInt("currentTrack", pl.getCurrentIndex());
               }
               editor.commit();
            }
         }
      }
   }

   /**
    * True when the service holds a playlist that isSameAs this one. AudioServiceReceiver drops
    * every broadcast for which this is false.
    */
   private boolean isPlayingThisPlaylist() {
      return this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist());
   }

   /**
    * Before Android 6.0 the write-settings permission is granted at install time, so the check is
    * skipped there.
    */
   private boolean canWriteSettings() {
      return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ?
            Settings.System.canWrite(this) :
            true;
   }

   @Override
   protected void onRestoreInstanceState(Bundle savedInstanceState) {
      super.onRestoreInstanceState(savedInstanceState);
   }

   @Override
   public void onClick(View view) {
      if (view != null) {
         int clickId = view.getId();
         // Play sends the playlist's current index, or 0 without a playlist, with PLAYER_TYPE 3.
         // Nothing happens until the service is connected.
         if (clickId == R.id.play) {
            if (audioService != null) {
               audioService.setPlaylist(playlist);
               audioService.playerType = 3;
               Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
               int index = playlist != null ? playlist.getCurrentIndex() : 0;
               intent.putExtra("com.mivorio.dev130378.app172387.extra.TRACK_INDEX", index);
               intent.putExtra("com.mivorio.dev130378.app172387.extra.PLAYER_TYPE", 3);
               startService(intent);

               getEventName();
               getActivityTitleForAnalytics();
            }
         } else if (clickId == R.id.pause) {
            if (this.audioService != null) {
               Intent intent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
               startService(intent);
            }
         } else if (clickId == R.id.stop) {
            if (this.audioService != null) {
               Intent intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
               startService(intent);
            }
         } else if (clickId == R.id.prev) {
            // Previous and next go through the service only when it is playing this playlist.
            // Otherwise the playlist's own index moves and the list is redrawn, without starting
            // playback.
            if (isPlayingThisPlaylist()) {
               Intent intent = new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass());
               startService(intent);
            } else if (playlist != null) {
               playlist.previous();
               RecyclerView.Adapter adapter = recyclerView.getAdapter();
               if (adapter != null)
                  adapter.notifyDataSetChanged();
            } else
               Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
         } else if (clickId == R.id.next) {
            if (isPlayingThisPlaylist()) {
               Intent intent = new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass());
               startService(intent);
            } else if (playlist != null) {
               playlist.advance(Playlist.AdvanceReason.MANUAL);
               RecyclerView.Adapter adapter = recyclerView.getAdapter();
               if (adapter != null)
                  adapter.notifyDataSetChanged();
            } else
               Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
         } else if (clickId == R.id.indicator_shuffle) {
            // The toggle reads the stored mode through getPlaylistMode rather than the playlist
            // field.
            if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL)
               setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            else
               setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
         } else if (clickId == R.id.indicator_repeat) {
            // Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, based on REPEAT_MODE
            // in the preferences. valueOf throws if the stored string is not a RepeatMode name.
            Playlist.RepeatMode repeat = Playlist.RepeatMode.valueOf(getPlaybackPreferences().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
            switch (repeat) {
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
   }

   // Add menu items to the context menu
   @Override
   public final void onCreateItemContextMenu(ContextMenu menu, int itemId) {
      // Nothing is added for an invalid index. Track info is offered only for a non-null item, and
      // the ringtone entry also requires phone service.
      if (playlist != null && playlist.isValidIndex(itemId)) {
         AudioItem item = playlist.getItem(itemId);
         if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(MENU_MORE_INFO, itemId, 0, R.string.audio_context_menu_track_info);
         } else
            menu.setHeaderTitle(R.string.audio_context_menu_title);

         if (ringtoneAllowed && hasPhoneService())
            menu.add(MENU_SET_RINGTONE, itemId, 0, R.string.audio_context_menu_ringtone);
         if (notificationAllowed)
            menu.add(MENU_SET_NOTIFICATION, itemId, 0, R.string.audio_context_menu_notification_sound);
         if (alarmAllowed)
            menu.add(MENU_SET_ALARM, itemId, 0, R.string.audio_context_menu_alarm_sound);
         if (shareAllowed)
            menu.add(MENU_SHARE, itemId, 0, R.string.audio_context_menu_share);
      }
   }

   @Override
   public boolean onContextItemSelected(MenuItem item) {
      // The item id is the track index, and -1 marks entries not built by onCreateItemContextMenu.
      int index = item.getItemId();
      if (index == -1)
         return super.onContextItemSelected(item);

      // The group id selects the action. Each case that succeeds returns true. Cases whose checks
      // fail break out to the final return true, so the item still counts as handled. Only an
      // unknown group is passed to the superclass.
      int groupId = item.getGroupId();
      // Opens the progress dialog (id 3); onPrepareDialog starts the fetch for pendingTrackItem.
      if (groupId == MENU_MORE_INFO) {
         if (this.playlist != null) {
            AudioItem audioItem = this.playlist.getItem(index);
            if (audioItem != null) {
               this.pendingTrackItem = audioItem;
               showDialog(3);
            }
         }
         return true;
      }

      switch (groupId) {
      // The three sound cases share one flow. If settings can be written, the storage permission
      // step follows directly. Otherwise the user is sent to the system settings screen first, and
      // onActivityResult resumes with the saved code and index.
      case MENU_SET_RINGTONE:
         if (ringtoneAllowed) {
            if (canWriteSettings()) {
               setRingtoneWithPermission(REQUEST_CODE_RINGTONE, index);
            } else {
               requestWriteSettingsPermission(REQUEST_CODE_RINGTONE, index);
            }
            return true;
         }
         break;

      case MENU_SET_NOTIFICATION:
         if (notificationAllowed) {
            if (canWriteSettings()) {
               setRingtoneWithPermission(REQUEST_CODE_NOTIFICATION, index);
            } else {
               requestWriteSettingsPermission(REQUEST_CODE_NOTIFICATION, index);
            }
            return true;
         }
         break;

      case MENU_SET_ALARM:
         if (alarmAllowed) {
            if (canWriteSettings()) {
               setRingtoneWithPermission(REQUEST_CODE_ALARM, index);
            } else {
               requestWriteSettingsPermission(REQUEST_CODE_ALARM, index);
            }
            return true;
         }
         break;

      case MENU_SHARE:
         if (!shareAllowed) {
            break;
         }
         Intent intent = null;
         if (this.playlist != null) {
            AudioItem audioItem = this.playlist.getItem(index);
            if (audioItem != null) {
               // describeTrack already wraps its text in the listening_to string, so the fallback
               // below applies only when that formatted result is empty.
               String text = describeTrack(audioItem);
               if (text.length() == 0)
                  text = getString(R.string.listening_to, AppColors.getAppName(this, defaultColor));
               intent = new Intent(Intent.ACTION_SEND);
               intent.setType("text/plain");
               intent.putExtra(Intent.EXTRA_TEXT, text);
            } else
               Toast.makeText(Radio6137.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
         } else
            Toast.makeText(Radio6137.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

         if (intent != null) {
            startActivity(intent);
            return true;
         }
         break;

      // Builds a PendingIntent for AudioService's PLAY action on this track. It carries the
      // playlist id, the manager's action prefix, the title, and a second PendingIntent that
      // reloads Radio6137_playlist.json. The cache service receives it as the download's autoplay
      // intent, either directly when bound or through a DOWNLOAD intent with AUTOPLAY set to true.
      case MENU_DOWNLOAD_AND_PLAY_NOW:
         if (this.playlist != null) {
            AudioItem audioItem = this.playlist.getItem(index);
            if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
               // Fresh codes from RequestCodes keep the two PendingIntents apart, because the
               // system reuses a PendingIntent whose intent and request code are equal.
               int requestCode = RequestCodes.next();
               Playlist list = this.playlist;
               String autoPlayTitle = audioItem.title;
               Intent start = new Intent("com.mivorio.dev130378.app172387.audio.action.PLAY", null, this, AudioService.class);
               start.putExtra("com.mivorio.dev130378.app172387.extra.TRACK_INDEX", index);
               start.putExtra("com.mivorio.dev130378.app172387.extra.PLAYER_TYPE", 3);
               if (list != null) {
                  start.putExtra("com.mivorio.dev130378.app172387.extra.PLAYLIST_ID", list.id);
               }
               start.putExtra("com.mivorio.dev130378.app172387.extra.PLAYLIST_MANAGER_PREFIX",
                  Radio6137_PlaylistManager.getActionPrefix());
               if (autoPlayTitle != null && !autoPlayTitle.isEmpty()) {
                  start.putExtra("com.mivorio.dev130378.app172387.extra.TITLE", autoPlayTitle);
               }
               Intent loadPlaylistIntent = Radio6137_PlaylistManager.createLoadIntent(this, "Radio6137_playlist.json");
               start.putExtra("com.mivorio.dev130378.app172387.extra.PLAYLIST_LOAD_INTENT",
                  PendingIntent.getService(this, RequestCodes.next(), loadPlaylistIntent, 0));
               PendingIntent receiver = PendingIntent.getService(this, requestCode, start, 0);
               if (receiver == null) {
                  Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                  return true;
               }
               if (audioCacheService != null) {
                  audioCacheService.download(audioItem.uri, false, true, receiver);
               } else {
                  Intent download = new Intent("com.mivorio.dev130378.app172387.AudioCache.action.DOWNLOAD", null,
                     getApplicationContext(), AudioCacheService.class);
                  download.putExtra("com.mivorio.dev130378.app172387.extra.FROM_URI", audioItem.uri);
                  download.putExtra("com.mivorio.dev130378.app172387.extra.AUTOPLAY", true);
                  download.putExtra("com.mivorio.dev130378.app172387.extra.AUTOPLAY_INTENT", receiver);
                  startService(download);
               }

               getEventName();
               getActivityTitleForAnalytics();
               return true;
            }
         }
         break;

      // Downloads without autoplay. Live streams and non-downloadable items fall through to the
      // final return true, with no action taken.
      case MENU_ALWAYS_DOWNLOAD:
         if (this.playlist != null) {
            AudioItem audioItem = this.playlist.getItem(index);
            if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
               if (audioCacheService != null) {
                  audioCacheService.downloadFile(audioItem.uri);
                  return true;
               }
               Intent download = new Intent("com.mivorio.dev130378.app172387.AudioCache.action.DOWNLOAD", null,
                  getApplicationContext(), AudioCacheService.class);
               download.putExtra("com.mivorio.dev130378.app172387.extra.FROM_URI", audioItem.uri);
               download.putExtra("com.mivorio.dev130378.app172387.extra.AUTOPLAY", false);
               startService(download);
               return true;
            }
         }
         break;

      case MENU_CANCEL_DOWNLOAD:
         if (this.playlist != null && audioCacheService != null) {
            AudioItem audioItem = this.playlist.getItem(index);
            if (audioItem != null) {
               audioCacheService.cancelDownload(audioItem.uri);
               return true;
            }
         }
         break;

      case MENU_PLAY:
      case MENU_PLAY_NOW:
         this.playTrack(index);
         getEventName();
         getActivityTitleForAnalytics();
         return true;

      // Acts only when the selected row is the service's current track within this playlist.
      case MENU_PLAY_OR_PAUSE:
         if (audioService != null && this.playlist != null
               && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(index)) {
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent pause = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
            startService(pause);
            return true;
         }
         break;

      case MENU_STOP_OR_RESTART:
         if (audioService != null && this.playlist != null
               && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(index)) {
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent stop = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
            startService(stop);
            return true;
         }
         break;

      // Resets the stored progress for the track's URI to 0. If this is the service's current
      // track, playback is stopped first. The list is redrawn only when something was done.
      case MENU_RESTART:
         if (audioService != null && this.playlist != null) {
            boolean performed = false;
            if (this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(index)) {
               audioService.playerType = 3;
               audioService.setAutoPlay(false);
               audioService.stopPlayback();
               if (audioCacheService != null) {
                  audioCacheService.updateProgress(playlist.getUri(index), 0);
               }
               performed = true;
            } else if (audioCacheService != null) {
               audioCacheService.updateProgress(playlist.getUri(index), 0);
               performed = true;
            }
            if (performed) {
               RecyclerView.Adapter adapter = recyclerView.getAdapter();
               if (adapter != null) {
                  adapter.notifyDataSetChanged();
                  return true;
               }
            }
         }
         break;

      // Deletes the cached copy directly, or through a DELETE intent that starts the cache service
      // when it is not bound.
      case MENU_REMOVE_FROM_CACHE:
         if (this.playlist != null) {
            AudioItem audioItem = this.playlist.getItem(index);
            if (audioItem != null) {
               if (audioCacheService != null) {
                  audioCacheService.deleteCachedFile(audioItem.uri);
                  return true;
               }
               Intent delete = new Intent("com.mivorio.dev130378.app172387.AudioCache.action.DELETE", null,
                  getApplicationContext(), AudioCacheService.class);
               delete.putExtra("com.mivorio.dev130378.app172387.extra.FROM_URI", audioItem.uri);
               startService(delete);
               return true;
            }
         }
         break;

      default:
         return super.onContextItemSelected(item);
      }
      return true;
   }

   /**
    * Dialog 2 shows track info in a freshly inflated view, kept in trackInfoView for
    * onPrepareDialog and onSaveInstanceState; closing it by OK or cancel clears showingTrackInfo.
    * Dialog 3 is an indeterminate progress dialog. Cancelling it aborts the running fetch and
    * removes the dialog, so it is built again next time.
    */
   @Override
   protected Dialog onCreateDialog(int id) {
      Dialog dialog = null;
      switch (id) {
      case 2: // track info dialog
         LayoutInflater inflater = LayoutInflater.from(this);
         this.trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
         android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
         builder.setTitle(R.string.track_info_dialog_title);
         builder.setView(this.trackInfoView);
         builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialogInterface, int which) {
               showingTrackInfo = false;
            }
         });
         builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialogInterface) {
               showingTrackInfo = false;
            }
         });
         dialog = builder.create();
         break;
      case 3: // Getting track info dialog
         ProgressDialog progressDialog = new ProgressDialog(this);
         progressDialog.setMessage(getString(R.string.getting_track_info));
         progressDialog.setIndeterminate(true);
         progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialogInterface) {
               if (pendingTrackInfoLoader != null) {
                  pendingTrackInfoLoader.cancel(true);
                  pendingTrackInfoLoader = null;
                  pendingTrackItem = null;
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
   protected void onPrepareDialog(int id, Dialog dialog) {
      super.onPrepareDialog(id, dialog);

      switch (id) {
      // The title falls back to track_has_no_title. For artist, album, year, stream info and
      // description, the heading, divider line and text are shown only when the value is
      // non-empty; otherwise all three are set to GONE.
      case 2:
         if (this.showingTrackInfo && this.trackInfoView != null) {
            TextView titleText = (TextView) this.trackInfoView.findViewById(R.id.title_text);
            if (titleText != null) {
               titleText.setText(
                  this.trackInfoTitle != null && this.trackInfoTitle.length() > 0 ?
                     this.trackInfoTitle :
                     getString(R.string.track_has_no_title));
            }
            View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
            View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
            TextView artistText = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
            if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
               if (artistHeading != null)
                  artistHeading.setVisibility(View.VISIBLE);
               if (artistLine != null)
                  artistLine.setVisibility(View.VISIBLE);
               if (artistText != null) {
                  artistText.setText(this.trackInfoArtist);
                  artistText.setVisibility(View.VISIBLE);
               }
            } else {
               if (artistHeading != null)
                  artistHeading.setVisibility(View.GONE);
               if (artistLine != null)
                  artistLine.setVisibility(View.GONE);
               if (artistText != null) {
                  artistText.setVisibility(View.GONE);
               }
            }
            View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
            View albumLine = this.trackInfoView.findViewById(R.id.album_line);
            TextView albumText = (TextView) this.trackInfoView.findViewById(R.id.album_text);
            if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
               if (albumHeading != null)
                  albumHeading.setVisibility(View.VISIBLE);
               if (albumLine != null)
                  albumLine.setVisibility(View.VISIBLE);
               if (albumText != null) {
                  albumText.setText(this.trackInfoAlbum);
                  albumText.setVisibility(View.VISIBLE);
               }
            } else {
               if (albumHeading != null)
                  albumHeading.setVisibility(View.GONE);
               if (albumLine != null)
                  albumLine.setVisibility(View.GONE);
               if (albumText != null) {
                  albumText.setVisibility(View.GONE);
               }
            }
            View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
            View yearLine = this.trackInfoView.findViewById(R.id.year_line);
            TextView yearText = (TextView) this.trackInfoView.findViewById(R.id.year_text);
            if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
               if (yearHeading != null)
                  yearHeading.setVisibility(View.VISIBLE);
               if (yearLine != null)
                  yearLine.setVisibility(View.VISIBLE);
               if (yearText != null) {
                  yearText.setText(this.trackInfoYear);
                  yearText.setVisibility(View.VISIBLE);
               }
            } else {
               if (yearHeading != null)
                  yearHeading.setVisibility(View.GONE);
               if (yearLine != null)
                  yearLine.setVisibility(View.GONE);
               if (yearText != null) {
                  yearText.setVisibility(View.GONE);
               }
            }
            View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
            View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
            TextView shoutcastText = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
            if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
               if (shoutcastHeading != null)
                  shoutcastHeading.setVisibility(View.VISIBLE);
               if (shoutcastLine != null)
                  shoutcastLine.setVisibility(View.VISIBLE);
               if (shoutcastText != null) {
                  shoutcastText.setText(this.trackInfoShoutcast);
                  shoutcastText.setVisibility(View.VISIBLE);
               }
            } else {
               if (shoutcastHeading != null)
                  shoutcastHeading.setVisibility(View.GONE);
               if (shoutcastLine != null)
                  shoutcastLine.setVisibility(View.GONE);
               if (shoutcastText != null) {
                  shoutcastText.setVisibility(View.GONE);
               }
            }
            View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
            View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
            TextView descriptionText = (TextView) this.trackInfoView.findViewById(R.id.description_text);
            if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
               if (descriptionHeading != null)
                  descriptionHeading.setVisibility(View.VISIBLE);
               if (descriptionLine != null)
                  descriptionLine.setVisibility(View.VISIBLE);
               if (descriptionText != null) {
                  descriptionText.setText(this.trackInfoDescription);
                  descriptionText.setVisibility(View.VISIBLE);

                  // Restore the saved scroll position
                  final ScrollView scroller = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                  if (scroller != null) {
                     // Posted so the scroll happens after layout, once the description's height is
                     // known.
                     scroller.post(new Runnable() {
                        @Override
                        public final void run() {
                           scroller.scrollTo(0, Radio6137.this.trackInfoScrollY);
                        }
                     });
                  }
               }
            } else {
               if (descriptionHeading != null)
                  descriptionHeading.setVisibility(View.GONE);
               if (descriptionLine != null)
                  descriptionLine.setVisibility(View.GONE);
               if (descriptionText != null) {
                  descriptionText.setVisibility(View.GONE);
               }
            }
         }
         break;
      case 3:
         // Dialog 3 starts the fetch whose result is shown in dialog 2.
         final AudioItem audioItem = this.pendingTrackItem;
         if (audioItem != null) {
            // For live streams, stream info is fetched only when the URI is not null and not equal
            // to lastBadHtml. Otherwise the dialog opens at once with ShoutcastInfo.empty(), which
            // leaves the stream section empty.
            if (audioItem.type.isLiveStream()) {
               // Network stream
               if (isNotLastBadHtml(audioItem.uri)) {
                  this.pendingTrackItem = audioItem;
                  StreamInfoTask.ResultListener streamListener = new Radio6137_ShoutcastListener(this, audioItem);
                  StreamInfoTask streamTask = new StreamInfoTask(streamListener);
                  pendingTrackInfoLoader = streamTask;
                  streamTask.execute(audioItem.uri);
               } else {
                  showTrackInfoDialog(audioItem, ShoutcastInfo.empty());
               }
               break;
            }
            // Assets are read from the app package through a file descriptor, prefixed with the
            // playlist folder when it is set. Any other item gets a remote metadata fetch by its
            // URI.
            this.pendingTrackItem = audioItem;
            TrackInfoCallback metadataListener = new Radio6137_TrackInfoCallback(this, audioItem);
            if (audioItem.isAsset()) {
               AudioMetadataTask metadataTask = new AudioMetadataTask(metadataListener);
               pendingTrackInfoLoader = metadataTask;
               try {
                  String filename = audioItem.uri;
                  String path = playlist != null ? playlist.folder : null;
                  String assetPath = path != null && !"".equals(path) ? path + "/" + filename : filename;
                  metadataTask.execute(getAssets().openFd(assetPath));
               } catch (IOException e) {
                  // If the asset cannot be opened, the fetch state is cleared and
                  // Radio6137_TrackInfoRunnable is posted for this item.
                  e.printStackTrace();
                  pendingTrackInfoLoader = null;
                  pendingTrackItem = null;
                  if (handler != null) {
                     handler.post(new Radio6137_TrackInfoRunnable(this, audioItem));
                  }
               }
               break;
            }
            RemoteTrackInfoTask remoteTask = new RemoteTrackInfoTask(metadataListener);
            pendingTrackInfoLoader = remoteTask;
            remoteTask.execute(audioItem.uri);
         } else if (handler != null) {
            // With no pending item, an error runnable is posted instead.
            handler.post(new Radio6137_TrackInfoErrorRunnable(this));
         }
         break;
      }
   }

   /**
    * Receives a fetch result. The fetch state is cleared at once, and the UI work is posted to the
    * handler created on the activity's thread. That work removes the progress dialog, fills the
    * fields, resets the scroll offset to 0 and shows dialog 2.
    */
   void showTrackInfoDialog(final AudioItem item, final ShoutcastInfo info) {
      pendingTrackInfoLoader = null;
      pendingTrackItem = null;
      if (handler != null) {
         handler.post(new Runnable() {
            @Override
            public final void run() {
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
    * Compares the info with ShoutcastInfo.empty() by reference. With real stream info, the title
    * gets the current song after a blank line, and the stream block lists online state, current
    * and unique listeners, peak listeners, max listeners and bitrate, one per line. Artist, album
    * and year are always cleared here.
    */
   private void setTrackInfo(AudioItem item, ShoutcastInfo info) {
      String shoutcast;
      if (info != null && info != ShoutcastInfo.empty()) {
         String nl = System.getProperty("line.separator");
         trackInfoTitle = info.getSongTitle().length() > 0 ? item.title + nl + nl + info.getSongTitle() : item.title;
         shoutcast = getString(info.online != 0 ?
               R.string.metadata_status_online : R.string.metadata_status_offline)
            + nl + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners)
            + nl + getString(R.string.metadata_peak_listeners, info.peakListeners)
            + nl + getString(R.string.metadata_max_listeners, info.maxListeners)
            + nl + getString(R.string.metadata_bitrate, info.bitrate);
      } else {
         trackInfoTitle = item.title;
         shoutcast = "";
      }
      trackInfoShoutcast = shoutcast;
      trackInfoArtist = "";
      trackInfoAlbum = "";
      trackInfoYear = "";
      trackInfoDescription = item.description;
   }

   /**
    * Returns false for a missing service or a null or empty name. Otherwise it checks whether the
    * file exists at the path the cache service maps the name to.
    */
   private boolean cachedFileExists(AudioCacheService cacheService, String localName) {
      return cacheService != null && localName != null && localName.length() > 0
            && new File(cacheService.getCachedPath(localName)).exists();
   }

   @Override
   public boolean onOptionsItemSelected(MenuItem item) {
      // success decides whether the superclass also sees the item. The shuffle cases leave it
      // false, so after applying the mode they are passed on as well.
      boolean success = false;

      switch (item.getItemId()) {

      case R.id.repeat_mode_off:
         if (this.playlist != null) {
            setRepeatMode(Playlist.RepeatMode.OFF, null);
            success = true;
         }
         break;

      case R.id.repeat_mode_single:
         if (this.playlist != null) {
            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
            success = true;
         }
         break;

      case R.id.repeat_mode_all:
         if (this.playlist != null) {
            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
            success = true;
         }
         break;

      case R.id.shuffle_mode_off:
         setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
         break;

      case R.id.shuffle_mode_on:
         setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
         break;

      case R.id.goto_current_track:
         Toast.makeText(Radio6137.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
         success = true;
         break;

      // Refresh saves the list position, starts a fresh expansion and shows the spinner. The
      // spinner stays until a PLAYLIST_EXPANDED or ERROR_EXPANDING broadcast hides it.
      case R.id.refresh:
         savePlaybackPosition();
         expandPlaylist();
         getEventName();
         getActivityTitleForAnalytics();
         success = true;
         break;

      case R.id.stop:
         if (this.audioService != null) {
            Intent intent = new Intent(this.audioService.getStopAction(), null, Radio6137.this, this.audioService.getClass());
            startService(intent);
         }
         success = true;
         break;

      case R.id.share:
         // The share text prefers the service's now-playing text while the service is active,
         // ignoring the no_track placeholder, and appends a remote item's URI. Otherwise it
         // describes the playlist's current item. With neither, it falls back to the app name.
         String text = "";
         if (this.audioService != null && this.audioService.isActive()) {
            String nowPlayingText = this.audioService.getNowPlayingText();
            if (nowPlayingText != null && nowPlayingText.length() > 0 && !nowPlayingText.equals(getString(R.string.no_track))) {
               text = getString(R.string.listening_to, nowPlayingText);
            }
            AudioItem currentItem = this.audioService.getCurrentItem();
            if (currentItem != null && currentItem.isRemote()) {
               if (text.length() > 0)
                  text += " ";
               text += currentItem.uri;
            }
         } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
            text = describeTrack(this.playlist.getCurrentItem());
         }

         if (text.length() == 0)
            text = getString(R.string.listening_to, AppColors.getAppName(this, defaultColor));
         Intent intent = new Intent(Intent.ACTION_SEND);
         intent.setType("text/plain");
         intent.putExtra(Intent.EXTRA_TEXT, text);
         startActivity(intent);
         success = true;
         break;

      default:
         break;
      }
      return success ? true : super.onOptionsItemSelected(item);
   }

   @Override
   public boolean onCreateOptionsMenu(Menu menu) {
      MenuInflater inflater = getMenuInflater();
      inflater.inflate(R.menu.radio_list_options_menu, menu);

      // The share item is forced into the action bar when allowed. The refresh item stays only
      // when needRefreshAction is set, and its reference is kept so a spinner requested before the
      // menu existed can be shown now.
      if (showShareAction) {
         MenuItem shareItem = menu.findItem(R.id.share);
         if (shareItem != null) {
            shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            if (shareItem != null) {
               shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
               shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
         }
      } else {
         menu.removeItem(R.id.share);
      }

      if (needRefreshAction) {
         refreshItem = menu.findItem(R.id.refresh);
         if (startProgressWhenReady)
            showRefreshAction();
      } else {
         refreshItem = null;
         menu.removeItem(R.id.refresh);
      }

      return super.onCreateOptionsMenu(inflater, menu, true);
   }

   @Override
   public boolean onPrepareOptionsMenu(Menu menu) {
      return super.onPrepareOptionsMenu(menu);
   }

   private void showToast(String msg) {
      if (msg != null && msg.length() > 0) {
         if (this.toast == null)
            this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
         if (this.toast != null) {
            this.toast.setText(msg);
            this.toast.show();
         }
      }
   }

   /**
    * The pause button replaces play only when the service is playing this playlist. If the service
    * is playing another playlist, play is still shown.
    */
   private void updatePlayPauseButtons(boolean playing) {
      boolean isPlayingThisList = playing && isPlayingThisPlaylist();
      if (playButton == null) {
         playButton = (ImageButton) findViewById(R.id.play);
      }
      if (playButton != null) {
         if (isPlayingThisList)
            playButton.setVisibility(View.GONE);
         else
            playButton.setVisibility(View.VISIBLE);
      }
      if (pauseButton == null) {
         pauseButton = (ImageButton) findViewById(R.id.pause);
      }
      if (pauseButton != null) {
         if (isPlayingThisList)
            pauseButton.setVisibility(View.VISIBLE);
         else
            pauseButton.setVisibility(View.GONE);
      }
   }

   /**
    * Replaces the refresh item with the refresh_progress view. If the menu is not built yet, the
    * request is remembered and onCreateOptionsMenu applies it.
    */
   private void showRefreshAction() {
      if (refreshItem != null) {
         android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
         startProgressWhenReady = false;
      } else {
         startProgressWhenReady = true;
      }
   }

   /**
    * Also cancels a deferred request, so a later menu build shows the plain item.
    */
   private void hideRefreshAction() {
      if (refreshItem != null) {
         android.support.v4.view.MenuItemCompat.setActionView(refreshItem, null);
      }
      startProgressWhenReady = false;
   }

   /**
    * Needs the time view to have been looked up; the label is made visible as blinking starts.
    */
   private void startBlinker() {
      if (blinker != null && timeCurrentView != null) {
         blinker.start();
         timeCurrentView.setVisibility(View.VISIBLE);
      }
   }

   private void stopBlinker() {
      if (blinker != null) {
         blinker.stop();
      }
   }

   private void resetProgress() {
      if (seekBar == null)
         seekBar = (SeekBar) findViewById(R.id.seekbar);
      if (seekBar != null)
         seekBar.setProgress(0);
      setTimeText("0:00");
   }

   @Override
   public void onBackPressed() {
      super.onBackPressed();
   }

   @Override
   protected void onStart() {
      super.onStart();

      this.playbackMode = PodcastPreferences.getPlayerType(this);
      // Don't bind if already bound or a bind was requested
      if (!serviceBound && !bindRequested) {
         // The bind uses a START intent carrying PLAYER_TYPE 3. BIND_AUTO_CREATE creates the
         // service if it is not running.
         bindRequested = true;
         Intent service = new Intent("com.mivorio.dev130378.app172387.audio.action.START", null, this, AudioService.class);
         service.putExtra("com.mivorio.dev130378.app172387.extra.PLAYER_TYPE", 3);
         bindService(service, playbackConnection, Context.BIND_AUTO_CREATE);
      }
      // cacheBound is set before the connection arrives, so onStop unbinds even if
      // onServiceConnected never ran.
      if (!cacheBound) {
         bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
         cacheBound = true;
      }

      // Each receiver is created and registered only when its field is null, and onStop
      // unregisters and nulls it. As a result, each start registers one of each.
      if (this.audioServiceReceiver == null) {
         IntentFilter filter = new IntentFilter("com.mivorio.dev130378.app172387.broadcast.STATE_CHANGED");
         filter.addAction("com.mivorio.dev130378.app172387.broadcast.NOW_PLAYING_TEXT_CHANGED");
         filter.addAction("com.mivorio.dev130378.app172387.broadcast.POSITION_CHANGED");
         filter.addAction("com.mivorio.dev130378.app172387.broadcast.TRACK_CHANGED");
         filter.addAction("com.mivorio.dev130378.app172387.broadcast.ERROR");
         filter.addCategory(Intent.CATEGORY_DEFAULT);
         this.audioServiceReceiver = new AudioServiceReceiver();
         if (this.audioServiceReceiver != null)
            localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
      }

      if (this.setRingtoneReceiver == null) {
         IntentFilter filter = new IntentFilter("com.mivorio.dev130378.app172387.SetRingtoneService.RINGTONE_SET");
         filter.addAction("com.mivorio.dev130378.app172387.SetRingtoneService.ERROR");
         filter.addCategory(Intent.CATEGORY_DEFAULT);
         this.setRingtoneReceiver = new SetRingtoneReceiver();
         if (this.setRingtoneReceiver != null)
            localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
      }

      if (playlistManagerReceiver == null) {
         IntentFilter filter = new IntentFilter(
            "com.mivorio.dev130378.app172387.Radio6137.PlaylistManager.broadcast.PLAYLIST_LOADED");
         filter.addAction("com.mivorio.dev130378.app172387.Radio6137.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
         filter.addAction("com.mivorio.dev130378.app172387.Radio6137.PlaylistManager.broadcast.PLAYLIST_SAVED");
         filter.addAction("com.mivorio.dev130378.app172387.Radio6137.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
         filter.addAction("com.mivorio.dev130378.app172387.Radio6137.PlaylistManager.broadcast.ERROR");
         filter.addCategory(Intent.CATEGORY_DEFAULT);
         playlistManagerReceiver = new PlaylistManagerReceiver();
         if (playlistManagerReceiver != null) {
            localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
         }
      }

      // audioService may still hold the reference from before onStop, because only onDestroy
      // clears it. Before the first connection it is null and nothing happens.
      refreshPlayerUi();
   }

   /**
    * Carries the service's current track over before handing pl to the service. Callers assign pl
    * to this.playlist first, so matches compares the service playlist with the new one. An
    * unrelated service playlist ends the method with no change. In the remaining cases pl takes
    * the service's playback state and is installed.
    */
   private void applyPlaylistToService(Playlist pl) {
      if (this.audioService != null && pl != null) {
         Playlist svcPl = this.audioService.getPlaylist();
         if (svcPl != null) {
            Playlist.ensureInitialized();
            if (!svcPl.matches(this.playlist)) {
               if (!svcPl.isSameAs(pl)) {
                  return;
               }
               // Carry the service's current track over to the new playlist
               int index = svcPl.getCurrentIndex();
               // The service's index is kept only while it still points at the service's current
               // item. Otherwise that item is searched in pl by identity and then by URI. For
               // example, if the service is at index -1 and its current item sits at 5 in pl, pl's
               // index becomes 5; a miss leaves -1, which isValidIndex rejects.
               if (index == -1 || !AudioItem.areSame(svcPl.getItem(index), this.audioService.getCurrentItem())) {
                  AudioItem current = this.audioService.getCurrentItem();
                  if (current != null) {
                     index = pl.indexOf(current);
                     if (index == -1) {
                        index = pl.indexOfUri(current.uri);
                     }
                  } else {
                     index = -1;
                  }
               }
               if (pl.isValidIndex(index)) {
                  pl.setCurrentIndex(index);
               }
            }
            pl.playbackState = this.audioService.getState();
         }
         this.audioService.setPlaylist(pl);
         this.audioService.playerType = 3;
      }
   }

   /**
    * Only expandable playlists are refreshed. An EXPANDED status starts a new expansion, a SAVED
    * status reloads the JSON with a one-day maximum age, and any other status does nothing.
    */
   @Override
   protected void onRestart() {
      super.onRestart();

      if (this.playlistExpandable) {
         AdLoader.reset();

         PlaylistStatus status = Radio6137_PlaylistManager.getStatus(this);
         if (status == PlaylistStatus.EXPANDED) {
            expandPlaylist();
            return;
         }
         if (status == PlaylistStatus.SAVED) {
            loadPlaylist(86400000L);
         }
      }
   }

   private String getRingtoneTypeLabel(int type) {
      int label;
      switch (type) {
      case RingtoneManager.TYPE_RINGTONE:
         label = R.string.ringtone;
         break;
      case RingtoneManager.TYPE_NOTIFICATION:
         label = R.string.notification_sound;
         break;
      case RingtoneManager.TYPE_ALARM:
         label = R.string.alarm_sound;
         break;
      default:
         throw new IllegalArgumentException("Invalid type: " + type);
      }
      return getString(label);
   }

   /**
    * A missing TelephonyManager counts as having phone service; only PHONE_TYPE_NONE counts as
    * none.
    */
   private boolean hasPhoneService() {
      TelephonyManager telMan =
         (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
      return telMan == null || telMan.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
   }

   /**
    * Builds the title followed by the non-empty parts among artist, album and year, in
    * parentheses. For example, title Song, artist A, year 1999 and no album give "Song (A, 1999)".
    * A remote item also gets its URI after a space. Without a title the URI alone is used, and a
    * null item gives an empty name. The result is always wrapped in listening_to.
    */
   private String describeTrack(AudioItem cur) {
      String name = "";
      if (cur != null) {
         if (cur.title != null && cur.title.length() > 0) {
            name = cur.title;

            String artist = cur.artist;
            String album = cur.album;
            String year = cur.year;
            boolean showArtist = artist != null && artist.length() > 0;
            boolean showAlbum = album != null && album.length() > 0;
            boolean showYear = year != null && year.length() > 0;
            if (showArtist || showAlbum || showYear) {
               name += " (";
               if (showArtist) {
                  name += artist;
                  if (showAlbum) {
                     name += ", " + album;
                  }
                  if (showYear) {
                     name += ", " + year;
                  }
               } else if (showAlbum) {
                  name += album;
                  if (showYear) {
                     name += ", " + year;
                  }
               } else if (showYear) {
                  name += year;
               }
               name += ")";
            }
            if (cur.isRemote()) {
               if (name.length() > 0)
                  name += " ";
               name += cur.uri;
            }
         } else if (cur.uri != null && cur.uri.length() > 0) {
            name = cur.uri;
         }
      }
      return getString(R.string.listening_to, name);
   }

   @Override
   protected void onDestroy() {
      // Cancels an unfinished track info fetch and drops the service reference; unbinding has
      // already happened in onStop.
      if (pendingTrackInfoLoader != null) {
         pendingTrackInfoLoader.cancel(true);
         pendingTrackInfoLoader = null;
      }
      stopBlinker();
      pendingTrackItem = null;
      audioService = null;
      super.onDestroy();
   }

   @Override
   protected void onStop() {
      super.onStop();

      // An expandable playlist is saved unless the manager is already saving or expanding, so a
      // save never starts during those operations.
      if (playlistExpandable && !Radio6137_PlaylistManager.isSavingOrExpanding(this))
         savePlaylist();

      // The sync task reads activity fields in the background, so it is cancelled before the cache
      // service reference is cleared below.
      if (cacheSyncTask != null) {
         cacheSyncTask.cancel(true);
         cacheSyncTask = null;
      }

      // Unbinds if bound or a bind is pending. Resetting bindRequested lets the next onStart bind
      // again.
      if (serviceBound || bindRequested) {
         // Unbinding while a bind is still pending also withdraws that bind.
         unbindService(playbackConnection);
         serviceBound = false;
         bindRequested = false;
      }
      if (cacheBound) {
         unbindService(cacheConnection);
         cacheBound = false;
         audioCacheService = null;
      }

      if (audioServiceReceiver != null) {
         localBroadcastManager.unregisterReceiver(audioServiceReceiver);
         audioServiceReceiver = null;
      }

      if (setRingtoneReceiver != null) {
         localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
         setRingtoneReceiver = null;
      }

      if (playlistManagerReceiver != null) {
         localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
         playlistManagerReceiver = null;
      }

      // Only callbacks posted on the time view are removed. seekBar and trackTitleView are
      // dropped, so they are looked up again after the next start.
      if (timeCurrentView != null) {
         timeCurrentView.removeCallbacks(progressRunnable);
      }

      trackTitleView = null;
      seekBar = null;

      hideRefreshAction();
   }

   @Override
   public void onSaveInstanceState(Bundle outState) {
      super.onSaveInstanceState(outState);

      // The keys mirror those read in onCreate. TrackInfoScrollY is written only while dialog 2 is
      // showing; otherwise onCreate reads its default of 0.
      if (pendingTrackItem != null) {
         outState.putParcelable("GettingTrackInfo", pendingTrackItem);
      }
      outState.putString("LastBad7Html", lastBadHtml);
      outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
      if (showingTrackInfo && this.trackInfoView != null) {
         View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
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

      outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
      outState.putBoolean("NeedRefreshAction", this.needRefreshAction);

      outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);

      outState.putString("StatusText", statusText);
   }

   @Override
   protected void onResume() {
      super.onResume();
   }

   /**
    * Asks Radio6137_PlaylistManager to load Radio6137_playlist.json with the given maximum age in
    * milliseconds. The result arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter
    * leads to expandPlaylist.
    */
   private void loadPlaylist(long maxAgeMillis) {
      Intent intent = new Intent(
         "com.mivorio.dev130378.app172387.Radio6137.PlaylistManager.action.LOAD",
         null,
         this, Radio6137_PlaylistManager.class);
      intent.putExtra("com.mivorio.dev130378.app172387.PlaylistManager.extra.FILENAME",
         "Radio6137_playlist.json");
      intent.putExtra("com.mivorio.dev130378.app172387.PlaylistManager.extra.MAX_AGE_MILLISECS",
         maxAgeMillis);
      startService(intent);
   }

   /**
    * Sets the manager's current playlist to one built from an expander holding this screen's path,
    * id and modes. It then starts EXPAND with the four resource array ids and the JSON filename,
    * asking the manager to save the playlist after expanding. The spinner stays up until the
    * expanded or error broadcast arrives.
    */
   private void expandPlaylist() {
      Intent intent = new Intent(
         "com.mivorio.dev130378.app172387.Radio6137.PlaylistManager.action.EXPAND",
         null,
         getApplicationContext(),
         Radio6137_PlaylistManager.class);
      Playlist.PlaylistExpander exp = new Playlist.PlaylistExpander(this);
      exp.path = "Radio6137/radio_playlist_172387_130378_6137";
      exp.source = Playlist.PlaylistSource.AUTOMATIC;
      exp.shuffleMode = this.getPlaylistMode();
      exp.repeatMode = Playlist.RepeatMode.OFF;
      exp.id = this.getClass().getName();
      Radio6137_PlaylistManager.setCurrentPlaylist(exp.build());
      intent.putExtra("com.mivorio.dev130378.app172387.PlaylistManager.extra.FILES_RES_ID",
         R.array.Radio6137_track_files);
      intent.putExtra("com.mivorio.dev130378.app172387.PlaylistManager.extra.TITLES_RES_ID",
         R.array.Radio6137_track_titles);
      intent.putExtra("com.mivorio.dev130378.app172387.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
         R.array.Radio6137_track_descriptions);
      intent.putExtra("com.mivorio.dev130378.app172387.PlaylistManager.extra.TRACK_TYPES_RES_ID",
         R.array.Radio6137_track_types);
      intent.putExtra("com.mivorio.dev130378.app172387.PlaylistManager.extra.FILENAME",
         "Radio6137_playlist.json");
      intent.putExtra("com.mivorio.dev130378.app172387.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
         true);
      startService(intent);

      showRefreshAction();
   }

   /**
    * The playlist is handed over through setCurrentPlaylist; the intent itself carries only the
    * filename.
    */
   private void savePlaylist() {
      Intent intent = new Intent(
         "com.mivorio.dev130378.app172387.Radio6137.PlaylistManager.action.SAVE",
         null,
         this,
         Radio6137_PlaylistManager.class);
      intent.putExtra("com.mivorio.dev130378.app172387.PlaylistManager.extra.FILENAME",
         "Radio6137_playlist.json");
      Radio6137_PlaylistManager.setCurrentPlaylist(playlist);
      startService(intent);
   }

   @Override
   protected void onPause() {
      super.onPause();

      // Runs on every pause, including pauses before a configuration change, so the list position
      // is always stored before recreation.
      savePlaybackPosition();

      this.configChanging = false;
   }

   @Override
   protected void onUserLeaveHint() {
   }

   private void setTimeText(String text) {
      if (timeCurrentView == null)
         timeCurrentView = (TextView) findViewById(R.id.time_current);
      if (timeCurrentView != null) {
         timeCurrentView.setText(text);
      }
   }

   /**
    * Always records the text in statusText, even when the view cannot be found, so the text
    * reaches the saved state.
    */
   private void setTrackTitle(String title) {
      statusText = title;
      if (trackTitleView == null)
         trackTitleView = (TextView) findViewById(R.id.track_title);
      if (trackTitleView != null) {
         trackTitleView.setText(title);
      }
   }

   /**
    * Does nothing unless the service is playing this playlist. The title is set only while
    * trackTitleView is uncached, so broadcasts keep control of it afterwards. Removing
    * progressRunnable before posting it keeps a single polling loop.
    */
   private void refreshPlayerUi() {
      if (audioService != null && isPlayingThisPlaylist()) {
         if (audioService.isActive()) {
            if (trackTitleView == null) {
               setTrackTitle(audioService.getNowPlayingText());
            }
            int position = audioService.getPosition();
            setTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");
            if (audioService.isPlaying() && timeCurrentView != null) {
               timeCurrentView.removeCallbacks(progressRunnable);
               timeCurrentView.postDelayed(progressRunnable, 1000L);
            }
         } else {
            setTimeText("0:00");
         }
         updatePlayPauseButtons(audioService.isPlaying());
      }
   }

   /**
    * The second parameter carries the track index from the context menu. It is passed on as the
    * first argument of setAsRingtone. The request code selects the
    * sound type (1 ringtone, 2 notification, 3 alarm). Both values are parked in fields because
    * the storage permission answer arrives later, in onRequestPermissionsResult.
    */
   private void setRingtoneWithPermission(int requestCode, int trackIndex) {
      pendingRequestCode = requestCode;
      pendingTrackIndex = trackIndex;

      // Without storage permission, either a rationale dialog comes first or the system prompt
      // appears at once. Either way the answer returns to onRequestPermissionsResult with the
      // request code, while the track index waits in pendingTrackIndex.
      if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
            != PackageManager.PERMISSION_GRANTED) {
         if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            showPermissionDialog(
                  getString(R.string.file_save_permission_request),
                  new DialogInterface.OnClickListener() {
                     @Override
                     public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                           case DialogInterface.BUTTON_POSITIVE:
                              ActivityCompat.requestPermissions(
                                    Radio6137.this,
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
                  },
                  new DialogInterface.OnCancelListener() {
                     @Override
                     public final void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                     }
                  }
            );
            return;
         }
         ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
         return;
      }

      // The permission is already held, so the action runs at once and the pending pair is
      // cleared.
      switch (requestCode) {
         case REQUEST_CODE_RINGTONE:
            setAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
            break;
         case REQUEST_CODE_NOTIFICATION:
            setAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
            break;
         case REQUEST_CODE_ALARM:
            setAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
            break;
         default:
            break;
      }
      pendingRequestCode = -1;
      pendingTrackIndex = -1;
   }

   private void showPermissionDialog(String message,
                                     DialogInterface.OnClickListener clickListener,
                                     DialogInterface.OnCancelListener cancelListener) {
      // The same click listener serves OK and Cancel; it tells them apart by the which argument.
      new android.support.v7.app.AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, clickListener)
            .setNegativeButton(android.R.string.cancel, clickListener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
   }

   // Handles the response to a storage permission request
   @Override
   public void onRequestPermissionsResult(int requestCode,
                                          String[] permissions,
                                          int[] grantResults) {
      // Denied or empty results do nothing. The pending pair is cleared in every case, including
      // unrelated codes that are passed to the superclass.
      switch (requestCode) {
         case REQUEST_CODE_RINGTONE:
            if (grantResults.length > 0
                  && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
               setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
            }
            break;
         case REQUEST_CODE_NOTIFICATION:
            if (grantResults.length > 0
                  && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
               setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;
         case REQUEST_CODE_ALARM:
            if (grantResults.length > 0
                  && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
               setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
            }
            break;
         default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
      }
      pendingRequestCode = -1;
      pendingTrackIndex = -1;
   }

   private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
      // Kept for onActivityResult()
      pendingRequestCode = requestCode;
      pendingTrackIndex = trackIndex;

      // OK opens the system write-settings screen for this package with
      // REQUEST_CODE_WRITE_SETTINGS, and the pending pair stays set for onActivityResult. Cancel,
      // back or dismiss clears the pair.
      DialogInterface.OnClickListener listener =
            new DialogInterface.OnClickListener() {
               @Override
               public final void onClick(DialogInterface dialog, int which) {
                  switch (which) {
                     case DialogInterface.BUTTON_POSITIVE:
                        // Open the system screen for granting the write settings permission
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev130378.app172387"));
                        startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS);
                        break;
                     case DialogInterface.BUTTON_NEGATIVE:
                     default:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                  }
               }
            };

      showPermissionDialog(
            getString(R.string.write_settings_permission_request),
            listener,
            new DialogInterface.OnCancelListener() {
               @Override
               public final void onCancel(DialogInterface dialog) {
                  pendingRequestCode = -1;
                  pendingTrackIndex = -1;
               }
            });
   }

   @Override
   protected void onActivityResult(int requestCode, int resultCode, Intent data) {
      // The result code is ignored and the permission is checked again directly. If it is now
      // granted and a request is pending, setRingtoneWithPermission continues to the storage
      // permission step.
      if (requestCode == REQUEST_CODE_WRITE_SETTINGS) {
         if (canWriteSettings()) {
            if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
               setRingtoneWithPermission(pendingRequestCode, pendingTrackIndex);
            }
         } else {
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
         }
      }

      super.onActivityResult(requestCode, resultCode, data);
   }

   /**
    * Creates the adapter on first use, with this activity as both the item-click and context-menu
    * listener; otherwise it swaps the playlist into the existing adapter. The scroll target is the
    * row stored by savePlaybackPosition.
    */
   private void refreshPlaylistAdapter() {
      if (this.recyclerView == null)
         return;
      if (this.recyclerView.getAdapter() == null) {
         recyclerView.setAdapter(new AudioListAdapter(this,
               this, this, playlist, R.layout.audio_list_row_radio6137));
      } else {
         AudioListAdapter adapter = (AudioListAdapter) this.recyclerView.getAdapter();
         if (adapter != null) {
            adapter.setPlaylist(playlist);
         }
      }
      SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
      if (prefs != null) {
         int listIndex = prefs.getInt("listIndex", 0);
         if (this.layoutManager != null) {
            this.layoutManager.scrollToPosition(listIndex);
         }
      }

      // Start a pending autoplay now that the playlist is available
      if (this.playlist != null && this.audioService != null) {
         if (autoPlayTrack >= 0) {
            boolean samePlaylist = playlist.isSameAs(this.audioService.getPlaylist());
            // A track starts only if the service is stopped, or paused on a different playlist,
            // because && binds tighter than ||. For example, if the service is paused on this same
            // playlist, nothing starts, yet autoPlayTrack is still reset to -1.
            if (this.audioService.isStopped() || this.audioService.isPaused() && !samePlaylist) {
               this.playTrack(autoPlayTrack);
            }
            autoPlayTrack = -1;
         } else {
            // Without an autoplay track or flag, the method returns early and leaves
            // autoPlayPending unchanged.
            if (!autoPlayPending) {
               return;
            }
            boolean samePlaylist = playlist.isSameAs(this.audioService.getPlaylist());
            if (this.audioService.isStopped() || this.audioService.isPaused() && !samePlaylist) {
               this.playTrack(0);
            }
         }
         autoPlayPending = false;
      }
   }

   /**
    * A named preferences file, separate from getPreferences, that holds PLAYLIST_MODE and
    * REPEAT_MODE.
    */
   private SharedPreferences getPlaybackPreferences() {
      return getSharedPreferences("com.mivorio.dev130378.app172387.AudioActivity", Context.MODE_PRIVATE);
   }

   /**
    * A stored PLAYLIST_MODE wins. Without one, the playlist's mode is used, then the service's,
    * then SEQUENTIAL. A stored string that is not a ShuffleMode name makes valueOf throw.
    */
   private Playlist.ShuffleMode getPlaylistMode() {
      Playlist.ShuffleMode mode = getPlaybackPreferences().contains("PLAYLIST_MODE") ? Playlist.ShuffleMode.valueOf(getPlaybackPreferences().getString("PLAYLIST_MODE", null)) : null;
      if (mode == null) {
         if (playlist != null) {
            return playlist.shuffleMode;
         }
         if (audioService != null) {
            return audioService.getShuffleMode();
         }
         mode = Playlist.ShuffleMode.SEQUENTIAL;
      }
      return mode;
   }

   private static String getEventName() {
      return "Radio".toLowerCase() + "_event";
   }

   /**
    * Registered in onStart for the RINGTONE_SET and ERROR broadcasts of SetRingtoneService.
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

   public class PlaylistManagerReceiver extends BroadcastReceiver {
      /**
       * Applies the manager's results. Broadcasts from LocalBroadcastManager arrive on the main
       * thread, so the UI can be changed directly.
       */
      @Override
      public void onReceive(Context context, Intent intent) {
         boolean updateService = false;

         String action = intent.getAction();
         if ("com.mivorio.dev130378.app172387.Radio6137.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
            // updateService is decided before the playlist field is replaced, so it compares the
            // service's playlist with the old one.
            if (audioService != null
                  && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist))) {
               updateService = true;
            }
            // Repeat mode is the saved one on every load. Shuffle is taken from getPlaylistMode,
            // not from the loaded file.
            Playlist.RepeatMode savedRepeatMode = Playlist.RepeatMode.valueOf(getPlaybackPreferences().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
            Playlist.ShuffleMode shuffleMode = getPlaylistMode();

            Playlist loaded = Radio6137_PlaylistManager.getCurrentPlaylist();
            if (loaded != null) {
               playlist = loaded;
               playlist.repeatMode = savedRepeatMode;
               playlist.shuffleMode = shuffleMode;
               applyPlaylistToService(playlist);
               refreshPlaylistAdapter();
               // A freshly loaded playlist is saved back right away.
               savePlaylist();
               if (updateService) {
                  audioService.setPlaylist(playlist);
                  audioService.playerType = 3;
               }
               refreshPlayerUi();
               if (audioService != null && isPlayingThisPlaylist()
                     && audioService.getState() == AudioService.PlaybackState.Paused) {
                  stopBlinker();
               }
            }
            return;
         }
         // A failed load falls back to a fresh expansion.
         if ("com.mivorio.dev130378.app172387.Radio6137.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
            expandPlaylist();
            return;
         }
         if ("com.mivorio.dev130378.app172387.Radio6137.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
            // Handled like a load, except there is no save here, because the expand intent asked
            // the manager to save, and the spinner is hidden at the end.
            if (audioService != null
                  && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist))) {
               updateService = true;
            }
            Playlist.RepeatMode savedRepeatMode = Playlist.RepeatMode.valueOf(getPlaybackPreferences().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
            Playlist.ShuffleMode shuffleMode = getPlaylistMode();

            Playlist loaded = Radio6137_PlaylistManager.getCurrentPlaylist();
            if (loaded != null) {
               playlist = loaded;
               playlist.repeatMode = savedRepeatMode;
               playlist.shuffleMode = shuffleMode;
               applyPlaylistToService(playlist);
               refreshPlaylistAdapter();
               if (updateService) {
                  audioService.setPlaylist(playlist);
                  audioService.playerType = 3;
               }
            }
            hideRefreshAction();
            return;
         }
         if ("com.mivorio.dev130378.app172387.Radio6137.PlaylistManager.broadcast.ERROR".equals(action)) {
            // Only an expansion error changes the UI, by hiding the spinner; save and load errors
            // are ignored. valueOf throws on an unknown status string.
            String status = intent.getStringExtra("com.mivorio.dev130378.app172387.PlaylistManager.extra.STATUS");
            if (status != null) {
               PlaylistStatus processed = PlaylistStatus.valueOf(status);
               switch (processed) {
                  case ERROR_SAVING:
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

   public class AudioCacheServiceReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
      }
   }

   public class AudioServiceReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
         // Turns AudioService broadcasts into control updates, but only for this playlist.
         String action = intent.getAction();

         // Ignore service messages meant for a different playlist
         if (!isPlayingThisPlaylist())
            return;

         if ("com.mivorio.dev130378.app172387.broadcast.STATE_CHANGED".equals(action)) {
            String state = intent.getStringExtra("com.mivorio.dev130378.app172387.extra.STATE");
            // valueOf throws when the STATE extra is null or not a PlaybackState name.
            switch (AudioService.PlaybackState.valueOf(state)) {
               // Preparing and Playing show pause and start the blinker. Stopped resets progress,
               // shows play and blanks a real title. Paused shows play and stops the blinker.
               case Preparing:
                  if (audioService != null)
                     setTrackTitle(audioService.getNowPlayingText());
                  updatePlayPauseButtons(true);
                  startBlinker();
                  if (seekBar != null) {
                     seekBar.setProgress(0);
                  }
                  setTimeText("0:00");
                  break;
               case Stopped:
                  resetProgress();
                  updatePlayPauseButtons(false);
                  startBlinker();
                  if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                     setTrackTitle("");
                  }
                  break;
               case Playing:
                  refreshPlayerUi();
                  updatePlayPauseButtons(true);
                  startBlinker();
                  break;
               case Paused:
                  updatePlayPauseButtons(false);
                  stopBlinker();
                  break;
               default:
                  break;
            }
            // Every state change redraws the list, so each row reflects the service state.
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null)
               adapter.notifyDataSetChanged();
            return;
         }
         if ("com.mivorio.dev130378.app172387.broadcast.POSITION_CHANGED".equals(action)) {
            if (seekBar != null) {
               // The position moves the seek bar when it exists and always updates the time text.
               // It defaults to 0 when the extra is missing.
               int seekPosition = intent.getIntExtra("com.mivorio.dev130378.app172387.extra.SEEK_POSITION", 0);
               seekBar.setProgress(seekPosition);
               setTimeText(TimeFormatter.format(seekPosition));
               return;
            }
            int seekPosition = intent.getIntExtra("com.mivorio.dev130378.app172387.extra.SEEK_POSITION", 0);
            setTimeText(TimeFormatter.format(seekPosition));
            return;
         }
         if ("com.mivorio.dev130378.app172387.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            String desc = intent.getStringExtra("com.mivorio.dev130378.app172387.extra.NOW_PLAYING_TEXT");
            // An empty or missing text becomes no_track. A non-empty text is blanked while the
            // service is stopped and a real title is showing.
            if (desc != null && desc.length() != 0) {
               // After a stop, don't show the song information
               if (audioService != null
                     && audioService.getState() == AudioService.PlaybackState.Stopped
                     && statusText != null
                     && !statusText.equals(getString(R.string.no_track))) {
                  desc = "";
               }
            } else {
               desc = getString(R.string.no_track);
            }
            setTrackTitle(desc);
            return;
         }
         if ("com.mivorio.dev130378.app172387.broadcast.ERROR".equals(action)) {
            String desc = intent.getStringExtra("com.mivorio.dev130378.app172387.extra.ERROR_MESSAGE");
            if (desc != null)
               setTrackTitle(desc);
         }
      }
   }

   /**
    * Runs once per cache connection. It copies the playlist and both services into locals at the
    * start, so later field changes do not affect the pass, and it checks isCancelled on each
    * iteration.
    */
   final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {

      @Override
      protected final Boolean doInBackground(Void... none) {
         boolean changed = false;
         AudioCacheService cacheService = audioCacheService;
         Playlist playlist = Radio6137.this.playlist;
         AudioService audioService = Radio6137.this.audioService;
         if (playlist != null && cacheService != null) {
            // The download flag is read once per pass, so one run applies a consistent policy to
            // every track.
            boolean canUse = NetworkState.isDownloadAllowed();
            // With the service present, a tracked item whose recorded state is PLAYING or
            // STREAMING is set to STOPPED unless it is the service's current track in this
            // playlist. Queued items start downloading when downloads are allowed. The current
            // track then takes STREAMING, PLAYING or PAUSED from the service, or is skipped when
            // the service is neither playing nor paused.
            if (audioService != null) {
               boolean thisTask = playlist.isSameAs(audioService.getPlaylist());
               AudioItem current = thisTask ? audioService.getCurrentItem() : AudioItem.empty();
               int trackCount = playlist.size();
               for (int i = 0; i < trackCount && !isCancelled(); i++) {
                  AudioItem item = playlist.getItem(i);
                  if (item != null) {
                     String id = item.uri;
                     boolean matched = item.isSameTrack(current);
                     if (cacheService.isTracked(id)) {
                        CacheItem cached = cacheService.getCacheItem(id);
                        // A downloaded flag is kept only when the cached file still exists.
                        // Otherwise the flag is cleared. A DOWNLOADED state without the flag is
                        // either re-flagged or reset to NONE under the same rule.
                        if (cached.pinned) {
                           if (!cachedFileExists(cacheService, cached.fileName)) {
                              cacheService.setItemFlag(id, false);
                              changed = true;
                           }
                        } else if (cached.state == CacheItem.CacheState.DOWNLOADED) {
                           if (cachedFileExists(cacheService, cached.fileName)) {
                              cacheService.setItemFlag(id, true);
                           } else {
                              cacheService.setItemStatus(id, CacheItem.CacheState.NONE);
                           }
                           changed = true;
                        }
                        CacheItem.CacheState status = cached.state;
                        if (canUse && status == CacheItem.CacheState.QUEUED) {
                           if (item.isDownloadable() && !item.type.isLiveStream()) {
                              cacheService.downloadFile(item.uri);
                           }
                        } else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING)
                              && (!thisTask || !matched)) {
                           cacheService.setItemStatus(id, CacheItem.CacheState.STOPPED);
                           changed = true;
                        }
                     }
                     if (thisTask && matched) {
                        CacheItem.CacheState cacheStatus;
                        if (audioService.isPlaying()) {
                           if (audioService.isStreaming()) {
                              cacheStatus = CacheItem.CacheState.STREAMING;
                           } else {
                              cacheStatus = CacheItem.CacheState.PLAYING;
                           }
                        } else {
                           if (!audioService.isPaused()) {
                              continue;
                           }
                           cacheStatus = CacheItem.CacheState.PAUSED;
                        }
                        cacheService.setItemStatus(id, cacheStatus);
                        changed = true;
                     }
                  }
               }
            } else {
               // Without the service, only the file-existence reconciliation of pinned and
               // DOWNLOADED items runs.
               int trackCount = playlist.size();
               for (int i = 0; i < trackCount && !isCancelled(); i++) {
                  AudioItem item = playlist.getItem(i);
                  if (item != null) {
                     String id = item.uri;
                     if (cacheService.isTracked(id)) {
                        CacheItem cached = cacheService.getCacheItem(id);
                        if (cached.pinned) {
                           if (cachedFileExists(cacheService, cached.fileName)) {
                              continue;
                           }
                           cacheService.setItemFlag(id, false);
                        } else {
                           if (cached.state != CacheItem.CacheState.DOWNLOADED) {
                              continue;
                           }
                           if (cachedFileExists(cacheService, cached.fileName)) {
                              cacheService.setItemFlag(id, true);
                           } else {
                              cacheService.setItemStatus(id, CacheItem.CacheState.NONE);
                           }
                        }
                        changed = true;
                     }
                  }
               }
            }
         }
         // changed tells onPostExecute whether the list needs a redraw.
         return new Boolean(changed);
      }

      @Override
      protected final void onCancelled() {
      }

      @Override
      protected final void onPostExecute(Boolean attemptedUpdate) {
         // The redraw is skipped after cancellation or when the pass changed nothing.
         if (!isCancelled() && attemptedUpdate && recyclerView != null) {
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
               adapter.notifyDataSetChanged();
            }
         }
      }
   }
}
