/*
 * Runs one radio station's playlist screen. onCreate asks the station's playlist manager to load
 * the saved playlist file; if the manager broadcasts PLAYLIST_NOT_LOADED, the list is rebuilt from
 * resource arrays and arrives as PLAYLIST_EXPANDED. Taps and control buttons become intents to the
 * bound audio service, whose broadcasts update the title, time and play or pause buttons only
 * while it plays this playlist. The track-info menu entry stores the item in pendingTrackItem and
 * shows dialog 3, whose preparation starts a stream, asset or remote lookup; each result fills the
 * trackInfo fields before showing dialog 2. Services are bound and receivers registered in
 * onStart, and both are released in onStop.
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
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.IOException;

/**
 * Radio playlist screen of the stations that give only their playlist manager, resources and
 * track-info callbacks: the playlist through the manager, played through the bound audio service,
 * with track info and the audio cache entries of the list's context menu.
 */
public abstract class RadioActivityBase extends MivorioActivity
	implements View.OnClickListener,
				AudioListAdapter.ItemClickListener,
				AudioListAdapter.ContextMenuListener
{
	private static final String PREFIX = "com.mivorio.dev130378.app172387.";
	/**
	 * The station name is the concrete subclass's simple name, so each station gets its own action
	 * prefix and file: a subclass named Radio95573 gives the manager prefix
	 * com.mivorio.dev130378.app172387.Radio95573.PlaylistManager. and the file
	 * Radio95573_playlist.json.
	 */
	private final String station = getClass().getSimpleName();
	private final String manager = PREFIX + station + ".PlaylistManager.";
	private final String playlistFile = station + "_playlist.json";
	private final int titleId;
	private final int filesId;
	private final int titlesId;
	private final int descriptionsId;
	private final int trackTypesId;
	private final int rowLayoutId;
	private final Class<?> managerClass;

	protected RecyclerView recyclerView;
	/**
	 * Null until a manager broadcast delivers a playlist; until then playTrack and the context
	 * menu do nothing.
	 */
	private Playlist playlist;

	private AudioService audioService;
	private boolean serviceBound;
	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service)
		{
			audioService = (AudioService)((ServiceBinder)service).serviceReference.get();
			// Refreshing on connect shows the current state at once instead of waiting for the
			// service's next broadcast.
			refreshPlaybackUi();
		}

		@Override
		public final void onServiceDisconnected(ComponentName name)
		{
		}
	};

	private AudioCacheService audioCacheService;
	private boolean cacheServiceBound;
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service)
		{
			audioCacheService = (AudioCacheService)((ServiceBinder)service).serviceReference.get();
			// The service is switched to the shared cache file before the station's own file, such
			// as Radio95573_cache.dat, is requested.
			audioCacheService.switchToFile("audio_cache.dat");
			audioCacheService.requestLoad(station + "_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName name)
		{
		}
	};

	/**
	 * True while dialog 2 is meant to show track info: each lookup result sets it before
	 * showDialog(2), only the OK button clears it, and onPrepareDialog fills the view only while
	 * it is set.
	 */
	boolean showingTrackInfo;
	private View trackInfoView;
	/**
	 * Scroll offset applied to the info view in onPrepareDialog; every lookup result resets it to
	 * 0.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * The item chosen from the context menu; onPrepareDialog for dialog 3 reads it, and results,
	 * failures and cancelling set it back to null.
	 */
	AudioItem pendingTrackItem;
	/**
	 * The running lookup, kept so that cancelling dialog 3 or destroying the screen can cancel it.
	 */
	TrackInfoTask infoTask;
	/**
	 * Last text a stream lookup reported with error code -3 or -1; isNewBadHtml compares a
	 * stream's URI against it before a new query.
	 */
	volatile String lastBadHtml;

	private static ParentChecker parentChecker = new ParentChecker();
	private LocalBroadcastManager broadcastManager;
	private BroadcastReceiver audioServiceReceiver;
	private BroadcastReceiver playlistManagerReceiver;
	/**
	 * Created with the activity, so it posts to the thread that built it; the progress loop and
	 * the dialog steps of showTrackInfo run there.
	 */
	private final Handler handler = new Handler();

	/**
	 * Shows the position once a second while playing: it reposts itself only while isPlaying is
	 * true, so it stops by itself on pause, and it stops at once when audioService is null.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			if (audioService == null) return;
			// Negative positions are clamped, so -1 is formatted as 0.
			setTimeText(TimeFormatter.format(Math.max(audioService.getPosition(), 0)));
			if (audioService.isPlaying())
			{
				handler.postDelayed(progressUpdater, 1000);
			}
		}
	};

	/**
	 * The station's title, its four track arrays (files, titles, descriptions, types), its list row
	 * and its playlist manager.
	 */
	protected RadioActivityBase(int titleId, int filesId, int titlesId, int descriptionsId, int trackTypesId, int rowLayoutId, Class<?> managerClass)
	{
		this.titleId = titleId;
		this.filesId = filesId;
		this.titlesId = titlesId;
		this.descriptionsId = descriptionsId;
		this.trackTypesId = trackTypesId;
		this.rowLayoutId = rowLayoutId;
		this.managerClass = managerClass;
	}

	/** Whether the playlist manager is loading or expanding the playlist now. */
	protected abstract boolean isPlaylistBusy();

	/** The playlist manager's intent that loads the saved playlist from the file. */
	protected abstract Intent createLoadIntent(String filename);

	/** The playlist the manager holds. */
	protected abstract Playlist getManagerPlaylist();

	/** Hands the manager the playlist to expand. */
	protected abstract void setManagerPlaylist(Playlist playlist);

	/** The station's listener for a live stream's info. */
	protected abstract StreamInfoTask.ResultListener createStreamInfoListener(AudioItem item);

	/** The station's callback for a file's tags. */
	protected abstract TrackInfoCallback createTrackInfoCallback(AudioItem item);

	/** The station's fallback that shows the item alone when its file can't be read. */
	protected abstract Runnable createTrackInfoFallback(AudioItem item);

	/** The station's notice that there is no track to look up. */
	protected abstract Runnable createNoTrackInfo();

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Radio";
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(titleId);
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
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

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(titleId);

		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		stub.setLayoutResource(R.layout.radio_controls);
		stub.setInflatedId(View.NO_ID);
		stub.inflate();
		// Only play, pause, stop, previous and next act on this screen.
		findViewById(R.id.indicator_shuffle).setVisibility(View.GONE);
		findViewById(R.id.indicator_repeat).setVisibility(View.GONE);
		for (int id : new int[] { R.id.play, R.id.pause, R.id.stop, R.id.prev, R.id.next })
		{
			findViewById(id).setOnClickListener(this);
		}

		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setLayoutManager(new LinearLayoutManager(this));

		// Tinting happens only when the theme resolves toolbar_theme; a result of 0 leaves play,
		// pause, stop, the title and the time in their default colors.
		int attr = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
		if (attr != 0)
		{
			int color = ThemeUtils.getTextColor(ThemeUtils.getThemeStyle(this, attr));
			for (int id : new int[] { R.id.play, R.id.pause, R.id.stop })
			{
				((ImageView)findViewById(id)).setColorFilter(color, PorterDuff.Mode.SRC_IN);
			}
			((TextView)findViewById(R.id.track_title)).setTextColor(color);
			((TextView)findViewById(R.id.time_current)).setTextColor(color);
		}

		if (!isPlaylistBusy())
		{
			startService(createLoadIntent(playlistFile));
		}
	}

	@Override
	protected void onStart()
	{
		super.onStart();
		if (!serviceBound)
		{
			Intent playIntent = new Intent(PREFIX + "audio.action.START", null, this, AudioService.class);
			playIntent.putExtra(PREFIX + "extra.PLAYER_TYPE", 3);
			bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
			serviceBound = true;
		}
		if (!cacheServiceBound)
		{
			bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
			cacheServiceBound = true;
		}
		// Receivers live from onStart to onStop, so broadcasts are handled only while the screen
		// is started.
		IntentFilter filter = new IntentFilter(PREFIX + "broadcast.STATE_CHANGED");
		filter.addAction(PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED");
		filter.addAction(PREFIX + "broadcast.ERROR");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		audioServiceReceiver = new AudioServiceReceiver();
		broadcastManager.registerReceiver(audioServiceReceiver, filter);
		// Manager actions carry the station prefix, for example
		// com.mivorio.dev130378.app172387.Radio95573.PlaylistManager.broadcast.PLAYLIST_LOADED, so
		// the filter matches only this station's actions.
		filter = new IntentFilter(manager + "broadcast.PLAYLIST_LOADED");
		filter.addAction(manager + "broadcast.PLAYLIST_NOT_LOADED");
		filter.addAction(manager + "broadcast.PLAYLIST_EXPANDED");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		playlistManagerReceiver = new PlaylistManagerReceiver();
		broadcastManager.registerReceiver(playlistManagerReceiver, filter);
		refreshPlaybackUi();
	}

	@Override
	protected void onStop()
	{
		super.onStop();
		if (serviceBound)
		{
			unbindService(playerConnection);
			serviceBound = false;
		}
		if (cacheServiceBound)
		{
			unbindService(cacheConnection);
			cacheServiceBound = false;
			// Clearing the field makes the context menu's cache actions do nothing until the cache
			// service connects again.
			audioCacheService = null;
		}
		broadcastManager.unregisterReceiver(audioServiceReceiver);
		broadcastManager.unregisterReceiver(playlistManagerReceiver);
		// Stops the progress loop; refreshPlaybackUi can restart it after the next start.
		handler.removeCallbacks(progressUpdater);
	}

	@Override
	protected void onDestroy()
	{
		// The lookup is cancelled so it cannot report to a destroyed screen.
		if (infoTask != null)
		{
			infoTask.cancel(true);
			infoTask = null;
		}
		pendingTrackItem = null;
		audioService = null;
		super.onDestroy();
	}

	/**
	 * The template playlist goes through the manager's static slot, because the intent carries
	 * only resource ids. The manager saves after expanding and reports PLAYLIST_EXPANDED.
	 */
	private void expandPlaylist()
	{
		// With station Radio95573 the path becomes Radio95573/radio_playlist_172387_130378_95573:
		// the first five characters, the length of Radio, are cut from the name.
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.path = station + "/radio_playlist_172387_130378_" + station.substring("Radio".length());
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.id = getClass().getName();
		setManagerPlaylist(expander.build());
		Intent intent = new Intent(manager + "action.EXPAND", null, this, managerClass);
		intent.putExtra(PREFIX + "PlaylistManager.extra.FILES_RES_ID", filesId);
		intent.putExtra(PREFIX + "PlaylistManager.extra.TITLES_RES_ID", titlesId);
		intent.putExtra(PREFIX + "PlaylistManager.extra.DESCRIPTIONS_RES_ID", descriptionsId);
		intent.putExtra(PREFIX + "PlaylistManager.extra.TRACK_TYPES_RES_ID", trackTypesId);
		intent.putExtra(PREFIX + "PlaylistManager.extra.FILENAME", playlistFile);
		intent.putExtra(PREFIX + "PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
	}

	private boolean isPlayingThisPlaylist()
	{
		return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
	}

	@Override
	public void onItemClick(int position)
	{
		if (position < 0) return;
		playTrack(position);
	}

	private void playTrack(int index)
	{
		if (playlist == null || audioService == null) return;
		// The playlist, its index and the player settings are handed to the service before the
		// play intent, which carries the same index.
		playlist.setCurrentIndex(index);
		audioService.setPlaylist(playlist);
		audioService.playerType = 3;
		audioService.setAutoPlay(false);
		Intent intent = new Intent(audioService.getPlayAction(), null, this, AudioService.class);
		intent.putExtra(PREFIX + "extra.TRACK_INDEX", index);
		startService(intent);
	}

	@Override
	public void onClick(View view)
	{
		if (audioService == null) return;
		int id = view.getId();
		if (id == R.id.play)
		{
			// Play restarts the current track, or the first one when the index is negative, so -1
			// becomes 0; with no playlist, playTrack returns at once.
			playTrack(playlist != null ? Math.max(playlist.getCurrentIndex(), 0) : 0);
		}
		else if (id == R.id.pause)
		{
			startService(new Intent(audioService.getPauseAction(), null, this, AudioService.class));
		}
		else if (id == R.id.stop)
		{
			startService(new Intent(audioService.getStopAction(), null, this, AudioService.class));
		}
		else if (isPlayingThisPlaylist())
		{
			String action = id == R.id.prev ? audioService.getPreviousAction() : audioService.getNextAction();
			startService(new Intent(action, null, this, AudioService.class));
		}
	}

	/**
	 * The group id selects the action and the item id carries the track index, as in the
	 * adapter's cache entries.
	 */
	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int index)
	{
		if (playlist != null && playlist.isValidIndex(index))
		{
			menu.setHeaderTitle(playlist.getItem(index).title);
			menu.add(6, index, 0, R.string.audio_context_menu_track_info);
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		int index = item.getItemId();
		// An id of -1, a missing playlist or a missing item passes the selection on to the
		// superclass.
		AudioItem track = playlist != null && index != -1 ? playlist.getItem(index) : null;
		if (track == null)
		{
			return super.onContextItemSelected(item);
		}
		switch (item.getGroupId())
		{
			case 6:
				// Track info: preparing dialog 3 starts the lookup.
				pendingTrackItem = track;
				showDialog(3);
				break;
			case 11:
				// Download to cache, then play
				if (audioCacheService != null)
				{
					// The play intent is not sent now: it goes to the cache service inside a
					// PendingIntent, together with a second PendingIntent that reloads this
					// station's playlist file.
					Intent playIntent = new Intent(PREFIX + "audio.action.PLAY", null, this, AudioService.class);
					playIntent.putExtra(PREFIX + "extra.TRACK_INDEX", index);
					playIntent.putExtra(PREFIX + "extra.PLAYER_TYPE", 3);
					playIntent.putExtra(PREFIX + "extra.PLAYLIST_ID", playlist.id);
					Intent loadIntent = createLoadIntent(playlistFile);
					// Each PendingIntent gets a new request code, because with flag 0 an equal
					// intent under the same code would return the earlier PendingIntent with its
					// old extras.
					playIntent.putExtra(PREFIX + "extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
					audioCacheService.download(track.uri, false, true, PendingIntent.getService(this, RequestCodes.next(), playIntent, 0));
				}
				break;
			case 12:
				// Download to cache
				if (audioCacheService != null)
				{
					audioCacheService.downloadFile(track.uri);
				}
				break;
			case 13:
				// Cancel download
				if (audioCacheService != null)
				{
					audioCacheService.cancelDownload(track.uri);
				}
				break;
			case 19:
				// Delete cached file
				if (audioCacheService != null)
				{
					audioCacheService.deleteCachedFile(track.uri);
				}
				break;
			default:
				return super.onContextItemSelected(item);
		}
		return true;
	}

	/**
	 * True only for a non-null string different from the last remembered one.
	 */
	boolean isNewBadHtml(String html)
	{
		return html != null && !html.equals(lastBadHtml);
	}

	/**
	 * Clears the lookup state, then builds the dialog on the handler's thread. With a stream name,
	 * the title becomes the item title, two line separators and the name.
	 */
	void showTrackInfo(final AudioItem item, final ShoutcastInfo info)
	{
		// The lookup fields are cleared at once, before the posted step, so a cancel of dialog 3
		// in between finds no task.
		infoTask = null;
		pendingTrackItem = null;
		// Posting also lets a call from onPrepareDialog for dialog 3 return before that dialog is
		// removed.
		handler.post(new Runnable()
		{
			@Override
			public final void run()
			{
				removeDialog(3);
				String shoutcastText = "";
				trackInfoTitle = item.title;
				// The empty info is compared by reference: the instance ShoutcastInfo.empty()
				// returns is treated like null and adds no stream details.
				if (info != null && info != ShoutcastInfo.empty())
				{
					String lineSeparator = System.getProperty("line.separator");
					if (info.getSongTitle().length() > 0)
					{
						// With a newline separator, item title Station A and song Song B give
						// Station A, two newlines, then Song B.
						trackInfoTitle = item.title + lineSeparator + lineSeparator + info.getSongTitle();
					}
					// Five lines are joined by the separator, with none after the last: status,
					// current and unique listeners, peak, maximum and bitrate.
					shoutcastText = getString(info.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSeparator
							+ getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + lineSeparator
							+ getString(R.string.metadata_peak_listeners, info.peakListeners) + lineSeparator
							+ getString(R.string.metadata_max_listeners, info.maxListeners) + lineSeparator
							+ getString(R.string.metadata_bitrate, info.bitrate);
				}
				trackInfoShoutcast = shoutcastText;
				// Tag fields are blanked so values from an earlier file lookup never show;
				// showSection hides the blank ones.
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

	/**
	 * Dialog 3 is the progress shown while track info loads, and cancelling it cancels the lookup.
	 * Dialog 2 shows the info.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		if (id == 3)
		{
			ProgressDialog pd = new ProgressDialog(this);
			pd.setMessage(getString(R.string.getting_track_info));
			pd.setIndeterminate(true);
			pd.setOnCancelListener(new DialogInterface.OnCancelListener()
			{
				@Override
				public final void onCancel(DialogInterface dialog)
				{
					// Cancelling does anything only while a lookup runs; with no task, the dialog
					// is just dismissed.
					if (infoTask != null)
					{
						infoTask.cancel(true);
						infoTask = null;
						pendingTrackItem = null;
						// removeDialog drops the managed instance, so the next showDialog(3)
						// builds a new one through onCreateDialog.
						removeDialog(3);
					}
				}
			});
			return pd;
		}
		if (id == 2)
		{
			// The inflated view is kept in a field because onPrepareDialog fills it each time
			// dialog 2 is shown.
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			return new AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
					{
						@Override
						public final void onClick(DialogInterface dlg, int button)
						{
							// Only this button clears the flag; onPrepareDialog skips filling the
							// view while it is false.
							showingTrackInfo = false;
						}
					})
					.create();
		}
		return super.onCreateDialog(id);
	}

	/**
	 * For dialog 2, each section is hidden when its text is empty. Preparing dialog 3 is what
	 * starts the lookup for pendingTrackItem.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dlg)
	{
		super.onPrepareDialog(id, dlg);
		if (id == 2 && showingTrackInfo && trackInfoView != null)
		{
			((TextView)trackInfoView.findViewById(R.id.title_text)).setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
			showSection(R.id.artist_heading, R.id.artist_line, R.id.artist_text, trackInfoArtist);
			showSection(R.id.album_heading, R.id.album_line, R.id.album_text, trackInfoAlbum);
			showSection(R.id.year_heading, R.id.year_line, R.id.year_text, trackInfoYear);
			showSection(R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text, trackInfoShoutcast);
			showSection(R.id.description_heading, R.id.description_line, R.id.description_text, trackInfoDescription);
			((ScrollView)trackInfoView.findViewById(R.id.scrollview)).scrollTo(0, trackInfoScrollY);
		}
		else if (id == 3)
		{
			final AudioItem trackItem = pendingTrackItem;
			if (trackItem == null)
			{
				// Nothing to look up.
				handler.post(createNoTrackInfo());
			}
			else if (trackItem.type.isLiveStream())
			{
				// A live stream is queried only when its URI is not the last remembered bad one.
				if (isNewBadHtml(trackItem.uri))
				{
					// infoTask is set before execute so that cancelling dialog 3 can reach the
					// running task.
					StreamInfoTask streamTask = new StreamInfoTask(createStreamInfoListener(trackItem));
					infoTask = streamTask;
					streamTask.execute(trackItem.uri);
				}
				else
				{
					// A URI equal to the remembered bad text skips the query and shows the item
					// with no stream details.
					showTrackInfo(trackItem, ShoutcastInfo.empty());
				}
			}
			else if (trackItem.isAsset())
			{
				AudioMetadataTask metadataTask = new AudioMetadataTask(createTrackInfoCallback(trackItem));
				infoTask = metadataTask;
				try
				{
					String folder = playlist.folder;
					// The asset path joins the playlist folder and the URI: folder music and URI
					// a.mp3 open music/a.mp3, while a null or empty folder opens a.mp3 alone.
					metadataTask.execute(getAssets().openFd(folder != null && !"".equals(folder) ? folder + "/" + trackItem.uri : trackItem.uri));
				} catch (IOException e)
				{
					// On a failed open no task runs, so the lookup state is cleared here and the
					// fallback is posted to run after onPrepareDialog returns.
					infoTask = null;
					pendingTrackItem = null;
					handler.post(createTrackInfoFallback(trackItem));
				}
			}
			else
			{
				// Any other item is neither a live stream nor an asset, and its tags are read from
				// its URI.
				RemoteTrackInfoTask remoteTask = new RemoteTrackInfoTask(createTrackInfoCallback(trackItem));
				infoTask = remoteTask;
				remoteTask.execute(trackItem.uri);
			}
		}
	}

	private void showSection(int headingId, int lineId, int textId, String text)
	{
		// A null or empty text hides the heading, the line view and the text together.
		int visibility = text != null && text.length() > 0 ? View.VISIBLE : View.GONE;
		trackInfoView.findViewById(headingId).setVisibility(visibility);
		trackInfoView.findViewById(lineId).setVisibility(visibility);
		TextView tv = (TextView)trackInfoView.findViewById(textId);
		tv.setVisibility(visibility);
		tv.setText(text);
	}

	private void setTimeText(String text)
	{
		((TextView)findViewById(R.id.time_current)).setText(text);
	}

	/**
	 * Does nothing unless the service plays this list. Play and pause are never visible together.
	 */
	private void refreshPlaybackUi()
	{
		if (!isPlayingThisPlaylist()) return;
		boolean playing = audioService.isPlaying();
		((TextView)findViewById(R.id.track_title)).setText(audioService.isActive() ? audioService.getNowPlayingText() : "");
		setTimeText(audioService.isActive() ? TimeFormatter.format(Math.max(audioService.getPosition(), 0)) : "0:00");
		findViewById(R.id.play).setVisibility(playing ? View.GONE : View.VISIBLE);
		findViewById(R.id.pause).setVisibility(playing ? View.VISIBLE : View.GONE);
		// Removing first keeps at most one progress update pending.
		handler.removeCallbacks(progressUpdater);
		if (playing)
		{
			handler.postDelayed(progressUpdater, 1000);
		}
	}

	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// Broadcasts are ignored unless the service plays this playlist.
			if (!isPlayingThisPlaylist()) return;
			// An error replaces the track title with the service's message and leaves the buttons
			// and list as they are.
			if ((PREFIX + "broadcast.ERROR").equals(intent.getAction()))
			{
				((TextView)findViewById(R.id.track_title)).setText(intent.getStringExtra(PREFIX + "extra.ERROR_MESSAGE"));
				return;
			}
			refreshPlaybackUi();
			recyclerView.getAdapter().notifyDataSetChanged();
		}
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			// endsWith matches the action whatever its station prefix; PLAYLIST_LOADED and
			// PLAYLIST_EXPANDED both fall through to the same update.
			if (action.endsWith("broadcast.PLAYLIST_NOT_LOADED"))
			{
				// No usable saved playlist, so rebuild it from the resource arrays. The result
				// arrives later as PLAYLIST_EXPANDED.
				expandPlaylist();
				return;
			}
			Playlist loaded = getManagerPlaylist();
			if (loaded == null) return;
			// The service keeps playing its own instance when it holds this list.
			playlist = audioService != null && loaded.isSameAs(audioService.getPlaylist()) ? audioService.getPlaylist() : loaded;
			// The adapter is created for the first playlist and afterwards is only given the new
			// one.
			if (recyclerView.getAdapter() == null)
			{
				recyclerView.setAdapter(new AudioListAdapter(RadioActivityBase.this, RadioActivityBase.this, RadioActivityBase.this, playlist, rowLayoutId));
			}
			else
			{
				((AudioListAdapter)recyclerView.getAdapter()).setPlaylist(playlist);
			}
			refreshPlaybackUi();
		}
	}
}
