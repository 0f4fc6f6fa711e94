package com.mivorio.dev130378.app172387;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

/**
 * The web view of an entry page. It sits in the page's NestedScrollView, which scrolls it up and
 * down together with the title above it; the web view itself scrolls only sideways.
 */
public class NestedScrollWebView extends WebView {

    public NestedScrollWebView(Context context) {
        super(context);
    }

    public NestedScrollWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
