package unnamed;

/**
 * Pairs a collage element with its item state for one challenge entry.
 */
public final class ChallengeEntry {

    public CollageElement info;
    public ItemState details;
}
