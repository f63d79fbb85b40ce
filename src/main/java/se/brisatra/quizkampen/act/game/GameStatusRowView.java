/*
 * Builds one row of the round status table as a RelativeLayout whose pixel size is given by the
 * caller, with most inner sizes derived from rowHeight through fixed ratios. The constructor
 * always adds the round header, then, once a category is chosen, the category label and whichever
 * score dot rows the answer state allows. The user's dots sit at the bottom start edge and the
 * opponent's at the bottom end edge, or a "hidden" placeholder takes the opponent's place. Turn
 * texts are added afterwards by the caller through addMyTurnText or addOpponentTurnText.
 */
package se.brisatra.quizkampen.act.game;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.List;
import java.util.Locale;

import se.brisatra.quizkampen.base.R;
import se.brisatra.quizkampen.helpers.FeoGraphicsHelper;
import se.brisatra.quizkampen.helpers.ViewHelper;
import se.brisatra.quizkampen.modelinterfaces.Game;
import se.brisatra.quizkampen.modelinterfaces.Question;
import se.brisatra.quizkampen.models.User;
import se.brisatra.quizkampen.views.FeoAutoFitTextView2;

public class GameStatusRowView extends RelativeLayout {
    /**
     * Top margin of the category label as a fraction of row height: 1.6/3.8 ≈ 0.42, so a 120 px
     * row puts the label 50 px down, just below the 49 px header.
     */
    private static float CATEGORY_NAME_TOP_MARGIN_SCALE = 1.6f / 3.8f;
    private static float ROUND_TEXT_TOP_MARGIN_SCALE = 0.6f / 3.8f;
    private static float TURN_TEXT_TOP_MARGIN_SCALE = 1.3f / 3.15f;
    private static float TURN_TEXT_LEFT_RIGHT_MARGIN_SCALE = 2.4f / 3.8f;

    /**
     * Used only in statusTextWidth: rowHeight × (1.25/3.5) × 7.1666665, so a 120 px row gives a
     * status text width of 307 px.
     */
    private static float ROW_HEIGHT_WIDTH_RATIO = 7.1666665f;
    private static float TURN_TEXT_WIDTH_RATIO = 1.25f / 3.5f;

    /**
     * Height of dots, the category label and the hidden placeholder as a share of row height: 120
     * px gives 66 px.
     */
    private final float DOT_SCALE = 0.55f;

    /**
     * Set by addOpponentScoreView and addMyScoreView; addDotRows reads opponentDotsAreShowing so
     * the opponent row is not added a second time.
     */
    protected boolean opponentDotsAreShowing;
    protected boolean myDotsAreShowing;

    protected int rowHeight;
    protected int rowWidth;
    private QkRound round;
    private User user;
    private User opponent;
    protected Game game;

    /**
     * Fields are assigned before the add* calls because those read rowHeight, rowWidth, round and
     * game.
     */
    public GameStatusRowView(Context context, int rowHeight, int rowWidth, QkRound round, User user, User opponent, Game game) {
        super(context);
        setBackgroundResource(R.drawable.game_rond_table);
        this.rowHeight = rowHeight;
        this.rowWidth = rowWidth;
        this.round = round;
        this.user = user;
        this.opponent = opponent;
        this.game = game;
        addRoundText(context);
        addCategoryName(context);
        addDotRows(context);
    }

    private void addRoundTextToView(TextView roundHeader) {
        // Header height equals the turn texts' top margin, so the header fills the top band above
        // them: a 120×860 row gives 49 px high and 860×7/30 → 200 px wide, centred with no top
        // margin.
        int roundHeight = (int) (rowHeight * TURN_TEXT_TOP_MARGIN_SCALE);
        int roundWidth = (int) (rowWidth * (7f / 30f));
        LayoutParams lp = new LayoutParams(roundWidth, roundHeight);
        lp.addRule(CENTER_HORIZONTAL);
        addView(roundHeader, lp);
    }

    protected TextView getRoundTextView(Context context, String string) {
        TextView roundHeader = new FeoAutoFitTextView2(context);
        roundHeader.setText(string);
        roundHeader.setGravity(Gravity.CENTER);
        // Text size comes from the font_size_medium theme attribute and is applied as raw pixels.
        roundHeader.setTextSize(TypedValue.COMPLEX_UNIT_PX, FeoGraphicsHelper.getStyledAttributePixelSize(context, R.attr.font_size_medium));
        roundHeader.setTypeface(FeoGraphicsHelper.getDefaultFont(getContext()));
        FeoGraphicsHelper.addMiguelStyle2(roundHeader);
        return roundHeader;
    }

    public void addRoundText(Context context) {
        String roundString = context.getResources().getString(R.string.game_round_x);
        // In RTL layouts the round number is formatted with Locale.ENGLISH, giving Western digits;
        // otherwise the default locale's digits are used.
        if (FeoGraphicsHelper.isRTL(context)) {
            roundString = String.format(Locale.ENGLISH, roundString, round.getRoundNbr());
        } else {
            roundString = String.format(roundString, round.getRoundNbr());
        }
        TextView roundHeader = getRoundTextView(context, roundString);

        addRoundTextToView(roundHeader);
    }

    public void addCategoryName(Context context) {
        // Without a chosen category no label is added and the row shows only the header.
        if (round.isCategoryChosen()) {
            String categoryString = round.getChosenQuestionSet().getCategory().getName(context);
            // Width is 60% of the status text width (307 → 184 px); height uses DOT_SCALE.
            int categoryNameWidth = (int) ((float) statusTextWidth() * 0.6f);
            int categoryNameHeight = (int) (rowHeight * DOT_SCALE);

            TextView categoryName = new TextView(context);
            int textSize;
            // Rows under 130 px use 23% of the height (120 → 27 px text); taller rows use 20% (150
            // → 30 px).
            if (rowHeight < 130) {
                textSize = (int) (rowHeight * 0.23f);
            } else {
                textSize = (int) (rowHeight * 0.2f);
            }
            categoryName.setTypeface(FeoGraphicsHelper.getDefaultFont(getContext()));
            categoryName.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
            categoryName.setText(categoryString);
            categoryName.setTextColor(Color.WHITE);
            categoryName.setGravity(Gravity.CENTER);
            categoryName.setMaxLines(2);
            LayoutParams lp = new LayoutParams(categoryNameWidth, categoryNameHeight);
            lp.addRule(CENTER_HORIZONTAL);
            int topMargin = (int) (rowHeight * CATEGORY_NAME_TOP_MARGIN_SCALE);
            lp.setMargins(0, topMargin, 0, 0);
            FeoGraphicsHelper.addMiguelStyle1(categoryName);
            addView(categoryName, lp);
        }
    }

    private void addDotRows(Context context) {
        // Gap of 5% of row height (120 → 6 px), applied below and on the outer side of each dot
        // row.
        int margin = (int) ((float) rowHeight * 0.05);
        if (round.isCategoryChosen()) {
            QkQuestionSet set = round.getChosenQuestionSet();
            boolean userHasAnsweredQuestions = set.userHasAnsweredQuestions();
            boolean opponentHasAnsweredQuestions = set.opponentHasAnsweredQuestions();
            // The user's dots appear once the first question is answered; the opponent's appear
            // beside them only when both players have answered the set.
            if (set.userHasAnsweredFirstQuestion()) {
                addMyScoreView(context, margin);
                if (userHasAnsweredQuestions && opponentHasAnsweredQuestions) {
                    addOpponentScoreView(context, margin);
                }
            }
            // When the game ended early and the opponent answered, the opponent row is shown
            // unless the branch above already added it; in that case the hidden placeholder is
            // never reached.
            if (opponentHasAnsweredQuestions && game.gamePrematuerlyEnded()) {
                if (!opponentDotsAreShowing) {
                    addOpponentScoreView(context, margin);
                }
            } else if (!userHasAnsweredQuestions && opponentHasAnsweredQuestions) {
                // Opponent finished but user not yet: show the placeholder instead of revealing
                // the opponent's answers.
                addOpponentHiddenAnswers(context, margin);
            }
        }
    }

    /**
     * Places an arbitrary view in the opponent's dot position, at the bottom end edge, with margin
     * on the right and bottom.
     */
    private void addOpponentScoreViewWidthView(@NonNull View view, int margin) {
        LayoutParams opponentScoreParams = scoreParams();
        // From API 17, ALIGN_PARENT_END resolves against the layout direction; older versions pick
        // left or right themselves using isRTL.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
            opponentScoreParams.addRule(ALIGN_PARENT_END);
        else
            opponentScoreParams.addRule(FeoGraphicsHelper.isRTL(view.getContext()) ? ALIGN_PARENT_LEFT : ALIGN_PARENT_RIGHT);
        opponentScoreParams.setMargins(0, 0, margin, margin);
        addView(view, opponentScoreParams);
    }

    private void addMyScoreView(@NonNull Context context, int margin) {
        LinearLayout myScore = createDotRow(context, false);
        LayoutParams myScoreParams = scoreParams();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
            myScoreParams.addRule(ALIGN_PARENT_START);
        else
            myScoreParams.addRule(FeoGraphicsHelper.isRTL(context) ? ALIGN_PARENT_RIGHT : ALIGN_PARENT_LEFT);
        // setMargins takes absolute left/top/right/bottom, so in RTL the outer gap must go on the
        // right, where the start edge is.
        if (FeoGraphicsHelper.isRTL(context)) {
            myScoreParams.setMargins(0, 0, margin, margin);
        } else {
            myScoreParams.setMargins(margin, 0, 0, margin);
        }
        addView(myScore, myScoreParams);
        // GameStatusTable.getLatestScoreDots finds this row by this id. The opponent's row uses
        // ScoreDot.OPPONENT_SCORE_ID.
        myScore.setId(ScoreDot.MY_SCORE_ID);
        // Records that the user's row exists; protected so subclasses can read it.
        myDotsAreShowing = true;
    }

    private void addOpponentScoreView(Context context, int margin) {
        LinearLayout opponentScore = createDotRow(context, true);
        LayoutParams opponentScoreParams = scoreParams();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
            opponentScoreParams.addRule(ALIGN_PARENT_END);
        else
            opponentScoreParams.addRule(FeoGraphicsHelper.isRTL(context) ? ALIGN_PARENT_LEFT : ALIGN_PARENT_RIGHT);
        // Mirror of addMyScoreView: the outer gap is on the left in RTL and on the right
        // otherwise.
        if (FeoGraphicsHelper.isRTL(context)) {
            opponentScoreParams.setMargins(margin, 0, 0, margin);
        } else {
            opponentScoreParams.setMargins(0, 0, margin, margin);
        }
        addView(opponentScore, opponentScoreParams);
        opponentScore.setId(ScoreDot.OPPONENT_SCORE_ID);
        opponentDotsAreShowing = true;
    }

    /**
     * Height follows DOT_SCALE and width covers three dots: with a 66 px height and a dot aspect
     * ratio of 1.0 the box is 198 px wide.
     */
    private void addOpponentHiddenAnswers(Context context, int margin) {
        final int hiddenDotsHeight = (int) (rowHeight * DOT_SCALE);
        final int hiddenDotsWidth = (int) (hiddenDotsHeight * ((float) 3 * ScoreDot.getAspectRatio(context)));
        final FeoAutoFitTextView2 hiddenAnswerTextView = new FeoAutoFitTextView2(context);
        LayoutParams textViewParams = new LayoutParams(hiddenDotsWidth, hiddenDotsHeight);
        textViewParams.addRule(ALIGN_PARENT_BOTTOM);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
            textViewParams.addRule(ALIGN_PARENT_END);
        else
            textViewParams.addRule(FeoGraphicsHelper.isRTL(context) ? ALIGN_PARENT_LEFT : ALIGN_PARENT_RIGHT);
        textViewParams.addRule(CENTER_VERTICAL);
        if (FeoGraphicsHelper.isRTL(context)) {
            textViewParams.setMargins(margin, 0, 0, margin);
        } else {
            textViewParams.setMargins(0, 0, margin, margin);
        }
        // The text is drawn over a background drawable that has no text of its own.
        final String hidden = context.getString(R.string.game_status_hidden);

        hiddenAnswerTextView.setBackgroundResource(R.drawable.game_hidden_dots_no_text);
        hiddenAnswerTextView.setTypeface(null, Typeface.BOLD);
        hiddenAnswerTextView.setText(hidden);
        hiddenAnswerTextView.setTextColor(ContextCompat.getColor(context, R.color.hiddenAnswerTextColor));
        hiddenAnswerTextView.setShadowLayer(1, 0.0f, 2.0f, Color
                .WHITE);
        hiddenAnswerTextView.setGravity(Gravity.CENTER);
        hiddenAnswerTextView.setLayoutParams(textViewParams);
        // Keep the text centered over the dots whenever the auto-fit size changes
        hiddenAnswerTextView.setTextSizeListener(new FeoAutoFitTextView2.TextSizeListener() {
            @Override
            public void textSizeChanged(int textSize) {
                // Splits the leftover width evenly as side padding: a 198 px box holding 80 px of
                // text gets 59 px on each side.
                float textWidth = hiddenAnswerTextView.getPaint().measureText(hidden);
                ViewHelper.setPaddingCompat(hiddenAnswerTextView, (int) (hiddenDotsWidth / 2 - (textWidth / 2)), 0, (int) (hiddenDotsWidth / 2 - (textWidth / 2)), 0);
            }
        });
        // Uses the params set via setLayoutParams above, since none are passed here.
        addView(hiddenAnswerTextView);
    }

    /**
     * Returns a new instance on every call because addRule changes the params; WRAP_CONTENT lets
     * the dot row's children set its size.
     */
    private LayoutParams scoreParams() {
        LayoutParams scoreParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        scoreParams.addRule(ALIGN_PARENT_BOTTOM);
        return scoreParams;
    }

    /**
     * Builds one dot per question in list order, numbered from 1, reading either the opponent's or
     * the user's used question and answer. Each dot is DOT_SCALE of the row high and aspect-ratio
     * wide. Correct and wrong answers set both the look and the accessibility text; any other
     * answer only sets the "not answered" text.
     */
    private LinearLayout createDotRow(Context context, boolean forOpponent) {
        LinearLayout dotRow = new LinearLayout(context);
        int dotHeight = (int) (rowHeight * DOT_SCALE);
        int dotWidth = (int) (dotHeight * ScoreDot.getAspectRatio(context));
        List<Question> questions = round.getChosenQuestionSet().getQuestions();
        int index = 1;
        String accessibilityCorrect = context.getResources().getString(R.string.write_placeholder_correct);
        String accessibilityWrong = context.getResources().getString(R.string.write_missing_wrong);
        String accessibilityNotAnswered = context.getResources().getString(R.string.game_q_not_answered);
        for (Question question : questions) {
            Question usedQuestion;
            QkUserAnswer ans;
            if (forOpponent) {
                usedQuestion = question.getOpponentUsedQuestion();
                ans = question.getOpponentAnswer();
            } else {
                usedQuestion = question.getMyUsedQuestion();
                ans = question.getMyAnswer();
            }
            // 5% of the dot width (66 → 3 px) is added as a start margin before every dot except
            // the first.
            int sideMargin = (int) (dotWidth * 0.05);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(dotWidth, dotHeight);
            if (index != 1) {
                ViewHelper.setMarginCompat(getContext(), lp, sideMargin, 0, 0, 0);
            }

            ScoreDotContainer dotContainer = new ScoreDotContainer(context);
            GameStatusScoreDot dot = new GameStatusScoreDot(context, usedQuestion, index, user, opponent, forOpponent);
            dotContainer.setScoreDot(dot);

            // ans is dereferenced directly, so both answer getters must return an object even for
            // unanswered questions.
            if (ans.isCorrect()) {
                dot.setCorrect();
                dot.setContentDescription(accessibilityCorrect);
            } else if (ans.isWrong()) {
                dot.setWrong();
                dot.setContentDescription(accessibilityWrong);
            } else {
                dot.setContentDescription(accessibilityNotAnswered);
            }

            dotRow.addView(dotContainer, lp);
            index++;

            // A video explanation takes precedence over a text one; an empty explanation adds no
            // marker.
            if (question.getExplanation().hasVideo()) {
                dot.setHasVideoExplanation();
            } else if (!question.getExplanation().isEmpty()) {
                dot.setHasRegularExplanation();
            }
        }

        return dotRow;
    }

    /**
     * Aspect ratio of the row background; GameStatusTable uses it to turn row height into row
     * width.
     */
    public static float getAspectRatio(Context context) {
        return FeoGraphicsHelper.getAspectRatio(context, R.drawable.game_rond_table);
    }

    /**
     * Single line, ellipsised at the end, with auto-fit text capped at font_size_medium.
     */
    protected TextView getTurnTextView(Context context, String string) {
        FeoAutoFitTextView2 text = new FeoAutoFitTextView2(context);
        int textSize = FeoGraphicsHelper.getStyledAttributePixelSize(context, R.attr.font_size_medium);
        text.setMaxSize(textSize);
        text.setText(string);
        text.setSingleLine();
        text.setEllipsize(TextUtils.TruncateAt.END);
        text.setGravity(Gravity.CENTER);
        text.setTypeface(FeoGraphicsHelper.getDefaultFont(context));
        FeoGraphicsHelper.addMiguelStyle2(text);
        return text;
    }

    public void addOpponentTurnText(Context context) {
        String string = context.getResources().getString(R.string.game_playing);
        // Timing out takes precedence over giving up; otherwise the "playing" text is shown.
        if (game.opponentTimedOut()) {
            string = context.getResources().getString(R.string.timed_out);
        } else if (game.opponentGaveUp()) {
            string = context.getResources().getString(R.string.gave_up);
        }

        int statusTextWidth = statusTextWidth();
        TextView opponentTextView = getTurnTextView(context, string);

        // The text fills the area below the header: a 120 px row gives a 49 px top margin and a 71
        // px height at the end edge.
        int topMargin = (int) (rowHeight * TURN_TEXT_TOP_MARGIN_SCALE);
        LayoutParams lp = new LayoutParams(statusTextWidth, rowHeight - topMargin);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
            lp.addRule(ALIGN_PARENT_END);
        else
            lp.addRule(FeoGraphicsHelper.isRTL(context) ? ALIGN_PARENT_LEFT : ALIGN_PARENT_RIGHT);
        ViewHelper.setMarginCompat(context, lp, 0, topMargin, 0, 0);
        addView(opponentTextView, lp);
    }

    /**
     * Casts only at the end, so 120 px gives 307 rather than a value truncated in each step.
     */
    private int statusTextWidth() {
        return (int) (((float) rowHeight * TURN_TEXT_WIDTH_RATIO) * ROW_HEIGHT_WIDTH_RATIO);
    }

    public void addMyTurnText(Context context) {
        String string = context.getResources().getString(R.string.game_your_turn);
        if (game.youTimedOut()) {
            string = context.getResources().getString(R.string.timed_out);
        } else if (game.youGaveUp()) {
            string = context.getResources().getString(R.string.gave_up);
        }

        int statusTextWidth = statusTextWidth();
        TextView myTurnTextView = getTurnTextView(context, string);

        // Same size as the opponent's text, but no horizontal alignment rule is added, unlike
        // addOpponentTurnText.
        int topMargin = (int) (rowHeight * TURN_TEXT_TOP_MARGIN_SCALE);
        LayoutParams lp = new LayoutParams(statusTextWidth, rowHeight - topMargin);
        lp.setMargins(0, topMargin, 0, 0);
        addView(myTurnTextView, lp);
    }
}
