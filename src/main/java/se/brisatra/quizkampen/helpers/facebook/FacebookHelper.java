/*
 * Drives Facebook login and friend-list fetching, and reports each outcome to the
 * QkFacebookListener given at construction. login either reuses a current access token or starts
 * the SDK login flow. The result of that flow arrives through onActivityResult into the callback
 * registered in the constructor, and a success leads to a profile request and then
 * facebookLoginSucceeded. makeFriendsRequest fetches the first friends page and stores its
 * response. makeFriendsRequestNextPage later uses that stored response as a cursor and replaces it
 * with each new page. Both friend paths hand each parsed page to addFriendsFromResponse, which
 * passes the ids and names to the listener.
 */
package se.brisatra.quizkampen.helpers.facebook;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.util.Log;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import se.brisatra.quizkampen.act.newgame.FacebookFriend;
import se.brisatra.quizkampen.facebook.AbstractFacebookHelper;
import se.brisatra.quizkampen.facebook.QkFacebookListener;

public class FacebookHelper extends AbstractFacebookHelper {

    public static final String KEY_FACEBOOK_FRIEND_REQUEST_LIMIT = "limit";
    public static final int FACEBOOK_FRIEND_REQUEST_LIMIT_VALUE = 5000;

    /**
     * The SDK's shared login manager; logging in or out here changes the current access token for
     * the whole app.
     */
    private final LoginManager mLoginManager = LoginManager.getInstance();
    private final CallbackManager mCallbackManager = CallbackManager.Factory.create();

    /**
     * Holds the last friends page response. makeFriendsRequestNextPage derives the next-page
     * request from it, so a makeFriendsRequest must have completed first.
     */
    private GraphResponse response;

    public FacebookHelper(@NonNull QkFacebookListener listener) {
        super(listener);

        // This callback fires only if the host activity forwards its results to onActivityResult,
        // which feeds mCallbackManager.
        mLoginManager.registerCallback(mCallbackManager, new FacebookCallback<LoginResult>() {

            @Override
            public void onSuccess(@NonNull LoginResult loginResult) {
                makeMeRequest();
            }

            @Override
            public void onCancel() {
                mListener.onCancel();
            }

            @Override
            public void onError(@NonNull FacebookException error) {
                // Errors are logged and reported to the listener as a connection error.
                Log.e(FacebookHelper.class.getName(), error.toString());
                mListener.connectionError();
            }
        });
    }

    /**
     * Signals fetchUserInfoStart before the async request, so the listener sees a start before the
     * later connectionError or facebookLoginSucceeded.
     */
    private void makeMeRequest() {
        mListener.fetchUserInfoStart();

        final AccessToken accessToken = AccessToken.getCurrentAccessToken();

        final GraphRequest gr = GraphRequest.newMeRequest(accessToken, new GraphRequest.GraphJSONObjectCallback() {
            @Override
            public void onCompleted(JSONObject user, GraphResponse response) {
                if (user == null) {
                    mListener.connectionError();
                    return;
                }
                final String id = user.optString("id");
                final String email = user.optString("email");
                final String name = user.optString("name");
                // optString yields its default for a missing field, for example an email the user
                // did not share. The token sent is the one captured before the request was made.
                mListener.facebookLoginSucceeded(id, email, name, accessToken.getToken());
            }
        });

        final Bundle params = new Bundle();
        // Limits the returned profile to the three fields read in onCompleted.
        params.putString("fields", "id,email,name");
        gr.setParameters(params);
        gr.executeAsync();
    }

    @Override
    public void login(Activity activity) {
        final AccessToken accessToken = AccessToken.getCurrentAccessToken();
        // With an existing token the login dialog is skipped and the profile is fetched directly;
        // otherwise the result comes back through onActivityResult.
        if (accessToken != null) {
            makeMeRequest();
        } else {
            mLoginManager.logInWithReadPermissions(activity, Arrays.asList("email", "user_friends"));
        }
    }

    @Override
    public void logout() {
        mLoginManager.logOut();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        mCallbackManager.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void makeFriendsRequest() {
        final AccessToken accessToken = AccessToken.getCurrentAccessToken();
        GraphRequest request = GraphRequest.newMyFriendsRequest(accessToken, new GraphRequest.GraphJSONArrayCallback() {
            @Override
            public void onCompleted(JSONArray friendsData, GraphResponse facebookResponse) {
                // Saved before the null check, so even a failed first page replaces the paging
                // cursor.
                response = facebookResponse;
                if (friendsData == null) {
                    mListener.connectionError();
                    return;
                }
                addFriendsFromResponse(friendsData);
            }
        });
        request.executeAsync();
    }

    @Override
    public void makeFriendsRequestNextPage() {
        // Needs response from an earlier completed friends request. On the last page no next
        // request exists, and the listener hears nothing.
        GraphRequest nextPageRequest = response.getRequestForPagedResults(GraphResponse.PagingDirection.NEXT);

        if (nextPageRequest != null) {
            nextPageRequest.setCallback(new GraphRequest.Callback() {
                @Override
                public void onCompleted(GraphResponse facebookResponse) {
                    response = facebookResponse;
                    final JSONObject page = facebookResponse.getJSONObject();
                    if (page == null) {
                        mListener.connectionError();
                        return;
                    }
                    try {
                        // Friend entries sit under "data" in the page's JSON. A parse failure is
                        // logged and reported as a connection error.
                        JSONArray friendsData = new JSONArray(page.getString("data"));
                        addFriendsFromResponse(friendsData);

                    } catch (JSONException e) {
                        Log.d("FacebookHelper", e.getMessage());
                        mListener.connectionError();
                    }
                }
            });
            nextPageRequest.executeAsync();
        }
    }


    /**
     * Builds a parallel id list and an id-to-name map in page order. A repeated id appears twice
     * in the list, while the map keeps the last name. The third list is always passed empty.
     */
    private void addFriendsFromResponse(JSONArray friendsData) {
        List<String> fids = new ArrayList<>();
        Map<String, String> fidNameMap = new HashMap<>();
        List<FacebookFriend> retViaCurrentApp = new ArrayList<>();

        for (int i = 0; i < friendsData.length(); i++) {
            final JSONObject friend = friendsData.optJSONObject(i);
            final String fid = friend.optString("id");
            final String name = friend.optString("name");

            fids.add(fid);
            fidNameMap.put(fid, name);
        }
        mListener.friendListReceived(fids, fidNameMap, retViaCurrentApp);
    }
}
