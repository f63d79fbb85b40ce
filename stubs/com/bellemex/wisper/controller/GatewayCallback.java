/* Stand-in for the Bellemex ad SDK's wisper RPC part (not rebuilt; see README). */
package com.bellemex.wisper.controller;

import com.bellemex.wisper.messagetype.AbstractMessage;

public interface GatewayCallback {
    /** Every parsed incoming message; a Request already carries a block that sends the reply. */
    void gatewayReceivedMessage(AbstractMessage message);

    /** An outgoing message as a JSON string, to be carried to the remote side. */
    void gatewayGeneratedMessage(String message);
}
