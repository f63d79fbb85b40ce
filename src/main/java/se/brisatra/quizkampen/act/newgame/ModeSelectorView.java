package se.brisatra.quizkampen.act.newgame;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import se.brisatra.quizkampen.base.R;
import se.brisatra.quizkampen.helpers.FeoGraphicsHelper;

/**
 * The two game modes as big buttons, classic above lifeline. A tap reports selected() and then
 * the mode; after a pick further taps are ignored until the buttons are animated in again.
 */
public class ModeSelectorView extends LinearLayout {

    private static final long ANIMATION_DURATION = 400;
    private static final long ANIMATION_STAGGER = 120;

    private ModeSelectorListner listener;
    private final TextView classicButton;
    private final TextView lifelineButton;
    private final float width;
    private boolean picked;

    public ModeSelectorView(Context context, float width, ModeSelectorListner listener) {
        super(context);
        this.width = width;
        this.listener = listener;
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER_HORIZONTAL);

        classicButton = createButton(context, R.string.mode_classic, R.drawable.mode_classic_button_selector);
        lifelineButton = createButton(context, R.string.mode_lifeline, R.drawable.mode_lifeline_button_selector);

        classicButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                pick(false);
            }
        });
        lifelineButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                pick(true);
            }
        });

        int buttonWidth = (int) width;
        // Each button is a third as high as it is wide, with a tenth of that height between them.
        int buttonHeight = (int) (width / 3f);
        LayoutParams classicLp = new LayoutParams(buttonWidth, buttonHeight);
        LayoutParams lifelineLp = new LayoutParams(buttonWidth, buttonHeight);
        lifelineLp.topMargin = buttonHeight / 10;
        addView(classicButton, classicLp);
        addView(lifelineButton, lifelineLp);
    }

    private TextView createButton(Context context, int text, int background) {
        TextView button = new TextView(context);
        button.setText(text);
        button.setGravity(Gravity.CENTER);
        button.setTypeface(FeoGraphicsHelper.getBoldFont(context));
        button.setTextSize(TypedValue.COMPLEX_UNIT_PX, FeoGraphicsHelper.getStyledAttributePixelSize(context, R.attr.font_size_huge));
        button.setBackgroundResource(background);
        FeoGraphicsHelper.addMiguelStyle1(button);
        return button;
    }

    private void pick(boolean lifeline) {
        if (picked || listener == null) {
            return;
        }
        picked = true;
        listener.selected();
        if (lifeline) {
            listener.lifelineModeSelected();
        } else {
            listener.classicModeSelected();
        }
    }

    /**
     * Slides the buttons in from the side, one after the other, and makes them pickable again.
     */
    public void animateButtonsIn() {
        picked = false;
        animateIn(classicButton, 0);
        animateIn(lifelineButton, ANIMATION_STAGGER);
    }

    private void animateIn(View button, long delay) {
        button.animate().cancel();
        button.setAlpha(0f);
        button.setTranslationX(-width);
        button.animate().alpha(1f).translationX(0f).setStartDelay(delay).setDuration(ANIMATION_DURATION).start();
    }

    /**
     * Stops running animations and lets go of the listener.
     */
    public void clear() {
        classicButton.animate().cancel();
        lifelineButton.animate().cancel();
        classicButton.setOnClickListener(null);
        lifelineButton.setOnClickListener(null);
        listener = null;
    }
}
