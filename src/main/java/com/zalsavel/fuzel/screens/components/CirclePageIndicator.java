/*
 * Draws a row or column of circles, one for each page of an attached ViewPager, with a filled
 * circle marking the current page that slides between circles as the pager scrolls, unless snap is
 * on. setViewPager registers this view as the pager's page-change listener. The onPage callbacks
 * then update currentPage, selectedPage, positionOffset and scrollState, redraw, and pass each
 * event on to an optional extra listener. onDraw and the measure methods place circle centres
 * three radii apart along the long axis, which orientation picks. A tap in the left or right third
 * of the view moves the pager one page, and a move past the paging touch slop fake-drags the
 * pager. Only the current page is kept across instance-state save and restore.
 */
package com.zalsavel.fuzel.screens.components;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import com.zalsavel.fuzel.app.R;

import android.support.v4.view.MotionEventCompat;
import unnamed.PagerPageListener;
import android.support.v4.view.ViewConfigurationCompat;

/**
 * Draws circles (one for each view). The current view position is filled and the others are only stroked.
 */
public class CirclePageIndicator extends View implements PagerPageListener {

    /**
     * Fills each page circle; it is drawn only while its alpha is above zero.
     */
    private final Paint pagePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    /**
     * Outlines each page circle; it is drawn only when its stroke width is above zero.
     */
    private final Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    /**
     * Paints the single circle that marks the current page, drawn over the page circles.
     */
    private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private ViewPager viewPager;

    /**
     * Receives every pager callback after this view has handled it; may be null.
     */
    private ViewPager.OnPageChangeListener pageListener;

    /**
     * Last scroll state reported by the pager; onPageSelected treats 0 as idle.
     */
    private int scrollState;

    /**
     * Page the fill circle starts from when snap is off; set by onPageScrolled, onPageSelected,
     * setCurrentItem and state restore.
     */
    private int currentPage;

    /**
     * Page used for the fill when snap is on; it changes only in onPageSelected and restore, so
     * the fill jumps instead of sliding.
     */
    private int selectedPage;

    private float radius;

    private boolean centered;

    private boolean snap;

    // 0 = horizontal, 1 = vertical
    private int orientation;

    /**
     * Fraction of the way from currentPage toward the next page, from onPageScrolled; added to the
     * fill position only when snap is off.
     */
    private float positionOffset;

    /**
     * Becomes true once a move travels past touchSlop; until then moves do not drag the pager.
     */
    private boolean isDragging;

    /**
     * X of the followed pointer at the last handled event; move deltas are measured from it.
     */
    private float lastTouchX = -1;

    /**
     * Pointer id, not index, of the finger being followed; -1 when none.
     */
    private int activePointerId = -1;

    private int touchSlop;

    public CirclePageIndicator(Context context) {
        this(context, null);
    }

    public CirclePageIndicator(Context context, AttributeSet attrs) {
        this(context, attrs, R.attr.vpiCirclePageIndicatorStyle);
    }

    public CirclePageIndicator(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        // In the layout editor no resources are read, so the fields keep Java defaults such as
        // radius 0 and orientation 0.
        if (isInEditMode()) {
            // Skip resource loading in the layout editor
            return;
        }

        // Load DEFAULTS from resources
        Resources res = getResources();
        // These resource values are used for any styled attribute the layout or style leaves out.
        int defaultPageColor = res.getColor(R.color.default_circle_indicator_page_color);
        int defaultFillColor = res.getColor(R.color.default_circle_indicator_fill_color);
        int defaultOrientation = res.getInteger(R.integer.default_circle_indicator_orientation);
        int defaultStrokeColor = res.getColor(R.color.default_circle_indicator_stroke_color);
        float defaultStrokeWidth = res.getDimension(R.dimen.default_circle_indicator_stroke_width);
        float defaultRadius = res.getDimension(R.dimen.default_circle_indicator_radius);
        boolean defaultCentered = res.getBoolean(R.bool.default_circle_indicator_centered);
        boolean defaultSnap = res.getBoolean(R.bool.default_circle_indicator_snap);

        // Retrieve styles attributes (by index within the CirclePageIndicator styleable)
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CirclePageIndicator, defStyle, 0);

        // Each index must match the attribute's position in the CirclePageIndicator styleable, or
        // a value would land in the wrong setting.
        centered = a.getBoolean(2, defaultCentered);
        orientation = a.getInt(0, defaultOrientation);
        pagePaint.setStyle(Paint.Style.FILL);
        pagePaint.setColor(a.getColor(6, defaultPageColor));
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setColor(a.getColor(3, defaultStrokeColor));
        strokePaint.setStrokeWidth(a.getDimension(4, defaultStrokeWidth));
        fillPaint.setStyle(Paint.Style.FILL);
        fillPaint.setColor(a.getColor(5, defaultFillColor));
        radius = a.getDimension(7, defaultRadius);
        snap = a.getBoolean(8, defaultSnap);

        // The background is replaced only when the attribute supplies one.
        Drawable background = a.getDrawable(1);
        if (background != null) {
            setBackgroundDrawable(background);
        }

        // recycle hands the TypedArray back to the system, so a must not be read after this.
        a.recycle();

        // Paging slop is scaled for screen density and is the distance a finger must move before
        // onTouchEvent starts a drag.
        touchSlop = ViewConfigurationCompat.getScaledPagingTouchSlop(ViewConfiguration.get(context));
    }

    public void setCentered(boolean centered) {
        this.centered = centered;
        invalidate();
    }

    public void setPageColor(int pageColor) {
        pagePaint.setColor(pageColor);
        invalidate();
    }

    public int getPageColor() {
        return pagePaint.getColor();
    }

    public void setFillColor(int fillColor) {
        fillPaint.setColor(fillColor);
        invalidate();
    }

    public int getFillColor() {
        return fillPaint.getColor();
    }

    /**
     * Only 0 and 1 are accepted; a change calls requestLayout because onMeasure swaps which axis
     * gets the long size.
     */
    public void setOrientation(int orientation) {
        switch (orientation) {
            case 0: // horizontal
            case 1: // vertical
                this.orientation = orientation;
                requestLayout();
                break;

            default:
                throw new IllegalArgumentException("Orientation must be either HORIZONTAL or VERTICAL.");
        }
    }

    public int getOrientation() {
        return orientation;
    }

    public void setStrokeColor(int strokeColor) {
        strokePaint.setColor(strokeColor);
        invalidate();
    }

    public int getStrokeColor() {
        return strokePaint.getColor();
    }

    public void setStrokeWidth(float strokeWidth) {
        strokePaint.setStrokeWidth(strokeWidth);
        invalidate();
    }

    public float getStrokeWidth() {
        return strokePaint.getStrokeWidth();
    }

    /**
     * Only invalidates, so the measured size from measureWidth and measureHeight keeps the old
     * radius until the next layout pass.
     */
    public void setRadius(float radius) {
        this.radius = radius;
        invalidate();
    }

    public float getRadius() {
        return radius;
    }

    public void setSnap(boolean snap) {
        this.snap = snap;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (viewPager == null) {
            return;
        }
        // The pager must have an adapter; its count sets both the number of circles and their
        // layout.
        final int count = viewPager.getAdapter().getCount();
        if (count == 0) {
            return;
        }

        // If pages were removed so that currentPage is past the end, the pager moves to the last
        // page and this frame is skipped; setCurrentItem invalidates, so the next frame draws.
        if (currentPage >= count) {
            setCurrentItem(count - 1);
            return;
        }

        // The long axis is the one the circles are spaced along and the short axis is the other;
        // orientation 0 makes the long axis horizontal.
        int longSize;
        int longPaddingBefore;
        int longPaddingAfter;
        int shortPaddingBefore;
        if (orientation == 0) {
            longSize = getWidth();
            longPaddingBefore = getPaddingLeft();
            longPaddingAfter = getPaddingRight();
            shortPaddingBefore = getPaddingTop();
        } else {
            longSize = getHeight();
            longPaddingBefore = getPaddingTop();
            longPaddingAfter = getPaddingBottom();
            shortPaddingBefore = getPaddingLeft();
        }

        // Centres sit three radii apart: one diameter plus a gap of one radius.
        final float threeRadius = radius * 3;
        final float shortOffset = shortPaddingBefore + radius;
        float longOffset = longPaddingBefore + radius;
        // Shifts the row so that its span of count * 3r is centred in the padded area; for
        // example, width 200, no padding, radius 10 and 3 pages give 10 + 100 - 45 = 65, with
        // centres at 65, 95 and 125.
        if (centered) {
            longOffset += ((longSize - longPaddingBefore - longPaddingAfter) / 2.0f) - ((count * threeRadius) / 2.0f);
        }

        float dX;
        float dY;

        // Shrinking by half the stroke width keeps the page fill inside the stroke's inner edge;
        // radius 10 with stroke 2 gives 9.
        float pageFillRadius = radius;
        if (strokePaint.getStrokeWidth() > 0) {
            pageFillRadius -= strokePaint.getStrokeWidth() / 2.0f;
        }

        // Draw stroked circles
        for (int iLoop = 0; iLoop < count; iLoop++) {
            float drawLong = longOffset + (iLoop * threeRadius);
            if (orientation == 0) {
                dX = drawLong;
                dY = shortOffset;
            } else {
                dX = shortOffset;
                dY = drawLong;
            }
            // Only paint fill if not completely transparent
            if (pagePaint.getAlpha() > 0) {
                canvas.drawCircle(dX, dY, pageFillRadius, pagePaint);
            }

            // Only paint stroke if a stroke width was non-zero
            if (pageFillRadius != radius) {
                canvas.drawCircle(dX, dY, radius, strokePaint);
            }
        }

        // Draw the filled circle according to the current scroll
        float cx = (snap ? selectedPage : currentPage) * threeRadius;
        if (!snap) {
            cx += positionOffset * threeRadius;
        }
        if (orientation == 0) {
            dX = longOffset + cx;
            dY = shortOffset;
        } else {
            dX = shortOffset;
            dY = longOffset + cx;
        }
        canvas.drawCircle(dX, dY, radius, fillPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // If the base View consumes the event, for example through a click listener, this view
        // does not handle it.
        if (super.onTouchEvent(ev)) {
            return true;
        }
        // With no pager or no pages, returning false on a down event leaves the rest of the
        // gesture to other views.
        if (viewPager == null || viewPager.getAdapter().getCount() == 0) {
            return false;
        }

        // Masking removes the pointer-index bits, so multi-touch actions compare equal to the
        // plain constants.
        final int action = ev.getAction() & MotionEvent.ACTION_MASK;

        switch (action) {
            case MotionEvent.ACTION_DOWN:
                activePointerId = MotionEventCompat.getPointerId(ev, 0);
                lastTouchX = ev.getX();
                break;

            case MotionEvent.ACTION_MOVE: {
                // The index is looked up by id each time because pointer indices shift when other
                // fingers lift.
                final int pointerIndex = MotionEventCompat.findPointerIndex(ev, activePointerId);
                final float x = MotionEventCompat.getX(ev, pointerIndex);
                final float deltaX = x - lastTouchX;

                // Once dragging has started, the slop is not checked again for this gesture.
                if (!isDragging) {
                    if (Math.abs(deltaX) > touchSlop) {
                        isDragging = true;
                    }
                }

                if (isDragging) {
                    lastTouchX = x;
                    // The fake drag starts on the first dragged move; if beginFakeDrag returns
                    // false, the move is not passed to the pager.
                    if (viewPager.isFakeDragging() || viewPager.beginFakeDrag()) {
                        viewPager.fakeDragBy(deltaX);
                    }
                }

                break;
            }
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                // For a tap on a view 600 wide, halfWidth 300 and sixthWidth 100 give thresholds
                // of 200 and 400: x < 200 goes back a page and x > 400 goes forward. A cancel in
                // either zone changes nothing, and the break skips the reset below.
                if (!isDragging) {
                    final int count = viewPager.getAdapter().getCount();
                    final int width = getWidth();
                    final float halfWidth = width / 2f;
                    final float sixthWidth = width / 6f;

                    if ((currentPage > 0) && (ev.getX() < halfWidth - sixthWidth)) {
                        if (action != MotionEvent.ACTION_CANCEL) {
                            viewPager.setCurrentItem(currentPage - 1);
                        }
                        break;
                    } else if ((currentPage < count - 1) && (ev.getX() > halfWidth + sixthWidth)) {
                        if (action != MotionEvent.ACTION_CANCEL) {
                            viewPager.setCurrentItem(currentPage + 1);
                        }
                        break;
                    }
                }

                // Clears the drag state and ends any fake drag so the pager can settle on a page.
                isDragging = false;
                activePointerId = -1;
                if (viewPager.isFakeDragging()) {
                    viewPager.endFakeDrag();
                }
                break;

            // A new finger takes over tracking, and lastTouchX is reset so the next delta does not
            // jump.
            case MotionEvent.ACTION_POINTER_DOWN: {
                final int index = MotionEventCompat.getActionIndex(ev);
                final float x = MotionEventCompat.getX(ev, index);
                lastTouchX = x;
                activePointerId = MotionEventCompat.getPointerId(ev, index);
                break;
            }

            case MotionEvent.ACTION_POINTER_UP:
                final int pointerIndex = MotionEventCompat.getActionIndex(ev);
                final int pointerId = MotionEventCompat.getPointerId(ev, pointerIndex);
                if (pointerId == activePointerId) {
                    // Only indices 0 and 1 are considered: when the followed finger lifts, the
                    // other of the first two takes over.
                    final int newPointerIndex = pointerIndex == 0 ? 1 : 0;
                    activePointerId = MotionEventCompat.getPointerId(ev, newPointerIndex);
                }
                // Re-reads x from whichever pointer is now followed, so the next move delta starts
                // from it.
                lastTouchX = MotionEventCompat.getX(ev, MotionEventCompat.findPointerIndex(ev, activePointerId));
                break;
        }

        // Once a pager with pages is attached, every event is consumed.
        return true;
    }

    public void setViewPager(ViewPager view) {
        // Setting the same pager again does nothing, so the listener is not registered twice.
        if (viewPager == view) {
            return;
        }
        if (viewPager != null) {
            // Clear us from the old pager.
            viewPager.setOnPageChangeListener(null);
        }
        this.viewPager = view;
        if (viewPager != null) {
            viewPager.setOnPageChangeListener(this);
        }
        invalidate();
    }

    /**
     * The pager is attached first because setCurrentItem returns without effect while viewPager is
     * null.
     */
    public void setViewPager(ViewPager view, int initialPosition) {
        setViewPager(view);
        setCurrentItem(initialPosition);
    }

    /**
     * Moves the pager and sets currentPage directly, so the fill moves even before any scroll
     * callback arrives.
     */
    public void setCurrentItem(int item) {
        if (viewPager == null) {
            return;
        }
        viewPager.setCurrentItem(item);
        currentPage = item;
        invalidate();
    }

    @Override
    public final void onPageScrollStateChanged(int state) {
        scrollState = state;

        if (pageListener != null) {
            pageListener.onPageScrollStateChanged(state);
        }
    }

    @Override
    public final void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        currentPage = position;
        this.positionOffset = positionOffset;
        invalidate();

        if (pageListener != null) {
            pageListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
        }
    }

    @Override
    public final void onPageSelected(int position) {
        // 0 = idle scroll state
        if (snap || scrollState == 0) {
            currentPage = position;
            selectedPage = position;
            invalidate();
        }

        if (pageListener != null) {
            pageListener.onPageSelected(position);
        }
    }

    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        pageListener = listener;
    }

    /**
     * In vertical orientation the long size from measureWidth goes to the height and the short
     * size to the width.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (orientation == 0) {
            setMeasuredDimension(measureWidth(widthMeasureSpec), measureHeight(heightMeasureSpec));
        } else {
            setMeasuredDimension(measureHeight(widthMeasureSpec), measureWidth(heightMeasureSpec));
        }
    }

    /**
     * Determines the width of this view
     *
     * @param measureSpec A measureSpec packed into an int
     * @return The width of the view, honoring constraints from measureSpec
     */
    private int measureWidth(int measureSpec) {
        int result = 0;
        int specMode = MeasureSpec.getMode(measureSpec);
        int specSize = MeasureSpec.getSize(measureSpec);

        // An exact spec, or having no pager to count, takes the spec size as it is.
        if (specMode == MeasureSpec.EXACTLY || viewPager == null) {
            // We were told how big to be
            result = specSize;
        } else {
            // Calculate the width according the views count
            final int count = viewPager.getAdapter().getCount();
            // Diameters plus one-radius gaps, plus 1 px before truncating to int; 3 pages of
            // radius 10 with no padding give 60 + 20 + 1 = 81.
            result = (int) (getPaddingLeft() + getPaddingRight() + (count * 2 * radius) + (count - 1) * radius + 1);
            // Respect AT_MOST value if that was what is called for by measureSpec
            if (specMode == MeasureSpec.AT_MOST) {
                result = Math.min(result, specSize);
            }
        }
        return result;
    }

    /**
     * Determines the height of this view
     *
     * @param measureSpec A measureSpec packed into an int
     * @return The height of the view, honoring constraints from measureSpec
     */
    private int measureHeight(int measureSpec) {
        int result = 0;
        int specMode = MeasureSpec.getMode(measureSpec);
        int specSize = MeasureSpec.getSize(measureSpec);
        if (specMode == MeasureSpec.EXACTLY) {
            result = specSize;
        } else {
            // One diameter plus vertical padding and 1 px; radius 10 with no padding gives 21.
            result = (int) (2 * radius + getPaddingTop() + getPaddingBottom() + 1);
            if (specMode == MeasureSpec.AT_MOST) {
                result = Math.min(result, specSize);
            }
        }
        return result;
    }

    @Override
    public void onRestoreInstanceState(Parcelable state) {
        // The cast expects the object that onSaveInstanceState produced.
        SavedState savedState = (SavedState) state;
        super.onRestoreInstanceState(savedState.getSuperState());
        currentPage = savedState.currentPage;
        // Both pages get the restored value so the snap and non-snap fill positions agree.
        selectedPage = savedState.currentPage;
        requestLayout();
    }

    @Override
    public Parcelable onSaveInstanceState() {
        Parcelable superState = super.onSaveInstanceState();
        SavedState savedState = new SavedState(superState);
        savedState.currentPage = currentPage;
        return savedState;
    }

    /**
     * Parcels the base View state followed by currentPage; the Parcel constructor reads them back
     * in that order.
     */
    static class SavedState extends BaseSavedState {
        int currentPage;

        public SavedState(Parcelable superState) {
            super(superState);
        }

        private SavedState(Parcel in) {
            super(in);
            currentPage = in.readInt();
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            super.writeToParcel(dest, flags);
            dest.writeInt(currentPage);
        }

        /**
         * Parcelable needs this static creator to rebuild SavedState objects from a Parcel.
         */
        public static final Creator<SavedState> CREATOR = new Creator<SavedState>() {
            @Override
            public SavedState createFromParcel(Parcel in) {
                return new SavedState(in);
            }

            @Override
            public SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        };
    }

}
