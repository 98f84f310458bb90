/*
 * Sends analytics hits through one shared tracker. getInstance lazily builds the single instance,
 * which takes its tracker from App when it is constructed. trackEvent sends an event hit carrying
 * category, action and label. trackItem sends a screen-view hit carrying one product and a product
 * action, after setting the screen name on the tracker.
 */
package unnamed;

import com.zalsavel.fuzel.app.App;

public class Analytics
{
    /**
     * Volatile so that the double-checked locking in getInstance hands a fully built instance to
     * other threads.
     */
    private static volatile Analytics instance;

    private static final String TAG;

    private AnalyticsTracker tracker;

    static {
        TAG = Analytics.class.getSimpleName();
    }

    private Analytics() {
        super();
        // Captured once, so the singleton keeps this tracker for its whole life.
        this.tracker = App.getTracker();
    }

    public static void endSession() {
    }

    public static Analytics getInstance() {
        if (Analytics.instance == null) {
            synchronized (Analytics.class) {
                if (Analytics.instance == null) {
                    Analytics.instance = new Analytics();
                }
            }
        }
        return Analytics.instance;
    }

    public static void startSession() {
    }

    public final void trackEvent(final String category, final String action, final String label) {
        final AnalyticsTracker tracker = this.tracker;
        final AnalyticsHits.EventHit hit = new AnalyticsHits.EventHit();
        hit.set("&ec", category);
        hit.set("&ea", action);
        hit.set("&el", label);
        tracker.send(hit.build());
    }

    public final void trackItem(final String screenName, final String productId, final String productName, final String productCategory, final String action) {
        final AnalyticsProduct product = new AnalyticsProduct();
        // The keys are product id, name and category.
        product.set("id", productId);
        product.set("nm", productName);
        product.set("ca", productCategory);
        final AnalyticsProductAction productAction = new AnalyticsProductAction(action);
        final AnalyticsHits.HitBuilder builder = new AnalyticsHits.ScreenViewHit();
        builder.products.add(product);
        builder.productAction = productAction;
        final AnalyticsHits.ScreenViewHit hit = (AnalyticsHits.ScreenViewHit)builder;
        // This value is set on the tracker before send, not on the hit. A screen name "Home"
        // becomes "Android_Home".
        this.tracker.set("&cd", "Android_" + screenName);
        this.tracker.send(hit.build());
    }
}
