package se.brisatra.quizkampen.views.mopub;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

/**
 * Holds the ad banner, or another view that takes its place for a while (a takeover). The view
 * shown sits where the banner sat in the layout.
 */
public abstract class AbstractMoPubViewWrapper {

    private View mView;
    protected String mLastReport = "";

    /**
     * The view shown now: the banner, or the view set in its place.
     */
    public View getView() {
        return mView;
    }

    /**
     * Shows the given view where the current one sits; null brings back a working banner.
     */
    public void setView(View view, Activity activity) {
        View next = view != null ? view : restoreBanner(activity);
        View current = mView;
        mView = next;
        if (current == null || current == next) {
            return;
        }
        ViewGroup parent = (ViewGroup) current.getParent();
        if (parent != null) {
            int index = parent.indexOfChild(current);
            ViewGroup.LayoutParams params = current.getLayoutParams();
            parent.removeView(current);
            if (next.getParent() != null) {
                ((ViewGroup) next.getParent()).removeView(next);
            }
            parent.addView(next, index, params);
        }
    }

    protected void setBannerView(View view) {
        mView = view;
    }

    /**
     * The banner to show again after a takeover, ready to load.
     */
    protected abstract View restoreBanner(Activity activity);

    public abstract void setAdUnitId(String adUnitId);

    public abstract void loadAd();

    public abstract void forceRefresh();

    public abstract void setAutoRefreshEnabled(boolean enabled);

    public abstract void setKeywords(String keywords);

    public abstract String getKeywords();

    public abstract void setBannerAdListener(BannerWrapperAdListener listener);

    public abstract void destroy();

    /**
     * What the last load did, for the debug log.
     */
    public String getLastReport() {
        return mLastReport;
    }
}
