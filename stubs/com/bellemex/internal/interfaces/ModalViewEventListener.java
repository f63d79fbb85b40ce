/* Stand-in for the Bellemex ad SDK (not rebuilt; see README). */
package com.bellemex.internal.interfaces;

public interface ModalViewEventListener {
    void onModalViewShown();

    void onModalViewDismissed();
}
