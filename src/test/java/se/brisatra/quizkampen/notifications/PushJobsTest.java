/*
 * Drives QkGcmListenerService with push bundles: each goes to GcmListenerService.deliver, the
 * service it starts is created by hand, and the test waits for the broadcast that ends its work.
 * The last broadcast's action shows whether the whole game table or single games refresh.
 * Notifications are looked up by id in the shadow NotificationManager. A third test runs the
 * registration service after sign-up and polls until the token is marked uploaded.
 */
package se.brisatra.quizkampen.notifications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static se.brisatra.quizkampen.testsupport.AppDriver.settle;
import static se.brisatra.quizkampen.testsupport.AppDriver.signUp;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.google.android.gms.gcm.GcmListenerService;
import com.google.android.gms.iid.InstanceID;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import se.brisatra.quizkampen.database.DatabaseHandler;
import se.brisatra.quizkampen.helpers.QkSettingsHelper;
import se.brisatra.quizkampen.testsupport.AppDriver;

/** Push: each kind of message becomes its notification and refresh broadcast; the token reaches the server. */
@RunWith(RobolectricTestRunner.class)
public class PushJobsTest {

    /**
     * The user JSON that start_game and challenge_friend messages carry in their user extra.
     */
    private static final String USER = "{\"user_id\":1001,\"name\":\"QuizBot Alva\",\"avatar_code\":\"\"}";

    @Rule
    public final ExternalResource server = AppDriver.server();

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void eachKindOfMessageBecomesItsNotificationAndRefresh() throws Exception {
        deliver(message("Your turn", null, "0"));
        final Notification plain = notification(QkGcmListenerService.NOTIFICATION_ID);
        assertEquals("Your turn", shadowOf(plain).getContentText().toString());
        // A message with no action and game id 0 refreshes the whole table rather than single
        // games.
        assertEquals(GameTable.ALL, lastRefresh());

        final Bundle start = message("Alva started a game", "start_game", "17");
        start.putString("user", USER);
        deliver(start);
        assertNotNull(notification(QkNotificationFactory.ID_FACEBOOK_INVITE_NOTIFICATION));
        assertEquals(GameTable.ONE, lastRefresh());
        // The g extra, sent as the string 17, is queued as a long in the game refresh list kept in
        // settings.
        assertEquals(17L, QkSettingsHelper.getGameRefreshList(app).getLong(0));

        final Bundle challenge = message("Alva challenges you", "challenge_friend", null);
        challenge.putString("user", USER);
        deliver(challenge);
        assertNotNull(notification(QkNotificationFactory.ID_CHALLENGE_FRIEND));

        final Bundle quiz = message("Play this month's quiz", "monthly_quiz_invite", null);
        quiz.putString("quiz_id", "5");
        quiz.putString("user_name", "Alva");
        quiz.putString("quiz_name", "June quiz");
        quiz.putString("quiz_color", "#3366cc");
        deliver(quiz);
        assertNotNull(notification(QkNotificationFactory.ID_INVITE_TO_MONTHLY_QUIZ));

        // With notifications off nothing shows, but the game table is still told to refresh.
        QkSettingsHelper.toggleNotification(app);
        // Old notifications and recorded broadcasts are cleared first, so the checks below see
        // only what the silent message does.
        manager().cancelAll();
        shadowOf(app).clearBroadcastIntents();
        deliver(message("Silent", null, null));
        assertNull(notification(QkGcmListenerService.NOTIFICATION_ID));
        assertEquals(GameTable.ALL, lastRefresh());
    }

    @Test
    public void aLaterChallengeLeavesTheStartedGameNotificationItsOwnEvent() throws Exception {
        final Bundle start = message("Alva started a game", "start_game", "17");
        start.putString("user", USER);
        deliver(start);
        final Bundle challenge = message("Alva challenges you", "challenge_friend", null);
        challenge.putString("user", USER);
        deliver(challenge);
        // getSavedIntent returns the intent inside the notification's content PendingIntent, and
        // its extra names the analytics event sent on a click.
        final Intent opened = shadowOf(notification(QkNotificationFactory.ID_FACEBOOK_INVITE_NOTIFICATION).contentIntent).getSavedIntent();
        assertEquals("facebook_friend_push_clicked", opened.getStringExtra(QkNotificationFactory.KEY_BIGQUERY_EVENT_NAME));
    }

    @Test
    public void theRegistrationServiceHandsThePushTokenToTheServer() throws Exception {
        final Activity table = signUp("Pushed", "pw");
        final long userId = table.getIntent().getLongExtra(DatabaseHandler.KEY_USER_ID, 0);
        // As the game table asks for it once it shows.
        final Intent started = new Intent(table, QkRegistrationIntentService.class);
        Robolectric.buildService(QkRegistrationIntentService.class, started).create().startCommand(0, 1);
        // Runs up to 20 settle rounds until the upload flag is set, because the upload finishes
        // asynchronously; the asserts below still fail if it never does.
        for (int i = 0; i < 20 && !QkSettingsHelper.isRegIdUploaded(app, userId); i++) {
            settle();
        }
        // The stored registration id must equal the token InstanceID returns for the app when
        // called with null arguments.
        assertEquals(InstanceID.getInstance(app).getToken(null, null, null), QkSettingsHelper.getRegId(app, userId));
        assertTrue(QkSettingsHelper.isRegIdUploaded(app, userId));
    }

    private enum GameTable { ALL, ONE }

    /**
     * Builds the extras a push would carry; action and game id are left out when null, and the
     * game id is a string.
     */
    private static Bundle message(String text, String action, String game) {
        final Bundle data = new Bundle();
        data.putString("message_text", text);
        if (action != null) data.putString("action", action);
        if (game != null) data.putString("g", game);
        return data;
    }

    /** Sends the message through the push stand-in and runs the listener service it starts. */
    private void deliver(Bundle data) throws InterruptedException {
        // Taken before delivery so the wait loop can tell when the service's broadcast has
        // arrived.
        final int before = shadowOf(app).getBroadcastIntents().size();
        assertTrue(GcmListenerService.deliver(app, "sender", data));
        final Intent intent = shadowOf(app).getNextStartedService();
        Robolectric.buildService(QkGcmListenerService.class, intent).create().startCommand(0, 1);
        // The listener runs on its worker thread and ends with the refresh broadcast.
        for (int i = 0; i < 100 && shadowOf(app).getBroadcastIntents().size() == before; i++) {
            Thread.sleep(20);
        }
        settle();
    }

    /**
     * Reads only the latest broadcast; any other action fails the test with that action as the
     * message.
     */
    private GameTable lastRefresh() {
        final List<Intent> sent = shadowOf(app).getBroadcastIntents();
        final String action = sent.get(sent.size() - 1).getAction();
        if ("se.brisatra.quizkampen.REFRESH_GAMETABLE".equals(action)) return GameTable.ALL;
        if ("se.brisatra.quizkampen.REFRESH_GAMES".equals(action)) return GameTable.ONE;
        throw new AssertionError(action);
    }

    private NotificationManager manager() {
        return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * Returns null when no notification with that id is posted, which the notifications-off check
     * relies on.
     */
    private Notification notification(int id) {
        return shadowOf(manager()).getNotification(id);
    }
}
