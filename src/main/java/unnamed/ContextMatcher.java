/*
 * Predicate deciding whether a given bitmap context matches.
 */
package unnamed;

public interface ContextMatcher {
    boolean matches(BitmapContext context);
}
