/*
 * Builds a vertical column: a header, the opponent's name, then one rounded button per question
 * set of the round, colored and labeled by the set's category. animateViewsIn slides the buttons
 * in from the right with a stagger. A tap goes to categoryChosen, which accepts only the first
 * choice, stores the set on the round, plays a sound and fades the whole view out, then tells the
 * hosting GameActivity the view is off screen. cleanView drops the round and the listeners, so
 * later taps and a late fade end do nothing.
 */
package se.brisatra.quizkampen.act.game;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

import se.brisatra.quizkampen.base.R;
import se.brisatra.quizkampen.helpers.FeoGraphicsHelper;
import se.brisatra.quizkampen.sound.SoundHandler;

/**
 * Category choice of the enterprise product: the round's categories as a column of buttons. A
 * choice is stored on the round before the view leaves and tells the game screen.
 */
public class LinearChooseCategoryView extends LinearLayout implements CleanableView {

    /**
     * Milliseconds for each button's slide and for the fade-out, and four times the stagger step.
     */
    private static final int ANIMATION_DURATION = 400;

    /**
     * Becomes null in cleanView; categoryChosen and the fade-end callback both check it.
     */
    private QkRound round;
    private final ArrayList<View> categoryButtons = new ArrayList<>();
    /**
     * Set by the first accepted choice, so repeated taps cannot store a second set.
     */
    private boolean chosen;

    public LinearChooseCategoryView(Context context, int screenWidth, int screenHeight, String opponentName, QkRound round) {
        super(context);
        this.round = round;
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER_HORIZONTAL);
        // The top padding is 8% of the screen height.
        setPadding(0, (int) (screenHeight * 0.08f), 0, 0);

        // The header, the name and every button share a width of 80% of the screen.
        int textWidth = (int) (screenWidth * 0.8f);
        TextView header = new TextView(context);
        header.setText(R.string.game_choose_cat_vs);
        header.setGravity(Gravity.CENTER);
        header.setTypeface(FeoGraphicsHelper.getBoldFont(context));
        header.setTextSize(TypedValue.COMPLEX_UNIT_PX, screenHeight * 0.035f);
        FeoGraphicsHelper.addMiguelStyle1(header);
        addView(header, new LayoutParams(textWidth, LayoutParams.WRAP_CONTENT));

        TextView name = new TextView(context);
        name.setText(opponentName);
        name.setGravity(Gravity.CENTER);
        name.setSingleLine();
        name.setTypeface(FeoGraphicsHelper.getBoldFont(context));
        name.setTextSize(TypedValue.COMPLEX_UNIT_PX, screenHeight * 0.045f);
        FeoGraphicsHelper.addMiguelStyle1(name);
        LayoutParams nameParams = new LayoutParams(textWidth, LayoutParams.WRAP_CONTENT);
        nameParams.setMargins(0, 0, 0, (int) (screenHeight * 0.05f));
        addView(name, nameParams);

        // Buttons are 10% of the screen height, with text at 35%, corners at 20% and gaps at a
        // quarter of that; for 1920 px this is 192 px, 67.2 px, 38.4 px and 48 px.
        int buttonHeight = (int) (screenHeight * 0.1f);
        // One button per set, in the round's list order.
        for (final QkQuestionSet set : round.getQuestionSets()) {
            TextView button = new TextView(context);
            // The category comes from the set's first question, so each set needs at least one
            // question here.
            button.setText(set.getCategory().getName(context));
            button.setGravity(Gravity.CENTER);
            button.setTextColor(Color.WHITE);
            button.setTypeface(FeoGraphicsHelper.getBoldFont(context));
            button.setTextSize(TypedValue.COMPLEX_UNIT_PX, buttonHeight * 0.35f);
            GradientDrawable background = new GradientDrawable();
            background.setColor(set.getCategory().getColorFromPredefinedDefinition(context));
            background.setCornerRadius(buttonHeight * 0.2f);
            button.setBackgroundDrawable(background);
            button.setClickable(true);
            button.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    categoryChosen(set);
                }
            });
            LayoutParams params = new LayoutParams(textWidth, buttonHeight);
            params.setMargins(0, 0, 0, buttonHeight / 4);
            addView(button, params);
            categoryButtons.add(button);
        }
    }

    public void animateViewsIn() {
        int offset = 0;
        for (View button : categoryButtons) {
            // Each button starts one parent width to the right and ends in its own place, with y
            // unchanged.
            TranslateAnimation in = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, 1f, Animation.RELATIVE_TO_SELF, 0f,
                    Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0f);
            in.setDuration(ANIMATION_DURATION);
            in.setStartOffset(offset);
            button.startAnimation(in);
            // Each next button starts 100 ms (400 / 4) later, so with three buttons the last one
            // starts at 200 ms and lands at 600 ms.
            offset += ANIMATION_DURATION / 4;
        }
    }

    /**
     * The set is stored before the view leaves, so the answer screen finds it.
     */
    private void categoryChosen(QkQuestionSet set) {
        // Ignores taps after the first choice or after cleanView.
        if (chosen || round == null) {
            return;
        }
        chosen = true;
        // The set is stored before the fade, so it is already on the round when the game screen is
        // told the view has left.
        round.setChosenQuestionSet(set);
        SoundHandler.getInstance(getContext()).playSound(getContext(), 1);
        AlphaAnimation out = new AlphaAnimation(1f, 0f);
        out.setDuration(ANIMATION_DURATION);
        // fillAfter keeps the view transparent after the fade instead of letting it snap back to
        // visible.
        out.setFillAfter(true);
        out.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Checked again because cleanView may run during the 400 ms fade; the call also
                // needs the view's context to be a GameActivity.
                if (round != null && getContext() instanceof GameActivity) {
                    ((GameActivity) getContext()).viewAnimatedOffScreen(LinearChooseCategoryView.this);
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        startAnimation(out);
    }

    @Override
    public void cleanView() {
        // With the round gone and the listeners cleared, the buttons no longer call back into this
        // view.
        round = null;
        for (View button : categoryButtons) {
            button.setOnClickListener(null);
        }
    }
}
