/*
 * Checks how track info handles Shoutcast status pages. ShoutcastInfo.parse is first fed pages
 * directly. Then Radio6120 is opened through Host, with its first playlist item pointed in turn at
 * a local HttpServer that answers every path with a plain page, and at a second URI. After each
 * try the screen must hold that URI in lastBadHtml and still show the dialog. A further request
 * for the held URI must start no info task.
 */
package com.mivorio.dev130378.app172387;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.net.InetSocketAddress;

/**
 * The rules behind track info: reading a Shoutcast status page, and a stream whose page can't be
 * read or isn't one.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoRulesTest
{
	@Test
	public void statusPageIsReadFieldByField()
	{
		// Fields come in the order current, status, peak, max, unique and bitrate; everything
		// after the sixth comma stays one title, commas included.
		ShoutcastInfo info = ShoutcastInfo.parse("<html><body>3,1,7,100,5,128,Night Owls - Evening, Late Show</body></html>");
		assertEquals(3, info.currentListeners);
		assertEquals(1, info.online);
		assertEquals(7, info.peakListeners);
		assertEquals(100, info.maxListeners);
		assertEquals(5, info.uniqueListeners);
		assertEquals(128, info.bitrate);
		assertEquals("Night Owls - Evening, Late Show", info.getSongTitle());
		// A body without the numeric fields, or with a non-number in one of them, gives null
		// rather than a partial result.
		assertNull(ShoutcastInfo.parse("<html><body>Server busy</body></html>"));
		assertNull(ShoutcastInfo.parse("<html><body>3,1,x,100,5,128,Song</body></html>"));
	}

	@Test
	public void badStatusPagesAreRememberedAndTheDialogStillOpens() throws Exception
	{
		// Port 0 lets the system pick a free port, which is read back through
		// getAddress().getPort() below.
		HttpServer notShoutcast = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		notShoutcast.createContext("/", exchange -> {
			byte[] body = "<html><body>It works!</body></html>".getBytes("UTF-8");
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		notShoutcast.start();
		try
		{
			Host host = new Host();
			Radio6120 station = host.open(Radio6120.class);
			AudioItem stream = host.service(AudioService.class).getPlaylist().getItem(0);
			for (String uri : new String[] { "http://127.0.0.1:" + notShoutcast.getAddress().getPort() + "/stream", "http://127.0.0.1:9/stream" })
			{
				// Changing the item's uri in place sends the next track-info request to each
				// address in turn.
				stream.uri = uri;
				askForTrackInfo(host, station);
				assertEquals(uri, station.lastBadHtml);
				assertEquals(stream.title, ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.title_text)).getText().toString());
				// With no usable status, the Shoutcast line is hidden but the title still shows.
				assertEquals(View.GONE, ShadowDialog.getLatestDialog().findViewById(R.id.shoutcast_text).getVisibility());
			}
			// The remembered stream is not asked again: the dialog opens at once.
			askForTrackInfo(host, station);
			// A null infoTask shows that no fetch was started for the held URI, yet the dialog is
			// marked as showing.
			assertNull(station.infoTask);
			assertTrue(station.showingTrackInfo);
		}
		finally
		{
			// Stopped in finally, so a failed assertion doesn't leave the server running.
			notShoutcast.stop(0);
		}
	}

	private static void askForTrackInfo(Host host, Radio6120 station) throws Exception
	{
		RecyclerView list = (RecyclerView) station.findViewById(R.id.recycler);
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 4000);
		ContextMenuBuilder menu = new ContextMenuBuilder(station);
		list.findViewHolderForAdapterPosition(0).itemView.createContextMenu(menu);
		// Takes item 0 of the first row's menu as the track-info entry, by position rather than by
		// title.
		station.onContextItemSelected(menu.getItem(0));
		host.run();
	}
}
