/*
 * A clickable frame for one lifeline: an icon in the upper part and a bold cost label along the
 * bottom, sized from the given width and height, starting invisible. updateCost chooses between
 * "free" and the price from the player's free-lifeline counts. setNotAfford recolors the label and
 * makes it blink, and reset restores it. animateButtonIn and animateButtonOut slide the tab in
 * from, and out to, one own width to the right, enabling or disabling it.
 */
package se.brisatra.quizkampen.act.game;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import se.brisatra.quizkampen.base.R;
import se.brisatra.quizkampen.helpers.FeoGraphicsHelper;
import se.brisatra.quizkampen.models.QkLifelineViewData;

/**
 * A lifeline tab at the screen's end edge: the lifeline's icon and what it costs, or "free" while
 * the player has a free use of it.
 */
public class LifelineSideButton extends FrameLayout {

    /**
     * The lifeline this tab stands for: its type picks the icon, the name and the free-use slot,
     * and getCost supplies the price.
     */
    public QkLifelineViewData qkLifelineViewData;

    private final TextView costText;

    public LifelineSideButton(Context context, QkLifelineViewData qkLifelineViewData, int width, int height) {
        super(context);
        this.qkLifelineViewData = qkLifelineViewData;
        setBackgroundResource(R.drawable.powerup_button_alpha);
        setClickable(true);
        // The lifeline's name is the content description, so accessibility services have text to
        // read for this image-only tab.
        setContentDescription(context.getString(getNameRes(qkLifelineViewData.type)));

        ImageView icon = new ImageView(context);
        icon.setImageResource(QkLifelineViewData.getActiveTrimmedImage(qkLifelineViewData.type));
        icon.setScaleType(ImageView.ScaleType.FIT_CENTER);
        // The icon box is 70% of the width and 60% of the height, placed 8% of the height from the
        // top, e.g. 70×90 px starting 12 px down on a 100×150 px tab.
        LayoutParams iconParams = new LayoutParams((int) (width * 0.7f), (int) (height * 0.6f));
        iconParams.gravity = Gravity.CENTER_HORIZONTAL | Gravity.TOP;
        iconParams.topMargin = (int) (height * 0.08f);
        addView(icon, iconParams);

        costText = new TextView(context);
        costText.setGravity(Gravity.CENTER);
        costText.setSingleLine();
        costText.setTypeface(FeoGraphicsHelper.getBoldFont(context));
        // The label text is 20% of the height in a row 30% tall, so 30 px text in a 45 px row on a
        // 150 px tall tab.
        costText.setTextSize(TypedValue.COMPLEX_UNIT_PX, height * 0.2f);
        costText.setTextColor(ContextCompat.getColor(context, R.color.lifeline_bank_text));
        LayoutParams costParams = new LayoutParams(LayoutParams.MATCH_PARENT, (int) (height * 0.3f));
        costParams.gravity = Gravity.BOTTOM;
        addView(costText, costParams);
        // Starts invisible, and animateButtonIn is what shows it.
        setVisibility(INVISIBLE);
    }

    /**
     * Types 1 to 3 map to their own names, and every other value, 4 included, falls through to the
     * fourth name.
     */
    static int getNameRes(int type) {
        switch (type) {
            case 1:
                return R.string.lifeline_name_1;
            case 2:
                return R.string.lifeline_name_2;
            case 3:
                return R.string.lifeline_name_3;
            default:
                return R.string.lifeline_name_4;
        }
    }

    /**
     * Shows "free" while the list (indexed by type) holds a free use, else the price.
     */
    public void updateCost(ArrayList<Integer> myFreeLifelines) {
        int type = qkLifelineViewData.type;
        // Free needs a non-null list, an entry at the type's index and a count above zero. E.g.
        // type 2 with [0, 0, 1] is free, while with [0, 1] the index is missing and the price
        // shows.
        boolean free = myFreeLifelines != null && type < myFreeLifelines.size() && myFreeLifelines.get(type) > 0;
        if (free) {
            costText.setText(R.string.lifeline_free);
        } else {
            costText.setText(String.valueOf(qkLifelineViewData.getCost()));
        }
    }

    /**
     * Undoes setNotAfford by stopping the blink and restoring the normal label color, and
     * re-enables a tab that animateButtonOut disabled.
     */
    public void reset() {
        clearAnimation();
        setEnabled(true);
        costText.clearAnimation();
        costText.setTextColor(ContextCompat.getColor(getContext(), R.color.lifeline_bank_text));
    }

    public void animateButtonIn() {
        setVisibility(VISIBLE);
        setEnabled(true);
        // Moves from one own width to the right back to its place, horizontally only.
        TranslateAnimation in = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 1f, Animation.RELATIVE_TO_SELF, 0f,
                Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0f);
        in.setDuration(AnswerQuestionView.LIFELINE_POPUP_ANIMATION_DURATION);
        startAnimation(in);
    }

    public void animateButtonOut() {
        // Disabled before the visibility check, so a tab that is already hidden also stops taking
        // clicks.
        setEnabled(false);
        // A tab that is not visible is not slid out again.
        if (getVisibility() != VISIBLE) {
            return;
        }
        TranslateAnimation out = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 1f,
                Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0f);
        out.setDuration(AnswerQuestionView.LIFELINE_POPUP_ANIMATION_DURATION);
        startAnimation(out);
        // Hidden right away; the parent keeps drawing the animated child until the slide ends.
        setVisibility(INVISIBLE);
    }

    /**
     * Flashes the price in red: the player can't pay it.
     */
    public void setNotAfford() {
        costText.setTextColor(ContextCompat.getColor(getContext(), R.color.lifelineCostColor));
        AlphaAnimation blink = new AlphaAnimation(1f, 0.2f);
        // Each fade takes 150 ms and reverses. A repeat count of 5 gives six runs, about 900 ms:
        // three dips to 0.2, ending at full opacity.
        blink.setDuration(150);
        blink.setRepeatMode(Animation.REVERSE);
        blink.setRepeatCount(5);
        costText.startAnimation(blink);
    }
}
