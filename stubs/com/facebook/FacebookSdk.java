package com.facebook;

import android.content.Context;

/**
 * Stand-in for the Facebook SDK's set-up entry (no Facebook service here): it only remembers the
 * application context and reports itself initialised.
 */
public final class FacebookSdk {

    public interface InitializeCallback {
        void onInitialized();
    }

    private static Context sApplicationContext;

    private FacebookSdk() {
    }

    public static synchronized void sdkInitialize(Context context) {
        sApplicationContext = context.getApplicationContext();
    }

    public static void sdkInitialize(Context context, InitializeCallback callback) {
        sdkInitialize(context);
        if (callback != null) {
            callback.onInitialized();
        }
    }

    public static synchronized boolean isInitialized() {
        return sApplicationContext != null;
    }

    public static synchronized Context getApplicationContext() {
        return sApplicationContext;
    }
}
