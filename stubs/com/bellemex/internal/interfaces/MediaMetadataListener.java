/* Stand-in for the Bellemex ad SDK (not rebuilt; see README). */
package com.bellemex.internal.interfaces;

import java.util.HashMap;

public interface MediaMetadataListener {
    void onMetadataAvailable(HashMap<String, Object> metadata);
}
