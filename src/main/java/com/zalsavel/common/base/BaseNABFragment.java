/*
 * Serves as the base for fragments hosted by a BaseNABActivity. It forwards dialogs, toasts and
 * loading indicators to that activity, logs lifecycle steps when debugging is on, and handles
 * runtime permission requests. The fragment registers itself with the host in onStart. It is
 * unregistered when its transition animation ends, or at once if no animation can be built.
 * Permission requests are keyed by a rolling request code held in a static table shared by all
 * instances; each result is passed straight to its callback or queued and delivered on the next
 * onResume.
 */
package com.zalsavel.common.base;

import android.animation.Animator;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.zalsavel.common.components.NABConfirmDialog;
import com.zalsavel.common.components.NABErrorDialog;

import java.util.ArrayList;
import java.util.List;

import unnamed.ScreenDebug;
import android.support.v4.content.ContextCompat;
import com.zalsavel.fuzel.app.R;
import unnamed.Transition;
import unnamed.TransitionPair;

public abstract class BaseNABFragment extends Fragment implements Transition {
  /**
   * Receives the outcome of checkAndRequestPermissions; below Android M, or when every permission
   * is already held, it is called synchronously with all set to true.
   */
  public interface PermissionCallback {
    /**
     * @param all whether all permissions from the requested group were granted
     */

    void onPermissionResult(BaseNABFragment fragment, boolean all);
  }

  /**
   * Marker type: callbacks implementing it, or BaseNABActivity.DeferredPermissionCallback, are not
   * called from onRequestPermissionsResult but queued in deferredPermissionResults and called from
   * the next onResume.
   */
  public interface DeferredPermissionCallback extends PermissionCallback {}

  /**
   * Record of one in-flight request, stored in pendingRequests under its request code; permissions
   * holds the full list the caller passed, including any already granted.
   */
  final static class PendingPermissionRequest {
    String[] permissions;
    PermissionCallback callback;
    String[] grantResults;

    /**
     * A pending permission request.
     */

    public PendingPermissionRequest(String[] permissions, PermissionCallback callback) {
      this.permissions = permissions;
      this.callback = callback;
    }

    /**
     * Set in onRequestPermissionsResult before the request is delivered or queued; deferred
     * delivery reads it later in onResume.
     */
    boolean allGranted;
  }

  private static String LOG_TAG = "Fuzel";
  /**
   * Mirrors ScreenDebug.enabled; every lifecycle and animation log in this class is gated on it.
   */
  public static final boolean DEBUG = ScreenDebug.enabled;
  private LayoutInflater layoutInflater;
  public TransitionPair callbackHolder;

  /**
   * Request codes are kept within this many bits, so they stay in the range 0 to 255 and wrap
   * around.
   */
  private static final int NUM_BITS = 8;
  /**
   * Shared by all fragment instances, so requests from different fragments draw codes from one
   * sequence.
   */
  private static int requestCodeCounter = 0;
  /**
   * Created lazily on the first request that needs a system prompt; being static, its entries are
   * held independently of any one fragment instance.
   */
  private static SparseArray<PendingPermissionRequest> pendingRequests;

  /**
   * Results for deferred callbacks, filled in onRequestPermissionsResult and emptied in
   * deliverPendingResults.
   */
  public List<PendingPermissionRequest> deferredPermissionResults;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    layoutInflater = getLayoutInflater(savedInstanceState);
    if (DEBUG) {
      Crashlytics.log(Log.DEBUG, LOG_TAG, getClass().getSimpleName() + ".onCreate()");
    }
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
    if (DEBUG) {
      Crashlytics.log(Log.DEBUG, LOG_TAG, getClass().getSimpleName() + ".onActivityCreated()");
    }
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    if (DEBUG) {
      Crashlytics.log(Log.DEBUG, LOG_TAG, getClass().getSimpleName() + ".onCreateView()");
    }
    return super.onCreateView(inflater, container, savedInstanceState);
  }

  @Override
  public void onStart() {
    // After super.onStart and the debug log, the fragment registers itself with the host; the cast
    // relies on onAttach having refused any other activity type.
    super.onStart();
    if (DEBUG) {
      Crashlytics.log(Log.DEBUG, LOG_TAG, getClass().getSimpleName() + ".onStart()");
    }
    ((BaseNABActivity) getActivity()).registerFragment(this);
  }

  @Override
  public void onResume() {
    super.onResume();
    if (DEBUG) {
      Crashlytics.log(Log.DEBUG, LOG_TAG, getClass().getSimpleName() + ".onResume()");
    }

    // Runs after super.onResume, so queued permission results reach their callbacks once the
    // fragment is resumed.
    deliverPendingResults();
  }

  @Override
  public void onPause() {
    super.onPause();
    if (DEBUG) {
      Crashlytics.log(Log.DEBUG, LOG_TAG, getClass().getSimpleName() + ".onPause()");
    }
  }

  @Override
  public void onStop() {
    super.onStop();

    if (DEBUG) {
      Crashlytics.log(Log.DEBUG, LOG_TAG, getClass().getSimpleName() + ".onStop()");
    }
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    if (DEBUG) {
      Crashlytics.log(Log.DEBUG, LOG_TAG, getClass().getSimpleName() + ".onDestroy()");
    }
  }

  @Override
  public void onAttach(Activity a) {
    // Enforces the host type that every cast to BaseNABActivity in this class depends on; any
    // other activity makes attaching throw before super.onAttach runs.
    if (!(a instanceof BaseNABActivity)) {
      throw new IllegalStateException("BaseFuzelFragment subclass must be attached " +
          "to BaseFuzelActivity subclass");
    } else {
      super.onAttach(a);
    }
  }

  public final String getLogName() {
    // Yields for example HostActivity_ListFragment while attached, or just ListFragment when
    // getActivity() returns null.
    return (((BaseNABActivity) getActivity() != null)
        ? (((BaseNABActivity) getActivity()).getClass()
        .getSimpleName() + "_" + getClass()
        .getSimpleName()) : (getClass().getSimpleName()));
  }

  public final boolean isActive() {
    Activity activity = getActivity();
    // False once the fragment is being removed or detached, has no activity, or its activity is
    // finishing; the show methods below check it before touching the activity.
    return !(isRemoving() || isDetached() || activity == null || activity.isFinishing());
  }

  public final void showErrorText(String errorMessage) {
    // Casting a null activity yields null; isActive is checked before the activity is used.
    BaseNABActivity mActivity = (BaseNABActivity) getActivity();
    if (isActive()) {
      mActivity.showErrorMessage(errorMessage, null);
    }
  }

  public final void showStatus(int statusCode) {
    BaseNABActivity mActivity = (BaseNABActivity) getActivity();
    if (isActive()) {
      mActivity.showMessage(statusCode);
    }
  }

  public final void showErrorResource(int errorMessage, final NABErrorDialog.ErrorListener listener) {
    BaseNABActivity mActivity = (BaseNABActivity) getActivity();
    if (isActive()) {
      mActivity.showErrorResource(errorMessage, listener);
    }
  }

  public final void showErrorMessage(String errorMessage, final NABErrorDialog.ErrorListener listener) {
    BaseNABActivity mActivity = (BaseNABActivity) getActivity();
    if (isActive()) {
      mActivity.showErrorMessage(errorMessage, listener);
    }
  }

  public final void showConfirmDialog(String title, String message, String positiveTitle, String negativeTitle, final NABConfirmDialog.ConfirmListener listener) {
    BaseNABActivity mActivity = (BaseNABActivity) getActivity();
    if (isActive()) {
      NABConfirmDialog dialog = NABConfirmDialog.newInstance(title, message, positiveTitle, negativeTitle);
      // The listener is set on the dialog instance rather than passed to newInstance.
      dialog.confirmListener = listener;
      dialog.show(mActivity.getSupportFragmentManager(), "confirm-dialog");
    }
  }

  public final void showConfirmDialogResources(int title, int message, int positiveTitle, int negativeTitle, final NABConfirmDialog.ConfirmListener listener) {
    // Resolves each string resource id first, then defers to showConfirmDialog, which still checks
    // isActive.
    showConfirmDialog(getString(title), getString(message), getString(positiveTitle), getString(negativeTitle), listener);
  }

  public void finishFragment() {
    // Subclasses may override; the default pops with popHistory set to true.
    popWithAnimation(true);
  }

  public final void popWithAnimation(boolean popHistory) {
    BaseNABActivity mActivity = (BaseNABActivity) getActivity();
    if (mActivity != null && !mActivity.isFinishing()) {
      // Uses the slide-out-to-bottom animation; the third argument is always true here and
      // popHistory is passed through unchanged.
      mActivity.popFragment(this, R.anim.custom_slide_out_bottom, true, popHistory);
    }
  }

  public final void showToast(int textId) {
    final String text = getString(textId);
    Activity activity = getActivity();
    if (activity != null && !activity.isFinishing()) {
      Toast.makeText(activity, text, Toast.LENGTH_SHORT).show();
    }
  }

  /**
   * These loading methods check only the host's type, not isActive.
   */
  public final void showLoading() {
    FragmentActivity activity = getActivity();
    if (activity instanceof BaseNABActivity) {
      ((BaseNABActivity) activity).showLoading();
    }
  }

  public final void showLoadingResource(int text) {
    FragmentActivity activity = getActivity();
    if (activity instanceof BaseNABActivity) {
      ((BaseNABActivity) activity).showLoadingResource(text);
    }
  }

  public final void hideLoading() {
    FragmentActivity activity = getActivity();
    if (activity instanceof BaseNABActivity) {
      ((BaseNABActivity) activity).hideLoading();
    }
  }

  @Override
  public void onTransitionStart(unnamed.Transition from, Animator.AnimatorListener animationEndListener, Object... arguments) {
    // No animation runs: the listener is told at once that the transition ended, so code waiting
    // on it continues immediately.
    if (animationEndListener != null) {
      animationEndListener.onAnimationEnd(null);
    }
  }

  @Override
  public void onTransitionReverse(unnamed.Transition to, Object... arguments) {

  }

  @Override
  public void onTransitionEnd(Transition from, Animator.AnimatorListener listener, Object... arguments) {
    if (listener != null) {
      listener.onAnimationEnd(null);
    }
  }

  @Override
  public void prepareTransition() {

  }

  @Override
  public void onTransitionCancel(Transition from, Animator.AnimatorListener listener, Object... arguments) {
    if (listener != null) {
      listener.onAnimationEnd(null);
    }
  }

  @Override
  public void onTransitionFinish(Transition from, Animator.AnimatorListener listener, Object... arguments) {
    if (listener != null) {
      listener.onAnimationEnd(null); // ours finishes immediately
    }
  }

  @Override
  public void setTransitionPair(TransitionPair callbacks) {

  }

  @Override
  public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
    Animation animation = null;
    try {
      // Loads the animation resource the fragment manager supplied; if loading throws, the
      // framework's default is used instead.
      animation = AnimationUtils.loadAnimation(getActivity(), nextAnim);
    } catch (Exception e) {
      animation = super.onCreateAnimation(transit, enter, nextAnim);
    }
    // Without an animation the fragment is unregistered right away; otherwise unregistration waits
    // for onAnimationEnd below.
    if (animation == null) {
      ((BaseNABActivity) getActivity()).unregisterFragment(this);
    } else {
      animation.setAnimationListener(new Animation.AnimationListener() {
        @Override
        public void onAnimationStart(Animation animation) {
          if (DEBUG) {
            Crashlytics.log(Log.DEBUG, LOG_TAG, getClass().getSimpleName() + "Fragment animation started.");
          }
          if (getView() != null) {
            // A hardware layer is used only while the animation runs and is dropped again in
            // onAnimationEnd.
            getView().setLayerType(View.LAYER_TYPE_HARDWARE, null);
          }
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
          if (DEBUG) {
            Crashlytics.log(Log.DEBUG, LOG_TAG, getClass().getSimpleName() + "Fragment animation repeating.");
          }
        }

        @Override
        public void onAnimationEnd(Animation animation) {
          if (DEBUG) {
            Crashlytics.log(Log.DEBUG, LOG_TAG, getClass().getSimpleName() + "Fragment animation ended.");
          }
          if (getView() != null) {
            getView().setLayerType(View.LAYER_TYPE_NONE, null);
          }

          BaseNABActivity mActivity = ((BaseNABActivity) getActivity());
          // Unregistration is skipped when the host is gone or already finishing.
          if (mActivity != null && !mActivity.isFinishing()) {
            mActivity.unregisterFragment(BaseNABFragment.this);
          }
        }
      });
    }

    return animation;
  }

  public int getViewHeight() {
    DisplayMetrics displayMetrics = new DisplayMetrics();
    // Requires an attached activity, since the display metrics come from its window manager.
    getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
    int height = (getView() != null) ? getView().getMeasuredHeight() : 0;
    // Falls back to the full display height when the view is missing, unmeasured or taller than
    // the display; for example an unmeasured view (0) on a 1920-pixel display yields 1920.
    if (height <= 0 || height > displayMetrics.heightPixels) {
      height = displayMetrics.heightPixels;
    }
    return height;
  }

  /**
   * Deliver deferred permission request results.
   */

  private void deliverPendingResults() {
    super.onResume();

    // Check for permission results

    if (deferredPermissionResults != null) {
      // Each queued request is delivered with the allGranted value recorded when its system result
      // arrived; the list is then cleared so nothing is delivered twice.
      for (PendingPermissionRequest request : deferredPermissionResults) {
        request.callback.onPermissionResult(this, request.allGranted);
      }
      deferredPermissionResults.clear();
    }

  }

  /**
   * Check for a set of permissions and request them if not yet granted.
   *
   * @param callback receives whether all permissions were granted.
   */

  public final void checkAndRequestPermissions(PermissionCallback callback, String... permissions) {
    // Before Android M permissions are granted at install time, so the callback is answered
    // synchronously with true.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
      callback.onPermissionResult(this, true);
      return;
    }

    // Collects only the permissions not yet held; only these are shown to the user in the system
    // request.
    List<String> permissionsList = new ArrayList<>(2);
    for (String permission : permissions) {
      if (!hasPermission(permission)) {
        permissionsList.add(permission);
      }
    }

    if (permissionsList.isEmpty()) {
      // Allow the action, all permissions are granted
      callback.onPermissionResult(this, true);
    } else {
      // Make a request for the permissions we don't have
      int requestCode = (requestCodeCounter + 1) % (1 << NUM_BITS);
      // Advances the shared counter modulo 256: from 0 the first code is 1, and after 255 it wraps
      // to 0.
      requestCodeCounter = requestCode;
      if (pendingRequests == null) {
        pendingRequests = new SparseArray<PendingPermissionRequest>();
      }

      // Stored before requestPermissions, so the entry already exists when the result comes back.
      pendingRequests.put(requestCode, new PendingPermissionRequest(permissions, callback));
      requestPermissions(permissionsList.toArray(new String[permissionsList.size()]), requestCode);
    }
  }

  /**
   * Check if we have the requested permission.
   *
   * @param permission permission to look for
   * @return true if we have the permission, false if we don't
   */

  public final boolean hasPermission(String permission) {
    // getContext() must be non-null here, so call this only while the fragment is attached.
    return ContextCompat.checkSelfPermission(getContext(), permission) == PackageManager.PERMISSION_GRANTED;
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    super.onRequestPermissionsResult(requestCode, permissions, grantResults);

    if (pendingRequests != null) {
      // Results whose code has no entry in the table are ignored.
      PendingPermissionRequest request = pendingRequests.get(requestCode);
      if (null != request) {
        // An interrupted request gives an empty grantResults array, which counts as not granted.
        boolean allGranted = grantResults.length > 0;
        // A single denial makes the whole group count as not granted; for example results granted,
        // denied give false.
        for (int result : grantResults) {
          if (result != PackageManager.PERMISSION_GRANTED) {
            allGranted = false;
            break;
          }
        }

        request.grantResults = permissions;
        request.allGranted = allGranted;

        // Both the activity's and this class's deferred marker interfaces are honoured; such
        // results wait for the next onResume instead of being delivered now.
        if (request.callback instanceof BaseNABActivity.DeferredPermissionCallback ||
            request.callback instanceof DeferredPermissionCallback) {
          if (deferredPermissionResults == null) {
            deferredPermissionResults = new ArrayList<PendingPermissionRequest>();
          }

          deferredPermissionResults.add(request);
        } else {
          request.callback.onPermissionResult(this, allGranted);
        }
      }
      // The entry is removed whether or not it was found, so each code is resolved at most once.
      pendingRequests.remove(requestCode);
    }
  }
}
