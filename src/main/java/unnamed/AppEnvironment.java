/*
 * Holds one process-wide instance carrying an Android Context and two cache providers, filled in
 * by init, and picks a cache size tier from the device's total RAM. getCacheSize reads the
 * context, so init must run before it is first called.
 */
package unnamed;

import android.app.ActivityManager;
import android.content.Context;

public final class AppEnvironment
{
    private static AppEnvironment instance;
    public Context context;
    public CoreCacheProvider cacheProvider;
    public CacheKeyProvider cacheKeyProvider;

    private long totalMemMb;
    public static boolean enabled = true;

    public static synchronized AppEnvironment getInstance()
    {
        if (instance == null)
            instance = new AppEnvironment();
        return instance;
    }

    public static synchronized void init(Context context, CoreCacheProvider cacheProvider, CacheKeyProvider cacheKeyProvider)
    {
        instance = getInstance();
        instance.context = context;
        instance.cacheProvider = cacheProvider;
        instance.cacheKeyProvider = cacheKeyProvider;
    }

    public final int getCacheSize()
    {
        if (totalMemMb <= 0)
        {
            ActivityManager am = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
            ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
            am.getMemoryInfo(memoryInfo);
            // Dividing by 0x100000 (2^20) turns bytes into megabytes; the value is kept and only
            // re-read while it is zero or less. A 2048 MB device falls in the middle tier and gets
            // 6250000.
            totalMemMb = memoryInfo.totalMem / 0x100000L;
        }

        if (totalMemMb < 1200)
        {
            return 1440000;
        }
        else if (totalMemMb < 2400)
        {
            return 6250000;
        }
        else
        {
            return 10240000;
        }
    }
}
