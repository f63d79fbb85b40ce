/* Stand-in for the Bellemex ad SDK (not rebuilt; see README). */
package com.bellemex.exception;

public enum ExceptionTypes { PERMISSIONS_ERROR, NETWORK_ERROR }
