/*
 * Adapts a MoPubInterstitial to the abstract wrapper. Lifecycle calls, keywords and local extras
 * go straight through to the SDK object. An anonymous SDK listener turns load, failure, show and
 * dismiss events into calls on the wrapper's mListener, and load results also leave a one-line
 * text in mLastReport.
 */
package se.brisatra.quizkampen.views.mopub;

import android.app.Activity;

import com.mopub.mobileads.MoPubErrorCode;
import com.mopub.mobileads.MoPubInterstitial;

import java.util.Map;

/**
 * Wraps a MoPubInterstitial and reports its steps to the wrapper's listener.
 */
public class MoPubInterstitialWrapper extends AbstractMoPubInterstitialWrapper {

    private final MoPubInterstitial mInterstitial;
    private final String mAdUnitId;

    public MoPubInterstitialWrapper(Activity activity, String adUnitId) {
        mAdUnitId = adUnitId;
        mInterstitial = new MoPubInterstitial(activity, adUnitId);
        mInterstitial.setInterstitialAdListener(new MoPubInterstitial.InterstitialAdListener() {
            @Override
            public void onInterstitialLoaded(MoPubInterstitial interstitial) {
                // The report reads "ad unit X, keywords Y: loaded", with keywords read from the
                // interstitial when the callback arrives.
                mLastReport = "ad unit " + mAdUnitId + ", keywords " + getKeywords() + ": loaded";
                // mListener is read when the event arrives, so a listener set after construction
                // still hears it; the base class never leaves it null.
                mListener.onInterstitialLoaded(MoPubInterstitialWrapper.this);
            }

            @Override
            public void onInterstitialFailed(MoPubInterstitial interstitial, MoPubErrorCode errorCode) {
                // A failure records the error code's enum name in place of "loaded".
                mLastReport = "ad unit " + mAdUnitId + ", keywords " + getKeywords() + ": " + errorCode.name();
                mListener.onInterstitialFailed(MoPubInterstitialWrapper.this, new MoPubErrorCodeWrapper(errorCode));
            }

            @Override
            public void onInterstitialShown(MoPubInterstitial interstitial) {
                mListener.onInterstitialShown(MoPubInterstitialWrapper.this);
            }

            // Clicks are not passed on.
            @Override
            public void onInterstitialClicked(MoPubInterstitial interstitial) {
            }

            @Override
            public void onInterstitialDismissed(MoPubInterstitial interstitial) {
                mListener.onInterstitialDismissed(MoPubInterstitialWrapper.this);
            }
        });
    }

    @Override
    public void load() {
        mInterstitial.load();
    }

    @Override
    public void show() {
        mInterstitial.show();
    }

    @Override
    public boolean isReady() {
        return mInterstitial.isReady();
    }

    @Override
    public void destroy() {
        mInterstitial.destroy();
    }

    @Override
    public void setKeywords(String keywords) {
        mInterstitial.setKeywords(keywords);
    }

    @Override
    public String getKeywords() {
        return mInterstitial.getKeywords();
    }

    @Override
    public void setLocalExtras(Map<String, Object> extras) {
        mInterstitial.setLocalExtras(extras);
    }

    @Override
    public Object getDelegate() {
        // Callers get the MoPubInterstitial itself and must cast it.
        return mInterstitial;
    }
}
