/* Stand-in for the Amazon ad SDK (bidding; not rebuilt; see README). */
package com.amazon.device.ads;

class StringUtils {
    static boolean isNullOrEmpty(String text) {
        return text == null || text.isEmpty();
    }
}
