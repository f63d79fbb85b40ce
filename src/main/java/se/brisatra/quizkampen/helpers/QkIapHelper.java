package se.brisatra.quizkampen.helpers;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.View;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import se.brisatra.quizkampen.connection.callback.QkErrorTriggersDialogCallback;
import se.brisatra.quizkampen.connection.client.QkApiWrapper;
import se.brisatra.quizkampen.connection.common.QkGaeJsonHelper;
import se.brisatra.quizkampen.database.DatabaseHandler;
import se.brisatra.quizkampen.helpers.billing.IabHelper;
import se.brisatra.quizkampen.helpers.billing.IabResult;
import se.brisatra.quizkampen.helpers.billing.Inventory;
import se.brisatra.quizkampen.helpers.billing.Purchase;
import se.brisatra.quizkampen.helpers.flurry.FlurryDelegateProvider;
import se.brisatra.quizkampen.models.User;
import se.brisatra.quizkampen.views.GiftPremiumButton;

/**
 * In-app purchases of one screen: the coin bundles and the premium gift. A bought item is sent to
 * the game server (which checks it with the store's signature) and consumed only once the server
 * has credited it, so an item the server did not get stays owned and is sent again by
 * syncPurchasesToServer.
 */
public class QkIapHelper {

    private static final String TAG = "QkIapHelper";

    /** Store item ids of the coin bundles, in the order the coin store lists them. */
    public static final List<String> COINS_BUNDLE_SKUS = Collections.unmodifiableList(Arrays.asList(
            "coins_bundle_1", "coins_bundle_2", "coins_bundle_3", "coins_bundle_4", "coins_bundle_5"));

    /** Store item id of a premium upgrade given to another player. */
    public static final String GIFT_PREMIUM_SKU = "gift_premium";

    static final int PURCHASE_REQUEST_CODE = 10001;

    /**
     * Callbacks of one purchase: begin when the store is asked, then one of success (the server
     * credited it), failure (no purchase, or the server refused it) or error (the server could not
     * be reached; the purchase is kept for the next sync).
     */
    public interface PurchaseListener {
        void begin();

        void success();

        void failure();

        void error();
    }

    /**
     * Callbacks of the store query (queryDone, iabInventory is then set) and of a purchase sync.
     */
    public interface IabListener {
        void queryDone();

        void syncedPurchase();

        void syncError();

        void syncFailure();
    }

    /** The store's listing and owned items; null until the query is done. */
    public Inventory iabInventory;

    private final Activity mActivity;
    private final DatabaseHandler mDbHandler;
    @Nullable
    private final IabListener mIabListener;
    private final IabHelper mIabHelper;
    private boolean mClosed = false;

    /**
     * @param key the app's store key. Purchases are checked by the game server with the store's
     *            signature, so it is not read here.
     */
    public QkIapHelper(@NonNull Activity activity, @NonNull DatabaseHandler dbHandler, String key,
                       @Nullable IabListener listener) {
        mActivity = activity;
        mDbHandler = dbHandler;
        mIabListener = listener;
        mIabHelper = new IabHelper(activity);
        mIabHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            @Override
            public void onIabSetupFinished(IabResult result) {
                if (mClosed) return;
                if (result.isFailure()) {
                    Log.d(TAG, "Billing setup failed: " + result);
                    return;
                }
                final List<String> skus = new ArrayList<>(COINS_BUNDLE_SKUS);
                skus.add(GIFT_PREMIUM_SKU);
                mIabHelper.queryInventoryAsync(skus, new IabHelper.QueryInventoryFinishedListener() {
                    @Override
                    public void onQueryInventoryFinished(IabResult result, Inventory inv) {
                        if (mClosed) return;
                        if (result.isFailure()) {
                            Log.d(TAG, "Inventory query failed: " + result);
                            return;
                        }
                        iabInventory = inv;
                        if (mIabListener != null) {
                            mIabListener.queryDone();
                        }
                    }
                });
            }
        });
    }

    /**
     * Buys a coin bundle; source tells which screen part the store was opened from.
     */
    public void performCoinsPurchase(@NonNull final String sku, @NonNull final PurchaseListener listener,
                                     final String source) {
        listener.begin();
        FlurryDelegateProvider.getDelegate().logEvent("coins_purchase_started", new String[]{"sku", sku}, new String[]{"from", source});
        mIabHelper.launchPurchaseFlow(mActivity, sku, PURCHASE_REQUEST_CODE, new IabHelper.OnIabPurchaseFinishedListener() {
            @Override
            public void onIabPurchaseFinished(IabResult result, final Purchase purchase) {
                if (mClosed) return;
                if (result.isFailure() || purchase == null) {
                    Log.d(TAG, "Coins purchase not made: " + result);
                    listener.failure();
                    return;
                }
                sendCoinsPurchase(mActivity, mDbHandler, mIabHelper, purchase, new SyncOutcome() {
                    @Override
                    public void done(int outcome) {
                        if (outcome == SyncOutcome.SYNCED) {
                            FlurryDelegateProvider.getDelegate().logEvent("coins_purchase_done", new String[]{"sku", sku}, new String[]{"from", source});
                            listener.success();
                        } else if (outcome == SyncOutcome.REFUSED) {
                            listener.failure();
                        } else {
                            listener.error();
                        }
                    }
                });
            }
        }, "");
    }

    /**
     * Gives premium to receiver: the server is asked first whether it may be given, then the gift
     * is bought and handed to the server for the receiver. On success the gift button goes away.
     */
    public void doGiftPremiumAction(@NonNull final GiftPremiumButton button, @NonNull final User receiver,
                                    final String source) {
        QkApiWrapper.getInstance(mActivity).canGivePremium(receiver.getId())
                .enqueue(new QkErrorTriggersDialogCallback(mActivity) {
                    @Override
                    protected void onApiSuccess(JSONObject responseBody) {
                        if (mClosed) return;
                        buyGiftPremium(button, receiver, source);
                    }
                });
    }

    private void buyGiftPremium(final GiftPremiumButton button, final User receiver, final String source) {
        FlurryDelegateProvider.getDelegate().logEvent("gift_premium_started", new String[]{"from", source});
        mIabHelper.launchPurchaseFlow(mActivity, GIFT_PREMIUM_SKU, PURCHASE_REQUEST_CODE, new IabHelper.OnIabPurchaseFinishedListener() {
            @Override
            public void onIabPurchaseFinished(IabResult result, final Purchase purchase) {
                if (mClosed) return;
                if (result.isFailure() || purchase == null) {
                    Log.d(TAG, "Premium gift not bought: " + result);
                    return;
                }
                QkApiWrapper.getInstance(mActivity).givePremium(receiver.getId(), purchase)
                        .enqueue(new QkErrorTriggersDialogCallback(mActivity) {
                            @Override
                            protected void onApiSuccess(JSONObject responseBody) {
                                mIabHelper.consumeAsync(purchase, null);
                                receiver.setShowGift(false);
                                button.setVisibility(View.GONE);
                                FlurryDelegateProvider.getDelegate().logEvent("gift_premium_done", new String[]{"from", source});
                            }
                        });
            }
        }, String.valueOf(receiver.getId()));
    }

    /**
     * Sends the coin purchases the store still holds to the server; the IabListener given at
     * construction hears the outcome.
     */
    public void syncPurchasesToServer() {
        syncPurchasesToServer(mActivity, mDbHandler, null, mIabListener);
    }

    /**
     * Sends every owned coin purchase to the server and consumes the ones it credited. With a null
     * inventory the store is asked for the owned purchases first. The listener (may be null) hears
     * syncedPurchase once all were credited, else syncFailure when the server refused one, or
     * syncError when it could not be reached.
     */
    public static void syncPurchasesToServer(@NonNull final Context context, @NonNull final DatabaseHandler dbHandler,
                                             @Nullable Inventory inventory, @Nullable final IabListener listener) {
        final IabHelper helper = new IabHelper(context);
        helper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            @Override
            public void onIabSetupFinished(IabResult result) {
                if (result.isFailure()) {
                    helper.dispose();
                    if (listener != null) listener.syncError();
                    return;
                }
                helper.queryInventoryAsync(null, new IabHelper.QueryInventoryFinishedListener() {
                    @Override
                    public void onQueryInventoryFinished(IabResult result, Inventory inv) {
                        if (result.isFailure()) {
                            helper.dispose();
                            if (listener != null) listener.syncError();
                            return;
                        }
                        final List<Purchase> coinPurchases = new ArrayList<>();
                        for (Purchase p : inv.getAllPurchases()) {
                            if (COINS_BUNDLE_SKUS.contains(p.getSku())) {
                                coinPurchases.add(p);
                            }
                        }
                        syncNext(context, dbHandler, helper, coinPurchases, 0, SyncOutcome.SYNCED, listener);
                    }
                });
            }
        });
    }

    private static void syncNext(final Context context, final DatabaseHandler dbHandler, final IabHelper helper,
                                 final List<Purchase> purchases, final int index, final int worst,
                                 @Nullable final IabListener listener) {
        if (index >= purchases.size()) {
            helper.dispose();
            if (listener == null) return;
            if (worst == SyncOutcome.SYNCED) listener.syncedPurchase();
            else if (worst == SyncOutcome.REFUSED) listener.syncFailure();
            else listener.syncError();
            return;
        }
        sendCoinsPurchase(context, dbHandler, helper, purchases.get(index), new SyncOutcome() {
            @Override
            public void done(int outcome) {
                syncNext(context, dbHandler, helper, purchases, index + 1, Math.max(worst, outcome), listener);
            }
        });
    }

    private interface SyncOutcome {
        int SYNCED = 0;
        int REFUSED = 1;
        int UNREACHABLE = 2;

        void done(int outcome);
    }

    /**
     * addCoins, then the new balance is saved for the current user and the purchase consumed.
     */
    private static void sendCoinsPurchase(final Context context, final DatabaseHandler dbHandler, final IabHelper helper,
                                          final Purchase purchase, final SyncOutcome outcome) {
        QkApiWrapper.getInstance(context).addCoins(purchase).enqueue(new QkErrorTriggersDialogCallback(context) {
            private int mOutcome = SyncOutcome.UNREACHABLE;
            private boolean mReported = false;

            @Override
            protected void onApiSuccess(JSONObject responseBody) {
                final long userId = dbHandler.getSettings().getCurrentUserID();
                QkGaeJsonHelper.saveCoins(responseBody.optJSONObject("coins"), userId, dbHandler);
                helper.consumeAsync(purchase, null);
                mOutcome = SyncOutcome.SYNCED;
            }

            @Override
            protected void onApiError(JSONObject responseBody) {
                super.onApiError(responseBody);
                mOutcome = SyncOutcome.REFUSED;
            }

            @Override
            public void onFailure(Throwable t) {
                super.onFailure(t);
                report();
            }

            @Override
            protected void onFinish() {
                super.onFinish();
                report();
            }

            private void report() {
                if (!mReported) {
                    mReported = true;
                    outcome.done(mOutcome);
                }
            }
        });
    }

    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return mIabHelper.handleActivityResult(requestCode, resultCode, data);
    }

    public void close() {
        mClosed = true;
        mIabHelper.dispose();
    }
}
