/*
 * Base for screens that page through one channel's items in a ViewPager. onCreate reads the extras
 * set by RSSActivityBase.onItemClick, builds the pager and adapter through subclass hooks and then
 * starts loader 1; onLoadFinished hands the cursor to the adapter and jumps to the clicked
 * position. Subclasses supply the pager, the adapter and the menu resource, while this class adds
 * a share item and handles Up and share.
 */
package com.mivorio.dev130378.app172387;

import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;

public abstract class RSSContentActivity extends MivorioActivity implements 
		LoaderManager.LoaderCallbacks<Cursor>, ViewPager.OnPageChangeListener {

    /**
     * Returns the first non-empty of content, description and summary, in that order, or an empty
     * string when summary is null. Example: content empty, description null, summary "Short"
     * returns "Short".
     */
    protected static String extractContent(Cursor cursor) {
        String description = cursor.getString(cursor
                .getColumnIndexOrThrow("content"));
        if (description == null || description.equals("")) {
            description = cursor.getString(cursor
                    .getColumnIndexOrThrow("description"));
        }
        if (description == null || description.equals("")) {
            description = cursor.getString(cursor
                    .getColumnIndexOrThrow("summary"));

            if (description == null) {
                description = "";
            }
        }
        return description;
    }

    String feedTitle = "";
    /**
     * Read by subclasses; RSSClassicContentActivity passes it to each fragment and uses it to
     * choose the menu.
     */
    boolean openLinkInApp = false;
    protected ViewPager pager;
    protected CursorPagerAdapter pagerAdapter;
    private long channelId = 0;
    /**
     * The clicked index from the list; it is not updated on page changes.
     */
    private int position = -1;
    int lastPosition = -1;
    private Intent upIntent;
    private boolean onlyShowItemsInFeed = false;
    private boolean suppressAdmob;
    private boolean suppressAds;

    protected abstract CursorPagerAdapter createAdapter();

    protected abstract ViewPager createPager();

    protected abstract int getMenuResId();

    @Override
    protected String getActivityTitleForAnalytics() {
        return feedTitle;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    public void onClick(View v) {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            // Without POSITION the first page is shown; without CHANNELID the id is -1.
            position = extras.getInt("POSITION", 0);
            channelId = extras.getLong("CHANNELID", -1);

            feedTitle = extras.getString("FEED_LIST_ACTIVITY_TITLE");
            openLinkInApp = extras.getBoolean("OPEN_LINK_IN_APP", false);

            suppressAdmob = extras.getBoolean("SUPPRESS_ADMOB", false);
            suppressAds = extras.getBoolean("SUPPRESS_ADS", false);

            upIntent = extras.getParcelable("UP_INTENT");

            onlyShowItemsInFeed = extras.getBoolean("ONLY_SHOW_ITEMS_IN_FEED", false);
        }

        // Bundle.getString gives null when the key is absent, and the toolbar title and analytics
        // title expect a string.
        if (feedTitle == null) {
            feedTitle = "";
        }

        setToolbarTitle(feedTitle);

        pager = createPager();

        // Keeps two pages on each side of the current one alive.
        pager.setOffscreenPageLimit(2);

        pagerAdapter = createAdapter();

        pager.setAdapter(pagerAdapter);
        pager.setOnPageChangeListener(this);

        // Runs after the pager and adapter exist because onLoadFinished needs both to show data
        // and move to position.
        getSupportLoaderManager().initLoader(1, null, this);

        if (!suppressAds) {
            AdLoader.load(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdSettings.AdPlacement.CONTENT, suppressAdmob);
        }
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        if (!suppressAds) {
            AdLoader.load(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdSettings.AdPlacement.CONTENT, suppressAdmob);
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        String[] projection = new String[]{"_id",
                "title",
                "summary",
                "description",
                "content",
                "link",
                "media_link",
                "pubdate",
                "_data",
                "thumb"
        };

        String selection = "channel_id = ?";
        String channelIdString = Long.toString(channelId);
        String[] selectionArgs = new String[]{channelIdString};

        // When set, narrows the query to items whose last_update is at or after the date stored
        // under the channel id in the RssRefreshDates preferences; with no stored date all of the
        // channel's items load.
        if (onlyShowItemsInFeed) {
            SharedPreferences prefs = getSharedPreferences("com.mivorio.dev130378.app172387.RssRefreshDates", MODE_PRIVATE);

            String lastUpdateDate = null;

            if (prefs != null) {
                lastUpdateDate = prefs.getString(channelIdString, null);
            }

            if (lastUpdateDate != null) {
                selection += " AND last_update >= ?";
                selectionArgs = new String[]{channelIdString, lastUpdateDate};
            }
        }

        return new CursorLoader(this,
                RSSFeedContract.ItemsTable.CONTENT_URI,
                projection, selection, selectionArgs, null);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // The subclass picks the resource each time the menu is built, so its choice can follow
        // the page on screen.
        getMenuInflater().inflate(getMenuResId(), menu);

        MenuItem shareItem = menu.add(Menu.NONE, R.id.share, Menu.NONE,
                R.string.options_menu_share);

        if (shareItem != null) {
            shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            if (shareItem != null) {
                int shareDrawable = R.drawable.ic_share_black_24dp;

                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(shareDrawable);
            }
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        int id = loader.getId();
        switch (id) {
            case 1:
                if (pagerAdapter != null) {
                    pagerAdapter.swapCursor(cursor);
                }
                if (pager != null) {
                    // Applied on every load, so a reload returns the pager to the clicked item
                    // rather than staying on the page being viewed.
                    pager.setCurrentItem(position, false);
                }
                break;
        }

    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        pagerAdapter.swapCursor(null);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home: {
                // Without an UP_INTENT extra, Up falls through to the superclass.
                if (upIntent != null) {
                    ActivityLauncher.launch(this, upIntent);
                    return true;
                } else {
                    break;
                }
            }
            case R.id.share: {
                Cursor cursor = null;
                // Moves the adapter's cursor to the current page and shares "title: link", or the
                // link alone when the title is empty, without a chooser; an empty cursor shares
                // nothing, yet the item still counts as handled.
                int currentItem = pager.getCurrentItem();
                Intent sharingIntent = null;
                if (currentItem >= 0) {
                    cursor = pagerAdapter.getCursor();
                    if (cursor != null && cursor.getCount() > 0) {
                        cursor.moveToPosition(currentItem);
                        String subjectText = cursor.getString(cursor
                                .getColumnIndexOrThrow("title"));
                        String shareBody = cursor.getString(cursor
                                .getColumnIndexOrThrow("link"));
                        sharingIntent = new Intent(Intent.ACTION_SEND);
                        sharingIntent.setType("text/plain");
                        String shareText = subjectText != null && !subjectText.equals("") ? subjectText + ": " : "";
                        shareText += shareBody;
                        sharingIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                    }
                }

                if (sharingIntent != null) {
                    startActivity(sharingIntent);
                }

                return true;
            }
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * The parameter hides the position field, and the empty body means page changes are not
     * recorded.
     */
    @Override
    public final void onPageSelected(int position) {
    }

    @Override
    public final void onPageScrolled(int position, float offset, int offsetPixels) {
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    public final void onPageScrollStateChanged(int state) {

    }
}
