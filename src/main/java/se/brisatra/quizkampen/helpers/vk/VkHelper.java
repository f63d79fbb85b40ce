package se.brisatra.quizkampen.helpers.vk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.support.annotation.NonNull;
import android.util.Log;

import com.vk.sdk.VKAccessToken;
import com.vk.sdk.VKCallback;
import com.vk.sdk.VKSdk;
import com.vk.sdk.api.VKError;
import com.vk.sdk.api.VKParameters;
import com.vk.sdk.api.VKRequest;
import com.vk.sdk.api.VKResponse;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import se.brisatra.quizkampen.act.newgame.VkFriend;
import se.brisatra.quizkampen.vk.QkVkListener;

/**
 * VK login and friend list, the VK twin of FacebookHelper. After a login the profile is fetched
 * and handed to the listener with the token; friends come as an id list and an id-to-name map.
 */
public class VkHelper {

    private static final String TAG = "VkHelper";
    private static final String[] SCOPE = {"friends", "email"};

    private final Activity mActivity;
    private final QkVkListener mListener;

    private final VKCallback<VKAccessToken> mLoginCallback = new VKCallback<VKAccessToken>() {
        @Override
        public void onResult(VKAccessToken token) {
            makeUserRequest(token);
        }

        @Override
        public void onError(VKError error) {
            // As with Facebook, a failed login is only logged.
            Log.e(TAG, String.valueOf(error));
        }
    };

    public VkHelper(@NonNull Activity activity, @NonNull QkVkListener listener) {
        mActivity = activity;
        mListener = listener;
    }

    /**
     * VK is offered to players whose device language is Russian. The device's own configuration
     * is read, not the app's: the language chooser changes the latter.
     */
    public static boolean shouldShowVk(Context context) {
        final Locale locale = Resources.getSystem().getConfiguration().locale;
        return locale != null && "ru".equals(locale.getLanguage());
    }

    /**
     * The signed-in VK access token, or null.
     */
    public static String getAccessToken() {
        final VKAccessToken token = VKAccessToken.currentToken();
        return token == null ? null : token.accessToken;
    }

    public void login() {
        if (VKSdk.isLoggedIn()) {
            makeUserRequest(VKAccessToken.currentToken());
        } else {
            VKSdk.login(mActivity, mLoginCallback, SCOPE);
        }
    }

    public void logout() {
        VKSdk.logout();
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        VKSdk.onActivityResult(requestCode, resultCode, data, mLoginCallback);
    }

    private void makeUserRequest(final VKAccessToken token) {
        final VKParameters params = new VKParameters();
        params.put("fields", "first_name,last_name");
        new VKRequest("users.get", params).executeWithListener(new VKRequest.VKRequestListener() {
            @Override
            public void onComplete(VKResponse response) {
                final JSONArray users = response.json.optJSONArray("response");
                final JSONObject user = users == null ? null : users.optJSONObject(0);
                if (user == null) {
                    Log.e(TAG, "users.get gave no user");
                    return;
                }
                mListener.vkLoginSucceeded(user.optString("id"), token.email, fullName(user), token.accessToken);
            }

            @Override
            public void onError(VKError error) {
                Log.e(TAG, String.valueOf(error));
            }
        });
    }

    /**
     * Asks for the friend list of the signed-in account. The third list passed on is always
     * empty, as with Facebook.
     */
    public void makeFriendsRequest() {
        final VKParameters params = new VKParameters();
        params.put("fields", "first_name,last_name");
        new VKRequest("friends.get", params).executeWithListener(new VKRequest.VKRequestListener() {
            @Override
            public void onComplete(VKResponse response) {
                final JSONObject body = response.json.optJSONObject("response");
                final JSONArray items = body == null ? new JSONArray() : body.optJSONArray("items");
                final List<String> ids = new ArrayList<>();
                final Map<String, String> names = new HashMap<>();
                for (int i = 0; items != null && i < items.length(); i++) {
                    final JSONObject friend = items.optJSONObject(i);
                    final String id = friend.optString("id");
                    ids.add(id);
                    names.put(id, fullName(friend));
                }
                mListener.vkFriendListReceived(ids, names, new ArrayList<VkFriend>());
            }

            @Override
            public void onError(VKError error) {
                Log.e(TAG, String.valueOf(error));
            }
        });
    }

    private static String fullName(JSONObject user) {
        return (user.optString("first_name") + " " + user.optString("last_name")).trim();
    }
}
