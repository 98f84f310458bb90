/*
 * Builds an Intent that starts a given component as its launcher activity, choosing one of three
 * strategy objects once, when the class loads, by the device's SDK level. Callers use
 * makeLauncherIntent, which forwards to the chosen strategy.
 */
package unnamed;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Build;

public final class LaunchIntents {
  private static LaunchIntentImpl impl;

  static {
    int sdkVersion = Build.VERSION.SDK_INT;
    // ApiV15Impl adds nothing to ApiV11Impl, so every level from 11 up builds the Intent with
    // Intent.makeMainActivity.
    if (sdkVersion >= 15) {
      impl = new ApiV15Impl();
    }
    else if (sdkVersion >= 11) {
      impl = new ApiV11Impl();
    }
    else {
      impl = new BaseImpl();
    }
  }

  public static Intent makeLauncherIntent(ComponentName componentName) {
    return impl.createIntent(componentName);
  }

  static class BaseImpl implements LaunchIntentImpl {
    @Override
    public Intent createIntent(ComponentName componentName) {
      // Below level 11, the MAIN action, the component and the LAUNCHER category are set one by
      // one.
      Intent intent = new Intent("android.intent.action.MAIN");
      intent.setComponent(componentName);
      intent.addCategory("android.intent.category.LAUNCHER");
      return intent;
    }
  }

  static class ApiV11Impl extends BaseImpl {
    @Override
    public final Intent createIntent(ComponentName componentName) {
      return Intent.makeMainActivity(componentName);
    }
  }

  static final class ApiV15Impl extends LaunchIntents.ApiV11Impl {
  }

  interface LaunchIntentImpl {
    Intent createIntent(ComponentName componentName);
  }
}
