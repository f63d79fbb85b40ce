/*
 * Builds a login envelope from a shared JSON array of games, saves it into a fresh DatabaseHandler
 * through QkGaeJsonHelper, and reloads user 1. A game added after a login counts only once login
 * runs again. Dialog texts are read back through AppDriver's window and screen helpers.
 */
package se.brisatra.quizkampen.helpers;

import android.app.Activity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import se.brisatra.quizkampen.connection.common.QkGaeJsonHelper;
import se.brisatra.quizkampen.database.DatabaseHandler;
import se.brisatra.quizkampen.models.QkGame;
import se.brisatra.quizkampen.models.User;
import se.brisatra.quizkampen.testsupport.AppDriver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The gatekeepers the new-game screens call: the free-game cap from the settings row and the
 * refusal of a second game against the same opponent. Refusals show a dialog and start no request
 * (the one-second throttle stamp stays unset).
 */
@RunWith(RobolectricTestRunner.class)
public class QkPermissionsHelperTest {

    private Activity activity;
    private DatabaseHandler db;
    private User me;
    /**
     * Shared by addGame and login and it only grows, so each later login saves every game added so
     * far.
     */
    private final JSONArray games = new JSONArray();

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        db = new DatabaseHandler(activity);
    }

    /**
     * A max_free_games of 2 is the cap that both the invite check and the premium dialog text use.
     */
    private void login() throws Exception {
        JSONObject envelope = new JSONObject()
                .put("user", new JSONObject().put("user_id", 1).put("name", "Ann").put("games", games))
                .put("settings", new JSONObject().put("max_free_games", 2));
        QkGaeJsonHelper.saveUserRequest(activity, envelope, db);
        me = db.getUser(1);
    }

    /**
     * Each game is your turn, in mode 0, with empty message, answer and category arrays; only id,
     * state and opponent vary, and state 2 games are left out of the active count.
     */
    private void addGame(long id, int state, long opponentId, String name) throws Exception {
        games.put(new JSONObject().put("game_id", id).put("state", state).put("your_turn", true).put("mode", 0).put("messages", new JSONArray())
                .put("your_answers", new JSONArray()).put("opponent_answers", new JSONArray()).put("cat_choices", new JSONArray())
                .put("your_question_types", new JSONArray()).put("opponent_question_types", new JSONArray())
                .put("opponent", new JSONObject().put("user_id", opponentId).put("name", name)));
    }

    @Test
    public void freeGameCapRefusesOverTheCap() throws Exception {
        addGame(11, 1, 2, "Bob");
        addGame(12, 0, 3, "Cid");
        addGame(13, 2, 4, "Dan"); // finished: not counted
        login();
        // Games 11 (state 1) and 12 (state 0) count and 13 (state 2) does not, giving 2, which
        // equals the cap.
        assertEquals(2, db.getNofActiveGames(me));

        // at the cap (the invitation itself is among the counted games) it goes on, silently
        QkGame invite = (QkGame) db.getGame(12, 1);
        assertTrue(QkPermissionsHelper.checkInviteGamePermission(db, me, activity, invite));
        assertTrue(AppDriver.allWindowTexts().toString(), AppDriver.allWindowTexts().isEmpty());

        addGame(14, 1, 5, "Eve");
        login();
        // Game 14 raises the active count to 3, over the cap of 2, so the same invitation is now
        // refused and the dialog names its opponent Cid.
        assertFalse(QkPermissionsHelper.checkInviteGamePermission(db, me, activity, invite));
        assertTrue(String.join("|", AppDriver.screenTexts(activity)).contains("Cid"));

        // a random game over the cap: the premium dialog with the cap, and no request started
        QkPermissionsHelper.openGameModeSelector(activity, me, db);
        assertTrue(String.join("|", AppDriver.screenTexts(activity)).contains("allows 2 games at a time"));
        assertTrue(QkPermissionsHelper.shouldStartNewGame(activity));
    }

    @Test
    public void gameWithTheSameOpponentIsRefused() throws Exception {
        addGame(21, 0, 2, "Bob");
        addGame(22, 1, 3, "Cid");
        login();

        // Game 21 is in state 0 and game 22 in state 1; the two states give different refusals, an
        // unanswered invitation and an existing game.
        assertFalse(QkPermissionsHelper.openGameModeSelector(activity, me, db.getGame(21, 1).getOpponent(), db));
        assertTrue(AppDriver.screenTexts(activity).contains("You have already invited Bob. Wait for Bob to answer."));

        assertFalse(QkPermissionsHelper.openGameModeSelector(activity, me, db.getGame(22, 1).getOpponent(), db));
        assertTrue(AppDriver.screenTexts(activity).contains("You already have a game against Cid."));
        assertTrue(QkPermissionsHelper.shouldStartNewGame(activity));
    }
}
