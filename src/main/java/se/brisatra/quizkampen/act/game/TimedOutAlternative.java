package se.brisatra.quizkampen.act.game;

import se.brisatra.quizkampen.modelinterfaces.Alternative;

/**
 * The "alternative" of a question whose time ran out. Its server index 9 is the answer digit that
 * marks a time-out, as in the monthly quiz answers.
 */
public class TimedOutAlternative implements Alternative {

    public static final int SERVER_INDEX = 9;

    @Override
    public String getAlternative() {
        return "";
    }

    @Override
    public int getServerIndex() {
        return SERVER_INDEX;
    }

    @Override
    public boolean isCorrectAnswer() {
        return false;
    }
}
