/*
 * Contract for a quiz question: its text, category and alternatives, both players' answers and
 * used types, vote, stats, explanation and lifelines, with answers and types also offered in
 * server String form and some in a GAE Integer form.
 */
package se.brisatra.quizkampen.modelinterfaces;

import java.util.ArrayList;
import java.util.List;

import se.brisatra.quizkampen.act.game.QkUserAnswer;
import se.brisatra.quizkampen.models.QkLifeline;
import se.brisatra.quizkampen.models.QkQuestion;
import se.brisatra.quizkampen.models.QkVote;

public interface Question {

    long getId();

    boolean isTestQuestion();

    int getIndex();

    Category getCategory();

    String getQuestion();

    int getType();

    /**
     * Fetches one alternative by position; getAlternatives returns them all as a list.
     */
    Alternative getAlternativ(int pos);

    List<Alternative> getAlternatives();

    Question getMyUsedQuestion();

    int getMyUsedType();

    String getCorrectAlternative();

    String getMyTypeOnServerFormat();

    void startQuestion();

    Integer getMyUsedTypeOnGaeFormat();

    void setMyUsedType(int type);

    QkVote getVote();

    String getMyAnswerOnServerFormat();

    Integer getMyAnswerOnGAEFormat();

    String getOpponentAnswerOnServerFormat();

    QkUserAnswer getMyAnswer();

    /**
     * Records the answer together with the time spent on it as a float.
     */
    void setMyAnswer(QkUserAnswer myAnswer, float timeSpentForAnswer);

    QkUserAnswer getOpponentAnswer();

    Question getOpponentUsedQuestion();

    int getOpponentUsedType();

    Stats getStats();

    QkQuestion.AnswerExplanation getExplanation();

    float getAnswerTime();

    ArrayList<QkLifeline> getMyLifelines();

    void addMyLifeline(QkLifeline lifeline);

    String getOpponentTypeOnServerFormat();
}
