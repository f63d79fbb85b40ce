/*
 * Checks that ProductHelper picks the product from the context's package name. A wrapper overrides
 * only getPackageName, so everything else still comes from the test application.
 */
package se.brisatra.quizkampen.helpers;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.ContextWrapper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ProductHelperTest {

    /**
     * Returns a fresh context on each call that reports the given name as its package and
     * delegates every other call to the application.
     */
    private static Context withPackage(final String name) {
        return new ContextWrapper(RuntimeEnvironment.getApplication()) {
            @Override
            public String getPackageName() {
                return name;
            }
        };
    }

    @Test
    public void productFollowsThePackageName() {
        // The app's own manifest package is a Quizkampen lite build.
        assertEquals(ProductHelper.PRODUCT_QUIZKAMPEN, ProductHelper.getProduct(RuntimeEnvironment.getApplication()));
        assertEquals(ProductHelper.PRODUCT_PIXDUEL, ProductHelper.getProduct(withPackage("se.brisatra.pixduel.lite")));
        assertEquals(ProductHelper.PRODUCT_QUIZKAMPEN_ENTERPRISE,
                ProductHelper.getProduct(withPackage("se.brisatra.quizkampen.enterprise")));
    }
}
