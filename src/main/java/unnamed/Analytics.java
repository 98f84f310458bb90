package unnamed;

import com.zalsavel.fuzel.app.App;

public class Analytics
{
    private static volatile Analytics instance;

    private static final String TAG;

    private AnalyticsTracker tracker;

    static {
        TAG = Analytics.class.getSimpleName();
    }

    private Analytics() {
        super();
        this.tracker = App.getTracker();
    }

    public static void endSession() {
    }

    /**
     * The singleton is created lazily. Its tracker is fetched once, at construction.
     */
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

    public final void trackEvent(final String s, final String s2, final String s3) {
        final AnalyticsTracker tracker = this.tracker;
        final AnalyticsHits.EventHit hit = new AnalyticsHits.EventHit();
        // The keys are event category, action and label.
        hit.set("&ec", s);
        hit.set("&ea", s2);
        hit.set("&el", s3);
        tracker.send(hit.build());
    }

    public final void trackItem(final String s, final String s2, final String s3, final String s4, final String s5) {
        final AnalyticsProduct product = new AnalyticsProduct();
        // The keys are product id, name and category. s5 names the product action.
        product.set("id", s2);
        product.set("nm", s3);
        product.set("ca", s4);
        final AnalyticsProductAction productAction = new AnalyticsProductAction(s5);
        final AnalyticsHits.HitBuilder builder = new AnalyticsHits.ScreenViewHit();
        builder.products.add(product);
        builder.productAction = productAction;
        final AnalyticsHits.ScreenViewHit hit = (AnalyticsHits.ScreenViewHit)builder;
        // The screen name gets a platform prefix, e.g. "Store" becomes "Android_Store".
        this.tracker.set("&cd", "Android_" + s);
        this.tracker.send(hit.build());
    }
}
