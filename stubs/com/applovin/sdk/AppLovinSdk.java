package com.applovin.sdk;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for the AppLovin ad SDK (an ad service; not on this machine): initializeSdk only
 * writes to the log.
 */
public final class AppLovinSdk {

    private AppLovinSdk() {
    }

    public static void initializeSdk(Context context) {
        Log.d("AppLovinSdk", "initializeSdk: no ad service here");
    }
}
