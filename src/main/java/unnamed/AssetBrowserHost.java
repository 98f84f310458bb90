/*
 * Contract an asset browser host fulfils for its pages: packages per page, shared view holders and
 * pools, view binding, trial state, selection and refresh.
 */
package unnamed;

import android.os.Bundle;
import android.view.View;

import com.zalsavel.fuzel.store.data.PFPackage;

public interface AssetBrowserHost {

    int getPageCount();

    PFPackage getPackageAt(int page);
    AssetViewHolder getAssetViews();
    RecyclerPools getPhotoHelper();

    void bindView(View view, Bundle args);

    boolean isTrialMode();

    int getSelectedPage();

    void refresh();
}
