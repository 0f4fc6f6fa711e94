/*
 * Runs a radio playlist screen: it shows a playlist of tracks in a RecyclerView, drives playback
 * through a bound AudioService and caching through a bound AudioCacheService, and offers per-track
 * actions such as an info dialog, sharing, downloading and setting a track as ringtone,
 * notification or alarm sound. The playlist is either built at once from resource arrays in
 * onCreate or arrives later from Radio6128_PlaylistManager as a PLAYLIST_LOADED or
 * PLAYLIST_EXPANDED local broadcast, handed over through the manager's static current-playlist
 * slot. When the activity and the service hold playlists with the same content, one instance is
 * kept so both refer to the same object. Services and receivers are bound and registered in
 * onStart and released in onStop, and playback changes reach the controls through
 * AudioServiceReceiver. Ringtone actions pass through write-settings and storage permission steps
 * that park the request in the pendingPermission fields until a result arrives.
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
 * Serves as the click listener for the transport buttons and as the row-click and context-menu
 * listener passed to AudioListAdapter in refreshPlaylistAdapter, so list gestures and button
 * presses all end up in this activity's methods.
 */
public class Radio6128 extends MivorioActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener
{
	private static boolean enabled = true;
	/**
	 * Shared by every instance; isParentReachable asks it whether the "material" parent can be
	 * reached from this activity.
	 */
	private static MivorioActivity.ParentChecker compatChecker = new MivorioActivity.ParentChecker();

	/**
	 * The value -1 means not yet resolved; onCreate replaces it with AppColors' default, and the
	 * share fallbacks pass it to AppColors.getAppName.
	 */
	int accentColor = -1;

	/**
	 * Last toolbar colour delivered by onToolbarSwatchReady, used as the background of the music
	 * controls.
	 */
	private int toolbarColor;

	/**
	 * A ringtone request waiting on a permission: the type is the menu code (1 ringtone, 2
	 * notification, 3 alarm) and the track is a playlist index. The value -1 in either field means
	 * nothing is pending; both are set together and cleared together.
	 */
	private int pendingPermissionType = -1;
	private int pendingPermissionTrack = -1;

	/**
	 * Reloaded from PodcastPreferences on each onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * One Toast is reused so that quick shuffle or repeat messages replace each other instead of
	 * queueing up.
	 */
	private Toast toast = null;
	/**
	 * Text and icon tint for the controls; applyToolbarColor overwrites both, from the toolbar
	 * theme or from the tabs colour.
	 */
	private int toolbarTextColor = 0xDFFFFFFF;
	private int toolbarColorResolved = 0xDFFFFFFF;

	/**
	 * State of the track-info dialog: showingTrackInfo is true while dialog 2 is up, and the track
	 * strings are the values it shows. All of them are written in onSaveInstanceState and read
	 * back in onCreate, so the dialog survives recreation.
	 */
	boolean showingTrackInfo;
	String trackTitle;
	String trackAlbum;
	String trackArtist;
	String trackYear;
	String trackShoutcast;
	String trackDescription;
	/**
	 * Vertical scroll of the dialog's description, taken on save and reapplied in onPrepareDialog.
	 */
	int trackInfoScrollY;
	/**
	 * Item whose info is being fetched for progress dialog 3. A non-null value after restore means
	 * a fetch was interrupted, which makes onCreate load the playlist with a cache age of zero.
	 */
	AudioItem gettingTrackItem;
	/**
	 * The running fetch, kept so the progress dialog's cancel handler and onDestroy can cancel it.
	 */
	TrackInfoTask trackInfoTask;
	private View trackInfoView;

	/**
	 * Last text put in the title area by setTrackTitle; it is compared with the no_track string to
	 * tell a status message from the placeholder.
	 */
	private String statusText;

	/**
	 * Per-action switches, checked both when the row context menu is built and again when an
	 * action is chosen.
	 */
	private boolean ringtoneAllowed = true;
	private boolean notificationAllowed = true;
	private boolean alarmAllowed = true;
	private boolean shareAllowed = true;
	private boolean shareMenuEnabled = true;

	/**
	 * Null until playerConnection connects; only onDestroy clears it, so it outlives the unbind in
	 * onStop.
	 */
	private AudioService musicService;
	private AudioCacheService audioCacheService;
	/**
	 * The Started flags record that bindService was already requested, so onStart does not bind
	 * twice while the connection is pending. onStop unbinds when either the Started or the Bound
	 * flag is set and then clears both.
	 */
	private boolean cacheServiceBound;
	private boolean cacheServiceStarted;
	private boolean serviceBound = false;
	private boolean serviceStarted = false;
	/**
	 * Visibility that the next blink applies to the current-time view; flipped on every blink.
	 */
	private boolean blinkVisible = false;
	/**
	 * Uri that isDifferentFromLastBad compares with before fetching stream info; volatile makes a
	 * write from another thread visible to the UI thread. It is saved and restored with the
	 * instance state.
	 */
	volatile String lastBadHtml;
	/**
	 * True when the playlist comes from Radio6128_PlaylistManager, loaded or expanded
	 * asynchronously, rather than being built directly from resources.
	 */
	private boolean playlistExpandable;
	/**
	 * Asks refreshPlaylistAdapter and the service connection to start track 0; onCreate resets it
	 * to false.
	 */
	private boolean pendingAutoPlay;

	/**
	 * True from onRetainCustomNonConfigurationInstance until the next onPause.
	 */
	private boolean retainingInstance;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	/**
	 * The refresh menu item; null when the menu has no refresh entry or has not been built yet.
	 */
	private MenuItem refreshItem;
	/**
	 * progressWhenReady is set when updateRefreshAction ran before the menu existed, so
	 * onCreateOptionsMenu shows the spinner later. refreshNeeded decides whether the refresh item
	 * stays in the menu at all.
	 */
	private boolean progressWhenReady;
	private boolean refreshNeeded;

	/**
	 * Created while the activity is constructed, so its posts run on that thread's looper;
	 * showTrackInfo and the error paths of onPrepareDialog post their dialog work here.
	 */
	private final Handler handler = new Handler();
	/**
	 * seekBar is only looked up in the Stopped state handler and is nulled in onStop; while it is
	 * null, progressRunnable and POSITION_CHANGED update only the time text.
	 */
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView titleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	private Playlist playlist;
	private PendingLoader playbackHelper;
	/**
	 * Reconciles cache entries with the playlist after the cache service connects; cancelled in
	 * onStop.
	 */
	private CacheSyncTask cacheSyncTask;

	/**
	 * Rotation of the default display captured in onCreate.
	 */
	private int startRotation = -1;

	/**
	 * Local broadcast receivers; onStart registers each only when its field is null, and onStop
	 * unregisters and nulls them, so each is registered at most once.
	 */
	private AudioServiceReceiver audioReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Track index from the launching intent's AutoPlayTrack extra, or -1; reset to -1 once acted
	 * on.
	 */
	private int autoPlayTrack = -1;

	/**
	 * Returns "radio_event", since the literal is lower-cased before the suffix is added.
	 */
	private static String getEventName()
	{
		return "Radio".toLowerCase() + "_event";
	}

	/**
	 * Builds the share text for one track and passes it through the listening_to format. For
	 * example, title "Song", artist "Band", no album and year "1999" give "Song (Band, 1999)".
	 * Without a title the uri alone is used, and a null item leaves the inner text empty.
	 */
	private String buildNowPlayingText(AudioItem item)
	{
		String text = "";

		if (item != null)
		{
			String title = item.title;
			if (title != null && title.length() > 0)
			{
				text = title;
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean haveArtist = (artist != null && artist.length() > 0);
				boolean haveAlbum = (album != null && album.length() > 0);
				boolean haveYear = (year != null && year.length() > 0);

				// The parenthesised part lists only the fields present, comma-separated, in
				// artist, album, year order; with none present no parentheses are added.
				if (haveArtist ||haveAlbum || haveYear)
				{
					text += " (";
					if (haveArtist)
					{
						text += artist;
						if (haveAlbum)
							text += ", " + album;
						if (haveYear)
							text += ", " + year;
					}
					else if (haveAlbum)
					{
						text += album;
						if (haveYear)
							text += ", " + year;
					}
					else if (haveYear)
						text += year;
					text += ")";
				}

				// Remote items get their uri appended, so the shared text points at the stream.
				if (item.isRemote())
				{
					if (text.length() > 0)
						text += " ";
					text += item.uri;
				}
			}
			else
			{
				String uri = item.uri;
				if (uri != null && uri.length() > 0)
					text = item.uri;
			}
		}

		String listening = getString(R.string.listening_to, text);
		return listening;
	}

	/**
	 * Before API 23 (M) writing system settings needs no runtime grant, so true is returned there.
	 */
	private boolean canWriteSettings()
	{
		boolean canWrite;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			canWrite = Settings.System.canWrite(this);
		}
		else
			canWrite = true;
		return canWrite;
	}

	/**
	 * Also returns true when no TelephonyManager is available; only a device that reports
	 * PHONE_TYPE_NONE gives false.
	 */
	private boolean hasPhoneService()
	{
		boolean hasService = true;

		// Without a phone type a ringtone cannot be set.
		TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		if (telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE)
			hasService = true;
		else
			hasService = false;
		return hasService;
	}

	/**
	 * False for a null uri and for the uri recorded in lastBadHtml; in that case onPrepareDialog
	 * skips the network fetch and shows empty stream info.
	 */
	private boolean isDifferentFromLastBad(String uri)
	{
		return uri != null && !uri.equals(lastBadHtml);
	}

	/**
	 * Asks Radio6128_PlaylistManager to load the saved JSON playlist if it is no older than maxAge
	 * milliseconds. The outcome arrives later as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
	 * broadcast to PlaylistManagerReceiver.
	 */
	private void loadPlaylist(long maxAge)
	{
		Intent intent = new Intent("com.mivorio.dev130378.app172387.Radio6128.PlaylistManager.action.LOAD", null, this, Radio6128_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev130378.app172387.PlaylistManager.extra.FILENAME", "Radio6128_playlist.json");
		intent.putExtra("com.mivorio.dev130378.app172387.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

	/**
	 * Row taps play that track through playTrack; negative positions such as
	 * RecyclerView.NO_POSITION are ignored.
	 */
	@Override
	public void onItemClick(int position)
	{
		if (position < 0)
			return;

		playTrack(position);
		getActivityTitleForAnalytics();
	}

	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int position)
	{
		// Each entry carries its action code as group ID and the row position as item ID;
		// onContextItemSelected decodes that pair. Group 6 is track info, 1 ringtone, 2
		// notification, 3 alarm and 4 share.
		if (playlist != null && playlist.isValidIndex(position))
		{
			AudioItem item = playlist.getItem(position);
			if (item != null)
			{
				menu.setHeaderTitle(item.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			}
			else
				menu.setHeaderTitle(R.string.audio_context_menu_title);

			// The ringtone entry is offered only on devices with a phone type, the same check that
			// setAsRingtone repeats.
			if (ringtoneAllowed && hasPhoneService())
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			if (notificationAllowed)
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			if (alarmAllowed)
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			if (shareAllowed)
				menu.add(4, position, 0, R.string.audio_context_menu_share);
		}
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Radio6128_activity_title);
	}

	/**
	 * Preferences file under an AudioActivity name holding PLAYLIST_MODE and REPEAT_MODE; unlike
	 * getPreferences, it is not tied to this activity class.
	 */
	private SharedPreferences getPlayerPreferences()
	{
		SharedPreferences preferences = getSharedPreferences("com.mivorio.dev130378.app172387.AudioActivity", Context.MODE_PRIVATE);
		return preferences;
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
		return compatChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Request code 50 is the one requestWriteSettingsPermission uses for the system
		// write-settings screen; the result code is ignored and canWriteSettings is checked again
		// instead.
		if (requestCode == 50)
		{
			// Check if now have permission to write and, if so, set ringtone if that is
			// what user was trying to do before having to get permission.
			if (canWriteSettings())
			{
				// Resuming the parked request may still need the storage permission, so it goes
				// through setRingtoneWithPermission rather than straight to setAsRingtone.
				if (pendingPermissionType != -1 && pendingPermissionTrack != -1)
					setRingtoneWithPermission(pendingPermissionType, pendingPermissionTrack);
			}
			else
			{
				pendingPermissionType = -1;
				pendingPermissionTrack = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	public void onClick(View view)
	{
		if (view != null)
		{
			int id = view.getId();
			// Play hands this activity's playlist to the service and starts at the playlist's
			// current index, or 0 without a playlist; player type 3 is set on the service and in
			// the intent.
			if (id == R.id.play)
			{
				if (musicService != null)
				{
					musicService.setPlaylist(playlist);
					musicService.playerType = 3;
					Intent intent = new Intent(musicService.getPlayAction(), null, this, musicService.getClass());
					intent.putExtra("com.mivorio.dev130378.app172387.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.mivorio.dev130378.app172387.extra.PLAYER_TYPE", 3);
					startService(intent);
					getActivityTitleForAnalytics();
				}
			}
			else if (id == R.id.pause)
			{
				if (musicService != null)
				{
					Intent intent = new Intent(musicService.getPauseAction(), null, this, musicService.getClass());
					startService(intent);
				}
			}
			else if (id == R.id.stop)
			{
				if (musicService != null)
				{
					Intent intent = new Intent(musicService.getStopAction(), null, this, musicService.getClass());
					startService(intent);
				}
			}
			else if (id == R.id.prev)
			{
				// When the service already plays this playlist, previous and next go to the
				// service; otherwise only the local current index moves and the list is redrawn to
				// show the new highlight.
				if (isPlayingCurrentPlaylist())
				{
					Intent intent = new Intent(musicService.getPreviousAction(), null, this, musicService.getClass());
					startService(intent);
				}
				else
				{
					if (playlist != null)
					{
						playlist.previous();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					}
					else
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (id == R.id.next)
			{
				if (isPlayingCurrentPlaylist())
				{
					Intent intent = new Intent(musicService.getNextAction(), null, this, musicService.getClass());
					startService(intent);
				}
				else
				{
					if (playlist != null)
					{
						playlist.advance(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					}
					else
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (id == R.id.indicator_shuffle)
			{
				// Shuffle toggles: SEQUENTIAL becomes SHUFFLE, and any other mode becomes
				// SEQUENTIAL.
				Playlist.ShuffleMode mode = getPlaylistMode();
				if (mode == Playlist.ShuffleMode.SEQUENTIAL)
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				else
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
			else if (id == R.id.indicator_repeat)
			{
				// Repeat cycles from OFF to ONE_TRACK to ALL_TRACKS and back to OFF; with no
				// playlist the cycle starts from OFF, so the first press gives ONE_TRACK.
				Playlist.RepeatMode mode = (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
				switch (mode)
				{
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

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		// The item ID is the playlist index of the selected track.
		int itemId = item.getItemId();
		// An item ID of -1 carries no playlist index, so the item goes to the superclass.
		if (itemId != -1)
		{
			// The group ID is the key for the action.
			int groupId = item.getGroupId();
			// Track info remembers the item and shows progress dialog 3; onPrepareDialog then
			// starts the fetch.
			if (groupId == 6)
			{
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(itemId);
					if (audioItem != null)
					{
						gettingTrackItem = audioItem;
						showDialog(3);
					}
				}
			}
			else if (groupId == 1)
			{
				// Ringtone, notification and alarm go through setRingtoneWithPermission when
				// settings are writable; otherwise the write-settings dialog parks the request,
				// and onActivityResult resumes it.
				if (ringtoneAllowed)
				{
					if (canWriteSettings())
						setRingtoneWithPermission(1, itemId);
					else
						requestWriteSettingsPermission(1, itemId);
				}
			}
			else if (groupId == 2)
			{
				if (notificationAllowed)
				{
					if (canWriteSettings())
						setRingtoneWithPermission(2, itemId);
					else
						requestWriteSettingsPermission(2, itemId);
				}
			}
			else if (groupId == 3)
			{
				if (alarmAllowed)
				{
					if (canWriteSettings())
						setRingtoneWithPermission(3, itemId);
					else
						requestWriteSettingsPermission(3, itemId);
				}
			}
			else if (groupId == 4)
			{
				// Sharing sends a text/plain ACTION_SEND built by buildNowPlayingText, using the
				// app name when the text is empty; startActivity runs only when an intent was
				// built.
				if (shareAllowed)
				{
					Intent intent = null;

					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(itemId);
						if (audioItem != null)
						{
							String text = buildNowPlayingText(audioItem);
							if (text.length() == 0)
								text = getString(R.string.listening_to, AppColors.getAppName(this, accentColor));
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, text);
						}
						else
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					}
					else
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

					if (intent != null)
						startActivity(intent);
				}
			}
			else if (groupId == 11)
			{
				// Download then play: a PendingIntent that starts AudioService's PLAY for this
				// index is handed to the cache for when the file is ready. Live streams and items
				// that are not downloadable are skipped.
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(itemId);
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
					{
						// Separate RequestCodes values keep this PendingIntent and the nested load
						// PendingIntent apart, since PendingIntent.getService with an equal intent
						// and request code returns the existing one.
						int resultId = RequestCodes.next();
						Playlist currentPlaylist = playlist;
						String title = audioItem.title;
						Intent intent = new Intent("com.mivorio.dev130378.app172387.audio.action.PLAY", null, this, AudioService.class);
						intent.putExtra("com.mivorio.dev130378.app172387.extra.TRACK_INDEX", itemId);
						intent.putExtra("com.mivorio.dev130378.app172387.extra.PLAYER_TYPE", 3);
						if (currentPlaylist != null)
							intent.putExtra("com.mivorio.dev130378.app172387.extra.PLAYLIST_ID", currentPlaylist.id);
						// The manager prefix and a PendingIntent for the LOAD intent let the
						// service reach this playlist's manager and reload the saved JSON
						// playlist.
						intent.putExtra("com.mivorio.dev130378.app172387.extra.PLAYLIST_MANAGER_PREFIX", Radio6128_PlaylistManager.getActionPrefix());
						if (title != null && !title.isEmpty())
							intent.putExtra("com.mivorio.dev130378.app172387.extra.TITLE", title);

						Intent loadIntent = Radio6128_PlaylistManager.createLoadIntent(this, "Radio6128_playlist.json");
						intent.putExtra("com.mivorio.dev130378.app172387.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
						PendingIntent pendingIntent = PendingIntent.getService(this, resultId, intent, 0);

						if (pendingIntent != null)
						{
							// With a bound cache service the call is direct; otherwise the same
							// request goes out as a DOWNLOAD intent with AUTOPLAY true and the
							// PendingIntent attached.
							if (audioCacheService != null)
								audioCacheService.download(audioItem.uri, false, true, pendingIntent);
							else
							{
								Intent downloadIntent = new Intent("com.mivorio.dev130378.app172387.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("com.mivorio.dev130378.app172387.extra.FROM_URI", audioItem.uri);
								downloadIntent.putExtra("com.mivorio.dev130378.app172387.extra.AUTOPLAY", true);
								downloadIntent.putExtra("com.mivorio.dev130378.app172387.extra.AUTOPLAY_INTENT", pendingIntent);
								startService(downloadIntent);
							}
							getActivityTitleForAnalytics();
						}
						else
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
					}
				}
			}
			else if (groupId == 12)
			{
				// Download without autoplay; the same live-stream and downloadable checks apply.
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(itemId);
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
					{
						if (audioCacheService != null)
							audioCacheService.downloadFile(audioItem.uri);
						else
						{
							Intent downloadIntent = new Intent("com.mivorio.dev130378.app172387.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("com.mivorio.dev130378.app172387.extra.FROM_URI", audioItem.uri);
							downloadIntent.putExtra("com.mivorio.dev130378.app172387.extra.AUTOPLAY", false);
							startService(downloadIntent);
						}
					}
				}
			}
			else if (groupId == 13)
			{
				// Cancelling needs the bound cache service; without it nothing happens, but the
				// event still counts as handled.
				if (playlist != null && audioCacheService != null)
				{
					AudioItem audioItem = playlist.getItem(itemId);
					if (audioItem != null)
						audioCacheService.cancelDownload(audioItem.uri);
				}
			}
			else if (groupId == 14 || groupId == 15)
			{
				// Groups 14 and 15 both play the track.
				playTrack(itemId);
				getActivityTitleForAnalytics();
			}
			else if (groupId == 16)
			{
				// Pause (16) and stop (17) act only when the chosen row is the current track of
				// the service's own playlist; autoplay is switched off first.
				if (musicService != null && playlist != null)
				{
					if (playlist.isSameAs(musicService.getPlaylist()) && playlist.isCurrentIndex(itemId))
					{
						musicService.playerType = 3;
						musicService.setAutoPlay(false);
						Intent intent = new Intent(musicService.getPauseAction(), null, this, musicService.getClass());
						startService(intent);
					}
				}
			}
			else if (groupId == 17)
			{
				if (musicService != null && playlist != null)
				{
					if (playlist.isSameAs(musicService.getPlaylist()) && playlist.isCurrentIndex(itemId))
					{
						musicService.playerType = 3;
						musicService.setAutoPlay(false);
						Intent intent = new Intent(musicService.getStopAction(), null, this, musicService.getClass());
						startService(intent);
					}
				}
			}
			else if (groupId == 18)
			{
				// Deleting the current track stops playback directly on the service; the cached
				// progress for the uri is reset to 0, and the list is redrawn when either change
				// happened.
				if (musicService != null && playlist != null)
				{
					boolean deleteCurrent = (playlist.isSameAs(musicService.getPlaylist()) && playlist.isCurrentIndex(itemId));
					if (deleteCurrent)
					{
						musicService.playerType = 3;
						musicService.setAutoPlay(false);
						musicService.stopPlayback();
					}

					boolean updateAdapter = deleteCurrent;
					if (audioCacheService != null)
					{
						String uri = playlist.getUri(itemId);
						audioCacheService.updateProgress(uri, 0);
						updateAdapter = true;
					}

					if (updateAdapter)
					{
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					}
				}
			}
			else if (groupId == 19)
			{
				// Removes the cached file directly, or through a DELETE intent to
				// AudioCacheService when the cache is not bound.
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(itemId);
					if (audioItem != null)
					{
						if (audioCacheService != null)
							audioCacheService.deleteCachedFile(audioItem.uri);
						else
						{
							Intent deleteIntent = new Intent("com.mivorio.dev130378.app172387.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							deleteIntent.putExtra("com.mivorio.dev130378.app172387.extra.FROM_URI", audioItem.uri);
							startService(deleteIntent);
						}
					}
				}
			}
			else
				return super.onContextItemSelected(item);

			// Each recognised group consumes the event; unknown groups were already passed to the
			// superclass above.
			return true;
		}

		return super.onContextItemSelected(item);
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Radio6128_activity_title);

		// The radio controls layout is inflated into the music_controls stub; NO_ID keeps the
		// inflated layout's own ID, and a failed inflate hides the stub.
		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		if (stub != null)
		{
			stub.setLayoutResource(R.layout.radio_controls);
			stub.setInflatedId(View.NO_ID);
			if (stub.inflate() == null)
				stub.setVisibility(View.GONE);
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

		// recyclerView is not null-checked, so the content layout has to contain R.id.recycler.
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// Only replaced while still unset (-1).
		if (accentColor == -1)
			accentColor = AppColors.getDefaultColor(this);
		boolean resuming = false;

		// Restores the track-info dialog and refresh-action state written by onSaveInstanceState;
		// the title is shown again through setTrackTitle, which also refills statusText.
		if (savedInstanceState != null)
		{
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			gettingTrackItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			if (gettingTrackItem != null)
				resuming = true;
			trackTitle = savedInstanceState.getString("TrackInfoTitle");
			trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackArtist = savedInstanceState.getString("TrackInfoArtist");
			trackYear = savedInstanceState.getString("TrackInfoYear");
			trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
				setTrackTitle(statusText);

			progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent intent = getIntent();
		if (intent != null)
		{
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
		}

		pendingAutoPlay = false;

		// With the manager idle, an expandable playlist is loaded from its saved JSON, accepting a
		// copy up to 86400000 ms (24 hours) old, or forcing a fresh one (age 0) while the info
		// dialog is showing or a fetch is resumed. Otherwise the playlist is built synchronously
		// from the resource arrays and shown at once.
		if (Radio6128_PlaylistManager.isLoading(this) == false)
		{
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio6128_track_types, R.array.Radio6128_track_files);
			if (playlistExpandable)
			{
				refreshNeeded = true;
				long maxCacheAge = (showingTrackInfo || resuming) ? 0L : 86400000L;
				loadPlaylist(maxCacheAge);
			}
			else
			{
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.path = "Radio6128/radio_playlist_172387_130378_6128";
				expander = expander.fromResources(this, R.array.Radio6128_track_files, R.array.Radio6128_track_titles, R.array.Radio6128_track_descriptions, R.array.Radio6128_track_types);
				expander.source = Playlist.PlaylistSource.AUTOMATIC;
				expander.shuffleMode = getPlaylistMode();
				expander.repeatMode = Playlist.RepeatMode.OFF;
				expander.id = getClass().getName();
				playlist = expander.build();

				refreshPlaylistAdapter();
			}
		}
		else
		{
			// The manager is already loading, so the playlist will arrive by broadcast; a fresh
			// start only recomputes the flags, and the spinner is shown while it is expanding.
			if (savedInstanceState == null)
			{
				playlistExpandable = Playlist.isExpandable(this, R.array.Radio6128_track_types, R.array.Radio6128_track_files);
				refreshNeeded = playlistExpandable;
			}

			boolean expanding = Radio6128_PlaylistManager.isExpanding(this);
			if (expanding)
				updateRefreshAction();
		}

		// Set the volume control stream to control music with the correct volume.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Loads a content ad into contentAdLayout; onDelayedAdLoad repeats this later.
		LinearLayout contentAdLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdLoader.load(this, contentAdLayout);

		WindowManager windowManager = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
		Display display = windowManager.getDefaultDisplay();
		if (display != null)
			startRotation = display.getRotation();

		// Passing -1 makes applyToolbarColor take its text colour from the toolbar theme.
		applyToolbarColor(-1);
	}

	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog;

		// Dialog 2 shows track info; its view is kept in trackInfoView so onPrepareDialog can fill
		// it each time and onSaveInstanceState can read its scroll. Both OK and cancel clear
		// showingTrackInfo.
		if (id == 2)
		{
			LayoutInflater inflater = LayoutInflater.from(this);
			trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

			dialog = new android.support.v7.app.AlertDialog.Builder(this)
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
		}
		else if (id == 3)
		{
			// Dialog 3 is the indeterminate spinner. Cancelling it cancels the running fetch and
			// removes the dialog, so the next showDialog(3) creates a fresh one and
			// onPrepareDialog starts a new fetch.
			ProgressDialog progressDialog = new ProgressDialog(this);
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
			{
				@Override
				public void onCancel(DialogInterface currentDialog)
				{
					if (trackInfoTask != null)
					{
						trackInfoTask.cancel(true);
						trackInfoTask = null;
						gettingTrackItem = null;

						removeDialog(3);
					}
				}
			});
			dialog = progressDialog;
		}
		else
			dialog = super.onCreateDialog(id);

		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);

		// With sharing enabled the share item is forced onto the toolbar with its icon; otherwise
		// it is removed.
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
			menu.removeItem(R.id.share);

		// The refresh item stays only for playlists that can be refreshed; if a refresh began
		// before the menu existed, its spinner is shown now.
		if (refreshNeeded)
		{
			refreshItem = menu.findItem(R.id.refresh);
			if (progressWhenReady)
				updateRefreshAction();
		}
		else
		{
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		boolean result = super.onCreateOptionsMenu(inflater, menu, true);
		return result;
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		LinearLayout contentAdLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdLoader.load(this, contentAdLayout);
	}

	/**
	 * The in-flight info fetch is cancelled and the item and service references are dropped as the
	 * activity is destroyed.
	 */
	@Override
	protected void onDestroy()
	{
		if (trackInfoTask != null)
		{
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		gettingTrackItem = null;

		musicService = null;

		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled;
		int itemId = item.getItemId();
		// goto_current_track only shows the no_current_track toast here.
		if (itemId == R.id.goto_current_track)
		{
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			handled = true;
		}
		else if (itemId == R.id.shuffle_mode_on)
		{
			// Shuffle items leave handled false, so after the mode is saved the superclass still
			// receives the item.
			handled = false;
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
		}
		else if (itemId == R.id.shuffle_mode_off)
		{
			handled = false;
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
		}
		else if (itemId == R.id.repeat_mode_off)
		{
			// Repeat items count as handled only with a playlist; without one setRepeatMode is not
			// called and the superclass receives the item.
			if (playlist != null)
			{
				handled = true;
				setRepeatMode(Playlist.RepeatMode.OFF, null);
			}
			else
				handled = false;
		}
		else if (itemId == R.id.repeat_mode_single)
		{
			if (playlist != null)
			{
				handled = true;
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
			}
			else
				handled = false;
		}
		else if (itemId == R.id.repeat_mode_all)
		{
			if (playlist != null)
			{
				handled = true;
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
			}
			else
				handled = false;
		}
		else if (itemId == R.id.refresh)
		{
			// Refresh first records list position and playback state, then asks the manager to
			// rebuild the playlist, which shows the spinner.
			savePlaybackState();
			expandPlaylist();
			handled = true;

			getActivityTitleForAnalytics();
		}
		else if (itemId == R.id.share)
		{
			String text = "";
			// While the service is active the text comes from its now-playing text, unless that is
			// the no_track placeholder, and remote current items add their uri. Otherwise the
			// playlist's current item is used, and with nothing at all the app name.
			if (musicService != null && musicService.isActive())
			{
				// This is really the status bar text...
				String nowPlaying = musicService.getNowPlayingText();
				if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track)))
					text = getString(R.string.listening_to, nowPlaying);

				// ...but we need it with the URI so get the AudioItem.
				AudioItem currentItem = musicService.getCurrentItem();
				if (currentItem != null)
				{
					if (currentItem.isRemote())
					{
						if (text.length() > 0)
							text += " ";
						text += currentItem.uri;
					}
				}
			}
			else if (playlist != null && playlist.getCurrentIndex() != -1)
			{
				AudioItem currentItem = playlist.getCurrentItem();
				String nowPlaying = buildNowPlayingText(currentItem);
				text = nowPlaying;
			}

			if (text.length() == 0)
				text = getString(R.string.listening_to, AppColors.getAppName(this, accentColor));
			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, text);
			startActivity(intent);
			handled = true;
		}
		else if (itemId == R.id.stop)
		{
			// Stop counts as handled even without a bound service.
			if (musicService != null)
			{
				Intent intent = new Intent(musicService.getStopAction(), null, this, musicService.getClass());
				startService(intent);
				handled = true;
			}
			else
				handled = true;
		}
		else
			handled = false;

		// True should be returned here if the menu item has been handled here.
		if (!handled)
		{
			if (super.onOptionsItemSelected(item))
				handled = true;
			else
				handled = false;
		}

		return handled;
	}

	@Override
	protected void onPause()
	{
		super.onPause();

		// List and playback position are saved each time the activity leaves the foreground.
		savePlaybackState();
		retainingInstance = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);

		// Each section (artist, album, year, stream stats, description) shows its heading, divider
		// and text only when its value is non-empty and hides all three otherwise; a missing title
		// shows track_has_no_title.
		if (id == 2)
		{
			if (showingTrackInfo && trackInfoView != null)
			{
				TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);
				if (textView != null)
				{
					String text;
					if (trackTitle != null && trackTitle.length() > 0)
						text = trackTitle;
					else
						text = getString(R.string.track_has_no_title);
					textView.setText(text);
				}

				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artist = (TextView)trackInfoView.findViewById(R.id.artist_text);
				if (trackArtist != null && trackArtist.length() > 0)
				{
					if (artistHeading != null)
						artistHeading.setVisibility(View.VISIBLE);
					if (artistLine != null)
						artistLine.setVisibility(View.VISIBLE);
					if (artist != null)
					{
						artist.setText(trackArtist);
						artist.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (artistHeading != null)
						artistHeading.setVisibility(View.GONE);
					if (artistLine != null)
						artistLine.setVisibility(View.GONE);
					if (artist != null)
						artist.setVisibility(View.GONE);
				}

				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView album = (TextView)trackInfoView.findViewById(R.id.album_text);
				if (trackAlbum != null && trackAlbum.length() > 0)
				{
					if (albumHeading != null)
						albumHeading.setVisibility(View.VISIBLE);
					if (albumLine != null)
						albumLine.setVisibility(View.VISIBLE);
					if (album != null)
					{
						album.setText(trackAlbum);
						album.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (albumHeading != null)
						albumHeading.setVisibility(View.GONE);
					if (albumLine != null)
						albumLine.setVisibility(View.GONE);
					if (album != null)
						album.setVisibility(View.GONE);
				}

				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView year = (TextView)trackInfoView.findViewById(R.id.year_text);
				if (trackYear != null && trackYear.length() > 0)
				{
					if (yearHeading != null)
						yearHeading.setVisibility(View.VISIBLE);
					if (yearLine != null)
						yearLine.setVisibility(View.VISIBLE);
					if (year != null)
					{
						year.setText(trackYear);
						year.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (yearHeading != null)
						yearHeading.setVisibility(View.GONE);
					if (yearLine != null)
						yearLine.setVisibility(View.GONE);
					if (year != null)
						year.setVisibility(View.GONE);
				}

				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcast = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackShoutcast != null && trackShoutcast.length() > 0)
				{
					if (shoutcastHeading != null)
						shoutcastHeading.setVisibility(View.VISIBLE);
					if (shoutcastLine != null)
						shoutcastLine.setVisibility(View.VISIBLE);
					if (shoutcast != null)
					{
						shoutcast.setText(trackShoutcast);
						shoutcast.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (shoutcastHeading != null)
						shoutcastHeading.setVisibility(View.GONE);
					if (shoutcastLine != null)
						shoutcastLine.setVisibility(View.GONE);
					if (shoutcast != null)
						shoutcast.setVisibility(View.GONE);
				}

				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView description = (TextView)trackInfoView.findViewById(R.id.description_text);
				if (trackDescription != null && trackDescription.length() > 0)
				{
					if (descriptionHeading != null)
						descriptionHeading.setVisibility(View.VISIBLE);
					if (descriptionLine != null)
						descriptionLine.setVisibility(View.VISIBLE);
					if (description != null)
					{
						description.setText(trackDescription);
						description.setVisibility(View.VISIBLE);

						final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null)
						{
							// The scroll is posted so it runs after the newly set text has been
							// laid out.
							scrollView.post(new Runnable()
							{
								@Override
								public void run()
								{
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				}
				else
				{
					if (descriptionHeading != null)
						descriptionHeading.setVisibility(View.GONE);
					if (descriptionLine != null)
						descriptionLine.setVisibility(View.GONE);
					if (description != null)
						description.setVisibility(View.GONE);
				}
			}
		}
		else if (id == 3)
		{
			// Dialog 3 starts a fetch each time it is prepared: live streams query stream info
			// unless the uri is the last bad one, assets read metadata from the APK, and other
			// items are fetched remotely. Results come back through the Radio6128 listener
			// objects.
			final AudioItem item = gettingTrackItem;
			if (item != null)
			{
				if (item.type.isLiveStream())
				{
					if (isDifferentFromLastBad(item.uri))
					{
						gettingTrackItem = item;
						StreamInfoTask.ResultListener listener = new Radio6128_ShoutcastListener(this, item);
						StreamInfoTask fetchTask = new StreamInfoTask(listener);
						trackInfoTask = fetchTask;
						fetchTask.execute(item.uri);
					}
					else
						showTrackInfo(item, ShoutcastInfo.empty());
				}
				else
				{
					gettingTrackItem = item;
					TrackInfoCallback listener = new Radio6128_TrackInfoCallback(this, item);

					if (item.isAsset())
					{
						AudioMetadataTask metadataTask = new AudioMetadataTask(listener);
						trackInfoTask = metadataTask;

						try
						{
							String name = item.uri;
							String folder = playlist != null ? playlist.folder : null;
							// The asset path joins the playlist folder and the uri; for example
							// folder "tracks" and uri "a.mp3" give "tracks/a.mp3", and without a
							// folder the uri is used alone.
							String path = (folder != null && !"".equals(folder)) ? folder + "/" + name : name;
							metadataTask.execute(getAssets().openFd(path));
						}
						catch (IOException e)
						{
							// When the asset cannot be opened, the fetch state is cleared and a
							// Radio6128_TrackInfoRunnable for the item is posted to the handler.
							e.printStackTrace();
							trackInfoTask = null;
							gettingTrackItem = null;

							if (handler != null)
							{
								handler.post(new Radio6128_TrackInfoRunnable(this, item));
							}
						}
						// Returns so that the remote task below is not also started for an asset.
						return;
					}

					RemoteTrackInfoTask remoteTask = new RemoteTrackInfoTask(listener);
					trackInfoTask = remoteTask;
					remoteTask.execute(item.uri);
				}
			}
			else
			{
				// With no item to fetch, the error runnable is posted instead.
				if (handler != null)
				{
					handler.post(new Radio6128_TrackInfoErrorRunnable(this));
				}
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		boolean result = super.onPrepareOptionsMenu(menu);
		return result;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
	{
		// Request codes 1, 2 and 3 are the ringtone types that setRingtoneWithPermission passed to
		// requestPermissions; a grant sets the tone for the parked track, and a denial does
		// nothing.
		switch (requestCode)
		{
			case 1:
			{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setAsRingtone(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
			}
			break;

			case 2:
			{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setAsRingtone(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;

			case 3:
			{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setAsRingtone(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
			}
			break;

			default:
			{
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			}
			break;
		}

		// The parked request is cleared after every result, granted or not.
		pendingPermissionType = -1;
		pendingPermissionTrack = -1;
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();

		// On return to the foreground an expandable playlist is refreshed: re-expanded if its
		// status is EXPANDED, reloaded with a 24-hour limit if SAVED; other statuses do nothing.
		if (playlistExpandable)
		{
			AdLoader.reset();

			PlaylistStatus status = Radio6128_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED)
				expandPlaylist();
			else if (status == PlaylistStatus.SAVED)
				loadPlaylist(86400000L);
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
		// Marks that a configuration change is retaining the instance; onPause clears the mark.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();

	}

	@Override
	public void onSaveInstanceState(Bundle savedData)
	{
		super.onSaveInstanceState(savedData);
		// The dialog scroll is read from the live view only while the dialog is showing; otherwise
		// no scroll value is written.
		if (gettingTrackItem != null)
			savedData.putParcelable("GettingTrackInfo", gettingTrackItem);
		savedData.putString("LastBad7Html", lastBadHtml);
		savedData.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null)
		{
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null)
			{
				trackInfoScrollY = scrollView.getScrollY();
				savedData.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		savedData.putString("TrackInfoTitle", trackTitle);
		savedData.putString("TrackInfoAlbum", trackAlbum);
		savedData.putString("TrackInfoArtist", trackArtist);
		savedData.putString("TrackInfoYear", trackYear);
		savedData.putString("TrackInfoShoutcast", trackShoutcast);
		savedData.putString("TrackInfoDescription", trackDescription);
		savedData.putBoolean("StartProgressWhenActionReady", progressWhenReady);
		savedData.putBoolean("NeedRefreshAction", refreshNeeded);
		savedData.putBoolean("PlaylistIsExpandable", playlistExpandable);
		savedData.putString("StatusText", statusText);
	}

	@Override
	protected void onStart()
	{
		super.onStart();

		// Check for type change...
		playerType = PodcastPreferences.getPlayerType(this);

		// Binding with the START action and player type 3 creates the audio service if needed;
		// playerConnection completes the setup asynchronously.
		if (serviceBound == false && serviceStarted == false)
		{
			serviceStarted = true;
			Intent serviceIntent = new Intent("com.mivorio.dev130378.app172387.audio.action.START", null, this, AudioService.class);
			serviceIntent.putExtra("com.mivorio.dev130378.app172387.extra.PLAYER_TYPE", 3);
			bindService(serviceIntent, playerConnection, Context.BIND_AUTO_CREATE);
		}
		// The cache service is bound without an action; cacheConnection loads its data and starts
		// CacheSyncTask.
		if (!cacheServiceBound && !cacheServiceStarted)
		{
			cacheServiceStarted = true;
			bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}

		// The audio receiver listens for state, now-playing text, position, track and error
		// broadcasts through LocalBroadcastManager, so only broadcasts sent inside this app
		// arrive.
		if (audioReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.mivorio.dev130378.app172387.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev130378.app172387.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev130378.app172387.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev130378.app172387.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev130378.app172387.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null)
				broadcastManager.registerReceiver(audioReceiver, filter);
		}

		if (ringtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.mivorio.dev130378.app172387.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev130378.app172387.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
		}

		if (playlistReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.mivorio.dev130378.app172387.Radio6128.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev130378.app172387.Radio6128.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev130378.app172387.Radio6128.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev130378.app172387.Radio6128.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev130378.app172387.Radio6128.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null)
				broadcastManager.registerReceiver(playlistReceiver, filter);
		}

		// On first start musicService is still null and this does nothing; on a later start it
		// refreshes the controls from the reference kept since the previous binding.
		syncPlaybackUi();
	}

	@Override
	protected void onStop()
	{
		super.onStop();

		// An expandable playlist is saved to JSON on stop unless the manager reports it is busy.
		if (playlistExpandable)
		{
			boolean busy = Radio6128_PlaylistManager.isBusy(this);
			if (busy == false)
				savePlaylist();
		}

		if (cacheSyncTask != null)
		{
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// Unbinding clears the binding flags; the audio service reference is kept, while the cache
		// service reference is dropped.
		if (serviceBound || serviceStarted)
		{
			unbindService(playerConnection);
			serviceBound = false;
			serviceStarted = false;
		}
		if (cacheServiceBound || cacheServiceStarted)
		{
			unbindService(cacheConnection);
			cacheServiceBound = false;
			cacheServiceStarted = false;
			audioCacheService = null;
		}

		if (audioReceiver != null)
		{
			broadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}

		if (ringtoneReceiver != null)
		{
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistReceiver != null)
		{
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// Stops the once-per-second progress updates and the pause blink, and leaves the time
		// visible.
		if (currentTimeView != null)
			currentTimeView.removeCallbacks(progressRunnable);
		if (blinker != null)
		{
			blinker.stop();
			if (currentTimeView != null)
				currentTimeView.setVisibility(View.VISIBLE);
		}

		// Nulling the cached views makes later updates look them up again; a null titleView also
		// lets syncPlaybackUi rewrite the title.
		titleView = null;
		seekBar = null;

		stopRefreshAction();
	}

	@Override
	protected void onToolbarSwatchReady(int toolbarColor, int tabsColor)
	{
		// The value -1 means no toolbar colour was found, so the controls keep their current
		// background.
		if (toolbarColor != -1)
		{
			this.toolbarColor = toolbarColor;

			LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
			if (musicControls != null)
				musicControls.setBackgroundColor(this.toolbarColor);
		}

		applyToolbarColor(tabsColor);
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	/**
	 * Stores in this activity's private preferences the first fully visible row, 0 when none is
	 * fully visible, and with a playlist its playback state name and current index;
	 * refreshPlaylistAdapter scrolls back to the stored row.
	 */
	private void savePlaybackState()
	{
		if (layoutManager != null)
		{
			// Get the first visible item for the index.
			int firstVisiblePos = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstVisiblePos == RecyclerView.NO_POSITION)
				firstVisiblePos = 0;

			SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
			if (preferences != null)
			{
				SharedPreferences.Editor editor = preferences.edit();
				if (editor != null)
				{
					editor.putInt("listIndex", firstVisiblePos);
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
	 * The playlist goes to the manager through its static current-playlist slot rather than in the
	 * intent; the intent names only the JSON file to write.
	 */
	private void savePlaylist()
	{
		Intent intent = new Intent("com.mivorio.dev130378.app172387.Radio6128.PlaylistManager.action.SAVE", null, this, Radio6128_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev130378.app172387.PlaylistManager.extra.FILENAME", "Radio6128_playlist.json");
		Radio6128_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Checks in order: external storage mounted, playlist present, valid index, not a live stream,
	 * then phone service, which only TYPE_RINGTONE needs. Each failure shows a toast; success
	 * sends the item, playlist folder and type to SetRingtoneService.
	 */
	private void setAsRingtone(int itemIndex, int ringtoneType)
	{
		String state = Environment.getExternalStorageState();
		boolean mounted = Environment.MEDIA_MOUNTED.equals(state);
		if (mounted)
		{
			if (playlist != null)
			{
				AudioItem item = (playlist.isValidIndex(itemIndex)) ? playlist.getItem(itemIndex) : null;
				if (item != null)
				{
					boolean isLive = item.type.isLiveStream();
					if (isLive == false)
					{
						boolean ok = hasPhoneService();
						if (ok || ringtoneType != RingtoneManager.TYPE_RINGTONE)
						{
							Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("com.mivorio.dev130378.app172387.SetRingtoneService.AUDIO_ITEM", item);
							intent.putExtra("com.mivorio.dev130378.app172387.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							intent.putExtra("com.mivorio.dev130378.app172387.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
							startService(intent);
						}
						else
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					}
					else
					{
						// ringtoneType here is a RingtoneManager constant, as getRingtoneTypeName
						// requires.
						String text = getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType));
						Toast.makeText(this, text, Toast.LENGTH_LONG).show();
					}
				}
				else
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			}
			else
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
		else
		{
			String text = getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType));
			Toast.makeText(this, text, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Parks the request first so a later permission callback knows which track and type to apply.
	 * With WRITE_EXTERNAL_STORAGE already granted the tone is set at once and the request cleared;
	 * otherwise the permission is requested, with an explanation dialog first when the platform
	 * asks for a rationale.
	 */
	private void setRingtoneWithPermission(int ringtoneType, int trackIndex)
	{
		pendingPermissionType = ringtoneType;
		pendingPermissionTrack = trackIndex;

		int permission = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);

		// If we have permission, we can set a tone.
		if (permission == PackageManager.PERMISSION_GRANTED)
		{
			// Menu codes 1, 2 and 3 map to TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM; any
			// other code sets nothing.
			switch (ringtoneType)
			{
				case 1:
					setAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
					break;
			}

			pendingPermissionType = -1;
			pendingPermissionTrack = -1;
		}
		else
		{
			boolean show = ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
			if (show)
			{
				String message = getString(R.string.file_save_permission_request);

				final DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialogInterface, int which)
					{
						switch (which)
						{
							case DialogInterface.BUTTON_POSITIVE:
							{
								String[] permissions = new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE };
								// pendingPermissionType, read when the button is tapped, becomes
								// the request code that onRequestPermissionsResult switches on.
								ActivityCompat.requestPermissions(Radio6128.this, permissions, pendingPermissionType);
							}
							break;

							default:
							{
								pendingPermissionType = -1;
								pendingPermissionTrack = -1;
							}
							break;
						}
					}
				};

				final DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialogInterface)
					{
						pendingPermissionType = -1;
						pendingPermissionTrack = -1;
					}
				};

				showPermissionDialog(message, clickListener, cancelListener);
			}
			else
			{
				String[] permissions = new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE };
				// The menu code doubles as the permission request code.
				ActivityCompat.requestPermissions(this, permissions, ringtoneType);
			}
		}
	}

	/**
	 * Sets the current index first so the adapter highlights the row, then, if the adapter has the
	 * item and the service is bound, hands over the playlist and starts PLAY for that index.
	 * titleView is nulled so the next syncPlaybackUi rewrites the title; without a binding,
	 * binding with the same intent leads to playerConnection, which syncs the controls.
	 */
	private void playTrack(int itemIndex)
	{
		// Also need to set the current so that the list view will highlight it.
		if (playlist != null)
			playlist.setCurrentIndex(itemIndex);

		AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
		AudioItem item = (adapter != null) ? adapter.getItem(itemIndex) : null;
		if (item != null && musicService != null)
		{
			musicService.setPlaylist(playlist);
			musicService.playerType = 3;
			musicService.setAutoPlay(false);
			Intent intent = new Intent(musicService.getPlayAction(), null, this, musicService.getClass());
			intent.putExtra("com.mivorio.dev130378.app172387.extra.TRACK_INDEX", itemIndex);
			startService(intent);

			titleView = null;
			if (serviceBound == false)
			{
				serviceStarted = true;
				bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
			}
			else
				syncPlaybackUi();
		}
	}

	/**
	 * The time view is looked up lazily because it lives in the layout inflated from the stub.
	 */
	private void setCurrentTimeText(String text)
	{
		if (currentTimeView == null)
			currentTimeView = (TextView)findViewById(R.id.time_current);
		if (currentTimeView != null)
			currentTimeView.setText(text);
	}

	/**
	 * Every title change goes through here so statusText stays equal to what is shown.
	 */
	private void setTrackTitle(String title)
	{
		statusText = title;

		if (titleView == null)
			titleView = (TextView)findViewById(R.id.track_title);
		if (titleView != null)
			titleView.setText(title);
	}

	/**
	 * Writes the mode to this activity's playlist and to the service's playlist, which may be a
	 * different object, then saves it as PLAYLIST_MODE where getPlaylistMode reads it.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message)
	{
		if (playlist != null)
			playlist.shuffleMode = shuffleMode;

		// This local variable hides the field; from here on playlist means the service's playlist.
		Playlist playlist = null;
		if (musicService != null)
			playlist = musicService.getPlaylist();
		if (playlist != null)
			playlist.shuffleMode = shuffleMode;

		SharedPreferences preferences = getPlayerPreferences();
		if (preferences != null)
		{
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null)
			{
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0)
			showToast(message);
	}

	/**
	 * Same order for repeat: service, local playlist, then REPEAT_MODE, which
	 * PlaylistManagerReceiver applies to newly loaded playlists.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
	{
		if (musicService != null)
			musicService.setRepeatMode(repeatMode);
		if (playlist != null)
			playlist.repeatMode = repeatMode;

		SharedPreferences preferences = getPlayerPreferences();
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
			showToast(message);
	}

	/**
	 * Takes a fetch result, clears the in-flight state, and on the handler replaces progress
	 * dialog 3 with info dialog 2.
	 */
	void showTrackInfo(AudioItem item, ShoutcastInfo shoutcastInfo)
	{
		if (trackInfoTask != null)
			trackInfoTask = null;

		gettingTrackItem = null;

		if (handler != null)
		{
			final AudioItem goodItem = item;
			final ShoutcastInfo goodInfo = shoutcastInfo;
			handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					removeDialog(3);

					String text = "";
					// The check compares references, so only the shared ShoutcastInfo.empty()
					// instance skips the stream lines. With a song title the dialog title becomes
					// the item title, a blank line and the song title; the stream text lists
					// status, current and unique listeners, peak, maximum and bitrate, one per
					// line.
					if (goodInfo != null && goodInfo != ShoutcastInfo.empty())
					{
						String newline = System.getProperty("line.separator");
						if (goodInfo.getSongTitle().length() > 0)
							trackTitle = goodItem.title + newline + newline + goodInfo.getSongTitle();
						else
							trackTitle = goodItem.title;
						text += getString(goodInfo.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
						text += newline + getString(R.string.metadata_current_listeners, goodInfo.currentListeners, goodInfo.uniqueListeners);
						text += newline + getString(R.string.metadata_peak_listeners, goodInfo.peakListeners);
						text += newline + getString(R.string.metadata_max_listeners, goodInfo.maxListeners);
						text += newline + getString(R.string.metadata_bitrate, goodInfo.bitrate);
					}
					else
						trackTitle = goodItem.title;
					trackShoutcast = text;

					// Artist, album and year are emptied so those sections are hidden; the
					// description comes from the playlist item.
					trackArtist = "";
					trackAlbum = "";
					trackYear = "";
					trackDescription = goodItem.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
				}
			});
		}
	}

	/**
	 * True only when the service and playlist are both present and Playlist.isSameAs says the
	 * service's playlist is this one.
	 */
	private boolean isPlayingCurrentPlaylist()
	{
		Playlist musicServicePlaylist = (musicService != null) ? musicService.getPlaylist() : null;
		boolean playing = (musicService != null && playlist != null && playlist.isSameAs(musicServicePlaylist));
		return playing;
	}

	/**
	 * Refreshes the controls only while the service plays this playlist. The title is written only
	 * when titleView is null, that is after playTrack or onStop. A position of -1 shows 0:00, and
	 * while playing the progress runnable is removed before being re-posted, so this call does not
	 * add a second pending run on the time view.
	 */
	private void syncPlaybackUi()
	{
		if (musicService != null && isPlayingCurrentPlaylist())
		{
			if (musicService.isActive())  // playing or paused
			{
			    if (titleView == null)
			    {
				    String name = musicService.getNowPlayingText();
				    setTrackTitle(name);
			    }

				int pos = musicService.getPosition();
				if (pos != -1)
				{
					String formatted = TimeFormatter.format(pos);
					setCurrentTimeText(formatted);
				}
				else
					setCurrentTimeText("0:00");

				if (musicService.isPlaying() && currentTimeView != null)
				{
					currentTimeView.removeCallbacks(progressRunnable);
					currentTimeView.postDelayed(progressRunnable, 1000L);
				}
			}
			else
			{
				setCurrentTimeText("0:00");
			}

			updatePlayPauseButtons(musicService.isPlaying());
		}
	}

	/**
	 * OK and Cancel share one click listener that switches on which; back or an outside touch goes
	 * to cancelListener.
	 */
	private void showPermissionDialog(String msg, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
	{
		android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
		builder.setMessage(msg)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener)
				.create().show();
	}

	/**
	 * Accepts only TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM; any other value throws
	 * IllegalArgumentException. Callers must convert a menu code of 3 to 4 first.
	 */
	private String getRingtoneTypeName(int ringtoneType)
	{
		String typeName;
		switch (ringtoneType)
		{
			case RingtoneManager.TYPE_ALARM:
				typeName = getString(R.string.alarm_sound);
				break;

			case RingtoneManager.TYPE_NOTIFICATION:
				typeName = getString(R.string.notification_sound);
				break;

			case RingtoneManager.TYPE_RINGTONE:
				typeName = getString(R.string.ringtone);
				break;

			default:
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return typeName;
	}

	/**
	 * Null or empty messages are ignored.
	 */
	private void showToast(String msg)
	{
		if (msg != null && msg.length() > 0)
		{
			if (toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if (toast != null)
			{
				toast.setText(msg);
				toast.show();
			}
		}
	}

	/**
	 * Builds a playlist shell with path, source, modes and id and places it in the manager's
	 * static slot; the extras name the resource arrays, the JSON file and ask for a save after
	 * expanding. The spinner then runs until PlaylistManagerReceiver sees PLAYLIST_EXPANDED or
	 * ERROR_EXPANDING.
	 */
	private void expandPlaylist()
	{
		Intent intent = new Intent("com.mivorio.dev130378.app172387.Radio6128.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio6128_PlaylistManager.class);

		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.path = "Radio6128/radio_playlist_172387_130378_6128";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getPlaylistMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.id = this.getClass().getName();
		Playlist expandPlaylist = expander.build();
		Radio6128_PlaylistManager.setCurrentPlaylist(expandPlaylist);

		intent.putExtra("com.mivorio.dev130378.app172387.PlaylistManager.extra.FILES_RES_ID", R.array.Radio6128_track_files);
		intent.putExtra("com.mivorio.dev130378.app172387.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio6128_track_titles);
		intent.putExtra("com.mivorio.dev130378.app172387.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio6128_track_descriptions);
		intent.putExtra("com.mivorio.dev130378.app172387.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio6128_track_types);
		intent.putExtra("com.mivorio.dev130378.app172387.PlaylistManager.extra.FILENAME", "Radio6128_playlist.json");
		intent.putExtra("com.mivorio.dev130378.app172387.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(intent);

		updateRefreshAction();
	}

	/**
	 * A tabsColor of -1 takes the text colour of the toolbar theme, keeping the current one if the
	 * theme attribute is missing; any other value is used directly. That colour tints the play,
	 * pause and stop icons and colours the title and time text.
	 */
	private void applyToolbarColor(int tabsColor)
	{
		if (tabsColor == -1)
		{
			int toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0)
			{
				android.content.res.Resources.Theme themeRes = ThemeUtils.getThemeStyle(this, toolbarTheme);
				int themeColor = ThemeUtils.getTextColor(themeRes);
				toolbarTextColor = themeColor;
			}
		}
		else
			toolbarTextColor = tabsColor;

		// Adapt color.
		toolbarColorResolved = toolbarTextColor;
		// toolbarColorResolved is the theme's tint for the chosen text colour.
		int toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0)
		{
			android.content.res.Resources.Theme themeRes = ThemeUtils.getThemeStyle(this, toolbarTheme);
			toolbarColorResolved = ThemeUtils.getTintColor(themeRes, toolbarTextColor);
		}

		ImageView play = (ImageView)findViewById(R.id.play);
		if (play != null)
			play.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);

		ImageView pause = (ImageView)findViewById(R.id.pause);
		if (pause != null)
			pause.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);

		TextView trackTitle = (TextView)findViewById(R.id.track_title);
		if (trackTitle != null)
			trackTitle.setTextColor(toolbarTextColor);

		TextView currentTime = (TextView)findViewById(R.id.time_current);
		if (currentTime != null)
			currentTime.setTextColor(toolbarTextColor);

		ImageView stop = (ImageView)findViewById(R.id.stop);
		if (stop != null)
			stop.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
	}

	/**
	 * Installs the adapter on first call and later swaps the playlist into it, then scrolls to the
	 * row saved by savePlaybackState, 0 if none was saved.
	 */
	private void refreshPlaylistAdapter()
	{
		if (recyclerView == null)
			return;

		if (recyclerView.getAdapter() == null)
		{
			recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_radio6128));
		}
		else
		{
			AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
			if (adapter != null)
				adapter.setPlaylist(playlist);
		}

		SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
		if (preferences != null)
		{
			int listIndex = preferences.getInt("listIndex", 0);
			if (layoutManager != null)
				layoutManager.scrollToPosition(listIndex);
		}

		// Autoplay needs both playlist and service. A requested track plays only if the service is
		// stopped, or paused on another playlist, so a session already on this playlist is not
		// restarted; the request is used up either way. Without one, pendingAutoPlay starts track
		// 0 under the same rule.
		if (playlist != null && musicService != null)
		{
			if (autoPlayTrack >= 0)
			{
				Playlist servicePlaylist = musicService.getPlaylist();
				boolean isMatch = playlist.isSameAs(servicePlaylist);
				if (musicService.isStopped() || (musicService.isPaused() && !isMatch))
					playTrack(autoPlayTrack);
				autoPlayTrack = -1;
			}
			else
			{
				if (!pendingAutoPlay)
					return;

				Playlist servicePlaylist = musicService.getPlaylist();
				boolean isMatch = playlist.isSameAs(servicePlaylist);
				if (musicService.isStopped() || (musicService.isPaused() && !isMatch))
					playTrack(0);
			}
			pendingAutoPlay = false;
		}
	}

	/**
	 * A saved PLAYLIST_MODE wins; without it the mode comes from this playlist, then the service,
	 * then SEQUENTIAL. Enum.valueOf throws IllegalArgumentException for a stored name that is not
	 * a ShuffleMode.
	 */
	private Playlist.ShuffleMode getPlaylistMode()
	{
		String savedMode = getPlayerPreferences().getString("PLAYLIST_MODE", null);
		Playlist.ShuffleMode shuffleMode = savedMode != null ? Playlist.ShuffleMode.valueOf(savedMode) : null;
		if (shuffleMode == null)
		{
			if (playlist != null)
				return playlist.shuffleMode;
			if (musicService != null)
				return musicService.getShuffleMode();
			shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return shuffleMode;
	}

	/**
	 * Removes the spinner and clears the deferred-spinner flag.
	 */
	private void stopRefreshAction()
	{
		if (refreshItem != null)
			android.support.v4.view.MenuItemCompat.setActionView(refreshItem, null);
		progressWhenReady = false;
	}

	/**
	 * Pause replaces play only when the service is playing this playlist; any other case shows
	 * play.
	 */
	private void updatePlayPauseButtons(boolean playing)
	{
		boolean playingCurrentPlaylist = playing && isPlayingCurrentPlaylist();

		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null)
		{
			if (playingCurrentPlaylist)
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);
		}

		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null)
		{
			if (playingCurrentPlaylist)
				pauseButton.setVisibility(View.VISIBLE);
			else
				pauseButton.setVisibility(View.GONE);
		}
	}

	/**
	 * Shows the spinner now if the refresh item exists, otherwise records that onCreateOptionsMenu
	 * should show it.
	 */
	private void updateRefreshAction()
	{
		boolean refreshIsReady = false;
		if (refreshItem != null)
		{
			refreshIsReady = true;
			android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
		}
		progressWhenReady = !refreshIsReady;
	}

	// Makes the current time steady and visible again.
	private void stopBlinking()
	{
		if (blinker != null && currentTimeView != null)
		{
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * The blinker runs the runnable defined below, which flips the time view's visibility.
	 */
	private void startBlinking()
	{
		if (blinker != null)
			blinker.start();
	}

	/**
	 * Parks the request, explains, and on OK opens the system write-settings screen for this
	 * package with request code 50, which onActivityResult handles; Cancel or dismissal clears the
	 * request.
	 */
	private void requestWriteSettingsPermission(int ringtoneType, int trackIndex)
	{
		pendingPermissionType = ringtoneType;
		pendingPermissionTrack = trackIndex;

		final DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialogInterface, int which)
			{
				switch (which)
				{
					case DialogInterface.BUTTON_POSITIVE:
					{
						Intent permissionIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						permissionIntent.setData(Uri.parse("package:com.mivorio.dev130378.app172387"));
						startActivityForResult(permissionIntent, 50);
					}
					break;

					default:
					{
						pendingPermissionType = -1;
						pendingPermissionTrack = -1;
					}
					break;
				}
			}
		};

		final DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
		{
			@Override
			public void onCancel(DialogInterface dialogInterface)
			{
				pendingPermissionType = -1;
				pendingPermissionTrack = -1;
			}
		};

		final String message = getString(R.string.write_settings_permission_request);
		showPermissionDialog(message, clickListener, cancelListener);
	}

	/* -------------------------------------------------------------------------------------------
	 * Handlers
	 * -------------------------------------------------------------------------------------------
	*/

	private ServiceConnection playerConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder)
		{
			// Reads the service instance from the binder's reference, syncs the controls, starts
			// the blink if this playlist is paused, then reconciles playlists.
			musicService = (AudioService)((ServiceBinder)binder).serviceReference.get();
			serviceBound = true;

			syncPlaybackUi();

			if (musicService != null && isPlayingCurrentPlaylist() && musicService.getState() == AudioService.PlaybackState.Paused)
				startBlinking();

			if (playlist != null && musicService != null)
			{
				// Compare with the service's playlist and keep the one in use.
				Playlist servicePlaylist = musicService.getPlaylist();
				// If the service already holds a non-empty playlist with the same content, its
				// instance is adopted so both point at one object; a null or empty service
				// playlist is replaced by this one. A different non-empty playlist is left as it
				// is.
				if (servicePlaylist != null && servicePlaylist.size() != 0)
				{
					if (playlist.isSameAs(servicePlaylist))
					{
						playlist = servicePlaylist;
						musicService.playerType = 3;
						musicService.setAutoPlay(false);

						AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
						if (adapter != null)
							adapter.setPlaylist(servicePlaylist);
					}
				}
				else
				{
					// Use the one from here.
					musicService.setPlaylist(playlist);
					musicService.playerType = 3;
					musicService.setAutoPlay(false);
				}

				// A track from the launching intent takes priority over pendingAutoPlay, and both
				// are used up.
				if (autoPlayTrack >= 0)
				{
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					pendingAutoPlay = false;
					return;
				}

				if (pendingAutoPlay)
				{
					playTrack(0);
					pendingAutoPlay = false;
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName className)
		{
			// Only the flag is cleared; musicService still points at the old instance.
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder)
		{
			// Calls switchToFile with audio_cache.dat and requestLoad with Radio6128_cache.dat,
			// then starts a CacheSyncTask that reconciles the playlist with the cache in the
			// background.
			audioCacheService = (AudioCacheService)((ServiceBinder)binder).serviceReference.get();
			cacheServiceBound = true;
			audioCacheService.switchToFile("audio_cache.dat");
			audioCacheService.requestLoad("Radio6128_cache.dat");
			cacheSyncTask = new CacheSyncTask();
			cacheSyncTask.activity = Radio6128.this;
			cacheSyncTask.execute();
		}

		@Override
		public void onServiceDisconnected(ComponentName className)
		{
			cacheServiceBound = false;
			playbackHelper = null;
		}
	};

	/**
	 * Each blink alternates the time view between visible and invisible.
	 */
	private Blinker blinker = new Blinker(new Runnable()
	{
		@Override
		public void run()
		{
			if (currentTimeView != null)
			{
				int visibility;
				if (blinkVisible == true)
					visibility = View.VISIBLE;
				else
					visibility = View.INVISIBLE;
				currentTimeView.setVisibility(visibility);
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Position update repeated once per second. With a seek bar it moves the bar and the time text
	 * and re-posts on the seek bar; without one only the time text changes and it re-posts on the
	 * time view. Re-posting stops once the service is not playing, and a position of -1 shows
	 * 0:00.
	 */
	private Runnable progressRunnable = new Runnable()
	{
		@Override
		public void run()
		{
			if (musicService != null)
			{
				if (seekBar != null)
				{
					// Seek bar...
					int pos = musicService.getPosition();
					if (pos != -1)
					{
						seekBar.setProgress(pos);
						String formatted = TimeFormatter.format(pos);
						setCurrentTimeText(formatted);
					}
					else
					{
						seekBar.setProgress(pos);
						setCurrentTimeText("0:00");
					}

					if (musicService.isPlaying())
						seekBar.postDelayed(progressRunnable, 1000L);
				}
				else
				{
					// Radio...
					int pos = musicService.getPosition();
					if (pos != -1)
					{
						String formatted = TimeFormatter.format(pos);
						setCurrentTimeText(formatted);
					}
					else
					{
						setCurrentTimeText("0:00");
					}

					if (musicService.isPlaying())
						currentTimeView.postDelayed(progressRunnable, 1000L);
				}
			}
		}
	};

	/**
	 * Every broadcast is ignored unless the service is playing this activity's playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			// Is this about the current track?
			if (isPlayingCurrentPlaylist() == false)
				return;

			if ("com.mivorio.dev130378.app172387.broadcast.STATE_CHANGED".equals(action))
			{
				String stateString = intent.getStringExtra("com.mivorio.dev130378.app172387.extra.STATE");

				// Enum.valueOf throws if the STATE extra is null or not a PlaybackState name.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
				switch (state)
				{
					// Preparing shows the title and the pause button and resets the time to 0:00
					// before playback begins.
					case Preparing:
					{
						if (musicService != null)
						{
							String name = musicService.getNowPlayingText();
							setTrackTitle(name);
						}
						updatePlayPauseButtons(true);
						stopBlinking();

						if (seekBar != null)
							seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
					break;

					// Stopped resets seek bar and time, shows play, and clears the title when it
					// holds a message other than the no_track placeholder.
					case Stopped:
					{
						if (seekBar == null)
							seekBar = (SeekBar)findViewById(R.id.seekbar);
						if (seekBar != null)
							seekBar.setProgress(0);
						setCurrentTimeText("0:00");
						updatePlayPauseButtons(false);
						stopBlinking();

						// If there is an error status that is not just the regular "No track selected" in the
						// status bar, clear it out.
						if (statusText != null && statusText.equals(getString(R.string.no_track)) == false)
							setTrackTitle("");
					}
					break;

					case Playing:
					{
						syncPlaybackUi();
						updatePlayPauseButtons(true);
						stopBlinking();
					}
					break;

					// Paused shows play and blinks the time.
					case Paused:
					{
						updatePlayPauseButtons(false);
						startBlinking();
					}
					break;

					default:
						break;
				}

				// Redraws all rows so the adapter can show the new state of the current track.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
			else if ("com.mivorio.dev130378.app172387.broadcast.POSITION_CHANGED".equals(action))
			{
				// The SEEK_POSITION extra, 0 when missing, goes to the seek bar when one is
				// present and always to the time text.
				if (seekBar != null)
				{
					int position = intent.getIntExtra("com.mivorio.dev130378.app172387.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
				}
				else
				{
					int position = intent.getIntExtra("com.mivorio.dev130378.app172387.extra.SEEK_POSITION", 0);
					setCurrentTimeText(TimeFormatter.format(position));
				}
			}
			else if ("com.mivorio.dev130378.app172387.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String title = intent.getStringExtra("com.mivorio.dev130378.app172387.extra.NOW_PLAYING_TEXT");
				// An empty or missing title becomes the no_track placeholder.
				if (title != null && title.length() != 0)
				{
					// When stopped, a late title broadcast must not replace a status message.
					if (musicService != null && musicService.getState() == AudioService.PlaybackState.Stopped
							&& statusText != null && statusText.equals(getString(R.string.no_track)) == false)
						title = "";
				}
				else
					title = getString(R.string.no_track);

				setTrackTitle(title);
			}
			else if (!"com.mivorio.dev130378.app172387.broadcast.TRACK_CHANGED".equals(action)
					&& "com.mivorio.dev130378.app172387.broadcast.ERROR".equals(action))
			{
				// TRACK_CHANGED is excluded by the condition, so only ERROR reaches here, and its
				// message replaces the title.
				String message = intent.getStringExtra("com.mivorio.dev130378.app172387.extra.ERROR_MESSAGE");
				if (message != null)
					setTrackTitle(message);
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}

	/**
	 * Completes the asynchronous requests made by loadPlaylist, savePlaylist and expandPlaylist.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.mivorio.dev130378.app172387.Radio6128.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Computed before the field is replaced, so it tests whether the service had no
				// playlist or the old one; only then is the new playlist forced onto the service.
				boolean setPlaylist = (musicService != null && (musicService.getPlaylist() == null || musicService.getPlaylist().isSameAs(playlist)));

				// The saved REPEAT_MODE, OFF if never saved, and the shuffle mode are applied to
				// the loaded playlist taken from the manager's static slot.
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(getPlayerPreferences().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();
				Playlist currentPlaylist = Radio6128_PlaylistManager.getCurrentPlaylist();
				if (currentPlaylist != null)
				{
					playlist = currentPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					attachPlaylistToService(playlist);
					refreshPlaylistAdapter();
					// The loaded playlist is saved back straight away.
					savePlaylist();

					if (setPlaylist)
					{
						musicService.setPlaylist(playlist);
						musicService.playerType = 3;
					}

					syncPlaybackUi();

					if (musicService != null && isPlayingCurrentPlaylist() && musicService.getState() == AudioService.PlaybackState.Paused)
						startBlinking();
				}
			}
			else if ("com.mivorio.dev130378.app172387.Radio6128.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// Nothing usable was loaded, so the playlist is rebuilt from resources.
				expandPlaylist();
			}
			else if ("com.mivorio.dev130378.app172387.Radio6128.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				boolean setPlaylist = (musicService != null && (musicService.getPlaylist() == null || musicService.getPlaylist().isSameAs(playlist)));

				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(getPlayerPreferences().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();
				Playlist currentPlaylist = Radio6128_PlaylistManager.getCurrentPlaylist();
				if (currentPlaylist != null)
				{
					playlist = currentPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					attachPlaylistToService(playlist);
					refreshPlaylistAdapter();
					if (setPlaylist)
					{
						musicService.setPlaylist(playlist);
						musicService.playerType = 3;
					}
				}

				// The spinner stops whether or not a playlist came back.
				stopRefreshAction();
			}
			else if (!"com.mivorio.dev130378.app172387.Radio6128.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "com.mivorio.dev130378.app172387.Radio6128.PlaylistManager.broadcast.ERROR".equals(action))
			{
				// For ERROR broadcasts only ERROR_EXPANDING has an effect, stopping the spinner;
				// PLAYLIST_SAVED never reaches here. Enum.valueOf throws on an unknown status
				// name.
				String status = intent.getStringExtra("com.mivorio.dev130378.app172387.PlaylistManager.extra.STATUS");
				if (status != null)
				{
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
					switch (playlistStatus)
					{
						case ERROR_EXPANDING:
							stopRefreshAction();
							break;

						case ERROR_LOADING:
							break;

						case ERROR_SAVING:
							break;

						default:
							break;
					}
				}
			}
		}

		/**
		 * Moves the service onto the new playlist while keeping its place. When the service's
		 * playlist does not match this activity's current one, the new playlist must have the same
		 * content or the method returns without changing the service; the current index is then
		 * carried over before the playback state is copied.
		 */
		private void attachPlaylistToService(Playlist playlist)
		{
			if (musicService != null && playlist != null)
			{
				Playlist servicePlaylist = musicService.getPlaylist();
				if (servicePlaylist != null)
				{
					// Keep the service's current track when the new playlist has the same content.
					Playlist.ensureInitialized();
					boolean playlistNotYetUpdated = servicePlaylist.matches(Radio6128.this.playlist);
					if (playlistNotYetUpdated == false)
					{
						boolean sameContent = servicePlaylist.isSameAs(playlist);

						if (sameContent == false)
							return;

						// Check the current index matches the service playlist index.
						int currentIndex = servicePlaylist.getCurrentIndex();
						// The service playlist's index is used only when its item is the service's
						// current item; otherwise the current item is searched in the new playlist
						// by item, then by uri. For example, with service index -1 and the current
						// item at position 2 of the new playlist, the new index becomes 2.
						if (currentIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(currentIndex), musicService.getCurrentItem()))
						{
							AudioItem playlistItem = musicService.getCurrentItem();
							if (playlistItem != null)
							{
								currentIndex = playlist.indexOf(playlistItem);
								if (currentIndex == -1)
									currentIndex = playlist.indexOfUri(playlistItem.uri);
							}
							else
								currentIndex = -1;
						}

						// A track that was not found (-1) leaves the new playlist's index
						// unchanged.
						if (playlist.isValidIndex(currentIndex))
							playlist.setCurrentIndex(currentIndex);
					}
					playlist.playbackState = musicService.getState();
				}

				musicService.setPlaylist(playlist);
				musicService.playerType = 3;
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if (!"com.mivorio.dev130378.app172387.SetRingtoneService.RINGTONE_SET".equals(action))
				"com.mivorio.dev130378.app172387.SetRingtoneService.ERROR".equals(action);
		}
	}

	/**
	 * Walks the playlist on a worker thread, reading the activity's fields directly, and reports
	 * whether any cache entry changed.
	 */
	final class CacheSyncTask extends AsyncTask
	{
		/**
		 * Set before execute; both the background pass and onPostExecute reach the activity's
		 * state through it.
		 */
		Radio6128 activity;

		@Override
		protected final Object doInBackground(Object[] params)
		{
			boolean changed = false;
			AudioCacheService cacheService = activity.audioCacheService;
			Playlist playlist = activity.playlist;
			AudioService musicService = activity.musicService;

			if (playlist != null && cacheService != null)
			{
				// Queued downloads start only when NetworkState allows downloading.
				boolean mayDownload = NetworkState.isDownloadAllowed();

				if (musicService != null)
				{
					boolean isActive = playlist.isSameAs(musicService.getPlaylist());
					// With the service on another playlist, isActive is false, so playing or
					// streaming entries are set to STOPPED and no row is given a live state.
					AudioItem currentItem = isActive ? musicService.getCurrentItem() : AudioItem.empty();

					int total = playlist.size();
					for (int index = 0; index < total && isCancelled() == false; ++index)
					{
						AudioItem item = playlist.getItem(index);
						if (item != null)
						{
							String fromUri = item.uri;
							boolean isCurrentItem = item.isSameTrack(currentItem);

							// First check the status, stopped vs. starting vs. playing.
							if (cacheService.isTracked(fromUri))
							{
								CacheItem cacheItem = cacheService.getCacheItem(fromUri);
								// A pinned entry whose file is gone loses its pin; a DOWNLOADED
								// entry is pinned again if its file exists, otherwise reset to
								// NONE, and that branch always counts as a change.
								if (cacheItem.pinned)
								{
									boolean actuallyHasCachedFile = false;
									// Flagged items whose cached file is missing lose their flag,
									// and such downloaded items drop to NONE.
									if (cacheService != null)
									{
										String fileName = cacheItem.fileName;
										if (fileName != null && fileName.length() > 0)
										{
											String outPath = cacheService.getCachedPath(fileName);
											File file = new File(outPath);
											actuallyHasCachedFile = file.exists();
										}
									}
									if (actuallyHasCachedFile == false)
									{
										cacheService.setItemFlag(fromUri, false);
										if (changed == false)
											changed = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
								{
									boolean actuallyHasCachedFile = false;
									if (cacheService != null)
									{
										String fileName = cacheItem.fileName;
										if (fileName != null && fileName.length() > 0)
										{
											String outPath = cacheService.getCachedPath(fileName);
											File file = new File(outPath);
											actuallyHasCachedFile = file.exists();
										}
									}
									if (actuallyHasCachedFile)
										cacheService.setItemFlag(fromUri, true);
									else
										cacheService.setItemStatus(fromUri, CacheItem.CacheState.NONE);

									if (changed == false)
										changed = true;
								}

								// The status is read from the cache item fetched above.
								CacheItem.CacheState status = cacheItem.state;
								if (mayDownload && status == CacheItem.CacheState.QUEUED)
								{
									if (item.isDownloadable())
									{
										if (!item.type.isLiveStream())
											cacheService.downloadFile(item.uri);
									}
								}
								else if (status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING)
								{
									// A row marked playing or streaming that is not the service's
									// current item is set to STOPPED.
									if (!isActive || isCurrentItem == false)
									{
										cacheService.setItemStatus(fromUri, CacheItem.CacheState.STOPPED);
										if (changed == false)
											changed = true;
									}
								}
							}

							// Now check the status of the playing item, playing, streaming, or paused.
							if (isActive)
							{
								// The service's current row becomes STREAMING or PLAYING while
								// playing and PAUSED while paused; any other state leaves it.
								if (isCurrentItem)
								{
									if (musicService.isPlaying())
									{
										if (musicService.isStreaming())
											cacheService.setItemStatus(fromUri, CacheItem.CacheState.STREAMING);
										else
											cacheService.setItemStatus(fromUri, CacheItem.CacheState.PLAYING);
										if (changed == false)
											changed = true;
									}
									else if (musicService.isPaused())
									{
										cacheService.setItemStatus(fromUri, CacheItem.CacheState.PAUSED);
										if (changed == false)
											changed = true;
									}
								}
							}
						}
					}
				}
				else
				{
					// Without a bound audio service only the file checks run, and no live states
					// are touched.
					int total = playlist.size();
					for (int index = 0; index < total && isCancelled() == false; ++index)
					{
						AudioItem item = playlist.getItem(index);
						if (item != null)
						{
							String fromUri = item.uri;

							if (cacheService.isTracked(fromUri))
							{
								CacheItem cacheItem = cacheService.getCacheItem(fromUri);
								if (cacheItem.pinned)
								{
									boolean actuallyHasCachedFile = false;
									if (cacheService != null)
									{
										String fileName = cacheItem.fileName;
										if (fileName != null && fileName.length() > 0)
										{
											String outPath = cacheService.getCachedPath(fileName);
											File file = new File(outPath);
											actuallyHasCachedFile = file.exists();
										}
									}
									if (actuallyHasCachedFile == false)
									{
										cacheService.setItemFlag(fromUri, false);
										if (changed == false)
											changed = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
								{
									boolean actuallyHasCachedFile = false;
									if (cacheService != null)
									{
										String fileName = cacheItem.fileName;
										if (fileName != null && fileName.length() > 0)
										{
											String outPath = cacheService.getCachedPath(fileName);
											File file = new File(outPath);
											actuallyHasCachedFile = file.exists();
										}
									}
									if (actuallyHasCachedFile)
										cacheService.setItemFlag(fromUri, true);
									else
										cacheService.setItemStatus(fromUri, CacheItem.CacheState.NONE);

									if (changed == false)
										changed = true;
								}
							}
						}
					}
				}
			}

			// Boxed so onPostExecute can read it back from the raw AsyncTask result.
			return new Boolean(changed);
		}

		@Override
		protected final void onPostExecute(Object result)
		{
			Boolean changed = (Boolean)result;
			// The list is redrawn only for a run that was not cancelled and changed something.
			if (isCancelled() == false && changed == true)
			{
				if (activity.recyclerView != null)
				{
					RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
			}
		}

		@Override
		protected final void onCancelled()
		{
		}
	}
}
