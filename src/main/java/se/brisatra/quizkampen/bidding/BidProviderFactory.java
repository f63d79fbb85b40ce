/*
 * An eagerly created singleton that hands out the bidding managers. Each manager is built on its
 * first request and kept in a field, so every later call returns that same instance.
 */
package se.brisatra.quizkampen.bidding;

public class BidProviderFactory {

    private AppnexusManager mAppnexusManager;
    private AmazonManager mAmazonManager;
    private static BidProviderFactory sInstance = new BidProviderFactory();

    public static BidProviderFactory getInstance() {
        return sInstance;
    }

    private BidProviderFactory() {

    }

    public AppnexusManager getAppnexusManager() {
        if (mAppnexusManager != null) return mAppnexusManager;

        mAppnexusManager = new AppnexusManagerImpl();
        return mAppnexusManager;
    }

    public AmazonManager getAmazonManager() {
        if (mAmazonManager != null) return mAmazonManager;

        mAmazonManager = new AmazonManagerImpl();
        return mAmazonManager;
    }
}
