package se.brisatra.quizkampen.act.stats;

import java.util.Comparator;

/**
 * Orders leaderboard rows by their numeric value, highest first. A value that is not a number
 * counts as 0. Equal values keep the order the server sent them in (the sort is stable).
 */
public class TopListValueComparator implements Comparator<TopListItem> {

    @Override
    public int compare(TopListItem lhs, TopListItem rhs) {
        long l = parse(lhs.getValue());
        long r = parse(rhs.getValue());
        return l < r ? 1 : (l == r ? 0 : -1);
    }

    private static long parse(String value) {
        if (value == null) {
            return 0;
        }
        try {
            return Long.parseLong(value.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
