/*
 * Grid fragment base that asks subclasses for the next page as the user scrolls near the end. The
 * listener is attached in onStart and removed in onStop, so subclasses must set recyclerView
 * before onStart.
 */
package com.zalsavel.common.photopicker;

import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;

import com.zalsavel.common.base.BaseNABFragment;

public abstract class BaseGridPaginationFragment extends BaseNABFragment {

    RecyclerView recyclerView;
    int firstVisiblePosition;
    int visibleItemCount;
    int visibleThreshold;
    int totalItemCount;

    private RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener (){
        @Override
        public final void onScrolled(RecyclerView rv, int dx, int dy) {
            GridLayoutManager layout = (GridLayoutManager) recyclerView.getLayoutManager();
            visibleItemCount = layout.getChildCount();
            totalItemCount = layout.getItemCount();
            firstVisiblePosition = layout.findFirstVisibleItemPosition();
            // The threshold is computed once from the span count, for example 2 columns gives 4.
            if (visibleThreshold <= 0) {
                visibleThreshold = layout.getSpanCount() * 2;
            }
            // For example, with total 40, visible 6 and threshold 4, first position 20 gives 34 <=
            // 30, so nothing happens, but position 24 gives 34 <= 34 and loads. This condition can
            // fire on every scroll event.
            if (totalItemCount - visibleItemCount <= (firstVisiblePosition + visibleItemCount + visibleThreshold)) {
                loadNextPage();
            }
        }
    };

    @Override
    public void onStart() {
        super.onStart();
        if (recyclerView != null) {
            recyclerView.addOnScrollListener(scrollListener);
        }
    }

    @Override
    public void onStop() {
        if (recyclerView != null) {
            recyclerView.removeOnScrollListener(scrollListener);
        }
        super.onStop();
    }

    protected abstract void loadNextPage();
}
