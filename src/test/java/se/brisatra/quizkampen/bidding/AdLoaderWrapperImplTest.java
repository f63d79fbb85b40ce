/*
 * Loads one ad through AdLoaderWrapperImpl for each size and inspects whichever callback fires. A
 * success must carry keywords whose amznslots entry is a key in that size's price point table, and
 * an empty slot id must fail with REQUEST_ERROR. load() polls until a callback has filled its
 * result.
 */
package se.brisatra.quizkampen.bidding;

import android.os.Looper;

import com.amazon.device.ads.AdError;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.atomic.AtomicReference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
// The plain Application: these jobs need none of the app's start-up.
@Config(application = android.app.Application.class)
public class AdLoaderWrapperImplTest {

    private Object load(AdLoaderWrapper.AdLoaderSize size, String slot, final AtomicReference<String> keywords) throws Exception {
        final AtomicReference<Object> result = new AtomicReference<>();
        AdLoaderWrapper loader = new AdLoaderWrapperImpl(RuntimeEnvironment.getApplication());
        loader.setSize(size, slot);
        loader.loadAd(new DTBCallbackWrapper() {
            @Override
            public void onFailure(Object adError) {
                result.set(adError);
            }

            @Override
            public void onSuccess(DTBAdResponseWrapper response) {
                keywords.set(response.getMoPubKeywords());
                result.set(response);
            }
        });
        // The loop polls up to 200 times at 10 ms each, about two seconds, idling the main looper
        // each time so that callbacks posted there can run. It stops as soon as either callback
        // has set the result.
        for (int i = 0; i < 200 && result.get() == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Still null means neither callback arrived within the polling limit.
        assertNotNull(result.get());
        return result.get();
    }

    /**
     * Splits the comma-separated keywords and returns the text after "amznslots:" in the first
     * entry that has that prefix, or null when none does.
     */
    private static String priceKey(String keywords) {
        for (String keyword : keywords.split(",")) {
            if (keyword.startsWith("amznslots:")) {
                return keyword.substring("amznslots:".length());
            }
        }
        return null;
    }

    @Test
    public void bidPricePointsBecomeMoPubKeywords() throws Exception {
        AtomicReference<String> keywords = new AtomicReference<>();
        load(AdLoaderWrapper.AdLoaderSize.BANNER, "banner-slot", keywords);
        assertTrue(keywords.get(), AmazonPriceHelper.BANNER_PRICE_POINTS.containsKey(priceKey(keywords.get())));

        // The same reference is reused, and the interstitial load overwrites the banner's
        // keywords.
        load(AdLoaderWrapper.AdLoaderSize.INTERSTITIAL, "interstitial-slot", keywords);
        assertTrue(keywords.get(), AmazonPriceHelper.INTERSTITIAL_PRICE_POINTS.containsKey(priceKey(keywords.get())));
    }

    @Test
    public void slotWithoutIdFailsAsInvalidRequest() throws Exception {
        Object result = load(AdLoaderWrapper.AdLoaderSize.BANNER, "", new AtomicReference<String>());
        // A failure hands over the error object, so it is cast to AdError to read its code.
        assertEquals(AdError.ErrorCode.REQUEST_ERROR, ((AdError) result).getCode());
    }
}
