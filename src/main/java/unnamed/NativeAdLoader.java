/*
 * Keeps a list of up to maxAds native ads for a listener, seeded from AdConfig's cached ads and
 * refilled in batches. refreshRunnable starts a batch by setting isLoading and loading one ad.
 * Each load result, success or error, goes through scheduleNextLoad. That queues loadAdRunnable 2
 * seconds later until loadedCount reaches maxAds, then clears isLoading and queues the next
 * refresh. Loaded ads overwrite list slots in round-robin order, and the listener receives the
 * whole list after each one. All runnables are posted to a main-looper handler and check
 * isDestroyed before acting.
 */
package unnamed;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdListener;
import com.facebook.ads.NativeAd;
import com.squareup.otto.Subscribe;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class NativeAdLoader implements AdListener {
    public static final String TAG = NativeAdLoader.class.getSimpleName();

    NativeAd nativeAd;
    private int maxAds;
    private long refreshIntervalMs;
    private boolean refreshEnabled;

    public Handler handler;
    public WeakReference<Context> contextRef;
    public WeakReference<OnAdsLoadedListener> listenerRef;

    /**
     * The listener receives this same list instance, which later loads keep changing.
     */
    public List<NativeAdItem> ads;
    /**
     * The slot the next loaded ad goes into; it wraps modulo maxAds.
     */
    private int nextIndex;
    public boolean isLoading;
    /**
     * Counts successful loads in the current batch. Errors do not raise it, so a batch keeps
     * retrying every 2 seconds until maxAds ads have loaded.
     */
    int loadedCount;

    public boolean isDestroyed;

    public NativeAdLoader(Context context, int maxAds, long refreshIntervalMs, boolean refreshEnabled) {
        this.contextRef = new WeakReference<>(context);
        this.maxAds = maxAds;
        this.refreshIntervalMs = refreshIntervalMs;
        this.refreshEnabled = refreshEnabled;
        this.handler = new Handler(Looper.getMainLooper());
        this.ads = new ArrayList<>(this.maxAds);
        this.nextIndex = 0;

        this.loadCachedAds();
    }

    private void loadCachedAds() {
        List<NativeAdItem> nativeAds = AdConfig.getInstance().nativeAds;
        if (nativeAds != null && nativeAds.size() > 0) {
            this.ads.addAll(nativeAds);
        }
    }

    @Subscribe
    public void onAdConfigLoaded(AdConfigLoadedEvent event) {
        // Seeds from the config only while idle and empty, so a configuration arriving later is
        // not mixed into ads already loaded.
        if (!this.isLoading && this.ads.size() == 0) {
            this.loadCachedAds();
        }
    }

    public final void resume() {
        String tag = TAG;
        StringBuilder logText = new StringBuilder();
        logText.append("onActivityResume()");
        Crashlytics.log(Log.DEBUG, tag, logText.toString());

        // Removing first drops any delayed refresh, so one immediate refresh replaces it instead
        // of both running.
        this.handler.removeCallbacks(this.refreshRunnable);
        this.handler.post(this.refreshRunnable);
        this.isDestroyed = false;
    }

    public Runnable refreshRunnable = new Runnable() {
        @Override
        public final void run() {
            if (!isDestroyed && refreshEnabled) {
                // While a batch is running, postpones the check by a full interval instead of
                // starting a second batch.
                if (isLoading) {
                    handler.removeCallbacks(refreshRunnable);
                    handler.postDelayed(refreshRunnable, refreshIntervalMs);
                } else {
                    String str = "ads";
                    StringBuilder sb = new StringBuilder();
                    sb.append("refreshing ads: ");
                    sb.append(isLoading);
                    Crashlytics.log(Log.DEBUG, str, sb.toString());

                    if (!isLoading && !isDestroyed && contextRef != null && contextRef.get() != null) {
                        isLoading = true;
                        nativeAd = new NativeAd(contextRef.get(), "YOUR_PLACEMENT_ID");
                        nativeAd.setAdListener(NativeAdLoader.this);
                        loadedCount = 0;
                        nativeAd.loadAd();
                    }
                }
            }
        }
    };

    /**
     * Loads the next ad of the current batch; it leaves isLoading and loadedCount unchanged.
     */
    public Runnable loadAdRunnable = new Runnable() {
        @Override
        public final void run() {
            if (!isDestroyed && contextRef != null && contextRef.get() != null) {
                nativeAd = new NativeAd(contextRef.get(), "YOUR_PLACEMENT_ID");
                nativeAd.setAdListener(NativeAdLoader.this);
                nativeAd.loadAd();
            }
        }
    };

    private void scheduleNextLoad() {
        if (!isDestroyed) {
            if (loadedCount < maxAds) {
                handler.postDelayed(loadAdRunnable, 2000L);
            } else {
                isLoading = false;
                if (refreshEnabled) {
                    handler.postDelayed(refreshRunnable, refreshIntervalMs);
                }
            }
        }
    }

    @Override
    public void onError(Ad ad, AdError adError) {
        String str = TAG;
        StringBuilder logText = new StringBuilder();
        logText.append("Load native ad error: ");
        logText.append(adError.getErrorMessage());
        Crashlytics.log(Log.DEBUG, str, logText.toString());

        scheduleNextLoad();
    }

    @Override
    public void onAdLoaded(Ad ad) {
        String str = TAG;
        StringBuilder logText = new StringBuilder();
        logText.append("Loaded native ad. Counter: ");
        logText.append(loadedCount);
        Crashlytics.log(Log.DEBUG, str, logText.toString());

        NativeAdItem nativeAd = new NativeAdItem((NativeAd) ad);
        // Example with maxAds 3 and two cached ads: slots 0 and 1 are replaced, the third ad is
        // appended, and nextIndex wraps to 0 for the next batch.
        if (nextIndex < ads.size()) {
            ads.set(nextIndex, nativeAd);
        } else {
            ads.add(nativeAd);
        }

        nextIndex = (nextIndex + 1) % maxAds;
        // Counted before scheduleNextLoad, so the batch ends right after the maxAds-th ad.
        loadedCount++;
        scheduleNextLoad();

        if (listenerRef != null && listenerRef.get() != null) {
            listenerRef.get().onAdsLoaded(ads);
        }
    }

    @Override
    public void onAdClicked(Ad ad) {
    }

    public interface OnAdsLoadedListener {
        void onAdsLoaded(List<NativeAdItem> ads);
    }
}
