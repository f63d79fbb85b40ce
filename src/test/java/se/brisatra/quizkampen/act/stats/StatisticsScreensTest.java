/*
 * Tests the stats menu and the user's own statistics. History is prepared through QkApiWrapper
 * calls against the server rule, not through the UI. loseGame and playRoundThenGiveUp start random
 * games and give them up, and rowsOf reads rank, name and value from each top list row as one
 * string. The first test clicks the menu rows in turn, following each started activity, and
 * compares its list with the expected rows. The second test opens StatisticsActivity directly and
 * reads its header, its category bar and the per-opponent list.
 */
package se.brisatra.quizkampen.act.stats;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static se.brisatra.quizkampen.testsupport.AppDriver.*;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import se.brisatra.quizkampen.base.R;
import se.brisatra.quizkampen.connection.client.QkApiWrapper;
import se.brisatra.quizkampen.connection.common.QkGaeJsonHelper;
import se.brisatra.quizkampen.database.DatabaseHandler;
import se.brisatra.quizkampen.act.game.QkRound;
import se.brisatra.quizkampen.act.game.QkUserAnswer;
import se.brisatra.quizkampen.modelinterfaces.Alternative;
import se.brisatra.quizkampen.modelinterfaces.Question;
import se.brisatra.quizkampen.models.QkGame;
import se.brisatra.quizkampen.models.User;
import se.brisatra.quizkampen.testsupport.AppDriver;

/**
 * The stats menu from the game table, each list it opens against the stand-in server, and the
 * user's own statistics.
 */
@RunWith(RobolectricTestRunner.class)
public class StatisticsScreensTest {

    @Rule
    public ExternalResource server = AppDriver.server();

    /** Starts a game against the server's next bot in that mode and gives it up at once. */
    private static void loseGame(Activity table, User me, int mode) throws Exception {
        // The started game's reply is turned into a QkGame for the given user, which giveUpGame
        // takes.
        QkApiWrapper api = QkApiWrapper.getInstance(table);
        JSONObject started = api.startNewRandomGame(mode).execute().body();
        api.giveUpGame(QkGaeJsonHelper.gameFromUpdateGameRequest(table, started, new DatabaseHandler(table), me))
                .execute();
    }

    /** Starts a game against the next bot, answers its first round right, then gives it up. */
    private static void playRoundThenGiveUp(Activity table, User me) throws Exception {
        QkApiWrapper api = QkApiWrapper.getInstance(table);
        // Always uses mode 0.
        JSONObject started = api.startNewRandomGame(0).execute().body();
        QkGame game = QkGaeJsonHelper.gameFromUpdateGameRequest(table, started, new DatabaseHandler(table), me);
        QkRound round = game.getRounds().get(0);
        // When no question set has been chosen yet, the first one is picked so the questions can
        // be answered.
        if (round.getChosenQuestionSet() == null) {
            round.setChosenQuestionSet(round.getQuestionSets().get(0));
        }
        for (Question question : round.getChosenQuestionSet().getQuestions()) {
            for (Alternative alternative : question.getAlternatives()) {
                // Only correct alternatives get an answer, with the value 2f, so every question in
                // the round ends up right.
                if (alternative.isCorrectAnswer()) {
                    question.setMyAnswer(new QkUserAnswer(alternative), 2f);
                }
            }
        }
        // The round is uploaded first and the game is given up after, in that order.
        api.uploadRound(game, me).execute();
        api.giveUpGame(game).execute();
    }

    /** Rank, name and value of each row of a top list. */
    private static List<String> rowsOf(Activity screen) {
        ListView list = (ListView) screen.findViewById(R.id.topList);
        // A hidden list fails here instead of yielding an empty result.
        assertEquals(View.VISIBLE, list.getVisibility());
        List<String> out = new ArrayList<>();
        for (View row : rows(list)) {
            // Joined as rank, name and value with single spaces, as in the expected "4 ... -15"
            // rows.
            out.add(((TextView) row.findViewById(R.id.posText)).getText() + " "
                    + ((TextView) row.findViewById(R.id.usernameText)).getText() + " "
                    + ((TextView) row.findViewById(R.id.scoreText)).getText());
        }
        return out;
    }

    @Test
    public void menuRowsOpenTheListsInOrderWithTheUsersRank() throws Exception {
        Activity table = signUp("Stella", "secret");
        // Loads the signed-up user from the database by the id that the sign-up intent carries.
        User me = new DatabaseHandler(table).getUser(table.getIntent().getLongExtra(DatabaseHandler.KEY_USER_ID, 0));
        loseGame(table, me, 0); // against QuizBot Alva
        loseGame(table, me, 1); // against QuizBot Bo
        // Only one bot is added as a friend, so the friends lists show that bot and the user.
        QkApiWrapper.getInstance(table).addFriend(new User(1001, "QuizBot Alva", "", "")).execute();

        described(table, R.string.stats_stats).performClick();
        Activity menu = followNext();
        ListView list = (ListView) menu.findViewById(R.id.basicList);

        // The user is last here with -15, below the three bots.
        clickRow(list, menu.getString(R.string.stats_toplist_country));
        assertEquals(Arrays.asList("1 QuizBot Alva 10", "2 QuizBot Bo 0", "3 QuizBot Cleo 0", "4 Stella -15"),
                rowsOf(followNext()));

        clickRow(list, menu.getString(R.string.stats_tactic_sub));
        assertEquals(Arrays.asList("1 QuizBot Bo 10", "2 QuizBot Alva 0", "3 QuizBot Cleo 0", "4 Stella -15"),
                rowsOf(followNext()));

        // The row the user reads as the classic one opens the classic (mode 0) ratings.
        clickRow(list, "Rating, classic", menu.getString(R.string.monthly_quiz_friends_leaderboard));
        assertEquals(Arrays.asList("1 QuizBot Alva 10", "2 Stella -15"), rowsOf(followNext()));

        clickRow(list, menu.getString(R.string.stats_tactic), menu.getString(R.string.monthly_quiz_friends_leaderboard));
        assertEquals(Arrays.asList("1 QuizBot Alva 0", "2 Stella -15"), rowsOf(followNext()));

        clickRow(list, menu.getString(R.string.stats_q_writers));
        assertEquals(Arrays.asList("1 QuizBot Alva 0", "2 QuizBot Bo 0", "3 QuizBot Cleo 0", "4 Stella 0"),
                rowsOf(followNext()));

        clickRow(list, menu.getString(R.string.monthly_quiz_leaderboards));
        // This row is checked only through the started intent's class and user id.
        Intent quiz = nextStartedIntent();
        assertEquals(AggregatedMonthlyQuizTopListActivity.class.getName(), quiz.getComponent().getClassName());
        assertEquals(me.getId(), quiz.getLongExtra(DatabaseHandler.KEY_USER_ID, 0));

        // Without premium the user's own stats offer the upgrade instead.
        for (View row : rows(list)) {
            if (row.hasOnClickListeners() && texts(row).contains(menu.getString(R.string.game_your_stats))) {
                row.performClick();
            }
        }
        // Gives the upgrade message time to appear; allWindowTexts then searches every window.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(allWindowTexts().toString(), allWindowTexts().contains(menu.getString(R.string.premium_stat_mess)));
    }

    @Test
    public void ownStatisticsShowNumbersPieCategoriesAndOpponents() throws Exception {
        Activity table = signUp("Stina", "secret");
        long id = table.getIntent().getLongExtra(DatabaseHandler.KEY_USER_ID, 0);
        playRoundThenGiveUp(table, new DatabaseHandler(table).getUser(id));

        // As the stats menu opens it for a premium user.
        Activity stats = start(new Intent(table, StatisticsActivity.class).putExtra(DatabaseHandler.KEY_USER_ID, id));
        ListView list = (ListView) stats.findViewById(R.id.basicList);
        assertEquals(View.VISIBLE, list.getVisibility());
        List<String> header = texts(list.getAdapter().getView(0, null, list));
        // containsAll ignores order, so the header's texts may appear in any arrangement.
        assertTrue(header.toString(), header.containsAll(Arrays.asList("Stina", "-15", "100%", "18.00 p")));
        FrameLayout pie = (FrameLayout) list.getAdapter().getView(0, null, list).findViewById(R.id.PieChart_layout);
        // The pie must be the first child of its frame.
        assertTrue(pie.getChildAt(0) instanceof PieChart);
        // One category bar: three questions of one category, all right.
        View bar = list.getAdapter().getView(1, null, list);
        assertNotNull(bar.findViewById(R.id.categoryPercentage));
        assertEquals("100%", ((TextView) bar.findViewById(R.id.categoryNameValueText)).getText().toString());

        clickRow(list, stats.getString(R.string.stats_vs_friends));
        Activity opponents = followNext();
        ListView perOpponent = (ListView) opponents.findViewById(R.id.listView);
        // Row index 1 holds the opponent from the game played above.
        View row = rows(perOpponent).get(1);
        assertEquals("QuizBot Alva", ((TextView) row.findViewById(R.id.opponent_text)).getText().toString());
        // Joined as wins, losses and draws, which must read as one loss from the given-up game.
        assertEquals("0 1 0", ((TextView) row.findViewById(R.id.wins)).getText() + " "
                + ((TextView) row.findViewById(R.id.losses)).getText() + " " + ((TextView) row.findViewById(R.id.draws)).getText());
    }
}
