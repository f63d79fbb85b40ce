/* Stand-in for the Bellemex ad SDK (not rebuilt; see README). */
package com.bellemex.internal.mraid;

public class WSMraidOrientationProperties {
    public boolean allowOrientationChange = true;
    public WSMraid.FORCE_ORIENTATION_PROPERTIES forceOrientation = WSMraid.FORCE_ORIENTATION_PROPERTIES.NONE;
}
