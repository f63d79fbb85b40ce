/* Stand-in for the Bellemex ad SDK (not rebuilt; see README). */
package com.bellemex;

public interface ActivityLifecycle {
    void pause();

    void resume();

    void destroy();
}
