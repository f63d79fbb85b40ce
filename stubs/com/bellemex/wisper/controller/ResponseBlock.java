/* Stand-in for the Bellemex ad SDK's wisper RPC part (not rebuilt; see README). */
package com.bellemex.wisper.controller;

import com.bellemex.wisper.messagetype.Response;
import com.bellemex.wisper.messagetype.error.RPCErrorMessage;

/** Gets the answer to a request: a response, or an error (then response is null). */
public interface ResponseBlock {
    void perform(Response response, RPCErrorMessage error);
}
