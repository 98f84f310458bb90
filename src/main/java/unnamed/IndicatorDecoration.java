package unnamed;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Custom {@link android.support.v7.widget.RecyclerView.ItemDecoration ItemDecoration} which draws an indicator at the bottom of
 * {@link android.support.v7.widget.RecyclerView RecyclerView} by a given item's index & position offset.
 */
public final class IndicatorDecoration extends RecyclerView.ItemDecoration {
	IndicatorPositionProvider provider;
	int color;
	int height;
	Paint paint;

	public IndicatorDecoration(IndicatorPositionProvider provider, int color, int height) {
		this.provider = provider;
		this.color = color;
		this.height = height;

		paint = new Paint();
		paint.setColor(this.color);
		paint.setStyle(Paint.Style.FILL);
	}

	/**
	 * Draws a bar of the given height along the parent's bottom edge, under the child at the
	 * provider's position.
	 */
	@Override
	public final void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
		super.onDraw(c, parent, state);

		if ( parent.getChildCount() > 0 ) {
			// Children are indexed from the base position: position 5 with base 3 picks child 2.
			// An index outside the children gives null, and nothing is drawn.
			View currentChild = parent.getChildAt(provider.getPosition() - provider.getBasePosition());

			if ( currentChild != null ) {
				int viewWidth = currentChild.getWidth();
				// The bar is one item wide and slides by the offset: left 200, width 100 and
				// offset 0.5 give 300 to 400.
				int indicatorLeft = (int) (currentChild.getLeft() + viewWidth * provider.getPositionOffset());
				int indicatorRight = indicatorLeft + viewWidth;

				c.drawRect(indicatorLeft, parent.getHeight() - height, indicatorRight, parent.getHeight(), paint);
			}
		}
	}

	/**
	 * Required provider that provides information to build indicator
	 */
	public static interface IndicatorPositionProvider {
		/**
		 * Current index
		 */
		int getPosition();

		/**
		 * First index
		 */
		int getBasePosition();

		/**
		 * Offset of the indicator as a fraction of the item's width
		 */
		float getPositionOffset();
	}
}
