/*
 * Pages through a channel's items, building one RSSContentFragment per cursor row from its title,
 * link, content chosen by extractContent, a relative publication time and the inherited
 * openLinkInApp flag. RSSContentActivity drives it: onCreate calls createPager and createAdapter,
 * and menu creation calls getMenuResId.
 */
package com.mivorio.dev130378.app172387;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;

import java.util.Date;

public class RSSClassicContentActivity extends RSSContentActivity {

    public final class ClassicPagerAdapter extends CursorPagerAdapter {

        public ClassicPagerAdapter(Context context, FragmentManager fm) {
            super(context, fm);
        }

        @Override
        public final Fragment createFragment(Cursor cursor) {

            String title = cursor.getString(cursor.getColumnIndexOrThrow("title"));
            String link = cursor.getString(cursor.getColumnIndexOrThrow("link"));
            String content = extractContent(cursor);

            String timeString = "";
            String pubDateStr = cursor.getString(cursor.getColumnIndexOrThrow("pubdate"));
            // An empty or unparsable pubdate leaves timeString empty; otherwise DateUtils formats
            // the gap between the publication date and now.
            if (pubDateStr != null && !pubDateStr.equals("")) {
                Date pubDate = DateUtils.parseDate(pubDateStr);
                // Taken when the fragment is built, so the age shown stays fixed while that page
                // lives.
                Date boundaryDate = new Date();
                if (pubDate != null) {
                    timeString = DateUtils.formatTimeDifference(pubDate, boundaryDate);
                }
            }

            RSSContentFragment contentFragment = RSSContentFragment.newInstance(title, link,
                    content, timeString, openLinkInApp);
            return contentFragment;
        }
    }

    @Override
    protected final CursorPagerAdapter createAdapter() {
        return new ClassicPagerAdapter(this, getSupportFragmentManager());
    }

    @Override
    protected final ViewPager createPager() {
        // The pager in rss_details_main must be a WebViewPager or this cast throws.
        return (WebViewPager) findViewById(R.id.pager);
    }

    @Override
    protected final int getMenuResId() {
        // Reads the link of the page on screen when the menu is built; the menu with refresh is
        // chosen only when links open in app and that link is non-empty, and any other case gets
        // the no-refresh menu.
        String link = "";
        Cursor cursor = pagerAdapter.getCursor();
        if (cursor != null && pager != null && cursor.moveToPosition(pager.getCurrentItem())) {
            link = cursor.getString(cursor.getColumnIndexOrThrow("link"));
        }

        if (!openLinkInApp || link == null || link.equals("")) {
            return R.menu.rss_content_options_menu_no_refresh;
        } else {
            return R.menu.rss_content_options_menu;
        }
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "RSS Content";
    }

    @Override
    public String[] getParentClassNamesArray() {
        return new String[0];
    }

    @Override
    protected boolean isDetailActivity() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        return true;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.rss_details_main);
    }
}
