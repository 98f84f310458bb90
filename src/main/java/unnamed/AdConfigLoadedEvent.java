package unnamed;

/**
 * Posted on the app event bus once AdConfig has fetched and applied a new ad configuration.
 */
public final class AdConfigLoadedEvent {
}
