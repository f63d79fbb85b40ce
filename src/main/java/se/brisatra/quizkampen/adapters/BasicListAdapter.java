/*
 * Renders a menu-style list in which each row shows an icon, a main line, an optional second line
 * and a notification dot, and runs the item's action when tapped. The adapter maps each item's
 * type to a view type, so rows are only recycled between items of the same type. Rows are bound
 * through a holder cached on the view under a dedicated tag. The holder fixes styling and
 * second-line visibility once, from the type it was created with. render decides the notification
 * dot from the icon resource and stored settings flags.
 */
package se.brisatra.quizkampen.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import se.brisatra.quizkampen.base.R;
import se.brisatra.quizkampen.helpers.FeoGraphicsHelper;
import se.brisatra.quizkampen.helpers.QkSettingsHelper;

public class BasicListAdapter extends QkListAdapter<BasicListData>
{
    /**
     * Same list given to the parent constructor; all counts, ids and lookups here read it by
     * position.
     */
    private ArrayList<BasicListData> data;

    public BasicListAdapter(Context context, ArrayList<BasicListData> data)
    {
        super(context, 0, data);
        this.data = data;
    }

    @Override
    public View inflateQkListView(int viewType, LayoutInflater inflater, ViewGroup parent)
    {
        return inflater.inflate(R.layout.qk_basic_list_item, parent, false);
    }

    @Override
    public void renderQkListView(int position, View view, ViewGroup parent)
    {
        // The type argument only matters when the holder is first created. Because view types
        // follow item type, a recycled row already has a holder built for the same type.
        BasicListData data = this.data.get(position);
        ViewHolder.from(view, data.type).render(data);
    }

    @Override
    public int getQkItemViewType(int position)
    {
        // Ordinal of the type, which stays below getQkViewTypeCount because that count is the
        // number of enum constants.
        return data.get(position).type.ordinal();
    }

    @Override
    public int getQkViewTypeCount()
    {
        return BasicListData.Type.values().length;
    }

    @Override
    public int getQkCount()
    {
        return data.size();
    }

    @Override
    public long getQkItemId(int position)
    {
        BasicListData data = this.data.get(position);
        // Two items with the same image resource therefore share an id.
        return data.image; // Items are identified solely by their image
    }

    /**
     * Holds a row's child views and the action of the item last rendered into it, and acts as the
     * row's click listener.
     */
    public static class ViewHolder implements View.OnClickListener
    {
        public View root;

        public ImageView icon;
        public TextView centerText;
        public TextView bottomText;
        public FrameLayout notificationView;

        public BasicListData.Action action;

        public ViewHolder(View root, BasicListData.Type type)
        {
            this.root = root;
            this.icon = (ImageView) root.findViewById(com.facebook.R.id.icon);
            this.centerText = (TextView) root.findViewById(R.id.centerText);
            this.bottomText = (TextView) root.findViewById(R.id.bottomText);
            this.notificationView = (FrameLayout) root.findViewById(R.id.notification);

            //General
            FeoGraphicsHelper.addGameCellStyle1(centerText);

            // Type-specific
            if (type == BasicListData.Type.DOUBLE)
            {
                // Only DOUBLE rows style and show the second line; other types hide it below, and
                // render writes its text only for DOUBLE.
                FeoGraphicsHelper.addGameCellStyle2(bottomText);
                bottomText.setVisibility(View.VISIBLE);
            }
            else
            {
                bottomText.setVisibility(View.GONE);
            }

            // Setup
            root.setOnClickListener(this);
        }

        /**
         * Reuses the holder stored under TAG_VIEWHOLDER, creating and storing one only when that
         * tag is empty or holds another class; the type argument is ignored for an existing
         * holder.
         */
        public static ViewHolder from (View view, BasicListData.Type type)
        {
            Object o = view.getTag(R.id.TAG_VIEWHOLDER);
            if (o instanceof ViewHolder)
                o = (ViewHolder) o;
            else
            {
                o = new ViewHolder(view, type);
                view.setTag(R.id.TAG_VIEWHOLDER, o);
            }
            return (ViewHolder) o;
        }

        public View render(BasicListData data)
        {
            if (data.drawableImage != null)
                icon.setImageDrawable(data.drawableImage);
            else
                icon.setImageResource(data.image);
            centerText.setText(data.text);
            if (data.type == BasicListData.Type.DOUBLE)
                bottomText.setText(data.subText);

            // Stored on each render so that a recycled row's click runs the action of the item now
            // shown, not the previous one.
            this.action = data.action;

            boolean showNotification = false;

            // The dot follows specific icon resources. The random-avatar icon follows the
            // new-game-mode flag, and the create-questions icon follows either of two flags. Any
            // item with a non-null item field shows the dot until monthly quiz stats have been
            // seen.
            if (data.image == R.drawable.users_random_avatar && QkSettingsHelper.shouldShowNewGameModeNotfication(root.getContext()))
                showNotification = true;

            if (data.image == R.drawable.settings_create_questions_icon && (QkSettingsHelper.shouldShowNewCqmNotification(root.getContext()) || QkSettingsHelper.shouldShowNewWiqNotification(root.getContext())))
                showNotification = true;

            if (data.item != null && !QkSettingsHelper.hasSeenMonthlyQuizStats(root.getContext()))
            {
                showNotification = true;
            }

            // Visibility is set in both branches because a recycled row may still show the dot
            // from an earlier item.
            if (showNotification)
            {
                notificationView.setVisibility(View.VISIBLE);
            } else {
                notificationView.setVisibility(View.GONE);
            }

            return root;
        }

        @Override
        public void onClick(View view)
        {
            // Runs whatever action the most recent render stored.
            action.go();
        }
    }
}
