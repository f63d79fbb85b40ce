package com.google.android.gms.ads;

/**
 * Stand-in for the Google mobile ads listener (an ad service; not on this machine): a base whose
 * callbacks do nothing until overridden.
 */
public abstract class AdListener {

    public void onAdClosed() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }

    public void onAdLeftApplication() {
    }

    public void onAdLoaded() {
    }

    public void onAdOpened() {
    }
}
