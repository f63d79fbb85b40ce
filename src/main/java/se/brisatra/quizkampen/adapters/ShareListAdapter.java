/*
 * Lists share targets, showing each ShareListData as an icon and a text in the basic list item
 * layout, and reports taps to an OnShareListClickListener. Each bound row stores its position in
 * TAG_POSITION. The shared click listener reads that position back to pick the item from data, the
 * same list handed to the parent adapter. Row views are reused through a ViewHolder cached in
 * TAG_VIEWHOLDER.
 */
package se.brisatra.quizkampen.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import se.brisatra.quizkampen.base.R;
import se.brisatra.quizkampen.helpers.FeoGraphicsHelper;

public class ShareListAdapter extends QkListAdapter<ShareListData> {

    private ArrayList<ShareListData> data;
    private OnShareListClickListener onShareListClickListener;

    /**
     * One listener serves every row, finding the tapped item from the position tag written in
     * render. setOnShareListClickListener must have been called before any row is tapped.
     */
    private View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int position = (Integer) v.getTag(R.id.TAG_POSITION);
            onShareListClickListener.onShareListClick(data.get(position));
        }
    };


    public ShareListAdapter(Context context, ArrayList<ShareListData> data) {
        super(context, 0, data);
        this.data = data;
    }

    @Override
    public View inflateQkListView(int position, LayoutInflater layoutInflater, ViewGroup viewGroup) {
        return layoutInflater.inflate(R.layout.qk_basic_list_item, viewGroup, false);
    }

    @Override
    public void renderQkListView(int position, View v, ViewGroup parent) {
        ShareListData item = data.get(position);
        ViewHolder.from(v, onClickListener).render(item, position);
    }

    public void setOnShareListClickListener(OnShareListClickListener onShareListClickListener) {
        this.onShareListClickListener = onShareListClickListener;
    }

    @Override
    public int getQkItemViewType(int position) {
        return 0;
    }

    @Override
    public int getQkViewTypeCount() {
        return 1;
    }

    @Override
    public int getQkCount() {
        return data.size();
    }

    /**
     * Items with equal text get the same id.
     */
    @Override
    public long getQkItemId(int position) {
        ShareListData item = data.get(position);
        return item.getText().hashCode();
    }

    public static class ViewHolder {
        public View root;
        public ImageView icon;
        public TextView centerText;
        public TextView bottomText;

        public ViewHolder(View v, View.OnClickListener onClickListener) {
            root = v;
            // The icon is looked up by an id from the com.facebook R class, while both texts use
            // this module's ids.
            icon = (ImageView) v.findViewById(com.facebook.R.id.icon);
            centerText = (TextView) v.findViewById(R.id.centerText);
            bottomText = (TextView) v.findViewById(R.id.bottomText);

            FeoGraphicsHelper.addGameCellStyle1(centerText);
            // Rows show only the center text; the bottom line is hidden once, when the holder is
            // created.
            bottomText.setVisibility(View.GONE);

            v.setOnClickListener(onClickListener);
        }

        /**
         * Reuses the holder already stored on the view, or creates and stores one on first use.
         * This way the view lookups, styling and click listener are set once per view.
         */
        public static ViewHolder from(View v, View.OnClickListener onClickListener) {

            Object rawHolder = v.getTag(R.id.TAG_VIEWHOLDER);
            ViewHolder holder;

            if (rawHolder == null || !(rawHolder instanceof ViewHolder)) {
                holder = new ViewHolder(v, onClickListener);
                v.setTag(R.id.TAG_VIEWHOLDER, holder);
            } else {
                holder = (ViewHolder) rawHolder;
            }

            return holder;
        }

        public View render(ShareListData item, int position) {
            // Rewritten on every bind so a recycled row reports its current position when tapped.
            root.setTag(R.id.TAG_POSITION, position);
            icon.setImageDrawable(item.getIcon());
            centerText.setText(item.getText());
            return root;
        }
    }

    public interface OnShareListClickListener {
        void onShareListClick(ShareListData shareListData);
    }
}
