package com.mopub.nativeads;

/**
 * Stand-in for the MoPub SDK's com.mopub.nativeads.ViewBinder: the view ids of a native ad
 * layout, read by NativeViewHolder.fromViewBinder.
 */
public class ViewBinder {

    public final int layoutId;
    public final int titleId;
    public final int textId;
    public final int callToActionId;
    public final int mainImageId;
    public final int iconImageId;
    public final int privacyInformationIconImageId;

    public ViewBinder(int layoutId, int titleId, int textId, int callToActionId, int mainImageId,
            int iconImageId, int privacyInformationIconImageId) {
        this.layoutId = layoutId;
        this.titleId = titleId;
        this.textId = textId;
        this.callToActionId = callToActionId;
        this.mainImageId = mainImageId;
        this.iconImageId = iconImageId;
        this.privacyInformationIconImageId = privacyInformationIconImageId;
    }
}
