/*
 * Static checks on the running app: which product it is, read from fixed character positions in
 * the package name, and whether the staging or fulmium variant applies, based on the installer and
 * an embedded version string, which then selects the backend URL resource.
 */
package se.brisatra.quizkampen.helpers;

import android.content.Context;
import android.support.annotation.IntDef;
import android.support.annotation.NonNull;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.Locale;

import se.brisatra.quizkampen.base.R;

public abstract class ProductHelper {

    public static final int PRODUCT_QUIZKAMPEN = 0;
    public static final int PRODUCT_PIXDUEL = 1;
    public static final int PRODUCT_QUIZKAMPEN_ENTERPRISE = 2;

    /**
     * Throws even when reached through reflection, so the class is only ever used through its
     * static methods.
     */
    private ProductHelper() {
        throw new IllegalAccessError("No instances.");
    }

    @IntDef({ PRODUCT_QUIZKAMPEN, PRODUCT_PIXDUEL, PRODUCT_QUIZKAMPEN_ENTERPRISE })
    @Retention(RetentionPolicy.SOURCE)
    public @interface Product {
    }

    /**
     * Works on the lower-cased package name. Index 12 is the first letter after the second dot in
     * a name such as "se.brisatra.x…"; a 'p' there means PIXDUEL. Otherwise the product is
     * ENTERPRISE only when the name is longer than 26 characters and indexes 23–25 read "ent", and
     * QUIZKAMPEN in every other case. A name shorter than 13 characters throws
     * StringIndexOutOfBoundsException.
     */
    @Product
    public static int getProduct(@NonNull final Context context) {
        final String pk = context.getPackageName().toLowerCase();

        @Product
        final int product;
        switch (pk.charAt(12)) {
            case 'p': {
                product = PRODUCT_PIXDUEL;
                break;
            }

            default: {
                if (pk.length() > 26 && pk.charAt(23) == 'e' && pk.charAt(24) == 'n' && pk.charAt(25) == 't') {
                    product = PRODUCT_QUIZKAMPEN_ENTERPRISE;
                } else {
                    product = PRODUCT_QUIZKAMPEN;
                }
                break;
            }
        }

        return product;
    }

    /**
     * True only when no installer package is recorded and the embedded version string contains
     * "staging"; with the literal "4.7.6" the string check is false, so the result is false.
     */
    public static boolean isStaging(@NonNull final Context context) {
        final String installer = context.getPackageManager().getInstallerPackageName(context.getPackageName());
        return installer == null && "4.7.6".toLowerCase(Locale.ENGLISH).contains("staging");
    }

    /**
     * Same test as isStaging but for "fulmium", which "4.7.6" also does not contain, so the result
     * is false.
     */
    public static boolean isFulmium(@NonNull final Context context) {
        final String installer = context.getPackageManager().getInstallerPackageName(context.getPackageName());
        return installer == null && "4.7.6".toLowerCase(Locale.ENGLISH).contains("fulmium");
    }

    @NonNull
    public static CharSequence getBackendLink(@NonNull final Context context) {
        // Picks the staging base URL resource when isStaging holds and the normal one otherwise.
        return context.getText(ProductHelper.isStaging(context) ? R.string.url_basic_staging : R.string.url_basic);
    }
}
