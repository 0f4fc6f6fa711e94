/*
 * Fills the home list from two parallel arrays, screen classes and their title resources, and adds
 * one extra row for the email action after them. setContentView builds the row titles in array
 * order and makes this activity the click listener. onItemClick turns a row position back into the
 * same array index: it starts that screen class, or runs the email action for the last row. The
 * other overrides report a top-level screen that has a toolbar and no parent screens, and give the
 * app name as its analytics title.
 */
package com.mivorio.dev130378.app172387;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The home screen: lists the app's screens by their titles, then the email action, and opens the
 * one chosen.
 */
public class Activity000 extends MivorioActivity implements AdapterView.OnItemClickListener
{
	/**
	 * Entry i here goes with entry i of SCREEN_TITLES, because onItemClick picks the class by the
	 * tapped row's position. Adding, removing or reordering an entry in only one of the two arrays
	 * opens a different screen than the title shown.
	 */
	private static final Class<?>[] SCREENS = {
			Radio6119.class,
			Radio6120.class,
			Radio6121.class,
			Radio6122.class,
			Radio6123.class,
			Radio6124.class,
			Radio6125.class,
			Radio6126.class,
			Radio6127.class,
			Radio6128.class,
			Radio6129.class,
			Radio6130.class,
			Radio6131.class,
			Radio6132.class,
			Radio6133.class,
			Radio6134.class,
			Radio6135.class,
			Radio6136.class,
			Radio6137.class,
			Radio6138.class,
			Radio6139.class,
			Radio6140.class,
			Radio8517.class,
			Radio8518.class,
			Radio12048.class,
			Radio32379.class,
			Radio32380.class,
			Radio32381.class,
			Radio32382.class,
			Radio32383.class,
			Radio32384.class,
			Radio32385.class,
			Radio32386.class,
			Radio32387.class,
			Radio33496.class,
			Radio83347.class,
			Radio93553.class,
			Radio95573.class,
			Radio122041.class,
			Radio138777.class,
			Rss22151.class,
			Rss22170.class,
	};

	/**
	 * Kept in the same order and length as SCREENS; setContentView reads SCREEN_TITLES[i] for
	 * every i below SCREENS.length, so a shorter array throws there.
	 */
	private static final int[] SCREEN_TITLES = {
			R.string.Radio6119_activity_title,
			R.string.Radio6120_activity_title,
			R.string.Radio6121_activity_title,
			R.string.Radio6122_activity_title,
			R.string.Radio6123_activity_title,
			R.string.Radio6124_activity_title,
			R.string.Radio6125_activity_title,
			R.string.Radio6126_activity_title,
			R.string.Radio6127_activity_title,
			R.string.Radio6128_activity_title,
			R.string.Radio6129_activity_title,
			R.string.Radio6130_activity_title,
			R.string.Radio6131_activity_title,
			R.string.Radio6132_activity_title,
			R.string.Radio6133_activity_title,
			R.string.Radio6134_activity_title,
			R.string.Radio6135_activity_title,
			R.string.Radio6136_activity_title,
			R.string.Radio6137_activity_title,
			R.string.Radio6138_activity_title,
			R.string.Radio6139_activity_title,
			R.string.Radio6140_activity_title,
			R.string.Radio8517_activity_title,
			R.string.Radio8518_activity_title,
			R.string.Radio12048_activity_title,
			R.string.Radio32379_activity_title,
			R.string.Radio32380_activity_title,
			R.string.Radio32381_activity_title,
			R.string.Radio32382_activity_title,
			R.string.Radio32383_activity_title,
			R.string.Radio32384_activity_title,
			R.string.Radio32385_activity_title,
			R.string.Radio32386_activity_title,
			R.string.Radio32387_activity_title,
			R.string.Radio33496_activity_title,
			R.string.Radio83347_activity_title,
			R.string.Radio93553_activity_title,
			R.string.Radio95573_activity_title,
			R.string.Radio122041_activity_title,
			R.string.Radio138777_activity_title,
			R.string.Rss22151_activity_title,
			R.string.Rss22170_activity_title,
	};

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.activity_000);
		// One slot more than SCREENS so that the email title comes last: with 42 screens, rows 0
		// to 41 are screens and row 42 is the email action.
		String[] titles = new String[SCREENS.length + 1];
		for (int i = 0; i < SCREENS.length; i++)
		{
			titles[i] = getString(SCREEN_TITLES[i]);
		}
		titles[SCREENS.length] = getString(R.string.Email3490_activity_title);
		ListView list = (ListView) findViewById(R.id.list);
		list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, titles));
		list.setOnItemClickListener(this);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id)
	{
		// The adapter holds SCREENS.length + 1 titles, so the only position not below
		// SCREENS.length is the appended email row.
		if (position < SCREENS.length)
		{
			startActivity(new Intent(this, SCREENS[position]));
		}
		else
		{
			new Email3490().runIntent(this);
		}
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	/**
	 * The empty parent list and the false from isParentReachable both say that no screen sits
	 * above this one.
	 */
	@Override
	public String[] getParentClassNamesArray()
	{
		return new String[0];
	}

	@Override
	protected boolean isParentReachable()
	{
		return false;
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.app_name);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Home";
	}
}
