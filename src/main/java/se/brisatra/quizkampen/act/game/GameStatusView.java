/*
 * Builds the status screen for one game as a RelativeLayout with three stacked parts: a header, a
 * score table placed below it, and a footer placed below the table. The footer holds a give-up or
 * share button, an optional add-friend or monthly-quiz-rules button, and a centred play button. In
 * mode 1, outside PIXDUEL, a column of free-lifeline icons is added at each top corner and two
 * tutorials may be prepared. The constructor either slides the view up from below, then shows
 * tutorials and the finished-game dialog, or shows that dialog at once. Button, dialog and
 * coins-store events are routed to the GameActivity that was passed in, and purchase sync results
 * update the coins store until clearView drops every reference.
 */
package se.brisatra.quizkampen.act.game;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.view.Gravity;
import android.view.View;
import android.view.animation.Animation;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.nineoldandroids.view.ViewHelper;
import com.nineoldandroids.view.ViewPropertyAnimator;

import io.fabric.sdk.android.services.concurrency.AsyncTask;

import java.util.ArrayList;

import se.brisatra.quizkampen.act.stats.AggregatedMonthlyQuizTopListActivity;
import se.brisatra.quizkampen.act.stats.SingleMonthlyQuizTopListActivity;
import se.brisatra.quizkampen.adapters.QkLifelineHelper;
import se.brisatra.quizkampen.base.R;
import se.brisatra.quizkampen.database.DatabaseHandler;
import se.brisatra.quizkampen.dialogs.GameFinishedDialog;
import se.brisatra.quizkampen.dialogs.GiveUpDialogListener;
import se.brisatra.quizkampen.dialogs.GiveUpGameDialog;
import se.brisatra.quizkampen.helpers.DpHelper;
import se.brisatra.quizkampen.helpers.FbEventsHelper;
import se.brisatra.quizkampen.helpers.FeoGraphicsHelper;
import se.brisatra.quizkampen.helpers.ProductHelper;
import se.brisatra.quizkampen.helpers.QkHelper;
import se.brisatra.quizkampen.helpers.QkIapHelper;
import se.brisatra.quizkampen.helpers.QkPermissionsHelper;
import se.brisatra.quizkampen.helpers.QkSettingsHelper;
import se.brisatra.quizkampen.helpers.facebook.AbstractFacebookLoggerDelegate;
import se.brisatra.quizkampen.helpers.facebook.FacebookLoggerDelegateProvider;
import se.brisatra.quizkampen.modelinterfaces.Game;
import se.brisatra.quizkampen.models.GameResult;
import se.brisatra.quizkampen.models.GameState;
import se.brisatra.quizkampen.models.QkCoins;
import se.brisatra.quizkampen.models.QkCoinsData;
import se.brisatra.quizkampen.models.QkLifeline;
import se.brisatra.quizkampen.models.QkLifelineViewData;
import se.brisatra.quizkampen.models.User;
import se.brisatra.quizkampen.models.monthlyquiz.QkMonthlyQuiz;
import se.brisatra.quizkampen.views.AnimationFactory;
import se.brisatra.quizkampen.views.FeoPopupHandler;
import se.brisatra.quizkampen.views.ImageShrinkTitleButton2;
import se.brisatra.quizkampen.views.QuestionCardFactory;
import se.brisatra.quizkampen.views.tutorial.TutorialTarget;
import se.brisatra.quizkampen.views.tutorial.TutorialView;

/**
 * Represents the view showing the status of the currently played game.
 */
public class GameStatusView extends RelativeLayout implements PlayGameButtonListener, Animation.AnimationListener, View.OnClickListener, GiveUpDialogListener, CoinsStoreView.CoinsStoreListener {

    /**
     * Fractions of screen width: the play button's width, and the height it gets from its image's
     * aspect ratio, come from the first. The side buttons' width comes from the second.
     */
    private static final float PLAY_BUTTON_WIDTH_RATIO = 0.325f;
    private static final float SIDE_BUTTON_WIDTH_RATIO = 0.28f;

    private GameStatusHeaderView headerView;
    private GameStatusTable gameStatusTable;
    private RelativeLayout footerView;
    private PlayGameButton mPlayButton;
    private Game game;
    private User user;
    private int screenWidth;
    private int screenHeight;
    /**
     * The activity that owns this view. It receives the off-screen callback, reloads and finish,
     * and getGameActivity returns it.
     */
    private GameActivity gameActivityActionListner;
    private DatabaseHandler dbHandler;
    private QkLifelineHelper qkLifelineHelper;
    private QkSettingsHelper qkSettingsHelper;
    private QkIapHelper qkIapHelper;
    private CoinsStoreView lifelineCoinsStoreWrapper;
    private FeoPopupHandler feoPopupHandler;
    /**
     * Only assigned in addUsedLifelines. The tutorials use these two views as highlight targets.
     */
    private View myFreeLineslines, oppFreeLineslines;
    /**
     * Non-null only when addUsedLifelines ran and that tutorial is not yet marked as seen;
     * otherwise every tutorial step is skipped.
     */
    private TutorialGameStatus1 tutorialGameStatus1;
    private TutorialGameStatus2 tutorialGameStatus2;
    private AbstractFacebookLoggerDelegate logger;

    /**
     * Only success reacts, closing the coins-store popup; begin, error and failure leave the popup
     * open.
     */
    private final QkIapHelper.PurchaseListener purchaseListener = new QkIapHelper.PurchaseListener() {

        @Override
        public void begin() {

        }

        @Override
        public void success() {
            feoPopupHandler.closePopup();
        }

        @Override
        public void error() {

        }

        @Override
        public void failure() {

        }
    };

    /**
     * Attached to the warning triangle by syncFailure, so tapping it retries sending purchases to
     * the server.
     */
    final View.OnClickListener warningClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            qkIapHelper.syncPurchasesToServer();
        }
    };


    /**
     * Instantiates a new game status view.
     *
     * @param context                      the context
     * @param screenWidth                  the screen width
     * @param screenHeight                 the screen height
     * @param offScreenAnimationListner    the listener for when this view is animated off screen.
     * @param shouldAnimateIn              if true the view will be animated in.
     * @param game                         the game we are playing.
     * @param user                         the current user.
     * @param dbHandler                    the {@link DatabaseHandler} to get/update info from.
     * @param qkSettingsHelper             the settings helper.
     * @param qkIapHelper                  the in-app purchase helper.
     */
    public GameStatusView(
            Activity context,
            int screenWidth,
            int screenHeight,
            GameActivity offScreenAnimationListner,
            boolean shouldAnimateIn,
            Game game,
            User user,
            DatabaseHandler dbHandler,
            QkSettingsHelper qkSettingsHelper,
            QkIapHelper qkIapHelper) {

        super(context);

        // The constructor's order matters: the helpers must be assigned before the coins store
        // reads them, the header must exist before the table references its id, the table before
        // the footer references its id, and the activity must be stored before the footer builds
        // the play button from getGameActivity().
        logger = FacebookLoggerDelegateProvider.newLogger(context);

        final double SCORE_TABLE_WIDTH_RATIO = 0.95;
        final double HEADER_HEIGHT_RATIO = 0.20;

        this.screenHeight = screenHeight;
        this.screenWidth = screenWidth;
        this.game = game;
        this.user = user;
        this.dbHandler = dbHandler;

        // For a 1080x1920 screen: tableWidth = 1026 and headerHeight = 384.
        final int tableWidth = (int) (SCORE_TABLE_WIDTH_RATIO * screenWidth);
        final int headerHeight = (int) (HEADER_HEIGHT_RATIO * screenHeight);


        // 1920 / 1080 gives a ratio of about 1.78, which is above 1.45, so tableRowMargin = (int)
        // 17.78 = 17; a 4:3 screen at 1.33 keeps the default of 2.
        float screenRatio = screenHeight / (float) screenWidth;

        // Taller screens get more space between the table rows
        int tableRowMargin = 2;
        if (screenRatio > 1.45) {
            tableRowMargin = (int) (10 * screenRatio);
        }

        // Lifeline icons, and so both tutorials, only exist for mode 1 games outside PIXDUEL. This
        // runs before qkLifelineHelper is created, and it does not use it.
        if (ProductHelper.getProduct(context) != ProductHelper.PRODUCT_PIXDUEL && game.getMode() == 1) {
            addUsedLifelines(headerHeight);
        }

        // On API 18 and above the whole view is rendered in a hardware layer.
        if (Build.VERSION.SDK_INT > 17) {
            setLayerType(View.LAYER_TYPE_HARDWARE, null);
        }

        // qkSettingsHelper and qkIapHelper are assigned here, and must be, before
        // addLifelineCoinsStoreView reads them.
        qkLifelineHelper = new QkLifelineHelper(user, game);
        this.qkSettingsHelper = qkSettingsHelper;
        this.qkIapHelper = qkIapHelper;
        feoPopupHandler = new FeoPopupHandler(getContext());

        // The coins store is sized like a question card, not like the score table.
        final int cardHorizontalMargin = QuestionCardFactory.getCardHorizontalMargin(screenWidth, screenHeight);
        final int cardWidth = QuestionCardFactory.getCardWidth(screenWidth, cardHorizontalMargin);
        addLifelineCoinsStoreView(cardWidth);

        addHeader(context, tableWidth, headerHeight);

        gameActivityActionListner = offScreenAnimationListner;

        setClipChildren(false);

        // The header height is subtracted twice, so the table gets 60% of the screen height: 1920
        // - 384 - 384 = 1152.
        final int scoreTableHeight = screenHeight - headerHeight - headerHeight;
        addScoreTable(context, tableWidth, scoreTableHeight, tableRowMargin);
        addFooter(context, tableWidth);

        // When animating in, the finished-game dialog is deferred until the slide ends
        // (afterInAnimationEnd); otherwise it is shown right away.
        if (shouldAnimateIn) {
            animateIn();
        } else {
            maybeShowGameFinishedDialog();
        }
    }


    /**
     * Does nothing unless the game reports that its result should be shown. A win passes the
     * activity as an extra listener to the dialog, and a loss or draw does not. The show call is
     * posted through runOnUiThread.
     */
    private void maybeShowGameFinishedDialog() {
        if (game.shouldShowResult()) {
            GameFinishedDialog gameFinishedDialog;
            if (game.getGameResult() == GameResult.WIN) {
                gameFinishedDialog = new GameFinishedDialog(getGameActivity(), game, dbHandler, user, gameActivityActionListner);
            } else {
                gameFinishedDialog = new GameFinishedDialog(getGameActivity(), game, dbHandler, user);
            }
            final GameFinishedDialog dialog = gameFinishedDialog;

            getGameActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    dialog.show();
                }
            });

        }
    }

    /**
     * The header spans the table width and 20% of the screen height, centred horizontally at the
     * top of this layout.
     */
    private void addHeader(Context context, int headerWidth, int headerHeight) {
        headerView = new GameStatusHeaderView(
                context,
                headerWidth,
                headerHeight,
                game,
                user,
                false);

        // The score table is positioned BELOW this id, so it must be set before addScoreTable
        // runs.
        headerView.setId(800);

        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(headerWidth, headerHeight);
        lp.addRule(RelativeLayout.CENTER_HORIZONTAL);
        addView(headerView, lp);
    }

    /**
     * Index 0 puts my lifelines at the start edge, and index 1 puts the opponent's at the end
     * edge. A tutorial is only created if its seen flag is not set yet.
     */
    private void addUsedLifelines(int headerHeight) {
        myFreeLineslines = addUsedLifeline(game.getMyFreeLifelines(), headerHeight, 0);
        oppFreeLineslines = addUsedLifeline(game.getOpponentFreeLifelines(), headerHeight, 1);

        if (!TutorialView.isSeen(getContext(), TutorialGameStatus1.ID, TutorialGameStatus1.SEEN_TIME)) {
            tutorialGameStatus1 = new TutorialGameStatus1(getContext(), false, null);
        }

        if (!TutorialView.isSeen(getContext(), TutorialGameStatus2.ID, TutorialGameStatus2.SEEN_TIME)) {
            tutorialGameStatus2 = new TutorialGameStatus2(getContext(), false, null);
        }
    }

    /**
     * Builds a vertical strip of lifeline icons sized from the header. It adds the strip to this
     * layout and returns it, so it can later serve as a tutorial target.
     */
    private LinearLayout addUsedLifeline(ArrayList<Integer> freeLifelines, int headerHeight, int align) {
        final float FREE_LIFELINE_WIDTH_RATIO = 0.75f;
        // With headerHeight 384 the strip is (int)(384 * 0.75) = 288 tall, and its width follows
        // the background image's aspect ratio.
        int usedLifelineHeight = (int) (headerHeight * FREE_LIFELINE_WIDTH_RATIO);
        int usedLifelineWidth = (int) (usedLifelineHeight * FeoGraphicsHelper.getAspectRatio(getContext(), R.drawable.game_powerups_bg));

        final float FREE_LIFELINE_MARGIN_TOP_RATIO = 0.05f;
        // Despite the name, this value pads both the top and the bottom of the strip: (int)(288 *
        // 0.05) = 14.
        int marginBottom = (int) (usedLifelineHeight * FREE_LIFELINE_MARGIN_TOP_RATIO);

        final LinearLayout usedLifelines = new LinearLayout(getContext());
        usedLifelines.setPadding(0, marginBottom, 0, marginBottom);
        usedLifelines.setOrientation(LinearLayout.VERTICAL);
        LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        lp.width = usedLifelineWidth;
        lp.height = usedLifelineHeight;


        // From API 17, start/end rules follow layout direction by themselves. Older versions pick
        // left or right from the RTL check. The opponent side mirrors the background so the two
        // strips face each other.
        if (align == 0) {
            usedLifelines.setBackgroundResource(R.drawable.game_powerups_bg);
            if (Build.VERSION.SDK_INT >= 17) {
                lp.addRule(ALIGN_PARENT_START);
            } else {
                lp.addRule(FeoGraphicsHelper.isRTL(getContext()) ? RelativeLayout.ALIGN_PARENT_RIGHT : RelativeLayout.ALIGN_PARENT_LEFT);
            }

        } else {
            usedLifelines.setBackgroundDrawable(FeoGraphicsHelper.flipDrawable(getContext(), R.drawable.game_powerups_bg));
            if (Build.VERSION.SDK_INT >= 17) {
                lp.addRule(ALIGN_PARENT_END);
            } else {
                lp.addRule(FeoGraphicsHelper.isRTL(getContext()) ? RelativeLayout.ALIGN_PARENT_LEFT : RelativeLayout.ALIGN_PARENT_RIGHT);
            }
        }

        // The top margin is a tenth of the strip height: (int)(288 * 0.1) = 28.
        final float FREE_LIFELINE_TOP_MARGIN_TOP_RATIO = 0.1f;
        lp.setMargins(
                0,
                (int) (usedLifelineHeight * FREE_LIFELINE_TOP_MARGIN_TOP_RATIO),
                0,
                0);

        // freeLifelines is indexed by lifeline type. A type that is past the list's end or whose
        // value is -1 gets no icon, a positive value shows the active image, and 0 shows the
        // inactive one. For example [2, 0, -1] gives active, inactive, skipped.
        for (int type : QkLifeline.LIFELINES_SUPPORT) {
            if (type >= freeLifelines.size() || freeLifelines.get(type) == -1) {
                continue;
            }
            final ImageView lifeline = new ImageView(getContext());
            lifeline.setScaleType(ImageView.ScaleType.FIT_CENTER);

            // Each icon gets weight 1 in the vertical strip, so the visible icons share its height
            // equally.
            if (freeLifelines.get(type) > 0) {
                lifeline.setImageResource(QkLifelineViewData.getActiveTrimmedImage(type));
            } else {
                lifeline.setImageResource(QkLifelineViewData.getInactiveTrimmedImage(type));
            }

            LinearLayout.LayoutParams ilp = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 1);
            ilp.gravity = Gravity.CENTER;
            usedLifelines.addView(lifeline, ilp);
        }

        addView(usedLifelines, lp);

        return usedLifelines;
    }

    /**
     * The table is centred below the header. It wraps its content inside the given width and
     * height budget.
     */
    private void addScoreTable(Context context, int tableWidth, int scoreTableHeight, int tableRowMargin) {
        gameStatusTable = new GameStatusTable(
                context,
                scoreTableHeight,
                tableWidth,
                game,
                user,
                tableRowMargin);

        gameStatusTable.setId(900);

        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        lp.addRule(RelativeLayout.CENTER_HORIZONTAL);
        lp.addRule(RelativeLayout.BELOW, headerView.getId());
        int rowBumpSize = gameStatusTable.getHeightOfBump();

        // The negative top margin pulls the table up by its bump height, so it overlaps the
        // header's bottom edge by that much.
        lp.setMargins(0, -rowBumpSize, 0, 0);
        addView(gameStatusTable, lp);
    }

    /**
     * The footer is centred below the table. It holds a left button that depends on game state, an
     * optional right button, and the play button in the centre.
     */
    private void addFooter(Context context, int footerWidth) {
        footerView = new RelativeLayout(context);

        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(footerWidth, RelativeLayout.LayoutParams.WRAP_CONTENT);
        lp.addRule(RelativeLayout.BELOW, gameStatusTable.getId());
        lp.addRule(RelativeLayout.CENTER_HORIZONTAL);

        int margin = DpHelper.dipsToIntPixels(10, getContext());

        // For a 1080-wide screen: left button 302, play button 351, and the play button's height
        // is 351 divided by the aspect ratio of the pressed blue button image.
        int leftButtonWidth = (int) (screenWidth * SIDE_BUTTON_WIDTH_RATIO);
        int buttonWidth = (int) (screenWidth * PLAY_BUTTON_WIDTH_RATIO);
        // buttonHeight is used for the play button container, and for the share button when the
        // game is finished.
        int buttonHeight = (int) (buttonWidth * (1 / FeoGraphicsHelper.getAspectRatio(context, R.drawable.game_blue_button_medium_down)));
        RelativeLayout.LayoutParams buttonLp = new RelativeLayout.LayoutParams(leftButtonWidth, RelativeLayout.LayoutParams.WRAP_CONTENT);
        buttonLp.addRule(RelativeLayout.CENTER_VERTICAL);

        if (Build.VERSION.SDK_INT >= 17) {
            buttonLp.addRule(RelativeLayout.ALIGN_PARENT_START);
        } else {
            buttonLp.addRule(FeoGraphicsHelper.isRTL(context) ? RelativeLayout.ALIGN_PARENT_RIGHT : RelativeLayout.ALIGN_PARENT_LEFT);
        }

        View button;
        // Unfinished games get a red give-up button. Finished games get an image-only share button
        // whose height matches the play button and whose width follows the share image's aspect
        // ratio.
        if (game.getGameState() != GameState.FINISHED) {
            String buttonText = game.getGiveupButtonTitle(context);
            ImageShrinkTitleButton2 buttonViews = new ImageShrinkTitleButton2(context, buttonText, null, leftButtonWidth, R.drawable.give_up_button_selector, R.drawable.game_red_button_small_up, true);
            buttonViews.addRedStyle();
            buttonViews.setContentDescription(buttonText);
            buttonViews.setOnClickListener(this);
            // The text size is capped at the button height divided by 2.2, so a button 110 tall
            // allows at most 50.
            buttonViews.setMaxSizeOfText((int)(buttonViews.height/2.2));
            button = buttonViews;
        } else {
            button = new ImageButton(context);
            Drawable buttonBG = ContextCompat.getDrawable(context, R.drawable.game_completed_small_button_selector);
            if (Build.VERSION.SDK_INT >= 16) {
                button.setBackground(buttonBG);
            } else {
                button.setBackgroundDrawable(buttonBG);
            }

            ((ImageButton)button).setImageDrawable(ContextCompat.getDrawable(context, R.drawable.game_completed_small_button_share));
            ((ImageButton)button).setScaleType(ImageView.ScaleType.FIT_CENTER);
            buttonLp.height = buttonHeight;
            buttonLp.width = (int) (buttonLp.height * FeoGraphicsHelper.getAspectRatio(context, R.drawable.game_completed_small_button));
        }

        // Whether the left button is shown is decided by the game. Its click goes to onClick,
        // which branches on game state, not on which view was clicked.
        button.setVisibility(game.getGameStatusFooterLeftButtonVisibility());
        button.setId(78);
        button.setOnClickListener(this);
        footerView.addView(button, buttonLp);

        // A human opponent gets an add-friend button. A non-human opponent in a monthly quiz gets
        // a rules button instead. Any other game gets no right-hand button.
        if (game != null && game.getOpponent() != null && !game.getOpponent().isNotHuman()) {
            String contentDesc = getResources().getString(R.string.add_friend_desc);
            String buttonText = getResources().getString(R.string.wp_game_plus_friend);

            int sideButtonWidth = (int) (screenWidth * 0.28f);
            ImageShrinkTitleButton2 buttonViews = new ImageShrinkTitleButton2(context, buttonText, null, sideButtonWidth, R.drawable.add_friend_button_selector, R.drawable.game_grey_button_small_up, true);
            buttonViews.addBlueStyle();
            buttonViews.setContentDescription(contentDesc);
            buttonViews.setMaxSizeOfText((int)(buttonViews.height/2.2));
            buttonLp = new RelativeLayout.LayoutParams(sideButtonWidth, RelativeLayout.LayoutParams.WRAP_CONTENT);

            if (Build.VERSION.SDK_INT >= 17) {
                buttonLp.addRule(RelativeLayout.ALIGN_PARENT_END);
            } else {
                buttonLp.addRule(FeoGraphicsHelper.isRTL(context) ? RelativeLayout.ALIGN_PARENT_LEFT : RelativeLayout.ALIGN_PARENT_RIGHT);
            }

            buttonLp.addRule(RelativeLayout.CENTER_VERTICAL);
            footerView.addView(buttonViews, buttonLp);
            buttonViews.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // These checks matter because clearView can null user and game while the
                    // button is still on screen.
                    if (user != null && game != null && game.getOpponent() != null) {
                        QkPermissionsHelper.checkAddFriendPermissions(dbHandler, user, game.getOpponent(), gameActivityActionListner);
                    }
                }
            });
        } else if (game != null && game.getOpponent()!= null && game.getOpponent().isNotHuman() && game instanceof QkMonthlyQuiz) {
            // Same size and end-edge placement as the add-friend button, with a small bottom
            // padding of 4% of the button width.
            int sideButtonWidth = (int) (screenWidth * 0.28f);
            ImageShrinkTitleButton2 buttonViews = new ImageShrinkTitleButton2(context, context.getString(R.string.monthly_quiz_rules), null, sideButtonWidth, R.drawable.add_friend_button_selector, R.drawable.game_grey_button_small_up, true);
            buttonViews.addBlueStyle();
            buttonViews.setMaxSizeOfText((int)(buttonViews.height/2.2));
            buttonViews.setPadding(0, 0, 0, (int) (sideButtonWidth*0.04));
            buttonLp = new RelativeLayout.LayoutParams(sideButtonWidth, RelativeLayout.LayoutParams.WRAP_CONTENT);

            if (Build.VERSION.SDK_INT >= 17) {
                buttonLp.addRule(RelativeLayout.ALIGN_PARENT_END);
            } else {
                buttonLp.addRule(FeoGraphicsHelper.isRTL(context) ? RelativeLayout.ALIGN_PARENT_LEFT : RelativeLayout.ALIGN_PARENT_RIGHT);
            }
            buttonLp.addRule(RelativeLayout.CENTER_VERTICAL);
            footerView.addView(buttonViews, buttonLp);
            buttonViews.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The anonymous Intent subclass adds the user id and the quiz id as extras in
                    // its instance initialiser.
                    getContext().startActivity(
                            new Intent(getContext(), MonthlyQuizRuleActivity.class) {
                                {
                                    putExtra(DatabaseHandler.KEY_USER_ID, user.getId());
                                    putExtra("quiz_id", game.getId());
                                }
                            }
                    );
                }
            });

        }


        // This view is the play button's listener, so play, sync, rematch and top-list presses
        // arrive back here. The button's starting state comes from the game.
        mPlayButton = new PlayGameButton(getGameActivity(), buttonWidth, this);
        mPlayButton.setState(game.getInGameState());

        RelativeLayout.LayoutParams containerParams = new LayoutParams(buttonWidth, buttonHeight);
        containerParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        footerView.addView(mPlayButton, containerParams);
        // The footer gets 10dp above and below it, converted to pixels.
        lp.setMargins(0, margin, 0, margin);

        addView(footerView, lp);
    }


    /**
     * Starts the view a full screen height below its place and slides it to 0 over 500 ms, using
     * the property animator rather than the view Animation used by animateOut.
     */
    private void animateIn() {
        ViewHelper.setTranslationY(this, screenHeight);
        ViewPropertyAnimator animator = ViewPropertyAnimator.animate(this);

        int durationTime = 500;
        animator.setDuration(durationTime)
                .translationY(0);
        animator.setListener(new com.nineoldandroids.animation.Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(com.nineoldandroids.animation.Animator animator) {
                if (tutorialGameStatus1 != null && qkLifelineHelper.hasAnyFreeLifelines(false)) {
                    tutorialGameStatus1.insert();
                } else if (tutorialGameStatus2 != null && qkLifelineHelper.hasAnyFreeLifelines(true)) {
                    tutorialGameStatus2.insert();
                }
            }

            @Override
            public void onAnimationEnd(com.nineoldandroids.animation.Animator animator) {
                // Cancel and end both finish the setup, so the tutorial and the finished-game
                // dialog still appear if the slide is interrupted.
                afterInAnimationEnd();
            }

            @Override
            public void onAnimationCancel(com.nineoldandroids.animation.Animator animator) {
                afterInAnimationEnd();
            }

            @Override
            public void onAnimationRepeat(com.nineoldandroids.animation.Animator animator) {

            }
        });
    }

    /**
     * Repeats the choice made in onAnimationStart, so the tutorial that is shown and stepped here
     * matches the one inserted there, as long as the helper's answers do not change in between.
     */
    private void afterInAnimationEnd() {
        // Guards against clearView having run while the slide was in progress, because that nulls
        // game.
        if (game != null && getContext() != null) {
            if (tutorialGameStatus1 != null && qkLifelineHelper.hasAnyFreeLifelines(false)) {
                tutorialGameStatus1.addTargetView(new TutorialTarget(myFreeLineslines, TutorialTarget.TargetViewType.RECT, null));
                tutorialGameStatus1.show();
                tutorialGameStatus1.step();
            } else if (tutorialGameStatus2 != null && qkLifelineHelper.hasAnyFreeLifelines(true)) {
                tutorialGameStatus2.addTargetView(new TutorialTarget(oppFreeLineslines, TutorialTarget.TargetViewType.RECT, null));
                tutorialGameStatus2.show();
                tutorialGameStatus2.step();
            }

            // Runs after any tutorial is shown, so the finished-game dialog opens on top of it.
            maybeShowGameFinishedDialog();
        }
    }

    /**
     * Slides the view off to the bottom over 500 ms. fillAfter keeps it off screen after the
     * animation ends.
     */
    private void animateOut() {
        int durationTime = 500;
        Animation outToBottomAnimation = AnimationFactory.outToBottomAnimation(durationTime, null);
        // This view is the listener, so onAnimationEnd below fires for this animation only;
        // animateIn uses a different listener type.
        outToBottomAnimation.setFillAfter(true);

        outToBottomAnimation.setAnimationListener(this);
        startAnimation(outToBottomAnimation);

        // The round status view is removed at the same moment the slide-out starts, not after it
        // ends.
        if (getContext() instanceof GameActivity) {
            RoundStatusView roundStatusView = ((GameActivity) getContext()).getRoundStatusView();
            if (roundStatusView != null) {
                se.brisatra.quizkampen.helpers.ViewHelper.removeFromParent(roundStatusView);
            }
        }
    }


    /**
     * A play press only slides this view out; the activity reacts once onAnimationEnd reports
     * viewAnimatedOffScreen.
     */
    @Override
    public void playGamePressed() {
        animateOut();

    }

    /**
     * Asks the activity to reload its view.
     */
    @Override
    public void synchGamePressed() {
        gameActivityActionListner.reloadView();
    }

    /**
     * Logs a rematch start event, then opens the game mode selector for the same opponent. Nothing
     * happens if user, game or opponent is null.
     */
    @Override
    public void rematchGamePressed() {
        if (user != null && game != null && game.getOpponent() != null) {
            FbEventsHelper.startedGame(logger, qkSettingsHelper, FbEventsHelper.StartedGameValues.REMATCH);
            QkPermissionsHelper.openGameModeSelector(getGameActivity(), user, game.getOpponent(), dbHandler);
        }
    }

    /**
     * Shows a dismissable progress dialog, resolves which top list to open on a background thread,
     * and dismisses the dialog afterwards if it is still showing.
     */
    @Override
    public void topListPressed() {
        new AsyncTask<Void, Void, Void>() {

            private ProgressDialog dialog;

            @Override
            protected void onPreExecute() {
                dialog = FeoGraphicsHelper.showDismissableProgressDialog((Activity) getContext());
            }

            @Override
            protected Void doInBackground(Void... params) {
                // The latest monthly quiz is looked up on the background thread.
                QkMonthlyQuiz quiz = QkMonthlyQuiz.getLatestQuiz(getContext());

                // The aggregated top list is opened, with a logged event, only when the latest
                // quiz is this game and counts toward stats. Otherwise the single top list for
                // this game id opens with view 0.
                if (quiz != null && quiz.getId() == game.getId() && quiz.isIncludeInStats()) {
                    Bundle fbParams = new Bundle();
                    fbParams.putString("from", "game_status_footer");
                    fbParams.putLong("user_id", user.getId());

                    FacebookLoggerDelegateProvider.newLogger(getContext()).logEvent("EVENT_ENTER_MONTHLY_QUIZ_STATS", fbParams);

                    Intent viewMonthlyQuizStatsIntent = new Intent(getContext(), AggregatedMonthlyQuizTopListActivity.class);
                    viewMonthlyQuizStatsIntent.putExtra("quiz_id", game.getId());
                    viewMonthlyQuizStatsIntent.putExtra(DatabaseHandler.KEY_USER_ID, user.getId());

                    getContext().startActivity(viewMonthlyQuizStatsIntent);
                } else {
                    Intent topListIntent = new Intent(getContext(), SingleMonthlyQuizTopListActivity.class);
                    topListIntent.putExtra("quiz_id", game.getId());
                    topListIntent.putExtra("intent_key_view", 0);
                    topListIntent.putExtra(DatabaseHandler.KEY_USER_ID, user.getId());

                    getContext().startActivity(topListIntent);
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void monthlyQuiz) {
                // Checking that the dialog still shows covers the case where the user already
                // dismissed it.
                if (dialog != null && dialog.isShowing()) {
                    dialog.dismiss();
                }
            }
        }.execute();
    }

    /**
     * Called when the animateOut slide finishes; it tells the activity this view is off screen,
     * unless clearView has nulled the activity.
     */
    @Override
    public void onAnimationEnd(Animation animation) {
        if (gameActivityActionListner != null) {
            gameActivityActionListner.viewAnimatedOffScreen(this);
        }
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
        // Not used.
    }

    @Override
    public void onAnimationStart(Animation animation) {
        // Not used.
    }

    /**
     * While the game is unfinished, a click opens the give-up dialog with this view as its
     * listener. Once the game is finished, it opens bragging in share mode.
     */
    @Override
    public void onClick(View clickedView) {
        if (game.getGameState() != GameState.FINISHED) {
            final GiveUpGameDialog giveUpGameDialog = new GiveUpGameDialog(gameActivityActionListner, game, dbHandler, this, user);

            getGameActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    giveUpGameDialog.show();
                }
            });
        } else {
            getGameActivity().brag(BragActivity.BRAG_MODE_SHARE);
        }
    }

    /**
     * Gets called if the user gave up.
     *
     * @param title primary message to be showed in a popup
     * @param body  secondary message to show in a popup
     */
    @Override
    public void userGaveUp(
            @NonNull String title,
            @NonNull String body) {

        QkHelper.showCustomOkDialog(getContext(), title, body);

        if (gameActivityActionListner != null) {
            gameActivityActionListner.reloadViewLocal();
        }
    }

    /**
     * Returns the same activity that was passed to the constructor as the off-screen listener.
     */
    @Override
    public GameActivity getGameActivity() {
        return gameActivityActionListner;
    }

    /**
     * After the give-up dialog removes the game from the database, the hosting activity is
     * finished.
     */
    @Override
    public void removedGameFromDb() {
        gameActivityActionListner.finish();
    }

    /**
     * Returns true when back was handled here: in mode 1, either tutorial is active, or else the
     * popup handler handled it. Because of short-circuiting, the popup handler is only asked when
     * no tutorial is active.
     */
    public boolean onBackPressed() {
        return (game != null && game.getMode() == 1 && ((tutorialGameStatus1 != null && tutorialGameStatus1.isActive()) || (tutorialGameStatus2 != null && tutorialGameStatus2.isActive()))) || (feoPopupHandler != null && feoPopupHandler.onBackPressed());
    }

    /**
     * Drops references so the view can be collected. game must still be set when this runs,
     * because its mode is read first. Afterwards the methods that null-check fields do nothing.
     */
    public void clearView() {
        // The tutorials are only cleared in mode 1, the only mode that creates them.
        if (game.getMode() == 1) {
            tutorialGameStatus1 = null;
            tutorialGameStatus2 = null;
        }
        game = null;
        gameActivityActionListner = null;
        dbHandler = null;
        user = null;
        footerView = null;
        headerView = null;
        gameStatusTable = null;
        qkLifelineHelper = null;
        lifelineCoinsStoreWrapper = null;
        qkIapHelper = null;
        qkSettingsHelper = null;
        feoPopupHandler = null;
        System.gc();
    }

    /**
     * Builds the coins store with this view as its listener and fills its coin balance and bundle
     * list. It is not added as a child here; openCoinsStore shows it as a popup.
     */
    private void addLifelineCoinsStoreView(int cardWidth) {
        this.lifelineCoinsStoreWrapper = new CoinsStoreView(getContext(), cardWidth, screenHeight, this);
        lifelineCoinsStoreWrapper.lifelineBankView.updateCoinsGUI(user, qkSettingsHelper);
        lifelineCoinsStoreWrapper.updateCoinsBundleGUI(qkIapHelper, qkSettingsHelper);
    }

    /**
     * Refreshes the coin bundle list from the IAP helper; this does nothing after clearView.
     */
    public void queryDone() {
        if (lifelineCoinsStoreWrapper != null) {
            lifelineCoinsStoreWrapper.updateCoinsBundleGUI(qkIapHelper, qkSettingsHelper);
        }
    }

    /**
     * Reloads the user's coins from the database into the user object, then redraws the balance
     * and clears the sync warning.
     */
    public void syncedPurchase() {
        if(dbHandler != null && user != null) {
            QkCoins qkCoins = dbHandler.getUserCoins(user.getId());
            user.setCoins(qkCoins);
            lifelineCoinsStoreWrapper.lifelineBankView.updateCoinsGUI(user, qkSettingsHelper);
            lifelineCoinsStoreWrapper.lifelineBankView.removeWarningTriangle();
        }
    }

    /**
     * An error only removes the warning triangle, while a failure (below) adds one that retries
     * the sync when tapped.
     */
    public void syncError() {
        if (lifelineCoinsStoreWrapper != null) {
            lifelineCoinsStoreWrapper.lifelineBankView.removeWarningTriangle();
        }
    }

    /**
     * Shows the warning triangle; tapping it calls syncPurchasesToServer through
     * warningClickListener.
     */
    public void syncFailure() {
        if (lifelineCoinsStoreWrapper != null) {
            lifelineCoinsStoreWrapper.lifelineBankView.addWarningTriangle(warningClickListener);
        }
    }

    /**
     * Closes the store popup, unless clearView has already nulled the popup handler.
     */
    @Override
    public void coinsStoreCloseClicked() {
        if (feoPopupHandler != null) {
            feoPopupHandler.closePopup();
        }
    }

    /**
     * Buys the chosen package by its sku, tagged "scoreboard". On success purchaseListener closes
     * the popup.
     */
    @Override
    public void coinsStorePackageClicked(QkCoinsData qkCoinsData) {
        qkIapHelper.performCoinsPurchase(qkCoinsData.sku, purchaseListener, "scoreboard");
    }

    /**
     * Shows the coins store built during construction inside the popup handler.
     */
    public void openCoinsStore() {
        feoPopupHandler.showPopup(lifelineCoinsStoreWrapper);
    }

    /**
     * Lets the owning activity reach the play button, for example to change its state.
     */
    public PlayGameButton getPlayGameButton() {
        return mPlayButton;
    }
}
