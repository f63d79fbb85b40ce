/*
 * Lets the signed-in user search for other players by text and then either challenge a result or
 * ask to add them as a friend. onCreate loads the user and settings from DatabaseHandler,
 * registers this activity as the SearchView's query listener and binds the users list to a
 * UserListAdapter that reports row clicks and edit-mode button clicks. Submitting a query calls
 * searchForUser, which sends the request through QkApiWrapper and, on success, rebuilds users from
 * the response's array and switches between the list and the no-result text. Clicking a row other
 * than the user's own records the recent opponent, logs a started-game event and opens the game
 * mode selector.
 */
package se.brisatra.quizkampen.act.newgame;

import android.app.Activity;
import android.os.Bundle;
import android.support.v7.widget.SearchView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import se.brisatra.quizkampen.act.base.QkBackgroundActivity;
import se.brisatra.quizkampen.adapters.EditUserModeClick;
import se.brisatra.quizkampen.adapters.QkPaddingView;
import se.brisatra.quizkampen.adapters.UserListAdapter;
import se.brisatra.quizkampen.adapters.UserListData;
import se.brisatra.quizkampen.base.R;
import se.brisatra.quizkampen.connection.callback.QkErrorDialogAgnosticErrorTriggersDialogCallback;
import se.brisatra.quizkampen.connection.client.QkApiWrapper;
import se.brisatra.quizkampen.connection.common.QkGaeJsonHelper;
import se.brisatra.quizkampen.database.DatabaseHandler;
import se.brisatra.quizkampen.dialogs.custom.CustomDialog;
import se.brisatra.quizkampen.helpers.FbEventsHelper;
import se.brisatra.quizkampen.helpers.QkHelper;
import se.brisatra.quizkampen.helpers.QkPermissionsHelper;
import se.brisatra.quizkampen.helpers.QkSettingsHelper;
import se.brisatra.quizkampen.helpers.facebook.AbstractFacebookLoggerDelegate;
import se.brisatra.quizkampen.helpers.facebook.FacebookLoggerDelegateProvider;
import se.brisatra.quizkampen.models.User;

@SuppressWarnings("ConstantConditions")
public class SearchUserAddActivity extends QkBackgroundActivity implements SearchView.OnQueryTextListener {

    /**
     * Key of the array of found users in the search response.
     */
    private static final String KEY_SEARCH_RESULT = "users";
    private DatabaseHandler dbHandler;
    private TextView noResult;
    private ArrayList<UserListData> users;
    private ListView listView;
    private UserListAdapter searchUserAdapter;
    private Activity activity;
    private QkSettingsHelper qkSettingsHelper;
    private AbstractFacebookLoggerDelegate logger;
    private User user;

    /**
     * Edit-mode row buttons: the untoggled button asks QkPermissionsHelper to add the target as a
     * friend; the toggled button does nothing.
     */
    final EditUserModeClick editUserModeClick = new EditUserModeClick() {
        @Override
        public void onToggledButtonClick(View view, User user) {

        }

        @Override
        public void onUnToggledButtonClick(View view, User target) {
            // user here is the activity's field, the searching player, while target is the clicked
            // row's player.
            QkPermissionsHelper.checkAddFriendPermissions(dbHandler, user, target, activity);


        }
    };

    final UserListAdapter.OnUserListClickListener onUserListClickListener = new UserListAdapter.OnUserListClickListener() {
        @Override
        public void onUserListClick(UserListData userListData) {


            final User opponent = userListData.user;

            // Ids are compared so a player can't challenge themselves; that case shows an OK
            // dialog instead of opening the mode selector.
            if (opponent.getId() == user.getId()) {
                final CustomDialog dialog = QkHelper.getCustomOkDialog(activity, activity.getText(R.string.search_no_split_person), activity.getText(R.string.search_cant_play_yourself));
                // The show call is posted with runOnUiThread so it runs on the UI thread whichever
                // thread delivers the click.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        dialog.show();
                    }
                });

            } else {
                // The opponent is stored as recently challenged and the event logged before the
                // mode selector opens.
                QkSettingsHelper.setRecentlyChallengedUser(SearchUserAddActivity.this, opponent);
                FbEventsHelper.startedGame(logger, qkSettingsHelper, FbEventsHelper.StartedGameValues.FIND_OPPONENT);
                QkPermissionsHelper.openGameModeSelector(activity, user, opponent, dbHandler);
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        logger = FacebookLoggerDelegateProvider.newLogger(this);

        dbHandler = new DatabaseHandler(this);
        // A missing user id extra reads as 0.
        long userId = this.getIntent().getExtras().getLong(DatabaseHandler.KEY_USER_ID);
        user = dbHandler.getUser(userId);
        qkSettingsHelper = dbHandler.getSettings();
        // Kept so the anonymous listeners can pass the activity as a context.
        activity = this;
        setContentView(R.layout.search_user);

        noResult = (TextView) findViewById(R.id.noResultText);
        noResult.setText(R.string.search_no_hits);

        SearchView searchView = (SearchView) findViewById(R.id.searchView1);
        searchView.setIconifiedByDefault(false);
        searchView.setFocusable(true);
        searchView.requestFocus();
        searchView.setOnQueryTextListener(this);
        users = new ArrayList<UserListData>();

        listView = (ListView) findViewById(R.id.basicList);
        // Header and footer padding rows of the top-margin height keep the first and last entries
        // off the screen edges.
        listView.addHeaderView(new QkPaddingView(this, 0, (int) getResources().getDimension(R.dimen.qk_top_margin), 0, 0));
        listView.addFooterView(new QkPaddingView(this, 0, (int) getResources().getDimension(R.dimen.qk_top_margin), 0, 0));

        searchUserAdapter = new UserListAdapter(this, users, onUserListClickListener);
        searchUserAdapter.setQkHeaderView(new QkPaddingView(this, 0, (int) getResources().getDimension(R.dimen.qk_top_margin), 0, 0));
        // Edit mode routes each row's button clicks to editUserModeClick.
        searchUserAdapter.setEditMode(editUserModeClick);

        listView.setAdapter(searchUserAdapter);
    }


    private void searchForUser(String searchString) {

        // Results replace the current list only in onApiSuccess, so a request that doesn't succeed
        // leaves the previous results on screen.
        QkApiWrapper.getInstance(this).searchForUser(searchString).enqueue(new QkErrorDialogAgnosticErrorTriggersDialogCallback(this) {
            @Override
            protected void onApiSuccess(JSONObject result) {
                final JSONArray jsonArray = result.optJSONArray(KEY_SEARCH_RESULT);
                List<User> res = new ArrayList<>();
                if (jsonArray != null) {
                    // An entry that fails to parse is logged and skipped, so one bad entry doesn't
                    // drop the others.
                    for (int i = 0; i < jsonArray.length(); i++) {
                        try {
                            User user = QkGaeJsonHelper.userFromJson(jsonArray.getJSONObject(i));
                            res.add(user);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
                // A missing array is treated like an empty result: the list is cleared and the
                // no-result text shown.
                noResult.setVisibility(View.GONE);
                users.clear();

                if (!res.isEmpty()) {
                    noResult.setVisibility(View.GONE);
                    listView.setVisibility(View.VISIBLE);
                    for (User user : res) {

                        UserListData userListData = new UserListData(user, UserListData.UserListType.SEARCH);
                        users.add(userListData);
                    }

                } else {
                    noResult.setVisibility(View.VISIBLE);
                    listView.setVisibility(View.GONE);
                }
                // The adapter was built on this same users list, so it is refilled in place and
                // then notified.
                searchUserAdapter.notifyDataSetChanged();


                // When the response also carries a "user" object, the whole response is passed to
                // saveUserRequest with the database handler.
                final JSONObject myUser = result.optJSONObject("user");
                if (myUser != null) {
                    QkGaeJsonHelper.saveUserRequest(SearchUserAddActivity.this, result, dbHandler);
                }

            }
        });

    }


    @Override
    public boolean onQueryTextChange(String newText) {
        // Returning false leaves typing to the SearchView's default handling; searches run only on
        // submit.
        return false;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        // Each submit starts a new request; returning true marks the submit as handled.
        searchForUser(query);
        return true;
    }

}
