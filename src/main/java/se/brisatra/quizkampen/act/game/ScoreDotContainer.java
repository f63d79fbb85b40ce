/*
 * Holds a single GameStatusScoreDot stretched to fill the container; a new dot replaces the
 * earlier one rather than stacking on it.
 */
package se.brisatra.quizkampen.act.game;

import android.content.Context;
import android.widget.FrameLayout;

/**
 * Holds one score dot of a round row, filling the container.
 */
public class ScoreDotContainer extends FrameLayout {

    private GameStatusScoreDot scoreDot;

    public ScoreDotContainer(Context context) {
        super(context);
        // Lets the dot draw beyond the container's bounds.
        setClipChildren(false);
    }

    public void setScoreDot(GameStatusScoreDot scoreDot) {
        // The old dot is removed first, so views don't pile up.
        if (this.scoreDot != null) {
            removeView(this.scoreDot);
        }
        this.scoreDot = scoreDot;
        addView(scoreDot, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }
}
