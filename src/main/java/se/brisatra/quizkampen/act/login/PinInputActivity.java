/*
 * Runs the PIN login. onCreate reads the address the PIN was sent to and shows it. login sends
 * that address and the entered PIN as the login credentials. On success the activity saves the
 * user through dbHandler, sends the local broadcast, and then launches the game table.
 */
package se.brisatra.quizkampen.act.login;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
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
 * The enterprise login's second step: the PIN that was e-mailed to KEY_EMAIL_ADDRESS logs the
 * player in. On success MainActivity is told to close (a local broadcast named after this class)
 * and the game table opens.
 */
public class PinInputActivity extends QkBackgroundActivity {

    /**
     * The caller must put the e-mail address under this key. If it does not, email is null and
     * every login attempt is refused.
     */
    public static String KEY_EMAIL_ADDRESS = "KEY_EMAIL_ADDRESS";

    private DatabaseHandler dbHandler;
    private String email;
    private EditText pinEditText;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        dbHandler = new DatabaseHandler(this);
        // May be null. login checks it before sending anything.
        email = getIntent().getStringExtra(KEY_EMAIL_ADDRESS);

        setContentView(R.layout.pin_input);
        ((TextView) findViewById(R.id.pinEmailText)).setText(getString(R.string.login_pin_sent_to, email));
        pinEditText = (EditText) findViewById(R.id.pinEditText);
        findViewById(R.id.pinLoginButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                login();
            }
        });
    }

    private void login() {
        String pin = pinEditText.getText().toString().trim();
        // An empty PIN and a missing address both give the same PIN-empty message.
        if (pin.isEmpty() || email == null) {
            QkHelper.showErrorCustomOkDialog(this, getString(R.string.login_pin_empty));
            return;
        }
        // The address and the PIN go in the user-name and password slots of the ordinary login
        // call.
        QkApiWrapper.getInstance(this).login(this, email, pin)
                .enqueue(new QkErrorDialogAgnosticErrorTriggersDialogCallback(this) {
                    @Override
                    protected void onApiSuccess(JSONObject response) {
                        // Only an explicit logged_in false is treated as a wrong PIN. A response
                        // without the key is accepted.
                        if (response.has("logged_in") && !response.optBoolean("logged_in")) {
                            QkHelper.showErrorCustomOkDialog(PinInputActivity.this, getString(R.string.login_pin_wrong));
                            return;
                        }
                        long id = QkGaeJsonHelper.saveUserRequest(PinInputActivity.this, response, dbHandler);
                        // The action string is this class's full name, so a receiver only gets the
                        // broadcast if its filter uses exactly that action.
                        Intent finishMain = new Intent(PinInputActivity.class.getName());
                        finishMain.putExtra(MainActivity.KEY_ACTION_FINISH, true);
                        // The broadcast is sent before the game table is launched.
                        LocalBroadcastManager.getInstance(PinInputActivity.this).sendBroadcast(finishMain);
                        // The boolean arguments here differ from those used by the other login
                        // screens.
                        MainActivity.GameTableLauncher.launchGameTableActivity(PinInputActivity.this, id, false,
                                false, true);
                    }
                });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Closed after super.onDestroy.
        dbHandler.close();
    }
}
