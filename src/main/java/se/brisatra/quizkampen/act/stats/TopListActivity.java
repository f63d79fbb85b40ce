/*
 * Shows one of two global leaderboards, chosen by the NEW_GAME_MODE intent extra: mode 1 is the
 * lifeline (tactic) list and mode 0 is the rating list. The mode picks the logged leaderboard
 * event, the header texts, the API request and the JSON key used to parse the response. On a
 * successful response the screen is shown and filled through the base class's initGUI and
 * updateListView.
 */
package se.brisatra.quizkampen.act.stats;

import android.os.Bundle;

import org.json.JSONObject;

import se.brisatra.quizkampen.base.R;
import se.brisatra.quizkampen.connection.callback.QkErrorDialogAgnosticErrorTriggersDialogCallback;
import se.brisatra.quizkampen.connection.client.QkApiWrapper;
import se.brisatra.quizkampen.database.DatabaseHandler;
import se.brisatra.quizkampen.helpers.FbEventsHelper;
import se.brisatra.quizkampen.helpers.facebook.FacebookLoggerDelegateProvider;

public class TopListActivity extends AbstractTopListActivity {

    /**
     * These JSON keys tell handleTopListRequest which value to read for each mode.
     */
    private static final String KEY_RATING_LIFELINES = "rating_lifelines";
    private static final String KEY_RATING = "rating";

    private int mode;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The mode is read before super.onCreate, so getHeaderTitle, getSubHeaderTitle and
        // loadContent, which all branch on it, see the intent's value even if they are called
        // during the base setup. A missing extra reads as 0, the rating list.
        mode = getIntent().getExtras().getInt("NEW_GAME_MODE");
        super.onCreate(savedInstanceState);

        FbEventsHelper.LeaderboardValues leaderboardValues;
        // Any mode other than 1 is logged as the rating leaderboard.
        if (mode == 1) {
            leaderboardValues = FbEventsHelper.LeaderboardValues.TACTIC;
        } else {
            leaderboardValues = FbEventsHelper.LeaderboardValues.RATING;
        }

        Bundle params = new Bundle();
        params.putString(leaderboardValues.getParamName(), leaderboardValues.getType());
        FacebookLoggerDelegateProvider.newLogger(this).logEvent("game_leaderboard", params);

    }

    @Override
    protected String getHeaderTitle() {
        return mode == 1 ? getResources().getString(R.string.stats_tactic) : getResources().getString(R.string.stats_rating);
    }

    @Override
    protected String getSubHeaderTitle() {
        // Mode 1 has a fixed subtitle. Otherwise the subtitle depends on whether lifeline mode is
        // on, read from a new DatabaseHandler on each call.
        return mode == 1 ? getResources().getString(R.string.stats_tactic_sub) : getResources().getString(
                new DatabaseHandler(this).getSettings().isUsingLifeLineMode() ? R.string.stats_toplist_country : R.string.stats_toplist_country_no_mode);
    }

    @Override
    protected void loadContent() {

        // The request runs asynchronously. On success, initGUI runs before the list is filled. A
        // mode other than 0 or 1 sends no request.
        if (mode == 1) {
            QkApiWrapper.getInstance(this).getTopListLifelines().enqueue(new QkErrorDialogAgnosticErrorTriggersDialogCallback(this) {
                @Override
                protected void onApiSuccess(JSONObject responseBody) {
                    TopListActivity.this.initGUI();
                    TopListActivity.this.updateListView(QkApiWrapper.getInstance(TopListActivity.this).handleTopListRequest(responseBody, KEY_RATING_LIFELINES));
                }
            });
        } else if (mode == 0) {
            QkApiWrapper.getInstance(this).getTopList().enqueue(new QkErrorDialogAgnosticErrorTriggersDialogCallback(this) {
                @Override
                protected void onApiSuccess(JSONObject responseBody) {
                    TopListActivity.this.initGUI();
                    TopListActivity.this.updateListView(QkApiWrapper.getInstance(TopListActivity.this).handleTopListRequest(responseBody, KEY_RATING));
                }
            });
        }
    }

}
