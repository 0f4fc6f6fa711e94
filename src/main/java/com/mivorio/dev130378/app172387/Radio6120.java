/*
 * Shows a playlist of tracks in a RecyclerView, plays them through a bound AudioService and keeps
 * each track's cache state in step with a bound AudioCacheService. onCreate either builds the
 * playlist from resource arrays or asks Radio6120_PlaylistManager to load or expand it. The
 * manager's local broadcasts later swap in the result and pass it to the player through
 * syncServicePlaylist. onStart binds both services and registers three local receivers, and onStop
 * undoes each of those steps, so the two methods must stay paired. Context-menu actions set a
 * track as a sound after permission checks, share it, show its info dialog, or manage its cached
 * copy.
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
import android.text.format.DateUtils;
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
 * The activity is itself the listener for its own control buttons and for the AudioListAdapter
 * rows. Row taps therefore arrive in onItemClick, and long presses arrive in
 * onCreateItemContextMenu and then onContextItemSelected.
 */
public class Radio6120 extends MivorioActivity
	implements View.OnClickListener,
				AudioListAdapter.ItemClickListener,
				AudioListAdapter.ContextMenuListener
{
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	/**
	 * The list the adapter shows. It is replaced whole when the playlist manager broadcasts a
	 * loaded or expanded list. In onServiceConnected it is replaced by the service's own instance
	 * when both describe the same list, and from then on both sides share one object.
	 */
	private Playlist playlist;
	/**
	 * -1 means not yet resolved. onCreate fills it once from AppColors, and it is later passed to
	 * AppColors.getAppName to build the fallback share text.
	 */
	int defaultAccentColor = -1;

	/**
	 * serviceBinding is set as soon as bindService is called, and serviceBound is set once the
	 * connection arrives. onStart checks both flags so that no second bind is issued while one is
	 * pending, and onStop unbinds when either flag is set.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;

	private AudioService audioService;
	/**
	 * Runs when the bind from onStart or playTrack completes. It settles which playlist object the
	 * service uses, then starts any autoplay that was requested before the service was available.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service)
		{
			// The binder holds the service behind a reference whose get() result is null-checked
			// below before any use.
			ServiceBinder binder = (ServiceBinder)service;
			audioService = (AudioService)binder.serviceReference.get();
			serviceBound = true;
			// refreshPlaybackUi returns at once unless the service is already playing this
			// playlist, so it only redraws an existing session here.
			refreshPlaybackUi();
			if (audioService != null && isPlayingThisPlaylist())
			{
				// When the service is paused on this list, the time display stops blinking so it
				// stays steady while paused.
				if (audioService.getState() == AudioService.PlaybackState.Paused)
				{
					if (blinkTimer != null) blinkTimer.stop();
				}
			}


			// When the service already holds a non-empty list, the activity adopts that instance
			// only if it is the same list; a different non-empty list is left in place untouched.
			// When the service list is null or empty, the activity hands over its own list
			// instead.
			if (playlist != null && audioService != null)
			{
				// Use the audio service's playlist if it is the same as ours.
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() != 0)
				{
					// Adopting the service's object means index changes made here and by the
					// player touch the same playlist, and the adapter is pointed at it so rows
					// reflect the player's current track.
					if (playlist.isSameAs(servicePlaylist))
					{
						playlist = servicePlaylist;
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						AudioListAdapter audioListAdapter = (AudioListAdapter) recyclerView.getAdapter();
						if (audioListAdapter != null)
						{
							audioListAdapter.setPlaylist(servicePlaylist);
						}
					}
				}
				else
				{
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
				}
				// An explicit track from the launching intent takes precedence over the generic
				// pending flag, which plays index 0. Both are cleared after use, so a later
				// reconnect does not start playback again.
				if (autoPlayTrack >= 0)
				{
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoplayPending = false;
				}
				else if (autoplayPending)
				{
					playTrack(0);
					autoplayPending = false;
				}
			}
		}

		@Override
		public final void onServiceDisconnected(ComponentName name)
		{
			// Only the flag is cleared. audioService keeps its last reference until onDestroy sets
			// it to null.
			serviceBound = false;
		}
	};

	private boolean cacheServiceBound;
	private boolean cacheServiceBinding;
	private AudioCacheService audioCacheService;
	/**
	 * On connection, the cache service is pointed at its data files, and then a new reconciliation
	 * task is started against the current playlist.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service)
		{
			ServiceBinder binder = (ServiceBinder)service;
			audioCacheService = (AudioCacheService)binder.serviceReference.get();
			cacheServiceBound = true;

			// These two calls are issued before the task below is created, so the task runs after
			// the cache service has been told which files to use.
			audioCacheService.switchToFile("audio_cache.dat");
			audioCacheService.requestLoad("Radio6120_cache.dat");
			// A fresh task is made on each connection, because an AsyncTask runs only once. onStop
			// cancels it and drops the reference.
			cacheTask = new PlaylistCacheTask();
			cacheTask.owner = Radio6120.this;
			cacheTask.execute();
		}

		@Override
		public final void onServiceDisconnected(ComponentName name)
		{
			cacheServiceBound = false;
			cacheSession = null;
		}
	};

	/**
	 * These flags decide which context-menu entries onCreateItemContextMenu adds, and whether
	 * onContextItemSelected acts on the matching group.
	 */
	private boolean ringtoneAllowed = true;
	private boolean notificationAllowed = true;
	private boolean alarmAllowed = true;
	private boolean shareAllowed = true;

	private boolean shareMenuEnabled = true;

	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	private SeekBar seekBar;

	private MenuItem refreshMenuItem;

	/**
	 * The track-info dialog state. onSaveInstanceState writes these fields and onCreate restores
	 * them, so after recreation the dialog can be refilled with the same text and scroll offset.
	 */
	boolean showingTrackInfo;
	private View trackInfoView;
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	AudioItem pendingTrackItem;
	TrackInfoTask infoTask;
	/**
	 * Compared by isNewBadHtml with a live stream's URI. When the two are equal, onPrepareDialog
	 * skips the stream query and shows the item with empty stream information. It is saved and
	 * restored under the key "LastBad7Html".
	 */
	volatile String lastBadHtml;

	/**
	 * Static, so all instances share one checker. isParentReachable passes it this activity and
	 * "material".
	 */
	private static ParentChecker parentChecker = new ParentChecker();

	private SetRingtoneReceiver setRingtoneReceiver;
	private AudioServiceReceiver audioServiceReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private LocalBroadcastManager broadcastManager;

	/**
	 * Set to true in onRetainCustomNonConfigurationInstance and reset to false in onPause.
	 */
	private boolean retainingInstance;
	private boolean playlistExpandable;
	private PendingLoader cacheSession;

	/**
	 * showToast reuses this single Toast and only replaces its text, so repeated mode toggles
	 * update one message rather than queueing several.
	 */
	private Toast toast = null;

	private int toolbarColor;
	private int iconColor = 0xDFFFFFFF;
	private int secondaryIconColor = 0xDFFFFFFF;

	/**
	 * refreshAction decides whether onCreateOptionsMenu keeps the refresh item. It is true once
	 * the playlist is known to be expandable.
	 */
	private boolean refreshAction;
	/**
	 * Set when a refresh spinner was requested before the menu item existed. onCreateOptionsMenu
	 * then starts the spinner, and the value survives recreation through the instance state.
	 */
	private boolean refreshProgress;
	private boolean autoplayPending;
	/**
	 * Index from the "AutoPlayTrack" intent extra. -1 means no track was requested; the value is
	 * consumed and reset in onServiceConnected or refreshPlaylistView.
	 */
	private int autoPlayTrack = -1;
	private static boolean cacheEnabled = true;

	/**
	 * Created during construction on the main thread, so runnables posted to it from task
	 * callbacks run on the UI thread.
	 */
	private final Handler handler = new Handler();

	/**
	 * Each tick of the Blinker toggles the time view between visible and invisible. The
	 * STATE_CHANGED handler starts it for Playing, Preparing and Stopped, and it is stopped on
	 * Paused, when a paused session is found, and in onDestroy.
	 */
	private Blinker blinkTimer = new Blinker(new Runnable() {
		@Override
		public final void run() {
			if (timeCurrentView == null) return;
			// The view is shown when blinkState is true and hidden otherwise, and the flag then
			// flips. Starting from false, the first tick hides the view and the second shows it.
			if (blinkState) {
				timeCurrentView.setVisibility(View.VISIBLE);
			}
			else {
				timeCurrentView.setVisibility(View.INVISIBLE);
			}
			blinkState = !blinkState;
		}
	});
	private boolean blinkState = false;

	/**
	 * Reads the service position once and reposts itself after 1000 ms only while the service
	 * reports playing. A pause or stop therefore ends the chain until refreshPlaybackUi schedules
	 * it again.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			if (audioService == null) return;
			// With no seek bar, only the time text is updated, and the repost goes through
			// timeCurrentView, which setTimeText has just looked up.
			if (seekBar == null)
			{
				int manualPos = audioService.getPosition();
				if (manualPos != -1)
				{
					String text = TimeFormatter.format(manualPos);
					setTimeText(text);
				}
				else
				{
					setTimeText("0:00");
				}
				if (audioService.isPlaying())
				{
					timeCurrentView.postDelayed(progressUpdater, 1000);
				}
				return;
			}
			// A position of -1 is treated as unknown and displayed as "0:00"; any other value is
			// formatted by TimeFormatter.
			int pos = audioService.getPosition();
			if (pos != -1)
			{
				seekBar.setProgress(pos);
				String text = TimeFormatter.format(pos);
				setTimeText(text);
			}
			else
			{
				seekBar.setProgress(pos);
				setTimeText("0:00");
			}

			if (audioService.isPlaying())
			{
				seekBar.postDelayed(progressUpdater, 1000);
			}
		}
	};

	/**
	 * Reconciles the cache service's records with the playlist off the main thread. doInBackground
	 * returns true when any record was changed, and onPostExecute then redraws the list. owner
	 * must be set before execute() is called, because every field is read through it.
	 */
	final class PlaylistCacheTask extends AsyncTask<Void, Void, Boolean>
	{
		Radio6120 owner;

		@Override
		protected final Boolean doInBackground(Void... list)
		{
			boolean result = false;
			// The owner's fields are read once at the start, so changes made to them by the
			// activity during the run are not seen by this pass.
			AudioCacheService cacheService = owner.audioCacheService;
			Playlist playlist = owner.playlist;
			AudioService audioService = owner.audioService;
			if (playlist != null && cacheService != null)
			{
				// Read once per run; it gates only the starting of downloads for QUEUED items
				// further down.
				boolean downloadAllowed = NetworkState.isDownloadAllowed();

				if (audioService != null)
				{
					// The player's current item is compared only when the service plays this same
					// list. Otherwise AudioItem.empty() stands in, so that isSameTrack does not
					// match a track from another list.
					boolean sameAsPlayer = playlist.isSameAs(audioService.getPlaylist());
					AudioItem currentItem = sameAsPlayer ? audioService.getCurrentItem() : AudioItem.empty();
					int count = playlist.size();

					// isCancelled is checked before each item, so cancel(true) from onStop ends
					// the loop between items instead of waiting for the whole list.
					for (int i = 0; i < count && !isCancelled(); i++)
					{
						AudioItem item = playlist.getItem(i);
						if (item == null) continue;
						String fromUri = item.uri;
						boolean isCurrentTrack = item.isSameTrack(currentItem);
						// Only items the cache service already tracks are examined here. The
						// status update for the current track further below applies even to
						// untracked items.
						if (cacheService.isTracked(fromUri))
						{
							CacheItem cacheItem = cacheService.getCacheItem(fromUri);
							// A pinned entry whose file is gone is unpinned.
							if (cacheItem.pinned)
							{
								// A cached file counts as present only when fileName is non-empty
								// and a file exists at the path getCachedPath builds from it.
								boolean cachedFileExists = cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(cacheService.getCachedPath(cacheItem.fileName)).exists();
								if (!cachedFileExists)
								{
									// Was pinned to cache, but doesn't exist.
									cacheService.setItemFlag(fromUri, false);
									result = true;
								}
							}
							else
							{
								CacheItem.CacheState state = cacheItem.state;
								// An unpinned DOWNLOADED entry is pinned when its file is still
								// there and reset to NONE when it is not. result is set in both
								// cases, so the row is redrawn either way.
								if (state == CacheItem.CacheState.DOWNLOADED)
								{
									// Was downloaded to cache, check that file still exists.
									boolean cachedFileExists = cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(cacheService.getCachedPath(cacheItem.fileName)).exists();
									if (cachedFileExists)
									{
										cacheService.setItemFlag(fromUri, true);
									}
									else
									{
										// Was downloaded to cache, but doesn't exist.
										cacheService.setItemStatus(fromUri, CacheItem.CacheState.NONE);
									}
									result = true;
								}
							}
							// Queued entries start downloading only when downloads are allowed and
							// the item is downloadable and not a live stream. PLAYING or STREAMING
							// marks are checked in the branch that follows.
							CacheItem.CacheState state = cacheItem.state;
							if (downloadAllowed && state == CacheItem.CacheState.QUEUED)
							{
								if (item.isDownloadable() && !item.type.isLiveStream())
								{
									cacheService.downloadFile(item.uri);
								}
							}
							else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
							{
								// A PLAYING or STREAMING mark is stale unless this item is the
								// player's current track in this same list, so such an entry is
								// set to STOPPED.
								if (!sameAsPlayer || !isCurrentTrack)
								{
									cacheService.setItemStatus(fromUri, CacheItem.CacheState.STOPPED);
									result = true;
								}
							}
						}
						// The player's current track takes its status from the service: STREAMING
						// or PLAYING while playing, depending on isStreaming, and PAUSED while
						// paused. When stopped, it is left as it is.
						if (sameAsPlayer && isCurrentTrack)
						{
							if (audioService.isPlaying())
							{
								if (audioService.isStreaming())
								{
									cacheService.setItemStatus(fromUri, CacheItem.CacheState.STREAMING);
								}
								else
								{
									cacheService.setItemStatus(fromUri, CacheItem.CacheState.PLAYING);
								}
								result = true;
							}
							else if (audioService.isPaused())
							{
								cacheService.setItemStatus(fromUri, CacheItem.CacheState.PAUSED);
								result = true;
							}
						}
					}
				}
				else
				{
					// No audio service, so just synchronize cache service and playlist.
					int count = playlist.size();
					// Without a player there is no current track, so this pass only checks pinned
					// and downloaded entries against the files on disk.
					for (int i = 0; i < count && !isCancelled(); i++)
					{
						AudioItem item = playlist.getItem(i);
						if (item == null) continue;
						String fromUri = item.uri;
						if (cacheService.isTracked(fromUri))
						{
							CacheItem cacheItem = cacheService.getCacheItem(fromUri);
							if (cacheItem.pinned)
							{
								// Verify the cache file exists, otherwise unpin it
								boolean cachedFileExists = cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(cacheService.getCachedPath(cacheItem.fileName)).exists();
								if (!cachedFileExists)
								{
									// Was pinned to cache, but doesn't exist.
									cacheService.setItemFlag(fromUri, false);
									result = true;
								}
							}
							else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
							{
								// Verify that local file exists, otherwise reset the state
								boolean cachedFileExists = cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(cacheService.getCachedPath(cacheItem.fileName)).exists();
								if (cachedFileExists)
								{
									cacheService.setItemFlag(fromUri, true);
								}
								else
								{
									// Was downloaded to cache, but doesn't exist
									cacheService.setItemStatus(fromUri, CacheItem.CacheState.NONE);
								}
								result = true;
							}
						}
					}
				}
			}

			return Boolean.valueOf(result);
		}

		@Override
		protected final void onPostExecute(Boolean result)
		{
			// A cancelled run changes no views, even when it finished with result true.
			if (isCancelled()) return;
			// notifyDataSetChanged rebinds every row so that the rewritten cache states show.
			// Nothing happens when no record changed or the view is gone.
			if (result.booleanValue() && owner.recyclerView != null)
			{
				RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
		}

		@Override
		protected final void onCancelled()
		{}
	}

	private PlaylistCacheTask cacheTask;

	/**
	 * Returns "radio_event": the literal "Radio" lowercased, followed by "_event".
	 */
	private static String getEventName()
	{
		return "Radio".toLowerCase() + "_event";
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Radio";
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Radio6120_activity_title);
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}


	/**
	 * Builds the share text for one item inside the listening_to string. Example: title "Song",
	 * artist "A", no album and year "1999" give "Song (A, 1999)". A remote item then gets a space
	 * and its URI appended. A null item yields listening_to with an empty title.
	 */
	private String getNowPlayingText(AudioItem item)
	{
		String title = "";
		if (item != null)
		{
			title = item.title;
			if (title != null && title.length() > 0)
			{
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				// Only the fields that are present go into the parentheses, separated by ", ". For
				// example, album "B" alone gives "Song (B)", and if no field is present the
				// parentheses are omitted.
				if (hasArtist || hasAlbum || hasYear)
				{
					StringBuilder sb = new StringBuilder(title);
					sb.append(" (");
					if (hasArtist)
					{
						sb.append(artist);
						if (hasAlbum)
						{
							sb.append(", ");
							sb.append(album);
						}
						if (hasYear)
						{
							sb.append(", ");
							sb.append(year);
						}
					}
					else if (hasAlbum)
					{
						sb.append(album);
						if (hasYear)
						{
							sb.append(", ");
							sb.append(year);
						}
					}
					else if (hasYear)
					{
						sb.append(year);
					}

					sb.append(")");
					title = sb.toString();
				}
				// For remote items the URI is appended so the shared text carries a link. Local
				// items get only the formatted title.
				if (item.isRemote())
				{
					if (title.length() > 0)
					{
						title += " ";
					}
					title += item.uri;
				}
			}
			else
			{
				// With no title, the URI alone is used, or an empty string when it is missing too;
				// the remote-URI suffix is not added in this branch.
				title = "";
				String uri = item.uri;
				if ((uri != null && uri.length() > 0))
				{
					title = item.uri;
				}
			}
		}
		return getString(R.string.listening_to, title);
	}

	/**
	 * Inflates the controls, sets up the list, restores the saved dialog and menu state, and then
	 * obtains the playlist. The saved state is restored before the playlist branch because
	 * showingTrackInfo and the pending item decide the load age below.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Radio6120_activity_title);

		// The stub is replaced by the radio_controls layout. With NO_ID as the inflated id, the
		// inflated root keeps the id from its own layout.
		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		if (stub != null)
		{
			stub.setLayoutResource(R.layout.radio_controls);
			stub.setInflatedId(View.NO_ID);
			View inflated = stub.inflate();
			if (inflated == null)
			{
				stub.setVisibility(View.GONE);
			}
		}

		// Each button is looked up only if not already cached and wired only if the layout has it.
		// A missing button is simply skipped.
		if (playButton == null)
		{
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null)
		{
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null)
		{
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			pauseButton.setOnClickListener(this);
		}
		if (stopButton == null)
		{
			stopButton = (ImageButton)findViewById(R.id.stop);
		}
		if (stopButton != null)
		{
			stopButton.setOnClickListener(this);
		}

		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		// Items do not change the RecyclerView's size, which lets it skip a full relayout on
		// adapter updates.
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (defaultAccentColor == -1)
		{
			defaultAccentColor = AppColors.getDefaultColor(this);
		}

		boolean fetchingTrackInfo = false;

		// The keys must match those written in onSaveInstanceState. A missing int key falls back
		// to 0, and a missing string key gives null.
		if (savedInstanceState != null)
		{
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingTrackItem != null)
			{
				fetchingTrackInfo = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			// The last status line is shown again right away rather than waiting for the next
			// broadcast from the service.
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
			{
				setTrackTitle(statusText);
			}
			refreshProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			refreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}


		Intent intent = getIntent();
		if (intent != null)
		{
			// The track to start once the service is connected, taken from the launching intent;
			// -1 means none was requested.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
		}

		autoplayPending = false;

		// If the manager is idle, an expandable playlist is loaded from its saved file and a fixed
		// one is built here from resource arrays. If the manager is busy, its broadcast will
		// deliver the list, and only the menu state is prepared here.
		if (!Radio6120_PlaylistManager.isLoadingOrExpanding(this))
		{
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio6120_track_types, R.array.Radio6120_track_files);
			if (playlistExpandable)
			{
				refreshAction = true;
				long maxAgeMillis = DateUtils.DAY_IN_MILLIS;
				// When the info dialog is shown or pending, the accepted age drops from one day to
				// 0 ms. Any answer of PLAYLIST_NOT_LOADED is handled by PlaylistManagerReceiver,
				// which expands the list instead.
				if (showingTrackInfo || fetchingTrackInfo)
				{
					maxAgeMillis = 0;
				}
				loadPlaylist(maxAgeMillis);
			}
			else
			{
				// A fixed playlist is built synchronously from the file, title, description and
				// type arrays, using the saved shuffle mode and repeat off. Its id is this class's
				// name.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.path = "Radio6120/radio_playlist_172387_130378_6120";
				expander = expander.fromResources(this, R.array.Radio6120_track_files, R.array.Radio6120_track_titles, R.array.Radio6120_track_descriptions, R.array.Radio6120_track_types);
				expander.source = Playlist.PlaylistSource.AUTOMATIC;
				expander.shuffleMode = getPlaylistMode();
				expander.repeatMode = Playlist.RepeatMode.OFF;
				expander.id = getClass().getName();
				playlist = expander.build();
				refreshPlaylistView();
			}
		}
		else
		{
			// After a fresh start the expandable flag is computed here. After recreation it keeps
			// the restored value, so the refresh item state survives.
			if (savedInstanceState == null)
			{
				refreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Radio6120_track_types, R.array.Radio6120_track_files);
			}
			// If expansion is already running, the spinner is requested. It appears when the menu
			// is created, since refreshMenuItem is still null at this point.
			if (Radio6120_PlaylistManager.isExpanding(this))
			{
				updateRefreshAction();
			}
		}

		// Hardware volume keys on this screen adjust the music stream.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdLoader.load(this, adLayout);

		WindowManager windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
		Display display = windowManager.getDefaultDisplay();
		if (display != null)
		{
			lastRotation = display.getRotation();
		}

		applyToolbarColors(-1);
	}

	/**
	 * Colours the play, pause and stop icons and the title and time text. An argument of -1 means
	 * the colour is read from the theme's toolbar_theme text colour. If that attribute does not
	 * resolve, iconColor keeps its previous value.
	 */
	private void applyToolbarColors(int color)
	{
		if (color == -1)
		{
			int attr = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
			if (attr != 0)
			{
				color = ThemeUtils.getTextColor(ThemeUtils.getThemeStyle(this, attr));
				iconColor = color;
			}
		}
		else
		{
			iconColor = color;
		}
		// secondaryIconColor starts as iconColor and is replaced by the theme's tint when the
		// attribute resolves. This method itself does not apply it to any view.
		secondaryIconColor = iconColor;
		int attr = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
		if (attr != 0)
		{
			secondaryIconColor = ThemeUtils.getTintColor(ThemeUtils.getThemeStyle(this, attr), iconColor);
		}
		// Icon buttons
		ImageView imageView = (ImageView) findViewById(R.id.play);
		if (imageView != null)
		{
			imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.pause);
		if (imageView != null)
		{
			imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}
		TextView textView = (TextView) findViewById(R.id.track_title);
		if (textView != null)
		{
			textView.setTextColor(iconColor);
		}
		textView = (TextView) findViewById(R.id.time_current);
		if (textView != null)
		{
			textView.setTextColor(iconColor);
		}
		imageView = (ImageView) findViewById(R.id.stop);
		if (imageView != null)
		{
			imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * These two fields carry a sound request across the asynchronous permission prompt and the
	 * settings screen. -1 in both means nothing is pending, and every exit path resets them to -1.
	 */
	private int permissionRequestCode = -1;
	private int pendingTrackIndex = -1;

	@Override
	public void onRequestPermissionsResult(int id, String[] permissions, int[] grantResults)
	{
		// Request codes 1, 2 and 3 stand for ringtone, notification and alarm, the same codes that
		// onContextItemSelected passes in. An empty grantResults array, seen when the prompt is
		// interrupted, is treated as a denial.
		switch (id)
		{
			case 1:
				// Request for ringtone permission completed.
				if  (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:
				// Request for notification sound permission completed.
				if  (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				// Request for alarm sound permission completed.
				if  (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(id, permissions, grantResults);
				break;
		}
		// The pending request is cleared whatever the outcome, so a later result cannot apply a
		// stale track index.
		permissionRequestCode = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * Code 50 is the return from the write-settings screen opened by
	 * setSoundWithSettingsPermission.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		switch (requestCode)
		{
			case 50:
				// Returned from the write settings screen.
				if (canWriteSettings())
				{
					// When the user granted write settings, the stored request re-enters the
					// storage-permission check. If they did not, the request is dropped.
					if (permissionRequestCode != -1 && pendingTrackIndex != -1)
					{
						setSoundWithPermission(permissionRequestCode, pendingTrackIndex);
					}
				}
				else
				{
					permissionRequestCode = -1;
					pendingTrackIndex = -1;
				}
				break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Stores the request first, because the dialog listeners and onRequestPermissionsResult read
	 * it later. If storage write permission is missing, the user is prompted, with an explanation
	 * first when the platform asks for one. If it is held, the sound is set at once.
	 */
	private void setSoundWithPermission(int requestCode, int trackIndex)
	{
		permissionRequestCode = requestCode;
		pendingTrackIndex = trackIndex;
		// Writing the sound file needs WRITE_EXTERNAL_STORAGE. The request code passed on is the
		// sound type, so the result handler knows which sound to set.
		int permResult = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		if (permResult != PackageManager.PERMISSION_GRANTED)
		{
			// The explanation dialog is shown only when the platform reports that a rationale
			// should be shown, usually after an earlier denial. Otherwise the system prompt
			// appears directly.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				// Explain why permission is necessary, and ask if they want to grant the permission.
				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
				{
					@Override
					public final void onClick(DialogInterface dialog, int button)
					{
						switch (button)
						{
							case DialogInterface.BUTTON_POSITIVE:
								// Request for file save permission.
								ActivityCompat.requestPermissions(Radio6120.this,
										new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
										permissionRequestCode);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								permissionRequestCode = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
				};
				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
				{
					@Override
					public final void onCancel(DialogInterface dialog)
					{
						permissionRequestCode = -1;
						pendingTrackIndex = -1;
					}
				};
				showConfirmDialog(getString(R.string.file_save_permission_request), listener, cancelListener);
			}
			else
			{
				// Request for file save permission.
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						requestCode);
			}
		}
		else
		{
			// Have write permission, so set the sound now.
			switch (requestCode)
			{
				// Codes outside 1 to 3 set nothing here, but the pending fields are still cleared
				// below.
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
			permissionRequestCode = -1;
			pendingTrackIndex = -1;
		}
	}


	/**
	 * Used when the app cannot yet modify system settings. After the user confirms, the system
	 * write-settings screen opens, and onActivityResult with code 50 resumes the same request
	 * through setSoundWithPermission.
	 */
	private void setSoundWithSettingsPermission(int requestCode, int trackIndex)
	{
		permissionRequestCode = requestCode;
		pendingTrackIndex = trackIndex;
		// Explain why permission is necessary, and ask if they want to grant the permission.
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
		{
			@Override
			public final void onClick(DialogInterface dialog, int button)
			{
				switch (button)
				{
					case DialogInterface.BUTTON_POSITIVE:
						// Request for Write Settings permission.
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						// The package URI opens the settings page for this app only. It must match
						// the application id for the screen to show the right toggle.
						intent.setData(Uri.parse("package:com.mivorio.dev130378.app172387"));
						startActivityForResult(intent, 50);
						break;
					case DialogInterface.BUTTON_NEGATIVE:
					default:
						permissionRequestCode = -1;
						pendingTrackIndex = -1;
						break;
				}
			}
		};
		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
		{
			@Override
			public final void onCancel(DialogInterface dialog)
			{
				permissionRequestCode = -1;
				pendingTrackIndex = -1;
			}
		};
		showConfirmDialog(getString(R.string.write_settings_permission_request), listener, cancelListener);
	}

	/**
	 * The same click listener serves both buttons and tells them apart by the button argument.
	 * Back or an outside tap goes to cancelListener, which clears the pending request.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(message)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener);
		Dialog dialog  = builder.create();
		dialog.show();
	}

	/**
	 * Before Android M no runtime grant for system settings exists, so true is returned. From M
	 * on, Settings.System.canWrite decides.
	 */
	private boolean canWriteSettings()
	{
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
		{
			return true;
		}
		return Settings.System.canWrite(this);
	}

	/**
	 * A missing TelephonyManager is treated as having phone hardware. Only PHONE_TYPE_NONE counts
	 * as a device that cannot ring.
	 */
	private boolean hasPhoneHardware()
	{
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}


	/**
	 * Checks run in order: external storage mounted, a playlist present, a valid item, not a live
	 * stream, and for ringtones a phone present. Each failure shows its own toast and stops. On
	 * success the work is handed to SetRingtoneService, and its answer comes back as a local
	 * broadcast to SetRingtoneReceiver.
	 */
	private void setTrackAsSound(int index, int soundType)
	{
		if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
		{
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
			return;
		}
		AudioItem item = null;
		if (playlist != null)
		{
			if (playlist.isValidIndex(index))
			{
				item = playlist.getItem(index);
			}
			if (item != null)
			{
				if (item.type.isLiveStream())
				{
					Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
					return;
				}
				if (!hasPhoneHardware() && soundType == RingtoneManager.TYPE_RINGTONE)
				{
					Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					return;
				}
				// The service gets the item, the playlist folder and the RingtoneManager type as
				// extras. The folder lets it find items that are stored relative to it.
				Intent intent = new Intent(this, SetRingtoneService.class);
				intent.putExtra("com.mivorio.dev130378.app172387.SetRingtoneService.AUDIO_ITEM", item);
				intent.putExtra("com.mivorio.dev130378.app172387.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
				intent.putExtra("com.mivorio.dev130378.app172387.SetRingtoneService.RINGTONE_TYPE", soundType);
				startService(intent);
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
	}

	/**
	 * Maps a RingtoneManager type to its display name for the error toasts. Any other type throws,
	 * and the only callers pass the three types set up in onRequestPermissionsResult and
	 * setSoundWithPermission.
	 */
	private String getSoundTypeName(int soundType)
	{
		int typeNameId;
		switch (soundType)
		{
			case RingtoneManager.TYPE_RINGTONE:
				typeNameId = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				typeNameId = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				typeNameId = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + soundType);
		}
		return getString(typeNameId);
	}


	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isParentReachable()
	{
		return parentChecker.isReachable(this, "material");
	}

	/**
	 * Binds both services and registers the receivers when they are not already bound or
	 * registered, so a repeated onStart without an onStop does not bind or register twice. The
	 * final refreshPlaybackUi does nothing until the player connection has arrived.
	 */
	@Override
	protected void onStart()
	{
		super.onStart();
		// Stores the player type from preferences.
		playerType = PodcastPreferences.getPlayerType(this);
		if (!serviceBound && !serviceBinding)
		{
			serviceBinding = true;
			// The bind intent carries the START action and the player-type extra.
			Intent playIntent = new Intent("com.mivorio.dev130378.app172387.audio.action.START", null, this, AudioService.class);
			playIntent.putExtra("com.mivorio.dev130378.app172387.extra.PLAYER_TYPE", 3);
			bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheServiceBound && !cacheServiceBinding)
		{
			cacheServiceBinding = true;
			bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}
		// The receivers are created only when their field is null, and onStop unregisters each one
		// and nulls the field. That pairing keeps exactly one registration per receiver while the
		// activity is started.
		if (audioServiceReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.mivorio.dev130378.app172387.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev130378.app172387.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev130378.app172387.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev130378.app172387.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev130378.app172387.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
			{
				broadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}

		if (setRingtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.mivorio.dev130378.app172387.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev130378.app172387.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null)
			{
				broadcastManager.registerReceiver(setRingtoneReceiver, filter);
			}
		}

		if (playlistManagerReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.mivorio.dev130378.app172387.Radio6120.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev130378.app172387.Radio6120.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev130378.app172387.Radio6120.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev130378.app172387.Radio6120.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev130378.app172387.Radio6120.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null)
			{
				broadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}

		refreshPlaybackUi();
	}


	/**
	 * Undoes onStart in reverse: it saves an expandable playlist, cancels the cache task, unbinds
	 * both services, unregisters the three receivers and stops progress polling.
	 */
	@Override
	protected void onStop()
	{
		super.onStop();

		// Saving is skipped while the manager is already saving or expanding. An expansion started
		// with SAVE_AFTER_EXPANDING writes the file itself.
		if (playlistExpandable && !Radio6120_PlaylistManager.isSavingOrExpanding(this))
		{
			savePlaylist();
		}

		// cancel(true) makes the task's loop and onPostExecute see isCancelled. Nulling the field
		// lets the next cache connection create a new task.
		if (cacheTask != null)
		{
			cacheTask.cancel(true);
			cacheTask = null;
		}
		// Unbinding is also done while a bind is still pending, since a pending bind already holds
		// the connection.
		if (serviceBound || serviceBinding)
		{
			unbindService(playerConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		if (cacheServiceBound || cacheServiceBinding)
		{
			unbindService(cacheConnection);
			cacheServiceBound = false;
			cacheServiceBinding = false;
			audioCacheService = null;
		}
		if (audioServiceReceiver != null)
		{
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (setRingtoneReceiver != null)
		{
			broadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (playlistManagerReceiver != null)
		{
			broadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		// Removes any pending progressUpdater run, which refreshPlaybackUi posted on this view.
		if (timeCurrentView != null)
		{
			timeCurrentView.removeCallbacks(progressUpdater);
		}
		// The cached title view and seek bar are dropped. refreshPlaybackUi then rewrites the
		// title on the next start, because it only sets the title while trackTitleView is null.
		trackTitleView = null;
		seekBar = null;
		stopRefreshProgress();
	}

	private TextView trackTitleView;
	private String statusText;

	/**
	 * A toolbarColor of -1 leaves the controls background as it is. primaryColor goes to
	 * applyToolbarColors, where -1 again means the theme colour is used.
	 */
	@Override
	protected void onToolbarSwatchReady(int toolbarColor, int primaryColor)
	{
		if (toolbarColor != -1)
		{
			this.toolbarColor = toolbarColor;
			LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
			if (controls != null)
			{
				controls.setBackgroundColor(this.toolbarColor);
			}
		}
		applyToolbarColors(primaryColor);
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}


	/**
	 * Rebuilds the playlist from resources in Radio6120_PlaylistManager rather than here. The
	 * result arrives as a PLAYLIST_EXPANDED broadcast, or as ERROR with ERROR_EXPANDING, and both
	 * stop the spinner started by updateRefreshAction.
	 */
	private void expandPlaylist()
	{
		Intent intent = new Intent("com.mivorio.dev130378.app172387.Radio6120.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio6120_PlaylistManager.class);
		// The expander carries only the list settings; the path, shuffle mode from preferences,
		// repeat off and the class name as id match the fixed list built in onCreate. The track
		// arrays go in the intent extras instead.
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.path = "Radio6120/radio_playlist_172387_130378_6120";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getPlaylistMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.id = getClass().getName();
		// The playlist goes to the manager through a static setter, because it is not put into the
		// intent. It is set before startService so the manager can read it when handling EXPAND.
		Radio6120_PlaylistManager.setPlaylist(expander.build());
		intent.putExtra("com.mivorio.dev130378.app172387.PlaylistManager.extra.FILES_RES_ID", R.array.Radio6120_track_files);
		intent.putExtra("com.mivorio.dev130378.app172387.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio6120_track_titles);
		intent.putExtra("com.mivorio.dev130378.app172387.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio6120_track_descriptions);
		intent.putExtra("com.mivorio.dev130378.app172387.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio6120_track_types);
		intent.putExtra("com.mivorio.dev130378.app172387.PlaylistManager.extra.FILENAME", "Radio6120_playlist.json");
		// Asks the manager to write the expanded list to Radio6120_playlist.json afterwards, which
		// is why onStop skips its own save while expansion is running.
		intent.putExtra("com.mivorio.dev130378.app172387.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		updateRefreshAction();
	}


	/**
	 * maxAgeMillis is the maximum age in milliseconds a saved playlist may have to be accepted by
	 * the load request.
	 */
	private void loadPlaylist(long maxAgeMillis)
	{
		// A saved copy older than maxAgeMillis is not accepted. PlaylistManagerReceiver handles
		// both PLAYLIST_LOADED and PLAYLIST_NOT_LOADED, and it answers the second by expanding.
		Intent intent = new Intent("com.mivorio.dev130378.app172387.Radio6120.PlaylistManager.action.LOAD", null, this, Radio6120_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev130378.app172387.PlaylistManager.extra.FILENAME", "Radio6120_playlist.json");
		intent.putExtra("com.mivorio.dev130378.app172387.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	/**
	 * Writes the current list to Radio6120_playlist.json through the manager.
	 */
	private void savePlaylist()
	{
		Intent intent = new Intent("com.mivorio.dev130378.app172387.Radio6120.PlaylistManager.action.SAVE", null, this, Radio6120_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev130378.app172387.PlaylistManager.extra.FILENAME", "Radio6120_playlist.json");
		// As in expandPlaylist, the list is passed through the static setter before the service is
		// started, not through the intent.
		Radio6120_PlaylistManager.setPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Creates the adapter the first time and afterwards only swaps its playlist, then scrolls to
	 * the row saved by savePlaybackState. When the service is available it also carries out any
	 * pending autoplay request.
	 */
	private void refreshPlaylistView()
	{
		if (recyclerView == null) return;

		// A new adapter is created only while the RecyclerView has none, so scroll position and
		// row views are reused on later playlist swaps.
		if (recyclerView.getAdapter() == null)
		{
			recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_radio6120));
		}
		else
		{
			AudioListAdapter audioListAdapter = (AudioListAdapter)recyclerView.getAdapter();
			if (audioListAdapter != null)
			{
				audioListAdapter.setPlaylist(playlist);
			}
		}

		SharedPreferences sp = getPreferences(MODE_PRIVATE);
		if (sp != null)
		{
			// The listIndex stored under "listIndex" by savePlaybackState; 0 when none has been
			// saved yet.
			int listIndex = sp.getInt("listIndex", 0);

			// Scroll to show the first item at the current position.
			if ( layoutManager != null)
			{
				layoutManager.scrollToPosition(listIndex);
			}

		}
		// Autoplay needs both a playlist and a service. Without them, autoPlayTrack is kept until
		// onServiceConnected can use it.
		if (playlist != null && audioService != null)
		{
			if (autoPlayTrack >= 0)
			{
				boolean isSame = playlist.isSameAs(audioService.getPlaylist());
				// Autoplay starts only when the player is stopped, or paused on a different list.
				// A session paused on this same list is not restarted.
				if (audioService.isStopped() || (audioService.isPaused() && !isSame))
				{
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			}
			else
			{
				if (autoplayPending)
				{
					boolean isSame = playlist.isSameAs(audioService.getPlaylist());
					if (audioService.isStopped() || (audioService.isPaused() && !isSame))
					{
						playTrack(0);
					}
				}
				else
				{
					// Nothing was requested, so autoplayPending is left untouched.
					return;
				}
			}
			autoplayPending = false;
		}
	}

	/**
	 * The preferences file that holds PLAYLIST_MODE and REPEAT_MODE, read and written by the
	 * shuffle and repeat handlers and by getPlaylistMode.
	 */
	private SharedPreferences getAudioPreferences()
	{
		SharedPreferences sp = getSharedPreferences("com.mivorio.dev130378.app172387.AudioActivity", MODE_PRIVATE);
		return sp;
	}

	/**
	 * The saved PLAYLIST_MODE wins. Without one, the mode comes from the current playlist, then
	 * from the service, and finally defaults to SEQUENTIAL. A stored name that is not a
	 * ShuffleMode constant makes valueOf throw.
	 */
	private Playlist.ShuffleMode getPlaylistMode()
	{
		String savedMode = getAudioPreferences().getString("PLAYLIST_MODE", null);
		// The mode is stored by its enum name in setShuffleMode.
		Playlist.ShuffleMode mode = savedMode != null ? Playlist.ShuffleMode.valueOf(savedMode) : null;
		if (mode == null)
		{
			if (playlist != null)
			{
				mode = playlist.shuffleMode;
			}
			else if (audioService != null)
			{
				mode = audioService.getShuffleMode();
			}
			else
			{
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return mode;
	}

	/**
	 * Sets the mode on both the activity's list and the service's list, which may be the same
	 * object, so the change applies whichever list is playing. It then persists the mode and shows
	 * the message when one is given.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message)
	{
		if (playlist != null)
		{
			playlist.shuffleMode = shuffleMode;
		}
		// The service's own playlist is updated directly, so shuffling takes effect there too.
		Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
		if (servicePlaylist != null)
		{
			servicePlaylist.shuffleMode = shuffleMode;
		}
		SharedPreferences sp = getAudioPreferences();
		if (sp != null)
		{
			SharedPreferences.Editor editor = sp.edit();
			if (editor != null)
			{
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				// commit() writes synchronously, so getPlaylistMode reads the new mode right after
				// this returns.
				editor.commit();
			}
		}
		if (message != null && message.length() > 0)
		{
			showToast(message);
		}
	}

	/**
	 * Repeat mode goes through the service setter, but shuffle in setShuffleMode is written into
	 * the service's playlist. Both modes are persisted by enum name, so onClick and the playlist
	 * receiver can read them back.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
	{
		if (audioService != null)
		{
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null)
		{
			playlist.repeatMode = repeatMode;
		}
		SharedPreferences sp = getAudioPreferences();
		if (sp != null)
		{
			SharedPreferences.Editor editor = sp.edit();
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0)
		{
			showToast(message);
		}
	}

	/**
	 * Empty or null text shows nothing.
	 */
	private void showToast(String text)
	{
		if (text != null && text.length() > 0)
		{
			if (toast == null)
			{
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null)
			{
				toast.setText(text);
				toast.show();
			}
		}
	}


	/**
	 * Saves the first fully visible row together with the playlist's playback state and current
	 * index in the activity's own preferences. Only listIndex is read back, in
	 * refreshPlaylistView.
	 */
	private void savePlaybackState()
	{
		if ( layoutManager != null)
		{
			// NO_POSITION, returned for example when the list is empty or no row is fully visible,
			// is stored as 0, so restoring scrolls to the top.
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == RecyclerView.NO_POSITION)
			{
				listIndex = 0;
			}
			SharedPreferences sp = getPreferences(MODE_PRIVATE);
			if (sp != null)
			{
				SharedPreferences.Editor ed = sp.edit();
				if (ed != null)
				{
					ed.putInt("listIndex", listIndex);
					if (playlist != null)
					{
						ed.putString("playerState", playlist.playbackState.name());
						int currentIndex = playlist.getCurrentIndex();
						ed.putInt("currentTrack", currentIndex);
					}
					ed.commit();
				}
			}
		}
	}


	/**
	 * True only when service and playlist both exist and the service's list is the same as this
	 * one. The receivers and refreshPlaybackUi use this to ignore playback of other lists.
	 */
	private boolean isPlayingThisPlaylist()
	{
		return audioService != null &&  playlist != null && playlist.isSameAs(audioService.getPlaylist());
	}

	/**
	 * True when html is non-null and differs from lastBadHtml. A null URI counts as not new, so no
	 * stream query is made for it.
	 */
	private boolean isNewBadHtml(String html)
	{
		return html != null && !html.equals(lastBadHtml);
	}

	/**
	 * Receives the result of a stream-info lookup, or ShoutcastInfo.empty() when none is made. It
	 * fills the dialog fields and swaps the progress dialog for the info dialog. The work is
	 * posted to the main-thread handler, because callers may run on a task thread.
	 */
	void showTrackInfo(final AudioItem item, final ShoutcastInfo info)
	{
		infoTask = null;
		pendingTrackItem = null;
		// Clearing infoTask and pendingTrackItem before posting means a cancel of the progress
		// dialog after this point no longer finds a task to cancel.
		if (handler != null)
		{
			handler.post(new Runnable()
			{
				@Override
				public final void run()
				{
					// The progress dialog is removed rather than dismissed, so onCreateDialog
					// builds it fresh for the next lookup.
					removeDialog(3);
					String shoutcastText = "";
					if (info == null || info == ShoutcastInfo.empty())
					{
						trackInfoTitle = item.title;
					}
					else
					{
						String lineSeparator = System.getProperty("line.separator");
						// With song information the title becomes the item title, a blank line and
						// the song title; for example "Station", two line separators, then "Song".
						// Without it the item title is used alone.
						if (info.getSongTitle().length() > 0)
						{
							trackInfoTitle = item.title + lineSeparator + lineSeparator + info.getSongTitle();
						}
						else
						{
							trackInfoTitle = item.title;
						}
						// The stream summary lists status, current and unique listeners, peak,
						// maximum and bitrate, one per line, using the line separator of the
						// system.
						StringBuilder sb = new StringBuilder()
								.append(getString(info.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline))
								.append(lineSeparator)
								.append(getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners))
								.append(lineSeparator)
								.append(getString(R.string.metadata_peak_listeners, info.peakListeners))
								.append(lineSeparator)
								.append(getString(R.string.metadata_max_listeners, info.maxListeners))
								.append(lineSeparator)
								.append(getString(R.string.metadata_bitrate, info.bitrate));
						shoutcastText = sb.toString();
					}
					trackInfoShoutcast = shoutcastText;
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);

					isNewBadHtml(item.uri);

				}
			});
		}
	}


	/**
	 * Saves the scroll position and playback state each time the activity leaves the foreground.
	 * The retaining flag is cleared after that.
	 */
	@Override
	protected void onPause()
	{
		super.onPause();
		savePlaybackState();
		retainingInstance = false;
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	/**
	 * Cancels a running info lookup and stops the blinker. audioService is dropped here because
	 * onStop only unbinds.
	 */
	@Override
	protected void onDestroy()
	{
		if (infoTask != null)
		{
			infoTask.cancel(true);
			infoTask = null;
		}
		pendingTrackItem = null;
		if (blinkTimer != null) blinkTimer.stop();
		audioService = null;
		super.onDestroy();
	}


	/**
	 * Handles the control buttons and indicators. Play, pause and stop are sent to the service as
	 * actions through startService. Previous and next act on the service only when it plays this
	 * list; otherwise they move the local cursor.
	 */
	@Override
	public void onClick(View view)
	{
		if (view == null) return;
		int id = view.getId();
		// Play first hands this list to the service. The play action then starts from the
		// playlist's current index, or from 0 when there is no playlist.
		if (id == R.id.play)
		{
			if (audioService != null)
			{
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;


				Intent intent = new Intent(audioService.getPlayAction(), null, Radio6120.this, audioService.getClass());
				int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
				intent.putExtra("com.mivorio.dev130378.app172387.extra.TRACK_INDEX", trackIndex);
				intent.putExtra("com.mivorio.dev130378.app172387.extra.PLAYER_TYPE", 3);
				startService(intent);

				getEventName();
				getActivityTitleForAnalytics();
			}
		}
		else if (id == R.id.pause)
		{
			if (audioService != null)
			{
				Intent intent = new Intent(audioService.getPauseAction(), null, Radio6120.this, audioService.getClass());
				startService(intent);
			}
		}
		else if (id == R.id.stop)
		{
			if (audioService != null)
			{
				Intent intent = new Intent(audioService.getStopAction(), null, Radio6120.this, audioService.getClass());
				startService(intent);
			}
		}
		else if (id == R.id.prev)
		{
			// When another list or nothing is playing, previous and next only move this playlist's
			// cursor, and the rows are redrawn to show the new current track.
			if (isPlayingThisPlaylist())
			{
				Intent intent = new Intent(audioService.getPreviousAction(), null, Radio6120.this, audioService.getClass());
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
				Intent intent = new Intent(audioService.getNextAction(), null, Radio6120.this, audioService.getClass());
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
			// Toggles between SEQUENTIAL and SHUFFLE. Any mode other than SEQUENTIAL switches back
			// to SEQUENTIAL.
			Playlist.ShuffleMode mode = getPlaylistMode();
			if (mode == Playlist.ShuffleMode.SEQUENTIAL)
			{
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			}
			else
			{
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		}
		else if (id == R.id.indicator_repeat)
		{
			// Cycles through OFF, ONE_TRACK, ALL_TRACKS and back to OFF, reading the current value
			// from preferences with OFF as the default.
			Playlist.RepeatMode mode = Playlist.RepeatMode.valueOf(getAudioPreferences().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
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
				default:
					break;
			}
		}
	}


	/**
	 * Writes the keys that onCreate reads back. GettingTrackInfo is stored only while a lookup is
	 * pending, which makes onCreate request a fresh playlist load with age 0.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		if (pendingTrackItem != null)
		{
			outState.putParcelable("GettingTrackInfo", pendingTrackItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is saved only while the info dialog is open and its view exists.
		// Otherwise onCreate falls back to 0.
		if (showingTrackInfo && trackInfoView != null)
		{
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null)
			{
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
		outState.putBoolean("StartProgressWhenActionReady", refreshProgress);
		outState.putBoolean("NeedRefreshAction", refreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	/**
	 * On return from the stopped state, an expandable list is refreshed according to the manager's
	 * last status: an earlier expansion is run again, and a saved list is reloaded with the
	 * one-day age limit.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();
		if (playlistExpandable)
		{
			AdLoader.reset();
			// Any other status leaves the playlist as it is.
			PlaylistStatus status = Radio6120_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
				return;
			}
			if (status == PlaylistStatus.SAVED)
			{
				loadPlaylist(DateUtils.DAY_IN_MILLIS);
			}
		}
	}

	private int lastRotation = -1;

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdLoader.load(this, adLayout);
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	@Override
	protected void onUserLeaveHint()
	{}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Inflates the menu, pins share as an always-visible action or removes it, and keeps the
	 * refresh item only when refreshAction is set. The menu item is held in refreshMenuItem so the
	 * spinner can be attached later.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);
		// shareMenuEnabled is set to true and not changed in this class, so the share item is
		// shown as an action.
		if (shareMenuEnabled)
		{
			MenuItem item = menu.findItem(R.id.share);
			if (item != null)
			{
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null)
				{
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}

		// A spinner requested before the menu existed (refreshProgress) is started now that the
		// item is available.
		if (refreshAction)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (refreshProgress)
			{
				updateRefreshAction();
			}

		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	/**
	 * Shows the progress spinner in the refresh item. If the menu has not been created yet,
	 * refreshProgress records the request, and onCreateOptionsMenu carries it out later.
	 */
	private void updateRefreshAction()
	{
		if (refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
			refreshProgress = false;
		}
		else
		{
			// Start the progress once the menu item exists.
			refreshProgress = true;
		}
	}

	/**
	 * Removes the spinner and clears any deferred request, so a recreated menu does not start it
	 * again.
	 */
	private void stopRefreshProgress()
	{
		if (refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
		}
		refreshProgress = false;
	}

	/**
	 * Items with itemHandled still false fall through to the superclass. That includes the two
	 * shuffle items, even though they change the mode first. The method returns false only when
	 * the superclass also declines.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean itemHandled = false;
		switch (item.getItemId())
		{
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				itemHandled = true;
				break;
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			case R.id.repeat_mode_off:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					itemHandled = true;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					itemHandled = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					itemHandled = true;
				}
				break;
			case R.id.share:
			{
				String text = "";
				// While the service is active, the text is built from its now-playing text, unless
				// that is the no_track placeholder, plus the URI of a remote current item.
				// Otherwise it is built from this playlist's current item, and failing that from
				// the app name.
				if (audioService != null && audioService.isActive())
				{
					String track = audioService.getNowPlayingText();
					// Comparing against no_track keeps the placeholder out of the shared text, for
					// example when nothing is playing yet.
					if (track != null && track.length() > 0 && !track.equals(getString(R.string.no_track)))
					{
						text = getString(R.string.listening_to, track);
					}
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null)
					{
						if (currentItem.isRemote())
						{
							if (text.length() > 0)
							{
								text += " ";
							}
							text += currentItem.uri;
						}
					}
				}
				else if (playlist != null)
				{
					int trackIndex = playlist.getCurrentIndex();
					if (trackIndex != -1)
					{
						text = getNowPlayingText(playlist.getCurrentItem());
					}
				}
				// Example: with no active service and current index -1, text stays empty, so the
				// message becomes listening_to with the app name.
				if (text.length() == 0)
				{
					text = getString(R.string.listening_to, AppColors.getAppName(this, defaultAccentColor));
				}
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, text);
				startActivity(intent);
				itemHandled = true;
				break;
			}
			case R.id.stop:
				if (audioService != null)
				{
					Intent intent = new Intent(audioService.getStopAction(), null, Radio6120.this, audioService.getClass());
					startService(intent);
				}
				itemHandled = true;
				break;
			// The scroll position is saved before expanding, so refreshPlaylistView can scroll
			// back to the same row once the expanded list arrives.
			case R.id.refresh:
				savePlaybackState();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				itemHandled = true;
				break;
		}
		if (!itemHandled)
		{
			boolean result = super.onOptionsItemSelected(item);
			if (!result)
			{
				return false;
			}
		}
		return true;
	}

	/**
	 * Negative positions, which the adapter can report for a row no longer bound, are ignored.
	 */
	@Override
	public void onItemClick(int position)
	{
		if (position < 0) return;
		playTrack(position);
		getEventName();
		getActivityTitleForAnalytics();
	}



	/**
	 * Moves the playlist cursor, gives the list to the service and starts playback at index
	 * through the play action. index must also be valid for the adapter, because the item is read
	 * from there.
	 */
	private void playTrack(int index)
	{
		if (playlist != null)
		{
			playlist.setCurrentIndex(index);
		}
		// When the adapter has no item at index, nothing is sent to the service, but the cursor
		// has already moved.
		AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
		AudioItem item = adapter != null ? adapter.getItem(index) : null;
		if (item != null)
		{
			if (audioService != null)
			{
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;
				audioService.setAutoPlay(false);


				Intent intent =  new Intent(audioService.getPlayAction(), null, Radio6120.this, audioService.getClass());
				intent.putExtra("com.mivorio.dev130378.app172387.extra.TRACK_INDEX", index);
				startService(intent);
				// Nulling the title view makes refreshPlaybackUi, or the next redraw, fetch the
				// service's now-playing text again.
				trackTitleView = null;
				// When the service is not bound, the play intent is also used to bind. The
				// connection callback then refreshes the UI and handles autoplay.
				if (!serviceBound)
				{
					serviceBinding = true;
					bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
				}
				else
				{
					refreshPlaybackUi();
				}
			}
		}
	}

	/**
	 * The group id encodes the action and the item id carries the track index. Example: a long
	 * press on row 4 adds (1, 4) for ringtone, and onContextItemSelected reads back group 1 and
	 * index 4.
	 */
	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int index)
	{
		if (playlist != null && playlist.isValidIndex(index))
		{
			AudioItem item = playlist.getItem(index);
			if (item != null)
			{
				menu.setHeaderTitle(item.title);
				menu.add(6, index, 0, R.string.audio_context_menu_track_info);
			}
			else
			{
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			// The ringtone entry also needs phone hardware. The notification, alarm and share
			// entries depend only on their flags.
			if (ringtoneAllowed && hasPhoneHardware())
			{
				menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationAllowed)
			{
				menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmAllowed)
			{
				menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareAllowed)
			{
				menu.add(4, index, 0, R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * Dispatches on the group id set in onCreateItemContextMenu and related menus. The item id is
	 * the track index, and -1 or an unknown group goes to the superclass.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		int index = item.getItemId();
		// Groups 11 to 19 come from menus added outside onCreateItemContextMenu. They are handled
		// here by the same index convention.
		if (index != -1)
		{
			switch (item.getGroupId())
			{
				case 6:
					// Track info
					if (playlist != null)
					{
						AudioItem pendingItem = playlist.getItem(index);
						if (pendingItem != null)
						{
							pendingItem.type.isLiveStream();
							pendingTrackItem = pendingItem;
							showDialog(3);
						}
					}
					break;
				case 1:
					// Ringtone
					if (ringtoneAllowed)
					{
						// With settings access already granted, only storage permission is
						// checked. Otherwise the settings screen comes first, and onActivityResult
						// continues the request.
						if (canWriteSettings())
						{
							setSoundWithPermission(1, index);
						}
						else
						{
							setSoundWithSettingsPermission(1, index);
						}
					}
					break;
				case 2:
					// Notification sound
					if (notificationAllowed)
					{
						if (canWriteSettings())
						{
							setSoundWithPermission(2, index);
						}
						else
						{
							setSoundWithSettingsPermission(2, index);
						}
					}
					break;
				case 3:
					// Alarm sound
					if (alarmAllowed)
					{
						if (canWriteSettings())
						{
							setSoundWithPermission(3, index);
						}
						else
						{
							setSoundWithSettingsPermission(3, index);
						}
					}
					break;
				case 4:
					// Share
					if (shareAllowed)
					{
						// intent stays null after either error toast, so no share chooser opens.
						Intent intent = null;
						if (playlist != null)
						{
							AudioItem sharingItem = playlist.getItem(index);
							if (sharingItem != null)
							{
								String text = getNowPlayingText(sharingItem);
								if (text.length() == 0)
								{
									text = getString(R.string.listening_to, AppColors.getAppName(this, defaultAccentColor));
								}
								intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, text);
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
						if (intent != null)
						{
							startActivity(intent);
						}
					}
					break;
				// Downloads the track to the cache and then plays it. The play request is wrapped
				// in a PendingIntent that the cache service fires when the download finishes. It
				// carries the playlist id and manager prefix, plus a second PendingIntent that
				// reloads the playlist from its file.
				case 11:
					// Download to cache, then play
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(index);
						if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
						{
							// Each PendingIntent gets its own request code from RequestCodes.next,
							// so the load and play PendingIntents do not replace one another.
							int requestCode = RequestCodes.next();
							Playlist currentPlaylist = playlist;
							String title = audioItem.title;
							Intent playIntent = new Intent("com.mivorio.dev130378.app172387.audio.action.PLAY", null, this, AudioService.class);
							playIntent.putExtra("com.mivorio.dev130378.app172387.extra.TRACK_INDEX", index);
							playIntent.putExtra("com.mivorio.dev130378.app172387.extra.PLAYER_TYPE", 3);
							if (currentPlaylist != null)
							{
								playIntent.putExtra("com.mivorio.dev130378.app172387.extra.PLAYLIST_ID", currentPlaylist.id);
							}
							playIntent.putExtra("com.mivorio.dev130378.app172387.extra.PLAYLIST_MANAGER_PREFIX", Radio6120_PlaylistManager.getActionPrefix());
							if (title != null && !title.isEmpty())
							{
								playIntent.putExtra("com.mivorio.dev130378.app172387.extra.TITLE", title);
							}
							Intent loadIntent = Radio6120_PlaylistManager.createLoadIntent(this, "Radio6120_playlist.json");
							// Flags of 0 give a plain service PendingIntent. A null result means
							// no play intent could be built, so the download is not started.
							playIntent.putExtra("com.mivorio.dev130378.app172387.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
							PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
							if (autoplayIntent == null)
							{
								Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
								return true;
							}
							// The bound service is called directly. Without it, the same request
							// is sent as a DOWNLOAD intent to start the service. Groups 12 and 19
							// use the same pattern.
							if (audioCacheService != null)
							{
								audioCacheService.download(audioItem.uri, false, true, autoplayIntent);
							}
							else
							{
								Intent cacheIntent = new Intent("com.mivorio.dev130378.app172387.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								cacheIntent.putExtra("com.mivorio.dev130378.app172387.extra.FROM_URI", audioItem.uri);
								cacheIntent.putExtra("com.mivorio.dev130378.app172387.extra.AUTOPLAY", true);
								cacheIntent.putExtra("com.mivorio.dev130378.app172387.extra.AUTOPLAY_INTENT", autoplayIntent);
								startService(cacheIntent);
							}
							getEventName();
							getActivityTitleForAnalytics();
						}
					}
					break;
				case 12:
					// Download to cache
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(index);
						if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
						{
							if (audioCacheService != null)
							{
								audioCacheService.downloadFile(audioItem.uri);
							}
							else
							{
								Intent cacheIntent = new Intent("com.mivorio.dev130378.app172387.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								cacheIntent.putExtra("com.mivorio.dev130378.app172387.extra.FROM_URI", audioItem.uri);
								cacheIntent.putExtra("com.mivorio.dev130378.app172387.extra.AUTOPLAY", false);
								startService(cacheIntent);
							}
						}
					}
					break;
				case 19:
					// Delete cached file
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(index);
						if (audioItem != null)
						{
							if (audioCacheService != null)
							{
								audioCacheService.deleteCachedFile(audioItem.uri);
							}
							else
							{
								Intent cacheIntent = new Intent("com.mivorio.dev130378.app172387.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
								cacheIntent.putExtra("com.mivorio.dev130378.app172387.extra.FROM_URI", audioItem.uri);
								startService(cacheIntent);
							}
						}
					}
					break;
				// Cancelling a download works only through the bound service. When the service is
				// not bound, nothing happens.
				case 13:
					// Cancel download
					if (playlist != null && audioCacheService != null)
					{
						AudioItem audioItem = playlist.getItem(index);
						if (audioItem != null)
						{
							audioCacheService.cancelDownload(audioItem.uri);
						}
					}
					break;
				// Both groups start playback of the chosen track in the same way as a row tap.
				case 14:
				case 15:
					playTrack(index);
					getEventName();
					getActivityTitleForAnalytics();
					break;
				// Pause and stop act only when the service plays this list and index is its
				// current track. A command for another row is ignored.
				case 16:
					// Pause
					if (audioService != null && playlist != null)
					{
						boolean isSelectedTrackPlaying = playlist.isSameAs(audioService.getPlaylist());
						if (isSelectedTrackPlaying)
						{
							isSelectedTrackPlaying = playlist.isCurrentIndex(index);
						}
						if (isSelectedTrackPlaying)
						{
							audioService.playerType = 3;
							audioService.setAutoPlay(false);


							Intent intent = new Intent(audioService.getPauseAction(), null, Radio6120.this, audioService.getClass());
							startService(intent);
						}
					}
					break;
				case 17:
					// Stop
					if (audioService != null && playlist != null)
					{
						boolean isSelectedTrackPlaying = playlist.isSameAs(audioService.getPlaylist());
						if (isSelectedTrackPlaying)
						{
							isSelectedTrackPlaying = playlist.isCurrentIndex(index);
						}
						if (isSelectedTrackPlaying)
						{
							audioService.playerType = 3;
							audioService.setAutoPlay(false);


							Intent intent = new Intent(audioService.getStopAction(), null, Radio6120.this, audioService.getClass());
							startService(intent);
						}
					}
					break;
				// The saved progress of the track is reset to 0. If it is the current track,
				// playback is stopped first; otherwise, without a bound cache service, nothing
				// changes and the list is not redrawn.
				case 18:
					// Clear playback progress
					if (audioService != null && playlist != null)
					{
						boolean refreshNeeded = false;
						boolean isSelectedTrackPlaying = playlist.isSameAs(audioService.getPlaylist());
						if (isSelectedTrackPlaying)
						{
							isSelectedTrackPlaying = playlist.isCurrentIndex(index);
						}
						if (isSelectedTrackPlaying)
						{
							audioService.playerType = 3;
							audioService.setAutoPlay(false);
							audioService.stopPlayback();
							if (audioCacheService != null)
							{
								audioCacheService.updateProgress(playlist.getUri(index), 0);
							}
							refreshNeeded = true;
						}
						else if (audioCacheService != null)
						{
							audioCacheService.updateProgress(playlist.getUri(index), 0);
							refreshNeeded = true;
						}
						if (refreshNeeded)
						{
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null)
							{
								adapter.notifyDataSetChanged();
								break;
							}
						}
					}
					break;
				default:
					// An unknown group is passed to the superclass instead of being consumed.
					return super.onContextItemSelected(item);
			}
			return true;
		}
		return super.onContextItemSelected(item);
	}

	/**
	 * Builds dialog 3, the indeterminate progress shown during a lookup, and dialog 2, the
	 * track-info view. onPrepareDialog fills both with the current state each time they are shown.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dlg;
		switch (id)
		{
			case 3:
				// Progress while getting track info
				ProgressDialog pd = new ProgressDialog(this);
				pd.setMessage(getString(R.string.getting_track_info));
				pd.setIndeterminate(true);
				// Cancelling the progress dialog stops the running lookup and forgets the item,
				// but only while a task is recorded. After showTrackInfo has cleared infoTask, the
				// cancel does nothing.
				pd.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public final void onCancel(DialogInterface dialog)
					{
						if (infoTask != null)
						{
							infoTask.cancel(true);
							infoTask = null;
							pendingTrackItem = null;
							removeDialog(3);
						}
					}
				});
				dlg = pd;
				break;
			// Both dismiss paths clear showingTrackInfo, so onSaveInstanceState stops recording
			// the dialog as open.
			case 2:
				// Track info
				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
				{
					@Override
					public final void onClick(DialogInterface dlg, int button)
					{
						showingTrackInfo = false;
					}
				};
				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
				{
					@Override
					public final void onCancel(DialogInterface dialog)
					{
						showingTrackInfo = false;
					}
				};
				LayoutInflater inflater = LayoutInflater.from(this);
				// The inflated view is kept in trackInfoView so onPrepareDialog can fill it and
				// onSaveInstanceState can read its scroll offset.
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
				return new AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, listener)
						.setOnCancelListener(cancelListener)
						.create();
			default:
				dlg = super.onCreateDialog(id);
				break;
		}
		return dlg;
	}

	/**
	 * For dialog 2, each section is filled from the trackInfo fields. For dialog 3, a lookup is
	 * started that suits the type of the pending item.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dlg)
	{
		super.onPrepareDialog(id, dlg);
		switch (id)
		{
			case 2:
				// The view is filled only while showingTrackInfo is set, which is the case after
				// showTrackInfo or a restore from instance state.
				if (showingTrackInfo && trackInfoView != null)
				{
					TextView tv = (TextView)trackInfoView.findViewById(R.id.title_text);
					if (tv != null)
					{
						// An empty title is replaced by the track_has_no_title text instead of
						// leaving the title line blank.
						String text = trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title);
						tv.setText(text);
					}

					View heading = trackInfoView.findViewById(R.id.artist_heading);
					View divider = trackInfoView.findViewById(R.id.artist_line);
					tv = (TextView)trackInfoView.findViewById(R.id.artist_text);
					// Each optional section hides its heading, divider and text together when its
					// field is null or empty, so no empty section is shown. The album, year,
					// stream and description sections below follow the same pattern.
					if (trackInfoArtist != null && trackInfoArtist.length() > 0)
					{
						if (heading != null)
						{
							heading.setVisibility(View.VISIBLE);
						}
						if (divider != null)
						{
							divider.setVisibility(View.VISIBLE);
						}
						if (tv != null)
						{
							tv.setText(trackInfoArtist);
							tv.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (heading != null)
						{
							heading.setVisibility(View.GONE);
						}
						if (divider != null)
						{
							divider.setVisibility(View.GONE);
						}
						if (tv != null)
						{
							tv.setVisibility(View.GONE);
						}
					}

					heading = trackInfoView.findViewById(R.id.album_heading);
					divider = trackInfoView.findViewById(R.id.album_line);
					tv = (TextView)trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
					{
						if (heading != null)
						{
							heading.setVisibility(View.VISIBLE);
						}
						if (divider != null)
						{
							divider.setVisibility(View.VISIBLE);
						}
						if (tv != null)
						{
							tv.setText(trackInfoAlbum);
							tv.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (heading != null)
						{
							heading.setVisibility(View.GONE);
						}
						if (divider != null)
						{
							divider.setVisibility(View.GONE);
						}
						if (tv != null)
						{
							tv.setVisibility(View.GONE);
						}
					}

					heading = trackInfoView.findViewById(R.id.year_heading);
					divider = trackInfoView.findViewById(R.id.year_line);
					tv = (TextView)trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0)
					{
						if (heading != null)
						{
							heading.setVisibility(View.VISIBLE);
						}
						if (divider != null)
						{
							divider.setVisibility(View.VISIBLE);
						}
						if (tv != null)
						{
							tv.setText(trackInfoYear);
							tv.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (heading != null)
						{
							heading.setVisibility(View.GONE);
						}
						if (divider != null)
						{
							divider.setVisibility(View.GONE);
						}
						if (tv != null)
						{
							tv.setVisibility(View.GONE);
						}
					}

					heading = trackInfoView.findViewById(R.id.shoutcast_heading);
					divider = trackInfoView.findViewById(R.id.shoutcast_line);
					tv = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
					{
						if (heading != null)
						{
							heading.setVisibility(View.VISIBLE);
						}
						if (divider != null)
						{
							divider.setVisibility(View.VISIBLE);
						}
						if (tv != null)
						{
							tv.setText(trackInfoShoutcast);
							tv.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (heading != null)
						{
							heading.setVisibility(View.GONE);
						}
						if (divider != null)
						{
							divider.setVisibility(View.GONE);
						}
						if (tv != null)
						{
							tv.setVisibility(View.GONE);
						}
					}

					heading = trackInfoView.findViewById(R.id.description_heading);
					divider = trackInfoView.findViewById(R.id.description_line);
					tv = (TextView)trackInfoView.findViewById(R.id.description_text);
					// The description section is the only one that restores the saved scroll
					// offset, because its text is what makes the dialog scroll.
					if (trackInfoDescription != null && trackInfoDescription.length() > 0)
					{
						if (heading != null)
						{
							heading.setVisibility(View.VISIBLE);
						}
						if (divider != null)
						{
							divider.setVisibility(View.VISIBLE);
						}
						if (tv != null)
						{
							tv.setText(trackInfoDescription);
							tv.setVisibility(View.VISIBLE);
							final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null)
							{
								// The scroll is posted to run after layout, when the content
								// height is known. A scrollTo before layout would have no content
								// to scroll to.
								scrollView.post(new Runnable()
								{
									@Override
									public final void run()
									{
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					}
					else
					{
						if (heading != null)
						{
							heading.setVisibility(View.GONE);
						}
						if (divider != null)
						{
							divider.setVisibility(View.GONE);
						}
						if (tv != null)
						{
							tv.setVisibility(View.GONE);
						}
					}
				}
				break;
			// Starts the lookup suited to the pending item: stream information for a live stream,
			// file metadata for a bundled asset, or a remote lookup otherwise. Each result reaches
			// showTrackInfo or an error runnable through the listener classes.
			case 3:
				if (pendingTrackItem != null)
				{
				final AudioItem trackItem = pendingTrackItem;
				// Live streams are queried only when their URI differs from lastBadHtml. When the
				// two are equal, the dialog opens at once with empty stream info.
				if (trackItem.type.isLiveStream())
				{
					if (isNewBadHtml(trackItem.uri))
					{
						pendingTrackItem = trackItem;
						StreamInfoTask streamTask = new StreamInfoTask(new Radio6120_ShoutcastListener(this, trackItem));
						infoTask = streamTask;
						streamTask.execute(trackItem.uri);
					}
					else
					{
						showTrackInfo(trackItem, ShoutcastInfo.empty());
					}
				}
				else
				{
					pendingTrackItem = trackItem;
					TrackInfoCallback listener = new Radio6120_TrackInfoCallback(this, trackItem);
					// Assets are opened from the app's assets folder and read by
					// AudioMetadataTask. Any other non-stream item goes to RemoteTrackInfoTask
					// with its URI.
					if (trackItem.isAsset())
					{
						AudioMetadataTask metadataTask = new AudioMetadataTask(listener);
						infoTask = metadataTask;
						try
						{
							String path = trackItem.uri;
							String folder = playlist != null ? playlist.folder : null;
							// A non-empty playlist folder is put before the asset name. For
							// example, folder "music" and uri "a.mp3" give the path "music/a.mp3".
							if (folder != null && !"".equals(folder))
							{
								path = folder + "/" + path;
							}
							AssetFileDescriptor fd = getAssets().openFd(path);
							metadataTask.execute(fd);
						} catch (IOException e)
						{
							// If the asset cannot be opened, the pending state is cleared, and the
							// error is reported through Radio6120_TrackInfoRunnable on the main
							// thread.
							e.printStackTrace();
							infoTask = null;
							pendingTrackItem = null;
							if (handler != null)
							{
								handler.post(new Radio6120_TrackInfoRunnable(this, trackItem));
							}
						}
					}
					else
					{
						RemoteTrackInfoTask remoteTask = new RemoteTrackInfoTask(listener);
						infoTask = remoteTask;
						String url = trackItem.uri;
						remoteTask.execute(url);
					}
				}
			}
			else
			{
				// With no pending item, for example after a cancel or a restore without one, an
				// error runnable is posted instead of starting a lookup.
				if (handler != null)
				{
					handler.post(new Radio6120_TrackInfoErrorRunnable(this));
				}
			}
				break;
		}
	}

	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * Looks up the time view lazily, so it works both before and after onStop. Nothing is written
	 * when the layout has no time view.
	 */
	private void setTimeText(String text)
	{
		if (timeCurrentView == null)
		{
			timeCurrentView = (TextView)findViewById(R.id.time_current);
		}
		if (timeCurrentView != null)
		{
			timeCurrentView.setText(text);
		}
	}

	private TextView timeCurrentView;

	/**
	 * Redraws the title, the elapsed time and the play/pause buttons from the service. It returns
	 * early unless the service is playing this list, so it cannot show another list's state.
	 */
	private void refreshPlaybackUi()
	{
		if (audioService == null || !isPlayingThisPlaylist()) return;

		if (audioService.isActive())
		{
			// The title is read from the service only after the view reference was dropped, by
			// onStop or playTrack. Otherwise NOW_PLAYING_TEXT_CHANGED broadcasts keep it current.
			if (trackTitleView == null)
			{
				String nowPlayingText = audioService.getNowPlayingText();
				setTrackTitle(nowPlayingText);
			}
			int progress = audioService.getPosition();
			if (progress != -1)
			{
				String text = TimeFormatter.format(progress);
				setTimeText(text);
			}
			else
			{
				setTimeText("0:00");
			}

			if (audioService.isPlaying() && timeCurrentView != null)
			{
				// Any pending progress update is removed before one is posted again. Otherwise
				// repeated refreshes would start several parallel polling loops.
				timeCurrentView.removeCallbacks(progressUpdater);
				timeCurrentView.postDelayed(progressUpdater, 1000);
			}

		}
		else
		{
			setTimeText("0:00");
		}
		// updatePlayButtons runs even when the service is inactive, so the buttons still match its
		// state.
		updatePlayButtons(audioService.isPlaying());
	}


	/**
	 * Exactly one of play and pause is visible: pause while this list is playing, play in every
	 * other case.
	 */
	private void updatePlayButtons(boolean playing)
	{
		boolean visible = playing && isPlayingThisPlaylist();
		if (playButton == null)
		{
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null)
		{
			playButton.setVisibility(visible ? View.GONE : View.VISIBLE);
		}
		if (pauseButton == null)
		{
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			pauseButton.setVisibility(visible ? View.VISIBLE : View.GONE);
		}
	}


	private void setTrackTitle(String text)
	{
		// Stored in statusText so onSaveInstanceState can keep the line. The Stopped handling
		// compares this value with the no_track text.
		statusText = text;
		if (trackTitleView == null)
		{
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if (trackTitleView != null)
		{
			trackTitleView.setText(text);
		}
	}

	// Hands the new playlist to the audio service, keeping the current track when the service plays the same list.
	private void syncServicePlaylist(Playlist newPlaylist)
	{
		// Both callers assign the new list to playlist before calling, so the check below compares
		// the service list with the new list itself. Without a service list, the new list is
		// handed over directly.
		if (audioService != null && newPlaylist != null)
		{
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null)
			{
				Playlist.ensureInitialized();
				// When the service list does not match but is the same list, the current index is
				// recovered: the service's index is kept if it points at the service's current
				// item. Otherwise the item is searched in the new list, first by item and then by
				// URI. A service list that is a different list makes the method return without
				// handing anything over.
				if (!servicePlaylist.matches(playlist))
				{
					if (!servicePlaylist.isSameAs(newPlaylist))
					{
						return;
					}
					int currentIndex = servicePlaylist.getCurrentIndex();
					// Example: the service list has index 2, but its current item now sits at 5 in
					// the new list; indexOf gives 5. If the item is absent, indexOfUri tries its
					// URI, and -1 leaves the new list's cursor unchanged.
					if (currentIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem()))
					{
						AudioItem serviceItem = audioService.getCurrentItem();
						if (serviceItem != null)
						{
							currentIndex = newPlaylist.indexOf(serviceItem);
							if (currentIndex == -1)
							{
								currentIndex = newPlaylist.indexOfUri(serviceItem.uri);
							}
						}
						else currentIndex = -1;
					}
					if (newPlaylist.isValidIndex(currentIndex))
					{
						newPlaylist.setCurrentIndex(currentIndex);
					}
				}
				// The new list takes over the service's playback state before it replaces the
				// service's list.
				newPlaylist.playbackState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	/**
	 * Mirrors the player's local broadcasts in the controls. Every broadcast is ignored unless the
	 * service plays this list, and each action branch returns after it has handled its action.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			// Broadcasts about another list's playback would otherwise overwrite this screen's
			// title and time.
			if (!isPlayingThisPlaylist()) return;

			if ("com.mivorio.dev130378.app172387.broadcast.STATE_CHANGED".equals(action))
			{
				String stateName = intent.getStringExtra("com.mivorio.dev130378.app172387.extra.STATE");

				// valueOf throws on a missing or unknown state name, so the STATE extra must hold
				// a PlaybackState constant name.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
				switch (state)
				{
					case Playing:
						refreshPlaybackUi();
						updatePlayButtons(true);
						if (blinkTimer != null && timeCurrentView != null)
						{
							blinkTimer.start();
							timeCurrentView.setVisibility(View.VISIBLE);
						}
						break;
					case Paused:
						updatePlayButtons(false);
						if (blinkTimer != null)
						{
							blinkTimer.stop();
						}
						break;
					case Preparing:
						if (audioService != null)
						{
							String text = audioService.getNowPlayingText();
							setTrackTitle(text);
						}
						updatePlayButtons(true);

						if (blinkTimer != null && timeCurrentView != null)
						{
							blinkTimer.start();
							timeCurrentView.setVisibility(View.VISIBLE);
						}

						if (seekBar != null)
						{
							seekBar.setProgress(0);
						}
						setTimeText("0:00");
						break;
					// The seek bar is reset to 0 and looked up again if it was dropped. The title
					// is cleared unless it already shows the no_track text.
					case Stopped:
						if (seekBar == null)
						{
							seekBar = (SeekBar)findViewById(R.id.seekbar);
						}
						if (seekBar != null)
						{
							seekBar.setProgress(0);
						}
						setTimeText("0:00");
						updatePlayButtons(false);
						if (blinkTimer != null && timeCurrentView != null)
						{
							blinkTimer.start();
							timeCurrentView.setVisibility(View.VISIBLE);
						}

						// Example: while "Song (A)" is shown, a Stop blanks the title, but the
						// no_track text is kept.
						if (statusText != null && !statusText.equals(getString(R.string.no_track)))
						{
							setTrackTitle("");
						}
						break;
					default:
						break;
				}
				// After any state change the rows are rebound, so the playing marker follows the
				// new state.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
				return;
			}
			else if ("com.mivorio.dev130378.app172387.broadcast.POSITION_CHANGED".equals(action))
			{
				// The seek bar is moved only while one exists. The time text is always written,
				// and a missing position extra counts as 0.
				if (seekBar != null)
				{
					int pos = intent.getIntExtra("com.mivorio.dev130378.app172387.extra.SEEK_POSITION", 0);
					seekBar.setProgress(pos);
					String text = TimeFormatter.format(pos);
					setTimeText(text);
				}
				else
				{
					int pos = intent.getIntExtra("com.mivorio.dev130378.app172387.extra.SEEK_POSITION", 0);
					String text = TimeFormatter.format(pos);
					setTimeText(text);
				}
				return;
			}
			else if ("com.mivorio.dev130378.app172387.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				// Empty or missing text becomes the no_track placeholder.
				String text = intent.getStringExtra("com.mivorio.dev130378.app172387.extra.NOW_PLAYING_TEXT");
				if (text == null || text.length() == 0)
				{
					text = getString(R.string.no_track);
				}
				else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped)
				{
					// Example: when the service is stopped and "Song (A)" is shown, the line is
					// blanked instead of being replaced with new text.
					if (statusText != null && !statusText.equals(getString(R.string.no_track)))
					{
						text = "";
					}
				}
				setTrackTitle(text);
				return;
			}
			else if ("com.mivorio.dev130378.app172387.broadcast.TRACK_CHANGED".equals(action))
			{
				return;
			}
			else if ("com.mivorio.dev130378.app172387.broadcast.ERROR".equals(action))
			{
				// Service errors replace the title line; a null message leaves it as it is.
				String text = intent.getStringExtra("com.mivorio.dev130378.app172387.extra.ERROR_MESSAGE");
				if (text != null)
				{
					setTrackTitle(text);
				}
				return;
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

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.mivorio.dev130378.app172387.SetRingtoneService.RINGTONE_SET".equals(action))
			{
			}
			else if ("com.mivorio.dev130378.app172387.SetRingtoneService.ERROR".equals(action))
			{
			}
		}
	}


	/**
	 * Reacts to the playlist manager's results. A loaded or expanded list replaces the activity's
	 * list and is reconciled with the service. A failed load starts an expansion, and both
	 * expansion outcomes stop the refresh spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.mivorio.dev130378.app172387.Radio6120.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Computed before playlist is replaced, so it compares the service's list with the
				// old one. It is true when the service has no list or the same list, and false
				// when there is no service.
				boolean isSame = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

				// Repeat and shuffle modes are taken from preferences, so a loaded file does not
				// override the user's last choice.
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(getAudioPreferences().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();

				// The loaded list is read from the manager's static field. A null list leaves
				// everything as it is.
				Playlist tempList = Radio6120_PlaylistManager.getPlaylist();
				if (tempList != null)
				{
					playlist = tempList;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshPlaylistView();
					// The loaded list is saved again right away through the manager, with the
					// restored modes applied.
					savePlaylist();
					// syncServicePlaylist has already handed the list over in most cases. This
					// also covers a service that was playing the old version of this list.
					if (isSame)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}

					refreshPlaybackUi();


					if (audioService != null && isPlayingThisPlaylist())
					{
						if (audioService.getState() == AudioService.PlaybackState.Paused)
						{
							if (blinkTimer != null) blinkTimer.stop();
						}
					}
				}
			}
			else if ("com.mivorio.dev130378.app172387.Radio6120.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// A saved list that was missing or too old is replaced by a fresh expansion, which
				// starts the spinner.
				expandPlaylist();
			}
			else if ("com.mivorio.dev130378.app172387.Radio6120.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				// Same steps as PLAYLIST_LOADED, without the save: the manager was asked to save
				// after expanding.
				boolean isSame = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(getAudioPreferences().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();

				Playlist tempList = Radio6120_PlaylistManager.getPlaylist();
				if (tempList != null)
				{
					playlist = tempList;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshPlaylistView();
					if (isSame)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}
				// The spinner is stopped even when the manager returned no list.
				stopRefreshProgress();
			}
			else if ("com.mivorio.dev130378.app172387.Radio6120.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{}
			else if ("com.mivorio.dev130378.app172387.Radio6120.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String statusName = intent.getStringExtra("com.mivorio.dev130378.app172387.PlaylistManager.extra.STATUS");
				if (statusName != null)
				{
					// valueOf throws on an unknown status name. A missing extra skips the switch
					// completely.
					PlaylistStatus status = PlaylistStatus.valueOf(statusName);
					switch (status)
					{
						case ERROR_SAVING:
							break;
						case ERROR_LOADING:
							break;
						// Only an expansion error changes the UI, by stopping the spinner that
						// expandPlaylist started.
						case ERROR_EXPANDING:
							stopRefreshProgress();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	/**
	 * Records that the instance is being kept across a configuration change. onPause resets the
	 * flag.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}
}
