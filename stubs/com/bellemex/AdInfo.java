/* Stand-in for the Bellemex ad SDK (not rebuilt; see README). */
package com.bellemex;

/** What the ad engine answered for one request. */
public class AdInfo {

    public enum AdStatus { OK, NO_AD }

    public enum AdType { BANNER, INTERSTITIAL }

    public enum AdAnimationType { NONE, FADE }

    private final AdStatus status;
    private final AdType type;
    private final String adId;
    private final String requestId;

    public AdInfo(AdStatus status, AdType type, String adId, String requestId) {
        this.status = status;
        this.type = type;
        this.adId = adId;
        this.requestId = requestId;
    }

    public AdStatus getStatus() {
        return status;
    }

    public AdType getType() {
        return type;
    }

    public String getAdId() {
        return adId;
    }

    public String getRequestId() {
        return requestId;
    }
}
