/*
 * An activity that shows a playlist of radio tracks and streams. It controls playback through a
 * bound AudioService and tracks downloads through a bound AudioCacheService. The playlist is
 * either built at once from resource arrays or, when expandable, loaded and expanded by
 * Radio6133_PlaylistManager, whose results arrive as local broadcasts at PlaylistManagerReceiver.
 * Player state changes arrive at AudioServiceReceiver, which only acts while this activity's
 * playlist is the one the service holds. Both services are bound in onStart and unbound in onStop.
 * List taps and context-menu actions start the services with action intents, set tracks as system
 * sounds after a settings-then-storage permission flow, and fetch track details shown in managed
 * dialog 3 (progress) and dialog 2 (info).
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
 * Receives player-button clicks through onClick, and list taps and context-menu creation from
 * AudioListAdapter through its two listener interfaces; refreshPlaylistAdapter passes this
 * activity to the adapter for each of these roles.
 */
public class Radio6133 extends MivorioActivity
		implements View.OnClickListener,
		AudioListAdapter.ItemClickListener,
		AudioListAdapter.ContextMenuListener {
	/**
	 * Cache record file the cache service is told to load once the cache binding connects, after
	 * it has been switched to audio_cache.dat.
	 */
	private static final String STREAM_PLAYER_CACHE_FILENAME = "Radio6133_cache.dat";
    /**
     * -1 means not yet resolved; onCreate replaces it with AppColors.getDefaultColor, and both
     * share paths pass it to AppColors.getAppName for the fallback share text.
     */
    int accentColor = -1;
    /**
     * Saved playlist file name given to every playlist manager load, save and expand request, and
     * to the load intent attached to queued downloads in context group 11.
     */
    private static final String PLAYLIST_FILE_NAME = "Radio6133_playlist.json";

	/**
	 * Static, so every instance of this activity shares one checker; isParentReachable queries it
	 * with a fixed key.
	 */
	private static MivorioActivity.ParentChecker parentHelper = new MivorioActivity.ParentChecker();

	/**
	 * Looked up in onCreate and dereferenced without null checks in many handlers, so the layout
	 * set in setContentView must contain R.id.recycler.
	 */
	protected RecyclerView recyclerView;
	/**
	 * Also used by savePlaybackState to read the first fully visible row and by
	 * refreshPlaylistAdapter to scroll back to it.
	 */
	protected LinearLayoutManager layoutManager;

	private static boolean firstLaunch = true;

	/**
	 * Set when the player binding connects and cleared in onDestroy. Clicks and broadcasts can
	 * arrive before the binding completes, so most uses check it for null first.
	 */
	private AudioService audioService;
	/**
	 * Non-null only between the cache binding connecting and onStop. While it is null, the
	 * download, delete and queue actions fall back to starting AudioCacheService with an action
	 * intent.
	 */
	private AudioCacheService audioCacheService;

	/**
	 * The list shown to the user. When the player binding connects and the service already holds
	 * an equivalent non-empty playlist, this field is replaced by the service's own instance, so
	 * the activity and the service then share one object and its current index.
	 */
	private Playlist playlist;

	/**
	 * Set true only in onRetainCustomNonConfigurationInstance and reset to false in onPause.
	 */
	private boolean retainingInstance;
	/**
	 * True only after onServiceConnected; onServiceDisconnected and onStop clear it.
	 */
	private boolean serviceBound = false;
	/**
	 * Covers the gap between bindService and the connection callback, so onStart does not bind the
	 * player twice while a bind is still pending.
	 */
	private boolean bindRequested = false;
	/**
	 * Set as soon as bindService is called in onStart, not when the connection arrives, so it
	 * means a cache bind has been issued.
	 */
	private boolean cacheBound;

	/**
	 * Whether the options menu keeps its refresh item; it is set only when the playlist is
	 * expandable and is saved across recreation.
	 */
	private boolean needRefreshAction;
	/**
	 * Null whenever the refresh item was removed from the menu or the menu has not been built yet.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Remembers a spinner request made while refreshMenuItem was null; onCreateOptionsMenu applies
	 * it once the item exists.
	 */
	private boolean refreshSpinning;

	/**
	 * Player binding. It reconciles this activity's playlist with the one the service already
	 * holds, then performs any pending auto-play.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
			serviceBound = true;
			// Called before the playlists are reconciled, so isPlaylistPlaying here still compares
			// the service's playlist with the one the activity built.
			updatePlaybackUi();

			if (audioService != null) {
				// When our playlist is loaded in the service and paused, the time text starts
				// blinking, the same as on a Paused broadcast.
				if (isPlaylistPlaying()) {
					if (audioService.getState() == AudioService.PlaybackState.Paused) {
						if (blinkTimer != null) {
							blinkTimer.start();
						}
					}
				}
			}

			// Three cases: if the service holds a non-empty playlist that isSameAs ours, the
			// activity adopts the service's instance and points the adapter at it; if the service
			// holds none or an empty one, it is given ours; if it holds a different list, neither
			// side changes.
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					if (playlist.isSameAs(servicePlaylist)) {
						playlist = servicePlaylist;
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
				}

				// A track index from the launch intent takes priority over pendingAutoPlay, which
				// starts at index 0. Both are cleared afterwards so auto-play happens at most once
				// per launch.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					pendingAutoPlay = false;
				} else if (pendingAutoPlay) {
					playTrack(0);
					pendingAutoPlay = false;
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			// Only the flag is cleared; audioService keeps its reference until onDestroy.
			serviceBound = false;
		}
	};

	/**
	 * Cache binding. On connect it prepares the cache service's record files and starts the
	 * background reconciliation in CacheSyncTask.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
			cacheBound = true;

			// Order matters: the service switches files and requests the load before CacheSyncTask
			// starts reading cache items through the activity's audioCacheService field.
			audioCacheService.switchToFile("audio_cache.dat");
			audioCacheService.requestLoad(STREAM_PLAYER_CACHE_FILENAME);
			cacheSyncTask = new CacheSyncTask();
			// The task reads the playlist and both services through this reference, so it is set
			// before execute.
			cacheSyncTask.activity = Radio6133.this;
			cacheSyncTask.execute();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			// The observer is dropped together with the binding.
			cacheObserver = null;
		}
	};

	/**
	 * These flags gate both the context menu entries and their handlers in onContextItemSelected;
	 * all start true and nothing in this class changes them.
	 */
	private boolean canSetRingtone = true;
	private boolean canSetNotificationSound = true;
	private boolean canSetAlarmSound = true;
	private boolean canShare = true;
	/**
	 * Controls whether the share action is pinned to the toolbar or removed from the options menu.
	 */
	private boolean showShareItem = true;

	/**
	 * Bundle keys for the pending info item, the last stream uri with no usable info, and whether
	 * dialog 2 is showing.
	 */
	private static final String GETTING_INFO_STATE = "GettingTrackInfo";
	private static final String LAST_BAD_HTML_STATE = "LastBad7Html";
	private static final String SHOWING_INFO_STATE = "ShowingTrackInfo";
	/**
	 * The item whose details are being fetched for dialog 3. It is non-null while a fetch is
	 * pending and is saved in the instance state, so a recreated activity treats the fetch as
	 * pending. showTrackInfo, the progress dialog's cancel, a failed asset open and onDestroy
	 * clear it.
	 */
	AudioItem infoItem;
	/**
	 * Volatile, so a write from any thread is seen by the next read; isNewBadHtml compares a
	 * stream uri with it to decide whether to fetch stream info again.
	 */
	volatile String lastBadHtml;

	/**
	 * True while dialog 2 is meant to be visible; its OK button and cancel listener clear it, and
	 * onPrepareDialog fills the dialog only when it is set.
	 */
	boolean showingTrackInfo;

	/**
	 * Last text passed to setTrackTitle, saved and restored so a recreated activity shows the same
	 * title.
	 */
	private String statusText;

	/**
	 * Cached lookup of the title view. Setting it to null makes setTrackTitle look it up again and
	 * makes updatePlaybackUi rewrite the title from the service.
	 */
	private TextView titleView;

	/**
	 * Content view of dialog 2, inflated in onCreateDialog and filled on each showing by
	 * onPrepareDialog.
	 */
	private View trackInfoView;

	/**
	 * Both views are looked up lazily; onStop nulls seekBar so it is looked up again after a
	 * restart.
	 */
	private SeekBar seekBar;
	private TextView timeView;

	/**
	 * Current blink phase; each tick shows or hides the time view by this flag and then flips it.
	 */
	private boolean timeBlinkOn = false;
	/**
	 * Flashes the elapsed time while playback is paused. For example, from phase false the first
	 * tick hides the view and the next one shows it again. The Playing, Stopped and Preparing
	 * states stop it and force the view visible.
	 */
	private Blinker blinkTimer = new Blinker(new Runnable() {
		@Override
		public void run() {
			if (timeView != null) {
				timeView.setVisibility(timeBlinkOn ? View.VISIBLE : View.INVISIBLE);
				timeBlinkOn = !timeBlinkOn;
			}
		}
	});

	/**
	 * Constructed on the thread that creates the activity, the main thread, so runnables posted
	 * from loader callbacks run on the UI thread.
	 */
	private final Handler handler = new Handler();
	/**
	 * Polls the service position once per second and reschedules itself only while the service
	 * reports playing, so the chain ends by itself after a pause or stop. A position of -1 means
	 * none is available and shows as 0:00.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int seekPosition = audioService.getPosition();
					if (seekPosition != -1) {
						seekBar.setProgress(seekPosition);
						setTimeText(TimeFormatter.format(seekPosition));
					} else {
						seekBar.setProgress(seekPosition);
						setTimeText("0:00");
					}

					if (audioService.isPlaying()) {
						// The chain is posted on the seek bar when one exists and on the time view
						// otherwise.
						seekBar.postDelayed(this, 1000);
					}
				} else {
					int seekPosition = audioService.getPosition();
					if (seekPosition != -1) {
						setTimeText(TimeFormatter.format(seekPosition));
					} else {
						setTimeText("0:00");
					}

					if (audioService.isPlaying()) {
						timeView.postDelayed(this, 1000);
					}
				}
			}
		}
	};

	/**
	 * Keys in this activity's private preferences for the playlist playback state, the current
	 * track index and the first visible list row.
	 */
	private static final String PLAYER_STATE_PREF = "playerState";
	private static final String CURRENT_TRACK_PREF = "currentTrack";
	private static final String LIST_INDEX_PREF = "listIndex";

	/**
	 * Play and pause buttons are toggled against each other by updatePlayPauseButtons; the stop
	 * button stays visible.
	 */
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;

	/**
	 * Builds the share or now-playing line from a track. Title "Song", album "Best", year "1999"
	 * and an empty detail give "Song (Best, 1999)"; a remote item also gets a space and its uri
	 * appended. With no title the uri alone is used, or an empty string if the uri is null or
	 * empty. The result is formatted into the listening_to resource, and a null item formats an
	 * empty string.
	 */
	private String buildNowPlayingText(AudioItem trackItem) {
		String text = "";
		if (trackItem != null) {
			text = trackItem.title;
			if (text != null && text.length() > 0) {
				String album = trackItem.album;
				String year = trackItem.year;
				String shoutcast = trackItem.detail;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				boolean hasShoutcast = shoutcast != null && shoutcast.length() > 0;

				// Only the non-empty parts go inside the parentheses, joined by ", " in the order
				// album, year, detail; when all three are empty, no parentheses are added.
				if (hasAlbum || hasYear || hasShoutcast) {
					text += " (";
					if (hasAlbum) {
						text += album;
						if (hasYear) {
							text += ", " + year;
						}
						if (hasShoutcast) {
							text += ", " + shoutcast;
						}
					} else if (hasYear) {
						text += year;

						if (hasShoutcast) {
							text += ", " + shoutcast;
						}
					} else if (hasShoutcast) {
						text += shoutcast;
					}
					text += ")";
				}
				if (trackItem.isRemote()) {
					if (text.length() > 0) {
						text += " ";
					}
					text += trackItem.uri;
				}
			} else {
				text = trackItem.uri;
				if (text == null || text.length() == 0) {
					text = "";
				}
			}
		}
		text = getString(R.string.listening_to, text);
		return text;
	}

	/**
	 * Stores the ringtone type (1 to 3) and the track so they survive the permission round trip,
	 * then makes sure external storage can be written. The type doubles as the permission request
	 * code, so onRequestPermissionsResult can map the answer back to a sound type.
	 */
	private void applySoundWithPermission(int ringtoneType, int trackIndex) {
		pendingRequestCode = ringtoneType;
		pendingTrackIndex = trackIndex;

		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {
			// When a rationale is due, a dialog asks first. OK requests the permission; Cancel,
			// any other button or dismissing the dialog clears the pending pair.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnClickListener pl = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Radio6133.this,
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
                };

				DialogInterface.OnCancelListener cl = new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
					}
				};

				showPermissionDialog(getString(R.string.file_save_permission_request), pl, cl);
				return;
			} else {
				// With no rationale to show, the request goes straight to the system dialog, and
				// the result arrives in onRequestPermissionsResult.
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						ringtoneType);
				return;
			}
		}

        // Permission already granted: 1, 2 and 3 map to the ringtone, notification and alarm
        // types, the same numbers the context menu uses as group ids.
        switch (ringtoneType) {
            case 1:
			    setTrackAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
			    setTrackAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
			    setTrackAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
        }

		// Cleared so that a later onActivityResult or permission result cannot replay this
		// request.
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * Handles the player controls and the shuffle and repeat indicators; a null view is ignored.
	 */
	@Override
	public void onClick(View v) {
		if (v == null) {
			return;
		}

		int id = v.getId();
		if (id == R.id.play) {
			if (audioService != null) {
				// Play always pushes this activity's playlist into the service, replacing whatever
				// it held, and asks it to play the playlist's current index, or index 0 when there
				// is no playlist.
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				int index = 0;
				if (playlist != null) {
					index = playlist.getCurrentIndex();
				}
				intent.putExtra("com.mivorio.dev130378.app172387.extra.TRACK_INDEX", index);

				intent.putExtra("com.mivorio.dev130378.app172387.extra.PLAYER_TYPE", 3);
				startService(intent);

				getEventName();
				getActivityTitleForAnalytics();
			}
		} else if (id == R.id.pause) {
			if (audioService != null) {
				// Pause and stop only send the service's own action intents; the UI follows from
				// the STATE_CHANGED broadcasts.
				Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(intent);
			}
		} else if (id == R.id.stop) {
			if (audioService != null) {
				Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
		} else if (id == R.id.prev) {
			// While the service is playing this playlist, previous and next go to the service.
			// Otherwise only the local cursor moves and the list is redrawn, without starting
			// playback.
			if (isPlaylistPlaying()) {
				Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
				startService(intent);
			} else {
				if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
					toast.show();
				}
			}
		} else if (id == R.id.next) {
			if (isPlaylistPlaying()) {
				Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				startService(intent);
			} else {
				if (playlist != null) {
					playlist.advance(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
					toast.show();
				}
			}
		} else if (id == R.id.indicator_shuffle) {
			// Shuffle toggles between two modes: SEQUENTIAL becomes SHUFFLE, and any other mode
			// becomes SEQUENTIAL, each with its own toast.
			Playlist.ShuffleMode shuffle = getShuffleMode();
			boolean on = shuffle == Playlist.ShuffleMode.SEQUENTIAL;
			setShuffleMode(on ? Playlist.ShuffleMode.SHUFFLE : Playlist.ShuffleMode.SEQUENTIAL,
					getString(on ? R.string.audio_shuffle_is_on : R.string.audio_shuffle_is_off));
		} else if (id == R.id.indicator_repeat) {
			// Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF. It starts from the
			// stored REPEAT_MODE preference, default OFF, which must hold a RepeatMode constant
			// name or valueOf throws.
			Playlist.RepeatMode repeat = Playlist.RepeatMode.valueOf(getAudioPreferences().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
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
			}
		}
	}

	/**
	 * Set false in onCreate; when true, the next service connection or adapter refresh plays from
	 * index 0.
	 */
	private boolean pendingAutoPlay;
	/**
	 * Track index from the launch intent's AutoPlayTrack extra; -1 means none. It is consumed once
	 * by onServiceConnected or refreshPlaylistAdapter.
	 */
	private int autoPlayTrack = -1;
	/**
	 * Decided in onCreate from the track type and file arrays and saved across recreation; it
	 * enables the manager-based load, save and expand path.
	 */
	private boolean playlistExpandable;
	/**
	 * Ringtone type 1 to 3 waiting for a permission, or -1; pendingTrackIndex is the list position
	 * it applies to. The two are always set and cleared together.
	 */
	private int pendingRequestCode = -1;
	private int pendingTrackIndex = -1;
	/**
	 * Refreshed from PodcastPreferences on each onStart.
	 */
	private PlayerType streamMode = PlayerType.STREAM;

	@Override
	public void onItemClick(int itemIndex) {
		// Negative positions, such as RecyclerView.NO_POSITION, are ignored.
		if (itemIndex < 0) {
			return;
		}

		playTrack(itemIndex);

		getEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Each entry's item id carries the list position and its group id carries the action: 6 info,
	 * 1 ringtone, 2 notification, 3 alarm, 4 share. onContextItemSelected decodes the same pair.
	 * Entries are added only for a valid index, and the ringtone entry also requires telephony.
	 */
	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int position) {
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if (canSetRingtone) {
				if (hasTelephony()) {
					menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
				}
			}

			if (canSetNotificationSound) {
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}

			if (canSetAlarmSound) {
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}

			if (canShare) {
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio6133_activity_title);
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
		return parentHelper.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * Return from the system write-settings screen opened by requestWriteSettingsPermission. If
	 * the permission is now granted and a request is pending, the flow continues with the storage
	 * check; otherwise the pending pair is dropped.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		if (requestCode == SET_WRITE_SETTINGS) {
			if (canWriteSystemSettings()) {
				if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
					applySoundWithPermission(pendingRequestCode, pendingTrackIndex);
				}
			} else {
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, intent);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * The item id is the list position and the group id the action (see onCreateItemContextMenu).
	 * Groups 11 to 19 cover download-and-play, download, cancel download, play, pause, stop, reset
	 * progress and delete cached file. A recognised group that falls through to break still
	 * returns true at the end; only id -1 and unknown groups reach super.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int position = item.getItemId();

		if (position == -1) {
			return super.onContextItemSelected(item);
		}

		int group = item.getGroupId();
		if (group == 6) {
			if (playlist != null) {
				AudioItem trackItem = playlist.getItem(position);
				if (trackItem != null) {
					// Recording the item before showDialog(3) matters, because onPrepareDialog for
					// that dialog reads infoItem to start the fetch.
					infoItem = trackItem;
					showDialog(3);
				}
			}
		} else {
			switch (group) {
				case 1:
					// Sound actions need two permissions in turn: write-settings first, here or
					// through onActivityResult, then external storage in applySoundWithPermission.
					if (canSetRingtone) {
						if (canWriteSystemSettings()) {
							applySoundWithPermission(1, position);
						} else {
							requestWriteSettingsPermission(1, position);
						}
						return true;
					}
					break;
				case 2:
					if (canSetNotificationSound) {
						if (canWriteSystemSettings()) {
							applySoundWithPermission(2, position);
						} else {
							requestWriteSettingsPermission(2, position);
						}
						return true;
					}
					break;
				case 3:
					if (canSetAlarmSound) {
						if (canWriteSystemSettings()) {
							applySoundWithPermission(3, position);
						} else {
							requestWriteSettingsPermission(3, position);
						}
                        return true;
                    }
                    break;
                case 4:
                {
                    if (canShare) {
						Intent sendIntent = null;
                        if (playlist != null) {
                            AudioItem trackItem = playlist.getItem(position);
                            if (trackItem != null) {
                                String text = buildNowPlayingText(trackItem);
                                // Falls back to a listening_to line naming the app when the track
                                // yields no text.
                                if (text.length() == 0) {
                                    String appName = AppColors.getAppName(this, accentColor);
                                    text = getString(R.string.listening_to, appName);
                                }

								sendIntent = new Intent();
                                sendIntent.setAction(Intent.ACTION_SEND);
                                sendIntent.setType("text/plain");
								sendIntent.putExtra(Intent.EXTRA_TEXT, text);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

						if (sendIntent != null) {
							startActivity(sendIntent);
							return true;
						}
                    }
                    break;
                }
				// Queue, download, then play: only for downloadable items that are not live
				// streams. The play request is wrapped in a PendingIntent that the cache service
				// fires when the download allows it.
				case 11: {
					if (playlist != null) {
						AudioItem queueItem = playlist.getItem(position);
						if (queueItem != null && queueItem.isDownloadable() && !queueItem.type.isLiveStream()) {
							// Fresh request codes from RequestCodes.next keep this PendingIntent
							// and the load one below distinct; getService with the same request
							// code and an equal intent would return the same token.
							int requestCode = RequestCodes.next();
							Playlist queuePlaylist = playlist;
							String queueTitle = queueItem.title;
							Intent audioIntent = new Intent("com.mivorio.dev130378.app172387.audio.action.PLAY", null,
									this, AudioService.class);
							audioIntent.putExtra("com.mivorio.dev130378.app172387.extra.TRACK_INDEX", position);
							audioIntent.putExtra("com.mivorio.dev130378.app172387.extra.PLAYER_TYPE", 3);

							if (queuePlaylist != null) {
								audioIntent.putExtra("com.mivorio.dev130378.app172387.extra.PLAYLIST_ID",
										queuePlaylist.id);
							}

							audioIntent.putExtra("com.mivorio.dev130378.app172387.extra.PLAYLIST_MANAGER_PREFIX",
									Radio6133_PlaylistManager.getActionPrefix());

							if (queueTitle != null && !queueTitle.isEmpty()) {
								audioIntent.putExtra("com.mivorio.dev130378.app172387.extra.TITLE", queueTitle);
							}

							// Lets the audio service reload the saved playlist file by name when
							// it handles the play request.
							Intent loadIntent = Radio6133_PlaylistManager.createLoadIntent(this, PLAYLIST_FILE_NAME);
							PendingIntent pending = PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0);
							audioIntent.putExtra("com.mivorio.dev130378.app172387.extra.PLAYLIST_LOAD_INTENT", pending);

							PendingIntent audioPending = PendingIntent.getService(this, requestCode, audioIntent, 0);

							if (audioPending != null) {
								// The bound cache service is used directly; otherwise a DOWNLOAD
								// intent with AUTOPLAY true carries the same PendingIntent.
								if (audioCacheService != null) {
									audioCacheService.download(queueItem.uri, false, true, audioPending);
								} else {
									Intent intent = new Intent("com.mivorio.dev130378.app172387.AudioCache.action.DOWNLOAD",
											null, getApplicationContext(), AudioCacheService.class);
									intent.putExtra("com.mivorio.dev130378.app172387.extra.FROM_URI", queueItem.uri);
									intent.putExtra("com.mivorio.dev130378.app172387.extra.AUTOPLAY", true);
									intent.putExtra("com.mivorio.dev130378.app172387.extra.AUTOPLAY_INTENT", audioPending);
									startService(intent);
								}

								getEventName();
								getActivityTitleForAnalytics();
							} else {
								Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							}

							return true;
						}
					}
					break;
				}
				// Download only: the same item checks as group 11, but AUTOPLAY is false and no
				// play intent is attached.
				case 12:
					if (playlist != null) {
						AudioItem queueItem = playlist.getItem(position);
						if (queueItem != null && queueItem.isDownloadable() && !queueItem.type.isLiveStream()) {
							if (audioCacheService != null) {
								audioCacheService.downloadFile(queueItem.uri);
							} else {
								Intent intent = new Intent("com.mivorio.dev130378.app172387.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.mivorio.dev130378.app172387.extra.FROM_URI", queueItem.uri);
								intent.putExtra("com.mivorio.dev130378.app172387.extra.AUTOPLAY", false);
								startService(intent);
							}

							return true;
						}
					}
					break;
				case 13:
					// Cancelling needs the bound cache service; without it the selection is still
					// consumed by the final return.
					if (playlist != null && audioCacheService != null) {
						AudioItem stopItem = playlist.getItem(position);
						if (stopItem != null) {
							audioCacheService.cancelDownload(stopItem.uri);
							return true;
						}
					}
					break;
				case 14:
				case 15:
					playTrack(position);
					getEventName();
					getActivityTitleForAnalytics();
					return true;
				// Pause and stop act only when the chosen row is the current track of the playlist
				// the service holds.
				case 16:
					if (audioService != null && playlist != null) {
						boolean isTrackAudible = playlist.isSameAs(audioService.getPlaylist())
								&& playlist.isCurrentIndex(position);
						if (isTrackAudible) {
							audioService.playerType = 3;
							audioService.setAutoPlay(false);
							Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
							startService(intent);
							return true;
						}
					}
					break;
				case 17:
					if (audioService != null && playlist != null) {
						boolean isTrackAudible = playlist.isSameAs(audioService.getPlaylist())
								&& playlist.isCurrentIndex(position);
						if (isTrackAudible) {
							audioService.playerType = 3;
							audioService.setAutoPlay(false);
							Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
							startService(intent);
							return true;
						}
					}
					break;
                // Reset progress: stops the row's track if it is the one playing, and sets its
                // cached progress to 0 when the cache service is bound. The list is redrawn and
                // true returned only when something changed and an adapter exists.
                case 18: {
                    boolean needRefresh = false;
                    if (audioService != null && playlist != null) {
                        boolean isTrackAudible = playlist.isSameAs(audioService.getPlaylist())
                                && playlist.isCurrentIndex(position);
                        if (isTrackAudible) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            audioService.stopPlayback();

                            if (audioCacheService != null) {
                                String uri = playlist.getUri(position);
                                audioCacheService.updateProgress(uri, 0);
                            }
                            needRefresh = true;
                        } else {
                            if (audioCacheService != null) {
                                String uri = playlist.getUri(position);
                                audioCacheService.updateProgress(uri, 0);
                                needRefresh = true;
                            }
                        }

                        if (needRefresh) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                                return true;
                            }
                        }
                    }
                    break;
                }
				case 19:
					if (playlist != null) {
						AudioItem deleteItem = playlist.getItem(position);
						if (deleteItem != null) {
							if (audioCacheService != null) {
								audioCacheService.deleteCachedFile(deleteItem.uri);
							} else {
								Intent intent = new Intent("com.mivorio.dev130378.app172387.AudioCache.action.DELETE",
										null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.mivorio.dev130378.app172387.extra.FROM_URI", deleteItem.uri);
								startService(intent);
							}

							return true;
						}
					}
					break;
				default:
					return super.onContextItemSelected(item);
            }
        }

		return true;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must be set here because onStart registers all three receivers through it.
		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Radio6133_activity_title);

		// Inflates the player controls into the stub; when inflation yields no view, the stub is
		// hidden.
		ViewStub control = (ViewStub) findViewById(R.id.music_controls);
		if (control != null) {
			control.setLayoutResource(R.layout.radio_controls);
			// With NO_ID the inflated controls keep the id declared in radio_controls.
			control.setInflatedId(View.NO_ID);
			View controlView = control.inflate();
			if (controlView == null) {
				control.setVisibility(View.GONE);
			}
		}

		// The buttons are looked up only after the stub is inflated, because they live in
		// radio_controls.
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
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

        if (accentColor == -1) {
            accentColor = AppColors.getDefaultColor(this);
        }

        // Restores the info dialog state, the title text, the spinner and refresh flags, and the
        // expandable flag saved in onSaveInstanceState.
        boolean infoPending;
        if (savedInstanceState != null) {
			infoPending = savedInstanceState.getBoolean(SHOWING_INFO_STATE);
			showingTrackInfo = infoPending;
			lastBadHtml = savedInstanceState.getString(LAST_BAD_HTML_STATE);
			infoItem = (AudioItem) savedInstanceState.getParcelable(GETTING_INFO_STATE);
			// A saved in-flight item counts as info pending even when dialog 2 was not showing.
			if (infoItem != null) {
				infoPending = true;
			}
			trackInfoTitle = savedInstanceState.getString(InfoDialogState.TITLE_STATE);
			trackInfoAlbum = savedInstanceState.getString(InfoDialogState.ALBUM_STATE);
			trackInfoArtist = savedInstanceState.getString(InfoDialogState.ARTIST_STATE);
			trackInfoYear = savedInstanceState.getString(InfoDialogState.YEAR_STATE);
			trackInfoShoutcast = savedInstanceState.getString(InfoDialogState.SHOUTCAST_STATE);
			trackInfoDescription = savedInstanceState.getString(InfoDialogState.DESCRIPTION_STATE);
			trackInfoScrollY = savedInstanceState.getInt(InfoDialogState.SCROLL_STATE, 0);

			statusText = savedInstanceState.getString(STATUS_TEXT_STATE);
			if (statusText != null) {
				setTrackTitle(statusText);
			}

			refreshSpinning = savedInstanceState.getBoolean(PROGRESS_SPINNING_STATE);
			needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_STATE);

			playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_EXPANDABLE_STATE);
		} else {
			infoPending = false;
		}

		Intent intent = getIntent();
		if (intent != null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
		}

		pendingAutoPlay = false;

		// When the manager is already loading or expanding, as after a rotation, no new request is
		// sent. On a fresh start the expandable flag is still decided, and the spinner is
		// requested if an expand is running; since the menu is not built yet, updateRefreshMenu
		// only records it.
		if (Radio6133_PlaylistManager.isLoadingOrExpanding(this)) {
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Radio6133_track_types,
						R.array.Radio6133_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Radio6133_PlaylistManager.isExpanding(this)) {
				updateRefreshMenu();
			}
		} else {
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio6133_track_types,
					R.array.Radio6133_track_files);
			if (playlistExpandable) {
				// The maximum file age is 1000*60*60*24 = 86,400,000 ms, one day. When track info
				// is showing or pending, 0 is passed instead. The long cast keeps the arithmetic
				// in long.
				long loadThresholdMs = !showingTrackInfo && !infoPending ? (long)1000 * 60 * 60 * 24 : 0;
				needRefreshAction = true;
				loadPlaylistFile(loadThresholdMs);
			} else {
				// Non-expandable playlists are built synchronously from four resource arrays, with
				// the same path, source, shuffle mode, repeat OFF and id that expandPlaylist gives
				// its seed playlist.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.path = "Radio6133/radio_playlist_172387_130378_6133";
				Playlist.PlaylistExpander loaded = expander.fromResources(this, R.array.Radio6133_track_files,
						R.array.Radio6133_track_titles, R.array.Radio6133_track_descriptions,
						R.array.Radio6133_track_types);
				loaded.source = Playlist.PlaylistSource.AUTOMATIC;
				loaded.shuffleMode = getShuffleMode();
				loaded.repeatMode = Playlist.RepeatMode.OFF;
				loaded.id = getClass().getName();
				playlist = loaded.build();

				refreshPlaylistAdapter();
			}
		}

		// Hardware volume keys adjust the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdLoader.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        WindowManager mgr = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = mgr.getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 makes applyToolbarColor resolve the text colour from the toolbar theme.
        applyToolbarColor(-1);
	}

    /**
     * Dialog 2 shows the track details and dialog 3 shows progress while they load. Both are
     * managed dialogs, so onPrepareDialog runs before each showing.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        if (id > 0) {
            switch (id) {
                case 2: {
                    DialogInterface.OnClickListener pl = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            showingTrackInfo = false;
                        }
                    };

                    DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    };

                    // Inflated with no parent because the AlertDialog supplies the container;
                    // onPrepareDialog fills it on every showing.
                    trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                    Dialog dialog = new AlertDialog.Builder(this)
                            .setTitle(R.string.track_info_dialog_title)
                            .setView(trackInfoView)
                            .setPositiveButton(android.R.string.ok, pl)
                            .setOnCancelListener(cancelListener)
                            .create();
                    return dialog;
                }
                case 3: {
                    ProgressDialog dialog = new ProgressDialog(this);
                    dialog.setMessage(getString(R.string.getting_track_info));
                    dialog.setIndeterminate(true);
                    dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            // Cancelling the progress dialog stops the loader, forgets the item
                            // and removes the dialog so the next showDialog(3) builds a fresh one;
                            // with no loader running, nothing happens.
                            if (pendingLoader != null) {
                                pendingLoader.cancel(true);
                                pendingLoader = null;
                                infoItem = null;
                                removeDialog(3);
                            }
                        }
                    });
                    return dialog;
                }
            }
        }

        return super.onCreateDialog(id);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // The share item is pinned to the action bar with its icon, or removed when showShareItem
        // is false.
        if (showShareItem) {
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

        // The refresh item is kept only for expandable playlists, and a spinner requested earlier
        // is applied now that the item exists.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshSpinning) {
                updateRefreshMenu();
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
		AdLoader.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	protected void onDestroy() {
		if (pendingLoader != null) {
			pendingLoader.cancel(true);
			pendingLoader = null;
		}
		infoItem = null;
		audioService = null;
		super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Radio6133 activity = this;

		boolean playlistOptionsSelected = true;

		int id = item.getItemId();
		if (id == R.id.goto_current_track) {
			Toast toast = Toast.makeText(activity, R.string.no_current_track, Toast.LENGTH_LONG);
			toast.show();
		} else if (id == R.id.refresh) {
			// The list position is saved before the expand request.
			savePlaybackState();
			expandPlaylist();
			getEventName();
			getActivityTitleForAnalytics();
		} else if (id == R.id.repeat_mode_all) {
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
			} else {
				playlistOptionsSelected = false;
			}
		} else if (id == R.id.repeat_mode_off) {
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
			} else {
				playlistOptionsSelected = false;
			}
		} else if (id == R.id.repeat_mode_single) {
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
			} else {
				playlistOptionsSelected = false;
			}
		} else if (id == R.id.shuffle_mode_off) {
			// The shuffle items set the flag false, so after switching mode the item is also
			// offered to super, whose answer becomes the return value.
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			playlistOptionsSelected = false;
		} else if (id == R.id.shuffle_mode_on) {
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			playlistOptionsSelected = false;
		} else if (id == R.id.share) {
			String subject = "";
			// While the service is active, the share text comes from its now-playing text (unless
			// that is the no_track string) plus a remote item's uri. Otherwise it comes from the
			// playlist's current item, and finally from the app name.
			if (audioService != null && audioService.isActive()) {
				String title = audioService.getNowPlayingText();
				if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
					subject = getString(R.string.listening_to, title);
				}

				AudioItem currentItem = audioService.getCurrentItem();
				if (currentItem != null && currentItem.isRemote()) {
					if (subject.length() > 0) {
						subject += " ";
					}

					subject += currentItem.uri;
				}
			} else if (playlist != null && playlist.getCurrentIndex() != -1) {
				AudioItem currentTrack = playlist.getCurrentItem();
				subject = buildNowPlayingText(currentTrack);
			}

			if (subject.length() == 0) {
				String appName = AppColors.getAppName(this, accentColor);
				subject = getString(R.string.listening_to, appName);
			}

			Intent sendIntent = new Intent();
			sendIntent.setAction(Intent.ACTION_SEND);
			sendIntent.setType("text/plain");
			sendIntent.putExtra(Intent.EXTRA_TEXT, subject);
			startActivity(sendIntent);
		} else if (id == R.id.stop) {
			if (audioService != null) {
				Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
            }
        } else {
            playlistOptionsSelected = false;
        }

        // Items handled here return true; everything else, including the shuffle items, returns
        // whatever super returns.
        if (!playlistOptionsSelected) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
        } else {
            return true;
        }
        return false;
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Saves the list position and the playlist's playback state each time the activity leaves
		// the foreground.
		savePlaybackState();
		retainingInstance = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		if (id == 2) {
			// Each of the five sections (artist, album, year, stream detail, description) shows
			// its heading, divider and text only when its string is non-empty. The title falls
			// back to track_has_no_title.
			if (showingTrackInfo && trackInfoView != null) {
				TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (titleText != null) {
					String title = trackInfoTitle;
					if (title == null || title.length() == 0) {
						title = getString(R.string.track_has_no_title);
					}

					titleText.setText(title);
				}

				View heading = trackInfoView.findViewById(R.id.artist_heading);
				View line = trackInfoView.findViewById(R.id.artist_line);
				TextView formText = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist == null || trackInfoArtist.length() <= 0) {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (formText != null) {
						formText.setVisibility(View.GONE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (formText != null) {
						formText.setText(trackInfoArtist);
						formText.setVisibility(View.VISIBLE);
					}
				}

				heading = trackInfoView.findViewById(R.id.album_heading);
				line = trackInfoView.findViewById(R.id.album_line);
				formText = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum == null || trackInfoAlbum.length() <= 0) {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (formText != null) {
						formText.setVisibility(View.GONE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (formText != null) {
						formText.setText(trackInfoAlbum);
						formText.setVisibility(View.VISIBLE);
					}
				}

				heading = trackInfoView.findViewById(R.id.year_heading);
				line = trackInfoView.findViewById(R.id.year_line);
				formText = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear == null || trackInfoYear.length() <= 0) {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (formText != null) {
						formText.setVisibility(View.GONE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (formText != null) {
						formText.setText(trackInfoYear);
						formText.setVisibility(View.VISIBLE);
					}
				}

				heading = trackInfoView.findViewById(R.id.shoutcast_heading);
				line = trackInfoView.findViewById(R.id.shoutcast_line);
				formText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast == null || trackInfoShoutcast.length() <= 0) {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (formText != null) {
						formText.setVisibility(View.GONE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (formText != null) {
						formText.setText(trackInfoShoutcast);
						formText.setVisibility(View.VISIBLE);
					}
				}

				heading = trackInfoView.findViewById(R.id.description_heading);
				line = trackInfoView.findViewById(R.id.description_line);
				formText = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription == null || trackInfoDescription.length() <= 0) {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (formText != null) {
						formText.setVisibility(View.GONE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (formText != null) {
						formText.setText(trackInfoDescription);
						formText.setVisibility(View.VISIBLE);

						final ScrollView scroller = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scroller != null) {
							// Posted so the scroll runs after the new text is laid out;
							// trackInfoScrollY is 0 for freshly fetched info and the saved offset
							// after recreation.
							scroller.post(new Runnable() {
								@Override
								public void run() {
									scroller.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				}
			}
		}

		// Showing dialog 3 starts the fetch. Live streams query stream info, assets are read from
		// a file descriptor, and anything else is fetched remotely. A null item posts the error
		// runnable instead.
		if (id == 3) {
			AudioItem gettingInfo = infoItem;
			if (gettingInfo == null) {
				if (handler != null) {
					handler.post(new Radio6133_TrackInfoErrorRunnable(this));
				}
			} else {
				if (gettingInfo.type.isLiveStream()) {
					// A stream whose uri matches lastBadHtml skips the network fetch and shows
					// empty stream info at once.
					if (isNewBadHtml(gettingInfo.uri)) {
						infoItem = gettingInfo;
						final String shoutcastUri = gettingInfo.uri;
						final StreamInfoTask.ResultListener listener = new Radio6133_ShoutcastListener(this, gettingInfo);
						StreamInfoTask loader = new StreamInfoTask(listener);
						pendingLoader = loader;
						loader.execute(shoutcastUri);
                    } else {
                        showTrackInfo(gettingInfo, ShoutcastInfo.empty());
                    }
                } else {
                    infoItem = gettingInfo;
                    final TrackInfoCallback listener = new Radio6133_TrackInfoCallback(this, gettingInfo);
                    if (gettingInfo.isAsset()) {
                        AudioMetadataTask loader = new AudioMetadataTask(listener);
                        pendingLoader = loader;
                        try {
                            String uri = gettingInfo.uri;
                            // Asset path is folder plus "/" plus uri, or the uri alone when the
                            // folder is null or empty; folder "audio" and uri "a.mp3" give
                            // "audio/a.mp3".
                            String audioFolder = playlist != null ? playlist.folder : null;

                            String assetPath;
                            if ((audioFolder == null) || ("".equals(audioFolder))) {
                                assetPath = uri;
                            } else {
                                assetPath = audioFolder + "/" + uri;
                            }

                            AssetFileDescriptor fd = getAssets().openFd(assetPath);
                            loader.execute(fd);
                        } catch (IOException e1) {
                            e1.printStackTrace();
                            pendingLoader = null;
                            infoItem = null;
                            if (handler != null) {
                                handler.post(new Radio6133_TrackInfoRunnable(this, gettingInfo));
                            }
                            return;
                        }
                    } else {
                        RemoteTrackInfoTask loader = new RemoteTrackInfoTask(listener);
                        pendingLoader = loader;
                        loader.execute(gettingInfo.uri);
                    }
                }
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

	/**
	 * Request codes 1 to 3 are the ringtone types from applySoundWithPermission. A grant applies
	 * the sound to pendingTrackIndex, and a denial does nothing. The pending pair is cleared
	 * whatever the result, including for codes passed to super.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode,
										   String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case 1: {
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}

			case 2: {
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}

			case 3: {
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			}

			default: {
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
			}
		}

		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * On return from the background, an expandable playlist is refreshed according to the
	 * manager's last status: EXPANDED expands again, SAVED reloads with the one-day maximum age,
	 * and other statuses do nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdLoader.reset();
			PlaylistStatus status = Radio6133_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylistFile((long)1000 * 60 * 60 * 24);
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
        // Marks that a configuration change is retaining the instance; onPause resets it.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle savedState) {
        super.onSaveInstanceState(savedState);

        if (infoItem != null) {
            savedState.putParcelable(GETTING_INFO_STATE, infoItem);
        }

        savedState.putString(LAST_BAD_HTML_STATE, lastBadHtml);
        savedState.putBoolean(SHOWING_INFO_STATE, showingTrackInfo);
        // The scroll offset is read from the live dialog view only while dialog 2 is showing;
        // otherwise the last stored value is saved.
        if (showingTrackInfo && trackInfoView != null) {
            View scroller = trackInfoView.findViewById(R.id.scrollview);
            if (scroller != null) {
                trackInfoScrollY = scroller.getScrollY();
                savedState.putInt(InfoDialogState.SCROLL_STATE, trackInfoScrollY);
            }
        }

        savedState.putString(InfoDialogState.TITLE_STATE, trackInfoTitle);
        savedState.putString(InfoDialogState.ALBUM_STATE, trackInfoAlbum);
        savedState.putString(InfoDialogState.ARTIST_STATE, trackInfoArtist);
        savedState.putString(InfoDialogState.YEAR_STATE, trackInfoYear);
        savedState.putString(InfoDialogState.SHOUTCAST_STATE, trackInfoShoutcast);
        savedState.putString(InfoDialogState.DESCRIPTION_STATE, trackInfoDescription);
        savedState.putBoolean(PROGRESS_SPINNING_STATE, refreshSpinning);
        savedState.putBoolean(NEED_REFRESH_STATE, needRefreshAction);
        savedState.putBoolean(PLAYLIST_EXPANDABLE_STATE, playlistExpandable);
        savedState.putString(STATUS_TEXT_STATE, statusText);
    }

	@Override
	protected void onStart() {
		super.onStart();
		streamMode = PodcastPreferences.getPlayerType(this);
        // The player is bound with the START action and player type 3 only when neither bound nor
        // already waiting, and BIND_AUTO_CREATE creates the service if needed.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("com.mivorio.dev130378.app172387.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.mivorio.dev130378.app172387.extra.PLAYER_TYPE", 3);

            bindService(intent, playerConnection, BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            cacheBound = true;
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        }

        // Each receiver is registered once per start; onStop unregisters it and sets the field to
        // null so the next onStart registers it again.
        if (audioReceiver == null) {
            IntentFilter filter = null;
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

		if (setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev130378.app172387.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev130378.app172387.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				broadcastManager.registerReceiver(setRingtoneReceiver, filter);
			}
		}

		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.mivorio.dev130378.app172387.Radio6133.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev130378.app172387.Radio6133.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev130378.app172387.Radio6133.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev130378.app172387.Radio6133.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev130378.app172387.Radio6133.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}

		// Before the player binding connects this does nothing; onServiceConnected calls it again.
		updatePlaybackUi();
	}

	@Override
	protected void onStop() {
		super.onStop();
		// The playlist is saved on stop unless the manager is already saving or expanding.
		if (playlistExpandable && !Radio6133_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylistFile();
		}

		if (cacheSyncTask != null) {
			// Stop the task
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// Unbinds when a bind was issued even if it never connected, and resets both flags so
		// onStart binds again.
		if (serviceBound || bindRequested) {
			unbindService(playerConnection);
			serviceBound = false;
			bindRequested = false;
		}
		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
			audioCacheService = null;
		}

		if (audioReceiver != null) {
			broadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}

		if (setRingtoneReceiver != null) {
			broadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		if (playlistReceiver != null) {
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// Stops the once-per-second chain on the time view and the blinking, leaving the time
		// visible.
		if (timeView != null) {
			timeView.removeCallbacks(progressUpdater);
		}
		if (blinkTimer != null) {
			blinkTimer.stop();
			if (timeView != null) {
				timeView.setVisibility(View.VISIBLE);
			}
		}

		// Forgets the cached views so they are looked up again after a restart.
		titleView = null;
		seekBar = null;

		stopRefreshSpinner();
	}

	@Override
	protected void onToolbarSwatchReady(int backColor, int titleColor) {
		// -1 means no background colour was found; the controls then keep their background and
		// only the text colour is applied.
		if (backColor != -1) {
			toolbarColor = backColor;
			LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
			if (controls != null) {
				controls.setBackgroundColor(toolbarColor);
			}
		}

		applyToolbarColor(titleColor);
	}

	@Override
	protected void onUserLeaveHint() {}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	private AudioServiceReceiver audioReceiver;

	/**
	 * Updates the controls from player broadcasts. Every action is ignored unless the service is
	 * playing this activity's playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (!isPlaylistPlaying()) {
				return;
			}

			if ("com.mivorio.dev130378.app172387.broadcast.STATE_CHANGED".equals(action)) {
				String stateString = intent.getStringExtra("com.mivorio.dev130378.app172387.extra.STATE");
				int playerType = intent.getIntExtra("com.mivorio.dev130378.app172387.extra.PLAYER_TYPE", 0);

				// The STATE extra must name a PlaybackState constant; valueOf throws on a missing
				// or unknown name.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
				switch (state) {
					case Playing:
						updatePlaybackUi();
						updatePlayPauseButtons(true);
						if (blinkTimer != null && timeView != null) {
							blinkTimer.stop();
							timeView.setVisibility(View.VISIBLE);
						}
						break;

					case Paused:
						updatePlayPauseButtons(false);
						if (blinkTimer != null) {
							blinkTimer.start();
						}
						break;

					// Stopped resets the seek bar and time to zero, stops blinking and blanks the
					// title unless it already shows no_track or was never set.
					case Stopped:
						if (Radio6133.this.seekBar == null) {
							Radio6133.this.seekBar = (SeekBar) findViewById(R.id.seekbar);
						}

						if (Radio6133.this.seekBar != null) {
							Radio6133.this.seekBar.setProgress(0);
						}

						setTimeText("0:00");

						updatePlayPauseButtons(false);
						if (blinkTimer != null && timeView != null) {
							blinkTimer.stop();
							timeView.setVisibility(View.VISIBLE);
						}
						if (statusText == null || statusText.equals(getString(R.string.no_track))) {
							// The no track is already showing
						} else {
							setTrackTitle("");
						}
						break;

					// Preparing shows the service's now-playing text, shows the pause button and
					// resets the position display.
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						if (blinkTimer != null && timeView != null) {
							blinkTimer.stop();
							timeView.setVisibility(View.VISIBLE);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setTimeText("0:00");
						break;

					default:
						break;
				}
				// The list is redrawn after every state change so rows can reflect the new state.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.mivorio.dev130378.app172387.broadcast.POSITION_CHANGED".equals(action)) {
				if (Radio6133.this.seekBar != null) {
					int position = intent.getIntExtra("com.mivorio.dev130378.app172387.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);

					setTimeText(TimeFormatter.format(position));
				} else {
					int position = intent.getIntExtra("com.mivorio.dev130378.app172387.extra.SEEK_POSITION", 0);
					setTimeText(TimeFormatter.format(position));
				}
			} else if ("com.mivorio.dev130378.app172387.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String titleText = intent.getStringExtra("com.mivorio.dev130378.app172387.extra.NOW_PLAYING_TEXT");
				// Empty text becomes the no_track string. When the service is stopped and the
				// title shows something else, the title is blanked instead.
				if (titleText == null || titleText.length() == 0) {
					titleText = getString(R.string.no_track);
				} else if (audioService != null &&
						audioService.getState() == AudioService.PlaybackState.Stopped) {
					if (Radio6133.this.statusText == null ||
							Radio6133.this.statusText.equals(getString(R.string.no_track))) {
						// The no track is already showing
					} else {
						titleText = "";
					}
				}

				setTrackTitle(titleText);
			} else if ("com.mivorio.dev130378.app172387.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.mivorio.dev130378.app172387.broadcast.ERROR".equals(action)) {
				// Errors replace the title with the service's message; a null message changes
				// nothing.
				String errorString = intent.getStringExtra("com.mivorio.dev130378.app172387.extra.ERROR_MESSAGE");
				if (errorString != null) {
					setTrackTitle(errorString);
				}
			}
		}
	}

    /**
     * Reconciles the cache service's per-item records with the files on disk and with the player's
     * current state, off the UI thread. It returns whether any record changed so onPostExecute can
     * redraw the list.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio6133 activity;

        @Override
        protected final void onCancelled() {}

        @Override
        protected final Object doInBackground(Object[] objects) {
            boolean changed = false;
            // The services and playlist are read once at the start; later changes to the activity
            // fields do not affect this run.
            AudioCacheService cacheService = activity.audioCacheService;
            Playlist playlist = activity.playlist;
            AudioService audioService = activity.audioService;
            if (playlist != null && cacheService != null) {
                // Queued downloads are restarted only when NetworkState allows downloading.
                boolean canQueue = NetworkState.isDownloadAllowed();

				if (audioService != null) {
					boolean playlistIsLive = playlist.isSameAs(audioService.getPlaylist());
					AudioItem liveItem = null;
					// When the service holds another playlist, an empty AudioItem stands in for
					// the current item, so the per-item status updates below are skipped.
					if (playlistIsLive) {
						liveItem = audioService.getCurrentItem();
					} else {
						liveItem = AudioItem.empty();
					}

					int size = playlist.size();
					for (int i = 0; i < size && !isCancelled(); i++) {
						AudioItem item = playlist.getItem(i);
						if (item == null) {
							continue;
						}

						String uri = item.uri;
						boolean isLiveItem = item.isSameTrack(liveItem);
						if (cacheService.isTracked(uri)) {
							CacheItem cacheItem = cacheService.getCacheItem(uri);

							boolean fileCached = false;
							if (cacheItem.pinned) {
								// A cached record survives only when the file name is non-empty
								// and the file exists under getCachedPath. Otherwise the cached
								// flag is cleared.
								fileCached = cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0
										&& (new File(cacheService.getCachedPath(cacheItem.fileName))).exists();
								if (!fileCached) {
									cacheService.setItemFlag(uri, false);
									changed = true;
								}
							} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
								fileCached = cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0
										&& (new File(cacheService.getCachedPath(cacheItem.fileName))).exists();
								if (fileCached) {
									cacheService.setItemFlag(uri, true);
								} else {
									cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
								}

								changed = true;
							}

							CacheItem.CacheState state = cacheItem.state;
							if (canQueue && state == CacheItem.CacheState.QUEUED) {
								if (item.isDownloadable() && !item.type.isLiveStream()) {
									cacheService.downloadFile(item.uri);
								}
							} else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
								if (!playlistIsLive || !isLiveItem) {
									cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
						}

						// The current item's record mirrors the player: STREAMING or PLAYING while
						// playing, PAUSED while paused, and unchanged otherwise.
						if (playlistIsLive && isLiveItem) {
                            if (audioService.isPlaying()) {
                                if (audioService.isStreaming()) {
                                    cacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                                } else {
                                    cacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                                }

                                changed = true;
                            } else if (audioService.isPaused()) {
                                cacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                                changed = true;
                            }
						}
					}
				} else {
					// Without a player only the file checks run; no downloads are restarted and no
					// statuses are changed to match playback.
					int size = playlist.size();
					for (int i = 0; i < size && !isCancelled(); i++) {
						AudioItem item = playlist.getItem(i);
						if (item == null) {
							continue;
						}

						String uri = item.uri;
						if (cacheService.isTracked(uri)) {
							CacheItem cacheItem = cacheService.getCacheItem(uri);
							boolean fileCached = false;
							if (cacheItem.pinned) {
								fileCached = cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0
										&& (new File(cacheService.getCachedPath(cacheItem.fileName))).exists();
								if (!fileCached) {
									cacheService.setItemFlag(uri, false);
									changed = true;
								} else {
									continue;
								}
							} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
								fileCached = cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0
										&& (new File(cacheService.getCachedPath(cacheItem.fileName))).exists();
								if (fileCached) {
									cacheService.setItemFlag(uri, true);
								} else {
									cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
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
		protected final void onPostExecute(Object result) {
			// The list is redrawn only for a run that was not cancelled and changed at least one
			// record.
			Boolean changed = (Boolean)result;
			if (!isCancelled() && changed && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	private CacheSyncTask cacheSyncTask;

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Applies the results of playlist manager requests. Loaded and expanded playlists replace the
	 * activity's playlist, a missing file triggers an expand, and an expand error stops the
	 * spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.mivorio.dev130378.app172387.Radio6133.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before the playlist field is replaced: the service is updated only if
				// it holds no playlist or one equal to the old list.
				boolean updateService = audioService != null && (audioService.getPlaylist() == null
						|| audioService.getPlaylist().isSameAs(playlist));

				// The stored repeat and shuffle modes override whatever the loaded file carried.
				Playlist.RepeatMode repeat = Playlist.RepeatMode.valueOf(getAudioPreferences().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
				Playlist.ShuffleMode shuffle = getShuffleMode();

				Playlist loadedPlaylist = Radio6133_PlaylistManager.getLoadedPlaylist();

				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeat;
					playlist.shuffleMode = shuffle;
					syncServicePlaylist(playlist);

					refreshPlaylistAdapter();
					// A loaded playlist is saved right away; the expanded branch skips this
					// because expandPlaylist asks the manager to save after expanding.
					savePlaylistFile();
					if (updateService) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}

					updatePlaybackUi();
					if (audioService != null) {
						if (isPlaylistPlaying()) {
							if (audioService.getState() == AudioService.PlaybackState.Paused) {
								if (blinkTimer != null) {
									blinkTimer.start();
								}
							}
						}
					}
				}
			} else if ("com.mivorio.dev130378.app172387.Radio6133.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No usable saved file, for example one older than the maximum age, leads to a
				// fresh expand.
				expandPlaylist();
			} else if ("com.mivorio.dev130378.app172387.Radio6133.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean updateService = audioService != null && (audioService.getPlaylist() == null
						|| audioService.getPlaylist().isSameAs(playlist));

				Playlist.RepeatMode repeat = Playlist.RepeatMode.valueOf(getAudioPreferences().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
				Playlist.ShuffleMode shuffle = getShuffleMode();

				Playlist loadedPlaylist = Radio6133_PlaylistManager.getLoadedPlaylist();

				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeat;
					playlist.shuffleMode = shuffle;
					syncServicePlaylist(playlist);

					refreshPlaylistAdapter();
					if (updateService) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}

				stopRefreshSpinner();
			} else if ("com.mivorio.dev130378.app172387.Radio6133.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.mivorio.dev130378.app172387.Radio6133.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusName = intent.getStringExtra("com.mivorio.dev130378.app172387.PlaylistManager.extra.STATUS");
				if (statusName != null) {
					// The STATUS extra must name a PlaylistStatus constant or valueOf throws; only
					// ERROR_EXPANDING has a visible effect.
					PlaylistStatus status = PlaylistStatus.valueOf(statusName);
					switch (status) {
						case ERROR_EXPANDING:
							stopRefreshSpinner();
							break;

						case ERROR_LOADING:
						case ERROR_SAVING:
							break;
					}
				}
			}
		}
	}

	private PlaylistManagerReceiver playlistReceiver;

    private SetRingtoneReceiver setRingtoneReceiver;

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev130378.app172387.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.mivorio.dev130378.app172387.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

    private LocalBroadcastManager broadcastManager;
    /**
     * From API level 23 writing system settings needs a separate user grant; earlier levels always
     * report true.
     */
    private boolean canWriteSystemSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

	/**
	 * Seeds the manager with an empty playlist carrying this activity's path, source, modes and id
	 * through the static setLoadedPlaylist, then asks it to expand from the four resource arrays
	 * and save to PLAYLIST_FILE_NAME. The result arrives as PLAYLIST_EXPANDED.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.mivorio.dev130378.app172387.Radio6133.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Radio6133_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.path = "Radio6133/radio_playlist_172387_130378_6133";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.id = getClass().getName();
		Radio6133_PlaylistManager.setLoadedPlaylist(expander.build());
		intent.putExtra("com.mivorio.dev130378.app172387.PlaylistManager.extra.FILES_RES_ID", R.array.Radio6133_track_files);
		intent.putExtra("com.mivorio.dev130378.app172387.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio6133_track_titles);
		intent.putExtra("com.mivorio.dev130378.app172387.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Radio6133_track_descriptions);
		intent.putExtra("com.mivorio.dev130378.app172387.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Radio6133_track_types);
		intent.putExtra("com.mivorio.dev130378.app172387.PlaylistManager.extra.FILENAME", PLAYLIST_FILE_NAME);
		intent.putExtra("com.mivorio.dev130378.app172387.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		updateRefreshMenu();
	}

	/**
	 * A missing TelephonyManager counts as telephony present; only PHONE_TYPE_NONE reports false,
	 * which hides the ringtone menu entry and blocks setting a ringtone.
	 */
	private boolean hasTelephony() {
		TelephonyManager mgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		if (mgr == null) {
			return true;
		} else {
			if (mgr.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
				return false;
			} else {
				return true;
			}
		}
	}

    private static final String NEED_REFRESH_STATE = "NeedRefreshAction";
	private static final String STATUS_TEXT_STATE = "StatusText";
    private static final String PLAYLIST_EXPANDABLE_STATE = "PlaylistIsExpandable";
    private static final String PROGRESS_SPINNING_STATE = "StartProgressWhenActionReady";

	/**
	 * Asks the manager to load the saved file if it is no older than maxAgeMS. The answer arrives
	 * as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
	 */
	private void loadPlaylistFile(long maxAgeMS) {
		Intent intent = new Intent("com.mivorio.dev130378.app172387.Radio6133.PlaylistManager.action.LOAD", null, this,
				Radio6133_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev130378.app172387.PlaylistManager.extra.FILENAME", PLAYLIST_FILE_NAME);
		intent.putExtra("com.mivorio.dev130378.app172387.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMS);
		startService(intent);
	}

	private int lastRotation = -1;

	/**
	 * Makes the position current and plays it through the service. The position is validated
	 * through the adapter's item, so it must lie within the list the adapter shows.
	 */
	private void playTrack(int position) {
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}

		AudioListAdapter audioAdapter = (AudioListAdapter) recyclerView.getAdapter();
		boolean trackValid = false;
		if (audioAdapter != null) {
			AudioItem trackItem = audioAdapter.getItem(position);
			trackValid = trackItem != null;
		}

		if (trackValid && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoPlay(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.mivorio.dev130378.app172387.extra.TRACK_INDEX", position);
			startService(intent);

			// Forgetting the title view makes updatePlaybackUi() set the title again.
			titleView = null;

			// When the player is not yet bound, the same intent binds it and the UI is refreshed
			// from onServiceConnected instead of here.
			if (!serviceBound) {
				bindRequested = true;
				bindService(intent, playerConnection, BIND_AUTO_CREATE);
				return;
			}
			updatePlaybackUi();
		}
	}

	/**
	 * Creates the list adapter on first use or points the existing one at the current playlist,
	 * restores the saved scroll row, then performs a pending auto-play if the service is
	 * connected.
	 */
	private void refreshPlaylistAdapter() {
		if (recyclerView == null) {
			return;
		}

		if (recyclerView.getAdapter() == null) {
			AudioListAdapter adapter = new AudioListAdapter(this, this, this, playlist,
					R.layout.audio_list_row_radio6133);

			recyclerView.setAdapter(adapter);
		} else {
			AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			int listIndex = prefs.getInt(LIST_INDEX_PREF, 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}

		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean playingPlaylist = playlist.isSameAs(audioService.getPlaylist());
				// Auto-play starts only when the service is stopped, or paused on a different
				// playlist (&& binds before ||). A paused service holding this playlist is left
				// alone.
				if (audioService.isStopped() || audioService.isPaused() && !playingPlaylist) {
					playTrack(autoPlayTrack);
				}

				autoPlayTrack = -1;
			} else {
				if (!pendingAutoPlay) {
					return;
				}
				boolean playingPlaylist = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !playingPlaylist) {
					playTrack(0);
				}
			}

			// Reached only when the service and playlist exist, so auto-play is cleared only once
			// it could actually be decided.
			pendingAutoPlay = false;
		}
	}

    /**
     * A named preferences file holding REPEAT_MODE and PLAYLIST_MODE, separate from the activity
     * preferences used for list position.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("com.mivorio.dev130378.app172387.AudioActivity", Context.MODE_PRIVATE);
    }

	/**
	 * Resolution order: the stored PLAYLIST_MODE, then the playlist's mode, then the service's,
	 * then SEQUENTIAL. A stored name that is not a ShuffleMode constant makes valueOf throw.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		String savedMode = getAudioPreferences().getString("PLAYLIST_MODE", null);
		Playlist.ShuffleMode shuffleMode = savedMode != null ? Playlist.ShuffleMode.valueOf(savedMode) : null;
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
	 * Records the first fully visible row (0 when none) plus the playlist's playback state and
	 * current index in the activity preferences; refreshPlaylistAdapter scrolls back to that row.
	 */
	private void savePlaybackState() {
		if (layoutManager == null) {
			return;
		}

		int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
		if (firstVisible == RecyclerView.NO_POSITION) {
			firstVisible = 0;
		}

		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putInt(LIST_INDEX_PREF, firstVisible);
				if (playlist != null) {
					editor.putString(PLAYER_STATE_PREF, playlist.playbackState.name());
					editor.putInt(CURRENT_TRACK_PREF, playlist.getCurrentIndex());
				}
				// commit writes synchronously, so the values are on disk before onPause returns.
				editor.commit();
			}
		}
	}

	private PendingLoader cacheObserver;

	/**
	 * True only when both exist and the service's playlist isSameAs this one; player broadcasts
	 * and the pause button depend on it.
	 */
	private boolean isPlaylistPlaying() {
		return audioService != null && playlist != null
				&& playlist.isSameAs(audioService.getPlaylist());
	}

	/**
	 * Hands a newly loaded playlist to the service while keeping the service's place. If the
	 * service's list does not match the activity's but isSameAs the new one, the current index
	 * carries over: if the service's own index still points at its current item it is kept;
	 * otherwise the item is looked up by identity, then by uri. For example, index 4 whose item
	 * differs from the playing one, found at 2 in the new list, sets the current index to 2.
	 */
	private void syncServicePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.ensureInitialized();
				if (!servicePlaylist.matches(playlist)) {
					if (!servicePlaylist.isSameAs(newPlaylist)) {
						return;
					}
					int index = servicePlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							index = newPlaylist.indexOf(currentItem);
							if (index == -1) {
								index = newPlaylist.indexOfUri(currentItem.uri);
							}
						} else {
							index = -1;
						}
					}
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// The service's playback state is copied whenever it holds a playlist, and the new
				// list is installed in every case.
				newPlaylist.playbackState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	private void setTimeText(String text) {
		if (timeView == null) {
			timeView = (TextView) findViewById(R.id.time_current);
		}
		if (timeView != null) {
			timeView.setText(text);
		}
	}

	/**
	 * Applies the mode to the service and the playlist and stores it under REPEAT_MODE, where the
	 * repeat indicator and the manager receiver read it back. An empty or null toast text shows
	 * nothing.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String toastText) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}

		SharedPreferences prefs = getAudioPreferences();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}

		if (toastText != null && toastText.length() > 0) {
			showToast(toastText);
		}
	}

	/**
	 * Applies the mode to this playlist and to the service's playlist object, which may be the
	 * same instance, and stores it under PLAYLIST_MODE for getShuffleMode.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String toastText) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
		}

		Playlist servicePlaylist;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		} else {
			servicePlaylist = null;
		}
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = mode;
		}

		SharedPreferences prefs = getAudioPreferences();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}

		if (toastText != null && toastText.length() > 0) {
			showToast(toastText);
		}
	}

	/**
	 * Contents of dialog 2. showTrackInfo sets them, onSaveInstanceState and onCreate keep them
	 * across recreation, and onPrepareDialog displays them.
	 */
	int trackInfoScrollY;

	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;

	/**
	 * The running info fetch, or null; cancelled when the progress dialog is cancelled and in
	 * onDestroy.
	 */
	TrackInfoTask pendingLoader;

	/**
	 * True only for a non-null uri that differs from lastBadHtml; a null uri gives false.
	 */
	private boolean isNewBadHtml(String htmlUri) {
		boolean newHtml = false;

		if (htmlUri != null && !htmlUri.equals(lastBadHtml)) {
			newHtml = true;
		}

		return newHtml;
	}

	/**
	 * Both buttons share one click listener, which tells them apart by the which argument;
	 * dismissing goes to the cancel listener.
	 */
	private void showPermissionDialog(String text, DialogInterface.OnClickListener pl, DialogInterface.OnCancelListener cl) {
		new AlertDialog.Builder(this)
				.setMessage(text)
				.setPositiveButton(android.R.string.ok, pl)
				.setNegativeButton(android.R.string.cancel, pl)
				.setOnCancelListener(cl)
				.create()
				.show();
	}

	/**
	 * Stores the pending type and position, then asks for the write-settings grant. OK opens the
	 * system screen for this package with SET_WRITE_SETTINGS as the request code, and the answer
	 * returns to onActivityResult.
	 */
	private void requestWriteSettingsPermission(final int ringtoneType, final int position) {
		pendingRequestCode = ringtoneType;
		pendingTrackIndex = position;

		DialogInterface.OnClickListener pl = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
						Uri selfUri = Uri.parse("package:com.mivorio.dev130378.app172387");
						intent.setData(selfUri);
						startActivityForResult(intent, SET_WRITE_SETTINGS);
						break;
					case DialogInterface.BUTTON_NEGATIVE:
					default:
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
						break;
				}
			}
		};

		DialogInterface.OnCancelListener cl = new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		};

		showPermissionDialog(getString(R.string.write_settings_permission_request), pl, cl);
	}

	private Toast toast = null;

	/**
	 * One Toast instance is created lazily and reused, with its text replaced on each call.
	 */
	private void showToast(String text) {
		if (text != null && text.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this,
						"", Toast.LENGTH_SHORT);
			}

			if (toast != null) {
				toast.setText(text);
				toast.show();
			}
		}
	}

	/**
	 * Checks that external storage is mounted, the index is valid, the item is not a live stream
	 * and, for ringtones, that telephony exists. It then hands the item, the playlist folder and
	 * the type to SetRingtoneService; each failure shows its own toast.
	 */
	private void setTrackAsSound(int trackIndex, int ringtoneType) {
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			AudioItem item = null;

			if (playlist != null) {
				boolean isValidTrack = playlist.isValidIndex(trackIndex);
				if (isValidTrack) {
					item = playlist.getItem(trackIndex);
				}
				if (item != null) {
					if (item.type.isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
								getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
						return;
					}

					if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}

					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.mivorio.dev130378.app172387.SetRingtoneService.AUDIO_ITEM", item);
					intent.putExtra("com.mivorio.dev130378.app172387.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("com.mivorio.dev130378.app172387.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
					startService(intent);
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			String typeName = getSoundTypeName(ringtoneType);
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, typeName), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Accepts only the ringtone, notification and alarm types; any other value throws
	 * IllegalArgumentException.
	 */
	private String getSoundTypeName(int ringtoneType) {
		int resId;
		switch (ringtoneType) {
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

	/**
	 * Always returns "radio_event": "Radio" lowercased plus "_event".
	 */
	private static String getEventName() {
		return "Radio".toLowerCase() + "_event";
	}

	/**
	 * Records the text in statusText, so it is restored after recreation even when the view is not
	 * yet present.
	 */
	private void setTrackTitle(String title) {
		statusText = title;

		if (titleView == null) {
			titleView = (TextView) findViewById(R.id.track_title);
		}

		if (titleView != null) {
			titleView.setText(title);
		}
	}

	/**
	 * Refreshes title, time and buttons, but only while the service is playing this playlist. The
	 * title is rewritten only when titleView is null, and the one-second updater is restarted,
	 * with any earlier chain removed first so only one runs.
	 */
	private void updatePlaybackUi() {
		if (audioService != null && isPlaylistPlaying()) {
			if (audioService.isActive()) {
				if (titleView == null) {
					setTrackTitle(audioService.getNowPlayingText());
				}
				int seekPosition = audioService.getPosition();
				setTimeText(seekPosition != -1 ? TimeFormatter.format(seekPosition) : "0:00");
				if (audioService.isPlaying() && timeView != null) {
					timeView.removeCallbacks(progressUpdater);
					timeView.postDelayed(progressUpdater, 1000);
				}
			} else {
				setTimeText("0:00");
			}

			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	/**
	 * Called when a fetch finishes, possibly off the UI thread. The pending state is cleared at
	 * once, and the dialog work is posted to the main-thread handler, which removes the progress
	 * dialog, fills the info fields and shows dialog 2.
	 */
	void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
		pendingLoader = null;
		infoItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(3);
					// No stream info, by null or by reference equality with ShoutcastInfo.empty(),
					// shows the item's title and an empty detail section.
					if (info == null || info == ShoutcastInfo.empty()) {
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					} else {
						final String lineSeparator = System.getProperty("line.separator");

						trackInfoTitle = item.title;

						if (info.getSongTitle().length() > 0) {
							// A song title from the stream is added two line separators below the
							// station title.
							trackInfoTitle += lineSeparator
									+ lineSeparator
									+ info.getSongTitle();
						}

						// The detail section has five lines: online or offline status, current and
						// unique listeners, peak, maximum and bitrate, each from its string
						// resource.
						trackInfoShoutcast = getString(info.online != 0
								? R.string.metadata_status_online
								: R.string.metadata_status_offline)
								+ lineSeparator
								+ getString(R.string.metadata_current_listeners,
								info.currentListeners, info.uniqueListeners)
								+ lineSeparator
								+ getString(R.string.metadata_peak_listeners,
								info.peakListeners)
								+ lineSeparator
								+ getString(R.string.metadata_max_listeners,
								info.maxListeners)
								+ lineSeparator
								+ getString(R.string.metadata_bitrate,
								info.bitrate);
					}
					// Artist, album and year are always blank for these results, which hides those
					// sections; scrolling restarts at the top.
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
	 * Bundle keys for the info dialog fields, shared by onSaveInstanceState and onCreate.
	 */
	private class InfoDialogState {
		static final String ALBUM_STATE = "TrackInfoAlbum";
		static final String ARTIST_STATE = "TrackInfoArtist";
		static final String DESCRIPTION_STATE = "TrackInfoDescription";
		static final String SCROLL_STATE = "TrackInfoScrollY";
		static final String SHOUTCAST_STATE = "TrackInfoShoutcast";
		static final String TITLE_STATE = "TrackInfoTitle";
		static final String YEAR_STATE = "TrackInfoYear";
	}

	/**
	 * The pause button replaces play only when the service reports playing and holds this
	 * playlist; otherwise play is shown.
	 */
	private void updatePlayPauseButtons(boolean isPlaying) {
		boolean showPause = isPlaying;
		if (showPause) {
			showPause = isPlaylistPlaying();
		}

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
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
	 * Hands the current playlist to the manager through the static setLoadedPlaylist before
	 * sending SAVE, so the save writes this list.
	 */
	private void savePlaylistFile() {
		Intent intent = new Intent("com.mivorio.dev130378.app172387.Radio6133.PlaylistManager.action.SAVE", null, this,
				Radio6133_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev130378.app172387.PlaylistManager.extra.FILENAME", PLAYLIST_FILE_NAME);
		Radio6133_PlaylistManager.setLoadedPlaylist(playlist);
		startService(intent);
	}

	private int toolbarColor;

	/**
	 * Colours the control icons and texts. -1 resolves the text colour from the toolbar theme, and
	 * when that theme attribute cannot be resolved the previous textColor stays. The tint is
	 * derived from the same theme when available.
	 */
	private void applyToolbarColor(int textColor) {
		int toolbarTheme;
		if (textColor == -1) {
			toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				textColor = ThemeUtils.getTextColor(ThemeUtils.getThemeStyle(this, toolbarTheme));
				this.textColor = textColor;
			}
		} else {
			this.textColor = textColor;
		}

		tintColor = this.textColor;
		toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0) {
			tintColor = ThemeUtils.getTintColor(ThemeUtils.getThemeStyle(this, toolbarTheme), this.textColor);
		}

		ImageView playButton = (ImageView) findViewById(R.id.play);
		if (playButton != null) {
			playButton.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView pauseButton = (ImageView) findViewById(R.id.pause);
		if (pauseButton != null) {
			pauseButton.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
		}

        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(this.textColor);
        }

        TextView timeView = (TextView) findViewById(R.id.time_current);
        if (timeView != null) {
            timeView.setTextColor(this.textColor);
        }

        ImageView stopButton = (ImageView) findViewById(R.id.stop);
        if (stopButton != null) {
            stopButton.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Shows the spinner as the refresh item's action view when the item exists; otherwise it sets
     * refreshSpinning so onCreateOptionsMenu applies the spinner later.
     */
    private void updateRefreshMenu() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            refreshSpinning = false;
        } else {
            refreshSpinning = true;
        }
    }

    /**
     * Removes the spinner action view, if any, and drops any deferred spinner request.
     */
    private void stopRefreshSpinner() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        refreshSpinning = false;
    }

    /**
     * Initial colours used until applyToolbarColor resolves theme colours.
     */
    private int textColor = 0xDFFFFFFF;
    private int tintColor = 0xDFFFFFFF;

    /**
     * Request code for the write-settings screen, matched in onActivityResult; it differs from the
     * permission request codes 1 to 3.
     */
    private static final int SET_WRITE_SETTINGS = 50;
}
