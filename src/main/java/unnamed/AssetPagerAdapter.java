/*
 * Supplies one fragment per store package to a ViewPager and picks a bought or unbought page
 * fragment from the package type and its availability. The host and the expandable picker are held
 * only weakly, and both must still exist whenever a page is built. Each page gets its own copy of
 * the shared arguments plus its package id. Created fragments are tracked weakly by position for
 * getFragmentAt. Setting packageToChange before notifyDataSetChanged rebuilds only that package's
 * page, and the value survives state save and restore.
 */
package unnamed;

import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.util.SparseArray;
import android.view.ViewGroup;

import com.zalsavel.fuzel.assetsbrowser.base.BasePackageFragment;
import com.zalsavel.fuzel.assetsbrowser.fill.FillBoughtPackageFragment;
import com.zalsavel.fuzel.assetsbrowser.fill.FillUnboughtPackageFragment;
import com.zalsavel.fuzel.assetsbrowser.frame.FrameBoughtPackageFragment;
import com.zalsavel.fuzel.assetsbrowser.frame.FrameUnboughtPackageFragment;
import com.zalsavel.fuzel.assetsbrowser.label.LabelBoughtPackageFragment;
import com.zalsavel.fuzel.assetsbrowser.label.LabelUnboughtPackageFragment;
import com.zalsavel.fuzel.assetsbrowser.sticker.StickerBoughtPackageFragment;
import com.zalsavel.fuzel.assetsbrowser.sticker.StickerUnboughtPackageFragment;
import com.zalsavel.fuzel.store.data.PFPackage;

import java.lang.ref.WeakReference;
import java.util.List;

public final class AssetPagerAdapter extends FragmentStatePagerAdapter {

    /**
     * -1 is the default and the value restored when none was saved; getItemPosition compares
     * package ids against it.
     */
    public int packageToChange = -1;
    public List<PFPackage> packages;

    public AssetPagerAdapter(FragmentManager fm, List<PFPackage> packages, Bundle argsBundle,
                             AssetBrowserHost host, ExpandableListener picker) {
        super(fm);
        this.hostRef = new WeakReference<>(host);
        this.pickerRef = new WeakReference<>(picker);
        this.packages = packages;
        this.args = argsBundle;
        this.fragmentRefs = new SparseArray<>();
        // Without arguments the trial and banner-only flags stay false, and every page starts from
        // an empty Bundle.
        if (this.args != null) {
            this.trialMode = this.args.getBoolean("trial-mode-enabled");
            this.trialPackageIds = this.args.getIntegerArrayList("trial-package-list");
            this.bannerOnly = this.args.getBoolean("show-banner-only");
        }
    }

    @Override
    public final Fragment getItem(int position) {
        AssetBrowserHost host = hostRef == null ? null : hostRef.get();
        ExpandableListener picker = pickerRef == null ? null : pickerRef.get();
        // Either weak reference may have been cleared once its owner went away, and building a
        // page then fails at once.
        if (host == null || picker == null) {
            throw new IllegalStateException("AssetBrowserInterface can't be null");
        }

        PFPackage pfp = packages.get(position);
        Bundle bundle;
        if (args == null) {
            bundle = new Bundle();
        } else {
            // Cloned so that per-page keys such as package-id and page-index never land in the
            // shared args or in another page's arguments.
            bundle = (Bundle) args.clone();
        }
        bundle.putInt("package-id", pfp.getPackageId());

        BasePackageFragment fragment;

        boolean bought = StoreManager.isPackageAvailable(pfp, trialMode);

        // trial-package is only set for downloaded, non-faked packages in trial mode
        if (pfp.isDownloaded() && !pfp.isFaked() && trialMode) {
            // Inside this check isFaked is already false, so the flag is true exactly when the
            // package is neither free nor purchased.
            bundle.putBoolean("trial-package", !pfp.isFree() && !pfp.isPurchased() && !pfp.isFaked());
        }

        // Banner-only forces the unbought page even for available packages. Example: an available
        // "sticker" package gives StickerBoughtPackageFragment with page-index set to its
        // position, but with show-banner-only it gives StickerUnboughtPackageFragment with only
        // package-id added.
        if (!bought || bannerOnly) {
            String type = pfp.getType();
            if (type.equals("frame")) {
                fragment = new FrameUnboughtPackageFragment();
            } else if (type.equals("sticker")) {
                fragment = new StickerUnboughtPackageFragment();
            } else if (type.equals("label")) {
                fragment = new LabelUnboughtPackageFragment();
            } else if (type.equals("pattern")) {
                // Packages of type "pattern" use the fill page fragments, here and in the bought
                // branch.
                fragment = new FillUnboughtPackageFragment();
            } else {
                // Any other type leaves fragment null, and that null is recorded and returned as
                // is.
                fragment = null;
            }
            if (fragment != null) {
                fragment.setArguments(bundle);
            }
        } else {
            bundle.putInt("page-index", position);

            String type = pfp.getType();
            if (type.equals("frame")) {
                fragment = new FrameBoughtPackageFragment();
            } else if (type.equals("sticker")) {
                fragment = new StickerBoughtPackageFragment();
            } else if (type.equals("label")) {
                fragment = new LabelBoughtPackageFragment();
            } else if (type.equals("pattern")) {
                fragment = new FillBoughtPackageFragment();
            } else {
                fragment = null;
            }
            if (fragment != null) {
                fragment.setArguments(bundle);
            }
        }
        fragmentRefs.put(position, new WeakReference<>((Fragment) fragment));
        return (Fragment) fragment;
    }

    @Override
    public final Object instantiateItem(ViewGroup container, int position) {
        // The base class may return a fragment that the FragmentManager restored without calling
        // getItem, so the reference is refreshed here as well.
        Fragment fragment = (Fragment) super.instantiateItem(container, position);
        fragmentRefs.put(position, new WeakReference<>(fragment));
        return fragment;
    }

    public final Fragment getFragmentAt(int pageIndex) {
        WeakReference<Fragment> ref = fragmentRefs.get(pageIndex);
        // Null when the page was never instantiated or its fragment has been collected.
        return ref == null ? null : ref.get();
    }

    public final PFPackage getPackageAt(int page) {
        return packages.get(page);
    }

    @Override
    public final int getItemPosition(Object object) {
        // Only a fragment whose package id equals packageToChange is reported gone, so
        // notifyDataSetChanged rebuilds that single page and keeps the rest.
        if (object instanceof BasePackageFragment) {
            BasePackageFragment fragment = (BasePackageFragment) object;
            if (fragment.getPackageId() == packageToChange) {
                return POSITION_NONE;
            }
        }
        return POSITION_UNCHANGED;
    }

    @Override
    public final int getCount() {
        // packages is public, so after changing it callers must call notifyDataSetChanged to keep
        // the count and the pages in step.
        return packages.size();
    }

    @Override
    public final Parcelable saveState() {
        Bundle bundle = (Bundle) super.saveState();
        // The base state can be null when nothing was saved, so a fresh Bundle still carries the
        // key.
        if (bundle == null) {
            bundle = new Bundle();
        }
        bundle.putInt("package-to-change", packageToChange);
        return bundle;
    }

    @Override
    public final void restoreState(Parcelable state, ClassLoader loader) {
        super.restoreState(state, loader);
        Bundle bundle = (Bundle) state;
        // Falls back to -1 when there is no state or no saved key.
        packageToChange = bundle == null ? -1 : bundle.getInt("package-to-change", -1);
    }

    // Private

    private SparseArray<WeakReference<Fragment>> fragmentRefs;
    private WeakReference<AssetBrowserHost> hostRef;
    private WeakReference<ExpandableListener> pickerRef;
    private List<Integer> trialPackageIds;
    private Bundle args;
    private boolean bannerOnly;
    private boolean trialMode;
}
