package se.brisatra.quizkampen.helpers;

import android.content.Context;
import android.util.TypedValue;

/**
 * Converts density-independent pixels to pixels for the given context's display.
 */
public class DpHelper {

    public static float dipsToFloatPixels(float dips, Context context) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dips, context.getResources().getDisplayMetrics());
    }

    /**
     * Rounded to the nearest pixel.
     */
    public static int dipsToIntPixels(float dips, Context context) {
        return (int) (dipsToFloatPixels(dips, context) + 0.5f);
    }

    /**
     * The same conversion as dipsToIntPixels.
     */
    public static int asIntPixels(float dips, Context context) {
        return dipsToIntPixels(dips, context);
    }
}
