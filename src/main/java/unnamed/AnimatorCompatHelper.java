/*
 * Chooses one animator provider when the class loads, by API level (ValueAnimatorProvider from
 * Honeycomb MR1 on, DefaultAnimatorProvider below), and forwards each static call to it, so
 * callers never check the platform version.
 */
package unnamed;

import android.os.Build;
import android.view.View;

public abstract class AnimatorCompatHelper {
  static AnimatorProvider provider;
  static {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1)
      provider = new ValueAnimatorProvider();
    else
      provider = new DefaultAnimatorProvider();
  }

  public static ValueAnimatorCompat emptyValueAnimator() {
    return provider.emptyValueAnimator();
  }

  public static void clearInterpolator(View view) {
    provider.clearInterpolator(view);
  }
}
