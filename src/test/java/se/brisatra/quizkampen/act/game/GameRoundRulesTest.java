/*
 * Builds a round from three question sets in memory and checks how it reports its state as answers
 * come in: whether a category is chosen, whether the user has answered, whether the round is
 * finished, and both scores. A second test checks that a timed-out answer still offers an answer
 * object that can be read like a picked one.
 */
package se.brisatra.quizkampen.act.game;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import se.brisatra.quizkampen.modelinterfaces.Alternative;
import se.brisatra.quizkampen.modelinterfaces.Question;
import se.brisatra.quizkampen.models.QkQuestion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * The rules of a round as the status screen and the answer screen read them.
 */
@RunWith(RobolectricTestRunner.class)
public class GameRoundRulesTest {

    /**
     * Four alternatives per question; the tests answer alternative 0 as the right one and
     * alternative 2 as a wrong one.
     */
    private static QkQuestion question(Context context, long id) {
        ArrayList<Alternative> alternatives = new ArrayList<>();
        for (int i = 0; i < 4; i++) {
            alternatives.add(new QuestionAlternative("alternative " + i, i));
        }
        return new QkQuestion(context, "question " + id, alternatives, "", 1, id, "", 0, null, 20f, null, null, null);
    }

    /**
     * Three questions with ids firstId, firstId+1 and firstId+2, so 20, 21 and 22 for the set
     * chosen below.
     */
    private static QkQuestionSet set(Context context, long firstId) {
        List<Question> questions = new ArrayList<>();
        for (int i = 0; i < 3; i++) {
            questions.add(question(context, firstId + i));
        }
        return new QkQuestionSet(questions, (int) firstId);
    }

    @Test
    public void roundIsChosenFinishedAndScoredFromTheAnswers() {
        Context context = RuntimeEnvironment.getApplication();
        ArrayList<QkQuestionSet> sets = new ArrayList<>();
        sets.add(set(context, 10));
        sets.add(set(context, 20));
        sets.add(set(context, 30));
        QkRound round = new QkRound(sets);
        round.setRoundNbr(1);
        // A fresh round has no chosen set and is not finished.
        assertFalse(round.isCategoryChosen());
        assertFalse(round.isRoundFinished());

        QkQuestionSet chosen = sets.get(1);
        round.setChosenQuestionSet(chosen);
        assertTrue(round.isCategoryChosen());

        List<Question> questions = chosen.getQuestions();
        // Right, wrong, then out of time.
        questions.get(0).setMyAnswer(new QkUserAnswer(questions.get(0).getAlternatives().get(0)), 3f);
        questions.get(1).setMyAnswer(new QkUserAnswer(questions.get(1).getAlternatives().get(2)), 5f);
        // userHasAnsweredQuestions needs all three answers of the chosen set.
        assertFalse("two of three answered", round.userHasAnsweredQuestions());
        // A timed-out answer counts as answered but scores nothing, so one right answer out of
        // three gives a score of 1.
        questions.get(2).setMyAnswer(new QkUserAnswer(QkUserAnswerState.TIMED_OUT), 20f);
        assertTrue(round.userHasAnsweredQuestions());
        assertEquals(1, round.getMyScore());
        assertFalse("the opponent hasn't played", round.isRoundFinished());

        for (Question q : questions) {
            ((QkQuestion) q).setOpponentAnswer(new QkUserAnswer(q.getAlternatives().get(0)));
        }
        // The round is finished only once the opponent has answered every question too.
        // Alternative 0 each time gives them 3, while the user's score stays 1.
        assertTrue(round.isRoundFinished());
        assertEquals(3, round.getOpponentScore());
        assertEquals(1, round.getMyScore());
    }

    @Test
    public void timedOutAnswerHasAnAnswerToRead() {
        QkUserAnswer timedOut = new QkUserAnswer(QkUserAnswerState.TIMED_OUT);
        // The vote upload and the score dot read the answer's server index.
        assertNotNull(timedOut.getAnswer());
        timedOut.getAnswer().getServerIndex();
        assertFalse(timedOut.getAnswer().isCorrectAnswer());
        assertTrue(timedOut.isAnswered());
        assertTrue(timedOut.isWrong());
        assertFalse(timedOut.isCorrect());
    }
}
