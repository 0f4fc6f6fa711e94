package com.mivorio.dev130378.app172387;

import android.database.Cursor;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Fills the views of a feed row from the entry at the cursor's position.
 */
public interface ItemBindingUtils {

    void bindTitle(TextView view, Cursor cursor);

    void bindSummary(TextView view, Cursor cursor);

    void bindDate(TextView view, Cursor cursor);

    void bindThumbnail(ImageView view, Cursor cursor);
}
