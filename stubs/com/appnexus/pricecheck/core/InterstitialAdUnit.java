/* Stand-in for the AppNexus price-check SDK (not rebuilt; see README). */
package com.appnexus.pricecheck.core;

public class InterstitialAdUnit extends AdUnit {
    public InterstitialAdUnit(String code) {
        super(code);
    }
}
