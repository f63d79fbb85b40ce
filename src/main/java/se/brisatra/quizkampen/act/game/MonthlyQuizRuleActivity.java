/*
 * Lays out its page in code: a title, the rules text in a scroll view that takes the remaining
 * height, a "don't show again" box and a play button. The quiz id and user id arrive as intent
 * extras and are passed on to GameActivity together with the monthly quiz game type. Pressing play
 * first saves the box to settings, then starts the game screen and finishes this activity, so
 * pressing back does not return to the rules.
 */
package se.brisatra.quizkampen.act.game;

import android.content.Intent;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import se.brisatra.quizkampen.act.base.QkBackgroundActivity;
import se.brisatra.quizkampen.act.gametable.GameTableActivity;
import se.brisatra.quizkampen.base.R;
import se.brisatra.quizkampen.database.DatabaseHandler;
import se.brisatra.quizkampen.helpers.DpHelper;
import se.brisatra.quizkampen.helpers.FeoGraphicsHelper;
import se.brisatra.quizkampen.helpers.QkSettingsHelper;
import se.brisatra.quizkampen.models.monthlyquiz.QkMonthlyQuiz;

/**
 * Shows the monthly quiz rules, then opens the quiz. Ticking the box stops the game table from
 * showing the rules before the quiz again.
 */
public class MonthlyQuizRuleActivity extends QkBackgroundActivity {

    /**
     * Intent extra key for the quiz id, which is forwarded to the game screen as its game id.
     */
    public static final String KEY_QUIZ_ID = "quiz_id";

    private long quizId;
    private long userId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Missing extras default to 0.
        quizId = getIntent().getLongExtra(KEY_QUIZ_ID, 0);
        userId = getIntent().getLongExtra(DatabaseHandler.KEY_USER_ID, 0);

        // 16 dp in pixels, used around the page and above and below the rules text.
        int padding = DpHelper.asIntPixels(16, this);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(padding, padding, padding, padding);

        TextView title = new TextView(this);
        title.setText(R.string.monthly_quiz_rules);
        title.setGravity(Gravity.CENTER);
        title.setTypeface(FeoGraphicsHelper.getBoldFont(this));
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24);
        FeoGraphicsHelper.addMiguelStyle1(title);
        root.addView(title, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        ScrollView scroll = new ScrollView(this);
        TextView rules = new TextView(this);
        rules.setText(R.string.monthly_quiz_rules_text);
        rules.setTypeface(FeoGraphicsHelper.getDefaultFont(this));
        rules.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        rules.setTextColor(0xFFFFFFFF);
        rules.setPadding(0, padding, 0, padding);
        scroll.addView(rules);
        // A height of 0 with weight 1 gives the scroll view all the height left over, so the
        // title, box and button stay on screen even with long rules.
        root.addView(scroll, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));

        final CheckBox dontShowAgain = new CheckBox(this);
        dontShowAgain.setText(R.string.monthly_quiz_rules_dont_show);
        dontShowAgain.setTextColor(0xFFFFFFFF);
        // The box starts checked when settings say the rules are no longer shown, so it reflects
        // the stored choice.
        dontShowAgain.setChecked(!QkSettingsHelper.shouldShowMonthlyQuizRules(this));
        root.addView(dontShowAgain, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        Button play = new Button(this);
        play.setText(R.string.monthly_quiz_rules_play);
        play.setBackgroundResource(R.drawable.green_button_selector);
        play.setTextColor(0xFFFFFFFF);
        play.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The stored setting is the negation of the box, so checked means don't show. It
                // is saved only on play; leaving by back saves nothing.
                QkSettingsHelper.setShouldShowMonthlyQuizRules(MonthlyQuizRuleActivity.this, !dontShowAgain.isChecked());
                openQuiz();
            }
        });
        root.addView(play, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        setContentView(root);
    }

    /**
     * Opened from the quiz's own status screen, the game screen below is reused instead of a
     * second one being stacked.
     */
    private void openQuiz() {
        Intent gameIntent = new Intent(this, GameActivity.class);
        gameIntent.putExtra(DatabaseHandler.KEY_GAME_ID, quizId);
        gameIntent.putExtra(DatabaseHandler.KEY_USER_ID, userId);
        // The game type is passed as a Class object, which goes into the intent as a Serializable
        // extra.
        gameIntent.putExtra(GameTableActivity.INTENT_KEY_GAME_TYPE, QkMonthlyQuiz.class);
        // With CLEAR_TOP and SINGLE_TOP, a GameActivity already in the task has the activities
        // above it closed and receives this intent in onNewIntent instead of being created again.
        gameIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(gameIntent);
        // Finishing takes the rules screen off the back stack.
        finish();
    }
}
