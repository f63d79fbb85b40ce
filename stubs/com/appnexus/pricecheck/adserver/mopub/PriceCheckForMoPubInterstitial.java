/* Stand-in for the AppNexus price-check SDK (not rebuilt; see README). */
package com.appnexus.pricecheck.adserver.mopub;

import com.appnexus.pricecheck.core.PriceCheck;
import com.mopub.mobileads.MoPubInterstitial;

public class PriceCheckForMoPubInterstitial {
    public static void attachTopBid(MoPubInterstitial interstitial, String adUnitCode) {
        interstitial.setKeywords(KeywordUtil.join(interstitial.getKeywords(), PriceCheck.getTopBidKeywords(adUnitCode)));
    }

    public static void detachUsedBid(MoPubInterstitial interstitial) {
        interstitial.setKeywords(KeywordUtil.withoutBids(interstitial.getKeywords()));
    }
}
