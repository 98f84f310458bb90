/*
 * ViewPager that fades and shrinks the two pages around the scroll position and lets a drag run
 * past the first and last page, springing back on release. Callers register each page's adapter
 * object with setObjectForPosition. findPageView matches children against those objects, and their
 * count sets the right bound. Over-scroll drags scroll the view directly and feed onPageScrolled,
 * and an ObjectAnimator on the overScrollX property returns the view to the bound.
 */
package com.zalsavel.common.components;

import android.animation.ObjectAnimator;
import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.DecelerateInterpolator;

import java.util.HashMap;
import java.util.LinkedHashMap;


public class NABFZViewPager extends ViewPager {
    enum ScrollState {
        IDLE,
        GOING_LEFT,
        GOING_RIGHT
    };

    private static final boolean hardwareLayerSupported = android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB;

    private float lastTouchX;
    /**
     * Pixel limit a drag may go past either bound: 100 dp, e.g. 200 px at density 2.
     */
    private float maxOverScroll;
    private int overScrollX;

    private View leftView, rightView;
    /**
     * Starts null and first becomes IDLE when a scroll settles at zero offset; only from IDLE does
     * a scroll pick a new direction.
     */
    private ScrollState scrollState;
    private int currentPosition;
    private DecelerateInterpolator interpolator;
    /**
     * Adapter objects by page position; their count is used as the page count.
     */
    private HashMap<Integer, Object> objectsByPosition = new LinkedHashMap<Integer, Object>();

    public NABFZViewPager(Context context) {
        super(context);
        interpolator = new DecelerateInterpolator(10f);
        initView(context);
    }

    public NABFZViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        interpolator = new DecelerateInterpolator(10f);
        initView(context);
    }

    private void initView(Context context) {
        if (!isInEditMode()) {
            float density = context.getResources().getDisplayMetrics().density;
            maxOverScroll = 100 * density;
            setHorizontalFadingEdgeEnabled(false);
            setVerticalFadingEdgeEnabled(false);
        }
    }

    @Override
    protected void onPageScrolled(final int position, float offset, final int offsetPixels) {
        // Direction is fixed from the current item. A reported position equal to it means the next
        // page is entering (GOING_RIGHT); otherwise the previous one is (GOING_LEFT).
        if (scrollState == ScrollState.IDLE && offset > 0) {
            currentPosition = getCurrentItem();
            scrollState = position == currentPosition ? ScrollState.GOING_RIGHT : ScrollState.GOING_LEFT;
        }

        // If the reported position moves onto or off the current page mid-scroll, the direction
        // flips to match.
        final boolean currentPage = position == currentPosition;
        if (scrollState == ScrollState.GOING_RIGHT && !currentPage) {
            scrollState = ScrollState.GOING_LEFT;
        } else if (scrollState == ScrollState.GOING_LEFT && currentPage) {
            scrollState = ScrollState.GOING_RIGHT;
        }

        // Near-zero offsets count as at rest, and the absolute value also covers the negative
        // offsets passed in by applyOverScrollX.
        final boolean noOffset = Math.abs(Math.abs(offset)) < 0.0001;
        final float effectOffset = noOffset ? 0 : Math.abs(offset);
        leftView = findPageView(position);
        rightView = findPageView(position + 1);

        final View left = leftView;
        final View right = rightView;

        // Cross-fade with a 0.3 floor: at offset 0.25 the left page gets 0.75 and the right page
        // gets 0.3 rather than 0.25.
        if (left != null) {
            enableHardwareLayer(left);
            left.setAlpha(clampAlpha(1 - effectOffset));
        }
        if (right != null) {
            enableHardwareLayer(right);
            right.setAlpha(clampAlpha(effectOffset));
        }

        final View leftView = this.leftView;
        final View rightView = this.rightView;
        // Pages scale about their centres, and the right one uses the complementary offset, so
        // each is full size when it is the page at rest.
        if (leftView != null) {
            enableHardwareLayer(leftView);
            leftView.setPivotX(leftView.getMeasuredWidth() * 0.5f);
            leftView.setPivotY(leftView.getMeasuredHeight() * 0.5f);
            float scaleX = scaleForOffset(effectOffset);
            leftView.setScaleX(scaleX);
            leftView.setScaleY(scaleX);
        }
        if (rightView != null) {
            enableHardwareLayer(rightView);
            rightView.setPivotX(rightView.getMeasuredWidth() * 0.5f);
            rightView.setPivotY(rightView.getMeasuredHeight() * 0.5f);
            float scaleX = scaleForOffset(1 - effectOffset);
            rightView.setScaleX(scaleX);
            rightView.setScaleY(scaleX);
        }

        super.onPageScrolled(position, offset, offsetPixels);

        // On settling, the state returns to IDLE and, where layers are supported, every child's
        // layer goes back to none, so hardware layers exist only during movement.
        if (effectOffset == 0) {
            scrollState = ScrollState.IDLE;
            if (hardwareLayerSupported) {
                for (int i = 0; i < getChildCount(); i++) {
                    View child = getChildAt(i);
                    if (child.getLayerType() != View.LAYER_TYPE_NONE) {
                        child.setLayerType(View.LAYER_TYPE_NONE, null);
                    }
                }
            }
        }
    }

    /**
     * The spring-back animator calls this by the property name overScrollX; it stores the value
     * and scrolls.
     */
    public void setOverScrollX(int overScrollX) {
        this.overScrollX = overScrollX;
        applyOverScrollX(overScrollX);
    }

    public int getOverScrollX() {
        return overScrollX;
    }

    /**
     * Reports an absolute scroll x as an offset from the current page. With 1000 px pages, item 0
     * and x -50, the offset is -50 px or -0.05, which the effects take as 0.05.
     */
    private void applyOverScrollX(int overScrollX) {
        final int currentPosition = getCurrentItem();
        final int initialOffset = currentPosition * getChildWidth();
        final int offset = overScrollX - initialOffset;
        scrollTo(overScrollX, 0);
        onPageScrolled(currentPosition, (float) offset / (float) getChildWidth(), offset);
    }

    private void animateOverScrollBack(int fromX, int toX) {
        ObjectAnimator objectAnimator = ObjectAnimator.ofInt(this, "overScrollX", new int[] {
                fromX, toX });

        objectAnimator.setDuration(200);
        objectAnimator.setInterpolator(new DecelerateInterpolator());
        objectAnimator.start();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        boolean interceptTouchEvent = super.onInterceptTouchEvent(event);

        float x = event.getX();

        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastTouchX = x;
                break;
            case MotionEvent.ACTION_MOVE:
                float minMoveThreshold = 30f;
                // A horizontal move of more than 30 px from the last recorded x takes the gesture
                // from the children, whatever the superclass decided.
                if (Math.abs(x - lastTouchX) > minMoveThreshold) {
                    interceptTouchEvent = true;
                }
                break;
        }
        return interceptTouchEvent;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        boolean consumed = false;

        float x = ev.getX();
        float scrollX = getScrollX();

        int leftBound = getLeftBound();
        int rightBound = getRightBound();

        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                lastTouchX = x;
                break;

            case MotionEvent.ACTION_UP:
                // Released past a bound, the view springs back over 200 ms and the event is
                // consumed, so the superclass does not settle the page.
                if (scrollX < leftBound) {
                    animateOverScrollBack((int) scrollX, leftBound);
                    consumed = true;
                } else if (scrollX > rightBound) {
                    animateOverScrollBack((int) scrollX, rightBound);
                    consumed = true;
                }
                break;

            case MotionEvent.ACTION_MOVE:
                float dx = lastTouchX - x;

                if (scrollX + dx < leftBound) {
                    // dx is positive when the finger moves left. Past the left bound it is
                    // clamped: at scrollX 0 with a 200 px limit, a dx of -300 becomes -200.
                    if (scrollX + dx < leftBound - maxOverScroll) {
                        dx = leftBound - maxOverScroll - scrollX;
                    }

                    consumed = true;
                    applyOverScrollX((int) (scrollX + dx));
                } else if (scrollX + dx > rightBound) {
                    if (scrollX + dx > rightBound + maxOverScroll) {
                        dx = rightBound + maxOverScroll - scrollX;
                    }

                    consumed = true;
                    // Unlike the left edge, this goes through setOverScrollX, so the stored
                    // overScrollX changes too.
                    setOverScrollX((int) (scrollX + dx));
                }

                lastTouchX = x;
                break;
        }

        return consumed ? consumed : super.onTouchEvent(ev);
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private static void enableHardwareLayer(View v) {
        if (hardwareLayerSupported && View.LAYER_TYPE_HARDWARE != v.getLayerType()) {
            v.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        }
    }

    private static float clampAlpha(float alpha) {
        if (alpha < 0.3F) {
            alpha = 0.3F;
        }
        return alpha;
    }

    /**
     * About 1.0 at 0, dipping to 0.9 near 0.63 and rising to about 0.934 at 1.
     */
    private static float scaleForOffset(float paramFloat) {
        return 0.9F + (float) Math.pow(Math.sqrt(0.10000002384185791D) - 0.5F * paramFloat, 2.0D);
    }

    private int getLeftBound() {
        return 0 * getChildWidth();
    }

    /**
     * With no objects registered this is one child width below zero.
     */
    private int getRightBound() {
        return (objectsByPosition.size() - 1) * getChildWidth();
    }

    private int getChildWidth() {
        return getWidth() - getPaddingLeft() - getPaddingRight();
    }

    /**
     * Null when no object is registered for the position or no child belongs to it.
     */
    private View findPageView(int position) {
        Object obj = objectsByPosition.get(position);
        if (obj == null) {
            return null;
        }
        PagerAdapter adapter = getAdapter();
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (adapter.isViewFromObject(child, obj)) {
                return child;
            }
        }
        return null;
    }

    public void setObjectForPosition(Object obj, int position) {
        objectsByPosition.put(position, obj);
    }

    @Override
    public void setCurrentItem(int item) {
        super.setCurrentItem(item);
        // Kept in step so the next scroll's direction is judged against this item.
        this.currentPosition = item;
    }

    @Override
    public void setCurrentItem(int item, boolean smoothScroll) {
        super.setCurrentItem(item, smoothScroll);
        this.currentPosition = item;
    }
}
