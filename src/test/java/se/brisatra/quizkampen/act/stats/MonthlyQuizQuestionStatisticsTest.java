/*
 * Checks the per-question statistics screen of a finished monthly quiz, built from hand-made JSON
 * rather than from a server. The quiz is parsed with QkGaeJsonHelper and saved to the database.
 * The activity is then started with only the ids in its intent, so it reads the quiz back from
 * storage. The helpers read each card's 2x2 alternative grid by child position: the share text
 * comes from the stats view, and the visibility of the second and third children gives the
 * user's-answer marker and the most-picked flag.
 */
package se.brisatra.quizkampen.act.stats;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import se.brisatra.quizkampen.adapters.CqmQuestionListAdapter.QuestionsAlternativeWrapper;
import se.brisatra.quizkampen.base.R;
import se.brisatra.quizkampen.connection.common.QkGaeJsonHelper;
import se.brisatra.quizkampen.database.DatabaseHandler;
import se.brisatra.quizkampen.models.monthlyquiz.QkMonthlyQuiz;

/**
 * The question statistics of a finished monthly quiz: per question the share that answered
 * correctly, each alternative's share, the user's own answer, and the flag on the alternative most
 * players picked.
 */
@RunWith(RobolectricTestRunner.class)
public class MonthlyQuizQuestionStatisticsTest {

    /**
     * One card per question entry is expected on screen.
     */
    private static final int QUESTIONS = 18;

    /**
     * Builds the reply shape that quizzesFromJson parses: a quizzes array holding one quiz, with
     * its questions, the per-question stats and the user's answers in the same order.
     */
    private static JSONObject quizJson() throws Exception {
        JSONArray questions = new JSONArray();
        JSONArray answers = new JSONArray();
        for (int i = 0; i < QUESTIONS; i++) {
            // Question 0: 40 % right, but most players (45 %) chose the second wrong answer.
            JSONObject stats = i == 0
                    ? new JSONObject().put("correct_answer_percent", 40).put("wrong1_answer_percent", 10)
                            .put("wrong2_answer_percent", 45).put("wrong3_answer_percent", 5)
                    : new JSONObject().put("correct_answer_percent", 70).put("wrong1_answer_percent", 10)
                            .put("wrong2_answer_percent", 10).put("wrong3_answer_percent", 10);
            // Ids run from 700 to 717, and every text carries its index so that cards can be told
            // apart.
            questions.put(new JSONObject().put("id", 700 + i).put("question_type", 0)
                    .put("category", new JSONObject().put("name", "Cat").put("color", "#336699"))
                    .put("question", "Question " + i).put("correct", "Right " + i)
                    .put("wrong1", "A" + i).put("wrong2", "B" + i).put("wrong3", "C" + i)
                    .put("stats", stats));
            // The user answers question 0 with the first wrong alternative, the rest correctly.
            answers.put(new JSONObject().put("index", i == 0 ? 1 : 0).put("elapsed_time", 3.5)
                    .put("date", "2024-05-02T10:00:00+0000"));
        }
        // Of the quiz-level fields, only the name is checked on screen.
        JSONObject quiz = new JSONObject().put("quiz_id", "7").put("name", "May quiz").put("color", "#AA3366")
                .put("pub_daterange", new JSONObject().put("lower", "2024-05-01T00:00:00").put("upper", "2024-05-31T00:00:00"))
                .put("your_answers", new JSONObject().put("answers", answers).put("give_up", false)
                        .put("finish_date", "2024-05-02T10:05:00"))
                .put("n_players", 12).put("your_ranking", 3)
                .put("questions", questions);
        return new JSONObject().put("quizzes", new JSONArray().put(quiz));
    }

    /**
     * Assumes v is a ViewGroup; the cast fails otherwise.
     */
    private static View child(View v, int i) {
        return ((ViewGroup) v).getChildAt(i);
    }

    /** The four alternatives of a card, correct first, from its 2x2 grid. */
    private static List<QuestionsAlternativeWrapper> alternatives(View card) {
        // Grid children are rows and row children are alternatives, so the order is row 0 col 0,
        // row 0 col 1, row 1 col 0, row 1 col 1.
        ViewGroup grid = (ViewGroup) card.findViewById(R.id.questionAlternatives);
        List<QuestionsAlternativeWrapper> list = new ArrayList<>();
        for (int row = 0; row < 2; row++) {
            for (int col = 0; col < 2; col++) {
                list.add((QuestionsAlternativeWrapper) ((ViewGroup) grid.getChildAt(row)).getChildAt(col));
            }
        }
        return list;
    }

    private static String share(QuestionsAlternativeWrapper alt) {
        // The first child of the stats view holds the share text, such as 40%.
        return ((TextView) child(alt.questionStats, 0)).getText().toString();
    }

    private static boolean isYourAnswer(QuestionsAlternativeWrapper alt) {
        // The checks rely on the layout order, with the marker at child 1 and the flag at child 2
        // of the alternative view.
        return child(alt.questionsAlternative, 1).getVisibility() == View.VISIBLE;
    }

    private static boolean hasFlag(QuestionsAlternativeWrapper alt) {
        return child(alt.questionsAlternative, 2).getVisibility() == View.VISIBLE;
    }

    @Test
    public void showsSharesTheUsersAnswerAndTheMostPickedAnswer() throws Exception {
        // A plain activity serves only as the context for parsing and saving.
        Activity context = Robolectric.buildActivity(Activity.class).setup().get();
        QkMonthlyQuiz quiz = QkGaeJsonHelper.quizzesFromJson(context, quizJson()).get(0);
        // Saving first lets the screen, which gets only ids, load the quiz from the database.
        quiz.save(context);

        Intent intent = new Intent(context, MonthlyQuizQuestionStatisticsActivity.class);
        intent.putExtra(DatabaseHandler.KEY_GAME_ID, quiz.getId());
        intent.putExtra(DatabaseHandler.KEY_USER_ID, 0L);
        Activity activity = Robolectric.buildActivity(MonthlyQuizQuestionStatisticsActivity.class, intent).setup().get();

        assertEquals("May quiz", ((TextView) activity.findViewById(R.id.quiz_name)).getText().toString());
        ViewGroup cards = (ViewGroup) activity.findViewById(R.id.stats_container);
        // Eighteen questions give eighteen child cards.
        assertEquals(QUESTIONS, cards.getChildCount());

        View first = cards.getChildAt(0);
        // The header formats the correct share into the localized template, here with 40.
        assertEquals(String.format(activity.getString(R.string.monthly_quiz_percent_correct_answered), 40),
                ((TextView) first.findViewById(R.id.percent_correct)).getText().toString());
        List<QuestionsAlternativeWrapper> alts = alternatives(first);
        assertEquals("40%", share(alts.get(0)));
        assertEquals("10%", share(alts.get(1)));
        assertEquals("45%", share(alts.get(2)));
        assertEquals("5%", share(alts.get(3)));
        // On question 0 the user picked index 1, while most players picked index 2 at 45%, so the
        // marker and the flag sit on different wrong answers.
        boolean[] yours = {false, true, false, false};
        boolean[] flags = {false, false, true, false};
        for (int i = 0; i < 4; i++) {
            assertEquals("your answer on " + i, yours[i], isYourAnswer(alts.get(i)));
            assertEquals("flag on " + i, flags[i], hasFlag(alts.get(i)));
        }

        // On the second card the user answered correctly and most players did too.
        List<QuestionsAlternativeWrapper> second = alternatives(cards.getChildAt(1));
        assertEquals("70%", share(second.get(0)));
        // 70% beats the three 10% shares, so the flag lands on the correct alternative next to the
        // user's marker.
        assertEquals(true, isYourAnswer(second.get(0)));
        assertEquals(true, hasFlag(second.get(0)));
        assertEquals(false, isYourAnswer(second.get(1)));
    }
}
