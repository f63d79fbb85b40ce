/*
 * Static helpers that give views the same background, margin, padding and id behavior on old and
 * new Android versions. Margin and padding calls take start/end values. From API 17 these map to
 * the relative-layout setters; below that, FeoGraphicsHelper.isRTL decides whether start becomes
 * left or right. The View overload of setMarginCompat hands off to the overload for the view's
 * layout params type. generateViewId hands out ids from a shared atomic counter that is safe to
 * call from several threads.
 */
package se.brisatra.quizkampen.helpers;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.annotation.NonNull;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import java.util.concurrent.atomic.AtomicInteger;

public class ViewHelper {

    @SuppressWarnings("deprecation")
    public static void setBackgroundCompat(@NonNull View view, @NonNull Drawable drawable) {
        // Below API 16 only the deprecated setBackgroundDrawable exists.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            view.setBackgroundDrawable(drawable);
        } else {
            view.setBackground(drawable);
        }
    }

    /**
     * Lets a view be re-added elsewhere; does nothing if it has no ViewGroup parent.
     */
    public static void removeFromParent(View v) {
        if (v != null && v.getParent() != null && v.getParent() instanceof ViewGroup) {
            ((ViewGroup) v.getParent()).removeView(v);
        }
    }

    /**
     * Next id to hand out; starts at 1.
     */
    private static final AtomicInteger sNextGeneratedId = new AtomicInteger(1);

    /**
     * Returns the current counter value and advances it with compare-and-set, retrying if another
     * thread moved it first. Example: at 0x00FFFFFF it returns that value and the next call
     * returns 1.
     */
    public static int generateViewId() {
        for (;;) {
            final int result = sNextGeneratedId.get();
            // aapt-generated IDs have the high byte nonzero; clamp to the
            // range under that.
            int newValue = result + 1;
            if (newValue > 0x00FFFFFF)
                newValue = 1; // Roll over to 1, not 0.
            if (sNextGeneratedId.compareAndSet(result, newValue)) {
                return result;
            }
        }
    }

    @SuppressWarnings("deprecation")
    public static void setMarginCompat(@NonNull Context context, @NonNull View view, int start, int top, int end, int bottom) {
        if (view.getLayoutParams() instanceof RelativeLayout.LayoutParams) {
            setMarginCompat(context, (RelativeLayout.LayoutParams) view.getLayoutParams(), start, top, end, bottom);
        } else if (view.getLayoutParams() instanceof FrameLayout.LayoutParams) {
            setMarginCompat(context, (FrameLayout.LayoutParams) view.getLayoutParams(), start, top, end, bottom);
        } else if (view.getLayoutParams() instanceof LinearLayout.LayoutParams) {
            setMarginCompat(context, (LinearLayout.LayoutParams) view.getLayoutParams(), start, top, end, bottom);
        }
    }

    public static void setMarginCompat(@NonNull Context context, @NonNull RelativeLayout.LayoutParams layoutParams, int start, int top, int end, int bottom) {
        // Breaking the DRY-principle here
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1){
            // Left/right are zeroed so only the relative start/end margins take effect.
            layoutParams.setMargins(0, top, 0, bottom);
            layoutParams.setMarginStart(start);
            layoutParams.setMarginEnd(end);
        } else {
            if (FeoGraphicsHelper.isRTL(context)) {
                // Before API 17 there is no start/end, so RTL swaps them: start 8, end 0 gives
                // left 0, right 8.
                layoutParams.setMargins(end, top, start, bottom);
            } else {
                layoutParams.setMargins(start, top, end, bottom);
            }
        }
    }

    public static void setMarginCompat(@NonNull Context context, @NonNull LinearLayout.LayoutParams layoutParams, int start, int top, int end, int bottom) {
        // Breaking the DRY-principle here
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1){
            layoutParams.setMargins(0, top, 0, bottom);
            layoutParams.setMarginStart(start);
            layoutParams.setMarginEnd(end);
        } else {
            if (FeoGraphicsHelper.isRTL(context)) {
                layoutParams.setMargins(end, top, start, bottom);
            } else {
                layoutParams.setMargins(start, top, end, bottom);
            }
        }
    }

    public static void setMarginCompat(@NonNull Context context, @NonNull FrameLayout.LayoutParams layoutParams, int start, int top, int end, int bottom) {
        // Breaking the DRY-principle here
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1){
            layoutParams.setMargins(0, top, 0, bottom);
            layoutParams.setMarginStart(start);
            layoutParams.setMarginEnd(end);
        } else {
            if (FeoGraphicsHelper.isRTL(context)) {
                layoutParams.setMargins(end, top, start, bottom);
            } else {
                layoutParams.setMargins(start, top, end, bottom);
            }
        }
    }


    /**
     * Same start/end mapping as setMarginCompat, applied to padding, using the view's own context
     * for the RTL check.
     */
    public static void setPaddingCompat(@NonNull View view, int start, int top, int end, int bottom) {
        // Breaking the DRY-principle here + using 'if' instead of '@TargetApi'
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1){
            view.setPaddingRelative(start, top, end, bottom);
        } else {
            if (FeoGraphicsHelper.isRTL(view.getContext())) {
                view.setPadding(end, top, start, bottom);
            } else {
                view.setPadding(start, top, end, bottom);
            }
        }
    }
}
