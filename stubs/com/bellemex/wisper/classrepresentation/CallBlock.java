/* Stand-in for the Bellemex ad SDK's wisper RPC part (not rebuilt; see README). */
package com.bellemex.wisper.classrepresentation;

import com.bellemex.wisper.controller.RemoteObjectController;
import com.bellemex.wisper.messagetype.Request;

/** Serves a method itself instead of a Java method; it answers the request when it likes. */
public interface CallBlock {
    void perform(RemoteObjectController remoteObjectController, WisperInstanceModel classInstance,
                 WisperMethod calledMethod, Request request);
}
