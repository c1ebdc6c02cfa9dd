package org.jallator.android.moapp2.webview;

import android.net.Uri;

import androidx.fragment.app.Fragment;

/**
 * What the host asks of the fragment that shows a web page: its Uri and a reload for each action.
 */
public interface WebViewActions {
    /**
     * The preferences that hold the page's local data (key "moapp-local-data"), which
     * HttpRequestHelper sends as a header.
     */
    String SHARED_PREFERENCES_NAME = "moapp";

    /**
     * WebViewFragment reloads its page for every one of these values alike.
     */
    enum WebViewAction {
        TabReload,
        TitleViewAction,
        UriAction,
        PermissionsChanged
    }

    Uri getUri();

    void performAction(WebViewAction action);

    /**
     * The fragment that shows the page at uri.
     */
    static Fragment createFragment(Uri uri) {
        // Always a WebViewFragment, so the host activity must implement UploadHost, ConfigListener
        // and LastLocationProvider.
        return WebViewFragment.newInstance(uri);
    }
}
