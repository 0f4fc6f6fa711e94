/*
 * Checks how Playlist moves between tracks under each repeat and shuffle mode, and how the
 * playlist manager service expands, saves and loads a playlist. The rule tests build small
 * playlists with the playlist helper and move the current index by hand. The manager test starts
 * the service with one intent at a time and calls host.run() after each one. It then reads the
 * manager's static playlist and status. A local receiver records each broadcast's short name so
 * that the order of all broadcasts can be checked at the end.
 */
package com.mivorio.dev130378.app172387;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The rules the station jobs rest on: the order of play under shuffle and repeat, and the
 * playlist manager's expand, save and load.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistRulesTest
{
	/**
	 * Builds a playlist of the given size in which each track's file, title and description are
	 * the same localhost URL, with an empty track type array. For example, playlist(3) gives URLs
	 * ending in 0.mp3, 1.mp3 and 2.mp3, at indexes 0 to 2.
	 */
	private static Playlist playlist(int tracks)
	{
		String[] files = new String[tracks];
		for (int i = 0; i < tracks; i++)
		{
			files[i] = "http://localhost:8089/audio/" + i + ".mp3";
		}
		return new Playlist.PlaylistExpander("Station", "Station/list").expand(files, files, files, new String[0]).build();
	}

	@Test
	public void repeatDecidesWhatFollowsTheLastTrackAndACompletedOne()
	{
		Playlist list = playlist(3);
		list.setCurrentIndex(2);
		// No repeat mode has been set yet, so a manual advance from the last of three tracks is
		// refused and the index stays at 2. Previous from index 0 is refused as well.
		assertFalse(list.advance(Playlist.AdvanceReason.MANUAL));
		assertEquals(2, list.getCurrentIndex());
		list.setCurrentIndex(0);
		assertFalse(list.previous());

		// ALL_TRACKS wraps in both directions: a completed track 2 goes to 0, and previous from 0
		// goes back to 2.
		list.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		list.setCurrentIndex(2);
		assertTrue(list.advance(Playlist.AdvanceReason.TRACK_COMPLETED));
		assertEquals(0, list.getCurrentIndex());
		assertTrue(list.previous());
		assertEquals(2, list.getCurrentIndex());

		// ONE_TRACK replays index 2 only when the advance reason is TRACK_COMPLETED. A MANUAL
		// advance still moves from 0 to 1.
		list.repeatMode = Playlist.RepeatMode.ONE_TRACK;
		assertTrue(list.advance(Playlist.AdvanceReason.TRACK_COMPLETED));
		assertEquals(2, list.getCurrentIndex());
		list.setCurrentIndex(0);
		assertTrue(list.advance(Playlist.AdvanceReason.MANUAL));
		assertEquals(1, list.getCurrentIndex());
	}

	@Test
	public void shufflePlaysEveryTrackOnceBeforeStartingOver()
	{
		Playlist list = playlist(8);
		list.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
		list.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		Set<Integer> played = new HashSet<>();
		// Index -1 puts the list before any track, so the first advance picks one. Eight advances
		// over eight tracks must give eight distinct indexes, so no track comes twice within one
		// round.
		list.setCurrentIndex(-1);
		for (int i = 0; i < 8; i++)
		{
			assertTrue(list.advance(Playlist.AdvanceReason.MANUAL));
			played.add(list.getCurrentIndex());
		}
		assertEquals(8, played.size());
		// After all eight tracks have played, switching repeat off makes the next advance fail
		// instead of starting a new round.
		list.repeatMode = Playlist.RepeatMode.OFF;
		assertFalse(list.advance(Playlist.AdvanceReason.MANUAL));
	}

	@Test
	public void managerExpandsSavesAndLoadsThePlaylist() throws Exception
	{
		Host host = new Host();
		List<String> broadcasts = new ArrayList<>();
		// The receiver keeps only the text after the last dot of each action, so
		// "...broadcast.PLAYLIST_SAVED" is stored as "PLAYLIST_SAVED".
		LocalBroadcastManager.getInstance(host.app).registerReceiver(new android.content.BroadcastReceiver()
		{
			@Override
			public void onReceive(android.content.Context context, Intent intent)
			{
				broadcasts.add(intent.getAction().replaceAll(".*\\.", ""));
			}
		}, filter("PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"));

		// The template playlist is installed before expanding. The loaded playlist is later
		// expected to keep its description "kept" and to have the folder "Radio6120".
		Playlist.PlaylistExpander template = new Playlist.PlaylistExpander(host.app);
		template.path = "Radio6120/list";
		template.id = Radio6120.class.getName();
		template.description = "kept";
		Radio6120_PlaylistManager.setPlaylist(template.build());
		// The intent names the four string-array resources and a file name, and asks for a save
		// after expanding. One service run should therefore end in SAVED status and send both the
		// expanded and the saved broadcast.
		Intent expand = new Intent("com.mivorio.dev130378.app172387.Radio6120.PlaylistManager.action.EXPAND", null, host.app, Radio6120_PlaylistManager.class);
		expand.putExtra(Radio6120_PlaylistManager.EXTRA_FILES_RES_ID, R.array.Radio6120_track_files);
		expand.putExtra(Radio6120_PlaylistManager.EXTRA_TITLES_RES_ID, R.array.Radio6120_track_titles);
		expand.putExtra(Radio6120_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, R.array.Radio6120_track_descriptions);
		expand.putExtra(Radio6120_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, R.array.Radio6120_track_types);
		expand.putExtra(Radio6120_PlaylistManager.EXTRA_FILENAME, "test_playlist.json");
		expand.putExtra(Radio6120_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, true);
		host.app.startService(expand);
		host.run();
		Playlist expanded = Radio6120_PlaylistManager.getPlaylist();
		assertEquals(PlaylistStatus.SAVED, Radio6120_PlaylistManager.getStatus(host.app));

		host.app.startService(Radio6120_PlaylistManager.createLoadIntent(host.app, "test_playlist.json"));
		host.run();
		Playlist loaded = Radio6120_PlaylistManager.getPlaylist();
		// Loading must give a new object, not the reference that was expanded, that still isSameAs
		// it.
		assertTrue(loaded != expanded && loaded.isSameAs(expanded));
		assertEquals(expanded.size(), loaded.size());
		assertEquals(expanded.getItem(1).title, loaded.getItem(1).title);
		assertEquals(AudioItem.TrackType.STREAM, loaded.getItem(0).type);
		assertEquals("Radio6120", loaded.folder);
		assertEquals("kept", loaded.description);

		// A file name that was never saved gives NOT_FOUND status. ERROR is in the filter but
		// missing from the expected list, so none of the three runs may broadcast it.
		host.app.startService(Radio6120_PlaylistManager.createLoadIntent(host.app, "missing.json"));
		host.run();
		assertEquals(PlaylistStatus.NOT_FOUND, Radio6120_PlaylistManager.getStatus(host.app));
		assertEquals(java.util.Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED"), broadcasts);
	}

	/**
	 * Builds full action names under the manager's broadcast prefix. It also adds
	 * CATEGORY_DEFAULT, because an intent matches a filter only when the filter holds all of the
	 * intent's categories.
	 */
	private static android.content.IntentFilter filter(String... broadcasts)
	{
		android.content.IntentFilter filter = new android.content.IntentFilter();
		for (String broadcast : broadcasts)
		{
			filter.addAction("com.mivorio.dev130378.app172387.Radio6120.PlaylistManager.broadcast." + broadcast);
		}
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		return filter;
	}
}
