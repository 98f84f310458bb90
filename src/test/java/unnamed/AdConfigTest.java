/*
 * Counts AdConfigLoadedEvent posts on the app's event bus and checks AdConfig against them. First,
 * the "ad-config" JSON stored at start must match the applied values. Then a changed JSON is
 * stored and fetchAdConfig is called: it must apply the stored values at once, and once the next
 * load event arrives the served values must be back.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.squareup.otto.Subscribe;
import com.zalsavel.common.app.BaseNABApp;
import com.zalsavel.fuzel.app.AppTests;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J26: the ad configuration, from the backend's app-config endpoint. */
@RunWith(RobolectricTestRunner.class)
public class AdConfigTest {
    /**
     * Number of load events seen; reset before the second fetch so the wait only counts its own
     * event.
     */
    private int loaded;

    @Subscribe
    public void onAdConfigLoaded(AdConfigLoadedEvent event) {
        loaded++;
    }

    private void waitForLoad() throws Exception {
        AppTests.idleUntil(() -> loaded > 0);
    }

    @Test
    public void lastConfigAppliesAtOnceThenTheFetchedOneReplacesIt() throws Exception {
        // The app's start fetched and stored the backend's config
        BaseNABApp.getEventBus().register(this);
        waitForLoad();
        JSONObject served = new JSONObject(KeyValueStore.getString("ad-config", null));
        assertEquals(5000, served.getLong("discoveryNativeAdsAutoSliding"));
        assertEquals(5000, AdConfig.getInstance().discoveryNativeAdsAutoSliding);
        assertFalse(AdConfig.getInstance().templateBannerAds);

        // On the next start the stored config is in force before the fetch answers
        KeyValueStore.setString("ad-config", served.put("templateBannerAds", 1)
                .put("discoveryNativeAdsAutoSliding", 700).toString());
        loaded = 0;
        AdConfig.fetchAdConfig();
        // Checked before any idling, so the stored values must be applied synchronously inside
        // fetchAdConfig.
        assertTrue(AdConfig.getInstance().templateBannerAds);
        assertEquals(700, AdConfig.getInstance().discoveryNativeAdsAutoSliding);
        waitForLoad();
        // After the fetch answers, the served values, false and 5000, replace the stored ones.
        assertFalse(AdConfig.getInstance().templateBannerAds);
        assertEquals(5000, AdConfig.getInstance().discoveryNativeAdsAutoSliding);
    }
}
