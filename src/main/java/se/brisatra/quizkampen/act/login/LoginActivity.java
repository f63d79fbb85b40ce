/*
 * Runs the login form. Three paths lead to login or resetPassword: the login button, the
 * keyboard's Done action on the password field, and the forgot-password button. login sends the
 * user name and password. On success it saves the returned user through dbHandler and opens the
 * game table, and an explicit logged_in false shows an error instead. resetPassword sends the name
 * field as an e-mail address. The database handle is opened in onCreate and closed in onDestroy.
 */
package se.brisatra.quizkampen.act.login;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import org.json.JSONObject;

import se.brisatra.quizkampen.act.base.QkBackgroundActivity;
import se.brisatra.quizkampen.base.R;
import se.brisatra.quizkampen.connection.callback.QkErrorDialogAgnosticErrorTriggersDialogCallback;
import se.brisatra.quizkampen.connection.client.QkApiWrapper;
import se.brisatra.quizkampen.connection.common.QkGaeJsonHelper;
import se.brisatra.quizkampen.database.DatabaseHandler;
import se.brisatra.quizkampen.helpers.QkHelper;

/**
 * Login with a user name (or, in the enterprise product, an e-mail address) and a password. On
 * success the user is saved and the game table opens; MainActivity gets result 1 and closes. A
 * forgotten password is reset by e-mail.
 */
public class LoginActivity extends QkBackgroundActivity {

    private DatabaseHandler dbHandler;
    private EditText nameEditText;
    private EditText passwordEditText;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        dbHandler = new DatabaseHandler(this);
        setContentView(R.layout.login);

        nameEditText = (EditText) findViewById(R.id.loginNameEditText);
        passwordEditText = (EditText) findViewById(R.id.loginPasswordEditText);
        // Lets the keyboard's Done key submit the form, so the user does not have to reach the
        // button.
        passwordEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // actionId can carry flag bits, so it is masked with IME_MASK_ACTION before it is
                // compared with DONE. Returning true marks the action as handled.
                if ((actionId & EditorInfo.IME_MASK_ACTION) == EditorInfo.IME_ACTION_DONE) {
                    login();
                    return true;
                }
                // For any other editor action the default keyboard handling still runs.
                return false;
            }
        });

        findViewById(R.id.loginButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                login();
            }
        });
        findViewById(R.id.forgotPasswordButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                resetPassword();
            }
        });
    }

    /**
     * Shared by the button and by the Done key, so both paths go through the same checks.
     */
    private void login() {
        String name = nameEditText.getText().toString().trim();
        // The password is not trimmed. Spaces around it are sent as typed.
        String password = passwordEditText.getText().toString();
        // Both fields must be non-empty before the request is sent. A name of only spaces is empty
        // after the trim.
        if (name.isEmpty() || password.isEmpty()) {
            QkHelper.showErrorCustomOkDialog(this, getString(R.string.login_fill_in_name_and_password));
            return;
        }
        QkApiWrapper.getInstance(this).login(this, name, password)
                .enqueue(new QkErrorDialogAgnosticErrorTriggersDialogCallback(this) {
                    @Override
                    protected void onApiSuccess(JSONObject response) {
                        // A response that says logged_in false is a refused login.
                        if (response.has("logged_in") && !response.optBoolean("logged_in")) {
                            QkHelper.showErrorCustomOkDialog(LoginActivity.this, getString(R.string.login_wrong_name_or_password));
                            return;
                        }
                        // Unlike account creation, a response that has no logged_in key counts as
                        // success here and is saved.
                        long id = QkGaeJsonHelper.saveUserRequest(LoginActivity.this, response, dbHandler);
                        // The id saved just above picks which user the game table opens for.
                        MainActivity.GameTableLauncher.launchGameTableActivity(LoginActivity.this, id, true,
                                response.optBoolean("show_fb_popup"), true);
                    }
                });
    }

    /**
     * Uses the same name field as the login, reading it as an e-mail address.
     */
    private void resetPassword() {
        // Final because the success callback quotes it in the confirmation text.
        final String email = nameEditText.getText().toString().trim();
        // The only check is that the text contains an '@'. For example, "anna" is refused locally,
        // while "a@b" is sent to the server.
        if (!email.contains("@")) {
            QkHelper.showErrorCustomOkDialog(this, getString(R.string.login_reset_password_needs_email));
            return;
        }
        QkApiWrapper.getInstance(this).resetPassword(email)
                .enqueue(new QkErrorDialogAgnosticErrorTriggersDialogCallback(this) {
                    @Override
                    protected void onApiSuccess(JSONObject response) {
                        // Shown only when the server call succeeds. Failures are left to the
                        // callback's base class.
                        QkHelper.showCustomOkDialog(LoginActivity.this, getString(R.string.login_reset_password_title),
                                getString(R.string.login_reset_password_sent, email));
                    }
                });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Closed after super.onDestroy. The handle must not be used after this point.
        dbHandler.close();
    }
}
