/* Stand-in for the Bellemex ad SDK (not rebuilt; see README). */
package com.bellemex.internal.browser;

public interface NavigationEventListener {
    void onPageLoadStarted();

    void onPageLoadFinished();

    void onPageLoadFailed();

    void onPageLoadAborted();
}
