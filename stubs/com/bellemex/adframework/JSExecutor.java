/* Stand-in for the Bellemex ad SDK's ad framework part (not rebuilt; see README). */
package com.bellemex.adframework;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

/**
 * Headless script host of the framework. The framework script is not part of this copy, so no
 * script runs: the executor only opens the bridge with the handshake the script would send once
 * loaded, and answers each evaluation with an empty return value.
 */
public class JSExecutor {
    private final JSExecutorCallback callback;
    private final Handler handler;

    public JSExecutor(Context context, JSExecutorCallback callback) {
        this.callback = callback;
        this.handler = new Handler(context.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                JSExecutor.this.callback.receivedMessage("{\"method\":\".handshake\",\"params\":[],\"id\":\"js0\"}");
            }
        });
    }

    public void evaluate(final String script) {
        Log.d("JSExecutor", script);
        handler.post(new Runnable() {
            @Override
            public void run() {
                callback.receivedReturnValue("");
            }
        });
    }
}
