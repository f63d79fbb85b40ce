/*
 * Passes bytes straight to android.util.Base64 and returns the encoded text as a string.
 */
package se.brisatra.quizkampen.helpers;

import android.util.Base64;

public class Base64Helper {

    /**
     * flags are android.util.Base64's (2 = NO_WRAP).
     */
    public static String encodeToString(byte[] input, int flags) {
        return Base64.encodeToString(input, flags);
    }
}
