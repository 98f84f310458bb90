package unnamed;

/**
 * The enabled field is public and may change after construction.
 */
public final class ReadyFlag {
    public boolean enabled;
    private boolean initialized;

    public ReadyFlag(final boolean enabled) {
        this.initialized = true;
        this.enabled = enabled;
    }
}
