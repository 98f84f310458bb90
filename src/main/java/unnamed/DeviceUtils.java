package unnamed;

import android.content.pm.PackageManager;

import com.zalsavel.common.app.BaseNABApp;

/**
 * Questions about the device the app runs on.
 */
public final class DeviceUtils {

    /**
     * Whether the Instagram app is installed, so that its links can open in it.
     */
    public static boolean isInstagramInstalled() {
        try {
            BaseNABApp.getAppContext().getPackageManager().getPackageInfo("com.instagram.android", 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
