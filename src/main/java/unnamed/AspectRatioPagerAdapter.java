/*
 * Builds a pager that previews one collage at seven aspect ratios. The constructor makes one copy
 * of the source per ratio and stores them in page order. The ListPagerAdapter base then calls
 * createItem for the copy at a position, and createView to inflate or reuse a view sized from the
 * public width and height. Each view loads its preview through one shared loader. The completion
 * callback compares the shown copy with the ratio last passed to indexOfRatio.
 */
package unnamed;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.NinePatchDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.zalsavel.common.components.NABImageView;
import com.zalsavel.fuzel.app.App;
import com.zalsavel.fuzel.app.R;
import com.zalsavel.fuzel.lib.photo.thumbnails.FuzelThumbnail;

import java.util.ArrayList;
import java.util.List;

/**
 * Adapter for displaying aspect ratios with a view pager
 */
public final class AspectRatioPagerAdapter extends ListPagerAdapter {

    /**
     * Page titles in page order; label i must match case i of the constructor's switch, because
     * getPageTitle reads labels by position.
     */
    private static final String[] RATIO_LABELS = {"1:1", "2:3", "3:2", "3:4", "4:3", "9:16", "16:9"};

    /**
     * Set once a load completes for the copy whose ratio equals selectedRatio; after that,
     * completions skip the check.
     */
    private boolean imageLoaded = false;
    private List<FuzelThumbnail> thumbnails;
    private Context context;
    private LayoutInflater inflater;
    private SharedBitmapLoader loader;

    /**
     * Renderer keyed by the source's fuzelId, shared by every preview load through loader.
     */
    public PoolAssetRenderer thumbnailCache;

    /**
     * Pager bounds in pixels; set these before views are created, since createView fits each
     * preview inside them minus base padding.
     */
    public int width, height;

    /**
     * Ratio last passed to indexOfRatio; null until that method runs.
     */
    private AspectRatio selectedRatio;

    public AspectRatioPagerAdapter(CollageTemplate source) {

        context = App.getAppContext();
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        thumbnailCache = new PoolAssetRenderer(source.fuzelId);
        loader = new SharedBitmapLoader(GenericTask.SERIAL_EXECUTOR, thumbnailCache);

        thumbnails = new ArrayList<>();

        // One pass per label, so thumbnails ends with seven copies whose list index is the page
        // position.
        for (int i = 0; i < RATIO_LABELS.length; i++) {
            CollageTemplate photo = source.copy();
            AspectRatio sourceRatio = photo.aspectRatio;
            AspectRatio targetRatio = null;
            switch (i) {
                case 0:
                    targetRatio = AspectRatio.SQUARE;
                    break;
                case 1:
                    targetRatio = AspectRatio.PORTRAIT_2_3;
                    break;
                case 2:
                    targetRatio = AspectRatio.LANDSCAPE_3_2;
                    break;
                case 3:
                    targetRatio = AspectRatio.PORTRAIT_3_4;
                    break;
                case 4:
                    targetRatio = AspectRatio.LANDSCAPE_4_3;
                    break;
                case 5:
                    targetRatio = AspectRatio.PORTRAIT_9_16;
                    break;
                case 6:
                    targetRatio = AspectRatio.LANDSCAPE_16_9;
                    break;
            }
            photo.changeAspectRatio(sourceRatio, targetRatio);
            this.thumbnails.add(new FuzelThumbnail(0, photo));
        }
    }

    @Override
    public final CharSequence getPageTitle(int position) {
        // Positions outside 0..6 throw ArrayIndexOutOfBoundsException.
        return RATIO_LABELS[position];
    }

    public interface AspectRatioClickListener {

        void onItemClick(View v);
    }

    public AspectRatioClickListener listener;

    /**
     * Records ratio as selectedRatio even when no page matches, then returns the first page whose
     * copy's aspectRatio equals it, or -1.
     */
    public final int indexOfRatio(AspectRatio ratio) {
        if (thumbnails != null && thumbnails.size() >= 0) {

            selectedRatio = ratio;

            for (int index = 0; index < thumbnails.size(); index++) {
                if (thumbnails.get(index).getSource().aspectRatio.equals(ratio)) {
                    return index;
                }
            }
        }
        return -1;
    }

    @Override
    protected final Object createItem(int position) {
        return thumbnails.get(position);
    }

    @Override
    public final int getCount() {
        // Fixed at seven, matching RATIO_LABELS and the copies built in the constructor.
        return 7;
    }

    @Override
    protected final View createView(Object item, View destItem, final ViewGroup container) {

        final AspectRatioViewHolder viewHolder;

        // A recycled view already carries its holder under R.id.view_holder, so only its contents
        // are rebound.
        if (destItem != null) {
            viewHolder = (AspectRatioViewHolder) destItem.getTag(R.id.view_holder);
        } else {
            // Inflated unattached because the base adapter adds the view to the container itself.
            destItem = inflater.inflate(R.layout.aspect_ratio_layout_item, container, false);
            destItem.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onItemClick(v);
                    }
                }
            });

            viewHolder = new AspectRatioViewHolder();
            viewHolder.progressBar = (ProgressBar) destItem.findViewById(R.id.progressBar);
            viewHolder.container = (RelativeLayout) destItem.findViewById(R.id.container);
            viewHolder.image = (NABImageView) destItem.findViewById(R.id.image);
            viewHolder.image.setScaleType(ImageView.ScaleType.FIT_XY);
            viewHolder.image.setTag("AspectRatioImgView");
            // Kept under a key so it does not clash with the plain tag ListPagerAdapter sets on
            // this root view to match it to its item.
            destItem.setTag(R.id.view_holder, viewHolder);
        }

        FuzelThumbnail thumbnail = (FuzelThumbnail) item;
        // Records which thumbnail this possibly recycled view now shows, so a completing load
        // reads the current page's copy.
        viewHolder.image.setTag(R.id.view_data, thumbnail);

        AspectRatio ratio = thumbnail.getSource().aspectRatio;
        int padding = (int) context.getResources().getDimension(R.dimen.base_padding);

        // The pager bounds inset by base_padding on every side; fitRectToMode then shrinks this to
        // the page's ratio.
        RectF rect = new RectF(padding, padding, width - padding, height - padding);
        rect = LabelGeometry.fitRectToMode(rect, ratio);

        SizeF sizeToFit = new SizeF(rect.width(), rect.height());

        RelativeLayout.LayoutParams imageLParam = (RelativeLayout.LayoutParams) viewHolder.image.getLayoutParams();
        RelativeLayout.LayoutParams containerLParam = (RelativeLayout.LayoutParams) viewHolder.container.getLayoutParams();
        SizeF fittedSize = LabelGeometry.computeFitSize(sizeToFit, thumbnail.getLayer(), thumbnail.getSource().frameScale);
        // Set the image size
        imageLParam.width = (int) fittedSize.width;
        imageLParam.height = (int) fittedSize.height;

        Drawable bgDrawable = viewHolder.container.getBackground();
        // Get padding of the nine-patch background
        if (bgDrawable != null && bgDrawable instanceof NinePatchDrawable) {
            NinePatchDrawable np = (NinePatchDrawable) bgDrawable;
            Rect pad = new Rect();
            np.getPadding(pad);

            // Set the container size
            containerLParam.width = (int) (pad.left + fittedSize.width + pad.right);
            containerLParam.height = (int) (pad.top + fittedSize.height + pad.bottom);
        }

        final AspectRatioViewHolder boundHolder = viewHolder;
        // When the load finishes, this shows the image, hides the spinner and, until imageLoaded
        // is set, checks the view's current thumbnail against selectedRatio; a failure leaves the
        // spinner showing.
        final TaskCallback imageCallback = new TaskCallback() {
            @Override
            public void onFailure() {
            }

            @Override
            public void onComplete() {
                boundHolder.image.setVisibility(View.VISIBLE);
                viewHolder.progressBar.setVisibility(View.GONE);
                if (!imageLoaded) {
                    Object tag = boundHolder.image.getTag(R.id.view_data);
                    if (tag != null && tag instanceof FuzelThumbnail) {
                        FuzelThumbnail loadedThumbnail = (FuzelThumbnail) tag;

                        if (loadedThumbnail.getSource().aspectRatio.equals(selectedRatio)) {
                            imageLoaded = true;
                            Rect rect = new Rect();
                            boundHolder.image.getGlobalVisibleRect(rect);
                            AspectRatioClickListener currentListener = listener;
                        }
                    }
                }
            }
        };

        // Clears the image left by whichever page this recycled view showed before.
        viewHolder.image.setImageDrawable(null);
        viewHolder.image.setTaskListener(imageCallback);
        int w = (int) Math.round(fittedSize.width);
        int h = (int) Math.round(fittedSize.height);

        viewHolder.progressBar.setVisibility(View.VISIBLE);
        loader.loadAsyncWithListener(viewHolder.image, thumbnail, new ImageRequest(w, h), imageCallback);
        return destItem;
    }

    static final class AspectRatioViewHolder {
        ProgressBar progressBar;
        RelativeLayout container;
        NABImageView image;
    }
}
