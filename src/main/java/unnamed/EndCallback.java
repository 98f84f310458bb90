package unnamed;

/**
 * Runs once when a mold view's long-press, fade or effect animation has finished.
 */
public interface EndCallback {

    void onEnd();
}
