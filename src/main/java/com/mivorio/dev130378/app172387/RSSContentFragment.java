/*
 * Builds an entry page from the arguments packed by newInstance, which onCreateView reads back
 * under the same keys. The web view created there is kept so that the options menu enabled in
 * onCreate can reload it.
 */
package com.mivorio.dev130378.app172387;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

/**
 * One entry page: its title, its age and, below them, its content in an ExtendedWebView. When
 * links open in the app the web view shows the entry's link instead, the refresh menu reloads
 * it, and links followed in it stay there; otherwise they open in the browser.
 */
public class RSSContentFragment extends Fragment {

    private WebView webView;

    /**
     * The key strings here must match the ones onCreateView reads; a mismatched key yields null
     * text or a false openLinkInApp.
     */
    public static RSSContentFragment newInstance(String title, String link, String content,
                                                 String timeString, boolean openLinkInApp) {
        Bundle args = new Bundle();
        args.putString("title", title);
        args.putString("link", link);
        args.putString("content", content);
        args.putString("timeString", timeString);
        args.putBoolean("openLinkInApp", openLinkInApp);
        RSSContentFragment fragment = new RSSContentFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Bundle args = getArguments();
        final boolean openLinkInApp = args.getBoolean("openLinkInApp");

        View view = inflater.inflate(R.layout.rss_content_fragment, container, false);
        ((TextView) view.findViewById(R.id.content_title)).setText(args.getString("title"));
        ((TextView) view.findViewById(R.id.content_time)).setText(args.getString("timeString"));

        webView = (WebView) view.findViewById(R.id.content_web);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            @SuppressWarnings("deprecation")
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning false lets the web view load the URL itself, so navigation stays in
                // the fragment. Returning true cancels the load after the URL is handed to
                // BrowserLauncher.
                if (openLinkInApp) {
                    return false;
                }
                BrowserLauncher.openUrl(getActivity(), url);
                return true;
            }
        });
        if (openLinkInApp) {
            webView.loadUrl(args.getString("link"));
        } else {
            // The content is rendered as HTML with the entry's link as its base URL, so relative
            // links and images in it resolve against the entry's page.
            webView.loadDataWithBaseURL(args.getString("link"), args.getString("content"),
                    "text/html", "utf-8", null);
        }
        return view;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // webView is set in onCreateView, so refresh relies on the view having been created; other
        // menu items fall through to the superclass.
        if (item.getItemId() == R.id.refresh) {
            webView.reload();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
