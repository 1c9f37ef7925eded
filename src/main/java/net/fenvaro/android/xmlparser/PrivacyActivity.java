/*
 * Fills the whole screen with a WebView and loads the URL that start passed in the "url" extra.
 */
package net.fenvaro.android.xmlparser;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Shows the privacy policy page given to start in a WebView; links open inside it.
 */
public class PrivacyActivity extends AppCompatActivity {
    private static final String EXTRA_URL = "url";

    public static void start(Activity activity, String url) {
        activity.startActivity(new Intent(activity, PrivacyActivity.class).putExtra(EXTRA_URL, url));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WebView webView = new WebView(this);
        setContentView(webView);
        // A plain WebViewClient keeps the links the user follows inside this WebView, so they do
        // not go to an outside browser.
        webView.setWebViewClient(new WebViewClient());
        webView.loadUrl(getIntent().getStringExtra(EXTRA_URL));
    }
}
