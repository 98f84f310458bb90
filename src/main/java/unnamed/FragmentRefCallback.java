/*
 * Abstract ViewCallback base that holds a fragment only through a WeakReference, so the callback
 * by itself does not keep the fragment reachable.
 */
package unnamed;

import com.zalsavel.common.base.BaseNABFragment;

import java.lang.ref.WeakReference;

public abstract class FragmentRefCallback implements ViewCallback {

    private WeakReference<BaseNABFragment> fragmentRef;

    public FragmentRefCallback(BaseNABFragment fragment) {
        fragmentRef = new WeakReference<>(fragment);
    }
}
