package com.vk.sdk.api;

import android.os.Handler;
import android.os.Looper;

import com.vk.sdk.LocalVkAccount;
import com.vk.sdk.VKSdk;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the VK SDK's API request (no VK service here). Two methods are answered from the
 * stand-in's local account: "users.get" (the signed-in user, {"response":[user]}) and
 * "friends.get" ({"response":{"count":n,"items":[user...]}}), a user being id, first_name and
 * last_name. Without a signed-in account, or for another method, the listener gets an error.
 * The listener runs on the main thread.
 */
public class VKRequest {

    public abstract static class VKRequestListener {
        public void onComplete(VKResponse response) {
        }

        public void onError(VKError error) {
        }
    }

    public static final int ERROR_NOT_SIGNED_IN = 5;
    public static final int ERROR_UNKNOWN_METHOD = 3;

    private final String mMethod;

    public VKRequest(String method, VKParameters parameters) {
        mMethod = method;
    }

    public void executeWithListener(final VKRequestListener listener) {
        JSONObject answer = null;
        VKError error = null;
        try {
            if (!VKSdk.isLoggedIn()) {
                error = new VKError(ERROR_NOT_SIGNED_IN, "User authorization failed");
            } else if ("users.get".equals(mMethod)) {
                answer = new JSONObject().put("response", new org.json.JSONArray().put(LocalVkAccount.me()));
            } else if ("friends.get".equals(mMethod)) {
                final org.json.JSONArray items = LocalVkAccount.friends();
                answer = new JSONObject().put("response",
                        new JSONObject().put("count", items.length()).put("items", items));
            } else {
                error = new VKError(ERROR_UNKNOWN_METHOD, "Unknown method " + mMethod);
            }
        } catch (JSONException e) {
            error = new VKError(-1, e.getMessage());
        }
        final JSONObject finalAnswer = answer;
        final VKError finalError = error;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (finalError != null) {
                    listener.onError(finalError);
                } else {
                    listener.onComplete(new VKResponse(finalAnswer));
                }
            }
        });
    }
}
