/*
 * Grid view that, once a user scroll or fling comes to rest, smoothly scrolls so that a fully
 * visible child is centred vertically. Each constructor installs an internal scroll listener, and
 * setOnScrollListener is overridden to store the caller's listener, which the internal one
 * forwards every event to. Two flags hold the state: scrolling marks that the user moved the grid
 * since the last idle, and snapping blocks a new snap during the 600 ms snap scroll.
 */
package com.zalsavel.fuzel.screens.components;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AbsListView;
import android.widget.GridView;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Custom GridView which supports vertical snapping
 *
 */
public class SnapGridView extends GridView {

    private static final String TAG = SnapGridView.class.getSimpleName();

    AtomicBoolean scrolling = new AtomicBoolean(false);
    AtomicBoolean snapping = new AtomicBoolean(false);

    private AbsListView.OnScrollListener scrollListener = new AbsListView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(final AbsListView view, int scrollState) {

            switch (scrollState) {

                case OnScrollListener.SCROLL_STATE_IDLE: {

                    // No snap starts while a snap scroll is still inside its 600 ms window, so the
                    // idle that scroll produces does not set off another.
                    if (scrolling.get() && !snapping.get()) {
                        int firstFullyVisibleIndex = 0;
                        int snapOffsetY = 0;
                        // Picks the first child lying strictly between the grid's top and bottom;
                        // the offset centres it, so a grid 1000 high with a child 400 high gives
                        // an offset of 300. If none fits, index 0 and offset 0 put the first
                        // visible child at the top.
                        for (int i = 0; i < view.getChildCount(); i += 1) {
                            View nextChild = view.getChildAt(i);
                            if (nextChild.getTop() > 0 &&
                                    nextChild.getBottom() < view.getHeight()) {
                                firstFullyVisibleIndex = i;
                                snapOffsetY = (view.getHeight() - nextChild.getHeight()) / 2;
                                break;
                            }
                        }

                        // Converts the child index into an adapter position.
                        final int position = firstFullyVisibleIndex + view.getFirstVisiblePosition();
                        final int snapOffset = snapOffsetY;
                        // Posted so the snap starts after the current scroll-state callback
                        // returns.
                        view.post(new Runnable() {
                            @Override
                            public void run() {
                                snapping.set(true);
                                ((GridView) view).smoothScrollToPositionFromTop(position, snapOffset, 600);
                                // Clears snapping after the same 600 ms the scroll takes, which
                                // allows snaps again.
                                postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        snapping.set(false);
                                    }
                                }, 600);
                            }
                        });
                    }

                    // Reset on every idle, so the next idle snaps only if a touch scroll or fling
                    // happens first.
                    scrolling.set(false);

                    break;
                }

                case OnScrollListener.SCROLL_STATE_TOUCH_SCROLL: {
                    scrolling.set(true);
                    break;
                }

                case OnScrollListener.SCROLL_STATE_FLING: {
                    scrolling.set(true);
                    break;
                }

                default: {
                    break;
                }
            }

            // Forwarded after the snap logic, for every scroll state.
            if (userScrollListener != null) {
                userScrollListener.onScrollStateChanged(view, scrollState);
            }
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            if (userScrollListener != null) {
                userScrollListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
            }
        }
    };

    public SnapGridView(Context context) {
        super(context);
        init();
    }

    public SnapGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public SnapGridView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        // Calls super directly because the override below only records the caller's listener.
        super.setOnScrollListener(scrollListener);
    }

    private OnScrollListener userScrollListener;

    /**
     * Stores the caller's listener instead of replacing the internal one; passing null stops
     * forwarding but keeps snapping.
     */
    @Override
    public void setOnScrollListener(OnScrollListener l) {
        userScrollListener = l;
    }
}
