package se.brisatra.quizkampen.adapters;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.support.v4.content.ContextCompat;

import se.brisatra.quizkampen.base.R;

/**
 * Colour sums shared by the cells and popups.
 */
public class QkColorHelper {

    /**
     * Scales the red, green and blue parts by factor and keeps alpha: 0.9f gives a colour a tenth
     * darker.
     */
    public static int darker(int color, float factor) {
        int a = Color.alpha(color);
        int r = Math.round(Color.red(color) * factor);
        int g = Math.round(Color.green(color) * factor);
        int b = Math.round(Color.blue(color) * factor);
        return Color.argb(a, Math.max(0, Math.min(r, 255)), Math.max(0, Math.min(g, 255)), Math.max(0, Math.min(b, 255)));
    }

    public static int colorFromResource(Context context, int colorRes) {
        return ContextCompat.getColor(context, colorRes);
    }

    /**
     * The normal (not pressed) colour of an active cell on background bgIndex. An index outside
     * the table takes the first background's colour.
     */
    public static int getActiveCellNormalColor(int bgIndex, Context context) {
        TypedArray colors = context.getResources().obtainTypedArray(R.array.qk_active_cell_colors);
        try {
            if (bgIndex < 0 || bgIndex >= colors.length()) {
                bgIndex = 0;
            }
            return colors.getColor(bgIndex, Color.WHITE);
        } finally {
            colors.recycle();
        }
    }
}
