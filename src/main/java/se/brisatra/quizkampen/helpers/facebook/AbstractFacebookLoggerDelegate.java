/*
 * Declares the analytics calls the Facebook event logger offers: plain and parameterized events,
 * purchases, app activation, and the flag-picker events for a screen shown, a flag chosen and a
 * false-flag report. FacebookLoggerDelegate implements them on the SDK's AppEventsLogger.
 */
package se.brisatra.quizkampen.helpers.facebook;

import android.os.Bundle;
import android.support.annotation.NonNull;

import java.util.ArrayList;
import java.util.Currency;

public abstract class AbstractFacebookLoggerDelegate {
    public abstract void logEvent(@NonNull String eventName);
    public abstract void logEvent(String eventName, @NonNull Bundle bundle);
    public abstract void logPurchase(float amount, @NonNull String purchaseId, @NonNull Currency currency);
    public abstract void logInstall();

    public abstract void logFlagScreenShown(ArrayList<String> extra);

    public abstract void logFlagSelected(@NonNull String countryCode);

    public abstract void logFalseFlagEventReport();
}
