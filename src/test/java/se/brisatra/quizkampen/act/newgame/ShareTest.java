/*
 * Checks the share screen reached through "Invite friends". Fake apps are installed into
 * Robolectric's package manager, each with one activity that accepts plain-text ACTION_SEND; the
 * test then reads the list ShareActivity shows and clicks its rows. Clicking an app row must start
 * that app's activity with the invitation text. Clicking the Facebook row must send a game request
 * through the local Facebook classes instead of starting any activity. The Facebook token is reset
 * after each test because it outlives a single test.
 */
package se.brisatra.quizkampen.act.newgame;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.widget.ListView;

import com.facebook.AccessToken;
import com.facebook.LocalFacebookAccount;
import com.facebook.LocalLogin;
import com.facebook.share.widget.GameRequestDialog;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import se.brisatra.quizkampen.base.R;
import se.brisatra.quizkampen.testsupport.AppDriver;

/** "Invite friends" on NewGameActivity: ShareActivity's list of share targets and the Facebook game request. */
@RunWith(RobolectricTestRunner.class)
public class ShareTest {

    /**
     * JUnit starts AppDriver's server before each test method and stops it after.
     */
    @Rule
    public ExternalResource server = AppDriver.server();

    @After
    public void signOutOfFacebook() {
        // The stand-in's token lives for the process: later tests start signed out.
        AccessToken.setCurrentAccessToken(null);
    }

    @Test
    public void sharesThroughAnAppAndSendsAFacebookGameRequest() {
        final Context context = RuntimeEnvironment.getApplication();
        // All three packages accept plain-text sends and get platform strings as labels; the test
        // expects the first app's label to be listed and the second's not, so the list is not
        // simply every matching app.
        final String appLabel = installShareApp("com.whatsapp", android.R.string.copy);
        final String notesLabel = installShareApp("com.example.notes", android.R.string.paste);
        installShareApp("com.facebook.katana", android.R.string.cut);
        // Signs in to Facebook with the user_friends permission before the app starts; the request
        // checked at the end must go to LocalFacebookAccount.friendIds().
        LocalLogin.signIn(Collections.singleton("user_friends"));

        AppDriver.signUp("Alice", "secret");
        AppDriver.clickText("Start a new game");
        final Activity newGame = AppDriver.followNext();
        AppDriver.clickRow((ListView) newGame.findViewById(R.id.basicList), "Invite friends");
        final Activity share = AppDriver.followNext();
        assertTrue(share instanceof ShareActivity);

        final ListView list = (ListView) share.findViewById(R.id.basicList);
        final List<String> rows = new ArrayList<>();
        for (android.view.View row : AppDriver.rows(list)) {
            rows.addAll(AppDriver.texts(row));
        }
        final String fbRow = context.getString(R.string.fb_invite_friends);
        // Both the installed app and the row titled by fb_invite_friends must be present.
        assertTrue(rows.toString(), rows.contains(appLabel) && rows.contains(fbRow));
        assertFalse(rows.toString(), rows.contains(notesLabel));

        AppDriver.clickRow(list, appLabel);
        // The expected component is the one installShareApp registered: the package name plus
        // ".Share".
        final Intent sent = AppDriver.nextStartedIntent();
        assertEquals(new ComponentName("com.whatsapp", "com.whatsapp.Share"), sent.getComponent());
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        // The share text must carry the signed-up player's name.
        assertEquals("Hi! Challenge me, Alice, in the quiz game: http://localhost:8099/app",
                sent.getStringExtra(Intent.EXTRA_TEXT));

        // Kept so assertNotSame can prove this click produced a new result rather than one left
        // over from an earlier send.
        final GameRequestDialog.Result before = GameRequestDialog.lastSent();
        AppDriver.clickRow(list, fbRow);
        // The Facebook row starts no activity; its request goes out through GameRequestDialog
        // instead.
        assertEquals(null, AppDriver.nextStartedIntent());
        final GameRequestDialog.Result request = GameRequestDialog.lastSent();
        assertNotNull(request);
        assertNotSame(before, request);
        assertEquals(LocalFacebookAccount.friendIds(), request.getRequestRecipients());
    }

    @Test
    public void listsAnAppWhoseLabelIsPlainText() {
        // A label resource of 0 makes the package manager fall back to the plain label, which
        // installShareApp then returns.
        installShareApp("com.whatsapp", 0, "WhatsApp");

        AppDriver.signUp("Alice", "secret");
        AppDriver.clickText("Start a new game");
        final Activity newGame = AppDriver.followNext();
        AppDriver.clickRow((ListView) newGame.findViewById(R.id.basicList), "Invite friends");
        final Activity share = AppDriver.followNext();

        final List<String> rows = new ArrayList<>();
        for (android.view.View row : AppDriver.rows((ListView) share.findViewById(R.id.basicList))) {
            rows.addAll(AppDriver.texts(row));
        }
        assertTrue(rows.toString(), rows.contains("WhatsApp"));
    }

    private static String installShareApp(String packageName, int labelRes) {
        return installShareApp(packageName, labelRes, null);
    }

    /**
     * Installs an app with one activity that takes plain-text shares; returns its label, the
     * resource's or else the plain one.
     */
    private static String installShareApp(String packageName, int labelRes, String plainLabel) {
        final Context context = RuntimeEnvironment.getApplication();
        final ApplicationInfo app = new ApplicationInfo();
        app.packageName = packageName;
        // PackageManager.getApplicationLabel prefers nonLocalizedLabel when it is set and
        // otherwise loads labelRes.
        app.labelRes = labelRes;
        app.nonLocalizedLabel = plainLabel;
        final PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = app;
        shadowOf(context.getPackageManager()).installPackage(info);
        final ComponentName activity = new ComponentName(packageName, packageName + ".Share");
        // The activity is named after the package plus ".Share", the component the send intent is
        // expected to target.
        shadowOf(context.getPackageManager()).addActivityIfNotPresent(activity);
        final IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
        try {
            // addDataType throws a checked exception for a malformed type; it is rethrown as
            // AssertionError so callers need no throws clause.
            filter.addDataType("text/plain");
        } catch (IntentFilter.MalformedMimeTypeException e) {
            throw new AssertionError(e);
        }
        shadowOf(context.getPackageManager()).addIntentFilterForActivity(activity, filter);
        // Returns the label the list should show: the resource string when labelRes is non-zero,
        // otherwise plainLabel, which is null when called through the two-argument overload.
        return labelRes != 0 ? context.getString(labelRes) : plainLabel;
    }
}
