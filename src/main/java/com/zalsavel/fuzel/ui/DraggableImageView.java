/*
 * Shows a bitmap stretched to a fixed size and centered on a given point within a RelativeLayout.
 * It exposes the view, its bitmap and its center to animation code through AnimationTarget. All
 * placement is done once in the constructor through layout margins; later movement shows up only
 * as translation, which getTargetCenterParentCoordinate adds back in.
 */
package com.zalsavel.fuzel.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.zalsavel.fuzel.app.R;
import com.zalsavel.fuzel.core.maths.Point;

import unnamed.AnimationTarget;

public class DraggableImageView extends ImageView implements AnimationTarget {

    private Bitmap trashBitmap;

    @Override
    public final void refresh() {
        //  Nothing to do for this implementation.
    }

    public DraggableImageView(Context context, Bitmap bitmap, int width, int height, Point pos) {
        super(context);

        //  Compute the margins based on the location of this widget.
        int leftMargin = (int) (pos.coordX - width / 2.0F);
        int topMargin = (int) (pos.coordY - height / 2.0F);

        //  If the layout parameters are already set, force width on top of it.
        ViewGroup.LayoutParams currentParams = getLayoutParams();
        RelativeLayout.LayoutParams layoutParams;

        if (currentParams != null && currentParams instanceof RelativeLayout.LayoutParams)
            layoutParams = (RelativeLayout.LayoutParams) currentParams;
        else
            layoutParams = new RelativeLayout.LayoutParams(width, height);

        layoutParams.width = width;
        layoutParams.height = height;
        layoutParams.setMargins(leftMargin, topMargin, -width, -height);
        setLayoutParams(layoutParams);

        //  Set the pivot point of the view at its center.
        setPivotX(width / 2.0f);
        setPivotY(height / 2.0f);

        //  Force image to its desired size and assign it.
        bitmap = Bitmap.createScaledBitmap(bitmap, width, height, false);
        setScaleType(ScaleType.FIT_XY);
        setImageBitmap(bitmap);
    }

    @Override
    public final void setVisibleState(boolean event) {
        // INVISIBLE hides the view but keeps its layout space.
        setVisibility(event ? VISIBLE : INVISIBLE);
    }

    @Override
    public Point getTargetCenterParentCoordinate() {
        //  Point coordinates relative to parent.
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) getLayoutParams();

        // Uses the layout-param size rather than the measured size: left 150, translationX 20 and
        // width 100 give x 220.
        return new Point(getLeft() + getTranslationX() + layoutParams.width / 2.0f,
                getTop() + getTranslationY() + layoutParams.height / 2.0f);
    }

    @Override
    public Bitmap getTargetBitmap() {
        Drawable drawable;

        drawable = getDrawable();
        // Null unless the current drawable is a BitmapDrawable.
        return (drawable == null || !(drawable instanceof BitmapDrawable)) ?
                null : ((BitmapDrawable) drawable).getBitmap();
    }

    public Bitmap getTrashBitmap() {
        // Decoded on the first call and cached for all later calls.
        if (trashBitmap == null)
            trashBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_replacemold);
        return trashBitmap;
    }

    public float getTargetRotation() {
        return 0;
    }

    @Override
    public View getAnimTargetView() {
        return this;
    }
}
