/* Stand-in for the Presage (Ogury) ad SDK (not rebuilt; see README). */
package io.presage.ads;

import android.content.Context;

/** Full-screen ad. This copy reaches no ad server, so nothing is ever loaded to show. */
public class PresageInterstitial {

    public interface PresageInterstitialCallback {
        void onAdNotAvailable();

        void onAdLoaded();

        void onAdClosed();

        void onAdError(int code);

        void onAdAvailable();

        void onAdDisplayed();
    }

    private PresageInterstitialCallback callback;

    public PresageInterstitial(Context context) {
    }

    public void setPresageInterstitialCallback(PresageInterstitialCallback callback) {
        this.callback = callback;
    }

    /** No ad server is reached here, so a load always ends in onAdNotAvailable. */
    public void load() {
        if (callback != null) {
            callback.onAdNotAvailable();
        }
    }

    public void show() {
        if (callback != null) {
            callback.onAdNotAvailable();
        }
    }
}
