/*
 * Adapts a MoPubView banner to the abstract wrapper and can swap in a fresh banner after a
 * takeover. Each setter stores its value in a field and also applies it to the current banner.
 * createBanner copies those fields into every new MoPubView, so a banner made by restoreBanner
 * keeps the ad unit, keywords and auto-refresh of the old one. Load results go to mLastReport and,
 * when one is set, to the BannerWrapperAdListener.
 */
package se.brisatra.quizkampen.views.mopub;

import android.app.Activity;
import android.view.View;

import com.mopub.mobileads.MoPubErrorCode;
import com.mopub.mobileads.MoPubView;

/**
 * Wraps a MoPubView. Its settings are kept here, so a banner made anew after a takeover loads
 * the same way.
 */
public class MoPubViewWrapper extends AbstractMoPubViewWrapper {

    private MoPubView mMoPubView;
    private String mAdUnitId;
    private String mKeywords;
    private boolean mAutoRefresh = true;
    private BannerWrapperAdListener mListener;

    public MoPubViewWrapper(Activity activity) {
        // At construction the fields still hold their defaults (null ad unit and keywords,
        // auto-refresh on), so the settings take effect only once the setters are called.
        mMoPubView = createBanner(activity);
        setBannerView(mMoPubView);
    }

    private MoPubView createBanner(Activity activity) {
        MoPubView view = new MoPubView(activity);
        view.setAdUnitId(mAdUnitId);
        view.setKeywords(mKeywords);
        view.setAutorefreshEnabled(mAutoRefresh);
        view.setBannerAdListener(new MoPubView.BannerAdListener() {
            @Override
            public void onBannerLoaded(MoPubView banner) {
                // The report uses the stored fields, not the banner's own values.
                mLastReport = "ad unit " + mAdUnitId + ", keywords " + mKeywords + ": loaded";
                // A listener is optional; without one, results go only into mLastReport.
                if (mListener != null) {
                    mListener.onBannerLoaded(MoPubViewWrapper.this);
                }
            }

            @Override
            public void onBannerFailed(MoPubView banner, MoPubErrorCode errorCode) {
                mLastReport = "ad unit " + mAdUnitId + ", keywords " + mKeywords + ": " + errorCode.name();
                if (mListener != null) {
                    mListener.onBannerFailed(MoPubViewWrapper.this, new MoPubErrorCodeWrapper(errorCode));
                }
            }

            @Override
            public void onBannerClicked(MoPubView banner) {
            }
        });
        return view;
    }

    /**
     * The banner may have been destroyed for the takeover; then a new one takes its place.
     */
    @Override
    protected View restoreBanner(Activity activity) {
        // A new banner is made when another view is shown in the banner's place or the banner has
        // no child views, and the old one is destroyed first; otherwise the existing banner is
        // returned unchanged.
        if (getView() != mMoPubView || mMoPubView.getChildCount() == 0) {
            mMoPubView.destroy();
            mMoPubView = createBanner(activity);
        }
        return mMoPubView;
    }

    @Override
    public void setAdUnitId(String adUnitId) {
        mAdUnitId = adUnitId;
        mMoPubView.setAdUnitId(adUnitId);
    }

    @Override
    public void loadAd() {
        mMoPubView.loadAd();
    }

    @Override
    public void forceRefresh() {
        mMoPubView.forceRefresh();
    }

    @Override
    public void setAutoRefreshEnabled(boolean enabled) {
        mAutoRefresh = enabled;
        mMoPubView.setAutorefreshEnabled(enabled);
    }

    @Override
    public void setKeywords(String keywords) {
        mKeywords = keywords;
        mMoPubView.setKeywords(keywords);
    }

    @Override
    public String getKeywords() {
        // Read from the current banner; after setKeywords it matches the stored value.
        return mMoPubView.getKeywords();
    }

    @Override
    public void setBannerAdListener(BannerWrapperAdListener listener) {
        mListener = listener;
    }

    @Override
    public void destroy() {
        // Only the current banner is destroyed; the stored settings are kept.
        mMoPubView.destroy();
    }
}
