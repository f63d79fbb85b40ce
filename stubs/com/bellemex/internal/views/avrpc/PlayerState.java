/* Stand-in for the Bellemex ad SDK (not rebuilt; see README). */
package com.bellemex.internal.views.avrpc;

public enum PlayerState { PREPARED, PLAYING, PAUSED, STOPPED, FINISHED, CLOSED, ERROR }
