/*
 * Runs one ad bid request and, when auto-refresh is on, repeats it on a timer. start() optionally
 * creates a background handler thread and launches a DtbStartupWaiter; once startup succeeds,
 * processDTB builds the request from the shared parameters, calls the ad server and turns the JSON
 * into price points or an AdError. triggerCallback then schedules the next refresh on the handler
 * thread, delivers the result to the caller's callback on the main thread and optionally submits
 * metrics. Each timed refresh re-checks the hosting Activity and either stops, waits another
 * period or loads again. setAutoRefresh and setAutoRefreshDuration must be called before start(),
 * since the handler thread is created only there.
 */
package com.amazon.device.ads;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class DtbAdScheduler {

    private final MobileAdsLogger logger =
            new MobileAdsLoggerFactory().createMobileAdsLogger(getClass().getSimpleName());
    /**
     * Both values are in seconds; any requested duration under 20 is replaced by 60.
     */
    private static final int MIN_REFRESH_DURATION = 20;
    private static final int DEFAULT_RERESH_DURATION = 60;

    private boolean isAutoRefresh = false;
    /**
     * Seconds between refreshes; 0 keeps refresh off even when isAutoRefresh is true.
     */
    private int refreshDuration = 0;
    private HandlerThread mHandlerThread;
    private Handler mHandler;
    private final Runnable mRefreshRunnable;

    private DtbAdRequestParameters params;

    public DtbAdScheduler(final DtbAdRequestParameters params) {
         this.params = params;
         // Posted to the handler thread after each result, so refreshAd runs there rather than on
         // the caller's thread.
         mRefreshRunnable = new Runnable() {
             @Override
             public void run() {
                 refreshAd();
             }
         };
    }

    void setAutoRefresh() {
        this.isAutoRefresh = true;
        this.refreshDuration = DEFAULT_RERESH_DURATION;
    }

    /**
     * For example, AdLoaderImpl passes 0 when its no-argument setAutoRefresh was used, which is
     * below 20 and becomes 60, while 45 is kept as 45.
     */
    void setAutoRefreshDuration(final int refreshTime) {
        if(refreshTime < MIN_REFRESH_DURATION) {
            logger.w("Defaulting auto refresh duration to " + DEFAULT_RERESH_DURATION + " seconds.");
            this.refreshDuration = DEFAULT_RERESH_DURATION;
        } else {
            this.refreshDuration = refreshTime;
        }
    }

    void start() {
        if ((isAutoRefresh) && (refreshDuration > 0)) {
            // Thread and handler are created only once and only when refresh is active; without
            // them no refresh can be posted, though the first load below still runs.
            if ( null == mHandlerThread ) {
                mHandlerThread = new HandlerThread("DtbHandlerThread");
                mHandlerThread.start();
                Looper looper = mHandlerThread.getLooper();
                mHandler = new Handler(looper);
            }
        }
        internalLoadAd();
    }

    /**
     * Drops every pending refresh but leaves the background thread running so a new one can be
     * posted.
     */
    private void stopAutoRefresh() {
        if(mHandler != null) {
            mHandler.removeCallbacksAndMessages(null);
        }
    }

    /**
     * Ends refreshing for this scheduler: pending refreshes are dropped and the looper is quit,
     * and start() will not create a new thread because mHandlerThread stays set.
     */
    void stop() {
        stopAutoRefresh();
        if(mHandlerThread != null) {
            mHandlerThread.quit();
        }
    }

    private void internalLoadAd() {
            // Each load uses a fresh waiter with its own metrics object, so timings and counters
            // do not carry over between refreshes.
            StartUpWaiter waiter = new DtbStartupWaiter();
            waiter.start();
    }

    private void refreshAd() {
        if (isAutoRefresh && refreshDuration > 0) {
            Context context = params.getContext();
            Activity activity = null;
            if (context instanceof Activity) {
                activity = (Activity) context;
                // A finishing or destroyed Activity ends refresh entirely instead of loading ads
                // for a screen that is going away.
                if(activity.isFinishing() || CommonUtils.isActivityDestroyed(activity)) {
                    stop();
                    return;
                }
            }
            // Without window focus the load is skipped and the next attempt is pushed one full
            // period later; a context that is not an Activity skips these checks and always loads.
            if (null != activity && !activity.hasWindowFocus()){
                scheduleAdRefreshIfEnabled();
                return;
            }
            internalLoadAd();
        }
    }

    private void scheduleAdRefreshIfEnabled() {
        if ((isAutoRefresh) && (refreshDuration > 0)) {
            // Clearing first leaves at most one refresh pending at any time.
            stopAutoRefresh();
            if(mHandler != null) {
                // Seconds are converted to milliseconds as a long, e.g. 60 becomes 60000; mHandler
                // is null when start() ran without refresh enabled, and then nothing is posted.
                mHandler.postDelayed(mRefreshRunnable, refreshDuration * 1000L);
            }
        }
    }

    /**
     * Both startup outcomes end in triggerCallback, so the caller always hears back and the next
     * refresh is scheduled even after a failure.
     */
    private class DtbStartupWaiter extends StartUpWaiter {

        private final DTBMetrics met = new DTBMetrics();

        public DtbStartupWaiter() {
            super(Settings.getInstance(), Configuration.getInstance());
        }

        @Override
        protected void startUpReady() {
            final DTBAdResponse adResponse = new DTBAdResponse();
            AdError adError = processDTB(adResponse);
            triggerCallback(adResponse, adError);
        }

        @Override
        protected void startUpFailed() {
            // Reported to the caller as INTERNAL_ERROR together with an empty response.
            met.incrementMetric(DtbMetric.AAX_NETWORK_FAILURE);
            logger.e("Failed to load configuration from AAX.");
            final AdError adError = new AdError(AdError.ErrorCode.INTERNAL_ERROR,
                    "Error initializing the AdRequest.");
            triggerCallback(new DTBAdResponse(), adError);
        }

        /**
         * Returns null on success, with the price points written into adResponse; otherwise
         * returns an AdError, and adResponse may hold entries parsed before a JSON failure.
         */
        protected AdError processDTB(final DTBAdResponse adResponse) {
            AdError adError = null;

            final AdvertisingIdentifier advertisingIdentifier = new AdvertisingIdentifier();
            final AdvertisingIdentifier.Info advertisingIdentifierInfo = advertisingIdentifier.getAdvertisingIdentifierInfo();
            // When canDo is false the request is not built and no network call is made.
            if (!advertisingIdentifierInfo.canDo()) {
                logger.e("An internal request was not made on a background thread.");
                adError = new AdError(AdError.ErrorCode.REQUEST_ERROR,
                        "Ad request was made on main thread.");
            } else {
                final AdTargetingOptions opts = new AdTargetingOptions();
                //Adding custom parameter to identify this as DTB call...
                opts.setAdvancedOption("isDTBMobile", Boolean.TRUE.toString());
                opts.setAdvancedOption("adsdk", getSdkVersion());

                //attach custom targeting parameters from external input to the ad target options.
                CommonUtils.attachCustomTargeting(opts, params.getCustomTargetMap());
                final AdRequest adRequest = new AdRequest(opts)
                        .setAdvertisingIdentifierInfo(advertisingIdentifierInfo);

                // Every slot the loader registered goes into this one request, in list order.
                for (AdSlot adSlot : params.getAdSlots()) {
                    adRequest.putSlot(adSlot);
                }

                WebRequest request = adRequest.getWebRequest();
                boolean useSecure = true;
                // Testing mode sends the request without a secure connection.
                if (Settings.getInstance().getBoolean("testingEnabled", false)) {
                    useSecure = false;
                }
                request.setUseSecure(useSecure);
                request.setDisconnectEnabled(false);

                //allows overrides of the host and query parameters for testing.
                CommonUtils.attachOverrides4Debug(params.getContext(), request);

                try {
                    // The timer covers the network call and is stopped only on the OK branch
                    // below.
                    met.startTimer(DtbMetric.AAX_BID_TIME);
                    final WebRequest.WebResponse response = request.makeCall();
                    if (!response.isHttpStatusCodeOK()) {
                        met.incrementMetric(DtbMetric.AAX_NETWORK_FAILURE);
                        logger.e("Error connecting to Adserver.");
                        adError = new AdError(AdError.ErrorCode.NETWORK_ERROR,
                                "Error connecting Ad server.");
                    } else {
                        met.stopTimer(DtbMetric.AAX_BID_TIME);
                        JSONObject jsonResponse = response.getResponseReader().readAsJSON();
                        logger.i("Response has been received from AAX server");
                        if(jsonResponse.has("instrPixelURL")) {
                            met.setInstPxlUrl(jsonResponse.getString("instrPixelURL"));
                        }

                        // Success needs errorCode to be the string 200 plus an ads object; each
                        // key of ads is a price point, and its value carries the fields sz and b.
                        if (jsonResponse.has("errorCode") && jsonResponse.getString("errorCode").equals("200") && jsonResponse.has("ads")) {
                            final JSONObject ads = jsonResponse.getJSONObject("ads");
                            Iterator<String> keys = ads.keys();
                            while (keys.hasNext()) {
                                String pp = keys.next();
                                final JSONObject priceObject = ads.getJSONObject(pp);
                                // sz is looked up in the loader's size map, keyed like 320x50 or
                                // 9999x9999 for interstitials, and an unknown size gives a null
                                // slot UUID; setBidId runs for each entry, so the last entry's b
                                // is the one kept.
                                String size = priceObject.getString("sz");
                                adResponse.setBidId(priceObject.getString("b"));
                                PricePoint pricePoint = new PricePoint(pp, size, params.getSizeSlotUUIDMap().get(size));
                                adResponse.putPricePoint(pricePoint);
                            }

                        } else {
                            // Any other body counts as punted: errorCode 400 becomes
                            // REQUEST_ERROR, and everything else, including a 200 without ads,
                            // becomes NO_FILL.
                            met.incrementMetric(DtbMetric.AAX_PUNTED);
                            if (jsonResponse.has("errorCode") && jsonResponse.getString("errorCode").equals("400")) {
                                logger.e("Ad Server punted due to invalid request.");
                                adError = new AdError(AdError.ErrorCode.REQUEST_ERROR,
                                        "Invalid request passed to AdServer.");
                            } else {
                                logger.e("AD server response has not retured any pricepoint, looks like it has punted.");
                                adError = new AdError(AdError.ErrorCode.NO_FILL,
                                        "No Ad returned by AdServer.");
                            }
                        }
                    }
                } catch (WebRequest.WebRequestException e) {
                    // A transport failure is reported the same way as a bad HTTP status, as
                    // NETWORK_ERROR.
                    met.incrementMetric(DtbMetric.AAX_NETWORK_FAILURE);
                    logger.e("Connection to AdServer failed.", e);
                    adError = new AdError(AdError.ErrorCode.NETWORK_ERROR,
                                          "Error connecting Ad server.");
                } catch (JSONException e) {
                    // Malformed or unexpected JSON becomes INTERNAL_ERROR rather than escaping the
                    // waiter.
                    logger.e("Parsing of MSDK response failed.", e);
                    adError = new AdError(AdError.ErrorCode.INTERNAL_ERROR,
                                          "Error parsing ad response.");
                }
            }
            return adError;
        }

        /**
         * Scheduling comes before the callback is posted, so the refresh period counts from the
         * response rather than from when the caller handles it; the callback runs on the main
         * thread while metrics are submitted on the current thread.
         */
        protected void triggerCallback(final DTBAdResponse adResponse, final AdError adError) {
            // if auto refresh is enabled, schedule the next refresh.
            scheduleAdRefreshIfEnabled();
            ThreadUtils.executeOnMainThread(new Runnable() {
                @Override
                public void run() {
                    // A null adError means success even if the ads object was empty and no price
                    // points were added.
                    if (params.getCallback() != null) {
                        if (adError == null) {
                            logger.d("Passing the adresponse to success callback with pricepoints: [" + adResponse.getDefaultPricePoints() + "]");
                            params.getCallback().onSuccess(adResponse);
                        } else {
                            logger.d("Passing error to failure callback with errorCode: " + adError.getCode() + "[" + adError.getMessage() + "]");
                            params.getCallback().onFailure(adError);
                        }
                    } else {
                        logger.e("Callback is null. Please create an object of DTBAdCallback and pass it to the loadAd().");
                    }
                }
            });

            if (params.isSubmitMetrics()) {
                DTBMetrics.Submitter.INSTANCE.submitMetrics(met);
            }
        }

        /**
         * Fixed string sent as the adsdk advanced option on every request.
         */
        private String getSdkVersion() {
            return "dtbmobile-android-1.0.57.0_3610";
        }
    }
}
