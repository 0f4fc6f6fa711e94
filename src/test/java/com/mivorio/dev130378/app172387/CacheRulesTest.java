/*
 * Each test opens the Radio6120 station through Host, opens a track row's context menu and selects
 * the items of one menu group, then has the host deliver the started service intents. Assertions
 * read state back from AudioCacheService and from files on disk.
 */
package com.mivorio.dev130378.app172387;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

/**
 * The rules the cache jobs rest on: the cache file is saved and read again after a restart, a
 * download that fails leaves its track in the ERROR state, and a saved file needs no network.
 */
@RunWith(RobolectricTestRunner.class)
public class CacheRulesTest
{
	/**
	 * The first test checks that this file exists and clears the in-memory map registered under
	 * this name.
	 */
	private static final String CACHE_FILE = "audio_cache.dat";

	private static void save(Host host, Radio6120 station, int position) throws Exception
	{
		// Saving means selecting the menu items in group 12.
		choose(host, station, position, 12);
	}

	private static void choose(Host host, Radio6120 station, int position, int groupId) throws Exception
	{
		RecyclerView list = (RecyclerView) station.findViewById(R.id.recycler);
		// The list is measured and laid out at 480 by 4000 pixels, because only rows that have
		// been laid out have a view holder to find.
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 4000);
		ContextMenuBuilder menu = new ContextMenuBuilder(station);
		// Builds the row's context menu the way a long press would.
		list.findViewHolderForAdapterPosition(position).itemView.createContextMenu(menu);
		for (int i = 0; i < menu.size(); i++)
		{
			MenuItem item = menu.getItem(i);
			// Every item in the group is selected, not just the first one.
			if (item.getGroupId() == groupId)
			{
				station.onContextItemSelected(item);
			}
		}
		// The cache work runs in services, so the assertions only hold after the host has
		// delivered the intents and waited for the workers.
		host.run();
	}

	@Test
	public void theCacheIsSavedAndReadAgainAfterARestart() throws Exception
	{
		Host host = new Host();
		Radio6120 station = host.open(Radio6120.class);
		// The track's URI is the key for every later cache lookup.
		String uri = host.service(AudioService.class).getPlaylist().getUri(1);
		save(host, station, 1);
		assertTrue(station.getFileStreamPath(CACHE_FILE).exists());

		// A new process: no map in memory, new services.
		AudioCacheService.registerMap(CACHE_FILE, null);
		Host restarted = new Host();
		restarted.open(Radio6120.class);
		AudioCacheService cache = restarted.service(AudioCacheService.class);
		// The restarted service must have taken this state from the saved file, because no map is
		// left in memory.
		assertEquals(CacheItem.CacheState.DOWNLOADED, cache.getCacheItem(uri).state);
		assertTrue(cache.getCacheItem(uri).pinned);
		assertTrue(new File(cache.getCachedPath(uri)).exists());
	}

	@Test
	public void aFailedDownloadLeavesTheTrackInError() throws Exception
	{
		Host host = new Host();
		Radio6120 station = host.open(Radio6120.class);
		AudioItem track = host.service(AudioService.class).getPlaylist().getItem(1);
		// The track is pointed at a URL that the stub server does not serve, so the download
		// fails.
		track.uri = "http://localhost:8089/audio/radio6120/missing.mp3";
		save(host, station, 1);
		CacheItem item = host.service(AudioCacheService.class).getCacheItem(track.uri);
		assertEquals(CacheItem.CacheState.ERROR, item.state);
		assertFalse(item.pinned);
		// The failed download leaves no file at the cached path.
		assertFalse(new File(host.service(AudioCacheService.class).getCachedPath(track.uri)).exists());
	}

	@Test
	public void aSavedTrackStartsNoSecondDownloadAndIsDeletedOffline() throws Exception
	{
		Host host = new Host();
		Radio6120 station = host.open(Radio6120.class);
		AudioCacheService cache = host.service(AudioCacheService.class);
		String uri = host.service(AudioService.class).getPlaylist().getUri(1);
		save(host, station, 1);
		File saved = new File(cache.getCachedPath(uri));

		// Saving it again finds it saved, and the download notification is not shown again.
		save(host, station, 1);
		assertTrue(shadowOf(cache).isForegroundStopped());

		ConnectivityManager manager = (ConnectivityManager) station.getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no active network the device is offline.
		shadowOf(manager).setActiveNetworkInfo(null);
		// Group 19 is chosen with no network; the assertions show that the file is deleted and
		// unpinned all the same.
		choose(host, station, 1, 19);
		assertFalse(saved.exists());
		assertFalse(cache.getCacheItem(uri).pinned);
	}
}
