/*
 * Wraps a ViewPager, which must be its first child, and lets the pager be dragged from anywhere
 * inside this larger frame. Touches on the frame are shifted so that each gesture seems to start
 * at the frame's centre, then dispatched to the pager. Child clipping is off, so children may draw
 * outside their bounds, and the layer is software rendered. While a scroll is under way, each
 * scroll callback redraws the frame.
 */
package com.zalsavel.fuzel.screens.components;

import android.content.Context;
import android.graphics.Point;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

public class PagerContainer extends FrameLayout implements ViewPager.OnPageChangeListener {

    private ViewPager viewPager;

    boolean scrolling = false;
    private Point center = new Point();
    private Point touchOrigin = new Point();


    public PagerContainer(Context context) {
        super(context);
        initView();
    }

    public PagerContainer(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public PagerContainer(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView();
    }

    private void initView() {
        setClipChildren(false);
        setLayerType(View.LAYER_TYPE_SOFTWARE, null);
    }

    /**
     * Throws IllegalStateException when the first child is missing or is not a ViewPager: a null
     * child fails on the listener call, a wrong type fails on the cast.
     */
    @Override
    protected void onFinishInflate() {
        try {
            viewPager = (ViewPager) getChildAt(0);
            viewPager.setOnPageChangeListener(this);
        } catch (Exception e) {
            throw new IllegalStateException("The root child of PagerContainer must be a ViewPager");
        }
    }

    public ViewPager getViewPager() {
        return viewPager;
    }

    /**
     * The centre is the point every gesture is moved to.
     */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        center.x = w / 2;
        center.y = h / 2;
    }

    /**
     * Only ACTION_DOWN records the origin, so every later event of the gesture moves by the same
     * offset. Example: in a 600x400 frame a touch down at (100, 50) gives an offset of (200, 150),
     * so a move to (130, 60) reaches the pager as (330, 210).
     */
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                touchOrigin.x = (int) ev.getX();
                touchOrigin.y = (int) ev.getY();
                break;
        }

        // Shift the gesture so it appears to start at the pager's center
        int offsetX = center.x - touchOrigin.x;
        int offsetY = center.y - touchOrigin.y;

        ev.offsetLocation(offsetX, offsetY);

        return viewPager.dispatchTouchEvent(ev);
    }

    @Override
    public final void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        if (scrolling) {
            invalidate();
        }
    }

    @Override
    public final void onPageSelected(int position) {
    }

    /**
     * Any state other than idle, that is dragging or settling, turns on the redraws in
     * onPageScrolled.
     */
    @Override
    public final void onPageScrollStateChanged(int state) {
        scrolling = state != ViewPager.SCROLL_STATE_IDLE;
    }
}
