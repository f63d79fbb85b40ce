package se.brisatra.quizkampen.act.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static se.brisatra.quizkampen.testsupport.AppDriver.*;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.ArrayList;
import java.util.Locale;

import se.brisatra.quizkampen.act.base.QkBackgroundActivity;
import se.brisatra.quizkampen.base.R;
import se.brisatra.quizkampen.database.DatabaseHandler;
import se.brisatra.quizkampen.models.User;
import se.brisatra.quizkampen.testsupport.AppDriver;

/**
 * The avatar editor from the settings: without premium it offers the upgrade and closes; with
 * premium the new avatar is saved on the server and in the stored user, and the game table shows
 * it at the next start. Drawing is real (native graphics), so the avatars' pixels can be compared.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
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
        // The dialog's buttons have room for a readable word.
        TextView no = shownText(editor.getString(R.string.general_no).toUpperCase(Locale.ENGLISH));
        assertTrue(no.getTextSize() / editor.getResources().getDisplayMetrics().scaledDensity >= 12);
        clickText(editor.getString(R.string.general_no).toUpperCase(Locale.ENGLISH));
        assertTrue(editor.isFinishing());

        // The test plays a user who has premium (only tests may set it).
        DatabaseHandler db = new DatabaseHandler(table);
        User user = db.getUser(id);
        user.setFulmium(true);
        db.saveUser(user);
        String before = user.getAvatarCode();

        editor = openEditor(table);
        ImageView preview = (ImageView) editor.findViewById(R.id.imageAvatar);
        // The part rows' frame shows on the screen's background.
        Bitmap frame = ((BitmapDrawable) ((ViewGroup) editor.findViewById(R.id.avatarTable)).getChildAt(0).getBackground()).getBitmap();
        assertNotEquals(QkBackgroundActivity.getBackgroundColorInt(editor), frame.getPixel(0, 0));
        int bodyBefore = image(preview).getPixel(0, 0);
        ViewPager firstLayer = find(editor.findViewById(R.id.avatarTable), ViewPager.class);
        firstLayer.setCurrentItem(firstLayer.getCurrentItem() + 3);
        // The editor's preview shows the other body.
        assertNotEquals(bodyBefore, image(preview).getPixel(0, 0));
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
        // Its image is the saved parts', each layer shown where the layers above leave it.
        Bitmap avatar = image((ImageView) newTable.findViewById(R.id.avatarImage));
        Bitmap[] parts = new Bitmap[5];
        for (int layer = 0; layer < 5; layer++) {
            parts[layer] = part(newTable, layer, Integer.parseInt(saved.substring(layer * 2, layer * 2 + 2)));
        }
        for (int layer = 0; layer < 5; layer++) {
            assertTrue("layer " + layer, showsOnTop(avatar, parts, layer));
        }
    }

    /** Whether the avatar has the part's colour at the first place the part covers and no later layer does. */
    private static boolean showsOnTop(Bitmap avatar, Bitmap[] parts, int layer) {
        for (int y = 0; y < avatar.getHeight(); y++) {
            pixels:
            for (int x = 0; x < avatar.getWidth(); x++) {
                for (int above = layer + 1; above < parts.length; above++) {
                    if (Color.alpha(parts[above].getPixel(x, y)) != 0) {
                        continue pixels;
                    }
                }
                if (Color.alpha(parts[layer].getPixel(x, y)) == 255) {
                    return parts[layer].getPixel(x, y) == avatar.getPixel(x, y);
                }
            }
        }
        return false;
    }

    /** The text view of any window, dialogs too, that shows exactly that text. */
    private static TextView shownText(String text) {
        ShadowWindowManagerImpl wm = Shadow.extract(RuntimeEnvironment.getApplication().getSystemService(Context.WINDOW_SERVICE));
        for (View root : wm.getViews()) {
            ArrayList<View> found = new ArrayList<>();
            root.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
            for (View view : found) {
                if (((TextView) view).getText().toString().equals(text)) {
                    return (TextView) view;
                }
            }
        }
        throw new AssertionError("no view shows " + text);
    }

    private static Bitmap image(ImageView view) {
        return ((BitmapDrawable) view.getDrawable()).getBitmap();
    }

    private static Bitmap part(Activity activity, int layer, int index) {
        Resources res = activity.getResources();
        return BitmapFactory.decodeResource(res, res.getIdentifier("avatar_" + layer + "_" + index, "drawable", activity.getPackageName()));
    }
}
