/*
 * Signs up a user against the AppDriver server rule. It then reads that user's id, language and
 * auth cookie back through the QkSettingsHelper lite-app readers and a
 * SingleUriContentResolverCookieStore, and compares each with what this app stores itself.
 */
package se.brisatra.quizkampen.lite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static se.brisatra.quizkampen.testsupport.AppDriver.signUp;

import android.app.Activity;
import android.app.Application;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.HttpCookie;
import java.util.List;

import se.brisatra.quizkampen.connection.cookie.SingleUriContentResolverCookieStore;
import se.brisatra.quizkampen.database.DatabaseHandler;
import se.brisatra.quizkampen.helpers.QkLanguage;
import se.brisatra.quizkampen.helpers.QkSettingsHelper;
import se.brisatra.quizkampen.testsupport.AppDriver;

/** The provider answers the other app's current-user and cookie queries, through that app's own readers. */
@RunWith(RobolectricTestRunner.class)
public class LoginDataProviderTest {

    @Rule
    public final ExternalResource server = AppDriver.server();

    @Test
    public void answersTheCurrentUserAndTheSessionCookie() {
        final Application app = RuntimeEnvironment.getApplication();
        // Checked before sign-up, so the later match must come from the new account; 0 means no
        // user.
        assertEquals(0, QkSettingsHelper.getUserIdFromLiteApp(app)); // nobody logged in yet

        final Activity table = signUp("Shared", "pw");
        // Read from the extras of the intent that opened the game table, with 0 as the default, so
        // the next check rules out a missing extra.
        final long id = table.getIntent().getLongExtra(DatabaseHandler.KEY_USER_ID, 0);
        assertTrue(id != 0);
        assertEquals(id, QkSettingsHelper.getUserIdFromLiteApp(app));
        assertEquals(QkLanguage.serialize(QkSettingsHelper.getSelectedLanguage(app)),
                QkSettingsHelper.getUserLocaleFromLiteApp(app));

        final SingleUriContentResolverCookieStore store = new SingleUriContentResolverCookieStore(app);
        // initialize runs before getCookies, and exactly one cookie, the auth cookie from sign-up,
        // must come back.
        store.initialize();
        final List<HttpCookie> cookies = store.getCookies();
        assertEquals(1, cookies.size());
        assertEquals("auth", cookies.get(0).getName());
        assertEquals(QkSettingsHelper.getAuthCookie(app).getValue(), cookies.get(0).getValue());
    }
}
