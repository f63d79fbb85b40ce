/*
 * Each event or session call becomes one info line under the tag "Flurry"; the Flurry id passed to
 * onStartSession is not used.
 */
package se.brisatra.quizkampen.helpers.flurry;

import android.content.Context;
import android.support.annotation.NonNull;
import android.util.Log;

import java.util.Arrays;

/**
 * Writes the analytics events and sessions to the log.
 */
class LogFlurryDelegate extends AbstractFlurryDelegate {

    private static final String TAG = "Flurry";

    LogFlurryDelegate() {}

    @Override
    public void logEvent(@NonNull final String eventStr) {
        Log.i(TAG, "event " + eventStr);
    }

    @Override
    public void logEvent(@NonNull final String eventStr, @NonNull final String[]... parameters) {
        // Each parameter array is added through Arrays.toString. For example, event "won" with
        // {"score", "7"} logs "event won [score, 7]".
        StringBuilder sb = new StringBuilder("event ").append(eventStr);
        for (String[] p : parameters) {
            sb.append(' ').append(Arrays.toString(p));
        }
        Log.i(TAG, sb.toString());
    }

    @Override
    public void onStartSession(@NonNull final Context context, @NonNull final String flurryId) {
        // Only the context's simple class name is logged.
        Log.i(TAG, "start session " + context.getClass().getSimpleName());
    }

    @Override
    public void onEndSession(@NonNull final Context context) {
        Log.i(TAG, "end session " + context.getClass().getSimpleName());
    }
}
