/*
 * The home screen Activity000 is started from a launcher intent. The tests check that the last
 * entry of its list is the email entry and that clicking it starts a SENDTO intent whose mailto
 * address, subject and text come from string resources. Pressing Up on a station must start the
 * home screen with CLEAR_TOP and finish the station.
 */
package com.mivorio.dev130378.app172387;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

@RunWith(RobolectricTestRunner.class)
public class HomeScreenTest
{
	private Activity000 startHome()
	{
		// Limits the intent to the app's own package.
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage("com.mivorio.dev130378.app172387");
		return Robolectric.buildActivity(Activity000.class, launcher).setup().get();
	}

	@Test
	public void listsItsEntriesEndingWithEmail()
	{
		Activity000 home = startHome();
		ListView list = (ListView) home.findViewById(R.id.list);
		int count = list.getAdapter().getCount();
		assertTrue(count >= 1);
		// The adapter's items are the entry titles, so the last one is compared with the email
		// title string.
		assertEquals(home.getString(R.string.Email3490_activity_title), list.getAdapter().getItem(count - 1));
	}

	@Test
	public void emailEntrySendsTheMailIntent()
	{
		Activity000 home = startHome();
		ListView list = (ListView) home.findViewById(R.id.list);
		int last = list.getAdapter().getCount() - 1;
		// No view is passed; the position and the id are both the last index.
		list.performItemClick(null, last, last);
		// Robolectric records the started activity instead of showing it, and this call takes it
		// from the queue.
		Intent sent = Shadows.shadowOf(home).getNextStartedActivity();
		assertEquals(Intent.ACTION_SENDTO, sent.getAction());
		assertEquals("mailto", sent.getData().getScheme());
		// For "mailto:address" the scheme-specific part is the address itself.
		assertEquals(home.getString(R.string.Email3490_address), sent.getData().getSchemeSpecificPart());
		assertEquals(home.getString(R.string.Email3490_subject), sent.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals(home.getString(R.string.Email3490_text), sent.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void upFromAStationReturnsToTheHomeScreen() throws Exception
	{
		Radio6120 station = new Host().open(Radio6120.class);
		// android.R.id.home is the menu id of the Up button.
		Shadows.shadowOf(station).clickMenuItem(android.R.id.home);
		Intent up = Shadows.shadowOf(station).getNextStartedActivity();
		assertEquals(Activity000.class.getName(), up.getComponent().getClassName());
		assertTrue((up.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
		assertTrue(station.isFinishing());
	}
}
