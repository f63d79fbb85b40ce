/*
 * Sets up a tutorial step of one speech bubble. It passes its own ID and SEEN_TIME to
 * TutorialBubbleSequence and queues the third lifelines text as one top-aligned bubble.
 */
package se.brisatra.quizkampen.act.game;

import android.content.Context;
import android.support.annotation.Nullable;

import se.brisatra.quizkampen.base.R;
import se.brisatra.quizkampen.views.AnimationFactory;
import se.brisatra.quizkampen.views.tutorial.TutorialSpeechBubble;

/**
 * Lifelines tutorial: the third lifeline.
 */
public class TutorialLifelines3 extends TutorialBubbleSequence {

    /**
     * Identifier of this step. It is different from the 1, 2 and 4 of the sibling lifeline
     * tutorials.
     */
    public static final int ID = 3;
    public static final int SEEN_TIME = 1;

    public TutorialLifelines3(Context context, boolean autoUpdateLayout, @Nullable AnimationFactory.VisibilityListener visibilityListener) {
        super(context, ID, SEEN_TIME, autoUpdateLayout, visibilityListener);
        // The only bubble this subclass adds, queued once super has run.
        addBubble(R.string.tut_lifelines_3, 0.05f, TutorialSpeechBubble.Alignment.TOP);
    }
}
