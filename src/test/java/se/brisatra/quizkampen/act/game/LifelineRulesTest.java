/*
 * Checks the answer screen's lifeline rules under Robolectric: how 50/50 and guard change a set of
 * alternative buttons, how the more-time lifeline refills a timer view, and how the lifeline
 * helper chooses between a free use and coins. The button tests build a four-alternative question
 * and its buttons through the two static helpers and apply a lifeline. The buttons then copy what
 * happened into a QkLifeline record added to the question. The timer test moves the main looper's
 * clock by hand, so each idle call is elapsed play time.
 */
package se.brisatra.quizkampen.act.game;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import se.brisatra.quizkampen.adapters.QkLifelineHelper;
import se.brisatra.quizkampen.helpers.QkSettingsHelper;
import se.brisatra.quizkampen.modelinterfaces.Alternative;
import se.brisatra.quizkampen.models.QkCoins;
import se.brisatra.quizkampen.models.QkGame;
import se.brisatra.quizkampen.models.QkLifeline;
import se.brisatra.quizkampen.models.QkLifelineViewData;
import se.brisatra.quizkampen.models.QkQuestion;
import se.brisatra.quizkampen.models.User;
import se.brisatra.quizkampen.views.tutorial.TutorialSeenStore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The lifeline rules the answer screen applies: 50/50, guard, more time and what they cost.
 */
@RunWith(RobolectricTestRunner.class)
public class LifelineRulesTest {

    /**
     * Builds a question with four alternatives labelled and numbered by index 0 to 3; the tests
     * rely on alternative 0 being the right answer, as the later contains(0) checks show.
     */
    private static QkQuestion question(Context context) {
        ArrayList<Alternative> alternatives = new ArrayList<>();
        for (int i = 0; i < 4; i++) {
            alternatives.add(new QuestionAlternative("alternative " + i, i));
        }
        return new QkQuestion(context, "question", alternatives, "", 1, 7, "", 0, null, 20f, null, null, null);
    }

    /**
     * Lays the question's alternatives out on a button set of fixed sizes whose click listener
     * does nothing, so taps change nothing outside the buttons themselves.
     */
    private static AlternativeButtons buttons(Context context, QkQuestion question) {
        AlternativeButtons buttons = new AlternativeButtons(context, 1000, 600, 40, 900, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        }, false);
        buttons.setAlternatives(question);
        return buttons;
    }

    @Test
    public void fiftyFiftyRemovesTwoWrongAlternatives() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        QkQuestion question = question(activity);
        AlternativeButtons buttons = buttons(activity, question);
        // Gives the crack animations a parent layout before showShake is called on the buttons.
        buttons.addLifeLineCrackAnimations(new FrameLayout(activity));

        buttons.showShake();

        // Counts the buttons flagged as removed; each one must be a wrong answer and have its
        // background disabled, so it can no longer be picked.
        int removed = 0;
        for (AlternativeButton button : buttons.getButtons()) {
            if (button.lifeline5050Removed) {
                removed++;
                assertFalse("the right answer stays", button.isCorrect());
                assertFalse(button.getAlternativeBackgroundView().isEnabled());
            }
        }
        assertEquals(2, removed);

        // Type 1 is the 50/50, the same index the coin test uses in its free-lifeline list;
        // setLifelineInformation then writes the removed alternatives into this record.
        QkLifeline lifeline = new QkLifeline();
        lifeline.type = 1;
        question.addMyLifeline(lifeline);
        buttons.setLifelineInformation(question);
        assertEquals(2, lifeline.removed.size());
        // Alternative 0 is the right answer, so it must not be among the two recorded removals.
        assertFalse(lifeline.removed.contains(0));
    }

    @Test
    public void guardCountsEitherOfTwoPicks() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        QkQuestion question = question(activity);
        AlternativeButtons buttons = buttons(activity, question);
        // With guard active a player gets two picks, and answeredCorrect holds if either picked
        // button is the correct one.
        buttons.showGuard();

        // Takes the first incorrect button as the first, wrong guarded pick.
        AlternativeButton wrong = null;
        for (AlternativeButton button : buttons.getButtons()) {
            if (!button.isCorrect()) {
                wrong = button;
                break;
            }
        }
        wrong.setLifelineGuardedSelected(true);
        assertFalse("one wrong pick", buttons.answeredCorrect());
        buttons.getCorrectButton().setLifelineGuardedSelected(true);
        assertTrue("the second pick is the right one", buttons.answeredCorrect());

        // Type 3 is the guard; the record gets both picks, one of them alternative 0, the right
        // answer.
        QkLifeline lifeline = new QkLifeline();
        lifeline.type = 3;
        question.addMyLifeline(lifeline);
        buttons.setLifelineInformation(question);
        assertEquals(2, lifeline.guarded.size());
        assertTrue(lifeline.guarded.contains(0));

        // Clearing the active lifelines drops the guarded picks, so the same buttons no longer
        // count as answered right.
        buttons.resetActiveLifelines();
        assertFalse(buttons.answeredCorrect());
    }

    @Test
    public void moreTimeFillsTheClockAgain() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // A one-element array lets the anonymous listener raise a count that the test reads
        // afterwards.
        final int[] timeOuts = {0};
        TimerView timer = new TimerView(activity, 40, new TimerViewListener() {
            @Override
            public void timerHasTimedOut() {
                timeOuts[0]++;
            }
        });
        activity.setContentView(timer);

        // Timeline: start at 10 s, run 8 s leaving 2 s, the lifeline refills to 10 s, run 8 s more
        // leaving 2 s with no timeout; 2.5 s more passes the end and gives one timeout.
        timer.startTimer(10000);
        ShadowLooper.idleMainLooper(8000, TimeUnit.MILLISECONDS);
        timer.doLifelineTime();
        ShadowLooper.idleMainLooper(8000, TimeUnit.MILLISECONDS);
        assertEquals("10 s again after the lifeline", 0, timeOuts[0]);
        ShadowLooper.idleMainLooper(2500, TimeUnit.MILLISECONDS);
        assertEquals(1, timeOuts[0]);
        // Time spent is 8 + 10 = 18 s, not the 18.5 s idled, because the clock stops at the moment
        // it ran out.
        assertEquals("the clock stops where it ran out", 18f, timer.getTimeSpentInFloat(), 0.1f);

        // A paused clock doesn't run out.
        timer.startTimer(1000);
        // Paused right after a 1 s start, 5 s of idling fires nothing; after chargeTimer the 1.5 s
        // idle passes the end and brings the second timeout.
        timer.pauseTimer();
        ShadowLooper.idleMainLooper(5000, TimeUnit.MILLISECONDS);
        assertEquals(1, timeOuts[0]);
        timer.chargeTimer();
        ShadowLooper.idleMainLooper(1500, TimeUnit.MILLISECONDS);
        assertEquals(2, timeOuts[0]);
    }

    @Test
    public void freeUseComesFirstThenCoinsPayTheCost() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The coin tutorial is seen, so the whole balance shows.
        for (int i = 0; i < 10; i++) {
            TutorialSeenStore.setTutorialSeen(context, 4);
        }
        User user = new User(1, "me", "", null);
        QkCoins coins = new QkCoins();
        // 100 coins against a cost of 60 allow exactly one paid use: 100 - 60 leaves 40, which is
        // below 60.
        coins.nCoins = 100;
        user.setCoins(coins);
        // Index = lifeline type; one free 50/50, none of the rest.
        ArrayList<Integer> free = new ArrayList<>(Arrays.asList(-1, 1, 0, 0, 0));
        // The free list and a copy of it go in as two separate lists, so a debit on one leaves the
        // other as it was.
        QkGame game = new QkGame(5, new ArrayList<QkRound>(), new User(2, "opponent", "", null), true, 6, 0,
                false, 0, 1, false, 1, "", "", 0, free, new ArrayList<>(free), false, null, null, null);
        QkLifelineViewData fiftyFifty = new QkLifelineViewData();
        fiftyFifty.setType(1);
        fiftyFifty.setData(new JSONObject().put("cost", 60));
        QkSettingsHelper settings = null;
        QkLifelineHelper helper = new QkLifelineHelper(user, game);

        // Order traced through the helper: a free use left wins first; once debitFree sets it to
        // 0, 100 coins cover the cost of 60; once debitCoins leaves 40, the coins fall short.
        assertEquals(QkLifelineHelper.LifelineUseCode.FREE_LIFELINE, helper.canUseLifeline(fiftyFifty, null, context, settings));
        helper.debitFree(fiftyFifty);
        assertEquals(0, (int) game.getMyFreeLifelines().get(1));

        assertEquals(QkLifelineHelper.LifelineUseCode.SUFFICIENT_COINS, helper.canUseLifeline(fiftyFifty, null, context, settings));
        helper.debitCoins(fiftyFifty);
        assertEquals(40, user.getCurrentCoins(context, settings));
        assertEquals(QkLifelineHelper.LifelineUseCode.INSUFFICIENT_COINS, helper.canUseLifeline(fiftyFifty, null, context, settings));

        QkQuestion question = question(context);
        // Any lifeline already on the question blocks another, even a default-built record, and
        // this check wins over the coin check, since 40 coins alone would give INSUFFICIENT_COINS.
        question.addMyLifeline(new QkLifeline());
        assertEquals("one lifeline per question", QkLifelineHelper.LifelineUseCode.ALREADY_USED_ON_QUESTION,
                helper.canUseLifeline(fiftyFifty, question, context, settings));
    }
}
