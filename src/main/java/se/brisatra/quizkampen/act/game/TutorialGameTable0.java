/*
 * Shows one bubble, under ID 22, asking a new player to pick a user name, and lets its OK button
 * also run a caller-supplied click listener.
 */
package se.brisatra.quizkampen.act.game;

import android.content.Context;
import android.support.annotation.Nullable;
import android.view.View;

import se.brisatra.quizkampen.base.R;
import se.brisatra.quizkampen.views.AnimationFactory;
import se.brisatra.quizkampen.views.tutorial.TutorialSpeechBubble;

/**
 * New player tutorial: pick a user name. Its OK button also submits the name (onOkClickListener).
 */
public class TutorialGameTable0 extends TutorialBubbleSequence {

    public static final int ID = 22;
    public static final int SEEN_TIME = 1;

    /**
     * May be null; then OK only advances the tutorial.
     */
    @Nullable
    private final View.OnClickListener onOkClickListener;

    public TutorialGameTable0(Context context, boolean autoUpdateLayout,
                              @Nullable AnimationFactory.VisibilityListener visibilityListener,
                              @Nullable View.OnClickListener onOkClickListener) {
        super(context, ID, SEEN_TIME, autoUpdateLayout, visibilityListener);
        this.onOkClickListener = onOkClickListener;
        // Placed at margin 0.55, further in than the 0.1 the other tutorials use.
        addBubble(R.string.tut_game_table_0, 0.55f, TutorialSpeechBubble.Alignment.BOTTOM);
    }

    @Override
    protected void onOk(int step) {
        // The tutorial advances first; only then is the listener called, with this tutorial as the
        // clicked view.
        super.onOk(step);
        if (onOkClickListener != null) {
            onOkClickListener.onClick(this);
        }
    }
}
