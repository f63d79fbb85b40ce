/* Stand-in for the Amazon ad SDK (bidding; not rebuilt; see README). */
package com.amazon.device.ads;

import java.util.ArrayList;
import java.util.List;

/** The bids of one request. */
public class DTBAdResponse {
    private final List<PricePoint> pricePoints = new ArrayList<>();
    private String bidId;

    public void setBidId(String bidId) {
        this.bidId = bidId;
    }

    public String getBidId() {
        return bidId;
    }

    public void putPricePoint(PricePoint pricePoint) {
        pricePoints.add(pricePoint);
    }

    /** All price-point keys, comma-separated. */
    public String getDefaultPricePoints() {
        StringBuilder keys = new StringBuilder();
        for (PricePoint pricePoint : pricePoints) {
            append(keys, pricePoint.getPricePoint());
        }
        return keys.toString();
    }

    /** The price-point keys bid for the slot of the given size, comma-separated. */
    public String getPricePoints(DTBAdSize size) {
        StringBuilder keys = new StringBuilder();
        for (PricePoint pricePoint : pricePoints) {
            if (size.getSlotUUID().equals(pricePoint.getSlotUUID())) {
                append(keys, pricePoint.getPricePoint());
            }
        }
        return keys.toString();
    }

    /**
     * The bids as MoPub targeting keywords: "amznslots:KEY" for each price point, then
     * "amzn_b:BID" for the bid id, comma-separated.
     */
    public String getMoPubKeywords() {
        StringBuilder keywords = new StringBuilder();
        for (PricePoint pricePoint : pricePoints) {
            append(keywords, "amznslots:" + pricePoint.getPricePoint());
        }
        if (bidId != null) {
            append(keywords, "amzn_b:" + bidId);
        }
        return keywords.toString();
    }

    private static void append(StringBuilder list, String item) {
        if (list.length() > 0) {
            list.append(',');
        }
        list.append(item);
    }
}
