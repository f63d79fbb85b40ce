/* Stand-in for the Bellemex ad SDK's ad engine (not rebuilt; see README). */
package com.bellemex.adspace;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bellemex.AdInfo;
import com.bellemex.AdSpace;
import com.bellemex.adspace.handlers.AdQueueHandler;
import com.bellemex.adspace.models.AdEndAction;
import com.bellemex.adspace.models.AdState;
import com.bellemex.adspace.models.MediaType;
import com.bellemex.adspace.models.PrefetchStatus;
import com.bellemex.exception.ExceptionTypes;
import com.bellemex.exception.WSException;
import com.bellemex.interfaces.AdAnimationEventListener;
import com.bellemex.interfaces.AdErrorEventListener;
import com.bellemex.interfaces.AdEventListener;
import com.bellemex.interfaces.AdMediaEventListener;
import com.bellemex.interfaces.AdMediaSessionEventListener;
import com.bellemex.internal.interfaces.AdSoundsEventListener;
import com.bellemex.internal.views.avrpc.AvPlayerStateHandler;
import com.bellemex.internal.views.avrpc.RPCAudioController;

import java.util.HashMap;
import java.util.Map;

/**
 * Runs the ads of one AdSpace against the in-process ad source (AdQueueHandler). Each step runs
 * on the main thread after the call returns, so listeners set right after construction hear it.
 * An ad is shown as a plain placeholder: inside the space when it sits in a layout, else in a
 * full-screen dialog. Tapping the placeholder (or leaving the dialog) closes the ad.
 */
public class AdSpaceController {

    /** What the space holds now. */
    public class Model {
        public AdInfo getCurrentAdInfo() {
            return currentAd;
        }

        public Frame getFrame() {
            return new Frame();
        }
    }

    /** The space's place and size in its parent. */
    public class Frame {
        public HashMap<String, Number> asHashMap() {
            HashMap<String, Number> frame = new HashMap<>();
            frame.put("x", adSpace.getLeft());
            frame.put("y", adSpace.getTop());
            frame.put("width", adSpace.getWidth());
            frame.put("height", adSpace.getHeight());
            return frame;
        }
    }

    private final AdSpace adSpace;
    private final AdQueueHandler queueHandler;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Map<String, String> extraParameters = new HashMap<>();
    private final Model model = new Model();
    private String sid;
    private boolean autoStart;
    private boolean autoUpdate;
    private boolean gpsEnabled;
    private boolean regulatedMode;
    private boolean animationEnabled;
    private boolean prefetchUsed;
    private boolean destroyed;
    private AdState adState = AdState.UNDEFINED;
    private AdEndAction adEndAction = AdEndAction.CLOSE;
    private AdEventListener adEventListener;
    private AdErrorEventListener adErrorEventListener;
    private AdAnimationEventListener adAnimationEventListener;
    private AdMediaSessionEventListener adMediaSessionEventListener;
    private AdMediaEventListener adMediaEventListener;
    private AdSoundsEventListener adSoundsEventListener;
    private AdInfo currentAd;
    private boolean currentFullScreen;
    private View creative;
    private Dialog dialog;

    AdSpaceController(AdSpace adSpace, String sid, boolean autoStart, boolean autoUpdate, boolean gpsEnabled) {
        this.adSpace = adSpace;
        this.sid = sid;
        this.autoStart = autoStart;
        this.autoUpdate = autoUpdate;
        this.gpsEnabled = gpsEnabled;
        this.queueHandler = new AdQueueHandler(adSpace.getContext());
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Read when it runs, so a setAutoStart(false) right after construction holds.
                if (AdSpaceController.this.autoStart) {
                    runAd();
                }
            }
        });
    }

    public void runAd() {
        prefetchUsed = true;
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (destroyed || currentAd != null) {
                    return;
                }
                if (adEventListener != null) {
                    adEventListener.onAdLoading(adSpace);
                }
                if (!queueHandler.hasQueuedAd() && !fetch()) {
                    return;
                }
                present(queueHandler.takeAd());
            }
        });
    }

    /** Fetches the first ad ahead of runAd; later calls do nothing. */
    public void prefetchAd() {
        if (prefetchUsed) {
            return;
        }
        prefetchUsed = true;
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (!destroyed && fetch() && adEventListener != null) {
                    adEventListener.onPrefetchAd(adSpace, PrefetchStatus.SUCCESS);
                }
            }
        });
    }

    /** One request to the ad source; reports a failure or no ad itself. */
    private boolean fetch() {
        if (!queueHandler.isNetworkAvailable()) {
            String message = "No network connection.";
            WSException exception = new WSException(message);
            exception.setExceptionType(ExceptionTypes.NETWORK_ERROR);
            if (adErrorEventListener != null) {
                adErrorEventListener.onFailedWithError(adSpace, ExceptionTypes.NETWORK_ERROR, message, exception);
            }
            return false;
        }
        AdInfo.AdType type = adSpace.getParent() == null ? AdInfo.AdType.INTERSTITIAL : AdInfo.AdType.BANNER;
        if (!queueHandler.fetchAd(sid, type, extraParameters)) {
            if (adEventListener != null) {
                adEventListener.onNoAdRecieved(adSpace);
            }
            return false;
        }
        return true;
    }

    private void present(AdInfo ad) {
        currentAd = ad;
        if (adEventListener != null) {
            adEventListener.onAdLoaded(adSpace, ad.getType());
        }
        // The loaded listener may have placed the space in a layout.
        currentFullScreen = adSpace.getParent() == null;
        if (adEventListener != null) {
            adEventListener.onAdPresenting(adSpace, currentFullScreen, ad.getType());
        }
        TextView placeholder = new TextView(adSpace.getContext());
        placeholder.setText("Ad · tap to close");
        placeholder.setTextColor(Color.WHITE);
        placeholder.setBackgroundColor(0xFF00796B);
        placeholder.setGravity(Gravity.CENTER);
        placeholder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeAd();
            }
        });
        creative = placeholder;
        adSpace.addView(placeholder, new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        if (currentFullScreen) {
            dialog = new Dialog(adSpace.getContext(), android.R.style.Theme_Black_NoTitleBar_Fullscreen);
            dialog.setContentView(adSpace);
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface d) {
                    closeAd();
                }
            });
            dialog.show();
        }
        if (adEventListener != null) {
            adEventListener.onAdPresented(adSpace, currentFullScreen, ad.getType());
        }
    }

    public void closeAd() {
        AdInfo ad = currentAd;
        if (ad == null) {
            return;
        }
        currentAd = null;
        if (adEventListener != null) {
            adEventListener.onAdClosing(adSpace, ad.getType());
            adEventListener.onAdDismissing(adSpace, currentFullScreen, ad.getType());
        }
        adSpace.removeView(creative);
        creative = null;
        if (dialog != null) {
            Dialog shown = dialog;
            dialog = null;
            shown.dismiss();
            ((ViewGroup) shown.getWindow().getDecorView()).removeAllViews();
            if (adSpace.getParent() != null) {
                ((ViewGroup) adSpace.getParent()).removeView(adSpace);
            }
        }
        if (adEventListener != null) {
            adEventListener.onAdDismissed(adSpace, currentFullScreen, ad.getType());
            adEventListener.onAdClosed(adSpace, ad.getType());
        }
        if (autoUpdate && !destroyed) {
            runAd();
        }
    }

    public void pause() {
        adState = AdState.PAUSED;
    }

    public void resume() {
        adState = AdState.RESUMED;
    }

    public boolean isPaused() {
        return adState == AdState.PAUSED;
    }

    public AdState getProvidedAdState() {
        return adState;
    }

    public void onDetachedFromWindow() {
        destroyed = true;
        handler.removeCallbacksAndMessages(null);
        if (dialog != null) {
            Dialog shown = dialog;
            dialog = null;
            shown.dismiss();
        }
    }

    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        if (currentAd != null && adAnimationEventListener != null) {
            adAnimationEventListener.onAdResized(adSpace, w, h);
        }
    }

    public void onWindowVisibilityChanged(int visibility) {
        if (visibility == View.VISIBLE) {
            resume();
        } else if (adState == AdState.RESUMED) {
            pause();
        }
    }

    public void onAdsoundsActivityResumed() {
        resume();
    }

    public void onAdsoundsActivityPaused() {
        pause();
    }

    /** Tells the media-session listener when media of the ad starts and ends. */
    public AvPlayerStateHandler getAvListenerInstance(RPCAudioController controller, int instanceOfMediaPlayer) {
        return new AvPlayerStateHandler() {
            @Override
            public void onMediaStarting(MediaType mediaType) {
                if (adMediaSessionEventListener != null) {
                    adMediaSessionEventListener.onMediaSessionStarting(adSpace);
                }
            }

            @Override
            public void onMediaCompleted(MediaType mediaType) {
                if (adMediaSessionEventListener != null) {
                    adMediaSessionEventListener.onMediaSessionFinished(adSpace);
                }
            }

            @Override
            public void onMediaStopped(MediaType mediaType) {
                onMediaCompleted(mediaType);
            }
        };
    }

    public AdInfo getNextAdInfo() {
        return queueHandler.nextAd();
    }

    public Model model() {
        return model;
    }

    public boolean setExtraParameter(String key, String value) {
        if (key == null || key.trim().isEmpty()) {
            return false;
        }
        extraParameters.put(key, value);
        return true;
    }

    public Map<String, String> getExtraParameters() {
        return extraParameters;
    }

    public void setAutoStart(boolean autoStart) {
        this.autoStart = autoStart;
    }

    public void setAutoUpdate(boolean autoUpdate) {
        this.autoUpdate = autoUpdate;
    }

    public String getSid() {
        return sid;
    }

    public void setSID(String sid) {
        this.sid = sid;
    }

    public boolean getRegulatedMode() {
        return regulatedMode;
    }

    public void setRegulatedMode(boolean regulatedMode) {
        this.regulatedMode = regulatedMode;
    }

    public boolean isGPSEnabled() {
        return gpsEnabled;
    }

    public void setGPSEnabled(boolean gpsEnabled) {
        this.gpsEnabled = gpsEnabled;
    }

    public AdQueueHandler getQueueHandler() {
        return queueHandler;
    }

    public boolean getAnimationEnabled() {
        return animationEnabled;
    }

    public void setAnimationEnabled(boolean animationEnabled) {
        this.animationEnabled = animationEnabled;
    }

    public void clearAdSpaceFocus() {
        adSpace.clearFocus();
    }

    public AdEndAction retrieveAdEndAction() {
        return adEndAction;
    }

    public void setAdEndAction(AdEndAction adEndAction) {
        this.adEndAction = adEndAction;
    }

    public void setAdEventListener(AdEventListener listener) {
        this.adEventListener = listener;
    }

    public void setAdErrorEventListener(AdErrorEventListener listener) {
        this.adErrorEventListener = listener;
    }

    public void setAdAnimationEventListener(AdAnimationEventListener listener) {
        this.adAnimationEventListener = listener;
    }

    public void setAdMediaSessionEventListener(AdMediaSessionEventListener listener) {
        this.adMediaSessionEventListener = listener;
    }

    public void setAdMediaEventListener(AdMediaEventListener listener) {
        this.adMediaEventListener = listener;
    }

    public void setAdSoundsEvenetListener(AdSoundsEventListener listener) {
        this.adSoundsEventListener = listener;
    }
}
