/*
 * Static helpers used while building and delivering ad requests: attachOverrides4Debug reads a
 * properties file named in the app's manifest meta-data and rewrites the web request's host and
 * query parameters, attachCustomTargeting copies caller key/value pairs into targeting options
 * only in testing mode, createAdListener wraps a publisher listener so its five overridden events
 * are relayed only when that listener exists, and isActivityDestroyed guards an
 * API-level-dependent check. The class holds no state apart from its logger, and its private
 * constructor keeps it from being instantiated.
 */
package com.amazon.device.ads;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Map;
import java.util.Properties;

class CommonUtils {
    private static final MobileAdsLogger logger = new MobileAdsLoggerFactory().createMobileAdsLogger(CommonUtils.class.getSimpleName());
    /**
     * Manifest meta-data key whose value names the override file, which is looked up first as a
     * classpath resource and then as a plain file path.
     */
    public static final String TEST_OVERRIDE_FILE = "com.amazon.device.ads.dtb.override";

    private CommonUtils() {
    }

    /**
     * Any exception in the lookup, read or parse, including a null meta-data bundle, is logged as
     * a warning and swallowed, so the request goes out with whatever overrides were applied before
     * the failure.
     */
    public static void attachOverrides4Debug(final Context context, final WebRequest request) {
        try {
            String fileName = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA)
                    .metaData.getString(TEST_OVERRIDE_FILE);
            if (!StringUtils.isNullOrEmpty(fileName)) {
                logger.v("Override file: " + fileName);
                final WebRequest.QueryStringParameters params = new WebRequest.QueryStringParameters();

                //Try to read file from class path
                InputStream inputStream = CommonUtils.class.getResourceAsStream(fileName);

                //Try to read file from absolute location.
                if (inputStream == null) {
                    logger.v("Failed to read override from classpath, trying to read override file from absolute location: " + fileName);
                    File file = new File(fileName);
                    if (file.exists()) {
                        inputStream = new FileInputStream(file);
                    } else {
                        logger.v("Couldn't find the override file, skipping.");
                        // A file found on neither path leaves the request untouched.
                        return;
                    }
                }
                try {
                    final Properties overrides = new Properties();
                    overrides.load(inputStream);
                    for (Map.Entry<Object, Object> entry : overrides.entrySet()) {
                        String key = (String) entry.getKey();
                        String value = (String) entry.getValue();
                        logger.v("Overrides found: " + key + " --> " + value);
                        // The key hostname, matched in any case, replaces the request host instead
                        // of becoming a query parameter; for example, entries hostname=H and x=1
                        // set the host to H and add x=1 unencoded.
                        if (key.equalsIgnoreCase("hostname")) {
                            request.setHost(value);
                        } else {
                            params.putUnencoded(key, value);
                        }
                    }
                } finally {
                    // Closing in finally releases the stream even when load throws, before the
                    // outer catch logs the error.
                    inputStream.close();
                }

                // Parameters are attached only when the file held at least one key other than
                // hostname; a file with only hostname changes the host alone.
                if (params.size() > 0) {
                    logger.v("Setting custom query params to the web request.");
                    request.setQueryStringParameters(params);
                }
            }
        } catch (Exception e) {
            logger.w("Failed to read the package info.", e);
        }
    }

    /**
     * Returns a new listener on each call; with a null publisher listener it simply ignores the
     * five events instead of throwing.
     */
    public static com.google.android.gms.ads.AdListener createAdListener(final com.google.android.gms.ads.AdListener publisherAdListener) {
        com.google.android.gms.ads.AdListener internalListener = new com.google.android.gms.ads.AdListener() {
            @Override
            public void onAdClosed() {
                if (publisherAdListener != null) {
                    publisherAdListener.onAdClosed();
                }
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                if (publisherAdListener != null) {
                    publisherAdListener.onAdFailedToLoad(errorCode);
                }
            }

            @Override
            public void onAdLeftApplication() {
                if (publisherAdListener != null) {
                    publisherAdListener.onAdLeftApplication();
                }
            }

            @Override
            public void onAdLoaded() {
                if (publisherAdListener != null) {
                    publisherAdListener.onAdLoaded();
                }
            }

            @Override
            public void onAdOpened() {
                if (publisherAdListener != null) {
                    publisherAdListener.onAdOpened();
                }
            }
        };

        return internalListener;
    }

    public static void attachCustomTargeting(final AdTargetingOptions opts, final Map<String, String> customTargetMap) {
        // Custom targets reach the request only when the testingEnabled setting is true and the
        // map is non-empty; otherwise opts is left unchanged.
        if (Settings.getInstance().getBoolean("testingEnabled", false) && customTargetMap.size() > 0) {
            logger.d("Setting the following custom targetting for the ad request.");
            for (Map.Entry<String, String> entry : customTargetMap.entrySet()) {
                logger.d("Key: " + entry.getKey() + ", Value: " + entry.getValue());
                opts.setAdvancedOption(entry.getKey(), entry.getValue());
            }
        }
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    public static boolean isActivityDestroyed(Activity act){
        // isDestroyed exists only from JELLY_BEAN_MR1 onward, so on JELLY_BEAN and below this
        // always returns false.
        return Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN?act.isDestroyed():false;
    }
}
