/*
 * Signs in through the Facebook and VK buttons, whose accounts come from the LocalFacebookAccount
 * and LocalVkAccount classes. After the language chooser, the first sign-in opens
 * ChooseUserNameActivity with the account's id in the intent, and choosing a name there opens the
 * game table. Clearing the stored settings then acts as a logout, and what a second launch shows
 * is checked. The VK test runs with the "ru" qualifier, because the default setup shows no VK
 * button.
 */
package se.brisatra.quizkampen.act.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static se.brisatra.quizkampen.act.login.AccountJobsTest.type;
import static se.brisatra.quizkampen.testsupport.AppDriver.followNext;
import static se.brisatra.quizkampen.testsupport.AppDriver.launch;
import static se.brisatra.quizkampen.testsupport.AppDriver.returnResult;
import static se.brisatra.quizkampen.testsupport.AppDriver.settle;
import static se.brisatra.quizkampen.testsupport.AppDriver.texts;

import android.app.Activity;
import android.view.ViewGroup;

import com.facebook.LocalFacebookAccount;
import com.vk.sdk.LocalVkAccount;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import se.brisatra.quizkampen.act.gametable.GameTableActivity;
import se.brisatra.quizkampen.base.R;
import se.brisatra.quizkampen.database.DatabaseHandler;
import se.brisatra.quizkampen.testsupport.AppDriver;

/** Facebook and VK sign-in through their stand-ins: the first one picks a user name. */
@RunWith(RobolectricTestRunner.class)
public class SocialLoginTest {

    @Rule
    public final ExternalResource server = AppDriver.server();

    @Test
    public void facebookFirstLoginChoosesANameAndTheNextGoesStraightToTheTable() {
        Activity main = launch();
        // Under the default configuration the VK wrapper is empty, which is why the VK test below
        // needs the "ru" qualifier.
        assertEquals(0, ((ViewGroup) main.findViewById(R.id.newAccountVkImageButtonWrapper)).getChildCount());
        final Activity choose = signIn(main, R.id.newAccountFacebookImageButtonWrapper);
        assertTrue(choose instanceof ChooseUserNameActivity);
        // The account's id and mail travel to the name chooser as the "facebook_id" and "email"
        // extras.
        assertEquals(LocalFacebookAccount.USER_ID, choose.getIntent().getStringExtra("facebook_id"));
        assertEquals(LocalFacebookAccount.EMAIL, choose.getIntent().getStringExtra("email"));
        finishFirstLogin(main, choose, "Facebooker");

        // Logged out (no stored settings), the same Facebook account logs in without a new name.
        new DatabaseHandler(RuntimeEnvironment.getApplication()).clearSettings();
        // After settings are cleared, the same Facebook account already has a name, so sign-in
        // must skip the name chooser.
        main = launch();
        final Activity table = signIn(main, R.id.newAccountFacebookImageButtonWrapper);
        assertTrue(table instanceof GameTableActivity);
        assertTrue(texts(table.getWindow().getDecorView()).contains("Facebooker"));
    }

    @Test
    @Config(qualifiers = "ru")
    public void vkFirstLoginChoosesANameWhereVkIsShown() {
        // The "ru" qualifier makes the launcher fill the VK wrapper, so its first child is the
        // sign-in button.
        final Activity main = launch();
        final Activity choose = signIn(main, R.id.newAccountVkImageButtonWrapper);
        assertTrue(choose instanceof ChooseUserNameActivity);
        assertEquals(LocalVkAccount.USER_ID, choose.getIntent().getStringExtra("vk_id"));
        finishFirstLogin(main, choose, "Vkontaktor");

        // The language chosen in that login is the app's, not the device's: VK is still offered.
        new DatabaseHandler(RuntimeEnvironment.getApplication()).clearSettings();
        final Activity again = launch();
        assertEquals(1, ((ViewGroup) again.findViewById(R.id.newAccountVkImageButtonWrapper)).getChildCount());
    }

    /** Taps the sign-in button in the wrapper, picks the language, and follows the next screen. */
    private static Activity signIn(Activity main, int wrapper) {
        ((ViewGroup) main.findViewById(wrapper)).getChildAt(0).performClick();
        final Activity language = followNext();
        assertTrue(language instanceof SelectLanguageCarouselActivity);
        language.findViewById(R.id.languageSelectButton).performClick();
        returnResult(main, language);
        // After the language is returned, the sign-in request has to finish before the next screen
        // is started.
        settle();
        return followNext();
    }

    /**
     * Submits the chosen name, then checks that the game table shows it and that the main screen
     * closes once the chooser's result is returned.
     */
    private static void finishFirstLogin(Activity main, Activity choose, String name) {
        type(choose, R.id.chooseNameEditText, name);
        choose.findViewById(R.id.chooseNameButton).performClick();
        settle();
        final Activity table = followNext();
        assertTrue(table instanceof GameTableActivity);
        assertTrue(texts(table.getWindow().getDecorView()).contains(name));
        returnResult(main, choose);
        assertTrue(main.isFinishing());
    }
}
