/*
 * Adapts a myTarget banner view to MoPub's banner event. loadBanner reads the numeric "slotId"
 * extra, then creates and loads a MyTargetView with this class as its listener. The listener
 * callbacks report load, no-ad and click to the stored MoPub listener, and onInvalidate destroys
 * the view.
 */
package com.mopub.mobileads;

import android.content.Context;
import android.support.annotation.Nullable;

import com.my.target.ads.MyTargetView;

import java.util.Map;

public class MyTargetBanner extends CustomEventBanner implements MyTargetView.MyTargetViewListener {

    private static final String SLOT_ID_KEY = "slotId";
    private MyTargetView mAdView;
    private CustomEventBannerListener mCustomEventListener;

    @Override
    protected void loadBanner(Context context, CustomEventBannerListener customEventListener,
                              Map<String, Object> localExtras, Map<String, String> serverExtras) {
        mCustomEventListener = customEventListener;
        String slotId = "";
        if (extrasAreValid(serverExtras)) {
            slotId = serverExtras.get(SLOT_ID_KEY);
        } else {
            mCustomEventListener.onBannerFailed(MoPubErrorCode.ADAPTER_CONFIGURATION_ERROR);
            return;
        }
        mAdView = new MyTargetView(context);
        mAdView.setListener(this);
        // The slot id must be a decimal integer, for example "12345" gives 12345; a value such as
        // "abc" makes Integer.parseInt throw NumberFormatException.
        mAdView.init(Integer.parseInt(slotId));
        mAdView.load();
    }

    @Override
    protected void onInvalidate() {
        if (mAdView != null) {
            mAdView.destroy();
        }
    }

    private boolean extrasAreValid(@Nullable Map<String, String> serverExtras) {
        return serverExtras != null && serverExtras.containsKey(SLOT_ID_KEY);
    }

    @Override
    public void onLoad(MyTargetView myTargetView) {
        mCustomEventListener.onBannerLoaded(myTargetView);
        // The view is handed to MoPub first and only then started.
        myTargetView.start();
    }

    @Override
    public void onNoAd(String error, MyTargetView myTargetView) {
        // Every no-ad reason is reported as UNSPECIFIED.
        mCustomEventListener.onBannerFailed(MoPubErrorCode.UNSPECIFIED);
    }

    @Override
    public void onClick(MyTargetView myTargetView) {
        mCustomEventListener.onBannerClicked();
    }

}
