/*
 * Runs every test once for each of thirty-three station activity classes, through the
 * parameterized runner and StationTestBase, which supplies station, audio, host and the row and
 * track helpers. The tests cover the shuffle and repeat menu and whether those choices are kept,
 * sharing and refresh, and a queued cache download resuming on restart and staying saved on a
 * mobile network. They also cover setting a file track as ringtone once the write-settings
 * permission is granted, and the refusal to set a live stream as a sound.
 */
package com.mivorio.dev130378.app172387;

import static org.junit.Assert.assertEquals;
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
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.Collection;

/**
 * The jobs of the station screens with an options menu and sound entries: their menu, the
 * cache-sync task and the sounds.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class StationMenuTest extends StationTestBase
{
	/**
	 * The name pattern labels each run with its station class.
	 */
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

	public StationMenuTest(Class<? extends Activity> stationClass)
	{
		super(stationClass);
	}

	@Test
	public void shuffleAndRepeatFromTheMenuChangeTheOrderOfPlayAndAreKept() throws Exception
	{
		// A track is started and the host run first. The menu checks below then read the playlist
		// from audio.
		row(0).performClick();
		host.run();
		shadowOf(station).clickMenuItem(R.id.repeat_mode_single);
		assertEquals(Playlist.RepeatMode.ONE_TRACK, audio.getPlaylist().repeatMode);
		// Tapping the repeat indicator while in ONE_TRACK moves to ALL_TRACKS.
		click(R.id.indicator_repeat);
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, audio.getPlaylist().repeatMode);
		shadowOf(station).clickMenuItem(R.id.shuffle_mode_on);
		assertEquals(Playlist.ShuffleMode.SHUFFLE, audio.getShuffleMode());
		shadowOf(station).clickMenuItem(R.id.shuffle_mode_off);
		shadowOf(station).clickMenuItem(R.id.repeat_mode_all);
		// last is the number of track files minus one. With shuffle off and repeat all, next from
		// that index wraps to 0.
		int last = array("track_files").length - 1;
		audio.getPlaylist().setCurrentIndex(last);
		click(R.id.next);
		assertEquals(0, audio.getPlaylist().getCurrentIndex());
		shadowOf(station).clickMenuItem(R.id.shuffle_mode_on);
		// Reopening the station must keep both SHUFFLE and ALL_TRACKS, so the modes last beyond
		// the screen that set them.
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
		// Row positions and the track_titles array share indexes, so the shared text must contain
		// the title at the file track's index.
		assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains(array("track_titles")[file]));

		Playlist before = audio.getPlaylist();
		shadowOf(station).clickMenuItem(R.id.refresh);
		host.run();
		RecyclerView list = (RecyclerView) station.findViewById(R.id.recycler);
		assertEquals(array("track_files").length, list.getAdapter().getItemCount());
		// Refresh must install a playlist that does not equal the earlier one, while the list
		// still shows one row per track file.
		assertNotEquals(before, audio.getPlaylist());
	}

	@Test
	public void aDownloadLeftQueuedResumesWhenTheScreenIsShownAgain() throws Exception
	{
		int file = track("file");
		// The file is marked QUEUED in the cache service. Stopping, restarting and starting the
		// screen must then finish the download, leaving state DOWNLOADED and the cached file on
		// disk.
		host.service(AudioCacheService.class).setItemStatus(array("track_files")[file], CacheItem.CacheState.QUEUED);
		// Back to the screen, which has its playlist by now: it binds the cache service again.
		Instrumentation instrumentation = ShadowInstrumentation.getInstrumentation();
		instrumentation.callActivityOnStop(station);
		instrumentation.callActivityOnRestart(station);
		instrumentation.callActivityOnStart(station);
		host.run();
		assertEquals(CacheItem.CacheState.DOWNLOADED, cached(file).state);
		assertTrue(cachedFile(file).exists());

		// Off Wi-Fi, the saved file stays saved.
		ConnectivityManager manager = (ConnectivityManager) station.getSystemService(Context.CONNECTIVITY_SERVICE);
		// The active network is switched to TYPE_MOBILE before the restart. The item must still be
		// DOWNLOADED and pinned afterwards.
		shadowOf(manager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
		instrumentation.callActivityOnStop(station);
		instrumentation.callActivityOnRestart(station);
		instrumentation.callActivityOnStart(station);
		host.run();
		assertEquals(CacheItem.CacheState.DOWNLOADED, cached(file).state);
		assertTrue(cached(file).pinned);
	}

	/**
	 * Sets the WRITE_SETTINGS app-op for this uid and package. MODE_ERRORED denies it and
	 * MODE_ALLOWED grants it.
	 */
	private void allowWriteSettings(boolean allowed)
	{
		AppOpsManager appOps = (AppOpsManager) station.getSystemService(Context.APP_OPS_SERVICE);
		shadowOf(appOps).setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), station.getPackageName(),
				allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
	}

	@Test
	public void setAFileTrackAsRingtoneAfterAllowingSettingsChanges() throws Exception
	{
		// With the op denied, choosing ringtone shows a dialog. Its positive button must start
		// ACTION_MANAGE_WRITE_SETTINGS for a result.
		allowWriteSettings(false);
		int file = track("file");
		chooseFromContextMenu(file, R.string.audio_context_menu_ringtone);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		host.idle();
		Intent settings = shadowOf(station).getNextStartedActivityForResult().intent;
		assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());

		allowWriteSettings(true);
		// The op is granted before RESULT_OK is delivered for that request. The screen must then
		// finish the job, leaving a non-null default ringtone URI.
		shadowOf(station).receiveResult(settings, Activity.RESULT_OK, null);
		host.run();
		Uri ringtone = RingtoneManager.getActualDefaultRingtoneUri(station, RingtoneManager.TYPE_RINGTONE);
		assertNotNull(ringtone);
	}

	@Test
	public void aLiveStreamIsNotSetAsASound() throws Exception
	{
		chooseFromContextMenu(track("stream"), R.string.audio_context_menu_alarm_sound);
		// A stream track is refused with a toast naming the alarm sound, and no service is started
		// for it.
		assertEquals(station.getString(R.string.unable_to_set_live_stream, station.getString(R.string.alarm_sound)), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(host.app).getNextStartedService());
	}
}
