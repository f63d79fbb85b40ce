/*
 * Rows are rendered from the data list shared with the ArrayAdapter base, through a ViewHolder
 * cached on each row view. Row and button positions are written into view tags at render time, so
 * two shared click listeners can find the row's data when it is tapped. Buttons appear only once
 * an EditUserModeClick is set, and switching the edit mode re-renders every row so friend rows
 * swap buttons.
 */
package se.brisatra.quizkampen.adapters;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import se.brisatra.quizkampen.base.R;
import se.brisatra.quizkampen.helpers.DpHelper;
import se.brisatra.quizkampen.helpers.FeoGraphicsHelper;
import se.brisatra.quizkampen.models.User;
import se.brisatra.quizkampen.views.AvatarFactory;
import se.brisatra.quizkampen.views.GiftPremiumButton;

/**
 * A list of users: friends, search hits, Facebook or VK friends, and the share row. A tap on a row
 * reports its data. The button at the end of a row depends on its type and on the edit mode: a
 * friend shows the gift-premium button (mode 0) or a remove button (mode 1), a search hit an
 * add-friend button. The gift and add buttons report onUnToggledButtonClick, the remove button
 * onToggledButtonClick.
 */
public class UserListAdapter extends QkListAdapter<UserListData> {

    /**
     * Values match ToggleEditModeClick's modes, 0 normal and 1 edit, and are also stored as each
     * button's mode tag.
     */
    public static final int MODE_NORMAL = 0;
    public static final int MODE_EDIT = 1;

    /**
     * The same list handed to the base adapter, indexed here without the header row, which the
     * base takes off the position before calling render.
     */
    private final ArrayList<UserListData> data;
    private final OnUserListClickListener onUserListClickListener;
    private EditUserModeClick editUserModeClick;
    private int editMode = MODE_NORMAL;

    /**
     * Shared by every row; the bounds check skips a tap whose tagged position is no longer in a
     * list that has since shrunk.
     */
    private final View.OnClickListener rowClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int position = (Integer) v.getTag(R.id.TAG_POSITION);
            if (onUserListClickListener != null && position < data.size()) {
                onUserListClickListener.onUserListClick(data.get(position));
            }
        }
    };

    private final View.OnClickListener buttonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int position = (Integer) v.getTag(R.id.TAG_POSITION);
            // The mode tagged when the button was built, not the current editMode, decides which
            // callback runs.
            int mode = (Integer) v.getTag(R.id.TAG_MODE);
            if (editUserModeClick == null || position >= data.size()) {
                return;
            }
            User target = data.get(position).user;
            if (mode == MODE_EDIT) {
                editUserModeClick.onToggledButtonClick(v, target);
            } else {
                editUserModeClick.onUnToggledButtonClick(v, target);
            }
        }
    };

    public UserListAdapter(Context context, ArrayList<UserListData> data, OnUserListClickListener onUserListClickListener) {
        super(context, 0, data);
        this.data = data;
        this.onUserListClickListener = onUserListClickListener;
    }

    /**
     * This overload only stores the callback and redraws nothing, so rows already on screen get
     * their buttons on their next render.
     */
    public void setEditMode(EditUserModeClick editUserModeClick) {
        this.editUserModeClick = editUserModeClick;
    }

    public void setEditMode(int mode) {
        this.editMode = mode;
        // Re-renders all rows so friend rows swap between the gift and remove buttons.
        notifyDataSetChanged();
    }

    @Override
    public View inflateQkListView(int position, LayoutInflater layoutInflater, ViewGroup parent) {
        return layoutInflater.inflate(R.layout.qk_user_list_item, parent, false);
    }

    @Override
    public void renderQkListView(int position, View view, ViewGroup parent) {
        UserListData item = data.get(position);
        ViewHolder holder = ViewHolder.from(view, rowClickListener);
        holder.render(item, position, editMode, editUserModeClick != null ? buttonClickListener : null);
    }

    @Override
    public int getQkItemViewType(int position) {
        // Types are the enum's ordinals, 0 to 4, and the count is its size, 5, so the base's
        // header type 5 comes right after them.
        return data.get(position).type.ordinal();
    }

    @Override
    public int getQkViewTypeCount() {
        return UserListData.UserListType.values().length;
    }

    @Override
    public int getQkCount() {
        return data.size();
    }

    @Override
    public long getQkItemId(int position) {
        UserListData item = data.get(position);
        if (item.user == null) {
            // Rows without a user get a fixed id from their type: the share row, ordinal 0, gets
            // Long.MAX_VALUE - 3, and ordinal 4 would get Long.MAX_VALUE - 7, all clear of the
            // header's Long.MAX_VALUE - 1.
            return Long.MAX_VALUE - 3 - item.type.ordinal();
        }
        return item.user.getId();
    }

    public interface OnUserListClickListener {
        void onUserListClick(UserListData userListData);
    }

    public static class ViewHolder {
        public View root;
        public ImageView avatar;
        public TextView centerText;
        public TextView bottomText;
        public FrameLayout buttonWrapper;

        public ViewHolder(View root, View.OnClickListener rowClickListener) {
            this.root = root;
            avatar = (ImageView) root.findViewById(R.id.avatarImage);
            centerText = (TextView) root.findViewById(R.id.centerText);
            bottomText = (TextView) root.findViewById(R.id.bottomText);
            buttonWrapper = (FrameLayout) root.findViewById(R.id.userListButtonWrapper);
            FeoGraphicsHelper.addGameCellStyle1(centerText);
            FeoGraphicsHelper.addGameCellStyle2(bottomText);
            root.setOnClickListener(rowClickListener);
        }

        /**
         * The holder is stored in the view's tag, so lookups, text styling and the row listener
         * are set up once per inflated view and reused when it is recycled.
         */
        public static ViewHolder from(View view, View.OnClickListener rowClickListener) {
            Object o = view.getTag(R.id.TAG_VIEWHOLDER);
            if (o instanceof ViewHolder) {
                return (ViewHolder) o;
            }
            ViewHolder holder = new ViewHolder(view, rowClickListener);
            view.setTag(R.id.TAG_VIEWHOLDER, holder);
            return holder;
        }

        public void render(UserListData item, int position, int editMode, View.OnClickListener buttonClickListener) {
            Context context = root.getContext();
            // Re-tagged on every render because a recycled view may now show another position.
            root.setTag(R.id.TAG_POSITION, position);
            // Clears a button left by whatever row this view showed before.
            buttonWrapper.removeAllViews();

            if (item.type == UserListData.UserListType.SHARE_BUTTON) {
                avatar.setImageResource(R.drawable.users_share_avatar);
                centerText.setText(R.string.share_invite_friends);
                bottomText.setVisibility(View.GONE);
                // The share row has no user and never gets a button.
                return;
            }

            User user = item.user;
            AvatarFactory.setAvatarForUser(context, avatar, user, false, null);
            centerText.setText(user.getName());
            if (!TextUtils.isEmpty(user.getRealName())) {
                bottomText.setText(user.getRealName());
                bottomText.setVisibility(View.VISIBLE);
            } else {
                bottomText.setVisibility(View.GONE);
            }

            // Without an EditUserModeClick, no row gets a button.
            if (buttonClickListener == null) {
                return;
            }
            View button = null;
            // Gift and add buttons keep MODE_NORMAL, so their taps go to onUnToggledButtonClick.
            int mode = MODE_NORMAL;
            if (item.type == UserListData.UserListType.FRIEND) {
                if (editMode == MODE_EDIT) {
                    button = textButton(context, R.string.user_list_remove_friend);
                    mode = MODE_EDIT;
                } else if (user.showGift()) {
                    GiftPremiumButton gift = new GiftPremiumButton(context);
                    gift.setImageResource(R.drawable.gift_premium_present);
                    gift.setScaleType(ImageView.ScaleType.FIT_CENTER);
                    gift.setBackgroundColor(Color.TRANSPARENT);
                    gift.setUser(user);
                    button = gift;
                }
            } else if (item.type == UserListData.UserListType.SEARCH) {
                button = textButton(context, R.string.user_list_add_friend);
            }
            // Facebook and VK friend rows reach here with no button, so nothing is added.
            if (button != null) {
                button.setTag(R.id.TAG_POSITION, position);
                button.setTag(R.id.TAG_MODE, mode);
                button.setOnClickListener(buttonClickListener);
                int size = DpHelper.dipsToIntPixels(40, context);
                FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                        button instanceof TextView ? ViewGroup.LayoutParams.WRAP_CONTENT : size, size);
                lp.gravity = Gravity.CENTER;
                buttonWrapper.addView(button, lp);
            }
        }

        private static TextView textButton(Context context, int text) {
            TextView button = new TextView(context);
            button.setText(text);
            button.setGravity(Gravity.CENTER);
            // Padding is horizontal only; the height comes from the 40dp layout that render sets.
            int padding = DpHelper.dipsToIntPixels(8, context);
            button.setPadding(padding, 0, padding, 0);
            button.setBackgroundResource(R.drawable.user_list_button_selector);
            FeoGraphicsHelper.addMiguelStyle1(button);
            return button;
        }
    }
}
