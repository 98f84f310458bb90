/*
 * Compound clickable view that inflates an icon and a label into itself and configures them from
 * layout attributes. init reads each attribute into a local default. Outside the layout editor, it
 * then applies the text, color, typeface, icon drawable, and the icon's size and bottom margin.
 * Selection is kept in its own field and pushed down to the icon and the label, so their
 * state-dependent drawables and colors follow it.
 */
package com.zalsavel.fuzel.screens.components;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalsavel.fuzel.app.R;

import unnamed.AppTypefaces;

/**
 * Custom button component containing Icon on top and text below
 *
 */
public class IconTextButton extends RelativeLayout {

    private Context context;
    private TextView label;
    private ImageView icon;
    /**
     * Backs isSelected. It is written only through setSelected, because init uses a local of the
     * same name.
     */
    private boolean selected;

    public IconTextButton(Context context) {
        super(context);
        init(context, null);
    }

    public IconTextButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public IconTextButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs);
    }

    @SuppressWarnings("deprecation")
    private void init(Context context, AttributeSet attrs) {
        this.context = context;

        inflate(this.context, R.layout.icon_text_button, this);

        label = (TextView)findViewById(R.id.text);
        icon = (ImageView)findViewById(R.id.icon);

        // Defaults for any attribute the layout omits: empty text, white, medium font,
        // wrap_content icon, no margin, not selected.
        CharSequence text = "";
        ColorStateList textColor = ColorStateList.valueOf(Color.WHITE);
        Drawable iconDrawable = null;
        int fontType = 0;
        int width = LayoutParams.WRAP_CONTENT;
        int height = LayoutParams.WRAP_CONTENT;
        int marginBottom = 0;
        boolean selected = false;

        if (attrs != null) {

            TypedArray ta = this.context.getTheme().obtainStyledAttributes(attrs, R.styleable.IconTextButton, 0, 0);

            // getIndexCount counts only the attributes actually set, so all other locals keep
            // their defaults; indices not listed in the switch are ignored.
            int N = ta.getIndexCount();
            for (int i = 0; i < N; ++i) {
                int attr = ta.getIndex(i);
                switch (attr) {
                    case 0 :
                        text = ta.getText(attr);
                        break;


                    case 1 :
                        textColor = ta.getColorStateList(attr);
                        break;

                    case 2 :
                        fontType = ta.getInt(attr, fontType);
                        break;

                    case 4 :
                        iconDrawable = ta.getDrawable(attr);
                        break;

                    case 5 :
                        width = ta.getDimensionPixelSize(attr, width);
                        break;

                    case 6 :
                        height = ta.getDimensionPixelSize(attr, height);
                        break;

                    case 7 :
                        marginBottom = ta.getDimensionPixelSize(attr, marginBottom);
                        break;

                    case 8 :
                        selected = ta.getBoolean(attr, false);
                        break;

                }
            }
            ta.recycle();
        }

        // In the layout editor, the method stops here, so the inflated views keep their layout
        // values and the button is not made clickable.
        if (isInEditMode()) {
            return;
        }

        setClickable(true);

        label.setText(text);
        label.setTextColor(textColor);
        // The value 13 is in scaled pixels, the unit setTextSize uses by default.
        label.setTextSize(13);

        // 0 selects medium, 1 bold and 2 light; any other value leaves the label's typeface as
        // inflated.
        switch (fontType) {
            case 0 :
                label.setTypeface(AppTypefaces.getInstance().getMediumTypeface(this.context));
                break;
            case 1 :
                label.setTypeface(AppTypefaces.getInstance().getBoldTypeface(this.context));
                break;
            case 2 :
                label.setTypeface(AppTypefaces.getInstance().getLightTypeface(this.context));
                break;
        }

        if (iconDrawable != null) {
            icon.setImageDrawable(iconDrawable);
        }

        // The icon's layout params are always replaced, so the width, height and bottom margin
        // apply even when they are the defaults.
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(width, height);
        layoutParams.setMargins(0, 0, 0, marginBottom);
        icon.setLayoutParams(layoutParams);

        setSelected(selected);
    }

    @Override
    public boolean isSelected() {
        return selected;
    }

    @Override
    public void setSelected(boolean selected) {
        // super.setSelected is not called, so this layout's own selected state does not change;
        // isSelected reports the field instead.
        this.selected = selected;

        icon.setSelected(selected);
        label.setSelected(selected);
    }
}
