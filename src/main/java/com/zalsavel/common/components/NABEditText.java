/*
 * Text field that replaces its font with the app's typefaces at construction: bold when
 * android:textStyle is exactly 1, medium otherwise, and unchanged in the layout editor.
 */
package com.zalsavel.common.components;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.EditText;

import com.zalsavel.fuzel.app.R;
import unnamed.AppTypefaces;

public class NABEditText extends EditText {
    /**
     * Package-visible value of android:textStyle; it stays 0 when built without attributes, so
     * such an instance gets the medium face.
     */
    int textStyle;

    public NABEditText(final Context context) {
        super(context);
        initFont(context, null);
    }

    public NABEditText(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        initFont(context, attrs);
    }

    public NABEditText(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        initFont(context, attrs);
    }

    private void initFont(final Context context, AttributeSet attrs) {
        if (!isInEditMode()) {
            if (attrs != null) {
                TypedArray ta = context.getTheme().obtainStyledAttributes(attrs, R.styleable.Fonts, 0, 0);
                try {
                    textStyle = ta.getInt(R.styleable.Fonts_android_textStyle, 0);
                } finally {
                    ta.recycle();
                }
            }
            // Only the plain bold flag (1) maps to bold, so bold|italic (3) gets the medium face.
            if (textStyle == 1) {
                setTypeface(AppTypefaces.getInstance().getBoldTypeface(context));
            } else {
                setTypeface(AppTypefaces.getInstance().getMediumTypeface(context));
            }
        }
    }
}
