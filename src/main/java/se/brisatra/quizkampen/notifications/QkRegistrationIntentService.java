package se.brisatra.quizkampen.notifications;

import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.iid.InstanceID;

import java.io.IOException;

import se.brisatra.quizkampen.connection.client.QkAbstractApiClient;
import se.brisatra.quizkampen.database.DatabaseHandler;
import se.brisatra.quizkampen.helpers.QkSettingsHelper;

/**
 * Gets this device's push token for the app's sender id and hands it to the game server for the
 * logged-in user; QkSettingsHelper remembers it and whether the server has it.
 */
public class QkRegistrationIntentService extends IntentService {

    private static final String TAG = "QkRegIntentService";

    public QkRegistrationIntentService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        QkSettingsHelper settings = new DatabaseHandler(this).getSettings();
        long userId = settings != null ? settings.getCurrentUserID() : QkSettingsHelper.getCurrentUserId(this);
        if (userId == 0) {
            return;
        }

        // The client sets the sender id for the product when it is built.
        QkAbstractApiClient.cookieInit(this);
        try {
            String token = InstanceID.getInstance(this)
                    .getToken(QkAbstractApiClient.SENDER_ID, GoogleCloudMessaging.INSTANCE_ID_SCOPE, null);
            QkSettingsHelper.setRegId(this, userId, token);
            QkSettingsHelper.handleRegId(this, userId);
        } catch (IOException e) {
            Log.w(TAG, "No push token", e);
        }
    }
}
