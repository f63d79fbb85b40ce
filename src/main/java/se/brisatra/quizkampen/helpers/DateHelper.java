package se.brisatra.quizkampen.helpers;

import java.util.Calendar;

public class DateHelper {

    /**
     * Whole calendar days from start to end (negative when end is earlier); the time of day is
     * ignored.
     */
    public static int daysBetween(Calendar start, Calendar end) {
        Calendar a = atMidnight(start);
        Calendar b = atMidnight(end);
        long diff = b.getTimeInMillis() - a.getTimeInMillis();
        // Round, so a daylight saving shift of an hour does not lose a day.
        return (int) Math.round(diff / (24d * 60 * 60 * 1000));
    }

    private static Calendar atMidnight(Calendar c) {
        Calendar copy = (Calendar) c.clone();
        copy.set(Calendar.HOUR_OF_DAY, 0);
        copy.set(Calendar.MINUTE, 0);
        copy.set(Calendar.SECOND, 0);
        copy.set(Calendar.MILLISECOND, 0);
        return copy;
    }
}
