/*
 * Loads the page named by the "url" intent extra in a WebView with JavaScript on, and hides a
 * spinner once a page finishes. After each page load it runs a script that passes the page's full
 * HTML to HtmlViewer.showHTML.
 */
package com.garvelin.library.activity;

import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.garvelin.library.R;

public class WebViewActivity extends GarvelinBaseActivity
{

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_web_view);

        String url = getIntent().getStringExtra("url");

        final ProgressBar prbLoading = (ProgressBar) findViewById(R.id.prbLoading);
        final WebView webView = (WebView) findViewById(R.id.webView);
        webView.setWebViewClient(new WebViewClient()
        {
            public void onPageFinished(WebView view, String url)
            {
                prbLoading.setVisibility(View.GONE);
                webView.loadUrl("javascript:HtmlViewer.showHTML" + "('<html>'+document.getElementsByTagName('html')[0].innerHTML+'</html>');");
            }

            public boolean shouldOverrideUrlLoading(WebView view, String url)
            {
                // Defers to the WebViewClient default, which lets the WebView load the link
                // itself.
                return super.shouldOverrideUrlLoading(view, url);
            }
        });
        webView.getSettings().setJavaScriptEnabled(true);

        // Without a url, nothing is loaded.
        if(url != null)
        {
            (new Handler()).postDelayed(() -> {
                webView.loadUrl(url);
            }, 100);
        }
    }
}
