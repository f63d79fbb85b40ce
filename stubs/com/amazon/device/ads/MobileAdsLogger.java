/* Stand-in for the Amazon ad SDK (bidding; not rebuilt; see README). */
package com.amazon.device.ads;

import android.util.Log;

class MobileAdsLogger {
    private final String tag;

    MobileAdsLogger(String tag) {
        this.tag = tag;
    }

    void e(String message) {
        Log.e(tag, message);
    }

    void e(String message, Throwable throwable) {
        Log.e(tag, message, throwable);
    }

    void w(String message) {
        Log.w(tag, message);
    }

    void w(String message, Throwable throwable) {
        Log.w(tag, message, throwable);
    }

    void i(String message) {
        Log.i(tag, message);
    }

    void d(String message) {
        Log.d(tag, message);
    }

    void v(String message) {
        Log.v(tag, message);
    }
}
