/*
 * Adapts wrapper-level results back into an Amazon DTBAdCallback, the reverse of what
 * AdLoaderWrapperImpl.loadAd does. It casts the error to AdError and unwraps the response through
 * getResponse, so both must carry SDK objects.
 */
package se.brisatra.quizkampen.bidding;

import com.amazon.device.ads.AdError;
import com.amazon.device.ads.DTBAdCallback;
import com.amazon.device.ads.DTBAdResponse;

public class DTBCallbackWrapperImpl extends DTBCallbackWrapper {

    private DTBAdCallback mCallback;

    public DTBCallbackWrapperImpl(DTBAdCallback callback) {
        mCallback = callback;
    }

    @Override
    public void onFailure(Object adError) {
        mCallback.onFailure((AdError) adError);
    }

    @Override
    public void onSuccess(DTBAdResponseWrapper response) {
        mCallback.onSuccess((DTBAdResponse) response.getResponse());
    }
}
