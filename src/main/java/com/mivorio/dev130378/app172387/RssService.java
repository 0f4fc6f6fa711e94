package com.mivorio.dev130378.app172387;

import android.app.IntentService;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.util.Log;
import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Fetches one RSS 2.0 feed (extra URL) and writes its items as entries of channel CHANNEL_ID
 * through RSSFeedProvider, then fetches the thumbnails of entries that have none on disk yet.
 * FEED_STARTING is sent before the fetch and FEED_PROCESSED (STARTING false) after it, also when
 * the fetch or the parse fails. The channel row itself is left alone.
 */
public class RssService extends IntentService {

    private static final String TAG = "RssService";

    public RssService() {
        super("RssService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String url = intent.getStringExtra("URL");
        long channelId = intent.getLongExtra("CHANNEL_ID", -1);
        boolean mediaSupport = intent.getBooleanExtra("MEDIA_SUPPORT", false);

        sendBroadcast(new Intent("com.mivorio.dev130378.app172387.intent.action.FEED_STARTING")
                .putExtra("URL", url));
        try {
            List<ContentValues> items;
            InputStream in = open(url);
            try {
                items = parse(in, channelId, mediaSupport);
            } finally {
                in.close();
            }
            getContentResolver().bulkInsert(RSSFeedContract.ItemsTable.CONTENT_URI,
                    items.toArray(new ContentValues[items.size()]));
            fetchThumbnails(channelId);
        } catch (IOException | XmlPullParserException e) {
            Log.w(TAG, "Could not refresh " + url, e);
        } finally {
            sendBroadcast(new Intent("com.mivorio.dev130378.app172387.intent.action.FEED_PROCESSED")
                    .putExtra("URL", url).putExtra("STARTING", false));
        }
    }

    private static InputStream open(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        return connection.getInputStream();
    }

    /**
     * One set of values per item: title, link, description, content (content:encoded), author
     * (author or dc:creator), guid, pubdate in the app's format, thumb (media:thumbnail) and, with
     * media support, media_link (the enclosure). An item without a readable pubDate gets has_date
     * false, and the provider dates it now.
     */
    private static List<ContentValues> parse(InputStream in, long channelId, boolean mediaSupport)
            throws IOException, XmlPullParserException {
        List<ContentValues> items = new ArrayList<ContentValues>();
        XmlPullParser parser = Xml.newPullParser();
        // Elements are matched by their names as written, prefix included ("content:encoded").
        parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
        parser.setInput(in, null);

        ContentValues item = null;
        for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
            String name = parser.getName();
            if (event == XmlPullParser.START_TAG) {
                if (name.equals("item")) {
                    item = new ContentValues();
                    item.put("channel_id", channelId);
                } else if (item == null) {
                    continue;
                } else if (name.equals("title") || name.equals("link") || name.equals("description")
                        || name.equals("guid") || name.equals("author")) {
                    item.put(name, parser.nextText().trim());
                } else if (name.equals("content:encoded")) {
                    item.put("content", parser.nextText().trim());
                } else if (name.equals("dc:creator")) {
                    item.put("author", parser.nextText().trim());
                } else if (name.equals("pubDate")) {
                    Date date = parseRssDate(parser.nextText().trim());
                    if (date != null) {
                        item.put("pubdate", DateUtils.formatDate(date));
                    }
                } else if (name.equals("media:thumbnail")) {
                    item.put("thumb", parser.getAttributeValue(null, "url"));
                } else if (name.equals("enclosure") && mediaSupport) {
                    item.put("media_link", parser.getAttributeValue(null, "url"));
                }
            } else if (event == XmlPullParser.END_TAG && name.equals("item") && item != null) {
                if (!item.containsKey("pubdate")) {
                    item.put("has_date", false);
                }
                items.add(item);
                item = null;
            }
        }
        return items;
    }

    /**
     * RFC 822 dates, as RSS 2.0 writes them; null when the text is not one.
     */
    private static Date parseRssDate(String text) {
        try {
            return new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.US).parse(text);
        } catch (ParseException e) {
            return null;
        }
    }

    /**
     * The provider names each thumbnail's file (_data) when it stores the entry; the image is
     * fetched into it here, and the entry's observers are told.
     */
    private void fetchThumbnails(long channelId) throws IOException {
        Cursor cursor = getContentResolver().query(RSSFeedContract.ItemsTable.CONTENT_URI,
                new String[]{"_id", "thumb", "_data"}, "channel_id = ? AND _data <> ?",
                new String[]{Long.toString(channelId), ""}, null);
        try {
            while (cursor.moveToNext()) {
                File file = new File(cursor.getString(2));
                if (!file.exists()) {
                    try {
                        download(cursor.getString(1), file);
                        getContentResolver().notifyChange(ContentUris.withAppendedId(
                                RSSFeedContract.ItemsTable.CONTENT_URI, cursor.getLong(0)), null);
                    } catch (IOException e) {
                        Log.w(TAG, "Could not fetch thumbnail " + cursor.getString(1), e);
                    }
                }
            }
        } finally {
            cursor.close();
        }
    }

    private static void download(String url, File file) throws IOException {
        InputStream in = open(url);
        try {
            OutputStream out = new FileOutputStream(file);
            try {
                byte[] buffer = new byte[8192];
                for (int n = in.read(buffer); n != -1; n = in.read(buffer)) {
                    out.write(buffer, 0, n);
                }
            } finally {
                out.close();
            }
        } catch (IOException e) {
            file.delete();
            throw e;
        } finally {
            in.close();
        }
    }
}
