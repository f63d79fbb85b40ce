/*
 * Holds one lazily created wrapper around the enterprise client's Retrofit service. Each
 * overridden call shows the progress dialog and returns the Call without executing it.
 */
package se.brisatra.quizkampen.connection.client;

import android.app.Activity;
import android.content.Context;
import android.support.annotation.NonNull;

import org.json.JSONObject;

import retrofit.Call;

import se.brisatra.quizkampen.helpers.billing.Base64;

final class QkEnterpriseApiWrapper extends QkApiWrapper {
    private static volatile QkEnterpriseApiWrapper instance = null;
    private static final Object LOCK = new Object();

    public QkEnterpriseApiWrapper(@NonNull Context context) {
        super(QkEnterpriseApiClient.getInstance(context).getService(context));
    }

    @NonNull
    private static QkEnterpriseApiWrapper getMyInstance(Context context) {
        // Double-checked locking on the volatile field; isInitialized decides whether a new
        // wrapper must be built.
        QkEnterpriseApiWrapper ret = instance;

        if (!isInitialized(ret)) {
            synchronized (LOCK) {
                ret = instance;
                if (!isInitialized(ret)) {
                    instance = new QkEnterpriseApiWrapper(context);
                    ret = instance;
                }
            }
        }

        return ret;
    }

    public static QkEnterpriseApiWrapper getInstance(Context preferActivity) {
        final QkEnterpriseApiWrapper ret = getMyInstance(preferActivity);

        // Any Activity passed in becomes the dialog host on each lookup, so progress dialogs
        // follow the most recent screen.
        if (preferActivity instanceof Activity) {
            ret.setActivityForDialog((Activity) preferActivity);
        }

        return ret;
    }

    @Override
    public Call<JSONObject> getEnterpriseSettings() {
        showProgressDialog();
        return mService.getEnterpriseSettings();
    }

    @Override
    public Call<JSONObject> startNewBotGame() {
        showProgressDialog();
        return mService.startNewBotGame();
    }

    @Override
    public Call<JSONObject> findSuggestedOpponents() {
        showProgressDialog();
        return mService.findSuggestedOpponents();
    }

    @Override
    public Call<JSONObject> requestLoginPin(@NonNull String email) {
        // The auth string built from the email is Base64-encoded before it is passed to the
        // service.
        final String hmac = generateBaseAuthString(email);
        showProgressDialog();
        return mService.requestLoginPin(Base64.encode(hmac.getBytes()), email);
    }
}
