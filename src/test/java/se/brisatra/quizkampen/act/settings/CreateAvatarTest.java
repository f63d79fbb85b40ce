package se.brisatra.quizkampen.act.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static se.brisatra.quizkampen.testsupport.AppDriver.*;

import android.app.Activity;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.view.ViewPager;
import android.widget.ImageView;
import android.widget.ListView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Locale;

import se.brisatra.quizkampen.base.R;
import se.brisatra.quizkampen.database.DatabaseHandler;
import se.brisatra.quizkampen.models.User;
import se.brisatra.quizkampen.testsupport.AppDriver;
import se.brisatra.quizkampen.views.AvatarFactory;

/**
 * The avatar editor from the settings: without premium it offers the upgrade and closes; with
 * premium the new avatar is saved on the server and in the stored user, and the game table shows
 * it at the next start.
 */
@RunWith(RobolectricTestRunner.class)
public class CreateAvatarTest {

    @Rule
    public ExternalResource server = AppDriver.server();

    private static Activity openEditor(Activity table) {
        described(table, R.string.settings_desc).performClick();
        Activity settings = followNext();
        clickRow((ListView) settings.findViewById(R.id.basicList), settings.getString(R.string.settings_avatar));
        return followNext();
    }

    @Test
    public void premiumUserSavesANewAvatarThatTheTableShows() throws Exception {
        Activity table = signUp("Ava", "secret");
        long id = table.getIntent().getLongExtra(DatabaseHandler.KEY_USER_ID, 0);

        // Without premium: the upgrade offer, and "no" closes the editor.
        Activity editor = openEditor(table);
        assertTrue(screenTexts(editor).contains(editor.getString(R.string.premium_avatar_mess)));
        clickText(editor.getString(R.string.general_no).toUpperCase(Locale.ENGLISH));
        assertTrue(editor.isFinishing());

        // The test plays a user who has premium (only tests may set it).
        DatabaseHandler db = new DatabaseHandler(table);
        User user = db.getUser(id);
        user.setFulmium(true);
        db.saveUser(user);
        String before = user.getAvatarCode();

        editor = openEditor(table);
        ViewPager firstLayer = find(editor.findViewById(R.id.avatarTable), ViewPager.class);
        firstLayer.setCurrentItem(firstLayer.getCurrentItem() + 3);
        editor.findViewById(R.id.saveAvatarButton).performClick();
        settle();
        String saved = db.getUser(id).getAvatarCode();
        assertNotEquals(before, saved);
        assertEquals(10, saved.length());

        // A new start logs in again: the table shows the avatar the server kept.
        Activity again = launch();
        Activity newTable = again instanceof se.brisatra.quizkampen.act.gametable.GameTableActivity ? again : followNext();
        User shown = new DatabaseHandler(newTable).getUser(id);
        assertEquals(saved, shown.getAvatarCode());
        ImageView avatar = (ImageView) newTable.findViewById(R.id.avatarImage);
        assertSame(((BitmapDrawable) AvatarFactory.getAvatarDrawable(newTable, shown)).getBitmap(),
                ((BitmapDrawable) avatar.getDrawable()).getBitmap());
    }
}
