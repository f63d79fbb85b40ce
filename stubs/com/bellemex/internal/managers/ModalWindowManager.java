/* Stand-in for the Bellemex ad SDK (not rebuilt; see README). */
package com.bellemex.internal.managers;

/** Counts the modal windows an ad has open. */
public class ModalWindowManager {
    private static final ModalWindowManager INSTANCE = new ModalWindowManager();
    private int openModals;

    public static ModalWindowManager getInstance() {
        return INSTANCE;
    }

    public synchronized void onModalPresenting() {
        openModals++;
    }

    public synchronized void onModalDismissed() {
        if (openModals > 0) {
            openModals--;
        }
    }

    public synchronized boolean isModalPresented() {
        return openModals > 0;
    }
}
