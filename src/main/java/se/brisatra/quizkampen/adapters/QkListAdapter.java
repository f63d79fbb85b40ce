package se.brisatra.quizkampen.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import java.util.List;

/**
 * Base of the app's list adapters: an optional header row above the data rows. The header counts
 * only when there is data, takes the view type after the data types and the id Long.MAX_VALUE - 1,
 * and is returned as it is. Data rows are inflated when there is no view to recycle, then rendered
 * and given the rounded cell background that fits their place in the list.
 */
public abstract class QkListAdapter<T> extends ArrayAdapter<T> {

    protected View qkHeaderView;
    protected LayoutInflater layoutInflater;

    public QkListAdapter(Context context, int resource, List<T> objects) {
        super(context, resource, objects);
        layoutInflater = LayoutInflater.from(context);
    }

    public abstract View inflateQkListView(int position, LayoutInflater layoutInflater, ViewGroup parent);

    public abstract void renderQkListView(int position, View view, ViewGroup parent);

    public abstract int getQkItemViewType(int position);

    public abstract int getQkViewTypeCount();

    public abstract int getQkCount();

    public abstract long getQkItemId(int position);

    public void setQkHeaderView(View qkHeaderView) {
        this.qkHeaderView = qkHeaderView;
    }

    public boolean isUsingHeaderView() {
        return qkHeaderView != null;
    }

    @Override
    public int getCount() {
        int count = getQkCount();
        if (count != 0 && isUsingHeaderView()) {
            count++;
        }
        return count;
    }

    /**
     * The header row has no item.
     */
    @Override
    public T getItem(int position) {
        if (isUsingHeaderView()) {
            if (position == 0) {
                return null;
            }
            position--;
        }
        return super.getItem(position);
    }

    @Override
    public long getItemId(int position) {
        if (isUsingHeaderView()) {
            if (position == 0) {
                return Long.MAX_VALUE - 1;
            }
            position--;
        }
        return getQkItemId(position);
    }

    /**
     * The header's type is always reserved, so the count stays the same when a header is set
     * after the adapter has been handed to its list.
     */
    @Override
    public int getViewTypeCount() {
        return getQkViewTypeCount() + 1;
    }

    @Override
    public int getItemViewType(int position) {
        if (isUsingHeaderView()) {
            if (position == 0) {
                return getQkViewTypeCount();
            }
            position--;
        }
        return getQkItemViewType(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (isUsingHeaderView()) {
            if (position == 0) {
                if (qkHeaderView instanceof QkHeaderView) {
                    ((QkHeaderView) qkHeaderView).checkBg();
                }
                return qkHeaderView;
            }
            position--;
        }
        if (convertView == null) {
            convertView = inflateQkListView(position, layoutInflater, parent);
        }
        renderQkListView(position, convertView, parent);
        QkCellHelper.setCellBackground(this, convertView, position, getQkCount(), isUsingHeaderView());
        return convertView;
    }
}
