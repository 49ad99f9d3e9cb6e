/*
 * Drives paging for a list laid out by a LinearLayoutManager. onScrolled compares the item count
 * with the count at the last request, and calls onLoadMore with the next page number once the last
 * item is visible. loading starts true with previousTotal 0, so the first page must arrive before
 * any request is made. setCurrent_page resets this state for a reloaded list.
 */
package com.qualeno.mylib.customListeners;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Asks for the next page when a LinearLayoutManager list is scrolled to its last item. After a
 * request it waits until the list has grown before asking again, so an empty page ends the paging.
 */
public abstract class EndlessRecyclerOnScrollListener extends RecyclerView.OnScrollListener {

    private int previousTotal = 0;
    private boolean loading = true;
    private int current_page = 0;

    @Override
    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        super.onScrolled(recyclerView, dx, dy);
        RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
        if (!(layoutManager instanceof LinearLayoutManager))
            return;
        int totalItemCount = layoutManager.getItemCount();
        int lastVisible = ((LinearLayoutManager) layoutManager).findLastVisibleItemPosition();

        // The page asked for has arrived once the list is longer than when it was asked.
        if (loading && totalItemCount > previousTotal) {
            loading = false;
            previousTotal = totalItemCount;
        }
        // The totalItemCount > 0 check keeps an empty list from requesting a page.
        if (!loading && totalItemCount > 0 && lastVisible >= totalItemCount - 1) {
            current_page++;
            loading = true;
            onLoadMore(current_page);
        }
    }

    /**
     * Starts paging again from this page, as for a fresh list.
     */
    public void setCurrent_page(int current_page) {
        // The next request asks for current_page + 1.
        this.current_page = current_page;
        previousTotal = 0;
        loading = true;
    }

    public abstract void onLoadMore(int current_page);
}
