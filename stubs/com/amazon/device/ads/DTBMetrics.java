/* Stand-in for the Amazon ad SDK (bidding; not rebuilt; see README). */
package com.amazon.device.ads;

import android.os.SystemClock;
import android.util.Log;

import java.util.EnumMap;

/** Counters and timers of one bid request. */
class DTBMetrics {
    private final EnumMap<DtbMetric, Long> counts = new EnumMap<>(DtbMetric.class);
    private final EnumMap<DtbMetric, Long> timerStarts = new EnumMap<>(DtbMetric.class);
    private String instPxlUrl;

    void incrementMetric(DtbMetric metric) {
        Long count = counts.get(metric);
        counts.put(metric, count == null ? 1 : count + 1);
    }

    void startTimer(DtbMetric metric) {
        timerStarts.put(metric, SystemClock.elapsedRealtime());
    }

    void stopTimer(DtbMetric metric) {
        Long start = timerStarts.remove(metric);
        if (start != null) {
            counts.put(metric, SystemClock.elapsedRealtime() - start);
        }
    }

    void setInstPxlUrl(String instPxlUrl) {
        this.instPxlUrl = instPxlUrl;
    }

    /** Metrics go to the log; this copy has no metrics service. */
    enum Submitter {
        INSTANCE;

        void submitMetrics(DTBMetrics metrics) {
            Log.d("DTBMetrics", metrics.counts + " " + metrics.instPxlUrl);
        }
    }
}
