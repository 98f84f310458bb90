package unnamed;

/**
 * Stand-in for the support design library's package-private ValueAnimatorCompatImplGingerbread:
 * the {@link AnimatorWrapper.Impl} of devices below API 12, which have no framework animator.
 * It keeps the running state only; nothing is animated.
 */
public class AnimatorWrapperImplBase extends AnimatorWrapper.Impl {

    private boolean running;

    @Override
    void start() {
        running = true;
    }

    @Override
    void cancel() {
        running = false;
    }

    @Override
    boolean isRunning() {
        return running;
    }
}
