/*
 * Shows one bubble, under ID 11, explaining the opponent's remaining lifelines on the game status
 * screen; layout auto-update and the visibility listener come from the caller.
 */
package se.brisatra.quizkampen.act.game;

import android.content.Context;
import android.support.annotation.Nullable;

import se.brisatra.quizkampen.base.R;
import se.brisatra.quizkampen.views.AnimationFactory;
import se.brisatra.quizkampen.views.tutorial.TutorialSpeechBubble;

/**
 * Game status tutorial: the opponent's lifelines left.
 */
public class TutorialGameStatus2 extends TutorialBubbleSequence {

    public static final int ID = 11;
    public static final int SEEN_TIME = 1;

    public TutorialGameStatus2(Context context, boolean autoUpdateLayout, @Nullable AnimationFactory.VisibilityListener visibilityListener) {
        super(context, ID, SEEN_TIME, autoUpdateLayout, visibilityListener);
        // The only bubble, so its OK ends the tutorial.
        addBubble(R.string.tut_game_status_2, 0.1f, TutorialSpeechBubble.Alignment.BOTTOM);
    }
}
