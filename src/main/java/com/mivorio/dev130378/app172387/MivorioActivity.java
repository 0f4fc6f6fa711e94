package com.mivorio.dev130378.app172387;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import java.util.HashMap;
import java.util.Map;

/**
 * Base of every screen: theme, layout hook, toolbar with its title, and Up navigation to the
 * first parent class named by getParentClassNamesArray that exists.
 */
public abstract class MivorioActivity extends AppCompatActivity
{
	/**
	 * Walks through the parent activity names, checking if they exist. The answer is kept per key.
	 */
	public static class ParentChecker
	{
		private final Map<String, Boolean> results = new HashMap<String, Boolean>();

		public ParentChecker()
		{}

		/**
		 * @return True if a parent name was found
		 */
		public boolean isReachable(MivorioActivity activity, String key)
		{
			Boolean result = results.get(key);
			if (result == null)
			{
				result = activity.findParentClass() != null;
				results.put(key, result);
			}
			return result;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		int themeId = getThemeResourceId();
		if (themeId != 0)
		{
			setTheme(themeId);
		}
		super.onCreate(savedInstanceState);
		NetworkState.init(this);
		setContentView();
		if (isToolbarEnabled())
		{
			Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
			if (toolbar != null)
			{
				setSupportActionBar(toolbar);
			}
		}
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null)
		{
			actionBar.setDisplayHomeAsUpEnabled(isDetailActivity() || isParentReachable());
		}
	}

	protected abstract void setContentView();

	protected abstract boolean isToolbarEnabled();

	protected abstract boolean isDetailActivity();

	public abstract String[] getParentClassNamesArray();

	protected abstract boolean isParentReachable();

	protected abstract String getActivityTitleForAnalytics();

	protected abstract String getActivityTypeForAnalytics();

	protected int getThemeResourceId()
	{
		return getIntent().getIntExtra("ThemeResourceId", 0);
	}

	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	/**
	 * Called with a toolbar and a text colour once a swatch is known; -1 means no swatch.
	 */
	protected void onToolbarSwatchReady(int color, int textColor)
	{}

	/**
	 * Ads are loaded late through this hook; the ad stand-in never calls it.
	 */
	public void onDelayedAdLoad()
	{}

	public void setToolbarTitle(int resId)
	{
		setToolbarTitle(getString(resId));
	}

	public void setToolbarTitle(CharSequence title)
	{
		setTitle(title);
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null)
		{
			actionBar.setTitle(title);
		}
	}

	/**
	 * Subclasses inflate their own menu and hand it on here; the result shows the menu.
	 */
	public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean show)
	{
		return show;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		if (item.getItemId() == android.R.id.home)
		{
			Class<?> parent = findParentClass();
			if (parent != null)
			{
				Intent intent = new Intent(this, parent);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
				startActivity(intent);
			}
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	private Class<?> findParentClass()
	{
		String[] names = getParentClassNamesArray();
		if (names != null)
		{
			for (String name : names)
			{
				try
				{
					return Class.forName(name);
				}
				catch (ClassNotFoundException e)
				{
					// try the next name
				}
			}
		}
		return null;
	}
}
