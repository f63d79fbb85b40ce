/*
 * Checks under Robolectric that the first game-table tutorial is marked seen only after it is
 * stepped to its end, and not when it is inserted and then removed before being shown. Both checks
 * read the record kept for TutorialGameTable1.ID, through TutorialView.isSeen and
 * TutorialSeenStore.getTutorialSeen.
 */
package se.brisatra.quizkampen.views.tutorial;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import se.brisatra.quizkampen.act.game.TutorialGameTable1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class TutorialViewTest {

    @Test
    public void aTutorialSeenOnceIsNotShownAgain() {
        // setup() takes the activity through create, start and resume, so it can serve as the
        // Context for the tutorial views.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        int id = TutorialGameTable1.ID;
        // The record must start unset; otherwise the later assertions would not show that
        // finishing the tutorial is what sets it.
        assertFalse(TutorialView.isSeen(activity, id, TutorialGameTable1.SEEN_TIME));

        // Dropped before it could be shown (as GameTableActivity does without a target): not seen.
        TutorialGameTable1 dropped = new TutorialGameTable1(activity, false, null);
        dropped.insert();
        dropped.removeAndClear();
        assertFalse(dropped.isActive());
        assertFalse(TutorialView.isSeen(activity, id, TutorialGameTable1.SEEN_TIME));

        TutorialGameTable1 tutorial = new TutorialGameTable1(activity, false, null);
        View target = new View(activity);
        tutorial.addTargetView(new TutorialTarget(target, TutorialTarget.TargetViewType.RECT, null));
        tutorial.insert();
        // The first step after show opens the one bubble, and the next step closes it.
        tutorial.show();
        tutorial.step();
        assertTrue(tutorial.isActive());
        assertEquals(View.VISIBLE, tutorial.getVisibility());

        // Its one bubble's OK ends it.
        tutorial.step();
        assertFalse(tutorial.isActive());
        // Runs the tasks posted to the main looper up to one second ahead, so the tutorial's
        // removal has happened before getParent is checked.
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
        assertNull(tutorial.getParent());

        assertTrue(TutorialView.isSeen(activity, id, TutorialGameTable1.SEEN_TIME));
        // After one finished run, the value stored for this ID must be exactly 1.
        assertEquals(1, TutorialSeenStore.getTutorialSeen(activity, id));
    }
}
