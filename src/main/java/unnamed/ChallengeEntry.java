/*
 * Pairs a Positionable with an ItemState as one plain, mutable record with public fields.
 */
package unnamed;

public final class ChallengeEntry {

    public Positionable info;
    public ItemState details;
}
