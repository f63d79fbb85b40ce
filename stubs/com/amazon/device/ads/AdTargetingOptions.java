/* Stand-in for the Amazon ad SDK (bidding; not rebuilt; see README). */
package com.amazon.device.ads;

import java.util.LinkedHashMap;
import java.util.Map;

public class AdTargetingOptions {
    private final Map<String, String> advancedOptions = new LinkedHashMap<>();

    public AdTargetingOptions setAdvancedOption(String key, String value) {
        advancedOptions.put(key, value);
        return this;
    }

    public Map<String, String> getAdvancedOptions() {
        return advancedOptions;
    }
}
