package unnamed;

/**
 * Stand-in for the support design library's package-private ValueAnimatorCompat (which
 * ViewOutlineHelper, a copy of the library's ViewUtils, names AnimatorWrapper): a value animator
 * that runs on an {@link Impl} chosen by SDK level.
 */
public class AnimatorWrapper {

    /** Creates animators (the library's ValueAnimatorCompat.Creator). */
    public interface Factory {
        AnimatorWrapper create();
    }

    /** The animation engine behind an AnimatorWrapper. */
    public abstract static class Impl {
        abstract void start();

        abstract void cancel();

        abstract boolean isRunning();
    }

    private final Impl impl;

    public AnimatorWrapper(Impl impl) {
        this.impl = impl;
    }

    public void start() {
        impl.start();
    }

    public void cancel() {
        impl.cancel();
    }

    public boolean isRunning() {
        return impl.isRunning();
    }
}
