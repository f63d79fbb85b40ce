/* Stand-in for the Bellemex ad SDK's wisper RPC part (not rebuilt; see README). */
package com.bellemex.wisper.messagetype;

public enum RPCMessageType {
    REQUEST, RESPONSE, NOTIFICATION, ERROR, UNKNOWN
}
