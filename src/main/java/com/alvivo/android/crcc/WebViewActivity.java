/*
 * Opens the page named by the url extra in a WebView with JavaScript enabled, under an action bar
 * titled by the titulo extra. The progress bar is hidden once a load finishes after a page start
 * has been seen.
 */
package com.alvivo.android.crcc;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import androidx.appcompat.app.AppCompatActivity;

import com.alvivo.android.crcc.utils.UiUtils;

public class WebViewActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web_view);

        // Get parameters
        final Bundle bundle  = getIntent().getExtras();
        final String strUrl = bundle.getString("url");
        final String strTitle = bundle.getString("titulo");

        // Set custom action bar
        View actionBar = UiUtils.setActionBar(getSupportActionBar(), getLayoutInflater(), false, strTitle, this);
        UiUtils.setBackActionBar(actionBar, this);

        // References for ui
        WebView mWebView = findViewById(R.id.webView);
        final ProgressBar mProgressBar = findViewById(R.id.progressBar);

        // Show progress bar while loading
        mProgressBar.setVisibility(View.VISIBLE);

        // Config web view
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.loadUrl(strUrl);
        mWebView.setWebViewClient(new WebViewClient() {
            // Stays false until a start callback arrives; if a finish arrives first, the page is
            // requested again instead of hiding the bar.
            boolean checkOnStarted = false;

            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                checkOnStarted = true;
            }

            public void onPageFinished(WebView view, String url) {
                if (checkOnStarted) {
                    super.onPageFinished(view, url);
                    // The bar is hidden on the first finished load and is not shown again for
                    // later navigations.
                    mProgressBar.setVisibility(View.GONE);
                } else {
                    view.loadUrl(strUrl);
                }
            }
        });
    }
}
