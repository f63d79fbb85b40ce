package se.brisatra.quizkampen.views.tutorial;

import android.graphics.Rect;
import android.support.annotation.Nullable;
import android.view.View;

/**
 * A view a tutorial points at: the overlay leaves a hole over it (a rectangle, or a rectangle
 * with the given corner radii: x and y for top-left, top-right, bottom-right, bottom-left).
 */
public class TutorialTarget {

    public enum TargetViewType {
        RECT,
        ROUNDED_RECT
    }

    public final View view;
    public final TargetViewType type;
    @Nullable
    public final int[] radii;
    /** The view's place in the tutorial view's coordinates, updated on layout. */
    public Rect bounds = new Rect();
    /** Only active targets get a hole and let touches through. */
    public boolean active = true;

    public TutorialTarget(View view, TargetViewType type, @Nullable int[] radii) {
        this.view = view;
        this.type = type;
        this.radii = radii;
    }

    float[] getRadii() {
        float[] r = new float[8];
        if (type == TargetViewType.ROUNDED_RECT && radii != null) {
            for (int i = 0; i < 8 && i < radii.length; i++) {
                r[i] = radii[i];
            }
        }
        return r;
    }
}
