package unnamed;

/**
 * Supplies queued photos one at a time.
 */
public interface PhotoSource {
    /**
     * In PhotoQueue this blocks until the next entry exists or all photos are taken.
     */
    PhotoQueue.QueueEntry take();
}
