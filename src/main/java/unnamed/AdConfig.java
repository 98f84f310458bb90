/*
 * Holds one lazily created object of ad switches, native-ad tuning values and locally defined ads.
 * fetchAdConfig first fills the fields from the JSON last saved under "ad-config". It then starts
 * a background task that downloads fresh JSON, saves it and its local ad arrays in KeyValueStore,
 * rebuilds the ad lists from what was saved, and reloads the fields. notifyDone posts an
 * AdConfigLoadedEvent, and onError rebuilds the lists from arrays saved earlier. The public
 * getters turn every switch off when remove-ads is owned or AccountManager.isEnabled() is true.
 */
package unnamed;

import android.text.TextUtils;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.zalsavel.common.app.BaseNABApp;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import com.zalsavel.fuzel.app.R;

public class AdConfig {
    /**
     * Created on first getInstance. loadCachedConfig writes straight into it, so getInstance has
     * to run first.
     */
    private static AdConfig instance;

    // loaded local ads
    public List<BottomBarBanner> bottomBarBanners;
    /**
     * Both ad lists, this one and bottomBarBanners, stay null until a saved array with at least
     * one entry is parsed; an empty array leaves the previous list in place.
     */
    public List<NativeAdItem> nativeAds;

    // loaded ad config
    private boolean editInterstitialAds;
    private int shareInterstitialAds;
    public boolean templateBannerAds;
    public boolean photoPickerBannerAds;
    private boolean assetBrowserBannerAds;
    private boolean homeNativeAds;
    private boolean discoveryNativeAds;
    private boolean templateLoadingNativeAds;
    public long discoveryNativeAdsAutoSliding;

    // loaded native ad config
    public float displayFrequency;
    private long adRefreshRate;
    public long poolRefreshRate;
    public int poolSize;

    public static AdConfig getInstance() {
        if (instance == null) {
            synchronized (AdConfig.class) {
                if (instance == null) {
                    instance = new AdConfig();
                }
            }
        }
        return instance;
    }

    private AdConfig() {
    }

    /**
     * Order matters: getInstance creates the object that loadCachedConfig writes to, and loading
     * the cache first gives callers the last known values while the network fetch runs.
     */
    public static void fetchAdConfig() {
        getInstance();
        loadCachedConfig();
        new AdConfigFetchTask().executeCompat(new Boolean[0]);
    }

    /**
     * Returns 0 whenever remove-ads is owned or AccountManager.isEnabled() is true. Otherwise it
     * returns the fetched count.
     */
    public final int getShareInterstitialAds() {
        return AccountManager.hasRemoveAds() || AccountManager.isEnabled() ? 0 : shareInterstitialAds;
    }

    /**
     * Each is...Enabled getter follows this pattern: the config flag counts only when remove-ads
     * is not owned and AccountManager.isEnabled() is false.
     */
    public final boolean isAssetBrowserBannerAdsEnabled() {
        return assetBrowserBannerAds && !AccountManager.hasRemoveAds() && !AccountManager.isEnabled();
    }

    public final boolean isHomeNativeAdsEnabled() {
        return homeNativeAds && !AccountManager.hasRemoveAds() && !AccountManager.isEnabled();
    }

    public final boolean isDiscoveryNativeAdsEnabled() {
        return discoveryNativeAds && !AccountManager.hasRemoveAds() && !AccountManager.isEnabled();
    }

    public final boolean isTemplateLoadingNativeAdsEnabled() {
        return templateLoadingNativeAds && !AccountManager.hasRemoveAds() && !AccountManager.isEnabled();
    }

    /**
     * Does nothing when no config is saved or it is empty. Keys are read in order and each is
     * required, so a missing or mistyped key throws at that point. Fields read before it keep
     * their new values, later ones keep their old values, and the error is only logged.
     */
    private static void loadCachedConfig() {
        final String cachedConfig = KeyValueStore.getString("ad-config", null);
        if (!TextUtils.isEmpty(cachedConfig)) {
            try {
                JSONObject jsonObj = new JSONObject(cachedConfig);
                // Flags are stored as numbers and count as on only for exactly 1, so 0 and 2 both
                // give false.
                instance.editInterstitialAds = jsonObj.getInt("editInterstitialAds") == 1;
                instance.shareInterstitialAds = jsonObj.getInt("shareInterstitialAds");
                instance.photoPickerBannerAds = jsonObj.getInt("photoPickerBannerAds") == 1;
                instance.templateBannerAds = jsonObj.getInt("templateBannerAds") == 1;
                instance.assetBrowserBannerAds = jsonObj.getInt("assetBrowserBannerAds") == 1;
                instance.homeNativeAds = jsonObj.getInt("homeNativeAds") == 1;
                instance.discoveryNativeAds = jsonObj.getInt("discoveryNativeAds") == 1;
                instance.templateLoadingNativeAds = jsonObj.getInt("templateLoadingNativeAds") == 1;
                instance.discoveryNativeAdsAutoSliding = jsonObj.getLong("discoveryNativeAdsAutoSliding");
                // Pool and refresh settings come from a nested "nativeAds" object; if it is absent
                // the load fails like any missing key.
                final JSONObject nativeConfigs = jsonObj.getJSONObject("nativeAds");
                instance.displayFrequency = (float) nativeConfigs.getDouble("displayFreq");
                instance.adRefreshRate = nativeConfigs.getLong("adRefreshRate");
                instance.poolRefreshRate = nativeConfigs.getLong("poolRefreshRate");
                instance.poolSize = nativeConfigs.getInt("poolSize");
            } catch (JSONException e) {
                ErrorLogger.logError("AdConfig", "Could not load ad config from disk", e);
            }
        }
    }

    public static class AdConfigFetchTask extends ContextAsyncTask {
        private static final String TAG = AdConfigFetchTask.class.getSimpleName();

        public AdConfigFetchTask() {
            super(null);
        }

        @Override
        public final Object runInBackground(Object[] os) throws Exception {
            // The endpoint comes from a string resource, read through the application context
            // because the task is built with none.
            final String url = BaseNABApp.getAppContext().getString(R.string.app_config_endpoint);
            final JSONObject jsonObj = HttpUtils.fetchJson(url);
            // A null response skips all saving, so the cached config and ads stay in effect.
            if (jsonObj != null) {
                // save ad config
                KeyValueStore.setString("ad-config", jsonObj.toString());


                // save local ads
                final JSONObject local = jsonObj.getJSONObject("localAds");
                // "localAds" is required: getJSONObject above throws when it is missing, after the
                // raw config was saved but before it is reloaded into the fields.
                if (local.has("bottomBar")) {
                    final JSONArray bottomBarAds = local.getJSONArray("bottomBar");

                    //save local ad config
                    KeyValueStore.setString("bottom-bar-ads", bottomBarAds.toString());

                    // parse the stored ads
                    Crashlytics.log(Log.DEBUG, TAG, "Download " + bottomBarAds.length() + " banner ads.");
                    // Parses from the string just saved rather than from the array in hand, so
                    // success and onError share one parsing path.
                    loadBottomBarAds();
                }
                if (local.has("native")) {
                    final JSONArray bottomBarAds = local.getJSONArray("native");

                    // save local native ad config
                    KeyValueStore.setString("native-ads", bottomBarAds.toString());

                    // parse the stored ads
                    Crashlytics.log(Log.DEBUG, TAG, "Download " + bottomBarAds.length() + " native ads.");
                    loadNativeAds();
                }

                Crashlytics.log(Log.INFO, TAG, "Updated ad config");
                AdConfig.getInstance();
                loadCachedConfig();
            }
            return null;
        }

        @Override
        public final void notifyDone() {
            super.notifyDone();
            BaseNABApp.getEventBus().post(new AdConfigLoadedEvent());
        }

        @Override
        public final void onError(Throwable e) {
            // Falls back to the ad arrays saved by an earlier fetch; if none were saved the lists
            // stay as they were.
            super.onError(e);
            try {
                loadBottomBarAds();
                loadNativeAds();
            } catch (JSONException e1) {
                e1.printStackTrace();
            }
        }

        /**
         * Reads "[]" when nothing is saved. The list is built in full before it is assigned, so
         * one malformed entry throws and leaves the old list untouched.
         */
        private static void loadBottomBarAds() throws JSONException {
            // load bottom bar ads
            final JSONArray bottomBarAds = new JSONArray(KeyValueStore.getString("bottom-bar-ads", "[]"));
            if (bottomBarAds.length() > 0) {
                final List<BottomBarBanner> banners = new ArrayList<BottomBarBanner>(bottomBarAds.length());
                for (int i = 0; i < bottomBarAds.length(); i++) {
                    banners.add(new BottomBarBanner(bottomBarAds.getJSONObject(i)));
                }
                getInstance().bottomBarBanners = banners;
            }
        }

        /**
         * Same steps as loadBottomBarAds, for the "native-ads" array and NativeAdItem entries.
         */
        private static void loadNativeAds() throws JSONException {
            // load native ads
            final JSONArray bottomBarAds = new JSONArray(KeyValueStore.getString("native-ads", "[]"));
            if (bottomBarAds.length() > 0) {
                final List<NativeAdItem> banners = new ArrayList<NativeAdItem>(bottomBarAds.length());
                for (int i = 0; i < bottomBarAds.length(); i++) {
                    banners.add(new NativeAdItem(bottomBarAds.getJSONObject(i)));
                }
                getInstance().nativeAds = banners;
            }
        }
    }
}
