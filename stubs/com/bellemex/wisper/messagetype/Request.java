/* Stand-in for the Bellemex ad SDK's wisper RPC part (not rebuilt; see README). */
package com.bellemex.wisper.messagetype;

import com.bellemex.wisper.controller.ResponseBlock;

import org.json.JSONException;
import org.json.JSONObject;

/** A call that wants an answer: method, params and id. */
public class Request extends AbstractMessage {
    private String method;
    private Object[] params = new Object[0];
    private String identifier;
    private ResponseBlock responseBlock;

    public Request() {
    }

    public Request(JSONObject json) {
        method = json.optString("method", null);
        params = paramsFrom(json);
        identifier = idFrom(json);
    }

    @Override
    public RPCMessageType type() {
        return RPCMessageType.REQUEST;
    }

    public String getMethod() {
        return method;
    }

    public void setMethod(String method) {
        this.method = method;
    }

    public Object[] getParams() {
        return params;
    }

    public void setParams(Object[] params) {
        this.params = params == null ? new Object[0] : params;
    }

    public String getIdentifier() {
        return identifier;
    }

    public void setIdentifier(String identifier) {
        this.identifier = identifier;
    }

    public ResponseBlock getResponseBlock() {
        return responseBlock;
    }

    public void setResponseBlock(ResponseBlock responseBlock) {
        this.responseBlock = responseBlock;
    }

    /** An empty response carrying this request's id. */
    public Response createResponse() {
        Response response = new Response();
        response.setIdentifier(identifier);
        return response;
    }

    @Override
    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("method", method);
        json.put("params", toJsonValue(params));
        json.put("id", identifier);
        return json;
    }
}
