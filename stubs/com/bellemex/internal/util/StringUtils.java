/* Stand-in for the Bellemex ad SDK (not rebuilt; see README). */
package com.bellemex.internal.util;

public class StringUtils {
    public static boolean isBlank(String text) {
        return text == null || text.trim().length() == 0;
    }
}
