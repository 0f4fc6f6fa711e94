/*
 * Fills one feed row's views from the cursor's current row; FeedAdapter calls these methods in
 * turn for each bound row. Columns are found by name, so getColumnIndexOrThrow throws when a
 * column is missing.
 */
package com.mivorio.dev130378.app172387;

import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.Html;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.Date;

/**
 * Title as stored; summary, or else the description as plain text; the age of pubdate ("5 minutes
 * ago"); the thumbnail file named by _data, the view hidden when there is none.
 */
public class DefaultItemBindingUtils implements ItemBindingUtils {

    @Override
    public void bindTitle(TextView view, Cursor cursor) {
        view.setText(cursor.getString(cursor.getColumnIndexOrThrow("title")));
    }

    @Override
    @SuppressWarnings("deprecation")
    public void bindSummary(TextView view, Cursor cursor) {
        String summary = cursor.getString(cursor.getColumnIndexOrThrow("summary"));
        // A null or empty summary falls back to the description, with its HTML markup stripped and
        // its surrounding whitespace trimmed.
        if (summary == null || summary.equals("")) {
            summary = Html.fromHtml(cursor.getString(cursor.getColumnIndexOrThrow("description"))).toString().trim();
        }
        view.setText(summary);
    }

    @Override
    public void bindDate(TextView view, Cursor cursor) {
        Date date = DateUtils.parseDate(cursor.getString(cursor.getColumnIndexOrThrow("pubdate")));
        // A pubdate that is not in the app's UTC format parses to null, which leaves the date
        // blank.
        view.setText(date != null ? DateUtils.formatTimeDifference(date, new Date()) : "");
    }

    @Override
    public void bindThumbnail(ImageView view, Cursor cursor) {
        String path = cursor.getString(cursor.getColumnIndexOrThrow("_data"));
        Bitmap bitmap = path != null && !path.equals("") ? BitmapFactory.decodeFile(path) : null;
        view.setImageBitmap(bitmap);
        // Hiding the view on a null bitmap covers both a missing path and a file that fails to
        // decode.
        view.setVisibility(bitmap != null ? View.VISIBLE : View.GONE);
    }
}
