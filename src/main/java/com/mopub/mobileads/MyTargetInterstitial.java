/*
 * Adapts a myTarget InterstitialAd to MoPub's interstitial event. loadInterstitial reads the
 * numeric "slotId" extra, builds the ad with this class as its listener and loads it, and
 * showInterstitial shows it. The callbacks map load to loaded, no-ad to failed, display to shown,
 * and click and dismiss one to one; video completion is ignored. showInterstitial depends on an
 * earlier load that created mInterstitial.
 */
package com.mopub.mobileads;

import android.content.Context;
import android.support.annotation.Nullable;

import com.my.target.ads.InterstitialAd;

import java.util.Map;

public class MyTargetInterstitial extends CustomEventInterstitial implements InterstitialAd.InterstitialAdListener {

    private static final String SLOT_ID_KEY = "slotId";
    private InterstitialAd mInterstitial;
    private CustomEventInterstitialListener mCustomEventListener;

    @Override
    protected void loadInterstitial(Context context, CustomEventInterstitialListener customEventInterstitialListener,
                                    Map<String, Object> localExtras, Map<String, String> serverExtras) {
        mCustomEventListener = customEventInterstitialListener;
        String slotId = "";
        if (extrasAreValid(serverExtras)) {
            slotId = serverExtras.get(SLOT_ID_KEY);
        } else {
            mCustomEventListener.onInterstitialFailed(MoPubErrorCode.ADAPTER_CONFIGURATION_ERROR);
            return;
        }
        // The slot id must be a decimal integer; a non-numeric value makes Integer.parseInt throw
        // NumberFormatException.
        mInterstitial = new InterstitialAd(Integer.parseInt(slotId), context);
        mInterstitial.setListener(this);
        mInterstitial.load();
    }

    private boolean extrasAreValid(@Nullable Map<String, String> serverExtras) {
        return serverExtras != null && serverExtras.containsKey(SLOT_ID_KEY);
    }

    @Override
    protected void showInterstitial() {
        // Shows the ad built by loadInterstitial, so it must follow a load that passed the extras
        // check.
        mInterstitial.show();
    }

    @Override
    protected void onInvalidate() {
        if (mInterstitial != null) {
            mInterstitial.destroy();
        }
    }

    @Override
    public void onLoad(InterstitialAd ad) {
        mCustomEventListener.onInterstitialLoaded();
    }

    @Override
    public void onNoAd(String error, InterstitialAd ad) {
        // Every no-ad reason is reported as UNSPECIFIED.
        mCustomEventListener.onInterstitialFailed(MoPubErrorCode.UNSPECIFIED);
    }

    @Override
    public void onClick(InterstitialAd ad) {
        mCustomEventListener.onInterstitialClicked();
    }

    @Override
    public void onDismiss(InterstitialAd ad) {
        mCustomEventListener.onInterstitialDismissed();
    }

    @Override
    public void onVideoCompleted(InterstitialAd ad) {
    }

    @Override
    public void onDisplay(InterstitialAd ad) {
        mCustomEventListener.onInterstitialShown();
    }

}
