/*
 * Keeps the state and the chosen alternative in step: setAnswer derives the state from the
 * alternative, and the state constructor gives a time-out its TimedOutAlternative. The queries
 * read the state: answered covers time-outs, correct needs an ANSWERED state with an alternative
 * flagged correct, and wrong is every other answered case.
 */
package se.brisatra.quizkampen.act.game;

import android.content.Context;

import se.brisatra.quizkampen.base.R;
import se.brisatra.quizkampen.modelinterfaces.Alternative;

/**
 * One player's answer to a question: its state and, once answered, the chosen alternative. A
 * timed-out answer carries a TimedOutAlternative.
 */
public class QkUserAnswer {

    private QkUserAnswerState state;
    private Alternative answer;

    /**
     * Any state but TIMED_OUT leaves the answer null, so an ANSWERED answer built here counts as
     * answered but never as correct.
     */
    public QkUserAnswer(QkUserAnswerState state) {
        this.state = state;
        if (state == QkUserAnswerState.TIMED_OUT) {
            answer = new TimedOutAlternative();
        }
    }

    public QkUserAnswer(Alternative answer) {
        setAnswer(answer);
    }

    /**
     * A TimedOutAlternative gives TIMED_OUT, any other non-null alternative gives ANSWERED, and
     * null gives NOT_ANSWERED; QUESTION_DISRUPTED comes only from the state constructor.
     */
    public void setAnswer(Alternative answer) {
        this.answer = answer;
        if (answer instanceof TimedOutAlternative) {
            state = QkUserAnswerState.TIMED_OUT;
        } else if (answer != null) {
            state = QkUserAnswerState.ANSWERED;
        } else {
            state = QkUserAnswerState.NOT_ANSWERED;
        }
    }

    public Alternative getAnswer() {
        return answer;
    }

    public QkUserAnswerState getState() {
        return state;
    }

    /**
     * A time-out counts as answered: the question is over for that player.
     */
    public boolean isAnswered() {
        return state == QkUserAnswerState.ANSWERED || state == QkUserAnswerState.TIMED_OUT;
    }

    public boolean isCorrect() {
        // Requires ANSWERED, so a time-out never counts as correct whatever its alternative
        // reports.
        return state == QkUserAnswerState.ANSWERED && answer != null && answer.isCorrectAnswer();
    }

    /**
     * A wrong alternative or a time-out.
     */
    public boolean isWrong() {
        return isAnswered() && !isCorrect();
    }

    /**
     * Text for the answer's state: the alternative's text (empty when there is none) for ANSWERED,
     * localized texts for the other states, and the not-answered text by default.
     */
    public String anwserString(Context context) {
        switch (state) {
            case ANSWERED:
                return answer != null ? answer.getAlternative() : "";
            case TIMED_OUT:
                return context.getString(R.string.timed_out);
            case QUESTION_DISRUPTED:
                return context.getString(R.string.answer_on_other_question_type);
            default:
                return context.getString(R.string.game_q_not_answered);
        }
    }
}
