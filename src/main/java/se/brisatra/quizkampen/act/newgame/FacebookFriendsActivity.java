/*
 * Shows which of the user's Facebook friends also play, and starts a game against the one the user
 * taps. onCreate loads the user from the local database by the id in the intent extras, then logs
 * in to Facebook either at once or after the user agrees. The login callback compares the returned
 * Facebook id with the one stored for the user; a new id is sent to the server, the refreshed user
 * is re-read, and the friend list is requested. Each batch of friend ids goes to the server, and
 * the players it returns are appended to the list behind the adapter; scrolling to the bottom
 * requests the next batch.
 */
package se.brisatra.quizkampen.act.newgame;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.facebook.AccessToken;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import se.brisatra.quizkampen.act.base.QkBackgroundActivity;
import se.brisatra.quizkampen.adapters.QkHeaderView;
import se.brisatra.quizkampen.adapters.QkPaddingView;
import se.brisatra.quizkampen.adapters.UserListAdapter;
import se.brisatra.quizkampen.adapters.UserListData;
import se.brisatra.quizkampen.base.R;
import se.brisatra.quizkampen.connection.callback.QkErrorDialogAgnosticErrorTriggersDialogCallback;
import se.brisatra.quizkampen.connection.client.QkApiWrapper;
import se.brisatra.quizkampen.connection.common.QkGaeJsonHelper;
import se.brisatra.quizkampen.database.DatabaseHandler;
import se.brisatra.quizkampen.dialogs.custom.CustomDialog;
import se.brisatra.quizkampen.facebook.AbstractFacebookHelper;
import se.brisatra.quizkampen.facebook.QkFacebookListener;
import se.brisatra.quizkampen.helpers.FbEventsHelper;
import se.brisatra.quizkampen.helpers.QkHelper;
import se.brisatra.quizkampen.helpers.QkPermissionsHelper;
import se.brisatra.quizkampen.helpers.QkSettingsHelper;
import se.brisatra.quizkampen.helpers.facebook.AbstractFacebookLoggerDelegate;
import se.brisatra.quizkampen.helpers.facebook.FacebookHelper;
import se.brisatra.quizkampen.helpers.facebook.FacebookLoggerDelegateProvider;
import se.brisatra.quizkampen.models.User;
import se.brisatra.quizkampen.sound.SoundHandler;

public class FacebookFriendsActivity extends QkBackgroundActivity implements QkFacebookListener, AbsListView.OnScrollListener {
    public static final String KEY_FACEBOOK_SEARCH_RESULT = "friends";
    private DatabaseHandler dbHandler;
    /**
     * Backing list shared with userListAdapter: friendListReceived appends to it and then notifies
     * the adapter, and nothing here clears it, so batches accumulate.
     */
    private ArrayList<UserListData> friends;
    private TextView facebookEmptyView;
    private ListView listView;
    private UserListAdapter userListAdapter;
    private User user;
    private QkSettingsHelper qkSettingsHelper;
    private ImageView infoBtn;
    /**
     * Null until openFacebookConnection runs, which happens at once or only after the user accepts
     * the connect dialog.
     */
    private AbstractFacebookHelper mFacebookHelper;
    /**
     * The lastItem value at which the last next-page request was made; it starts at 0 and stops
     * onScroll from repeating a request for the same bottom position.
     */
    private int preLastItem;

    private AbstractFacebookLoggerDelegate logger;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        dbHandler = new DatabaseHandler(this);

        Bundle extra = getIntent().getExtras();
        // The starting intent must carry extras; a missing user id key makes getLong return 0.
        long id = extra.getLong(DatabaseHandler.KEY_USER_ID);
        user = dbHandler.getUser(id);

        qkSettingsHelper = dbHandler.getSettings();
        logger = FacebookLoggerDelegateProvider.newLogger(this);

        setContentView(R.layout.qk_list_with_empty);

        // A linked user is logged in straight away, while an unlinked one first sees a dialog
        // whose yes starts the login and whose no closes the screen.
        if (user.isConnectedToFacebook()) {
            openFacebookConnection();
        } else {
            showConnectToFacebookDialog();
        }

        friends = new ArrayList<>();
        facebookEmptyView = findViewById(R.id.noResultText);
        facebookEmptyView.setText(R.string.search_no_fb_friends);
        listView = findViewById(R.id.basicList);
        // The padding header and footer are real list rows, so they are counted in the
        // totalItemCount that onScroll receives.
        listView.addHeaderView(new QkPaddingView(this, 0, (int) getResources().getDimension(R.dimen.qk_top_margin), 0, 0));
        listView.addFooterView(new QkPaddingView(this, 0, (int) getResources().getDimension(R.dimen.qk_top_margin), 0, 0));
        userListAdapter = new UserListAdapter(this, friends, onUserListClickListener);
        userListAdapter.setQkHeaderView(new QkHeaderView(this, R.string.search_fb_friends, 0));
        listView.setAdapter(userListAdapter);
        listView.setOnScrollListener(this);
    }

    private void openFacebookConnection() {
        mFacebookHelper = new FacebookHelper(this);
        // Passing this as the listener routes the login result, the friend batches, errors and
        // cancellation back to the callbacks below.
        mFacebookHelper.login(this);
    }

    private void showConnectToFacebookDialog() {
        CustomDialog dialog = new CustomDialog.Builder(this)
                .withTitle(R.string.search_no_fb)
                .withText(R.string.search_want_fb_connect)
                .addButton(1, getString(R.string.general_no), new View.OnClickListener() {
                    @Override
                    public void onClick(@NonNull View v) {
                        finish();
                    }
                }, true, false)
                .addButton(0, getString(R.string.general_yes), new View.OnClickListener() {
                    @Override
                    public void onClick(@NonNull View v) {
                        openFacebookConnection();
                    }
                }, true, false)
                .build();
        // Dialogs are shown through runOnUiThread so they appear on the UI thread even when the
        // builder runs from a callback.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                dialog.show();
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The Facebook login flow returns through activity results, so they are forwarded once a
        // helper exists; before any login attempt it is null and nothing is forwarded.
        if (mFacebookHelper != null) {
            mFacebookHelper.onActivityResult(requestCode, resultCode, data);
        }
    }

    private void updateUserWithFacebookId(String fid) {
        // A null id sends no request, so the user is not linked and no friend list is fetched.
        if (fid != null) {
            QkApiWrapper.getInstance(FacebookFriendsActivity.this).addFacebookId(this, fid,
                    AccessToken.getCurrentAccessToken().getToken()).enqueue(new QkErrorDialogAgnosticErrorTriggersDialogCallback(this) {
                @Override
                protected void onApiSuccess(JSONObject responseBody) {
                    // The response is stored and the user re-read so that isConnectedToFacebook
                    // and getFacebookId reflect the new link before the friend list is requested.
                    QkGaeJsonHelper.saveUserRequest(FacebookFriendsActivity.this, responseBody, dbHandler);
                    user = dbHandler.getUser(user.getId());
                    // The trash button becomes visible now that there is a link it can remove.
                    infoBtn.setVisibility(View.VISIBLE);
                    fetchFriendList();
                }
            });
        }
    }


    private void fetchFriendList() {
        // Posting to the main looper runs the friend request on the UI thread whichever thread the
        // API success callback arrives on.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (mFacebookHelper != null) {
                    mFacebookHelper.makeFriendsRequest();
                }
            }
        });
    }


    /**
     * Offers a Facebook logout so another account can be used: cancel closes the screen and OK
     * logs out through the helper.
     */
    private void showInfo() {
        CustomDialog dialog = new CustomDialog.Builder(this)
                .withTitle(R.string.search_other_fb)
                .withText(R.string.search_logout_fb_explain)
                .addButton(1, getString(R.string.general_cancel), new View.OnClickListener() {
                    @Override
                    public void onClick(@NonNull View v) {
                        finish();
                    }
                }, true, false)
                .addButton(0, getString(R.string.general_ok), new View.OnClickListener() {
                    @Override
                    public void onClick(@NonNull View v) {
                        mFacebookHelper.logout();
                    }
                }, true, false)
                .build();
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                dialog.show();
            }
        });
    }

    private void showSwitchFacebookDialog(final String fid, String name) {
        // The explanation text has its "XX" placeholder replaced by the name of the account that
        // just logged in.
        String text = getResources().getString(R.string.search_other_fb_explain).replace("XX", name);
        CustomDialog dialog = new CustomDialog.Builder(this)
                .withTitle(R.string.search_other_fb)
                .withText(R.string.search_other_fb_explain)
                .withText(text)
                .setShowClose(true)
                .setCloseListener(new View.OnClickListener() {
                    @Override
                    public void onClick(@NonNull View v) {
                        finish();
                    }
                }, false)
                .addButton(1, getString(R.string.general_no), new View.OnClickListener() {
                    @Override
                    public void onClick(@NonNull View v) {
                        showInfo();
                    }
                }, true, false)
                .addButton(0, getString(R.string.general_yes), new View.OnClickListener() {
                    @Override
                    public void onClick(@NonNull View v) {
                        updateUserWithFacebookId(fid);
                    }
                }, true, false)
                .build();
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                dialog.show();
            }
        });
    }


    private void checkFacebookIdSameAsLoggedIn(final String fid, String name) {
        // Only reached for a linked user. For example, with "A" stored, logging in as "A" goes
        // straight to the friend list, while logging in as "B" asks whether to switch.
        if (user.getFacebookId().equals(fid)) {
            fetchFriendList();
        } else {
            showSwitchFacebookDialog(fid, name);
        }
    }

    /**
     * Handles taps on a friend row: after a click sound, tapping your own account shows an error
     * dialog, and any other player opens the game mode selector.
     */
    final UserListAdapter.OnUserListClickListener onUserListClickListener = new UserListAdapter.OnUserListClickListener() {

        @Override
        public void onUserListClick(UserListData userListData) {
            SoundHandler.getInstance(FacebookFriendsActivity.this).playSound(FacebookFriendsActivity.this, 2);
            final User opponent = userListData.user;
            // Matching local ids means the row is the current user, who cannot be their own
            // opponent.
            if (opponent.getId() == user.getId()) {
                final CustomDialog dialog = QkHelper.getCustomOkDialog(FacebookFriendsActivity.this, getText(R.string.search_no_split_person),
                        getText(R.string.search_cant_play_yourself));
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        dialog.show();
                    }
                });
            } else {
                // A started-game event tagged as a Facebook friend game is logged before the mode
                // selector opens.
                FbEventsHelper.startedGame(logger, qkSettingsHelper, FbEventsHelper.StartedGameValues.FACEBOOK_FRIEND);
                QkPermissionsHelper.openGameModeSelector(FacebookFriendsActivity.this, user, opponent, dbHandler);
            }
        }
    };

    @Override
    public void facebookLoginSucceeded(String fid, String email, String name, String token) {
        // An unlinked user is linked to the returned id without being asked; a linked user goes
        // through the id comparison.
        if (user.isConnectedToFacebook()) {
            checkFacebookIdSameAsLoggedIn(fid, name);
        } else {
            updateUserWithFacebookId(fid);
        }
    }

    @Override
    public void fetchUserInfoStart() {
    }

    @Override
    public void fetchUserInfoFinished() {
    }

    @Override
    public void friendListReceived(List<String> fids, final Map<String, String> fidNameMap, List<FacebookFriend> fbFriends) {
        // All friend ids of the batch are sent with the current access token, and the response's
        // "friends" array holds the ones who are players.
        QkApiWrapper.getInstance(FacebookFriendsActivity.this).searchForFacebookUsers(AccessToken.getCurrentAccessToken().getToken(), fids)
                .enqueue(new QkErrorDialogAgnosticErrorTriggersDialogCallback(this) {
            @Override
            protected void onApiSuccess(JSONObject responseBody) {
                JSONArray jsonFriends = responseBody.optJSONArray("friends");
                List<FacebookFriend> playingFriends = new ArrayList<>();
                if (jsonFriends != null) {
                    for (int i = 0; i < jsonFriends.length(); i++) {
                        JSONObject jsonFriend = jsonFriends.optJSONObject(i);
                        User friend = QkGaeJsonHelper.userFromJson(jsonFriend);
                        // The Facebook name is looked up by the player's Facebook id; an id
                        // missing from the map leaves the real name null.
                        friend.setRealName(fidNameMap.get(friend.getFacebookId()));
                        playingFriends.add(new FacebookFriend(friend, FacebookFriendType.PLAYER));
                    }
                }
                facebookEmptyView.setVisibility(View.GONE);

                // For example, a first batch with three players shows the list; a later batch with
                // none leaves those three visible because friends is no longer empty.
                if (!playingFriends.isEmpty()) {
                    facebookEmptyView.setVisibility(View.GONE);
                    listView.setVisibility(View.VISIBLE);
                    for (FacebookFriend playingFriend : playingFriends) {
                        friends.add(new UserListData(playingFriend.getFriend(), UserListData.UserListType.FB_FRIEND));
                    }
                } else if (friends.isEmpty()) {
                    // The empty text replaces the list only when no page so far contained any
                    // players.
                    facebookEmptyView.setVisibility(View.VISIBLE);
                    listView.setVisibility(View.GONE);
                }
                // Notified in every case so the list redraws after appending or hiding.
                userListAdapter.notifyDataSetChanged();
            }

            @Override
            protected void onFinish() {
                super.onFinish();
                // Calls the listener's finish hook, which is empty in this class.
                fetchUserInfoFinished();
            }
        });
    }

    @Override
    public void connectionError() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Any connection error ends with a dialog whose dismissal closes the screen, so no
                // retry happens here.
                CustomDialog dialog = new CustomDialog.Builder(FacebookFriendsActivity.this)
                        .withTitle(R.string.error_oops_title)
                        .withText(R.string.error_oops_mess)
                        .setDismissListener(new Runnable() {
                            @Override
                            public void run() {
                                supportFinishAfterTransition();
                            }
                        })
                        .addButton(0, getString(R.string.general_ok), null, true, true)
                        .build();
                dialog.show();
            }
        });
    }

    /**
     * Asks before unlinking: no has no listener, while yes removes the id on the server and, on
     * success, clears it locally, saves the user and closes the screen.
     */
    public void removeFacebookConnection() {
        CustomDialog dialog = new CustomDialog.Builder(this)
                .withTitle(R.string.search_remove_fb_title)
                .withText(R.string.search_remove_fb_text)
                .addButton(1, getString(R.string.general_no), null, true, false)
                .addButton(0, getString(R.string.general_yes), new View.OnClickListener() {
                        @Override
                        public void onClick(@NonNull View v) {
                            QkApiWrapper.getInstance(FacebookFriendsActivity.this).removeFacebookId()
                                    .enqueue(new QkErrorDialogAgnosticErrorTriggersDialogCallback(FacebookFriendsActivity.this) {
                                @Override
                                protected void onApiSuccess(JSONObject responseBody) {
                                    user.setFacebookId(null);
                                    dbHandler.saveUser(user);
                                    FacebookFriendsActivity.this.finish();
                                }
                            });
                        }
                }, true, false)
                .build();
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                dialog.show();
            }
        });
    }


    @Override
    public void initActionBar() {
        // The trash icon starts hidden for an unlinked user; updateUserWithFacebookId makes it
        // visible after linking.
        infoBtn = new ImageView(this);
        infoBtn.setImageResource(R.drawable.actionbar_trash_selector);
        if (!user.isConnectedToFacebook()) {
            infoBtn.setVisibility(View.GONE);
        }
        infoBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                removeFacebookConnection();
            }
        });
        ArrayList<ImageView> buttons = new ArrayList<>();
        buttons.add(infoBtn);
        generateActionBar(buttons);
    }

    @Override
    public void onCancel() {
        // Cancelling the Facebook login leaves the screen, since there is nothing to show without
        // it.
        finish();
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {

    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                         int totalItemCount) {
        // Example: firstVisibleItem 7 and visibleItemCount 5 give lastItem 12; with 12 rows in
        // total the bottom is reached and the next batch is requested once, with preLastItem set
        // to 12.
        final int lastItem = firstVisibleItem + visibleItemCount;

        // Calls with two or fewer visible rows are ignored, such as a list that holds only the
        // padding header and footer.
        if (visibleItemCount > 2) {
            if (lastItem == totalItemCount) {
                // Repeated scroll callbacks at the same bottom position do nothing; a new request
                // fires only after new rows raise the total and the user reaches the new bottom.
                if (preLastItem != lastItem) {
                    /* to avoid multiple calls for last item */
                    mFacebookHelper.makeFriendsRequestNextPage();
                    preLastItem = lastItem;
                }
            }
        }

    }

}
