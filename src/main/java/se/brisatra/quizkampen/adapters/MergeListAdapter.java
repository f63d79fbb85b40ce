/*
 * Every position-based call walks the adapters in order, subtracting each one's count until the
 * position falls inside one; with parts of 3 and 2 rows, position 4 becomes row 1 of the second
 * part. View types are offset by the type counts of earlier parts, so after a first part with 2
 * types, the second part's type 1 becomes 3. One shared observer relays each part's changes as
 * changes of the merged list.
 */
package se.brisatra.quizkampen.adapters;

import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;

import java.util.ArrayList;

/**
 * Shows several adapters one after another in a single list. Positions run through the adapters
 * in the order they were added; each adapter's view types are shifted past those of the adapters
 * before it, so recycled views never cross adapters. A change in any part is passed on.
 */
public class MergeListAdapter extends BaseAdapter {

    /**
     * Order of addition is the display order; parts are never removed.
     */
    private final ArrayList<ListAdapter> adapters = new ArrayList<>();

    private final DataSetObserver observer = new DataSetObserver() {
        @Override
        public void onChanged() {
            notifyDataSetChanged();
        }

        @Override
        public void onInvalidated() {
            notifyDataSetInvalidated();
        }
    };

    public MergeListAdapter() {
    }

    /**
     * ListView reads getViewTypeCount when the adapter is set, so parts are best added before
     * that; adding one later changes the type count.
     */
    public void addAdapter(ListAdapter adapter) {
        adapters.add(adapter);
        adapter.registerDataSetObserver(observer);
    }

    @Override
    public int getCount() {
        int total = 0;
        for (ListAdapter adapter : adapters) {
            total += adapter.getCount();
        }
        return total;
    }

    @Override
    public Object getItem(int position) {
        for (ListAdapter adapter : adapters) {
            int size = adapter.getCount();
            if (position < size) {
                return adapter.getItem(position);
            }
            position -= size;
        }
        // A position past the last part gives null here; getItemId gives -1 and getView null in
        // the same case.
        return null;
    }

    @Override
    public long getItemId(int position) {
        for (ListAdapter adapter : adapters) {
            int size = adapter.getCount();
            if (position < size) {
                return adapter.getItemId(position);
            }
            position -= size;
        }
        return -1;
    }

    @Override
    public int getViewTypeCount() {
        int total = 0;
        for (ListAdapter adapter : adapters) {
            total += adapter.getViewTypeCount();
        }
        // Kept at 1 or more, since a list needs at least one view type even when there are no
        // parts.
        return Math.max(total, 1);
    }

    @Override
    public int getItemViewType(int position) {
        int typeOffset = 0;
        for (ListAdapter adapter : adapters) {
            int size = adapter.getCount();
            if (position < size) {
                int type = adapter.getItemViewType(position);
                // Types the inner adapter leaves out of recycling stay out.
                if (type < 0) {
                    return type;
                }
                return typeOffset + type;
            }
            position -= size;
            typeOffset += adapter.getViewTypeCount();
        }
        // Past the end, the row is kept out of recycling.
        return IGNORE_ITEM_VIEW_TYPE;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        for (ListAdapter adapter : adapters) {
            int size = adapter.getCount();
            if (position < size) {
                return adapter.getView(position, convertView, parent);
            }
            position -= size;
        }
        return null;
    }

    @Override
    public boolean areAllItemsEnabled() {
        // Returning false makes the list ask isEnabled for each position, which defers to the part
        // that owns it.
        return false;
    }

    @Override
    public boolean isEnabled(int position) {
        for (ListAdapter adapter : adapters) {
            int size = adapter.getCount();
            if (position < size) {
                return adapter.isEnabled(position);
            }
            position -= size;
        }
        return false;
    }
}
