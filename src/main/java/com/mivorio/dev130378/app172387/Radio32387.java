/*
 * Shows a radio playlist, drives playback through a bound AudioService and keeps track downloads
 * in step through a bound AudioCacheService. onCreate either builds the playlist straight from
 * resource arrays or asks the playlist manager service to load or expand it, and the result comes
 * back as a local broadcast to PlaylistManagerReceiver. onStart binds both services and registers
 * three local receivers, and onStop saves the playlist, unbinds and unregisters them in reverse.
 * Buttons, list taps and context menu groups become service intents, while ringtone assignment
 * first passes through storage and system-settings permission steps held in pendingAction and
 * pendingTrackIndex. Track details are fetched by background tasks started from onPrepareDialog
 * and shown through the managed track-info dialog.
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
 * Acts as its own click listener for the transport buttons and as the adapter's row-click and
 * row-context-menu listener, so every user action arrives in a method of this class.
 */
public class Radio32387 extends MivorioActivity
    implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {

  private static boolean              initialized             = true;

  /**
   * The three transport buttons are looked up by id only when still null, both in onCreate and in
   * updatePlayPauseButtons.
   */
  private              ImageButton    playButton;
  private              ImageButton    pauseButton;
  private              ImageButton    stopButton;

  /**
   * Last text passed to setTrackTitle, kept even when the title view is missing; it is saved in
   * the instance bundle and compared with the no_track string when playback stops.
   */
  private       String        	  statusText;
  /**
   * Playlist shown in the list; it may be swapped for the service's own instance when both are
   * isSameAs, so both sides then share one object.
   */
  private       Playlist                playlist;
  protected     RecyclerView            recyclerView;
  protected     LinearLayoutManager     layoutManager;
  /**
   * Reset to null in playTrack and onStop, which makes updatePlaybackUi fetch the now-playing text
   * from the service again on its next run.
   */
  private       TextView 			  titleView;
  private       TextView 			  timeCurrentView;
  /**
   * Only looked up in the Stopped branch of AudioServiceReceiver and cleared in onStop;
   * positionUpdater and the POSITION_CHANGED handler fall back to time text alone while it is
   * null.
   */
  private       SeekBar          	  seekBar;
  /**
   * When true, track 0 is played once the playlist and the service are both present, and the flag
   * is then cleared by refreshPlaylistView or the service connection.
   */
  private       boolean                 playFirstPending;
  private       AudioService      	  audioService;
  private       AudioCacheService 	  cacheService;
  /**
   * The four allow flags decide which entries onCreateItemContextMenu adds and whether
   * onContextItemSelected acts on them.
   */
  private 		boolean 				ringtoneAllowed             = true;
  private 		boolean 				notificationAllowed         = true;
  private 		boolean 				alarmAllowed                = true;
  private 		boolean                 shareAllowed                = true;
  private       boolean                 shareMenuVisible            = true;
  /**
   * Flipped on every blinker run, so the time view alternates between visible and invisible while
   * paused.
   */
  private       boolean                 blinkVisible                = false;
  private       MenuItem                refreshMenuItem;
  /**
   * Set by startRefreshing when the refresh menu item does not exist yet, so onCreateOptionsMenu
   * can start the spinner once the menu is built; saved across recreation.
   */
  private       boolean                 startProgressWhenReady;
  /**
   * Decides whether onCreateOptionsMenu keeps the refresh item; set when the playlist is
   * expandable.
   */
  private       boolean                 needRefreshAction;
  private       boolean                 playlistExpandable;
  private       PlaylistManagerReceiver playlistReceiver;
  /**
   * serviceBound is set only in onServiceConnected, while bindRequested is set as soon as
   * bindService is called; together they stop onStart or playTrack from binding twice before the
   * connection arrives, and onStop unbinds when either is set.
   */
  private       boolean 				  serviceBound                = false;
  private       boolean 				  bindRequested               = false;
  /**
   * Set when bindService is called for the cache service and cleared in onStop, so only one cache
   * binding is made per start.
   */
  private       boolean 				  cacheBound;
  private       PendingLoader     	  cacheBinding;
  private       LocalBroadcastManager   broadcastManager;
  private       AudioServiceReceiver    audioReceiver;
  private       SetRingtoneReceiver 	  ringtoneReceiver;
  /**
   * Hold the request code and track position of a ringtone, notification or alarm request while a
   * permission dialog or the system settings screen is open; -1 in both means nothing is pending.
   */
  private       int                     pendingAction               = -1;
  private       int                     pendingTrackIndex           = -1;
  private       CacheSyncTask           cacheSyncTask;
  /**
   * Replaced in onStart with the value read from PodcastPreferences.
   */
  private       PlayerType              playerType                  = PlayerType.STREAM;
  private       Toast                   toast                       = null;

  /**
   * True while the track-info dialog is on screen; saved so a recreated activity knows to restore
   * the dialog fields and scroll position.
   */
  boolean       showingTrackInfo;
  private       View                    trackInfoView;
  /**
   * Scroll offset of the track-info dialog, captured in onSaveInstanceState and reapplied by
   * onPrepareDialog.
   */
  int      trackInfoScrollY;
  String   trackInfoTitle;
  String   trackInfoAlbum;
  String   trackInfoArtist;
  String   trackInfoYear;
  String   trackInfoShoutcast;
  String   trackInfoDescription;
  /**
   * Item whose details are being fetched while the progress dialog shows; saved as
   * GettingTrackInfo and cleared when showTrackInfo runs or the fetch is cancelled.
   */
  AudioItem         pendingTrack;
  TrackInfoTask     trackInfoTask;
  /**
   * Volatile so a value written on another thread is seen by the UI thread; a live-stream uri
   * equal to it skips the network lookup and shows empty details instead.
   */
  volatile String   lastBadHtml;


  /**
   * These codes double as permission request codes and as pendingAction values, so
   * onRequestPermissionsResult and setSoundWithPermission can both switch on them.
   */
  private static final int            REQUEST_RINGTONE_READ      = 1;
  private static final int            REQUEST_NOTIFICATION_READ  = 2;
  private static final int            REQUEST_ALARM_READ         = 3;
  private static final int            REQUEST_WRITE_SETTINGS     = 50;

  /**
   * Ids for the managed dialogs created in onCreateDialog and filled in onPrepareDialog.
   */
  private static final int            DIALOG_TRACK_INFO          = 2;
  private static final int            DIALOG_PROGRESS            = 3;

  /**
   * onContextItemSelected switches on the menu group id, while the menu item id carries the list
   * position of the track.
   */
  private static final int            MENU_GROUP_RINGTONE            = 1;
  private static final int            MENU_GROUP_NOTIFICATION_SOUND  = 2;
  private static final int            MENU_GROUP_ALARM_SOUND         = 3;
  private static final int            MENU_GROUP_SHARE               = 4;
  private static final int            MENU_GROUP_TRACK_INFO          = 6;
  private static final int            MENU_GROUP_CACHE_DOWNLOAD_PLAY = 11;
  private static final int            MENU_GROUP_CACHE_DOWNLOAD      = 12;
  private static final int            MENU_GROUP_CACHE_EVICT         = 13;
  private static final int            MENU_GROUP_PLAY                = 14;
  private static final int            MENU_GROUP_PLAY_CACHED         = 15;
  private static final int            MENU_GROUP_PAUSE               = 16;
  private static final int            MENU_GROUP_STOP                = 17;
  private static final int            MENU_GROUP_CACHE_RESET         = 18;
  private static final int            MENU_GROUP_CACHE_DELETE        = 19;

  /**
   * Created with the activity, so posted runnables run on the thread that built the activity,
   * where dialogs and views may be touched.
   */
  private final Handler             handler                 = new Handler();

  private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

  private              boolean                 retainingInstance;
  private       int                     primaryColor                = 0xDFFFFFFF;
  private       int                     secondaryColor              = 0xDFFFFFFF;
  private       int                     lastRotation                = -1;
  private       int                     toolbarColor;
  /**
   * -1 marks the accent colour as unset until onCreate replaces it with AppColors' default.
   */
  int accentColor = -1;
  /**
   * Track position from the AutoPlayTrack intent extra, -1 when absent; consumed once by
   * refreshPlaylistView or the service connection.
   */
  private       int                     autoPlayTrack               = -1;

  // -- Playlist support --------------------------------------------------
  private static final String PLAYLIST_FILENAME = "Radio32387_playlist.json";
  /**
   * Path given to every PlaylistExpander built here, both in onCreate and in expandPlaylist.
   */
  private static final String PLAYLIST_ID_PERSIST = "Radio32387/radio_playlist_172387_130378_32387";
  // -- End of Playlist support -------------------------------------------

  private Blinker             blinker                 = new Blinker(new Runnable() {
    // Each run flips the time view between visible and invisible, giving the paused-state blink
    // when the Blinker runs it repeatedly.
    @Override
    public void run() {
      if (timeCurrentView != null) {
        timeCurrentView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
        blinkVisible = !blinkVisible;
      }
    }
  });

  /**
   * Refreshes the shown position once per run and reposts itself after 1000 ms only while the
   * service reports playing, so it stops by itself on pause or stop. A position of -1 is shown as
   * "0:00".
   */
  private Runnable            		positionUpdater         = new Runnable() {
    @Override
    public void run() {
      if (audioService != null) {
        if (seekBar == null) {
          int position = audioService.getPosition();
          if (position != -1) {
            setTimeText(TimeFormatter.format(position));
          } else {
            setTimeText("0:00");
          }
          if (audioService.isPlaying()) {
            timeCurrentView.postDelayed(this, 1000);
          }
        } else {
          int position = audioService.getPosition();
          if (position != -1) {
            seekBar.setProgress(position);
            setTimeText(TimeFormatter.format(position));
          } else {
            seekBar.setProgress(position);
            setTimeText("0:00");
          }
          if (audioService.isPlaying()) {
            seekBar.postDelayed(this, 1000);
          }
        }
      }
    }
  };

  /**
   * Builds the share text for one item. With title "Song", album "A", no artist and year "1999"
   * the part is "Song (A, 1999)"; with only a title it is "Song". For a remote item a space and
   * the uri follow. Without a title the uri alone is used, and a null item leaves the part empty.
   * The part is then placed into the listening_to string.
   */
  private String buildListeningText(AudioItem audioItem) {
    String extra = "";
    if (audioItem != null) {
      String title = audioItem.title;
      if (title != null && title.length() > 0) {
        String album = audioItem.album;
        String artist = audioItem.artist;
        String year = audioItem.year;
        boolean haveAlbum = album != null && album.length() > 0;
        boolean haveArtist = artist != null && artist.length() > 0;
        boolean haveYear = year != null && year.length() > 0;
        // Commas only separate fields that are present, so the parentheses never hold a leading or
        // doubled comma.
        if (haveAlbum || haveArtist || haveYear) {
          extra = title + " (";
          if (haveAlbum) {
            extra += album;
            if (haveArtist) {
              extra += ", " + artist;
            }
            if (haveYear) {
              extra += ", " + year;
            }
          } else {
            if (haveArtist) {
              extra += artist;
              if (haveYear) {
                extra += ", " + year;
              }
            } else {
              if (haveYear) {
                extra += year;
              }
            }
          }
          extra += ")";
        } else {
          extra = title;
        }
        if (audioItem.isRemote()) {
          if (extra.length() > 0) {
            extra += " ";
          }
          extra += audioItem.uri;
        }
      } else {
        String uri = audioItem.uri;
        if (uri != null && uri.length() > 0) {
          extra = audioItem.uri;
        }
      }
    }
    extra = getString(R.string.listening_to, extra);
    return extra;
  }

  /**
   * Records the request so it survives the permission round trip. If storage write permission is
   * missing, a rationale dialog or the system prompt is shown and onRequestPermissionsResult
   * finishes the job; if it is granted, the track is assigned at once and the pending fields are
   * cleared.
   */
  private void setSoundWithPermission(int requestCode, int which) {
    pendingAction = requestCode;
    pendingTrackIndex = which;
    if (ContextCompat.checkSelfPermission(Radio32387.this,
                                          Manifest.permission.WRITE_EXTERNAL_STORAGE)
        != PackageManager.PERMISSION_GRANTED) {
      if (ActivityCompat.shouldShowRequestPermissionRationale(Radio32387.this,
                                                              Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
        showPermissionDialog(getString(R.string.file_save_permission_request),
                             new DialogInterface.OnClickListener() {
                               @Override
                               public void onClick(DialogInterface dialog, int which) {
                                 switch (which) {
                                   case DialogInterface.BUTTON_POSITIVE:
                                     ActivityCompat.requestPermissions(Radio32387.this,
                                                                       new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                                       pendingAction);
                                     break;
                                   case DialogInterface.BUTTON_NEGATIVE:
                                   default:
                                     pendingAction = -1;
                                     pendingTrackIndex = -1;
                                 }
                               }
                             }, new DialogInterface.OnCancelListener() {
                               @Override
                               public void onCancel(DialogInterface dialogInterface) {
                                 pendingAction = -1;
                                 pendingTrackIndex = -1;
                               }
                             });
      } else {
        ActivityCompat.requestPermissions(Radio32387.this,
                                          new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                          requestCode);
      }
    } else {
      // Maps the request code to the RingtoneManager type; a code outside the three sound codes
      // assigns nothing and only clears the pending state.
      switch (requestCode) {
        case REQUEST_RINGTONE_READ:
          assignTrackAsSound(which, RingtoneManager.TYPE_RINGTONE);
          break;
        case REQUEST_NOTIFICATION_READ:
          assignTrackAsSound(which, RingtoneManager.TYPE_NOTIFICATION);
          break;
        case REQUEST_ALARM_READ:
          assignTrackAsSound(which, RingtoneManager.TYPE_ALARM);
          break;
      }
      pendingAction = -1;
      pendingTrackIndex = -1;
    }
  }

  /**
   * Asks the playlist manager service to load the saved playlist file if it is no older than
   * maxAgeMillis; the outcome returns as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to
   * PlaylistManagerReceiver.
   */
  private void loadPlaylist(long maxAgeMillis) {
    Intent loadIntent = new Intent("com.mivorio.dev130378.app172387.Radio32387.PlaylistManager.action.LOAD", null, this,
                                   Radio32387_PlaylistManager.class);
    loadIntent.putExtra("com.mivorio.dev130378.app172387.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
    loadIntent.putExtra("com.mivorio.dev130378.app172387.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
    startService(loadIntent);
  }

  /**
   * Fills the track-info fields from a finished lookup and shows the dialog. Task and pending item
   * are cleared at once, so a later onSaveInstanceState no longer stores GettingTrackInfo; the
   * dialog work itself is posted to the handler.
   */
  void showTrackInfo(final AudioItem audioItem, final ShoutcastInfo info) {
    trackInfoTask = null;
    pendingTrack = null;
    if (handler != null) {
      handler.post(new Runnable() {
        @Override
        public void run() {
          removeDialog(DIALOG_PROGRESS);
          String shoutcastInfo = null;
          // The comparison with ShoutcastInfo.empty() is by reference, so only that exact instance
          // counts as no stream data. A non-empty song title is placed under the item title after
          // two line separators.
          if (info != null && info != ShoutcastInfo.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            String sTitle;
            if (info.getSongTitle().length() > 0) {
              sTitle = audioItem.title + lineSeparator + lineSeparator + info.getSongTitle();
            } else {
              sTitle = audioItem.title;
            }
            trackInfoTitle = sTitle;
            String sCurrentListeners = getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners);
            String sPeakListeners = getString(R.string.metadata_peak_listeners, info.peakListeners);
            String sMaxListeners = getString(R.string.metadata_max_listeners, info.maxListeners);
            String sBitrate = getString(R.string.metadata_bitrate, info.bitrate);
            String sOnline = getString(
                info.online != 0 ?
                R.string.metadata_status_online :
                R.string.metadata_status_offline);
            // The stream summary holds five lines in order: online status, current and unique
            // listeners, peak, maximum and bitrate.
            shoutcastInfo = sOnline + lineSeparator + sCurrentListeners + lineSeparator + sPeakListeners + lineSeparator + sMaxListeners + lineSeparator + sBitrate;
          } else {
            trackInfoTitle = audioItem.title;
          }
          trackInfoShoutcast = shoutcastInfo != null ? shoutcastInfo : "";
          // Artist, album and year are always blanked here, so onPrepareDialog hides those
          // sections for items shown through this path.
          trackInfoArtist = "";
          trackInfoAlbum = "";
          trackInfoYear = "";
          trackInfoDescription = audioItem.description;
          trackInfoScrollY = 0;
          showingTrackInfo = true;
          showDialog(DIALOG_TRACK_INFO);
          differsFromLastBad(audioItem.uri);
        }
      });
    }
  }

  /**
   * Applies the mode to the shown playlist and to the service's playlist, then stores its name
   * under PLAYLIST_MODE, which getShuffleMode reads first. commit writes synchronously, so a read
   * straight after sees the new value.
   */
  private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
    if (playlist != null) {
      playlist.shuffleMode = shuffleMode;
    }
    Playlist svcList = audioService != null ? audioService.getPlaylist() : null;
    if (svcList != null) {
      svcList.shuffleMode = shuffleMode;
    }
    SharedPreferences audioPrefs = getAudioPrefs();
    if (audioPrefs != null) {
      SharedPreferences.Editor editor = audioPrefs.edit();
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
   * Sets the mode on the service and the shown playlist, then stores its name under REPEAT_MODE,
   * which the repeat indicator and PlaylistManagerReceiver read back with OFF as the default.
   */
  private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
    if (audioService != null) {
      audioService.setRepeatMode(repeatMode);
    }
    if (playlist != null) {
      playlist.repeatMode = repeatMode;
    }
    SharedPreferences audioPrefs = getAudioPrefs();
    if (audioPrefs != null) {
      SharedPreferences.Editor editor = audioPrefs.edit();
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
   * The same listener serves both buttons, so callers switch on the button id; cancelListener
   * covers back presses and taps outside.
   */
  private void showPermissionDialog(
      String msg, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
    new AlertDialog.Builder(Radio32387.this)
        .setMessage(msg)
        .setPositiveButton(android.R.string.ok, listener)
        .setNegativeButton(android.R.string.cancel, listener)
        .setOnCancelListener(cancelListener)
        .create()
        .show();
  }

  /**
   * The pause button shows only when playing is true and the service holds this playlist; in every
   * other case the play button shows. For example, another playlist playing in the service still
   * shows play here.
   */
  private void updatePlayPauseButtons(boolean playing) {
    boolean playlistPlaying = playing && isPlaylistPlaying();
    if (playButton == null) {
      playButton = (ImageButton)findViewById(R.id.play);
    }
    if (playButton != null) {
      playButton.setVisibility(playlistPlaying ? View.GONE : View.VISIBLE);
    }
    if (pauseButton == null) {
      pauseButton = (ImageButton)findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      pauseButton.setVisibility(playlistPlaying ? View.VISIBLE : View.GONE);
    }
  }

  /**
   * False for a null uri and for one equal to lastBadHtml; any other string is true.
   */
  private boolean differsFromLastBad(String html) {
    return html != null && !html.equals(lastBadHtml);
  }

  /**
   * Stores the pending request, then on the positive button opens the system screen for this
   * package's write-settings permission. onActivityResult with REQUEST_WRITE_SETTINGS resumes
   * through setSoundWithPermission, and cancel or negative clears the pending state.
   */
  private void requestWriteSettings(final int requestCode, int which) {
    pendingAction = requestCode;
    pendingTrackIndex = which;
    showPermissionDialog(getString(R.string.write_settings_permission_request),
                         new DialogInterface.OnClickListener() {
                           @Override
                           public void onClick(DialogInterface dialog, int which) {
                             switch (which) {
                               case DialogInterface.BUTTON_POSITIVE:
                               {
                                 Intent intent;
                                 intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                 intent.setData(Uri.parse("package:com.mivorio.dev130378.app172387"));
                                 startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                                 break;
                               }
                               case DialogInterface.BUTTON_NEGATIVE:
                               default:
                                 pendingAction = -1;
                                 pendingTrackIndex = -1;
                             }
                           }
                         }, new DialogInterface.OnCancelListener() {
      @Override
      public void onCancel(DialogInterface dialogInterface) {
        pendingAction = -1;
        pendingTrackIndex = -1;
      }
    });
  }

  /**
   * One Toast is created and reused, so a new message replaces the shown text instead of queueing
   * another toast; null or empty messages are dropped.
   */
  private void showToast(String msg) {
    if (msg != null && msg.length() > 0) {
      if (toast == null) {
        toast = Toast.makeText(Radio32387.this, "", Toast.LENGTH_SHORT);
      }
      if (toast != null) {
        toast.setText(msg);
        toast.show();
      }
    }
  }

  /**
   * Looks the view up lazily; text is silently dropped if the layout has no time_current view.
   */
  private void setTimeText(String text) {
    if (timeCurrentView == null) {
      timeCurrentView = (TextView)findViewById(R.id.time_current);
    }
    if (timeCurrentView != null) {
      timeCurrentView.setText(text);
    }
  }

  /**
   * A textColor of -1 takes the text colour from the toolbar theme attribute, and any other value
   * is used as is. secondaryColor starts as a copy and is replaced by the theme's tint when the
   * attribute resolves. Play, pause and stop icons are tinted and both text views coloured with
   * primaryColor.
   */
  private void applyColorTheme(int textColor) {
    if (textColor == -1) {
      int colorId = ThemeUtils.resolveAttr(Radio32387.this, R.attr.toolbar_theme);
      if (colorId != 0) {
        android.content.res.Resources.Theme material_theme = ThemeUtils.getThemeStyle(Radio32387.this, colorId);
        primaryColor = ThemeUtils.getTextColor(material_theme);
      }
    } else {
      primaryColor = textColor;
    }
    secondaryColor = primaryColor;
    int colorId = ThemeUtils.resolveAttr(Radio32387.this, R.attr.toolbar_theme);
    if (colorId != 0) {
      android.content.res.Resources.Theme material_theme = ThemeUtils.getThemeStyle(Radio32387.this, colorId);
      secondaryColor = ThemeUtils.getTintColor(material_theme, primaryColor);
    }
    ImageView view = (ImageView)findViewById(R.id.play);
    if (view != null) {
      view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
    }
    view = (ImageView)findViewById(R.id.pause);
    if (view != null) {
      view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
    }
    TextView tv = (TextView)findViewById(R.id.track_title);
    if (tv != null) {
      tv.setTextColor(primaryColor);
    }
    tv = (TextView)findViewById(R.id.time_current);
    if (tv != null) {
      tv.setTextColor(primaryColor);
    }
    view = (ImageView)findViewById(R.id.stop);
    if (view != null) {
      view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
    }
  }

	/**
	 * Checks in order that external storage is mounted, that a playlist exists and the index is
	 * valid, that the item is not a live stream, and that a ringtone is only set on a device with
	 * phone service. The first failed check shows its own toast. On success SetRingtoneService
	 * gets the item, the playlist folder and the type, and reports back through RINGTONE_SET or
	 * ERROR broadcasts.
	 */
	private void assignTrackAsSound(int trackIndex, int ringtoneType) {
    boolean canAssign = true;
    String status = Environment.getExternalStorageState();
    if (!Environment.MEDIA_MOUNTED.equals(status)) {
      Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundLabel(ringtoneType)), Toast.LENGTH_LONG).show();
      canAssign = false;
    }
    if (canAssign) {
      AudioItem item = null;
      if (playlist != null) {
        if (playlist.isValidIndex(trackIndex)) {
          item = playlist.getItem(trackIndex);
        }
        if (item != null) {
          if (item.type.isLiveStream()) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundLabel(ringtoneType)), Toast.LENGTH_LONG).show();
            canAssign = false;
          } else if (!hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            canAssign = false;
          }
        } else {
          Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
          canAssign = false;
        }
      } else {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        canAssign = false;
      }
      if (canAssign) {
        Intent setRingtoneIntent =
            new Intent(this, SetRingtoneService.class);
        setRingtoneIntent.putExtra("com.mivorio.dev130378.app172387.SetRingtoneService.AUDIO_ITEM", item);
        setRingtoneIntent.putExtra("com.mivorio.dev130378.app172387.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        setRingtoneIntent.putExtra("com.mivorio.dev130378.app172387.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
        startService(setRingtoneIntent);
      }
    }
  }

  /**
   * Moves the playlist cursor, then reads the item from the adapter, so nothing plays before
   * refreshPlaylistView has set the adapter or while audioService is null. The play intent carries
   * the track index; binding happens if the service is not yet bound, otherwise the UI is
   * refreshed at once.
   */
  private void playTrack(int trackIndex) {
    if (playlist != null) {
      playlist.setCurrentIndex(trackIndex);
    }
    AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
    AudioItem playItem = adapter != null ? adapter.getItem(trackIndex) : null;
    if (playItem != null) {
      if (audioService != null) {
        audioService.setPlaylist(playlist);
        audioService.playerType = 3;
        audioService.setAutoPlay(false);
        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        intent.putExtra("com.mivorio.dev130378.app172387.extra.TRACK_INDEX", trackIndex);
        startService(intent);
        // Clearing the cached title view makes updatePlaybackUi reload the title from the service
        // for the new track.
        titleView = null;
        if (!serviceBound) {
          bindRequested = true;
          bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        } else {
          updatePlaybackUi();
        }
      }
    }
  }

  /**
   * statusText is stored before the view lookup, so the text survives into the saved state even
   * while the view is missing.
   */
  private void setTrackTitle(String title) {
    statusText = title;
    if (titleView == null) {
      titleView = (TextView)findViewById(R.id.track_title);
    }
    if (titleView != null) {
      titleView.setText(title);
    }
  }

	/**
	 * Only the three RingtoneManager types are accepted; any other type throws
	 * IllegalArgumentException.
	 */
	private String getSoundLabel(int type){
		String result = "";
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				result = getString(R.string.ringtone);
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				result = getString(R.string.notification_sound);
				break;
			case RingtoneManager.TYPE_ALARM:
				result = getString(R.string.alarm_sound);
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}

		return result;
	}

  /**
   * Always yields "radio_event": "Radio" lower-cased, an underscore, then "event".
   */
  private static String getEventName() {
    String activity = "Radio";
    String type = "event";
    String prefix = activity.toLowerCase();
    return prefix + "_" + type;
  }

  /**
   * Builds an empty playlist template with the persisted path, current shuffle mode and repeat
   * OFF, and parks it in the manager through setLoadedPlaylist before the service starts. The
   * EXPAND intent names the four resource arrays and asks for a save afterwards. The refresh
   * spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
   */
  private void expandPlaylist() {
    Intent expandIntent = new Intent("com.mivorio.dev130378.app172387.Radio32387.PlaylistManager.action.EXPAND", null,
                                     getApplicationContext(), Radio32387_PlaylistManager.class);
    Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
    expander.path = PLAYLIST_ID_PERSIST;
    expander.source = Playlist.PlaylistSource.AUTOMATIC;
    expander.shuffleMode = getShuffleMode();
    expander.repeatMode = Playlist.RepeatMode.OFF;
    expander.id = getClass().getName();
    Radio32387_PlaylistManager.setLoadedPlaylist(expander.build());
    expandIntent.putExtra("com.mivorio.dev130378.app172387.PlaylistManager.extra.FILES_RES_ID", R.array.Radio32387_track_files);
    expandIntent.putExtra("com.mivorio.dev130378.app172387.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio32387_track_titles);
    expandIntent.putExtra("com.mivorio.dev130378.app172387.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio32387_track_descriptions);
    expandIntent.putExtra("com.mivorio.dev130378.app172387.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio32387_track_types);
    expandIntent.putExtra("com.mivorio.dev130378.app172387.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
    expandIntent.putExtra("com.mivorio.dev130378.app172387.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(expandIntent);
    startRefreshing();
  }

  /**
   * Creates the adapter on first use and afterwards only swaps its playlist, then scrolls to the
   * listIndex saved by savePlaybackState, with 0 when none is stored. Auto-play waits until both
   * playlist and service exist.
   */
  private void refreshPlaylistView() {
    if (recyclerView == null) {
      return;
    }
    if (recyclerView.getAdapter() == null) {
      recyclerView.setAdapter(
          new AudioListAdapter(Radio32387.this, Radio32387.this, Radio32387.this, playlist, R.layout.audio_list_row_radio32387));
    } else {
      AudioListAdapter audioListAdapter = (AudioListAdapter)recyclerView.getAdapter();
      if (audioListAdapter != null) {
        audioListAdapter.setPlaylist(playlist);
      }
    }
    SharedPreferences prefs = getPreferences(MODE_PRIVATE);
    if (prefs != null) {
      int i = prefs.getInt("listIndex", 0);
      if (layoutManager != null) {
        layoutManager.scrollToPosition(i);
      }
    }
    if (playlist != null && audioService != null) {
      // The requested track plays only if the service is stopped, or paused on a different
      // playlist; in every case the request is consumed so it cannot fire twice.
      if (autoPlayTrack >= 0) {
        boolean isPlaylistPlaying = playlist.isSameAs(audioService.getPlaylist());
        if (audioService.isStopped() ||
            (audioService.isPaused() && !isPlaylistPlaying)) {
          playTrack(autoPlayTrack);
        }
        autoPlayTrack = -1;
        playFirstPending = false;
      } else if (playFirstPending) {
        boolean isPlaylistPlaying = playlist.isSameAs(audioService.getPlaylist());
        if (audioService.isStopped() ||
            (audioService.isPaused() && !isPlaylistPlaying)) {
          playTrack(0);
        }
        playFirstPending = false;
      }
    }
  }

  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Radio32387_activity_title);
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
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  /**
   * Holds PLAYLIST_MODE and REPEAT_MODE, shared by getShuffleMode, setShuffleMode, setRepeatMode
   * and PlaylistManagerReceiver.
   */
  private SharedPreferences getAudioPrefs() {
    SharedPreferences audioPrefs =
        getSharedPreferences("com.mivorio.dev130378.app172387.AudioActivity", Context.MODE_PRIVATE);
    return audioPrefs;
  }

  /**
   * Order of precedence: the stored PLAYLIST_MODE, then the shown playlist's mode, then the
   * service's mode, then SEQUENTIAL. A stored name that is not an enum constant makes valueOf
   * throw.
   */
  private Playlist.ShuffleMode getShuffleMode() {
    Playlist.ShuffleMode shuffleMode = getAudioPrefs().contains("PLAYLIST_MODE") ? Playlist.ShuffleMode.valueOf(getAudioPrefs().getString("PLAYLIST_MODE", null)) : null;
    if (shuffleMode == null) {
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

  /**
   * Saves the first fully visible row, with NO_POSITION stored as 0, plus the playback state and
   * current index when a playlist exists; nothing is saved before the layout manager is created in
   * onCreate.
   */
  private void savePlaybackState() {
    if (layoutManager != null) {
      int i = layoutManager.findFirstCompletelyVisibleItemPosition();
      if (i == RecyclerView.NO_POSITION) {
        i = 0;
      }
      SharedPreferences prefs = getPreferences(MODE_PRIVATE);
      if (prefs != null) {
        SharedPreferences.Editor editor = prefs.edit();
        if (editor != null) {
          editor.putInt("listIndex", i);
          if (playlist != null) {
            editor.putString("playerState", playlist.playbackState.name());
            editor.putInt("currentTrack", playlist.getCurrentIndex());
          }
          editor.commit();
        }
      }
    }
  }

  /**
   * True when the service holds a playlist isSameAs this one, whether or not audio is actually
   * playing.
   */
  private boolean isPlaylistPlaying() {
    return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
  }

  @Override
  protected boolean isDetailActivity() {
    return false;
  }

  /**
   * Before Android M no runtime write-settings permission exists, so true is returned there.
   */
  private boolean canWriteSettings() {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      return Settings.System.canWrite(this);
    } else {
      return true;
    }
  }

  @Override
  protected boolean isParentReachable() {
    return parentChecker.isReachable(this, "material");
  }

  /**
   * A missing telephony manager is treated as having phone service; only PHONE_TYPE_NONE counts as
   * a device without it.
   */
  private boolean hasPhoneService() {
    TelephonyManager telephony =
        (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
    return telephony == null || telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
  }

  @Override
  protected boolean isToolbarEnabled() {
    return true;
  }

  /**
   * Returning from the write-settings screen resumes the pending sound request if permission is
   * now held, and drops it otherwise; a missing pending track is left alone.
   */
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    if (requestCode == REQUEST_WRITE_SETTINGS) {
      if (canWriteSettings()) {
        if (pendingAction != -1 && pendingTrackIndex != -1) {
          setSoundWithPermission(pendingAction, pendingTrackIndex);
        }
      } else {
        pendingAction = -1;
        pendingTrackIndex = -1;
      }
    }
    super.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  /**
   * Play restarts the current playlist index, falling back to 0 when there is no playlist.
   * Previous and next go to the service while it holds this playlist, and otherwise only move the
   * local cursor and redraw the list.
   */
  @Override
  public void onClick(View view) {
    if (view != null) {
      int id = view.getId();
      if (id == R.id.play) {
        if (audioService != null) {
          audioService.setPlaylist(playlist);
          audioService.playerType = 3;
          Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
          int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
          intent.putExtra("com.mivorio.dev130378.app172387.extra.TRACK_INDEX", trackIndex);
          intent.putExtra("com.mivorio.dev130378.app172387.extra.PLAYER_TYPE", 3);
          startService(intent);
          getEventName();
          getActivityTitleForAnalytics();
        }
      } else if (id == R.id.pause) {
        if (audioService != null) {
          Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
          startService(intent);
        }
      } else if (id == R.id.stop) {
        if (audioService != null) {
          Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
          startService(intent);
        }
      } else if (id == R.id.prev) {
        if (isPlaylistPlaying()) {
          Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
          startService(intent);
        } else {
          if (playlist != null) {
            playlist.previous();
            RecyclerView.Adapter<?> adapter = recyclerView.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
          } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }
        }
      } else if (id == R.id.next) {
        if (isPlaylistPlaying()) {
          Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
          startService(intent);
        } else {
          if (playlist != null) {
            playlist.advance(Playlist.AdvanceReason.MANUAL);
            RecyclerView.Adapter<?> adapter = recyclerView.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
          } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }
        }
      } else if (id == R.id.indicator_shuffle) {
        // Shuffle toggles between SEQUENTIAL and SHUFFLE based on getShuffleMode, so a mode coming
        // only from the playlist or service still toggles correctly.
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
          setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
        } else {
          setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        }
      } else if (id == R.id.indicator_repeat) {
        // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, starting from the stored
        // REPEAT_MODE or OFF when none is saved.
        Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(getAudioPrefs().getString("REPEAT_MODE", "OFF"));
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
      }
    }
  }

  /**
   * The menu item id is the list position set in onCreateItemContextMenu; -1 and unknown groups
   * are passed to the superclass, and every handled group returns true even when its checks make
   * it do nothing.
   */
  @Override
  public boolean onContextItemSelected(final MenuItem menuItem) {
    int selectedItem = menuItem.getItemId();
    if (selectedItem == -1) {
      return super.onContextItemSelected(menuItem);
    }
    AudioItem audioItem;
    switch (menuItem.getGroupId()) {
      case MENU_GROUP_RINGTONE:
        if (ringtoneAllowed) {
          // When system settings cannot be written, the write-settings request comes first; its
          // result then leads into the storage permission step.
          if (canWriteSettings()) {
            setSoundWithPermission(REQUEST_RINGTONE_READ, selectedItem);
          } else {
            requestWriteSettings(REQUEST_RINGTONE_READ, selectedItem);
          }
        }
        break;
      case MENU_GROUP_NOTIFICATION_SOUND:
        if (notificationAllowed) {
          if (canWriteSettings()) {
            setSoundWithPermission(REQUEST_NOTIFICATION_READ, selectedItem);
          } else {
            requestWriteSettings(REQUEST_NOTIFICATION_READ, selectedItem);
          }
        }
        break;
      case MENU_GROUP_ALARM_SOUND:
        if (alarmAllowed) {
          if (canWriteSettings()) {
            setSoundWithPermission(REQUEST_ALARM_READ, selectedItem);
          } else {
            requestWriteSettings(REQUEST_ALARM_READ, selectedItem);
          }
        }
        break;
      case MENU_GROUP_SHARE:
        // The share text comes from buildListeningText; if it is empty the app name is used
        // instead, so the chooser is never sent empty text.
        if (shareAllowed) {
          Intent intent = null;
          if (playlist != null) {
            audioItem = playlist.getItem(selectedItem);
            if (audioItem != null) {
              String listeningText = buildListeningText(audioItem);
              boolean showStatic = listeningText.length() == 0;
              if (showStatic) {
                listeningText = getString(R.string.listening_to, AppColors.getAppName(Radio32387.this, accentColor));
              }
              intent = new Intent(android.content.Intent.ACTION_SEND);
              intent.setType("text/plain");
              intent.putExtra(Intent.EXTRA_TEXT, listeningText);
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
      case MENU_GROUP_TRACK_INFO:
        if (playlist != null) {
          audioItem = playlist.getItem(selectedItem);
          if (audioItem != null) {
            audioItem.type.isLiveStream();
            // Setting pendingTrack before showDialog matters: onPrepareDialog reads it to choose
            // and start the lookup task.
            pendingTrack = audioItem;
            showDialog(DIALOG_PROGRESS);
          }
        }
        break;
      // Builds a play intent for this track, wraps it in a PendingIntent and hands it to the cache
      // service, which can fire it once the download lets playback start. A second PendingIntent
      // carries the playlist load intent so the service can reload this playlist. Each
      // PendingIntent gets a fresh code from RequestCodes.next, so intents from separate downloads
      // are not merged into one.
      case MENU_GROUP_CACHE_DOWNLOAD_PLAY:
        if (playlist != null) {
          audioItem = playlist.getItem(selectedItem);
          if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
            int serviceRequestCode = RequestCodes.next();
            Playlist localPlaylist = playlist;
            String trackTitle = audioItem.title;
            Intent intent = new Intent("com.mivorio.dev130378.app172387.audio.action.PLAY", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev130378.app172387.extra.TRACK_INDEX", selectedItem);
            intent.putExtra("com.mivorio.dev130378.app172387.extra.PLAYER_TYPE", 3);
            if (localPlaylist != null) {
              intent.putExtra("com.mivorio.dev130378.app172387.extra.PLAYLIST_ID", localPlaylist.id);
            }
            intent.putExtra("com.mivorio.dev130378.app172387.extra.PLAYLIST_MANAGER_PREFIX", Radio32387_PlaylistManager.getActionPrefix());
            if (trackTitle != null && !trackTitle.isEmpty()) {
              intent.putExtra("com.mivorio.dev130378.app172387.extra.TITLE", trackTitle);
            }
            Intent loadIntent = Radio32387_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
            intent.putExtra("com.mivorio.dev130378.app172387.extra.PLAYLIST_LOAD_INTENT",
                            PendingIntent.getService(this, RequestCodes.next(), loadIntent , 0));
            PendingIntent playPendingIntent =
                PendingIntent.getService(this, serviceRequestCode, intent, 0);
            // Without a bound cache service the same request is sent as a DOWNLOAD intent with
            // AUTOPLAY set, so the download still starts.
            if (playPendingIntent != null) {
              if (cacheService != null) {
                cacheService.download(audioItem.uri, false, true, playPendingIntent);
              } else {
                intent = new Intent("com.mivorio.dev130378.app172387.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                intent.putExtra("com.mivorio.dev130378.app172387.extra.FROM_URI", audioItem.uri);
                intent.putExtra("com.mivorio.dev130378.app172387.extra.AUTOPLAY", true);
                intent.putExtra("com.mivorio.dev130378.app172387.extra.AUTOPLAY_INTENT", playPendingIntent);
                startService(intent);
              }
              getEventName();
              getActivityTitleForAnalytics();
            } else {
              Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
            }
          }
        }
        break;
      // Download only, without playback; live streams and non-downloadable items are skipped
      // silently.
      case MENU_GROUP_CACHE_DOWNLOAD:
        if (playlist != null) {
          audioItem = playlist.getItem(selectedItem);
          if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
            if (cacheService != null) {
              cacheService.downloadFile(audioItem.uri);
            } else {
              Intent intent = new Intent("com.mivorio.dev130378.app172387.AudioCache.action.DOWNLOAD", null,
                                         getApplicationContext(), AudioCacheService.class);
              intent.putExtra("com.mivorio.dev130378.app172387.extra.FROM_URI", audioItem.uri);
              intent.putExtra("com.mivorio.dev130378.app172387.extra.AUTOPLAY", false);
              startService(intent);
            }
          }
        }
        break;
      case MENU_GROUP_CACHE_EVICT:
        if (playlist != null && cacheService != null) {
          audioItem = playlist.getItem(selectedItem);
          if (audioItem != null) {
            cacheService.cancelDownload(audioItem.uri);
          }
        }
        break;
      case MENU_GROUP_PLAY:
      case MENU_GROUP_PLAY_CACHED:
        playTrack(selectedItem);
        getEventName();
        getActivityTitleForAnalytics();
        break;
      // Pause and stop act only when the service holds this playlist and the chosen row is its
      // current track, so acting on another row does nothing.
      case MENU_GROUP_PAUSE:
        if (audioService != null && playlist != null
            && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(selectedItem)) {
          audioService.playerType = 3;
          audioService.setAutoPlay(false);
          Intent intent = new Intent(audioService.getPauseAction(), null,
                                     this, audioService.getClass());
          startService(intent);
        }
        break;
      case MENU_GROUP_STOP:
        if (audioService != null && playlist != null
            && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(selectedItem)) {
          audioService.playerType = 3;
          audioService.setAutoPlay(false);
          Intent intent = new Intent(audioService.getStopAction(), null,
                                     this, audioService.getClass());
          startService(intent);
        }
        break;
      // If the row is the one playing, playback is stopped first and its stored progress reset to
      // 0; for any other row only the progress is reset, and only when the cache service is bound.
      // The list is redrawn only when something changed.
      case MENU_GROUP_CACHE_RESET:
        if (audioService != null && playlist != null) {
          boolean changed = false;
          if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(selectedItem)) {
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            audioService.stopPlayback();
            if (cacheService != null) {
              cacheService.updateProgress(playlist.getUri(selectedItem), 0);
            }
            changed = true;
          } else if (cacheService != null) {
            cacheService.updateProgress(playlist.getUri(selectedItem), 0);
            changed = true;
          }
          if (changed) {
            RecyclerView.Adapter<?> adapter = recyclerView.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
          }
        }
        break;
      case MENU_GROUP_CACHE_DELETE:
        if (playlist != null) {
          audioItem = playlist.getItem(selectedItem);
          if (audioItem != null) {
            if (cacheService != null) {
              cacheService.deleteCachedFile(audioItem.uri);
            } else {
              Intent intent = new Intent("com.mivorio.dev130378.app172387.AudioCache.action.DELETE", null,
                                         getApplicationContext(), AudioCacheService.class);
              intent.putExtra("com.mivorio.dev130378.app172387.extra.FROM_URI", audioItem.uri);
              startService(intent);
            }
          }
        }
        break;
      default:
        return super.onContextItemSelected(menuItem);
    }
    return true;
  }

  /**
   * Builds the UI, restores saved dialog and refresh state, then picks the playlist source. With
   * the manager idle, an expandable playlist is loaded asynchronously and a fixed one is built
   * from resources at once. With the manager busy, only the flags are set and the spinner starts
   * if an expansion is running.
   */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    broadcastManager = LocalBroadcastManager.getInstance(this);
    setToolbarTitle(R.string.Radio32387_activity_title);
    ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
    if (stub != null) {
      stub.setLayoutResource(R.layout.radio_controls);
      // With NO_ID the inflated controls keep the id from their own layout.
      stub.setInflatedId(View.NO_ID);
      // A layout that inflates to nothing leaves the controls area hidden.
      View inflated = stub.inflate();
      if (inflated == null) {
        stub.setVisibility(View.GONE);
      }
    }

    if (playButton == null) {
      playButton = (ImageButton)findViewById(R.id.play);
    }
    if (playButton != null) {
      playButton.setOnClickListener(Radio32387.this);
    }
    if (pauseButton == null) {
      pauseButton = (ImageButton)findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      pauseButton.setOnClickListener(Radio32387.this);
    }
    if (stopButton == null) {
      stopButton = (ImageButton)findViewById(R.id.stop);
    }
    if (stopButton != null) {
      stopButton.setOnClickListener(Radio32387.this);
    }
    // The layout must contain the recycler view; later calls use recyclerView without null checks.
    recyclerView = (RecyclerView)findViewById(R.id.recycler);
    recyclerView.setHasFixedSize(true);
    layoutManager = new LinearLayoutManager(Radio32387.this);
    recyclerView.setLayoutManager(layoutManager);
    if (accentColor == -1) {
      accentColor = AppColors.getDefaultColor(Radio32387.this);
    }
    boolean isShowingTrackInfo = false;
    if (savedInstanceState != null) {
      showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      isShowingTrackInfo = showingTrackInfo;
      // Keys here must match those written in onSaveInstanceState; GettingTrackInfo being present
      // also means a lookup was in progress.
      lastBadHtml = savedInstanceState.getString("LastBad7Html");
      pendingTrack = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
      if (pendingTrack != null) {
        isShowingTrackInfo = true;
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
      startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
      playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }
    Intent intent = getIntent();
    if (intent != null) {
      autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
    }
    playFirstPending = false;
    if (!Radio32387_PlaylistManager.isLoadingOrExpanding(this)) {
      playlistExpandable = Playlist.isExpandable(this, R.array.Radio32387_track_types, R.array.Radio32387_track_files);
      if (playlistExpandable) {
        needRefreshAction = true;
        // The maximum age is 24 * 60 * 60 * 1000 = 86,400,000 ms on a normal start, and 0 when a
        // track-info dialog was showing or being fetched.
        loadPlaylist(!showingTrackInfo && !isShowingTrackInfo ? 24 * 60 * 60 * 1000L : 0);
      } else {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(Radio32387.this);
        expander.path = PLAYLIST_ID_PERSIST;
        Playlist.PlaylistExpander loaded = expander.fromResources(this, R.array.Radio32387_track_files,
                                                                  R.array.Radio32387_track_titles,
                                                                  R.array.Radio32387_track_descriptions,
                                                                  R.array.Radio32387_track_types);
        loaded.source = Playlist.PlaylistSource.AUTOMATIC;
        loaded.shuffleMode = getShuffleMode();
        loaded.repeatMode = Playlist.RepeatMode.OFF;
        loaded.id = getClass().getName();
        // A fixed playlist is ready immediately, so the list is filled here without waiting for
        // any broadcast.
        playlist = loaded.build();
        refreshPlaylistView();
      }
    } else {
      if (savedInstanceState == null) {
        // On a fresh start while the manager is busy the flags are recomputed; after recreation
        // the restored values are kept.
        needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Radio32387_track_types,
                                                                        R.array.Radio32387_track_files);
      }
      if (Radio32387_PlaylistManager.isExpanding(this)) {
        startRefreshing();
      }
    }
    setVolumeControlStream(AudioManager.STREAM_MUSIC);
    LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
    AdLoader.load(this, adLayout);
    // Stores the display rotation current when the activity was built.
    Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
    if (display != null) {
      lastRotation = display.getRotation();
    }
    applyColorTheme(-1);
  }

  /**
   * Managed dialogs: the track-info view is kept in trackInfoView so onPrepareDialog can fill it
   * each time the dialog shows.
   */
  @Override
  protected Dialog onCreateDialog(int id) {
    Dialog dialog = null;
    LayoutInflater inflater;
    switch (id) {
      case DIALOG_TRACK_INFO:
        inflater = LayoutInflater.from(Radio32387.this);
        trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
        AlertDialog.Builder trackInfoBuilder =
            new AlertDialog.Builder(Radio32387.this);
        trackInfoBuilder.setTitle(R.string.track_info_dialog_title)
            .setView(trackInfoView)
            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialogInterface, int i) {
                // OK and cancel both clear showingTrackInfo, so a later recreation does not
                // restore the dialog.
                showingTrackInfo = false;
              }
            })
            .setOnCancelListener(new DialogInterface.OnCancelListener() {
              @Override
              public void onCancel(DialogInterface dialog) {
                showingTrackInfo = false;
              }
            });
        dialog = trackInfoBuilder.create();
        break;
      case DIALOG_PROGRESS:
        ProgressDialog progress = new ProgressDialog(Radio32387.this);
        progress.setMessage(getString(R.string.getting_track_info));
        progress.setIndeterminate(true);
        // Cancelling stops the running lookup and removes the dialog, so the next showDialog
        // builds it again and starts a fresh lookup.
        progress.setOnCancelListener(new DialogInterface.OnCancelListener() {

          @Override
          public void onCancel(DialogInterface dialog) {
            if (trackInfoTask != null) {
              trackInfoTask.cancel(true);
              trackInfoTask = null;
              pendingTrack = null;
              removeDialog(DIALOG_PROGRESS);
            }
          }

        });
        dialog = progress;
        break;
      default:
        dialog = super.onCreateDialog(id);
        break;
    }
    return dialog;
  }

  /**
   * Share is pinned to the action bar or removed altogether. The refresh item is kept only when
   * needRefreshAction is set, and a spinner requested before the menu existed starts now.
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.radio_list_options_menu, menu);
    MenuItem item;
    if (shareMenuVisible) {
      item = menu.findItem(R.id.share);
      if (item != null) {
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        if (item != null) {
          item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          int iconId = R.drawable.ic_share_black_24dp;
          item.setIcon(iconId);
        }
      }
    } else {
      menu.removeItem(R.id.share);
    }
    if (needRefreshAction) {
      refreshMenuItem = menu.findItem(R.id.refresh);
      if (startProgressWhenReady) {
        startRefreshing();
      }
    } else {
      refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }
    return super.onCreateOptionsMenu(inflater, menu, true);
  }

  @Override
  public void onDelayedAdLoad() {
    super.onDelayedAdLoad();
    LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
    AdLoader.load(this, adLayout);
  }

  /**
   * Cancels a running lookup so it cannot post results into a destroyed activity, and drops the
   * service reference.
   */
  @Override
  protected void onDestroy() {
    if (trackInfoTask != null) {
      trackInfoTask.cancel(true);
      trackInfoTask = null;
    }
    pendingTrack = null;
    audioService = null;
    super.onDestroy();
  }

  /**
   * Share prefers the service's now-playing text, skipping the no_track placeholder and appending
   * the uri for remote items, then the playlist's current item, then the app name. Shuffle items
   * set handled false so the superclass still sees them.
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean handled = true;
    switch (item.getItemId()) {
      case R.id.share: {
        String listeningText = "";
        if (audioService != null && audioService.isActive()) {
          String title = audioService.getNowPlayingText();
          if (title != null && title.length() > 0 &&
              !title.equals(getString(R.string.no_track))) {
            listeningText = getString(R.string.listening_to, title);
          }
          AudioItem audioItem = audioService.getCurrentItem();
          if (audioItem != null && audioItem.isRemote()) {
            if (listeningText.length() > 0) {
              listeningText += " ";
            }
            listeningText += audioItem.uri;
          }
        } else if (playlist != null && playlist.getCurrentIndex() != -1) {
          AudioItem audioItem = playlist.getCurrentItem();
          listeningText = buildListeningText(audioItem);
        }
        boolean showStatic = listeningText.length() == 0;
        if (showStatic) {
          listeningText = getString(R.string.listening_to, AppColors.getAppName(Radio32387.this, accentColor));
        }
        Intent sendIntent = new Intent(android.content.Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        sendIntent.putExtra(Intent.EXTRA_TEXT, listeningText);
        startActivity(sendIntent);
        break;
      }
      case R.id.stop:
        if (audioService != null) {
          Intent intent = new Intent(audioService.getStopAction(), null,
                                     this, audioService.getClass());
          startService(intent);
        }
        break;
      case R.id.shuffle_mode_on:
        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        handled = false;
        break;
      case R.id.shuffle_mode_off:
        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        handled = false;
        break;
      case R.id.repeat_mode_off:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.OFF, null);
        } else {
          handled = false;
        }
        break;
      case R.id.repeat_mode_single:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
        } else {
          handled = false;
        }
        break;
      case R.id.repeat_mode_all:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
        } else {
          handled = false;
        }
        break;
      case R.id.goto_current_track:
        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        break;
      // Saves the list position first, because expanding replaces the playlist and
      // refreshPlaylistView scrolls to the saved row.
      case R.id.refresh:
        savePlaybackState();
        expandPlaylist();
        getEventName();
        getActivityTitleForAnalytics();
        break;
      default:
        handled = false;
        break;
    }
    if (!handled) {
      if (super.onOptionsItemSelected(item)) {
        handled = true;
      }
    }
    return handled;
  }

  /**
   * Saves list position and playback state on every pause, so refreshPlaylistView can restore the
   * scroll after recreation.
   */
  @Override
  protected void onPause() {
    super.onPause();
    savePlaybackState();
    retainingInstance = false;
  }

  /**
   * For the track-info dialog each of artist, album, year, stream and description shows its
   * heading, rule and text only when its field is non-empty and hides all three otherwise. For the
   * progress dialog it starts the lookup that ends in showTrackInfo.
   */
  @Override
  protected void onPrepareDialog(int id, Dialog dialog) {
    super.onPrepareDialog(id, dialog);
    if (id == DIALOG_TRACK_INFO) {
      if (showingTrackInfo && trackInfoView != null) {
        TextView info = (TextView)trackInfoView.findViewById(R.id.title_text);
        if (info != null) {
          String text = null;
          if (!(trackInfoTitle == null || trackInfoTitle.length() <= 0)) {
            text = trackInfoTitle;
          } else {
            // A null or empty title shows the track_has_no_title string instead.
            text = getString(R.string.track_has_no_title);
          }
          info.setText(text);
        }
        View heading = trackInfoView.findViewById(R.id.artist_heading);
        View line = trackInfoView.findViewById(R.id.artist_line);
        info = (TextView)trackInfoView.findViewById(R.id.artist_text);
        if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
          if (heading != null) {
            heading.setVisibility(View.VISIBLE);
          }
          if (line != null) {
            line.setVisibility(View.VISIBLE);
          }
          if (info != null) {
            info.setText(trackInfoArtist);
            info.setVisibility(View.VISIBLE);
          }
        } else {
          if (heading != null) {
            heading.setVisibility(View.GONE);
          }
          if (line != null) {
            line.setVisibility(View.GONE);
          }
          if (info != null) {
            info.setVisibility(View.GONE);
          }
        }
        heading = trackInfoView.findViewById(R.id.album_heading);
        line = trackInfoView.findViewById(R.id.album_line);
        info = (TextView)trackInfoView.findViewById(R.id.album_text);
        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
          if (heading != null) {
            heading.setVisibility(View.VISIBLE);
          }
          if (line != null) {
            line.setVisibility(View.VISIBLE);
          }
          if (info != null) {
            info.setText(trackInfoAlbum);
            info.setVisibility(View.VISIBLE);
          }
        } else {
          if (heading != null) {
            heading.setVisibility(View.GONE);
          }
          if (line != null) {
            line.setVisibility(View.GONE);
          }
          if (info != null) {
            info.setVisibility(View.GONE);
          }
        }
        heading = trackInfoView.findViewById(R.id.year_heading);
        line = trackInfoView.findViewById(R.id.year_line);
        info = (TextView)trackInfoView.findViewById(R.id.year_text);
        if (trackInfoYear != null && trackInfoYear.length() > 0) {
          if (heading != null) {
            heading.setVisibility(View.VISIBLE);
          }
          if (line != null) {
            line.setVisibility(View.VISIBLE);
          }
          if (info != null) {
            info.setText(trackInfoYear);
            info.setVisibility(View.VISIBLE);
          }
        } else {
          if (heading != null) {
            heading.setVisibility(View.GONE);
          }
          if (line != null) {
            line.setVisibility(View.GONE);
          }
          if (info != null) {
            info.setVisibility(View.GONE);
          }
        }
        heading = trackInfoView.findViewById(R.id.shoutcast_heading);
        line = trackInfoView.findViewById(R.id.shoutcast_line);
        info = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
          if (heading != null) {
            heading.setVisibility(View.VISIBLE);
          }
          if (line != null) {
            line.setVisibility(View.VISIBLE);
          }
          if (info != null) {
            info.setText(trackInfoShoutcast);
            info.setVisibility(View.VISIBLE);
          }
        } else {
          if (heading != null) {
            heading.setVisibility(View.GONE);
          }
          if (line != null) {
            line.setVisibility(View.GONE);
          }
          if (info != null) {
            info.setVisibility(View.GONE);
          }
        }
        heading = trackInfoView.findViewById(R.id.description_heading);
        line = trackInfoView.findViewById(R.id.description_line);
        info = (TextView)trackInfoView.findViewById(R.id.description_text);
        if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
          if (heading != null) {
            heading.setVisibility(View.VISIBLE);
          }
          if (line != null) {
            line.setVisibility(View.VISIBLE);
          }
          if (info != null) {
            info.setText(trackInfoDescription);
            info.setVisibility(View.VISIBLE);
            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
            // Scrolling is posted because the scroll view has no layout yet while the dialog is
            // being prepared, so an immediate scrollTo would have no effect.
            Runnable scroller = new Runnable() {
              @Override
              public void run() {
                scrollView.scrollTo(0, trackInfoScrollY);
              }
            };
            if (scrollView != null) {
              scrollView.post(scroller);
            }
          }
        } else {
          if (heading != null) {
            heading.setVisibility(View.GONE);
          }
          if (line != null) {
            line.setVisibility(View.GONE);
          }
          if (info != null) {
            info.setVisibility(View.GONE);
          }
        }
      }
    } else if (id == DIALOG_PROGRESS) {
      // Live streams use StreamInfoTask unless the uri equals lastBadHtml, in which case empty
      // details are shown at once. Assets are read through an AssetFileDescriptor by
      // AudioMetadataTask, and everything else goes through RemoteTrackInfoTask.
      final AudioItem audioItem = pendingTrack;
      if (audioItem != null) {
        if (audioItem.type.isLiveStream()) {
          if (differsFromLastBad(audioItem.uri)) {
            pendingTrack = audioItem;
            StreamInfoTask task =
                new StreamInfoTask(new Radio32387_ShoutcastListener(this, audioItem));
            trackInfoTask = task;
            String[] params = {audioItem.uri};
            task.execute(params);
          } else {
            showTrackInfo(audioItem, ShoutcastInfo.empty());
          }
        } else {
          pendingTrack = audioItem;
          RemoteTrackInfoTask task;
          TrackInfoCallback listener = new Radio32387_TrackInfoCallback(this, audioItem);
          if (audioItem.isAsset()) {
            AudioMetadataTask metadataTask = new AudioMetadataTask(listener);
            trackInfoTask = metadataTask;
            try {
              String trackUri = audioItem.uri;
              String folder = playlist != null ? playlist.folder : null;
              // The playlist folder is prefixed for assets: folder "music" and uri "a.mp3" open
              // "music/a.mp3"; a null or empty folder leaves the uri unchanged.
              if (folder != null && !"".equals(folder)) {
                trackUri = folder + "/" + trackUri;
              }
              AssetFileDescriptor afd = getAssets().openFd(trackUri);
              AssetFileDescriptor[] params = new AssetFileDescriptor[] {afd};
              metadataTask.execute(params);
            } catch (IOException e) {
              e.printStackTrace();
              trackInfoTask = null;
              pendingTrack = null;
              if (handler != null) {
                handler.post(new Radio32387_TrackInfoRunnable(this, audioItem));
              }
            }
          } else {
            task = new RemoteTrackInfoTask(listener);
            trackInfoTask = task;
            String[] params = {audioItem.uri};
            task.execute(params);
          }
        }
      } else {
        // A progress dialog shown with no pending item posts the error runnable.
        if (handler != null) {
          handler.post(new Radio32387_TrackInfoErrorRunnable(this));
        }
      }
    }
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    boolean prepared =  super.onPrepareOptionsMenu(menu);
    return prepared;
  }

  /**
   * A granted storage permission assigns the pending track for the matching sound type; a denial
   * does nothing. Pending state is cleared afterwards in every case, including codes passed to the
   * superclass.
   */
  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    boolean handled = false;
    switch (requestCode) {
      case REQUEST_RINGTONE_READ:
        if (grantResults.length > 0
            && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          assignTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
        }
        handled = true;
        break;
      case REQUEST_NOTIFICATION_READ:
        if (grantResults.length > 0
            && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          assignTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
        }
        handled = true;
        break;
      case REQUEST_ALARM_READ:
        if (grantResults.length > 0
            && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          assignTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
        }
        handled = true;
        break;
    }
    if (!handled) {
      super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
    pendingAction = -1;
    pendingTrackIndex = -1;
  }

  /**
   * On return to an expandable playlist, ads are reset and the manager's last status decides the
   * reload: EXPANDED expands again, SAVED loads the file if no older than 86,400,000 ms, and any
   * other status leaves the playlist unchanged.
   */
  @Override
  protected void onRestart() {
    super.onRestart();
    if (playlistExpandable) {
      AdLoader.reset();
      PlaylistStatus status = Radio32387_PlaylistManager.readStatus(this);
      if (status == PlaylistStatus.EXPANDED) {
        expandPlaylist();
      } else if (status == PlaylistStatus.SAVED) {
        loadPlaylist(24 * 60 * 60 * 1000);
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

  /**
   * Marks that the activity is being recreated with a retained instance; onPause clears the flag
   * again.
   */
  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    retainingInstance = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  /**
   * The dialog scroll offset is captured only while the track-info dialog shows; the other fields
   * are always written, so onCreate can read them unconditionally.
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

  /**
   * Binds the audio service with a START intent once per start and the cache service once, then
   * registers the audio, ringtone and playlist receivers on LocalBroadcastManager, so only
   * broadcasts sent inside this process reach them. The UI is refreshed at the end from whatever
   * service is already known.
   */
  @Override
  protected void onStart() {
    super.onStart();
    playerType = PodcastPreferences.getPlayerType(Radio32387.this);
    if (!serviceBound && !bindRequested) {
      bindRequested = true;
      Intent intent = new Intent("com.mivorio.dev130378.app172387.audio.action.START", null, this, AudioService.class);
      intent.putExtra("com.mivorio.dev130378.app172387.extra.PLAYER_TYPE", 3);
      bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
    }
    if (!cacheBound) {
      bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
      cacheBound = true;
    }
    IntentFilter filter;
    if (audioReceiver == null) {
      filter = new IntentFilter("com.mivorio.dev130378.app172387.broadcast.STATE_CHANGED");
      filter.addAction("com.mivorio.dev130378.app172387.broadcast.NOW_PLAYING_TEXT_CHANGED");
      filter.addAction("com.mivorio.dev130378.app172387.broadcast.POSITION_CHANGED");
      filter.addAction("com.mivorio.dev130378.app172387.broadcast.TRACK_CHANGED");
      filter.addAction("com.mivorio.dev130378.app172387.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      audioReceiver = new AudioServiceReceiver();
      if (audioReceiver != null) {
        broadcastManager.registerReceiver(audioReceiver, filter);
      }
    }
    if (ringtoneReceiver == null) {
      filter = new IntentFilter("com.mivorio.dev130378.app172387.SetRingtoneService.RINGTONE_SET");
      filter.addAction("com.mivorio.dev130378.app172387.SetRingtoneService.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      ringtoneReceiver = new SetRingtoneReceiver();
      if (ringtoneReceiver != null) {
        broadcastManager.registerReceiver(ringtoneReceiver, filter);
      }
    }
    if (playlistReceiver == null) {
      filter = new IntentFilter("com.mivorio.dev130378.app172387.Radio32387.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction("com.mivorio.dev130378.app172387.Radio32387.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("com.mivorio.dev130378.app172387.Radio32387.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("com.mivorio.dev130378.app172387.Radio32387.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("com.mivorio.dev130378.app172387.Radio32387.PlaylistManager.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      playlistReceiver = new PlaylistManagerReceiver();
      if (playlistReceiver != null) {
        broadcastManager.registerReceiver(playlistReceiver, filter);
      }
    }
    updatePlaybackUi();
  }

  /**
   * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
   * cache sync, unbinds both services and unregisters the receivers. The time view is left visible
   * and cached views dropped, so the next start looks them up again.
   */
  @Override
  protected void onStop() {
    super.onStop();
    if (playlistExpandable && !Radio32387_PlaylistManager.isSavingOrExpanding(this)) {
      savePlaylist();
    }
    if (cacheSyncTask != null) {
      cacheSyncTask.cancel(true);
      cacheSyncTask = null;
    }
    if (serviceBound || bindRequested) {
      unbindService(playerConnection);
      serviceBound = false;
      bindRequested = false;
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
    if (blinker != null) {
      blinker.stop();
    }
    if (timeCurrentView != null) {
      timeCurrentView.removeCallbacks(positionUpdater);
      timeCurrentView.setVisibility(View.VISIBLE);
    }
    titleView = null;
    seekBar = null;
    stopRefreshing();
  }

  /**
   * An rgb of -1 leaves the controls background unchanged while the text colour is still applied.
   */
  @Override
  protected void onToolbarSwatchReady(int rgb, int textColor) {
    if (rgb != -1) {
      toolbarColor = rgb;
      LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
      if (layout != null) {
        layout.setBackgroundColor(toolbarColor);
      }
    }
    applyColorTheme(textColor);
  }

  @Override
  protected void onUserLeaveHint() {
  }

  /**
   * Takes the service from the binder's serviceReference. If the service already holds a non-empty
   * playlist isSameAs ours, that instance is adopted so both share one object; if the service has
   * none or an empty one, ours is handed over. A different non-empty service playlist is left in
   * place.
   */
  private ServiceConnection           playerConnection        = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName componentName, IBinder iBinder) {

      audioService = (AudioService)((ServiceBinder)iBinder).serviceReference.get();
      serviceBound = true;
      updatePlaybackUi();
      // A service already paused on this playlist starts the blink, matching the Paused state
      // broadcast.
      if (audioService != null && isPlaylistPlaying()) {
        if (audioService.getState() == AudioService.PlaybackState.Paused) {
          if (blinker != null) {
            blinker.start();
          }
        }
      }
      if (playlist != null && audioService != null) {
        Playlist serviceList = audioService.getPlaylist();
        if (serviceList != null && serviceList.size() != 0) {
          if (playlist.isSameAs(serviceList)) {
            playlist = serviceList;
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            AudioListAdapter audioListAdapter = (AudioListAdapter)recyclerView.getAdapter();
            if (audioListAdapter != null) {
              audioListAdapter.setPlaylist(serviceList);
            }
          }
        } else {
          audioService.setPlaylist(playlist);
          audioService.playerType = 3;
          audioService.setAutoPlay(false);
        }
        // A pending auto-play request runs here when the service connects after the playlist
        // already exists.
        if (autoPlayTrack >= 0) {
          playTrack(autoPlayTrack);
          autoPlayTrack = -1;
          playFirstPending = false;
        } else if (playFirstPending) {
          playTrack(0);
          playFirstPending = false;
        }
      }
    }

    // Only the bound flag is cleared; audioService keeps its last reference until onDestroy.
    @Override
    public void onServiceDisconnected(ComponentName componentName) {
      serviceBound = false;
    }
  };

  /**
   * Points the cache service at its data file, requests this activity's own cache file, then
   * starts a CacheSyncTask to reconcile cache records with the shown playlist.
   */
  private ServiceConnection           cacheConnection         = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
      cacheService = (AudioCacheService)((ServiceBinder)iBinder).serviceReference.get();
      cacheBound = true;
      cacheService.switchToFile("audio_cache.dat");
      cacheService.requestLoad("Radio32387_cache.dat");
      cacheSyncTask = new CacheSyncTask();
      cacheSyncTask.activity = Radio32387.this;
      cacheSyncTask.execute();
    }

    @Override
    public void onServiceDisconnected(ComponentName componentName) {
      cacheBound = false;
      cacheBinding = null;
    }
  };

  @Override
  protected void setContentView() {
    setContentView(R.layout.audio_main);
  }

  /**
   * Negative positions are ignored; any other tap plays that row through playTrack.
   */
  @Override
  public void onItemClick(int position) {
    if (position < 0) {
      return;
    }
    playTrack(position);
    getEventName();
    getActivityTitleForAnalytics();
  }

  /**
   * Entries are added only for a valid row; each uses the row position as item id so
   * onContextItemSelected knows the track. Ringtone appears only on devices with phone service.
   */
  @Override
  public void onCreateItemContextMenu(ContextMenu menu, int position) {
    if (playlist != null && playlist.isValidIndex(position)) {
      AudioItem audioItem = playlist.getItem(position);
      if (audioItem != null) {
        menu.setHeaderTitle(audioItem.title);
        menu.add(MENU_GROUP_TRACK_INFO, position, Menu.NONE, R.string.audio_context_menu_track_info);
      } else {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }
      if (ringtoneAllowed) {
        if (hasPhoneService()) {
          menu.add(MENU_GROUP_RINGTONE, position, Menu.NONE, R.string.audio_context_menu_ringtone);
        }
      }
      if (notificationAllowed) {
        menu.add(MENU_GROUP_NOTIFICATION_SOUND, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
      }
      if (alarmAllowed) {
        menu.add(MENU_GROUP_ALARM_SOUND, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
      }
      if (shareAllowed) {
        menu.add(MENU_GROUP_SHARE, position, Menu.NONE, R.string.audio_context_menu_share);
      }
    }
  }

  /**
   * Stages the current playlist in the manager through setLoadedPlaylist before starting the
   * service, which then saves it to PLAYLIST_FILENAME.
   */
  private void savePlaylist() {
    Intent saveIntent = new Intent("com.mivorio.dev130378.app172387.Radio32387.PlaylistManager.action.SAVE", null,
                                   this, Radio32387_PlaylistManager.class);
    saveIntent.putExtra("com.mivorio.dev130378.app172387.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
    Radio32387_PlaylistManager.setLoadedPlaylist(playlist);
    startService(saveIntent);
  }

  // Hands the loaded playlist to the service, keeping its current track when the
  // service is already playing an equal playlist.
  private void syncServicePlaylist(Playlist loadedPlaylist) {
    // With no service playlist, or one matching the shown list, the loaded list is handed over
    // directly; the service's playback state is still copied onto it whenever the service holds a
    // playlist.
    if (audioService != null && loadedPlaylist != null) {
      Playlist serviceList = audioService.getPlaylist();
      if (serviceList != null) {
        Playlist.ensureInitialized();
        // When the service holds a playlist that does not match the one shown here, it is replaced
        // only if it isSameAs the newly loaded list. Otherwise the method returns before
        // setPlaylist and leaves the service's playback untouched.
        if (!serviceList.matches(playlist)) {
          if (!serviceList.isSameAs(loadedPlaylist)) {
            return;
          }
          int playingTrack = serviceList.getCurrentIndex();
          // The service's current index is trusted only if its item equals the service's current
          // item. Otherwise the loaded list is searched for that item, then for its uri, and -1
          // leaves the loaded list's index unchanged.
          if (playingTrack == -1 ||
              !AudioItem.areSame(serviceList.getItem(playingTrack), audioService.getCurrentItem())) {
            AudioItem audioItem = audioService.getCurrentItem();
            if (audioItem != null) {
              playingTrack = loadedPlaylist.indexOf(audioItem);
              if (playingTrack == -1) {
                playingTrack = loadedPlaylist.indexOfUri(audioItem.uri);
              }
            } else {
              playingTrack = -1;
            }
          }
          if (loadedPlaylist.isValidIndex(playingTrack)) {
            loadedPlaylist.setCurrentIndex(playingTrack);
          }
        }
        loadedPlaylist.playbackState = audioService.getState();
      }
      audioService.setPlaylist(loadedPlaylist);
      audioService.playerType = 3;
    }
  }

  /**
   * Does nothing unless the service holds this playlist. The title is loaded only while the title
   * view is uncached, and the position updater is removed before being reposted so at most one
   * copy is queued.
   */
  private void updatePlaybackUi() {
    if (audioService != null && isPlaylistPlaying()) {
      if (audioService.isActive()) {
        if (titleView == null) {
          setTrackTitle(audioService.getNowPlayingText());
        }
        int position = audioService.getPosition();
        if (position != -1) {
          setTimeText(TimeFormatter.format(position));
        } else {
          setTimeText("0:00");
        }
        if (audioService.isPlaying() && timeCurrentView != null) {
          timeCurrentView.removeCallbacks(positionUpdater);
          timeCurrentView.postDelayed(positionUpdater, 1000);
        }
      } else {
        setTimeText("0:00");
      }
      updatePlayPauseButtons(audioService.isPlaying());
    }
  }

  /**
   * Shows the spinner on the refresh item if it exists; otherwise startProgressWhenReady makes
   * onCreateOptionsMenu show it later.
   */
  private void startRefreshing() {
    boolean queuePending = true;
    if (refreshMenuItem != null) {
      queuePending = false;
      android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
    }
    startProgressWhenReady = queuePending;
  }

  /**
   * Also clears the deferred request, so a later menu build does not start a spinner for a
   * finished job.
   */
  private void stopRefreshing() {
    if (refreshMenuItem != null) {
      android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
    }
    startProgressWhenReady = false;
  }

  /**
   * Both ringtone broadcasts are received and ignored.
   */
  public class SetRingtoneReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.mivorio.dev130378.app172387.SetRingtoneService.RINGTONE_SET".equals(action)) {
        return;
      } else if ("com.mivorio.dev130378.app172387.SetRingtoneService.ERROR".equals(action)) {
        return;
      }
    }
  }

  /**
   * Broadcasts are ignored unless the service holds this playlist. A state name that is not a
   * PlaybackState constant makes valueOf throw.
   */
  public class AudioServiceReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if (!isPlaylistPlaying()) {
        return;
      }
      if ("com.mivorio.dev130378.app172387.broadcast.STATE_CHANGED".equals(action)) {
        String stateText = intent.getStringExtra("com.mivorio.dev130378.app172387.extra.STATE");
        AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateText);
        switch (state) {
          // Preparing shows the pause button, stops the blink and resets the position to zero
          // before audio starts.
          case Preparing:
            if (audioService != null) {
              setTrackTitle(audioService.getNowPlayingText());
            }
            updatePlayPauseButtons(true);
            if (blinker != null && timeCurrentView != null) {
              blinker.stop();
              timeCurrentView.setVisibility(View.VISIBLE);
            }
            if (seekBar != null) {
              seekBar.setProgress(0);
            }
            setTimeText("0:00");
            break;
          case Stopped:
            if (seekBar == null) {
              seekBar = (SeekBar)findViewById(R.id.seekbar);
            }
            if (seekBar != null) {
              seekBar.setProgress(0);
            }
            setTimeText("0:00");
            updatePlayPauseButtons(false);
            if (blinker != null && timeCurrentView != null) {
              blinker.stop();
              timeCurrentView.setVisibility(View.VISIBLE);
            }
            // On stop the title is cleared unless it already shows the no_track text.
            if (statusText != null &&
                !statusText.equals(getString(R.string.no_track))) {
              setTrackTitle("");
            }
            break;
          case Playing:
            updatePlaybackUi();
            updatePlayPauseButtons(true);
            if (blinker != null && timeCurrentView != null) {
              blinker.stop();
              timeCurrentView.setVisibility(View.VISIBLE);
            }
            break;
          case Paused:
            updatePlayPauseButtons(false);
            if (blinker != null) {
              blinker.start();
            }
            break;
          default:
            break;
        }
        // Any state change redraws the list so rows can show their new play state.
        RecyclerView.Adapter<?> adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      } else if ("com.mivorio.dev130378.app172387.broadcast.POSITION_CHANGED".equals(action)) {
        if (seekBar != null) {
          int position = intent.getIntExtra("com.mivorio.dev130378.app172387.extra.SEEK_POSITION", 0);
          seekBar.setProgress(position);
          setTimeText(TimeFormatter.format(position));
        } else {
          int position = intent.getIntExtra("com.mivorio.dev130378.app172387.extra.SEEK_POSITION", 0);
          setTimeText(TimeFormatter.format(position));
        }
      } else if ("com.mivorio.dev130378.app172387.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
        String nowPlayingText = intent.getStringExtra("com.mivorio.dev130378.app172387.extra.NOW_PLAYING_TEXT");
        // Empty text becomes the no_track string. Non-empty text arriving while the service is
        // stopped and the title is not no_track becomes empty, keeping the title cleared after a
        // stop.
        if (nowPlayingText == null || nowPlayingText.length() == 0) {
          nowPlayingText = getString(R.string.no_track);
        } else if (audioService != null) {
          if (audioService.getState() == AudioService.PlaybackState.Stopped &&
              statusText != null &&
              !statusText.equals(getString(R.string.no_track))) {
            nowPlayingText = "";
          }
        }
        setTrackTitle(nowPlayingText);
      } else if ("com.mivorio.dev130378.app172387.broadcast.TRACK_CHANGED".equals(action)) {
      } else if ("com.mivorio.dev130378.app172387.broadcast.ERROR".equals(action)) {
        String errorMessage = intent.getStringExtra("com.mivorio.dev130378.app172387.extra.ERROR_MESSAGE");
        if (errorMessage != null) {
          setTrackTitle(errorMessage);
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
   * Handles the manager's replies. LOADED and EXPANDED both adopt the parked playlist with stored
   * repeat and shuffle modes, sync it to the service and refresh the list; NOT_LOADED falls back
   * to expanding from resources.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      // The service's playlist is compared against the old list before it is replaced. Afterwards
      // isSameAs would be checked against the loaded list itself.
      boolean isServiceBoundToSharedPlaylist = false;
      if ("com.mivorio.dev130378.app172387.Radio32387.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        // A service holding no playlist counts as shared, so it also receives the new list.
        isServiceBoundToSharedPlaylist =
            audioService != null &&
            (audioService.getPlaylist() == null ||
             audioService.getPlaylist().isSameAs(playlist));
        Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(getAudioPrefs().getString("REPEAT_MODE", "OFF"));
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        Playlist loadedPlaylist = Radio32387_PlaylistManager.getLoadedPlaylist();
        if (loadedPlaylist != null) {
          playlist = loadedPlaylist;
          // Repeat comes from REPEAT_MODE (OFF when none is saved), shuffle from getShuffleMode.
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          syncServicePlaylist(playlist);
          refreshPlaylistView();
          // A loaded playlist is saved again; the expanded branch skips this because the expansion
          // was started with SAVE_AFTER_EXPANDING.
          savePlaylist();
          if (isServiceBoundToSharedPlaylist) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
          }
          updatePlaybackUi();
          if (audioService != null && isPlaylistPlaying()) {
            if (audioService.getState() == AudioService.PlaybackState.Paused) {
              if (blinker != null) {
                blinker.start();
              }
            }
          }
        }
      } else if ("com.mivorio.dev130378.app172387.Radio32387.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
        expandPlaylist();
      } else if ("com.mivorio.dev130378.app172387.Radio32387.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
        isServiceBoundToSharedPlaylist =
            audioService != null &&
            (audioService.getPlaylist() == null ||
             audioService.getPlaylist().isSameAs(playlist));
        Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(getAudioPrefs().getString("REPEAT_MODE", "OFF"));
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        Playlist loadedPlaylist = Radio32387_PlaylistManager.getLoadedPlaylist();
        if (loadedPlaylist != null) {
          playlist = loadedPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          syncServicePlaylist(playlist);
          refreshPlaylistView();
          if (isServiceBoundToSharedPlaylist) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
          }
        }
        // The spinner stops after EXPANDED even when no playlist was parked.
        stopRefreshing();
      } else if ("com.mivorio.dev130378.app172387.Radio32387.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
      } else if ("com.mivorio.dev130378.app172387.Radio32387.PlaylistManager.broadcast.ERROR".equals(action)) {
        // Only ERROR_EXPANDING has an effect, stopping the spinner; a STATUS name that is not a
        // PlaylistStatus constant makes valueOf throw.
        String statusString = intent.getStringExtra("com.mivorio.dev130378.app172387.PlaylistManager.extra.STATUS");
        if (statusString != null) {
          PlaylistStatus status = PlaylistStatus.valueOf(statusString);
          switch (status) {
            case ERROR_LOADING:
              break;
            case ERROR_EXPANDING:
              stopRefreshing();
              break;
            case ERROR_SAVING:
              break;
          }
        }
      }
    }
  }

  /**
   * Reconciles cache records with the files on disk and the player state off the UI thread, then
   * redraws the list on the UI thread if any record changed. It reads activity fields from the
   * background thread and checks isCancelled before each item so onStop can end it early.
   */
  final class CacheSyncTask  extends AsyncTask {
    Radio32387 activity;

    @Override
    protected final void onCancelled() {

    }

    @Override
    protected final void onPostExecute(Object result) {
      // A cancelled task never touches the list, even if records changed before cancellation.
      Boolean isChanged = (Boolean)result;
      if (!isCancelled()) {
        if (isChanged) {
          if (activity.recyclerView != null) {
            RecyclerView.Adapter<?> adapter = activity.recyclerView.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
          }
        }
      }
    }

    @Override
    protected final Object doInBackground(Object[] params) {
      boolean isChanged = false;
      AudioCacheService cacheService = activity.cacheService;
      Playlist playlist = activity.playlist;
      AudioService audioService = activity.audioService;
      if (playlist != null && cacheService != null) {
        boolean startCaching = NetworkState.isDownloadAllowed();
        if (audioService != null) {
          boolean isPlayingPlaylist = playlist.isSameAs(audioService.getPlaylist());
          // AudioItem.empty() stands in when another playlist is playing, so isSameTrack gets a
          // non-null argument and matches no row.
          AudioItem playItem = isPlayingPlaylist ? audioService.getCurrentItem() : AudioItem.empty();
          int count = playlist.size();
          for (int i = 0; i < count; ++i) {
            if (isCancelled()) {
              break;
            }
            AudioItem item = playlist.getItem(i);
            if (item != null) {
              String itemUri = item.uri;
              boolean isPlaying = item.isSameTrack(playItem);
              if (cacheService.isTracked(itemUri)) {
                CacheItem cacheItem = cacheService.getCacheItem(itemUri);
                if (cacheItem.pinned) {
                  boolean useLocalFile = false;
                  if (cacheService != null) {
                    if (cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                      String localUrl = cacheService.getCachedPath(cacheItem.fileName);
                      File file = new File(localUrl);
                      if (file.exists()) {
                        useLocalFile = true;
                      }
                    }
                  }
                  if (!useLocalFile) {
                    cacheService.setItemFlag(itemUri, false);
                    isChanged = true;
                  }
                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                  boolean useLocalFile = false;
                  if (cacheService != null) {
                    if (cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                      String localUrl = cacheService.getCachedPath(cacheItem.fileName);
                      File file = new File(localUrl);
                      if (file.exists()) {
                        useLocalFile = true;
                      }
                    }
                  }
                  if (useLocalFile) {
                    cacheService.setItemFlag(itemUri, true);
                  } else {
                    cacheService.setItemStatus(itemUri, CacheItem.CacheState.NONE);
                  }
                  isChanged = true;
                }
                CacheItem.CacheState cacheState = cacheItem.state;
                if (startCaching && cacheState == CacheItem.CacheState.QUEUED) {
                  if (item.isDownloadable() && !item.type.isLiveStream()) {
                    cacheService.downloadFile(item.uri);
                  }
                } else if (cacheState == CacheItem.CacheState.PLAYING ||
                           cacheState == CacheItem.CacheState.STREAMING) {
                  if (!isPlayingPlaylist || !isPlaying) {
                    cacheService.setItemStatus(itemUri,
                                                   CacheItem.CacheState.STOPPED);
                    isChanged = true;
                  }
                }
              }
              // The current track is marked STREAMING or PLAYING while playing and PAUSED while
              // paused; in any other state its record is left as is.
              if (isPlayingPlaylist && isPlaying) {
                CacheItem.CacheState cacheState = CacheItem.CacheState.NONE;
                if (audioService.isPlaying()) {
                  if (audioService.isStreaming()) {
                    cacheState = CacheItem.CacheState.STREAMING;
                  } else {
                    cacheState = CacheItem.CacheState.PLAYING;
                  }
                } else if (audioService.isPaused()) {
                  cacheState = CacheItem.CacheState.PAUSED;
                } else {
                  continue;
                }
                cacheService.setItemStatus(itemUri, cacheState);
                isChanged = true;
              }
            }
          }
        } else {
          int count = playlist.size();
          for (int i = 0; i < count; ++i) {
            if (isCancelled()) {
              break;
            }
            AudioItem item = playlist.getItem(i);
            if (item != null) {
              String itemUri = item.uri;
              if (cacheService.isTracked(itemUri)) {
                CacheItem cacheItem = cacheService.getCacheItem(itemUri);
                if (cacheItem.pinned) {
                  boolean useLocalFile = false;
                  if (cacheService != null) {
                    if (cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                      String localUrl = cacheService.getCachedPath(cacheItem.fileName);
                      File file = new File(localUrl);
                      if (file.exists()) {
                        useLocalFile = true;
                      }
                    }
                  }
                  if (useLocalFile) {
                    continue;
                  }
                  cacheService.setItemFlag(itemUri, false);
                  isChanged = true;
                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                  boolean useLocalFile = false;
                  if (cacheService != null) {
                    if (cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                      String localUrl = cacheService.getCachedPath(cacheItem.fileName);
                      File file = new File(localUrl);
                      if (file.exists()) {
                        useLocalFile = true;
                      }
                    }
                  }
                  if (useLocalFile) {
                    cacheService.setItemFlag(itemUri, true);
                  } else {
                    cacheService.setItemStatus(itemUri, CacheItem.CacheState.NONE);
                  }
                  isChanged = true;
                }
              }
            }
          }
        }
      }
      // Boxed because the untyped AsyncTask passes results as Object; onPostExecute casts it back.
      return new Boolean(isChanged);
    }
  }
}
