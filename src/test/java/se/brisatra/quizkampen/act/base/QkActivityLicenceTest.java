package se.brisatra.quizkampen.act.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;

/**
 * The licence server stand-in always refuses: every start checks the licence, each refusal is
 * retried after 5 s, and one activity instance retries at most 5 times.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class QkActivityLicenceTest {

    @Test
    public void refusedLicenceIsRetriedFiveTimesAtMost() {
        final QkActivity activity = Robolectric.buildActivity(QkActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, refusals());

        for (int i = 0; i < 10; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        }
        assertEquals(6, refusals());
        assertFalse(activity.isFinishing()); // refused, the app goes on
    }

    private static int refusals() {
        int n = 0;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("LicenseChecker")) {
            if (item.msg.startsWith("Dont allow")) n++;
        }
        return n;
    }
}
