/*
 * Builds one square cell of the color and pattern picker: a rounded image view that shows a color
 * or bitmap, with a selection overlay stacked on top. Corner radius, cell size and cover color are
 * read from resources once and cached in static fields shared by all instances, and the picker's
 * adapter reads itemSize to size image requests.
 */
package com.zalsavel.fuzel.screens.components;

import android.content.Context;
import android.content.res.Resources;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.zalsavel.common.components.NABRoundImageView;
import com.zalsavel.fuzel.app.R;

import unnamed.BitmapPool;

@Deprecated
public class FZColorPatternItemView extends RelativeLayout implements View.OnClickListener {
    /**
     * -1 means the value is not loaded yet; the first instance built reads the resource and later
     * instances reuse it.
     */
    private static float roundRadius = -1.0F;
    private static int defaultCoverColor = -1;
    public static int itemSize = -1;
    NABRoundImageView imageView;
    private boolean selected = false;
    private ImageView selectedIcon;

    public FZColorPatternItemView(Context context, BitmapPool bitmapPool) {
        super(context);
        Resources resources = context.getResources();
        if (roundRadius == -1.0F) {
            this.roundRadius = resources.getDimension(R.dimen.color_pattern_picker_round_radius);
        }
        if (itemSize == -1) {
            this.itemSize = (int) resources.getDimension(R.dimen.color_pattern_picker_itemsize);
        }
        if (defaultCoverColor == -1) {
            this.defaultCoverColor = resources.getColor(R.color.black_30);
        }
        // Uses AbsListView layout params because the cell is returned by a grid adapter.
        setLayoutParams(new AbsListView.LayoutParams(itemSize, itemSize));
        // Create an image view
        imageView = new NABRoundImageView(context);
        imageView.setBitmapPool(bitmapPool);
        imageView.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
        imageView.setScaleType(ImageView.ScaleType.FIT_XY);
        addView(imageView);
        imageView.setCoverColor(defaultCoverColor);
        imageView.setImageWidth(itemSize);
        imageView.setImageHeight(itemSize);
        imageView.setRoundRadius(roundRadius);

        // Image clicks are forwarded through performClick, so the listener set on this cell
        // receives the cell itself as the clicked view.
        imageView.setOnClickListener(this);

        selectedIcon = new ImageView(context);
        selectedIcon.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
        selectedIcon.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        selectedIcon.setImageResource(R.drawable.ic_selected);
        selectedIcon.setBackgroundResource(R.drawable.rounded_bg_black60);
        selectedIcon.setVisibility(GONE);
        // Added after the image, so the overlay draws above it; it starts hidden.
        addView(selectedIcon);

        setSelected(false);
    }

    @Override
    public void onClick(View v) {
        performClick();
    }

    public NABRoundImageView getImageView() {
        return imageView;
    }

    public void setColor(int color) {
        if (imageView != null) {
            imageView.setBitmapColor(color);
        }
    }

    @Override
    public void setSelected(boolean selected) {
        if (selectedIcon != null) {
            selectedIcon.setVisibility(selected ? VISIBLE : GONE);
        }
        this.selected = selected;
    }
}
