/*
 * Keeps track of the AdSpace views that appear in bound rows and destroys them all when the
 * adapter is detached from its RecyclerView. The tracking happens only when a subclass's
 * onBindViewHolder calls this one.
 */
package com.bellemex;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

public abstract class WSRecyclerViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    protected ArrayList<AdSpace> adSpaceArrayList = new ArrayList<>();

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        // A row is either an AdSpace itself or a ViewGroup that may hold AdSpace children. Any
        // other view is ignored.
        if(holder.itemView instanceof AdSpace) {

            addIntoAdSpaceArrayList(holder.itemView);

        } else {

            if(holder.itemView instanceof ViewGroup) {
                findAdSpaceInViewGroup((ViewGroup)holder.itemView);
            }
        }
    }

    /**
     * Only direct children are scanned, so an AdSpace nested deeper inside the row is not tracked.
     */
    private void findAdSpaceInViewGroup(ViewGroup viewGroup) {
        for (int i = 0; i < viewGroup.getChildCount(); i++) {
            View childView = viewGroup.getChildAt(i);

            if(childView instanceof AdSpace) {
                addIntoAdSpaceArrayList(childView);
            }
        }
    }

    private void addIntoAdSpaceArrayList(View adSpace) {
        AdSpace space = (AdSpace)(adSpace);
        // Recycled holders are bound again with the same views, so the check keeps each AdSpace in
        // the list only once.
        if(!adSpaceArrayList.contains(space)) {
            adSpaceArrayList.add(space);
        }
    }

    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        super.onDetachedFromRecyclerView(recyclerView);
        destroy();
    }


    private void destroy() {
        for(AdSpace adSpace: adSpaceArrayList) {
            adSpace.destroy();
        }

        // Cleared after destroying so the list holds no destroyed views.
        adSpaceArrayList.clear();
    }
}
