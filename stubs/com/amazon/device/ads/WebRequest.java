/* Stand-in for the Amazon ad SDK (bidding; not rebuilt; see README). */
package com.amazon.device.ads;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A bid request. This copy has no bid server: makeCall answers from the in-process bid source
 * below, in the server's format ({"errorCode", "ads": {KEY: {"sz", "b"}}}).
 */
class WebRequest {
    private String host = "aax.bid-source.invalid";
    private boolean useSecure = true;
    private final QueryStringParameters parameters = new QueryStringParameters();

    void setHost(String host) {
        this.host = host;
    }

    void setUseSecure(boolean useSecure) {
        this.useSecure = useSecure;
    }

    void setDisconnectEnabled(boolean disconnectEnabled) {
    }

    /** Adds the given parameters to those already set. */
    void setQueryStringParameters(QueryStringParameters more) {
        parameters.values.putAll(more.values);
    }

    WebResponse makeCall() throws WebRequestException {
        try {
            return new WebResponse(200, BidSource.answer(parameters.values));
        } catch (JSONException e) {
            throw new WebRequestException(e);
        }
    }

    static class QueryStringParameters {
        private final Map<String, String> values = new LinkedHashMap<>();

        void putUnencoded(String key, String value) {
            values.put(key, value);
        }

        int size() {
            return values.size();
        }
    }

    static class WebResponse {
        private final int statusCode;
        private final JSONObject body;

        WebResponse(int statusCode, JSONObject body) {
            this.statusCode = statusCode;
            this.body = body;
        }

        boolean isHttpStatusCodeOK() {
            return statusCode == 200;
        }

        ResponseReader getResponseReader() {
            return new ResponseReader(body);
        }
    }

    static class ResponseReader {
        private final JSONObject body;

        ResponseReader(JSONObject body) {
            this.body = body;
        }

        JSONObject readAsJSON() {
            return body;
        }
    }

    static class WebRequestException extends Exception {
        WebRequestException(Throwable cause) {
            super(cause);
        }
    }

    /**
     * The stand-in bid source. Each slot gets one bid: the key is "m" + size for banners and
     * "interstitial" for 9999x9999, then "p" and a price tier 1..14 drawn from the slot id (the
     * same slot always bids the same tier). A slot without an id makes the request invalid ("400");
     * a request without slots gets no bid ("204").
     */
    static class BidSource {
        static JSONObject answer(Map<String, String> query) throws JSONException {
            JSONObject ads = new JSONObject();
            for (int n = 1; query.containsKey("sz" + n); n++) {
                String slot = query.get("slot" + n);
                String size = query.get("sz" + n);
                if (slot == null || slot.trim().isEmpty()) {
                    return new JSONObject().put("errorCode", "400");
                }
                int tier = (slot.hashCode() & 0x7fffffff) % 14 + 1;
                String key = ("9999x9999".equals(size) ? "interstitial" : "m" + size) + "p" + tier;
                ads.put(key, new JSONObject().put("sz", size).put("b", "bid-" + n + "-" + Integer.toHexString(slot.hashCode())));
            }
            if (ads.length() == 0) {
                return new JSONObject().put("errorCode", "204");
            }
            return new JSONObject().put("errorCode", "200").put("ads", ads);
        }
    }
}
