/*
 * Builds the screen for starting a new game: a single ListView fed by a MergeListAdapter that
 * stacks three adapters, in order the fixed start-game action rows, a board of recommended
 * opponents and the friend list. onCreate reads the user id and an optional list of recommended
 * opponents from the launching intent, loads the user from DatabaseHandler and wires every click
 * handler. The friend list is rebuilt from the database on each onResume, while removing or adding
 * a friend also asks RecommendedHelper to refresh the recommended board. Guest users get a
 * tutorial that highlights one action row after the first layout, and back presses are ignored
 * while it is active. dbHandler and qkIapHelper are opened in onCreate and closed in onDestroy.
 */
package se.brisatra.quizkampen.act.newgame;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import se.brisatra.quizkampen.act.base.QkBackgroundActivity;
import se.brisatra.quizkampen.act.game.TutorialGameTable2;
import se.brisatra.quizkampen.act.gametable.GameTableCell;
import se.brisatra.quizkampen.adapters.BasicListAdapter;
import se.brisatra.quizkampen.adapters.BasicListData;
import se.brisatra.quizkampen.adapters.EditUserModeClick;
import se.brisatra.quizkampen.adapters.GameTableAdapter;
import se.brisatra.quizkampen.adapters.MergeListAdapter;
import se.brisatra.quizkampen.adapters.QkHeaderView;
import se.brisatra.quizkampen.adapters.QkPaddingView;
import se.brisatra.quizkampen.adapters.ToggleEditModeClick;
import se.brisatra.quizkampen.adapters.UserListAdapter;
import se.brisatra.quizkampen.adapters.UserListData;
import se.brisatra.quizkampen.base.R;
import se.brisatra.quizkampen.connection.callback.QkErrorAgnosticCallback;
import se.brisatra.quizkampen.connection.callback.QkErrorDialogAgnosticErrorTriggersDialogCallback;
import se.brisatra.quizkampen.connection.client.QkApiWrapper;
import se.brisatra.quizkampen.connection.common.QkGaeJsonHelper;
import se.brisatra.quizkampen.database.DatabaseHandler;
import se.brisatra.quizkampen.dialogs.custom.CustomDialog;
import se.brisatra.quizkampen.helpers.DpHelper;
import se.brisatra.quizkampen.helpers.FbEventsHelper;
import se.brisatra.quizkampen.helpers.ProductHelper;
import se.brisatra.quizkampen.helpers.QkHelper;
import se.brisatra.quizkampen.helpers.QkIapHelper;
import se.brisatra.quizkampen.helpers.QkPermissionsHelper;
import se.brisatra.quizkampen.helpers.QkSettingsHelper;
import se.brisatra.quizkampen.helpers.RecommendedHelper;
import se.brisatra.quizkampen.helpers.facebook.AbstractFacebookLoggerDelegate;
import se.brisatra.quizkampen.helpers.facebook.FacebookLoggerDelegateProvider;
import se.brisatra.quizkampen.helpers.vk.VkHelper;
import se.brisatra.quizkampen.models.User;
import se.brisatra.quizkampen.sound.SoundHandler;
import se.brisatra.quizkampen.views.GiftPremiumButton;
import se.brisatra.quizkampen.views.tutorial.TutorialTarget;
import se.brisatra.quizkampen.views.tutorial.TutorialView;

@SuppressWarnings("Convert2Diamond")
public class NewGameActivity extends QkBackgroundActivity {

    /**
     * Extras key for an ArrayList of parcelable User objects; onCreate reads it and passes it
     * unchanged to RecommendedHelper.
     */
    public static final String KEY_RECOMMENDED_OPPONENTS = "key_recommended_opponents";

    /**
     * Passed to RecommendedHelper as its last constructor argument.
     */
    public static final int MAX_RECOMMENDED_OPPONENTS = 100000;

    private ListView listView;
    private UserListAdapter userListAdapter;
    /**
     * Backing list of userListAdapter; it is changed in place and followed by
     * notifyDataSetChanged, and its first entry is a share-button row except in the enterprise
     * product.
     */
    private ArrayList<UserListData> users;
    private User user;

    /**
     * The same list instance is handed to the adapter and to every RecommendedHelper refresh call,
     * so whatever the helper writes here is what the adapter shows.
     */
    private ArrayList<GameTableCell> recommendedOpponentsCells;
    private GameTableAdapter recommendedOpponentsAdapter;

    private QkIapHelper qkIapHelper;

    private AbstractFacebookLoggerDelegate logger;

    private QkSettingsHelper qkSettingsHelper;
    private DatabaseHandler dbHandler;

    /**
     * Non-null only from initTutorial until the tutorial is dropped for lack of rows;
     * onBackPressed reads it.
     */
    private TutorialGameTable2 tutorialGameTable;

    private RecommendedHelper recommendedHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.qk_list);

        // Created first because the settings, the IAP helper, the user lookup and every later list
        // load read through it.
        dbHandler = new DatabaseHandler(this);
        qkSettingsHelper = dbHandler.getSettings();
        logger = FacebookLoggerDelegateProvider.newLogger(this);
        qkIapHelper = new QkIapHelper(this, dbHandler, getPubKey(), null);

        // The launching intent must carry extras with KEY_USER_ID; getExtras returns null when
        // there are none, and this line would then throw.
        final long id = getIntent().getExtras().getLong(DatabaseHandler.KEY_USER_ID);
        user = dbHandler.getUser(id);
        // Null when the extra is absent; it is passed to RecommendedHelper as is.
        @SuppressWarnings("unchecked")
        final ArrayList<User> recommendedOpponents = getIntent().getExtras().getParcelableArrayList(KEY_RECOMMENDED_OPPONENTS);

        // The next and previous listeners are field initializers further down, which run at
        // construction, so they are already non-null when onCreate uses them here.
        recommendedHelper = new RecommendedHelper(this, user, dbHandler, qkSettingsHelper, recommendedOpponents,
                nextRecommendedClick, previousRecommendedClick, MAX_RECOMMENDED_OPPONENTS);

        final ArrayList<BasicListData> startGameList = new ArrayList<BasicListData>();

        recommendedOpponentsCells = new ArrayList<GameTableCell>();
        recommendedOpponentsAdapter = new GameTableAdapter(this, recommendedOpponentsCells, user);
        recommendedOpponentsAdapter.setOnGameTableClickListener(new GameTableAdapter.OnGameTableClickListener() {
            @Override
            public void onGameTableClick(GameTableCell gameTableCell) {

                // Sound id 2 is played for every tap handled on this screen.
                SoundHandler.getInstance(NewGameActivity.this).playSound(NewGameActivity.this, 2);
                showChallengeOpponentDialog(gameTableCell.getUser());
            }
        });

        //Load the header view for the recommended opponents section
        recommendedHelper.setRecommendedHeader(recommendedOpponentsAdapter);

        //Load the users that should be recommended as opponent and populate the game board
        recommendedHelper.refreshRecommendedOpponents(dbHandler.getGames(user), recommendedOpponentsCells, recommendedOpponentsAdapter);

        // The search row is always the first action row, whatever the product.
        startGameList.add(new BasicListData(R.drawable.users_search_avatar, R.string.search_find_opponent, new BasicListData.Action() {
            @Override
            public void go() {
                SoundHandler.getInstance(NewGameActivity.this).playSound(NewGameActivity.this, 2);
                final Intent intent = new Intent(NewGameActivity.this, SearchUserAddActivity.class);
                intent.putExtra(DatabaseHandler.KEY_USER_ID, user.getId());
                startActivity(intent);
            }
        }, this));

        // The enterprise product shows a bot-game row instead of the Facebook and VK rows.
        if (ProductHelper.getProduct(this) == ProductHelper.PRODUCT_QUIZKAMPEN_ENTERPRISE) {

            startGameList.add(new BasicListData(R.drawable.users_training_avatar, R.string.bot_game, new BasicListData.Action() {
                @Override
                public void go() {
                    SoundHandler.getInstance(NewGameActivity.this).playSound(NewGameActivity.this, 2);
                    FbEventsHelper.startedGame(logger, qkSettingsHelper, FbEventsHelper.StartedGameValues.ENTERPRISE_BOT);
                    QkPermissionsHelper.createBotGamePermission(dbHandler, user, NewGameActivity.this);
                }
            }, this));

        } else {
            // The Facebook row is only added on API level 8 (FROYO) or higher, which shifts the
            // tutorial target index computed in initTutorial.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {

                startGameList.add(new BasicListData(R.drawable.users_facebook_avatar, R.string.search_fb_friends, new BasicListData.Action() {
                    @Override
                    public void go() {
                        SoundHandler.getInstance(NewGameActivity.this).playSound(NewGameActivity.this, 2);
                        final Intent intent = new Intent(NewGameActivity.this, FacebookFriendsActivity.class);
                        intent.putExtra(DatabaseHandler.KEY_USER_ID, user.getId());
                        startActivity(intent);
                    }
                }, this));
            }

            if (VkHelper.shouldShowVk(this)) {
                startGameList.add(new BasicListData(R.drawable.users_vk_avatar, R.string.search_vk_friends, new BasicListData.Action() {
                    @Override
                    public void go() {
                        SoundHandler.getInstance(NewGameActivity.this).playSound(NewGameActivity.this, 2);
                        final Intent intent = new Intent(NewGameActivity.this, VkFriendsActivity.class);
                        intent.putExtra(DatabaseHandler.KEY_USER_ID, user.getId());
                        startActivity(intent);
                    }
                }, this));
            }
        }

        // The random-opponent row is always the last action row.
        startGameList.add(new BasicListData(R.drawable.users_random_avatar, R.string.search_random_opponent, new BasicListData.Action() {
            @Override
            public void go() {
                SoundHandler.getInstance(NewGameActivity.this).playSound(NewGameActivity.this, 2);

                // In the enterprise product the server is asked for suggested opponents and
                // ChallengeUserActivity is opened with them; otherwise the game-mode selector
                // opens directly.
                if (ProductHelper.getProduct(NewGameActivity.this) == ProductHelper.PRODUCT_QUIZKAMPEN_ENTERPRISE) {

                    final QkErrorDialogAgnosticErrorTriggersDialogCallback callback = new QkErrorDialogAgnosticErrorTriggersDialogCallback(NewGameActivity.this) {
                        @Override
                        protected void onApiSuccess(@NonNull JSONObject responseBody) {

                            // A missing or malformed "opponents" array is only logged, leaving
                            // jsonFriends null, so the list stays empty and nothing opens.
                            JSONArray jsonFriends = null;

                            final List<User> potentialOpponents = new ArrayList<User>();
                            User potentialOpponent;
                            final Bundle bundle = new Bundle();
                            try {
                                jsonFriends = responseBody.getJSONArray("opponents");
                            } catch (final JSONException e) {
                                Log.e(NewGameActivity.class.getName(), e.getClass().getName(), e);
                            }

                            if (jsonFriends != null) {
                                for (int i = 0; i < jsonFriends.length(); i++) {
                                    potentialOpponent = QkGaeJsonHelper.userFromJson(jsonFriends.optJSONObject(i));
                                    potentialOpponents.add(potentialOpponent);
                                }
                            }

                            if (!potentialOpponents.isEmpty()) {
                                // The raw cast holds because potentialOpponents was created as an
                                // ArrayList.
                                bundle.putParcelableArrayList(ChallengeUserActivity.ARGUMENT_KEY_POTENTIAL_OPPONENTS, (ArrayList) potentialOpponents);
                                bundle.putLong(ChallengeUserActivity.ARGUMENT_KEY_USER_ID, user.getId());

                                final Intent intent = new Intent(NewGameActivity.this, ChallengeUserActivity.class);
                                intent.putExtras(bundle);
                                startActivity(intent);
                            }
                        }
                    };
                    QkApiWrapper.getInstance(NewGameActivity.this).findSuggestedOpponents().enqueue(callback);

                } else {
                    FbEventsHelper.startedGame(logger, qkSettingsHelper, FbEventsHelper.StartedGameValues.RANDOM);
                    QkPermissionsHelper.openGameModeSelector(NewGameActivity.this, user, dbHandler);
                }
            }
        }, this));

        listView = (ListView) findViewById(R.id.basicList);

        // The padding header becomes child 0 of the ListView, which the tutorial index counting
        // relies on.
        listView.addHeaderView(new QkPaddingView(this, 0, (int) (getResources().getDimension(R.dimen.qk_top_margin)), 0, 0));
        listView.addFooterView(new QkPaddingView(this, 0, (int) (getResources().getDimension(R.dimen.qk_top_margin)), 0, 0));

        final MergeListAdapter mergeAdapter = new MergeListAdapter();

        final BasicListAdapter startGameAdapter = new BasicListAdapter(this, startGameList);

        users = new ArrayList<UserListData>();
        userListAdapter = new UserListAdapter(this, users, onUserListClickListener);

        userListAdapter.setEditMode(editUserModeClick);
        final QkHeaderView qkHeaderView = new QkHeaderView(this, R.string.search_friend_list, (int) (getResources().getDimension(R.dimen.qk_list_top_margin)));
        qkHeaderView.setEditMode(toggleEditModeClick);

        userListAdapter.setQkHeaderView(qkHeaderView);

        // The order of addAdapter calls fixes the row order: action rows, then the recommended
        // board, then the friend list.
        mergeAdapter.addAdapter(startGameAdapter);
        mergeAdapter.addAdapter(recommendedOpponentsAdapter);
        mergeAdapter.addAdapter(userListAdapter);

        listView.setAdapter(mergeAdapter);

        // The tutorial is only set up for guest users.
        if (QkSettingsHelper.isGuestUser(this)) {
            initTutorial();
        }
    }
    /**
     * A share-button row opens ShareActivity; a friend row starts a friend game unless the friend
     * has the current user's id, in which case a dialog explains you cannot play yourself.
     */
    final UserListAdapter.OnUserListClickListener onUserListClickListener = new UserListAdapter.OnUserListClickListener() {
        @Override
        public void onUserListClick(UserListData userListData) {
            SoundHandler.getInstance(NewGameActivity.this).playSound(NewGameActivity.this, 2);
            if (userListData.type == UserListData.UserListType.SHARE_BUTTON) {

                final Intent intent = new Intent(NewGameActivity.this, ShareActivity.class);
                intent.putExtra(DatabaseHandler.KEY_USER_ID, user.getId());
                startActivity(intent);
            } else {
                final User opponent = userListData.user;
                if (opponent.getId() == user.getId()) {

                    final CustomDialog dialog = QkHelper.getCustomOkDialog(NewGameActivity.this, getText(R.string.search_no_split_person), getText(R.string.search_cant_play_yourself));
                    // The dialog is shown through runOnUiThread so it is posted to the UI thread.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            dialog.show();
                        }
                    });
                } else {
                    FbEventsHelper.startedGame(logger, qkSettingsHelper, FbEventsHelper.StartedGameValues.FRIEND);

                    QkPermissionsHelper.openGameModeSelector(NewGameActivity.this, user, opponent, dbHandler);
                }
            }
        }
    };

    /**
     * Does nothing if the tutorial was already seen; otherwise it inserts the tutorial and waits
     * for the first layout pass, since the row views it points at exist only after the ListView
     * has laid out its children.
     */
    private void initTutorial() {
        // Show tutorial
        if (!TutorialView.isSeen(this, TutorialGameTable2.ID, TutorialGameTable2.SEEN_TIME)) {

            // 37 dp converted to pixels and repeated in all eight entries, so every corner of the
            // highlight gets the same radius.
            final int rd = DpHelper.dipsToIntPixels(37, this);
            final int[] cornerRadius = {rd, rd, rd, rd, rd, rd, rd, rd};

            tutorialGameTable = new TutorialGameTable2(this, false, null);
            tutorialGameTable.insert();

            // On Global Layout (= wait for user list to load)
            listView.getViewTreeObserver().
                    addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                        @SuppressWarnings("deprecation")
                        @Override
                        public void onGlobalLayout() {
                            // Removed at once so the highlight is set up only on the first layout,
                            // not on every later one.
                            listView.getViewTreeObserver().removeGlobalOnLayoutListener(this);

                            // Avoid index out of bounds
                            if (listView.getChildCount() <= 3) {
                                tutorialGameTable.removeAndClear();
                                tutorialGameTable = null;
                            } else {
                                // header + 3 first buttons = 3
                                int target = 3;

                                // Vk: header + 4 first buttons = 4
                                if (VkHelper.shouldShowVk(NewGameActivity.this)) {
                                    target = 4;
                                }

                                final View c = listView.getChildAt(target);
                                tutorialGameTable.addTargetView(new TutorialTarget(c, TutorialTarget.TargetViewType.ROUNDED_RECT, cornerRadius));

                                tutorialGameTable.show();
                                tutorialGameTable.step();
                            }

                        }
                    });

        }
    }

    @Override
    public void onBackPressed() {
        // While the tutorial is active, back presses are swallowed so the tutorial cannot be left
        // halfway.
        if (tutorialGameTable != null && tutorialGameTable.isActive()) {
            //Do nothing
            return;
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Rebuilding here picks up friends added or removed in activities opened from this screen.
        updateFriendList();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The IAP helper gets first chance at the result; only results it does not handle reach
        // the superclass.
        if (qkIapHelper == null || !qkIapHelper.handleActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Linear search by user id that skips rows without a user, such as the share button; only the
     * first match is removed, and the adapter is notified only if something was removed.
     */
    private void removeUserListData(User user) {
        int idx = -1;
        for (int i = 0; i < users.size(); i++) {
            final User friendPlayer = users.get(i).user;
            if (friendPlayer != null) {
                if (friendPlayer.getId() == user.getId()) {
                    idx = i;
                    break;
                }
            }
        }
        if (idx != -1) {
            users.remove(idx);
            userListAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Passes the header's edit-mode toggle straight to the friend-list adapter.
     */
    final ToggleEditModeClick toggleEditModeClick = new ToggleEditModeClick() {
        @Override
        public void onToggleButtonClick(int mode) {
            userListAdapter.setEditMode(mode);
        }
    };

    final EditUserModeClick editUserModeClick = new EditUserModeClick() {
        @Override
        public void onToggledButtonClick(View view, final User target) {

            // The friend is removed on the server first; the local database, the friend list and
            // the recommended board are updated only in the success callback, so a failed call
            // changes nothing locally.
            QkApiWrapper.getInstance(NewGameActivity.this).removeFriend(target).enqueue(new QkErrorAgnosticCallback(NewGameActivity.this) {
                @Override
                protected void onApiSuccess(JSONObject responseBody) {

                    dbHandler.removeFriend(user.getId(), target.getId());
                    removeUserListData(target);
                    recommendedHelper.refreshRecommendedOpponents(dbHandler.getGames(user), recommendedOpponentsCells, recommendedOpponentsAdapter);
                }
            });
        }

        @Override
        public void onUnToggledButtonClick(View view, User target) {
            // The clicked view must be a GiftPremiumButton, since it is cast without a check.
            qkIapHelper.doGiftPremiumAction((GiftPremiumButton) view, target, "friends");
        }
    };

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Both helpers opened in onCreate are closed here; after this no handler above may touch
        // dbHandler.
        qkIapHelper.close();
        dbHandler.close();
    }

    /**
     * Both listeners reload the current games from the database on every click, so the helper
     * always pages through up-to-date data.
     */
    private final View.OnClickListener nextRecommendedClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            recommendedHelper.nextRecommendedOpponent(dbHandler.getGames(user), recommendedOpponentsCells, recommendedOpponentsAdapter);
        }
    };
    private final View.OnClickListener previousRecommendedClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            recommendedHelper.previousRecommendedOpponent(dbHandler.getGames(user), recommendedOpponentsCells, recommendedOpponentsAdapter);
        }
    };

    /**
     * Builds two callbacks and lets RecommendedHelper show the dialog that triggers them: adding a
     * friend writes to the database and refreshes both the recommended board and the friend list,
     * while starting a game refreshes the board only when openGameModeSelector returns true.
     */
    public void showChallengeOpponentDialog(final User opponent) {

        final Runnable addFriendCallback = new Runnable() {
            @Override
            public void run() {
                dbHandler.addFriend(user, opponent);
                recommendedHelper.refreshRecommendedOpponents(dbHandler.getGames(user), recommendedOpponentsCells, recommendedOpponentsAdapter);
                updateFriendList();
            }
        };

        final Runnable startGameCallback = new Runnable() {
            @Override
            public void run() {

                if (QkPermissionsHelper.openGameModeSelector(NewGameActivity.this, user, opponent, dbHandler, true)) {
                    recommendedHelper.refreshRecommendedOpponents(dbHandler.getGames(user), recommendedOpponentsCells, recommendedOpponentsAdapter);
                }
            }
        };
        recommendedHelper.showChallengeOpponentDialog(opponent, addFriendCallback, startGameCallback);
    }

    /**
     * Clears the rows, adds the share row except in the enterprise product, then appends the
     * database friends sorted with SortByUsernameComparator; if getFriends returns null, only the
     * share row (if any) remains.
     */
    private void updateFriendList() {

        users.clear();
        if (ProductHelper.getProduct(this) != ProductHelper.PRODUCT_QUIZKAMPEN_ENTERPRISE) {
            users.add(new UserListData(UserListData.UserListType.SHARE_BUTTON));
        }
        final ArrayList<User> friends = dbHandler.getFriends(user.getId());

        if (friends != null) {

            Collections.sort(friends, new SortByUsernameComparator());

            for (User friend : friends) {
                users.add(new UserListData(friend, UserListData.UserListType.FRIEND));
            }
        }
        userListAdapter.notifyDataSetChanged();
    }

}
