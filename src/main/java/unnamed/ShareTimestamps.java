package unnamed;

/**
 * Resets the times of the last Facebook and Twitter share requests.
 */
public interface ShareTimestamps {

	void resetFacebookTs();

	void resetTwitterTs();
}
