/*
 * Configures AppNexus PriceCheck and attaches or detaches top bids on banner and interstitial ad
 * objects, which are passed as untyped views or objects.
 */
package se.brisatra.quizkampen.bidding;

import android.content.Context;
import android.view.View;

public interface AppnexusManager {

    void initPriceCheck(Context context);

    void attachTopBidForBanner(View bannerView, String adId);

    void detachTopBidForBanner(View bannerView);

    void attachTopBidForInterstitial(Object interstitial, String adId);

    void detachTopBidForInterstitial(Object interstitialView);
}
