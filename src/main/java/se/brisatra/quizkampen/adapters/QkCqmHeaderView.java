/*
 * Builds a list header row: a horizontal LinearLayout with an icon on the left followed by a
 * centered title. The title uses the default font, the game cell text style and the huge font
 * size, and topPadding is applied above the whole row.
 */
package se.brisatra.quizkampen.adapters;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import se.brisatra.quizkampen.base.R;
import se.brisatra.quizkampen.helpers.FeoGraphicsHelper;

public class QkCqmHeaderView extends LinearLayout {

    public final TextView textView;
    public final ImageView imageView;

    public QkCqmHeaderView(Context context, String text, int iconRes, int topPadding) {
        super(context);

        setPadding(0, topPadding, 0, 0);

        textView = new TextView(context);
        textView.setTypeface(FeoGraphicsHelper.getDefaultFont(context));
        FeoGraphicsHelper.addGameCellStyle1(textView);
        textView.setGravity(Gravity.CENTER);

        // The same side-margin dimension pads all four sides of the title.
        int padding = (int) getContext().getResources().getDimension(R.dimen.qk_side_margin);
        textView.setPadding(padding, padding, padding, padding);

        float textSizePixels = FeoGraphicsHelper.getStyledAttributePixelSize(context, R.attr.font_size_huge);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSizePixels);
        textView.setText(text);

        imageView = new ImageView(context);
        imageView.setImageResource(iconRes);
        
        // Only the icon is vertically centered; the title is added with plain wrap-content params.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.gravity = Gravity.LEFT | Gravity.CENTER_VERTICAL;

        setOrientation(HORIZONTAL);
        addView(imageView, lp);
        addView(textView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
    }
}
