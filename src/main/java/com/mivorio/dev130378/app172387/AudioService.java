package com.mivorio.dev130378.app172387;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Plays the tracks of the playlist it holds with a MediaPlayer. Stations bind it through a
 * ServiceBinder, hand it their playlist and send it play, pause, stop, next and previous
 * intents; it reports its state by local broadcast.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
		MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener
{
	public enum PlaybackState
	{
		Playing, Paused, Stopped, Preparing
	}

	private static final String PREFIX = "com.mivorio.dev130378.app172387.";
	private static final String ACTION_PLAY = PREFIX + "audio.action.PLAY";
	private static final String ACTION_PAUSE = PREFIX + "audio.action.PAUSE";
	private static final String ACTION_STOP = PREFIX + "audio.action.STOP";
	private static final String ACTION_NEXT = PREFIX + "audio.action.NEXT";
	private static final String ACTION_PREVIOUS = PREFIX + "audio.action.PREVIOUS";
	/** The shared audio cache file, whose downloaded tracks are played from their local files. */
	private static final String CACHE_FILE = "audio_cache.dat";

	private static final Handler mainHandler = new Handler(Looper.getMainLooper());
	/** The running service, for the playlist managers' static calls. */
	private static AudioService instance;

	/** The player type the stations ask for; 3 is the stream player. */
	public int playerType;

	private Playlist playlist;
	private MediaPlayer player;
	private PlaybackState state = PlaybackState.Stopped;
	private boolean autoPlay;
	private boolean streaming;
	private String nowPlayingText = "";
	private String pendingPlaylistId;
	private int pendingTrackIndex = -1;
	private LocalBroadcastManager broadcaster;

	@Override
	public void onCreate()
	{
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
		instance = this;
	}

	@Override
	public void onDestroy()
	{
		if (player != null)
		{
			player.release();
			player = null;
		}
		if (instance == this)
		{
			instance = null;
		}
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		playerType = intent.getIntExtra(PREFIX + "extra.PLAYER_TYPE", playerType);
		return new ServiceBinder<AudioService>(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		String action = intent != null ? intent.getAction() : null;
		if (ACTION_PLAY.equals(action))
		{
			int index = intent.getIntExtra(PREFIX + "extra.TRACK_INDEX", -1);
			String playlistId = intent.getStringExtra(PREFIX + "extra.PLAYLIST_ID");
			PendingIntent loadIntent = intent.getParcelableExtra(PREFIX + "extra.PLAYLIST_LOAD_INTENT");
			if (playlistId != null && loadIntent != null && (playlist == null || !playlistId.equals(playlist.id)))
			{
				// The playlist is not here: have its manager load it, then play (onPlaylistLoaded).
				pendingPlaylistId = playlistId;
				pendingTrackIndex = index;
				try
				{
					loadIntent.send();
				}
				catch (PendingIntent.CanceledException e)
				{
					pendingPlaylistId = null;
				}
			}
			else
			{
				play(index >= 0 ? index : (playlist != null ? Math.max(playlist.getCurrentIndex(), 0) : 0));
			}
		}
		else if (ACTION_PAUSE.equals(action))
		{
			pause();
		}
		else if (ACTION_STOP.equals(action))
		{
			stopPlayback();
		}
		else if (ACTION_NEXT.equals(action))
		{
			if (playlist != null && playlist.advance(Playlist.AdvanceReason.MANUAL))
			{
				play(playlist.getCurrentIndex());
			}
		}
		else if (ACTION_PREVIOUS.equals(action))
		{
			if (playlist != null && playlist.previous())
			{
				play(playlist.getCurrentIndex());
			}
		}
		return START_NOT_STICKY;
	}

	/**
	 * Called by a playlist manager on its worker thread once a saved playlist is loaded: a play
	 * request waiting for that playlist starts now, and an idle service takes the new copy of the
	 * playlist it holds.
	 */
	public static void onPlaylistLoaded(final Playlist loaded)
	{
		mainHandler.post(new Runnable()
		{
			@Override
			public void run()
			{
				AudioService service = instance;
				if (service == null || loaded == null)
				{
					return;
				}
				if (loaded.id != null && loaded.id.equals(service.pendingPlaylistId))
				{
					service.pendingPlaylistId = null;
					service.playlist = loaded;
					service.play(service.pendingTrackIndex >= 0 ? service.pendingTrackIndex : Math.max(loaded.getCurrentIndex(), 0));
				}
				else if (service.state == PlaybackState.Stopped && loaded.isSameAs(service.playlist))
				{
					service.playlist = loaded;
				}
			}
		});
	}

	/**
	 * Called by a playlist manager once the given playlist has been expanded into a new one: an
	 * idle service lets go of the old one.
	 */
	public static void onPlaylistExpanded(final Playlist old)
	{
		mainHandler.post(new Runnable()
		{
			@Override
			public void run()
			{
				AudioService service = instance;
				if (service != null && service.playlist == old && service.state == PlaybackState.Stopped)
				{
					service.playlist = null;
				}
			}
		});
	}

	public Playlist getPlaylist()
	{
		return playlist;
	}

	/**
	 * With auto-play set, the new playlist starts playing at its current track.
	 */
	public void setPlaylist(Playlist playlist)
	{
		this.playlist = playlist;
		if (autoPlay && playlist != null && playlist.isValidIndex(playlist.getCurrentIndex()))
		{
			play(playlist.getCurrentIndex());
		}
	}

	public void setAutoPlay(boolean autoPlay)
	{
		this.autoPlay = autoPlay;
	}

	public AudioItem getCurrentItem()
	{
		return playlist != null ? playlist.getCurrentItem() : null;
	}

	public PlaybackState getState()
	{
		return state;
	}

	public boolean isPlaying()
	{
		return state == PlaybackState.Playing;
	}

	public boolean isPaused()
	{
		return state == PlaybackState.Paused;
	}

	public boolean isStopped()
	{
		return state == PlaybackState.Stopped;
	}

	/**
	 * A track is loaded: playing, paused or being prepared.
	 */
	public boolean isActive()
	{
		return state != PlaybackState.Stopped && getCurrentItem() != null;
	}

	/**
	 * True while the current track comes over the network rather than from a local file.
	 */
	public boolean isStreaming()
	{
		return streaming;
	}

	public String getNowPlayingText()
	{
		return nowPlayingText;
	}

	/**
	 * @return the position in the current track in milliseconds, or -1 when none is loaded
	 */
	public int getPosition()
	{
		if (player != null && (state == PlaybackState.Playing || state == PlaybackState.Paused))
		{
			return player.getCurrentPosition();
		}
		return -1;
	}

	public void setRepeatMode(Playlist.RepeatMode repeatMode)
	{
		if (playlist != null)
		{
			playlist.repeatMode = repeatMode;
		}
	}

	public Playlist.ShuffleMode getShuffleMode()
	{
		return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
	}

	public String getPlayAction()
	{
		return ACTION_PLAY;
	}

	public String getPauseAction()
	{
		return ACTION_PAUSE;
	}

	public String getStopAction()
	{
		return ACTION_STOP;
	}

	public String getNextAction()
	{
		return ACTION_NEXT;
	}

	public String getPreviousAction()
	{
		return ACTION_PREVIOUS;
	}

	/**
	 * Resumes the track if it is paused at this index; otherwise prepares and plays it, from its
	 * asset, from its cached file or over the network.
	 */
	private void play(int index)
	{
		AudioItem item = playlist != null ? playlist.getItem(index) : null;
		if (item == null)
		{
			return;
		}
		if (state == PlaybackState.Paused && index == playlist.getCurrentIndex())
		{
			player.start();
			setState(PlaybackState.Playing);
			return;
		}
		playlist.setCurrentIndex(index);
		if (player == null)
		{
			player = new MediaPlayer();
			player.setAudioStreamType(AudioManager.STREAM_MUSIC);
			player.setOnPreparedListener(this);
			player.setOnCompletionListener(this);
			player.setOnErrorListener(this);
		}
		player.reset();
		try
		{
			String cachedPath = getCachedPath(item.uri);
			streaming = false;
			if (item.isAsset())
			{
				String folder = playlist.folder;
				AssetFileDescriptor fd = getAssets().openFd(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri);
				try
				{
					player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
				}
				finally
				{
					fd.close();
				}
			}
			else if (cachedPath != null)
			{
				player.setDataSource(cachedPath);
			}
			else
			{
				streaming = item.isRemote();
				player.setDataSource(item.uri);
			}
		}
		catch (IOException | RuntimeException e)
		{
			reportError(e.getMessage() != null ? e.getMessage() : item.uri);
			return;
		}
		setNowPlayingText(item.title);
		setState(PlaybackState.Preparing);
		broadcast(new Intent(PREFIX + "broadcast.TRACK_CHANGED"));
		player.prepareAsync();
	}

	/**
	 * The local file of a downloaded track, if the shared audio cache has it.
	 */
	private static String getCachedPath(String uri)
	{
		AudioCacheMap cache = AudioCacheService.findMap(CACHE_FILE);
		if (cache != null && uri != null && cache.isInCache(uri))
		{
			String path = cache.getPath(uri);
			if (path != null && new File(path).exists())
			{
				return path;
			}
		}
		return null;
	}

	private void pause()
	{
		if (state == PlaybackState.Playing)
		{
			player.pause();
			setState(PlaybackState.Paused);
		}
	}

	/**
	 * Stops and clears the current track; the playlist keeps its place.
	 */
	public void stopPlayback()
	{
		if (player != null)
		{
			player.reset();
		}
		streaming = false;
		setNowPlayingText("");
		setState(PlaybackState.Stopped);
	}

	@Override
	public void onPrepared(MediaPlayer mp)
	{
		mp.start();
		setState(PlaybackState.Playing);
	}

	@Override
	public void onCompletion(MediaPlayer mp)
	{
		if (playlist != null && playlist.advance(Playlist.AdvanceReason.TRACK_COMPLETED))
		{
			state = PlaybackState.Stopped;
			play(playlist.getCurrentIndex());
		}
		else
		{
			stopPlayback();
		}
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra)
	{
		reportError("MediaPlayer error " + what + " (" + extra + ")");
		return true;
	}

	private void reportError(String message)
	{
		stopPlayback();
		Intent intent = new Intent(PREFIX + "broadcast.ERROR");
		intent.putExtra(PREFIX + "extra.ERROR_MESSAGE", message);
		broadcast(intent);
	}

	private void setState(PlaybackState newState)
	{
		state = newState;
		if (playlist != null)
		{
			playlist.playbackState = newState;
		}
		Intent intent = new Intent(PREFIX + "broadcast.STATE_CHANGED");
		intent.putExtra(PREFIX + "extra.STATE", newState.name());
		intent.putExtra(PREFIX + "extra.PLAYER_TYPE", playerType);
		broadcast(intent);
	}

	private void setNowPlayingText(String text)
	{
		nowPlayingText = text != null ? text : "";
		Intent intent = new Intent(PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED");
		intent.putExtra(PREFIX + "extra.NOW_PLAYING_TEXT", nowPlayingText);
		broadcast(intent);
	}

	private void broadcast(Intent intent)
	{
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcaster.sendBroadcast(intent);
	}
}
