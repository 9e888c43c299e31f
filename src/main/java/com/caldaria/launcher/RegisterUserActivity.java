/*
 * Shows a server web page in a full-screen WebView.
 */
package com.caldaria.launcher;

import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import compat.BaseActivity;

/**
 * Shows the server's web page at the "url" extra: register, forgot password, change password.
 */
public class RegisterUserActivity extends BaseActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WebView webView = new WebView(this);
        // Links open in this view, not in a browser.
        webView.setWebViewClient(new WebViewClient());
        setContentView(webView);
        // The caller chooses the page; the launcher's user-detail menu sends the password-change
        // page.
        webView.loadUrl(getIntent().getStringExtra("url"));
    }
}
