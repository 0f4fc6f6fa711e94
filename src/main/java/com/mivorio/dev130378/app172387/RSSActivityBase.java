/*
 * Shows the items of one feed channel in a list and keeps them fresh by starting RssService, then
 * follows its progress through two broadcast receivers. onCreate reads the feed URL, registers the
 * start receiver, calls refreshFeed and starts a cursor loader over the channel's items; onResume
 * repeats the registration and refresh, and onPause undoes both and stops the service. refreshFeed
 * inserts the channel row to learn channelId, decides whether a fetch is due, clears last_update
 * and registers the response receiver, which writes the current date back when the fetch ends.
 * Item clicks open a subclass-chosen activity or the browser, and shares go through a chooser.
 */
package com.mivorio.dev130378.app172387;

import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.view.MenuItemCompat;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.util.Calendar;
import java.util.Date;

public abstract class RSSActivityBase extends MivorioRecyclerActivity implements LoaderManager.LoaderCallbacks<Cursor>, RssItemAdapter.ItemClickListener, RssItemAdapter.ItemShareListener {

    /**
     * The starting-action branch reacts to any URL; other broadcasts are acted on only when their
     * URL equals this activity's feedUrl. A broadcast with STARTING false ends the refresh,
     * unregisters this receiver so refreshFeed may run again, and stamps last_update.
     */
    public class RSSResponseReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String feedURL = intent.getStringExtra("URL");
            boolean started = intent
                    .getBooleanExtra("STARTING", false);

            if (intent.getAction().equals(
                    "com.mivorio.dev130378.app172387.intent.action.FEED_STARTING")) {
                startRefreshing();

            } else if (feedURL != null && feedURL.equals(feedUrl)) {
                if (!started) {
                    stopRefreshing();

                    unregisterResponseReceiver();

                    // update the channel's last updated date to now
                    String dateStr = DateUtils.getCurrentDateString();

                    ContentResolver resolver = getContentResolver();

                    ContentValues values = new ContentValues();
                    values.put("last_update", dateStr);

                    // Writing the current date here is what lets refreshFeed(false) skip automatic
                    // fetches for the next five minutes.
                    resolver.update(RSSFeedContract.ChannelsTable.CONTENT_URI,
                            values, "_id=?", new String[]{"" + channelId});

                } else {
                    startRefreshing();
                }
            }
        }
    }

    /**
     * Set per instance in onCreate, and both receivers compare against it.
     */
    private String feedUrl;
    /**
     * Null until onCreateOptionsMenu runs; while null, startRefreshing only records the request in
     * refreshing, and the menu callback replays it once the item exists.
     */
    private MenuItem refreshMenuItem;
    private boolean refreshing;

    /**
     * -1 means unset; onCreate replaces it with AppColors.getDefaultColor, and onItemClick passes
     * it to AppColors.getAppName for the detail screen's title.
     */
    int feedListId = -1;

    /**
     * Set while a fetch started by refreshFeed is awaited; refreshFeed returns early while it is
     * non-null, so this activity requests one fetch at a time.
     */
    private RSSResponseReceiver responseReceiver;

    private RSSStartReceiver startReceiver;
    /**
     * Row id of the channel, -1 until refreshFeed reads its row; used in the item loader's
     * selection, in both last_update updates and in the extras sent to the detail screen.
     */
    private long channelId = -1;

    /**
     * The null check stops onCreate followed by onResume from registering a second receiver;
     * onPause unregisters and nulls it so the next onResume registers anew.
     */
    private void registerStartReceiver() {
        if (startReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev130378.app172387.intent.action.FEED_STARTING");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            startReceiver = new RSSStartReceiver();
            registerReceiver(startReceiver, filter);
        }
    }

    /**
     * Must return one of the LinkOpenMode constants; any other value leaves onItemClick with
     * nothing to launch.
     */
    protected abstract int getLinkOpenMode();

    @Override
    public final void onItemClick(final Cursor cursor, final int positionClicked) {
        if (positionClicked >= 0) {
            String link = cursor.getString(cursor.getColumnIndexOrThrow("link"));
            Intent intent = null;
            switch (getLinkOpenMode()) {
                case RSSActivityBase.LinkOpenMode.DETAIL_VIEW: {
                    intent = new Intent(this, getListActivityClass());
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.putExtra("OPEN_LINK_IN_APP", false);
                    break;
                }
                case RSSActivityBase.LinkOpenMode.IN_APP_BROWSER: {
                    intent = new Intent(this, getListActivityClass());
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.putExtra("OPEN_LINK_IN_APP", true);
                    break;
                }
                case RSSActivityBase.LinkOpenMode.EXTERNAL_BROWSER: {
                    try {
                        BrowserLauncher.openUrl(this, link);
                    } catch (ActivityNotFoundException e) {
                        Toast.makeText(this, R.string.error_loading_url, Toast.LENGTH_SHORT).show();
                    }
                    break;
                }
            }

            if (intent != null) {
                // POSITION becomes the pager page in RSSContentActivity, which lines up because
                // both screens load this channel's items with the same selection and no sort
                // order.
                intent.putExtra("POSITION", positionClicked);
                intent.putExtra("CHANNELID", channelId);
                intent.putExtra("FEED_LIST_ACTIVITY_TITLE", AppColors.getAppName(this, feedListId));
                intent.putExtra("SUPPRESS_ADMOB", false);
                intent.putExtra("SUPPRESS_ADS", false);
                intent.putExtra("UP_INTENT", getUpIntent());
                intent.putExtra("ONLY_SHOW_ITEMS_IN_FEED", false);
                intent.putExtra("ThemeResourceId", getThemeResourceId());
            }

            if (intent != null) {
                try {
                    ActivityLauncher.launch(this, intent);
                } catch (ActivityNotFoundException e) {

                }
            }
        }
    }

    /**
     * showProgress true comes from the refresh menu item and always fetches; false comes from
     * onCreate and onResume and fetches only when last_update is empty, unparsable, or more than
     * five minutes old. Example: last_update 10:00 at 10:04 gives an elapsed date of 10:05, after
     * now, so no fetch; at 10:06 it is before now, so a fetch starts.
     */
    public final void refreshFeed(boolean showProgress) {
        if (responseReceiver != null) {
            return;
        }

        if (feedUrl == null || feedUrl.equals("")) {
            return;
        }

        ContentResolver resolver = getContentResolver();

        ContentValues values = new ContentValues();
        values.put("title", feedUrl);
        values.put("link", feedUrl);

        // The returned URI both gives channelId and is queried next for that row's last_update.
        Uri newUri = resolver.insert(RSSFeedContract.ChannelsTable.CONTENT_URI,
                values);
        // Parsed back below with DateUtils.parseDate, so both sides of the five-minute comparison
        // go through the same string format.
        String dateStr = DateUtils.getCurrentDateString();

        boolean needsUpdate = true;

        Cursor cursor = resolver.query(newUri, null, null, null, null);
        if (cursor != null && cursor.moveToFirst()) {

            channelId = ContentUris.parseId(newUri);

            if (!showProgress) {
                // refresh only when the last update is more than 5 minutes old

                String channelLastFetchDate = cursor
                        .getString(cursor
                                .getColumnIndexOrThrow("last_update"));
                needsUpdate = channelLastFetchDate == null
                        || channelLastFetchDate.equals("");
                if (!needsUpdate) {
                    Date lastFetchDate = DateUtils.parseDate(channelLastFetchDate);
                    if (lastFetchDate != null) {
                        Calendar elapsedCalendar = Calendar.getInstance();
                        elapsedCalendar.setTime(lastFetchDate);
                        elapsedCalendar.add(Calendar.MINUTE, 5);
                        Date elapsedDate = elapsedCalendar.getTime();

                        Date currentDate = DateUtils.parseDate(dateStr);

                        // Starting at -1 means a failed parse of either date counts as stale and
                        // triggers a fetch.
                        int compareResult = -1;

                        if (elapsedDate != null && currentDate != null) {
                            compareResult = elapsedDate.compareTo(currentDate);
                        }

                        needsUpdate = compareResult < 0;
                    } else {
                        needsUpdate = true;
                    }
                }
            }
            cursor.close();
        } else {
            // No row came back, so no fetch starts and channelId keeps its previous value.
            needsUpdate = false;
        }

        if (needsUpdate) {

            if (!showProgress) {
                // Only automatic refreshes call showLoadingState; a menu refresh shows progress
                // through the action view that RSSStartReceiver sets on FEED_STARTING.
                showLoadingState();
            }

            IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev130378.app172387.intent.action.FEED_PROCESSED");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            // Registered before the service starts so the FEED_PROCESSED broadcast has a listener,
            // and its presence blocks re-entry at the top of this method.
            responseReceiver = new RSSResponseReceiver();
            registerReceiver(responseReceiver, filter);

            // Emptying last_update marks the channel as unfetched, so if the fetch is cut short
            // the next automatic refresh retries at once; RSSResponseReceiver writes the real date
            // on completion.
            ContentValues clearDateValues = new ContentValues();
            clearDateValues.put("last_update", "");

            resolver.update(RSSFeedContract.ChannelsTable.CONTENT_URI, clearDateValues, "_id=?",
                    new String[]{"" + channelId});

            Intent rssIntent = new Intent(this, RssService.class);
            rssIntent.putExtra("URL", feedUrl);
            rssIntent.putExtra("CHANNEL_ID", channelId);
            rssIntent.putExtra("MEDIA_SUPPORT", isMediaSupported());
            rssIntent.putExtra("REMOVE_ITEMS_NOT_IN_FEED", false);
            startService(rssIntent);
        } else {
            unregisterResponseReceiver();
        }
    }

    protected abstract String getFeedUrl();

    @Override
    public final void onItemShare(Cursor cursor, int positionClicked) {
        if (positionClicked >= 0) {
            Intent sharingIntent = new Intent(Intent.ACTION_SEND);
            sharingIntent.setType("text/plain");
            String link = cursor.getString(cursor.getColumnIndexOrThrow("link"));
            String shareBody = cursor.getString(cursor.getColumnIndexOrThrow("title"));
            sharingIntent.putExtra(Intent.EXTRA_TEXT, shareBody != null && !shareBody.equals("") ? shareBody + ": " + link : link);
            startActivity(Intent.createChooser(sharingIntent, getString(R.string.share_using)));
        }
    }

    protected abstract boolean isMediaSupported();

    protected abstract String getAnalyticsType();

    protected abstract String getAnalyticsTitle();

    /**
     * Called from stopRefreshing, which runs both when a fetch completes and on each onPause.
     */
    protected abstract void onRefreshFinished();

    protected abstract void showLoadingState();

    @Override
    protected String getActivityTitleForAnalytics() {
        return getAnalyticsTitle();
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return getAnalyticsType();
    }

    protected abstract Class<?> getListActivityClass();

    protected abstract Intent getUpIntent();

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    protected abstract int getThemeResourceId();

    /**
     * Nulling the field is what lets refreshFeed request another fetch.
     */
    protected final void unregisterResponseReceiver() {
        if (responseReceiver != null) {
            unregisterReceiver(responseReceiver);
            responseReceiver = null;
        }
    }

    /**
     * With the menu built, shows the progress action view now and clears the pending flag;
     * otherwise sets refreshing so onCreateOptionsMenu replays this call.
     */
    protected final void startRefreshing() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            refreshing = false;
        } else {
            refreshing = true;
        }
    }

    protected final void stopRefreshing() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        onRefreshFinished();
        refreshing = false;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Read once here; later refreshes and both receivers compare against this cached value.
        feedUrl = getFeedUrl();

        if (feedListId == -1) {
            feedListId = AppColors.getDefaultColor(this);
        }

        registerStartReceiver();

        // Runs before initLoader because onCreateLoader builds its selection from channelId, which
        // refreshFeed sets from the channel row.
        refreshFeed(false);

        if (feedUrl != null && !feedUrl.equals("")) {
            // Loader id 1 is the only id onLoadFinished handles.
            getSupportLoaderManager().initLoader(1, null, this);
        }
        AdLoader.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));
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

        // Uses channelId as it stands when the loader is created; the CursorLoader keeps these
        // arguments, so later refreshes do not change them.
        String selection = "channel_id = ?";
        String[] selectionArgs = {Long.toString(channelId)};

        return new CursorLoader(this,
                RSSFeedContract.ItemsTable.CONTENT_URI,
                projection, selection, selectionArgs, null);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Any start request that arrived before the menu existed is applied here through the
        // refreshing flag.
        refreshMenuItem = menu.findItem(R.id.refresh);

        if (refreshing) {
            startRefreshing();
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        int id = loader.getId();
        switch (id) {
            case 1:
                swapCursor(cursor);
                break;
        }

    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        swapCursor(null);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.refresh: {
                // Passing true skips the five-minute check and forces a fetch unless one is
                // already pending.
                refreshFeed(true);
                return true;
            }
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Unregisters both receivers, clears progress and stops RssService, so an interrupted fetch
     * never reports back; since refreshFeed cleared last_update, the refreshFeed(false) call in
     * onResume then fetches again.
     */
    @Override
    protected void onPause() {

        super.onPause();

        if (startReceiver != null) {
            unregisterReceiver(startReceiver);
            startReceiver = null;
        }
        // Unregister the receiver
        unregisterResponseReceiver();
        stopRefreshing();

        stopService(new Intent(this, RssService.class));
    }

    @Override
    protected void onResume() {
        super.onResume();

        registerStartReceiver();
        refreshFeed(false);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * Int constants returned by getLinkOpenMode; values() returns a copy of MODES so callers
     * cannot change it.
     */
    public static final class LinkOpenMode {

        public static final int DETAIL_VIEW = 1;
        public static final int IN_APP_BROWSER = 2;
        public static final int EXTERNAL_BROWSER = 3;

        private static final int[] MODES = {DETAIL_VIEW,
                IN_APP_BROWSER, EXTERNAL_BROWSER};

        protected LinkOpenMode() {
        }

        public static int[] values() {
            return MODES.clone();
        }

    }

    /**
     * Registered while the activity is running; turns on the refresh indicator when a broadcast
     * names this activity's feed URL, for menu and automatic refreshes alike.
     */
    public class RSSStartReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String feedURL = intent.getStringExtra("URL");
            if (feedURL != null && feedURL.equals(feedUrl)) {
                startRefreshing();
            }
        }
    }
}
