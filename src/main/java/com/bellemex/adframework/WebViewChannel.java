/*
 * A Channel that links the RPC gateway to a single WisperWebView. It is registered as the RPC
 * class "wisper.WebViewChannel" with an instance method setWebView, so the remote side can attach
 * a web view to it. Script messages from that view are passed to the gateway. Outgoing messages
 * are run in the view as javascript: calls to wisp.rpc.message.
 */
package com.bellemex.adframework;

import com.bellemex.adframework.ui.WisperWebView;
import com.bellemex.adframework.ui.WisperWebViewCallback;
import com.bellemex.wisper.classrepresentation.WisperClassModel;
import com.bellemex.wisper.classrepresentation.WisperMethod;
import com.bellemex.wisper.classrepresentation.WisperParameterType;
import com.bellemex.wisper.route.Channel;
import com.bellemex.wisper.utils.StringEscapeUtils;

import java.util.Locale;

public class WebViewChannel extends Channel implements WisperWebViewCallback {

	private WisperWebView webView;
	private static final Object RPC_MESSAGE_ENDPOINT = "wisp.rpc.message";


	public static WisperClassModel registerRpcClass() {
		WisperClassModel classModel = new WisperClassModel(WebViewChannel.class, "wisper.WebViewChannel");
		// Exposes setWebView under the same remote name, declared with one INSTANCE parameter.
		WisperMethod setWebViewMethod = new WisperMethod("setWebView","setWebView", WisperParameterType.INSTANCE);
		classModel.addInstanceMethod(setWebViewMethod);
		return classModel;
	}

	public WisperWebView getWebView() {
		return webView;
	}

	public void setWebView(WisperWebView webView) {
		this.webView = webView;
		// Makes this channel the view's callback, so script messages come back through
		// webViewGeneratedScriptMessage.
		webView.setCallback(this);
	}

	@Override
	public void webViewGeneratedScriptMessage(WisperWebView view, String message) {
		receiveMessage(message);
	}

	@Override
	public boolean webViewShouldLoadUrlRequest(WisperWebView view, String urlString) {
		// Returns false for every URL.
		return false;
	}

	@Override
	protected void receiveMessage(String message) {
		// Messages that arrive before a gateway is attached are dropped.
		if(getGateway() != null) {
			getGateway().handleMessage(message);
		}
	}

	@Override
	protected void sendMessage(String message) {
		// Outgoing messages are dropped until a web view has been set.
		if(webView != null) {
			String messageEscaped = "'" + StringEscapeUtils.escapeJavaScript(message) + "'";

			String messagePush = String.format(Locale.US, "%s(%s)", RPC_MESSAGE_ENDPOINT, messageEscaped);

			// The escaped message is single-quoted as a string literal, and the "javascript:"
			// prefix runs the call as script in the view.
			webView.evaluateJavaScriptString("javascript:" + messagePush);
		}
	}

	@Override
	public void webViewStartedLoading(WisperWebView view, String urlString) {

	}

	@Override
	public void webViewFinishedLoading(WisperWebView view, String urlString) {

	}

	@Override
	public void webViewFailedLoading(WisperWebView view, int errorCode, String description, String failingUrl) {

	}

}
