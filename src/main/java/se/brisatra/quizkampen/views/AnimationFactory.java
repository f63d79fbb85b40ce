/*
 * Builds view animations. The fade factories and the parent-relative translate factories return an
 * Animation for the caller to start, while swooshTextAnimation, slideIn and slideOut start theirs
 * on the given view. The slides take their start or end point from offset(), which maps an
 * AnimationDirection to a fraction of the view's own size. fadeOutAnimation and slideOut set the
 * view's visibility from a listener when the animation ends, so a caller that replaces that
 * listener also drops the visibility change.
 */
package se.brisatra.quizkampen.views;

import android.support.annotation.Nullable;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import android.view.animation.TranslateAnimation;
import android.widget.TextView;

import se.brisatra.quizkampen.act.game.AnimationDirection;

/**
 * Ready-made view animations.
 */
public class AnimationFactory {

    /**
     * Told when an animated overlay (a tutorial, a popup) is added, has come in and is gone.
     */
    public interface VisibilityListener {
        void inserted();

        void visible();

        void hidden();
    }

    /**
     * startOffset delays the fade, in milliseconds. For example, duration 250 with offset 100
     * fades between 100 and 350 ms after the start.
     */
    public static Animation fadeInAnimation(int duration, int startOffset) {
        Animation a = new AlphaAnimation(0f, 1f);
        a.setDuration(duration);
        a.setStartOffset(startOffset);
        return a;
    }

    /**
     * Fades out and leaves the view invisible (unless the caller sets its own listener).
     */
    public static Animation fadeOutAnimation(int duration, final View view) {
        Animation a = new AlphaAnimation(1f, 0f);
        a.setDuration(duration);
        // Fill after keeps the view at alpha 0 past the end, so it does not show at full alpha
        // before the listener hides it.
        a.setFillAfter(true);
        a.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // With a null view the animation only fades and hides nothing.
                if (view != null) view.setVisibility(View.INVISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        return a;
    }

    private static Animation translate(float fromX, float toX, float fromY, float toY, int duration, @Nullable Interpolator interpolator) {
        // RELATIVE_TO_PARENT scales the values by the parent's width and height, so a fromX of -1
        // starts one full parent width to the left of the view's place.
        Animation a = new TranslateAnimation(
                Animation.RELATIVE_TO_PARENT, fromX, Animation.RELATIVE_TO_PARENT, toX,
                Animation.RELATIVE_TO_PARENT, fromY, Animation.RELATIVE_TO_PARENT, toY);
        a.setDuration(duration);
        // A null interpolator keeps the Animation's default one.
        if (interpolator != null) a.setInterpolator(interpolator);
        return a;
    }

    public static Animation outToBottomAnimation(int duration, @Nullable Interpolator interpolator) {
        // Moves Y from 0 to 1 parent height, so the view ends fully below its own position.
        return translate(0f, 0f, 0f, 1f, duration, interpolator);
    }

    public static Animation inFromLeftAnimation(int duration, @Nullable Interpolator interpolator) {
        return translate(-1f, 0f, 0f, 0f, duration, interpolator);
    }

    public static Animation inFromRightAnimation(int duration, @Nullable Interpolator interpolator) {
        return translate(1f, 0f, 0f, 0f, duration, interpolator);
    }

    public static Animation outToRightAnimation(int duration, @Nullable Interpolator interpolator) {
        return translate(0f, 1f, 0f, 0f, duration, interpolator);
    }

    /**
     * Shows the text with a short slide in from the side and fade in.
     */
    public static void swooshTextAnimation(TextView textView) {
        AnimationSet set = new AnimationSet(true);
        set.addAnimation(new AlphaAnimation(0f, 1f));
        // Starts 30% of the text view's own width to the right and slides into place. The set was
        // built to share one interpolator, so the fade and the slide decelerate together.
        set.addAnimation(new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.3f, Animation.RELATIVE_TO_SELF, 0f,
                Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0f));
        set.setDuration(300);
        set.setInterpolator(new DecelerateInterpolator());
        textView.setVisibility(View.VISIBLE);
        textView.clearAnimation();
        textView.startAnimation(set);
    }

    /** Where a view enters from or leaves to, as a fraction of its own size. */
    private static float[] offset(AnimationDirection direction) {
        // Compares enum names rather than constants. A null direction, or any name other than
        // LEFT, TOP, UP, BOTTOM or DOWN, falls through to entering from the right, {1, 0}.
        String name = direction == null ? "" : direction.name();
        if ("LEFT".equals(name)) return new float[]{-1f, 0f};
        if ("TOP".equals(name) || "UP".equals(name)) return new float[]{0f, -1f};
        if ("BOTTOM".equals(name) || "DOWN".equals(name)) return new float[]{0f, 1f};
        return new float[]{1f, 0f};
    }

    /**
     * Makes the view visible and slides it in from the given side.
     */
    public static void slideIn(View view, AnimationDirection from, int duration) {
        float[] o = offset(from);
        // Moves from the offset to the view's own place. For TOP, the view starts one own height
        // above and ends at 0.
        Animation a = new TranslateAnimation(Animation.RELATIVE_TO_SELF, o[0], Animation.RELATIVE_TO_SELF, 0f,
                Animation.RELATIVE_TO_SELF, o[1], Animation.RELATIVE_TO_SELF, 0f);
        a.setDuration(duration);
        a.setInterpolator(new DecelerateInterpolator());
        view.setVisibility(View.VISIBLE);
        view.clearAnimation();
        view.startAnimation(a);
    }

    /**
     * Slides the view out to the given side, then gives it endVisibility.
     */
    public static void slideOut(final View view, AnimationDirection to, int duration, final int endVisibility) {
        float[] o = offset(to);
        // Moves from the view's place to the offset. For LEFT, it ends one own width to the left.
        Animation a = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, o[0],
                Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, o[1]);
        a.setDuration(duration);
        a.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Runs only when the slide finishes, so the view stays visible while it moves out.
                view.setVisibility(endVisibility);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        view.clearAnimation();
        view.startAnimation(a);
    }
}
