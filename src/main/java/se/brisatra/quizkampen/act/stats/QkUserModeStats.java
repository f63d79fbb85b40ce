package se.brisatra.quizkampen.act.stats;

import java.util.ArrayList;

/**
 * The user's statistics in one game mode ("modes"."0" normal, "1" lifelines, of stats/my_stats).
 */
public class QkUserModeStats {

    public int nGamesLost;
    public int nGamesTied;
    public int nGamesWon;
    public int nGamesPlayed;
    public int nPerfectGames;
    public int nQuestionsAnswered;
    public int nQuestionsCorrect;
    public ArrayList<QkCategoryStats> categoryStats = new ArrayList<>();

    public QkUserModeStats() {
    }
}
