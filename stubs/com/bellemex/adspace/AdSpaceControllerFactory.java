/* Stand-in for the Bellemex ad SDK's ad engine (not rebuilt; see README). */
package com.bellemex.adspace;

import android.util.AttributeSet;

import com.bellemex.AdSpace;

public class AdSpaceControllerFactory {

    /** Reads the attributes sid, autoStart and autoUpdate (any namespace) of the XML element. */
    public AdSpaceController initFromXml(AdSpace adSpace, AttributeSet attrs) {
        String sid = "";
        boolean autoStart = false;
        boolean autoUpdate = false;
        for (int i = 0; i < attrs.getAttributeCount(); i++) {
            String name = attrs.getAttributeName(i);
            if ("sid".equals(name)) {
                sid = attrs.getAttributeValue(i);
            } else if ("autoStart".equals(name)) {
                autoStart = attrs.getAttributeBooleanValue(i, false);
            } else if ("autoUpdate".equals(name)) {
                autoUpdate = attrs.getAttributeBooleanValue(i, false);
            }
        }
        return new AdSpaceController(adSpace, sid, autoStart, autoUpdate, true);
    }

    public AdSpaceController initFromCode(AdSpace adSpace, String sid, boolean autoStart, boolean autoUpdate, boolean gpsEnabled) {
        return new AdSpaceController(adSpace, sid, autoStart, autoUpdate, gpsEnabled);
    }
}
