package unnamed;

/**
 * Tells the canvas host that a gesture on the canvas began or ended.
 */
public interface GestureCallback {

    void onGestureBegin();

    void onGestureEnd();
}
