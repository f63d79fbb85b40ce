package se.brisatra.quizkampen.act.newgame;

import java.util.Comparator;

import se.brisatra.quizkampen.models.User;

/**
 * Users in the order of their names (User's own order).
 */
public class SortByUsernameComparator implements Comparator<User> {

    @Override
    public int compare(User left, User right) {
        return left.compareTo(right);
    }
}
