package unnamed;

import java.util.HashMap;
import java.util.Map;

/**
 * Part of the in-app billing stand-in (the IAB v3 helper's Inventory): the items the user owns,
 * by SKU.
 */
public class Inventory {

    public final Map<String, Purchase> purchaseMap = new HashMap<>();

    @Override
    public String toString() {
        return "Inventory" + purchaseMap.values();
    }
}
