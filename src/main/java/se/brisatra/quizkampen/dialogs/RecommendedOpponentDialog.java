/*
 * Shows a recommended opponent's avatar, name and mutual-opponent text, with one button to start a
 * game and one to add the opponent as a friend. The constructor builds the whole dialog.
 * initDialog sets the shared verticalMargin and then calls createDialogContent and createButtons,
 * which both read it; createButtons wires the two click listeners through createButton. Each
 * listener logs a Facebook and a BigQuery event, then hands control back to the caller through the
 * start-game or add-friend Runnable and dismisses the dialog.
 */
package se.brisatra.quizkampen.dialogs;

import android.app.Activity;
import android.content.Context;
import android.graphics.Point;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.PaintDrawable;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONObject;

import se.brisatra.quizkampen.act.gametable.GameTableActivity;
import se.brisatra.quizkampen.act.newgame.NewGameActivity;
import se.brisatra.quizkampen.base.R;
import se.brisatra.quizkampen.connection.callback.QkErrorDialogAgnosticErrorTriggersDialogCallback;
import se.brisatra.quizkampen.connection.client.QkApiWrapper;
import se.brisatra.quizkampen.database.DatabaseHandler;
import se.brisatra.quizkampen.dialogs.custom.CustomDialog;
import se.brisatra.quizkampen.helpers.BigQueryEventsHelper;
import se.brisatra.quizkampen.helpers.FbEventsHelper;
import se.brisatra.quizkampen.helpers.FeoGraphicsHelper;
import se.brisatra.quizkampen.helpers.QkHelper;
import se.brisatra.quizkampen.helpers.QkSettingsHelper;
import se.brisatra.quizkampen.helpers.RecommendedHelper;
import se.brisatra.quizkampen.helpers.bigquery.AbstractBigQueryLoggerDelegate;
import se.brisatra.quizkampen.helpers.bigquery.BigQueryLoggerDelegateProvider;
import se.brisatra.quizkampen.helpers.facebook.AbstractFacebookLoggerDelegate;
import se.brisatra.quizkampen.helpers.facebook.FacebookLoggerDelegateProvider;
import se.brisatra.quizkampen.models.User;
import se.brisatra.quizkampen.views.AvatarFactory;
import se.brisatra.quizkampen.views.FeoAutoFitTextView2;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;
import static android.widget.LinearLayout.HORIZONTAL;

public class RecommendedOpponentDialog {

    private final User user;
    private final User opponent;
    private final Activity activity;
    private final CustomDialog mDialog;
    private final DatabaseHandler dbHandler;
    /**
     * Run after the server confirms the friend request. It is not run when the pair are already
     * friends or are the same user.
     */
    private Runnable addFriendCallback;
    /**
     * Run when Play is pressed for a different user, just before the dialog is dismissed.
     */
    private Runnable startGameCallback;
    QkSettingsHelper qkSettingsHelper;
    private AbstractFacebookLoggerDelegate fbLogger;
    private AbstractBigQueryLoggerDelegate bqLogger;

    public RecommendedOpponentDialog(@NonNull Activity context,
                                     final User user,
                                     final User opponent,
                                     final DatabaseHandler dbHandler,
                                     QkSettingsHelper qkSettingsHelper,
                                     Runnable addFriendCallback,
                                     Runnable startGameCallback
    ) {
        this.dbHandler = dbHandler;
        this.qkSettingsHelper = qkSettingsHelper;
        this.user = user;
        this.opponent = opponent;
        this.activity = context;
        // The dialog is built before the callbacks and loggers are assigned. The click listeners
        // read those fields only when clicked, by which time the constructor has finished.
        this.mDialog = initDialog(context);
        this.addFriendCallback = addFriendCallback;
        this.startGameCallback = startGameCallback;
        this.fbLogger = FacebookLoggerDelegateProvider.newLogger(activity);
        this.bqLogger = BigQueryLoggerDelegateProvider.newLogger(activity);
    }

    private CustomDialog initDialog(@NonNull final Context context) {
        CustomDialog.Builder builder = new CustomDialog.Builder(context);

        // Must be set before the content and buttons are created, since both use it for padding
        // and margins.
        verticalMargin = (int) activity.getResources().getDimension(R.dimen.qk_top_margin);

        bodyBase = new LinearLayout(context);
        bodyBase.setOrientation(LinearLayout.VERTICAL);
        bodyBase.setPadding(verticalMargin, verticalMargin, verticalMargin, verticalMargin);

        Drawable background = new PaintDrawable(ContextCompat.getColor(context, R.color.custom_popup_default_background));
        // View.setBackground exists from API 16; older versions fall back to the deprecated
        // setBackgroundDrawable.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            bodyBase.setBackground(background);
        } else {
            //noinspection deprecation
            bodyBase.setBackgroundDrawable(background);
        }

        FrameLayout dialogContent = createDialogContent();
        LinearLayout buttonLayout = createButtons();
        LinearLayout.LayoutParams buttonLayoutLp = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);

        bodyBase.addView(dialogContent);
        bodyBase.addView(buttonLayout, buttonLayoutLp);

        builder.withTitle(R.string.recommended_opponents_header_title);
        builder.withBody(bodyBase);
        builder.setCancelable(true);
        builder.setShowClose(true);
        return builder.build();
    }

    public FrameLayout createDialogContent() {
        // Inflated without a parent, so the root element's layout attributes are not applied;
        // bodyBase adds the view with its own default parameters.
        FrameLayout dialogContent = (FrameLayout) (((LayoutInflater) activity.getSystemService(
                Context.LAYOUT_INFLATER_SERVICE)).inflate(
                R.layout.logged_in_avatar_fragment, null, false));
        dialogContent.setPadding(0, 0, 0, verticalMargin);
        ImageView avatarView = (ImageView) dialogContent.findViewById(R.id.avatarImage);
        TextView loggedInAsTextView = (TextView) dialogContent.findViewById(R.id.loggedInAsText);
        TextView usernameTextView = (TextView) dialogContent.findViewById(R.id.usernameText);

        AvatarFactory.setAvatarForUser(activity, avatarView, opponent, false, null);
        // The layout's "logged in as" view is reused for the opponent's name, and its username
        // view for the mutual-opponents text. Each gets its own themed font size.
        loggedInAsTextView.setText(opponent.getName());
        FeoGraphicsHelper.addMiguelStyle3(loggedInAsTextView);
        int size = FeoGraphicsHelper.getStyledAttributePixelSize(activity, R.attr.font_size_nickname);
        loggedInAsTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);

        usernameTextView.setText(RecommendedHelper.getMutualOpponentsDialogText(activity, opponent));
        FeoGraphicsHelper.addMiguelStyle3(usernameTextView);
        size = FeoGraphicsHelper.getStyledAttributePixelSize(activity, R.attr.font_size_small);
        usernameTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
        usernameTextView.setTypeface(Typeface.DEFAULT);
        return dialogContent;
    }


    public LinearLayout createButtons() {
        LinearLayout buttonLayout = new LinearLayout(activity);
        buttonLayout.setOrientation(HORIZONTAL);
        // Weight 0.5 with zero width splits the row evenly between the two buttons. The same
        // params object is passed to both.
        LinearLayout.LayoutParams buttonLp = new LinearLayout.LayoutParams(0, WRAP_CONTENT, 0.5f);

        buttonLp.setMargins(verticalMargin, verticalMargin, verticalMargin, verticalMargin);
        buttonLp.gravity = Gravity.CENTER;

        Drawable greenBackground = ContextCompat.getDrawable(activity, R.drawable.game_completed_green_button_selector);
        String playButtonText = activity.getString(R.string.game_play_button);
        // Play uses the green selector and the friend button the blue one. The listener fields are
        // initialised before the constructor body runs, so they are already set when this is
        // called from initDialog.
        LinearLayout playButton = createButton(greenBackground, playButtonText, onPlayClickListener);

        Drawable blueBackground = ContextCompat.getDrawable(activity, R.drawable.game_completed_blue_button_selector);
        String friendButtonText = activity.getString(R.string.wp_game_plus_friend);
        LinearLayout friendButton = createButton(blueBackground, friendButtonText, onFriendClickListener);

        buttonLayout.addView(playButton, buttonLp);
        buttonLayout.addView(friendButton, buttonLp);
        return buttonLayout;
    }

    /**
     * Padding and margin in pixels from R.dimen.qk_top_margin. It is set in initDialog and read by
     * createDialogContent, createButtons and createButton.
     */
    int verticalMargin;

    final View.OnClickListener onPlayClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Users are compared by id. Playing yourself shows an OK dialog instead of starting a
            // game, and this dialog stays open.
            if (opponent.getId() == user.getId()) {
                final CustomDialog dialog = QkHelper.getCustomOkDialog(activity,
                        activity.getText(R.string.search_no_split_person),
                        activity.getText(R.string.search_cant_play_yourself)
                );
                // The error dialog is shown through runOnUiThread, which runs it at once when the
                // click is already on the UI thread.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        dialog.show();
                    }
                });
            } else {

                // The event's source is chosen by the hosting activity type; any other activity
                // logs null.
                FbEventsHelper.StartedGameValues buttonValue = null;
                if (activity instanceof GameTableActivity) {
                    buttonValue = FbEventsHelper.StartedGameValues.GAME_TABLE;
                } else if (activity instanceof NewGameActivity) {
                    buttonValue = FbEventsHelper.StartedGameValues.START_NEW_GAME;
                }
                FbEventsHelper.recommendedStartedGame(fbLogger, qkSettingsHelper, opponent, buttonValue);
                BigQueryEventsHelper.recommendedStartedGame(bqLogger, opponent);

                startGameCallback.run();

                mDialog.dismiss(true);
            }
        }
    };
    final View.OnClickListener onFriendClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            // Uses the same source choice as the Play listener, with the add-friend values.
            // Logging happens even when no request follows.
            FbEventsHelper.AddedFriendValues buttonValue = null;
            if (activity instanceof GameTableActivity) {
                buttonValue = FbEventsHelper.AddedFriendValues.GAME_TABLE;
            } else if (activity instanceof NewGameActivity) {
                buttonValue = FbEventsHelper.AddedFriendValues.START_NEW_GAME;
            }
            FbEventsHelper.recommendedAddedFriend(fbLogger, qkSettingsHelper, opponent, buttonValue);
            BigQueryEventsHelper.recommendedAddedFriend(bqLogger, opponent);

            // If the two are already friends, or the opponent is the user, the press just closes
            // the dialog without a server call.
            boolean isFriends = dbHandler.isFriend(user.getId(), opponent.getId());
            boolean isMe = user.getId() == opponent.getId();

            if (isFriends || isMe) {
                mDialog.dismiss(true);
                return;
            }

            QkApiWrapper
                    .getInstance(activity)
                    .addFriend(opponent)
                    .enqueue(new QkErrorDialogAgnosticErrorTriggersDialogCallback(activity) {
                        @Override
                        protected void onApiSuccess(JSONObject responseBody) {
                            addFriendCallback.run();
                        }
                    });
            // Dismissal does not wait for the response. addFriendCallback runs later, and only on
            // success.
            mDialog.dismiss(true);
        }
    };
    /**
     * Root vertical container holding the content and the button row. It is created in initDialog
     * and passed as the dialog body.
     */
    LinearLayout bodyBase;


    public LinearLayout createButton(Drawable background, String text, View.OnClickListener onClickListener) {
        WindowManager wm = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        int rowHeight;
        // Display.getSize exists from API 13; older versions read the deprecated getHeight.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            Point outSize = new Point();
            display.getSize(outSize);
            // Row height is a fifth of the screen height, and the text view is 1/2.5 of that. A
            // 1920 px screen gives 384, so the text view is 153 px tall.
            rowHeight = (int) (outSize.y * 0.2);
        } else {
            rowHeight = (int) (display.getHeight() * 0.2);
        }

        LinearLayout.LayoutParams buttonTextLp = new LinearLayout.LayoutParams
                (MATCH_PARENT, (int) (rowHeight / 2.5f));

        LinearLayout button = new LinearLayout(activity);
        TextView buttonText = new FeoAutoFitTextView2(activity);

        buttonText.setMaxLines(1);
        buttonText.setText(text);
        buttonText.setPadding(verticalMargin, verticalMargin, verticalMargin, verticalMargin);
        buttonText.setTypeface(Typeface.DEFAULT_BOLD);
        buttonText.setGravity(Gravity.CENTER);
        FeoGraphicsHelper.addMiguelStyle1(buttonText);

        // From API 16 the background goes on the text view; below that it is set on the outer
        // LinearLayout instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            buttonText.setBackground(background);
        } else {
            //noinspection deprecation
            button.setBackgroundDrawable(background);
        }

        button.setClickable(true);
        button.addView(buttonText, buttonTextLp);

        // The listener sits on the outer layout, which is made clickable, rather than on the text
        // view.
        button.setOnClickListener(onClickListener);
        return button;
    }

    public void show() {
        mDialog.show();
    }
}
