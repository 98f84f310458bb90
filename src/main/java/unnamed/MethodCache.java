/*
 * Static holder for one reflected Method and a flag for whether it was resolved.
 */
package unnamed;

import java.lang.reflect.Method;

final class MethodCache {
    static Method cachedMethod;
    static boolean resolved;
}
