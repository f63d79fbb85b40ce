/* Stand-in for the MoPub ad SDK (not rebuilt; see README). */
package com.mopub.mobileads;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;

/**
 * Banner view. A load without an ad unit id fails; otherwise it shows the banner of the ad unit's
 * custom events (CustomEventMediator), or a plain placeholder banner when none has one, and tells
 * its listener. With autorefresh on it loads again every minute.
 */
public class MoPubView extends FrameLayout {
    /**
     * Refresh uses this fixed one-minute interval. The real MoPub SDK takes the refresh interval
     * from the ad server's response and uses one minute only as its default.
     */
    static final long REFRESH_INTERVAL_MS = 60000;

    public interface BannerAdListener {
        void onBannerLoaded(MoPubView banner);

        void onBannerFailed(MoPubView banner, MoPubErrorCode errorCode);

        void onBannerClicked(MoPubView banner);
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable refresh = new Runnable() {
        @Override
        public void run() {
            loadAd();
        }
    };
    private String adUnitId;
    private String keywords;
    private boolean autorefreshEnabled = true;
    private boolean destroyed;
    private BannerAdListener listener;
    private int loadCount;
    private final CustomEventMediator<CustomEventBanner> mediator =
            new CustomEventMediator<CustomEventBanner>(getContext(), 10000) {
                @Override
                void start(final CustomEventBanner event, Map<String, String> serverExtras) {
                    event.loadBanner(getContext(), new CustomEventBanner.CustomEventBannerListener() {
                        @Override
                        public void onBannerLoaded(View bannerView) {
                            if (loaded(event)) {
                                show(bannerView);
                            }
                        }

                        @Override
                        public void onBannerFailed(MoPubErrorCode errorCode) {
                            if (!failed(event) && listener != null) {
                                listener.onBannerFailed(MoPubView.this, errorCode);
                            }
                        }

                        @Override
                        public void onBannerClicked() {
                            if (listener != null) {
                                listener.onBannerClicked(MoPubView.this);
                            }
                        }
                    }, new HashMap<String, Object>(), serverExtras);
                }

                @Override
                void invalidate(CustomEventBanner event) {
                    event.onInvalidate();
                }

                // Where the real SDK would end a load with no fill and call onBannerFailed, this
                // stub shows a plain "Ad" banner and reports it to the listener as loaded.
                @Override
                void showPlaceholder() {
                    TextView placeholder = new TextView(getContext());
                    placeholder.setText("Ad");
                    placeholder.setTextColor(Color.WHITE);
                    placeholder.setBackgroundColor(0xFF1565C0);
                    placeholder.setGravity(Gravity.CENTER);
                    show(placeholder);
                }
            };

    public MoPubView(Context context) {
        super(context);
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public String getAdUnitId() {
        return adUnitId;
    }

    public void setKeywords(String keywords) {
        this.keywords = keywords;
    }

    public String getKeywords() {
        return keywords;
    }

    public void setBannerAdListener(BannerAdListener listener) {
        this.listener = listener;
    }

    public boolean getAutorefreshEnabled() {
        return autorefreshEnabled;
    }

    public void setAutorefreshEnabled(boolean enabled) {
        autorefreshEnabled = enabled;
        handler.removeCallbacks(refresh);
        if (enabled && loadCount > 0 && !destroyed) {
            handler.postDelayed(refresh, REFRESH_INTERVAL_MS);
        }
    }

    public void loadAd() {
        if (destroyed) {
            return;
        }
        handler.removeCallbacks(refresh);
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (destroyed) {
                    return;
                }
                if (adUnitId == null || adUnitId.isEmpty()) {
                    if (listener != null) {
                        listener.onBannerFailed(MoPubView.this, MoPubErrorCode.MISSING_AD_UNIT_ID);
                    }
                    return;
                }
                mediator.load(adUnitId);
            }
        });
    }

    private void show(View banner) {
        loadCount++;
        removeAllViews();
        addView(banner, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        if (listener != null) {
            listener.onBannerLoaded(this);
        }
        if (autorefreshEnabled) {
            handler.postDelayed(refresh, REFRESH_INTERVAL_MS);
        }
    }

    public void forceRefresh() {
        loadAd();
    }

    /** An expanded or full-screen ad of this banner has closed. */
    void adClosed() {
        setAutorefreshEnabled(autorefreshEnabled);
    }

    public void destroy() {
        destroyed = true;
        handler.removeCallbacksAndMessages(null);
        mediator.destroy();
        removeAllViews();
    }
}
