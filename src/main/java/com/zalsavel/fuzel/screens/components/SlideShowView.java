/*
 * Shows a looping slideshow of remote images with two image views, a cross-fade to each newly
 * loaded image followed by a slow zoom in or out. startSlideShow sets running and posts
 * SlideAdvancer, which moves currentPosition on and asks the shared loader for that item's image,
 * with imageLoadListener as the callback. When the bitmap arrives, the listener hides the progress
 * bar, fades it in on the second view, copies it to the first view and then zooms both; the end of
 * the zoom posts SlideAdvancer again, which closes the loop. Clicks on either image go to one
 * interaction listener.
 */
package com.zalsavel.fuzel.screens.components;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import butterknife.Bind;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.crashlytics.android.Crashlytics;
import com.zalsavel.common.components.NABSquaredImageView;
import com.zalsavel.fuzel.app.R;
import com.zalsavel.fuzel.photos.DiscoveryImage;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import unnamed.BitmapContext;
import unnamed.SharedBitmapLoader;
import unnamed.BuildFlags;
import unnamed.BitmapEntry;
import unnamed.ImageRequest;
import unnamed.ImageSizes;
import unnamed.RenderListener;
import unnamed.SizeF;

public class SlideShowView extends RelativeLayout {

    static final String TAG = SlideShowView.class.getSimpleName();
    /**
     * When true, position and zoom state are written to the Crashlytics log.
     */
    static final boolean DEBUG = BuildFlags.debug;

    /**
     * mImageView2 receives each new bitmap and fades in while mImageView1 fades out; afterwards
     * the bitmap is copied to mImageView1.
     */
    @Bind(R.id.image1) public NABSquaredImageView mImageView1;
    @Bind(R.id.image2) public NABSquaredImageView mImageView2;
    @Bind(R.id.progressBar) ProgressBar mProgressBar;

    /**
     * Set to true only in startSlideShow; the load and animation callbacks stop scheduling further
     * work whenever it reads false.
     */
    public AtomicBoolean running = new AtomicBoolean(false);

    private Context context;

    /**
     * Each is replaced by a new set on every slide, so these point to the most recent fade and
     * zoom.
     */
    public AnimatorSet fadeAnimator;
    public AnimatorSet zoomAnimator;

    /**
     * Direction of the next zoom: false zooms to 1.3x, true back to 1x.
     */
    boolean zoomedIn;

    /**
     * Index of the item being shown; -1 before the first advance, so the first advance lands on 0.
     */
    int currentPosition;
    List<SlideItem> items;

    OnViewInteractionListener viewInteractionListener;

    private SharedBitmapLoader imageLoader;

    public Runnable slideRunnable;

    public List<SlideItem> getItems() {
        return items;
    }

    public void setItems(List<SlideItem> items) {
        this.items = items;
    }

    public SlideShowView(Context context) {
        super(context);
        init(context);
    }

    public SlideShowView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public SlideShowView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    /**
     * Initializes the view
     *
     * @param context the context
     */
    private void init(Context context) {

        this.imageLoader = SharedBitmapLoader.getDecode();
        // SlideAdvancer reaches this view only through a WeakReference, so a queued run does
        // nothing once the view has been collected.
        this.slideRunnable = new SlideAdvancer(this);

        this.context = context;
        // Inflates with this view as the parent, so the image views and progress bar are children
        // before ButterKnife binds them.
        final View view = inflate(this.context, R.layout.slide_show_view, this);
        ButterKnife.bind(this, view);

        zoomedIn = false;
        currentPosition = -1;
    }

    public void setCurrentPosition(int currentPosition) {
        this.currentPosition = currentPosition;
    }

    public int getCurrentPosition() {
        return currentPosition;
    }

    /**
     * Returns null instead of throwing for a missing or empty list or an out-of-range position,
     * including -1 before the first slide.
     */
    public SlideItem getCurrentItem() {
        if (items == null || items.size() == 0 || currentPosition < 0
                || currentPosition >= items.size()) {
            return null;
        }
        return items.get(currentPosition);
    }

    /**
     * Sets the view interaction listener
     *
     * @param viewInteractionListener the listener
     */
    public void setOnViewInteractionListener(OnViewInteractionListener viewInteractionListener) {
        this.viewInteractionListener = viewInteractionListener;
    }

    /**
     * View interaction listener for the view
     */
    public interface OnViewInteractionListener {

        /**
         * When an image of the view has been clicked
         */
        void onViewInteraction();

    }

    /**
     * Represents a single photo
     */
    public static final class SlideItem {
        public String label;
        public String imageUrl;
    }

    /**
     * Both images forward to the same callback; with no listener set the click is ignored.
     */
    @OnClick(R.id.image1)
    public void onClickImage1() {
        if (viewInteractionListener != null) {
            viewInteractionListener.onViewInteraction();
        }
    }

    @OnClick(R.id.image2)
    public void onClickImage2() {
        if (viewInteractionListener != null) {
            viewInteractionListener.onViewInteraction();
        }
    }

    /**
     * Callback for every load started by SlideAdvancer; its success path runs the fade, then the
     * zoom, then the next advance.
     */
    private BitmapContext imageLoadListener = new RenderListener() {

        @Override
        public void onBitmapEntryLoaded(String key, int requestId, SizeF originalSize, BitmapEntry entry) {
            super.onBitmapEntryLoaded(key, requestId, originalSize, entry);

            mProgressBar.setVisibility(View.GONE);

            // Treats an unset position as the first item.
            if (currentPosition == -1) {
                currentPosition = 0;
            }

            if (currentPosition < items.size()) {
                items.get(currentPosition);
            }

            // Resets the pair so the first view shows the previous image fully and the second is
            // hidden before it takes the new bitmap; if running is false the new bitmap stays on
            // the hidden view and nothing more is scheduled.
            mImageView1.setAlpha(1f);
            mImageView2.setAlpha(0f);

            mImageView2.setEntry(new BitmapEntry(null, entry.bitmap));

            if (!running.get())
                return;

            // Cross-fade over 800 ms: the second view goes from its current alpha, 0, to 1 while
            // the first goes to 0.
            final Animator alpha1Animator = ObjectAnimator.ofFloat(mImageView2, "alpha", new float[]{mImageView2.getAlpha(), 1f});
            final Animator alpha2Animator = ObjectAnimator.ofFloat(mImageView1, "alpha", new float[]{mImageView1.getAlpha(), 0f});

            fadeAnimator = new AnimatorSet();
            fadeAnimator.playTogether(alpha1Animator, alpha2Animator);
            fadeAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
            fadeAnimator.setDuration(800);
            fadeAnimator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {

                    // Hands the new image to the first view and swaps the alphas back, so the
                    // picture on screen stays the same and the next load can fade in over it.
                    mImageView1.setEntry(mImageView2.getEntry());
                    mImageView1.setAlpha(1f);
                    mImageView2.setAlpha(0f);

                    if (!running.get())
                        return;

                    if (DEBUG)
                        Crashlytics.log(Log.DEBUG, TAG, "zooming: " + zoomedIn);

                    long duration;

                    Animator scaleX1, scaleY1, scaleX2, scaleY2;
                    // Duration scales with the distance left, so a full zoom between 1x and 1.3x
                    // takes about 8000 ms; zooming out from a scale of 1.15 gives 0.15 * 8000 /
                    // 0.3 = 4000 ms. Both views are scaled together so the swap at the next fade
                    // causes no jump in size.
                    if (zoomedIn) {
                        // zoom back out to the original size
                        duration = (long) Math.abs(
                                ((mImageView1.getScaleX() - 1f)) * 8000 / (1.3f - 1f));

                        scaleX1 = ObjectAnimator.ofFloat(mImageView1, "scaleX",
                                new float[]{mImageView1.getScaleX(), 1f});
                        scaleY1 = ObjectAnimator.ofFloat(mImageView1, "scaleY",
                                new float[]{mImageView1.getScaleY(), 1f});
                        scaleX2 = ObjectAnimator.ofFloat(mImageView2, "scaleX",
                                new float[]{mImageView2.getScaleX(), 1f});
                        scaleY2 = ObjectAnimator.ofFloat(mImageView2, "scaleY",
                                new float[]{mImageView2.getScaleY(), 1f});
                    } else {
                        // zoom in to 1.3x
                        duration = (long) Math.abs(
                                (1.3f - mImageView1.getScaleX()) * 8000 / (1.3f - 1f));

                        scaleX1 = ObjectAnimator.ofFloat(mImageView1, "scaleX",
                                new float[]{mImageView1.getScaleX(), 1.3f});
                        scaleY1 = ObjectAnimator.ofFloat(mImageView1, "scaleY",
                                new float[]{mImageView1.getScaleY(), 1.3f});
                        scaleX2 = ObjectAnimator.ofFloat(mImageView2, "scaleX",
                                new float[]{mImageView2.getScaleX(), 1.3f});
                        scaleY2 = ObjectAnimator.ofFloat(mImageView2, "scaleY",
                                new float[]{mImageView2.getScaleY(), 1.3f});
                    }

                    final long duration_f = duration;
                    // Captured so the end listener can compare the elapsed time with the planned
                    // duration.
                    final long startTime = System.currentTimeMillis();

                    zoomAnimator = new AnimatorSet();
                    zoomAnimator.playTogether(scaleX1, scaleY1, scaleX2, scaleY2);
                    zoomAnimator.setDuration(duration_f);
                    zoomAnimator.addListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            if (!running.get())
                                return;

                            // The direction flips only when the show is still running, so a
                            // stopped show resumes with the same zoom direction.
                            zoomedIn = !zoomedIn;
                            // An end reached sooner than planned, such as a cancelled zoom, waits
                            // half the planned time before the next slide: a zoom planned for 8000
                            // ms that ends after 3000 ms waits 4000 ms. Otherwise the advance is
                            // posted at once.
                            if (System.currentTimeMillis() - startTime < duration_f) {
                                postDelayed(slideRunnable, duration_f / 2);
                            } else {
                                post(slideRunnable);
                            }
                        }
                    });

                    zoomAnimator.start();
                }
            });
            fadeAnimator.start();
        }

        @Override
        public void onLoadFailed(String key, int requestId, Throwable error) {
            super.onLoadFailed(key, requestId, error);
            if (!running.get())
                return;

            post(slideRunnable);
        }
    };

    /**
     * Moves to the next item and starts its image load; it is static and holds the view weakly, so
     * it keeps no strong link to the view.
     */
    final static class SlideAdvancer implements Runnable {
        WeakReference<SlideShowView> viewRef;

        public SlideAdvancer(SlideShowView view) {
            this.viewRef = new WeakReference<>(view);
        }

        @Override
        public final void run() {
            final SlideShowView view = viewRef.get();
            if (view != null) {

                // With no items yet it retries every 1000 ms, so setItems may be called after
                // startSlideShow.
                if (view.items == null || view.items.size() == 0) {
                    view.postDelayed(view.slideRunnable, 1000);
                    return;
                }

                // Wraps around: with 3 items, position 2 becomes 0, and the initial -1 also
                // becomes 0.
                view.currentPosition = (view.currentPosition + 1) % view.items.size();
                if (DEBUG) Crashlytics.log(Log.DEBUG, TAG, "animate " + view.currentPosition);
                SlideItem item = view.items.get(view.currentPosition);

                // load image
                DiscoveryImage discoveryImage = new DiscoveryImage(item.imageUrl);
                // Every image is requested at the full-width size, truncated to whole pixels.
                SizeF fitSize = ImageSizes.getFullWidthSize();
                ImageRequest fitDimension = new ImageRequest((int) fitSize.width, (int) fitSize.height);
                // The result arrives at imageLoadListener, which schedules the next run, so slide
                // timing follows load and animation time rather than a fixed timer.
                view.imageLoader.loadAsync(
                        view.imageLoadListener,
                        discoveryImage,
                        fitDimension);
            }

        }
    }

    /**
     * Starts the slideshow
     */
    public final void startSlideShow() {
        // Checking the flag first means repeated calls while running don't start a second chain of
        // advances.
        if (!this.running.get()) {
            this.running.set(true);
            post(slideRunnable);
        }
    }
}
