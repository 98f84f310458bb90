/*
 * Places a tip view and two value indicators over a gesture-capturing child that fills the whole
 * layout, and moves them in response to the controller's scroll callbacks. Callers place the tip
 * with setTipViewCenterPosition, which stores the center in tipPosition and recomputes margins for
 * the tip and for the indicators that the supported scroll mode enables. When a scroll starts, the
 * tip hides and that axis's indicator slides toward its scroll spot. When the controller's wait
 * elapses, the tip and indicators fade back to their resting spots around the tip. The mode
 * animator and activeMode are shared by these callbacks, and both animation paths cancel any
 * running animation first.
 */
package com.zalsavel.fuzel.ui;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.RelativeLayout;

import com.zalsavel.fuzel.app.R;

import unnamed.ViewUtils;

/**
 * Combines a {@link GestureController} with a {@link TipView} and the horizontal and vertical
 * {@link BaseTipViewIndicator}s that show the values picked by the user.
 */
public class FuzelGestureTipCombo extends RelativeLayout implements GestureController.ScrollListener {

    /**
     * Static, so all instances share these values, and each initViews call overwrites the defaults
     * with dimension resources. verticalIndicatorTopPadding is the top margin the vertical
     * indicator slides to when a scroll starts. indicatorLeftPadding replaces a zero or negative
     * left margin of the horizontal indicator.
     */
    private static int verticalIndicatorTopPadding = 100;
    private static int indicatorLeftPadding = 10;

    /**
     * Kept so setTipViewLayout can hand it to the tip view and get the inflater from it.
     */
    private Context context;

    /**
     * Optional listener for this view's events.
     */
    private GestureTipListener listener;

    /**
     * The internal {@link GestureController} that handles collecting
     * tip value updates from the user.
     */
    private GestureController gestureController;

    /**
     * The tip view shown at the tip position.
     */
    private TipView tipView;

    /**
     * The center position of the tip view
     */
    private PointF tipPosition;

    /**
     * The currently active mode.
     */
    private GestureController.ScrollMode activeMode = GestureController.ScrollMode.NONE;

    /**
     * Active mode animator for switching the modes of the gesture drawables.
     */
    private ValueAnimator modeAnimator;

    /**
     * Whether or not the tip is showing.
     */
    private boolean showing;

    /**
     * The {@link BaseTipViewIndicator} this tip uses to show
     * values on the vertical axis
     */
    private BaseTipViewIndicator verticalIndicator;

    /**
     * The {@link BaseTipViewIndicator} this tip uses to show
     * values on the horizontal axis
     */
    private BaseTipViewIndicator horizontalIndicator;

    /**
     * All three constructors delegate to initViews, so the children exist whichever constructor
     * the framework or the code uses.
     */
    public FuzelGestureTipCombo(Context context) {
        super(context);
        initViews(context);
    }

    public FuzelGestureTipCombo(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }

    public FuzelGestureTipCombo(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews(context);
    }

    /**
     * Initialises the view, adding a {@link com.zalsavel.fuzel.ui.TipView} and
     * a {@link GestureController} as child views.
     */
    private void initViews(Context context) {
        // Added first, so the MATCH_PARENT gesture controller added after it draws above it and
        // receives touches across the whole area before the tip does.
        tipView = new TipView(context);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT
        );
        tipView.setLayoutParams(params);
        addView(tipView);

        gestureController = new GestureController(context);
        RelativeLayout.LayoutParams params2 = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT
        );
        gestureController.setLayoutParams(params2);
        // This view receives the controller's scroll start, scroll end, wait-elapsed and value
        // callbacks.
        gestureController.setListener(this);
        addView(gestureController);

        tipPosition = new PointF();
        showing = false;
        this.context = context;

        // getDimension returns pixels as a float, and the cast drops any fraction.
        verticalIndicatorTopPadding = (int) context.getResources().getDimension(R.dimen.gesture_vertical_indicator_top_padding);
        indicatorLeftPadding = (int) context.getResources().getDimension(R.dimen.gesture_vertical_indicator_left_padding);

        // Inflates the two-axis tip content. setSupportedMode returns early when the mode already
        // matches, so nothing is inflated if the controller already reports BOTH.
        setSupportedMode(GestureController.ScrollMode.BOTH);
    }

    /**
     * Sets the position of the center of the Tip View.
     */
    public void setTipViewCenterPosition(final float x, final float y) {
        // A zero width or height means the tip has not been measured yet. Centering uses half of
        // those sizes, so the move waits until real sizes exist. Example: before measuring, a
        // center of (200,150) would give margins (200,150) instead of (160,120) for an 80x60 tip.
        if (tipView.getWidth() == 0 || tipView.getHeight() == 0) {
            // Wait until the view is fully initialised before moving things.
            ViewUtils.whenSized(tipView, new ViewUtils.OnSizeListener() {
                @Override
                public void onSize(int width, int height) {
                    moveTipView(x, y);
                }
            });
        } else {
            moveTipView(x, y);
        }
    }

    private void moveTipView(float x, float y) {
        // Stored first because every layout helper and both animations read the center from
        // tipPosition.
        this.tipPosition.set(x, y);
        updateLayout();
    }

    /**
     * Position and layout the child views (tip, gesture/indicators) based on the tip position.
     */
    private void updateLayout() {
        // Margins with no alignment rules offset the child from this layout's top-left, so
        // subtracting half the size centers the tip on tipPosition. Center (200,150) with size
        // 80x60 gives margins (160,120). The int casts truncate toward zero.
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) tipView.getLayoutParams();
        float x = tipPosition.x - tipView.getWidth() / 2f;
        float y = tipPosition.y - tipView.getHeight() / 2f;
        params.setMargins((int) x, (int) y, 0, 0);
        tipView.setLayoutParams(params);
        tipView.requestLayout();

        // The supported mode decides which indicators are placed and shown. For a mode without a
        // case here, such as NONE, the indicators keep their layout and visibility.
        switch (gestureController.getSupportedMode()) {
            case BOTH:
                layoutHorizontalIndicator();
                layoutVerticalIndicator();
                if (horizontalIndicator != null) {
                    horizontalIndicator.setVisibility(View.VISIBLE);
                }
                if (verticalIndicator != null) {
                    verticalIndicator.setVisibility(View.VISIBLE);
                }
                break;
            case HORIZONTAL:
                layoutHorizontalIndicator();
                if (horizontalIndicator != null) {
                    horizontalIndicator.setVisibility(View.VISIBLE);
                }
                if (verticalIndicator != null) {
                    verticalIndicator.setVisibility(View.INVISIBLE);
                }
                break;
            case VERTICAL:
                layoutVerticalIndicator();
                if (horizontalIndicator != null) {
                    horizontalIndicator.setVisibility(View.INVISIBLE);
                }
                if (verticalIndicator != null) {
                    verticalIndicator.setVisibility(View.VISIBLE);
                }
                break;
        }
    }

    /**
     * Position the horizontal indicator above the tip.
     */
    private void layoutHorizontalIndicator() {
        // With no indicator set this does nothing, so updateLayout can run before indicators are
        // attached.
        if (horizontalIndicator != null) {
            float arrowHeight = 0;
            View arrowsView = tipView.findViewById(R.id.tipview_horizontalarrows);
            if (arrowsView != null) {
                // Half the arrow strip's height lifts the indicator clear of the arrows. The value
                // stays 0 when the inflated content has no view with that id.
                arrowHeight = arrowsView.getHeight() / 2f;
            }

            RelativeLayout.LayoutParams params
                    = (RelativeLayout.LayoutParams) horizontalIndicator.getLayoutParams();
            float x, y;
            // In BOTH mode the indicator is shifted left by half the tip width; otherwise it is
            // centered over the tip. With center x 200, indicator width 60 and tip width 80, BOTH
            // gives 130 and the other modes give 170.
            if (gestureController.getSupportedMode() == GestureController.ScrollMode.BOTH) {
                x = tipPosition.x - horizontalIndicator.getWidth() / 2f - tipView.getWidth() / 2f;
            } else {
                x = tipPosition.x - horizontalIndicator.getWidth() / 2f;
            }

            // The bottom edge ends half an arrow height above the center. Center y 150, indicator
            // height 40 and arrows 30 tall give 150 - 40 - 15 = 95.
            y = tipPosition.y - horizontalIndicator.getHeight() - arrowHeight;
            // Only the left margin is clamped: a zero or negative x becomes indicatorLeftPadding.
            // y is left as computed even when negative.
            x = (x <= 0) ? indicatorLeftPadding : x;
            params.setMargins((int) x, (int) y, 0, 0);
            horizontalIndicator.setLayoutParams(params);
            horizontalIndicator.requestLayout();
        }
    }

    /**
     * Position the vertical indicator above the tip.
     */
    private void layoutVerticalIndicator() {
        if (verticalIndicator != null) {
            RelativeLayout.LayoutParams params
                    = (RelativeLayout.LayoutParams) verticalIndicator.getLayoutParams();
            // Centered horizontally on the tip, with its bottom edge on the tip's top edge. Center
            // (200,150), tip height 60 and a 50x40 indicator give margins (175,80).
            float x = tipPosition.x - verticalIndicator.getWidth() / 2f;
            float y = tipPosition.y - tipView.getHeight() / 2f
                    - verticalIndicator.getHeight();
            params.setMargins((int) x, (int) y, 0, 0);
            verticalIndicator.setLayoutParams(params);
            verticalIndicator.requestLayout();
        }
    }

    /**
     * Gets the center position of the tip view.
     */
    public PointF getTipViewPosition() {
        // Returns a new point, so changes the caller makes to it do not move the stored center.
        return new PointF(tipPosition.x, tipPosition.y);
    }

    /**
     * Internal showing flag setter.
     */
    private void setShowing(boolean showing) {
        this.showing = showing;
    }

    /**
     * Show the tip view.
     */
    public final void show() {
        // Repeat calls while showing do nothing, so only one pre-draw listener is queued.
        if (!showing) {
            setShowing(true);

            tipView.show();
            setVisibility(VISIBLE);

            // One-shot: the listener removes itself and lays out the children at the next
            // pre-draw, once sizes are measured. Returning false cancels that draw pass, so no
            // frame is drawn with stale margins.
            getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                @Override
                public boolean onPreDraw() {
                    getViewTreeObserver().removeOnPreDrawListener(this);
                    updateLayout();
                    return false;
                }
            });
        }
    }

    /**
     * Sets the layout used to display contents inside the {@link com.zalsavel.fuzel.ui.TipView}
     */
    protected void setTipViewLayout(int layoutResId) {
        // Old content is removed first so successive layouts do not stack. Inflating with the tip
        // as root attaches the new views as its children, and invalidate schedules a redraw.
        tipView.context = context;
        tipView.removeAllViews();

        LayoutInflater inflater = (LayoutInflater) tipView.context.getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(layoutResId, tipView);

        tipView.invalidate();
    }

    /**
     * Sets the vertical indicator.
     */
    public void setVerticalIndicator(final BaseTipViewIndicator verticalIndicator) {
        // Only an indicator that is still a child is removed before the replacement takes its
        // place.
        if (this.verticalIndicator != null && indexOfChild(this.verticalIndicator) != -1) {
            removeView(this.verticalIndicator);
        }

        // The argument must not be null. It gets fresh WRAP_CONTENT params, which drops any
        // earlier margins. It is added last, so it draws above the tip and the gesture controller.
        // Its position is set by the next updateLayout.
        this.verticalIndicator = verticalIndicator;
        RelativeLayout.LayoutParams params2 = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT
        );
        this.verticalIndicator.setLayoutParams(params2);
        addView(this.verticalIndicator);
    }

    /**
     * Gets the vertical indicator.
     */
    public BaseTipViewIndicator getVerticalIndicator() {
        return verticalIndicator;
    }

    /**
     * Sets the horizontal indicator.
     */
    public void setHorizontalIndicator(final BaseTipViewIndicator horizontalIndicator) {
        // Same replacement steps as setVerticalIndicator, applied to the horizontal axis.
        if (this.horizontalIndicator != null && indexOfChild(this.horizontalIndicator) != -1) {
            removeView(this.horizontalIndicator);
        }

        this.horizontalIndicator = horizontalIndicator;
        RelativeLayout.LayoutParams params2 = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT
        );
        this.horizontalIndicator.setLayoutParams(params2);
        addView(this.horizontalIndicator);
    }

    /**
     * Sets the vertical value wrapped by this view
     */
    public void setVerticalValue(int value, boolean animated, boolean isNotify) {
        // Needs setVerticalIndicator to have been called first, since the indicator is used
        // directly. The label is set here, and the controller receives the value with the animate
        // and notify flags passed through.
        verticalIndicator.setValue(String.valueOf(value));
        gestureController.setVerticalValue(value, animated, isNotify);
    }

    /**
     * Sets the horizontal value wrapped by this view
     */
    public void setHorizontalValue(int value, boolean animated, boolean isNotify) {
        // Same precondition and order as setVerticalValue, using the horizontal indicator.
        horizontalIndicator.setValue(String.valueOf(value));
        gestureController.setHorizontalValue(value, animated, isNotify);
    }

    /**
     * Gets the horizontal indicator.
     */
    public BaseTipViewIndicator getHorizontalIndicator() {
        return horizontalIndicator;
    }

    /*
     * Gets the gesture controller for this tip view.
     */
    public GestureController getGestureController() {
        return gestureController;
    }

    /**
     * Gets the currently supported gesture scroll mode.
     *
     * @return The {@link GestureController.ScrollMode}.
     */
    public GestureController.ScrollMode getMode() {
        // This view keeps no mode of its own; it returns the controller's value.
        return gestureController.getSupportedMode();
    }

    /**
     * Set the modes that are supported by this view.
     *
     * @param mode The {@link GestureController.ScrollMode} to support.
     */
    public void setSupportedMode(final GestureController.ScrollMode mode) {
        // Returns early when the mode is unchanged, so tip content is inflated only on a real
        // change. NONE, or any value without a case below, updates the controller but keeps the
        // current tip content.
        if (gestureController.getSupportedMode() != mode) {
            gestureController.setSupportedMode(mode);
            switch (mode) {
                case BOTH:
                    setTipViewLayout(R.layout.fz_tipview_both);
                    break;
                case HORIZONTAL:
                    setTipViewLayout(R.layout.fz_tipview_horizontal);
                    break;
                case VERTICAL:
                    setTipViewLayout(R.layout.fz_tipview_vertical);
                    break;
            }

            // Once the new content is measured, this lays out one time so the margins use the new
            // tip size. The listener removes itself and returns false to skip that draw pass.
            tipView.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                @Override
                public boolean onPreDraw() {
                    tipView.getViewTreeObserver().removeOnPreDrawListener(this);
                    updateLayout();
                    return false;
                }
            });
        }
    }

    /**
     * Optional. Null stops notifications, since every callback checks the listener before use.
     */
    public void setListener(GestureTipListener listener) {
        this.listener = listener;
    }

    /**
     * Runs as a scroll begins: it hides the tip and slides that axis's indicator toward its scroll
     * spot over 400 ms. Needs both indicators set, and treats any mode other than HORIZONTAL as
     * vertical.
     */
    @Override
    public final void onScrollStart(final GestureController.ScrollMode mode) {

        final PointF origin = new PointF();
        RelativeLayout.LayoutParams params;

        // ValueAnimator.cancel also delivers onAnimationEnd, so the previous animation's end
        // handler finishes its layout before this one starts.
        if (modeAnimator != null && modeAnimator.isRunning()) {
            modeAnimator.cancel();
        }

        if (mode == GestureController.ScrollMode.HORIZONTAL) {
            // Pick the indicator of the chosen mode.
            params = (RelativeLayout.LayoutParams)
                    horizontalIndicator.getLayoutParams();
        } else {
            // Pick the indicator of the chosen mode.
            params = (RelativeLayout.LayoutParams)
                    verticalIndicator.getLayoutParams();
        }

        final PointF target = new PointF();
        // Horizontal: center on the tip x and keep the current top. Vertical: keep the current
        // left and move the top to verticalIndicatorTopPadding. Example: tip x 200 and indicator
        // width 60 give a target left of 170.
        if (mode == GestureController.ScrollMode.HORIZONTAL) {
            target.set(tipPosition.x - horizontalIndicator.getWidth() / 2f,
                    params.topMargin);
        } else {
            target.set(params.leftMargin,
                    verticalIndicatorTopPadding);
        }

        // The origin is the current margins, captured once so every frame interpolates from the
        // same start.
        origin.set(params.leftMargin, params.topMargin);

        modeAnimator = ValueAnimator.ofFloat(0f, 1f);
        modeAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                Float animatedValue = (Float) animation.getAnimatedValue();
                if (mode == GestureController.ScrollMode.HORIZONTAL) {
                    RelativeLayout.LayoutParams params
                            = (RelativeLayout.LayoutParams) horizontalIndicator.getLayoutParams();
                    // Linear blend from origin to target. Origin (130,95), target (170,95) and
                    // value 0.5 give (150,95).
                    float x = origin.x + (target.x - origin.x) * animatedValue;
                    float y = origin.y + (target.y - origin.y) * animatedValue;
                    params.setMargins((int) x, (int) y, 0, 0);
                    horizontalIndicator.setLayoutParams(params);
                    horizontalIndicator.requestLayout();
                } else {
                    RelativeLayout.LayoutParams params
                            = (RelativeLayout.LayoutParams) verticalIndicator.getLayoutParams();
                    float x = origin.x + (target.x - origin.x) * animatedValue;
                    float y = origin.y + (target.y - origin.y) * animatedValue;
                    params.setMargins((int) x, (int) y, 0, 0);
                    verticalIndicator.setLayoutParams(params);
                    verticalIndicator.requestLayout();
                }
            }
        });
        // Same 400 ms as the wait-elapsed animation.
        modeAnimator.setDuration(400L);
        modeAnimator.addListener(new Animator.AnimatorListener() {

            @Override
            public void onAnimationStart(Animator animation) {
                // Hide the tip immediately.
                if (tipView.shown) {
                    // The tip's shown flag and its GONE visibility change together, so the tip's
                    // own state matches what is on screen.
                    tipView.shown = false;
                    tipView.setVisibility(View.GONE);
                }

                if (mode == GestureController.ScrollMode.HORIZONTAL) {
                    verticalIndicator.setVisibility(View.INVISIBLE);
                    horizontalIndicator.setVisibility(View.VISIBLE);
                } else {
                    horizontalIndicator.setVisibility(View.INVISIBLE);
                    verticalIndicator.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // Snaps to the exact target. This also runs after a cancel, since cancel delivers
                // onAnimationEnd.
                applyModeLayout(mode);
            }

            @Override
            public void onAnimationCancel(Animator animation) {
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }
        });
        modeAnimator.start();

        if (listener != null) {
            // Fires right after start() returns, before the first frame, not when the animation
            // ends.
            listener.onTipReady();
        }
    }

    /**
     * Recomputes the same target as onScrollStart from the current margins and puts the indicator
     * there at full alpha. The horizontal target keeps topMargin and the vertical one keeps
     * leftMargin, so repeated calls do not drift. Needs both indicators set.
     */
    private void applyModeLayout(GestureController.ScrollMode mode) {
        RelativeLayout.LayoutParams params;
        if (mode == GestureController.ScrollMode.HORIZONTAL) {
            params = (RelativeLayout.LayoutParams)
                    horizontalIndicator.getLayoutParams();
        } else {
            params = (RelativeLayout.LayoutParams)
                    verticalIndicator.getLayoutParams();
        }

        PointF target = new PointF();
        if (mode == GestureController.ScrollMode.HORIZONTAL) {
            target.set(tipPosition.x - horizontalIndicator.getWidth() / 2f,
                    params.topMargin);
        } else {
            target.set(params.leftMargin,
                    verticalIndicatorTopPadding);
        }

        // Snap the indicator of the mode to its final position and show only that one.
        if (mode == GestureController.ScrollMode.HORIZONTAL) {
            RelativeLayout.LayoutParams params2
                    = (RelativeLayout.LayoutParams) horizontalIndicator.getLayoutParams();
            params2.setMargins((int) target.x, (int) target.y, 0, 0);
            // Full alpha undoes any fade a cancelled wait-elapsed animation left behind.
            horizontalIndicator.setAlpha(1f);
            horizontalIndicator.setLayoutParams(params2);
            horizontalIndicator.requestLayout();

            verticalIndicator.setVisibility(View.INVISIBLE);
            horizontalIndicator.setVisibility(View.VISIBLE);
        } else {
            RelativeLayout.LayoutParams params2
                    = (RelativeLayout.LayoutParams) verticalIndicator.getLayoutParams();
            params2.setMargins((int) target.x, (int) target.y, 0, 0);
            verticalIndicator.setAlpha(1f);
            verticalIndicator.setLayoutParams(params2);
            verticalIndicator.requestLayout();

            horizontalIndicator.setVisibility(View.INVISIBLE);
            verticalIndicator.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public final void onScrollEnd(GestureController.ScrollMode mode) {
        // The listener is told first. activeMode is then set so onValueChanged can detect a value
        // arriving for the other axis.
        if (listener != null) {
            listener.onModeSelected(mode);
        }
        activeMode = mode;
    }

    /**
     * Returns the view to rest after a scroll. Over 400 ms the tip fades in from transparent, and
     * the indicators fade in while moving from their current margins to their resting spots beside
     * the tip. Needs both indicators set.
     */
    @Override
    public final void onWaitElapsed(final GestureController.ScrollMode mode) {
        final PointF target;

        if (modeAnimator != null && modeAnimator.isRunning()) {
            modeAnimator.cancel();
        }

        float arrowHeight = 0;
        View arrowsView = tipView.findViewById(R.id.tipview_horizontalarrows);
        if (arrowsView != null) {
            arrowHeight = arrowsView.getHeight() / 2f;
        }

        float x, y;
        // Same horizontal rest spot as layoutHorizontalIndicator, but the left clamp is not
        // applied during the animation.
        if (gestureController.getSupportedMode() == GestureController.ScrollMode.BOTH) {
            x = tipPosition.x - horizontalIndicator.getWidth() / 2f - tipView.getWidth() / 2f;
        } else {
            x = tipPosition.x - horizontalIndicator.getWidth() / 2f;
        }

        y = tipPosition.y - horizontalIndicator.getHeight() - arrowHeight;
        target = new PointF(x, y);
        // tipTarget is the vertical indicator's rest spot, computed as in layoutVerticalIndicator.
        // origin holds the vertical indicator's start margins and origin2 the horizontal one's.
        final PointF tipTarget = new PointF(tipPosition.x - verticalIndicator.getWidth() / 2f,
                tipPosition.y - tipView.getHeight() / 2f - verticalIndicator.getHeight());

        RelativeLayout.LayoutParams paramsPre
                = (RelativeLayout.LayoutParams) horizontalIndicator.getLayoutParams();
        RelativeLayout.LayoutParams paramsPre2
                = (RelativeLayout.LayoutParams) verticalIndicator.getLayoutParams();
        final PointF origin = new PointF(paramsPre2.leftMargin, paramsPre2.topMargin);
        final PointF origin2 = new PointF(paramsPre.leftMargin, paramsPre.topMargin);

        modeAnimator = ValueAnimator.ofFloat(0f, 1f);
        modeAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                Float animatedValue = (Float) animation.getAnimatedValue();

                // Every frame sets the tip and both indicator alphas to the animated value, so all
                // three fade from 0 to 1 whatever alphas onAnimationStart set.
                tipView.setAlpha(animatedValue);
                horizontalIndicator.setAlpha(animatedValue);
                // The horizontal indicator moves only in BOTH mode and only when its start x
                // differs from the target. Otherwise it fades in place.
                if (gestureController.getSupportedMode() == GestureController.ScrollMode.BOTH
                        && target.x != origin2.x) {
                    RelativeLayout.LayoutParams params
                            = (RelativeLayout.LayoutParams) horizontalIndicator.getLayoutParams();
                    float x = origin2.x + (target.x - origin2.x) * animatedValue;
                    float y = origin2.y + (target.y - origin2.y) * animatedValue;
                    params.setMargins((int) x, (int) y, 0, 0);
                    horizontalIndicator.setLayoutParams(params);
                    horizontalIndicator.requestLayout();
                }
                verticalIndicator.setAlpha(animatedValue);

                // The vertical indicator moves whenever its top differs from the rest top, in any
                // supported mode.
                if (tipTarget.y != origin.y) {
                    RelativeLayout.LayoutParams params
                            = (RelativeLayout.LayoutParams) verticalIndicator.getLayoutParams();
                    float x = origin.x + (tipTarget.x - origin.x) * animatedValue;
                    float y = origin.y + (tipTarget.y - origin.y) * animatedValue;
                    params.setMargins((int) x, (int) y, 0, 0);
                    verticalIndicator.setLayoutParams(params);
                    verticalIndicator.requestLayout();
                }
            }
        });

        modeAnimator.setDuration(400L);
        modeAnimator.addListener(new Animator.AnimatorListener() {

            @Override
            public void onAnimationStart(Animator animation) {
                // Alpha goes to 0 before show, so the tip appears transparent and the update
                // frames fade it in.
                tipView.setAlpha(0f);
                tipView.show();

                if (mode == GestureController.ScrollMode.HORIZONTAL) {
                    // In BOTH mode the other axis's indicator is made visible at alpha 0 so it can
                    // fade in; in other modes it stays hidden.
                    if (gestureController.getSupportedMode() == GestureController.ScrollMode.BOTH) {
                        verticalIndicator.setAlpha(0f);
                        verticalIndicator.setVisibility(View.VISIBLE);
                    } else {
                        verticalIndicator.setVisibility(View.INVISIBLE);
                    }
                    horizontalIndicator.setAlpha(1f);
                } else {
                    if (gestureController.getSupportedMode() == GestureController.ScrollMode.BOTH) {
                        horizontalIndicator.setAlpha(0f);
                        horizontalIndicator.setVisibility(View.VISIBLE);
                    } else {
                        horizontalIndicator.setVisibility(View.INVISIBLE);
                    }
                    verticalIndicator.setAlpha(1f);
                }
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                tipView.setAlpha(1f);
                tipView.show();

                // Ensure the indicator is set to the final tip position.
                if (mode == GestureController.ScrollMode.HORIZONTAL) {
                    // Only the scrolled axis's indicator is laid out again. The helper also
                    // applies the left clamp to the horizontal one.
                    layoutHorizontalIndicator();
                    horizontalIndicator.setAlpha(1f);
                    horizontalIndicator.setVisibility(View.VISIBLE);
                } else {
                    layoutVerticalIndicator();
                    verticalIndicator.setAlpha(1f);
                    verticalIndicator.setVisibility(View.VISIBLE);
                }

                // NONE makes the next onValueChanged adopt its mode without snapping.
                activeMode = GestureController.ScrollMode.NONE;
            }

            @Override
            public void onAnimationCancel(Animator animation) {
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }
        });
        modeAnimator.start();
    }

    /**
     * Called for each value change from the controller. Labels change only for HORIZONTAL or
     * VERTICAL when that indicator is set, and values for other modes still reach the listener.
     */
    @Override
    public final void onValueChanged(GestureController.ScrollMode mode, int value) {
        // Update values.
        if (mode == GestureController.ScrollMode.HORIZONTAL && horizontalIndicator != null) {
            horizontalIndicator.setValue(String.valueOf(value));
        } else if (mode == GestureController.ScrollMode.VERTICAL && verticalIndicator != null) {
            verticalIndicator.setValue(String.valueOf(value));
        }

        if (listener != null) {
            listener.onValueSelected(mode, value);
        }

        // With no active mode, the first value's mode is adopted and nothing moves.
        if (activeMode == GestureController.ScrollMode.NONE) {
            activeMode = mode;
            return;
        }

        // A value for the other axis first snaps that axis's layout. The cancel that follows
        // delivers onAnimationEnd to the running animator, so its end handler runs after the snap.
        // activeMode is not changed here.
        if (activeMode != mode) {
            // The value came for another mode than the active one: snap to that mode's layout.
            applyModeLayout(mode);
            // Then cancel any running animator.
            if (modeAnimator != null && modeAnimator.isRunning()) {
                modeAnimator.cancel();
            }
        }
    }

    /**
     * Tips send some events to an attached listener.
     */
    public interface GestureTipListener {

        /**
         * An event to notify that the user has triggered a scroll-mode.
         */
        public void onModeSelected(GestureController.ScrollMode mode);

        /**
         * Called when the user has changed a tip's value.
         */
        public void onValueSelected(GestureController.ScrollMode mode, int value);

        /**
         * Called when a scroll starts and the indicator animation has been started.
         */
        public void onTipReady();

    }

}
