/*
 * Drives the login screens from the launcher and checks that creating an account, logging in,
 * resetting a password, reusing a stored account and choosing a language each lead to the right
 * screen or popup. Each test clicks buttons on real activities. followNext picks up the activity
 * whose start was just requested, and nextStartedIntent returning null shows that nothing was
 * started. returnResult hands a child screen's result back to the main screen, and settle is
 * called after every click that talks to the server, before anything is checked. The static
 * helpers popups and type are shared with the other tests in this package.
 */
package se.brisatra.quizkampen.act.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static se.brisatra.quizkampen.testsupport.AppDriver.allWindowTexts;
import static se.brisatra.quizkampen.testsupport.AppDriver.followNext;
import static se.brisatra.quizkampen.testsupport.AppDriver.launch;
import static se.brisatra.quizkampen.testsupport.AppDriver.nextStartedIntent;
import static se.brisatra.quizkampen.testsupport.AppDriver.returnResult;
import static se.brisatra.quizkampen.testsupport.AppDriver.settle;
import static se.brisatra.quizkampen.testsupport.AppDriver.texts;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;
import android.widget.EditText;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.List;

import se.brisatra.quizkampen.act.gametable.GameTableActivity;
import se.brisatra.quizkampen.base.R;
import se.brisatra.quizkampen.connection.client.QkApiWrapper;
import se.brisatra.quizkampen.connection.common.QkGaeJsonHelper;
import se.brisatra.quizkampen.database.DatabaseHandler;
import se.brisatra.quizkampen.helpers.QkLanguage;
import se.brisatra.quizkampen.helpers.QkSettingsHelper;
import se.brisatra.quizkampen.testsupport.AppDriver;

/** The login screen's jobs, from the launcher against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {

    /**
     * The rule wraps each test, so accounts made through QkApiWrapper before launch exist on the
     * same server the screens then use.
     */
    @Rule
    public final ExternalResource server = AppDriver.server();

    @Test
    public void createAccountRefusesEmptyAndTakenNamesThenOpensTheGameTable() throws Exception {
        final Application app = RuntimeEnvironment.getApplication();
        // Making this name first means the later attempt with the same name must be refused as a
        // duplicate.
        QkApiWrapper.getInstance(app).createUser(app, "Taken", null, "pw").execute();

        final Activity main = launch();
        main.findViewById(R.id.newAccountImageButton).performClick();
        final Activity create = followNext();
        assertTrue(create instanceof CreateUserActivity);

        // Only the password is filled in, so the empty name must bring up the fill-in message and
        // start nothing.
        type(create, R.id.createPasswordEditText, "secret1");
        create.findViewById(R.id.createUserButton).performClick();
        settle();
        assertTrue(popups().contains(create.getString(R.string.login_fill_in_name_and_password)));
        assertNull(nextStartedIntent());

        type(create, R.id.createNameEditText, "Taken");
        create.findViewById(R.id.createUserButton).performClick();
        settle();
        assertTrue(popups().contains("The user name Taken is already taken."));
        assertNull(nextStartedIntent());

        type(create, R.id.createNameEditText, "Newcomer");
        create.findViewById(R.id.createUserButton).performClick();
        settle();
        final Activity table = followNext();
        assertTrue(table instanceof GameTableActivity);
        assertTrue(texts(table.getWindow().getDecorView()).contains("Newcomer"));
        // Once the game table opens, the create screen finishes, and passing its result back makes
        // the main screen finish as well.
        assertTrue(create.isFinishing());
        returnResult(main, create);
        assertTrue(main.isFinishing());
    }

    @Test
    public void loginOpensTheGameTableRefusesAWrongPasswordAndResetsThePassword() throws Exception {
        final Application app = RuntimeEnvironment.getApplication();
        QkApiWrapper.getInstance(app).createUser(app, "Lena", "lena@example.com", "pw-right").execute();

        final Activity main = launch();
        main.findViewById(R.id.loginImageButton).performClick();
        final Activity language = followNext(); // the language chooser comes first here
        language.findViewById(R.id.languageSelectButton).performClick();
        returnResult(main, language);
        final Activity login = followNext();
        assertTrue(login instanceof LoginActivity);

        // The name field holds the mail address here, because the forgot-password button reads its
        // target from that field.
        type(login, R.id.loginNameEditText, "lena@example.com");
        login.findViewById(R.id.forgotPasswordButton).performClick();
        settle();
        assertTrue(popups().contains("A new password has been sent to lena@example.com."));

        type(login, R.id.loginNameEditText, "Lena");
        type(login, R.id.loginPasswordEditText, "pw-wrong");
        login.findViewById(R.id.loginButton).performClick();
        settle();
        assertTrue(popups().contains("The password is not right."));
        assertNull(nextStartedIntent());

        type(login, R.id.loginPasswordEditText, "pw-right");
        login.findViewById(R.id.loginButton).performClick();
        settle();
        final Activity table = followNext();
        assertTrue(table instanceof GameTableActivity);
        assertTrue(texts(table.getWindow().getDecorView()).contains("Lena"));
        // Only after the login screen's result reaches the main screen does the main screen close.
        returnResult(main, login);
        assertTrue(main.isFinishing());
    }

    @Test
    public void aStoredAccountLogsInByItself() throws Exception {
        final Application app = RuntimeEnvironment.getApplication();
        final JSONObject created = QkApiWrapper.getInstance(app).createUser(app, "Stored", null, "pw").execute().body();
        // Saving the server's reply locally gives a stored account, so the launch below reaches
        // the table without any click.
        final long id = QkGaeJsonHelper.saveUserRequest(app, created, new DatabaseHandler(app));

        final Activity main = launch();
        final Activity table = followNext();
        assertTrue(table instanceof GameTableActivity);
        // The default of 0 makes a missing user-id extra fail the check unless the stored id were
        // also 0.
        assertEquals(id, table.getIntent().getLongExtra(DatabaseHandler.KEY_USER_ID, 0));
        assertTrue(texts(table.getWindow().getDecorView()).contains("Stored"));
        assertTrue(main.isFinishing());
    }

    @Test
    public void theChosenLanguageIsKept() {
        final Activity main = launch();
        main.findViewById(R.id.loginImageButton).performClick();
        final Activity language = followNext();
        assertTrue(language instanceof SelectLanguageCarouselActivity);
        // When the chooser is opened from the login button, its select button reads as the login
        // label.
        assertEquals(main.getString(R.string.login_login),
                ((android.widget.TextView) language.findViewById(R.id.languageSelectButton)).getText().toString());

        final QkLanguage before = QkSettingsHelper.getSelectedLanguage(language);
        // Moving the carousel on before selecting ensures the chosen language differs from the
        // starting one, which the next assertion checks.
        language.findViewById(R.id.languageNextButton).performClick();
        language.findViewById(R.id.languageSelectButton).performClick();
        final QkLanguage chosen = QkSettingsHelper.getSelectedLanguage(language);
        assertNotEquals(before.getLangCode(), chosen.getLangCode());

        returnResult(main, language);
        final Activity login = followNext();
        // The login screen is built in the chosen language, and a fresh launch must use it again,
        // since the choice is stored.
        assertEquals(chosen.getLangCode(), login.getResources().getConfiguration().locale.getLanguage());
        // A later start of the app keeps the choice.
        final Activity again = launch();
        assertEquals(chosen.getLangCode(), again.getResources().getConfiguration().locale.getLanguage());
    }

    /** The texts of every window once the dialogs' show delay has passed. */
    static List<String> popups() {
        // Advancing the main looper's clock by one second runs dialog shows that were posted with
        // a delay, so their texts can be read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        return allWindowTexts();
    }

    /**
     * Sets the text directly, with no key events, which is enough for screens that read the field
     * when a button is pressed.
     */
    static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }
}
