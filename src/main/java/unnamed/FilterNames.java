/*
 * Reads the supported filter names from an app string array once, when the class initializes, and
 * maps each name back to its array index. Unknown names give -1, and if a name appears twice the
 * later index wins.
 */
package unnamed;

import com.zalsavel.fuzel.app.App;
import com.zalsavel.fuzel.app.R;

import java.util.HashMap;
import java.util.Map;

public final class FilterNames {
    private static final String[] NAMES = App.getAppContext().getResources().getStringArray(R.array.supported_filters);

    private static final Map<String, Integer> INDEX = new HashMap<>();

    static {
        int i = 0;
        for (String n : NAMES) {
            INDEX.put(n, i++);
        }
    }

    public static String[] getNames() {
        return NAMES;
    }

    public static int indexOf(String filterName) {
        if (INDEX == null)
            return -1;
        Integer index = INDEX.get(filterName);
        return index == null ? -1 : index;
    }
}
