/* Stand-in for the Amazon ad SDK (bidding; not rebuilt; see README). */
package com.amazon.device.ads;

import android.content.Context;

public class AdRegistration {
    private static String appKey;
    private static Context appContext;

    public static void setAppKey(String key) {
        appKey = key;
    }

    public static String getAppKey() {
        return appKey;
    }

    public static void registerApp(Context context) {
        appContext = context.getApplicationContext();
    }

    public static void enableLogging(boolean enable) {
        Settings.getInstance().putBoolean("loggingEnabled", enable);
    }

    public static void enableTesting(boolean enable) {
        Settings.getInstance().putBoolean("testingEnabled", enable);
    }
}
