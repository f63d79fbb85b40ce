/* Stand-in for the Amazon ad SDK (bidding; not rebuilt; see README). */
package com.amazon.device.ads;

import android.content.Context;

/** One ad container of a request, of one size. */
class AdController {
    private final AdSize adSize;

    AdController(Context context, AdSize adSize) {
        this.adSize = adSize;
    }

    AdSize getAdSize() {
        return adSize;
    }
}
