package com.android.vending.billing;

import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for the app store's in-app billing service (billing API v3, normally reached by binding
 * to the store app). There is no store on this machine, so this one answers in-process and
 * UNPAID: every buy request ends with {@link #BILLING_RESPONSE_RESULT_USER_CANCELED} and no
 * purchase is made. Only test code may switch it to paid, through
 * {@link #setPaidForTestsOnly(boolean)}; no main code calls that. When paid, a buy records an
 * owned purchase, which stays owned until it is consumed; nothing is kept across processes.
 * The store signs nothing here: the signature it hands out is empty, so a server that checks
 * purchase signatures refuses them.
 */
public final class InAppBillingService {

    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
    public static final int BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE = 4;
    public static final int BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED = 7;
    public static final int BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED = 8;

    public static final String RESPONSE_CODE = "RESPONSE_CODE";
    public static final String RESPONSE_GET_SKU_DETAILS_LIST = "DETAILS_LIST";
    public static final String RESPONSE_INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";
    public static final String RESPONSE_INAPP_SIGNATURE = "INAPP_DATA_SIGNATURE";
    public static final String RESPONSE_INAPP_ITEM_LIST = "INAPP_PURCHASE_ITEM_LIST";
    public static final String RESPONSE_INAPP_PURCHASE_DATA_LIST = "INAPP_PURCHASE_DATA_LIST";
    public static final String RESPONSE_INAPP_SIGNATURE_LIST = "INAPP_DATA_SIGNATURE_LIST";
    public static final String GET_SKU_DETAILS_ITEM_LIST = "ITEM_ID_LIST";

    /** The price text of every item: there is no store here to set one. */
    public static final String PRICE_UNAVAILABLE = "n/a";

    private static final InAppBillingService INSTANCE = new InAppBillingService();

    private boolean mPaid = false;
    private int mOrderCounter = 0;
    /** purchase token -> purchase JSON, for the owned (paid, not yet consumed) items. */
    private final Map<String, String> mOwned = new LinkedHashMap<>();

    private InAppBillingService() {
    }

    public static InAppBillingService getInstance() {
        return INSTANCE;
    }

    /**
     * TEST CODE ONLY. Makes the following buy requests go through as paid (true) or restores the
     * unpaid answer (false, which also forgets the owned purchases).
     */
    public static synchronized void setPaidForTestsOnly(boolean paid) {
        INSTANCE.mPaid = paid;
        if (!paid) {
            INSTANCE.mOwned.clear();
        }
    }

    public synchronized int isBillingSupported(int apiVersion, String packageName, String type) {
        return apiVersion >= 3 ? BILLING_RESPONSE_RESULT_OK : 3;
    }

    /**
     * Answers a details entry for each asked item id: the id as title, the type asked for, and
     * {@link #PRICE_UNAVAILABLE} as price.
     */
    public synchronized Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
        final Bundle result = new Bundle();
        final ArrayList<String> skus = skusBundle.getStringArrayList(GET_SKU_DETAILS_ITEM_LIST);
        final ArrayList<String> details = new ArrayList<>();
        if (skus != null) {
            for (String sku : skus) {
                try {
                    details.add(new JSONObject()
                            .put("productId", sku)
                            .put("type", type)
                            .put("price", PRICE_UNAVAILABLE)
                            .put("title", sku)
                            .put("description", "")
                            .toString());
                } catch (JSONException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        result.putInt(RESPONSE_CODE, BILLING_RESPONSE_RESULT_OK);
        result.putStringArrayList(RESPONSE_GET_SKU_DETAILS_LIST, details);
        return result;
    }

    /**
     * The buy step. With no store screen to show, the answer comes back at once: unpaid, it is
     * only {@link #BILLING_RESPONSE_RESULT_USER_CANCELED}; paid (tests), it carries the purchase
     * data and the (empty) signature.
     */
    public synchronized Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type,
                                            String developerPayload) {
        final Bundle result = new Bundle();
        if (!mPaid) {
            result.putInt(RESPONSE_CODE, BILLING_RESPONSE_RESULT_USER_CANCELED);
            return result;
        }
        for (String json : mOwned.values()) {
            if (json.contains("\"productId\":\"" + sku + "\"")) {
                result.putInt(RESPONSE_CODE, BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED);
                return result;
            }
        }
        mOrderCounter++;
        final String token = packageName + "." + sku + "." + mOrderCounter;
        final String json;
        try {
            json = new JSONObject()
                    .put("orderId", "LOCAL." + mOrderCounter)
                    .put("packageName", packageName)
                    .put("productId", sku)
                    .put("purchaseTime", System.currentTimeMillis())
                    .put("purchaseState", 0)
                    .put("developerPayload", developerPayload == null ? "" : developerPayload)
                    .put("purchaseToken", token)
                    .toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        mOwned.put(token, json);
        result.putInt(RESPONSE_CODE, BILLING_RESPONSE_RESULT_OK);
        result.putString(RESPONSE_INAPP_PURCHASE_DATA, json);
        result.putString(RESPONSE_INAPP_SIGNATURE, "");
        return result;
    }

    /** The owned purchases, all on one page. */
    public synchronized Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        final Bundle result = new Bundle();
        final ArrayList<String> items = new ArrayList<>();
        final ArrayList<String> data = new ArrayList<>();
        final ArrayList<String> signatures = new ArrayList<>();
        for (String json : mOwned.values()) {
            try {
                items.add(new JSONObject(json).optString("productId"));
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
            data.add(json);
            signatures.add("");
        }
        result.putInt(RESPONSE_CODE, BILLING_RESPONSE_RESULT_OK);
        result.putStringArrayList(RESPONSE_INAPP_ITEM_LIST, items);
        result.putStringArrayList(RESPONSE_INAPP_PURCHASE_DATA_LIST, data);
        result.putStringArrayList(RESPONSE_INAPP_SIGNATURE_LIST, signatures);
        return result;
    }

    public synchronized int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        return mOwned.remove(purchaseToken) != null
                ? BILLING_RESPONSE_RESULT_OK
                : BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED;
    }
}
