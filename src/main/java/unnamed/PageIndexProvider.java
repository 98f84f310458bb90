/*
 * Single-method contract that reports an int page index.
 */
package unnamed;

public interface PageIndexProvider {

    int getPageIndex();
}
