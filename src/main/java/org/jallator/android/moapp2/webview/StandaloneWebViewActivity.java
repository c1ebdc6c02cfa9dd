package org.jallator.android.moapp2.webview;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Shows the Uri of EXTRA_URI in a WebView of its own (moapp:openwebview with mode=standalone);
 * links load inside it.
 */
public class StandaloneWebViewActivity extends Activity {
    /**
     * The class name prefix keeps this key apart from other extras in the same intent.
     */
    public static final String EXTRA_URI = StandaloneWebViewActivity.class.getName() + ".uri";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WebView webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        // A plain WebViewClient makes links load in this WebView instead of handing them to a
        // browser.
        webView.setWebViewClient(new WebViewClient());
        setContentView(webView);
        // The starting intent must carry EXTRA_URI as a parcelable Uri.
        Uri uri = getIntent().getParcelableExtra(EXTRA_URI);
        webView.loadUrl(uri.toString());
    }
}
