/*
 * Draws a drop target, either a trash icon or, when trashMode is false, a replace icon, scaled by
 * a resource factor, with an optional caption under it and an optional bitmap of the dragged
 * target. The constructor measures the icons and text once and fixes the view's size and every
 * drawing position. showAt places the view through RelativeLayout margins and springs it up from
 * one view height below its place, and animateHide springs it back down. setHighlighted grows the
 * icon to 1.5 times while fading the caption out, or reverses both. DismissSpringListener reads
 * and writes target and targetHovered.
 */
package com.zalsavel.fuzel.ui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.View;
import android.widget.RelativeLayout;

import com.facebook.rebound.Spring;
import com.facebook.rebound.SpringListener;
import com.zalsavel.fuzel.app.R;

import unnamed.AnimationTarget;
import unnamed.Config;
import unnamed.SpringAnimator;
import unnamed.AppTypefaces;

public class TrashTargetView extends View {
    /**
     * Picks the icon and caption in onDraw and the rectangle in getTrashRect_ParentCordinate: true
     * for trash, false for replace.
     */
    boolean trashMode;
    private Paint textPaint;
    private Paint bitmapPaint;
    AnimationTarget target;
    SpringAnimator animator;
    /**
     * Extra multiplier on top of trashScale, 1 at rest and animated between 1 and 1.5 by
     * setHighlighted.
     */
    float scale;
    float savedPivotX;
    float savedPivotY;
    /**
     * Raw float read from a dimension resource; it scales the drawn icons and also sizes the icon
     * area in the constructor.
     */
    private float trashScale;
    private final Bitmap trashBitmap;// icon of trash

    private final Bitmap replaceBitmap;// icon of mold replace
    boolean showText;
    private final String trashText;// string to display in trash mode
    private final String replaceText;// string to display in replace mode

    private final Rect trashTextBounds;

    private final Rect replaceTextBounds;
    private float marginBottom;
    private float trashLeft;// top left corner where to draw trash icon
    private float trashTop;
    float trashCenterX;
    float trashCenterY;
    private float replaceLeft;// top left corner where to draw mold replace icon
    private float replaceTop;

    float replaceCenterX;

    float replaceCenterY;
    private final float trashTextX;// bottom left corner where to draw trash text

    private final float trashTextY;

    private final float replaceTextX;// bottom left corner where to draw mold replace text

    private final float replaceTextY;
    boolean targetInside;

    boolean hidden;
    /**
     * Only ever applied to the text paint, so the icons and target bitmap never fade.
     */
    int alpha;// to fadein fadeout in animation

    /**
     * Range of the show spring; the show listener's progress formula reads the spring's value as a
     * fraction only because it starts at 0.
     */
    protected float startValue;
    protected float endValue;
    protected Spring showSpring;
    protected Spring hideSpring;

    protected SpringListener showListener;
    protected SpringListener hideListener;
    /**
     * Drawing the target bitmap needs this flag set and targetHovered clear, and target must be
     * non-null whenever both hold.
     */
    boolean absorbing;// deciding when target should be visible

    boolean targetHovered;// deciding when target view should be fully clarified

    /**
     * Transform used to draw the target bitmap; it is never changed here, so it stays identity
     * unless set elsewhere.
     */
    Matrix targetMatrix;
    /**
     * Kept so the next setHighlighted call can stop a scale spring or fade that is still running.
     */
    private Spring scaleSpring;
    private ValueAnimator fadeAnimator;

    public TrashTargetView(Context context) {
        super(context);
        trashMode = true;
        showText = false;
        targetInside = false;
        hidden = false;
        scale = 1.0f;
        alpha = 255;
        startValue = 0.0f;
        endValue = 1.0f;
        absorbing = false;
        targetHovered = false;
        targetMatrix = new Matrix();


        final Resources resources = context.getResources();
        textPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);

        bitmapPaint = new Paint(textPaint);
        final TypedValue typedValue = new TypedValue();
        // getFloat only works if the resource is declared as a float value, not as a dimension
        // with a unit.
        resources.getValue(R.dimen.trash_scale, typedValue, true);
        trashScale = typedValue.getFloat();
        //Configure paint
        textPaint.setColor(resources.getColor(R.color.canvas_trash_text_color));
        textPaint.setTextSize(resources.getDimension(R.dimen.mainedit_trash_text_size));
        textPaint.setTypeface(AppTypefaces.getInstance().getMediumTypeface(context));

        //initialize bitmap
        final Drawable trashDrawable = resources.getDrawable(R.drawable.ic_trashview);
        // The instanceof test also rejects null, so any non-bitmap drawable leaves the icon null.
        if (trashDrawable != null && trashDrawable instanceof BitmapDrawable) {
            trashBitmap = ((BitmapDrawable) (trashDrawable)).getBitmap();
        } else trashBitmap = null;
        final Drawable replaceDrawable = getContext().getResources().getDrawable(R.drawable.ic_replacemold);
        if (replaceDrawable != null && replaceDrawable instanceof BitmapDrawable) {
            replaceBitmap = ((BitmapDrawable) (replaceDrawable)).getBitmap();
        } else replaceBitmap = null;

        trashText  = resources.getString(R.string.trash_text);
        replaceText = resources.getString(R.string.mold_replace_text);
        //calculate text bound
        trashTextBounds = new Rect();
        // Bounds are measured once with the text paint and reused to centre each caption
        // horizontally.
        textPaint.getTextBounds(trashText, 0, trashText.length(), trashTextBounds);
        replaceTextBounds = new Rect();
        textPaint.getTextBounds(replaceText, 0, replaceText.length(), replaceTextBounds);
        //prepare for placing view items
        marginBottom = resources.getDimension(R.dimen.mainedit_trash_margin_bottom);
        // Icon area and padding come from the taller icon, for example with height 100 and
        // trashScale 1 the area is 150 and the padding 0.5 * 100 / 2 = 25.
        final float iconAreaHeight = 1.5f * trashScale * Math.max(trashBitmap.getHeight(),replaceBitmap.getHeight());
        final float iconTopPadding = 0.5f * trashScale *Math.max(trashBitmap.getHeight(),replaceBitmap.getHeight()) / 2;
        // The width is the widest of the trash icon and the two captions. The replace icon's width
        // does not enter it.
        final int measuredWidth = Math.max(Math.max(trashBitmap.getWidth(), trashTextBounds.width()),replaceTextBounds.width());
        // For example an icon area of 150, caption height 30 and marginBottom 10 give 150 + 30 +
        // 20 = 200 pixels.
        final int measuredHeight = (int) (iconAreaHeight + trashTextBounds.height() + marginBottom * 2);

        //set layout params and position


        final RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(measuredWidth, measuredHeight);
        // These same params are later given margins by showAt, which positions the view inside its
        // RelativeLayout parent.
        setLayoutParams(layoutParams);
        if(trashBitmap != null) {
            // Centres the icon horizontally. Its centre is stored as the pivot that onDraw scales
            // around, so enlarging the icon keeps it in place.
            trashLeft = (measuredWidth - trashBitmap.getWidth()) / 2.0f;
            trashCenterX = trashLeft + trashBitmap.getWidth() / 2.0f;
            // Both icons share this top, so switching modes never shifts the icon vertically.
            trashTop = marginBottom + iconTopPadding;
            trashCenterY = trashTop + trashBitmap.getHeight() / 2.0f;
        }
        if(replaceBitmap != null)
        {
            replaceLeft = (measuredWidth - replaceBitmap.getWidth()) / 2.0f;
            replaceCenterX = replaceLeft + replaceBitmap.getWidth() / 2.0f;
            replaceTop = marginBottom + iconTopPadding;
            replaceCenterY = replaceTop + replaceBitmap.getHeight() / 2.0f;
        }


        trashTextX = (measuredWidth - trashTextBounds.width()) / 2.0f;
        // Text is drawn from its baseline, placed marginBottom above the view's bottom edge.
        trashTextY = measuredHeight - marginBottom;
        replaceTextX = (measuredWidth - replaceTextBounds.width()) /2.0f;
        replaceTextY = measuredHeight-marginBottom;

        // Stays gone until showAt makes it visible.
        setVisibility(View.GONE);


        endValue = (1.0f);
        startValue = (0.0f);

        showSpring = SpringAnimator.newSpring();
        hideSpring = SpringAnimator.newSpring();


        //spring listener



        showListener = new SpringAdapter() {
            @Override
            public final void onSpringUpdate(Spring showSpring) {
                // Fraction of the way to rest, for example value 0.25 over the range 0 to 1 leaves
                // the view 0.75 of its height below its place.
                float progress = (float) (showSpring.getCurrentValue() / (showSpring.getEndValue() - showSpring.getStartValue()));
                float transY = (1 - progress) * getHeight();
                setTranslationY( transY);
            }

            @Override
            public final void onSpringAtRest(Spring showSpring) {
                // Snaps exactly to its place, since the last update may not land on 0.
                setTranslationY( 0.0f);
            }
        };

        hideListener = new SpringAdapter() {
            @Override
            public final void onSpringUpdate(Spring hideSpring) {
                float progress = (float) (hideSpring.getCurrentValue() / (hideSpring.getEndValue() - hideSpring.getStartValue()));
                // Mirror of the show slide: progress 0 is in place and 1 is one full height below.
                float transY = (progress) * getHeight();
                setTranslationY( transY);
            }

            @Override
            public final void onSpringAtRest(Spring hideSpring) {
                // The view ends parked one height below, still VISIBLE, so isVisibleState keeps
                // returning true after a hide.
                setTranslationY( getHeight());
            }
        };

    }

    /**
     * Switches between the trash and replace icon and caption, and redraws immediately.
     */
    public void setTrashForDecor(boolean value)
    {
        trashMode = value;
        this.invalidate();
    }
    public void setTarget(AnimationTarget aTarget)
    {
        target = aTarget;
    }


    /**
     * No-op implementations of every Rebound callback, so listeners here override only the ones
     * they need.
     */
    public abstract static class SpringAdapter implements SpringListener {
        @Override
        public void onSpringUpdate(Spring spring) {

        }

        @Override
        public void onSpringAtRest(Spring spring) {

        }

        @Override
        public void onSpringActivate(Spring spring) {}

        @Override
        public void onSpringEndStateChange(Spring spring) {

        }
    }

    /**
     * True only for VISIBLE; both INVISIBLE and GONE count as hidden.
     */
    public final boolean isVisibleState() {
        return getVisibility() == View.VISIBLE;
    }


    @Override
    protected void onDraw(Canvas canvas) {
        // For example scale 1.5 during a highlight and trashScale 0.8 draw the icon at 1.2 times
        // its bitmap size.
        float finalScale = scale*trashScale;
        if (trashMode) {
            if(trashBitmap != null && !trashBitmap.isRecycled())
            {
                canvas.save();
                canvas.scale(finalScale, finalScale, trashCenterX, trashCenterY);
                canvas.drawBitmap(trashBitmap, trashLeft, trashTop, bitmapPaint);
                canvas.restore();
            }
        } else {
            if(replaceBitmap != null && !replaceBitmap.isRecycled())
            {
                canvas.save();
                canvas.scale(finalScale, finalScale, replaceCenterX, replaceCenterY);
                canvas.drawBitmap(replaceBitmap, replaceLeft, replaceTop, bitmapPaint);
                canvas.restore();
            }
        }
        if (showText) {
            // Alpha is set on every draw because setHighlighted changes it while animating.
            textPaint.setAlpha(alpha);
            if(trashMode)
            {
                canvas.drawText(trashText, trashTextX, trashTextY, textPaint);
            } else {
                canvas.drawText(replaceText, replaceTextX,replaceTextY, textPaint);
            }

        }
        // Once targetHovered is set, the bitmap is left out even while absorbing.
        if (absorbing && !targetHovered) {
            if(target.getTargetBitmap()!= null && !target.getTargetBitmap().isRecycled()) {
                canvas.drawBitmap(target.getTargetBitmap(), targetMatrix, bitmapPaint);
            }
        }
    }

    /**
     * Uses the unscaled icon bounds, so scale, trashScale and translation do not affect the
     * result.
     */
    RectF getTrashRect_ParentCordinate() {
        RectF rect;
        if(trashMode)
        {
            rect = new RectF(trashLeft, trashTop, trashLeft + trashBitmap.getWidth(),
                    trashTop + trashBitmap.getHeight());
        } else {
            rect = new RectF(replaceLeft, replaceTop, replaceLeft + replaceBitmap.getWidth(),
                    replaceTop + replaceBitmap.getHeight());
        }
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) getLayoutParams();
        // Moves into the parent's coordinates through the layout margins, for example an icon at
        // (20, 35) with margins (100, 400) starts at (120, 435).
        rect.offset(layoutParams.leftMargin, layoutParams.topMargin);
        return rect;
    }

    /**
     * Restarts the hide slide from the top. When a listener is given, its onEvent runs once the
     * spring comes to rest.
     */
    public final void animateHide(final BaseFloatingView.Listener listener) {
        resetSprings();
        if (hideSpring != null) {
            hideSpring.setCurrentValue(0.0d);
            // Clears listeners left by earlier calls, including any previous caller's end
            // callback, so they don't stack up.
            hideSpring.removeAllListeners();
            if (hideListener != null) {
                hideSpring.addListener(hideListener);
            }
            if (listener != null) {
                hideSpring.addListener(new SpringAdapter() {
                    @Override
                    public final void onSpringAtRest(Spring hideSpring) {
                        listener.onEvent();
                    }

                    @Override
                    public final void onSpringActivate(Spring spring3) {
                    }
                });
            }
            // Setting the end value is what starts the spring moving from 0.
            hideSpring.setEndValue(1.0d);
        }
    }

    /**
     * grow takes scale from 1 to 1.5 and the caption alpha from 255 to 0, and false does the
     * reverse. Both directions start from these fixed values, not from the current scale or alpha.
     */
    final void setHighlighted(final boolean grow) {
        // Stops any scale or fade still running from an earlier call, so two animations never
        // write scale or alpha at once.
        if (scaleSpring != null) {
            scaleSpring.setAtRest();
            scaleSpring = null;
        }
        if (fadeAnimator != null) {
            fadeAnimator.cancel();
            fadeAnimator = null;
        }
        final float fromScale = grow ? 1.0f : 1.5f;
        final float toScale = grow ? 1.5f : 1.0f;
        SpringAdapter scaleListener = new SpringAdapter() {
            @Override
            public final void onSpringUpdate(Spring scaleSpring) {
                double progress = scaleSpring.getCurrentValue();
                // For example growing at progress 0.4 gives 1 + 0.4 * 0.5 = 1.2.
                scale = (float) (fromScale + progress * (toScale - fromScale));
                invalidate();
            }

            @Override
            public final void onSpringAtRest(Spring i) {
                scale = toScale;
            }
        };

        this.scaleSpring = SpringAnimator.newSpring();
        this.scaleSpring.addListener(scaleListener);

        scaleSpring.setCurrentValue(0);
        scaleSpring.setEndValue(1.0d);

        final float fromAlpha = grow ? 1.0f : 0.0f;
        final float toAlpha = grow ? 0.0f : 1.0f;
        Animator.AnimatorListener fadeListener = new AnimatorListenerAdapter() {
            @Override
            public final void onAnimationEnd(Animator animation) {
                // Sets the exact final alpha, because the last update may stop short of it.
                alpha = (int) (toAlpha * 255.0f);
                invalidate();
            }
        };
        this.fadeAnimator = ObjectAnimator.ofFloat(fromAlpha, toAlpha);
        this.fadeAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public final void onAnimationUpdate(ValueAnimator fadeAnimator) {
                // The int cast truncates, for example an animated value of 0.5 gives 127.
                alpha = (int) (255.0f * (Float) fadeAnimator.getAnimatedValue());
                invalidate();
            }
        });
        fadeAnimator.setDuration(Config.contextMenuAnimDuration);
        fadeAnimator.addListener(fadeListener);
        fadeAnimator.start();
    }

    /**
     * Halts both slide springs where they are, so a new show or hide doesn't compete with one
     * still running.
     */
    private void resetSprings() {
        if (showSpring != null) {
            showSpring.setAtRest();
        }
        if (hideSpring != null) {
            hideSpring.setAtRest();
        }
    }

    /**
     * Positions the view by its layout margins, then slides it up into place. The parent must be a
     * View and the layout params must be RelativeLayout.LayoutParams.
     */
    final boolean showAt(float centerX, float centerY) {
        resetSprings();
        if (showSpring != null) {
            // Only a hidden view is moved. If it is already visible it keeps its place, and the
            // slide just replays.
            if (!isVisibleState()) {
                View parent = (View) this.getParent();
                RelativeLayout.LayoutParams layoutParams =(RelativeLayout.LayoutParams) this.getLayoutParams();
                // The top-left corner goes to (centerX, centerY). For example, in a 1080x1920
                // parent a 200x200 view at (440, 1600) gets right margin 440 and bottom margin
                // 120.
                int bottomMargin = (int)(parent.getHeight() - layoutParams.height - centerY);
                int rightMargin = (int)(parent.getWidth() - layoutParams.width - centerX);
                int leftMargin = (int)(centerX);
                int topMargin = (int)(centerY);
                layoutParams.setMargins(leftMargin,topMargin,rightMargin,bottomMargin);
                this.setLayoutParams(layoutParams);
            }
            setVisibility(VISIBLE);
            targetInside = false;
            showSpring.setCurrentValue(startValue);
            // Clears listeners from earlier shows so each update moves the view only once.
            showSpring.removeAllListeners();
            if (this.showListener != null)
                showSpring.addListener(this.showListener);
            showSpring.setEndValue(endValue);
        }
        // Returns true on every path.
        return true;
    }
}
