/*
 * Shows the RSS feed whose URL is in the Rss22170_rss_feed_url string as a grid list built on
 * RSSActivityBase, which this class configures only through overrides returning fixed values or
 * resources. onCreate connects the swipe_container pull gesture to refreshFeed(true), and
 * showLoadingState and onRefreshFinished switch that spinner on and off. Until onCreate finds the
 * view, or if the layout lacks it, both spinner methods do nothing.
 */
package com.mivorio.dev130378.app172387;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;

public class Rss22170 extends RSSActivityBase
{
	/**
	 * Static, so getItemBindingUtils creates one instance on first call and every Rss22170
	 * activity in the process then shares it.
	 */
	private static DefaultItemBindingUtils itemBindingUtils;
	/**
	 * Static and shared by all instances; isParentReachable checks it against this activity with
	 * the "material" key.
	 */
	private static MivorioActivity.ParentChecker parentReachabilityChecker = new MivorioActivity.ParentChecker();
	private boolean mediaSupported = true;

	/**
	 * Not final and package-visible, so code in this package can change what getLinkOpenMode
	 * reports; it starts as DETAIL_VIEW.
	 */
	int linkOpenMode = RSSActivityBase.LinkOpenMode.DETAIL_VIEW;
	@Override
	final protected boolean isMediaSupported()
	{
		// Returns the same flag that createAdapter passes to FeedAdapter, so changing mediaSupported
		// affects both.
		return mediaSupported;
	}

	@Override
	final protected String getFeedUrl()
	{
		return getString(R.string.Rss22170_rss_feed_url);
	}

	/**
	 * Null until onCreate finds swipe_container, and stays null if the layout has no such view,
	 * which is why each use checks for null first.
	 */
	private SwipeRefreshLayout swipeRefresh;
	
	@Override
	protected RecyclerView.Adapter createAdapter()
	{
		// Built anew on each call, so the adapter takes whatever mediaSupported holds at that
		// moment.
		return new FeedAdapter(this, this, this, mediaSupported, "16:9");
	}

	@Override
	final protected String getAnalyticsType()
	{
		return "RSS";
	}

	@Override
	final protected String getAnalyticsTitle()
	{
		return getString(R.string.Rss22170_activity_title);
	}

	@Override
	final protected void onRefreshFinished()
	{
		if (null != swipeRefresh)
		{
			swipeRefresh.setRefreshing(false);
		}
	}
	
	@Override
	final protected void showLoadingState()
	{
		if (null != swipeRefresh)
		{
			swipeRefresh.setRefreshing(true);
		}
	}
	
	@Override
	final protected int getLinkOpenMode()
	{
		return linkOpenMode;
	}

	@Override
	protected float getDecorationSize()
	{
		return 4.0f;
	}
	
	@Override
	protected int getDecorationType()
	{
		return 1;
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}
	
	@Override
	public ItemBindingUtils getItemBindingUtils()
	{
		if (null == itemBindingUtils)
		{
			itemBindingUtils = new DefaultItemBindingUtils();
		}
		return itemBindingUtils;
	}
	
	@Override
	protected int getLayoutColumns()
	{
		return 4;
	}

	@Override
	protected boolean getLayoutMatchNaturalSpanSize()
	{
		return true;
	}

	@Override
	protected float getLayoutMaxSpanSize()
	{
		return 0;
	}

	@Override
	protected int getLayoutMaxSpansLandscape()
	{
		return 5;
	}

	@Override
	protected int getLayoutMaxSpansPortrait()
	{
		return 4;
	}

	@Override
	protected float getLayoutMinSpanSize()
	{
		return 180;
	}

	@Override
	protected int getLayoutMinSpans()
	{
		return 4;
	}

	@Override
	protected int getLayoutStyle()
	{
		return 0;
	}
	
	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	final protected Class<?> getListActivityClass()
	{
		return RSSClassicContentActivity.class;
	}
	
	@Override
	final protected Intent getUpIntent()
	{
		return AppColors.createIntent(this, Rss22170.class);
	}

	@Override
	protected boolean isParentReachable()
	{
		return parentReachabilityChecker.isReachable(this, "material");
	}
	
	@Override
	final protected int getThemeResourceId()
	{
		return R.style.ActivityTheme_Rss22170;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		setToolbarTitle(R.string.Rss22170_activity_title);

		// findViewById sees the view only if a content view holding swipe_container is in place
		// once super.onCreate returns.
		swipeRefresh = (SwipeRefreshLayout)findViewById(R.id.swipe_container);
		if (null != swipeRefresh)
		{
			swipeRefresh.setOnRefreshListener(
					new SwipeRefreshLayout.OnRefreshListener()
			{
				@Override
				public final void onRefresh()
				{
					// Starts the refresh with true; clearing the spinner is left to
					// onRefreshFinished.
					refreshFeed(true);
				}
			});
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Inflating before calling super means super sees these items already in the menu, and its
		// return value decides whether the menu is shown.
		getMenuInflater().inflate(R.menu.rss_list_options_menu, menu);

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState)
	{
		super.onSaveInstanceState(savedInstanceState);
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.rss_main);
	}
}
