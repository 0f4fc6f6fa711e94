/*
 * Shows a radio playlist in a RecyclerView with play, pause and stop controls, and lets the user
 * play, download, share or set tracks as ringtone, notification or alarm sounds. Playback runs in
 * AudioService and downloads in AudioCacheService; onStart binds both and registers three local
 * broadcast receivers, and onStop saves the playlist, unbinds and unregisters them. The playlist
 * is either built at once from resource arrays or loaded and expanded by
 * Radio122041_PlaylistManager, whose broadcasts replace the local playlist and hand it to the
 * service through syncPlaylist. Ringtone requests pass through a write-settings check and then a
 * storage permission check, keeping the pending request in two fields between the asynchronous
 * steps. Track details come from an async task started when the progress dialog is prepared, and
 * are shown in a second dialog whose contents survive recreation through the saved instance state.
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
import android.content.res.Resources;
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

public class Radio122041 extends MivorioActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener,
		AudioListAdapter.ContextMenuListener {
	private static boolean enabled = true;

	/**
	 * One checker is shared by every instance of this activity; isParentReachable asks it about
	 * the "material" key each time it is called.
	 */
	private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

	/**
	 * The value -1 means no accent color has been chosen yet; onCreate replaces it with the app's
	 * default color, and the share paths pass it to AppColors.getAppName when no track text is
	 * available.
	 */
	int accentColor = -1;

	/**
	 * Request code of a ringtone, notification or alarm request that is waiting for a
	 * permission.
	 */
	private int requestCode = -1;

	/**
	 * Index of the track that is waiting for that permission.
	 */
	private int pendingItemIndex = -1;

	@Override
	public String[] getParentClassNamesArray() {
		// The parent activity class names come from the string array resource activity_000_classes
		// rather than from code.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio122041_activity_title);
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
	protected boolean isToolbarEnabled() {
		return true;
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
	protected void setContentView() {
		// The audio_main layout holds the music_controls ViewStub, the recycler list and the ad
		// container that onCreate looks up afterwards.
		setContentView(R.layout.audio_main);
	}

	/**
	 * Obtained in onCreate and used only for in-process broadcasts: onStart registers the audio,
	 * ringtone and playlist receivers on it and onStop unregisters them.
	 */
	private LocalBroadcastManager localBroadcast;

	/**
	 * Set from the binder in playbackConnection.onServiceConnected and cleared only in onDestroy,
	 * so most callers test it for null before sending intents.
	 */
	private AudioService audioService;
	private boolean serviceBound = false;
	/**
	 * True from the bindService call until onStop; with serviceBound it keeps onStart from binding
	 * twice and lets onStop unbind a connection that has not reported yet.
	 */
	private boolean serviceBinding = false;

	// These determine which items appear in the context menu.
	private boolean ringtoneAllowed = true;
	private boolean notificationAllowed = true;
	private boolean alarmAllowed = true;
	private boolean shareAllowed = true;
	/**
	 * Decides in onCreateOptionsMenu whether the share item is forced into the action bar or
	 * removed from the menu.
	 */
	private boolean showShare = true;

	/**
	 * Flipped on every blinker tick; the tick shows the time view when it is true and hides it
	 * when false, so a paused track's time flashes.
	 */
	private boolean blinkOn = false;
	/**
	 * Created with the activity, so posted runnables run on the thread that built it; track info
	 * results and errors are posted through it before touching dialogs.
	 */
	private final Handler handler = new Handler();
	protected LinearLayoutManager layoutManager;
	protected RecyclerView recyclerView;

	// This section is for downloading metadata for audio items.
	AudioItem gettingTrackInfo;
	/**
	 * The running fetch; cancelled and cleared when the progress dialog is cancelled and in
	 * onDestroy, and cleared by showTrackInfo once a result arrives.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * The last text written to the track title view; saved and restored so a recreated activity
	 * shows the same line, and compared with no_track when playback stops.
	 */
	private String statusText;
	/**
	 * Set true when a configuration-change instance is retained and reset to false in onPause.
	 */
	private boolean retaining;
	/**
	 * The refresh menu item, or null while the menu has not been built or has no refresh item;
	 * startRefreshAction puts a progress view into it.
	 */
	private MenuItem refreshItem;
	/**
	 * Remembers that a refresh spinner was requested before refreshItem existed, so
	 * onCreateOptionsMenu can start it once the menu is built.
	 */
	private boolean startRefreshWhenReady;
	/**
	 * Whether the options menu keeps its refresh item; it is set only for playlists that the
	 * playlist manager expands.
	 */
	private boolean needRefreshAction;
	/**
	 * True when the playlist is loaded and expanded through the playlist manager rather than built
	 * straight from resources; onRestart and onStop act only in that case.
	 */
	private boolean playlistExpandable;
	private AudioServiceReceiver audioReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	/***
	 * This is the playlist of audio items displayed by this activity UI.
	 */
	private Playlist playlist;

	private PendingLoader pendingLoader;

	/**
	 * Started each time the cache service connects and cancelled in onStop.
	 */
	private CacheSyncTask cacheSyncTask;

	/**
	 * The bound AudioCacheService, or null.
	 */
	private AudioCacheService cacheService;

	/**
	 * True if a connection exists to the AudioCacheService.
	 */
	private boolean cacheBound;

	/**
	 * Read from PodcastPreferences in every onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	private TextView currentTimeView;
	private SeekBar seekBar;

	/**
	 * Index of a track to start playing once both the playlist and the service are ready; -1 means
	 * none, and it is cleared after its first use.
	 */
	private int autoPlayTrack = -1;
	private boolean autoPlayFirst;

	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	private TextView trackTitleView;
	/**
	 * The display rotation captured at creation, or -1 when there is no default display.
	 */
	private int rotation = -1;

	@Override
	public void onClick(View view) {
		// A null view has no id to dispatch on, so the click is ignored.
		if (view == null)
			return;

		int id = view.getId();
		if (id == R.id.play) {
			if (audioService != null) {
				// The service is handed this playlist before the play intent so the track index in
				// the intent refers to this list; with no playlist the index sent is 0.
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.mivorio.dev130378.app172387.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
				intent.putExtra("com.mivorio.dev130378.app172387.extra.PLAYER_TYPE", 3);
				startService(intent);
				eventName();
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
			// When the service is playing this list it moves to the previous track itself;
			// otherwise only the local current index moves and the list is redrawn to show the new
			// selection.
			if (isPlayingPlaylist()) {
				Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
				startService(intent);
			} else if (playlist != null) {
				playlist.previous();

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (id == R.id.next) {
			// Same split as prev: the service advances its own list, while an idle list advances
			// locally with a MANUAL reason and is redrawn.
			if (isPlayingPlaylist()) {
				Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				startService(intent);
			} else if (playlist != null) {
				playlist.advance(Playlist.AdvanceReason.MANUAL);

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (id == R.id.indicator_shuffle) {
			// Shuffle toggles between two modes: SEQUENTIAL goes to SHUFFLE and any other mode
			// goes back to SEQUENTIAL, each with a toast naming the new state.
			Playlist.ShuffleMode shuffleMode = getShuffleMode();
			if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
				applyShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			} else {
				applyShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		} else if (id == R.id.indicator_repeat) {
			// Repeat mode is read from preferences with OFF as default and cycles OFF, ONE_TRACK,
			// ALL_TRACKS, OFF; a stored name that is not a constant would make valueOf throw
			// IllegalArgumentException.
			Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(getPrefs().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
			switch (repeatMode) {
			case OFF:
				applyRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
				break;
			case ONE_TRACK:
				applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
				break;
			case ALL_TRACKS:
				applyRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
				break;
			default:
				break;
			}
		}
	}

	/**
	 * This handles clicks on items in the RecyclerView list.
	 */
	@Override
	public void onItemClick(final int position) {
		// RecyclerView reports NO_POSITION (-1) for rows being removed, so negative positions are
		// dropped before they reach playTrack.
		if (position < 0)
			return;
		playTrack(position);
		eventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * This handles creation of the context menu from a long-press of a track item in the
	 * list.
	 */
	@Override
	public void onCreateItemContextMenu(ContextMenu menu, final int position) {
		// An index outside the playlist leaves the menu empty, without even a header title.
		if (playlist == null || !playlist.isValidIndex(position))
			return;
		AudioItem audioItem = playlist.getItem(position);

		if (audioItem != null) {
			menu.setHeaderTitle(audioItem.title);
			// Each item's id is the track position, so onContextItemSelected reads the track back
			// from getItemId; group 6 marks the track info entry.
			menu.add(6, position, 0, R.string.audio_context_menu_track_info);
		} else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}

		if (ringtoneAllowed) {
			// The ringtone entry is offered only when isPhoneDevice reports a phone radio;
			// notification and alarm entries need no such check.
			if (isPhoneDevice())
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
		}
		if (notificationAllowed) {
			menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
		}

		if (alarmAllowed) {
			menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
		}

		if (shareAllowed) {
			menu.add(4, position, 0, R.string.audio_context_menu_share);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Code 50 is the one requestWriteSettings passes with the system write-settings screen;
		// the result code is not consulted, and canWriteSettings is checked again instead.
		if (requestCode == 50) {
			if (canWriteSettings()) {
				// When write access was granted and a request is pending, the flow continues with
				// the storage permission step; a refusal drops the pending request.
				if (this.requestCode != -1 && pendingItemIndex != -1) {
					setRingtoneWithPermission(this.requestCode, pendingItemIndex);
				}
			} else {
				this.requestCode = -1;
				pendingItemIndex = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The item id carries the track position set when the menu was built; -1 is left to the
		// superclass.
		final int itemId = item.getItemId();
		if (itemId == -1)
			return super.onContextItemSelected(item);
		Intent intent;
		int groupId = item.getGroupId();
		// Track info only records the item and shows progress dialog 3; onPrepareDialog for that
		// dialog starts the actual fetch.
		if (groupId == 6) {
			// Track info.
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(itemId);
				if (audioItem != null) {
					gettingTrackInfo = audioItem;
					showDialog(3);
				}
			}
			return true;
		}
		switch (groupId) {
		// Groups 1, 2 and 3 become ringtone, notification and alarm requests; without
		// write-settings access the request is parked and the user is sent to the system screen
		// first.
		case 1:
			if (ringtoneAllowed) {
				if (canWriteSettings()) {
					setRingtoneWithPermission(1, itemId);
				} else {
					requestWriteSettings(1, itemId);
				}
				return true;
			}
			break;
		case 2:
			if (notificationAllowed) {
				if (canWriteSettings()) {
					setRingtoneWithPermission(2, itemId);
				} else {
					requestWriteSettings(2, itemId);
				}
				return true;
			}
			break;
		case 3:
			if (alarmAllowed) {
				if (canWriteSettings()) {
					setRingtoneWithPermission(3, itemId);
				} else {
					requestWriteSettings(3, itemId);
				}
				return true;
			}
			break;
		case 4:
			if (shareAllowed) {
				intent = null;
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(itemId);

					if (audioItem != null) {
						// describeItem builds the track's title, album details and remote URI; the
						// app name is used only if that text comes back empty.
						String share = describeItem(audioItem);
						if (share.length() == 0) {
							share = getString(R.string.listening_to, AppColors.getAppName(this, accentColor));
						}
						intent = new Intent(Intent.ACTION_SEND);
						intent.setType("text/plain");
						intent.putExtra(Intent.EXTRA_TEXT, share);
					} else {
						Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				if (intent != null) {
					startActivity(intent);
					return true;
				}
			}
			break;
		// Download-and-play builds a play intent for this track, wraps it in a PendingIntent and
		// gives it to the cache service, which can fire it when the download completes.
		case 11: {
			// Download the track and play it when the download is done.
			if (this.playlist == null)
				break;
			AudioItem audioItem = this.playlist.getItem(itemId);
			if (audioItem == null || !audioItem.isDownloadable() || audioItem.type.isLiveStream())
				break;
			// This local request code and the local playlist below shadow the fields of the same
			// names for the rest of this case.
			int requestCode = RequestCodes.next();
			Playlist playlist = this.playlist;
			String trackTitle = audioItem.title;
			Intent playIntent = new Intent("com.mivorio.dev130378.app172387.audio.action.PLAY", null, this, AudioService.class);
			playIntent.putExtra("com.mivorio.dev130378.app172387.extra.TRACK_INDEX", itemId);
			playIntent.putExtra("com.mivorio.dev130378.app172387.extra.PLAYER_TYPE", 3);

			if (playlist != null) {
				playIntent.putExtra("com.mivorio.dev130378.app172387.extra.PLAYLIST_ID", playlist.id);
			}
			playIntent.putExtra("com.mivorio.dev130378.app172387.extra.PLAYLIST_MANAGER_PREFIX", Radio122041_PlaylistManager.getIntentPrefix());

			if (trackTitle != null && !trackTitle.isEmpty()) {
				playIntent.putExtra("com.mivorio.dev130378.app172387.extra.TITLE", trackTitle);
			}
			// A PendingIntent that reloads Radio122041_playlist.json travels inside the play
			// intent, so the playlist can be loaded again when the play intent fires.
			Intent loadIntent = Radio122041_PlaylistManager.createLoadIntent(this, "Radio122041_playlist.json");
			// Each PendingIntent takes its own code from RequestCodes.next(), so the load and play
			// intents are kept as separate entries.
			final PendingIntent loadPendingIntent = PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0);
			playIntent.putExtra("com.mivorio.dev130378.app172387.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);
			final PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
			if (pendingIntent != null) {
				// A bound cache service is called directly; otherwise a DOWNLOAD intent with the
				// AUTOPLAY extras starts the service and carries the same PendingIntent.
				if (cacheService != null) {
					cacheService.download(audioItem.uri, false, true, pendingIntent);
				} else {
					intent = new Intent("com.mivorio.dev130378.app172387.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.mivorio.dev130378.app172387.extra.FROM_URI", audioItem.uri);
					intent.putExtra("com.mivorio.dev130378.app172387.extra.AUTOPLAY", true);
					intent.putExtra("com.mivorio.dev130378.app172387.extra.AUTOPLAY_INTENT", pendingIntent);
					startService(intent);
				}
				eventName();
				getActivityTitleForAnalytics();
				return true;
			}
			Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
			return true;
		}
		// Plain download: the same downloadable and not-live checks as above, but no play intent
		// is attached.
		case 12: {
			// Download the track.
			if (playlist == null)
				break;
			AudioItem audioItem = playlist.getItem(itemId);
			if (audioItem == null || !audioItem.isDownloadable() || audioItem.type.isLiveStream())
				break;
			if (cacheService != null) {
				cacheService.downloadFile(audioItem.uri);
				return true;
			}
			intent = new Intent("com.mivorio.dev130378.app172387.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
			intent.putExtra("com.mivorio.dev130378.app172387.extra.FROM_URI", audioItem.uri);
			intent.putExtra("com.mivorio.dev130378.app172387.extra.AUTOPLAY", false);
			startService(intent);
			return true;
		}
		// Cancelling needs the bound cache service; without it the case breaks and the method
		// still returns true at the end.
		case 13:
			// Cancel the download.
			if (playlist != null && cacheService != null) {
				AudioItem audioItem = playlist.getItem(itemId);
				if (audioItem != null) {
					cacheService.cancelDownload(audioItem.uri);
					return true;
				}
			}
			break;
		case 14:
		case 15:
			playTrack(itemId);
			eventName();
			getActivityTitleForAnalytics();
			return true;
		// Pause acts only when the chosen track is the current one in the list the service is
		// playing; other tracks fall through to the final return true.
		case 16:
			if (audioService != null && playlist != null) {
				boolean isCurrent = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId);
				if (isCurrent) {
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
					intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
					return true;
				}
			}
			break;
		case 17:
			if (audioService != null && playlist != null) {
				boolean isCurrent = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId);
				if (isCurrent) {
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
					intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
					return true;
				}
			}
			break;
		// Resetting sets the item's stored progress to 0; if it is the current track, playback is
		// stopped first. Both branches need the service and the playlist.
		case 18:
			if (audioService != null && playlist != null) {
				boolean handled = false;
				boolean isCurrent = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId);
				if (isCurrent) {
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
					audioService.stopPlayback();
					if (cacheService != null) {
						cacheService.updateProgress(playlist.getUri(itemId), 0);
					}
					handled = true;
				} else if (cacheService != null) {
					cacheService.updateProgress(playlist.getUri(itemId), 0);
					handled = true;
				}
				if (handled) {
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
						return true;
					}
				}
			}
			break;
		// Deleting the cached file goes to the bound cache service, or else to a DELETE intent
		// that starts it.
		case 19:
			// Delete the cached file.
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(itemId);
				if (audioItem != null) {
					if (cacheService != null) {
						cacheService.deleteCachedFile(audioItem.uri);
						return true;
					}
					intent = new Intent("com.mivorio.dev130378.app172387.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.mivorio.dev130378.app172387.extra.FROM_URI", audioItem.uri);
					startService(intent);
					return true;
				}
			}
			break;
		default:
			return super.onContextItemSelected(item);
		}
		// Every case that breaks out lands here, so the item counts as handled even when nothing
		// was done; only unknown groups reach the superclass.
		return true;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Must be set before onStart, which registers the receivers on it.
		localBroadcast = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Radio122041_activity_title);
		// The radio_controls layout replaces the stub; with NO_ID the inflated root keeps the id
		// given in its own layout.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.radio_controls);
			stub.setInflatedId(ViewStub.NO_ID);
			View inflatedView = stub.inflate();
			if (inflatedView == null) {
				stub.setVisibility(View.GONE);
			}
		}
		// All three buttons report to onClick, which dispatches on the view id.
		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setOnClickListener(this);
		if (stopButton == null)
			stopButton = (ImageButton) findViewById(R.id.stop);
		if (stopButton != null)
			stopButton.setOnClickListener(this);

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		// Adapter changes do not alter the list's own size, so RecyclerView can skip relayout of
		// the list view itself.
		recyclerView.setHasFixedSize(true);

		// use a linear layout manager
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (accentColor == -1)
			accentColor = AppColors.getDefaultColor(this);

		boolean showingTrackInfo = false;

		// The local flag also becomes true when a fetch was in progress, so a pending fetch counts
		// as visible track info when choosing the load age below.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			this.showingTrackInfo = showingTrackInfo;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			gettingTrackInfo = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (gettingTrackInfo != null)
				showingTrackInfo = true;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			// A restored status line is written back to the title view straight away.
			if (statusText != null)
				setTrackTitle(statusText);
			startRefreshWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent intent = getIntent();
		if (intent != null) {
			// The launching intent may name a track to start with the AutoPlayTrack extra; -1
			// means none.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
		}
		autoPlayFirst = false;
		// When the playlist manager is idle, an expandable playlist is loaded from its saved file;
		// otherwise the list is built at once from the resource arrays and shown.
		if (!Radio122041_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio122041_track_types, R.array.Radio122041_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// The saved playlist may be up to 86400000 ms (one day) old; while track info is
				// showing or being fetched 0 is passed instead.
				loadPlaylist(!this.showingTrackInfo && !showingTrackInfo ? 86400000L : 0L);
			} else {
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.path = "Radio122041/radio_playlist_172387_130378_122041";
				expander = expander.fromResources(this, R.array.Radio122041_track_files, R.array.Radio122041_track_titles, R.array.Radio122041_track_descriptions, R.array.Radio122041_track_types);

				expander.source = Playlist.PlaylistSource.AUTOMATIC;
				expander.shuffleMode = getShuffleMode();
				expander.repeatMode = Playlist.RepeatMode.OFF;
				// The id is the class name, the same one expandPlaylist gives, so both ways of
				// building produce lists with one id.
				expander.id = getClass().getName();
				playlist = expander.build();
				refreshAdapter();
			}
		} else {
			// While the manager is busy, a restored activity keeps its saved flags; a fresh one
			// works them out again, and an expansion in progress shows the spinner until its
			// broadcast arrives.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Radio122041_track_types, R.array.Radio122041_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Radio122041_PlaylistManager.isExpanding(this))
				startRefreshAction();
		}
		// Volume keys adjust the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdLoader.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		WindowManager wManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display display = wManager.getDefaultDisplay();
		if (display != null)
			rotation = display.getRotation();
		// -1 makes applyAccentColor take the text color from the toolbar theme.
		applyAccentColor(-1);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
		case 2:
			// The inflated view is kept in infoView so onPrepareDialog can fill it and
			// onSaveInstanceState can read its scroll offset.
			infoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			Dialog infoDialog = new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(infoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Both OK and cancel clear the flag, so onSaveInstanceState stops recording
					// the dialog as open.
					showingTrackInfo = false;
				}

			}).setOnCancelListener(new DialogInterface.OnCancelListener() {

				@Override
				public void onCancel(DialogInterface dialog) {
					showingTrackInfo = false;
				}

			}).create();
			return infoDialog;

		case 3:
			ProgressDialog progress = new ProgressDialog(this);
			progress.setMessage(getString(R.string.getting_track_info));
			progress.setIndeterminate(true);
			progress.setOnCancelListener(new DialogInterface.OnCancelListener() {

				@Override
				public void onCancel(DialogInterface dialog) {
					// Cancelling stops the fetch and removes the dialog so the next showDialog(3)
					// creates it afresh; with no task running the dialog just closes.
					if (trackInfoTask != null) {
						trackInfoTask.cancel(true);
						trackInfoTask = null;
						gettingTrackInfo = null;
						removeDialog(3);
					}
				}
			});
			return progress;

		default:
			return super.onCreateDialog(id);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);
		// The share item is forced into the action bar with a share icon.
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

		// The refresh item stays only for expandable playlists; a spinner requested before the
		// menu existed starts now.
		if (needRefreshAction) {
			refreshItem = menu.findItem(R.id.refresh);
			if (startRefreshWhenReady)
				startRefreshAction();
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		// Ads are loaded again into the same container onCreate used.
		AdLoader.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	protected void onDestroy() {
		// The fetch is cancelled and both fetch fields cleared so no result is matched to this
		// destroyed activity; the service reference is dropped too.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		gettingTrackInfo = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		switch (item.getItemId()) {
		case R.id.share: {
			Intent intent;
			String share = "";
			// While the service is active, the share text is the now-playing title (unless it is
			// the no_track text) plus the URI of a remote item; otherwise the current playlist
			// item is described.
			if (audioService != null && audioService.isActive()) {
				String title = audioService.getNowPlayingText();
				if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
					share = getString(R.string.listening_to, title);
				}
				AudioItem audioItem = audioService.getCurrentItem();
				if (audioItem != null && audioItem.isRemote()) {
					if (share.length() > 0)
						share += " ";
					share += audioItem.uri;
				}
			} else if (playlist != null && playlist.getCurrentIndex() != -1) {
				share = describeItem(playlist.getCurrentItem());
			}
			if (share.length() == 0) {
				share = getString(R.string.listening_to, AppColors.getAppName(this, accentColor));
			}
			intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, share);
			startActivity(intent);
			handled = true;
			break;
		}

		case R.id.goto_current_track: {
			// This item always answers with the no_current_track toast.
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			handled = true;
			break;
		}

		case R.id.refresh: {
			// The list position is saved first, then the manager rebuilds the playlist and the
			// spinner runs until PLAYLIST_EXPANDED or an error arrives.
			savePrefs();
			expandPlaylist();
			eventName();
			getActivityTitleForAnalytics();
			handled = true;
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

		// Shuffle items leave handled false, so after the mode is applied the item still goes to
		// the superclass; repeat items are handled only when a playlist exists.
		case R.id.shuffle_mode_off:
			applyShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			break;

		case R.id.shuffle_mode_on:
			applyShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			break;

		case R.id.repeat_mode_off:
			if (playlist != null) {
				applyRepeatMode(Playlist.RepeatMode.OFF, null);
				handled = true;
			}
			break;

		case R.id.repeat_mode_single:
			if (playlist != null) {
				applyRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				handled = true;
			}
			break;

		case R.id.repeat_mode_all:
			if (playlist != null) {
				applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				handled = true;
			}
			break;
		}
		if (handled)
			return true;
		if (super.onOptionsItemSelected(item))
			return true;
		return false;
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Leaving the foreground saves the list position and playback state each time, and ends
		// the retained-instance flag.
		savePrefs();
		retaining = false;
	}

	/**
	 * Vertical scroll of the track info view; saved in onSaveInstanceState, reapplied by
	 * onPrepareDialog and reset to 0 when new info is shown.
	 */
	int trackInfoScrollY;
	private View infoView;

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
		case 2:
			// Each of the five sections below shows its heading, separator and text only when its
			// value is non-empty; the title falls back to track_has_no_title.
			if (showingTrackInfo && infoView != null) {
				TextView textView = (TextView) infoView.findViewById(R.id.title_text);
				if (textView != null) {
					textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
				}

				View heading = infoView.findViewById(R.id.artist_heading);
				View line = infoView.findViewById(R.id.artist_line);
				TextView artist = (TextView) infoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (heading != null)
						heading.setVisibility(View.VISIBLE);
					if (line != null)
						line.setVisibility(View.VISIBLE);
					if (artist != null) {
						artist.setText(trackInfoArtist);
						artist.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null)
						heading.setVisibility(View.GONE);
					if (line != null)
						line.setVisibility(View.GONE);
					if (artist != null)
						artist.setVisibility(View.GONE);
				}

				heading = infoView.findViewById(R.id.album_heading);
				line = infoView.findViewById(R.id.album_line);
				TextView album = (TextView) infoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (heading != null)
						heading.setVisibility(View.VISIBLE);
					if (line != null)
						line.setVisibility(View.VISIBLE);
					if (album != null) {
						album.setText(trackInfoAlbum);
						album.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null)
						heading.setVisibility(View.GONE);
					if (line != null)
						line.setVisibility(View.GONE);
					if (album != null)
						album.setVisibility(View.GONE);
				}

				heading = infoView.findViewById(R.id.year_heading);
				line = infoView.findViewById(R.id.year_line);
				TextView year = (TextView) infoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (heading != null)
						heading.setVisibility(View.VISIBLE);
					if (line != null)
						line.setVisibility(View.VISIBLE);
					if (year != null) {
						year.setText(trackInfoYear);
						year.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null)
						heading.setVisibility(View.GONE);
					if (line != null)
						line.setVisibility(View.GONE);
					if (year != null)
						year.setVisibility(View.GONE);
				}

				heading = infoView.findViewById(R.id.shoutcast_heading);
				line = infoView.findViewById(R.id.shoutcast_line);
				TextView shoutcast = (TextView) infoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (heading != null)
						heading.setVisibility(View.VISIBLE);
					if (line != null)
						line.setVisibility(View.VISIBLE);
					if (shoutcast != null) {
						shoutcast.setText(trackInfoShoutcast);
						shoutcast.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null)
						heading.setVisibility(View.GONE);
					if (line != null)
						line.setVisibility(View.GONE);
					if (shoutcast != null)
						shoutcast.setVisibility(View.GONE);
				}

				heading = infoView.findViewById(R.id.description_heading);
				line = infoView.findViewById(R.id.description_line);
				TextView description = (TextView) infoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (heading != null)
						heading.setVisibility(View.VISIBLE);
					if (line != null)
						line.setVisibility(View.VISIBLE);
					if (description != null) {
						description.setText(trackInfoDescription);
						description.setVisibility(View.VISIBLE);
						final ScrollView scrollView = (ScrollView) infoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// The scroll is posted so it runs after this method returns and the
							// description text is in the view.
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (heading != null)
						heading.setVisibility(View.GONE);
					if (line != null)
						line.setVisibility(View.GONE);
					if (description != null)
						description.setVisibility(View.GONE);
				}
			}
			break;

		case 3:
			// The fetch depends on the item: live streams ask the stream for its status, asset
			// files are read for metadata, and other URIs go to the remote metadata task.
			final AudioItem audioItem = gettingTrackInfo;
			if (audioItem != null) {
				if (audioItem.type.isLiveStream()) {
					// A stream whose URI equals lastBadHtml is not fetched again; an empty
					// ShoutcastInfo is shown at once.
					if (!isNewHtml(audioItem.uri)) {
						showTrackInfo(audioItem, ShoutcastInfo.empty());
					} else {
						gettingTrackInfo = audioItem;
						StreamInfoTask streamInfoTask = new StreamInfoTask(new TrackInfoResultListener(this, audioItem));
						trackInfoTask = streamInfoTask;
						streamInfoTask.execute(audioItem.uri);
					}
				} else {
					gettingTrackInfo = audioItem;
					TrackInfoCallback trackInfoResultListener = new TrackInfoLoadedCallback(this, audioItem);

					if (audioItem.isAsset()) {
						AudioMetadataTask metadataTask = new AudioMetadataTask(trackInfoResultListener);
						trackInfoTask = metadataTask;
						try {

							String path = audioItem.uri;
							String folder = playlist != null ? playlist.folder : null;
							// The playlist folder is put in front of the asset name; for example
							// folder "radio" and uri "a.mp3" give "radio/a.mp3".
							if (folder != null && !"".equals(folder))
								path = folder + "/" + path;

							AssetFileDescriptor assetFileDescriptor = getAssets().openFd(path);
							metadataTask.execute(assetFileDescriptor);

						} catch (IOException exc) {
							exc.printStackTrace();
							trackInfoTask = null;
							gettingTrackInfo = null;
							if (handler != null)
								handler.post(new NoTrackInfoRunnable(this, audioItem));
						}
					} else {
						RemoteTrackInfoTask remoteTask = new RemoteTrackInfoTask(trackInfoResultListener);
						trackInfoTask = remoteTask;
						remoteTask.execute(audioItem.uri);
					}
				}
			} else {
				// With no pending item, the progress dialog is dismissed and a toast says why.
				if (handler != null)
					handler.post(new TrackInfoErrorRunnable(this));
			}
			break;
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Handles the result of a request for the external storage permission needed to set
	 * a ringtone, notification sound or alarm sound.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Codes 1 to 3 are the ones setRingtoneWithPermission passes to requestPermissions.
		switch (requestCode) {
		case 1:
			// An empty result array, as when the request is interrupted, counts as denied and sets
			// nothing.
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setRingtoneFromPlaylist(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
			}
			break;

		case 2:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setRingtoneFromPlaylist(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;

		case 3:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setRingtoneFromPlaylist(pendingItemIndex, RingtoneManager.TYPE_ALARM);
			}
			break;

		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}

		// The pending request is cleared after any result, including codes passed to the
		// superclass.
		this.requestCode = -1;
		pendingItemIndex = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// On returning, an expandable playlist is expanded again if the manager reports EXPANDED,
		// or reloaded with the one-day limit if SAVED; other states change nothing.
		if (playlistExpandable) {
			AdLoader.reset();
			PlaylistStatus status = Radio122041_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
				return;
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
				return;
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
		retaining = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The keys written here are the ones onCreate reads back.
		if (gettingTrackInfo != null)
			outState.putParcelable("GettingTrackInfo", gettingTrackInfo);

		outState.putString("LastBad7Html", lastBadHtml);

		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is taken live from the open dialog, so a recreated dialog returns to
		// the same place.
		if (showingTrackInfo && infoView != null) {
			View view = infoView.findViewById(R.id.scrollview);
			if (view != null) {
				trackInfoScrollY = view.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}

		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);

		outState.putBoolean("StartProgressWhenActionReady", startRefreshWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onStart() {
		super.onStart();
		playerType = PodcastPreferences.getPlayerType(this);

		// serviceBinding is set before bindService so a second onStart before the connection
		// arrives does not bind again.
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			Intent serviceIntent = new Intent("com.mivorio.dev130378.app172387.audio.action.START", null, this, AudioService.class);
			serviceIntent.putExtra("com.mivorio.dev130378.app172387.extra.PLAYER_TYPE", 3);
			// The START intent carries the same PLAYER_TYPE value as the play intents and is used
			// here only to bind.
			bindService(serviceIntent, playbackConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheBound) {
			// The flag is set at once, not on connection, so onStop unbinds even a connection that
			// never reported.
			cacheBound = true;
			bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}

		// Receivers are created only when null; onStop unregisters and nulls them, so each start
		// and stop pair registers each receiver once.
		if (audioReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev130378.app172387.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev130378.app172387.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev130378.app172387.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev130378.app172387.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev130378.app172387.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				localBroadcast.registerReceiver(audioReceiver, filter);
			}
		}

		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev130378.app172387.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev130378.app172387.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				localBroadcast.registerReceiver(ringtoneReceiver, filter);
			}
		}

		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev130378.app172387.Radio122041.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev130378.app172387.Radio122041.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev130378.app172387.Radio122041.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev130378.app172387.Radio122041.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev130378.app172387.Radio122041.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				localBroadcast.registerReceiver(playlistReceiver, filter);
			}
		}

		// Until the service connects this does nothing; onServiceConnected calls it again.
		refreshPlayback();
	}

	@Override
	protected void onStop() {
		super.onStop();

		// The playlist is saved unless the manager is already saving or expanding it.
		if (playlistExpandable && !Radio122041_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// Unbinding happens even while the bind is still pending; the service reference itself
		// stays set until onDestroy.
		if (serviceBound || serviceBinding) {
			unbindService(playbackConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
			cacheService = null;
		}

		if (audioReceiver != null) {
			localBroadcast.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		if (ringtoneReceiver != null) {
			localBroadcast.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null) {
			localBroadcast.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		if (currentTimeView != null) {
			// Pending progress ticks on the time view are dropped so they stop after the activity
			// is hidden.
			currentTimeView.removeCallbacks(progressUpdater);
		}
		// The blinker is stopped and the time view made visible so it is not left hidden halfway
		// through a blink.
		if (blinker != null) {
			blinker.stop();
			if (currentTimeView != null)
				currentTimeView.setVisibility(View.VISIBLE);
		}
		// Clearing these makes setTrackTitle and resetProgress look the views up again after a
		// restart.
		trackTitleView = null;
		seekBar = null;
		stopRefreshAction();
	}

	@Override
	protected void onToolbarSwatchReady(int swatchRgb, int swatchTitleColor) {
		// -1 means no swatch color; otherwise the controls bar takes the toolbar color, and the
		// title color is used as the accent either way.
		if (swatchRgb != -1) {
			toolbarColor = swatchRgb;
			LinearLayout music_controls = (LinearLayout) findViewById(R.id.music_controls);
			if (music_controls != null)
				music_controls.setBackgroundColor(toolbarColor);
		}
		applyAccentColor(swatchTitleColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * Builds the share line. For example title "Song", album "A", artist "B" and year "1999" give
	 * "Song (A, B, 1999)"; a remote item adds a space and its URI; with no title the URI alone is
	 * used; the result is wrapped in listening_to.
	 */
	private String describeItem(AudioItem audioItem) {
		String name = "";
		if (audioItem != null) {
			String trackTitle = audioItem.title;
			if (trackTitle != null && trackTitle.length() > 0) {
				name = trackTitle;
				String albumTitle = audioItem.album;
				String albumArtist = audioItem.artist;
				String year = audioItem.year;
				boolean hasAlbum = albumTitle != null && albumTitle.length() > 0;
				boolean hasAlbumArtist = albumArtist != null && albumArtist.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				if (hasAlbum || hasAlbumArtist || hasYear) {
					name += " (";
					if (hasAlbum) {
						name += albumTitle;
						if (hasAlbumArtist)
							name += ", " + albumArtist;
						if (hasYear)
							name += ", " + year;
					} else {
						if (hasAlbumArtist) {
							name += albumArtist;
							if (hasYear)
								name += ", " + year;
						} else {
							if (hasYear)
								name += year;
						}
					}
					name += ")";
				}
				if (audioItem.isRemote()) {
					if (name.length() > 0)
						name += " ";
					name += audioItem.uri;
				}

			} else {
				trackTitle = audioItem.uri;
				if (trackTitle != null && trackTitle.length() > 0) {
					name = audioItem.uri;
				}
			}
		}
		name = getString(R.string.listening_to, name);
		return name;
	}

	/**
	 * The request is stored first so the permission callbacks can resume it; without storage
	 * permission the method returns and onRequestPermissionsResult finishes the job.
	 */
	private void setRingtoneWithPermission(int requestCode, int index) {
		this.requestCode = requestCode;
		this.pendingItemIndex = index;

		if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
				showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
							// The field is read here because the dialog answers later, after this
							// method has returned.
							ActivityCompat.requestPermissions(Radio122041.this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, Radio122041.this.requestCode);
							break;

						default:
							Radio122041.this.requestCode = -1;
							pendingItemIndex = -1;
							break;
						}
					}
				}, new DialogInterface.OnCancelListener() {

					@Override
					public void onCancel(DialogInterface dialog) {
						Radio122041.this.requestCode = -1;
						pendingItemIndex = -1;
					}
				});
				return;
			}
			ActivityCompat.requestPermissions(this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, requestCode);
			return;
		}

		// With the permission already held, codes 1, 2 and 3 map to ringtone, notification and
		// alarm, and the pending request is cleared.
		switch (requestCode) {
		case 1:
			setRingtoneFromPlaylist(index, RingtoneManager.TYPE_RINGTONE);
			break;
		case 2:
			setRingtoneFromPlaylist(index, RingtoneManager.TYPE_NOTIFICATION);
			break;
		case 3:
			setRingtoneFromPlaylist(index, RingtoneManager.TYPE_ALARM);
			break;
		default:
			break;
		}
		this.requestCode = -1;
		pendingItemIndex = -1;
	}

	private void expandPlaylist() {
		Context context = getApplicationContext();
		Intent intent = new Intent("com.mivorio.dev130378.app172387.Radio122041.PlaylistManager.action.EXPAND", null, context, Radio122041_PlaylistManager.class);
		// A bare playlist with the usual path, id and modes is set as the manager's current list;
		// the manager fills it from the four resource arrays, saves it and broadcasts
		// PLAYLIST_EXPANDED.
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.path = "Radio122041/radio_playlist_172387_130378_122041";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.id = getClass().getName();
		Radio122041_PlaylistManager.setCurrentPlaylist(expander.build());
		intent.putExtra("com.mivorio.dev130378.app172387.PlaylistManager.extra.FILES_RES_ID", R.array.Radio122041_track_files);
		intent.putExtra("com.mivorio.dev130378.app172387.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio122041_track_titles);
		intent.putExtra("com.mivorio.dev130378.app172387.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio122041_track_descriptions);
		intent.putExtra("com.mivorio.dev130378.app172387.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio122041_track_types);
		intent.putExtra("com.mivorio.dev130378.app172387.PlaylistManager.extra.FILENAME", "Radio122041_playlist.json");
		intent.putExtra("com.mivorio.dev130378.app172387.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		startRefreshAction();
	}

	private SharedPreferences getPrefs() {
		// A shared preferences file for shuffle and repeat modes, separate from the per-activity
		// preferences used by savePrefs and refreshAdapter.
		return getSharedPreferences("com.mivorio.dev130378.app172387.AudioActivity", MODE_PRIVATE);
	}

	private Playlist.ShuffleMode getShuffleMode() {
		// A stored mode wins; then the local playlist's mode, then the service's, and SEQUENTIAL
		// when neither exists. An unknown stored name would make valueOf throw.
		Playlist.ShuffleMode shuffleMode = getPrefs().contains("PLAYLIST_MODE") ? Playlist.ShuffleMode.valueOf(getPrefs().getString("PLAYLIST_MODE", null)) : null;
		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			} else if (audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			} else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}

	/**
	 * Stores the list position and the playlist state in the activity preferences.
	 */
	private void savePrefs() {
		if (layoutManager != null) {
			// NO_POSITION means no row is fully visible, so 0 is stored. refreshAdapter reads the
			// value back from the same activity preferences.
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == RecyclerView.NO_POSITION)
				listIndex = 0;
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", listIndex);
					if (playlist != null) {
						// The playback state name and current index are stored only when a
						// playlist exists.
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * Brings the cache states of the playlist's tracks in line with the cached files and
	 * the playback state.
	 */
	final class CacheSyncTask extends AsyncTask {
		/**
		 * Set by cacheConnection before execute; the background work reads the activity's fields
		 * through it.
		 */
		Radio122041 radio;

		@Override
		protected void onCancelled() {
		}

		@Override
		protected Object doInBackground(Object[] params) {
			boolean anyCacheItemsChanged = false;
			final AudioCacheService service = radio.cacheService;
			final Playlist playlist = radio.playlist;
			final AudioService audioService = radio.audioService;
			// Nothing is done until both the playlist and the cache service exist; the task then
			// reports false.
			if (playlist != null && service != null) {
				// Queued downloads restart only when NetworkState allows downloading at this
				// moment.
				boolean canQueue = NetworkState.isDownloadAllowed();

				if (audioService != null) {
					boolean playlistRunning = playlist.isSameAs(audioService.getPlaylist());

					// When the service is playing another list, AudioItem.empty() is compared with
					// each track instead of the service's current item.
					AudioItem playingItem = playlistRunning ? audioService.getCurrentItem() : AudioItem.empty();

					int maxPlaylistItems = playlist.size();
					// The loop checks isCancelled on each track, so onStop can end it early.
					for (int trackIndex = 0; trackIndex < maxPlaylistItems && !isCancelled(); trackIndex++) {
						AudioItem track = playlist.getItem(trackIndex);
						if (track == null)
							continue;
						String key = track.uri;

						boolean itemRunning = track.isSameTrack(playingItem);
						if (service.isTracked(key)) {
							CacheItem cacheItem = service.getCacheItem(key);
							// A pinned item whose file is gone loses its flag; a DOWNLOADED item
							// is flagged when its file exists and reset to NONE when it does not.
							if (cacheItem.pinned) {
								if (!hasCachedFile(service, cacheItem.fileName)) {
									service.setItemFlag(key, false);
									anyCacheItemsChanged = true;
								}
							} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
								if (hasCachedFile(service, cacheItem.fileName)) {
									service.setItemFlag(key, true);
								} else {
									service.setItemStatus(key, CacheItem.CacheState.NONE);
								}
								anyCacheItemsChanged = true;
							}
							// The state tested here comes from the cache item fetched at the top
							// of this iteration.
							CacheItem.CacheState cacheState = cacheItem.state;
							if (canQueue && cacheState == CacheItem.CacheState.QUEUED) {
								if (track.isDownloadable() && !track.type.isLiveStream()) {
									service.downloadFile(track.uri);
								}
							} else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) && (!playlistRunning || !itemRunning)) {
								service.setItemStatus(key, CacheItem.CacheState.STOPPED);
								anyCacheItemsChanged = true;
							}
						}
						// The track being played gets STREAMING, PLAYING or PAUSED from the
						// service state; any other state leaves it unchanged.
						if (playlistRunning && itemRunning) {
							CacheItem.CacheState nextState;
							if (audioService.isPlaying()) {
								nextState = audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
							} else if (!audioService.isPaused()) {
								continue;
							} else {
								nextState = CacheItem.CacheState.PAUSED;
							}
							service.setItemStatus(key, nextState);
							anyCacheItemsChanged = true;
						}

					}
				}

				else {
					// Without the playback service only the file checks for pinned and downloaded
					// items are done.
					int maxPlaylistItems = playlist.size();
					for (int trackIndex = 0; trackIndex < maxPlaylistItems && !isCancelled(); trackIndex++) {
						AudioItem track = playlist.getItem(trackIndex);
						if (track == null)
							continue;
						String key = track.uri;
						if (service.isTracked(key)) {
							CacheItem cacheItem = service.getCacheItem(key);
							if (cacheItem.pinned) {
								if (!hasCachedFile(service, cacheItem.fileName)) {
									service.setItemFlag(key, false);
									anyCacheItemsChanged = true;
								}
							} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
								if (hasCachedFile(service, cacheItem.fileName)) {
									service.setItemFlag(key, true);
								} else {
									service.setItemStatus(key, CacheItem.CacheState.NONE);
								}
								anyCacheItemsChanged = true;
							}
						}
					}
				}
			}
			return new Boolean(anyCacheItemsChanged);
		}

		@Override
		protected void onPostExecute(Object result) {
			// The list is redrawn only when something changed and the task was not cancelled.
			Boolean anyCacheItemsChanged = (Boolean) result;
			if (!isCancelled()) {
				if (anyCacheItemsChanged && radio.recyclerView != null) {
					RecyclerView.Adapter adapter = radio.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
	}

	private boolean isPlayingPlaylist() {
		// True only when the service holds a list that isSameAs this activity's playlist; most
		// controls branch on this.
		if (audioService == null || playlist == null)
			return false;
		return playlist.isSameAs(audioService.getPlaylist());
	}

	private static boolean hasCachedFile(AudioCacheService service, String fileName) {
		if (service == null)
			return false;
		// A null or empty file name means nothing is cached, so no path is built.
		if (fileName == null || fileName.length() == 0)
			return false;

		String cachedFile = service.getCachedPath(fileName);
		File file = new File(cachedFile);
		return file.exists();
	}

	/**
	 * This allows us to track service connection so that we know when we can obtain a
	 * binder.
	 */
	private ServiceConnection playbackConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// The binder exposes the service through serviceReference; later steps test
			// audioService for null.
			audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
			serviceBound = true;
			refreshPlayback();

			if (audioService != null && isPlayingPlaylist()) {
				// Playback of this list that is paused makes the time flash at once.
				if (audioService.getState() == AudioService.PlaybackState.Paused) {
					startBlinking();
				}
			}

			if (playlist != null && audioService != null) {
				Playlist playlistPlaying = audioService.getPlaylist();
				// A service with no list, or an empty one, is given this playlist without
				// autoplay; a service playing the same list lends its instance to the activity and
				// adapter, so both share index and state.
				if (playlistPlaying == null || playlistPlaying.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
				} else if (playlist.isSameAs(playlistPlaying)) {
					playlist = playlistPlaying;
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
					AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
					if (adapter != null)
						adapter.setPlaylist(playlistPlaying);
				}
				// A pending auto-play track is started once and then cleared; otherwise
				// autoPlayFirst starts track 0.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayFirst = false;
				} else if (autoPlayFirst) {
					playTrack(0);
					autoPlayFirst = false;
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Only the flag changes; the old service reference stays in audioService.
			serviceBound = false;
		}
	};

	/**
	 * This allows us to track when we can use the audio cache service.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
			cacheBound = true;
			// The service switches to audio_cache.dat and is asked to load Radio122041_cache.dat
			// before the sync task compares its entries with the files.
			cacheService.switchToFile("audio_cache.dat");
			cacheService.requestLoad("Radio122041_cache.dat");
			cacheSyncTask = new CacheSyncTask();
			cacheSyncTask.radio = Radio122041.this;
			cacheSyncTask.execute();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// The cache service reference itself is kept; only the flag and pendingLoader change.
			cacheBound = false;
			pendingLoader = null;
		}
	};

	/**
	 * The mode goes to both the local list and the service's list, then to preferences; a null or
	 * empty message skips the toast, as on the menu path.
	 */
	private void applyShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
		if (playlist != null)
			playlist.shuffleMode = shuffleMode;
		Playlist audioPlaylist = null;
		if (audioService != null)
			audioPlaylist = audioService.getPlaylist();
		if (audioPlaylist != null)
			audioPlaylist.shuffleMode = shuffleMode;

		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0)
			showToast(message);
	}

	/**
	 * Same order as applyShuffleMode, but the service receives the repeat mode through
	 * setRepeatMode.
	 */
	private void applyRepeatMode(Playlist.RepeatMode repeatMode, String message) {
		if (audioService != null)
			audioService.setRepeatMode(repeatMode);
		if (playlist != null)
			playlist.repeatMode = repeatMode;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0)
			showToast(message);
	}

	private void refreshAdapter() {
		if (recyclerView == null)
			return;

		if (recyclerView.getAdapter() == null) {
			// The adapter is created once, with this activity as click and context menu listener;
			// later calls only swap its playlist.
			recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_radio122041));
		} else {
			AudioListAdapter adapter = ((AudioListAdapter) recyclerView.getAdapter());
			if (adapter != null)
				adapter.setPlaylist(playlist);
		}

		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			// The list scrolls back to the position savePrefs stored, 0 by default.
			int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}

		if (playlist != null && audioService != null) {
			boolean isCurrentAlbum = false;
			if (autoPlayTrack >= 0) {
				isCurrentAlbum = playlist.isSameAs(audioService.getPlaylist());
				// && binds tighter than ||, so the track plays when the service is stopped, or
				// paused on another list; paused on this list plays nothing, yet the auto-play
				// request is still cleared.
				if (audioService.isStopped() || audioService.isPaused() && !isCurrentAlbum) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
				autoPlayFirst = false;
			} else if (autoPlayFirst) {
				isCurrentAlbum = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !isCurrentAlbum) {
					playTrack(0);
				}
				autoPlayFirst = false;
			}
		}
	}

	private void requestWriteSettings(int requestCode, int itemIndex) {
		this.requestCode = requestCode;
		this.pendingItemIndex = itemIndex;

		// OK opens the system write-settings screen for this package with code 50; Cancel, which
		// shares this listener, and dismissal both drop the pending request.
		showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case DialogInterface.BUTTON_POSITIVE:
					Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
					intent.setData(Uri.parse("package:com.mivorio.dev130378.app172387"));
					startActivityForResult(intent, 50);
					break;

				default:
					Radio122041.this.requestCode = -1;
					Radio122041.this.pendingItemIndex = -1;
					break;
				}
			}
		}, new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
				Radio122041.this.requestCode = -1;
				Radio122041.this.pendingItemIndex = -1;
			}
		});
	}

	private boolean canWriteSettings() {
		// From API 23 (M) writing system settings needs this special access; earlier versions
		// always allow it.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
			return Settings.System.canWrite(this);
		return true;
	}

	/**
	 * Asks the playlist manager to load the saved playlist, accepting it only if it is no
	 * older than the given age.
	 */
	private void loadPlaylist(long maxAgeMillis) {
		Intent intent = new Intent("com.mivorio.dev130378.app172387.Radio122041.PlaylistManager.action.LOAD", null, this, Radio122041_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev130378.app172387.PlaylistManager.extra.FILENAME", "Radio122041_playlist.json");
		intent.putExtra("com.mivorio.dev130378.app172387.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	private void savePlaylist() {
		// The playlist is handed over through the static setter before the SAVE intent starts the
		// manager, which writes it to Radio122041_playlist.json.
		Intent intent = new Intent("com.mivorio.dev130378.app172387.Radio122041.PlaylistManager.action.SAVE", null, this, Radio122041_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev130378.app172387.PlaylistManager.extra.FILENAME", "Radio122041_playlist.json");
		Radio122041_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	private void startRefreshAction() {
		if (refreshItem != null) {
			// The refresh item shows the refresh_progress layout until stopRefreshAction removes
			// it.
			android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
			startRefreshWhenReady = false;
		} else {
			// The menu is not ready yet, so start once it is created.
			startRefreshWhenReady = true;
		}
	}

	private void stopRefreshAction() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshItem, null);
		}
		startRefreshWhenReady = false;
	}

	/**
	 * Handles broadcasts from the playlist manager.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.mivorio.dev130378.app172387.Radio122041.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Decided before the local list is replaced: the service follows the new list only
				// when it has no list or is playing this one.
				boolean playlistRunning = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(getPrefs().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist loadedPlaylist = Radio122041_PlaylistManager.getCurrentPlaylist();

				if (loadedPlaylist != null) {
					// The loaded list replaces the local one. Repeat and shuffle are
					// reapplied, because the loaded list carries whatever modes it was saved
					// with.
					playlist = loadedPlaylist;
					// Repeat comes from preferences and shuffle from getShuffleMode, overriding
					// whatever the loaded list carries.
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncPlaylist(Radio122041.this, playlist);
					refreshAdapter();
					// The loaded list is written back to the same file at once.
					savePlaylist();

					if (playlistRunning) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}

					refreshPlayback();
					// Playback of the new list that is paused resumes blinking.
					if (audioService != null && isPlayingPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
						startBlinking();
					}
				}
			} else if ("com.mivorio.dev130378.app172387.Radio122041.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// A saved list that is missing or too old leads to a full expansion.
				expandPlaylist();
			} else if ("com.mivorio.dev130378.app172387.Radio122041.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean playlistRunning = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(getPrefs().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist expandedPlaylist = Radio122041_PlaylistManager.getCurrentPlaylist();

				if (expandedPlaylist != null) {
					// No save follows here because expandPlaylist asked the manager to save after
					// expanding.
					playlist = expandedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncPlaylist(Radio122041.this, playlist);
					refreshAdapter();
					if (playlistRunning) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}
				// The spinner stops whether or not an expanded list was obtained.
				stopRefreshAction();
			} else if ("com.mivorio.dev130378.app172387.Radio122041.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.mivorio.dev130378.app172387.Radio122041.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusName = intent.getStringExtra("com.mivorio.dev130378.app172387.PlaylistManager.extra.STATUS");
				if (statusName != null) {
					// Only ERROR_EXPANDING stops the spinner; an unknown status name would make
					// valueOf throw.
					PlaylistStatus status = PlaylistStatus.valueOf(statusName);
					switch (status) {
					case ERROR_EXPANDING:
						stopRefreshAction();
						break;
					case ERROR_LOADING:
					case ERROR_SAVING:
					default:
						break;
					}
				}
			}
		}

	}

	/**
	 * Receiver for broadcasts from the audio cache service.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Receiver for broadcasts from the ringtone service.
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

	private void setTrackTitle(String title) {
		// statusText is recorded even when the title view is not found, so onSaveInstanceState
		// still has it.
		this.statusText = title;
		if (trackTitleView == null)
			trackTitleView = (TextView) findViewById(R.id.track_title);
		if (trackTitleView != null)
			trackTitleView.setText(title);
	}

	/**
	 * Track info fields are filled by updateTrackInfo, shown by onPrepareDialog and kept across
	 * recreation through the instance state.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;

	private void setTimeText(String text) {
		// The time view is looked up on first use and after onStop clears it.
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	private Blinker blinker = new Blinker(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				// Each blinker tick alternates the time view between visible and invisible.
				currentTimeView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
				blinkOn = !blinkOn;
			}
		}
	});

	private void startBlinking() {
		if (blinker != null) {
			blinker.start();
		}
	}

	private void stopBlinking() {
		// Without a time view the blinker keeps running, since there is no view to make visible
		// again.
		if (blinker != null && currentTimeView != null) {
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private void resetProgress() {
		if (seekBar == null)
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null)
			seekBar.setProgress(0);
		// The seek bar and time both return to zero.
		setTimeText("0:00");
	}

	private Runnable progressUpdater = new Runnable() {

		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					// A position of -1 shows "0:00"; the next tick is scheduled only while the
					// service is playing, so the updates stop when playback stops.
					int pos = audioService.getPosition();
					if (pos != -1) {
						seekBar.setProgress(pos);
						setTimeText(TimeFormatter.format(pos));
					} else {
						seekBar.setProgress(pos);
						setTimeText("0:00");
					}

					if (audioService.isPlaying())
						seekBar.postDelayed(progressUpdater, 1000);
				} else {
					int pos = audioService.getPosition();
					if (pos != -1) {
						setTimeText(TimeFormatter.format(pos));
					} else {
						setTimeText("0:00");
					}

					if (audioService.isPlaying())
						currentTimeView.postDelayed(progressUpdater, 1000);
				}
			}
		}
	};

	private void playTrack(int index) {
		if (playlist != null) {
			// The local index moves before the adapter is asked for the item at that index.
			playlist.setCurrentIndex(index);
		}
		AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
		AudioItem trackItem = null;
		if (adapter != null)
			trackItem = adapter.getItem(index);
		if (trackItem != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoPlay(false);
			// The service gets this list and a play intent naming the index, with autoplay off.
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.mivorio.dev130378.app172387.extra.TRACK_INDEX", index);

			startService(intent);

			// Clearing the view makes refreshPlayback write the new now-playing text into the
			// title.
			trackTitleView = null;

			// Without a bound service the same play intent is used to bind; the connection
			// callback then refreshes the controls.
			if (!serviceBound) {
				serviceBinding = true;
				bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
			} else {
				refreshPlayback();
			}
		}
	}

	private void refreshPlayback() {
		// Only playback of this list updates the controls; an inactive service shows "0:00".
		if (audioService != null && isPlayingPlaylist()) {
			if (audioService.isActive()) {
				if (trackTitleView == null) {
					setTrackTitle(audioService.getNowPlayingText());
				}

				int pos = audioService.getPosition();
				setTimeText(pos != -1 ? TimeFormatter.format(pos) : "0:00");

				if (audioService.isPlaying() && currentTimeView != null) {
					// Callbacks are removed before posting so only one chain of progress ticks
					// runs.
					currentTimeView.removeCallbacks(progressUpdater);
					currentTimeView.postDelayed(progressUpdater, 1000);
				}
			} else {

				setTimeText("0:00");
			}
			updatePlayButtons(audioService.isPlaying());
		}
	}

	private void updatePlayButtons(boolean playing) {
		// The buttons show playing only when the service plays this list; play and pause always
		// have opposite visibility.
		boolean isPlaying = playing && isPlayingPlaylist();

		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null) {
			if (isPlaying)
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);
		}
		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null) {
			if (isPlaying)
				pauseButton.setVisibility(View.VISIBLE);
			else
				pauseButton.setVisibility(View.GONE);
		}
	}

	private void applyAccentColor(int swatchTitleColor) {
		// With -1 the text color comes from the toolbar theme; if the theme attribute is absent,
		// textColor keeps its previous value.
		if (swatchTitleColor == -1) {
			int toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				Resources.Theme toolbarContext = ThemeUtils.getThemeStyle(this, toolbarTheme);
				swatchTitleColor = ThemeUtils.getTextColor(toolbarContext);
				textColor = swatchTitleColor;
			}
		} else {
			textColor = swatchTitleColor;
		}
		tintColor = textColor;
		int toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0) {
			Resources.Theme toolbarContext = ThemeUtils.getThemeStyle(this, toolbarTheme);
			tintColor = ThemeUtils.getTintColor(toolbarContext, textColor);

		}
		// The play, pause and stop icons and the title and time texts all take textColor.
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

	private static String eventName() {
		// Always yields "radio_event".
		return "Radio".toLowerCase() + "_event";
	}

	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			// One Toast is reused, so quick repeated messages replace the text instead of queueing
			// new toasts.
			if (toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	private Toast toast = null;
	private int textColor = 0xDFFFFFFF;
	private int tintColor = 0xDFFFFFFF;
	private int toolbarColor;

	private void setRingtoneFromPlaylist(int index, int ringtoneType) {
		String mountState = Environment.getExternalStorageState();
		// Checks run in order: external storage mounted, valid index, not a live stream, and a
		// phone radio for ringtones; the first failure shows a toast and stops.
		if (!Environment.MEDIA_MOUNTED.equals(mountState)) {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneLabel(ringtoneType)), Toast.LENGTH_LONG).show();
			return;
		}
		AudioItem audioItem = null;
		if (playlist != null) {
			if (playlist.isValidIndex(index))
				audioItem = playlist.getItem(index);
			if (audioItem != null) {
				if (audioItem.type.isLiveStream()) {
					Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneLabel(ringtoneType)), Toast.LENGTH_LONG).show();
					return;
				}
				if (!isPhoneDevice()) {
					if (ringtoneType == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}
				}
				Intent intent;
				Context context;
				context = this;
				// SetRingtoneService receives the item, the playlist folder and the ringtone type;
				// its result is broadcast to SetRingtoneReceiver.
				intent = new Intent(context, SetRingtoneService.class);
				intent.putExtra("com.mivorio.dev130378.app172387.SetRingtoneService.AUDIO_ITEM", audioItem);
				intent.putExtra("com.mivorio.dev130378.app172387.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
				intent.putExtra("com.mivorio.dev130378.app172387.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
				startService(intent);
			} else {
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
	}

	private String getRingtoneLabel(int ringtoneType) {
		String ringLabel = null;
		switch (ringtoneType) {
		case RingtoneManager.TYPE_ALARM:
			ringLabel = getString(R.string.alarm_sound);
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			ringLabel = getString(R.string.notification_sound);
			break;
		case RingtoneManager.TYPE_RINGTONE:
			ringLabel = getString(R.string.ringtone);
			break;
		default:
			// Only the three RingtoneManager types have labels; any other value throws.
			throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return ringLabel;
	}

	private boolean isPhoneDevice() {
		TelephonyManager manager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		// A missing telephony manager counts as a phone.
		return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * This method displays permission request. It calls a callback upon user response.
	 * 
	 * @param message
	 *            The text to display in the dialog.
	 * @param clickListener
	 *            The handler for user action - Ok or Cancel.
	 * @param cancelListener
	 *            Callback to be called if user dismisses the dialog.
	 */
	private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
		final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);

		// OK and Cancel share one listener, which tells them apart by the button value.
		alertDialogBuilder.setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * Saved and restored with the instance state; a URI equal to it is not fetched as a stream.
	 */
	volatile String lastBadHtml;

	private boolean isNewHtml(String html) {
		// A null URI is never new.
		return html != null && !html.equals(lastBadHtml);
	}

	void showTrackInfo(final AudioItem audioItem, final ShoutcastInfo metadataItem) {
		// Fetch state is cleared at once; the dialog swap is posted so it runs on the handler's
		// thread.
		trackInfoTask = null;
		gettingTrackInfo = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(3);
					updateTrackInfo(Radio122041.this, audioItem, metadataItem);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					isNewHtml(audioItem.uri);
				}
			});
		}

	}

	private static void updateTrackInfo(Radio122041 radio, AudioItem audioItem, ShoutcastInfo info) {
		String shoutcast;
		// Stream details are used only when info is not the empty instance, compared by identity.
		// For example station "Radio X" with song "Tune" gives a title of "Radio X", two line
		// separators, then "Tune".
		if (info != null && info != ShoutcastInfo.empty()) {
			String lineSeparator = System.getProperty("line.separator");
			radio.trackInfoTitle = info.getSongTitle().length() > 0 ? audioItem.title + lineSeparator + lineSeparator + info.getSongTitle() : audioItem.title;
			shoutcast = new StringBuilder()
					.append(radio.getString(info.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(lineSeparator)
					.append(radio.getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners)).append(lineSeparator)
					.append(radio.getString(R.string.metadata_peak_listeners, info.peakListeners)).append(lineSeparator)
					.append(radio.getString(R.string.metadata_max_listeners, info.maxListeners)).append(lineSeparator)
					.append(radio.getString(R.string.metadata_bitrate, info.bitrate)).toString();
		} else {
			radio.trackInfoTitle = audioItem.title;
			shoutcast = "";
		}
		radio.trackInfoShoutcast = shoutcast;
		// Artist, album and year are always emptied, so those dialog sections stay hidden; the
		// description comes from the item.
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoDescription = audioItem.description;
	}

	static void syncPlaylist(Radio122041 activity, Playlist playlist) {
		if (activity.audioService != null && playlist != null) {
			Playlist serviceList = activity.audioService.getPlaylist();
			if (serviceList != null) {
				Playlist.ensureInitialized();
				// When the service's list does not match the activity's but isSameAs the given
				// one, the index is found again: the service's index is used unless it is -1 or
				// points at a different item than the one playing.
				if (!serviceList.matches(activity.playlist)) {
					if (!serviceList.isSameAs(playlist))
						return;
					int pos = serviceList.getCurrentIndex();
					if (pos == -1 || !AudioItem.areSame(serviceList.getItem(pos), activity.audioService.getCurrentItem())) {
						AudioItem runningItem = activity.audioService.getCurrentItem();
						if (runningItem != null) {
							// The running item is looked up by item first, then by URI.
							pos = playlist.indexOf(runningItem);
							if (pos == -1) {
								pos = playlist.indexOfUri(runningItem.uri);
							}
						} else {
							pos = -1;
						}
					}
					// The index is applied only when valid, and the service's playback state is
					// copied onto the list.
					if (playlist.isValidIndex(pos)) {
						playlist.setCurrentIndex(pos);
					}
				}
				playlist.playbackState = activity.audioService.getState();
			}
			// The given list goes to the service in every case where both exist, even when the
			// lists differ.
			activity.audioService.setPlaylist(playlist);
			activity.audioService.playerType = 3;
		}
	}

	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Broadcasts are ignored unless the service is playing this playlist.
			if (!isPlayingPlaylist())
				return;

			if ("com.mivorio.dev130378.app172387.broadcast.STATE_CHANGED".equals(action)) {
				String bundleString = intent.getStringExtra("com.mivorio.dev130378.app172387.extra.STATE");
				// The STATE extra holds a PlaybackState constant name.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(bundleString);
				switch (state) {
				case Playing:
					refreshPlayback();
					updatePlayButtons(true);
					stopBlinking();
					break;

				case Paused:
					updatePlayButtons(false);
					startBlinking();
					break;

				// Preparing shows the new now-playing text, the pause button and a zero position.
				case Preparing:
					if (audioService != null)
						setTrackTitle(audioService.getNowPlayingText());
					updatePlayButtons(true);
					stopBlinking();

					if (seekBar != null)
						seekBar.setProgress(0);
					setTimeText("0:00");
					break;

				case Stopped:
					resetProgress();

					updatePlayButtons(false);
					stopBlinking();

					// On stop the title is cleared unless it already shows the no_track text.
					if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
						setTrackTitle("");
					}
					break;

				default:
					break;
				}
				// Rows are redrawn after every state change so each track's state is current.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			} else if ("com.mivorio.dev130378.app172387.broadcast.POSITION_CHANGED".equals(action)) {

				if (seekBar != null) {
					// The position extra defaults to 0 and updates both the seek bar, when
					// present, and the time text.
					int position = intent.getIntExtra("com.mivorio.dev130378.app172387.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setTimeText(TimeFormatter.format(position));
				} else {
					int position = intent.getIntExtra("com.mivorio.dev130378.app172387.extra.SEEK_POSITION", 0);
					setTimeText(TimeFormatter.format(position));
				}
			} else if ("com.mivorio.dev130378.app172387.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String bundleString = intent.getStringExtra("com.mivorio.dev130378.app172387.extra.NOW_PLAYING_TEXT");
				// Empty text becomes no_track; while stopped, any other text is blanked unless the
				// title already shows no_track.
				if (bundleString == null || bundleString.length() == 0) {
					bundleString = getString(R.string.no_track);
				} else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
					bundleString = "";
				}
				setTrackTitle(bundleString);

			} else if ("com.mivorio.dev130378.app172387.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.mivorio.dev130378.app172387.broadcast.ERROR".equals(action)) {
				String errorMessage = intent.getStringExtra("com.mivorio.dev130378.app172387.extra.ERROR_MESSAGE");
				// Service errors replace the title line.
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}

	}

	/**
	 * True while the track info dialog is open; set by showTrackInfo and cleared by its OK and
	 * cancel handlers.
	 */
	boolean showingTrackInfo;
}
