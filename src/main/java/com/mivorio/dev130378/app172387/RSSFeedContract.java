package com.mivorio.dev130378.app172387;

import android.net.Uri;

/**
 * The URIs of RSSFeedProvider's two tables. Column names are written out where they are used.
 */
public final class RSSFeedContract {

    private static final Uri BASE_URI = Uri.parse("content://com.mivorio.dev130378.app172387.provider.RSSFeed");

    private RSSFeedContract() {
    }

    /**
     * rssfeed_channel: one row per feed.
     */
    public static final class ChannelsTable {

        public static final Uri CONTENT_URI = Uri.withAppendedPath(BASE_URI, "channels");

        private ChannelsTable() {
        }
    }

    /**
     * rssfeed_entry: the items of every feed.
     */
    public static final class ItemsTable {

        public static final Uri CONTENT_URI = Uri.withAppendedPath(BASE_URI, "entries");

        private ItemsTable() {
        }
    }
}
