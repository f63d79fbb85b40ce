/* Stand-in for the Bellemex ad SDK's wisper RPC part (not rebuilt; see README). */
package com.bellemex.wisper.messagetype;

import org.json.JSONException;
import org.json.JSONObject;

/** A call that wants no answer: method and params, no id. */
public class Notification extends AbstractMessage {
    protected String method;
    protected Object[] params = new Object[0];

    public Notification() {
    }

    public Notification(JSONObject json) {
        method = json.optString("method", null);
        params = paramsFrom(json);
    }

    @Override
    public RPCMessageType type() {
        return RPCMessageType.NOTIFICATION;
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

    @Override
    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("method", method);
        json.put("params", toJsonValue(getParams()));
        return json;
    }
}
