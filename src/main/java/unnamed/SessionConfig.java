/*
 * Keeps session values from a collage template in static fields: init stores the template's id,
 * logs an error if it is null, then applyConfig copies the template and grid version numbers into
 * startTime and endTime.
 */
package unnamed;

import android.content.Context;

import java.util.concurrent.atomic.AtomicBoolean;

public final class SessionConfig {
    public static Context appContext;
    public static String fuzelId;
    public static long startTime = 0;
    public static long endTime = 0;
    public static String label;
    private static int refCount = 0;
    public static AtomicBoolean initialized = new AtomicBoolean(false);

    public static void init(CollageTemplate template) {


        fuzelId = template.fuzelId;

        if (fuzelId == null)
        {
            Logger.logError("Testing","fuzel ID is NULL!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
        }


        applyConfig(template);
    }

    public static void applyConfig(CollageTemplate template)
    {
        startTime = template.fuzelVersion;
        endTime = template.grid.gridVersion;
    }
}
