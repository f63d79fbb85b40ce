/* Stand-in for the Amazon ad SDK (bidding; not rebuilt; see README). */
package com.amazon.device.ads;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** Collects the slots of one bid request and turns them into a web request. */
class AdRequest {
    private final AdTargetingOptions options;
    private final List<AdSlot> slots = new ArrayList<>();
    private AdvertisingIdentifier.Info advertisingIdentifierInfo;

    AdRequest(AdTargetingOptions options) {
        this.options = options;
    }

    AdRequest setAdvertisingIdentifierInfo(AdvertisingIdentifier.Info info) {
        this.advertisingIdentifierInfo = info;
        return this;
    }

    void putSlot(AdSlot slot) {
        slots.add(slot);
    }

    /** Request options as query parameters, then per slot N "slotN" = uuid and "szN" = WxH. */
    WebRequest getWebRequest() {
        WebRequest request = new WebRequest();
        WebRequest.QueryStringParameters parameters = new WebRequest.QueryStringParameters();
        for (Map.Entry<String, String> option : options.getAdvancedOptions().entrySet()) {
            parameters.putUnencoded(option.getKey(), option.getValue());
        }
        for (AdSlot slot : slots) {
            AdSize size = slot.getAdSize();
            parameters.putUnencoded("slot" + slot.getSlotNumber(), slot.getOptions().getAdvancedOptions().get("slot"));
            parameters.putUnencoded("sz" + slot.getSlotNumber(), size.getWidth() + "x" + size.getHeight());
        }
        request.setQueryStringParameters(parameters);
        return request;
    }
}
