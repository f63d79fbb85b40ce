/*
 * Runs one round of the question screen: it stacks one card per unanswered question, shows answer
 * buttons, a round status row and a countdown timer, and in mode 1 it also adds lifeline buttons,
 * a coins bank, confirm and coin store popups and lifeline tutorials. Control follows the card
 * callbacks. startingFlip fills the buttons and marks the question started, and
 * questionCardHasFlipped starts the timer. onClick or timerHasTimedOut records the answer, and
 * cardWillFlyOut advances the index and reveals the next card. cardHasFlewnOut then flips that
 * card or reports the finished round to the GameActivity. After an answer, a rating panel can
 * slide up over the card when the question carries a vote and the vote backoff has expired.
 * clearView tears everything down, and the isDone flag makes late animation callbacks do nothing.
 */
package se.brisatra.quizkampen.act.game;

import android.animation.Animator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityEvent;
import android.view.animation.Animation;
import android.view.animation.AnticipateInterpolator;
import android.view.animation.OvershootInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nineoldandroids.view.ViewPropertyAnimator;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

import se.brisatra.quizkampen.act.base.QkActivity;
import se.brisatra.quizkampen.act.base.QkBackgroundActivity;
import se.brisatra.quizkampen.adapters.QkColorHelper;
import se.brisatra.quizkampen.adapters.QkLifelineHelper;
import se.brisatra.quizkampen.base.R;
import se.brisatra.quizkampen.connection.callback.QkErrorDialogAgnosticErrorTriggersDialogCallback;
import se.brisatra.quizkampen.connection.client.QkApiWrapper;
import se.brisatra.quizkampen.database.DatabaseHandler;
import se.brisatra.quizkampen.helpers.DpHelper;
import se.brisatra.quizkampen.helpers.FeoGraphicsHelper;
import se.brisatra.quizkampen.helpers.ImageCacheHelper;
import se.brisatra.quizkampen.helpers.ProductHelper;
import se.brisatra.quizkampen.helpers.QkHelper;
import se.brisatra.quizkampen.helpers.QkIapHelper;
import se.brisatra.quizkampen.helpers.QkSettingsHelper;
import se.brisatra.quizkampen.helpers.ViewHelper;
import se.brisatra.quizkampen.helpers.facebook.FacebookLoggerDelegateProvider;
import se.brisatra.quizkampen.modelinterfaces.Alternative;
import se.brisatra.quizkampen.modelinterfaces.Game;
import se.brisatra.quizkampen.modelinterfaces.ImageQuestion;
import se.brisatra.quizkampen.modelinterfaces.Question;
import se.brisatra.quizkampen.models.QkCoins;
import se.brisatra.quizkampen.models.QkCoinsData;
import se.brisatra.quizkampen.models.QkGame;
import se.brisatra.quizkampen.models.QkImageQuestion;
import se.brisatra.quizkampen.models.QkLifeline;
import se.brisatra.quizkampen.models.QkLifelineViewData;
import se.brisatra.quizkampen.models.User;
import se.brisatra.quizkampen.sound.SoundHandler;
import se.brisatra.quizkampen.views.AnimationFactory;
import se.brisatra.quizkampen.views.FeoPopupHandler;
import se.brisatra.quizkampen.views.QuestionCardFactory;
import se.brisatra.quizkampen.views.ShadowSpan;
import se.brisatra.quizkampen.views.tutorial.TutorialSeenStore;
import se.brisatra.quizkampen.views.tutorial.TutorialTarget;
import se.brisatra.quizkampen.views.tutorial.TutorialView;

/**
 * This class represents the answers screen for Quizkampen
 */

public class AnswerQuestionView extends FrameLayout implements View.OnClickListener, QuestionCardAnimationListener, TimerViewListener, CoinsStoreView.CoinsStoreListener, LifelineConfirmView.LifelineConfirmListener {

    /**
     * Milliseconds between picking the final answer and scoring it in onClick. During this gap the
     * picked button stays in its selected state, and only then do the streak, the sounds and the
     * status row change.
     */
    private static final int ANSWER_BUTTON_DELAY = 200;

    public static final int EXPLODE_ANIMATION_TIME = 560;
    /**
     * Shared duration for the status fade, card entry, timer show and hide, the rating panel slide
     * and the hint fade-in. translateViewsBack also uses it as the extra wait before its callback
     * when asked to delay.
     */
    public static final int ANIMATION_DURATION = 500;
    public static final int LIFELINE_POPUP_ANIMATION_DURATION = 350;
    /**
     * Wait before the tap-the-card hint appears, counted from an answer or from the card's entry
     * animation. It is only scheduled while the hint is still marked unseen.
     */
    public static final int TAP_CARD_TO_CONTINUE_TIME = 1000;
    /**
     * Number of picks the guard lifeline allows. onClick does not score until
     * lifelineGuardedButtons holds this many ids.
     */
    private static final int MAX_LIFELINE_GUARD_ALTERNATIVES = 2;
    /**
     * Key under which TutorialSeenStore records that the tap-the-card hint was shown.
     */
    private static final int TAP_THE_CARD_ID = 251113;
    /**
     * A single scheduler thread shared by every instance because it is static. It is used here
     * only to delay the second flip sound, so that task runs off the UI thread.
     */
    private static final ScheduledExecutorService worker = Executors.newSingleThreadScheduledExecutor();

    /**
     * Bundle key for the logged vote value: 1 for positive, -1 for negative, 0 for neutral.
     */
    private final String VOTE_QUESTION_PARAM = "question_vote_value";

    /**
     * Vertical column holding the status row, the card frame, the answer buttons and the timer. It
     * is added to this FrameLayout before the overlays (rating panel, lifelines, arrow), so those
     * draw above it.
     */
    private LinearLayout answerQuestionView;

    // GUI
    private FrameLayout cardFrameLayout;
    private AlternativeButtons alternativeButtons;
    /**
     * Built by addLifelineButtons only in mode 1 when the product is not Fulmium and left null
     * otherwise, which is why several methods check it for null. The tutorials index it at 1 and
     * 2, so they need at least three buttons.
     */
    private ArrayList<LifelineSideButton> lifelineSideButtons;
    private LifelineAnswerButton lifelineAnswerButton;
    /**
     * Reports timeouts back through timerHasTimedOut, because this view registers itself as the
     * TimerViewListener.
     */
    private TimerView timerView;
    private RoundStatusView roundStatusView;
    private ImageView gamePressCardArrow;

    // GUI - Lifelines
    private LifelineConfirmView lifelineConfirmWrapper;
    private LifelineIngameBank lifelineIngameBank;
    private CoinsStoreView lifelineCoinsStoreWrapper;
    private TextView coinsHelpTextView;
    private TextView guardHelpTextView;
    private TextView opponentAnsTextView;
    private FeoPopupHandler feoPopupHandler;
    private TutorialLifelines1 tutorialLifelines1;
    private TutorialLifelines2 tutorialLifelines2;
    private TutorialLifelines3 tutorialLifelines3;
    private TutorialLifelines4 tutorialLifelines4;
    private LifelineRemindBuyCoinsView remindBuyCoinsView;

    // Question
    private ArrayList<QuestionCard> questionCards;
    /**
     * The card currently on top. questionCards is filled in reverse question order, so the card
     * for the current question sits at list index questionsLeft - 1.
     */
    private QuestionCard currentQuestionCard;
    /**
     * Last question handed out by getCurrentQuestion, which may be the backup of an image
     * question. The rating panel, vote backoff and skip logging read this field rather than the
     * list.
     */
    private Question mCurrentQuestion;


    /**
     * Index into the question set. It starts at the number of already answered questions and moves
     * forward in moveToNextQuestion. When it equals the list size the round is over and
     * getCurrentQuestion returns null.
     */
    private int currentQuestionIndex;
    private int cardWidth;
    private int cardHeight;
    private int screenWidth;
    private int screenHeight;
    /**
     * Cards not yet flown out. hasMoreQuestions tests it against zero, and cardWillFlyOutAction
     * uses it to find the next card.
     */
    private int questionsLeft;
    /**
     * Streak of consecutive correct answers in this view. A wrong answer resets it to 0, and
     * streaks of 1, 2 and 3 pick sounds 4, 5 and 6, with no streak sound beyond that.
     */
    private int correctAnswers = 0;

    private int mode;
    private int roundNbr;

    // Misc variables
    private boolean answered;
    private boolean timedOut; // Means that I have timed out on this question.
    private boolean isDone;
    /**
     * Set when the timer expires while a popup is open, so the timeout is deferred.
     * checkIfTimerTimedOut replays it when the popup hides, unless a purchase or the confirm popup
     * already handled it.
     */
    private boolean timedOutWhilePopupWasOpen;
    /**
     * Set once the hint arrow has been faded in, so clearTapTheCard fades it out a single time and
     * leaves it alone otherwise.
     */
    private boolean doFadeout = false;
    // For lifelines.
    private HashSet<Integer> lifelineGuardedButtons = new HashSet<>(4);
    /**
     * The last clicked button and its alternative. The delayed scoring runnable in onClick reads
     * these fields when it runs, not when it was posted.
     */
    private AlternativeButton altBtn;
    private Alternative alternative;
    /**
     * Picks needed before scoring: 1 by default, raised to 2 by doLifelineGuard, and put back to 1
     * on each flip and when a timeout forces the single guard pick.
     */
    private int maxNumberOfAlternativeGuesses = 1;
    /**
     * True once a lifeline was applied to the current question. Until the next flip it blocks both
     * the side buttons and the lifeline answer button.
     */
    private boolean lifelineUsed;
    /**
     * True from the confirm popup's go press (when coins or a free lifeline are debited) until
     * lifelineConfirmUse runs. It makes isLifelinePopupViewAnimating true, so close, tab and back
     * presses are ignored mid-animation.
     */
    private boolean lifelinePopupAnimating;
    /**
     * Set when the confirm popup applied a lifeline, so that checkIfTimerTimedOut does not replay
     * a timeout that expired while that popup was open.
     */
    private boolean lifelinePopupBoughtLifeline;
    /**
     * Set when a lifeline was refused for lack of coins. If the question just finished was also
     * answered wrong, cardHasFlewnOut shows the buy-coins reminder before flipping the next card.
     */
    private boolean lifelineTriedToUseButFailed;
    /**
     * Origin label passed to performCoinsPurchase. It is "between" from the reminder, "confirmtab"
     * from the confirm popup and "sidebutton" from a side button.
     */
    private String flurryCoinsStoreFrom;

    // Models
    private Game game;
    private QkRound round;
    private QkQuestionSet questionSet;
    private User user;
    private User opponent;
    private DatabaseHandler dbHandler;
    private QkSettingsHelper qkSettingsHelper;
    private QkLifelineHelper qkLifelineHelper;
    private QkIapHelper qkIapHelper;
    /**
     * Created in the constructor and used for the delayed hint and the posted flown-out handling.
     * clearView empties and nulls it, so cardHasFlewnOut checks it for null.
     */
    private Handler handler;
    // Marks the tap-the-card hint as seen and fades it in.
    private Runnable showTapTheCardToProceed = new Runnable() {

        @Override
        public void run() {
            TutorialSeenStore.setTutorialSeen(getContext(), TAP_THE_CARD_ID);
            tapTheCardAnimation(gamePressCardArrow);
            // Lets clearTapTheCard know that a visible arrow needs fading.
            doFadeout = true;
        }
    };
    private GameActivity offScreenAnimationListner;
    /**
     * Coin purchases pause the timer at begin and resume it on failure or error. On success the
     * timer is charged, the failed-use flag is cleared and the store popup closes.
     */
    private final QkIapHelper.PurchaseListener purchaseListener = new QkIapHelper.PurchaseListener() {

        @Override
        public void success() {
            timerView.chargeTimer();
            lifelineTriedToUseButFailed = false;
            // Clearing the deferred-timeout flag here, after refreshing the timer, means
            // checkIfTimerTimedOut finds nothing to replay when the popup hides.
            if (timedOutWhilePopupWasOpen) {
                timerView.refreshTimer();
                timedOutWhilePopupWasOpen = false;
            }
            feoPopupHandler.closePopup();
        }

        @Override
        public void begin() {
            timerView.pauseTimer();
        }

        @Override
        public void failure() {
            timerView.unPauseTimer(false);
        }

        @Override
        public void error() {
            timerView.unPauseTimer(false);
        }

    };
    /**
     * Side buttons apply a lifeline straight away through lifelineSideUse, with no confirm popup.
     * Taps are ignored once a lifeline was used on this question or while any popup is showing.
     */
    private final View.OnClickListener lifelineSideClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            if (!lifelineUsed && !feoPopupHandler.hasPopup()) {
                LifelineSideButton lifelineSideButton = (LifelineSideButton) v;
                lifelineSideUse(lifelineSideButton, lifelineSideButton.qkLifelineViewData);

            }
        }
    };

    /**
     * Attached to the warning triangles by syncFailure. A tap retries sending purchases to the
     * server.
     */
    final View.OnClickListener warningClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            qkIapHelper.syncPurchasesToServer();

        }
    };
    private ViewGroup rateQuestionGroup;
    private TextView mRateQuestionMessage;
    /**
     * Set from outside through setShouldUseBackup. The next startFlipAction then skips setting the
     * alternatives once and clears the flag.
     */
    private boolean mShouldUseBackupQuestion;
    /**
     * Screen position of the current card, captured when the rating panel finishes sliding in. The
     * panel's touch listener uses it to tell whether a release landed on the card, and stays null
     * until the first slide-in ends.
     */
    private int[] mCurrentQuestionCardLocation;
    private boolean isImageQuestionDisabled;
    /**
     * Set when the card starts flying out and cleared on the next flip. translateViews returns
     * early while it is set, so a rating panel call posted 250 ms after a click cannot show the
     * panel for a card that has already left. It is volatile, so a write from any thread is seen
     * by the next read.
     */
    private volatile boolean mCardWillFly;
    /**
     * Shows the timer tutorial while the coin store is on screen and hides it as the store goes
     * away. When the store is hidden it lets a deferred timeout fire.
     */
    final FeoPopupHandler.PopupListener coinsStorePopupListener = new FeoPopupHandler.PopupListener() {

        @Override
        public void canceled() {
        }

        @Override
        public void hiding() {
            timerView.hideTimerTutorial();
        }

        @Override
        public void hidden(boolean countdown) {
            checkIfTimerTimedOut(countdown);
        }

        @Override
        public void visible() {
            timerView.showTimerTutorial();
        }

        @Override
        public void inserted() {
        }
    };
    /**
     * Only the hidden callback acts. It replays a timeout deferred while the confirm popup was
     * open.
     */
    final FeoPopupHandler.PopupListener confirmViewPopupListener = new FeoPopupHandler.PopupListener() {

        @Override
        public void canceled() {
        }

        @Override
        public void hiding() {
        }

        @Override
        public void hidden(boolean countdown) {
            checkIfTimerTimedOut(countdown);
        }

        @Override
        public void visible() {
        }

        @Override
        public void inserted() {
        }
    };

    // Tutorial
    private final TutorialLifelines4.TutCoinsListener tutCoinsListener = new TutorialLifelines4.TutCoinsListener() {

        // Plays sound 25 and animates the in-game bank from startCoins to endCoins, passing 4100
        // as the first argument to doCoinRazzle.
        @Override
        public void getCoins(long startCoins, long endCoins) {
            SoundHandler.getInstance(getContext()).playSound(getContext(), 25);
            lifelineIngameBank.doCoinRazzle(4100, startCoins, endCoins);
        }
    };

    /**
     * Reads the round, question set, round number and mode from the game once; getCurrentQuestion
     * later reads the current round from the game again. initGUI runs inside the constructor on
     * both branches. With image questions present and allowed, the image requests are started
     * first.
     */
    public AnswerQuestionView(QkBackgroundActivity context, int screenWidth, int screenHeight, GameActivity offScreenAnimationListner, Game game, User user, DatabaseHandler dbHandler, QkSettingsHelper qkSettingsHelper, QkIapHelper qkIapHelper, RoundStatusView roundStatusView) {
        super(context);
        answerQuestionView = new LinearLayout(context);
        this.game = game;
        round = game.getCurrentRound();
        opponent = game.getOpponent();
        this.screenWidth = screenWidth;
        this.screenHeight = screenHeight;
        questionSet = round.getChosenQuestionSet();
        roundNbr = round.getRoundNbr();
        mode = game.getMode();
        this.offScreenAnimationListner = offScreenAnimationListner;
        this.dbHandler = dbHandler;
        this.user = user;
        this.qkSettingsHelper = qkSettingsHelper;
        // Decides whether a lifeline can be paid with coins, comes free, or cannot be afforded,
        // based on this user and game.
        qkLifelineHelper = new QkLifelineHelper(user, game);
        handler = new Handler();
        this.qkIapHelper = qkIapHelper;
        this.roundStatusView = roundStatusView;
        // Counted before the branch, so loadImageQuestions is skipped when the set has no type 1
        // question or image questions are disabled.
        int loaderCount = getImagesQuestionCount(questionSet.getQuestions());
        isImageQuestionDisabled = game.isImageQuestionDisabled();
        if (loaderCount != 0 && !isImageQuestionDisabled) {
            loadImageQuestions(context, questionSet.getQuestions());
        } else {
            initGUI(context);
        }
    }

    /**
     * Builds the small white centered hint text used for the coins tip, the guard tip and the
     * opponent's name. It starts GONE and becomes visible only through swooshTextAnimation.
     */
    public static TextView getHelpTextView(Context context) {
        TextView helpTextView = new TextView(context);
        Typeface typeface = FeoGraphicsHelper.getDefaultFont(context);
        helpTextView.setTypeface(typeface);
        helpTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, FeoGraphicsHelper.getStyledAttributePixelSize(context, R.attr.font_size_small));
        helpTextView.setTextColor(Color.WHITE);
        helpTextView.setGravity(Gravity.CENTER);
        helpTextView.setVisibility(GONE);
        return helpTextView;
    }

    /**
     * Type 1 is the question type that loadImageQuestions casts to ImageQuestion.
     */
    private int getImagesQuestionCount(List<Question> questions) {
        int loaderCount = 0;
        for (Question question : questions) {
            if (question.getType() == 1) {
                loaderCount++;
            }
        }
        return loaderCount;
    }

    /**
     * Starts loading each image question's picture through the shared ImageLoader so the card can
     * take it from the cache. A failed load removes that URI from the cache. initGUI is called
     * right after the requests are issued, without waiting for any of them to finish, because the
     * loader works asynchronously.
     */
    private void loadImageQuestions(@NonNull QkBackgroundActivity context, List<Question> questions) {
        for (Question question : questions) {
            if (question.getType() == 1) {
                ImageQuestion imageQuestion = (ImageQuestion) question;
                String url = imageQuestion.getUrl();
                ImageLoader loader = ImageCacheHelper.getImageLoader(getContext());
                loader.loadImage(url, new ImageLoadingListener() {

                    @Override
                    public void onLoadingStarted(String imageUri, View view) {

                    }

                    @Override
                    public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                        ImageCacheHelper.removeImageFromCache(imageUri, getContext());
                    }

                    @Override
                    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {

                    }

                    @Override
                    public void onLoadingCancelled(String imageUri, View view) {

                    }
                });
            }
        }
        initGUI(context);
    }

    /**
     * Initialize the GUI
     *
     * @param context
     */
    private void initGUI(@NonNull QkBackgroundActivity context) {
        // Builds the column top to bottom (status row, cards, answer buttons, timer), then the
        // rating panel, the lifeline overlays and the arrow. Card size comes from
        // QuestionCardFactory, and the answer area gets whatever height remains.
        answerQuestionView.setOrientation(LinearLayout.VERTICAL);

        // Create card
        int cardHorizontalMargin = QuestionCardFactory.getCardHorizontalMargin(screenWidth, screenHeight);
        int cardVerticalMargin = QuestionCardFactory.getCardVerticalMargin(screenWidth, screenHeight);
        cardWidth = QuestionCardFactory.getCardWidth(screenWidth, cardHorizontalMargin);
        cardHeight = QuestionCardFactory.getCardHeight(cardWidth);
        int answerWidth = cardWidth;

        // Add status view at top
        int statusViewHeight = (int) (screenHeight * 0.07f);
        addStatusView();

        roundStatusView.setVisibility(View.VISIBLE);
        roundStatusView.bringToFront();

        // Add card(s)
        setClipChildren(false);
        answerQuestionView.setClipChildren(false);
        // addCards must come before animateCardIn and addButtons, since it sets
        // currentQuestionCard, currentQuestionIndex and questionsLeft.
        addCards(context, answerQuestionView, cardHorizontalMargin);

        int timerViewHeight = (int) (screenHeight * 0.06f);

        // Remaining height for the answer buttons. Example: screen 1000 px, vertical margin 20,
        // card 400 px, giving status 70 and timer 60, so 1000 - 60 - 70 - 400 - 60 = 410 px.
        int answerHeight = screenHeight - cardVerticalMargin * 3 - statusViewHeight - cardHeight - timerViewHeight;

        // Add answer buttons
        addButtons(answerQuestionView, answerWidth, answerHeight, cardHorizontalMargin, cardWidth);
        animateCardIn();

        // Add timerView
        addTimerView(answerQuestionView, timerViewHeight, cardHorizontalMargin, cardVerticalMargin * 2);

        // Add the complete view
        addView(answerQuestionView);

        // Added after the column, so the rating panel draws above the card and buttons when it
        // slides up.
        addRateQuestion(this);

        // Lifelines
        if (mode == 1 && !ProductHelper.isFulmium(context)) {
            feoPopupHandler = new FeoPopupHandler(getContext());
            feoPopupHandler.setCustomDarkenViewBackground();
            addRemindBuyCoinsView();
            addLifelineButtons(this, statusViewHeight, cardVerticalMargin);
            addLifelineBankView(this, statusViewHeight + cardVerticalMargin * 2, cardVerticalMargin, cardHorizontalMargin);
            addLifelineConfirmView(cardWidth, cardHeight, statusViewHeight);
            addLifelineCoinsStoreView(cardWidth, cardHeight, statusViewHeight);
            alternativeButtons.addLifeLineCrackAnimations(this);
            // The lifeline tutorials are only added for product 0.
            if (ProductHelper.getProduct(getContext()) == 0) {
                addLifelineTutorialView();
            }
        }

        // Y of the card's lower edge inside this frame. The arrow's top is placed 20% of the card
        // height above it. Example: card 400, status 70, margin 20 gives cardTop 490 and an arrow
        // top margin of 410.
        int cardTop = cardHeight + statusViewHeight + cardVerticalMargin;
        addPressCardArrowView(this, cardWidth, cardHeight, cardTop);
    }

    /*###### Press card arrow ######*/

    private void addPressCardArrowView(FrameLayout frame, int cardWidth, int cardHeight, int cardTop) {
        // The arrow is 75% of the card width, centered horizontally, and stays hidden until
        // showTapTheCardToProceed fades it in.
        gamePressCardArrow = new ImageView(getContext());
        gamePressCardArrow.setImageResource(R.drawable.game_press_card_arrow);
        gamePressCardArrow.setVisibility(View.GONE);
        gamePressCardArrow.setScaleType(ImageView.ScaleType.FIT_CENTER);
        int pressCardArrowWidth = (int) (cardWidth * 0.75f);
        FrameLayout.LayoutParams pressCardArrowParam = new FrameLayout.LayoutParams(pressCardArrowWidth, FrameLayout.LayoutParams.WRAP_CONTENT);
        pressCardArrowParam.gravity = Gravity.CENTER_HORIZONTAL;
        int cardMargin = (int) (cardHeight * 0.20f);
        pressCardArrowParam.setMargins(0, cardTop - cardMargin, 0, 0);
        frame.addView(gamePressCardArrow, pressCardArrowParam);
    }

    /*###### Lifeline tutorial ######*/

    private void addRemindBuyCoinsView() {
        // Builds the reminder shown between cards after a refused lifeline. Get-more opens the
        // coin store. Close flips the waiting card, because cardHasFlewnOut skips the flip while
        // the reminder is shown.
        remindBuyCoinsView = new LifelineRemindBuyCoinsView(getContext(), cardWidth);
        remindBuyCoinsView.lifelinePopupView.setVisibility(View.GONE);
        remindBuyCoinsView.getMoreButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                flurryCoinsStoreFrom = "between";
                feoPopupHandler.showPopup(lifelineCoinsStoreWrapper);
            }
        });

        remindBuyCoinsView.lifelinePopupView.popupCloseButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                feoPopupHandler.closePopup();
                currentQuestionCard.flipCard();
            }
        });

        LayoutParams params = new LayoutParams(cardWidth, LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM;

        // The reminder is anchored to the bottom, lifted by half the card height.
        int bottomMargin = (int) (cardHeight / 2f);
        params.setMargins(0, 0, 0, bottomMargin);
        addView(remindBuyCoinsView.lifelinePopupView, params);
    }

    /**
     * Creates each of the four lifeline tutorials only if it has not been seen within its
     * SEEN_TIME. questionCardHasFlipped does not start the timer while a tutorial is active, so
     * each tutorial's hidden callback starts it instead.
     */
    private void addLifelineTutorialView() {
        int viewRounding = DpHelper.dipsToIntPixels(5, getContext());

        int[] sideButtonRounding = new int[]{viewRounding, viewRounding, 0, 0, 0, 0, viewRounding, viewRounding};

        AnimationFactory.VisibilityListener listener = new AnimationFactory.VisibilityListener() {

            @Override
            public void inserted() {
            }

            @Override
            public void visible() {
            }

            @Override
            public void hidden() {
                startTimer();
            }
        };
        AnimationFactory.VisibilityListener listenerCoinsTutorial = new AnimationFactory.VisibilityListener() {

            @Override
            public void inserted() {
            }

            @Override
            public void visible() {
            }

            @Override
            public void hidden() {
                // The coins tutorial may change the balance through tutCoinsListener, so every
                // coins display is refreshed when it hides.
                startTimer();
                updateAllCoinsGUI();
            }
        };

        if (!TutorialView.isSeen(getContext(), TutorialLifelines1.ID, TutorialLifelines1.SEEN_TIME)) {
            tutorialLifelines1 = new TutorialLifelines1(getContext(), false, listener);
            for (LifelineSideButton tabBtn : lifelineSideButtons) {
                tutorialLifelines1.addTargetView(new TutorialTarget(tabBtn, TutorialTarget.TargetViewType.ROUNDED_RECT, sideButtonRounding));
            }
        }

        if (!TutorialView.isSeen(getContext(), TutorialLifelines2.ID, TutorialLifelines2.SEEN_TIME)) {
            tutorialLifelines2 = new TutorialLifelines2(getContext(), false, listener);
            // Needs at least two side buttons. The third tutorial below needs three.
            tutorialLifelines2.addTargetView(new TutorialTarget(lifelineSideButtons.get(1), TutorialTarget.TargetViewType.ROUNDED_RECT, sideButtonRounding));
        }

        if (!TutorialView.isSeen(getContext(), TutorialLifelines3.ID, TutorialLifelines3.SEEN_TIME)) {
            tutorialLifelines3 = new TutorialLifelines3(getContext(), false, listener);
            tutorialLifelines3.addTargetView(new TutorialTarget(lifelineSideButtons.get(2), TutorialTarget.TargetViewType.ROUNDED_RECT, sideButtonRounding));
        }

        if (!TutorialView.isSeen(getContext(), TutorialLifelines4.ID, TutorialLifelines4.SEEN_TIME)) {
            int coinsRounding = DpHelper.dipsToIntPixels(22, getContext());
            int[] lifeLineIngameBankRadius = new int[]{
                    coinsRounding, coinsRounding,
                    coinsRounding, coinsRounding,
                    coinsRounding, coinsRounding,
                    coinsRounding, coinsRounding};

            tutorialLifelines4 = new TutorialLifelines4(getContext(), false, listenerCoinsTutorial, qkSettingsHelper, user, tutCoinsListener);
            tutorialLifelines4.addTargetView(new TutorialTarget(lifelineIngameBank, TutorialTarget.TargetViewType.ROUNDED_RECT, lifeLineIngameBankRadius));
            for (LifelineSideButton tabBtn : lifelineSideButtons) {
                tutorialLifelines4.addTargetView(new TutorialTarget(tabBtn, TutorialTarget.TargetViewType.ROUNDED_RECT, sideButtonRounding));
            }
        }
    }

    /*###### Lifelines ######*/

    private boolean isLifelinePopupViewAnimating() {
        // True while either lifeline popup has a running view animation or the confirm popup's
        // coin animation is in progress. Both wrappers must exist, which holds only when the
        // lifeline UI was built.
        return lifelineConfirmWrapper.getAnimation() != null
                || lifelineCoinsStoreWrapper.getAnimation() != null
                || lifelinePopupAnimating;
    }

    /**
     * Refreshes the balance in the confirm popup, the coin store and the in-game bank from the
     * user and settings.
     */
    public void updateAllCoinsGUI() {
        lifelineConfirmWrapper.lifelineBankView.updateCoinsGUI(user, qkSettingsHelper);
        lifelineCoinsStoreWrapper.lifelineBankView.updateCoinsGUI(user, qkSettingsHelper);
        lifelineIngameBank.updateCoinsGUI(user, qkSettingsHelper);
    }

    /**
     * Applies a paid or free lifeline to the current question. It records it, refreshes coins,
     * charges the timer, hides lifeline buttons, runs the effect for the type and logs the spend.
     * Recording comes first so that canOpenLifelines sees the lifeline on this question.
     */
    public void doLifeline(QkLifelineViewData lifelineViewData) {
        lifelineUsed = true;
        lifelineTriedToUseButFailed = false;
        QkLifeline myLifeline = new QkLifeline();
        myLifeline.type = lifelineViewData.type;
        Question question = questionSet.getQuestions().get(currentQuestionIndex);
        question.addMyLifeline(myLifeline);
        updateAllCoinsGUI();
        timerView.chargeTimer();
        // A timeout deferred while a popup was open is handled by refreshing the timer, now that a
        // lifeline was bought.
        if (timedOutWhilePopupWasOpen) {
            timerView.refreshTimer();
        }

        // If the question still allows lifelines, only the button for the used type slides out.
        // Otherwise all side buttons and the answer-area button do.
        if (canOpenLifelines()) {
            // Set lifeline GUI state.
            for (LifelineSideButton btn : lifelineSideButtons) {
                if (btn.qkLifelineViewData.type == lifelineViewData.type) {
                    btn.animateButtonOut();
                    break;
                }
            }
        } else {
            animateLifelineButtonsOut();
        }
        // Types 1 to 4 map to 50/50, stats, guard and extra time. Any other type is recorded and
        // paid for, but has no effect here.
        switch (lifelineViewData.type) {
            case 1:
                doLifeline5050();
                break;
            case 2:
                doLifelineStats();
                break;
            case 3:
                doLifelineGuard();
                break;
            case 4:
                doLifelineTime();
                break;
            default:
                break;
        }
        FacebookLoggerDelegateProvider.newLogger(getContext()).logEvent("fb_mobile_spent_credits");
    }

    /**
     * True while no lifeline is recorded on the current question, which limits play to one
     * lifeline per question.
     */
    private boolean canOpenLifelines() {
        // Only one lifeline per question.
        Question question = questionSet.getQuestions().get(currentQuestionIndex);
        ArrayList<QkLifeline> myLifelines = question.getMyLifelines();
        return myLifelines.size() < 1;
    }

    /**
     * Ignored while the popup animates, so a running coin animation can finish and reach
     * lifelineConfirmUse.
     */
    @Override
    public void lifelineConfirmCloseClicked() {
        if (isLifelinePopupViewAnimating())
            return;
        feoPopupHandler.closePopup();
    }

    @Override
    public void coinsStoreCloseClicked() {
        feoPopupHandler.closePopup();

    }

    @Override
    public void coinsStorePackageClicked(QkCoinsData coinsData) {
        qkIapHelper.performCoinsPurchase(coinsData.sku, purchaseListener, flurryCoinsStoreFrom);
    }

    /**
     * Checks whether the confirm popup's lifeline can be used. With too few coins the popup
     * closes, the matching side button and the bank are marked, the tip swooshes and the store
     * opens. When paid or free, the cost is debited and the timer paused, but the lifeline is
     * applied only later in lifelineConfirmUse.
     */
    @Override
    public void lifelineConfirmGoClicked(QkLifelineViewData lifelineViewData) {
        if (isLifelinePopupViewAnimating())
            return;
        Question question = questionSet.getQuestions().get(currentQuestionIndex);
        QkLifelineHelper.LifelineUseCode lifelineUseCode = qkLifelineHelper.canUseLifeline(lifelineViewData, question, getContext(), qkSettingsHelper);
        switch (lifelineUseCode) {
            // Show coins store.
            case INSUFFICIENT_COINS:
                feoPopupHandler.closePopup();
                // Finds the side button of the same type. It stays null if none matches, and then
                // only the bank is marked.
                LifelineSideButton sideButton = null;
                for (LifelineSideButton l : lifelineSideButtons) {
                    if (l.qkLifelineViewData.type == lifelineViewData.type) {
                        sideButton = l;
                        break;
                    }
                }
                lifelineIngameBank.setNotAfford();
                if (sideButton != null) {
                    sideButton.setNotAfford();
                }
                AnimationFactory.swooshTextAnimation(coinsHelpTextView);
                lifelineTriedToUseButFailed = true;
                flurryCoinsStoreFrom = "confirmtab";
                feoPopupHandler.showPopup(lifelineCoinsStoreWrapper, coinsStorePopupListener);
                break;
            case SUFFICIENT_COINS:
                // Blocks close, tab and back presses until lifelineConfirmUse clears it.
                lifelinePopupAnimating = true;

                SoundHandler.getInstance(getContext()).playSound(getContext(), 20);
                // Balances read before and after the debit give the range the confirm popup's coin
                // animation counts through.
                long coinsPreLifeline = user.getCurrentCoins(getContext(), qkSettingsHelper);
                qkLifelineHelper.debitCoins(lifelineViewData);

                long coinsPostLifeline = user.getCurrentCoins(getContext(), qkSettingsHelper);
                // The timer stays paused during the animation. doLifeline later charges it.
                timerView.pauseTimer();
                lifelineConfirmWrapper.doCoinRazzle(coinsPreLifeline, coinsPostLifeline);
                break;
            case FREE_LIFELINE:
                lifelinePopupAnimating = true;
                qkLifelineHelper.debitFree(lifelineViewData);
                timerView.pauseTimer();
                lifelineConfirmWrapper.doFreeRazzle();
                break;
            default:
                feoPopupHandler.closePopup();
                break;
        }

    }

    /**
     * Same decision as lifelineConfirmGoClicked but without a popup. A paid or free lifeline is
     * applied at once, and only the in-game bank animates the balance, passing 600 as the first
     * argument.
     */
    public void lifelineSideUse(LifelineSideButton lifelineSideButton, QkLifelineViewData lifelineViewData) {
        Question question = questionSet.getQuestions().get(currentQuestionIndex);
        QkLifelineHelper.LifelineUseCode lifelineUseCode = qkLifelineHelper.canUseLifeline(lifelineViewData, question, getContext(), qkSettingsHelper);
        switch (lifelineUseCode) {
            // Show coins store.
            case INSUFFICIENT_COINS:
                lifelineIngameBank.setNotAfford();
                lifelineSideButton.setNotAfford();
                AnimationFactory.swooshTextAnimation(coinsHelpTextView);
                lifelineTriedToUseButFailed = true;
                flurryCoinsStoreFrom = "sidebutton";
                feoPopupHandler.showPopup(lifelineCoinsStoreWrapper, coinsStorePopupListener);
                break;
            case SUFFICIENT_COINS:
                SoundHandler.getInstance(getContext()).playSound(getContext(), 20);
                long coinsPre = user.getCurrentCoins(getContext(), qkSettingsHelper);
                qkLifelineHelper.debitCoins(lifelineViewData);
                long coinsPost = user.getCurrentCoins(getContext(), qkSettingsHelper);
                lifelineIngameBank.doCoinRazzle(600, coinsPre, coinsPost);
                doLifeline(lifelineViewData);
                break;
            case FREE_LIFELINE:
                qkLifelineHelper.debitFree(lifelineViewData);
                doLifeline(lifelineViewData);
                break;
            default:
                break;
        }
    }

    /**
     * Called through LifelineConfirmListener. Marking the lifeline as bought before closing stops
     * the popup's hidden callback from replaying a timeout that was deferred while it was open.
     */
    @Override
    public void lifelineConfirmUse(QkLifelineViewData lifelineViewData) {
        lifelinePopupAnimating = false;
        lifelinePopupBoughtLifeline = true;
        feoPopupHandler.closePopup();
        doLifeline(lifelineViewData);
    }

    /**
     * Switches the confirm popup to the tapped tab's lifeline. If no side button matches the type,
     * the first side button's data is shown. The game is cast to QkGame for the free-lifeline
     * display.
     */
    @Override
    public void lifelineConfirmTabClicked(QkLifelineViewData lifelineViewData) {
        if (isLifelinePopupViewAnimating())
            return;
        LifelineSideButton sideButton = lifelineSideButtons.get(0);
        for (LifelineSideButton lb : lifelineSideButtons) {
            if (lb.qkLifelineViewData.type == lifelineViewData.type) {
                sideButton = lb;
                break;
            }
        }
        lifelineConfirmWrapper.updateLifelineGUI(sideButton.qkLifelineViewData);
        lifelineConfirmWrapper.updateFreeLifelineGUI((QkGame) game);
    }

    private void addLifelineConfirmView(int cardWidth, int cardHeight, int statusViewHeight) {
        lifelineConfirmWrapper = new LifelineConfirmView(getContext(), cardWidth, cardHeight, statusViewHeight, this);
        lifelineConfirmWrapper.lifelineBankView.updateCoinsGUI(user, qkSettingsHelper);
        // The tabs are built from the game's free-lifeline list, the same list
        // createLifelinesButtonRow filters.
        lifelineConfirmWrapper.setTabs(game.getMyFreeLifelines(), qkSettingsHelper);
    }

    private void addLifelineCoinsStoreView(int cardWidth, int cardHeight, int statusViewHeight) {
        // The store is sized by the card width and the full screen height. The card height and
        // status height passed in are not used here.
        lifelineCoinsStoreWrapper = new CoinsStoreView(getContext(), cardWidth, screenHeight, this);
        lifelineCoinsStoreWrapper.lifelineBankView.updateCoinsGUI(user, qkSettingsHelper);
        lifelineCoinsStoreWrapper.updateCoinsBundleGUI(qkIapHelper, qkSettingsHelper);
    }

    /**
     * Refreshes store prices once the purchase query ends. The null check allows this to arrive
     * before the lifeline UI exists or after clearView.
     */
    public void queryDone() {
        if (lifelineCoinsStoreWrapper != null)
            lifelineCoinsStoreWrapper.updateCoinsBundleGUI(qkIapHelper, qkSettingsHelper);
    }

    /**
     * Reloads the user's coins from the database after a purchase sync and removes the warning
     * triangles. A non-null store wrapper stands for the lifeline UI being present.
     */
    public void syncedPurchase() {
        if (dbHandler != null && user != null) {
            QkCoins coins = dbHandler.getUserCoins(user.getId());
            user.setCoins(coins);
            if (lifelineCoinsStoreWrapper != null) {
                updateAllCoinsGUI();
                lifelineConfirmWrapper.lifelineBankView.removeWarningTriangle();
                lifelineCoinsStoreWrapper.lifelineBankView.removeWarningTriangle();
                lifelineIngameBank.removeWarningTriangle();
            }
        }
    }

    public void syncError() {
        if (lifelineCoinsStoreWrapper != null) {
            lifelineConfirmWrapper.lifelineBankView.removeWarningTriangle();
            lifelineCoinsStoreWrapper.lifelineBankView.removeWarningTriangle();
            lifelineIngameBank.removeWarningTriangle();
        }
    }

    /**
     * Adds warning triangles to all three coins displays. Tapping one retries the sync through
     * warningClickListener.
     */
    public void syncFailure() {
        if (lifelineCoinsStoreWrapper != null) {
            lifelineIngameBank.addWarningTriangle(warningClickListener);
            lifelineCoinsStoreWrapper.lifelineBankView.addWarningTriangle(warningClickListener);
            lifelineConfirmWrapper.lifelineBankView.addWarningTriangle(warningClickListener);
        }
    }

    /*###### Add buttons ######*/

    private void addStatusView() {
        roundStatusView.setVisibility(View.VISIBLE);
        answerQuestionView.addView(roundStatusView);
        Animation fadeInAnimation = AnimationFactory.fadeInAnimation(ANIMATION_DURATION, ANIMATION_DURATION);
        roundStatusView.startAnimation(fadeInAnimation);
    }

    /**
     * Builds the answer button area with the card's horizontal margins. In mode 1, unless the
     * product is 1, a lifeline button is centered inside it.
     */
    public void addButtons(LinearLayout layout, int answerWidth, int answerHeight, int selfBorderWidth, int layoutBorderWidth) {
        alternativeButtons = new AlternativeButtons(getContext(), answerWidth, answerHeight,
                selfBorderWidth, layoutBorderWidth, this, game.shouldShowFlagOnStats());
        int buttonMargin = alternativeButtons.getInnerMargin();
        if (mode == 1 && ProductHelper.getProduct(getContext()) != 1) {
            addLifelinesAnswerButton(alternativeButtons, answerWidth, answerHeight, buttonMargin);
        }
        LinearLayout.LayoutParams answerFrameLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        answerFrameLayoutParams.setMargins(selfBorderWidth, 0, selfBorderWidth, 0);
        layout.addView(alternativeButtons, answerFrameLayoutParams);
    }

    /**
     * The timer spans the width between the card margins. Its top margin is what the caller passes
     * (twice the vertical card margin from initGUI).
     */
    private void addTimerView(LinearLayout layout, int timerViewHeight, int cardHorizontalMargin, int cardVerticalMargin) {

        // Create a timerView
        timerView = new TimerView(getContext(), timerViewHeight, this);

        // Create the layout parameter for the timerView
        LinearLayout.LayoutParams timerViewLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, timerViewHeight);
        timerViewLayoutParams.setMargins(cardHorizontalMargin, cardVerticalMargin, cardHorizontalMargin, 0);

        // Add the timerView to the layout
        layout.addView(timerView, timerViewLayoutParams);
    }

    /**
     * Each card starts GONE. Only the current card is made visible, by addCards and then by
     * cardWillFlyOutAction. The image retry count comes from settings.
     */
    private void addCard(@NonNull QkBackgroundActivity context, ViewGroup frameLayout, Question question) {
        // Create the card
        int questionRetryCount = qkSettingsHelper.getImageQuestionRetries();
        QuestionCard card = new QuestionCard(context, question, this, cardWidth, mode, questionRetryCount, isImageQuestionDisabled, game);

        // Create the layout params and add the card
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(cardWidth, cardHeight);
        frameLayout.addView(card, layoutParams);

        // Make sure it is invisible
        card.setVisibility(View.GONE);

        // Add it to the array of questionCards
        questionCards.add(card);
    }

    /**
     * Inflates the rating panel at full screen height and parks it 500 px below its place with a
     * zero-duration move. Its touch listener consumes every touch: dragging moves the panel, card
     * and buttons with resistance, and releasing snaps them back up. Releasing inside the card's
     * rectangle instead skips the vote: it grows the backoff, slides the panel away, flies the
     * card left and logs the skip.
     */
    private void addRateQuestion(final ViewGroup parent) {
        rateQuestionGroup = (ViewGroup) LayoutInflater.from(getContext()).inflate(
                R.layout.rate_question, parent, false);

        rateQuestionGroup.getLayoutParams().height = screenHeight;
        rateQuestionGroup.animate().translationYBy(500).setDuration(0).start();

        rateQuestionGroup.setOnTouchListener(new OnTouchListener() {
            private float prevX, prevY;
            private int animationDuration;
            private Runnable listener;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        // The down position is the starting point for the deltas of the move
                        // events.
                        prevX = event.getRawX();
                        prevY = event.getRawY();

                        break;

                    case MotionEvent.ACTION_UP:
                        // Default end action does nothing, so a plain release only snaps the views
                        // back into place.
                        listener = new Runnable() {
                            @Override
                            public void run() {
                            }
                        };

                        // If the user tapped the question card start a "skip" animation.
                        if (mCurrentQuestionCardLocation != null
                                && event.getRawX() >= mCurrentQuestionCardLocation[0]
                                && event.getRawX() <= mCurrentQuestionCardLocation[0] + currentQuestionCard.getWidth()
                                && event.getRawY() >= mCurrentQuestionCardLocation[1]
                                && event.getRawY() <= mCurrentQuestionCardLocation[1] + currentQuestionCard.getHeight()) {

                            listener = new Runnable() {
                                @Override
                                public void run() {
                                    setVoteBackoff();

                                    translateViewsBack(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (currentQuestionCard != null) {
                                                currentQuestionCard.flyOut(QuestionCard.FLY_LEFT);
                                                Bundle bundle = new Bundle();
                                                bundle.putLong("user_id", user.getId());
                                                bundle.putLong("question_id", mCurrentQuestion.getId());
                                                bundle.putInt("question_type", mCurrentQuestion.getType());
                                                FacebookLoggerDelegateProvider.newLogger(getContext()).logEvent(
                                                        "EVENT_VOTE_QUESTION_SKIPPED", bundle);
                                            }
                                        }
                                    }, false);
                                }
                            };

                            // A skip snaps with a zero-length animation, so the end callback and
                            // the skip run right away. Other releases animate over 500 ms.
                            animationDuration = 0;
                        } else {
                             animationDuration = 500;

                        }

                        // Snap target for the card and buttons: 120 dp when the neutral button is
                        // shown, 80 dp otherwise, matching translateViews.
                        int translateValue = DpHelper.asIntPixels(mCurrentQuestion.getVote() != null
                                && mCurrentQuestion.getVote().getNeutralEnabled() ? 120 : 80, getContext());
                        int offset = ((QkActivity) getContext()).getToolbar().getHeight() / 2;

                        alternativeButtons.animate()
                                .translationY(-translateValue)
                                .setInterpolator(new OvershootInterpolator())
                                .setDuration(animationDuration).start();
                        currentQuestionCard.animate().translationY(-translateValue)
                                .setInterpolator(new OvershootInterpolator())
                                .setDuration(animationDuration).start();
                        // listener is read in onAnimationEnd, so the end of this snap runs
                        // whichever action was set for this release.
                        rateQuestionGroup.animate().setListener(new Animator.AnimatorListener() {
                            @Override
                            public void onAnimationStart(Animator animation) { }

                            @Override
                            public void onAnimationEnd(Animator animation) {
                                listener.run();
                            }

                            @Override
                            public void onAnimationCancel(Animator animation) { }

                            @Override
                            public void onAnimationRepeat(Animator animation) { }
                        })
                                .translationY(-offset)
                                .setInterpolator(new OvershootInterpolator())
                                .setDuration(animationDuration).start();


                        break;

                    case MotionEvent.ACTION_MOVE:
                        final float dx = event.getRawX() - prevX, dy = event.getRawY() - prevY;
                        // Only the vertical delta moves the views. translateViewsByDelta damps it
                        // and applies it to the card, buttons and panel.
                        translateViewsByDelta(dy);
                        prevX = event.getRawX();
                        prevY = event.getRawY();

                        break;
                }

                return true;
            }
        });
        
        mRateQuestionMessage = (TextView) rateQuestionGroup.findViewById(R.id.rate_question_message);
        
        View rateQuestionPositive = rateQuestionGroup.findViewById(R.id.rate_question_positive);
        View rateQuestionNegative = rateQuestionGroup.findViewById(R.id.rate_question_negative);
        View rateQuestionNeutral = rateQuestionGroup.findViewById(R.id.rate_question_neutral);

        // A positive vote resets the backoff to 0, so the next skip starts again from the minimum.
        // After the panel slides away it sends vote 1 with the question type, id, vote type, game
        // id and the server index of my answer, logs on success and flies out every card in
        // questionCards.
        rateQuestionPositive.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                QkSettingsHelper.setVoteBackoff(getContext(), 0);

                translateViewsBack(new Runnable() {
                    @Override
                    public void run() {
                        QkApiWrapper.getInstance(getContext()).voteQuestion(getCurrentQuestion().getType(), getCurrentQuestion().getId(),
                                getCurrentQuestion().getVote().getVoteType(), 1, game.getId(),
                                getCurrentQuestion().getMyAnswer().getAnswer().getServerIndex())
                                .enqueue(new QkErrorDialogAgnosticErrorTriggersDialogCallback(getContext()) {
                            @Override
                            protected void onApiSuccess(@NonNull final JSONObject responseBody) {
                                Bundle bundle = new Bundle();
                                bundle.putInt(VOTE_QUESTION_PARAM, 1);
                                FacebookLoggerDelegateProvider.newLogger(AnswerQuestionView.this.getContext()).logEvent("game_vote_question", bundle);
                            }
                        });


                        for (QuestionCard card : questionCards) {
                            card.flyOut(QuestionCard.FLY_LEFT);
                        }
                    }
                }, false);
            }
        });
        // Same as the positive vote but with the value -1.
        rateQuestionNegative.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                QkSettingsHelper.setVoteBackoff(getContext(), 0);

                translateViewsBack(new Runnable() {
                    @Override
                    public void run() {
                        QkApiWrapper.getInstance(getContext()).voteQuestion(getCurrentQuestion().getType(), getCurrentQuestion().getId(),
                                getCurrentQuestion().getVote().getVoteType(), -1, game.getId(),
                                getCurrentQuestion().getMyAnswer().getAnswer().getServerIndex())
                                .enqueue(new QkErrorDialogAgnosticErrorTriggersDialogCallback(getContext()) {
                            @Override
                            protected void onApiSuccess(@NonNull final JSONObject responseBody) {
                                Bundle bundle = new Bundle();
                                bundle.putInt(VOTE_QUESTION_PARAM, -1);
                                FacebookLoggerDelegateProvider.newLogger(AnswerQuestionView.this.getContext()).logEvent("game_vote_question", bundle);
                            }
                        });

                        for (QuestionCard card : questionCards) {
                            card.flyOut(QuestionCard.FLY_LEFT);
                        }
                    }
                }, false);
            }
        });
        // Neutral grows the backoff through setVoteBackoff instead of resetting it, then sends
        // vote 0.
        rateQuestionNeutral.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                setVoteBackoff();

                translateViewsBack(new Runnable() {
                    @Override
                    public void run() {
                        QkApiWrapper.getInstance(getContext()).voteQuestion(getCurrentQuestion().getType(), getCurrentQuestion().getId(),
                                getCurrentQuestion().getVote().getVoteType(), 0, game.getId(),
                                getCurrentQuestion().getMyAnswer().getAnswer().getServerIndex())
                                .enqueue(new QkErrorDialogAgnosticErrorTriggersDialogCallback(getContext()) {
                            @Override
                            protected void onApiSuccess(@NonNull final JSONObject responseBody) {
                                Bundle bundle = new Bundle();
                                bundle.putInt(VOTE_QUESTION_PARAM, 0);
                                FacebookLoggerDelegateProvider.newLogger(AnswerQuestionView.this.getContext()).logEvent("game_vote_question", bundle);
                            }
                        });

                        for (QuestionCard card : questionCards) {
                            card.flyOut(QuestionCard.FLY_LEFT);
                        }
                    }
                }, false);
            }
        });

        parent.addView(rateQuestionGroup);
    }

    /**
     * Shows the rating panel for a question with a vote. It returns early while the backoff time
     * has not passed or the card is already flying. Otherwise it logs the showing, formats the
     * message, hides the timer and slides buttons and card up by 120 or 80 dp. The panel moves up
     * by offset + 500, from 500 px down to half the toolbar height above its place.
     */
    private void translateViews() {
        if (mCurrentQuestion == null || mCurrentQuestion.getVote() != null) {
            // The hide-until time is set by setVoteBackoff as now plus the current backoff.
            if (Calendar.getInstance().getTimeInMillis() < QkSettingsHelper.getHideVoteUntilTime(getContext())) {
                return; // Voting stays hidden until the backoff has passed
            }

            if (mCardWillFly) {
                return;
            }

            Bundle bundle = new Bundle();
            bundle.putLong("user_id", user.getId());
            bundle.putLong("question_id", getCurrentQuestion().getId());
            bundle.putInt("question_type", getCurrentQuestion().getType());

            FacebookLoggerDelegateProvider.newLogger(getContext()).logEvent(
                    "EVENT_VOTE_QUESTION_SHOWN", bundle);

            if (mCurrentQuestion.getVote() != null) {
                String message = mCurrentQuestion.getVote().getMessage();
                // Example: "Is *this* ok *now*?" becomes "Is this ok now?". The first match covers
                // 3 to 9, giving a span of 3 to 7 ("this"). The second covers 13 to 18, which with
                // count 2 gives 11 to 14 ("now").
                Pattern p = Pattern.compile("\\*[^*]+\\*");
                Matcher m = p.matcher(message);

                SpannableString messageFormatted = new SpannableString(message.replaceAll("\\*", ""));

                // Each *marked* part is emphasized; the removed asterisks shift later matches by two.
                int count = 0;
                while(m.find()) {
                    messageFormatted.setSpan(new StyleSpan(Typeface.BOLD),
                            m.start() - count, m.end() - (count + 2), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    messageFormatted.setSpan(new RelativeSizeSpan(1.15f),
                            m.start() - count, m.end() - (count + 2), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    messageFormatted.setSpan(new ShadowSpan(1f,1f,2f, Color.BLACK),
                            m.start() - count, m.end() - (count + 2), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    count += 2;
                }

                mRateQuestionMessage.setText(messageFormatted);
                rateQuestionGroup.setVisibility(View.VISIBLE);
                rateQuestionGroup.findViewById(R.id.rate_question_neutral).setVisibility(
                        mCurrentQuestion.getVote().getNeutralEnabled() ? View.VISIBLE : View.GONE);

                int translateValue = DpHelper.asIntPixels(
                        mCurrentQuestion.getVote().getNeutralEnabled() ? 120 : 80, getContext());
                int offset = ((QkActivity) getContext()).getToolbar().getHeight() / 2;

                // Hide the timer while voting is shown.
                timerView.setVisibility(View.GONE);
                // Moves are relative to the current translation. Releases in the touch listener
                // and translateViewsBack set absolute values.
                alternativeButtons.animate().translationYBy(-translateValue)
                        .setInterpolator(new OvershootInterpolator()).setDuration(ANIMATION_DURATION).start();
                currentQuestionCard.animate().translationYBy(-translateValue)
                        .setInterpolator(new OvershootInterpolator()).setDuration(ANIMATION_DURATION).start();
                rateQuestionGroup.animate().setListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) { }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        // Caching the card's screen position once the panel has settled lets the
                        // touch listener detect a release on the card.
                        if (currentQuestionCard != null) {
                            mCurrentQuestionCardLocation = new int[2];
                            currentQuestionCard.getLocationOnScreen(mCurrentQuestionCardLocation);
                        }
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) { }

                    @Override
                    public void onAnimationRepeat(Animator animation) { }
                })
                        .translationYBy(-(offset + 500)).setInterpolator(
                        new OvershootInterpolator()).setDuration(ANIMATION_DURATION).start();
            }
        }
    }

    /**
     * Moves the panel, card and buttons by a damped share of the drag, and only while the panel's
     * new translation stays between -offset and 500. Example going down: at 0 with delta 50 the
     * factor is 1 - 50/500 = 0.9, so they move 45 px. Going up with offset 40: at -20 with delta
     * -10 the factor is 1 - (-30/-40) = 0.25, so they move -2.5 px.
     */
    public void translateViewsByDelta(float delta) {
        int offset = ((QkActivity) getContext()).getToolbar().getHeight() / 2;

        if (rateQuestionGroup.getTranslationY() + delta <= 500 &&
                rateQuestionGroup.getTranslationY() + delta >= -offset) {
            float newDelta;
            if (delta > 0) {
                newDelta = delta * (1.f - ((rateQuestionGroup.getTranslationY() + delta) / 500));
            } else {
                newDelta = delta * (1.f - ((rateQuestionGroup.getTranslationY() + delta) / -offset));
            }

            alternativeButtons.setTranslationY(alternativeButtons.getTranslationY() + newDelta);
            currentQuestionCard.setTranslationY(
                    currentQuestionCard.getTranslationY() + newDelta);
            rateQuestionGroup.setTranslationY(rateQuestionGroup.getTranslationY() + newDelta);
        }
    }

    /**
     * Slides the panel back down to 500 and returns the buttons to 0, but only when the question
     * has a vote and is answered or timed out. Otherwise nothing moves and the callback never
     * runs, so the vote and skip actions depend on this condition. mCurrentQuestion must be set.
     */
    public void translateViewsBack(final Runnable callback, final boolean delay) {
        if (mCurrentQuestion.getVote() != null && (answered || timedOut)) {
            int translateValue = 0;
            alternativeButtons.animate().translationY(translateValue)
                    .setInterpolator(new AnticipateInterpolator())
                    .setDuration(ANIMATION_DURATION).start();
            currentQuestionCard.animate().translationYBy(translateValue)
                    .setInterpolator(new AnticipateInterpolator())
                    .setDuration(ANIMATION_DURATION).start();
            rateQuestionGroup.animate().translationY(500)
                    .setInterpolator(new AnticipateInterpolator())
                    .setDuration(ANIMATION_DURATION).setListener(new Animator.AnimatorListener() {
                        @Override
                        public void onAnimationStart(Animator animation) { }

                        @Override
                        public void onAnimationEnd(Animator animation) {
                            // With a delay, the callback runs ANIMATION_DURATION after the slide
                            // ends and the panel stays visible. Without one, the panel is hidden
                            // and the callback runs at once.
                            if (delay) {
                                new Handler(Looper.getMainLooper()).postDelayed(callback, ANIMATION_DURATION);
                            } else {
                                rateQuestionGroup.setVisibility(View.GONE);
                                callback.run();
                            }
                        }

                        @Override
                        public void onAnimationCancel(Animator animation) { }

                        @Override
                        public void onAnimationRepeat(Animator animation) { }
                    })
                    .start();
        }
    }

    /**
     * Counts answered questions (through each one's used question), adds their results to the
     * status row and starts at that index, so answered questions are expected first. Cards are
     * added from the last question down, so list index 0 is the last question. Example: 3
     * questions with 1 answered gives lastIndex 2, firstIndex 1, questionsLeft 2, cards [q2, q1],
     * and the front card is list index 1. At least one question must be unanswered, or get(-1)
     * throws.
     */
    private void addCards(@NonNull QkBackgroundActivity context, LinearLayout layout, int verticalBorder) {
        // Create array list
        questionCards = new ArrayList<>();

        // Create the frame layout
        cardFrameLayout = new FrameLayout(getContext());
        cardFrameLayout.setClipChildren(false);

        // Get the questions
        List<Question> questions = questionSet.getQuestions();
        int questionsCount = questions.size();
        int lastIndex = questionsCount - 1;
        int firstIndex = 0;

        for (Question question : questions) {
            Question usedQuestion = question.getMyUsedQuestion();
            QkUserAnswer ans = usedQuestion.getMyAnswer();

            if (ans.isAnswered()) {
                roundStatusView.addResult(ans.getAnswer());
                firstIndex++;
            }
        }

        currentQuestionIndex = firstIndex;
        int firstFrontIndex = lastIndex - firstIndex;
        questionsLeft = (firstFrontIndex) + 1;

        for (int i = lastIndex; i >= firstIndex; i--) {
            Question question = questions.get(i);
            addCard(context, cardFrameLayout, question);
        }

        currentQuestionCard = questionCards.get(firstFrontIndex);
        currentQuestionCard.setVisibility(View.VISIBLE);

        LinearLayout.LayoutParams cardLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        ViewHelper.setMarginCompat(getContext(), cardLayoutParams, verticalBorder, 0, 0, 0);
        layout.addView(cardFrameLayout, cardLayoutParams);
    }

    /**
     * Width is a fixed share of the answer width, and height follows the drawable's aspect ratio.
     * The wrapper adds the inner button margin on top, and the wrapper is centered in the answer
     * area. A tap opens the confirm popup for the first side button's lifeline.
     */
    private void addLifelinesAnswerButton(FrameLayout buttonArea, int answerWidth, int answerHeight, int buttonMargin) {
        int lifelineAnswerBtnWidth = (int) ((float) answerWidth * 0.16935483870967741935483870967742f);
        float aspectRatio = FeoGraphicsHelper.getAspectRatio(getContext(), R.drawable.powerup_answers_button);
        float inverse = 1f / aspectRatio;

        int lifelineAnswerBtnHeight = (int) ((float) lifelineAnswerBtnWidth * inverse);
        lifelineAnswerButton = new LifelineAnswerButton(getContext());
        lifelineAnswerButton.setBackgroundResource(R.drawable.powerup_answers_button);
        lifelineAnswerButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                if (!lifelineUsed && !feoPopupHandler.hasPopup()) {
                    openLifelineConfirmView(lifelineSideButtons.get(0).qkLifelineViewData);
                }
            }
        });

        FrameLayout wrapper = new FrameLayout(getContext());
        FrameLayout.LayoutParams wrapperParams = new FrameLayout.LayoutParams(lifelineAnswerBtnWidth, lifelineAnswerBtnHeight);
        wrapperParams.setMargins(0, buttonMargin, 0, 0);
        wrapper.addView(lifelineAnswerButton, wrapperParams);

        FrameLayout.LayoutParams areaParams = new FrameLayout.LayoutParams(lifelineAnswerBtnWidth, lifelineAnswerBtnHeight + buttonMargin);
        areaParams.gravity = Gravity.CENTER;
        buttonArea.addView(wrapper, areaParams);
    }

    private void animateCardIn() {
        currentQuestionCard.animateCardIn(ANIMATION_DURATION);
    }

    private boolean hasMoreQuestions() {
        return questionsLeft > 0;
    }

    /**
     * Resets each side button, updates its cost from the free lifelines and animates it in. In
     * mode 1 at most one tutorial then starts: the first of 1 to 4 that exists and whose
     * free-lifeline condition holds.
     */
    private void animateLifelineButtonsIn() {
        if (lifelineSideButtons != null) {
            for (LifelineSideButton btn : lifelineSideButtons) {
                btn.reset();
                btn.updateCost(game.getMyFreeLifelines());
                btn.animateButtonIn();
            }
            if (lifelineAnswerButton != null) {
                lifelineAnswerButton.animateIn();
            }
            if (mode == 1) {
                if (tutorialLifelines1 != null && qkLifelineHelper.hasAllFreeLifelines() == true) {
                    tutorialLifelines1.insert();
                    tutorialLifelines1.show();
                    tutorialLifelines1.step();
                } else if (tutorialLifelines2 != null && qkLifelineHelper.hasFreeLifeline(2) == true) {
                    tutorialLifelines2.insert();
                    tutorialLifelines2.show();
                    tutorialLifelines2.step();
                } else if (tutorialLifelines3 != null && qkLifelineHelper.hasFreeLifeline(3) == true) {
                    tutorialLifelines3.insert();
                    tutorialLifelines3.show();
                    tutorialLifelines3.step();
                } else if (tutorialLifelines4 != null && qkLifelineHelper.hasAnyFreeLifelines(false) == false) {
                    tutorialLifelines4.insert();
                    tutorialLifelines4.show();
                    tutorialLifelines4.step();
                }
            }
        }

    }

    private void animateLifelineButtonsOut() {
        if (lifelineSideButtons != null) {
            for (LifelineSideButton btn : lifelineSideButtons) {
                btn.animateButtonOut();
            }
            if (lifelineAnswerButton != null) {
                lifelineAnswerButton.animateOut();
            }
        }
    }

    /**
     * Runs when a card flips. It marks the question as started and saves answers through the
     * activity before any answer is given.
     */
    private void setQuestionAsTimedOut(Question currentQuestion) {
        currentQuestion.startQuestion();
        offScreenAnimationListner.saveanswers();
    }

    private void moveToNextQuestion() {
        questionsLeft--;
        currentQuestionIndex++;
    }

    /**
     * Stores the answer with the time spent and enables swiping so the card can be flown out. In
     * mode 1 it hides the lifeline buttons, and it schedules the tap hint if it is still unseen.
     */
    private void setQuestionAsAnswered(Question currentQuestion, QkUserAnswer userAnswer) {
        currentQuestion.setMyAnswer(userAnswer, timerView.getTimeSpentInFloat());
        currentQuestionCard.setSwipeEnabled(true);
        currentQuestionCard.showCopyright();
        answered = true;
        if (mode == 1)
            animateLifelineButtonsOut();

        if (TutorialSeenStore.getTutorialSeen(getContext(), TAP_THE_CARD_ID) <= 0) {
            handler.postDelayed(showTapTheCardToProceed, TAP_CARD_TO_CONTINUE_TIME);
        }
    }

    private View getView() {
        return this;
    }

    public AlternativeButtons getAlternativeButtons() {
        return alternativeButtons;
    }

    /**
     * Handles a tap on an answer. It is ignored once the picks are full, after a timeout or
     * answer, or while a popup is open. With the guard lifeline the first tap only marks a pick
     * and the second scores. The recording happens immediately, while sounds and the status row
     * wait ANSWER_BUTTON_DELAY.
     */
    @Override
    public void onClick(View v) {
        final Question currentQuestion = getCurrentQuestion();
        boolean isFull = lifelineGuardedButtons.size() == maxNumberOfAlternativeGuesses;
        if (!isFull && !timedOut && !answered && (feoPopupHandler == null || !feoPopupHandler.hasPopup())) {
            // The rating panel is scheduled 250 ms later only when this tap may complete the
            // answer, meaning a pick already exists or only one guess is allowed.
            if (lifelineGuardedButtons.size() != 0 || maxNumberOfAlternativeGuesses <= 1) {
                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        translateViews();
                    }
                }, 250);
            }

            // The clicked view sits two levels inside its AlternativeButton. timerHasTimedOut
            // passes the background view, which has the same nesting.
            altBtn = (AlternativeButton) v.getParent().getParent();
            alternative = altBtn.getAlternative();

            int altBtnId = altBtn.getId();
            // Tapping a picked button again removes the pick, so a guard pick can be changed
            // before the second one.
            if (lifelineGuardedButtons.contains(altBtnId)) {
                lifelineGuardedButtons.remove(altBtnId);
                altBtn.setLifelineGuardedSelected(false);
            } else {
                lifelineGuardedButtons.add(altBtnId);
                altBtn.setLifelineGuardedSelected(true);

                // In guard mode the first pick plays sound 12 and swooshes the guard tip. The
                // second pick plays sound 13.
                if (maxNumberOfAlternativeGuesses == 2) {
                    if (lifelineGuardedButtons.size() == 1) {
                        SoundHandler.getInstance(getContext()).playSound(getContext(), 12);
                        AnimationFactory.swooshTextAnimation(guardHelpTextView);
                    } else if (lifelineGuardedButtons.size() == 2) {
                        SoundHandler.getInstance(getContext()).playSound(getContext(), 13);
                    }
                }
            }

            if (lifelineGuardedButtons.size() >= maxNumberOfAlternativeGuesses) {
                alternativeButtons.setLifelineInformation(questionSet.getQuestions().get(currentQuestionIndex %= 3));

                // If either pick is correct, the recorded alternative becomes the correct button's
                // alternative instead of the last one tapped.
                final boolean isAnsweringCorrectly = alternativeButtons.answeredCorrect();
                if (isAnsweringCorrectly) {
                    alternative = alternativeButtons.getCorrectButton().getAlternative();
                }

                // Start a selected state to indicate which of the two button alternatives we're playing
                altBtn.setSelected(true);

                postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        altBtn.setSelected(false);
                        if (isAnsweringCorrectly) {
                            correctAnswers++;
                        } else {
                            correctAnswers = 0;
                        }

                        // The sounds and correct-answer blink run only if the view is alive and
                        // still on the same question. The tap may have been followed by a flip or
                        // teardown within the delay.
                        if (viewIsActive() && currentQuestionIndex < questionSet.getQuestions().size() &&
                                // Make sure we're still on the same question as before
                                currentQuestion == getCurrentQuestion()) {
                            if (isAnsweringCorrectly) {
                                Context context = getContext();
                                switch (correctAnswers) {
                                    case 1: SoundHandler.getInstance(context).playSound(context, 4); break;
                                    case 2: SoundHandler.getInstance(context).playSound(context, 5); break;
                                    case 3: SoundHandler.getInstance(context).playSound(context, 6); break;
                                    default: break;
                                }
                            } else {
                                alternativeButtons.getCorrectButton().startBlinking();
                                playWrong();
                                if (QkHelper.isUsingTalkBack(getContext()))
                                    AnswerQuestionView.this.accessibilityReadCorrectAnswer();
                            }
                        }
                        if (viewIsActive()) {
                            alternativeButtons.getAnsweredCorrect();
                            roundStatusView.addResult(alternative);
                            alternativeButtons.resetActiveLifelines();
                        }
                    }
                }, ANSWER_BUTTON_DELAY);

                // Shows the opponent's name over the button they chose, unless 50/50 removed that
                // button. The text view is created once and reused.
                AlternativeButton opponentButton = alternativeButtons.getOpponentButton();
                if (opponentButton != null && !opponentButton.lifeline5050Removed) {
                    if (opponentAnsTextView == null) {
                        opponentAnsTextView = getHelpTextView(getContext());
                        alternativeButtons.addView(opponentAnsTextView);
                    }
                    opponentAnsTextView.setText(opponent.getName());
                    opponentAnsTextView.clearAnimation();
                    alternativeButtons.placeViewInAnswerButton(opponentAnsTextView, opponentButton);
                    AnimationFactory.swooshTextAnimation(opponentAnsTextView);
                }

                // Finish the question if the view is still active
                if (viewIsActive()) {
                    timerView.stopTimer();
                    setQuestionAsAnswered(questionSet.getQuestions().get(currentQuestionIndex), new QkUserAnswer(alternative));
                    offScreenAnimationListner.saveanswers();
                }
                if (game.shouldAlwaysShowStats()) {
                    alternativeButtons.showStats(questionSet.getQuestions().get(currentQuestionIndex).getStats());
                }
            }
        }
    }

    /**
     * On API 16 and later, TalkBack announces the "correct" string followed by the correct
     * alternative. Older versions only send a focus event to that button.
     */
    private void accessibilityReadCorrectAnswer() {
        AlternativeButton correctButton = alternativeButtons.getCorrectButton();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            String answer = String.format("%s %s", getContext().getString(R.string.general_correct), correctButton.getAlternative().getAlternative());
            correctButton.announceForAccessibility(answer);
        } else
            correctButton.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED);
    }

    /**
     * Picks one of two wrong-answer sounds (8 or 9) with equal chance.
     */
    private void playWrong() {
        if (new Random().nextInt(100) < 50) {
            SoundHandler.getInstance(getContext()).playSound(getContext(), 8);
        } else {
            SoundHandler.getInstance(getContext()).playSound(getContext(), 9);
        }
    }

    /**
     * False after clearView. Animation and posted callbacks check it because they can arrive after
     * teardown.
     */
    private boolean viewIsActive() {
        return !isDone;
    }

    @Override
    public void cardWillFlip() {
        if (viewIsActive()) {
            // Lifelines.
            if (mode == 1) {
                // Hides the buy-coins reminder and restores the custom darkening that
                // cardHasFlewnOut swapped out to show it.
                if (remindBuyCoinsView != null) {
                    remindBuyCoinsView.hide();
                    feoPopupHandler.setCustomDarkenViewBackground();
                }
                lifelineTriedToUseButFailed = false;
            }
        }
    }

    @Override
    public void cardFailed() {
        offScreenAnimationListner.viewAnimatedOffScreen(getView());
    }

    /**
     * Resets all per-question state for the newly flipped card. The timer starts here unless a
     * tutorial is showing, in which case the tutorial's hidden callback starts it.
     */
    @Override
    public void questionCardHasFlipped() {
        if (viewIsActive()) {
            timedOutWhilePopupWasOpen = false;
            timedOut = false;
            answered = false;
            maxNumberOfAlternativeGuesses = 1;
            lifelineGuardedButtons.clear();
            lifelineUsed = false;
            mCardWillFly = false;

            // Don't auto-start timer if we have a tutorial.
            if ((tutorialLifelines1 == null || !tutorialLifelines1.isActive())
                    && (tutorialLifelines2 == null || !tutorialLifelines2.isActive())
                    && (tutorialLifelines3 == null || !tutorialLifelines3.isActive())
                    && (tutorialLifelines4 == null || !tutorialLifelines4.isActive())) {
                startTimer();
            }
        }
    }

    /**
     * Converts the answer time from seconds to milliseconds, for example 20.0 to 20000. It does
     * nothing once the index has passed the last question.
     */
    private void startTimer() {
        if (currentQuestionIndex < questionSet.getQuestions().size()) {
            Question currentQuestion = questionSet.getQuestions().get(currentQuestionIndex);
            int totalMilliTime = (int) (currentQuestion.getAnswerTime() * 1000);
            timerView.startTimer(totalMilliTime);
        }
    }

    /**
     * Cancels a pending hint and fades the arrow out only if it was actually shown.
     */
    private void clearTapTheCard() {
        handler.removeCallbacks(showTapTheCardToProceed);
        if (doFadeout) {
            Animation tapTheCardOutAnimation = AnimationFactory.fadeOutAnimation(250, gamePressCardArrow);
            gamePressCardArrow.startAnimation(tapTheCardOutAnimation);
            doFadeout = false;
        }
    }

    /**
     * Prepares the flipping card. It clears the hint, plays sound 3 now and sound 10 after 200 ms,
     * resets and shows the timer, fills the buttons, marks the question started and animates the
     * buttons in. When lifelines are still open for the question, the lifeline buttons and bank
     * come in as well.
     */
    private void startFlipAction() {
        clearTapTheCard();

        final Context c = getContext();

        SoundHandler.getInstance(c).playSound(c, 3);

        final Runnable task = new Runnable() {

            @Override
            public void run() {
                SoundHandler.getInstance(c).playSound(c, 10);
            }
        };

        // Make sure that we stay in sync with the card animation
        worker.schedule(task, 200, TimeUnit.MILLISECONDS);

        timerView.reset();
        timerView.showTimerView(ANIMATION_DURATION);

        // The backup flag is consumed on one flip only, and the buttons keep what was set earlier.
        if (!mShouldUseBackupQuestion) {
            alternativeButtons.setAlternatives(getCurrentQuestion());
        } else {
            mShouldUseBackupQuestion = false;
        }

        setQuestionAsTimedOut(questionSet.getQuestions().get(currentQuestionIndex));
        alternativeButtons.animateButtonsIn();
        if (QkHelper.isUsingTalkBack(getContext()))
            currentQuestionCard.accessibilityReadQuestion();

        // Lifelines.
        if (mode == 1) {
            if (canOpenLifelines()) {
                if (!ProductHelper.isFulmium(getContext())) {
                    animateLifelineButtonsIn();
                    lifelineIngameBank.animateIn();
                }
            }
        }
    }

    public void setShouldUseBackup(boolean shouldUseBackup) {
        mShouldUseBackupQuestion = shouldUseBackup;
    }

    /**
     * Returns null once the index equals the list size, and records the result in
     * mCurrentQuestion. When the opponent has already answered, an image question is swapped for
     * its backup if the opponent's type digit at this index is not 1. Example: with types "101",
     * index 1 reads '0', so the backup is used.
     */
    public Question getCurrentQuestion() {
        Question currentQuestion;
        if (currentQuestionIndex == questionSet.getQuestions().size()) {
            return null;
        } else {
            currentQuestion = questionSet.getQuestions().get(currentQuestionIndex);
        }

        if (!game.getCurrentRound().opponentHasAnsweredQuestions()) {
            mCurrentQuestion = currentQuestion;
        } else {
            if (currentQuestion instanceof QkImageQuestion) {
                boolean shouldUseBackup = Integer.parseInt(String.valueOf(questionSet.getOpponentQuestionTypesOnServerFormat().charAt(currentQuestionIndex))) != 1;
                if (shouldUseBackup) {
                    currentQuestion = ((QkImageQuestion) currentQuestion).getBackupQuestion();
                    mCurrentQuestion = currentQuestion;
                } else {
                    mCurrentQuestion = currentQuestion;
                }
            } else {
                mCurrentQuestion = currentQuestion;
            }
        }
        return currentQuestion;
    }

    @Override
    public void startingFlip() {
        if (viewIsActive()) {
            startFlipAction();
        }
    }

    /**
     * Posted to the handler so the card is removed outside the animation callback. With cards
     * left, it removes the flown card, then shows the buy-coins reminder or flips the next card.
     * Otherwise it tells the activity the round view is done.
     */
    @Override
    public void cardHasFlewnOut(final ViewGroup card) {
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (viewIsActive()) {
                        clearTapTheCard();
                        if (hasMoreQuestions()) {
                            cardFrameLayout.removeView(card);
                            if (remindBuyCoinsView != null && shouldShowRemindPopup()) {
                                feoPopupHandler.setNormalDarkenViewBackground();
                                remindBuyCoinsView.show();
                            } else {
                                currentQuestionCard.flipCard();
                            }
                        } else {
                            offScreenAnimationListner.viewAnimatedOffScreen(getView());

                        }
                    }
                }
            });
        }
    }

    /**
     * True when no lifeline was used anywhere in the game, the current answer is wrong and no
     * popup is open.
     */
    private boolean shouldShowNeedHelp() {
        // Check no lifelines has been used.
        ArrayList<ArrayList<QkLifeline>> lifelines = game.getMyLifelines();
        int nUsed = 0;
        for (ArrayList<QkLifeline> qkLifelines : lifelines) {
            nUsed = nUsed + qkLifelines.size();
        }

        Question question = questionSet.getQuestions().get(currentQuestionIndex);
        boolean lostQuestion = question.getMyAnswer().isWrong();

        return nUsed == 0 && lostQuestion && !feoPopupHandler.hasPopup();
    }

    /**
     * Called after moveToNextQuestion, so index - 1 is the question that just finished.
     * currentQuestionIndex must therefore be at least 1.
     */
    private boolean shouldShowRemindPopup() {
        // Check that the previous question was lost.
        Question question = questionSet.getQuestions().get(currentQuestionIndex - 1);
        boolean lostQuestion = question.getMyAnswer().isWrong();

        // Check that we tried to use, but failed to do so, because we didn't have enough coins.
        return lifelineTriedToUseButFailed && lostQuestion;
    }

    /**
     * Sets mCardWillFly first so a pending translateViews cannot raise the rating panel, then
     * slides the panel away. It hides the opponent's name, advances the index and animates out the
     * buttons, bank and timer. Then it reveals the next card. Example: with 3 cards, questionsLeft
     * drops from 3 to 2, giving list index 1, which holds the next question.
     */
    private void cardWillFlyOutAction() {
        mCardWillFly = true;

        translateViewsBack(new Runnable() {
            @Override
            public void run() {

            }
        }, false);

        Context c = getContext();
        SoundHandler.getInstance(c).playSound(c, 3);
        if (opponentAnsTextView != null) {
            opponentAnsTextView.clearAnimation();
            opponentAnsTextView.setVisibility(View.GONE);
        }
        moveToNextQuestion();
        alternativeButtons.animateButtonsOut();
        if (mode == 1) {
            if (!ProductHelper.isFulmium(getContext())) {
                lifelineIngameBank.animateOut();
            }
        }
        timerView.hideTimerView(ANIMATION_DURATION);
        if (hasMoreQuestions()) {
            int index = questionsLeft - 1;
            currentQuestionCard = questionCards.get(index);
            currentQuestionCard.setVisibility(View.VISIBLE);
        }

    }

    @Override
    public void cardWillFlyOut() {
        if (viewIsActive()) {
            cardWillFlyOutAction();
        }
    }

    /**
     * A timeout during a popup is deferred. With one guard pick made, that pick is forced as the
     * answer through onClick, so it is scored as a normal answer. Otherwise the question is marked
     * timed out with the wrong sound, a wrong status result and the correct button blinking.
     */
    @Override
    public void timerHasTimedOut() {
        if (feoPopupHandler != null && feoPopupHandler.hasPopup()) {
            timedOutWhilePopupWasOpen = true;
        } else {
            if (lifelineGuardedButtons.size() == 1) {
                // Force answer!
                AlternativeButton altBtnSelected = null;
                for (AlternativeButton a : alternativeButtons.getButtons())
                    if (lifelineGuardedButtons.contains(a.getId())) {
                        altBtnSelected = a;
                        break;
                    }
                if (altBtnSelected != null) {
                    lifelineGuardedButtons.clear();
                    maxNumberOfAlternativeGuesses = 1;
                    onClick(altBtnSelected.getAlternativeBackgroundView());
                    return;
                }
            }
            translateViews();
            timedOut = true;
            timerView.doOutOfTimeAnimation();
            setCurrentQuestionAsTimedOut();
            playWrong();
            // Posted so the status row updates after the current callback returns.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    roundStatusView.setWrongResult();
                }
            });

            alternativeButtons.resetActiveLifelines();
            alternativeButtons.getCorrectButton().startBlinking();
            if (game.shouldAlwaysShowStats()) {
                alternativeButtons.showStats(questionSet.getQuestions().get(currentQuestionIndex).getStats());
            }
        }
    }

    /**
     * Records a TIMED_OUT answer for the current question through the same path as a normal
     * answer, which also hides the lifelines and schedules the hint.
     */
    public void setCurrentQuestionAsTimedOut() {
        setQuestionAsAnswered(questionSet.getQuestions().get(currentQuestionIndex), new QkUserAnswer(QkUserAnswerState.TIMED_OUT));
    }

    @Override
    public void cardHasAnimatedIn() {
        // Schedules the hint after a card animates in. The checks cover teardown, when handler and
        // the runnable are null, and a hint already seen.
        if (handler != null && showTapTheCardToProceed != null &&
                TutorialSeenStore.getTutorialSeen(getContext(), TAP_THE_CARD_ID) <= 0) {
            handler.postDelayed(showTapTheCardToProceed, TAP_CARD_TO_CONTINUE_TIME);
        }
    }

    /**
     * Must be the last call. isDone is set first so callbacks stop, and the timer is stopped with
     * its listener removed so no timeout arrives. Listeners are detached, pending handler messages
     * are dropped and references are nulled, after which most methods here would throw.
     */
    public void clearView() {
        isDone = true;
        timerView.removeListner();
        timerView.stopTimer();
        for (QuestionCard q : questionCards) {
            q.clearAnimation();
        }
        alternativeButtons.clearView();

        // Lifeline stuff.
        if (mode == 1) {
            if (lifelineSideButtons != null) {
                for (LifelineSideButton a : lifelineSideButtons)
                    a.setOnClickListener(null);
            }
            if (lifelineAnswerButton != null) {
                lifelineAnswerButton.setOnClickListener(null);
                lifelineAnswerButton = null;
            }
            if (lifelineConfirmWrapper != null) {
                lifelineConfirmWrapper.clearView();
                lifelineConfirmWrapper = null;
            }
            tutorialLifelines1 = null;
            tutorialLifelines2 = null;
            tutorialLifelines3 = null;
            tutorialLifelines4 = null;
            qkLifelineHelper = null;
            lifelineConfirmWrapper = null;
            lifelineCoinsStoreWrapper = null;
            feoPopupHandler = null;
        }
        feoPopupHandler = null;
        qkIapHelper = null;
        handler.removeCallbacksAndMessages(null);
        handler = null;
        showTapTheCardToProceed = null;

        // Release references.
        cardFrameLayout = null;
        alternativeButtons = null;
        lifelineSideButtons = null;
        timerView = null;
        questionCards = null;
        currentQuestionCard = null;
        offScreenAnimationListner = null;
        game = null;
        user = null;
        opponent = null;
        qkSettingsHelper = null;
        dbHandler = null;
        System.gc();
    }

    /**
     * Uses NineOldAndroids to set the alpha to 0, then fades it to 0.95 over ANIMATION_DURATION.
     */
    private void tapTheCardAnimation(View view) {
        view.setVisibility(View.VISIBLE);
        com.nineoldandroids.view.ViewHelper.setAlpha(view, 0);
        ViewPropertyAnimator.animate(view).setDuration(ANIMATION_DURATION).alpha(0.95f);
    }

    /**
     * Returns true to consume back while a lifeline tutorial is active or a lifeline popup
     * animates. In mode 1 it otherwise lets the popup handler decide. False means the caller
     * handles back.
     */
    public boolean onBackPressed() {
        if (mode == 1 && ((tutorialLifelines1 != null && tutorialLifelines1.isActive()) ||
                (tutorialLifelines2 != null && tutorialLifelines2.isActive()) || (tutorialLifelines3 != null && tutorialLifelines3.isActive()) ||
                (tutorialLifelines4 != null && tutorialLifelines4.isActive())))
            return true;
        else if (mode == 1 && lifelineConfirmWrapper != null && isLifelinePopupViewAnimating())
            return true;
        else if (mode == 1 && feoPopupHandler != null)
            return feoPopupHandler.onBackPressed();
        return false;
    }

    /**
     * Side buttons are 12% of the card width, with height from the drawable's aspect ratio and
     * gaps of 7% of the card height. The column is right-aligned and centered on the card's
     * middle. Example: 3 buttons 60 px high with gap 28 give an area of 180 + 56 = 236. With
     * margin 20, card 400 and status 70, the top is 40 + 200 + 70 - 118 = 192.
     */
    private void addLifelineButtons(FrameLayout statusViewFrame, int statusViewHeight, int cardVerticalMargin) {
        // Lifeline
        final int LIFELINE_WIDTH = (int) ((float) cardWidth * 0.12f);

        float aspectRatio = FeoGraphicsHelper.getAspectRatio(getContext(), R.drawable.powerup_button_alpha);
        float inverse = 1f / aspectRatio;
        final int LIFELINE_HEIGHT = (int) ((float) LIFELINE_WIDTH * inverse);

        lifelineSideButtons = createLifelinesButtonRow(LIFELINE_WIDTH, LIFELINE_HEIGHT);
        int lifelineCount = lifelineSideButtons.size();

        final int LIFELINE_MARGIN = (int) ((float) cardHeight * 0.07f);

        final int BUTTON_AREA_WIDTH = LIFELINE_WIDTH;
        int BUTTON_AREA_HEIGHT = lifelineCount * LIFELINE_HEIGHT;
        BUTTON_AREA_HEIGHT += (lifelineCount - 1) * LIFELINE_MARGIN;

        int buttonTop = cardVerticalMargin * 2 + cardHeight / 2 + statusViewHeight - BUTTON_AREA_HEIGHT / 2;

        // STEP 1
        // Create frame layout and add lifeline buttons to frame layout
        FrameLayout.LayoutParams buttonAreaParams = new FrameLayout.LayoutParams(BUTTON_AREA_WIDTH, BUTTON_AREA_HEIGHT);
        buttonAreaParams.gravity = Gravity.TOP | Gravity.END;
        buttonAreaParams.setMargins(0, buttonTop, 0, 0);

        // Params
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LIFELINE_WIDTH, LIFELINE_HEIGHT);
        params.setMargins(0, 0, 0, LIFELINE_MARGIN);

        // The last button gets no bottom margin so the buttons fill exactly the area height
        // computed above.
        LinearLayout.LayoutParams paramsLast = new LinearLayout.LayoutParams(LIFELINE_WIDTH, LIFELINE_HEIGHT);
        paramsLast.setMargins(0, 0, 0, 0);

        // STEP 2
        // Create linear layout and add all lifeline buttons
        LinearLayout lifelinesButtonRow = new LinearLayout(getContext());
        lifelinesButtonRow.setClipChildren(false);
        lifelinesButtonRow.setOrientation(LinearLayout.VERTICAL);
        for (int i = 0; i < lifelineSideButtons.size(); i++) {
            LifelineSideButton lifelineSideButton = lifelineSideButtons.get(i);
            boolean isLast = i == lifelineSideButtons.size() - 1;
            if (isLast)
                lifelinesButtonRow.addView(lifelineSideButton, paramsLast);
            else
                lifelinesButtonRow.addView(lifelineSideButton, params);
        }

        // Add buttons
        statusViewFrame.addView(lifelinesButtonRow, buttonAreaParams);

        // Coins help view
        coinsHelpTextView = getHelpTextView(getContext());
        coinsHelpTextView.setTextColor(QkColorHelper.colorFromResource(getContext(), R.color.lifelineCostColor));
        coinsHelpTextView.setText(R.string.tactic_no_coins_tip);

        FrameLayout.LayoutParams coinsHelpTextViewParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        coinsHelpTextViewParams.gravity = Gravity.CENTER;

        statusViewFrame.addView(coinsHelpTextView, coinsHelpTextViewParams);

        // "Guard tip"
        guardHelpTextView = AnswerQuestionView.getHelpTextView(getContext());
        guardHelpTextView.setText(R.string.tactic_guard_fly_tip);
        FrameLayout.LayoutParams guardHelpTextViewParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        guardHelpTextViewParams.gravity = Gravity.CENTER;
        statusViewFrame.addView(guardHelpTextView, guardHelpTextViewParams);
    }

    /**
     * A supported type gets a button only if it is a valid index in the game's free-lifeline list,
     * its entry is not -1 and settings return details for it. Buttons follow the order of
     * LIFELINES_SUPPORT.
     */
    private ArrayList<LifelineSideButton> createLifelinesButtonRow(int LIFELINE_WIDTH, int LIFELINE_HEIGHT) {
        ArrayList<QkLifelineViewData> lifelineDatas = new ArrayList<>();
        ArrayList<Integer> lifelines = game.getMyFreeLifelines();
        for (int type : QkLifeline.LIFELINES_SUPPORT) {
            if (type < lifelines.size()) {
                if (lifelines.get(type) != -1) {
                    QkLifelineViewData qkLifelineViewData = qkSettingsHelper.getLifelineDetails(type);
                    if (qkLifelineViewData != null)
                        lifelineDatas.add(qkLifelineViewData);
                }
            }
        }

        ArrayList<LifelineSideButton> lifelineSideButtons = new ArrayList<LifelineSideButton>();
        for (int i = 0; i < lifelineDatas.size(); i++) {
            LifelineSideButton btn = new LifelineSideButton(getContext(), lifelineDatas.get(i), LIFELINE_WIDTH, LIFELINE_HEIGHT);
            btn.setOnClickListener(lifelineSideClickListener);
            lifelineSideButtons.add(btn);
        }
        return lifelineSideButtons;
    }

    /**
     * Places the bank at the top right, inset by the card margin. It is vertically centered within
     * the given height when that is taller: a height of 110 with a bank of 50 gives a top margin
     * of 30.
     */
    private void addLifelineBankView(FrameLayout statusViewFrame, int statusViewHeight, int cardVerticalMargin, int cardHorizontalMargin) {
        // Create lifelineIngameBank
        lifelineIngameBank = new LifelineIngameBank(getContext(), cardWidth);
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(lifelineIngameBank.width, lifelineIngameBank.height);
        layoutParams.gravity = Gravity.TOP | Gravity.END;
        int topMargin = 0;

        // Vertically center
        if (statusViewHeight > lifelineIngameBank.height) {
            topMargin = (statusViewHeight - lifelineIngameBank.height) / 2;
        }
        ViewHelper.setMarginCompat(getContext(), layoutParams, 0, topMargin, cardHorizontalMargin, 0);
        statusViewFrame.addView(lifelineIngameBank, layoutParams);
        lifelineIngameBank.updateCoinsGUI(user, qkSettingsHelper);
    }

    /**
     * Ignored after an answer or timeout, or while a popup animates. It resets the bought and
     * animating flags before filling and showing the popup.
     */
    private void openLifelineConfirmView(QkLifelineViewData lifelineViewData) {
        if (timedOut || answered || isLifelinePopupViewAnimating())
            return;
        lifelinePopupAnimating = false;
        lifelinePopupBoughtLifeline = false;
        lifelineConfirmWrapper.updateLifelineGUI(lifelineViewData);
        lifelineConfirmWrapper.updateFreeLifelineGUI(game);
        feoPopupHandler.showPopup(lifelineConfirmWrapper, confirmViewPopupListener);
    }

    /**
     * Replays a timeout deferred while a popup was open, but only when the popup hides with its
     * countdown visible and no lifeline was bought through the confirm popup.
     */
    private void checkIfTimerTimedOut(boolean countdownVisible) {
        if (countdownVisible == true) {
            if (timedOutWhilePopupWasOpen && !lifelinePopupBoughtLifeline) {
                timerHasTimedOut();
            }
        }
    }

    public void doLifeline5050() {
        alternativeButtons.showShake();
        SoundHandler.getInstance(getContext()).playSound(getContext(), 11);
    }

    public void doLifelineStats() {
        SoundHandler.getInstance(getContext()).playSound(getContext(), 15);
        alternativeButtons.showStats(questionSet.getQuestions().get(currentQuestionIndex).getStats());
    }

    public void doLifelineTime() {
        timerView.doLifelineTime();
    }

    /**
     * Applies only while a single guess is allowed, so a second guard cannot raise the pick count
     * further.
     */
    public void doLifelineGuard() {
        if (maxNumberOfAlternativeGuesses == 1) {
            maxNumberOfAlternativeGuesses = MAX_LIFELINE_GUARD_ALTERNATIVES;
            SoundHandler.getInstance(getContext()).playSound(getContext(), 14);
            alternativeButtons.showGuard();
        }
    }

    /**
     * Grows the rating panel's hide time exponentially: the minimum first, then doubling until the
     * maximum. Example: with min 10 and max 60 minutes it goes 10, 20, 40, then 60 because 80 is
     * not below 60, and stays at 60. It stores the backoff and sets the hide-until time to now
     * plus the backoff.
     */
    public void setVoteBackoff() {
        if (mCurrentQuestion.getVote() != null) {
            long min = TimeUnit.MINUTES.toMillis(mCurrentQuestion.getVote().getBackoffMin());
            long max = TimeUnit.MINUTES.toMillis(mCurrentQuestion.getVote().getBackoffMax());
            long lastBackoff = QkSettingsHelper.getVoteBackoff(getContext()),
                    newBackoff = 0, newTime = 0;

            if (lastBackoff == 0) {
                newBackoff = min;
            } else if (lastBackoff * 2 < max) {
                newBackoff = lastBackoff * 2;
            } else {
                newBackoff = max;
            }

            newTime = Calendar.getInstance().getTimeInMillis() + newBackoff;

            QkSettingsHelper.setVoteBackoff(getContext(), newBackoff);
            QkSettingsHelper.setHideVoteUntilTime(getContext(), newTime);
        }
    }
}
