/*
 * Extends a list view so that dragging past the top or bottom edge stretches a header or footer to
 * the drag distance, which then springs back. onTouchEvent picks the side from the visible range
 * and the bounce mode, turns each move into a signed offset (positive for the header, negative for
 * the footer), and passes it to applyOffset and to that side's OffsetListener. Lifting the finger
 * after a drag, or overscrolling the list, posts animationRunnable. That runnable repeats every 16
 * ms and shrinks the offset over animDuration through the interpolator until it passes a stop
 * mark. bounceSide, bounceOffset, animStartTime and overScrollAnimating are shared by these paths.
 */
package com.zalsavel.fuzel.drafts;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.view.animation.Interpolator;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.crashlytics.android.Crashlytics;

import unnamed.ButtonsListener;
import unnamed.CollapseFinishListener;

public class BounceListView extends ListView {
    /**
     * True only inside setup, the one time the header and footer overrides let super add a view.
     */
    private boolean initializing = false;

    private ThreeElemsExpandable headerView;
    private ThreeElemsExpandable footerView;
    private BounceMode bounceMode;
    private boolean overScrollAnimating = false;
    private boolean animationRunning = false;
    /**
     * Signed distance the animation starts from: positive stretches the header and negative the
     * footer, and the height set is its absolute value.
     */
    private int bounceOffset;
    // 0 = none, 1 = header, 2 = footer
    private int bounceSide;
    private long animStartTime;
    /**
     * Multiplier from overscroll pixels to bounce offset: with scrollY -10 and compensation 4, the
     * header offset is 40.
     */
    private int compensation;
    private float animDuration;
    /**
     * Starts at -1 and is set on ACTION_DOWN to the first visible position plus the child count;
     * onOverScrolled starts a footer bounce only while this is below the last adapter index.
     */
    private int lastVisibleItem = -1;
    /**
     * Pixel offset at which the animation stops for a collapsed side; it is also the only stop
     * mark during an overscroll bounce.
     */
    private int minHeight = 3;
    private OffsetListener headerListener;
    private OffsetListener footerListener;
    private float touchDownY;
    private int touchSlop;
    /**
     * Offset a drag starts from, so an already expanded header or footer keeps its height when it
     * is grabbed again.
     */
    private int startOffset;
    boolean scrolling = false;
    boolean moved = false;
    boolean touching = false;
    /**
     * True when the finger has moved up from touchDownY, which scrolls the list content down.
     */
    boolean scrollDown;
    private Interpolator interpolator;
    private int maxDistance;
    ViewGroup.LayoutParams currentLayoutParams;
    /**
     * One animation step; it posts itself again every 16 ms while the offset is still beyond the
     * stop mark.
     */
    private Runnable animationRunnable = new Runnable() {

        // Restores the resting state. An expanded side stays VISIBLE; otherwise the header becomes
        // GONE (taking no space) and the footer INVISIBLE (keeping its space). Pending posts of
        // this runnable are dropped and the side is cleared, so a new bounce can begin.
        private void stopAnimation() {
            Crashlytics.log(Log.DEBUG, "bouncetag", "Stop animation");
            animationRunning = false;
            if (footerView.isExpanded()) {
                footerView.setVisibility(ListView.VISIBLE);
            } else {
                footerView.setVisibility(ListView.INVISIBLE);
            }
            if (headerView.isExpanded()) {
                headerView.setVisibility(View.VISIBLE);
            } else {
                headerView.setVisibility(View.GONE);
            }
            BounceListView.this.removeCallbacks(this);
            overScrollAnimating = false;
            bounceSide = 0;
        }

        @Override
        public final void run() {
            int stopMark;
            if (bounceSide == 0) {
                stopAnimation();
            } else {
                // Example with animDuration 300, 150 ms elapsed, a linear interpolator and
                // bounceOffset 200: scale is 0.5, interpolated is 0.5 and currentOffset is 100. A
                // footer offset of -200 gives -100 instead.
                final float timeDiff = (float) (AnimationUtils.currentAnimationTimeMillis() - animStartTime);
                float scale = timeDiff / animDuration;
                final float interpolated = 1.0f - interpolator.getInterpolation(scale);
                final int currentOffset = (int) (interpolated * bounceOffset);
                // A drag bounce stops at the expanded height if the side is expanded, else at
                // minHeight; an overscroll bounce always stops at minHeight.
                if (!overScrollAnimating) {
                    if (bounceSide == 1) {
                        if (headerView.isExpanded()) {
                            stopMark = headerView.getExpandedHeight();
                        } else {
                            stopMark = minHeight;
                        }
                    } else {
                        if (footerView.isExpanded()) {
                            stopMark = footerView.getExpandedHeight();
                        } else {
                            stopMark = minHeight;
                        }
                    }
                } else {
                    stopMark = minHeight;
                }
                Crashlytics.log(Log.DEBUG, "bouncetag", String.format("Animation: %d, stopmark: %d", currentOffset, stopMark));
                // Header offsets shrink toward the stop mark from above and footer offsets from
                // below: with stop mark 3, an offset of 100 or -100 keeps going, while 2 or -2
                // ends the animation.
                if ((bounceSide == 1 && currentOffset > stopMark) || (bounceSide == 2 && currentOffset < -stopMark)) {
                    applyOffset(currentOffset);
                    // Listeners are told only about drag-driven animation, not about overscroll
                    // bounces.
                    if (!overScrollAnimating) {
                        if (bounceSide == 1) {
                            if (headerListener != null) {
                                headerListener.onOffset(currentOffset);
                            }
                        } else {
                            if (footerListener != null) {
                                footerListener.onOffset(currentOffset);
                            }
                        }
                    }
                    BounceListView.this.postDelayed(this, 16);
                    animationRunning = true;
                } else {
                    stopAnimation();
                }
            }
        }

    };

    public interface OffsetListener {

        public void onOffset(int offset);
    }

    public enum BounceMode {
        NONE, HEADER_ONLY, FOOTER_ONLY, BOTH;
    }

    public BounceListView(Context context) {
        super(context);
        setup(context);
    }

    public BounceListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setup(context);
    }

    public BounceListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setup(context);
    }

    /**
     * Header and footer are created and added once, here, with initializing set around the add
     * calls so the overrides accept them. The header starts GONE and the footer INVISIBLE.
     * Over-scrolling is always enabled so that onOverScrolled is reached.
     */
    private void setup(Context context) {
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        initializing = true;
        headerView = new ThreeElemsExpandable(context);
        footerView = new ThreeElemsExpandable(context);
        addHeaderView(headerView);
        addFooterView(footerView);
        headerView.setVisibility(View.GONE);
        footerView.setVisibility(View.INVISIBLE);
        setVerticalScrollBarEnabled(false);
        setOverScrollMode(OVER_SCROLL_ALWAYS);
        initializing = false;
    }

    @Override
    public final void addHeaderView(View v) {
        // Throws outside setup, so no caller can add further header views.
        if (!initializing) {
            throw new IllegalStateException("Can't add HeaderView into this. Instead, use setHeaderView() method");
        }
        super.addHeaderView(v);
    }

    @Override
    public final void addHeaderView(View v, Object data, boolean isSelectable) {
        if (!initializing) {
            throw new IllegalStateException("Can't add HeaderView into this. Instead, use setHeaderView() method");
        }
        super.addHeaderView(v, data, isSelectable);
    }

    @Override
    public final void addFooterView(View v) {
        // Same guard for footer views.
        if (!initializing) {
            throw new IllegalStateException("Can't add FooterView into this. Instead, use setFooterView() method");
        }
        super.addFooterView(v);

    }

    @Override
    public final void addFooterView(View v, Object data, boolean isSelectable) {
        if (!initializing) {
            throw new IllegalStateException("Can't add FooterView into this. Instead, use setFooterView() method");
        }
        super.addFooterView(v, data, isSelectable);
    }

    /**
     * Sets the active side's height to the absolute offset, making the view visible first if it
     * was hidden; does nothing when no side is set.
     */
    private void applyOffset(int offset) {
        if (bounceSide == 0) {
            return;
        }
        int height;
        if (bounceSide == 1) {
            if (headerView.getVisibility() == View.GONE) {
                headerView.setVisibility(View.VISIBLE);
            }
            currentLayoutParams = headerView.getLayoutParams();
            currentLayoutParams.height = Math.abs(offset);
            headerView.setLayoutParams(currentLayoutParams);
            headerView.invalidate();
        } else {
            // The first time the footer is revealed, the scroll position at that moment is saved
            // in startScrollY.
            if (footerView.getVisibility() == View.INVISIBLE) {
                footerView.setVisibility(View.VISIBLE);
                startScrollY = getScrollY();
                Log.d("bouncetag", "Start scroll Y: " + startScrollY);
            }
            currentLayoutParams = footerView.getLayoutParams();
            height = Math.abs(offset);
            // During an overscroll bounce the list is also scrolled so its scroll Y equals the
            // footer height.
            if (overScrollAnimating) {
                scrollTo(0, height);
            }
            currentLayoutParams.height = height;
            footerView.setLayoutParams(currentLayoutParams);
            footerView.invalidate();
        }
    }

    /**
     * Touches inside the header or footer hit rectangles are never intercepted, so the children of
     * those views receive them.
     */
    @Override
    public final boolean onInterceptTouchEvent(MotionEvent ev) {
        int x, y;
        x = (int) ev.getX();
        y = (int) ev.getY();
        Rect headerRect, footerRect;
        headerRect = new Rect();
        footerRect =  new Rect();
        headerView.getHitRect(headerRect);
        footerView.getHitRect(footerRect);
        if (headerRect.contains(x, y) || footerRect.contains(x, y)) {
            return false;
        }
        return super.onInterceptTouchEvent(ev);
    }

    int startScrollY;

    /**
     * Always returns true; skipTouch only decides whether ListView's own scrolling also sees the
     * event. While the spring animation runs, edge detection and drag handling are skipped
     * entirely.
     */
    @Override
    public final boolean onTouchEvent(MotionEvent ev) {
        boolean skipTouch = false; //we use skip touch variable to indicate the time to continue process touch event chain
        boolean bounceEnabled = false;
        if (!animationRunning) {
            // bounceMode is null until setBounceMode is called, and null matches no mode below, so
            // bouncing stays off.
            if (bounceMode == BounceMode.NONE) {
                bounceEnabled = false;
            } else {
                //then check adapter and item count
                ListAdapter adapter = this.getAdapter();
                if (adapter == null) {
                    bounceSide = 0;
                    bounceEnabled = false;
                } else {
                    int firstVisibleItem = getFirstVisiblePosition();
                    int lastVisibleItem = getLastVisiblePosition();
                    // When the first item is visible this branch wins even if the last item is
                    // visible too, so such a list never bounces at the footer.
                    if (firstVisibleItem <= 0) {
                        //edge reached
                        if (bounceMode == BounceMode.HEADER_ONLY || bounceMode == BounceMode.BOTH) {
                            bounceEnabled = true;
                            bounceSide = 1;
                        } else {
                            bounceEnabled = false;
                        }
                    } else if (lastVisibleItem >= adapter.getCount() - 1) {
                        if (bounceMode == BounceMode.FOOTER_ONLY || bounceMode == BounceMode.BOTH) {
                            bounceEnabled = true;
                            bounceSide = 2;
                        } else {
                            bounceEnabled = false;
                        }
                    } else {
                        // Away from both edges, any leftover header height is collapsed to 0 and a
                        // visible footer is hidden.
                        bounceSide = 0;
                        bounceEnabled = false;
                        if (firstVisibleItem > 0) {
                            currentLayoutParams = headerView.getLayoutParams();
                            if (currentLayoutParams.height > 0) {
                                headerView.setVisibility(View.GONE);
                                currentLayoutParams.height = 0;
                                headerView.setLayoutParams(currentLayoutParams);
                                headerView.requestLayout();
                            }
                            if (footerView.getVisibility() == View.VISIBLE) {
                                footerView.setVisibility(View.INVISIBLE);
                            }
                        }
                    }
                }
            }
            if (bounceEnabled) {
                switch (ev.getActionMasked()) {
                    case MotionEvent.ACTION_DOWN:
                        touching = true;
                        touchDownY = ev.getY();
                        // Records how far the visible range reaches; onOverScrolled compares this
                        // with the adapter count.
                        lastVisibleItem = getFirstVisiblePosition() + getChildCount();
                        moved = false;
                        if (bounceSide == 1) {
                            if (headerView.isExpanded()) {
                                startOffset = headerView.getExpandedHeight();
                            } else {
                                startOffset = 0;
                            }
                        } else {
                            if (footerView.isExpanded()) {
                                startOffset = -footerView.getExpandedHeight();
                            } else {
                                startOffset = 0;
                            }
                        }

                        break;
                    case MotionEvent.ACTION_MOVE:
                        final float ty = ev.getY();
                        // Moves within touchSlop of the down point are ignored.
                        if (Math.abs(ty - touchDownY) <= touchSlop) {
                            break;
                        }
                        if (!scrolling) {
                            scrolling = true;
                            scrollDown = ty - touchDownY < 0;
                        } else {
                            boolean tmpScrollDown = ty - touchDownY < 0;
                            // A change of direction moves the touchDownY anchor to the current
                            // point without moving the view, so the offset restarts from
                            // startOffset there.
                            if (tmpScrollDown != scrollDown) {
                                scrollDown = tmpScrollDown;
                                touchDownY = ty;
                            } else {
                                // Example: touchDownY 100, ty 160 and startOffset 0 give 60, a 60
                                // px header. Dragging up at the footer gives a negative offset
                                // whose absolute value becomes the footer height.
                                bounceOffset = (int) (ty - touchDownY + startOffset);
                                moved = true;
                                applyOffset(bounceOffset);
                                if (bounceSide == 1) {
                                    if (headerListener != null) {
                                        headerListener.onOffset(bounceOffset);
                                    }
                                } else {
                                    if (footerListener != null) {
                                        footerListener.onOffset(bounceOffset);
                                    }
                                }
                            }
                        }
                        break;
                    case MotionEvent.ACTION_UP:
                        touching = false;
                        // Only a drag that produced an offset starts the spring-back; a tap starts
                        // nothing.
                        if (moved) {
                            scrolling = false;
                            animStartTime = AnimationUtils.currentAnimationTimeMillis();
                            post(animationRunnable);
                        }
                        break;
                    case MotionEvent.ACTION_POINTER_UP:
                        break;
                }
            }
        }

        // At the top, the list scrolls only when the finger moves up and the header is not
        // expanded, so a downward drag there goes to the header.
        if (getFirstVisiblePosition() <= 0) { //this works okay because we will skip this condition if when slide down from the top
            //in other words, at the time of lastVisibleItem == 0 (top position), we will not call onTouchEvent when users
            //slide down
            if (scrollDown && !headerView.isExpanded()) {
                skipTouch = true;
            }
        } else {
            //in the middle of the list the touch event is always passed on
            skipTouch = true;
        }

        if (skipTouch) {
            super.onTouchEvent(ev);
        }

        return true; //signals that the gesture is handled, not stop at here
    }

    @Override
    protected final void onOverScrolled(final int scrollX, final int scrollY, final boolean clampedX, final boolean clampedY) {
        // Starts a bounce from the overscroll amount unless one is already running. scrollY below
        // 0 bounces the header and above 0 the footer, with offset -scrollY times compensation;
        // for example, scrollY 10 with compensation 4 gives -40.
        super.onOverScrolled(scrollX, scrollY, clampedX, clampedY);
        if (!overScrollAnimating) {
            boolean mode = bounceMode == BounceMode.BOTH || bounceMode == BounceMode.HEADER_ONLY;
            if (mode && scrollY < 0) {
                overScrollAnimating = true;
                animStartTime = AnimationUtils.currentAnimationTimeMillis();
                int offset = -scrollY * compensation;
                bounceSide = 1;
                bounceOffset = offset;
                post(animationRunnable);
            }
            mode = bounceMode == BounceMode.BOTH || bounceMode == BounceMode.FOOTER_ONLY;
            if (mode && scrollY > 0) {
                ListAdapter adapter = getAdapter();
                if (adapter != null && lastVisibleItem < adapter.getCount() - 1) {
                    overScrollAnimating = true;
                    animStartTime = AnimationUtils.currentAnimationTimeMillis();
                    int offset = -scrollY * compensation;
                    bounceSide = 2;
                    bounceOffset = offset;
                    post(animationRunnable);
                }
            }
        }
    }

    public void setBounceMode(BounceMode mode) {
        bounceMode = mode;
    }

    public void setCompensation(int compensation) {
        this.compensation = compensation;
    }

    /**
     * Read by animationRunnable as the total spring-back time, in milliseconds.
     */
    public void setAnimationDuration(int duration) {
        animDuration = duration;
    }

    public void setHeaderClickListener(ButtonsListener listener) {
        headerView.setButtonsListener(listener);
    }

    public void setFooterClickListener(ButtonsListener listener) {
        footerView.setButtonsListener(listener);
    }

    public void setHeaderCollapseFinishListener(CollapseFinishListener listener) {
        headerView.setOnCloseUpFinish(listener);
    }

    public void setFooterCollapseFinishListener(CollapseFinishListener listener) {
        footerView.setOnCloseUpFinish(listener);
    }

    /**
     * Maps the elapsed fraction for animationRunnable, which subtracts the result from 1 to scale
     * the offset.
     */
    public void setInterpolator(Interpolator interpolator) {
        this.interpolator = interpolator;
    }

    public void setMaxDistance(int maxDistance) {
        this.maxDistance = maxDistance;
    }
}
