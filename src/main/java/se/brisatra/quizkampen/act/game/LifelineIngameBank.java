/*
 * Draws a pill-shaped panel with a coin icon and the balance, sized from the card width, and keeps
 * one ValueAnimator for counting the balance between two values. updateCoinsGUI and doCoinRazzle
 * both cancel that animator before they write, so an old count stops updating the text.
 * setNotAfford blinks the amount in a warning colour. The warning triangle is built once and kept
 * until removed; later adds only replace its click listener. width and height are public so a
 * parent can size this view's layout params.
 */
package se.brisatra.quizkampen.act.game;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.support.v4.content.ContextCompat;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import se.brisatra.quizkampen.base.R;
import se.brisatra.quizkampen.helpers.FeoGraphicsHelper;
import se.brisatra.quizkampen.helpers.QkSettingsHelper;
import se.brisatra.quizkampen.models.User;

/**
 * The player's coin balance: a coin and the amount, which counts up or down when coins are spent
 * or granted. A warning triangle shows when purchases could not be synced; tapping it retries.
 */
public class LifelineIngameBank extends FrameLayout {

    public int width;
    public int height;

    private final TextView coinsText;
    private final LinearLayout content;
    private ImageView warningTriangle;
    private ValueAnimator razzle;

    public LifelineIngameBank(Context context, int cardWidth) {
        super(context);
        // Panel is 32% of the card width, and its height 32% of that, e.g. a 400 px card gives 128
        // by 40 px.
        width = (int) (cardWidth * 0.32f);
        height = (int) (width * 0.32f);

        GradientDrawable background = new GradientDrawable();
        background.setColor(ContextCompat.getColor(context, R.color.lifeline_bank_background));
        // A corner radius of half the height rounds both ends fully into a pill.
        background.setCornerRadius(height / 2f);

        content = new LinearLayout(context);
        content.setOrientation(LinearLayout.HORIZONTAL);
        content.setGravity(Gravity.CENTER_VERTICAL);
        content.setBackgroundDrawable(background);
        // Start padding is a sixth of the height and end padding a quarter: 6 and 10 px at height
        // 40.
        content.setPadding(height / 6, 0, height / 4, 0);

        ImageView coin = new ImageView(context);
        coin.setImageResource(R.drawable.coins_1);
        coin.setScaleType(ImageView.ScaleType.FIT_CENTER);
        // The coin is a square of 80% of the height, 32 px at height 40.
        content.addView(coin, new LinearLayout.LayoutParams((int) (height * 0.8f), (int) (height * 0.8f)));

        coinsText = new TextView(context);
        coinsText.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
        coinsText.setSingleLine();
        coinsText.setTextSize(TypedValue.COMPLEX_UNIT_PX, height * 0.55f);
        coinsText.setTypeface(FeoGraphicsHelper.getBoldFont(context));
        coinsText.setTextColor(ContextCompat.getColor(context, R.color.lifeline_bank_text));
        // Zero width with weight 1 gives the amount all the room the coin and padding leave, with
        // the text at its end.
        content.addView(coinsText, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1f));

        addView(content, new LayoutParams(width, height));
    }

    public void updateCoinsGUI(User user, QkSettingsHelper qkSettingsHelper) {
        // Stops a running count so its next frame can't replace the balance written below.
        if (razzle != null) {
            razzle.cancel();
        }
        setCoins(user.getCurrentCoins(getContext(), qkSettingsHelper));
    }

    private void setCoins(long coins) {
        coinsText.setText(String.valueOf(coins));
        // The spoken form puts the number inside the coin string, not just the digits.
        coinsText.setContentDescription(getContext().getString(R.string.lifeline_coins_x, coins));
    }

    /**
     * Counts the shown balance from one value to another over ms milliseconds.
     */
    public void doCoinRazzle(int ms, final long from, final long to) {
        if (razzle != null) {
            razzle.cancel();
        }
        // Shows the start value at once, before the first frame.
        setCoins(from);
        razzle = ValueAnimator.ofFloat(0f, 1f);
        razzle.setDuration(ms);
        razzle.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float f = (Float) animation.getAnimatedValue();
                // Linear and rounded: from 100 to 40 at f = 0.5 shows 100 + round(-60 * 0.5) = 70,
                // and f = 1 lands on the target.
                setCoins(from + Math.round((to - from) * f));
            }
        });
        razzle.start();
    }

    /**
     * Flashes the balance to show the lifeline costs more than it.
     */
    public void setNotAfford() {
        // onAnimationEnd restores the normal colour, so the warning colour lasts only as long as
        // the blink.
        coinsText.setTextColor(ContextCompat.getColor(getContext(), R.color.lifelineCostColor));
        AlphaAnimation blink = new AlphaAnimation(1f, 0.2f);
        blink.setDuration(150);
        blink.setRepeatMode(Animation.REVERSE);
        // Five repeats after the first pass give six 150 ms passes, 900 ms in all: three dims and
        // three returns to full.
        blink.setRepeatCount(5);
        blink.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                coinsText.setTextColor(ContextCompat.getColor(getContext(), R.color.lifeline_bank_text));
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        coinsText.startAnimation(blink);
    }

    public void addWarningTriangle(View.OnClickListener retryListener) {
        // Built only on the first call; later calls only swap the retry listener.
        if (warningTriangle == null) {
            warningTriangle = new ImageView(getContext());
            warningTriangle.setImageResource(R.drawable.warning_triangle);
            warningTriangle.setContentDescription(getContext().getString(R.string.lifeline_sync_failed));
            // A square as tall as the panel at the start edge, laid over the coin side of the
            // panel.
            LayoutParams params = new LayoutParams(height, height);
            params.gravity = Gravity.START | Gravity.CENTER_VERTICAL;
            addView(warningTriangle, params);
        }
        warningTriangle.setOnClickListener(retryListener);
    }

    public void removeWarningTriangle() {
        if (warningTriangle != null) {
            removeView(warningTriangle);
            // Nulled so the next addWarningTriangle builds a new one.
            warningTriangle = null;
        }
    }

    public void animateIn() {
        setVisibility(VISIBLE);
        AlphaAnimation fade = new AlphaAnimation(0f, 1f);
        fade.setDuration(AnswerQuestionView.ANIMATION_DURATION);
        startAnimation(fade);
    }

    public void animateOut() {
        // Skips the fade when the view is already hidden or gone.
        if (getVisibility() != VISIBLE) {
            return;
        }
        AlphaAnimation fade = new AlphaAnimation(1f, 0f);
        fade.setDuration(AnswerQuestionView.ANIMATION_DURATION);
        startAnimation(fade);
        // Hidden right away; the running animation is still drawn, so the fade shows.
        setVisibility(INVISIBLE);
    }
}
