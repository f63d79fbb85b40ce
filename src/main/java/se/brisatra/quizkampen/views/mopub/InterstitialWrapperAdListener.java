/*
 * A base listener whose four callbacks are empty, so a subclass overrides only the steps it needs;
 * the abstract interstitial wrapper falls back to a fresh instance when none, or null, is set.
 */
package se.brisatra.quizkampen.views.mopub;

import android.support.annotation.NonNull;

/**
 * Hears the steps of an interstitial wrapper. Every step does nothing unless overridden.
 */
public class InterstitialWrapperAdListener {

    protected void onInterstitialLoaded(@NonNull AbstractMoPubInterstitialWrapper interstitialWrapper) {
    }

    protected void onInterstitialShown(@NonNull AbstractMoPubInterstitialWrapper interstitialWrapper) {
    }

    protected void onInterstitialDismissed(@NonNull AbstractMoPubInterstitialWrapper interstitialWrapper) {
    }

    protected void onInterstitialFailed(@NonNull AbstractMoPubInterstitialWrapper interstitialWrapper, @NonNull MoPubErrorCodeWrapper errorCode) {
    }
}
