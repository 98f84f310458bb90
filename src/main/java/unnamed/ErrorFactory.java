package unnamed;

import com.zalsavel.common.app.BaseNABApp;

/**
 * Provide helper methods for creating localized errors
 */
public final class ErrorFactory
{
    /**
     * The message is the app's localized string for resource n. An unknown id throws
     * Resources.NotFoundException.
     */
    public static Exception createFromResource(final int n) {
        return new Exception(BaseNABApp.getAppContext().getString(n));
    }
}
