/* Stand-in for the AppNexus price-check SDK (not rebuilt; see README). */
package com.appnexus.pricecheck.adserver.mopub;

import com.appnexus.pricecheck.core.PriceCheck;
import com.mopub.mobileads.MoPubView;

public class PriceCheckForMoPubBanner {
    public static void attachTopBid(MoPubView view, String adUnitCode) {
        view.setKeywords(KeywordUtil.join(view.getKeywords(), PriceCheck.getTopBidKeywords(adUnitCode)));
    }

    public static void detachUsedBid(MoPubView view) {
        view.setKeywords(KeywordUtil.withoutBids(view.getKeywords()));
    }
}
