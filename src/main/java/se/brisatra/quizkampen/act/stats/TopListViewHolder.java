package se.brisatra.quizkampen.act.stats;

import android.widget.ImageView;
import android.widget.LinearLayout;

import se.brisatra.quizkampen.base.R;
import se.brisatra.quizkampen.views.CustomFontTextView;

/**
 * The views of one row of top_list_users_row. The cell background closes the list's card: the
 * first row rounds its top corners, the last its bottom ones.
 */
public class TopListViewHolder {

    public CustomFontTextView positionTextView;
    public CustomFontTextView nameTextView;
    public CustomFontTextView tagLineView;
    public CustomFontTextView rating;
    public ImageView avatar;
    public LinearLayout cell;

    public void setTopRoundBG() {
        cell.setBackgroundResource(R.drawable.rectangle_top_rounded_corners);
    }

    public void setBottomRoundBG() {
        cell.setBackgroundResource(R.drawable.rectangle_bottom_rounded_corners);
    }

    public void setNoneRoundBG() {
        cell.setBackgroundResource(R.drawable.rectangle_no_rounded_corners);
    }
}
