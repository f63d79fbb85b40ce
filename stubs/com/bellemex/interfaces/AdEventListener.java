/* Stand-in for the Bellemex ad SDK (not rebuilt; see README). */
package com.bellemex.interfaces;

import com.bellemex.AdInfo;
import com.bellemex.AdSpace;
import com.bellemex.adspace.models.PrefetchStatus;

public interface AdEventListener {
    void onAdClosing(AdSpace adSpace, AdInfo.AdType adType);

    void onAdClosed(AdSpace adSpace, AdInfo.AdType adType);

    void onAdLoading(AdSpace adSpace);

    void onAdLoaded(AdSpace adSpace, AdInfo.AdType adType);

    void onNoAdRecieved(AdSpace adSpace);

    void onPrefetchAd(AdSpace adSpace, PrefetchStatus prefetchStatus);

    void onAdPresenting(AdSpace adSpace, boolean isFullScreen, AdInfo.AdType adType);

    void onAdPresented(AdSpace adSpace, boolean isFullScreen, AdInfo.AdType adType);

    void onAdDismissing(AdSpace adSpace, boolean isFullScreen, AdInfo.AdType adType);

    void onAdDismissed(AdSpace adSpace, boolean isFullScreen, AdInfo.AdType adType);
}
