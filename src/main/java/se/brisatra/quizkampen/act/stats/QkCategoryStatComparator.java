package se.brisatra.quizkampen.act.stats;

import java.util.Comparator;

/**
 * Orders categories by the share of correct answers, best first.
 */
public class QkCategoryStatComparator implements Comparator<QkCategoryStats> {

    @Override
    public int compare(QkCategoryStats lhs, QkCategoryStats rhs) {
        return Float.compare(rhs.getCorrectFrequency(), lhs.getCorrectFrequency());
    }
}
