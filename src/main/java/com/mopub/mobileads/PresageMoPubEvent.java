/*
 * Adapts a Presage interstitial to MoPub and limits how often it reports a load. loadInterstitial
 * builds the PresageInterstitial, installs a callback and loads it, and does nothing when the
 * listener is null. In onAdLoaded the time of the last reported load, kept under "ad_last_loaded"
 * in the "PREF_GAME_MODE" preferences, is compared with now. A load within 50 seconds of that time
 * is reported as NETWORK_NO_FILL instead. onAdDisplayed logs a BigQuery event the first time it
 * runs with the EULA flag unset, then reports the ad as shown.
 */
package com.mopub.mobileads;

import android.content.Context;
import android.util.Log;

import io.presage.ads.PresageInterstitial;

import java.util.Calendar;
import java.util.Map;

import se.brisatra.quizkampen.helpers.BigQueryEventsHelper;
import se.brisatra.quizkampen.helpers.QkSettingsHelper;
import se.brisatra.quizkampen.helpers.bigquery.BigQueryLoggerDelegateProvider;

public class PresageMoPubEvent extends CustomEventInterstitial {
    /**
     * Preference key holding the time in milliseconds of the last load reported to MoPub.
     */
    private static String KEY_AD_LAST_LOADED = "ad_last_loaded";
    private CustomEventInterstitialListener mListener;
    private PresageInterstitial mInterstitial;
    /**
     * Kept for onAdDisplayed, which needs it for the settings and logging helpers.
     */
    private Context mContext;

    // Time the ad was last reported as loaded
    long adLastShown;

    @Override
    protected void loadInterstitial(Context context, final CustomEventInterstitialListener customEventInterstitialListener, Map<String, Object> localExtras, Map<String, String> serverExtras) {
        // With a null listener nothing is created, so mInterstitial stays null.
        if (customEventInterstitialListener != null) {
            this.mListener = customEventInterstitialListener;
            mContext = context;
            this.mInterstitial = new PresageInterstitial(context);
            this.mInterstitial.setPresageInterstitialCallback(
                    new PresageInterstitial.PresageInterstitialCallback() {

                        @Override
                        public void onAdNotAvailable() {
                            // No fill is reported as NETWORK_NO_FILL here, while onAdError uses
                            // NO_FILL.
                            if (mListener != null)
                                mListener.onInterstitialFailed(MoPubErrorCode.NETWORK_NO_FILL);
                        }

                        @Override
                        public void onAdLoaded() {
                            // A missing stored value reads as 0, so the very first load always
                            // passes the 50-second check.
                            if (mListener != null) {
                                // The last time an ad was prepared is kept in SharedPreferences
                                adLastShown = context.getSharedPreferences("PREF_GAME_MODE", Context.MODE_PRIVATE)
                                        .getLong(KEY_AD_LAST_LOADED, 0);


                                Log.i("OguryCount", "adLastShown " + adLastShown);
                                Log.i("OguryCount", "Now " + Calendar.getInstance().getTimeInMillis());

                                Log.i("OguryCount", "The count is " + (Calendar.getInstance().getTimeInMillis() - adLastShown));


                                // Only report a load if more than 50 seconds passed since the last one
                                if (
                                        Calendar.getInstance().getTimeInMillis() - adLastShown >
                                                50 * 1000
                                        ) {
                                    // Passing the check stores the current time first, so the next
                                    // load is measured from this one. Example: stored 1,000,000
                                    // and now 1,030,000 gives 30,000, not over 50,000, so
                                    // NETWORK_NO_FILL; at 1,060,000 the gap is 60,000, so the time
                                    // is stored and loaded is reported.
                                    context.getSharedPreferences("PREF_GAME_MODE", Context.MODE_PRIVATE)
                                            .edit()
                                            .putLong(KEY_AD_LAST_LOADED, Calendar.getInstance().getTimeInMillis())
                                            .apply();
                                    mListener.onInterstitialLoaded();
                                } else {
                                    // A failed check leaves the stored time unchanged, so later
                                    // loads are still measured from the last reported one.
                                    mListener.onInterstitialFailed(MoPubErrorCode.NETWORK_NO_FILL);
                                }
                            }
                        }

                        @Override
                        public void onAdClosed() {
                            if (mListener != null)
                                mListener.onInterstitialDismissed();
                        }

                        @Override
                        public void onAdError(int error) {
                            if (mListener != null)
                                mListener.onInterstitialFailed(MoPubErrorCode.NO_FILL);
                        }

                        @Override
                        public void onAdAvailable() {
                        }

                        @Override
                        public void onAdDisplayed() {

                            Log.i("OguryCount", "adLastShown " + adLastShown);
                            Log.i("OguryCount", "Now " + Calendar.getInstance().getTimeInMillis());
                            Log.i("OguryCount", "The count is " + (Calendar.getInstance().getTimeInMillis() - adLastShown));

                            if (mListener != null) {
                                // Once setOguryEulaShown has stored the flag, later displays skip
                                // the logging, but the listener is told the ad was shown either
                                // way.
                                if (!QkSettingsHelper.oguryEulaShown(mContext)) {
                                    BigQueryEventsHelper.oguryEulaShown(BigQueryLoggerDelegateProvider.newLogger(mContext));
                                    QkSettingsHelper.setOguryEulaShown(mContext);
                                }
                                mListener.onInterstitialShown();
                            }
                        }
                    }
            );
            this.mInterstitial.load();
        }
    }

    @Override
    protected void showInterstitial() {
        // Shows the ad created by loadInterstitial, so it must follow a load that had a non-null
        // listener.
        this.mInterstitial.show();
    }

    @Override
    protected void onInvalidate() {
        // Do nothing
    }


}
