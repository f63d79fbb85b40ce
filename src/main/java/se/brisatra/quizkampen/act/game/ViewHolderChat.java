package se.brisatra.quizkampen.act.game;

import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Views of one chat row (listitem_discuss).
 */
public class ViewHolderChat {
    public LinearLayout wrapper;
    public TextView comment;
}
