/* Stand-in for the Bellemex ad SDK's wisper RPC part (not rebuilt; see README). */
package com.bellemex.wisper.messagetype.error;

import com.bellemex.wisper.messagetype.AbstractMessage;
import com.bellemex.wisper.messagetype.RPCMessageType;

import org.json.JSONException;
import org.json.JSONObject;

/** {"error": {domain, code, name, message}, "id"}: the failed answer to a request. */
public class RPCErrorMessage extends AbstractMessage {
    private String domain;
    private int code;
    private String name;
    private String message;
    private String identifier;

    RPCErrorMessage(String domain, int code, String name, String message, String identifier) {
        this.domain = domain;
        this.code = code;
        this.name = name;
        this.message = message;
        this.identifier = identifier;
    }

    public RPCErrorMessage(JSONObject json) {
        JSONObject error = json.optJSONObject("error");
        if (error != null) {
            domain = error.optString("domain", null);
            code = error.optInt("code");
            name = error.optString("name", null);
            message = error.optString("message", null);
        } else {
            message = json.optString("error", null);
        }
        Object id = json.opt("id");
        identifier = id == null || id == JSONObject.NULL ? null : String.valueOf(id);
    }

    @Override
    public RPCMessageType type() {
        return RPCMessageType.ERROR;
    }

    public String getDomain() {
        return domain;
    }

    public int getCode() {
        return code;
    }

    public String getName() {
        return name;
    }

    public String getMessage() {
        return message;
    }

    public String getIdentifier() {
        return identifier;
    }

    @Override
    public JSONObject toJson() throws JSONException {
        JSONObject error = new JSONObject();
        error.put("domain", domain);
        error.put("code", code);
        error.put("name", name);
        error.put("message", message);
        JSONObject json = new JSONObject();
        json.put("error", error);
        json.put("id", identifier == null ? JSONObject.NULL : identifier);
        return json;
    }
}
