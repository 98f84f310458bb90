/*
 * Base animator listener with empty callbacks that holds its fragment through a weak reference, so
 * subclasses override only the events they need. isFragmentAlive lets them check before touching
 * the UI: a collected fragment, a missing activity or a finishing activity all count as not alive.
 */
package unnamed;

import android.animation.Animator;

import com.zalsavel.common.base.BaseNABFragment;

import java.lang.ref.WeakReference;

public abstract class FragmentAnimatorListener implements Animator.AnimatorListener {
	private WeakReference<BaseNABFragment> fragmentRef;

	public FragmentAnimatorListener(BaseNABFragment fragment) {
		fragmentRef = new WeakReference<BaseNABFragment>(fragment);
	}

	public final BaseNABFragment getFragment() {
		return fragmentRef == null ? null : fragmentRef.get();
	}

	public final boolean isFragmentAlive() {
		BaseNABFragment fragment = getFragment();
		return fragment != null && fragment.getActivity() != null
				&& !fragment.getActivity().isFinishing();
	}

    @Override
    public void onAnimationStart(Animator animation) {
        // Stub
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        // Stub
    }

    @Override
    public void onAnimationCancel(Animator animation) {
        // Stub
    }

    @Override
    public void onAnimationRepeat(Animator animation) {
        // Stub
    }
}
