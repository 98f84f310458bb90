package unnamed;

import android.graphics.Rect;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.view.View;

/**
 * Custom {@link android.support.v7.widget.RecyclerView.ItemDecoration ItemDecoration} which adds paddings
 * depending on the item's index in {@link android.support.v7.widget.RecyclerView RecyclerView's} adapter.
 */
public final class GridSpacingDecoration extends RecyclerView.ItemDecoration {
	private int spacing;

	public GridSpacingDecoration(int spacing) {
		this.spacing = spacing;
	}

	@Override
	public final void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
		super.getItemOffsets(outRect, view, parent, state);

		// Integer halving: spacing 7 gives 3, so neighbouring items end up 6 apart while the outer
		// edges get the full 7.
		int halfSpace = spacing / 2;
		int totalChild = state.getItemCount();
		int position = parent.getChildPosition(view);

		// stays -1 for layout managers without spans
		int maxSpanCount = -1;
		RecyclerView.LayoutManager layoutManager = parent.getLayoutManager();
		if ( layoutManager instanceof GridLayoutManager ) {
			maxSpanCount = ((GridLayoutManager) layoutManager).getSpanCount();
		}
		else if ( layoutManager instanceof StaggeredGridLayoutManager ) {
			maxSpanCount = ((StaggeredGridLayoutManager) layoutManager).getSpanCount();
		}

		// With -1 the remainder is 0 and the block below is skipped, so outRect keeps what the
		// superclass call set.
		int column = position % maxSpanCount;
		if ( maxSpanCount > 0 ) {
			// set half spacing on four sides of item
			outRect.top = halfSpace;
			outRect.bottom = halfSpace;
			outRect.left = halfSpace;
			outRect.right = halfSpace;

			// Example with 3 spans and spacing 10: position 4 is column 1 of the second row, so it
			// gets 5 on every side.
			boolean isFirstRow = position < maxSpanCount;
			if ( isFirstRow ) {
				outRect.top = spacing;
			}
			boolean isLeftMost = column == 0;
			if ( isLeftMost ) {
				outRect.left = spacing;
			}
			boolean isRightMost = column == maxSpanCount - 1;
			if ( isRightMost ) {
				outRect.right = spacing;
			}

			// Compared against the adapter's item count, not the attached child count.
			boolean isLastRow = position >= totalChild - maxSpanCount;
			if ( isLastRow ) {
				outRect.bottom = spacing;
			}
		}
	}

}
