/*
 * Wraps the given list as passed and remembers, in mAdded, the ids of friends whose button was
 * pressed. getView reads that list to show each row's button as an enabled "add" or a disabled
 * "added". A press records the id, redraws the rows and then hands the friend to the listener.
 */
package se.brisatra.quizkampen.helpers.facebook;

import android.content.Context;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import se.brisatra.quizkampen.base.R;
import se.brisatra.quizkampen.models.User;

/**
 * Rows of the Facebook friends popup: each friend who plays, with an add-friend button that is
 * disabled once pressed. QkCellHelper leaves these rows unstyled.
 */
public class FacebookPopupUserListAdapter extends BaseAdapter {

    public interface OnAddFriendListener {
        void onAddFriend(User friend);
    }

    private final Context mContext;
    private final List<User> mUsers;
    private final OnAddFriendListener mListener;
    /**
     * Ids pressed during this adapter's life; it is never cleared, and contains scans it linearly.
     */
    private final List<Long> mAdded = new ArrayList<>();

    public FacebookPopupUserListAdapter(@NonNull Context context, @NonNull List<User> users,
                                        @NonNull OnAddFriendListener listener) {
        mContext = context;
        mUsers = users;
        mListener = listener;
    }

    @Override
    public int getCount() {
        return mUsers.size();
    }

    @Override
    public User getItem(int position) {
        return mUsers.get(position);
    }

    @Override
    public long getItemId(int position) {
        return mUsers.get(position).getId();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row is reused as it is. The text, enabled state and click listener are all
        // set again below, so it never keeps the previous friend's state.
        final View row = convertView != null ? convertView
                : LayoutInflater.from(mContext).inflate(R.layout.facebook_popup_user_row, parent, false);
        final User user = getItem(position);
        final TextView name = (TextView) row.findViewById(R.id.facebookPopupUserName);
        final Button add = (Button) row.findViewById(R.id.facebookPopupAddButton);

        final String realName = user.getRealName();
        // For example, game name "qwiz" with real name "Anna Berg" shows "qwiz (Anna Berg)"; a
        // null or empty real name shows only "qwiz".
        name.setText(realName != null && !realName.isEmpty()
                ? user.getName() + " (" + realName + ")" : user.getName());

        final boolean added = mAdded.contains(user.getId());
        add.setEnabled(!added);
        add.setText(added ? R.string.facebook_popup_added : R.string.facebook_popup_add);
        add.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mAdded.add(user.getId());
                // Redrawing before calling the listener disables the button at once, so the same
                // friend cannot be pressed twice from this popup.
                notifyDataSetChanged();
                mListener.onAddFriend(user);
            }
        });
        return row;
    }
}
