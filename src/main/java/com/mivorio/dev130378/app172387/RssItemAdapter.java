package com.mivorio.dev130378.app172387;

import android.database.Cursor;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * A list of feed entries over a cursor; row n is cursor row n. Before a listener is called the
 * cursor is moved to the row that was clicked.
 */
public abstract class RssItemAdapter extends RecyclerView.Adapter<RssItemAdapter.ItemViewHolder> {

    public interface ItemClickListener {
        void onItemClick(Cursor cursor, int position);
    }

    public interface ItemShareListener {
        void onItemShare(Cursor cursor, int position);
    }

    /**
     * The views of one row, with the ids of rss_feed_row. A click on the share button shares the
     * entry; a click anywhere else opens it.
     */
    public class ItemViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        final TextView title;
        final TextView summary;
        final TextView date;
        final ImageView thumbnail;

        public ItemViewHolder(View itemView) {
            super(itemView);
            title = (TextView) itemView.findViewById(R.id.item_title);
            summary = (TextView) itemView.findViewById(R.id.item_summary);
            date = (TextView) itemView.findViewById(R.id.item_date);
            thumbnail = (ImageView) itemView.findViewById(R.id.item_thumbnail);
            itemView.setOnClickListener(this);
            itemView.findViewById(R.id.share).setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            int position = getAdapterPosition();
            cursor.moveToPosition(position);
            if (v.getId() == R.id.share) {
                shareListener.onItemShare(cursor, position);
            } else {
                clickListener.onItemClick(cursor, position);
            }
        }
    }

    private final ItemClickListener clickListener;
    private final ItemShareListener shareListener;
    private Cursor cursor;

    protected RssItemAdapter(ItemClickListener clickListener, ItemShareListener shareListener) {
        this.clickListener = clickListener;
        this.shareListener = shareListener;
    }

    /**
     * Shows the rows of the new cursor; null empties the list. The old cursor is left to its owner.
     */
    public void swapCursor(Cursor newCursor) {
        cursor = newCursor;
        notifyDataSetChanged();
    }

    protected abstract void bindItem(ItemViewHolder holder, Cursor cursor);

    @Override
    public void onBindViewHolder(ItemViewHolder holder, int position) {
        cursor.moveToPosition(position);
        bindItem(holder, cursor);
    }

    @Override
    public int getItemCount() {
        return cursor == null ? 0 : cursor.getCount();
    }
}
