/*
 * Shows the top list of users ranked by approved questions, building on a shared top-list screen
 * that asks for a header, a sub-header and content. onCreate logs a leaderboard event tagged with
 * the writing leaderboard type. loadContent fetches the list asynchronously and, on success, sets
 * up the screen and then fills the list.
 */
package se.brisatra.quizkampen.act.stats;

import android.os.Bundle;

import org.json.JSONObject;

import se.brisatra.quizkampen.base.R;
import se.brisatra.quizkampen.connection.callback.QkErrorDialogAgnosticErrorTriggersDialogCallback;
import se.brisatra.quizkampen.connection.client.QkApiWrapper;
import se.brisatra.quizkampen.helpers.FbEventsHelper;
import se.brisatra.quizkampen.helpers.facebook.FacebookLoggerDelegateProvider;

/**
 * Activity that shows the top list with writers,
 * ie users with most approved questions.
 */

public class WritersTopListActivity extends AbstractTopListActivity {	
	
	/**
	 * Field name handed to handleTopListRequest along with the response body.
	 */
	private final static String KEY_APPROVED_QUESTIONS = "n_approved_questions";

    @Override
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	
        FbEventsHelper.LeaderboardValues leaderboardType = FbEventsHelper.LeaderboardValues.WRITING;
        Bundle leaderboardArgs = new Bundle();
        leaderboardArgs.putString(leaderboardType.getParamName(), leaderboardType.getType());

    	// The bundle carries the writing type under that type's own parameter name.
    	FacebookLoggerDelegateProvider.newLogger(this).logEvent("game_leaderboard", leaderboardArgs);
    }
    
	@Override
	protected String getHeaderTitle() {
		return getResources().getString(R.string.stats_q_writers);
	}

	@Override
	protected String getSubHeaderTitle() {
		return getResources().getString(R.string.stats_n_approved_qs);
	}
    
	@Override
	protected void loadContent() {
		QkApiWrapper.getInstance(this).getWritersTopList().enqueue(
				new QkErrorDialogAgnosticErrorTriggersDialogCallback(this) {
			@Override
			protected void onApiSuccess(JSONObject responseBody) {
				// initGUI runs only once data has arrived, right before the list is filled; failed
				// requests never reach this method.
				initGUI();
				updateListView(QkApiWrapper.getInstance(WritersTopListActivity.this).handleTopListRequest(responseBody, KEY_APPROVED_QUESTIONS));
			}
		});
	}
}
