/*
 * Trash target that moves vertically under rebound springs. onEvent creates two springs and a
 * listener for each. The listener stored as springListenerX slides the view up into place and
 * rests at translation 0. The one stored as springListenerY slides it down by its own height and
 * rests there. setTrashImage and setText update the image and label views when they exist.
 */
package com.zalsavel.fuzel.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.rebound.Spring;
import com.facebook.rebound.SpringListener;

import unnamed.AnimationTarget;
import unnamed.SpringAnimator;

/**
 * Spring-animated trash target for floating views
 */
public class TrashView extends SpringFloatingView {
    private boolean dragging = false;
    private boolean expanded = false;
    private boolean dismissed = false;
    private TextView labelView;

    ImageView trashImage;
    ImageView trashImageAlt;
    private AnimationTarget target;

    public TrashView(final Context context) {
        super(context);
        // Each constructor calls the superclass initContext directly. The override below only
        // delegates to it, so the result is the same.
        super.initContext(context);
    }

    public TrashView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        super.initContext(context);
    }

    public TrashView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        super.initContext(context);
    }

    @Override
    protected final void initContext(final Context context) {
        super.initContext(context);
    }

    @Override
    protected final void onEvent() {
        // These fields are set before the springs are created here.
        endValue = 1;
        startValue = 0;
        // Spring
        springX = SpringAnimator.newSpring();
        springY = SpringAnimator.newSpring();

        // Assign spring callbacks
        springListenerX = new SpringListener() {
            @Override
            public final void onSpringUpdate(final Spring spring) {
                // Progress is the current value over the spring's span. For a spring from 0 to 1,
                // a value of 0.25 gives (1 - 0.25) * height = 0.75 * height, so the view rises as
                // the spring advances.
                float val = (float) (spring.getCurrentValue() / (spring.getEndValue() - spring.getStartValue()));
                // Slide in
                setTranslationY(((-1.f + val) * -1.f) * getHeight());
            }

            @Override
            public final void onSpringAtRest(final Spring spring) {
                // At rest the view snaps exactly to its place.
                setTranslationY(0);
            }

            @Override
            public final void onSpringActivate(final Spring spring) {

            }

            @Override
            public final void onSpringEndStateChange(final Spring arg0) {

            }
        };
        // Y
        springListenerY = new SpringListener() {
            @Override
            public final void onSpringUpdate(final Spring spring) {
                // This uses the same progress fraction as the slide-in. At 0.25 the view has moved
                // down a quarter of its height.
                float val = (float) (spring.getCurrentValue() / (spring.getEndValue() - spring.getStartValue()));
                // Slide out
                setTranslationY(val * getHeight());
            }

            @Override
            public final void onSpringAtRest(final Spring spring) {
                // At rest the view is left a full height below its place.
                setTranslationY(getHeight());
            }

            @Override
            public final void onSpringActivate(final Spring spring) {

            }

            @Override
            public final void onSpringEndStateChange(final Spring arg0) {
            }
        };
    }

    public void setTrashImage(final int imageResource) {
        // Set resources
        if (trashImage != null) {
            trashImage.setImageResource(imageResource);
            // While collapsed, the main image is hidden and the alternate image shows the
            // resource. While expanded, the main image is visible instead. Both branches run only
            // when trashImage exists.
            if(!expanded) {
                trashImage.setVisibility(GONE);
                trashImageAlt.setImageResource(imageResource);
            } else {
                trashImage.setVisibility(VISIBLE);
            }
        }
    }

    public void setText(final int textResource) {
        if (labelView != null)
            labelView.setText(textResource);
    }

    public void setTarget(AnimationTarget l) {
        this.target = l;
    }

}
