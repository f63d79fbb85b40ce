/*
 * Resets the shared API client and starts a StandInServer, signs up, presses the first child of
 * the corner wrapper, and reads the server's recorded events through reflection on its private
 * state. It then walks the new-game screens to Classic and checks the Facebook events logged after
 * that point.
 */
package se.brisatra.quizkampen.helpers.bigquery;

import static org.junit.Assert.assertTrue;

import android.view.ViewGroup;
import android.widget.ListView;

import com.facebook.appevents.AppEventsLogger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

import se.brisatra.quizkampen.act.gametable.GameTableActivity;
import se.brisatra.quizkampen.base.R;
import se.brisatra.quizkampen.testsupport.AppDriver;
import server.StandInServer;

/** Analytics: BigQuery events reach the server's events endpoint, Facebook app events the SDK stand-in. */
@RunWith(RobolectricTestRunner.class)
public class EventsTest {

    @Test
    public void eventsArePostedAndRecorded() {
        se.brisatra.quizkampen.connection.client.QkGaeApiClient.resetClient(
                org.robolectric.RuntimeEnvironment.getApplication());
        final StandInServer server = StandInServer.start(AppDriver.PORT);
        try {
            final GameTableActivity table = (GameTableActivity) AppDriver.signUp("Alice", "secret");
            ((ViewGroup) table.findViewById(R.id.cornerWrapper)).getChildAt(0).performClick();
            AppDriver.settle();
            // The private mState field and its events member are read by reflection, and
            // String.valueOf turns them into text whatever their type, so the checks are substring
            // matches on the JSON name fields.
            final String posted = String.valueOf((Object) ReflectionHelpers.getField(
                    ReflectionHelpers.getField(server, "mState"), "events"));
            assertTrue(posted, posted.contains("\"name\":\"corner_shown\""));
            assertTrue(posted, posted.contains("\"name\":\"corner_pressed\""));

            // Counted first so the subList below leaves out events logged during sign-up or
            // earlier, and only the Classic click can supply the match.
            final int before = AppEventsLogger.getLoggedEvents().size();
            AppDriver.clickText("Start a new game");
            final ListView rows = (ListView) AppDriver.followNext().findViewById(R.id.basicList);
            AppDriver.clickRow(rows, "Random opponent");
            AppDriver.followNext();
            AppDriver.clickText("Classic");
            final List<String> logged = AppEventsLogger.getLoggedEvents();
            assertTrue(logged.toString(), String.valueOf(logged.subList(before, logged.size())).contains("EVENT_STARTED_GAME"));
        } finally {
            server.stop();
        }
    }
}
