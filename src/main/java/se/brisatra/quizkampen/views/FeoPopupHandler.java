/*
 * Keeps one popup at a time in a full-screen FrameLayout layer added to the activity's content
 * view. A dimming view behind the popup catches touches. showPopup attaches the layer, centres the
 * popup and fades both in. closePopup fades the layer out, and removePopupNow then detaches the
 * popup and the layer and tells the listener. mPopup, mListener and mClosing are the shared state:
 * while a fade-out runs, hasPopup is false, and overlay taps and back presses do not cancel again.
 */
package se.brisatra.quizkampen.views;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Color;
import android.support.annotation.Nullable;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.FrameLayout;

/**
 * Shows one popup view at a time over the whole screen of the activity, on a dimming overlay.
 * Touching the overlay cancels the popup, unless an overlay touch listener is given, which then
 * decides. With the custom overlay background the dimming is light, so the question's countdown
 * stays visible under the popup.
 */
public class FeoPopupHandler {

    /**
     * Told as the popup is added, has come in, is going, is gone (countdownVisible: the light
     * overlay was used) and when the player cancels it.
     */
    public interface PopupListener {
        /**
         * Called before hiding when the player cancels by tapping the overlay or pressing back. A
         * plain closePopup does not call it.
         */
        void canceled();

        void hiding();

        void hidden(boolean countdownVisible);

        void visible();

        void inserted();
    }

    /**
     * Milliseconds for every fade in and out here.
     */
    private static final int ANIMATION_DURATION = 250;
    private static final int NORMAL_DARKEN_COLOR = Color.argb(0xAA, 0, 0, 0);
    /**
     * Half the alpha of the normal overlay (0x55 against 0xAA), so the screen under it stays easy
     * to see.
     */
    private static final int CUSTOM_DARKEN_COLOR = Color.argb(0x55, 0, 0, 0);

    private final Context mContext;
    @Nullable
    private final View.OnTouchListener mOverlayTouchListener;
    /**
     * Holds the dimming view first and the popup above it. The layer sits in the activity only
     * while a popup or inserted view needs it.
     */
    private final FrameLayout mLayer;
    private final View mDarkenView;

    @Nullable
    private View mPopup;
    @Nullable
    private PopupListener mListener;
    private boolean mCustomBackground;
    /**
     * True from closePopup until removePopupNow. It blocks a second close, and it lets the posted
     * removal skip when showPopup has already replaced the popup.
     */
    private boolean mClosing;

    public FeoPopupHandler(Context context) {
        this(context, null);
    }

    public FeoPopupHandler(Context context, @Nullable View.OnTouchListener overlayTouchListener) {
        mContext = context;
        mOverlayTouchListener = overlayTouchListener;
        mLayer = new FrameLayout(context);
        mDarkenView = new View(context);
        mDarkenView.setBackgroundColor(NORMAL_DARKEN_COLOR);
        mDarkenView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // A given overlay listener takes every overlay touch, and the overlay then never
                // cancels the popup by itself.
                if (mOverlayTouchListener != null) {
                    return mOverlayTouchListener.onTouch(v, event);
                }
                // Cancels only when the finger lifts. Returning true keeps the touches from
                // reaching views under the overlay.
                if (event.getAction() == MotionEvent.ACTION_UP && mPopup != null && !mClosing) {
                    cancel();
                }
                return true;
            }
        });
        mLayer.addView(mDarkenView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    @Nullable
    private ViewGroup getRoot() {
        // Walks the ContextWrapper chain to the Activity, since the context may wrap it. With no
        // Activity it returns null, and the layer is never attached.
        Context c = mContext;
        while (c instanceof ContextWrapper) {
            if (c instanceof Activity) {
                return (ViewGroup) ((Activity) c).getWindow().getDecorView().findViewById(android.R.id.content);
            }
            c = ((ContextWrapper) c).getBaseContext();
        }
        return null;
    }

    private void attachLayer() {
        if (mLayer.getParent() == null) {
            ViewGroup root = getRoot();
            if (root != null) {
                root.addView(mLayer, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            }
        }
        // Puts the layer above any views added to the root after it.
        mLayer.bringToFront();
    }

    public void setCustomDarkenViewBackground() {
        mCustomBackground = true;
        mDarkenView.setBackgroundColor(CUSTOM_DARKEN_COLOR);
    }

    public void setNormalDarkenViewBackground() {
        mCustomBackground = false;
        mDarkenView.setBackgroundColor(NORMAL_DARKEN_COLOR);
    }

    public void showPopup(View popup) {
        showPopup(popup, null);
    }

    /**
     * Shows the view centred over the overlay, replacing any popup shown now.
     */
    public void showPopup(View popup, @Nullable PopupListener listener) {
        // The old popup is removed at once; its listener gets hidden but not canceled.
        if (mPopup != null) {
            removePopupNow();
        }
        attachLayer();
        mPopup = popup;
        mListener = listener;
        mClosing = false;
        // A view can have only one parent, and addView throws otherwise, so the popup is taken out
        // of its old parent first.
        if (popup.getParent() instanceof ViewGroup) {
            ((ViewGroup) popup.getParent()).removeView(popup);
        }
        FrameLayout.LayoutParams lp;
        if (popup.getLayoutParams() != null) {
            lp = new FrameLayout.LayoutParams(popup.getLayoutParams());
        } else {
            lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        lp.gravity = Gravity.CENTER;
        mDarkenView.setVisibility(View.VISIBLE);
        popup.setVisibility(View.VISIBLE);
        mLayer.addView(popup, lp);
        if (listener != null) listener.inserted();

        Animation fadeIn = new AlphaAnimation(0f, 1f);
        fadeIn.setDuration(ANIMATION_DURATION);
        mDarkenView.startAnimation(fadeIn);
        popup.startAnimation(AnimationFactory.fadeInAnimation(ANIMATION_DURATION, 0));
        // Called right after the fade-in starts, not when it ends.
        if (listener != null) listener.visible();
    }

    public boolean hasPopup() {
        return mPopup != null && !mClosing;
    }

    /**
     * Fades the popup and the overlay out and removes them.
     */
    public void closePopup() {
        if (mPopup == null || mClosing) return;
        mClosing = true;
        final PopupListener listener = mListener;
        if (listener != null) listener.hiding();
        Animation fadeOut = new AlphaAnimation(1f, 0f);
        fadeOut.setDuration(ANIMATION_DURATION);
        fadeOut.setFillAfter(true);
        fadeOut.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Removal is posted instead of running inside the animation callback. The mClosing
                // check skips it if a new popup was shown meanwhile.
                mLayer.post(new Runnable() {
                    @Override
                    public void run() {
                        if (mClosing) {
                            removePopupNow();
                        }
                    }
                });
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        mLayer.startAnimation(fadeOut);
        // A layer with no parent is never drawn, so its animation would not end; the popup is
        // removed at once instead.
        if (mLayer.getParent() == null) {
            removePopupNow();
        }
    }

    private void removePopupNow() {
        View popup = mPopup;
        PopupListener listener = mListener;
        // Clearing the fill-after fade gives the layer full alpha again for the next showPopup.
        mLayer.clearAnimation();
        if (popup != null) {
            popup.clearAnimation();
            mLayer.removeView(popup);
        }
        mPopup = null;
        mListener = null;
        mClosing = false;
        if (mLayer.getParent() instanceof ViewGroup) {
            ((ViewGroup) mLayer.getParent()).removeView(mLayer);
        }
        // Called after all state is reset, so the listener may show a new popup from hidden.
        if (listener != null) listener.hidden(mCustomBackground);
    }

    private void cancel() {
        // The listener hears canceled before closePopup sends hiding.
        if (mListener != null) mListener.canceled();
        closePopup();
    }

    /**
     * Back cancels the popup; true when there was one.
     */
    public boolean onBackPressed() {
        if (hasPopup()) {
            cancel();
            return true;
        }
        return false;
    }

    /**
     * Lets the player look behind the popup: the popup and overlay fade out but stay.
     */
    public void fadeOut() {
        fade(1f, 0.1f);
    }

    public void fadeIn() {
        fade(0.1f, 1f);
    }

    private void fade(float from, float to) {
        // With no popup only the overlay fades. Fill after holds the 0.1 alpha until fadeIn, and
        // the overlay still catches touches.
        for (View v : new View[]{mDarkenView, mPopup}) {
            if (v == null) continue;
            Animation a = new AlphaAnimation(from, to);
            a.setDuration(ANIMATION_DURATION);
            a.setFillAfter(true);
            v.startAnimation(a);
        }
    }

    /**
     * Adds a view on the popup layer (on top of the overlay).
     */
    public void insertView(View view, FrameLayout.LayoutParams layoutParams) {
        // removePopupNow removes only the popup, so an inserted view stays on the layer and comes
        // back with it.
        attachLayer();
        mLayer.addView(view, layoutParams);
    }
}
