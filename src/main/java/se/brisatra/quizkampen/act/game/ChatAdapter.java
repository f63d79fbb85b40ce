/*
 * Renders chat messages as speech bubbles, aligned right for messages sent by the current user and
 * left for the opponent. The adapter keeps its own message list in step with ArrayAdapter's, and
 * getCount and getItem read only that list. Each row is inflated fresh and then styled by sender.
 */
package se.brisatra.quizkampen.act.game;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import se.brisatra.quizkampen.base.R;
import se.brisatra.quizkampen.helpers.FeoGraphicsHelper;
import se.brisatra.quizkampen.models.User;

/**
 * ListAdapter for the chat of a game
 */
public class ChatAdapter extends ArrayAdapter<QkMessage> {

    /**
     * add and clear update both this list and the parent's list.
     */
    private List<QkMessage> messages = new ArrayList<QkMessage>();
	private User currentUser;
	private ViewHolderChat viewHolder;
	private int sidePadding;
	private static float DECREASE_RATIO_RIGHT_PADDING = 1.5f;

	public ChatAdapter(Context context, int textViewResourceId, User currentUser, int screenWidth) {
		super(context, textViewResourceId);
		this.currentUser = currentUser;
		// Example: a 1080-pixel-wide screen gives 270 pixels of inset on the side away from the
		// bubble.
		sidePadding = screenWidth / 4;
	}

	@Override
	public void add(QkMessage object) {
		this.messages.add(object);
		super.add(object);
	}

	@Override
	public void clear() {
		super.clear();
		this.messages.clear();
	}

	@Override
	public int getCount() {
		return this.messages.size();
	}

	@Override
	public QkMessage getItem(int index) {
		return this.messages.get(index);
	}

	private boolean isFromCurrentUser (QkMessage message){
		return (this.currentUser.getId() == message.getFromId());
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		LayoutInflater inflater = (LayoutInflater) this.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// A fresh row each time means the padding changes below always start from the layout's
		// values instead of compounding.
		View row = inflater.inflate(R.layout.listitem_discuss, parent, false);

		viewHolder = new ViewHolderChat();
		viewHolder.wrapper = (LinearLayout) row.findViewById(R.id.wrapper);
		viewHolder.comment = (TextView) row.findViewById(R.id.comment);
		viewHolder.comment.setTypeface(FeoGraphicsHelper.getRegularFont(getContext()));
		QkMessage message = getItem(position);
		boolean isRight = isFromCurrentUser(message); // determines the alignment

		viewHolder.comment.setText(message.getMessage());

		viewHolder.comment.setBackgroundResource((isRight) ? R.drawable.bubble_green : R.drawable.bubble_yellow);
		viewHolder.comment.setTextColor((isRight) ? Color.parseColor("#000000") : Color.parseColor("#ffffff"));
		viewHolder.wrapper.setGravity((isRight) ? Gravity.RIGHT : Gravity.LEFT);

		// The current user's bubbles are pushed in from the left, and the opponent's from the
		// right.
		viewHolder.wrapper.setPadding((isRight) ? sidePadding : 0, 0, (isRight) ? 0 : sidePadding, 0);

		if (!isRight){
			// The opponent's right padding is divided by 1.5. Example: 30 becomes 20. The left
			// padding is set from a dimension resource.
			int padding = (int) (viewHolder.comment.getPaddingRight() /  DECREASE_RATIO_RIGHT_PADDING);
			viewHolder.comment.setPadding(
					(int) this.getContext().getResources().getDimension(R.dimen.chat_row_left_padding),
					viewHolder.comment.getPaddingTop(),
					padding,
					viewHolder.comment.getPaddingBottom());
		}

		return row;
	}
}
