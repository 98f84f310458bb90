package unnamed;

public interface Cancelable2<Params> {
    /**
     * Returns whether the cancel request took effect on the task.
     */
    boolean cancel();
}
