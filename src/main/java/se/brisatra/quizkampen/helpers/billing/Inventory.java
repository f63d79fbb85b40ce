/*
 * Holds two maps keyed by item id, one of store listings and one of owned purchases. Package code
 * fills them through addSkuDetails and addPurchase, and callers read or remove entries by id.
 */
package se.brisatra.quizkampen.helpers.billing;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * What the store knows for this app: the listed items and the owned (not yet consumed)
 * purchases.
 */
public class Inventory {

    /**
     * Keyed by SkuDetails.getSku(), so a second listing with the same id replaces the first.
     */
    private final Map<String, SkuDetails> mSkuMap = new HashMap<>();
    private final Map<String, Purchase> mPurchaseMap = new HashMap<>();

    Inventory() {
    }

    public SkuDetails getSkuDetails(String sku) {
        return mSkuMap.get(sku);
    }

    public boolean hasDetails(String sku) {
        return mSkuMap.containsKey(sku);
    }

    public Purchase getPurchase(String sku) {
        return mPurchaseMap.get(sku);
    }

    public boolean hasPurchase(String sku) {
        return mPurchaseMap.containsKey(sku);
    }

    public void erasePurchase(String sku) {
        mPurchaseMap.remove(sku);
    }

    /**
     * The returned list is a new list, so changing it leaves the map untouched; erasePurchase is
     * the way to drop an entry.
     */
    public List<Purchase> getAllPurchases() {
        return new ArrayList<>(mPurchaseMap.values());
    }

    void addSkuDetails(SkuDetails d) {
        mSkuMap.put(d.getSku(), d);
    }

    void addPurchase(Purchase p) {
        mPurchaseMap.put(p.getSku(), p);
    }
}
