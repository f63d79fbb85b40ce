package com.google.android.vending.licensing;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/**
 * Stand-in for the licence library's checker, which would ask the app store's licence service.
 * There is no licence service on this machine, so this stand-in always refuses: checkAccess
 * hands NOT_LICENSED to the policy and then calls dontAllow(NOT_LICENSED) on the main thread.
 * It makes no key, stores nothing, and no setting turns it to allow. onDestroy drops an answer
 * not yet delivered.
 */
public class LicenseChecker {

    private final Policy mPolicy;
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    public LicenseChecker(Context context, Policy policy, String encodedPublicKey) {
        mPolicy = policy;
    }

    public synchronized void checkAccess(final LicenseCheckerCallback callback) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                mPolicy.processServerResponse(Policy.NOT_LICENSED);
                callback.dontAllow(Policy.NOT_LICENSED);
            }
        });
    }

    public synchronized void onDestroy() {
        mHandler.removeCallbacksAndMessages(null);
    }
}
