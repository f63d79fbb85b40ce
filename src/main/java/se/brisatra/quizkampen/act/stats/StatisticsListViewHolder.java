package se.brisatra.quizkampen.act.stats;

import android.widget.LinearLayout;

import se.brisatra.quizkampen.views.CustomFontTextView;

/**
 * The views of one row of statistics_list_row: the category, its share of correct answers and
 * the bar that shows that share.
 */
public class StatisticsListViewHolder {

    public CustomFontTextView categoryNameText;
    public CustomFontTextView categoryNameValueText;
    public LinearLayout categoryPercentage;
}
