/* Stand-in for the AppNexus price-check SDK (not rebuilt; see README). */
package com.appnexus.pricecheck.core;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Keeps the registered ad units. This copy reaches no bidder, so no unit ever holds a top bid
 * and attaching a bid leaves the ad's keywords as they are.
 */
public class PriceCheck {
    private static final Map<String, AdUnit> adUnits = new HashMap<>();

    public static void init(Context context, ArrayList<AdUnit> units) throws PriceCheckException {
        if (context == null || units == null || units.isEmpty()) {
            throw new PriceCheckException("A context and at least one ad unit are needed.");
        }
        for (AdUnit unit : units) {
            if (unit.demandSources.isEmpty()) {
                throw new PriceCheckException("Ad unit " + unit.getCode() + " has no demand source.");
            }
            adUnits.put(unit.getCode(), unit);
        }
    }

    /** The keywords of the top bid for this unit: none without a bidder. */
    public static List<String> getTopBidKeywords(String code) {
        return new ArrayList<>();
    }
}
