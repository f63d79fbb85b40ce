/*
 * Drives the app with the AppDriver helpers against the server rule. The TV app's requests are
 * built as ACTION_SEND intents with a custom MIME type, resolved through the manifest to the
 * activity that declares them, and then started. The first test takes one user through get_tv
 * before login, after sign-up with acceptance, a second acceptance and a refusal, and then
 * give_tv. The second test checks that TvHelper.openTvApp opens the store page until a launcher
 * activity exists for the package, and launches that activity once it does.
 */
package se.brisatra.quizkampen.act.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static se.brisatra.quizkampen.testsupport.AppDriver.*;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.util.Locale;

import se.brisatra.quizkampen.act.gametable.TvHelper;
import se.brisatra.quizkampen.act.login.MainActivity;
import se.brisatra.quizkampen.base.R;
import se.brisatra.quizkampen.database.DatabaseHandler;
import se.brisatra.quizkampen.models.User;
import se.brisatra.quizkampen.testsupport.AppDriver;
import se.brisatra.quizkampen.testsupport.RemotePlayer;

/**
 * The TV app's requests to this app (ACTION_SEND with the types the manifest declares), and the
 * phone opening the TV app.
 */
@RunWith(RobolectricTestRunner.class)
public class TvActivityTest {

    /**
     * As an ExternalResource, the server is set up by JUnit before each test and torn down after
     * it. signUp and RemotePlayer work against it.
     */
    @Rule
    public ExternalResource server = AppDriver.server();

    /** The request as the TV app sends it, resolved through the manifest. */
    private static Activity request(String type) {
        Intent send = new Intent(Intent.ACTION_SEND).setType(type);
        // With flags 0, resolveActivity asks which manifest entry accepts ACTION_SEND with this
        // type. A null answer fails the assertion below, with the type as the message.
        ResolveInfo target = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(send, 0);
        assertNotNull(type, target);
        // Setting the component makes the intent explicit, so start launches exactly the resolved
        // activity.
        send.setComponent(new ComponentName(target.activityInfo.packageName, target.activityInfo.name));
        return start(send);
    }

    @Test
    public void getTvAnswersTheUserAndTokenAfterAskingAndGiveTvOpensTheApp() {
        // Nobody logged in yet: the app opens so that the user can log in.
        Activity early = request("application/get_tv");
        // With nobody logged in, the request ends with result code 104, and the next started
        // intent must target MainActivity.
        assertEquals(104, shadowOf(early).getResultCode());
        assertEquals(MainActivity.class.getName(), nextStartedIntent().getComponent().getClassName());

        signUp("Tove", "secret");
        // The signed-up user's id is kept so that the token answer, the local settings and the
        // server can be checked against it.
        final long tove = RemotePlayer.appUser().id;
        Activity tv = request("application/get_tv");
        assertTrue(screenTexts(tv).contains(tv.getString(R.string.itv_allow_tv_login_mess)));
        // The button is found by its upper-cased label. Locale.ENGLISH keeps that case mapping
        // independent of the device's default locale.
        clickText(tv.getString(R.string.general_yes).toUpperCase(Locale.ENGLISH));
        settle();
        ShadowActivity answered = shadowOf(tv);
        assertEquals(Activity.RESULT_OK, answered.getResultCode());
        // getLongExtra falls back to 0 when feoUserId is absent, and 0 would then fail the
        // comparison with tove.
        long userId = answered.getResultIntent().getLongExtra("feoUserId", 0);
        String token = answered.getResultIntent().getStringExtra("feoTvToken");
        // The token handed to the TV must also be the one stored on the local user row, which the
        // comparison two lines down checks.
        User tvUser = new DatabaseHandler(tv).getUser(userId);
        assertNotNull(token);
        assertEquals(token, tvUser.getTvToken());
        // The logged-in user gets the token and stays logged in, on the phone and on the server.
        assertEquals(tove, userId);
        assertEquals(tove, new DatabaseHandler(tv).getSettings().getCurrentUserID());
        assertEquals(tove, RemotePlayer.appUser().id);

        // The token now stored is handed out again without a new one.
        Activity again = request("application/get_tv");
        screenTexts(again);
        clickText(again.getString(R.string.general_yes).toUpperCase(Locale.ENGLISH));
        // The second acceptance must return the same id and the same token as the first.
        assertEquals(userId, shadowOf(again).getResultIntent().getLongExtra("feoUserId", 0));
        assertEquals(token, shadowOf(again).getResultIntent().getStringExtra("feoTvToken"));

        // Refusing answers nothing.
        Activity refused = request("application/get_tv");
        screenTexts(refused);
        clickText(refused.getString(R.string.general_no).toUpperCase(Locale.ENGLISH));
        // A refusal finishes the activity with RESULT_CANCELED.
        assertTrue(refused.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(refused).getResultCode());

        // A user given to the TV: the app opens, pending the login.
        Activity give = request("application/give_tv");
        // give_tv yields the same result code 104 and MainActivity start even though a user is now
        // logged in.
        assertEquals(104, shadowOf(give).getResultCode());
        assertEquals(MainActivity.class.getName(), nextStartedIntent().getComponent().getClassName());
    }

    @Test
    public void openTvAppLaunchesTheInstalledAppElseItsStorePage() {
        Activity phone = Robolectric.buildActivity(Activity.class).setup().get();
        // No launcher activity is known for the package yet, so the call starts ACTION_VIEW on the
        // market details URI built from the package name.
        TvHelper.openTvApp(phone, "tv.example.quiz");
        Intent store = shadowOf(phone).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals(Uri.parse("market://details?id=tv.example.quiz"), store.getData());

        // This launcher intent, registered with the shadow package manager, makes the package look
        // installed for the second call.
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage("tv.example.quiz");
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "tv.example.quiz";
        info.activityInfo.name = "tv.example.quiz.Start";
        shadowOf(phone.getPackageManager()).addResolveInfoForIntent(launcher, info);
        TvHelper.openTvApp(phone, "tv.example.quiz");
        Intent opened = shadowOf(phone).getNextStartedActivity();
        // Once the package resolves, the started intent targets the registered activity by class
        // name instead of the store.
        assertEquals("tv.example.quiz.Start", opened.getComponent().getClassName());
    }
}
