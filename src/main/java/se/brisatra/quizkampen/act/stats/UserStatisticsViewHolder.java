/*
 * A plain holder whose public fields a caller fills from a row's views and later writes to; it
 * looks nothing up itself.
 */
package se.brisatra.quizkampen.act.stats;

import android.widget.ImageView;

import se.brisatra.quizkampen.views.CustomFontTextView;

/**
 * The views of one row of user_statistics_list_row.
 */
public class UserStatisticsViewHolder {

    public CustomFontTextView nameTextView;
    public CustomFontTextView winsTextView;
    public CustomFontTextView drawsTextView;
    public CustomFontTextView lossesTextView;
    public ImageView avatar;
}
