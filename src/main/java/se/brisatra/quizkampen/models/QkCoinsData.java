package se.brisatra.quizkampen.models;

import org.json.JSONObject;

import se.brisatra.quizkampen.helpers.billing.SkuDetails;

/**
 * A coin bundle in the store: the server's settings give the coin count and banner, the store's
 * product details give the price.
 */
public class QkCoinsData {

    public final String sku;
    public String coinsStr;
    public String cost;
    public String bannerText;
    public String bannerColor;

    public QkCoinsData(String sku) {
        this.sku = sku;
    }

    public void setData(JSONObject data) {
        if (data != null) {
            coinsStr = data.has("coins") ? data.optString("coins") : null;
            bannerText = data.has("banner_text") ? data.optString("banner_text") : null;
            bannerColor = data.has("banner_color") ? data.optString("banner_color") : null;
        }
    }

    public void setData(SkuDetails skuDetails) {
        if (skuDetails != null) {
            cost = skuDetails.getPrice();
        }
    }
}
