/* Stand-in for the Bellemex ad SDK (not rebuilt; see README). */
package com.bellemex.internal.mraid;

import android.content.DialogInterface;

public interface OnCustomDismissListener {
    void onDismissButtonClicked();

    void onDismissing(DialogInterface dialog);

    void onDismiss(DialogInterface dialog);
}
