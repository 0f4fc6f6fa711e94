/*
 * Runs a screen that lists radio tracks in a RecyclerView, drives a bound playback service with
 * play, pause, stop, previous and next, and keeps a bound cache service in step with that list.
 * The playlist is either built straight from resource arrays in onCreate or loaded, expanded and
 * saved by a playlist manager service. The manager's outcomes come back as local broadcasts to
 * PlaylistManagerReceiver, and playback changes come back to AudioServiceReceiver. The playlist
 * field, the service reference and the autoplay fields are shared by all these paths, and when the
 * service already holds an isSameAs list the activity takes over the service's list object.
 * onStart binds both services and registers the receivers, and onStop saves the list and undoes
 * both. A long-press menu adds sharing, track info, caching actions and setting a track as
 * ringtone, notification or alarm sound, each behind the permissions it needs.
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
 * The activity is its own item-click, context-menu and button listener, so refreshPlaylistView
 * passes this to the adapter for each role and onCreate registers it on the play, pause and stop
 * buttons.
 */
public class Radio6125 extends MivorioActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener
{
	// static
	private static boolean enabled = true;
	/**
	 * Static, so one checker serves every instance; isParentReachable asks it with the key
	 * "material".
	 */
	private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

	/**
	 * Background colour of the music controls, stored by onToolbarSwatchReady only when it is not
	 * -1.
	 */
	private int toolbarColor;

	/**
	 * Last text handed to setTrackTitle, kept even when the title view is missing. It is saved and
	 * restored through the instance state bundle, and the receivers compare it with the no_track
	 * string before blanking the title.
	 */
	private String statusText;

	/**
	 * Menu group of a set-sound request waiting on a permission (1 ringtone, 2 notification, 3
	 * alarm), also used as the runtime permission request code.
	 */
	private int pendingRequestCode = -1;
	private int pendingTrackIndex = -1;

	/**
	 * Rotation of the default display, read once in onCreate; -1 until then.
	 */
	private int displayRotation = -1;

	/**
	 * Taken from the binder in audioServiceConnection and cleared in onDestroy; every use checks
	 * it for null first.
	 */
	private AudioService audioService;
	private LocalBroadcastManager localBroadcastManager;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;

	/**
	 * Overwritten in onStart from PodcastPreferences, so this initial value only holds until the
	 * first start.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * One Toast is reused by showToast, so a new message replaces the shown text instead of
	 * queueing another toast.
	 */
	private Toast toast = null;
	/**
	 * Colour tinting the control icons and texts; applyThemeColor replaces it with the toolbar
	 * theme's text colour or a swatch colour.
	 */
	private int accentColor = 0xDFFFFFFF;
	private int defaultAccentColor = 0xDFFFFFFF;
	/**
	 * serviceBound is set once the connection callback runs, and bindRequested as soon as
	 * bindService is called. onStart binds only when both are false, and onStop unbinds when
	 * either is true, so a bind still pending is released as well.
	 */
	private boolean serviceBound = false;
	private boolean bindRequested = false;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	/**
	 * The four flags decide which long-press entries onCreateItemContextMenu adds and are checked
	 * again in onContextItemSelected before the action runs.
	 */
	private boolean ringtoneAllowed = true;
	private boolean notificationAllowed = true;
	private boolean alarmAllowed = true;
	private boolean shareAllowed = true;
	/**
	 * When false, onCreateOptionsMenu removes the share action from the toolbar.
	 */
	private boolean shareMenuEnabled = true;

	/**
	 * The list shown on screen. It is replaced by the manager broadcasts and may be swapped for
	 * the service's own instance in onServiceConnected, so code that caches it must expect a new
	 * object.
	 */
	private Playlist playlist;
	/**
	 * Blink phase: each blinkTimer tick applies it to the time view and then flips it.
	 */
	private boolean progressVisible = false;

	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	private TextView trackTitleView;
	private TextView currentTimeView;
	private SeekBar seekBar;

	/**
	 * -1 means not resolved; onCreate fills it from AppColors, and it is then used to look up the
	 * app name in share texts.
	 */
	int themeColor = -1;

	/**
	 * Created with the activity on the main thread, so runnables posted to it, such as the track
	 * info results, run on the UI thread.
	 */
	private final Handler handler = new Handler();

	/**
	 * Track index from the launching intent's "AutoPlayTrack" extra, -1 for none. It is played
	 * once the service and the list are both ready, in onServiceConnected or refreshPlaylistView,
	 * and then reset to -1.
	 */
	private int autoPlayTrack = -1;
	/**
	 * Asks for track 0 to be played once the service and the list exist; onCreate resets it to
	 * false and autoPlayTrack takes precedence.
	 */
	private boolean autoPlayPending;

	/**
	 * Refresh action found in onCreateOptionsMenu; null when the menu is not built yet or the
	 * refresh action was removed.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Remembers a refresh spinner asked for before the menu existed; onCreateOptionsMenu starts it
	 * once refreshMenuItem is found. It is saved in the instance state.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Keeps the refresh action in the menu; set when the playlist is expandable and saved across
	 * recreation.
	 */
	private boolean needRefreshAction;

	/**
	 * Bound cache service, or null while unbound. The caching menu actions fall back to starting
	 * the service with an intent when it is null.
	 */
	private AudioCacheService audioCacheService;
	private boolean cacheBound;
	private boolean cacheBindRequested;
	/**
	 * Set to null on cache disconnect; nothing else in the shown code assigns it.
	 */
	private PendingLoader cacheTaskHandle;

	/**
	 * Started on each cache connection and cancelled in onStop.
	 */
	private CacheSyncTask cacheSyncTask;

	/**
	 * True when the resource arrays describe a list the manager must expand; it decides whether
	 * onCreate loads through the manager, whether onRestart reloads and whether onStop saves.
	 */
	private boolean playlistExpandable;

	/**
	 * True while the track info dialog (id 2) is meant to be shown; onPrepareDialog fills the
	 * dialog only when it is set, and a restore with it set makes onCreate load with a zero
	 * maximum age.
	 */
	boolean showingTrackInfo;
	/**
	 * Scroll offset of the description in the track info dialog, saved in onSaveInstanceState and
	 * reapplied by onPrepareDialog.
	 */
	int trackInfoScrollY;
	/**
	 * The trackInfo strings hold the text of the dialog's five sections; an empty or null value
	 * hides that section.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Track whose info is being fetched while progress dialog 3 is up; it is parcelled into the
	 * instance state so a recreated activity still knows the item.
	 */
	AudioItem pendingTrackInfoItem;
	/**
	 * Running info fetch, kept so that cancelling dialog 3 or onDestroy can cancel it.
	 */
	TrackInfoTask currentInfoTask;
	/**
	 * View of the track info dialog, kept so onPrepareDialog and onSaveInstanceState can reach its
	 * fields and scroll view.
	 */
	private View trackInfoView;
	/**
	 * URI compared by isNewBadHtml; a live stream whose URI equals it gets an empty stream info
	 * instead of a fetch. It is saved and restored under the bundle key "LastBad7Html".
	 */
	volatile String lastBadHtml;
	/**
	 * Set in onRetainCustomNonConfigurationInstance and cleared in the next onPause.
	 */
	private boolean retainingInstance;

	/**
	 * Builds the share line "title (album, artist, year)", listing only the parts present. For
	 * example, title "Song", album "A" and year "1999" give "Song (A, 1999)", and a remote item
	 * then gets " " plus its URI. With no title the URI alone is used, and with a null item an
	 * empty string is used. The result is always passed through the listening_to format string.
	 */
	private String buildNowPlayingText(AudioItem item)
	{
		String nowPlayingText = "";

		if (item != null)
		{
			if (item.title != null && item.title.length() > 0)
			{
				boolean albumPresent = item.album != null && item.album.length() > 0;
				boolean artistPresent = item.artist != null && item.artist.length() > 0;
				boolean yearPresent = item.year != null && item.year.length() > 0;
				String text = item.title;

				// The brackets are added only when at least one of album, artist or year is
				// present, so a bare title stays "Song".
				if (albumPresent || artistPresent || yearPresent)
				{
					text += " (";
					if (albumPresent)
					{
						text += item.album;
						if (artistPresent)
						{
							text += ", " + item.artist;
						}
						if (yearPresent)
						{
							text += ", " + item.year;
						}
					}
					else if (artistPresent)
					{
						text += item.artist;
						if (yearPresent)
						{
							text += ", " + item.year;
						}
					}
					else if (yearPresent)
					{
						text += item.year;
					}

					text += ")";
				}
				// Remote items carry their address in the text so that whoever receives the share
				// can open the stream.
				if (item.isRemote())
				{
					if (text.length() > 0)
					{
						text += " ";
					}
					text += item.uri;
				}
				nowPlayingText = text;
			}
			else if (item.uri != null && item.uri.length() > 0)
			{
				nowPlayingText = item.uri;
			}
		}

		return getString(R.string.listening_to, nowPlayingText);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Radio";
	}

	/**
	 * Gives "radio_event": the activity type name lowercased plus a fixed suffix.
	 */
	private static String getEventName()
	{
		return "Radio".toLowerCase() + "_event";
	}

	private ServiceConnection audioServiceConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName componentName, IBinder iBinder)
		{
			// The binder carries a reference to the service whose get() may yield null, which is
			// why each use below checks audioService.
			ServiceBinder binder = (ServiceBinder) iBinder;
			audioService = (AudioService) binder.serviceReference.get();
			serviceBound = true;
			// Runs before the playlist reconciliation; isPlayingThisPlaylist compares with
			// isSameAs, so it gives the same answer before and after the instance swap.
			refreshPlaybackUi();
			// A service already paused on this list at connect time gets the blinking time
			// display, just as a Paused broadcast would start it.
			if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
			{
				if (blinkTimer != null)
				{
					blinkTimer.start();
				}
			}

			if (playlist != null && audioService != null)
			{
				Playlist servicePlaylist = audioService.getPlaylist();
				// Three outcomes: the service has a non-empty list equal to ours, the service has
				// a non-empty different list, or it has none or an empty one. In the second case
				// neither side is changed, so playback of another list continues.
				if (servicePlaylist != null && servicePlaylist.size() != 0)
				{
					if (playlist.isSameAs(servicePlaylist))
					{
						// Takes over the service's instance, so the current index and playback
						// state the service moves are the ones this screen shows; the adapter is
						// pointed at the same object.
						playlist = servicePlaylist;
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.setPlaylist(servicePlaylist);
						}
					}
				}
				else
				{
					// The service has nothing to play, so it receives this list; player type 3 and
					// autoplay off are set here as in every other hand-off in this class.
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
				}

				// Pending autoplay from the intent runs here when the service connects after the
				// list was built; each request is cleared after one attempt so a later reconnect
				// does not replay it.
				if (autoPlayTrack >= 0)
				{
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				}
				else if (autoPlayPending)
				{
					playTrack(0);
					autoPlayPending = false;
				}
			}
		}

		@Override
		public final void onServiceDisconnected(ComponentName componentName)
		{
			serviceBound = false;
		}
	};
	private ServiceConnection cacheServiceConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName componentName, IBinder iBinder)
		{
			// On connect, the service is switched to "audio_cache.dat" and then asked to load
			// "Radio6125_cache.dat" before the sync task reads its entries.
			ServiceBinder binder = (ServiceBinder) iBinder;
			audioCacheService = (AudioCacheService) binder.serviceReference.get();
			cacheBound = true;
			audioCacheService.switchToFile("audio_cache.dat");
			audioCacheService.requestLoad("Radio6125_cache.dat");
			cacheSyncTask = new CacheSyncTask();
			// The activity must be assigned before execute, because doInBackground reads the list
			// and both services through it.
			cacheSyncTask.activity = Radio6125.this;
			cacheSyncTask.execute();
		}

		@Override
		public final void onServiceDisconnected(ComponentName componentName)
		{
			// Only the flags and cacheTaskHandle are reset here; audioCacheService itself is
			// cleared in onStop.
			cacheBound = false;
			cacheTaskHandle = null;
		}
	};

	// Toggles the time display while playback is paused
	private Blinker blinkTimer = new Blinker(new Runnable()
	{
		// Each tick first applies progressVisible and then flips it, so the first tick after start
		// hides the time and the next one shows it.
		@Override
		public final void run()
		{
			if (currentTimeView != null)
			{
				currentTimeView.setVisibility(progressVisible ? View.VISIBLE : View.INVISIBLE);
				progressVisible = !progressVisible;
			}
		}
	});

	/**
	 * Progress loop: it shows the service position once and reposts itself after 1000 ms only
	 * while the service reports playing, so the loop ends by itself when playback pauses or stops.
	 * A position of -1 means none is known and shows "0:00".
	 */
	private Runnable progressRunnable = new Runnable()
	{
		@Override
		public final void run()
		{
			if (audioService != null)
			{
				if (seekBar != null)
				{
					int position = audioService.getPosition();
					if (position != -1)
					{
						seekBar.setProgress(position);
						setTimeText(TimeFormatter.format(position));
					}
					else
					{
						seekBar.setProgress(position);
						setTimeText("0:00");
					}
					if (audioService.isPlaying())
					{
						// The loop posts on the seek bar when one exists and on the time view
						// otherwise; refreshPlaybackUi and onStop remove the callbacks from the
						// time view.
						seekBar.postDelayed(progressRunnable, 1000);
					}
				}
				else
				{
					int position = audioService.getPosition();
					if (position != -1)
					{
						setTimeText(TimeFormatter.format(position));
					}
					else
					{
						setTimeText("0:00");
					}
					if (audioService.isPlaying())
					{
						currentTimeView.postDelayed(progressRunnable, 1000);
					}
				}
			}
		}
	};

	// Playlist support

	private void expandPlaylist()
	{
		// Starts an asynchronous expansion. The manager is first given a new list built with the
		// same path, id and modes as onCreate uses, then receives the four resource arrays and the
		// file to save to. The result comes back as PLAYLIST_EXPANDED or ERROR, and the receiver
		// then stops the refresh spinner started here.
		Intent intent;

		intent = new Intent("com.mivorio.dev130378.app172387.Radio6125.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio6125_PlaylistManager.class);

		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.path = "Radio6125/radio_playlist_172387_130378_6125";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.id = getClass().getName();
		// The manager reads the list to fill through its static current playlist, so this has to
		// be set before startService sends the intent.
		Radio6125_PlaylistManager.setCurrentPlaylist(expander.build());

		intent.putExtra("com.mivorio.dev130378.app172387.PlaylistManager.extra.FILES_RES_ID", R.array.Radio6125_track_files);
		intent.putExtra("com.mivorio.dev130378.app172387.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio6125_track_titles);
		intent.putExtra("com.mivorio.dev130378.app172387.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio6125_track_descriptions);
		intent.putExtra("com.mivorio.dev130378.app172387.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio6125_track_types);
		intent.putExtra("com.mivorio.dev130378.app172387.PlaylistManager.extra.FILENAME", "Radio6125_playlist.json");
		// The manager is asked to save after expanding, which is why the PLAYLIST_EXPANDED branch
		// of the receiver does not call savePlaylist again.
		intent.putExtra("com.mivorio.dev130378.app172387.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		startRefreshProgress();
	}

	/**
	 * Asks the manager to read "Radio6125_playlist.json" if it is no older than maxAge
	 * milliseconds. onCreate passes 0 or 86400000 (24 hours) and onRestart passes 86400000. The
	 * answer is PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which makes the receiver expand instead.
	 */
	private void loadPlaylist(long maxAge)
	{
		Intent intent;

		intent = new Intent("com.mivorio.dev130378.app172387.Radio6125.PlaylistManager.action.LOAD", null, this, Radio6125_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev130378.app172387.PlaylistManager.extra.FILENAME", "Radio6125_playlist.json");
		intent.putExtra("com.mivorio.dev130378.app172387.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

	private void savePlaylist()
	{
		Intent intent;

		intent = new Intent("com.mivorio.dev130378.app172387.Radio6125.PlaylistManager.action.SAVE", null, this, Radio6125_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev130378.app172387.PlaylistManager.extra.FILENAME", "Radio6125_playlist.json");
		// The save action reads the list through the manager's static current playlist, so this
		// must precede startService.
		Radio6125_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Hands a freshly loaded list to the service without losing its place. If the service holds a
	 * list that differs from the field and is not isSameAs the new one, nothing changes. Otherwise
	 * the new list takes the service's current index, or finds the playing item by object and then
	 * by URI, and also copies the playback state. For example, if the service's index 4 no longer
	 * holds its current item and that item's URI is at 2 in the new list, the new list's current
	 * index becomes 2.
	 */
	private void syncServicePlaylist(Playlist newPlaylist)
	{
		if (audioService != null && newPlaylist != null)
		{
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null)
			{
				Playlist.ensureInitialized();
				// The receivers assign the field before calling this, so here playlist and
				// newPlaylist are usually the same object.
				if (!servicePlaylist.matches(playlist))
				{
					if (!servicePlaylist.isSameAs(newPlaylist))
					{
						return;
					}
					int index = servicePlaylist.getCurrentIndex();
					// The service's own index is trusted only when it still points at the item
					// being played; -1 or a mismatch sends the search to the new list.
					if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))
					{
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null)
						{
							index = newPlaylist.indexOf(currentItem);
							if (index == -1)
							{
								index = newPlaylist.indexOfUri(currentItem.uri);
							}
						}
						else
						{
							index = -1;
						}
					}
					// An index that is still -1, or not valid in the new list, leaves the new
					// list's current index unchanged.
					if (newPlaylist.isValidIndex(index))
					{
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
	 * Creates the adapter on first use and afterwards only swaps its list, so the RecyclerView
	 * keeps its adapter across reloads. It then scrolls to the row saved by savePlaybackState and
	 * runs any pending autoplay once the service is known.
	 */
	private void refreshPlaylistView()
	{
		AudioListAdapter adapter;
		SharedPreferences prefs;
		int listIndex;

		if (recyclerView == null)
		{
			return;
		}

		if (recyclerView.getAdapter() == null)
		{
			// The row layout audio_list_row_radio6125 is passed to the adapter; the activity is
			// passed as context, click listener and context menu listener.
			recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_radio6125));
		}
		else
		{
			adapter = (AudioListAdapter) recyclerView.getAdapter();
			if (adapter != null)
			{
				adapter.setPlaylist(playlist);
			}
		}

		// Scroll to saved listIndex
		prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null)
		{
			listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null)
			{
				layoutManager.scrollToPosition(listIndex);
			}
		}

		// If playlist and service both exist, check if we need to load the playlist into the service.
		if (playlist != null && audioService != null)
		{
			if (autoPlayTrack >= 0)
			{
				boolean samePlaylist = false;
				samePlaylist = playlist.isSameAs(audioService.getPlaylist());
				// Autoplay does not interrupt anything: it plays when the service is stopped, or
				// paused on a different list, but not while the service is playing or paused on
				// this list.
				if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist))
				{
					playTrack(autoPlayTrack);
				}
				// The request is dropped after one check even if it did not play, so a later
				// refresh cannot start it.
				autoPlayTrack = -1;
			}
			else if (autoPlayPending)
			{
				boolean samePlaylist = false;
				samePlaylist = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist))
				{
					playTrack(0);
				}
			}
			else
			{
				return;
			}

			autoPlayPending = false;
		}
	}

	/**
	 * Repeat and shuffle are stored in this named file, separate from the activity-private
	 * getPreferences file that holds the scroll and track state.
	 */
	private SharedPreferences getPlaybackPreferences()
	{
		return getSharedPreferences("com.mivorio.dev130378.app172387.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * Applies the mode to the service and to the local list, which may be different objects, then
	 * persists it. commit writes synchronously, so a getString right after sees the new value. The
	 * menu passes null to stay silent, and the repeat button passes a message to toast.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage)
	{
		if (audioService != null)
		{
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null)
		{
			playlist.repeatMode = repeatMode;
		}

		SharedPreferences prefs;
		SharedPreferences.Editor editor;

		prefs = getPlaybackPreferences();
		if (prefs != null)
		{
			editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}

		if (toastMessage != null && toastMessage.length() > 0)
		{
			showToast(toastMessage);
		}
	}

	/**
	 * Resolution order: stored "PLAYLIST_MODE", then the local list, then the service, then
	 * SEQUENTIAL. A stored value must be a ShuffleMode constant name, because valueOf throws
	 * IllegalArgumentException for any other string.
	 */
	private Playlist.ShuffleMode getShuffleMode()
	{
		String savedMode = getPlaybackPreferences().getString("PLAYLIST_MODE", null);
		Playlist.ShuffleMode shuffleMode = savedMode != null ? Playlist.ShuffleMode.valueOf(savedMode) : null;

		if (shuffleMode == null)
		{
			if (playlist != null)
			{
				shuffleMode = playlist.shuffleMode;
			}
			else if (audioService != null)
			{
				shuffleMode = audioService.getShuffleMode();
			}
			else
			{
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}

	/**
	 * Sets the mode on the local list and on the service's list separately, since they are
	 * distinct objects until onServiceConnected or a receiver unifies them, then persists it as
	 * "PLAYLIST_MODE".
	 */
	private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String toastMessage)
	{
		Playlist servicePlaylist;

		if (playlist != null)
		{
			playlist.shuffleMode = shuffleMode;
		}

		servicePlaylist = null;
		if (audioService != null)
		{
			servicePlaylist = audioService.getPlaylist();
		}

		if (servicePlaylist != null)
		{
			servicePlaylist.shuffleMode = shuffleMode;
		}

		SharedPreferences prefs;
		SharedPreferences.Editor editor;

		prefs = getPlaybackPreferences();
		if (prefs != null)
		{
			editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}

		if (toastMessage != null && toastMessage.length() > 0)
		{
			showToast(toastMessage);
		}
	}

	/**
	 * Stores the first fully visible row as "listIndex", plus the list's state name and current
	 * index. It does nothing before onCreate has created the layout manager.
	 */
	private void savePlaybackState()
	{
		int position;
		SharedPreferences prefs;
		SharedPreferences.Editor editor;

		if (layoutManager != null)
		{
			position = layoutManager.findFirstCompletelyVisibleItemPosition();
			// Saving NO_POSITION (-1) would make refreshPlaylistView scroll to -1, so an empty or
			// partly visible list saves row 0.
			if (position == RecyclerView.NO_POSITION)
			{
				position = 0;
			}

			prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null)
			{
				editor = prefs.edit();
				if (editor != null)
				{
					editor.putInt("listIndex", position);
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
	 * Negative positions are ignored. Otherwise playTrack both moves the list cursor and, when the
	 * service is bound, starts playback.
	 */
	@Override
	public final void onItemClick(int position)
	{
		if (position < 0)
		{
			return;
		}

		playTrack(position);

		getActivityTitleForAnalytics();
	}

	/**
	 * The menu item id carries the row position and the group id selects the action: 6 track info,
	 * 1 ringtone, 2 notification sound, 3 alarm sound, 4 share. An invalid position adds nothing.
	 * A null item at a valid position gets the generic header and no track info entry.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position)
	{
		AudioItem item;

		if (playlist == null)
		{
			return;
		}
		if (!playlist.isValidIndex(position))
		{
			return;
		}
		item = playlist.getItem(position);
		if (item != null)
		{
			menu.setHeaderTitle(item.title);
			menu.add(6, position, 0, R.string.audio_context_menu_track_info);
		}
		else
		{
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}
		// Ringtones need a phone radio, so devices whose phone type is NONE never see this entry;
		// setRingtone checks the same thing again.
		if (this.ringtoneAllowed && hasTelephony())
		{
			menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
		}
		if (this.notificationAllowed)
		{
			menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
		}
		if (this.alarmAllowed)
		{
			menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
		}
		if (this.shareAllowed)
		{
			menu.add(4, position, 0, R.string.audio_context_menu_share);
		}
	}

	/**
	 * Dispatches on the group id set in onCreateItemContextMenu; the item id is the playlist
	 * index. Groups without a matching case go to the superclass. A case that breaks out still
	 * returns true at the end, so the event counts as handled.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		AudioItem audioItem;
		Intent actionIntent;
		boolean available;
		int pendingIntentRequestCode;
		PendingIntent loadAction;
		PendingIntent playAction;

		int index = item.getItemId();
		if (index == -1)
		{
			return super.onContextItemSelected(item);
		}

		actionIntent = null;
		switch (item.getGroupId())
		{
			default:

				return super.onContextItemSelected(item);

			case 1:

				// Setting a sound needs two grants in turn. WRITE_SETTINGS comes first: without
				// it, the settings dialog is shown and onActivityResult resumes the flow. With it,
				// requestRingtonePermission checks storage access, and the storage grant is what
				// finally calls setRingtone.
				if (this.ringtoneAllowed)
				{
					if (canWriteSettings())
					{
						requestRingtonePermission(1, index);
					}
					else
					{
						requestSettingsPermission(1, index);
					}
					return true;
				}
				break;

			case 2:

				if (this.notificationAllowed)
				{
					if (canWriteSettings())
					{
						requestRingtonePermission(2, index);
					}
					else
					{
						requestSettingsPermission(2, index);
					}
					return true;
				}
				break;

			case 3:

				if (this.alarmAllowed)
				{
					if (canWriteSettings())
					{
						requestRingtonePermission(3, index);
					}
					else
					{
						requestSettingsPermission(3, index);
					}
					return true;
				}
				break;

			case 4:

				if (this.shareAllowed)
				{
					String nowPlayingText;

					if (playlist != null)
					{
						audioItem = playlist.getItem(index);
						if (audioItem != null)
						{
							nowPlayingText = buildNowPlayingText(audioItem);
							// buildNowPlayingText applies listening_to itself; this fallback uses
							// the app name when the built text is empty.
							if (nowPlayingText.length() == 0)
							{
								nowPlayingText = getString(R.string.listening_to, AppColors.getAppName(this, themeColor));
							}
							// Post share intent
							actionIntent = new Intent(android.content.Intent.ACTION_SEND);
							actionIntent.setType("text/plain");
							actionIntent.putExtra(android.content.Intent.EXTRA_TEXT, nowPlayingText);
						}
						else
						{
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					}
					else
					{
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (actionIntent != null)
					{
						startActivity(actionIntent);
					}
					return true;
				}
				break;
			case 6:
				if (playlist != null)
				{
					audioItem = playlist.getItem(index);
					if (audioItem != null)
					{
						// The item is stored for onPrepareDialog, which starts the fetch when
						// showDialog(3) prepares the progress dialog.
						pendingTrackInfoItem = audioItem;
						showDialog(3);
					}
				}
				break;

			case 11:

				if (playlist != null)
				{
					audioItem = playlist.getItem(index);
					// Live streams and items that are not downloadable cannot be cached, so these
					// cases do nothing for them.
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
					{
						// Two fresh request codes keep the play and reload pending intents from
						// matching any earlier PendingIntent created with the same code.
						pendingIntentRequestCode = RequestCodes.next();
						Playlist localPlaylist = playlist;
						String cacheTitle = audioItem.title;

						Intent playerIntent;

						playerIntent = new Intent("com.mivorio.dev130378.app172387.audio.action.PLAY", null, this, AudioService.class);
						playerIntent.putExtra("com.mivorio.dev130378.app172387.extra.TRACK_INDEX", index);
						playerIntent.putExtra("com.mivorio.dev130378.app172387.extra.PLAYER_TYPE", 3);
						if (localPlaylist != null)
						{
							playerIntent.putExtra("com.mivorio.dev130378.app172387.extra.PLAYLIST_ID", localPlaylist.id);
						}

						playerIntent.putExtra("com.mivorio.dev130378.app172387.extra.PLAYLIST_MANAGER_PREFIX", Radio6125_PlaylistManager.getActionPrefix());
						if (cacheTitle != null && !cacheTitle.isEmpty())
						{
							playerIntent.putExtra("com.mivorio.dev130378.app172387.extra.TITLE", cacheTitle);
						}

						// The reload intent travels inside the play intent, together with the
						// manager prefix, the list id and the title, so the service can find this
						// list again when the download finishes and it must play index.
						Intent load = Radio6125_PlaylistManager.createLoadIntent(this, "Radio6125_playlist.json");
						loadAction = PendingIntent.getService(this, RequestCodes.next(), load, 0);
						playerIntent.putExtra("com.mivorio.dev130378.app172387.extra.PLAYLIST_LOAD_INTENT", loadAction);
						playAction = PendingIntent.getService(this, pendingIntentRequestCode, playerIntent, 0);
						if (playAction != null)
						{
							// A bound cache service starts the download directly; otherwise the
							// service is started with a DOWNLOAD intent carrying the same URI and
							// autoplay intent.
							if (audioCacheService != null)
							{
								audioCacheService.download(audioItem.uri, false, true, playAction);
							}
							else
							{
								Intent serviceIntent;

								serviceIntent = new Intent("com.mivorio.dev130378.app172387.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								serviceIntent.putExtra("com.mivorio.dev130378.app172387.extra.FROM_URI", audioItem.uri);
								serviceIntent.putExtra("com.mivorio.dev130378.app172387.extra.AUTOPLAY", true);
								serviceIntent.putExtra("com.mivorio.dev130378.app172387.extra.AUTOPLAY_INTENT", playAction);
								startService(serviceIntent);
							}
							getActivityTitleForAnalytics();
						}
						else
						{
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							return true;
						}

					}
				}
				break;

			case 12:

				if (playlist != null)
				{
					audioItem = playlist.getItem(index);
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
					{
						// Plain download without autoplay, again through the bound service or a
						// started one.
						if (audioCacheService != null)
						{
							audioCacheService.downloadFile(audioItem.uri);
						}
						else
						{
							Intent actionDownload;

							actionDownload = new Intent("com.mivorio.dev130378.app172387.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							actionDownload.putExtra("com.mivorio.dev130378.app172387.extra.FROM_URI", audioItem.uri);
							actionDownload.putExtra("com.mivorio.dev130378.app172387.extra.AUTOPLAY", false);
							startService(actionDownload);
						}
						return true;
					}
				}
				break;

			case 13:

				// Cancelling needs the bound service, since no intent fallback is sent for it.
				if (playlist != null && audioCacheService != null)
				{
					audioItem = playlist.getItem(index);
					if (audioItem != null)
					{
						audioCacheService.cancelDownload(audioItem.uri);
						return true;
					}
				}
				break;

			case 14:
			case 15:
				// Play
				playTrack(index);
				getActivityTitleForAnalytics();
				break;

			case 16:

				if (audioService != null && playlist != null)
				{
					boolean isThisPlaylist = false;
					isThisPlaylist = playlist.isSameAs(audioService.getPlaylist());
					// Pause and stop apply only when the service plays this list and the row is
					// its current track, so a long-press on another row does not pause the playing
					// one.
					if (isThisPlaylist && playlist.isCurrentIndex(index))
					{
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						actionIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(actionIntent);
						return true;
					}
				}
				break;

			case 17:

				if (audioService != null && playlist != null)
				{
					boolean isThisPlaylist = false;
					isThisPlaylist = playlist.isSameAs(audioService.getPlaylist());
					if (isThisPlaylist && playlist.isCurrentIndex(index))
					{
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						actionIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(actionIntent);
						return true;
					}
				}
				break;

			case 18:

				// Resets the saved progress of the row to 0. If the row is the current track it
				// first stops playback; otherwise only the cache entry is reset. The list is
				// redrawn when either happened.
				if (audioService != null && playlist != null)
				{
					boolean isThisPlaylist = false;
					available = false;
					isThisPlaylist = playlist.isSameAs(audioService.getPlaylist());
					if (isThisPlaylist && playlist.isCurrentIndex(index))
					{
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						audioService.stopPlayback();
						if (audioCacheService != null)
						{
							audioCacheService.updateProgress(playlist.getUri(index), 0);
						}
						available = true;
					}
					else if (audioCacheService != null)
					{
						audioCacheService.updateProgress(playlist.getUri(index), 0);
						available = true;
					}
					if (available)
					{
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
							return true;
						}
					}
				}
				break;

			case 19:

				if (playlist != null)
				{
					audioItem = playlist.getItem(index);
					if (audioItem != null)
					{
						// Deleting goes through the bound cache service, or through a started one
						// with a DELETE intent when none is bound.
						if (audioCacheService != null)
						{
							audioCacheService.deleteCachedFile(audioItem.uri);
						}
						else
						{
							Intent actionDelete;

							actionDelete = new Intent("com.mivorio.dev130378.app172387.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							actionDelete.putExtra("com.mivorio.dev130378.app172387.extra.FROM_URI", audioItem.uri);
							startService(actionDelete);
						}
						return true;
					}
				}
				break;
		}

		return true;
	}

	/**
	 * Refreshes the controls only when the service plays this list. An active service gets its
	 * position shown and, if playing, a restarted progress loop; an inactive one shows "0:00". In
	 * both cases the play and pause buttons are updated.
	 */
	private void refreshPlaybackUi()
	{
		if (audioService != null && isPlayingThisPlaylist())
		{
			if (audioService.isActive())
			{
				// playTrack and onStop set trackTitleView to null, so this test means the title is
				// rewritten from the service once after each of those.
				if (trackTitleView == null)
				{
					setTrackTitle(audioService.getNowPlayingText());
				}

				int position = audioService.getPosition();
				setTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");

				if (audioService.isPlaying())
				{
					if (currentTimeView != null)
					{
						// Removing before posting keeps at most one progress loop queued on the
						// time view, however often this runs.
						currentTimeView.removeCallbacks(progressRunnable);
						currentTimeView.postDelayed(progressRunnable, 1000);
					}
				}
			}
			else
			{
				setTimeText("0:00");
			}

			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	private boolean isPlayingThisPlaylist()
	{
		return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
	}

	/**
	 * The time view is looked up lazily, because onStop does not keep it and the controls are
	 * inflated from a stub.
	 */
	private void setTimeText(String s)
	{
		if (currentTimeView == null)
		{
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null)
		{
			currentTimeView.setText(s);
		}
	}

	/**
	 * statusText is recorded even when no title view exists, so the text survives into the
	 * instance state and the receivers' no_track checks.
	 */
	private void setTrackTitle(String trackTitle)
	{
		this.statusText = trackTitle;
		if (trackTitleView == null)
		{
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null)
		{
			trackTitleView.setText(trackTitle);
		}
	}

	/**
	 * The index and group are stored before any permission check so the asynchronous results can
	 * complete the request. With storage access already granted, the sound is set at once and the
	 * pending pair is cleared.
	 */
	private void requestRingtonePermission(int ringtoneType, int index)
	{
		pendingRequestCode = ringtoneType;
		// pendingTrackIndex holds the playlist index. -1 in either field means no request is
		// pending.
		pendingTrackIndex = index;
		boolean hasPermission = ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
		if (!hasPermission)
		{
			boolean needsRationale = ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
			if (needsRationale)
			{
				showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
				{
					@Override
					public final void onClick(DialogInterface dialogInterface, int i)
					{
						switch (i)
						{
							default:

								pendingRequestCode = -1;
								pendingTrackIndex = -1;
								break;

							// Every outcome except the positive button drops the pending request.
							case DialogInterface.BUTTON_NEGATIVE:

								pendingRequestCode = -1;
								pendingTrackIndex = -1;
								break;

							case DialogInterface.BUTTON_POSITIVE:

								// The stored group doubles as the request code, so
								// onRequestPermissionsResult sees 1, 2 or 3 and knows which sound
								// type to set.
								ActivityCompat.requestPermissions(Radio6125.this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
								break;
						}
					}
				}, new DialogInterface.OnCancelListener()
				{
					@Override
					public final void onCancel(DialogInterface dialogInterface)
					{
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
					}
				});
			}
			else
			{
				// pendingRequestCode and pendingTrackIndex stay set until the result arrives,
				// so the callback knows which track and which sound type to apply.
				ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, ringtoneType);
			}
		}
		else
		{
			// Maps the menu group to the RingtoneManager type: 1 ringtone, 2 notification, 3
			// alarm.
			switch (ringtoneType)
			{
				case 1:
					setRingtone(index, RingtoneManager.TYPE_RINGTONE);
					break;

				case 2:
					setRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
					break;

				case 3:
					setRingtone(index, RingtoneManager.TYPE_ALARM);
					break;
			}
			pendingRequestCode = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * Turns a RingtoneManager type into its display name for error messages; any type other than
	 * notification, ringtone or alarm throws IllegalArgumentException.
	 */
	private String getRingtoneTypeName(int ringtoneType)
	{
		int titleId;
		switch (ringtoneType)
		{
			case RingtoneManager.TYPE_NOTIFICATION:

				titleId = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_RINGTONE:

				titleId = R.string.ringtone;
				break;

			case RingtoneManager.TYPE_ALARM:
				titleId = R.string.alarm_sound;
				break;

			default:

				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return getString(titleId);
	}

	/**
	 * The checks run in this order: external storage mounted, a list present, an item at the
	 * index, not a live stream, telephony for ringtones. Each failure shows a toast and returns.
	 * When all pass, the work goes to SetRingtoneService with the item, the list folder and the
	 * type; its result comes back as a RINGTONE_SET or ERROR broadcast.
	 */
	private void setRingtone(int index, int ringtoneType)
	{
		if (android.os.Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
		{
			if (playlist != null)
			{
				AudioItem audioItem;

				audioItem = null;
				if (playlist.isValidIndex(index))
				{
					audioItem = playlist.getItem(index);
				}
				if (audioItem != null)
				{
					if (audioItem.type.isLiveStream())
					{
						String message;

						message = getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType));
						Toast.makeText(this, message, Toast.LENGTH_LONG).show();
						return;
					}
					if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
					{
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}

					Intent serviceIntent;

					serviceIntent = new Intent(this, SetRingtoneService.class);
					serviceIntent.putExtra("com.mivorio.dev130378.app172387.SetRingtoneService.AUDIO_ITEM", audioItem);
					serviceIntent.putExtra("com.mivorio.dev130378.app172387.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					serviceIntent.putExtra("com.mivorio.dev130378.app172387.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
					startService(serviceIntent);
					return;
				}
				else
				{
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					return;
				}
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				return;
			}
		}
		else
		{
			String message;

			message = getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType));
			Toast.makeText(this, message, Toast.LENGTH_LONG).show();
			return;
		}
	}

	/**
	 * Moves the list cursor, then sends the play action for index with this list loaded into the
	 * service. If the service is not bound nothing is sent, which is why autoplay is kept pending
	 * until onServiceConnected. recyclerView must exist, so this may only run after onCreate.
	 */
	private void playTrack(int index)
	{
		AudioItem playItem;
		AudioListAdapter adapter;

		if (playlist != null)
		{
			// The cursor is moved before the item check, so a missing adapter or an empty row
			// still leaves the list pointing at index.
			playlist.setCurrentIndex(index);
		}

		adapter = (AudioListAdapter) recyclerView.getAdapter();
		playItem = null;
		if (adapter != null)
		{
			playItem = adapter.getItem(index);
		}
		if (playItem != null)
		{
			if (audioService != null)
			{
				Intent intent;

				// Setting the list before sending the intent makes the index in the intent refer
				// to this list.
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;
				audioService.setAutoPlay(false);

				intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.mivorio.dev130378.app172387.extra.TRACK_INDEX", index);

				startService(intent);

				trackTitleView = null;
				if (!serviceBound)
				{
					bindRequested = true;
					// Binding with the same play intent; bindRequested keeps onStart from binding
					// a second time.
					bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
				}
				else
				{
					refreshPlaybackUi();
				}
			}
		}
	}

	/**
	 * Both buttons share one click listener, which tells them apart by the button argument it
	 * receives; dismissing with back or outside goes to the cancel listener.
	 */
	private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener)
	{
		AlertDialog.Builder builder;

		builder = new AlertDialog.Builder(this);
		builder.setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener);
		builder.create().show();
	}


	/**
	 * requestCode is the menu group 1, 2 or 3, and pendingTrackIndex holds the playlist index
	 * that was long-pressed. The pending pair is cleared afterwards whatever the result.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		// Codes 1 to 3 come from requestRingtonePermission and carry the sound type; other codes
		// go to the superclass.
		switch (requestCode)
		{
			default:

				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;

			case 1:

				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					// Permission granted
					setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;

			case 2:

				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					// Permission granted
					setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;

			case 3:

				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					// Permission granted
					setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;

		}

		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * Before API 23 (M) the settings permission is granted at install time, so only newer versions
	 * ask the system.
	 */
	private boolean canWriteSettings()
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			return Settings.System.canWrite(this);
		}
		return true;
	}

	/**
	 * Stores the pending pair, then asks to open the system screen for modifying settings. That
	 * screen returns with request code 50 to onActivityResult, which resumes the flow only if the
	 * permission was granted there.
	 */
	private void requestSettingsPermission(int ringtoneType, int index)
	{
		pendingRequestCode = ringtoneType;
		pendingTrackIndex = index;
		showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
		{
			@Override
			public final void onClick(DialogInterface dialogInterface, int i)
			{
				switch (i)
				{
					default:

						pendingRequestCode = -1;
						pendingTrackIndex = -1;
						break;

					case DialogInterface.BUTTON_NEGATIVE:

						pendingRequestCode = -1;
						pendingTrackIndex = -1;
						break;

					case DialogInterface.BUTTON_POSITIVE:

						Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.mivorio.dev130378.app172387"));
						startActivityForResult(intent, 50);
						break;
				}
			}
		}, new DialogInterface.OnCancelListener()
		{
			@Override
			public final void onCancel(DialogInterface dialogInterface)
			{
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		});
	}

	/**
	 * Assumes telephony when no TelephonyManager is available; otherwise a phone type of NONE
	 * means no phone radio.
	 */
	private boolean hasTelephony()
	{
		TelephonyManager telephonyManager;
		boolean hasTelephony;

		hasTelephony = true;
		telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		if (telephonyManager != null)
		{
			hasTelephony = telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
		}
		return hasTelephony;
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Radio6125_activity_title);
	}

	/**
	 * Before the options menu exists there is no action to swap, so the request is remembered and
	 * onCreateOptionsMenu starts the spinner.
	 */
	private void startRefreshProgress()
	{
		if (refreshMenuItem != null)
		{
			MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
			startProgressWhenReady = false;
		}
		else
		{
			startProgressWhenReady = true;
		}
	}

	/**
	 * Also clears the deferred flag, so a menu created later does not start a spinner for work
	 * that has already finished.
	 */
	private void stopRefreshProgress()
	{
		if (refreshMenuItem != null)
		{
			MenuItemCompat.setActionView(refreshMenuItem, null);
		}
		startProgressWhenReady = false;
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
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	/**
	 * Uses the shared static checker with the key "material".
	 */
	@Override
	protected boolean isParentReachable()
	{
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected void setContentView()
	{
		this.setContentView(R.layout.audio_main);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Code 50 is the settings screen opened by requestSettingsPermission. If the grant now
		// holds, the ringtone flow restarts with the stored pair, which leads on to the storage
		// permission check; otherwise the request is dropped.
		if (requestCode == 50)
		{
			if (canWriteSettings())
			{
				if (pendingRequestCode != -1 && pendingTrackIndex != -1)
				{
					requestRingtonePermission(pendingRequestCode, pendingTrackIndex);
				}
			}
			else
			{
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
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
			// Play sends the list's current index (0 when there is no list) and player type 3.
			// Pause and stop go to the service whatever list it holds.
			if (id == R.id.play)
			{
				if (audioService != null)
				{
					Intent intent;

					audioService.setPlaylist(playlist);
					audioService.playerType = 3;

					// Send new playlist to the player
					intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					intent.putExtra("com.mivorio.dev130378.app172387.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.mivorio.dev130378.app172387.extra.PLAYER_TYPE", 3);
					startService(intent);

					getActivityTitleForAnalytics();
				}
			}
			else if (id == R.id.pause)
			{
				if (audioService != null)
				{
					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
			}
			else if (id == R.id.stop)
			{
				if (audioService != null)
				{
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
			}
			else if (id == R.id.prev)
			{
				// When the service plays this list, previous goes to the service. Otherwise only
				// the local cursor moves and the rows are redrawn, and nothing is played.
				if (isPlayingThisPlaylist())
				{
					Intent intent;

					intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(intent);
				}
				else if (playlist != null)
				{
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (id == R.id.next)
			{
				if (isPlayingThisPlaylist())
				{
					Intent intent;

					intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(intent);
				}
				else if (playlist != null)
				{
					playlist.advance(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (id == R.id.indicator_shuffle)
			{
				Playlist.ShuffleMode shuffleMode;

				// Flips between SEQUENTIAL and SHUFFLE based on the resolved mode; any mode other
				// than SEQUENTIAL switches to SEQUENTIAL.
				shuffleMode = getShuffleMode();
				if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
				{
					setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				}
				else
				{
					setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			}
			else if (id == R.id.indicator_repeat)
			{
				Playlist.RepeatMode repeatMode;

				// Cycles OFF, ONE_TRACK, ALL_TRACKS, then OFF again, reading the stored name with
				// OFF as default; the stored value must be a RepeatMode name, since valueOf throws
				// otherwise.
				repeatMode = Playlist.RepeatMode.valueOf(getPlaybackPreferences().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
				switch (repeatMode)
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

	/**
	 * Builds the controls and the list, restores saved state, then either builds the playlist from
	 * resources at once or asks the manager to load it, unless a load or expansion is already
	 * running. Binding and receivers wait until onStart.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Radio6125_activity_title);

		// Find our music controls view stub and inflate our custom music controls for this app
		ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
		if (viewStub != null)
		{
			// Inflates radio_controls into the stub; NO_ID leaves the inflated root with the id
			// from its own layout. The buttons are looked up only after this, so they exist by
			// then.
			viewStub.setLayoutResource(R.layout.radio_controls);
			viewStub.setInflatedId(View.NO_ID);
			View inflated = viewStub.inflate();
			if (inflated == null)
			{
				viewStub.setVisibility(View.GONE);
			}
		}

		if (playButton == null)
		{
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null)
		{
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null)
		{
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			pauseButton.setOnClickListener(this);
		}
		if (stopButton == null)
		{
			stopButton = (ImageButton) findViewById(R.id.stop);
		}

		if (stopButton != null)
		{
			stopButton.setOnClickListener(this);
		}

		// No null check here: the layout must contain R.id.recycler, since playTrack and the
		// receivers use recyclerView without checking it.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (themeColor == -1)
		{
			themeColor = AppColors.getDefaultColor(this);
		}

		boolean haveTrackInfo = false;
		if (savedInstanceState != null)
		{
			// Restores the fields that onSaveInstanceState writes under the same keys;
			// trackInfoScrollY defaults to 0 when the dialog was not shown.
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingTrackInfoItem != null)
			{
				haveTrackInfo = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
			{
				setTrackTitle(statusText);
			}
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");

			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent intent = getIntent();
		if (intent != null)
		{
			// Any autoplay request comes only from the intent; the list is played once both it and
			// the service are ready.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
		}
		autoPlayPending = false;

		boolean asyncInProgress;

		// A load or expansion already running will report through PlaylistManagerReceiver, so no
		// second one is started here.
		asyncInProgress = Radio6125_PlaylistManager.isLoadingOrExpanding(this);
		if (!asyncInProgress)
		{
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio6125_track_types, R.array.Radio6125_track_files);
			if (playlistExpandable)
			{
				needRefreshAction = true;

				// A restore with track info state passes 0 as maximum age instead of 86400000 ms
				// (24 hours).
				boolean needFullReload = showingTrackInfo || haveTrackInfo;
				loadPlaylist(needFullReload ? 0L : 86400000L);
			}
			else
			{
				// A list that needs no expansion is built straight from the resource arrays with
				// the same path and id as expandPlaylist uses, and shown at once.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.path = "Radio6125/radio_playlist_172387_130378_6125";
				expander = expander.fromResources(this, R.array.Radio6125_track_files, R.array.Radio6125_track_titles, R.array.Radio6125_track_descriptions, R.array.Radio6125_track_types);
				expander.source = Playlist.PlaylistSource.AUTOMATIC;
				expander.shuffleMode = getShuffleMode();
				expander.repeatMode = Playlist.RepeatMode.OFF;
				expander.id = getClass().getName();
				playlist = expander.build();
				refreshPlaylistView();
			}
		}
		else
		{
			// On a fresh start the expandable flag is computed; on recreation the bundle already
			// supplied it and needRefreshAction.
			if (savedInstanceState == null)
			{
				playlistExpandable = Playlist.isExpandable(this, R.array.Radio6125_track_types, R.array.Radio6125_track_files);
				needRefreshAction = playlistExpandable;
			}
			// Only an expansion shows the refresh spinner; a running load does not.
			if (Radio6125_PlaylistManager.isExpanding(this))
			{
				startRefreshProgress();
			}
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdLoader.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
		{
			displayRotation = display.getRotation();
		}
		// -1 makes applyThemeColor take its colour from the toolbar theme; onToolbarSwatchReady
		// later applies a swatch colour.
		applyThemeColor(-1);
	}

	/**
	 * Empty or null messages are ignored. The toast is created once with empty text and afterwards
	 * only its text changes.
	 */
	private void showToast(String message)
	{
		if (message != null && message.length() > 0)
		{
			if (toast == null)
			{
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null)
			{
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * With -1 the accent becomes the toolbar theme's text colour; if that theme attribute does not
	 * resolve, the current accentColor stays. Any other value is used as given. The tint colour
	 * derived from the theme is stored as defaultAccentColor. The views are fetched again by id,
	 * so this works before the view fields are filled.
	 */
	private void applyThemeColor(int accentColorValue)
	{
		int toolbarTheme;

		if (accentColorValue == -1)
		{
			toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0)
			{
				accentColorValue = ThemeUtils.getTextColor(ThemeUtils.getThemeStyle(this, toolbarTheme));
				accentColor = accentColorValue;
			}
		}
		else
		{
			accentColor = accentColorValue;
		}

		defaultAccentColor = accentColor;

		toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0)
		{
			defaultAccentColor = ThemeUtils.getTintColor(ThemeUtils.getThemeStyle(this, toolbarTheme), accentColor);
		}

		ImageView playButton = (ImageView) findViewById(R.id.play);
		if (playButton != null)
		{
			playButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseButton = (ImageView) findViewById(R.id.pause);
		if (pauseButton != null)
		{
			pauseButton.setColorFilter(accentColor, android.graphics.PorterDuff.Mode.SRC_IN);
		}
		TextView trackTitleView = (TextView) findViewById(R.id.track_title);
		if (trackTitleView != null)
		{
			trackTitleView.setTextColor(accentColor);
		}
		TextView currentTimeView = (TextView) findViewById(R.id.time_current);
		if (currentTimeView != null)
		{
			currentTimeView.setTextColor(accentColor);
		}
		ImageView stopButton = (ImageView) findViewById(R.id.stop);
		if (stopButton != null)
		{
			stopButton.setColorFilter(accentColor, android.graphics.PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Dialog 2 shows track info and is filled in onPrepareDialog. Dialog 3 is the indeterminate
	 * progress shown while info is fetched; onPrepareDialog starts the fetch.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog;

		dialog = null;
		switch (id)
		{
			default:

				dialog = super.onCreateDialog(id);
				break;

			case 2:

				LayoutInflater inflater;
				AlertDialog.Builder builder;

				inflater = LayoutInflater.from(this);
				// The inflated view is kept in a field because onPrepareDialog and
				// onSaveInstanceState reach its child views through it.
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

				builder = new AlertDialog.Builder(this);
				builder.setTitle(R.string.track_info_dialog_title).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
				{
					@Override
					public final void onClick(DialogInterface dialogInterface, int i)
					{
						showingTrackInfo = false;
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public final void onCancel(DialogInterface dialogInterface)
					{
						showingTrackInfo = false;
					}
				});
				dialog = builder.create();
				break;

			case 3:

				ProgressDialog dlg;
				dlg = new ProgressDialog(this);
				dlg.setMessage(getString(R.string.getting_track_info));
				dlg.setIndeterminate(true);
				dlg.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public final void onCancel(DialogInterface dialogInterface)
					{
						// Cancelling the progress dialog stops the fetch and removes dialog 3, so
						// the next showDialog(3) creates it afresh and prepares a new fetch.
						if (currentInfoTask != null)
						{
							currentInfoTask.cancel(true);
							currentInfoTask = null;
							pendingTrackInfoItem = null;
							removeDialog(3);
						}
					}
				});
				dialog = dlg;
				break;

		}
		return dialog;
	}

	/**
	 * Inflates the options menu, shows or removes the share action per shareMenuEnabled, and keeps
	 * the refresh action only while needRefreshAction is set, starting its spinner if one was
	 * requested earlier.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater;

		inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);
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
		{
			menu.removeItem(R.id.share);
		}

		if (needRefreshAction)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady)
			{
				startRefreshProgress();
			}
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		AdLoader.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	protected void onDestroy()
	{
		// Cancels a running info fetch so its callbacks do not reach a destroyed activity, and
		// drops the service reference.
		if (currentInfoTask != null)
		{
			currentInfoTask.cancel(true);
			currentInfoTask = null;
		}
		pendingTrackInfoItem = null;
		audioService = null;
		super.onDestroy();
	}

	/**
	 * Items not handled here, including the shuffle items after they set the mode, are passed to
	 * the superclass.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		Intent intent;
		boolean handled;

		handled = true;
		switch (item.getItemId())
		{
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				break;

			case R.id.refresh:

				// The scroll position is saved before the expansion replaces the list, so
				// refreshPlaylistView can scroll back to the same row.
				savePlaybackState();
				expandPlaylist();

				getActivityTitleForAnalytics();
				break;

			case R.id.share:

				String nowPlayingText;

				nowPlayingText = "";
				// Text comes from the service while it is active, skipping its no_track
				// placeholder and adding the URI for remote items. Otherwise it comes from the
				// local list's current item, and if still empty the app name is used.
				if (audioService != null && audioService.isActive())
				{
					String s = audioService.getNowPlayingText();
					if (s != null && s.length() > 0 && !s.equals(getString(R.string.no_track)))
					{
						nowPlayingText = getString(R.string.listening_to, s);
					}

					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null && currentItem.isRemote())
					{
						if (nowPlayingText.length() > 0)
						{
							nowPlayingText += " ";
						}
						nowPlayingText += currentItem.uri;
					}
				}
				else if (playlist != null)
				{
					if (playlist.getCurrentIndex() != -1)
					{
						AudioItem currentItem;

						currentItem = playlist.getCurrentItem();
						nowPlayingText = buildNowPlayingText(currentItem);
					}
				}

				if (nowPlayingText.length() == 0)
				{
					nowPlayingText = getString(R.string.listening_to, AppColors.getAppName(this, themeColor));
				}

				// Post share intent
				intent = new Intent(android.content.Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(android.content.Intent.EXTRA_TEXT, nowPlayingText);
				startActivity(intent);
				break;

			case R.id.repeat_mode_off:

				// The repeat items report unhandled when there is no list, so the superclass may
				// handle them instead.
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.OFF, null);
				}
				else
				{
					handled = false;
				}
				break;

			case R.id.repeat_mode_all:

				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				}
				else
				{
					handled = false;
				}
				break;

			case R.id.repeat_mode_single:

				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				}
				else
				{
					handled = false;
				}
				break;

			// The mode is set and then handled is false on purpose, so the superclass also
			// receives the shuffle items.
			case R.id.shuffle_mode_off:

				setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				handled = false;
				break;

			case R.id.shuffle_mode_on:

				setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
				handled = false;
				break;

			case R.id.stop:

				if (audioService != null)
				{
					intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				break;

			default:

				handled = false;
				break;

		}
		if (!handled)
		{
			if (super.onOptionsItemSelected(item))
			{
				return true;
			}
			return false;
		}
		return true;
	}

	/**
	 * Saves the scroll row and list state each time the activity leaves the foreground.
	 */
	@Override
	protected void onPause()
	{
		super.onPause();
		savePlaybackState();

		retainingInstance = false;
	}

	/**
	 * For dialog 2 it copies the stored track info into the view, hiding heading, line and text of
	 * each empty section. For dialog 3 it starts the right fetch for pendingTrackInfoItem.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		if (id == 2)
		{

			if (showingTrackInfo && trackInfoView != null)
			{
				TextView titleText;

				titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (titleText != null)
				{
					String title;

					// A missing title gets the track_has_no_title text, while the other sections
					// are hidden when empty.
					title = this.trackInfoTitle;
					if (title == null || title.length() <= 0)
					{
						title = getString(R.string.track_has_no_title);
					}
					titleText.setText(title);
				}

				View heading = trackInfoView.findViewById(R.id.artist_heading);
				View line = trackInfoView.findViewById(R.id.artist_line);
				TextView textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (this.trackInfoArtist == null || this.trackInfoArtist.length() <= 0)
				{
					if (heading != null)
					{
						heading.setVisibility(View.GONE);
					}
					if (line != null)
					{
						line.setVisibility(View.GONE);
					}
					if (textView != null)
					{
						textView.setVisibility(View.GONE);
					}
				}
				else
				{
					if (heading != null)
					{
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null)
					{
						line.setVisibility(View.VISIBLE);
					}
					if (textView != null)
					{
						textView.setText(this.trackInfoArtist);
						textView.setVisibility(View.VISIBLE);
					}
				}

				heading = trackInfoView.findViewById(R.id.album_heading);
				line = trackInfoView.findViewById(R.id.album_line);
				textView = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (this.trackInfoAlbum == null || this.trackInfoAlbum.length() <= 0)
				{
					if (heading != null)
					{
						heading.setVisibility(View.GONE);
					}
					if (line != null)
					{
						line.setVisibility(View.GONE);
					}
					if (textView != null)
					{
						textView.setVisibility(View.GONE);
					}
				}
				else
				{
					if (heading != null)
					{
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null)
					{
						line.setVisibility(View.VISIBLE);
					}
					if (textView != null)
					{
						textView.setText(this.trackInfoAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				}

				heading = trackInfoView.findViewById(R.id.year_heading);
				line = trackInfoView.findViewById(R.id.year_line);
				textView = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (this.trackInfoYear == null || this.trackInfoYear.length() <= 0)
				{
					if (heading != null)
					{
						heading.setVisibility(View.GONE);
					}
					if (line != null)
					{
						line.setVisibility(View.GONE);
					}
					if (textView != null)
					{
						textView.setVisibility(View.GONE);
					}
				}
				else
				{
					if (heading != null)
					{
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null)
					{
						line.setVisibility(View.VISIBLE);
					}
					if (textView != null)
					{
						textView.setText(this.trackInfoYear);
						textView.setVisibility(View.VISIBLE);
					}
				}

				heading = trackInfoView.findViewById(R.id.shoutcast_heading);
				line = trackInfoView.findViewById(R.id.shoutcast_line);
				textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (this.trackInfoShoutcast == null || this.trackInfoShoutcast.length() <= 0)
				{
					if (heading != null)
					{
						heading.setVisibility(View.GONE);
					}
					if (line != null)
					{
						line.setVisibility(View.GONE);
					}
					if (textView != null)
					{
						textView.setVisibility(View.GONE);
					}
				}
				else
				{
					if (heading != null)
					{
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null)
					{
						line.setVisibility(View.VISIBLE);
					}
					if (textView != null)
					{
						textView.setText(this.trackInfoShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				}

				heading = trackInfoView.findViewById(R.id.description_heading);
				line = trackInfoView.findViewById(R.id.description_line);
				textView = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (this.trackInfoDescription == null || this.trackInfoDescription.length() <= 0)
				{
					if (heading != null)
					{
						heading.setVisibility(View.GONE);
					}
					if (line != null)
					{
						line.setVisibility(View.GONE);
					}
					if (textView != null)
					{
						textView.setVisibility(View.GONE);
					}
				}
				else
				{
					if (heading != null)
					{
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null)
					{
						line.setVisibility(View.VISIBLE);
					}
					if (textView != null)
					{
						textView.setText(this.trackInfoDescription);
						textView.setVisibility(View.VISIBLE);
						final ScrollView scrollView;

						scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null)
						{
							// The scroll is posted so it runs after the dialog has laid out the
							// new text; scrolling at once would act on the old height.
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
			}
		}
		else if (id == 3)
		{
			// Live streams get stream info, assets are read from the APK through a file
			// descriptor, and anything else is fetched remotely. Each task is stored in
			// currentInfoTask so it can be cancelled.
			final AudioItem item = pendingTrackInfoItem;
			if (item != null)
			{
				if (item.type.isLiveStream())
				{
					// A stream whose URI equals lastBadHtml, or a null URI, skips the fetch and
					// shows the dialog with empty stream info.
					if (isNewBadHtml(item.uri))
					{
						pendingTrackInfoItem = item;
						StreamInfoTask streamTask = new StreamInfoTask(new Radio6125_ShoutcastListener(this, item));
						currentInfoTask = streamTask;
						streamTask.execute(item.uri);
						return;
					}
					showTrackInfo(item, ShoutcastInfo.empty());
					return;
				}

				pendingTrackInfoItem = item;
				final TrackInfoCallback infoListener;

				infoListener = new Radio6125_TrackInfoCallback(this, item);

				if (item.isAsset())
				{
					AudioMetadataTask localTask;
					localTask = new AudioMetadataTask(infoListener);
					currentInfoTask = localTask;
					try
					{
						// Asset paths are relative to the list folder when it is non-empty: folder
						// "music" and uri "a.mp3" open "music/a.mp3".
						String assetPath = item.uri;
						String assetFolder = playlist != null ? playlist.folder : null;
						if (assetFolder != null && !"".equals(assetFolder))
						{
							assetPath = assetFolder + "/" + assetPath;
						}
						AssetFileDescriptor fd = getAssets().openFd(assetPath);
						localTask.execute(fd);
					}
					catch (IOException e)
					{
						// When the asset cannot be opened, the fetch state is cleared and a
						// runnable is posted, so the result is handled on the UI thread like any
						// fetch result.
						e.printStackTrace();
						currentInfoTask = null;
						pendingTrackInfoItem = null;
						if (handler != null)
						{
							handler.post(new Radio6125_TrackInfoRunnable(this, item));
						}
					}
				}
				else
				{
					RemoteTrackInfoTask remoteTask;
					remoteTask = new RemoteTrackInfoTask(infoListener);
					currentInfoTask = remoteTask;
					remoteTask.execute(item.uri);
				}
			}
			else if (handler != null)
			{
				// Without an item there is nothing to fetch, so the error runnable is posted
				// instead.
				handler.post(new Radio6125_TrackInfoErrorRunnable(this));
			}
		}
	}

	/**
	 * May be called from fetch callbacks, so it clears the fetch state and does the dialog work in
	 * a runnable on the main-thread handler. It removes progress dialog 3, fills the track info
	 * fields and shows dialog 2, whose onPrepareDialog renders them.
	 */
	void showTrackInfo(final AudioItem item, final ShoutcastInfo shoutcast)
	{
		currentInfoTask = null;
		pendingTrackInfoItem = null;
		if (handler != null)
		{
			handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					String shoutcastInfo;
					String title;

					removeDialog(3);
					// ShoutcastInfo.empty() is compared by reference. Stream info adds the current
					// song title after two line separators and five status lines: online state,
					// current and unique listeners, peak, maximum and bitrate.
					if (shoutcast != null && shoutcast != ShoutcastInfo.empty())
					{
						String lineSeparator;
						lineSeparator = System.getProperty("line.separator");
						if (shoutcast.getSongTitle().length() > 0)
						{
							title = item.title + lineSeparator + lineSeparator + shoutcast.getSongTitle();
						}
						else
						{
							title = item.title;
						}

						shoutcastInfo = "";
						shoutcastInfo += getString(shoutcast.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSeparator;
						shoutcastInfo += getString(R.string.metadata_current_listeners, shoutcast.currentListeners, shoutcast.uniqueListeners) + lineSeparator;
						shoutcastInfo += getString(R.string.metadata_peak_listeners, shoutcast.peakListeners) + lineSeparator;
						shoutcastInfo += getString(R.string.metadata_max_listeners, shoutcast.maxListeners) + lineSeparator;
						shoutcastInfo += getString(R.string.metadata_bitrate, shoutcast.bitrate);
					}
					else
					{
						title = item.title;
						shoutcastInfo = "";
					}
					trackInfoTitle = title;
					trackInfoShoutcast = shoutcastInfo;
					// Artist, album and year are emptied so onPrepareDialog hides those sections
					// for streams.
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
	 * True only for a non-null URI that differs from lastBadHtml.
	 */
	private boolean isNewBadHtml(String uri)
	{
		return uri != null && !uri.equals(lastBadHtml);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Reloads an expandable list on return. A status of EXPANDED runs a new expansion, SAVED loads
	 * the file if it is under 24 hours old, and any other status does nothing.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();

		if (playlistExpandable)
		{
			AdLoader.reset();
			PlaylistStatus playlistStatus = Radio6125_PlaylistManager.getStatus(this);
			if (playlistStatus == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			}
			else if (playlistStatus == PlaylistStatus.SAVED)
			{
				loadPlaylist(86400000L);
			}
		}
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Writes the keys onCreate reads back. The dialog scroll offset is read from the live view and
	 * saved only while the dialog is shown.
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState)
	{
		super.onSaveInstanceState(savedInstanceState);
		if (pendingTrackInfoItem != null)
		{
			savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
		}
		savedInstanceState.putString("LastBad7Html", lastBadHtml);
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo)
		{
			if (trackInfoView != null)
			{
				View scrollView;

				scrollView = trackInfoView.findViewById(R.id.scrollview);
				if (scrollView != null)
				{
					trackInfoScrollY = scrollView.getScrollY();
					savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
				}
			}
		}
		savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

		savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);

		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		savedInstanceState.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Binds both services and registers the three receivers. The null and flag checks make a
	 * repeated onStart register or bind nothing twice. It ends with a UI refresh in case the
	 * service is already bound.
	 */
	@Override
	protected void onStart()
	{
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		if (!serviceBound && !bindRequested)
		{
			bindRequested = true;

			// The START action and player type 3 go with the bind intent.
			Intent serviceIntent = new Intent("com.mivorio.dev130378.app172387.audio.action.START", null, this, AudioService.class);
			serviceIntent.putExtra("com.mivorio.dev130378.app172387.extra.PLAYER_TYPE", 3);
			bindService(serviceIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheBound && !cacheBindRequested)
		{
			cacheBindRequested = true;
			bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
		}
		if (audioServiceReceiver == null)
		{
			IntentFilter audioIntentFilter = new IntentFilter("com.mivorio.dev130378.app172387.broadcast.STATE_CHANGED");
			audioIntentFilter.addAction("com.mivorio.dev130378.app172387.broadcast.NOW_PLAYING_TEXT_CHANGED");
			audioIntentFilter.addAction("com.mivorio.dev130378.app172387.broadcast.POSITION_CHANGED");
			audioIntentFilter.addAction("com.mivorio.dev130378.app172387.broadcast.TRACK_CHANGED");
			audioIntentFilter.addAction("com.mivorio.dev130378.app172387.broadcast.ERROR");
			audioIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
			{
				localBroadcastManager.registerReceiver(audioServiceReceiver, audioIntentFilter);
			}
		}

		if (setRingtoneReceiver == null)
		{
			IntentFilter ringtoneFilter = new IntentFilter("com.mivorio.dev130378.app172387.SetRingtoneService.RINGTONE_SET");
			ringtoneFilter.addAction("com.mivorio.dev130378.app172387.SetRingtoneService.ERROR");
			ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null)
			{
				localBroadcastManager.registerReceiver(setRingtoneReceiver, ringtoneFilter);
			}
		}

		if (playlistManagerReceiver == null)
		{
			IntentFilter playlistManagerFilter = new IntentFilter("com.mivorio.dev130378.app172387.Radio6125.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistManagerFilter.addAction("com.mivorio.dev130378.app172387.Radio6125.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistManagerFilter.addAction("com.mivorio.dev130378.app172387.Radio6125.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistManagerFilter.addAction("com.mivorio.dev130378.app172387.Radio6125.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistManagerFilter.addAction("com.mivorio.dev130378.app172387.Radio6125.PlaylistManager.broadcast.ERROR");
			playlistManagerFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null)
			{
				localBroadcastManager.registerReceiver(playlistManagerReceiver, playlistManagerFilter);
			}
		}

		// Updates the controls for a service already bound; a new bind updates them again in
		// onServiceConnected.
		refreshPlaybackUi();
	}

	/**
	 * Reverses onStart. It saves an expandable list unless the manager is already saving or
	 * expanding, cancels the sync task, unbinds what was bound or requested, unregisters the
	 * receivers, stops the progress loop and the blinking, and forgets the cached views.
	 */
	@Override
	protected void onStop()
	{
		super.onStop();

		if (playlistExpandable && !Radio6125_PlaylistManager.isSavingOrExpanding(this))
		{
			savePlaylist();
		}

		if (cacheSyncTask != null)
		{
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// Unbinding also covers a bind that was requested but never connected, since bindService
		// registered the connection either way.
		if (serviceBound || bindRequested)
		{
			unbindService(audioServiceConnection);
			serviceBound = false;
			bindRequested = false;
		}
		if (cacheBound || cacheBindRequested)
		{
			unbindService(cacheServiceConnection);
			cacheBound = false;
			cacheBindRequested = false;
			audioCacheService = null;
		}

		if (audioServiceReceiver != null)
		{
			this.localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (setRingtoneReceiver != null)
		{
			this.localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (playlistManagerReceiver != null)
		{
			this.localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		if (currentTimeView != null)
		{
			currentTimeView.removeCallbacks(progressRunnable);
		}
		if (blinkTimer != null)
		{
			blinkTimer.stop();
			if (currentTimeView != null)
			{
				// The blink may have left the time hidden, so it is made visible again before the
				// activity stops.
				currentTimeView.setVisibility(View.VISIBLE);
			}
		}

		// Forgetting these makes setTrackTitle and refreshPlaybackUi look the views up again after
		// the next start.
		trackTitleView = null;
		seekBar = null;

		stopRefreshProgress();
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	/**
	 * A toolbar colour of -1 leaves the controls' background alone, while the body text colour is
	 * always passed on; -1 there falls back to the toolbar theme colour.
	 */
	@Override
	protected void onToolbarSwatchReady(int toolbarColor, int swatchBodyTextColor)
	{
		if (toolbarColor != -1)
		{
			this.toolbarColor = toolbarColor;
			LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
			if (musicControls != null)
			{
				musicControls.setBackgroundColor(this.toolbarColor);
			}
		}
		applyThemeColor(swatchBodyTextColor);
	}

	private void updatePlayPauseButtons(boolean isPlaying)
	{

		// The pause button shows only when the service plays this list; otherwise play shows, even
		// if another list is playing.
		boolean shouldShowPause = isPlaying && isPlayingThisPlaylist();

		if (playButton == null)
		{
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null)
		{
			if (shouldShowPause)
			{
				playButton.setVisibility(View.GONE);
			}
			else
			{
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null)
		{
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			if (shouldShowPause)
			{
				pauseButton.setVisibility(View.VISIBLE);
			}
			else
			{
				pauseButton.setVisibility(View.GONE);
			}

		}
	}

	/**
	 * Checks every track of the list against the cache service on a background thread and corrects
	 * each entry's pin and state; the returned Boolean says whether any entry changed. It reads
	 * the activity's list and services through the activity field set before execute.
	 */
	final class CacheSyncTask extends AsyncTask
	{
		// Fields
		Radio6125 activity;

		@Override
		final protected Object doInBackground(Object... params)
		{
			boolean modified;
			AudioItem audioItem;

			modified = false;
			AudioCacheService cacheService = activity.audioCacheService;
			Playlist playlist = activity.playlist;
			AudioService audioService = activity.audioService;
			if (playlist != null && cacheService != null)
			{
				// QUEUED entries are downloaded only when NetworkState allows downloads now.
				boolean allowsCellular = NetworkState.isDownloadAllowed();
				AudioItem currentItem;

				if (audioService != null)
				{
					boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
					// With another list in the service, the comparison item is AudioItem.empty()
					// instead of the service's current item.
					currentItem = samePlaylist ? audioService.getCurrentItem() : AudioItem.empty();
					int trackCount = playlist.size();
					for (int idx = 0; idx < trackCount; idx++)
					{
						String audioItemUri;
						boolean samePlaylistItem;
						CacheItem cacheItem;
						// Checked on every track, so onStop's cancel ends the loop at the next
						// item.
						if (isCancelled())
						{
							break;
						}
						audioItem = playlist.getItem(idx);
						if (audioItem != null)
						{
							audioItemUri = audioItem.uri;
							samePlaylistItem = audioItem.isSameTrack(currentItem);
							if (cacheService.isTracked(audioItemUri))
							{
								cacheItem = cacheService.getCacheItem(audioItemUri);
								// A pinned entry whose file is missing loses its pin.
								if (cacheItem.pinned)
								{
									boolean downloaded = cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(cacheService.getCachedPath(cacheItem.fileName)).exists();
									if (!downloaded)
									{
										cacheService.setItemFlag(audioItemUri, false);
										modified = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
								{
									// A DOWNLOADED entry whose file is on disk is pinned; if the
									// file is gone the entry drops back to NONE.
									boolean downloaded = cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(cacheService.getCachedPath(cacheItem.fileName)).exists();
									if (downloaded)
									{
										cacheService.setItemFlag(audioItemUri, true);
									}
									else
									{
										cacheService.setItemStatus(audioItemUri, CacheItem.CacheState.NONE);
									}
									modified = true;
								}
								CacheItem.CacheState cacheStatus;

								cacheStatus = cacheItem.state;
								if (allowsCellular && cacheStatus == CacheItem.CacheState.QUEUED)
								{
									if (audioItem.isDownloadable())
									{
										if (!audioItem.type.isLiveStream())
										{
											cacheService.downloadFile(audioItem.uri);
										}
									}
								}
								else if (cacheStatus == CacheItem.CacheState.PLAYING || cacheStatus == CacheItem.CacheState.STREAMING)
								{
									if (!samePlaylist || !samePlaylistItem)
									{
										cacheService.setItemStatus(audioItemUri, CacheItem.CacheState.STOPPED);
										modified = true;
									}
								}
							}

							// The service's current track gets its live state: STREAMING or
							// PLAYING while playing, PAUSED while paused.
							if (samePlaylist && samePlaylistItem)
							{
								if (audioService.isPlaying())
								{
									if (audioService.isStreaming())
									{
										cacheService.setItemStatus(audioItemUri, CacheItem.CacheState.STREAMING);
									}
									else
									{
										cacheService.setItemStatus(audioItemUri, CacheItem.CacheState.PLAYING);
									}
									modified = true;
								}
								else if (audioService.isPaused())
								{
									cacheService.setItemStatus(audioItemUri, CacheItem.CacheState.PAUSED);
									modified = true;
								}
							}
						}
					}
				}
				else
				{
					// With no audio service only the pin and downloaded-file checks run; nothing
					// is marked playing, stopped or queued for download.
					int trackCount = playlist.size();
					for (int idx = 0; idx < trackCount; idx++)
					{
						String audioItemUri;
						CacheItem cacheItem;
						if (isCancelled())
						{
							break;
						}
						audioItem = playlist.getItem(idx);
						if (audioItem != null)
						{
							audioItemUri = audioItem.uri;
							if (cacheService.isTracked(audioItemUri))
							{
								cacheItem = cacheService.getCacheItem(audioItemUri);
								if (cacheItem.pinned)
								{
									boolean downloaded = cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(cacheService.getCachedPath(cacheItem.fileName)).exists();
									if (!downloaded)
									{
										cacheService.setItemFlag(audioItemUri, false);
										modified = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
								{
									boolean downloaded = cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(cacheService.getCachedPath(cacheItem.fileName)).exists();
									if (downloaded)
									{
										cacheService.setItemFlag(audioItemUri, true);
									}
									else
									{
										cacheService.setItemStatus(audioItemUri, CacheItem.CacheState.NONE);
									}
									modified = true;
								}
							}
						}
					}
				}
			}
			return new Boolean(modified);
		}

		@Override
		final protected void onCancelled()
		{
		}

		/**
		 * Runs on the UI thread; the list is redrawn only when the task was not cancelled and
		 * reported a change.
		 */
		@Override
		final protected void onPostExecute(Object result)
		{
			Boolean modified;

			modified = (Boolean) result;
			if (!isCancelled())
			{
				if (modified && activity.recyclerView != null)
				{
					RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
	}

	/**
	 * Registered in onStart for the two SetRingtoneService outcomes and tells success from error
	 * by the action name.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver
	{

		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action;
			boolean succeeded;
			boolean failed;

			action = intent.getAction();
			succeeded = "com.mivorio.dev130378.app172387.SetRingtoneService.RINGTONE_SET".equals(action);
			if (!succeeded)
			{
				failed = "com.mivorio.dev130378.app172387.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	/**
	 * Handles the manager's results: a loaded or expanded list replaces the shown one, a list that
	 * could not be loaded triggers expansion, and an expansion error stops the refresh spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{

		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			boolean sameAsPlayerPlaylist = false;

			if ("com.mivorio.dev130378.app172387.Radio6125.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Make sure we're not in the middle of a track
				if (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)))
				{
					sameAsPlayerPlaylist = true;
				}
				// Up to here playlist still holds the previous list, so the sameAsPlayerPlaylist
				// check above compared the service against the old one; that check has to run
				// before playlist is replaced. Repeat and shuffle are re-read for
				// every loaded list.
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(getPlaybackPreferences().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist newPlaylist = Radio6125_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null)
				{
					// Apply user preferences for shuffle and repeat
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					// The new list takes over the service's place before the view and the service
					// use it.
					syncServicePlaylist(playlist);

					refreshPlaylistView();
					// A loaded list is saved again through the manager's current playlist.
					savePlaylist();
					if (sameAsPlayerPlaylist)
					{
						// audioService is not null here, since sameAsPlayerPlaylist is set only
						// when it was.
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					refreshPlaybackUi();
					if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
					{
						if (blinkTimer != null)
						{
							blinkTimer.start();
						}
					}
				}
				return;
			}
			// No usable saved list, for example missing or older than the age passed to
			// loadPlaylist, so the list is built by expansion instead.
			if ("com.mivorio.dev130378.app172387.Radio6125.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				expandPlaylist();
				return;
			}
			// Same adoption as for a loaded list, but without savePlaylist, because the expand
			// intent already asked the manager to save; it ends by stopping the spinner
			// expandPlaylist started.
			if ("com.mivorio.dev130378.app172387.Radio6125.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				if (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)))
				{
					sameAsPlayerPlaylist = true;
				}
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(getPlaybackPreferences().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist newPlaylist = Radio6125_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null)
				{
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);

					refreshPlaylistView();
					if (sameAsPlayerPlaylist)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}
				stopRefreshProgress();
				return;
			}
			if ("com.mivorio.dev130378.app172387.Radio6125.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String status;

				// The status extra must be a PlaylistStatus name, since valueOf throws for any
				// other string; only ERROR_EXPANDING changes the UI.
				status = intent.getStringExtra("com.mivorio.dev130378.app172387.PlaylistManager.extra.STATUS");
				if (status != null)
				{
					PlaylistStatus theStatus;

					theStatus = PlaylistStatus.valueOf(status);
					switch (theStatus)
					{
						case ERROR_LOADING:

							break;

						case ERROR_SAVING:

							break;

						case ERROR_EXPANDING:

							// The refresh progress needs to be turned off
							stopRefreshProgress();
							break;

					}
				}
			}
		}
	}

	/**
	 * Applies playback broadcasts from the service to the controls. Everything is ignored unless
	 * the service plays this list, so another list playing leaves this screen untouched.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{

		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if (!isPlayingThisPlaylist())
			{
				return;
			}

			if ("com.mivorio.dev130378.app172387.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String nowPlaying;

				nowPlaying = intent.getStringExtra("com.mivorio.dev130378.app172387.extra.NOW_PLAYING_TEXT");
				// An empty text shows the no_track string. If the service is stopped and the title
				// is not already no_track, the title is blanked.
				if (nowPlaying == null || nowPlaying.length() == 0)
				{
					nowPlaying = getString(R.string.no_track);
				}
				else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped)
				{
					if (statusText != null && !statusText.equals(getString(R.string.no_track)))
					{
						nowPlaying = "";
					}
				}
				setTrackTitle(nowPlaying);
			}
			else if ("com.mivorio.dev130378.app172387.broadcast.STATE_CHANGED".equals(action))
			{
				String stateStr;
				AudioService.PlaybackState state;

				stateStr = intent.getStringExtra("com.mivorio.dev130378.app172387.extra.STATE");

				// The STATE extra must be a PlaybackState name, since valueOf throws for null or
				// any other string.
				state = AudioService.PlaybackState.valueOf(stateStr);
				switch (state)
				{
					// Preparing shows the service's text, shows the pause button, stops the
					// blinking and resets the progress to 0.
					case Preparing:

						if (audioService != null)
						{
							String statusText;

							statusText = audioService.getNowPlayingText();
							setTrackTitle(statusText);
						}

						updatePlayPauseButtons(true);

						if (blinkTimer != null)
						{
							if (currentTimeView != null)
							{
								blinkTimer.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}
						}

						if (seekBar != null)
						{
							seekBar.setProgress(0);
						}
						setTimeText("0:00");
						break;

					case Playing:

						// Playing refreshes the controls, which restarts the progress loop, and
						// makes sure the time is visible and not blinking.
						refreshPlaybackUi();

						updatePlayPauseButtons(true);
						if (blinkTimer != null)
						{
							if (currentTimeView != null)
							{
								blinkTimer.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}
						}
						break;

					case Paused:

						updatePlayPauseButtons(false);
						if (blinkTimer != null)
						{
							blinkTimer.start();
						}
						break;

					case Stopped:

						// Stopped finds the seek bar if needed, resets progress and time, shows
						// play, stops blinking, and blanks the title unless it already shows
						// no_track.
						if (seekBar == null)
						{
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}
						if (seekBar != null)
						{
							seekBar.setProgress(0);
						}
						setTimeText("0:00");

						updatePlayPauseButtons(false);
						if (blinkTimer != null)
						{
							if (currentTimeView != null)
							{
								blinkTimer.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}
						}

						if (statusText != null)
						{
							if (!statusText.equals(getString(R.string.no_track)))
							{
								setTrackTitle("");
							}
						}
						break;

					default:
						break;
				}

				// Every state change redraws the rows so each row reflects the service's new
				// state.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.mivorio.dev130378.app172387.broadcast.POSITION_CHANGED".equals(action))
			{
				int currentTime;

				if (seekBar != null)
				{
					// The position extra defaults to 0 and updates the seek bar when there is one,
					// and always the time text.
					currentTime = intent.getIntExtra("com.mivorio.dev130378.app172387.extra.SEEK_POSITION", 0);
					seekBar.setProgress(currentTime);
					setTimeText(TimeFormatter.format(currentTime));
				}
				else
				{
					currentTime = intent.getIntExtra("com.mivorio.dev130378.app172387.extra.SEEK_POSITION", 0);
					setTimeText(TimeFormatter.format(currentTime));
				}
			}
			else if ("com.mivorio.dev130378.app172387.broadcast.ERROR".equals(action))
			{
				String errorMessage;

				// A service error replaces the title with its message; a missing message leaves
				// the title as it is.
				errorMessage = intent.getStringExtra("com.mivorio.dev130378.app172387.extra.ERROR_MESSAGE");
				if (errorMessage != null)
				{
					setTrackTitle(errorMessage);
				}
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
}
