package se.brisatra.quizkampen.views.mopub;

import com.mopub.mobileads.CustomEventInterstitial;

import java.util.Map;

/**
 * Holds a full-screen ad. During a takeover the ad is shown in the banner's place instead, and
 * the listener of the network that made it hears when it is shown.
 */
public abstract class AbstractMoPubInterstitialWrapper {

    private boolean mTakeover;
    private CustomEventInterstitial.CustomEventInterstitialListener mTakeoverListener;
    protected InterstitialWrapperAdListener mListener = new InterstitialWrapperAdListener();
    protected String mLastReport = "";

    public void setInterstitialAdListener(InterstitialWrapperAdListener listener) {
        mListener = listener != null ? listener : new InterstitialWrapperAdListener();
    }

    public boolean isTakeover() {
        return mTakeover;
    }

    public void setIstakeOver(boolean takeover) {
        mTakeover = takeover;
    }

    public void setInterstitialListener(CustomEventInterstitial.CustomEventInterstitialListener listener) {
        mTakeoverListener = listener;
    }

    /**
     * The takeover is on screen: its network counts it as shown.
     */
    public void onInterstitialShown() {
        if (mTakeoverListener != null) {
            mTakeoverListener.onInterstitialShown();
        }
    }

    /**
     * What the last load did, for the debug log.
     */
    public String getLastReport() {
        return mLastReport;
    }

    public abstract void load();

    public abstract void show();

    public abstract boolean isReady();

    public abstract void destroy();

    public abstract void setKeywords(String keywords);

    public abstract String getKeywords();

    public abstract void setLocalExtras(Map<String, Object> extras);

    /**
     * The ad SDK's own interstitial object.
     */
    public abstract Object getDelegate();
}
