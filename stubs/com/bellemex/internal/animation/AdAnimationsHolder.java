/* Stand-in for the Bellemex ad SDK (not rebuilt; see README). */
package com.bellemex.internal.animation;

import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;

/** The ad animations by name; deltas are in pixels, the rest relative to the view's own size. */
public class AdAnimationsHolder {
    private static final int DURATION = 500;
    private static final int SELF = Animation.RELATIVE_TO_SELF;

    private static Animation timed(Animation animation) {
        animation.setDuration(DURATION);
        return animation;
    }

    private static Animation slide(float fromX, float toX, float fromY, float toY) {
        return timed(new TranslateAnimation(SELF, fromX, SELF, toX, SELF, fromY, SELF, toY));
    }

    public static Animation none() {
        return new AlphaAnimation(1f, 1f);
    }

    public static Animation leftIn() {
        return slide(-1f, 0f, 0f, 0f);
    }

    public static Animation leftOut() {
        return slide(0f, -1f, 0f, 0f);
    }

    public static Animation rightIn() {
        return slide(1f, 0f, 0f, 0f);
    }

    public static Animation rightOut() {
        return slide(0f, 1f, 0f, 0f);
    }

    public static Animation bottomToUp(int deltaY) {
        return timed(new TranslateAnimation(0, 0, deltaY, 0));
    }

    public static Animation upToUp(int deltaY) {
        return timed(new TranslateAnimation(0, 0, 0, -deltaY));
    }

    public static Animation upToBottom(int deltaY) {
        return timed(new TranslateAnimation(0, 0, -deltaY, 0));
    }

    public static Animation bottomToBottom(int deltaY) {
        return timed(new TranslateAnimation(0, 0, 0, deltaY));
    }

    public static Animation zoomIn() {
        return timed(new ScaleAnimation(0f, 1f, 0f, 1f, SELF, 0.5f, SELF, 0.5f));
    }

    public static Animation zoomOut() {
        return timed(new ScaleAnimation(1f, 0f, 1f, 0f, SELF, 0.5f, SELF, 0.5f));
    }

    public static Animation rotateIn(Rotate3dAnimation.ReferenceAxis axis) {
        return timed(new Rotate3dAnimation(axis, 90f, 0f));
    }

    public static Animation expandUp() {
        return timed(new ScaleAnimation(1f, 1f, 0f, 1f, SELF, 0f, SELF, 1f));
    }

    public static Animation expandDown() {
        return timed(new ScaleAnimation(1f, 1f, 0f, 1f, SELF, 0f, SELF, 0f));
    }

    public static Animation collapseUp() {
        return timed(new ScaleAnimation(1f, 1f, 1f, 0f, SELF, 0f, SELF, 0f));
    }

    public static Animation collapseDown() {
        return timed(new ScaleAnimation(1f, 1f, 1f, 0f, SELF, 0f, SELF, 1f));
    }

    public static Animation fadeIn() {
        return timed(new AlphaAnimation(0f, 1f));
    }

    public static Animation fadeOut() {
        return timed(new AlphaAnimation(1f, 0f));
    }

    public static Animation verticalSlide(int fromY, int toY) {
        return timed(new TranslateAnimation(0, 0, fromY, toY));
    }
}
