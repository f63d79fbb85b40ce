/*
 * Configures PriceCheck with one banner ad unit and one interstitial ad unit, each backed by an
 * AppNexus demand source, and connects MoPub ad objects to it. The View and Object parameters are
 * cast to MoPubView or MoPubInterstitial before the calls are passed to the PriceCheck MoPub
 * helpers. Because of this, callers need no MoPub or PriceCheck types.
 */
package se.brisatra.quizkampen.bidding;

import android.content.Context;
import android.util.Log;
import android.view.View;

import com.appnexus.pricecheck.adserver.mopub.PriceCheckForMoPubBanner;
import com.appnexus.pricecheck.adserver.mopub.PriceCheckForMoPubInterstitial;
import com.appnexus.pricecheck.core.AdUnit;
import com.appnexus.pricecheck.core.BannerAdUnit;
import com.appnexus.pricecheck.core.DemandSource;
import com.appnexus.pricecheck.core.InterstitialAdUnit;
import com.appnexus.pricecheck.core.PriceCheck;
import com.appnexus.pricecheck.core.PriceCheckException;
import com.appnexus.pricecheck.demand.appnexus.AppNexusDemandSource;
import com.mopub.mobileads.MoPubInterstitial;
import com.mopub.mobileads.MoPubView;

import java.util.ArrayList;

import se.brisatra.quizkampen.base.R;
import se.brisatra.quizkampen.helpers.QkHelper;

public class AppnexusManagerImpl implements AppnexusManager {

    @Override
    public void initPriceCheck(Context applicationContext) {
        ArrayList<AdUnit> adUnits = new ArrayList<>();
        // Selects which pair of MoPub ad unit ids names both units; the AppNexus slot ids come
        // from integer resources in either case.
        boolean isCmo = QkHelper.isCmo();
        DemandSource appNexusBannerDemandSource = new AppNexusDemandSource(
                applicationContext.getResources().getInteger(R.integer.appnexus_banner_slot_id));
        BannerAdUnit bannerAdUnit = new BannerAdUnit(isCmo ? applicationContext.getString(R.string.mopub_banner_id_android_cmo) : applicationContext.getString(R.string.mopub_banner_id_android));
        bannerAdUnit.addDemandSource(appNexusBannerDemandSource);
        // Only the banner unit is given a size; the interstitial unit gets none.
        bannerAdUnit.addSize(320, 50);

        DemandSource appNexusInterstitialDemandSource = new AppNexusDemandSource(
                applicationContext.getResources().getInteger(R.integer.appnexus_interstitial_slot_id));
        InterstitialAdUnit interstitialAdUnit = new InterstitialAdUnit(isCmo ? applicationContext.getString(R.string.mopub_fullscreen_id_android_cmo) : applicationContext.getString(R.string.mopub_fullscreen_id_android));
        interstitialAdUnit.addDemandSource(appNexusInterstitialDemandSource);
        adUnits.add(bannerAdUnit);
        adUnits.add(interstitialAdUnit);

        try {
            // Initialize PriceCheck with the configured ad units
            PriceCheck.init(applicationContext, adUnits);
        } catch (PriceCheckException e) {
            // The exception is logged and swallowed, so the caller never learns that
            // initialization failed.
            Log.e("App", "Failed to initialize PriceCheck", e);
        }
    }

    @Override
    public void attachTopBidForBanner(View bannerView, String adId) {
        // A banner that is not a MoPubView throws ClassCastException here; the same holds for
        // interstitials in the methods below.
        PriceCheckForMoPubBanner.attachTopBid((MoPubView) bannerView, adId);
    }

    @Override
    public void detachTopBidForBanner(View bannerView) {
        // Detaching takes no ad id, only the view the bid was attached to.
        PriceCheckForMoPubBanner.detachUsedBid((MoPubView)bannerView);
    }

    @Override
    public void attachTopBidForInterstitial(Object interstitial, String adId) {
        PriceCheckForMoPubInterstitial.attachTopBid((MoPubInterstitial)interstitial, adId);
    }

    @Override
    public void detachTopBidForInterstitial(Object interstitialView) {
        PriceCheckForMoPubInterstitial.detachUsedBid((MoPubInterstitial)interstitialView);
    }
}
