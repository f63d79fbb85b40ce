/*
 * Plays a monthly quiz end to end from the game table. A friend is added through the API, and the
 * quiz row then leads to the rules screen and on to the game, where six rounds are answered
 * through GameDriver. Each step follows the next started activity, so the steps must run in this
 * order. After submission the top list screen opens. Its latest list is searched for the friend's
 * row, to press the invite control, and for the statistics button. The single quiz top list is
 * then started directly, using the quiz id read from the top list's intent.
 */
package se.brisatra.quizkampen.act.stats;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static se.brisatra.quizkampen.testsupport.AppDriver.*;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import se.brisatra.quizkampen.act.game.GameActivity;
import se.brisatra.quizkampen.act.game.MonthlyQuizRuleActivity;
import se.brisatra.quizkampen.base.R;
import se.brisatra.quizkampen.connection.client.QkApiWrapper;
import se.brisatra.quizkampen.database.DatabaseHandler;
import se.brisatra.quizkampen.models.User;
import se.brisatra.quizkampen.testsupport.AppDriver;
import se.brisatra.quizkampen.testsupport.GameDriver;

/**
 * The monthly quiz from the game table: the rules, the quiz played round by round and its answers
 * posted, then its top lists (the latest quiz and the yearly pages, a single finished quiz), the
 * statistics per question and the invitation of a friend who has not played.
 */
@RunWith(RobolectricTestRunner.class)
public class MonthlyQuizTest {

    @Rule
    public ExternalResource server = AppDriver.server();

    /**
     * Flattens the texts of all rows in order.
     */
    private static List<String> rowTexts(ListView list) {
        List<String> out = new ArrayList<>();
        for (View row : rows(list)) {
            out.addAll(texts(row));
        }
        return out;
    }

    /** The first view in the tree that shows the text, or null. */
    private static TextView withText(View root, String text) {
        // contentEquals compares against the CharSequence the view shows, so styled text still
        // matches.
        if (root instanceof TextView && text.contentEquals(((TextView) root).getText())) {
            return (TextView) root;
        }
        if (root instanceof ViewGroup) {
            // Searches depth first in child order, so the first match in layout order wins.
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                TextView found = withText(((ViewGroup) root).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void playTheQuizThenItsTopListsStatisticsAndInvite() throws Exception {
        Activity table = signUp("Mona", "secret");
        // Falls back to 0 if the sign-up intent has no user id.
        long userId = table.getIntent().getLongExtra(DatabaseHandler.KEY_USER_ID, 0);
        // The friend must exist before the top list loads so that it appears as a row that can be
        // invited.
        QkApiWrapper.getInstance(table).addFriend(new User(1002, "QuizBot Bo", "", "")).execute();

        // The rules come first, then the quiz: six rounds of three questions, one wrong in each.
        clickRow((ListView) table.findViewById(R.id.list), "Your turn Monthly quiz");
        Activity rules = followNext();
        assertTrue(rules instanceof MonthlyQuizRuleActivity);
        clickText(rules.getString(R.string.monthly_quiz_rules_play));
        GameActivity quiz = (GameActivity) followNext();
        for (int round = 0; round < 6; round++) {
            GameDriver.pressPlay(quiz);
            for (int q = 0; q < 3; q++) {
                GameDriver.answer(quiz, q == 0 ? GameDriver.Answer.WRONG : GameDriver.Answer.RIGHT);
            }
            // Settling and idling three seconds lets the finished round's pending work run before
            // the next round starts.
            settle();
            GameDriver.idle(3000);
        }
        // The server has the answers: it ranks the user among the players.
        List<String> done = screenTexts(quiz);
        assertTrue(done.toString(), done.contains(quiz.getString(R.string.monthly_quiz_quiz_submitted)));
        // The list is turned into one string, so the ranking phrase may sit inside a longer text.
        assertTrue(done.toString(), String.valueOf(done).contains("Your ranking: 1"));

        // Upper-cased to match the capitalised button label.
        clickText(quiz.getString(R.string.monthly_quiz_top_list).toUpperCase());
        Activity top = followNext();
        assertTrue(top instanceof AggregatedMonthlyQuizTopListActivity);
        GameDriver.idle(3000);
        // The quiz id is compared with the statistics intent later and reused to open the single
        // list.
        long quizId = top.getIntent().getLongExtra("quiz_id", 0);
        ViewPager pager = (ViewPager) top.findViewById(R.id.pager);
        assertEquals(top.getString(R.string.monthly_quiz_latest), pager.getAdapter().getPageTitle(0).toString());
        // Page 1 is titled with the current year as Calendar reports it on the machine running the
        // test.
        assertEquals(String.valueOf(Calendar.getInstance().get(Calendar.YEAR)), pager.getAdapter().getPageTitle(1).toString());
        ListView latest = (ListView) top.findViewById(R.id.latest);
        List<String> latestTexts = rowTexts(latest);
        assertTrue(latestTexts.toString(), latestTexts.contains("QuizBot Bo"));

        // Bo has not played: invite him.
        TextView invited = null;
        // If several rows show the friend, the last one wins. invited stays null when no row shows
        // the invited text.
        for (View row : rows(latest)) {
            if (texts(row).contains("QuizBot Bo")) {
                invited = withText(row, top.getString(R.string.monthly_quiz_invited));
            }
        }
        // The invite control is taken to be the sibling just before the invited label.
        ViewGroup friendRow = (ViewGroup) invited.getParent();
        friendRow.getChildAt(friendRow.indexOfChild(invited) - 1).performClick();
        settle();
        GameDriver.idle(2000);
        settle();
        GameDriver.idle(1000);
        // After the waits, the label's horizontal scale must be back at 1 within 0.01.
        assertEquals(1f, invited.getScaleX(), 0.01f);

        // The statistics of each question.
        for (View row : rows(latest)) {
            TextView button = withText(row, top.getString(R.string.monthly_quiz_question_statistics));
            if (button != null) {
                View clickable = button;
                // Climbs from the label to the nearest ancestor that has a click listener.
                while (!clickable.hasOnClickListeners()) {
                    clickable = (View) clickable.getParent();
                }
                clickable.performClick();
            }
        }
        // The statistics screen is built from the recorded intent, which must carry the same quiz
        // id.
        Intent statsIntent = nextStartedIntent();
        assertEquals(quizId, statsIntent.getLongExtra(DatabaseHandler.KEY_GAME_ID, 0));
        Activity perQuestion = start(statsIntent);
        // Six rounds of three questions give eighteen cards.
        assertEquals(18, ((LinearLayout) perQuestion.findViewById(R.id.stats_container)).getChildCount());

        // The finished quiz alone, as the yearly page opens it.
        Activity single = start(new Intent(top, SingleMonthlyQuizTopListActivity.class)
                .putExtra("quiz_id", quizId).putExtra(DatabaseHandler.KEY_USER_ID, userId));
        // Gives the list time to load its rows.
        GameDriver.idle(2000);
        List<String> singleTexts = rowTexts((ListView) single.findViewById(R.id.topList));
        // The value after the user's name is read from the next entry in the flattened row texts.
        int me = singleTexts.indexOf("Mona");
        assertTrue(singleTexts.toString(), me >= 0 && "12".equals(singleTexts.get(me + 1)));
    }
}
