/*
 * Registers a password account. createUser trims the name and e-mail, requires a name and a
 * password, and sends the create request. On a logged-in response it saves the user through
 * dbHandler and opens the game table. The database handle lives from onCreate to onDestroy.
 */
package se.brisatra.quizkampen.act.login;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import org.json.JSONObject;

import se.brisatra.quizkampen.act.base.QkBackgroundActivity;
import se.brisatra.quizkampen.base.R;
import se.brisatra.quizkampen.connection.callback.QkErrorDialogAgnosticErrorTriggersDialogCallback;
import se.brisatra.quizkampen.connection.client.QkApiWrapper;
import se.brisatra.quizkampen.connection.common.QkGaeJsonHelper;
import se.brisatra.quizkampen.database.DatabaseHandler;
import se.brisatra.quizkampen.helpers.QkHelper;

/**
 * A new account: user name, e-mail (optional) and password. Once the server has created it the
 * user is saved, the game table opens and MainActivity gets result 1 and closes.
 */
public class CreateUserActivity extends QkBackgroundActivity {

    private DatabaseHandler dbHandler;
    private EditText nameEditText;
    private EditText emailEditText;
    private EditText passwordEditText;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The success callback needs this handler to store the new user, so it is opened before
        // any request can be made.
        dbHandler = new DatabaseHandler(this);
        setContentView(R.layout.create_user);

        nameEditText = (EditText) findViewById(R.id.createNameEditText);
        emailEditText = (EditText) findViewById(R.id.createEmailEditText);
        passwordEditText = (EditText) findViewById(R.id.createPasswordEditText);

        findViewById(R.id.createUserButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                createUser();
            }
        });
    }

    /**
     * Reads all three fields at the moment of the tap. Nothing is checked while the user types.
     */
    private void createUser() {
        String name = nameEditText.getText().toString().trim();
        String email = emailEditText.getText().toString().trim();
        // The password is not trimmed, so leading and trailing spaces are part of it. A password
        // of only spaces still passes the empty check.
        String password = passwordEditText.getText().toString();
        // The name and password are required, the e-mail is not. For example, name "anna", e-mail
        // "" and password "x" passes this check and is sent with a null e-mail.
        if (name.isEmpty() || password.isEmpty()) {
            QkHelper.showErrorCustomOkDialog(this, getString(R.string.login_fill_in_name_and_password));
            return;
        }
        QkApiWrapper.getInstance(this).createUser(this, name, email.isEmpty() ? null : email, password)
                .enqueue(new QkErrorDialogAgnosticErrorTriggersDialogCallback(this) {
                    @Override
                    protected void onApiSuccess(JSONObject response) {
                        // If logged_in is false or missing, nothing happens and the form stays as
                        // it was.
                        if (response.optBoolean("logged_in")) {
                            // The returned local id is the one passed on to the game table
                            // launcher.
                            long id = QkGaeJsonHelper.saveUserRequest(CreateUserActivity.this, response, dbHandler);
                            MainActivity.GameTableLauncher.launchGameTableActivity(CreateUserActivity.this, id, true,
                                    response.optBoolean("show_fb_popup"), true);
                        }
                    }
                });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Closed after super.onDestroy, so every later use of dbHandler would fail.
        dbHandler.close();
    }
}
