/* Stand-in for the Bellemex ad SDK (not rebuilt; see README). */
package com.bellemex.internal.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.webkit.WebView;

/** The web view an ad creative runs in. */
public class WSWebView extends WebView {

    @SuppressLint("SetJavaScriptEnabled")
    public WSWebView(Context context) {
        super(context);
        getSettings().setJavaScriptEnabled(true);
    }

    public void injectJavaScript(String script) {
        loadUrl("javascript:" + script);
    }

    public int getWSWebViewHeight() {
        return getHeight();
    }

    public int getWSWebViewWidth() {
        return getWidth();
    }
}
