package se.brisatra.quizkampen.helpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.os.Looper;

import com.android.vending.billing.InAppBillingService;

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
 * The coin purchase flow against the billing stand-in: unpaid (as it always is for the app) the
 * flow reports the failure; set to paid by this test, the purchase goes to the game server and,
 * with no server to take it, stays owned in the store for the next sync.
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
        InAppBillingService.setPaidForTestsOnly(false);
    }

    @Test
    public void unpaidStoreReportsTheFailureAndOwnsNothing() {
        assertTrue(mHelper.iabInventory.hasDetails(QkIapHelper.COINS_BUNDLE_SKUS.get(0)));

        mHelper.performCoinsPurchase(QkIapHelper.COINS_BUNDLE_SKUS.get(0), mPurchaseListener, "test");
        runUntil("failure");

        assertEquals("[queryDone, begin, failure]", mEvents.toString());
        assertTrue(ownedSkus().isEmpty());
    }

    @Test
    public void paidPurchaseTheServerDidNotGetStaysOwnedForSync() {
        InAppBillingService.setPaidForTestsOnly(true);
        final String sku = QkIapHelper.COINS_BUNDLE_SKUS.get(1);

        mHelper.performCoinsPurchase(sku, mPurchaseListener, "test");
        runUntil("error");

        assertEquals("[queryDone, begin, error]", mEvents.toString());
        assertEquals("[" + sku + "]", ownedSkus().toString());

        mHelper.syncPurchasesToServer();
        runUntil("syncError");
        assertEquals("[" + sku + "]", ownedSkus().toString());
    }

    private List<String> ownedSkus() {
        final Bundle owned = InAppBillingService.getInstance()
                .getPurchases(3, mActivity.getPackageName(), "inapp", null);
        return owned.getStringArrayList(InAppBillingService.RESPONSE_INAPP_ITEM_LIST);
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
