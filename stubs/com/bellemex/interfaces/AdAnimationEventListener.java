/* Stand-in for the Bellemex ad SDK (not rebuilt; see README). */
package com.bellemex.interfaces;

import com.bellemex.AdSpace;
import com.bellemex.adspace.models.AnimationDirection;

public interface AdAnimationEventListener {
    void onAnimatingOut(AdSpace adSpace, int fromX, int fromY, int toX, int toY);

    void onAnimatedOut(AdSpace adSpace, int fromX, int fromY, int toX, int toY);

    void onAnimatingIn(AdSpace adSpace, int fromX, int fromY, int toX, int toY);

    void onAnimatedIn(AdSpace adSpace, int fromX, int fromY, int toX, int toY);

    void onAdCollapsed(AdSpace adSpace, AnimationDirection direction, int width, int height);

    void onAdExpanded(AdSpace adSpace, AnimationDirection direction, int width, int height);

    void onAdResized(AdSpace adSpace, int width, int height);
}
