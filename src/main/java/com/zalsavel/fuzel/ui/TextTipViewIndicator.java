/*
 * Tip indicator that adds a value text beside the label view inherited from the base class.
 * initContext styles both texts and appends the value view to the layout. setValue and getValue
 * write and read the value text, doing nothing or returning null if it was never created.
 */
package com.zalsavel.fuzel.ui;

import android.content.Context;
import android.graphics.Typeface;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalsavel.fuzel.app.R;

import unnamed.AppTypefaces;

public class TextTipViewIndicator extends BaseTipViewIndicator {

    private TextView valueView;

    /**
     * These are static, so they are loaded on the first construction and shared by every later
     * instance. Both use the medium typeface.
     */
    private static Typeface valueTypeface;
    private static Typeface labelTypeface;

    public TextTipViewIndicator(Context context) {
        super(context);
        initContext(context);
    }

    @Override
    protected final void initContext(final Context context) {
        super.initContext(context);
        // This margin is applied to both sides of the value text.
        final int horizontalMargin = (int) context.getResources().getDimension(R.dimen.tipview_indicator_margin);


        if (valueTypeface == null)
            valueTypeface = AppTypefaces.getInstance().getMediumTypeface(context);

        if (labelTypeface == null)
            labelTypeface = AppTypefaces.getInstance().getMediumTypeface(context);

        valueView = new TextView(context);
        valueView.setTypeface(valueTypeface);
        valueView.setText("0");

        // Set layout params
        LinearLayout.LayoutParams valueParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        valueParams.setMargins(horizontalMargin, 0, horizontalMargin, 0);
        // Weight 1 out of the sum of 2 set below gives the value text half of the spare width.
        valueParams.weight = 1;
        valueView.setLayoutParams(valueParams);
        valueView.setTextAppearance(context, R.style.TipViewTextStyle_Value);

        labelView.setTypeface(labelTypeface);
        labelView.setTextAppearance(context, R.style.TipViewTextStyle_Label);
        // Add to layout
        addView(valueView);

        // With a weight sum of 2, the value view takes one share of the free space along the
        // layout.
        setWeightSum(2);

    }

    public String getValue() {
        if (valueView != null)
            return valueView.getText().toString();
        return null;
    }

    @Override
    public void setValue(String value) {
        if (valueView != null)
            valueView.setText(value);
    }


}
