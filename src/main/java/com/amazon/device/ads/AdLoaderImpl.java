package com.amazon.device.ads;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * One-shot loader that collects sizes, targets and refresh settings, then passes them to a
 * DtbAdScheduler in loadAd. A second loadAd on the same instance only logs.
 */
class AdLoaderImpl implements DTBAdLoader {
    private final MobileAdsLogger logger =
            new MobileAdsLoggerFactory().createMobileAdsLogger(getClass().getSimpleName());

    private final Context context;
    private final List<DTBAdSize> adSizes = new ArrayList<>();
    private final Map<String, String> customTargets = new HashMap<>();
    private final List<AdSlot> adSlots = new ArrayList<>();
    private final Map<String, String> sizeSlotUUIDMap = new HashMap<>();
    private DtbAdScheduler adScheduler;
    private boolean submitMetrics = true;
    private boolean isAutoRefresh = false;
    private int refreshDuration = 0;
    private boolean requestHasBeenUsed = false;

    public AdLoaderImpl(Context context) {
        if (context == null) {
            logger.e("Context is null ");
            throw new IllegalArgumentException("Context cannot be null.");
        }
        this.context = context;
    }

    public boolean isSubmitMetrics() {
        return submitMetrics;
    }

    public void setSubmitMetrics(boolean submitMetrics) {
        this.submitMetrics = submitMetrics;
    }

    /**
     * Set the container sizes for this Ad request.
     *
     * @param sizes should not contain null.
     * @exception IllegalArgumentException if any of the sizes is null.
     */
    @Override
    public void setSizes(final DTBAdSize... sizes) {
        // NOTE:: if already set, it will reset older ones and take the new sizes.
        adSizes.clear();
        // The old sizes are already cleared here. A null array fails on sizes.length. A null
        // element throws, but the sizes before it stay set.
        logger.i("Setting " + sizes.length + " AdSize(s) to the ad request.");
        for (DTBAdSize adSize : sizes) {
            if (adSize != null) {
                adSizes.add(adSize);
            } else {
                throw new IllegalArgumentException("DTBAdSize cannot be null.");
            }
        }
    }

    /**
     * Adds a key value pair for custom targeting for the ad request.
     *
     * @param key   of the custom targeting.
     * @param value of the key.
     */
    @Override
    public void putCustomTarget(String key, String value) {
        // Stored targets reach the request only while the "testingEnabled" setting is true (see
        // CommonUtils.attachCustomTargeting). The map is shared by reference, so entries added
        // after loadAd also show on later refreshes.
        this.customTargets.put(key, value);
    }

    /**
     * Set the containers to refresh automatically.
     */
    @Override
    public void setAutoRefresh() {
        // The duration stays 0 here, and the scheduler then falls back to its 60-second default.
        this.isAutoRefresh = true;
    }

    /**
     * Set auto refresh with time in seconds for every container.
     *
     * @param refreshTime in seconds
     */
    @Override
    public void setAutoRefresh(final int refreshTime) {
        this.isAutoRefresh = true;
        // The scheduler turns values under 20 seconds, including 0 and negatives, into 60, e.g. 10
        // → 60 and 30 → 30.
        this.refreshDuration = refreshTime;
    }

    @Override
    public void stop() {
        if(adScheduler != null) {
            adScheduler.stop();
        }
    }

    /**
     * Loads an Ad for the given ad sizes and once Ad response is received,
     * price point is sent back via callback.
     *
     * @param adCallback callback for the Ad response
     */
    @Override
    public void loadAd(DTBAdCallback adCallback) {
        // The flag is set before sizes are checked, so a loadAd that throws for missing sizes
        // still uses up the instance.
        if(requestHasBeenUsed) {
            logger.e("This AdLoader object is already used. Please create a new instance to load the Ad.");
            return;
        }
        requestHasBeenUsed = true;
        // Register a slot for every requested size.
        if (adSizes.size() > 0) {
            for (DTBAdSize adSize : adSizes) {
                if (adSize.isInterstitialAd()) {
                    putInterestitialAd(adSize.getSlotUUID());
                } else {
                    putAdSize(adSize.getSlotUUID(), adSize.getWidth(), adSize.getHeight());
                }
            }
            AdRegistration.registerApp(context);
            // The lists and maps are passed by reference, not copied, so the scheduler reads this
            // loader's collections on every refresh.
            final DtbAdRequestParameters adParameters = new DtbAdRequestParameters.Builder()
                                                            .context(context)
                                                            .callback(adCallback)
                                                            .adSlots(adSlots)
                                                            .sizeSlotUUIDMap(sizeSlotUUIDMap)
                                                            .customTargetMap(customTargets)
                                                            .submitMetrics(isSubmitMetrics())
                                                            .create();
            adScheduler = new DtbAdScheduler(adParameters);
            if (isAutoRefresh) {
                adScheduler.setAutoRefresh();
                // This is called whenever auto refresh is on, so the 0 left by setAutoRefresh()
                // becomes the default.
                adScheduler.setAutoRefreshDuration(refreshDuration);
            }
            adScheduler.start();
        } else {
            throw new IllegalArgumentException("Please set one or more AdSizes in the request.");
        }
    }

    private void putInterestitialAd(final String slotUUID) {
        final AdTargetingOptions adOptions = new AdTargetingOptions();
        adOptions.setAdvancedOption("slot", slotUUID);
        adOptions.setAdvancedOption("enableVideoAds", Boolean.FALSE.toString());
        final AdController controller = new AdController(context, AdSize.SIZE_INTERSTITIAL);
        final AdSlot adSlot = new AdSlot(controller, adOptions);
        // Slot numbers continue from the last slot added, giving 1, 2, 3 … in size order, shared
        // with putAdSize.
        adSlot.setSlotNumber(adSlots.size() > 0 ? adSlots.get(adSlots.size() - 1).getSlotNumber() + 1 : 1);
        adSlots.add(adSlot);
        // Every interstitial uses the key "9999x9999", so with several, the last slot UUID wins. A
        // response whose "sz" is that string maps to it.
        sizeSlotUUIDMap.put("9999x9999", slotUUID);
    }

    private void putAdSize(String slotUUID, int width, int height) {
        // Add the slot UUID in request AdSize
        final AdSize adSize = new AdSize(width, height);
        final AdController controller = new AdController(context, adSize);
        final AdTargetingOptions adOptions = new AdTargetingOptions();
        adOptions.setAdvancedOption("slot", slotUUID);
        adOptions.setAdvancedOption("enableVideoAds", Boolean.FALSE.toString());
        final AdSlot adSlot = new AdSlot(controller, adOptions);
        adSlot.setSlotNumber(adSlots.size() > 0 ? adSlots.get(adSlots.size() - 1).getSlotNumber() + 1 : 1);
        adSlots.add(adSlot);
        // The key is "WIDTHxHEIGHT", e.g. 320 and 50 give "320x50", matching the "sz" field of
        // response price points. Repeated dimensions keep the last UUID.
        sizeSlotUUIDMap.put(width + "x" + height, slotUUID);
    }
}
