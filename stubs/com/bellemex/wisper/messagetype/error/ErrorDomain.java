/* Stand-in for the Bellemex ad SDK's wisper RPC part (not rebuilt; see README). */
package com.bellemex.wisper.messagetype.error;

public enum ErrorDomain {
    NATIVE
}
