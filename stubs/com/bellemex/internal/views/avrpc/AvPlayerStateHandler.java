/* Stand-in for the Bellemex ad SDK (not rebuilt; see README). */
package com.bellemex.internal.views.avrpc;

import com.bellemex.adspace.models.MediaType;

public interface AvPlayerStateHandler {
    void onMediaStarting(MediaType mediaType);

    void onMediaCompleted(MediaType mediaType);

    void onMediaStopped(MediaType mediaType);
}
