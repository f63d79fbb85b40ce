/*
 * Parses one listing's JSON once, in the constructor, into five strings that the getters then
 * return unchanged.
 */
package se.brisatra.quizkampen.helpers.billing;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The store's listing of one item: id, type, price text, title and description.
 */
public class SkuDetails {

    private final String mSku;
    private final String mType;
    private final String mPrice;
    private final String mTitle;
    private final String mDescription;

    /**
     * Missing keys become empty strings through optString, so only text that is not a JSON object
     * throws. The type falls back to the passed itemType only when the JSON has no "type" key.
     */
    public SkuDetails(String itemType, String jsonSkuDetails) throws JSONException {
        final JSONObject o = new JSONObject(jsonSkuDetails);
        mSku = o.optString("productId");
        mType = o.optString("type", itemType);
        mPrice = o.optString("price");
        mTitle = o.optString("title");
        mDescription = o.optString("description");
    }

    public String getSku() {
        return mSku;
    }

    public String getType() {
        return mType;
    }

    public String getPrice() {
        return mPrice;
    }

    public String getTitle() {
        return mTitle;
    }

    public String getDescription() {
        return mDescription;
    }

    @Override
    public String toString() {
        return "SkuDetails:" + mSku + " " + mPrice;
    }
}
