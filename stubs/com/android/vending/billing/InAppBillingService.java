package com.android.vending.billing;

import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * Stand-in for the app store's in-app billing service (billing API v3, normally reached by binding
 * to the store app). There is no store on this machine, so this one answers in-process and
 * UNPAID, always: every buy request ends with {@link #BILLING_RESPONSE_RESULT_USER_CANCELED}, no
 * purchase is made and nothing is owned.
 */
public final class InAppBillingService {

    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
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

    private InAppBillingService() {
    }

    public static InAppBillingService getInstance() {
        return INSTANCE;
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
     * The buy step. With no store screen to show, the answer comes back at once, and it is only
     * {@link #BILLING_RESPONSE_RESULT_USER_CANCELED}.
     */
    public synchronized Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type,
                                            String developerPayload) {
        final Bundle result = new Bundle();
        result.putInt(RESPONSE_CODE, BILLING_RESPONSE_RESULT_USER_CANCELED);
        return result;
    }

    /** The owned purchases: none, since nothing is ever bought. */
    public synchronized Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        final Bundle result = new Bundle();
        result.putInt(RESPONSE_CODE, BILLING_RESPONSE_RESULT_OK);
        result.putStringArrayList(RESPONSE_INAPP_ITEM_LIST, new ArrayList<String>());
        result.putStringArrayList(RESPONSE_INAPP_PURCHASE_DATA_LIST, new ArrayList<String>());
        result.putStringArrayList(RESPONSE_INAPP_SIGNATURE_LIST, new ArrayList<String>());
        return result;
    }

    public synchronized int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        return BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED;
    }
}
