/*
 * Shows a radio playlist in a RecyclerView with play, pause and stop controls, and drives playback
 * through a bound AudioService while a bound AudioCacheService tracks downloaded and pinned files.
 * onStart binds both services and registers three local broadcast receivers, and onStop saves,
 * unbinds and unregisters them, so service fields are only usable between those two calls. The
 * playlist is either built at once from resource arrays or, when expandable, loaded or expanded by
 * Radio6121_PlaylistManager, whose broadcasts replace the playlist and merge it with the one the
 * service is playing. Row context-menu actions show track info (a progress dialog, then an info
 * dialog), share text, or set a track as ringtone, notification or alarm sound after a chain of
 * permission steps. The playlist, audioService and the pending permission fields are the state
 * that these paths share.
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

import com.mivorio.dev130378.app172387.CacheItem.CacheState;
import com.mivorio.dev130378.app172387.Playlist.AdvanceReason;
import com.mivorio.dev130378.app172387.Playlist.PlaylistExpander;
import com.mivorio.dev130378.app172387.Playlist.PlaylistSource;
import com.mivorio.dev130378.app172387.Playlist.RepeatMode;
import com.mivorio.dev130378.app172387.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

public class Radio6121 extends MivorioActivity implements
    View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {
	/**
	 * Static, so one checker serves every instance; isParentReachable asks it about the "material"
	 * parent.
	 */
	private static ParentChecker parentChecker = new ParentChecker();
	/**
	 * Lowercases the fixed activity name and adds a suffix, so the result is always "radio_event".
	 */
	private static String getAnalyticsEventName() {
		final String activityName = "Radio";
		return activityName.toLowerCase() + "_event"; 
	}
	private static boolean initialized = true;
	/**
	 * -1 means no accent chosen yet; onCreate replaces it with the app default, and the share
	 * fallback text passes it to AppColors.getAppName.
	 */
	int accentColor = -1;
	/**
	 * Sound type (1 ringtone, 2 notification, 3 alarm) and playlist position kept while a
	 * permission flow is open across dialogs, the settings screen and the permission callback; -1
	 * in either means nothing is pending, and every end of the flow resets both.
	 */
	private int pendingPermissionType = -1;
	private int pendingPermissionIndex = -1;
	
	private Playlist playlist;
	private AudioService audioService;
	/**
	 * Refreshed from PodcastPreferences on each onStart.
	 */
	private PlayerType playbackMode = PlayerType.STREAM;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
	private TextView trackTitleView;
	private TextView timeCurrentView;
	private SeekBar seekBar;
    /**
     * cacheBinding is set before bindService and cacheBound on connect, so onStart does not bind
     * twice while a connection is still pending; onStop clears both.
     */
    private boolean cacheBound;
    private boolean cacheBinding;
    private AudioCacheService audioCacheService;
    private String statusText;
	private Toast toast = null;
	private int toolbarColor;
	/**
	 * Defaults until applyToolbarColor resolves the colors from the theme or from the toolbar
	 * swatch.
	 */
	private int toolbarTextColor = 0xDFFFFFFF;
	private int toolbarTintColor = 0xDFFFFFFF;
	
	/**
	 * audioServiceStarting is set when a bind is requested and audioServiceBound when it connects;
	 * onStop unbinds when either is true, so a bind that never connected is released as well.
	 */
	private boolean audioServiceBound = false;
	private boolean audioServiceStarting = false;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	/**
	 * These flags decide which context-menu entries are added and whether the matching actions
	 * run; no code in this class assigns them after initialisation.
	 */
	private boolean ringtoneAllowed = true;
	private boolean notificationAllowed = true;
	private boolean alarmAllowed = true;
	private boolean shareAllowed = true;
	private boolean shareMenuVisible = true;
	/**
	 * Toggled by the blinker on each tick so the time view alternates between visible and
	 * invisible.
	 */
	private boolean blinkVisible = false;
	/**
	 * Created on the thread that builds the activity, so runnables posted from loader callbacks
	 * run on the UI thread.
	 */
	private final Handler handler = new Handler();
	/**
	 * Only non-null while the options menu keeps the refresh item; when it is null,
	 * startRefreshAnimation records the request in startProgressWhenReady instead.
	 */
	private MenuItem refreshMenuItem;

	/**
	 * Track index from the "AutoPlayTrack" intent extra, -1 for none; it is consumed once, either
	 * when the audio service connects or in refreshPlaylistView, whichever first finds both
	 * playlist and service.
	 */
	private int autoPlayTrack = -1;
	/**
	 * When true and no autoPlayTrack is set, the first track plays once playlist and service are
	 * both available; each consumer clears it.
	 */
	private boolean startPlaybackPending;
	
	/**
	 * Display rotation captured at creation.
	 */
	private int lastRotationValue = -1;
	/**
	 * True between onRetainCustomNonConfigurationInstance and the next onPause.
	 */
	private boolean retainingInstance;
    /**
     * Remembers a refresh-spinner request made before the options menu exists; onCreateOptionsMenu
     * honours it and it is kept in the saved state.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps the refresh item; true whenever the playlist goes through the
     * playlist manager.
     */
    private boolean needRefreshAction;
	/**
	 * Chooses between building the playlist from resources and loading it through the playlist
	 * manager; it also makes onStop save the playlist and onRestart reload it.
	 */
	private boolean playlistIsExpandable;
    
    /**
     * True while the info dialog (id 2) should be shown; its OK and cancel handlers clear it, and
     * it survives recreation through the saved state.
     */
    boolean showingTrackInfo;
    /**
     * A stream uri that isNewHtml treats as already failed: when a live stream's uri equals it,
     * stream info loading is skipped and empty info is shown. Volatile because loader code may
     * touch it off the UI thread.
     */
    volatile String lastBadHtml;
    /**
     * Item whose info is being fetched; non-null means a fetch is in progress, and it is parcelled
     * into the saved state so a recreated activity knows a fetch was underway.
     */
    AudioItem trackInfoItem;
    /**
     * Vertical scroll of the info dialog, captured in onSaveInstanceState and reapplied when
     * dialog 2 is prepared.
     */
    int trackInfoScrollY;
    /**
     * The running info loader; cancelling the progress dialog and onDestroy both cancel it.
     */
    TrackInfoTask infoLoadTask;
    private LocalBroadcastManager broadcastManager;
    private PendingLoader pendingLoader;
    private View trackInfoView;
    /**
     * Values dialog 2 displays; showTrackInfo fills them, and a null or empty value hides that
     * section of the dialog.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    
	/**
	 * Each tick flips the time view's visibility to signal paused playback; onStop and the
	 * non-paused states stop it and force the view visible again.
	 */
	private Blinker blinker = new Blinker(new Runnable() {
		@Override
        public final void run() {
			if (timeCurrentView != null) {
				timeCurrentView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});
    
    /**
     * On connect, the activity and the service settle on one playlist object: the service's if it
     * is the same list, otherwise the activity's is handed over.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // Everything below checks audioService before use, so a null from serviceReference only
            // leaves the UI unchanged.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
			// Set only after audioService is assigned, because updatePlaybackUi reads the service.
			audioServiceBound = true;
			updatePlaybackUi();

			// A service already paused on this playlist restarts the blink the activity would have
			// started from the Paused broadcast it missed.
			if (audioService != null && isPlayingCurrentPlaylist()) {
				if (audioService.getState() == AudioService.PlaybackState.Paused) {
					if (blinker != null) blinker.start();
				}
			}
			
			// A non-empty service playlist that isSameAs ours replaces our object so the list and
			// the service share one current index and state; a null or empty service playlist
			// receives ours instead; a different non-empty one is left untouched.
			if (playlist != null) {
				if (audioService != null) {
					Playlist servicePlaylist = audioService.getPlaylist();
					if (servicePlaylist != null && servicePlaylist.size() != 0) {
						if (playlist.isSameAs(servicePlaylist)) {
							playlist = servicePlaylist;
							audioService.playerType = 3;
							audioService.setAutoPlay(false);
							AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
							if (adapter != null) adapter.setPlaylist(servicePlaylist);
						}
					} else {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
					}
					
					// autoPlayTrack wins over startPlaybackPending; both are cleared here so
					// refreshPlaylistView does not start playback a second time.
					if (autoPlayTrack >= 0) {
						playTrack(autoPlayTrack);
						autoPlayTrack = -1;
						startPlaybackPending = false;
					} else if (startPlaybackPending) {
						playTrack(0);
						startPlaybackPending = false;
					}
				}
			}
        }
    
        @Override
        public final void onServiceDisconnected(ComponentName name) {
			audioServiceBound = false;
        }
    };

    /**
     * On connect, points the cache service at its data file, requests a load, and starts a
     * CacheSyncTask that reconciles cache records with files on disk and the player's state.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
	        audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
	        cacheBound = true;
	        audioCacheService.switchToFile("audio_cache.dat");
	        audioCacheService.requestLoad("Radio6121_cache.dat");
	        // Kept in a field so onStop can cancel it; the task reads the playlist and services
	        // through the activity reference set next.
	        cacheTask = new CacheSyncTask();
	        cacheTask.activity = Radio6121.this;
	        cacheTask.execute();
        }
    
        @Override
        public final void onServiceDisconnected(ComponentName name) {
	        cacheBound = false;
	        pendingLoader = null;
        }
    };
    
	/**
	 * Builds the share and status sentence for one item through the listening_to string. With no
	 * title the uri is used; with a title, any of artist, album and year follow in parentheses.
	 * Example: title "Song", artist "A", year "1999" gives "Song (A, 1999)"; a remote item then
	 * gets " " plus its uri appended. A null item formats an empty string.
	 */
	private String buildTrackText(AudioItem item) {
		String trackText = "";
		if (item != null) {
			String title = item.title;
			if (title == null || title.length() <= 0) {
				final String uri = item.uri;
				if (uri != null && uri.length() > 0) trackText = item.uri;
			} else {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean haveArtist = artist != null && artist.length() > 0;
				boolean haveAlbum = album != null && album.length() > 0;
				boolean haveYear = year != null && year.length() > 0;
				// Artist leads when present and album and year follow it comma-separated; without
				// an artist the album leads, and without both only the year is shown.
				if (haveArtist || haveAlbum || haveYear) {
					trackText = title + " (";
					if (haveArtist) {
						trackText += artist;
						if (haveAlbum) trackText += ", " + album;
						if (haveYear) trackText += ", " + year;
					} else if (haveAlbum) {
						trackText += album;
						if (haveYear) trackText += ", " + year;
					} else if (haveYear) trackText += year;
					trackText += ")";
				} else trackText = title;
				// Only in the titled branch, so a remote item without a title shows its uri once,
				// not twice.
				if (item.isRemote()) {
					if (trackText.length() > 0) trackText += " ";
					trackText += item.uri;
				}
			}
		}
		
		return getString(R.string.listening_to, trackText);
	}
	
	@Override
	public final void onItemClick(int position) {
		// Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
		if (position < 0) return;
		playTrack(position);
		getAnalyticsEventName();
		getActivityTitleForAnalytics();
	}

	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position) {
		// Each entry's item id is the row position and its group id the action, which is how
		// onContextItemSelected recovers both.
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				// group 6: track info
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			} else menu.setHeaderTitle(R.string.audio_context_menu_title);
			
			// A ringtone is only offered on devices with a telephony radio.
			if (ringtoneAllowed && hasPhoneService()) {
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationAllowed) {
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmAllowed) {
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareAllowed) menu.add(4, position, 0, R.string.audio_context_menu_share);
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio6121_activity_title);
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
		// Delegates to the shared static checker.
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// 50 is the request code handleWriteSettingsPermission uses for the system write-settings
		// screen. The result code is not read; whether the grant happened is checked through
		// canWriteSettings, and on success the flow continues with the storage permission step for
		// the remembered type and position.
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (pendingPermissionType != -1 && pendingPermissionIndex != -1) {
					handleSoundPermission(pendingPermissionType, pendingPermissionIndex);
				}
			} else {
				pendingPermissionType = -1;
				pendingPermissionIndex = -1;
			}
		} 
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onClick(View view) {
		if (view != null) {
			int id = view.getId();
			// Play hands our playlist to the service and starts at the playlist's current index,
			// or 0 without a playlist; nothing happens until the service is bound.
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					Intent audioIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					int currentIndex = playlist != null ? playlist.getCurrentIndex() : 0;
					audioIntent.putExtra("com.mivorio.dev130378.app172387.extra.TRACK_INDEX", currentIndex);
					audioIntent.putExtra("com.mivorio.dev130378.app172387.extra.PLAYER_TYPE", 3);
					startService(audioIntent);
					getAnalyticsEventName();
					getActivityTitleForAnalytics();
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
			} else if (id == R.id.prev) {
				// When the service plays this playlist, previous and next go to the service;
				// otherwise only the local current index moves and the list redraws its highlight
				// without starting playback.
				if (isPlayingCurrentPlaylist()) {
					startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
				} else {
					if (playlist != null) {
						playlist.previous();
			        	RecyclerView.Adapter adapter = recyclerView.getAdapter();
			        	if (adapter != null) adapter.notifyDataSetChanged();
					} else Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.next) {
				if (isPlayingCurrentPlaylist()) {
					startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
				} else { 
					if (playlist != null) {
						playlist.advance(AdvanceReason.MANUAL);
			        	RecyclerView.Adapter adapter = recyclerView.getAdapter();
			        	if (adapter != null) adapter.notifyDataSetChanged();
					} else Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.indicator_shuffle) {
				// The shuffle indicator flips between the two modes and toasts the new state.
				if (getShuffleMode() == ShuffleMode.SEQUENTIAL) {
					setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			} else if (id == R.id.indicator_repeat) {
				// The repeat indicator cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF,
				// starting from the mode stored under "REPEAT_MODE"; valueOf throws if the stored
				// text is not a constant name.
				final RepeatMode repeatMode = RepeatMode.valueOf(getAudioPreferences().getString("REPEAT_MODE", RepeatMode.OFF.name()));
				switch (repeatMode) {
				case OFF:
					setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
				
				case ONE_TRACK:
					setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;
					
				case ALL_TRACKS:
					setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
					
				}
			}
		}
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int position = item.getItemId();
		// -1 item ids do not come from the row menu built in onCreateItemContextMenu, so they go
		// to the superclass.
		if (position == -1) return super.onContextItemSelected(item);
		final int group = item.getGroupId();
		boolean playRequested = false;
		switch (group) {
		case 6: // track info
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(position);
				if (audioItem != null) {
					final boolean isLiveStream = audioItem.type.isLiveStream();
                    // trackInfoItem must be set before showDialog(3), because onPrepareDialog for
                    // the progress dialog reads it to start the loader.
                    trackInfoItem = audioItem;
                	showDialog(3);
				}
			}
			break;

		// Each sound type first needs the write-settings grant and then the storage permission.
		// Context types 1, 2, 3 are passed on as the matching RingtoneManager types.
		case 1: // ringtone
			// A missing write-settings grant opens that flow first; its result re-enters through
			// onActivityResult.
			if (ringtoneAllowed) {
				if (canWriteSettings()) {
					handleSoundPermission(1, position);
				} else {
					handleWriteSettingsPermission(1, position);
				}
			}
			break;
			
		case 2: // notification sound
			if (notificationAllowed) {
				if (canWriteSettings()) {
					handleSoundPermission(2, position);
				} else {
					handleWriteSettingsPermission(2, position);
				}
			}
			break;
			
		case 3: // alarm sound
			if (alarmAllowed) {
				if (canWriteSettings()) {
					handleSoundPermission(3, position);
				} else {
					handleWriteSettingsPermission(3, position);
				}
			}
			break;
			
		case 4: // share
			if (shareAllowed) {
				Intent intent = null;
				if (playlist != null) {
					AudioItem shareItem = playlist.getItem(position);
					if (shareItem != null) {
						String shareText = buildTrackText(shareItem);
						// Falls back to naming the app when the track text is empty.
						if (shareText.length() == 0) shareText = getString(R.string.listening_to, AppColors.getAppName(this, accentColor));
						intent = new Intent(Intent.ACTION_SEND);
						intent.setType("text/plain");
						intent.putExtra(Intent.EXTRA_TEXT, shareText);
					} else Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				} else Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				if (intent != null) startActivity(intent);
			}
			break;
			
		case 11: // download, then play when the download is done
			if (playlist != null) {
				AudioItem pinAudioItem = playlist.getItem(position);
				if (pinAudioItem != null) {
					if (pinAudioItem.isDownloadable() && !pinAudioItem.type.isLiveStream()) {
						PendingIntent playIntent = null;
						// Builds an AudioService play request for this row, carrying the playlist
						// id, the manager prefix and a nested PendingIntent that reloads the saved
						// playlist file; the whole request is wrapped in a PendingIntent the cache
						// service fires when the download completes. Each PendingIntent gets a
						// fresh request code so the two do not resolve to the same pending intent.
						int requestId = RequestCodes.next();
                        Playlist loadedPlaylist = playlist;
                        String trackTitle = pinAudioItem.title;
                        Intent audioRequest = new Intent("com.mivorio.dev130378.app172387.audio.action.PLAY", null, this, AudioService.class);
                        audioRequest.putExtra("com.mivorio.dev130378.app172387.extra.TRACK_INDEX", position);
                        audioRequest.putExtra("com.mivorio.dev130378.app172387.extra.PLAYER_TYPE", 3);
                        
                        if (loadedPlaylist != null) audioRequest.putExtra("com.mivorio.dev130378.app172387.extra.PLAYLIST_ID", loadedPlaylist.id);
                        audioRequest.putExtra("com.mivorio.dev130378.app172387.extra.PLAYLIST_MANAGER_PREFIX", Radio6121_PlaylistManager.getActionPrefix());
                        if (trackTitle != null && !trackTitle.isEmpty()) audioRequest.putExtra("com.mivorio.dev130378.app172387.extra.TITLE", trackTitle);                                        
                        Intent playlistRequest = Radio6121_PlaylistManager.createLoadIntent(this, "Radio6121_playlist.json");
                        PendingIntent pendingPlaylistRequest = PendingIntent.getService(this, RequestCodes.next(), playlistRequest, 0);
                        audioRequest.putExtra("com.mivorio.dev130378.app172387.extra.PLAYLIST_LOAD_INTENT", pendingPlaylistRequest);
                        
                        playIntent = PendingIntent.getService(this, requestId, audioRequest, 0);
                        if (playIntent != null) {
							// With the cache service bound, it is called directly; otherwise the
							// same download, autoplay flag and play intent are sent to it as a
							// DOWNLOAD intent.
							if (audioCacheService != null) {
								audioCacheService.download(pinAudioItem.uri, false, true, playIntent);
							} else {
								Intent cacheIntent = new Intent("com.mivorio.dev130378.app172387.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								cacheIntent.putExtra("com.mivorio.dev130378.app172387.extra.FROM_URI", pinAudioItem.uri);
								cacheIntent.putExtra("com.mivorio.dev130378.app172387.extra.AUTOPLAY", true);
				                cacheIntent.putExtra("com.mivorio.dev130378.app172387.extra.AUTOPLAY_INTENT", playIntent);
								startService(cacheIntent);
							}
                        } else {
                        	Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        	// Returns early so the play analytics at the end are skipped.
                        	return true;
                        }
                        playRequested = true;
					}
				}
			}
			break;
			
		case 12: // download
			if (playlist != null) {
				AudioItem downloadAudioItem = playlist.getItem(position);
				if (downloadAudioItem != null) {
					// Live streams and items that are not downloadable are ignored.
					if (downloadAudioItem.isDownloadable() && !downloadAudioItem.type.isLiveStream()) {
						if (audioCacheService != null) {
							audioCacheService.downloadFile(downloadAudioItem.uri);
						} else {
							Intent cacheIntent = new Intent("com.mivorio.dev130378.app172387.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							cacheIntent.putExtra("com.mivorio.dev130378.app172387.extra.FROM_URI", downloadAudioItem.uri);
							cacheIntent.putExtra("com.mivorio.dev130378.app172387.extra.AUTOPLAY", false);
							startService(cacheIntent);
						}
					}
				}
			}
			break;
			
		case 13: // cancel download
			// Cancelling needs the bound cache service; there is no intent path for it.
			if (playlist != null && audioCacheService != null) {
				AudioItem pinItem = playlist.getItem(position);
				if (pinItem != null) {
					audioCacheService.cancelDownload(pinItem.uri);
				}
			}
			break;
			
		case 14:
		case 15: // play
			// Groups 14 and 15 both play the row.
			playTrack(position);
			playRequested = true;
			break;

		case 16: // pause
			// Pause and stop act only when the row is the service's current track on this same
			// playlist; any other row is ignored.
			if (audioService == null || playlist == null) break;
			
			boolean current = playlist.isSameAs(audioService.getPlaylist());
			if (!current || !playlist.isCurrentIndex(position)) break;

			audioService.playerType = 3;
			audioService.setAutoPlay(false);
			Intent audioIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
			startService(audioIntent);
			break;
			
		case 17: // stop
			if (audioService == null || playlist == null) break;
			
			boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
			if (!samePlaylist || !playlist.isCurrentIndex(position)) break;
			
			audioService.playerType = 3;
			audioService.setAutoPlay(false);
			Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
			startService(stopIntent);
			break;
			
		// A row that is currently playing is stopped first, then its saved progress is set to 0 in
		// the cache; any other row only has its progress reset, which requires the cache service.
		case 18: // reset playback progress
			boolean progressReset = false;
			if (audioService != null && playlist != null) {
				boolean sameList = playlist.isSameAs(audioService.getPlaylist());
				if (sameList && playlist.isCurrentIndex(position)) {
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
					audioService.stopPlayback();
					if (audioCacheService != null) audioCacheService.updateProgress(playlist.getUri(position), 0);
					progressReset = true;
				} else if (audioCacheService != null) {
					audioCacheService.updateProgress(playlist.getUri(position), 0);
					progressReset = true;
				}
			}
			// Redraws only when progress was actually reset.
			if (progressReset) {
				final RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) adapter.notifyDataSetChanged();
			}
			break;
			
		case 19: // delete
			if (playlist != null) {
				// Deletes the cached file directly when the cache service is bound, otherwise
				// through a DELETE intent.
				AudioItem deleteItem = playlist.getItem(position);
				if (deleteItem != null) {
					if (audioCacheService != null) {
						audioCacheService.deleteCachedFile(deleteItem.uri);
					} else {
						Intent cacheIntent = new Intent("com.mivorio.dev130378.app172387.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
						cacheIntent.putExtra("com.mivorio.dev130378.app172387.extra.FROM_URI", deleteItem.uri);
						startService(cacheIntent);
					}
				}
			}
			break;
			
		default:
			return super.onContextItemSelected(item);
		}
		
		if (playRequested) {
			getAnalyticsEventName();
			getActivityTitleForAnalytics();
		}
			
		return true;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Radio6121_activity_title);

		// The stub is replaced by the radio controls layout; if inflation yields no view, the stub
		// is hidden.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.radio_controls);
	        // With NO_ID the inflated root keeps the id from its own layout.
	        stub.setInflatedId(View.NO_ID);
			View stubInflated = stub.inflate();
			if (stubInflated == null) {
	            stub.setVisibility(View.GONE);
			}
		}
		
		if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null) playButton.setOnClickListener(this);
		
		if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null) pauseButton.setOnClickListener(this);
		
		if (stopButton == null) stopButton = (ImageButton) findViewById(R.id.stop);
		if (stopButton != null) stopButton.setOnClickListener(this);
		
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);        

		// Only set when no accent color was chosen.
		if (accentColor == -1) accentColor = AppColors.getDefaultColor(this);

		boolean trackInfoShowing;
		if (savedInstanceState == null) {
			trackInfoShowing = false;
		} else {
	        showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
	        trackInfoShowing = showingTrackInfo;
	        // Keys here must match those written in onSaveInstanceState exactly, including
	        // "LastBad7Html".
	        lastBadHtml = savedInstanceState.getString("LastBad7Html");
	        trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
	        // A fetch in progress counts as showing info, which changes the max age passed to
	        // loadPlaylist below.
	        if (trackInfoItem != null) trackInfoShowing = true;
	        trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
	        trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
	        trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
	        trackInfoYear = savedInstanceState.getString("TrackInfoYear");
	        trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
	        trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
	        trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) setTrackTitle(statusText); 
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistIsExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		Intent intent = getIntent();
		if (intent != null) {
			// -1 when the extra is absent.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
		}
		startPlaybackPending = false;
		
		// If the manager is already loading or expanding, no new request is made and the result
		// arrives through PlaylistManagerReceiver.
		final boolean isLoadingPlaylist = Radio6121_PlaylistManager.isLoadingOrExpanding(this); 
		if (!isLoadingPlaylist) {
			// A playlist that is not expandable is built synchronously from the four resource
			// arrays and shown at once, without the playlist manager.
			playlistIsExpandable = Playlist.isExpandable(this,
						R.array.Radio6121_track_types,
						R.array.Radio6121_track_files);
			if (!playlistIsExpandable) {
				PlaylistExpander builder = new PlaylistExpander(this);
				builder.path = "Radio6121/radio_playlist_172387_130378_6121";
				PlaylistExpander configured = builder.fromResources(this,
						R.array.Radio6121_track_files,
						R.array.Radio6121_track_titles,
						R.array.Radio6121_track_descriptions,
						R.array.Radio6121_track_types);
				configured.source = PlaylistSource.AUTOMATIC;
				configured.shuffleMode = getShuffleMode();
				configured.repeatMode = RepeatMode.OFF;
				configured.id = this.getClass().getName();
				playlist = configured.build();
				refreshPlaylistView();
			} else {
		        needRefreshAction = true;
		        // An expandable playlist is loaded by the manager if its saved copy is at most
		        // 86400000 ms (one day) old; while track info is shown or being fetched, 0 is
		        // passed instead.
		        loadPlaylist(!showingTrackInfo && !trackInfoShowing ? 86400000L : 0L);
			}
		} else {
			// Only a fresh start recomputes the flags; after recreation the restored values stand.
			if (savedInstanceState == null) {
				needRefreshAction = playlistIsExpandable = 
						Playlist.isExpandable(this,
								R.array.Radio6121_track_types,
								R.array.Radio6121_track_files);
			}
			// If expansion is running, shows the spinner, or defers it until the menu exists.
			if (Radio6121_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}
        
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdLoader.load(this, (LinearLayout)findViewById(R.id.contentAdLayout));
		
		Display display =
			((WindowManager) getSystemService(
				Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			lastRotationValue = display.getRotation();
		}
		// -1 makes applyToolbarColor take the text color from the theme.
		applyToolbarColor(-1);
	}
	
	@Override
	protected Dialog onCreateDialog(int dialogId) {
		switch (dialogId) {
		case 2:
	        LayoutInflater factory = LayoutInflater.from(this);
	        // Kept in a field so onPrepareDialog and onSaveInstanceState can reach the dialog's
	        // views.
	        trackInfoView = factory.inflate(R.layout.audio_track_info, null);
			return new AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public final void onClick(DialogInterface dialog, int which) {
							showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public final void onCancel(DialogInterface dialog) {
							showingTrackInfo = false;
						}
					})
					.create();
			
		case 3:
			ProgressDialog progressDialog = new ProgressDialog(this);
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public final void onCancel(DialogInterface dialog) {
					// Cancelling stops the loader, forgets the item and drops the managed dialog,
					// so no late result reopens dialog 2 for it.
					if (infoLoadTask != null) {
						infoLoadTask.cancel(true);
						infoLoadTask = null;
						trackInfoItem = null;
						removeDialog(3);
					}
				}
			});
			
			return progressDialog;
		}
		
		return super.onCreateDialog(dialogId);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);
		if (shareMenuVisible) {
			MenuItem shareMenuItem = menu.findItem(R.id.share);
			if (shareMenuItem != null) {
				shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareMenuItem != null) {
					shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else menu.removeItem(R.id.share);

		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				startRefreshAnimation();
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
        AdLoader.load(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}
	
	@Override
	protected void onDestroy() {
        // Cancels a pending loader so its callback does not reach a destroyed activity.
        if (infoLoadTask != null) {
            infoLoadTask.cancel(true);
            infoLoadTask = null;
        }
        trackInfoItem = null;
        audioService = null;
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		switch (item.getItemId()) {
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			handled = true;
			break;
			
		case R.id.refresh:
			// Saves scroll and playback state before asking the manager to rebuild the playlist.
			savePlaybackState();
			expandPlaylist();
			getAnalyticsEventName();
			getActivityTitleForAnalytics();
			handled = true;
			break;

		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(RepeatMode.ALL_TRACKS, null);
				handled = true;
			}
			break;
			
		case R.id.repeat_mode_off:
			if (playlist != null) {
				setRepeatMode(RepeatMode.OFF, null);
				handled = true;
			}
			break;
			
		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(RepeatMode.ONE_TRACK, null);
				handled = true;
			}
			break;
			
		case R.id.share:
			String sharedText = "";
			// While the service is active its now-playing text is shared (unless it is the
			// no_track text), plus the uri of a remote current item; otherwise the local current
			// item is described; an empty result falls back to the app name.
			if (audioService != null && audioService.isActive()) {
				String title = audioService.getNowPlayingText();
				if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
					sharedText = getString(R.string.listening_to, title);
				}
				AudioItem currentItem = audioService.getCurrentItem();
				if (currentItem != null && currentItem.isRemote()) {
					if (sharedText.length() > 0) sharedText += " ";
					sharedText += currentItem.uri;
				}
			} else if (playlist != null) {
				int currentIndex = playlist.getCurrentIndex();
				if (currentIndex != -1) {
					sharedText = buildTrackText(playlist.getCurrentItem());
				}
			}
			
			if (sharedText.length() == 0) {
				sharedText = getString(R.string.listening_to, AppColors.getAppName(this, accentColor));
			}
			
			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, sharedText);
			startActivity(intent);
			handled = true;
			break;
			
		case R.id.shuffle_mode_off:
			setShuffleMode(ShuffleMode.SEQUENTIAL, null);
			break;
			
		case R.id.shuffle_mode_on:
			setShuffleMode(ShuffleMode.SHUFFLE, null);
			break;
			
		case R.id.stop:
			if (audioService != null) startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			handled = true;
			break;
		}
		if (!handled) {
			if (super.onOptionsItemSelected(item)) return true;
			return false;
		}
		
		return true;
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Saves list position and playback state each time the activity leaves the foreground.
		savePlaybackState();
		retainingInstance = false;
	}

	@Override
	protected void onPrepareDialog(int dialogId, Dialog dialog) {
		super.onPrepareDialog(dialogId, dialog);
		switch (dialogId) {
		case 2:
			// Nothing is filled unless the dialog is meant to be showing and its view exists.
			if (!showingTrackInfo || trackInfoView == null) return;
			
			TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);
			if (textView != null)
				textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
			
			// Artist, album, year, stream and description sections each hide heading, divider and
			// text together when their value is null or empty.
			View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
			View artistLine = trackInfoView.findViewById(R.id.artist_line);
			TextView artistTextView = (TextView)trackInfoView.findViewById(R.id.artist_text);
			if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
				if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
				if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
				if (artistTextView != null) {
					artistTextView.setText(trackInfoArtist);
					artistTextView.setVisibility(View.VISIBLE);
				}
			} else {
				if (artistHeading != null) artistHeading.setVisibility(View.GONE);
				if (artistLine != null) artistLine.setVisibility(View.GONE);
				if (artistTextView != null) artistTextView.setVisibility(View.GONE);
			}

			View albumHeading = trackInfoView.findViewById(R.id.album_heading);
			View albumLine = trackInfoView.findViewById(R.id.album_line);
			TextView albumTextView = (TextView)trackInfoView.findViewById(R.id.album_text);
			if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
				if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
				if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
				if (albumTextView != null) {
					albumTextView.setText(trackInfoAlbum);
					albumTextView.setVisibility(View.VISIBLE);
				}
			} else {
				if (albumHeading != null) albumHeading.setVisibility(View.GONE);
				if (albumLine != null) albumLine.setVisibility(View.GONE);
				if (albumTextView != null) albumTextView.setVisibility(View.GONE);
			}

			View yearHeading = trackInfoView.findViewById(R.id.year_heading);
			View yearLine = trackInfoView.findViewById(R.id.year_line);
			TextView yearTextView = (TextView)trackInfoView.findViewById(R.id.year_text);
			if (trackInfoYear != null && trackInfoYear.length() > 0) {
				if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
				if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
				if (yearTextView != null) {
					yearTextView.setText(trackInfoYear);
					yearTextView.setVisibility(View.VISIBLE);
				}
			} else {
				if (yearHeading != null) yearHeading.setVisibility(View.GONE);
				if (yearLine != null) yearLine.setVisibility(View.GONE);
				if (yearTextView != null) yearTextView.setVisibility(View.GONE);
			}

			View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
			View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
			TextView shoutcastTextView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
			if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
				if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
				if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
				if (shoutcastTextView != null) {
					shoutcastTextView.setText(trackInfoShoutcast);
					shoutcastTextView.setVisibility(View.VISIBLE);
				}
			} else {
				if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
				if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
				if (shoutcastTextView != null) shoutcastTextView.setVisibility(View.GONE);
			}

			View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
			View descriptionLine = trackInfoView.findViewById(R.id.description_line);
			TextView descriptionTextView = (TextView)trackInfoView.findViewById(R.id.description_text);
			if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
				if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
				if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
				if (descriptionTextView != null) {
					descriptionTextView.setText(trackInfoDescription);
					descriptionTextView.setVisibility(View.VISIBLE);
					
			        // The scroll is posted so it runs after layout, when the description's height
			        // is known.
			        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
					if (scrollView != null) {
						scrollView.post(new Runnable() {
							@Override
							public final void run() {
								scrollView.scrollTo(0, trackInfoScrollY);
							}
						});
					}
				}
			} else {
				if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
				if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
				if (descriptionTextView != null) descriptionTextView.setVisibility(View.GONE);
			}
		
			break;
			
		// The loader depends on the item: a live stream gets a StreamInfoTask unless its uri
		// matches lastBadHtml, which shows empty info instead; an asset is read through an
		// AudioMetadataTask on its file descriptor; anything else gets a RemoteTrackInfoTask on
		// its uri.
		case 3:
			final AudioItem audioItem = trackInfoItem;
			if (audioItem != null) {
		        if (audioItem.type.isLiveStream()) {
		            if (isNewHtml(audioItem.uri)) {
		                trackInfoItem = audioItem;
		                StreamInfoTask streamTask = new StreamInfoTask(new MetadataResultListener(this, audioItem));
		    			infoLoadTask = streamTask;
		    			streamTask.execute(audioItem.uri);
		            } else showTrackInfo(audioItem, ShoutcastInfo.empty());
		        } else {
		        	trackInfoItem = audioItem;
		            final TrackInfoCallback callback = new TrackInfoLoadCallback(this, audioItem);
		            if (audioItem.isAsset()) {
		                AudioMetadataTask metadataTask = new AudioMetadataTask(callback);
		                infoLoadTask = metadataTask;
		                try {
		                	String uri = audioItem.uri;
		                	String folder = playlist != null ? playlist.folder : null;
		                	// Asset paths are prefixed with the playlist folder, e.g. folder
		                	// "radio" and uri "a.mp3" open "radio/a.mp3".
		                	if (folder != null && !"".equals(folder)) uri = folder + "/" + uri;
		                    metadataTask.execute(getAssets().openFd(uri));
		                } catch (IOException ex) {
		                    // If the asset cannot be opened, loader state is cleared and a posted
		                    // runnable reports empty info for the item.
		                    ex.printStackTrace();
		                    infoLoadTask = null;
		                    trackInfoItem = null;
		                	if (handler != null) handler.post(new EmptyTrackInfoRunnable(this, audioItem));
		                }
		            } else {
		                RemoteTrackInfoTask remoteTask = new RemoteTrackInfoTask(callback);
		                infoLoadTask = remoteTask;
		                remoteTask.execute(audioItem.uri);
		            }
		        }
			} else {
				// With no item, for example after the load was cancelled, the posted runnable
				// closes the progress dialog and says the info can't be had.
				if (handler != null) handler.post(new TrackInfoErrorRunnable(this));
			}
			break;

		}
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		// Request codes are the sound types passed to requestPermissions in handleSoundPermission
		// (1, 2, 3). grantResults is empty when the request was interrupted.
		switch (requestCode) {
		case 1:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setTrackAsSound(pendingPermissionIndex, RingtoneManager.TYPE_RINGTONE);
			}
			break;
			
		case 2:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setTrackAsSound(pendingPermissionIndex, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
			
		case 3:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setTrackAsSound(pendingPermissionIndex, RingtoneManager.TYPE_ALARM);
			}

			break;
			
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
		
		// Cleared for every request code, including those passed on to the superclass.
		pendingPermissionType = -1;
		pendingPermissionIndex = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Only expandable playlists are resynced: status EXPANDED triggers a fresh expansion,
		// SAVED a reload with a one-day max age, and any other status does nothing.
		if (playlistIsExpandable) {
			AdLoader.reset();
			PlaylistStatus status = Radio6121_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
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
		// Set just before the configuration change retains state.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

        if (trackInfoItem != null) outState.putParcelable("GettingTrackInfo", trackInfoItem);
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
        outState.putBoolean("PlaylistIsExpandable", playlistIsExpandable);
		outState.putString("StatusText", statusText);
	}

	/**
	 * Asks the manager service to load the JSON playlist if its saved copy is no older than the
	 * given age; the answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
	 */
	private void loadPlaylist(long maxAgeMilliseconds) {
		Intent loadIntent = new Intent("com.mivorio.dev130378.app172387.Radio6121.PlaylistManager.action.LOAD",
				null, this, Radio6121_PlaylistManager.class);
		loadIntent.putExtra("com.mivorio.dev130378.app172387.PlaylistManager.extra.FILENAME", "Radio6121_playlist.json");
		loadIntent.putExtra("com.mivorio.dev130378.app172387.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
		startService(loadIntent);
	}
	
	@Override
	protected void onStart() {
		// Each binding and receiver is guarded by its flag or null field so a repeated onStart
		// adds nothing twice; onStop undoes each one.
		super.onStart();
		playbackMode = PodcastPreferences.getPlayerType(this);

		if (!audioServiceBound && !audioServiceStarting) {
			audioServiceStarting = true;
			// The bind request carries a player type extra; onServiceConnected does the playlist
			// hand-over once it connects.
			Intent audioIntent = new Intent("com.mivorio.dev130378.app172387.audio.action.START", null, this, AudioService.class);
			audioIntent.putExtra("com.mivorio.dev130378.app172387.extra.PLAYER_TYPE", 3);
			bindService(audioIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheBound && !cacheBinding) {
			cacheBinding = true;
			bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
		}
        
		if (audioServiceReceiver == null) {
			IntentFilter audioFilter = new IntentFilter("com.mivorio.dev130378.app172387.broadcast.STATE_CHANGED");
			audioFilter.addAction("com.mivorio.dev130378.app172387.broadcast.NOW_PLAYING_TEXT_CHANGED");
			audioFilter.addAction("com.mivorio.dev130378.app172387.broadcast.POSITION_CHANGED");
			audioFilter.addAction("com.mivorio.dev130378.app172387.broadcast.TRACK_CHANGED");
			audioFilter.addAction("com.mivorio.dev130378.app172387.broadcast.ERROR");
			audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) broadcastManager.registerReceiver(audioServiceReceiver, audioFilter); 
		}
		
		if (setRingtoneReceiver == null) {
			IntentFilter ringtoneFilter = new IntentFilter("com.mivorio.dev130378.app172387.SetRingtoneService.RINGTONE_SET");
			ringtoneFilter.addAction("com.mivorio.dev130378.app172387.SetRingtoneService.ERROR");
			ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) broadcastManager.registerReceiver(setRingtoneReceiver, ringtoneFilter);
		}
		
		if (playlistManagerReceiver == null) {
			IntentFilter playlistFilter = new IntentFilter("com.mivorio.dev130378.app172387.Radio6121.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistFilter.addAction("com.mivorio.dev130378.app172387.Radio6121.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistFilter.addAction("com.mivorio.dev130378.app172387.Radio6121.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistFilter.addAction("com.mivorio.dev130378.app172387.Radio6121.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistFilter.addAction("com.mivorio.dev130378.app172387.Radio6121.PlaylistManager.broadcast.ERROR");
			playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) broadcastManager.registerReceiver(playlistManagerReceiver, playlistFilter);
		}
		
		// Refreshes the controls from any state the service already has.
		updatePlaybackUi();
	}
	
	@Override
	protected void onStop() {
		// The playlist is saved unless the manager is already saving or expanding it.
		super.onStop();
		if (playlistIsExpandable && !Radio6121_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}
		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}
		if (audioServiceBound || audioServiceStarting) {
			// Flags are cleared here because unbinding does not call onServiceDisconnected.
			unbindService(audioServiceConnection);
			audioServiceBound = false;
			audioServiceStarting = false;
		}
		if (cacheBound || cacheBinding) {
			unbindService(cacheServiceConnection);
			cacheBound = false;
			cacheBinding = false;
			// Dropping the reference makes later actions fall back to intents until the next bind.
			audioCacheService = null;
		}
		if (audioServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (setRingtoneReceiver != null) {
			broadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (playlistManagerReceiver != null) {
			broadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		if (blinker != null) {
			blinker.stop();
			if (timeCurrentView != null) timeCurrentView.setVisibility(View.VISIBLE);
		}
		// Stops the once-a-second position updates; cached views are forgotten so they are looked
		// up again after the next start.
		if (timeCurrentView != null) timeCurrentView.removeCallbacks(positionUpdater);
		trackTitleView = null;
		seekBar = null;
		stopRefreshAnimation();
	}
	
	@Override
	protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
		// -1 means no background color, so the music controls keep theirs; the text color is
		// applied either way.
		if (backgroundColor != -1) {
			toolbarColor = backgroundColor;
	        LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
	        if (musicControls != null) {
	        	musicControls.setBackgroundColor(toolbarColor);
	        }
		}
		
		applyToolbarColor(textColor);
	}
	
	@Override
    protected void onUserLeaveHint() {}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

    /**
     * Called by the info loaders; loader state is cleared at once, and the dialog work is posted
     * to the UI thread: close the progress dialog, fill the info strings, show dialog 2.
     */
    void showTrackInfo(final AudioItem audioItem, final ShoutcastInfo shoutcastInfo) {
        infoLoadTask = null;
        trackInfoItem = null;
    	if (handler != null) handler.post(new Runnable() { 
        	@Override
        	public final void run() {
        		removeDialog(3);
                final String newline = System.getProperty("line.separator");
                // A null or the shared empty ShoutcastInfo means no stream data, so the stream
                // section stays empty.
                if (shoutcastInfo == null || shoutcastInfo == ShoutcastInfo.empty()) {
	                trackInfoTitle = audioItem.title;
                	trackInfoShoutcast = "";
                } else {
	                // With a song, it follows the station title after a blank line, e.g.
	                // "Station", blank line, "Tune".
	                if (shoutcastInfo.getSongTitle().length() > 0) {
		                trackInfoTitle = audioItem.title + newline + newline + shoutcastInfo.getSongTitle();
	                } else {
	                	trackInfoTitle = audioItem.title;
	                }
	                StringBuilder infoBuilder = new StringBuilder();
	                // The stream section lists status, current and unique listeners, peak, maximum
	                // and bitrate, one per line.
	                infoBuilder.append(getString(shoutcastInfo.online != 0 ?
	                		R.string.metadata_status_online : R.string.metadata_status_offline));
	                infoBuilder.append(newline);
	                infoBuilder.append(getString(R.string.metadata_current_listeners,
	                		shoutcastInfo.currentListeners,
	                		shoutcastInfo.uniqueListeners));
	                infoBuilder.append(newline);
	                infoBuilder.append(getString(R.string.metadata_peak_listeners, shoutcastInfo.peakListeners));
	                infoBuilder.append(newline);
	                infoBuilder.append(getString(R.string.metadata_max_listeners, shoutcastInfo.maxListeners));
	                infoBuilder.append(newline);
	                infoBuilder.append(getString(R.string.metadata_bitrate, shoutcastInfo.bitrate));
	                trackInfoShoutcast = infoBuilder.toString();
                }
	            // Artist, album and year are blanked, so those sections are hidden in dialog 2.
	            trackInfoArtist = "";
	            trackInfoAlbum = "";
	            trackInfoYear = "";
                trackInfoDescription = audioItem.description;
                trackInfoScrollY = 0;
                showingTrackInfo = true;
        		showDialog(2);
        		
        		isNewHtml(audioItem.uri);
        	}
        });
    }
	
    /**
     * Runs in the background over every playlist item and reconciles cache records with files on
     * disk and the player's state; it returns whether anything changed, and onPostExecute redraws
     * the list. The activity field must be set before execute.
     */
    final class CacheSyncTask extends AsyncTask {
    	Radio6121 activity;
    	
        @Override
        protected final Object doInBackground(Object[] params) {
            boolean saveNeeded = false;
            Playlist pl = activity.playlist;
            final AudioCacheService boundCache = activity.audioCacheService;
            final AudioService player = activity.audioService;
            if (pl != null && boundCache != null) {
                // Read once, so one pass uses one network decision.
                final boolean downloadAllowed = NetworkState.isDownloadAllowed();
                if (player != null) {
	                final boolean listIsPlaying = pl.isSameAs(player.getPlaylist());
	                // When this list is not playing, items are compared against an empty item, so
	                // none counts as current.
	                AudioItem currentItem = listIsPlaying ? player.getCurrentItem() : AudioItem.empty();
	                for (int i = 0, count = pl.size(); i < count && !isCancelled(); i++) {
	                    AudioItem audioItem = pl.getItem(i);
	                    if (audioItem == null) continue;
	                    final String uri = audioItem.uri;
	                    final boolean itemIsCurrent = audioItem.isSameTrack(currentItem);
	                    if (boundCache.isTracked(uri)) {
	                        CacheItem cacheItem = boundCache.getCacheItem(uri);
	                        // When its file is missing, pinnedStatusIsOk stays false and the item
	                        // is unpinned.
	                        if (cacheItem.pinned) {
	                            boolean pinnedStatusIsOk = false;
	                            if (boundCache != null &&
	                            	cacheItem.fileName != null &&
	                            	cacheItem.fileName.length() > 0) {
	                            	File file = new File(boundCache.getCachedPath(cacheItem.fileName));
	                            	pinnedStatusIsOk = file.exists();
	                            }
	                            if (!pinnedStatusIsOk) {
	                                boundCache.setItemFlag(uri, false);
	                                saveNeeded = true;
	                            }
	                        } else if (cacheItem.state == CacheState.DOWNLOADED) {
	                            boolean fileExists = false;
	                            if (boundCache != null &&
	                            	cacheItem.fileName != null &&
	                            	cacheItem.fileName.length() > 0) {
	                            	File file = new File(boundCache.getCachedPath(cacheItem.fileName));
	                            	fileExists = file.exists();
	                            }
	                            if (fileExists) boundCache.setItemFlag(uri, true);
	                            else boundCache.setItemStatus(uri, CacheState.NONE);
	                            saveNeeded = true;
	                        }
	                        
	                        // Queued items start downloading when the network allows it; items
	                        // still marked PLAYING or STREAMING that are not the player's current
	                        // track are set to STOPPED.
	                        final CacheState status = cacheItem.state; 
	                        if (downloadAllowed && status == CacheState.QUEUED) {
		                        if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
		                        	boundCache.downloadFile(audioItem.uri);
		                        }
	                        } else if (status == CacheState.PLAYING || status == CacheState.STREAMING) {
	                            if (!listIsPlaying || !itemIsCurrent) {
	                                boundCache.setItemStatus(uri, CacheState.STOPPED);
	                                saveNeeded = true;
	                            }
	                        }
	                    }
	                    
	                    // Only the player's current track on this list continues: it becomes
	                    // STREAMING, PLAYING or PAUSED from the player, and a stopped player
	                    // leaves it unchanged.
	                    if (!listIsPlaying || !itemIsCurrent) continue;
	                    CacheState newState;
	                    if (player.isPlaying()) {
	                        if (player.isStreaming()) {
	                        	newState = CacheState.STREAMING;
	                        } else {
	                        	newState = CacheState.PLAYING;
	                        }
	                    } else if (player.isPaused()) {
	                    	newState = CacheState.PAUSED;
	                    } else continue;
                        boundCache.setItemStatus(uri, newState);
                        saveNeeded = true;
	                }
                } else {
	                // Without a bound player, only the pin and download reconciliation runs.
	                for (int i = 0, count = pl.size(); i < count && !isCancelled(); i++) {
	                    AudioItem audioItem = pl.getItem(i);
	                    if (audioItem == null) continue;
	                    final String uri = audioItem.uri;
	                    if (boundCache.isTracked(uri)) {
	                        CacheItem cacheItem = boundCache.getCacheItem(uri);
	                        if (cacheItem.pinned) {
	                            boolean pinnedStatusIsOk = false;
	                            if (boundCache != null &&
	                            	cacheItem.fileName != null &&
	                            	cacheItem.fileName.length() > 0) {
	                            	File file = new File(boundCache.getCachedPath(cacheItem.fileName));
	                            	pinnedStatusIsOk = file.exists();
	                            }
	                            if (pinnedStatusIsOk) continue;
	                            boundCache.setItemFlag(uri, false);
	                            saveNeeded = true;
	                        } else if (cacheItem.state == CacheState.DOWNLOADED) {
	                            boolean fileExists = false;
	                            if (boundCache != null &&
	                            	cacheItem.fileName != null &&
	                            	cacheItem.fileName.length() > 0) {
	                            	File file = new File(boundCache.getCachedPath(cacheItem.fileName));
	                            	fileExists = file.exists();
	                            }
	                            if (fileExists) boundCache.setItemFlag(uri, true);
	                            else boundCache.setItemStatus(uri, CacheState.NONE);
	                            saveNeeded = true;
	                        } else continue;
	                    }
	                }
                }
            }
            // Boxed because the task is untyped; onPostExecute unboxes it.
            return new Boolean(saveNeeded);
        }

        @Override
        protected final void onCancelled() {}

        @Override
        protected final void onPostExecute(Object saveNeeded) {
        	final boolean saveNeededBoolean = ((Boolean)saveNeeded).booleanValue();
            // Nothing is redrawn after cancellation or when no record changed.
            if (!isCancelled() && saveNeededBoolean) {
            	if (activity.recyclerView != null) {
	            	RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
	            	if (adapter != null) adapter.notifyDataSetChanged();
            	}
            }
        }

        CacheSyncTask() {}
    }
    
	private CacheSyncTask cacheTask;

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}		
	}
	
	public class AudioServiceReceiver extends BroadcastReceiver {
	    @Override
	    public void onReceive(Context context, Intent intent) {
	        String action = intent.getAction();
	        // Broadcasts are ignored unless the service is playing this activity's playlist.
	        if (!isPlayingCurrentPlaylist()) return;
	        
	        if ("com.mivorio.dev130378.app172387.broadcast.STATE_CHANGED".equals(action)) {
	            String stateName = intent.getStringExtra("com.mivorio.dev130378.app172387.extra.STATE");
	            // stateName must be the name of an AudioService.PlaybackState constant. valueOf throws on
	            // any other name and on null.
	            AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
	            switch (state) {
	            // Preparing shows the service's text, shows the pause button, stops blinking and
	            // zeroes the seek bar and time.
	            case Preparing:
	                if (audioService != null) setTrackTitle(audioService.getNowPlayingText());
	                updatePlayPauseButtons(true);
	                if (blinker != null && timeCurrentView != null) {
	                	blinker.stop();
	                	timeCurrentView.setVisibility(View.VISIBLE);
	                }
	                if (seekBar != null) seekBar.setProgress(0);
	                setTimeText("0:00");
	                break;
	                
	            // Stopped resets the seek bar and time, shows play, stops blinking and blanks the
	            // title unless it is null or already the no_track text.
	            case Stopped:
	                if (seekBar == null) seekBar = (SeekBar) findViewById(R.id.seekbar);
	                if (seekBar != null) seekBar.setProgress(0);
	                setTimeText("0:00");
	                updatePlayPauseButtons(false);
	                if (blinker != null && timeCurrentView != null) {
	                	blinker.stop();
	                	timeCurrentView.setVisibility(View.VISIBLE);
	                }
	                if (statusText == null || statusText.equals(getString(R.string.no_track))) break;
	                setTrackTitle("");
	                break;
	                
	            case Playing:
	                // Playing also restarts the once-a-second position updates through
	                // updatePlaybackUi.
	                updatePlaybackUi();
	                updatePlayPauseButtons(true);
	                if (blinker != null && timeCurrentView != null) {
	                	blinker.stop();
	                	timeCurrentView.setVisibility(View.VISIBLE);
	                }
	                break;
	
	            case Paused:
	            	updatePlayPauseButtons(false);
	                if (blinker != null) blinker.start();
	                break;

	            default:
	                break;
	            }
	
	            // Every state change redraws the rows so per-row state follows the service.
	            RecyclerView.Adapter adapter = recyclerView.getAdapter();
	            if (adapter != null) adapter.notifyDataSetChanged();
	            return;
	        }
	        
	        if ("com.mivorio.dev130378.app172387.broadcast.POSITION_CHANGED".equals(action)) {
	            if (seekBar != null) {
	                // The position defaults to 0 and is used both as seek-bar progress and as
	                // TimeFormatter input.
	                int seekPos = intent.getIntExtra("com.mivorio.dev130378.app172387.extra.SEEK_POSITION", 0);
	                seekBar.setProgress(seekPos);
	                setTimeText(TimeFormatter.format(seekPos));
	            } else {
	                int seekPos = intent.getIntExtra("com.mivorio.dev130378.app172387.extra.SEEK_POSITION", 0);
	                setTimeText(TimeFormatter.format(seekPos));
	            }
	            return;
	        }
	        
	        if ("com.mivorio.dev130378.app172387.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
	        	String trackTitle = intent.getStringExtra("com.mivorio.dev130378.app172387.extra.NOW_PLAYING_TEXT");
	            // Empty text becomes no_track; when the service is stopped and the title shows
	            // something else, the title is blanked instead.
	            if (trackTitle == null || trackTitle.length() == 0) trackTitle = getString(R.string.no_track);
	            else if (audioService != null &&
	                	audioService.getState() == AudioService.PlaybackState.Stopped) {
	                if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
	                    trackTitle = "";
	                }
	            }
	            setTrackTitle(trackTitle);
	            return;
	        }
	        
	        if ("com.mivorio.dev130378.app172387.broadcast.TRACK_CHANGED".equals(action)) return;
	        
	        if ("com.mivorio.dev130378.app172387.broadcast.ERROR".equals(action)) {
	            String message = intent.getStringExtra("com.mivorio.dev130378.app172387.extra.ERROR_MESSAGE");
	            // A missing message leaves the title unchanged.
	            if (message == null) return;
	            setTrackTitle(message);
	        }
	                
	    }
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("com.mivorio.dev130378.app172387.Radio6121.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
		        // Computed against the old playlist, before it is replaced: true when the service
		        // has no playlist or was playing the old one.
		        boolean isSamePlaylist = audioService != null &&
		        		(audioService.getPlaylist() == null ||
		        		 audioService.getPlaylist().isSameAs(playlist));
				// The stored repeat and shuffle modes override whatever the loaded playlist
				// carried.
				RepeatMode repeatMode = RepeatMode.valueOf(getAudioPreferences().getString("REPEAT_MODE", RepeatMode.OFF.name()));
				ShuffleMode shuffleMode = getShuffleMode();
				Playlist newPlaylist = Radio6121_PlaylistManager.getLoadedPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					if (audioService != null && playlist != null) {
						// hand the loaded playlist to the service, keeping its current track
						boolean attachToService = true;
						Playlist servicePlaylist = audioService.getPlaylist();
						if (servicePlaylist != null) {
                            Playlist.ensureInitialized();
							// If the service's list is the same playlist but its content differs,
							// its current track is found in the new list: the service's index is
							// kept if it still points at the playing item, otherwise the item is
							// searched, then its uri. Example: service at index 3 playing X, new
							// list has X at 5, so 5 becomes current. A different playlist leaves
							// the service alone.
							if (!servicePlaylist.matches(playlist)) {
								if (servicePlaylist.isSameAs(playlist)) {
									int playIndex = servicePlaylist.getCurrentIndex();
									if (playIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(playIndex), audioService.getCurrentItem())) {
										AudioItem theirItem = audioService.getCurrentItem();
										if (theirItem != null) {
											playIndex = playlist.indexOf(theirItem);
											if (playIndex == -1) {
												playIndex = playlist.indexOfUri(theirItem.uri);
											}
										} else playIndex = -1;
									}
									if (playlist.isValidIndex(playIndex)) {
										playlist.setCurrentIndex(playIndex);
									}
								} else attachToService = false;
							}
							// The list takes the service's playback state so rows show what is
							// playing.
							if (attachToService) playlist.playbackState = audioService.getState();
						}
						if (attachToService) {
							audioService.setPlaylist(playlist);
							audioService.playerType = 3;
						}
					}
					refreshPlaylistView();
					// The loaded playlist is written back through the manager.
					savePlaylist();
					if (isSamePlaylist) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					updatePlaybackUi();

					if (audioService != null && isPlayingCurrentPlaylist()) {
						if (audioService.getState() == AudioService.PlaybackState.Paused) {
							if (blinker != null) blinker.start();
						}
					}
				}
			}
			else if ("com.mivorio.dev130378.app172387.Radio6121.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No saved playlist: rebuild it from the resources.
				expandPlaylist();
			} else if ("com.mivorio.dev130378.app172387.Radio6121.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
		        boolean isSamePlaylist = audioService != null &&
		        		(audioService.getPlaylist() == null ||
		        		 audioService.getPlaylist().isSameAs(playlist));
				RepeatMode repeatMode = RepeatMode.valueOf(getAudioPreferences().getString("REPEAT_MODE", RepeatMode.OFF.name()));
				ShuffleMode shuffleMode = getShuffleMode();
				Playlist newPlaylist = Radio6121_PlaylistManager.getLoadedPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					if (audioService != null && playlist != null) {
						// hand the expanded playlist to the service, keeping its current track
						boolean attachToService = true;
						Playlist servicePlaylist = audioService.getPlaylist();
						if (servicePlaylist != null) {
                            Playlist.ensureInitialized();
							if (!servicePlaylist.matches(playlist)) {
								if (servicePlaylist.isSameAs(playlist)) {
									int playIndex = servicePlaylist.getCurrentIndex();
									if (playIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(playIndex), audioService.getCurrentItem())) {
										AudioItem theirItem = audioService.getCurrentItem();
										if (theirItem != null) {
											playIndex = playlist.indexOf(theirItem);
											if (playIndex == -1) {
												playIndex = playlist.indexOfUri(theirItem.uri);
											}
										} else playIndex = -1;
									}
									if (playlist.isValidIndex(playIndex)) {
										playlist.setCurrentIndex(playIndex);
									}
								} else attachToService = false;
							}
							if (attachToService) playlist.playbackState = audioService.getState();
						}
						if (attachToService) {
							audioService.setPlaylist(playlist);
							audioService.playerType = 3;
						}
					}
					refreshPlaylistView();
					if (isSamePlaylist) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}
				stopRefreshAnimation();
			} else if (!"com.mivorio.dev130378.app172387.Radio6121.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "com.mivorio.dev130378.app172387.Radio6121.PlaylistManager.broadcast.ERROR".equals(action)) {
				final String statusName = intent.getStringExtra("com.mivorio.dev130378.app172387.PlaylistManager.extra.STATUS");
				if (statusName != null) {
					final PlaylistStatus status = PlaylistStatus.valueOf(statusName);
					switch (status) {
					case ERROR_SAVING:
						break;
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
	
	public class SetRingtoneReceiver extends BroadcastReceiver {
	    @Override
	    public void onReceive(Context context, Intent intent) {
	        String action = intent.getAction();
	        if ("com.mivorio.dev130378.app172387.SetRingtoneService.RINGTONE_SET".equals(action)) {
	            return;
	        } else if ("com.mivorio.dev130378.app172387.SetRingtoneService.ERROR".equals(action)) {
	        }
	    }
	}

	private boolean isPlayingCurrentPlaylist() {
		// isSameAs decides identity of playlists.
		return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
	}
	
	private boolean canWriteSettings() {
	    // Below API 23 there is no write-settings grant to check, so it counts as granted.
	    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) return Settings.System.canWrite(this);
	    return true;
	}
	
	private boolean hasPhoneService() {
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// A missing telephony service counts as having a phone; PHONE_TYPE_NONE means no radio.
		if (telephonyManager == null) return true;
		return telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	private void applyToolbarColor(int textColor) {
		// -1 takes the text color from the toolbar theme when it resolves; a theme that does not
		// resolve keeps the previous text color.
		if (textColor == -1) {
			int resId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
			if (resId != 0) {
		        toolbarTextColor = ThemeUtils.getTextColor(ThemeUtils.getThemeStyle(this, resId));
			}
		} else toolbarTextColor = textColor;

		toolbarTintColor = toolbarTextColor;
		int resId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
		if (resId != 0) {
			toolbarTintColor = ThemeUtils.getTintColor(ThemeUtils.getThemeStyle(this, resId), toolbarTextColor);
		}

		ImageView playButton = (ImageView) findViewById(R.id.play);
		// SRC_IN keeps each icon's shape and paints it in the text color.
		if (playButton != null) playButton.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
		ImageView pauseButton = (ImageView) findViewById(R.id.pause);
		if (pauseButton != null) pauseButton.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
		
		TextView titleView = (TextView) findViewById(R.id.track_title);
		if (titleView != null) titleView.setTextColor(toolbarTextColor);
		
		TextView timeView = (TextView) findViewById(R.id.time_current);
		if (timeView != null) timeView.setTextColor(toolbarTextColor);
		
		ImageView stopButton = (ImageView) findViewById(R.id.stop);
		if (stopButton != null) stopButton.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
	}
	
    /**
     * Storage permission step. If it is granted, the sound is set at once and the pending fields
     * cleared. If a rationale is due, a dialog explains and OK requests with pendingPermissionType
     * as request code. Otherwise the request is made directly with the type. The result lands in
     * onRequestPermissionsResult, which reads pendingPermissionIndex.
     */
    private void handleSoundPermission(final int type, final int index) {
    	pendingPermissionType = type;
    	pendingPermissionIndex = index;
    	if (ContextCompat.checkSelfPermission(
    			this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) ==
    				PackageManager.PERMISSION_GRANTED) {
    		
    		switch (type) {
    		case 1:
    			setTrackAsSound(index, RingtoneManager.TYPE_RINGTONE);
    			break;
    			
    		case 2:
    			setTrackAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
    			break;
    			
    		case 3:
    			setTrackAsSound(index, RingtoneManager.TYPE_ALARM);
    			break;
    		}

    		pendingPermissionType = -1;
    		pendingPermissionIndex = -1;
    	} else if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
    		// explain first; the request is made when the user agrees
    		final String message = getString(R.string.file_save_permission_request);
    		DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
    			@Override
                public final void onClick(DialogInterface dialog, int which) {
    		        switch (which) {
    		        case DialogInterface.BUTTON_POSITIVE:
           				ActivityCompat.requestPermissions(Radio6121.this,
                           new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                           pendingPermissionType);
    		            break;

    		        default:
    	    			pendingPermissionType = -1;
    	    			pendingPermissionIndex = -1;
    		            break;
    		        }
    			}
    		};
    		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
    			@Override
                public final void onCancel(DialogInterface dialogInterface) {
	    			pendingPermissionType = -1;
	    			pendingPermissionIndex = -1;
    			}
    		};
            	
        	showPermissionDialog(message, okListener, cancelListener);
        } else {
			ActivityCompat.requestPermissions(this,
                    new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    type);
        }
    }
    
    /**
     * Opens the system write-settings screen for this package on OK; its return is handled in
     * onActivityResult under request code 50. Negative or cancel clears the pending fields.
     */
    private void handleWriteSettingsPermission(final int type, final int pendingPosition) {
    	pendingPermissionType = type;
    	pendingPermissionIndex = pendingPosition;
    	
		final String message = getString(R.string.write_settings_permission_request);

    	DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
    		@Override
    		public final void onClick(DialogInterface dialog, int which) {
    			switch (which) {
    			case DialogInterface.BUTTON_POSITIVE:
        			Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
        			intent.setData(Uri.parse("package:com.mivorio.dev130378.app172387"));
        			startActivityForResult(intent, 50);
		            break;

    			default:
        			pendingPermissionType = -1;
        			pendingPermissionIndex = -1;
    				break;
    			}
    		}
    	};
    	DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
    		@Override
            public final void onCancel(DialogInterface dialog) {
    			pendingPermissionType = -1;
    			pendingPermissionIndex = -1;
    		}
    	};
    	
		showPermissionDialog(message, clickListener, cancelListener);
    }

    /**
     * One listener serves both buttons and tells them apart by the which argument.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener,
    		DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, clickListener)
            .setNegativeButton(android.R.string.cancel, clickListener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
    }
	
	private boolean isNewHtml(String html) {
	    // Null is never new; otherwise any uri other than lastBadHtml is, e.g. with lastBadHtml
	    // "a", "b" is new and "a" is not.
	    return html != null && !html.equals(lastBadHtml);
	}
	
	private void refreshPlaylistView() {
		if (recyclerView == null) return;
    	// The first call creates the adapter with this activity as click and context-menu
    	// listener; later calls only swap its playlist.
    	if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new AudioListAdapter(this,
        			this,
        			this,
        			playlist,
        			R.layout.audio_list_row_radio6121));
    	} else {
        	AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
        	if (adapter != null) adapter.setPlaylist(playlist);
    	}

    	SharedPreferences preferences = getPreferences(MODE_PRIVATE);
    	if (preferences != null) {
    		// Restores the first fully visible row saved by savePlaybackState, 0 if none was
    		// saved.
    		final int savedPosition = preferences.getInt("listIndex", 0);
    		if (layoutManager != null) layoutManager.scrollToPosition(savedPosition);
    	}
		if (playlist == null || audioService == null) return;
		if (autoPlayTrack >= 0) {
			boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
			// Auto-play starts only when the service is stopped, or paused on a different
			// playlist, so it never interrupts ongoing playback.
			if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
				playTrack(autoPlayTrack);
			}
			autoPlayTrack = -1;
		} else if (!startPlaybackPending) return;
		else {
			boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
			if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
				playTrack(0);
			}
		}
		startPlaybackPending = false;
	}

	private void savePlaybackState() {
    	if (layoutManager == null) return;
    	// NO_POSITION, e.g. an empty or not yet laid out list, is stored as 0.
    	int firstCompletelyVisibleItemLocation =
    			layoutManager.findFirstCompletelyVisibleItemPosition();
    	if (firstCompletelyVisibleItemLocation == RecyclerView.NO_POSITION) {
    		firstCompletelyVisibleItemLocation = 0;
    	}
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences == null) return;
        SharedPreferences.Editor editor = preferences.edit();
        if (editor == null) return;
        editor.putInt("listIndex", firstCompletelyVisibleItemLocation);
        if (playlist != null) {
	        editor.putString("playerState", playlist.playbackState.name());
	        editor.putInt("currentTrack", playlist.getCurrentIndex());
        }
        // commit writes synchronously, so the values are on disk before onPause returns.
        editor.commit();
    }

	private void savePlaylist() {
		Intent saveIntent = new Intent("com.mivorio.dev130378.app172387.Radio6121.PlaylistManager.action.SAVE",
				null, this, Radio6121_PlaylistManager.class);
		saveIntent.putExtra("com.mivorio.dev130378.app172387.PlaylistManager.extra.FILENAME", "Radio6121_playlist.json");
		// The manager reads the playlist from this static slot, so it must be set before the
		// service starts.
		Radio6121_PlaylistManager.setLoadedPlaylist(playlist);
		startService(saveIntent);
	}

	private void setRepeatMode(RepeatMode newMode, String toastText) {
		// Mode goes to the service, the local playlist and the shared preferences; a toast appears
		// only for non-empty text, so menu choices passing null stay silent.
		if (audioService != null) audioService.setRepeatMode(newMode);
		if (playlist != null) playlist.repeatMode = newMode;
		SharedPreferences preferences = getAudioPreferences();
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", newMode.name());
				editor.commit();
			}
		}
		if (toastText != null && toastText.length() > 0) showToast(toastText);
	}	

	private void setShuffleMode(ShuffleMode newMode, String toastText) {
		// Shuffle is set on the service's playlist object rather than through the service, then
		// stored under "PLAYLIST_MODE" for getShuffleMode.
		if (playlist != null) playlist.shuffleMode = newMode;
		Playlist servicePlaylist = audioService != null ? 
				audioService.getPlaylist() : null;
		if (servicePlaylist != null) servicePlaylist.shuffleMode = newMode;
		SharedPreferences preferences = getAudioPreferences();
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", newMode.name());
				editor.commit();
			}
		}
		if (toastText != null && toastText.length() > 0) showToast(toastText);
	}
	
	private void setTimeText(String timeText) {
		// The view is looked up lazily because onStop forgets it.
		if (timeCurrentView == null) {
			timeCurrentView = (TextView) findViewById(R.id.time_current);
		}
		if (timeCurrentView != null) timeCurrentView.setText(timeText);
	}

	/**
	 * Checks run in this order: external storage mounted, playlist present, valid index, not a
	 * live stream, and telephony for ringtones. ringtoneType must be one of the three
	 * RingtoneManager types, or getSoundTypeLabel throws on the error paths.
	 */
	private void setTrackAsSound(int position, int ringtoneType) {
    	if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
    		final String ringtoneTypeText = getSoundTypeLabel(ringtoneType);
    		String errorText = getString(R.string.unable_to_set_no_external_storage, ringtoneTypeText);
    		Toast.makeText(this, errorText, Toast.LENGTH_LONG).show();
    		return;
    	}
    	
    	if (playlist == null) {
    		Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
    		return;
    	}
    	
    	AudioItem audioItem = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
    	if (audioItem == null) {
    		Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
    		return;
    	}
    	
    	if (audioItem.type.isLiveStream()) {
    		final String ringtoneTypeText = getSoundTypeLabel(ringtoneType);
    		final String errorText = getString(R.string.unable_to_set_live_stream, ringtoneTypeText);
    		Toast.makeText(this, errorText, Toast.LENGTH_LONG).show();
    		return;
    	}
    	
    	// Only the ringtone needs telephony. Notification and alarm sounds do not.
    	if (!hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
    		Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
    		return;
    	}
    	
        // SetRingtoneService receives the item, the playlist folder and the RingtoneManager type.
        Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
        ringtoneIntent.putExtra("com.mivorio.dev130378.app172387.SetRingtoneService.AUDIO_ITEM", audioItem);
        ringtoneIntent.putExtra("com.mivorio.dev130378.app172387.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        ringtoneIntent.putExtra("com.mivorio.dev130378.app172387.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
        startService(ringtoneIntent);
	}
	
	private void setTrackTitle(String title) {
		// statusText keeps the text even without a view, for the saved state and the Stopped and
		// now-playing checks.
		statusText = title;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) trackTitleView.setText(title);
	}

	private void playTrack(int index) {
		// The current index moves even when nothing plays, but the item comes from the adapter, so
		// without an adapter or item no playback starts.
		if (playlist != null) playlist.setCurrentIndex(index);
		AudioItem item = null;
    	AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
    	if (adapter != null) item = adapter.getItem(index);
		if (item != null) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;
				audioService.setAutoPlay(false);
				Intent audioIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				audioIntent.putExtra("com.mivorio.dev130378.app172387.extra.TRACK_INDEX", index);
				startService(audioIntent);
				// Forgetting the title view makes updatePlaybackUi refresh the title from the
				// service.
				trackTitleView = null;
				// A service reference left after a disconnect is rebound with the play intent;
				// otherwise the controls update now.
				if (!audioServiceBound) {
					audioServiceStarting = true;
					bindService(audioIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
				} else updatePlaybackUi();
			}
		}
	}

	private void showToast(String text) {
		if (text != null && text.length() > 0) {
			// One Toast is reused, so quick toggles replace its text instead of queueing new
			// toasts.
			if (toast == null) toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if (toast != null) {
				toast.setText(text);
				toast.show();
			}
		}
	}
	
	private void updatePlayPauseButtons(boolean playing) {
		// Playing only counts for this playlist; exactly one of play and pause is visible.
		playing = playing && isPlayingCurrentPlaylist();
		if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null) playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
		if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null) pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
	}
	
	private void startRefreshAnimation() {
        // Without the menu item yet, the request is remembered for onCreateOptionsMenu.
        if (refreshMenuItem != null) {
        	MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
        	startProgressWhenReady = false;
        } else startProgressWhenReady = true;
	}
	
	private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
        	MenuItemCompat.setActionView(refreshMenuItem, null);
        }
		startProgressWhenReady = false;
	}
	
	private void updatePlaybackUi() {
		// Skips all work unless the service plays this playlist.
		if (audioService == null || !isPlayingCurrentPlaylist()) return;
		if (audioService.isActive()) {
			// The title is only taken from the service when no title view is cached, e.g. right
			// after playTrack or onStop.
			if (trackTitleView == null) {
				setTrackTitle(audioService.getNowPlayingText());
			}
			int position = audioService.getPosition();
			setTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");
			if (audioService.isPlaying() && timeCurrentView != null) {
				// Removing first keeps a single pending updater.
				timeCurrentView.removeCallbacks(positionUpdater);
				timeCurrentView.postDelayed(positionUpdater, 1000);
			}
		} else setTimeText("0:00");
		
		updatePlayPauseButtons(audioService.isPlaying());
	}

	/**
	 * These preferences are shared by name across audio screens.
	 */
	private SharedPreferences getAudioPreferences() {
		return getSharedPreferences("com.mivorio.dev130378.app172387.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * Maps a RingtoneManager type to its label; any other value throws IllegalArgumentException.
	 */
	private String getSoundTypeLabel(int ringtoneType) {
		int rid = 0;
		switch (ringtoneType) {
		case RingtoneManager.TYPE_RINGTONE:
			rid = R.string.ringtone;
			break;
			
		case RingtoneManager.TYPE_NOTIFICATION:
			rid = R.string.notification_sound;
			break;
			
		case RingtoneManager.TYPE_ALARM:
			rid = R.string.alarm_sound;
			break;
			
		default:
			throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		
		return getString(rid);
	}
	
	private void expandPlaylist() {
		Intent expandIntent = new Intent("com.mivorio.dev130378.app172387.Radio6121.PlaylistManager.action.EXPAND",
				null, getApplicationContext(), Radio6121_PlaylistManager.class);
        // The expander carries the path, modes and id, and is handed to the manager through its
        // static slot; the resource array ids travel as extras, and the manager is asked to save
        // once done.
        PlaylistExpander expander = new PlaylistExpander(this);
        expander.path = "Radio6121/radio_playlist_172387_130378_6121";
        expander.source = PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = RepeatMode.OFF;
        expander.id = this.getClass().getName();
		Radio6121_PlaylistManager.setLoadedPlaylist(expander.build());
		expandIntent.putExtra("com.mivorio.dev130378.app172387.PlaylistManager.extra.FILES_RES_ID", R.array.Radio6121_track_files);
		expandIntent.putExtra("com.mivorio.dev130378.app172387.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio6121_track_titles);
		expandIntent.putExtra("com.mivorio.dev130378.app172387.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio6121_track_descriptions);
		expandIntent.putExtra("com.mivorio.dev130378.app172387.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio6121_track_types);
		expandIntent.putExtra("com.mivorio.dev130378.app172387.PlaylistManager.extra.FILENAME", "Radio6121_playlist.json");
		expandIntent.putExtra("com.mivorio.dev130378.app172387.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(expandIntent);
		// The spinner stops on PLAYLIST_EXPANDED or an ERROR_EXPANDING status.
		startRefreshAnimation();
	}

	private ShuffleMode getShuffleMode() {
		// A stored name wins; without one the local playlist's mode, then the service's, then
		// SEQUENTIAL. valueOf throws if the stored name is not a constant.
		String savedMode = getAudioPreferences().getString("PLAYLIST_MODE", null);
		ShuffleMode newMode = savedMode != null ? ShuffleMode.valueOf(savedMode) : null;
		if (newMode == null) {
			if (playlist != null) return playlist.shuffleMode;
			if (audioService != null) return audioService.getShuffleMode();
			newMode = ShuffleMode.SEQUENTIAL;
		}
		return newMode;
	}
    
	/**
	 * Shows the service position each second and reposts itself only while the service is playing,
	 * through the seek bar when present, otherwise through the time view; onStop removes it from
	 * the time view.
	 */
	private Runnable positionUpdater = new Runnable() {
		@Override
		public final void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getPosition();
					// -1 means no position: the seek bar receives -1 and the time shows "0:00".
					if (position != -1) {
						seekBar.setProgress(position);
						setTimeText(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(position);
						setTimeText("0:00");
					}
					if (audioService.isPlaying()) seekBar.postDelayed(positionUpdater, 1000);
				} else {
					int position = audioService.getPosition();
					if (position != -1) {
						setTimeText(TimeFormatter.format(position));
					} else setTimeText("0:00");
					if (audioService.isPlaying()) timeCurrentView.postDelayed(positionUpdater, 1000);
				}
			}
		}
	};
}
