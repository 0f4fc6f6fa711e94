/*
 * Shows a radio playlist in a RecyclerView and drives playback through a bound AudioService, with
 * a second binding to AudioCacheService for per-track cache state. onCreate either asks
 * Radio32383_PlaylistManager to load the saved JSON playlist or builds the list straight from
 * resource arrays. The manager answers through local broadcasts: a failed load triggers an
 * expansion, and a loaded or expanded list is handed to the audio service by syncServicePlaylist.
 * onStart binds both services and registers three receivers, and onStop saves, cancels the cache
 * task, unbinds and unregisters, so service references and receivers are live only between those
 * two calls. Sound actions in the context menu pass through a write-settings check and then a
 * storage-permission check before SetRingtoneService is started. The track-info dialogs (ids 2 and
 * 3) keep their state in fields that are saved and restored with the instance state.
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
 * Acts as the click listener for the transport buttons and as both item and context-menu listener
 * for the AudioListAdapter, which refreshList creates with this activity in all three roles.
 */
public class Radio32383 extends MivorioActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener
{
	static private boolean enabled = true;

	/**
	 * Static, so one checker is shared by every instance; isParentReachable queries it with the
	 * "material" key.
	 */
	static private MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	/**
	 * Vertical scroll offset of the track-info dialog; onSaveInstanceState captures it from the
	 * live scroll view and onPrepareDialog reapplies it after the description text is set.
	 */
	int trackInfoScrollY;
	/**
	 * The trackTitle to trackDescription fields hold the text shown by dialog 2: showTrackInfo
	 * fills them, onCreate restores them, and onPrepareDialog hides each row whose value is null
	 * or empty.
	 */
	String trackTitle;
	String trackAlbum;
	String trackArtist;
	String trackYear;
	String trackShoutcast;
	String trackDescription;
	/**
	 * True while dialog 2 should be visible; the dialog's OK and cancel handlers clear it, and
	 * onPrepareDialog skips filling the view when it is false.
	 */
	boolean trackInfoShowing;
	/**
	 * Item whose info is being looked up for dialog 3; saved as "GettingTrackInfo", so after
	 * recreation onCreate treats a track-info lookup as still pending.
	 */
	AudioItem pendingItem;
	/**
	 * The running lookup; cancelling dialog 3 and onDestroy cancel it, and showTrackInfo drops the
	 * reference once results arrive.
	 */
	TrackInfoTask pendingTask;
	/**
	 * Compared against a stream URI by isNewBadHtml and carried across recreation under the
	 * "LastBad7Html" key.
	 */
	volatile String lastBadHtml;
	private View trackInfoView;

	private AudioServiceReceiver audioReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private CacheSyncTask cacheTask;
	private LocalBroadcastManager broadcastManager;
	private Playlist playlist;

	/**
	 * True when the resource arrays describe a playlist that the manager must expand; it gates
	 * loading in onCreate and onRestart and saving in onStop.
	 */
	private boolean playlistExpandable;

	/**
	 * Set as soon as bindService is called in onStart rather than when the connection arrives, so
	 * a second onStart does not bind again.
	 */
	private boolean cacheBound;

	private int toolbarColor;
	/**
	 * Both colours start at this default and are replaced by applyToolbarColor once the theme or
	 * toolbar swatch is known.
	 */
	private int accentColor = 0xDFFFFFFF;
	private int toolbarTint = 0xDFFFFFFF;
	/**
	 * serviceBound turns true in the connection callback and serviceBinding when a bind is
	 * requested; onStop unbinds if either one is set and then clears both.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	private AudioService audioService;
	private AudioCacheService cacheService;
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareMenuVisible = true;
	private TextView titleView;
	private TextView elapsedView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	private SeekBar seekBar;
	/**
	 * autoPlayTrack comes from the "AutoPlayTrack" intent extra (-1 means none); the first of
	 * onServiceConnected or refreshList to see both a playlist and the service consumes it and
	 * resets it.
	 */
	private boolean autoPlayPending;
	/**
	 * Remembers a spinner request made before the refresh menu item existed; onCreateOptionsMenu
	 * applies it, and it is saved under "StartProgressWhenActionReady".
	 */
	private boolean refreshPending;
	private int autoPlayTrack = -1;
	private PendingLoader infoLoader;

	/**
	 * Set in onRetainCustomNonConfigurationInstance and cleared again in onPause.
	 */
	private boolean retainingInstance;

	/**
	 * When still -1 in onCreate it becomes AppColors.getDefaultColor(this); it is also handed to
	 * AppColors.getAppName to build the fallback share text.
	 */
	int stationIndex = -1;

	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item; it is saved under
	 * "NeedRefreshAction".
	 */
	private boolean refreshNeeded;
	private Toast toast = null;

	/**
	 * Last text passed to setTrackTitle; it is saved under "StatusText", and the Stopped handlers
	 * compare it with the no_track string.
	 */
	private String statusText;

	// Used to get confirmation of ability to write to the external storage.
	private int pendingPermissionType = -1;
	private int pendingPermissionTrack = -1;
	/**
	 * Refreshed from PodcastPreferences on every onStart.
	 */
	private PlayerType streamType = PlayerType.STREAM;

	/**
	 * Visibility that the next blinker tick will apply to the elapsed-time view.
	 */
	private boolean blinkVisible = false;
	private final Handler uiHandler = new Handler();
	private int displayRotation = -1;
	/**
	 * Null until the options menu exists, or while the refresh item is removed; the spinner
	 * methods check it before changing the action view.
	 */
	private MenuItem refreshItem;

	/**
	 * Once bound, decides which playlist instance the activity and the service share, and starts
	 * any pending autoplay.
	 */
	private ServiceConnection playbackConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// The cast requires AudioService to return a ServiceBinder from onBind; the service
			// instance is read from its serviceReference.
			ServiceBinder binder = (ServiceBinder)service;
			audioService = (AudioService)binder.serviceReference.get();
			serviceBound = true;
			updatePlaybackUi();

			// An already-paused playback of this playlist gets the same blinking elapsed time that
			// the Paused broadcast handler starts.
			if (audioService != null && isPlayingPlaylist()) {
				if (audioService.getState() == AudioService.PlaybackState.Paused) {
					if (blinker != null)
						blinker.start();
				}
			}

			// Don't start a new playlist if we already have one.
			if (playlist != null && audioService != null) {
				// Non-null here because of the enclosing null checks on playlist and audioService.
				Playlist serviceList = audioService.getPlaylist();

				// Can't override a loaded playlist with this one if it isn't the same.
				if (serviceList != null && serviceList.size() != 0) {
					// When both describe the same list, the activity adopts the service's instance
					// so the adapter follows the service's current index and state; a different
					// non-empty list in the service is left alone and the activity keeps its own.
					if (playlist.isSameAs(serviceList)) {
						// So, we switch to the audio service's playlist.
						playlist = serviceList;
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();

						if (adapter != null)
							adapter.setPlaylist(serviceList);
					}
				}
				else {
					// The service has no playlist or an empty one, so this activity's list is
					// given to it.
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
				}

				// An explicit track from the launching intent wins over autoPlayPending, and the
				// return skips the first-track fallback below.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
					return;
				}

				// Otherwise a pending autoplay starts from the first track.
				if (autoPlayPending) {
					playTrack(0);
					autoPlayPending = false;
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
		}
	};

	/**
	 * On connection it points the cache service at its files, asks it to load this activity's
	 * cache data, and starts one CacheSyncTask.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			ServiceBinder binder = (ServiceBinder)service;
			cacheService = (AudioCacheService)binder.serviceReference.get();
			cacheBound = true;
			// Switching the service to its cache file comes before the load request for the
			// activity-specific file.
			cacheService.switchToFile("audio_cache.dat");
			cacheService.requestLoad("Radio32383_cache.dat");
			// A new task is created on each connection because an AsyncTask runs only once; host
			// is set before execute because doInBackground reads the cache service, playlist and
			// player from it.
			cacheTask = new CacheSyncTask();
			cacheTask.host = Radio32383.this;
			cacheTask.execute();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Only the flag and infoLoader are reset here; cacheService itself is cleared in
			// onStop.
			cacheBound = false;
			infoLoader = null;
		}
	};

	// Toggles the elapsed time view while playback is paused.
	private Blinker blinker = new Blinker(new Runnable() {
		@Override
		public void run() {
			// Each tick flips the view: with blinkVisible false the tick hides the view and sets
			// the flag to true, so the following tick shows it again.
			if (elapsedView != null) {
				if (blinkVisible)
					elapsedView.setVisibility(View.VISIBLE);
				else
					elapsedView.setVisibility(View.INVISIBLE);

				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Polls the service position once a second while it plays, updating the seek bar when there is
	 * one and always the elapsed text.
	 */
	private Runnable progressRunnable = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getPosition();

					// A position of -1 means there is none yet, so the text falls back to "0:00"
					// while the progress is still set to the raw value.
					if (position != -1) {
						seekBar.setProgress(position);
						setElapsedText(TimeFormatter.format(position));
					}
					else {
						seekBar.setProgress(position);
						setElapsedText("0:00");
					}

					// Reposting only while the service reports playing lets the chain end by
					// itself once playback pauses or stops.
					if (audioService.isPlaying())
						seekBar.postDelayed(progressRunnable, 1000L);

					return;
				}

				// Without a seek bar only the elapsed text changes, and the repost goes through
				// elapsedView instead.
				int position = audioService.getPosition();

				if (position != -1)
					setElapsedText(TimeFormatter.format(position));
				else
					setElapsedText("0:00");

				if (audioService.isPlaying())
					elapsedView.postDelayed(progressRunnable, 1000L);
			}
		}
	};

    /**
     * Builds share text in the form "title (album, artist, year) uri", leaving out absent parts,
     * and wraps it in the listening_to string. For example, title "Song", artist "A", year "1999"
     * and no album give "Song (A, 1999)", plus " " and the URI for a remote item. With no title
     * only the URI is used, and a null item leaves the inner text empty.
     */
    private String describeItem(AudioItem item)
	{
		String text = "";

		if (item != null)
		{
			String s = item.title;

			if (s != null && s.length() > 0)
			{
				text = s;
				String album = item.album;
				String artist = item.artist;
				String year = item.year;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasYear = year != null && year.length() > 0;

				// The bracket group is added only when at least one of album, artist or year is
				// present.
				if ((hasAlbum || hasArtist || hasYear)) {
					text += " (";

					if (hasAlbum) {
						text += album;

						if (hasArtist)
							text += (", " + artist);

						if (hasYear)
							text += ", " + year;
					}
					else {
						if (hasArtist) {
							text += artist;

							if (hasYear)
								text += ", " + year;
						}
						else if (hasYear)
							text += year;
					}

					text += ")";
				}

				// Remote items append their URI after the details, separated by a space.
				if (item.isRemote()) {
					if (text.length() > 0)
						text += " ";

					text += item.uri;
				}
			}
			else {
				// Without a title the URI stands in for the whole description and is not appended
				// a second time.
				s = item.uri;

				if (s != null && s.length() > 0)
					text = item.uri;
			}
		}

		// The result always passes through the listening_to format, even when the inner text is
		// empty.
		text = getString(R.string.listening_to, text);
		return text;
	}

	/**
	 * Check to see that we can write to the external storage, asking for the permission if needed, then proceed with the operation.
	 *
	 * @param type The operation to perform.
	 * @param track The track to operate on.
	 */
	private void requestSoundPermission(final int type, final int track)
	{
		// Stored first so the rationale dialog and onRequestPermissionsResult know which operation
		// and track to finish.
		pendingPermissionType = type;
		pendingPermissionTrack = track;
		boolean haveSystemPermission = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;

		if (! haveSystemPermission) {
			// When a rationale is due, the request is made only after the user confirms the
			// dialog; declining or cancelling clears the pending operation.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				String message = getString(R.string.file_save_permission_request);

				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								// The operation type doubles as the request code, so
								// onRequestPermissionsResult cases 1 to 3 map straight back to the
								// sound type.
								ActivityCompat.requestPermissions(Radio32383.this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionType);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingPermissionType = -1;
								pendingPermissionTrack = -1;
								break;
						}
					}
				};

				DialogInterface.OnCancelListener cancelListener =new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingPermissionType = -1;
						pendingPermissionTrack = -1;
					}
				};

				showPermissionDialog(message, listener, cancelListener);
			}
			else {
				// Same request-code convention as in the rationale dialog.
				ActivityCompat.requestPermissions(Radio32383.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
			}
		}
		else {
			// getSoundTypeName throws for 3, so this mapping must stay in step with
			// onRequestPermissionsResult.
			switch(type) {
				case 1:
					setAsSound(track, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setAsSound(track, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setAsSound(track, RingtoneManager.TYPE_ALARM);
					break;
			}

			// The operation ran at once, so nothing stays pending.
			pendingPermissionType = -1;
			pendingPermissionTrack = -1;
		}
	}

	/**
	 * Request code 50 is the system write-settings screen opened by
	 * requestWriteSettingsPermission.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 50) {
			// The permission is checked again rather than trusting resultCode; without it the
			// pending operation is dropped.
			if (! canWriteSettings()) {
				pendingPermissionType = -1;
				pendingPermissionTrack = -1;
			}
			else {
				// With write access granted, the stored operation continues to the
				// storage-permission step.
				if (pendingPermissionType != -1 && pendingPermissionTrack != -1)
					requestSoundPermission(pendingPermissionType, pendingPermissionTrack);
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Asks the playlist manager service to load the saved JSON playlist, passing maxAgeMillis
	 * through; the manager replies with a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast handled
	 * by PlaylistManagerReceiver.
	 */
	private void loadPlaylist(long maxAgeMillis) {
		Intent i = new Intent("com.mivorio.dev130378.app172387.Radio32383.PlaylistManager.action.LOAD", null, this, Radio32383_PlaylistManager.class);
        i.putExtra("com.mivorio.dev130378.app172387.PlaylistManager.extra.FILENAME", "Radio32383_playlist.json");
        i.putExtra("com.mivorio.dev130378.app172387.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(i);
	}

	/**
	 * Both buttons share one listener, which tells them apart by the button id passed to onClick.
	 */
	private void showPermissionDialog(final String message, final DialogInterface.OnClickListener listener, final DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * Stores the track details for dialog 2 and shows it; the work is posted to uiHandler, which
	 * was created with the activity, so the fields and dialogs are changed on that handler's
	 * thread.
	 */
	void showTrackInfo(final AudioItem item, final ShoutcastInfo info)
	{
		// The lookup is over once results arrive, so the pending task and item are dropped before
		// the dialog is rebuilt.
		pendingTask = null;
		pendingItem = null;

		if (uiHandler != null) {
			uiHandler.post(new Runnable() {
				@Override
				public void run() {
					// Removes the "getting track info" progress dialog before the info dialog
					// appears.
					removeDialog(3);
					String shoutcast;

					// Without stream info only the item's title is shown and the shoutcast text
					// stays empty, which makes onPrepareDialog hide that row.
					if (info == null || info == ShoutcastInfo.empty()) {
						trackTitle = item.title;
						shoutcast = "";
					}
					else {
						String lineBreak = System.getProperty("line.separator");

						// A current song title is placed after the item title, separated by a
						// blank line.
						if (info.getSongTitle().length() > 0)
							trackTitle = item.title + lineBreak + lineBreak + info.getSongTitle();
						else
							trackTitle = item.title;

						// One line each for online status, current and unique listeners, peak,
						// maximum and bitrate; a non-zero online value selects the online string.
						shoutcast =
								getString(info.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineBreak +
										getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + lineBreak +
										getString(R.string.metadata_peak_listeners, info.peakListeners) + lineBreak +
										getString(R.string.metadata_max_listeners, info.maxListeners) + lineBreak +
										getString(R.string.metadata_bitrate, info.bitrate);
					}

					trackShoutcast = shoutcast;
					// Artist, album and year are blanked so their rows stay hidden for these
					// items.
					trackArtist = "";
					trackAlbum = "";
					trackYear = "";
					trackDescription = item.description;
					// New content starts scrolled to the top.
					trackInfoScrollY = 0;
					trackInfoShowing = true;
					showDialog(2);
					isNewBadHtml(item.uri);
				}
			});
		}
	}

	/**
	 * Saves the first fully visible row (0 when none is), plus the playlist's playback state and
	 * current index, to the activity's private preferences; refreshList later scrolls back to
	 * "listIndex".
	 */
	private void savePosition() {
		if (layoutManager == null)
			return;

		int index = layoutManager.findFirstCompletelyVisibleItemPosition();

		if (index == RecyclerView.NO_POSITION)
			index = 0;

		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();

			if (editor != null) {
				editor.putInt("listIndex", index);

				if (playlist != null) {
					editor.putString("playerState", playlist.playbackState.name());
					editor.putInt("currentTrack", playlist.getCurrentIndex());
				}

				// commit writes synchronously, so the index is stored before an expansion started
				// right after it can finish.
				editor.commit();
			}
		}
	}

	/**
	 * True only when the service's playlist is the same as this activity's; the receivers and
	 * controls use it to ignore playback of other lists.
	 */
	private boolean isPlayingPlaylist() {
		return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
	}

	/**
	 * True for a non-null URI that differs from lastBadHtml; while lastBadHtml is null, every
	 * non-null URI counts as new.
	 */
	private boolean isNewBadHtml(final String uri)
	{
		return uri != null && !uri.equals(lastBadHtml);
	}

	/**
	 * Applies the mode to both the activity's and the service's playlist and persists it as
	 * "PLAYLIST_MODE", where getPlaybackOrder and later-built playlists pick it up.
	 */
	private void setPlaybackOrder(Playlist.ShuffleMode mode, String toastText)
	{
		if (playlist != null)
			playlist.shuffleMode = mode;

		Playlist currentPlaylist = audioService == null ? null : audioService.getPlaylist();

		if (currentPlaylist != null)
			currentPlaylist.shuffleMode = mode;

		SharedPreferences prefs = getAppPreferences();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();

			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}

		if (toastText != null && toastText.length() > 0)
			showToast(toastText);
	}

	/**
	 * Precedence: the saved preference, then the activity's playlist, then the service, then
	 * SEQUENTIAL. valueOf throws if the stored name is not a ShuffleMode constant.
	 */
	private Playlist.ShuffleMode getPlaybackOrder()
	{
		Playlist.ShuffleMode mode = getAppPreferences().contains("PLAYLIST_MODE") ? Playlist.ShuffleMode.valueOf(getAppPreferences().getString("PLAYLIST_MODE", null)) : null;

		// The do/while(false) only lets break end the fallback chain early.
		do {
			if (mode == null) {
				if (playlist != null) {
					mode = playlist.shuffleMode;
					break;
				}

				if (audioService != null) {
					mode = audioService.getShuffleMode();
					break;
				}

				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}  while (false);

		return mode;
	}

	/**
	 * Applies the repeat mode to the service and the playlist and persists it as "REPEAT_MODE",
	 * which the playlist receiver and the repeat button read with "OFF" as the default.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String toastText)
	{
		if (audioService != null)
			audioService.setRepeatMode(mode);

		if (playlist != null)
			playlist.repeatMode = mode;

		SharedPreferences prefs = getAppPreferences();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();

			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}

		if (toastText != null && toastText.length() > 0)
			showToast(toastText);
	}

	/**
	 * Before Android M no special write-settings grant exists, so true is returned.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		}

		return true;
	}

	/**
	 * A missing telephony manager counts as having phone service; PHONE_TYPE_NONE gives false,
	 * which hides the ringtone menu entry and blocks setting a ringtone.
	 */
	private boolean hasPhoneService() {
		TelephonyManager telManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);

		return telManager == null || telManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Reacts to the audio service's state, position, text and error broadcasts; each one is
	 * dropped unless the service is playing this activity's playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (! isPlayingPlaylist())
				return;

			if ("com.mivorio.dev130378.app172387.broadcast.STATE_CHANGED".equals(action)) {
				String s = intent.getStringExtra("com.mivorio.dev130378.app172387.extra.STATE");
				// valueOf throws on a null or unknown state name.
				AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(s);

				switch (playbackState)
				{
					// Preparing shows the service's text, switches the buttons to the playing
					// layout, ends blinking and resets the progress.
					case Preparing:
						if (audioService != null)
							setTrackTitle(audioService.getNowPlayingText());

						updateControls(true);

						if (blinker != null && elapsedView != null) {
							blinker.stop();
							elapsedView.setVisibility(View.VISIBLE);
						}

						if (seekBar != null)
							seekBar.setProgress(0);

						setElapsedText("0:00");
						break;
					case Stopped:
						// onStop clears seekBar, so it is looked up again here.
						if (seekBar == null) {
							seekBar = (SeekBar)findViewById(R.id.seekbar);
						}

						if (seekBar != null) {
							seekBar.setProgress(0);
						}

						setElapsedText("0:00");
						updateControls(false);

						if (blinker != null && elapsedView != null) {
							blinker.stop();
							elapsedView.setVisibility(View.VISIBLE);
						}

						// Clear the status text unless it already shows the standard "no track" message.
						if (statusText != null && !statusText.equals(getString(R.string.no_track)))
							setTrackTitle("");

						break;
					case Playing:
						// updatePlaybackUi restarts the one-second progress polling for the new
						// playback.
						updatePlaybackUi();
						updateControls(true);

						if (blinker != null && elapsedView != null) {
							blinker.stop();
							elapsedView.setVisibility(View.VISIBLE);
						}

						break;
					case Paused:
						updateControls(false);

						if (blinker != null)
							blinker.start();

						break;
				}

				// Rows are redrawn after every state change so their per-track indicators follow
				// the service.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();

				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
			else if ("com.mivorio.dev130378.app172387.broadcast.POSITION_CHANGED".equals(action)) {
				// A missing position extra is read as 0, that is "0:00".
				if (seekBar != null) {
					int position = intent.getIntExtra("com.mivorio.dev130378.app172387.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setElapsedText(TimeFormatter.format(position));
				}
				else {
					int position = intent.getIntExtra("com.mivorio.dev130378.app172387.extra.SEEK_POSITION", 0);
					setElapsedText(TimeFormatter.format(position));
				}
			}
			else if ("com.mivorio.dev130378.app172387.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String s = intent.getStringExtra("com.mivorio.dev130378.app172387.extra.NOW_PLAYING_TEXT");

				// Empty text is replaced by the standard no_track message.
				if (s == null || s.length() == 0)
					s = getString(R.string.no_track);
				else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
					// While stopped, clear the text unless the standard "no track" message is showing.
					if (statusText != null && !statusText.equals(getString(R.string.no_track)))
						s = "";
				}

				setTrackTitle(s);
			}
			else if ("com.mivorio.dev130378.app172387.broadcast.TRACK_CHANGED".equals(action)) {
			}
			else if ("com.mivorio.dev130378.app172387.broadcast.ERROR".equals(action)) {
				// Errors without a message leave the title unchanged.
				String s = intent.getStringExtra("com.mivorio.dev130378.app172387.extra.ERROR_MESSAGE");

				if (s != null) {
					setTrackTitle(s);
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
	 * Registered in onStart for the ringtone-set and error broadcasts, neither of which triggers
	 * any action here.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.mivorio.dev130378.app172387.SetRingtoneService.RINGTONE_SET".equals(action)) {
			}
			else if ("com.mivorio.dev130378.app172387.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	/**
	 * LOADED and EXPANDED both take the list the manager left in its pending slot. Repeat comes
	 * from "REPEAT_MODE" and shuffle from getPlaybackOrder. Only LOADED saves, because the expand
	 * request asks the manager to save after expanding.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.mivorio.dev130378.app172387.Radio32383.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before the field is replaced, so it compares the service's list with
				// the previous playlist; a service without a playlist counts as a match.
				boolean matchesAudioPlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
				// valueOf throws if the stored repeat name is not a RepeatMode constant.
				Playlist.RepeatMode mode = Playlist.RepeatMode.valueOf(getAppPreferences().getString("REPEAT_MODE", "OFF"));
				Playlist.ShuffleMode sMode = getPlaybackOrder();
				// The manager hands its result over through a static pending slot rather than the
				// broadcast extras.
				Playlist pending = Radio32383_PlaylistManager.getCurrentPlaylist();

				if (pending != null) {
					playlist = pending;
					playlist.repeatMode = mode;
					playlist.shuffleMode = sMode;
					// playlist already holds the new list here, so syncServicePlaylist compares
					// the service's list against it.
					syncServicePlaylist(playlist);
					refreshList();
					savePlaylist();

					if (matchesAudioPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}

					updatePlaybackUi();

					// As in onServiceConnected, a paused playback of this list gets the blinking
					// elapsed time.
					if (audioService != null && isPlayingPlaylist()) {
						if (audioService.getState() == AudioService.PlaybackState.Paused) {
							if (blinker != null)
								blinker.start();
						}
					}
				}
			}
			else if ("com.mivorio.dev130378.app172387.Radio32383.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// With no stored list available, the resource arrays are expanded instead, which
				// ends in PLAYLIST_EXPANDED or an ERROANROR broadcast.
				expandPlaylist();
			}
			else if ("com.mivorio.dev130378.app172387.Radio32383.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean matchesAudioPlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
				Playlist.RepeatMode mode = Playlist.RepeatMode.valueOf(getAppPreferences().getString("REPEAT_MODE", "OFF"));
				Playlist.ShuffleMode sMode = getPlaybackOrder();
				Playlist pending = Radio32383_PlaylistManager.getCurrentPlaylist();

				if (pending != null) {
					playlist = pending;
					playlist.repeatMode = mode;
					playlist.shuffleMode = sMode;
					syncServicePlaylist(playlist);
					refreshList();

					if (matchesAudioPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}

				// The spinner stops whether or not a list was waiting in the pending slot.
				stopRefreshSpinner();
			}
			else if ("com.mivorio.dev130378.app172387.Radio32383.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			}
			else if ("com.mivorio.dev130378.app172387.Radio32383.PlaylistManager.broadcast.ERROR".equals(action)) {
				String status = intent.getStringExtra("com.mivorio.dev130378.app172387.PlaylistManager.extra.STATUS");

				if (status != null) {
					// valueOf throws on a status name that is not a PlaylistStatus constant.
					PlaylistStatus reason = PlaylistStatus.valueOf(status);

					switch (reason) {
						case ERROR_LOADING:
						case ERROR_SAVING:
							break;
						case ERROR_EXPANDING:
							// Only expansion errors stop the spinner, because expansion is the
							// only operation that shows it.
							stopRefreshSpinner();
							break;
					}
				}
			}
		}
	}

	// Hands the new playlist to the audio service, keeping the position of the track being played.
	private void syncServicePlaylist(Playlist newPlaylist) {
		// Nothing is done without a bound service or without a list to give it.
		if (audioService == null || newPlaylist == null)
			return;

		Playlist audioPlaylist = audioService.getPlaylist();

		// A service without a playlist simply receives the new one.
		if (audioPlaylist != null) {
			Playlist.ensureInitialized();

			// When the service's list does not match the current playlist, it is updated only if
			// it is the same as the new list; any other list stays in the service untouched.
			if (! audioPlaylist.matches(playlist)) {
				if (! audioPlaylist.isSameAs(newPlaylist))
					return;

				int index = audioPlaylist.getCurrentIndex();

				// The service's own index is kept when it still points at the item being played;
				// otherwise the item is searched in the new list, first as an item and then by
				// URI. For example, a track at index 4 in the old list and index 6 in the new one
				// makes the index 6.
				if (index == -1 || !AudioItem.areSame(audioPlaylist.getItem(index), audioService.getCurrentItem())) {
					AudioItem currentAudioItem = audioService.getCurrentItem();

					if (currentAudioItem != null) {
						index = newPlaylist.indexOf(currentAudioItem);

						if (index == -1)
							index = newPlaylist.indexOfUri(currentAudioItem.uri);
					}
					else
						index = -1;
				}

				// isValidIndex rejects -1, so an unfound track leaves the new list's index as it
				// was.
				if (newPlaylist.isValidIndex(index))
					newPlaylist.setCurrentIndex(index);
			}

			// The service's state is copied so the rows show the right state for the current
			// track.
			newPlaylist.playbackState = audioService.getState();
		}

		audioService.setPlaylist(newPlaylist);
		audioService.playerType = 3;
	}

	/**
	 * The view is looked up lazily because onCreate does not cache it.
	 */
	private void setElapsedText(String text) {
		if (elapsedView == null)
			elapsedView = (TextView)findViewById(R.id.time_current);

		if (elapsedView != null)
			elapsedView.setText(text);
	}

	/**
	 * A theme text colour of -1 means derive the accent from the toolbar theme attribute; any
	 * other value is used as is. The tint then comes from the theme when it resolves, and
	 * otherwise equals the accent. The accent is applied to the play, pause and stop icons and to
	 * the title and elapsed-time text.
	 */
	private void applyToolbarColor(int themeTextColor) {
		if (themeTextColor == -1) {
			int attr = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);

			if (attr != 0) {
				themeTextColor = ThemeUtils.getTextColor(ThemeUtils.getThemeStyle(this, attr));
				accentColor = themeTextColor;
			}
		}
		else
			accentColor = themeTextColor;

		toolbarTint = accentColor;
		int attr = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);

		if (attr != 0)
			toolbarTint = ThemeUtils.getTintColor(ThemeUtils.getThemeStyle(this, attr), accentColor);

		// Set title color and controls...
		{
			ImageView imageView = (ImageView)findViewById(R.id.play);

			if (imageView != null)
				imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

			imageView = (ImageView)findViewById(R.id.pause);

			if (imageView != null)
				imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

			TextView textView = (TextView)findViewById(R.id.track_title);

			if (textView != null)
				textView.setTextColor(accentColor);

			textView = (TextView)findViewById(R.id.time_current);

			if (textView != null)
				textView.setTextColor(accentColor);

			imageView = (ImageView)findViewById(R.id.stop);

			if (imageView != null)
				imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Plays the track at index only when both its adapter item and the service exist; otherwise
	 * only the playlist's current index changes.
	 */
	private void playTrack(int index) {
		if (playlist != null)
			playlist.setCurrentIndex(index);

		AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
		AudioItem item = adapter == null ? null : adapter.getItem(index);

		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoPlay(false);
			Intent i = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			i.putExtra("com.mivorio.dev130378.app172387.extra.TRACK_INDEX", index);
			startService(i);
			// Clearing titleView makes updatePlaybackUi fetch the now-playing text from the
			// service again.
			titleView = null;

			// Without a binding, the same play intent is used to bind, and the connection callback
			// refreshes the UI once it arrives.
			if (!serviceBound) {
				serviceBinding = true;
				bindService(i, playbackConnection, Context.BIND_AUTO_CREATE);
			}
			else {
				updatePlaybackUi();
			}
		}
	}

	/**
	 * Does anything only while the service plays this playlist: shows the title if no title view
	 * is cached, shows the position, restarts polling while playing, and sets the buttons.
	 */
	private void updatePlaybackUi() {
		if (audioService != null && isPlayingPlaylist()) {
			if (audioService.isActive()) {
				if (titleView == null)
					setTrackTitle(audioService.getNowPlayingText());

				int position = audioService.getPosition();

				if (position != -1)
					setElapsedText(TimeFormatter.format(position));
				else
					setElapsedText("0:00");

				if (audioService.isPlaying() && elapsedView != null) {
					// Removing pending callbacks first keeps a single polling chain when this runs
					// more than once.
					elapsedView.removeCallbacks(progressRunnable);
					elapsedView.postDelayed(progressRunnable, 1000);
				}
			}
			else {
				setElapsedText("0:00");
			}

			updateControls(audioService.isPlaying());
		}
	}

	/**
	 * `type` is a RingtoneManager type, as accepted by getSoundTypeName. External storage must be
	 * mounted, and the actual work is left to `SetRingtoneService`.
	 */
	private void setAsSound(final int trackIndex, int type) {
		// Each failure case shows a long toast and returns without starting the service.
		int duration = Toast.LENGTH_LONG;
		Toast toast;

		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			if (playlist != null) {
				// An out-of-range index gives a null item and the "could not get selected item"
				// toast.
				AudioItem item = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;

				if (item != null) {
					if (item.type.isLiveStream()) {
						// Live streams have no fixed file that could be used as a sound.
						toast = Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), duration);
						toast.show();
					}
					else {
						// Only ringtones need phone service; notification and alarm sounds
						// continue on such devices.
						if (! hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE) {
							toast = Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, duration);
							toast.show();
						}
						else {
							// SetRingtoneService receives the item, the playlist folder and the
							// RingtoneManager type.
							Intent i = new Intent(this, SetRingtoneService.class);
							i.putExtra("com.mivorio.dev130378.app172387.SetRingtoneService.AUDIO_ITEM", item);
							i.putExtra("com.mivorio.dev130378.app172387.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							i.putExtra("com.mivorio.dev130378.app172387.SetRingtoneService.RINGTONE_TYPE", type);
							startService(i);
						}
					}
				}
				else {
					toast = Toast.makeText(this, R.string.error_could_not_get_selected_item, duration);
					toast.show();
				}
			}
			else {
				toast = Toast.makeText(this, R.string.error_no_playlist, duration);
				toast.show();
			}
		}
		else {
			toast = Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), duration);
			toast.show();
		}
	}

	/**
	 * Only the three RingtoneManager types are valid; any other value throws. Operation type 3
	 * must be mapped to TYPE_ALARM before calling this.
	 */
	private String getSoundTypeName(int type) {
		int resID;

		switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				resID = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				resID = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				resID = R.string.alarm_sound;
				break;
			default:
			    throw new IllegalArgumentException("Invalid type: " + type);
		}

		return getString(resID);
	}

	/**
	 * Reconciles cache records with the files on disk and with the current playback, in the
	 * background; it runs once per cache connection and onStop cancels it.
	 */
	final class CacheSyncTask extends AsyncTask {
		Radio32383 host;

		@Override
		protected void onPostExecute(Object result) {
			// The Boolean from doInBackground; the list is redrawn only when something changed and
			// the task was not cancelled.
			Boolean changed = (Boolean)result;

			if (!isCancelled()) {
				if (changed && host.recyclerView != null) {
					RecyclerView.Adapter adapter = host.recyclerView.getAdapter();

					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
			}
		}

		@Override
		protected void onCancelled() {
		}

		@Override
		protected Object doInBackground(Object[] params) {
			boolean changed = false;
			// The host's fields are read once at the start, so later changes on the main thread do
			// not affect this run.
			AudioCacheService service = host.cacheService;
			Playlist playlist = host.playlist;
			AudioService player = host.audioService;

			do {

				if (playlist == null || service == null) {
					break;
				}

				// Queued downloads start only while NetworkState allows downloading.
				boolean onNetwork = NetworkState.isDownloadAllowed();

				if (player != null) {
					boolean matchesCurrent = playlist.isSameAs(player.getPlaylist());
					// While the service plays some other list, an empty item is used, so no row
					// counts as the track being played.
					AudioItem currentItem = matchesCurrent ? player.getCurrentItem() : AudioItem.empty();
					int count = playlist.size();

					// The loop checks isCancelled on each pass so onStop can end it early.
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem item = playlist.getItem(i);

						if (item == null)
							continue;

						String uri = item.uri;
						boolean sameTrack = item.isSameTrack(currentItem);

						do {
							// Untracked URIs skip the cache checks but can still get a playback
							// status below.
							if (service.isTracked(uri)) {
								CacheItem cacheItem = service.getCacheItem(uri);

								// A pinned record whose file is missing loses its flag.
								if (cacheItem.pinned) {
									boolean fileExists = service != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(service.getCachedPath(cacheItem.fileName)).exists();

									if (!fileExists) {
										service.setItemFlag(uri, false);
										changed = true;
									}
								} else {
									// An unpinned downloaded record gets the flag when its file
									// exists and falls back to NONE when it does not; both count
									// as changes.
									if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
										boolean fileExists = service != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(service.getCachedPath(cacheItem.fileName)).exists();

										if (fileExists) {
											service.setItemFlag(uri, true);
										} else {
											service.setItemStatus(uri, CacheItem.CacheState.NONE);
										}

										changed = true;
									}
								}

								// Uses the state read when this item's record was fetched, before
								// any status change made just above.
								CacheItem.CacheState tempState = cacheItem.state;

								// Queued records are downloaded only for downloadable, non-live
								// items.
								if (onNetwork && tempState == CacheItem.CacheState.QUEUED) {
									if (item.isDownloadable() && !item.type.isLiveStream())
										service.downloadFile(item.uri);
								} else if (tempState == CacheItem.CacheState.PLAYING || tempState == CacheItem.CacheState.STREAMING) {
									// A PLAYING or STREAMING record that is not the service's
									// current track is reset to STOPPED.
									if (!matchesCurrent || !sameTrack) {
										service.setItemStatus(uri, CacheItem.CacheState.STOPPED);
										changed = true;
									}
								}
							}

							// Only the current track of the matching playlist receives a playback
							// status.
							if (!matchesCurrent || !sameTrack)
								break;

							// Streaming and local playback get different states; a player that is
							// neither playing nor paused leaves the record unchanged.
							if (player.isPlaying()) {
								if (player.isStreaming())
									service.setItemStatus(uri, CacheItem.CacheState.STREAMING);
								else
									service.setItemStatus(uri, CacheItem.CacheState.PLAYING);
							} else if (player.isPaused()) {
								service.setItemStatus(uri, CacheItem.CacheState.PAUSED);
							} else
								break;

							changed = true;
						} while (false);
					}
				} else {
					// No player is running, so only the pinned and downloaded files are checked.
					int count = playlist.size();

					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem item = playlist.getItem(i);

						if (item == null)
							continue;

						String uri = item.uri;

						if (service.isTracked(uri)) {
							CacheItem cacheItem = service.getCacheItem(uri);

							if (cacheItem.pinned) {
								boolean fileExists = service != null && cacheItem.fileName != null && (cacheItem.fileName.length() > 0) && new File(service.getCachedPath(cacheItem.fileName)).exists();

								// A pinned record with its file present needs no change and is
								// skipped.
								if (!fileExists)
									service.setItemFlag(uri, false);
								else
									continue;
							} else {
								// Only downloaded records are checked against the disk.
								if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
									continue;

								boolean fileExists = service != null && cacheItem.fileName != null && (cacheItem.fileName.length() > 0) && new File(service.getCachedPath(cacheItem.fileName)).exists();

								if (fileExists)
									service.setItemFlag(uri, true);
								else
									service.setItemStatus(uri, CacheItem.CacheState.NONE);
							}

							// Reached only after a flag or status change on a tracked item.
							changed = true;
						}
					}
				}
			} while (false);

			return new Boolean(changed);
		}
	}

	/**
	 * Puts a playlist built by the expander, with no resource arrays applied, into the manager's
	 * pending slot, then sends EXPAND with the ids of the four track arrays; the manager saves
	 * afterwards and answers with PLAYLIST_EXPANDED or an error. Repeat starts OFF, and the
	 * receiver later applies the saved REPEAT_MODE.
	 */
	private void expandPlaylist() {

		Intent i = new Intent("com.mivorio.dev130378.app172387.Radio32383.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio32383_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.path = "Radio32383/radio_playlist_172387_130378_32383";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getPlaybackOrder();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.id = this.getClass().getName();
		// The pending list is set before the intent is sent, the same order savePlaylist keeps.
		Radio32383_PlaylistManager.setCurrentPlaylist(expander.build());
		i.putExtra("com.mivorio.dev130378.app172387.PlaylistManager.extra.FILES_RES_ID", R.array.Radio32383_track_files);
		i.putExtra("com.mivorio.dev130378.app172387.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio32383_track_titles);
		i.putExtra("com.mivorio.dev130378.app172387.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio32383_track_descriptions);
		i.putExtra("com.mivorio.dev130378.app172387.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio32383_track_types);
		i.putExtra("com.mivorio.dev130378.app172387.PlaylistManager.extra.FILENAME", "Radio32383_playlist.json");
		i.putExtra("com.mivorio.dev130378.app172387.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(i);
		// The receiver stops the spinner on PLAYLIST_EXPANDED or on an ERROR_EXPANDING status.
		startRefreshSpinner();
	}

	/**
	 * `setCurrentPlaylist` must come before `startService`, because the manager saves whatever list is
	 * pending.
	 */
	private void savePlaylist() {
		Intent i = new Intent("com.mivorio.dev130378.app172387.Radio32383.PlaylistManager.action.SAVE", null, this, Radio32383_PlaylistManager.class);
		i.putExtra("com.mivorio.dev130378.app172387.PlaylistManager.extra.FILENAME", "Radio32383_playlist.json");
		Radio32383_PlaylistManager.setCurrentPlaylist(playlist);
		startService(i);
	}

	/**
	 * Creates the adapter on first use with this activity as its three listeners, and later only
	 * swaps its playlist; then scrolls to the saved "listIndex" and handles a pending autoplay.
	 */
	private void refreshList() {
		if (recyclerView == null)
			return;

		if (recyclerView.getAdapter() == null) {
			AudioListAdapter adapter = new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_radio32383);
			recyclerView.setAdapter(adapter);
		}
		else {
			AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();

			if (adapter != null)
				adapter.setPlaylist(playlist);
		}

		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			int scrollIndex = prefs.getInt("listIndex", 0);

			if (layoutManager != null)
				layoutManager.scrollToPosition(scrollIndex);
		}

		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean currentPlaylistMatchesAudioService = playlist.isSameAs(audioService.getPlaylist());

				// && binds tighter than ||, so this plays when the service is stopped, or paused
				// on a different playlist; a pause on this same list is left as is, but the
				// pending request is still cleared.
				if (audioService.isStopped() ||
						audioService.isPaused() && !currentPlaylistMatchesAudioService)
					playTrack(autoPlayTrack);

				autoPlayTrack = -1;
				autoPlayPending = false;
			}
			else if (autoPlayPending) {
				boolean currentPlaylistMatchesAudioService = playlist.isSameAs(audioService.getPlaylist());

				if (audioService.isStopped() ||
						audioService.isPaused() && !currentPlaylistMatchesAudioService)
					playTrack(0);

				autoPlayPending = false;
			}
		}
	}

	/**
	 * Play hands this playlist and its current index to the service; pause and stop only forward
	 * the request; previous and next go through the service only while it plays this list; shuffle
	 * toggles and repeat cycles.
	 */
	@Override
	public void onClick(View v) {
		if (v != null) {
			int id = v.getId();

			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					Intent i = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					// Index 0 is sent when there is no playlist.
					i.putExtra("com.mivorio.dev130378.app172387.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					i.putExtra("com.mivorio.dev130378.app172387.extra.PLAYER_TYPE", 3);
					startService(i);

					getAnalyticsEventName();
					getActivityTitleForAnalytics();
				}
			}
			else if (id == R.id.pause) {
				if (audioService != null) {
					Intent i = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(i);
				}
			}
			else if (id == R.id.stop) {
				if (audioService != null) {
					Intent i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(i);
				}
			}
			else if (id == R.id.prev) {
				do {
					if (isPlayingPlaylist()) {
						Intent i = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
						startService(i);
						break;
					}

					// With the service on another list, only the local index moves and the rows
					// are redrawn, without starting playback.
					if (playlist != null) {
						playlist.previous();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();

						if (adapter != null)
							adapter.notifyDataSetChanged();

						break;
					}

					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				} while (false);
			}
			else if (id == R.id.next) {
				do {
					if (isPlayingPlaylist()) {
						Intent i = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
						startService(i);
						break;
					}

					if (playlist != null) {
						playlist.advance(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();

						if (adapter != null)
							adapter.notifyDataSetChanged();

						break;
					}

					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				} while (false);
			}
			else if (id == R.id.indicator_shuffle) {
				Playlist.ShuffleMode mode = getPlaybackOrder();

				// Any mode other than SEQUENTIAL is treated as shuffle, so the toggle turns it
				// back to SEQUENTIAL.
				if (mode == Playlist.ShuffleMode.SEQUENTIAL)
					setPlaybackOrder(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				else
					setPlaybackOrder(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
			else if (id == R.id.indicator_repeat) {
				// The current mode comes from the playlist, or from the saved preference when
				// there is none.
				Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.valueOf(getAppPreferences().getString("REPEAT_MODE", "OFF"));

				// The cycle is OFF, then ONE_TRACK, then ALL_TRACKS, then OFF again.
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
	 * onCreateItemContextMenu adds each entry with the menu group as the action and the item id as the
	 * track position. Entries with id -1 go to the superclass.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		if (item.getItemId() == -1)
			return super.onContextItemSelected(item);

		int position = item.getItemId();

		switch(item.getGroupId()) {
			// Groups 1 to 3 are the sound operations; without write-settings access the settings
			// screen is requested first and onActivityResult continues from there.
			case 1:
				if (ringtoneEnabled) {
					if (canWriteSettings()) {
						requestSoundPermission(1, position);
					}
					else {
						requestWriteSettingsPermission(1, position);
					}
				}

				break;
			case 2:
				if (notificationEnabled) {
					if (canWriteSettings()) {
						requestSoundPermission(2, position);
					}
					else {
						requestWriteSettingsPermission(2, position);
					}
				}

				break;
			case 3:
				if (alarmEnabled) {
					if (canWriteSettings()) {
						requestSoundPermission(3, position);
					}
					else {
						requestWriteSettingsPermission(3, position);
					}
				}

				break;
			case 4:
				if (! shareEnabled)
					break;

				// The do/while(false) lets each failure break out after its toast, leaving
				// sendIntent null.
				Intent sendIntent = null;

				do {
					String s;

					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(position);

						if (audioItem != null) {
							s = describeItem(audioItem);

							// Fallback share text uses the app name for stationIndex.
							if (s.length() == 0)
								s = getString(R.string.listening_to, AppColors.getAppName(this, stationIndex));

							sendIntent = new Intent(Intent.ACTION_SEND);
							sendIntent.setType("text/plain");
							sendIntent.putExtra(Intent.EXTRA_TEXT, s);
							break;
						}

						Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						break;
					}

					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				} while (false);

				if (sendIntent != null) {
					startActivity(sendIntent);
				}

				break;
			// Dialog 3 shows progress while onPrepareDialog starts the lookup for pendingItem.
			case 6:
				if (playlist != null) {
					AudioItem track = playlist.getItem(position);

					if (track != null) {
						pendingItem = track;
						showDialog(3);
					}
				}

				break;
			// Downloads the track and passes a play PendingIntent along with the download so
			// playback can start once it finishes.
			case 11:
				do {
					if (playlist != null) {
						AudioItem track = playlist.getItem(position);

						if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
							// Each PendingIntent gets its own request code from RequestCodes,
							// because intents that differ only in extras would otherwise resolve
							// to the same PendingIntent.
							int reqCode = RequestCodes.next();
							Playlist currentPlaylist = playlist;
							String itemTitle = track.title;
							Intent playIntent = new Intent("com.mivorio.dev130378.app172387.audio.action.PLAY", null, this, AudioService.class);
							playIntent.putExtra("com.mivorio.dev130378.app172387.extra.TRACK_INDEX", position);
							playIntent.putExtra("com.mivorio.dev130378.app172387.extra.PLAYER_TYPE", 3);

							if (currentPlaylist != null)
								playIntent.putExtra("com.mivorio.dev130378.app172387.extra.PLAYLIST_ID", currentPlaylist.id);

							playIntent.putExtra("com.mivorio.dev130378.app172387.extra.PLAYLIST_MANAGER_PREFIX", Radio32383_PlaylistManager.getPrefsName());

							if (itemTitle != null && !itemTitle.isEmpty())
								playIntent.putExtra("com.mivorio.dev130378.app172387.extra.TITLE", itemTitle);

							// A PendingIntent that reloads this playlist's JSON file travels
							// inside the play intent.
							Intent loadIntent = Radio32383_PlaylistManager.createLoadIntent(this, "Radio32383_playlist.json");
							PendingIntent loadPending = PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0);
							playIntent.putExtra("com.mivorio.dev130378.app172387.extra.PLAYLIST_LOAD_INTENT", loadPending);
							PendingIntent autoPlayIntent = PendingIntent.getService(this, reqCode, playIntent, 0);

							if (autoPlayIntent == null) {
								Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
								break;
							}

							// A bound cache service is called directly; otherwise the same request
							// goes out as a DOWNLOAD intent with autoplay set.
							if (cacheService != null) {
								cacheService.download(track.uri, false, true, autoPlayIntent);
							} else {
								Intent download = new Intent("com.mivorio.dev130378.app172387.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								download.putExtra("com.mivorio.dev130378.app172387.extra.FROM_URI", track.uri);
								download.putExtra("com.mivorio.dev130378.app172387.extra.AUTOPLAY", true);
								download.putExtra("com.mivorio.dev130378.app172387.extra.AUTOPLAY_INTENT", autoPlayIntent);
								startService(download);
							}

							getAnalyticsEventName();
							getActivityTitleForAnalytics();
						}
					}
				}  while(false);

				break;
			case 12:
				do {
					if (playlist != null) {
						AudioItem track = playlist.getItem(position);

						// Downloads only, without autoplay, and only for downloadable, non-live
						// tracks.
						if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
							if (cacheService != null)
								cacheService.downloadFile(track.uri);
							else {
								Intent download = new Intent("com.mivorio.dev130378.app172387.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								download.putExtra("com.mivorio.dev130378.app172387.extra.FROM_URI", track.uri);
								download.putExtra("com.mivorio.dev130378.app172387.extra.AUTOPLAY", false);
								startService(download);
							}
						}
					}
				}  while(false);

				break;
			case 13:
				do {
					// Cancelling needs the bound cache service; there is no intent fallback.
					if (playlist != null && cacheService != null) {
						AudioItem track = playlist.getItem(position);

						if (track != null)
							cacheService.cancelDownload(track.uri);
					}
				} while (false);

				break;
			case 14:
			case 15:
				playTrack(position);

				getAnalyticsEventName();
				getActivityTitleForAnalytics();

				break;
			case 16:
				// Pause and stop act only when the position is the current track of the service's
				// playlist and that playlist is this one.
				if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
					Intent i = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(i);
				}

				break;
			case 17:
				if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
					Intent i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(i);
				}

				break;
			case 18:
				do {
					boolean updateView = false;

					// Resets the saved progress of the track to 0, stopping playback first when it
					// is the track being played; without a cache service the other tracks are left
					// alone.
					if (audioService != null && playlist != null) {
						if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
							audioService.playerType = 3;
							audioService.setAutoPlay(false);
							audioService.stopPlayback();

							if (cacheService != null)
								cacheService.updateProgress(playlist.getUri(position), 0);

							updateView = true;
						}
						else {
							if (cacheService != null) {
								cacheService.updateProgress(playlist.getUri(position), 0);
								updateView = true;
							}
						}

						if (updateView) {
							RecyclerView.Adapter adapter = recyclerView.getAdapter();

							if (adapter != null) {
								adapter.notifyDataSetChanged();
								break;
							}

							break;
						}
					}
				} while(false);

				break;
			case 19:
				// Deletes the cached file, through the bound service or else through a DELETE
				// intent.
				if (playlist != null) {
					AudioItem track = playlist.getItem(position);

					if (track != null) {
						if (cacheService != null)
							cacheService.deleteCachedFile(track.uri);
						else {
							Intent deleteIntent = new Intent("com.mivorio.dev130378.app172387.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							deleteIntent.putExtra("com.mivorio.dev130378.app172387.extra.FROM_URI", track.uri);
							startService(deleteIntent);
						}
					}

				}

				break;
			default:
				return super.onContextItemSelected(item);
		}

		// Handled groups return true even when their feature flag blocked the action.
		return true;
	}

	/**
	 * Replaces the refresh item's action view with a progress layout, or records the request until
	 * onCreateOptionsMenu creates the item.
	 */
	private void startRefreshSpinner() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
			refreshPending = false;
		}
		else
			refreshPending = true;
	}

	/**
	 * Clearing refreshPending as well keeps a later menu creation from restarting the spinner.
	 */
	private void stopRefreshSpinner() {
		if (refreshItem != null)
			android.support.v4.view.MenuItemCompat.setActionView(refreshItem, null);

		refreshPending = false;
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio32383_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Radio";
	}

	private static String getAnalyticsEventName() {
		// Evaluates to "radio_event".
		String eventName = "Radio".toLowerCase() + "_event";
		return eventName;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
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
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	/**
	 * App-wide preferences that hold "PLAYLIST_MODE" and "REPEAT_MODE", separate from the
	 * activity-private ones used for the list position.
	 */
	private SharedPreferences getAppPreferences() {
		return getSharedPreferences("com.mivorio.dev130378.app172387.AudioActivity", Context.MODE_PRIVATE);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	/**
	 * Reuses one Toast so quick repeated toggles replace its text instead of queueing new toasts.
	 */
	private void showToast(final String text)
	{
		if (text != null && text.length() > 0) {
			if (toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

			if (toast != null) {
				toast.setText(text);
				toast.show();
			}
		}
	}

	private void setTrackTitle(String s) {
		// The text is recorded even if no title view exists, so saved state and the Stopped checks
		// still see it.
		statusText = s;

		if (titleView == null)
			titleView = (TextView)findViewById(R.id.track_title);

		if (titleView != null)
			titleView.setText(s);
	}

	/**
	 * Sets up the controls stub, buttons and list, restores dialog and status state, reads the
	 * autoplay extra, and then chooses where the playlist comes from.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Radio32383_activity_title);

		ViewStub musicStub = (ViewStub)findViewById(R.id.music_controls);

		if (musicStub != null) {
			// The stub is inflated with the radio controls layout; if inflation yields no view the
			// stub is hidden.
			musicStub.setLayoutResource(R.layout.radio_controls);
			musicStub.setInflatedId(View.NO_ID);
			View view = musicStub.inflate();

			if (view == null) {
				musicStub.setVisibility(View.GONE);
			}
		}

		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);

		if (playButton != null)
			playButton.setOnClickListener(this);

		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);

		if (pauseButton != null)
			pauseButton.setOnClickListener(this);

		if (stopButton == null)
			stopButton = (ImageButton)findViewById(R.id.stop);

		if (stopButton != null)
			stopButton.setOnClickListener(this);

		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		// savePosition and refreshList read and set the scroll position through this layout
		// manager.
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (stationIndex == -1)
			stationIndex = AppColors.getDefaultColor(this);

		boolean trackInfoPending;

		// Restores the track-info fields, status text and menu flags written by
		// onSaveInstanceState.
		if (savedInstanceState != null) {
			trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
			trackInfoShowing = trackInfoPending;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");

			// A pending lookup counts as track info in progress even if the dialog flag was false.
			if (pendingItem != null)
				trackInfoPending = true;

			trackTitle = savedInstanceState.getString("TrackInfoTitle");
			trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackArtist = savedInstanceState.getString("TrackInfoArtist");
			trackYear = savedInstanceState.getString("TrackInfoYear");
			trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");

			if (statusText != null) {
				setTrackTitle(statusText);
			}

			refreshPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		else
			trackInfoPending = false;

		Intent intent = getIntent();

		if (intent != null) {
			// -1 means no track was requested.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
		}

		autoPlayPending = false;

		// When the manager is idle, an expandable playlist is loaded from the saved JSON, and any
		// other playlist is built at once from the resource arrays and shown.
		if (!Radio32383_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio32383_track_types, R.array.Radio32383_track_files);

			if (playlistExpandable) {
				refreshNeeded = true;
				// 86400000 ms is 24 hours; with a track-info dialog open or pending, 0 is passed
				// instead.
				long maxAgeMillis = !trackInfoShowing && !trackInfoPending ? 86400000L : 0L;
				loadPlaylist(maxAgeMillis);
			}
			else {
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.path = "Radio32383/radio_playlist_172387_130378_32383";
				Playlist.PlaylistExpander resourceExpander = expander.fromResources(this, R.array.Radio32383_track_files, R.array.Radio32383_track_titles, R.array.Radio32383_track_descriptions, R.array.Radio32383_track_types);
				resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
				resourceExpander.shuffleMode = getPlaybackOrder();
				resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
				resourceExpander.id = this.getClass().getName();
				playlist = resourceExpander.build();
				refreshList();
			}
		}
		else {
			// While the manager is busy, a fresh start works out the flags here and a restore
			// keeps the saved ones; an expansion in progress shows the spinner.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Radio32383_track_types, R.array.Radio32383_track_files);
				refreshNeeded = playlistExpandable;
			}

			if (Radio32383_PlaylistManager.isExpanding(this))
				startRefreshSpinner();
		}

		// Volume keys adjust the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdLoader.load(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		{
			WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
			Display d = wm.getDefaultDisplay();

			if (d != null)
				displayRotation = d.getRotation();
		}

		// -1 makes applyToolbarColor derive the accent from the toolbar theme until a swatch
		// arrives.
		applyToolbarColor(-1);
	}

	/**
	 * Dialog 2 is the track-info view, kept in trackInfoView for onPrepareDialog and
	 * onSaveInstanceState; dialog 3 is an indeterminate progress dialog whose cancel stops the
	 * running lookup.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;

		switch(id) {
			case 2:
				LayoutInflater inflater = LayoutInflater.from(this);
				// The inflated view is kept so onPrepareDialog can refill it each time the dialog
				// is shown.
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
				dialog = new AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								trackInfoShowing = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								trackInfoShowing = false;
							}
						})
						.create();
				break;
			case 3:
				ProgressDialog progress = new ProgressDialog(this);
				progress.setMessage(getString(R.string.getting_track_info));
				progress.setIndeterminate(true);
				progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						// Cancelling acts only while a task exists; after results arrive
						// showTrackInfo has already cleared it.
						if (pendingTask != null) {
							pendingTask.cancel(true);
							pendingTask = null;
							pendingItem = null;
							removeDialog(3);
						}
					}
				});
				dialog = progress;
				break;
			default:
				dialog = super.onCreateDialog(id);
		}

		return dialog;
	}

	/**
	 * For dialog 2 it fills each row from the track fields; for dialog 3 it starts the lookup that
	 * fits the pending item. The do/while(false) lets each case end with break.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		do {
			if (id == 2) {
				// Nothing is filled while the dialog is not meant to be showing or before its view
				// exists.
				if (!trackInfoShowing || trackInfoView == null)
					break;

				TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);

				if (textView != null) {
					String text = trackTitle;

					// An empty title shows the track_has_no_title string.
					if (text == null || text.length() == 0)
						text = getString(R.string.track_has_no_title);

					textView.setText(text);
				}

				View heading = trackInfoView.findViewById(R.id.artist_heading);
				View line = trackInfoView.findViewById(R.id.artist_line);
				TextView valueView = (TextView)trackInfoView.findViewById(R.id.artist_text);

				// Heading, divider line and value hide or show together, so an empty field leaves
				// no blank row; the album, year, shoutcast and description rows below follow the
				// same pattern.
				if (trackArtist == null || trackArtist.length() <= 0) {
					if (heading != null)
						heading.setVisibility(View.GONE);

					if (line != null)
						line.setVisibility(View.GONE);

					if (valueView != null)
						valueView.setVisibility(View.GONE);
				}
				else {
					if (heading != null)
						heading.setVisibility(View.VISIBLE);

					if (line != null)
						line.setVisibility(View.VISIBLE);

					if (valueView != null) {
						valueView.setText(trackArtist);
						valueView.setVisibility(View.VISIBLE);
					}
				}

				heading = trackInfoView.findViewById(R.id.album_heading);
				line = trackInfoView.findViewById(R.id.album_line);
				valueView = (TextView)trackInfoView.findViewById(R.id.album_text);

				if (trackAlbum == null || trackAlbum.length() <= 0) {
					if (heading != null)
						heading.setVisibility(View.GONE);

					if (line != null)
						line.setVisibility(View.GONE);

					if (valueView != null)
						valueView.setVisibility(View.GONE);
				}
				else {
					if (heading != null)
						heading.setVisibility(View.VISIBLE);

					if (line != null)
						line.setVisibility(View.VISIBLE);

					if (valueView != null) {
						valueView.setText(trackAlbum);
						valueView.setVisibility(View.VISIBLE);
					}
				}

				heading = trackInfoView.findViewById(R.id.year_heading);
				line = trackInfoView.findViewById(R.id.year_line);
				valueView = (TextView)trackInfoView.findViewById(R.id.year_text);

				if (trackYear == null || trackYear.length() <= 0) {
					if (heading != null)
						heading.setVisibility(View.GONE);

					if (line != null)
						line.setVisibility(View.GONE);

					if (valueView != null)
						valueView.setVisibility(View.GONE);
				}
				else {
					if (heading != null)
						heading.setVisibility(View.VISIBLE);

					if (line != null)
						line.setVisibility(View.VISIBLE);

					if (valueView != null) {
						valueView.setText(trackYear);
						valueView.setVisibility(View.VISIBLE);
					}
				}

				heading = trackInfoView.findViewById(R.id.shoutcast_heading);
				line = trackInfoView.findViewById(R.id.shoutcast_line);
				valueView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);

				if (trackShoutcast == null || trackShoutcast.length() <= 0) {
					if (heading != null)
						heading.setVisibility(View.GONE);

					if (line != null)
						line.setVisibility(View.GONE);

					if (valueView != null)
						valueView.setVisibility(View.GONE);
				}
				else {
					if (heading != null)
						heading.setVisibility(View.VISIBLE);

					if (line != null)
						line.setVisibility(View.VISIBLE);

					if (valueView != null) {
						valueView.setText(trackShoutcast);
						valueView.setVisibility(View.VISIBLE);
					}
				}

				heading = trackInfoView.findViewById(R.id.description_heading);
				line = trackInfoView.findViewById(R.id.description_line);
				valueView = (TextView)trackInfoView.findViewById(R.id.description_text);

				if (trackDescription == null || trackDescription.length() <= 0) {
					if (heading != null)
						heading.setVisibility(View.GONE);

					if (line != null)
						line.setVisibility(View.GONE);

					if (valueView != null)
						valueView.setVisibility(View.GONE);
				}
				else {
					if (heading != null)
						heading.setVisibility(View.VISIBLE);

					if (line != null)
						line.setVisibility(View.VISIBLE);

					if (valueView != null) {
						valueView.setText(trackDescription);
						valueView.setVisibility(View.VISIBLE);
						final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);

						if (scrollView != null) {
							// Posted so the saved offset is applied after the new text has been
							// laid out.
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				}

				break;
			}

			if (id != 3)
				break;

			final AudioItem item = pendingItem;

			// Without a pending item the error runnable is posted in place of a lookup.
			if (item == null) {
				if (uiHandler != null) {
					uiHandler.post(new Radio32383_TrackInfoErrorRunnable(this));
				}
			}
			else {
				// Live streams get a stream-info lookup handled by Radio32383_ShoutcastListener,
				// or empty stream info at once when isNewBadHtml returns false.
				if (item.type.isLiveStream()) {
					// Skip the lookup when this page was already found to be bad.
					if (isNewBadHtml(item.uri)) {
						pendingItem = item;
						StreamInfoTask pageInfoTask = new StreamInfoTask(new Radio32383_ShoutcastListener(this, item));
						pendingTask = pageInfoTask;
						pageInfoTask.execute(item.uri);
					}
					else {
						showTrackInfo(item, ShoutcastInfo.empty());
					}

					break;
				}

				pendingItem = item;
				final TrackInfoCallback callback = new Radio32383_TrackInfoCallback(this, item);

				// Assets are opened from the playlist folder when it is set; for example folder
				// "f" and URI "x.mp3" give "f/x.mp3".
				if (item.isAsset()) {
					AudioMetadataTask task = new AudioMetadataTask(callback);
					pendingTask = task;

					try {
						String assetPath = item.uri;
						String playlistFolder = playlist != null ? playlist.folder : null;

						if (playlistFolder != null && !"".equals(playlistFolder))
							assetPath = playlist.folder + "/" + assetPath;

						AssetFileDescriptor fd = getAssets().openFd(assetPath);
						task.execute(fd);
					} catch (IOException e) {
						e.printStackTrace();
						pendingTask = null;
						pendingItem = null;

						if (uiHandler != null) {
							uiHandler.post(new Radio32383_TrackInfoRunnable(this, item));
							return;
						}
					}


					break;
				}

				// Any other item is looked up remotely by its URI.
				RemoteTrackInfoTask task = new RemoteTrackInfoTask(callback);
				pendingTask = task;
				task.execute(item.uri);
				break;
			}
		} while (false);
	}

	@Override
	protected void onDestroy() {
		// We don't save pendingTask, so no point in continuing it.
		if (pendingTask != null) {
			pendingTask.cancel(true);
			pendingTask = null;
		}

		pendingItem = null;
		// The service reference is dropped here; the binding itself ends in onStop.
		audioService = null;
		super.onDestroy();
	}

	@Override
    public void onBackPressed() {
        super.onBackPressed();
    }

	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * Shows share as an always-visible action unless it is disabled, and keeps refresh only when
	 * refreshNeeded, applying a spinner that was requested before the item existed.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);

		if (shareMenuVisible) {
			MenuItem item = menu.findItem(R.id.share);

			if (item != null) {
				// Setting the show-as-action flag twice has the same effect as once; the icon is
				// set in the inner block.
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
			menu.removeItem(R.id.share);

		if (refreshNeeded) {
			refreshItem = menu.findItem(R.id.refresh);

			if (refreshPending) {
				startRefreshSpinner();
			}
		}
		else {
			refreshItem = null;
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
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Items left with result false, including the shuffle items after they are applied, go to the
	 * superclass as well.
	 */
	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		boolean result = true;

		switch (item.getItemId()) {
			case R.id.refresh:
				// The scroll position is saved first so refreshList can scroll back to it after
				// PLAYLIST_EXPANDED.
				savePosition();
				expandPlaylist();
				getAnalyticsEventName();
				getActivityTitleForAnalytics();

				break;
			case R.id.share:
				String description = "";
				String action = Intent.ACTION_SEND;

				// An active service supplies the share text from its now-playing text plus the URI
				// of a remote track; otherwise the playlist's current item is described.
				if (audioService != null && audioService.isActive()) {
					String title = audioService.getNowPlayingText();

					if (title != null && !"".equals(title) && !title.equals(getString(R.string.no_track)))
						description = getString(R.string.listening_to, title);

					AudioItem currentItem = audioService.getCurrentItem();

					if (currentItem != null && currentItem.isRemote()) {
						if (description.length() > 0)
							description = description + " ";

						description += currentItem.uri;
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1) {
					// We don't have a current track in the service, so describe the playlist's current item.
					description = describeItem(playlist.getCurrentItem());
				}

				// With nothing to describe, the app name for stationIndex is shared.
				if (description.length() == 0)
					description = getString(R.string.listening_to, AppColors.getAppName(this, stationIndex));

				Intent sendIntent = new Intent(action);
				sendIntent.setType("text/plain");
				sendIntent.putExtra(Intent.EXTRA_TEXT, description);
				startActivity(sendIntent);
				break;
			case R.id.shuffle_mode_on:
				setPlaybackOrder(Playlist.ShuffleMode.SHUFFLE, null);
				result = false;
				break;
			case R.id.shuffle_mode_off:
				setPlaybackOrder(Playlist.ShuffleMode.SEQUENTIAL, null);
				result = false;
				break;
			case R.id.repeat_mode_off:
				// Repeat items are applied only when a playlist exists; otherwise they go to the
				// superclass.
				if (playlist != null)
					setRepeatMode(Playlist.RepeatMode.OFF,null);
				else
					result = false;
				break;
			case R.id.repeat_mode_all:
				if (playlist != null)
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				else
					result = false;
				break;
			case R.id.repeat_mode_single:
				if (playlist != null)
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				else
					result = false;
				break;
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				break;
			case R.id.stop:
				if (audioService != null) {
					Intent i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(i);
				}

				break;
			default:
				result = false;
		}

		if (! result) {
			boolean supported = super.onOptionsItemSelected(item);

			if (supported)
				return true;

			return false;
		}

		return true;
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Saving here keeps the scroll position and playback state current each time the activity
		// leaves the foreground.
		savePosition();
		retainingInstance = false;
	}

	/**
	 * For expandable playlists, reacts to the manager's last status: an expanded list is expanded
	 * again, a saved one is reloaded with a 24-hour maximum age, and any other status changes
	 * nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();

		if (playlistExpandable) {
			AdLoader.reset();
			PlaylistStatus status = Radio32383_PlaylistManager.getStatus(this);

			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
				return;
			}

			if (status == PlaylistStatus.SAVED)
				loadPlaylist(86400000L);
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Saves the dialog and status fields that onCreate restores; the scroll offset is read from
	 * the live view only while the info dialog shows.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// The pending item is saved only when set, which onCreate reads as a lookup still in
		// progress.
		if (pendingItem != null)
			outState.putParcelable("GettingTrackInfo", pendingItem);

		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", trackInfoShowing);

		if (trackInfoShowing && trackInfoView != null) {
			View view = trackInfoView.findViewById(R.id.scrollview);

			if (view != null) {
				trackInfoScrollY = view.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}

		outState.putString("TrackInfoTitle", trackTitle);
		outState.putString("TrackInfoAlbum", trackAlbum);
		outState.putString("TrackInfoArtist", trackArtist);
		outState.putString("TrackInfoYear", trackYear);
		outState.putString("TrackInfoShoutcast", trackShoutcast);
		outState.putString("TrackInfoDescription", trackDescription);
		outState.putBoolean("StartProgressWhenActionReady", refreshPending);
		outState.putBoolean("NeedRefreshAction", refreshNeeded);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * Request codes are the operation types 1 to 3. The pending fields are cleared for every code.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		switch (requestCode) {
			case 1:

				// A denial or an empty result array sets nothing; the pending fields are cleared
				// below either way.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setAsSound(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);

				break;
			case 2:

				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setAsSound(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);

				break;
			case 3:

				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setAsSound(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);

				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}

		pendingPermissionType = -1;
		pendingPermissionTrack = -1;
	}

	/**
	 * A vibrant colour of -1 leaves the controls' background unchanged; the text colour is applied
	 * in every case.
	 */
	@Override
	protected void onToolbarSwatchReady(int vibrantColor, int themeTextColor) {
		if (vibrantColor != -1) {
			toolbarColor = vibrantColor;

			{
				LinearLayout musicLayout = (LinearLayout)findViewById(R.id.music_controls);

				if (musicLayout != null)
					musicLayout.setBackgroundColor(toolbarColor);
			}
		}

		applyToolbarColor(themeTextColor);
	}

	/**
	 * Binds to the audio service with a START intent, binds the cache service, and registers each
	 * receiver once, since onStop nulls them after unregistering.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		streamType = PodcastPreferences.getPlayerType(this);

		// Both flags are checked so a bind still in progress is not repeated.
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			Intent i = new Intent("com.mivorio.dev130378.app172387.audio.action.START", null, this, AudioService.class);
			i.putExtra("com.mivorio.dev130378.app172387.extra.PLAYER_TYPE", 3);
			bindService(i, playbackConnection, Context.BIND_AUTO_CREATE);
		}

		if (!cacheBound) {
			// The flag is set at request time so a repeated onStart does not bind twice before the
			// connection arrives.
			bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
			cacheBound = true;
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
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev130378.app172387.Radio32383.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.mivorio.dev130378.app172387.Radio32383.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.mivorio.dev130378.app172387.Radio32383.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.mivorio.dev130378.app172387.Radio32383.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.mivorio.dev130378.app172387.Radio32383.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();

			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, intentFilter);
			}
		}

		// Brings the controls up to date at once when the service reference is already set.
		updatePlaybackUi();
	}

	/**
	 * The buttons show the playing layout only when the service plays this playlist; play and
	 * pause swap visibility.
	 */
	private void updateControls(boolean isPlaying) {
		boolean playing = isPlaying && isPlayingPlaylist();

		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);

		if (playButton != null) {
			if (playing)
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);
		}

		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);

		if (pauseButton != null) {
			if (playing)
				pauseButton.setVisibility(View.VISIBLE);
			else
				pauseButton.setVisibility(View.GONE);
		}
	}

	@Override
	public final void onItemClick(int index) {
		// Negative indexes such as RecyclerView.NO_POSITION are ignored.
		if (index < 0)
			return;

		playTrack(index);
		getAnalyticsEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Each entry's group is its operation and its item id is the track position, which
	 * onContextItemSelected decodes; the ringtone entry also requires phone service.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position) {
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);

			if (item != null) {
				menu.setHeaderTitle(item.title);
				// The track-info entry appears only when the item exists.
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			}
			else
				menu.setHeaderTitle(R.string.audio_context_menu_title);

			if (ringtoneEnabled && hasPhoneService()) {
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}

			if (notificationEnabled)
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);

			if (alarmEnabled)
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);

			if (shareEnabled)
				menu.add(4, position, 0, R.string.audio_context_menu_share);
		}
	}

	@Override
	protected void onStop() {
		super.onStop();

		// An expandable playlist is saved unless the manager is already saving or expanding it.
		if (playlistExpandable) {
			if (!Radio32383_PlaylistManager.isSavingOrExpanding(this))
				savePlaylist();
		}

		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}

		// Unbinds when bound or binding and resets both flags, so onStart binds again next time.
		if (serviceBound || serviceBinding) {
			unbindService(playbackConnection);
			serviceBound = false;
			serviceBinding = false;
		}

		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
			// cacheService is cleared because the cache connection's disconnect callback does not
			// clear it.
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

		// Stops the progress polling and blinking and leaves the elapsed time visible while the
		// activity is stopped.
		if (elapsedView != null)
			elapsedView.removeCallbacks(progressRunnable);

		if (blinker != null) {
			blinker.stop();
			if (elapsedView != null)
				elapsedView.setVisibility(View.VISIBLE);
		}

		// View references are dropped so the next use looks them up again.
		titleView = null;
		seekBar = null;
		stopRefreshSpinner();
	}

	/**
	 * Records the operation, then explains the need in a dialog; confirming opens the system
	 * write-settings screen for this package with request code 50, which onActivityResult handles,
	 * and declining or cancelling clears the operation.
	 */
	private void requestWriteSettingsPermission(int type, int position) {
		pendingPermissionType = type;
		pendingPermissionTrack = position;

		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
						intent.setData(Uri.parse("package:com.mivorio.dev130378.app172387"));
						startActivityForResult(intent, 50);
						break;
					case DialogInterface.BUTTON_NEGATIVE:
					default:
						pendingPermissionType = -1;
						pendingPermissionTrack = -1;
						break;
				}
			}
		};

		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				pendingPermissionType = -1;
				pendingPermissionTrack = -1;
			}
		};

		showPermissionDialog(getString(R.string.write_settings_permission_request), listener, cancelListener);
	}
}
