/* Stand-in for the Bellemex ad SDK (not rebuilt; see README). */
package com.bellemex.internal.linking;

public interface AdvertisingIdStatusListener {
    void onIdRetrieved(String advertisingId, Exception e);
}
