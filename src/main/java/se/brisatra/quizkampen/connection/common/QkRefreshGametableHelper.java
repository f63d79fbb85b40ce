package se.brisatra.quizkampen.connection.common;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Keeps game-list refreshes apart: one shared flag for the refresh in flight, and the time of the
 * last full refresh (the whole game list fetched from the server).
 */
public class QkRefreshGametableHelper {

    private static final String PREFS_NAME = "QkRefreshGametableHelper";
    private static final String KEY_LAST_FULL_REFRESH = "last_full_refresh";

    /**
     * A refresh not reported done within this time counts as over, so a lost answer cannot
     * block refreshing for good.
     */
    private static final long REFRESH_TIMEOUT_MS = 30000;

    private static final RefreshHandler HANDLER = new RefreshHandler();

    public static RefreshHandler getHandler() {
        return HANDLER;
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * A full refresh just succeeded: remember when, and end the refresh in flight.
     */
    public static void setFullRefresh(Context context) {
        prefs(context).edit().putLong(KEY_LAST_FULL_REFRESH, System.currentTimeMillis()).commit();
        HANDLER.clearRefreshing();
    }

    /**
     * Makes the next check ask for a full refresh.
     */
    public static void setPrepareFullRefresh(Context context) {
        prefs(context).edit().putLong(KEY_LAST_FULL_REFRESH, 0).commit();
    }

    /**
     * True when more than limitMs milliseconds passed since the last full refresh.
     */
    public static boolean moreTimeSinceLastFullRefresh(Context context, long limitMs) {
        long last = prefs(context).getLong(KEY_LAST_FULL_REFRESH, 0);
        return System.currentTimeMillis() - last > limitMs;
    }

    public static class RefreshHandler {

        private long refreshingSince;

        public synchronized void setRefreshing() {
            refreshingSince = System.currentTimeMillis();
        }

        public synchronized boolean isRefreshing() {
            return refreshingSince != 0 && System.currentTimeMillis() - refreshingSince < REFRESH_TIMEOUT_MS;
        }

        synchronized void clearRefreshing() {
            refreshingSince = 0;
        }
    }
}
