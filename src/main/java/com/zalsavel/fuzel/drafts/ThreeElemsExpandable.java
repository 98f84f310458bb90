package com.zalsavel.fuzel.drafts;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import unnamed.ButtonsListener;
import unnamed.CollapseFinishListener;

/**
 * Header or footer strip of a BounceListView holding three elements. It counts as expanded once
 * it has been pulled open to the full height of its elements, and closes up when it is made
 * shorter than that again.
 */
public class ThreeElemsExpandable extends LinearLayout {
    private static final int ELEMENTS = 3;

    private boolean expanded;
    private int expandedHeight;
    private ButtonsListener buttonsListener;
    private CollapseFinishListener collapseFinishListener;

    public ThreeElemsExpandable(Context context) {
        super(context);
    }

    public ThreeElemsExpandable(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public boolean isExpanded() {
        return expanded;
    }

    /**
     * Height that shows the elements whole: the tallest one plus the vertical padding.
     */
    public int getExpandedHeight() {
        return expandedHeight;
    }

    /**
     * The first three children report their taps to the listener with their index.
     */
    public void setButtonsListener(ButtonsListener listener) {
        buttonsListener = listener;
        for (int i = 0; i < Math.min(ELEMENTS, getChildCount()); i++) {
            final int index = i;
            getChildAt(i).setOnClickListener(listener == null ? null : new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (buttonsListener != null) {
                        buttonsListener.onButtonClicked(index);
                    }
                }
            });
        }
    }

    public void setOnCloseUpFinish(CollapseFinishListener listener) {
        collapseFinishListener = listener;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The children are measured without a height limit first, since the strip itself is often
        // only a few pixels high while it is being pulled open.
        int tallest = 0;
        int unlimited = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() != GONE) {
                child.measure(widthMeasureSpec, unlimited);
                tallest = Math.max(tallest, child.getMeasuredHeight());
            }
        }
        expandedHeight = tallest + getPaddingTop() + getPaddingBottom();
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (!expanded && expandedHeight > 0 && h >= expandedHeight) {
            expanded = true;
        } else if (expanded && h < expandedHeight) {
            expanded = false;
            if (collapseFinishListener != null) {
                collapseFinishListener.onCollapseFinished();
            }
        }
    }
}
