/*
 * Runs a question-review screen: it fetches a batch of questions from the API, shows them one at a
 * time as stacked cards with answer buttons, and lets the user answer and then vote thumbs up (5
 * stars) or down (1 star), posting the vote with the chosen answer index and answer time. The
 * card's callbacks drive the sequence: startingFlip fills the buttons, cardWillFlyOut moves to the
 * next card or ends the batch with a rate-more dialog, and cardHasFlewnOut removes the old view
 * and flips the new one. A search dialog builds a query from the question's words, captures a
 * screenshot and opens CqmWebActivity. The shared flag canReact makes touch listeners swallow
 * input while the popup is faded out, and answerTime of -1 marks a card that has not been answered
 * yet.
 */
package se.brisatra.quizkampen.act.settings;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.PaintDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.support.v4.util.Pair;
import android.support.v4.view.ViewCompat;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

import se.brisatra.quizkampen.act.base.QkBackgroundActivity;
import se.brisatra.quizkampen.act.game.AlternativeButton;
import se.brisatra.quizkampen.act.game.AlternativeButtons;
import se.brisatra.quizkampen.act.game.AnimationDirection;
import se.brisatra.quizkampen.act.game.CqmComplaintPopupView;
import se.brisatra.quizkampen.act.game.CqmRateMorePopupView;
import se.brisatra.quizkampen.act.game.QuestionCard;
import se.brisatra.quizkampen.act.game.QuestionCardAnimationListener;
import se.brisatra.quizkampen.act.game.TimerView;
import se.brisatra.quizkampen.act.game.TimerViewListener;
import se.brisatra.quizkampen.act.game.TutorialCqmReview0;
import se.brisatra.quizkampen.act.game.TutorialCqmReview1;
import se.brisatra.quizkampen.act.game.TutorialCqmReview2;
import se.brisatra.quizkampen.base.R;
import se.brisatra.quizkampen.connection.callback.QkErrorDialogAgnosticErrorTriggersDialogCallback;
import se.brisatra.quizkampen.connection.client.QkApiWrapper;
import se.brisatra.quizkampen.connection.common.QkGaeJsonHelper;
import se.brisatra.quizkampen.database.DatabaseHandler;
import se.brisatra.quizkampen.dialogs.custom.CustomDialog;
import se.brisatra.quizkampen.helpers.DpHelper;
import se.brisatra.quizkampen.helpers.FeoGraphicsHelper;
import se.brisatra.quizkampen.helpers.FeoScreenSizeHelper;
import se.brisatra.quizkampen.helpers.ProductHelper;
import se.brisatra.quizkampen.helpers.QkLanguageHelper;
import se.brisatra.quizkampen.helpers.QkSettingsHelper;
import se.brisatra.quizkampen.helpers.QkStringHelper;
import se.brisatra.quizkampen.helpers.ViewHelper;
import se.brisatra.quizkampen.modelinterfaces.Alternative;
import se.brisatra.quizkampen.modelinterfaces.Question;
import se.brisatra.quizkampen.models.QkCategory;
import se.brisatra.quizkampen.models.QkCqmComplaintData;
import se.brisatra.quizkampen.models.QkQuestion;
import se.brisatra.quizkampen.sound.SoundHandler;
import se.brisatra.quizkampen.views.AnimationFactory;
import se.brisatra.quizkampen.views.AutoFitButton;
import se.brisatra.quizkampen.views.CustomShapeDrawable;
import se.brisatra.quizkampen.views.FeoAutoFitTextView2;
import se.brisatra.quizkampen.views.FeoPopupHandler;
import se.brisatra.quizkampen.views.FlowLayout;
import se.brisatra.quizkampen.views.QuestionCardFactory;
import se.brisatra.quizkampen.views.tutorial.TutorialTarget;
import se.brisatra.quizkampen.views.tutorial.TutorialView;

public class CqmRateActivity extends QkBackgroundActivity implements QuestionCardAnimationListener, OnClickListener {

    /**
     * Separator appended after every selected word when the search query text is built.
     */
    private static final String SPACE = " ";
    /**
     * Intent extra key under which the PNG bytes from generateScreenshot are passed to
     * CqmWebActivity.
     */
    public static final String INTENT_SCREENSHOT = "screenshot";

    private FrameLayout cardFrameLayout;
    /**
     * Holds the cards in reverse question order: index 0 is the last question and the last index
     * is the first question, so counting questionsLeft down walks the questions from first to
     * last.
     */
    private ArrayList<QuestionCard> questionCards;
    private ArrayList<QkQuestion> questions;
    /**
     * Count of cards not yet shown; moveToNextQuestion decrements it and then uses it as the index
     * into questionCards.
     */
    private int questionsLeft;
    private QuestionCard currentQuestionCard;
    /**
     * Set to this in onCreate and returned by getContext; views built in this class use it as
     * their Context.
     */
    private QkBackgroundActivity activity;
    /**
     * Computed once in onCreate from screen size and margins; popups, cards and the alternatives
     * area are all sized from these values.
     */
    private int cardWidth, cardHeight;
    private int screenHeight;
    private int horizontalMargin;
    private int verticalMargin;
    private Handler handler;
    private DatabaseHandler dbHandler;
    private LinearLayout mainView;
    private FrameLayout mainWrapper;
    private QkSettingsHelper qkSettingsHelper;

    /**
     * Handles the timer
     */
    private TimerView timerView;

    /**
     * Game alternatives
     */
    private AlternativeButtons alternativeButtons;

    /**
     * Holds the status text - how many questions done etc
     */
    private TextView statusIndicatorText;

    /**
     * Portrait popup overlay
     */
    private FeoPopupHandler feoPopupHandler;

    /**
     * Button at the bottom, held down to fade out the popup
     */
    private View mFadeButton;

    /**
     * Complaint popup view
     */
    private CqmComplaintPopupView cqmComplaintPopupView;

    /**
     * Rate more popup, asks user to keep rating
     */
    private CqmRateMorePopupView cqmRateMorePopupView;

    /**
     * Rating thumbs view
     */
    private ViewGroup ratingThumbsView;

    /**
     * We measure the answer speed and the chosen alternative, both are sent with the rating
     */
    private long questionStartTime;
    /**
     * Index 0 to 3 of the tapped alternative, mapped from the button id in onClick and sent with
     * the vote.
     */
    private int answer;
    /**
     * Seconds from startingFlip to the answer tap. The value -1 means the current card has not
     * been answered, which makes the thumbs show a tutorial instead of voting; cardWillFlyOut
     * resets it for each new card.
     */
    private float answerTime = -1;

    /**
     * Ignore clicks while the popup is faded out
     */
    private boolean canReact = true;
    /**
     * Elapsed-realtime timestamp of the last thumb tap, used for a 500 ms debounce; taps inside
     * the window are dropped but still move the timestamp.
     */
    private long lastRateClick = 0;
    /**
     * Card whose vote has already been applied; later replies for it are ignored.
     */
    private QuestionCard votedCard;
    /**
     * Size of the most recently fetched batch; it starts the timer view and fills the completion
     * message.
     */
    private int totalQuestionsToReview;

    /**
     * Kept so doneReviewing can dismiss the dialog if it is still open.
     */
    private CustomDialog rateMorePopup;

    /**
     * Search button, its dialog and the tutorials
     */
    private ImageButton mSearchButton;
    private CustomDialog mSearchDialog;
    private TutorialCqmReview1 mTutorialCqmReview1;
    private TutorialCqmReview2 mTutorialCqmReview2;

    /**
     * PNG bytes from the latest generateScreenshot run, overwritten on every search and read by
     * the search button's callback.
     */
    private byte[] mCurrScreenShot;

    /**
     * Ensures only the first alternative tap per card counts; startingFlip clears it for each new
     * card.
     */
    private boolean answered;
    /**
     * Streak of consecutive correct answers; a wrong answer resets it to 0, and only streak values
     * 1 to 3 pick a sound.
     */
    private int correctAnswers;

    /**
     * Builds the press-and-hold button at the bottom of the popup overlay, as wide as the
     * complaint popup and half as tall as the rating thumbs. It reads getWidth and getHeight,
     * which are 0 until those views have been laid out, so it only gives a usable size once both
     * are measured.
     */
    @TargetApi(11)
    private void addFadeButton() {
        int buttonWidth = cqmComplaintPopupView.getWidth();
        int buttonHeight = ratingThumbsView.getHeight() / 2;

        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(cqmComplaintPopupView.getWidth(), buttonHeight);
        layoutParams.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;

        mFadeButton = CqmRateActivity.createFadeButton(this, buttonWidth, buttonHeight);
        mFadeButton.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Holding down sets canReact to false and fades the popup out; releasing fades it
                // back in. Returning false leaves the event to the view's own handling, and since
                // createFadeButton makes the view clickable, that handling takes the down event,
                // so the later up event still arrives here.
                if (v == mFadeButton) {
                    int action = event.getAction();
                    if (action == MotionEvent.ACTION_DOWN) {
                        canReact = false;
                        feoPopupHandler.fadeOut();
                        // Stops the endless blink started in createFadeButton while the button is
                        // held.
                        mFadeButton.findViewById(R.id.fade_button_text).clearAnimation();
                        mFadeButton.findViewById(R.id.fade_button_icon).clearAnimation();
                    } else if (action == MotionEvent.ACTION_UP) {
                        feoPopupHandler.fadeIn();
                        canReact = true;
                    }
                }
                return false;
            }
        });

        // Lifts the button by the navigation bar's height so it is drawn above that bar.
        mFadeButton.setY(-FeoScreenSizeHelper.getNavigationBarSize(this).y);

        feoPopupHandler.insertView(mFadeButton, layoutParams);

        mFadeButton.bringToFront();
        // Before API 19, bringToFront does not itself request a new layout and redraw, so the
        // parent is asked for both here.
        if (Build.VERSION.SDK_INT < 19) {
            View parent = (View) mFadeButton.getParent();
            parent.requestLayout();
            parent.invalidate();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        screenWidth = dm.widthPixels;
        screenHeight = dm.heightPixels;

        activity = this;
        dbHandler = new DatabaseHandler(this);
        qkSettingsHelper = dbHandler.getSettings();
        handler = new Handler();
        // Touches on the popup overlay hide the fade button and pass through while canReact is
        // true; while the fade button is held they are consumed, so the faded popup cannot be
        // operated blind.
        feoPopupHandler = new FeoPopupHandler(this, new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (canReact) {
                    hideFadeButton();
                }
                return !canReact;
            }
        });

        // The horizontal margin feeds the card width, so it must be computed before cardWidth and
        // cardHeight.
        horizontalMargin = getHorizontalmargin();
        verticalMargin = QuestionCardFactory.getCardVerticalMargin(screenWidth, screenHeight);

        cardWidth = QuestionCardFactory.getCardWidth(screenWidth, horizontalMargin);
        cardHeight = QuestionCardFactory.getCardHeight(cardWidth);

        // Submitting from the complaint popup posts a one-star vote, the same call the thumbs-down
        // makes, and starts hiding the fade button.
        cqmComplaintPopupView = new CqmComplaintPopupView(this, cardWidth, screenHeight, new OnClickListener() {
            @Override
            public void onClick(View v) {
                submitQuestion(1);
                hideFadeButton();
            }
        });

        // Closes the rate-more popup and fetches a new batch; reviewMore rebuilds the whole UI
        // when it arrives.
        OnClickListener continueClickListener = new OnClickListener() {
            @Override
            public void onClick(View v) {
                //close popup
                feoPopupHandler.closePopup();
                //refetch questions
                reviewMore();
            }
        };

        OnClickListener exitClickListener = new OnClickListener() {
            @Override
            public void onClick(View v) {
                doneReviewing();
            }
        };

        cqmRateMorePopupView = new CqmRateMorePopupView(this, cardWidth, screenHeight, continueClickListener, exitClickListener);
        // Closing the complaint popup only dismisses it and hides the fade button, leaving the
        // current card and its vote pending.
        cqmComplaintPopupView.lifelinePopupView.popupCloseButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                feoPopupHandler.closePopup();
                hideFadeButton();
            }
        });

        // Closing the rate-more popup ends the activity instead of fetching more.
        cqmRateMorePopupView.lifelinePopupView.popupCloseButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                feoPopupHandler.closePopup();
                doneReviewing();
            }
        });

        // mainWrapper stacks the vertical mainView under overlays; the search button is added to
        // mainWrapper, so resetGUI, which only clears mainView, never removes it.
        mainWrapper = new FrameLayout(this);
        mainView = new LinearLayout(this);
        mainWrapper.addView(mainView, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        addSearchButton();
        setContentView(mainWrapper);

        // Pins the vertical layout to the measured screen height, the same figure initGUI splits
        // between the status bar, card, alternatives and thumbs.
        mainView.getLayoutParams().height = screenHeight;

        // Fetches the complaint categories offered in the complaint popup. Each entry is read as a
        // two-element array of strings; a missing complaint_types array yields an empty list.
        QkApiWrapper.getInstance(this).getComplaintTypes().enqueue(new QkErrorDialogAgnosticErrorTriggersDialogCallback(this) {
            @Override
            protected void onApiSuccess(JSONObject responseBody) {
                ArrayList<QkCqmComplaintData> qkCqmComplaintDatas = new ArrayList<>();
                JSONArray complaintTypes = responseBody.optJSONArray("complaint_types");
                if (complaintTypes != null) {
                    for (int i = 0; i < complaintTypes.length(); i++) {
                        JSONArray c = complaintTypes.optJSONArray(i);
                        QkCqmComplaintData qkCqmComplaintData = new QkCqmComplaintData(c.optString(0), c.optString(1));
                        qkCqmComplaintDatas.add(qkCqmComplaintData);
                    }
                }

                cqmComplaintPopupView.setComplaintTypes(qkCqmComplaintDatas);
            }
        });

        // Starts the first batch fetch; the cards and buttons exist only after its reply arrives.
        reviewMore();
    }

    /**
     * Fades the button in over 300 ms, making it visible as the fade starts.
     */
    private void showFadeButton() {
        if (mFadeButton != null) {
            Animation anim = new AlphaAnimation(0.0f, 1.0f);
            anim.setDuration(300);
            anim.setRepeatCount(0);
            anim.setAnimationListener(new AnimationListener() {

                @Override
                public void onAnimationStart(Animation animation) {
                    mFadeButton.setVisibility(View.VISIBLE);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                }

            });
            mFadeButton.startAnimation(anim);
        }
    }

    /**
     * Fades the button out over 300 ms and sets it invisible only when the fade ends, so it stays
     * touchable during the fade.
     */
    private void hideFadeButton() {
        if (mFadeButton != null) {
            Animation anim = new AlphaAnimation(1.0f, 0.0f);
            anim.setDuration(300);
            anim.setRepeatCount(0);
            anim.setAnimationListener(new AnimationListener() {

                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    mFadeButton.setVisibility(View.INVISIBLE);
                }

            });
            mFadeButton.startAnimation(anim);
        }
    }

    /**
     * Widens the factory's card margin by 75% and truncates to int, for example 20 becomes 20 + 15
     * = 35.
     */
    private int getHorizontalmargin() {
        int horizontalMargin = QuestionCardFactory.getCardHorizontalMargin(screenWidth, screenHeight);
        horizontalMargin = horizontalMargin + (int) (horizontalMargin * .75f);
        return horizontalMargin;
    }

    /**
     * Splits the complaint list by rating: 5 stars sends every complaint as not applying, 1 star
     * sends every complaint as applying, and any other value splits them by checkbox state. The
     * current card is captured before the request so the reply can tell whether it still refers to
     * the card on screen.
     */
    private void submitQuestion(int stars) {
        ArrayList<String> complaints, noComplaints;

        if (stars == 5) {
            complaints = new ArrayList<>();
            noComplaints = cqmComplaintPopupView.getAllComplaints();
        } else if (stars == 1) {
            complaints = cqmComplaintPopupView.getAllComplaints();
            noComplaints = new ArrayList<>();
        } else {
            complaints = cqmComplaintPopupView.getComplaints(true);
            noComplaints = cqmComplaintPopupView.getComplaints(false);
        }

        // Reads the question through currentQuestionCard, which is null once a batch has ended.
        long id = getCurrentQuestion().getId();
        final QuestionCard card = currentQuestionCard;

        QkApiWrapper.getInstance(this).postCqmVote(id, stars, answerTime, answer, complaints, noComplaints).enqueue(new QkErrorDialogAgnosticErrorTriggersDialogCallback(this) {
            @Override
            protected void onApiSuccess(JSONObject responseBody) {
                // A reply for a card that was already handled, or is no longer current, changes
                // nothing.
                if (card != currentQuestionCard || card == votedCard) {
                    return;
                }
                // Recording the card keeps a second reply for the same card, for example from taps
                // more than 500 ms apart, from closing the popup or moving the thumbs twice.
                votedCard = card;
                feoPopupHandler.closePopup();
                cqmComplaintPopupView.resetCheckbox();
                // animateThumbsOut moves the thumbs back down by the same amount cardWillFlip
                // moved them up, keeping their relative translation balanced.
                animateThumbsOut();
                currentQuestionCard.setSwipeEnabled(true);
                currentQuestionCard.normalClick(null);
            }
        });
    }

    /**
     * Back is ignored while any popup is shown; otherwise it asks before leaving.
     */
    @Override
    public void onBackPressed() {
        if (!feoPopupHandler.hasPopup()) {
            confirmClose();
        }
    }

    /**
     * Only the yes button carries a listener, and it ends reviewing; no leaves the current card as
     * it is.
     */
    private void confirmClose(){
        new CustomDialog.Builder(this)
                .withTitle(R.string.workshop_cancel_review)
                .withText(R.string.workshop_cancel_review_message)
                .addButton(1, getString(R.string.general_no), null, true, false)
                .addButton(0, getString(R.string.general_yes), new OnClickListener() {
                    @Override
                    public void onClick(@NonNull View v) {
                        doneReviewing();
                    }
                }, true, false)
                .build().show();
    }

    /**
     * Clears the card list and every child of mainView so initGUI can rebuild from scratch for the
     * next batch.
     */
    private void resetGUI() {
        if (questionCards != null) {
            questionCards.clear();
        }
        mainView.removeAllViews();
    }

    /**
     * Splits the screen height into bands: status bar 7.5%, thumbs 7.75%, the card, nine vertical
     * margins, and the rest for the alternatives. For example, with screenHeight 1920,
     * verticalMargin 20 and cardHeight 900: 1920 - 180 - 900 - 148 - 144 = 548 px. The status bar
     * must be added before the cards, because addCards calls moveToNextQuestion, which writes
     * statusIndicatorText and timerView.
     */
    private void initGUI() {
        mainView.setOrientation(LinearLayout.VERTICAL);
        mainView.setClipChildren(false);

        int statusbarHeight = (int) (0.075f * screenHeight);
        int rateHeight = (int) (0.0775f * screenHeight); //the size of the rating thumbs

        int alternativesViewHeight = screenHeight - (verticalMargin * 9) - cardHeight - rateHeight - statusbarHeight;
        int alternativesViewWidth = cardWidth;

        addStatusbar(statusbarHeight, screenWidth);
        addCards(horizontalMargin);
        addButtons(mainView, alternativesViewWidth, alternativesViewHeight, horizontalMargin, cardWidth);
        addRatingThumbs();

        // Relies on addCards having set currentQuestionCard, which holds because reviewMore only
        // calls initGUI for a non-empty batch.
        animateCardIn();
    }

    /**
     * The search button starts invisible at the right edge, vertically centred;
     * animateSearchButtonIn slides it in once a card has flipped, and moveToNextQuestion
     * repositions it beside each card.
     */
    private void addSearchButton() {
        mSearchButton = new ImageButton(this);
        mSearchButton.setImageResource(R.drawable.questions_search_button_selector);
        mSearchButton.setBackgroundDrawable(null);
        mSearchButton.setPadding(0, 0, 0, 0);
        mSearchButton.setVisibility(View.INVISIBLE);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;

        mSearchButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent e) {
                // Consumes touches while the fade button is held so the search cannot be opened
                // over a faded popup.
                return !canReact; //don´t interfere
            }
        });

        mSearchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Until the tutorial for this screen is recorded as seen, tapping search replays
                // the intro tutorial instead of opening the dialog.
                if (!TutorialView.isSeen(CqmRateActivity.this, TutorialCqmReview1.ID, TutorialCqmReview1.SEEN_TIME)) {
                    TutorialCqmReview0 tutorial = new TutorialCqmReview0(CqmRateActivity.this, null, false);
                    tutorial.insert();
                    tutorial.show();
                    tutorial.step();
                } else {
                    Question q = null;
                    if (currentQuestionCard != null) {
                        q = currentQuestionCard.getQuestion();
                    }
                    // Opens the dialog only when a question is on screen and no search dialog is
                    // already open, and stops the correct answer's blinking first.
                    if (q != null && (mSearchDialog == null || mSearchDialog.isDismissed())) {
                        alternativeButtons.getCorrectButton().stopBlinking();
                        mSearchDialog = new CustomDialog.Builder(CqmRateActivity.this)
                                .withTitle(R.string.google_search_choose_words)
                                .setShowClose(true)
                                .setCancelable(true)
                                .withBody(buildSearchDialogView(q))
                                .setCloseListener(new OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        // Closing the dialog shows the follow-up tutorial once, as
                                        // judged by its seen record.
                                        if (!TutorialView.isSeen(CqmRateActivity.this, TutorialCqmReview2.ID, TutorialCqmReview2.SEEN_TIME)) {
                                            mTutorialCqmReview2 = new TutorialCqmReview2(CqmRateActivity.this);
                                            mTutorialCqmReview2.insert();
                                            mTutorialCqmReview2.show();
                                            mTutorialCqmReview2.step();
                                        }
                                    }
                                }, true)
                                .build();
                        mSearchDialog.show();
                    }
                }
            }
        });
        mainWrapper.addView(mSearchButton, lp);
    }

    /**
     * Splits text into runs of characters other than comma, period, semicolon, colon and
     * whitespace, each paired with the given type. For example, "Who wrote Hamlet, in 1600?" gives
     * Who, wrote, Hamlet, in, 1600? (the question mark stays). Empty input gives an empty list.
     */
    private List<Pair<String, WordType>> extractWords(@NonNull String string, WordType wordType) {
        Pattern pattern = Pattern.compile("[^,.;:\\s]+");
        Matcher matcher = pattern.matcher(string);
        List<Pair<String, WordType>> words = new ArrayList<>();

        while (matcher.find()) {
            words.add(new Pair<>(string.substring(matcher.start(), matcher.end()), wordType));
        }

        return words;
    }

    /**
     * Where a word in the search dialog comes from
     */
    private enum WordType {
        QUESTION,
        CORRECT_ANSWER,
        WRONG_ANSWER
    }

    /**
     * Builds the search dialog body: a query row, a wrapping container of question words, one of
     * answer words, a divider and a search button. Each word view stores its selected state as a
     * Boolean tag, shown as alpha 1 when selected and 0.4 when not, and every toggle rebuilds the
     * query text from all selected words.
     */
    private View buildSearchDialogView(@NonNull Question q) {
        final LinearLayout root = new LinearLayout(this);
        int padding = DpHelper.asIntPixels(10, this);
        root.setPadding(padding, padding, padding, padding);
        root.setOrientation(LinearLayout.VERTICAL);

        ViewHelper.setBackgroundCompat(root, new PaintDrawable(ContextCompat.getColor(this, R.color.custom_popup_default_background)));
        LinearLayout queryTextContainer = new LinearLayout(this);
        Drawable queryTextBackground = new QuestionCardFactory.RoundCornerDrawable(10, ContextCompat.getColor(this, R.color.customSearchTextBackground));
        ViewHelper.setBackgroundCompat(queryTextContainer, queryTextBackground);
        LinearLayout.LayoutParams queryTextContainerParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        queryTextContainerParams.bottomMargin = DpHelper.asIntPixels(25, this);
        root.addView(queryTextContainer, queryTextContainerParams);

        // One-dp white vertical divider inside the query row; the reset button is later inserted
        // in front of it.
        RelativeLayout spacer = new RelativeLayout(this);
        LinearLayout.LayoutParams spacerParams = new LinearLayout.LayoutParams(DpHelper.asIntPixels(1, this), LinearLayout.LayoutParams.MATCH_PARENT);
        spacer.setBackgroundColor((Color.WHITE));
        queryTextContainer.addView(spacer, spacerParams);


        final TextView queryText = new TextView(this);
        LinearLayout.LayoutParams queryParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT);
        queryParams.weight = .85f;
        queryParams.leftMargin = DpHelper.asIntPixels(10, this);
        queryParams.gravity = Gravity.CENTER;
        queryTextContainer.addView(queryText, queryParams);

        ImageView resetQueryText = new ImageView(this);
        LinearLayout.LayoutParams resetQueryTextParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT);
        resetQueryTextParams.gravity = Gravity.CENTER;
        resetQueryTextParams.weight = .15f;
        int topBottomPadding = DpHelper.asIntPixels(15, this);
        resetQueryText.setPadding(0, topBottomPadding, 0, topBottomPadding);
        resetQueryText.setClickable(true);
        resetQueryText.setImageResource(R.drawable.card_close_button);
        // Clears the query by clicking every currently selected word, so each one deselects
        // through its own listener; clicking only the selected ones makes this a clear rather than
        // a toggle of all words.
        resetQueryText.setOnClickListener(new OnClickListener() {
                                              @Override
                                              public void onClick(View v) {
                                                  // Toggle only active question words
                                                  ViewGroup questionContainer = (ViewGroup) root.findViewById(R.id.word_selector_question_container);
                                                  for (int i = 0; i < questionContainer.getChildCount(); i++) {
                                                      View child = questionContainer.getChildAt(i);
                                                      if ((boolean) child.getTag()) {
                                                          child.performClick();
                                                      }
                                                  }
                                                  // And answers
                                                  ViewGroup answerContainer = (ViewGroup) root.findViewById(R.id.word_selector_answer_container);
                                                  for (int i = 0; i < answerContainer.getChildCount(); i++) {
                                                      View child = answerContainer.getChildAt(i);
                                                      if ((boolean) child.getTag()) {
                                                          child.performClick();
                                                      }
                                                  }
                                              }
                                          }
        );
        // Index 0 puts the reset button before the divider and the query text.
        queryTextContainer.addView(resetQueryText, 0, resetQueryTextParams);

        // The logic is that words that are selected will be set to true, highlight the text and be included in the final string
        List<Pair<String, WordType>> words = extractWords(q.getQuestion(), WordType.QUESTION);
        // Answer words are tagged by whether their alternative is correct, which decides their
        // colour and initial selection.
        for (Alternative alt : q.getAlternatives()) {
            words.addAll(extractWords(alt.getAlternative(), alt.isCorrectAnswer() ? WordType.CORRECT_ANSWER : WordType.WRONG_ANSWER));
        }

        final FlowLayout questionWordToggleContainer = new FlowLayout(this);
        LinearLayout.LayoutParams questionToggleParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        questionToggleParams.bottomMargin = DpHelper.asIntPixels(15, this);
        questionWordToggleContainer.setId(R.id.word_selector_question_container);
        root.addView(questionWordToggleContainer, questionToggleParams);

        final FlowLayout answerWordToggleContainer = new FlowLayout(this);
        LinearLayout.LayoutParams answerToggleParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        answerWordToggleContainer.setId(R.id.word_selector_answer_container);
        root.addView(answerWordToggleContainer, answerToggleParams);

        // The initial query holds question words and correct-answer words in order, each followed
        // by a space; wrong-answer words start deselected at 0.4 alpha.
        StringBuilder queryTextBuilder = new StringBuilder();
        for (Pair<String, WordType> word : words) {
            TextView wordView = new TextView(this);
            FlowLayout.LayoutParams wordViewParams = new FlowLayout.LayoutParams(DpHelper.asIntPixels(5, this), DpHelper.asIntPixels(5, this));

            int wordSidePadding = DpHelper.asIntPixels(5, this);
            wordView.setLayoutParams(wordViewParams);
            wordView.setPadding(wordSidePadding, 0, wordSidePadding, 0);
            wordView.setTextColor(Color.WHITE);
            wordView.setShadowLayer(1, 0, 2, Color.argb(150, 0, 0, 0));
            int color = 0;
            switch (word.second) {
                case QUESTION:
                    color = ContextCompat.getColor(this, R.color.wordSelectBlue);
                    wordView.setTag(true);
                    queryTextBuilder.append(word.first);
                    queryTextBuilder.append(SPACE);
                    break;
                case CORRECT_ANSWER:
                    color = ContextCompat.getColor(this, R.color.wordSelectGreen);
                    wordView.setTag(true);
                    queryTextBuilder.append(word.first);
                    queryTextBuilder.append(SPACE);
                    break;
                case WRONG_ANSWER:
                    color = ContextCompat.getColor(this, R.color.wordSelectRed);
                    wordView.setTag(false);
                    ViewCompat.setAlpha(wordView, 0.4f);
                    break;
            }
            Drawable background = new QuestionCardFactory.RoundCornerDrawable(9, color);
            ViewHelper.setBackgroundCompat(wordView, background);
            wordView.setClickable(true);
            // Flips the word's tag and alpha, then rebuilds the query from both containers in
            // layout order, question words before answer words, so the query follows the text's
            // order rather than the order of clicks. The casts hold because both containers only
            // ever receive these word views.
            wordView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    boolean selected = (boolean) v.getTag();
                    v.setTag(!selected);
                    ViewCompat.setAlpha(v, selected ? 0.4f : 1);
                    StringBuilder builder = new StringBuilder();

                    for (int i = 0; i < questionWordToggleContainer.getChildCount(); i++) {
                        TextView child = (TextView) questionWordToggleContainer.getChildAt(i);
                        if ((boolean) child.getTag()) {
                            builder.append(child.getText().toString()).append(SPACE);
                        }
                    }

                    for (int i = 0; i < answerWordToggleContainer.getChildCount(); i++) {
                        TextView child = (TextView) answerWordToggleContainer.getChildAt(i);
                        if ((boolean) child.getTag()) {
                            builder.append(child.getText().toString()).append(SPACE);
                        }
                    }
                    queryText.setText(builder.toString());
                }
            });
            wordView.setText(word.first);

            // Question words and answer words go to separate containers, which the reset and
            // rebuild loops read by id or reference.
            if (word.second == WordType.QUESTION) {
                questionWordToggleContainer.addView(wordView);
            } else {
                answerWordToggleContainer.addView(wordView);
            }
        }
        queryText.setText(queryTextBuilder);


        RelativeLayout border = new RelativeLayout(this);
        border.setBackgroundResource(R.color.customSearchTextBackground);
        LinearLayout.LayoutParams borderParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, DpHelper.asIntPixels(1, this));
        borderParams.topMargin = DpHelper.asIntPixels(25, this);
        root.addView(border, borderParams);

        AutoFitButton button = new AutoFitButton(this);
        button.setText(getString(R.string.general_search).toUpperCase(Locale.getDefault()));
        // Shows a loading dialog, captures the screen, and once the PNG bytes are ready hands the
        // current query text and the screenshot to CqmWebActivity, closing the search dialog.
        button.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                final ProgressDialog pd = new ProgressDialog(CqmRateActivity.this);
                pd.setMessage(getString(R.string.general_loading));
                pd.show();
                generateScreenshot(new Runnable() {
                    @Override
                    public void run() {
                        if (pd.isShowing()) {
                            pd.dismiss();
                        }
                        Intent webIntent = new Intent(CqmRateActivity.this, CqmWebActivity.class);
                        webIntent.putExtra("query", queryText.getText().toString());
                        webIntent.putExtra(INTENT_SCREENSHOT, mCurrScreenShot);
                        mSearchDialog.dismiss(true);
                        startActivity(webIntent);
                    }
                });
            }
        });
        LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        buttonParams.gravity = Gravity.CENTER;
        buttonParams.topMargin = DpHelper.asIntPixels(15, this);
        root.addView(button, buttonParams);

        return root;
    }

    /**
     * The visibility check keeps later flips from restarting the slide while the button is already
     * shown; after a batch ends animateSearchButtonOut hides it, so the next batch slides it in
     * again.
     */
    private void animateSearchButtonIn() {
        if (mSearchButton.getVisibility() != View.VISIBLE) {
            AnimationFactory.slideIn(mSearchButton, AnimationDirection.RIGHT, 500);
            tutorStep0();
        }
    }

    private void animateSearchButtonOut() {
        AnimationFactory.slideOut(mSearchButton, AnimationDirection.RIGHT, 500, View.INVISIBLE);
    }

    /**
     * Builds the top bar: a layered background of the action bar colour under the top bar
     * drawable, the timer view at 80% of the bar height, a close button on the left and the
     * progress text on the right. The timer is started with the batch size and paused at once;
     * moveToNextQuestion later sets its value from questionsLeft.
     */
    private void addStatusbar(int height, int screenWidth) {
        FrameLayout statusBar = new FrameLayout(this);
        ShapeDrawable bg = new CustomShapeDrawable(new RectShape(), getActionbarBgInt(this));
        Drawable topBar = ContextCompat.getDrawable(this, R.drawable.topbar);
        Drawable[] dArray = {bg, topBar};
        LayerDrawable ld = new LayerDrawable(dArray);
        statusBar.setBackgroundDrawable(ld);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        int margin = (int) (height * .2f);
        lp.setMargins(0, 0, 0, margin);
        lp.height = height;
        mainView.addView(statusBar, lp);

        int timerHeight = (int) (height * .8f);
        timerView = new TimerView(this, timerHeight, new TimerViewListener() {
            @Override
            public void timerHasTimedOut() {
            }
        });

        FrameLayout.LayoutParams lp2 = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, timerHeight);
        int marginLeft = (int) (screenWidth * 0.15f);
        int marginRight = (int) (screenWidth * 0.06f);
        int marginTop = (int) (height * 0.1f);
        lp2.gravity = Gravity.RIGHT | Gravity.TOP;
        lp2.setMargins(marginLeft, marginTop, marginRight, marginTop);
        statusBar.addView(timerView, lp2);
        timerView.setCqmReview(true);
        timerView.showTimerView(10);
        timerView.startTimer(totalQuestionsToReview);
        timerView.pauseTimer();

        // Keeps the close drawable's aspect ratio at the bar height; for example, a 60×40 bitmap
        // has ratio 1.5, so a 144 px bar gives a 216 px wide button.
        Point size = FeoGraphicsHelper.getBitmapSize(getContext(), R.drawable.popup_close_button);
        float ratio = ((float) size.x) / ((float) size.y);
        int popupCloseButtonWidth = (int) (height * ratio);
        FrameLayout popupCloseButton = new FrameLayout(getContext());
        popupCloseButton.setClickable(true);
        popupCloseButton.setBackgroundResource(R.drawable.popup_close_selector);
        popupCloseButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent e) {
                return !canReact; //don´t interfere
            }
        });
        popupCloseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Any open popup is closed before the leave confirmation appears.
                feoPopupHandler.closePopup();
                confirmClose();
            }
        });

        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        params.width = popupCloseButtonWidth;
        params.height = height;
        params.gravity = Gravity.LEFT;
        statusBar.addView(popupCloseButton, params);

        statusIndicatorText = new TextView(this);
        statusIndicatorText.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
        FeoGraphicsHelper.addMiguelStyle1(statusIndicatorText);
        statusIndicatorText.setTypeface(FeoGraphicsHelper.getBoldFont(this));
        // Half the bar height, truncated; a 144 px bar gives 72 px text.
        float textSize = (int) (height * .5f);
        statusIndicatorText.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        FrameLayout.LayoutParams lp3 = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
        lp3.gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;
        // Right margin of 1.5 × marginRight, e.g. screenWidth 1080 gives marginRight 64 and a
        // margin of 64 + 32 = 96 px.
        lp3.setMargins(0, 0, marginRight + (int) (marginRight * 0.5f), 0);
        statusBar.addView(statusIndicatorText, lp3);
    }

    /**
     * Adds the cards from the last question to the first, so the first question ends up as the
     * last child of the frame, drawn on top, and at the last index of questionCards, which
     * moveToNextQuestion picks first. One moveToNextQuestion call here makes that first card
     * visible and sets the status text.
     */
    private void addCards(int padding) {
        questionCards = new ArrayList<>();
        cardFrameLayout = new FrameLayout(activity);
        cardFrameLayout.setClipChildren(false);
        questionsLeft = questions.size();

        int lastQuestionCardIndex = questions.size() - 1;
        int firstQuestionIndex = 0;
        for (int i = lastQuestionCardIndex - firstQuestionIndex; i >= firstQuestionIndex; i--) {
            addCard(cardFrameLayout, questions.get(i), padding);
        }

        if (hasMoreQuestions()) {
            moveToNextQuestion();
        }

        LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);

        ViewHelper.setMarginCompat(this, llp, padding, 0, 0, 0);
        mainView.addView(cardFrameLayout, llp);
    }

    /**
     * Every card starts GONE; moveToNextQuestion makes only the current one visible.
     */
    private void addCard(ViewGroup group, QkQuestion question, int padding) {
        QuestionCard questionCard = new QuestionCard(
                activity,
                question,
                this,
                cardWidth,
                0,
                qkSettingsHelper.getImageQuestionRetries(), false, null
        );

        questionCard.setIsCqm(true);
        LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(cardWidth, cardHeight);
        group.addView(questionCard, llp);
        questionCard.setVisibility(View.GONE);
        questionCards.add(questionCard);
    }

    /**
     * Slides the thumbs down by a fifth-and-a-half of the display height (1920 / 5.5 ≈ 349 px).
     * translationYBy is relative, so each call must pair with one upward move in cardWillFlip or
     * the thumbs drift.
     */
    private void animateThumbsOut() {
        float translateY = getResources().getDisplayMetrics().heightPixels / 5.5f;
        ratingThumbsView.animate().translationYBy(translateY).setDuration(500).start();
        currentQuestionCard.setSwipeEnabled(true);
    }

    /**
     * The thumbs get a quarter of the screen height; the layout is inflated with attachToRoot
     * false so it can be added with its own params.
     */
    private void addRatingThumbs() {
        int height = screenHeight / 4;

        LayoutInflater inflater = LayoutInflater.from(getContext());

        ratingThumbsView = (ViewGroup) inflater.inflate(R.layout.rate_question, mainView, false);
        LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                height);

        ratingThumbsView.setClickable(false);
        mainView.addView(ratingThumbsView, llp);

        addRatingThumbsClickListeners();
    }

    /**
     * Both thumbs share the same 500 ms debounce and the same unanswered-card tutorial, and differ
     * only in the rating sent: 5 for up, 1 for down.
     */
    private void addRatingThumbsClickListeners() {
        View thumbUp = ratingThumbsView.findViewById(R.id.rate_question_positive);
        View thumbDown = ratingThumbsView.findViewById(R.id.rate_question_negative);

        thumbUp.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Taps at 1000 ms and 1300 ms: the second is dropped, and the next tap must come
                // after 1800 ms.
                if (SystemClock.elapsedRealtime() - lastRateClick > 500) {
                    // No answer yet for this card, so the tutorial is shown and the method returns
                    // before the debounce timestamp is updated.
                    if (answerTime == -1) {
                        TutorialCqmReview0 tutorial = new TutorialCqmReview0(CqmRateActivity.this, null, false);
                        tutorial.insert();
                        tutorial.show();
                        tutorial.step();
                        return;
                    } else {
                        submitQuestion(5);
                    }
                }
                lastRateClick = SystemClock.elapsedRealtime();
            }
        });

        thumbDown.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (SystemClock.elapsedRealtime() - lastRateClick > 500) {
                    if (answerTime == -1) {
                        TutorialCqmReview0 tutorial = new TutorialCqmReview0(CqmRateActivity.this, null, false);
                        tutorial.insert();
                        tutorial.show();
                        tutorial.step();
                        return;
                    } else {
                        submitQuestion(1);
                    }
                }
                lastRateClick = SystemClock.elapsedRealtime();
            }
        });
    }

    /**
     * The alternative buttons report taps to this activity's onClick, and their touch listener
     * swallows input while the fade button is held.
     */
    public void addButtons(LinearLayout l, int width, int height, int outerMargin, int cardWidth) {
        alternativeButtons = new AlternativeButtons(getContext(), width, height, outerMargin, cardWidth, this, new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return !canReact;
            }
        }, false);
        LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                height
        );

        llp.setMargins(outerMargin, 0, outerMargin, 0);
        l.addView(alternativeButtons, llp);
    }

    /**
     * Returns the activity stored in onCreate; it is null before onCreate runs.
     */
    private Activity getContext() {
        return activity;
    }

    /**
     * Closes the database handler opened in onCreate, after its settings were read.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        dbHandler.close();
    }

    @Override
    protected void hideActionbar() {
        doHideActionbar();
    }

    /**
     * currentQuestionCard is set by addCards before initGUI reaches this call.
     */
    private void animateCardIn() {
        currentQuestionCard.animateCardIn(500);
    }

    /**
     * The search button appears only after the card shows its question, and the intro tutorial
     * check runs with it.
     */
    @Override
    public void questionCardHasFlipped() {
        animateSearchButtonIn();
    }

    /**
     * Loads the new question into the alternative buttons, clears the answered flag and starts the
     * answer-time clock.
     */
    @Override
    public void startingFlip() {
        answered = false;
        alternativeButtons.setAlternatives(getCurrentQuestion());
        alternativeButtons.animateButtonsIn();
        questionStartTime = System.currentTimeMillis();
    }

    public Question getCurrentQuestion() {
        return currentQuestionCard.getQuestion();
    }

    /**
     * Posting moves the removal to a later pass of the main message loop instead of running it
     * inside the card's own callback; the next card, already made visible by cardWillFlyOut, is
     * then flipped, and nothing flips after the last card.
     */
    @Override
    public void cardHasFlewnOut(final ViewGroup card) {
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    cardFrameLayout.removeView(card);
                    if (currentQuestionCard != null) {
                        currentQuestionCard.flipCard();
                    }
                }
            });
        }
    }

    private boolean hasMoreQuestions(){
        return questionsLeft > 0;
    }

    /**
     * The status text counts cards already finished, computed before the decrement: with 5
     * questions the first card shows 0/5. Arabic builds format with Locale.ENGLISH so the digits
     * stay Western.
     */
    public void moveToNextQuestion() {
        int currentQuestion = questions.size() - questionsLeft;
        String s = QkLanguageHelper.isArabicVersion(this) ? String.format(Locale.ENGLISH, "%d/%d", currentQuestion, questions.size()) :
                String.format("%d/%d", currentQuestion, questions.size());
        statusIndicatorText.setText(s);
        // The timer shows the count of questions left, including the one about to be shown.
        timerView.setCurrentTime(questionsLeft);
        questionsLeft--;
        currentQuestionCard = questionCards.get(questionsLeft);

        //check statusbar layout for search btn pos
        if (Build.VERSION.SDK_INT >= 11) {
            final ViewTreeObserver observer = mSearchButton.getViewTreeObserver();
            observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                private boolean isExecuted = false;

                @Override
                @TargetApi(11)
                public void onGlobalLayout() {
                    if (!isExecuted) {
                        isExecuted = true;
                        if (Build.VERSION.SDK_INT >= 16) {
                            if (observer.isAlive()) {
                                observer.removeOnGlobalLayoutListener(this);
                            } else {
                                mSearchButton.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                            }

                        } else {
                            if (observer.isAlive()) {
                                observer.removeGlobalOnLayoutListener(this);
                            } else {
                                mSearchButton.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                            }

                        }
                        // The bar height is scaled by 1.2 to include its bottom margin, then the
                        // button is centred on the card: screenHeight 1920 gives 144, then 172; a
                        // 900 px card and a 100 px button give y = 172 + 450 - 50 = 572.
                        int statusbarHeight = (int) (0.075f * screenHeight);
                        statusbarHeight = (int) (statusbarHeight * 1.20);
                        mSearchButton.setY(statusbarHeight + (currentQuestionCard.getHeight() / 2) -
                                mSearchButton.getHeight() / 2);
                    }
                }
            });
        }

        currentQuestionCard.setVisibility(View.VISIBLE);
    }

    /**
     * Resets answerTime so the thumbs wait for an answer on the next card, then either advances
     * or, after the last card, clears the current card, hides search and offers another batch.
     */
    @Override
    public void cardWillFlyOut() {
        answerTime = -1;
        alternativeButtons.animateButtonsOut();
        if (hasMoreQuestions()) {
            moveToNextQuestion();
        } else {
            currentQuestionCard = null;
            animateSearchButtonOut();
            showRateMorePopup();
        }
    }

    @Override
    public void cardHasAnimatedIn() {
    }

    /**
     * Shows the intro tutorial only while it is not recorded as seen.
     */
    private void tutorStep0() {
        if (!TutorialView.isSeen(this, TutorialCqmReview0.ID, TutorialCqmReview0.SEEN_TIME)) {
            TutorialCqmReview0 tutorial = new TutorialCqmReview0(this, null, true);
            tutorial.insert();
            tutorial.show();
            tutorial.step();
        }
    }

    /**
     * Raises the thumbs by the same 1 / 5.5 of the display height that animateThumbsOut later
     * reverses.
     */
    @Override
    public void cardWillFlip() {
        //after reading the question you will now get the opportunity to give a rating
        ratingThumbsView.setVisibility(View.VISIBLE);
        float translateY = getResources().getDisplayMetrics().heightPixels / 5.5f;
        ratingThumbsView.animate().translationYBy(-translateY).setDuration(500).start();
    }

    @Override
    public void cardFailed() {
    }

    /**
     * Handles only the first alternative tap per card. The tapped view's grandparent is the
     * AlternativeButton; ids 10, 20, 30 and 40 map to answer indexes 0 to 3. Correctness is read
     * after the button is marked selected.
     */
    @Override
    public void onClick(View v) {
        if (!answered) {
            answered = true;
            AlternativeButton altBtn = ((AlternativeButton) ((View) v.getParent()).getParent());
            altBtn.setLifelineGuardedSelected(true);
            boolean answeredCorrect = alternativeButtons.getAnsweredCorrect();
            alternativeButtons.resetActiveLifelines();
            altBtn.getAlternative();

            switch (altBtn.getId()) {
                case 10:
                    answer = 0;
                    break;
                case 20:
                    answer = 1;
                    break;
                case 30:
                    answer = 2;
                    break;
                case 40:
                    answer = 3;
                    break;
            }

            if (answeredCorrect) {
                correctAnswers++;

                // Streaks of 1, 2 and 3 play different sounds; longer streaks play none.
                switch (correctAnswers) {
                    case 1:
                        SoundHandler.getInstance(this).playSound(this, 4);
                        break;
                    case 2:
                        SoundHandler.getInstance(this).playSound(this, 5);
                        break;
                    case 3:
                        SoundHandler.getInstance(this).playSound(this, 6);
                        break;
                    default:
                }
            } else {
                // On a wrong answer the correct button blinks and is then marked correct, and the
                // streak restarts at zero.
                alternativeButtons.getCorrectButton().startBlinking(new Runnable() {
                    @Override
                    public void run() {
                        alternativeButtons.getCorrectButton().setCorrect();
                    }
                });

                correctAnswers = 0;
                playWrong();
            }

            // Converts milliseconds to seconds, e.g. 3450 ms becomes 3.45.
            answerTime = (System.currentTimeMillis() - questionStartTime) / 1000f;

            // The first answer shows the tutorial that points at the search button; the target's
            // corner array gives a radius only to its first and last pairs. Once that is seen, the
            // follow-up tutorial is shown at most once per activity instance.
            if (!TutorialView.isSeen(this, TutorialCqmReview1.ID, TutorialCqmReview1.SEEN_TIME)) {
                mTutorialCqmReview1 = new TutorialCqmReview1(this);
                int rd = DpHelper.dipsToIntPixels(10, getContext());
                mTutorialCqmReview1.addTargetView(new TutorialTarget(mSearchButton, TutorialTarget.TargetViewType.ROUNDED_RECT,
                        new int[]{rd, rd, 0, 0, 0, 0, rd, rd}));
                mTutorialCqmReview1.insert();
                mTutorialCqmReview1.show();
                mTutorialCqmReview1.step();
            } else if (TutorialView.isSeen(this, TutorialCqmReview1.ID, TutorialCqmReview1.SEEN_TIME) && !TutorialView.isSeen(this, TutorialCqmReview2.ID, TutorialCqmReview2.SEEN_TIME)
                    && mTutorialCqmReview2 == null) {
                mTutorialCqmReview2 = new TutorialCqmReview2(this);
                mTutorialCqmReview2.insert();
                mTutorialCqmReview2.show();
                mTutorialCqmReview2.step();
            }
        }
    }

    /**
     * Walks the whole view tree and disables every drawing cache, releasing the cache that
     * generateScreenshot turned on.
     */
    private void invalidateAllDrawingCaches(View view) {
        if (view instanceof ViewGroup) {
            ViewGroup grp = (ViewGroup) view;
            grp.setDrawingCacheEnabled(false);
            for (int i = 0; i < grp.getChildCount(); ++i) {
                invalidateAllDrawingCaches(grp.getChildAt(i));
            }
        } else {
            view.setDrawingCacheEnabled(false);
        }
    }

    /**
     * Grabs the decor view's drawing cache as a bitmap on the main thread, disables the caches,
     * then crops to the root's width and height and encodes PNG at quality 100 in the background.
     * The result is stored in mCurrScreenShot on the main thread before onComplete runs.
     */
    private void generateScreenshot(final Runnable onComplete) {
        final View rootView = getWindow().getDecorView();
        rootView.setDrawingCacheEnabled(true);
        rootView.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);

        // The bitmap is taken before invalidateAllDrawingCaches disables the cache it comes from.
        Bitmap btmp = Bitmap.createBitmap(rootView.getDrawingCache());

        invalidateAllDrawingCaches(rootView);

        new AsyncTask<Object, Void, byte[]>() {
            @Override
            protected byte[] doInBackground(Object[] args) {
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inPreferredConfig = Bitmap.Config.RGB_565;

                Bitmap bitmap = (Bitmap) args[0];
                Bitmap screenshot = Bitmap.createBitmap(bitmap, 0, 0, (int) args[1], (int) args[2]);
                // createBitmap may return the source itself when the crop covers it fully, so the
                // source is recycled only when a separate bitmap came back.
                if (screenshot != bitmap) {
                    bitmap.recycle();
                }
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                screenshot.compress(Bitmap.CompressFormat.PNG, 100, bos);
                return bos.toByteArray();
            }

            @Override
            protected void onPostExecute(byte[] result) {
                mCurrScreenShot = result;
                if (onComplete != null) {
                    onComplete.run();
                }
            }
        }.execute(btmp, rootView.getWidth(), rootView.getHeight());
    }

    /**
     * Builds the fade button: a text area on the left, 80% of the width, holding text two thirds
     * as wide, and an icon area on the right. For a 480 px button the text is 320 px and the icon
     * 480 × 0.175 / 1.85 ≈ 45 px wide. Text and icon share an endless 1 s blink between alpha 1
     * and 0.3, and their ids let addFadeButton find and stop it.
     */
    private static ViewGroup createFadeButton(@NonNull Context context, int buttonWidth, int buttonHeight) {

        FrameLayout playButton = new FrameLayout(context);
        playButton.setVisibility(View.INVISIBLE);

        FrameLayout.LayoutParams playParams = new FrameLayout.LayoutParams(buttonWidth, buttonHeight);
        playButton.setLayoutParams(playParams);
        playButton.setTag(R.id.TAG_PLAY_BUTTON, 1);

        Animation blinkAnimation = new AlphaAnimation(1.0f, 0.3f);
        blinkAnimation.setDuration(1000);
        blinkAnimation.setRepeatCount(Animation.INFINITE);
        blinkAnimation.setRepeatMode(Animation.REVERSE);

        String startNewGameString = context.getString(R.string.workshop_report_hide_show);
        startNewGameString = QkStringHelper.filterString(startNewGameString);
        int textMaxWidth = (int) (buttonWidth * 0.66666666666666666666666666666667f);

        final TextView startNewGameText = new FeoAutoFitTextView2(context);
        startNewGameText.setTypeface(FeoGraphicsHelper.getBoldFont(context));
        startNewGameText.setText(startNewGameString);
        startNewGameText.setGravity(Gravity.CENTER);
        startNewGameText.setSingleLine(false);

        float textSize = FeoGraphicsHelper.getStyledAttributePixelSize(context, R.attr.font_size_large);
        startNewGameText.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        FeoGraphicsHelper.addGreenStyle(startNewGameText);

        FrameLayout.LayoutParams textLayoutParams = new FrameLayout.LayoutParams(textMaxWidth, ViewGroup.LayoutParams.WRAP_CONTENT);
        textLayoutParams.gravity = Gravity.CENTER;
        FrameLayout textWrapper = new FrameLayout(context);
        FrameLayout.LayoutParams textWrapperLayoutParams = new FrameLayout.LayoutParams(
                (int) (buttonWidth * 0.8), buttonHeight);
        textWrapperLayoutParams.gravity = Gravity.LEFT | Gravity.CENTER_VERTICAL;
        textWrapper.addView(startNewGameText, textLayoutParams);
        playButton.addView(textWrapper, textWrapperLayoutParams);

        FrameLayout plusWrapper = new FrameLayout(context);
        int plusWrapperWidth = (int) (buttonWidth * 0.20833333333333333333333333333333f);

        int plusWidth = (int) (buttonWidth * 0.175f / 1.85f);
        // Initial icon height from the drawable's aspect ratio; the layout listener below replaces
        // it with the text's measured height.
        int plusHeight = (int) (plusWidth * (1f / FeoGraphicsHelper.getAspectRatio(context, R.drawable.questions_show_question_icon)));

        final ImageView plus = new ImageView(context);
        plus.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        plus.setImageResource(R.drawable.questions_show_question_icon);
        FrameLayout.LayoutParams plusParams = new FrameLayout.LayoutParams(plusWidth, plusHeight);
        plusParams.gravity = Gravity.CENTER;
        plusWrapper.addView(plus, plusParams);
        FrameLayout.LayoutParams plusWrapperParams = new FrameLayout.LayoutParams(plusWrapperWidth, buttonHeight);
        plusWrapperParams.gravity = Gravity.RIGHT;
        playButton.addView(plusWrapper, plusWrapperParams);

        playButton.setBackgroundResource(R.drawable.gametable_start_game_selector);
        playButton.setClickable(true);

        //we must hook up this listener which accurately tells us the height of the text view.
        final ViewTreeObserver observer = startNewGameText.getViewTreeObserver();
        observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            private boolean isExecuted = false;

            @Override
            public void onGlobalLayout() {
                if (!isExecuted) {
                    isExecuted = true;
                    if (Build.VERSION.SDK_INT >= 16) {
                        if (observer.isAlive()) {
                            observer.removeOnGlobalLayoutListener(this);
                        } else {
                            startNewGameText.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        }

                    } else {
                        if (observer.isAlive()) {
                            observer.removeGlobalOnLayoutListener(this);
                        } else {
                            startNewGameText.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                        }

                    }
                    ViewGroup.LayoutParams imageParams = plus.getLayoutParams();
                    imageParams.height = startNewGameText.getHeight();
                    plus.setLayoutParams(imageParams);
                }
            }

        });

        startNewGameText.startAnimation(blinkAnimation);
        startNewGameText.setId(R.id.fade_button_text);
        plus.startAnimation(blinkAnimation);
        plus.setId(R.id.fade_button_icon);

        return playButton;
    }

    /**
     * Picks one of two wrong-answer sounds with equal odds.
     */
    private void playWrong(){
        Random r = new Random();
        int randomInt = r.nextInt(100);

        if (randomInt < 50){
            SoundHandler.getInstance(this).playSound(this, 8);
        } else {
            SoundHandler.getInstance(this).playSound(this, 9);
        }
    }

    /**
     * Fills the batch size into the completion message and keeps the raw string if formatting
     * throws. The dialog has no close button and cannot be cancelled, so the user must choose
     * between another batch and leaving.
     */
    private void showRateMorePopup(){
        String message = getResources().getString(R.string.workshop_review_complete_message);
        try {
            message = String.format(message, totalQuestionsToReview);
        }catch (Exception e){ }
        rateMorePopup = new CustomDialog.Builder(CqmRateActivity.this)
                .withTitle(R.string.workshop_review_complete_title)
                .withText(message)
                .addButton(1, getString(R.string.general_no_thanks), new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        doneReviewing();
                    }
                }, true, false)
                .addButton(0, getString(R.string.general_yes), new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        reviewMore();
                    }
                }, true, false)
                .setShowClose(false)
                .setCancelable(false)
                .build();
        rateMorePopup.show();
    }

    /**
     * Parses the fetched questions, skipping any entry the helper cannot turn into a question. For
     * the enterprise product a custom category in the JSON replaces the question's category. The
     * GUI is cleared in every case and rebuilt only for a non-empty batch, so an empty reply
     * leaves the screen cleared.
     */
    private void reviewMore(){
        QkApiWrapper.getInstance(this).getQuestionsToRate().enqueue(new QkErrorDialogAgnosticErrorTriggersDialogCallback(CqmRateActivity.this) {
            @Override
            protected void onApiSuccess(JSONObject responseBody) {
                JSONArray questions = responseBody.optJSONArray("questions");
                ArrayList<QkQuestion> qkQuestions = new ArrayList<>();
                if (questions != null) {
                    for (int i = 0; i < questions.length(); i++) {
                        JSONObject q = questions.optJSONObject(i);
                        QkQuestion qkQuestion = QkGaeJsonHelper.questionFromJson(CqmRateActivity.this, q, i);
                        if (qkQuestion != null) {

                            // Enterprise product: use the custom category from the question json when present
                            if (ProductHelper.getProduct(CqmRateActivity.this) == ProductHelper.PRODUCT_QUIZKAMPEN_ENTERPRISE) {
                                QkCategory enterpriseCategory = QkGaeJsonHelper.customCategoryFromJson(q);
                                if (enterpriseCategory != null) {
                                    qkQuestion.setCategory(enterpriseCategory);
                                }
                            }
                            qkQuestions.add(qkQuestion);
                        }
                    }
                }
                resetGUI();
                if (qkQuestions.size() > 0) {
                    CqmRateActivity.this.questions = qkQuestions;
                    totalQuestionsToReview = qkQuestions.size();
                    initGUI();
                }
            }
        });
    }

    /**
     * Dismisses the rate-more dialog if it is still open before finishing, then finishes with the
     * transition.
     */
    private void doneReviewing(){
        if (rateMorePopup != null && !rateMorePopup.isDismissed()){
            rateMorePopup.dismiss(false);
        }
        supportFinishAfterTransition();
    }
}
