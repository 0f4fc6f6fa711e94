/*
 * Drives the feed screens end to end. It opens the home screen Activity000, clicks the entry with
 * the given title and builds the activity from the intent that click started. Then it runs the
 * RssService intent that screen started, by hand on the test thread, and polls the main looper
 * until the RecyclerView shows the expected rows. The tests then check row titles, stored entries,
 * the end of a refresh, share intents, and the entry page's pager, share and up navigation. The
 * wait helpers try up to 200 times, idling the looper and sleeping 10 ms each time.
 */
package com.mivorio.dev130378.app172387;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.mivorio.dev130378.app172387.stubs.StubServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The feed screens' jobs, from the home screen through RssService, RSSFeedProvider and the stub
 * server's feed files.
 */
@RunWith(RobolectricTestRunner.class)
public class RssScreensTest
{
	/**
	 * The channel row for this feed is found by its link column, which must equal this URL.
	 */
	private static final String NEWS_URL = "http://localhost:8089/feeds/rss22151.xml";

	@Before
	public void startStubServer() throws Exception
	{
		StubServer.start();
	}

	@Test
	public void feedScreenFetchesStoresListsAndRefreshes()
	{
		RSSActivityBase news = openFeedScreen(R.string.Rss22151_activity_title, 3);
		RecyclerView list = (RecyclerView) news.findViewById(R.id.recycler);
		assertEquals("Thank you for listening", rowTitle(list, 0));
		assertEquals("New evening show starts Monday", rowTitle(list, 1));
		assertEquals("Stream moves to a new server", rowTitle(list, 2));
		Cursor channel = news.getContentResolver().query(RSSFeedContract.ChannelsTable.CONTENT_URI, null,
				"link = ?", new String[] { NEWS_URL }, null);
		assertTrue(channel.moveToFirst());
		// The channel's _id selects its entries, and the three rows on screen must match three
		// stored entries.
		assertEquals(3, entryCount(news, channel.getLong(channel.getColumnIndexOrThrow("_id"))));
		channel.close();

		// Refresh starts one more RssService intent for the same URL, which is run here by hand.
		// Afterwards the refresh item must have no action view and the swipe layout must not be
		// refreshing, so both progress indicators are cleared.
		shadowOf(news).clickMenuItem(R.id.refresh);
		runStartedService(NEWS_URL);
		waitForRows(news, 3);
		Toolbar toolbar = (Toolbar) news.findViewById(R.id.toolbar);
		assertNull(toolbar.getMenu().findItem(R.id.refresh).getActionView());
		assertFalse(((SwipeRefreshLayout) news.findViewById(R.id.swipe_container)).isRefreshing());

		// A second feed screen opened in the same test must load its own feed, with two rows.
		RSSActivityBase events = openFeedScreen(R.string.Rss22170_activity_title, 2);
		assertEquals("Summer concert in the park", rowTitle((RecyclerView) events.findViewById(R.id.recycler), 1));
	}

	@Test
	public void shareOnListEntrySendsItsLink()
	{
		RSSActivityBase news = openFeedScreen(R.string.Rss22151_activity_title, 3);
		RecyclerView list = (RecyclerView) news.findViewById(R.id.recycler);
		// The row's share button starts a chooser. Its EXTRA_INTENT holds the SEND intent, whose
		// text is the title, a colon and the entry link.
		row(list, 1).findViewById(R.id.share).performClick();
		Intent chooser = shadowOf(news).getNextStartedActivity();
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("New evening show starts Monday: http://localhost:8089/news/evening-show", send.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void entryOpensItsPageWithSwipeShareAndUp()
	{
		RSSActivityBase news = openFeedScreen(R.string.Rss22151_activity_title, 3);
		RecyclerView list = (RecyclerView) news.findViewById(R.id.recycler);
		// A click on row 1 starts the entry page, which is built from that same intent. The page
		// must open at pager item 1 and take the feed screen's title.
		row(list, 1).performClick();
		Intent open = shadowOf(news).getNextStartedActivity();
		RSSClassicContentActivity page = Robolectric.buildActivity(RSSClassicContentActivity.class, open).setup().get();
		ViewPager pager = (ViewPager) page.findViewById(R.id.pager);
		// Waits until the pager holds three pages and one of them is shown, because shownPage is
		// read right after.
		waitFor(page, pager, 3);
		assertEquals(news.getString(R.string.Rss22151_activity_title), page.getSupportActionBar().getTitle());
		assertEquals(1, pager.getCurrentItem());
		Fragment shown = shownPage(page);
		assertEquals("New evening show starts Monday", pageText(shown, R.id.content_title));
		assertTrue(pageText(shown, R.id.content_time).length() > 0);
		// The web view's loaded data must keep the bold markup from the entry's description.
		assertTrue(shadowOf((android.webkit.WebView) shown.getView().findViewById(R.id.content_web)).getLastLoadDataWithBaseURL().data
				.contains("<b>evening show</b>"));

		// Each setCurrentItem is followed by idle so that the new page's fragment becomes the one
		// shown.
		pager.setCurrentItem(2);
		idle();
		assertEquals("Stream moves to a new server", pageText(shownPage(page), R.id.content_title));
		pager.setCurrentItem(0);
		idle();
		assertEquals("Thank you for listening", pageText(shownPage(page), R.id.content_title));

		// Share on the page uses the entry now shown, which is page 0 after the swipes.
		shadowOf(page).clickMenuItem(R.id.share);
		Intent send = shadowOf(page).getNextStartedActivity();
		assertEquals("Thank you for listening: http://localhost:8089/news/thanks", send.getStringExtra(Intent.EXTRA_TEXT));

		// Up must start Rss22151 with FLAG_ACTIVITY_CLEAR_TOP set.
		shadowOf(page).clickMenuItem(android.R.id.home);
		Intent up = shadowOf(page).getNextStartedActivity();
		assertEquals(Rss22151.class.getName(), up.getComponent().getClassName());
		assertTrue((up.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
	}

	/** Opens the home screen's entry with that title, runs the refresh that the feed screen started, waits for its rows. */
	private static RSSActivityBase openFeedScreen(int titleId, int rows)
	{
		Activity000 home = Robolectric.buildActivity(Activity000.class).setup().get();
		ListView list = (ListView) home.findViewById(R.id.list);
		// Clicks every home entry whose text equals the title. If no entry matches, no activity is
		// started and there is no intent to read below.
		for (int i = 0; i < list.getAdapter().getCount(); i++)
		{
			if (home.getString(titleId).equals(list.getAdapter().getItem(i)))
			{
				list.performItemClick(null, i, i);
			}
		}
		Intent open = shadowOf(home).getNextStartedActivity();
		// The screen class comes from the component of the started intent. Setting the screen up
		// starts its RssService intent, which is run next for the screen's own feed URL.
		RSSActivityBase screen = (RSSActivityBase) Robolectric
				.buildActivity(classOf(open), open).setup().get();
		runStartedService(screen.getFeedUrl());
		waitForRows(screen, rows);
		return screen;
	}

	/**
	 * Turns ClassNotFoundException into an AssertionError, so a wrong class name fails the test
	 * without a checked exception.
	 */
	@SuppressWarnings("unchecked")
	private static Class<? extends Activity> classOf(Intent intent)
	{
		try
		{
			return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
		}
		catch (ClassNotFoundException e)
		{
			throw new AssertionError(e);
		}
	}

	private static void runStartedService(String url)
	{
		// Takes the next service intent Robolectric recorded and checks its URL. Then it runs the
		// intent synchronously and idles the main looper, so that whatever the run posted there
		// can be handled.
		Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertNotNull(started);
		assertEquals(url, started.getStringExtra("URL"));
		Robolectric.buildService(RssService.class, started).create().get().onHandleIntent(started);
		idle();
	}

	/** The loaders query on their own threads: lets the main looper run until the list has its rows. */
	private static void waitForRows(RSSActivityBase screen, int rows)
	{
		RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
		// Tries at most 200 times, each an idle plus a 10 ms sleep, which is about 2 s of sleep.
		// The exact count is asserted afterwards, so a timeout fails showing the last count.
		for (int i = 0; i < 200 && list.getAdapter().getItemCount() != rows; i++)
		{
			pause();
		}
		assertEquals(rows, list.getAdapter().getItemCount());
	}

	private static void waitFor(Activity page, ViewPager pager, int pages)
	{
		for (int i = 0; i < 200 && (pager.getAdapter().getCount() != pages || shownPage(page) == null); i++)
		{
			pause();
		}
		assertEquals(pages, pager.getAdapter().getCount());
	}

	private static void pause()
	{
		idle();
		try
		{
			Thread.sleep(10);
		}
		catch (InterruptedException e)
		{
			throw new AssertionError(e);
		}
	}

	private static void idle()
	{
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Returns the first fragment whose user-visible hint is true and that has a view, or null
	 * while no page is shown yet.
	 */
	private static Fragment shownPage(Activity page)
	{
		for (Fragment fragment : ((RSSClassicContentActivity) page).getSupportFragmentManager().getFragments())
		{
			if (fragment.getUserVisibleHint() && fragment.getView() != null)
			{
				return fragment;
			}
		}
		return null;
	}

	private static String pageText(Fragment page, int id)
	{
		return ((TextView) page.getView().findViewById(id)).getText().toString();
	}

	private static View row(RecyclerView list, int position)
	{
		// Scrolls and idles first, so that a view holder is laid out at that position before it is
		// looked up.
		list.scrollToPosition(position);
		idle();
		return list.findViewHolderForAdapterPosition(position).itemView;
	}

	private static String rowTitle(RecyclerView list, int position)
	{
		return ((TextView) row(list, position).findViewById(R.id.item_title)).getText().toString();
	}

	private static int entryCount(Activity screen, long channelId)
	{
		Cursor cursor = screen.getContentResolver().query(RSSFeedContract.ItemsTable.CONTENT_URI, null,
				"channel_id = ?", new String[] { Long.toString(channelId) }, null);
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
