/*
 * Makes a remote view whose Android view is a WebView, registered as wisp.ui.WebView with url,
 * eventsEnabled, evaluate and setContent on top of the usual view properties. Injecting the
 * controller first creates the default FrameLayout through the parent class, then posts
 * WebViewCreationRunnable, which swaps in a configured WebView on the main thread. Loading calls
 * are posted to the main looper as well, so when made after the controller is set they queue
 * behind that runnable and find the WebView in place. Page lifecycle, link clicks and script
 * messages go to an optional local callback and, when eventsEnabled is set, to the remote side as
 * instance events.
 */
package com.bellemex.adframework.ui;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.http.SslError;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.bellemex.wisper.classrepresentation.WisperClassModel;
import com.bellemex.wisper.classrepresentation.WisperInstanceModel;
import com.bellemex.wisper.classrepresentation.WisperMethod;
import com.bellemex.wisper.classrepresentation.WisperParameterType;
import com.bellemex.wisper.classrepresentation.WisperProperty;
import com.bellemex.wisper.classrepresentation.WisperPropertyAccess;
import com.bellemex.wisper.controller.RemoteObjectController;
import com.bellemex.wisper.messagetype.Event;
import com.bellemex.wisper.messagetype.RPCEventBuilder;

public class WisperWebView extends WisperView
{
    /**
     * When false, sendEvent drops remote events; the local callback is still called.
     */
    private boolean wisperEventsEnabled;
    /**
     * Last URL passed to setUrl, stored on the main thread when the load is started, not when it
     * finishes.
     */
    private String url;
    private WisperWebViewCallback callback;

    /**
     * Built as a separate model, so it repeats the view properties alongside the web-specific url,
     * eventsEnabled, evaluate and setContent.
     */
    public static WisperClassModel registerRpcClass() {
        WisperClassModel wisperClassModel = new WisperClassModel(WisperWebView.class, "wisp.ui.WebView");
        wisperClassModel.addProperty(new WisperProperty("url", WisperPropertyAccess.READ_WRITE, "setUrl", WisperParameterType.STRING));
        wisperClassModel.addInstanceMethod(new WisperMethod("evaluate", "evaluateJavaScriptString", WisperParameterType.STRING));
        wisperClassModel.addInstanceMethod(new WisperMethod("setContent", "setContent", WisperParameterType.STRING, WisperParameterType.STRING));
        wisperClassModel.addProperty(new WisperProperty("frame", WisperPropertyAccess.READ_WRITE, "setFrame", WisperParameterType.HASHMAP));
        wisperClassModel.addProperty(new WisperProperty("parent", WisperPropertyAccess.READ_ONLY, "setSuperView", WisperParameterType.INSTANCE));
        wisperClassModel.addProperty(new WisperProperty("children", WisperPropertyAccess.READ_WRITE, "setSubViewReferences", WisperParameterType.ARRAY));
        wisperClassModel.addProperty(new WisperProperty("opacity", WisperPropertyAccess.READ_WRITE, "setOpacity", WisperParameterType.NUMBER));
        wisperClassModel.addProperty(new WisperProperty("userInteractionEnabled", WisperPropertyAccess.READ_WRITE, "setUserInteractionEnabled", WisperParameterType.BOOLEAN));
        wisperClassModel.addProperty(new WisperProperty("eventsEnabled", WisperPropertyAccess.READ_WRITE, "setWisperEventsEnabled", WisperParameterType.BOOLEAN));
        wisperClassModel.addProperty(new WisperProperty("color", WisperPropertyAccess.READ_WRITE, "setColor", WisperParameterType.HASHMAP));
        wisperClassModel.addInstanceMethod(new WisperMethod("getAbsolutePosition", "getAbsolutePosition"));
        wisperClassModel.addInstanceMethod(new WisperMethod("screenshot", "captureScreenShot", WisperParameterType.NUMBER, WisperParameterType.NUMBER));
        return wisperClassModel;
    }

    /**
     * Runs the script by loading a javascript: URL, which hands no result back to the caller.
     */
    public void evaluateJavaScriptString(final String javascriptString){
        runOnMainLooper(new Runnable() {
            @Override
            public void run() {
                WebView webView = (WebView)view;

                webView.loadUrl("javascript:" + javascriptString);
            }
        });
    }

    /**
     * The parent call must come first because it sets the context that runOnMainLooper and the
     * WebView constructor need.
     */
    @Override
    public void setRemoteObjectController(RemoteObjectController remoteObjectController) {
        super.setRemoteObjectController(remoteObjectController);
        runOnMainLooper(new WebViewCreationRunnable());
    }

    /**
     * Null or empty strings load about:blank so the previous page is cleared, while url still
     * keeps the value given.
     */
    public void setUrl(final String urlString){
        runOnMainLooper(new Runnable() {
            @Override
            public void run() {
                if (urlString == null || urlString.equals("")) {
                    url = urlString;
                    WebView webView = (WebView)view;

                    webView.loadUrl("about:blank");
                } else {
                    url = urlString;
                    WebView webView = (WebView)view;

                    webView.loadUrl(urlString);
                }
            }
        });
    }

    public String getUrl(){
        return url;
    }

    public Boolean getWisperEventsEnabled() {
        return wisperEventsEnabled;
    }
    public void setWisperEventsEnabled(Boolean enabled) {
        this.wisperEventsEnabled = enabled;
    }

    /**
     * Loads the string as UTF-8 text/html with relative links resolved against baseUrl;
     * about:blank is the URL history records for this entry.
     */
    public void setContent(final String content, final String baseUrl){
        runOnMainLooper(new Runnable() {
            @Override
            public void run() {
                WebView webView = (WebView) view;

                webView.loadDataWithBaseURL(baseUrl, content, "text/html", "utf-8", "about:blank");
            }
        });
    }

    public WisperWebViewCallback getCallback() {
        return callback;
    }

    /**
     * Local listener set from Java rather than over RPC; with null, no callbacks fire and every
     * link loads inside the WebView.
     */
    public void setCallback(WisperWebViewCallback callback) {
        this.callback = callback;
    }

    /**
     * Also serves as the JavaScript bridge object: it is registered under the name native, so page
     * script calling native.message(text) reaches the message method below.
     */
    private class WebViewCreationRunnable implements Runnable{
        @Override
        @SuppressLint("SetJavaScriptEnabled")
        public void run() {
            // Replaces the FrameLayout made by the parent's setRemoteObjectController; settings
            // and the client are in place before any load posted after this runnable runs.
            view = new WebView(context);
            WebView webView = (WebView)view;
            webView.addJavascriptInterface(this, "native");

            WebSettings webSettings = webView.getSettings();
            webSettings.setJavaScriptEnabled(true);
            // JavaScript and DOM storage are on, while pages loaded from file URLs may not read
            // other files or other origins.
            webSettings.setAllowFileAccessFromFileURLs(false);
            webSettings.setAllowUniversalAccessFromFileURLs(false);
            ((WebView)view).getSettings().setMediaPlaybackRequiresUserGesture(false);
            ((WebView)view).getSettings().setDomStorageEnabled(true);
            ((WebView) view).setBackgroundColor(Color.TRANSPARENT);
            ((WebView)view).setWebViewClient(new WebViewClient(){
                @Override
                public void onPageStarted(WebView view, String url, Bitmap favicon) {
                    super.onPageStarted(view, url, favicon);
                    if (callback != null) {
                        callback.webViewStartedLoading(WisperWebView.this, url);
                    }
                }

                @Override
                public void onPageFinished(WebView view, String url) {
                    super.onPageFinished(view, url);
                    sendEvent("loadFinished", null);
                    if (callback != null) {
                        callback.webViewFinishedLoading(WisperWebView.this, url);
                    }
                }

                // The remote side only hears of the request and cannot veto it; the callback's
                // answer decides, where true stops the WebView's own load, and without a callback
                // every link loads.
                @Override
                public boolean shouldOverrideUrlLoading(WebView webView, String url) {
                    sendEvent("shouldLoadRequest", url);
                    if (callback != null) {
                        return callback.webViewShouldLoadUrlRequest(WisperWebView.this, url);
                    }
                    return false;
                }

                @Override
                public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                    super.onReceivedSslError(view, handler, error);

                    // Pages with invalid certificates are not loaded
                    handler.cancel();
                }

                @Override
                public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                    super.onReceivedError(view, errorCode, description, failingUrl);
                    if (callback != null) {
                        callback.webViewFailedLoading(WisperWebView.this, errorCode, description, failingUrl);
                    }
                }
            });
        }

        /**
         * Called from WebView callbacks; value is null for loadFinished, the URL for
         * shouldLoadRequest and the message text for scriptMessage.
         */
        private void sendEvent(String name, Object value)
        {
            if (wisperEventsEnabled) {
                WisperInstanceModel wisperInstanceModel = remoteObjectController.getWisperClassInstance(WisperWebView.this);
                String instanceIdentifier = wisperInstanceModel.getInstanceIdentifier();
                Event event = new RPCEventBuilder()
                        .withInstanceIdentifier(instanceIdentifier)
                        .withMethodName(wisperInstanceModel.getWisperClassModel().getMapName())
                        .withName(name)
                        .withValue(value)
                        .buildInstanceEvent();
                remoteObjectController.sendMessage(event);
            }
        }

        /**
         * Methods exposed to JavaScript run on a WebView background thread, not the main thread,
         * so the callback must not touch views directly.
         */
        @JavascriptInterface
        public void message(String message){
            sendEvent("scriptMessage", message);
            if (callback != null) {
                callback.webViewGeneratedScriptMessage(WisperWebView.this, message);
            }
        }
    }
}
