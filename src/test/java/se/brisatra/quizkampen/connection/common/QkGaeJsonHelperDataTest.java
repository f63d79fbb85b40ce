/*
 * Builds server JSON with the question, game and digits builders. The JSON goes through
 * QkGaeJsonHelper.saveUserRequest for a login envelope or gameFromJson for one game, and the
 * result is read back from a DatabaseHandler on the Robolectric application. setUp creates a new
 * handler for each test.
 */
package se.brisatra.quizkampen.connection.common;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import se.brisatra.quizkampen.act.game.QkMessage;
import se.brisatra.quizkampen.act.game.QkQuestionSet;
import se.brisatra.quizkampen.act.game.QkUserAnswerState;
import se.brisatra.quizkampen.database.DatabaseHandler;
import se.brisatra.quizkampen.modelinterfaces.Game;
import se.brisatra.quizkampen.modelinterfaces.Question;
import se.brisatra.quizkampen.models.GameState;
import se.brisatra.quizkampen.models.QkGame;
import se.brisatra.quizkampen.models.QkImageQuestion;
import se.brisatra.quizkampen.models.User;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * Server JSON (login envelope, game, question set) parsed into the models through
 * QkGaeJsonHelper, stored through DatabaseHandler and read back; and the merge of a server game
 * with unsent local answers in qk_games.
 */
@RunWith(RobolectricTestRunner.class)
public class QkGaeJsonHelperDataTest {

    private Context context;
    private DatabaseHandler db;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        db = new DatabaseHandler(context);
    }

    /**
     * q_id is 1000 + index, and cat_id is 1 + index / 9, so indexes 0-8 share category 1, 9-17
     * share category 2, and so on. Each question's stats say 40 percent answered correctly.
     */
    static JSONObject question(int index) throws Exception {
        return new JSONObject().put("q_id", 1000 + index).put("question", "Q" + index)
                .put("correct", "right" + index).put("wrong1", "w1").put("wrong2", "w2").put("wrong3", "w3")
                .put("cat_id", 1 + index / 9).put("cat_name", "Cat" + (1 + index / 9))
                .put("timestamp", "2024-01-01 10:00:00")
                .put("stats", new JSONObject().put("correct_answer_percent", 40).put("wrong1_answer_percent", 60));
    }

    /**
     * The answer and category strings become arrays with one number per character. The question
     * type arrays have the same lengths, filled with zeros via replaceAll(".", "0"). The game is
     * id 5 in state 1 with my turn, against Bob (2), with one message from 2 to 1.
     */
    static JSONObject game(String myAnswers, String opponentAnswers, String catChoices, boolean withQuestions) throws Exception {
        JSONObject game = new JSONObject().put("game_id", 5).put("state", 1).put("your_turn", true)
                .put("mode", 0).put("elapsed_min", 3)
                .put("your_answers", digits(myAnswers)).put("opponent_answers", digits(opponentAnswers))
                .put("cat_choices", digits(catChoices))
                .put("your_question_types", digits(myAnswers.replaceAll(".", "0")))
                .put("opponent_question_types", digits(opponentAnswers.replaceAll(".", "0")))
                .put("opponent", new JSONObject().put("user_id", 2).put("name", "Bob").put("avatar_code", "a1"))
                .put("messages", new JSONArray().put(new JSONObject().put("id", "m1").put("text", "hi")
                        .put("to", 1).put("from", 2).put("created_at", "2024-01-01 10:00:00")));
        // With questions, 54 plain questions are sent, plus an image question for index 3 that
        // copies question 3 under q_id 2003 and new text.
        if (withQuestions) {
            JSONArray questions = new JSONArray();
            for (int i = 0; i < 54; i++) {
                questions.put(question(i));
            }
            JSONObject image = question(3).put("q_id", 2003).put("question", "Image Q3")
                    .put("image_url", "http://localhost:8099/img.png").put("image_copyright", "me");
            game.put("questions", questions)
                    .put("image_questions", new JSONArray().put(new JSONObject().put("index", 3).put("question", image)));
        }
        return game;
    }

    private static JSONArray digits(String s) {
        JSONArray array = new JSONArray();
        for (char c : s.toCharArray()) {
            // Subtracting '0' turns each digit character into its number, for example '9' into 9.
            array.put(c - '0');
        }
        return array;
    }

    @Test
    public void anEnvelopeWithoutAUserGivesNoUserId() throws Exception {
        // Without a "user" object the returned id is 0.
        assertEquals(0, QkGaeJsonHelper.saveUserRequest(context, new JSONObject().put("settings", new JSONObject()), db));
    }

    @Test
    public void loginEnvelopeAndGameAreStoredAndReadBack() throws Exception {
        JSONObject envelope = new JSONObject()
                .put("user", new JSONObject().put("user_id", 1).put("name", "Ann").put("avatar_code", "x")
                        .put("coins", new JSONObject().put("n_coins", 50).put("n_coins_to_generate", 2))
                        .put("games", new JSONArray().put(game("019", "002", "1", true)))
                        .put("friends", new JSONArray().put(new JSONObject().put("user_id", 3).put("name", "Cid"))))
                .put("settings", new JSONObject().put("max_free_games", 5)
                        .put("lifelines", new JSONObject().put("1", new JSONObject().put("cost", 10))));

        long uid = QkGaeJsonHelper.saveUserRequest(context, envelope, db);

        assertEquals(1, uid);
        User user = db.getUser(1);
        assertEquals("Ann", user.getName());
        assertEquals(50, db.getUserCoins(1).nCoins);
        assertEquals("Cid", db.getFriends(1).get(0).getName());
        assertEquals(5, db.getSettings().getMaxFreeGames());
        // Saving the envelope also makes its user the current one in settings.
        assertEquals(1, db.getSettings().getCurrentUserID());
        assertEquals(1, db.getGames(user).size());

        QkGame game = (QkGame) db.getGameWithQuestions(5, 1);
        assertTrue(game.isHaveQuestions());
        assertEquals(GameState.MY_TURN, game.getGameState());
        // The answer and choice strings read back unchanged in server format.
        assertEquals("019", game.getMyanswersOnServerFormat());
        assertEquals("002", game.getOpponentanswersOnServerFormat());
        assertEquals("1", game.getCategoryChoicesOnServerFormat());

        // round 1 played by both with the second category; round 2's category is mine to choose
        QkQuestionSet chosen = game.getRounds().get(0).getChosenQuestionSet();
        // cat_choices "1" picks set index 1, which holds questions 3, 4 and 5. The image question
        // at index 3 replaces Q3 and keeps it as the backup.
        assertEquals(1, chosen.getIndex());
        List<Question> questions = chosen.getQuestions();
        assertTrue(questions.get(0) instanceof QkImageQuestion);
        assertEquals("Q3", ((QkImageQuestion) questions.get(0)).getBackupQuestion().getQuestion());
        assertEquals("Q4", questions.get(1).getQuestion());
        // In "019", 0 is correct, 1 is wrong and 9 is timed out. My score is therefore 1, and the
        // opponent's "002" scores 2.
        assertTrue(questions.get(0).getMyAnswer().isCorrect());
        assertTrue(questions.get(1).getMyAnswer().isWrong());
        assertEquals(QkUserAnswerState.TIMED_OUT, questions.get(2).getMyAnswer().getState());
        assertEquals(40, questions.get(1).getStats().getCorrectAnswerPercent());
        assertEquals(1, game.getMyScore());
        assertEquals(2, game.getOpponentScore());
        // Both have answered round 1's three questions and only one category is chosen, so round
        // 2's choice and the update wait on me.
        assertTrue(game.shouldChooseCategoryState());
        assertTrue(game.readyForUpdate());

        List<QkMessage> messages = db.getMessages(1, 2);
        assertEquals("hi", messages.get(0).getMessage());
        assertTrue(game.isHaveUnreadMessages());
        // Marking the 1-2 chat read clears the unread flag on the stored game.
        db.updateUnreadMessages(1, 2);
        assertFalse(((QkGame) db.getGameWithQuestions(5, 1)).isHaveUnreadMessages());

        // a later login without the game deletes it
        envelope.getJSONObject("user").put("games", new JSONArray());
        // The same envelope is saved again, now with an empty games list.
        QkGaeJsonHelper.saveUserRequest(context, envelope, db);
        assertEquals(0, db.getGames(user).size());
    }

    @Test
    public void serverStateMergesWithUnsentLocalAnswers() throws Exception {
        User user = new User(1, "Ann", "x", null);
        QkGaeJsonHelper.gameFromJson(context, game("", "012", "0", true), db, user);

        // I answer round 1 locally; the answers are saved but not uploaded
        QkGame local = (QkGame) db.getGameWithQuestions(5, 1);
        for (Question q : local.getCurrentRound().getChosenQuestionSet().getQuestions()) {
            // Alternative 0 of each question is answered, in 2 seconds each; the stored "000"
            // shows that each one counts as correct.
            q.setMyAnswer(new se.brisatra.quizkampen.act.game.QkUserAnswer(q.getAlternativ(0)), 2f);
        }
        // round 1 is complete and the next category is mine to choose, so nothing is uploaded yet
        assertTrue(local.readyForUpdate());
        db.saveGame(local);

        // a refresh that still has the old server state keeps the local answers
        QkGame merged = QkGaeJsonHelper.gameFromJson(context, game("", "012", "0", false), db, user);
        // The server still sends no answers of mine, so the three local ones are kept, both in the
        // result and in the database.
        assertEquals("000", merged.getMyanswersOnServerFormat());
        assertEquals("000", ((QkGame) db.getGameWithQuestions(5, 1)).getMyanswersOnServerFormat());

        // once the server has moved on (the opponent answered more), the server's state wins
        Game fromServer = QkGaeJsonHelper.gameFromJson(context, game("00", "01201", "01", false), db, user);
        assertEquals("00", ((QkGame) fromServer).getMyanswersOnServerFormat());

        // an invitation from the server never replaces a game already going on here
        JSONObject invitation = game("00", "01201", "01", false).put("state", 0);
        QkGame kept = QkGaeJsonHelper.gameFromJson(context, invitation, db, user);
        assertEquals(GameState.MY_TURN, kept.getGameState());
        assertNotNull(db.getGame(5, 1));
    }

    @Test
    public void aGameWithNoFreeLifelinesLeftIsRead() throws Exception {
        User user = new User(1, "Ann", "x", null);
        // Empty lifeline arrays must read as empty lists, both in the returned game and in the
        // stored one.
        JSONObject json = game("", "012", "0", true)
                .put("your_lifelines_left", new JSONArray()).put("opponent_lifelines_left", new JSONArray());

        QkGame game = QkGaeJsonHelper.gameFromJson(context, json, db, user);

        assertTrue(game.getMyFreeLifelines().isEmpty());
        assertTrue(((QkGame) db.getGameWithQuestions(5, 1)).getOpponentFreeLifelines().isEmpty());
    }

    @Test
    public void unreadChatOfAStoredGameMarksTheOpponentsOtherGames() throws Exception {
        JSONObject envelope = new JSONObject()
                .put("user", new JSONObject().put("user_id", 1).put("name", "Ann")
                        .put("games", new JSONArray().put(game("", "", "", false))))
                .put("settings", new JSONObject());
        // The first login stores game 5 with the unread "hi" from the opponent.
        QkGaeJsonHelper.saveUserRequest(context, envelope, db);

        // the next login brings no new message, and a finished game against the same opponent
        envelope.getJSONObject("user").put("games", new JSONArray()
                .put(game("", "", "", false).put("messages", new JSONArray()))
                .put(game("", "", "", false).put("game_id", 6).put("state", 2).put("messages", new JSONArray())));
        QkGaeJsonHelper.saveUserRequest(context, envelope, db);

        List<Game> games = db.getGames(db.getUser(1));
        assertEquals(2, games.size());
        for (Game game : games) {
            assertTrue("game " + game.getId(), ((QkGame) game).isHaveUnreadMessages());
        }
    }

    @Test
    public void settingsWithoutOverridesGiveTheMonthlyQuizRowNoName() throws Exception {
        // The settings carry only max_free_games, so the monthly quiz row gets no name from them.
        QkGaeJsonHelper.saveUserRequest(context, new JSONObject()
                .put("user", new JSONObject().put("user_id", 1).put("name", "Ann").put("games", new JSONArray()))
                .put("settings", new JSONObject().put("max_free_games", 5)), db);

        // the stats menu names its monthly quiz row by this
        assertEquals("", db.getSettings().getMonthlyQuizMenuName());
    }
}
