/* Stand-in for the Bellemex ad SDK's ad engine (not rebuilt; see README). */
package com.bellemex.adspace.handlers;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.bellemex.AdInfo;

import java.util.LinkedList;
import java.util.Map;

/**
 * The ad source of this copy, in process: a space with a SID gets a placeholder ad, a space
 * without one gets none. Fetched ads wait in a queue until shown; a fetch needs a network.
 */
public class AdQueueHandler {
    private final Context context;
    private final LinkedList<AdInfo> queue = new LinkedList<>();
    private int requestCount;

    public AdQueueHandler(Context context) {
        this.context = context;
    }

    public boolean isNetworkAvailable() {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /** Asks for one ad and queues it; false when there is none for this SID. */
    public boolean fetchAd(String sid, AdInfo.AdType type, Map<String, String> extraParameters) {
        requestCount++;
        if (sid == null || sid.trim().isEmpty()) {
            return false;
        }
        queue.add(new AdInfo(AdInfo.AdStatus.OK, type, sid + "-ad-" + requestCount, "req-" + requestCount));
        return true;
    }

    public boolean hasQueuedAd() {
        return !queue.isEmpty();
    }

    public AdInfo nextAd() {
        return queue.peek();
    }

    public AdInfo takeAd() {
        return queue.poll();
    }
}
