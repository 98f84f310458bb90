/*
 * Reads total device RAM once through ActivityManager, caches it in megabytes, and treats 1000 MB
 * or less as a low-memory device.
 */
package unnamed;

import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;

public final class MemoryUtils {
    private static long totalMemoryMb = 0;

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public static long getTotalMemoryMb(Context context) {
        if(totalMemoryMb <= 0) {
            final ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            // Initializing memory info container
            ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
            // Getting the memory info from the activity manager
            am.getMemoryInfo(memoryInfo);
            // Converts bytes to megabytes: 2147483648 bytes gives 2048, so isLowMemory is false. A
            // zero result is queried again on the next call.
            totalMemoryMb = memoryInfo.totalMem / 1048576;
        }

        return totalMemoryMb;
    }

    public static boolean isLowMemory() {
        final long memory = getTotalMemoryMb(AppGlobals.appContext);
        return (memory <= 1000);
    }
}
