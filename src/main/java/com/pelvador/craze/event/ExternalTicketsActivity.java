package com.pelvador.craze.event;

import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.pelvador.craze.utilities.CustomLeanplumActivity;

/**
 * Shows the event's external ticket page, whose URL comes in the "url111" extra.
 */
public class ExternalTicketsActivity extends CustomLeanplumActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        WebView webView = new WebView(this);
        // Keeps the pages the ticket site opens inside this screen instead of a browser.
        webView.setWebViewClient(new WebViewClient());
        setContentView(webView);

        webView.loadUrl(getIntent().getStringExtra("url111"));
    }
}
