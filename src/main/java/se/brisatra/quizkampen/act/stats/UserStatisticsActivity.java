/*
 * Shows a user's game statistics in a list. The header carries the user's name and avatar, and a
 * footer layout sits below the rows. onCreate loads the user from the database using the intent's
 * id and builds the list with its header and footer. It keeps the list hidden and then starts an
 * asynchronous stats request. Only a successful response parses the JSON, makes the list visible
 * and hands the items to the adapter. After a failure the list stays hidden.
 */
package se.brisatra.quizkampen.act.stats;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;

import org.json.JSONObject;

import se.brisatra.quizkampen.act.base.QkBackgroundActivity;
import se.brisatra.quizkampen.base.R;
import se.brisatra.quizkampen.connection.callback.QkErrorDialogAgnosticErrorTriggersDialogCallback;
import se.brisatra.quizkampen.connection.client.QkApiWrapper;
import se.brisatra.quizkampen.connection.common.QkCommonJsonHelper;
import se.brisatra.quizkampen.database.DatabaseHandler;
import se.brisatra.quizkampen.models.User;
import se.brisatra.quizkampen.views.AvatarFactory;

public class UserStatisticsActivity extends QkBackgroundActivity {
    private Activity activity;

    private DatabaseHandler dbHandler;

    private User user;
    private LinearLayout statHeader;
    private LinearLayout statFooter;
    private TextView usernameTextView;
    private ListView listView;
    UserStatisticsAdapter statisticsAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        activity = this;

        dbHandler = new DatabaseHandler(this);

        // The intent must carry the user id extra. The stored user supplies only the header's name
        // and avatar, since the stats themselves come from the API.
        long id = getIntent().getExtras().getLong(DatabaseHandler.KEY_USER_ID);
        user = dbHandler.getUser(id);

        setContentView(R.layout.user_statistics);
        activity = this;

        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Load header
        statHeader = (LinearLayout) inflater.inflate(R.layout.user_statistics_header, null, false);

        // Load footer
        statFooter = (LinearLayout) inflater.inflate(R.layout.user_statistics_footer, null, false);

        // Set custom info on header
        usernameTextView = (TextView) statHeader.findViewById(R.id.usernameText);
        usernameTextView.setText(user.getName());

        ImageView avatarImage = (ImageView) statHeader.findViewById(R.id.avatarImage);

        AvatarFactory.setAvatarForUser(this, avatarImage, user, false, null);

        // Populate listview
        listView = (ListView) findViewById(R.id.listView);
        // The list stays hidden, header included, until the first successful response calls
        // initGUI.
        listView.setVisibility(View.GONE);

        // The header and footer are added before setAdapter.
        listView.addHeaderView(statHeader);
        listView.addFooterView(statFooter);

        statisticsAdapter = new UserStatisticsAdapter(this);
        listView.setAdapter(statisticsAdapter);

        // Called last, so the adapter and list already exist when the callback fires.
        loadContent();
    }

    /**
     * Shows the statistics list.
     */
    protected void initGUI() {
        listView.setVisibility(View.VISIBLE);

    }

    protected void loadContent() {
        // On failure the callback never runs onApiSuccess, so initGUI is not called and the list
        // remains hidden.
        QkApiWrapper.getInstance(this).getGameStats().enqueue(new QkErrorDialogAgnosticErrorTriggersDialogCallback(this) {
            @Override
            protected void onApiSuccess(JSONObject responseBody) {
                // The response is parsed before the list is revealed, so it becomes visible and is
                // filled in the same callback.
                final List<UserStatisticsListItem> stats = QkCommonJsonHelper.gameStatsFromJson(responseBody);
                UserStatisticsActivity.this.initGUI();
                UserStatisticsActivity.this.updateListView(stats);
            }
        });
    }

    protected void updateListView(List<UserStatisticsListItem> listItems) {
        // The adapter receives the parsed items and redraws the list.
        statisticsAdapter.refreshTopList(listItems);
    }

}
