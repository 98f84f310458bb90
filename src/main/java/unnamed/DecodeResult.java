package unnamed;

/**
 * Reusable per-task render state; recycle() readies it for the task's next run.
 */
public interface DecodeResult {
    void recycle();
}
