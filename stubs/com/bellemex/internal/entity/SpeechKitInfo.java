/* Stand-in for the Bellemex ad SDK (not rebuilt; see README). */
package com.bellemex.internal.entity;

/** Speech settings of an ad; no member is called in this copy. */
public class SpeechKitInfo {
}
