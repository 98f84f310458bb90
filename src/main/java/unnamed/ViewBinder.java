package unnamed;

import android.os.Build;
import android.view.View;

public abstract class ViewBinder {
  static AnimatorProvider binder;
  static {
    // The implementation is chosen once, at class load, from the API level. ValueAnimatorProvider
    // is used from HONEYCOMB_MR1 (API 12) upward.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1)
      binder = new ValueAnimatorProvider();
    else
      binder = new DefaultAnimatorProvider();
  }

  public static RendererListener getBinding() {
    return binder.getBinding();
  }

  public static void bind(View view) {
    binder.bind(view);
  }
}
