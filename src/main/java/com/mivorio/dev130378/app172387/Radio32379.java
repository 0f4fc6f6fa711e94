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

public class Radio32379 extends MivorioActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener,
        AudioListAdapter.ContextMenuListener
{
	private static boolean enabledByDefault = true;
	/**
	 * One checker shared by every instance; isParentReachable asks it whether the parent screen
	 * can be reached for this activity.
	 */
	private static MivorioActivity.ParentChecker helper = new MivorioActivity.ParentChecker();

	/**
	 * -1 means no theme color yet; onCreate replaces it with AppColors.getDefaultColor, and the
	 * share paths pass it when building the fallback text from the app name.
	 */
	int themeColor = -1;
	/**
	 * ARGB color of the play, pause and stop icons and the title and time text; applyThemeColor
	 * overwrites it, and keeps this starting value when the toolbar theme attribute cannot be
	 * resolved.
	 */
	private int controlColor = 0xDFFFFFFF;
	/**
	 * Together with pendingItemIndex this holds an assignment waiting for a permission.
	 * pendingRequestCode is the context-menu group (1 ringtone, 2 notification, 3 alarm).
	 * -1 in either means nothing is pending.
	 */
	private int pendingRequestCode = -1;
	private int pendingItemIndex = -1;
	private PlayerType playerMode = PlayerType.STREAM;
	private Playlist playlist;
	private Toast toast = null;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	/**
	 * Scroll offset of the track info dialog's scroll view, captured in onSaveInstanceState while
	 * the dialog shows and reapplied by a posted scroll in onPrepareDialog.
	 */
	int trackInfoScrollY;
	/**
	 * The trackInfo strings are the contents of dialog 2: showTrackInfoAsync fills them,
	 * onPrepareDialog reads them, and they travel through the saved-instance bundle so a recreated
	 * activity can show the same dialog.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Track whose details are being fetched behind progress dialog 3; it must be set before
	 * showDialog(3), because onPrepareDialog reads it to choose the fetch, and it is saved as
	 * "GettingTrackInfo".
	 */
	AudioItem pendingItem;
	/**
	 * Background fetch that belongs to pendingItem; cancelling the progress dialog or destroying
	 * the activity cancels it and drops the reference.
	 */
	TrackInfoTask pendingTask;
	/**
	 * Stream URI that differsFromLastBadHtml compares against; when the selected live stream
	 * equals it, onPrepareDialog shows empty stream info instead of starting a StreamInfoTask. It
	 * is volatile so that writes from any thread are seen by the UI thread.
	 */
	volatile String lastBadHtml;
	/**
	 * True when the playlist is built by the playlist manager service (load, expand, save through
	 * "Radio32379_playlist.json"); when false, onCreate builds it directly from resource arrays
	 * and onStop and onRestart skip the manager.
	 */
	private boolean playlistExpandable;
	/**
	 * When set, the next refreshPlaylistView or service connection plays track 0; onCreate clears
	 * it, and the autoplay paths reset it once they have handled it.
	 */
	private boolean pendingAutoPlay;
	private PendingLoader bindingState;
	/**
	 * Tint derived from controlColor by the toolbar theme in applyThemeColor; it equals
	 * controlColor when the theme attribute is missing.
	 */
	private int controlTintColor = 0xDFFFFFFF;
	/**
	 * Corrected toolbar swatch color, also applied as the background of the music controls bar.
	 */
	private int toolbarColor;

	/**
	 * serviceBound becomes true only in onServiceConnected; bindRequested is set as soon as
	 * bindService is called, so a second onStart or playTrack does not bind again before the
	 * connection arrives. onStop unbinds when either flag is set and clears both.
	 */
	private boolean serviceBound = false;
    /**
     * Set before the cache binding completes, for the same reason; onStop uses it to decide
     * whether to unbind and then drops audioCacheService.
     */
    private boolean cacheBound;
	private boolean bindRequested = false;
	/**
	 * Gates for the context-menu and share entries; nothing in this class changes them from true,
	 * and each is checked both when the menu is built and when an item is picked.
	 */
	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;
	private boolean shareActionEnabled = true;
	/**
	 * Visibility that blinkRunner gives the time text on its next tick, flipped after each tick so
	 * the text alternates while playback is paused.
	 */
	private boolean blinkVisible = false;
    private CacheSyncTask cacheTask;
	/**
	 * Created on the thread that constructs the activity, so the runnables posted by
	 * showTrackInfoAsync and onPrepareDialog run on the UI thread even when a background task
	 * calls them.
	 */
	private final Handler handler = new Handler();
	private AudioService audioService;
    private AudioCacheService audioCacheService;
	private int lastRotation = -1;
	/**
	 * Index from the launching intent's "AutoPlayTrack" extra, -1 when absent; it is played once
	 * the playlist and service are both ready and is then reset to -1 so it fires only once.
	 */
	private int autoPlayTrack = -1;
	/**
	 * Refresh action item from the last options menu build; null when the menu has no refresh
	 * entry, in which case spinner requests are remembered in progressActive.
	 */
	private MenuItem refreshItem;
	/**
	 * Whether the options menu keeps the refresh entry; set when the playlist comes from the
	 * manager service and saved across recreation.
	 */
	private boolean needRefresh;
	private boolean retained;
	/**
	 * True when a refresh spinner was asked for before refreshItem existed; onCreateOptionsMenu
	 * calls updateRefreshAction again to show it.
	 */
	private boolean progressActive;
	private View trackInfoView;
	/**
	 * True while track info dialog 2 is showing; the dialog's OK and cancel handlers clear it, and
	 * onPrepareDialog fills the dialog only while it is true.
	 */
	boolean showingTrackInfo;
	/**
	 * Last text passed to setTrackTitle; it is saved and restored, and the stop handling compares
	 * it with the "no track" string to decide whether to blank the title.
	 */
	private String statusText;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private LocalBroadcastManager broadcastManager;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;

	/**
	 * Plays the tapped row; negative positions such as RecyclerView.NO_POSITION are ignored.
	 */
	@Override
	public final void onItemClick(int position)
	{
		if (position >= 0)
		{
			playTrack(position);
			getAnalyticsEvent();
			getActivityTitleForAnalytics();
		}
	}

	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position)
	{
		// The menu item id carries the row position and the group id carries the action (6 info, 1
		// ringtone, 2 notification, 3 alarm, 4 share), which is how onContextItemSelected finds
		// the track and what to do with it.
		if ((playlist != null) && playlist.isValidIndex(position))
		{
			AudioItem track = playlist.getItem(position);
			if (track != null)
			{
				menu.setHeaderTitle(track.title);
				// Track info is offered only when the row resolves to a track; the other entries
				// are added even for a null track, and their handlers check again.
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			}
			else
			{
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			// A ringtone needs a device with telephony, as reported by hasPhoneService.
			if (ringtoneMenuEnabled && hasPhoneService())
			{
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationMenuEnabled)
			{
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmMenuEnabled)
			{
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareMenuEnabled)
			{
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return (getString(R.string.Radio32379_activity_title));
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return ("Radio");
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return (false);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		// Item ids are row positions, so -1 marks an item this class did not add and is passed to
		// the superclass.
		int index = item.getItemId();
		if (index == -1)
		{
			return super.onContextItemSelected(item);
		}

		int groupId = item.getGroupId();
		switch (groupId)
		{
			case 6: // Track info
				if (playlist != null)
				{
					AudioItem track = playlist.getItem(index);
					if (track != null)
					{
						// Order matters: pendingItem must be set before showDialog(3), because
						// onPrepareDialog for dialog 3 reads it to start the fetch.
						pendingItem = track;
						showDialog(3);
					}
				}
				break;

			case 1:
				if (ringtoneMenuEnabled)
				{
					// Below Android M, canWriteSettings is always true and the storage permission
					// step runs at once; otherwise the settings screen is opened and
					// onActivityResult with code 50 resumes the same group and row.
					if (canWriteSettings())
					{
						assignWithPermission(1, index);
					}
					else
					{
						requestWriteSettingsPermission(1, index);
					}
				}
				break;

			case 2:
				if (notificationMenuEnabled)
				{
					if (canWriteSettings())
					{
						assignWithPermission(2, index);
					}
					else
					{
						requestWriteSettingsPermission(2, index);
					}
				}
				break;

			case 3:
				if (alarmMenuEnabled)
				{
					if (canWriteSettings())
					{
						assignWithPermission(3, index);
					}
					else
					{
						requestWriteSettingsPermission(3, index);
					}
				}
				break;

			case 4:
				if (shareMenuEnabled)
				{
					Intent shareIntent = null;
					if (playlist != null)
					{
						AudioItem songToShare = playlist.getItem(index);
						if (songToShare != null)
						{
							// describeTrack wraps the text in the "listening to" string, and the
							// app name is used only when the result is empty.
							String name = describeTrack(songToShare);
							if (name.length() == 0)
							{
								name = getString(R.string.listening_to, AppColors.getAppName(this, themeColor));
							}

							shareIntent = new Intent(android.content.Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, name);
						}
						else
						{
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
									.show();
						}
					}
					else
					{
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}

					if (shareIntent != null)
					{
						startActivity(shareIntent);
					}
				}
				break;

            // Download-and-play: a PendingIntent that starts playback of this row is handed to the
            // cache service, which receives it as the autoplay action for the download. It carries
            // a second PendingIntent that reloads the playlist file.
            case 11: // Download and play
                if (playlist != null)
                {
                    AudioItem track = playlist.getItem(index);
                    if ((track != null) && track.isDownloadable() && !track.type.isLiveStream())
                    {
                        // Each PendingIntent gets its own request code from RequestCodes.next();
                        // PendingIntents to the same component with equal request codes and
                        // filter-equal intents are matched to an existing one, whose older extras
                        // would be kept.
                        int requestCode = RequestCodes.next();
                        String title = track.title;
                        Intent playIntent = new Intent("com.mivorio.dev130378.app172387.audio.action.PLAY", null,
                                this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev130378.app172387.extra.TRACK_INDEX", index);
                        playIntent.putExtra("com.mivorio.dev130378.app172387.extra.PLAYER_TYPE", 3);
                        playIntent.putExtra("com.mivorio.dev130378.app172387.extra.PLAYLIST_ID", playlist.id);
                        playIntent.putExtra("com.mivorio.dev130378.app172387.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio32379_PlaylistManager.getPrefsName());
                        if ((title != null) && !title.isEmpty())
                        {
                            playIntent.putExtra("com.mivorio.dev130378.app172387.extra.TITLE", title);
                        }

                        Intent loadIntent = Radio32379_PlaylistManager.createLoadIntent(this,
                                "Radio32379_playlist.json");
                        playIntent.putExtra("com.mivorio.dev130378.app172387.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        // When no PendingIntent is produced, a toast is shown and the menu event
                        // still counts as handled.
                        if (autoplayIntent == null)
                        {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG)
                                    .show();
                            return true;
                        }

                        // The bound cache service is called directly; without a binding, the same
                        // request goes out as a start intent with the URI and autoplay extras.
                        if (audioCacheService != null)
                        {
                            audioCacheService.download(track.uri, false, true, autoplayIntent);
                        }
                        else
                        {
                            Intent intent = new Intent("com.mivorio.dev130378.app172387.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev130378.app172387.extra.FROM_URI", track.uri);
                            intent.putExtra("com.mivorio.dev130378.app172387.extra.AUTOPLAY", true);
                            intent.putExtra("com.mivorio.dev130378.app172387.extra.AUTOPLAY_INTENT", autoplayIntent);
                            startService(intent);
                        }
                        getAnalyticsEvent();
                        getActivityTitleForAnalytics();
                    }
                }
                break;

                case 12: // Download
                    if (playlist != null)
                    {
                        AudioItem track = playlist.getItem(index);
                        // Only downloadable items that are not live streams are queued; other rows
                        // are silently skipped.
                        if ((track != null) && track.isDownloadable() && !track.type.isLiveStream())
                        {
                            if (audioCacheService != null) {
                                audioCacheService.downloadFile(track.uri);
                            }
                            else
                            {
                                Intent intent
                                        = new Intent("com.mivorio.dev130378.app172387.AudioCache.action.DOWNLOAD",
                                                null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev130378.app172387.extra.FROM_URI", track.uri);
                                intent.putExtra("com.mivorio.dev130378.app172387.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;

                case 13: // Cancel download
                    // Cancelling needs the bound cache service; without it the pick does nothing.
                    if (playlist != null && audioCacheService != null) {
                        AudioItem track = playlist.getItem(index);
                        if (track != null) {
                            audioCacheService.cancelDownload(track.uri);
                        }
                    }
                    break;

				case 14: // Play
				case 15:
					playTrack(index);
					getAnalyticsEvent();
					getActivityTitleForAnalytics();
					break;

				case 16: // Pause
					if (audioService != null && playlist != null)
					{
						// Pause applies only when the service plays this playlist and the picked
						// row is its current index; playerType 3 and autoplay off are set on the
						// service before the intent is sent.
						if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
						{
							audioService.playerType = 3;
							audioService.setAutoPlay(false);
							Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this,
									audioService.getClass());
							startService(pauseIntent);
						}
					}
					break;

				case 17: // Stop
					if (audioService != null && playlist != null)
					{
						if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
						{
							audioService.playerType = 3;
							audioService.setAutoPlay(false);
							Intent stopIntent = new Intent(audioService.getStopAction(), null, this,
									audioService.getClass());
							startService(stopIntent);
						}
					}
					break;

				case 18: // Restart
					if (audioService != null && playlist != null)
					{
						// Restart sets the stored progress of the row to 0. If that row is playing
						// now, playback is stopped first. The list is redrawn only when something
						// changed, so a restart with no cache service and a different row does
						// nothing.
						boolean doUpdate = false;
						if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
						{
							audioService.playerType = 3;
							audioService.setAutoPlay(false);
							audioService.stopPlayback();
                            if (audioCacheService != null) {
                                audioCacheService.updateProgress(playlist.getUri(index), 0);
                            }
							doUpdate = true;
						}
                        else
                        {
                            if (audioCacheService != null)
                            {
                                audioCacheService.updateProgress(playlist.getUri(index), 0);
                                doUpdate = true;
                            }
                        }

						if (doUpdate)
						{
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null)
							{
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;

				case 19: // Delete
					if (playlist != null)
					{
						AudioItem track = playlist.getItem(index);
						if (track != null)
						{
							// Deleting the cached file goes to the bound service when there is
							// one, otherwise it goes out as a DELETE start intent carrying the
							// item's URI.
							if (audioCacheService != null)
							{
								audioCacheService.deleteCachedFile(track.uri);
							}
							else
							{
								Intent intent = new Intent("com.mivorio.dev130378.app172387.AudioCache.action.DELETE",
										null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.mivorio.dev130378.app172387.extra.FROM_URI", track.uri);
								startService(intent);
							}
						}
					}
					break;

				default:
					return super.onContextItemSelected(item);
		}

		return true;
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return (getResources().getStringArray(R.array.activity_000_classes));
	}

	@Override
	protected boolean isDetailActivity()
	{
		return (false);
	}

	@Override
	protected boolean isParentReachable()
	{
		return (helper.isReachable(this, "material"));
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return (true);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent)
	{
		switch (requestCode)
		{
			// Code 50 is the write-settings screen started by requestWriteSettingsPermission. If
			// the permission is still missing, the pending pair is dropped. Otherwise the saved
			// group and row move on to the storage permission step.
			case 50:
				if (!canWriteSettings())
				{
					pendingRequestCode = -1;
					pendingItemIndex = -1;
				}
				else if (pendingRequestCode != -1)
				{
					if (pendingItemIndex != -1)
					{
						assignWithPermission(pendingRequestCode, pendingItemIndex);
					}
				}
				break;
		}

		super.onActivityResult(requestCode, resultCode, intent);
	}


    @Override
    public void onBackPressed() {

        super.onBackPressed();
    }

	@Override
	public void onClick(View view) {
        if (view == null) {
            return;
        }

        // Play sends the playlist's current index (0 without a playlist) with player type 3 after
        // giving the service this playlist. Previous and next go to the service only when it plays
        // this playlist, and otherwise move this playlist's own index and redraw the list.
        int id = view.getId();

        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;

                Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                int index = 0;
                if (playlist != null) {
                    index = playlist.getCurrentIndex();
                }

                playIntent.putExtra("com.mivorio.dev130378.app172387.extra.TRACK_INDEX", index);
                playIntent.putExtra("com.mivorio.dev130378.app172387.extra.PLAYER_TYPE", 3);
                startService(playIntent);
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(pauseIntent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(stopIntent);
            }
        } else if (id == R.id.prev) {
            if (isPlayingThisPlaylist()) {
                Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(prevIntent);
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (isPlayingThisPlaylist()) {
                Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(nextIntent);
            } else if (playlist != null) {
                playlist.advance(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            // Shuffle toggles between SEQUENTIAL and SHUFFLE; any mode other than SEQUENTIAL
            // switches back to SEQUENTIAL.
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then OFF again, starting from the stored
            // "REPEAT_MODE" with "OFF" as the default; a stored name that is not a RepeatMode
            // makes valueOf throw IllegalArgumentException.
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
            }
        }
    }

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
        // The broadcast manager must exist before onStart, which registers the receivers through
        // it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Radio32379_activity_title);

		// The controls layout is inflated into the stub; if inflation yields nothing, the stub is
		// hidden so it takes no space.
		ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
		if (controlsStub != null)
		{
			controlsStub.setLayoutResource(R.layout.radio_controls);
			// With NO_ID, the inflated root keeps the id from its own layout.
			controlsStub.setInflatedId(View.NO_ID);
			View inflatedControls = controlsStub.inflate();
			if (inflatedControls == null)
			{
				controlsStub.setVisibility(View.GONE);
			}
		}

		// The control buttons are looked up only if not already held, then routed to this
		// activity's onClick.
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

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		// Rows do not change the RecyclerView's size, so fixed size skips relayout of the list
		// when the adapter changes.
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (themeColor == -1)
		{
			themeColor = AppColors.getDefaultColor(this);
		}

		// This local shadows the field: it also turns true when a track info fetch was in
		// progress. If either the saved flag or the fetch is set, the playlist loads with max age
		// 0, otherwise with 86400000 ms (24 hours).
		boolean showingTrackInfo = false;
		if (savedInstanceState != null)
		{
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			this.showingTrackInfo = showingTrackInfo;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingItem != null)
			{
				showingTrackInfo = true;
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
			progressActive = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent intent = getIntent();
		if (intent != null)
		{
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
		}

		pendingAutoPlay = false;
		// When the manager service is idle, the playlist is either built at once from resource
		// arrays (not expandable) or loaded from the saved file through the manager, which answers
		// with a broadcast.
		if (!Radio32379_PlaylistManager.isLoadingOrExpanding(this))
		{
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio32379_track_types,
					R.array.Radio32379_track_files);
			if (!playlistExpandable)
			{
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.path = "Radio32379/radio_playlist_172387_130378_32379";
				Playlist.PlaylistExpander loaded = expander.fromResources(this, R.array.Radio32379_track_files,
						R.array.Radio32379_track_titles, R.array.Radio32379_track_descriptions,
						R.array.Radio32379_track_types);
				// A directly built playlist gets the stored shuffle mode, repeat OFF and the class
				// name as id; that id is what isSameAs comparisons with the service's playlist
				// rely on.
				loaded.source = Playlist.PlaylistSource.AUTOMATIC;
				loaded.shuffleMode = getShuffleMode();
				loaded.repeatMode = Playlist.RepeatMode.OFF;
				loaded.id = getClass().getName();
				playlist = loaded.build();
				refreshPlaylistView();
			}
			else
			{
				needRefresh = true;
				loadPlaylist(!this.showingTrackInfo && !showingTrackInfo ? 86400000L : 0L);
			}
		}
		else
		{
			// While the manager is busy, only a fresh start recomputes expandability, because a
			// recreated activity already restored it from the bundle. An expansion in progress
			// shows the refresh spinner.
			if (savedInstanceState == null)
			{
				playlistExpandable = Playlist.isExpandable(this, R.array.Radio32379_track_types,
						R.array.Radio32379_track_files);
				needRefresh = playlistExpandable;
			}

			if (Radio32379_PlaylistManager.isExpanding(this))
			{
				updateRefreshAction();
			}
		}

		// Volume keys on this screen adjust the music stream.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdLoader.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
		{
			lastRotation = display.getRotation();
		}

		// -1 tells applyThemeColor to take the color from the toolbar theme.
		applyThemeColor(-1);
	}

	@Override
	protected Dialog onCreateDialog(int which)
	{
		// Dialogs 2 (track info view) and 3 (indeterminate progress) are created once and cached
		// by the activity; onPrepareDialog refreshes them on every show, and removeDialog(3)
		// discards the progress dialog so the next request builds a fresh one.
		Dialog dialog = null;

		switch (which)
		{
			case 2:
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
						{
							@Override
							public final void onClick(DialogInterface dialog, int which)
							{
								showingTrackInfo = false;
							}
						}).setOnCancelListener(new DialogInterface.OnCancelListener()
						{
							@Override
							public final void onCancel(DialogInterface dialog)
							{
								showingTrackInfo = false;
							}
						}).create();
				break;

			case 3:
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public final void onCancel(DialogInterface dialog)
					{
						// Cancelling the progress dialog stops the running fetch and forgets its
						// item, so a late result has nothing left to attach to.
						if (pendingTask != null)
						{
							pendingTask.cancel(true);
							pendingTask = null;
							pendingItem = null;
							removeDialog(3);
						}
					}
				});

				dialog = progressDialog;
				break;

			default:
				dialog = super.onCreateDialog(which);
				break;
		}

		return (dialog);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);

		// The share action is forced into the toolbar with its icon when enabled, and removed from
		// the menu otherwise.
		if (shareActionEnabled)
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

		boolean hideRefresh = true;
		// The refresh entry is kept only when needRefresh is set. A spinner requested before the
		// menu existed (progressActive) is applied now that refreshItem is known.
		if (needRefresh)
		{
			refreshItem = menu.findItem(R.id.refresh);
			hideRefresh = false;
			if (progressActive)
			{
				updateRefreshAction();
			}
		}
		else
		{
			refreshItem = null;
		}

		if (hideRefresh)
		{
			menu.removeItem(R.id.refresh);
		}

		return (super.onCreateOptionsMenu(inflater, menu, true));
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
		if (pendingTask != null)
		{
			pendingTask.cancel(true);
			pendingTask = null;
		}

		pendingItem = null;
		audioService = null;

		super.onDestroy();
	}

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Shuffle picks and failed repeat picks leave processed false so the superclass also sees
        // the item.
        boolean processed = true;

        switch (item.getItemId())
        {
            case R.id.stop:
                if (audioService != null)
                {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                processed = false;
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                processed = false;
                break;

            case R.id.repeat_mode_off:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                }
                else
                {
                    processed = false;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                }
                else
                {
                    processed = false;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                }
                else
                {
                    processed = false;
                }
                break;

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;

            case R.id.share:
                String shareText = "";

                // Share text prefers what the service is playing: its now-playing text unless it
                // is the "no track" string, followed by the item URI for remote items. Without an
                // active service it uses the playlist's current item, and the app name when
                // nothing else gives text.
                if ((audioService != null) && audioService.isActive())
                {
                    String nowPlaying = audioService.getNowPlayingText();
                    if ((nowPlaying != null) && (nowPlaying.length() > 0) &&
                            !nowPlaying.equals(getString(R.string.no_track)))
                    {
                        shareText = getString(R.string.listening_to, nowPlaying);
                    }

                    AudioItem current = audioService.getCurrentItem();
                    if ((current != null) && current.isRemote())
                    {
                        shareText += (shareText.length() > 0) ? " " : "";
                        shareText += current.uri;
                    }

                }
                else if ((playlist != null) && (playlist.getCurrentIndex() != -1))
                {
                    AudioItem current = playlist.getCurrentItem();
                    shareText = describeTrack(current);
                }

                if (shareText.length() == 0)
                {
                    shareText = getString(R.string.listening_to, AppColors.getAppName(this, themeColor));
                }

                Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
                startActivity(shareIntent);

                processed = true;
                break;

            case R.id.refresh:
                // Refresh first stores the list position and then asks the manager to rebuild the
                // playlist from resources.
                saveListState();
                expandPlaylist();
                getAnalyticsEvent();
                getActivityTitleForAnalytics();

                break;

            default:
                processed = false;
                break;
        }

        if (!processed)
        {
            processed = super.onOptionsItemSelected(item);
        }

        return processed;
    }



	@Override
	protected void onPause()
	{
		super.onPause();
		// The scroll position and playback state are written on every pause, so
		// refreshPlaylistView can restore them later.
		saveListState();
		retained = false;
	}

	@Override
	protected void onPrepareDialog(int which, Dialog dialog)
	{
		// Dialog 2 is filled from the trackInfo fields. Each optional section (artist, album,
		// year, stream info, description) shows its heading, divider and text only when its string
		// is non-empty, and is hidden otherwise.
		super.onPrepareDialog(which, dialog);

		TextView titleView;
		switch (which)
		{
			case 2:
				if (!showingTrackInfo)
				{
					return;
				}
				else if (trackInfoView != null)
				{
					titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
					if (titleView != null)
					{
						if ((trackInfoTitle == null) || (trackInfoTitle.length() == 0))
						{
							titleView.setText(getString(R.string.track_has_no_title));
						}
						else
						{
							titleView.setText(trackInfoTitle);
						}
					}

					View heading = trackInfoView.findViewById(R.id.artist_heading);
					View line = trackInfoView.findViewById(R.id.artist_line);
					TextView textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
					if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0))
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
							textView.setText(trackInfoArtist);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else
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

					heading = trackInfoView.findViewById(R.id.album_heading);
					line = trackInfoView.findViewById(R.id.album_line);
					textView = (TextView) trackInfoView.findViewById(R.id.album_text);
					if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0))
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
							textView.setText(trackInfoAlbum);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else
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

					heading = trackInfoView.findViewById(R.id.year_heading);
					line = trackInfoView.findViewById(R.id.year_line);
					textView = (TextView) trackInfoView.findViewById(R.id.year_text);
					if ((trackInfoYear != null) && (trackInfoYear.length() > 0))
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
							textView.setText(trackInfoYear);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else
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

					heading = trackInfoView.findViewById(R.id.shoutcast_heading);
					line = trackInfoView.findViewById(R.id.shoutcast_line);
					textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
					if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0))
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
							textView.setText(trackInfoShoutcast);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else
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

					heading = trackInfoView.findViewById(R.id.description_heading);
					line = trackInfoView.findViewById(R.id.description_line);
					textView = (TextView) trackInfoView.findViewById(R.id.description_text);
					if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0))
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
							textView.setText(trackInfoDescription);
							textView.setVisibility(View.VISIBLE);

							final ScrollView scrollView
                = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null)
							{
								// The scroll is posted because the description text has not been
								// laid out yet, and scrolling before layout would have no effect.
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
						if (line != null)
						{
							line.setVisibility(View.GONE);
						}
						if (textView != null)
						{
							textView.setVisibility(View.GONE);
						}
					}
				}
				break;

			case 3:
				// Dialog 3 picks the fetch by item kind. A live stream starts a StreamInfoTask
				// unless its URI equals lastBadHtml. An asset is read through an
				// AssetFileDescriptor. Anything else is fetched remotely by URI. No item posts the
				// error runnable.
				AudioItem item = pendingItem;
				if (item != null)
				{
					if (item.type.isLiveStream())
					{
						if (differsFromLastBadHtml(item.uri))
						{
							pendingItem = item;
							StreamInfoTask.ResultListener streamListener
                = new Radio32379_ShoutcastListener(this, item);
							StreamInfoTask streamTask = new StreamInfoTask(streamListener);
							pendingTask = streamTask;
							streamTask.execute(item.uri);
						}
						else
						{
							showTrackInfoAsync(item, ShoutcastInfo.empty());
						}
					}
					else
					{
						pendingItem = item;
						TrackInfoCallback assetListener
                = new Radio32379_TrackInfoCallback(this, item);
						if (item.isAsset())
						{
							AudioMetadataTask metadataTask = new AudioMetadataTask(assetListener);
							pendingTask = metadataTask;

							try
							{
								String fileName = item.uri;
								// The playlist folder is prefixed to asset names, so folder
								// "music" and uri "a.mp3" open "music/a.mp3"; a null or empty
								// folder leaves the name as it is.
								String folder = (playlist != null) ? playlist.folder : null;
								if ((folder != null) && !"".equals(folder))
								{
									fileName = folder + "/" + fileName;
								}

								AssetFileDescriptor afd = getAssets().openFd(fileName);
								metadataTask.execute(afd);
							}
							catch (IOException e)
							{
								// If the asset cannot be opened, the pending fetch is dropped and
								// a runnable for this item is posted instead of running a task.
								e.printStackTrace();
								pendingTask = null;
								pendingItem = null;

								if (handler != null)
								{
									handler.post(new Radio32379_TrackInfoRunnable(this, item));
								}
							}
						}
						else
						{
							RemoteTrackInfoTask remoteTask = new RemoteTrackInfoTask(assetListener);
							pendingTask = remoteTask;
							remoteTask.execute(item.uri);
						}
					}
				}
				else if (handler != null)
				{
					handler.post(new Radio32379_TrackInfoErrorRunnable(this));
				}
				break;
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		// Request codes 1-3 are the menu groups passed to requestPermissions.
		switch (requestCode)
		{
			case 1:
				// Only the first result is checked, since each request asks for the one storage
				// permission. The pending pair is cleared afterwards whatever the outcome.
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
				{
					setAsSound(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;

			case 2:
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
				{
					setAsSound(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;

			case 3:
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
				{
					setAsSound(pendingItemIndex, RingtoneManager.TYPE_ALARM);
				}
				break;

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		pendingRequestCode = -1;
		pendingItemIndex = -1;
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();
		// Returning to a manager-built playlist resumes the manager's last state: an expanded
		// playlist is expanded again, a saved one is reloaded if younger than 24 hours.
		if (playlistExpandable)
		{
			AdLoader.reset();
			PlaylistStatus status = Radio32379_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED)
			{
				loadPlaylist(86400000L);
			}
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
		// retained is true from here until the next onPause.
		retained = true;
		return (super.onRetainCustomNonConfigurationInstance());
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		// Each value restored in onCreate is written under the same key; the dialog scroll offset
		// is captured only while the track info dialog shows and its view exists.
		if (pendingItem != null)
		{
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

		if (showingTrackInfo && (trackInfoView != null))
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
		outState.putBoolean("StartProgressWhenActionReady", progressActive);
		outState.putBoolean("NeedRefreshAction", needRefresh);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onStart()
	{
		super.onStart();

		// The player type preference is read on every start.
		playerMode = PodcastPreferences.getPlayerType(this);

		Intent bindIntent;
		// Both services are bound with BIND_AUTO_CREATE, so binding also creates them. The flags
		// stop a second start from binding twice before onServiceConnected runs.
		if (!serviceBound && !bindRequested)
		{
			bindRequested = true;
			bindIntent = new Intent("com.mivorio.dev130378.app172387.audio.action.START", null, this,
					AudioService.class);
			bindIntent.putExtra("com.mivorio.dev130378.app172387.extra.PLAYER_TYPE", 3);

			bindService(bindIntent, playlistConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheBound)
		{
			cacheBound = true;
			bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}

		// Receivers are created and registered only when none is held; onStop unregisters them and
		// sets them to null, so each start registers exactly one of each.
		if (audioServiceReceiver == null)
		{
			IntentFilter serviceFilter = new IntentFilter("com.mivorio.dev130378.app172387.broadcast.STATE_CHANGED");
			serviceFilter.addAction("com.mivorio.dev130378.app172387.broadcast.NOW_PLAYING_TEXT_CHANGED");
			serviceFilter.addAction("com.mivorio.dev130378.app172387.broadcast.POSITION_CHANGED");
			serviceFilter.addAction("com.mivorio.dev130378.app172387.broadcast.TRACK_CHANGED");
			serviceFilter.addAction("com.mivorio.dev130378.app172387.broadcast.ERROR");
			serviceFilter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
			{
        broadcastManager.registerReceiver(audioServiceReceiver, serviceFilter);
			}
		}

		if (ringtoneReceiver == null)
		{
			IntentFilter ringtoneFilter
                = new IntentFilter("com.mivorio.dev130378.app172387.SetRingtoneService.RINGTONE_SET");
			ringtoneFilter.addAction("com.mivorio.dev130378.app172387.SetRingtoneService.ERROR");
			ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);

			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
			{
        broadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
			}
		}

		if (playlistReceiver == null)
		{
			IntentFilter playlistFilter = new IntentFilter(
                "com.mivorio.dev130378.app172387.Radio32379.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistFilter.addAction(
                "com.mivorio.dev130378.app172387.Radio32379.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistFilter.addAction(
                "com.mivorio.dev130378.app172387.Radio32379.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistFilter.addAction(
                "com.mivorio.dev130378.app172387.Radio32379.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistFilter.addAction("com.mivorio.dev130378.app172387.Radio32379.PlaylistManager.broadcast.ERROR");
			playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null)
			{
        broadcastManager.registerReceiver(playlistReceiver, playlistFilter);
			}
		}

		// The controls show the current playback state at once, without waiting for the next
		// broadcast.
		refreshPlaybackUi();
	}

	@Override
	protected void onStop()
	{
		super.onStop();

		// The playlist is saved only when the manager is not already saving or expanding it.
		if (playlistExpandable)
		{
			if (!Radio32379_PlaylistManager.isSavingOrExpanding(this))
			{
				savePlaylist();
			}
		}

		if (cacheTask != null)
		{
			cacheTask.cancel(true);
			cacheTask = null;
		}

		// Unbinding uses the flags from onStart; audioService itself is not cleared here.
		if (serviceBound || bindRequested)
		{
			unbindService(playlistConnection);
			serviceBound = false;
			bindRequested = false;
		}

		if (cacheBound)
		{
			unbindService(cacheConnection);
			cacheBound = false;
			audioCacheService = null;
		}

		if (audioServiceReceiver != null)
		{
      broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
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

		// Stopping the progress updates and the blinking, and leaving the time text visible, keeps
		// a later restart from seeing a half-hidden clock.
		if (currentTimeView != null)
		{
      currentTimeView.removeCallbacks(progressRunner);
		}

		if (blinkRunner != null)
		{
			blinkRunner.stop();
			if (currentTimeView != null)
			{
				currentTimeView.setVisibility(View.VISIBLE);
			}
		}

		// The title and seek bar views are dropped so the next update looks them up again;
		// refreshPlaybackUi sets the title only while trackTitleView is null.
		trackTitleView = null;
		seekBar = null;

		stopRefreshSpinner();
	}

	@Override
	protected void onToolbarSwatchReady(int correctedColor, int color)
	{
		// A corrected color of -1 means no toolbar swatch, and the controls bar background is left
		// alone; the raw color still goes to applyThemeColor.
		if (correctedColor != -1)
		{
			toolbarColor = correctedColor;
			LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
			if (controlsLayout != null)
			{
				controlsLayout.setBackgroundColor(toolbarColor);
			}
		}

		applyThemeColor(color);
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

	// Brings the cache state of every playlist item in line with the files on disk and the player state.
	final class CacheSyncTask extends AsyncTask
	{
		/**
		 * Set by cacheConnection before execute; doInBackground reads the activity's fields from a
		 * worker thread.
		 */
		Radio32379 activity;

		@Override
		protected final Object doInBackground(Object[] params)
		{
			// Each reference is read once, so a field that changes during the loop does not change
			// the pass.
			Playlist currentPlaylist = activity.playlist;
			AudioCacheService currentCacheService = activity.audioCacheService;
			AudioService currentAudioService = activity.audioService;
			boolean changed = false;
			if ((currentPlaylist != null) && (currentCacheService != null))
			{
				// The storage state and network permission are read once per pass; every file
				// check below requires mounted external storage.
				boolean storageReady = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
				boolean connected = NetworkState.isDownloadAllowed();
				if (currentAudioService != null)
				{
					boolean samePlaylist = currentPlaylist.isSameAs(currentAudioService.getPlaylist());
					// currentItem is the service's item only when the service plays this playlist;
					// otherwise AudioItem.empty() is compared.
					AudioItem currentItem = samePlaylist ? currentAudioService.getCurrentItem() : AudioItem.empty();
					int count = currentPlaylist.size();
					changed = false;
					for (int i = 0; (i < count) && !isCancelled(); i++)
					{
						AudioItem track = currentPlaylist.getItem(i);
						if (track != null)
						{
							String uri = track.uri;
							boolean isCurrent = track.isSameTrack(currentItem);
							if (currentCacheService.isTracked(uri))
							{
								CacheItem cacheItem = currentCacheService.getCacheItem(uri);
								// A pinned item whose file is gone loses its flag. An unpinned
								// DOWNLOADED item gets the flag when its file exists, and is reset
								// to NONE otherwise. Either branch marks the list as changed.
								if (cacheItem.pinned)
								{
									if (!(storageReady && isCachedFileAvailable(currentCacheService, cacheItem.fileName)))
									{
										currentCacheService.setItemFlag(uri, false);
										changed = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
								{
									if (storageReady && isCachedFileAvailable(currentCacheService, cacheItem.fileName))
									{
										currentCacheService.setItemFlag(uri, true);
									}
									else
									{
										currentCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
									}
									changed = true;
								}

								CacheItem.CacheState state = cacheItem.state;
								// With the network allowed, a QUEUED download of a downloadable,
								// non-live track is started again.
								if (connected && (state == CacheItem.CacheState.QUEUED))
								{
									if (track.isDownloadable() && !track.type.isLiveStream())
									{
										currentCacheService.downloadFile(track.uri);
									}
								}
								else if (((state == CacheItem.CacheState.PLAYING)
										|| (state == CacheItem.CacheState.STREAMING)) && (!samePlaylist || !isCurrent))
								{
									currentCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}

							// The current track takes its state from the service: STREAMING or
							// PLAYING while it plays, PAUSED while paused. When the service is
							// neither playing nor paused, the stored state is left unchanged.
							if (samePlaylist && isCurrent)
							{
								CacheItem.CacheState newState;
								if (currentAudioService.isPlaying())
								{
									if (currentAudioService.isStreaming())
									{
										newState = CacheItem.CacheState.STREAMING;
									}
									else
									{
										newState = CacheItem.CacheState.PLAYING;
									}
								}
								else
								{
									if (!currentAudioService.isPaused())
									{
										continue;
									}
									newState = CacheItem.CacheState.PAUSED;
								}
								currentCacheService.setItemStatus(uri, newState);
								changed = true;
							}
						}
					}
				}
				else
				{
					// Without the audio service, only the file checks run; items that are neither
					// pinned nor DOWNLOADED are skipped.
					int count = currentPlaylist.size();
					changed = false;
					for (int i = 0; (i < count) && !isCancelled(); i++)
					{
						AudioItem track = currentPlaylist.getItem(i);
						if (track != null)
						{
							String uri = track.uri;
							if (currentCacheService.isTracked(uri))
							{
								CacheItem cacheItem = currentCacheService.getCacheItem(uri);
								if (cacheItem.pinned)
								{
									if (storageReady && isCachedFileAvailable(currentCacheService, cacheItem.fileName))
									{
										continue;
									}
									currentCacheService.setItemFlag(uri, false);
								}
								else
								{
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
									{
										continue;
									}
									if (storageReady && isCachedFileAvailable(currentCacheService, cacheItem.fileName))
									{
										currentCacheService.setItemFlag(uri, true);
									}
									else
									{
										currentCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
									}
								}
								changed = true;
							}
						}
					}
				}
			}

			// The Boolean result tells onPostExecute whether any cache state was changed.
			return new Boolean(changed);
		}

		@Override
		protected final void onCancelled()
		{
		}

		@Override
		protected final void onPostExecute(Object result)
		{
			// onPostExecute runs on the UI thread; the list is redrawn only when the pass changed
			// something and was not cancelled.
			Boolean changed = (Boolean) result;
			if (!isCancelled())
			{
				if (changed && (activity.recyclerView != null))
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

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if (!"com.mivorio.dev130378.app172387.SetRingtoneService.RINGTONE_SET".equals(action))
			{
			}
		}
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// PLAYLIST_LOADED and PLAYLIST_EXPANDED both adopt the manager's current playlist with
			// the stored repeat and shuffle modes. Only the load path saves the playlist
			// afterwards and restarts blinking for a paused service. PLAYLIST_NOT_LOADED starts an
			// expansion. An expansion error stops the refresh spinner.
			String action = intent.getAction();
			if ("com.mivorio.dev130378.app172387.Radio32379.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// This is computed before playlist is replaced, against the old list. It is true
				// when the service has no playlist or plays the same one, and only then is the new
				// list given to the service.
				boolean isPlaying = (audioService != null) && ((audioService.getPlaylist() == null)
						|| audioService.getPlaylist().isSameAs(playlist));
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(getAudioPreferences().getString("REPEAT_MODE", "OFF"));
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist playlistFromManager = Radio32379_PlaylistManager.getCurrentPlaylist();
				if (playlistFromManager != null)
				{
					playlist = playlistFromManager;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);

					refreshPlaylistView();
					savePlaylist();

					if (isPlaying)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}

					refreshPlaybackUi();

					if ((audioService != null) && isPlayingThisPlaylist())
					{
						if (audioService.getState() == AudioService.PlaybackState.Paused)
						{
							startBlinking();
						}
					}
				}
			}
			else if ("com.mivorio.dev130378.app172387.Radio32379.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
					.equals(action))
			{
				expandPlaylist();
			}
			else if ("com.mivorio.dev130378.app172387.Radio32379.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
					.equals(action))
			{
				boolean isPlaying = (audioService != null) && ((audioService.getPlaylist() == null)
						|| audioService.getPlaylist().isSameAs(playlist));
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(getAudioPreferences().getString("REPEAT_MODE", "OFF"));
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist playlistFromManager = Radio32379_PlaylistManager.getCurrentPlaylist();
				if (playlistFromManager != null)
				{
					playlist = playlistFromManager;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);

					refreshPlaylistView();

					if (isPlaying)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}

				stopRefreshSpinner();
			}
			else if ("com.mivorio.dev130378.app172387.Radio32379.PlaylistManager.broadcast.PLAYLIST_SAVED"
					.equals(action))
			{
			}
			else if ("com.mivorio.dev130378.app172387.Radio32379.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String message = intent.getStringExtra("com.mivorio.dev130378.app172387.PlaylistManager.extra.STATUS");
				if (message != null)
				{
					// STATUS must hold a PlaylistStatus name; any other non-null value makes
					// valueOf throw.
					PlaylistStatus status = PlaylistStatus.valueOf(message);
					switch (status)
					{
						case ERROR_LOADING:
							break;

						case ERROR_SAVING:
							break;

						case ERROR_EXPANDING:
							stopRefreshSpinner();
							break;
					}
				}
			}
		}
	}

	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			// All service broadcasts are ignored unless the service plays this playlist, so
			// another screen's playback does not change these controls.
			if (isPlayingThisPlaylist())
			{
				if ("com.mivorio.dev130378.app172387.broadcast.STATE_CHANGED".equals(action))
				{
					String value = intent.getStringExtra("com.mivorio.dev130378.app172387.extra.STATE");

					// The STATE extra must name an AudioService.PlaybackState; a missing extra
					// makes valueOf throw.
					AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(value);
					switch (state)
					{
						// Preparing shows the new title, shows the pause button, and puts the
						// clock and seek bar at zero.
						case Preparing:
							if (audioService != null)
							{
								String trackTitle = audioService.getNowPlayingText();
								setTrackTitle(trackTitle);
							}
							updatePlayPauseButtons(true);
							stopBlinking();

							if (seekBar != null)
							{
								seekBar.setProgress(0);
							}
							setCurrentTimeText("0:00");
							break;

						case Playing:
							refreshPlaybackUi();
							updatePlayPauseButtons(true);
							stopBlinking();
							break;

						case Paused:
							updatePlayPauseButtons(false);
							startBlinking();
							break;

						// Stopped resets the clock and seek bar and shows the play button. It
						// blanks the title unless the title is already the "no track" text.
						case Stopped:
							if (seekBar == null)
							{
								seekBar = (SeekBar) findViewById(R.id.seekbar);
							}

							if (seekBar != null)
							{
								seekBar.setProgress(0);
							}
							setCurrentTimeText("0:00");

							updatePlayPauseButtons(false);
							stopBlinking();

							if (statusText != null)
							{
								if (!statusText.equals(getString(R.string.no_track)))
								{
									setTrackTitle("");
								}
							}
							break;
					}

					// Every state change redraws the list, so row indicators follow the playback
					// state.
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
				else if ("com.mivorio.dev130378.app172387.broadcast.POSITION_CHANGED".equals(action))
				{
					// The position arrives in the SEEK_POSITION extra, with 0 as the default; the
					// time text updates even when no seek bar is held.
					int position = intent.getIntExtra("com.mivorio.dev130378.app172387.extra.SEEK_POSITION", 0);
					if (seekBar != null)
					{
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					}
					else
					{
						setCurrentTimeText(TimeFormatter.format(position));
					}
				}
				else if ("com.mivorio.dev130378.app172387.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
				{
					// An empty now-playing text becomes "no track". While the service is stopped,
					// a non-empty text is replaced by "" unless the title already reads "no
					// track".
					String trackTitle = intent.getStringExtra("com.mivorio.dev130378.app172387.extra.NOW_PLAYING_TEXT");
					if ((trackTitle == null) || (trackTitle.length() == 0))
					{
						trackTitle = getString(R.string.no_track);
					}
					else if (audioService != null)
					{
						AudioService.PlaybackState state = audioService.getState();
						if (state == AudioService.PlaybackState.Stopped)
						{
							if (statusText != null)
							{
								if (!statusText.equals(getString(R.string.no_track)))
								{
									trackTitle = "";
								}
							}
						}
					}

					setTrackTitle(trackTitle);
				}
				else if ("com.mivorio.dev130378.app172387.broadcast.TRACK_CHANGED".equals(action))
				{
				}
				else if ("com.mivorio.dev130378.app172387.broadcast.ERROR".equals(action))
				{
					// Error messages from the service replace the title.
					String message = intent.getStringExtra("com.mivorio.dev130378.app172387.extra.ERROR_MESSAGE");
					if (message != null)
					{
						setTrackTitle(message);
					}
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





  /**
   * maxAge is passed through to the manager as the oldest saved playlist it should accept, in
   * milliseconds.
   */
  private void loadPlaylist(long maxAge)
  {
    Intent loadIntent = new Intent("com.mivorio.dev130378.app172387.Radio32379.PlaylistManager.action.LOAD", null, this, Radio32379_PlaylistManager.class);
    loadIntent.putExtra("com.mivorio.dev130378.app172387.PlaylistManager.extra.FILENAME", "Radio32379_playlist.json");
    loadIntent.putExtra("com.mivorio.dev130378.app172387.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
    this.startService(loadIntent);
  }

	private void savePlaylist()
	{
		Intent saveIntent = new Intent("com.mivorio.dev130378.app172387.Radio32379.PlaylistManager.action.SAVE", null,
				this, Radio32379_PlaylistManager.class);
		saveIntent.putExtra("com.mivorio.dev130378.app172387.PlaylistManager.extra.FILENAME",
				"Radio32379_playlist.json");
		// The playlist is handed over through the manager's static setter before the save request
		// starts.
		Radio32379_PlaylistManager.setCurrentPlaylist(playlist);
		startService(saveIntent);
	}


	private String getSoundTypeName(int ringtoneType)
	{
		// Maps a RingtoneManager type to its label for the error toasts in setAsSound.
		int resId = 0;
		// Only the three RingtoneManager types are accepted; any other throws IllegalArgumentException.
		switch (ringtoneType)
		{
			case RingtoneManager.TYPE_RINGTONE:
				resId = R.string.ringtone;
				break;

			case RingtoneManager.TYPE_NOTIFICATION:
				resId = R.string.notification_sound;
				break;

			case RingtoneManager.TYPE_ALARM:
				resId = R.string.alarm_sound;
				break;

			default:
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}

		return getString(resId);
	}

	private static String getAnalyticsEvent()
	{
		// Always returns "radio_event".
		return ("Radio".toLowerCase() + "_event");
	}

	private void expandPlaylist()
	{
		Intent expandIntent
        = new Intent("com.mivorio.dev130378.app172387.Radio32379.PlaylistManager.action.EXPAND", null,
            getApplicationContext(), Radio32379_PlaylistManager.class);

		// The manager starts from a fresh playlist with the same path, id and modes used in
		// onCreate, plus the resource array ids to expand into it. It also receives the file name
		// and is told to save after expanding.
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.path = "Radio32379/radio_playlist_172387_130378_32379";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.id = getClass().getName();
		Radio32379_PlaylistManager.setCurrentPlaylist(expander.build());
		expandIntent.putExtra("com.mivorio.dev130378.app172387.PlaylistManager.extra.FILES_RES_ID",
        R.array.Radio32379_track_files);
		expandIntent.putExtra("com.mivorio.dev130378.app172387.PlaylistManager.extra.TITLES_RES_ID",
        R.array.Radio32379_track_titles);
		expandIntent.putExtra("com.mivorio.dev130378.app172387.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
        R.array.Radio32379_track_descriptions);
		expandIntent.putExtra("com.mivorio.dev130378.app172387.PlaylistManager.extra.TRACK_TYPES_RES_ID",
        R.array.Radio32379_track_types);
		expandIntent.putExtra("com.mivorio.dev130378.app172387.PlaylistManager.extra.FILENAME",
        "Radio32379_playlist.json");
		expandIntent.putExtra("com.mivorio.dev130378.app172387.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(expandIntent);
		// The spinner is requested right after the request goes out; a PLAYLIST_EXPANDED or
		// expansion error broadcast stops it.
		updateRefreshAction();
	}

	private void refreshPlaylistView()
	{
		if (recyclerView == null)
		{
			return;
		}

		AudioListAdapter adapter;
		// The adapter is created on first use and given the new playlist afterwards.
		if (recyclerView.getAdapter() == null)
		{
			adapter = new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_radio32379);
			recyclerView.setAdapter(adapter);
		}
		else if ((adapter = (AudioListAdapter) recyclerView.getAdapter()) != null)
		{
			adapter.setPlaylist(playlist);
		}

		SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
		if (preferences != null)
		{
			// The list scrolls back to the row saved by saveListState, or to row 0 when none was
			// saved.
			int listIndex = preferences.getInt("listIndex", 0);
			if (layoutManager != null)
			{
				layoutManager.scrollToPosition(listIndex);
			}
		}

		if ((playlist != null) && (audioService != null))
		{
			// Autoplay runs only when the service is stopped, or paused on another playlist, so
			// music the user is already playing here is not replaced. An explicit autoPlayTrack
			// comes before pendingAutoPlay.
			if (autoPlayTrack >= 0)
			{
				boolean isPlayingThisPlaylist = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() ||
            (audioService.isPaused() && !isPlayingThisPlaylist))
				{
					playTrack(autoPlayTrack);
				}

        // The requested track is used up even when playback was not started.
        autoPlayTrack = -1;
			}
			else if (pendingAutoPlay)
			{
				boolean isPlayingThisPlaylist = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() ||
            (audioService.isPaused() && !isPlayingThisPlaylist))
				{
					playTrack(0);
				}
			}
			else
			{
				// Without any autoplay request, pendingAutoPlay is left as it is.
				return;
			}

      pendingAutoPlay = false;
		}
	}

	// Hands the freshly loaded playlist to the service, keeping the service's current track selected.
	private void syncServicePlaylist(Playlist newPlaylist)
	{
		if ((audioService != null) && (newPlaylist != null))
		{
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null)
			{
				Playlist.ensureInitialized();
				// The index work runs only when the service's playlist does not match the current
				// field. When the service plays some other playlist, the method returns before
				// anything is handed over.
				if (!servicePlaylist.matches(playlist))
				{
					if (!servicePlaylist.isSameAs(newPlaylist))
					{
						return;
					}

					// The service's current index is kept when it still points at the service's
					// current item. Otherwise that item is looked up in the new list, first by
					// item and then by URI. For example, an item at index 4 of the old list that
					// now sits at index 2 gives 2.
					int index = servicePlaylist.getCurrentIndex();
					if ((index == -1) || !AudioItem.areSame(servicePlaylist.getItem(index),
							audioService.getCurrentItem()))
					{
						AudioItem current = audioService.getCurrentItem();
						if (current != null)
						{
							index = newPlaylist.indexOf(current);
							if (index == -1)
							{
								index = newPlaylist.indexOfUri(current.uri);
							}
						}
						else
						{
							index = -1;
						}
					}

					// An index not valid in the new list leaves its current index unchanged.
					if (newPlaylist.isValidIndex(index))
					{
						newPlaylist.setCurrentIndex(index);
					}
				}

				// The new list takes the service's playback state, so row indicators match before
				// the next state broadcast.
				newPlaylist.playbackState = audioService.getState();
			}

			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	void showTrackInfoAsync(final AudioItem item, final ShoutcastInfo shoutcastInfo)
	{
		// The pending fetch is cleared at once, and all UI work is posted to handler because
		// results may arrive off the UI thread.
		pendingTask = null;
		pendingItem = null;

		if (handler != null)
		{
			handler.post(new Runnable()
			{
				@Override
				public final void run()
				{
					// The progress dialog is removed, not just dismissed, so the next fetch builds
					// it again.
					removeDialog(3);

					String shoutCast = "";
					// With stream info, the title becomes the item title, two line breaks, then
					// the stream's song title when there is one. Stream info lists online status
					// (online when the online count is not 0), current and unique listeners, peak
					// and maximum listeners, and bitrate, one per line.
					if ((shoutcastInfo != null) && (shoutcastInfo != ShoutcastInfo.empty()))
					{
            String newLine = System.getProperty("line.separator");
						String streamTitle = shoutcastInfo.getSongTitle();
						trackInfoTitle = (streamTitle.length() > 0) ? (item.title + newLine + newLine + streamTitle)
								: item.title;
						String status = getString(shoutcastInfo.online != 0 ? R.string.metadata_status_online
									: R.string.metadata_status_offline);

						shoutCast = status + newLine + getString(R.string.metadata_current_listeners,
                shoutcastInfo.currentListeners, shoutcastInfo.uniqueListeners) + newLine + getString(
                R.string.metadata_peak_listeners, shoutcastInfo.peakListeners) + newLine + getString(
                R.string.metadata_max_listeners, shoutcastInfo.maxListeners) + newLine + getString(
                R.string.metadata_bitrate, shoutcastInfo.bitrate);
					}
					else
					{
						trackInfoTitle = item.title;
					}
					trackInfoShoutcast = shoutCast;
					// Artist, album and year are emptied so onPrepareDialog hides their sections
					// for this item.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;

					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);

					differsFromLastBadHtml(item.uri);
				}
			});
		}
	}

	private static boolean isCachedFileAvailable(AudioCacheService cacheService, String fileName)
	{
		// True only with a service, a non-empty file name, and a file at the service's cached path
		// for that name.
		return ((cacheService != null) && (fileName != null) && (fileName.length() > 0)
				&& new File(cacheService.getCachedPath(fileName)).exists());
	}

	private boolean differsFromLastBadHtml(String html)
	{
		// False for a null value; otherwise true unless it equals lastBadHtml.
		return ((html != null) && (!html.equals(lastBadHtml)));
	}

	private boolean canWriteSettings()
	{
		boolean canWrite = true;
		// The system write-settings permission exists from Android M on; earlier versions always
		// allow it.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
      canWrite = Settings.System.canWrite(this);
		}
		return (canWrite);
	}

	private void requestWriteSettingsPermission(int requestCode, final int index)
	{
		// The pair is kept until the settings screen returns (request code 50) or the dialog is
		// declined or cancelled.
		pendingRequestCode = requestCode;
		pendingItemIndex = index;

		// OK opens the system write-settings screen for this package with request code 50, which
		// onActivityResult handles. Cancel, the back key or any other button clears the pending
		// pair.
		showPermissionDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener()
				{
					@Override
					public final void onClick(DialogInterface dialog, int which)
					{
						switch (which)
						{
							case DialogInterface.BUTTON_NEGATIVE:
								pendingRequestCode = -1;
								pendingItemIndex = -1;
								break;

							case DialogInterface.BUTTON_POSITIVE:
								Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
								intent.setData(Uri.parse("package:com.mivorio.dev130378.app172387"));
								startActivityForResult(intent, 50);
								break;

							default:
								pendingRequestCode = -1;
								pendingItemIndex = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener()
				{
					@Override
					public final void onCancel(DialogInterface dialog)
					{
						pendingRequestCode = -1;
						pendingItemIndex = -1;
					}
				});
	}

	private void assignWithPermission(int requestCode, final int index)
	{
		// The pair is stored first because both permission paths finish asynchronously and need it
		// later.
		pendingRequestCode = requestCode;
		pendingItemIndex = index;

		// Without storage permission, a rationale dialog is shown first when the system asks for
		// one; otherwise the permission is requested directly. The group number 1 to 3 is the
		// request code that onRequestPermissionsResult maps back to a sound type.
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
            PackageManager.PERMISSION_GRANTED)
		{
			// Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				showPermissionDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener()
						{
							@Override
							public final void onClick(DialogInterface dialog, int which)
							{
								switch (which)
								{
									case DialogInterface.BUTTON_POSITIVE:
										// The request code is read from pendingRequestCode when OK
										// is pressed, not from the argument.
										ActivityCompat.requestPermissions(Radio32379.this,
												new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        pendingRequestCode);
										break;

									case DialogInterface.BUTTON_NEGATIVE:
									default:
										pendingRequestCode = -1;
										pendingItemIndex = -1;
										break;
								}
							}
						}, new DialogInterface.OnCancelListener()
						{
							@Override
							public final void onCancel(DialogInterface dialog)
							{
								pendingRequestCode = -1;
								pendingItemIndex = -1;
							}
						});
			}
			else
			{
				ActivityCompat.requestPermissions(Radio32379.this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
            requestCode);
			}
		}
		else
		{
			// With permission already held, the sound is set at once and the pending pair is
			// cleared.
			switch (requestCode)
			{
				case 1:
					setAsSound(index, RingtoneManager.TYPE_RINGTONE);
					break;

				case 2:
					setAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
					break;

				case 3:
					setAsSound(index, RingtoneManager.TYPE_ALARM);
					break;

				default:
					break;
			}

      pendingRequestCode = -1;
      pendingItemIndex = -1;
		}
	}

	private void setAsSound(int index, int ringtoneType)
	{
		// Setting a sound needs mounted external storage, a playlist, a valid row, a non-live
		// track and, for ringtones only, telephony; each failure shows its own toast instead.
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
		{
			if (playlist != null)
			{
				AudioItem selectedItem = null;
				selectedItem = playlist.isValidIndex(index) ? selectedItem = playlist.getItem(index) : null;
				if (selectedItem != null)
				{
					if (!selectedItem.type.isLiveStream())
					{
						if (hasPhoneService() || (ringtoneType != RingtoneManager.TYPE_RINGTONE))
						{
							// SetRingtoneService gets the item, the playlist folder and the sound
							// type.
							Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("com.mivorio.dev130378.app172387.SetRingtoneService.AUDIO_ITEM",
									selectedItem);
							intent.putExtra("com.mivorio.dev130378.app172387.SetRingtoneService.AUDIO_FOLDER",
									playlist.folder);
							intent.putExtra("com.mivorio.dev130378.app172387.SetRingtoneService.RINGTONE_TYPE",
									ringtoneType);
							startService(intent);
						}
						else
						{
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						}
					}
					else
					{
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
					}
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
		else
		{
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)),
					Toast.LENGTH_LONG).show();
		}
	}

	private void showPermissionDialog(String message, DialogInterface.OnClickListener listener,
                                    DialogInterface.OnCancelListener cancelListener)
	{
		// The same listener serves OK and Cancel and tells them apart by the button argument.
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(message)
				.setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
	}

	private void applyThemeColor(int newColor)
	{
		// -1 asks for the toolbar theme's text color; when the theme attribute does not resolve,
		// the previous controlColor stays.
		if (newColor == -1)
		{
			int toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0)
			{
				newColor = ThemeUtils.getTextColor(ThemeUtils.getThemeStyle(this, toolbarTheme));
				controlColor = newColor;
			}
		}
		else
		{
			controlColor = newColor;
		}

		controlTintColor = controlColor;

		int toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0)
		{
			controlTintColor = ThemeUtils.getTintColor(ThemeUtils.getThemeStyle(this, toolbarTheme), controlColor);
		}

		ImageView imageView = (ImageView) findViewById(R.id.play);
		if (imageView != null)
		{
			// SRC_IN paints each icon's shape in the given color and keeps its transparency.
			imageView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.pause);
		if (imageView != null)
		{
			imageView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
		}
		TextView textView = (TextView) findViewById(R.id.track_title);
		if (textView != null)
		{
			textView.setTextColor(controlColor);
		}
		textView = (TextView) findViewById(R.id.time_current);
		if (textView != null)
		{
			textView.setTextColor(controlColor);
		}
		imageView = (ImageView) findViewById(R.id.stop);
		if (imageView != null)
		{
			imageView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
		}
	}

	private void setCurrentTimeText(String currentTime)
	{
		// The time view is looked up lazily and cached.
		if (currentTimeView == null)
		{
      currentTimeView = (TextView) findViewById(R.id.time_current);
		}

		if (currentTimeView != null)
		{
      currentTimeView.setText(currentTime);
		}
	}

	private void updatePlayPauseButtons(boolean state)
	{
		// The playing flag counts only while the service plays this playlist. Exactly one of play
		// and pause ends up visible: pause while playing, play otherwise.
		state &= isPlayingThisPlaylist();

		if (playButton == null)
		{
      playButton = (ImageButton) findViewById(R.id.play);
		}

		if (playButton != null)
		{
			if (state)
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
			if (state)
			{
				pauseButton.setVisibility(View.VISIBLE);
			}
			else
			{
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	private void startBlinking()
	{
		// blinkRunner toggles the time text on each tick; stopping it puts the text back to
		// visible.
		if (blinkRunner != null)
		{
			blinkRunner.start();
		}
	}

	private void stopBlinking()
	{
		if ((blinkRunner != null) && (currentTimeView != null))
		{
			blinkRunner.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private void showToast(String message)
	{
		if ((message != null) && (message.length() > 0))
		{
			// One Toast is reused, so a new message replaces the one on screen instead of queueing
			// behind it. Null or empty messages are ignored.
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

	private void setRepeatMode(Playlist.RepeatMode mode, String info)
	{
		// The repeat mode goes to the service, the playlist and the "REPEAT_MODE" preference,
		// committed synchronously so the next read sees it.
		if (audioService != null)
		{
			audioService.setRepeatMode(mode);
		}

		if (playlist != null)
		{
			playlist.repeatMode = mode;
		}

		SharedPreferences preferences = getAudioPreferences();
		if (preferences != null)
		{
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}

		if ((info != null) && (info.length() > 0))
		{
      showToast(info);
		}
	}

	private void setShuffleMode(Playlist.ShuffleMode mode, String info)
	{
		// The shuffle mode goes to this playlist, the service's playlist and the "PLAYLIST_MODE"
		// preference that getShuffleMode reads first.
		if (playlist != null)
		{
			playlist.shuffleMode = mode;
		}

		Playlist servicePlaylist = null;
		if (audioService != null)
		{
			servicePlaylist = audioService.getPlaylist();
		}
		if (servicePlaylist != null)
		{
			servicePlaylist.shuffleMode = mode;
		}

		SharedPreferences preferences = getAudioPreferences();
		if (preferences != null)
		{
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null)
			{
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}

		if ((info != null) && (info.length() > 0))
		{
      showToast(info);
		}
	}

	private void playTrack(int index)
	{
		AudioListAdapter adapter;
		if (playlist != null)
		{
			// The playlist index is set before anything else, so even without a bound service the
			// list shows the picked row as current.
			playlist.setCurrentIndex(index);
		}

		AudioItem track = null;
		adapter = (AudioListAdapter) recyclerView.getAdapter();
		if (adapter != null)
		{
			// The track is taken from the adapter; playback starts only for a resolved track and a
			// connected service.
			track = adapter.getItem(index);
		}

		if (track != null)
		{
			if (audioService != null)
			{
        audioService.setPlaylist(playlist);
        audioService.playerType = 3;
        audioService.setAutoPlay(false);

				Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				playIntent.putExtra("com.mivorio.dev130378.app172387.extra.TRACK_INDEX", index);
				startService(playIntent);

        // Clearing the cached title view makes refreshPlaybackUi set the title from the service
        // again.
        trackTitleView = null;
        // When the connection has not arrived yet, the play intent is also used to bind; otherwise
        // the controls refresh at once.
        if (!serviceBound)
        {
          bindRequested = true;
          bindService(playIntent, playlistConnection, Context.BIND_AUTO_CREATE);
        }
        else
        {
          refreshPlaybackUi();
        }
			}
		}
	}

	private void setTrackTitle(String trackTitle)
	{
		// The text is stored even when no title view exists, so it can be saved and compared
		// later.
		statusText = trackTitle;
		if (trackTitleView == null)
		{
      trackTitleView = (TextView) findViewById(R.id.track_title);
		}

		if (trackTitleView != null)
		{
      trackTitleView.setText(trackTitle);
		}
	}

	private boolean isPlayingThisPlaylist()
	{
		return ((audioService != null) && (playlist != null) &&
        playlist.isSameAs(audioService.getPlaylist()));
	}

	private boolean hasPhoneService()
	{
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as telephony present; only a reported phone type of
		// NONE means no phone.
		boolean hasTelephony = (telephonyManager == null) ||
        (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
		return (hasTelephony);
	}

	private void saveListState()
	{
		// Stores the first fully visible row, and for a playlist its playback state name and
		// current index, in this activity's private preferences; nothing is written without a
		// layout manager.
		if (layoutManager != null)
		{
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			// NO_POSITION (no fully visible row) is stored as 0.
			if (listIndex == RecyclerView.NO_POSITION)
			{
				listIndex = 0;
			}

			SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
			if (preferences != null)
			{
				SharedPreferences.Editor editor = preferences.edit();
				if (editor != null)
				{
					editor.putInt("listIndex", listIndex);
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

	private void updateRefreshAction()
	{
		// With a refresh item, the spinner is shown now and nothing stays pending. Without one,
		// progressActive stays true so onCreateOptionsMenu shows it later.
		boolean progressRequested = true;
		if (refreshItem != null)
		{
			android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
			progressRequested = false;
		}

		progressActive = progressRequested;
	}

	private void stopRefreshSpinner()
	{
		// Clears the spinner and any spinner request still waiting for the menu.
		if (refreshItem != null)
		{
			android.support.v4.view.MenuItemCompat.setActionView(refreshItem, null);
		}

		progressActive = false;
	}

	private Playlist.ShuffleMode getShuffleMode()
	{
		// The stored "PLAYLIST_MODE" wins; without it the mode comes from this playlist, then the
		// service, then SEQUENTIAL. A stored name that is not a ShuffleMode makes valueOf throw.
		Playlist.ShuffleMode shuffleMode = getAudioPreferences().contains("PLAYLIST_MODE") ? Playlist.ShuffleMode.valueOf(getAudioPreferences().getString("PLAYLIST_MODE", null)) : null;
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

		return (shuffleMode);
	}

	private SharedPreferences getAudioPreferences()
	{
		// Repeat and shuffle preferences live in this named file, while list position and player
		// state use the activity's own preferences.
		return (getSharedPreferences("com.mivorio.dev130378.app172387.AudioActivity", MODE_PRIVATE));
	}

	private void refreshPlaybackUi()
	{
		// Controls are updated only while the service plays this playlist. The title is set only
		// when no title view is cached. Position -1 shows "0:00". The once-per-second clock starts
		// only while playing.
		if ((audioService != null) && isPlayingThisPlaylist())
		{
			boolean isActive = audioService.isActive();
			if (isActive)
			{
				if (trackTitleView == null)
				{
					setTrackTitle(audioService.getNowPlayingText());
				}

				int position = audioService.getPosition();
				String currentTime = "0:00";
				if (position != -1)
				{
					currentTime = TimeFormatter.format(position);
				}
				setCurrentTimeText(currentTime);
				if (audioService.isPlaying() && (currentTimeView != null))
				{
          // Removing queued callbacks first keeps two one-second chains from running at once.
          currentTimeView.removeCallbacks(progressRunner);
          currentTimeView.postDelayed(progressRunner, 1000L);
				}
			}
			else
			{
				setCurrentTimeText("0:00");
			}

			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	/**
	 * Each run shows the service position, showing "0:00" for -1. It reposts itself 1000 ms later
	 * on the seek bar or the time view while the service is still playing. The chain ends by
	 * itself when playback stops.
	 */
	private Runnable progressRunner = new Runnable()
	{
		@Override
		public final void run()
		{
			if (audioService != null)
			{
        int position;
				if (seekBar != null)
				{
          position = audioService.getPosition();
					if (position != -1)
					{
            seekBar.setProgress(position);
            setCurrentTimeText(TimeFormatter.format(position));
					}
					else
					{
            seekBar.setProgress(position);
            setCurrentTimeText("0:00");
					}

					if (audioService.isPlaying())
					{
            seekBar.postDelayed(progressRunner, 1000L);
					}
				}
				else
				{
          position = audioService.getPosition();
					if (position != -1)
					{
            setCurrentTimeText(TimeFormatter.format(position));
					}
					else
					{
            setCurrentTimeText("0:00");
					}

					if (audioService.isPlaying())
					{
            currentTimeView.postDelayed(progressRunner, 1000L);
					}
				}
			}
		}
	};

	/**
	 * Builds "title (album, artist, year)" with only the non-empty parts. For example, title
	 * "Song", album "A", no artist and year "1999" give "Song (A, 1999)". Remote items get a space
	 * and the URI appended. An empty title falls back to the URI alone, and the result is wrapped
	 * in the "listening to" string.
	 */
	private String describeTrack(AudioItem item)
	{
		String description = "";
		if (item != null)
		{
			description = item.title;
			if ((description != null) && (description.length() > 0))
			{
				String album = item.album;
				String artist = item.artist;
				String year = item.year;
				boolean hasAlbum = ((album != null) && (album.length() > 0));
				boolean hasArtist = ((artist != null) && (artist.length() > 0));
				boolean hasYear = ((year != null) && (year.length() > 0));
				if (hasAlbum || hasArtist || hasYear)
				{
					description += " (";
					if (hasAlbum)
					{
						description += album;
						if (hasArtist)
						{
							description += ", " + artist;
						}

						if (hasYear)
						{
							description += ", " + year;
						}
					}
					else if (hasArtist)
					{
						description += artist;

						if (hasYear)
						{
							description += ", " + year;
						}
					}
					else if (hasYear)
					{
						description += year;
					}
					description += ")";
				}
				if (item.isRemote())
				{
					if (description.length() > 0)
					{
						description += " ";
					}
					description += item.uri;
				}
			}
			else
			{
				description = "";
				String path = item.uri;
				if ((path != null) && (path.length() > 0))
				{
					description = item.uri;
				}
			}
		}

		return getString(R.string.listening_to, description);
	}

	private ServiceConnection playlistConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName name, IBinder boundService)
		{
			// The service comes from the binder's serviceReference; the first UI refresh, and
			// blinking for a paused service, happen before the playlist is reconciled.
			audioService = (AudioService) ((ServiceBinder) boundService).serviceReference.get();
			serviceBound = true;
			refreshPlaybackUi();

			if ((audioService != null) && isPlayingThisPlaylist())
			{
				if (audioService.getState() == AudioService.PlaybackState.Paused)
				{
					startBlinking();
				}
			}

			if ((playlist != null) && (audioService != null))
			{
				Playlist servicePlaylist = audioService.getPlaylist();
				// When the service already has a non-empty playlist that is the same as ours, this
				// screen adopts the service's instance, so both share one current index and state.
				// When the service has none or an empty one, ours is handed over instead.
				if ((servicePlaylist != null) && (servicePlaylist.size() != 0))
				{
					if (playlist.isSameAs(servicePlaylist))
					{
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
					audioService.setPlaylist(playlist);
          audioService.playerType = 3;
          audioService.setAutoPlay(false);
				}

				// An explicit autoplay track comes before pendingAutoPlay, and here it plays
				// without the stopped-or-paused check made in refreshPlaylistView.
				if (autoPlayTrack >= 0)
				{
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					pendingAutoPlay = false;
				}
				else if (pendingAutoPlay)
				{
					playTrack(0);
					pendingAutoPlay = false;
				}
			}
		}

		@Override
		public final void onServiceDisconnected(ComponentName name)
		{
			// audioService keeps its last reference after a disconnect; only serviceBound is
			// cleared.
			serviceBound = false;
		}
	};

  private ServiceConnection cacheConnection = new ServiceConnection()
  {
    @Override
    public final void onServiceConnected(ComponentName name, IBinder boundService)
    {
      // On connect the cache service switches to "audio_cache.dat" and is asked to load
      // "Radio32379_cache.dat". A fresh CacheSyncTask then lines the playlist's cache states up
      // with the files on disk.
      audioCacheService = (AudioCacheService) ((ServiceBinder) boundService).serviceReference.get();
      cacheBound = true;
      audioCacheService.switchToFile("audio_cache.dat");
      audioCacheService.requestLoad("Radio32379_cache.dat");
      cacheTask = new CacheSyncTask();
      cacheTask.activity = Radio32379.this;
      cacheTask.execute();
    }

    @Override
    public final void onServiceDisconnected(ComponentName name)
    {
      cacheBound = false;
      bindingState = null;
    }
  };

	/**
	 * Each tick flips the time text between visible and invisible, which is the paused-state blink
	 * started by startBlinking.
	 */
	private Blinker blinkRunner = new Blinker(new Runnable()
	{
		@Override
		public final void run()
		{
			if (currentTimeView != null)
			{
        currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});
}
