package com.valnerix.youtube.project.newpipe_util;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

public abstract class OnScrollBelowItemsListener extends RecyclerView.OnScrollListener {

    // Called when the list is scrolled down to its last item, or after a layout that shows the last item
    // of a list too short to scroll
    @Override
    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        super.onScrolled(recyclerView, dx, dy);
        // Upward scrolls never trigger. dy is 0 for layout passes, which count only when nothing
        // is left below.
        if (dy < 0 || (dy == 0 && recyclerView.canScrollVertically(1))) return;

        RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
        // Only LinearLayoutManager and its subclasses are handled; any other layout manager never
        // triggers.
        if (!(layoutManager instanceof LinearLayoutManager)) return;

        int visibleItemCount = layoutManager.getChildCount();
        int totalItemCount = layoutManager.getItemCount();
        int pastVisibleItems = ((LinearLayoutManager) layoutManager).findFirstVisibleItemPosition();
        // The first visible position plus the visible count reaching the total means the last item
        // is on screen. An empty list never fires, and every further event at the bottom fires
        // again.
        if (totalItemCount > 0 && visibleItemCount + pastVisibleItems >= totalItemCount) {
            onScrolledDown(recyclerView);
        }
    }

    public abstract void onScrolledDown(RecyclerView recyclerView);
}
