/*
 * Button whose text colour and top icon follow four looks: selected, unselected, highlighted while
 * pressed, and disabled. Colours and icon resources come from the NABImageButton styleable.
 * setSelected, setEnabled and touch events each pick one of the apply…State methods. A disabled
 * button takes the disabled look and ignores touches.
 */
package com.zalsavel.common.components;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.Button;

import com.zalsavel.fuzel.app.R;
import unnamed.AppTypefaces;

public class NABImageButton extends Button {
    /**
     * Text colours hold resolved colour values, black when the attribute is missing; the bg fields
     * hold resolved colours or 0.
     */
    private int  textColorSelected;
    private int  textColorUnselected;
    private int  textColorHighlight;
    private int  textColorDisabled;
    private int  bgSelected;
    private int  bgUnselected;
    private int  bgHighlight;
    private int  bgDisabled;
    /**
     * Icon fields hold drawable resource ids, with -1 meaning none, in which case the current icon
     * is left as it is.
     */
    private int  iconSelected;
    private int  iconUnselected;
    private int  iconHighlight;
    private int  iconDisabled;

    public NABImageButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initAttributes(context, attrs);
    }

    public NABImageButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        initAttributes(context, attrs);
    }

    public NABImageButton(Context context) {
        super(context);
        initAttributes(context, null);
    }

    private void initAttributes(Context context, AttributeSet attrs) {
        boolean selected = false;
        if (attrs != null) {
            Resources res = context.getResources();
            TypedArray attributes = context.obtainStyledAttributes(attrs, R.styleable.NABImageButton);
            textColorSelected = attributes.getResourceId(R.styleable.NABImageButton_textColorSelected, -1);
            // Each attribute is read as a resource id and then resolved with Resources.getColor;
            // -1 marks it as absent.
            textColorSelected = textColorSelected != -1 ? res.getColor(textColorSelected) : Color.BLACK;
            textColorUnselected = attributes.getResourceId(R.styleable.NABImageButton_textColorUnselected, -1);
            textColorUnselected = textColorUnselected != -1 ? res.getColor(textColorUnselected) : Color.BLACK;
            textColorHighlight = attributes.getResourceId(R.styleable.NABImageButton_textColorHighlight, -1);
            textColorHighlight = textColorHighlight != -1 ? res.getColor(textColorHighlight) : Color.BLACK;
            textColorDisabled = attributes.getResourceId(R.styleable.NABImageButton_textColorDisabled, -1);
            textColorDisabled = textColorDisabled != -1 ? res.getColor(textColorDisabled) : Color.BLACK;
            bgSelected = attributes.getResourceId(R.styleable.NABImageButton_bgSelected, -1);
            bgSelected = bgSelected != -1 ? res.getColor(bgSelected) : 0;
            bgUnselected = attributes.getResourceId(R.styleable.NABImageButton_bgUnselected, -1);
            bgUnselected = bgUnselected != -1 ? res.getColor(bgUnselected) : 0;
            bgHighlight = attributes.getResourceId(R.styleable.NABImageButton_bgHighlight, -1);
            bgHighlight = bgHighlight != -1 ? res.getColor(bgHighlight) : 0;
            bgDisabled = attributes.getResourceId(R.styleable.NABImageButton_bgDisabled, -1);
            bgDisabled = bgDisabled != -1 ? res.getColor(bgDisabled) : 0;
            iconSelected = attributes.getResourceId(R.styleable.NABImageButton_iconSelected, -1);
            iconUnselected = attributes.getResourceId(R.styleable.NABImageButton_iconUnselected, -1);
            iconHighlight = attributes.getResourceId(R.styleable.NABImageButton_iconHighlight, -1);
            iconDisabled = attributes.getResourceId(R.styleable.NABImageButton_iconDisabled, -1);

            // A missing text attribute becomes an empty label.
            String text = attributes.getString(R.styleable.NABImageButton_text);
            if (text == null) text = "";
            setText(text);

            selected = attributes.getBoolean(R.styleable.NABImageButton_selected, false);
            // Recycled only after the last read; the selected flag is applied later, once all
            // fields are set.
            attributes.recycle();
        } else {
            textColorSelected = Color.BLACK;
            textColorUnselected = Color.BLACK;
            textColorHighlight = Color.BLACK;
            textColorDisabled = Color.BLACK;
            bgSelected = 0;
            bgUnselected = 0;
            bgHighlight = 0;
            bgDisabled = 0;
            iconSelected = -1;
            iconUnselected = -1;
            iconHighlight = -1;
            iconDisabled = -1;
            setText("");
        }

        // The selected icon is also set as the view background, besides the top drawable set by
        // the state methods.
        if (iconSelected != -1) {
            setBackgroundResource(iconSelected);
        }
        setTextColor(textColorSelected);
        setTypeface(AppTypefaces.getInstance().getMediumTypeface(context));
        // Goes through the overridden setSelected, which applies the look for the initial state;
        // this is unselected when no attributes were given.
        setSelected(selected);
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        // Only disabling changes the look here; after re-enabling, the disabled look stays until
        // the next setSelected call or touch.
        if (!enabled) {
            applyDisabledState();
        }
    }
    
    @Override
    public void setSelected(boolean selected) {
        super.setSelected(selected);
        // Disabled wins over selection, so a disabled selected button still shows the disabled
        // look.
        if (!isEnabled()) {
            applyDisabledState();
        } else if (selected) {
            applySelectedState();
        } else {
            applyUnselectedState();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning false leaves touches on a disabled button unconsumed.
        if (!isEnabled()) {
            return false;
        }
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE:
                applyHighlightState();
                break;

            case MotionEvent.ACTION_UP:
                // The click fires before the look changes. Release applies the selected look but
                // does not set the view's selected flag.
                performClick();
                applySelectedState();
                break;

            case MotionEvent.ACTION_CANCEL:
                applyUnselectedState();
                break;
        }
        // Every action is consumed while enabled, including ones not handled above, so the
        // superclass touch handling never runs.
        return true;
    }

    private void applyUnselectedState() {
        if (iconUnselected != -1) {
            // The icon is placed as the top compound drawable at its intrinsic size.
            setCompoundDrawablesWithIntrinsicBounds(0, iconUnselected, 0, 0);
        }
        setTextColor(textColorUnselected);
    }

    private void applySelectedState() {
        if (iconSelected != -1) {
            setCompoundDrawablesWithIntrinsicBounds(0, iconSelected, 0, 0);
        }
        setTextColor(textColorSelected);
    }

    private void applyHighlightState() {
        if (iconHighlight != -1) {
            setCompoundDrawablesWithIntrinsicBounds(0, iconHighlight, 0, 0);
        }
        setTextColor(textColorHighlight);
    }

    private void applyDisabledState() {
        if (iconDisabled != -1) {
            setCompoundDrawablesWithIntrinsicBounds(0, iconDisabled, 0, 0);
        }
        setTextColor(textColorDisabled);
    }

}
