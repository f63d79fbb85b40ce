/* Stand-in for the Bellemex ad SDK's wisper RPC part (not rebuilt; see README). */
package com.bellemex.wisper.route;

import com.bellemex.wisper.controller.GatewayCallback;
import com.bellemex.wisper.controller.RemoteObjectController;
import com.bellemex.wisper.messagetype.AbstractMessage;

/**
 * A carrier for wisper messages with a gateway of its own: what arrives goes to the gateway,
 * what the gateway generates is sent out through sendMessage.
 */
public abstract class Channel {
    private final RemoteObjectController gateway = new RemoteObjectController(new GatewayCallback() {
        @Override
        public void gatewayReceivedMessage(AbstractMessage message) {
        }

        @Override
        public void gatewayGeneratedMessage(String message) {
            sendMessage(message);
        }
    });

    public RemoteObjectController getGateway() {
        return gateway;
    }

    protected abstract void receiveMessage(String message);

    protected abstract void sendMessage(String message);
}
