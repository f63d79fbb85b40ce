/* Stand-in for the AppNexus price-check SDK (not rebuilt; see README). */
package com.appnexus.pricecheck.core;

/** Where bids for an ad unit come from. */
public abstract class DemandSource {
}
