package com.mivorio.dev130378.app172387;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Instrumentation;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import com.android.internal.view.menu.ContextMenuBuilder;

import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Arrays;
import java.util.Collection;

/**
 * The station jobs, run over every station screen, each opened from the home screen.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class StationTest
{
	@ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
	public static Collection<Object[]> stations()
	{
		return Arrays.asList(new Object[][] {
				{ Radio6120.class },
				{ Radio8517.class },
				{ Radio8518.class },
				{ Radio93553.class },
				{ Radio6122.class },
				{ Radio6123.class },
				{ Radio6124.class },
				{ Radio6125.class },
				{ Radio6133.class },
				{ Radio6137.class },
				{ Radio6138.class },
				{ Radio6140.class },
				{ Radio12048.class },
				{ Radio138777.class },
				{ Radio32379.class },
				{ Radio32381.class },
				{ Radio32383.class },
				{ Radio32386.class },
				{ Radio32387.class },
				{ Radio83347.class },
				{ Radio6126.class },
				{ Radio6128.class },
				{ Radio6130.class },
				{ Radio6132.class },
				{ Radio6136.class },
				{ Radio6121.class },
				{ Radio6139.class },
				{ Radio122041.class },
				{ Radio6134.class },
				{ Radio6135.class },
				{ Radio32382.class },
				{ Radio32385.class },
				{ Radio33496.class },
		});
	}

	private final Class<? extends Activity> stationClass;
	private Host host;
	private Activity station;
	private AudioService audio;

	public StationTest(Class<? extends Activity> stationClass)
	{
		this.stationClass = stationClass;
	}

	@Before
	public void open() throws Exception
	{
		host = new Host();
		station = host.open(stationClass);
		audio = host.service(AudioService.class);
	}

	private String[] array(String name)
	{
		return station.getResources().getStringArray(station.getResources().getIdentifier(
				stationClass.getSimpleName() + "_" + name, "array", station.getPackageName()));
	}

	/** The index of the first track of the given type. */
	private int track(String type)
	{
		return Arrays.asList(array("track_types")).indexOf(type);
	}

	private View row(int position)
	{
		RecyclerView list = (RecyclerView) station.findViewById(R.id.recycler);
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 4000);
		return list.findViewHolderForAdapterPosition(position).itemView;
	}

	/** Long-presses the row and chooses the context-menu entry with that title. */
	private void chooseFromContextMenu(int position, int titleId) throws Exception
	{
		ContextMenuBuilder menu = new ContextMenuBuilder(station);
		row(position).createContextMenu(menu);
		MenuItem chosen = null;
		for (int i = 0; i < menu.size(); i++)
		{
			if (menu.getItem(i).getTitle().toString().equals(station.getString(titleId)))
			{
				chosen = menu.getItem(i);
			}
		}
		station.onContextItemSelected(chosen);
		host.run();
	}

	/** The text of a view of the track-info dialog. */
	private String dialogText(int id)
	{
		return ((TextView) ShadowDialog.getLatestDialog().findViewById(id)).getText().toString();
	}

	private void click(int id) throws Exception
	{
		station.findViewById(id).performClick();
		host.run();
	}

	private String text(int id)
	{
		return ((TextView) station.findViewById(id)).getText().toString();
	}

	@Test
	public void playlistShowsItsTracks()
	{
		RecyclerView list = (RecyclerView) station.findViewById(R.id.recycler);
		assertEquals(array("track_files").length, list.getAdapter().getItemCount());
		assertEquals(array("track_titles")[0], ((TextView) row(0).findViewById(R.id.row_title)).getText().toString());
	}

	@Test
	public void choosingATrackPlaysItAndTheControlsActOnTheService() throws Exception
	{
		int file = track("file");
		row(file).performClick();
		host.run();
		assertEquals(AudioService.PlaybackState.Playing, audio.getState());
		assertEquals(array("track_titles")[file], text(R.id.track_title));
		assertEquals(View.VISIBLE, station.findViewById(R.id.pause).getVisibility());
		assertEquals(View.GONE, station.findViewById(R.id.play).getVisibility());

		click(R.id.pause);
		assertEquals(AudioService.PlaybackState.Paused, audio.getState());
		assertEquals(View.VISIBLE, station.findViewById(R.id.play).getVisibility());

		click(R.id.play);
		assertEquals(AudioService.PlaybackState.Playing, audio.getState());

		click(R.id.next);
		assertEquals(file + 1, audio.getPlaylist().getCurrentIndex());
		click(R.id.prev);
		assertEquals(file, audio.getPlaylist().getCurrentIndex());

		click(R.id.stop);
		assertEquals(AudioService.PlaybackState.Stopped, audio.getState());
		assertEquals("0:00", text(R.id.time_current));
	}

	@Test
	public void shuffleAndRepeatFromTheMenuChangeTheOrderOfPlayAndAreKept() throws Exception
	{
		row(0).performClick();
		host.run();
		shadowOf(station).clickMenuItem(R.id.repeat_mode_single);
		assertEquals(Playlist.RepeatMode.ONE_TRACK, audio.getPlaylist().repeatMode);
		shadowOf(station).clickMenuItem(R.id.shuffle_mode_on);
		assertEquals(Playlist.ShuffleMode.SHUFFLE, audio.getShuffleMode());
		shadowOf(station).clickMenuItem(R.id.shuffle_mode_off);
		shadowOf(station).clickMenuItem(R.id.repeat_mode_all);
		int last = array("track_files").length - 1;
		audio.getPlaylist().setCurrentIndex(last);
		click(R.id.next);
		assertEquals(0, audio.getPlaylist().getCurrentIndex());
		shadowOf(station).clickMenuItem(R.id.shuffle_mode_on);
		host.open(stationClass);
		assertEquals(Playlist.ShuffleMode.SHUFFLE, audio.getPlaylist().shuffleMode);
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, audio.getPlaylist().repeatMode);
	}

	@Test
	public void shareSendsTheCurrentTrackAndRefreshReloadsThePlaylist() throws Exception
	{
		int file = track("file");
		row(file).performClick();
		host.run();
		shadowOf(station).clickMenuItem(R.id.share);
		Intent share = shadowOf(station).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains(array("track_titles")[file]));

		Playlist before = audio.getPlaylist();
		shadowOf(station).clickMenuItem(R.id.refresh);
		host.run();
		RecyclerView list = (RecyclerView) station.findViewById(R.id.recycler);
		assertEquals(array("track_files").length, list.getAdapter().getItemCount());
		assertNotEquals(before, audio.getPlaylist());
	}

	@Test
	public void trackInfoOfALiveStreamShowsTheServersStatus() throws Exception
	{
		int stream = track("stream");
		chooseFromContextMenu(stream, R.string.audio_context_menu_track_info);
		assertTrue(dialogText(R.id.title_text).startsWith(array("track_titles")[stream]));
		assertTrue(dialogText(R.id.shoutcast_text).contains(station.getString(R.string.metadata_status_online)));
		assertEquals(array("track_descriptions")[stream], dialogText(R.id.description_text));
	}

	@Test
	public void trackInfoOfAFileShowsItsTags() throws Exception
	{
		int file = track("file");
		chooseFromContextMenu(file, R.string.audio_context_menu_track_info);
		String[] tags = host.tags(array("track_files")[file]);
		assertEquals(array("track_titles")[file], dialogText(R.id.title_text));
		assertEquals(tags[1], dialogText(R.id.artist_text));
		assertEquals(tags[2], dialogText(R.id.album_text));
		assertEquals(tags[3], dialogText(R.id.year_text));
	}

	private CacheItem cached(int position)
	{
		return host.service(AudioCacheService.class).getCacheItem(array("track_files")[position]);
	}

	private File cachedFile(int position)
	{
		return new File(host.service(AudioCacheService.class).getCachedPath(array("track_files")[position]));
	}

	@Test
	public void saveAFileTrackToTheDevice() throws Exception
	{
		int file = track("file");
		chooseFromContextMenu(file, R.string.audio_context_menu_save_to_device);
		assertEquals(CacheItem.CacheState.DOWNLOADED, cached(file).state);
		assertTrue(cached(file).pinned);
		assertTrue(cachedFile(file).length() > 0);
	}

	@Test
	public void downloadAndPlayPlaysTheSavedFile() throws Exception
	{
		int file = track("file");
		chooseFromContextMenu(file, R.string.audio_context_menu_download_and_play);
		assertTrue(cachedFile(file).exists());
		assertEquals(AudioService.PlaybackState.Playing, audio.getState());
		assertEquals(file, audio.getPlaylist().getCurrentIndex());
		assertFalse(audio.isStreaming());
	}

	@Test
	public void aSavedTrackPlaysFromItsLocalFile() throws Exception
	{
		int file = track("file");
		chooseFromContextMenu(file, R.string.audio_context_menu_save_to_device);
		row(file).performClick();
		host.run();
		assertEquals(AudioService.PlaybackState.Playing, audio.getState());
		assertFalse(audio.isStreaming());
	}

	@Test
	public void deleteTheSavedFile() throws Exception
	{
		int file = track("file");
		chooseFromContextMenu(file, R.string.audio_context_menu_save_to_device);
		File saved = cachedFile(file);
		chooseFromContextMenu(file, R.string.audio_context_menu_delete_cached_file);
		assertFalse(saved.exists());
		assertFalse(cached(file).pinned);
	}

	@Test
	public void cancelADownload() throws Exception
	{
		int file = track("file");
		ContextMenuBuilder menu = new ContextMenuBuilder(station);
		row(file).createContextMenu(menu);
		station.onContextItemSelected(itemOf(menu, 12));
		host.run(false);
		host.idleUntil(() -> cached(file).state == CacheItem.CacheState.DOWNLOADING);
		chooseFromContextMenu(file, R.string.audio_context_menu_cancel_download);
		assertEquals(CacheItem.CacheState.CANCELLED, cached(file).state);
		assertFalse(cached(file).pinned);
	}

	@Test
	public void aDownloadLeftQueuedResumesWhenTheScreenIsShownAgain() throws Exception
	{
		int file = track("file");
		host.service(AudioCacheService.class).setItemStatus(array("track_files")[file], CacheItem.CacheState.QUEUED);
		// Back to the screen, which has its playlist by now: it binds the cache service again.
		Instrumentation instrumentation = ShadowInstrumentation.getInstrumentation();
		instrumentation.callActivityOnStop(station);
		instrumentation.callActivityOnRestart(station);
		instrumentation.callActivityOnStart(station);
		host.run();
		assertEquals(CacheItem.CacheState.DOWNLOADED, cached(file).state);
		assertTrue(cachedFile(file).exists());
	}

	private static MenuItem itemOf(ContextMenuBuilder menu, int groupId)
	{
		for (int i = 0; i < menu.size(); i++)
		{
			if (menu.getItem(i).getGroupId() == groupId)
			{
				return menu.getItem(i);
			}
		}
		return null;
	}

	private void allowWriteSettings(boolean allowed)
	{
		AppOpsManager appOps = (AppOpsManager) station.getSystemService(Context.APP_OPS_SERVICE);
		shadowOf(appOps).setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), station.getPackageName(),
				allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
	}

	@Test
	public void setAFileTrackAsRingtoneAfterAllowingSettingsChanges() throws Exception
	{
		allowWriteSettings(false);
		int file = track("file");
		chooseFromContextMenu(file, R.string.audio_context_menu_ringtone);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		host.idle();
		Intent settings = shadowOf(station).getNextStartedActivityForResult().intent;
		assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());

		allowWriteSettings(true);
		shadowOf(station).receiveResult(settings, Activity.RESULT_OK, null);
		host.run();
		Uri ringtone = RingtoneManager.getActualDefaultRingtoneUri(station, RingtoneManager.TYPE_RINGTONE);
		assertNotNull(ringtone);
	}

	@Test
	public void aLiveStreamIsNotSetAsASound() throws Exception
	{
		chooseFromContextMenu(track("stream"), R.string.audio_context_menu_alarm_sound);
		assertEquals(station.getString(R.string.unable_to_set_live_stream, station.getString(R.string.alarm_sound)), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(host.app).getNextStartedService());
	}
}
