/* Stand-in for the Bellemex ad SDK (not rebuilt; see README). */
package com.bellemex.internal.views.avrpc;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;

/** Shows the video view alone on the whole screen until closed. */
public class FullScreenDialog extends Dialog {

    public interface DialogCallback {
        void onDialogClose(boolean shouldPauseAllPlayers);

        void onDialogCreated();
    }

    public FullScreenDialog(Context context, View videoView, boolean cancelable,
                            WsVideoView.VideoViewCallbacks callbacks, AvController controller,
                            final DialogCallback dialogCallback) {
        super(context, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        setCancelable(cancelable);
        if (videoView.getParent() != null) {
            ((ViewGroup) videoView.getParent()).removeView(videoView);
        }
        setContentView(videoView);
        setOnDismissListener(new OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                dialogCallback.onDialogClose(false);
            }
        });
        dialogCallback.onDialogCreated();
    }
}
