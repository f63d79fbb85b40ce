/* Stand-in for the Amazon ad SDK (bidding; not rebuilt; see README). */
package com.amazon.device.ads;

/** One bid: its price-point key, the size it is for and the slot it came from. */
public class PricePoint {
    private final String pricePoint;
    private final String size;
    private final String slotUUID;

    public PricePoint(String pricePoint, String size, String slotUUID) {
        this.pricePoint = pricePoint;
        this.size = size;
        this.slotUUID = slotUUID;
    }

    public String getPricePoint() {
        return pricePoint;
    }

    public String getSize() {
        return size;
    }

    public String getSlotUUID() {
        return slotUUID;
    }
}
