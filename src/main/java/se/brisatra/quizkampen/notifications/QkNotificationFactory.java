/*
 * Builds Notification objects for push kinds that use custom layouts: a monthly quiz invite, a
 * Facebook friend invite, a friend challenge and a mutual friend challenge. Each static builder
 * fills a NotificationCompat.Builder, sets a RemoteViews layout and, except for the mutual friend
 * one, a PendingIntent for taps. None of them posts anything; the caller does that, using one of
 * the ID_ constants here. The three builders other than the mutual friend one read the sound
 * setting and the current user id from QkSettingsHelper. The two challenge layouts share
 * getGameCellBackground for their tinted background.
 */
package se.brisatra.quizkampen.notifications;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.v4.app.NotificationCompat;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.RemoteViews;

import se.brisatra.quizkampen.act.game.GameActivity;
import se.brisatra.quizkampen.act.gametable.GameTableActivity;
import se.brisatra.quizkampen.adapters.QkColorHelper;
import se.brisatra.quizkampen.base.R;
import se.brisatra.quizkampen.database.DatabaseHandler;
import se.brisatra.quizkampen.helpers.DpHelper;
import se.brisatra.quizkampen.helpers.FeoGraphicsHelper;
import se.brisatra.quizkampen.helpers.QkSettingsHelper;
import se.brisatra.quizkampen.models.User;
import se.brisatra.quizkampen.models.monthlyquiz.QkMonthlyQuiz;
import se.brisatra.quizkampen.views.AvatarFactory;

public class QkNotificationFactory {
    /**
     * Request code for the Facebook invite tap intent; the challenge friend intent for the same
     * activity uses 0.
     */
    public static int REQUEST_CODE_FB_INVITE = 24000;

    /**
     * Notification ids, distinct from the service's NOTIFICATION_ID of 0, so each kind replaces
     * only an earlier notification of the same kind.
     */
    public static int ID_INVITE_TO_MONTHLY_QUIZ = 1;
    public static int ID_FACEBOOK_INVITE_NOTIFICATION = 2;
    public static int ID_CHALLENGE_FRIEND = 3;
    
    /**
     * Broadcast action fired by the close button of the expanded monthly quiz view.
     */
    public static String INTENT_KEY_CLOSE_NOTIFICATION = "CLOSE_NOTIFICATION";
    public static String INTENT_KEY_INVITE_FACEBOOK_FRIEND = "INVITE_FACEBOOK_FRIEND";
    /**
     * Extra key carrying an event name for the opened activity; the two challenge builders set
     * different names.
     */
    public static String KEY_BIGQUERY_EVENT_NAME = "BIGQUERY_EVENT_NAME";
    /**
     * quizName must be non-null, since its length bounds the bold span. backgroundHex must be a
     * form Color.parseColor accepts, such as "#RRGGBB", or IllegalArgumentException is thrown. The
     * collapsed view shows the flag with pole, a title with the inviter's name and the quiz name
     * in bold. The expanded view shows the waving flag and the full invite text. Tapping either
     * view opens GameActivity on the quiz, and the expanded view also has a close button.
     */
    public static Notification inviteToMonthlyQuizNotification(@NonNull Context context, String message, long quizId, String name, String quizName, String backgroundHex) {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context);

        Bitmap largeIcon = FeoGraphicsHelper.decodeResource(context, R.drawable.icon);
        builder.setLargeIcon(largeIcon);

        // Computed here but applied only after the custom views are set, further down.
        int smallIconResource = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? R.drawable.notification_icon_new : R.drawable.notification_icon;

        if (QkSettingsHelper.isUsingNotificationSound(context)) {
            builder.setSound(Uri.parse("android.resource://" + context.getPackageName() + "/2131165191"));
        }

        builder.setTicker(message);

        // Only the display width in pixels is used, to size the background bitmap below.
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);

        // Both custom views carry the bitmap, so it is drawn at one pixel per dp, as wide as the
        // display and as high as the expanded view (128dp), and the views scale it up: e.g.
        // 360x128 at 4 bytes per pixel is 184,320 bytes, not the full display's megabytes.
        float density = context.getResources().getDisplayMetrics().density;
        Bitmap bgBitmap = Bitmap.createBitmap(Math.round(size.x / density), 128, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bgBitmap);
        Paint paint = new Paint();
        paint.setColor(Color.parseColor(backgroundHex));
        // Corner radius of 3dp, at one pixel per dp.
        int roundingPixels = 3;
        // Covers the whole bitmap, so only the corners outside the 3 px radius stay transparent.
        canvas.drawRoundRect(
                new RectF(0, 0, bgBitmap.getWidth(), bgBitmap.getHeight()),
                roundingPixels, roundingPixels, paint);

        // Both strings are bolded over their full length, with the same span instance.
        StyleSpan boldSpan = new StyleSpan(Typeface.BOLD);
        // The format string takes the inviter's name first and then the quiz name.
        String bigStringBlock = String.format(context.getString(R.string.monthly_quiz_notification_invite_text),name, quizName);
        SpannableString headerSpannableText = new SpannableString(quizName);
        SpannableString textSpannableText = new SpannableString(bigStringBlock);
        headerSpannableText.setSpan(boldSpan, 0, quizName.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        textSpannableText.setSpan(boldSpan, 0, bigStringBlock.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        RemoteViews mRemoteView = new RemoteViews(context.getPackageName(), R.layout.mq_notification_layout);
        // The image, title and text ids come from com.facebook.R, while background_image, layout
        // and close come from the app's own R.
        mRemoteView.setImageViewResource(com.facebook.R.id.image, R.drawable.flag_with_pole);
        mRemoteView.setTextViewText(com.facebook.R.id.title, String.format(context.getString(R.string.monthly_quiz_notification_invite_title), name));
        mRemoteView.setTextViewText(com.facebook.R.id.text, headerSpannableText);
        mRemoteView.setImageViewBitmap(R.id.background_image,bgBitmap);

        RemoteViews mRemoteViewExpanded = new RemoteViews(context.getPackageName(), R.layout.mq_notification_layout_big);
        mRemoteViewExpanded.setImageViewResource(com.facebook.R.id.image, R.drawable.flag_wave);
        mRemoteViewExpanded.setTextViewText(com.facebook.R.id.text, textSpannableText);
        mRemoteViewExpanded.setImageViewBitmap(R.id.background_image, bgBitmap);

        // The custom views stand in for the standard layout, so no content title or text is set on
        // this builder.
        builder.setCustomContentView(mRemoteView);
        builder.setCustomBigContentView(mRemoteViewExpanded);

        builder.setSmallIcon(smallIconResource);

        Intent intent = new Intent(context, GameActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // The quiz id travels under the game id key. The game_type extra is the QkMonthlyQuiz
        // Class object, which putExtra accepts because Class is Serializable.
        intent.putExtra(DatabaseHandler.KEY_GAME_ID, quizId);
        intent.putExtra(DatabaseHandler.KEY_USER_ID, QkSettingsHelper.getCurrentUserId(context));
        // Tells the opened activity which notification it was launched from.
        intent.putExtra(GameActivity.KEY_NOTIFICATION_ID, ID_INVITE_TO_MONTHLY_QUIZ);
        intent.putExtra("game_type", QkMonthlyQuiz.class);

        Intent closeIntent = new Intent(QkNotificationFactory.INTENT_KEY_CLOSE_NOTIFICATION);
        // The close button sends a broadcast instead of starting an activity.
        PendingIntent pendingClose = PendingIntent.getBroadcast(context, 0, closeIntent, 0);

        // FLAG_UPDATE_CURRENT makes a newer invite overwrite the extras of an existing matching
        // PendingIntent. For example, an invite for quiz 7 followed by one for quiz 9 leaves the
        // tap opening quiz 9.
        PendingIntent pendingQuizIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        // Taps are wired through the views' layout id rather than through
        // builder.setContentIntent.
        mRemoteView.setOnClickPendingIntent(R.id.layout, pendingQuizIntent);
        mRemoteViewExpanded.setOnClickPendingIntent(R.id.layout, pendingQuizIntent);
        mRemoteViewExpanded.setOnClickPendingIntent(R.id.close, pendingClose);

        return builder.build();
    }
    /**
     * Shows the app name and message as standard text, plus a custom view with the user's avatar,
     * a title with their name and a fixed body. A description line is added when getRealName is
     * non-null. The avatar drawable must be a BitmapDrawable, or the cast throws
     * ClassCastException.
     */
    public static Notification facebookInvitePlayerPush(Context context, String message, User user) {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context);

        Bitmap largeIcon = FeoGraphicsHelper.decodeResource(context, R.drawable.icon);
        builder.setLargeIcon(largeIcon);
        int smallIconResource = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? R.drawable.notification_icon_new : R.drawable.notification_icon;
        if (QkSettingsHelper.isUsingNotificationSound(context)) {
            builder.setSound(Uri.parse("android.resource://" + context.getPackageName() + "/2131165191"));
        }
        builder.setTicker(message);
        builder.setContentTitle(QkSettingsHelper.getApplicationName(context));
        builder.setSmallIcon(smallIconResource);
        builder.setContentText(message);

        String title = String.format(context.getString(R.string.challenge_friend_notification_title), user.getName());
        String body = context.getString(R.string.challenge_facebook_friend_notification_message);
        String description = user.getRealName();

        RemoteViews mRemoteView = new RemoteViews(context.getPackageName(), R.layout.challenge_friend_notification_layout);
        mRemoteView.setImageViewBitmap(com.facebook.R.id.image, ((BitmapDrawable) AvatarFactory.getAvatarDrawable(context, user)).getBitmap());
        mRemoteView.setBitmap(R.id.background_image, "setImageBitmap", getGameCellBackground(context));
        // Hidden by default and shown again only when a real name exists.
        mRemoteView.setViewVisibility(R.id.description, View.GONE);
        mRemoteView.setTextViewText(com.facebook.R.id.title, title);
        mRemoteView.setTextViewText(com.facebook.R.id.text, body);
        if (description != null) {
            // setViewPadding exists only from API 16. There the content padding is cleared and the
            // avatar gets 10dp top and bottom padding to fit the extra line; older versions just
            // show the description.
            if (Build.VERSION.SDK_INT >= 16) {
                int margin = DpHelper.dipsToIntPixels(10f, context);
                mRemoteView.setViewPadding(R.id.notification_content, 0, 0, 0, 0);
                mRemoteView.setViewPadding(com.facebook.R.id.image, 0, margin, 0, margin);
            }
            mRemoteView.setViewVisibility(R.id.description, View.VISIBLE);
            mRemoteView.setTextViewText(R.id.description, description);
        }
        // Only a collapsed custom view is set, and taps go through the builder's content intent.
        builder.setCustomContentView(mRemoteView);

        Intent intent = new Intent(context, GameTableActivity.class);
        intent.putExtra(DatabaseHandler.KEY_USER_ID, QkSettingsHelper.getCurrentUserId(context));
        intent.putExtra("opponent", user);
        intent.putExtra(QkNotificationFactory.INTENT_KEY_INVITE_FACEBOOK_FRIEND, true);
        intent.putExtra(QkNotificationFactory.KEY_BIGQUERY_EVENT_NAME, "facebook_friend_push_clicked");
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);

        // This intent targets the same component as the one in challengeFriendNotification and
        // extras are ignored in matching, so it uses a request code of its own to keep the two apart.
        PendingIntent pendingQuizIntent = PendingIntent.getActivity(context, REQUEST_CODE_FB_INVITE, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        builder.setContentIntent(pendingQuizIntent);

        return builder.build();
    }
    /**
     * Built like facebookInvitePlayerPush but with a different body string and no description
     * line. It sets the same invite extra with a different event name, and taps go through the
     * view's layout id, not the builder's content intent.
     */
    public static Notification challengeFriendNotification(Context context, User user, String message) {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context);

        Bitmap largeIcon = FeoGraphicsHelper.decodeResource(context, R.drawable.icon);
        builder.setLargeIcon(largeIcon);
        int smallIconResource = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? R.drawable.notification_icon_new : R.drawable.notification_icon;
        if (QkSettingsHelper.isUsingNotificationSound(context)) {
            builder.setSound(Uri.parse("android.resource://" + context.getPackageName() + "/2131165191"));
        }
        builder.setTicker(message);
        builder.setContentTitle(QkSettingsHelper.getApplicationName(context));
        builder.setSmallIcon(smallIconResource);
        builder.setContentText(message);

        String title = String.format(context.getString(R.string.challenge_friend_notification_title), user.getName());
        String body = context.getString(R.string.challenge_friend_notification_message);

        RemoteViews mRemoteView = new RemoteViews(context.getPackageName(), R.layout.challenge_friend_notification_layout);
        mRemoteView.setImageViewBitmap(com.facebook.R.id.image, ((BitmapDrawable) AvatarFactory.getAvatarDrawable(context, user)).getBitmap());
        mRemoteView.setBitmap(R.id.background_image, "setImageBitmap", getGameCellBackground(context));
        mRemoteView.setTextViewText(com.facebook.R.id.title, title);
        mRemoteView.setTextViewText(com.facebook.R.id.text, body);
        builder.setCustomContentView(mRemoteView);

        Intent intent = new Intent(context, GameTableActivity.class);
        intent.putExtra(DatabaseHandler.KEY_USER_ID, QkSettingsHelper.getCurrentUserId(context));
        intent.putExtra("opponent", user);
        intent.putExtra(QkNotificationFactory.INTENT_KEY_INVITE_FACEBOOK_FRIEND, true);
        intent.putExtra(QkNotificationFactory.KEY_BIGQUERY_EVENT_NAME, "rematch_detection_push_clicked");
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);

        // Request code 0 with FLAG_UPDATE_CURRENT, so a later challenge updates the extras and the
        // opened opponent is the newest user.
        PendingIntent pendingQuizIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        mRemoteView.setOnClickPendingIntent(R.id.layout, pendingQuizIntent);

        return builder.build();
    }

    /**
     * Builds the layout and small icon, using the mutual friend's avatar as the background image rather than
     * the image slot.
     */
    public static Notification challengeMutualFriendNotification(Context context, User user, User mutualFriend) {
        // Sets no sound, ticker, large icon or tap intent; only the custom view and small icon.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context);

        String title = context.getString(R.string.challenge_mutual_friend_notification_title);
        String body = context.getString(R.string.challenge_mutual_friend_notification_message);

        RemoteViews mRemoteView = new RemoteViews(context.getPackageName(), R.layout.mq_notification_layout);
        mRemoteView.setImageViewResource(com.facebook.R.id.image, R.drawable.flag_with_pole);
        mRemoteView.setTextViewText(com.facebook.R.id.title, title);
        mRemoteView.setTextViewText(com.facebook.R.id.text, body);
        mRemoteView.setImageViewBitmap(R.id.background_image, ((BitmapDrawable) AvatarFactory.getAvatarDrawable(context, mutualFriend)).getBitmap());
        builder.setCustomContentView(mRemoteView);
        builder.setSmallIcon(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? R.drawable.notification_icon_new : R.drawable.notification_icon);

        return builder.build();
    }

    // Cell background tinted with the active cell colour of the current theme
    private static Bitmap getGameCellBackground(Context context) {
        Bitmap bgBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.cell_all_round);
        // Crops one pixel off the right and bottom edges; for example, a 100x50 image becomes
        // 99x49.
        bgBitmap = Bitmap.createBitmap(bgBitmap,0,0,bgBitmap.getWidth()-1,bgBitmap.getHeight()-1);

        Canvas canvas = new Canvas(bgBitmap);
        Paint paint = new Paint();

        // The stored background setting selects the theme, and QkColorHelper maps it to the active
        // cell colour.
        int bgId = QkSettingsHelper.getBackgroundInt(context);
        int bgColor = QkColorHelper.getActiveCellNormalColor(bgId, context);
        // DARKEN keeps, per channel, the darker of the pixel and the theme colour, so light areas
        // take on the theme colour.
        ColorFilter cf = new PorterDuffColorFilter(bgColor, PorterDuff.Mode.DARKEN);
        paint.setColorFilter(cf);
        canvas.drawBitmap(bgBitmap, 0, 0, paint);
        return bgBitmap;
    }
}
