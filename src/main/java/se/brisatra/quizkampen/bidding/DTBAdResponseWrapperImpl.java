/*
 * Adapts a DTBAdResponse to the wrapper by forwarding each call. getPricePoints casts its argument
 * to DTBAdSize, so it expects the object returned by AdLoaderWrapper.getUsedSize; anything else
 * throws ClassCastException.
 */
package se.brisatra.quizkampen.bidding;

import com.amazon.device.ads.DTBAdResponse;
import com.amazon.device.ads.DTBAdSize;

public class DTBAdResponseWrapperImpl extends DTBAdResponseWrapper {

    public DTBAdResponse mResponse;

    public DTBAdResponseWrapperImpl(DTBAdResponse response) {
        mResponse = response;
    }

    @Override
    public String getMoPubKeywords() {
        return mResponse.getMoPubKeywords();
    }

    @Override
    public String getPricePoints(Object usedSize) {
        return mResponse.getPricePoints((DTBAdSize) usedSize);
    }

    @Override
    public Object getResponse() {
        return mResponse;
    }
}
