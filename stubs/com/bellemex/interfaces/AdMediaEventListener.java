/* Stand-in for the Bellemex ad SDK (not rebuilt; see README). */
package com.bellemex.interfaces;

/** Media events of an ad; no member is called in this copy. */
public interface AdMediaEventListener {
}
