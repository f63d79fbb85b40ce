package com.facebook.appevents;

import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Currency;
import java.util.List;

/**
 * Stand-in for the Facebook SDK's app events logger (no analytics service here): it writes each
 * event to the log and keeps it in memory (the last MAX_KEPT events of the process), readable
 * through getLoggedEvents.
 */
public class AppEventsLogger {

    private static final String TAG = "AppEventsLogger";
    private static final int MAX_KEPT = 500;
    private static final List<String> sEvents = new ArrayList<>();

    private AppEventsLogger() {
    }

    /**
     * The context is ignored, whereas the Facebook SDK uses it to tie the logger to the app.
     */
    public static AppEventsLogger newLogger(Context context) {
        return new AppEventsLogger();
    }

    /**
     * Only an activation event is recorded, whereas the Facebook SDK's activateApp also starts
     * tracking the app's sessions.
     */
    public static void activateApp(Application application) {
        keep("fb_mobile_activate_app", null);
    }

    public static void deactivateApp(Application application) {
        keep("fb_mobile_deactivate_app", null);
    }

    public void logEvent(String eventName) {
        keep(eventName, null);
    }

    public void logEvent(String eventName, Bundle parameters) {
        keep(eventName, parameters);
    }

    public void logPurchase(BigDecimal purchaseAmount, Currency currency, Bundle parameters) {
        final Bundle p = parameters == null ? new Bundle() : new Bundle(parameters);
        p.putString("fb_currency", currency.getCurrencyCode());
        p.putString("_valueToSum", purchaseAmount.toPlainString());
        keep("fb_mobile_purchase", p);
    }

    /** The kept events, oldest first, each as "name" or "name {key=value, ...}". */
    public static List<String> getLoggedEvents() {
        synchronized (sEvents) {
            return Collections.unmodifiableList(new ArrayList<>(sEvents));
        }
    }

    private static void keep(String eventName, Bundle parameters) {
        final StringBuilder entry = new StringBuilder(eventName);
        if (parameters != null && !parameters.isEmpty()) {
            entry.append(" {");
            boolean first = true;
            for (String key : parameters.keySet()) {
                if (!first) entry.append(", ");
                entry.append(key).append('=').append(parameters.get(key));
                first = false;
            }
            entry.append('}');
        }
        Log.d(TAG, entry.toString());
        synchronized (sEvents) {
            if (sEvents.size() == MAX_KEPT) {
                sEvents.remove(0);
            }
            sEvents.add(entry.toString());
        }
    }
}
