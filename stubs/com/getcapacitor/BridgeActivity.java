// Stand-in for Capacitor's BridgeActivity, which can't be had here: shows a WebView and loads the web app.
package com.getcapacitor;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

public class BridgeActivity extends Activity {

    private Bridge bridge;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A bare WebView with JavaScript only; Capacitor's BridgeActivity also sets up plugins and
        // config.
        WebView webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        setContentView(webView);
        bridge = new Bridge(webView);
        webView.loadUrl("https://localhost/");
    }

    public Bridge getBridge() {
        return bridge;
    }
}
