/* Stand-in for the Bellemex ad SDK (not rebuilt; see README). */
package com.bellemex.interfaces;

import com.bellemex.AdSpace;

public interface AdMediaSessionEventListener {
    void onMediaSessionStarting(AdSpace adSpace);

    void onMediaSessionFinished(AdSpace adSpace);
}
