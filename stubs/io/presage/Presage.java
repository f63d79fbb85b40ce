/* Stand-in for the Presage (Ogury) ad SDK (not rebuilt; see README). */
package io.presage;

import android.content.Context;
import android.util.Log;

/** The SDK's entry point; started once with the application's context. */
public class Presage {
    private static final Presage INSTANCE = new Presage();
    private Context context;
    private boolean started;

    public static Presage getInstance() {
        return INSTANCE;
    }

    public void setContext(Context context) {
        this.context = context.getApplicationContext();
    }

    public void start() {
        started = context != null;
        Log.i("Presage", "Stand-in started: it reaches no ad server, so no ad ever loads");
    }

    public boolean isStarted() {
        return started;
    }
}
