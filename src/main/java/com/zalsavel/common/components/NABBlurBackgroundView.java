package com.zalsavel.common.components;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.zalsavel.fuzel.core.photo.LocalPhoto;
import com.zalsavel.fuzel.core.photo.PhotoItem;

import java.io.File;

import unnamed.PhotoBlurLoader;
import com.zalsavel.fuzel.app.R;
import unnamed.ViewUtils;

/**
 * Image with blur backward effect.
 */
public class NABBlurBackgroundView extends FrameLayout {

    /** Tint overlay view. */
    View tintView;

    /** Next image view. */
    ImageView nextImage;

    /** Current image view. */
    ImageView currentImage;

    /** Tint progress to overlay. */
    float tint;

    /** The width. */
    int width;

    /** The height. */
    int height;

    /** Image file path. */
    File imageFile;

    /** Image bitmap to blur */
    Bitmap imageBitmap;

    /** Key to cache memory */
    String imageKey;

    /** image tag. */
    String imageTag;

    /** Photo item */
    PhotoItem photoItem;

    /** true if image is loaded. */
    private boolean imageLoaded = false;

    /** The context. */
    Context context;

    /** Image load listener. */
    private PhotoBlurLoader.ThumbnailCallback imageLoadListener = new PhotoBlurLoader.ThumbnailCallback() {

        // Blurred full-size background. Every load goes through PhotoBlurLoader under imageTag, so
        // starting a new load cancels the one in progress.
        @Override
        public void onError(Throwable e) {
        }

        @Override
        public void onLoaded(Bitmap bitmap) {
            // The view's own background is cleared one second after every successful load.
            nextImage.postDelayed(new Runnable() {
                @Override
                public void run() {
                    setBackground(null);
                }
            }, 1000);
            // The first image is shown directly; each later one cross-fades for 500 ms, after
            // which currentImage takes over nextImage's drawable.
            if (!imageLoaded) {
                imageLoaded = true;
                currentImage.setImageBitmap(bitmap);
                nextImage.setVisibility(View.GONE);
            } else {

                ObjectAnimator fadeIn = ObjectAnimator.ofFloat(nextImage, "alpha", 0, 1);
                ObjectAnimator fadeOut = ObjectAnimator.ofFloat(currentImage, "alpha", 1, 0);
                AnimatorSet fade = new AnimatorSet();
                fade.playTogether(fadeIn, fadeOut);
                fade.setInterpolator(new DecelerateInterpolator());
                fade.setDuration(500);
                fade.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        currentImage.setImageDrawable(nextImage.getDrawable());
                        currentImage.setVisibility(View.GONE);
                    }
                });
                fade.start();

                currentImage.setVisibility(View.VISIBLE);
                nextImage.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public void onCancel() {

        }
    };

    public NABBlurBackgroundView(Context context) {
        super(context);
        init(context);
    }

    public NABBlurBackgroundView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public NABBlurBackgroundView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    /**
     * Inits the view.
     *
     * @param context the context
     */
    private void init(Context context) {
        //init view
        this.context = context;
        View view = inflate(this.context, R.layout.blur_background_view, this);
        tintView = view.findViewById(R.id.tint);
        nextImage = (ImageView) view.findViewById(R.id.background1);
        currentImage = (ImageView) view.findViewById(R.id.background2);
        // Clickable so touches on the background do not reach views behind it.
        setClickable(true);
        // width and height stay 0 until the first layout reports a size.
        ViewUtils.whenSized(view, new ViewUtils.OnSizeListener() {
            @Override
            public void onSize(int width, int height) {
                NABBlurBackgroundView.this.width = width;
                NABBlurBackgroundView.this.height = height;
            }
        });
        // One tag per instance; two views created in the same millisecond get the same tag and
        // cancel each other's loads.
        imageTag = "time_" + System.currentTimeMillis();
    }

    /**
     * Gets the tint.
     *
     * @return the tint
     */
    public float getTint() {
        return tint;
    }

    /**
     * Sets the tint.
     *
     * @param tint the tint
     * @param el true for a white tint, false for a black tint
     */
    public void setTint(float tint, boolean el) {
        this.tint = tint;
        int tintColor;
        if (el) {
            // tint is expected in 0..1 and becomes the overlay alpha, e.g. 0.5 gives alpha 127.
            tintColor = Color.argb((int)(255.0f * tint), 255, 255, 255);
        } else {
            tintColor = Color.argb((int)(255.0f * tint), 0, 0, 0);
        }
        tintView.setBackgroundColor(tintColor);
    }

    /**
     * Gets the image file.
     *
     * @return the image file
     */
    public File getImageFile() {
        return imageFile;
    }

    /**
     * Sets the image file.
     *
     * @param imgFile the new image file
     */
    public void setImageFile(File imgFile) {
        // A null file or the same file again is ignored, so repeated calls do not restart the
        // load.
        if (imgFile != null && !imgFile.equals(imageFile)) {
            imageFile = imgFile;
            PhotoBlurLoader.cancelByTag(imageTag);
            PhotoBlurLoader imageLoader = PhotoBlurLoader.create();
            imageLoader.tag = imageTag;
            //Photos local image file
            LocalPhoto photo = new LocalPhoto(imgFile.getAbsolutePath());
            imageLoader.withPhoto(photo).load(nextImage, imageLoadListener);
        }
    }

    /**
     * Gets the image bitmap.
     *
     * @return the image bitmap
     */
    public Bitmap getImageBitmap() {
        return imageBitmap;
    }

   /**
    * Set blur background
    * @param imgBitmap
    * @param key of bitmap to cache
    */
    public void setImageBitmap(Bitmap imgBitmap, String key) {
        // Compared by identity, so a different Bitmap with equal pixels still reloads. A null key
        // skips caching.
        if (imgBitmap != null && imageBitmap != imgBitmap) {
            imageBitmap = imgBitmap;
            imageKey = key;
            PhotoBlurLoader.cancelByTag(imageTag);
            PhotoBlurLoader imageLoader = PhotoBlurLoader.create();
            imageLoader.tag = imageTag;
            imageLoader.bitmap = imgBitmap;
            imageLoader.ownsBitmap = false;
            if (key != null) {
                // Adds the prefix only once, e.g. "p1" becomes "blur_p1" and "blur_p1" stays as it
                // is.
                if (!key.startsWith("blur_")) {
                    key = "blur_" + key;
                }
                imageLoader.cacheKey = key;
            }
            imageLoader.load(nextImage, imageLoadListener);
        }
    }

    public PhotoItem getPhotoItem() {
        return photoItem;
    }

    /**
     * Set photoItem to blur background. This will load the raw image of the
     * photoIem.
     *
     * @param photoItem
     */
    public void setPhotoItem(PhotoItem photoItem) {
        // Compared by reference; the same item instance is not reloaded.
        if (this.photoItem != photoItem) {
            this.photoItem = photoItem;
            PhotoBlurLoader.cancelByTag(imageTag);
            PhotoBlurLoader imageLoader = PhotoBlurLoader.create();
            imageLoader.tag = imageTag;
            imageLoader.withPhoto(photoItem).load(nextImage, imageLoadListener);
        }
    }


    /**
     * Sets the solid color.
     *
     * @param color the new solid color
     */
    public void setSolidColor(int color) {
        nextImage.setBackgroundColor(color);
    }

    /**
     * Returns the load tag, not the value stored by View.setTag(Object).
     */
    @Override
    public String getTag() {
        return imageTag;
    }

    public void setTag(String tag) {
        // Only later loads use the new tag; a load started under the old tag can no longer be
        // cancelled by this view.
        this.imageTag = tag;
    }
}
