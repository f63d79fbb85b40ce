package com.google.android.vending.licensing;

/**
 * Stand-in for the licence library's result callback (the store's licence service is not on this
 * machine; see LicenseChecker).
 */
public interface LicenseCheckerCallback {

    void allow(int reason);

    void dontAllow(int reason);

    void applicationError(int errorCode);
}
