/* Stand-in for the Bellemex ad SDK's ad framework part (not rebuilt; see README). */
package com.bellemex.adframework;

import java.util.ArrayList;

/** Messages held back until the bridge is open, in order. */
public class MessageQueue {
    public final ArrayList<String> messages = new ArrayList<>();

    public void push(String message) {
        messages.add(message);
    }

    public void clear() {
        messages.clear();
    }
}
