/*
 * Tests QkLanguage's string form: deserialize splits an underscore-joined code into language and
 * country, serialize joins them back, and deserializeNullIfNull returns null for null or
 * unparseable input. With no stored value, deserialize falls back on the JVM default locale, which
 * these tests change and the After method restores.
 */
package se.brisatra.quizkampen.helpers;

import android.content.Context;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
public class QkLanguageTest {

    /**
     * Captured when the test instance is created, before any test changes the default, so
     * restoreLocale can undo every Locale.setDefault call.
     */
    private final Locale originalLocale = Locale.getDefault();

    @After
    public void restoreLocale() {
        Locale.setDefault(originalLocale);
    }

    @Test
    public void serialiseRoundTripAndNothingStored() {
        Context c = RuntimeEnvironment.getApplication();
        QkLanguage english = QkLanguage.deserialize(c, "en_GB");
        assertEquals("en", english.getLangCode());
        assertEquals("GB", english.getCountryCode());
        assertEquals("en_GB", QkLanguage.serialize(english));
        assertEquals(english, QkLanguage.deserializeNullIfNull(c, QkLanguage.serialize(english)));

        // deserialize(c, null) falls back to the device locale, but the NullIfNull variant returns
        // null here.
        assertNull(QkLanguage.deserializeNullIfNull(c, null));
        assertNull(QkLanguage.deserializeNullIfNull(c, "garbage"));
    }

    @Test
    public void withNothingStoredTheDeviceLocaleChoosesAmongTheSupportedLanguages() {
        Context c = RuntimeEnvironment.getApplication();

        Locale.setDefault(new Locale("en", "GB"));
        assertEquals("en_GB", QkLanguage.serialize(QkLanguage.deserialize(c, null)));

        // Same language, other country: the language decides.
        Locale.setDefault(new Locale("en", "US"));
        assertEquals("en_GB", QkLanguage.serialize(QkLanguage.deserialize(c, null)));

        // Unsupported language: the first supported one.
        Locale.setDefault(new Locale("fr", "FR"));
        assertEquals("nl_NL", QkLanguage.serialize(QkLanguage.deserialize(c, null)));
    }

    @Test
    public void theChosenLanguageIsStoredAndApplied() {
        org.robolectric.android.controller.ActivityController<android.app.Activity> controller =
                org.robolectric.Robolectric.buildActivity(android.app.Activity.class).setup();
        android.app.Activity activity = controller.get();
        // Setting the language applies it at once: both the activity's resource configuration and
        // the JVM default locale change, so restoreLocale is needed to keep this from leaking into
        // later tests.
        QkSettingsHelper.setSelectedLanguage(activity, QkLanguage.deserialize(activity, "en_GB"));

        assertEquals("en_GB", QkLanguage.serialize(QkLanguageHelper.getLanguageBundle(activity)));
        assertEquals("en", activity.getResources().getConfiguration().locale.getLanguage());
        assertEquals("GB", Locale.getDefault().getCountry());
    }
}
