/* Stand-in for the Bellemex ad SDK (not rebuilt; see README). */
package com.bellemex.internal.entity;

import android.view.animation.Animation;

public class AdAnimationObject {
    private Animation inAnimation;
    private Animation outAnimation;
    private Animation expandAnimation;
    private Animation collapseAnimation;

    public Animation getInAnimation() {
        return inAnimation;
    }

    public void setInAnimation(Animation inAnimation) {
        this.inAnimation = inAnimation;
    }

    public Animation getOutAnimation() {
        return outAnimation;
    }

    public void setOutAnimation(Animation outAnimation) {
        this.outAnimation = outAnimation;
    }

    public Animation getExpandAnimation() {
        return expandAnimation;
    }

    public void setExpandAnimation(Animation expandAnimation) {
        this.expandAnimation = expandAnimation;
    }

    public void setCollapseAnimation(Animation collapseAnimation) {
        this.collapseAnimation = collapseAnimation;
    }
}
