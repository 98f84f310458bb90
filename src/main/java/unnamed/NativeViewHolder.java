package unnamed;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import android.support.annotation.VisibleForTesting;
import com.mopub.common.logging.MoPubLog;
import com.mopub.nativeads.ViewBinder;

/**
 * A collection of references to the views of a native ad layout, looked up once through a
 * {@link ViewBinder} so that binding does not have to search the view hierarchy again.
 */
public final class NativeViewHolder {
    /**
     * The top-level view that contains the other views.
     */
    public View rootView;

    /**
     * A ImageView that typically contains an image
     */
    public ImageView mainImageView;

    /**
     * A ImageView that typically contains an icon
     */
    public ImageView iconImageView;

    /**
     * A ImageView that typically contains an privacy information icon
     */
    public ImageView privacyIconView;

    /**
     * A TextView that typically contains a title
     */
    public TextView titleView;

    /**
     * A TextView that typically contains a body of text
     */
    public TextView textView;

    /**
     * A TextView that typically contains a call-to-action
     */
    public TextView callToActionView;

    // Returned when a bound view does not have the expected type
    @VisibleForTesting
    static final NativeViewHolder EMPTY_HOLDER = new NativeViewHolder();

    private NativeViewHolder() {
    }

    /**
     * Looks up each view once by id; an id not found in the layout leaves that field null.
     */
    public static NativeViewHolder fromViewBinder(View view, ViewBinder renderConfiguration) {
        NativeViewHolder mNativeViewHolder = new NativeViewHolder();
        mNativeViewHolder.rootView = view;

        // A single view of the wrong type rejects the whole binding, so callers never get a partly
        // filled holder.
        try {
            mNativeViewHolder.titleView = (TextView) view.findViewById(renderConfiguration.titleId);
            mNativeViewHolder.textView = (TextView) view.findViewById(renderConfiguration.textId);
            mNativeViewHolder.callToActionView = (TextView) view.findViewById(renderConfiguration.callToActionId);
            mNativeViewHolder.mainImageView = (ImageView) view.findViewById(renderConfiguration.mainImageId);
            mNativeViewHolder.iconImageView = (ImageView) view.findViewById(renderConfiguration.iconImageId);
            mNativeViewHolder.privacyIconView = (ImageView) view.findViewById(renderConfiguration.privacyInformationIconImageId);
        } catch (ClassCastException exception) {
            MoPubLog.w("Could not cast from id in ViewBinder to expected View type", exception);
            // The shared holder has every field null, rootView included, and is returned to every
            // failing caller, so its fields must not be assigned.
            return EMPTY_HOLDER;
        }

        return mNativeViewHolder;
    }
}
