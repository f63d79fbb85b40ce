/*
 * Builds a coin-store reminder on top of a LifelinePopupView: a padded body with a centered
 * message and a green button, handed to the popup as its description view. Padding and text size
 * are fractions of the card width. show and hide fade the popup in and out over the shared
 * lifeline popup duration.
 */
package se.brisatra.quizkampen.act.game;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import se.brisatra.quizkampen.base.R;
import se.brisatra.quizkampen.helpers.FeoGraphicsHelper;
import se.brisatra.quizkampen.adapters.QkColorHelper;

/**
 * Shown between questions after a question was lost because a lifeline could not be afforded:
 * a popup that offers the coin store. Only its popup view is placed on screen.
 */
public class LifelineRemindBuyCoinsView {

    /**
     * The view to place in a layout, since this class is not itself a View.
     */
    public LifelinePopupView lifelinePopupView;
    /**
     * The store button, exposed with no click listener set here so the owner can attach the
     * action.
     */
    public View getMoreButton;

    public LifelineRemindBuyCoinsView(Context context, int cardWidth) {
        lifelinePopupView = new LifelinePopupView(context, cardWidth, QkColorHelper.colorFromResource(context, R.color.default_background));
        lifelinePopupView.setPopupTitle(context.getString(R.string.remind_buy_coins_title));

        // Padding is a twentieth of the card width, e.g. a 600 px card gives 30 px on every side
        // and 30 px above the button.
        int padding = cardWidth / 20;
        LinearLayout body = new LinearLayout(context);
        body.setOrientation(LinearLayout.VERTICAL);
        body.setPadding(padding, padding, padding, padding);
        body.setBackgroundDrawable(lifelinePopupView.popupBackground);

        TextView text = new TextView(context);
        text.setText(R.string.remind_buy_coins_text);
        text.setGravity(Gravity.CENTER);
        text.setTypeface(FeoGraphicsHelper.getDefaultFont(context));
        // Text size in pixels is 5% of the card width, so 30 px for a 600 px card.
        text.setTextSize(TypedValue.COMPLEX_UNIT_PX, cardWidth * 0.05f);
        text.setTextColor(Color.WHITE);
        body.addView(text, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        Button button = new Button(context);
        button.setText(R.string.remind_buy_coins_button);
        button.setTextColor(Color.WHITE);
        button.setBackgroundResource(R.drawable.green_button_selector);
        LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        buttonParams.setMargins(0, padding, 0, 0);
        body.addView(button, buttonParams);
        getMoreButton = button;

        lifelinePopupView.addDescriptionView(body);
    }

    public void show() {
        lifelinePopupView.setVisibility(View.VISIBLE);
        // bringToFront keeps the popup above sibling views that were added to the parent after it.
        lifelinePopupView.bringToFront();
        AlphaAnimation fade = new AlphaAnimation(0f, 1f);
        fade.setDuration(AnswerQuestionView.LIFELINE_POPUP_ANIMATION_DURATION);
        lifelinePopupView.startAnimation(fade);
    }

    public void hide() {
        // Returns early when already hidden, so a second hide starts no fade on a view that is
        // gone.
        if (lifelinePopupView.getVisibility() != View.VISIBLE) {
            return;
        }
        AlphaAnimation fade = new AlphaAnimation(1f, 0f);
        fade.setDuration(AnswerQuestionView.LIFELINE_POPUP_ANIMATION_DURATION);
        lifelinePopupView.startAnimation(fade);
        // Visibility switches at once, but a parent still draws a child with a running animation,
        // so the fade stays visible until it ends.
        lifelinePopupView.setVisibility(View.GONE);
    }
}
