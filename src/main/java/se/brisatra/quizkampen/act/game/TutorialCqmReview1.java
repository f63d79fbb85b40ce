/*
 * Shows one bubble in the question review tutorial, under ID 31, pointing to the search button
 * that looks the answer up.
 */
package se.brisatra.quizkampen.act.game;

import android.content.Context;

import se.brisatra.quizkampen.base.R;
import se.brisatra.quizkampen.views.tutorial.TutorialSpeechBubble;

/**
 * Question review tutorial: the search button that looks the answer up.
 */
public class TutorialCqmReview1 extends TutorialBubbleSequence {

    public static final int ID = 31;
    public static final int SEEN_TIME = 1;

    public TutorialCqmReview1(Context context) {
        super(context, ID, SEEN_TIME, false, null);
        // The single bubble sits at margin 0.1 with bottom alignment.
        addBubble(R.string.tut_cqm_review_search, 0.1f, TutorialSpeechBubble.Alignment.BOTTOM);
    }
}
