/*
 * Declares the two event-logging calls, with and without a country code and click source, that a
 * server event logger must implement.
 */
package se.brisatra.quizkampen.helpers.bigquery;

import android.support.annotation.NonNull;

public abstract class AbstractBigQueryLoggerDelegate {
    public abstract void logEvent(@NonNull String eventName);
    public abstract void logEvent(String eventName, String countryCode, String clickSource);
}
