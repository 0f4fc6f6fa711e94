package com.mivorio.dev130378.app172387;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * The rows of a feed list (rss_feed_row), filled by the screen's ItemBindingUtils. With media
 * support a row shows the entry's thumbnail, its height kept to thumbAspectRatio ("16:9") of its
 * width.
 */
public class FeedAdapter extends RssItemAdapter {

    private final LayoutInflater inflater;
    private final ItemBindingUtils bindingUtils;
    private final boolean mediaSupported;
    private final float thumbRatio;

    /**
     * The context is the list screen, which gives the ItemBindingUtils.
     */
    public FeedAdapter(Context context, ItemClickListener clickListener, ItemShareListener shareListener,
                       boolean mediaSupported, String thumbAspectRatio) {
        super(clickListener, shareListener);
        inflater = LayoutInflater.from(context);
        bindingUtils = ((MivorioRecyclerActivity) context).getItemBindingUtils();
        this.mediaSupported = mediaSupported;
        String[] ratio = thumbAspectRatio.split(":");
        thumbRatio = Float.parseFloat(ratio[0]) / Float.parseFloat(ratio[1]);
    }

    @Override
    public ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        ItemViewHolder holder = new ItemViewHolder(inflater.inflate(R.layout.rss_feed_row, parent, false));
        holder.thumbnail.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(final View v, int left, int top, int right, int bottom,
                                       int oldLeft, int oldTop, int oldRight, int oldBottom) {
                int height = Math.round((right - left) / thumbRatio);
                if (v.getLayoutParams().height != height) {
                    v.getLayoutParams().height = height;
                    // A layout asked for during the list's layout pass may be dropped, so it is
                    // asked for once that pass is over.
                    v.post(new Runnable() {
                        @Override
                        public void run() {
                            v.requestLayout();
                        }
                    });
                }
            }
        });
        return holder;
    }

    @Override
    protected void bindItem(ItemViewHolder holder, Cursor cursor) {
        bindingUtils.bindTitle(holder.title, cursor);
        bindingUtils.bindSummary(holder.summary, cursor);
        bindingUtils.bindDate(holder.date, cursor);
        if (mediaSupported) {
            bindingUtils.bindThumbnail(holder.thumbnail, cursor);
        } else {
            holder.thumbnail.setVisibility(View.GONE);
        }
    }
}
