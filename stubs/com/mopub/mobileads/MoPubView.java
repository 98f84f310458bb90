package com.mopub.mobileads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;

/**
 * Stand-in for the MoPub SDK's banner view com.mopub.mobileads.MoPubView. The ad service is not
 * rebuilt, so a banner never loads: loadAd() posts
 * {@link BannerAdListener#onBannerFailed} with {@link MoPubErrorCode#NO_FILL} to the main Looper
 * and the view stays empty.
 */
public class MoPubView extends FrameLayout {

    /** Banner load results, called on the main thread. */
    public interface BannerAdListener {
        void onBannerLoaded(MoPubView banner);

        void onBannerFailed(MoPubView banner, MoPubErrorCode errorCode);

        void onBannerClicked(MoPubView banner);

        void onBannerExpanded(MoPubView banner);

        void onBannerCollapsed(MoPubView banner);
    }

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private String adUnitId;
    private BannerAdListener bannerAdListener;

    public MoPubView(Context context) {
        super(context);
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setBannerAdListener(BannerAdListener listener) {
        this.bannerAdListener = listener;
    }

    /** Requests a banner; the listener hears onBannerFailed(NO_FILL) on the main thread. */
    public void loadAd() {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                BannerAdListener listener = bannerAdListener;
                if (listener != null) {
                    listener.onBannerFailed(MoPubView.this, MoPubErrorCode.NO_FILL);
                }
            }
        });
    }

    /** Drops the listener and any pending result. */
    public void destroy() {
        mainHandler.removeCallbacksAndMessages(null);
        bannerAdListener = null;
    }
}
