/*
 * Builds a report popup that lists complaint types as checkboxes and reports which ones the user
 * ticked. The constructor puts a message text, a divider, a fixed-height scroll area and an OK
 * button wired to the caller's listener into one vertical column. That column becomes the
 * description of a LifelinePopupView. Callers fill the list with setComplaintTypes, read
 * selections back with getComplaints or getAllComplaints, and clear ticks with resetCheckbox. All
 * three readers rely on every child of the scroll area being a CheckBox tagged with a complaint
 * type string; the message stays empty until setRatedText is called.
 */
package se.brisatra.quizkampen.act.game;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.view.Gravity;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;

import se.brisatra.quizkampen.adapters.QkColorHelper;
import se.brisatra.quizkampen.base.R;
import se.brisatra.quizkampen.helpers.DpHelper;
import se.brisatra.quizkampen.helpers.FeoGraphicsHelper;
import se.brisatra.quizkampen.models.QkCqmComplaintData;
import se.brisatra.quizkampen.views.ImageShrinkTitleButton2;

@SuppressLint("ViewConstructor")
public class CqmComplaintPopupView extends RelativeLayout {

    /**
     * Outer popup that carries the title and, as its description, the content column built below;
     * it is the only child of this layout.
     */
    public LifelinePopupView lifelinePopupView;
    /**
     * Holds only the CheckBoxes added by setComplaintTypes, which the reader methods cast without
     * checking.
     */
    private LinearLayout complaintTypesWrapper;
    /**
     * Message above the divider; it has no text until setRatedText runs.
     */
    private TextView textView;

    public CqmComplaintPopupView(Context context, int screenWidth, int screenHeight, OnClickListener submitClickListener) {
        super(context);
        // padding and margin read the same dimension: padding insets the content column and spaces
        // the button, while margin spaces the divider above and below.
        int padding = (int) getResources().getDimension(R.dimen.qk_list_top_margin);
        int margin = (int) getResources().getDimension(R.dimen.qk_list_top_margin);
        int marginTop = (int) getResources().getDimension(R.dimen.pop_up_top_margin);

        lifelinePopupView = new LifelinePopupView(context, screenWidth, QkColorHelper.colorFromResource(context, R.color.default_background));
        lifelinePopupView.setPopupTitle(context.getResources().getString(R.string.workshop_report_title));
        RelativeLayout.LayoutParams mlp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        mlp.setMargins(0, marginTop, 0, 0);
        lifelinePopupView.setLayoutParams(mlp);

        LinearLayout mainView = new LinearLayout(context);
        mainView.setOrientation(LinearLayout.VERTICAL);

        textView = new TextView(context);
        textView.setTypeface(FeoGraphicsHelper.getRegularFont(context));
        FeoGraphicsHelper.addMiguelStyle3(textView);
        mainView.addView(textView);

        ImageView divider = new ImageView(getContext());
        divider.setImageResource(R.drawable.black_divider_line);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        lp.gravity = Gravity.CENTER_HORIZONTAL;
        lp.setMargins(0, margin, 0, margin);
        mainView.addView(divider, lp);

        ScrollView scrollView = new ScrollView(context);
        complaintTypesWrapper = new LinearLayout(context);
        complaintTypesWrapper.setOrientation(LinearLayout.VERTICAL);
        scrollView.addView(complaintTypesWrapper);
        // Integer division fixes the list height at three elevenths of the screen, e.g. 1920 px
        // gives 5760 / 11 = 523 px, so a long list scrolls instead of pushing the OK button down.
        int scrollHeight = (screenHeight * 3) / 11;
        scrollView.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, scrollHeight));
        scrollView.setScrollbarFadingEnabled(false);
        mainView.addView(scrollView);

        FrameLayout submitButton = initSubmitButton(screenWidth, submitClickListener);
        submitButton.setPadding(0, padding, 0, 0);
        mainView.addView(submitButton);

        // mutate() gives this popup its own drawable state, so the corner change does not reach
        // other users of the same drawable. The eight radii are x/y pairs per corner, starting
        // top-left and going clockwise: the top corners stay square and the bottom ones are
        // rounded by 10 px.
        GradientDrawable gd = (GradientDrawable) lifelinePopupView.popupBackground.mutate();
        gd.setCornerRadii(new float[]{0, 0, 0, 0, 10, 10, 10, 10});
        mainView.setBackgroundDrawable(gd);
        // A clickable column consumes taps on itself, so they do not fall through to views behind
        // the popup.
        mainView.setClickable(true);
        mainView.setPadding(padding, padding, padding, padding);
        lifelinePopupView.addDescriptionView(mainView);
        addView(lifelinePopupView);
    }

    /**
     * Sizes the OK button to 40% of the screen width (1080 px gives 432 px) and centers it in a
     * FrameLayout wrapper, which the constructor then pads on top.
     */
    private FrameLayout initSubmitButton(int screenWidth, OnClickListener submitClickListener) {
        int buttonWidth = (int) (screenWidth * 0.4f);

        // Submit button
        ImageShrinkTitleButton2 editButton = new ImageShrinkTitleButton2(getContext(), getContext().getString(R.string.general_ok), null,
                buttonWidth, R.drawable.add_friend_button_selector, R.drawable.game_grey_button_small_up, false);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(buttonWidth, LayoutParams.WRAP_CONTENT);
        lp.gravity = Gravity.CENTER;
        editButton.setOnClickListener(submitClickListener);
        FrameLayout wrapperView = new FrameLayout(getContext());
        wrapperView.addView(editButton, lp);

        return wrapperView;
    }

    /**
     * Replaces any earlier checkboxes, one per entry in list order. Each box shows complaintText
     * and stores complaintType under TAG_CELL_TYPE; that tag is what the reader methods return. An
     * empty list leaves the scroll area empty.
     */
    public void setComplaintTypes(final ArrayList<QkCqmComplaintData> complaintTypes) {
        complaintTypesWrapper.removeAllViews();
        int leftMargin = DpHelper.dipsToIntPixels(3, getContext());
        int rightMargin = DpHelper.dipsToIntPixels(2, getContext());
        int bottomMargin = DpHelper.dipsToIntPixels(10, getContext());
        int paddingLeft = DpHelper.dipsToIntPixels(7, getContext());

        for (QkCqmComplaintData qkCqmComplaintData : complaintTypes) {
            CheckBox checkBox = new CheckBox(getContext());
            checkBox.setButtonDrawable(R.drawable.checkbox_selector);
            // On API 21 and above the default background is cleared and the label is indented 7 dp
            // from the custom box drawable.
            if (Build.VERSION.SDK_INT >= 21) {
                checkBox.setBackground(null);
                checkBox.setPadding(paddingLeft, 0, 0, 0);
            }
            checkBox.setText(qkCqmComplaintData.complaintText);

            checkBox.setTag(R.id.TAG_CELL_TYPE, qkCqmComplaintData.complaintType);
            FeoGraphicsHelper.addMiguelStyle3(checkBox);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            lp.setMargins(leftMargin, 0, rightMargin, bottomMargin);
            complaintTypesWrapper.addView(checkBox, lp);
        }
    }

    /**
     * Returns the tag of every box in display order, whatever its checked state; it returns an
     * empty list before setComplaintTypes runs. The cast assumes each complaintType is a String.
     */
    public ArrayList<String> getAllComplaints() {
        ArrayList<String> complaints = new ArrayList<String>();
        for (int i = 0; i < complaintTypesWrapper.getChildCount(); i++) {
            complaints.add((String) ((CheckBox) complaintTypesWrapper.getChildAt(i)).getTag(R.id.TAG_CELL_TYPE));
        }
        return complaints;
    }

    /**
     * With true it returns the ticked boxes' types, and with false the unticked ones. Together the
     * two calls split getAllComplaints with no overlap.
     */
    public ArrayList<String> getComplaints(boolean checked) {
        ArrayList<String> complaints = new ArrayList<String>();
        for (int i = 0; i < complaintTypesWrapper.getChildCount(); i++) {
            CheckBox ck = (CheckBox) complaintTypesWrapper.getChildAt(i);
            if (checked && ck.isChecked()) complaints.add((String) ck.getTag(R.id.TAG_CELL_TYPE));
            if (!checked && !ck.isChecked())
                complaints.add((String) ck.getTag(R.id.TAG_CELL_TYPE));
        }

        return complaints;
    }

    /**
     * Unticks every box but keeps the list itself, so the same types can be offered again.
     */
    public void resetCheckbox() {
        for (int i = 0; i < complaintTypesWrapper.getChildCount(); i++) {
            CheckBox ck = (CheckBox) complaintTypesWrapper.getChildAt(i);
            ck.setChecked(false);
        }
    }

    public void setRatedText() {
        textView.setText(getContext().getResources().getString(R.string.workshop_report_message));
    }
}
