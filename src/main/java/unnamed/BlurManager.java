/*
 * Lazily creates one shared BlurManager and, on first request, one DefaultShareTimestamps store,
 * each built under a double-checked lock on the class object so concurrent first calls create only
 * one.
 */
package unnamed;

public class BlurManager {
	private static BlurManager instance;
	private volatile ShareTimestamps blurStore;

	public static BlurManager getInstance() {
		if (instance == null) {
			synchronized (BlurManager.class) {
				if (instance == null) {
					instance = new BlurManager();
				}
			}
		}
		return instance;
	}

	private BlurManager() {}

	public final ShareTimestamps getShareTimestamps() {
		if (blurStore == null) {
			synchronized (BlurManager.class) {
				if (blurStore == null) {
					blurStore = new DefaultShareTimestamps();
				}
			}
		}

		return blurStore;
	}
}
