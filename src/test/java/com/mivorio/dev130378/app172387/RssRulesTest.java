/*
 * Checks the rules RSSFeedProvider keeps when channels and entries are inserted again, using the
 * application's ContentResolver. It also checks how RssService ends a refresh when a fetch or a
 * thumbnail download fails, with the stub server answering on localhost:8089. The entry helper
 * makes entries for channel 1, and count returns the number of rows a query finds.
 */
package com.mivorio.dev130378.app172387;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;

import com.mivorio.dev130378.app172387.stubs.StubServer;

import java.io.File;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The rules of RSSFeedProvider and RssService that the feed screens rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class RssRulesTest
{
	/**
	 * Shared by every test; it reaches the provider through the Robolectric application.
	 */
	private final ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();

	@Test
	public void existingChannelIsFoundAgain()
	{
		ContentValues channel = new ContentValues();
		channel.put("title", "http://localhost:8089/feeds/a.xml");
		channel.put("link", "http://localhost:8089/feeds/a.xml");
		// Inserting identical values twice returns the same URI and leaves one row. The provider
		// hands back the existing channel instead of adding a copy.
		Uri first = resolver.insert(RSSFeedContract.ChannelsTable.CONTENT_URI, channel);
		Uri again = resolver.insert(RSSFeedContract.ChannelsTable.CONTENT_URI, channel);
		assertEquals(first, again);
		assertEquals(1, count(RSSFeedContract.ChannelsTable.CONTENT_URI, null, null));

		// Only the pair of title and link makes a channel the same.
		channel.put("link", "http://localhost:8089/feeds/b.xml");
		assertNotEquals(first, resolver.insert(RSSFeedContract.ChannelsTable.CONTENT_URI, channel));
		assertEquals(2, count(RSSFeedContract.ChannelsTable.CONTENT_URI, null, null));
	}

	@Test
	public void storedEntryIsUpdatedNotDoubled()
	{
		ContentValues dated = entry("Dated", "first text");
		dated.put("pubdate", "2024-01-02 03:04:05");
		ContentValues undated = entry("Undated", "first text");
		undated.put("has_date", false);
		// The first bulk insert stores one dated entry and one entry whose has_date is false.
		resolver.bulkInsert(RSSFeedContract.ItemsTable.CONTENT_URI, new ContentValues[] { dated, undated });

		dated.put("description", "second text");
		undated.put("description", "second text");
		// Only the description changes in this second insert. The two rows must be updated, not
		// doubled: the count stays at 2 and both rows hold "second text", for the dated entry and
		// the undated one alike.
		resolver.bulkInsert(RSSFeedContract.ItemsTable.CONTENT_URI, new ContentValues[] { dated, undated });

		assertEquals(2, count(RSSFeedContract.ItemsTable.CONTENT_URI, null, null));
		assertEquals(2, count(RSSFeedContract.ItemsTable.CONTENT_URI, "description = ?", new String[] { "second text" }));
	}

	@Test
	public void failedFetchStillEndsTheRefresh() throws Exception
	{
		StubServer.start();
		String url = "http://localhost:8089/feeds/missing.xml";
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), RssService.class)
				.putExtra("URL", url).putExtra("CHANNEL_ID", 1L);
		// onHandleIntent is called directly on a created service, so the fetch runs on the test
		// thread before the broadcasts are read.
		Robolectric.buildService(RssService.class, intent).create().get().onHandleIntent(intent);

		List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
		// The last broadcast must be FEED_PROCESSED for this URL. The default passed to
		// getBooleanExtra is true, so the test passes only if STARTING is present and false.
		Intent last = sent.get(sent.size() - 1);
		assertEquals("com.mivorio.dev130378.app172387.intent.action.FEED_PROCESSED", last.getAction());
		assertEquals(url, last.getStringExtra("URL"));
		assertFalse(last.getBooleanExtra("STARTING", true));
	}

	@Test
	public void aThumbnailThatFailsDoesNotStopTheOthers() throws Exception
	{
		StubServer.start();
		// An old entry whose thumbnail URL fails is stored first. With media support on, the
		// refresh must still fetch thumb.png for the feed's entries. That row is found through its
		// thumb column, and its _data path must name a non-empty file.
		ContentValues broken = entry("Old entry", "its picture is gone");
		broken.put("thumb", "http://localhost:8089/feeds/missing.png");
		resolver.bulkInsert(RSSFeedContract.ItemsTable.CONTENT_URI, new ContentValues[] { broken });
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), RssService.class)
				.putExtra("URL", "http://localhost:8089/feeds/rss22151.xml").putExtra("CHANNEL_ID", 1L)
				.putExtra("MEDIA_SUPPORT", true);
		Robolectric.buildService(RssService.class, intent).create().get().onHandleIntent(intent);

		Cursor cursor = resolver.query(RSSFeedContract.ItemsTable.CONTENT_URI, new String[] { "_data" }, "thumb = ?",
				new String[] { "http://localhost:8089/feeds/thumb.png" }, null);
		try
		{
			assertTrue(cursor.moveToFirst());
			assertTrue(new File(cursor.getString(0)).length() > 0);
		}
		finally
		{
			cursor.close();
		}
	}

	private static ContentValues entry(String title, String description)
	{
		ContentValues values = new ContentValues();
		values.put("channel_id", 1L);
		values.put("title", title);
		values.put("description", description);
		return values;
	}

	/**
	 * The cursor is closed in finally, whether getCount returns or throws.
	 */
	private int count(Uri uri, String selection, String[] args)
	{
		Cursor cursor = resolver.query(uri, null, selection, args, null);
		try
		{
			return cursor.getCount();
		}
		finally
		{
			cursor.close();
		}
	}
}
