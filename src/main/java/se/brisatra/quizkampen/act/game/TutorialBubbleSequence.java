package se.brisatra.quizkampen.act.game;

import android.content.Context;
import android.support.annotation.Nullable;
import android.view.View;

import se.brisatra.quizkampen.views.AnimationFactory;
import se.brisatra.quizkampen.views.tutorial.TutorialBubbleView;
import se.brisatra.quizkampen.views.tutorial.TutorialSpeechBubble;

/**
 * A tutorial that shows its speech bubbles one after the other: each step shows the next bubble,
 * and its OK button takes the next step; after the last bubble the tutorial is removed.
 */
abstract class TutorialBubbleSequence extends TutorialBubbleView {

    TutorialBubbleSequence(Context context, int tutorialId, int seenTimes, boolean autoUpdateLayout,
                           @Nullable AnimationFactory.VisibilityListener visibilityListener) {
        super(context, tutorialId, seenTimes, autoUpdateLayout, visibilityListener);
    }

    protected void addBubble(int textResId, float margin, TutorialSpeechBubble.Alignment alignment) {
        addSpeechBubble(new TutorialSpeechBubble(getContext().getText(textResId), 0, margin, alignment));
    }

    @Override
    protected boolean onStep(final int step) {
        if (step >= tutorialSpeechBubbles.size()) {
            return false;
        }
        showBubble(step);
        beginTextAnimation();
        beginButtonAnimation(new OnClickListener() {
            @Override
            public void onClick(View v) {
                onOk(step);
            }
        });
        return true;
    }

    /**
     * The OK button of the bubble of the given step was pressed.
     */
    protected void onOk(int step) {
        step();
    }
}
