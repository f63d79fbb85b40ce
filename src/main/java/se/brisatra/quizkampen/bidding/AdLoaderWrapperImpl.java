/*
 * Wraps an Amazon DTBAdLoader behind the SDK-free AdLoaderWrapper interface. Each setter applies
 * its value to the live loader and also stores it, and loadAd keeps the adapted callback, because
 * forceRefresh builds a new loader from these stored values. Call setSize and loadAd before
 * forceRefresh.
 */
package se.brisatra.quizkampen.bidding;

import android.content.Context;

import com.amazon.device.ads.AdError;
import com.amazon.device.ads.DTBAdCallback;
import com.amazon.device.ads.DTBAdLoader;
import com.amazon.device.ads.DTBAdResponse;
import com.amazon.device.ads.DTBAdSize;

public class AdLoaderWrapperImpl implements AdLoaderWrapper {

    private DTBAdLoader mAdLoader;
    private DTBAdCallback mCallback;
    private Context mContext;
    private Object mUsedSize;
    private int mAutoRefreshInterval;

    public AdLoaderWrapperImpl(Context context) {
        mContext = context;
        // The loader exists from construction, so the setters can be called at once with no null
        // check.
        mAdLoader = DTBAdLoader.Factory.createAdLoader(context);
    }

    @Override
    public void setAutoRefresh(int millis) {
        // Stored for forceRefresh; it stays 0 if this setter is never called.
        mAutoRefreshInterval = millis;
        mAdLoader.setAutoRefresh(millis);
    }

    @Override
    public void setSize(AdLoaderSize sizeType, String slotId) {
        // Anything other than BANNER, null included, gets the interstitial size.
        if (sizeType == AdLoaderSize.BANNER) {
            mUsedSize = new DTBAdSize(320, 50, slotId);
            mAdLoader.setSizes((DTBAdSize) mUsedSize);
        } else {
            mUsedSize = new DTBAdSize.DTBInterstitialAdSize(slotId);
            mAdLoader.setSizes((DTBAdSize) mUsedSize);
        }

    }

    @Override
    public void loadAd(DTBCallbackWrapper callback) {
        mCallback = new DTBAdCallback() {
            @Override
            public void onFailure(AdError adError) {
                callback.onFailure(adError);
            }

            @Override
            public void onSuccess(DTBAdResponse dtbAdResponse) {
                callback.onSuccess(new DTBAdResponseWrapperImpl(dtbAdResponse));
            }
        };

        mAdLoader.loadAd(mCallback);
    }

    @Override
    public Object getUsedSize() {
        return mUsedSize;
    }

    @Override
    public void forceRefresh() {
        mAdLoader.stop();

        mAdLoader = DTBAdLoader.Factory.createAdLoader(mContext);
        mAdLoader.setSizes((DTBAdSize) mUsedSize);
        mAdLoader.setAutoRefresh(mAutoRefreshInterval);
        mAdLoader.loadAd(mCallback);
    }

    @Override
    public void destroy() {
        mAdLoader.stop();
        // After this, every method except getUsedSize dereferences a null loader and throws
        // NullPointerException.
        mAdLoader = null;
    }
}
