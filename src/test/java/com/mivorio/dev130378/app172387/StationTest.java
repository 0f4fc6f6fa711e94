/*
 * Runs the station checks once for each station screen class. The parameter list joins
 * StationMenuTest's stations with seven more screen classes, and each instance hands its class to
 * StationTestBase, whose @Before opens that screen through Host and looks up the AudioService. The
 * tests find tracks by type in the station's own string arrays and act on list rows, context menus
 * and control buttons. After each action they call host.run() before checking the audio service,
 * the cache service, the views or the latest dialog, so each station's arrays need a 'file' track
 * and, for one test, a 'stream' track.
 */
package com.mivorio.dev130378.app172387;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Instrumentation;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Looper;
import android.support.v4.graphics.ColorUtils;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;
import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.shadows.ShadowInstrumentation;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The station jobs, run over every station screen, each opened from the home screen.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class StationTest extends StationTestBase
{
	/**
	 * The {0} pattern puts the screen class into each run's name, so a failure shows which station
	 * it came from.
	 */
	@ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
	public static Collection<Object[]> stations()
	{
		// Copied into a new ArrayList, so adding the extra screens leaves the list StationMenuTest
		// returns untouched.
		List<Object[]> stations = new ArrayList<>(StationMenuTest.stations());
		// Each extra screen becomes a one-element array, matching the single constructor argument.
		for (Class<?> screen : new Class<?>[] { Radio6119.class, Radio6127.class, Radio6129.class, Radio6131.class, Radio32380.class, Radio32384.class, Radio95573.class })
		{
			stations.add(new Object[] { screen });
		}
		return stations;
	}

	/**
	 * The runner calls this once per parameter array; the base keeps the class until open()
	 * launches it.
	 */
	public StationTest(Class<? extends Activity> stationClass)
	{
		super(stationClass);
	}

	@Test
	public void playlistShowsItsTracks()
	{
		RecyclerView list = (RecyclerView) station.findViewById(R.id.recycler);
		// The adapter's count must equal the length of the station's track_files array, and row 0
		// must show the first entry of track_titles.
		assertEquals(array("track_files").length, list.getAdapter().getItemCount());
		assertEquals(array("track_titles")[0], ((TextView) row(0).findViewById(R.id.row_title)).getText().toString());
	}

	@Test
	public void choosingATrackPlaysItAndTheControlsActOnTheService() throws Exception
	{
		// Stopped before its services connect, the screen lets them go, and binds them again at start.
		Instrumentation instrumentation = ShadowInstrumentation.getInstrumentation();
		instrumentation.callActivityOnStop(station);
		instrumentation.callActivityOnRestart(station);
		instrumentation.callActivityOnStart(station);
		instrumentation.callActivityOnStop(station);
		// No host.run() has happened yet, and shadowOf(host.app) reports the service connections
		// Robolectric records as bound; after this stop none may remain.
		assertTrue(shadowOf(host.app).getBoundServiceConnections().isEmpty());
		instrumentation.callActivityOnRestart(station);
		instrumentation.callActivityOnStart(station);
		host.run();

		// The first row whose type is 'file'; clicking it must start playback and swap pause in
		// for play.
		int file = track("file");
		row(file).performClick();
		host.run();
		assertEquals(AudioService.PlaybackState.Playing, audio.getState());
		assertEquals(array("track_titles")[file], text(R.id.track_title));
		assertEquals(View.VISIBLE, station.findViewById(R.id.pause).getVisibility());
		assertEquals(View.GONE, station.findViewById(R.id.play).getVisibility());
		// The title reads on the panel, and no two of the seven controls look alike.
		int panel = ((ColorDrawable) station.findViewById(R.id.music_controls).getBackground()).getColor();
		// calculateContrast needs an opaque background, which is why the panel is read as a solid
		// ColorDrawable; the ratio must be at least 4.5:1.
		assertTrue(ColorUtils.calculateContrast(((TextView) station.findViewById(R.id.track_title)).getCurrentTextColor(), panel) >= 4.5);
		Set<String> looks = new HashSet<>();
		for (int id : new int[] { R.id.indicator_shuffle, R.id.prev, R.id.play, R.id.pause, R.id.stop, R.id.next, R.id.indicator_repeat })
		{
			ImageButton control = (ImageButton) station.findViewById(id);
			GradientDrawable shape = (GradientDrawable) control.getDrawable();
			// Each look is the shape kind, the intrinsic size, and either 'tinted' when a color
			// filter is set or the shape's fill color; controls that match on all of these
			// collapse into one set entry and pull the count below 7.
			looks.add(shape.getShape() + " " + shape.getIntrinsicWidth() + "x" + shape.getIntrinsicHeight() + " "
					+ (control.getColorFilter() != null ? "tinted" : shape.getColor().getDefaultColor()));
		}
		assertEquals(7, looks.size());

		click(R.id.pause);
		assertEquals(AudioService.PlaybackState.Paused, audio.getState());
		assertEquals(View.VISIBLE, station.findViewById(R.id.play).getVisibility());
		// Stopped while paused, the screen's time text no longer blinks.
		instrumentation.callActivityOnStop(station);
		View time = station.findViewById(R.id.time_current);
		// The visibility read just after stop is the baseline; three 500 ms idles of the main
		// looper, 1.5 s in all, must leave it unchanged.
		int shown = time.getVisibility();
		for (int tick = 0; tick < 3; tick++)
		{
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
			assertEquals(shown, time.getVisibility());
		}
		instrumentation.callActivityOnRestart(station);
		instrumentation.callActivityOnStart(station);
		host.run();

		click(R.id.play);
		assertEquals(AudioService.PlaybackState.Playing, audio.getState());

		// next moves the playlist index from file to file + 1, so the station needs a track after
		// its first file; prev then returns to it.
		click(R.id.next);
		assertEquals(file + 1, audio.getPlaylist().getCurrentIndex());
		click(R.id.prev);
		assertEquals(file, audio.getPlaylist().getCurrentIndex());

		click(R.id.stop);
		assertEquals(AudioService.PlaybackState.Stopped, audio.getState());
		// Stop, unlike pause, resets the elapsed-time text to 0:00.
		assertEquals("0:00", text(R.id.time_current));
	}

	@Test
	public void trackInfoOfALiveStreamShowsTheServersStatus() throws Exception
	{
		int stream = track("stream");
		chooseFromContextMenu(stream, R.string.audio_context_menu_track_info);
		// The dialog title only has to start with the track title, while the Shoutcast text must
		// contain the localized online status.
		assertTrue(dialogText(R.id.title_text).startsWith(array("track_titles")[stream]));
		assertTrue(dialogText(R.id.shoutcast_text).contains(station.getString(R.string.metadata_status_online)));
		assertEquals(array("track_descriptions")[stream], dialogText(R.id.description_text));
	}

	@Test
	public void trackInfoOfAFileShowsItsTags() throws Exception
	{
		int file = track("file");
		chooseFromContextMenu(file, R.string.audio_context_menu_track_info);
		// host.tags is looked up by the track's file name; indexes 1 to 3 are compared as artist,
		// album and year, while the title is checked against the station's title array.
		String[] tags = host.tags(array("track_files")[file]);
		assertEquals(array("track_titles")[file], dialogText(R.id.title_text));
		assertEquals(tags[1], dialogText(R.id.artist_text));
		assertEquals(tags[2], dialogText(R.id.album_text));
		assertEquals(tags[3], dialogText(R.id.year_text));
	}

	@Test
	public void saveAFileTrackToTheDevice() throws Exception
	{
		int file = track("file");
		chooseFromContextMenu(file, R.string.audio_context_menu_save_to_device);
		// Saving has to be done by the end of one host.run(): the item is DOWNLOADED and pinned,
		// and its file is not empty.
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
		// After saving, a plain row click must play from the cache, so isStreaming() reads false.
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
		// The File is taken before deleting, because the check needs the path the saved copy had.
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
		// Unlike chooseFromContextMenu, this picks the first entry of menu group 12 and calls
		// host.run(false), then waits for DOWNLOADING, so cancel is chosen while the download is
		// still going.
		station.onContextItemSelected(itemOf(menu, 12));
		host.run(false);
		host.idleUntil(() -> cached(file).state == CacheItem.CacheState.DOWNLOADING);
		chooseFromContextMenu(file, R.string.audio_context_menu_cancel_download);
		// Cancelling leaves the cache item in place, marked CANCELLED and unpinned.
		assertEquals(CacheItem.CacheState.CANCELLED, cached(file).state);
		assertFalse(cached(file).pinned);
	}
}
