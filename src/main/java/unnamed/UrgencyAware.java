package unnamed;

/**
 * A queued load that the dispatcher may run ahead of others. An urgent one is neither delayed
 * while other tasks run nor discarded as early as the rest.
 */
public interface UrgencyAware {
    boolean isUrgent();
}
