/*
 * Starts two entry screens directly from explicit intents instead of through the launcher. The
 * new-user table makes an account from a typed name submitted with the keyboard's done action. It
 * must open the game table and finish with result code 1. The PIN test creates an account, fetches
 * a login PIN by posting to the server and reading the PIN from what the server prints, and
 * listens for the local broadcast that tells the main screen to close. It then tries a wrong PIN
 * before the right one.
 */
package se.brisatra.quizkampen.act.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static se.brisatra.quizkampen.act.login.AccountJobsTest.popups;
import static se.brisatra.quizkampen.act.login.AccountJobsTest.type;
import static se.brisatra.quizkampen.testsupport.AppDriver.followNext;
import static se.brisatra.quizkampen.testsupport.AppDriver.nextStartedIntent;
import static se.brisatra.quizkampen.testsupport.AppDriver.settle;
import static se.brisatra.quizkampen.testsupport.AppDriver.start;
import static se.brisatra.quizkampen.testsupport.AppDriver.texts;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import se.brisatra.quizkampen.act.gametable.GameTableActivity;
import se.brisatra.quizkampen.base.R;
import se.brisatra.quizkampen.connection.client.QkApiWrapper;
import se.brisatra.quizkampen.testsupport.AppDriver;

/** The entry screens of the other products, started directly: the new-user table and the PIN login. */
@RunWith(RobolectricTestRunner.class)
public class OtherProductEntryScreensTest {

    @Rule
    public final ExternalResource server = AppDriver.server();

    @Test
    public void theNewUserTableMakesAnAccountFromANameAlone() {
        final Application app = RuntimeEnvironment.getApplication();
        final Activity newUser = start(new Intent(app, NewGameTableUserActivity.class));
        final EditText name = (EditText) newUser.findViewById(R.id.usernameEditText);
        name.setText("Guesty");
        // The done action from the keyboard submits the name; no button is pressed.
        name.onEditorAction(EditorInfo.IME_ACTION_DONE);
        settle();

        final Activity table = followNext();
        assertTrue(table instanceof GameTableActivity);
        assertTrue(texts(table.getWindow().getDecorView()).contains("Guesty"));
        assertTrue(newUser.isFinishing());
        // Result code 1 is the value this screen sets when the account is made.
        assertEquals(1, shadowOf(newUser).getResultCode());
    }

    @Test
    public void thePinFromTheMailLogsInAndClosesTheLoginScreen() throws Exception {
        final Application app = RuntimeEnvironment.getApplication();
        QkApiWrapper.getInstance(app).createUser(app, "Pia", "pia@example.com", "pw").execute();
        final String pin = requestPin("pia@example.com");
        // A one-element array lets the anonymous receiver record what it sees, since a captured
        // local must be effectively final.
        final boolean[] mainClosed = {false};
        // The broadcast action is the PIN screen's class name, and the flag is true only when the
        // KEY_ACTION_FINISH extra is set to true.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                mainClosed[0] = intent.getBooleanExtra(MainActivity.KEY_ACTION_FINISH, false);
            }
        }, new IntentFilter(PinInputActivity.class.getName()));

        final Intent intent = new Intent(app, PinInputActivity.class);
        intent.putExtra(PinInputActivity.KEY_EMAIL_ADDRESS, "pia@example.com");
        final Activity pinInput = start(intent);

        // Picks a PIN that can't match the real one: "1111" when the real PIN is "0000", otherwise
        // "0000".
        type(pinInput, R.id.pinEditText, pin.equals("0000") ? "1111" : "0000");
        pinInput.findViewById(R.id.pinLoginButton).performClick();
        settle();
        assertTrue(popups().contains("The password is not right."));
        assertNull(nextStartedIntent());

        type(pinInput, R.id.pinEditText, pin);
        pinInput.findViewById(R.id.pinLoginButton).performClick();
        settle();
        assertTrue(followNext() instanceof GameTableActivity);
        assertTrue(mainClosed[0]);
        assertTrue(pinInput.isFinishing());
    }

    /** Asks the stand-in server for a login PIN; it writes the PIN to its output instead of mailing it. */
    private static String requestPin(String email) throws Exception {
        // The server runs in the same process and prints the PIN to System.out, so output is
        // redirected to a buffer for the length of the request.
        final PrintStream out = System.out;
        final ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true));
        try {
            final HttpURLConnection http = (HttpURLConnection) new URL("http://localhost:" + AppDriver.PORT
                    + "/users/request_pin_email").openConnection();
            // Enabling output makes the connection send a POST with the form body written below.
            http.setDoOutput(true);
            try (OutputStream body = http.getOutputStream()) {
                body.write(("email=" + email).getBytes(StandardCharsets.UTF_8));
            }
            // Reading the response code sends the request and waits for the reply, so the PIN is
            // printed before output is restored.
            assertEquals(200, http.getResponseCode());
        } finally {
            // Restoring in finally keeps the test output working even when the request or its
            // assertion fails.
            System.setOut(out);
        }
        // For printed text such as "PIN for someone is 4821", group 1 is "4821".
        final Matcher m = Pattern.compile("PIN for \\S+ is (\\d+)").matcher(printed.toString());
        assertTrue(m.find());
        return m.group(1);
    }
}
