/*
 * Shows URLs in a modal web view dialog instead of an external browser. It needs no service
 * connection, so onReady fires as soon as the state listener is set. The modal's shown and
 * dismissed events are forwarded to that listener, and the custom dismiss button closes the
 * dialog.
 */
package com.bellemex.internal.browser;

import android.content.Context;
import android.content.DialogInterface;

import com.bellemex.internal.interfaces.ModalViewEventListener;
import com.bellemex.internal.mraid.OnCustomDismissListener;
import com.bellemex.internal.views.ModalWebView;

public class WSModalDialogInternalBrowser extends WSInternalBrowser {


  private ModalWebView modalWebView;

  public WSModalDialogInternalBrowser(Context context) {
    modalWebView = new ModalWebView(context, false);
    modalWebView.setModalViewEventListener(new ModalWebViewStateEventListener());
    modalWebView.setCustomDismissListener(new OnCustomDismissListener() {
      @Override
      public void onDismissButtonClicked() {
        modalWebView.dismiss();
      }

      @Override
      public void onDismissing(DialogInterface dialog) {

      }

      @Override
      public void onDismiss(DialogInterface dialog) {
      }
    });
  }

  @Override
  public void setStateEventListener(StateEventListener stateEventListener) {
    super.setStateEventListener(stateEventListener);
    // This is called synchronously, so the listener must be ready to handle onReady before
    // setStateEventListener returns.
    this.stateEventListener.onReady();
  }

  @Override
  public void launchUrl(String url) {
    this.url = url;
    modalWebView.setControlBarVisible(true);
    modalWebView.loadUrl(url, false);
  }

  @Override
  public void destroy() {
    // Releases the modal web view. The listeners set on it in the constructor are not reused
    // afterwards.
    modalWebView.cleanUp();
  }

  private class ModalWebViewStateEventListener implements ModalViewEventListener {
    @Override
    public void onModalViewShown() {
      stateEventListener.onShown();
    }

    @Override
    public void onModalViewDismissed() {
      stateEventListener.onDismissed();
    }

  }

}
