package se.brisatra.quizkampen.act.game;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.GradientDrawable;
import android.support.v4.content.ContextCompat;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.CycleInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.Locale;

import se.brisatra.quizkampen.base.R;
import se.brisatra.quizkampen.helpers.FeoGraphicsHelper;
import se.brisatra.quizkampen.modelinterfaces.Alternative;

/**
 * One answer button. The button holds a sliding container, and the container holds the clickable
 * background view with the alternative text, so the clicked view's grandparent is the button.
 */
public class AlternativeButton extends FrameLayout {

    private static final int ANIMATION_DURATION = 300;
    private static final int SHAKE_DURATION = AnswerQuestionView.EXPLODE_ANIMATION_TIME;
    private static final int BLINK_DURATION = 150;
    private static final int BLINK_REPEATS = 7;

    public interface LifelineShakeAnimationListener {
        void shakeFinished(AlternativeButton altBtn);
    }

    /**
     * Set when the 50/50 lifeline has blown this alternative away.
     */
    public boolean lifeline5050Removed;

    private final FrameLayout container;
    private final FrameLayout backgroundView;
    private final TextView alternativeText;
    private final TextView statsText;
    private final View statsBar;
    private final ImageView statsFlag;
    private final GradientDrawable background;
    private final int strokeWidth;

    private AnimationDirection direction = AnimationDirection.LEFT;
    private Alternative alternative;
    private boolean opponentPick;
    private boolean guarded;
    private boolean lifelineGuardedSelected;
    private boolean lit;
    private boolean showFlagOnStats;
    private ImageView crackAnimationView;

    public AlternativeButton(Context context, Rect margins, int circleRadius, int cardWidth, boolean showFlagOnStats) {
        super(context);
        this.showFlagOnStats = showFlagOnStats;
        setClipChildren(false);

        container = new FrameLayout(context);
        container.setClipChildren(false);
        LayoutParams containerParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        containerParams.setMargins(margins.left, margins.top, margins.right, margins.bottom);
        addView(container, containerParams);

        strokeWidth = Math.max(2, cardWidth / 100);
        background = new GradientDrawable();
        background.setCornerRadius(cardWidth * 0.03f);

        backgroundView = new FrameLayout(context);
        backgroundView.setClickable(true);
        backgroundView.setBackgroundDrawable(background);
        container.addView(backgroundView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        statsBar = new View(context);
        statsBar.setBackgroundColor(ContextCompat.getColor(context, R.color.alternative_stats_bar));
        statsBar.setVisibility(View.GONE);
        LayoutParams barParams = new LayoutParams(0, LayoutParams.MATCH_PARENT);
        barParams.gravity = Gravity.START | Gravity.TOP;
        backgroundView.addView(statsBar, barParams);

        alternativeText = new TextView(context);
        alternativeText.setGravity(Gravity.CENTER);
        alternativeText.setTypeface(FeoGraphicsHelper.getBoldFont(context));
        alternativeText.setTextSize(TypedValue.COMPLEX_UNIT_PX, cardWidth * 0.045f);
        alternativeText.setMaxLines(3);
        int textPadding = cardWidth / 40;
        alternativeText.setPadding(textPadding, textPadding, textPadding, textPadding);
        backgroundView.addView(alternativeText, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        GradientDrawable circle = new GradientDrawable();
        circle.setShape(GradientDrawable.OVAL);
        circle.setColor(ContextCompat.getColor(context, R.color.alternative_stats_circle));
        statsText = new TextView(context);
        statsText.setGravity(Gravity.CENTER);
        statsText.setTextColor(Color.WHITE);
        statsText.setTextSize(TypedValue.COMPLEX_UNIT_PX, circleRadius * 0.7f);
        statsText.setBackgroundDrawable(circle);
        statsText.setVisibility(View.GONE);
        LayoutParams circleParams = new LayoutParams(circleRadius * 2, circleRadius * 2);
        circleParams.gravity = Gravity.END | Gravity.TOP;
        container.addView(statsText, circleParams);

        statsFlag = new ImageView(context);
        statsFlag.setImageResource(R.drawable.flag_with_pole);
        statsFlag.setScaleType(ImageView.ScaleType.FIT_CENTER);
        statsFlag.setVisibility(View.GONE);
        LayoutParams flagParams = new LayoutParams(circleRadius, circleRadius * 2);
        flagParams.gravity = Gravity.START | Gravity.TOP;
        container.addView(statsFlag, flagParams);

        // Hidden until animateIn.
        container.setVisibility(View.INVISIBLE);
        applyLook();
    }

    public View getAlternativeBackgroundView() {
        return backgroundView;
    }

    public ImageView getCrackAnimationView() {
        return crackAnimationView;
    }

    public void setDirection(AnimationDirection direction) {
        this.direction = direction;
    }

    /**
     * Params that cover this button inside the AlternativeButtons frame, given the top-left of
     * the row that holds it.
     */
    public FrameLayout.LayoutParams getAlternativeParams(int left, int top) {
        LayoutParams lp = (LayoutParams) container.getLayoutParams();
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(container.getWidth(), container.getHeight());
        params.gravity = Gravity.LEFT | Gravity.TOP;
        params.setMargins(left + getLeft() + lp.leftMargin, top + getTop() + lp.topMargin, 0, 0);
        return params;
    }

    public void animateIn() {
        container.clearAnimation();
        container.setVisibility(View.VISIBLE);
        if (lifeline5050Removed) {
            return;
        }
        float from = direction == AnimationDirection.LEFT ? -1f : 1f;
        AnimationSet set = new AnimationSet(true);
        set.addAnimation(new TranslateAnimation(Animation.RELATIVE_TO_SELF, from, Animation.RELATIVE_TO_SELF, 0,
                Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0));
        set.addAnimation(new AlphaAnimation(0f, 1f));
        set.setDuration(ANIMATION_DURATION);
        container.startAnimation(set);
    }

    public void animateOut() {
        stopBlinking();
        if (container.getVisibility() != View.VISIBLE) {
            return;
        }
        float to = direction == AnimationDirection.LEFT ? -1f : 1f;
        AnimationSet set = new AnimationSet(true);
        set.addAnimation(new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, to,
                Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0));
        set.addAnimation(new AlphaAnimation(1f, 0f));
        set.setDuration(ANIMATION_DURATION);
        container.startAnimation(set);
        container.setVisibility(View.INVISIBLE);
    }

    /**
     * Back to a plain, enabled button before a new alternative is shown.
     */
    public void resetButton() {
        stopBlinking();
        lifeline5050Removed = false;
        guarded = false;
        lifelineGuardedSelected = false;
        lit = false;
        opponentPick = false;
        setSelected(false);
        backgroundView.setEnabled(true);
        backgroundView.setVisibility(View.VISIBLE);
        statsText.setVisibility(View.GONE);
        statsBar.setVisibility(View.GONE);
        statsFlag.setVisibility(View.GONE);
        container.setTranslationX(0);
        applyLook();
    }

    public void changeAlternative(Alternative alternative, boolean isOpponentPick) {
        this.alternative = alternative;
        this.opponentPick = isOpponentPick;
        String text = alternative.getAlternative();
        alternativeText.setText(text);
        backgroundView.setContentDescription(text);
    }

    public Alternative getAlternative() {
        return alternative;
    }

    public boolean isCorrect() {
        return alternative != null && alternative.isCorrectAnswer();
    }

    /**
     * Shows what share of players chose this alternative; the bar is scaled against the largest
     * share, and the circle shows the percentage. rank 3 is the most chosen one.
     */
    public void setStats(int percent, int max, int rank) {
        statsText.setText(String.format(Locale.ENGLISH, "%d%%", percent));
        statsText.setVisibility(View.VISIBLE);
        if (showFlagOnStats) {
            statsFlag.setVisibility(View.VISIBLE);
        }
        int width = backgroundView.getWidth();
        LayoutParams barParams = (LayoutParams) statsBar.getLayoutParams();
        barParams.width = max <= 0 ? 0 : (int) (width * (percent / (float) max));
        statsBar.setLayoutParams(barParams);
        statsBar.setAlpha(0.35f + 0.15f * rank);
        statsBar.setVisibility(View.VISIBLE);
    }

    public void setGuarded(boolean guarded) {
        this.guarded = guarded;
        applyLook();
    }

    public boolean isLifelineGuardedSelected() {
        return lifelineGuardedSelected;
    }

    public void setLifelineGuardedSelected(boolean selected) {
        lifelineGuardedSelected = selected;
        applyLook();
    }

    @Override
    public void setSelected(boolean selected) {
        super.setSelected(selected);
        if (background != null) {
            applyLook();
        }
    }

    /**
     * Shows whether the picked alternative was right.
     */
    public void lightUp() {
        lit = true;
        applyLook();
    }

    public void setCorrect() {
        stopBlinking();
        lit = true;
        applyLook();
    }

    public void startBlinking() {
        startBlinking(null);
    }

    /**
     * Marks the button as the correct one and blinks it; the runnable runs when blinking ends.
     */
    public void startBlinking(final Runnable onFinished) {
        lit = true;
        applyLook();
        AlphaAnimation blink = new AlphaAnimation(1f, 0.3f);
        blink.setDuration(BLINK_DURATION);
        blink.setRepeatMode(Animation.REVERSE);
        blink.setRepeatCount(BLINK_REPEATS);
        blink.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                if (onFinished != null) {
                    onFinished.run();
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        backgroundView.startAnimation(blink);
    }

    public void stopBlinking() {
        Animation animation = backgroundView.getAnimation();
        if (animation != null) {
            animation.setAnimationListener(null);
            backgroundView.clearAnimation();
        }
    }

    /**
     * Shakes the button. With crack set, the alternative is removed by the 50/50 lifeline: it is
     * marked, hidden and the listener is told, so it can play the crack animation in crackView.
     */
    public void shake(final boolean crack, ImageView crackView, final LifelineShakeAnimationListener listener) {
        if (crack) {
            crackAnimationView = crackView;
            lifeline5050Removed = true;
            backgroundView.setEnabled(false);
        }
        TranslateAnimation shake = new TranslateAnimation(0, getWidth() * 0.04f + 1, 0, 0);
        shake.setInterpolator(new CycleInterpolator(5));
        shake.setDuration(SHAKE_DURATION);
        shake.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                if (crack) {
                    container.setVisibility(View.INVISIBLE);
                    if (listener != null) {
                        listener.shakeFinished(AlternativeButton.this);
                    }
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        container.startAnimation(shake);
    }

    private void applyLook() {
        Context c = getContext();
        int fill;
        int textColor;
        if (lit) {
            fill = ContextCompat.getColor(c, isCorrect() ? R.color.alternative_correct : R.color.alternative_wrong);
            textColor = Color.WHITE;
        } else if (lifelineGuardedSelected || isSelected()) {
            fill = ContextCompat.getColor(c, R.color.alternative_selected);
            textColor = ContextCompat.getColor(c, R.color.alternative_text);
        } else {
            fill = ContextCompat.getColor(c, R.color.alternative_normal);
            textColor = ContextCompat.getColor(c, R.color.alternative_text);
        }
        background.setColor(fill);
        background.setStroke(guarded ? strokeWidth : 0, ContextCompat.getColor(c, R.color.alternative_guarded));
        alternativeText.setTextColor(textColor);
    }
}
