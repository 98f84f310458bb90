/*
 * Extends RectF with conversions to Rect and RectF, proportional scaling, and setters that set one
 * dimension or move the rectangle. setLeft and setTop keep the current width or height, while
 * setWidth and setHeight move only the right or bottom edge.
 */
package com.zalsavel.fuzel.lib.data;

import android.graphics.Rect;
import android.graphics.RectF;

public class NABRect extends RectF{

    public NABRect() {
        super();
    }

    public NABRect(float left, float top, float right, float bottom) {
        super(left, top, right, bottom);
    }

    public NABRect(RectF r) {
        super(r);
    }

    /**
     * Each edge is rounded on its own, so the integer width can differ from the rounded float
     * width. For example, left 1.5 and right 3.4 give 2 and 3, a width of 1, whereas the float
     * width 1.9 rounds to 2.
     */
    public final Rect toRect() {
        int lleft = Math.round(left);
        int rleft = Math.round(top);
        int rright = Math.round(right);
        int rbottom = Math.round(bottom);
        return new Rect(lleft, rleft, rright, rbottom);
    }

    public final RectF toRectF() {
        return new RectF(left, top, right, bottom);
    }

    /**
     * The result equals every edge multiplied by scale. For example, (10, 20, 30, 60) scaled by 2
     * gives left 20 and top 40, then width 40 and height 80, so right is 60 and bottom is 120.
     */
    public static NABRect scaled(RectF sourceRect, float scale) {
        NABRect rc = new NABRect(sourceRect);
        // Width and height are taken before left and top change, because width() and height() read
        // the current edges.
        float sWidth = rc.width() * scale;
        float sHeight = rc.height() * scale;

        rc.left *= scale;
        rc.top *= scale;

        rc.setWidth(sWidth);
        rc.setHeight(sHeight);

        return rc;
    }

    /**
     * Keeps left fixed and moves right, so a negative width puts right before left.
     */
    public final void setWidth(float width) {
        right = left + width;
    }

    public final void setHeight(float height) {
        bottom = top + height;
    }

    /**
     * Moves the rectangle horizontally while keeping its width. For example, left 10 and right 30
     * with setLeft(5) become 5 and 25.
     */
    public final void setLeft(float newLeft) {
        float width = width();
        left = newLeft;
        right = left + width;
    }

    /**
     * Same as setLeft, but vertical: top moves and bottom follows to keep the height.
     */
    public final void setTop(float newTop) {
        float height = height();
        top = newTop;
        bottom = top + height;
    }
}
