/* Stand-in for the Amazon ad SDK (bidding; not rebuilt; see README). */
package com.amazon.device.ads;

class MobileAdsLoggerFactory {
    MobileAdsLogger createMobileAdsLogger(String name) {
        return new MobileAdsLogger(name);
    }
}
