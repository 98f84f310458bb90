/*
 * Declares one method, release, for objects that can give up what they hold.
 */
package unnamed;

public interface Releasable {
    void release();
}
