/* Stand-in for the Bellemex ad SDK's wisper RPC part (not rebuilt; see README). */
package com.bellemex.wisper.base;

import com.bellemex.wisper.controller.RemoteObjectController;

/** An object that the remote side can address; the controller hands itself in on registration. */
public interface Wisper {
    void setRemoteObjectController(RemoteObjectController remoteObjectController);

    void destruct();
}
