/*
 * Sends named analytics events to the app's own API through QkApiWrapper as fire-and-forget
 * asynchronous calls. The short logEvent form passes null for the country code and click source
 * and then takes the same path as the full form, so every event ends in one enqueued request.
 * Callers get instances through BigQueryLoggerDelegateProvider, because the constructor is
 * package-private.
 */
package se.brisatra.quizkampen.helpers.bigquery;

import android.content.Context;
import android.support.annotation.NonNull;

import org.json.JSONObject;

import retrofit.Callback;
import retrofit.Response;
import retrofit.Retrofit;

import se.brisatra.quizkampen.connection.client.QkApiWrapper;

public final class BigQueryLoggerDelegate extends AbstractBigQueryLoggerDelegate {

    /**
     * Event names for callers to pass as eventName; logEvent forwards whatever string it receives
     * without mapping it.
     */
    public static final String EVENT_NAME_CORNER_SHOWN = "corner_shown";
    public static final String EVENT_NAME_CORNER_PRESSED = "corner_pressed";
    public static final String EVENT_NAME_PROMO_SHOWN = "promo_shown";
    public static final String EVENT_NAME_PROMO_CLICKED = "promo_clicked";
    public static final String EVENT_NAME_FACEBOOK_FRIEND_PUSH = "facebook_friend_push_clicked";
    public static final String EVENT_NAME_REMATCH_DETECTION_PUSH = "rematch_detection_push_clicked";
    public static final String EVENT_NAME_OGURY_EULA_SHOWN = "ogury_eula_shown";
    public static final String EVENT_NAME_RECOMMENDED_VISIBLE = "EVENT_RECOMMENDED_VISIBLE";
    public static final String EVENT_NAME_RECOMMENDED_START_GAME = "EVENT_RECOMMENDED_START_GAME";
    public static final String EVENT_NAME_RECOMMENDED_SKIP = "EVENT_RECOMMENDED_SKIP_OPPONENT";
    public static final String EVENT_NAME_RECOMMENDED_HIDE = "EVENT_RECOMMENDED_HIDE_OPPONENTS";
    public static final String EVENT_NAME_RECOMMENDED_ADD_FRIEND = "EVENT_RECOMMENDED_ADD_FRIEND";


    /**
     * Kept so that QkApiWrapper can be looked up on every logEvent call.
     */
    private Context context;

    BigQueryLoggerDelegate(@NonNull Context context) {
        this.context = context;
    }

    @Override
    public void logEvent(@NonNull String eventName) {
        logEvent(eventName, null, null);
    }

    @Override
    public void logEvent(String eventName, String countryCode, String clickSource) {
        // The request runs asynchronously and both callbacks are empty, so the response and any
        // failure are dropped and the caller gets no signal either way.
        QkApiWrapper.getInstance(context).logEvent(eventName, countryCode, clickSource).enqueue(new Callback<JSONObject>() {
            @Override
            public void onResponse(Response<JSONObject> response, Retrofit retrofit) {}

            @Override
            public void onFailure(Throwable t) {}
        });
    }

}
