/* Stand-in for the Bellemex ad SDK (not rebuilt; see README). */
package com.bellemex.internal.views.avrpc;

/** Which controls the video view shows. */
public class VideoControlPanel {
    public boolean showControlsContainer = true;
    public boolean showCloseButton = true;
    public boolean showPlayPauseButton = true;
    public boolean showVideoTimeLabel = true;
    public boolean showBufferingIndicator = true;
    public boolean showProgressBar = true;
    public boolean showFullscreenButton = true;
}
