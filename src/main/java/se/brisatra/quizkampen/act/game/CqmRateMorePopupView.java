/*
 * Builds a popup that asks whether to keep rating, with two buttons: a yes button that calls the
 * continue listener and a no-thanks button that calls the exit listener. The constructor stacks a
 * message, a divider and the two buttons in a vertical column and hands it to a LifelinePopupView
 * as its description. updateText fills the message with a game count; the message is blank until
 * then.
 */
package se.brisatra.quizkampen.act.game;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import se.brisatra.quizkampen.adapters.QkColorHelper;
import se.brisatra.quizkampen.base.R;
import se.brisatra.quizkampen.helpers.FeoGraphicsHelper;
import se.brisatra.quizkampen.views.ImageShrinkTitleButton2;

public class CqmRateMorePopupView extends RelativeLayout {

    /**
     * Outer popup holding the title and the content column; it is the only child of this layout.
     */
    public LifelinePopupView lifelinePopupView;
    private TextView textView;


    public CqmRateMorePopupView(Context context, int screenWidth, int screenHeight, OnClickListener ContinueClickListener, OnClickListener ExitClickListener) {
        super(context);

        // The top offset is a quarter of the display's full pixel height, taken from display
        // metrics rather than the screenHeight argument, e.g. 1920 px gives 480 px.
        int marginTop = getResources().getDisplayMetrics().heightPixels / 4;

        lifelinePopupView = new LifelinePopupView(context, screenWidth, QkColorHelper.colorFromResource(context, R.color.default_background));
        lifelinePopupView.setPopupTitle(getContext().getResources().getString(R.string.workshop_review_complete_title));
        RelativeLayout.LayoutParams mlp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        mlp.setMargins(0, marginTop, 0, 0);
        lifelinePopupView.setLayoutParams(mlp);

        LinearLayout mainView = new LinearLayout(context);
        mainView.setOrientation(LinearLayout.VERTICAL);

        textView = new TextView(context);
        textView.setTypeface(FeoGraphicsHelper.getRegularFont(context));
        FeoGraphicsHelper.addMiguelStyle3(textView);
        int padding = (int) getResources().getDimension(R.dimen.qk_list_top_margin);
        // No bottom padding here; the divider's top margin supplies the gap below the text.
        textView.setPadding(padding, padding, padding, 0);

        mainView.addView(textView);

        ImageView divider = new ImageView(getContext());
        divider.setImageResource(R.drawable.black_divider_line);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        lp.gravity = Gravity.CENTER_HORIZONTAL;
        lp.setMargins(0, padding, 0, 0);
        mainView.addView(divider, lp);

        FrameLayout continueButton = initContinueButton(screenWidth,ContinueClickListener);
        FrameLayout exitButton = initExitButton(screenWidth,ExitClickListener);

        mainView.addView(continueButton);
        mainView.addView(exitButton);

        // mutate() keeps the corner change private to this popup. Only the four bottom corner
        // values are non-zero, so just the bottom of the column is rounded.
        GradientDrawable gd = (GradientDrawable) lifelinePopupView.popupBackground.mutate();
        gd.setCornerRadii(new float[]{0, 0, 0, 0, 10, 10, 10, 10});
        mainView.setBackgroundDrawable(gd);
        mainView.setClickable(true);
        lifelinePopupView.addDescriptionView(mainView);
        addView(lifelinePopupView);
    }

    /**
     * The yes button is 40% of the screen width, e.g. 1080 px gives 432 px. Its wrapper is padded
     * top and bottom, which separates it from both the divider and the exit button.
     */
    private FrameLayout initContinueButton(int screenWidth,OnClickListener ContinueClickListener) {
        int buttonWidth = (int) (screenWidth * 0.4f);

        // CONTINUE button
        ImageShrinkTitleButton2 editButton = new ImageShrinkTitleButton2(getContext(), getResources().getString(R.string.general_yes), null, buttonWidth, R.drawable.questions_continue_button, R.drawable.questions_continue_button, false);
        editButton.titleTextView.setTypeface(FeoGraphicsHelper.getBoldFont(getContext()));
        editButton.setOnClickListener(ContinueClickListener);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(buttonWidth, LayoutParams.WRAP_CONTENT);
        lp.gravity = Gravity.CENTER;
        FrameLayout wrapperView = new FrameLayout(getContext());
        int padding = (int) getResources().getDimension(R.dimen.qk_list_top_margin);
        wrapperView.setPadding(0,padding,0,padding);
        wrapperView.addView(editButton, lp);

        return wrapperView;
    }

    /**
     * The exit button has the same width but only bottom padding, because the continue wrapper
     * already supplies the gap above it.
     */
    private FrameLayout initExitButton(int screenWidth, OnClickListener exitClickListener) {
        int buttonWidth = (int) (screenWidth * 0.4f);

        // Exit button
        ImageShrinkTitleButton2 editButton = new ImageShrinkTitleButton2(getContext(), getResources().getString(R.string.general_no_thanks), null, buttonWidth, R.drawable.questions_exit_button, R.drawable.questions_exit_button, false);
        editButton.titleTextView.setTypeface(FeoGraphicsHelper.getBoldFont(getContext()));
        editButton.setOnClickListener(exitClickListener);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(buttonWidth, LayoutParams.WRAP_CONTENT);
        lp.gravity = Gravity.CENTER;
        FrameLayout wrapperView = new FrameLayout(getContext());
        wrapperView.setPadding(0,0,0,(int) getResources().getDimension(R.dimen.qk_list_top_margin));
        wrapperView.addView(editButton, lp);

        return wrapperView;
    }

    /**
     * The game count is inserted into the message with String.format, e.g. "%d" with 5 gives "5".
     * If formatting throws, for example when the placeholder cannot take an int, the unformatted
     * message is shown instead.
     */
    public void updateText(int games){
        String message = getResources().getString(R.string.workshop_review_complete_message);
        try {
            message = String.format(message, games);
        } catch (Exception e) {
        }
        textView.setText(message);
    }
}
