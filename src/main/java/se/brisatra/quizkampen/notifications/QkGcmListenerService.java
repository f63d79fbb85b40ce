/*
 * Receives GCM push messages and turns them into notifications and game list refreshes.
 * onMessageReceived reads the "action" key to choose a notification. Three known actions get a
 * custom Notification from QkNotificationFactory, posted under that factory's id; anything else
 * goes to the plain builder here under NOTIFICATION_ID. Vibration and sound follow only when the
 * user has notifications on. The "g" key then picks which refresh broadcast is sent, whatever that
 * setting, so game lists stay current even with notifications turned off.
 */
package se.brisatra.quizkampen.notifications;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Vibrator;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.android.gms.gcm.GcmListenerService;

import org.json.JSONException;
import org.json.JSONObject;

import se.brisatra.quizkampen.act.login.MainActivity;
import se.brisatra.quizkampen.base.R;
import se.brisatra.quizkampen.connection.common.QkGaeJsonHelper;
import se.brisatra.quizkampen.helpers.FeoGraphicsHelper;
import se.brisatra.quizkampen.helpers.QkSettingsHelper;
import se.brisatra.quizkampen.models.User;
import se.brisatra.quizkampen.sound.SoundHandler;

public class QkGcmListenerService extends GcmListenerService {

    /**
     * Id for the plain notification. clearNotifications cancels only this id, so the factory
     * notifications posted under their own ids 1, 2 and 3 stay visible.
     */
    public static final int NOTIFICATION_ID = 0;
    
    private static final String TAG = QkGcmListenerService.class.getName();
    
    /**
     * Builds the notification for messages with no recognised action: app name as title, message
     * as text and ticker, and MainActivity opened on tap. Posting under the fixed NOTIFICATION_ID
     * means a newer message replaces the previous one instead of stacking.
     */
    private void generateNotification(Context context, String message) {
        
        long when = System.currentTimeMillis();
        
        NotificationManager notificationManager = (NotificationManager)context.getSystemService(android.content.Context.NOTIFICATION_SERVICE);
        
        String title = QkSettingsHelper.getApplicationName(context);
        
        Intent notificationIntent = new Intent(context, MainActivity.class);
        // setFlags replaces any flags already on the intent rather than adding to them.
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, 0);
        
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
        
        Bitmap largeIcon = FeoGraphicsHelper.decodeResource(context, R.drawable.icon);
        builder.setLargeIcon(largeIcon);
        
        // Lollipop and later get a separate small icon resource; older versions keep the original
        // one.
        int smallIconResource = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? R.drawable.notification_icon_new : R.drawable.notification_icon;
        builder.setSmallIcon(smallIconResource);
        builder.setWhen(when);
        builder.setContentText(message);
        builder.setContentTitle(title);
        builder.setContentIntent(contentIntent);
        builder.setTicker(message);
        
        if (QkSettingsHelper.isUsingNotificationSound(context)) {
            // notification sound, referenced by its raw resource id
            builder.setSound(Uri.parse("android.resource://" + this.getPackageName() + "/2131165191"));
        }
        
        Notification notification = builder.build();
        // Set on the built Notification so that tapping it also removes it from the shade.
        notification.flags |= Notification.FLAG_AUTO_CANCEL;
        notificationManager.notify(NOTIFICATION_ID, notification);
    }

    /**
     * Posts an already built notification under the caller's id, so each factory kind has its own
     * slot and a new one of a kind replaces the old one.
     */
    private void generateNotification(Context context, int id, Notification notification) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(android.content.Context.NOTIFICATION_SERVICE);
        notificationManager.notify(id, notification);
    }

    public static void clearNotifications(Context context) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(android.content.Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(NOTIFICATION_ID);
    }
    
	@Override
	public void onMessageReceived(String from, Bundle data) {
	    // Read before the settings check; it is null when the payload has no message_text.
	    String message = data.getString("message_text");
	    
	    if (QkSettingsHelper.isUsingNotification(this)) {

            String action = data.getString("action");
	        
            // A missing action becomes the empty string because a switch on a null String throws
            // NullPointerException; the empty string falls to default.
            if(action == null) {
                action = "";
            }

            switch (action){
                case "start_game":
                    try {
                        // The "user" value is a JSON object sent as text. On a parse failure the
                        // error is logged and no notification is shown, but vibration, sound and
                        // the refresh below still run.
                        JSONObject userJsonObject = new JSONObject(data.getString("user"));
                        User user = QkGaeJsonHelper.userFromJson(userJsonObject);
                        Notification notification = QkNotificationFactory.facebookInvitePlayerPush(this, message, user);
                        generateNotification(this, QkNotificationFactory.ID_FACEBOOK_INVITE_NOTIFICATION, notification);
                    }
                    catch (JSONException e) {
                        Log.e("GCM", "failed to do some stuff", e);
                    }
                    break;
                case "monthly_quiz_invite":
                    // quiz_id must be a numeric string, since Long.parseLong throws
                    // NumberFormatException for a missing or malformed value. quiz_color becomes
                    // the card's background colour.
                    Notification notification = QkNotificationFactory.inviteToMonthlyQuizNotification(this, message, Long.parseLong(data.getString("quiz_id")), data.getString("user_name"), data.getString("quiz_name"), data.getString("quiz_color"));
                    generateNotification(this, QkNotificationFactory.ID_INVITE_TO_MONTHLY_QUIZ, notification);
                    break;
                case "challenge_friend":
                    try {
                        JSONObject userJsonObject = new JSONObject(data.getString("user"));
                        User user = QkGaeJsonHelper.userFromJson(userJsonObject);
                        Notification pushNotification = QkNotificationFactory.challengeFriendNotification(this, user, message);
                        generateNotification(this, QkNotificationFactory.ID_CHALLENGE_FRIEND, pushNotification);
                    }
                    catch (JSONException e) {
                        Log.e("GCM", "failed to do some stuff", e);
                    }
                    break;
                default:
                    generateNotification(this, message);
                    break;
            }
	        
	        if (QkSettingsHelper.isUsingNotificationVibrate(this)) {
                Vibrator vibrator = (Vibrator)getSystemService(Context.VIBRATOR_SERVICE);
                final AudioManager am = ((AudioManager) getSystemService(Context.AUDIO_SERVICE));
                // Vibrates for 250 ms only in vibrate or normal ringer mode, so silent mode stays
                // silent.
                if (am.getRingerMode() == AudioManager.RINGER_MODE_VIBRATE || am.getRingerMode() == AudioManager.RINGER_MODE_NORMAL) {
                    vibrator.vibrate(250);
                }
            }
            
            if (QkSettingsHelper.isUsingNotificationSound(this)) {
                // Played through SoundHandler, separately from any sound attached to the
                // notification itself.
                SoundHandler.getInstance(this).playSound(this, 5);
            }
	    }
	    
	    // A missing "g" counts as 0. For example, no "g" gives gameID 0, which marks all games for
	    // refresh and sends REFRESH_GAMETABLE. "g" = "42" appends 42 to the refresh list and sends
	    // REFRESH_GAMES. A negative id sends nothing.
	    String gameIdString = data.getString("g");
	    if(gameIdString == null) {
	        gameIdString = "0";
	    }
	    // Long.valueOf throws NumberFormatException if "g" is present but not numeric.
	    long gameID = Long.valueOf(gameIdString);
	    
	    if(gameID == 0) {
	        QkSettingsHelper.setShouldRefreshGames(this);
	        
	        Intent intent = new Intent("se.brisatra.quizkampen.REFRESH_GAMETABLE");
	        sendBroadcast(intent);
	    }
	    else if(gameID > 0) {
	        QkSettingsHelper.appendGameRefreshID(this, gameID);
	        
	        Intent intent = new Intent("se.brisatra.quizkampen.REFRESH_GAMES");
	        sendBroadcast(intent);
	    }
	}
	
	/**
	 * Only logs; messages the server dropped are not fetched again here.
	 */
	@Override public void onDeletedMessages() {
	    Log.i(TAG, "Received deleted messages notification");
	}
	
}
