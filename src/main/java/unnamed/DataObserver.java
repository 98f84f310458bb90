/*
 * Notified each time startLoading replaces the package list and clears loaded assets.
 */
package unnamed;

public interface DataObserver {
    void onDataReady();
}
