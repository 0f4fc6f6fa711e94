/*
 * Shows a radio playlist in a RecyclerView and plays it through a bound AudioService. It tracks
 * downloads through a bound AudioCacheService, and loads, expands and saves the list through
 * Radio8517_PlaylistManager, which answers with local broadcasts. onCreate either builds the
 * playlist from resource arrays or asks the manager for it; onStart binds both services and
 * registers three receivers; onStop saves, unbinds and unregisters. The playlist field is shared
 * by the adapter, the service hand-over code and a background CacheSyncTask, and most playback UI
 * updates run only while the service plays that same list. In the context menu, the group id picks
 * the action and the item id carries the row.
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
import android.support.v4.view.MenuItemCompat;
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
 * Row clicks and context-menu creation come back from AudioListAdapter through its two listener
 * interfaces, and view clicks on the control bar arrive in onClick.
 */
public class Radio8517 extends MivorioActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {
	/**
	 * Static, so one checker serves every instance of this activity; only isParentReachable uses
	 * it.
	 */
	private static MivorioActivity.ParentChecker activityHelper = new MivorioActivity.ParentChecker();
    /**
     * Last text put into the title label; it is saved across recreation and compared with the
     * no_track string by the Stopped and now-playing handlers.
     */
    private String statusText;
    /**
     * -1 means no color chosen yet; onCreate replaces it with AppColors.getDefaultColor, and the
     * share fallbacks pass it to AppColors.getAppName.
     */
    int themeColor = -1;
    /**
     * Starting tint for the control icons and labels; applyToolbarTheme overwrites it from the
     * toolbar theme or from a color handed in by onToolbarSwatchReady.
     */
    private int textColor = 0xDFFFFFFF;
    private int secondaryColor = 0xDFFFFFFF;
    /**
     * Background color given to the control bar by onToolbarSwatchReady.
     */
    private int toolbarColor;
    /**
     * Row index from the launching intent's "AutoPlayTrack" extra, -1 when absent; refreshList or
     * onServiceConnected consumes it once both a playlist and the service exist, then resets it to
     * -1.
     */
    private int pendingTrack = -1;
    /**
     * True when startRefreshAnimation ran before the options menu supplied refreshItem;
     * onCreateOptionsMenu replays the animation, and the flag survives recreation through the
     * saved instance state.
     */
    private boolean startProgressWhenReady;
    /**
     * Cleared in onCreate and read by refreshList and onServiceConnected, which play row 0 when it
     * is set.
     */
    private boolean autoPlayPending;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; onCreate sets it from
     * playlistExpandable, and it is saved across recreation.
     */
    private boolean needRefresh;
    /**
     * Each of the three local receivers is non-null only between onStart and onStop, which lets
     * onStart skip registering twice.
     */
    private PlaylistManagerReceiver playlistReceiver;
    protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
    private CacheSyncTask cacheTask;
    private MenuItem refreshItem;
    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private AudioService audioService;
    /**
     * serviceBound is true only between onServiceConnected and onServiceDisconnected or onStop.
     * bindRequested is set before bindService is called, so onStop unbinds even if the connection
     * has not arrived yet, and onStart does not bind twice.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * Same pair of flags for the cache service binding, reset together in onStop.
     */
    private boolean cacheBound;
    private boolean cacheBindRequested;
    private AudioCacheService audioCacheService;
    private PendingLoader cacheSession;
    private Playlist playlist;
    /**
     * Read from PodcastPreferences in onStart; the service is still handed player type 3 directly
     * wherever the activity gives it a playlist.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * Single Toast reused by showToast so messages replace each other.
     */
    private Toast toast = null;
    /**
     * Display rotation captured once in onCreate.
     */
    private int rotation = -1;
    /**
     * These flags gate both the context menu entries and their handlers in onContextItemSelected;
     * as initialised, every entry is offered.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean showShare = true;
    /**
     * True while the track info dialog (id 2) should be on screen; its OK and cancel listeners
     * clear it, and it is carried across recreation so onPrepareDialog can refill the dialog.
     */
    boolean showingTrackInfo;
    /**
     * Root of the track info dialog's layout, inflated in onCreateDialog and read by
     * onPrepareDialog and onSaveInstanceState.
     */
    private View trackInfoView;
    /**
     * Texts drawn in the track info dialog's sections; each is saved and restored so the dialog
     * can be rebuilt after recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll offset of the track info description, captured in onSaveInstanceState and
     * reapplied in onPrepareDialog after layout.
     */
    int scrollY;
    /**
     * Whether the resource arrays describe a list the manager must expand; it decides loading in
     * onCreate, reloading in onRestart and saving in onStop.
     */
    private boolean playlistExpandable;
    /**
     * Set true only in onRetainCustomNonConfigurationInstance and false in onPause.
     */
    private boolean retainedInstance;
    private boolean blinkVisible = false;
    /**
     * Created with the activity on the main thread, so runnables posted to it run on the UI thread
     * whichever thread posts them.
     */
    private final Handler handler = new Handler();
    /**
     * Each tick flips the current-time label between visible and invisible, making it blink. It is
     * started when playback is paused and stopped on Preparing, Playing, Stopped and in onStop,
     * which also forces the label visible again.
     */
    private Blinker progressBlinker = new Blinker(new Runnable() {
        @Override
        public void run() {
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * Reads the service position and shows it, then reposts itself after 1000 ms only while the
     * service still reports playing, so a pause or stop ends the chain without an explicit cancel.
     * A position of -1 shows "0:00"; with a seek bar present, -1 also goes into setProgress.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
	                int currentPosition = audioService.getPosition();

	                if (currentPosition != -1) {
		                seekBar.setProgress(currentPosition);
		                setCurrentTime(TimeFormatter.format(currentPosition));
	                } else {

		                seekBar.setProgress(currentPosition);
		                setCurrentTime("0:00");
	                }

	                if (audioService.isPlaying()) {
		                // The chain is posted on whichever view exists: the seek bar when present,
		                // the time label otherwise.
		                seekBar.postDelayed(this, 1000);
	                }
                } else {
                    int currentPosition = audioService.getPosition();

                    if (currentPosition != -1) {
                        setCurrentTime(TimeFormatter.format(currentPosition));
                    } else {
                        setCurrentTime("0:00");
                    }

                    if (audioService.isPlaying()) {
                        timeCurrentView.postDelayed(this, 1000);
                    }
                }
            }
        }
    };

    /**
     * Item whose details the progress dialog (id 3) is fetching; kept in saved state so a
     * recreated activity can resume the fetch, and cleared when the result is shown or the dialog
     * is cancelled.
     */
    AudioItem gettingTrackInfo;
    /**
     * The running fetch for gettingTrackInfo; cancelled when dialog 3 is cancelled and in
     * onDestroy.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Compared by isNewHtml against a live stream's uri before a stream info fetch. volatile makes
     * a value written on another thread visible to the UI thread, and the value is saved across
     * recreation.
     */
    volatile String lastBad7Html;

    /**
     * Builds the share text for one item: the title, then artist, album and year in parentheses
     * joined with ", " and skipping empty ones, then the uri for remote items. For title "Song",
     * no artist, album "Live" and year "1999", the middle text is "Song (Live, 1999)". A
     * title-less item falls back to its uri, a null item gives an empty string, and every result
     * passes through the listening_to format.
     */
    private String buildNowPlayingText(AudioItem item) {
    	String text = "";

    	if (item != null) {
    	    String title = item.title;

            if (title != null && title.length() > 0) {
    		    String artist = item.artist;
    		    String album = item.album;
                String year = item.year;

    		    boolean haveArtist = artist != null && artist.length() > 0;
    		    boolean haveAlbum = album != null && album.length() > 0;
                boolean haveYear = year != null && year.length() > 0;

    		    // Artist leads when present, otherwise album leads, otherwise only the year
    		    // appears; with just artist "A" the title becomes "Song (A)".
    		    if (haveArtist || haveAlbum || haveYear) {
    		        if (haveArtist) {
    	                title += " (" + artist;

    	                if (haveAlbum) {
    	                    title += ", " + album;
                        }

                        if (haveYear) {
                            title += ", " + year;
                        }

                        title += ")";
                    } else if (haveAlbum) {
    	                title += " (" + album;

                        if (haveYear) {
                            title += ", " + year;
                        }

                        title += ")";
                    } else if (haveYear) {
                        title += " (" + year + ")";
                    }
                }

                text = title;
                // Remote items also carry their address, separated from the title by one space.
                if (item.isRemote()) {
                    if (text.length() > 0)
                    {
                        text += " ";
                    }
                    text += item.uri;
                }
            } else {
                String path = item.uri;

                if (path != null && path.length() > 0) {
                    text = item.uri;
                }
            }
        }

        return getString(R.string.listening_to, text);
    }

    /**
     * Remember which sound slot (1 ringtone, 2 notification, 3 alarm) and which row a ringtone
     * request is for while a permission dialog or the system settings screen is open; -1 means
     * nothing is pending. Each exit of the request flow resets both to -1.
     */
    private int pendingRequestType = -1;
    private int pendingItemIndex = -1;

    /**
     * Needs WRITE_EXTERNAL_STORAGE before setting a sound. Without it, the request type doubles as
     * the permission request code, so onRequestPermissionsResult can tell which slot to set. When
     * Android says a rationale is due, the confirm dialog runs first and only OK goes on to the
     * request. With the permission already held, the type maps straight to a RingtoneManager
     * constant.
     */
    private void setRingtoneWithPermission(int requestType, int itemIndex) {
        pendingRequestType = requestType;
        pendingItemIndex = itemIndex;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Cancel, any other button and a back-press all clear the pending request.
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestType = -1;
                                pendingItemIndex = -1;
                                break;

                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Radio8517.this, new String[] {
                                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                                }, pendingRequestType);
                                break;

                            default:
                                pendingRequestType = -1;
                                pendingItemIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestType = -1;
                        pendingItemIndex = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this, new String[] {
                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                }, requestType);
            }
        } else {
            // Types outside 1 to 3 set nothing but still clear the pending fields below.
            switch (requestType) {
                case 1: {
                    setRingtone(itemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case 2: {
                    setRingtone(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case 3: {
                    setRingtone(itemIndex, RingtoneManager.TYPE_ALARM);
                    break;
                }
            }

            pendingRequestType = -1;
            pendingItemIndex = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved list from Radio8517_playlist.json if it
     * is not older than maxAgeMillis. The answer arrives at playlistReceiver as PLAYLIST_LOADED,
     * or as PLAYLIST_NOT_LOADED, which leads to expandPlaylist. Callers pass 86400000 ms (24
     * hours) or 0.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent loadIntent = new Intent("com.mivorio.dev130378.app172387.Radio8517.PlaylistManager.action.LOAD", null, this, Radio8517_PlaylistManager.class);
        loadIntent.putExtra("com.mivorio.dev130378.app172387.PlaylistManager.extra.FILENAME", "Radio8517_playlist.json");
        loadIntent.putExtra("com.mivorio.dev130378.app172387.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(loadIntent);
    }

    /**
     * Final step of a track info fetch. It clears the fetch fields, then, on the handler's thread,
     * removes the progress dialog (id 3), fills the trackInfo fields and shows dialog 2, whose
     * contents onPrepareDialog draws from those fields.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        trackInfoTask = null;
        gettingTrackInfo = null;

        if (handler != null) {
            handler.post(new Runnable() {
	        @Override
            public void run() {
                removeDialog(3);

                // ShoutcastInfo.empty() is compared by reference, so only that exact instance
                // counts as no data. With data, a non-empty song title goes under the item title
                // after a blank line, and the online status, listeners, peak, maximum and bitrate
                // form five lines of the Shoutcast section.
                if (info != null && info != ShoutcastInfo.empty()) {
                    String lineSep = System.getProperty("line.separator");

                    if (info.getSongTitle().length() > 0) {
                        trackInfoTitle = item.title + lineSep + lineSep + info.getSongTitle();
                    } else {
                        trackInfoTitle = item.title;
                    }

                    trackInfoShoutcast = getString(info.online != 0 ? R.string.metadata_status_online :
                            R.string.metadata_status_offline) + lineSep +
                            getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + lineSep +
                            getString(R.string.metadata_peak_listeners, info.peakListeners) + lineSep +
                            getString(R.string.metadata_max_listeners, info.maxListeners) + lineSep +
                            getString(R.string.metadata_bitrate, info.bitrate);
                } else {
                    trackInfoTitle = item.title;
                    trackInfoShoutcast = "";
                }

                // Artist, album and year are blanked here, so onPrepareDialog hides those three
                // sections on this path.
                trackInfoArtist = "";
                trackInfoAlbum = "";
                trackInfoYear = "";
                trackInfoDescription = item.description;
                scrollY = 0;
                showingTrackInfo = true;
                showDialog(2);
            }
            });
        }
    }

    /**
     * Lower-cases the literal and appends the suffix, giving "radio_event".
     */
    private static String getEventName() {
        return ("Radio").toLowerCase() + "_event";
    }

    /**
     * Shuffle mode is written to the activity's playlist and, separately, to the playlist the
     * service holds, since they may be different objects. It is then saved under PLAYLIST_MODE
     * with a synchronous commit, so getPlaylistMode reads it back at once. A null or empty toast
     * keeps the change silent, as when the options menu calls this.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String toast) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }

        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
        }

        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (toast != null && toast.length() > 0) {
            showToast(toast);
        }
    }

    /**
     * Seeds the manager with a playlist built only from path, source, modes and id, then asks it
     * to expand the four resource arrays into tracks and save the result. The finished list comes
     * back through getLoadedPlaylist on PLAYLIST_EXPANDED. The refresh spinner started here stops
     * on that broadcast or on ERROR_EXPANDING.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent("com.mivorio.dev130378.app172387.Radio8517.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio8517_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);

        builder.path = "Radio8517/radio_playlist_172387_130378_8517";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getPlaylistMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.id = getClass().getName();
        Radio8517_PlaylistManager.setLoadedPlaylist(builder.build());
        expandIntent.putExtra("com.mivorio.dev130378.app172387.PlaylistManager.extra.FILES_RES_ID", R.array.Radio8517_track_files);
        expandIntent.putExtra("com.mivorio.dev130378.app172387.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio8517_track_titles);
        expandIntent.putExtra("com.mivorio.dev130378.app172387.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio8517_track_descriptions);
        expandIntent.putExtra("com.mivorio.dev130378.app172387.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio8517_track_types);
        expandIntent.putExtra("com.mivorio.dev130378.app172387.PlaylistManager.extra.FILENAME", "Radio8517_playlist.json");
        expandIntent.putExtra("com.mivorio.dev130378.app172387.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        startRefreshAnimation();
    }

    /**
     * One listener serves both buttons, so callers switch on the button id; a back-press goes to
     * cancelListener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        final AlertDialog.Builder dlgAlert = new AlertDialog.Builder(this);
        dlgAlert.setMessage(message);
        dlgAlert.setPositiveButton(android.R.string.ok, listener);
        dlgAlert.setNegativeButton(android.R.string.cancel, listener);
        dlgAlert.setOnCancelListener(cancelListener);
        dlgAlert.create().show();
    }

    /**
     * Same flow as setPlaylistMode for repeat mode, except that the service is changed through its
     * setRepeatMode method and the value is stored under REPEAT_MODE, which onClick reads to cycle
     * modes.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toast) {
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
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (toast != null && toast.length() > 0) {
            showToast(toast);
        }
    }
    
    /**
     * Shows pause in place of play only when the service is playing and its playlist is this
     * activity's playlist; every other case shows play. Both buttons are looked up lazily and
     * cached.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {   	    	
    	if (playButton == null) {
    		playButton = (ImageButton) findViewById(R.id.play);
    	}
    	
    	boolean showPause = false;
    	
    	if (isPlaying) {
    		showPause = isPlayingCurrentPlaylist(); 
    	}
    	
    	if (playButton != null) {
    		if (showPause) {
    			playButton.setVisibility(View.GONE);
    		} else {
    			playButton.setVisibility(View.VISIBLE);
    		}
    	}

    	if (pauseButton == null) {
    		pauseButton = (ImageButton) findViewById(R.id.pause);
    	}
    	
    	if (pauseButton != null) {
    		if (showPause) {
    			pauseButton.setVisibility(View.VISIBLE);
    		} else {
    			pauseButton.setVisibility(View.GONE);
    		}
    	}    			
    }
    
    /**
     * Null gives false; otherwise the result is true unless the value equals lastBad7Html. On a
     * false result, onPrepareDialog skips the stream fetch and shows an empty info dialog.
     */
    private boolean isNewHtml(String html) {
    	return (html != null && !html.equals(lastBad7Html));
    }

    /**
     * Used when write-settings access is missing. OK opens the system screen for this package's
     * write-settings access with request code 50, and onActivityResult resumes the ringtone flow
     * from the stored pending fields if access was granted.
     */
    private void showWriteSettingsDialog(int requestType, int itemIndex) {
        pendingRequestType = requestType;
        pendingItemIndex = itemIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                switch (which){
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev130378.app172387"));
                        startActivityForResult(intent, 50);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingRequestType = -1;
                        pendingItemIndex = -1;
                        break;

                    default:
                        pendingRequestType = -1;
                        pendingItemIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestType = -1;
                pendingItemIndex = -1;
            }
        });
    }

    /**
     * One Toast is created and then reused with new text, so quick successive messages replace
     * each other rather than queue; null or empty messages show nothing.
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
     * An overrideColor of -1 means the text color is derived as the contrast of the toolbar
     * theme's primary color; any other value is used as given. If the theme attribute resolves to
     * 0 and -1 is passed, textColor keeps its previous value. The chosen color then tints the
     * play, pause and stop icons and the title and time labels.
     */
    private void applyToolbarTheme(int overrideColor) {
        if (overrideColor == -1) {
            int toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);

            if (toolbarTheme != 0) {
                int color = ThemeUtils.getPrimaryColor(this, toolbarTheme);
                textColor = ThemeUtils.getContrastColor(color);
            }
        } else {
            textColor = overrideColor;
        }

        // secondaryColor starts as textColor and is refined only when the toolbar theme resolves.
        secondaryColor = textColor;
        int toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);

        if (toolbarTheme != 0) {
            int color = ThemeUtils.getPrimaryColor(this, toolbarTheme);
            secondaryColor = ThemeUtils.getSecondaryColor(color, textColor);
        }

        ImageView playButton = (ImageView)findViewById(R.id.play);

        if (playButton != null) {
	        playButton.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseButton = (ImageView)findViewById(R.id.pause);

        if (pauseButton != null) {
	        pauseButton.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitle = (TextView)findViewById(R.id.track_title);

        if (trackTitle != null) {
	        trackTitle.setTextColor(textColor);
        }

        TextView currentTime = (TextView)findViewById(R.id.time_current);

        if (currentTime != null) {
	        currentTime.setTextColor(textColor);
        }

        ImageView stopButton = (ImageView)findViewById(R.id.stop);

        if (stopButton != null) {
	        stopButton.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Checks in turn that a playlist exists, the index is valid, the item is not a live stream
     * and, for the ringtone slot only, that the device has a phone. Each failing check shows its
     * own long toast. A passing item goes with the playlist folder and the type to
     * SetRingtoneService, whose outcome broadcasts reach SetRingtoneReceiver.
     */
    private void setRingtone(int itemIndex, int ringtoneType) {
        // Check if external storage is mounted
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem itemToSet = playlist.isValidIndex(itemIndex) ? playlist.getItem(itemIndex) : null;

                if (itemToSet != null) {
                    if (itemToSet.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else if (!isPhoneAvailable() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
                        setRingtoneIntent.putExtra("com.mivorio.dev130378.app172387.SetRingtoneService.AUDIO_ITEM", itemToSet);
                        setRingtoneIntent.putExtra("com.mivorio.dev130378.app172387.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        setRingtoneIntent.putExtra("com.mivorio.dev130378.app172387.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(setRingtoneIntent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Looks the label up once and caches it; if the view is absent, the text is dropped silently.
     */
    private void setCurrentTime(String text) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }

        if (timeCurrentView != null) {
	        timeCurrentView.setText(text);
        }
    }

    /**
     * Also keeps the text in statusText, which is saved across recreation and checked by the
     * Stopped and now-playing handlers.
     */
    private void setTrackTitle(String title) {
        statusText = title;

        if (trackTitleView == null) {
	        trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
	        trackTitleView.setText(title);
        }
    }

    /**
     * Only the three RingtoneManager types are accepted; any other value throws
     * IllegalArgumentException, so callers must pass one of them.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        switch (ringtoneType) {
        case RingtoneManager.TYPE_RINGTONE:
            return getString(R.string.ringtone);
        case RingtoneManager.TYPE_NOTIFICATION:
            return getString(R.string.notification_sound);
        case RingtoneManager.TYPE_ALARM:
            return getString(R.string.alarm_sound);
        default:
            throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
    }

    /**
     * Gate for most playback UI work: true only when the service is connected, a playlist exists
     * and the service's playlist isSameAs it.
     */
    private boolean isPlayingCurrentPlaylist() {
    	boolean can = audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    	return can;
    }

    /**
     * Below Build.VERSION_CODES.M, write-settings access needs no runtime grant, so true is
     * returned.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }

        return true;
    }

    /**
     * Marks the row current. Then, if the adapter has the track and a service reference exists, it
     * hands the playlist to the service and starts the service's play action with the row index.
     * trackTitleView is dropped so that refreshPlaybackUi rereads the now-playing text. When not
     * bound, the same intent is used to bind and onServiceConnected refreshes the UI; otherwise
     * the refresh happens here.
     */
    private void playTrack(int index) {
        if (playlist != null) {  
        	playlist.setCurrentIndex(index);
        }

        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        AudioItem track = adapter != null ? ((AudioListAdapter) adapter).getItem(index) : null;

        if (track != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);

            Intent startPlayIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            startPlayIntent.putExtra("com.mivorio.dev130378.app172387.extra.TRACK_INDEX", index);
            startService(startPlayIntent);
	        trackTitleView = null;

            // audioService can still be set after onServiceDisconnected, which is why binding is
            // decided by serviceBound rather than by the reference.
            if (!serviceBound) {
                bindRequested = true;
                bindService(startPlayIntent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshPlaybackUi();
            }
        }
    }
    
    /**
     * Stores the first fully visible row (0 when none is fully visible) in this activity's own
     * preferences, plus the playlist's state name and current index; refreshList scrolls back to
     * listIndex. These preferences are a separate file from getPrefs.
     */
    private void savePlaylistState() {
    	if (layoutManager != null) {
    		int firstVisibleIndex = layoutManager.findFirstCompletelyVisibleItemPosition();

    		if (firstVisibleIndex == RecyclerView.NO_POSITION) {
    		    firstVisibleIndex = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);

            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisibleIndex);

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
     * Shared file holding PLAYLIST_MODE and REPEAT_MODE.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev130378.app172387.AudioActivity", MODE_PRIVATE);
    }

    /**
     * The saved preference wins, then the activity playlist's mode, then the service's, then
     * SEQUENTIAL. A stored name that matches no ShuffleMode constant makes valueOf throw
     * IllegalArgumentException.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode mode = getPrefs().contains("PLAYLIST_MODE") ? Playlist.ShuffleMode.valueOf(getPrefs().getString("PLAYLIST_MODE", null)) : null;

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
    
    /**
     * Creates the adapter on first use or swaps in the current playlist, scrolls to the saved
     * listIndex, then consumes a pending autoplay. The request plays only when the service is
     * stopped, or paused on a different playlist, because && binds tighter than ||. With the
     * service playing, pendingTrack is still reset to -1 and the request is dropped. Without a
     * playlist or service, the pending fields stay for onServiceConnected.
     */
    private void refreshList() {
        if (recyclerView == null) {
	        return;
        }

        RecyclerView.Adapter adapter = recyclerView.getAdapter();

        if (adapter == null) {
	        adapter = new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_radio8517);
	        recyclerView.setAdapter(adapter);
        } else {
            AudioListAdapter audioListAdapter = (AudioListAdapter)adapter;

            if (audioListAdapter != null) {
	            audioListAdapter.setPlaylist(playlist);
            }
        }

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		
		if (prefs != null) {
		    int listIndex = prefs.getInt("listIndex", 0);
		
		    if (layoutManager != null) {
			    layoutManager.scrollToPosition(listIndex);
		    }
		}

        if (playlist != null && audioService != null) {
            if (pendingTrack >= 0) {
                boolean useDifferent = !playlist.isSameAs(audioService.getPlaylist());

                if (audioService.isStopped() || audioService.isPaused() && useDifferent) {
                    playTrack(pendingTrack);
                }

                pendingTrack = -1;
            } else if (autoPlayPending) {
                boolean useDifferent = !playlist.isSameAs(audioService.getPlaylist());

                if (audioService.isStopped() || audioService.isPaused() && useDifferent) {
                    playTrack(0);
                }
            } else {
                // No request is pending, so autoPlayPending is left untouched.
                return;
            }

            autoPlayPending = false;
        }
    }

    /**
     * A missing TelephonyManager counts as a phone; only PHONE_TYPE_NONE marks a device without
     * one.
     */
    private boolean isPhoneAvailable() {
        boolean phoneAvailable;
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        phoneAvailable = (telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
        return phoneAvailable;
    }

    /**
     * Before the menu exists, refreshItem is null, so only startProgressWhenReady is set and
     * onCreateOptionsMenu replays the call. Otherwise the refresh item shows the progress layout
     * in place of its icon.
     */
    private void startRefreshAnimation() {
        startProgressWhenReady = refreshItem == null;

        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
        }
    }

    /**
     * Restores the refresh icon and clears the replay flag, so a later onCreateOptionsMenu does
     * not restart the spinner.
     */
    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, null);
        }

        startProgressWhenReady = false;
    }

    /**
     * Redraws the control bar for the service's state, but only while the service plays this
     * playlist. The title is fetched only when trackTitleView is not cached, which playTrack and
     * onStop arrange by nulling it. While playing, progressRunnable is removed and reposted 1000
     * ms out, so repeated calls keep a single update chain.
     */
    private void refreshPlaybackUi() {
        if (audioService == null || !isPlayingCurrentPlaylist()) {
            return;
        }

        if (audioService.isActive()) {
            if (trackTitleView == null) {
	                setTrackTitle(this.audioService.getNowPlayingText());
            }

            int playbackPosition = audioService.getPosition();

            String timeString;

            if (playbackPosition != -1) {
	            timeString = TimeFormatter.format(playbackPosition);
            } else {
                timeString = "0:00";
            }

            setCurrentTime(timeString);

            if (audioService.isPlaying()) {
                if (timeCurrentView != null) {
	                timeCurrentView.removeCallbacks(progressRunnable);
	                timeCurrentView.postDelayed(progressRunnable, 1000);
                }
            }
        } else {
            setCurrentTime("0:00");
        }

        updatePlayPauseButtons(audioService.isPlaying());
    }

    /**
     * Publishes the playlist through the manager's static slot and asks the manager service to
     * write it to Radio8517_playlist.json; nothing is done with the PLAYLIST_SAVED reply.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent("com.mivorio.dev130378.app172387.Radio8517.PlaylistManager.action.SAVE", null, this, Radio8517_PlaylistManager.class);
        saveIntent.putExtra("com.mivorio.dev130378.app172387.PlaylistManager.extra.FILENAME", "Radio8517_playlist.json");
        Radio8517_PlaylistManager.setLoadedPlaylist(playlist);
        startService(saveIntent);
    }

    // Hands a freshly loaded playlist to the service, keeping the service's current track when it plays the same list.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // If the old list does not match the activity playlist and is not isSameAs the new one,
        // the method returns and the service keeps its list. Otherwise the current row is carried
        // over. If the old index is -1 or no longer points at the service's current item, that
        // item is searched for in the new list, first as an item and then by uri. For example, a
        // current item at old index 4 that is found at index 2 makes 2 current. The service's
        // state is copied either way.
        if (audioService != null && newPlaylist != null) {
            Playlist oldPlaylist = audioService.getPlaylist();

            if (oldPlaylist != null) {
                Playlist.ensureInitialized();

                if (!oldPlaylist.matches(playlist)) {
                    if (!oldPlaylist.isSameAs(newPlaylist)) {
                        return;
                    }

                    int oldCurrentIndex = oldPlaylist.getCurrentIndex();

                    if (oldCurrentIndex == -1 || !AudioItem.areSame(oldPlaylist.getItem(oldCurrentIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();

                        if (currentItem != null) {
                            oldCurrentIndex = newPlaylist.indexOf(currentItem);

                            if (oldCurrentIndex == -1) {
                                oldCurrentIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            oldCurrentIndex = -1;
                        }
                    }

                    // An index the new list cannot hold, including -1, leaves the new list's
                    // current index unchanged.
                    if (newPlaylist.isValidIndex(oldCurrentIndex)) {
                        newPlaylist.setCurrentIndex(oldCurrentIndex);
                    }
                }

                newPlaylist.playbackState = audioService.getState();
            }

            // Also reached when the service had no playlist, in which case no index or state is
            // copied.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Reconciles the cache service's record for every playlist track with the files on storage and
     * with the service's playback state, off the UI thread, and reports whether anything changed.
     * It reads the activity through radio, which must be set before execute, as cacheConnection
     * does. onStop cancels the task, and the loops stop at the next row once it is cancelled.
     */
    final class CacheSyncTask extends AsyncTask {

        Radio8517 radio;

        @Override
        protected Object doInBackground(Object[] params) {
            boolean hasChange = false;

            AudioCacheService cacheService = radio.audioCacheService;
            Playlist playlist = radio.playlist;
            AudioService audioService = radio.audioService;
            // Without a playlist or a connected cache service nothing is checked and false is
            // returned.
            if (playlist != null && cacheService != null) {
                boolean canAccessExternal = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
                boolean canDownload = NetworkState.isDownloadAllowed();

                if (audioService != null) {
                    // Only when the service plays this same playlist is its current item used;
                    // otherwise AudioItem.empty() is what each track is compared against.
                    boolean playingPlaylist = playlist.isSameAs(audioService.getPlaylist());

                    AudioItem currentTrack = playingPlaylist ? audioService.getCurrentItem() : AudioItem.empty();

                    int size = playlist.size();

                    for (int index = 0; index < size; ++index) {
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem track = playlist.getItem(index);

                        if (track != null) {
                            String path = track.uri;

                            boolean trackIsCurrent = track.isSameTrack(currentTrack);

                            if (cacheService.isTracked(path)) {
                                CacheItem item = cacheService.getCacheItem(path);

                                // Unmounted storage, a missing file name and a missing file all
                                // count as no file. A flagged record without its file gets
                                // setItemFlag(path, false). An unflagged DOWNLOADED record gets
                                // the flag when its file exists and drops to NONE when it does
                                // not, and both outcomes count as a change.
                                if (item.pinned) {
                                    boolean hasFile = canAccessExternal && cacheService != null && item.fileName != null && item.fileName.length() > 0 && new File(cacheService.getCachedPath(item.fileName)).exists();

                                    if (!hasFile) {
                                        cacheService.setItemFlag(path, false);
                                        hasChange = true;
                                    }
                                } else {
                                    CacheItem.CacheState status = item.state;

                                    if (status == CacheItem.CacheState.DOWNLOADED) {
                                        boolean hasFile = canAccessExternal && cacheService != null && item.fileName != null && item.fileName.length() > 0 && new File(cacheService.getCachedPath(item.fileName)).exists();

                                        if (hasFile) {
                                            cacheService.setItemFlag(path, true);
                                        } else {
                                            cacheService.setItemStatus(path, CacheItem.CacheState.NONE);
                                        }

                                        hasChange = true;
                                    }
                                }

                                // This reads the state from the record fetched before the updates
                                // above.
                                CacheItem.CacheState status = item.state;

                                // A queued track is downloaded only when NetworkState allows
                                // downloads and the track is downloadable and not a live stream. A
                                // record left PLAYING or STREAMING for a track that is not the
                                // service's current one is reset to STOPPED.
                                if (canDownload && status == CacheItem.CacheState.QUEUED) {
                                    if (track.isDownloadable() && !track.type.isLiveStream()) {
                                        cacheService.downloadFile(track.uri);
                                    }
                                } else if (status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING) {
                                    if (!playingPlaylist || !trackIsCurrent) {
                                        cacheService.setItemStatus(path, CacheItem.CacheState.STOPPED);
                                        hasChange = true;
                                    }
                                }
                            }

                            // The service's current track gets STREAMING, PLAYING or PAUSED even
                            // when the cache does not track it. In any other service state,
                            // continue skips setting the change flag.
                            if (playingPlaylist && trackIsCurrent) {
                                if (audioService.isPlaying()) {
                                    boolean isStreaming = audioService.isStreaming();
                                    cacheService.setItemStatus(path, isStreaming ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
                                } else if (audioService.isPaused()) {
                                    cacheService.setItemStatus(path, CacheItem.CacheState.PAUSED);
                                } else {
                                    continue;
                                }

                                hasChange = true;
                            }
                        }
                    }
                } else {
                    // Without the player service only the file checks run, since no track can be
                    // current.
                    int size = playlist.size();

                    for (int index = 0; index < size; ++index) {
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem track = playlist.getItem(index);

                        if (track != null) {
                            String path = track.uri;

                            if (cacheService.isTracked(path)) {
                                CacheItem item = cacheService.getCacheItem(path);

                                if (item.pinned) {
                                    boolean hasFile = canAccessExternal && cacheService != null && item.fileName != null && item.fileName.length() > 0 && new File(cacheService.getCachedPath(item.fileName)).exists();

                                    if (!hasFile) {
                                        cacheService.setItemFlag(path, false);
                                        hasChange = true;
                                    }
                                } else {
                                    CacheItem.CacheState status = item.state;

                                    if (status == CacheItem.CacheState.DOWNLOADED) {
                                        boolean hasFile = canAccessExternal && cacheService != null && item.fileName != null && item.fileName.length() > 0 && new File(cacheService.getCachedPath(item.fileName)).exists();

                                        if (hasFile) {
                                            cacheService.setItemFlag(path, true);
                                        } else {
                                            cacheService.setItemStatus(path, CacheItem.CacheState.NONE);
                                        }

                                        hasChange = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }

            return new Boolean(hasChange);
        }

        /**
         * The result is never null, because the only return in doInBackground boxes hasChange. A
         * cancelled task or an unchanged cache leaves the list as it is; otherwise the adapter
         * redraws every row.
         */
        @Override
        protected void onPostExecute(Object result) {
            boolean hasChange = ((Boolean)result).booleanValue();

            if (!isCancelled() && hasChange && radio.recyclerView != null) {
                RecyclerView.Adapter adapter = radio.recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected void onCancelled() {

        }
    }

    /**
     * Gets the service from the binder, redraws the controls and restarts the blinker if the
     * service is paused on this playlist. An empty service receives the activity's playlist. A
     * service already holding the same playlist lends its own object to the activity and the
     * adapter, so index and state changes made by the service show in the list. Then a pending
     * track or autoplay is started, here without refreshList's stopped-or-paused check.
     */
    private ServiceConnection playerConnection =new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceReference.get();
            serviceBound = true;
            refreshPlaybackUi();

	        if (audioService != null && isPlayingCurrentPlaylist()) {
		        AudioService.PlaybackState state = audioService.getState();

		        if (state == AudioService.PlaybackState.Paused) {
			        if (progressBlinker != null) {
				        progressBlinker.start();
			        }

		        }
	        }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();

                // A missing or empty service playlist takes the activity's list, with autoplay
                // off.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
	                audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                } else if (playlist.isSameAs(servicePlaylist)) {
	                playlist = servicePlaylist;
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

	                if (adapter != null) {
		                ((AudioListAdapter) adapter).setPlaylist(servicePlaylist);
	                }
                }

                // The pending row wins over autoPlayPending, and both are cleared once played so
                // refreshList does not start them again.
                if (pendingTrack >= 0) {
	                playTrack(pendingTrack);
	                pendingTrack = -1;
	                autoPlayPending = false;
                } else if (autoPlayPending) {
	                playTrack(0);
	                autoPlayPending = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the flag is cleared; audioService keeps its reference, so playTrack sees
            // serviceBound false and binds again.
            serviceBound = false;
        }
    };

    /**
     * On each connection the cache service is switched to audio_cache.dat and asked to load
     * Radio8517_cache.dat, then a new CacheSyncTask is started and replaces the field's previous
     * task.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceReference.get();
            cacheBound = true;
            audioCacheService.switchToFile("audio_cache.dat");
	        audioCacheService.requestLoad("Radio8517_cache.dat");
            cacheTask = new CacheSyncTask();
            cacheTask.radio = Radio8517.this;
            cacheTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
	        cacheSession = null;
        }
    };

	/**
	 * Negative positions, such as RecyclerView.NO_POSITION, are ignored; any other row starts
	 * playing through playTrack.
	 */
	@Override
	public void onItemClick(int position) {
		if (position < 0) {
			return;
		}

		playTrack(position);
		getActivityTitleForAnalytics();
	}

	/**
	 * Group ids pick the action and item ids carry the row, which onContextItemSelected reads back
	 * with getItemId. An invalid row gets no menu; a null item loses only the track info entry and
	 * gets a generic header.
	 */
	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int index) {
		if (playlist == null || !playlist.isValidIndex(index)) {
			return;
		}

		AudioItem item = playlist.getItem(index);

		if (item != null) {
			menu.setHeaderTitle(item.title);
			menu.add(6, index, Menu.NONE, R.string.audio_context_menu_track_info);
		} else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}

		// The ringtone entry needs both its flag and a phone, matching the check in setRingtone.
		if (ringtoneEnabled && isPhoneAvailable()) {
			menu.add(Menu.FIRST, index, Menu.NONE, R.string.audio_context_menu_ringtone);
		}

		if (notificationEnabled) {
			menu.add(Menu.FIRST + 1, index, Menu.NONE, R.string.audio_context_menu_notification_sound);
		}

		if (alarmEnabled) {
			menu.add(Menu.FIRST + 2, index, Menu.NONE, R.string.audio_context_menu_alarm_sound);
		}

		if (shareEnabled) {
			menu.add(Menu.FIRST + 3, index, Menu.NONE, R.string.audio_context_menu_share);
		}
	}

	@Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio8517_activity_title);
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

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
	    return activityHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request code 50 is the write-settings screen opened by showWriteSettingsDialog. With access
     * granted, the stored request continues into the storage permission step; without it, the
     * request is dropped. Every result still reaches super.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestType != -1 && pendingItemIndex != -1) {
                    setRingtoneWithPermission(pendingRequestType, pendingItemIndex);
                }
            } else {
                pendingRequestType = -1;
                pendingItemIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Dispatches control bar buttons by view id. Play hands the activity playlist to the service
     * and starts its play action at the playlist's current index (0 without a playlist) with
     * player type 3. Pause and stop just send the service's actions. With no service connected,
     * these three do nothing.
     */
    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }

        int rid = v.getId();

        if (rid == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                int currentTrack = playlist != null ? playlist.getCurrentIndex() : 0;
                playIntent.putExtra("com.mivorio.dev130378.app172387.extra.TRACK_INDEX", currentTrack);
                playIntent.putExtra("com.mivorio.dev130378.app172387.extra.PLAYER_TYPE", 3);
                startService(playIntent);
                getActivityTitleForAnalytics();
            }

            return;
        } else if (rid == R.id.pause) {
            if (audioService != null) {
                Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(pauseIntent);
            }

            return;
        } else if (rid == R.id.stop) {
            if (audioService != null) {
                Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(stopIntent);
            }

            return;
        } else if (rid == R.id.prev) {
            // When the service plays another list, previous and next only move this list's current
            // index and redraw the rows, without playing anything.
            if (isPlayingCurrentPlaylist()) {
                Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(prevIntent);
            } else {
                if (playlist != null) {
                    playlist.previous();
	                RecyclerView.Adapter adapter = recyclerView.getAdapter();

	                if (adapter != null) {
		                adapter.notifyDataSetChanged();
	                }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }

            return;
        } else if (rid == R.id.next) {
            if (isPlayingCurrentPlaylist()) {
                Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(nextIntent);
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

            return;
        } else if (rid == R.id.indicator_shuffle) {
            // Any mode other than SEQUENTIAL is switched to SEQUENTIAL, so the button toggles
            // between the two.
            if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }

            return;
        } else if (rid == R.id.indicator_repeat) {
            // The stored REPEAT_MODE, OFF when unset, advances from OFF to ONE_TRACK to ALL_TRACKS
            // and back to OFF, with a toast naming the new mode.
            Playlist.RepeatMode currentMode = Playlist.RepeatMode.valueOf(getPrefs().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));

            switch (currentMode) {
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

            return;
        }
    }

    /**
     * The item id is the row index, and -1 goes straight to super. Each group below returns true
     * once matched, even when its checks stop it from acting.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int position = menuItem.getItemId();

        if (position == -1) {
            return super.onContextItemSelected(menuItem);
        }

        switch (menuItem.getGroupId()) {
            // Remembering the item and showing dialog 3 is enough, because onPrepareDialog for id
            // 3 starts the fetch.
            case 6: {
                if (playlist != null) {
                    AudioItem trackToSet = playlist.getItem(position);

                    if (trackToSet != null) {
	                    gettingTrackInfo = trackToSet;
	                    showDialog(3);
                    }
                }

                return true;
            }
            // Setting a sound needs two grants: first write-settings access, obtained through the
            // settings screen when absent, then the storage permission inside
            // setRingtoneWithPermission. The numbers 1, 2 and 3 are the pending request types.
            case Menu.FIRST: {
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
	                    setRingtoneWithPermission(1, position);
	                } else {
	                    showWriteSettingsDialog(1, position);
                    }
                }

                return true;
            }
            case Menu.FIRST + 1: {
                if (notificationEnabled) {
                    if (canWriteSettings()) {
	                    setRingtoneWithPermission(2, position);
	                } else {
	                    showWriteSettingsDialog(2, position);
                    }
                }

                return true;
            }
            case Menu.FIRST + 2: {
                if (alarmEnabled) {
                    if (canWriteSettings()) {
	                    setRingtoneWithPermission(3, position);
	                } else {
	                    showWriteSettingsDialog(3, position);
                    }
                }

                return true;
            }
            // Shares the row's text as plain text through ACTION_SEND; without a playlist or item,
            // an error toast is shown instead and nothing is sent.
            case Menu.FIRST + 3: {
                if (shareEnabled) {
                    Intent intent = null;

                    if (playlist != null) {
                        AudioItem item = playlist.getItem(position);

                        if (item != null) {
                            String message = buildNowPlayingText(item);

                            if (message.length() == 0) {
                                message = getString(R.string.listening_to, AppColors.getAppName(this, themeColor));
                            }

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, message);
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

                return true;
            }
            // Downloads the row and plays it once downloaded. A play intent for AudioService
            // carries the row, player type 3, the playlist id, the manager's action prefix, the
            // title and a PendingIntent that reloads Radio8517_playlist.json. It is wrapped in a
            // PendingIntent with a fresh RequestCodes.next() code, so it stays distinct from other
            // pending intents. A bound cache service receives it directly; otherwise it rides on a
            // DOWNLOAD intent.
            case 11: {
                if (playlist != null) {
                    AudioItem trackToPlay = playlist.getItem(position);

                    if (trackToPlay != null && trackToPlay.isDownloadable() && !trackToPlay.type.isLiveStream()) {
	                    int requestId = RequestCodes.next();
	                    Playlist mcontextPlaylist = playlist;
	                    boolean downloadIfNotCached = true;
	                    String autoplayTitle = trackToPlay.title;

	                    Intent autoPlayIntent = new Intent("com.mivorio.dev130378.app172387.audio.action.PLAY", null, this, AudioService.class);
	                    autoPlayIntent.putExtra("com.mivorio.dev130378.app172387.extra.TRACK_INDEX", position);
	                    autoPlayIntent.putExtra("com.mivorio.dev130378.app172387.extra.PLAYER_TYPE", 3);

	                    if (mcontextPlaylist != null) {
	                        autoPlayIntent.putExtra("com.mivorio.dev130378.app172387.extra.PLAYLIST_ID", mcontextPlaylist.id);
                        }

                        autoPlayIntent.putExtra("com.mivorio.dev130378.app172387.extra.PLAYLIST_MANAGER_PREFIX", Radio8517_PlaylistManager.getActionPrefix());

	                    if (autoplayTitle != null && !autoplayTitle.isEmpty()) {
	                        autoPlayIntent.putExtra("com.mivorio.dev130378.app172387.extra.TITLE", autoplayTitle);
                        }

                        Intent autoPlayLoadIntent = Radio8517_PlaylistManager.createLoadIntent(this, "Radio8517_playlist.json");
                        autoPlayIntent.putExtra("com.mivorio.dev130378.app172387.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), autoPlayLoadIntent, 0));
                        PendingIntent autoPlayPendingIntent = PendingIntent.getService(this, requestId, autoPlayIntent, 0);

                        if (autoPlayPendingIntent != null) {
	                        if (audioCacheService != null) {
		                        audioCacheService.download(trackToPlay.uri, false, downloadIfNotCached, autoPlayPendingIntent);
	                        } else {
		                        Intent intent = new Intent("com.mivorio.dev130378.app172387.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
		                        intent.putExtra("com.mivorio.dev130378.app172387.extra.FROM_URI", trackToPlay.uri);
		                        intent.putExtra("com.mivorio.dev130378.app172387.extra.AUTOPLAY", true);
		                        intent.putExtra("com.mivorio.dev130378.app172387.extra.AUTOPLAY_INTENT", autoPlayPendingIntent);
		                        startService(intent);
	                        }

	                        getActivityTitleForAnalytics();
	                    } else {
		                    // Shown when PendingIntent.getService returns null.
		                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
	                    }

                        return true;
                    }
                }

                return true;
            }
            // Both groups simply play the row.
            case 14:
            case 15: {
                playTrack(position);
                getActivityTitleForAnalytics();

                return true;
            }
            // Downloads only downloadable, non-live tracks, through the bound service or else
            // through a DOWNLOAD intent with autoplay off.
            case 12: {
                if (playlist != null) {
	                AudioItem trackToDownload = playlist.getItem(position);

	                if (trackToDownload != null && trackToDownload.isDownloadable() && !trackToDownload.type.isLiveStream()) {
		                if (audioCacheService != null) {
			                audioCacheService.downloadFile(trackToDownload.uri);
		                } else {
			                Intent intent = new Intent("com.mivorio.dev130378.app172387.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
			                intent.putExtra("com.mivorio.dev130378.app172387.extra.FROM_URI", trackToDownload.uri);
			                intent.putExtra("com.mivorio.dev130378.app172387.extra.AUTOPLAY", false);
			                startService(intent);
                        }

		                return true;
	                }
                }

                return true;
            }
            // Cancelling a download needs the bound cache service; without it nothing happens.
            case 13: {
                if (playlist != null && audioCacheService != null) {
                    AudioItem trackToPlay = playlist.getItem(position);

                    if (trackToPlay != null) {
	                    audioCacheService.cancelDownload(trackToPlay.uri);

                        return true;
                    }
                }

                return true;
            }
            // Resets a row's saved progress to 0. If the row is the current one on the service's
            // playlist, playback is stopped first. In both branches the cache service records the
            // reset and the list redraws.
            case 18: {
                boolean needChange = false;

                if (audioService != null && playlist != null) {
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.stopPlayback();

                        if (audioCacheService != null) {
                            audioCacheService.updateProgress(playlist.getUri(position), 0);
                        }

                        needChange = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.updateProgress(playlist.getUri(position), 0);
                        needChange = true;
                    }

                    if (needChange) {
	                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

	                    if (adapter != null) {
		                    adapter.notifyDataSetChanged();

		                    return true;
	                    }
                    }
                }

                return true;
            }
            // Pause acts only on the row currently playing from this playlist, by sending the
            // service's pause action.
            case 16: {
                if (audioService != null && playlist != null) {
                    boolean isCurrent = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position);

                    if (isCurrent) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);

                        return true;
                    }
                }

                return true;
            }
            // Same check as pause, but sends the stop action.
            case 17: {
                if (audioService != null && playlist != null) {
                    boolean isCurrent = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position);

                    if (isCurrent) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);

                        return true;
                    }

                    return true;
                }

                return true;
            }
            // Deletes the row's cached file through the bound service, or through a DELETE intent
            // when unbound.
            case 19: {
                if (playlist != null) {
                    AudioItem trackToPlay = playlist.getItem(position);

                    if (trackToPlay != null) {
	                    if (audioCacheService != null) {
		                    audioCacheService.deleteCachedFile(trackToPlay.uri);
	                    } else {
		                    Intent intent = new Intent("com.mivorio.dev130378.app172387.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
		                    intent.putExtra("com.mivorio.dev130378.app172387.extra.FROM_URI", trackToPlay.uri);
		                    startService(intent);
	                    }

	                    return true;
                    }
                }

                return true;
            }
            default: {
                return super.onContextItemSelected(menuItem);
            }
        }
    }

    /**
     * Inflates the control bar into its stub before the buttons are looked up, wires the buttons
     * and the list, restores track info and refresh state, and takes an autoplay row from the
     * intent. It then obtains the playlist in one of three ways: built at once from resources when
     * it cannot be expanded, requested from the manager when it can, or left to the manager's
     * running job, whose broadcast arrives through the receiver registered in onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        boolean restoreTrackInfo = false;

        setToolbarTitle(R.string.Radio8517_activity_title);

        ViewStub musicControlsStub = (ViewStub) findViewById(R.id.music_controls);

        if (musicControlsStub != null) {
	        musicControlsStub.setLayoutResource(R.layout.radio_controls);
	        // NO_ID keeps the inflated layout's own root id instead of assigning a new one.
	        musicControlsStub.setInflatedId(View.NO_ID);
	        View musicControls = musicControlsStub.inflate();

	        if (musicControls == null) {
		        musicControlsStub.setVisibility(View.GONE);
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

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // setHasFixedSize lets the RecyclerView skip remeasuring itself when adapter contents
        // change.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

	    if (themeColor == -1) {
		    themeColor = AppColors.getDefaultColor(this);
	    }

	    // These keys mirror those written in onSaveInstanceState; a restored gettingTrackInfo
	    // means a track info fetch was under way.
	    if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBad7Html = savedInstanceState.getString("LastBad7Html");
            gettingTrackInfo = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");

            if (gettingTrackInfo != null) {
	            restoreTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            scrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
	        statusText = savedInstanceState.getString("StatusText");

	        if (statusText != null) {
		        setTrackTitle(statusText);
	        }

	        startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
	        needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
	        playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();

        if (intent != null) {
	        // -1 when the intent has no AutoPlayTrack extra.
	        pendingTrack = intent.getIntExtra("AutoPlayTrack", -1);
        }

        autoPlayPending = false;

        boolean refreshingList = false;
		
		// When the manager is idle, an expandable playlist is loaded from its saved file, with a
		// max age of 0 instead of 86400000 ms if the track info dialog was showing or being
		// fetched. A playlist that cannot be expanded is built here from the four resource arrays.
		if (!Radio8517_PlaylistManager.isLoadingOrExpanding(this)) {
		    playlistExpandable = Playlist.isExpandable(this, R.array.Radio8517_track_types, R.array.Radio8517_track_files);

		    if (playlistExpandable) {
		        needRefresh = true;
		        long maxAge = showingTrackInfo || restoreTrackInfo ? 0 : 86400000L;
		        loadPlaylist(maxAge);
		    } else {
		        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
		        builder.path = "Radio8517/radio_playlist_172387_130378_8517";
			    builder = builder.fromResources(this, R.array.Radio8517_track_files, R.array.Radio8517_track_titles, R.array.Radio8517_track_descriptions, R.array.Radio8517_track_types);
			    builder.source = Playlist.PlaylistSource.AUTOMATIC;
			    builder.shuffleMode = getPlaylistMode();
			    builder.repeatMode = Playlist.RepeatMode.OFF;
			    builder.id = getClass().getName();
			    playlist = builder.build();
		  	    refreshingList = true;
		    }
	    } else {
	        // While the manager is busy no new job starts. Only a fresh launch recomputes
	        // expandability, and an expansion under way shows the spinner.
	        if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio8517_track_types, R.array.Radio8517_track_files);
                needRefresh = playlistExpandable;
            }

            if (Radio8517_PlaylistManager.isExpanding(this)) {
	            startRefreshAnimation();
            }
		}

	    // Only the resource-built path has a playlist yet; the manager paths fill the list from
	    // the receiver.
	    if (refreshingList) {
            refreshList();
        }

	    // Volume keys adjust the music stream while this activity is in front.
	    setVolumeControlStream(AudioManager.STREAM_MUSIC);

	    AdLoader.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	    Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

        if (display != null) {
	        rotation = display.getRotation();
        }

        // -1 makes the tint come from the toolbar theme until onToolbarSwatchReady supplies a
        // color.
        applyToolbarTheme(-1);
    }

    /**
     * Builds the managed dialogs. Id 2 is the track info dialog, whose view is kept in
     * trackInfoView. Id 3 is the spinner shown while the info is fetched. Cancelling the spinner
     * cancels the fetch and removes the dialog, so the next showDialog(3) builds a fresh one.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {

        case 2: {
            LayoutInflater inflater = LayoutInflater.from(this);
            trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
            
        	final AlertDialog.Builder dlgAlert = new AlertDialog.Builder(this);
            dlgAlert.setTitle(R.string.track_info_dialog_title);
            dlgAlert.setView(trackInfoView);
            dlgAlert.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					showingTrackInfo = false;
				}
			});
            
            dlgAlert.setOnCancelListener(new DialogInterface.OnCancelListener() {
				
				@Override
				public void onCancel(DialogInterface dialog) {
					showingTrackInfo = false;
				}			                   
			});
            
            return dlgAlert.create();
        }
        
        case 3: {
        	ProgressDialog dlg = new ProgressDialog(this);
            dlg.setMessage(getString(R.string.getting_track_info));
            dlg.setIndeterminate(true);

            dlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                	if (trackInfoTask != null) {
                		trackInfoTask.cancel(true);
                		trackInfoTask = null;
                        gettingTrackInfo = null;
                        removeDialog(3);
                	}
                }                   
            });
                
            return dlg;
        }

        default:
            return super.onCreateDialog(id);

        }
    }
    
    /**
     * The share item is pinned to the action bar with its icon when showShare is set, and removed
     * otherwise.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
    	// Inflate the menu items for use in the action bar
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.radio_list_options_menu, menu);

        if (showShare) {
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

	    // The refresh item is kept only when needRefresh is set; otherwise refreshItem is nulled,
	    // so the spinner helpers leave the menu alone.
	    if (needRefresh) {
		    refreshItem = menu.findItem(R.id.refresh);

            // This replays a startRefreshAnimation call that came before the menu was built; see
            // startProgressWhenReady.
            if (startProgressWhenReady) {
	            startRefreshAnimation();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

	    return super.onCreateOptionsMenu(menuInflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels a running track info fetch and drops the service reference; unbinding happens in
     * onStop.
     */
    @Override
    protected void onDestroy() {
        if (trackInfoTask != null) {
    		trackInfoTask.cancel(true);
    		trackInfoTask = null;
        }

        gettingTrackInfo = null;
        audioService = null;

	    super.onDestroy();
    }

    /**
     * Items whose branch leaves handled false, such as the shuffle entries, are also passed to
     * super.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	int itemId = item.getItemId();
        
        boolean handled = false;

        switch (itemId) {
        // No lookup is done; the item shows a toast each time.
        case R.id.goto_current_track: {
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();

            handled = true;
        	break;
        }
        // Saves the scroll position first, so refreshList restores it when the expanded list
        // arrives.
        case R.id.refresh: {
        	savePlaylistState();
        	expandPlaylist();
        	getActivityTitleForAnalytics();

            handled = true;
        	break;
        }
        case R.id.shuffle_mode_on: {
            setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
        	break;
        }
        case R.id.shuffle_mode_off: {
            setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        	break;
        }
        // The repeat entries do nothing and are passed on to super when there is no playlist.
        case R.id.repeat_mode_off: {
        	if (playlist != null) {
	            setRepeatMode(Playlist.RepeatMode.OFF, null);

	            handled = true;
            }

        	break;
        }
        case R.id.repeat_mode_single: {
        	if (playlist != null) {
	            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);

	            handled = true;
        	}

        	break;
        }
        case R.id.repeat_mode_all: {
        	if (playlist != null) {
	            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);

	            handled = true;
        	}

        	break;
        }
        case R.id.stop: {
        	if (audioService != null) {
            	Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
            	startService(intent);
        	}
        	
            handled = true;
        	break;
        }
        // Prefers the service's now-playing text, skipping it when it is empty or equals the
        // no_track string, and appends the uri of a remote current item. With the service
        // inactive, the playlist's current item is described instead, and an empty result falls
        // back to the app name.
        case R.id.share: {
            String listeningTo = "";

            if (audioService != null && audioService.isActive()) {
                String title = audioService.getNowPlayingText();

                if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                    listeningTo = getString(R.string.listening_to, title);
                }

                AudioItem itemNowPlaying = audioService.getCurrentItem();

                if (itemNowPlaying != null && itemNowPlaying.isRemote()) {
                    if (listeningTo.length() > 0) {
                        listeningTo += " ";
                    }
                    listeningTo += itemNowPlaying.uri;
                }
            } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                listeningTo = buildNowPlayingText(playlist.getCurrentItem());
            }

            if (listeningTo.length() == 0) {
                listeningTo = getString(R.string.listening_to, AppColors.getAppName(this, themeColor));
            }

            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, listeningTo);
            startActivity(intent);

            handled = true;

            break;
        }
        } 
        
        if (!handled) {
            if (super.onOptionsItemSelected(item))
            {
                return true;
            }
            
            return false;
        }
        
        return true;
    }

    /**
     * Saves the list position and the playback snapshot each time the activity leaves the
     * foreground.
     */
    @Override
    protected void onPause() {
		super.onPause();
    	
    	savePlaylistState();

		retainedInstance = false;
    }

    /**
     * For id 2, each of the five sections shows its heading, divider and text only when its field
     * is non-empty. The description section also restores scrollY, posting scrollTo so it runs
     * after layout. For id 3, which Android prepares each time the dialog is shown, the fetch for
     * gettingTrackInfo starts here.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == 2) {
        	if (showingTrackInfo && trackInfoView != null) { 
	            TextView title = (TextView) trackInfoView.findViewById(R.id.title_text);

	            if (title != null ) {
	                title.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
	            }
	            
	            View heading = trackInfoView.findViewById(R.id.artist_heading);
	            View line = trackInfoView.findViewById(R.id.artist_line);
	            TextView text = (TextView) trackInfoView.findViewById(R.id.artist_text);
	            
	            if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
	            	if (heading != null) {
	            		heading.setVisibility(View.VISIBLE);
	            	}
	            	
	            	if (line != null) {
	            		line.setVisibility(View.VISIBLE);
	            	}
	            	
	            	if (text != null) {
	            		text.setText(trackInfoArtist);
	            		text.setVisibility(View.VISIBLE);
	            	}
	            } else {
	            	if (heading != null) {
	            		heading.setVisibility(View.GONE);
	            	}
	            	
	            	if (line != null) {
	            		line.setVisibility(View.GONE);
	            	}
	            	
	            	if (text != null) {
	            		text.setVisibility(View.GONE);
	            	}
	            }

	            heading = trackInfoView.findViewById(R.id.album_heading);
	            line = trackInfoView.findViewById(R.id.album_line);
	            text = (TextView) trackInfoView.findViewById(R.id.album_text);
	            
	            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
	            	if (heading != null) {
	            		heading.setVisibility(View.VISIBLE);
	            	}
	            	
	            	if (line != null) {
	            		line.setVisibility(View.VISIBLE);
	            	}
	            	
	            	if (text != null) {
	            		text.setText(trackInfoAlbum);
	            		text.setVisibility(View.VISIBLE);
	            	}
	            } else {
	            	if (heading != null) {
	            		heading.setVisibility(View.GONE);
	            	}
	            	
	            	if (line != null) {
	            		line.setVisibility(View.GONE);
	            	}
	            	
	            	if (text != null) {
	            		text.setVisibility(View.GONE);
	            	}
	            }
	            
	            heading = trackInfoView.findViewById(R.id.year_heading);
	            line = trackInfoView.findViewById(R.id.year_line);
	            text = (TextView) trackInfoView.findViewById(R.id.year_text);
	            
	            if (trackInfoYear != null && trackInfoYear.length() > 0) {
	            	if (heading != null) {
	            		heading.setVisibility(View.VISIBLE);
	            	}
	            	
	            	if (line != null) {
	            		line.setVisibility(View.VISIBLE);
	            	}
	            	
	            	if (text != null) {
	            		text.setText(trackInfoYear);
	            		text.setVisibility(View.VISIBLE);
	            	}
	            } else {
	            	if (heading != null) {
	            		heading.setVisibility(View.GONE);
	            	}
	            	
	            	if (line != null) {
	            		line.setVisibility(View.GONE);
	            	}
	            	
	            	if (text != null) {
	            		text.setVisibility(View.GONE);
	            	}
	            }

	            heading = trackInfoView.findViewById(R.id.shoutcast_heading);
		        line = trackInfoView.findViewById(R.id.shoutcast_line);
		        text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
	            
	            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
	            	if (heading != null) {
	            		heading.setVisibility(View.VISIBLE);
	            	}
	            	
	            	if (line != null) {
	            		line.setVisibility(View.VISIBLE);
	            	}
	            	
	            	if (text != null) {
	            		text.setText(trackInfoShoutcast);
	            		text.setVisibility(View.VISIBLE);
	            	}
	            } else {
	            	if (heading != null) {
	            		heading.setVisibility(View.GONE);
	            	}
	            	
	            	if (line != null) {
	            		line.setVisibility(View.GONE);
	            	}
	            	
	            	if (text != null) {
	            		text.setVisibility(View.GONE);
	            	}
	            }

	            heading = trackInfoView.findViewById(R.id.description_heading);
	            line = trackInfoView.findViewById(R.id.description_line);
	            text = (TextView) trackInfoView.findViewById(R.id.description_text);
	            
	            if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
	            	if (heading != null) {
	            		heading.setVisibility(View.VISIBLE);
	            	}
	            	
	            	if (line != null) {
	            		line.setVisibility(View.VISIBLE);
	            	}
	            	
	            	if (text != null) {
	            		text.setText(trackInfoDescription);
	            		text.setVisibility(View.VISIBLE);
	
	    	            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
	    	            if (scrollView != null) {
	    	            	scrollView.post(new Runnable() { 
	    	            		public void run() { 
	    	            			scrollView.scrollTo(0, scrollY); 
	    	    	            } 
	    	    	        });
	    	            }
	            	}
	            } else {
	            	if (heading != null) {
	            		heading.setVisibility(View.GONE);
	            	}
	            	
	            	if (line != null) {
	            		line.setVisibility(View.GONE);
	            	}
	            	
	            	if (text != null) {
	            		text.setVisibility(View.GONE);
	            	}
	            }
        	}
        } else if (id == 3) {
	        // Live streams use StreamInfoTask unless isNewHtml rules the uri out, in which case
	        // empty info is shown at once; other items use AudioMetadataTask on an asset file or
	        // RemoteTrackInfoTask on the uri.
	        final AudioItem sinfoItem = gettingTrackInfo;

	        if (sinfoItem != null) {
		        if (sinfoItem.type.isLiveStream()) {
			        if (!isNewHtml(sinfoItem.uri)) {
				        showTrackInfo(sinfoItem, ShoutcastInfo.empty());
				        return;
			        }

			        gettingTrackInfo = sinfoItem;
				    StreamInfoTask streamTask = new StreamInfoTask(new Radio8517_ShoutcastListener(this, sinfoItem));
				    trackInfoTask = streamTask;
				    streamTask.execute(sinfoItem.uri);
		        } else {
			        gettingTrackInfo = sinfoItem;
			        String filePath = sinfoItem.uri;
			        TrackInfoCallback completed = new Radio8517_TrackInfoCallback(this, sinfoItem);

			        if (sinfoItem.isAsset()) {
				        AudioMetadataTask task = new AudioMetadataTask(completed);
				        trackInfoTask = task;

				        try {
					        // Asset paths are prefixed with a non-empty playlist folder: folder
					        // "music" and uri "a.mp3" open "music/a.mp3".
					        if (playlist != null && playlist.folder != null && !"".equals(playlist.folder)) {
						        filePath = playlist.folder + "/" + filePath;
					        }

					        task.execute(getAssets().openFd(filePath));
				        } catch (IOException e) {
					        e.printStackTrace();
					        trackInfoTask = null;
					        gettingTrackInfo = null;

					        if (handler != null) {
						        handler.post(new Radio8517_TrackInfoRunnable(this, sinfoItem));
					        }
				        }
			        } else {
				        RemoteTrackInfoTask remoteTask = new RemoteTrackInfoTask(completed);
				        trackInfoTask = remoteTask;
				        remoteTask.execute(filePath);
			        }
		        }
	        } else  if (handler != null) {
		        // With no item to fetch, the error runnable is posted instead.
		        handler.post(new Radio8517_TrackInfoErrorRunnable(this));
	        }
		}
    }
    
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
    	return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1 to 3 are the pending request types passed to requestPermissions, so each
     * grant sets the matching sound for pendingItemIndex. The pending fields are cleared
     * afterwards in every case, including codes handed to super.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
	                setRingtone(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
	            }

                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
	                setRingtone(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
	            }

                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }

                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingRequestType = -1;
        pendingItemIndex = -1;
    }

    /**
     * For an expandable playlist, the manager's last status decides what to redo on return:
     * EXPANDED starts a new expansion, SAVED reloads the file with a 24-hour max age, and other
     * statuses do nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
        	AdLoader.reset();
            PlaylistStatus status = Radio8517_PlaylistManager.readStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
              	expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
	            long maxAge = 86400000L;
	            loadPlaylist(maxAge);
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
     * Marks that the activity is being kept across a configuration change; onPause clears the
     * mark.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainedInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves what onCreate restores. The scroll offset is read from the live description view only
     * while the track info dialog is showing, and the scrollY field is updated along with it.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (gettingTrackInfo != null) {
            outState.putParcelable("GettingTrackInfo", gettingTrackInfo);
        }
        
        outState.putString("LastBad7Html", lastBad7Html);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);

	        if (scrollView != null) {
		        int scrollY = scrollView.getScrollY();
		        this.scrollY = scrollY;
		        outState.putInt("TrackInfoScrollY", scrollY);
	        }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

	    outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
	    outState.putBoolean("NeedRefreshAction", needRefresh);
	    outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
	    outState.putString("StatusText", statusText);
    }

    /**
     * Binds the player service with a START action and player type 3, and binds the cache service,
     * each at most once thanks to the requested flags. Registers the three local receivers, which
     * onStop removes and nulls. The final refreshPlaybackUi returns early until the service
     * connects, after which onServiceConnected redraws.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

	    if (!serviceBound && !bindRequested) {
                bindRequested = true;
                Intent startIntent = new Intent("com.mivorio.dev130378.app172387.audio.action.START", null, this, AudioService.class);
                startIntent.putExtra("com.mivorio.dev130378.app172387.extra.PLAYER_TYPE", 3);
                bindService(startIntent, playerConnection, Context.BIND_AUTO_CREATE);
            }

	    if (!cacheBound && !cacheBindRequested) {
	        cacheBindRequested = true;
	        bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
	    }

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
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev130378.app172387.Radio8517.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev130378.app172387.Radio8517.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev130378.app172387.Radio8517.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev130378.app172387.Radio8517.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev130378.app172387.Radio8517.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();

            if (playlistReceiver != null) {
	            broadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }

	    refreshPlaybackUi();
    }
    
    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
     * cache task, unbinds both services and unregisters all receivers. Progress updates and the
     * blinker are stopped with the time label left visible. The cached title and seek bar views
     * are dropped, so the next refresh looks them up and rereads the title.
     */
    @Override
    protected void onStop() {
    	super.onStop();

        if (playlistExpandable) {
            if (!Radio8517_PlaylistManager.isSavingOrExpanding(this)) {
	            savePlaylist();
            }
        }

        if (cacheTask != null) {
        	cacheTask.cancel(true);
        	cacheTask = null;
        }

        // Unbinding when only a bind was requested matches the earlier bindService call; both
        // flags reset so onStart binds again.
        if (serviceBound || bindRequested) {
    		unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
        }

        if (cacheBound || cacheBindRequested) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheBindRequested = false;
            audioCacheService = null;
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

        if (timeCurrentView != null) {
            timeCurrentView.removeCallbacks(progressRunnable);
        }
        if (progressBlinker != null) {
            progressBlinker.stop();
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(View.VISIBLE);
            }
        }

	    trackTitleView = null;
	    seekBar = null;

	    stopRefreshAnimation();
    }

    /**
     * A color of -1 means no swatch and leaves the control bar background alone. bodyTextColor
     * goes to applyToolbarTheme, where -1 again means deriving the color from the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int color, int bodyTextColor) {
        if (color != -1) {
            this.toolbarColor = color;
	        LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);

	        if (musicControls != null) {
		        musicControls.setBackgroundColor(this.toolbarColor);
	        }
        }

	    applyToolbarTheme(bodyTextColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

        }
    }

    /**
     * Ignores every player broadcast while the service plays some other list. STATE_CHANGED parses
     * the state name with valueOf, which throws on an unknown name; each state updates the
     * controls, then the list redraws. POSITION_CHANGED shows the given position, 0 when absent.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingCurrentPlaylist()) {
                return;
            }

            if ("com.mivorio.dev130378.app172387.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.mivorio.dev130378.app172387.extra.STATE");
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);

                switch (state) {
                    case Preparing: {
                        if (audioService != null) {
	                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);

                        if (progressBlinker != null && timeCurrentView != null) {
	                            progressBlinker.stop();
	                            timeCurrentView.setVisibility(View.VISIBLE);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTime("0:00");
                        break;
                    }
                    // The seek bar is looked up lazily here because onStop nulls it. The title is
                    // blanked unless it already reads no_track.
                    case Stopped: {
                        if (seekBar == null) {
	                        seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }

                        if (seekBar != null) {
	                        seekBar.setProgress(0);
                        }

                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);

	                    if (progressBlinker != null && timeCurrentView != null) {
		                    progressBlinker.stop();
		                    timeCurrentView.setVisibility(View.VISIBLE);
	                    }

	                    if (statusText != null) {
		                    if (!statusText.equals(getString(R.string.no_track))) {
			                    setTrackTitle("");
		                    }
	                    }

                        break;
                    }
                    // refreshPlaybackUi restarts the one-second progress chain and the title.
                    case Playing: {
	                    refreshPlaybackUi();

                        updatePlayPauseButtons(true);

                        if (progressBlinker != null && timeCurrentView != null) {
	                            progressBlinker.stop();
	                            timeCurrentView.setVisibility(View.VISIBLE);
                        }

                        break;
                    }
                    // The blinker makes the frozen time label flash while paused.
                    case Paused: {
                        updatePlayPauseButtons(false);

	                    if (progressBlinker != null) {
		                    progressBlinker.start();
	                    }

                        break;
                    }
                }

	            RecyclerView.Adapter adapter = recyclerView.getAdapter();

	            if (adapter != null) {
		            adapter.notifyDataSetChanged();
	            }
            } else if ("com.mivorio.dev130378.app172387.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev130378.app172387.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                } else {
                    int position = intent.getIntExtra("com.mivorio.dev130378.app172387.extra.SEEK_POSITION", 0);
                    setCurrentTime(TimeFormatter.format(position));
                }
            } else if ("com.mivorio.dev130378.app172387.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // An empty text becomes no_track. With the service stopped, a non-empty text is
                // blanked unless the title already reads no_track.
                String text = intent.getStringExtra("com.mivorio.dev130378.app172387.extra.NOW_PLAYING_TEXT");

                if (text == null || text.length() == 0) {
	                text = getString(R.string.no_track);
                } else {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null) {
	                    if (!statusText.equals(getString(R.string.no_track))) {
		                    text = "";
	                    }
                    }
                }

	            setTrackTitle(text);
            } else if ("com.mivorio.dev130378.app172387.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev130378.app172387.broadcast.ERROR".equals(action)) {
                // An error message replaces the title; when the message is absent the title is
                // left alone.
                String error = intent.getStringExtra("com.mivorio.dev130378.app172387.extra.ERROR_MESSAGE");

                if (error != null) {
	                setTrackTitle(error);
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

    /**
     * Applies the manager's results. For a loaded or expanded list, whether the service holds the
     * old list or none is worked out before the field is replaced, and the stored repeat and
     * shuffle modes are applied to the new list. After syncServicePlaylist and refreshList, the
     * service gets the new list only if that earlier check passed.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev130378.app172387.Radio8517.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // False when no service is connected; true when the service has no playlist or
                // holds one that isSameAs the activity's previous list.
                boolean sameAsServicePlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(getPrefs().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist manager_playlist = Radio8517_PlaylistManager.getLoadedPlaylist();

                if (manager_playlist != null) {
                    playlist = manager_playlist;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

	                refreshList();

                    // Only a loaded list is saved back here; the expand request already carried
                    // SAVE_AFTER_EXPANDING.
                    savePlaylist();

                    if (sameAsServicePlaylist) {
	                    audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

	                refreshPlaybackUi();

	                if (audioService != null && isPlayingCurrentPlaylist()) {
		                AudioService.PlaybackState state = audioService.getState();

		                if (state == AudioService.PlaybackState.Paused) {
			                if (progressBlinker != null) {
				                progressBlinker.start();
			                }
		                }
	                }
                }
            } else if ("com.mivorio.dev130378.app172387.Radio8517.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A list that could not be loaded is built by expansion instead.
                expandPlaylist();
            } else if ("com.mivorio.dev130378.app172387.Radio8517.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean sameAsServicePlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(getPrefs().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist manager_playlist = Radio8517_PlaylistManager.getLoadedPlaylist();

                if (manager_playlist != null) {
                    playlist = manager_playlist;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

	                refreshList();

                    if (sameAsServicePlaylist) {
	                    audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

	            // stopRefreshAnimation runs after every EXPANDED broadcast, even when no playlist
	            // was handed over.
	            stopRefreshAnimation();
            } else if ("com.mivorio.dev130378.app172387.Radio8517.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev130378.app172387.Radio8517.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.mivorio.dev130378.app172387.PlaylistManager.extra.STATUS");

                if (status != null) {
                    // valueOf throws for a status name with no matching constant. Only
                    // ERROR_EXPANDING acts, because it has a spinner to stop.
                    PlaylistStatus plStatus = PlaylistStatus.valueOf(status);

                    switch (plStatus) {
                    case ERROR_LOADING:
	                case ERROR_SAVING:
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
}
