/*
 * Answers two send intents: one from a TV asking for a user token, and one handing a user id and
 * token to this device. For a token request it opens the local database. If no settings exist it
 * opens the app; otherwise it asks the user for permission. On yes it returns the current user's
 * id and TV token as the result, creating a TV user through the API first when no token is stored.
 * The give-user path opens the app, and any other intent just finishes.
 */
package se.brisatra.quizkampen.act.tv;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.View;

import org.json.JSONObject;

import se.brisatra.quizkampen.base.R;
import se.brisatra.quizkampen.connection.callback.QkErrorDialogAgnosticErrorTriggersDialogCallback;
import se.brisatra.quizkampen.connection.client.QkApiWrapper;
import se.brisatra.quizkampen.connection.common.QkGaeJsonHelper;
import se.brisatra.quizkampen.database.DatabaseHandler;
import se.brisatra.quizkampen.dialogs.custom.CustomDialog;
import se.brisatra.quizkampen.helpers.QkSettingsHelper;
import se.brisatra.quizkampen.models.User;

/**
 * Handles a TV asking for a user token, or a user being given to the TV.
 */
public class TvActivity extends Activity {

	private static String KEY_USER_ID = "feoUserId";
	private static String KEY_TV_TOKEN = "feoTvToken";

	/**
	 * Result code set when the app is opened instead of a user being returned.
	 */
	private static int RESULT_PENDING_LOGIN = 104;
	
	/**
	 * Only assigned in handleTokenRequest; giveToken relies on that path having run first.
	 */
	private DatabaseHandler dbHandler;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = this.getIntent();
		String action = intent.getAction();
		String type = intent.getType();
		if (Intent.ACTION_SEND.equals(action) && "application/get_tv".equals(type)) {
			// TV is looking for user
			handleTokenRequest();
		} else if (Intent.ACTION_SEND.equals(action) && "application/give_tv".equals(type)) {
			// Phone is giving user to TV
			long uid = intent.getLongExtra(KEY_USER_ID, 0L);
			String token = intent.getStringExtra(KEY_TV_TOKEN);
			// uid falls back to 0 when the extra is missing.
			login(uid, token);
		} else {
			finish(); // TODO: send error
		}
	}


	/**
	 * Starts the app's own launcher activity, then finishes with RESULT_PENDING_LOGIN and no data.
	 */
	private void finishAndOpenApp() {
	    Intent launchIntent = getPackageManager().getLaunchIntentForPackage(getPackageName());
	    startActivity(launchIntent);
	    setResult(RESULT_PENDING_LOGIN);
	    finish();
	}
	
	/**
	 * Returns the user's id and TV token under the same keys that the give-tv intent extras use.
	 */
	private void finish(User u) {
		Intent returnIntent = new Intent();
		returnIntent.putExtra(KEY_USER_ID, u.getId());
		returnIntent.putExtra(KEY_TV_TOKEN, u.getTvToken());
		setResult(Activity.RESULT_OK, returnIntent);
		finish();
	}
	
	/**
	 * Asks the API to create a TV user and saves the response through saveUserRequest, which
	 * yields the new user's id. It then reads that user back from the database and returns it.
	 */
	private void genereateToken(final DatabaseHandler dbHandler) {
		QkApiWrapper.getInstance(this).createTvUser().enqueue(
				new QkErrorDialogAgnosticErrorTriggersDialogCallback(this) {
			@Override
			protected void onApiSuccess(JSONObject responseBody) {
				long uid = QkGaeJsonHelper.saveUserRequest(TvActivity.this, responseBody, dbHandler);
				User u = dbHandler.getUser(uid);
				finish(u);
			}
		});
	}
	
	/**
	 * Yes proceeds to giveToken. No finishes the activity without setting a result, which leaves
	 * the default cancelled result.
	 */
	private void askPermission() {
		new CustomDialog.Builder(this)
        	.withTitle(R.string.itv_allow_tv_login_title)
        	.withText(R.string.itv_allow_tv_login_mess)
        	.addButton(0, getString(R.string.general_yes), new View.OnClickListener() {
        		@Override
				public void onClick(@NonNull View v) {
        			giveToken();
				}
			}, true, false)
			.addButton(1, getString(R.string.general_no), new View.OnClickListener() {
				@Override
				public void onClick(@NonNull View v) {
					finish();
				}
			}, true, false)
			.build()
			.show();
	}
	
	private void giveToken() {
		QkSettingsHelper settings = dbHandler.getSettings();
		long userId = settings.getCurrentUserID();
		User user = dbHandler.getUser(userId);
		String tvToken = user.getTvToken();
		// With no stored token, one is obtained from the API before replying; otherwise the stored
		// user is returned at once.
		if (tvToken == null) {
			genereateToken(dbHandler);
		} else {
			finish(user);
		}
	}
	
	private void handleTokenRequest() {
		dbHandler = new DatabaseHandler(this);
		QkSettingsHelper settings = dbHandler.getSettings();
		// With no settings there is no current user to hand over, so the app is opened instead of
		// asking permission.
		if (settings == null) {
			finishAndOpenApp();
		} else {
			askPermission();
		}
	}
	
	private void login(long uid, String token) {
		DatabaseHandler dbHandler = new DatabaseHandler(this);
		QkSettingsHelper settings = dbHandler.getSettings();
		if (settings == null) {
			finishAndOpenApp();
		} else {
		    // TODO: add token
			finishAndOpenApp();
		}
	}
}
