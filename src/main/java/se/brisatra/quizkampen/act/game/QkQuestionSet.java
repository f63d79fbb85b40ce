package se.brisatra.quizkampen.act.game;

import java.util.List;

import se.brisatra.quizkampen.modelinterfaces.Category;
import se.brisatra.quizkampen.modelinterfaces.Question;

/**
 * The questions of one category alternative within a round; index is the alternative's position
 * (0 to 2) among the round's category choices.
 */
public class QkQuestionSet {

    private final List<Question> questions;
    private final int index;

    public QkQuestionSet(List<Question> questions, int index) {
        this.questions = questions;
        this.index = index;
    }

    public List<Question> getQuestions() {
        return questions;
    }

    public int getIndex() {
        return index;
    }

    /**
     * The set's category is that of its first question; null for an empty set.
     */
    public Category getCategory() {
        return questions.isEmpty() ? null : questions.get(0).getCategory();
    }

    /**
     * True when I answered every question of the set, time-outs included.
     */
    public boolean userHasAnsweredQuestions() {
        if (questions.isEmpty()) {
            return false;
        }
        for (Question q : questions) {
            if (!q.getMyAnswer().isAnswered()) {
                return false;
            }
        }
        return true;
    }

    public boolean userHasAnsweredFirstQuestion() {
        return !questions.isEmpty() && questions.get(0).getMyAnswer().isAnswered();
    }

    public boolean opponentHasAnsweredQuestions() {
        if (questions.isEmpty()) {
            return false;
        }
        for (Question q : questions) {
            QkUserAnswer answer = q.getOpponentAnswer();
            if (answer == null || !answer.isAnswered()) {
                return false;
            }
        }
        return true;
    }

    /**
     * The opponent's used question types, one digit per question, as the server sends them.
     */
    public String getOpponentQuestionTypesOnServerFormat() {
        StringBuilder sb = new StringBuilder();
        for (Question q : questions) {
            String type = q.getOpponentTypeOnServerFormat();
            if (type != null) {
                sb.append(type);
            }
        }
        return sb.toString();
    }

    int getMyScore() {
        int score = 0;
        for (Question q : questions) {
            if (q.getMyAnswer().isCorrect()) {
                score++;
            }
        }
        return score;
    }

    int getOpponentScore() {
        int score = 0;
        for (Question q : questions) {
            QkUserAnswer answer = q.getOpponentAnswer();
            if (answer != null && answer.isCorrect()) {
                score++;
            }
        }
        return score;
    }
}
