/*
 * Groups a list of ChallengeEntry records into one page; the list is a public, mutable field.
 */
package unnamed;

import java.util.List;

public final class ChallengePage {
    public List<ChallengeEntry> entries;
}
