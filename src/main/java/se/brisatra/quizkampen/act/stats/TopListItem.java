package se.brisatra.quizkampen.act.stats;

import java.util.Date;

import se.brisatra.quizkampen.models.User;

/**
 * One row of a leaderboard: the user and the value shown for them. Rating lists carry the rating
 * as text in value; monthly quiz lists carry the score and the time the quiz was finished.
 */
public class TopListItem {

    private final String value;
    private final User opponent;
    private final Date finishDate;
    private final int score;

    public TopListItem(String value, User opponent) {
        this(value, opponent, null, 0);
    }

    public TopListItem(String value, User opponent, Date finishDate, int score) {
        this.value = value;
        this.opponent = opponent;
        this.finishDate = finishDate;
        this.score = score;
    }

    public String getValue() {
        return value;
    }

    public User getOpponent() {
        return opponent;
    }

    public Date getFinishDate() {
        return finishDate;
    }

    public int getScore() {
        return score;
    }
}
