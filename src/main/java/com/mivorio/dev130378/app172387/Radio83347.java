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

public class Radio83347 extends MivorioActivity
		implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {

	private static final String STATUS_TEXT_TAG = "StatusText";

	private static boolean enabled = true;

	// Checks that a parent activity is reachable.
	private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

	int accentColor = -1;

	// Instance data
	private LocalBroadcastManager broadcastManager;
	/**
	 * The receiver object for AudioService broadcasts.
	 */
	private AudioServiceReceiver audioServiceReceiver;
	/**
	 * The receiver object for SetRingtoneService broadcasts.
	 */
	private SetRingtoneReceiver ringtoneReceiver;
	/**
	 * The receiver object for PlaylistManager broadcasts.
	 */
	private PlaylistManagerReceiver playlistReceiver;

	private int pendingPermissionRequest = -1;
	private int pendingTrackIndex = -1;

	private PlayerType playerMode = PlayerType.STREAM;

	/**
	 * The active AudioService object, retrieved through its ServiceBinder.
	 */
	private AudioService audioService;
	private AudioCacheService audioCacheService;
	private PendingLoader trackInfoHolder;
	private Toast toast = null;
	private int accentTint = 0xdfffffff;
	private int tintColor = 0xdfffffff;
	/**
	 * The background color of the playback controls, taken from the toolbar swatch.
	 */
	private int toolbarColor;
	/**
	 * The RecyclerView object that contains the list of tracks in the current playlist.
	 */
	protected RecyclerView recyclerView;
	/**
	 * A LayoutManager object for the RecyclerView that is responsible for taking care of
	 * measuring item views and deciding when to recycle them.
	 */
	protected LinearLayoutManager layoutManager;
	private boolean autoPlayPending;
	/**
	 * Whether the activity is retaining itself as a blank instance.
	 */
	private boolean retainingInstance;
	/**
	 * If true, the playlist can be auto-expanded.
	 */
	private boolean playlistExpandable;
	/**
	 * The playlist shown in the list.
	 */
	private Playlist playlist;

	private String statusText;
	private boolean showRingtoneOption = true;
	private boolean showNotificationOption = true;
	private boolean showAlarmOption = true;
	private boolean showShareOption = true;
	private boolean showShareAction = true;

	private TextView titleView;
	private TextView timeView;
	private boolean timeVisible = false;
	private SeekBar seekBar;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	private final Handler handler = new Handler();
	private int rotation = -1;

	private int autoPlayTrack = -1;

	private boolean cacheBound;
	private boolean cacheBinding;
	private SyncTask syncTask;
	AudioItem pendingTrack;
	TrackInfoTask currentTask;
	volatile String lastBadHtml;
	private boolean progressWhenReady;
	private boolean refreshNeeded;
	private View trackInfoView;
	boolean showingTrackInfo;
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;

	/**
	 * Indicates if the audio service is bound.
	 */
	private boolean audioServiceBound = false;
	/**
	 * Indicates that binding to the audio service is pending.
	 */
	private boolean audioServiceBinding = false;

	private MenuItem refreshMenuItem;

	/**
	 * The ServiceConnection instance used to bind to the AudioService and get its ServiceBinder.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection() {

		@Override
		public final void onServiceConnected(ComponentName name, IBinder service) {
			// Cast the IBinder object back to its actual ServiceBinder form, then
			// get the AudioService object it references.
			ServiceBinder binder = (ServiceBinder) service;
			// The binder holds only a reference to the service, so audioService can still be null
			// here; every later use in this callback checks for null first.
			audioService = (AudioService) binder.serviceReference.get();
			audioServiceBound = true;

			// The controls are synced before the playlist is exchanged. If the service is playing
			// another playlist, isPlayingThisPlaylist() is false and the controls are left alone.
			syncPlaybackUi();

			if ((audioService != null) && (isPlayingThisPlaylist())
					&& (audioService.getState() == AudioService.PlaybackState.Paused)) {
				startBlinking();
			}

			// If we get connected, update the playlist in the service.
			if ((playlist != null) && (audioService != null)) {
				Playlist servicePlaylist = audioService.getPlaylist();
				// A service playlist with items wins over the local one only when it holds the
				// same items. Adopting that object keeps the service's current index and playback
				// state. If the items differ, the local playlist is not pushed here; that happens
				// on the next play.
				if ((servicePlaylist != null) && (servicePlaylist.size() != 0)) {
					// Service has data. Replace the data here.
					if (playlist.isSameAs(servicePlaylist)) {
						playlist = servicePlaylist;

						// The same value is sent as the PLAYER_TYPE extra in onStart and
						// onContextItemSelected, and is reassigned every time a playlist is handed
						// to the service.
						audioService.playerType = 3;
						audioService.setAutoPlay(false);

						AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				} else {
					// Service does not have the data.
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
				}

				// A track index from the launching intent takes priority over playing from the
				// start. Both flags are cleared so the auto-play happens only once per connection,
				// and the return skips the second branch.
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
		public final void onServiceDisconnected(ComponentName name) {
			// Indicate that the service is not bound.
			audioServiceBound = false;
		}
	};

	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service) {
			// Cast the IBinder object back to its actual ServiceBinder form, then
			// get the AudioCacheService object it references.
			ServiceBinder binder = (ServiceBinder) service;
			audioCacheService = (AudioCacheService) binder.serviceReference.get();
			cacheBound = true;

			// The cache file is switched before the load is requested, so the load reads into the
			// newly selected file.
			audioCacheService.switchToFile("audio_cache.dat");
			audioCacheService.requestLoad("Radio83347_cache.dat");
			syncTask = new SyncTask();
			syncTask.activity = Radio83347.this;
			syncTask.execute();
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			// Indicate that the service is not bound.
			cacheBound = false;
			// The holder belongs to the bound cache service, so it is dropped together with the
			// connection.
			trackInfoHolder = null;
		}
	};

	/**
	 * Each tick flips the time text between visible and invisible, which makes the time blink
	 * while paused. stopBlinking() must force it visible again, because the ticker can stop on an
	 * invisible phase.
	 */
	private Blinker progressTicker = new Blinker(new Runnable() {
		@Override
		public void run() {
			if (timeView != null) {
				timeView.setVisibility(timeVisible ? View.VISIBLE : View.INVISIBLE);
				timeVisible = !timeVisible;
			}
		}
	});

	/**
	 * A Runnable that updates the seek bar and time TextView every second.
	 */
	private Runnable progressRunnable = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int pos = audioService.getPosition();
					// -1 means the service has no position yet; the time text then falls back to
					// "0:00".
					if (pos != -1) {
						seekBar.setProgress(pos);
						setTimeText(TimeFormatter.format(pos));
					} else {
						seekBar.setProgress(pos);
						setTimeText("0:00");
					}
					// Run every second.
					if (audioService.isPlaying()) {
						// The runnable re-posts itself only while playing, so the one-second loop
						// ends by itself on pause or stop. syncPlaybackUi() and the STATE_CHANGED
						// Playing case start it again.
						seekBar.postDelayed(progressRunnable, 1000);
					}
				} else {
					int pos = audioService.getPosition();
					if (pos != -1) {
						setTimeText(TimeFormatter.format(pos));
					} else {
						setTimeText("0:00");
					}
					// Run every second.
					if (audioService.isPlaying()) {
						timeView.postDelayed(progressRunnable, 1000);
					}
				}
			}
		}
	};

	/**
	 * Only the three RingtoneManager types used by setAsRingtone are accepted; any other value
	 * throws.
	 */
	private String getRingtoneTypeName(int ringtoneType) {
		int nameId;
		switch (ringtoneType) {
			case RingtoneManager.TYPE_RINGTONE:
				nameId = R.string.ringtone;
				break;

			case RingtoneManager.TYPE_NOTIFICATION:
				nameId = R.string.notification_sound;
				break;

			case RingtoneManager.TYPE_ALARM:
				nameId = R.string.alarm_sound;
				break;

			default:
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}

		return getString(nameId);
	}

	/**
	 * The request code is 1, 2 or 3 for ringtone, notification or alarm. These are the same
	 * numbers as the context menu groups and the cases in onRequestPermissionsResult.
	 * pendingTrackIndex holds the list position.
	 */
	private void setRingtoneWithPermission(int requestCode, final int position) {
		// Stored before any dialog or system prompt, because the dialog callback,
		// onRequestPermissionsResult and onActivityResult read these fields rather than their own
		// arguments.
		pendingPermissionRequest = requestCode;
		pendingTrackIndex = position;

		// Check whether we have the WRITE_EXTERNAL_STORAGE permission.
		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			// We do *not* have the necessary permission.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// Show an explanation to the user before requesting the permission.
				showConfirmDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE:
										// Request the permission.
										ActivityCompat.requestPermissions(
												Radio83347.this,
												new String[]{
														Manifest.permission.WRITE_EXTERNAL_STORAGE},
												pendingPermissionRequest);
										break;

									case DialogInterface.BUTTON_NEGATIVE:
									default:
										// Any outcome other than OK, including dismissing the
										// dialog, clears the pending request so a later permission
										// result cannot act on it.
										pendingPermissionRequest = -1;
										pendingTrackIndex = -1;
										break;
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								pendingPermissionRequest = -1;
								pendingTrackIndex = -1;
							}
						});
			} else {
				// No explanation needed, request the permission.
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						requestCode);
			}
		} else {
			// Already has permission, do operation
			switch (requestCode) {
				// The permission is already held, so the operation runs at once and the pending
				// fields are cleared below.
				case 1:
					setAsRingtone(position, RingtoneManager.TYPE_RINGTONE);
					break;

				case 2:
					setAsRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
					break;

				case 3:
					setAsRingtone(position, RingtoneManager.TYPE_ALARM);
					break;

				default:
					break;
			}

			pendingPermissionRequest = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * maxMilliseconds is the maximum age of the saved JSON file that the manager may load. Callers
	 * pass 86400000 (24 × 60 × 60 × 1000, one day), or 0 when track info is being restored. A file
	 * that is too old or missing comes back as PLAYLIST_NOT_LOADED, which starts an expansion.
	 */
	private void loadPlaylist(long maxMilliseconds) {
		Intent intent = new Intent("com.mivorio.dev130378.app172387.Radio83347.PlaylistManager.action.LOAD",
				null, this, Radio83347_PlaylistManager.class);

		intent.putExtra("com.mivorio.dev130378.app172387.PlaylistManager.extra.FILENAME",
				"Radio83347_playlist.json");

		intent.putExtra("com.mivorio.dev130378.app172387.PlaylistManager.extra.MAX_AGE_MILLISECS",
				maxMilliseconds);

		startService(intent);
	}

	void showTrackInfo(final AudioItem track, final ShoutcastInfo scinfo) {
		// The request counts as finished, so these are cleared before anything else. Otherwise
		// onSaveInstanceState would save the track and restart the lookup after a restore.
		this.currentTask = null;
		this.pendingTrack = null;

		if (this.handler != null) {
			// Posted to the UI thread, because this is reached from task callbacks. The busy
			// dialog 3 is removed before the info dialog 2 is shown.
			this.handler.post(new Runnable() {
				@Override
				public void run() {
					Radio83347.this.removeDialog(3);

					StringBuilder bldr = new StringBuilder();

					String scTitle = "";

					// A null result, for example after an asset open failure, and the
					// ShoutcastInfo.empty() marker passed for a known-bad URL both lead to the
					// title-only branch. The marker is compared by reference.
					if ((scinfo != null) && (scinfo != ShoutcastInfo.empty())) {
						String nl = System.getProperty("line.separator");

						// Example: track title "Station" and song "Song" give "Station", two line
						// separators, then "Song". An empty song title leaves just "Station".
						if (scinfo.getSongTitle().length() > 0) {
							scTitle = track.title + nl + nl + scinfo.getSongTitle();
						} else {
							scTitle = track.title;
						}

						// A status of 0 is shown as offline; any other value is shown as online.
						bldr.append(Radio83347.this.getString(
								scinfo.online == 0 ? R.string.metadata_status_offline : R.string.metadata_status_online));

						bldr.append(nl)
								.append(Radio83347.this.getString(
										R.string.metadata_current_listeners, scinfo.currentListeners, scinfo.uniqueListeners));

						bldr.append(nl)
								.append(Radio83347.this.getString(
										R.string.metadata_peak_listeners, scinfo.peakListeners));

						bldr.append(nl)
								.append(Radio83347.this.getString(
										R.string.metadata_max_listeners, scinfo.maxListeners));

						bldr.append(nl)
								.append(Radio83347.this.getString(
										R.string.metadata_bitrate, scinfo.bitrate));
					} else {
						scTitle = track.title;
					}

					Radio83347.this.trackInfoTitle = scTitle;
					Radio83347.this.trackInfoShoutcast = bldr.toString();
					Radio83347.this.trackInfoArtist = "";
					Radio83347.this.trackInfoAlbum = "";
					Radio83347.this.trackInfoYear = "";
					Radio83347.this.trackInfoDescription = track.description;
					Radio83347.this.trackInfoScrollY = 0;
					Radio83347.this.showingTrackInfo = true;
					Radio83347.this.showDialog(2);

					Radio83347.this.isNewHtml(track.uri);
				}
			});
		}
	}

	/**
	 * The mode is written to both the local playlist and the service's playlist, because after a
	 * reload they can be different objects. It is also persisted under "PLAYLIST_MODE"; the toast
	 * is skipped for a null or empty message.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
		}

		Playlist currentPlaylist = null;

		if (audioService != null) {
			currentPlaylist = audioService.getPlaylist();
		}

		if (currentPlaylist != null) {
			currentPlaylist.shuffleMode = mode;
		}

		// Playback modes go to the named preferences file from getPlaybackPrefs(). The list
		// position and track go to getPreferences() in savePlaybackState(); the two stores are
		// separate.
		SharedPreferences prefs = getPlaybackPrefs();
		if (prefs != null) {
			SharedPreferences.Editor edit = prefs.edit();
			if (edit != null) {
				edit.putString("PLAYLIST_MODE", mode.name());
				edit.commit();
			}
		}

		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Unlike shuffle, the service is told through setRepeatMode rather than a field on its
	 * playlist. The mode is persisted under "REPEAT_MODE".
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}

		if (playlist != null) {
			playlist.repeatMode = mode;
		}

		SharedPreferences prefs = getPlaybackPrefs();
		if (prefs != null) {
			SharedPreferences.Editor edit = prefs.edit();
			if (edit != null) {
				edit.putString("REPEAT_MODE", mode.name());
				edit.commit();
			}
		}

		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	private void showConfirmDialog(String message,
								   DialogInterface.OnClickListener listener,
								   DialogInterface.OnCancelListener cancelListener) {
		// OK and Cancel share one listener, which tells them apart by the `which` argument. Back
		// or an outside touch goes only to the cancel listener, so callers must clear state in
		// both.
		new AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

	/**
	 * The pause button shows only when asked for and the service is playing this screen's
	 * playlist; in every other case the play button shows. Exactly one of the two is visible
	 * whenever both exist.
	 */
	private void updatePlayPauseButtons(boolean doPlay) {
		if ((doPlay) && (isPlayingThisPlaylist())) {
			doPlay = true;
		} else {
			doPlay = false;
		}

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}

		if (playButton != null) {
			if (doPlay) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}

		if (pauseButton != null) {
			if (doPlay) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Checks whether a cached file with the given name exists.
	 */
	private boolean isCachedFileAvailable(AudioCacheService cacheService, String fileName) {
		// False when the cache service is not bound, or when the name is null or empty, so callers
		// treat those cases as "file missing".
		return cacheService != null && fileName != null && fileName.length() > 0
				&& new File(cacheService.getCachedPath(fileName)).exists();
	}

	/**
	 * False for a null URL, so no lookup is started without an address. True for any URL other
	 * than the last one recorded in lastBadHtml.
	 */
	private boolean isNewHtml(String s) {
		return ((s != null) && (!s.equals(this.lastBadHtml)));
	}

	private void showToast(String msg) {
		if ((msg != null) && (msg.length() > 0)) {
			// A single Toast is reused, so a quick series of messages replaces the visible text
			// instead of queueing separate toasts.
			if (this.toast == null) {
				this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}

			if (this.toast != null) {
				this.toast.setText(msg);
				this.toast.show();
			}
		}
	}

	/**
	 * The user is sent to the system write-settings screen with request code 50. onActivityResult
	 * checks that same code and resumes from the pending fields stored here.
	 */
	private void requestWriteSettingsPermission(int requestCode, int position) {
		pendingPermissionRequest = requestCode;
		pendingTrackIndex = position;

		// Display an explanation, and direct the user to the appropriate system settings screen.
		showConfirmDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								// Send the user to the settings app for our package.
								Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								intent.setData(Uri.parse("package:com.mivorio.dev130378.app172387"));
								startActivityForResult(intent, 50);
								break;

							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingPermissionRequest = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingPermissionRequest = -1;
						pendingTrackIndex = -1;
					}
				});
	}

	/**
	 * Updates the service's playlist with the given playlist, keeping the current track if the
	 * playlists hold the same items.
	 */
	private void syncServicePlaylist(Playlist newPlaylist) {
		// Does nothing without a bound service or a new playlist. When the service has no playlist
		// yet, the new one is handed over as it is.
		if ((audioService != null) && (newPlaylist != null)) {
			Playlist currentPlaylist = audioService.getPlaylist();
			if (currentPlaylist != null) {
				Playlist.ensureInitialized();
				if (!currentPlaylist.matches(this.playlist)) {
					// If the service is playing a playlist with different items, it is left
					// untouched so playback from another screen is not replaced.
					if (!currentPlaylist.isSameAs(newPlaylist)) {
						return;
					}

					// The items match, so an index into the service's playlist is also valid in
					// the new one. It is kept only while it still points at the item the service
					// reports as current.
					int trackIndex = currentPlaylist.getCurrentIndex();
					// Otherwise the current item is searched for in the new playlist, first as an
					// item and then by URL. A reloaded playlist may hold new objects for the same
					// tracks. The result is -1 when there is no current item.
					if ((trackIndex == -1)
							|| (!AudioItem.areSame(currentPlaylist.getItem(trackIndex), audioService.getCurrentItem()))) {
						AudioItem currentTrack = audioService.getCurrentItem();
						if (currentTrack != null) {
							trackIndex = newPlaylist.indexOf(currentTrack);

							if (trackIndex == -1) {
								trackIndex = newPlaylist.indexOfUri(currentTrack.uri);
							}
						} else {
							trackIndex = -1;
						}
					}

					// An index of -1, or one out of range, leaves the new playlist's own current
					// index unchanged.
					if (newPlaylist.isValidIndex(trackIndex)) {
						newPlaylist.setCurrentIndex(trackIndex);
					}
				}

				// The playback state is copied so the new playlist reports the same state as the
				// one it replaces.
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
	 * A color of -1 (the same int as opaque white, 0xFFFFFFFF) means no accent was supplied, and
	 * the accent is derived from the toolbar theme. If the theme attribute resolves to 0,
	 * accentTint keeps its previous value.
	 */
	private void applyToolbarColors(int color) {
		int tintTheme;
		if (color == -1) {
			tintTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
			if (tintTheme != 0) {
				color = ThemeUtils.getPrimaryColor(this, tintTheme);
				accentTint = ThemeUtils.getContrastColor(color);
			}
		} else {
			accentTint = color;
		}

		tintColor = accentTint;
		tintTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
		if (tintTheme != 0) {
			int bgColor = ThemeUtils.getPrimaryColor(this, tintTheme);
			tintColor = ThemeUtils.getSecondaryColor(bgColor, accentTint);
		}

		ImageView btn = (ImageView) findViewById(R.id.play);
		if (btn != null) {
			btn.setColorFilter(accentTint, PorterDuff.Mode.SRC_IN);
		}
		btn = (ImageView) findViewById(R.id.pause);
		if (btn != null) {
			btn.setColorFilter(accentTint, PorterDuff.Mode.SRC_IN);
		}
		TextView txt = (TextView) findViewById(R.id.track_title);
		if (txt != null) {
			txt.setTextColor(accentTint);
		}
		txt = (TextView) findViewById(R.id.time_current);
		if (txt != null) {
			txt.setTextColor(accentTint);
		}
		btn = (ImageView) findViewById(R.id.stop);
		if (btn != null) {
			btn.setColorFilter(accentTint, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * The checks run in this order: storage mounted, playlist present, valid position, not a
	 * stream, and, for the ringtone type only, a phone service. Each failure ends with a toast.
	 * The result of the service comes back through SetRingtoneReceiver.
	 */
	private void setAsRingtone(int position, int ringtoneType) {
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			// External storage is available. Check playlist and track for issues.
			if (playlist != null) {
				AudioItem selectedItem = null;

				if (playlist.isValidIndex(position)) {
					selectedItem = playlist.getItem(position);
				}

				if (selectedItem != null) {
					// Live streams have no file to copy, so they are refused for every ringtone
					// type.
					if (selectedItem.type.isLiveStream()) {
						// Selected item is a stream.
						Toast.makeText(this,
								getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
								Toast.LENGTH_LONG).show();
					} else if ((!hasPhoneService()) && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
						// Wi-Fi-only device, and the user is trying to set the item to the ringtone.
						Toast.makeText(this,
								R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG).show();
					} else {
						// The item, its audio folder and the type travel as extras; the work
						// itself happens in SetRingtoneService.
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.mivorio.dev130378.app172387.SetRingtoneService.AUDIO_ITEM", selectedItem);
						intent.putExtra("com.mivorio.dev130378.app172387.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.mivorio.dev130378.app172387.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
						startService(intent);
					}
				} else {
					// We did not find an item.
					Toast.makeText(this,
							R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
				}
			} else {
				// We did not get a playlist.
				Toast.makeText(this,
						R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this,
					getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)),
					Toast.LENGTH_LONG).show();
		}
	}

	private void setTrackTitle(String value) {
		// Stored so onSaveInstanceState can keep it. The STOPPED handling also compares it with
		// the no_track text.
		statusText = value;

		if (titleView == null) {
			titleView = (TextView) findViewById(R.id.track_title);
		}

		if (titleView != null) {
			titleView.setText(value);
		}
	}

	/**
	 * Call this method to play a track in the list.
	 *
	 * @param position An index of a track in the currently active playlist.
	 */
	private void playTrack(int position) {
		// The local current index changes even when nothing can be played below.
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}

		AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();

		AudioItem newItem = null;
		if (adapter != null) {
			newItem = adapter.getItem(position);
		}

		// Nothing is sent without an adapter item or a service. The full playlist is handed to the
		// service before the PLAY intent, because TRACK_INDEX is an index into that playlist.
		if ((newItem != null) && (audioService != null)) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoPlay(false);

			Intent intent = new Intent(audioService.getPlayAction(),
					null, this, audioService.getClass());

			intent.putExtra("com.mivorio.dev130378.app172387.extra.TRACK_INDEX", position);

			startService(intent);

			// syncPlaybackUi() rewrites the title only while titleView is null, so clearing it
			// makes the next sync show the new track's now-playing text.
			titleView = null;

			// When not yet bound, binding with the same intent lets onServiceConnected do the UI
			// sync once the service is available.
			if (!audioServiceBound) {
				audioServiceBinding = true;
				bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
				return;
			}

			syncPlaybackUi();
		}
	}

	private void stopBlinking() {
		if ((progressTicker != null) && (timeView != null)) {
			progressTicker.stop();
			// The ticker may have stopped on an invisible phase, so the time is forced visible.
			timeView.setVisibility(View.VISIBLE);
		}
	}

	private void startBlinking() {
		if (progressTicker != null) {
			progressTicker.start();
		}
	}

	private void resetProgress() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}

		if (seekBar != null) {
			seekBar.setProgress(0);
		}

		setTimeText("0:00");
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio83347_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Radio";
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	/**
	 * Returns "radio_event".
	 */
	private static String getEventName() {
		StringBuilder bldr = new StringBuilder();
		bldr.append("Radio".toLowerCase()).append("_event");
		return bldr.toString();
	}

	/**
	 * Uses the PlaylistManager service to expand the current playlist.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.mivorio.dev130378.app172387.Radio83347.PlaylistManager.action.EXPAND",
				null, getApplicationContext(), Radio83347_PlaylistManager.class);

		// The expander is placed in the manager's static slot before the EXPAND intent starts; the
		// manager then adds the tracks from the resource arrays passed below. The name matches the
		// playlist built in onCreate.
		Playlist.PlaylistExpander ex = new Playlist.PlaylistExpander(this);
		ex.path = "Radio83347/radio_playlist_172387_130378_83347";
		ex.source = Playlist.PlaylistSource.AUTOMATIC;
		ex.shuffleMode = getShuffleMode();
		ex.repeatMode = Playlist.RepeatMode.OFF;
		ex.id = getClass().getName();
		Radio83347_PlaylistManager.setLoadedPlaylist(ex.build());

		intent.putExtra("com.mivorio.dev130378.app172387.PlaylistManager.extra.FILES_RES_ID",
				R.array.Radio83347_track_files);

		intent.putExtra("com.mivorio.dev130378.app172387.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Radio83347_track_titles);

		intent.putExtra("com.mivorio.dev130378.app172387.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Radio83347_track_descriptions);

		intent.putExtra("com.mivorio.dev130378.app172387.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Radio83347_track_types);

		intent.putExtra("com.mivorio.dev130378.app172387.PlaylistManager.extra.FILENAME",
				"Radio83347_playlist.json");

		// The expanded playlist is written to the same JSON file that loadPlaylist reads, so the
		// next start can load it instead of expanding again.
		intent.putExtra("com.mivorio.dev130378.app172387.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(intent);

		// The progress shown here is hidden again on PLAYLIST_EXPANDED, on an ERROR_EXPANDING
		// status, or in onStop.
		showRefreshAction();
	}

	/**
	 * Creates the adapter for the RecyclerView if there is none, or hands the current playlist
	 * to the existing adapter.
	 */
	private void refreshPlaylistAdapter() {
		// If a recycler view isn't created, we don't need to do anything here.
		if (recyclerView == null) {
			return;
		}

		// The adapter is created once; later playlists are swapped in, so the list keeps its
		// adapter and layout manager.
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new AudioListAdapter(
					this, this, this, playlist, R.layout.audio_list_row_radio83347));
		} else {
			AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		// Restore the saved list position.
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		// "listIndex" is written by savePlaybackState(); it defaults to 0, the top of the list.
		if (prefs != null) {
			int index = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(index);
			}
		}

		if (playlist != null && audioService != null) {
			// Auto-play happens only when the service is stopped, or paused on a different
			// playlist. Playback in progress, and a pause on this same playlist, are never
			// interrupted. The requested track is consumed even when it is not played.
			if (autoPlayTrack >= 0) {
				boolean sameAsCurrent = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !sameAsCurrent)) {
					playTrack(autoPlayTrack);
				}

				autoPlayTrack = -1;
			} else {
				if (!autoPlayPending) {
					return;
				}

				boolean sameAsCurrent = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !sameAsCurrent)) {
					playTrack(0);
				}
			}

			autoPlayPending = false;
		}
	}

	/**
	 * Accesses the shared preferences for the audio activity.
	 *
	 * @return The SharedPreferences object.
	 */
	private SharedPreferences getPlaybackPrefs() {
		// A named file, distinct from the activity-private getPreferences() store used for the
		// list position.
		return getSharedPreferences("com.mivorio.dev130378.app172387.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * Gets the shuffle mode.
	 *
	 * @return A ShuffleMode object describing the playlist's shuffle mode, the saved one if any.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode mode = getPlaybackPrefs().contains("PLAYLIST_MODE") ? Playlist.ShuffleMode.valueOf(getPlaybackPrefs().getString("PLAYLIST_MODE", null)) : null;
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.shuffleMode;
			} else if (audioService != null) {
				mode = audioService.getShuffleMode();
			} else {
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return mode;
	}

	/**
	 * Saves the list position and the current playback state to SharedPreferences.
	 */
	private void savePlaybackState() {
		if (layoutManager != null) {
			int pos = layoutManager.findFirstCompletelyVisibleItemPosition();
			// -1 means no row is completely visible (an empty list, or one row taller than the
			// view), so position 0 is saved instead.
			if (pos == RecyclerView.NO_POSITION) {
				pos = 0;
			}

			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor edit = prefs.edit();
				if (edit != null) {
					edit.putInt("listIndex", pos);

					if (playlist != null) {
						edit.putString("playerState", playlist.playbackState.name());
						edit.putInt("currentTrack", playlist.getCurrentIndex());
					}

					// commit() writes synchronously, so the values are on disk before onPause
					// returns.
					edit.commit();
				}
			}
		}
	}

	private boolean isPlayingThisPlaylist() {
		boolean isThisPlaylist = false;

		if ((audioService != null) && (playlist != null)) {
			isThisPlaylist = playlist.isSameAs(audioService.getPlaylist());
		}

		return isThisPlaylist;
	}

	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		} else {
			return true;
		}
	}

	private boolean hasPhoneService() {
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as having a phone. Only PHONE_TYPE_NONE hides the
		// ringtone option and blocks the ringtone type in setAsRingtone.
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Shows the progress on the refresh menu item, or remembers to do so once the menu exists.
	 */
	private void showRefreshAction() {
		// Until onCreateOptionsMenu assigns refreshMenuItem, the request is only remembered. It is
		// replayed there and kept across recreation in the instance state.
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
			progressWhenReady = false;
		} else {
			progressWhenReady = true;
		}
	}

	private void hideRefreshAction() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
		}
		// Cleared even without a menu item, so a remembered request is not replayed after the work
		// has ended.
		progressWhenReady = false;
	}

	/**
	 * Updates the title, time and play/pause buttons from the audio service's state.
	 */
	private void syncPlaybackUi() {
		// Does nothing while the service plays another playlist, so another screen's playback does
		// not change these controls.
		if ((audioService != null) && (isPlayingThisPlaylist())) {
			if (audioService.isActive()) {
				// Only rewrites the title after titleView was cleared, by playTrack or onStop.
				if (titleView == null) {
					setTrackTitle(audioService.getNowPlayingText());
				}

				int pos = audioService.getPosition();
				setTimeText(pos != -1 ? TimeFormatter.format(pos) : "0:00");

				// Starts the one-second progress loop; it stops on its own when playback is no
				// longer playing.
				if (audioService.isPlaying() && (timeView != null)) {
					timeView.removeCallbacks(progressRunnable);
					timeView.postDelayed(progressRunnable, 1000);
				}
			} else {
				setTimeText("0:00");
			}

			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	private void savePlaylist() {
		Intent intent = new Intent("com.mivorio.dev130378.app172387.Radio83347.PlaylistManager.action.SAVE",
				null, this, Radio83347_PlaylistManager.class);

		intent.putExtra("com.mivorio.dev130378.app172387.PlaylistManager.extra.FILENAME",
				"Radio83347_playlist.json");

		// The manager reads the playlist from its static slot, so the slot is filled before the
		// SAVE intent starts.
		Radio83347_PlaylistManager.setLoadedPlaylist(playlist);

		startService(intent);
	}

	/**
	 * Walks through the different parent activity names, checking if they exist.
	 *
	 * @return True if a parent name was found, or false if not.
	 */
	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	/**
	 * Indicates whether the toolbar is enabled.
	 *
	 * @return True.
	 */
	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * Overridden method that is called when the activity is created.
	 *
	 * @param savedInstanceState A Bundle containing the activity's previous state, if the
	 *                           activity was suspended and resumed.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Get an instance of the local broadcast manager.
		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Radio83347_activity_title);

		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.radio_controls);
			// NO_ID keeps the id set in radio_controls, instead of giving the inflated
			// view the stub's id.
			stub.setInflatedId(View.NO_ID);
			View inflatedView = stub.inflate();
			if (inflatedView == null) {
				stub.setVisibility(View.GONE);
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

		// Find the RecyclerView container for the audio items.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);

		// Create A LinearLayoutManager to create a list of views, one per line.
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// If we have not assigned an accent color previously, get the default color.
		if (accentColor == -1) {
			accentColor = AppColors.getDefaultColor(this);
		}

		boolean restoreState = false;
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			// Each key read here must match the key written in onSaveInstanceState, including the
			// spelling "LastBad7Html".
			lastBadHtml = savedInstanceState.getString("LastBad7Html");

			// A saved track means a track info lookup was interrupted. restoreState then makes the
			// saved playlist load whatever its age.
			pendingTrack = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingTrack != null) {
				restoreState = true;
			}

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			// A restored title is shown at once, before the service connects and syncs the
			// controls.
			statusText = savedInstanceState.getString(STATUS_TEXT_TAG);
			if (statusText != null) {
				setTrackTitle(statusText);
			}

			progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent intent = getIntent();
		if (intent != null) {
			// -1 means the launching intent asked for no particular track.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
		}

		autoPlayPending = false;

		// While the manager is already loading or expanding, no second request is made; its
		// broadcast delivers the playlist instead.
		if (!Radio83347_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Radio83347_track_types, R.array.Radio83347_track_files);

			// An expandable playlist is loaded from its saved JSON. A playlist that is not
			// expandable is built directly from the resource arrays and shown at once.
			if (playlistExpandable) {
				refreshNeeded = true;

				long checkMilliseconds = 86400000;
				// If we are showing or getting the track info, load the saved playlist regardless of its age.
				if (showingTrackInfo || restoreState) {
					checkMilliseconds = 0;
				}

				loadPlaylist(checkMilliseconds);
			} else {
				// Build the playlist from the resources and populate the adapter.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.path = "Radio83347/radio_playlist_172387_130378_83347";
				Playlist.PlaylistExpander tracks = expander.fromResources(this, R.array.Radio83347_track_files,
						R.array.Radio83347_track_titles, R.array.Radio83347_track_descriptions,
						R.array.Radio83347_track_types);
				tracks.source = Playlist.PlaylistSource.AUTOMATIC;
				tracks.shuffleMode = getShuffleMode();
				tracks.repeatMode = Playlist.RepeatMode.OFF;
				tracks.id = getClass().getName();
				playlist = tracks.build();
				refreshPlaylistAdapter();
			}
		} else {
			// After recreation these flags were already restored from the bundle, so they are
			// recomputed only on a first start.
			if (savedInstanceState == null) {
				// If this is the first time coming to this screen, determine whether the playlist can be refreshed.
				refreshNeeded = Playlist.isExpandable(this, R.array.Radio83347_track_types, R.array.Radio83347_track_files);
				playlistExpandable = refreshNeeded;
			}

			// If the PlaylistManager is expanding the playlist, we should show the progress icon.
			if (Radio83347_PlaylistManager.isExpanding(this)) {
				// Shows progress for an expansion started by an earlier instance of this screen.
				showRefreshAction();
			}
		}

		// The volume keys then control the music stream on this screen.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdLoader.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			rotation = display.getRotation();
		}

		// Theme-derived colors are applied until onToolbarSwatchReady supplies real ones.
		applyToolbarColors(-1);
	}

	/**
	 * Creates the track info dialog and the busy dialog shown while track info is retrieved.
	 *
	 * @param id The ID of the dialog to display.
	 * @return The dialog.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
			// Dialog 2 shows track info and dialog 3 is the busy dialog. The info view is kept in
			// a field so onPrepareDialog and onSaveInstanceState can reach its children.
			case 2:
				LayoutInflater inflater = LayoutInflater.from(this);
				// Inflated without a parent, because the AlertDialog provides the container
				// through setView.
				this.trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

				AlertDialog result = new AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title)
						.setView(this.trackInfoView)
						.setPositiveButton(android.R.string.ok,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										Radio83347.this.showingTrackInfo = false;
									}
								})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								Radio83347.this.showingTrackInfo = false;
							}
						})
						.create();

				return result;
			// Every showDialog(3) runs onPrepareDialog, which starts a new lookup. The dialog is
			// therefore always removed rather than just dismissed, and pendingTrack must be set
			// before it is shown.
			case 3:
				ProgressDialog pdialog = new ProgressDialog(this);
				pdialog.setMessage(getString(R.string.getting_track_info));
				pdialog.setIndeterminate(true);
				pdialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						// Cancelling stops the running task and clears the request, so nothing
						// from it is saved or shown afterwards.
						if (Radio83347.this.currentTask != null) {
							Radio83347.this.currentTask.cancel(true);

							Radio83347.this.currentTask = null;
							Radio83347.this.pendingTrack = null;

							Radio83347.this.removeDialog(3);
						}
					}
				});

				return pdialog;
		}

		return super.onCreateDialog(id);
	}

	/**
	 * Fills the track info dialog, or starts retrieving the track info for the busy dialog.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		if (id == 2) {
			if (showingTrackInfo && (trackInfoView != null)) {
				TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (titleText != null) {
					// A null or empty title falls back to the track_has_no_title text.
					titleText.setText((trackInfoTitle != null) && (trackInfoTitle.length() > 0)
							? trackInfoTitle : getString(R.string.track_has_no_title));
				}

				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
				// Each section below, with its heading, line and text, is shown only for a
				// non-empty value and hidden otherwise. Values from a previous track therefore
				// never stay visible.
				if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if (artistText != null) {
						artistText.setText(trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				} else {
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
				TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
				if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.VISIBLE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.VISIBLE);
					}
					if (albumText != null) {
						albumText.setText(trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				} else {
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
				TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
				if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.VISIBLE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.VISIBLE);
					}
					if (yearText != null) {
						yearText.setText(trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				} else {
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
				TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if (shoutcastText != null) {
						shoutcastText.setText(trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				} else {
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
				TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
				if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (descriptionText != null) {
						descriptionText.setText(trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);

						// Restore the scroll position of the dialog.
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// Posted, because the scroll view has no measured content until the
							// dialog has been laid out. The scroll position is restored only when
							// a description is shown.
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0, Radio83347.this.trackInfoScrollY);
								}
							});
						}
					}
				} else {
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
		} else if (id == 3) {
			// Without a pending track, for example after a restore that saved none, the busy
			// dialog is removed at the end.
			final AudioItem track = this.pendingTrack;
			if (track != null) {
				if (track.type.isLiveStream()) {
					// A URL that matches lastBadHtml skips the lookup and shows the info without
					// listener statistics.
					if (isNewHtml(track.uri)) {
						this.pendingTrack = track;
						StreamInfoTask shoutcastTask = new StreamInfoTask(new Radio83347_ShoutcastListener(this, track));
						currentTask = shoutcastTask;
						shoutcastTask.execute(track.uri);
						return;
					}

					// ShoutcastInfo.empty() is the marker that showTrackInfo treats as "no
					// statistics".
					showTrackInfo(track, ShoutcastInfo.empty());
					return;
				}

				this.pendingTrack = track;
				TrackInfoCallback listener = new Radio83347_TrackInfoCallback(this, track);

				if (track.isAsset()) {
					AudioMetadataTask assetTask = new AudioMetadataTask(listener);
					currentTask = assetTask;
					try {
						String url = track.uri;
						String folder = playlist != null ? playlist.folder : null;
						// Example: folder "audio" and URL "a.mp3" give "audio/a.mp3"; a null or
						// empty folder gives "a.mp3".
						String path = (folder != null) && (!"".equals(folder)) ? folder + "/" + url : url;
						assetTask.execute(getAssets().openFd(path));
						return;
					} catch (IOException e) {
						// When the asset cannot be opened, the info is shown from the playlist
						// data alone.
						e.printStackTrace();
						currentTask = null;
						this.pendingTrack = null;
						if (handler != null) {
							handler.post(new Radio83347_TrackInfoRunnable(this, track));
						}
						return;
					}
				}

				// Tracks that are neither streams nor assets are read from their URL.
				RemoteTrackInfoTask remoteTask = new RemoteTrackInfoTask(listener);
				currentTask = remoteTask;
				remoteTask.execute(track.uri);
				return;
			}

			// Posted so the removal runs after this showDialog call completes, not from inside it.
			if (handler != null) {
				handler.post(new Radio83347_TrackInfoErrorRunnable(this));
			}
		}
	}

	/**
	 * Creates the menu that is inflated from the XML.
	 *
	 * @param menu The menu object that is inflated from the XML (radio_list_options_menu.xml).
	 * @return True if the menu is to be displayed.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);

		// The share item is forced into the toolbar with a fixed icon; otherwise it is removed
		// from the menu.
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

		// The refresh item exists only for expandable playlists, and refreshMenuItem stays null
		// otherwise.
		if (refreshNeeded) {
			refreshMenuItem = menu.findItem(R.id.refresh);

			// If a refresh was started before the menu existed, show its progress now.
			if (progressWhenReady) {
				showRefreshAction();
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

	/**
	 * Handles the selection of an item on the Options Menu.
	 *
	 * @param item The MenuItem that was selected.
	 * @return True if the click was handled here, or false if not.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;

		switch (item.getItemId()) {
			case R.id.share:
				String sharedSubject = "";
				// The now-playing text is used unless it is the no_track placeholder. A remote
				// track's URL is appended after a space, for example getString(listening_to,
				// "Song") + " " + the URL.
				if ((audioService != null) && (audioService.isActive())) {
					String desc = audioService.getNowPlayingText();
					if ((desc != null) && (desc.length() > 0)
							&& (!desc.equals(getString(R.string.no_track)))) {
						sharedSubject = getString(R.string.listening_to, desc);
					}

					AudioItem trackItem = audioService.getCurrentItem();
					if ((trackItem != null) && (trackItem.isRemote())) {
						String urlData = trackItem.uri;
						if (sharedSubject.length() > 0) {
							sharedSubject += " ";
						}

						sharedSubject += urlData;
					}
				} else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
					sharedSubject = describeTrack(playlist.getCurrentItem());
				}

				// When nothing describes the track, a generic text with the accent color's name is
				// shared.
				if (sharedSubject.length() == 0) {
					sharedSubject = getString(R.string.listening_to, AppColors.getAppName(this, accentColor));
				}

				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, sharedSubject);
				startActivity(shareIntent);
				handled = true;
				break;

			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;

			// The shuffle cases leave handled false, so the item is also passed to the superclass.
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;

			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;

			// The repeat items count as handled only when a playlist exists.
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;

			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;

			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;

			case R.id.stop:
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(),
							null, this, audioService.getClass());
					startService(intent);
				}
				handled = true;
				break;

			case R.id.refresh:
				// Save the playback state so it stays in the preferences.
				savePlaybackState();

				// Begin refreshing the playlist.
				expandPlaylist();

				getActivityTitleForAnalytics();

				handled = true;
				break;
		}

		if (!handled) {
			if (super.onOptionsItemSelected(item)) {
				return true;
			} else {
				return false;
			}
		}

		return true;
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Saved on every pause, so the list position survives both leaving and being killed.
		savePlaybackState();
		retainingInstance = false;
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		if (playlistExpandable) {
			AdLoader.reset();

			// Only expandable playlists react here. A finished expansion is expanded again, and a
			// saved one is loaded again if it is under a day old.
			PlaylistStatus status = Radio83347_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
				return;
			}

			if (status == PlaylistStatus.SAVED) {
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

	/**
	 * Marks that the activity is being retained across a configuration change.
	 *
	 * @return The object that will be retained.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;

		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Overridden method that preserves values of the activity's instance data.
	 *
	 * @param outState A Bundle object that will be given back to the activity onCreate() or
	 *                 onRestoreInstanceState().
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// If we are currently getting track info, save the track.
		if (pendingTrack != null) {
			outState.putParcelable("GettingTrackInfo", pendingTrack);
		}

		// Keys written here must match those read in onCreate.
		outState.putString("LastBad7Html", lastBadHtml);

		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read from the live view, because trackInfoScrollY is only updated
		// here.
		if ((showingTrackInfo) && (trackInfoView != null)) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				this.trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}

		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);

		outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
		outState.putBoolean("NeedRefreshAction", refreshNeeded);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		outState.putString(STATUS_TEXT_TAG, statusText);
	}

	/**
	 * Binds the audio service to this activity, if it is not already bound, and registers the
	 * broadcast receivers.
	 */
	@Override
	protected void onStart() {
		super.onStart();

		playerMode = PodcastPreferences.getPlayerType(this);

		// Both flags are checked so a repeated onStart while a bind is still pending does not bind
		// twice.
		if ((!audioServiceBound) && (!audioServiceBinding)) {
			audioServiceBinding = true;

			Intent serviceIntent = new Intent("com.mivorio.dev130378.app172387.audio.action.START",
					null, this, AudioService.class);
			serviceIntent.putExtra("com.mivorio.dev130378.app172387.extra.PLAYER_TYPE", 3);
			bindService(serviceIntent, audioServiceConnection, BIND_AUTO_CREATE);
		}

		if (!cacheBound && !cacheBinding) {
			cacheBinding = true;
			bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, BIND_AUTO_CREATE);
		}

		// A null receiver field means "not registered"; onStop unregisters the receivers and sets
		// the fields back to null, so each is registered once per start.
		if (audioServiceReceiver == null) {
			// Create a filter for our service actions.
			IntentFilter filter = new IntentFilter("com.mivorio.dev130378.app172387.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev130378.app172387.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev130378.app172387.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev130378.app172387.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev130378.app172387.broadcast.ERROR");

			// Create a Category for our broadcasts.
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			// Instantiate the broadcast receiver.
			audioServiceReceiver = new Radio83347.AudioServiceReceiver();

			// Register the filter with the local broadcast manager if the receiver was instantiated.
			if (audioServiceReceiver != null) {
				broadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}

		if (ringtoneReceiver == null) {
			// Create a filter for the intent.
			IntentFilter filter = new IntentFilter("com.mivorio.dev130378.app172387.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev130378.app172387.SetRingtoneService.ERROR");

			// Create a Category for our broadcasts.
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			// Instantiate the broadcast receiver.
			ringtoneReceiver = new Radio83347.SetRingtoneReceiver();

			// Register the filter with the local broadcast manager if the receiver was instantiated.
			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}

		if (playlistReceiver == null) {
			// Create a filter for our PlaylistManager actions.
			IntentFilter filter = new IntentFilter("com.mivorio.dev130378.app172387.Radio83347.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev130378.app172387.Radio83347.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev130378.app172387.Radio83347.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev130378.app172387.Radio83347.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev130378.app172387.Radio83347.PlaylistManager.broadcast.ERROR");

			// Create a Category for our broadcasts.
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			// Instantiate the broadcast receiver.
			playlistReceiver = new Radio83347.PlaylistManagerReceiver();

			// Register the filter with the local broadcast manager if the receiver was instantiated.
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}

		// Catches up on state changes that happened while stopped, when the service is already
		// bound.
		syncPlaybackUi();
	}

	/**
	 * Overridden method that disconnects views and stops updates while the activity is not in the
	 * foreground.
	 */
	@Override
	protected void onStop() {
		super.onStop();

		// The playlist is written for the next start unless the manager is already saving or
		// expanding it.
		if (playlistExpandable) {
			// If the playlist can be expanded or refreshed, save the playlist for next time.
			if (!Radio83347_PlaylistManager.isSavingOrExpanding(this)) {
				savePlaylist();
			}
		}

		// If there is a pending sync task, cancel it.
		if (syncTask != null) {
			// Cancelling keeps a running sync from touching the list after the activity has
			// stopped.
			syncTask.cancel(true);
			syncTask = null;
		}

		// Unbinds a completed or pending connection; both flags are reset so onStart binds again.
		if (audioServiceBound || audioServiceBinding) {
			// Release the audio service for this activity.
			unbindService(audioServiceConnection);
			audioServiceBound = false;
			audioServiceBinding = false;
		}

		if (cacheBound || cacheBinding) {
			unbindService(cacheServiceConnection);
			cacheBound = false;
			cacheBinding = false;
			audioCacheService = null;
		}

		// Unregister the Audio Service broadcast.
		if (audioServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		// Unregister the SetRingtone broadcast.
		if (ringtoneReceiver != null) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		// Unregister the PlaylistManager broadcast.
		if (playlistReceiver != null) {
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		if (timeView != null) {
			timeView.removeCallbacks(progressRunnable);
		}
		if (progressTicker != null) {
			progressTicker.stop();
			if (timeView != null) {
				timeView.setVisibility(View.VISIBLE);
			}
		}

		// Cleared so the next syncPlaybackUi() rewrites the title from the service.
		titleView = null;
		seekBar = null;

		// If there is a refresh in progress showing, hide it.
		hideRefreshAction();
	}

	/**
	 * Handle a context menu click.
	 *
	 * @param item The MenuItem that was clicked.
	 * @return True if the click was handled here, or false if not.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The item id carries the list position and the group id the action, as set by menu.add in
		// onCreateItemContextMenu.
		final int position = item.getItemId();

		if (position == -1) {
			return super.onContextItemSelected(item);
		}

		int groupId = item.getGroupId();

		// Group 6 is track info. The track is stored first, because showDialog(3) starts the
		// lookup from pendingTrack.
		if (groupId == 6) {
			// Track info.
			if (playlist != null) {
				AudioItem track = playlist.getItem(position);
				if (track != null) {
					pendingTrack = track;
					showDialog(3);
				}
			}
			return true;
		}

		// Groups 1 to 3 double as the request codes for ringtone, notification and alarm. The
		// write-settings check comes first, and the storage permission follows in
		// setRingtoneWithPermission.
		switch (groupId) {
			case 1:
				if (showRingtoneOption) {
					if (canWriteSettings()) {
						setRingtoneWithPermission(1, position);
					} else {
						requestWriteSettingsPermission(1, position);
					}
				}
				return true;

			case 2:
				if (showNotificationOption) {
					if (canWriteSettings()) {
						setRingtoneWithPermission(2, position);
					} else {
						requestWriteSettingsPermission(2, position);
					}
				}
				return true;

			case 3:
				if (showAlarmOption) {
					if (canWriteSettings()) {
						setRingtoneWithPermission(3, position);
					} else {
						requestWriteSettingsPermission(3, position);
					}
				}
				return true;

			case 4:
				if (showShareOption) {
					Intent intent = null;
					if (playlist != null) {
						AudioItem track = playlist.getItem(position);
						if (track != null) {
							String subject = describeTrack(track);

							// If the description is empty, come up with a generic one.
							if (subject.length() == 0) {
								subject = getString(R.string.listening_to, AppColors.getAppName(this, accentColor));
							}

							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, subject);
						} else {
							Toast.makeText(this,
									R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this,
								R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}

					if (intent != null) {
						startActivity(intent);
					}
				}
				return true;

			// Group 11 downloads the track and plays it when it is ready; streams and items that
			// cannot be cached are skipped.
			case 11:
				// Download the track and play it when it is ready.
				if (playlist != null) {
					AudioItem playItem = playlist.getItem(position);
					if ((playItem != null) && (playItem.isDownloadable()) && (!playItem.type.isLiveStream())) {
						// A fresh request code is needed because, with flags 0, a matching
						// PendingIntent already in the system is returned with its old extras. The
						// track index would then be lost.
						int requestCode = RequestCodes.next();
						Playlist myPlaylist = playlist;
						String title = playItem.title;

						// Create an intent to play when we get the item.
						Intent readyIntent = new Intent(
								"com.mivorio.dev130378.app172387.audio.action.PLAY", null, this,
								AudioService.class);
						readyIntent.putExtra("com.mivorio.dev130378.app172387.extra.TRACK_INDEX", position);
						readyIntent.putExtra("com.mivorio.dev130378.app172387.extra.PLAYER_TYPE", 3);

						if (myPlaylist != null) {
							readyIntent.putExtra("com.mivorio.dev130378.app172387.extra.PLAYLIST_ID", myPlaylist.id);
						}

						readyIntent.putExtra("com.mivorio.dev130378.app172387.extra.PLAYLIST_MANAGER_PREFIX",
								Radio83347_PlaylistManager.getActionPrefix());

						if ((title != null) && (!title.isEmpty())) {
							readyIntent.putExtra("com.mivorio.dev130378.app172387.extra.TITLE", title);
						}

						Intent loadIntent = Radio83347_PlaylistManager.createLoadIntent(
								this, "Radio83347_playlist.json");

						readyIntent.putExtra("com.mivorio.dev130378.app172387.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

						PendingIntent readyPendingIntent = PendingIntent.getService(this,
								requestCode, readyIntent, 0);

						if (readyPendingIntent != null) {
							// With a bound cache service the download is queued directly;
							// otherwise the same request goes to the service as a DOWNLOAD intent.
							if (audioCacheService != null) {
								audioCacheService.download(playItem.uri, false, true, readyPendingIntent);
							} else {
								// We do not have the service.
								Intent downloadIntent = new Intent(
										"com.mivorio.dev130378.app172387.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(), AudioCacheService.class);

								downloadIntent.putExtra("com.mivorio.dev130378.app172387.extra.FROM_URI", playItem.uri);

								downloadIntent.putExtra("com.mivorio.dev130378.app172387.extra.AUTOPLAY", true);

								downloadIntent.putExtra("com.mivorio.dev130378.app172387.extra.AUTOPLAY_INTENT",
										readyPendingIntent);

								startService(downloadIntent);
							}

							getActivityTitleForAnalytics();
							return true;
						}

						// Error getting pending intent.
						Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
					}
				}
				return true;

			// Group 12 downloads without playing; AUTOPLAY is false on the intent.
			case 12:
				// Download the track without playing it.
				if (playlist != null) {
					AudioItem playItem = playlist.getItem(position);
					if ((playItem != null) && (playItem.isDownloadable()) && (!playItem.type.isLiveStream())) {
						if (audioCacheService != null) {
							audioCacheService.downloadFile(playItem.uri);
						} else {
							// We do not have the service.
							Intent downloadIntent = new Intent(
									"com.mivorio.dev130378.app172387.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(), AudioCacheService.class);

							downloadIntent.putExtra("com.mivorio.dev130378.app172387.extra.FROM_URI", playItem.uri);

							downloadIntent.putExtra("com.mivorio.dev130378.app172387.extra.AUTOPLAY", false);

							startService(downloadIntent);
						}
					}
				}
				return true;

			// Cancelling needs the bound cache service; without it the choice does nothing.
			case 13:
				if ((playlist != null) && (audioCacheService != null)) {
					AudioItem track = playlist.getItem(position);
					if (track != null) {
						audioCacheService.cancelDownload(track.uri);
					}
				}
				return true;

			// Both groups start playback of the chosen track.
			case 14:
			case 15:
				playTrack(position);

				getActivityTitleForAnalytics();
				return true;

			// Pause and stop act only when the chosen row is the current track of the playlist the
			// service is playing.
			case 16:
				// Pause the track.
				if ((audioService != null) && (playlist != null)
						&& playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
					audioService.playerType = 3;
					audioService.setAutoPlay(false);

					Intent pauseIntent = new Intent(audioService.getPauseAction(),
							null, this, audioService.getClass());

					startService(pauseIntent);
				}
				return true;

			case 17:
				// Stop the track.
				if ((audioService != null) && (playlist != null)
						&& playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
					audioService.playerType = 3;
					audioService.setAutoPlay(false);

					Intent stopIntent = new Intent(audioService.getStopAction(),
							null, this, audioService.getClass());

					startService(stopIntent);
				}
				return true;

			// Group 18 removes the cached copy; playback is stopped first when the chosen track is
			// the one playing. The list is redrawn only if something changed.
			case 18:
				if ((audioService != null) && (playlist != null)) {
					boolean changed = false;

					if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						audioService.stopPlayback();

						if (audioCacheService != null) {
							audioCacheService.updateProgress(playlist.getUri(position), 0);
						}

						changed = true;
					} else if (audioCacheService != null) {
						audioCacheService.updateProgress(playlist.getUri(position), 0);
						changed = true;
					}

					if (changed) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				return true;

			case 19:
				// Delete the downloaded file.
				if (playlist != null) {
					AudioItem track = playlist.getItem(position);
					if (track != null) {
						if (audioCacheService != null) {
							audioCacheService.deleteCachedFile(track.uri);
						} else {
							// We do not have the service.
							Intent deleteIntent = new Intent(
									"com.mivorio.dev130378.app172387.AudioCache.action.DELETE",
									null, getApplicationContext(), AudioCacheService.class);

							deleteIntent.putExtra("com.mivorio.dev130378.app172387.extra.FROM_URI", track.uri);

							startService(deleteIntent);
						}
					}
				}
				return true;

			default:
				return super.onContextItemSelected(item);
		}
	}

	/**
	 * Fills the context menu of a long-pressed track with track info, ringtone, notification
	 * sound, alarm sound and share options.
	 *
	 * @param menu       The menu that will be shown.
	 * @param position   The list position that was long-pressed.
	 */
	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int position) {
		// Invalid positions get no menu. The track info entry needs an item; the other entries do
		// not.
		if ((playlist != null) && (playlist.isValidIndex(position))) {
			AudioItem track = playlist.getItem(position);
			if (track != null) {
				menu.setHeaderTitle(track.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			// The ringtone entry also needs a phone service, matching the check in setAsRingtone.
			if ((showRingtoneOption) && (hasPhoneService())) {
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}

			if (showNotificationOption) {
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}

			if (showAlarmOption) {
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}

			if (showShareOption) {
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * Creates a "listening to" statement with the track's title, album, artist and year.
	 *
	 * @param item The track details object to check.
	 * @return The description.
	 */
	private String describeTrack(AudioItem item) {
		String subject = "";
		if (item != null) {
			String title = item.title;
			if ((title != null) && (title.length() > 0)) {
				String album = item.album;
				String artist = item.artist;
				String year = item.year;
				boolean hasAlbum = ((album != null) && (album.length() > 0));
				boolean hasArtist = ((artist != null) && (artist.length() > 0));
				boolean hasYear = ((year != null) && (year.length() > 0));
				StringBuilder builder;

				// Examples: title "T" with album "A", artist "R" and year "Y" gives "T (A, R, Y)";
				// only artist and year give "T (R, Y)"; only the year gives "T (Y)".
				if ((hasAlbum) || (hasArtist) || (hasYear)) {
					subject = title + " (";

					if (hasAlbum) {
						subject += album;

						if (hasArtist) {
							subject += ", " + artist;

							if (hasYear) {
								builder = new StringBuilder();
								builder.append(subject);
								builder.append(", ");
								builder.append(year);
								subject = builder.toString();
							}
						} else {
							if (hasYear) {
								builder = new StringBuilder();
								builder.append(subject);
								builder.append(", ");
								builder.append(year);
								subject = builder.toString();
							}
						}
					} else {
						if (hasArtist) {
							subject += artist;

							if (hasYear) {
								builder = new StringBuilder();
								builder.append(subject);
								builder.append(", ");
								builder.append(year);
								subject = builder.toString();
							}
						} else {
							if (hasYear) {
								builder = new StringBuilder();
								builder.append(subject);
								builder.append(year);
								subject = builder.toString();
							}
						}
					}

					subject += ")";
				} else {
					// We have no additional information to describe the track.
					subject = title;
				}

				// A remote track's URL is appended after a space.
				if (item.isRemote()) {
					if (subject.length() > 0) {
						subject += " ";
					}

					subject += item.uri;
				}
			} else {
				// Just use the URL as the description.
				title = item.uri;
				// Without a title the URL alone is used. Without either, the subject is empty but
				// is still passed through listening_to.
				if ((title != null) && (title.length() > 0)) {
					subject = item.uri;
				}
			}
		}
		return getString(R.string.listening_to, subject);
	}

	/**
	 * Responds to a click on an element in the RecyclerView by playing the selected track.
	 *
	 * @param position The adapter index of the item that was clicked.
	 */
	@Override
	public void onItemClick(int position) {
		// Negative positions, such as RecyclerView.NO_POSITION, are ignored.
		if (position < 0) {
			return;
		}

		// Start playing the track at the specified index.
		playTrack(position);

		getActivityTitleForAnalytics();
	}

	/**
	 * Handles a click of a button.
	 *
	 * @param view The view that was clicked.
	 */
	@Override
	public void onClick(View view) {
		if (view != null) {
			int id = view.getId();

			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;

					Intent intent = new Intent(audioService.getPlayAction(),
							null, this, audioService.getClass());

					// Without a playlist, track 0 is requested.
					int track = 0;
					if (playlist != null) {
						track = playlist.getCurrentIndex();
					}

					intent.putExtra("com.mivorio.dev130378.app172387.extra.TRACK_INDEX", track);
					intent.putExtra("com.mivorio.dev130378.app172387.extra.PLAYER_TYPE", 3);
					startService(intent);

					getActivityTitleForAnalytics();
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getPauseAction(),
							null, this, audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(),
							null, this, audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.prev) {
				// While this playlist is playing, the service moves to the previous track.
				// Otherwise only the local cursor moves and the list is redrawn; nothing starts
				// playing.
				if (isPlayingThisPlaylist()) {
					Intent intent = new Intent(audioService.getPreviousAction(),
							null, this, audioService.getClass());
					startService(intent);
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
			} else if (id == R.id.next) {
				if (isPlayingThisPlaylist()) {
					Intent intent = new Intent(audioService.getNextAction(),
							null, this, audioService.getClass());
					startService(intent);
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
			} else if (id == R.id.indicator_shuffle) {
				Playlist.ShuffleMode mode = getShuffleMode();
				if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				Playlist.RepeatMode mode = Playlist.RepeatMode.valueOf(getPlaybackPrefs().getString("REPEAT_MODE", "OFF"));
				switch (mode) {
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

	/**
	 * This method runs when receiving the result of a permission request. If permission was
	 * granted, the operation is carried out.
	 *
	 * @param requestCode  The request code that was associated with the permission request.
	 * @param permissions  The list of permissions that were requested.
	 * @param grantResults The results of the permission requests.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		// Codes 1 to 3 come from setRingtoneWithPermission. An empty grantResults means the
		// request was interrupted, so nothing is set.
		switch (requestCode) {
			case 1: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}

			case 2: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}

			case 3: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			}

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		// The pending fields are cleared after every result, including codes passed to the
		// superclass.
		pendingPermissionRequest = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * Called when an activity launched by this one returns its result.
	 *
	 * @param requestCode The request code used to launch the child activity.
	 * @param resultCode  The result code that the child activity returns.
	 * @param data        The Intent object that the child activity sends back.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Code 50 comes from requestWriteSettingsPermission. The result code is not used; the
		// permission is checked again instead.
		if (requestCode == 50) {
			// Resuming through setRingtoneWithPermission may still ask for the storage permission.
			if (canWriteSettings()) {
				if ((pendingPermissionRequest != -1) && (pendingTrackIndex != -1)) {
					setRingtoneWithPermission(pendingPermissionRequest, pendingTrackIndex);
				}
			} else {
				// We cannot write to settings. Ignore the values.
				pendingPermissionRequest = -1;
				pendingTrackIndex = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Cancels a running track info task and drops the service reference.
	 */
	@Override
	protected void onDestroy() {
		// The task is cancelled so its listener does not show or remove dialogs after destruction.
		if (currentTask != null) {
			currentTask.cancel(true);
			currentTask = null;
		}

		this.pendingTrack = null;
		audioService = null;

		super.onDestroy();
	}

	/**
	 * Sets the background of the playback controls and the colors of their elements from the
	 * toolbar swatch.
	 */
	@Override
	protected void onToolbarSwatchReady(int background, int accent) {
		// A background of -1 means none was supplied, and the current background is kept.
		if (background != -1) {
			toolbarColor = background;

			LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
			if (layout != null) {
				layout.setBackgroundColor(toolbarColor);
			}
		}

		applyToolbarColors(accent);
	}

	/**
	 * Sets the content view for this activity.
	 */
	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Handles the response for a request made to the PlaylistManager service. If the playlist
	 * was loaded or expanded, the list is refreshed. If expanding failed, the progress item is
	 * removed.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.mivorio.dev130378.app172387.Radio83347.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Decided before the playlist is replaced: a service with no playlist, or with the
				// same items as the old playlist, counts as playing this one.
				boolean isThisPlaylist = false;
				if ((audioService != null)
						&& ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSameAs(playlist))) {
					isThisPlaylist = true;
				}

				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(getPlaybackPrefs().getString("REPEAT_MODE", "OFF"));
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist newPlaylist = Radio83347_PlaylistManager.getLoadedPlaylist();
				if (newPlaylist != null) {
					// A loaded or expanded playlist starts with the saved repeat mode and the shuffle
					// mode from getShuffleMode().
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);

					// Change the adapter.
					refreshPlaylistAdapter();

					// The loaded playlist is written back to the same JSON file.
					savePlaylist();

					if (isThisPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}

					syncPlaybackUi();

					if ((audioService != null) && (isPlayingThisPlaylist())
							&& (audioService.getState() == AudioService.PlaybackState.Paused)) {
						startBlinking();
					}
				}
			} else if ("com.mivorio.dev130378.app172387.Radio83347.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// A missing or too old saved playlist is rebuilt by expanding.
				expandPlaylist();
			} else if ("com.mivorio.dev130378.app172387.Radio83347.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean isThisPlaylist = false;
				if ((audioService != null)
						&& ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSameAs(playlist))) {
					isThisPlaylist = true;
				}

				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(getPlaybackPrefs().getString("REPEAT_MODE", "OFF"));
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist newPlaylist = Radio83347_PlaylistManager.getLoadedPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = (repeatMode);
					playlist.shuffleMode = (shuffleMode);

					syncServicePlaylist(playlist);

					// Change the adapter.
					refreshPlaylistAdapter();

					if (isThisPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}

				// Stop the refresh action.
				hideRefreshAction();
			} else if ("com.mivorio.dev130378.app172387.Radio83347.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				// We do not care if the playlist was saved.
			} else if ("com.mivorio.dev130378.app172387.Radio83347.PlaylistManager.broadcast.ERROR".equals(action)) {
				String status = intent.getStringExtra("com.mivorio.dev130378.app172387.PlaylistManager.extra.STATUS");
				PlaylistStatus playlistStatus = null;

				if (status != null) {
					// valueOf throws unless the extra is exactly the name of a PlaylistStatus
					// constant.
					playlistStatus = PlaylistStatus.valueOf(status);

					switch (playlistStatus) {
						case ERROR_EXPANDING:
							hideRefreshAction();
							break;

						case ERROR_SAVING:
						case ERROR_LOADING:
							// Do nothing here.
							break;

						default:
							break;
					}
				}
			}
		}
	}

	/**
	 * Receives the results of 'set ringtone' requests made to the SetRingtoneService. Nothing is
	 * done with them.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.mivorio.dev130378.app172387.SetRingtoneService.RINGTONE_SET".equals(action)) {
				// Ringtone was set. Do nothing.
			} else if ("com.mivorio.dev130378.app172387.SetRingtoneService.ERROR".equals(action)) {
				// Error setting ringtone. We do nothing here.
			}
		}
	}

	/**
	 * Handles the broadcasts sent by the AudioService.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// Broadcasts about another playlist's playback are ignored, and so is everything while
			// no service is bound.
			if (!isPlayingThisPlaylist()) {
				return;
			}

			if ("com.mivorio.dev130378.app172387.broadcast.STATE_CHANGED".equals(action)) {
				String state = intent.getStringExtra("com.mivorio.dev130378.app172387.extra.STATE");
				// valueOf throws unless STATE is present and exactly the name of a PlaybackState
				// constant.
				AudioService.PlaybackState playerState = AudioService.PlaybackState.valueOf(state);

				switch (playerState) {
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}

						updatePlayPauseButtons(true);

						stopBlinking();

						if (seekBar != null) {
							seekBar.setProgress(0);
						}

						setTimeText("0:00");
						break;

					case Stopped:
						resetProgress();

						updatePlayPauseButtons(false);

						stopBlinking();

						// The title is cleared on stop unless it already shows the no_track text.
						if ((statusText != null)
								&& (!statusText.equals(getString(R.string.no_track)))) {
							setTrackTitle("");
						}
						break;

					case Playing:
						syncPlaybackUi();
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

				// Redrawn after every state change so the rows follow the new playback state.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.mivorio.dev130378.app172387.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int progress = intent.getIntExtra("com.mivorio.dev130378.app172387.extra.SEEK_POSITION", 0);
					seekBar.setProgress(progress);
					setTimeText(TimeFormatter.format(progress));
				} else {
					// We have no seek bar, but we may have a time view.
					int progress = intent.getIntExtra("com.mivorio.dev130378.app172387.extra.SEEK_POSITION", 0);
					setTimeText(TimeFormatter.format(progress));
				}
			} else if ("com.mivorio.dev130378.app172387.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String text = intent.getStringExtra("com.mivorio.dev130378.app172387.extra.NOW_PLAYING_TEXT");
				// An empty text becomes no_track. A non-empty text is blanked while playback is
				// stopped, unless the title already shows no_track.
				if ((text == null) || (text.length() == 0)) {
					text = getString(R.string.no_track);
				} else if (audioService != null) {
					if ((audioService.getState() == AudioService.PlaybackState.Stopped)
							&& (statusText != null)
							&& (!statusText.equals(getString(R.string.no_track)))) {
						// Playback is stopped, so clear the text.
						text = "";
					}
				}

				setTrackTitle(text);
			} else if ("com.mivorio.dev130378.app172387.broadcast.TRACK_CHANGED".equals(action)) {
				// Nothing to do.
			} else if ("com.mivorio.dev130378.app172387.broadcast.ERROR".equals(action)) {
				String reason = intent.getStringExtra("com.mivorio.dev130378.app172387.extra.ERROR_MESSAGE");
				if (reason != null) {
					setTrackTitle(reason);
				}
			}
		}
	}

	/**
	 * Receiver for AudioCacheService broadcasts. Does nothing.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Brings the cache states of the playlist's items in line with the cached files and the
	 * current playback.
	 */
	final class SyncTask extends AsyncTask {
		/**
		 * Must be assigned before execute(); the task has no constructor that sets it.
		 */
		Radio83347 activity;

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final Object doInBackground(Object[] params) {
			boolean viewsChanged = false;
			AudioCacheService cache = activity.audioCacheService;
			Playlist playlist = activity.playlist;
			AudioService audioService = activity.audioService;

			// Does nothing without a playlist or a bound cache service.
			if ((playlist != null) && (cache != null)) {
				boolean downloadEnabled = NetworkState.isDownloadAllowed();

				if (audioService != null) {
					boolean sameAsCurrent = playlist.isSameAs(audioService.getPlaylist());

					// When the service plays another playlist, sameAsCurrent is false, so no item
					// gets a playing state below.
					AudioItem currentItem = sameAsCurrent ? audioService.getCurrentItem() : AudioItem.empty();

					int playlistSize = playlist.size();
					// Cancellation is checked on every item, so a cancelled sync stops part-way
					// through.
					for (int i = 0; i < playlistSize && !isCancelled(); i++) {
						AudioItem item = playlist.getItem(i);
						if (item != null) {
							String key = item.uri;
							boolean isCurrentSong = item.isSameTrack(currentItem);

							if (cache.isTracked(key)) {
								// The item is in the database.
								CacheItem cacheItem = cache.getCacheItem(key);

								// A flagged item is unflagged when its file is gone.
								if (cacheItem.pinned) {
									// Clear the flag if the cached file is not available.
									if (!activity.isCachedFileAvailable(cache, cacheItem.fileName)) {
										cache.setItemFlag(key, false);
										viewsChanged = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									// A downloaded item is flagged when its file exists; otherwise
									// its state is reset to NONE.
									if (activity.isCachedFileAvailable(cache, cacheItem.fileName)) {
										cache.setItemFlag(key, true);
									} else {
										cache.setItemStatus(
												key, CacheItem.CacheState.NONE);
									}

									viewsChanged = true;
								}

								CacheItem.CacheState cacheState = cacheItem.state;

								// Queued downloads are restarted only while downloading is
								// enabled, and only for items that can be cached and are not
								// streams.
								if (downloadEnabled && cacheState == CacheItem.CacheState.QUEUED) {
									if (item.isDownloadable() && !item.type.isLiveStream()) {
										cache.downloadFile(item.uri);
									}
								} else if (((cacheState == CacheItem.CacheState.PLAYING)
										|| (cacheState == CacheItem.CacheState.STREAMING))
										&& ((!sameAsCurrent) || (!isCurrentSong))) {
									// This item is no longer playing.
									cache.setItemStatus(
											key, CacheItem.CacheState.STOPPED);
									viewsChanged = true;
								}
							}

							// The current item gets STREAMING, PLAYING or PAUSED; when the service
							// is stopped, its state is left as it is.
							if (sameAsCurrent && isCurrentSong) {
								CacheItem.CacheState playState;
								if (audioService.isPlaying()) {
									if (audioService.isStreaming()) {
										playState = CacheItem.CacheState.STREAMING;
									} else {
										playState = CacheItem.CacheState.PLAYING;
									}
								} else {
									if (!audioService.isPaused()) {
										continue;
									}
									playState = CacheItem.CacheState.PAUSED;
								}

								cache.setItemStatus(key, playState);
								viewsChanged = true;
							}
						}
					}
				} else {
					// Without the audio service only the file flags are reconciled; playing states
					// are not touched.
					int playlistSize = playlist.size();
					for (int i = 0; i < playlistSize && !isCancelled(); i++) {
						AudioItem item = playlist.getItem(i);
						if (item != null) {
							String key = item.uri;

							if (cache.isTracked(key)) {
								CacheItem cacheItem = cache.getCacheItem(key);

								if (cacheItem.pinned) {
									if (activity.isCachedFileAvailable(cache, cacheItem.fileName)) {
										continue;
									}

									cache.setItemFlag(key, false);
								} else {
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}

									if (activity.isCachedFileAvailable(cache, cacheItem.fileName)) {
										cache.setItemFlag(key, true);
									} else {
										cache.setItemStatus(
												key, CacheItem.CacheState.NONE);
									}
								}

								viewsChanged = true;
							}
						}
					}
				}
			}

			return new Boolean(viewsChanged);
		}

		@Override
		protected final void onPostExecute(Object result) {
			Boolean viewsChanged = (Boolean) result;
			// The list is redrawn only for a sync that finished uncancelled and changed something.
			if (!this.isCancelled()) {
				if (viewsChanged && (activity.recyclerView != null)) {
					RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
	}
}
