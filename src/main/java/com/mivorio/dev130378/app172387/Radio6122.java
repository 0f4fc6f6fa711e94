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
 * Serves as the click listener for the transport buttons and as the item-click and context-menu
 * listener of the list adapter, so every row action comes back through onItemClick,
 * onCreateItemContextMenu and onContextItemSelected.
 */
public class Radio6122
  extends MivorioActivity
  implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener
{
  private static boolean verbose = true;
  /**
   * Shared by all instances of this screen and used only by isParentReachable.
   */
  private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
  private int toolbarColor;
  /**
   * Holds the last text given to setTrackTitle, so it can be put back after recreation and
   * compared against the no_track string when playback stops.
   */
  private String statusText;
  private AudioService audioService;
  private AudioServiceReceiver audioServiceReceiver;
  /**
   * cacheServiceBound turns true once the cache connection reports in, while cacheBindRequested
   * turns true as soon as bindService is called, so onStart never binds twice and onStop unbinds
   * in either state.
   */
  private boolean cacheServiceBound;
  private boolean cacheBindRequested;
  private AudioCacheService audioCacheService;
  private SetRingtoneReceiver setRingtoneReceiver;
  private PlaylistManagerReceiver playlistManagerReceiver;
  private LocalBroadcastManager broadcastManager;
  private CacheSyncTask cacheSyncTask;
  private View trackInfoView;
  /**
   * Scroll offset of the track info dialog, taken from the live ScrollView when state is saved and
   * reapplied after the dialog is prepared again; showTrackInfo resets it to 0 for a new track.
   */
  int trackInfoScrollY;
  /**
   * These six strings are filled by fillTrackInfo, read by onPrepareDialog for dialog 2 and
   * carried through the saved instance Bundle, so an open info dialog keeps its content across a
   * rotation.
   */
  String trackTitle;
  String trackAlbum;
  String trackArtist;
  String trackYear;
  String trackShoutcast;
  String trackDescription;
  /**
   * Item whose details are being fetched; a non-null value is saved in the Bundle and makes
   * onCreate treat the track info as being restored.
   */
  AudioItem trackInfoItem;
  TrackInfoTask trackInfoTask;
  /**
   * Stream uri compared by isNewHtml; a live stream whose uri equals it skips the shoutcast query
   * and gets empty info. It is volatile so that writes from another thread are seen by the UI
   * thread.
   */
  volatile String lastBadHtml;
  private boolean playlistExpandable;
  private boolean playFirstTrack;
  private boolean retainingInstance;
  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;
  private MenuItem refreshMenuItem;
  /**
   * True means the refresh spinner should appear as soon as the refresh menu item exists;
   * updateRefreshAction sets it when the item is still missing and onCreateOptionsMenu acts on it.
   */
  private boolean refreshSpinning;
  /**
   * Decides whether onCreateOptionsMenu keeps the refresh item; it is set only for expandable
   * playlists.
   */
  private boolean needRefreshAction;
  /**
   * True while dialog 2 is meant to be visible; both of its close paths clear it so a later
   * restore does not show it again.
   */
  boolean showingTrackInfo;
  private Playlist playlist;
  private PendingLoader pendingTask;
  private SeekBar seekBar;
  private TextView currentTimeView;
  private TextView trackTitleView;
  private ImageButton playButton;
  private ImageButton pauseButton;
  private ImageButton stopButton;
  /**
   * -1 means not resolved yet; onCreate replaces it with the app default colour before it is used
   * for the share fallback text.
   */
  int themeColor = -1;
  /**
   * The pending ringtone request: request code 1, 2 or 3 and the row index, kept while the user
   * passes through permission screens; -1 in either field means no request is pending.
   */
  private int pendingRequestCode = -1;
  private int pendingRequestArg = -1;
  private PlayerType streamingMode = PlayerType.STREAM;
  private Toast toast = null;
  private int mainColor = 0xDFFFFFFF;
  private int secondaryColor = 0xDFFFFFFF;
  private boolean audioServiceBound = false;
  private boolean bindRequested = false;
  private boolean ringtoneEnabled = true;
  private boolean notificationEnabled = true;
  private boolean alarmEnabled = true;
  private boolean shareEnabled = true;
  private boolean shareMenuEnabled = true;
  private boolean timeBlinkVisible = false;
  /**
   * Created with no arguments, so it posts to the looper of the thread that builds the activity;
   * showTrackInfo and the track-info error paths use it to run dialog work there.
   */
  private final Handler handler = new Handler();
  private int rotation = -1;
  /**
   * Row to start on launch, read from the AutoPlayTrack intent extra; -1 means none, and it is
   * cleared after the first use so it plays at most once.
   */
  private int autoPlayTrackIndex = -1;
  /**
   * Connection to AudioService; it refreshes the controls and decides whether the service and this
   * screen share one playlist object.
   */
  private ServiceConnection audioServiceConnection = new ServiceConnection()
  {
    @Override
    public final void onServiceConnected(ComponentName name, IBinder binder)
    {
      // The binder carries a reference to the service, so methods are called on the service object
      // directly rather than through intents.
      audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
      audioServiceBound = true;
      updatePlaybackUi();
      // A service already paused on this playlist makes the elapsed time blink at once, as it
      // would after a Paused broadcast.
      if (audioService != null && isPlaylistActive() && audioService.getState() == AudioService.PlaybackState.Paused)
      {
        startBlinking();
      }
      if (playlist != null && audioService != null)
      {
        Playlist servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist != null && servicePlaylist.size() != 0)
        {
          // When the service already holds a non-empty playlist equal to this one, the service's
          // instance replaces the local one so both sides see the same current index and state; a
          // different non-empty playlist is left alone.
          if (playlist.isSameAs(servicePlaylist))
          {
            playlist = servicePlaylist;
            audioService.playerType = 3;
            audioService.setAutoPlay(isCachingEnabled());
            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
            if (adapter != null)
            {
              adapter.setPlaylist(servicePlaylist);
            }
          }
        }
        else
        {
          // A service with no playlist, or an empty one, is given this screen's playlist.
          audioService.setPlaylist(playlist);
          audioService.playerType = 3;
          audioService.setAutoPlay(isCachingEnabled());
        }
        // A launch row from the intent takes priority over playFirstTrack, and both are cleared so
        // the track starts only once; either case starts only when a local playlist exists.
        if (autoPlayTrackIndex >= 0)
        {
          playTrack(autoPlayTrackIndex);
          autoPlayTrackIndex = -1;
          playFirstTrack = false;
          return;
        }
        if (playFirstTrack)
        {
          playTrack(0);
          playFirstTrack = false;
        }
      }
    }

    @Override
    public final void onServiceDisconnected(ComponentName name)
    {
      audioServiceBound = false;
    }
  };
  /**
   * Connection to AudioCacheService; on connect it points the service at its cache files and
   * starts a CacheSyncTask to bring the list rows in line with the files on disk.
   */
  private ServiceConnection cacheServiceConnection = new ServiceConnection()
  {
    @Override
    public final void onServiceConnected(ComponentName name, IBinder binder)
    {
      audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
      cacheServiceBound = true;
      audioCacheService.switchToFile("audio_cache.dat");
      audioCacheService.requestLoad("Radio6122_cache.dat");
      // A new task is made on each connection; onStop cancels it, and the task reads the activity
      // fields through its activity reference.
      cacheSyncTask = new CacheSyncTask();
      cacheSyncTask.activity = Radio6122.this;
      cacheSyncTask.execute();
    }

    @Override
    public final void onServiceDisconnected(ComponentName name)
    {
      cacheServiceBound = false;
      pendingTask = null;
    }
  };
  // Toggles the visibility of the elapsed time while playback is paused
  private Blinker blinkTimer = new Blinker(new Runnable()
  {
    @Override
    public final void run()
    {
      if (currentTimeView != null)
      {
        int visibility;
        if (timeBlinkVisible)
        {
          visibility = View.VISIBLE;
        }
        else
        {
          visibility = View.INVISIBLE;
        }
        currentTimeView.setVisibility(visibility);
        timeBlinkVisible = !timeBlinkVisible;
      }
    }
  });
  /**
   * Moves the seek bar and elapsed time once a second and posts itself again only while the
   * service reports isPlaying, so the chain ends by itself on pause or stop.
   */
  private Runnable progressUpdater = new Runnable()
  {
    @Override
    public final void run()
    {
      if (audioService != null)
      {
        if (seekBar != null)
        {
          int position = audioService.getPosition();
          // A position of -1 means the service has no position, and the clock then reads 0:00.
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
          if (audioService.isPlaying())
          {
            seekBar.postDelayed(progressUpdater, 1000L);
          }
          return;
        }
        // With no seek bar, only the time text is updated and the next tick is posted on the time
        // view instead.
        int position = audioService.getPosition();
        if (position != -1)
        {
          setCurrentTimeText(TimeFormatter.format(position));
        }
        else
        {
          setCurrentTimeText("0:00");
        }
        if (audioService.isPlaying())
        {
          currentTimeView.postDelayed(progressUpdater, 1000L);
        }
      }
    }
  };

  /**
   * Builds the share text for one item as the listening_to string. Example: title "Song", album
   * "A", artist "B", year "1999" gives "Song (A, B, 1999)"; artist and year only give "Song (B,
   * 1999)"; year only gives "Song (1999)". A remote item also gets a space and its uri appended,
   * and an item without a title falls back to its uri alone.
   */
  private String getListeningText(AudioItem item)
  {
    String text = "";
    if (item != null)
    {
      String title = item.title;
      if (title != null && title.length() > 0)
      {
        String album = item.album;
        String artist = item.artist;
        String year = item.year;
        boolean hasAlbum = album != null && album.length() > 0;
        boolean hasArtist = artist != null && artist.length() > 0;
        boolean hasYear = year != null && year.length() > 0;
        // The bracket is added only when at least one of album, artist or year is non-empty, so a
        // bare title has no empty "()".
        if (hasAlbum || hasArtist || hasYear)
        {
          String details = title + " (";
          if (hasAlbum)
          {
            details = details + album;
            if (hasArtist)
            {
              details = details + ", " + artist;
            }
            if (hasYear)
            {
              details = details + ", " + year;
            }
          }
          else if (!hasArtist)
          {
            if (hasYear)
            {
              details = details + year;
            }
          }
          else
          {
            details = details + artist;
            if (hasYear)
            {
              details = details + ", " + year;
            }
          }
          title = details + ")";
        }
        text = item.isRemote() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
      }
      else
      {
        String path = item.uri;
        if (path != null && path.length() > 0)
        {
          text = item.uri;
        }
      }
    }
    return getString(R.string.listening_to, text);
  }

  /**
   * Runs the ringtone request right away when storage access is granted; otherwise it asks for
   * access and the work continues in onRequestPermissionsResult under the same request code. Codes
   * 1, 2 and 3 map to TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM, and any other code only
   * clears the pending fields.
   */
  private void setRingtoneWithPermission(int requestCode, int itemIndex)
  {
    pendingRequestCode = requestCode;
    pendingRequestArg = itemIndex;
    // A result other than PERMISSION_GRANTED means storage access is missing.
    if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED)
    {
      // After an earlier denial, an explanation is shown first. Only the positive button goes on to
      // request the permission.
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE"))
      {
        showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
        {
          @Override
          public final void onClick(DialogInterface dialog, int which)
          {
            switch (which)
            {
              case DialogInterface.BUTTON_POSITIVE:
                // The stored request code is reused as the permission request code, so
                // onRequestPermissionsResult can tell which sound type was asked for.
                ActivityCompat.requestPermissions(Radio6122.this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, pendingRequestCode);
                return;
              case DialogInterface.BUTTON_NEGATIVE:
              default:
                pendingRequestCode = -1;
                pendingRequestArg = -1;
                return;
            }
          }
        }, new DialogInterface.OnCancelListener()
        {
          @Override
          public final void onCancel(DialogInterface dialog)
          {
            pendingRequestCode = -1;
            pendingRequestArg = -1;
          }
        });
        return;
      }
      // With no rationale needed the system prompt appears directly, and the pending fields stay
      // set for the result callback.
      ActivityCompat.requestPermissions(this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, requestCode);
      return;
    }
    switch (requestCode)
    {
      case 1:
        setRingtoneFromItem(itemIndex, RingtoneManager.TYPE_RINGTONE);
        break;
      case 2:
        setRingtoneFromItem(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
        break;
      case 3:
        setRingtoneFromItem(itemIndex, RingtoneManager.TYPE_ALARM);
        break;
      default:
        break;
    }
    pendingRequestCode = -1;
    pendingRequestArg = -1;
  }

  /**
   * Asks Radio6122_PlaylistManager to load the saved JSON playlist if it is no older than maxAge
   * milliseconds; the answer comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED to
   * PlaylistManagerReceiver, and PLAYLIST_NOT_LOADED leads on to expandPlaylist.
   */
  private void loadPlaylist(long maxAge)
  {
    Intent intent = new Intent("com.mivorio.dev130378.app172387.Radio6122.PlaylistManager.action.LOAD", null, this, Radio6122_PlaylistManager.class);
    intent.putExtra("com.mivorio.dev130378.app172387.PlaylistManager.extra.FILENAME", "Radio6122_playlist.json");
    intent.putExtra("com.mivorio.dev130378.app172387.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
    startService(intent);
  }

  /**
   * Called when the metadata for item is ready; it clears the fetch state at once and posts the
   * dialog switch to the handler, so the progress dialog is removed and the info dialog is filled
   * and shown on the handler's thread.
   */
  void showTrackInfo(final AudioItem item, final ShoutcastInfo info)
  {
    trackInfoTask = null;
    trackInfoItem = null;
    if (handler != null)
    {
      handler.post(new Runnable()
      {
        @Override
        public final void run()
        {
          // Removing dialog 3 rather than dismissing it drops the cached instance, so the next
          // fetch creates it anew.
          removeDialog(3);
          fillTrackInfo(item, info);
          trackInfoScrollY = 0;
          showingTrackInfo = true;
          showDialog(2);
        }
      });
    }
  }

  /**
   * Applies the shuffle mode to the screen's playlist and to the service's playlist, then stores
   * it as PLAYLIST_MODE, the value getPlaylistMode reads first.
   */
  private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String message)
  {
    if (playlist != null)
    {
      playlist.shuffleMode = shuffleMode;
    }
    Playlist servicePlaylist;
    if (audioService != null)
    {
      servicePlaylist = audioService.getPlaylist();
    }
    else
    {
      servicePlaylist = null;
    }
    if (servicePlaylist != null)
    {
      servicePlaylist.shuffleMode = shuffleMode;
    }
    SharedPreferences preferences = getPrefs();
    if (preferences != null)
    {
      SharedPreferences.Editor editor = preferences.edit();
      if (editor != null)
      {
        editor.putString("PLAYLIST_MODE", shuffleMode.name());
        // commit writes synchronously, so the stored mode is in place before the toast appears.
        editor.commit();
      }
    }
    if (message != null && message.length() > 0)
    {
      showToast(message);
    }
  }

  /**
   * Applies the repeat mode to the service and to the local playlist and stores it as REPEAT_MODE,
   * which getDefaultRepeatMode and the repeat toggle read back.
   */
  private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
  {
    if (audioService != null)
    {
      audioService.setRepeatMode(repeatMode);
    }
    if (playlist != null)
    {
      playlist.repeatMode = repeatMode;
    }
    SharedPreferences preferences = getPrefs();
    if (preferences != null)
    {
      SharedPreferences.Editor editor = preferences.edit();
      if (editor != null)
      {
        editor.putString("REPEAT_MODE", repeatMode.name());
        editor.commit();
      }
    }
    if (message != null && message.length() > 0)
    {
      showToast(message);
    }
  }

  /**
   * Fills the dialog fields for one item. With shoutcast data the title becomes the station title,
   * a blank line and the song title, for example "Station", blank line, "Song", and the shoutcast
   * text lists status, listeners, peak, maximum and bitrate on five lines. Artist, album and year
   * are always reset to empty, so onPrepareDialog hides those sections.
   */
  private void fillTrackInfo(AudioItem item, ShoutcastInfo info)
  {
    String shoutcastText;
    // The check against ShoutcastInfo.empty() compares references, so only that exact object
    // counts as no data.
    if (info != null && info != ShoutcastInfo.empty())
    {
      String separator = System.getProperty("line.separator");
      trackTitle = info.getSongTitle().length() > 0 ? item.title + separator + separator + info.getSongTitle() : item.title;
      shoutcastText = new StringBuilder()
          .append(getString(info.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(separator)
          .append(getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners)).append(separator)
          .append(getString(R.string.metadata_peak_listeners, info.peakListeners)).append(separator)
          .append(getString(R.string.metadata_max_listeners, info.maxListeners)).append(separator)
          .append(getString(R.string.metadata_bitrate, info.bitrate)).toString();
    }
    else
    {
      trackTitle = item.title;
      shoutcastText = "";
    }
    trackShoutcast = shoutcastText;
    trackArtist = "";
    trackAlbum = "";
    trackYear = "";
    trackDescription = item.description;
  }

  /**
   * Both buttons share one listener, which tells them apart by the which argument; dismissing the
   * dialog with back or an outside touch goes to cancelListener instead.
   */
  private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
  {
    new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
  }

  /**
   * The pause button shows only while playing and while the service is on this playlist. Otherwise
   * play shows, and the hidden button is GONE.
   */
  private void updatePlayPauseButtons(boolean playing)
  {
    // Playing on another playlist still shows the play button, because the pause button is shown
    // only for this playlist.
    boolean showPause = playing && isPlaylistActive();
    if (playButton == null)
    {
      playButton = (ImageButton) findViewById(R.id.play);
    }
    if (playButton != null)
    {
      if (showPause)
      {
        playButton.setVisibility(View.GONE);
      }
      else
      {
        playButton.setVisibility(View.VISIBLE);
      }
    }
    if (pauseButton == null)
    {
      pauseButton = (ImageButton) findViewById(R.id.pause);
    }
    if (pauseButton != null)
    {
      if (showPause)
      {
        pauseButton.setVisibility(View.VISIBLE);
        return;
      }
      pauseButton.setVisibility(View.GONE);
    }
  }

  private static boolean isPodcast()
  {
    return false;
  }

  /**
   * Maps a cache file name to its full path through the cache service and checks that the file is
   * on disk; a missing service or an empty name gives false.
   */
  private boolean cachedFileExists(AudioCacheService cacheService, String path)
  {
    return cacheService != null && path != null && path.length() > 0 && new File(cacheService.getCachedPath(path)).exists();
  }

  /**
   * A null path is never new; when lastBadHtml is null, every non-null path counts as new.
   */
  private boolean isNewHtml(String path)
  {
    return path != null && !path.equals(lastBadHtml);
  }

  /**
   * Explains the need and, on OK, opens the system write-settings screen for this package with
   * request code 50; onActivityResult then resumes through setRingtoneWithPermission if the right
   * was granted. Cancel or dismissal clears the pending request.
   */
  private void requestWriteSettingsPermission(int requestCode, int itemIndex)
  {
    pendingRequestCode = requestCode;
    pendingRequestArg = itemIndex;
    showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
    {
      @Override
      public final void onClick(DialogInterface dialog, int which)
      {
        switch (which)
        {
          case DialogInterface.BUTTON_POSITIVE:
          {
            Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
            intent.setData(Uri.parse("package:com.mivorio.dev130378.app172387"));
            startActivityForResult(intent, 50);
            return;
          }
          case DialogInterface.BUTTON_NEGATIVE:
          default:
            pendingRequestCode = -1;
            pendingRequestArg = -1;
            return;
        }
      }
    }, new DialogInterface.OnCancelListener()
    {
      @Override
      public final void onCancel(DialogInterface dialog)
      {
        pendingRequestCode = -1;
        pendingRequestArg = -1;
      }
    });
  }

  // Makes the service use this activity's playlist while keeping its current track and state
  private void syncServicePlaylist(Playlist newPlaylist)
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
          {
            return;
          }
          // The service's own index is kept when it still points at the item being played;
          // otherwise the playing item is looked up in newPlaylist by item and then by uri. For
          // example, a track at index 3 that now sits at index 5 moves the cursor to 5.
          int index = servicePlaylist.getCurrentIndex();
          if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))
          {
            AudioItem current = audioService.getCurrentItem();
            if (current != null)
            {
              index = newPlaylist.indexOf(current);
              if (index == -1)
              {
                index = newPlaylist.indexOfUri(current.uri);
              }
            }
            else
            {
              index = -1;
            }
          }
          // An index of -1, or one outside newPlaylist, leaves its current index unchanged.
          if (newPlaylist.isValidIndex(index))
          {
            newPlaylist.setCurrentIndex(index);
          }
        }
        // Carrying over the service's playback state keeps the rows' play, pause and stop marks
        // right after the swap.
        newPlaylist.playbackState = audioService.getState();
      }
      audioService.setPlaylist(newPlaylist);
      audioService.playerType = 3;
    }
  }

  /**
   * Reuses one Toast instance, so a new message replaces the shown text rather than queueing
   * another toast; empty or null messages are dropped.
   */
  private void showToast(String message)
  {
    if (message != null && message.length() > 0)
    {
      if (toast == null)
      {
        toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      }
      if (toast != null)
      {
        toast.setText(message);
        toast.show();
      }
    }
  }

  private static boolean isLiveRadio()
  {
    return true;
  }

  /**
   * Tints the play, pause and stop icons and the title and time texts with mainColor. A color of
   * -1 means take the text colour of the toolbar_theme style; if that attribute is missing,
   * mainColor keeps its earlier value. SRC_IN keeps each icon's shape and replaces its colour.
   */
  private void applyToolbarColor(int color)
  {
    if (color == -1)
    {
      int theme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
      if (theme != 0)
      {
        color = ThemeUtils.getTextColor(ThemeUtils.getThemeStyle(this, theme));
        mainColor = color;
      }
    }
    else
    {
      mainColor = color;
    }
    secondaryColor = mainColor;
    int theme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
    if (theme != 0)
    {
      secondaryColor = ThemeUtils.getTintColor(ThemeUtils.getThemeStyle(this, theme), mainColor);
    }
    ImageView playView = (ImageView) findViewById(R.id.play);
    if (playView != null)
    {
      playView.setColorFilter(mainColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView pauseView = (ImageView) findViewById(R.id.pause);
    if (pauseView != null)
    {
      pauseView.setColorFilter(mainColor, PorterDuff.Mode.SRC_IN);
    }
    TextView titleView = (TextView) findViewById(R.id.track_title);
    if (titleView != null)
    {
      titleView.setTextColor(mainColor);
    }
    TextView timeView = (TextView) findViewById(R.id.time_current);
    if (timeView != null)
    {
      timeView.setTextColor(mainColor);
    }
    ImageView stopView = (ImageView) findViewById(R.id.stop);
    if (stopView != null)
    {
      stopView.setColorFilter(mainColor, PorterDuff.Mode.SRC_IN);
    }
  }

  /**
   * This needs mounted external storage. Live streams are refused, and the ringtone type is
   * refused on devices without a phone radio.
   */
  private void setRingtoneFromItem(int index, int ringtoneType)
  {
    // The checks run in order, each ending with a toast: external storage, playlist, a valid item,
    // not a live stream, and phone service for the ringtone type. After that, SetRingtoneService
    // does the work and reports through RINGTONE_SET or ERROR broadcasts.
    if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
    {
      if (playlist != null)
      {
        AudioItem item;
        if (playlist.isValidIndex(index))
        {
          item = playlist.getItem(index);
        }
        else
        {
          item = null;
        }
        if (item != null)
        {
          if (item.type.isLiveStream())
          {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
          }
          if (!hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
          {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
          }
          Intent intent = new Intent(this, SetRingtoneService.class);
          intent.putExtra("com.mivorio.dev130378.app172387.SetRingtoneService.AUDIO_ITEM", item);
          intent.putExtra("com.mivorio.dev130378.app172387.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
          intent.putExtra("com.mivorio.dev130378.app172387.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
          startService(intent);
          return;
        }
        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        return;
      }
      Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      return;
    }
    Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
  }

  /**
   * Looks the time view up on first use and keeps it; onStop does not clear it, unlike the title
   * view and seek bar.
   */
  private void setCurrentTimeText(String text)
  {
    if (currentTimeView == null)
    {
      currentTimeView = (TextView) findViewById(R.id.time_current);
    }
    if (currentTimeView != null)
    {
      currentTimeView.setText(text);
    }
  }

  private static boolean showsNowPlayingText()
  {
    return true;
  }

  /**
   * Moves the local cursor, then, only if the adapter has a row at index and a service object
   * exists, hands the playlist to the service and sends its play action with the index.
   */
  private void playTrack(int index)
  {
    if (playlist != null)
    {
      playlist.setCurrentIndex(index);
    }
    AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
    if ((adapter != null ? adapter.getItem(index) : null) != null && audioService != null)
    {
      audioService.setPlaylist(playlist);
      audioService.playerType = 3;
      audioService.setAutoPlay(false);
      Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
      intent.putExtra("com.mivorio.dev130378.app172387.extra.TRACK_INDEX", index);
      startService(intent);
      // Clearing the cached title view makes updatePlaybackUi fetch the new now-playing text,
      // since it sets the title only while that view is null.
      trackTitleView = null;
      // If the service isn't bound yet, binding with BIND_AUTO_CREATE lets onServiceConnected
      // refresh the UI.
      if (!audioServiceBound)
      {
        bindRequested = true;
        bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        return;
      }
      updatePlaybackUi();
    }
  }

  /**
   * Also records the text in statusText so it survives recreation, even when the view cannot be
   * found.
   */
  private void setTrackTitle(String text)
  {
    statusText = text;
    if (trackTitleView == null)
    {
      trackTitleView = (TextView) findViewById(R.id.track_title);
    }
    if (trackTitleView != null)
    {
      trackTitleView.setText(text);
    }
  }

  /**
   * Returns false, so each setAutoPlay call that uses it turns auto-play off.
   */
  private static boolean isCachingEnabled()
  {
    return false;
  }

  /**
   * Falls back to OFF when nothing is stored; a stored name that is not a RepeatMode constant
   * makes valueOf throw IllegalArgumentException.
   */
  private Playlist.RepeatMode getDefaultRepeatMode()
  {
    return Playlist.RepeatMode.valueOf(getPrefs().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
  }

  /**
   * Only TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM are valid. Any other value throws
   * IllegalArgumentException.
   */
  private String getRingtoneTypeName(int ringtoneType)
  {
    int resId;
    if (ringtoneType != RingtoneManager.TYPE_ALARM)
    {
      switch (ringtoneType)
      {
        case RingtoneManager.TYPE_RINGTONE:
          resId = R.string.ringtone;
          break;
        case RingtoneManager.TYPE_NOTIFICATION:
          resId = R.string.notification_sound;
          break;
        default:
          throw new IllegalArgumentException("Invalid type: " + ringtoneType);
      }
    }
    else
    {
      resId = R.string.alarm_sound;
    }
    return getString(resId);
  }

  /**
   * Gives "radio_event", the lowercased "Radio" followed by "_event".
   */
  private static String getEventName()
  {
    return "Radio".toLowerCase() + "_event";
  }

  /**
   * Publishes an empty playlist shell with this screen's path, shuffle mode, repeat OFF and
   * class-name id through the manager's static slot, then asks the manager to fill it from the
   * four resource arrays and save it as JSON. The spinner starts here and stops on
   * PLAYLIST_EXPANDED or an ERROR_EXPANDING status.
   */
  private void expandPlaylist()
  {
    Intent intent = new Intent("com.mivorio.dev130378.app172387.Radio6122.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio6122_PlaylistManager.class);
    Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
    expander.path = "Radio6122/radio_playlist_172387_130378_6122";
    expander.source = Playlist.PlaylistSource.AUTOMATIC;
    expander.shuffleMode = getPlaylistMode();
    expander.repeatMode = Playlist.RepeatMode.OFF;
    expander.id = getClass().getName();
    Radio6122_PlaylistManager.setCurrentPlaylist(expander.build());
    intent.putExtra("com.mivorio.dev130378.app172387.PlaylistManager.extra.FILES_RES_ID", R.array.Radio6122_track_files);
    intent.putExtra("com.mivorio.dev130378.app172387.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio6122_track_titles);
    intent.putExtra("com.mivorio.dev130378.app172387.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio6122_track_descriptions);
    intent.putExtra("com.mivorio.dev130378.app172387.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio6122_track_types);
    intent.putExtra("com.mivorio.dev130378.app172387.PlaylistManager.extra.FILENAME", "Radio6122_playlist.json");
    intent.putExtra("com.mivorio.dev130378.app172387.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(intent);
    updateRefreshAction();
  }

  /**
   * Creates the adapter once and afterwards only swaps its playlist, then scrolls to the row
   * stored as listIndex by savePlaylistState. It finally runs the pending auto-play, if any.
   */
  private void refreshPlaylistAdapter()
  {
    if (recyclerView == null)
    {
      return;
    }
    if (recyclerView.getAdapter() == null)
    {
      recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_radio6122));
    }
    else
    {
      AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
      if (adapter != null)
      {
        adapter.setPlaylist(playlist);
      }
    }
    // getPreferences is the activity's own store, separate from the getPrefs file that holds
    // shuffle and repeat modes.
    SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
    if (preferences != null)
    {
      int listIndex = preferences.getInt("listIndex", 0);
      if (layoutManager != null)
      {
        layoutManager.scrollToPosition(listIndex);
      }
    }
    if (playlist != null && audioService != null)
    {
      // Example: a stopped service, or one paused on another playlist, starts the requested row; a
      // service paused on this list or one that is playing is left as it is. The launch index is
      // cleared either way.
      if (autoPlayTrackIndex >= 0)
      {
        boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
        // The && binds tighter than ||. Auto-play happens when the service is stopped, or when
        // it is paused on a different playlist. A service paused on this same list is left paused.
        if (audioService.isStopped() || audioService.isPaused() && !samePlaylist)
        {
          playTrack(autoPlayTrackIndex);
        }
        autoPlayTrackIndex = -1;
      }
      else
      {
        if (!playFirstTrack)
        {
          return;
        }
        boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
        if (audioService.isStopped() || audioService.isPaused() && !samePlaylist)
        {
          playTrack(0);
        }
      }
      playFirstTrack = false;
    }
  }

  /**
   * Named preferences file holding PLAYLIST_MODE and REPEAT_MODE.
   */
  private SharedPreferences getPrefs()
  {
    return getSharedPreferences("com.mivorio.dev130378.app172387.AudioActivity", Context.MODE_PRIVATE);
  }

  /**
   * A stored mode wins, then the local playlist's mode, then the service's mode, and SEQUENTIAL
   * when none exists. A stored name that is not a ShuffleMode constant makes valueOf throw
   * IllegalArgumentException.
   */
  private Playlist.ShuffleMode getPlaylistMode()
  {
    String savedMode = getPrefs().getString("PLAYLIST_MODE", null);
    Playlist.ShuffleMode mode = savedMode != null ? Playlist.ShuffleMode.valueOf(savedMode) : null;
    if (mode == null)
    {
      if (playlist != null)
      {
        return playlist.shuffleMode;
      }
      if (audioService != null)
      {
        return audioService.getShuffleMode();
      }
      mode = Playlist.ShuffleMode.SEQUENTIAL;
    }
    return mode;
  }

  /**
   * Stores the first fully visible row, with NO_POSITION (none) saved as 0, plus the playback
   * state and current track of the playlist.
   */
  private void savePlaylistState()
  {
    if (layoutManager != null)
    {
      int position = layoutManager.findFirstCompletelyVisibleItemPosition();
      if (position == RecyclerView.NO_POSITION)
      {
        position = 0;
      }
      SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
      if (preferences != null)
      {
        SharedPreferences.Editor editor = preferences.edit();
        if (editor != null)
        {
          editor.putInt("listIndex", position);
          // The playback state and current track are written only when a playlist exists; the
          // scroll row is written regardless.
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

  /**
   * True only when the service exists and holds a playlist that isSameAs this screen's;
   * broadcasts, the play/pause buttons and prev/next are gated on it.
   */
  private boolean isPlaylistActive()
  {
    return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
  }

  /**
   * Sets the time view back to VISIBLE, since the blinker may have stopped while it was hidden.
   */
  private void stopBlinking()
  {
    if (blinkTimer != null && currentTimeView != null)
    {
      blinkTimer.stop();
      currentTimeView.setVisibility(View.VISIBLE);
    }
  }

  /**
   * Before API 23 the right to change system settings comes with installation, so true is returned
   * there.
   */
  private boolean canWriteSettings()
  {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
    {
      return Settings.System.canWrite(this);
    }
    return true;
  }

  /**
   * A missing TelephonyManager counts as having service.
   */
  private boolean hasPhoneService()
  {
    // A device reporting PHONE_TYPE_NONE has no phone radio, which hides and refuses the ringtone
    // option.
    TelephonyManager telephonyManager = (TelephonyManager) getSystemService("phone");
    return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
  }

  /**
   * If the refresh item exists, a progress layout replaces its icon now; otherwise refreshSpinning
   * is set so onCreateOptionsMenu applies the spinner once the menu is built.
   */
  private void updateRefreshAction()
  {
    boolean startWhenReady;
    if (refreshMenuItem != null)
    {
      android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
      startWhenReady = false;
    }
    else
    {
      startWhenReady = true;
    }
    refreshSpinning = startWhenReady;
  }

  private void resetProgress()
  {
    if (seekBar == null)
    {
      seekBar = (SeekBar) findViewById(R.id.seekbar);
    }
    if (seekBar != null)
    {
      seekBar.setProgress(0);
    }
    setCurrentTimeText("0:00");
  }

  /**
   * A null action view puts the normal refresh icon back, and the flag is cleared so a rebuilt
   * menu does not spin again.
   */
  private void stopRefreshAnimation()
  {
    if (refreshMenuItem != null)
    {
      android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
    }
    refreshSpinning = false;
  }

  /**
   * Does nothing unless the service is on this playlist. An active service refreshes the title
   * (only when the title view is not cached), the time and the once-a-second updater; an inactive
   * one shows 0:00.
   */
  private void updatePlaybackUi()
  {
    if (audioService != null && isPlaylistActive())
    {
      if (audioService.isActive())
      {
        if (trackTitleView == null)
        {
          setTrackTitle(audioService.getNowPlayingText());
        }
        int position = audioService.getPosition();
        setCurrentTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");
        if (audioService.isPlaying() && currentTimeView != null)
        {
          // Removing before posting keeps a single updater chain, so repeated calls do not speed
          // up the ticking.
          currentTimeView.removeCallbacks(progressUpdater);
          currentTimeView.postDelayed(progressUpdater, 1000L);
        }
      }
      else
      {
        setCurrentTimeText("0:00");
      }
      updatePlayPauseButtons(audioService.isPlaying());
    }
  }

  /**
   * Puts the current playlist in the manager's static slot before the SAVE intent, because the
   * intent carries only the file name.
   */
  private void savePlaylist()
  {
    Intent intent = new Intent("com.mivorio.dev130378.app172387.Radio6122.PlaylistManager.action.SAVE", null, this, Radio6122_PlaylistManager.class);
    intent.putExtra("com.mivorio.dev130378.app172387.PlaylistManager.extra.FILENAME", "Radio6122_playlist.json");
    Radio6122_PlaylistManager.setCurrentPlaylist(playlist);
    startService(intent);
  }

  private void startBlinking()
  {
    if (blinkTimer != null)
    {
      blinkTimer.start();
    }
  }

  @Override
  public final void onItemClick(int index)
  {
    // Negative indexes, such as RecyclerView.NO_POSITION, are ignored.
    if (index < 0)
    {
      return;
    }
    playTrack(index);
    getActivityTitleForAnalytics();
  }

  /**
   * The group id names the action (1 ringtone, 2 notification, 3 alarm, 4 share, 6 track info) and
   * the item id carries the row index, both read back by onContextItemSelected. Invalid rows get
   * no menu, and the ringtone entry needs phone service.
   */
  @Override
  public final void onCreateItemContextMenu(ContextMenu menu, int index)
  {
    if (playlist != null && playlist.isValidIndex(index))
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
      if (ringtoneEnabled && hasPhoneService())
      {
        menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
      }
      if (notificationEnabled)
      {
        menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
      }
      if (alarmEnabled)
      {
        menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
      }
      if (shareEnabled)
      {
        menu.add(4, index, 0, R.string.audio_context_menu_share);
      }
    }
  }

  @Override
  protected String getActivityTitleForAnalytics()
  {
    return getString(R.string.Radio6122_activity_title);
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

  @Override
  protected boolean isParentReachable()
  {
    return parentChecker.isReachable(this, "material");
  }

  @Override
  protected boolean isToolbarEnabled()
  {
    return true;
  }

  /**
   * Request code 50 comes from requestWriteSettingsPermission. If writing settings is now allowed
   * and a request is pending, the storage-permission step follows; otherwise the pending request
   * is dropped.
   */
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    if (requestCode == 50)
    {
      if (canWriteSettings())
      {
        if (pendingRequestCode != -1 && pendingRequestArg != -1)
        {
          setRingtoneWithPermission(pendingRequestCode, pendingRequestArg);
        }
      }
      else
      {
        pendingRequestCode = -1;
        pendingRequestArg = -1;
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
   * Play hands the local playlist to the service and starts the current row, or row 0 with no
   * playlist. Pause and stop only send intents. Prev and next go through the service when it is on
   * this playlist, and otherwise move only the local cursor and redraw the rows.
   */
  @Override
  public void onClick(View view)
  {
    if (view != null)
    {
      int id = view.getId();
      if (id == R.id.play)
      {
        if (audioService != null)
        {
          audioService.setPlaylist(playlist);
          audioService.playerType = 3;
          Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
          intent.putExtra("com.mivorio.dev130378.app172387.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
          intent.putExtra("com.mivorio.dev130378.app172387.extra.PLAYER_TYPE", 3);
          startService(intent);
          getActivityTitleForAnalytics();
          return;
        }
      }
      else if (id == R.id.pause)
      {
        if (audioService != null)
        {
          startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
          return;
        }
      }
      else if (id == R.id.stop)
      {
        if (audioService != null)
        {
          startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
          return;
        }
      }
      else
      {
        if (id == R.id.prev)
        {
          if (isPlaylistActive())
          {
            startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
            return;
          }
          if (playlist != null)
          {
            playlist.previous();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null)
            {
              adapter.notifyDataSetChanged();
            }
            return;
          }
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          return;
        }
        if (id == R.id.next)
        {
          if (isPlaylistActive())
          {
            startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
            return;
          }
          if (playlist != null)
          {
            playlist.advance(Playlist.AdvanceReason.MANUAL);
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null)
            {
              adapter.notifyDataSetChanged();
            }
            return;
          }
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          return;
        }
        if (id == R.id.indicator_shuffle)
        {
          // Toggles between SEQUENTIAL and SHUFFLE based on the stored mode, so the toggle is
          // right even before the playlist exists.
          if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL)
          {
            setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            return;
          }
          setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
          return;
        }
        if (id == R.id.indicator_repeat)
        {
          // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, starting from the stored mode
          // rather than the playlist's.
          Playlist.RepeatMode repeatMode = getDefaultRepeatMode();
          switch (repeatMode)
          {
            case OFF:
              setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
              break;
            case ONE_TRACK:
              setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
              return;
            case ALL_TRACKS:
              setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
              return;
            default:
              return;
          }
        }
      }
    }
  }

  /**
   * The item id is the row index set when the menu was built, and -1 goes to the superclass. A
   * known group that cannot act falls through to return true, and an unknown group goes to the
   * superclass.
   */
  @Override
  public boolean onContextItemSelected(MenuItem menuItem)
  {
    int itemId = menuItem.getItemId();
    if (itemId != -1)
    {
      int groupId = menuItem.getGroupId();
      if (groupId != 6)
      {
        switch (groupId)
        {
          case 1:
            // Ringtone-type requests need both rights: the write-settings check comes first, then
            // setRingtoneWithPermission handles storage.
            if (ringtoneEnabled)
            {
              if (canWriteSettings())
              {
                setRingtoneWithPermission(1, itemId);
                return true;
              }
              requestWriteSettingsPermission(1, itemId);
              return true;
            }
            break;
          case 2:
            if (notificationEnabled)
            {
              if (canWriteSettings())
              {
                setRingtoneWithPermission(2, itemId);
                return true;
              }
              requestWriteSettingsPermission(2, itemId);
              return true;
            }
            break;
          case 3:
            if (alarmEnabled)
            {
              if (canWriteSettings())
              {
                setRingtoneWithPermission(3, itemId);
                return true;
              }
              requestWriteSettingsPermission(3, itemId);
              return true;
            }
            break;
          case 4:
            if (shareEnabled)
            {
              Intent intent = null;
              if (playlist != null)
              {
                AudioItem item = playlist.getItem(itemId);
                if (item != null)
                {
                  String listeningText = getListeningText(item);
                  // An empty share text falls back to listening_to with the app name.
                  String text = listeningText.length() == 0 ? getString(R.string.listening_to, AppColors.getAppName(this, themeColor)) : listeningText;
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
          case 11:
            if (playlist != null)
            {
              AudioItem item = playlist.getItem(itemId);
              // Download-and-play: a PendingIntent for AudioService's play action carries the row,
              // player type, playlist id, manager prefix, title and a nested PendingIntent that
              // reloads the saved playlist, and the cache service fires it when the download ends.
              // Two separate RequestCodes.next() values keep the two PendingIntents from being
              // treated as one.
              if (item != null && item.isDownloadable() && !item.type.isLiveStream())
              {
                int requestCode = RequestCodes.next();
                Playlist currentPlaylist = playlist;
                String title = item.title;
                Intent playIntent = new Intent("com.mivorio.dev130378.app172387.audio.action.PLAY", null, this, AudioService.class);
                playIntent.putExtra("com.mivorio.dev130378.app172387.extra.TRACK_INDEX", itemId);
                playIntent.putExtra("com.mivorio.dev130378.app172387.extra.PLAYER_TYPE", 3);
                if (currentPlaylist != null)
                {
                  playIntent.putExtra("com.mivorio.dev130378.app172387.extra.PLAYLIST_ID", currentPlaylist.id);
                }
                playIntent.putExtra("com.mivorio.dev130378.app172387.extra.PLAYLIST_MANAGER_PREFIX", Radio6122_PlaylistManager.getActionPrefix());
                if (title != null && !title.isEmpty())
                {
                  playIntent.putExtra("com.mivorio.dev130378.app172387.extra.TITLE", title);
                }
                Intent loadIntent = Radio6122_PlaylistManager.createLoadIntent(this, "Radio6122_playlist.json");
                playIntent.putExtra("com.mivorio.dev130378.app172387.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                PendingIntent service = PendingIntent.getService(this, requestCode, playIntent, 0);
                if (service != null)
                {
                  if (audioCacheService != null)
                  {
                    audioCacheService.download(item.uri, false, true, service);
                  }
                  else
                  {
                    Intent downloadIntent = new Intent("com.mivorio.dev130378.app172387.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    downloadIntent.putExtra("com.mivorio.dev130378.app172387.extra.FROM_URI", item.uri);
                    downloadIntent.putExtra("com.mivorio.dev130378.app172387.extra.AUTOPLAY", true);
                    downloadIntent.putExtra("com.mivorio.dev130378.app172387.extra.AUTOPLAY_INTENT", service);
                    startService(downloadIntent);
                  }
                  getActivityTitleForAnalytics();
                  return true;
                }
                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                return true;
              }
            }
            break;
          case 12:
            if (playlist != null)
            {
              AudioItem item = playlist.getItem(itemId);
              if (item != null && item.isDownloadable() && !item.type.isLiveStream())
              {
                if (audioCacheService != null)
                {
                  audioCacheService.downloadFile(item.uri);
                  return true;
                }
                Intent intent = new Intent("com.mivorio.dev130378.app172387.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                intent.putExtra("com.mivorio.dev130378.app172387.extra.FROM_URI", item.uri);
                intent.putExtra("com.mivorio.dev130378.app172387.extra.AUTOPLAY", false);
                startService(intent);
                return true;
              }
            }
            break;
          case 13:
            if (playlist != null && audioCacheService != null)
            {
              AudioItem item = playlist.getItem(itemId);
              if (item != null)
              {
                audioCacheService.cancelDownload(item.uri);
                return true;
              }
            }
            break;
          case 14:
          case 15:
            playTrack(itemId);
            getActivityTitleForAnalytics();
            return true;
          case 16:
            // Pause and stop apply only when the row is the service's current track on this
            // playlist; any other row does nothing.
            if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
            {
              audioService.playerType = 3;
              audioService.setAutoPlay(false);
              startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
              return true;
            }
            break;
          case 17:
            if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
            {
              audioService.playerType = 3;
              audioService.setAutoPlay(false);
              startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
              return true;
            }
            break;
          case 18:
            if (audioService != null && playlist != null)
            {
              boolean handled = false;
              // The saved position for the row goes back to 0; if the row is playing here,
              // playback stops first. Nothing is handled when the row is not current and no cache
              // service is bound.
              if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
              {
                audioService.playerType = 3;
                audioService.setAutoPlay(false);
                audioService.stopPlayback();
                if (audioCacheService != null)
                {
                  audioCacheService.updateProgress(playlist.getUri(itemId), 0);
                }
                handled = true;
              }
              else if (audioCacheService != null)
              {
                audioCacheService.updateProgress(playlist.getUri(itemId), 0);
                handled = true;
              }
              if (handled)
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
          case 19:
            if (playlist != null)
            {
              AudioItem item = playlist.getItem(itemId);
              if (item != null)
              {
                if (audioCacheService != null)
                {
                  audioCacheService.deleteCachedFile(item.uri);
                  return true;
                }
                Intent intent = new Intent("com.mivorio.dev130378.app172387.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                intent.putExtra("com.mivorio.dev130378.app172387.extra.FROM_URI", item.uri);
                startService(intent);
                return true;
              }
            }
            break;
          default:
            return super.onContextItemSelected(menuItem);
        }
      }
      else if (playlist != null)
      {
        AudioItem item = playlist.getItem(itemId);
        if (item != null)
        {
          trackInfoItem = item;
          showDialog(3);
        }
      }
      return true;
    }
    return super.onContextItemSelected(menuItem);
  }

  /**
   * Builds the screen, restores the saved track-info and refresh state, reads the launch row and
   * obtains the playlist. If the manager is idle, an expandable playlist is loaded in the
   * background and any other is built at once from resources; if it is busy, its coming broadcast
   * supplies the playlist.
   */
  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    broadcastManager = LocalBroadcastManager.getInstance(this);
    setToolbarTitle(R.string.Radio6122_activity_title);
    ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
    if (stub != null)
    {
      stub.setLayoutResource(R.layout.radio_controls);
      // With View.NO_ID, the inflated root keeps the id from its own layout, which is what
      // applyToolbarColor and onToolbarSwatchReady look up.
      stub.setInflatedId(View.NO_ID);
      if (stub.inflate() == null)
      {
        stub.setVisibility(View.GONE);
      }
    }
    if (playButton == null)
    {
      playButton = (ImageButton) findViewById(R.id.play);
    }
    if (playButton != null)
    {
      playButton.setOnClickListener(this);
    }
    if (pauseButton == null)
    {
      pauseButton = (ImageButton) findViewById(R.id.pause);
    }
    if (pauseButton != null)
    {
      pauseButton.setOnClickListener(this);
    }
    if (stopButton == null)
    {
      stopButton = (ImageButton) findViewById(R.id.stop);
    }
    if (stopButton != null)
    {
      stopButton.setOnClickListener(this);
    }
    recyclerView = (RecyclerView) findViewById(R.id.recycler);
    recyclerView.setHasFixedSize(true);
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);
    if (themeColor == -1)
    {
      themeColor = AppColors.getDefaultColor(this);
    }
    boolean restoringTrackInfo;
    if (savedInstanceState != null)
    {
      // A saved trackInfoItem means a fetch was in progress, which counts as restoring the track
      // info as much as an open dialog does.
      restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      showingTrackInfo = restoringTrackInfo;
      lastBadHtml = savedInstanceState.getString("LastBad7Html");
      trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
      if (trackInfoItem != null)
      {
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
      if (statusText != null)
      {
        setTrackTitle(statusText);
      }
      refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
      playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }
    else
    {
      restoringTrackInfo = false;
    }
    Intent intent = getIntent();
    if (intent != null)
    {
      autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
    }
    playFirstTrack = false;
    if (!Radio6122_PlaylistManager.isLoadingOrExpanding(this))
    {
      playlistExpandable = Playlist.isExpandable(this, R.array.Radio6122_track_types, R.array.Radio6122_track_files);
      if (playlistExpandable)
      {
        needRefreshAction = true;
        // A playlist up to 86400000 ms (one day) old is accepted normally; with a track-info
        // dialog open or being restored, maxAge 0 is passed instead.
        loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
      }
      else
      {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio6122/radio_playlist_172387_130378_6122";
        Playlist.PlaylistExpander loaded = expander.fromResources(this, R.array.Radio6122_track_files, R.array.Radio6122_track_titles, R.array.Radio6122_track_descriptions, R.array.Radio6122_track_types);
        loaded.source = Playlist.PlaylistSource.AUTOMATIC;
        loaded.shuffleMode = getPlaylistMode();
        loaded.repeatMode = Playlist.RepeatMode.OFF;
        loaded.id = getClass().getName();
        // The resource-built playlist is ready at once, so the adapter is filled now instead of
        // waiting for a broadcast.
        playlist = loaded.build();
        refreshPlaylistAdapter();
      }
    }
    else
    {
      if (savedInstanceState == null)
      {
        // On a first launch while the manager is busy, expandability is worked out from the
        // resources so the refresh action matches the playlist.
        needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Radio6122_track_types, R.array.Radio6122_track_files);
      }
      if (Radio6122_PlaylistManager.isExpanding(this))
      {
        updateRefreshAction();
      }
    }
    // The hardware volume keys control playback.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);
    AdLoader.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    Display defaultDisplay = ((WindowManager) getSystemService("window")).getDefaultDisplay();
    if (defaultDisplay != null)
    {
      // The rotation at creation is kept in rotation.
      rotation = defaultDisplay.getRotation();
    }
    // -1 takes the foreground colour from the toolbar theme until onToolbarSwatchReady supplies
    // one.
    applyToolbarColor(-1);
  }

  /**
   * Dialog 2 is the info dialog and keeps its inflated view in trackInfoView for onPrepareDialog
   * and onSaveInstanceState; dialog 3 is the indeterminate progress dialog whose cancel also
   * cancels the running fetch.
   */
  @Override
  protected Dialog onCreateDialog(int id)
  {
    switch (id)
    {
      case 2:
        trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
        return new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
        {
          @Override
          public final void onClick(DialogInterface dialog, int which)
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
      case 3:
      {
        ProgressDialog dialog = new ProgressDialog(this);
        dialog.setMessage(getString(R.string.getting_track_info));
        dialog.setIndeterminate(true);
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
        {
          @Override
          public final void onCancel(DialogInterface dialogInterface)
          {
            if (trackInfoTask != null)
            {
              trackInfoTask.cancel(true);
              trackInfoTask = null;
              trackInfoItem = null;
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
   * Share is forced into the action bar when enabled and removed when not; the refresh item is
   * kept only when needRefreshAction is set, and a pending spinner is applied once the item is
   * found.
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu)
  {
    MenuInflater menuInflater = getMenuInflater();
    menuInflater.inflate(R.menu.radio_list_options_menu, menu);
    if (shareMenuEnabled)
    {
      MenuItem shareItem = menu.findItem(R.id.share);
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
    if (needRefreshAction)
    {
      refreshMenuItem = menu.findItem(R.id.refresh);
      if (refreshSpinning)
      {
        updateRefreshAction();
      }
    }
    else
    {
      refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }
    return super.onCreateOptionsMenu(menuInflater, menu, true);
  }

  @Override
  public void onDelayedAdLoad()
  {
    super.onDelayedAdLoad();
    AdLoader.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));
  }

  @Override
  protected void onDestroy()
  {
    // Cancels a running metadata fetch so it cannot call back into a destroyed screen.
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
  public boolean onOptionsItemSelected(MenuItem menuItem)
  {
    boolean handled;
    switch (menuItem.getItemId())
    {
      // Reports that there is no current track and takes no other action.
      case R.id.goto_current_track:
        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        handled = true;
        break;
      case R.id.refresh:
        // Saves the scroll row before expanding so refreshPlaylistAdapter can return to it when
        // the new list arrives.
        savePlaylistState();
        expandPlaylist();
        getActivityTitleForAnalytics();
        handled = true;
        break;
      case R.id.repeat_mode_all:
        if (playlist != null)
        {
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
          handled = true;
          break;
        }
        handled = false;
        break;
      case R.id.repeat_mode_off:
        if (playlist != null)
        {
          setRepeatMode(Playlist.RepeatMode.OFF, null);
          handled = true;
          break;
        }
        handled = false;
        break;
      case R.id.repeat_mode_single:
        if (playlist != null)
        {
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
          handled = true;
          break;
        }
        handled = false;
        break;
      case R.id.share:
      {
        String listeningText = "";
        // While the service is active the share text is its now-playing text, unless that is the
        // no_track string, with a remote item's uri appended; otherwise the local current item is
        // described.
        if (audioService != null && audioService.isActive())
        {
          String title = audioService.getNowPlayingText();
          if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
          {
            listeningText = getString(R.string.listening_to, title);
          }
          AudioItem current = audioService.getCurrentItem();
          if (current != null && current.isRemote())
          {
            if (listeningText.length() > 0)
            {
              listeningText = listeningText + " ";
            }
            listeningText = listeningText + current.uri;
          }
        }
        else if (playlist != null && playlist.getCurrentIndex() != -1)
        {
          listeningText = getListeningText(playlist.getCurrentItem());
        }
        String text = listeningText.length() == 0 ? getString(R.string.listening_to, AppColors.getAppName(this, themeColor)) : listeningText;
        Intent intent = new Intent("android.intent.action.SEND");
        intent.setType("text/plain");
        intent.putExtra("android.intent.extra.TEXT", text);
        startActivity(intent);
        handled = true;
        break;
      }
      case R.id.shuffle_mode_off:
        setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        // The shuffle items report not handled, so the superclass still sees them after the mode
        // is set.
        handled = false;
        break;
      case R.id.shuffle_mode_on:
        setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
        handled = false;
        break;
      case R.id.stop:
        if (audioService != null)
        {
          startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        }
        handled = true;
        break;
      default:
        handled = false;
        break;
    }
    if (!handled)
    {
      return super.onOptionsItemSelected(menuItem);
    }
    return true;
  }

  @Override
  protected void onPause()
  {
    super.onPause();
    // Stores the scroll row and playback state each time the screen leaves the foreground.
    savePlaylistState();
    retainingInstance = false;
  }

  /**
   * For dialog 2 it fills the title, or track_has_no_title when empty, and each section; for
   * dialog 3 it starts the fetch for trackInfoItem.
   */
  @Override
  protected void onPrepareDialog(int id, Dialog dialog)
  {
    super.onPrepareDialog(id, dialog);
    if (id == 2)
    {
      // Each section is shown only when its text is non-empty. Empty sections are GONE so they take
      // no space.
      if (showingTrackInfo && trackInfoView != null)
      {
        TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
        if (titleText != null)
        {
          titleText.setText(trackTitle != null && trackTitle.length() > 0 ? trackTitle : getString(R.string.track_has_no_title));
        }
        View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
        View artistLine = trackInfoView.findViewById(R.id.artist_line);
        TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
        if (trackArtist != null && trackArtist.length() > 0)
        {
          if (artistHeading != null)
          {
            artistHeading.setVisibility(View.VISIBLE);
          }
          if (artistLine != null)
          {
            artistLine.setVisibility(View.VISIBLE);
          }
          if (artistText != null)
          {
            artistText.setText(trackArtist);
            artistText.setVisibility(View.VISIBLE);
          }
        }
        else
        {
          if (artistHeading != null)
          {
            artistHeading.setVisibility(View.GONE);
          }
          if (artistLine != null)
          {
            artistLine.setVisibility(View.GONE);
          }
          if (artistText != null)
          {
            artistText.setVisibility(View.GONE);
          }
        }
        View albumHeading = trackInfoView.findViewById(R.id.album_heading);
        View albumLine = trackInfoView.findViewById(R.id.album_line);
        TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
        if (trackAlbum != null && trackAlbum.length() > 0)
        {
          if (albumHeading != null)
          {
            albumHeading.setVisibility(View.VISIBLE);
          }
          if (albumLine != null)
          {
            albumLine.setVisibility(View.VISIBLE);
          }
          if (albumText != null)
          {
            albumText.setText(trackAlbum);
            albumText.setVisibility(View.VISIBLE);
          }
        }
        else
        {
          if (albumHeading != null)
          {
            albumHeading.setVisibility(View.GONE);
          }
          if (albumLine != null)
          {
            albumLine.setVisibility(View.GONE);
          }
          if (albumText != null)
          {
            albumText.setVisibility(View.GONE);
          }
        }
        View yearHeading = trackInfoView.findViewById(R.id.year_heading);
        View yearLine = trackInfoView.findViewById(R.id.year_line);
        TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
        if (trackYear != null && trackYear.length() > 0)
        {
          if (yearHeading != null)
          {
            yearHeading.setVisibility(View.VISIBLE);
          }
          if (yearLine != null)
          {
            yearLine.setVisibility(View.VISIBLE);
          }
          if (yearText != null)
          {
            yearText.setText(trackYear);
            yearText.setVisibility(View.VISIBLE);
          }
        }
        else
        {
          if (yearHeading != null)
          {
            yearHeading.setVisibility(View.GONE);
          }
          if (yearLine != null)
          {
            yearLine.setVisibility(View.GONE);
          }
          if (yearText != null)
          {
            yearText.setVisibility(View.GONE);
          }
        }
        View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
        View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
        TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
        if (trackShoutcast != null && trackShoutcast.length() > 0)
        {
          if (shoutcastHeading != null)
          {
            shoutcastHeading.setVisibility(View.VISIBLE);
          }
          if (shoutcastLine != null)
          {
            shoutcastLine.setVisibility(View.VISIBLE);
          }
          if (shoutcastText != null)
          {
            shoutcastText.setText(trackShoutcast);
            shoutcastText.setVisibility(View.VISIBLE);
          }
        }
        else
        {
          if (shoutcastHeading != null)
          {
            shoutcastHeading.setVisibility(View.GONE);
          }
          if (shoutcastLine != null)
          {
            shoutcastLine.setVisibility(View.GONE);
          }
          if (shoutcastText != null)
          {
            shoutcastText.setVisibility(View.GONE);
          }
        }
        View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
        View descriptionLine = trackInfoView.findViewById(R.id.description_line);
        TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
        if (trackDescription != null && trackDescription.length() > 0)
        {
          if (descriptionHeading != null)
          {
            descriptionHeading.setVisibility(View.VISIBLE);
          }
          if (descriptionLine != null)
          {
            descriptionLine.setVisibility(View.VISIBLE);
          }
          if (descriptionText != null)
          {
            descriptionText.setText(trackDescription);
            descriptionText.setVisibility(View.VISIBLE);
            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
              // The scroll is posted so it runs after the dialog is laid out, when the stored
              // offset can take effect; this early return is safe because description is the last
              // section.
              scrollView.post(new Runnable()
              {
                @Override
                public final void run()
                {
                  scrollView.scrollTo(0, trackInfoScrollY);
                }
              });
            }
            return;
          }
        }
        else
        {
          if (descriptionHeading != null)
          {
            descriptionHeading.setVisibility(View.GONE);
          }
          if (descriptionLine != null)
          {
            descriptionLine.setVisibility(View.GONE);
          }
          if (descriptionText != null)
          {
            descriptionText.setVisibility(View.GONE);
          }
        }
        return;
      }
    }
    else if (id == 3)
    {
      // Picks the metadata source by item kind. Streams use the shoutcast query unless the path
      // equals lastBadHtml. Assets are read through a file descriptor. Everything else goes
      // through RemoteTrackInfoTask.
      final AudioItem item = trackInfoItem;
      if (item != null)
      {
        if (item.type.isLiveStream())
        {
          if (isNewHtml(item.uri))
          {
            trackInfoItem = item;
            StreamInfoTask shoutcastTask = new StreamInfoTask(new Radio6122_ShoutcastListener(this, item));
            trackInfoTask = shoutcastTask;
            shoutcastTask.execute(item.uri);
            return;
          }
          showTrackInfo(item, ShoutcastInfo.empty());
          return;
        }
        trackInfoItem = item;
        TrackInfoCallback listener = new Radio6122_TrackInfoCallback(this, item);
        if (item.isAsset())
        {
          AudioMetadataTask assetTask = new AudioMetadataTask(listener);
          trackInfoTask = assetTask;
          try
          {
            String path = item.uri;
            String folder = playlist != null ? playlist.folder : null;
            // Asset paths are relative to the playlist folder. Example: folder "music" and uri
            // "a.mp3" open "music/a.mp3", and an empty or missing folder opens the uri alone.
            String assetPath = folder != null && !"".equals(folder) ? folder + "/" + path : path;
            assetTask.execute(getAssets().openFd(assetPath));
            return;
          }
          catch (IOException e)
          {
            e.printStackTrace();
            trackInfoTask = null;
            trackInfoItem = null;
            if (handler != null)
            {
              handler.post(new Radio6122_TrackInfoRunnable(this, item));
            }
            return;
          }
        }
        RemoteTrackInfoTask streamTask = new RemoteTrackInfoTask(listener);
        trackInfoTask = streamTask;
        streamTask.execute(item.uri);
        return;
      }
      if (handler != null)
      {
        // With no item to look up, the error runnable is posted instead.
        handler.post(new Radio6122_TrackInfoErrorRunnable(this));
      }
    }
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu)
  {
    return super.onPrepareOptionsMenu(menu);
  }

  /**
   * Codes 1 to 3 match those stored by setRingtoneWithPermission; only a first grant result of
   * PERMISSION_GRANTED runs the ringtone work. The pending request is cleared for every code,
   * including ones the superclass handles.
   */
  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
  {
    switch (requestCode)
    {
      case 1:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
        {
          setRingtoneFromItem(pendingRequestArg, RingtoneManager.TYPE_RINGTONE);
        }
        break;
      case 2:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
        {
          setRingtoneFromItem(pendingRequestArg, RingtoneManager.TYPE_NOTIFICATION);
        }
        break;
      case 3:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
        {
          setRingtoneFromItem(pendingRequestArg, RingtoneManager.TYPE_ALARM);
        }
        break;
      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        break;
    }
    pendingRequestCode = -1;
    pendingRequestArg = -1;
  }

  @Override
  protected void onRestart()
  {
    super.onRestart();
    // On return to the screen the manager status decides the work: an EXPANDED status expands
    // again, and a SAVED status reloads with the one-day age limit.
    if (playlistExpandable)
    {
      AdLoader.reset();
      PlaylistStatus status = Radio6122_PlaylistManager.readStatus(this);
      if (status == PlaylistStatus.EXPANDED)
      {
        expandPlaylist();
        return;
      }
      if (status == PlaylistStatus.SAVED)
      {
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
    // Marks that the instance is being kept across a configuration change; onPause clears it
    // again.
    retainingInstance = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  @Override
  public void onSaveInstanceState(Bundle outState)
  {
    super.onSaveInstanceState(outState);
    // Every key written here is read back in onCreate; the scroll offset is taken from the live
    // view only while the info dialog is shown.
    if (trackInfoItem != null)
    {
      outState.putParcelable("GettingTrackInfo", trackInfoItem);
    }
    outState.putString("LastBad7Html", lastBadHtml);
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
    outState.putString("TrackInfoTitle", trackTitle);
    outState.putString("TrackInfoAlbum", trackAlbum);
    outState.putString("TrackInfoArtist", trackArtist);
    outState.putString("TrackInfoYear", trackYear);
    outState.putString("TrackInfoShoutcast", trackShoutcast);
    outState.putString("TrackInfoDescription", trackDescription);
    outState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
    outState.putBoolean("NeedRefreshAction", needRefreshAction);
    outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
    outState.putString("StatusText", statusText);
  }

  /**
   * Reads the player type preference, binds both services with BIND_AUTO_CREATE, and registers the
   * three receivers on the local broadcast manager. The null and bound checks prevent double
   * binding and registration if onStart runs again before onStop.
   */
  @Override
  protected void onStart()
  {
    super.onStart();
    streamingMode = PodcastPreferences.getPlayerType(this);
    if (!audioServiceBound && !bindRequested)
    {
      bindRequested = true;
      Intent intent = new Intent("com.mivorio.dev130378.app172387.audio.action.START", null, this, AudioService.class);
      intent.putExtra("com.mivorio.dev130378.app172387.extra.PLAYER_TYPE", 3);
      bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
    }
    if (!cacheServiceBound && !cacheBindRequested)
    {
      cacheBindRequested = true;
      bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
    }
    if (audioServiceReceiver == null)
    {
      IntentFilter filter = new IntentFilter("com.mivorio.dev130378.app172387.broadcast.STATE_CHANGED");
      filter.addAction("com.mivorio.dev130378.app172387.broadcast.NOW_PLAYING_TEXT_CHANGED");
      filter.addAction("com.mivorio.dev130378.app172387.broadcast.POSITION_CHANGED");
      filter.addAction("com.mivorio.dev130378.app172387.broadcast.TRACK_CHANGED");
      filter.addAction("com.mivorio.dev130378.app172387.broadcast.ERROR");
      filter.addCategory("android.intent.category.DEFAULT");
      audioServiceReceiver = new AudioServiceReceiver();
      if (audioServiceReceiver != null)
      {
        broadcastManager.registerReceiver(audioServiceReceiver, filter);
      }
    }
    if (setRingtoneReceiver == null)
    {
      IntentFilter filter = new IntentFilter("com.mivorio.dev130378.app172387.SetRingtoneService.RINGTONE_SET");
      filter.addAction("com.mivorio.dev130378.app172387.SetRingtoneService.ERROR");
      filter.addCategory("android.intent.category.DEFAULT");
      setRingtoneReceiver = new SetRingtoneReceiver();
      if (setRingtoneReceiver != null)
      {
        broadcastManager.registerReceiver(setRingtoneReceiver, filter);
      }
    }
    if (playlistManagerReceiver == null)
    {
      IntentFilter filter = new IntentFilter("com.mivorio.dev130378.app172387.Radio6122.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction("com.mivorio.dev130378.app172387.Radio6122.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("com.mivorio.dev130378.app172387.Radio6122.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("com.mivorio.dev130378.app172387.Radio6122.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("com.mivorio.dev130378.app172387.Radio6122.PlaylistManager.broadcast.ERROR");
      filter.addCategory("android.intent.category.DEFAULT");
      playlistManagerReceiver = new PlaylistManagerReceiver();
      if (playlistManagerReceiver != null)
      {
        broadcastManager.registerReceiver(playlistManagerReceiver, filter);
      }
    }
    // Refreshes the controls at once in case the service is already bound.
    updatePlaybackUi();
  }

  /**
   * Reverses onStart. The playlist is saved unless the manager is already saving or expanding, the
   * sync task is cancelled, both connections are unbound even if still pending, receivers are
   * unregistered, the blinker and progress updater stop, and cached views are dropped so the next
   * onStart looks them up again.
   */
  @Override
  protected void onStop()
  {
    super.onStop();
    if (playlistExpandable && !Radio6122_PlaylistManager.isSavingOrExpanding(this))
    {
      savePlaylist();
    }
    if (cacheSyncTask != null)
    {
      cacheSyncTask.cancel(true);
      cacheSyncTask = null;
    }
    if (audioServiceBound || bindRequested)
    {
      unbindService(audioServiceConnection);
      audioServiceBound = false;
      bindRequested = false;
    }
    if (cacheServiceBound || cacheBindRequested)
    {
      unbindService(cacheServiceConnection);
      cacheServiceBound = false;
      cacheBindRequested = false;
      audioCacheService = null;
    }
    if (audioServiceReceiver != null)
    {
      broadcastManager.unregisterReceiver(audioServiceReceiver);
      audioServiceReceiver = null;
    }
    if (setRingtoneReceiver != null)
    {
      broadcastManager.unregisterReceiver(setRingtoneReceiver);
      setRingtoneReceiver = null;
    }
    if (playlistManagerReceiver != null)
    {
      broadcastManager.unregisterReceiver(playlistManagerReceiver);
      playlistManagerReceiver = null;
    }
    if (blinkTimer != null)
    {
      blinkTimer.stop();
    }
    if (currentTimeView != null)
    {
      currentTimeView.removeCallbacks(progressUpdater);
      currentTimeView.setVisibility(View.VISIBLE);
    }
    trackTitleView = null;
    seekBar = null;
    stopRefreshAnimation();
  }

  /**
   * A background of -1 leaves the controls bar colour alone; the foreground goes to
   * applyToolbarColor, where -1 again means the theme colour.
   */
  @Override
  protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor)
  {
    if (backgroundColor != -1)
    {
      toolbarColor = backgroundColor;
      LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
      if (controls != null)
      {
        controls.setBackgroundColor(toolbarColor);
      }
    }
    applyToolbarColor(foregroundColor);
  }

  @Override
  protected void onUserLeaveHint() {}

  @Override
  protected void setContentView()
  {
    setContentView(R.layout.audio_main);
  }

  public class SetRingtoneReceiver
    extends BroadcastReceiver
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
   * Takes playlists delivered by the manager; each delivered playlist takes the stored repeat and
   * shuffle modes, and a PLAYLIST_NOT_LOADED reply leads to expanding the playlist from resources.
   */
  public class PlaylistManagerReceiver
    extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      boolean loaded = "com.mivorio.dev130378.app172387.Radio6122.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action);
      boolean serviceUsesPlaylist = false;
      if (loaded)
      {
        // This is worked out before the local playlist is replaced, because it compares the
        // service's list with the old one.
        if (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)))
        {
          serviceUsesPlaylist = true;
        }
        Playlist.RepeatMode repeatMode = getDefaultRepeatMode();
        Playlist.ShuffleMode shuffleMode = getPlaylistMode();
        Playlist loadedPlaylist = Radio6122_PlaylistManager.getCurrentPlaylist();
        if (loadedPlaylist != null)
        {
          playlist = loadedPlaylist;
          // A loaded playlist gets the saved repeat mode and the current shuffle mode, whatever
          // was stored with it.
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          syncServicePlaylist(playlist);
          refreshPlaylistAdapter();
          // A playlist that was loaded is saved again once its modes are applied.
          savePlaylist();
          if (serviceUsesPlaylist)
          {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
          }
          updatePlaybackUi();
          // As on service connect, a service paused on this list starts the time blinking.
          if (audioService != null && isPlaylistActive() && audioService.getState() == AudioService.PlaybackState.Paused)
          {
            startBlinking();
          }
        }
        return;
      }
      if ("com.mivorio.dev130378.app172387.Radio6122.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
      {
        expandPlaylist();
        return;
      }
      if ("com.mivorio.dev130378.app172387.Radio6122.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
      {
        if (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)))
        {
          serviceUsesPlaylist = true;
        }
        Playlist.RepeatMode repeatMode = getDefaultRepeatMode();
        Playlist.ShuffleMode shuffleMode = getPlaylistMode();
        Playlist expandedPlaylist = Radio6122_PlaylistManager.getCurrentPlaylist();
        if (expandedPlaylist != null)
        {
          playlist = expandedPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          syncServicePlaylist(playlist);
          refreshPlaylistAdapter();
          if (serviceUsesPlaylist)
          {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
          }
        }
        // The spinner stops even if the manager's slot was empty.
        stopRefreshAnimation();
        return;
      }
      if (!"com.mivorio.dev130378.app172387.Radio6122.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
          && "com.mivorio.dev130378.app172387.Radio6122.PlaylistManager.broadcast.ERROR".equals(action))
      {
        // An ERROR broadcast carries a PlaylistStatus name; ERROR_EXPANDING stops the spinner. A
        // name that is not a PlaylistStatus constant makes valueOf throw IllegalArgumentException.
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
              return;
            default:
              return;
          }
        }
      }
    }
  }

  public class AudioCacheServiceReceiver
    extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
    }
  }

  /**
   * Reflects service broadcasts in the controls, and ignores them all unless the service is on
   * this playlist.
   */
  public class AudioServiceReceiver
    extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      if (!isPlaylistActive())
      {
        return;
      }
      if ("com.mivorio.dev130378.app172387.broadcast.STATE_CHANGED".equals(action))
      {
        String state = intent.getStringExtra("com.mivorio.dev130378.app172387.extra.STATE");
        // The STATE extra must name a PlaybackState constant. Preparing shows the new title, pause
        // and 0:00; Stopped resets progress and clears the title unless it shows no_track; Playing
        // restarts the updater; Paused shows play and blinks the time. Every state change redraws
        // the rows.
        switch (AudioService.PlaybackState.valueOf(state))
        {
          case Preparing:
            if (audioService != null)
            {
              setTrackTitle(audioService.getNowPlayingText());
            }
            updatePlayPauseButtons(true);
            stopBlinking();
            if (seekBar != null)
            {
              seekBar.setProgress(0);
            }
            setCurrentTimeText("0:00");
            break;
          case Stopped:
            resetProgress();
            updatePlayPauseButtons(false);
            stopBlinking();
            if (statusText != null && !statusText.equals(getString(R.string.no_track)))
            {
              setTrackTitle("");
            }
            break;
          case Playing:
            updatePlaybackUi();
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
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null)
        {
          adapter.notifyDataSetChanged();
        }
        return;
      }
      if ("com.mivorio.dev130378.app172387.broadcast.POSITION_CHANGED".equals(action))
      {
        if (seekBar != null)
        {
          // A missing SEEK_POSITION extra reads as 0.
          int position = intent.getIntExtra("com.mivorio.dev130378.app172387.extra.SEEK_POSITION", 0);
          seekBar.setProgress(position);
          setCurrentTimeText(TimeFormatter.format(position));
          return;
        }
        int position = intent.getIntExtra("com.mivorio.dev130378.app172387.extra.SEEK_POSITION", 0);
        setCurrentTimeText(TimeFormatter.format(position));
        return;
      }
      if ("com.mivorio.dev130378.app172387.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
      {
        String text = intent.getStringExtra("com.mivorio.dev130378.app172387.extra.NOW_PLAYING_TEXT");
        // Empty text becomes no_track. Text arriving while the service is stopped is blanked
        // unless the title already shows no_track, so a stopped player shows no stale title.
        if (text != null && text.length() != 0)
        {
          if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
              && statusText != null && !statusText.equals(getString(R.string.no_track)))
          {
            text = "";
          }
        }
        else
        {
          text = getString(R.string.no_track);
        }
        setTrackTitle(text);
        return;
      }
      if (!"com.mivorio.dev130378.app172387.broadcast.TRACK_CHANGED".equals(action)
          && "com.mivorio.dev130378.app172387.broadcast.ERROR".equals(action))
      {
        // Any error message replaces the title text.
        String errorMessage = intent.getStringExtra("com.mivorio.dev130378.app172387.extra.ERROR_MESSAGE");
        if (errorMessage != null)
        {
          setTrackTitle(errorMessage);
        }
      }
    }
  }

  // Brings the cache states of the playlist items in line with the files on disk and the player state
  final class CacheSyncTask
    extends AsyncTask
  {
    Radio6122 activity;

    @Override
    protected final Object doInBackground(Object[] params)
    {
      Playlist currentPlaylist = activity.playlist;
      AudioCacheService cacheService = activity.audioCacheService;
      AudioService audioService = activity.audioService;
      boolean changed = false;
      if (currentPlaylist != null && cacheService != null)
      {
        boolean storageAvailable = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
        boolean canDownload = NetworkState.isDownloadAllowed();
        // With the audio service bound, the current item counts only when the service plays this
        // playlist; otherwise AudioItem.empty() matches no row.
        if (audioService != null)
        {
          boolean playlistActive = currentPlaylist.isSameAs(audioService.getPlaylist());
          AudioItem currentItem = playlistActive ? audioService.getCurrentItem() : AudioItem.empty();
          int count = currentPlaylist.size();
          changed = false;
          // isCancelled is checked each pass, so cancelling from onStop stops the loop early.
          for (int index = 0; index < count && !isCancelled(); index++)
          {
            AudioItem item = currentPlaylist.getItem(index);
            if (item != null)
            {
              String path = item.uri;
              boolean isCurrent = item.isSameTrack(currentItem);
              if (cacheService.isTracked(path))
              {
                CacheItem cacheItem = cacheService.getCacheItem(path);
                // Entry with pinned set whose file is gone or whose storage is unmounted gets
                // setItemFlag false; an unpinned DOWNLOADED entry gets setItemFlag true when its
                // file exists, or state NONE when not.
                if (cacheItem.pinned)
                {
                  if (!(storageAvailable && activity.cachedFileExists(cacheService, cacheItem.fileName)))
                  {
                    cacheService.setItemFlag(path, false);
                    changed = true;
                  }
                }
                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                {
                  if (storageAvailable && activity.cachedFileExists(cacheService, cacheItem.fileName))
                  {
                    cacheService.setItemFlag(path, true);
                  }
                  else
                  {
                    cacheService.setItemStatus(path, CacheItem.CacheState.NONE);
                  }
                  changed = true;
                }
                CacheItem.CacheState status = cacheItem.state;
                // QUEUED entries start downloading only when NetworkState allows downloads and the
                // item is a downloadable non-live track.
                if (canDownload && status == CacheItem.CacheState.QUEUED)
                {
                  if (item.isDownloadable() && !item.type.isLiveStream())
                  {
                    cacheService.downloadFile(item.uri);
                  }
                }
                else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING) && (!playlistActive || !isCurrent))
                {
                  cacheService.setItemStatus(path, CacheItem.CacheState.STOPPED);
                  changed = true;
                }
              }
              // The current row is set to STREAMING, PLAYING or PAUSED from the service state; a
              // stopped service leaves it as it is.
              if (playlistActive && isCurrent)
              {
                CacheItem.CacheState newStatus;
                if (audioService.isPlaying())
                {
                  if (audioService.isStreaming())
                  {
                    newStatus = CacheItem.CacheState.STREAMING;
                  }
                  else
                  {
                    newStatus = CacheItem.CacheState.PLAYING;
                  }
                }
                else
                {
                  if (!audioService.isPaused())
                  {
                    continue;
                  }
                  newStatus = CacheItem.CacheState.PAUSED;
                }
                cacheService.setItemStatus(path, newStatus);
                changed = true;
              }
            }
          }
        }
        else
        {
          int count = currentPlaylist.size();
          changed = false;
          for (int index = 0; index < count && !isCancelled(); index++)
          {
            AudioItem item = currentPlaylist.getItem(index);
            if (item != null)
            {
              String path = item.uri;
              if (cacheService.isTracked(path))
              {
                CacheItem cacheItem = cacheService.getCacheItem(path);
                if (cacheItem.pinned)
                {
                  if (storageAvailable && activity.cachedFileExists(cacheService, cacheItem.fileName))
                  {
                    continue;
                  }
                  cacheService.setItemFlag(path, false);
                }
                else
                {
                  if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                  {
                    continue;
                  }
                  if (storageAvailable && activity.cachedFileExists(cacheService, cacheItem.fileName))
                  {
                    cacheService.setItemFlag(path, true);
                  }
                  else
                  {
                    cacheService.setItemStatus(path, CacheItem.CacheState.NONE);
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
    protected final void onCancelled() {}

    /**
     * Redraws the list only when something changed and the task was not cancelled, since the
     * activity may be stopping.
     */
    @Override
    protected final void onPostExecute(Object result)
    {
      Boolean changed = (Boolean) result;
      if (!isCancelled() && changed && activity.recyclerView != null)
      {
        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
        if (adapter != null)
        {
          adapter.notifyDataSetChanged();
        }
      }
    }
  }
}
