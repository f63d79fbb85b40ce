/*
 * A small red badge with white bold text in the tiny font size, centered in a FrameLayout. Without
 * text and without the alternate flag, it shows the general_new string on a round-corner drawable
 * with 2dp text padding. Otherwise it shows the given text, or " 1 ", on a rounded-rect drawable
 * built with a 4dp value.
 */
package se.brisatra.quizkampen.views;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.util.Locale;

import se.brisatra.quizkampen.base.R;
import se.brisatra.quizkampen.helpers.DpHelper;
import se.brisatra.quizkampen.helpers.FeoGraphicsHelper;

public class NotificationView extends FrameLayout {

    private String mText;
    public boolean alternate;

    public NotificationView(Context context) {
        super(context);
        init(context);
    }

    public NotificationView(Context context, boolean alternate) {
        super(context);

        // Assigned before init, because init reads the flag only once while building the badge;
        // changing it afterwards does not alter the view.
        this.alternate = alternate;
        init(context);
    }

    public NotificationView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public NotificationView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    public NotificationView(Context context, String text) {
        super(context);

        // Set before init for the same reason: the label is fixed when init runs.
        mText = text;
        init(context);
    }

    private void init(Context context) {
        TextView newText = new TextView(context);

        if (mText == null && !alternate) {
            int p = DpHelper.asIntPixels(2f, context);
            // The spaces around the word widen the badge beyond its padding.
            newText.setText(String.format(Locale.ENGLISH, " %s ", context.getResources().getString(R.string.general_new)));
            newText.setPadding(p, p, p, p);
            setBackgroundDrawable(new QuestionCardFactory.RoundCornerDrawable(10, 0xFFFF0000));
        } else {
            int p = DpHelper.asIntPixels(4f, context);
            newText.setText(mText != null ? mText : " 1 ");
            setBackgroundDrawable(new RoundedRectDrawable(0.4f, 0xFFFF0000, p, true));
        }

        int textSize = FeoGraphicsHelper.getStyledAttributePixelSize(context, R.attr.font_size_tiny);
        newText.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        newText.setTextColor(0xFFFFFFFF);
        newText.setTypeface(FeoGraphicsHelper.getBoldFont(context));

        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT);
        lp.gravity = Gravity.CENTER;
        addView(newText, lp);
    }
}
