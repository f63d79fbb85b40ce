/* Stand-in for the Bellemex ad SDK's ad framework part (not rebuilt; see README). */
package com.bellemex.adframework.ui;

public interface WisperWebViewCallback {
    void webViewGeneratedScriptMessage(WisperWebView view, String message);

    boolean webViewShouldLoadUrlRequest(WisperWebView view, String urlString);

    void webViewStartedLoading(WisperWebView view, String urlString);

    void webViewFinishedLoading(WisperWebView view, String urlString);

    void webViewFailedLoading(WisperWebView view, int errorCode, String description, String failingUrl);
}
