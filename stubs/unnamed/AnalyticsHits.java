package unnamed;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the analytics service's hit builders (Google Analytics' HitBuilders, named
 * AnalyticsHits in this code). A hit is built into the map of "&xx" keys that
 * {@link AnalyticsTracker#send} takes.
 */
public final class AnalyticsHits {

    private AnalyticsHits() {
    }

    /** Collects the values, products and product action of one hit. */
    public static class HitBuilder {

        final Map<String, String> values = new HashMap<>();
        public final List<AnalyticsProduct> products = new ArrayList<>();
        public AnalyticsProductAction productAction;

        public void set(String key, String value) {
            values.put(key, value);
        }

        /** The hit's values; products and action are carried as &pr1id..., &pa. */
        public Map<String, String> build() {
            Map<String, String> hit = new HashMap<>(values);
            for (int i = 0; i < products.size(); i++) {
                for (Map.Entry<String, String> entry : products.get(i).values.entrySet()) {
                    hit.put("&pr" + (i + 1) + entry.getKey(), entry.getValue());
                }
            }
            if (productAction != null) {
                hit.put("&pa", productAction.action);
            }
            return hit;
        }
    }

    /** An event hit ("&t" = "event"). */
    public static class EventHit extends HitBuilder {
        public EventHit() {
            set("&t", "event");
        }
    }

    /** A screen-view hit ("&t" = "screenview"). */
    public static class ScreenViewHit extends HitBuilder {
        public ScreenViewHit() {
            set("&t", "screenview");
        }
    }
}
