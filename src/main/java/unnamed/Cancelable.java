/*
 * Something that can be stopped through cancel, which answers with a boolean.
 */
package unnamed;

public interface Cancelable<Params> {
    boolean cancel();
}
