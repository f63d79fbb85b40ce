package se.brisatra.quizkampen.helpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.android.vending.billing.InAppBillingService;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

import se.brisatra.quizkampen.database.DatabaseHandler;

/**
 * The coin purchase flow against the billing stand-in: unpaid (as it always is) the flow reports
 * the failure; with a paid answer that this test hands in as the store's, the purchase goes to the
 * game server and, with no server to take it, the flow reports the error.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class QkIapHelperTest {

    private final List<String> mEvents = new ArrayList<>();
    private Activity mActivity;
    private QkIapHelper mHelper;

    private final QkIapHelper.PurchaseListener mPurchaseListener = new QkIapHelper.PurchaseListener() {
        @Override public void begin() { mEvents.add("begin"); }
        @Override public void success() { mEvents.add("success"); }
        @Override public void failure() { mEvents.add("failure"); }
        @Override public void error() { mEvents.add("error"); }
    };

    private final QkIapHelper.IabListener mIabListener = new QkIapHelper.IabListener() {
        @Override public void queryDone() { mEvents.add("queryDone"); }
        @Override public void syncedPurchase() { mEvents.add("synced"); }
        @Override public void syncError() { mEvents.add("syncError"); }
        @Override public void syncFailure() { mEvents.add("syncFailure"); }
    };

    @Before
    public void setUp() {
        mActivity = Robolectric.buildActivity(Activity.class).setup().get();
        mHelper = new QkIapHelper(mActivity, new DatabaseHandler(mActivity), "", mIabListener);
        runUntil("queryDone");
    }

    @After
    public void tearDown() {
        mHelper.close();
    }

    @Test
    public void unpaidStoreReportsTheFailureAndOwnsNothing() {
        assertTrue(mHelper.iabInventory.hasDetails(QkIapHelper.COINS_BUNDLE_SKUS.get(0)));

        mHelper.performCoinsPurchase(QkIapHelper.COINS_BUNDLE_SKUS.get(0), mPurchaseListener, "test");
        runUntil("failure");

        assertEquals("[queryDone, begin, failure]", mEvents.toString());
    }

    @Test
    public void paidPurchaseTheServerDidNotGetReportsTheError() throws Exception {
        final String sku = QkIapHelper.COINS_BUNDLE_SKUS.get(1);
        mHelper.performCoinsPurchase(sku, mPurchaseListener, "test");
        // The store's paid answer, as its purchase screen would return it; the stand-in's own
        // (unpaid) answer, still queued, then finds the flow over.
        final Intent paid = new Intent()
                .putExtra(InAppBillingService.RESPONSE_CODE, InAppBillingService.BILLING_RESPONSE_RESULT_OK)
                .putExtra(InAppBillingService.RESPONSE_INAPP_PURCHASE_DATA, new JSONObject()
                        .put("orderId", "T.1").put("productId", sku).put("purchaseState", 0)
                        .put("purchaseToken", "token-1").toString())
                .putExtra(InAppBillingService.RESPONSE_INAPP_SIGNATURE, "");
        assertTrue(mHelper.handleActivityResult(QkIapHelper.PURCHASE_REQUEST_CODE, Activity.RESULT_OK, paid));
        runUntil("error");

        assertEquals("[queryDone, begin, error]", mEvents.toString());
    }

    /** Runs the main looper until the event shows (the server call answers on another thread). */
    private void runUntil(String event) {
        final long end = System.currentTimeMillis() + 20000;
        while (!mEvents.contains(event) && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        assertTrue("no " + event + " in " + mEvents, mEvents.contains(event));
    }
}
