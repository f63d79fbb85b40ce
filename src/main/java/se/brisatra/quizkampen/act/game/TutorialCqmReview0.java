package se.brisatra.quizkampen.act.game;

import android.content.Context;
import android.support.annotation.Nullable;

import se.brisatra.quizkampen.base.R;
import se.brisatra.quizkampen.views.AnimationFactory;
import se.brisatra.quizkampen.views.tutorial.TutorialSpeechBubble;

/**
 * Question review tutorial. The intro explains reviewing written questions; without it, the
 * one bubble reminds the player to answer the question before rating it.
 */
public class TutorialCqmReview0 extends TutorialBubbleSequence {

    public static final int ID = 30;
    public static final int SEEN_TIME = 1;

    public TutorialCqmReview0(Context context, @Nullable AnimationFactory.VisibilityListener visibilityListener, boolean intro) {
        super(context, ID, SEEN_TIME, false, visibilityListener);
        if (intro) {
            addBubble(R.string.tut_cqm_review_intro, 0.1f, TutorialSpeechBubble.Alignment.BOTTOM);
        }
        addBubble(R.string.tut_cqm_review_answer_first, 0.1f, TutorialSpeechBubble.Alignment.BOTTOM);
    }
}
