/*
 * Picks the typeface once, at construction, from the android:textStyle value read through the
 * Fonts styleable, and takes the faces from AppTypefaces. Each constructor calls initFont after
 * the superclass constructor. Outside the layout editor, the face chosen here replaces the one
 * TextView set up from the attributes.
 */
package com.zalsavel.common.components;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.TextView;

import com.zalsavel.fuzel.app.R;
import unnamed.AppTypefaces;

/**
 * TextView in the app's font, like NABButton: the medium face for android:textStyle bold, the
 * light face otherwise.
 */
public class NABTextView extends TextView {

    public NABTextView(final Context context) {
        super(context);
        // Views built in code have no attributes, so they always get the light face.
        initFont(context, null);
    }

    public NABTextView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        initFont(context, attrs);
    }

    public NABTextView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        initFont(context, attrs);
    }

    private void initFont(final Context context, AttributeSet attrs) {
        // Skipped in the layout editor, so the preview keeps the default typeface.
        if (isInEditMode()) {
            return;
        }
        int textStyle = 0;
        if (attrs != null) {
            TypedArray ta = context.getTheme().obtainStyledAttributes(attrs, R.styleable.Fonts, 0, 0);
            // Recycling in finally gives the TypedArray back even if getInt throws.
            try {
                textStyle = ta.getInt(R.styleable.Fonts_android_textStyle, 0);
            } finally {
                ta.recycle();
            }
        }
        // textStyle is a set of flags: bold 1, italic 2, bold|italic 3. Only plain bold gets the
        // medium face, so bold italic (3) falls through to light.
        if (textStyle == 1) {
            setTypeface(AppTypefaces.getInstance().getMediumTypeface(context));
        } else {
            setTypeface(AppTypefaces.getInstance().getLightTypeface(context));
        }
    }
}
