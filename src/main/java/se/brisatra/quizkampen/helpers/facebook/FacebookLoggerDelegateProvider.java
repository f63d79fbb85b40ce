package se.brisatra.quizkampen.helpers.facebook;

import android.content.Context;
import android.support.annotation.NonNull;

/**
 * Hands out the app's Facebook events logger; each call wraps a new AppEventsLogger for the
 * context.
 */
public final class FacebookLoggerDelegateProvider {

    private FacebookLoggerDelegateProvider() {
    }

    public static AbstractFacebookLoggerDelegate newLogger(@NonNull Context context) {
        return new FacebookLoggerDelegate(context);
    }
}
