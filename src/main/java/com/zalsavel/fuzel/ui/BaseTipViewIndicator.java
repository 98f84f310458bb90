/*
 * Horizontal bar with a black label on the left and a thin vertical divider on the right, over a
 * tip-view background. initContext builds both children and must be called after construction,
 * because the constructor doesn't call it.
 */
package com.zalsavel.fuzel.ui;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalsavel.fuzel.app.R;

import unnamed.ValueSetter;

public abstract class BaseTipViewIndicator extends LinearLayout implements ValueSetter {

    protected TextView labelView;

    public BaseTipViewIndicator(Context context) {
        super(context);
    }

    protected void initContext(Context context) {
        setBackgroundResource(R.drawable.tipview_indicator_bg);
        setGravity(Gravity.CENTER_VERTICAL);
        Resources res = context.getResources();
        // The same dimension serves as the label's left and right margin.
        int padding = (int)res.getDimension(R.dimen.tipview_indicator_margin);
        setOrientation(HORIZONTAL);
        labelView = new TextView(context);
        labelView.setTextColor(Color.BLACK);
        LayoutParams params = new LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        params.setMargins(padding, 0, padding, 0);
        // Weight 1 lets the label take all the width the divider leaves.
        params.weight = 1f;
        labelView.setLayoutParams(params);
        addView(labelView);

        ImageView line = new ImageView(context);
        // One density-independent pixel, truncated to whole pixels: density 1.5 gives 1 px and 3.0
        // gives 3 px.
        LayoutParams lineParams = new LayoutParams((int) res.getDisplayMetrics().density,
                LayoutParams.MATCH_PARENT);
        line.setBackgroundColor(res.getColor(R.color.gesture_tipview_border));
        line.setLayoutParams(lineParams);
        addView(line);
    }

    public String getLabel() {
        // Null until initContext has built the label; setLabel does nothing until then.
        return labelView != null ? labelView.getText().toString() : null;
    }

    public void setLabel(String label) {
        if (labelView != null) {
            labelView.setText(label);
        }
    }
}
