/*
 * Builds a vertical card: a title bar with rounded top corners, a centred single-line title and a
 * square close button at its end. Whatever addDescriptionView adds follows it at the same width.
 * All sizes come from the width passed in. The close button has no click action here; owners
 * attach one through popupCloseButton.
 */
package se.brisatra.quizkampen.act.game;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.support.v4.content.ContextCompat;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import se.brisatra.quizkampen.base.R;
import se.brisatra.quizkampen.helpers.FeoGraphicsHelper;

/**
 * A popup panel: a title bar with a close button, and below it the description views the owner
 * adds. popupBackground is the panel colour; owners put it behind their description views.
 */
public class LifelinePopupView extends LinearLayout {

    public View popupCloseButton;
    public int popupTitleHeight;
    public int popupWidth;
    public GradientDrawable popupBackground;

    private final TextView popupTitle;

    public LifelinePopupView(Context context, int width, int bgColor) {
        super(context);
        setOrientation(VERTICAL);
        // Clickable, so touches on the card are used here and don't pass to views behind it.
        setClickable(true);
        popupWidth = width;
        // The title bar is 14% of the width and the corner radius 3%: 56 px and 12 px on a 400 px
        // popup.
        popupTitleHeight = (int) (width * 0.14f);
        float radius = width * 0.03f;

        popupBackground = new GradientDrawable();
        popupBackground.setColor(bgColor);
        popupBackground.setCornerRadius(radius);

        FrameLayout titleBar = new FrameLayout(context);
        GradientDrawable titleBackground = new GradientDrawable();
        titleBackground.setColor(ContextCompat.getColor(context, R.color.popup_title_background));
        // Radii come in x/y pairs clockwise from top-left, so only the two top corners are
        // rounded.
        titleBackground.setCornerRadii(new float[]{radius, radius, radius, radius, 0, 0, 0, 0});
        titleBar.setBackgroundDrawable(titleBackground);

        popupTitle = new TextView(context);
        popupTitle.setGravity(Gravity.CENTER);
        popupTitle.setSingleLine();
        popupTitle.setTextColor(Color.WHITE);
        popupTitle.setTypeface(FeoGraphicsHelper.getBoldFont(context));
        // Title text is 45% of the bar height, about 25 px on a 56 px bar.
        popupTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, popupTitleHeight * 0.45f);
        titleBar.addView(popupTitle, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        View close = new View(context);
        close.setBackgroundResource(R.drawable.popup_close_selector);
        close.setContentDescription(context.getString(R.string.general_close));
        close.setClickable(true);
        // A square as tall as the bar, placed at its end edge over the full-width title.
        FrameLayout.LayoutParams closeParams = new FrameLayout.LayoutParams(popupTitleHeight, popupTitleHeight);
        closeParams.gravity = Gravity.END | Gravity.CENTER_VERTICAL;
        titleBar.addView(close, closeParams);
        popupCloseButton = close;

        addView(titleBar, new LayoutParams(width, popupTitleHeight));
    }

    public void setPopupTitle(String title) {
        popupTitle.setText(title);
    }

    public void addDescriptionView(View view) {
        // Each description view gets the popup width and wraps its height, stacked in the order
        // added under the title bar.
        addView(view, new LayoutParams(popupWidth, LayoutParams.WRAP_CONTENT));
    }
}
