/*
 * Sets up a tutorial step of one speech bubble. It passes its own ID and SEEN_TIME to
 * TutorialBubbleSequence and queues the second lifelines text as one top-aligned bubble.
 */
package se.brisatra.quizkampen.act.game;

import android.content.Context;
import android.support.annotation.Nullable;

import se.brisatra.quizkampen.base.R;
import se.brisatra.quizkampen.views.AnimationFactory;
import se.brisatra.quizkampen.views.tutorial.TutorialSpeechBubble;

/**
 * Lifelines tutorial: the second lifeline.
 */
public class TutorialLifelines2 extends TutorialBubbleSequence {

    /**
     * Identifier of this step. It is different from the 1, 3 and 4 of the sibling lifeline
     * tutorials.
     */
    public static final int ID = 2;
    public static final int SEEN_TIME = 1;

    public TutorialLifelines2(Context context, boolean autoUpdateLayout, @Nullable AnimationFactory.VisibilityListener visibilityListener) {
        super(context, ID, SEEN_TIME, autoUpdateLayout, visibilityListener);
        // The only bubble this subclass adds, queued once super has run.
        addBubble(R.string.tut_lifelines_2, 0.05f, TutorialSpeechBubble.Alignment.TOP);
    }
}
