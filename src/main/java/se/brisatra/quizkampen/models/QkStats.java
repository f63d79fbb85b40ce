/*
 * Holds the whole-number percent of players who picked the correct alternative and each of the
 * three wrong ones. Whoever builds it sets the public fields directly, and readers use the Stats
 * getters.
 */
package se.brisatra.quizkampen.models;

import se.brisatra.quizkampen.modelinterfaces.Stats;

/**
 * How many percent of the players chose each alternative of a question.
 */
public class QkStats implements Stats {

    public int correctAnswerPercent;
    public int wrong1AnswerPercent;
    public int wrong2AnswerPercent;
    public int wrong3AnswerPercent;

    @Override
    public int getCorrectAnswerPercent() {
        return correctAnswerPercent;
    }

    @Override
    public int getWrong1AnswerPercent() {
        return wrong1AnswerPercent;
    }

    @Override
    public int getWrong2AnswerPercent() {
        return wrong2AnswerPercent;
    }

    @Override
    public int getWrong3AnswerPercent() {
        return wrong3AnswerPercent;
    }
}
