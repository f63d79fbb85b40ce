/* Stand-in for the AppNexus price-check SDK (not rebuilt; see README). */
package com.appnexus.pricecheck.core;

public class PriceCheckException extends Exception {
    public PriceCheckException(String message) {
        super(message);
    }
}
