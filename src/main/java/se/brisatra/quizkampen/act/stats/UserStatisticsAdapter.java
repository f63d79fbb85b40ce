/*
 * Backs a list of per-opponent win, draw and loss counts. refreshTopList replaces the whole
 * backing list and notifies the list view, and getView then binds one item per row. Each row is
 * inflated once and its child views are cached in a holder stored as the row's tag, so recycled
 * rows skip the lookups. getCount follows the backing list size, while getItem and getItemId both
 * return the position itself.
 */
package se.brisatra.quizkampen.act.stats;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.List;

import se.brisatra.quizkampen.base.R;
import se.brisatra.quizkampen.views.AvatarFactory;
import se.brisatra.quizkampen.views.CustomFontTextView;

/**
 * Custom list view adapter that uses a view holder pattern 
 * to display items in the user statistics list.
 * 
 * @see UserStatisticsViewHolder
 */

public class UserStatisticsAdapter extends BaseAdapter {

	private Activity activity;
	private LayoutInflater inflater = null;
	/**
	 * Starts empty in the constructor, so getCount is 0 until refreshTopList is called.
	 */
	private ArrayList<UserStatisticsListItem> listItems;
	/**
	 * Holds whichever holder getView bound last; each call reassigns it before use, so it carries
	 * nothing from one row to the next.
	 */
	private UserStatisticsViewHolder viewHolder;
	
	public UserStatisticsAdapter(Activity activity) {
		this.activity = activity;
		inflater = (LayoutInflater) this.activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		listItems = new ArrayList<UserStatisticsListItem>();
	}
	
	@Override
	public int getCount() {		
		return listItems.size();
	}

	@Override
	public Object getItem(int position) {
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		View vi = convertView;
    
		// A null convertView means no recycled row is available, so a new row is inflated and its
		// views are looked up; otherwise the holder saved in the tag is reused.
		if(convertView == null) {    
			
			vi = inflater.inflate(R.layout.user_statistics_list_row, null); 

			CustomFontTextView nameTextView = (CustomFontTextView) vi.findViewById(R.id.opponent_text);
			CustomFontTextView winsTextView = (CustomFontTextView) vi.findViewById(R.id.wins);
			CustomFontTextView drawsTextView = (CustomFontTextView) vi.findViewById(R.id.draws);
			CustomFontTextView lossesTextView = (CustomFontTextView) vi.findViewById(R.id.losses);
			ImageView avatar = (ImageView) vi.findViewById(R.id.avatarImage);
			
			// Create and add view holder to convert view.
			
			viewHolder = new UserStatisticsViewHolder();
    	
			viewHolder.nameTextView = nameTextView;
			viewHolder.avatar = avatar;
			viewHolder.winsTextView = winsTextView;
			viewHolder.drawsTextView = drawsTextView;
			viewHolder.lossesTextView = lossesTextView;
			
		} else {
			viewHolder = (UserStatisticsViewHolder) vi.getTag();
		}
		
    	// position indexes straight into listItems, so it must be below getCount.
    	UserStatisticsListItem listItem = listItems.get(position);
    	
    	AvatarFactory.setAvatarForUser(activity, viewHolder.avatar, listItem.getOpponent(), false, null);
    	viewHolder.nameTextView.setText(listItem.getOpponent().getName());
    	viewHolder.winsTextView.setText(listItem.getWins());
    	viewHolder.drawsTextView.setText(listItem.getDraws());
    	viewHolder.lossesTextView.setText(listItem.getLosses());
    	
	    // Setting the tag after binding is what lets the else branch above find the holder when
	    // this row comes back as convertView.
	    vi.setTag(viewHolder);
	    	
	    return vi;
	}
	
	/**
	 * Clears and refills the same list rather than swapping references, then notifies the view.
	 * The null branch only covers a list that was never created. Elements are copied into
	 * listItems, so later changes to the caller's list do not show until the next refresh.
	 */
	public void refreshTopList(List<UserStatisticsListItem> items) {
		if (listItems == null) {
			listItems =  new ArrayList<UserStatisticsListItem>();
		} else {
			listItems.clear();	
		}
    	
		listItems.addAll(items);
		notifyDataSetChanged();
	}
}
