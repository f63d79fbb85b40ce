/*
 * Graph requests are answered in the process from LocalFacebookAccount, with no network call; the
 * Facebook SDK sends them to the Graph API.
 */
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the Facebook SDK's Graph API request (no Facebook service here). Two graph paths
 * are answered, from the stand-in's local account (LocalFacebookAccount): "me" (the fields asked
 * in the "fields" parameter) and "me/friends" (paged by the "limit" and "offset" parameters,
 * 25 per page by default). A request without a current access token, or for another path, gets
 * an error response with no data. Callbacks run on the main thread.
 */
public class GraphRequest {

    public interface Callback {
        void onCompleted(GraphResponse response);
    }

    public interface GraphJSONObjectCallback {
        void onCompleted(JSONObject object, GraphResponse response);
    }

    public interface GraphJSONArrayCallback {
        void onCompleted(JSONArray objects, GraphResponse response);
    }

    static final String PATH_ME = "me";
    static final String PATH_MY_FRIENDS = "me/friends";
    private static final int DEFAULT_LIMIT = 25;

    private final AccessToken mAccessToken;
    private final String mGraphPath;
    private Bundle mParameters = new Bundle();
    private Callback mCallback;

    GraphRequest(AccessToken accessToken, String graphPath, Bundle parameters, Callback callback) {
        mAccessToken = accessToken;
        mGraphPath = graphPath;
        if (parameters != null) {
            mParameters = new Bundle(parameters);
        }
        mCallback = callback;
    }

    public static GraphRequest newMeRequest(AccessToken accessToken, final GraphJSONObjectCallback callback) {
        return new GraphRequest(accessToken, PATH_ME, null, new Callback() {
            @Override
            public void onCompleted(GraphResponse response) {
                if (callback != null) {
                    callback.onCompleted(response.getJSONObject(), response);
                }
            }
        });
    }

    public static GraphRequest newMyFriendsRequest(AccessToken accessToken, final GraphJSONArrayCallback callback) {
        return new GraphRequest(accessToken, PATH_MY_FRIENDS, null, new Callback() {
            @Override
            public void onCompleted(GraphResponse response) {
                if (callback != null) {
                    final JSONObject page = response.getJSONObject();
                    callback.onCompleted(page == null ? null : page.optJSONArray("data"), response);
                }
            }
        });
    }

    public Bundle getParameters() {
        return mParameters;
    }

    public void setParameters(Bundle parameters) {
        mParameters = parameters;
    }

    public void setCallback(Callback callback) {
        mCallback = callback;
    }

    AccessToken getAccessToken() {
        return mAccessToken;
    }

    String getGraphPath() {
        return mGraphPath;
    }

    /**
     * The request runs at once on the calling thread, and only the callback is deferred to the
     * main thread, with nothing returned; the Facebook SDK's executeAsync does the work in the
     * background and returns a GraphRequestAsyncTask.
     */
    public void executeAsync() {
        final GraphResponse response = execute();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (mCallback != null) {
                    mCallback.onCompleted(response);
                }
            }
        });
    }

    private GraphResponse execute() {
        final AccessToken current = AccessToken.getCurrentAccessToken();
        if (mAccessToken == null || current == null || !mAccessToken.getToken().equals(current.getToken())) {
            return new GraphResponse(this, null, "No valid access token");
        }
        try {
            if (PATH_ME.equals(mGraphPath)) {
                return new GraphResponse(this, LocalFacebookAccount.me(mParameters.getString("fields")), null);
            }
            if (PATH_MY_FRIENDS.equals(mGraphPath)) {
                final int limit = intParameter("limit", DEFAULT_LIMIT);
                final int offset = intParameter("offset", 0);
                final JSONObject page = new JSONObject().put("data", LocalFacebookAccount.friends(offset, limit));
                final JSONObject paging = new JSONObject();
                if (offset + limit < LocalFacebookAccount.friendCount()) {
                    paging.put("next_offset", offset + limit);
                }
                if (offset > 0) {
                    paging.put("previous_offset", Math.max(0, offset - limit));
                }
                page.put("paging", paging);
                page.put("summary", new JSONObject().put("total_count", LocalFacebookAccount.friendCount()));
                return new GraphResponse(this, page, null);
            }
        } catch (JSONException e) {
            return new GraphResponse(this, null, e.getMessage());
        }
        return new GraphResponse(this, null, "Unknown graph path " + mGraphPath);
    }

    private int intParameter(String key, int defaultValue) {
        final String value = mParameters == null ? null : mParameters.getString(key);
        if (value == null) {
            return defaultValue;
        }
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }
}
