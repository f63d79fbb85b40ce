/*
 * Lists the opponents passed in the intent. onCreate loads the current user from dbHandler, turns
 * each opponent into a SEARCH row, and fills the padded list through UserListAdapter. The row
 * click listener compares the tapped user with the current user: a match shows a dialog, anyone
 * else opens the game mode selector.
 */
package se.brisatra.quizkampen.act.newgame;

import android.os.Bundle;
import android.widget.ListView;

import java.util.ArrayList;

import se.brisatra.quizkampen.act.base.QkBackgroundActivity;
import se.brisatra.quizkampen.adapters.QkHeaderView;
import se.brisatra.quizkampen.adapters.QkPaddingView;
import se.brisatra.quizkampen.adapters.UserListAdapter;
import se.brisatra.quizkampen.adapters.UserListData;
import se.brisatra.quizkampen.base.R;
import se.brisatra.quizkampen.database.DatabaseHandler;
import se.brisatra.quizkampen.dialogs.custom.CustomDialog;
import se.brisatra.quizkampen.helpers.QkHelper;
import se.brisatra.quizkampen.helpers.QkPermissionsHelper;
import se.brisatra.quizkampen.models.User;
import se.brisatra.quizkampen.sound.SoundHandler;

/**
 * The opponents the server suggests (enterprise product); a tap opens the game mode selector
 * against that opponent.
 */
public class ChallengeUserActivity extends QkBackgroundActivity {

    /**
     * The caller must put a parcelable ArrayList of User under this key and the current user's
     * local id under ARGUMENT_KEY_USER_ID.
     */
    public static final String ARGUMENT_KEY_POTENTIAL_OPPONENTS = "ARGUMENT_KEY_POTENTIAL_OPPONENTS";
    public static final String ARGUMENT_KEY_USER_ID = "ARGUMENT_KEY_USER_ID";

    private DatabaseHandler dbHandler;
    private User user;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        dbHandler = new DatabaseHandler(this);

        Bundle extras = getIntent().getExtras();
        // The code assumes the extras bundle exists. The user id is looked up in the local
        // database, and the click handler needs this user.
        user = dbHandler.getUser(extras.getLong(ARGUMENT_KEY_USER_ID));
        // A missing list leaves rows empty, so only the header and the padding show.
        ArrayList<User> opponents = extras.getParcelableArrayList(ARGUMENT_KEY_POTENTIAL_OPPONENTS);

        ArrayList<UserListData> rows = new ArrayList<>();
        if (opponents != null) {
            for (User opponent : opponents) {
                // Every opponent gets the same SEARCH row type.
                rows.add(new UserListData(opponent, UserListData.UserListType.SEARCH));
            }
        }

        setContentView(R.layout.qk_list);
        ListView listView = (ListView) findViewById(R.id.basicList);
        // The header and footer padding views both use qk_top_margin, which leaves the same gap
        // above and below the list.
        listView.addHeaderView(new QkPaddingView(this, 0, (int) getResources().getDimension(R.dimen.qk_top_margin), 0, 0));
        listView.addFooterView(new QkPaddingView(this, 0, (int) getResources().getDimension(R.dimen.qk_top_margin), 0, 0));
        UserListAdapter adapter = new UserListAdapter(this, rows, onUserListClickListener);
        adapter.setQkHeaderView(new QkHeaderView(this, R.string.search_random_opponent, 0));
        listView.setAdapter(adapter);
    }

    /**
     * A field initializer, so the listener already exists when onCreate passes it to the adapter.
     */
    private final UserListAdapter.OnUserListClickListener onUserListClickListener = new UserListAdapter.OnUserListClickListener() {
        @Override
        public void onUserListClick(UserListData userListData) {
            // A sound plays on every tap, before the self check.
            SoundHandler.getInstance(ChallengeUserActivity.this).playSound(ChallengeUserActivity.this, 2);
            User opponent = userListData.user;
            // Users are compared by id, not by object. The current user showing up in the list
            // leads to the dialog and starts no game.
            if (opponent.getId() == user.getId()) {
                final CustomDialog dialog = QkHelper.getCustomOkDialog(ChallengeUserActivity.this,
                        getText(R.string.search_no_split_person), getText(R.string.search_cant_play_yourself));
                dialog.show();
            } else {
                // dbHandler is passed along, so it must still be open when this runs.
                QkPermissionsHelper.openGameModeSelector(ChallengeUserActivity.this, user, opponent, dbHandler);
            }
        }
    };

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Closed after super.onDestroy, so no tap should reach the listener after this point.
        dbHandler.close();
    }
}
