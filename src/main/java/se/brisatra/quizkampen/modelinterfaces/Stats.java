package se.brisatra.quizkampen.modelinterfaces;

/**
 * How many percent of all players chose each alternative of a question.
 */
public interface Stats {

    int getCorrectAnswerPercent();

    int getWrong1AnswerPercent();

    int getWrong2AnswerPercent();

    int getWrong3AnswerPercent();
}
