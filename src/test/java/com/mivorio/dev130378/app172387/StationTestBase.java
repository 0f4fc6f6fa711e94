/*
 * Holds the per-test state the station tests share and the helpers they use to reach it. A
 * subclass passes its screen class to the constructor. Before each test, open() builds a new Host,
 * opens that screen and looks up the AudioService, so each test starts from a fresh screen and
 * service. The helpers look up string arrays named after the screen class, lay out the track list
 * to get a row's view, drive context menus and buttons, and read the cache service's state for a
 * track's file name.
 */
package com.mivorio.dev130378.app172387;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Before;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.Arrays;

/**
 * What the station tests share: each test opens its station from the home screen.
 */
public abstract class StationTestBase
{
	protected final Class<? extends Activity> stationClass;
	protected Host host;
	protected Activity station;
	protected AudioService audio;

	protected StationTestBase(Class<? extends Activity> stationClass)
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

	protected String[] array(String name)
	{
		// Names are '<screen simple name>_<name>', for example Radio6119_track_titles for
		// array("track_titles") on Radio6119; an unknown name gives id 0, which getStringArray
		// rejects with an exception.
		return station.getResources().getStringArray(station.getResources().getIdentifier(
				stationClass.getSimpleName() + "_" + name, "array", station.getPackageName()));
	}

	/** The index of the first track of the given type. */
	protected int track(String type)
	{
		// Returns -1 when no track has that type, and row() can't turn -1 into a view.
		return Arrays.asList(array("track_types")).indexOf(type);
	}

	protected View row(int position)
	{
		RecyclerView list = (RecyclerView) station.findViewById(R.id.recycler);
		// The list is measured and laid out at 480 by 4000 before each lookup so its rows get view
		// holders; a row past that height has none, and findViewHolderForAdapterPosition returns
		// null.
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 4000);
		return list.findViewHolderForAdapterPosition(position).itemView;
	}

	/** Long-presses the row and chooses the context-menu entry with that title. */
	protected void chooseFromContextMenu(int position, int titleId) throws Exception
	{
		ContextMenuBuilder menu = new ContextMenuBuilder(station);
		row(position).createContextMenu(menu);
		MenuItem chosen = null;
		for (int i = 0; i < menu.size(); i++)
		{
			// Titles are compared with the localized string; if several match the last one wins,
			// and if none match, null is passed on.
			if (menu.getItem(i).getTitle().toString().equals(station.getString(titleId)))
			{
				chosen = menu.getItem(i);
			}
		}
		station.onContextItemSelected(chosen);
		host.run();
	}

	/** The text of a view of the track-info dialog. */
	protected String dialogText(int id)
	{
		// Reads the most recent dialog Robolectric recorded, so it must follow the menu choice
		// that opened it.
		return ((TextView) ShadowDialog.getLatestDialog().findViewById(id)).getText().toString();
	}

	protected void click(int id) throws Exception
	{
		station.findViewById(id).performClick();
		host.run();
	}

	protected String text(int id)
	{
		return ((TextView) station.findViewById(id)).getText().toString();
	}

	protected CacheItem cached(int position)
	{
		// Cache entries are keyed by the track's entry in track_files, the same key cachedFile
		// uses to get the path.
		return host.service(AudioCacheService.class).getCacheItem(array("track_files")[position]);
	}

	protected File cachedFile(int position)
	{
		return new File(host.service(AudioCacheService.class).getCachedPath(array("track_files")[position]));
	}

	protected static MenuItem itemOf(ContextMenuBuilder menu, int groupId)
	{
		// Returns the first item in that group, or null if none has it.
		for (int i = 0; i < menu.size(); i++)
		{
			if (menu.getItem(i).getGroupId() == groupId)
			{
				return menu.getItem(i);
			}
		}
		return null;
	}
}
