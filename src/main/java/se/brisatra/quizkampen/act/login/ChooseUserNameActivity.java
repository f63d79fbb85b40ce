/*
 * Creates the account after a social sign-in. onCreate reads the three intent extras and wires the
 * button to createUser. createUser checks the name, sends the create request down the VK path or
 * the Facebook path, and on a logged-in response saves the user through dbHandler and launches the
 * game table. The database handle opened in onCreate is closed in onDestroy.
 */
package se.brisatra.quizkampen.act.login;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.facebook.AccessToken;

import org.json.JSONObject;

import se.brisatra.quizkampen.act.base.QkBackgroundActivity;
import se.brisatra.quizkampen.base.R;
import se.brisatra.quizkampen.connection.callback.QkErrorDialogAgnosticErrorTriggersDialogCallback;
import se.brisatra.quizkampen.connection.client.QkApiWrapper;
import se.brisatra.quizkampen.connection.common.QkGaeJsonHelper;
import se.brisatra.quizkampen.database.DatabaseHandler;
import se.brisatra.quizkampen.helpers.QkHelper;
import se.brisatra.quizkampen.helpers.vk.VkHelper;

/**
 * The first Facebook or VK sign-in: the player picks a user name and the account is created for
 * the social id ("facebook_id" or "vk_id") and "email" that MainActivity passes. The game table
 * then opens and MainActivity gets result 1 and closes.
 */
public class ChooseUserNameActivity extends QkBackgroundActivity {

    /**
     * These extra keys must match what the caller puts in the intent. Any of the three extras may
     * be missing, in which case the field reads null.
     */
    public static final String KEY_EMAIL = "email";
    public static final String KEY_FACEBOOK_ID = "facebook_id";
    public static final String KEY_VK_ID = "vk_id";

    private DatabaseHandler dbHandler;
    private EditText nameEditText;
    private String email;
    private String facebookId;
    private String vkId;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Opened here and used by the success callback to save the user, so it must stay open
        // until onDestroy.
        dbHandler = new DatabaseHandler(this);

        email = getIntent().getStringExtra(KEY_EMAIL);
        facebookId = getIntent().getStringExtra(KEY_FACEBOOK_ID);
        vkId = getIntent().getStringExtra(KEY_VK_ID);

        setContentView(R.layout.choose_user_name);
        nameEditText = (EditText) findViewById(R.id.chooseNameEditText);
        findViewById(R.id.chooseNameButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                createUser();
            }
        });
    }

    private void createUser() {
        // The name is trimmed, so a name of only spaces counts as empty and is refused before any
        // request is sent.
        String name = nameEditText.getText().toString().trim();
        if (name.isEmpty()) {
            QkHelper.showErrorCustomOkDialog(this, getString(R.string.login_choose_name_empty));
            return;
        }
        QkApiWrapper api = QkApiWrapper.getInstance(this);
        QkErrorDialogAgnosticErrorTriggersDialogCallback callback = new QkErrorDialogAgnosticErrorTriggersDialogCallback(this) {
            @Override
            protected void onApiSuccess(JSONObject response) {
                // If logged_in is false or missing, the callback does nothing: no dialog is shown
                // and the screen stays open.
                if (response.optBoolean("logged_in")) {
                    // saveUserRequest returns the local user id, and the launcher needs that id.
                    long id = QkGaeJsonHelper.saveUserRequest(ChooseUserNameActivity.this, response, dbHandler);
                    MainActivity.GameTableLauncher.launchGameTableActivity(ChooseUserNameActivity.this, id, true,
                            response.optBoolean("show_fb_popup"), true);
                }
            }
        };
        // A VK id takes priority. Every other case takes the Facebook path, even when facebookId
        // is null.
        if (vkId != null) {
            api.createUserByVkId(this, name, email, vkId, null, VkHelper.getAccessToken()).enqueue(callback);
        } else {
            AccessToken token = AccessToken.getCurrentAccessToken();
            // With no current Facebook session the token is sent as null.
            api.createUser(this, name, email, facebookId, null, token != null ? token.getToken() : null).enqueue(callback);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Closed after super.onDestroy. Any callback that arrives later would be using a closed
        // handler.
        dbHandler.close();
    }
}
