/* Stand-in for the MoPub ad SDK (not rebuilt; see README). */
package com.mopub.mobileads;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

/**
 * The host part of mediation. In place of MoPub's ad server it names, per ad unit, the custom
 * events to load by class name with the server extras each reads. A load begins at the unit's next
 * event in turn (kept in the app's preferences, so a new install begins at the first); an event
 * that fails or does not answer in time is dropped for the next, and after the whole list the
 * caller's placeholder ad is the last resort.
 */
abstract class CustomEventMediator<E> {
    private static final String TAG = "MoPub";
    private static final Map<String, String[][]> AD_UNITS = new HashMap<>();

    static {
        // Each entry: class name, then server extra names and values.
        // The app's mopub_banner_id_android and its _cmo id.
        String[][] banner = {{"com.mopub.mobileads.MyTargetBanner", "slotId", "101"}};
        // The app's mopub_fullscreen_id_android and its _cmo id.
        String[][] fullscreen = {
                {"com.mopub.mobileads.BellemexInterstitial", "id", "quiz-interstitial"},
                {"com.mopub.mobileads.MyTargetInterstitial", "slotId", "102"},
                {"com.mopub.mobileads.PresageMoPubEvent"}};
        AD_UNITS.put("local-mopub-banner", banner);
        AD_UNITS.put("local-mopub-banner-cmo", banner);
        AD_UNITS.put("local-mopub-fullscreen", fullscreen);
        AD_UNITS.put("local-mopub-fullscreen-cmo", fullscreen);
    }

    private final Context context;
    private final long timeoutMs;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable timeout = new Runnable() {
        @Override
        public void run() {
            Log.w(TAG, trying.getClass().getName() + " did not answer in time");
            failed(trying);
        }
    };
    private String[][] events;
    private int next;
    private int left;
    private E trying;
    private E current;

    CustomEventMediator(Context context, long timeoutMs) {
        this.context = context;
        this.timeoutMs = timeoutMs;
    }

    /** Starts loading the unit's events; a unit the server does not know gets the placeholder. */
    void load(String adUnitId) {
        drop(trying);
        events = AD_UNITS.get(adUnitId);
        left = events == null ? 0 : events.length;
        if (events != null) {
            SharedPreferences turns = context.getSharedPreferences("mopub_custom_event_turns", Context.MODE_PRIVATE);
            next = turns.getInt(adUnitId, 0) % events.length;
            turns.edit().putInt(adUnitId, next + 1).apply();
        }
        tryNext();
    }

    /** The event that loaded and is shown now, or null. */
    E current() {
        return current;
    }

    /** The event reported a load: true when it is the one being tried, which now replaces the last. */
    boolean loaded(E event) {
        if (event == null || event != trying) {
            return false;
        }
        handler.removeCallbacks(timeout);
        trying = null;
        drop(current);
        current = event;
        return true;
    }

    /** The event reported a failure: true when it was being tried, and the next one is tried. */
    boolean failed(E event) {
        if (event == null || event != trying) {
            return false;
        }
        drop(event);
        tryNext();
        return true;
    }

    void destroy() {
        drop(trying);
        drop(current);
        current = null;
    }

    private void tryNext() {
        if (left == 0) {
            drop(current);
            current = null;
            showPlaceholder();
            return;
        }
        left--;
        String[] entry = events[next];
        next = (next + 1) % events.length;
        Map<String, String> serverExtras = new HashMap<>();
        for (int i = 1; i + 1 < entry.length; i += 2) {
            serverExtras.put(entry[i], entry[i + 1]);
        }
        try {
            @SuppressWarnings("unchecked")
            E event = (E) Class.forName(entry[0]).newInstance();
            trying = event;
        } catch (Exception e) {
            Log.w(TAG, "Custom event " + entry[0] + " could not be made", e);
            tryNext();
            return;
        }
        handler.postDelayed(timeout, timeoutMs);
        start(trying, serverExtras);
    }

    private void drop(E event) {
        if (event == null) {
            return;
        }
        if (event == trying) {
            handler.removeCallbacks(timeout);
            trying = null;
        }
        invalidate(event);
    }

    /** Calls the event's load with the caller's context and local extras and these server extras. */
    abstract void start(E event, Map<String, String> serverExtras);

    abstract void invalidate(E event);

    abstract void showPlaceholder();
}
