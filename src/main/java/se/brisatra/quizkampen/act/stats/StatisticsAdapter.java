/*
 * Lists per-category statistics as rows, each with a 1-based number and the category name, the
 * correct-answer frequency as text, and a bar whose width grows with that frequency. The list
 * passed to the constructor is shown until refreshCategoryStats replaces it and notifies the list.
 * getView inflates a row or reuses a recycled one, taking its view holder from the row's tag, and
 * sets the tag again after binding.
 */
package se.brisatra.quizkampen.act.stats;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

import se.brisatra.quizkampen.base.R;
import se.brisatra.quizkampen.database.DatabaseHandler;
import se.brisatra.quizkampen.helpers.FeoGraphicsHelper;
import se.brisatra.quizkampen.helpers.ViewHelper;
import se.brisatra.quizkampen.models.User;
import se.brisatra.quizkampen.views.CustomFontTextView;

public class StatisticsAdapter extends BaseAdapter {

	/**
	 * Holds the views of whichever row was bound last; it is reassigned on every getView call and
	 * holds no state from one row to the next.
	 */
	private StatisticsListViewHolder viewHolder;
	private Activity activity;
	private LayoutInflater inflater = null;
	private List<QkCategoryStats> categoryStats;
	private User user;
	private DatabaseHandler dbHandler;

	public StatisticsAdapter(Activity activity, ArrayList<QkCategoryStats> stats, User user, DatabaseHandler dbHandler) {

		this.activity = activity;
		this.categoryStats = stats;
		this.inflater = (LayoutInflater) this.activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.user = user;
		this.dbHandler = dbHandler;
	}

	public int getCount() {
		return this.categoryStats.size();
	}

	/**
	 * Returns the position itself, not the QkCategoryStats object.
	 */
	public Object getItem(int position) {
		return position;
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {

		View vi=convertView;

		// A new row is inflated and its name text is styled and given the default font; a recycled
		// row already has that styling and only needs its holder from the tag.
		if(convertView==null){

			vi = this.inflater.inflate(R.layout.statistics_list_row, null);

			CustomFontTextView categoryNameText = (CustomFontTextView)vi.findViewById(R.id.categoryNameText);
			CustomFontTextView categoryNameValueText = (CustomFontTextView)vi.findViewById(R.id.categoryNameValueText);
			LinearLayout categoryPercentage = (LinearLayout)vi.findViewById(R.id.categoryPercentage);

			this.viewHolder = new StatisticsListViewHolder();

			this.viewHolder.categoryNameText = categoryNameText;

			FeoGraphicsHelper.addMiguelStyle1(categoryNameText);

			Typeface myTypeface = FeoGraphicsHelper.getDefaultFont(this.activity);
			categoryNameText.setTypeface(myTypeface);

			this.viewHolder.categoryNameValueText = categoryNameValueText;

			this.viewHolder.categoryPercentage = categoryPercentage;

		}
		else {

			this.viewHolder = (StatisticsListViewHolder)vi.getTag();
		}

		QkCategoryStats catStats = categoryStats.get(position);

		// Rows are numbered from 1, e.g. position 0 shows "1. " followed by the category name.
		this.viewHolder.categoryNameText.setText((position+1) + ". " + catStats.getCategoryName());
		this.viewHolder.categoryNameValueText.setText(catStats.getCorrectFrequencyString());

	    // Get the screen width dynamically
	    DisplayMetrics displaymetrics = this.activity.getResources().getDisplayMetrics();
	    
	    final int screenWidth = displaymetrics.widthPixels;
	    final int screenHeight = displaymetrics.heightPixels;
	    
		// The bar is the correct frequency times one fifth of the screen width: frequency 0.6 on a
		// 1080 px screen gives 0.6 × 216 = 129 px.
		final int width = (int)(catStats.getCorrectFrequency()*(screenWidth/5f));
		final int height = (int)this.activity.getResources().getDimension(R.dimen.qk_stats_category_staple_height);
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(width, height);
		int endMargin = (int)this.activity.getResources().getDimension(R.dimen.qk_rectangle_padding);
		
		// An empty bar gets no end margin, so it leaves no gap before the text.
		if(width == 0){
			endMargin = 0;
		}
		
		ViewHelper.setMarginCompat(vi.getContext(),layoutParams, 0, 0, endMargin, 0);
		
		this.viewHolder.categoryPercentage.setLayoutParams(layoutParams);
		
		// The tag is set on every bind; the recycled-row branch above depends on it.
		vi.setTag(this.viewHolder);

		return vi;
	}

	/**
	 * Keeps the given list itself as the data and asks the list to redraw; refreshStats calls this
	 * with the server's category stats.
	 */
	public void refreshCategoryStats(List<QkCategoryStats> categories){
		this.categoryStats = categories;
		this.notifyDataSetChanged();
	}
}
