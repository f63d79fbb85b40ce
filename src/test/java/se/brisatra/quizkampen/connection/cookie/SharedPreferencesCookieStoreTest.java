/*
 * Adds one auth cookie through a store, then builds a second store on the same context and checks
 * that it reads the same cookie back, so the cookie must persist outside the store object. Also
 * round-trips a cookie through SerializableHttpCookie's encode and decode, and checks that a
 * string it cannot parse decodes to null.
 */
package se.brisatra.quizkampen.connection.cookie;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.HttpCookie;
import java.net.URI;
import java.util.List;

import se.brisatra.quizkampen.helpers.QkSettingsHelper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The session cookie survives in the preferences: a new store reads it back, the auth cookie
 * gives the server URL, QkSettingsHelper finds it, and removeAll forgets it.
 */
@RunWith(RobolectricTestRunner.class)
public class SharedPreferencesCookieStoreTest {

    @Test
    public void cookieRoundTrip() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        HttpCookie auth = new HttpCookie("auth", "token123");
        auth.setPath("/");
        auth.setMaxAge(3600);
        // No domain is set on the cookie, so the localhost asserted below has to come from the
        // host of the URI given to add.
        new SharedPreferencesCookieStore(context).add(new URI("http://localhost:8099/users/login"), auth);

        SharedPreferencesCookieStore reopened = new SharedPreferencesCookieStore(context);
        List<HttpCookie> cookies = reopened.getCookies();
        assertEquals(1, cookies.size());
        assertEquals("token123", cookies.get(0).getValue());
        assertEquals("localhost", cookies.get(0).getDomain());
        // The expected URL keeps the scheme, host and port 8099 of the login URI but drops its
        // /users/login path.
        assertEquals("http://localhost:8099/", reopened.getUrlFromAuthCookie());
        assertEquals("token123", QkSettingsHelper.getAuthCookie(context).getValue());

        assertEquals("x", new SerializableHttpCookie(true)
                .decode(new SerializableHttpCookie(true).encode(new HttpCookie("n", "x"))).getValue());
        assertNull(new SerializableHttpCookie(false).decode("not-a-cookie"));

        // removeAll must return true and clear the persisted copy too, because a store built
        // afterwards finds no cookies.
        assertTrue(reopened.removeAll());
        assertTrue(new SharedPreferencesCookieStore(context).getCookies().isEmpty());
    }
}
