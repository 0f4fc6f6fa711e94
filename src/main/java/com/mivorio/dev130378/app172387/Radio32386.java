/*
 * Shows a list of radio tracks built from four resource arrays and controls their playback through
 * a bound AudioService, with per-track caching through a bound AudioCacheService. onCreate either
 * builds the playlist straight from resources or asks Radio32386_PlaylistManager to load or expand
 * it. The manager answers with local broadcasts, and PlaylistManagerReceiver turns each answer
 * into a new working playlist that alignServicePlaylist keeps in line with the service's copy.
 * onStart binds both services and registers the receivers, and onStop reverses that, saving the
 * playlist first when it is expandable. Context-menu actions carry the chosen track through
 * permission and system-settings round trips in pendingItemIndex and permissionRequestCode.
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
 * Live audio player for radio stations.
 */

public class Radio32386 extends MivorioActivity implements View.OnClickListener,
		AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener
{
	/**
	 * Runtime permission request codes. Each is also stored in permissionRequestCode, and
	 * onRequestPermissionsResult and applySoundWithPermission map it to one RingtoneManager sound
	 * type.
	 */
	private static final int RINGTONE_PERMISSION_REQUEST = 1;
	private static final int NOTIFICATION_PERMISSION_REQUEST = 2;
	private static final int ALARM_PERMISSION_REQUEST = 3;
	/**
	 * Request code for the system write-settings screen; onActivityResult matches it to resume a
	 * pending sound assignment.
	 */
	private static final int REQUEST_CODE_WRITE_SETTINGS = 50;

	/**
	 * Managed dialog ids passed to showDialog, removeDialog, onCreateDialog and onPrepareDialog.
	 */
	private static final int DIALOG_TRACKINFO = 2;
	private static final int DIALOG_PROGRESS = 3;

	// Context menu groups
	private static final int MENU_SET_RINGTONE = 1;
	/**
	 * Group ids double as action selectors: onContextItemSelected switches on the group id and
	 * takes the playlist index from the item id.
	 */
	private static final int MENU_SET_NOTIFICATION = 2;
	private static final int MENU_SET_ALARM = 3;
	private static final int MENU_SHARE_TRACK = 4;
	private static final int MENU_RESCAN_METADATA = 6;
	/**
	 * Cache and playback groups handled in onContextItemSelected, each acting on the track whose
	 * playlist index is the menu item's id.
	 */
	private static final int MENU_CACHE_DOWNLOAD_AND_PLAY = 11;
	private static final int MENU_CACHE_DOWNLOAD = 12;
	private static final int MENU_CACHE_CANCEL = 13;
	private static final int MENU_PLAY = 14;
	private static final int MENU_PLAY_NOW = 15;
	private static final int MENU_PAUSE = 16;
	private static final int MENU_STOP = 17;
	private static final int MENU_CACHE_CLEAR = 18;
	private static final int MENU_CACHE_DELETE = 19;

	/**
	 * Shared by every instance; isParentReachable asks it whether a parent screen can be reached.
	 */
	private static MivorioActivity.ParentChecker activityHelper = new MivorioActivity.ParentChecker();

	private static boolean enabled = true;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private TextView trackTitleView;
	private TextView timeCurrentView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	private SeekBar seekBar;

	/**
	 * Working playlist shown by the adapter. It stays null until onCreate builds it or a manager
	 * broadcast delivers it, so most methods check it first. onServiceConnected may replace it
	 * with the service's own object when both describe the same playlist.
	 */
	private Playlist playlist;
	/**
	 * Last text given to setTrackTitle, kept even when no title view exists, saved in instance
	 * state and compared with the no_track string when playback stops.
	 */
	private String statusText;

	/**
	 * Becomes non-null once serviceConnection connects; onDestroy clears it, and most playback
	 * commands do nothing while it is null.
	 */
	private AudioService audioService;
	/**
	 * serviceBound is set on connection, while bindRequested is set as soon as bindService is
	 * called, so onStart does not bind twice while a connection is pending. onStop unbinds when
	 * either flag is set.
	 */
	private boolean serviceBound;
	private boolean bindRequested;
	/**
	 * Set on connection and cleared in onStop. When it is null, the cache actions fall back to
	 * starting AudioCacheService with intents.
	 */
	private AudioCacheService audioCacheService;
	/**
	 * Set right after bindService in onStart, before any connection, so it also means a bind is
	 * outstanding and onStop must unbind.
	 */
	private boolean cacheBound;
	private PendingLoader pendingCache;

	/**
	 * Each receiver is non-null only while it is registered with the local broadcast manager,
	 * between onStart and onStop.
	 */
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	/**
	 * Set when a configuration change retains state and reset in the next onPause.
	 */
	private boolean retainingConfig;

	/**
	 * File name the playlist manager uses for loading, saving and expanding this screen's
	 * playlist.
	 */
	private static final String PLAYER_STATE_FILENAME = "Radio32386_playlist.json";

	/**
	 * getEventName lowercases this and appends "_event", giving "radio_event".
	 */
	private static final String EVENT_NAME_PREFIX = "Radio";
	private LocalBroadcastManager broadcastManager;

	/**
	 * -1 means unset; onCreate then replaces it with the app's default color. It is also used for
	 * the share fallback text.
	 */
	int accentColor = -1;
	/**
	 * Both are -1 while no sound assignment waits for a permission; releasePendingPermission
	 * resets them together.
	 */
	private int permissionRequestCode = -1;
	private int pendingItemIndex = -1;
	/**
	 * Background reconciliation started when the cache service connects; onStop cancels it and
	 * drops the reference.
	 */
	private CacheSyncTask syncTask;

	private int toolbarColor;
	/**
	 * Refreshed from PodcastPreferences on every onStart.
	 */
	private PlayerType streamType = PlayerType.STREAM;
	/**
	 * One Toast is reused, so a new message replaces the text of the one showing.
	 */
	private Toast toast = null;
	/**
	 * applyTheme overwrites both colors; highlightColor is derived from themeColor through the
	 * toolbar theme.
	 */
	private int themeColor = 0xDFFFFFFF;
	private int highlightColor = 0xDFFFFFFF;
	/**
	 * These flags decide which items onCreateItemContextMenu adds and which groups
	 * onContextItemSelected acts on.
	 */
	private boolean ringtoneAllowed = true;
	private boolean notificationAllowed = true;
	private boolean alarmAllowed = true;
	private boolean shareAllowed = true;
	/**
	 * Chooses between showing the share action in the toolbar and removing it in
	 * onCreateOptionsMenu.
	 */
	private boolean shareMenuVisible = true;
	/**
	 * Flipped on each blinker tick so the time text alternates between visible and invisible.
	 */
	private boolean blinkState = false;
	/**
	 * Made with no Looper argument, so it posts to the thread that constructs the activity;
	 * showTrackInfo relies on this to build its dialog on the UI thread.
	 */
	private final Handler handler = new Handler();
	/**
	 * Display rotation captured once in onCreate.
	 */
	private int initialRotation = -1;
	/**
	 * Index from the launch intent's "AutoPlayTrack" extra, -1 for none. onServiceConnected and
	 * refreshPlaylistView each consume it and reset it to -1, so only one of them plays the track.
	 */
	private int autoPlayTrack = -1;
	private boolean playlistExpandable;
	/**
	 * When set and no track index is pending, the first track is played once the service and
	 * playlist are both ready.
	 */
	private boolean autoPlayPending;

	/**
	 * refreshMenuItem exists only when needRefreshAction kept the refresh item in the menu.
	 * progressWanted remembers a spinner requested before the menu existed, so onCreateOptionsMenu
	 * can start it later.
	 */
	private MenuItem refreshMenuItem;
	private boolean progressWanted;
	private boolean needRefreshAction;

	/**
	 * State of the track info dialog, held in fields and saved in instance state so
	 * onPrepareDialog can refill the dialog after the activity is recreated.
	 */
	boolean showingTrackInfo;
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoDescription;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	/**
	 * The metadata task currently running for pendingTrackItem. Cancelling the progress dialog or
	 * destroying the activity cancels it.
	 */
	TrackInfoTask pendingTask;
	AudioItem pendingTrackItem;
	/**
	 * A live-stream URI equal to this is not queried again; it is restored from instance state
	 * under "LastBad7Html".
	 */
	volatile String lastBadHtml;

	/**
	 * Inflated in onCreateDialog and filled in onPrepareDialog; onSaveInstanceState reads its
	 * scroll position.
	 */
	private View trackInfoView;

	// AsyncTask for scanning the playlist contents and setting local cache state accordingly.
	final class CacheSyncTask extends AsyncTask
	{
		/**
		 * Set by the creator before execute; doInBackground reads the activity's playlist and
		 * services through it from the worker thread.
		 */
		Radio32386 activity;

		/**
		 * Walks the playlist and reconciles each tracked cache entry with the files on storage.
		 * When the audio service is bound, it also starts queued downloads and marks the track the
		 * service is playing. The Boolean it returns tells onPostExecute whether any entry
		 * changed.
		 */
		@Override
		protected Object doInBackground(Object[] arg0)
		{
			boolean dataChanged = false;
			AudioCacheService cache_service = activity.audioCacheService;
			Playlist playlist = activity.playlist;
			AudioService audio_service = activity.audioService;
			// With no playlist or no cache service there is nothing to reconcile, and the result
			// is false.
			if (playlist != null && cache_service != null) {
				boolean download_allowed = NetworkState.isDownloadAllowed();
				if (audio_service != null) {
					// When the service plays some other playlist, the comparison runs against
					// AudioItem.empty() instead of the service's current track.
					boolean playingPlaylist = playlist.isSameAs(audio_service.getPlaylist());
					AudioItem service_item = (playingPlaylist) ? audio_service.getCurrentItem() : AudioItem.empty();
					boolean playingSameTrack;
					int count = playlist.size();
					// The isCancelled check lets onStop end the walk between tracks instead of
					// finishing the whole list.
					for (int index = 0; index < count && !isCancelled(); index++) {
						AudioItem playlist_item = playlist.getItem(index);
						if (playlist_item != null) {
							String uri = playlist_item.uri;
							playingSameTrack = playlist_item.isSameTrack(service_item);
							// Only URIs the cache service already tracks get the file checks;
							// untracked tracks can still be marked as playing further down.
							if (cache_service.isTracked(uri)) {
								CacheItem cache_item = cache_service.getCacheItem(uri);
								// A flagged entry stays flagged only with a non-empty path whose
								// file still exists. With no path, the flag is always cleared.
								if (cache_item.pinned) {
									boolean was_cleared = true;
									if (cache_service != null) {
										String path = cache_item.fileName;
										if (path != null && path.length() > 0) {
											File file = new File(cache_service.getCachedPath(path));
											was_cleared = !file.exists();
										}
									}
									// The flag is no longer needed unless the cached file is still available.
									if (was_cleared) {
										cache_service.setItemFlag(uri, false);
										dataChanged = true;
									}
								}
								else if (cache_item.state == CacheItem.CacheState.DOWNLOADED) {
									if (cache_service != null) {
										String path = cache_item.fileName;
										if (path != null && path.length() > 0) {
											File file = new File(cache_service.getCachedPath(path));
											if (file.exists()) {
												// Cached file is still available
												cache_service.setItemFlag(uri, true);
											}
											else {
												// Cached file went missing (ex: external storage card was removed)
												cache_service.setItemStatus(uri, CacheItem.CacheState.NONE);
											}
										}
										else {
											// Cached file went missing (ex: external storage card was removed)
											cache_service.setItemStatus(uri, CacheItem.CacheState.NONE);
										}
									}
									else {
										// Clear local data for track
										cache_service.setItemStatus(uri, CacheItem.CacheState.NONE);
									}
									dataChanged = true;
								}
								// State read from the entry fetched before any of the updates
								// above.
								CacheItem.CacheState state = cache_item.state;
								// Queued, downloadable, non-live tracks are started here only
								// while download_allowed is true.
								if (download_allowed && state == CacheItem.CacheState.QUEUED) {
									if (playlist_item.isDownloadable() && !playlist_item.type.isLiveStream()) {
										// Start downloading queued track
										cache_service.downloadFile(playlist_item.uri);
									}
								}
								else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
									if (!playingPlaylist || !playingSameTrack) {
										// Track is no longer the one being played
										cache_service.setItemStatus(uri, CacheItem.CacheState.STOPPED);
										dataChanged = true;
									}
								}
							}
							// The service's current track is marked STREAMING, PLAYING or PAUSED
							// from the live service state, whether or not the cache tracks it.
							if (playingPlaylist && playingSameTrack) {
								if (audio_service.isPlaying()) {
									if (audio_service.isStreaming()) {
										cache_service.setItemStatus(uri, CacheItem.CacheState.STREAMING);
									}
									else {
										cache_service.setItemStatus(uri, CacheItem.CacheState.PLAYING);
									}
									dataChanged = true;
								}
								else if (audio_service.isPaused()) {
									cache_service.setItemStatus(uri, CacheItem.CacheState.PAUSED);
									dataChanged = true;
								}
							}
						}
					}
				}
				else if (playlist != null) {
					int count = playlist.size();
					for (int index = 0; index < count && !isCancelled(); index++) {
						AudioItem playlist_item = playlist.getItem(index);
						if (playlist_item != null) {
							String uri = playlist_item.uri;
							if (cache_service.isTracked(uri)) {
								CacheItem cache_item = cache_service.getCacheItem(uri);
								if (cache_item.pinned) {
									boolean was_cleared = true;
									if (cache_service != null) {
										String path = cache_item.fileName;
										if (path != null && path.length() > 0) {
											File file = new File(cache_service.getCachedPath(path));
											was_cleared = !file.exists();
										}
									}
									// The flag is no longer needed unless the cached file is still available.
									if (was_cleared) {
										cache_service.setItemFlag(uri, false);
										dataChanged = true;
									}
								}
								else if (cache_item.state == CacheItem.CacheState.DOWNLOADED) {
									if (cache_service != null) {
										String path = cache_item.fileName;
										if (path != null && path.length() > 0) {
											File file = new File(cache_service.getCachedPath(path));
											if (file.exists()) {
												// Cached file is still available
												cache_service.setItemFlag(uri, true);
											}
											else {
												// Cached file went missing (ex: external storage card was removed)
												cache_service.setItemStatus(uri, CacheItem.CacheState.NONE);
											}
										}
										else {
											// Cached file went missing (ex: external storage card was removed)
											cache_service.setItemStatus(uri, CacheItem.CacheState.NONE);
										}
									}
									else {
										// Clear local data for track
										cache_service.setItemStatus(uri, CacheItem.CacheState.NONE);
									}
									dataChanged = true;
								}
							}
						}
					}
				}
			}
			// Boxed because the task is declared without generic types.
			return new Boolean(dataChanged);
		}

		@Override
		protected void onPostExecute(Object result)
		{
			Boolean bool_result = (Boolean) result;
			boolean dataChanged = bool_result.booleanValue();
			if (!isCancelled() && dataChanged) {
				if (activity.recyclerView != null) {
					RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
					if(adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}

		@Override
		protected void onCancelled()
		{
		}

	}

	/**
	 * Receives the AudioService binding. On connection it refreshes the controls, restarts
	 * blinking when this playlist is paused, settles which playlist object both sides use, then
	 * performs any pending auto-play.
	 */
	private ServiceConnection serviceConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName name, IBinder service)
		{
			ServiceBinder binder = (ServiceBinder) service;
			// The service may come back null from the binder reference, so every later step checks
			// audioService.
			audioService = (AudioService) binder.serviceReference.get();
			serviceBound = true;
			// Has no effect unless the service already plays this playlist.
			updatePlaybackUi();

			if (audioService != null) {
				if (isPlayingPlaylist()) {
					if (audioService.getState() == AudioService.PlaybackState.Paused) {
						if (blinker != null) {
							blinker.start();
						}
					}
				}
			}

			// Hand the local playlist to the service, or adopt the service's copy when it is the same playlist.
			if (playlist != null && audioService != null) {
				Playlist service_playlist = audioService.getPlaylist();
				// A service with no playlist or an empty one receives the local playlist, with
				// auto-play turned off.
				if (service_playlist == null || service_playlist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
				}
				else {
					// When both describe the same playlist, the activity adopts the service's
					// object so the current index and state are shared, and the adapter is pointed
					// at it.
					boolean same_type = playlist.isSameAs(service_playlist);
					if (same_type) {
						playlist = service_playlist;
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						AudioListAdapter audio_adapter = (AudioListAdapter) recyclerView.getAdapter();
						if (audio_adapter != null) {
							audio_adapter.setPlaylist(service_playlist);
						}
					}
				}
				// A specific track takes precedence over the first-track request. Both flags are
				// cleared once used so that refreshPlaylistView does not start playback again.
				if (autoPlayTrack >= 0) {
					// Track set to play when the service connects
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				}
				else if (autoPlayPending) {
					// Play the first track on the list
					playTrack(0);
					autoPlayPending = false;
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			// Only the flag is cleared; audioService keeps its last reference until onDestroy.
			serviceBound = false;
		}
	};

	/**
	 * Binds the cache service, switches it to its data file, asks it to load this screen's cache
	 * file and then starts a fresh CacheSyncTask against it.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName name, IBinder service)
		{
			ServiceBinder binder = (ServiceBinder) service;
			audioCacheService = (AudioCacheService) binder.serviceReference.get();
			cacheBound = true;
			audioCacheService.switchToFile("audio_cache.dat");
			audioCacheService.requestLoad("Radio32386_cache.dat");
			syncTask = new CacheSyncTask();
			syncTask.activity = Radio32386.this;
			syncTask.execute();
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			// pendingCache is dropped along with the binding.
			cacheBound = false;
			pendingCache = null;
		}
	};

	/**
	 * Each tick toggles the time text's visibility using blinkState. onStop stops it and forces
	 * the view visible again.
	 */
	private Blinker blinker = new Blinker(new Runnable()
	{
		@Override
		public void run()
		{
			if (timeCurrentView != null) {
				timeCurrentView.setVisibility((blinkState) ? View.VISIBLE : View.INVISIBLE);
				blinkState = !blinkState;
			}
		}
	});

	// Callback received when a permissions request has been completed.
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
	{
		switch (requestCode) {
			case RINGTONE_PERMISSION_REQUEST:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setTrackAsSound(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case NOTIFICATION_PERMISSION_REQUEST:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setTrackAsSound(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case ALARM_PERMISSION_REQUEST:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setTrackAsSound(pendingItemIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
		releasePendingPermission();
	}

	/**
	 * Records the request code and track first, because the permission dialog and callbacks act on
	 * them later. When storage permission is already granted the sound is applied at once and the
	 * pending state is released. Otherwise a rationale dialog or a direct request follows.
	 * Example: type 2 with index 5 and permission granted calls setTrackAsSound(5,
	 * TYPE_NOTIFICATION).
	 */
	private void applySoundWithPermission(int permission_type, int selected_item_index)
	{
		String permission_string = Manifest.permission.WRITE_EXTERNAL_STORAGE;
		permissionRequestCode = permission_type;
		pendingItemIndex = selected_item_index;
		int state = ContextCompat.checkSelfPermission(this, permission_string);
		if (state != PackageManager.PERMISSION_GRANTED) {
			// Not granted. Check if we should show an explanation.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission_string)) {

				// Show an explanation to the user *asynchronously* -- don't block
				// this thread waiting for the user's response! After the user
				// sees the explanation, try again to request the permission.

				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								// Offer to request permission again
								ActivityCompat.requestPermissions(Radio32386.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestCode);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								// Cancel pending request
								releasePendingPermission();
								break;
						}
					}
				};

				DialogInterface.OnCancelListener cancel_listener = new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						releasePendingPermission();
					}
				};

				String message = getString(R.string.file_save_permission_request);
				showPermissionDialog(message, listener, cancel_listener);
			}
			else {
				// Request permission
				// The callback method gets the result of the request.
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permission_type);
			}
		}
		else {
			// Permission was already granted
			switch (permission_type) {
				case RINGTONE_PERMISSION_REQUEST:
					setTrackAsSound(selected_item_index, RingtoneManager.TYPE_RINGTONE);
					break;
				case NOTIFICATION_PERMISSION_REQUEST:
					setTrackAsSound(selected_item_index, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case ALARM_PERMISSION_REQUEST:
					setTrackAsSound(selected_item_index, RingtoneManager.TYPE_ALARM);
					break;
			}
			releasePendingPermission();
		}
	}

	/**
	 * Asks the manager to load the saved playlist file, with max_age as the maximum accepted age
	 * in milliseconds. The outcome arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
	 */
	private void startPlaylistLoad(long max_age)
	{
		Intent intent = new Intent("com.mivorio.dev130378.app172387.Radio32386.PlaylistManager.action.LOAD", null, this, Radio32386_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev130378.app172387.PlaylistManager.extra.FILENAME", PLAYER_STATE_FILENAME);
		intent.putExtra("com.mivorio.dev130378.app172387.PlaylistManager.extra.MAX_AGE_MILLISECS", max_age);
		startService(intent);
	}

	/**
	 * Clears the pending task fields and posts the dialog work to the handler. Example: item title
	 * "X" with song title "Y" gives "X", two line separators, then "Y". Artist, album and year are
	 * emptied so onPrepareDialog hides those rows.
	 */
	void showTrackInfo(final AudioItem item, final ShoutcastInfo shoutcast)
	{
		pendingTask = null;
		pendingTrackItem = null;
		if (handler != null) {
			handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					// Dialog is prepared and displayed using main (UI) thread
					removeDialog(DIALOG_PROGRESS);
					String shoutcast_info = "";
					// Compared by reference with the shared empty instance; only a real result
					// adds the status, listener and bitrate lines.
					if (shoutcast != null && shoutcast != ShoutcastInfo.empty()) {
						String line_delimiter = System.getProperty("line.separator");
						if (shoutcast.getSongTitle().length() > 0) {
							trackInfoTitle = item.title + line_delimiter + line_delimiter + shoutcast.getSongTitle();
						}
						else {
							trackInfoTitle = item.title;
						}
						shoutcast_info = getString(shoutcast.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + line_delimiter;
						shoutcast_info += getString(R.string.metadata_current_listeners, shoutcast.currentListeners, shoutcast.uniqueListeners) + line_delimiter;
						shoutcast_info += getString(R.string.metadata_peak_listeners, shoutcast.peakListeners) + line_delimiter;
						shoutcast_info += getString(R.string.metadata_max_listeners, shoutcast.maxListeners) + line_delimiter;
						shoutcast_info += getString(R.string.metadata_bitrate, shoutcast.bitrate);
					}
					else {
						trackInfoTitle = item.title;
					}
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoShoutcast = shoutcast_info;
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACKINFO);
					isDifferentFromLastHtml(item.uri);
				}
			});
		}
	}

	/**
	 * Applies the mode to the local playlist and the service's copy, then stores its name under
	 * PLAYLIST_MODE, which getPlaylistOrder reads back before anything else. The toast appears
	 * only for a non-empty message, so the options-menu path stays silent.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffle_mode, String message)
	{
		if (playlist != null) {
			playlist.shuffleMode = shuffle_mode;
		}
		Playlist service_playlist;
		if (audioService != null) {
			service_playlist = audioService.getPlaylist();
		}
		else {
			service_playlist = null;
		}
		if (service_playlist != null) {
			service_playlist.shuffleMode = shuffle_mode;
		}
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffle_mode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Same pattern as setShuffleMode for repeat. The service is told through setRepeatMode, and
	 * the stored REPEAT_MODE name is what getPlaylistRepeat returns later.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeat_mode, String message)
	{
		if (audioService != null) {
			audioService.setRepeatMode(repeat_mode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeat_mode;
		}
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeat_mode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Playlists adopted from the manager get the saved REPEAT_MODE (OFF when none) from here.
	 */
	private Playlist.RepeatMode getPlaylistRepeat()
	{
		// Enum valueOf throws IllegalArgumentException if the stored name matches no RepeatMode.
		return Playlist.RepeatMode.valueOf(getPrefs().getString("REPEAT_MODE", "OFF"));
	}

	/**
	 * One listener serves both buttons and tells them apart by the which argument; backing out of
	 * the dialog goes to cancelListener.
	 */
	private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
	{
		new AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

	/**
	 * Pause shows only when playing and the service plays this playlist; otherwise play shows.
	 * Both buttons are looked up lazily in case the fields are still null.
	 */
	private void updatePlayPauseButtons(boolean is_playing)
	{
		boolean show_pause = is_playing && isPlayingPlaylist();
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (show_pause) {
				playButton.setVisibility(View.GONE);
			}
			else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (show_pause) {
				pauseButton.setVisibility(View.VISIBLE);
			}
			else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Returns true only for a non-null link that differs from lastBadHtml. Example: with
	 * lastBadHtml null, "a" gives true; a null link always gives false.
	 */
	private boolean isDifferentFromLastHtml(String link)
	{
		if (link != null) {
			if (!link.equals(lastBadHtml)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Stores the pending request, then offers the system write-settings page for this package. The
	 * result comes back through onActivityResult with REQUEST_CODE_WRITE_SETTINGS, which retries
	 * applySoundWithPermission with the stored values.
	 */
	private void requestSettingsPermission(int permission_type, int selected_item_index)
	{
		permissionRequestCode = permission_type;
		pendingItemIndex = selected_item_index;
		String message = getString(R.string.write_settings_permission_request);
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						// Open the specific App Info page:
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.mivorio.dev130378.app172387"));
						startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS);
						break;
					case DialogInterface.BUTTON_NEGATIVE:
					default:
						// Cancel request
						releasePendingPermission();
						break;
				}
			}
		};

		DialogInterface.OnCancelListener cancel_listener = new DialogInterface.OnCancelListener()
		{
			@Override
			public void onCancel(DialogInterface dialog)
			{
				releasePendingPermission();
			}
		};
		showPermissionDialog(message, listener, cancel_listener);
	}

	private void showToast(String message)
	{
		// Show a popup message on top of other screen views.
		if (message != null && message.length() > 0) {
			// The Toast is created once with empty text and then reused for each message.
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
	 * A text_color of -1 means the color comes from the toolbar theme. If that theme attribute
	 * does not resolve, themeColor keeps its previous value. The play, pause and stop images are
	 * then tinted and the title and time texts are recolored.
	 */
	private void applyTheme(int text_color)
	{
		if (text_color == -1) {
			// Theme is not set. Grab the default theme color from the theme.
			int toolbar_theme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
			if (toolbar_theme != 0) {
				text_color = ThemeUtils.getTextColor(ThemeUtils.getThemeStyle(this, toolbar_theme));
				themeColor = text_color;
			}
		}
		else {
			themeColor = text_color;
		}
		// Pick a contrasting color
		highlightColor = themeColor;
		int toolbar_theme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
		if (toolbar_theme != 0) {
			highlightColor = ThemeUtils.getTintColor(ThemeUtils.getThemeStyle(this, toolbar_theme), themeColor);
		}
		ImageView image;
		image = (ImageView) findViewById(R.id.play);
		if (image != null) {
			image.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}

		image = (ImageView) findViewById(R.id.pause);
		if (image != null) {
			image.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}

		TextView text_view = (TextView) findViewById(R.id.track_title);
		if (text_view != null) {
			text_view.setTextColor(themeColor);
		}

		text_view = (TextView) findViewById(R.id.time_current);
		if (text_view != null) {
			text_view.setTextColor(themeColor);
		}

		image = (ImageView) findViewById(R.id.stop);
		if (image != null) {
			image.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Checks in order: storage is mounted, a playlist exists, the index is valid, the track is not
	 * a live stream, and ringtones need a phone radio. Each failure shows its own toast. On
	 * success SetRingtoneService receives the item, the playlist folder and the sound type.
	 */
	private void setTrackAsSound(int item_index, int ringtone_type)
	{
		String storage_state = Environment.getExternalStorageState();
		if (!Environment.MEDIA_MOUNTED.equals(storage_state)) {
			String sound_type_name = getSoundTypeName(ringtone_type);
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, sound_type_name), Toast.LENGTH_LONG).show();
			return;
		}

		AudioItem audio_item = null;
		if (playlist != null) {
			if (playlist.isValidIndex(item_index)) {
				audio_item = playlist.getItem(item_index);
			}
			if (audio_item != null) {
				if (!audio_item.type.isLiveStream()) {
					if (!hasPhoneRadio() && ringtone_type == RingtoneManager.TYPE_RINGTONE) {
						// Ringtones cannot be set on devices without a phone radio
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}
					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.mivorio.dev130378.app172387.SetRingtoneService.AUDIO_ITEM", audio_item);
					intent.putExtra("com.mivorio.dev130378.app172387.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("com.mivorio.dev130378.app172387.SetRingtoneService.RINGTONE_TYPE", ringtone_type);
					startService(intent);
				}
				else {
					String sound_type_name = getSoundTypeName(ringtone_type);
					Toast.makeText(this, getString(R.string.unable_to_set_live_stream, sound_type_name), Toast.LENGTH_LONG).show();
				}
			}
			else {
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			}
		}
		else {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Looks the time view up on first use; after that the cached field is used until it is
	 * cleared.
	 */
	private void setTimeText(String time_text)
	{
		if (timeCurrentView == null) {
			timeCurrentView = (TextView) findViewById(R.id.time_current);
		}
		if (timeCurrentView != null) {
			timeCurrentView.setText(time_text);
		}
	}

	/**
	 * The item id carries the playlist index and the group id carries the action, as added in
	 * onCreateItemContextMenu. A recognised group that does nothing still reaches the final
	 * return true and consumes the selection.
	 */
	@Override
	public boolean onContextItemSelected(final MenuItem menu_item)
	{
		int playlist_index = menu_item.getItemId();
		// An item id of -1 marks a menu item not built by onCreateItemContextMenu, so the base
		// class handles it.
		if (playlist_index == -1) {
			return super.onContextItemSelected(menu_item);
		}
		int group_id = menu_item.getGroupId();
		switch (group_id) {
			case MENU_RESCAN_METADATA:
				if (playlist != null) {
					AudioItem target_item = playlist.getItem(playlist_index);
					if (target_item != null) {
						target_item.type.isLiveStream();
						// Stored before showDialog because onPrepareDialog reads pendingTrackItem
						// to pick and start the right info task.
						pendingTrackItem = target_item;
						showDialog(DIALOG_PROGRESS);
					}
				}
				break;
			case MENU_SET_RINGTONE:
				if (ringtoneAllowed) {
					// Write-settings access is checked before storage permission; without it the
					// system page opens and onActivityResult resumes the same request.
					if (canWriteSettings()) {
						applySoundWithPermission(RINGTONE_PERMISSION_REQUEST, playlist_index);
					}
					else {
						// Request permission (available to apps with SDK level 23 or above)
						requestSettingsPermission(RINGTONE_PERMISSION_REQUEST, playlist_index);
					}
					return true;
				}
				break;
			case MENU_SET_NOTIFICATION:
				if (notificationAllowed) {
					if (canWriteSettings()) {
						applySoundWithPermission(NOTIFICATION_PERMISSION_REQUEST, playlist_index);
					}
					else {
						// Request permission (available to apps with SDK level 23 or above)
						requestSettingsPermission(NOTIFICATION_PERMISSION_REQUEST, playlist_index);
					}
					return true;
				}
				break;
			case MENU_SET_ALARM:
				if (alarmAllowed) {
					if (canWriteSettings()) {
						applySoundWithPermission(ALARM_PERMISSION_REQUEST, playlist_index);
					}
					else {
						// Request permission (available to apps with SDK level 23 or above)
						requestSettingsPermission(ALARM_PERMISSION_REQUEST, playlist_index);
					}
					return true;
				}
				break;
			case MENU_SHARE_TRACK:
				if (shareAllowed) {
					Intent intent = null;
					if (playlist != null) {
						AudioItem audio_item = playlist.getItem(playlist_index);
						if (audio_item != null) {
							String message = buildNowPlayingText(audio_item);
							if (message.length() == 0) {
								// Fallback share text built from the app name.
								message = getString(R.string.listening_to, AppColors.getAppName(this, accentColor));
							}
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, message);
						}
						else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					}
					else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (intent != null) {
						startActivity(intent);
						return true;
					}
				}
				break;
			case MENU_CACHE_DOWNLOAD_AND_PLAY:
				if (playlist != null) {
					AudioItem audio_item = playlist.getItem(playlist_index);
					if (audio_item != null && audio_item.isDownloadable() && !audio_item.type.isLiveStream()) {
						// Create play intent
						int request_code = RequestCodes.next();
						Playlist current_playlist = playlist;
						String track_title = audio_item.title;
						Intent intent = new Intent("com.mivorio.dev130378.app172387.audio.action.PLAY", null, this, AudioService.class);
						intent.putExtra("com.mivorio.dev130378.app172387.extra.TRACK_INDEX", playlist_index);
						intent.putExtra("com.mivorio.dev130378.app172387.extra.PLAYER_TYPE", 3);
						if (current_playlist != null) {
							intent.putExtra("com.mivorio.dev130378.app172387.extra.PLAYLIST_ID", current_playlist.id);
						}
						intent.putExtra("com.mivorio.dev130378.app172387.extra.PLAYLIST_MANAGER_PREFIX", Radio32386_PlaylistManager.getActionPrefix());
						if (track_title != null && !track_title.isEmpty()) {
							intent.putExtra("com.mivorio.dev130378.app172387.extra.TITLE", track_title);
						}
						// Add a load intent to restore the playlist to the service object.
						Intent load_intent = Radio32386_PlaylistManager.createLoadIntent(this, PLAYER_STATE_FILENAME);
						intent.putExtra("com.mivorio.dev130378.app172387.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), load_intent, 0));
						PendingIntent play_intent = PendingIntent.getService(this, request_code, intent, 0);
						if (play_intent == null) {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							return true;
						}
						// With the cache service bound, the download and auto-play are requested
						// directly; otherwise AudioCacheService is started with a DOWNLOAD intent
						// that carries the same play intent.
						if (audioCacheService != null) {
							audioCacheService.download(audio_item.uri, false, true, play_intent);
						}
						else {
							Intent download_intent = new Intent("com.mivorio.dev130378.app172387.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							download_intent.putExtra("com.mivorio.dev130378.app172387.extra.FROM_URI", audio_item.uri);
							download_intent.putExtra("com.mivorio.dev130378.app172387.extra.AUTOPLAY", true);
							download_intent.putExtra("com.mivorio.dev130378.app172387.extra.AUTOPLAY_INTENT", play_intent);
							startService(download_intent);
						}
						getEventName();
						getActivityTitleForAnalytics();
						return true;
					}
				}
				break;
			case MENU_CACHE_DOWNLOAD:
				if (playlist != null) {
					AudioItem audio_item = playlist.getItem(playlist_index);
					if (audio_item != null && audio_item.isDownloadable() && !audio_item.type.isLiveStream()) {
						// A bound cache service downloads directly; without it a DOWNLOAD intent
						// with auto-play off is sent instead.
						if (audioCacheService != null) {
							audioCacheService.downloadFile(audio_item.uri);
							return true;
						}
						Intent intent = new Intent("com.mivorio.dev130378.app172387.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.mivorio.dev130378.app172387.extra.FROM_URI", audio_item.uri);
						intent.putExtra("com.mivorio.dev130378.app172387.extra.AUTOPLAY", false);
						startService(intent);
						return true;
					}
				}
				break;
			case MENU_CACHE_CANCEL:
				if (playlist != null && audioCacheService != null) {
					AudioItem audio_item = playlist.getItem(playlist_index);
					if (audio_item != null) {
						audioCacheService.cancelDownload(audio_item.uri);
						return true;
					}
				}
				break;
			case MENU_PLAY:
			case MENU_PLAY_NOW:
				playTrack(playlist_index);
				getEventName();
				getActivityTitleForAnalytics();
				return true;
			case MENU_PAUSE:
				// Pause and stop act only when the service plays this playlist and the chosen row
				// is its current track; otherwise the selection falls through and is still
				// consumed.
				if (audioService != null && playlist != null
						&& playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(playlist_index)) {
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
					return true;
				}
				break;
			case MENU_STOP:
				if (audioService != null && playlist != null
						&& playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(playlist_index)) {
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
					return true;
				}
				break;
			case MENU_CACHE_CLEAR:
				// Clears stored progress to zero for the track. If it is the current track of this
				// playlist, playback is stopped first. The list redraws only when something was
				// cleared.
				if (audioService != null && playlist != null) {
					boolean was_cleared = false;
					if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(playlist_index)) {
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						audioService.stopPlayback();
						if (audioCacheService != null) {
							audioCacheService.updateProgress(playlist.getUri(playlist_index), 0);
						}
						was_cleared = true;
					}
					else if (audioCacheService != null) {
						audioCacheService.updateProgress(playlist.getUri(playlist_index), 0);
						was_cleared = true;
					}
					if (was_cleared) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
							return true;
						}
					}
				}
				break;
			case MENU_CACHE_DELETE:
				if (playlist != null) {
					AudioItem audio_item = playlist.getItem(playlist_index);
					if (audio_item != null) {
						if (audioCacheService != null) {
							audioCacheService.deleteCachedFile(audio_item.uri);
							return true;
						}
						Intent intent = new Intent("com.mivorio.dev130378.app172387.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.mivorio.dev130378.app172387.extra.FROM_URI", audio_item.uri);
						startService(intent);
						return true;
					}
				}
				break;
			default:
				return super.onContextItemSelected(menu_item);
		}
		return true;
	}

	/**
	 * Maps one of the three RingtoneManager types to its display string and throws for any other
	 * value; every caller here passes one of the three.
	 */
	private String getSoundTypeName(int ringtone_type)
	{
		int res_id;
		switch (ringtone_type) {
			case RingtoneManager.TYPE_RINGTONE:
				res_id = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				res_id = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				res_id = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + ringtone_type);
		}
		return getString(res_id);
	}

	/**
	 * Example: "Radio" lowercased plus "_event" gives "radio_event".
	 */
	private static String getEventName()
	{
		String prefix = EVENT_NAME_PREFIX;
		String event_name = prefix.toLowerCase() + "_event";
		return event_name;
	}

	/**
	 * Builds an empty playlist shell with the same key as onCreate and hands it to the manager
	 * through setLoadedPlaylist before sending EXPAND. The manager fills it from the four
	 * resource arrays and saves it afterwards. The result arrives as PLAYLIST_EXPANDED.
	 */
	private void reloadPlaylist()
	{
		Intent intent = null;
		Context context = getApplicationContext();
		intent = new Intent("com.mivorio.dev130378.app172387.Radio32386.PlaylistManager.action.EXPAND", null, context, Radio32386_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.path = "Radio32386/radio_playlist_172387_130378_32386";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		Playlist.ShuffleMode shuffle_mode = getPlaylistOrder();
		expander.shuffleMode = shuffle_mode;
		// Expansion starts with repeat OFF; the receiver replaces it with the saved repeat mode
		// once PLAYLIST_EXPANDED arrives.
		expander.repeatMode = Playlist.RepeatMode.OFF;
		String class_name = getClass().getName();
		expander.id = class_name;
		Radio32386_PlaylistManager.setLoadedPlaylist(expander.build());
		intent.putExtra("com.mivorio.dev130378.app172387.PlaylistManager.extra.FILES_RES_ID", R.array.Radio32386_track_files);
		intent.putExtra("com.mivorio.dev130378.app172387.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio32386_track_titles);
		intent.putExtra("com.mivorio.dev130378.app172387.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio32386_track_descriptions);
		intent.putExtra("com.mivorio.dev130378.app172387.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio32386_track_types);
		intent.putExtra("com.mivorio.dev130378.app172387.PlaylistManager.extra.FILENAME", PLAYER_STATE_FILENAME);
		intent.putExtra("com.mivorio.dev130378.app172387.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		// Shows the refresh spinner now, or marks it wanted until the menu is built.
		updateRefreshAction();
	}

	/**
	 * Creates the adapter on the first call and repoints it afterwards, then scrolls to the
	 * position saved under "listIndex". Pending auto-play runs only when the service is stopped,
	 * or paused on a different playlist. The flags are cleared either way, so a busy service is
	 * never interrupted. Example: service playing another station leaves it playing and drops the
	 * request.
	 */
	private void refreshPlaylistView()
	{
		if (recyclerView == null) {
			return;
		}
		RecyclerView.Adapter adapter = recyclerView.getAdapter();
		if (adapter == null) {
			AudioListAdapter audio_adapter;
			audio_adapter = new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_radio32386);
			recyclerView.setAdapter(audio_adapter);
		}
		else {
			AudioListAdapter audio_adapter = (AudioListAdapter) adapter;
			if (audio_adapter != null) {
				audio_adapter.setPlaylist(playlist);
			}
		}

		SharedPreferences state = getPreferences(MODE_PRIVATE);
		if (state != null) {
			int first_visible_item_position = state.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(first_visible_item_position);
			}
		}
		if (playlist != null) {
			if (audioService != null) {
				if (autoPlayTrack >= 0) {
					// Track set to play when the playlist loads
					boolean playing_different_playlist = false;
					Playlist current_playlist = audioService.getPlaylist();
					playing_different_playlist = !playlist.isSameAs(current_playlist);
					if (audioService.isStopped() || (audioService.isPaused() && playing_different_playlist)) {
						playTrack(autoPlayTrack);
					}
					autoPlayTrack = -1;
					autoPlayPending = false;
					return;
				}
				else if (autoPlayPending) {
					// Play first track on list
					boolean playing_different_playlist = false;
					Playlist current_playlist = audioService.getPlaylist();
					playing_different_playlist = !playlist.isSameAs(current_playlist);
					if (audioService.isStopped() || (audioService.isPaused() && playing_different_playlist)) {
						playTrack(0);
					}
					autoPlayPending = false;
					return;
				}
			}
		}
	}

	/**
	 * Named preferences shared across screens, separate from getPreferences, which holds this
	 * activity's list position and player state.
	 */
	private SharedPreferences getPrefs()
	{
		return getSharedPreferences("com.mivorio.dev130378.app172387.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * Order of sources: the stored PLAYLIST_MODE name, then the local playlist, then the service,
	 * and SEQUENTIAL when none of them is available.
	 */
	private Playlist.ShuffleMode getPlaylistOrder()
	{
		Playlist.ShuffleMode shuffle_mode = getPrefs().contains("PLAYLIST_MODE") ? Playlist.ShuffleMode.valueOf(getPrefs().getString("PLAYLIST_MODE", null)) : null;
		if (shuffle_mode == null) {
			if (playlist != null) {
				shuffle_mode = playlist.shuffleMode;
			}
			else {
				if (audioService != null) {
					shuffle_mode = audioService.getShuffleMode();
				}
				else {
					shuffle_mode = Playlist.ShuffleMode.SEQUENTIAL;
				}
			}
		}
		return shuffle_mode;
	}

	/**
	 * Stores the first fully visible row, using 0 when none is fully visible, and the playlist's
	 * state and current index. Nothing is written before the layout manager exists.
	 */
	private void savePlaybackState()
	{
		int first_visible_item_position = 0;
		if (layoutManager != null) {
			first_visible_item_position = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (first_visible_item_position == RecyclerView.NO_POSITION) {
				first_visible_item_position = 0;
			}
			SharedPreferences state = getPreferences(MODE_PRIVATE);
			if (state != null) {
				SharedPreferences.Editor editor = state.edit();
				if (editor != null) {
					editor.putInt("listIndex", first_visible_item_position);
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
	 * True only when a service is bound and holds a playlist that isSameAs matches with this
	 * one. Most control updates are gated on it.
	 */
	private boolean isPlayingPlaylist()
	{
		boolean is_playing_playlist = false;
		if (audioService != null && playlist != null) {
			is_playing_playlist = playlist.isSameAs(audioService.getPlaylist());
		}
		return is_playing_playlist;
	}

	/**
	 * Before API 23 write access needs no grant, so the result is always true there.
	 */
	private boolean canWriteSettings()
	{
		boolean can_write_settings = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			can_write_settings = Settings.System.canWrite(this);
		}
		return can_write_settings;
	}

	/**
	 * Without a TelephonyManager the device is treated as having a phone radio.
	 */
	private boolean hasPhoneRadio()
	{
		TelephonyManager tel_manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		if (tel_manager != null) {
			return tel_manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
		}
		else {
			return true;
		}
	}

	/**
	 * With the refresh item present, the spinner layout is shown at once and nothing stays
	 * pending; without it, progressWanted makes onCreateOptionsMenu show the spinner later.
	 */
	private void updateRefreshAction()
	{
		boolean start_animation = true;
		if (refreshMenuItem != null) {
			MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
			start_animation = false;
		}
		progressWanted = start_animation;
	}

	/**
	 * Also clears any deferred request, so a later menu build shows no spinner.
	 */
	private void hideRefreshAnimation()
	{
		if (refreshMenuItem != null) {
			MenuItemCompat.setActionView(refreshMenuItem, null);
		}
		progressWanted = false;
	}

	/**
	 * Does nothing unless the service plays this playlist. The title is refetched only when the
	 * title view was cleared, as playTrack and onStop do. A position of -1 shows "0:00". While
	 * playing, progressUpdater is re-posted after removing any copy already queued, so only one
	 * one-second chain runs.
	 */
	private void updatePlaybackUi()
	{
		if (audioService != null && isPlayingPlaylist()) {
			if (audioService.isActive()) {
				if (trackTitleView == null) {
					setTrackTitle(audioService.getNowPlayingText());
				}
				int current_position = audioService.getPosition();
				String time_text = "0:00";
				if (current_position != -1) {
					time_text = TimeFormatter.format(current_position);
				}
				setTimeText(time_text);

				if (audioService.isPlaying()) {
					if (timeCurrentView != null) {
						timeCurrentView.removeCallbacks(progressUpdater);
						timeCurrentView.postDelayed(progressUpdater, 1000);
					}
				}
			}
			else {
				setTimeText("0:00");
			}
			boolean is_playing = audioService.isPlaying();
			updatePlayPauseButtons(is_playing);
		}
	}

	/**
	 * Appends whichever of album, artist and year exist in brackets, then the URI for remote
	 * items, and wraps the result in the listening_to string. Example: title "Song" with album "A"
	 * and artist "B" gives "Song (A, B)". An item with no title falls back to its URI; a null item
	 * gives an empty argument.
	 */
	private String buildNowPlayingText(AudioItem item)
	{
		String now_playing = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {

				String album = item.album;
				String artist = item.artist;
				String year = item.year;
				boolean has_album = album != null && album.length() > 0;
				boolean has_artist = artist != null && artist.length() > 0;
				boolean has_year = year != null && year.length() > 0;
				if (has_album || has_artist || has_year) {
					// Append the available metadata after the title.
					title += " (";
					if (has_album) {
						title += album;
						if (has_artist) {
							title += ", ";
							title += artist;
						}
						if (has_year) {
							title += ", ";
							title += year;
						}
					}
					else if (has_artist) {
						title += artist;
						if (has_year) {
							title += ", ";
							title += year;
						}
					}
					else if (has_year) {
						title += year;
					}
					title += ")";
				}
				if (item.isRemote()) {
					if (title.length() > 0) {
						title += " ";
					}
					title += item.uri;
				}
				now_playing = title;
			}
			else {
				String uri = item.uri;
				if (uri != null && uri.length() > 0) {
					now_playing = item.uri;
				}
			}
		}
		now_playing = getString(R.string.listening_to, now_playing);
		return now_playing;
	}

	/**
	 * Reschedules itself every 1000 ms while the service reports playing, so the chain ends on its
	 * own at pause or stop. It updates the seek bar when one exists and the time text in both
	 * cases.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public void run()
		{
			// the position of seekbar should be updated here
			if (audioService != null) {
				if (seekBar != null) {
					int current_position = audioService.getPosition();
					if (current_position != -1) {
						seekBar.setProgress(current_position);
						setTimeText(TimeFormatter.format(current_position));
					}
					else {
						seekBar.setProgress(current_position);
						setTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
				else {
					int current_position = audioService.getPosition();
					if (current_position != -1) {
						setTimeText(TimeFormatter.format(current_position));
					}
					else {
						setTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						timeCurrentView.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

	/**
	 * The playlist is handed over through setLoadedPlaylist before the SAVE intent is sent.
	 */
	private void savePlaylist()
	{
		Intent intent = new Intent("com.mivorio.dev130378.app172387.Radio32386.PlaylistManager.action.SAVE", null, this, Radio32386_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev130378.app172387.PlaylistManager.extra.FILENAME", PLAYER_STATE_FILENAME);
		// The playlist object is handed to the manager before the SAVE intent is started, and the
		// manager saves the last one set.
		Radio32386_PlaylistManager.setLoadedPlaylist(playlist);
		startService(intent);
	}

	private void setTrackTitle(String text)
	{
		// Stored before the view lookup so the text survives in instance state even without a
		// title view.
		statusText = text;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}

	/**
	 * Sets the current index, then acts only if the adapter has an item at that index and the
	 * service is known. It hands over the playlist and sends a play action with TRACK_INDEX. The
	 * title view is cleared so updatePlaybackUi refetches the now-playing text. It binds again
	 * when not bound; otherwise it refreshes the controls at once.
	 */
	private void playTrack(int track_index)
	{
		if (playlist != null) {
			playlist.setCurrentIndex(track_index);
		}
		AudioListAdapter audio_adapter = (AudioListAdapter) recyclerView.getAdapter();
		AudioItem audio_item = (audio_adapter != null) ? audio_adapter.getItem(track_index) : null;
		if (audio_item != null) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;
				audioService.setAutoPlay(false);
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.mivorio.dev130378.app172387.extra.TRACK_INDEX", track_index);
				startService(intent);
				trackTitleView = null;
				if (!serviceBound) {
					bindRequested = true;
					bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
				}
				else {
					updatePlaybackUi();
				}
			}
		}
	}

	// Keeps the service in line with a newly loaded copy of the playlist.
	private void alignServicePlaylist(Playlist new_copy)
	{
		// If the service's list does not match the local working copy and is not the same playlist
		// as new_copy, the method returns without touching the service. Otherwise the service's
		// index is kept when it still points at the service's current item. If not, new_copy is
		// searched by item, then by URI. Example: the service is on a track that is index 4 in
		// new_copy, so new_copy's current index becomes 4.
		if (audioService != null && new_copy != null) {
			Playlist service_list = audioService.getPlaylist();
			if (service_list != null) {
				Playlist.ensureInitialized();
				if (!service_list.matches(playlist)) {
					if (!service_list.isSameAs(new_copy)) {
						return;
					}
					// The service is playing an equivalent playlist that is not the local working copy.
					// Bring the current track of the two into alignment.
					int current_track = service_list.getCurrentIndex();
					if (current_track == -1 || !AudioItem.areSame(service_list.getItem(current_track), audioService.getCurrentItem())) {
						AudioItem song = audioService.getCurrentItem();
						if (song != null) {
							current_track = new_copy.indexOf(song);
							if (current_track == -1) {
								current_track = new_copy.indexOfUri(song.uri);
							}
						}
						else {
							current_track = -1;
						}
					}
					if (new_copy.isValidIndex(current_track)) {
						new_copy.setCurrentIndex(current_track);
					}
				}
				// The service's playback state is copied so the new copy reports the same state
				// before it replaces the service's list.
				new_copy.playbackState = audioService.getState();
			}
			audioService.setPlaylist(new_copy);
			audioService.playerType = 3;
		}
	}

	/**
	 * Returning from the write-settings page retries the pending assignment when access was
	 * granted and a request is still recorded; otherwise the pending state is released.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		switch (requestCode) {
			case REQUEST_CODE_WRITE_SETTINGS:
				if (canWriteSettings()) {
					// Check if caller is still waiting for this permission
					if (permissionRequestCode != -1 && pendingItemIndex != -1) {
						applySoundWithPermission(permissionRequestCode, pendingItemIndex);
					}
				}
				else {
					releasePendingPermission();
				}
				break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * -1 in both fields means no sound assignment is waiting.
	 */
	private void releasePendingPermission()
	{
		permissionRequestCode = -1;
		pendingItemIndex = -1;
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	/**
	 * Wires the controls and list, restores saved dialog and title state, and reads the auto-play
	 * index from the launch intent. Then, when the playlist manager is idle, it either asks it to
	 * load the saved playlist or builds the playlist straight from resources. When the manager is
	 * busy, its result arrives later as a broadcast.
	 */
	@Override
	public void onCreate(Bundle state)
	{
		super.onCreate(state);
		broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Radio32386_activity_title);
		// The control bar is a ViewStub filled with the radio controls layout and hidden if
		// inflation returns nothing.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.radio_controls);
			stub.setInflatedId(View.NO_ID);
			if (stub.inflate() == null) {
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
		// The list must exist here: later code calls recyclerView without checking it.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		if (accentColor == -1) {
			accentColor = AppColors.getDefaultColor(this);
		}
		boolean restoring_track_info;
		// A pending info fetch counts as restoring the dialog, which affects the load age chosen
		// below.
		if (state != null) {
			restoring_track_info = state.getBoolean("ShowingTrackInfo");
			showingTrackInfo = restoring_track_info;
			lastBadHtml = state.getString("LastBad7Html");
			pendingTrackItem = (AudioItem) state.getParcelable("GettingTrackInfo");
			if (pendingTrackItem != null) {
				restoring_track_info = true;
			}
			trackInfoTitle = state.getString("TrackInfoTitle");
			trackInfoAlbum = state.getString("TrackInfoAlbum");
			trackInfoArtist = state.getString("TrackInfoArtist");
			trackInfoYear = state.getString("TrackInfoYear");
			trackInfoShoutcast = state.getString("TrackInfoShoutcast");
			trackInfoDescription = state.getString("TrackInfoDescription");
			trackInfoScrollY = state.getInt("TrackInfoScrollY", 0);
			statusText = state.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			progressWanted = state.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = state.getBoolean("NeedRefreshAction");
			playlistExpandable = state.getBoolean("PlaylistIsExpandable");
		}
		else {
			restoring_track_info = false;
		}
		Intent intent = getIntent();
		if (intent != null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
		}
		autoPlayPending = false;
		if (!Radio32386_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio32386_track_types, R.array.Radio32386_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// 86400000 ms is 24 hours. When the track info dialog is showing or being
				// restored, the age passed is 0.
				startPlaylistLoad(!showingTrackInfo && !restoring_track_info ? 86400000L : 0L);
			}
			else {
				// Non-expandable playlists are built synchronously from the four resource arrays
				// and shown right away, with no manager round trip.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.path = "Radio32386/radio_playlist_172387_130378_32386";
				Playlist.PlaylistExpander loaded = expander.fromResources(this, R.array.Radio32386_track_files,
						R.array.Radio32386_track_titles, R.array.Radio32386_track_descriptions,
						R.array.Radio32386_track_types);
				loaded.source = Playlist.PlaylistSource.AUTOMATIC;
				loaded.shuffleMode = getPlaylistOrder();
				loaded.repeatMode = Playlist.RepeatMode.OFF;
				loaded.id = getClass().getName();
				playlist = loaded.build();
				refreshPlaylistView();
			}
		}
		else {
			if (state == null) {
				// Only on a fresh start; after recreation these flags come from the saved state.
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Radio32386_track_types, R.array.Radio32386_track_files);
			}
			// While expanding, the refresh spinner is requested again so the user sees work in
			// progress.
			if (Radio32386_PlaylistManager.isExpanding(this)) {
				updateRefreshAction();
			}
		}
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdLoader.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		// Rotation at creation, recorded in initialRotation.
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			initialRotation = display.getRotation();
		}
		applyTheme(-1);
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Radio32386_activity_title);
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	public void onItemClick(int playlist_index)
	{
		// Negative indexes are ignored; any other index starts that track.
		if (playlist_index < 0) {
			return;
		}
		// Play the selected track on this playlist
		playTrack(playlist_index);
		getEventName();
		getActivityTitleForAnalytics();
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Radio";
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	protected void onToolbarSwatchReady(int background_color, int text_color)
	{
		// A background color of -1 leaves the control bar's color alone; the text color is still
		// applied.
		if (background_color != -1) {
			toolbarColor = background_color;
			LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
			if (layout != null) {
				layout.setBackgroundColor(toolbarColor);
			}
		}
		applyTheme(text_color);
	}

	/**
	 * The track info dialog keeps its inflated view in trackInfoView, and both OK and cancel clear
	 * showingTrackInfo. The progress dialog's cancel stops a running info task and removes the
	 * dialog, but only if a task is pending.
	 */
	@Override
	protected Dialog onCreateDialog(final int id)
	{
		switch (id) {
			case DIALOG_TRACKINFO:
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				return new AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener()
						{
							@Override
							public void onCancel(DialogInterface dialog)
							{
								showingTrackInfo = false;
							}
						})
						.create();
			case DIALOG_PROGRESS:
				ProgressDialog prg_dlg = new ProgressDialog(this);
				prg_dlg.setMessage(getString(R.string.getting_track_info));
				prg_dlg.setIndeterminate(true);
				prg_dlg.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						if (pendingTask != null) {
							pendingTask.cancel(true);
							pendingTask = null;
							pendingTrackItem = null;
							removeDialog(DIALOG_PROGRESS);
						}
					}
				});
				return prg_dlg;
			default:
				return super.onCreateDialog(id);
		}
	}

	/**
	 * Fills the info dialog from the stored fields, showing each heading, divider and text only
	 * for a non-empty value. For the progress dialog it starts the fetch for pendingTrackItem:
	 * stream info for live streams, asset metadata for bundled files, or a remote query otherwise.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dlg)
	{
		super.onPrepareDialog(id, dlg);

		switch (id) {
			case DIALOG_TRACKINFO:
				if (showingTrackInfo && trackInfoView != null) {
					TextView tv = null;

					tv = (TextView) trackInfoView.findViewById(R.id.title_text);
					if (tv != null) {
						String title = "";
						if (trackInfoTitle == null || trackInfoTitle.length() == 0) {
							title = getString(R.string.track_has_no_title);
						}
						else {
							title = trackInfoTitle;
						}
						tv.setText(title);
					}
					View artist_heading = trackInfoView.findViewById(R.id.artist_heading);
					View artist_line = trackInfoView.findViewById(R.id.artist_line);
					tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if (artist_heading != null) {
							artist_heading.setVisibility(View.VISIBLE);
						}
						if (artist_line != null) {
							artist_line.setVisibility(View.VISIBLE);
						}
						if (tv != null) {
							tv.setText(trackInfoArtist);
							tv.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (artist_heading != null) {
							artist_heading.setVisibility(View.GONE);
						}
						if (artist_line != null) {
							artist_line.setVisibility(View.GONE);
						}
						if (tv != null) {
							tv.setVisibility(View.GONE);
						}
					}
					View album_heading = trackInfoView.findViewById(R.id.album_heading);
					View album_line = trackInfoView.findViewById(R.id.album_line);
					tv = (TextView) trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if (album_heading != null) {
							album_heading.setVisibility(View.VISIBLE);
						}
						if (album_line != null) {
							album_line.setVisibility(View.VISIBLE);
						}
						if (tv != null) {
							tv.setText(trackInfoAlbum);
							tv.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (album_heading != null) {
							album_heading.setVisibility(View.GONE);
						}
						if (album_line != null) {
							album_line.setVisibility(View.GONE);
						}
						if (tv != null) {
							tv.setVisibility(View.GONE);
						}
					}
					View year_heading = trackInfoView.findViewById(R.id.year_heading);
					View year_line = trackInfoView.findViewById(R.id.year_line);
					tv = (TextView) trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						if (year_heading != null) {
							year_heading.setVisibility(View.VISIBLE);
						}
						if (year_line != null) {
							year_line.setVisibility(View.VISIBLE);
						}
						if (tv != null) {
							tv.setText(trackInfoYear);
							tv.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (year_heading != null) {
							year_heading.setVisibility(View.GONE);
						}
						if (year_line != null) {
							year_line.setVisibility(View.GONE);
						}
						if (tv != null) {
							tv.setVisibility(View.GONE);
						}
					}
					View shoutcast_heading = trackInfoView.findViewById(R.id.shoutcast_heading);
					View shoutcast_line = trackInfoView.findViewById(R.id.shoutcast_line);
					tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						if (shoutcast_heading != null) {
							shoutcast_heading.setVisibility(View.VISIBLE);
						}
						if (shoutcast_line != null) {
							shoutcast_line.setVisibility(View.VISIBLE);
						}
						if (tv != null) {
							tv.setText(trackInfoShoutcast);
							tv.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (shoutcast_heading != null) {
							shoutcast_heading.setVisibility(View.GONE);
						}
						if (shoutcast_line != null) {
							shoutcast_line.setVisibility(View.GONE);
						}
						if (tv != null) {
							tv.setVisibility(View.GONE);
						}
					}
					View desc_heading = trackInfoView.findViewById(R.id.description_heading);
					View desc_line = trackInfoView.findViewById(R.id.description_line);
					tv = (TextView) trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
						if (desc_heading != null) {
							desc_heading.setVisibility(View.VISIBLE);
						}
						if (desc_line != null) {
							desc_line.setVisibility(View.VISIBLE);
						}
						if (tv != null) {
							tv.setText(trackInfoDescription);
							tv.setVisibility(View.VISIBLE);
							// Scrolling is posted so it runs after the dialog lays out; scrolling
							// earlier would be overridden by the layout pass.
							final ScrollView scroller = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
							if (scroller != null) {
								scroller.post(new Runnable()
								{
									@Override
									public void run()
									{
										scroller.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					}
					else {
						if (desc_heading != null) {
							desc_heading.setVisibility(View.GONE);
						}
						if (desc_line != null) {
							desc_line.setVisibility(View.GONE);
						}
						if (tv != null) {
							tv.setVisibility(View.GONE);
						}
					}
				}
				break;
			case DIALOG_PROGRESS:
				if (pendingTrackItem != null) {
					final AudioItem audio_item = pendingTrackItem;
					// A stream whose URI equals lastBadHtml is not queried again; its dialog opens
					// with empty stream info.
					if (audio_item.type.isLiveStream()) {
						// A stream whose last fetch failed is not fetched again.
						if (isDifferentFromLastHtml(audio_item.uri)) {
							pendingTrackItem = audio_item;
							StreamInfoTask stream_task = new StreamInfoTask(new Radio32386_ShoutcastListener(this, audio_item));
							pendingTask = stream_task;
							stream_task.execute(audio_item.uri);
						}
						else {
							// This stream already failed to return info
							showTrackInfo(audio_item, ShoutcastInfo.empty());
						}
					}
					else {
						pendingTrackItem = audio_item;
						TrackInfoCallback audio_metadata_listener = new Radio32386_TrackInfoCallback(this, audio_item);
						if (audio_item.isAsset()) {
							// Query local asset for metadata
							AudioMetadataTask metadata_task = new AudioMetadataTask(audio_metadata_listener);
							pendingTask = metadata_task;
							try {
								String scanned_url = audio_item.uri;
								String audio_folder = (playlist != null) ? playlist.folder : null;
								// Example: folder "music" and URI "a.mp3" open the asset
								// "music/a.mp3"; an empty or null folder uses the URI alone.
								if (audio_folder != null && !"".equals(audio_folder)) {
									scanned_url = audio_folder + "/" + audio_item.uri;
								}
								AssetFileDescriptor afd_track = getAssets().openFd(scanned_url);
								metadata_task.execute(afd_track);
							}
							catch (IOException e) {
								e.printStackTrace();
								pendingTask = null;
								pendingTrackItem = null;
								if (handler != null) {
									handler.post(new Radio32386_TrackInfoRunnable(this, audio_item));
								}
							}
						}
						else {
							// Query remote file for metadata
							RemoteTrackInfoTask remote_task = new RemoteTrackInfoTask(audio_metadata_listener);
							pendingTask = remote_task;
							remote_task.execute(audio_item.uri);
						}
					}
				}
				else {
					// Dismiss
					if (handler != null) {
						handler.post(new Radio32386_TrackInfoErrorRunnable(this));
					}
				}
				break;
		}
	}

	/**
	 * Shows the share action in the toolbar or removes it. The refresh item is kept only when
	 * needRefreshAction is set, and a spinner requested before the menu existed is started now.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);

		if (shareMenuVisible) {
			MenuItem share_item = menu.findItem(R.id.share);
			if (share_item != null) {
				share_item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (share_item != null) {
					share_item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					share_item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else {
			menu.removeItem(R.id.share);
		}

		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressWanted) {
				updateRefreshAction();
			}
		}
		else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	/**
	 * Every added item carries the playlist index as its id, which onContextItemSelected reads
	 * back. The ringtone entry also needs a phone radio, and invalid indexes get no items at all.
	 */
	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int index)
	{
		if (playlist != null) {
			if (playlist.isValidIndex(index)) {
				AudioItem audio_item = playlist.getItem(index);
				if (audio_item != null) {
					menu.setHeaderTitle(audio_item.title);
					menu.add(MENU_RESCAN_METADATA, index, 0, R.string.audio_context_menu_track_info);
				}
				else {
					menu.setHeaderTitle(R.string.audio_context_menu_title);
				}
				if (ringtoneAllowed) {
					if (hasPhoneRadio()) {
						menu.add(MENU_SET_RINGTONE, index, 0, R.string.audio_context_menu_ringtone);
					}
				}
				if (notificationAllowed) {
					menu.add(MENU_SET_NOTIFICATION, index, 0, R.string.audio_context_menu_notification_sound);
				}
				if (alarmAllowed) {
					menu.add(MENU_SET_ALARM, index, 0, R.string.audio_context_menu_alarm_sound);
				}
				if (shareAllowed) {
					menu.add(MENU_SHARE_TRACK, index, 0, R.string.audio_context_menu_share);
				}
			}
		}
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	protected boolean isParentReachable()
	{
		return activityHelper.isReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdLoader.load(this, layout);
	}

	/**
	 * Shuffle items, repeat items without a playlist, and unknown ids also go to the base class
	 * through action_was_handled being false.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean action_was_handled = true;
		Intent intent = null;
		int item_id = item.getItemId();
		switch (item_id) {
			case R.id.goto_current_track:
				// This screen reports that there is no current track to scroll to.
				String message = getString(R.string.no_current_track);
				Toast.makeText(this, message, Toast.LENGTH_LONG).show();
				break;
			case R.id.stop:
				if (audioService != null) {
					intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				break;
			case R.id.refresh:
				// Reload the playlist
				savePlaybackState();
				reloadPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				break;
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				action_was_handled = false;
				break;
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				action_was_handled = false;
				break;
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
				}
				else {
					action_was_handled = false;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				}
				else {
					action_was_handled = false;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				}
				else {
					action_was_handled = false;
				}
				break;
			case R.id.share:
				// Create share intent
				message = "";
				// An active service supplies the now-playing text, unless it is the no_track
				// string, plus the URI for remote tracks. Otherwise the playlist's current item is
				// used, and the app name when neither yields text.
				if (audioService != null && audioService.isActive()) {
					String track_title = audioService.getNowPlayingText();
					if (track_title != null && track_title.length() > 0) {
						if (!track_title.equals(getString(R.string.no_track))) {
							message = getString(R.string.listening_to, track_title);
						}
					}
					AudioItem current_track = audioService.getCurrentItem();
					if (current_track != null && current_track.isRemote()) {
						if (message.length() > 0) {
							message += " ";
						}
						message += current_track.uri;
					}
				}
				else {
					AudioItem stopped_track = null;
					if (playlist != null) {
						int track_index = playlist.getCurrentIndex();
						if (track_index != -1) {
							stopped_track = playlist.getCurrentItem();
							message = buildNowPlayingText(stopped_track);
						}
					}
				}
				if (message.length() == 0) {
					message = getString(R.string.listening_to, AppColors.getAppName(this, accentColor));
				}
				intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, message);
				startActivity(intent);
				break;
			default:
				action_was_handled = false;
				break;
		}

		return (action_was_handled) ? true : super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		// The list position and player state are written on every pause.
		savePlaybackState();
		retainingConfig = false;
	}

	/**
	 * Binds the audio service with a START action unless a bind is already pending, and binds the
	 * cache service. It registers the three receivers with the local broadcast manager and then
	 * refreshes the controls from the service.
	 */
	@Override
	protected void onStart()
	{
		super.onStart();
		streamType = PodcastPreferences.getPlayerType(this);
		if (!serviceBound && !bindRequested) {
			bindRequested = true;
			Intent service_intent = new Intent("com.mivorio.dev130378.app172387.audio.action.START", null, this, AudioService.class);
			service_intent.putExtra("com.mivorio.dev130378.app172387.extra.PLAYER_TYPE", 3);
			bindService(service_intent, serviceConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheBound) {
			bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
			cacheBound = true;
		}

		if (audioServiceReceiver == null) {
			IntentFilter filter = null;
			filter = new IntentFilter("com.mivorio.dev130378.app172387.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev130378.app172387.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev130378.app172387.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev130378.app172387.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev130378.app172387.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				broadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}
		if (setRingtoneReceiver == null) {
			IntentFilter filter = null;
			filter = new IntentFilter("com.mivorio.dev130378.app172387.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev130378.app172387.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				broadcastManager.registerReceiver(setRingtoneReceiver, filter);
			}
		}
		if (playlistManagerReceiver == null) {
			IntentFilter filter = null;
			filter = new IntentFilter("com.mivorio.dev130378.app172387.Radio32386.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev130378.app172387.Radio32386.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev130378.app172387.Radio32386.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev130378.app172387.Radio32386.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev130378.app172387.Radio32386.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				broadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}

		updatePlaybackUi();
	}

	@Override
	protected void onRestart()
	{
		// When the manager finished expanding while the screen was stopped, the expansion is
		// redone; when it only saved, the saved file is loaded again with the 24-hour age limit.
		super.onRestart();
		if (playlistExpandable) {
			AdLoader.reset();
			PlaylistStatus status = Radio32386_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				reloadPlaylist();
			}
			else if (status == PlaylistStatus.SAVED) {
				startPlaylistLoad(86400000L);
			}
		}
	}

	/**
	 * Saves the playlist before unbinding, unless the manager is already saving or expanding. It
	 * then cancels the sync task, unbinds both services, unregisters the receivers and stops the
	 * blinker. The time view is left visible, and cached views are dropped so they are looked up
	 * again.
	 */
	@Override
	protected void onStop()
	{
		super.onStop();
		if (playlistExpandable && !Radio32386_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}
		if (syncTask != null) {
			syncTask.cancel(true);
			syncTask = null;
		}
		if (serviceBound || bindRequested) {
			unbindService(serviceConnection);
			serviceBound = false;
			bindRequested = false;
		}
		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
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
		}
		if (timeCurrentView != null) {
			timeCurrentView.removeCallbacks(progressUpdater);
			timeCurrentView.setVisibility(View.VISIBLE);
		}
		trackTitleView = null;
		seekBar = null;
		hideRefreshAnimation();
	}

	@Override
	protected void onDestroy()
	{
		// A running info task is cancelled so it does not report into a destroyed activity.
		if (pendingTask != null) {
			pendingTask.cancel(true);
			pendingTask = null;
		}
		pendingTrackItem = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	public void onSaveInstanceState(Bundle state)
	{
		super.onSaveInstanceState(state);

		// Keys match those read in onCreate. The dialog's scroll position is read from the live
		// view only while the dialog is showing.
		if (pendingTrackItem != null) {
			state.putParcelable("GettingTrackInfo", pendingTrackItem);
		}
		state.putString("LastBad7Html", lastBadHtml);
		state.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View scroller = trackInfoView.findViewById(R.id.scrollview);
			if (scroller != null) {
				trackInfoScrollY = scroller.getScrollY();
				state.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		state.putString("TrackInfoTitle", trackInfoTitle);
		state.putString("TrackInfoAlbum", trackInfoAlbum);
		state.putString("TrackInfoArtist", trackInfoArtist);
		state.putString("TrackInfoYear", trackInfoYear);
		state.putString("TrackInfoShoutcast", trackInfoShoutcast);
		state.putString("TrackInfoDescription", trackInfoDescription);
		state.putBoolean("StartProgressWhenActionReady", progressWanted);
		state.putBoolean("NeedRefreshAction", needRefreshAction);
		state.putBoolean("PlaylistIsExpandable", playlistExpandable);
		state.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle state)
	{
		super.onRestoreInstanceState(state);
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Play hands the playlist to the service and plays its current index, or 0 without a playlist.
	 * Previous and next send service actions only while this playlist is playing; otherwise they
	 * just move the local selection. The repeat button cycles OFF, ONE_TRACK, ALL_TRACKS and back
	 * to OFF.
	 */
	@Override
	public void onClick(View v)
	{
		if (v == null) {
			return;
		}
		Intent intent = null;
		int id = v.getId();
		if (id == R.id.play) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;
				intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				int playlist_index = 0;
				if (playlist != null) {
					playlist_index = playlist.getCurrentIndex();
				}
				intent.putExtra("com.mivorio.dev130378.app172387.extra.TRACK_INDEX", playlist_index);
				intent.putExtra("com.mivorio.dev130378.app172387.extra.PLAYER_TYPE", 3);
				startService(intent);
				getEventName();
				getActivityTitleForAnalytics();
			}
		}
		else if (id == R.id.pause) {
			if (audioService != null) {
				intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(intent);
			}
		}
		else if (id == R.id.stop) {
			if (audioService != null) {
				intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
		}
		else if (id == R.id.prev) {
			if (isPlayingPlaylist()) {
				intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
				startService(intent);
			}
			else {
				// Change selection
				if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else {
					String message = getString(R.string.error_no_playlist);
					Toast.makeText(this, message, Toast.LENGTH_LONG).show();
				}
			}
		}
		else if (id == R.id.next) {
			if (isPlayingPlaylist()) {
				intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				startService(intent);
			}
			else {
				// Change selection
				if (playlist != null) {
					playlist.advance(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else {
					String message = getString(R.string.error_no_playlist);
					Toast.makeText(this, message, Toast.LENGTH_LONG).show();
				}
			}
		}
		else if (id == R.id.indicator_shuffle) {
			// The toggle is based on the effective order, so with no stored preference the
			// playlist's or the service's mode decides the direction.
			if (getPlaylistOrder() == Playlist.ShuffleMode.SEQUENTIAL) {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			}
			else {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		}
		else if (id == R.id.indicator_repeat) {
			Playlist.RepeatMode repeat_mode = getPlaylistRepeat();
			switch (repeat_mode) {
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

	// Listener for broadcasts from AudioCacheService
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}

	// Listener for broadcasts from AudioService
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// Every broadcast is ignored unless the service plays this playlist. For state
			// changes, the name is turned back into a PlaybackState with valueOf and the list is
			// redrawn after every change.
			final String action = intent.getAction();
			if (!isPlayingPlaylist()) {
				// Our playlist isn't currently active
				return;
			}
			if ("com.mivorio.dev130378.app172387.broadcast.STATE_CHANGED".equals(action)) {
				String state_name = intent.getStringExtra("com.mivorio.dev130378.app172387.extra.STATE");
				switch (AudioService.PlaybackState.valueOf(state_name)) {
					case Preparing:
						if (audioService != null) {
							String title = audioService.getNowPlayingText();
							setTrackTitle(title);
						}

						// Update the play/pause buttons immediately, without waiting for the prepared state.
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
					case Stopped:
						// The seek bar is looked up here because onStop clears the field.
						if (seekBar == null) {
							seekBar = (SeekBar) findViewById(R.id.seekbar);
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
						// A stop clears the title, except when it already shows the no_track text.
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					default:
						break;
				}
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.mivorio.dev130378.app172387.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int current_position = intent.getIntExtra("com.mivorio.dev130378.app172387.extra.SEEK_POSITION", 0);
					seekBar.setProgress(current_position);
					setTimeText(TimeFormatter.format(current_position));
				}
				else {
					int current_position = intent.getIntExtra("com.mivorio.dev130378.app172387.extra.SEEK_POSITION", 0);
					setTimeText(TimeFormatter.format(current_position));
				}
			}
			else if ("com.mivorio.dev130378.app172387.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// Empty text becomes the no_track string. Text arriving while the service is
				// stopped is blanked, unless the title already shows no_track.
				String display_text = intent.getStringExtra("com.mivorio.dev130378.app172387.extra.NOW_PLAYING_TEXT");
				if (display_text == null || display_text.length() == 0) {
					String title = getString(R.string.no_track);
					display_text = title;
				}
				else {
					// Ignore updates from a previous state
					if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							display_text = "";
						}
					}
				}
				setTrackTitle(display_text);
			}
			else if ("com.mivorio.dev130378.app172387.broadcast.TRACK_CHANGED".equals(action)) {
			}
			else if ("com.mivorio.dev130378.app172387.broadcast.ERROR".equals(action)) {
				String error_message = intent.getStringExtra("com.mivorio.dev130378.app172387.extra.ERROR_MESSAGE");
				if (error_message != null) {
					setTrackTitle(error_message);
				}
			}
		}
	}

	// Broadcast listener for messages from SetRingtoneService
	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();
			if ("com.mivorio.dev130378.app172387.SetRingtoneService.RINGTONE_SET".equals(action)) {
			}
			else if ("com.mivorio.dev130378.app172387.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	// Broadcast listener for messages from Playlist Manager
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// Turns manager broadcasts into a new working playlist, retries an expansion, or hides
			// the refresh spinner.
			final String action = intent.getAction();
			if ("com.mivorio.dev130378.app172387.Radio32386.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before playlist is replaced: the service is idle when it has no
				// playlist or one matching the old local copy. It stays false when no service is
				// bound, so the setPlaylist calls below never run without one.
				boolean was_idle = false;
				if (audioService != null) {
					Playlist current_playlist = audioService.getPlaylist();
					was_idle = (current_playlist == null || current_playlist.isSameAs(playlist));
				}
				Playlist.RepeatMode repeat_mode = getPlaylistRepeat();
				Playlist.ShuffleMode shuffle_mode = getPlaylistOrder();
				// Saved repeat and shuffle modes override those in the loaded copy before it is
				// aligned with the service, shown, saved and handed over.
				Playlist new_copy = Radio32386_PlaylistManager.getLoadedPlaylist();
				if (new_copy != null) {
					playlist = new_copy;
					playlist.repeatMode = repeat_mode;
					playlist.shuffleMode = shuffle_mode;
					alignServicePlaylist(playlist);
					refreshPlaylistView();
					savePlaylist();
					if (was_idle) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					updatePlaybackUi();
					if (audioService != null) {
						if (isPlayingPlaylist()) {
							if (audioService.getState() == AudioService.PlaybackState.Paused) {
								if (blinker != null) {
									blinker.start();
								}
							}
						}
					}
				}
			}
			else if ("com.mivorio.dev130378.app172387.Radio32386.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// A failed load falls back to expanding the playlist from resources.
				reloadPlaylist();
			}
			else if ("com.mivorio.dev130378.app172387.Radio32386.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean was_idle = false;
				if (audioService != null) {
					Playlist current_playlist = audioService.getPlaylist();
					was_idle = (current_playlist == null || current_playlist.isSameAs(playlist));
				}
				Playlist.RepeatMode repeat_mode = getPlaylistRepeat();
				Playlist.ShuffleMode shuffle_mode = getPlaylistOrder();
				// Same as a load, without saving here, because the expand request asked the
				// manager to save afterwards; the spinner is hidden either way.
				Playlist new_copy = Radio32386_PlaylistManager.getLoadedPlaylist();
				if (new_copy != null) {
					playlist = new_copy;
					playlist.repeatMode = repeat_mode;
					playlist.shuffleMode = shuffle_mode;
					alignServicePlaylist(playlist);
					refreshPlaylistView();
					if (was_idle) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}
				hideRefreshAnimation();
			}
			else if ("com.mivorio.dev130378.app172387.Radio32386.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			}
			else if ("com.mivorio.dev130378.app172387.Radio32386.PlaylistManager.broadcast.ERROR".equals(action)) {
				// Only an expansion error needs the spinner hidden; save and load errors leave the
				// screen as it is.
				String status_string = intent.getStringExtra("com.mivorio.dev130378.app172387.PlaylistManager.extra.STATUS");
				if (status_string != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(status_string);
					switch (status) {
						case ERROR_SAVING:
						case ERROR_LOADING:
							break;
						case ERROR_EXPANDING:
							hideRefreshAnimation();
							break;
						default:
							break;
					}
				}
			}
		}
	}
}
