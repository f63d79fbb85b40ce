/*
 * An immutable record of one opponent's head-to-head results, filled once through the constructor
 * and read through getters; the total is kept as a number while wins, losses and draws are kept as
 * ready text, so any formatting happens before construction.
 */
package se.brisatra.quizkampen.act.stats;

import se.brisatra.quizkampen.models.User;

/**
 * The games played against one opponent: the total and the wins, draws and losses as text.
 */
public class UserStatisticsListItem {

    private final int totGames;
    private final String wins;
    private final String losses;
    private final String draws;
    private final User opponent;

    public UserStatisticsListItem(int totGames, String wins, String losses, String draws, User opponent) {
        this.totGames = totGames;
        this.wins = wins;
        this.losses = losses;
        this.draws = draws;
        this.opponent = opponent;
    }

    public int getTotGames() {
        return totGames;
    }

    public String getWins() {
        return wins;
    }

    public String getLosses() {
        return losses;
    }

    public String getDraws() {
        return draws;
    }

    public User getOpponent() {
        return opponent;
    }
}
