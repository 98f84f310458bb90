/*
 * Floating view that gives each instance two empty string-keyed maps of Animators, one for showing
 * and one for hiding. Every constructor calls initContext, which also sets the inherited context.
 */
package com.zalsavel.fuzel.ui;

import android.animation.Animator;
import android.content.Context;
import android.util.AttributeSet;

import java.util.HashMap;

public class AnimatorFloatingView extends BaseFloatingView {

    private HashMap<String,Animator> showAnimators;
    private HashMap<String,Animator> hideAnimators;

    public AnimatorFloatingView(Context context) {
        super(context);
        initContext(context);
    }

    public AnimatorFloatingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initContext(context);
    }

    public AnimatorFloatingView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initContext(context);
    }

    @Override
    protected void initContext(Context context) {
        // The super call comes first so the base class stores the context before the maps are
        // made.
        super.initContext(context);
        showAnimators = new HashMap<String,Animator>();
        hideAnimators = new HashMap<String,Animator>();
    }
}
