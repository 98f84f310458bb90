/*
 * Draws a half-transparent red fill, then every added CanvasDecorator layer in the order it was
 * added. While the animator reports that it is animating, each layer is drawn with the animator's
 * progress; otherwise each layer is drawn plainly. A click on the view starts the animator.
 * Subclasses add their layers in onStart, which runs once, on the first draw.
 */
package com.zalsavel.fuzel.drafts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;

import unnamed.CanvasDecorator;
import unnamed.PulseAnimator;

public class AnimationView extends View {
    /**
     * Built with this view as its argument; onDraw reads its animating flag and progress on every
     * draw.
     */
    protected PulseAnimator animator = new PulseAnimator(this);
    private ArrayList<CanvasDecorator> layers;
    private boolean started = false;

    public AnimationView(Context context) {
        super(context);
        initLayers();
    }

    public AnimationView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initLayers();
    }

    public AnimationView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initLayers();
    }

    private void initLayers() {
        layers = new ArrayList<CanvasDecorator>();
        this.setOnClickListener(new OnClickListener() {
            @Override
            public final void onClick(final View v) {
                AnimationView.this.startAnimation();
            }
        });
    }

    public final void startAnimation() {
        animator.start();
    }

    public final void addLayer(CanvasDecorator layer) {
        layers.add(layer);
    }

    protected void onStart() {
    }

    @Override
    protected void onDraw(final Canvas canvas) {
        // The flag makes onStart run only once, on the first draw, rather than in a constructor.
        if (!started) {
            started = true;
            onStart();
        }
        // Alpha 125 of 255 gives a roughly half-transparent red behind the layers.
        canvas.drawColor(Color.argb(125, 255, 0, 0));
        if (animator.animating) {
            for (final CanvasDecorator layer : layers) {
                layer.drawWithProgress(canvas, animator.progress);
            }
        }
        else {
            for (final CanvasDecorator layer : layers) {
                layer.draw(canvas);
            }
        }
    }
}
