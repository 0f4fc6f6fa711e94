package com.mivorio.dev130378.app172387;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

/**
 * A pager of web pages: while a page's ExtendedWebView can still scroll sideways, a horizontal
 * swipe scrolls it; at its edge the swipe turns the page.
 */
public class WebViewPager extends ViewPager {

    public WebViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected boolean canScroll(View v, boolean checkV, int dx, int x, int y) {
        if (v instanceof ExtendedWebView) {
            return ((ExtendedWebView) v).hasHorizontalScrollInDirection(-dx);
        }
        return super.canScroll(v, checkV, dx, x, y);
    }
}
