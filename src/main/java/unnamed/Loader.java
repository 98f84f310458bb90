/*
 * Produces a value of type T for a given cancelable task, possibly throwing.
 */
package unnamed;

public interface Loader<T> {
    T load(CancelableTask task) throws Exception;
}
