/*
 * Shows one bubble, under ID 20, pointing to the button that starts a new game; the caller sets
 * layout auto-update and the visibility listener.
 */
package se.brisatra.quizkampen.act.game;

import android.content.Context;
import android.support.annotation.Nullable;

import se.brisatra.quizkampen.base.R;
import se.brisatra.quizkampen.views.AnimationFactory;
import se.brisatra.quizkampen.views.tutorial.TutorialSpeechBubble;

/**
 * Game table tutorial: the button that starts a new game.
 */
public class TutorialGameTable1 extends TutorialBubbleSequence {

    public static final int ID = 20;
    public static final int SEEN_TIME = 1;

    public TutorialGameTable1(Context context, boolean autoUpdateLayout, @Nullable AnimationFactory.VisibilityListener visibilityListener) {
        super(context, ID, SEEN_TIME, autoUpdateLayout, visibilityListener);
        // The only bubble, so its OK ends the tutorial.
        addBubble(R.string.tut_game_table_1, 0.1f, TutorialSpeechBubble.Alignment.BOTTOM);
    }
}
