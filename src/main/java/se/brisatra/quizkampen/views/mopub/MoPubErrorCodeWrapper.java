package se.brisatra.quizkampen.views.mopub;

import com.mopub.mobileads.MoPubErrorCode;

/**
 * Carries a MoPub error code to the app's listeners.
 */
public class MoPubErrorCodeWrapper {

    private final MoPubErrorCode mCode;

    public MoPubErrorCodeWrapper(MoPubErrorCode code) {
        mCode = code;
    }

    public MoPubErrorCode getCode() {
        return mCode;
    }
}
