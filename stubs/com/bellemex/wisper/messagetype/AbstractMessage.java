/* Stand-in for the Bellemex ad SDK's wisper RPC part (not rebuilt; see README). */
package com.bellemex.wisper.messagetype;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.lang.reflect.Array;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/** Base of the wire messages; also converts values between JSON and Java. */
public abstract class AbstractMessage {

    public abstract RPCMessageType type();

    public abstract JSONObject toJson() throws JSONException;

    public String toJsonString() {
        try {
            return toJson().toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** JSON objects become HashMaps, arrays Object[], JSON null Java null. */
    public static Object fromJson(Object value) {
        if (value == null || value == JSONObject.NULL) {
            return null;
        }
        if (value instanceof JSONObject) {
            JSONObject object = (JSONObject) value;
            HashMap<String, Object> map = new HashMap<>();
            Iterator<String> keys = object.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                map.put(key, fromJson(object.opt(key)));
            }
            return map;
        }
        if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            Object[] result = new Object[array.length()];
            for (int i = 0; i < result.length; i++) {
                result[i] = fromJson(array.opt(i));
            }
            return result;
        }
        return value;
    }

    public static Object toJsonValue(Object value) throws JSONException {
        if (value == null) {
            return JSONObject.NULL;
        }
        if (value instanceof Map) {
            JSONObject object = new JSONObject();
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                object.put(String.valueOf(entry.getKey()), toJsonValue(entry.getValue()));
            }
            return object;
        }
        if (value instanceof Collection) {
            return toJsonValue(((Collection<?>) value).toArray());
        }
        if (value.getClass().isArray()) {
            JSONArray array = new JSONArray();
            for (int i = 0; i < Array.getLength(value); i++) {
                array.put(toJsonValue(Array.get(value, i)));
            }
            return array;
        }
        if (value instanceof Enum) {
            return ((Enum<?>) value).name();
        }
        if (value instanceof Number || value instanceof Boolean || value instanceof String) {
            return value;
        }
        return value.toString();
    }

    static Object[] paramsFrom(JSONObject json) {
        Object params = fromJson(json.opt("params"));
        if (params instanceof Object[]) {
            return (Object[]) params;
        }
        return params == null ? new Object[0] : new Object[]{params};
    }

    static String idFrom(JSONObject json) {
        Object id = json.opt("id");
        return id == null || id == JSONObject.NULL ? null : String.valueOf(id);
    }
}
