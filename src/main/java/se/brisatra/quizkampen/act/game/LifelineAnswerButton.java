/*
 * A clickable round button that starts hidden and comes and goes with a combined scale-and-fade
 * centred on itself. animateIn shows and enables it. animateOut disables it first, so it can't be
 * tapped while it leaves.
 */
package se.brisatra.quizkampen.act.game;

import android.content.Context;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AlphaAnimation;
import android.view.animation.ScaleAnimation;

import se.brisatra.quizkampen.base.R;

/**
 * The round lifeline button between the answers; it opens the lifeline popup.
 */
public class LifelineAnswerButton extends View {

    public LifelineAnswerButton(Context context) {
        super(context);
        setClickable(true);
        setContentDescription(context.getString(R.string.lifeline_open));
        // INVISIBLE keeps its place in the layout; animateIn reveals it.
        setVisibility(INVISIBLE);
    }

    public void animateIn() {
        setVisibility(VISIBLE);
        setEnabled(true);
        startAnimation(scaleAndFade(0f, 1f));
    }

    public void animateOut() {
        setEnabled(false);
        // Already hidden: only the disable above applies and no animation runs.
        if (getVisibility() != VISIBLE) {
            return;
        }
        startAnimation(scaleAndFade(1f, 0f));
        // Hidden right away; a parent still draws a child that has a running animation, so the
        // fade plays out.
        setVisibility(INVISIBLE);
    }

    private Animation scaleAndFade(float from, float to) {
        AnimationSet set = new AnimationSet(true);
        // Pivot at half its own size keeps the button centred while it grows or shrinks; the same
        // from/to values drive the alpha.
        set.addAnimation(new ScaleAnimation(from, to, from, to, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f));
        set.addAnimation(new AlphaAnimation(from, to));
        set.setDuration(AnswerQuestionView.LIFELINE_POPUP_ANIMATION_DURATION);
        return set;
    }
}
