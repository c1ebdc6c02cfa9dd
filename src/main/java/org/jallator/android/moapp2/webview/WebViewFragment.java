/*
 * Shows one web page in a WebView and reports to the host activity. newInstance stores the Uri in
 * the fragment's arguments, and onAttach keeps the activity as UploadHost. The first onCreateView
 * builds the WebView and calls load, which asks the activity for the configuration, then for the
 * last location, and only then loads the Uri with the built headers. Page progress goes to the
 * host's showProgress and hideProgress, links in other schemes go to openRedirect, and every
 * action reloads the page.
 */
package org.jallator.android.moapp2.webview;

import android.content.Context;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.fragment.app.Fragment;

import java.net.MalformedURLException;
import java.net.URL;

import org.jallator.android.moapp2.config.AppConfig;
import org.jallator.android.moapp2.config.ConfigListener;
import org.jallator.android.moapp2.data.LastLocationProvider;
import org.jallator.android.moapp2.data.LocationProvider;
import org.jallator.android.moapp2.mainactivity.UploadHost;
import org.jallator.android.moapp2.util.CachedObjectLoader;
import org.jallator.android.moapp2.util.HttpRequestHelper;

/**
 * Shows the page at its Uri in a WebView. http(s) links load inside it; every other link goes to
 * the host's openRedirect. The host activity must implement UploadHost, ConfigListener and
 * LastLocationProvider.
 */
public class WebViewFragment extends Fragment implements WebViewActions {
    /**
     * Key of the page Uri in the arguments bundle; newInstance writes it and getUri reads it.
     */
    private static final String ARG_URI = "uri";

    /**
     * Set in onAttach; used by both clients, so an activity that is not an UploadHost fails at the
     * cast with a ClassCastException.
     */
    private UploadHost host;
    /**
     * Null until the first onCreateView, then kept, so calling performAction before the view
     * exists throws a NullPointerException.
     */
    private WebView webView;

    /**
     * Putting the Uri in the arguments, not in a field, lets getUri still find it after the system
     * recreates the fragment.
     */
    public static WebViewFragment newInstance(Uri uri) {
        WebViewFragment fragment = new WebViewFragment();
        Bundle arguments = new Bundle();
        arguments.putParcelable(ARG_URI, uri);
        fragment.setArguments(arguments);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        host = (UploadHost) context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The WebView is kept while the fragment waits on the back stack, so its page stays.
        if (webView == null) {
            webView = new WebView(getActivity());
            webView.getSettings().setJavaScriptEnabled(true);
            webView.getSettings().setDomStorageEnabled(true);
            webView.setWebViewClient(new WebViewClient() {
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    Uri uri = Uri.parse(url);
                    // Returning false lets the WebView open http and https itself; a mailto: link,
                    // for example, goes to openRedirect, and returning true keeps the WebView
                    // where it is.
                    if ("http".equals(uri.getScheme()) || "https".equals(uri.getScheme())) {
                        return false;
                    }
                    host.openRedirect(uri);
                    return true;
                }
            });
            webView.setWebChromeClient(new WebChromeClient() {
                @Override
                public void onProgressChanged(WebView view, int newProgress) {
                    // Values 0 to 99 update the host's progress bar, and 100 means the page is
                    // done and hides it.
                    if (newProgress < 100) {
                        host.showProgress(newProgress);
                    } else {
                        host.hideProgress();
                    }
                }
            });
            // Runs only for a new WebView, so a view coming back from the back stack keeps its
            // page instead of reloading.
            load(getActivity());
        }
        return webView;
    }

    /**
     * Loads the Uri with the request headers of HttpRequestHelper, once config and last location
     * are known.
     */
    private void load(final Context context) {
        ((ConfigListener) context).loadConfiguration(new Handler(
                new CachedObjectLoader.ObjectMessageHandler<AppConfig>() {
            @Override
            public void onResult(final AppConfig config) {
                ((LastLocationProvider) context).requestLastLocation(context, new Handler(
                        new LocationProvider.LocationHandler() {
                    @Override
                    public void onLocation(Location location) {
                        // Read when the location arrives, from the arguments, so it is the Uri
                        // given to newInstance.
                        String url = getUri().toString();
                        try {
                            // The headers come from the configuration, the location and the parsed
                            // URL; if java.net.URL rejects the string, the page still loads below,
                            // just without these headers.
                            webView.loadUrl(url, HttpRequestHelper.buildHeaders(
                                    context, config, location, new URL(url)));
                        } catch (MalformedURLException e) {
                            webView.loadUrl(url);
                        }
                    }
                }));
            }
        }));
    }

    @Override
    public Uri getUri() {
        // Null when the fragment was not created through newInstance, since the arguments are then
        // missing.
        return getArguments().getParcelable(ARG_URI);
    }

    @Override
    public void performAction(WebViewAction action) {
        // The action kind is ignored: TabReload, a title tap, a Uri action and a permission change
        // all reload the page.
        webView.reload();
    }
}
