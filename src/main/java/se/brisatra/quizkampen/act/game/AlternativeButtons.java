/*
 * Builds a two-by-two grid of four answer buttons inside a frame, sizing them from the given
 * width, height and margin, and drives them through a question round. setAlternatives deals a
 * question's alternatives onto the buttons in random order and remembers that order, which
 * showStats later uses to put each percentage and its rank on the matching button. Lifeline
 * helpers mark guarded buttons, shake wrong buttons with crack animations from views added by
 * addLifeLineCrackAnimations, and write guarded or removed server indices back into the question's
 * lifelines. Several actions lock the buttons briefly and re-enable them through one shared
 * delayed runnable.
 */
package se.brisatra.quizkampen.act.game;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.AnimationDrawable;
import android.support.annotation.IdRes;
import android.support.annotation.Nullable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import se.brisatra.quizkampen.base.R;
import se.brisatra.quizkampen.helpers.FeoGraphicsHelper;
import se.brisatra.quizkampen.modelinterfaces.Alternative;
import se.brisatra.quizkampen.modelinterfaces.Question;
import se.brisatra.quizkampen.modelinterfaces.Stats;
import se.brisatra.quizkampen.models.QkLifeline;
import se.brisatra.quizkampen.act.game.QkUserAnswer;

/**
 * Registers itself as the shake listener for each shaken button, so a finished shake starts that
 * button's crack animation.
 */
public class AlternativeButtons extends FrameLayout implements AlternativeButton.LifelineShakeAnimationListener {

    /**
     * Fixed view ids for the four buttons; 10 and 20 are the top row and 30 and 40 the bottom row,
     * which placeViewInAnswerButton relies on.
     */
    @IdRes
    public static final int BUTTON_1_ID = 10;
    @IdRes
    public static final int BUTTON_2_ID = 20;
    @IdRes
    public static final int BUTTON_3_ID = 30;
    @IdRes
    public static final int BUTTON_4_ID = 40;
    /**
     * Random permutation where entry i is the index in mAlternativeButtons of the button showing
     * alternative i; set by setAlternatives and read by showStats, so stats must come after
     * alternatives.
     */
    private ArrayList<Integer> mShuffledArray;
    /**
     * Holds the four buttons in creation order: top row left to right, then bottom row.
     */
    private ArrayList<AlternativeButton> mAlternativeButtons;

    private LinearLayout mRow1;
    private LinearLayout mRow2;

    /**
     * Half the vertical space left over in a row once the button height is fixed; see the
     * constructor's worked example.
     */
    private int innerMargin = 0;

    private boolean mShouldShowFlagOnStats;
    /**
     * Button showing the alternative flagged correct, found in setAlternatives.
     */
    private AlternativeButton mCorrectButton;
    /**
     * Two reusable crack views, created by addLifeLineCrackAnimations and set to null by
     * clearView; showShake needs them present.
     */
    private ImageView[] crackAnimationViews;
    /**
     * Button whose alternative has the same server index as the opponent's answered alternative,
     * or null.
     */
    private AlternativeButton mOpponentButton;

    public AlternativeButtons(
            Context context,
            int width,
            int height,
            int outerMargin,
            int cardWidth,
            OnClickListener onClickListener,
            boolean shouldShowFlagOnStats) {
        this(context, width, height, outerMargin, cardWidth, onClickListener, null, shouldShowFlagOnStats);
    }

    /**
     * @param width                Configured width
     * @param height               Configured height
     * @param outerMargin          Outer margin, a quarter of it is used as the inner side margin
     * @param cardWidth            Card width passed on to each button
     * @param onClickListener      Button click listener
     * @param shouldShowFlagOnStats true if country stats should have flag visible
     */
    public AlternativeButtons(
            Context context,
            int width,
            int height,
            int outerMargin,
            int cardWidth,
            OnClickListener onClickListener,
            @Nullable OnTouchListener onTouchListener,
            boolean shouldShowFlagOnStats) {
        super(context);

        mShouldShowFlagOnStats = shouldShowFlagOnStats;
        mAlternativeButtons = new ArrayList<>();


        // Buttons are centered vertically, with their height limited by the button aspect ratio.

        // first the maximum height of a button horizontally on a row
        int rowWidth = width;
        int rowHeight = height / 2;
        // Two halvings in integer math give a quarter of outerMargin, e.g. 40 gives 10 and 7 gives
        // 1.
        int innerSideMargin = (outerMargin / 2) / 2;

        // Find height so all buttons fit at aspect ratio. If larger than rowheight, use rowheight instead.
        int buttonWidth = (rowWidth / 2) - innerSideMargin * 2;
        float btnRatio = 1.8095238f;
        int desiredButtonHeight = (int) (buttonWidth / btnRatio);
        int buttonHeight;
        // Height is the smaller of half the height and the width-derived height. Example: width
        // 1000, height 600, outerMargin 40 gives rowHeight 300, button width 480, desired height
        // 480 / 1.8095238 = 265, so 265 is used.
        if (rowHeight < desiredButtonHeight) {
            buttonHeight = rowHeight;
        } else {
            buttonHeight = desiredButtonHeight;
        }

        // now, we've got a buttonHeight that fits in the rowHeight.
        // remember its not wrapped, so don't forget that we'll calculate it down by the innerMargin.


        // Row Layout Params, we need this since we use a custom height for the gap!
        LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, rowHeight);
        int diff = rowHeight - buttonHeight;
        // Continuing the example, diff is 35 and innerMargin 17 after truncation.
        innerMargin = (int) (0.5f * diff);  // half of the height left over in a row


        LinearLayout.LayoutParams row1Params = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, rowParams.height);
        row1Params.height -= innerMargin;
        // Both rows shrink by innerMargin (300 to 283 in the example); only the top row also gets
        // a top margin of half innerMargin, 8 here.
        rowParams.height -= innerMargin;
        row1Params.setMargins(0, (int) (innerMargin * 0.5), 0, 0);


        // Create buttons and reduce the height
        int circleRadius = (int) (0.21052632f * (rowParams.height - diff));
        // Each button's Rect carries innerMargin on top and innerSideMargin on the side facing its
        // row partner; that side flips when the layout is right to left.
        Rect row1aMargin = new Rect(FeoGraphicsHelper.isRTL(getContext()) ? innerSideMargin : 0, innerMargin, FeoGraphicsHelper.isRTL(getContext()) ? 0 : innerSideMargin, 0);
        AlternativeButton altBtn1 = new AlternativeButton(getContext(), row1aMargin, circleRadius, cardWidth, mShouldShowFlagOnStats);
        altBtn1.setId(BUTTON_1_ID);
        altBtn1.getAlternativeBackgroundView().setOnClickListener(onClickListener);
        // The touch listener is optional and only set when given; both listeners go on the
        // background view, not on the button itself.
        if(onTouchListener != null) {
            altBtn1.getAlternativeBackgroundView().setOnTouchListener(onTouchListener);
        }
        mAlternativeButtons.add(altBtn1);

        Rect row1bMargin = new Rect(FeoGraphicsHelper.isRTL(getContext()) ? 0 : innerSideMargin, innerMargin, FeoGraphicsHelper.isRTL(getContext()) ? innerSideMargin : 0, 0);
        AlternativeButton altBtn2 = new AlternativeButton(getContext(), row1bMargin, circleRadius, cardWidth, mShouldShowFlagOnStats);
        altBtn2.setId(BUTTON_2_ID);
        altBtn2.getAlternativeBackgroundView().setOnClickListener(onClickListener);
        if(onTouchListener != null) {
            altBtn2.getAlternativeBackgroundView().setOnTouchListener(onTouchListener);
        }

        mAlternativeButtons.add(altBtn2);

        Rect row2aMargin = new Rect(FeoGraphicsHelper.isRTL(getContext()) ? innerSideMargin : 0, innerMargin, FeoGraphicsHelper.isRTL(getContext()) ? 0 : innerSideMargin, 0);
        AlternativeButton altBtn3 = new AlternativeButton(getContext(), row2aMargin, circleRadius, cardWidth, mShouldShowFlagOnStats);
        altBtn3.setId(BUTTON_3_ID);
        altBtn3.getAlternativeBackgroundView().setOnClickListener(onClickListener);
        if(onTouchListener != null) {
            altBtn3.getAlternativeBackgroundView().setOnTouchListener(onTouchListener);
        }

        mAlternativeButtons.add(altBtn3);

        Rect row2bMargin = new Rect(FeoGraphicsHelper.isRTL(getContext()) ? 0 : innerSideMargin, innerMargin, FeoGraphicsHelper.isRTL(getContext()) ? innerSideMargin : 0, 0);
        AlternativeButton altBtn4 = new AlternativeButton(getContext(), row2bMargin, circleRadius, cardWidth, mShouldShowFlagOnStats);
        altBtn4.setId(BUTTON_4_ID);
        altBtn4.getAlternativeBackgroundView().setOnClickListener(onClickListener);
        if(onTouchListener != null) {
            altBtn4.getAlternativeBackgroundView().setOnTouchListener(onTouchListener);
        }
        mAlternativeButtons.add(altBtn4);
        LinearLayout buttonContainer = new LinearLayout(getContext());
        buttonContainer.setOrientation(LinearLayout.VERTICAL);

        LayoutParams buttonContainerParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);

        // Clipping is turned off here, on the container and on each row, so button animations may
        // draw outside their own bounds.
        setClipChildren(false);
        buttonContainer.setClipChildren(false);
        // Both margin arguments are zero, so the row adds no margins of its own and any spacing
        // comes from the values handed to each button.
        mRow1 = createRowWithButtons(altBtn1, altBtn2, 0, 0);
        mRow2 = createRowWithButtons(altBtn3, altBtn4, 0, 0);

        // Row 1 gets the params with the extra top margin; row 2 gets the plain shrunken params.
        buttonContainer.addView(mRow1, row1Params);
        buttonContainer.addView(mRow2, rowParams);
        buttonContainer.setGravity(Gravity.CENTER);

        addView(buttonContainer, buttonContainerParams);
    }


    /*
     * Creates a horizontal linearlayout and places two button rows and returns it
     * */
    private LinearLayout createRowWithButtons(AlternativeButton btn1, AlternativeButton btn2, int margin, int outerMargin) {
        LinearLayout row = new LinearLayout(getContext());

        row.setClipChildren(false);

        // The first button gets direction LEFT and the second RIGHT, swapped for right-to-left
        // layouts, so each direction matches the button's screen side.
        btn1.setDirection(FeoGraphicsHelper.isRTL(getContext()) ? AnimationDirection.RIGHT : AnimationDirection.LEFT);
        btn2.setDirection(FeoGraphicsHelper.isRTL(getContext()) ? AnimationDirection.LEFT : AnimationDirection.RIGHT);


        row.setOrientation(LinearLayout.HORIZONTAL);
        LinearLayout.LayoutParams firstButtonParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT);
        // Equal weights split the row width evenly between the two buttons.
        firstButtonParams.weight = 1f;
        firstButtonParams.setMargins(outerMargin, 0, margin, 0);
        LinearLayout.LayoutParams secondButtonParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT);
        secondButtonParams.weight = 1f;
        secondButtonParams.setMargins(margin, 0, outerMargin, 0);
        row.addView(btn1, firstButtonParams);
        row.addView(btn2, secondButtonParams);
        return row;
    }

    public void placeViewInAnswerButton(View view, AlternativeButton button) {
        int left;
        int top;

        // Buttons are told apart by id: 10 and 20 sit in the top row, any other id is taken as the
        // bottom row.
        if (button.getId() == BUTTON_1_ID || button.getId() == BUTTON_2_ID) {
            left = mRow1.getLeft();
            top = mRow1.getTop();
        } else {
            left = mRow2.getLeft();
            top = mRow2.getTop();
        }

        // The row's left and top within its container are handed to the button, which builds the
        // params for placing the view over it.
        FrameLayout.LayoutParams params = button.getAlternativeParams(left, top);
        view.setLayoutParams(params);
    }

    public void animateButtonsIn() {
        for (AlternativeButton btn : mAlternativeButtons) {
            btn.animateIn();
        }
    }

    public void animateButtonsOut() {
        for (AlternativeButton btn : mAlternativeButtons) {
            btn.animateOut();
        }
    }

    public void setAlternatives(Question question) {
        // A fresh permutation each question; e.g. [2, 0, 3, 1] puts alternative 0 on the third
        // button, alternative 1 on the first, and so on.
        mShuffledArray = getShuffledArray(mAlternativeButtons.size());
        // Cleared first so a previous question's opponent button does not survive when the
        // opponent has not answered this one.
        mOpponentButton = null;

        for (int i = 0; i < mAlternativeButtons.size(); i++) {
            AlternativeButton btn = mAlternativeButtons.get(mShuffledArray.get(i));
            btn.resetButton();
            Alternative alt = question.getAlternativ(i);

            if (alt.isCorrectAnswer()) mCorrectButton = btn;

            // The flag is true only when the opponent's answer exists and has the same server
            // index as this alternative.
            btn.changeAlternative(alt, question.getOpponentAnswer() != null && question.getOpponentAnswer().getAnswer() != null
                    && alt.getServerIndex() == question.getOpponentAnswer().getAnswer().getServerIndex());

            // Remember the button the opponent answered
            QkUserAnswer opAns = question.getOpponentAnswer();
            // isAnswered is checked before the answer's server index is read.
            if (opAns != null && opAns.isAnswered()) {
                Alternative qa = opAns.getAnswer();
                if (qa.getServerIndex() == btn.getAlternative().getServerIndex()) {
                    mOpponentButton = btn;
                }
            }
        }
    }

    public AlternativeButton getCorrectButton() {
        return mCorrectButton;
    }

    public AlternativeButton getOpponentButton() {
        return mOpponentButton;
    }

    public int getInnerMargin() {
        return innerMargin;
    }

    /**
     * Only click listeners are removed; touch listeners set in the constructor remain.
     */
    public void clearView() {
        for (AlternativeButton btn : mAlternativeButtons) {
            btn.getAlternativeBackgroundView().setOnClickListener(null);
        }

        crackAnimationViews = null;
    }

    /**
     * Pairs an alternative index (0 for the correct percentage, 1 to 3 for the wrong ones) with
     * its percentage so they can be sorted by value.
     */
    public static class StatsHolder {
        public int value;
        public int altIndex;

        public StatsHolder(int altIndex, int value) {
            this.value = value;
            this.altIndex = altIndex;
        }
    }

    /**
     * Returns 0 to size - 1 in random order; with size 4 it is one of 24 permutations.
     */
    private ArrayList<Integer> getShuffledArray(int size) {
        ArrayList<Integer> array = new ArrayList<>();
        for (int i = 0; i < size; i++) {
            array.add(i);
        }
        Collections.shuffle(array);

        return array;
    }

    public void setAlternativeButtonsEnabled(boolean enabled) {
        if (mAlternativeButtons != null) {
            for (AlternativeButton btn : mAlternativeButtons) {
                btn.getAlternativeBackgroundView().setEnabled(enabled);
            }
        }
    }

    /**
     * Must follow setAlternatives, since alternative k's percentage goes to the button at
     * mShuffledArray.get(k); the buttons are locked for two seconds first.
     */
    public void showStats(Stats stats) {
        // add clickpreventer
        disableAlternativeButtonsForDuration(2000);
        // calc max value
        int max = Math.max(stats.getCorrectAnswerPercent(), Math.max(stats.getWrong1AnswerPercent(), Math.max(stats.getWrong2AnswerPercent(), Math.max(stats.getWrong3AnswerPercent(), 0))));

        // Create a list of values
        ArrayList<StatsHolder> values = new ArrayList<>();
        values.add(new StatsHolder(0, stats.getCorrectAnswerPercent()));
        values.add(new StatsHolder(1, stats.getWrong1AnswerPercent()));
        values.add(new StatsHolder(2, stats.getWrong2AnswerPercent()));
        values.add(new StatsHolder(3, stats.getWrong3AnswerPercent()));

        // sort ascending by value
        Collections.sort(values, new Comparator<StatsHolder>() {

            @Override
            public int compare(StatsHolder lhs, StatsHolder rhs) {
                // Subtraction is fine for percentages, and Collections.sort is stable, so equal
                // values keep index order.
                return lhs.value - rhs.value;
            }
        });

        int i0 = 0;
        int i1 = 1;
        int i2 = 2;
        int i3 = 3;

        // Turns the sorted list into a rank per alternative. Example: correct 50, wrong 10, 30, 10
        // sorts to indices 1, 3, 2, 0, giving i1 = 0, i3 = 1, i2 = 2, i0 = 3, with max 50.
        for (int i = 0; i < values.size(); i++) {
            switch (values.get(i).altIndex) {
                case 0:
                    i0 = i;
                    break;

                case 1:
                    i1 = i;
                    break;

                case 2:
                    i2 = i;
                    break;

                case 3:
                    i3 = i;
                    break;
            }
        }

        // Alternative k's button is found through the shuffle, mirroring setAlternatives.
        AlternativeButton btn = mAlternativeButtons.get(mShuffledArray.get(0));
        btn.setStats(stats.getCorrectAnswerPercent(), max, i0);

        AlternativeButton btn1 = mAlternativeButtons.get(mShuffledArray.get(1));
        btn1.setStats(stats.getWrong1AnswerPercent(), max, i1);

        AlternativeButton btn2 = mAlternativeButtons.get(mShuffledArray.get(2));
        btn2.setStats(stats.getWrong2AnswerPercent(), max, i2);

        AlternativeButton btn3 = mAlternativeButtons.get(mShuffledArray.get(3));
        btn3.setStats(stats.getWrong3AnswerPercent(), max, i3);
    }

    /**
     * Marks every button guarded; resetActiveLifelines clears it again.
     */
    public void showGuard() {
        for (AlternativeButton button : mAlternativeButtons) {
            button.setGuarded(true);
        }
    }

    /**
     * Shakes the wrong answers not guard-selected for a lifeline, in random order, with the
     * buttons locked for 2.1 seconds.
     */
    public void showShake() {
        disableAlternativeButtonsForDuration(2100);

        ArrayList<AlternativeButton> wrongButtons = new ArrayList<>();
        AlternativeButton correctButton = null;

        for (AlternativeButton btn : mAlternativeButtons) {
            // Guard-selected wrong buttons are left out of the shake; the correct button is kept
            // aside.
            if (!btn.isCorrect() && !(btn.isLifelineGuardedSelected())) {
                wrongButtons.add(btn);
            } else if (btn.isCorrect()) {
                correctButton = btn;
            }
        }

        Collections.shuffle(wrongButtons);

        int i = 0;

        // The first two wrong buttons shake with crack views 0 and 1; each further one shakes
        // without a crack and also shakes the correct button. With three unguarded wrong buttons,
        // two crack and the third shakes alongside the correct one.
        for (AlternativeButton btn : wrongButtons) {
            if (i < 2) {
                ImageView crackAnimation = crackAnimationViews[i];
                btn.shake(true, crackAnimation, this);
            } else {
                btn.shake(false, null, this);
                correctButton.shake(false, null, this);
            }
            i++;
        }
    }

    private void startCrackAnimation(final ImageView crackAnimationView) {
        // The cast needs the image to be an AnimationDrawable, as set by initCrackAnimationView.
        AnimationDrawable animationDrawable = (AnimationDrawable) crackAnimationView.getDrawable();
        animationDrawable.start();

        crackAnimationView.setVisibility(View.VISIBLE);
        // The view is hidden again 560 ms later, whatever state the frames are in.
        postDelayed(new Runnable() {
            @Override
            public void run() {
                crackAnimationView.setVisibility(View.GONE);
            }
        }, 560);
    }

    private void startCrackAnimations(AlternativeButton altBtn) {
        View bg = altBtn.getAlternativeBackgroundView();

        int[] viewLocation = new int[2];
        bg.getLocationInWindow(viewLocation);

        int[] parentLocation = new int[2];
        ((ViewGroup) altBtn.getCrackAnimationView().getParent()).getLocationInWindow(parentLocation);
        // Only the vertical position is converted into the crack view parent's coordinates; the
        // horizontal window position is used as is.
        int windowTopOffset = parentLocation[1];

        float buttonExplosionRatio = 2;


        int buttonHeight = bg.getHeight();
        float explosionRatio = FeoGraphicsHelper.getAspectRatio(getContext(), R.drawable.button_crash_anim_0001);
        // The explosion is twice the button height tall and keeps the first frame's aspect ratio;
        // a 265-pixel button and a ratio of 2 would give 1060 by 530.
        int explosionWidth = (int) (buttonHeight * explosionRatio * buttonExplosionRatio);
        int explosionHeight = (int) (buttonHeight * buttonExplosionRatio);

        FrameLayout.LayoutParams explosionParams = new FrameLayout.LayoutParams(explosionWidth, explosionHeight);

        // Calculate position
        int x = viewLocation[0];
        int y = viewLocation[1] - windowTopOffset;

        int xDiff = explosionWidth - bg.getWidth();
        int yDiff = explosionHeight - bg.getHeight();

        // Shifting by half the size difference centres the explosion on the button: for a 480 by
        // 265 button and that 1060 by 530 explosion, x moves left by 290 and y up by 132.
        x -= xDiff / 2;
        y -= yDiff / 2;

        explosionParams.setMargins(x, y, 0, 0);
        explosionParams.gravity = Gravity.LEFT | Gravity.TOP;

        final ImageView crackAnimationView = altBtn.getCrackAnimationView();
        crackAnimationView.setLayoutParams(explosionParams);

        startCrackAnimation(crackAnimationView);
    }


    @Override
    public void shakeFinished(AlternativeButton altBtn) {
        // Called by a button when its shake ends; places and starts that button's crack at its
        // current position.
        startCrackAnimations(altBtn);
    }

    public void resetActiveLifelines() {
        for (AlternativeButton btn : mAlternativeButtons) {
            btn.setLifelineGuardedSelected(false);
            btn.setGuarded(false);
        }
    }

    /**
     * Fills the question's lifelines from button state: type 3 collects the server indices of
     * guard-selected buttons, type 1 those removed by 50/50; other types are left untouched, and
     * each call replaces the list.
     */
    public void setLifelineInformation(Question question) {
        for (QkLifeline qkLifeline : question.getMyLifelines()) {
            switch (qkLifeline.type) {
                case 3:
                    // guarded alternatives
                    qkLifeline.guarded = new ArrayList<>();
                    for (AlternativeButton altBtn : mAlternativeButtons) {
                        if (altBtn.isLifelineGuardedSelected()) {
                            qkLifeline.guarded.add(altBtn.getAlternative()
                                    .getServerIndex());
                        }
                    }
                    break;

                case 1:
                    // alternatives removed by 50/50
                    qkLifeline.removed = new ArrayList<>();
                    for (AlternativeButton altBtn : mAlternativeButtons) {
                        if (altBtn.lifeline5050Removed) {
                            qkLifeline.removed.add(altBtn.getAlternative().getServerIndex());
                        }
                    }
                    break;
            }
        }
    }

    /**
     * One shared instance, so every delayed re-enable posted by
     * disableAlternativeButtonsForDuration runs the same code.
     */
    private final Runnable enableButtonsRunnable = new Runnable() {
        @Override
        public void run() {
            setAlternativeButtonsEnabled(true);
        }
    };

    /**
     * Each call posts another re-enable and none is removed, so after overlapping calls the
     * buttons come back at the earliest pending deadline.
     */
    public void disableAlternativeButtonsForDuration(int time) {
        setAlternativeButtonsEnabled(false);
        postDelayed(enableButtonsRunnable, time);
    }

    public ArrayList<AlternativeButton> getButtons(){
        return mAlternativeButtons;
    }

    /**
     * Adds two hidden crack views to the given group; call before showShake.
     */
    public void addLifeLineCrackAnimations(ViewGroup view) {
        crackAnimationViews = new ImageView[2];
        crackAnimationViews[0] = new ImageView(getContext());
        crackAnimationViews[1] = new ImageView(getContext());

        initCrackAnimationView(view, crackAnimationViews[0]);
        initCrackAnimationView(view, crackAnimationViews[1]);
    }

    private void initCrackAnimationView(ViewGroup view, ImageView crackAnimationView) {
        crackAnimationView.setScaleType(ImageView.ScaleType.FIT_XY);
        crackAnimationView.setImageResource(R.drawable.button_crash_anim);
        crackAnimationView.setVisibility(View.GONE);

        view.addView(crackAnimationView);
    }

    /**
     * True when any guard-selected button holds the correct alternative.
     */
    public boolean answeredCorrect() {
        boolean answeredCorrect = false;
        for (AlternativeButton btn : mAlternativeButtons) {
            if (btn.isLifelineGuardedSelected()) {
                if (btn.isCorrect()) {
                    answeredCorrect = true;
                    break;
                }
            }
        }

        return answeredCorrect;
    }

    /**
     * Also lights guard-selected buttons: if one is correct only that one lights, otherwise every
     * guard-selected button lights. E.g. guard-selected A wrong and B correct lights only B.
     */
    public boolean getAnsweredCorrect() {
        boolean answeredCorrect = answeredCorrect();

        for (AlternativeButton btn : mAlternativeButtons) {
            if (btn.isLifelineGuardedSelected()) {
                if (btn.isCorrect() || !answeredCorrect) {
                    btn.lightUp();
                }
            }
        }

        return answeredCorrect;
    }
}
