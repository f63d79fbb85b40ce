/*
 * Control runs from showIfShould, which checks a per-player flag in shared preferences and the
 * current Facebook token, to the friend request of a new FacebookHelper. Its result comes back
 * through friendListReceived, which sends the Facebook ids to the server and keeps the returned
 * players who are neither this player nor already friends in the local database. It then calls
 * showPopup, which opens the dialog and records the flag. Of the listener callbacks, only
 * friendListReceived does anything; onActivityResult passes results to the helper once one exists.
 */
package se.brisatra.quizkampen.helpers.facebook;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.PaintDrawable;
import android.support.annotation.NonNull;
import android.view.View;
import android.widget.ListView;

import com.facebook.AccessToken;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import se.brisatra.quizkampen.act.newgame.FacebookFriend;
import se.brisatra.quizkampen.base.R;
import se.brisatra.quizkampen.connection.callback.QkErrorAgnosticCallback;
import se.brisatra.quizkampen.connection.client.QkApiWrapper;
import se.brisatra.quizkampen.connection.common.QkGaeJsonHelper;
import se.brisatra.quizkampen.database.DatabaseHandler;
import se.brisatra.quizkampen.dialogs.custom.CustomDialog;
import se.brisatra.quizkampen.facebook.QkFacebookListener;
import se.brisatra.quizkampen.helpers.FbEventsHelper;
import se.brisatra.quizkampen.helpers.QkPermissionsHelper;
import se.brisatra.quizkampen.models.User;

/**
 * The popup that the server asks for after a login (show_fb_popup): the player's Facebook friends
 * who play and are not yet friends, each with an add-friend button. It needs a signed-in Facebook
 * session, and it is shown at most once per player; closing it is logged.
 */
public class FacebookOnLoginPopupDialogDelegator implements QkFacebookListener {

    /**
     * The flag key is the prefix plus the player id, e.g. "shown_42" for player 42, so each player
     * on the device has their own once-only flag.
     */
    private static final String PREFS_NAME = "facebook_on_login_popup";
    private static final String KEY_SHOWN_PREFIX = "shown_";

    private final Activity mActivity;
    private final long mUserId;
    private FacebookHelper mFacebookHelper;

    private FacebookOnLoginPopupDialogDelegator(@NonNull Activity activity, long userId) {
        mActivity = activity;
        mUserId = userId;
    }

    public static FacebookOnLoginPopupDialogDelegator newInstance(@NonNull Activity activity, long userId) {
        return new FacebookOnLoginPopupDialogDelegator(activity, userId);
    }

    /**
     * Starts the friend lookup unless the popup was shown to this player before or no Facebook
     * session is signed in; the popup itself opens only if there are friends to add.
     */
    public void showIfShould(@NonNull Activity activity) {
        // The flag is read through the activity passed here, while setShown later writes through
        // mActivity; both use the same preferences file name.
        if (wasShown(activity) || AccessToken.getCurrentAccessToken() == null) {
            return;
        }
        // A new helper is made on each call that passes the checks, and it is kept in the field so
        // onActivityResult can reach it.
        mFacebookHelper = new FacebookHelper(this);
        mFacebookHelper.makeFriendsRequest();
    }

    /**
     * Does nothing until showIfShould has created the helper.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (mFacebookHelper != null) {
            mFacebookHelper.onActivityResult(requestCode, resultCode, data);
        }
    }

    private boolean wasShown(Context context) {
        return prefs(context).getBoolean(KEY_SHOWN_PREFIX + mUserId, false);
    }

    private void setShown() {
        prefs(mActivity).edit().putBoolean(KEY_SHOWN_PREFIX + mUserId, true).apply();
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    @Override
    public void friendListReceived(List<String> fids, final Map<String, String> fidNameMap, List<FacebookFriend> friends) {
        final AccessToken token = AccessToken.getCurrentAccessToken();
        // The token is read again because this runs after the friend request. An empty id list, a
        // missing token or a finishing activity ends here without a server call.
        if (fids.isEmpty() || token == null || mActivity.isFinishing()) {
            return;
        }
        QkApiWrapper.getInstance(mActivity).searchForFacebookUsers(token.getToken(), fids)
                .enqueue(new QkErrorAgnosticCallback(mActivity) {
                    @Override
                    protected void onApiSuccess(JSONObject responseBody) {
                        final DatabaseHandler db = new DatabaseHandler(mActivity);
                        final List<User> toAdd = new ArrayList<>();
                        final JSONArray jsonFriends = responseBody.optJSONArray("friends");
                        // A missing "friends" array leaves toAdd empty, so no popup opens.
                        for (int i = 0; jsonFriends != null && i < jsonFriends.length(); i++) {
                            final User friend = QkGaeJsonHelper.userFromJson(jsonFriends.optJSONObject(i));
                            // Skips the player themself and anyone the local database already
                            // lists as a friend. Each kept player gets the Facebook name found
                            // under their Facebook id, which the row shows beside the game name.
                            if (friend.getId() != mUserId && !db.isFriend(mUserId, friend.getId())) {
                                friend.setRealName(fidNameMap.get(friend.getFacebookId()));
                                toAdd.add(friend);
                            }
                        }
                        // The activity is checked again because the server reply arrives later
                        // than the first check.
                        if (!toAdd.isEmpty() && !mActivity.isFinishing()) {
                            showPopup(db, toAdd);
                        }
                    }
                });
    }

    private void showPopup(final DatabaseHandler db, List<User> friends) {
        final User user = db.getUser(mUserId);
        final ListView list = new ListView(mActivity);
        list.setBackgroundDrawable(new PaintDrawable(Color.WHITE));
        list.setAdapter(new FacebookPopupUserListAdapter(mActivity, friends,
                new FacebookPopupUserListAdapter.OnAddFriendListener() {
                    @Override
                    public void onAddFriend(User friend) {
                        // The adapter has already disabled the button before this runs; the
                        // permission check and the friend request go through QkPermissionsHelper.
                        QkPermissionsHelper.checkAddFriendPermissions(db, user, friend, mActivity);
                    }
                }));

        new CustomDialog.Builder(mActivity)
                .withTitle(R.string.facebook_popup_title)
                .withBody(list)
                .setShowClose(true)
                .setCloseListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Each close is logged through a newly made logger.
                        FbEventsHelper.facebookOnLoginPopupClosed(FacebookLoggerDelegateProvider.newLogger(mActivity), null);
                    }
                }, true)
                .build()
                .show();
        // The flag is written only after the dialog is shown. A lookup that finds nobody to add,
        // or that meets a finishing activity, leaves it unset, so the lookup runs again on a later
        // call.
        setShown();
    }

    @Override
    public void facebookLoginSucceeded(String fid, String email, String name, String accessToken) {
    }

    @Override
    public void fetchUserInfoStart() {
    }

    @Override
    public void fetchUserInfoFinished() {
    }

    @Override
    public void connectionError() {
    }

    @Override
    public void onCancel() {
    }
}
