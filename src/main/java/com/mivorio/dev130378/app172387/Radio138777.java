/*
 * Drives a radio screen: it shows a playlist of audio items in a RecyclerView, plays them through
 * a bound AudioService and tracks their download state through a bound AudioCacheService. Both
 * services are bound in onStart and unbound in onStop, along with three local broadcast receivers
 * for playback, ringtone and playlist events. The playlist is either built in place from resource
 * arrays or loaded, expanded and saved as JSON by a manager service, which hands its result back
 * through a static current-playlist slot. Context menu actions set a track as a system sound after
 * a two-stage permission check, share it, show its metadata in dialogs, or drive downloads.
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
 * Implements the adapter's click and context-menu callbacks so that rows report taps and menu
 * creation back here, and acts as the click listener for the play, pause and stop buttons.
 */
public class Radio138777 extends MivorioActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {
	/**
	 * Context-menu group ids for cache and playback actions, read in onContextItemSelected; they
	 * share the group-id space with RINGTONE_ITEM to SHARE_ITEM and TRACK_INFO, so the values must
	 * stay distinct from those.
	 */
	private static final int DOWNLOAD = 11;
	private static final int DOWNLOAD_ONLY = 12;
	private static final int DELETE_DOWNLOAD = 13;
	private static final int SET_START_POSITION = 14;
	private static final int SET_RESUME_POSITION = 15;
	private static final int PAUSE_PLAYBACK = 16;
	private static final int STOP_PLAYBACK = 17;
	private static final int CLEAR_BOOKMARK = 18;
	private static final int REMOVE_DOWNLOADED_FILE = 19;
	private static final int TRACK_INFO = 6;
	/**
	 * Ids of the managed dialogs built in onCreateDialog and filled in onPrepareDialog; preparing
	 * DIALOG_GETTING_TRACK_INFO is what starts a metadata fetch.
	 */
	protected static final int DIALOG_TRACK_INFO = 2;
	protected static final int DIALOG_GETTING_TRACK_INFO = 3;

	private static boolean firstLaunch = true;
	/**
	 * A value of -1 means no colour has been chosen yet; onCreate replaces it with the app
	 * default, and the share actions pass it to AppColors.getAppName for their fallback text.
	 */
	int themeColor = -1;
	private String statusText;

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {

		}
	}

	/**
	 * Null until the cache service connects and again after onStop; cacheServiceBound is set as
	 * soon as binding is requested, not when the connection arrives.
	 */
	private AudioCacheService audioCacheService;
	private boolean cacheServiceBound;
	private PendingLoader cacheServiceHandle;

	private boolean retainingInstance;

	/**
	 * Item type and list position held while a permission prompt is open, so the request can
	 * resume from onActivityResult or onRequestPermissionsResult; -1 in either means nothing is
	 * pending, and every cancel or decline resets both.
	 */
	private int pendingRingtoneType = -1;
	private int pendingItemIndex = -1;
	private int toolbarSwatchColor;

	protected static final int RINGTONE_ITEM = 1;
	protected static final int NOTIFICATION_ITEM = 2;
	protected static final int ALARM_ITEM = 3;
	protected static final int SHARE_ITEM = 4;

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

	private PlaylistManagerReceiver playlistManagerReceiver;

	/**
	 * Reacts to the playlist manager service. A load either succeeds or reports that nothing was
	 * saved, which triggers an expansion from resources, and the expansion reports back in turn.
	 * Each success takes the manager's static current playlist, reapplies the stored repeat and
	 * shuffle modes, and merges the playback position with the audio service before redrawing the
	 * list.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			boolean playAfterLoading = false;
			if ("com.mivorio.dev130378.app172387.Radio138777.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// if playing the old playlist, switch to the new one after loading
				if (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist))) {
					playAfterLoading = true;
				}
				// playAfterLoading was decided above against the old playlist, so it must be
				// computed before the field is replaced below; the repeat preference holds a
				// RepeatMode name written by setRepeatMode, defaulting to OFF.
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(getAudioPreferences().getString("REPEAT_MODE", "OFF"));
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();

				// The manager hands the parsed playlist over through a static slot rather than
				// through the intent; if that slot is null, the current list stays untouched.
				Playlist loadedPlaylist = Radio138777_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					// mergePlaylists runs after the field is replaced, so the service keeps its
					// current index and playback state while it switches to the new instance.
					mergePlaylists(playlist);
					refreshPlaylistView();
					// Only this loaded branch saves again from here; the expand path asks the
					// manager to save through the SAVE_AFTER_EXPANDING extra instead.
					savePlaylist();
					// The service gets the new playlist only when it was idle or holding the old
					// copy, so a different playlist it is playing is left alone.
					if (playAfterLoading) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					updateControls();
					// When the service is paused, the blinking time display is stopped, matching
					// the Paused handling in AudioServiceReceiver.
					if (audioService != null && isPlayingCurrentPlaylist()) {
						if (audioService.getState() == AudioService.PlaybackState.Paused) {
							if (progressBlinker != null) {
								progressBlinker.stop();
							}
						}
					}
				}
			} else if ("com.mivorio.dev130378.app172387.Radio138777.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// no saved playlist; expand it from the resources
				expandPlaylist();
			} else if ("com.mivorio.dev130378.app172387.Radio138777.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// if playing the old playlist, switch to the new one after loading
				if (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist))) {
					playAfterLoading = true;
				}
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(getAudioPreferences().getString("REPEAT_MODE", "OFF"));
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();

				Playlist expandedPlaylist = Radio138777_PlaylistManager.getCurrentPlaylist();
				if (expandedPlaylist != null) {
					playlist = expandedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					mergePlaylists(playlist);
					refreshPlaylistView();
					if (playAfterLoading) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}
				// The expand branch always ends the refresh spinner, even when the manager
				// produced no playlist.
				stopRefreshAnimation();
			} else if ("com.mivorio.dev130378.app172387.Radio138777.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

			} else if ("com.mivorio.dev130378.app172387.Radio138777.PlaylistManager.broadcast.ERROR".equals(action)) {
				// ERROR carries a PlaylistStatus name; only an expansion failure needs UI work
				// here, which is stopping the spinner that expandPlaylist started.
				String statusName = intent.getStringExtra("com.mivorio.dev130378.app172387.PlaylistManager.extra.STATUS");
				if (statusName != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(statusName);
					switch (status) {
						case ERROR_LOADING:
						case ERROR_SAVING:
							break;

						case ERROR_EXPANDING:
							stopRefreshAnimation();
							break;
					}
				}
			}
		}
	}

	private AudioServiceReceiver audioServiceReceiver;
	private AudioService audioService;
	private PlayerType playerType = PlayerType.STREAM;
	private SeekBar seekBar;
	private TextView timeCurrentView;
	private TextView trackTitleView;
	private Playlist playlist;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	private LocalBroadcastManager localBroadcastManager;
	private MenuItem refreshMenuItem;
	private Toast toast = null;
	private boolean startProgressWhenReady;
	/**
	 * serviceBound is set on connection, while serviceBindRequested marks that bindService was
	 * called, so onStart does not bind twice and onStop knows an unbind is due.
	 */
	private boolean serviceBound = false;
	private boolean serviceBindRequested = false;
	private int controlColor = 0xDFFFFFFF;
	private int controlAltColor = 0xDFFFFFFF;
	private boolean canSetRingtone = true;
	private boolean canSetNotificationSound = true;
	private boolean canSetAlarmSound = true;
	private boolean canShare = true;
	private boolean showShareAction = true;
	private int initialRotation = -1;
	/**
	 * Decides whether the options menu keeps the refresh item; it is saved with the instance state
	 * so recreation keeps the same menu.
	 */
	private boolean needRefreshAction;
	/**
	 * When true, row 0 starts once the service connects or the list is refreshed; onCreate sets it
	 * false, and both auto-play paths clear it after use.
	 */
	private boolean autoPlayFirstTrack;
	private int autoPlayTrackIndex = -1;
	private boolean timeTextVisible = false;
	private boolean playlistExpandable;
	private final Handler uiHandler = new Handler();
	private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

	/**
	 * Before Android 6.0 (API 23), writing system settings needs no runtime grant, so older
	 * devices always pass this check.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) return Settings.System.canWrite(this);
		else return true;
	}

	/**
	 * First stage of setting a sound. It explains the need, and on OK it opens the system screen
	 * for this package's write-settings access with request code 50, which onActivityResult
	 * handles. The pending type and index survive until that result arrives; cancel or the
	 * negative button clears them.
	 */
	private void requestWriteSettingsPermission(int type, int index) {
		pendingRingtoneType = type;
		pendingItemIndex = index;
		String msg = getString(R.string.write_settings_permission_request);
		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				pendingRingtoneType = -1;
				pendingItemIndex = -1;
			}
		};

		DialogInterface.OnClickListener dialogListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						Intent permIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						permIntent.setData(Uri.parse("package:com.mivorio.dev130378.app172387"));
						startActivityForResult(permIntent, 50);
						break;

					default:
						pendingRingtoneType = -1;
						pendingItemIndex = -1;
						break;
				}
			}
		};
		showPermissionDialog(msg, dialogListener, cancelListener);
	}

	/**
	 * The item whose metadata is being fetched. It is set when the progress dialog is requested,
	 * saved across recreation as a Parcelable, and cleared when the result is shown or the dialog
	 * is cancelled.
	 */
	AudioItem pendingTrackInfoItem;
	TrackInfoTask trackInfoTask;
	/**
	 * Compared with an item's uri in isDifferentFromLastBad to decide whether a live-stream info
	 * request is made; it is saved and restored with the instance state.
	 */
	volatile String lastBadHtml;

	/**
	 * Contents of the track-info dialog, kept in fields so that onSaveInstanceState can store them
	 * and onPrepareDialog can refill the view after recreation; trackInfoScrollY restores the
	 * description's scroll offset.
	 */
	boolean showingTrackInfo;
	String trackInfoTitle;
	String trackInfoArtist;
	String trackInfoAlbum;
	String trackInfoYear;
	String trackInfoDescription;
	String trackInfoShoutcast;
	int trackInfoScrollY;
	private View trackInfoView;

	/**
	 * Both buttons share one listener, which tells them apart by its which argument; the cancel
	 * listener covers back presses and taps outside the dialog.
	 */
	private void showPermissionDialog(String msg, DialogInterface.OnClickListener dialogListener, DialogInterface.OnCancelListener cancelListener) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this)
				.setMessage(msg)
				.setPositiveButton(android.R.string.ok, dialogListener)
				.setNegativeButton(android.R.string.cancel, dialogListener)
				.setOnCancelListener(cancelListener);
		Dialog dialog = builder.create();
		dialog.show();
	}

	/**
	 * Second stage, reached once settings may be written; it needs WRITE_EXTERNAL_STORAGE. Without
	 * that permission, the request code passed is the item type itself (1, 2 or 3), so
	 * onRequestPermissionsResult can map the grant back to the right RingtoneManager type. With
	 * the permission, the sound is set at once and the pending values are cleared.
	 */
	private void setSoundWithPermission(int type, int itemIndex) {
		pendingRingtoneType = type;
		pendingItemIndex = itemIndex;

		int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
			// When Android suggests showing a rationale, it is shown first and the system prompt
			// follows only on OK; otherwise the prompt appears directly.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				String msg = getString(R.string.file_save_permission_request);
				DialogInterface.OnClickListener dialogListener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Radio138777.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRingtoneType);
								break;

							default:
								pendingRingtoneType = -1;
								pendingItemIndex = -1;
								break;
						}
					}
				};
				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRingtoneType = -1;
						pendingItemIndex = -1;
					}
				};
				showPermissionDialog(msg, dialogListener, cancelListener);
			} else {
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
			}
		} else {
			// Item types map to RingtoneManager types: RINGTONE_ITEM to TYPE_RINGTONE,
			// NOTIFICATION_ITEM to TYPE_NOTIFICATION and ALARM_ITEM to TYPE_ALARM; any other type
			// sets nothing but still clears the pending values.
			switch (type) {
				case RINGTONE_ITEM:
					setRingtoneFromItem(itemIndex, RingtoneManager.TYPE_RINGTONE);
					break;

				case ALARM_ITEM:
					setRingtoneFromItem(itemIndex, RingtoneManager.TYPE_ALARM);
					break;

				case NOTIFICATION_ITEM:
					setRingtoneFromItem(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
			}
			pendingRingtoneType = -1;
			pendingItemIndex = -1;
		}
	}


	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request 50 comes from the write-settings screen. Its result code is ignored and the
		// permission is checked again, because the user can return without granting. On success,
		// setSoundWithPermission resumes with the saved type and index and may still prompt for
		// storage.
		switch (requestCode) {
			case 50:
				if (canWriteSettings()) {
					if (pendingRingtoneType != -1 && pendingItemIndex != -1) {
						setSoundWithPermission(pendingRingtoneType, pendingItemIndex);
					}
				} else {
					pendingRingtoneType = -1;
					pendingItemIndex = -1;
				}
				break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * Reports telephony unless the device states PHONE_TYPE_NONE; a missing TelephonyManager
	 * counts as having telephony.
	 */
	private boolean hasTelephony() {
		boolean hasTelephony = true;
		TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		if (manager != null && manager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
			hasTelephony = false;
		}
		return hasTelephony;
	}

	/**
	 * Builds the share line: the title, then whichever of artist, album and year are present, in
	 * parentheses and joined by commas, then the uri for remote items. For title Song, artist A,
	 * no album and year 1999 it gives Song (A, 1999). Without a title, only the uri is used. The
	 * result always goes through the listening_to format string, even when it is empty or the item
	 * is null.
	 */
	private String formatTrackText(AudioItem item) {
		String text = "";
		if (item != null) {
			String trackTitle = item.title;
			if (trackTitle != null && trackTitle.length() > 0) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean haveArtist = artist != null && artist.length() > 0;
				boolean haveAlbum = album != null && album.length() > 0;
				boolean haveYear = year != null && year.length() > 0;
				text = trackTitle;
				if (haveArtist || haveAlbum || haveYear) {
					text += " (";
					if (haveArtist) {
						text += artist;
						if (haveAlbum) text += ", " + album;
						if (haveYear) text += ", " + year;
					} else if (haveAlbum) {
						text += album;
						if (haveYear) text += ", " + year;
					} else if (haveYear) {
						text += year;
					}
					text += ")";
				}
				if (item.isRemote()) {
					if (text.length() > 0) text += " ";
					text += item.uri;
				}
			} else {
				String uri = item.uri;
				if (uri != null && uri.length() > 0) text = item.uri;
			}
		}
		text = getString(R.string.listening_to, text);
		return text;
	}

	@Override
	protected void onDestroy() {
		// A running metadata task is cancelled with interruption allowed and then dropped; the
		// time view is made visible again, since a stopped blinker may have left it hidden.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		if (progressBlinker != null) {
			progressBlinker.stop();
			if (timeCurrentView != null) timeCurrentView.setVisibility(View.VISIBLE);
		}
		pendingTrackInfoItem = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// The list position saved here is restored by refreshPlaylistView the next time the list
		// is filled.
		saveListState();
		retainingInstance = false;
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		// The scroll offset is read from the live dialog view only while the info dialog is
		// showing; otherwise the key is absent and onCreate falls back to 0.
		if (pendingTrackInfoItem != null) savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
		savedInstanceState.putString("LastBad7Html", this.lastBadHtml);
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		savedInstanceState.putString("TrackInfoTitle", this.trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", this.trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", this.trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", this.trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", this.trackInfoDescription);
		savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		savedInstanceState.putString("StatusText", statusText);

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
	protected void onRestart() {
		super.onRestart();
		// On return from the stopped state, an EXPANDED status means the expansion is done again,
		// and a SAVED status reloads the JSON file if it is at most a day old (24*60*60*1000 =
		// 86,400,000 ms). Any other status does nothing here.
		if (playlistExpandable) {
			AdLoader.reset();
			PlaylistStatus status = Radio138777_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
				return;
			}
			if (status == PlaylistStatus.SAVED) {
				loadPlaylist(24 * 60 * 60 * 1000);
			}
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// The request codes here are the item types passed by setSoundWithPermission. Only the
		// first grant result is checked, because a single permission was asked for. Other codes go
		// to the superclass, and the pending values are cleared in every case, whether granted or
		// not.
		switch (requestCode) {
			case RINGTONE_ITEM:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneFromItem(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;

			case NOTIFICATION_ITEM:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneFromItem(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;

			case ALARM_ITEM:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneFromItem(pendingItemIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingRingtoneType = -1;
		pendingItemIndex = -1;
	}

	/**
	 * Checks everything before handing the work to SetRingtoneService: external storage must be
	 * mounted, a playlist and a valid index must exist, live streams are refused, and a ringtone
	 * needs telephony. Each failure shows a long toast naming its reason. The service receives the
	 * item, the playlist's folder and the RingtoneManager type.
	 */
	private void setRingtoneFromItem(int index, int type) {
		boolean haveSdCard = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
		if (haveSdCard) {
			if (playlist != null) {
				final AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
				if (item != null) {
					if (item.type.isLiveStream()) {
						Toast.makeText(Radio138777.this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
						return;
					}
					if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}
					Intent intent = new Intent(Radio138777.this, SetRingtoneService.class);
					intent.putExtra("com.mivorio.dev130378.app172387.SetRingtoneService.AUDIO_ITEM", item);
					Playlist currentPlaylist = playlist;
					intent.putExtra("com.mivorio.dev130378.app172387.SetRingtoneService.AUDIO_FOLDER", currentPlaylist.folder);
					intent.putExtra("com.mivorio.dev130378.app172387.SetRingtoneService.RINGTONE_TYPE", type);
					// the service copies the item file and sets it as the requested sound
					startService(intent);
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Only the three RingtoneManager types used in this class are accepted; any other value throws
	 * IllegalArgumentException.
	 */
	private String getSoundTypeName(int type) {
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				return getString(R.string.ringtone);

			case RingtoneManager.TYPE_NOTIFICATION:
				return getString(R.string.notification_sound);

			case RingtoneManager.TYPE_ALARM:
				return getString(R.string.alarm_sound);

			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
	}

	/**
	 * Handles the control bar. Play hands this playlist to the service and starts it at the
	 * playlist's current index, or 0 without a playlist. Prev and next go through the service when
	 * it holds this playlist; otherwise they only move the local current index and redraw the
	 * rows. Shuffle toggles between SEQUENTIAL and SHUFFLE, and repeat cycles OFF, ONE_TRACK,
	 * ALL_TRACKS and back to OFF.
	 */
	@Override
	public void onClick(View view) {
		if (view != null) {
			int id = view.getId();
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					// The action and target class are taken from the connected service object, so
					// the intent is addressed to that service's own class.
					Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					playIntent.putExtra("com.mivorio.dev130378.app172387.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					playIntent.putExtra("com.mivorio.dev130378.app172387.extra.PLAYER_TYPE", 3);
					startService(playIntent);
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
				if (isPlayingCurrentPlaylist()) {
					startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
					return;
				}
				if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
					return;
				}
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			} else if (id == R.id.next) {
				if (isPlayingCurrentPlaylist()) {
					startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
					return;
				}
				if (playlist != null) {
					playlist.advance(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
					return;
				}
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			} else if (id == R.id.indicator_shuffle) {
				if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(getAudioPreferences().getString("REPEAT_MODE", "OFF"));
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
					default:
						break;
				}
			}
		}
	}

	/**
	 * The item id is the list position and the group id is the action, as added in
	 * onCreateItemContextMenu. An id of -1 goes to the superclass.
	 */
	@Override
	public boolean onContextItemSelected(final MenuItem item) {
		final int index = item.getItemId();
		if (index != -1) {
			// Falling out of the switch through break still reaches the final return true, so only
			// the default group and an id of -1 reach the superclass.
			switch (item.getGroupId()) {
				// Stores the item and shows the progress dialog; onPrepareDialog for
				// DIALOG_GETTING_TRACK_INFO then starts the actual fetch.
				case TRACK_INFO: {
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(index);
						if (audioItem != null) {
							boolean liveStream = audioItem.type.isLiveStream();
							pendingTrackInfoItem = audioItem;
							showDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
					break;
				}

				// When sharing is allowed, the text comes from formatTrackText, with the app name
				// in the listening_to format as the fallback for an empty result.
				case SHARE_ITEM: {
					if (canShare) {
						Intent data = null;
						if (playlist != null) {
							AudioItem audioItem = playlist.getItem(index);
							if (audioItem != null) {
								String trackText = formatTrackText(audioItem);
								String body;
								if (trackText.length() == 0) {
									String colorName = AppColors.getAppName(this, themeColor);
									body = getString(R.string.listening_to, colorName);
								} else {
									body = trackText;
								}
								data = new Intent(Intent.ACTION_SEND);
								data.setType("text/plain");
								data.putExtra(Intent.EXTRA_TEXT, body);
							} else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
						if (data != null) {
							startActivity(data);
							return true;
						}
					}
					break;
				}

				// Each sound type first checks write-settings access; without it, the flow detours
				// through the system settings screen and resumes in onActivityResult.
				case RINGTONE_ITEM: {
					if (canSetRingtone) {
						if (canWriteSettings()) {
							setSoundWithPermission(RINGTONE_ITEM, index);
						} else {
							requestWriteSettingsPermission(RINGTONE_ITEM, index);
						}
						return true;
					}
					break;
				}

				case NOTIFICATION_ITEM: {
					if (canSetNotificationSound) {
						if (canWriteSettings()) {
							setSoundWithPermission(NOTIFICATION_ITEM, index);
						} else {
							requestWriteSettingsPermission(NOTIFICATION_ITEM, index);
						}
						return true;
					}
					break;
				}

				case ALARM_ITEM: {
					if (canSetAlarmSound) {
						if (canWriteSettings()) {
							setSoundWithPermission(ALARM_ITEM, index);
						} else {
							requestWriteSettingsPermission(ALARM_ITEM, index);
						}
						return true;
					}
					break;
				}

				// Both position actions simply start playback at the chosen row.
				case SET_START_POSITION:
				case SET_RESUME_POSITION:
					playTrack(index);
					getAnalyticsEventName();
					getActivityTitleForAnalytics();
					return true;

				// Download then play. This builds a PendingIntent that plays this row through
				// AudioService, carrying the playlist id and a nested PendingIntent that reloads
				// the playlist JSON through the manager. The bound cache service receives it
				// directly; without a binding, the same request goes by intent to
				// AudioCacheService with AUTOPLAY set. Live streams and items that are not
				// downloadable fall through.
				case DOWNLOAD:
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(index);
						if (audioItem != null) {
							if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
								int code = RequestCodes.next();
								Playlist currentPlaylist = playlist;
								String title = audioItem.title;
								Intent playIntent = new Intent("com.mivorio.dev130378.app172387.audio.action.PLAY", null, this, AudioService.class);
								playIntent.putExtra("com.mivorio.dev130378.app172387.extra.TRACK_INDEX", index);
								playIntent.putExtra("com.mivorio.dev130378.app172387.extra.PLAYER_TYPE", 3);
								if (currentPlaylist != null) {
									playIntent.putExtra("com.mivorio.dev130378.app172387.extra.PLAYLIST_ID", currentPlaylist.id);
								}
								playIntent.putExtra("com.mivorio.dev130378.app172387.extra.PLAYLIST_MANAGER_PREFIX", Radio138777_PlaylistManager.getActionPrefix());
								if (title != null && !title.isEmpty()) {
									playIntent.putExtra("com.mivorio.dev130378.app172387.extra.TITLE", title);
								}
								Intent loadFromService = Radio138777_PlaylistManager.createLoadIntent(Radio138777.this, "Radio138777_playlist.json");
								// A second RequestCodes.next() value gives the load PendingIntent
								// its own request code, separate from the one used for the play
								// PendingIntent.
								int reqCode = RequestCodes.next();
								PendingIntent pendingLoad = PendingIntent.getService(Radio138777.this, reqCode, loadFromService, 0);
								playIntent.putExtra("com.mivorio.dev130378.app172387.extra.PLAYLIST_LOAD_INTENT", pendingLoad);
								PendingIntent pendingPlay = PendingIntent.getService(Radio138777.this, code, playIntent, 0);
								if (pendingPlay != null) {
									if (audioCacheService != null) {
										audioCacheService.download(audioItem.uri, false, true, pendingPlay);
									} else {
										Intent service = new Intent("com.mivorio.dev130378.app172387.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
										service.putExtra("com.mivorio.dev130378.app172387.extra.FROM_URI", audioItem.uri);
										service.putExtra("com.mivorio.dev130378.app172387.extra.AUTOPLAY", true);
										service.putExtra("com.mivorio.dev130378.app172387.extra.AUTOPLAY_INTENT", pendingPlay);
										startService(service);
									}
									getAnalyticsEventName();
									getActivityTitleForAnalytics();
								} else {
									Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
								}
								return true;
							}
						}
					}
					break;

				// Download only, with no autoplay intent; the unbound path sends AUTOPLAY as
				// false.
				case DOWNLOAD_ONLY:
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(index);
						if (audioItem != null) {
							if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
								if (audioCacheService != null) {
									audioCacheService.downloadFile(audioItem.uri);
								} else {
									Intent service = new Intent("com.mivorio.dev130378.app172387.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
									service.putExtra("com.mivorio.dev130378.app172387.extra.FROM_URI", audioItem.uri);
									service.putExtra("com.mivorio.dev130378.app172387.extra.AUTOPLAY", false);
									startService(service);
								}
								return true;
							}
						}
					}
					break;

				// Cancelling a download needs the bound cache service; this case has no intent
				// fallback.
				case DELETE_DOWNLOAD:
					if (playlist != null && audioCacheService != null) {
						AudioItem audioItem = playlist.getItem(index);
						if (audioItem != null) {
							audioCacheService.cancelDownload(audioItem.uri);
							return true;
						}
					}
					break;

				// Pause and stop act only when the selected row is the current item of the
				// playlist the service holds, and autoplay is turned off before the intent is
				// sent.
				case PAUSE_PLAYBACK: {
					if (audioService != null) {
						boolean isPlayable = false;
						if (playlist != null) {
							if (playlist.isSameAs(audioService.getPlaylist())) {
								if (playlist.isCurrentIndex(index)) isPlayable = true;
							}
						}
						if (isPlayable) {
							audioService.playerType = 3;
							audioService.setAutoPlay(false);
							Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
							startService(pauseIntent);
							return true;
						}
					}
					break;
				}

				case STOP_PLAYBACK: {
					if (audioService != null) {
						boolean isPlayable = false;
						if (playlist != null) {
							if (playlist.isSameAs(audioService.getPlaylist())) {
								if (playlist.isCurrentIndex(index)) isPlayable = true;
							}
						}
						if (isPlayable) {
							audioService.playerType = 3;
							audioService.setAutoPlay(false);
							Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
							startService(stopIntent);
							return true;
						}
					}
					break;
				}

				// Resets the item's saved progress to 0, stopping it first if it is the item
				// playing. Rows are redrawn only when something changed and an adapter exists;
				// otherwise the break leads to the final return true.
				case CLEAR_BOOKMARK: {
					if (audioService != null && playlist != null) {
						boolean refresh = false;
						if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
							audioService.playerType = 3;
							audioService.setAutoPlay(false);
							audioService.stopPlayback();
							if (audioCacheService != null) audioCacheService.updateProgress(playlist.getUri(index), 0);
							refresh = true;
						} else if (audioCacheService != null) {
							audioCacheService.updateProgress(playlist.getUri(index), 0);
							refresh = true;
						}
						if (refresh) {
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
								return true;
							}
						}
					}
					break;
				}

				// Deletes the cached file through the bound service, or with a DELETE intent when
				// the service is not bound.
				case REMOVE_DOWNLOADED_FILE: {
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(index);
						if (audioItem != null) {
							if (audioCacheService != null) {
								audioCacheService.deleteCachedFile(audioItem.uri);
							} else {
								Intent service = new Intent("com.mivorio.dev130378.app172387.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
								service.putExtra("com.mivorio.dev130378.app172387.extra.FROM_URI", audioItem.uri);
								startService(service);
							}
							return true;
						}
					}
					break;
				}

				default:
					return super.onContextItemSelected(item);
			}
		} else {
			return super.onContextItemSelected(item);
		}
		return true;
	}

	/**
	 * Builds the screen and starts the playlist. If the manager is idle and the resource playlist
	 * is expandable, the saved JSON is requested and the answer arrives in
	 * PlaylistManagerReceiver; otherwise the playlist is built here from resource arrays. While
	 * the manager is busy, only flags are set, and the spinner starts if it is expanding.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Radio138777_activity_title);

		// replace the music controls with the radio controls
		ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
		// A null inflation result hides the stub; either way the buttons are looked up by id
		// afterwards and stay null if they are absent.
		if (musicControls != null) {
			musicControls.setLayoutResource(R.layout.radio_controls);
			// With NO_ID as the inflated id, the inflated view keeps the id from the radio_controls
			// layout instead of taking the stub's id.
			musicControls.setInflatedId(View.NO_ID);
			View musicControlsView = musicControls.inflate();
			if (musicControlsView == null) {
				musicControls.setVisibility(View.GONE);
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
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (themeColor == -1) themeColor = AppColors.getDefaultColor(this);

		boolean restoredTrackInfoState = false;

		// Track-info state is restored before the playlist load, because a restored dialog changes
		// the allowed age of the saved playlist.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			restoredTrackInfoState = showingTrackInfo;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingTrackInfoItem != null) restoredTrackInfoState = true;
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
			this.startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent intent = getIntent();
		if (intent != null) {
			// AutoPlayTrack names a row to start once the service connects or the playlist is
			// shown; -1 means there is none.
			int track = intent.getIntExtra("AutoPlayTrack", -1);
			autoPlayTrackIndex = track;
			boolean fromNotification = intent.getBooleanExtra("fromNotification", false);
		}
		autoPlayFirstTrack = false;
		// While the manager is loading or expanding, no new request is made; the receiver
		// registered in onStart handles its broadcasts.
		if (!Radio138777_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio138777_track_types, R.array.Radio138777_track_files);
			if (playlistExpandable) {
				// a restored dialog state loads the playlist regardless of its age
				boolean limitAge = true;
				if (showingTrackInfo || restoredTrackInfoState) {
					limitAge = false;
				}
				needRefreshAction = true;
				// The age limit is one day, 24*60*60*1000 = 86,400,000 ms, and 0 is passed instead
				// when dialog state was restored.
				long maxAgeMillis = limitAge ? 24 * 60 * 60 * 1000 : 0;
				loadPlaylist(maxAgeMillis);
			} else {
				// Non-expandable resources are built synchronously, so the list appears at once
				// without the manager service.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				// The path and id match those in expandPlaylist, so both paths build playlists
				// that resolve asset paths the same way and carry the same id.
				expander.path = "Radio138777/radio_playlist_172387_130378_138777";
				expander = expander.fromResources(this, R.array.Radio138777_track_files, R.array.Radio138777_track_titles, R.array.Radio138777_track_descriptions, R.array.Radio138777_track_types);
				expander.source = Playlist.PlaylistSource.AUTOMATIC;
				expander.shuffleMode = getPlaylistMode();
				expander.repeatMode = Playlist.RepeatMode.OFF;
				expander.id = this.getClass().getName();
				playlist = expander.build();
				refreshPlaylistView();
			}
		} else {
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Radio138777_track_types, R.array.Radio138777_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Radio138777_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}
		// The hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdLoader.load(this, contentAdLayout);

		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			initialRotation = display.getRotation();
		}
		// Passing -1 makes applyToolbarTheme take the control colour from the toolbar theme.
		applyToolbarTheme(-1);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdLoader.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	/**
	 * Stores the text in statusText so onSaveInstanceState keeps it; the view is looked up lazily,
	 * and looked up again after onStop or playTrack nulls it.
	 */
	private void setTrackTitle(String text) {
		statusText = text;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}

	private void setTimeText(String text) {
		if (timeCurrentView == null) {
			timeCurrentView = (TextView) findViewById(R.id.time_current);
		}
		if (timeCurrentView != null) {
			timeCurrentView.setText(text);
		}
	}

	/**
	 * One Toast instance is reused so that a quick series of mode changes replaces the message
	 * instead of stacking toasts; null or empty text shows nothing.
	 */
	private void showToast(String text) {
		if (text != null && text.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(text);
				toast.show();
			}
		}
	}

	/**
	 * Each run flips the elapsed-time view between visible and invisible, which produces the
	 * blink; timeTextVisible holds the state for the next run.
	 */
	private Blinker progressBlinker = new Blinker(new Runnable() {
		@Override
		public void run() {
			if (timeCurrentView != null) {
				timeCurrentView.setVisibility(timeTextVisible ? View.VISIBLE : View.INVISIBLE);
				timeTextVisible = !timeTextVisible;
			}
		}
	});

	private static String getAnalyticsEventName() {
		String eventName = "Radio".toLowerCase() + "_event";
		return eventName;
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return this.getString(R.string.Radio138777_activity_title);
	}

	/**
	 * On connect, the service's playlist and this one are reconciled. If the service already holds
	 * the same playlist, its instance replaces ours and the adapter switches to it, so both share
	 * one state. If it holds none or an empty one, ours is handed over. A pending AutoPlayTrack or
	 * autoPlayFirstTrack then starts and is cleared, so it runs only once.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			ServiceBinder binder = (ServiceBinder) service;
			audioService = (AudioService) binder.serviceReference.get();
			serviceBound = true;
			updateControls();

			if (audioService != null) {
				if (isPlayingCurrentPlaylist()) {
					if (audioService.getState() == AudioService.PlaybackState.Paused) {
						if (progressBlinker != null) {
							progressBlinker.stop();
						}
					}
				}
			}

			if (playlist != null && audioService != null) {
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
				if (autoPlayTrackIndex >= 0) {
					playTrack(autoPlayTrackIndex);
					autoPlayTrackIndex = -1;
					autoPlayFirstTrack = false;
				} else if (autoPlayFirstTrack) {
					playTrack(0);
					autoPlayFirstTrack = false;
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
		}
	};

	/**
	 * The playlist travels through the manager's static slot, so setCurrentPlaylist must be called
	 * before startService.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.mivorio.dev130378.app172387.Radio138777.PlaylistManager.action.SAVE", null, this, Radio138777_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev130378.app172387.PlaylistManager.extra.FILENAME", "Radio138777_playlist.json");
		Radio138777_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Rebuilds the playlist from the resource arrays through the manager. The expander sets the
	 * path, source, modes and id, its result goes into the static slot, and the resource ids go
	 * into the intent. The manager is asked to save to the same JSON file after expanding, and the
	 * spinner runs until PLAYLIST_EXPANDED or ERROR arrives.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.mivorio.dev130378.app172387.Radio138777.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio138777_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.path = "Radio138777/radio_playlist_172387_130378_138777";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getPlaylistMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.id = this.getClass().getName();
		Playlist xmlPlaylist = expander.build();
		Radio138777_PlaylistManager.setCurrentPlaylist(xmlPlaylist);
		intent.putExtra("com.mivorio.dev130378.app172387.PlaylistManager.extra.FILES_RES_ID", R.array.Radio138777_track_files);
		intent.putExtra("com.mivorio.dev130378.app172387.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio138777_track_titles);
		intent.putExtra("com.mivorio.dev130378.app172387.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio138777_track_descriptions);
		intent.putExtra("com.mivorio.dev130378.app172387.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio138777_track_types);
		intent.putExtra("com.mivorio.dev130378.app172387.PlaylistManager.extra.FILENAME", "Radio138777_playlist.json");
		intent.putExtra("com.mivorio.dev130378.app172387.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		startRefreshAnimation();
	}

	/**
	 * If the menu item does not exist yet, the request is remembered in startProgressWhenReady and
	 * onCreateOptionsMenu replays it.
	 */
	private void startRefreshAnimation() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
			startProgressWhenReady = false;
		} else {
			// start it once the menu item exists
			startProgressWhenReady = true;
		}
	}

	private void stopRefreshAnimation() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
		}
		startProgressWhenReady = false;
	}

	/**
	 * Shuffle and repeat modes live in this shared file, separate from the per-activity
	 * preferences that saveListState uses.
	 */
	private SharedPreferences getAudioPreferences() {
		SharedPreferences preferences = getSharedPreferences("com.mivorio.dev130378.app172387.AudioActivity", Context.MODE_PRIVATE);
		return preferences;
	}

	/**
	 * The mode is written to our playlist, to the service's playlist and to the PLAYLIST_MODE
	 * preference, so getPlaylistMode and later loads agree; commit writes synchronously.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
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
		SharedPreferences preferences = getAudioPreferences();
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Repeat mode goes to the service, to our playlist and to the REPEAT_MODE preference; the
	 * options menu passes a null message to skip the toast.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		SharedPreferences preferences = getAudioPreferences();
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Priority order: the stored PLAYLIST_MODE preference, then our playlist's mode, then the
	 * service's, then SEQUENTIAL.
	 */
	private Playlist.ShuffleMode getPlaylistMode() {
		Playlist.ShuffleMode mode = getAudioPreferences().contains("PLAYLIST_MODE") ? Playlist.ShuffleMode.valueOf(getAudioPreferences().getString("PLAYLIST_MODE", null)) : null;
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

	private void saveListState() {
		// remember the list position and playback state for the next start
		if (layoutManager != null) {
			// NO_POSITION means no row is fully visible, which is stored as position 0.
			int position = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (position == RecyclerView.NO_POSITION) position = 0;
			// getPreferences is private to this activity class; refreshPlaylistView reads
			// listIndex back from it.
			SharedPreferences preferences = getPreferences(MODE_PRIVATE);
			if (preferences != null) {
				SharedPreferences.Editor editor = preferences.edit();
				if (editor != null) {
					editor.putInt("listIndex", position);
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
	 * Keeps playback continuous when a fresh instance replaces the playlist. If the service holds
	 * a playlist that does not match the field but is the same as the new one, the current index
	 * is carried over. That is the service playlist's index if it still points at the playing
	 * item; otherwise it is the playing item's position in the new list, found by item and then by
	 * uri. The service's state is then copied and the new playlist handed to it. A service holding
	 * an unrelated playlist is left unchanged.
	 */
	private void mergePlaylists(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.ensureInitialized();
				if (!servicePlaylist.matches(playlist)) {
					if (!servicePlaylist.isSameAs(newPlaylist)) {
						return;
					}
					int index = servicePlaylist.getCurrentIndex();
					// For example, if the service index is 2 but its playing item now sits at
					// position 5 of the new list, the item lookup yields 5. An index of -1, or one
					// not valid in the new list, leaves the new list's current index as it was.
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
				newPlaylist.playbackState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	/**
	 * True only for a bound service and a non-empty path whose cached file exists on disk.
	 */
	private static boolean cachedFileExists(AudioCacheService cacheService, String path) {
		return cacheService != null && path != null && path.length() > 0 && new File(cacheService.getCachedPath(path)).exists();
	}

	/**
	 * Reconciles the cache records with the files on disk and with the player state for every
	 * playlist row, off the main thread, and redraws the list when anything changed. It reads the
	 * activity's fields once at the start and checks for cancellation on each row; onStop cancels
	 * it.
	 */
	final class CacheSyncTask extends AsyncTask {
		Radio138777 activity;

		@Override
		protected void onPostExecute(Object result) {
			boolean itemsChanged = (Boolean) result;
			if (!this.isCancelled()) {
				if (itemsChanged) {
					if (activity.recyclerView != null) {
						RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
			}
		}

		@Override
		protected Object doInBackground(Object[] params) {
			boolean refresh = false;
			AudioCacheService syncCacheService = activity.audioCacheService;
			Playlist syncPlaylist = activity.playlist;
			AudioService syncAudioService = activity.audioService;
			if (syncPlaylist != null && syncCacheService != null) {
				boolean isDownloadAllowed = NetworkState.isDownloadAllowed();
				if (syncAudioService != null) {
					boolean isCurrentPlaylist = syncPlaylist.isSameAs(syncAudioService.getPlaylist());
					AudioItem currentItem = isCurrentPlaylist ? syncAudioService.getCurrentItem() : AudioItem.empty();
					int count = syncPlaylist.size();
					for (int i = 0; i < count; ++i) {
						if (this.isCancelled()) break;
						AudioItem item = syncPlaylist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							boolean isCurrentItem = item.isSameTrack(currentItem);
							if (syncCacheService.isTracked(uri)) {
								CacheItem cacheItem = syncCacheService.getCacheItem(uri);
								// A kept item whose cached file is gone loses its keep flag.
								if (cacheItem.pinned) {
									boolean exists = cachedFileExists(syncCacheService, cacheItem.fileName);
									if (!exists) {
										syncCacheService.setItemFlag(uri, false);
										refresh = true;
									}
								} else {
									// An unpinned DOWNLOADED record is pinned if its file exists,
									// or reset to NONE if not; either way the row is redrawn.
									if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
										boolean exists = cachedFileExists(syncCacheService, cacheItem.fileName);
										if (exists) {
											syncCacheService.setItemFlag(uri, true);
										} else {
											syncCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
										}
										refresh = true;
									}
								}
								CacheItem.CacheState state = cacheItem.state;
								// Queued downloads start only when NetworkState allows downloads;
								// a PLAYING or STREAMING mark on a row that is not the service's
								// current item becomes STOPPED.
								if (isDownloadAllowed && state == CacheItem.CacheState.QUEUED) {
									if (item.isDownloadable() && !item.type.isLiveStream()) {
										syncCacheService.downloadFile(item.uri);
									}
								} else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
									if (!isCurrentPlaylist || !isCurrentItem) {
										syncCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
										refresh = true;
									}
								}
							}
							// The service's current item gets STREAMING, PLAYING or PAUSED from
							// the live player; a stopped player leaves its mark unchanged.
							if (isCurrentPlaylist && isCurrentItem) {
								if (syncAudioService.isPlaying()) {
									if (syncAudioService.isStreaming()) {
										syncCacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
										refresh = true;
									} else {
										syncCacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
										refresh = true;
									}
								} else if (syncAudioService.isPaused()) {
									syncCacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
									refresh = true;
								}
							}
						}
					}
				} else {
					// check for downloaded items without a connected audio service
					int count = syncPlaylist.size();
					for (int i = 0; i < count; ++i) {
						if (this.isCancelled()) break;
						AudioItem item = syncPlaylist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							if (syncCacheService.isTracked(uri)) {
								CacheItem cacheItem = syncCacheService.getCacheItem(uri);
								if (cacheItem.pinned) {
									boolean exists = cachedFileExists(syncCacheService, cacheItem.fileName);
									if (!exists) {
										syncCacheService.setItemFlag(uri, false);
										refresh = true;
									}
								} else {
									if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
										boolean exists = cachedFileExists(syncCacheService, cacheItem.fileName);
										if (exists) {
											syncCacheService.setItemFlag(uri, true);
										} else {
											syncCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
										}
										refresh = true;
									}
								}
							}
						}
					}
				}
			}
			// The Boolean goes to onPostExecute, which redraws only when it is true and the task
			// was not cancelled.
			return new Boolean(refresh);
		}

		@Override
		protected void onCancelled() {

		}
	}

	private CacheSyncTask cacheTask;

	/**
	 * Pause shows only while playing and while the service holds this playlist; otherwise Play
	 * shows. Both views are looked up lazily.
	 */
	private void updatePlayPauseButtons(final boolean isPlaying) {
		boolean showPause = false;
		if (isPlaying) {
			if (isPlayingCurrentPlaylist()) showPause = true;
		}
		if (showPause) {
			if (playButton == null) {
				playButton = (ImageButton) findViewById(R.id.play);
			}
			if (playButton != null) {
				playButton.setVisibility(View.GONE);
			}
			if (pauseButton == null) {
				pauseButton = (ImageButton) findViewById(R.id.pause);
			}
			if (pauseButton != null) {
				pauseButton.setVisibility(View.VISIBLE);
			}
		} else {
			if (playButton == null) {
				playButton = (ImageButton) findViewById(R.id.play);
			}
			if (playButton != null) {
				playButton.setVisibility(View.VISIBLE);
			}
			if (pauseButton == null) {
				pauseButton = (ImageButton) findViewById(R.id.pause);
			}
			if (pauseButton != null) {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}


	/**
	 * Handles playback broadcasts only while the service holds this playlist; broadcasts about any
	 * other playlist are dropped before the action is even read.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			boolean isPlayingThisPlaylist = isPlayingCurrentPlaylist();
			if (!isPlayingThisPlaylist) {
				return;
			}
			if ("com.mivorio.dev130378.app172387.broadcast.STATE_CHANGED".equals(action)) {
				String playerStateName = intent.getStringExtra("com.mivorio.dev130378.app172387.extra.STATE");
				// The state extra is a PlaybackState name. Each state updates the buttons and the
				// blinking time display, and the rows are redrawn after any state change.
				AudioService.PlaybackState playerState = AudioService.PlaybackState.valueOf(playerStateName);
				switch (playerState) {
					case Preparing: {
						if (audioService != null) setTrackTitle(audioService.getNowPlayingText());
						updatePlayPauseButtons(true);
						if (progressBlinker != null) {
							if (timeCurrentView != null) {
								progressBlinker.start();
								timeCurrentView.setVisibility(View.VISIBLE);
							}
						}
						if (seekBar != null) seekBar.setProgress(0);
						setTimeText("0:00");
						break;
					}

					case Playing: {
						updateControls();
						updatePlayPauseButtons(true);
						if (progressBlinker != null) {
							if (timeCurrentView != null) {
								progressBlinker.start();
								timeCurrentView.setVisibility(View.VISIBLE);
							}
						}
						break;
					}

					case Paused: {
						updatePlayPauseButtons(false);
						if (progressBlinker != null) progressBlinker.stop();
						break;
					}

					// Stopped resets the seek bar and the time to 0:00, shows Play, restarts the
					// blink, and clears the title unless it already reads no_track.
					case Stopped:
						if (seekBar == null) {
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setTimeText("0:00");
						updatePlayPauseButtons(false);
						if (progressBlinker != null) {
							if (timeCurrentView != null) {
								progressBlinker.start();
								timeCurrentView.setVisibility(View.VISIBLE);
							}
						}
						if (statusText != null) {
							if (!statusText.equals(getString(R.string.no_track))) {
								setTrackTitle("");
							}
						}
				}
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) adapter.notifyDataSetChanged();
			} else if ("com.mivorio.dev130378.app172387.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int progress = intent.getIntExtra("com.mivorio.dev130378.app172387.extra.SEEK_POSITION", 0);
					seekBar.setProgress(progress);
					String timeText = TimeFormatter.format(progress);
					setTimeText(timeText);
				} else {
					int progress = intent.getIntExtra("com.mivorio.dev130378.app172387.extra.SEEK_POSITION", 0);
					String timeText = TimeFormatter.format(progress);
					setTimeText(timeText);
				}
			} else if ("com.mivorio.dev130378.app172387.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// Empty text shows no_track. While the service is stopped, new text is blanked
				// unless the title already reads no_track, matching the Stopped state handling.
				String extra = intent.getStringExtra("com.mivorio.dev130378.app172387.extra.NOW_PLAYING_TEXT");
				String text;
				if (extra != null && extra.length() != 0) {
					text = extra;
					if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
						if (statusText != null) {
							if (!statusText.equals(getString(R.string.no_track))) {
								text = "";
							}
						}
					}
				} else {
					text = getString(R.string.no_track);
				}
				setTrackTitle(text);
			} else if ("com.mivorio.dev130378.app172387.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.mivorio.dev130378.app172387.broadcast.ERROR".equals(action)) {
				String message = intent.getStringExtra("com.mivorio.dev130378.app172387.extra.ERROR_MESSAGE");
				if (message != null) {
					setTrackTitle(message);
				}
			}
		}
	}

	/**
	 * Selects a row and asks the service to play it. The item is read through the adapter, so
	 * nothing starts without an adapter or without a connected service. trackTitleView is nulled
	 * so that updateControls sets the now-playing title again. Binding is requested if the service
	 * is not yet bound; otherwise updateControls runs at once.
	 */
	private void playTrack(int index) {
		if (playlist != null) playlist.setCurrentIndex(index);
		RecyclerView.Adapter adapter = recyclerView.getAdapter();
		AudioItem item = adapter != null ? ((AudioListAdapter) adapter).getItem(index) : null;
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoPlay(false);
			Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			playIntent.putExtra("com.mivorio.dev130378.app172387.extra.TRACK_INDEX", index);
			startService(playIntent);
			trackTitleView = null;
			if (!serviceBound) {
				serviceBindRequested = true;
				bindService(playIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
			} else {
				updateControls();
			}
		}
	}

	private boolean isPlayingCurrentPlaylist() {
		boolean isCurrent = false;
		if (this.audioService != null) {
			if (playlist != null && playlist.isSameAs(this.audioService.getPlaylist())) {
				isCurrent = true;
			}
		}
		return isCurrent;
	}

	/**
	 * Undoes onStart. It saves an expandable playlist unless the manager is already saving or
	 * expanding, cancels the sync task, unbinds both services, unregisters the receivers and stops
	 * the progress updates. View references are nulled so that the next use looks them up again.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		if (playlistExpandable) {
			if (!Radio138777_PlaylistManager.isSavingOrExpanding(this)) {
				savePlaylist();
			}
		}
		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}
		// serviceBindRequested covers a bind whose connection has not arrived yet, which must be
		// unbound as well.
		if (serviceBound || serviceBindRequested) {
			unbindService(audioServiceConnection);
			serviceBound = false;
			serviceBindRequested = false;
		}
		if (cacheServiceBound) {
			unbindService(audioCacheServiceConnection);
			cacheServiceBound = false;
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
		if (timeCurrentView != null) timeCurrentView.removeCallbacks(progressUpdater);

		trackTitleView = null;
		seekBar = null;

		stopRefreshAnimation();
	}

	/**
	 * Binds the audio service with a START action, and the cache service, each only once, then
	 * registers the three local receivers. The request flags are set before binding, so a repeated
	 * onStart before the connection does not bind twice.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		playerType = PodcastPreferences.getPlayerType(this);

		if (!serviceBound && !serviceBindRequested) {
			serviceBindRequested = true;
			Intent intent = new Intent("com.mivorio.dev130378.app172387.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.mivorio.dev130378.app172387.extra.PLAYER_TYPE", 3);
			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheServiceBound) {
			cacheServiceBound = true;
			bindService(new Intent(this, AudioCacheService.class), audioCacheServiceConnection, Context.BIND_AUTO_CREATE);
		}

		IntentFilter filter;

		if (audioServiceReceiver == null) {
			filter = new IntentFilter("com.mivorio.dev130378.app172387.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev130378.app172387.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev130378.app172387.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev130378.app172387.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev130378.app172387.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}

		if (setRingtoneReceiver == null) {
			filter = new IntentFilter("com.mivorio.dev130378.app172387.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev130378.app172387.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
			}
		}

		if (playlistManagerReceiver == null) {
			filter = new IntentFilter("com.mivorio.dev130378.app172387.Radio138777.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev130378.app172387.Radio138777.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev130378.app172387.Radio138777.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev130378.app172387.Radio138777.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev130378.app172387.Radio138777.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}
		updateControls();
	}

	/**
	 * Refreshes the title, time and buttons only when the service holds this playlist. While the
	 * player is active, the position is shown (0:00 for -1), and while it plays, progressUpdater
	 * is rescheduled one second out; removing the callbacks first keeps a single update pending.
	 * The title is set only when trackTitleView is null.
	 */
	private void updateControls() {
		if (audioService != null && isPlayingCurrentPlaylist()) {
			if (audioService.isActive()) {
				if (trackTitleView == null) setTrackTitle(audioService.getNowPlayingText());
				int position = audioService.getPosition();
				String positionText = position != -1 ? TimeFormatter.format(position) : "0:00";
				setTimeText(positionText);

				if (audioService.isPlaying()) {
					if (timeCurrentView != null) timeCurrentView.removeCallbacks(progressUpdater);
					if (timeCurrentView != null) timeCurrentView.postDelayed(progressUpdater, 1000);
				}
			} else {
				setTimeText("0:00");
			}
			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	/**
	 * Asks the manager to read the saved JSON, passing maxAgeMillis through as MAX_AGE_MILLISECS;
	 * the answer comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
	 */
	private void loadPlaylist(long maxAgeMillis) {
		Intent intent = new Intent("com.mivorio.dev130378.app172387.Radio138777.PlaylistManager.action.LOAD", null, this, Radio138777_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev130378.app172387.PlaylistManager.extra.FILENAME", "Radio138777_playlist.json");
		intent.putExtra("com.mivorio.dev130378.app172387.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	/**
	 * Creates the adapter on first use, otherwise swaps its playlist, then scrolls to the saved
	 * listIndex. With a service connected, a pending auto-play starts only under the condition
	 * below, and autoPlayTrackIndex is cleared even when nothing was played.
	 */
	private void refreshPlaylistView() {
		if (recyclerView == null) {
			return;
		}
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_radio138777));
		} else {
			AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
			if (adapter != null) adapter.setPlaylist(playlist);
		}
		// restore the previously saved list position
		SharedPreferences preferences = getPreferences(MODE_PRIVATE);
		if (preferences != null) {
			int firstIndex = preferences.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(firstIndex);
			}
		}
		if (playlist != null && audioService != null) {
			if (autoPlayTrackIndex >= 0) {
				boolean isSameAsPlaying = playlist.isSameAs(audioService.getPlaylist());
				// Auto-play fires only while the service is stopped, or paused on a different
				// playlist, so a track the user is already playing is not restarted.
				if (audioService.isStopped() || (audioService.isPaused() && !isSameAsPlaying)) {
					playTrack(autoPlayTrackIndex);
				}
				autoPlayTrackIndex = -1;
			} else if (autoPlayFirstTrack) {
				boolean isSameAsPlaying = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !isSameAsPlaying)) {
					playTrack(0);
				}
			} else {
				return;
			}
			autoPlayFirstTrack = false;
		}
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Radio";
	}

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	/**
	 * Negative positions are ignored; any other tap plays the tapped row.
	 */
	@Override
	public void onItemClick(int position) {
		if (position < 0) return;
		playTrack(position);
		getAnalyticsEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * The group id is the action and the item id is the row position, which is what
	 * onContextItemSelected expects. A null item still gets a generic header and the sound actions
	 * but no track-info entry, and the ringtone entry also needs telephony.
	 */
	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int position) {
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem selectedItem = playlist.getItem(position);
			if (selectedItem != null) {
				menu.setHeaderTitle(selectedItem.title);
				menu.add(TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (canSetRingtone && hasTelephony()) {
				menu.add(RINGTONE_ITEM, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (canSetNotificationSound) {
				menu.add(NOTIFICATION_ITEM, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (canSetAlarmSound) {
				menu.add(ALARM_ITEM, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (canShare) {
				menu.add(SHARE_ITEM, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		boolean result = super.onPrepareOptionsMenu(menu);
		return result;
	}

	/**
	 * Repeat entries need a playlist. Shuffle entries apply without one but leave handled false,
	 * so the superclass also sees them and its result is the one returned.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Playlist.RepeatMode repeatMode;
		Playlist.ShuffleMode shuffleMode;
		boolean handled = false;
		String shareText = "";
		switch (item.getItemId()) {
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;

			case R.id.repeat_mode_off:
				if (playlist != null) {
					repeatMode = Playlist.RepeatMode.OFF;
					setRepeatMode(repeatMode, null);
					handled = true;
				}
				break;

			case R.id.repeat_mode_single:
				if (playlist != null) {
					repeatMode = Playlist.RepeatMode.ONE_TRACK;
					setRepeatMode(repeatMode, null);
					handled = true;
				}
				break;

			case R.id.repeat_mode_all:
				if (playlist != null) {
					repeatMode = Playlist.RepeatMode.ALL_TRACKS;
					setRepeatMode(repeatMode, null);
					handled = true;
				}
				break;

			case R.id.shuffle_mode_off:
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
				setShuffleMode(shuffleMode, null);
				break;

			case R.id.shuffle_mode_on:
				shuffleMode = Playlist.ShuffleMode.SHUFFLE;
				setShuffleMode(shuffleMode, null);
				break;

			case R.id.refresh:
				saveListState();
				expandPlaylist();
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;

			case R.id.stop: {
				if (audioService != null) {
					// Send an Intent to the AudioService.
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}
				handled = true;
				break;
			}

			// The share text prefers the service's now-playing text plus the remote uri, then the
			// playlist's current item through formatTrackText, and finally the app name.
			case R.id.share:
				if (audioService != null && audioService.isActive()) {
					String trackTitle = audioService.getNowPlayingText();
					if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
						shareText = getString(R.string.listening_to, trackTitle);
					}
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null && currentItem.isRemote()) {
						if (shareText.length() > 0) shareText += " ";
						shareText += currentItem.uri;
					}
				} else {
					// no played track, use the playlist's current one
					if (playlist != null && playlist.getCurrentIndex() != -1) {
						shareText = formatTrackText(playlist.getCurrentItem());
					}
				}
				if (shareText.length() == 0) {
					shareText = getString(R.string.listening_to, AppColors.getAppName(this, themeColor));
				}
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, shareText);
				startActivity(intent);
				handled = true;
				break;
		}

		// unhandled items go to the superclass
		if (!handled) {
			if (super.onOptionsItemSelected(item)) {
				return true;
			} else {
				return false;
			}
		} else {
			return true;
		}
	}

	/**
	 * The share item is pinned to the toolbar when showShareAction is set and removed otherwise.
	 * The refresh item is kept only with needRefreshAction, and a spinner requested before the
	 * menu existed starts here.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);
		if (showShareAction) {
			MenuItem share = menu.findItem(R.id.share);
			if (share != null) {
				share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (share != null) {
					share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					share.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				startRefreshAnimation();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		boolean result = super.onCreateOptionsMenu(inflater, menu, true);
		return result;
	}

	/**
	 * A swatch of -1 leaves the control bar background unchanged; alt is passed on, and -1 there
	 * makes applyToolbarTheme use the theme colour.
	 */
	@Override
	protected void onToolbarSwatchReady(int swatch, int alt) {
		if (swatch != -1) {
			toolbarSwatchColor = swatch;
			LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
			if (musicControls != null) {
				musicControls.setBackgroundColor(toolbarSwatchColor);
			}
		}
		applyToolbarTheme(alt);
	}

	/**
	 * A colour of -1 resolves to the text colour of the toolbar_theme attribute; if that attribute
	 * resolves to 0, controlColor keeps its previous value. The colour tints play, pause and stop
	 * with SRC_IN and is also applied to the title and time text.
	 */
	private void applyToolbarTheme(int color) {
		if (color == -1) {
			int attr = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
			if (attr != 0) {
				android.content.res.Resources.Theme theme = ThemeUtils.getThemeStyle(this, attr);
				color = ThemeUtils.getTextColor(theme);
				controlColor = color;
			}
		} else {
			controlColor = color;
		}
		controlAltColor = controlColor;
		int attr = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
		if (attr != 0) {
			android.content.res.Resources.Theme theme = ThemeUtils.getThemeStyle(this, attr);
			controlAltColor = ThemeUtils.getTintColor(theme, controlColor);
		}
		ImageView playView = (ImageView) findViewById(R.id.play);
		if (playView != null) playView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
		ImageView pauseView = (ImageView) findViewById(R.id.pause);
		if (pauseView != null) pauseView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
		TextView trackTitle = (TextView) findViewById(R.id.track_title);
		if (trackTitle != null) trackTitle.setTextColor(controlColor);
		TextView timeCurrent = (TextView) findViewById(R.id.time_current);
		if (timeCurrent != null) {
			timeCurrent.setTextColor(controlColor);
		}
		ImageView stopView = (ImageView) findViewById(R.id.stop);
		if (stopView != null) {
			stopView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Once connected, the cache service is pointed at its data files and CacheSyncTask starts with
	 * this activity as its source; onStop cancels the task.
	 */
	private ServiceConnection audioCacheServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
			cacheServiceBound = true;
			audioCacheService.switchToFile("audio_cache.dat");
			audioCacheService.requestLoad("Radio138777_cache.dat");
			cacheTask = new CacheSyncTask();
			cacheTask.activity = Radio138777.this;
			cacheTask.execute();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheServiceBound = false;
			cacheServiceHandle = null;
		}
	};


	/**
	 * Reads the player position and reschedules itself every 1000 ms while playing. It posts on
	 * the seek bar when that exists and otherwise on the time view, and shows 0:00 for a position
	 * of -1.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int timeMillis = audioService.getPosition();
					if (timeMillis != -1) {
						seekBar.setProgress(timeMillis);
						String timeText = TimeFormatter.format(timeMillis);
						setTimeText(timeText);
					} else {
						seekBar.setProgress(timeMillis);
						String timeText = "0:00";
						setTimeText(timeText);
					}
					if (audioService.isPlaying())
						seekBar.postDelayed(progressUpdater, 1000);
				} else {
					int timeMillis = audioService.getPosition();
					if (timeMillis != -1) {
						String timeText = TimeFormatter.format(timeMillis);
						setTimeText(timeText);
					} else {
						String timeText = "0:00";
						setTimeText(timeText);
					}
					if (audioService.isPlaying())
						timeCurrentView.postDelayed(progressUpdater, 1000);
				}
			}
		}
	};

	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * retainingInstance is true from a configuration-change retain until the next onPause resets
	 * it.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * DIALOG_GETTING_TRACK_INFO is an indeterminate progress dialog; cancelling it cancels the
	 * fetch and removes the dialog, so the next request builds a fresh one. DIALOG_TRACK_INFO
	 * inflates the info layout into trackInfoView, which onPrepareDialog fills; OK or cancel
	 * clears showingTrackInfo.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
			case DIALOG_GETTING_TRACK_INFO: {
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrackInfoItem = null;
							removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
				});
				dialog = progressDialog;
				break;
			}

			case DIALOG_TRACK_INFO: {
				LayoutInflater inflater = LayoutInflater.from(this);
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
				AlertDialog.Builder builder = new AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int id) {
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								showingTrackInfo = false;
							}
						});
				dialog = builder.create();
				break;
			}

			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}

	/**
	 * Runs before each showing, so the info dialog is refilled from the fields here, and the
	 * progress dialog starts its fetch here rather than in onContextItemSelected.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		TextView tv;

		switch (id) {
			case DIALOG_TRACK_INFO:
				if (showingTrackInfo) {
					if (trackInfoView != null) {
						tv = (TextView) trackInfoView.findViewById(R.id.title_text);
						if (tv != null) {
							String s = null;
							if (trackInfoTitle != null) s = trackInfoTitle;
							if (s == null || s.length() == 0) {
								s = getString(R.string.track_has_no_title);
							}
							tv.setText(s);
						}
						// Each optional field has a heading, a line and a text view; all three are
						// shown together when the value is non-empty and hidden together
						// otherwise.
						View groupHeading = trackInfoView.findViewById(R.id.artist_heading);
						View groupLine = trackInfoView.findViewById(R.id.artist_line);
						View groupText = trackInfoView.findViewById(R.id.artist_text);
						if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
							if (groupHeading != null) {
								groupHeading.setVisibility(View.VISIBLE);
							}
							if (groupLine != null) {
								groupLine.setVisibility(View.VISIBLE);
							}
							if (groupText != null) {
								tv = (TextView) groupText;
								tv.setText(trackInfoArtist);
								tv.setVisibility(View.VISIBLE);
							}
						} else {
							if (groupHeading != null) {
								groupHeading.setVisibility(View.GONE);
							}
							if (groupLine != null) {
								groupLine.setVisibility(View.GONE);
							}
							if (groupText != null) {
								groupText.setVisibility(View.GONE);
							}
						}
						groupHeading = trackInfoView.findViewById(R.id.album_heading);
						groupLine = trackInfoView.findViewById(R.id.album_line);
						groupText = trackInfoView.findViewById(R.id.album_text);
						if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
							if (groupHeading != null) {
								groupHeading.setVisibility(View.VISIBLE);
							}
							if (groupLine != null) {
								groupLine.setVisibility(View.VISIBLE);
							}
							if (groupText != null) {
								tv = (TextView) groupText;
								tv.setText(trackInfoAlbum);
								tv.setVisibility(View.VISIBLE);
							}
						} else {
							if (groupHeading != null) {
								groupHeading.setVisibility(View.GONE);
							}
							if (groupLine != null) {
								groupLine.setVisibility(View.GONE);
							}
							if (groupText != null) {
								groupText.setVisibility(View.GONE);
							}
						}
						groupHeading = trackInfoView.findViewById(R.id.year_heading);
						groupLine = trackInfoView.findViewById(R.id.year_line);
						groupText = trackInfoView.findViewById(R.id.year_text);
						if (trackInfoYear != null && trackInfoYear.length() > 0) {
							if (groupHeading != null) {
								groupHeading.setVisibility(View.VISIBLE);
							}
							if (groupLine != null) {
								groupLine.setVisibility(View.VISIBLE);
							}
							if (groupText != null) {
								tv = (TextView) groupText;
								tv.setText(trackInfoYear);
								tv.setVisibility(View.VISIBLE);
							}
						} else {
							if (groupHeading != null) {
								groupHeading.setVisibility(View.GONE);
							}
							if (groupLine != null) {
								groupLine.setVisibility(View.GONE);
							}
							if (groupText != null) {
								groupText.setVisibility(View.GONE);
							}
						}
						groupHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
						groupLine = trackInfoView.findViewById(R.id.shoutcast_line);
						groupText = trackInfoView.findViewById(R.id.shoutcast_text);
						if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
							if (groupHeading != null) {
								groupHeading.setVisibility(View.VISIBLE);
							}
							if (groupLine != null) {
								groupLine.setVisibility(View.VISIBLE);
							}
							if (groupText != null) {
								tv = (TextView) groupText;
								tv.setText(trackInfoShoutcast);
								tv.setVisibility(View.VISIBLE);
							}
						} else {
							if (groupHeading != null) {
								groupHeading.setVisibility(View.GONE);
							}
							if (groupLine != null) {
								groupLine.setVisibility(View.GONE);
							}
							if (groupText != null) {
								groupText.setVisibility(View.GONE);
							}
						}
						groupHeading = trackInfoView.findViewById(R.id.description_heading);
						groupLine = trackInfoView.findViewById(R.id.description_line);
						groupText = trackInfoView.findViewById(R.id.description_text);
						if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
							if (groupHeading != null) {
								groupHeading.setVisibility(View.VISIBLE);
							}
							if (groupLine != null) {
								groupLine.setVisibility(View.VISIBLE);
							}
							if (groupText != null) {
								tv = (TextView) groupText;
								tv.setText(trackInfoDescription);
								tv.setVisibility(View.VISIBLE);
								// The scroll is posted so that it runs after the new text has been
								// laid out.
								final ScrollView scroller = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
								if (scroller != null) {
									scroller.post(new Runnable() {
										@Override
										public void run() {
											scroller.scrollTo(0, trackInfoScrollY);
										}
									});
								}
							}
						} else {
							if (groupHeading != null) {
								groupHeading.setVisibility(View.GONE);
							}
							if (groupLine != null) {
								groupLine.setVisibility(View.GONE);
							}
							if (groupText != null) {
								groupText.setVisibility(View.GONE);
							}
						}
					}
				}
				break;

			case DIALOG_GETTING_TRACK_INFO:
				if (pendingTrackInfoItem != null) {
					final AudioItem item = pendingTrackInfoItem;
					// Live streams query stream info unless the uri equals lastBadHtml, in which
					// case empty info is shown at once. Assets open under the playlist folder; for
					// example, folder music and uri a.mp3 give music/a.mp3, and a failure to open
					// posts Radio138777_TrackInfoRunnable. All other items fetch remote metadata.
					if (item.type.isLiveStream()) {
						if (isDifferentFromLastBad(item.uri)) {
							pendingTrackInfoItem = item;
							StreamInfoTask streamInfoTask = new StreamInfoTask(new Radio138777_ShoutcastListener(this, item));
							trackInfoTask = streamInfoTask;
							streamInfoTask.execute(item.uri);
						} else {
							showTrackInfo(item, ShoutcastInfo.empty());
						}
					} else {
						pendingTrackInfoItem = item;
						TrackInfoCallback listener = new Radio138777_TrackInfoCallback(this, item);
						if (item.isAsset()) {
							AudioMetadataTask metadataTask = new AudioMetadataTask(listener);
							trackInfoTask = metadataTask;
							AssetFileDescriptor afd = null;
							try {
								String fullPath = item.uri;
								String folder = playlist != null ? playlist.folder : null;
								if (folder != null && !"".equals(folder)) {
									fullPath = folder + "/" + fullPath;
								}
								afd = getAssets().openFd(fullPath);
								metadataTask.execute(afd);
							} catch (IOException e) {
								e.printStackTrace();
								trackInfoTask = null;
								pendingTrackInfoItem = null;
								if (uiHandler != null) uiHandler.post(new Radio138777_TrackInfoRunnable(this, item));
							}
						} else {
							RemoteTrackInfoTask metadataTask = new RemoteTrackInfoTask(listener);
							trackInfoTask = metadataTask;
							metadataTask.execute(item.uri);
						}
					}
				} else {
					// With no pending item, as after recreation without one, the progress dialog
					// is removed and the failure is reported. It is posted so the removal runs
					// after this prepare call.
					if (uiHandler != null) uiHandler.post(new Radio138777_TrackInfoErrorRunnable(this));
				}
				break;
		}
	}

	/**
	 * Returns false for a null uri or one equal to lastBadHtml, and true otherwise.
	 */
	private boolean isDifferentFromLastBad(String uri) {
		boolean different;
		if (uri != null && !uri.equals(lastBadHtml)) {
			different = true;
		} else {
			different = false;
		}
		return different;
	}

	/**
	 * Fills the dialog fields. When info is anything other than ShoutcastInfo.empty(), the song
	 * title follows the item title after a blank line (Station, two line separators, then Song),
	 * and the stream text lists online status, listener counts, peak, maximum and bitrate on
	 * separate lines. Artist, album and year are always cleared, and the description comes from
	 * the item.
	 */
	private void setTrackInfo(AudioItem item, ShoutcastInfo info) {
		String shoutcastText;
		if (info != null && info != ShoutcastInfo.empty()) {
			String lineSeparator = System.getProperty("line.separator");
			if (info.getSongTitle().length() > 0) {
				trackInfoTitle = item.title + lineSeparator + lineSeparator + info.getSongTitle();
			} else {
				trackInfoTitle = item.title;
			}
			String onlineLabel = getString(info.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
			String currentListeners = getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners);
			String peakListeners = getString(R.string.metadata_peak_listeners, info.peakListeners);
			String maxListeners = getString(R.string.metadata_max_listeners, info.maxListeners);
			String bitRate = getString(R.string.metadata_bitrate, info.bitrate);
			shoutcastText = onlineLabel + lineSeparator + currentListeners + lineSeparator + peakListeners + lineSeparator + maxListeners + lineSeparator + bitRate;
		} else {
			trackInfoTitle = item.title;
			shoutcastText = "";
		}
		trackInfoShoutcast = shoutcastText;
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	/**
	 * Clears the task and the pending item at once, then, on the UI thread, replaces the progress
	 * dialog with the info dialog and resets the scroll offset to 0.
	 */
	void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
		trackInfoTask = null;
		pendingTrackInfoItem = null;
		if (uiHandler != null) {
			uiHandler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(DIALOG_GETTING_TRACK_INFO);
					setTrackInfo(item, info);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					isDifferentFromLastBad(item.uri);
				}
			});
		}
	}

}
