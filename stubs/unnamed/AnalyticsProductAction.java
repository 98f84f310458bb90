package unnamed;

/**
 * Stand-in for the analytics service's product action (Google Analytics' ecommerce ProductAction,
 * named AnalyticsProductAction in this code), such as "click" or "purchase".
 */
public class AnalyticsProductAction {

    final String action;

    public AnalyticsProductAction(String action) {
        this.action = action;
    }
}
