/*
 * Finds which of the player's VK friends also play and lists them as opponents. onCreate loads the
 * player and then either signs in to VK through VkHelper or first asks to connect.
 * vkLoginSucceeded links the VK id on the server, asks before relinking when the player is linked
 * to a different VK id, or goes straight on. The friend list comes from VkHelper's
 * makeFriendsRequest into vkFriendListReceived, whose ids go to the server, and the users it
 * returns refill the shared friends list behind the adapter. Both server calls need the access
 * token from the sign-in, so they run only after vkLoginSucceeded.
 */
package se.brisatra.quizkampen.act.newgame;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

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
import se.brisatra.quizkampen.helpers.QkHelper;
import se.brisatra.quizkampen.helpers.QkPermissionsHelper;
import se.brisatra.quizkampen.helpers.vk.VkHelper;
import se.brisatra.quizkampen.models.User;
import se.brisatra.quizkampen.sound.SoundHandler;
import se.brisatra.quizkampen.vk.QkVkListener;

/**
 * Lists the player's VK friends who also play. The screen signs in to VK itself, links the VK id
 * to the player when it is not linked yet (or asks when another VK account signed in), and closes
 * when the player declines. The trash button removes the link.
 */
public class VkFriendsActivity extends QkBackgroundActivity implements QkVkListener {

    private DatabaseHandler dbHandler;
    /**
     * Backs userListAdapter, which holds this same list, so it is cleared and refilled in place
     * and never replaced.
     */
    private ArrayList<UserListData> friends;
    private TextView emptyView;
    private ListView listView;
    private UserListAdapter userListAdapter;
    private User user;
    /**
     * The trash button in the action bar; it is null until initActionBar has built it, which is
     * why every use checks it first.
     */
    private ImageView removeButton;
    /**
     * Created on the first sign-in attempt and reused after that, so later logins and the friends
     * request go through the same helper.
     */
    private VkHelper mVkHelper;
    /**
     * Set by vkLoginSucceeded; while it is null, linkVkId and vkFriendListReceived return without
     * doing anything.
     */
    private String accessToken;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        dbHandler = new DatabaseHandler(this);
        // Expects the intent to carry KEY_USER_ID; getExtras() returns null when there are no
        // extras, and the call on it would then throw.
        user = dbHandler.getUser(getIntent().getExtras().getLong(DatabaseHandler.KEY_USER_ID));

        setContentView(R.layout.qk_list_with_empty);

        friends = new ArrayList<>();
        emptyView = (TextView) findViewById(R.id.noResultText);
        emptyView.setText(R.string.search_no_vk_friends);
        listView = (ListView) findViewById(R.id.basicList);
        listView.addHeaderView(new QkPaddingView(this, 0, (int) getResources().getDimension(R.dimen.qk_top_margin), 0, 0));
        listView.addFooterView(new QkPaddingView(this, 0, (int) getResources().getDimension(R.dimen.qk_top_margin), 0, 0));
        userListAdapter = new UserListAdapter(this, friends, onUserListClickListener);
        userListAdapter.setQkHeaderView(new QkHeaderView(this, R.string.search_vk_friends, 0));
        listView.setAdapter(userListAdapter);

        // A linked player goes straight to VK sign-in; otherwise the dialog decides, and declining
        // closes the screen.
        if (user.isConnectedToVk()) {
            if (removeButton != null) {
                removeButton.setVisibility(View.VISIBLE);
            }
            openVkConnection();
        } else {
            showConnectToVkDialog();
        }
    }

    /**
     * The helper is created once and kept; the login result comes back through onActivityResult to
     * the helper, which reports success to this activity through vkLoginSucceeded.
     */
    private void openVkConnection() {
        if (mVkHelper == null) {
            mVkHelper = new VkHelper(this, this);
        }
        mVkHelper.login();
    }

    private void showConnectToVkDialog() {
        new CustomDialog.Builder(this)
                .withTitle(R.string.search_no_vk)
                .withText(R.string.search_want_vk_connect)
                .addButton(1, getString(R.string.general_no), new View.OnClickListener() {
                    @Override
                    public void onClick(@NonNull View v) {
                        finish();
                    }
                }, true, false)
                .addButton(0, getString(R.string.general_yes), new View.OnClickListener() {
                    @Override
                    public void onClick(@NonNull View v) {
                        openVkConnection();
                    }
                }, true, false)
                .build()
                .show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Hands each result to VkHelper so it can finish the VK sign-in; before the first sign-in
        // attempt there is no helper, so nothing is forwarded.
        if (mVkHelper != null) {
            mVkHelper.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Three cases, decided by the player's stored link: with no link yet the new id is linked, the
     * same id loads the friends, and a different id asks whether to relink to the account that
     * just signed in.
     */
    @Override
    public void vkLoginSucceeded(String vkId, String email, String name, String token) {
        accessToken = token;
        if (!user.isConnectedToVk()) {
            linkVkId(vkId);
        } else if (user.getVkId().equals(vkId)) {
            fetchFriendList();
        } else {
            showSwitchVkDialog(vkId, name);
        }
    }

    private void showSwitchVkDialog(final String vkId, String name) {
        // The signed-in VK name replaces the XX placeholder in the text; a null name leaves that
        // spot blank.
        String text = getString(R.string.search_other_vk_explain).replace("XX", name == null ? "" : name);
        new CustomDialog.Builder(this)
                .withTitle(R.string.search_other_vk)
                .withText(text)
                .addButton(1, getString(R.string.general_no), new View.OnClickListener() {
                    @Override
                    public void onClick(@NonNull View v) {
                        finish();
                    }
                }, true, false)
                .addButton(0, getString(R.string.general_yes), new View.OnClickListener() {
                    @Override
                    public void onClick(@NonNull View v) {
                        // Yes links the newly signed-in id in place of the stored one, using the
                        // same server call as a first link.
                        linkVkId(vkId);
                    }
                }, true, false)
                .build()
                .show();
    }

    /**
     * Needs both the VK id and the token from the sign-in; without either it returns silently, and
     * the list stays empty.
     */
    private void linkVkId(String vkId) {
        if (vkId == null || accessToken == null) {
            return;
        }
        QkApiWrapper.getInstance(this).addVkId(this, vkId, accessToken)
                .enqueue(new QkErrorDialogAgnosticErrorTriggersDialogCallback(this) {
                    @Override
                    protected void onApiSuccess(JSONObject responseBody) {
                        // The response carries the updated player. It is saved first and then read
                        // back by id, so user shows the new VK link before the friends request
                        // starts.
                        QkGaeJsonHelper.saveUserRequest(VkFriendsActivity.this, responseBody, dbHandler);
                        user = dbHandler.getUser(user.getId());
                        if (removeButton != null) {
                            removeButton.setVisibility(View.VISIBLE);
                        }
                        fetchFriendList();
                    }
                });
    }

    /**
     * Does nothing without a helper; the answer arrives later in vkFriendListReceived.
     */
    private void fetchFriendList() {
        if (mVkHelper != null) {
            mVkHelper.makeFriendsRequest();
        }
    }

    /**
     * Receives the friends' VK ids from VkHelper and asks the server which of them have game
     * accounts. Only those users come back, and each is listed as a player.
     */
    @Override
    public void vkFriendListReceived(List<String> vkIds, final Map<String, String> idNameMap, List<VkFriend> vkFriends) {
        if (accessToken == null || vkIds == null) {
            return;
        }
        // The ids go to the server as one JSON array string; for example, ids a and b are sent as
        // ["a","b"].
        JSONArray ids = new JSONArray();
        for (String id : vkIds) {
            ids.put(id);
        }
        QkApiWrapper.getInstance(this).searchForVkUsers(accessToken, ids.toString())
                .enqueue(new QkErrorDialogAgnosticErrorTriggersDialogCallback(this) {
                    @Override
                    protected void onApiSuccess(JSONObject responseBody) {
                        // A missing friends array is handled like an empty one, so the empty text
                        // is shown.
                        JSONArray jsonFriends = responseBody.optJSONArray("friends");
                        List<VkFriend> playingFriends = new ArrayList<>();
                        if (jsonFriends != null) {
                            for (int i = 0; i < jsonFriends.length(); i++) {
                                User friend = QkGaeJsonHelper.userFromJson(jsonFriends.optJSONObject(i));
                                // The real name comes from the VK names, looked up by each
                                // returned user's VK id; an id that is not in the map gives a null
                                // name.
                                if (idNameMap != null) {
                                    friend.setRealName(idNameMap.get(friend.getVkId()));
                                }
                                playingFriends.add(new VkFriend(friend, FacebookFriendType.PLAYER));
                            }
                        }
                        // Cleared before refilling, so a repeated request replaces the earlier
                        // results instead of adding duplicates.
                        friends.clear();
                        for (VkFriend playingFriend : playingFriends) {
                            friends.add(new UserListData(playingFriend.getFriend(), UserListData.UserListType.VK_FRIEND));
                        }
                        // Exactly one of the empty text and the list is visible.
                        if (friends.isEmpty()) {
                            emptyView.setVisibility(View.VISIBLE);
                            listView.setVisibility(View.GONE);
                        } else {
                            emptyView.setVisibility(View.GONE);
                            listView.setVisibility(View.VISIBLE);
                        }
                        userListAdapter.notifyDataSetChanged();
                    }
                });
    }

    /**
     * Tapping a friend opens the game mode selector against them, unless the row is the player's
     * own account.
     */
    private final UserListAdapter.OnUserListClickListener onUserListClickListener = new UserListAdapter.OnUserListClickListener() {
        @Override
        public void onUserListClick(UserListData userListData) {
            SoundHandler.getInstance(VkFriendsActivity.this).playSound(VkFriendsActivity.this, 2);
            User opponent = userListData.user;
            // Compared by user id; a row for the player's own account gets an explanatory dialog
            // instead of a game.
            if (opponent.getId() == user.getId()) {
                QkHelper.getCustomOkDialog(VkFriendsActivity.this, getText(R.string.search_no_split_person),
                        getText(R.string.search_cant_play_yourself)).show();
            } else {
                QkPermissionsHelper.openGameModeSelector(VkFriendsActivity.this, user, opponent, dbHandler);
            }
        }
    };

    /**
     * Asks before unlinking; the No button only closes the dialog.
     */
    private void removeVkConnection() {
        new CustomDialog.Builder(this)
                .withTitle(R.string.search_remove_vk_title)
                .withText(R.string.search_remove_vk_text)
                .addButton(1, getString(R.string.general_no), null, true, false)
                .addButton(0, getString(R.string.general_yes), new View.OnClickListener() {
                    @Override
                    public void onClick(@NonNull View v) {
                        QkApiWrapper.getInstance(VkFriendsActivity.this).removeVkId()
                                .enqueue(new QkErrorDialogAgnosticErrorTriggersDialogCallback(VkFriendsActivity.this) {
                                    @Override
                                    protected void onApiSuccess(JSONObject responseBody) {
                                        // The link is cleared locally, saved and VK signed out
                                        // only after the server confirms, so the local player
                                        // matches the server.
                                        user.setVkId(null);
                                        dbHandler.saveUser(user);
                                        if (mVkHelper != null) {
                                            mVkHelper.logout();
                                        }
                                        finish();
                                    }
                                });
                    }
                }, true, false)
                .build()
                .show();
    }

    /**
     * Builds the one action bar button, the trash button, and its click handler.
     */
    @Override
    public void initActionBar() {
        removeButton = new ImageView(this);
        removeButton.setImageResource(R.drawable.actionbar_trash_selector);
        removeButton.setContentDescription(getString(R.string.search_remove_vk_title));
        // user is checked for null in case the action bar is built before onCreate has loaded it;
        // the button is shown later by onCreate or linkVkId once the player is linked.
        if (user == null || !user.isConnectedToVk()) {
            removeButton.setVisibility(View.GONE);
        }
        removeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                removeVkConnection();
            }
        });
        ArrayList<ImageView> buttons = new ArrayList<>();
        buttons.add(removeButton);
        generateActionBar(buttons);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Closes the database handler opened in onCreate.
        dbHandler.close();
    }
}
