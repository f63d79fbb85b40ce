package se.brisatra.quizkampen.adapters;

import android.content.Context;
import android.widget.FrameLayout;

/**
 * An empty spacer for lists: its padding is its size.
 */
public class QkPaddingView extends FrameLayout {

    public QkPaddingView(Context context, int left, int top, int right, int bottom) {
        super(context);
        setPadding(left, top, right, bottom);
    }
}
