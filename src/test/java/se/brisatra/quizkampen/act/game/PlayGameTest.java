/*
 * Plays whole games against a bot on the test server through the app's own game screen, with
 * AppDriver and GameDriver handling sign-up, taps, looper idling and reading screen text. Most
 * tests sign up a fresh account, open a bot game from the table and act on it. They then check
 * what the screen shows and what the server recorded, read back through serverGame. Two tests draw
 * views into bitmaps under native graphics and inspect pixels. The server comes from a JUnit rule,
 * and one test reaches into that rule to stop the server before the game screen opens.
 */
package se.brisatra.quizkampen.act.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static se.brisatra.quizkampen.testsupport.AppDriver.*;
import static se.brisatra.quizkampen.testsupport.GameDriver.*;
import se.brisatra.quizkampen.testsupport.GameDriver;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.facebook.appevents.AppEventsLogger;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

import se.brisatra.quizkampen.base.R;
import se.brisatra.quizkampen.connection.client.QkApiWrapper;
import se.brisatra.quizkampen.database.DatabaseHandler;
import se.brisatra.quizkampen.testsupport.AppDriver;
import se.brisatra.quizkampen.testsupport.RemotePlayer;
import server.StandInServer;

/**
 * Playing against the stand-in server's bot from the game screen the game table opens: a round on
 * the timer, the bot's turns, the end of the game, giving up, votes, reports and bragging.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayGameTest {

    /**
     * The rule holds the server object in a field named server, which the unreachable-server test
     * reads by reflection, so that field name matters.
     */
    @Rule
    public ExternalResource server = AppDriver.server();

    /** The game as the server holds it for the app's user. */
    private static JSONObject serverGame(long gameId) throws Exception {
        // Asks short_games for one game id, sent as a one-element JSON list such as [42], and
        // returns the single game of the reply as the app's user sees it.
        return RemotePlayer.appUser().call("games/short_games", "gids", "[" + gameId + "]")
                .getJSONArray("games").getJSONObject(0);
    }

    /**
     * Reads each score dot's content description in layout order; these descriptions are how the
     * tests tell Correct, Wrong and Hidden apart.
     */
    private static List<String> dots(GameActivity game) {
        final List<String> out = new ArrayList<>();
        for (GameStatusScoreDot dot : findAll(screen(game), GameStatusScoreDot.class)) {
            out.add(String.valueOf(dot.getContentDescription()));
        }
        return out;
    }

    /** Plays the first round of a new game: right, wrong, out of time. */
    private static GameActivity playFirstRound(GameActivity game) {
        // After the three answers, settle, a 3 s idle and a second settle let the end of the round
        // run before the caller reads the screen or the server.
        pressPlay(game);
        chooseCategory(game, 0);
        answer(game, Answer.RIGHT);
        answer(game, Answer.WRONG);
        answer(game, Answer.TIME_OUT);
        settle();
        idle(3000);
        settle();
        return game;
    }

    @Test
    public void playsARoundOnTheTimerThenSixRoundsToTheWinTheTableAndABrag() throws Exception {
        final Activity table = signUp("Player", "secret");
        // Bot game 0 from the table; its id is kept so the server's copy can be checked after each
        // stage.
        final GameActivity playing = openBotGame(table, 0);
        final long id = gameId(playing);
        assertTrue(texts(screen(playing)).toString(), texts(screen(playing)).contains("Your turn"));

        playFirstRound(playing);
        // Uploaded: right (0), a wrong alternative (1-3), out of time (9); the bot played its turn.
        final JSONObject sent = serverGame(id);
        // Comparing the first three characters of the JSON text checks that the first uploaded
        // answer is exactly 0 without parsing the array.
        assertEquals("[0,", sent.getJSONArray("your_answers").toString().substring(0, 3));
        assertTrue(sent.toString(), sent.getJSONArray("your_answers").getInt(1) > 0);
        assertEquals(9, sent.getJSONArray("your_answers").getInt(2));
        // The bot has six answers: three for round 1 and three for round 2, which it plays before
        // the turn comes back.
        assertEquals(6, sent.getJSONArray("opponent_answers").length());
        assertTrue(sent.getBoolean("your_turn"));
        // Round 1 shows both players' dots, round 2 the bot's hidden answers; my turn again.
        final List<String> shown = texts(screen(playing));
        assertEquals("Correct", dots(playing).get(0));
        assertEquals("Wrong", dots(playing).get(1));
        assertEquals("Wrong", dots(playing).get(2));
        assertEquals(6, dots(playing).size());
        assertTrue(shown.toString(), shown.contains("Hidden") && shown.contains("Your turn") && shown.contains("Play"));

        // Rounds 2 to 6 are answered right every time; category 1 is chosen only when the choice
        // wheel is on screen, otherwise the round goes straight to its questions.
        for (int round = 2; round <= 6; round++) {
            pressPlay(playing);
            if (GameDriver.find(screen(playing), CakeContainer.class) != null) {
                chooseCategory(playing, 1);
            }
            for (int q = 0; q < 3; q++) {
                answer(playing, Answer.RIGHT);
            }
            settle();
            idle(3000);
            settle();
        }
        // State 2 on the server goes with the won game the end dialog then shows.
        assertEquals(2, serverGame(id).getInt("state"));
        final List<String> end = allWindowTexts();
        assertTrue(end.toString(), end.contains("You won!") && end.contains("Rematch"));

        // Brag from the win dialog: a screenshot and the opponent go to the brag screen, which shares.
        clickText("SHARE");
        idle(1000);
        // The share click starts the brag screen with the opponent's name as an extra; start then
        // opens that intent.
        final Intent brag = nextStartedIntent();
        assertEquals(BragActivity.class.getName(), brag.getComponent().getClassName());
        assertEquals("QuizBot Alva", brag.getStringExtra("opponent"));
        final Activity bragScreen = start(brag);
        assertTrue(texts(bragScreen.getWindow().getDecorView()).contains("I just beat QuizBot Alva!"));
        clickText("Share");
        final Intent share = nextStartedIntent();
        assertEquals(Intent.ACTION_CHOOSER, share.getAction());
        // The chooser wraps the real share intent, whose stream extra carries the screenshot.
        assertNotNull(((Intent) share.getParcelableExtra(Intent.EXTRA_INTENT)).getParcelableExtra(Intent.EXTRA_STREAM));

        // Back on the table (its upgrade popup still up), a refresh lists the game as finished.
        playing.finish();
        described(table, R.string.refresh_desc).performClick();
        settle();
        View row = null;
        // Keeps the last row whose texts include the game's title.
        for (View r : rows((ListView) table.findViewById(R.id.list))) {
            row = texts(r).contains("vs QuizBot Alva") ? r : row;
        }
        boolean won = false;
        // The win shows as an image built from the gametable_vinst drawable; Robolectric's
        // drawable shadow reports which resource it came from.
        for (ImageView image : findAll(row, ImageView.class)) {
            won |= image.getDrawable() != null
                    && shadowOf(image.getDrawable()).getCreatedFromResId() == R.drawable.gametable_vinst;
        }
        assertTrue("the finished game shows the win", won);
    }

    /** Each piece of the category choice shows its name in white where no piece drawn later covers it. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void theCategoryChoiceShowsEachPiecesName() throws Exception {
        final GameActivity game = openBotGame(signUp("Player", "secret"), 0);
        pressPlay(game);
        final CakeContainer cake = GameDriver.find(screen(game), CakeContainer.class);
        // Draws the category view into an ARGB bitmap so its pixels can be read back.
        final Bitmap shown = Bitmap.createBitmap(cake.getWidth(), cake.getHeight(), Bitmap.Config.ARGB_8888);
        cake.draw(new Canvas(shown));
        for (int i = 0; i < cake.getChildCount(); i++) {
            final View piece = cake.getChildAt(i);
            int white = 0;
            for (int x = piece.getLeft(); x < piece.getRight(); x++) {
                // Rows stop at the bitmap's height, since a piece may reach below the container.
                for (int y = piece.getTop(); y < Math.min(piece.getBottom(), shown.getHeight()); y++) {
                    boolean onTop = ((CakePiece) piece).isTouched(x, y);
                    // A point counts for piece i only if no later child, drawn over it, also
                    // claims that point.
                    for (int j = i + 1; j < cake.getChildCount(); j++) {
                        onTop &= !((CakePiece) cake.getChildAt(j)).isTouched(x, y);
                    }
                    // The mask keeps the top four bits of each colour channel, so a pixel passes
                    // only when red, green and blue are each 240 or more, that is near-white.
                    white += onTop && (shown.getPixel(x, y) & 0xF0F0F0) == 0xF0F0F0 ? 1 : 0;
                }
            }
            // More than 20 near-white uncovered pixels count as a visible label.
            assertTrue("piece " + i + " shows " + white + " label pixels", white > 20);
        }
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void theRoundTableLeavesThePlayersNamesVisible() throws Exception {
        final GameActivity game = openBotGame(signUp("Player", "secret"), 0);
        // The table is pulled up over the header's bottom, where the names sit: there its first row is see-through.
        final View row = GameDriver.find(screen(game), GameStatusRowView.class);
        // The row's background must be a bitmap drawable, since its pixels are read directly.
        final Bitmap background = ((BitmapDrawable) row.getBackground()).getBitmap();
        final int[] rowAt = new int[2], nameAt = new int[2];
        row.getLocationOnScreen(rowAt);
        for (TextView name : findAll(screen(game), TextView.class)) {
            if (name.getText().toString().equals("Player") || name.getText().toString().equals("QuizBot Alva")) {
                name.getLocationOnScreen(nameAt);
                // Maps the name's horizontal middle and bottom pixel row from screen coordinates
                // into the background bitmap, scaling by bitmap size over view size; a point 50 px
                // into a 500 px row with a 1000 px bitmap lands at x = 100.
                final int x = (nameAt[0] + name.getWidth() / 2 - rowAt[0]) * background.getWidth() / row.getWidth();
                final int y = (nameAt[1] + name.getHeight() - 1 - rowAt[1]) * background.getHeight() / row.getHeight();
                // Alpha 0 means the background is fully transparent under each player's name.
                assertEquals(name.getText().toString(), 0, Color.alpha(background.getPixel(x, y)));
            }
        }
    }

    @Test
    public void givesUpAGame() throws Exception {
        final Activity table = signUp("Player", "secret");
        final GameActivity game = openBotGame(table, 0);
        final long id = gameId(game);
        // Clicks the view with id 78, after which the GIVE UP choice is on screen.
        game.findViewById(78).performClick();
        idle(1000);
        clickText("GIVE UP");
        idle(2000);
        settle();
        idle(1000);
        final List<String> shown = allWindowTexts();
        assertTrue(shown.toString(), shown.contains("You gave up the game against QuizBot Alva."));
        assertTrue(shown.toString(), texts(screen(game)).contains("Rematch"));
        assertEquals(3, serverGame(id).getInt("state"));
        assertTrue(serverGame(id).getBoolean("you_gave_up"));
    }

    /** Has the server start a bot game and returns the intent that opens it, as a notification would. */
    private static Intent openUnstoredGame(Activity table) throws Exception {
        // Starts the game through the API client directly, not through the table, so the phone's
        // database has no record of it.
        final long id = QkApiWrapper.getInstance(table)
                .startNewRandomGame(0).execute().body().getJSONObject("game").getLong("game_id");
        // Only the game id and the user id go in, the latter copied from the table's intent and 0
        // if absent, as a notification would pass them.
        return new Intent(table, GameActivity.class)
                .putExtra(DatabaseHandler.KEY_GAME_ID, id)
                .putExtra(DatabaseHandler.KEY_USER_ID, table.getIntent().getLongExtra(DatabaseHandler.KEY_USER_ID, 0));
    }

    /** A game the phone doesn't hold yet (as from a notification) is fetched and gets its toolbar. */
    @Test
    public void aGameNotYetStoredGetsItsToolbar() throws Exception {
        final GameActivity game = (GameActivity) start(openUnstoredGame(signUp("Player", "secret")));
        idle(1000);
        assertNotNull(described(game, R.string.refresh_desc));
    }

    /** Without the server, a game the phone doesn't hold closes at the error's OK. */
    @Test
    public void aGameNotYetStoredClosesWhenTheServerIsOutOfReach() throws Exception {
        final Intent open = openUnstoredGame(signUp("Player", "secret"));
        ((StandInServer) ReflectionHelpers.getField(server, "server")).stop();
        final GameActivity game = (GameActivity) start(open);
        // Pressing OK on the error dialog must finish the game activity.
        clickText(game.getString(R.string.general_ok));
        assertTrue(game.isFinishing());
    }

    @Test
    public void votesOnAQuestion() throws Exception {
        final Activity table = signUp("Player", "secret");
        final GameActivity game = openBotGame(table, 0);
        pressPlay(game);
        chooseCategory(game, 0);
        // Turning the front card shows the question; the correct button is then tapped, and after
        // it the vote prompt appears.
        frontCard(game).performClick();
        idle(1500);
        button(game, true).getAlternativeBackgroundView().performClick();
        idle(1500);
        assertTrue(texts(screen(game)).contains("Was this a good question?"));
        // The lifted answers leave the question whole, above its buttons.
        final View answers = GameDriver.find(screen(game), AlternativeButtons.class);
        final int[] answersAt = new int[2], questionAt = new int[2];
        answers.getLocationOnScreen(answersAt);
        game.findViewById(R.id.rate_question_message).getLocationOnScreen(questionAt);
        // The question text's top must sit at or below the bottom edge of the answers view, so the
        // two don't overlap.
        assertTrue("the question hides behind the answers", questionAt[1] >= answersAt[1] + answers.getHeight());
        // Counts the events logged so far, so that only events after the vote are checked.
        final int before = AppEventsLogger.getLoggedEvents().size();
        clickText("Good question");
        idle(2000);
        settle();
        final List<String> logged = AppEventsLogger.getLoggedEvents();
        // Logged once the server took the vote.
        assertTrue(logged.toString(), logged.subList(before, logged.size()).contains("game_vote_question {question_vote_value=1}"));
        assertFalse(texts(screen(game)).contains("Was this a good question?"));
    }

    @Test
    public void reportsAQuestionFromItsScoreDot() throws Exception {
        final Activity table = signUp("Player", "secret");
        final GameActivity game = playFirstRound(openBotGame(table, 0));
        // Taps the first score dot of the played round, which offers the report choice.
        findAll(screen(game), GameStatusScoreDot.class).get(0).performClick();
        idle(1000);
        clickText("Report question");
        final Activity report = followNext();
        ((CheckBox) report.findViewById(R.id.factualErrorCheckbox)).setChecked(true);
        ((EditText) report.findViewById(R.id.questionComment)).setText("Wrong year");
        report.findViewById(R.id.reportQuestionButton).performClick();
        settle();
        // The server keeps reports as JSON text; the ticked factual-error box arrives as fact "1"
        // and the unticked spelling box as "0", both strings.
        final String reports = serverState(server, "reports");
        assertTrue(reports, reports.contains("\"comment\":\"Wrong year\"") && reports.contains("\"fact\":\"1\"")
                && reports.contains("\"spelling\":\"0\""));
    }
}
