package unnamed;

import java.util.Map;

/**
 * Stand-in for the analytics service's tracker (Google Analytics' Tracker, named AnalyticsTracker
 * in this code): accepts screen and hit data and drops it; nothing is sent.
 */
public class AnalyticsTracker {

    /** Sets a value sent with later hits, such as "&cd" (screen name). Dropped. */
    public void set(String key, String value) {
    }

    /** Sends one hit built by {@link AnalyticsHits}. Dropped. */
    public void send(Map<String, String> hit) {
    }
}
