/* Stand-in for the Bellemex ad SDK (not rebuilt; see README). */
package com.bellemex.internal.browser;

public interface StateEventListener {
    void onReady();

    void onShown();

    void onDismissed();

    void onError(WSInternalBrowserException wsInternalBrowserException);
}
