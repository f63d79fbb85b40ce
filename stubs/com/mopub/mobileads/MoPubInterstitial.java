/* Stand-in for the MoPub ad SDK (not rebuilt; see README). */
package com.mopub.mobileads;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;

/**
 * Full-screen ad. load fails without an ad unit id; otherwise it loads the ad unit's custom events
 * in turn (CustomEventMediator) and reports ready once one has loaded, or with a plain placeholder
 * screen when none has. show shows the loaded event, whose steps reach the listener, or the
 * placeholder, which reports shown, and dismissed when it is closed.
 */
public class MoPubInterstitial {

    public interface InterstitialAdListener {
        void onInterstitialLoaded(MoPubInterstitial interstitial);

        void onInterstitialFailed(MoPubInterstitial interstitial, MoPubErrorCode errorCode);

        void onInterstitialShown(MoPubInterstitial interstitial);

        void onInterstitialClicked(MoPubInterstitial interstitial);

        void onInterstitialDismissed(MoPubInterstitial interstitial);
    }

    private final Activity activity;
    private final String adUnitId;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private InterstitialAdListener listener;
    private String keywords;
    private Map<String, Object> localExtras = new HashMap<>();
    private boolean ready;
    private boolean destroyed;
    private Dialog dialog;
    private final CustomEventMediator<CustomEventInterstitial> mediator;

    public MoPubInterstitial(Activity activity, String adUnitId) {
        this.activity = activity;
        this.adUnitId = adUnitId;
        mediator = new CustomEventMediator<CustomEventInterstitial>(activity, 30000) {
            @Override
            void start(final CustomEventInterstitial event, Map<String, String> serverExtras) {
                event.loadInterstitial(MoPubInterstitial.this.activity, new CustomEventInterstitial.CustomEventInterstitialListener() {
                    @Override
                    public void onInterstitialLoaded() {
                        if (loaded(event)) {
                            ready();
                        }
                    }

                    @Override
                    public void onInterstitialFailed(MoPubErrorCode errorCode) {
                        if (!failed(event) && listener != null) {
                            listener.onInterstitialFailed(MoPubInterstitial.this, errorCode);
                        }
                    }

                    @Override
                    public void onInterstitialShown() {
                        if (listener != null) {
                            listener.onInterstitialShown(MoPubInterstitial.this);
                        }
                    }

                    @Override
                    public void onInterstitialClicked() {
                        if (listener != null) {
                            listener.onInterstitialClicked(MoPubInterstitial.this);
                        }
                    }

                    @Override
                    public void onInterstitialDismissed() {
                        if (listener != null) {
                            listener.onInterstitialDismissed(MoPubInterstitial.this);
                        }
                    }
                }, localExtras, serverExtras);
            }

            @Override
            void invalidate(CustomEventInterstitial event) {
                event.onInvalidate();
            }

            @Override
            void showPlaceholder() {
                // Once every custom event has failed or timed out, this stub still reports the ad
                // as loaded, and show then opens its own blue placeholder screen. The MoPub SDK
                // instead calls onInterstitialFailed with a no-fill error when no network fills.
                ready();
            }
        };
    }

    public void setInterstitialAdListener(InterstitialAdListener listener) {
        this.listener = listener;
    }

    public void setKeywords(String keywords) {
        this.keywords = keywords;
    }

    public String getKeywords() {
        return keywords;
    }

    public void setLocalExtras(Map<String, Object> localExtras) {
        this.localExtras = localExtras;
    }

    public Map<String, Object> getLocalExtras() {
        return localExtras;
    }

    public void load() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (destroyed || listener == null) {
                    return;
                }
                if (adUnitId == null || adUnitId.isEmpty()) {
                    listener.onInterstitialFailed(MoPubInterstitial.this, MoPubErrorCode.MISSING_AD_UNIT_ID);
                    return;
                }
                mediator.load(adUnitId);
            }
        });
    }

    private void ready() {
        ready = true;
        if (listener != null) {
            listener.onInterstitialLoaded(this);
        }
    }

    public boolean isReady() {
        return ready && !destroyed;
    }

    public boolean show() {
        if (!isReady()) {
            return false;
        }
        ready = false;
        if (mediator.current() != null) {
            mediator.current().showInterstitial();
            return true;
        }
        TextView screen = new TextView(activity);
        screen.setText("Ad · tap to close");
        screen.setTextColor(Color.WHITE);
        screen.setBackgroundColor(0xFF1565C0);
        screen.setGravity(Gravity.CENTER);
        dialog = new Dialog(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        dialog.setContentView(screen);
        screen.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface d) {
                dialog = null;
                if (listener != null) {
                    listener.onInterstitialDismissed(MoPubInterstitial.this);
                }
            }
        });
        dialog.show();
        if (listener != null) {
            listener.onInterstitialShown(this);
        }
        return true;
    }

    public void destroy() {
        destroyed = true;
        handler.removeCallbacksAndMessages(null);
        mediator.destroy();
        if (dialog != null) {
            dialog.setOnDismissListener(null);
            dialog.dismiss();
            dialog = null;
        }
    }
}
