package unnamed;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the analytics service's product (Google Analytics' ecommerce Product, named
 * AnalyticsProduct in this code): the values of one product, keyed "id", "nm", "ca"...
 */
public class AnalyticsProduct {

    final Map<String, String> values = new HashMap<>();

    public void set(String key, String value) {
        values.put(key, value);
    }
}
