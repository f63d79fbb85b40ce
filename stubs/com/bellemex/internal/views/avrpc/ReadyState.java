/* Stand-in for the Bellemex ad SDK (not rebuilt; see README). */
package com.bellemex.internal.views.avrpc;

/** How much of the media is known, as in HTML media elements. */
public enum ReadyState { NOTHING, METADATA, ENOUGH_DATA }
