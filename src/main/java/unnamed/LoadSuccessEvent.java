package unnamed;

/**
 * Posted on the app event bus when the store data has been reloaded; ErrorEvent is posted when
 * the reload fails. Each flag tells whether that section was downloaded in this run.
 */
public final class LoadSuccessEvent {
    public final boolean promotionsLoaded;
    public final boolean packagesLoaded;
    public final boolean achievementsLoaded;
    public final boolean bannersLoaded;
    public final boolean notificationsLoaded;

    public LoadSuccessEvent(boolean promotionsLoaded, boolean packagesLoaded, boolean achievementsLoaded,
                            boolean bannersLoaded, boolean notificationsLoaded) {
        this.promotionsLoaded = promotionsLoaded;
        this.packagesLoaded = packagesLoaded;
        this.achievementsLoaded = achievementsLoaded;
        this.bannersLoaded = bannersLoaded;
        this.notificationsLoaded = notificationsLoaded;
    }
}
