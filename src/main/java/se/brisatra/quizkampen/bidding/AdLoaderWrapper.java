package se.brisatra.quizkampen.bidding;

/**
 * Sizes, errors and responses cross this interface as Object, and the implementation casts them
 * back, so pass only values this wrapper produced.
 */
public interface AdLoaderWrapper {

    /**
     * The implementation treats any value other than BANNER as interstitial.
     */
    enum AdLoaderSize {
        BANNER, INTERSTITIAL
    }

    /**
     * Sets the auto refresh interval of the underlying ad loader.
     */
    void setAutoRefresh(int millis);

    /**
     * @param sizeType banner (320x50) or interstitial size.
     * @param slotId the slot ID you want to create the creative for.
     */
    void setSize(AdLoaderSize sizeType, String slotId);

    /**
     * Loads an ad and reports the result to the given callback.
     */
    void loadAd(DTBCallbackWrapper callback);

    /**
     * Get Amazon Ad SDK specific size.
     * It does not return Android SDK size.
     */
    Object getUsedSize();

    /**
     * Stops the current loader, creates a new one with the last size and auto refresh interval,
     * and loads again with the last callback.
     */
    void forceRefresh();

    /**
     * Stops the ad loader and releases it.
     */
    void destroy();
}
