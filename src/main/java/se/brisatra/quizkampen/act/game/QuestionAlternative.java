package se.brisatra.quizkampen.act.game;

import se.brisatra.quizkampen.modelinterfaces.Alternative;

/**
 * An alternative with its text and server index (0 = correct). The optional percentage is the
 * share of players that chose it.
 */
public class QuestionAlternative implements Alternative {

    private final String alternative;
    private final int serverIndex;
    private final int percentage;

    public QuestionAlternative(String alternative, int serverIndex) {
        this(alternative, serverIndex, 0);
    }

    public QuestionAlternative(String alternative, int serverIndex, int percentage) {
        this.alternative = alternative;
        this.serverIndex = serverIndex;
        this.percentage = percentage;
    }

    @Override
    public String getAlternative() {
        return alternative;
    }

    @Override
    public int getServerIndex() {
        return serverIndex;
    }

    @Override
    public boolean isCorrectAnswer() {
        return serverIndex == 0;
    }

    public int getPercentage() {
        return percentage;
    }
}
