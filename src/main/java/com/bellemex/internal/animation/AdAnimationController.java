/*
 * Builds Android animations for an ad view from string names. calculateAdAnimations fills an
 * AdAnimationObject with fade-in and fade-out sets. Only when that object has no expand animation
 * yet, it also adds an expand animation and a matching collapse animation derived from the stored
 * expand direction. getAnimation turns a name into an animation from AdAnimationsHolder and reads
 * numeric offsets from a parameter map, normally the shared one filled by addAnimationParams.
 * setExpandDirection must be called before calculateAdAnimations whenever the object lacks an
 * expand animation.
 */
package com.bellemex.internal.animation;

import android.view.animation.Animation;
import android.view.animation.AnimationSet;

import com.bellemex.AdInfo;
import com.bellemex.adspace.models.AnimationDirection;
import com.bellemex.internal.entity.AdAnimationObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * 
 * Handles animations on the internal AdView
 *
 */
public class AdAnimationController {

    public static final String ANIMATION_LEFT = "left";
    public static final String ANIMATION_LEFT_OUT = "leftOut";
    public static final String ANIMATION_RIGHT = "right";
    public static final String ANIMATION_RIGHT_OUT = "rightOut";
    public static final String ANIMATION_UP = "up";
    public static final String ANIMATION_UP_OUT = "upOut";
    public static final String ANIMATION_DOWN = "down";
    public static final String ANIMATION_DOWN_OUT = "downOut";
    public static final String ANIMATION_ZOOMIN = "zoomIn";
    public static final String ANIMATION_ZOOMOUT = "zoomOut";
    public static final String ANIMATION_ROTATEX = "rotateX";
    public static final String ANIMATION_ROTATEY = "rotateY";
    public static final String ANIMATION_EXPAND_UP = "expandUp";
    public static final String ANIMATION_EXPAND_DOWN = "expandDown";
    public static final String ANIMATION_COLLAPSED_UP = "collapsedUp";
    public static final String ANIMATION_COLLAPSED_DOWN = "collapsedDown";
    public static final String ANIMATION_FADEIN = "fadeIn";
    public static final String ANIMATION_FADEOUT = "fadeOut";
    public static final String ANIMATION_VERTICAL_SLIDE = "verticalSlide";
    /**
     * Parameters read by getAnimation. Keys are matched ignoring case, and numeric values must be
     * stored as decimal strings.
     */
    private Map<String, Object> animationParams;
    private AdAnimationObject adAnimation;
    private AdInfo currentAdInfo;
    /**
     * Its string form names the expand animation. It is read only when an object has no expand
     * animation yet.
     */
    private AnimationDirection expandDirection;

    public AdAnimationController() {
        super();
        animationParams = new HashMap<String, Object>();
    }

    /**
     * Sets fade in/out animations and, if missing, the expand animation on the given animation object.
     * 
     * @param adAnimation
     * @param adInfo
     * @return the updated animation object
     */
    public AdAnimationObject calculateAdAnimations(AdAnimationObject adAnimation, AdInfo adInfo) {
        /* set up the animation */
        this.adAnimation = adAnimation;
        currentAdInfo = adInfo;
        /* Using the adAnimation animation to create animationset for fadein effect */
        AnimationSet inAnimationSET = new AnimationSet(true);
        // The set created just above is built with true, so it shares its interpolator with the
        // single fade added to it. The parameter map has no effect here because the fade branches
        // read none.
        Animation inAnimation = getAnimation(ANIMATION_FADEIN, animationParams);
        inAnimationSET.addAnimation(inAnimation);
        /* Using the adAnimation animation to create animationset for fadeout effect */
        AnimationSet outAnimationSET = new AnimationSet(true);
        Animation outAnimation = getAnimation(ANIMATION_FADEOUT, animationParams);
        outAnimationSET.addAnimation(outAnimation);
        /* We will check here if the expand/collapse techniques were not set yet */
        if (adAnimation.getExpandAnimation() == null) {
            calculateExpandAnimation();
        }
        /**
         * At the end we will set in/out animation to the containers adAnimation.
         */
        adAnimation.setInAnimation(inAnimationSET);
        adAnimation.setOutAnimation(outAnimationSET);
        return adAnimation;
    }

    /**
     * Depending on the direction of the expand this will calculate both in and out animation for the expanded view
     * */
    private void calculateExpandAnimation() {
        // Example: a direction whose string is "expandDown" gives expandDown here and, through
        // getCollapsedDirections, collapsedUp for the collapse. A string that matches no name
        // yields AdAnimationsHolder.none() for both.
        adAnimation.setExpandAnimation(getAnimation(this.expandDirection.toString(), animationParams));
        adAnimation.setCollapseAnimation(getAnimation(getCollapsedDirections(this.expandDirection.toString()), animationParams));
    }

    /**
     * A later call with the same key replaces the value. Keys that differ only in case are stored
     * as separate entries, and findvalue then returns whichever one it meets first.
     */
    public void addAnimationParams(String animKey, Object animValue) {
        if (animationParams == null) {
            animationParams = new HashMap<String, Object>();
        }
        animationParams.put(animKey, animValue);
    }

    /**
     * Compares the name against each constant ignoring case. Any unknown name, including an empty
     * string, gives AdAnimationsHolder.none(). Offsets come from the map argument, not the field.
     */
    public Animation getAnimation(String animationName, Map<?, ?> animationParams) {
        Animation animation = null;
        if (animationName.equalsIgnoreCase(ANIMATION_LEFT)) {
            animation = AdAnimationsHolder.leftIn();
        } else if (animationName.equalsIgnoreCase(ANIMATION_LEFT_OUT)) {
            animation = AdAnimationsHolder.leftOut();
        } else if (animationName.equalsIgnoreCase(ANIMATION_RIGHT)) {
            animation = AdAnimationsHolder.rightIn();
        } else if (animationName.equalsIgnoreCase(ANIMATION_RIGHT_OUT)) {
            animation = AdAnimationsHolder.rightOut();
        } else if (animationName.equalsIgnoreCase(ANIMATION_UP)) {
            int deltaY = 0;
            // deltaY defaults to 0 when absent. A present value must be a String holding an int,
            // e.g. "120" gives bottomToUp(120). The same rule holds in the three other vertical
            // branches.
            Object deltaYValue = this.findvalue(animationParams, "deltaY");
            if (deltaYValue != null) {
                deltaY = Integer.parseInt((String)deltaYValue);
            }
            animation = AdAnimationsHolder.bottomToUp(deltaY);
        } else if (animationName.equalsIgnoreCase(ANIMATION_UP_OUT)) {
            int deltaY = 0;
            Object deltaYValue = this.findvalue(animationParams, "deltaY");
            if (deltaYValue != null) {
                deltaY = Integer.parseInt((String)deltaYValue);
            }
            animation = AdAnimationsHolder.upToUp(deltaY);
        } else if (animationName.equalsIgnoreCase(ANIMATION_DOWN)) {
            int deltaY = 0;
            Object deltaYValue = this.findvalue(animationParams, "deltaY");
            if (deltaYValue != null) {
                deltaY = Integer.parseInt((String)deltaYValue);
            }
            animation = AdAnimationsHolder.upToBottom(deltaY);
        } else if (animationName.equalsIgnoreCase(ANIMATION_DOWN_OUT)) {
            int deltaY = 0;
            Object deltaYValue = this.findvalue(animationParams, "deltaY");
            if (deltaYValue != null) {
                deltaY = Integer.parseInt((String)deltaYValue);
            }
            animation = AdAnimationsHolder.bottomToBottom(deltaY);
        } else if (animationName.equalsIgnoreCase(ANIMATION_ZOOMIN)) {
            animation = AdAnimationsHolder.zoomIn();
        } else if (animationName.equalsIgnoreCase(ANIMATION_ZOOMOUT)) {
            animation = AdAnimationsHolder.zoomOut();
        } else if (animationName.equalsIgnoreCase(ANIMATION_ROTATEX)) {
            // Both rotate names use the same rotateIn helper and differ only in the reference
            // axis.
            animation = AdAnimationsHolder.rotateIn(Rotate3dAnimation.ReferenceAxis.XDirection);
        } else if (animationName.equalsIgnoreCase(ANIMATION_ROTATEY)) {
            animation = AdAnimationsHolder.rotateIn(Rotate3dAnimation.ReferenceAxis.YDirection);
        } else if (animationName.equalsIgnoreCase(ANIMATION_EXPAND_UP)) {
            animation = AdAnimationsHolder.expandUp();
        } else if (animationName.equalsIgnoreCase(ANIMATION_EXPAND_DOWN)) {
            animation = AdAnimationsHolder.expandDown();
        } else if (animationName.equalsIgnoreCase(ANIMATION_COLLAPSED_UP)) {
            animation = AdAnimationsHolder.collapseUp();
        } else if (animationName.equalsIgnoreCase(ANIMATION_COLLAPSED_DOWN)) {
            animation = AdAnimationsHolder.collapseDown();
        } else if (animationName.equalsIgnoreCase(ANIMATION_FADEIN)) {
            animation = AdAnimationsHolder.fadeIn();
        } else if (animationName.equalsIgnoreCase(ANIMATION_FADEOUT)) {
            animation = AdAnimationsHolder.fadeOut();
        } else if (animationName.equalsIgnoreCase(ANIMATION_VERTICAL_SLIDE)) {
            int fromY = 0;
            int toY = 0;
            // fromYDelta and toYDelta are read independently, each defaulting to 0. For example,
            // only toYDelta "-50" gives verticalSlide(0, -50).
            Object FromYValue = this.findvalue(animationParams, "fromYDelta");
            if (FromYValue != null) {
                fromY = Integer.parseInt((String)FromYValue);
            }
            Object ToYValue = this.findvalue(animationParams, "toYDelta");
            if (ToYValue != null) {
                toY = Integer.parseInt((String)ToYValue);
            }
            animation = AdAnimationsHolder.verticalSlide(fromY, toY);
        } else {
            animation = AdAnimationsHolder.none();
        }
        return animation;
    }

    /**
     * This will find values in the map of params according to the given string key.
     */
    private Object findvalue(Map<?, ?> params, String keyValue) {
        // Scans the entries in the map's iteration order and returns the value of the first key
        // that matches ignoring case, or null when none matches. Every key must be a String for
        // the cast to succeed.
        String inputKey = "";
        Object value = null;
        Set<?> set = params.entrySet();
        Iterator<?> i = set.iterator();
        while (i.hasNext()) {
            Map.Entry me = (Map.Entry)i.next();
            inputKey = (String)me.getKey();
            if (keyValue.equalsIgnoreCase(inputKey)) {
                value = me.getValue();
                break;
            }
        }
        return value;
    }

    /**
     * Returns the out variant of a directional animation, or the given name otherwise.
     */
    private String getAlternativeAnimation(String animationTobeCreate) {
        String alternativeAnimation = "";
        if (animationTobeCreate.equalsIgnoreCase(ANIMATION_LEFT)) {
            alternativeAnimation = ANIMATION_LEFT_OUT;
        } else if (animationTobeCreate.equalsIgnoreCase(ANIMATION_RIGHT)) {
            alternativeAnimation = ANIMATION_RIGHT_OUT;
        } else if (animationTobeCreate.equalsIgnoreCase(ANIMATION_UP)) {
            alternativeAnimation = ANIMATION_UP_OUT;
        } else if (animationTobeCreate.equalsIgnoreCase(ANIMATION_DOWN)) {
            alternativeAnimation = ANIMATION_DOWN_OUT;
        } else {
            alternativeAnimation = animationTobeCreate;
        }
        return alternativeAnimation;
    }

    /**
     * @param expandDirection Using this method we will find the collapsed directions.
     * 
     *            Both collapse and expand directions will have the same axis; the collapse goes opposite to the expand.
     * */
    private String getCollapsedDirections(String expandDirection) {
        // Only the two expand names map to a collapse name, each to the opposite direction. Any
        // other input returns an empty string, which getAnimation turns into none().
        String retVal = "";
        if (expandDirection.equalsIgnoreCase(AdAnimationController.ANIMATION_EXPAND_DOWN)) {
            retVal = AdAnimationController.ANIMATION_COLLAPSED_UP;
        } else if (expandDirection.equalsIgnoreCase(AdAnimationController.ANIMATION_EXPAND_UP)) {
            retVal = AdAnimationController.ANIMATION_COLLAPSED_DOWN;
        }
        return retVal;
    }

    public AdInfo getCurrentAdInfo() {
        return currentAdInfo;
    }

    public void setCurrentAdInfo(AdInfo currentAdInfo) {
        this.currentAdInfo = currentAdInfo;
    }

    public AnimationDirection getExpandDirection() {
        return expandDirection;
    }

    public void setExpandDirection(AnimationDirection expandDirection) {
        this.expandDirection = expandDirection;
    }
}
