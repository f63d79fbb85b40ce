/* Stand-in for the Bellemex ad SDK (not rebuilt; see README). */
package com.bellemex.internal.logging;

import android.util.Log;

public class Logger {
    private final String tag;

    Logger(String tag) {
        this.tag = tag;
    }

    public void debug(String message) {
        Log.d(tag, message);
    }
}
