/*
 * Builds the app-drawn TV corner as a fixed-size labelled square in the top end corner. A tap
 * anywhere on it calls the listener's onTvClick.
 */
package se.brisatra.quizkampen.act.gametable;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import se.brisatra.quizkampen.base.R;
import se.brisatra.quizkampen.helpers.DpHelper;
import se.brisatra.quizkampen.helpers.FeoGraphicsHelper;

/**
 * The game table's native TV corner ("tvn"), drawn by the app itself; a tap opens the TV app.
 */
public class QkCornerButton extends FrameLayout {

    /**
     * The listener is final because the anonymous click handler captures it. It may be null.
     */
    public QkCornerButton(Context context, final CornerButtonListner cornerButtonListner) {
        super(context);
        TextView label = new TextView(context);
        label.setText(R.string.corner_tv_button);
        label.setGravity(Gravity.CENTER);
        label.setTypeface(FeoGraphicsHelper.getBoldFont(context));
        label.setBackgroundResource(R.drawable.gametable_tv_corner);
        // Converts 56 dp to pixels, so the square keeps the same physical size on every screen
        // density.
        int size = DpHelper.dipsToIntPixels(56, context);
        LayoutParams lp = new LayoutParams(size, size);
        // Gravity pins the label to the top end corner, the same place CornerButton puts its
        // image.
        lp.gravity = Gravity.TOP | Gravity.END;
        addView(label, lp);
        // The click listener sits on the whole FrameLayout, so a tap on any part of the view
        // counts, not only on the label.
        setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no listener a tap does nothing.
                if (cornerButtonListner != null) {
                    cornerButtonListner.onTvClick();
                }
            }
        });
    }
}
