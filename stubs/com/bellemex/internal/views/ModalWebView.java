/* Stand-in for the Bellemex ad SDK (not rebuilt; see README). */
package com.bellemex.internal.views;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bellemex.internal.interfaces.ModalViewEventListener;
import com.bellemex.internal.managers.ModalWindowManager;
import com.bellemex.internal.mraid.OnCustomDismissListener;

/** A full-screen dialog with a web view and a control bar holding a close button. */
public class ModalWebView {
    private final Dialog dialog;
    private final WebView webView;
    private final TextView closeButton;
    private ModalViewEventListener modalViewEventListener;
    private OnCustomDismissListener customDismissListener;

    @SuppressLint("SetJavaScriptEnabled")
    public ModalWebView(Context context, boolean transparent) {
        dialog = new Dialog(context, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        closeButton = new TextView(context);
        closeButton.setText("Close");
        closeButton.setTextColor(Color.WHITE);
        closeButton.setBackgroundColor(0xFF424242);
        closeButton.setPadding(24, 16, 24, 16);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (customDismissListener != null) {
                    customDismissListener.onDismissButtonClicked();
                } else {
                    dismiss();
                }
            }
        });
        layout.addView(closeButton, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        webView = new WebView(context);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient());
        if (transparent) {
            webView.setBackgroundColor(Color.TRANSPARENT);
        }
        layout.addView(webView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));
        dialog.setContentView(layout);
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface d) {
                ModalWindowManager.getInstance().onModalDismissed();
                if (customDismissListener != null) {
                    customDismissListener.onDismiss(d);
                }
                if (modalViewEventListener != null) {
                    modalViewEventListener.onModalViewDismissed();
                }
            }
        });
    }

    public void setModalViewEventListener(ModalViewEventListener listener) {
        this.modalViewEventListener = listener;
    }

    public void setCustomDismissListener(OnCustomDismissListener listener) {
        this.customDismissListener = listener;
    }

    public void setControlBarVisible(boolean visible) {
        closeButton.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /** Loads the url and shows the dialog; javascriptOnly runs it in the page shown instead. */
    public void loadUrl(String url, boolean javascriptOnly) {
        webView.loadUrl(javascriptOnly ? "javascript:" + url : url);
        if (!dialog.isShowing()) {
            ModalWindowManager.getInstance().onModalPresenting();
            dialog.show();
            if (modalViewEventListener != null) {
                modalViewEventListener.onModalViewShown();
            }
        }
    }

    public void dismiss() {
        if (customDismissListener != null) {
            customDismissListener.onDismissing(dialog);
        }
        dialog.dismiss();
    }

    public void cleanUp() {
        if (dialog.isShowing()) {
            dialog.dismiss();
        }
        webView.destroy();
    }
}
