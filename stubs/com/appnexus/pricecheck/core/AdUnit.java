/* Stand-in for the AppNexus price-check SDK (not rebuilt; see README). */
package com.appnexus.pricecheck.core;

import java.util.ArrayList;
import java.util.List;

/** An ad slot, named by its ad-server id, with the sources that bid for it. */
public abstract class AdUnit {
    private final String code;
    final List<DemandSource> demandSources = new ArrayList<>();

    protected AdUnit(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }

    public void addDemandSource(DemandSource source) {
        demandSources.add(source);
    }
}
