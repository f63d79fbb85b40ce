/*
 * Static wrappers that send fixed event names to a BigQuery logger delegate. Each named wrapper
 * passes null as the event key; the opponent variants put the opponent's numeric id, turned into a
 * string, in the third argument, and the others pass null there.
 */
package se.brisatra.quizkampen.helpers;

import se.brisatra.quizkampen.helpers.bigquery.AbstractBigQueryLoggerDelegate;
import se.brisatra.quizkampen.models.User;

public class BigQueryEventsHelper {

    /**
     * The opponent must be non-null because its id is read before logging; an id of 42 is sent as
     * the string "42".
     */
    public static void recommendedAddedFriend(final AbstractBigQueryLoggerDelegate loggerDelegate, final User opponent) {
        logEvent(loggerDelegate, "EVENT_RECOMMENDED_ADD_FRIEND", null, String.valueOf(opponent.getId()));
    }

    public static void recommendedStartedGame(final AbstractBigQueryLoggerDelegate loggerDelegate, final User opponent) {
        logEvent(loggerDelegate, "EVENT_RECOMMENDED_START_GAME", null, String.valueOf(opponent.getId()));
    }

    public static void recommendedSkipOpponent(final AbstractBigQueryLoggerDelegate loggerDelegate) {
        logEvent(loggerDelegate, "EVENT_RECOMMENDED_SKIP_OPPONENT", null, null);
    }

    public static void recommendedHideOpponents(final AbstractBigQueryLoggerDelegate loggerDelegate) {
        logEvent(loggerDelegate, "EVENT_RECOMMENDED_HIDE_OPPONENTS", null, null);
    }

    public static void recommendedOpponentsVisible(final AbstractBigQueryLoggerDelegate loggerDelegate) {
        logEvent(loggerDelegate, "EVENT_RECOMMENDED_VISIBLE", null, null);
    }

    /**
     * The event name is passed exactly as written, in lowercase, unlike the upper-case names used
     * by the other wrappers.
     */
    public static void oguryEulaShown(final AbstractBigQueryLoggerDelegate loggerDelegate) {
        logEvent(loggerDelegate, "ogury_eula_shown", null, null);
    }

    /**
     * Public passthrough with no filtering or settings check: every call reaches the delegate,
     * which must be non-null.
     */
    public static void logEvent(final AbstractBigQueryLoggerDelegate loggerDelegate, final String event, final String eventKey, final String eventOpponentKey) {
        loggerDelegate.logEvent(event, eventKey, eventOpponentKey);
    }
}
