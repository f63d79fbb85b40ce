package se.brisatra.quizkampen.act.base;

import com.applovin.sdk.AppLovinSdk;

/**
 * Application class for lite apps only!
 */
public class LiteApplication extends MainApplication {

    @Override
    public void onCreate() {
        super.onCreate();

        // Runs once per process, after the base application setup.
        AppLovinSdk.initializeSdk(this);
    }
}
