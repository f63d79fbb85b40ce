package com.facebook;

import android.os.Bundle;

import org.json.JSONObject;

/**
 * Stand-in for the Facebook SDK's Graph API response (no Facebook service here): the JSON body
 * (null on error) and, for a paged friends answer, the request of the next or previous page.
 */
public class GraphResponse {

    public enum PagingDirection {
        NEXT,
        PREVIOUS
    }

    private final GraphRequest mRequest;
    private final JSONObject mJsonObject;
    private final String mError;

    GraphResponse(GraphRequest request, JSONObject jsonObject, String error) {
        mRequest = request;
        mJsonObject = jsonObject;
        mError = error;
    }

    public JSONObject getJSONObject() {
        return mJsonObject;
    }

    public String getErrorMessage() {
        return mError;
    }

    /**
     * Null when there is no page in that direction.
     */
    public GraphRequest getRequestForPagedResults(PagingDirection direction) {
        if (mJsonObject == null) {
            return null;
        }
        final JSONObject paging = mJsonObject.optJSONObject("paging");
        final String key = direction == PagingDirection.NEXT ? "next_offset" : "previous_offset";
        if (paging == null || !paging.has(key)) {
            return null;
        }
        final Bundle parameters = mRequest.getParameters() == null ? new Bundle() : new Bundle(mRequest.getParameters());
        parameters.putString("offset", String.valueOf(paging.optInt(key)));
        return new GraphRequest(mRequest.getAccessToken(), mRequest.getGraphPath(), parameters, null);
    }
}
