package se.brisatra.quizkampen.act.stats;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import se.brisatra.quizkampen.act.game.AddFriendLinearLayout;
import se.brisatra.quizkampen.base.R;
import se.brisatra.quizkampen.dialogs.custom.CustomDialog;
import se.brisatra.quizkampen.helpers.ProductHelper;
import se.brisatra.quizkampen.helpers.ViewHelper;
import se.brisatra.quizkampen.views.AvatarFactory;
import se.brisatra.quizkampen.views.CustomFontTextView;

/**
 * Renders leaderboard rows from a list of TopListItem, with the 1-based rank, avatar, name and
 * value. Rows are recycled: each inflated row keeps its TopListViewHolder in its tag, and getView
 * rebinds it for each position. The first and last rows get rounded backgrounds. Product-dependent
 * branches decide whether the tagline is shown and whether tapping an avatar opens a user-details
 * dialog. refreshTopList swaps in a new list and notifies the ListView.
 */
public class TopListAdapter extends BaseAdapter {

    private LayoutInflater inflater = null;
    /**
     * Holds the holder of the row currently being bound. It is reassigned on every getView call.
     */
    private TopListViewHolder viewHolder;
    private Activity activity;
    /**
     * This list is replaced wholesale by refreshTopList.
     */
    protected List<TopListItem> listItems;

    public TopListAdapter(Activity activity) {
        this.activity = activity;
        inflater = (LayoutInflater) this.activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        listItems = new ArrayList<TopListItem>();
    }

    @Override
    public int getCount() {
        return listItems.size();
    }

    @Override
    public Object getItem(int position) {
        // Returns the position itself, not the TopListItem.
        return position;
    }


    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * The first row gets the top rounding and the last row the bottom rounding. With 5 items, row
     * 0 is top, row 4 is bottom and rows 1–3 are square. With 1 item, row 0 takes the top branch
     * only.
     */
    public void setCellBackground(int pos, TopListViewHolder viewHolder) {
        if (pos == 0) {
            viewHolder.setTopRoundBG();
        } else if (pos == this.getCount() - 1) {
            viewHolder.setBottomRoundBG();
        } else {
            viewHolder.setNoneRoundBG();
        }
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View vi = convertView;
        // A new row is inflated and its holder built only when there is no recycled view.
        if (convertView == null) {
            vi = inflater.inflate(R.layout.top_list_users_row, null);
            // Look up the row's views
            CustomFontTextView posTextView = (CustomFontTextView) vi.findViewById(R.id.posText);
            CustomFontTextView nameTextView = (CustomFontTextView) vi.findViewById(R.id.usernameText);
            CustomFontTextView tagLineView = (CustomFontTextView) vi.findViewById(R.id.taglineText);

            CustomFontTextView scoreTextView = (CustomFontTextView) vi.findViewById(R.id.scoreText);
            ImageView avatar = (ImageView) vi.findViewById(R.id.avatarImage);
            LinearLayout cell = (LinearLayout) vi.findViewById(R.id.toplistCell);

            viewHolder = new TopListViewHolder();
            viewHolder.positionTextView = posTextView;
            viewHolder.nameTextView = nameTextView;
            viewHolder.tagLineView = tagLineView;
            viewHolder.rating = scoreTextView;
            viewHolder.avatar = avatar;
            viewHolder.cell = cell;

            // Pre-measure avatar
            viewHolder.avatar.measure(0, 0);

            // Outside product 2, the tagline view is hidden whenever the layout has one. When it
            // is missing, the username subtext is removed instead, but only for this exact class
            // and not for subclasses.
            if(ProductHelper.getProduct(vi.getContext()) != 2 && viewHolder.tagLineView != null) {
                viewHolder.tagLineView.setVisibility(View.GONE);
            } else if(ProductHelper.getProduct(vi.getContext()) != 2 && this.getClass().getCanonicalName().equals(TopListAdapter.class.getCanonicalName())) {
                ViewHelper.removeFromParent(vi.findViewById(R.id.usernameSubText));
            }

        } else {
            // A recycled row reuses the holder stored in its tag by the last call.
            viewHolder = (TopListViewHolder) vi.getTag();
        }

        TopListItem listItem = listItems.get(position);
        AvatarFactory.setAvatarForUser(activity, viewHolder.avatar, listItem.getOpponent(), false, null);
        viewHolder.nameTextView.setText(listItem.getOpponent().getName());

        // In product 2 the tagline is shown only when it is non-empty, at two thirds of the name's
        // size: a 30px name gives a 20px tagline. It is hidden again otherwise, because recycled
        // rows may have shown one.
        if(ProductHelper.getProduct(vi.getContext()) == 2 && !TextUtils.isEmpty(listItem.getOpponent().getTagLine())) {
            viewHolder.tagLineView.setVisibility(View.VISIBLE);
            viewHolder.tagLineView.setText(listItem.getOpponent().getTagLine());
            viewHolder.tagLineView.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float) (viewHolder.nameTextView.getTextSize() / 1.5));
        } else if(ProductHelper.getProduct(vi.getContext()) == 2) {
            // Hide the tag line and reduce its font size
            viewHolder.tagLineView.setVisibility(View.GONE);
            viewHolder.tagLineView.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float) (viewHolder.nameTextView.getTextSize() / 1.5));
        }

        // The rank is 1-based, so position 0 shows "1".
        viewHolder.positionTextView.setText(position + 1 + "");
        viewHolder.rating.setText(listItem.getValue());

        final Context avatarContext = viewHolder.avatar.getContext();
        // The click listener is attached only for the enterprise product. It reads listItems at
        // click time, so after a refresh it uses whatever user now sits at that position.
        if (ProductHelper.getProduct(avatarContext) == ProductHelper.PRODUCT_QUIZKAMPEN_ENTERPRISE) {
            viewHolder.avatar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    final AddFriendLinearLayout rootLayout = new AddFriendLinearLayout(avatarContext, listItems.get(position).getOpponent());
                    final CustomDialog addFriendCustomDialog = new CustomDialog.Builder(avatarContext).withTitle(avatarContext.getText(R.string.user_details).toString().toUpperCase(Locale.ENGLISH)).withBody(rootLayout).setCancelable(true).build();
                    // The dialog is dismissed once the add-friend action inside it finishes.
                    rootLayout.setOnActionFinishListener(new AddFriendLinearLayout.ActionFinishListener() {

                        @Override
                        public void addFriendButtonActionFinish() {
                            addFriendCustomDialog.dismiss(false);
                        }
                    });
                    addFriendCustomDialog.show();
                }
            });
        }
        setCellBackground(position, viewHolder);
        // The holder is stored on every call, so the next recycle of this row finds it.
        vi.setTag(viewHolder);
        return vi;
    }

    /**
     * Keeps the given list reference as it is and redraws the list.
     */
    public void refreshTopList(List<TopListItem> listItems) {
        this.listItems = listItems;
        this.notifyDataSetChanged();
    }
}
