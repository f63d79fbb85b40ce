/* Stand-in for the Bellemex ad SDK (not rebuilt; see README). */
package com.bellemex.adspace.models;

/** What the ad space does when an ad ends: close it, or keep the last frame. */
public enum AdEndAction { CLOSE, STAY }
