/*
 * Shows one saved collage: its thumbnail scaled to fit the space above the creation-date label,
 * the label itself, a progress bar while loading, and a click that posts the collage on the app
 * event bus. The collage arrives serialized in the fragment arguments and is read back in
 * onCreate. Loading waits for the root view's size callback, which computes maxWidth and
 * maxHeight. loadImage then requests a thumbnail of that size and, once the load succeeds or
 * fails, resizes and positions the image view from the bitmap's actual dimensions. loadListener
 * can swap in an updated collage and reload it once sizes are known.
 */
package com.zalsavel.fuzel.screens.fragments;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.crashlytics.android.Crashlytics;
import com.zalsavel.common.base.BaseNABFragment;
import com.zalsavel.common.components.NABImageView;
import com.zalsavel.fuzel.app.App;
import com.zalsavel.fuzel.app.R;

import java.text.DateFormat;
import java.text.SimpleDateFormat;

import unnamed.CollageImageLoader;
import unnamed.CollageTemplate;
import unnamed.Features;
import unnamed.FuzelManager;
import unnamed.ModelHolder;
import unnamed.ThumbnailMode;
import unnamed.AppTypefaces;
import unnamed.ViewUtils;

public class MyCollageItemFragment extends BaseNABFragment
{
    /**
     * The kk pattern gives hours from 1 to 24, so midnight shows as 24 rather than 00.
     */
    private static DateFormat dateFormat = new SimpleDateFormat("MMMM dd, yyyy kk:mm");
    CollageTemplate item;
    @Bind(R.id.image)
    NABImageView mImageView;
    @Bind(R.id.txt_created)
    TextView mTextView;
    @Bind(R.id.progressBar)
    ProgressBar mProgressBar;
    @Bind(R.id.disabled_overlay)
    View mDisabledOverlay;
    /**
     * Set when the size callback runs or when onResume starts a load, which keeps onResume from
     * loading a second time; onCreate resets it.
     */
    private boolean bound;
    FuzelManager.SingleFuzelListener loadListener;
    /**
     * Both values stay at -1 until onSize runs; onResume and loadListener load only when both are
     * positive.
     */
    private int maxWidth = -1;
    private int maxHeight = -1;

    /**
     * The collage is stored in the arguments under "fuzel" and read back in onCreate, so a
     * recreated fragment keeps its collage.
     */
    public static MyCollageItemFragment newInstance(CollageTemplate collage)
    {
        MyCollageItemFragment f = new MyCollageItemFragment();
        Bundle args = new Bundle();
        args.putSerializable("fuzel", collage);
        f.setArguments(args);
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        item = (CollageTemplate) getArguments().getSerializable("fuzel");
        bound = false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState)
    {
        final View v = inflater.inflate(R.layout.frag_my_collage_item, container, false);
        ButterKnife.bind(this, v);
        mTextView.setTypeface(AppTypefaces.getInstance().getLightTypeface(getActivity()));
        ViewUtils.whenSized(v, new ViewUtils.OnSizeListener()
        {
            @Override
            public void onSize(int w, int h)
            {
                bound = true;
                RelativeLayout.LayoutParams textParams = (RelativeLayout.LayoutParams) mTextView.getLayoutParams();
                // maxWidth is w minus the horizontal padding. For maxHeight, with h of 500,
                // vertical padding of 10 + 10, a 40-pixel label and label margins of 5 + 5, the
                // result is 500 − 20 − 40 − 10 = 430.
                maxWidth = w - v.getPaddingLeft() - v.getPaddingRight();
                maxHeight = h - v.getPaddingTop() - v.getPaddingBottom() - mTextView.getHeight() - textParams.bottomMargin - textParams.topMargin;
                // Posting defers the load until after the current layout pass; the activity check
                // skips it if by then the fragment is detached or its activity is finishing.
                v.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        if (getActivity() != null && !getActivity().isFinishing())
                        {
                            loadImage();
                        }
                    }
                });
                // Scale the image to fit the available area and center it
                {
                    int imageWidth = mImageView.getWidth();
                    int imageHeight = mImageView.getHeight();
                    // If the image view is not yet measured, this returns from onSize only. The
                    // posted load still runs, and onDone later sizes the view from the bitmap.
                    if (imageWidth == 0 || imageHeight == 0)
                    {
                        return;
                    }
                    // With 300×200 of space and a 600×300 image, scale = min(0.5, 0.667) = 0.5,
                    // giving 300×150; yDiff of 50 sets topMargin to 25, and xDiff of 0 sets
                    // leftMargin to 0.
                    float scale = Math.min(((float) maxWidth) / imageWidth, ((float) maxHeight) / imageHeight);
                    int targetWidth = (int) (imageWidth * scale);
                    int targetHeight = (int) (imageHeight * scale);
                    RelativeLayout.LayoutParams imageParams;
                    ViewGroup.LayoutParams params1 = mImageView.getLayoutParams();
                    // Existing RelativeLayout params are reused so their other rules and margins
                    // are kept; any other params are replaced with fresh ones at the target size.
                    if (params1 == null || !(params1 instanceof RelativeLayout.LayoutParams))
                    {
                        imageParams = new RelativeLayout.LayoutParams(targetWidth,
                                targetHeight);
                    }
                    else
                    {
                        imageParams = (RelativeLayout.LayoutParams) params1;
                        imageParams.width = targetWidth;
                        imageParams.height = targetHeight;
                    }

                    int yDiff = maxHeight - targetHeight;
                    // A margin is set only along an axis where the image fits; a negative
                    // difference leaves the earlier margin in place.
                    if (yDiff >= 0)
                    {
                        imageParams.topMargin = (int) (yDiff / 2f);
                    }
                    int xDiff = maxWidth - targetWidth;
                    if (xDiff >= 0)
                    {
                        imageParams.leftMargin = (int) (xDiff / 2f);
                    }
                    // For CENTER_IN_PARENT, addRule with subject 0 means false, so either branch
                    // turns centering off and the computed margins alone place the image;
                    // removeRule deletes the rule outright.
                    if (Features.useLegacyCentering)
                    {
                        imageParams.removeRule(RelativeLayout.CENTER_IN_PARENT);
                    }
                    else
                    {
                        imageParams.addRule(RelativeLayout.CENTER_IN_PARENT,
                                0);
                    }
                    mImageView.setLayoutParams(imageParams);
                }
            }
        });

        loadListener = new FuzelManager.SingleFuzelListener()
        {
            // Replaces the shown collage with the delivered template and reloads right away only
            // if the view is already measured; otherwise the size callback's posted load picks up
            // the new item.
            @Override
            public void onLoaded(CollageTemplate template)
            {
                item = template;
                if (maxWidth > 0 && maxHeight > 0)
                {
                    loadImage();
                }
            }
        };

        return v;
    }

    @Override
    public void onDestroyView()
    {
        super.onDestroyView();
        loadListener = null;
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Loads only when the sizes are known but no load has yet been marked as started.
        if (!bound && maxWidth > 0 && maxHeight > 0)
        {
            bound = true;
            loadImage();
        }
    }

    /**
     * Posts the current collage, which loadListener may have replaced, wrapped in a ModelHolder.
     */
    @OnClick(R.id.image)
    public void onImageClick()
    {
        App.getEventBus().post(new ModelHolder(this.item));
    }

    /**
     * Fills the date label, shows the progress bar and requests a thumbnail bounded by maxWidth ×
     * maxHeight. Any exception thrown here, for example from a null collage or unbound views, is
     * logged to Crashlytics at warning level instead of propagating.
     */
    public final void loadImage()
    {
        try
        {
            mImageView.setTag("MyCollageFragImageView");
            mTextView.setText(getString(R.string.my_collages_label_created,
                        dateFormat.format(item.dateCreated)));
            mProgressBar.setVisibility(View.VISIBLE);
            CollageImageLoader.getInstance(ThumbnailMode.NORMAL)
                    .createRequest(item)
                    .setSize(maxWidth, maxHeight)
                    .loadInto(mImageView, new CollageImageLoader.LoadListener()
            {
                @Override
                public void onLoaded()
                {
                    onDone();
                }

                @Override
                public void onFailed()
                {
                    onDone();
                }

                // Success and failure share this path so the progress bar is hidden in both cases;
                // after a failure, whatever drawable the view holds is still used for sizing.
                private void onDone()
                {
                    // mImageView is null after the binder's unbind has run, and then sizing is
                    // skipped.
                    if (mImageView != null)
                    {
                        Drawable drawable = mImageView.getDrawable();
                        // Only a BitmapDrawable yields pixel dimensions here; with any other
                        // drawable, the view keeps the size set in onSize.
                        if (drawable != null && drawable instanceof BitmapDrawable)
                        {
                            Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
                            if (bitmap != null)
                            {
                                int w = bitmap.getWidth();
                                int h = bitmap.getHeight();
                                // Scale the image to fit the available area and center it
                                if (w != 0 && h != 0)
                                {
                                    // Uses the same fit-and-center math as onSize, but with the
                                    // bitmap's own size: a 400×400 bitmap in 300×200 of space
                                    // scales by min(0.75, 0.5) = 0.5 to 200×200, which gives
                                    // topMargin 0 and leftMargin 50.
                                    float scale = Math.min(((float) maxWidth) / w, ((float) maxHeight) / h);
                                    int targetWidth = (int) (w * scale);
                                    int targetHeight = (int) (h * scale);
                                    RelativeLayout.LayoutParams imageParams;
                                    ViewGroup.LayoutParams params1 = mImageView.getLayoutParams();
                                    if (params1 == null || !(params1 instanceof RelativeLayout.LayoutParams))
                                    {
                                        imageParams = new RelativeLayout.LayoutParams(targetWidth,
                                                targetHeight);
                                    }
                                    else
                                    {
                                        imageParams = (RelativeLayout.LayoutParams) params1;
                                        imageParams.width = targetWidth;
                                        imageParams.height = targetHeight;
                                    }

                                    int yDiff = maxHeight - targetHeight;
                                    if (yDiff >= 0)
                                    {
                                        imageParams.topMargin = (int) (yDiff / 2f);
                                    }
                                    int xDiff = maxWidth - targetWidth;
                                    if (xDiff >= 0)
                                    {
                                        imageParams.leftMargin = (int) (xDiff / 2f);
                                    }
                                    if (Features.useLegacyCentering)
                                    {
                                        imageParams.removeRule(RelativeLayout.CENTER_IN_PARENT);
                                    }
                                    else
                                    {
                                        imageParams.addRule(RelativeLayout.CENTER_IN_PARENT,
                                                0);
                                    }
                                    mImageView.setLayoutParams(imageParams);
                                }
                            }
                        }
                    }
                    mProgressBar.setVisibility(View.GONE);
                }
            });
        }
        catch (Exception e)
        {
            Crashlytics.log(Log.WARN, "MyCollageItemFragment", "Could not bind fuzel item: " + e.getMessage());
        }
    }
}
