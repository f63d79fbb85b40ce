/* Stand-in for the AppNexus price-check SDK (not rebuilt; see README). */
package com.appnexus.pricecheck.adserver.mopub;

import java.util.List;

/** Bid keywords start with "pb_"; other keywords are the app's own and stay. */
class KeywordUtil {
    static String join(String keywords, List<String> bids) {
        StringBuilder result = new StringBuilder(keywords == null ? "" : keywords);
        for (String bid : bids) {
            if (result.length() > 0) {
                result.append(',');
            }
            result.append(bid);
        }
        return result.toString();
    }

    static String withoutBids(String keywords) {
        if (keywords == null) {
            return null;
        }
        StringBuilder result = new StringBuilder();
        for (String keyword : keywords.split(",")) {
            if (!keyword.startsWith("pb_") && !keyword.isEmpty()) {
                if (result.length() > 0) {
                    result.append(',');
                }
                result.append(keyword);
            }
        }
        return result.toString();
    }
}
