/*
 * Reports whether a set is null or has no elements.
 */
package unnamed;

import java.util.Set;

public final class PermissionUtils
{
    public static boolean isEmpty(final Set<?> set) {
        return set == null || set.size() == 0;
    }
}
