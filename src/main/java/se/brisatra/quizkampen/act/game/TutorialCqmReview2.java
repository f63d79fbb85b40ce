/*
 * Shows one bubble in the question review tutorial, under ID 32, explaining rating the question
 * with the thumbs.
 */
package se.brisatra.quizkampen.act.game;

import android.content.Context;

import se.brisatra.quizkampen.base.R;
import se.brisatra.quizkampen.views.tutorial.TutorialSpeechBubble;

/**
 * Question review tutorial: rating the question with the thumbs.
 */
public class TutorialCqmReview2 extends TutorialBubbleSequence {

    public static final int ID = 32;
    public static final int SEEN_TIME = 1;

    public TutorialCqmReview2(Context context) {
        super(context, ID, SEEN_TIME, false, null);
        // The single bubble uses margin 0.1 and bottom alignment.
        addBubble(R.string.tut_cqm_review_rate, 0.1f, TutorialSpeechBubble.Alignment.BOTTOM);
    }
}
