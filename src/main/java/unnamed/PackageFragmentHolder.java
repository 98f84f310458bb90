/*
 * Pairs a PFPackage with a weakly held Fragment, so the fragment can be collected;
 * fragmentRef.get() then returns null.
 */
package unnamed;

import android.support.v4.app.Fragment;

import com.zalsavel.fuzel.store.data.PFPackage;

import java.lang.ref.WeakReference;

public final class PackageFragmentHolder {
    public WeakReference<Fragment> fragmentRef;
    public PFPackage pfPackage;

    public PackageFragmentHolder(Fragment fragment, PFPackage pfPackage) {
        this.fragmentRef = new WeakReference<>(fragment);
        this.pfPackage = pfPackage;
    }
}
