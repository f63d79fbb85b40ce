/* Stand-in for the Bellemex ad SDK (not rebuilt; see README). */
package com.bellemex.internal.interfaces;

/** Sound events of an audio ad; no member is called in this copy. */
public interface AdSoundsEventListener {
}
