/*
 * Drives the settings screen under Robolectric with a server rule from AppDriver. Each test signs
 * up a user, clicks the settings control on the game table and builds the started SettingsActivity
 * through open, which also settles pending work. Rows are clicked by their visible label, and the
 * effect is checked through QkSettingsHelper values or the next started intent. Toggles and
 * counters are read before the click and compared after, so the checks hold whatever the starting
 * value is. Background and font size changes are confirmed by the controller handing back a
 * different activity instance, meaning the screen was recreated.
 */
package se.brisatra.quizkampen.act.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static se.brisatra.quizkampen.testsupport.AppDriver.clickRow;
import static se.brisatra.quizkampen.testsupport.AppDriver.clickText;
import static se.brisatra.quizkampen.testsupport.AppDriver.described;
import static se.brisatra.quizkampen.testsupport.AppDriver.followNext;
import static se.brisatra.quizkampen.testsupport.AppDriver.nextStartedIntent;
import static se.brisatra.quizkampen.testsupport.AppDriver.settle;
import static se.brisatra.quizkampen.testsupport.AppDriver.signUp;
import static se.brisatra.quizkampen.testsupport.AppDriver.texts;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

import se.brisatra.quizkampen.act.gametable.GameTableActivity;
import se.brisatra.quizkampen.act.login.MainActivity;
import se.brisatra.quizkampen.act.login.SelectLanguageCarouselActivity;
import se.brisatra.quizkampen.base.R;
import se.brisatra.quizkampen.helpers.FeoGraphicsHelper;
import se.brisatra.quizkampen.helpers.QkSettingsHelper;
import se.brisatra.quizkampen.testsupport.AppDriver;

/** The settings screen, opened from the game table's settings button. */
@RunWith(RobolectricTestRunner.class)
public class SettingsJobsTest {

    /**
     * JUnit runs this rule's before and after steps around each test, so every test starts with a
     * fresh server.
     */
    @Rule
    public final ExternalResource server = AppDriver.server();

    @Test
    public void eachRowDoesWhatItSays() {
        final Activity table = signUp("Setter", "pw");
        described(table, R.string.settings_desc).performClick();
        // Under Robolectric a click only records the started intent, so open builds the settings
        // activity from it.
        final ActivityController<SettingsActivity> controller = open(nextStartedIntent());
        final ListView list = list(controller.get());

        // Reading the value first keeps the check valid whichever way sound starts.
        final boolean sound = QkSettingsHelper.isUsingSound(table);
        clickRow(list, table.getString(R.string.settings_sound));
        assertEquals(!sound, QkSettingsHelper.isUsingSound(table));

        // Notifications must start on, because the vibration and notification sound rows are
        // clicked while they are on.
        assertTrue(QkSettingsHelper.isUsingNotification(table));
        final boolean vibrate = QkSettingsHelper.isUsingNotificationVibrate(table);
        clickRow(list, table.getString(R.string.settings_vibration));
        assertEquals(!vibrate, QkSettingsHelper.isUsingNotificationVibrate(table));
        final boolean notificationSound = QkSettingsHelper.isUsingNotificationSound(table);
        clickRow(list, table.getString(R.string.settings_notification_sound));
        assertEquals(!notificationSound, QkSettingsHelper.isUsingNotificationSound(table));
        // Turning notifications off removes the vibration row, which is checked by collecting the
        // texts of every row.
        clickRow(list, table.getString(R.string.settings_notifications));
        assertFalse(QkSettingsHelper.isUsingNotification(table));
        assertFalse(rowTexts(list).contains(table.getString(R.string.settings_vibration)));

        // The avatar and language rows only start other screens. Just the class of each started
        // intent is checked, and those screens are never built.
        clickRow(list, table.getString(R.string.settings_avatar));
        assertEquals(CreateAvatarActivity.class.getName(), nextStartedIntent().getComponent().getClassName());
        clickRow(list, table.getString(R.string.settings_language));
        assertEquals(SelectLanguageCarouselActivity.class.getName(), nextStartedIntent().getComponent().getClassName());

        // Each click raises the background index by one, so 2 becomes 3. The screen is recreated,
        // so controller.get() then returns a new instance.
        final int background = QkSettingsHelper.getBackgroundInt(table);
        final SettingsActivity before = controller.get();
        clickRow(list, table.getString(R.string.settings_background));
        assertEquals(background + 1, QkSettingsHelper.getBackgroundInt(table));
        assertNotSame(before, controller.get());
    }

    @Test
    public void aFontSizeChangeRestartsTheScreensInTheNewSize() {
        // Builds its own game table from the sign-up intent so that its lifecycle can be driven
        // through a controller.
        final Intent tableIntent = signUp("Reader", "pw").getIntent();
        final ActivityController<GameTableActivity> table = Robolectric.buildActivity(GameTableActivity.class, tableIntent).setup();
        settle();
        described(table.get(), R.string.settings_desc).performClick();
        final ActivityController<SettingsActivity> settings = open(nextStartedIntent());
        // Pausing and stopping the table mimics it being covered by settings, so restarting it
        // later shows whether it picks up the new size.
        table.pause().stop();
        final int size = QkSettingsHelper.getFontSize(table.get());
        // px is the huge font attribute in pixels before the change, and later readings must
        // exceed it.
        final float px = hugeFont(settings.get());

        final SettingsActivity before = settings.get();
        clickRow(list(before), before.getString(R.string.settings_font_size));
        // One click raises the size step by one and recreates settings, so the new instance must
        // resolve the attribute to more pixels.
        assertEquals(size + 1, QkSettingsHelper.getFontSize(before));
        assertNotSame(before, settings.get());
        assertTrue(hugeFont(settings.get()) > px);

        final GameTableActivity tableBefore = table.get();
        // Restart, start and resume brings the covered table back, and it must return as a new
        // instance with the larger font.
        table.restart().start().resume();
        settle();
        assertNotSame(tableBefore, table.get());
        assertTrue(hugeFont(table.get()) > px);
    }

    @Test
    public void logOutReturnsToTheLoginScreen() {
        final Activity table = signUp("Leaver", "pw");
        described(table, R.string.settings_desc).performClick();
        final Activity settings = followNext();
        clickRow(list(settings), settings.getString(R.string.settings_log_out));
        // Lets the confirmation dialog appear before its button is looked up.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        clickText(settings.getString(R.string.general_yes).toUpperCase()); // buttons show capitals

        assertTrue(settings.isFinishing());
        assertTrue(table.isFinishing());
        // The login screen must be the next started activity, and no further start may follow it.
        final Activity main = followNext();
        assertTrue(main instanceof MainActivity);
        assertNotNull(main.findViewById(R.id.loginImageButton));
        assertNull(nextStartedIntent());
    }

    /**
     * setup creates, starts and resumes the activity, and settle then runs pending work so that
     * the rows exist before any click.
     */
    private static ActivityController<SettingsActivity> open(Intent intent) {
        final ActivityController<SettingsActivity> controller = Robolectric.buildActivity(SettingsActivity.class, intent).setup();
        settle();
        return controller;
    }

    /**
     * Returns the row list of the settings screen, looked up by the basicList id.
     */
    private static ListView list(Activity settings) {
        return (ListView) settings.findViewById(R.id.basicList);
    }

    /**
     * Flattens the texts of every row in list order. An empty list gives an empty result.
     */
    private static java.util.List<String> rowTexts(ListView list) {
        final java.util.List<String> out = new java.util.ArrayList<>();
        for (android.view.View row : AppDriver.rows(list)) {
            out.addAll(texts(row));
        }
        return out;
    }

    /**
     * Resolves the theme's huge font attribute to pixels, so the value follows the activity's
     * current font size setting.
     */
    private static float hugeFont(Activity activity) {
        return FeoGraphicsHelper.getStyledAttributePixelSize(activity, R.attr.font_size_huge);
    }
}
