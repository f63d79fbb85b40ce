/* Stand-in for the Bellemex ad SDK's ad framework part (not rebuilt; see README). */
package com.bellemex.adframework;

public interface JSExecutorCallback {
    void receivedReturnValue(String returnValue);

    void receivedMessage(String message);
}
