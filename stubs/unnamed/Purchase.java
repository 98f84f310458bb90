package unnamed;

/**
 * Part of the in-app billing stand-in (the IAB v3 helper's Purchase): one bought item. The
 * purchase state is 0 purchased, 1 cancelled, 2 refunded.
 */
public class Purchase {

    public final String sku;
    public final String token;
    public final String payload;
    public final int purchaseState;

    public Purchase(String sku, String token, String payload, int purchaseState) {
        this.sku = sku;
        this.token = token;
        this.payload = payload;
        this.purchaseState = purchaseState;
    }

    @Override
    public String toString() {
        return "Purchase(sku:" + sku + ", state:" + purchaseState + ")";
    }
}
