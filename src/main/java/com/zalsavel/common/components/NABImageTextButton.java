/*
 * Clickable, focusable vertical layout that acts as a button, with an image on top and a
 * NABTextView title below coloured by the bottom_text_color state list. The XML constructors set
 * title and src from the NABImageTextButton styleable. Code can change both afterwards through the
 * setters.
 */
package com.zalsavel.common.components;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalsavel.fuzel.app.R;

public class NABImageTextButton extends LinearLayout
{
	/**
	 * Marker interfaces with no methods; instances are only stored by their setters.
	 */
	public interface FadeInListener
	{
	}

	public interface FadeOutListener
	{
	}

    private ImageView imageView;
    private TextView  titleView;
    /**
     * Set by initViews and read by applyAttributes, so initViews must run first.
     */
    private Context   context;
    private FadeInListener fadeInListener;
    private FadeOutListener fadeOutListener;

	/**
	 * Built without attributes, the image and title start empty.
	 */
	public NABImageTextButton(Context ctx) {
        super(ctx);
        this.initViews(ctx);
    }

    public NABImageTextButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.initViews(context);
        this.applyAttributes(attrs);
    }

    public NABImageTextButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.initViews(context);
        this.applyAttributes(attrs);
    }

    private void initViews(Context ctx)
    {
        Resources resources = this.getResources();
        this.context = ctx;
        this.setOrientation(LinearLayout.VERTICAL);
        this.setClickable(true);
        this.setFocusable(true);

        imageView = new ImageView(ctx);
        this.addView(imageView);

        titleView = new NABTextView(ctx);
        titleView.setTextColor(resources.getColorStateList(R.color.bottom_text_color));
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // Top margin of 10 pixels, not density-scaled, between the image and the title.
        params.setMargins(0, 10, 0, 0);
        titleView.setLayoutParams(params);

        this.addView(titleView);
    }
    
    private void applyAttributes(AttributeSet attrs)
    {
    	// Skipped in the layout editor preview, which then shows both children empty.
    	if (isInEditMode()) {
    		return;
    	}
        TypedArray ta = this.context.getTheme().obtainStyledAttributes(attrs, R.styleable.NABImageTextButton, 0, 0);

        try
        {
            String title = ta.getString(R.styleable.NABImageTextButton_title);
            Drawable drawable = ta.getDrawable(R.styleable.NABImageTextButton_src);

            // A missing src gives a null drawable, which clears the image, and a missing title
            // gives null text.
            this.setImageDrawable(drawable);

            this.setTitle(title);
        }
        finally
        {
            ta.recycle();
        }

    }

    public void setTitle(String title)
    {
        titleView.setText(title);
    }

    public void setImageDrawable(Drawable drawable)
    {
        this.imageView.setImageDrawable(drawable);
    }

    public void setImageRes(int resId)
    {
        // Loads a drawable resource by id in place of the current image.
        this.imageView.setImageResource(resId);
    }

	public void setFadeInListener(FadeInListener fadeInListener) {
		this.fadeInListener = fadeInListener;
	}

	public void setFadeOutListener(FadeOutListener fadeOutListener) {
		this.fadeOutListener = fadeOutListener;
	}
}
