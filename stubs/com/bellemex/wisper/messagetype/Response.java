/* Stand-in for the Bellemex ad SDK's wisper RPC part (not rebuilt; see README). */
package com.bellemex.wisper.messagetype;

import org.json.JSONException;
import org.json.JSONObject;

/** The answer to a request: result and the request's id. */
public class Response extends AbstractMessage {
    private Object result;
    private String identifier;

    public Response() {
    }

    public Response(JSONObject json) {
        result = fromJson(json.opt("result"));
        identifier = idFrom(json);
    }

    @Override
    public RPCMessageType type() {
        return RPCMessageType.RESPONSE;
    }

    /** Objects arrive as HashMaps, arrays as Object[]. */
    public Object getResult() {
        return result;
    }

    public void setResult(Object result) {
        this.result = result;
    }

    public String getIdentifier() {
        return identifier;
    }

    public void setIdentifier(String identifier) {
        this.identifier = identifier;
    }

    @Override
    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        // A null result is written as JSON null, so the key stays and the reader still sees a
        // response.
        json.put("result", toJsonValue(result));
        json.put("id", identifier);
        return json;
    }
}
