/* Stand-in for the Bellemex ad SDK (not rebuilt; see README). */
package com.bellemex.internal.util;

import android.content.Context;

public class IOUtils {
    /** Device pixels to density-independent points, e.g. 300 px at density 2 gives 150. */
    public static int convertDevicePixelToMraidPoint(int pixels, Context context) {
        float density = context.getResources().getDisplayMetrics().density;
        return Math.round(pixels / density);
    }
}
