package com.mivorio.dev130378.app172387;

import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Base of the list screens: the layout's RecyclerView (R.id.recycler) shows the adapter from
 * createAdapter, laid out by the grid hooks and spaced by the decoration hooks.
 */
public abstract class MivorioRecyclerActivity extends MivorioActivity {

    private RecyclerView.Adapter adapter;

    protected abstract RecyclerView.Adapter createAdapter();

    public abstract ItemBindingUtils getItemBindingUtils();

    /**
     * 0 is a grid; any other style a plain list.
     */
    protected abstract int getLayoutStyle();

    protected abstract int getLayoutColumns();

    protected abstract int getLayoutMinSpans();

    protected abstract int getLayoutMaxSpansPortrait();

    protected abstract int getLayoutMaxSpansLandscape();

    protected abstract float getLayoutMinSpanSize();

    protected abstract float getLayoutMaxSpanSize();

    protected abstract boolean getLayoutMatchNaturalSpanSize();

    /**
     * 1 puts getDecorationSize dp of space around each item; other types add no decoration.
     */
    protected abstract int getDecorationType();

    protected abstract float getDecorationSize();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setLayoutManager(createLayoutManager());
        if (getDecorationType() == 1) {
            final int space = Math.round(getDecorationSize() * getResources().getDisplayMetrics().density);
            recyclerView.addItemDecoration(new RecyclerView.ItemDecoration() {
                @Override
                public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                    outRect.set(space, space, space, space);
                }
            });
        }
        adapter = createAdapter();
        recyclerView.setAdapter(adapter);
    }

    /**
     * Hands the cursor to the list's RssItemAdapter.
     */
    public void swapCursor(Cursor cursor) {
        ((RssItemAdapter) adapter).swapCursor(cursor);
    }

    /**
     * The grid has getLayoutColumns spans, kept between getLayoutMinSpans and the maximum for the
     * orientation. Each item takes the spans it needs to be getLayoutMinSpanSize dp wide, at most
     * getLayoutMaxSpanSize dp when that is above 0. With getLayoutMatchNaturalSpanSize the item
     * size is rounded up to a divisor of the span count, so the items of a row fill it.
     */
    private RecyclerView.LayoutManager createLayoutManager() {
        if (getLayoutStyle() != 0) {
            return new LinearLayoutManager(this);
        }
        Configuration config = getResources().getConfiguration();
        int maxSpans = config.orientation == Configuration.ORIENTATION_LANDSCAPE
                ? getLayoutMaxSpansLandscape() : getLayoutMaxSpansPortrait();
        int spans = Math.max(getLayoutMinSpans(), Math.min(maxSpans, getLayoutColumns()));

        float spanWidth = config.screenWidthDp / (float) spans;
        int size = (int) Math.ceil(getLayoutMinSpanSize() / spanWidth);
        if (getLayoutMaxSpanSize() > 0) {
            size = Math.min(size, (int) (getLayoutMaxSpanSize() / spanWidth));
        }
        size = Math.max(1, Math.min(spans, size));
        if (getLayoutMatchNaturalSpanSize()) {
            while (spans % size != 0) {
                size++;
            }
        }

        final int spanSize = size;
        GridLayoutManager manager = new GridLayoutManager(this, spans);
        manager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                return spanSize;
            }
        });
        return manager;
    }
}
