package se.brisatra.quizkampen.act.gametable;

import java.util.Comparator;

import se.brisatra.quizkampen.models.User;

public class RecommendedComparator implements Comparator<User> {
    // Sorts users by number of mutual opponents, highest first
    public int compare(User left, User right) {
        Integer leftMutual = left.getnMutualOpponents();
        Integer rightMutual =  right.getnMutualOpponents();
        // Comparing right to left reverses the natural order, so counts 5 and 2 sort as 5, 2.
        return rightMutual.compareTo(leftMutual);
    }
}
