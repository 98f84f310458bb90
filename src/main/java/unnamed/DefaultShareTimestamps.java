/*
 * Resets the stored Facebook and Twitter request timestamps by writing zero to their KeyValueStore
 * keys.
 */
package unnamed;

public final class DefaultShareTimestamps implements ShareTimestamps {

	@Override
	public final void resetFacebookTs() {
		KeyValueStore.setLong("request-facebook-ts", 0);
	}

	@Override
	public final void resetTwitterTs() {
		KeyValueStore.setLong("request-twitter-ts", 0);
	}

}
