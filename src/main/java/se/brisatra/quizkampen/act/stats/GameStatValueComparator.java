package se.brisatra.quizkampen.act.stats;

import java.util.Comparator;

/**
 * Orders opponents by the number of games played against them, most first.
 */
public class GameStatValueComparator implements Comparator<UserStatisticsListItem> {

    @Override
    public int compare(UserStatisticsListItem lhs, UserStatisticsListItem rhs) {
        return rhs.getTotGames() < lhs.getTotGames() ? -1 : (rhs.getTotGames() == lhs.getTotGames() ? 0 : 1);
    }
}
