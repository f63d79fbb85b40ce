/*
 * Exercises QkLifelineHelper against a Game and a Question built as java.lang.reflect.Proxy
 * instances. Each proxy answers only the methods the helper calls and throws for any other. The
 * helper reads and writes the shared myFree list through getMyFreeLifelines, and adds coin changes
 * to gameUnsyncedCoins through updateUnsyncedCoins. This lets the test read what a debit wrote.
 */
package se.brisatra.quizkampen.adapters;

import android.app.Application;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;

import se.brisatra.quizkampen.helpers.QkSettingsHelper;
import se.brisatra.quizkampen.modelinterfaces.Game;
import se.brisatra.quizkampen.modelinterfaces.Question;
import se.brisatra.quizkampen.models.QkLifeline;
import se.brisatra.quizkampen.models.QkLifelineViewData;
import se.brisatra.quizkampen.models.User;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class QkLifelineHelperTest {

    private Application context;
    private QkSettingsHelper settings;
    private User user;
    /** Free uses left, indexed by lifeline type (index 0 unused): type 1 is spent, type 2 has one. */
    private ArrayList<Integer> myFree;
    private long[] gameUnsyncedCoins;
    private Game game;
    private ArrayList<QkLifeline> usedOnQuestion;
    private Question question;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        settings = new QkSettingsHelper(0, 0, 0, 0, 0, null, 1, 0, 0, null, null, null, null, null,
                null, 0, 0, 0, true, 0, 0, false, false, false, false, false, false, 1f, 0);
        user = new User(1, "me", "", null);
        // The user starts with 100 coins; the 60-coin debit later leaves 40.
        user.setCoins(100, 0, 0);
        // Index 0 and type 3 hold -1, type 1 holds 0, type 2 holds 1 and type 4 holds 0.
        // hasFreeLifeline(3) is false for the -1 entry.
        myFree = new ArrayList<>(Arrays.asList(-1, 0, 1, -1, 0));
        gameUnsyncedCoins = new long[1];
        // Any method outside the handled names throws UnsupportedOperationException with that
        // name, so an unexpected call by the helper fails the test.
        game = (Game) Proxy.newProxyInstance(Game.class.getClassLoader(), new Class<?>[]{Game.class}, new InvocationHandler() {
            @Override
            public Object invoke(Object proxy, Method method, Object[] args) {
                switch (method.getName()) {
                    case "getMyFreeLifelines":
                        // The same list object is returned on every call, so the helper's writes
                        // are visible to the test.
                        return myFree;
                    case "getOpponentFreeLifelines":
                        // The opponent gets a new list on each call, and its offered types hold
                        // zero uses.
                        return new ArrayList<>(Arrays.asList(-1, 0, 0, -1, 0));
                    case "updateUnsyncedCoins":
                        // The boxed Long argument is added up, so a 60-coin debit leaves -60 here.
                        gameUnsyncedCoins[0] += (Long) args[0];
                        return null;
                    default:
                        throw new UnsupportedOperationException(method.getName());
                }
            }
        });
        usedOnQuestion = new ArrayList<>();
        question = (Question) Proxy.newProxyInstance(Question.class.getClassLoader(), new Class<?>[]{Question.class}, new InvocationHandler() {
            @Override
            public Object invoke(Object proxy, Method method, Object[] args) {
                // The list starts empty; adding one lifeline later makes the question count as
                // already helped.
                if (method.getName().equals("getMyLifelines")) return usedOnQuestion;
                throw new UnsupportedOperationException(method.getName());
            }
        });
    }

    private static QkLifelineViewData lifeline(int type, long cost) throws Exception {
        QkLifelineViewData data = new QkLifelineViewData();
        data.setType(type);
        // The helper reads the price from this JSON under the key "cost".
        data.setData(new JSONObject().put("cost", cost));
        return data;
    }

    /** A free use first; once it is spent, coins; too few coins; one lifeline per question. */
    @Test
    public void freeLifelineThenCoinsThenNotEnough() throws Exception {
        QkLifelineHelper helper = new QkLifelineHelper(user, game);
        QkLifelineViewData stats = lifeline(2, 60);

        // Type 2 still has one free use, so it is offered for free before coins are considered.
        assertEquals(QkLifelineHelper.LifelineUseCode.FREE_LIFELINE, helper.canUseLifeline(stats, question, context, settings));
        helper.debitFree(stats);
        // debitFree takes type 2 from 1 to 0, after which no type has a free use left.
        assertEquals(Integer.valueOf(0), myFree.get(2));
        assertFalse(helper.hasAnyFreeLifelines(false));

        assertEquals(QkLifelineHelper.LifelineUseCode.SUFFICIENT_COINS, helper.canUseLifeline(stats, question, context, settings));
        helper.debitCoins(stats);
        // 100 - 60 = 40 on the user, and the game records the same 60 as an unsynced -60.
        assertEquals(40, user.getCurrentCoins(context, settings));
        assertEquals(-60, gameUnsyncedCoins[0]);

        // 40 coins are fewer than the cost of 60.
        assertEquals(QkLifelineHelper.LifelineUseCode.INSUFFICIENT_COINS, helper.canUseLifeline(stats, question, context, settings));

        usedOnQuestion.add(new QkLifeline());
        // Type 4 costs 0, yet the answer is ALREADY_USED_ON_QUESTION, so the one-per-question
        // check wins over the price.
        assertEquals(QkLifelineHelper.LifelineUseCode.ALREADY_USED_ON_QUESTION, helper.canUseLifeline(lifeline(4, 0), question, context, settings));
    }

    /** The tutorials ask about the whole set: all offered types free, one type, anyone's. */
    @Test
    public void freeLifelineQuestions() {
        QkLifelineHelper helper = new QkLifelineHelper(user, game);
        assertFalse(helper.hasAllFreeLifelines());
        assertTrue(helper.hasFreeLifeline(2));
        assertFalse(helper.hasFreeLifeline(1));
        assertFalse(helper.hasFreeLifeline(3));
        assertTrue(helper.hasAnyFreeLifelines(false));
        assertFalse(helper.hasAnyFreeLifelines(true));

        myFree.set(1, 1);
        myFree.set(4, 2);
        // With types 1 and 4 now holding uses, every type not marked -1 has at least one use, and
        // the answer turns true.
        assertTrue(helper.hasAllFreeLifelines());
    }
}
