/*
 * Button that swaps in the app's own typefaces at construction. It reads android:textStyle from
 * the XML attributes through the Fonts styleable, then picks the medium face for bold and the
 * light face otherwise.
 */
package com.zalsavel.common.components;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Path;
import android.util.AttributeSet;
import android.widget.Button;

import com.zalsavel.fuzel.app.R;
import unnamed.AppTypefaces;

public class NABButton extends Button {
    private Context context;

    private final Path path = new Path();
    private int textStyle;

    public NABButton(final Context context) {
        super(context);
        initFont(context, null);
    }

    public NABButton(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        initFont(context, attrs);
    }

    public NABButton(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        initFont(context, attrs);
    }

    private void initFont(final Context context, AttributeSet attrs) {
        this.context = context;
        // Skipped in the layout editor preview, so the default font is kept there.
        if (!isInEditMode()) {
            if (attrs != null) {
                TypedArray ta = context.getTheme().obtainStyledAttributes(attrs, R.styleable.Fonts, 0, 0);
                try {
                    // textStyle is a flag value where 1 is bold alone, so italic (2) or
                    // bold|italic (3) fall to the light face; without attributes the field stays
                    // 0.
                    textStyle = ta.getInt(R.styleable.Fonts_android_textStyle, 0);
                } finally {
                    // Recycled in finally so the styled array is released even if reading throws.
                    ta.recycle();
                }
            }
            if (textStyle == 1) {
                setTypeface(AppTypefaces.getInstance().getMediumTypeface(context));
            } else {
                setTypeface(AppTypefaces.getInstance().getLightTypeface(context));
            }
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
    }
}
