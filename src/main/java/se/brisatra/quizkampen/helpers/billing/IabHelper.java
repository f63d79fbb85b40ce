/*
 * Wraps the in-app billing service for one screen. startSetup keeps the service only when it
 * supports API v3 inapp items. queryInventoryAsync, launchPurchaseFlow and consumeAsync check
 * isSetupDone first and answer with IABHELPER_DISPOSED otherwise. Each of them makes its service
 * call at once on the caller's thread and only posts the listener call to the main looper.
 * launchPurchaseFlow stores one pending listener and request code, then posts its own answer to
 * handleActivityResult, which takes that listener once and maps the store's response to an
 * IabResult.
 */
package se.brisatra.quizkampen.helpers.billing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.android.vending.billing.InAppBillingService;

import org.json.JSONException;

import java.util.ArrayList;
import java.util.List;

/**
 * Talks to the store's in-app billing service (API v3) for one screen: setup, inventory query,
 * the purchase flow and consumption. Every answer is handed to its listener on the main thread.
 * The purchase result comes back through {@link #handleActivityResult}, as the store's answer to
 * the buy request.
 */
public class IabHelper {

    /**
     * The negative codes are made by this helper itself. Other codes come straight from the
     * store's answer, as in the RESULT_OK branch of handleActivityResult.
     */
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int IABHELPER_ERROR_BASE = -1000;
    public static final int IABHELPER_BAD_RESPONSE = -1002;
    public static final int IABHELPER_USER_CANCELLED = -1005;
    public static final int IABHELPER_UNKNOWN_PURCHASE_RESPONSE = -1006;
    public static final int IABHELPER_SEND_INTENT_FAILED = -1004;
    public static final int IABHELPER_DISPOSED = -1009;

    public static final String ITEM_TYPE_INAPP = "inapp";

    private static final int API_VERSION = 3;
    private static final String TAG = "IabHelper";

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inv);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase info);
    }

    public interface OnConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }

    private final String mPackageName;
    /**
     * Bound to the main looper, so post delivers each listener call on the main thread, and only
     * after the method that posted it has returned.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * Null until setup succeeds and null again after dispose; isSetupDone tests it.
     */
    private InAppBillingService mService;
    private boolean mDisposed = false;

    /**
     * Only one purchase flow can be pending. A second launchPurchaseFlow replaces the request code
     * and listener of the first, and the first listener then never hears back.
     */
    private int mRequestCode;
    private OnIabPurchaseFinishedListener mPurchaseListener;

    public IabHelper(Context context) {
        // Only the package name is kept, so the helper holds no reference to the context it was
        // given.
        mPackageName = context.getApplicationContext().getPackageName();
    }

    public void startSetup(final OnIabSetupFinishedListener listener) {
        final InAppBillingService service = InAppBillingService.getInstance();
        // The support check runs at once; only the listener call is deferred. A non-OK response
        // leaves mService null, so later calls report that billing is not set up.
        final int response = service.isBillingSupported(API_VERSION, mPackageName, ITEM_TYPE_INAPP);
        if (response == BILLING_RESPONSE_RESULT_OK) {
            mService = service;
        }
        post(new Runnable() {
            @Override
            public void run() {
                listener.onIabSetupFinished(new IabResult(response,
                        response == BILLING_RESPONSE_RESULT_OK ? "Setup successful." : "Billing v3 not supported"));
            }
        });
    }

    /**
     * False both before a successful setup and after dispose.
     */
    public boolean isSetupDone() {
        return mService != null && !mDisposed;
    }

    /**
     * Reads the owned purchases and, when skus is not null, the store details of those items.
     */
    public void queryInventoryAsync(final List<String> skus, final QueryInventoryFinishedListener listener) {
        // The query itself runs synchronously; only the delivery of the result is posted. inv
        // stays null on any failure, so a listener must check the result before reading it.
        IabResult result;
        Inventory inv = null;
        if (!isSetupDone()) {
            result = new IabResult(IABHELPER_DISPOSED, "Billing is not set up");
        } else {
            try {
                inv = queryInventory(skus);
                result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful.");
            } catch (JSONException e) {
                result = new IabResult(IABHELPER_BAD_RESPONSE, "Bad response from the store: " + e.getMessage());
            }
        }
        final IabResult finalResult = result;
        final Inventory finalInv = inv;
        post(new Runnable() {
            @Override
            public void run() {
                listener.onQueryInventoryFinished(finalResult, finalInv);
            }
        });
    }

    private Inventory queryInventory(List<String> skus) throws JSONException {
        final Inventory inv = new Inventory();
        final Bundle owned = mService.getPurchases(API_VERSION, mPackageName, ITEM_TYPE_INAPP, null);
        final ArrayList<String> data = owned.getStringArrayList(InAppBillingService.RESPONSE_INAPP_PURCHASE_DATA_LIST);
        final ArrayList<String> signatures = owned.getStringArrayList(InAppBillingService.RESPONSE_INAPP_SIGNATURE_LIST);
        // The two lists are read in step: purchase data i goes with signature i. If either list is
        // missing, the inventory simply has no purchases, and this is not an error.
        if (data != null && signatures != null) {
            for (int i = 0; i < data.size(); i++) {
                inv.addPurchase(new Purchase(ITEM_TYPE_INAPP, data.get(i), signatures.get(i)));
            }
        }
        // A null or empty skus skips the detail lookup. syncPurchasesToServer passes null this way
        // to read only the owned purchases.
        if (skus != null && !skus.isEmpty()) {
            final Bundle query = new Bundle();
            query.putStringArrayList(InAppBillingService.GET_SKU_DETAILS_ITEM_LIST, new ArrayList<>(skus));
            final Bundle details = mService.getSkuDetails(API_VERSION, mPackageName, ITEM_TYPE_INAPP, query);
            final ArrayList<String> list = details.getStringArrayList(InAppBillingService.RESPONSE_GET_SKU_DETAILS_LIST);
            if (list != null) {
                for (String json : list) {
                    inv.addSkuDetails(new SkuDetails(ITEM_TYPE_INAPP, json));
                }
            }
        }
        return inv;
    }

    /**
     * Asks the store to buy sku. The answer is delivered as the activity result for requestCode.
     */
    public void launchPurchaseFlow(Activity activity, String sku, final int requestCode,
                                   OnIabPurchaseFinishedListener listener, String extraData) {
        if (!isSetupDone()) {
            final OnIabPurchaseFinishedListener l = listener;
            post(new Runnable() {
                @Override
                public void run() {
                    l.onIabPurchaseFinished(new IabResult(IABHELPER_DISPOSED, "Billing is not set up"), null);
                }
            });
            return;
        }
        // Stored before the buy intent is requested so that handleActivityResult can match the
        // posted answer to this flow.
        mRequestCode = requestCode;
        mPurchaseListener = listener;
        // extraData goes to the store with the request. QkIapHelper passes the gift receiver's id
        // here, or an empty string for coins.
        final Bundle answer = mService.getBuyIntent(API_VERSION, mPackageName, sku, ITEM_TYPE_INAPP, extraData);
        final int response = answer.getInt(InAppBillingService.RESPONSE_CODE);
        final Intent data = new Intent();
        data.putExtras(answer);
        // A non-OK store answer becomes RESULT_CANCELED. handleActivityResult then reports it as
        // IABHELPER_USER_CANCELLED, not as the store's own code.
        final int resultCode = response == BILLING_RESPONSE_RESULT_OK ? Activity.RESULT_OK : Activity.RESULT_CANCELED;
        post(new Runnable() {
            @Override
            public void run() {
                handleActivityResult(requestCode, resultCode, data);
            }
        });
    }

    /**
     * Returns true when the result belongs to a purchase flow started here.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // Results for other request codes, or arriving when no flow is pending, return false and
        // are left to the caller.
        if (requestCode != mRequestCode || mPurchaseListener == null) {
            return false;
        }
        final OnIabPurchaseFinishedListener listener = mPurchaseListener;
        // Cleared before any listener call, so a result is delivered at most once even if the same
        // request code comes back again.
        mPurchaseListener = null;
        if (mDisposed) {
            return true;
        }
        if (data == null) {
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_BAD_RESPONSE, "Null data in purchase result"), null);
            return true;
        }
        // A missing response code counts as OK, so the result code and the purchase data decide
        // the outcome.
        final int response = data.getIntExtra(InAppBillingService.RESPONSE_CODE, BILLING_RESPONSE_RESULT_OK);
        final String purchaseData = data.getStringExtra(InAppBillingService.RESPONSE_INAPP_PURCHASE_DATA);
        final String signature = data.getStringExtra(InAppBillingService.RESPONSE_INAPP_SIGNATURE);

        if (resultCode == Activity.RESULT_OK && response == BILLING_RESPONSE_RESULT_OK) {
            // A Purchase is built only from both the purchase JSON and its signature; if either is
            // missing, the purchase is reported as failed with a null purchase.
            if (purchaseData == null || signature == null) {
                listener.onIabPurchaseFinished(new IabResult(IABHELPER_UNKNOWN_PURCHASE_RESPONSE, "No purchase data"), null);
                return true;
            }
            try {
                listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Success"),
                        new Purchase(ITEM_TYPE_INAPP, purchaseData, signature));
            } catch (JSONException e) {
                listener.onIabPurchaseFinished(new IabResult(IABHELPER_BAD_RESPONSE, "Failed to parse purchase data."), null);
            }
        } else if (resultCode == Activity.RESULT_OK) {
            // The result code says OK but the store's response does not, so the store's own code
            // is passed on to the listener.
            listener.onIabPurchaseFinished(new IabResult(response, "Problem purchasing item."), null);
        } else if (resultCode == Activity.RESULT_CANCELED) {
            Log.d(TAG, "Purchase not made, store answered " + response);
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_USER_CANCELLED, "Purchase not made."), null);
        } else {
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_UNKNOWN_PURCHASE_RESPONSE, "Unknown purchase response."), null);
        }
        return true;
    }

    public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {
        // Consumption also runs synchronously on the calling thread. A null listener, as
        // QkIapHelper passes, means the outcome is simply dropped.
        final int response = isSetupDone()
                ? mService.consumePurchase(API_VERSION, mPackageName, purchase.getToken())
                : IABHELPER_DISPOSED;
        post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onConsumeFinished(purchase, new IabResult(response,
                            response == BILLING_RESPONSE_RESULT_OK ? "Successful consume of sku " + purchase.getSku()
                                    : "Error consuming sku " + purchase.getSku()));
                }
            }
        });
    }

    /**
     * Callbacks that were already posted still run after dispose. QkIapHelper guards them with its
     * own mClosed flag.
     */
    public void dispose() {
        mDisposed = true;
        mService = null;
        mPurchaseListener = null;
    }

    private void post(Runnable r) {
        mHandler.post(r);
    }
}
