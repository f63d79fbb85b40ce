/*
 * Abstract contract for logging named events, with or without parameter string arrays, and for
 * starting and ending a session given a Context and an id.
 */
package se.brisatra.quizkampen.helpers.flurry;

import android.content.Context;
import android.support.annotation.NonNull;

public abstract class AbstractFlurryDelegate {

    AbstractFlurryDelegate() {}

    public abstract void logEvent(@NonNull final String eventStr);

    public abstract void logEvent(@NonNull final String eventStr, @NonNull final String[]... parameters);

    public abstract void onStartSession(@NonNull final Context context, @NonNull final String flurryId);

    public abstract void onEndSession(@NonNull final Context context);
}
